package com.mivorio.dev483435.app835361;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * 	Binder returned by the app's bound services; it refers to the service without keeping it alive
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
