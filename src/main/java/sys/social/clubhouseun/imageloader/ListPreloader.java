/*
 * Drives image preloading from list scroll events through a PreloadRequestQueue that it clears,
 * refills and pauses. onScroll tracks direction and speed: slow scrolls enqueue items that come
 * into view and cancel items that leave, while bursts of events less than 300 ms apart cancel
 * everything and pause the queue. A pre-draw listener notices any change in scroll position and
 * reposts an IdleRunnable 150 ms later, and that is how idle is reached, since
 * onScrollStateChanged drops idle events. Idle, schedulePreload and the data-source callbacks
 * refill the queue with the visible range plus a range of preloadRatio size on each side.
 */
package sys.social.clubhouseun.imageloader;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Scroll-driven image preloading coordinator. Queues loads for the visible range
 * of a list and for the ranges before and after it.
 */
public class ListPreloader implements AbsListView.OnScrollListener {

    private ListScrollSource scrollSource;
    private Context context;
    private PreloadListener listener;

    /**
     * previousFirst and lastVisibleEnd hold the first position and first-plus-count from the last
     * onScroll call whose range changed; the next such call compares against them.
     */
    private int previousFirst;
    private int lastVisibleEnd;
    private boolean scrollingDown = false;
    private long lastScrollTime = 0;
    /**
     * Stays true during a burst of fast events while the queue is paused; schedulePreload returns
     * early while it is set.
     */
    private boolean fastScrolling = false;
    private int firstVisible;
    private int visibleCount;
    /**
     * Scales visibleCount to give the size of each side range: with 10 items visible and a ratio
     * of 1, ten items are added ahead and ten behind.
     */
    private float preloadRatio = 1.0f;
    private PreloadRequestQueue queue;
    private Runnable pendingRunnable;

    /**
     * The queue is built and given its data source before this object is registered as scroll,
     * pre-draw and data-source listener, because each of those callbacks can reach the queue.
     */
    public ListPreloader(Context context, ImageDataSource dataSource, ListScrollSource scrollSource, PreloadListener listener) {
        queue = new PreloadRequestQueue();
        queue.setDataSource(dataSource);
        this.listener = listener;
        this.context = context;
        this.scrollSource = scrollSource;

        scrollSource.setScrollListener(this);
        scrollSource.getView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        ImageManager.getInstance(context).addPreloader(this);

        if (dataSource instanceof CallbackImageSource) {
            ((CallbackImageSource) dataSource).setCallbacks(callbacks);
        }
    }

    private boolean userScrolled = false;

    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        double lastScrolled = 0f;

