// Stand-in for the Rider API (host IDE not available here): only the members the Nool plug-in calls.
package com.jetbrains.rdclient.actions.base;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.rider.actions.RiderActionCallStrategy;
import com.jetbrains.rider.actions.RiderActionSupportPolicy;

/** A frontend action that Rider may hand to its backend; the registered action support policies decide. */
public class BackendDelegatingAction extends AnAction {
    private static final ExtensionPointName<RiderActionSupportPolicy> POLICIES =
        new ExtensionPointName<>("com.intellij.rider.actionSupportPolicy");

    private final String frontendActionId;
    private final AnAction frontendAction;

    public BackendDelegatingAction(String frontendActionId, AnAction frontendAction) {
        this.frontendActionId = frontendActionId;
        this.frontendAction = frontendAction;
    }

    public String getFrontendActionId() { return frontendActionId; }

    /** The frontend implementation, or null when the action exists only in the backend. */
    public AnAction getFrontendAction() { return frontendAction; }

    /**
     * The strategy of the first policy that declares the action available for the context's element
     * (the PSI element, else the element at the editor caret, else the PSI file); BACKEND_ONLY when none does.
     */
    public static RiderActionCallStrategy getStrategy(BackendDelegatingAction action, String actionId, DataContext context) {
        PsiElement element = contextElement(context);
        if (element == null) return RiderActionCallStrategy.BACKEND_ONLY;
        for (RiderActionSupportPolicy policy : POLICIES.getExtensionList()) {
            if (Boolean.TRUE.equals(policy.isAvailable(element, actionId))) return policy.getCallStrategy(element, actionId);
        }
        return RiderActionCallStrategy.BACKEND_ONLY;
    }

    private static PsiElement contextElement(DataContext context) {
        PsiElement element = context.getData(CommonDataKeys.PSI_ELEMENT);
        if (element != null) return element;
        PsiFile file = context.getData(CommonDataKeys.PSI_FILE);
        Editor editor = context.getData(CommonDataKeys.EDITOR);
        if (file != null && editor != null) {
            PsiElement atCaret = file.findElementAt(editor.getCaretModel().getOffset());
            if (atCaret != null) return atCaret;
        }
        return file;
    }

    /** Runs the frontend action unless the strategy keeps the action in the backend, which is not available here. */
    @Override public void actionPerformed(AnActionEvent event) {
        if (frontendAction != null && getStrategy(this, frontendActionId, event.getDataContext()) != RiderActionCallStrategy.BACKEND_ONLY) {
            frontendAction.actionPerformed(event);
        }
    }
}
