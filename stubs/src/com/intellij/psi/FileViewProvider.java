// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The PSI files of one virtual file: one tree per language, all over the file's document. */
public class FileViewProvider extends UserDataHolderBase {
    private final PsiManager manager;
    private final VirtualFile file;
    private final Language language;
    private final Map<Language, PsiFile> files = new ConcurrentHashMap<>();

    public FileViewProvider(PsiManager manager, VirtualFile file, Language language) {
        this.manager = manager;
        this.file = file;
        this.language = language;
    }

    public PsiManager getManager() { return manager; }

    public VirtualFile getVirtualFile() { return file; }

    public Document getDocument() { return FileDocumentManager.getInstance().getDocument(file); }

    /** The text every tree is parsed from. */
    public CharSequence getContents() {
        Document document = getDocument();
        // A file with no document gives empty contents in this stub, whereas the IntelliJ
        // Platform's view providers load the text from the virtual file itself.
        return document == null ? "" : document.getCharsSequence();
    }

    public Language getBaseLanguage() { return language; }

    public Set<Language> getLanguages() { return Set.of(getBaseLanguage()); }

    public PsiFile getPsi(Language target) {
        if (!getLanguages().contains(target)) return null;
        PsiFile psi = files.get(target);
        if (psi == null) {
            psi = createFile(target);
            if (psi != null) files.put(target, psi);
        }
        return psi;
    }

    public List<PsiFile> getAllFiles() {
        List<PsiFile> all = new ArrayList<>();
        PsiFile base = getPsi(getBaseLanguage());
        if (base != null) all.add(base);
        for (Language other : getLanguages()) {
            PsiFile psi = other == getBaseLanguage() ? null : getPsi(other);
            if (psi != null) all.add(psi);
        }
        return all;
    }

    protected PsiFile createFile(Language target) {
        ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(target);
        return definition == null ? null : definition.createFile(this);
    }
}
