package com.caldalix.ncstrapmusicstreaming;

import android.os.Binder;

/**
 * What a service's onBind returns: it hands the service itself to the bound client.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
