/*
 * Posts the phone number and the code received to complete_phone_number_auth. The Response field
 * names are the JSON keys read back and mix camelCase with snake_case. Renaming one of them stops
 * Gson from filling it.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.FullUser;

public class CompletePhoneNumberAuth extends ApiRequest<CompletePhoneNumberAuth.Response> {
    private final String phone_number;
    private final String verification_code;

    public CompletePhoneNumberAuth(String phoneNumber, String verificationCode) {
        super(Response.class);
        this.phone_number = phoneNumber;
        this.verification_code = verificationCode;
    }

    public static class Response {
        public boolean success;
        public boolean isWaitlisted;
        public boolean is_onboarding;
        public boolean is_verified;
        public FullUser userProfile;
        public String authToken;
        public String accessToken;
        public String refreshToken;
    }
}
