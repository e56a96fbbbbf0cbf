package sys.social.clubhouseun.imageloader;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for codecs that can take over writing or decoding of an image.
 */
public abstract class ImageCodec {

    /**
     * Subclasses must report whether they apply; the base class gives no default.
     */
    public abstract boolean canHandle();

    /**
     * The default implementation writes nothing and returns false.
     */
    public boolean encodeToStream(String tag, OutputStream out, ImageManager.EncodeOptions options, ImageManager.ImageDataCallback callback) {
        // Returning false tells the caller nothing was written by this codec.
        return false;
    }

    /**
     * The default implementation returns null.
     */
    public Bitmap decodeBitmap(String tag, boolean checkOnly, ImageManager.ImageDataCallback callback) throws IOException {
        return null;
    }
}
