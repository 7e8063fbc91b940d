// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.ide;

import java.awt.datatransfer.Transferable;

/** In-memory clipboard (no system clipboard in the stand-in host). */
public class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();
    private volatile Transferable contents;

    public static CopyPasteManager getInstance() { return INSTANCE; }

    public void setContents(Transferable content) { contents = content; }

    public Transferable getContents() { return contents; }
}
