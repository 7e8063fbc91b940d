/*
 * Builds a JSON diagnostics report for a project. It gathers the selected file's project root, the
 * plugin descriptor, the doctor status, a full doctor run and the lifecycle history. These fill a
 * fixed-shape object with schema version 1. The object is then passed with the project, plugin and
 * home roots to the sanitizer before being pretty-printed. Every section is always added, with
 * nulls or fallback values standing in when status, plugin or root are absent.
 */
package com.valdano.nool

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import java.nio.file.Files

/** Diagnostic bundle assembly; all emitted content is sanitized before serialization. */
object NoolSupportBundle {
    fun create(project: Project): String {
        // Only the first selected editor file is used; with no open editor this is null.
        val selectedFile = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        val unityRoot = NoolUnityProjectLocator.resolve(project, selectedFile)
        val plugin = PluginManagerCore.getPlugin(PluginId.getId("com.valdano.nool"))
        val status = NoolDoctor.status(project)
        val doctor = NoolDoctor.run(project)

        val history = NoolLifecycleHistory.snapshot()
        val root = JsonObject().apply {
            addProperty("schemaVersion", 1)
            addProperty("includesSourceCode", false)
            addProperty("createdAtUtc", java.time.Instant.now().toString())
            // The version falls back to the contract's artifact version when the plugin lookup
            // returns null.
            add("adapter", jsonObject(
                "id" to NoolIdeContract.adapterId,
                "version" to (plugin?.version ?: NoolIdeContract.artifactVersion),
                "host" to "JetBrains Rider", "hostVersion" to ApplicationInfo.getInstance().fullVersion
            ))
            // The unity and package entries become JSON null when no project root was found,
            // through jsonObject's null handling.
            add("versions", jsonObject(
                "runtime" to System.getProperty("java.version"),
                "unity" to unityRoot?.let(::readUnityVersion),
                "package" to unityRoot?.let(NoolUnityProjectLocator::packageVersion),
                "server" to status?.serverVersion, "protocol" to (status?.protocolVersion ?: NoolIdeContract.protocolVersion)
            ))
            add("lifecycle", JsonObject().also {
                it.addProperty("connectionState", status?.connectionState ?: "disconnected")
                // lastExitCode is always written as null here.
                it.addProperty("restartCount", history.restartCount); it.add("lastExitCode", JsonNull.INSTANCE)
                it.add("recentErrors", history.recentErrors.toJsonArray())
            })
            // With no status or no compatibility, a placeholder with state "unknown" and empty
            // arrays keeps the same keys that toJson writes.
            add("compatibility", status?.compatibility?.toJson() ?: JsonObject().apply {
                addProperty("state", "unknown"); add("issues", JsonArray()); add("uncheckedFields", JsonArray())
            })
            add("workspaceTopology", JsonObject().also {
                it.addProperty("unityProjectDetected", unityRoot != null)
                // The count is only ever 0 or 1, based solely on whether the project has a base
                // path.
                it.addProperty("workspaceFolderCount", if (project.basePath == null) 0 else 1)
                it.add("attachedLanguages", (status?.attachedLanguages ?: emptyList<String>()).toJsonArray())
            })
            add("doctor", doctor.toJson())
            // Fixed strings that record the redaction policy in the output.
            add("sanitization", jsonObject("paths" to "redacted", "sensitiveValues" to "redacted"))
        }
        // workspace and extension are null when the root or plugin was not found.
        return gson.toJson(NoolSupportBundleSanitizer.sanitize(root, NoolSupportBundleRoots(
            workspace = unityRoot?.toString(), extension = plugin?.pluginPath?.toString(), userProfile = System.getProperty("user.home"))))
    }

    private val gson = GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create()

    /**
     * A line "m_EditorVersion: 1.2.3" gives "1.2.3" (the text after the first colon, trimmed); a
     * missing file, a missing line or any read failure gives null.
     */
    private fun readUnityVersion(root: java.nio.file.Path): String? = runCatching {
        Files.readAllLines(root.resolve("ProjectSettings/ProjectVersion.txt"))
            .firstOrNull { it.startsWith("m_EditorVersion:") }?.substringAfter(':')?.trim()
    }.getOrNull()

    private fun NoolServerCompatibility.toJson() = JsonObject().apply {
        addProperty("state", state); add("issues", issues.toJsonArray()); add("uncheckedFields", uncheckedFields.toJsonArray())
    }

    private fun NoolDoctorReport.toJson() = JsonObject().apply {
        addProperty("passed", passed); addProperty("warnings", warnings); addProperty("failed", failed)
        add("checks", JsonArray().also { array -> checks.forEach { check -> array.add(JsonObject().apply {
            // The state is written as its enum constant name in lower case.
            addProperty("id", check.id); addProperty("state", check.state.name.lowercase()); addProperty("detail", check.detail)
        }) } })
    }

    private fun Iterable<String>.toJsonArray() = JsonArray().also { array -> forEach(array::add) }
    /**
     * Null values are written as explicit JSON null rather than left out, so each key is always
     * present.
     */
    private fun jsonObject(vararg values: Pair<String, String?>) = JsonObject().also { obj ->
        values.forEach { (key, value) -> if (value == null) obj.add(key, JsonNull.INSTANCE) else obj.addProperty(key, value) }
    }
}
