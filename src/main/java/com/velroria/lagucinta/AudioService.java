/*
 * Runs one MediaPlayer over the tracks of a Playlist and reports every change through local
 * broadcasts. Start commands and bound callers go through play, pause, skip, rewind and stop.
 * prepareCurrent swaps in a fresh player, and onPrepared starts it through setPlaybackState, which
 * also drives the once-a-second position broadcast. Tracks held in the audio cache play from their
 * file, and their position is written back to the cache entry whenever the player pauses, is
 * released or finishes. A static instance lets playlist loaders replace the held list without
 * interrupting playback.
 */
package com.velroria.lagucinta;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds and tells the screens what it does through local
 * broadcasts. Screens start it with the actions below and bind to it for its state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing covers the gap between prepareAsync and onPrepared; only Playing and Paused count
     * as a loaded track.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { Focused, NoFocus }

    static final String ACTION_PREFIX = "com.velroria.lagucinta.audio.action.";
    static final String BROADCAST_PREFIX = "com.velroria.lagucinta.broadcast.";
    static final String EXTRA_PREFIX = "com.velroria.lagucinta.extra.";
    /**
     * One fixed id, so every showNotification call replaces the same notification and stop cancels
     * it.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /**
     * Always a MediaPlayerAdapter created in prepareCurrent; the code casts it to MediaPlayer for
     * start, pause, position and release.
     */
    Player mediaPlayer;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusHelper focusChangeListener;
    /** The audio cache that every screen selects; a track it holds plays from its file. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** Where, in ms, the prepared track starts while resume playback is on; screens reset both. */
    public int resumePosition;
    private boolean resumePlayback;
    private Playlist playlist;
    /** The uri of the track that the player holds, and its cached file when it plays from one. */
    private String playerUri;
    private String playerFile;
    private String nowPlayingText;
    private String notificationText;
    private LocalBroadcastManager broadcasts;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 1000 ms only while the state is Playing, so any other state ends the
     * loop on its next run.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
                broadcasts.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** A MediaPlayer that seeks unless it plays a live stream. */
    static class MediaPlayerAdapter extends MediaPlayer implements Player {
        boolean live;

        @Override
        public boolean supports(Feature feature) {
            // Every feature, not just seeking, is refused for a live stream.
            return !live;
        }
    }

    /** Requests and abandons audio focus; a loss of focus pauses playback. */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestAudioFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestAudioFocus(int focusGain) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // All three kinds of loss, including the duckable one, pause playback rather than
            // lower the volume.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                focusState = FocusState.NoFocus;
                // Pauses without abandoning focus, since focus is already gone; a later PLAY
                // requests it again.
                pauseIfPlaying();
            }
        }
    }

    /**
     * Both playlist hooks do nothing unless a service is running and holds an equal but distinct
     * list.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        replaceIfSameList(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        replaceIfSameList(expanded);
    }

    /** The running service takes a newer version of the list it holds, staying on its track. */
    private static void replaceIfSameList(Playlist newer) {
        AudioService service = instance;
        if (service != null && newer != null && newer.size() > 0 && service.playlist != null
                && service.playlist != newer && service.playlist.isSamePlaylist(newer)) {
            // Finds the playing track in the newer list by uri. If it is absent, the newer list
            // keeps its own current index.
            int index = newer.indexOfUri(service.playlist.getTrackUri(service.playlist.getCurrentIndex()));
            if (index != -1) {
                newer.setCurrentIndex(index);
            }
            // Copies the state so the newer list reports the same playback state the service is
            // in.
            newer.playbackState = service.playbackState;
            service.playlist = newer;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
        focusChangeListener = new FocusHelper();
    }

    @Override
    public void onDestroy() {
        // Releases the player and focus and removes the notification before the static reference
        // is cleared.
        stop();
        // Only clears the reference if no newer service instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action is ignored; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // A user's pause also gives up audio focus.
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    int getServiceType() {
        // Sent as the PLAYER_TYPE extra of every STATE_CHANGED broadcast.
        return 0;
    }

    int getPlaybackMode() {
        return 1;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /** The action that skips to the next track. */
    public String getSkipAction() {
        return getNextAction();
    }

    /** The action that goes back a track, or to the start of the only one. */
    public String getRewindAction() {
        return getPreviousAction();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is prepared: it plays or is paused. */
    public boolean isTrackLoaded() {
        // Checks the state as well as the player, because a player that is still preparing must
        // not be asked for its position or duration.
        return mediaPlayer != null && (isPlaying() || isPaused());
    }

    /** The current track plays, or is being prepared, over the network rather than from a file. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // The Preparing state counts too, so a remote track shows as streaming before it starts.
        return item != null && !item.isAsset() && playerFile == null && !isStopped();
    }

    public int getDuration() {
        // Returns 0 both when nothing is loaded and for a live stream, which has no usable length.
        return isTrackLoaded() && mediaPlayer.supports(Player.Feature.SEEK_TO) ? ((MediaPlayer) mediaPlayer).getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? ((MediaPlayer) mediaPlayer).getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (isTrackLoaded() && mediaPlayer.supports(Player.Feature.SEEK_TO)) {
            mediaPlayer.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Whether the track being prepared starts at resumePosition. */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    String getTitle() {
        AudioItem item = getCurrentItem();
        // Falls back to the uri when the title is null or empty, and to "" when there is no
        // current item.
        return item == null ? "" : item.title != null && !item.title.isEmpty() ? item.title : item.uri;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusChangeListener).build();
    }

    void requestFocus() {
        // From Android O, focus is requested with an AudioFocusRequest; older versions use the
        // stream-type call.
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusChangeListener.requestAudioFocus(buildFocusRequest())
                : focusChangeListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
        // A refused request leaves focusState at NoFocus, but playback still goes ahead.
        if (granted) {
            focusState = FocusState.Focused;
        }
    }

    void releaseFocus() {
        // Only abandons focus it holds, so calling this twice is harmless.
        if (focusState == FocusState.Focused) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusChangeListener.abandonAudioFocusRequest(buildFocusRequest());
            } else {
                focusChangeListener.abandonAudioFocus();
            }
            focusState = FocusState.NoFocus;
        }
    }

    /**
     * Plays the track at TRACK_INDEX (or the playlist's current one). A paused player that holds
     * that track resumes where it was.
     */
    void play(Intent intent) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // With no TRACK_INDEX extra this plays the playlist's current track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Resuming only happens when the paused player holds the same uri. For example, when
        // paused on track 2, PLAY with TRACK_INDEX 2 resumes, but TRACK_INDEX 3 prepares a new
        // player.
        if (isPaused() && playlist.getTrackUri(index).equals(playerUri)) {
            requestFocus();
            // setPlaybackState calls start on the paused player and restarts the position
            // broadcasts.
            setPlaybackState(PlaybackState.Playing);
            onPlaybackResumed();
            return;
        }
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    private void prepareCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // This must come before playerUri and playerFile are reassigned, so that the outgoing
        // track's position is saved under its own cache entry.
        releasePlayer();
        MediaPlayerAdapter player = new MediaPlayerAdapter();
        player.live = item.trackType.isLiveStream();
        mediaPlayer = player;
        playerUri = item.uri;
        // A track that the cache holds plays from its file, from where it was left.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        // The cache entry is used only if its file still exists on disk; otherwise the track plays
        // from its uri.
        playerFile = cached.inCache && new File(cache.getPath(item.uri)).exists() ? cache.getPath(item.uri) : null;
        // A cached progress of 42000 makes onPrepared seek to 42 s; a track that is not cached
        // starts at 0.
        resumePosition = playerFile != null ? cached.progress : 0;
        setResumePlayback(playerFile != null);
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackCompleted();
                // A track that played to its end starts from the beginning next time.
                releasePlayer();
                keepPosition(0);
                // An automatic advance that finds no next track stops the service's playback.
                if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
                    prepareCurrent();
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                broadcastError(getString(R.string.error_unable_to_start_audio_service));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Assets are looked up under the playlist's audioFolder when it is set. For
                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once setDataSource has been given its offset and
                // length.
                fd.close();
            } else {
                player.setDataSource(playerFile != null ? playerFile : item.uri);
            }
        } catch (IOException e) {
            // A data source that cannot be opened stops playback and broadcasts the exception's
            // message.
            stop();
            broadcastError(e.getMessage());
            return;
        }
        requestFocus();
        setNowPlayingText(getTitle());
        broadcasts.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        // Preparing does not start the player; onPrepared moves to Playing, which does.
        setPlaybackState(PlaybackState.Preparing);
        // The duration is reported as 0 because the track is not prepared yet.
        onTrackInfo(getTitle(), 0);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (resumePlayback) {
            // The seek happens before Playing starts the player, so a cached track begins at its
            // saved place.
            player.seekTo(resumePosition);
        }
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    /** Makes the URL of the intent's data a one-track playlist, ready for PLAY. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            onUrlLoaded(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Stops any current track first so the old list's player and notification do not outlive
        // the new list.
        stop();
        Playlist single = new Playlist();
        single.items.add(new AudioItem(url, intent.getStringExtra(EXTRA_PREFIX + "TITLE"), null,
                url.startsWith("http") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
        single.setCurrentIndex(0);
        playlist = single;
        // A null error text tells a subclass that the list was loaded.
        onUrlLoaded(null);
    }

    /** Pauses a playing track; a user's pause gives up audio focus, a loss of focus keeps none to give. */
    void pause(boolean abandonFocus) {
        if (isPlaying()) {
            ((MediaPlayer) mediaPlayer).pause();
            // The state is set to Paused before the position is read, which still counts as
            // loaded, so getCurrentPosition returns the real place.
            setPlaybackState(PlaybackState.Paused);
            if (abandonFocus) {
                releaseFocus();
            }
            keepPosition(getCurrentPosition());
            onPlaybackPaused();
        }
    }

    /**
     * Called on loss of focus, so no focus is abandoned.
     */
    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Goes to the next track, if there is one. */
    void skip() {
        // A manual advance that finds no next track leaves the current track as it is.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            prepareCurrent();
        }
    }

    /** Goes back a track; on the first one it starts that track again. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            prepareCurrent();
        } else {
            // When there is no previous track, the current one restarts; this does nothing if no
            // track is loaded or the track is live.
            seekTo(0);
        }
    }

    void stop() {
        // Read before the player is released, so only a stop from an active state broadcasts,
        // cancels the notification and fires the hook.
        boolean wasActive = !isStopped();
        // The player is released while the state is still Playing or Paused, so its position
        // reaches the cache before the state becomes Stopped.
        releasePlayer();
        if (wasActive) {
            setPlaybackState(PlaybackState.Stopped);
            setNowPlayingText("");
            releaseFocus();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            onPlaybackStopped();
        }
    }

    private void releasePlayer() {
        // The position is saved only while the track is loaded; a player that is still preparing
        // has no position to keep.
        if (isTrackLoaded()) {
            keepPosition(getCurrentPosition());
        }
        if (mediaPlayer != null) {
            ((MediaPlayer) mediaPlayer).release();
            mediaPlayer = null;
        }
    }

    /** A track played from the cache keeps its position in its cache entry, to start there next time. */
    private void keepPosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // A track played from its uri or from an asset keeps no position.
        if (playerFile != null && cache != null) {
            cache.setProgress(playerUri, position);
        }
    }

    /** Playing starts the prepared player if it is not running yet. */
    void setPlaybackState(PlaybackState state) {
        // The player is started only if it is not already running, so a repeated Playing state
        // does not restart it.
        if (state == PlaybackState.Playing && mediaPlayer != null && !((MediaPlayer) mediaPlayer).isPlaying()) {
            ((MediaPlayer) mediaPlayer).start();
        }
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", getServiceType());
        broadcasts.sendBroadcast(intent);
        // The pending update is removed before any repost, so a single position loop runs at a
        // time.
        handler.removeCallbacks(positionUpdate);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdate);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcasts.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcasts.sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows what plays; a tap opens the screen that owns the playlist. */
    void showNotification() {
        String channel = getString(R.string.audio_manager_notification_channel);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so this is safe to repeat on
            // every call.
            manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        // The notification only gets a tap action when the playlist names the owning activity
        // class.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Empty hooks for subclasses, called after the matching state broadcasts.
     */
    protected void onUrlLoaded(String errorText) {
    }

    protected void onTrackInfo(String title, long duration) {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackCompleted() {
    }
}
