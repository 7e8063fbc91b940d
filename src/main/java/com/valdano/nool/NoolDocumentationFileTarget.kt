/*
 * Documentation target produced once a source link resolves: it shows the linked file's name and
 * line in a short HTML note and exposes the prepared file descriptor as its navigatable. The
 * editor jump itself is scheduled by the link handler, so this target only reports it.
 */
package com.valdano.nool

import com.intellij.model.Pointer
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.pom.Navigatable

internal class NoolDocumentationFileTarget(
    private val project: Project,
    private val source: NoolDocumentationSource,
    private val descriptor: OpenFileDescriptor,
) : DocumentationTarget {
    /**
     * A hard pointer keeps this exact instance, which already holds the project and descriptor.
     */
    override fun createPointer(): Pointer<out DocumentationTarget> = Pointer.hardPointer(this)

    override fun computePresentation(): TargetPresentation =
        TargetPresentation.builder(source.path.fileName.toString()).presentation()

    override val navigatable: Navigatable
        get() = descriptor

    override fun computeDocumentation(): DocumentationResult =
        DocumentationResult.documentation(
            "<p>Opened <code>${StringUtil.escapeXmlEntities(source.path.fileName.toString())}:${source.line + 1}</code> in the editor.</p>",
        )
}
