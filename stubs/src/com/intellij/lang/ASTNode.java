// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A node of a parsed tree: a token (no children) or a composite over a range of the file text. */
public final class ASTNode {
    private final IElementType type;
    private final CharSequence fileText;
    private final int start;
    private int end;
    private final List<ASTNode> children = new ArrayList<>();
    private ASTNode parent;
    private int index;
    private final Function<ASTNode, PsiElement> psiFactory;
    private PsiElement psi;

    public ASTNode(IElementType type, CharSequence fileText, int start, int end, Function<ASTNode, PsiElement> psiFactory) {
        this.type = type;
        this.fileText = fileText;
        this.start = start;
        this.end = end;
        this.psiFactory = psiFactory;
    }

    /** Appends a child, growing this node and its parents to cover it. */
    public void addChild(ASTNode child) {
        child.parent = this;
        child.index = children.size();
        children.add(child);
        for (ASTNode node = this; node != null; node = node.parent) node.end = Math.max(node.end, child.end);
    }

    public IElementType getElementType() { return type; }
    public int getStartOffset() { return start; }
    public TextRange getTextRange() { return new TextRange(start, end); }
    public int getTextLength() { return end - start; }
    public String getText() { return fileText.subSequence(start, end).toString(); }
    public ASTNode getTreeParent() { return parent; }
    public ASTNode[] getChildren() { return children.toArray(new ASTNode[0]); }
    public ASTNode getFirstChildNode() { return children.isEmpty() ? null : children.get(0); }
    public ASTNode getTreeNext() { return parent == null || index + 1 >= parent.children.size() ? null : parent.children.get(index + 1); }

    public ASTNode findChildByType(IElementType childType) {
        for (ASTNode child : children) if (child.type == childType) return child;
        return null;
    }

    public synchronized PsiElement getPsi() {
        if (psi == null) psi = psiFactory.apply(this);
        return psi;
    }

    /** Binds the file PSI to its root node. */
    public synchronized void setPsi(PsiElement element) { psi = element; }

    @Override public String toString() { return type + getTextRange().toString(); }
}
