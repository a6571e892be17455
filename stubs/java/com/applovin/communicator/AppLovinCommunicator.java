/*
 * Stand-in for AppLovin's communicator: one per process, it keeps subscribers per topic and
 * delivers published messages to them. publish is the entry point a test uses to post, e.g., a MAX
 * revenue message as the AppLovin SDK would.
 */
package com.applovin.communicator;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinCommunicator {
    public static int g;

    private static AppLovinCommunicator instance;

    private final Map<String, List<AppLovinCommunicatorSubscriber>> subscribers = new HashMap<>();

    public static synchronized AppLovinCommunicator getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinCommunicator();
        }
        return instance;
    }

    public synchronized void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(topic, list);
        }
        list.add(subscriber);
    }

    public synchronized void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list != null) {
            // by identity: a subscriber is the object that subscribed
            list.removeIf(s -> s == subscriber);
        }
    }

    public synchronized boolean hasSubscriber(String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        return list != null && !list.isEmpty();
    }

    /** Delivers the message to every subscriber of its topic. */
    public void publish(AppLovinCommunicatorMessage message) {
        List<AppLovinCommunicatorSubscriber> list;
        synchronized (this) {
            List<AppLovinCommunicatorSubscriber> current = subscribers.get(message.getTopic());
            list = current == null ? new ArrayList<>() : new ArrayList<>(current);
        }
        for (AppLovinCommunicatorSubscriber subscriber : list) {
            subscriber.onMessageReceived(message);
        }
    }
}
