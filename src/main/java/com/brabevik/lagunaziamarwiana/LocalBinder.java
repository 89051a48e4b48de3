package com.brabevik.lagunaziamarwiana;

import android.os.Binder;

/**
 * Hands a service in the same process to the clients that bind it.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Every client given this binder gets this same instance.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
