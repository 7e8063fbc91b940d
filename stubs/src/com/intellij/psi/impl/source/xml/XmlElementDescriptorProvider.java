// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;

public interface XmlElementDescriptorProvider {
    ExtensionPointName<XmlElementDescriptorProvider> EP_NAME = new ExtensionPointName<>("com.intellij.xml.elementDescriptorProvider");

    XmlElementDescriptor getDescriptor(XmlTag tag);
}
