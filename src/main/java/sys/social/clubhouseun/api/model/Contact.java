package sys.social.clubhouseun.api.model;

/**
 * An address-book entry as the server sees it: whether it is on the service or already invited.
 */
public class Contact {
    public String name;
    public String phone_number;
    public boolean in_app;
    public boolean is_invited;
    public int num_friends;

    public Contact(String name, String phoneNumber) {
        this.name = name;
        this.phone_number = phoneNumber;
    }
}
