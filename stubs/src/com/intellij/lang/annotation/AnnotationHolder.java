// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.annotation;

/** Receives the annotations an annotator produces for one file. */
public interface AnnotationHolder {
    /** An annotation with no message, e.g. for coloring only. */
    AnnotationBuilder newSilentAnnotation(HighlightSeverity severity);
}
