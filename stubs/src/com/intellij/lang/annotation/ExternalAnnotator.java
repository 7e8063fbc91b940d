// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Three-phase annotator: collectInformation runs with the file readable, doAnnotate may run long
 * off the UI thread, apply turns its result into annotations.
 */
public abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
    private static final List<ExternalAnnotator<?, ?>> ANNOTATORS = new CopyOnWriteArrayList<>();

    /** Host entry point standing in for the plugin.xml externalAnnotator registration. */
    public static void register(ExternalAnnotator<?, ?> annotator) {
        ANNOTATORS.add(annotator);
    }

    public static List<ExternalAnnotator<?, ?>> registered() {
        return List.copyOf(ANNOTATORS);
    }

    public InitialInfoType collectInformation(PsiFile file) {
        return null;
    }

    public AnnotationResultType doAnnotate(InitialInfoType collectedInfo) {
        return null;
    }

    public void apply(PsiFile file, AnnotationResultType annotationResult, AnnotationHolder holder) {
    }
}
