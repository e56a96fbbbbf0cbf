/*
 * Callback that receives a single duration value as a long.
 */
package sys.social.clubhouseun.callback;

public interface DurationListener {
    void onDuration(long duration);
}
