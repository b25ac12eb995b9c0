/*
 * Receives the ringtone service's success and error broadcasts for the activity, which registers
 * it in onStart and removes it in onStop; neither outcome changes anything on screen.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio43173$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio43173 activity;

    public Audio43173$SetRingtoneReceiver(Audio43173 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Neither a successful set nor an error needs handling here.
        if (!"com.valsavan.quraan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.valsavan.quraan.SetRingtoneService.ERROR".equals(action);
        }
    }
}
