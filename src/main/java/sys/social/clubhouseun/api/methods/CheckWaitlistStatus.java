/*
 * Asks check_waitlist_status with the signed-in token whether the account is waitlisted or
 * onboarding. The request sends no fields.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;

public class CheckWaitlistStatus extends ApiRequest<CheckWaitlistStatus.Response> {

    public CheckWaitlistStatus() {
        super(Response.class);
    }

    public static class Response {
        public boolean isWaitlisted;
        public boolean isOnboarding;
    }
}
