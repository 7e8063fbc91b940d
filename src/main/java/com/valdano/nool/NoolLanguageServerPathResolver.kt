/*
 * Finds the language server binary to launch, trying sources in a fixed order: the project's
 * configured server path, then the NOOL_LANGUAGE_SERVER_PATH environment variable, then the copy
 * bundled inside the installed plugin. A source counts only if it names an existing regular file.
 * Otherwise the search moves on, and null means nothing usable was found.
 */
package com.valdano.nool

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo

import java.nio.file.Files
import java.nio.file.Path

object NoolLanguageServerPathResolver {
    private const val pluginId = "com.valdano.nool"
    private const val serverAssemblyName = "Nool.Language.Server.dll"
    private const val serverExecutableName = "Nool.Language.Server.exe"

    /**
     * Returns just the path, without which source supplied it.
     */
    fun resolve(project: Project): Path? = resolveDetailed(project)?.path

    fun resolveDetailed(project: Project): NoolServerResolution? {
        // A set but missing or non-file path falls through silently to the next source instead of
        // failing.
        configuredPath(NoolProjectSettings.getInstance(project).serverPath)?.let {
            return NoolServerResolution(it, NoolServerSource.SETTINGS)
        }

        configuredPath(System.getenv("NOOL_LANGUAGE_SERVER_PATH"))?.let {
            return NoolServerResolution(it, NoolServerSource.ENVIRONMENT)
        }
        return packagedServerPath()
    }

    private fun configuredPath(value: String?): Path? {
        if (value.isNullOrBlank()) return null

        // The value is trimmed first. A string the platform cannot parse as a path is caught and
        // treated like no setting.
        return runCatching { Path.of(value.trim()) }
            .getOrNull()
            ?.takeIf(Files::isRegularFile)
    }

    private fun packagedServerPath(): NoolServerResolution? {
        val descriptor = PluginManagerCore.getPlugin(PluginId.getId(pluginId)) ?: return null
        // Bundled binaries sit in a "server" folder under the plugin's install directory.
        val bundledServerDirectory = descriptor.pluginPath.resolve("server")

        // Only Windows looks for the win-x64 executable. On Windows without it, and on every other
        // system, the portable assembly is tried instead.
        if (SystemInfo.isWindows) {
            val windowsExecutable = bundledServerDirectory
                .resolve("win-x64")
                .resolve(serverExecutableName)
            if (Files.isRegularFile(windowsExecutable)) {
                return NoolServerResolution(windowsExecutable, NoolServerSource.BUNDLED_WINDOWS)
            }
        }

        val portableAssembly = bundledServerDirectory.resolve(serverAssemblyName)
        return if (Files.isRegularFile(portableAssembly)) {
            NoolServerResolution(portableAssembly, NoolServerSource.BUNDLED_PORTABLE)
        } else {
            null
        }
    }
}
