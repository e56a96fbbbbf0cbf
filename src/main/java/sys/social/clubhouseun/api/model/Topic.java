package sys.social.clubhouseun.api.model;

import java.util.Objects;

/**
 * An interest topic; two topics are equal when their ids are.
 */
public class Topic {
    public int id;
    public String title;

    @Override
    public boolean equals(Object o) {
        return o instanceof Topic && ((Topic) o).id == id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
