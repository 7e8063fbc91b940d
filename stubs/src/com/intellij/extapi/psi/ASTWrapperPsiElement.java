// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/** PSI over one tree node; parent, children and text come from the node. */
public class ASTWrapperPsiElement extends UserDataHolderBase implements PsiElement {
    private final ASTNode node;

    public ASTWrapperPsiElement(ASTNode node) { this.node = node; }

    @Override public ASTNode getNode() { return node; }
    @Override public Language getLanguage() { return node.getElementType().getLanguage(); }
    @Override public Project getProject() { return getContainingFile().getProject(); }
    @Override public PsiElement getParent() { return node.getTreeParent() == null ? null : node.getTreeParent().getPsi(); }
    @Override public PsiElement getFirstChild() { return node.getFirstChildNode() == null ? null : node.getFirstChildNode().getPsi(); }
    @Override public PsiElement getNextSibling() { return node.getTreeNext() == null ? null : node.getTreeNext().getPsi(); }
    @Override public TextRange getTextRange() { return node.getTextRange(); }
    @Override public int getTextOffset() { return node.getStartOffset(); }
    @Override public int getTextLength() { return node.getTextLength(); }
    @Override public String getText() { return node.getText(); }

    /**
     * The platform's ASTDelegatePsiElement returns only composite children, without leaf tokens,
     * whereas this stub returns the PSI of every child node, leaves included.
     */
    @Override public PsiElement[] getChildren() {
        ASTNode[] nodes = node.getChildren();
        PsiElement[] children = new PsiElement[nodes.length];
        for (int i = 0; i < nodes.length; i++) children[i] = nodes[i].getPsi();
        return children;
    }

    @Override public PsiFile getContainingFile() {
        ASTNode root = node;
        while (root.getTreeParent() != null) root = root.getTreeParent();
        return (PsiFile) root.getPsi();
    }

    @Override public boolean isValid() { return getContainingFile().isValid(); }

    /** The deepest element whose range holds the offset (relative to this element). */
    @Override public PsiElement findElementAt(int offset) {
        ASTNode at = node;
        int absolute = node.getStartOffset() + offset;
        if (offset < 0 || absolute >= node.getTextRange().getEndOffset()) return null;
        for (ASTNode child = at.getFirstChildNode(); child != null; ) {
            if (absolute >= child.getStartOffset() && absolute < child.getTextRange().getEndOffset()) {
                at = child;
                child = child.getFirstChildNode();
            } else {
                child = child.getTreeNext();
            }
        }
        return at.getPsi();
    }

    @Override public String toString() { return getClass().getSimpleName() + "(" + node.getElementType() + ")"; }
}
