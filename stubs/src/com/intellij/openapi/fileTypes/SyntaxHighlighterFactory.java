// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.rider.languages.fileTypes.csharp.CSharpLanguage;
import com.jetbrains.rider.languages.fileTypes.csharp.CSharpLexer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SyntaxHighlighterFactory {
    private static final Map<Language, SyntaxHighlighterFactory> FACTORIES = new ConcurrentHashMap<>();

    public abstract SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile);

    /** Registration entry point for the host runner (plugin.xml lang.syntaxHighlighterFactory). */
    public static void register(Language language, SyntaxHighlighterFactory factory) { FACTORIES.put(language, factory); }

    /** The highlighter from the factory registered for the language, else Rider's built-in one for C#, else null. */
    public static SyntaxHighlighter getSyntaxHighlighter(Language language, Project project, VirtualFile file) {
        SyntaxHighlighterFactory factory = FACTORIES.get(language);
        if (factory == null) return language == CSharpLanguage.INSTANCE ? CSharpLexer.HIGHLIGHTER : null;
        return factory.getSyntaxHighlighter(project, file);
    }
}
