// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.xml;

public interface XmlAttribute extends XmlElement {
    /** The qualified name, e.g. "ui:if". */
    String getName();

    /** The part before ':' in the name, or "" without one. */
    String getNamespacePrefix();

    /** The quoted value element, or null for a bare attribute. */
    XmlAttributeValue getValueElement();
}
