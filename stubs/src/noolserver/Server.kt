// Stand-in replacement of the external Nool language server (not available here): LSP services and nool/* requests.
package noolserver

import com.google.gson.JsonObject
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.*
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.CompletableFuture

class TraceEvent(val event: String, val requestId: String, val timestampUtc: String)

class NoolServer : LanguageServer, LanguageClientAware {
    private val ws = Workspace()
    private var client: LanguageClient? = null
    private val started = Instant.now()
    private var requestedRevision = 0L
    private var graph: Graph? = null
    private var buildCount = 0
    private var buildInFlight = false
    private var lastBuildMs = 0L
    private var lastBuildBytes = 0L
    private var definitionCounter = 0
    private var lastDefinitionId: String? = null
    private var lastDefinitionUri: String? = null
    private var lastDefinitionMs = 0L
    private var lastQueryMs = 0L
    private val trace = ArrayDeque<TraceEvent>()
    private val definitionCache = mutableMapOf<String, List<Location>>()
    private var clientInfo: ClientInfo? = null

    override fun connect(client: LanguageClient) { this.client = client }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> = sync {
        clientInfo = params.clientInfo
        val rootUri = params.workspaceFolders?.firstOrNull()?.uri ?: params.rootUri
        ws.root = System.getenv("NOOL_UNITY_ROOT")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: rootUri?.let { runCatching { File(URI(it)) }.getOrNull() }
        graph = ws.build(requestedRevision, ++buildCount)
        val caps = ServerCapabilities().apply {
            setTextDocumentSync(TextDocumentSyncKind.Full)
            setDefinitionProvider(true)
            setReferencesProvider(true)
            setHoverProvider(true)
            setDocumentFormattingProvider(true)
            setRenameProvider(true)
            semanticTokensProvider = SemanticTokensWithRegistrationOptions(
                SemanticTokensLegend(TOKEN_TYPES, TOKEN_MODIFIERS), true, false,
            )
        }
        InitializeResult(caps, ServerInfo("Nool Language Server (stand-in)", VERSION))
    }

