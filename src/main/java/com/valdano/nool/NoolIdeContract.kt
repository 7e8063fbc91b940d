/*
 * Exposes version facts for this IDE adapter, read from a capability JSON bundled with the plugin.
 * The JSON is parsed once on first use, and the entry whose id is "rider" is then picked from its
 * adapters array. The getters read their field on every call, so a missing key shows up as an
 * exception when that getter is used. The artifact version comes from the installed plugin
 * descriptor, not from the JSON.
 */
package com.valdano.nool

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId

object NoolIdeContract {
    private const val adapterKey = "rider"

    /**
     * If the resource is absent, first access throws, and because the lazy value is left unset the
     * next access tries again.
     */
    private val contract: JsonObject by lazy {
        javaClass.getResourceAsStream("/nool-ide-capabilities.json")
            ?.bufferedReader()
            ?.use(JsonParser::parseReader)
            ?.asJsonObject
            ?: throw IllegalArgumentException("The bundled Nool IDE capability contract is missing.")
    }
    private val adapter: JsonObject by lazy {
        contract.getAsJsonArray("adapters")
            .map(JsonElement::getAsJsonObject)
            .single { it["id"].asString == adapterKey }
    }
    private val compatibility: JsonObject by lazy { contract.getAsJsonObject("compatibility") }

    val adapterId: String get() = adapter["id"].asString
    val artifactVersion: String get() = PluginManagerCore.getPlugin(PluginId.getId("com.valdano.nool"))?.version
        ?: throw IllegalArgumentException("The installed Rider plugin descriptor does not expose its artifact version.")

    val adapterVersion: String get() = adapter["version"].asString
    val protocolVersion: String get() = contract["protocolVersion"].asString
    val serverVersion: String get() = contract.getAsJsonObject("server")["version"].asString
    val templateArtifactSchemaVersion: String get() = compatibility["templateArtifactSchemaVersion"].asString
    val templateGeneratorVersion: String get() = compatibility["templateGeneratorVersion"].asString
    val styleArtifactGeneratorVersion: String get() = compatibility["styleArtifactGeneratorVersion"].asString
}
