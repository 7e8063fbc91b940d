/*
 * Routes a usage search by target type: definition targets and native search targets each get
 * their own query over the requested scope, and any other target yields null, so this searcher
 * adds no results.
 */
package com.valdano.nool

import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.find.usages.api.UsageSearcher
import com.intellij.util.Query

internal class NoolUsageSearcher : UsageSearcher {
    override fun collectSearchRequest(parameters: UsageSearchParameters): Query<Usage>? {
        return when (val target = parameters.target) {
            is NoolDefinitionSearchTarget -> NoolDefinitionUsageQuery(target, parameters.searchScope)
            is NoolSearchTarget -> NoolNativeUsageQuery(target, parameters.searchScope)
            else -> null
        }
    }
}
