/*
 * Possible origins of a server path, each carrying a readable label string.
 */
package com.valdano.nool

enum class NoolServerSource(val label: String) {
    SETTINGS("configured"),
    ENVIRONMENT("environment override"),
    BUNDLED_WINDOWS("bundled Windows x64"),
    BUNDLED_PORTABLE("bundled portable"),
}
