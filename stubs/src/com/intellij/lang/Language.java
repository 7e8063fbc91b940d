// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A language, registered by id when it is created; the host's XML language is built in. */
public abstract class Language {
    private static final Map<String, Language> BY_ID = new ConcurrentHashMap<>();
    private final String id;

    protected Language(String id) {
        this.id = id;
        BY_ID.put(id, this);
    }

    public String getID() { return id; }

    public String getDisplayName() { return id; }

    public static Language findLanguageByID(String id) {
        if ("XML".equals(id)) com.intellij.lang.xml.XMLLanguage.INSTANCE.getID();
        return id == null ? null : BY_ID.get(id);
    }

    @Override public String toString() { return "Language: " + id; }
}
