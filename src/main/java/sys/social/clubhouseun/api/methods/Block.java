/*
 * Posts user_id to the block endpoint. Success brings an EmptyResponse and failure brings an
 * ApiError.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

/** Blocks the user. */
public class Block extends ApiRequest<EmptyResponse> {
    private final int user_id;

    public Block(int userId) {
        super(EmptyResponse.class);
        this.user_id = userId;
    }
}
