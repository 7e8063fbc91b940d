/*
 * Adds completions from a running Nool language server to C# files when the caret may sit in a
 * string token. fillCompletionVariants snapshots the document text, modification stamp and caret
 * position, then sends an authoringCompletion request through
 * NoolAuthoringCompletionSynchronization together with a check that the project, server and stamp
 * are still current. createLookupItems turns the reply into lookup items only if the document is
 * unchanged. It keeps only items whose ranges sit inside the reply's context range and contain the
 * caret. When at least one item is added, later contributors are stopped; otherwise, or on any
 * failure other than cancellation, native C# completion proceeds untouched.
 */
package com.valdano.nool

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import com.intellij.psi.TokenType
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.InsertTextFormat
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import javax.swing.Icon

class NoolAuthoringCompletionContributor : CompletionContributor() {

    override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        val file = parameters.originalFile.virtualFile ?: return
        val project = parameters.originalFile.project
        // The extension test ignores case, so ".CS" files qualify.
        if (!file.extension.equals("cs", ignoreCase = true) || project.isDisposed) return

        val sourceDocument = parameters.editor.document
        val sourceOffset = parameters.offset
        // An offset equal to textLength is allowed, which covers a caret at the very end of the
        // document.
        if (sourceOffset !in 0..sourceDocument.textLength) return
        // Check the token context before contacting the server.
        val stringContext = mayBeCSharpString(parameters.editor as? EditorEx, sourceOffset)
        log.debug { "Nool authoring start: offset=$sourceOffset; string=$stringContext; stamp=${sourceDocument.modificationStamp}" }
        if (!stringContext) return

        // The stamp is captured once and compared later, both while waiting for the reply and when
        // building items, so edits made in the meantime discard the reply.
        val stamp = sourceDocument.modificationStamp
        val documentText = sourceDocument.text
        val line = sourceDocument.getLineNumber(sourceOffset)
        val position = Position(line, sourceOffset - sourceDocument.getLineStartOffset(line))
        // With no running server of this provider that supports the file, the method returns
        // without adding anything.
        val server = LspServerManager.getInstance(project)
            .getServersForProvider(NoolLspServerSupportProvider::class.java)
            .firstOrNull { it.state == LspServerState.Running && it.descriptor.isSupportedFile(file) }
            ?: return
        val request = NoolAuthoringCompletionParams().apply {
            textDocument = server.getDocumentIdentifier(file)
            this.position = position
            this.documentText = documentText
        }
        log.debug { "Nool authoring snapshot ready: stamp=$stamp" }

