// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Actions by id, as plugin.xml action entries would register them. */
public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();

    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    public static ActionManager getInstance() { return INSTANCE; }

    /** Registration entry point for the host runner. */
    public void registerAction(String id, AnAction action) { actions.put(id, action); }

    public AnAction getAction(String id) { return actions.get(id); }

    public String getId(AnAction action) {
        for (Map.Entry<String, AnAction> entry : actions.entrySet()) if (entry.getValue() == action) return entry.getKey();
        return null;
    }
}
