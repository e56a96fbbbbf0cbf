package sys.social.clubhouseun.base.api;

import android.app.Fragment;

/**
 * A callback bound to a fragment: errors are shown over the fragment's activity while it is
 * attached, so callers override only onSuccess.
 */
public abstract class FragmentCallback<T> implements ApiCallback<T> {
    private final Fragment fragment;

    public FragmentCallback(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(ApiError error) {
        if (fragment.getActivity() != null) {
            error.showError(fragment.getActivity());
        }
    }
}
