// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.usages;

/** Titles and flags of a usage view. */
public class UsageViewPresentation {
    private String tabText;
    private String toolwindowTitle;
    private String scopeText;
    private String codeUsagesString;
    private boolean codeUsages;
    private boolean openInNewTab;

    public String getTabText() { return tabText; }
    public void setTabText(String tabText) { this.tabText = tabText; }

    public String getToolwindowTitle() { return toolwindowTitle; }
    public void setToolwindowTitle(String toolwindowTitle) { this.toolwindowTitle = toolwindowTitle; }

    public String getScopeText() { return scopeText; }
    public void setScopeText(String scopeText) { this.scopeText = scopeText; }

    public String getCodeUsagesString() { return codeUsagesString; }
    public void setCodeUsagesString(String codeUsagesString) { this.codeUsagesString = codeUsagesString; }

    public boolean isCodeUsages() { return codeUsages; }
    public void setCodeUsages(boolean codeUsages) { this.codeUsages = codeUsages; }

    public boolean isOpenInNewTab() { return openInNewTab; }
    public void setOpenInNewTab(boolean openInNewTab) { this.openInNewTab = openInNewTab; }
}
