// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import java.util.Set;

public abstract class LookupElement {
    public abstract String getLookupString();

    public Set<String> getAllLookupStrings() {
        return Set.of(getLookupString());
    }

    public boolean isValid() {
        return true;
    }

    /** Called after the lookup string was inserted. */
    public void handleInsert(InsertionContext context) {
    }

    /** This element viewed as the given class, or null. */
    public <T> T as(Class<T> aClass) {
        return aClass.isInstance(this) ? aClass.cast(this) : null;
    }
}
