/*
 * Builds the view provider for each Nool file, resolving the template data language for that
 * project and file once, when the provider is created.
 */
package com.valdano.nool

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProviderFactory
import com.intellij.psi.PsiManager

internal class NoolFileViewProviderFactory : FileViewProviderFactory {
    override fun createFileViewProvider(
        file: VirtualFile,
        language: Language,
        manager: PsiManager,
        eventSystemEnabled: Boolean,
    ): NoolFileViewProvider {
        return NoolFileViewProvider(
            manager,
            file,
            eventSystemEnabled,
            NoolTemplateDataLanguages.resolve(manager.project, file),
        )
    }
}
