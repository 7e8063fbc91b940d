/*
 * Defines the NTSS file type, bound to NtssLanguage, with extension "ntss" and NoolIcons.FILE. The
 * private constructor makes INSTANCE the only instance.
 */
package com.valdano.nool

import com.intellij.openapi.fileTypes.LanguageFileType

import javax.swing.Icon

class NtssFileType private constructor() : LanguageFileType(NtssLanguage) {
    override fun getName(): String = "NTSS"
    override fun getDescription(): String = "Nool token style sheet"
    override fun getDefaultExtension(): String = "ntss"
    override fun getIcon(): Icon = NoolIcons.FILE

    companion object {
        /**
         * Exposed as a static field for Java callers.
         */
        @JvmField
        val INSTANCE: NtssFileType = NtssFileType()
    }
}
