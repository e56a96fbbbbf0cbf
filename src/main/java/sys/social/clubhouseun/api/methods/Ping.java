/*
 * A request with no parameters whose only result is success or an error.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class Ping extends ApiRequest<EmptyResponse> {

    public Ping() {
        super(EmptyResponse.class);
    }
}
