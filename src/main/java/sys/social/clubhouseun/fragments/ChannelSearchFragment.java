/*
 * Shows channel search results for a query typed elsewhere, and drops a channel from the list when
 * a join broadcast reports failure. scheduleSearch debounces input with a counter and a delayed
 * post, and a search runs only when the counter returns to zero. It then stores the query, clears
 * the list and reloads, and loadPage sends a single SearchChannels request whose results replace
 * the list. A local broadcast receiver is registered once the view exists and removed in
 * onDestroy, and a flag makes repeated register or unregister calls do nothing.
 */
package sys.social.clubhouseun.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import sys.social.clubhouseun.adapters.ChannelAdapter;
import sys.social.clubhouseun.api.methods.SearchChannels;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.ui.DensityUtil;

public class ChannelSearchFragment extends BaseListFragment<Channel> {

    /**
     * Created on first createAdapter call and reused, so it stays bound to the same data list.
     */
    private ChannelAdapter adapter;
    /**
     * Starts empty, so the first loadData from onViewCreated only clears the list and sends no
     * request.
     */
    protected String query = "";
    /**
     * Number of delayed searches posted but not yet run.
     */
    private int pendingSearches;
    private final Handler handler = new Handler();
    Boolean receiverRegistered = false;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new ChannelAdapter(getActivity(), data);
            adapter.setHasStableIds(true);
        }
        return adapter;
    }

    protected boolean scheduleSearch(String query) {
        // Each call posts its own delayed run and always returns false. Typing "abc" within 500 ms
        // raises the counter to 3; the first two runs drop it to 2 and 1 and do nothing, and the
        // third reaches 0 and searches "abc".
        pendingSearches++;
        handler.postDelayed(() -> runSearchIfReady(query), 500);

        return false;
    }

    // Only the most recently scheduled search runs; earlier ones are skipped
    private void runSearchIfReady(String query) {
        pendingSearches--;
        if (pendingSearches == 0) {
            if (!TextUtils.isEmpty(this.query) && this.query.equals(query)) {
                // Query unchanged
                return;
            }

            // Queries shorter than three characters are ignored without clearing, so "ab" leaves
            // the previous results on screen.
            if (TextUtils.isEmpty(query) || query.length() < 3) {
                return;
            }

            // The query is stored before loadData so that loadPage reads the new value.
            this.query = query;
            data.clear();
            loadData();
        }
    }

    public ChannelSearchFragment() {
        super(50);
    }

    public void registerJoinReceiver(){
        try {
            if(!receiverRegistered && getActivity() != null) {
                IntentFilter notify = new IntentFilter();
                notify.addAction("join_channel_broadcast");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(joinReceiver, notify);
                receiverRegistered = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void unregisterJoinReceiver(){
        try{
            if(receiverRegistered && getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(joinReceiver);
                receiverRegistered = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void loadPage(int offset, int count) {
        // Any earlier search still tracked is cancelled first, so currentRequest holds at most one
        // SearchChannels request.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        if (TextUtils.isEmpty(query)) {
            data.clear();
            return;
        }

        currentRequest = new SearchChannels(query)
                .setCallback(new FragmentCallback<SearchChannels.Response>(this) {
                    @Override
                    public void onSuccess(SearchChannels.Response response) {
                        currentRequest = null;
                        // The list is cleared before onDataLoaded so results replace the old ones,
                        // and false is passed as the more-pages flag, so a search is a single
                        // page.
                        data.clear();
                        onDataLoaded(response.channels, false);
                    }
                }).exec();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterJoinReceiver();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each item gets 16 dp on the left and right and 8 dp above and below.
                outRect.left = outRect.right = DensityUtil.dpToPx(16);
                outRect.top = outRect.bottom = DensityUtil.dpToPx(8);
            }
        });

        loadData();
        registerJoinReceiver();
    }

    private void removeChannel(String channelId) {
        // A linear scan removes only the first channel whose id matches, then notifies the adapter
        // at that position.
        if (data == null || data.size() == 0) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            if (channelId.equals(data.get(i).channel)) {
                data.remove(i);
                adapter.notifyItemRemoved(i);
                return;
            }
        }
    }

    private final BroadcastReceiver joinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getExtras() != null) {
                String channelId = intent.getExtras().getString("channel_id", null);
                if (TextUtils.isEmpty(channelId)) {
                    return;
                }
                // A missing "is_successful" extra reads as false, so it also removes the channel.
                boolean isJoin = intent.getExtras().getBoolean("is_successful");
                if (isJoin == false) {
                    removeChannel(channelId);
                }
            }

        }
    };
}
