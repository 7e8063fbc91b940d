// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.markdown.utils.doc;

import com.intellij.openapi.project.Project;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Renders documentation markdown to HTML: fenced code, paragraphs, inline code, links, bold and italics. */
public final class DocMarkdownToHtmlConverter {
    private static final Pattern INLINE =
        Pattern.compile("`([^`]+)`|\\[([^\\]]*)\\]\\(([^)\\s]+)\\)|\\*\\*([^*]+)\\*\\*|\\*([^*]+)\\*");

    private DocMarkdownToHtmlConverter() {
    }

    /**
     * The project is ignored, and markdown beyond the subset named above, such as headings, lists
     * or tables, which the platform renders, falls into plain paragraph text here.
     */
    public static String convert(Project project, String markdown) {
        StringBuilder html = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        boolean inCode = false;
        for (String line : markdown.split("\r?\n", -1)) {
            if (line.trim().startsWith("```")) {
                flush(html, paragraph);
                html.append(inCode ? "</code></pre>" : "<pre><code>");
                inCode = !inCode;
            } else if (inCode) {
                html.append(escape(line)).append('\n');
            } else if (line.isBlank()) {
                flush(html, paragraph);
            } else {
                if (paragraph.length() > 0) paragraph.append(' ');
                paragraph.append(line.trim());
            }
        }
        if (inCode) html.append("</code></pre>");
        flush(html, paragraph);
        return html.toString();
    }

    private static void flush(StringBuilder html, StringBuilder paragraph) {
        if (paragraph.length() == 0) return;
        html.append("<p>").append(inline(paragraph.toString())).append("</p>");
        paragraph.setLength(0);
    }

    private static String inline(String text) {
        StringBuilder out = new StringBuilder();
        Matcher m = INLINE.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(escape(text.substring(last, m.start())));
            if (m.group(1) != null) out.append("<code>").append(escape(m.group(1))).append("</code>");
            else if (m.group(3) != null) out.append("<a href=\"").append(escape(m.group(3))).append("\">").append(inline(m.group(2))).append("</a>");
            else if (m.group(4) != null) out.append("<b>").append(inline(m.group(4))).append("</b>");
            else out.append("<i>").append(inline(m.group(5))).append("</i>");
            last = m.end();
        }
        return out.append(escape(text.substring(last))).toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
