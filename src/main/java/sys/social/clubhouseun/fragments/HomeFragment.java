package sys.social.clubhouseun.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.base.fragment.ToolbarFragment;

/**
 * The home screen a signed-in user lands on.
 */
public class HomeFragment extends ToolbarFragment {

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.app_name);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public boolean hasFlatToolbar() {
        return true;
    }
}
