/*
 * Broadcast receiver that Audio43471.onStart registers for SetRingtoneService's RINGTONE_SET and
 * ERROR actions and onStop unregisters. It keeps the screen in its activity field and tells the
 * two actions apart by comparing the intent's action string.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver
{
    // ===========================================================
    // Fields
    // ===========================================================

    final Audio43471 activity;

    // ===========================================================
    // Constructors
    // ===========================================================

    public SetRingtoneReceiver(Audio43471 activity)
    {
        super();

        // Reference to the screen that registered this receiver.
        this.activity = activity;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // The action is compared against the two names the registration filter lists.
        if ("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.valsavan.quraan.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
