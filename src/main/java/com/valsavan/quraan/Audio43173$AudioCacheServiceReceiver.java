package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio43173$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio43173 activity;

    /**
     * Every broadcast is ignored, whatever its action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache service broadcasts need no handling here.
    }
}
