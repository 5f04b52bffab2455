/*
 * Plays background music from app assets or absolute file paths through Android MediaPlayer and
 * tells native code when a non-looping track ends. A track loops in one of two ways: the
 * platform's own looping on a single player, or manual looping, where two players share one source
 * and a scheduled LoopTask starts the idle player just before the loop length runs out and then
 * swaps the two. The order of calls is load() to release the old players and set the new source,
 * then play(), which prepares both players when needed and fixes the loop length. setVolume(),
 * suspend()/resume(), stop() and release() then act on the same player pair, flags and
 * single-thread executor.
 */
package com.example.sgf;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class SoundManager {

    /**
     * Reached from the completion listeners set in load(), only when looping is off, and hands the
     * track path to native code.
     */
    public static void onBackgroundEnded(String path) {
        soundBGMEnd(path);
    }

    private static native void soundBGMEnd(String path);

    /**
     * Owns the player pair and the loop schedule for one music track at a time; load() replaces
     * whatever was loaded before.
     */
    public static class BackGroundMusic implements MediaPlayer.OnErrorListener {
        private static final String TAG = "BackGroundMusic";
        private static final boolean DEBUG_ENABLED = false;

        /**
         * Points the given player at the path's data and sets its audio attributes; it returns
         * false on any failure, so callers can stop building the player pair.
         */
        private boolean prepareSource(String path, MediaPlayer player) {
            try {
                // A path that is one character or shorter, or that starts with neither '\\' nor
                // '/', is read from the APK assets, e.g. "bgm/x.ogg"; "/sdcard/x.ogg" is opened as
                // a file.
                if (path.length() <= 1 || (path.charAt(0) != '\\' && !path.startsWith("/"))) {
                    try (AssetFileDescriptor afd = MainActivity.getInstance().getAssets().openFd(path)) {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } else {
                    // An absolute path must already be in canonical form, e.g. "/a/../b.ogg"
                    // canonicalises to "/b.ogg", fails here, and the method returns false.
                    if (!new File(path).getCanonicalPath().equals(path)) {
                        throw new IOException("Invalid file path - " + path);
                    }
                    try (FileInputStream is = new FileInputStream(path)) {
                        player.setDataSource(is.getFD());
                    }
                }

                // Devices above Android Q get USAGE_GAME and earlier ones USAGE_MEDIA; both mark
                // the content as music.
                player.setAudioAttributes(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build() : new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                );

                return true;
            } catch (Exception ex) {
                // Every failure, including the IOException thrown above, is logged and turned into
                // a false return.
                ExceptionFormatter.log(ex, path, true);
            }
            return false;
        }

        /**
         * Threads for the loop executor run at URGENT_DISPLAY priority so the handover between
         * players is delayed as little as possible, and any exception inside them is logged, not
         * thrown.
         */
        private ThreadFactory createThreadFactory() {
            return new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r) {
                        public void run() {
                            try {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                                super.run();
                            } catch (Exception ex) {
                                ExceptionFormatter.log(ex, null, true);
                            }
                        }
                    };
                    return thread;
                }
            };
        }

        /**
         * File-name stems that isManualLoop() and setManualDuration() look for in a path with a
         * '.' right after them, so the file extension can be anything.
         */
        private static final String BGM_PUZZLE_NORMAL              = "ywp_bgm_puzzle_normal";
        private static final String BGM_PUZZLE_BOSS                = "ywp_bgm_puzzle_boss";
        private static final String BGM_TITLE                      = "ywp_bgm_title";
        private static final String BGM_PUZZLE_WEEKLY              = "ywp_bgm_puzzle_weekly";
        private static final String BGM_PUZZLE_KUROONI             = "ywp_bgm_puzzle_kurooni";
        private static final String BGM_PUZZLE_KUROONI2            = "ywp_bgm_puzzle_kurooni2";
        private static final String BGM_MAP_EP01                   = "ywp_bgm_map_ep01";
        private static final String BGM_MAP_EP02                   = "ywp_bgm_map_ep02";
        private static final String BGM_MAP_EP03                   = "ywp_bgm_map_ep03";
        private static final String BGM_MAP_EP04                   = "ywp_bgm_map_ep04";
        private static final String BGM_MAP_EP05                   = "ywp_bgm_map_ep05";
        private static final String BGM_PUZZLE_NURARIHYON          = "ywp_bgm_puzzle_nurarihyon";
        private static final String BGM_PUZZLE_NURANEIRA           = "ywp_bgm_puzzle_nuraneira";
        private static final String BGM_PUZZLE_ENMA                = "ywp_bgm_puzzle_enma";
        private static final String BGM_MAP_012                    = "ywp_bgm_map_012";
        private static final String BGM_MAP_013                    = "ywp_bgm_map_013";
        private static final String BGM_MAP_SANGOKU                = "ywp_bgm_map_sangoku";
        private static final String BGM_PUZZLE_SANGOKU_BOSS        = "ywp_bgm_puzzle_sangoku_boss";
        private static final String BGM_PUZZLE_SANGOKU_NORMAL      = "ywp_bgm_puzzle_sangoku_normal";
        private static final String BGM_PUZZLE_SANGOKU_NORUKA      = "ywp_bgm_puzzle_sangoku_noruka";
        private static final String BGM_PUZZLE_SANGOKU_SORUKA      = "ywp_bgm_puzzle_sangoku_soruka";
        private static final String BGM_MAP_015                    = "ywp_bgm_map_015";
        private static final String BGM_MAP_016                    = "ywp_bgm_map_016";
        private static final String BGM_PUZZLE_WEEKLY_BIGBOSS      = "ywp_bgm_puzzle_weekly_bigboss";
        private static final String BGM_PUZZLE_UBAUNE              = "ywp_bgm_puzzle_ubaune";
        private static final String BGM_MAP_017                    = "ywp_bgm_map_017";
        private static final String BGM_MAP_018                    = "ywp_bgm_map_018";
        private static final String BGM_MAP_019                    = "ywp_bgm_map_019";
        private static final String BGM_MAP_020                    = "ywp_bgm_map_020";
        private static final String BGM_MAP_021                    = "ywp_bgm_map_021";
        private static final String BGM_MAP_022                    = "ywp_bgm_map_022";
        private static final String BGM_PUZZLE_KKBROTHERS          = "ywp_bgm_puzzle_kkbrothers";
        private static final String BGM_PUZZLE_TOMNYAN             = "ywp_bgm_puzzle_tomnyan";
        private static final String BGM_PUZZLE_YW3_BOSS            = "ywp_bgm_puzzle_yw3_boss";
        private static final String BGM_PUZZLE_YW3_NORMAL          = "ywp_bgm_puzzle_yw3_normal";
        private static final String BGM_PUZZLE_YAMADA              = "ywp_bgm_puzzle_yamada";
        private static final String BGM_PUZZLE_KKBROTHERS_2        = "ywp_bgm_puzzle_kkbrothers_2";
        private static final String BGM_MAP_MOOGLE                 = "ywp_bgm_map_Moogle";
        private static final String BGM_PUZZLE_MOOGLE              = "ywp_bgm_puzzle_Moogle";
        private static final String BGM_MAP_CHOCOBO                = "ywp_bgm_map_Chocobo";
        private static final String BGM_PUZZLE_CHOCOBO             = "ywp_bgm_puzzle_Chocobo";
        private static final String BGM_PUZZLE_YW3_BOSS_002        = "ywp_bgm_puzzle_yw3_boss_002";
        private static final String BGM_PUZZLE_HINO_INTRO          = "ywp_bgm_puzzle_hino_intro";
        private static final String BGM_PUZZLE_HINO_MAIN           = "ywp_bgm_puzzle_hino_main";
        private static final String BGM_PUZZLE_HINO                = "ywp_bgm_puzzle_hino";
        private static final String BGM_PUZZLE_YW3_BOSS_003        = "ywp_bgm_puzzle_yw3_boss_003";

        /**
         * Loop length in milliseconds for each manually looped track; setManualDuration() uses it
         * in place of the player's reported duration when no preset was given to load().
         */
        private static final HashMap<String, Integer> DURATION_MS_BY_BGM = new HashMap<String, Integer>() {
            {
                put(BGM_PUZZLE_NORMAL, 62951);
                put(BGM_PUZZLE_BOSS, 68033);
                put(BGM_PUZZLE_KUROONI, 68129);
                put(BGM_MAP_EP01, 31304);
                put(BGM_MAP_EP02, 43636);
                put(BGM_MAP_EP03, 59993);
                put(BGM_MAP_EP04, 63395);
                put(BGM_MAP_EP05, 60167);
                put(BGM_PUZZLE_NURARIHYON, 71968);
                put(BGM_PUZZLE_NURANEIRA, 82286);
                put(BGM_PUZZLE_ENMA, 44776);
                put(BGM_MAP_012, 41739);
                put(BGM_MAP_013, 35172);
                put(BGM_PUZZLE_KUROONI2, 82388);
                put(BGM_MAP_SANGOKU, 86857);
                put(BGM_PUZZLE_SANGOKU_BOSS, 87458);
                put(BGM_PUZZLE_SANGOKU_NORMAL, 87761);
                put(BGM_PUZZLE_SANGOKU_NORUKA, 120795);
                put(BGM_PUZZLE_SANGOKU_SORUKA, 118956);
                put(BGM_MAP_015, 50526);
                put(BGM_MAP_016, 36279);
                put(BGM_PUZZLE_WEEKLY_BIGBOSS, 52224);
                put(BGM_PUZZLE_UBAUNE, 104733);
                put(BGM_MAP_017, 102001);
                put(BGM_MAP_018, 97297);
                put(BGM_MAP_019, 106252);
                put(BGM_MAP_020, 89756);
                put(BGM_MAP_021, 73846);
                put(BGM_MAP_022, 91660);
                put(BGM_PUZZLE_KKBROTHERS, 53294);
                put(BGM_PUZZLE_TOMNYAN, 24004);
                put(BGM_PUZZLE_YW3_BOSS, 77589);
                put(BGM_PUZZLE_YW3_NORMAL, 91429);
                put(BGM_PUZZLE_YAMADA, 73043);
                put(BGM_PUZZLE_KKBROTHERS_2, 49864);
                put(BGM_MAP_MOOGLE, 66208);
                put(BGM_PUZZLE_MOOGLE, 80640);
                put(BGM_MAP_CHOCOBO, 59381);
                put(BGM_PUZZLE_CHOCOBO, 38400);
                put(BGM_PUZZLE_YW3_BOSS_002, 96002);
                put(BGM_PUZZLE_HINO_INTRO, 10981);
                put(BGM_PUZZLE_HINO_MAIN, 72002);
                put(BGM_PUZZLE_HINO, 228000);
                put(BGM_PUZZLE_YW3_BOSS_003, 87276);
            }
        };

        private static final HashMap<String, Integer> EARLY_RESTART_BY_MODEL = new HashMap<String, Integer>() {
            {
                put("SCL22", 60);
            }
        };

        /**
         * Extra names that switch on manual looping only when Build.MODEL contains the key; these
         * are matched without the trailing '.'.
         */
        private static final HashMap<String, List<String>> MANUAL_LOOP_BY_MODEL = new HashMap<String, List<String>>() {
            {
                put("__________", Arrays.asList(BGM_TITLE, BGM_PUZZLE_WEEKLY));
            }
        };

        /**
         * Any path that contains one of these names followed by '.' is looped manually on every
         * device.
         */
        ArrayList<String> manualLoopKeys = new ArrayList<>(Arrays.asList(
                BGM_PUZZLE_NORMAL,
                BGM_PUZZLE_BOSS,
                BGM_PUZZLE_KUROONI,
                BGM_MAP_EP01,
                BGM_MAP_EP02,
                BGM_MAP_EP03,
                BGM_MAP_EP04,
                BGM_MAP_EP05,
                BGM_PUZZLE_NURARIHYON,
                BGM_PUZZLE_NURANEIRA,
                BGM_PUZZLE_ENMA,
                BGM_MAP_012,
                BGM_MAP_013,
                BGM_PUZZLE_KUROONI2,
                BGM_MAP_SANGOKU,
                BGM_PUZZLE_SANGOKU_BOSS,
                BGM_PUZZLE_SANGOKU_NORMAL,
                BGM_PUZZLE_SANGOKU_NORUKA,
                BGM_PUZZLE_SANGOKU_SORUKA,
                BGM_MAP_015,
                BGM_MAP_016,
                BGM_PUZZLE_WEEKLY_BIGBOSS,
                BGM_PUZZLE_UBAUNE,
                BGM_MAP_017,
                BGM_MAP_018,
                BGM_MAP_019,
                BGM_MAP_020,
                BGM_MAP_021,
                BGM_MAP_022,
                BGM_PUZZLE_KKBROTHERS,
                BGM_PUZZLE_TOMNYAN,
                BGM_PUZZLE_YW3_BOSS,
                BGM_PUZZLE_YW3_NORMAL,
                BGM_PUZZLE_YAMADA,
                BGM_PUZZLE_KKBROTHERS_2,
                BGM_MAP_MOOGLE,
                BGM_PUZZLE_MOOGLE,
                BGM_MAP_CHOCOBO,
                BGM_PUZZLE_CHOCOBO,
                BGM_PUZZLE_YW3_BOSS_002,
                BGM_PUZZLE_HINO_INTRO,
                BGM_PUZZLE_HINO_MAIN,
                BGM_PUZZLE_HINO,
                BGM_PUZZLE_YW3_BOSS_003
        ) );

        /**
         * loopDurationMs is the length after which the idle player takes over; restartEarlyMs is
         * how many milliseconds before that point it starts; presetDuration comes from load(), and
         * 0 means look the length up.
         */
        private int loopDurationMs, restartEarlyMs, presetDuration;
        private MediaPlayer currentPlayer;
        private MediaPlayer nextPlayer;
        private String path;
        private boolean looping, suspended;
        private float volume;
        /**
         * True until play() has called prepare(); load() and init() set it, and stop() sets it
         * only when a player was playing.
         */
        private boolean needsPrepare;
        /**
         * Tells resume() that the current player should be started again.
         */
        private boolean resumePending;
        private boolean manualLoop;
        /**
         * loopRunnable keeps its timing across reschedules; loopTask is the pending run of it; the
         * executor runs one such task at a time.
         */
        private LoopTask loopRunnable;
        ScheduledFuture loopTask;
        ScheduledExecutorService executor = null;

        // Starts the next player shortly before the current one reaches the loop point.
        class LoopTask implements Runnable {

            /**
             * startTime is the wall-clock time the current loop pass started; elapsed is how far
             * into that pass the track is, in ms.
             */
            long startTime = 0, elapsed = 0;
            private boolean stopped = false;

            public LoopTask(){
            }
            /**
             * Only run() reads this flag, after its sleep, so a run already waiting never starts
             * the next player.
             */
            public void cancel() {
                this.stopped = true;
            }
            public void resetElapsed() {
                this.startTime = 0;
                this.elapsed = 0;
            }
            public void updateElapsed(){
                this.elapsed = System.currentTimeMillis() - this.startTime;
            }

            /**
             * Puts elapsed relative to the loop end; e.g. ms = -1000 with a 62951 ms loop gives
             * elapsed 61951.
             */
            public void offset(long ms){
                this.elapsed = getLoopDuration() + ms;
            }
            /**
             * Back-dates startTime by elapsed so that updateElapsed() carries on from the current
             * elapsed value, not from zero.
             */
            public void markStart(){
                this.startTime = System.currentTimeMillis() - this.elapsed;
            }
            /**
             * The task is scheduled about 500 ms early, and the sleep here fills the gap up to the
             * loop length minus restartEarlyMs; e.g. with a 62951 ms loop it fires near 62451,
             * sleeps about 440 ms, and starts the next player near 62891.
             */
            @Override
            public void run(){
                try {
                    updateElapsed();

                    if (elapsed < getLoopDuration() - getRestartEarlyMs()) {
                        try {
                            Thread.sleep((getLoopDuration() - getRestartEarlyMs()) - elapsed);
                        } catch (InterruptedException e) {
                            // An interrupt from removeLoopTask() ends the sleep early; control
                            // then falls through to the suspended and stopped checks below, so no
                            // player is started.
                            ExceptionFormatter.log(e, "Thread.sleep("+((getLoopDuration() - getRestartEarlyMs()) - elapsed)+")", true);
                        }
                        updateElapsed();
                    }
                    // A suspended run only clears its timing, and resume() schedules a fresh pass
                    // later.
                    if (isSuspended()) {
                        resetElapsed();
                    } else  if (!this.stopped) {
                        // The idle player starts while the old one plays its last restartEarlyMs,
                        // the roles swap, and the next pass is timed from zero.
                        getNextPlayer().start();
                        changePlayer();
                        resetElapsed();
                        createLoopTask(0, -500);
                    }
                } catch (Exception ex){
                    ExceptionFormatter.log(ex, null , true);
                }
            }
        }

        private boolean isSuspended(){
            return this.suspended;
        }
        private boolean isLooping(){
            return this.looping;
        }
        private int getLoopDuration(){
            return this.loopDurationMs;
        }
        private String getPath(){
            return this.path;
        }
        private int getRestartEarlyMs(){
            return this.restartEarlyMs;
        }
        private float readVolume() {
            return this.volume;
        }
        private MediaPlayer getNextPlayer() {
            return this.nextPlayer;
        }

        /**
         * Swaps roles only; neither player is started, stopped or sought here.
         */
        public void changePlayer() {
            MediaPlayer temp = this.currentPlayer;
            this.currentPlayer = this.nextPlayer;
            this.nextPlayer = temp;
        }

        /**
         * Schedules loopRunnable after loopDurationMs - elapsedMs + offsetMs; e.g. play() passes
         * (0, -500), so a 62951 ms loop fires at 62451 ms.
         */
        public void createLoopTask(long elapsedMs, long offsetMs) {
            try {
                // Does nothing unless the track is both manually looped and looping; an older
                // pending run is cancelled first, so at most one is queued.
                if (this.manualLoop && isLooping()) {
                    if (this.loopTask != null) {
                        removeLoopTask(false);
                    }
                    if (this.executor == null) {
                        // The executor is made again here because release() shuts it down and
                        // clears it.
                        this.executor = Executors.newSingleThreadScheduledExecutor(createThreadFactory());
                    }
                    // markStart() must come before scheduling, so that run() measures elapsed from
                    // the same moment the delay was set.
                    this.loopRunnable.markStart();
                    this.loopTask = this.executor.schedule(this.loopRunnable, getLoopDuration() - elapsedMs + offsetMs, TimeUnit.MILLISECONDS);
                }
            } catch (Exception ex) {
                ExceptionFormatter.log(ex, null , true);
            }
        }

        /**
         * Returns the current player's position in seconds, e.g. 12345 ms gives 12.345, and -1 if
         * there is no player or the call throws.
         */
        public float currentPosition() {
            try {
                MediaPlayer player = currentPlayer;
                if (player != null) {
                    return 0.001f * player.getCurrentPosition();
                }
            } catch (Exception ex) {
                ExceptionFormatter.log(ex, "mPlayer.getCurrentPosition(), " + this.path , false);
            }
            return -1;
        }

        public float getVolume() {
            return this.volume;
        }

        /**
         * Decides between manual and platform looping: never when looping is off, always when
         * load() got a preset duration, otherwise by name.
         */
        public boolean isManualLoop(String path) {
            if (!isLooping()){
                return false;
            }
            if (this.presetDuration!=0) {
                return true;
            }

            for (int i=0; i< this.manualLoopKeys.size(); i++) {
                // The trailing '.' keeps "ywp_bgm_puzzle_kkbrothers." from matching a path to
                // "ywp_bgm_puzzle_kkbrothers_2.ogg"; matching is case-sensitive.
                if (path.indexOf(this.manualLoopKeys.get(i)+".")!=-1) {
                    return true;
                }
            }

            for (String key: MANUAL_LOOP_BY_MODEL.keySet()) {
                if (Build.MODEL.indexOf(key)!=-1) {
                    for (String rule:MANUAL_LOOP_BY_MODEL.get(key)) {
                        if (path.indexOf(rule)!=-1) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Releases the previous track, then builds one player for platform looping or two for
         * manual looping; it returns true only when every player it needs got its source.
         */
        public boolean load(String path, int duration) {
            release();
            // The new track is readied as init() readies the first: prepare pending, looping on.
            this.needsPrepare = true;
            this.looping = true;

            this.presetDuration = duration;
            this.path = path;
            // looping was just set to true, so this decision rests only on the preset duration and
            // the name lists.
            this.manualLoop = isManualLoop(path);

            if (this.executor == null) {
                this.executor = Executors.newSingleThreadScheduledExecutor(createThreadFactory());
            }

            this.currentPlayer = new MediaPlayer();
            if (prepareSource(path, this.currentPlayer)) {
                this.currentPlayer.setOnPreparedListener(null);
                this.currentPlayer.setOnErrorListener(this);
                if (this.manualLoop == false) {
                    // With platform looping, completion means the track really ended, and native
                    // code is told only when looping is off.
                    currentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                if (!isLooping()) {
                                    SoundManager.onBackgroundEnded(getPath());
                                }
                            } catch (Exception ex) {
                                ExceptionFormatter.log(ex, "mPlayer.onCompletion(mIsManualLoop==false), " + getPath(), true);
                            }
                        }
                    });
                    // Platform looping needs no second player, so nextPlayer stays null.
                    return true;
                } else {
                    // In manual looping a finished player goes back to 0 and gets the stored
                    // volume again, so it is ready to be the next player, including after resume()
                    // muted it.
                    currentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                mp.seekTo(0);
                                mp.setVolume(readVolume(), readVolume());
                                if (!isLooping()) {
                                    SoundManager.onBackgroundEnded(getPath());
                                }
                            } catch (Exception ex) {
                                ExceptionFormatter.log(ex, "mPlayer.onCompletion(mIsManualLoop==true), " + getPath(), true);
                            }
                        }
                    });
                }

                // The second player reads the same path and gets the same reset-on-completion
                // listener, so the two can take turns.
                this.nextPlayer = new MediaPlayer();
                if (prepareSource(path, this.nextPlayer)) {
                    this.nextPlayer.setOnPreparedListener(null);
                    this.nextPlayer.setOnErrorListener(this);
                    nextPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                mp.seekTo(0);
                                mp.setVolume(readVolume(), readVolume());
                                if (!isLooping()) {
                                    SoundManager.onBackgroundEnded(getPath());
                                }
                            } catch (Exception ex) {
                                ExceptionFormatter.log(ex, "mPlayerNext.onCompletion(mIsManualLoop==true), " + getPath(), true);
                            }
                        }
                    });
                    return true;
                }
            }
            // Reached when either player's source failed; players already made are kept until the
            // next release().
            return false;
        }

        /**
         * Seeks the current player to pos seconds, e.g. 2.5 becomes 2500 ms; the idle player is
         * left where it is.
         */
        public void offset(float pos) {
            try {
                MediaPlayer player = currentPlayer;
                if (player != null) {
                    player.seekTo((int) (1000 * pos));
                }
            } catch (Exception ex) {
                ExceptionFormatter.log(ex, "mPlayer.seekTo(), " + pos + "sec, " + this.path , true);
            }
        }

        /**
         * Logs the error codes and path through a thrown and caught exception; returning false
         * means MediaPlayer then calls the completion listener.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                throw new RuntimeException(String.format(Locale.US, "MediaPlayer.OnErrorListener detected error - what: %d, extra: %d, path: %s", what, extra, this.path));
            } catch (RuntimeException ex) {
                ExceptionFormatter.log(ex, null , true);
            }

            return false;
        }

        /**
         * Same as play(looping, "") with an empty call-stack label for the log messages.
         */
        public void play(boolean looping) {
            play(looping, "");
        }

        /**
         * Frees both players, cancels any pending loop pass and shuts the executor down; load()
         * depends on this before it builds new players.
         */
        public void release() {
            if (this.currentPlayer != null) {
                this.currentPlayer.release();
            }
            this.currentPlayer = null;
            if (this.nextPlayer != null) {
                this.nextPlayer.release();
            }
            this.nextPlayer = null;

            removeLoopTask(false);

            if (this.executor != null) {
                this.executor.shutdownNow();
            }
            this.executor = null;
        }

        /**
         * With cancelRunnable set, elapsed is saved first so the pass position survives;
         * cancel(true) also interrupts a run that is sleeping.
         */
        public void removeLoopTask(boolean cancelRunnable) {
            if (cancelRunnable && this.loopRunnable != null) {
                this.loopRunnable.updateElapsed();
            }

            if (this.loopTask != null) {
                this.loopTask.cancel(true);
            }
            this.loopTask = null;
        }

        /**
         * Restarts playback only if suspend() or an earlier stop left resumePending set and the
         * player is not already playing.
         */
        public void resume() {
            try {
                this.suspended = false;
                if (this.currentPlayer != null && !this.currentPlayer.isPlaying() && this.resumePending) {
                    if (this.manualLoop) {
                        // In manual mode the player plays its last second muted while the task
                        // treats the pass as 1000 ms from the end; e.g. with a 62951 ms loop it
                        // seeks to 61951, schedules at once, sleeps about 940 ms, then the other
                        // player starts the loop from 0.
                        this.currentPlayer.seekTo(getLoopDuration() - 1000);
                        this.currentPlayer.setVolume(0, 0);
                        this.currentPlayer.start();
                        this.loopRunnable.offset(-1000);
                        this.createLoopTask(getLoopDuration(), 0);
                    } else {
                        this.currentPlayer.start();
                    }
                    this.resumePending = false;
                }
            } catch (Exception ex) {
                ExceptionFormatter.log(ex, this.path, true);
            }
        }

        /**
         * Picks the manual loop length in this order: the preset from load(), then the name table,
         * then the player's own duration; with platform looping it leaves the value as it was.
         */
        public void setManualDuration(String path) {
            if (isLooping() && this.manualLoop) {
                if (this.presetDuration != 0) {
                    loopDurationMs = this.presetDuration;
                    return;
                }
                for (String label: DURATION_MS_BY_BGM.keySet()) {
                    if (path.indexOf(label + ".") != -1) {
                        loopDurationMs = DURATION_MS_BY_BGM.get(label);
                        return;
                    }
                }
                // getDuration() needs a prepared player, which is why play() calls this after
                // prepare().
                loopDurationMs = this.currentPlayer.getDuration();
            }
        }

        /**
         * Every manual handover starts the next player 60 ms before the loop length.
         */
        public void setManualRestartEarlyTime() {
            restartEarlyMs = 60;
        }

        /**
         * Stores the volume for later use by the completion listeners and applies it to both
         * players; a failure on one player does not stop the other.
         */
        public void setVolume(float volume) {
            this.volume = volume;
            try {
                if (this.currentPlayer != null) {
                    this.currentPlayer.setVolume(this.volume, this.volume);
                }
            } catch (Exception ex) {
                ExceptionFormatter.log(ex, "mPlayer.setVolume(), " + this.path , true);
            }

            try {
                if (this.nextPlayer != null) {
                    this.nextPlayer.setVolume(this.volume, this.volume);
                }
            } catch (Exception ex) {
                ExceptionFormatter.log(ex, "mPlayerNext.setVolume(), " + this.path , true);
            }
        }

        /**
         * Stops both players if the current one is playing, then cancels the loop pass and
         * replaces loopRunnable so a run already in progress sees only its own stopped flag.
         */
        public void stop() {
            try {
                if (this.currentPlayer != null) {
                    if (this.currentPlayer.isPlaying()) {
                        this.currentPlayer.stop();
                        if (this.nextPlayer != null) {
                            this.nextPlayer.stop();
                        }
                        // Only stopped players are marked for prepare() on the next play().
                        this.needsPrepare = true;
                    }
                    removeLoopTask(true);
                    this.loopRunnable.cancel();
                    this.loopRunnable = new LoopTask();
                }
            } catch (Exception ex) {
                ExceptionFormatter.log(ex, "May be due to mPlayer.stop(), " + this.path , true);
            }
        }

        /**
         * Pauses playback and marks it for resume(); a loaded, prepared, looping track is also
         * marked when it was between plays.
         */
        public void suspend() {
            try {
                this.suspended = true;
                if (this.currentPlayer != null && this.currentPlayer.isPlaying()) {
                    this.currentPlayer.pause();
                    this.resumePending = true;
                }

                // Interrupts a sleeping run, which then sees suspended and only clears its timing.
                removeLoopTask(true);

                if (this.currentPlayer != null && !this.needsPrepare && isLooping()) {
                    this.resumePending = true;
                }
            } catch (Exception ex) {
                ExceptionFormatter.log(ex, "May be due to mPlayer.pause(), " + this.path , true);
            }
        }

        /**
         * Starts with no players and looping on; load() must come before play() does anything.
         */
        public BackGroundMusic() {
            init();
        }

        /**
         * Sets the default state: no players, volume 0, prepare pending, looping on, empty path
         * and a fresh LoopTask.
         */
        public void init() {
            this.currentPlayer = null;
            this.nextPlayer = null;
            this.volume = 0;
            this.needsPrepare = true;
            this.resumePending = false;
            this.looping = true;
            this.path = "";
            this.suspended = false;
            this.loopDurationMs = 0;
            this.presetDuration = 0;
            this.loopRunnable = null;
            this.loopRunnable = new LoopTask();
            this.manualLoop = false;
            this.loopTask = null;
            this.executor = null;
            // restartEarlyMs is fixed to 60 here and set nowhere else.
            this.setManualRestartEarlyTime();
        }

        /**
         * Starts the loaded track from 0 and, for manual looping, schedules the first handover; it
         * does nothing if load() has not set a player.
         */
        public void play(boolean looping, String callstack) {
            try {
                if (this.currentPlayer != null) {
                    this.looping = looping;
                    // Manual looping turns off platform looping on both players, since LoopTask
                    // does the repeating.
                    if (this.manualLoop) {
                        this.currentPlayer.setLooping(false);
                        this.nextPlayer.setLooping(false);
                    } else {
                        this.currentPlayer.setLooping(looping);
                    }
                    // Both players are prepared together, once per load() or stop(); a failed
                    // prepare is logged and play carries on.
                    if (this.needsPrepare) {
                        this.needsPrepare = false;
                        try {
                            this.currentPlayer.prepare();
                        } catch(Exception ex) {
                            ExceptionFormatter.log(ex, "mPlayer.prepare(), " + this.path + ", " + callstack, true);
                        }
                        if (this.nextPlayer != null) {
                            try {
                                this.nextPlayer.prepare();
                            } catch (Exception ex) {
                                ExceptionFormatter.log(ex, "mPlayerNext.prepare(), " + this.path + ", " + callstack, true);
                            }
                        }

                        this.setManualDuration(this.path);
                    }
                    // Every play starts the track from the beginning, whatever its earlier
                    // position.
                    this.currentPlayer.seekTo(0);
                    this.currentPlayer.start();

                    // Clears elapsed so the first pass counts from this start; the task then fires
                    // 500 ms before the loop length.
                    this.loopRunnable.resetElapsed();
                    this.createLoopTask(0, -500);
                    // The idle player is put back at 0 so it is ready for the first handover.
                    if (this.nextPlayer != null){
                        this.nextPlayer.seekTo(0);
                    }
                }
            } catch (Exception ex) {
                ExceptionFormatter.log(ex, "May be due to `mPlayer.start()`, " + this.path + ", " + callstack , true);
            }
        }
    }
}
