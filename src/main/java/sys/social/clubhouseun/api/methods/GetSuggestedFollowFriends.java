/*
 * Sends a list of contacts and gets back the follow suggestions made from them; the list is stored
 * as passed, not copied, so later changes by the caller show up here.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Contact;
import sys.social.clubhouseun.api.model.FollowSuggestion;

public class GetSuggestedFollowFriends extends ApiRequest<GetSuggestedFollowFriends.Response> {
    private final List<Contact> contacts;

    public GetSuggestedFollowFriends(List<Contact> contacts) {
        super(Response.class);
        this.contacts = contacts;
    }

    public static class Response {
        public List<FollowSuggestion> users;
    }
}
