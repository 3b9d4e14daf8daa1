/*
 * Hands a running service to an in-process client: the client keeps the binder and calls
 * serviceReference.get(), which returns null once the service has been garbage-collected.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by a local service's onBind. The client reads the service instance through
 * serviceReference; the reference is weak so the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
