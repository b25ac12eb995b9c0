package com.valsavan.quraan;

import android.app.Service;
import android.os.Binder;

/**
 * The binder that the app's services return from onBind. The services run in the app's own
 * process, so a connection casts the binder to this class and takes the service itself.
 */
public class ServiceBinder extends Binder {
	private final Service service;
	
	public ServiceBinder(Service service) {
		this.service=service;
	}
	
	/**
	 * @return The bound service; the caller casts it to the class it bound
	 */
	public Service getService() {
		return this.service;
	}
}
