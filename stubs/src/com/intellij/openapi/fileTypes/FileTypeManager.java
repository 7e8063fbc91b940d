// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileTypes;

import com.jetbrains.rider.languages.fileTypes.csharp.CSharpFileType;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** File types by extension (case-insensitive): Rider's built-in C# type, then register, as plugin.xml fileType entries would. */
public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();

    private final Map<String, FileType> byExtension = new ConcurrentHashMap<>();

    private FileTypeManager() { byExtension.put("cs", CSharpFileType.INSTANCE); }

    public static FileTypeManager getInstance() { return INSTANCE; }

    /** Registration entry point for the host runner: maps the extensions (default: the type's default extension). */
    public static void register(FileType fileType, String... extensions) {
        String[] keys = extensions.length == 0 ? new String[]{fileType.getDefaultExtension()} : extensions;
        for (String extension : keys) INSTANCE.byExtension.put(extension.toLowerCase(Locale.ROOT), fileType);
    }

    public FileType getFileTypeByExtension(String extension) {
        return byExtension.getOrDefault(extension.toLowerCase(Locale.ROOT), UnknownFileType.INSTANCE);
    }
}
