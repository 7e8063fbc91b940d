// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

/** Reports tag and attribute prefixes that no enclosing xmlns:prefix attribute binds. */
public class XmlUnboundNsPrefixInspection {
    public PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly) {
        return new PsiElementVisitor() {
            @Override public void visitElement(PsiElement element) {
                String prefix;
                XmlTag scope;
                if (element instanceof XmlTag) {
                    prefix = ((XmlTag) element).getNamespacePrefix();
                    scope = (XmlTag) element;
                } else if (element instanceof XmlAttribute) {
                    prefix = ((XmlAttribute) element).getNamespacePrefix();
                    scope = element.getParent() instanceof XmlTag ? (XmlTag) element.getParent() : null;
                    if (prefix.equals("xmlns")) return;
                } else {
                    return;
                }
                if (prefix.isEmpty() || prefix.equals("xml") || isBound(scope, prefix)) return;
                holder.registerProblem(element, "Namespace '" + prefix + "' is not bound");
            }
        };
    }

    private static boolean isBound(XmlTag tag, String prefix) {
        for (XmlTag t = tag; t != null; t = t.getParentTag()) {
            if (t.getAttribute("xmlns:" + prefix) != null) return true;
        }
        return false;
    }
}
