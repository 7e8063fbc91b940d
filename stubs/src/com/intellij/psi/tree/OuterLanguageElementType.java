// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.Language;

/** Marks template text that stands outside the data language's tree. */
public class OuterLanguageElementType extends IElementType {
    public OuterLanguageElementType(String debugName, Language language) { super(debugName, language); }
}
