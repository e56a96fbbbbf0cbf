/*
 * Callback that receives whether something is flagged, as a boolean.
 */
package sys.social.clubhouseun.callback;

public interface FlagListener {
    void onFlag(boolean isFlagged);
}
