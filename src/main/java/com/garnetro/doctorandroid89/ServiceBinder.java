/*
 * Wraps a service object in a Binder, so a client in the same process casts the binder back and
 * calls getService.
 */
package com.garnetro.doctorandroid89;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(final S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
