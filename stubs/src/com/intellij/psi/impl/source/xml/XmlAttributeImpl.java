// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;

public class XmlAttributeImpl extends ASTWrapperPsiElement implements XmlAttribute {
    private volatile String cachedName;

    public XmlAttributeImpl(ASTNode node) { super(node); }

    @Override public String getName() {
        String name = cachedName;
        if (name == null) {
            ASTNode token = XmlPsiSupport.first(getNode(), XmlTokenType.XML_NAME);
            cachedName = name = token == null ? "" : token.getText();
        }
        return name;
    }

    @Override public String getNamespacePrefix() { return XmlPsiSupport.prefixOf(getName()); }

    @Override public XmlAttributeValue getValueElement() {
        ASTNode value = XmlPsiSupport.first(getNode(), XmlElementType.XML_ATTRIBUTE_VALUE);
        return value == null ? null : (XmlAttributeValue) value.getPsi();
    }

    /** Drops the name computed from the tree. */
    public void clearCaches() { cachedName = null; }

    @Override public String toString() { return "XmlAttribute:" + getName(); }
}
