package sys.social.clubhouseun.base.api;

import android.content.Context;
import android.widget.Toast;

/**
 * A failed request: the server's error message, or the reason the request did not reach it.
 */
public class ApiError {
    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public void showError(Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
