// Stand-in for Firebase (needs Google's servers): records the subscribed topics.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    public static final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    /**
     * Only adds the name to the static set, with no server call. A repeated topic is kept once and
     * stays until cleared.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
