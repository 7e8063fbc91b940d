// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

public abstract class Lexer {
    public abstract void start(CharSequence buffer, int startOffset, int endOffset, int initialState);
    public abstract int getState();
    public abstract IElementType getTokenType();
    public abstract int getTokenStart();
    public abstract int getTokenEnd();
    public abstract void advance();
    public abstract CharSequence getBufferSequence();
    public abstract int getBufferEnd();

    /** Lexes the whole text from state 0. */
    public void start(CharSequence buffer) { start(buffer, 0, buffer.length(), 0); }

    public String getTokenText() { return getBufferSequence().subSequence(getTokenStart(), getTokenEnd()).toString(); }
}
