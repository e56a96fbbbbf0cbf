/*
 * Binds live rooms to rows. The adapter keeps the caller's list itself, not a copy, so the caller
 * changes that list and then notifies. Each row is a ChannelHolder built from channel_row and
 * filled in onBind. A tap goes to MainActivity.joinChannel, which starts VoiceService.
 */
package sys.social.clubhouseun.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.api.model.ChannelUser;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.base.ui.BaseViewHolder;

/**
 * Live rooms, one row each: topic, club, the speakers' names and the counts. It shows the list it
 * is given, so rooms added to that list appear on the next notify. Ids are the rooms' channelIds.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {
    /**
     * This must be the MainActivity, because a row tap casts it to one. It also builds the rows
     * and formats the counts.
     */
    private final Context context;
    private final List<Channel> channels;

    public ChannelAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
    }

    @NonNull
    @Override
    public ChannelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChannelHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelHolder holder, int position) {
        holder.bind(channels.get(position));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its room's channelId, not its position in the list.
        return channels.get(position).channelId;
    }

    public class ChannelHolder extends BaseViewHolder<Channel> implements UsableRecyclerView.ClickableRow {
        /**
         * Field initializers run only after the super constructor returns, which is after that
         * constructor has received the channel_row layout.
         */
        private final TextView topic = findView(R.id.topic);
        private final TextView club = findView(R.id.club);
        private final TextView speakers = findView(R.id.speakers);
        private final TextView counts = findView(R.id.counts);

        ChannelHolder(ViewGroup parent) {
            super(context, R.layout.channel_row, parent);
        }

        @Override
        public void onBind(Channel channel) {
            topic.setText(channel.topic);
            // club_name is used when it is non-empty, and the nested club's name otherwise. With
            // an empty club_name and no club, the name is null and the line is hidden.
            String clubName = !TextUtils.isEmpty(channel.club_name) ? channel.club_name
                    : channel.club != null ? channel.club.name : null;
            club.setText(clubName);
            club.setVisibility(TextUtils.isEmpty(clubName) ? View.GONE : View.VISIBLE);
            // Only speakers are named, one per line. A null users list leaves the text empty.
            List<String> names = new ArrayList<>();
            if (channel.users != null) {
                for (ChannelUser user : channel.users) {
                    if (user.isSpeaker) {
                        names.add(user.name);
                    }
                }
            }
            speakers.setText(TextUtils.join("\n", names));
            // channel_counts receives numAll as its first argument and numSpeakers as its second.
            counts.setText(context.getString(R.string.channel_counts, channel.numAll, channel.numSpeakers));
        }

        /**
         * A tap joins the room by its channel code. The room screen opens only when VoiceService
         * broadcasts a successful join.
         */
        @Override
        public void onClick() {
            ((MainActivity) context).joinChannel(item.channel);
        }
    }
}
