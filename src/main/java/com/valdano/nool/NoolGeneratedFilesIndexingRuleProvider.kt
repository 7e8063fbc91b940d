/*
 * Supplies one Rider indexing rule built around the project's Unity root when that root resolves,
 * and no rules when it does not.
 */
package com.valdano.nool

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rider.projectView.indexing.files.RiderFilesIndexingRule
import com.jetbrains.rider.projectView.indexing.files.RiderFilesIndexingRuleProvider

class NoolGeneratedFilesIndexingRuleProvider : RiderFilesIndexingRuleProvider {
    override suspend fun collectRules(project: Project): List<RiderFilesIndexingRule> {
        val root = NoolUnityProjectLocator.resolve(project) ?: return emptyList()
        // The middle function returns the file itself only when NoolGeneratedFolders places it
        // under root, and null otherwise. The other two functions contribute nothing.
        return listOf(
            RiderFilesIndexingRule(
                { null },
                { file: VirtualFile ->
                    file.takeIf { NoolGeneratedFolders.contains(root, it) }
                },
                { emptyList() },
            )
        )
    }
}
