package sys.social.clubhouseun.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A preloader's queue of list positions whose images are wanted, in the order they were asked
 * for. Glide loads them and each bitmap goes to the data source. Ranges include both ends;
 * positions outside the data source are skipped.
 */
class PreloadRequestQueue {
    private ImageDataSource dataSource;
    private final Set<Integer> waiting = new LinkedHashSet<>();
    private final List<Load> loading = new ArrayList<>();
    private boolean paused;
    private ImageManager manager;

    void setDataSource(ImageDataSource dataSource) {
        this.dataSource = dataSource;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Drops the positions still waiting; loads under way go on. */
    void clear() {
        waiting.clear();
    }

    void enqueueRange(int from, int to, Context context) {
        manager = ImageManager.getInstance(context);
        for (int i = Math.max(from, 0); i <= Math.min(to, dataSource.getCount() - 1); i++) {
            waiting.add(i);
        }
    }

    void requestRange(int from, int to, Context context, boolean start) {
        enqueueRange(from, to, context);
        if (start) {
            start();
        }
    }

    /** Hands the waiting positions to Glide, in order, unless paused. */
    void start() {
        if (paused) return;
        for (int position : waiting) {
            if (isLoading(position)) continue;
            for (int section = 0; section < dataSource.getSpan(position); section++) {
                Load load = new Load(position, section, dataSource.getLabel(section, position));
                loading.add(load);
                manager.glide.asBitmap().load(load.tag).into(load);
            }
        }
        waiting.clear();
    }

    private boolean isLoading(int position) {
        for (Load load : loading) {
            if (load.position == position) return true;
        }
        return false;
    }

    void cancelAll() {
        cancelRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    void cancelRange(int from, int to) {
        waiting.removeIf(position -> position >= from && position <= to);
        for (Load load : new ArrayList<>(loading)) {
            if (load.position >= from && load.position <= to) load.cancel();
        }
    }

    void cancelTag(String tag) {
        for (Load load : new ArrayList<>(loading)) {
            if (load.tag.equals(tag)) load.cancel();
        }
    }

    /** One image under way: Glide calls it back on the main thread. */
    private class Load extends CustomTarget<Bitmap> {
        final int position, section;
        final String tag;

        Load(int position, int section, String tag) {
            this.position = position;
            this.section = section;
            this.tag = tag;
        }

        void cancel() {
            loading.remove(this);
            manager.glide.clear(this);
        }

        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            loading.remove(this);
            dataSource.putBitmap(position, section, bitmap);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            loading.remove(this);
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
        }
    }
}
