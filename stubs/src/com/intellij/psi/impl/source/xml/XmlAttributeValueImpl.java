// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTokenType;

public class XmlAttributeValueImpl extends ASTWrapperPsiElement implements XmlAttributeValue {
    public XmlAttributeValueImpl(ASTNode node) { super(node); }

    @Override public String getValue() {
        ASTNode token = XmlPsiSupport.first(getNode(), XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN);
        return token == null ? "" : token.getText();
    }

    @Override public String toString() { return "XmlAttributeValue"; }
}
