package com.valsavan.quraan;

/**
 * Forwards the status changes of a loaded cache as broadcasts of the service whose loader
 * receiver took it in.
 */
final class CacheLoadListener implements AudioCacheListener {
	final AudioCacheService.AudioCacheLoaderReceiver receiver;
	
	CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver=receiver;
	}
	
	@Override
	public final void onStatusChanged(String uri, CacheState status) {
		this.receiver.service.broadcastStatusChange(uri, status);
	}
}
