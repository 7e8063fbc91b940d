// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.util.messages;

import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.Disposable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Topic subscribers kept in lists; a sync publisher calls every subscriber in order. */
public class MessageBus {
    private final Map<Topic<?>, List<Object>> subscribers = new ConcurrentHashMap<>();

    /** A connection whose subscriptions end when the parent is disposed. */
    public MessageBusConnection connect(Disposable parent) {
        MessageBusConnection connection = new MessageBusConnection(this);
        Disposer.register(parent, connection::disconnect);
        return connection;
    }

    <L> void subscribe(Topic<L> topic, L handler) {
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    void unsubscribe(Topic<?> topic, Object handler) {
        List<Object> handlers = subscribers.get(topic);
        if (handlers != null) handlers.remove(handler);
    }

    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> type = topic.getListenerClass();
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            for (Object handler : subscribers.getOrDefault(topic, List.of())) {
                try {
                    method.invoke(handler, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            return null;
        });
        return type.cast(proxy);
    }
}
