// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.execution;

public class ExecutionException extends Exception {
    public ExecutionException(String message, Throwable cause) { super(message, cause); }
}
