// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.backend.presentation;

import javax.swing.Icon;

public final class TargetPresentationBuilder {
    private final String presentableText;
    private Icon icon;
    private String containerText;
    private String locationText;

    TargetPresentationBuilder(String presentableText) {
        this.presentableText = presentableText;
    }

    public TargetPresentationBuilder icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public TargetPresentationBuilder containerText(String text) {
        this.containerText = text;
        return this;
    }

    public TargetPresentationBuilder locationText(String text) {
        this.locationText = text;
        return this;
    }

    public TargetPresentation presentation() {
        return new TargetPresentation(presentableText, icon, containerText, locationText);
    }
}
