/*
 * Formats source text by piping it through an external Nool formatter process and returning what
 * the process writes to stdout. format first decides whether the file is in scope, by extension
 * and then by location in a Unity project or under a .noolformat.json. It then finds the formatter
 * and hands off to formatWith. formatWith checks readiness, which for a .dll means dotnet must
 * report a .NET 8 runtime, before launching the formatter with the source on stdin. Out-of-scope
 * files yield null, while in-scope failures throw with stderr or a readiness message.
 */
package com.valdano.nool

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

internal object NoolRepositoryFormatter {
    private const val pluginId = "com.valdano.nool"
    private const val formatterAssemblyName = "Nool.Cli.dll"
    private val supportedExtensions = setOf("cs", "nool", "nuss", "ntss")

    /**
     * The extension is the text after the last dot, lowercased, so "A.CS" gives "cs" and a name
     * with no dot gives "", which is rejected. A missing formatter throws only after the file has
     * passed both scope checks.
     */
    fun format(file: Path, sourceText: String, timeoutSeconds: Long = 15): String? {
        val extension = file.fileName.toString().substringAfterLast('.', "").lowercase()
        if (extension !in supportedExtensions) return null
        if (!isAuthoredCandidate(file)) return null
        val formatter = resolveFormatter()
            ?: error("The canonical Nool formatter is missing. Reinstall the Nool plugin or configure NOOL_FORMATTER_PATH.")
        return formatWith(formatter, extension, file, sourceText, timeoutSeconds)
    }

    internal fun formatWith(
        formatter: Path,
        extension: String,
        file: Path,
        sourceText: String,
        timeoutSeconds: Long = 15,
    ): String {
        require(Files.isRegularFile(formatter)) { "Nool formatter artifact does not exist: $formatter" }
        val normalizedExtension = extension.lowercase()
        require(normalizedExtension in supportedExtensions) { "Unsupported Nool formatter extension: $extension" }
        // Readiness is rechecked on every call, so a managed formatter costs an extra dotnet
        // process per format, under the same timeout.
        val readiness = readiness(formatter, timeoutSeconds)
        check(readiness.ready) { readiness.detail }
        val command = buildList {
            // A .dll is run as "dotnet <dll>", with dotnet taken from a system property or PATH;
            // anything else is executed directly.
            if (formatter.fileName.toString().endsWith(".dll", ignoreCase = true)) {
                add(dotnetCommand())
                add(formatter.toString())
            } else {
                add(formatter.toString())
            }
            addAll(listOf("source", "--stdin", "--path", file.toAbsolutePath().normalize().toString()))
        }
        // This uses the file's own folder, and falls back to the JVM's current directory only for
        // a path with no parent.
        val workingDirectory = file.toAbsolutePath().normalize().parent ?: Path.of(".").toAbsolutePath().normalize()
        val result = runProcess(command, sourceText, workingDirectory, timeoutSeconds)
        if (!result.success) {
            // On a nonzero exit the trimmed stderr becomes the message; blank stderr is replaced
            // by the exit code.
            val message = result.error.trim()
            error(message.ifEmpty { "Nool formatter exited with code ${result.exitCode}." })
        }
        return result.output
    }

    /**
     * Inside a Unity project, paths whose first segment is one of the listed folders are excluded.
     * Anything else needs a root .noolformat.json or a package root.
     */
    internal fun isAuthoredCandidate(file: Path): Boolean {
        val absolute = file.toAbsolutePath().normalize()
        val unity = NoolUnityProjectLocator.findUnityProjectRoot(listOf(absolute))
        if (unity != null) {
            val relative = unity.relativize(absolute)
            val first = relative.firstOrNull()?.toString()
            if (first in setOf("Packages", "Library", "Temp", "Logs", "UserSettings")) return false
            return Files.isRegularFile(unity.resolve(".noolformat.json")) || NoolUnityProjectLocator.packageRoot(unity) != null
        }
        // Walk upwards until a format config or a repository root is found.
        var current = absolute.parent
        // Each directory is checked for the config before .git, so a config beside .git still
        // counts. For /r/.git and /r/src/a.nool with no config, the walk stops at /r with false.
        while (current != null) {
            if (Files.isRegularFile(current.resolve(".noolformat.json"))) return true
            if (Files.exists(current.resolve(".git"))) return false
            current = current.parent
        }
        return false
    }

