// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package org.jetbrains.concurrency;

import java.util.function.Function;

public interface Promise<T> {
    <R> Promise<R> then(Function<? super T, ? extends R> done);
}
