// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiBuilder {
    Marker mark();
    boolean eof();
    void advanceLexer();
    IElementType getTokenType();
    String getTokenText();
    void error(String message);
    ASTNode getTreeBuilt();

    interface Marker {
        void done(IElementType type);
        void error(String message);
        void rollbackTo();
    }
}
