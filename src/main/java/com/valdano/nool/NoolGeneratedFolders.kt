/*
 * Decides whether a Project View node stands for generated Nool output under a Unity root. The
 * file function unwraps Swing and IntelliJ nodes down to a VirtualFile. The VirtualFile overload
 * accepts only local files and turns them into paths. The path check then matches the lower-cased
 * relative path against one folder name and two folder prefixes.
 */
package com.valdano.nool

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileSystemItem
import java.nio.file.Path
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Shared path rules for generated Nool output that stays hidden in the project views.
 */
object NoolGeneratedFolders {
    /**
     * Returns whether a path under the Unity root is generated output.
     *
     * @param unityRoot selected Unity project root.
     * @param candidate path to evaluate.
     * @return `true` for `NoolGenerated` folders, the `.nool/cache` folder and the `com.nool.generated` package.
     */
    fun contains(unityRoot: Path, candidate: Path): Boolean {
        // Both paths are normalized so that ".." segments cannot slip past the containment test.
        val root = unityRoot.toAbsolutePath().normalize()
        val file = candidate.toAbsolutePath().normalize()
        // Path.startsWith compares whole name elements, so "/proj-x" is not treated as inside
        // "/proj".
        if (!file.startsWith(root)) return false
        // For example, root C:\U and file C:\U\Assets\NoolGenerated\A.cs give
        // "assets/noolgenerated/a.cs". The root itself gives an empty string, which matches
        // nothing.
        val relative = root.relativize(file).toString().replace('\\', '/').lowercase()
        // The folder name may appear at any depth. The other rules need an exact match or a
        // trailing slash, so ".nool/cachex" is not hidden.
        return relative.split('/').any { it == "noolgenerated" } ||
            relative == ".nool/cache" ||
            relative.startsWith(".nool/cache/") ||
            relative == "packages/com.nool.generated" ||
            relative.startsWith("packages/com.nool.generated/")
    }

    /**
     * Returns whether a local virtual file is generated output.
     *
     * @param unityRoot selected Unity project root.
     * @param file virtual file represented by a Project View node.
     * @return `true` only for local files inside a generated folder.
     */
    fun contains(unityRoot: Path, file: VirtualFile): Boolean =
        file.isInLocalFileSystem && runCatching { contains(unityRoot, Path.of(file.path)) }.getOrDefault(false)

    /**
     * Extracts a virtual file from Swing or IntelliJ tree nodes.
     *
     * @param node arbitrary tree node object.
     * @return file represented by the node, or `null`.
     */
    fun file(node: Any?): VirtualFile? = when (node) {
        is VirtualFile -> node
        is PsiFileSystemItem -> node.virtualFile
        is DefaultMutableTreeNode -> file(node.userObject)
        is AbstractTreeNode<*> -> file(node.value)
        else -> null
    }
}
