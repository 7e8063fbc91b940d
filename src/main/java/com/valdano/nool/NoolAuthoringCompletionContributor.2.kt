/*
 * Picks the icon for an authoring completion entry from its numeric kind. A null kind, or any kind
 * not listed (1 or 11, for example), gets the plain text-file icon.
 */
package com.valdano.nool

import com.intellij.icons.AllIcons
import javax.swing.Icon

// Maps LSP CompletionItemKind values to IDE icons.
internal fun authoringIcon(kind: Int?): Icon = when (kind) {
    // Some kinds share an icon: Constructor (4) uses the method icon, Struct (22) the class icon,
    // Value (12) the constant icon and EnumMember (20) the enum icon.
    2, 4 -> AllIcons.Nodes.Method
    3 -> AllIcons.Nodes.Function
    5 -> AllIcons.Nodes.Field
    6 -> AllIcons.Nodes.Variable
    7, 22 -> AllIcons.Nodes.Class
    8 -> AllIcons.Nodes.Interface
    9 -> AllIcons.Nodes.Module
    10 -> AllIcons.Nodes.Property
    12, 21 -> AllIcons.Nodes.Constant
    13, 20 -> AllIcons.Nodes.Enum
    19 -> AllIcons.Nodes.Folder
    25 -> AllIcons.Nodes.Parameter
    else -> AllIcons.FileTypes.Text
}
