package sys.social.clubhouseun.fragments;

import sys.social.clubhouseun.api.model.FullUser;

/**
 * Told which user was picked from a user list.
 */
public interface FollowersListener {
    void onUserSelected(FullUser user);
}
