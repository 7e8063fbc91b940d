/*
 * Defines the NUSS file type, bound to NussLanguage, with extension "nuss" and NoolIcons.FILE. The
 * private constructor makes INSTANCE the only instance.
 */
package com.valdano.nool

import com.intellij.openapi.fileTypes.LanguageFileType

import javax.swing.Icon

class NussFileType private constructor() : LanguageFileType(NussLanguage) {
    override fun getName(): String = "NUSS"
    override fun getDescription(): String = "Nool style sheet"
    override fun getDefaultExtension(): String = "nuss"
    override fun getIcon(): Icon = NoolIcons.FILE

    companion object {
        /**
         * Exposed as a static field for Java callers.
         */
        @JvmField
        val INSTANCE: NussFileType = NussFileType()
    }
}
