/*
 * Callback for a tap on a topic, passing the topic and the view tapped.
 */
package sys.social.clubhouseun.fragments;

import android.view.View;

import sys.social.clubhouseun.api.model.Topic;

interface TopicClickListener {

    void onTopicClick(Topic topic, View v);
}
