/*
 * Base for screens that list clubs: it supplies the page size and a row holder. The class is
 * abstract, so concrete subclasses are the screens shown. Rows reuse the user row layout, and a
 * tap opens the club's screen through Navigator with the club id as the "id" argument.
 */
package sys.social.clubhouseun.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.model.Club;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.util.AppUtils;

/**
 * A list of clubs, fifty a page, each with photo, name and member count; a tap opens the club.
 */
public abstract class ClubListFragment extends BaseListFragment<Club> {

    public ClubListFragment() {
        super(50);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return adapterOf(ClubHolder::new);
    }

    private class ClubHolder extends BaseViewHolder<Club> implements UsableRecyclerView.ClickableRow {
        /**
         * Field initializers run after the super constructor, so itemView is already inflated when
         * findView is called.
         */
        private final ImageView photo = findView(R.id.photo);
        private final TextView name = findView(R.id.name);
        private final TextView members = findView(R.id.username);

        ClubHolder(ViewGroup parent) {
            super(getActivity(), R.layout.user_list_row, parent);
        }

        @Override
        public void onBind(Club club) {
            name.setText(club.name);
            // The layout's username view is reused for the member count.
            members.setText(club.num_members + " members");
            AppUtils.loadImage(photo, new ColorDrawable(getResources().getColor(R.color.grey)), club.photo_url);
        }

        @Override
        public void onClick() {
            Bundle args = new Bundle();
            // item is the club last passed to bind.
            args.putInt("id", item.club_id);
            Navigator.navigate(getActivity(), ClubFragment.class, args);
        }
    }
}
