package com.valsavan.quraan;

/**
 * Forwards the status changes of the service's cache as broadcasts of the service.
 */
final class CacheChangeListener implements AudioCacheListener {
	final AudioCacheService service;
	
	CacheChangeListener(AudioCacheService service) {
		this.service=service;
	}
	
	@Override
	public final void onStatusChanged(String uri, CacheState status) {
		this.service.broadcastStatusChange(uri, status);
	}
}
