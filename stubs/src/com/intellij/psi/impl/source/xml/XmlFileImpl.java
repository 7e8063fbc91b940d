// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.lang.xml.XmlFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.xml.XmlFile;

public class XmlFileImpl extends PsiFileBase implements XmlFile {
    public XmlFileImpl(FileViewProvider viewProvider) { super(viewProvider, XMLLanguage.INSTANCE); }

    @Override public FileType getFileType() { return XmlFileType.INSTANCE; }

    @Override public String toString() { return "XmlFile:" + getName(); }
}
