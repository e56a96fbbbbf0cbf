package sys.social.clubhouseun.core;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.fragments.SplashFragment;

/**
 * Opens and closes the screens, each a fragment in the activity's fragment container.
 */
public class Navigator {

    /** Shows the screen on top of the current one; back returns to it, unless it is the splash. */
    public static void navigate(Activity activity, Class<? extends Fragment> screen, Bundle args) {
        FragmentManager manager = activity.getFragmentManager();
        Fragment current = manager.findFragmentById(R.id.fragment_container);
        FragmentTransaction transaction = manager.beginTransaction()
                .replace(R.id.fragment_container, Fragment.instantiate(activity, screen.getName(), args));
        if (current != null && !(current instanceof SplashFragment)) {
            transaction.addToBackStack(screen.getName());
        }
        transaction.commit();
    }

    /** Shows the screen as the only one: back leaves the app. */
    public static void openClearingStack(Activity activity, Class<? extends Fragment> screen, Bundle args) {
        FragmentManager manager = activity.getFragmentManager();
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction()
                .replace(R.id.fragment_container, Fragment.instantiate(activity, screen.getName(), args))
                .commit();
    }

    /** Closes the screen; throws IllegalStateException once the activity's state is saved. */
    public static void pop(Fragment screen) {
        screen.getFragmentManager().popBackStack();
    }
}
