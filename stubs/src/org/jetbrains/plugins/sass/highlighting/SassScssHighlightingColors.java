// Stand-in for the SCSS plug-in API (host IDE not available here): only the members the Nool plug-in calls.
package org.jetbrains.plugins.sass.highlighting;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/** Colour-scheme keys of Sass/SCSS highlighting. */
public final class SassScssHighlightingColors {
    public static final TextAttributesKey IDENTIFIER = createTextAttributesKey("SASS_IDENTIFIER", DefaultLanguageHighlighterColors.IDENTIFIER);
    public static final TextAttributesKey TAG_NAME = createTextAttributesKey("SASS_TAG_NAME", DefaultLanguageHighlighterColors.IDENTIFIER);
    public static final TextAttributesKey CLASS_NAME = createTextAttributesKey("SASS_CLASS_NAME", DefaultLanguageHighlighterColors.INSTANCE_FIELD);
    public static final TextAttributesKey PSEUDO = createTextAttributesKey("SASS_PSEUDO", DefaultLanguageHighlighterColors.METADATA);
    public static final TextAttributesKey PROPERTY_NAME = createTextAttributesKey("SASS_PROPERTY_NAME", DefaultLanguageHighlighterColors.INSTANCE_FIELD);
    public static final TextAttributesKey PROPERTY_VALUE = createTextAttributesKey("SASS_PROPERTY_VALUE", DefaultLanguageHighlighterColors.IDENTIFIER);
    public static final TextAttributesKey VARIABLE = createTextAttributesKey("SASS_VARIABLE", DefaultLanguageHighlighterColors.LOCAL_VARIABLE);
    public static final TextAttributesKey FUNCTION = createTextAttributesKey("SASS_FUNCTION", DefaultLanguageHighlighterColors.FUNCTION_CALL);
    public static final TextAttributesKey KEYWORD = createTextAttributesKey("SASS_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);
    public static final TextAttributesKey STRING = createTextAttributesKey("SASS_STRING", DefaultLanguageHighlighterColors.STRING);
    public static final TextAttributesKey NUMBER = createTextAttributesKey("SASS_NUMBER", DefaultLanguageHighlighterColors.NUMBER);
    public static final TextAttributesKey UNIT = createTextAttributesKey("SASS_UNIT", DefaultLanguageHighlighterColors.NUMBER);
    public static final TextAttributesKey COMMENT = createTextAttributesKey("SASS_COMMENT", DefaultLanguageHighlighterColors.BLOCK_COMMENT);
    public static final TextAttributesKey OPERATORS = createTextAttributesKey("SASS_OPERATORS", DefaultLanguageHighlighterColors.OPERATION_SIGN);
    public static final TextAttributesKey DOT = createTextAttributesKey("SASS_DOT", DefaultLanguageHighlighterColors.DOT);

    private SassScssHighlightingColors() { }
}
