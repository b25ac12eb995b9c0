/*
 * Parcelable creator for SlidingPanel$SavedState: createFromParcel passes the parcel to its
 * constructor, and newArray allocates an empty array of that size.
 */
package com.valsavan.quraan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Recreates a SlidingPanel$SavedState from a parcel.
 */
final class SavedStateCreator implements Parcelable.Creator {
	
	@Override
	public SlidingPanel$SavedState createFromParcel(Parcel in) {
		return new SlidingPanel$SavedState(in);
	}
	
	@Override
	public SlidingPanel$SavedState[] newArray(int size) {
		return new SlidingPanel$SavedState[size];
	}
}
