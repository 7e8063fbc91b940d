// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;

/** No hint balloons here: hints are printed to stderr. */
public class HintManager {
    private static final HintManager INSTANCE = new HintManager();

    public static HintManager getInstance() { return INSTANCE; }

    public void showErrorHint(Editor editor, String text) {
        System.err.println("[hint] " + (editor.getVirtualFile() == null ? "" : editor.getVirtualFile().getPath() + ": ") + text);
    }
}
