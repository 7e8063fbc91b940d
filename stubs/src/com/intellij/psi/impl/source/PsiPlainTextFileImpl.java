// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.impl.source;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.tree.IElementType;

/** PSI of a plain-text file: one node over the whole text. */
public final class PsiPlainTextFileImpl extends PsiFileImpl {
    private static final IElementType PLAIN_TEXT = new IElementType("PLAIN_TEXT", PlainTextLanguage.INSTANCE);

    public PsiPlainTextFileImpl(FileViewProvider viewProvider) { super(viewProvider, PlainTextLanguage.INSTANCE); }

    @Override public FileType getFileType() { return getVirtualFile().getFileType(); }

    private String nodeText;
    private ASTNode node;

    /** The one node over the text, made again only when the text changed. */
    @Override public synchronized ASTNode getNode() {
        String text = getViewProvider().getContents().toString();
        if (node == null || !text.equals(nodeText)) {
            node = new ASTNode(PLAIN_TEXT, text, 0, text.length(), ignored -> this);
            node.setPsi(this);
            nodeText = text;
        }
        return node;
    }
}
