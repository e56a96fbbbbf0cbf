/*
 * A club as the server describes it: id, name, description, member count, photo, link and rules.
 */
package sys.social.clubhouseun.api.model;

import java.util.List;

public class Club {
    public int club_id;
    public String name;
    public String description;
    public int num_members;
    public String photo_url;
    public String url;
    public List<ClubRule> rules;
}
