/*
 * Parser shared by the style languages that consumes all lexer tokens and wraps them in a single
 * root node.
 */
package com.valdano.nool

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.psi.tree.IElementType

/**
 * Flat parser: places every token directly under the root node without
 * building any further structure.
 */
internal object NoolStyleFlatParser : PsiParser {
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        val rootMarker = builder.mark()
        while (!builder.eof()) {
            builder.advanceLexer()
        }
        // done must come after the loop so the root spans every token. An empty file still gets a
        // root with no children.
        rootMarker.done(root)
        return builder.treeBuilt
    }
}