        @Override
        public boolean onPreDraw() {
            // Nothing is measured while the list shows no items.
            if (scrollSource.getVisibleCount() > 0) {
                double scroll = (double) scrollSource.getFirstVisible();
                View firstChild = null;
                double fraction = 0.;
                // Searches forward from the first visible position for a view with nonzero height,
                // because the fraction below divides by that size.
                for (int i = 0; i < scrollSource.getVisibleCount(); i++) {
                    firstChild = scrollSource.getChildAt(scrollSource.getFirstVisible() + i);
                    if (firstChild != null && firstChild.getHeight() > 0) break;
                }
                if (firstChild == null) return true;
                // Adds the child's offset along the scroll axis to the position, so a pixel scroll
                // inside one item also changes the value: first visible 4, height 100 and top -40
                // give 4 + 140/100 = 5.4.
                if (scrollSource.isVertical()) { // measured along the vertical axis
                    fraction = Math.abs((double) (firstChild.getHeight() - firstChild.getTop()) / firstChild.getHeight());
                } else {
                    fraction = Math.abs((double) (firstChild.getWidth() - firstChild.getLeft()) / firstChild.getWidth());
                }
                double scrolled = (scroll + fraction);
                // Each change reposts the idle check, so IdleRunnable runs only after 150 ms pass
                // with no frame that moved the list.
                if (scrolled != lastScrolled) {
                    userScrolled = true;
                    if (idleRunnable != null) {
                        scrollSource.getView().removeCallbacks(idleRunnable);
                        idleRunnable = null;
                    }

                    if (userScrolled) {
                        idleRunnable = new IdleRunnable();
                        scrollSource.getView().postDelayed(idleRunnable, 150);
                    }
                }
                lastScrolled = scrolled;
            }
            return true;
        }
    };
    private Runnable idleRunnable;

    /**
     * Rebuilds the queue from scratch: it clears the queue, enqueues the visible range, then the
     * range after it, then the range before it, and starts it. With no headers, first visible 20,
     * 10 visible and a ratio of 1, the calls receive 20–30, 30–40 and 10–30.
     */
    private void preloadRange() {
        userScrolled = false;
        queue.setPaused(false);
        firstVisible = scrollSource.getFirstVisible();
        visibleCount = scrollSource.getLastVisible() - firstVisible;
        if (visibleCount <= 0) {
            visibleCount = Math.max(5, scrollSource.getLastVisible() - scrollSource.getFirstVisible());
        }
        queue.clear();
        queue.enqueueRange(firstVisible - getHeaderCount(), firstVisible + visibleCount - getHeaderCount(), context);
        queue.enqueueRange(firstVisible + visibleCount, firstVisible + visibleCount + Math.round(visibleCount * preloadRatio), context);
        queue.enqueueRange(firstVisible - getHeaderCount() - Math.round(visibleCount * preloadRatio), firstVisible + visibleCount, context);
        queue.start();
    }

    private int getFooterCount() {
        if (scrollSource instanceof ListView) {
            return ((ListView) scrollSource).getFooterViewsCount();
        }
        return 0;
    }

    /**
     * Header and footer counts are nonzero only when the scroll source is itself a ListView; they
     * turn list positions into data positions.
     */
    private int getHeaderCount() {
        if (scrollSource instanceof ListView) {
            return ((ListView) scrollSource).getHeaderViewsCount();
        }
        return 0;
    }

    /**
     * Idle and touch-scroll states go to the listener first. On idle the queue is unpaused, fast
     * scrolling ends, and the queue is rebuilt around the last positions that onScroll recorded.
     */
    private void dispatchScrollState(int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            if (listener != null) {
                listener.onIdle();
            }
        }
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            if (listener != null) {
                listener.onTouchScroll();
            }
        }

        if (scrollListener != null) scrollListener.onScrollStateChanged(scrollSource.getView() instanceof AbsListView ? (AbsListView) scrollSource.getView() : null, scrollState);
        if (scrollState == SCROLL_STATE_IDLE) {
            queue.setPaused(false);
            fastScrolling = false;
            queue.clear();

            queue.enqueueRange(firstVisible - getHeaderCount(), firstVisible + visibleCount, context);
            // When scrolling down, the items below are enqueued ahead of those above; when
            // scrolling up, the order is reversed.
            if (scrollingDown) {
                queue.enqueueRange(firstVisible + visibleCount, firstVisible + visibleCount + Math.round(visibleCount * preloadRatio), context);
                queue.enqueueRange(firstVisible - getHeaderCount() - Math.round(visibleCount * preloadRatio), firstVisible + visibleCount, context);
            } else {
                queue.enqueueRange(firstVisible - getHeaderCount() - Math.round(visibleCount * preloadRatio), firstVisible + visibleCount, context);
                queue.enqueueRange(firstVisible + visibleCount, firstVisible + visibleCount + Math.round(visibleCount * preloadRatio), context);
            }
            queue.start();
        } else {
            if (pendingRunnable != null) {
                scrollSource.getView().removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }
        }
    }

    /**
     * Clamps inserted items to the current preload window. First 20, last 29, 10 visible, ratio 1
     * gives a window of 10–39: an insert at 35 of 10 items requests 35–39, an insert at 50 is
     * ignored.
     */
    private void preloadNewRange(int start, int count) {
        int maxPreRange = scrollSource.getFirstVisible() - Math.round(scrollSource.getVisibleCount() * preloadRatio);
        int maxPostRange = scrollSource.getLastVisible() + Math.round(scrollSource.getVisibleCount() * preloadRatio);
        if (start + count < maxPreRange || start > maxPostRange) {
            return;
        }
        int end = Math.min(maxPostRange, start + count);
        start = Math.max(maxPreRange, start);
        queue.requestRange(start, end, context, true);
    }

    /**
     * Cancels all queued work and removes the pre-draw listener and any pending idle check from
     * the view.
     */
    public void detach() {
        queue.cancelAll();
        if (scrollSource != null) {
            scrollSource.getView().getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            scrollSource.getView().removeCallbacks(idleRunnable);
        }
    }

    void cancelTag(String tag) {
        queue.cancelTag(tag);
    }

    private AbsListView.OnScrollListener scrollListener;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The direction changes only when the first position moves, so an event with the same
        // first position keeps the previous direction.
        if (firstVisible != firstVisibleItem) {
            if (firstVisible < firstVisibleItem) scrollingDown = true;
            else if (firstVisible > firstVisibleItem) scrollingDown = false;
        }
        visibleCount = visibleItemCount;
        firstVisible = firstVisibleItem;

        // The rest of this block runs only when first-plus-count differs from the recorded value,
        // so repeated events for the same range do nothing here.
        if (firstVisibleItem + visibleCount != lastVisibleEnd) {
            // scroll events closer than 300 ms apart count as fast scrolling and pause the queue
            if (System.currentTimeMillis() - lastScrollTime > 300) {
                // This is the first slow event after a burst. The queue was emptied when the burst
                // began, so the visible range and both sides are enqueued again, with the ahead
                // side first.
                if (fastScrolling) {
                    queue.setPaused(false);
                    fastScrolling = false;

                    queue.enqueueRange(scrollSource.getFirstVisible() - getHeaderCount(), scrollSource.getLastVisible(), context);
                    if (scrollingDown) {
                        queue.enqueueRange(firstVisible + visibleCount, firstVisible + visibleCount + Math.round(visibleCount * preloadRatio), context);
                        queue.enqueueRange(firstVisible - getHeaderCount() - Math.round(visibleCount * preloadRatio), firstVisible + visibleCount, context);
                    } else {
                        queue.enqueueRange(firstVisible - getHeaderCount() - Math.round(visibleCount * preloadRatio), firstVisible + visibleCount, context);
                        queue.enqueueRange(firstVisible + visibleCount, firstVisible + visibleCount + Math.round(visibleCount * preloadRatio), context);
                    }
                } else {
                    // Otherwise only the difference from the previous range is handled. With a
                    // previous first of 10 and end of 15, and now first 12 with 5 visible (end
                    // 17), items 16–17 are enqueued and 10–11 are cancelled.
                    if (previousFirst > firstVisibleItem) {
                        queue.enqueueRange(firstVisibleItem, previousFirst - 1, context);
                    }
                    if (lastVisibleEnd < (firstVisibleItem + visibleCount)) {
                        // A forward jump of four screens or more enqueues nothing here.
                        if (((firstVisibleItem + visibleCount) - lastVisibleEnd) < visibleCount * 4) {
                            queue.enqueueRange(lastVisibleEnd + 1, firstVisibleItem + visibleCount, context);
                        }
                    }
                    if (lastVisibleEnd > (firstVisibleItem + visibleCount)) {
                        queue.cancelRange(firstVisibleItem + visibleCount + 1, lastVisibleEnd);
                    }
                    if (previousFirst < firstVisibleItem) {
                        queue.cancelRange(previousFirst, firstVisibleItem - 1);
                    }
                }
            } else {
                // Entering a burst cancels all queued work once; later events in the same burst
                // only keep the queue paused.
                if (!fastScrolling) {
                    queue.cancelAll();
                }

                fastScrolling = true;
                queue.setPaused(true);
            }
            // This is recorded for every changed-range event, fast or slow, so a burst keeps
            // extending itself until a gap of more than 300 ms.
            lastScrollTime = System.currentTimeMillis();
            previousFirst = firstVisibleItem;
            lastVisibleEnd = firstVisibleItem + visibleCount;
        }
        // Fires on every event while the visible end reaches the second-to-last position: first
        // 40, 9 visible and 50 items give 49 >= 49. Empty lists and zero visible items are
        // excluded.
        if (firstVisibleItem + visibleCount >= totalItemCount - 1 && visibleCount != 0 && totalItemCount != 0) {
            if (listener != null)
                listener.onNearEnd();
        }
        // The positions passed on exclude headers, and the total excludes both headers and
        // footers.
        if (listener != null && listener instanceof PositionScrollListener) {
            PositionScrollListener l = (PositionScrollListener) listener;
            l.onScrolled(firstVisibleItem - getHeaderCount(), visibleCount, totalItemCount - getHeaderCount() - getFooterCount());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle events from the widget are dropped; idle comes from IdleRunnable once the pre-draw
        // listener sees 150 ms without movement.
        if (scrollState != SCROLL_STATE_IDLE) {
            dispatchScrollState(scrollState);
            userScrolled = true;
        }
    }

    public void schedulePreload() {
        // Skipped during a burst; the next slow scroll or idle rebuilds the queue instead.
        if (fastScrolling) return;
        // runs once, on the next pre-draw or after 100 ms, whichever comes first
        final Runnable preloadTask = new Runnable() {
            boolean ran = false;

            @Override
            public void run() {
                // The one-shot pre-draw listener and the 100 ms post both call this same task, so
                // the flag turns the later call into a no-op. Each schedulePreload call builds a
                // new task.
                if (ran) return;
                ran = true;
                preloadRange();
            }
        };
        scrollSource.getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                scrollSource.getView().getViewTreeObserver().removeOnPreDrawListener(this);
                preloadTask.run();
                return true;
            }
        });
        scrollSource.getView().postDelayed(preloadTask, 100);
    }

    /**
     * Receives preload lifecycle events.
     */
    public interface PreloadListener {
        /**
         * Called when scroll state returns to idle.
         */
        void onIdle();

        /**
         * Called when the visible range approaches the end of the list.
         */
        void onNearEnd();

        /**
         * Called when the user initiates a touch scroll.
         */
        void onTouchScroll();
    }

    /**
     * Extended listener that receives position information during scrolling.
     */
    public interface PositionScrollListener extends PreloadListener {
        void onScrolled(int firstVisible, int visibleCount, int totalCount);
    }

    /**
     * Abstraction over RecyclerView / ListView.
     */
    public interface ListScrollSource {
        void setScrollListener(AbsListView.OnScrollListener l);

        boolean isVertical();

        View getChildAt(int i);

        int getVisibleCount();

        int getFirstVisible();

        View getView();

        int getLastVisible();
    }

    /**
     * Lets a data source tell the preloader that its data changed.
     */
    public interface PreloadCallbacks {

        void onRangeChanged(int start, int count);

        void onInvalidated();

        void onRangeInserted(int start, int count);
    }

    /**
     * Changes and invalidations both schedule a full rebuild, and the range arguments of a change
     * are ignored. Only insertions are clamped to the preload window and requested directly.
     */
    private PreloadCallbacks callbacks = new PreloadCallbacks() {
        @Override
        public void onRangeChanged(int start, int count) {
            onInvalidated();
        }

        @Override
        public void onInvalidated() {
            schedulePreload();
        }

        @Override
        public void onRangeInserted(int start, int count) {
            preloadNewRange(start, count);
        }

    };

    /**
     * Delivers the synthesized idle state and clears idleRunnable, so the pre-draw listener posts
     * a fresh one on the next movement.
     */
    private class IdleRunnable implements Runnable {
        @Override
        public void run() {
            dispatchScrollState(SCROLL_STATE_IDLE);
            userScrolled = false;
            idleRunnable = null;
        }
    }

}
