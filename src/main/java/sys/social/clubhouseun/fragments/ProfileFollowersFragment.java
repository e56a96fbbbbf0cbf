/*
 * Lists the followers of the profile whose id is passed in the "id" argument, 50 per page. The
 * callback and has-more check work as in FollowingFragment but without a club row, and the screen
 * title is set once the fragment is attached.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetFollowers;
import sys.social.clubhouseun.base.api.FragmentCallback;

public class ProfileFollowersFragment extends UserListFragment {
    // Requests pages of 50 users; page numbers start at 1
    @Override
    protected void loadPage(int offset, int count) {
        this.currentRequest = new GetFollowers(getArguments().getInt("id"), 50, (offset / 50) + 1).setCallback(new FragmentCallback<GetFollowers.Response>(this) {
            @Override
            public void onSuccess(GetFollowers.Response res) {
                currentRequest = null;
                onDataLoaded(res.users, data.size() + preloadedData.size() + res.users.size() < res.count);
            }
        }).exec();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.followers_title);
    }
}
