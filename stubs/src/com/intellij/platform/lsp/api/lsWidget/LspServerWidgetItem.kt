// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api.lsWidget

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import javax.swing.Icon

/** Status-widget entry for one server: its icon and the settings page it links to. */
open class LspServerWidgetItem(
    val lspServer: LspServer,
    val currentFile: VirtualFile?,
    val widgetIcon: Icon,
    val settingsPageClass: Class<out Configurable>?,
)
