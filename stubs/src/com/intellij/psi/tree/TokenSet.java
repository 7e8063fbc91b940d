// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.tree;

import java.util.Set;

public final class TokenSet {
    public static final TokenSet EMPTY = new TokenSet(Set.of());
    private final Set<IElementType> types;

    private TokenSet(Set<IElementType> types) { this.types = types; }

    public static TokenSet create(IElementType... types) { return new TokenSet(Set.of(types)); }

    public boolean contains(IElementType type) { return type != null && types.contains(type); }
}
