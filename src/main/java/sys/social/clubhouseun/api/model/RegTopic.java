package sys.social.clubhouseun.api.model;

import java.util.List;

/**
 * An interest category with its topics.
 */
public class RegTopic {
    public String title;
    public List<Topic> topics;
}
