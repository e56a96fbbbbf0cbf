/*
 * Sends a new name as given, unchecked here; the reply carries no data.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class UpdateName extends ApiRequest<EmptyResponse> {
    private final String name;

    public UpdateName(String name) {
        super(EmptyResponse.class);
        this.name = name;
    }
}
