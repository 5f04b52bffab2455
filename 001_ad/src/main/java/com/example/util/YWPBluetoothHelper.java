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
    private static boolean volumeOn;

    public static boolean isVolumeOn() {
        return volumeOn;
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
        boolean connected = false;
        if (Build.VERSION.SDK_INT >= 23) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                connected |= device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            }
        } else {
            connected = audioManager.isBluetoothA2dpOn();
        }
        volumeOn = connected;
        YWPHeadsetHelper.applyVolumeMode(activity);
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            volumeOn = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    == BluetoothProfile.STATE_CONNECTED;
            YWPHeadsetHelper.applyVolumeMode(activity);
        }
    };

    private final Activity activity;
}
