// Stand-in for the IntelliJ Platform API (host IDE not available here): what a disposed project's services throw when asked
// for; a cancellation, so a coroutine still running for the closed project ends quietly.
package com.intellij.openapi.util;

import java.util.concurrent.CancellationException;

public class AlreadyDisposedException extends CancellationException {
    public AlreadyDisposedException(String message) { super(message); }
}
