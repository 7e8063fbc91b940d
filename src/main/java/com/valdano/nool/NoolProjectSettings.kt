/*
 * Per-project settings that the platform persists to the workspace file. Each public property
 * reads and writes straight through to one StoredState object, which the platform takes with
 * getState and replaces whole with loadState.
 */
package com.valdano.nool

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
@State(
    name = "com.valdano.nool.NoolProjectSettings",
    storages = [Storage("\$WORKSPACE_FILE\$")]
)
class NoolProjectSettings : PersistentStateComponent<NoolProjectSettings.StoredState> {
    /**
     * The whole object is replaced on load, so reads after loadState see the loaded values.
     */
    private var storedState = StoredState()

    var enabled: Boolean
        get() = storedState.enabled
        set(value) { storedState.enabled = value }

    var serverPath: String
        get() = storedState.serverPath
        set(value) { storedState.serverPath = value }

    var unityRoot: String
        get() = storedState.unityRoot
        set(value) { storedState.unityRoot = value }

    var formatOnSave: Boolean
        get() = storedState.formatOnSave
        set(value) { storedState.formatOnSave = value }

    override fun getState(): StoredState = storedState

    override fun loadState(state: StoredState) {
        storedState = state
    }

    /**
     * The platform serializes this class, so it keeps mutable fields with defaults. A fresh state
     * enables the plugin and format-on-save and leaves both paths empty.
     */
    class StoredState {
        var enabled: Boolean = true
        var serverPath: String = ""
        var unityRoot: String = ""
        var formatOnSave: Boolean = true
    }

    companion object {
        fun getInstance(project: Project): NoolProjectSettings =
            project.getService(NoolProjectSettings::class.java)
    }
}
