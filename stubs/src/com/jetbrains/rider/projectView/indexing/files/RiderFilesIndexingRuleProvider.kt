// Stand-in for the Rider API (host IDE not available here): only the members the Nool plug-in calls.
package com.jetbrains.rider.projectView.indexing.files

import com.intellij.openapi.project.Project

/** Supplies indexing rules for a project (rider.filesIndexingRuleProvider). */
interface RiderFilesIndexingRuleProvider {
    suspend fun collectRules(project: Project): List<RiderFilesIndexingRule>
}
