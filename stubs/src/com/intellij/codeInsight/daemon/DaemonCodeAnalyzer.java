// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

/** Per-project highlighting daemon; restart requests are recorded in order. */
public class DaemonCodeAnalyzer {
    private final List<PsiFile> restarted = new ArrayList<>();

    private DaemonCodeAnalyzer(Project project) { }

    public static DaemonCodeAnalyzer getInstance(Project project) { return project.getService(DaemonCodeAnalyzer.class); }

    public synchronized void restart(PsiFile file) { restarted.add(file); }
}
