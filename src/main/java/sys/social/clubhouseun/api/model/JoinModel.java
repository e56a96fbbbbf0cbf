package sys.social.clubhouseun.api.model;

/**
 * One line of a room's message feed: who, and what happened (1 joined, 2 left, 3 became speaker,
 * 4 became audience, 5 became moderator).
 */
public class JoinModel {
    private final String name;
    private final int type;

    public JoinModel(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
