/*
 * The service is held weakly, so the binder does not keep it alive; a client calls
 * serviceRef.get() and must handle null once it is collected.
 */
package com.belridor.kpoplengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
