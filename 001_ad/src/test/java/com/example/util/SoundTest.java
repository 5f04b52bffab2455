/*
 * Covers the sound helper's waiting play, volume clamping and unloading, and the hardware volume
 * mode the app reports when the ringer or audio route changes. The first two tests reach the
 * SoundPool inside YWPSoundHelper's static pool by reflection and use its Robolectric shadow to
 * finish loads by hand. Meanwhile play runs on a separate engine thread that blocks until its
 * sample is reported loaded. Each test polls that thread until it is in a timed wait before
 * reporting the load, so the load cannot be reported before play starts waiting. The last test
 * sends ringer, Bluetooth and headset broadcasts and checks the resulting setHWVolumeMode calls in
 * order.
 */
package com.example.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;

import com.example.sgf.MainActivity;
import com.example.sgf.SgfApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    @Rule public final SgfApp app = new SgfApp();

    @Test
    public void aSoundPlaysOnceLoadedAndTheVolumeStaysInRange() throws Exception {
        MainActivity activity = app.start(null);
        String path = new File(activity.getFilesDir(), "se/coin.ogg").getAbsolutePath();
        // Reads YWPSoundHelper's static field pool and then its soundPool field; the shadow lets
        // the test mark paths as loaded and read back the playbacks.
        SoundPool soundPool = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(YWPSoundHelper.class, "pool"), "soundPool");
        ShadowSoundPool shadow = shadowOf(soundPool);

        // The engine plays a sound not loaded yet: its thread waits until the sample is loaded.
        AtomicInteger stream = new AtomicInteger();
        // play blocks on this thread, which leaves the test thread free to report the load; the
        // returned stream id is kept in an AtomicInteger for the checks that follow.
        Thread engine = new Thread(() -> stream.set(YWPSoundHelper.play(path, 0.7f, true)));
        engine.start();
        while (engine.getState() != Thread.State.TIMED_WAITING) Thread.sleep(1);
        // Marks the path as loaded with success, which releases the waiting play.
        shadow.notifyPathLoaded(path, true);
        engine.join();
        // A positive stream id means the sound was started.
        assertTrue(stream.get() > 0);
        ShadowSoundPool.Playback playback = shadow.getPathPlaybacks(path).get(0);
        // The left volume is the 0.7 given, and looping true becomes SoundPool's loop value -1,
        // meaning repeat until stopped.
        assertEquals(List.of(0.7f, -1), List.of(playback.leftVolume, playback.loop));

        // A volume of 3 is clamped to the top of the range, so getVolume reads exactly 1.
        YWPSoundHelper.setVolume(3f);
        assertEquals(1f, YWPSoundHelper.getVolume(), 0f);
        YWPSoundHelper.stop(stream.get());
        // The sample is still loaded after stop, so this play runs on the test thread with no new
        // load and adds a second playback.
        YWPSoundHelper.play(path, 0.5f, false);
        assertEquals(2, shadow.getPathPlaybacks(path).size());
        // Unloaded, the sound must load again: with no load it is not played.
        YWPSoundHelper.unload(path);
        // Here play returns -1 on the test thread, the value it gives when no sound is played.
        assertEquals(-1, YWPSoundHelper.play(path, 0.5f, false));
    }

    @Test
    public void aPlayWaitsForTheLoadOfItsOwnSample() throws Exception {
        MainActivity activity = app.start(null);
        String coin = new File(activity.getFilesDir(), "se/coin.ogg").getAbsolutePath();
        String jump = new File(activity.getFilesDir(), "se/jump.ogg").getAbsolutePath();
        SoundPool soundPool = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(YWPSoundHelper.class, "pool"), "soundPool");
        ShadowSoundPool shadow = shadowOf(soundPool);

        // Played right after its load was started, a sound waits for that load, not for another's.
        YWPSoundHelper.load(coin);
        AtomicInteger stream = new AtomicInteger();
        // coin's load has already started, so play waits for it; the polling loop also checks
        // isAlive, so it ends if play returns without waiting.
        Thread engine = new Thread(() -> stream.set(YWPSoundHelper.play(coin, 1f, false)));
        engine.start();
        while (engine.isAlive() && engine.getState() != Thread.State.TIMED_WAITING) Thread.sleep(1);
        // Another sample is loaded and reported done while the engine thread waits for coin.
        YWPSoundHelper.load(jump);
        shadow.notifyPathLoaded(jump, true);
        engine.join(200);
        // After 200 ms the thread is still alive, so the load of jump did not release the wait for
        // coin.
        assertTrue(engine.isAlive());
        // Only coin's own load ends the wait.
        shadow.notifyPathLoaded(coin, true);
        engine.join();
        assertTrue(stream.get() > 0);
        // Exactly one playback of coin, so the sound is played once when its wait ends.
        assertEquals(1, shadow.getPathPlaybacks(coin).size());
    }

    @Test
    public void headsetBluetoothAndRingerSetTheHardwareVolumeMode() {
        MainActivity activity = app.start(null);
        app.clearLog();
        // Each of the eight broadcasts yields one setHWVolumeMode call, compared in order at the
        // end: the normal ringer gives 1 and the silent ringer 0.
        activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        // A2DP connecting gives 1, and the headset connecting after it gives 1 again.
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        // A2DP and a Bluetooth headset both connect; the mode stays 1 until the last one goes.
        activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        // This drop leaves no Bluetooth device connected, so it gives 0.
        activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        // A wired headset plugged in with state 1 gives 1, and the becoming-noisy broadcast that
        // follows gives 0.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        app.run(10);
        // Only setHWVolumeMode lines are compared, so other engine calls made by the broadcasts do
        // not affect the result.
        assertEquals(List.of("setHWVolumeMode(1)", "setHWVolumeMode(0)", "setHWVolumeMode(1)", "setHWVolumeMode(1)",
                "setHWVolumeMode(1)", "setHWVolumeMode(0)",
                "setHWVolumeMode(1)", "setHWVolumeMode(0)"),
                app.log().stream().filter(l -> l.startsWith("setHWVolumeMode(")).toList());
    }
}
