// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor.colors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named colour-scheme key with an optional fallback key; one instance per external name. */
public final class TextAttributesKey {
    private static final Map<String, TextAttributesKey> KEYS = new ConcurrentHashMap<>();

    private final String externalName;
    private final TextAttributesKey fallbackAttributeKey;

    private TextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
        this.externalName = externalName;
        this.fallbackAttributeKey = fallbackAttributeKey;
    }

    public static TextAttributesKey createTextAttributesKey(String externalName) {
        return KEYS.computeIfAbsent(externalName, name -> new TextAttributesKey(name, null));
    }

    public static TextAttributesKey createTextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
        return KEYS.computeIfAbsent(externalName, name -> new TextAttributesKey(name, fallbackAttributeKey));
    }

    public String getExternalName() { return externalName; }

    public TextAttributesKey getFallbackAttributeKey() { return fallbackAttributeKey; }

    @Override public String toString() { return externalName; }
}
