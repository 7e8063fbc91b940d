// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor.markup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The highlighters of a document or editor, kept in a list. */
public class MarkupModel {
    private final List<RangeHighlighter> highlighters = new CopyOnWriteArrayList<>();

    public void addHighlighter(RangeHighlighter highlighter) { highlighters.add(highlighter); }

    public RangeHighlighter[] getAllHighlighters() { return highlighters.toArray(new RangeHighlighter[0]); }
}
