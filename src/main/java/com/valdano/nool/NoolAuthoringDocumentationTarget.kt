/*
 * Documentation target for an authoring completion entry. The title shows the label with the
 * kind's icon, and the hint is the detail line. The full page is the detail and the documentation,
 * joined by a blank line and shown preformatted.
 */
package com.valdano.nool

import com.intellij.model.Pointer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation

internal class NoolAuthoringDocumentationTarget(
    private val metadata: NoolAuthoringLookupMetadata
) : DocumentationTarget {
    /**
     * A hard pointer suits this target because it holds only immutable metadata, so nothing needs
     * re-resolving.
     */
    override fun createPointer(): Pointer<out DocumentationTarget> = Pointer.hardPointer(this)

    override fun computePresentation(): TargetPresentation =
        TargetPresentation.builder(metadata.label).icon(authoringIcon(metadata.kind)).presentation()

    override fun computeDocumentationHint(): String = metadata.detail
    /**
     * Escaping keeps any markup in the detail or documentation from being read as HTML inside the
     * pre block.
     */
    override fun computeDocumentation(): DocumentationResult = DocumentationResult.documentation(
        "<pre>${StringUtil.escapeXmlEntities("${metadata.detail}\n\n${metadata.documentation}")}</pre>"
    )
}
