// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find;

import com.intellij.find.findUsages.FindUsagesHandlerFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/** Entry point of Find Usages for a project. */
public class FindManager {
    private final Project project;

    public FindManager(Project project) { this.project = project; }

    public static FindManager getInstance(Project project) { return project.getService(FindManager.class); }

    /** True when a registered find-usages handler factory accepts the element. */
    public boolean canFindUsages(PsiElement element) {
        if (element == null || !element.isValid()) return false;
        for (FindUsagesHandlerFactory factory : FindUsagesHandlerFactory.EP_NAME.getExtensionList(project)) {
            if (factory.canFindUsages(element)) return true;
        }
        return false;
    }
}
