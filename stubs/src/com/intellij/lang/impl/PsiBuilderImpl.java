// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.PsiErrorElementImpl;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

/**
 * Runs a parser over the lexer's tokens and records what it does (markers opened, tokens taken, markers
 * closed); the tree is replayed from that record. Whitespace tokens are skipped for the parser and bound to
 * the node open when the next token or marker comes, so trailing whitespace stays outside closed markers.
 */
public final class PsiBuilderImpl implements PsiBuilder {
    private final CharSequence text;
    private final ParserDefinition definition;
    private final Function<ASTNode, PsiElement> composites;
    private final List<IElementType> types = new ArrayList<>();
    private final List<int[]> ranges = new ArrayList<>();
    private final List<Object[]> events = new ArrayList<>();
    private int current;

    public PsiBuilderImpl(ParserDefinition definition, Lexer lexer, CharSequence text, Function<ASTNode, PsiElement> composites) {
        this.text = text;
        this.definition = definition;
        this.composites = composites;
        for (lexer.start(text); lexer.getTokenType() != null; lexer.advance()) {
            types.add(lexer.getTokenType());
            ranges.add(new int[] {lexer.getTokenStart(), lexer.getTokenEnd()});
        }
        skipWhitespace();
    }

    /**
     * Only the definition's whitespace tokens are skipped here; the IntelliJ Platform builder also
     * skips the definition's comment tokens, so there the parser never sees them, while in this
     * stub they reach the parser as ordinary tokens.
     */
    private void skipWhitespace() {
        while (current < types.size() && definition.getWhitespaceTokens().contains(types.get(current))) current++;
    }

    @Override public Marker mark() {
        MarkerImpl marker = new MarkerImpl(current, events.size());
        events.add(new Object[] {"start", marker, current});
        return marker;
    }

    @Override public boolean eof() { return current >= types.size(); }

    @Override public void advanceLexer() {
        if (eof()) return;
        events.add(new Object[] {"token", current});
        current++;
        skipWhitespace();
    }

    @Override public IElementType getTokenType() { return eof() ? null : types.get(current); }

    @Override public String getTokenText() {
        return eof() ? null : text.subSequence(ranges.get(current)[0], ranges.get(current)[1]).toString();
    }

    @Override public void error(String message) { mark().error(message); }

    @Override public ASTNode getTreeBuilt() {
        Deque<ASTNode> open = new ArrayDeque<>();
        ASTNode root = null;
        int emitted = 0;
        for (Object[] event : events) {
            String kind = (String) event[0];
            if (kind.equals("token")) {
                int index = (Integer) event[1];
                for (; emitted <= index && !open.isEmpty(); emitted++) open.peek().addChild(leaf(emitted));
            } else if (kind.equals("start")) {
                MarkerImpl marker = (MarkerImpl) event[1];
                if (marker.type == null) continue;
                int at = (Integer) event[2];
                for (; emitted < at && !open.isEmpty(); emitted++) open.peek().addChild(leaf(emitted));
                int offset = at < ranges.size() ? ranges.get(at)[0] : text.length();
                if (open.isEmpty()) offset = 0;
                String message = marker.message;
                ASTNode node = new ASTNode(marker.type, text, offset, offset,
                    message == null ? composites : n -> new PsiErrorElementImpl(n, message));
                if (!open.isEmpty()) open.peek().addChild(node);
                open.push(node);
            } else {
                root = open.pop();
                if (open.isEmpty()) for (; emitted < types.size(); emitted++) root.addChild(leaf(emitted));
            }
        }
        return root;
    }

    private ASTNode leaf(int index) {
        // Every leaf gets an ASTWrapperPsiElement as its PSI in this stub, whereas the IntelliJ
        // Platform gives leaf tokens leaf PSI elements rather than composite wrappers.
        return new ASTNode(types.get(index), text, ranges.get(index)[0], ranges.get(index)[1], ASTWrapperPsiElement::new);
    }

    private final class MarkerImpl implements Marker {
        private final int token;
        private final int event;
        private IElementType type;
        private String message;

        private MarkerImpl(int token, int event) {
            this.token = token;
            this.event = event;
        }

        @Override public void done(IElementType type) {
            this.type = type;
            events.add(new Object[] {"done", this});
        }

        @Override public void error(String message) {
            this.message = message;
            done(TokenType.ERROR_ELEMENT);
        }

        @Override public void rollbackTo() {
            events.subList(event, events.size()).clear();
            current = token;
        }
    }
}
