/*
 * Broadcast receiver that keeps an Audio43174 field and takes no action on any intent it receives.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio43174$AudioCacheServiceReceiver extends BroadcastReceiver {

  Audio43174 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
