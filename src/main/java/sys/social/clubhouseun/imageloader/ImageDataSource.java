package sys.social.clubhouseun.imageloader;

import android.graphics.Bitmap;

/**
 * Provides image data to the image loader.
 */
public interface ImageDataSource {

    /**
     * Number of images in the data source.
     */
    int getCount();

    int getSpan(int position);

    /**
     * Takes section then position, the reverse of putBitmap's position, section order.
     */
    String getLabel(int section, int position);

    /**
     * Hands a decoded bitmap to the data source.
     */
    void putBitmap(int position, int section, Bitmap bitmap);
}
