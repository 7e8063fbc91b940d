// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.xml;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;

/** Folds XML tags from the end of the tag name to the end of the tag. */
public class XmlFoldingBuilder {
    /** "..." for a tag's fold, null for other nodes. */
    public String getLanguagePlaceholderText(ASTNode node, TextRange range) {
        return node.getPsi() instanceof XmlTag ? "..." : null;
    }

    /** The tag's fold range, or null when it has no name or nothing to hide. */
    public TextRange getRangeToFold(XmlTag tag) {
        if (tag == null) return null;
        ASTNode name = tag.getNode().findChildByType(XmlTokenType.XML_NAME);
        if (name == null) return null;
        TextRange tagRange = tag.getTextRange();
        int start = name.getTextRange().getEndOffset();
        return start < tagRange.getEndOffset() ? new TextRange(start, tagRange.getEndOffset()) : null;
    }
}
