package sys.social.clubhouseun.base.ui;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to pixels with the display's density, so no Context is
 * needed.
 */
public class DensityUtil {

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
