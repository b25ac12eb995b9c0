/*
 * Saves one int of panel state in a Parcel after the base view state; the constructor must read in
 * the order writeToParcel wrote.
 */
package com.valsavan.quraan;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
	int state;

	SlidingPanel$SavedState(Parcel in) {

		super(in);
		state = in.readInt();
	}

	public static final Parcelable.Creator CREATOR = new SavedStateCreator();

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(state);
	}
}
