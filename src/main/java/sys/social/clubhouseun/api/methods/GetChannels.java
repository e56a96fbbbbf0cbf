/*
 * Posts an empty object to get_channels and reads back the channels list. The list stays null if
 * the answer lacks that key.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Channel;

/** The live rooms, as home lists them. */
public class GetChannels extends ApiRequest<GetChannels.Response> {

    public GetChannels() {
        super(Response.class);
    }

    public static class Response {
        public List<Channel> channels;
    }
}
