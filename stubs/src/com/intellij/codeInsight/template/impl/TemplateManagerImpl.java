// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.openapi.editor.Editor;

import java.util.Map;
import java.util.WeakHashMap;

/** Tracks the live template state of each editor; none runs unless one was started. */
public class TemplateManagerImpl {
    private static final Map<Editor, TemplateState> states = new WeakHashMap<>();

    public static synchronized TemplateState getTemplateState(Editor editor) { return states.get(editor); }

    /** Starts a template in the editor with the given variables (the host's in-place rename does this). */
    public static synchronized TemplateState start(Editor editor, Map<String, String> variables) {
        TemplateState state = new TemplateState(editor, variables);
        states.put(editor, state);
        return state;
    }

    static synchronized void finish(Editor editor, TemplateState state) {
        if (states.get(editor) == state) states.remove(editor);
    }
}
