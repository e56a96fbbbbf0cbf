package sys.social.clubhouseun.base.api;

/**
 * Receives a request's result on the main thread: either the parsed response or the error.
 */
public interface ApiCallback<T> {

    void onSuccess(T result);

    void onError(ApiError error);
}
