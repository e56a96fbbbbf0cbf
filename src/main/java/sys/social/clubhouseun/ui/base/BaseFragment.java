package sys.social.clubhouseun.ui.base;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.base.fragment.ToolbarFragment;

/**
 * A screen whose content waits for a load: loadContent shows a progress wheel and starts
 * loadHostProfile; the screen calls hideProgress when its data is in, and onContentReady follows.
 */
public abstract class BaseFragment extends ToolbarFragment {
    protected ApiRequest<?> currentRequest;
    private ProgressBar progress;

    protected abstract void loadHostProfile();

    public abstract void onContentReady();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progress = new ProgressBar(getActivity());
        progress.setVisibility(View.GONE);
        ((ViewGroup) view.findViewById(R.id.content)).addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void loadContent() {
        progress.setVisibility(View.VISIBLE);
        loadHostProfile();
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
        onContentReady();
    }
}
