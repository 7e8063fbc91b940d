// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api

import org.eclipse.lsp4j.services.LanguageClient

/** Handles the messages the server sends to the client. */
interface LspServerNotificationsHandler : LanguageClient
