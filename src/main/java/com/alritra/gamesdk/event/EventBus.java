/*
 * A process-wide, in-memory publish/subscribe between modules. Listeners are called synchronously
 * on the publishing thread, in subscription order, and data for a topic nobody subscribed to is
 * dropped.
 */
package com.alritra.gamesdk.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Topics between the SDK's modules: publish hands the data to each subscriber of the topic.
 */
public class EventBus {

    public interface Listener {
        void onEvent(Object data);
    }

    private static final Map<String, List<Listener>> topics = new ConcurrentHashMap<>();

    public static void subscribe(String topic, Listener listener) {
        List<Listener> listeners = topics.get(topic);
        if (listeners == null) {
            // A copy-on-write list lets a listener subscribe during publish without breaking the
            // loop; the new listener only hears later publishes.
            listeners = new CopyOnWriteArrayList<>();
            topics.put(topic, listeners);
        }
        listeners.add(listener);
    }

    public static void publish(String topic, Object data) {
        List<Listener> listeners = topics.get(topic);
        if (listeners != null) {
            for (Listener listener : listeners) {
                listener.onEvent(data);
            }
        }
    }
}
