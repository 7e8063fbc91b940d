// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.usages.api;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

/** A usage at a range of a PSI file. */
public interface PsiUsage extends Usage {
    PsiFile getFile();

    /** The range in the file. */
    TextRange getRange();

    /** A plain-text usage (not a code reference) at the range of the file. */
    static PsiUsage textUsage(PsiFile file, TextRange range) {
        return new PsiUsage() {
            @Override public PsiFile getFile() { return file; }

            @Override public TextRange getRange() { return range; }

            @Override public String toString() { return "PsiUsage(" + file.getName() + " " + range + ")"; }
        };
    }
}
