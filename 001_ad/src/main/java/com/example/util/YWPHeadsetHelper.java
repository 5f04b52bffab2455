/*
 * Tracks headphone state in a static flag and re-applies the hardware volume mode when a headset
 * is plugged or unplugged, or when audio is about to become noisy. resume registers one receiver
 * for both broadcasts and pause unregisters it, so the calls must alternate, starting with resume.
 */
package com.example.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import com.example.sgf.MainActivity;

public class YWPHeadsetHelper {
    /**
     * Static, so it reflects the last broadcast seen by any instance; it is false until one
     * arrives.
     */
    private static boolean volumeOn;

    public static boolean isVolumeOn() {
        return volumeOn;
    }

    public static final boolean isLog = false;

    static final String TAG = "YWPHeadsetHelper";

    public YWPHeadsetHelper(Activity activity) {
        this.activity = activity;
    }

    public void pause() {
        // One unregister removes the receiver for both filters; calling it while not registered
        // throws IllegalArgumentException.
        activity.unregisterReceiver(headsetReceiver);
    }

    public void resume() {
        // The same receiver is registered under two filters, not exported, so only system or
        // in-app broadcasts reach it.
        ContextCompat.registerReceiver(activity, headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** Re-applies the hardware volume mode of the activity's screen: the game's or the movie player's. */
    static void applyVolumeMode(Activity activity) {
        if (activity instanceof MainActivity) {
            YWPSoundHelper._setHWVolumeMode();
        } else if (activity instanceof YWPMoviePlayer) {
            ((YWPMoviePlayer) activity).setHWVolumeMode();
        }
    }

    /**
     * 볼륨키 기능 관련
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                // A state of 1 means plugged in; 0 or a missing extra counts as unplugged.
                volumeOn = intent.getIntExtra("state", 0) == 1;
                applyVolumeMode(activity);
            } else if (intent.getAction().equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Becoming noisy means output is leaving the headphones, so it is treated as an
                // unplug.
                volumeOn = false;
                applyVolumeMode(activity);
            }
        }
    };

    private Activity activity = null;
}
