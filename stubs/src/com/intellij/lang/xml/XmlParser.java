// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.xml;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.xml.parsing.XmlParserBundle;

import java.util.ArrayDeque;
import java.util.Deque;

/** Builds tags, attributes, values, text and comments from the XML tokens. */
public final class XmlParser implements PsiParser {
    @Override public ASTNode parse(IElementType root, PsiBuilder builder) {
        // Tags, text and comments go directly under the file node in this stub; the platform XML
        // parser places an XML_DOCUMENT node, with its prolog, between the file and its content.
        PsiBuilder.Marker file = builder.mark();
        Deque<String> open = new ArrayDeque<>();
        while (!builder.eof()) {
            if (!content(builder, open)) strayEndTag(builder);
        }
        file.done(root);
        return builder.getTreeBuilt();
    }

    /** Parses one content item; false when an end tag is next. */
    private static boolean content(PsiBuilder b, Deque<String> open) {
        IElementType t = b.getTokenType();
        if (t == XmlTokenType.XML_END_TAG_START) return false;
        if (t == XmlTokenType.XML_START_TAG_START) tag(b, open);
        else if (t == XmlTokenType.XML_COMMENT_START) comment(b);
        else if (t == XmlTokenType.XML_DATA_CHARACTERS) text(b);
        else b.advanceLexer();
        return true;
    }

    private static void text(PsiBuilder b) {
        PsiBuilder.Marker m = b.mark();
        while (!b.eof() && (b.getTokenType() == XmlTokenType.XML_DATA_CHARACTERS || b.getTokenType() == TokenType.WHITE_SPACE)) b.advanceLexer();
        m.done(XmlElementType.XML_TEXT);
    }

    private static void comment(PsiBuilder b) {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        if (b.getTokenType() == XmlTokenType.XML_COMMENT_CHARACTERS) b.advanceLexer();
        if (b.getTokenType() == XmlTokenType.XML_COMMENT_END) b.advanceLexer();
        else b.error(XmlParserBundle.message("xml.parsing.unclosed.comment"));
        m.done(XmlElementType.XML_COMMENT);
    }

    private static void skipWhitespace(PsiBuilder b) {
        while (b.getTokenType() == TokenType.WHITE_SPACE) b.advanceLexer();
    }

    private static void strayEndTag(PsiBuilder b) {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        while (!b.eof() && b.getTokenType() != XmlTokenType.XML_TAG_END
            && b.getTokenType() != XmlTokenType.XML_START_TAG_START && b.getTokenType() != XmlTokenType.XML_END_TAG_START) b.advanceLexer();
        if (b.getTokenType() == XmlTokenType.XML_TAG_END) b.advanceLexer();
        m.error(XmlParserBundle.message("xml.parsing.closing.tag.matches.nothing"));
    }

    private static void tag(PsiBuilder b, Deque<String> open) {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        if (b.getTokenType() != XmlTokenType.XML_NAME) {
            b.error(XmlParserBundle.message("xml.parsing.tag.name.expected"));
            m.done(XmlElementType.XML_TAG);
            return;
        }
        String name = b.getTokenText();
        b.advanceLexer();
        while (true) {
            skipWhitespace(b);
            IElementType t = b.getTokenType();
            if (t == XmlTokenType.XML_NAME) attribute(b);
            else if (t == XmlTokenType.XML_EQ || t == XmlTokenType.XML_BAD_CHARACTER
                || t == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) {
                PsiBuilder.Marker bad = b.mark();
                if (t == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) value(b); else b.advanceLexer();
                bad.error(XmlParserBundle.message("xml.parsing.tag.start.is.not.closed"));
            } else break;
        }
        if (b.getTokenType() == XmlTokenType.XML_EMPTY_ELEMENT_END) {
            b.advanceLexer();
            m.done(XmlElementType.XML_TAG);
            return;
        }
        if (b.getTokenType() != XmlTokenType.XML_TAG_END) {
            b.error(XmlParserBundle.message("xml.parsing.tag.start.is.not.closed"));
            m.done(XmlElementType.XML_TAG);
            return;
        }
        b.advanceLexer();
        open.push(name);
        try {
            while (!b.eof()) {
                if (content(b, open)) continue;
                // An end tag: ours, an enclosing tag's, or one that matches nothing.
                String closing = endTagName(b);
                if (name.equals(closing)) {
                    b.advanceLexer();
                    b.advanceLexer();
                    skipWhitespace(b);
                    if (b.getTokenType() == XmlTokenType.XML_TAG_END) b.advanceLexer();
                    else b.error(XmlParserBundle.message("xml.parsing.tag.start.is.not.closed"));
                    m.done(XmlElementType.XML_TAG);
                    return;
                }
                if (closing != null && open.contains(closing)) break;
                strayEndTag(b);
            }
            b.error(XmlParserBundle.message("xml.parsing.named.element.is.not.closed", name));
            m.done(XmlElementType.XML_TAG);
        } finally {
            open.pop();
        }
    }

    /** The name after the "</" at the current token, or null. */
    private static String endTagName(PsiBuilder b) {
        PsiBuilder.Marker probe = b.mark();
        b.advanceLexer();
        String name = b.getTokenType() == XmlTokenType.XML_NAME ? b.getTokenText() : null;
        probe.rollbackTo();
        return name;
    }

    private static void attribute(PsiBuilder b) {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        if (b.getTokenType() == XmlTokenType.XML_EQ) {
            b.advanceLexer();
            skipWhitespace(b);
            if (b.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) value(b);
            else b.error(XmlParserBundle.message("xml.parsing.attribute.value.expected"));
        } else {
            b.error(XmlParserBundle.message("xml.parsing.expected.attribute.eq.sign"));
        }
        m.done(XmlElementType.XML_ATTRIBUTE);
    }

    private static void value(PsiBuilder b) {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        if (b.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN) b.advanceLexer();
        if (b.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER) b.advanceLexer();
        else b.error(XmlParserBundle.message("xml.parsing.unclosed.attribute.value"));
        m.done(XmlElementType.XML_ATTRIBUTE_VALUE);
    }
}
