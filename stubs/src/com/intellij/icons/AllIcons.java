// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.icons;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/** Blank 16x16 placeholders: the platform's icon images are not available here. */
public final class AllIcons {
    private AllIcons() { }

    private static Icon blank(String name) {
        return new Icon() {
            @Override public void paintIcon(Component c, Graphics g, int x, int y) { }
            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }
            @Override public String toString() { return name; }
        };
    }

    public static final class Nodes {
        private Nodes() { }

        public static final Icon Class = blank("Nodes.Class");
        public static final Icon Constant = blank("Nodes.Constant");
        public static final Icon Enum = blank("Nodes.Enum");
        public static final Icon Field = blank("Nodes.Field");
        public static final Icon Folder = blank("Nodes.Folder");
        public static final Icon Function = blank("Nodes.Function");
        public static final Icon Interface = blank("Nodes.Interface");
        public static final Icon Method = blank("Nodes.Method");
        public static final Icon Module = blank("Nodes.Module");
        public static final Icon Parameter = blank("Nodes.Parameter");
        public static final Icon Property = blank("Nodes.Property");
        public static final Icon Variable = blank("Nodes.Variable");
    }

    public static final class FileTypes {
        private FileTypes() { }

        public static final Icon Text = blank("FileTypes.Text");
    }
}
