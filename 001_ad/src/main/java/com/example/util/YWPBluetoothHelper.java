package com.example.util;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Tracks whether Bluetooth audio is connected and re-applies the hardware volume mode on each
 * change, as YWPHeadsetHelper does for wired headsets. Connection broadcasts are not sticky, so
 * resume() also looks at the audio outputs connected now.
 */
public class YWPBluetoothHelper {
    /** Each link's state, kept apart so that one link's broadcast leaves the other's standing. */
    private static boolean a2dpOn, headsetOn;

    public static boolean isVolumeOn() {
        return a2dpOn || headsetOn;
    }

    public YWPBluetoothHelper(Activity activity) {
        this.activity = activity;
    }

    /** Must pair with resume(). */
    public void pause() {
        activity.unregisterReceiver(bluetoothReceiver);
    }

    public void resume() {
        IntentFilter filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        ContextCompat.registerReceiver(activity, bluetoothReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        update(activity);
    }

    /** Volume is on while an A2DP or SCO output is connected. */
    static void update(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        a2dpOn = headsetOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                a2dpOn |= device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
                headsetOn |= device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            }
        } else {
            a2dpOn = audioManager.isBluetoothA2dpOn();
        }
        YWPHeadsetHelper.applyVolumeMode(activity);
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    == BluetoothProfile.STATE_CONNECTED;
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                a2dpOn = connected;
            } else {
                headsetOn = connected;
            }
            YWPHeadsetHelper.applyVolumeMode(activity);
        }
    };

    private final Activity activity;
}
