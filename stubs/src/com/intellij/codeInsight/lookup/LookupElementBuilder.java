// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.swing.Icon;

/** Immutable lookup element; every with* call returns a changed copy. */
public final class LookupElementBuilder extends LookupElement {
    private final String lookupString;
    private final Set<String> allLookupStrings;
    private final String presentableText;
    private final String typeText;
    private final boolean typeGrayed;
    private final Icon icon;
    private final InsertHandler<LookupElement> insertHandler;

    private LookupElementBuilder(String lookupString, Set<String> allLookupStrings, String presentableText,
                                 String typeText, boolean typeGrayed, Icon icon, InsertHandler<LookupElement> insertHandler) {
        this.lookupString = lookupString;
        this.allLookupStrings = allLookupStrings;
        this.presentableText = presentableText;
        this.typeText = typeText;
        this.typeGrayed = typeGrayed;
        this.icon = icon;
        this.insertHandler = insertHandler;
    }

    public static LookupElementBuilder create(String lookupString) {
        return new LookupElementBuilder(lookupString, Set.of(lookupString), lookupString, null, false, null, null);
    }

    public LookupElementBuilder withPresentableText(String text) {
        return new LookupElementBuilder(lookupString, allLookupStrings, text, typeText, typeGrayed, icon, insertHandler);
    }

    public LookupElementBuilder withTypeText(String text, boolean grayed) {
        return new LookupElementBuilder(lookupString, allLookupStrings, presentableText, text, grayed, icon, insertHandler);
    }

    public LookupElementBuilder withIcon(Icon icon) {
        return new LookupElementBuilder(lookupString, allLookupStrings, presentableText, typeText, typeGrayed, icon, insertHandler);
    }

    public LookupElementBuilder withLookupString(String another) {
        Set<String> strings = new LinkedHashSet<>(allLookupStrings);
        strings.add(another);
        return new LookupElementBuilder(lookupString, Set.copyOf(strings), presentableText, typeText, typeGrayed, icon, insertHandler);
    }

    public LookupElementBuilder withInsertHandler(InsertHandler<LookupElement> handler) {
        return new LookupElementBuilder(lookupString, allLookupStrings, presentableText, typeText, typeGrayed, icon, handler);
    }

    @Override
    public String getLookupString() {
        return lookupString;
    }

    @Override
    public Set<String> getAllLookupStrings() {
        return allLookupStrings;
    }

    @Override
    public void handleInsert(InsertionContext context) {
        if (insertHandler != null) insertHandler.handleInsert(context, this);
    }

    public String getPresentableText() {
        return presentableText;
    }

    public String getTypeText() {
        return typeText;
    }

    public Icon getIcon() {
        return icon;
    }
}
