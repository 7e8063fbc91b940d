// Stand-in for Rider's C# frontend (Rider not available here): the C# language (id "C#") of .cs files.
package com.jetbrains.rider.languages.fileTypes.csharp;

import com.intellij.lang.Language;

/** Rider's C# language; its files get the plain PSI of CSharpParserDefinition. */
public final class CSharpLanguage extends Language {
    public static final CSharpLanguage INSTANCE = new CSharpLanguage();

    private CSharpLanguage() { super("C#"); }
}
