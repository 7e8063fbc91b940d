// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.backend.documentation;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiFile;

public interface LookupElementDocumentationTargetProvider {
    DocumentationTarget documentationTarget(PsiFile file, LookupElement element, int offset);
}
