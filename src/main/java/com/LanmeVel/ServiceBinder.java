package com.LanmeVel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of the app's services; serviceReference gives the service instance.
 * The reference is weak so a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
