/*
 * Runs soundboard audio playback on top of AudioService, mapping soundboard action strings onto
 * its play, pause, skip, stop and rewind operations. Intents reach onStartCommand from the system
 * or directly from noisyReceiver, which pauses playback when audio output is about to become
 * noisy, such as headphones being unplugged. Audio focus is requested as transient with ducking,
 * through the cached AudioFocusRequest on Android O and later and through the older hint-based
 * call before that. focusState only changes when the listener reports success.
 */
package com.velroria.lagucinta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
  protected  AudioFocusRequest focusRequest = null;

  private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        // The pause intent is passed straight to onStartCommand instead of starting a service, so
        // it takes the same dispatch path as a pause sent from outside.
        Intent pauseIntent = new Intent("com.velroria.lagucinta.soundboard.action.PAUSE", null, context, AudioService.class);
        pauseIntent.putExtra("com.velroria.lagucinta.extra.IGNORE_PAUSE_IF_STOPPED", true);
        onStartCommand(pauseIntent, 0, 0);
      }
    }
  };

  @Override
  final void play(Intent playIntent) {
    // Restart the current sound from the beginning
    if (playbackState == PlaybackState.Playing && mediaPlayer != null &&
            mediaPlayer.supports(Player.Feature.SEEK_TO)) {
      mediaPlayer.seekTo(0);
    }

    super.play(playIntent);
  }

  @Override
  final int getServiceType() {
    return 1;
  }

  @Override
  final int getPlaybackMode() {
    return 2;
  }

  @Override
  final public String getRewindAction() {
    return "com.velroria.lagucinta.soundboard.action.REWIND";
  }

  @Override
  final public String getPlayAction() {
    return "com.velroria.lagucinta.soundboard.action.PLAY";
  }

  @Override
  final public String getPauseAction() {
    return "com.velroria.lagucinta.soundboard.action.PAUSE";
  }

  @Override
  final public String getStopAction() {
    return "com.velroria.lagucinta.soundboard.action.STOP";
  }

  @Override
  final public String getSkipAction() {
    return "com.velroria.lagucinta.soundboard.action.SKIP";
  }

  @Override
  final protected void onUrlLoaded(String errorText) {

  }

  @Override
  final protected void onTrackInfo(String title, long duration) {

  }

  @Override
  final protected void onPlaybackStopped() {
  }

  @Override
  final protected void onPlaybackPaused() {
  }

  @Override
  final protected void onPlaybackResumed() {
  }

  @Override
  final protected void onPlaybackCompleted() {
  }

  @Override
  final AudioFocusRequest buildFocusRequest() {
    // Built once and cached, so that on Android O and later requestFocus and releaseFocus pass the
    // same request object to the listener.
    if (focusRequest == null) {
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
              .setAudioAttributes(getAudioAttributes())
              .setAcceptsDelayedFocusGain(true)
              .setWillPauseWhenDucked(true)
              .setOnAudioFocusChangeListener(focusChangeListener)
              .build();
    }
    return focusRequest;
  }

  @Override
  final void requestFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A refused or delayed request leaves focusState unchanged, so a later call tries again;
      // calls made while already focused do nothing.
      if (focusState != FocusState.Focused && focusChangeListener != null &&
              focusChangeListener.requestAudioFocus(buildFocusRequest())) {
        focusState = FocusState.Focused;
      }
    }
    else {
      if (focusState != FocusState.Focused && focusChangeListener != null &&
              focusChangeListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
        focusState = FocusState.Focused;
      }
    }
  }

  @Override
  final void releaseFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // focusState returns to NoFocus only if abandoning succeeds; otherwise it stays Focused.
      if (focusState == FocusState.Focused && focusChangeListener != null &&
              focusChangeListener.abandonAudioFocusRequest(buildFocusRequest())) {
        focusState = FocusState.NoFocus;
      }
    }
    else {
      if (focusState == FocusState.Focused && focusChangeListener != null &&
              focusChangeListener.abandonAudioFocus()) {
        focusState = FocusState.NoFocus;
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Registered on the application context; any exception during registration is swallowed, so
    // service creation still completes.
    try {
      getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }
    catch (Exception e) {
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Unregistering a receiver that was never registered throws, for example when registration in
    // onCreate failed, and the catch absorbs that.
    try {
      getApplicationContext().unregisterReceiver(noisyReceiver);
    } catch (Exception e) {
    }
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    // Once the player is prepared, the state becomes Playing and the notification shows the title
    // followed by the localized playing label in parentheses.
    setPlaybackState(PlaybackState.Playing);
    setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    showNotification();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an action not matched below falls through to the return with no effect.
    if (intent != null) {
      String action = intent.getAction();

      if ("com.velroria.lagucinta.soundboard.action.URL".equals(action)) {
        loadUrl(intent);
      }
      else if ("com.velroria.lagucinta.soundboard.action.PLAY".equals(action)) {
        play(intent);
      }
      else if ("com.velroria.lagucinta.soundboard.action.PAUSE".equals(action)) {
        pause(true);
      }
      else if ("com.velroria.lagucinta.soundboard.action.SKIP".equals(action)) {
        skip();
      }
      else if ("com.velroria.lagucinta.soundboard.action.STOP".equals(action)) {
        stop();
      }
      else if ("com.velroria.lagucinta.soundboard.action.REWIND".equals(action)) {
        rewind();
      }
      else if ("com.velroria.lagucinta.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      }
      else if ("com.velroria.lagucinta.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }

    // START_NOT_STICKY keeps the system from recreating the service after it is killed unless new
    // start intents are pending.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new LocalBinder wrapping this service instance.
    return new LocalBinder<SoundboardService>(SoundboardService.this);
  }
}
