/*
 * Wraps one service instance so that a bound client can get it and call it directly. The reference
 * never changes after construction.
 */
package com.alnerio.newsongs;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; a bound client gets the service back from it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
