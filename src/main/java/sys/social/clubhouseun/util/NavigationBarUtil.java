/*
 * Two independent checks on the system navigation bar. One reads the bar's nominal size from
 * framework dimension resources; the other compares the real display height with the bottom of the
 * window's visible frame.
 */
package sys.social.clubhouseun.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

public class NavigationBarUtil {

    public static int getNavigationBarSize(Context context) {
        Resources resources = context.getResources();

        int orientation = resources.getConfiguration().orientation;
        int resourceId;
        // In landscape, large screens read the landscape bar height, while smaller screens read
        // the bar width.
        if (isLargeScreen(context)) {
            resourceId = resources.getIdentifier(
                    orientation == Configuration.ORIENTATION_PORTRAIT
                            ? "navigation_bar_height"
                            : "navigation_bar_height_landscape", "dimen", "android");
        } else {
            resourceId = resources.getIdentifier(
                    orientation == Configuration.ORIENTATION_PORTRAIT
                            ? "navigation_bar_height"
                            : "navigation_bar_width", "dimen", "android");
        }

        // getIdentifier returns 0 when the name is unknown on the device, which gives a size of 0.
        // The size is returned whether or not a bar is actually shown.
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    public static boolean hasNavigationBar(Activity activity) {
        Rect visibleFrame = new Rect();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();

        final View contentView = activity.getWindow().getDecorView();
        contentView.getWindowVisibleDisplayFrame(visibleFrame);

        Display d = activity.getWindowManager().getDefaultDisplay();
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;

        // Top plus height is the visible frame's bottom. For example, a real height of 2340 with
        // top 80 and height 2130 gives 2210, so the result is true. Anything else that shrinks the
        // frame, such as the soft keyboard, also yields true.
        return realHeight != visibleFrame.top + visibleFrame.height();
    }
}
