// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.xml;

import com.intellij.lang.xml.XMLLanguage;
import com.intellij.psi.tree.IElementType;

/** Tokens of the XML lexer. */
public interface XmlTokenType {
    IElementType XML_START_TAG_START = token("XML_START_TAG_START");
    IElementType XML_END_TAG_START = token("XML_END_TAG_START");
    IElementType XML_TAG_END = token("XML_TAG_END");
    IElementType XML_EMPTY_ELEMENT_END = token("XML_EMPTY_ELEMENT_END");
    IElementType XML_NAME = token("XML_NAME");
    IElementType XML_EQ = token("XML_EQ");
    IElementType XML_ATTRIBUTE_VALUE_START_DELIMITER = token("XML_ATTRIBUTE_VALUE_START_DELIMITER");
    IElementType XML_ATTRIBUTE_VALUE_TOKEN = token("XML_ATTRIBUTE_VALUE_TOKEN");
    IElementType XML_ATTRIBUTE_VALUE_END_DELIMITER = token("XML_ATTRIBUTE_VALUE_END_DELIMITER");
    IElementType XML_DATA_CHARACTERS = token("XML_DATA_CHARACTERS");
    IElementType XML_COMMENT_START = token("XML_COMMENT_START");
    IElementType XML_COMMENT_CHARACTERS = token("XML_COMMENT_CHARACTERS");
    IElementType XML_COMMENT_END = token("XML_COMMENT_END");
    /** A processing instruction or markup declaration, lexed as one token. */
    IElementType XML_PI = token("XML_PI");
    IElementType XML_BAD_CHARACTER = token("XML_BAD_CHARACTER");

    private static IElementType token(String name) { return new IElementType(name, XMLLanguage.INSTANCE); }
}
