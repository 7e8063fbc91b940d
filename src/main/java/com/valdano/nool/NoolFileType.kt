/*
 * Registers the Nool template file type, which ties the nool extension to NoolLanguage and the
 * Nool file icon.
 */
package com.valdano.nool

import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

class NoolFileType private constructor() : LanguageFileType(NoolLanguage) {
    override fun getName(): String = "Nool"
    override fun getDescription(): String = "Nool template"
    override fun getDefaultExtension(): String = "nool"
    override fun getIcon(): Icon = NoolIcons.FILE

    companion object {
        @JvmField
        val INSTANCE = NoolFileType()
    }
}
