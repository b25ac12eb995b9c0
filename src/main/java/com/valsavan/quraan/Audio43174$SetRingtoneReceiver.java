/*
 * Broadcast receiver tied to one Audio43174 through its constructor. onReceive matches the
 * RINGTONE_SET and ERROR actions from SetRingtoneService, and neither branch changes any state.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio43174$SetRingtoneReceiver extends BroadcastReceiver {

  final Audio43174 activity;

  public Audio43174$SetRingtoneReceiver(Audio43174 audioActivity) {
    super();
    activity = audioActivity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET".equals(action)) {
    }
    else if ("com.valsavan.quraan.SetRingtoneService.ERROR".equals(action)) {
    }
  }
}
