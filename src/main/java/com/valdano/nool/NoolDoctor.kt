/*
 * Runs an ordered series of health checks for the Nool plugin and returns them as a report, which
 * is also written to the IDE log. Each check becomes a pass, warning or fail entry through small
 * helpers that all end in check. Results feed later checks: the detected Unity root is used for
 * the package version and the workspace-root comparison. One synchronous nool/status request to
 * the running language server feeds the compatibility, workspace-root and downstream-diagnostics
 * checks. status() offers the same server lookup without building a report.
 */
package com.valdano.nool

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.project.Project
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import java.nio.file.Files
import java.nio.file.Path

object NoolDoctor {
  /**
   * Extensions that must resolve to a known file type; any that map to UnknownFileType are listed
   * as missing.
   */
  private val expectedLanguages = listOf("nool", "nuss", "ntss")

  /**
   * Adds one entry per check in a fixed order, except server-workspace-root, which is added only
   * when the status, the Unity root and the reported root are all present, so a report holds ten
   * or eleven entries.
   */
  fun run(project: Project): NoolDoctorReport {
    val checks = mutableListOf<NoolDoctorCheck>()
    val formatter = NoolRepositoryFormatter.readiness()
    checks += if (formatter.ready) {
      pass("save-formatter-runtime", formatter.detail)
    } else {
      fail("save-formatter-runtime", formatter.detail)
    }

    val selectedFiles = FileEditorManager.getInstance(project).selectedFiles
    // Only the first selected editor file is used as a hint; with no open editor the locator
    // receives null.
    val unityRoot = NoolUnityProjectLocator.resolve(project, selectedFiles.firstOrNull())
    checks += if (unityRoot != null) {
      pass("unity-root", "Unity project detected at $unityRoot.")
    } else {
      fail(
        "unity-root",
        "No directory with Packages/manifest.json and ProjectSettings/ProjectVersion.txt was detected.",
      )
    }

    // With no Unity root the lookup is skipped and the package check becomes a warning, not a
    // fail.
    val packageVersion = unityRoot?.readPackageVersion()
    checks += if (packageVersion != null) {
      pass("nool-package", "com.nool.framework $packageVersion is installed.")
    } else {
      warning("nool-package", "The com.nool.framework package version could not be resolved.")
    }

    val resolution = NoolLanguageServerPathResolver.resolveDetailed(project)
    checks += if (resolution != null) {
      // Only the bundled servers are considered fully healthy.
      val state = if (
        resolution.source == NoolServerSource.BUNDLED_WINDOWS ||
        resolution.source == NoolServerSource.BUNDLED_PORTABLE
      ) {
        NoolDoctorState.PASS
      } else {
        NoolDoctorState.WARNING
      }
      // The state is computed here, so check is called directly instead of pass or fail.
      check(
        "language-server",
        state,
        "${resolution.source.label} server resolved at ${resolution.path}.",
      )
    } else {
      fail("language-server", "No bundled, configured or repository Nool Language Server was found.")
    }

    val fileTypes = FileTypeManager.getInstance()
    val missingLanguages = expectedLanguages.filter { extension ->
      fileTypes.getFileTypeByExtension(extension) == UnknownFileType.INSTANCE
    }
    checks += if (missingLanguages.isEmpty()) {
      pass("language-registration", ".nool, .nuss and .ntss are registered to the Nool plugin.")
    } else {
      fail("language-registration", "Missing registrations: ${missingLanguages.joinToString()}.")
    }

    // The default project has no LSP servers to inspect, so it is treated as having none running.
    val servers = if (project.isDefault) {
      emptyList()
    } else {
      LspServerManager.getInstance(project)
        .getServersForProvider(NoolLspServerSupportProvider::class.java)
        .toList()
    }
    // A server in any state other than Running, such as starting or stopped, counts as no
    // connection.
    val server = servers.firstOrNull { it.state == LspServerState.Running }
    checks += if (server != null) {
      pass("connection", "The shared Nool Language Server connection is running.")
    } else {
      fail("connection", "The shared Nool Language Server connection is not running.")
    }

    // Null when no server is running or the request fails, which turns the compatibility and
    // downstream checks into warnings.
    val status = server?.requestStatus()
    // An "incompatible" state with no issues joins to a blank string, so the fallback message is
    // shown; a null or unrecognized state gives a warning.
    checks += when (status?.compatibility?.state) {
      "compatible" -> pass("compatibility", "IDE, protocol, package and artifact versions are compatible.")
      "incompatible" -> fail(
        "compatibility",
        status.compatibility.issues.joinToString(" ")
          .ifBlank { "The server reported an incompatible client." },
      )
      else -> warning("compatibility", "Compatibility is unavailable until the server answers nool/status.")
    }
    val workspaceRoot = status?.workspaceRoot
    if (status != null && unityRoot != null && workspaceRoot != null) {
      val expected = unityRoot.toAbsolutePath().normalize()
      // Both paths are normalized before comparing; an unparsable root becomes null, never equals
      // expected and is reported as null.
      val actual = runCatching { Path.of(workspaceRoot).toAbsolutePath().normalize() }.getOrNull()
      checks += if (actual == expected) {
        pass("server-workspace-root", "The server is attached to the detected Unity project root.")
      } else {
        fail("server-workspace-root", "The server root $actual does not match $expected.")
      }
    }

    val downstream = status?.downstreamDiagnostics
    checks += if (downstream == null) {
      warning("downstream-diagnostics", "Downstream diagnostic status is unavailable until the server answers nool/status.")
    } else {
      val detail = "${downstream.state}/${downstream.reason}: ${downstream.detail} " +
        "Compilation=${downstream.compilationId ?: "none"}, " +
        "diagnostics=${downstream.diagnosticCount}, accepted=${downstream.acceptedForDocument}, " +
        "snapshot=${downstream.snapshotPath ?: "none"}."
      // "rejected" fails, "loaded" passes, and any other state from the server is only a warning.
      when (downstream.state) {
        "loaded" -> pass("downstream-diagnostics", detail)
        "rejected" -> fail("downstream-diagnostics", detail)
        else -> warning("downstream-diagnostics", detail)
      }
    }

    checks += writableLogCheck()

    // Null when no plugin with this id is loaded, so the comparison fails and the message shows
    // "unknown".
    val pluginVersion = PluginManagerCore.getPlugin(PluginId.getId("com.valdano.nool"))?.version
    checks += if (pluginVersion == NoolIdeContract.artifactVersion) {
      pass(
        "artifact-version",
        "Rider plugin $pluginVersion uses LSP compatibility identity ${NoolIdeContract.adapterVersion}.",
      )
    } else {
      fail(
        "artifact-version",
        "Loaded plugin version ${pluginVersion ?: "unknown"} does not match ${NoolIdeContract.artifactVersion}.",
      )
    }

    // The rendered report is logged at info level on every run, as well as returned.
    return NoolDoctorReport(checks).also { log.info(it.render()) }
  }

