// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

/** One markup model per document and project. */
public final class DocumentMarkupModel {
    private static final Map<Document, Map<Project, MarkupModel>> MODELS = new WeakHashMap<>();

    private DocumentMarkupModel() { }

    public static synchronized MarkupModel forDocument(Document document, Project project, boolean create) {
        Map<Project, MarkupModel> byProject = MODELS.computeIfAbsent(document, d -> new WeakHashMap<>());
        MarkupModel model = byProject.get(project);
        if (model == null) {
            model = new MarkupModel();
            if (create) byProject.put(project, model);
        }
        return model;
    }
}
