package com.example.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

/**
 * Tracks the ringer mode and re-applies the hardware volume mode on each change, as
 * YWPHeadsetHelper does for wired headsets. Volume is on while the ringer is normal (not silent or
 * vibrate). The ringer broadcast is sticky, so registering also delivers the mode of the moment.
 */
public class YWPRingerHelper {
    private static boolean volumeOn;

    public static boolean isVolumeOn() {
        return volumeOn;
    }

    public YWPRingerHelper(Activity activity) {
        this.activity = activity;
    }

    /** Must pair with resume(). */
    public void pause() {
        activity.unregisterReceiver(ringerReceiver);
    }

    public void resume() {
        ContextCompat.registerReceiver(activity, ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private final BroadcastReceiver ringerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            volumeOn = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL)
                    == AudioManager.RINGER_MODE_NORMAL;
            YWPHeadsetHelper.applyVolumeMode(activity);
        }
    };

    private final Activity activity;
}