        try {
            ProgressManager.checkCanceled()
            // The first lambda reports whether the snapshot is still valid, and the second
            // performs the synchronous send with the timeout it receives; a null result returns
            // without adding items.
            val reply = NoolAuthoringCompletionSynchronization.request(
                {
                    !project.isDisposed &&
                        server.state == LspServerState.Running &&
                        sourceDocument.modificationStamp == stamp
                },
                { timeout ->
                    val reply = server.sendRequestSync(timeout) { languageServer ->
                        (languageServer as NoolLsp4jServer).authoringCompletion(request)
                    }
                    log.debug {
                        "Nool authoring reply: status=${reply?.status}; context=${reply?.context?.kind}; " +
                            "count=${reply?.items?.size}; current=${sourceDocument.modificationStamp == stamp}"
                    }
                    reply
                }
            ) ?: return

            ProgressManager.checkCanceled()
            val items = createLookupItems(project, sourceDocument, stamp, documentText, sourceOffset, reply)
            log.debug { "Nool authoring lookup: count=${items.size}; current=${sourceDocument.modificationStamp == stamp}" }
            // Each item gets its own prefix matcher, the text from its range start to the caret,
            // so the platform filters it by that span rather than the default prefix.
            items.forEach { result.withPrefixMatcher(it.prefix).addElement(it.element) }
            // stopHere runs only when items were added, so an empty reply still lets native
            // completion contribute.
            if (items.isNotEmpty()) result.stopHere()
        } catch (exception: ProcessCanceledException) {
            log.debug("Nool authoring canceled by the native completion lifecycle.")
            // Cancellation must propagate; without this rethrow, the generic catch below would
            // swallow it.
            throw exception
        } catch (exception: Exception) {
            // The native C# completion remains in place when the server cannot answer.
            log.debug("Nool authoring completion unavailable; preserving native C# completion.", exception)
        }
    }

    /** Whether the token before [offset] may be part of a C# string; unknown tokens count as possible strings. */
    private fun mayBeCSharpString(editor: EditorEx?, offset: Int): Boolean {
        // Without an editor or a preceding character, there is no token to inspect, so a string is
        // assumed possible.
        if (editor == null || offset == 0) return true
        val token = editor.highlighter.createIterator(offset - 1).let { if (it.atEnd()) null else it.tokenType }
            ?: return true
        // Whitespace directly before the caret rules out a string.
        if (token == TokenType.WHITE_SPACE) return false
        val isCSharp =
            token
                .javaClass
                .name
                .startsWith("com.jetbrains.rider.languages.fileTypes.csharp.")
        // Tokens from other lexers always pass; Rider C# tokens pass only if their name contains
        // "STRING".
        return !isCSharp || token.toString().contains("STRING", ignoreCase = true)
    }

    private fun offsets(document: Document, range: Range): TextRange? {
        val start = offsetOf(document, range.start) ?: return null
        val end = offsetOf(document, range.end) ?: return null
        // A reversed range (start after end) is rejected rather than swapped.
        return if (start <= end) TextRange(start, end) else null
    }

    private fun offsetOf(document: Document, position: Position): Int? {
        // A column may equal the line length (end of line) but not exceed it; on a line "abc"
        // starting at offset 10, column 3 maps to 13, while column 4 returns null.
        if (position.line !in 0 until document.lineCount || position.character < 0) return null
        val start = document.getLineStartOffset(position.line)
        val end = document.getLineEndOffset(position.line)
        return (start + position.character).takeIf { it in start..end }
    }

    internal fun createLookupItems(
        project: Project,
        document: Document,
        stamp: Long,
        text: String,
        offset: Int,
        reply: NoolAuthoringCompletionResponse
    ): List<NoolAuthoringLookupItem> {
        // Both the stamp and the full text must match the snapshot; otherwise no items are
        // produced.
        if (project.isDisposed || document.modificationStamp != stamp || document.text != text) return emptyList()
        if (reply.status != "ok") return emptyList()
        val context = reply.context ?: return emptyList()
        val contextRange = offsets(document, context.range) ?: return emptyList()
        if (offset !in contextRange.startOffset..contextRange.endOffset) return emptyList()

        return reply.items.mapNotNull { item ->
            val range = offsets(document, item.textEdit?.range ?: context.range)?.takeIf {
                item.label.isNotBlank() &&
                    it.startOffset >= contextRange.startOffset &&
                    it.endOffset <= contextRange.endOffset &&
                    offset in it.startOffset..it.endOffset &&
                    item.insertTextFormat != InsertTextFormat.Snippet.value
            } ?: return@mapNotNull null
            // Inserted text comes first from the edit's newText, then insertText, then the label.
            val insertion = item.textEdit?.newText ?: item.insertText ?: item.label
            // Given a range covering "fooBar" with the caret after "foo", prefix is "foo" and
            // suffix is "Bar".
            val prefix = document.getText(TextRange(range.startOffset, offset))
            val suffix = document.getText(TextRange(offset, range.endOffset))
            var builder = LookupElementBuilder.create(insertion)
                .withPresentableText(item.label)
                .withTypeText(item.detail, true)
                .withIcon(authoringIcon(item.kind))
            // filterText becomes an extra lookup string, so typing can match it as well as the
            // insertion.
            item.filterText?.takeIf(String::isNotBlank)?.let { builder = builder.withLookupString(it) }
            val lookupElement = builder
                .withInsertHandler { insertionContext, _ ->
                    if (
                        insertionContext.document !== document ||
                        insertionContext.startOffset != range.startOffset
                    ) {
                        return@withInsertHandler
                    }

                    // The text already typed supplied the filter prefix. Remove only an exact
                    // matching suffix following the caret.
                    val caret = insertionContext.tailOffset
                    val current = insertionContext.document
                    // Replacing "foo|Bar" with "fooBar" leaves "fooBar|Bar"; the trailing "Bar"
                    // matches the suffix and is deleted, and anything else is left alone.
                    if (
                        suffix.isNotEmpty() &&
                        caret + suffix.length <= current.textLength &&
                        current.getText(TextRange(caret, caret + suffix.length)) == suffix
                    ) {
                        current.deleteString(caret, caret + suffix.length)
                    }
                }
            NoolAuthoringLookupItem(
                prefix = prefix,
                element = NoolAuthoringLookupElement(
                    lookupElement,
                    NoolAuthoringLookupMetadata(
                        item.label,
                        item.detail.orEmpty(),
                        documentation(item),
                        item.kind
                    ),
                    { !project.isDisposed && document.modificationStamp == stamp && document.text == text }
                )
            )
        }
    }

    /**
     * The documentation is a plain string, the string "value" of an object, or otherwise the
     * detail; an object without a string "value" yields an empty string, not the detail.
     */
    private fun documentation(item: NoolAuthoringCompletionItem): String = when (val value = item.documentation) {
        null -> item.detail.orEmpty()
        else -> when {
            value.isJsonPrimitive && value.asJsonPrimitive.isString -> value.asString
            value.isJsonObject -> value.asJsonObject.get("value")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.asString
                .orEmpty()
            else -> item.detail.orEmpty()
        }
    }

    companion object {
        private val log = Logger.getInstance(NoolAuthoringCompletionContributor::class.java)
    }
}

/*
 * Picks the icon for an authoring completion entry from its numeric kind. A null kind, or any kind
 * not listed (1 or 11, for example), gets the plain text-file icon.
 */
// Maps LSP CompletionItemKind values to IDE icons.
internal fun authoringIcon(kind: Int?): Icon = when (kind) {
    // Some kinds share an icon: Constructor (4) uses the method icon, Struct (22) the class icon,
    // Value (12) the constant icon and EnumMember (20) the enum icon.
    CompletionItemKind.Method.value, CompletionItemKind.Constructor.value -> AllIcons.Nodes.Method
    CompletionItemKind.Function.value -> AllIcons.Nodes.Function
    CompletionItemKind.Field.value -> AllIcons.Nodes.Field
    CompletionItemKind.Variable.value -> AllIcons.Nodes.Variable
    CompletionItemKind.Class.value, CompletionItemKind.Struct.value -> AllIcons.Nodes.Class
    CompletionItemKind.Interface.value -> AllIcons.Nodes.Interface
    CompletionItemKind.Module.value -> AllIcons.Nodes.Module
    CompletionItemKind.Property.value -> AllIcons.Nodes.Property
    CompletionItemKind.Value.value, CompletionItemKind.Constant.value -> AllIcons.Nodes.Constant
    CompletionItemKind.Enum.value, CompletionItemKind.EnumMember.value -> AllIcons.Nodes.Enum
    CompletionItemKind.Folder.value -> AllIcons.Nodes.Folder
    CompletionItemKind.TypeParameter.value -> AllIcons.Nodes.Parameter
    else -> AllIcons.FileTypes.Text
}
