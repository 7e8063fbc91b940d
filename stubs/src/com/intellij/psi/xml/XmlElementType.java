// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.xml;

import com.intellij.lang.xml.XMLLanguage;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

/** Composite element types built by the XML parser. */
public interface XmlElementType {
    IFileElementType XML_FILE = new IFileElementType("XML_FILE", XMLLanguage.INSTANCE);
    IElementType XML_TAG = new IElementType("XML_TAG", XMLLanguage.INSTANCE);
    IElementType XML_ATTRIBUTE = new IElementType("XML_ATTRIBUTE", XMLLanguage.INSTANCE);
    IElementType XML_ATTRIBUTE_VALUE = new IElementType("XML_ATTRIBUTE_VALUE", XMLLanguage.INSTANCE);
    IElementType XML_TEXT = new IElementType("XML_TEXT", XMLLanguage.INSTANCE);
    IElementType XML_COMMENT = new IElementType("XML_COMMENT", XMLLanguage.INSTANCE);
}
