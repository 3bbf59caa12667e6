/*
 * Runs one test per screen id against that screen's Audio<id>_PlaylistManager, loaded by name. It
 * calls the manager's onHandleIntent by reflection, so each step runs synchronously on the test
 * thread. One receiver collects every broadcast sent under the screen's prefix, and each step
 * returns the last one. The steps share one playlist file and must run in order: missing file,
 * unreadable file, expand and save, fresh load, stale load, then a load after cancel.
 */
package com.velroria.lagucinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The load / expand / save / cancel path of every screen's playlist manager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
  private static final String EXTRA = "com.velroria.lagucinta.PlaylistManager.extra.";

  /**
   * The {0} pattern names each run by its screen id.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() {
    List<Object[]> all = new ArrayList<>();
    for (String s : Arrays.asList("272891", "272938", "273033", "273211", "273214", "273313", "273454", "273464", "273469", "273479")) {
      all.add(new Object[] {s});
    }
    return all;
  }

  private final String screen;
  private final String prefix;
  private final List<Intent> received = new ArrayList<>();

  public PlaylistManagersTest(String screen) {
    this.screen = screen;
    // Action and broadcast names are scoped per screen, while all extra names share one prefix.
    this.prefix = "com.velroria.lagucinta.Audio" + screen + ".PlaylistManager.";
  }

  private Intent run(Class<? extends IntentService> cls, IntentService pm, String action, Intent extras) throws Exception {
    received.clear();
    Intent intent = new Intent(prefix + "action." + action).putExtras(extras);
    Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(pm, intent);
    shadowOf(Looper.getMainLooper()).idle();
    // Returns null when the step broadcast nothing; callers that need every broadcast read the
    // list directly.
    return received.isEmpty() ? null : received.get(received.size() - 1);
  }

  private int array(Context context, String kind) {
    // getIdentifier returns 0 when a screen has no array of that kind.
    return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", context.getPackageName());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void loadExpandSaveAndCancel() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    // Lists the default category so that broadcasts carrying it still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + b);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName("com.velroria.lagucinta.Audio" + screen + "_PlaylistManager");
    IntentService pm = Robolectric.buildService(cls).create().get();
    String file = "Audio" + screen + "_test.json";
    // 86,400,000 ms is one day, so a file written during the test counts as fresh.
    Intent load = new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);

    Intent missing = run(cls, pm, "LOAD", load);
    assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
    assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    // A one-byte file that is not a playlist turns the next load into ERROR_LOADING rather than
    // NOT_FOUND.
    try (java.io.FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
      out.write('x');
    }
    Intent unreadable = run(cls, pm, "LOAD", load);
    assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
    assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));

    Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
    shell.id = "Audio" + screen + "/playlist";
    // The static playlist slot has a different name on two screens; both the setter and the getter
    // are found by that name.
    String slot = screen.equals("272891") ? "SharedPlaylist" : screen.equals("273469") ? "LoadedPlaylist" : "CurrentPlaylist";
    Method set = cls.getDeclaredMethod("set" + slot, Playlist.class);
    set.setAccessible(true);
    Playlist unexpanded = shell.build();
    // Invoked with a null target because the slot is static.
    set.invoke(null, unexpanded);
    ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    // The player holds the same unexpanded playlist, so the test can check whether the expansion
    // reaches it.
    player.get().setPlaylist(unexpanded);
    Intent expand = new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
        .putExtra(EXTRA + "FILES_RES_ID", array(app, "files")).putExtra(EXTRA + "TITLES_RES_ID", array(app, "titles"))
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(app, "descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(app, "types"));
    // With SAVE_AFTER_EXPANDING set, one step both expands from the resource arrays and writes the
    // file, broadcasting EXPANDED and then SAVED.
    run(cls, pm, "EXPAND", expand);
    assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
    assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
    assertTrue(new File(app.getFilesDir(), file).exists());
    Method get = cls.getDeclaredMethod("get" + slot);
    get.setAccessible(true);
    assertEquals(6, ((Playlist) get.invoke(null)).size());
    // The player's playlist also has six tracks, read after the player is destroyed.
    assertEquals(6, player.destroy().get().getPlaylist().size());

    Intent loaded = run(cls, pm, "LOAD", load);
    assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
    // A fresh load returns the id given to the shell, so the id survived saving.
    assertEquals(shell.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));

    // The 5 ms pause makes the file older than the 1 ms limit below, so that load reports STALE.
    Thread.sleep(5);
    Intent stale = run(cls, pm, "LOAD", new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

    // Cancel goes through onStartCommand; the next LOAD handled then ends with the ERROR broadcast
    // and CANCELLED_LOADING.
    pm.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
    Intent cancelled = run(cls, pm, "LOAD", load);
    assertEquals(prefix + "broadcast.ERROR", cancelled.getAction());
    assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
  }
}
