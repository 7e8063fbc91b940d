// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

/** Collects the problems an inspection visitor reports for one file. */
public class ProblemsHolder {
    private final InspectionManager manager;
    private final PsiFile file;
    private final boolean onTheFly;
    private final List<ProblemDescriptor> results = new ArrayList<>();

    public ProblemsHolder(InspectionManager manager, PsiFile file, boolean onTheFly) {
        this.manager = manager;
        this.file = file;
        this.onTheFly = onTheFly;
    }

    public void registerProblem(PsiElement element, String descriptionTemplate) {
        results.add(new ProblemDescriptor(element, descriptionTemplate));
    }

    public PsiFile getFile() { return file; }

    public List<ProblemDescriptor> getResults() { return new ArrayList<>(results); }
}
