// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.usages;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The usage views of a project; the one shown last is selected. */
public class UsageViewManager {
    private final List<View> views = new ArrayList<>();

    public UsageViewManager(Project project) { }

    public static UsageViewManager getInstance(Project project) { return project.getService(UsageViewManager.class); }

    /** The selected view, or null when none is open. */
    public synchronized UsageView getSelectedUsageView() { return views.isEmpty() ? null : views.get(views.size() - 1); }

    /** Opens a view with the usages and selects it; without openInNewTab it replaces the selected view. */
    public synchronized UsageView showUsages(UsageTarget[] targets, Usage[] usages, UsageViewPresentation presentation) {
        if (!presentation.isOpenInNewTab() && !views.isEmpty()) views.remove(views.size() - 1);
        View view = new View(targets, usages, presentation);
        views.add(view);
        return view;
    }

    private synchronized void remove(View view) { views.remove(view); }

    private final class View implements UsageView {
        private final List<UsageTarget> targets;
        private final Set<Usage> usages;
        private final UsageViewPresentation presentation;

        View(UsageTarget[] targets, Usage[] usages, UsageViewPresentation presentation) {
            this.targets = List.of(targets);
            this.usages = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(usages)));
            this.presentation = presentation;
        }

        @Override public Set<Usage> getUsages() { return usages; }

        @Override public int getUsagesCount() { return usages.size(); }

        @Override public void close() { remove(this); }

        @Override public String toString() { return presentation.getTabText() + " " + targets + ": " + usages.size() + " usage(s)"; }
    }
}
