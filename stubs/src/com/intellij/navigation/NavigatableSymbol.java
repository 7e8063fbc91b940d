// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.navigation;

import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.navigation.NavigationTarget;

import java.util.Collection;

/** A symbol that knows where to navigate to. */
public interface NavigatableSymbol extends Symbol {
    Collection<? extends NavigationTarget> getNavigationTargets(Project project);
}
