// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.xml;

import com.intellij.psi.xml.XmlTag;

public interface XmlNSDescriptor {
    XmlElementDescriptor getElementDescriptor(XmlTag tag);
}
