package com.valdano.nool

import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiElement
import com.jetbrains.rider.actions.RiderActionCallStrategy
import com.jetbrains.rider.actions.RiderActionSupportPolicy

/**
 * Answers Rider's routing questions for Find Usages and Go to Declaration through the cached route
 * eligibility passed in.
 */
class NoolRiderActionSupportPolicy(
    private val cachedRouteEligibility: NoolCachedActionRouteEligibility,
) : RiderActionSupportPolicy() {
    /**
     * The no-argument constructor binds the project-wide eligibility cache. The primary
     * constructor accepts any other lookup.
     */
    constructor() : this(NoolProjectCachedActionRouteEligibility)

    /**
     * Elements in supported Nool files are always available. Elements outside C# files return
     * null. For C# elements, the action id selects an operation, and the cached eligibility
     * decides the answer.
     */
    override fun isAvailable(psiElement: PsiElement, backendActionId: String): Boolean? {
        // Timing starts before any branch, and the finally block records latency on every return
        // path, including the early null return.
        val startedAt = System.nanoTime()
        return try {
            when {
                psiElement.isNoolAuthoringContext() -> true
                !psiElement.isCSharpContext() -> null
                else -> {
                    // Action ids other than the two mapped ones return null without a cache
                    // lookup.
                    val operation = backendActionId.operation() ?: return null
                    val eligibility = cachedRouteEligibility.lookup(psiElement, operation)
                    debugDecision(backendActionId, "availability", eligibility)
                    when {
                        // A non-literal C# definition marked YES is claimed only when it is a
                        // specialized C# definition. Otherwise the result is null.
                        operation == "definition" &&
                            !NoolCSharpReferenceRouting.isLiteral(psiElement) &&
                            eligibility.eligibility == NoolRouteEligibility.YES -> {
                            if (NoolSemanticDefinitionOwnership.isSpecializedCSharpDefinition(eligibility)) {
                                true
                            } else {
                                null
                            }
                        }
                        // Otherwise a YES route, or the UNKNOWN-definition fallback, makes the
                        // action available.
                        eligibility.eligibility == NoolRouteEligibility.YES ||
                            psiElement.useFrontendFallback(operation, eligibility) -> true
                        else -> null
                    }
                }
            }
        } finally {
            NoolRiderActionRoutingMetrics.record(startedAt)
        }
    }

    /**
     * Picks FRONTEND_ONLY for Nool files, and BACKEND_ONLY for non-C# files and unmapped action
     * ids. C# elements are split by whether they are literals.
     */
    override fun getCallStrategy(
        psiElement: PsiElement,
        backendActionId: String,
    ): RiderActionCallStrategy {
        val startedAt = System.nanoTime()
        return try {
            when {
                psiElement.isNoolAuthoringContext() -> RiderActionCallStrategy.FRONTEND_ONLY
                !psiElement.isCSharpContext() -> RiderActionCallStrategy.BACKEND_ONLY
                else -> {
                    val operation = backendActionId.operation() ?: return RiderActionCallStrategy.BACKEND_ONLY
                    // For non-literal C# symbols, references always go to the backend. A
                    // definition goes FRONTEND_ONLY when specialized, FRONTEND_FIRST only under
                    // UNKNOWN in a .nool.g.cs file, and BACKEND_ONLY otherwise. This path writes
                    // no debug log.
                    if (!NoolCSharpReferenceRouting.isLiteral(psiElement)) {
                        if (operation == "references") return RiderActionCallStrategy.BACKEND_ONLY
                        val eligibility = cachedRouteEligibility.lookup(psiElement, operation)
                        return when {
                            NoolSemanticDefinitionOwnership.isSpecializedCSharpDefinition(eligibility) ->
                                RiderActionCallStrategy.FRONTEND_ONLY
                            psiElement.useFrontendFallback(operation, eligibility) ->
                                RiderActionCallStrategy.FRONTEND_FIRST
                            else -> RiderActionCallStrategy.BACKEND_ONLY
                        }
                    }
                    // For literals, YES means FRONTEND_ONLY and an UNKNOWN definition means
                    // FRONTEND_FIRST. Any other state, including UNKNOWN references, stays on the
                    // backend.
                    val eligibility = cachedRouteEligibility.lookup(psiElement, operation)
                    debugDecision(backendActionId, "strategy", eligibility)
                    when {
                        eligibility.eligibility == NoolRouteEligibility.YES -> RiderActionCallStrategy.FRONTEND_ONLY
                        psiElement.useFrontendFallback(operation, eligibility) -> RiderActionCallStrategy.FRONTEND_FIRST
                        else -> RiderActionCallStrategy.BACKEND_ONLY
                    }
                }
            }
        } finally {
            NoolRiderActionRoutingMetrics.record(startedAt)
        }
    }

    private fun String.operation(): String? = when (this) {
        IdeActions.ACTION_FIND_USAGES -> "references"
        IdeActions.ACTION_GOTO_DECLARATION -> "definition"
        else -> null
    }

    /**
     * True only for UNKNOWN eligibility on a definition, where the element is a literal or sits in
     * a .nool.g.cs file. For example, UNKNOWN references on a literal give false.
     */
    private fun PsiElement.useFrontendFallback(
        operation: String,
        eligibility: NoolCachedSemanticRoute,
    ): Boolean = eligibility.eligibility == NoolRouteEligibility.UNKNOWN &&
        operation == "definition" &&
        (
            NoolCSharpReferenceRouting.isLiteral(this) ||
                containingFile?.name?.endsWith(".nool.g.cs", true) == true
        )

    private fun debugDecision(
        backendActionId: String,
        callback: String,
        eligibility: NoolCachedSemanticRoute,
    ) {
        // Only YES lookups are logged, and each one is labelled FRONTEND_ONLY, even from the
        // availability callback.
        if (!log.isDebugEnabled) return
        if (eligibility.eligibility == NoolRouteEligibility.YES) {
            log.debug(
                "Rider action route actionId=$backendActionId callback=$callback strategy=FRONTEND_ONLY " +
                    "cacheState=${eligibility.eligibility} workspaceRevision=${eligibility.graphRevision ?: "unknown"}.",
            )
        }
    }

    /**
     * Comparing with true makes a missing containing file or virtual file count as false.
     */
    private fun PsiElement.isNoolAuthoringContext(): Boolean = containingFile
        ?.virtualFile
        ?.let { NoolFileKinds.isSupported(it) } == true

    private fun PsiElement.isCSharpContext(): Boolean = containingFile
        ?.virtualFile
        ?.let { NoolFileKinds.isCSharp(it) } == true

    private companion object {
        val log = Logger.getInstance(NoolRiderActionSupportPolicy::class.java)
    }
}
