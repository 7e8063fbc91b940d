// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.openapi.editor.Editor;

import java.util.LinkedHashMap;
import java.util.Map;

/** A live template running in one editor: named variables with their current values. */
public class TemplateState {
    private final Editor editor;
    private final Map<String, String> variables = new LinkedHashMap<>();

    private boolean brokenOff;

    TemplateState(Editor editor, Map<String, String> variables) {
        this.editor = editor;
        this.variables.putAll(variables);
    }

    /** Whether the template was ended without being completed. */
    public boolean isBrokenOff() { return brokenOff; }

    public String getVariableValue(String variableName) { return variables.get(variableName); }

    /** Ends the template; the editor no longer has a template state afterwards. */
    public void gotoEnd(boolean brokenOff) {
        this.brokenOff = brokenOff;
        TemplateManagerImpl.finish(editor, this);
    }
}
