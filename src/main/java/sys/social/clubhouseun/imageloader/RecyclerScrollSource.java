/*
 * Adapts a RecyclerView to the ListScrollSource contract that ListPreloader uses. It translates
 * the RecyclerView's scroll states and callbacks into AbsListView terms, and reads visible
 * positions from the adapter positions of the first and last attached children. Every layout is
 * reported as vertical.
 */
package sys.social.clubhouseun.imageloader;

import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView-based implementation of {@link ListPreloader.ListScrollSource}.
 */
public class RecyclerScrollSource implements ListPreloader.ListScrollSource {

    private RecyclerView recyclerView;

    public RecyclerScrollSource(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    private int getItemCount() {
        if (recyclerView.getAdapter() == null) return 0;
        else return recyclerView.getAdapter().getItemCount();
    }

    @Override
    public void setScrollListener(final AbsListView.OnScrollListener l) {
        // setOnScrollListener holds a single listener, so this replaces any listener that was set
        // the same way earlier.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only the three RecyclerView states are mapped; any other value stays -1 and is
                // not forwarded. The view argument is null because there is no AbsListView.
                int scrollState = -1;
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        scrollState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        scrollState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                        break;
                }
                if (scrollState != -1) {
                    l.onScrollStateChanged(null, scrollState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Every scroll delta is reported as an onScroll call with freshly read positions
                // and the adapter's item count, which is 0 when there is no adapter.
                l.onScroll(null, getFirstVisible(), getVisibleCount(), getItemCount());
            }
        });
    }

    @Override
    public boolean isVertical() {
        return true;
    }

    @Override
    public View getChildAt(int i) {
        // Here i is an adapter position, not a child index; the result is null when no view holder
        // is laid out for that position.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
        if (holder != null) {
            return holder.itemView;
        }
        return null;
    }

    @Override
    public int getVisibleCount() {
        // Last minus first plus one: first 3 and last 7 gives 5; no children gives 0.
        return recyclerView.getChildCount() == 0 ? 0 : getLastVisible() - getFirstVisible() + 1;
    }

    @Override
    public int getFirstVisible() {
        if (recyclerView.getAdapter() == null) return 0;
        if (recyclerView.getChildCount() == 0) return 0;
        // This is the adapter position of the child at index 0; a child with no adapter position
        // yields RecyclerView.NO_POSITION.
        return recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
    }

    @Override
    public View getView() {
        return recyclerView;
    }

    @Override
    public int getLastVisible() {
        if (recyclerView.getAdapter() == null) return 0;
        if (recyclerView.getChildCount() == 0) return 0;
        return recyclerView.getChildAdapterPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));
    }
}
