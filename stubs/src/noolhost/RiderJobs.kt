// Example host runner (stand-in for the IDE): the rider jobs it drives, by name.
package noolhost

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.psi.PsiManager
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.ConsoleLoggerFactory
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.valdano.nool.NoolFileKinds
import com.valdano.nool.NoolNativeReferencesModel
import com.valdano.nool.NoolProjectCachedActionRouteEligibility
import com.valdano.nool.NoolRouteEligibility
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue
import java.awt.datatransfer.DataFlavor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

val riderJobs: Map<String, HostJob> = mapOf(
    // doctor [file]: opens the file (starting the language server), runs action Nool.RunDoctor, returns the dialog text.
    "doctor" to { project, arguments ->
        arguments.forEach { openInEditor(project, File(it)) }
        captureStderr("[dialog] Nool Doctor") { performAction(project, "Nool.RunDoctor") }
    },
    // bundle [file]: runs action Nool.CopySupportBundle and returns what it put on the clipboard.
    "bundle" to { project, arguments ->
        arguments.forEach { openInEditor(project, File(it)) }
        CopyPasteManager.getInstance().setContents(null)
        performAction(project, "Nool.CopySupportBundle")
        waitFor(60_000) { CopyPasteManager.getInstance().contents }
            ?.getTransferData(DataFlavor.stringFlavor) as? String ?: "no support bundle on the clipboard"
    },
    // policy <file> <offset>: where Rider runs Go to Declaration and Find Usages at the caret, as the registered
    // action support policies decide.
    "policy" to { project, arguments ->
        val editor = caretAt(project, File(arguments[0]), arguments[1].toInt())
        val psiFile = PsiManager.getInstance(project).findFile(editor.virtualFile)
        // In C# the policies read only the route cache: as a user would, acts once the caret's routes are warmed, for up to 5 s.
        psiFile?.takeIf { NoolFileKinds.isCSharp(editor.virtualFile) }?.findElementAt(editor.caretModel.offset)?.let { element ->
            waitFor(5_000) { NoolProjectCachedActionRouteEligibility.lookup(element, "references").takeIf { it.eligibility != NoolRouteEligibility.UNKNOWN } }
        }
        val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor)
            .add(CommonDataKeys.PSI_FILE, psiFile).build()
        listOf("GotoDeclaration", "FindUsages").joinToString("\n") { id ->
            "$id: ${BackendDelegatingAction.getStrategy(BackendDelegatingAction(id, null), id, context)}"
        }
    },
    // rdrefs <file.nool> <line> <character> [cs-file]: plays Rider's backend over rd: fires references at the position and
    // prints the answer, plus the controller-read publications the plug-in sent (for the open C# file, if given).
    "rdrefs" to { project, arguments ->
        val source = File(arguments[0])
        openInEditor(project, source)
        arguments.getOrNull(3)?.let { openInEditor(project, File(it)) }
        RiderBackend(project).use { backend ->
            val request = com.google.gson.Gson().toJson(mapOf(
                "uri" to source.canonicalFile.toPath().toUri().toString(), "line" to arguments[1].toInt(),
                "character" to arguments[2].toInt(), "sourceText" to source.readText()))
            val answer = backend.references(request)
            Thread.sleep(if (arguments.size > 3) 3_000 else 300)
            "references: $answer\ncontrollerReads: ${backend.publications.joinToString("\n  ", "\n  ")}"
        }
    },
)

/** Opens the file in an editor and tells the LSP manager, as the IDE does, then waits for a running server. */
fun openInEditor(project: Project, file: File) {
    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.canonicalPath) ?: error("no file $file")
    FileEditorManager.getInstance(project).openFile(virtualFile, true)
    LspServerManager.getInstance(project).fileOpened(virtualFile)
    runBlocking { LspServerManager.getInstance(project).awaitServerReady() }
}

