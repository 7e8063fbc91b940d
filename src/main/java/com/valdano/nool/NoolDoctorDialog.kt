/*
 * Shows a report's rendered text in a read-only, non-wrapping text area inside a scrolling dialog
 * sized 760 by 420.
 */
package com.valdano.nool

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import java.awt.Dimension
import javax.swing.JComponent

internal class NoolDoctorDialog(
  project: Project,
  report: NoolDoctorReport,
) : DialogWrapper(project) {
  private val output = JBTextArea(report.render()).apply {
    isEditable = false
    lineWrap = false
    // Puts the caret at the start so the dialog opens scrolled to the top of the report.
    caretPosition = 0
  }

  init {
    title = "Nool Doctor"
    // DialogWrapper builds its content here, which calls createCenterPanel, so output must be set
    // up beforehand.
    init()
  }

  override fun createCenterPanel(): JComponent =
    JBScrollPane(output).apply {
      preferredSize = Dimension(760, 420)
    }
}
