/*
 * Searches people by a debounced query typed into a SearchView owned elsewhere. scheduleSearch
 * delays each query by 500 ms. onDebounced acts only on the last one pending and only when it is
 * new and at least three characters long. It then stores the query, clears data, and calls
 * loadData, which reaches loadPage and the SearchPeople request. Each successful response replaces
 * the whole list.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.SearchView;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.SearchPeople;
import sys.social.clubhouseun.base.api.FragmentCallback;

public class PeopleSearchFragment extends UserListFragment {

    private SearchView.OnQueryTextListener queryListener;
    /**
     * Uses the looper of the constructing thread, so onDebounced runs on that thread.
     */
    private final Handler handler = new Handler();
    protected String query;
    /**
     * The number of queued onDebounced callbacks. Reaching 0 inside onDebounced means no newer
     * keystroke was scheduled after this one.
     */
    private int pendingSearches;

    // Searches only for the latest scheduled query, if it changed and has at least three characters
    private void onDebounced(String s) {
        pendingSearches--;

        if (pendingSearches != 0) {
            return;
        }

        // Skips repeating a search for the query already shown. For example, typing "anna", then
        // "ann", then back to "anna" within 500 ms debounces to "anna" and sends nothing.
        if (!TextUtils.isEmpty(query) && query.equals(s)) {
            return;
        }

        // Queries shorter than three characters keep the previous results and send no request.
        if (TextUtils.isEmpty(s) || s.length() < 3) {
            return;
        }

        query = s;
        data.clear();
        loadData();
    }

    public SearchView.OnQueryTextListener getQueryListener() {
        return queryListener;
    }

    protected void scheduleSearch(String s) {
        pendingSearches++;
        handler.postDelayed(() -> onDebounced(s), 500);
    }

    @Override
    protected void loadPage(int page, int pageSize) {
        // Only one request is kept in currentRequest, so an older search is cancelled before a new
        // one starts.
        if (currentRequest != null) {
            currentRequest.cancel();
        }

        // The paging arguments are unused. One request returns every match for query.
        currentRequest = new SearchPeople(query)
                .setCallback(new FragmentCallback<SearchPeople.Response>(this) {

                    @Override
                    public void onSuccess(SearchPeople.Response res) {
                        currentRequest = null;
                        // Replaces rather than appends the users from the response.
                        data.clear();
                        onDataLoaded(res.users, false);
                    }
                })
                .exec();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.search_people_hint);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        queryListener = new SearchQueryListener();
    }

    private class SearchQueryListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String s) {
            scheduleSearch(s);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            scheduleSearch(s);
            return false;
        }
    }
}
