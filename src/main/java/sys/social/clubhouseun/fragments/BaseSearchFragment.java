/*
 * Base class for search screens. It asks ToolbarFragment for a custom, flat toolbar and forces the
 * toolbar's elevation to zero after view creation and after configuration changes.
 */
package sys.social.clubhouseun.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import sys.social.clubhouseun.base.fragment.ToolbarFragment;

public abstract class BaseSearchFragment extends ToolbarFragment {

    public BaseSearchFragment() {
    }

    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    @Override
    public boolean hasFlatToolbar() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Set after super so that zero wins over any elevation the superclass applies during the
        // change.
        getToolbar().setElevation(0.0f);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar().setElevation(0.0f);
    }
}
