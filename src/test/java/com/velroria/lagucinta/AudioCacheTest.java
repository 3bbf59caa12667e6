/*
 * Runs AudioCacheService against a local StreamServer that serves the app's audio assets. Host
 * plays the part of the system, so services the cache starts are really started. The tests cover a
 * full download with its saved file map and autoplay intent, deletion, cancelling, a missing URL,
 * a load cancelled mid-read, and merging a saved map into the live one. Each test begins and ends
 * with Host.reset, so no service, receiver or cache registry carries over between tests.
 */
package com.velroria.lagucinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * In paused looper mode, posted main-thread work runs only when the looper is idled, which
 * Host.until does on every poll.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AudioCacheTest {
  private static final String FILES = "http://127.0.0.1:" + StreamServer.PORT + "/files/";
  private final Application app = RuntimeEnvironment.getApplication();
  private StreamServer server;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    Host.reset();
    server = new StreamServer(StreamServer.PORT, new File("src/main/assets/audio"));
    cache = Host.service(AudioCacheService.class);
    cache.selectCache("audio_cache.dat");

    // Waits until the cache reports that it can be used before any test step runs.
    Host.until(() -> CacheSettings.canUseCache());
  }

  @After
  public void tearDown() throws Exception {
    server.stop();
    Host.reset();
  }

  @Test
  public void downloadEndsDownloadedWithFileMapSavedAndAutoplaySent() throws Exception {
    String url = FILES + "dawn.wav";
    PendingIntent play = PendingIntent.getBroadcast(app, 7, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    assertTrue(cache.startDownload(url, false, true, play));
    // startDownload returns at once while the download keeps running, so the test polls for
    // DOWNLOADED.
    Host.until(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADED);
    assertTrue(cache.getItem(url).inCache);
    File file = new File(cache.getCachedPath(url));
    assertEquals(new File("src/main/assets/audio/dawn.wav").length(), file.length());
    // The file map may be written after the state changes, so the test waits for the file to exist
    // before reading it back.
    Host.until(() -> new File(app.getFilesDir(), "audio_cache.dat").exists());
    // A separate map loaded from disk shows that the entry was saved, not only held in memory.
    AudioCacheMap saved = new AudioCacheMap(null);
    saved.load(app, "audio_cache.dat", new BasicCancelSignal());
    assertTrue(saved.getItem(url).inCache);
    // The PendingIntent given to startDownload is the first broadcast the app sent.
    assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    // Asking again for a track already in the cache still returns true, and the service has left
    // the foreground.
    assertTrue(cache.startDownload(url, false, false, null));
    assertTrue(shadowOf(cache).isForegroundStopped());

    cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
    Host.until(() -> !file.exists() && !cache.getItem(url).inCache);
    assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
  }

  @Test
  public void cancelStopsADownloadAndAMissingUrlEndsInError() throws Exception {
    // An endless stream keeps the download in DOWNLOADING until it is cancelled, and the partial
    // file must then be gone.
    String live = "http://127.0.0.1:" + StreamServer.PORT + "/live/endless";
    cache.download(live);
    Host.until(() -> cache.getItem(live).state == CacheItem.CacheState.DOWNLOADING);
    cache.cancelDownload(live);
    Host.until(() -> cache.getItem(live).state == CacheItem.CacheState.CANCELLED);
    assertFalse(new File(cache.getCachedPath(live)).exists());

    String missing = FILES + "none.wav";
    // Registered before the download starts, so the error broadcast cannot be missed.
    List<Intent> errors = record(AudioCacheService.BROADCAST_ERROR);
    cache.download(missing);
    Host.until(() -> cache.getItem(missing).state == CacheItem.CacheState.ERROR && errors.size() == 1);
    assertEquals(missing, errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
    assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
  }

  private List<Intent> record(String action) {
    List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter(action);
    // A filter must list every category an intent carries, so adding the default category lets
    // broadcasts that carry it match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  @Test
  public void aLoadCancelledWhileReadingEndsCancelled() throws Exception {
    File slow = new File(app.getFilesDir(), "slow_cache.dat");
    // Needs mkfifo on the machine running the tests. A named pipe makes the loader's read block
    // until data is written.
    assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
    AudioCacheLoader loader = Host.service(AudioCacheLoader.class);
    List<Intent> cancelled = record("com.velroria.lagucinta.AudioCacheLoader.broadcast.CANCELLED");
    // The loader reads on its own thread, because opening the pipe blocks until the writer below
    // opens it too.
    Thread worker = new Thread(() -> loader.onHandleIntent(new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, slow.getName())));
    worker.start();
    // Opening the pipe waits for the loader to open it, so the load is under way.
    try (FileOutputStream writer = new FileOutputStream(slow)) {
      loader.onStartCommand(new Intent("com.velroria.lagucinta.AudioCacheLoader.action.CANCEL"), 0, 1);
      loader.onDestroy();
      // The cancel and destroy come first; this one byte then wakes the blocked read, and the load
      // must end in CANCELLED, as the wait below checks.
      writer.write('{');
    }
    worker.join();
    Host.until(() -> cancelled.size() == 1);
  }

  @Test
  public void savedMapLoadsAndMergesIntoTheCurrentOne() throws Exception {
    AudioCacheMap other = new AudioCacheMap(null);
    other.setFilename("http://a/x.wav", "x.wav");
    other.setDownloaded("http://a/x.wav", true);
    other.setProgress("http://a/x.wav", 4000);
    other.setStatus("http://a/x.wav", CacheItem.CacheState.DOWNLOADED);
    other.save(app, "Audio272891_cache.dat");
    // An entry held only in the live map, which the merge must leave QUEUED.
    cache.setStatus("http://b/y.wav", CacheItem.CacheState.QUEUED);
    cache.loadAndMerge("Audio272891_cache.dat");
    Host.until(() -> cache.isLoaded("http://a/x.wav"));
    assertTrue(cache.getItem("http://a/x.wav").inCache);
    assertEquals(4000, cache.getItem("http://a/x.wav").progress);
    assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://b/y.wav").state);
    // The merged file is removed once it has been loaded.
    Host.until(() -> !new File(app.getFilesDir(), "Audio272891_cache.dat").exists());
  }
}
