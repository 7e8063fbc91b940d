// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.backend.documentation;

public interface LinkResolveResult {
    /** The link leads to another documentation target. */
    static LinkResolveResult resolvedTarget(DocumentationTarget target) {
        return new Target(target);
    }

    final class Target implements LinkResolveResult {
        private final DocumentationTarget target;

        Target(DocumentationTarget target) {
            this.target = target;
        }

        public DocumentationTarget getTarget() {
            return target;
        }
    }
}
