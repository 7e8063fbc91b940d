// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.backend.navigation;

import com.intellij.model.Pointer;
import com.intellij.platform.backend.presentation.TargetPresentation;

public interface NavigationTarget {
    Pointer<? extends NavigationTarget> createPointer();

    TargetPresentation computePresentation();

    /** Where to go, or null when the target is no longer valid. */
    NavigationRequest navigationRequest();
}
