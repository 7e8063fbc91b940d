// Stand-in replacement of the external Nool language server and formatter (not available here): process entry point.
package noolserver

import org.eclipse.lsp4j.launch.LSPLauncher
import java.io.File
import kotlin.system.exitProcess

/**
 * Without arguments: an LSP server over stdin/stdout.
 * With "source --stdin --path FILE": the repository formatter protocol, formatting stdin to stdout.
 */
fun main(args: Array<String>) {
    if (args.firstOrNull() == "source") {
        val path = args.indexOf("--path").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        if ("--stdin" !in args || path == null) {
            System.err.println("usage: nool-formatter source --stdin --path FILE")
            exitProcess(2)
        }
        val text = System.`in`.readBytes().toString(Charsets.UTF_8)
        val result = formatSource(languageOf(path), text)
        if (result.problems.isNotEmpty()) {
            result.problems.forEach { (line, message) -> System.err.println("${File(path).name}:${line + 1}: $message") }
            exitProcess(1)
        }
        System.out.write(result.text.toByteArray(Charsets.UTF_8))
        System.out.flush()
        return
    }
    val server = NoolServer()
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, System.out)
    server.connect(launcher.remoteProxy)
    // The connection ends when the client closes its end of stdin (or sends exit): the process goes with it.
    launcher.startListening().get()
    exitProcess(0)
}
