/*
 * Pages through a list with two buffers and five flags: loading blocks another page request while
 * one is out, preloading sends the next answer into preloadedData instead of data, refreshing
 * makes the next answer replace all rows, loaded marks that a page has arrived, and hasMore comes
 * from the last page. Every loadPage call needs a matching onDataLoaded call, as only onDataLoaded
 * clears loading; it also updates the adapter, so it belongs on the main thread.
 */
package sys.social.clubhouseun.base.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.base.fragment.ToolbarFragment;
import sys.social.clubhouseun.base.ui.BaseViewHolder;

/**
 * A screen listing items page by page. Subclasses load a page in loadPage(offset, count) and hand
 * it to onDataLoaded. The first load starts once the list is first shown; the page after the
 * shown ones is loaded ahead into preloadedData, and moves into data when the list reaches its
 * end. Pulling down reloads from the first page.
 */
public abstract class BaseListFragment<T> extends ToolbarFragment {
    /**
     * data is what the adapter shows; preloadedData holds the next page until the end of the list
     * comes into view.
     */
    protected final ArrayList<T> data = new ArrayList<>();
    protected final ArrayList<T> preloadedData = new ArrayList<>();
    protected ApiRequest<?> currentRequest;
    protected UsableRecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefresh;
    /**
     * The count asked for on every loadPage call.
     */
    private final int perPage;
    private int layout = R.layout.fragment_list;
    private RecyclerView.Adapter adapter;
    private TextView emptyView;
    private boolean loaded, loading, refreshing, preloading, hasMore;

    public BaseListFragment(int perPage) {
        this.perPage = perPage;
    }

    /** The layout holding the list (id list) and, if it has them, refresh and empty. */
    public void setContentLayout(int layout) {
        // Takes effect only when called before the view is made, since createContentView inflates
        // it.
        this.layout = layout;
    }

    protected abstract RecyclerView.Adapter createAdapter();

    /** An adapter showing data, each item in a row that rows makes. */
    protected RecyclerView.Adapter<BaseViewHolder<T>> adapterOf(Function<ViewGroup, BaseViewHolder<T>> rows) {
        return new RecyclerView.Adapter<BaseViewHolder<T>>() {
            @NonNull
            @Override
            public BaseViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return rows.apply(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull BaseViewHolder<T> holder, int position) {
                // Binds straight from data by position, so every change to data needs updateList
                // after it.
                holder.bind(data.get(position));
            }

            @Override
            public int getItemCount() {
                return data.size();
            }
        };
    }

    /** Loads a page; lists that are filled otherwise load nothing. */
    protected void loadPage(int offset, int count) {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);
        recyclerView = view.findViewById(R.id.list);
        swipeRefresh = view.findViewById(R.id.refresh);
        emptyView = view.findViewById(R.id.empty);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A layout manager the layout already gave is kept; otherwise the list is a vertical
        // LinearLayoutManager.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        if (isDividerEnabled()) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }
        // createAdapter runs only once the views exist.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                BaseListFragment.this.onScrolled(dx, dy);
                // canScrollVertically(1) is false once the last row is in view; this fires on
                // every scroll step there, and onEndReached's loading check keeps it from asking
                // twice.
                if (!list.canScrollVertically(1)) {
                    onEndReached();
                }
            }
        });
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(() -> {
                // refreshing makes onDataLoaded clear the old rows only when the new first page
                // arrives, so they stay visible meanwhile.
                refreshing = true;
                loading = true;
                loadPage(0, perPage);
            });
        }
        onListReady();
        // Posted, so a screen's own onViewCreated has run before its first page is asked for.
        recyclerView.post(() -> {
            // Skips the first load if a subclass started one in onListReady or its own
            // onViewCreated, or a page already arrived.
            if (!loaded && !loading) {
                loadData();
            }
        });
    }

    protected void onListReady() {
    }

    protected void onScrolled(int dx, int dy) {
    }

    /** Starts loading from the first page. */
    public void loadData() {
        // Rows already in data stay; the first page is appended after them unless refreshing is
        // set or reset() ran first.
        loading = true;
        loadPage(0, perPage);
    }

    public void onDataLoaded(List<T> items, boolean hasMore) {
        // Example: perPage 20 and a first page of 20 with hasMore true; data gets 20 rows, the
        // list updates, and the page at offset 20 is asked for at once as a preload.
        loaded = true;
        loading = false;
        this.hasMore = hasMore;
        if (refreshing) {
            refreshing = false;
            data.clear();
            // preloadedData goes too, since its offsets belonged to the old rows.
            preloadedData.clear();
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (preloading) {
            preloading = false;
            preloadedData.addAll(items);
            // A preloaded page stays hidden unless the list already shows its end, as when the
            // first page is too short to fill the screen; then onEndReached moves it in at once.
            if (recyclerView != null && !recyclerView.canScrollVertically(1)) {
                onEndReached();
            }
            return;
        }
        data.addAll(items);
        updateList();
        if (hasMoreItems()) {
            preloading = true;
            loading = true;
            // The offset is data.size(), so the preload asks for the items right after those
            // shown, e.g. offset 40 after two pages of 20.
            loadPage(data.size(), perPage);
        }
    }

    /**
     * If the preload is still out, loading is true and nothing more is asked; onDataLoaded calls
     * back here once it arrives while the end is in view. Example: 40 shown and 20 preloaded;
     * reaching the end shows 60 and asks loadPage(60, 20).
     */
    private void onEndReached() {
        if (!preloadedData.isEmpty()) {
            data.addAll(preloadedData);
            preloadedData.clear();
            updateList();
        }
        if (hasMoreItems() && !loading) {
            preloading = true;
            loading = true;
            loadPage(data.size(), perPage);
        }
    }

    /**
     * Subclasses can override this to stop paging by a rule of their own.
     */
    public boolean hasMoreItems() {
        return hasMore;
    }

    public boolean isDividerEnabled() {
        return false;
    }

    /** Shows these items instead of the loaded ones, as a filter does. */
    public void showData(List<T> items) {
        // preloadedData and hasMore are left as they are, so reaching the end still appends the
        // preloaded page after these items.
        data.clear();
        data.addAll(items);
        updateList();
    }

    /**
     * Starts no load and leaves hasMore and loading as they are; loaded false keeps the empty view
     * hidden until a page arrives.
     */
    public void reset() {
        data.clear();
        preloadedData.clear();
        loaded = false;
        updateList();
    }

    public void updateList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null) {
            // Shows the empty view only after a page arrived and left no rows, so it stays hidden
            // during the first load.
            emptyView.setVisibility(data.isEmpty() && loaded ? View.VISIBLE : View.GONE);
        }
    }

    public void showEmptyState() {
        if (emptyView != null) {
            // Unlike updateList, shows the empty view whatever data holds.
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        // Does nothing when the layout has no refresh view.
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(enabled);
        }
    }
}