    override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture(null)
    override fun exit() { System.exit(0) }
    override fun getTextDocumentService(): TextDocumentService = Documents()
    override fun getWorkspaceService(): WorkspaceService = object : WorkspaceService {
        override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
        override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) { synchronized(this@NoolServer) { invalidate() } }
    }

    private fun <T> sync(block: () -> T): CompletableFuture<T> =
        CompletableFuture.supplyAsync { synchronized(this) { block() } }

    private fun invalidate() { requestedRevision++; definitionCache.clear() }

    private fun record(event: String, id: String) {
        trace.addLast(TraceEvent(event, id, Instant.now().toString()))
        while (trace.size > 64) trace.removeFirst()
    }

    /** The graph for the requested revision, rebuilding (and tracing the rebuild) when stale. */
    private fun current(traceId: String? = null): Graph {
        val g = graph
        if (g != null && g.revision == requestedRevision) return g
        traceId?.let { record("invalidated", it); record("requested", it); record("queryStarted", it) }
        buildInFlight = true
        val bean = java.lang.management.ManagementFactory.getThreadMXBean() as? com.sun.management.ThreadMXBean
        val bytesBefore = bean?.currentThreadAllocatedBytes ?: 0L
        val t0 = System.nanoTime()
        val built = ws.build(requestedRevision, ++buildCount)
        lastBuildMs = (System.nanoTime() - t0) / 1_000_000
        lastBuildBytes = (bean?.currentThreadAllocatedBytes ?: 0L) - bytesBefore
        buildInFlight = false
        traceId?.let { record("queryFinished", it); record("published", it) }
        graph = built
        return built
    }

    private fun fileIn(g: Graph, uri: String, text: String? = null): FileScan? {
        val key = normalizeUri(uri)
        val scanned = g.files[key] ?: g.files[uri]
        if (text != null && scanned?.text != text) return scan(scanned?.uri ?: key, text)
        return scanned ?: ws.textOf(uri)?.let { scan(key, it) }
    }

    private fun location(f: FileScan, o: Occ) = Location(f.uri, f.lines.range(o.start, o.end))

    /** Declarations (definition) or references (plus declarations when asked) of the symbol at a position. */
    private fun resolve(g: Graph, f: FileScan, position: Position, operation: String, includeDeclaration: Boolean): Pair<Occ, List<Pair<FileScan, Occ>>>? {
        val occ = g.occurrenceAt(f, f.lines.offset(position)) ?: return null
        val decls = g.declarations[occ.key].orEmpty()
        val targets = if (operation == "definition") decls else g.references[occ.key].orEmpty() + if (includeDeclaration) decls else emptyList()
        return occ to targets
    }

    // ---- nool/* requests -------------------------------------------------------------------

    @JsonRequest("nool/status")
    fun status(): CompletableFuture<Any> = sync {
        val protocol = System.getenv("NOOL_IDE_PROTOCOL_VERSION")
        val issues = if (protocol != null && protocol != PROTOCOL_VERSION) listOf("Client protocol $protocol differs from server protocol $PROTOCOL_VERSION.") else emptyList()
        mapOf(
            "connectionState" to "connected",
            "serverVersion" to VERSION,
            "protocolVersion" to PROTOCOL_VERSION,
            "contractVersion" to PROTOCOL_VERSION,
            "contractSha256" to sha256((TOKEN_TYPES + TOKEN_MODIFIERS).joinToString(",")),
            "workspaceRoot" to ws.root?.absolutePath,
            "attachedLanguages" to ws.open.values.map { it.languageId }.distinct().sorted(),
            "serverExecutablePath" to (System.getenv("NOOL_SERVER_LAUNCHER") ?: ""),
            "startupTimeUtc" to started.toString(),
            "currentTimeUtc" to Instant.now().toString(),
            "uptimeMilliseconds" to (Instant.now().toEpochMilli() - started.toEpochMilli()),
            "processId" to ProcessHandle.current().pid().toInt(),
            "openDocumentCount" to ws.open.size,
            "client" to mapOf(
                "adapterId" to (System.getenv("NOOL_IDE_ADAPTER_ID") ?: clientInfo?.name ?: ""),
                "adapterVersion" to (System.getenv("NOOL_IDE_ADAPTER_VERSION") ?: clientInfo?.version ?: ""),
                "protocolVersion" to (protocol ?: ""),
            ),
            "compatibility" to mapOf(
                "state" to when { protocol == null -> "unknown"; issues.isEmpty() -> "compatible"; else -> "incompatible" },
                "issues" to issues,
                "uncheckedFields" to listOf("NOOL_TEMPLATE_ARTIFACT_SCHEMA_VERSION", "NOOL_TEMPLATE_GENERATOR_VERSION", "NOOL_STYLE_ARTIFACT_GENERATOR_VERSION")
                    .filter { System.getenv(it) != null } + if (protocol == null) listOf("NOOL_IDE_PROTOCOL_VERSION") else emptyList(),
            ),
            "downstreamDiagnostics" to mapOf(
                "state" to "unavailable", "reason" to "no-unity-compiler",
                "detail" to "This stand-in server does not read Unity compilation snapshots.",
                "diagnosticCount" to 0, "acceptedForDocument" to 0, "checkedAtUtc" to Instant.now().toString(),
            ),
            "workspaceSemantic" to mapOf(
                "requestedRevision" to requestedRevision,
                "publishedRevision" to (graph?.revision ?: -1L),
                "buildCount" to buildCount,
                "retainedSnapshotCount" to if (graph == null) 0 else 1,
                "buildInFlight" to buildInFlight,
                "lastBuildMilliseconds" to lastBuildMs,
                "lastBuildAllocatedBytes" to lastBuildBytes,
                "lastDefinitionRequestId" to lastDefinitionId,
                "lastDefinitionUri" to lastDefinitionUri,
                "lastDefinitionRequestMilliseconds" to lastDefinitionMs,
                "lastDefinitionQueryMilliseconds" to lastQueryMs,
                "recentTraceEvents" to trace.toList(),
            ),
        )
    }

    @JsonRequest("nool/formatAuthoredSource")
    fun formatAuthoredSource(params: JsonObject): CompletableFuture<Any> = sync {
        val path = params["path"]?.asString.orEmpty()
        val text = params["text"]?.asString.orEmpty()
        val language = languageOf(path)
        val owned = language in setOf("nool", "nuss", "ntss")
        val result = formatSource(language, text)
        val lines = LineMap(text)
        mapOf(
            "text" to result.text,
            "owned" to owned,
            "diagnostics" to result.problems.map { (line, message) ->
                val r = lines.range(lines.offset(Position(line, 0)), lines.offset(Position(line, Int.MAX_VALUE / 2)))
                mapOf("range" to r, "severity" to 1, "source" to "nool-format", "message" to message)
            },
        )
    }

    @JsonRequest("nool/frameworkClassifications")
    fun frameworkClassifications(params: JsonObject): CompletableFuture<Any> = sync {
        val uri = params.getAsJsonObject("textDocument")["uri"].asString
        val g = current()
        val doc = ws.open[uri]
        val f = fileIn(g, uri, doc?.text)
        val spans = when (f?.language) {
            "nool" -> f.spans
            "csharp" -> csharpSpans(g, f)
            else -> emptyList()
        }
        mapOf(
            "uri" to uri, "version" to doc?.version, "sourceLength" to (f?.text?.length ?: 0),
            "graphRevision" to "r${g.revision}", "graphBuildId" to g.buildId,
            "classifications" to spans.flatMap { splitLines(f!!, it) }.map { mapOf("range" to f!!.lines.range(it.start, it.end), "classification" to it.classification) },
        )
    }

    private fun csharpSpans(g: Graph, f: FileScan): List<Span> {
        val spans = mutableListOf<Span>()
        for ((a, b) in f.csStrings) {
            val word = f.text.substring(a, b)
            when {
                g.declarations.containsKey(symbolKey("styleClass", word)) -> spans += Span(a, b, "noolClassSelector")
                g.declarations.containsKey(symbolKey("elementName", word)) -> spans += Span(a, b, "noolSelector")
                g.declarations.containsKey(symbolKey("component", word)) -> spans += Span(a, b, "noolTemplateReference")
            }
        }
        for (m in f.csMembers) if (m.key.removePrefix("member:") in g.templateReads) spans += Span(m.start, m.end, "noolMember")
        return spans.sortedBy { it.start }
    }

    @JsonRequest("nool/semanticTargets")
    fun semanticTargets(params: JsonObject): CompletableFuture<Any> = sync {
        val uri = params.getAsJsonObject("textDocument")["uri"].asString
        val p = params.getAsJsonObject("position").let { Position(it["line"].asInt, it["character"].asInt) }
        val operation = params["operation"]?.asString ?: "definition"
        val includeDeclaration = params["includeDeclaration"]?.asBoolean ?: false
        val documentText = params["documentText"]?.takeUnless { it.isJsonNull }?.asString
        val open = ws.open[uri]
        if (documentText != null && open != null && open.text != documentText) {
            return@sync mapOf("operation" to operation, "state" to "SnapshotMismatch", "authoritative" to false)
        }
        val id = if (operation == "definition") beginDefinition(uri) else null
        val g = current(id)
        val t0 = System.nanoTime()
        val f = fileIn(g, uri, documentText)
        // A definition asked at a declaration is answered with its usages (the IDE offers Find Usages there); a
        // template reference marker is a directive, its own declaration.
        val resolved = f?.let { resolve(g, it, p, operation, includeDeclaration) }?.let { found ->
            if (operation == "definition" && found.first.offersUsages) resolve(g, f, p, "references", false) else found
        }
        id?.let { record("cacheMiss", it); endDefinition(it, t0) }
        val targets = resolved?.second.orEmpty().map { (tf, o) -> target(g, f!!, resolved!!.first, tf, o, operation) }
        mapOf(
            "operation" to operation,
            "state" to if (resolved == null) "NoSymbol" else "Resolved",
            "authoritative" to (f != null),
            "relationKind" to (targets.firstOrNull()?.get("relationKind") ?: ""),
            "relationRoutes" to targets.map { it["relationKind"] }.distinct(),
            "graphRevision" to "r${g.revision}", "graphBuildId" to g.buildId,
            "workspaceGeneration" to g.revision,
            "targets" to targets,
        )
    }

    private val Occ.offersUsages get() = declaration && kind != "templateRef"

    private fun target(g: Graph, source: FileScan, at: Occ, f: FileScan, o: Occ, operation: String): Map<String, Any?> {
        val range = f.lines.range(o.start, o.end)
        val relation = when {
            operation == "definition" && at.offersUsages -> "FindUsages"
            operation != "definition" -> "FindReferences"
            source.language == "csharp" && f.language != "csharp" -> "FindProviders"
            source.language != "csharp" && f.language == "csharp" -> "FindControllerMember"
            else -> "FindDeclaration"
        }
        val lineText = f.text.lineSequence().drop(range.start.line).firstOrNull().orEmpty().trim()
        return mapOf(
            "canonicalSymbolId" to "${o.kind}:${o.name}", "canonicalIdentityKind" to "Symbol", "canonicalIdentity" to "${o.kind}:${o.name}",
            "occurrenceNodeId" to "${f.uri}#${o.start}", "relationKind" to relation, "sourceLanguage" to f.language,
            "symbolKind" to o.kind, "nodeKind" to when {
                o.kind == "templateRef" && o.declaration -> "DirectiveDeclaration"
                o.declaration -> "Declaration"
                else -> "Reference"
            },
            "displayName" to o.name, "qualifiedName" to "${o.kind}:${o.name}", "containerName" to f.uri.substringAfterLast('/'),
            "uri" to f.uri, "authoredUri" to f.uri, "range" to range, "selectionRange" to range,
            "sourcePreview" to lineText, "provenance" to "lexical-scan", "authoredPrimary" to (f.language != "csharp"),
            "graphRevision" to "r${g.revision}", "graphBuildId" to g.buildId,
        )
    }

    @JsonRequest("nool/controllerReads")
    fun controllerReads(params: JsonObject): CompletableFuture<Any> = sync {
        val uri = params.getAsJsonObject("textDocument")["uri"].asString
        val text = params["documentText"].asString
        val open = ws.open[uri]
        val stale = (open != null && open.text != text) || (params.getAsJsonArray("workspaceDocuments")?.toList() ?: emptyList()).any {
            val input = it.asJsonObject
            ws.textOf(input["uri"].asString)?.let(::sha256) != input["sourceSha256"].asString
        }
        if (stale) return@sync mapOf("status" to "snapshot-mismatch", "sourceSha256" to sha256(text), "declarations" to emptyList<Any>())
        if (languageOf(uri) != "csharp") return@sync mapOf("status" to "unsupported", "sourceSha256" to sha256(text), "declarations" to emptyList<Any>())
        val g = current()
        val f = scan(normalizeUri(uri), text)
        mapOf(
            "status" to "ok", "sourceSha256" to sha256(text),
            "declarations" to f.csMembers.filter { it.key.removePrefix("member:") in g.templateReads }.map { f.lines.range(it.start, it.end) },
        )
    }

    @JsonRequest("nool/authoringCompletion")
    fun authoringCompletion(params: JsonObject): CompletableFuture<Any> = sync {
        val uri = params.getAsJsonObject("textDocument")["uri"].asString
        val p = params.getAsJsonObject("position").let { Position(it["line"].asInt, it["character"].asInt) }
        val text = params["documentText"].asString
        val version = params["version"]?.takeUnless { it.isJsonNull }?.asInt
        val unsupported = mapOf("status" to "unsupported-context", "documentVersion" to version, "items" to emptyList<Any>())
        if (languageOf(uri) != "csharp") return@sync unsupported
        val f = scan(normalizeUri(uri), text)
        val offset = f.lines.offset(p)
        val (a, b) = f.csStrings.firstOrNull { offset in it.first..it.second } ?: return@sync unsupported
        var ws0 = offset
        while (ws0 > a && (text[ws0 - 1].isLetterOrDigit() || text[ws0 - 1] in "_-")) ws0--
        var we = offset
        while (we < b && (text[we].isLetterOrDigit() || text[we] in "_-")) we++
        val receiver = Regex("""(\w+)\s*(?:<[^<>()]*>)?\s*\(\s*(?:[^()"]*,\s*)?@?\$?$""").find(text.substring(0, a - 1))?.groupValues?.get(1)
        val kinds = when (receiver) {
            "AddToClassList", "RemoveFromClassList", "EnableInClassList", "ClassListContains", "ToggleInClassList" -> listOf("styleClass")
            "Q", "Query" -> listOf("elementName")
            else -> listOf("styleClass", "elementName", "component")
        }
        val g = current()
        val wordRange = f.lines.range(ws0, we)
        val items = kinds.flatMap { kind ->
            g.declarationNames(kind).map { (name, file) ->
                val where = file.uri.substringAfterLast('/')
                mapOf(
                    "label" to name, "kind" to when (kind) { "styleClass" -> 7; "elementName" -> 5; else -> 9 },
                    "detail" to "$kind · $where", "filterText" to name, "insertTextFormat" to 1,
                    "documentation" to mapOf("kind" to "markdown", "value" to "Nool $kind `$name` declared in `$where`."),
                    "textEdit" to TextEdit(wordRange, name),
                )
            }
        }
        mapOf(
            "status" to "ok", "documentVersion" to version,
            "context" to mapOf(
                "kind" to "string-literal", "range" to f.lines.range(a, b), "receiverType" to receiver,
                "facts" to kinds.map { "$it=${g.declarationNames(it).size}" } + "graphRevision=r${g.revision}",
            ),
            "items" to items,
        )
    }

    private fun beginDefinition(uri: String): String {
        val id = "definition-${++definitionCounter}"
        lastDefinitionId = id
        lastDefinitionUri = uri
        record("requestStarted", id)
        return id
    }

    private fun endDefinition(id: String, startNanos: Long) {
        lastQueryMs = (System.nanoTime() - startNanos) / 1_000_000
        record("responseReturned", id)
        val events = trace.filter { it.requestId == id }
        lastDefinitionMs = Instant.parse(events.last().timestampUtc).toEpochMilli() - Instant.parse(events.first().timestampUtc).toEpochMilli()
    }

    private fun splitLines(f: FileScan, s: Span): List<Span> {
        val out = mutableListOf<Span>()
        var a = s.start
        while (a < s.end) {
            val nl = f.text.indexOf('\n', a).let { if (it < 0 || it >= s.end) s.end else it }
            if (nl > a) out += Span(a, nl, s.classification)
            a = nl + 1
        }
        return out
    }

    private fun publishDiagnostics(uri: String) {
        val doc = ws.open[uri] ?: return
        val g = graph ?: return
        val f = scan(normalizeUri(uri), doc.text)
        val diagnostics = mutableListOf<Diagnostic>()
        val hasStyles = g.files.values.any { it.language == "nuss" || it.language == "ntss" }
        if (f.language == "nool" && hasStyles) {
            val declared = g.declarations.keys + f.occs.filter { it.declaration }.map { it.key }
            for (o in f.occs) if (o.kind == "styleClass" && o.key !in declared) {
                diagnostics += Diagnostic(f.lines.range(o.start, o.end), "Style class '${o.name}' is not declared in any .nuss/.ntss file.", DiagnosticSeverity.Warning, "nool")
            }
        }
        formatSource(f.language, f.text).problems.forEach { (line, message) ->
            diagnostics += Diagnostic(f.lines.range(f.lines.offset(Position(line, 0)), f.lines.offset(Position(line, Int.MAX_VALUE / 2))), message, DiagnosticSeverity.Error, "nool")
        }
        client?.publishDiagnostics(PublishDiagnosticsParams(uri, diagnostics, doc.version))
    }

    // ---- textDocument/* ---------------------------------------------------------------------

    inner class Documents : TextDocumentService {
        override fun didOpen(params: DidOpenTextDocumentParams): Unit = synchronized(this@NoolServer) {
            val d = params.textDocument
            ws.open[d.uri] = Workspace.Doc(d.uri, d.languageId, d.version, d.text)
            invalidate()
            publishDiagnostics(d.uri)
        }

        override fun didChange(params: DidChangeTextDocumentParams): Unit = synchronized(this@NoolServer) {
            val doc = ws.open[params.textDocument.uri] ?: return@synchronized
            for (change in params.contentChanges) {
                doc.text = if (change.range == null) change.text else {
                    val lines = LineMap(doc.text)
                    doc.text.substring(0, lines.offset(change.range.start)) + change.text + doc.text.substring(lines.offset(change.range.end))
                }
            }
            doc.version = params.textDocument.version
            invalidate()
            publishDiagnostics(doc.uri)
        }

        override fun didClose(params: DidCloseTextDocumentParams): Unit = synchronized(this@NoolServer) {
            ws.open.remove(params.textDocument.uri)
            invalidate()
            client?.publishDiagnostics(PublishDiagnosticsParams(params.textDocument.uri, emptyList()))
        }

        override fun didSave(params: DidSaveTextDocumentParams): Unit = synchronized(this@NoolServer) { invalidate() }

        override fun definition(params: DefinitionParams): CompletableFuture<Either<List<Location>, List<LocationLink>>> = sync {
            val uri = params.textDocument.uri
            val id = beginDefinition(uri)
            val t0 = System.nanoTime()
            val cacheKey = "$uri:${params.position.line}:${params.position.character}"
            val stale = graph?.revision != requestedRevision
            val cached = if (stale) null else definitionCache[cacheKey]
            val result = if (cached != null) {
                record("cacheHit", id)
                cached
            } else {
                val g = current(id)
                record("cacheMiss", id)
                val f = fileIn(g, uri)
                val locations = f?.let { resolve(g, it, params.position, "definition", true) }?.second.orEmpty().map { (tf, o) -> location(tf, o) }
                definitionCache[cacheKey] = locations
                locations
            }
            endDefinition(id, t0)
            Either.forLeft(result)
        }

        override fun references(params: ReferenceParams): CompletableFuture<List<Location>> = sync {
            val g = current()
            val f = fileIn(g, params.textDocument.uri) ?: return@sync emptyList()
            val include = params.context?.isIncludeDeclaration ?: true
            if (f.lines.offset(params.position) >= f.text.length && f.language == "nool") {
                // The end of a template asks about the template itself: its component usages.
                val key = symbolKey("component", f.uri.substringAfterLast('/').substringBeforeLast('.'))
                return@sync (g.references[key].orEmpty() + if (include) g.declarations[key].orEmpty() else emptyList()).map { (tf, o) -> location(tf, o) }
            }
            resolve(g, f, params.position, "references", include)?.second.orEmpty().map { (tf, o) -> location(tf, o) }
        }

        override fun hover(params: HoverParams): CompletableFuture<Hover?> = sync {
            val g = current()
            val f = fileIn(g, params.textDocument.uri) ?: return@sync null
            val (occ, decls) = resolve(g, f, params.position, "definition", true) ?: return@sync null
            val lines = decls.joinToString("\n") { (tf, o) ->
                val p = tf.lines.position(o.start)
                val link = "nool-source:///open?uri=${URLEncoder.encode(tf.uri, Charsets.UTF_8)}&line=${p.line}&character=${p.character}"
                "- [${tf.uri.substringAfterLast('/')}:${p.line + 1}]($link)"
            }
            Hover(MarkupContent("markdown", "**${occ.kind}** `${occ.name}`\n\n${lines.ifEmpty { "No declaration found." }}"), f.lines.range(occ.start, occ.end))
        }

        override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit> = sync {
            val g = current()
            val f = fileIn(g, params.textDocument.uri) ?: return@sync WorkspaceEdit()
            val (occ, all) = resolve(g, f, params.position, "references", true) ?: return@sync WorkspaceEdit()
            val edits = all.filter { it.second.end > it.second.start }.groupBy({ it.first.uri }) { (tf, o) ->
                val newText = if (occ.kind == "styleClass" && o.name != occ.name) params.newName + o.name.removePrefix(occ.name) else params.newName
                TextEdit(tf.lines.range(o.start, o.end), newText)
            }
            WorkspaceEdit(edits.mapValues { it.value.distinctBy { e -> e.range } })
        }

        override fun formatting(params: DocumentFormattingParams): CompletableFuture<List<TextEdit>> = sync {
            val doc = ws.open[params.textDocument.uri] ?: return@sync emptyList()
            val unit = if (params.options.isInsertSpaces) " ".repeat(params.options.tabSize.coerceAtLeast(1)) else "\t"
            val result = formatSource(languageOf(doc.uri), doc.text, unit)
            if (result.problems.isNotEmpty() || result.text == doc.text) return@sync emptyList()
            val lines = LineMap(doc.text)
            listOf(TextEdit(lines.range(0, doc.text.length), result.text))
        }

        override fun semanticTokensFull(params: SemanticTokensParams): CompletableFuture<SemanticTokens> = sync {
            val doc = ws.open[params.textDocument.uri]
            val f = scan(normalizeUri(params.textDocument.uri), doc?.text ?: ws.textOf(params.textDocument.uri).orEmpty())
            val data = mutableListOf<Int>()
            var prevLine = 0
            var prevChar = 0
            var lastEnd = 0
            for (span in f.spans.flatMap { splitLines(f, it) }) {
                if (span.start < lastEnd) continue
                val type = TOKEN_TYPES.indexOf(tokenType(span.classification)).takeIf { it >= 0 } ?: continue
                val modifier = TOKEN_MODIFIERS.indexOf(span.classification)
                val p = f.lines.position(span.start)
                data += listOf(p.line - prevLine, if (p.line == prevLine) p.character - prevChar else p.character, span.end - span.start, type, if (modifier >= 0) 1 shl modifier else 0)
                prevLine = p.line
                prevChar = p.character
                lastEnd = span.end
            }
            SemanticTokens(data)
        }
    }

    companion object {
        const val VERSION = "0.1.0-standin"
        const val PROTOCOL_VERSION = "1"
        val TOKEN_TYPES = listOf(
            "keyword", "namespace", "type", "property", "macro", "string", "number", "enumMember", "operator", "function", "variable", "comment",
            "noolPunctuation", "noolNativeElement", "noolComponent", "noolAttribute", "noolBinding", "noolEvent", "noolAttributeValue",
            "noolSelector", "noolClassSelector", "noolPseudoSelector", "noolProperty", "noolShorthand", "noolLiteral", "noolUnit",
            "noolFunction", "noolTokenReference", "noolTheme", "noolScope", "noolTokenDeclaration", "noolType",
            "noolStyleString", "noolStyleNumber", "noolStyleComment", "noolStyleDirective", "noolStyleOperator", "noolStylePunctuation",
        )
        val TOKEN_MODIFIERS = listOf(
            "noolDirective", "noolControlFlow", "noolNativeElement", "noolComponent", "noolTemplateReference", "noolAttribute", "noolBinding",
            "noolEvent", "noolString", "noolNumber", "noolLocal", "noolMember", "noolCallable", "noolContextualSymbol", "noolComment",
            "noolSelector", "noolClassSelector", "noolPseudoSelector", "noolProperty", "noolShorthand", "noolLiteral", "noolUnit",
            "noolFunction", "noolTokenReference", "noolTheme", "noolScope", "noolTokenDeclaration", "noolType", "noolOperator",
            "noolPunctuation", "noolAttributeValue",
        )

        /** Token type for a classification: its own name when it is a declared type, else a standard type. */
        fun tokenType(classification: String): String = when (classification) {
            in TOKEN_TYPES -> classification
            "noolDirective", "noolControlFlow" -> "keyword"
            "noolTemplateReference", "noolLocal", "noolContextualSymbol" -> "variable"
            "noolString" -> "string"
            "noolNumber" -> "number"
            "noolMember" -> "property"
            "noolCallable" -> "function"
            "noolComment" -> "comment"
            "noolOperator" -> "operator"
            else -> "variable"
        }
    }
}
