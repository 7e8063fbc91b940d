// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.xml;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

/** The XML file type, carried by XML PSI files. */
public final class XmlFileType extends LanguageFileType {
    public static final XmlFileType INSTANCE = new XmlFileType();

    private XmlFileType() { super(XMLLanguage.INSTANCE); }

    @Override public String getName() { return "XML"; }
    @Override public String getDescription() { return "XML"; }
    @Override public String getDefaultExtension() { return "xml"; }
    @Override public Icon getIcon() { return null; }
}
