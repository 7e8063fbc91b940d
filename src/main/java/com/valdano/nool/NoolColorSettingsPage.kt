/*
 * Puts Nool colors on the IDE color settings page. Descriptors, tag mapping and demo text all come
 * from NoolFrameworkColors, so the preview colors each tagged modifier through the map returned on
 * the tag-map line.
 */
package com.valdano.nool

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import javax.swing.Icon

class NoolColorSettingsPage : ColorSettingsPage {
    override fun getDisplayName(): String = "Nool"
    override fun getIcon(): Icon = NoolIcons.FILE
    override fun getHighlighter(): SyntaxHighlighter = NoolSyntaxHighlighter(true)
    override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey> = NoolFrameworkColors.keys
    /**
     * Display names drop the "nool" prefix and split camel case, e.g. "noolTypeName" becomes "Type
     * Name".
     */
    override fun getAttributeDescriptors(): Array<AttributesDescriptor> =
        NoolFrameworkColors.keys.map { (name, key) -> AttributesDescriptor(name.removePrefix("nool").replace(Regex("([a-z])([A-Z])"), "$1 $2"), key) }.toTypedArray()
    override fun getColorDescriptors(): Array<ColorDescriptor> = ColorDescriptor.EMPTY_ARRAY
    /**
     * Each modifier gets its own line, wrapped in a tag of the same name, with the prefix removed
     * from the visible text.
     */
    override fun getDemoText(): String = NoolFrameworkColors.modifiers.joinToString("\n") { "<$it>${it.removePrefix("nool")}</$it>" }
}
