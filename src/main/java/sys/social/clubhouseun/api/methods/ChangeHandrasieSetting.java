package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

/** Who may raise a hand: 1 nobody, 2 those the speakers follow, 3 everyone. */
public class ChangeHandrasieSetting extends ApiRequest<EmptyResponse> {
    private final String channel;
    private final int handraise_setting;

    public ChangeHandrasieSetting(String channel, int handraiseSetting) {
        super(EmptyResponse.class);
        this.channel = channel;
        this.handraise_setting = handraiseSetting;
    }
}
