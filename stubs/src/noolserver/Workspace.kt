// Stand-in replacement of the external Nool language server (not available here): workspace documents and the symbol graph.
package noolserver

import java.io.File
import java.net.URI
import java.security.MessageDigest

fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

fun fileUri(file: File): String = file.absoluteFile.normalize().toURI().toString().replace(Regex("^file:/(?!/)"), "file:///")

fun normalizeUri(uri: String): String = runCatching { fileUri(File(URI(uri))) }.getOrDefault(uri)

/** An immutable index of every scanned file, built for one workspace revision. */
class Graph(val revision: Long, val buildId: String, val files: Map<String, FileScan>) {
    val declarations = mutableMapOf<String, MutableList<Pair<FileScan, Occ>>>()
    val references = mutableMapOf<String, MutableList<Pair<FileScan, Occ>>>()
    /** Normalized member names read by any .nool template. */
    val templateReads: Set<String>

    init {
        val scans = files.values
        for (f in scans) {
            if (f.language == "nool") {
                val base = f.uri.substringAfterLast('/').substringBeforeLast('.')
                declarations.getOrPut(symbolKey("component", base)) { mutableListOf() } += f to Occ("component", base, 0, 0, true)
            }
            for (o in f.occs) (if (o.declaration) declarations else references).getOrPut(o.key) { mutableListOf() } += f to o
        }
        templateReads = references.keys.filter { it.startsWith("member:") }.map { it.removePrefix("member:") }.toSet()
        for (f in scans) {
            for (m in f.csMembers) if (m.key.removePrefix("member:") in templateReads) declarations.getOrPut(m.key) { mutableListOf() } += f to m
            for ((a, b) in f.csStrings) {
                val word = f.text.substring(a, b)
                for (kind in listOf("styleClass", "elementName")) {
                    if (declarations.containsKey(symbolKey(kind, word))) references.getOrPut(symbolKey(kind, word)) { mutableListOf() } += f to Occ(kind, word, a, b, false)
                }
            }
        }
        // Template reads that match no controller member are locals, not graph references.
        references.keys.filter { it.startsWith("member:") && it !in declarations }.forEach { references.remove(it) }
    }

    /** The occurrence whose range contains the offset (end inclusive), declarations in .cs included. */
    fun occurrenceAt(f: FileScan, offset: Int): Occ? {
        val candidates = (declarations.values.flatten() + references.values.flatten()).filter { it.first.uri == f.uri }.map { it.second }
        // A template reference's '#' marker, just before its name, belongs to it.
        return candidates.filter { (offset in it.start..it.end || it.kind == "templateRef" && offset == it.start - 1) && it.end > it.start }
            .minByOrNull { it.end - it.start }
    }

    fun declarationNames(kind: String): List<Pair<String, FileScan>> =
        declarations.filterKeys { it.startsWith("$kind:") }.values.map { list -> list.first().second.name to list.first().first }.sortedBy { it.first }
}

/** Open documents overlaid on the files under the workspace root; rebuilt into a [Graph] on demand. */
class Workspace {
    var root: File? = null
    class Doc(val uri: String, var languageId: String, var version: Int, var text: String)

    val open = linkedMapOf<String, Doc>()
    private val diskCache = mutableMapOf<String, Pair<Long, FileScan>>()
    private val skipped = setOf("library", "temp", "obj", "bin", "logs", "build", "builds", ".git", ".idea", "node_modules", "usersettings")
    private val extensions = setOf("nool", "nuss", "ntss", "cs")

    fun textOf(uri: String): String? = open[uri]?.text ?: runCatching { File(URI(uri)).takeIf { it.isFile }?.readText() }.getOrNull()

    fun build(revision: Long, buildNumber: Int): Graph {
        val files = linkedMapOf<String, FileScan>()
        root?.takeIf { it.isDirectory }?.walkTopDown()
            ?.onEnter { it == root || it.name.lowercase() !in skipped }
            ?.filter { it.isFile && it.extension.lowercase() in extensions && it.length() < 2_000_000 }
            ?.forEach { file ->
                val uri = fileUri(file)
                val cached = diskCache[uri]
                val scan = if (cached != null && cached.first == file.lastModified()) cached.second
                else scan(uri, file.readText()).also { diskCache[uri] = file.lastModified() to it }
                files[uri] = scan
            }
        for (doc in open.values) if (languageOf(doc.uri) != "other") files[doc.uri] = scan(doc.uri, doc.text)
        val digest = sha256(files.values.joinToString("\u0000") { it.uri + "\u0001" + it.text }).take(12)
        return Graph(revision, "b$buildNumber-$digest", files)
    }
}
