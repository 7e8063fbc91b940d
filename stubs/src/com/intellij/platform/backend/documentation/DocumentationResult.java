// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.backend.documentation;

public interface DocumentationResult {
    static Documentation documentation(String html) {
        return new Documentation(html);
    }

    final class Documentation implements DocumentationResult {
        private final String html;

        Documentation(String html) {
            this.html = html;
        }

        public String getHtml() {
            return html;
        }
    }
}
