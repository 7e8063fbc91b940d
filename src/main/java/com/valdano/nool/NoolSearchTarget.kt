/*
 * Describes a Nool find-usages target for a file and optional offset, and restores it through a
 * pointer that checks the project, the file and any recorded stamps. Each stamp left null skips
 * its check, so a target with no stamps stays restorable while the project and file are valid.
 * Usage handling and presentation both use the display name.
 */
package com.valdano.nool

import com.intellij.find.usages.api.SearchTarget
import com.intellij.find.usages.api.UsageHandler
import com.intellij.model.Pointer
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.presentation.TargetPresentation

data class NoolSearchTarget(
    val project: Project,
    val file: VirtualFile,
    val offset: Int?,
    val sourceStamp: Long? = null,
    val displayName: String = file.name,
    val semanticGeneration: Long? = null,
    val authorityEpoch: Long? = null,
) : SearchTarget {
    /**
     * Built once per instance, so its label keeps the display name given at construction.
     */
    override val usageHandler: UsageHandler = UsageHandler.createEmptyUsageHandler("Nool references to $displayName")

    override fun createPointer(): Pointer<out SearchTarget> {
        return Pointer {
            if (project.isDisposed || !file.isValid) {
                return@Pointer null
            }
            // A target is only valid while the document, semantic generation and authority epoch are unchanged.
            if (sourceStamp != null) {
                // A document not in the cache yields null, which never equals a non-null source
                // stamp, so the pointer is dropped.
                val currentStamp = FileDocumentManager.getInstance().getCachedDocument(file)?.modificationStamp
                if (currentStamp != sourceStamp) {
                    return@Pointer null
                }
            }
            if (
                semanticGeneration != null &&
                NoolSemanticRouteEligibilityCache.getInstance(project).generation != semanticGeneration
            ) {
                return@Pointer null
            }
            if (
                authorityEpoch != null &&
                NoolSemanticRouteEligibilityCache.getInstance(project).authorityEpoch != authorityEpoch
            ) {
                return@Pointer null
            }
            // Dereferencing returns this same immutable instance rather than a rebuilt copy.
            this
        }
    }

    override fun presentation(): TargetPresentation {
        return TargetPresentation.builder(displayName)
            .icon(NoolIcons.FILE)
            .presentation()
    }
}
