/*
 * Drives AudioService and SoundboardService through their start commands under Robolectric, with
 * ShadowMediaPlayer standing in for playback. The tests check the STATE_CHANGED and ERROR
 * broadcasts the services send. Each helper idles the main looper after acting, so posted work and
 * broadcasts run before the assertions.
 */
package com.velroria.lagucinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> states = new ArrayList<>();
  private AudioService service;

  @Before
  public void setUp() {
    // Every source reports a 1000 ms duration and prepares with no delay, so playback starts as
    // soon as the looper is idled.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Records each state in order for the sequence checks.
        states.add(intent.getStringExtra("com.velroria.lagucinta.extra.STATE"));
      }
    }, new IntentFilter("com.velroria.lagucinta.broadcast.STATE_CHANGED"));
    service = Robolectric.buildService(AudioService.class).create().get();
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
    // Fills the service with the tracks from one screen's resource arrays.
    service.setPlaylist(pe.addTracks(app, R.array.Audio272891_track_files, R.array.Audio272891_track_titles,
        R.array.Audio272891_track_descriptions, R.array.Audio272891_track_types).build());
  }

  private void send(String action, int index) {
    Intent intent = new Intent(action);
    // A negative index leaves the extra out, for actions that take no track.
    if (index >= 0) {
      intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", index);
    }
    service.onStartCommand(intent, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void complete() {
    // Fires the completion listener as if the current track had run to its end.
    shadowOf((MediaPlayer) service.mediaPlayer).invokeCompletionListener();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void stateBroadcastsFollowPlayPauseAndStop() {
    send(service.getPlayAction(), 1);
    send(service.getPauseAction(), -1);
    send(service.getStopAction(), -1);
    // Playing a track passes through Preparing first, and a stop from Paused still broadcasts
    // Stopped.
    assertEquals("[Preparing, Playing, Paused, Stopped]", states.toString());
  }

  @Test
  public void completionFollowsRepeatMode() {
    // Starts on the last track so each repeat mode's result shows: ONE_TRACK replays it,
    // ALL_TRACKS wraps to index 0, and OFF stops.
    int last = service.getPlaylist().size() - 1;
    send(service.getPlayAction(), last);
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    complete();
    assertEquals(last, service.getPlaylist().getCurrentIndex());
    assertTrue(service.isPlaying());
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    complete();
    assertEquals(0, service.getPlaylist().getCurrentIndex());
    assertTrue(service.isPlaying());
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // Plays the last track again, because the earlier completion moved playback to index 0.
    send(service.getPlayAction(), last);
    complete();
    assertTrue(service.isStopped());
  }

  @Test
  public void focusLossPauses() {
    send(service.getPlayAction(), 0);
    assertEquals(AudioService.FocusState.Focused, service.focusState);
    // The listener is called directly, as the AudioManager would call it on a permanent loss of
    // focus.
    service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertTrue(service.isPaused());
  }

  @Test
  public void soundboardPlaysItsUrlAndPausesWhenAudioBecomesNoisy() {
    SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
    // The URL action carries the asset path as the intent's data, and a second start command plays
    // it.
    board.onStartCommand(new Intent("com.velroria.lagucinta.soundboard.action.URL", Uri.parse("audio/dawn.wav")), 0, 1);
    board.onStartCommand(new Intent("com.velroria.lagucinta.soundboard.action.PLAY"), 0, 2);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(board.isPlaying());
    assertTrue(((MediaPlayer) board.mediaPlayer).isPlaying());
    // The noisy intent is a system broadcast, so it is sent through the application rather than
    // the local manager.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(board.isPaused());
  }

  @Test
  public void playWithoutPlaylistReportsError() {
    List<String> errors = new ArrayList<>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        errors.add(intent.getStringExtra("com.velroria.lagucinta.extra.ERROR_MESSAGE"));
      }
    }, new IntentFilter("com.velroria.lagucinta.broadcast.ERROR"));
    // With no playlist, the only error message a play request produces is No playlist.
    service.setPlaylist(null);
    send(service.getPlayAction(), 0);
    assertEquals("[No playlist]", errors.toString());
  }
}
