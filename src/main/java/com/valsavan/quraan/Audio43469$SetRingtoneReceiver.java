/*
 * Broadcast receiver that Audio43469 registers in onStart for the ringtone service's RINGTONE_SET
 * and ERROR actions and unregisters in onStop; onReceive reads the action and tells the two apart
 * without changing the screen.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio43469$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio43469 activity;

    public Audio43469$SetRingtoneReceiver(Audio43469 audio43469)
    {
        super();
        activity = audio43469;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else {
            boolean isError = "com.valsavan.quraan.SetRingtoneService.ERROR"
                    .equals(action);
        }
    }
}
