/*
 * Gives each Nool file two PSI trees over one document: one parsed as Nool, the base language, and
 * one parsed as the template data language picked for that file. The factory passes in the data
 * language. The provider reports both languages, builds each tree from that language's registered
 * parser definition, and tags the data tree's content as TEMPLATE_DATA.
 */
package com.valdano.nool

import com.intellij.lang.Language
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.MultiplePsiFilesPerDocumentFileViewProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.tree.IElementType
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider

/**
 * Provides the Nool view and the template data language view
 * for a Nool file.
 */
internal class NoolFileViewProvider(
    manager: PsiManager,
    file: VirtualFile,
    eventSystemEnabled: Boolean,
    private val dataLanguage: Language,
) : MultiplePsiFilesPerDocumentFileViewProvider(manager, file, eventSystemEnabled),
    TemplateLanguageFileViewProvider {

    /**
     * Built once, so every getLanguages call returns the same set; if dataLanguage were
     * NoolLanguage, the set would hold one entry.
     */
    private val exposedLanguages: Set<Language> = setOf(NoolLanguage, dataLanguage)

    override fun getBaseLanguage(): Language = NoolLanguage

    override fun getTemplateDataLanguage(): Language = dataLanguage

    override fun getLanguages(): Set<Language> = exposedLanguages

    /**
     * Only the data-language tree has a content element type; Nool and any other language get
     * null.
     */
    override fun getContentElementType(language: Language): IElementType? =
        if (language == dataLanguage) NoolTokenTypes.TEMPLATE_DATA else null

    /**
     * The copy keeps the same data language but is built with events disabled.
     */
    override fun cloneInner(fileCopy: VirtualFile): MultiplePsiFilesPerDocumentFileViewProvider =
        NoolFileViewProvider(manager, fileCopy, false, dataLanguage)

    override fun createFile(lang: Language): PsiFile? {
        return when {
            lang == NoolLanguage ->
                parserDefinition(lang)?.createFile(this)

            // The content element type set here matches what getContentElementType reports. A file
            // that is not a PsiFileImpl is returned untouched.
            lang == dataLanguage -> parserDefinition(lang)?.createFile(this)?.also { file ->
                (file as? PsiFileImpl)?.contentElementType = NoolTokenTypes.TEMPLATE_DATA
            }

            else -> null
        }
    }

    /**
     * Null when no parser is registered for the language, and createFile then returns null for it.
     */
    private fun parserDefinition(language: Language): ParserDefinition? =
        LanguageParserDefinitions.INSTANCE.forLanguage(language)
}
