// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.xml;

import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;

import java.util.ArrayList;
import java.util.List;

/** Folds XML tags from the end of the tag name to one character before the end of the tag. */
public class XmlFoldingBuilder {
    /** "..." for a tag's fold, null for other nodes. */
    public String getLanguagePlaceholderText(ASTNode node, TextRange range) {
        return node.getPsi() instanceof XmlTag ? "..." : null;
    }

    /** The tag's fold range (up to its last character, which stays shown), or null when it has no name or nothing to hide. */
    public TextRange getRangeToFold(XmlTag tag) {
        if (tag == null) return null;
        ASTNode name = tag.getNode().findChildByType(XmlTokenType.XML_NAME);
        if (name == null) return null;
        int start = name.getTextRange().getEndOffset();
        int end = tag.getTextRange().getEndOffset() - 1;
        return start < end ? new TextRange(start, end) : null;
    }

    /** A fold for every tag that spans more than one line, with this builder's range and placeholder. */
    public FoldingDescriptor[] buildFoldRegions(ASTNode node, Document document) {
        List<FoldingDescriptor> result = new ArrayList<>();
        collect(node, document, result);
        return result.toArray(new FoldingDescriptor[0]);
    }

    private void collect(ASTNode node, Document document, List<FoldingDescriptor> result) {
        if (node.getPsi() instanceof XmlTag tag) {
            TextRange range = getRangeToFold(tag);
            if (range != null && document.getLineNumber(range.getStartOffset()) < document.getLineNumber(range.getEndOffset())) {
                result.add(new FoldingDescriptor(node, range, null, getLanguagePlaceholderText(node, range)));
            }
        }
        for (ASTNode child : node.getChildren()) collect(child, document, result);
    }
}
