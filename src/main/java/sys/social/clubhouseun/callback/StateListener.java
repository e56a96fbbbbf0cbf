/*
 * Callback that receives a single boolean state value.
 */
package sys.social.clubhouseun.callback;

public interface StateListener {
    void onState(boolean state);
}
