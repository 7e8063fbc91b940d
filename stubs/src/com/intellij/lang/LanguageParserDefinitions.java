// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang;

import com.intellij.lang.xml.XMLLanguage;
import com.intellij.lang.xml.XMLParserDefinition;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.rider.languages.fileTypes.csharp.CSharpLanguage;
import com.jetbrains.rider.languages.fileTypes.csharp.CSharpParserDefinition;

import java.util.List;

/** Parser definitions by language: plugin.xml lang.parserDefinition entries, then the host's XML and Rider's C# ones. */
public final class LanguageParserDefinitions {
    public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();
    private static final ExtensionPointName<ParserDefinition> EP_NAME = new ExtensionPointName<>("com.intellij.lang.parserDefinition");
    private final ParserDefinition xml = new XMLParserDefinition();
    private final ParserDefinition csharp = new CSharpParserDefinition();

    private LanguageParserDefinitions() { }

    public ParserDefinition forLanguage(Language language) {
        List<ParserDefinition> registered = EP_NAME.forKey(language.getID());
        if (!registered.isEmpty()) return registered.get(0);
        if (language == CSharpLanguage.INSTANCE) return csharp;
        return language == XMLLanguage.INSTANCE ? xml : null;
    }
}
