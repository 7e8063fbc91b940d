// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

public final class XmlHighlighterColors {
    private XmlHighlighterColors() { }

    public static final TextAttributesKey XML_TAG_NAME = createTextAttributesKey("XML_TAG_NAME", DefaultLanguageHighlighterColors.KEYWORD);
    public static final TextAttributesKey HTML_TAG = createTextAttributesKey("HTML_TAG");
    public static final TextAttributesKey HTML_TAG_NAME = createTextAttributesKey("HTML_TAG_NAME", XML_TAG_NAME);
    public static final TextAttributesKey HTML_CUSTOM_TAG_NAME = createTextAttributesKey("HTML_CUSTOM_TAG_NAME", HTML_TAG_NAME);
    public static final TextAttributesKey HTML_ATTRIBUTE_NAME = createTextAttributesKey("HTML_ATTRIBUTE_NAME", DefaultLanguageHighlighterColors.INSTANCE_FIELD);
    public static final TextAttributesKey HTML_ATTRIBUTE_VALUE = createTextAttributesKey("HTML_ATTRIBUTE_VALUE", DefaultLanguageHighlighterColors.STRING);
}
