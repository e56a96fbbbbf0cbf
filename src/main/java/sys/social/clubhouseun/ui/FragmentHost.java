package sys.social.clubhouseun.ui;

import android.app.Fragment;

/**
 * The activity that shows screens: showFragment puts this screen on top of the current one, and
 * back returns to it.
 */
public interface FragmentHost {
    void showFragment(Fragment fragment);
}
