/*
 * Serves as the base for screens that list users. BaseListFragment pages the rows, and the adapter
 * builds one UserHolder per row. A tap on a row goes to the listener when a subclass returns one
 * from getListener; otherwise it opens ProfileFragment with that user.
 */
package sys.social.clubhouseun.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.model.FullUser;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.util.AppUtils;

/**
 * A list of users, fifty a page, each with photo, name and username. A tap hands the user to the
 * listener, if the screen has one, or else opens the user's profile.
 */
public abstract class UserListFragment extends BaseListFragment<FullUser> {

    public UserListFragment() {
        super(50);
    }

    /**
     * Null here, so rows open profiles; a subclass overrides this to receive the picked user
     * instead.
     */
    protected FollowersListener getListener() {
        return null;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return adapterOf(UserHolder::new);
    }

    private class UserHolder extends BaseViewHolder<FullUser> implements UsableRecyclerView.ClickableRow {
        private final ImageView photo = findView(R.id.photo);
        private final TextView name = findView(R.id.name);
        private final TextView username = findView(R.id.username);

        UserHolder(ViewGroup parent) {
            super(getActivity(), R.layout.user_list_row, parent);
        }

        @Override
        public void onBind(FullUser user) {
            name.setText(user.name);
            // A missing username shows nothing rather than "@null".
            username.setText(user.username == null ? "" : "@" + user.username);
            AppUtils.loadImage(photo, new ColorDrawable(getResources().getColor(R.color.grey)), user.photoUrl);
        }

        @Override
        public void onClick() {
            // The listener is looked up again at each tap, not cached when the row is bound.
            if (getListener() != null) {
                getListener().onUserSelected(item);
            } else {
                Bundle args = new Bundle();
                args.putInt("id", item.userId);
                // The row's user goes along as "profile", so ProfileFragment can draw it before
                // its own load finishes.
                args.putSerializable("profile", item);
                Navigator.navigate(getActivity(), ProfileFragment.class, args);
            }
        }
    }
}
