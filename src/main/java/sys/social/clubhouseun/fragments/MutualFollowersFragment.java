/*
 * Loads mutual followers for the user whose id comes in the fragment arguments, fetching fixed
 * pages of 50 and handing each page to the inherited list handling.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.os.Bundle;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetMutualFollowers;
import sys.social.clubhouseun.base.api.FragmentCallback;

public class MutualFollowersFragment extends UserListFragment {
    @Override
    protected void loadPage(int offset, int count) {
        Bundle args = getArguments();
        int id =  args.getInt("id");

        // Page numbers start at 1: offset 0 asks for page 1, offset 100 for page 3.
        currentRequest = new GetMutualFollowers(id, 50, offset / 50 + 1)
                .setCallback(new FragmentCallback<GetMutualFollowers.Response>(this) {
                    @Override
                    public void onSuccess(GetMutualFollowers.Response result) {
                        currentRequest = null;
                        // The flag is true while rows held plus this page stay below result.count,
                        // e.g. 50 + 0 + 50 < 120 is true.
                        onDataLoaded(result.users, data.size()
                                + preloadedData.size() + result.users.size() < result.count);
                    }
                })
                .exec();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.mutual_followers_title);
    }
}
