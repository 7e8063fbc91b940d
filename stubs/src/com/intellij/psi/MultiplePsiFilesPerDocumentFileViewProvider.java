// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

/** A view provider whose subclass names its languages and builds each language's file. */
public abstract class MultiplePsiFilesPerDocumentFileViewProvider extends FileViewProvider {
    protected MultiplePsiFilesPerDocumentFileViewProvider(PsiManager manager, VirtualFile file, boolean eventSystemEnabled) {
        super(manager, file, null);
    }

    @Override public abstract Language getBaseLanguage();

    @Override public abstract Set<Language> getLanguages();

    @Override protected abstract PsiFile createFile(Language lang);

    protected abstract MultiplePsiFilesPerDocumentFileViewProvider cloneInner(VirtualFile fileCopy);
}
