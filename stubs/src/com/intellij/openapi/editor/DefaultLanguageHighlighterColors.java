// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

public final class DefaultLanguageHighlighterColors {
    private DefaultLanguageHighlighterColors() { }

    public static final TextAttributesKey IDENTIFIER = createTextAttributesKey("DEFAULT_IDENTIFIER");
    public static final TextAttributesKey NUMBER = createTextAttributesKey("DEFAULT_NUMBER");
    public static final TextAttributesKey KEYWORD = createTextAttributesKey("DEFAULT_KEYWORD");
    public static final TextAttributesKey STRING = createTextAttributesKey("DEFAULT_STRING");
    public static final TextAttributesKey BLOCK_COMMENT = createTextAttributesKey("DEFAULT_BLOCK_COMMENT");
    public static final TextAttributesKey LINE_COMMENT = createTextAttributesKey("DEFAULT_LINE_COMMENT");
    public static final TextAttributesKey CLASS_NAME = createTextAttributesKey("DEFAULT_CLASS_NAME", IDENTIFIER);
    public static final TextAttributesKey OPERATION_SIGN = createTextAttributesKey("DEFAULT_OPERATION_SIGN");
    public static final TextAttributesKey DOT = createTextAttributesKey("DEFAULT_DOT");
    public static final TextAttributesKey FUNCTION_DECLARATION = createTextAttributesKey("DEFAULT_FUNCTION_DECLARATION", IDENTIFIER);
    public static final TextAttributesKey FUNCTION_CALL = createTextAttributesKey("DEFAULT_FUNCTION_CALL", IDENTIFIER);
    public static final TextAttributesKey LOCAL_VARIABLE = createTextAttributesKey("DEFAULT_LOCAL_VARIABLE", IDENTIFIER);
    public static final TextAttributesKey PARAMETER = createTextAttributesKey("DEFAULT_PARAMETER", IDENTIFIER);
    public static final TextAttributesKey INSTANCE_FIELD = createTextAttributesKey("DEFAULT_INSTANCE_FIELD", IDENTIFIER);
    public static final TextAttributesKey LABEL = createTextAttributesKey("DEFAULT_LABEL", IDENTIFIER);
    public static final TextAttributesKey METADATA = createTextAttributesKey("DEFAULT_METADATA");
}
