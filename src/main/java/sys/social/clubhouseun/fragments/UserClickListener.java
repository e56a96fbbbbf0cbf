/*
 * Single-method callback taking a full user and its view.
 */
package sys.social.clubhouseun.fragments;

import android.view.View;

import sys.social.clubhouseun.api.model.FullUser;

interface UserClickListener {
    void onUserClick(FullUser user, View v);
}
