/*
 * Renders the squircle views into bitmaps with Robolectric's native graphics mode, so real pixels
 * are drawn and can be compared. One test checks that progress changes the picture. Another checks
 * that a resize keeps the progress and stroke width set before it. The third checks that the
 * image's corners are clipped away while its center stays filled.
 */
package sys.social.clubhouseun.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The squircle views draw their shape: the progress bar its progress, the image its clip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquircleViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theProgressBarDrawsItsProgress() {
        SquircleProgressBar bar = new SquircleProgressBar(context, null);
        bar.layout(0, 0, 100, 100);
        bar.setProgress(0);
        // The drawing at progress 0 is kept and must differ from the drawing at 0.5.
        Bitmap none = draw(bar);
        bar.setProgress(0.5f);
        assertFalse(none.sameAs(draw(bar)));
    }

    @Test
    public void aResizeKeepsTheProgressAndStrokeWidthSet() {
        SquircleProgressBar bar = new SquircleProgressBar(context, null);
        bar.layout(0, 0, 100, 100);
        bar.setStrokeWidth(4);
        bar.setProgress(0.5f);
        // Setting the same stroke and progress again after the resize must not change the picture,
        // which shows the layout kept them.
        bar.layout(0, 0, 120, 120);
        Bitmap resized = draw(bar);
        bar.setStrokeWidth(4);
        bar.setProgress(0.5f);
        assertTrue(resized.sameAs(draw(bar)));
    }

    @Test
    public void theImageIsClippedToTheSquircle() {
        SquircleImageView image = new SquircleImageView(context, null);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        image.layout(0, 0, 100, 100);
        Bitmap drawn = draw(image);
        // The corner pixel lies outside the squircle and stays transparent; the center shows the
        // red drawable.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(0, 0));
        assertEquals(Color.RED, drawn.getPixel(50, 50));
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size, so layout() must come first; with zero width
        // or height createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
