/*
 * Locates the Unity project root that Nool tooling works against. A root configured in project
 * settings wins if it holds both Packages/manifest.json and ProjectSettings/ProjectVersion.txt.
 * Otherwise the project base path and then the given file are each walked upward to the first
 * directory holding both files. Package version, root and documentation lookups all pass the found
 * root to NoolUnityPackageResolver.
 */
package com.valdano.nool

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

object NoolUnityProjectLocator {
    private val manifestSegments = arrayOf("Packages", "manifest.json")
    private val versionSegments = arrayOf("ProjectSettings", "ProjectVersion.txt")

    fun resolve(project: Project, file: VirtualFile? = null): Path? {
        val configured = NoolProjectSettings.getInstance(project).unityRoot
        if (configured.isNotBlank()) {
            // runCatching turns a setting that is not a valid path into null, which also ends in
            // auto-detection.
            val configuredPath = runCatching { Path.of(configured).toAbsolutePath().normalize() }.getOrNull()
            // A configured root that is not a Unity project falls back to auto-detection.
            configuredPath?.takeIf { isUnityRoot(it) }?.let { return it }
        }

        val candidates = mutableListOf<Path>()
        // The base path is tried before the file, so any Unity root at or above the base path wins
        // over one found from the file.
        project.basePath?.let { basePath -> runCatching { Path.of(basePath) }.getOrNull()?.let(candidates::add) }
        file?.takeIf { it.isInLocalFileSystem }
            ?.let { virtualFile -> runCatching { Path.of(virtualFile.path) }.getOrNull() }
            ?.let(candidates::add)

        return findUnityProjectRoot(candidates)
    }

    fun findUnityProjectRoot(candidates: Iterable<Path>): Path? {
        for (candidate in candidates) {
            var cursor = candidate.toAbsolutePath().normalize()
            if (!Files.isDirectory(cursor)) {
                // A candidate that is not an existing directory, such as /proj/Assets/ui.nool,
                // starts at its parent, /proj/Assets; a path without a parent is skipped.
                cursor = cursor.parent ?: continue
            }
            while (true) {
                if (isUnityRoot(cursor)) return cursor
                cursor = cursor.parent ?: break
            }
        }
        return null
    }

    fun isUnityRoot(path: Path?): Boolean {
        path ?: return false
        if (!Files.isDirectory(path)) return false
        return Files.isRegularFile(path.resolveSegments(manifestSegments)) &&
            Files.isRegularFile(path.resolveSegments(versionSegments))
    }

    fun documentationPath(unityRoot: Path): Path? {
        val packageRoot = packageRoot(unityRoot) ?: return null
        val docs = packageRoot.resolve("Documentation~/tooling/index.md")
        return docs.takeIf { Files.isRegularFile(it) }
    }

    /**
     * Each of these calls runs the package resolution again, since nothing is cached here.
     */
    fun packageVersion(unityRoot: Path): String? = packageResolution(unityRoot).version

    fun packageRoot(unityRoot: Path): Path? = packageResolution(unityRoot).packageRoot

    fun packageResolution(unityRoot: Path): NoolUnityPackageResolution = NoolUnityPackageResolver.resolve(unityRoot)

    private fun Path.resolveSegments(segments: Array<String>): Path {
        var result = this
        for (segment in segments) {
            result = result.resolve(segment)
        }
        return result
    }
}
