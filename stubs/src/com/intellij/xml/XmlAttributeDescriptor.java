// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlElement;

public interface XmlAttributeDescriptor {
    String getName();
    String getName(PsiElement context);
    PsiElement getDeclaration();
    void init(PsiElement element);
    boolean isRequired();
    boolean isFixed();
    boolean hasIdType();
    boolean hasIdRefType();
    String getDefaultValue();
    boolean isEnumerated();
    String[] getEnumeratedValues();
    /** An error message for the value, or null when it is valid. */
    String validateValue(XmlElement context, String value);
}
