/*
 * The service is held through a weak reference, so a client holding the binder does not keep the
 * service alive.
 */
package com.velroria.lagucinta;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients in the same process. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
