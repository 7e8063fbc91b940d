/*
 * Reports one text usage per definition destination, inside a read action. A destination is
 * reported only if its file lies in the search scope. Validity is checked again before each
 * destination, so the query stops quietly once the target goes stale.
 */
package com.valdano.nool

import com.intellij.find.usages.api.PsiUsage
import com.intellij.find.usages.api.Usage
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.psi.search.PsiSearchScopeUtil
import com.intellij.psi.search.SearchScope
import com.intellij.util.AbstractQuery
import com.intellij.util.Processor

internal class NoolDefinitionUsageQuery(
    private val target: NoolDefinitionSearchTarget,
    private val searchScope: SearchScope
) : AbstractQuery<Usage>() {
    override fun processResults(consumer: Processor<in Usage>): Boolean =
        ReadAction.compute<Boolean, RuntimeException> {
            ProgressManager.checkCanceled()
            // A stale target produces no usages but still counts as a finished run, hence true.
            if (target.createPointer().dereference() == null) return@compute true
            for (destination in target.destinations) {
                ProgressManager.checkCanceled()
                if (target.createPointer().dereference() == null) return@compute true
                if (PsiSearchScopeUtil.isInScope(searchScope, destination.psiFile) &&
                    !consumer.process(PsiUsage.textUsage(destination.psiFile, destination.range))
                ) {
                    // False means the consumer asked to stop, and it is passed straight up.
                    return@compute false
                }
            }
            true
        }
}
