/*
 * Turns one language-server Location into at most one text usage for a find-usages consumer,
 * running inside a read action. The URI is resolved to a virtual file, then a PSI file, then
 * checked against the scope, and its range is mapped to document offsets by
 * NoolFrameworkAnnotator.strictRange. Any failed step returns true without calling the consumer,
 * so one bad location does not stop the wider search.
 */
package com.valdano.nool

import com.intellij.find.usages.api.PsiUsage
import com.intellij.find.usages.api.Usage
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.psi.search.PsiSearchScopeUtil
import com.intellij.psi.search.SearchScope
import com.intellij.util.Processor
import org.eclipse.lsp4j.Location

fun processNoolUsageLocation(
    project: Project,
    scope: SearchScope,
    location: Location,
    consumer: Processor<in Usage>,
): Boolean = ReadAction.compute<Boolean, RuntimeException> {
    ProgressManager.checkCanceled()
    val file = VirtualFileManager.getInstance().findFileByUrl(location.uri)
        ?: return@compute true
    // Generated C# files are skipped.
    if (file.name.endsWith(".nool.g.cs", ignoreCase = true)) return@compute true
    val psi = PsiManager.getInstance(project).findFile(file)
        ?: return@compute true
    if (!PsiSearchScopeUtil.isInScope(scope, psi)) return@compute true
    val document = psi.viewProvider.document ?: return@compute true
    val range = NoolFrameworkAnnotator.strictRange(
        document,
        location.range.start,
        location.range.end,
    ) ?: return@compute true
    // The consumer's own result is returned, so false from it tells the caller to stop processing.
    consumer.process(PsiUsage.textUsage(psi, range))
}
