/*
 * One rule of a club: a title, with its text in desc.
 */
package sys.social.clubhouseun.api.model;

public class ClubRule {
    public String title;
    public String desc;
}
