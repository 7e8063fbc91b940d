// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.backend.presentation;

import javax.swing.Icon;

/** How a target is shown in lists and popups. */
public final class TargetPresentation {
    private final String presentableText;
    private final Icon icon;
    private final String containerText;
    private final String locationText;

    TargetPresentation(String presentableText, Icon icon, String containerText, String locationText) {
        this.presentableText = presentableText;
        this.icon = icon;
        this.containerText = containerText;
        this.locationText = locationText;
    }

    public static TargetPresentationBuilder builder(String presentableText) {
        return new TargetPresentationBuilder(presentableText);
    }

    public String getPresentableText() {
        return presentableText;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getContainerText() {
        return containerText;
    }

    public String getLocationText() {
        return locationText;
    }
}
