// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.xml.util;

import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;

public final class XmlUtil {
    private XmlUtil() { }

    /**
     * Looks a descriptor up through the tag's xsi:type schema type. The stand-in host loads no
     * XML schemas, so no type can resolve and the answer is null.
     */
    public static XmlElementDescriptor findXmlDescriptorByType(XmlTag tag) { return null; }
}
