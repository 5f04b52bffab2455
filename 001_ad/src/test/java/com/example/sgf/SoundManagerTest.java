/*
 * Exercises SoundManager.BackGroundMusic on Robolectric media players. track() writes a one-byte
 * file into the canonical files dir, makes every player report 2 s, and records each player in
 * creation order. The tests load, play, seek, pause and release music and check player state,
 * volume, looping and the soundBGMEnd engine call, including a listed track handed over between
 * two players; path and manual-loop rules are checked without an activity.
 */
package com.example.sgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The engine's background music (SoundManager.BackGroundMusic); every track lasts 2 s. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
  @Rule public final SgfApp app = new SgfApp();
  private final List<MediaPlayer> players = new ArrayList<>();

  private String track(String name) throws IOException {
    // These static hooks are set again on each call, and players fills in the order the code under
    // test creates MediaPlayers, so players.get(0) is the first one created.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    Context context = RuntimeEnvironment.getApplication();
    // getCanonicalFile makes the path pass load's canonical-path check.
    File f = new File(context.getFilesDir().getCanonicalFile(), name);
    Files.write(f.toPath(), new byte[] {1});
    return f.getPath();
  }

  @Test
  public void musicPlaysAndReportsItsEnd() throws IOException {
    app.start(null);
    String path = track("title.ogg");
    SoundManager.BackGroundMusic music = new SoundManager.BackGroundMusic();
    assertTrue(music.load(path, 0));
    music.setVolume(0.5f);
    music.play(true);
    ShadowMediaPlayer player = shadowOf(players.get(0));
    assertEquals(State.STARTED, player.getState());
    assertTrue(players.get(0).isLooping());
    assertEquals(0.5f, player.getLeftVolume(), 0);

    music.play(false);
    music.offset(1.5f);
    shadowOf(Looper.getMainLooper()).idle();
    // After the looper idles, the seek reads back as 1.5 s.
    assertEquals(1.5f, music.currentPosition(), 0.001f);
    music.suspend();
    assertEquals(State.PAUSED, player.getState());
    music.resume();
    assertEquals(State.STARTED, player.getState());
    app.clearLog();
    // At 1.5 s into a 2 s track played once, 600 ms of looper time passes its end, which must be
    // logged as soundBGMEnd with the quoted path.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertTrue(app.log().contains("soundBGMEnd(\"" + path + "\")"));
    music.release();
    assertEquals(-1f, music.currentPosition(), 0);
  }

  @Test
  public void aListedTrackAfterAOneShotLoopsOnTwoPlayers() throws IOException, InterruptedException {
    app.start(null);
    SoundManager.BackGroundMusic music = new SoundManager.BackGroundMusic();
    assertTrue(music.load(track("title.ogg"), 0));
    music.play(false);
    assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
    // On the same object, a listed track; its loop point is given as 300 ms so the swap comes soon.
    assertTrue(music.load(track("ywp_bgm_puzzle_normal.ogg"), 300));
    // Loading the listed track creates two more players, three in all.
    assertEquals(3, players.size());
    music.play(true);
    assertFalse(players.get(1).isLooping());
    assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
    // The second player plays once, while the third waits, prepared, to take over.
    assertEquals(State.PREPARED, shadowOf(players.get(2)).getState());
    long end = System.currentTimeMillis() + 3000;
    // Polls in wall-clock time for up to 3 s without idling the looper.
    while (shadowOf(players.get(2)).getState() != State.STARTED && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertEquals(State.STARTED, shadowOf(players.get(2)).getState());
    music.release();
  }

  @Test
  public void manualLoopAndPathRules() throws IOException {
    // There is no app.start here, so the rule's after step skips finish because no controller
    // exists.
    SoundManager.BackGroundMusic music = new SoundManager.BackGroundMusic();
    assertTrue(music.isManualLoop("/bgm/ywp_bgm_puzzle_yw3_boss.ogg"));
    assertTrue(music.isManualLoop("/bgm/ywp_bgm_puzzle_yw3_boss_002.ogg"));
    // As these cases show, the boss track and its _002 part loop manually, while _001 and the
    // title track do not.
    assertFalse(music.isManualLoop("/bgm/ywp_bgm_puzzle_yw3_boss_001.ogg"));
    assertFalse(music.isManualLoop("/bgm/ywp_bgm_title.ogg"));
    // Only canonical absolute paths are opened.
    String path = track("title.ogg");
    // A /./ segment names the same file, yet load returns false.
    assertFalse(music.load(path.replace("/title.ogg", "/./title.ogg"), 0));
    assertTrue(music.load(path, 0));
    music.release();
  }
}
