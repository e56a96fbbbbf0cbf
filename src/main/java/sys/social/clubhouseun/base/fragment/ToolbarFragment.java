package sys.social.clubhouseun.base.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.base.ui.DensityUtil;

/**
 * A screen with a toolbar above its content. Screens that place their own views in the toolbar
 * say so with hasCustomToolbar; the others get the title and, above another screen, a back
 * arrow. Shown with show() it is a dialog, added to a container it is a plain screen.
 */
public abstract class ToolbarFragment extends DialogFragment {
    private Toolbar toolbar;
    private CharSequence title;
    private CharSequence subtitle;
    /** The view createContentView returned. */
    protected View contentView;
    private boolean menuInToolbar;

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public boolean hasCustomToolbar() {
        return false;
    }

    public boolean hasFlatToolbar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.toolbar_fragment, container, false);
        toolbar = root.findViewById(R.id.toolbar);
        ViewGroup content = root.findViewById(R.id.content);
        contentView = createContentView(inflater, content, savedInstanceState);
        content.addView(contentView);
        if (!hasCustomToolbar()) {
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
                toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
            }
        }
        toolbar.setElevation(hasFlatToolbar() ? 0 : DensityUtil.dpToPx(4));
        if (menuInToolbar) {
            onCreateOptionsMenu(toolbar.getMenu(), new MenuInflater(getActivity()));
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        }
        return root;
    }

    /** Shows the screen's options menu (onCreateOptionsMenu) in its toolbar, once it is made. */
    public void initToolbar() {
        menuInToolbar = true;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setTitle(int title) {
        setTitle(getActivity().getString(title));
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if (toolbar != null && !hasCustomToolbar()) {
            toolbar.setTitle(title);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        if (toolbar != null && !hasCustomToolbar()) {
            toolbar.setSubtitle(subtitle);
        }
    }
}
