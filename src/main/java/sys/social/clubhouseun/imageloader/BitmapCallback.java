package sys.social.clubhouseun.imageloader;

import android.graphics.Bitmap;

/**
 * Callback for async bitmap loading.
 */
public interface BitmapCallback {
    /**
     * Invoked with the request id and the resulting bitmap.
     */
    void onBitmapReady(int id, Bitmap bitmap);
}
