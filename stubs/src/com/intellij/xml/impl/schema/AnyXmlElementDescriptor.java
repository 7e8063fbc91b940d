// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.xml.impl.schema;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;

/** A wildcard descriptor: any child element is allowed, and it describes no attribute. */
public class AnyXmlElementDescriptor implements XmlElementDescriptor {
    @Override public XmlElementDescriptor getElementDescriptor(XmlTag childTag, XmlTag contextTag) { return new AnyXmlElementDescriptor(); }
    @Override public XmlAttributeDescriptor[] getAttributesDescriptors(XmlTag context) { return new XmlAttributeDescriptor[0]; }
    @Override public XmlAttributeDescriptor getAttributeDescriptor(String attributeName, XmlTag context) { return null; }
    @Override public XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute) { return null; }
    @Override public void init(PsiElement element) { }
}
