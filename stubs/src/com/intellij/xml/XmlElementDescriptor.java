// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

public interface XmlElementDescriptor {
    XmlElementDescriptor getElementDescriptor(XmlTag childTag, XmlTag contextTag);
    XmlAttributeDescriptor[] getAttributesDescriptors(XmlTag context);
    XmlAttributeDescriptor getAttributeDescriptor(String attributeName, XmlTag context);
    XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute);
    void init(PsiElement element);
}
