/*
 * Hosts a search screen with People, Rooms and Clubs tabs that share one SearchView placed in the
 * toolbar. Each tab swaps its child fragment into R.id.container and highlights its tab. It also
 * builds a new queryListener that forwards text to that child, and applyHint attaches it to the
 * SearchView. The three child fragments are created once and reused across tab switches.
 * onViewCreated builds the panel and opens the People tab by default.
 */
package sys.social.clubhouseun.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import sys.social.clubhouseun.R;

public class SearchFragment extends BaseSearchFragment {
    /**
     * Field instances keep each child's query and results when switching tabs, since showFragment
     * replaces the same objects back in.
     */
    private final PeopleSearchFragment peopleFragment = new PeopleSearchFragment();
    private final ChannelSearchFragment roomsFragment = new ChannelSearchFragment();
    private final ClubSearchFragment clubsFragment = new ClubSearchFragment();

    /**
     * Bound to the main looper, so the delayed re-submit in applyHint runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SearchView searchView;
    private TextView peopleTab;
    private TextView clubsTab;
    private TextView roomsTab;
    /**
     * Always points at the listener for the tab shown most recently. It is null until the first
     * showPeople, showRooms or showClubs call.
     */
    private SearchView.OnQueryTextListener queryListener;

    private void setupTabs() {
        // Inflated without a parent and then added to the toolbar. The toolbar takes its white
        // background, zero insets, WRAP_CONTENT height and no navigation icon, so the panel fills
        // it.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.search_panel_with_tabs, null);
        v.findViewById(R.id.cancel).setOnClickListener(view -> onBackClicked(view));

        searchView = v.findViewById(R.id.searchView);
        // Opens the SearchView already expanded, not collapsed to an icon.
        searchView.setIconified(false);

        peopleTab = v.findViewById(R.id.people_tab);
        roomsTab = v.findViewById(R.id.rooms_tab);
        clubsTab = v.findViewById(R.id.clubs_tab);

        peopleTab.setOnClickListener(view -> onPeopleTabClicked(view));
        roomsTab.setOnClickListener(view -> onRoomsTabClicked(view));
        clubsTab.setOnClickListener(view -> onClubsTabClicked(view));

        getToolbar().addView(v);
        getToolbar().setContentInsetsAbsolute(0, 0);
        getToolbar().setElevation(0.0f);
        getToolbar().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));

        ViewGroup.LayoutParams params = getToolbar().getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getToolbar().setLayoutParams(params);
        getToolbar().setNavigationIcon(null);
    }

    private void showFragment(Fragment fragment) {
        // Replaces whatever child is in R.id.container.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void applyHint(String hint) {
        searchView.setQueryHint(hint);
        // Re-registers the SearchView listener, because showClubs, showPeople and showRooms each
        // replace queryListener with a new object.
        searchView.setOnQueryTextListener(queryListener);
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            // When text is already present, it is re-sent to the new tab after 500 ms, so
            // switching tabs repeats the current search. The people and club children then apply
            // their own 500 ms debounce on top.
            handler.postDelayed(() -> submitCurrentQuery(), 500);
        }
    }

    private void submitCurrentQuery() {
        // Goes through queryListener, so the query reaches whichever tab's child is active at the
        // moment the delayed call runs.
        queryListener.onQueryTextSubmit(String.valueOf(searchView.getQuery()));
    }

    private void onBackClicked(View view) {
        getActivity().onBackPressed();
    }

    private void onPeopleTabClicked(View view) {
        showPeople();
    }

    private void onRoomsTabClicked(View view) {
        showRooms();
    }

    private void onClubsTabClicked(View view) {
        showClubs();
    }

    private void showClubs() {
        // The first argument is the tab to highlight and the other two are cleared. The same
        // helper serves all three tabs.
        selectTab(clubsTab, peopleTab, roomsTab);
        showFragment(clubsFragment);
        queryListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                // Delegates lazily, so the child's listener is fetched when text arrives, after
                // the child's onViewCreated has created it.
                return clubsFragment.getQueryListener().onQueryTextChange(s);
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return clubsFragment.getQueryListener().onQueryTextSubmit(s);
            }
        };
        applyHint(getString(R.string.search_clubs_hint));
    }

    private void showPeople() {
        selectTab(peopleTab, clubsTab, roomsTab);
        showFragment(peopleFragment);
        queryListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                return peopleFragment.getQueryListener().onQueryTextChange(s);
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return peopleFragment.getQueryListener().onQueryTextSubmit(s);
            }
        };
        applyHint(getString(R.string.search_people_hint));
    }

    private void showRooms() {
        selectTab(roomsTab, peopleTab, clubsTab);
        showFragment(roomsFragment);
        queryListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                // The rooms tab calls the child's scheduleSearch directly and returns its result,
                // unlike the other two tabs, which go through getQueryListener.
                return roomsFragment.scheduleSearch(s);
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return roomsFragment.scheduleSearch(s);
            }
        };
        applyHint(getString(R.string.search_rooms_hint));
    }

    private void selectTab(TextView tab1, TextView tab2, TextView tab3) {
        // Gives the selected tab the rounded white background and a 3dp raise. Clearing the other
        // two keeps exactly one tab highlighted.
        tab1.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_tabs_with_radius_white));
        tab1.setElevation(3f);

        tab2.setBackground(null);
        tab2.setElevation(0f);

        tab3.setBackground(null);
        tab3.setElevation(0f);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_people_club, container, false);
        // One empty Bundle is shared as the arguments of all three child fragments.
        Bundle args = new Bundle();

        peopleFragment.setArguments(args);
        roomsFragment.setArguments(args);
        clubsFragment.setArguments(args);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached while paused and restored in onResume, which relies on setupTabs having
        // assigned searchView during onViewCreated.
        searchView.setOnQueryTextListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupTabs must run first, because showPeople uses the tab views and searchView that it
        // assigns. The People tab is the default selection.
        setupTabs();
        showPeople();
    }

}
