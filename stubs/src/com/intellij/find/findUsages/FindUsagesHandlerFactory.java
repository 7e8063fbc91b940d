// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.findUsages;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.List;

/** Supplies find-usages handling for PSI elements (findUsagesHandlerFactory). */
public abstract class FindUsagesHandlerFactory {
    public static final Extensions EP_NAME = new Extensions();

    public abstract boolean canFindUsages(PsiElement element);

    /** The registered factories; they are the same for every project. */
    public static final class Extensions {
        private final ExtensionPointName<FindUsagesHandlerFactory> name = new ExtensionPointName<>("com.intellij.findUsagesHandlerFactory");

        private Extensions() { }

        public List<FindUsagesHandlerFactory> getExtensionList(Project project) { return name.getExtensionList(); }
    }
}
