package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

/** Invites a phone number to the app, using up one of the user's invites. */
public class InviteToApp extends ApiRequest<EmptyResponse> {
    private final String name;
    private final String phone_number;
    private final String message;

    public InviteToApp(String name, String phoneNumber, String message) {
        super(EmptyResponse.class);
        this.name = name;
        this.phone_number = phoneNumber;
        this.message = message;
    }
}
