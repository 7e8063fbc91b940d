// Stand-in for the IntelliJ Platform API (host IDE not available here): the descriptor of an element an XML schema
// declares. The stand-in schema reads element names only, so it describes no attribute, and child tags are looked up
// among the same schema's elements.
package com.intellij.xml.impl.schema;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;

public class XmlElementDescriptorImpl implements XmlElementDescriptor {
    private final XmlNSDescriptor schema;

    public XmlElementDescriptorImpl(XmlNSDescriptor schema) { this.schema = schema; }

    @Override public XmlElementDescriptor getElementDescriptor(XmlTag childTag, XmlTag contextTag) { return schema.getElementDescriptor(childTag); }
    @Override public XmlAttributeDescriptor[] getAttributesDescriptors(XmlTag context) { return new XmlAttributeDescriptor[0]; }
    @Override public XmlAttributeDescriptor getAttributeDescriptor(String attributeName, XmlTag context) { return null; }
    @Override public XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute) { return null; }
    @Override public void init(PsiElement element) { }
}
