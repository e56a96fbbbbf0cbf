package sys.social.clubhouseun.imageloader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's image loader: Glide does the loading and caching, and the lists' preloaders register
 * here.
 */
public class ImageManager {
    private static ImageManager instance;

    /** Glide for the application, so loads are not tied to one screen's lifecycle. */
    final RequestManager glide;
    /** Held weakly: a preloader lives as long as its list does. */
    private final Set<ListPreloader> preloaders = Collections.newSetFromMap(new WeakHashMap<>());

    private ImageManager(Context context) {
        glide = Glide.with(context.getApplicationContext());
    }

    public static synchronized ImageManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImageManager(context);
        }
        return instance;
    }

    public void addPreloader(ListPreloader preloader) {
        preloaders.add(preloader);
    }

    /** Options for writing an image; none are set yet. */
    public static class EncodeOptions {
    }

    /** Receives an image's data as a codec reads or writes it. */
    public interface ImageDataCallback {
    }
}
