package com.example.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Full-screen movie started by MainActivity.playMovie with extras "FILENAME" (an asset, or a file
 * for a path starting with "/"), "VOLUME" (double) and "ISTOUCHNG" (touch does not skip); nothing
 * tells what its "ISEVENT" extra changes, so it is not read. It ends with RESULT_OK and int extra "result": RESULT_COMPLETED, RESULT_SKIPPED or
 * RESULT_ERROR. Leaving it any other way (back key, killed) gives RESULT_CANCELED, and MainActivity
 * plays the movie again on its next resume. The sound follows the hardware volume mode: it plays
 * at VOLUME while a headset, Bluetooth audio or the normal ringer has the volume on, else muted.
 */
public class YWPMoviePlayer extends Activity implements SurfaceHolder.Callback {
    static final int RESULT_COMPLETED = 0;
    static final int RESULT_SKIPPED = 1;
    static final int RESULT_ERROR = 2;

    /** Set by MainActivity.playMovie; the "ISTOUCHNG" extra carries the same value. */
    public static boolean mIsTouchNg = false;

    private MediaPlayer player;
    private YWPHeadsetHelper headsetHelper;
    private float volume;
    private boolean touchNg;
    private boolean resumePlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        volume = (float) intent.getDoubleExtra("VOLUME", 1.0);
        touchNg = intent.getBooleanExtra("ISTOUCHNG", mIsTouchNg);

        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
        headsetHelper = new YWPHeadsetHelper(this);

        player = new MediaPlayer();
        player.setOnCompletionListener(mp -> finishWith(RESULT_COMPLETED));
        player.setOnErrorListener((mp, what, extra) -> {
            finishWith(RESULT_ERROR);
            return true;
        });
        player.setOnPreparedListener(mp -> {
            setHWVolumeMode();
            mp.start();
        });
        try {
            String path = intent.getStringExtra("FILENAME");
            if (path.startsWith("/")) {
                try (FileInputStream in = new FileInputStream(path)) {
                    player.setDataSource(in.getFD());
                }
            } else {
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            finishWith(RESULT_ERROR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        headsetHelper.resume();
        if (resumePlaying) {
            resumePlaying = false;
            player.start();
        }
    }

    @Override
    protected void onPause() {
        headsetHelper.pause();
        if (player.isPlaying()) {
            resumePlaying = true;
            player.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    /** Plays at VOLUME while any helper reports the volume on, muted otherwise. */
    public void setHWVolumeMode() {
        boolean on = YWPBluetoothHelper.isVolumeOn() || YWPHeadsetHelper.isVolumeOn() || YWPRingerHelper.isVolumeOn();
        float v = on ? volume : 0f;
        player.setVolume(v, v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchNg && event.getAction() == MotionEvent.ACTION_UP) {
            finishWith(RESULT_SKIPPED);
        }
        return true;
    }

    private void finishWith(int result) {
        if (isFinishing()) return;
        setResult(RESULT_OK, new Intent().putExtra("result", result));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        player.setDisplay(null);
    }
}
