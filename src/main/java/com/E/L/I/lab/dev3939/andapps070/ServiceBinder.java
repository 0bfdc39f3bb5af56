package com.E.L.I.lab.dev3939.andapps070;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a service of this process; they reach the service itself
 * through {@link #serviceReference}.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * This is a weak reference, so a screen holding the binder does not keep the service from
     * being collected. get() may return null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
