// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

/** Child lookups over the XML AST shared by the PSI implementations. */
final class XmlPsiSupport {
    private XmlPsiSupport() { }

    static List<ASTNode> children(ASTNode node, IElementType type) {
        List<ASTNode> result = new ArrayList<>();
        for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (type == null || child.getElementType() == type) result.add(child);
        }
        return result;
    }

    static ASTNode first(ASTNode node, IElementType type) {
        List<ASTNode> found = children(node, type);
        return found.isEmpty() ? null : found.get(0);
    }

    static <T> List<T> psiChildren(ASTNode node, IElementType type, Class<T> psiClass) {
        List<T> result = new ArrayList<>();
        for (ASTNode child : children(node, type)) {
            PsiElement psi = child.getPsi();
            if (psiClass.isInstance(psi)) result.add(psiClass.cast(psi));
        }
        return result;
    }

    static String prefixOf(String qualifiedName) {
        int colon = qualifiedName.indexOf(':');
        return colon < 0 ? "" : qualifiedName.substring(0, colon);
    }
}
