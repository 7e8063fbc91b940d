// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.backend.navigation;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

public interface NavigationRequest {
    /** Open the file and select the range. */
    static NavigationRequest sourceNavigationRequest(PsiFile file, TextRange range) {
        return new Source(file, range);
    }

    final class Source implements NavigationRequest {
        private final PsiFile file;
        private final TextRange range;

        Source(PsiFile file, TextRange range) {
            this.file = file;
            this.range = range;
        }

        public PsiFile getFile() {
            return file;
        }

        public TextRange getRange() {
            return range;
        }
    }
}
