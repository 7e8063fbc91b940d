/*
 * Immutable record of one file's document at a moment, with its stamp, generation counter and
 * length.
 */
package com.valdano.nool

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

data class NoolFrameworkSourceSnapshot(
    val project: Project,
    val file: VirtualFile,
    val document: Document,
    val stamp: Long,
    val generation: Long,
    val length: Int,
)
