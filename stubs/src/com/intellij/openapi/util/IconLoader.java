// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

public final class IconLoader {
    private IconLoader() { }

    /** Raster resources load as images; anything else (e.g. SVG) becomes a blank 16x16 icon. */
    public static Icon getIcon(String path, Class<?> owner) {
        URL url = owner.getResource(path);
        if (url != null && !path.endsWith(".svg")) return new ImageIcon(url);
        return new Icon() {
            @Override public void paintIcon(Component c, Graphics g, int x, int y) { }
            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }
        };
    }
}
