/*
 * Picks the data language of a Nool template: UXML where the IDE has it, else plain XML.
 */
package com.valdano.nool

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object NoolTemplateDataLanguages {
    fun resolve(project: Project, file: VirtualFile?): Language =
        Language.findLanguageByID("UXML") ?: Language.findLanguageByID("XML")
            ?: error("No XML language is registered for Nool template data.")
}
