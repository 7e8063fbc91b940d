// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.templateLanguages;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;

public interface TemplateLanguageFileViewProvider {
    Language getTemplateDataLanguage();
    IElementType getContentElementType(Language language);
}
