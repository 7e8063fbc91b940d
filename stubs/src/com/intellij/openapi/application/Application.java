// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.util.messages.MessageBus;

import java.awt.EventQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Pooled work runs on a cached thread pool, UI work on the AWT event queue; read/write actions run inline. */
public class Application {
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ApplicationPool");
        thread.setDaemon(true);
        return thread;
    });
    private final MessageBus messageBus = new MessageBus();

    public MessageBus getMessageBus() { return messageBus; }

    public Future<?> executeOnPooledThread(Runnable action) { return pool.submit(action); }

    public void invokeLater(Runnable action) { EventQueue.invokeLater(action); }

    public void invokeLater(Runnable action, Condition<?> expired) {
        EventQueue.invokeLater(() -> { if (!expired.value(null)) action.run(); });
    }

    public void invokeAndWait(Runnable action) {
        if (EventQueue.isDispatchThread()) { action.run(); return; }
        try {
            EventQueue.invokeAndWait(action);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    /**
     * This only locks this object: unlike the platform, there is no check for the event dispatch
     * thread, and the read actions below take no lock, so they can run alongside a write.
     */
    public void runWriteAction(Runnable action) { synchronized (this) { action.run(); } }

    public void runReadAction(Runnable action) { action.run(); }

    public <T> T runReadAction(Computable<T> computation) { return computation.compute(); }
}
