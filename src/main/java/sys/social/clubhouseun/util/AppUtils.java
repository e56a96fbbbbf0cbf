/*
 * Static helpers for clipboard copy, time formatting, hiding the keyboard, loading images with
 * Glide, abbreviating counts and sharing text. None of the methods keep state, so each can be
 * called on its own from any activity.
 */
package sys.social.clubhouseun.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    public static void copyToClipboard(Activity context,String label, String text){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null or empty label is replaced with an empty string, and the text goes in unchanged.
        ClipData clip = ClipData.newPlainText(TextUtils.isEmpty(label) ? "" : label, text);
        clipboard.setPrimaryClip(clip);
    }
    /**
     * Formats a second count as [HH:]MM:SS and omits hours when they are zero. For example, 3725
     * gives hours 1, minutes 62-60=2 and seconds 3725-3720=5, so "01:02:05", while 65 gives
     * "01:05".
     */
    public static String formatSeconds(int timeInSeconds) {

        long hours = TimeUnit.SECONDS.toHours(timeInSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) - (TimeUnit.SECONDS.toHours(timeInSeconds) * 60);
        long seconds = TimeUnit.SECONDS.toSeconds(timeInSeconds) - (TimeUnit.SECONDS.toMinutes(timeInSeconds) * 60);

        // Hours of 10 or more print without padding, and hours are not capped, so 100 hours prints
        // as "100:".
        String hoursWithLeadingZeros = hours == 0 ? "" : (hours < 10 ? ("0" + hours + ":") : (hours + ":"));
        String minutesWithLeadingZeros = (minutes < 10 ? ("0" + minutes + ":") : (minutes + ":"));
        String secondsWithLeadingZeros = (seconds < 10 ? ("0" + seconds + "") : (seconds + ""));

        return hoursWithLeadingZeros + minutesWithLeadingZeros + secondsWithLeadingZeros;
    }

    /**
     * Same layout as formatSeconds but built from milliseconds; leftover milliseconds are
     * truncated, so 61999 gives "01:01".
     */
    public static String formatMillis(long timeInMillis) {

        long hours = TimeUnit.MILLISECONDS.toHours(timeInMillis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeInMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMillis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis));

        String hoursWithLeadingZeros = hours == 0 ? "" : (hours < 10 ? ("0" + hours + ":") : (hours + ":"));
        String minutesWithLeadingZeros = (minutes < 10 ? ("0" + minutes + ":") : (minutes + ":"));
        String secondsWithLeadingZeros = (seconds < 10 ? ("0" + seconds + "") : (seconds + ""));

        return hoursWithLeadingZeros + minutesWithLeadingZeros + secondsWithLeadingZeros;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Loads avatar into iv with a center crop, showing placeHolder until the image arrives and
     * then cross-fading it in. Does nothing if iv is null or has no context.
     */
    public static void loadImage(ImageView iv,Drawable placeHolder, String avatar) {
        if(iv == null || iv.getContext() == null) {
            return;
        }
        // Glide is bound to the application context, so the request follows the app's lifecycle
        // rather than the hosting activity's. DiskCacheStrategy.ALL caches both the source image
        // and the cropped result.
        Glide.with(iv.getContext().getApplicationContext()).load(avatar).centerCrop().placeholder(placeHolder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade()).into(iv);
    }

    /**
     * Abbreviates a decimal count string with a thousand-based suffix. For "2500000", log10 is
     * 6.39, floored to 6; 6/3=2; 2500000/10^6=2.5, which "#0.0" formats as "2.5", plus
     * suffixes[2], giving "2.5M". Below 1000 the value prints whole with grouping, for example
     * "999".
     */
    public static String formatCount(String count) {
        char[] suffixes = new char[]{' ', 'k', 'M', 'B', 'T', 'P', 'E'};
        // Throws NumberFormatException for non-numeric input.
        long l = Long.parseLong(count);
        double d = l;

        //Exponent of the largest power of 10 not above the number
        int powerOf10 = (int) Math.floor(Math.log10(d));

        //Exponent of the matching power of 1000
        int powerOf1000ThanThePowerOf10 = powerOf10 / 3;
        String formatString = "#,##0";

        //  Next check that the power of 10 is at least 3, and we also don't exceed the size of our array
        if (powerOf10 >= 3 && powerOf1000ThanThePowerOf10 < suffixes.length) {

            //  One decimal place for abbreviated values such as 2.5M
            formatString = "#0.0";

            //Divide by the power of 1000
            d = d / Math.pow(10, powerOf1000ThanThePowerOf10 * 3.0);
        }

        // DecimalFormat uses the default locale, so separators follow the device language, for
        // example "2,5M" where a comma is the decimal mark.
        DecimalFormat df = new DecimalFormat(formatString);

        if (powerOf10 >= 3 && powerOf1000ThanThePowerOf10 < suffixes.length) {
            //Abbreviated number with suffix
            return df.format(d) + "" + (suffixes[powerOf1000ThanThePowerOf10]);
        } else {
            return df.format(l);
        }
    }

    /**
     * Opens the system chooser titled shareTitle to send text as plain text with an empty subject.
     */
    public static void shareText(Activity activity, String text, String shareTitle){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(shareIntent, shareTitle));
    }


}
