/*
 * Describes how the platform launches and talks to one Nool language server for a workspace.
 * createLsp4jClient keeps the created client so refreshSemanticTokens can reach it, and the stop
 * callback clears it again. createCommandLine resolves the server path, picks a dotnet or direct
 * launch, and passes contract versions and the Unity root through environment variables.
 * Initialization and shutdown are reported to the route-eligibility cache, the lifecycle history
 * and the log.
 */
package com.valdano.nool

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerDescriptor
import com.intellij.platform.lsp.api.LspServerListener
import com.intellij.platform.lsp.api.LspServerNotificationsHandler
import com.intellij.platform.lsp.api.customization.LspCustomization
import java.nio.file.Path
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.services.LanguageServer

class NoolLspServerDescriptor(
    project: Project,
    private val unityRoot: Path?,
    workspaceRoot: VirtualFile,
) : LspServerDescriptor(project, "Nool", workspaceRoot) {
    /**
     * Volatile so that a write from client creation or from the stop callback is seen by any
     * thread calling refreshSemanticTokens.
     */
    @Volatile
    private var client: com.intellij.platform.lsp.api.Lsp4jClient? = null

    override fun createLsp4jClient(handler: LspServerNotificationsHandler): com.intellij.platform.lsp.api.Lsp4jClient =
        super.createLsp4jClient(handler).also { client = it }

    /**
     * Does nothing while no client exists, that is, before the first client is created or after
     * the server has stopped.
     */
    internal fun refreshSemanticTokens() {
        client?.refreshSemanticTokens()
    }

    override fun isSupportedFile(file: VirtualFile): Boolean =
        NoolFileKinds.isLanguageServerSupported(file)

    override val lspCustomization: LspCustomization
        get() = NoolLspCustomization

    /**
     * The extension is matched case-insensitively, so Foo.CS maps to csharp; any other extension
     * uses the platform default.
     */
    override fun getLanguageId(file: VirtualFile): String = when (file.extension?.lowercase()) {
        "nool" -> "nool"
        "ntss" -> "ntss"
        "nuss" -> "nuss"
        "cs" -> "csharp"
        else -> super.getLanguageId(file)
    }

    /**
     * When the resolver finds no server, this fails with an exception whose message carries the
     * settings hint.
     */
    override fun createCommandLine(): GeneralCommandLine = (
        NoolLanguageServerPathResolver.resolveDetailed(project)
            ?: error("Nool language server is unavailable. Reinstall the plugin or configure its path under Settings | Tools | Nool.")
        ).let { resolution ->
        val commandLine = if (resolution.path.toString().endsWith(".dll", ignoreCase = true)) {
            GeneralCommandLine("dotnet", resolution.path.toString())
        } else {
            GeneralCommandLine(resolution.path.toString())
        }
        // These variables pass the plugin's contract constants to the server process.
        commandLine.withEnvironment("NOOL_IDE_ADAPTER_ID", NoolIdeContract.adapterId)
        commandLine.withEnvironment("NOOL_IDE_ADAPTER_VERSION", NoolIdeContract.adapterVersion)
        commandLine.withEnvironment("NOOL_IDE_PROTOCOL_VERSION", NoolIdeContract.protocolVersion)
        commandLine.withEnvironment(
            "NOOL_TEMPLATE_ARTIFACT_SCHEMA_VERSION",
            NoolIdeContract.templateArtifactSchemaVersion,
        )
        commandLine.withEnvironment("NOOL_TEMPLATE_GENERATOR_VERSION", NoolIdeContract.templateGeneratorVersion)
        commandLine.withEnvironment(
            "NOOL_STYLE_ARTIFACT_GENERATOR_VERSION",
            NoolIdeContract.styleArtifactGeneratorVersion,
        )
        // Without a Unity root, the process keeps the default working directory and gets neither
        // NOOL_UNITY_ROOT nor NOOL_PACKAGE_VERSION; the package version is set only when the
        // locator returns one.
        unityRoot?.let { root ->
            commandLine.withWorkDirectory(root.toFile())
            commandLine.withEnvironment("NOOL_UNITY_ROOT", root.toString())
            NoolUnityProjectLocator.packageVersion(root)?.let { commandLine.withEnvironment("NOOL_PACKAGE_VERSION", it) }
        }
        LOG.info("Starting ${resolution.source.label} Nool Language Server from ${resolution.path}; Unity root: ${unityRoot ?: "not detected"}.")
        commandLine
    }

    override val lsp4jServerClass: Class<out LanguageServer>
        get() = NoolLsp4jServer::class.java

    override val lspServerListener: LspServerListener
        get() = object : LspServerListener {
            // Once the server has answered initialize, this marks the eligibility cache ready and
            // schedules the editor probe with this descriptor.
            override fun serverInitialized(params: InitializeResult) {
                LOG.info(
                    "Nool Language Server ${params.serverInfo?.version ?: "unknown"} connected for " +
                        "${unityRoot ?: project.basePath ?: "unknown workspace"}.",
                )
                NoolSemanticRouteEligibilityCache.getInstance(project).serverReady()
                NoolRiderEditorProbe.schedule(project, this@NoolLspServerDescriptor)
            }

            override fun serverStopped(shutdownNormally: Boolean) {
                // Clearing the client makes later refreshSemanticTokens calls no-ops until a new
                // client is created.
                client = null
                // The project-level cache is only touched while the project is still alive.
                if (!project.isDisposed) {
                    NoolSemanticRouteEligibilityCache.getInstance(project).invalidate()
                }
                val reason = if (shutdownNormally) "normally" else "unexpectedly"
                // Only abnormal stops are recorded as lifecycle errors; normal shutdowns are just
                // logged.
                if (!shutdownNormally) {
                    NoolLifecycleHistory.recordError("Nool Language Server stopped unexpectedly.")
                }
                LOG.info("Nool Language Server stopped $reason for ${unityRoot ?: project.basePath ?: "unknown workspace"}.")
            }
        }

    companion object {
        private val LOG = Logger.getInstance(NoolLspServerDescriptor::class.java)
    }
}
