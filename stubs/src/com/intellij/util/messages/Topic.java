// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.util.messages;

public class Topic<L> {
    private final String displayName;
    private final Class<L> listenerClass;

    public Topic(String displayName, Class<L> listenerClass) { this.displayName = displayName; this.listenerClass = listenerClass; }
    public Topic(Class<L> listenerClass) { this(listenerClass.getSimpleName(), listenerClass); }

    public Class<L> getListenerClass() { return listenerClass; }

    @Override public String toString() { return displayName; }
}
