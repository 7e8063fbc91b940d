// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.util.messages;

public class MessageBusConnection {
    private final MessageBus bus;

    MessageBusConnection(MessageBus bus) { this.bus = bus; }

    public <L> void subscribe(Topic<L> topic, L handler) { bus.subscribe(topic, handler); }
}
