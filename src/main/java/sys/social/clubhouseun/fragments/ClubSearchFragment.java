/*
 * Lists clubs that match a debounced text query. SearchQueryListener feeds each change or submit
 * into scheduleSearch. scheduleSearch posts a delayed onDebounced, which passes only the newest
 * query through. That query is stored in query, the list is cleared, and loadData runs; this ends
 * in loadPage, which sends SearchClubs. The listener is exposed through getQueryListener so that a
 * parent SearchView can drive this fragment.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.SearchView;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.SearchClubs;
import sys.social.clubhouseun.base.api.FragmentCallback;

public class ClubSearchFragment extends ClubListFragment {

    private SearchView.OnQueryTextListener queryListener;
    /**
     * Created with no looper argument, so delayed searches run on the looper of the thread that
     * constructed the fragment.
     */
    private final Handler handler = new Handler();
    protected String query;
    /**
     * Counts the delayed callbacks that have been posted but have not yet run. Each scheduleSearch
     * adds one and each onDebounced removes one.
     */
    private int pendingSearches;

    // Searches only for the latest scheduled query, if it changed and has at least three characters
    private void onDebounced(String s) {
        pendingSearches--;

        // Example: typing "a", "ab" and "abc" within 500 ms raises the count to 3. The first two
        // callbacks drop it to 2 and 1 and return, and only the third, at 0, can search for "abc".
        if (pendingSearches != 0) {
            return;
        }

        if (!TextUtils.isEmpty(query) && query.equals(s)) {
            return;
        }

        // Null, empty, or one- and two-character queries trigger no request and leave the current
        // results in place.
        if (TextUtils.isEmpty(s) || s.length() < 3) {
            return;
        }

        query = s;
        // Clears the old results before loadData, so the list empties while the new search runs.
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
        // Cancels any search still in flight, so a slower older response cannot overwrite newer
        // results.
        if (currentRequest != null) {
            currentRequest.cancel();
        }

        // page and pageSize are ignored. Each call fetches the whole result set for the current
        // query.
        currentRequest = new SearchClubs(query)
                .setCallback(new FragmentCallback<SearchClubs.Response>(this) {

                    @Override
                    public void onSuccess(SearchClubs.Response response) {
                        currentRequest = null;
                        // Cleared again on success, so the response fully replaces the list
                        // instead of being appended to it.
                        data.clear();
                        onDataLoaded(response.clubs, false);
                    }
                })
                .exec();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.search_clubs_hint);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        // Created only here, so getQueryListener returns null until the view has been created.
        queryListener = new SearchQueryListener();
    }

    private class SearchQueryListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String s) {
            scheduleSearch(s);
            // Returning false leaves the SearchView's default handling in place. Submit goes
            // through the same 500 ms debounce as typing.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            scheduleSearch(s);
            return false;
        }
    }
}
