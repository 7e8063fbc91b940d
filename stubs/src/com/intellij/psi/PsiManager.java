// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.psi.impl.source.PsiPlainTextFileImpl;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The project's PSI: one view provider per file, made by the language's registered factory if any. */
public class PsiManager {
    private static final ExtensionPointName<FileViewProviderFactory> FACTORIES = new ExtensionPointName<>("com.intellij.lang.fileViewProviderFactory");
    private final Project project;
    private final Map<VirtualFile, FileViewProvider> providers = new ConcurrentHashMap<>();

    public PsiManager(Project project) { this.project = project; }

    public static PsiManager getInstance(Project project) { return project.getService(PsiManager.class); }

    public Project getProject() { return project; }

    public PsiFile findFile(VirtualFile file) {
        if (file == null || file.isDirectory() || !file.isValid()) return null;
        FileViewProvider provider = providers.computeIfAbsent(file, this::createViewProvider);
        return provider == null ? null : provider.getPsi(provider.getBaseLanguage());
    }

    private FileViewProvider createViewProvider(VirtualFile file) {
        // The file type is chosen here from the extension alone, whereas the platform's
        // FileTypeManager.getFileTypeByFile also weighs exact file names and patterns, content
        // detection and user overrides.
        FileType type = FileTypeManager.getInstance().getFileTypeByExtension(file.getExtension() == null ? "" : file.getExtension());
        if (!(type instanceof LanguageFileType)) return new FileViewProvider(this, file, PlainTextLanguage.INSTANCE) {
            @Override protected PsiFile createFile(Language target) { return new PsiPlainTextFileImpl(this); }
        };
        Language language = ((LanguageFileType) type).getLanguage();
        List<FileViewProviderFactory> factories = FACTORIES.forKey(language.getID());
        return factories.isEmpty()
            ? new FileViewProvider(this, file, language)
            : factories.get(0).createFileViewProvider(file, language, this, true);
    }
}
