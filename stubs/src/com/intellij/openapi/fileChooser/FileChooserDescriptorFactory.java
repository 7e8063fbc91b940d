// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileChooser;

public final class FileChooserDescriptorFactory {
    private FileChooserDescriptorFactory() { }

    public static FileChooserDescriptor singleFile() { return new FileChooserDescriptor(true, false); }

    public static FileChooserDescriptor singleDir() { return new FileChooserDescriptor(false, true); }
}
