// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

/** The language of files no installed language claims (here e.g. C# files, whose plug-in is not part of the stand-in). */
public final class PlainTextLanguage extends Language {
    public static final PlainTextLanguage INSTANCE = new PlainTextLanguage();

    private PlainTextLanguage() { super("TEXT"); }
}
