// Stand-in for the Rider API (host IDE not available here): only the members the Nool plug-in calls.
package com.jetbrains.rider.projectView.indexing.files

import com.intellij.openapi.vfs.VirtualFile

/**
 * Adjusts which files Rider indexes: [includedFile] maps a file to the file to index in addition (or null),
 * [excludedFile] maps a file to the file to keep out of the index (or null), and [additionalRoots]
 * lists further roots to index.
 */
class RiderFilesIndexingRule(
    val includedFile: (VirtualFile) -> VirtualFile?,
    val excludedFile: (VirtualFile) -> VirtualFile?,
    val additionalRoots: () -> List<VirtualFile>,
)
