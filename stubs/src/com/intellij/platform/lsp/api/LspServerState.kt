// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api

enum class LspServerState { Initializing, Running, ShutdownNormally, ShutdownUnexpectedly }
