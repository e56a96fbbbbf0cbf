/*
 * Lets the user pick interest topics and then moves on to follow suggestions. onCreate requests
 * the topic categories from the server and, on success, refills the list that the categories
 * adapter was built on. The adapter reports the current picks back through
 * onSelectedTopicsChanged, which keeps a copy in topicList. Tapping either the find-people button
 * or the skip link opens SuggestToFollowFragment, and the base layout's toolbar is hidden on this
 * screen.
 */
package sys.social.clubhouseun.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetInterests;
import sys.social.clubhouseun.api.model.RegTopic;
import sys.social.clubhouseun.api.model.Topic;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;

public class InterestFragment extends BaseSearchFragment implements TopicsListener, View.OnClickListener {

    private InterestCategoriesAdapter adapter;
    /**
     * Created together with the adapter and handed to it, so refilling this list in place changes
     * what the adapter shows; it stays null until the first view is built.
     */
    private ArrayList<RegTopic> topics;
    /**
     * Holds the latest selection reported by the adapter; each report replaces it wholesale
     * instead of merging.
     */
    private final ArrayList<Topic> topicList = new ArrayList<>();


    /**
     * Creates the list and adapter that the GetInterests callback in onCreate fills, so the view
     * must exist before that response is handled. A view built again, on back, shows the same
     * adapter, with the categories and the picks made.
     */
    private void setupRecycler(View view) {
        RecyclerView rvCategories = view.findViewById(R.id.recycler_main_category);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvCategories.setLayoutManager(layoutManager);
        if (adapter == null) {
            topics = new ArrayList<>();
            adapter = new InterestCategoriesAdapter(getActivity(), topics, this);
        }
        rvCategories.setAdapter(adapter);
    }

    @Override
    public void onSelectedTopicsChanged(List<Topic> topics) {
        // Clearing before adding makes the list mirror exactly the reported selection, so an empty
        // report leaves no picks.
        topicList.clear();
        topicList.addAll(topics);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interest, parent, false);
        setupRecycler(view);
        Button findPeopleBtn = view.findViewById(R.id.find_people_btn);
        TextView skipTv = view.findViewById(R.id.skip);
        findPeopleBtn.setOnClickListener(this);
        skipTv.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The button and the skip link share this listener, so both lead to the same screen, with
        // no arguments.
        Navigator.navigate(getActivity(), SuggestToFollowFragment.class, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new GetInterests().wrapProgress(getActivity()).setCallback(new ApiCallback<GetInterests.Response>() {
            @Override
            public void onSuccess(GetInterests.Response result) {
                // This is the list the adapter holds, so it is cleared and refilled in place and
                // the adapter is then told to redraw everything.
                topics.clear();
                topics.addAll(result.topics);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                // On failure the list stays as it was, which is empty on the first load.
                error.showError(getActivity());
            }
        }).exec();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        return view;
    }
}
