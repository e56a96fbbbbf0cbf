package sys.social.clubhouseun.fragments;

import java.util.List;

import sys.social.clubhouseun.api.model.Topic;

/**
 * Receives a list of topics through onTopicsLoaded.
 */
interface TopicsListener {
    void onTopicsLoaded(List<Topic> topics);
}
