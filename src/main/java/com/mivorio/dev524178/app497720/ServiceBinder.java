/*
 * Lets a bound client reach its local service through the binder without the binder keeping the
 * service alive.
 */
package com.mivorio.dev524178.app497720;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been garbage collected, so clients check the result.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
