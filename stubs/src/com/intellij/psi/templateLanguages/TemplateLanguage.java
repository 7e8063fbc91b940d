// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.templateLanguages;

/** Marks a language whose files carry a second, data-language tree. */
public interface TemplateLanguage { }
