/*
 * Single-method callback taking a follow suggestion and its view.
 */
package sys.social.clubhouseun.fragments;

import android.view.View;

import sys.social.clubhouseun.api.model.FollowSuggestion;

interface SuggestionClickListener {
    void onSuggestionClick(FollowSuggestion user, View v);
}
