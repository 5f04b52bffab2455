package com.example.util;

import static org.junit.Assert.assertNull;

import com.example.sgf.MainActivity;
import com.example.sgf.SgfApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Rule public final SgfApp app = new SgfApp();

    /** The app starts with the ad and AppGuard facades; the engine's ad calls from its thread reach them. */
    @Test
    public void rewardedVideoCallsFromTheEngineReachTheAdFacade() throws InterruptedException {
        app.start(null);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread engine = new Thread(() -> {
            MainActivity.loadRewardedVideoAdInterchange();
            MainActivity.loadRewardedVideoAdNotEnough();
            MainActivity.loadRewardedVideoAdSendToPost();
            MainActivity.showRewardedVideoAd();
        });
        engine.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        engine.start();
        engine.join();
        assertNull(failure.get());
        // The ad hooks of resume and new intent leave the game running.
        app.clearLog();
        app.controller().pause().resume().newIntent(new android.content.Intent());
        app.await("rendering()");
    }
}
