// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileChooser;

/** What a file chooser may pick. */
public class FileChooserDescriptor {
    private final boolean chooseFiles;
    private final boolean chooseFolders;

    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
    }

    public boolean isChooseFiles() { return chooseFiles; }

    public boolean isChooseFolders() { return chooseFolders; }
}
