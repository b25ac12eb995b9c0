/*
 * Broadcast receiver holding an Audio43469 reference in its activity field; receiving an intent
 * changes no state.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio43469$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio43469 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
