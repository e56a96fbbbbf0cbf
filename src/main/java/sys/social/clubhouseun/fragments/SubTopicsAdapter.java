/*
 * Binds one category's topics to tappable labels. Each label is styled as selected when its topic
 * is in the list the caller passes in. A tap hands the topic and the tapped view to the click
 * listener, which owns the toggle. The adapter only reads that list on bind and never changes it.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.model.Topic;

class SubTopicsAdapter extends RecyclerView.Adapter<SubTopicsAdapter.SubTopicViewHolder> {

    private final Activity activity;
    private final List<Topic> topics;
    /**
     * This is the creator's own list object, so changes made there appear on the next bind.
     */
    private final List<Topic> selectedTopics;
    private final TopicClickListener clickListener;

    public SubTopicsAdapter(Activity activity, List<Topic> topicsList, List<Topic> selectedTopics, TopicClickListener topicClickListener) {
        this.topics = topicsList;
        this.activity = activity;
        this.selectedTopics = selectedTopics;
        clickListener = topicClickListener;
    }

    @Override
    public SubTopicsAdapter.SubTopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubTopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_interest_sub_categoty, parent, false));
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    @Override
    public void onBindViewHolder(SubTopicsAdapter.SubTopicViewHolder holder, int position) {
        holder.bindTopic(topics.get(position));

    }

    public class SubTopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;

        public SubTopicViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.topic);
            titleView.setOnClickListener(this);
        }

        /**
         * Uses the same colours as InterestCategoriesAdapter's category style. The background is
         * wrapped so the tint applies to it.
         */
        private void updateSelectedStyle(boolean selected) {
            Drawable drawable = DrawableCompat.wrap(titleView.getBackground());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, selected ? R.color.blue_club : R.color.white));
            titleView.setBackground(drawable);
            titleView.setTextColor(ContextCompat.getColor(activity, selected ? R.color.white : R.color.black));
        }

        public void bindTopic(Topic topic) {
            titleView.setText(topic.title);
            // Membership uses Topic's equals, so a topic counts as selected when an equal object
            // is in the shared list.
            updateSelectedStyle(selectedTopics.contains(topic));
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, not stored at bind, so the topic passed
            // matches the row's place in the adapter at that moment.
            clickListener.onTopicClick(topics.get(getAdapterPosition()), v);
        }


    }

}
