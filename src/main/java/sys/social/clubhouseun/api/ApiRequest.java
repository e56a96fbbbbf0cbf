/*
 * Runs one API call off the main thread and brings its outcome back to that thread. exec shows an
 * optional progress dialog and hands a task to the shared executor. On that thread, send writes
 * body() to the endpoint URL, parse turns the answer into T, and any failure becomes an ApiError.
 * The outcome is posted to the main looper, where deliver closes the dialog and calls the callback
 * unless cancel ran first. wrapProgress takes effect only if it is called before exec.
 */
package sys.social.clubhouseun.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sys.social.clubhouseun.App;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.core.AppComponent;
import sys.social.clubhouseun.core.Session;

/**
 * One API call: the request object's own fields are POSTed as JSON to the base URL plus the class
 * name in snake_case (StartPhoneNumberAuth goes to start_phone_number_auth), with the signed-in
 * account's token. The answer reaches the callback on the main thread, unless cancelled first.
 */
public abstract class ApiRequest<T> {
    /** The key of the SharedPreferences value that overrides the api_base_url resource. */
    public static final String BASE_URL_KEY = "api_base_url";
    /**
     * One cached pool is shared by every request. Each exec takes an idle thread or starts a new
     * one, so calls run in parallel with no fixed limit.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The transient fields are kept out of toJson(this), as Gson does by default, so the body
     * carries only a subclass's own fields.
     */
    private final transient Type responseType;
    private transient ApiCallback<T> callback;
    private transient ProgressDialog progress;
    private transient Activity progressActivity;
    /**
     * Set by cancel. The HTTP call still runs to its end, but deliver then drops the result.
     */
    private transient volatile boolean cancelled;

    protected ApiRequest(Type responseType) {
        this.responseType = responseType;
    }

    public ApiRequest<T> wrapProgress(Activity activity) {
        progressActivity = activity;
        return this;
    }

    public ApiRequest<T> setCallback(ApiCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    public ApiRequest<T> exec() {
        if (progressActivity != null) {
            progress = ProgressDialog.show(progressActivity, null, progressActivity.getString(R.string.loading), true, false);
        }
        executor.execute(() -> {
            Object result;
            try {
                // A server error arrives as an ApiException with its HTTP code. Any other failure,
                // such as a timeout, an I/O error or unparsable JSON, becomes code 0 with the
                // exception's message, or with its toString when the message is null.
                result = parse(send());
            } catch (ApiException e) {
                result = e.error;
            } catch (Exception e) {
                result = new ApiError(0, e.getMessage() == null ? e.toString() : e.getMessage());
            }
            final Object done = result;
            mainHandler.post(() -> deliver(done));
        });
        return this;
    }

    public void cancel() {
        cancelled = true;
        dismissProgress();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Object result) {
        dismissProgress();
        if (cancelled || callback == null) {
            return;
        }
        if (result instanceof ApiError) {
            callback.onError((ApiError) result);
        } else {
            callback.onSuccess((T) result);
        }
    }

    private void dismissProgress() {
        // progressActivity is set whenever progress is, because exec shows the dialog only in that
        // case. Setting progress to null makes a second call, such as cancel followed by deliver,
        // do nothing.
        if (progress != null && progress.isShowing() && !progressActivity.isFinishing()) {
            progress.dismiss();
        }
        progress = null;
    }

    /** The JSON body sent for this request: its own fields unless a request says otherwise. */
    protected String body() {
        return AppComponent.getInstance().getGson().toJson(this);
    }

    /** Turns the server's answer into the callback's type. */
    protected T parse(String json) throws Exception {
        // Gson's fromJson gives null for an empty answer, so onSuccess may then receive null.
        return AppComponent.getInstance().getGson().fromJson(json, responseType);
    }

    /**
     * endpoint() is appended with no separator, so the base URL, whether stored or from the
     * resource, must end with a slash.
     */
    public static String baseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(BASE_URL_KEY, context.getString(R.string.api_base_url));
    }

    /**
     * An underscore goes before each capital that follows a lowercase letter or digit, then
     * everything is lowercased: GetClubMembers gives get_club_members. Renaming a request class
     * therefore changes the URL it calls.
     */
    public String endpoint() {
        return getClass().getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    private String send() throws IOException, ApiException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl(App.context) + endpoint()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // An empty token, as when signed out, sends no Authorization header. A null token
            // would throw here and reach the callback as code 0.
            String token = Session.getInstance().getUserToken();
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Token " + token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Codes from 400 up read the error stream, which may be null. In that case read
            // returns an empty string.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = read(in);
            if (code >= 400) {
                // An empty error body parses to null, so a 404 gives "HTTP 404". A body that is
                // not JSON makes fromJson throw, so the error arrives as code 0 instead.
                ErrorBody error = AppComponent.getInstance().getGson().fromJson(answer, ErrorBody.class);
                throw new ApiException(new ApiError(code, error != null && error.error_message != null ? error.error_message : "HTTP " + code));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // All bytes are collected before decoding, so a UTF-8 character split across two
            // 8192-byte chunks still decodes whole.
            for (int n; (n = stream.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }

    private static class ErrorBody {
        String error_message;
    }

    /**
     * Carries the ready ApiError out of send, so exec delivers it unchanged rather than as code 0.
     */
    private static class ApiException extends Exception {
        final ApiError error;

        ApiException(ApiError error) {
            this.error = error;
        }
    }
}
