// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.eclipse.lsp4j.ConfigurationParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.UnregistrationParams;
import org.eclipse.lsp4j.WorkDoneProgressCreateParams;
import org.eclipse.lsp4j.services.LanguageClient;

/** The lsp4j local service of a connection; forwards the server-to-client messages to the handler. */
public class Lsp4jClient implements LanguageClient {
    /**
     * Requests not overridden here, such as workspace/applyEdit, fall to lsp4j's LanguageClient
     * defaults, which throw UnsupportedOperationException, whereas the IDE's client answers them
     * through its handler.
     */
    protected final LspServerNotificationsHandler handler;

    public Lsp4jClient(LspServerNotificationsHandler handler) {
        this.handler = handler;
    }

    @Override
    public void telemetryEvent(Object object) {
        handler.telemetryEvent(object);
    }

    @Override
    public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
        handler.publishDiagnostics(diagnostics);
    }

    @Override
    public void showMessage(MessageParams messageParams) {
        handler.showMessage(messageParams);
    }

    @Override
    public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
        return handler.showMessageRequest(requestParams);
    }

    @Override
    public void logMessage(MessageParams message) {
        handler.logMessage(message);
    }

    @Override
    public CompletableFuture<Void> registerCapability(RegistrationParams params) {
        return handler.registerCapability(params);
    }

    @Override
    public CompletableFuture<Void> unregisterCapability(UnregistrationParams params) {
        return handler.unregisterCapability(params);
    }

    @Override
    public CompletableFuture<List<Object>> configuration(ConfigurationParams configurationParams) {
        return handler.configuration(configurationParams);
    }

    @Override
    public CompletableFuture<Void> createProgress(WorkDoneProgressCreateParams params) {
        return handler.createProgress(params);
    }

    /** Asks the IDE side to re-request semantic tokens. */
    @Override
    public CompletableFuture<Void> refreshSemanticTokens() {
        return handler.refreshSemanticTokens();
    }
}
