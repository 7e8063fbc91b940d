/*
 * Suspends, polling every 25 ms, until any Nool provider server is Running.
 */
package com.valdano.nool

import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import kotlinx.coroutines.delay

/**
 * Only ever returns true; waiting otherwise ends only when the calling coroutine is cancelled.
 */
internal suspend fun awaitRunningServer(manager: LspServerManager): Boolean {
  while (true) {
    if (manager.getServersForProvider(NoolLspServerSupportProvider::class.java).any { it.state == LspServerState.Running }) return true
    delay(25)
  }
}
