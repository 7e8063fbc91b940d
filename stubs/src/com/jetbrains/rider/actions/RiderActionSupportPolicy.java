// Stand-in for the Rider API (host IDE not available here): only the members the Nool plug-in calls.
package com.jetbrains.rider.actions;

import com.intellij.psi.PsiElement;

/** Decides whether and where a backend action runs for a PSI element (rider.actionSupportPolicy). */
public abstract class RiderActionSupportPolicy {
    /** True or false to decide availability of the action for the element, null to leave it to others. */
    public abstract Boolean isAvailable(PsiElement psiElement, String backendActionId);

    public abstract RiderActionCallStrategy getCallStrategy(PsiElement psiElement, String backendActionId);
}
