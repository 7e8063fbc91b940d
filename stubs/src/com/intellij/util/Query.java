// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.util;

import java.util.Collection;

public interface Query<T> {
    boolean forEach(Processor<? super T> consumer);
    Collection<T> findAll();
}
