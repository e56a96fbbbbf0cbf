/*
 * Shows each interest category as a row holding a sideways grid of its topics. Every row shares
 * one selection list. A tap on a topic toggles it in that list, restyles the tapped label and
 * sends an add or remove request. The listener is then given the whole list. A failed add rolls
 * the pick back and redraws that row's grid. A failed remove only shows the error, so the topic
 * stays unpicked on screen.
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
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.AddTopicToInterests;
import sys.social.clubhouseun.api.methods.RemoveTopicFromInterests;
import sys.social.clubhouseun.api.model.RegTopic;
import sys.social.clubhouseun.api.model.Topic;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;

class InterestCategoriesAdapter extends RecyclerView.Adapter<InterestCategoriesAdapter.CategoryViewHolder> {

    private final Activity activity;

    /**
     * Held by reference, not copied; item count and binding read it directly, so the caller must
     * notify the adapter if it changes the list.
     */
    private final ArrayList<RegTopic> categories;
    /**
     * Shared with every SubTopicsAdapter created in bindCategory, which reads it to style topics.
     * Only onTopicClick, and a failed subscribe, change it.
     */
    private final List<Topic> selectedTopics = new ArrayList<>();

    /**
     * Given the full selection list after every tap and again after a failed add has been rolled
     * back.
     */
    TopicsListener topicListener;

    public InterestCategoriesAdapter(Activity activity, ArrayList<RegTopic> categories, TopicsListener topicListener) {
        this.activity = activity;
        this.categories = categories;
        this.topicListener = topicListener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // The adapter's own activity is passed in, so bindCategory's parameter and the outer field
        // are the same object here.
        holder.bindCategory(categories.get(position), activity);

    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_interest_main_categoty, parent, false));
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements TopicClickListener {
        private final TextView titleView;
        private final RecyclerView subTopicsList;

        public CategoryViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.topic);
            subTopicsList = v.findViewById(R.id.recycler_sub_topics);
        }

        /**
         * Wrapping the current background lets the tint apply to it. A selected topic gets a blue
         * background with white text, and an unselected one gets white with black text, matching
         * SubTopicsAdapter's styling.
         */
        private void updateCategoryStyle(TextView textView, boolean selected) {
            Drawable drawable = DrawableCompat.wrap(textView.getBackground());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, selected ? R.color.blue_club : R.color.white));
            textView.setBackground(drawable);
            textView.setTextColor(ContextCompat.getColor(activity, selected ? R.color.white : R.color.black));
        }

        private void subscribeTopic(int topicId) {
            // The local list and style are already changed before this call. On error the message
            // is shown and the topic is unpicked again.
            new AddTopicToInterests(0, topicId).wrapProgress(activity)
                    .setCallback(new ApiCallback<EmptyResponse>() {
                        @Override
                        public void onError(ApiError error) {
                            error.showError(activity);
                            // Removes by id rather than by equals, so any entry for the same topic
                            // id is dropped.
                            selectedTopics.removeIf(topic -> topic.id == topicId);
                            // Rebinding the nested grid restyles the label as unselected, because
                            // each topic's style is read from selectedTopics on bind.
                            subTopicsList.getAdapter().notifyDataSetChanged();
                            topicListener.onSelectedTopicsChanged(selectedTopics);

                        }

                        @Override
                        public void onSuccess(EmptyResponse response) {
                        }
                    }).exec();
        }

        /**
         * Unlike subscribeTopic, a failure here does not restore the topic to selectedTopics; only
         * the error is shown.
         */
        private void unsubscribeTopic(int topicId) {
            new RemoveTopicFromInterests(0, topicId).wrapProgress(activity)
                    .setCallback(new ApiCallback<EmptyResponse>() {
                        @Override
                        public void onError(ApiError error) {
                            error.showError(activity);

                        }

                        @Override
                        public void onSuccess(EmptyResponse response) {
                        }
                    }).exec();
        }

        /**
         * A new layout manager and SubTopicsAdapter are made on every bind, so a recycled holder
         * never keeps the previous category's topics. The grid has two rows that scroll sideways.
         */
        public void bindCategory(RegTopic regTopic, Activity activity) {
            titleView.setText(regTopic.title);
            subTopicsList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL));
            subTopicsList.setAdapter(new SubTopicsAdapter(activity, regTopic.topics, selectedTopics, this));
        }

        @Override
        public void onTopicClick(Topic topic, View v) {
            TextView textView = (TextView) v;
            if (selectedTopics.contains(topic)) {
                selectedTopics.remove(topic);
                unsubscribeTopic(topic.id);
                updateCategoryStyle(textView, false);

            } else {
                selectedTopics.add(topic);
                subscribeTopic(topic.id);
                updateCategoryStyle(textView, true);

            }
            topicListener.onSelectedTopicsChanged(selectedTopics);

        }

    }

}
