// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.usages;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/** Supplies usage targets for the caret of an editor or for a PSI element (usageTargetProvider). */
public interface UsageTargetProvider {
    /** The targets at the editor caret, or null. */
    UsageTarget[] getTargets(Editor editor, PsiFile file);

    /** The targets for the element, or null. */
    UsageTarget[] getTargets(PsiElement element);
}
