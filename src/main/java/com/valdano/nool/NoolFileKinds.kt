/*
 * Classifies files by lowercased extension: nool, nuss and ntss count as Nool files, and the
 * language server also accepts cs.
 */
package com.valdano.nool

import com.intellij.openapi.vfs.VirtualFile

object NoolFileKinds {
    private val noolExtensions = setOf("nool", "nuss", "ntss")
    private val languageServerExtensions = noolExtensions + "cs"

    fun isSupported(file: VirtualFile): Boolean = extensionOf(file) in noolExtensions

    fun isLanguageServerSupported(file: VirtualFile): Boolean = extensionOf(file) in languageServerExtensions

    fun isCSharp(file: VirtualFile): Boolean = extensionOf(file) == "cs"

    /**
     * With no extension, the text after the last dot is used; a dotless name gives an empty
     * string.
     */
    private fun extensionOf(file: VirtualFile): String =
        (file.extension ?: file.name.substringAfterLast('.', "")).lowercase()
}
