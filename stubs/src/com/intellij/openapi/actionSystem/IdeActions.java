// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

public final class IdeActions {
    private IdeActions() { }

    public static final String ACTION_GOTO_DECLARATION = "GotoDeclaration";
    public static final String ACTION_FIND_USAGES = "FindUsages";
    public static final String ACTION_QUICK_JAVADOC = "QuickJavaDoc";
}
