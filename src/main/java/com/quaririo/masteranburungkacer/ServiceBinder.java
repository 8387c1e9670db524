/*
 * A client calls serviceRef.get() on each use and must check the result, which becomes null once
 * the service has been collected.
 */
package com.quaririo.masteranburungkacer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to their clients. It holds the service
 * weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
