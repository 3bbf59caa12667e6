/*
 * Runs the same tests once for each class in Activity000.SCREENS. Each run is named by the class's
 * simple name, and setUp turns that name back into a class. Before each test, every media source
 * is given a length of 125000 ms, external storage is marked mounted, a StreamServer is started on
 * StreamServer.PORT serving src/main/assets/audio, and the screen is opened through a Screen.
 * player() fetches the AudioService from Host on every call, and title() reads the screen's own
 * titles array. Host.reset runs both before and after each test.
 */
package com.velroria.lagucinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of every audio screen, through the home screen as a user reaches it. The tracks of each
 * screen: 0 and 1 assets, 2 and 3 from its .m3u, 4 a live stream, 5 a remote file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
  /**
   * Row indices in each screen's six-row playlist.
   */
  private static final int ASSET = 1;
  private static final int LIVE = 4;
  private static final int REMOTE = 5;
  /**
   * TRACK_INFO, RINGTONE, ALARM and SHARE are context-menu group ids matched by Screen.pick, not
   * rows. RINGTONE and ASSET both equal 1 but are used in different places.
   */
  private static final int TRACK_INFO = 6;
  private static final int RINGTONE = 1;
  private static final int ALARM = 3;
  private static final int SHARE = 4;

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() {
    List<Object[]> all = new ArrayList<>();
    // The parameter is the simple name, not the Class, so test names stay readable. setUp adds the
    // package back when loading the class, so every screen must live in com.velroria.lagucinta.
    for (Class<?> screen : Activity000.SCREENS) {
      all.add(new Object[] {screen.getSimpleName()});
    }
    return all;
  }

  private final String name;
  private final Application app = RuntimeEnvironment.getApplication();
  private StreamServer server;
  private Screen screen;

  public ScreensTest(String name) {
    this.name = name;
  }

  @Before
  public void setUp() throws Exception {
    Host.reset();
    // Every source reports 125000 ms, which is 2 minutes 5 seconds: the "2:05" that the total-time
    // view must show.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    server = new StreamServer(StreamServer.PORT, new File("src/main/assets/audio"));
    screen = new Screen(Class.forName("com.velroria.lagucinta." + name).asSubclass(Activity.class));
  }

  @After
  public void tearDown() throws Exception {
    server.stop();
    Host.reset();
  }

  private AudioService player() {
    return Host.service(AudioService.class);
  }

  private String title(int row) {
    // Looks up <name>_track_titles by name, so each screen class needs its own titles array,
    // indexed like the playlist rows.
    return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()))[row];
  }

  @Test
  public void homeListsTheScreenWhichShowsItsExpandedPlaylistAndUpReturns() throws Exception {
    assertEquals(6, screen.rows());
    // The screen writes <name>_playlist.json into the files dir, and the test waits until that
    // file exists.
    Host.until(() -> new File(app.getFilesDir(), name + "_playlist.json").exists());
    screen.menu(android.R.id.home);
    // Pressing up must start Activity000 as the next activity.
    assertEquals(Activity000.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void tapPlaysTheTrackWithTitleTimesAndNotification() throws Exception {
    screen.tap(ASSET);
    Host.until(() -> player().isPlaying());
    assertEquals(ASSET, player().getPlaylist().getCurrentIndex());
    Host.until(() -> screen.text(R.id.track_title).equals(title(ASSET)));
    // A second Screen of the same class opens a new activity. That activity must also show the
    // playing title, so the title does not depend on the activity that started playback.
    Screen again = new Screen(screen.activity.getClass());
    Host.until(() -> again.text(R.id.track_title).equals(title(ASSET)));
    Host.until(() -> screen.text(R.id.time_total).equals("2:05"));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Exactly one notification while playing.
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
  }

  @Test
  public void transportControlsDriveThePlayer() throws Exception {
    screen.tap(0);
    Host.until(() -> player().isPlaying());
    screen.click(R.id.pause);
    Host.until(() -> player().isPaused());
    android.view.View time = screen.activity.findViewById(R.id.time_current);
    // Depends on blink timing: after 600 ms of main-looper time in the paused state, the view must
    // be in its hidden phase.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    assertEquals("blinks while paused", android.view.View.INVISIBLE, time.getVisibility());
    screen.tap(2);
    // Row 2 is the .m3u's first entry.
    Host.until(() -> player().isPlaying() && "Night".equals(player().getNowPlayingText()));
    Host.until(() -> screen.text(R.id.track_title).equals("Night"));
    android.widget.SeekBar seek = screen.activity.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a drag would, seeking to 60000 ms.
    // The looper is then idled so that posted work runs.
    shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 60000, true);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Host.until(() -> player().getCurrentPosition() >= 60000);
    screen.click(R.id.pause);
    Host.until(() -> player().isPaused());
    screen.click(R.id.play);
    Host.until(() -> player().isPlaying());
    // More than a second of looper time while playing, after which the view must still be visible.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
    assertEquals("steady while playing", android.view.View.VISIBLE, time.getVisibility());
    // Pausing and playing again resumes from the sought position instead of restarting the track.
    assertTrue(player().getCurrentPosition() >= 60000);
    screen.click(R.id.next);
    // next and prev step between the two .m3u rows, 3 and 2.
    Host.until(() -> player().getPlaylist().getCurrentIndex() == 3 && player().isPlaying());
    screen.click(R.id.prev);
    Host.until(() -> player().getPlaylist().getCurrentIndex() == 2 && player().isPlaying());
    screen.click(R.id.stop);
    Host.until(() -> player().isStopped());
    screen.tap(0);
    Host.until(() -> player().isPlaying());
    // stop is also reachable from the options menu, not only from the button.
    screen.menu(R.id.stop);
    Host.until(() -> player().isStopped());
  }

  @Test
  public void autoPlayTrackExtraPlaysThatRow() throws Exception {
    // A new activity started with AutoPlayTrack set to 3 must play row 3 without any tap.
    Intent start = new Intent(app, screen.activity.getClass()).putExtra("AutoPlayTrack", 3);
    org.robolectric.Robolectric.buildActivity(screen.activity.getClass(), start).setup();
    Host.until(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 3);
  }

  @Test
  public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
    // Every screen uses the same preferences file, named com.velroria.lagucinta.AudioActivity, and
    // the values stored are enum names.
    SharedPreferences prefs = app.getSharedPreferences("com.velroria.lagucinta.AudioActivity", 0);
    screen.click(R.id.indicator_shuffle);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    // One click on the repeat indicator from its starting state gives ONE_TRACK. The menu items
    // then set values directly.
    screen.click(R.id.indicator_repeat);
    assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    screen.menu(R.id.repeat_mode_all);
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    screen.menu(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

    // A screen opened later must apply the stored ALL_TRACKS to the player's playlist once a track
    // is played.
    Screen again = new Screen(screen.activity.getClass());
    again.tap(0);
    Host.until(() -> player().isPlaying());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
  }

  @Test
  public void savedPlaylistLoadsAndRefreshExpandsAgain() throws Exception {
    List<String> results = new ArrayList<>();
    // The action prefix includes the screen's class name, so this receiver only hears this
    // screen's playlist broadcasts.
    String prefix = "com.velroria.lagucinta." + name + ".PlaylistManager.broadcast.";
    android.content.IntentFilter filter = new android.content.IntentFilter(prefix + "PLAYLIST_LOADED");
    filter.addAction(prefix + "PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        results.add(intent.getAction().substring(prefix.length()));
      }
    }, filter);
    // Opening the screen again must report PLAYLIST_LOADED, and the refresh menu item must later
    // lead to PLAYLIST_EXPANDED.
    Screen again = new Screen(screen.activity.getClass());
    assertEquals(6, again.rows());
    assertTrue(results.contains("PLAYLIST_LOADED"));
    results.clear();
    again.menu(R.id.refresh);
    Host.until(() -> results.contains("PLAYLIST_EXPANDED"));
  }

  private String dialogText(int id) {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  /** Robolectric prepares a managed dialog only when it creates it, so each request gets a fresh screen. */
  private String trackInfo(int row, int view) throws Exception {
    // The previous dialog is kept so that the wait below ends only on a new AlertDialog.
    Dialog before = ShadowDialog.getLatestDialog();
    Screen fresh = new Screen(screen.activity.getClass());
    assertTrue(fresh.pick(row, TRACK_INFO));
    Host.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    return dialogText(view);
  }

  @Test
  public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
    assertEquals(title(ASSET), trackInfo(ASSET, R.id.title_text));
    String url = "http://127.0.0.1:" + StreamServer.PORT + "/files/dawn.wav";
    // The metadata is keyed by the exact URL the remote row plays, built with the same port and an
    // empty header map.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ayu");
    assertEquals("Ayu", trackInfo(REMOTE, R.id.artist_text));
    // Only the bitrate, 128 formatted through metadata_bitrate, is checked among the status values
    // given.
    server.setStatus(5, 1, 8, 64, 6, 128, "Lagu");
    assertTrue(trackInfo(LIVE, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
  }

  @Test
  public void aStreamWhoseStatusPageWasBadIsNotFetchedAgain() throws Exception {
    // After a bad status page, a second track-info request must reopen the first dialog. The
    // server must still count one status request, even though it now has a valid status.
    server.setStatusPage("<html>busy</html>");
    screen.pick(LIVE, TRACK_INFO);
    Host.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    Dialog info = ShadowDialog.getLatestDialog();
    info.dismiss();
    server.setStatus(5, 1, 8, 64, 6, 128, "Lagu");
    screen.pick(LIVE, TRACK_INFO);
    Host.until(() -> info.isShowing());
    assertEquals(info, ShadowDialog.getLatestDialog());
    assertEquals(1, server.statusRequests);
  }

  /** The user's answer on the system's "modify system settings" screen. */
  private void setCanWrite(boolean allowed) {
    android.app.AppOpsManager ops = (android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // MODE_ERRORED is the user's refusal and MODE_ALLOWED the grant.
    shadowOf(ops).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
        allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
  }

  @Test
  public void alarmSoundGoesThroughBothPermissionsToTheService() throws Exception {
    // The chain under test runs as follows. With settings writing refused, picking alarm shows a
    // dialog, and its positive button starts the settings screen for a result. When that result
    // returns with writing allowed, the storage permission is requested. Once it is granted,
    // SetRingtoneService must be started with the alarm type and row 1's item, audio/evening.wav.
    setCanWrite(false);
    screen.pick(ASSET, ALARM);

    Dialog latest = ShadowDialog.getLatestDialog();
    ((android.support.v7.app.AlertDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.startServices();
    Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
    setCanWrite(true);
    shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
    String[] asked = shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions;
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.activity.onRequestPermissionsResult(shadowOf(screen.activity).getLastRequestedPermission().requestCode,
        asked, new int[] {PackageManager.PERMISSION_GRANTED});
    Intent set = shadowOf(app).getNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", -1));
    assertEquals("audio/evening.wav", ((AudioItem) set.getParcelableExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM")).uri);
  }

  @Test
  public void withoutPlaylistOrValidRowNothingIsOffered() throws Exception {
    // An activity built directly, not through the home list, has no playlist, so next gives the
    // no-playlist toast.
    Activity bare = org.robolectric.Robolectric.buildActivity(screen.activity.getClass()).setup().get();
    bare.findViewById(R.id.next).performClick();
    assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(bare);
    ((PlaylistAdapter.ContextMenuListener) screen.activity).onCreateItemContextMenu(menu, 99);
    assertEquals(0, menu.size());
  }

  @Test
  public void liveStreamIsRefusedAsRingtone() throws Exception {
    setCanWrite(true);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Both permissions are already held, so the refusal can only come from the track being a live
    // stream: a toast naming the alarm sound, and no service started.
    screen.pick(LIVE, ALARM);
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    assertEquals(null, shadowOf(app).getNextStartedService());
  }

  @Test
  public void shareSendsTheTrackText() throws Exception {
    screen.pick(REMOTE, SHARE);
    Intent sent = shadowOf(screen.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // The shared text carries the remote row's file path.
    assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("/files/dawn.wav"));
    screen.menu(R.id.share);
    assertEquals(Intent.ACTION_SEND, shadowOf(screen.activity).getNextStartedActivity().getAction());
  }

  @Test
  public void cachedTrackPlaysFromItsFileAtItsSavedPosition() throws Exception {
    Host.until(() -> CacheSettings.canUseCache());
    // The live stream offers no download-and-play entry, while the remote file does.
    assertFalse(screen.pick(LIVE, CacheMenu.GROUP_DOWNLOAD_AND_PLAY));
    assertTrue(screen.pick(REMOTE, CacheMenu.GROUP_DOWNLOAD_AND_PLAY));
    AudioCacheService cache = Host.service(AudioCacheService.class);
    String url = "http://127.0.0.1:" + StreamServer.PORT + "/files/dawn.wav";
    Host.until(() -> cache.getItem(url).inCache && player().isPlaying() && player().getPlaylist().getCurrentIndex() == REMOTE);
    screen.click(R.id.stop);
    // The server is stopped, so the next play can only come from the cached file, which the
    // player's data source confirms.
    server.stop();
    assertTrue(screen.pick(REMOTE, CacheMenu.GROUP_PLAY));
    Host.until(() -> player().isPlaying());
    assertFalse(player().isStreaming());
    assertEquals(DataSource.toDataSource(cache.getCachedPath(url)), shadowOf((android.media.MediaPlayer) player().mediaPlayer).getDataSource());
    android.widget.SeekBar seek = screen.activity.findViewById(R.id.seekbar);
    shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 60000, true);
    Host.until(() -> player().getCurrentPosition() >= 60000);
    // Pause then stop keeps the position at 60000 or more, and the next play resumes there. After
    // reset position, play starts below 60000.
    screen.click(R.id.pause);
    screen.click(R.id.stop);
    assertTrue(screen.pick(REMOTE, CacheMenu.GROUP_PLAY));
    Host.until(() -> player().isPlaying() && player().getCurrentPosition() >= 60000);
    screen.click(R.id.stop);
    assertTrue(screen.pick(REMOTE, CacheMenu.GROUP_RESET_POSITION));
    assertTrue(screen.pick(REMOTE, CacheMenu.GROUP_PLAY));
    Host.until(() -> player().isPlaying());
    assertTrue(player().getCurrentPosition() < 60000);
    // Deleting the cache must clear inCache for the URL.
    assertTrue(screen.pick(REMOTE, CacheMenu.GROUP_DELETE_CACHE));
    Host.until(() -> !cache.getItem(url).inCache);
  }
}
