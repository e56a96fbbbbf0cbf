/*
 * Sends one username to the server as a request whose successful answer is parsed as an
 * EmptyResponse, carrying no data.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class UpdateUsername extends ApiRequest<EmptyResponse> {
    private final String username;

    public UpdateUsername(String username) {
        super(EmptyResponse.class);
        this.username = username;
    }
}
