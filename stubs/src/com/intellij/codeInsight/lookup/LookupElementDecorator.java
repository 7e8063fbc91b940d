// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import java.util.Set;

/** Wraps a lookup element; everything not overridden goes to the delegate. */
public abstract class LookupElementDecorator<T extends LookupElement> extends LookupElement {
    private final T delegate;

    protected LookupElementDecorator(T delegate) {
        this.delegate = delegate;
    }

    public T getDelegate() {
        return delegate;
    }

    @Override
    public String getLookupString() {
        return delegate.getLookupString();
    }

    @Override
    public Set<String> getAllLookupStrings() {
        return delegate.getAllLookupStrings();
    }

    @Override
    public boolean isValid() {
        return delegate.isValid();
    }

    @Override
    public void handleInsert(InsertionContext context) {
        delegate.handleInsert(context);
    }

    @Override
    public <C> C as(Class<C> aClass) {
        C self = super.as(aClass);
        return self != null ? self : delegate.as(aClass);
    }
}
