// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataMap;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.DataSnapshot;
import com.intellij.openapi.actionSystem.UiDataRule;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;

import javax.swing.JComponent;
import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Data contexts of UI components. A component inside an editor (found through the editor's content
 * component) supplies EDITOR, PROJECT, VIRTUAL_FILE and PSI_FILE; keys it lacks are asked of the
 * registered UiDataRules.
 */
public class DataManager {
    private static final DataManager INSTANCE = new DataManager();
    private static final List<UiDataRule> RULES = new CopyOnWriteArrayList<>();

    public static DataManager getInstance() { return INSTANCE; }

    /** Registration entry point for the host runner (plugin.xml uiDataRule). */
    public static void registerUiDataRule(UiDataRule rule) { RULES.add(rule); }

    /**
     * The walk stops at the first component whose EDITOR client property holds an Editor, and only
     * EDITOR, PROJECT, PSI_FILE and VIRTUAL_FILE are filled. The platform's DataManager also
     * gathers data that components along the hierarchy provide themselves; this stub never asks
     * them.
     */
    public DataContext getDataContext(Component component) {
        Map<DataKey<?>, Object> base = new HashMap<>();
        for (Component c = component; c != null; c = c.getParent()) {
            Object editor = c instanceof JComponent ? ((JComponent) c).getClientProperty(CommonDataKeys.EDITOR) : null;
            if (editor instanceof Editor) {
                Editor e = (Editor) editor;
                base.put(CommonDataKeys.EDITOR, e);
                if (e.getProject() != null) {
                    base.put(CommonDataKeys.PROJECT, e.getProject());
                    Object psiFile = PsiDocumentManager.getInstance(e.getProject()).getPsiFile(e.getDocument());
                    if (psiFile != null) base.put(CommonDataKeys.PSI_FILE, psiFile);
                }
                if (e.getVirtualFile() != null) base.put(CommonDataKeys.VIRTUAL_FILE, e.getVirtualFile());
                break;
            }
        }
        return new UiDataContext(base);
    }

    private static final class UiDataContext implements DataContext {
        private final Map<DataKey<?>, Object> base;
        private final Set<DataKey<?>> computing = new HashSet<>();

        UiDataContext(Map<DataKey<?>, Object> base) { this.base = base; }

        @SuppressWarnings("unchecked")
        @Override public synchronized <T> T getData(DataKey<T> key) {
            if (base.containsKey(key)) return (T) base.get(key);
            if (!computing.add(key)) return null;
            try {
                DataSnapshot snapshot = new DataSnapshot() {
                    // Rules see only the editor-derived keys in their snapshot. In the platform,
                    // the snapshot also carries the data that UI components put into their data
                    // sinks.
                    @Override public <V> V get(DataKey<V> k) { return (V) base.get(k); }
                };
                DataMap data = new DataMap() {
                    @Override public <V> V get(DataKey<V> k) { return getData(k); }
                };
                for (UiDataRule rule : RULES) {
                    Map<DataKey<?>, Function<DataMap, ?>> lazy = new HashMap<>();
                    rule.uiDataSnapshot(new DataSink() {
                        @Override public <V> void lazyValue(DataKey<V> k, Function<DataMap, V> compute) { lazy.put(k, compute); }
                    }, snapshot);
                    Function<DataMap, ?> compute = lazy.get(key);
                    Object value = compute == null ? null : compute.apply(data);
                    if (value != null) return (T) value;
                }
                return null;
            } finally {
                computing.remove(key);
            }
        }
    }
}