    internal fun readiness(formatter: Path? = resolveFormatter(), timeoutSeconds: Long = 5): Readiness {
        if (formatter == null || !Files.isRegularFile(formatter)) {
            return Readiness(false, "Canonical formatter is missing. Reinstall the Nool plugin or configure NOOL_FORMATTER_PATH.")
        }
        if (!formatter.fileName.toString().endsWith(".dll", ignoreCase = true)) {
            return Readiness(
                true,
                "Native canonical formatter: $formatter. No external .NET runtime is required for this executable.",
            )
        }
        val prerequisite = "The bundled managed Nool save formatter requires the .NET 8 Runtime and dotnet on PATH. Install the .NET 8 Runtime, restart Rider, then run Nool: Run Doctor. The document has not been changed."
        return try {
            val result = runProcess(
                listOf(dotnetCommand(), "--list-runtimes"),
                "",
                formatter.toAbsolutePath().parent,
                timeoutSeconds,
            )
            // This needs both exit code 0 and a matching runtime line; anything else yields the
            // prerequisite message.
            if (result.success && hasRequiredRuntime(result.output)) Readiness(
                true,
                "Managed canonical formatter: $formatter; Microsoft.NETCore.App 8 is available through ${dotnetCommand()}.",
            ) else Readiness(false, prerequisite)
        } catch (error: Exception) {
            Readiness(false, "$prerequisite ${error.message ?: ""}")
        }
    }

    /**
     * The multiline anchor tests each line. "Microsoft.NETCore.App 8.0.11 [/path]" matches, and so
     * do suffixes like "-rc.1". AspNetCore or 9.x lines do not.
     */
    internal fun hasRequiredRuntime(inventory: String): Boolean =
        inventory.contains(Regex("(?m)^Microsoft\\.NETCore\\.App\\s+8\\.\\d+\\.\\d+(?:[-+][^\\s]+)?\\s+\\["))

    data class Readiness(val ready: Boolean, val detail: String)

    /**
     * A blank or whitespace-only property falls back to plain "dotnet".
     */
    private fun dotnetCommand(): String =
        System.getProperty("nool.formatter.dotnet.path")?.trim()?.takeIf { it.isNotEmpty() } ?: "dotnet"

    /**
     * The system property wins over the environment variable, which wins over the bundled plugin
     * artifact. A candidate that is not an existing regular file falls through to the next source.
     */
    private fun resolveFormatter(): Path? {
        configuredPath(System.getProperty("nool.language.cli.path"))?.let { return it }
        configuredPath(System.getenv("NOOL_FORMATTER_PATH"))?.let { return it }
        val plugin = PluginManagerCore.getPlugin(PluginId.getId(pluginId)) ?: return null
        val artifact = plugin.pluginPath.resolve("formatter").resolve(formatterAssemblyName)
        return artifact.takeIf { Files.isRegularFile(it) }
    }

    /**
     * Malformed path strings are swallowed by runCatching and treated as unset.
     */
    private fun configuredPath(value: String?): Path? =
        value?.takeIf(String::isNotBlank)?.let { runCatching { Path.of(it.trim()) }.getOrNull() }?.takeIf { Files.isRegularFile(it) }

    private data class ProcessResult(val exitCode: Int, val output: String, val error: String) {
        val success: Boolean get() = exitCode == 0
    }

    private fun runProcess(
        command: List<String>,
        input: String,
        workingDirectory: Path,
        timeoutSeconds: Long,
    ): ProcessResult {
        val process = ProcessBuilder(command).directory(workingDirectory.toFile()).start()
        // stdout and stderr are drained on background tasks before stdin is written. A child that
        // writes heavily while still reading input therefore cannot stall on a full pipe.
        val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() } }
        val error = CompletableFuture.supplyAsync { process.errorStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() } }
        // Closing the writer via use sends end-of-input, which a --stdin formatter needs before it
        // can finish.
        process.outputStream.bufferedWriter(StandardCharsets.UTF_8).use { it.write(input) }
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("Nool formatting timed out after $timeoutSeconds seconds.")
        }
        // exitValue is only read after waitFor succeeded. get() then blocks until both streams
        // reach end.
        return ProcessResult(process.exitValue(), output.get(), error.get())
    }
}
