package com.mivorio.dev130378.app232694;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder AudioService and AudioCacheService return; it holds its service only weakly. */
public class ServiceBinder<S extends Service> extends Binder
{
    public final WeakReference<S> serviceRef;

    public ServiceBinder(final S service)
    {
        // The reference is weak, so a client holding the binder does not keep a destroyed service
        // reachable; get() can then return null.
        serviceRef = new WeakReference<>(service);
    }
}
