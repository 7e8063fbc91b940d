// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.util.messages;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBusConnection {
    private final MessageBus bus;

    MessageBusConnection(MessageBus bus) { this.bus = bus; }

    private final List<Map.Entry<Topic<?>, Object>> subscriptions = new CopyOnWriteArrayList<>();

    public <L> void subscribe(Topic<L> topic, L handler) {
        bus.subscribe(topic, handler);
        subscriptions.add(Map.entry(topic, handler));
    }

    public void disconnect() {
        for (Map.Entry<Topic<?>, Object> subscription : subscriptions) bus.unsubscribe(subscription.getKey(), subscription.getValue());
        subscriptions.clear();
    }
}
