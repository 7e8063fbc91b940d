// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.xml.parsing;

import java.text.MessageFormat;
import java.util.Map;

/** Messages of the XML parser. */
public final class XmlParserBundle {
    private static final Map<String, String> MESSAGES = Map.of(
        "xml.parsing.expected.attribute.eq.sign", "'=' expected",
        "xml.parsing.attribute.value.expected", "Attribute value expected",
        "xml.parsing.unclosed.attribute.value", "Unclosed attribute value",
        "xml.parsing.tag.name.expected", "Tag name expected",
        "xml.parsing.tag.start.is.not.closed", "Tag start is not closed",
        "xml.parsing.named.element.is.not.closed", "Element {0} is not closed",
        "xml.parsing.closing.tag.matches.nothing", "Closing tag matches nothing",
        "xml.parsing.unclosed.comment", "Unclosed comment"
    );

    private XmlParserBundle() { }

    public static String message(String key, Object... params) {
        String pattern = MESSAGES.get(key);
        if (pattern == null) throw new IllegalArgumentException("No XML parser message " + key);
        return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
    }
}
