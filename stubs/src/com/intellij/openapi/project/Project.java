// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.StateStore;
import com.intellij.openapi.util.AlreadyDisposedException;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A project over a base folder; services are created on demand from their class. */
public class Project extends UserDataHolderBase {
    private final String basePath;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final MessageBus messageBus = new MessageBus();
    private volatile boolean disposed;

    public Project(String basePath) { this.basePath = basePath; }

    public String getBasePath() { return basePath; }
    public boolean isDisposed() { return disposed; }
    /**
     * This stub always answers false, unlike IntelliJ, where the default project answers true.
     */
    public boolean isDefault() { return false; }
    public MessageBus getMessageBus() { return messageBus; }
    public Condition<?> getDisposed() { return ignored -> disposed; }

    public <T> T getService(Class<T> serviceClass) {
        if (disposed) throw new AlreadyDisposedException("Project is disposed");
        synchronized (services) {
            Object existing = services.get(serviceClass);
            if (existing == null) {
                // This stub creates any class on its first request, unlike IntelliJ, where
                // getService gives null for a class not registered as a service.
                existing = create(serviceClass);
                StateStore.load(existing, basePath);
                services.put(serviceClass, existing);
            }
            return serviceClass.cast(existing);
        }
    }

    private Object create(Class<?> serviceClass) {
        try {
            try {
                var constructor = serviceClass.getDeclaredConstructor(Project.class);
                constructor.setAccessible(true);
                return constructor.newInstance(this);
            } catch (NoSuchMethodException noProjectConstructor) {
                var constructor = serviceClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
        }
    }

    /** Closes the project: saves the persistent state components, disposes the services that are Disposable and unregisters it. */
    public void dispose() {
        disposed = true;
        List<Object> created;
        synchronized (services) { created = new ArrayList<>(services.values()); services.clear(); }
        for (Object service : created) StateStore.save(service, basePath);
        for (Object service : created) if (service instanceof Disposable) Disposer.dispose((Disposable) service);
        ProjectManager.getInstance().unregister(this);
    }
}
