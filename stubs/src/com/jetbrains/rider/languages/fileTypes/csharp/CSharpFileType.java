// Stand-in for Rider's C# frontend (Rider not available here): the C# file type, built in for the cs extension.
package com.jetbrains.rider.languages.fileTypes.csharp;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

/** The file type of .cs files, of the C# language. */
public final class CSharpFileType extends LanguageFileType {
    public static final CSharpFileType INSTANCE = new CSharpFileType();

    private CSharpFileType() { super(CSharpLanguage.INSTANCE); }

    @Override public String getName() { return "C#"; }
    @Override public String getDescription() { return "C#"; }
    @Override public String getDefaultExtension() { return "cs"; }
    @Override public Icon getIcon() { return null; }
}
