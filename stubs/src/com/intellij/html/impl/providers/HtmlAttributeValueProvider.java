// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.html.impl.providers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;

/** Supplies a custom value element for an attribute of a tag; none by default. */
public abstract class HtmlAttributeValueProvider {
    public PsiElement getCustomAttributeValue(XmlTag tag, String attributeName) { return null; }
}
