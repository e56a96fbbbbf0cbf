/*
 * Turns a content Uri or a Bitmap into bytes only when body() is built, stores them Base64-encoded
 * in photo, and returns a Bitmap as the result instead of anything read from the reply; body() has
 * to run before parse(), which reads the bytes body() filled in.
 */
package sys.social.clubhouseun.api.methods;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import sys.social.clubhouseun.App;
import sys.social.clubhouseun.api.ApiRequest;

/**
 * Uploads the profile photo, from a picked image or a camera thumbnail; the callback gets the
 * uploaded picture.
 */
public class UpdatePhoto extends ApiRequest<Bitmap> {
    private transient Uri uri;
    private transient Bitmap bitmap;
    private transient byte[] bytes;
    private String photo;

    public UpdatePhoto(Uri uri) {
        super(Bitmap.class);
        this.uri = uri;
    }

    public UpdatePhoto(Bitmap bitmap) {
        super(Bitmap.class);
        this.bitmap = bitmap;
    }

    @Override
    protected String body() {
        try {
            if (uri != null) {
                try (InputStream in = App.context.getContentResolver().openInputStream(uri)) {
                    bytes = in.readAllBytes();
                }
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // With the Bitmap constructor, uri is null, so the picture is compressed to JPEG
                // at quality 90.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                bytes = out.toByteArray();
            }
        } catch (IOException e) {
            // A Uri that cannot be read becomes an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        // NO_WRAP keeps the Base64 text free of line breaks.
        photo = Base64.encodeToString(bytes, Base64.NO_WRAP);
        return super.body();
    }

    @Override
    protected Bitmap parse(String json) {
        // The reply text is ignored; the file bytes are decoded instead, which gives null if they
        // are not an image.
        return bitmap != null ? bitmap : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
