// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.openapi.editor.Editor;

import java.util.LinkedHashMap;
import java.util.Map;

/** A live template running in one editor: named variables with their current values. */
public class TemplateState {
    private final Editor editor;
    private final Map<String, String> variables = new LinkedHashMap<>();

    TemplateState(Editor editor) { this.editor = editor; }

    public String getVariableValue(String variableName) { return variables.get(variableName); }

    /** Ends the template; the editor no longer has a template state afterwards. */
    public void gotoEnd(boolean brokenOff) {
        TemplateManagerImpl.finish(editor, this);
    }
}
