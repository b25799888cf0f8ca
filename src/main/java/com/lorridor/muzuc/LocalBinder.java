package com.lorridor.muzuc;

import android.os.Binder;

/**
 * Hands a bound client the service itself, within this process.
 */
final class LocalBinder<T> extends Binder {

    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
