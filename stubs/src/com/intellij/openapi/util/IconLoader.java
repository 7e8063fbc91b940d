// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IconLoader {
    private IconLoader() { }

    /** Loads the icon from the owner's class path; a missing resource is an error. SVG is not rendered: its icon is blank, sized from the file. */
    public static Icon getIcon(String path, Class<?> owner) {
        URL url = owner.getResource(path);
        if (url == null) throw new IllegalStateException("Icon cannot be found: " + path);
        if (!path.endsWith(".svg")) return new ImageIcon(url);
        String svg;
        try (InputStream in = url.openStream()) {
            svg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int width = svgSize(svg, "width"), height = svgSize(svg, "height");
        return new Icon() {
            @Override public void paintIcon(Component c, Graphics g, int x, int y) { }
            @Override public int getIconWidth() { return width; }
            @Override public int getIconHeight() { return height; }
        };
    }

    private static int svgSize(String svg, String attribute) {
        Matcher m = Pattern.compile("<svg\\b[^>]*?\\s" + attribute + "=\"(\\d+)").matcher(svg);
        return m.find() ? Integer.parseInt(m.group(1)) : 16;
    }
}
