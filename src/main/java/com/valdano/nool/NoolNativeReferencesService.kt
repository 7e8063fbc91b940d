/*
 * Holds the Rider native references model while the rd bridge is attached and asks the backend,
 * through its nativeReferences call, for the C# occurrences of a Nool definition.
 */
package com.valdano.nool

import com.google.gson.Gson
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position

@Service(Service.Level.PROJECT)
class NoolNativeReferencesService(private val project: Project) {
    @Volatile
    var model: NoolNativeReferencesModel? = null

    // Without a bound model, or when the backend does not answer in 2 s, there are no native references.
    internal fun referencesForDefinition(target: NoolSemanticNavigationTarget): List<NoolNativeReferenceLocation> {
        val current = model ?: return emptyList()
        val request = NoolNativeReferenceRequest().apply {
            uri = target.uri
            line = target.selectionRange.start.line
            character = target.selectionRange.start.character
        }
        val json = runCatching { current.nativeReferences.sync(Gson().toJson(request), null) }.getOrNull() ?: return emptyList()
        return Gson().fromJson(json, Array<NoolNativeReferenceLocation>::class.java)?.toList() ?: emptyList()
    }

    // Adds the native occurrences of the definition at the position to the semantic locations, without repeats.
    fun combineWithNative(
        file: VirtualFile,
        document: Document,
        position: Position,
        locations: List<Location>,
        consumer: (List<Location>) -> Unit,
    ) {
        val definition = NoolSemanticNavigationTarget().apply {
            uri = file.toNioPath().toUri().toString()
            selectionRange = org.eclipse.lsp4j.Range(position, position)
        }
        val native = referencesForDefinition(definition).mapNotNull { occurrence ->
            val path = java.nio.file.Path.of(occurrence.path.replace('\\', '/'))
            val text = runCatching { java.nio.file.Files.readString(path) }.getOrNull() ?: return@mapNotNull null
            if (occurrence.startOffset < 0 || occurrence.endOffset <= occurrence.startOffset || occurrence.endOffset > text.length) return@mapNotNull null
            Location(path.toUri().toString(), org.eclipse.lsp4j.Range(positionAt(text, occurrence.startOffset), positionAt(text, occurrence.endOffset)))
        }
        consumer((locations + native).distinct())
    }

    private fun positionAt(text: String, offset: Int): Position {
        val before = text.substring(0, offset)
        return Position(before.count { it == '\n' }, offset - (before.lastIndexOf('\n') + 1))
    }

    companion object {
        fun getInstance(project: Project): NoolNativeReferencesService = project.getService(NoolNativeReferencesService::class.java)
    }
}
