// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.impl.schema.XmlNSDescriptorImpl;

import java.io.File;
import java.util.List;

public class XmlTagImpl extends ASTWrapperPsiElement implements XmlTag {
    private volatile XmlAttribute[] cachedAttributes;

    public XmlTagImpl(ASTNode node) { super(node); }

    @Override public String getName() {
        ASTNode token = XmlPsiSupport.first(getNode(), XmlTokenType.XML_NAME);
        return token == null ? "" : token.getText();
    }

    @Override public String getNamespacePrefix() { return XmlPsiSupport.prefixOf(getName()); }

    /** Resolves the prefix through xmlns / xmlns:prefix attributes on this tag and its ancestors. */
    @Override public String getNamespace() {
        String prefix = getNamespacePrefix();
        String declaration = prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
        for (XmlTag tag = this; tag != null; tag = tag.getParentTag()) {
            XmlAttribute binding = tag.getAttribute(declaration);
            if (binding != null) return binding.getValueElement() == null ? "" : binding.getValueElement().getValue();
        }
        return "";
    }

    @Override public XmlAttribute getAttribute(String qualifiedName) {
        for (XmlAttribute attribute : getAttributes()) {
            if (attribute.getName().equals(qualifiedName)) return attribute;
        }
        return null;
    }

    @Override public XmlAttribute[] getAttributes() {
        XmlAttribute[] attributes = cachedAttributes;
        if (attributes == null) {
            List<XmlAttribute> found = XmlPsiSupport.psiChildren(getNode(), XmlElementType.XML_ATTRIBUTE, XmlAttribute.class);
            cachedAttributes = attributes = found.toArray(new XmlAttribute[0]);
        }
        return attributes.clone();
    }

    @Override public XmlTag getParentTag() {
        PsiElement parent = getParent();
        return parent instanceof XmlTag ? (XmlTag) parent : null;
    }

    /** The first descriptor a registered XmlElementDescriptorProvider gives, else the namespace's one. */
    @Override public XmlElementDescriptor getDescriptor() {
        for (XmlElementDescriptorProvider provider : XmlElementDescriptorProvider.EP_NAME.getExtensionList()) {
            XmlElementDescriptor descriptor = provider.getDescriptor(this);
            if (descriptor != null) return descriptor;
        }
        XmlNSDescriptor ns = getNSDescriptor(getNamespace(), false);
        return ns == null ? null : ns.getElementDescriptor(this);
    }

    /** The schema Unity writes into the project for the namespace, UIElementsSchema/<namespace>.xsd, or null without one. */
    @Override public XmlNSDescriptor getNSDescriptor(String namespace, boolean strict) {
        return namespace.isEmpty() ? null : XmlNSDescriptorImpl.of(new File(getProject().getBasePath(), "UIElementsSchema/" + namespace + ".xsd"));
    }

    /** Drops the attribute list computed from the tree. */
    public void clearCaches() { cachedAttributes = null; }

    @Override public String toString() { return "XmlTag:" + getName(); }
}
