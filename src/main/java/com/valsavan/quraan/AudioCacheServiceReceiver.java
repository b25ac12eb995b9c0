/*
 * Broadcast receiver type that keeps an Audio43471 in a package-visible activity field; its
 * onReceive body is empty, so receiving an intent changes nothing.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
    // ===========================================================
    // Fields
    // ===========================================================

    Audio43471 activity;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