  /**
   * Null for the default project, when no server is running, or when the request fails.
   */
  fun status(project: Project): NoolServerStatus? {
    if (project.isDefault) return null
    return LspServerManager.getInstance(project)
      .getServersForProvider(NoolLspServerSupportProvider::class.java)
      .firstOrNull { it.state == LspServerState.Running }
      ?.requestStatus()
  }

  /**
   * Blocks the calling thread for up to the 3_000 ms timeout; any failure, including a timeout or
   * a failed cast, is recorded in lifecycle history and logged, and null is returned.
   */
  private fun LspServer.requestStatus(): NoolServerStatus? =
    runCatching {
      sendRequestSync(3_000) { languageServer ->
        (languageServer as NoolLsp4jServer).status()
      }
    }.onFailure { error ->
      NoolLifecycleHistory.recordError(
        "nool/status failed: ${error.message ?: error.javaClass.simpleName}",
      )
      log.warn("Nool Doctor could not request nool/status.", error)
    }
      .getOrNull()

  private fun Path.readPackageVersion(): String? =
    NoolUnityProjectLocator.packageVersion(this)

  private fun writableLogCheck(): NoolDoctorCheck {
    val logDirectory = Path.of(PathManager.getLogPath())
    return runCatching {
      // Probe write access by creating and removing a temporary file.
      val probe = Files.createTempFile(logDirectory, ".nool-doctor-", ".tmp")
      Files.deleteIfExists(probe)
      pass("log-write", "$logDirectory is writable.")
    }.getOrElse { error ->
      fail("log-write", "$logDirectory is not writable: ${error.message ?: error.javaClass.simpleName}.")
    }
  }

  private fun pass(id: String, detail: String) =
    check(id, NoolDoctorState.PASS, detail)

  private fun warning(id: String, detail: String) =
    check(id, NoolDoctorState.WARNING, detail)

  private fun fail(id: String, detail: String) =
    check(id, NoolDoctorState.FAIL, detail)

  private fun check(
    id: String,
    state: NoolDoctorState,
    detail: String,
  ) = NoolDoctorCheck(id, state, detail)
}
