// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

/** One fold region: the folded range and the text shown in its place. */
public class FoldingDescriptor {
    private final TextRange range;
    private final String placeholderText;

    /** The node and group are not kept: the stand-in editor folds each region on its own. */
    public FoldingDescriptor(ASTNode node, TextRange range, Object group, String placeholderText) {
        this.range = range;
        this.placeholderText = placeholderText;
    }

    public TextRange getRange() { return range; }
    public String getPlaceholderText() { return placeholderText; }
}
