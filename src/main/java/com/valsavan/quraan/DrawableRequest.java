package com.valsavan.quraan;

/**
 * One queued load: an index into the owner's typed array and the listener to notify.
 */
final class DrawableRequest {	
	/** Connect request to handler */
	final DrawableManager owner;
	
	/** Index of the drawable resource */
	public int resourceId;
	
	/** Reference to the load listener which will be invoked when image is loaded */
	public DrawableLoadListener listener;

	/**
	 * Instantiates a new drawable request.
	 *
	 * @param owner the owner
	 */
	DrawableRequest(DrawableManager owner) {
		this.owner = owner;
	}
}
