/*
 * Maps classification names to editor text attribute keys. Each name in a fixed table gets its own
 * key, created with a NOOL_ prefix. Each key falls back to a stock highlighter color from the
 * default, XML or SCSS schemes. Lookups use the name with a nool prefix. key resolves one such
 * name, and fromModifiers scans a list and returns the key for the first name it recognises.
 */
package com.valdano.nool

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.XmlHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import org.jetbrains.plugins.sass.highlighting.SassScssHighlightingColors

internal object NoolFrameworkColors {
    /**
     * Insertion-ordered, so keys and modifiers list names in the order written here. Binding
     * shares the attribute-name fallback with Attribute, Shorthand shares it with Property, and
     * Theme and Scope share the identifier fallback, but each name still gets a key of its own.
     */
    private val fallbacks: LinkedHashMap<String, TextAttributesKey> = linkedMapOf(
        "Directive" to DefaultLanguageHighlighterColors.METADATA,
        "ControlFlow" to DefaultLanguageHighlighterColors.KEYWORD,
        "NativeElement" to XmlHighlighterColors.HTML_TAG_NAME,
        "Component" to XmlHighlighterColors.HTML_CUSTOM_TAG_NAME,
        "TemplateReference" to DefaultLanguageHighlighterColors.LABEL,
        "Attribute" to XmlHighlighterColors.HTML_ATTRIBUTE_NAME,
        "Binding" to XmlHighlighterColors.HTML_ATTRIBUTE_NAME,
        "Event" to DefaultLanguageHighlighterColors.FUNCTION_DECLARATION,
        "String" to DefaultLanguageHighlighterColors.STRING,
        "Number" to DefaultLanguageHighlighterColors.NUMBER,
        "Local" to DefaultLanguageHighlighterColors.LOCAL_VARIABLE,
        "Member" to DefaultLanguageHighlighterColors.INSTANCE_FIELD,
        "Callable" to DefaultLanguageHighlighterColors.FUNCTION_CALL,
        "ContextualSymbol" to DefaultLanguageHighlighterColors.PARAMETER,
        "Comment" to DefaultLanguageHighlighterColors.BLOCK_COMMENT,
        "Selector" to SassScssHighlightingColors.TAG_NAME,
        "ClassSelector" to SassScssHighlightingColors.CLASS_NAME,
        "PseudoSelector" to SassScssHighlightingColors.PSEUDO,
        "Property" to SassScssHighlightingColors.PROPERTY_NAME,
        "Shorthand" to SassScssHighlightingColors.PROPERTY_NAME,
        "Literal" to SassScssHighlightingColors.PROPERTY_VALUE,
        "Unit" to SassScssHighlightingColors.UNIT,
        "Function" to SassScssHighlightingColors.FUNCTION,
        "TokenReference" to SassScssHighlightingColors.VARIABLE,
        "Theme" to SassScssHighlightingColors.IDENTIFIER,
        "Scope" to SassScssHighlightingColors.IDENTIFIER,
        "TokenDeclaration" to SassScssHighlightingColors.VARIABLE,
        "Type" to SassScssHighlightingColors.KEYWORD,
        "Operator" to DefaultLanguageHighlighterColors.OPERATION_SIGN,
        "Punctuation" to DefaultLanguageHighlighterColors.DOT,
        "AttributeValue" to XmlHighlighterColors.HTML_ATTRIBUTE_VALUE,
    )

    /**
     * mapKeys runs first, so mapValues sees the prefixed name: "Directive" becomes map key
     * "noolDirective", whose key is created as "NOOL_noolDirective" with METADATA as fallback.
     */
    val keys: Map<String, TextAttributesKey> = fallbacks
        .mapKeys { (name, _) -> "nool${name}" }
        .mapValues { (name, fallback) ->
            TextAttributesKey.createTextAttributesKey("NOOL_${name}", fallback)
        }

    /**
     * Every recognised classification name, such as "noolDirective", in the same order as the
     * fallback table.
     */
    val modifiers: List<String> = keys.keys.toList()

    fun key(classification: String): TextAttributesKey? = keys[classification]

    /**
     * Returns the key for the first entry in modifiers that is a known name, so list order decides
     * between several matches. Unknown entries are skipped, and an empty or wholly unknown list
     * gives null.
     */
    fun fromModifiers(modifiers: List<String>): TextAttributesKey? {
        for (classification in modifiers) {
            val key = key(classification)
            if (key != null) return key
        }
        return null
    }
}
