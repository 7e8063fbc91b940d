// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;

public interface AnnotationBuilder {
    AnnotationBuilder range(TextRange range);

    AnnotationBuilder textAttributes(TextAttributesKey key);

    /** Adds the built annotation to its holder. */
    void create();
}
