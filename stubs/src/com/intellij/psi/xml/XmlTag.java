// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.xml;

import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;

public interface XmlTag extends XmlElement {
    /** The qualified name, e.g. "ui:Button". */
    String getName();

    /** The part before ':' in the name, or "" without one. */
    String getNamespacePrefix();

    /** The URI bound to the prefix by an xmlns attribute here or on an enclosing tag, or "". */
    String getNamespace();

    XmlAttribute getAttribute(String qualifiedName);

    XmlAttribute[] getAttributes();

    XmlTag getParentTag();

    XmlElementDescriptor getDescriptor();

    XmlNSDescriptor getNSDescriptor(String namespace, boolean strict);
}
