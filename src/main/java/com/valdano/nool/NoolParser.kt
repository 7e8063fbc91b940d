/*
 * Builds the Nool PSI tree from the tokens the lexer produces.
 */
package com.valdano.nool

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.psi.tree.IElementType

/** Parses Nool files as flat text under a single root node. */
object NoolParser : PsiParser {
    /**
     * Consumes every token without opening child markers, then closes the root over them, so even
     * empty input yields a root node.
     */
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        val rootMarker = builder.mark()
        while (!builder.eof()) builder.advanceLexer()
        rootMarker.done(root)
        return builder.treeBuilt
    }
}
