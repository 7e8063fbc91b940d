// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.backend.documentation;

import com.intellij.openapi.extensions.ExtensionPointName;

/** Resolves links clicked inside rendered documentation. */
public interface DocumentationLinkHandler {
    ExtensionPointName<DocumentationLinkHandler> EP_NAME =
        new ExtensionPointName<>("com.intellij.platform.backend.documentation.linkHandler");

    /** Null when this handler does not know the link. */
    LinkResolveResult resolveLink(DocumentationTarget target, String url);
}
