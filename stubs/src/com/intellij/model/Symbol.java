// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.model;

/** Something code can declare and refer to. */
public interface Symbol {
    Pointer<? extends Symbol> createPointer();
}
