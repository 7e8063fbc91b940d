// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.usages;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.rules.UsageInFile;

/** Shows a UsageInfo in a usage view. */
public class UsageInfo2UsageAdapter implements UsageInFile {
    private final UsageInfo usageInfo;

    public UsageInfo2UsageAdapter(UsageInfo usageInfo) { this.usageInfo = usageInfo; }

    @Override public VirtualFile getFile() {
        PsiElement element = usageInfo.getElement();
        PsiFile file = element == null ? null : element instanceof PsiFile ? (PsiFile) element : element.getContainingFile();
        return file == null ? null : file.getVirtualFile();
    }

    /** The usage range in file offsets. */
    public TextRange getNavigationRange() {
        int base = elementStart();
        return new TextRange(base + usageInfo.getStartOffset(), base + usageInfo.getEndOffset());
    }

    @Override public int getNavigationOffset() { return elementStart() + usageInfo.getStartOffset(); }

    /** The text under the usage range. */
    @Override public UsagePresentation getPresentation() {
        return () -> {
            PsiElement element = usageInfo.getElement();
            if (element == null) return "";
            String text = element.getText();
            int start = Math.max(0, Math.min(usageInfo.getStartOffset(), text.length()));
            int end = Math.max(start, Math.min(usageInfo.getEndOffset(), text.length()));
            return text.substring(start, end);
        };
    }

    private int elementStart() {
        PsiElement element = usageInfo.getElement();
        return element == null || element instanceof PsiFile ? 0 : element.getTextRange().getStartOffset();
    }
}
