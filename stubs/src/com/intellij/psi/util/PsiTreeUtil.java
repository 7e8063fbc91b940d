// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.PsiElementProcessor;

public final class PsiTreeUtil {
    private PsiTreeUtil() { }

    /** The nearest ancestor of the class (the element itself too unless strict); stops at the file. */
    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> type, boolean strict) {
        PsiElement at = element == null || !strict ? element : element.getParent();
        while (at != null) {
            if (type.isInstance(at)) return type.cast(at);
            if (at instanceof PsiFile) return null;
            at = at.getParent();
        }
        return null;
    }

    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> type) {
        return getParentOfType(element, type, true);
    }

    /** Visits the element and everything below it, depth first, until the processor returns false. */
    public static boolean processElements(PsiElement element, PsiElementProcessor<PsiElement> processor) {
        if (!processor.execute(element)) return false;
        for (PsiElement child : element.getChildren()) {
            if (!processElements(child, processor)) return false;
        }
        return true;
    }
}
