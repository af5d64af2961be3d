package com.gartatix.islamicmusic;

import android.os.Binder;

/**
 * Hands a bound caller the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {

        this.service = service;
    }

    /**
     * The caller gets the service object itself, which only a caller in the same process can use.
     */
    public T getService() {

        return service;
    }
}
