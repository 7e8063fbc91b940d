/*
 * Runs at project startup and starts the route eligibility cache first, then the generated folder
 * views service.
 */
package com.valdano.nool

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class NoolSemanticRouteEligibilityStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        NoolSemanticRouteEligibilityCache.getInstance(project).start()
        project.service<NoolGeneratedFolderViews>().start()
    }
}
