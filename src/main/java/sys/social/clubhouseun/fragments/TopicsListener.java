package sys.social.clubhouseun.fragments;

import java.util.List;

import sys.social.clubhouseun.api.model.Topic;

/**
 * Receives the selected topics through onSelectedTopicsChanged, each time the selection changes.
 */
interface TopicsListener {
    void onSelectedTopicsChanged(List<Topic> topics);
}
