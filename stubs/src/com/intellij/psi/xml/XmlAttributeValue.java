// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.xml;

public interface XmlAttributeValue extends XmlElement {
    /** The text between the quotes. */
    String getValue();
}
