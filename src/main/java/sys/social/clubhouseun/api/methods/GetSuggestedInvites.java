package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Contact;

/** Uploads the address book; the answer tells of each contact whether it is in the app or invited. */
public class GetSuggestedInvites extends ApiRequest<GetSuggestedInvites.Response> {
    private final List<Contact> contacts;

    public GetSuggestedInvites(List<Contact> contacts) {
        super(Response.class);
        this.contacts = contacts;
    }

    public static class Response {
        public List<Contact> suggested_invites;
    }
}