/** Performs a registered action (ActionManager) with the project in its data context. */
fun performAction(project: Project, id: String) {
    val action = ActionManager.getInstance().getAction(id) ?: error("action $id is not registered")
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build()
    val result = ActionUtil.performAction(action, AnActionEvent.createEvent(action, context, Presentation(), ActionPlaces.EDITOR_POPUP, ActionUiKind.NONE, null))
    check(result.isPerformed) { "action $id was not performed: $result" }
}

internal fun <T> waitFor(millis: Long, value: () -> T?): T? {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        value()?.let { return it }
        Thread.sleep(50)
    }
    return null
}

/**
 * Runs [block] and returns what was written to stderr (dialogs, notifications and the log print there): from the
 * [marker] on, waiting up to 60 s for it, or without a marker all of it once the UI queue is empty.
 */
internal fun captureStderr(marker: String = "", block: () -> Unit): String {
    val buffer = ByteArrayOutputStream()
    val original = System.err
    System.setErr(PrintStream(buffer, true))
    try {
        block()
        return waitFor(60_000) {
            EventQueue.invokeAndWait { }
            buffer.toString().substringAfter(marker, "").takeIf { it.isNotEmpty() || marker.isEmpty() }?.let { marker + it }
        } ?: "no dialog shown"
    } finally {
        System.setErr(original)
    }
}

/**
 * Rider's backend side: two rd protocols over a socket, the frontend model handed to the registered solutionExtListener
 * (extensionCreated) as Rider does; the backend model answers controllerReads and nativeReferences.
 */
class RiderBackend(project: Project, nativeReferences: (String) -> String = { "[]" }) : AutoCloseable {
    private val lifetime = LifetimeDefinition()
    private val scheduler = SingleThreadScheduler(lifetime, "rd backend")
    val publications = CopyOnWriteArrayList<String>()
    private val backend: NoolNativeReferencesModel
    private val frontendModel: NoolNativeReferencesModel

    init {
        ConsoleLoggerFactory.minLevelToLog = LogLevel.Warn
        val server = SocketWire.Server(lifetime, scheduler, 0, "backend", false)
        val client = SocketWire.Client(lifetime, scheduler, server.port, "frontend", InetAddress.getLoopbackAddress())
        val backendProtocol = Protocol("backend", Serializers(), Identities(IdKind.Server), scheduler, server, lifetime)
        val frontendProtocol = Protocol("frontend", Serializers(), Identities(IdKind.Client), scheduler, client, lifetime)
        backend = runOnScheduler { backendProtocol.getOrCreateExtension(NoolNativeReferencesModel::class) { NoolNativeReferencesModel() } }
        backend.controllerReads.set { _, json -> publications += json; RdTask.fromResult("ok") }
        backend.nativeReferences.set { _, json -> RdTask.fromResult(nativeReferences(json)) }
        frontendModel = runOnScheduler { frontendProtocol.getOrCreateExtension(NoolNativeReferencesModel::class) { NoolNativeReferencesModel() } }
        val session = object : ClientProjectSession { override fun getProject() = project }
        ExtensionPointName<SolutionExtListener<NoolNativeReferencesModel>>("com.intellij.solutionExtListener").extensionList
            .forEach { it.extensionCreated(lifetime, session, frontendModel) }
        waitFor(10_000) { frontendModel.connected.value.takeIf { it } } ?: error("rd models did not connect")
    }

    /** Fires the references call as the backend does and waits for the answer. */
    fun references(json: String): String {
        val task = runOnScheduler { backend.references.start(lifetime, json) }
        return waitFor(20_000) { task.result.valueOrNull?.unwrap() } ?: "no answer"
    }

    private fun <T> runOnScheduler(action: () -> T): T {
        var result: Result<T>? = null
        scheduler.queue { result = runCatching(action) }
        return waitFor(10_000) { result }!!.getOrThrow()
    }

    override fun close() { lifetime.terminate() }
}
