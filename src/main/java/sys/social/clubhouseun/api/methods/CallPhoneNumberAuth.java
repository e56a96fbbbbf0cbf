/*
 * Posts phone_number to call_phone_number_auth. The answer carries no data, only success or an
 * ApiError.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class CallPhoneNumberAuth extends ApiRequest<EmptyResponse> {
    private final String phone_number;

    public CallPhoneNumberAuth(String phoneNumber) {
        super(EmptyResponse.class);
        this.phone_number = phoneNumber;
    }
}
