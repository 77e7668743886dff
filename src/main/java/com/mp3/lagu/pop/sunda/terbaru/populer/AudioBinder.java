/*
 * Carries a service to the clients that bind to it, through a WeakReference.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: the service itself, held weakly so a client that
 * keeps the binder does not keep a destroyed service.
 */
public class AudioBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service)
    {
        // get() on the reference returns null once the service has been collected, so clients must
        // check it.
        serviceReference = new WeakReference<>(service);
    }
}
