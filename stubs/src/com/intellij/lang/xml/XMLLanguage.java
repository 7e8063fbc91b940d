// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.xml;

import com.intellij.lang.Language;

/** The XML language (id "XML"), the data language of Nool templates. */
public final class XMLLanguage extends Language {
    public static final XMLLanguage INSTANCE = new XMLLanguage();

    private XMLLanguage() { super("XML"); }
}
