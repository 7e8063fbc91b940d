/*
 * Project settings page for the Nool language server. It builds a Swing form with two checkboxes
 * and two path pickers, compares the form against NoolProjectSettings, validates and saves it,
 * then restarts or stops the Nool LSP servers. The platform creates the component, then calls
 * reset, isModified and apply while the user edits. disposeUIResources drops every component
 * reference; after that, the null-safe reads make apply store false and empty values.
 */
package com.valdano.nool

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.FormBuilder
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JPanel

class NoolSettingsConfigurable(private val project: Project) : Configurable {
    /**
     * Each field is null until createComponent runs and again after disposeUIResources, hence the
     * ?. accesses throughout.
     */
    private var panel: JPanel? = null
    private var enabledField: JBCheckBox? = null
    private var formatOnSaveField: JBCheckBox? = null
    private var serverPathField: TextFieldWithBrowseButton? = null
    private var unityRootField: TextFieldWithBrowseButton? = null

    override fun getDisplayName(): String = "Nool"

    override fun createComponent(): JComponent {
        val enabled = JBCheckBox("Enable Nool Language Server")
        val formatOnSave = JBCheckBox("Format tracked files on save")
        val serverPath = TextFieldWithBrowseButton().also {
            it.addBrowseFolderListener(project, FileChooserDescriptorFactory.singleFile())
        }
        val unityRoot = TextFieldWithBrowseButton().also {
            it.addBrowseFolderListener(project, FileChooserDescriptorFactory.singleDir())
        }
        enabledField = enabled
        formatOnSaveField = formatOnSave
        serverPathField = serverPath
        unityRootField = unityRoot

        return FormBuilder.createFormBuilder()
            .addComponent(enabled)
            .addComponent(formatOnSave)
            .addLabeledComponent(JBLabel("Server executable override:"), serverPath, 1, false)
            .addLabeledComponent(JBLabel("Unity project root override:"), unityRoot, 1, false)
            .addComponentFillVertically(JPanel(), 0)
            .panel
            .also { panel = it }
    }

    override fun getPreferredFocusedComponent(): JComponent? = serverPathField

    override fun isModified(): Boolean {
        val settings = NoolProjectSettings.getInstance(project)
        // Texts are trimmed before comparing, so editing " a " back to "a" against a stored "a"
        // does not mark the page modified. A null field makes each comparison unequal.
        return enabledField?.isSelected != settings.enabled ||
            formatOnSaveField?.isSelected != settings.formatOnSave ||
            serverPathField?.text.normalized() != settings.serverPath ||
            unityRootField?.text.normalized() != settings.unityRoot
    }

    override fun apply() {
        val serverPath = serverPathField?.text.normalized()
        // An empty path means no override and skips the check. Text that does not parse as a path,
        // or that names a directory or missing file, aborts apply.
        if (serverPath.isNotEmpty() && !serverPath.isRegularFile()) {
            throw ConfigurationException("The configured Nool Language Server path is not a file.")
        }
        val unityRoot = unityRootField?.text.normalized()
        // The parsed path, or null when parsing fails, is judged by
        // NoolUnityProjectLocator.isUnityRoot.
        if (unityRoot.isNotEmpty() && !NoolUnityProjectLocator.isUnityRoot(unityRoot.pathOf())) {
            throw ConfigurationException("The configured directory does not contain both Unity project markers.")
        }

        // Settings are written only after both checks pass, so a thrown ConfigurationException
        // leaves every stored value unchanged.
        val settings = NoolProjectSettings.getInstance(project)
        // == true turns a null checkbox into false.
        settings.enabled = enabledField?.isSelected == true
        settings.formatOnSave = formatOnSaveField?.isSelected == true
        settings.serverPath = serverPath
        settings.unityRoot = unityRoot

        // When enabled, servers are stopped and restarted if needed so the new path and root
        // values take effect. When disabled, they are only stopped.
        val manager = LspServerManager.getInstance(project)
        if (settings.enabled) {
            manager.stopAndRestartIfNeeded(NoolLspServerSupportProvider::class.java)
        } else {
            manager.stopServers(NoolLspServerSupportProvider::class.java)
        }
    }

    /**
     * Stored paths were trimmed by apply, so after an apply reset shows the same text and
     * isModified returns false.
     */
    override fun reset() {
        val settings = NoolProjectSettings.getInstance(project)
        enabledField?.isSelected = settings.enabled
        formatOnSaveField?.isSelected = settings.formatOnSave
        serverPathField?.text = settings.serverPath
        unityRootField?.text = settings.unityRoot
    }

    override fun disposeUIResources() {
        panel = null
        enabledField = null
        formatOnSaveField = null
        serverPathField = null
        unityRootField = null
    }

    /**
     * Null becomes empty and surrounding whitespace is removed, so "  " yields "", which counts as
     * no override.
     */
    private fun String?.normalized(): String = this?.trim().orEmpty()

    // Returns null when the text is not a valid path.
    private fun String.pathOf(): Path? = runCatching { Path.of(this) }.getOrNull()

    /**
     * False for text that does not parse as a path, for directories and for files that do not
     * exist.
     */
    private fun String.isRegularFile(): Boolean {
        val path = pathOf()
        return path != null && Files.isRegularFile(path)
    }
}
