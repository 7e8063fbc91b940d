/*
 * Element types for the NUSS and NTSS style languages: one file root each and one text type each.
 * Both text types share the debug name NOOL_STYLE_TEXT and differ only by language.
 */
package com.valdano.nool

import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType

/**
 * File and text element types, one set per style language (NUSS and NTSS).
 */
internal object NoolStyleElementTypes {
    val NUSS_FILE = IFileElementType("NUSS_FILE", NussLanguage)
    val NTSS_FILE = IFileElementType("NTSS_FILE", NtssLanguage)
    val NUSS_TEXT = IElementType("NOOL_STYLE_TEXT", NussLanguage)
    val NTSS_TEXT = IElementType("NOOL_STYLE_TEXT", NtssLanguage)
}
