/*
 * Checks Playlist by itself under Robolectric, using the string arrays of screen Audio272891. The
 * tests cover expanding its .m3u entry, a save and load round trip through a JSON file, cancelling
 * an expansion, stepping at both ends under each repeat mode, and shuffling. Most tests start from
 * expanded(), so they all share one six-item fixture and assert the same indices. Each test builds
 * its own playlist, so changes made by one test never reach another.
 */
package com.velroria.lagucinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import java.io.FileNotFoundException;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Builds the shared fixture. The four arrays are looked up by name in the order files, titles,
   * descriptions, types, and are passed to expand in that same order. Index i of each array
   * therefore describes one playlist entry.
   */
  private Playlist expanded() {
    new Playlist.PlaylistExpander(app); // as the screens do first: it hands over the app's assets
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("id-1", "Kasih");
    String[] r = {"Audio272891_track_files", "Audio272891_track_titles", "Audio272891_track_descriptions", "Audio272891_track_types"};
    String[][] a = new String[4][];
    for (int i = 0; i < 4; i++) {
      // getIdentifier resolves each name at run time. A renamed array gives id 0, and
      // getStringArray then throws Resources.NotFoundException here instead of failing a later
      // assertion.
      a[i] = app.getResources().getStringArray(app.getResources().getIdentifier(r[i], "array", app.getPackageName()));
    }
    return pe.expand(a[0], a[1], a[2], a[3]).build();
  }

  @Test
  public void m3uEntryExpandsIntoItsTracksAndOthersStay() {
    // isExpandable takes the types array first and the files array second, which is the reverse of
    // the order expand uses.
    assertTrue(Playlist.isExpandable(app, R.array.Audio272891_track_types, R.array.Audio272891_track_files));
    Playlist p = expanded();
    // Expected layout: items 0 and 1 are assets, 2 and 3 come from the .m3u, 4 is a live stream
    // and 5 is cacheable. Item 3, Dawn, is read from the .m3u and still reports isAsset.
    assertEquals(6, p.size());
    assertEquals("audio/morning.wav", p.getTrackUri(0));
    assertEquals("audio/night.wav", p.getTrackUri(2));
    assertEquals("Dawn", p.getItem(3).title);
    assertTrue(p.getItem(3).isAsset());
    assertTrue(p.getItem(4).trackType.isLiveStream());
    assertTrue(p.getItem(5).isCacheable());
    // A fresh expansion leaves the position on the first item.
    assertEquals(0, p.getCurrentIndex());
  }

  @Test
  public void savedPlaylistReadsBackWithItemsModesIdAndTime() throws Exception {
    Playlist p = expanded();
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.setCurrentIndex(3);
    // Taken before saving, so the saved timestamp is checked against a lower bound rather than an
    // exact clock value.
    long before = System.currentTimeMillis();
    new Playlist.PlaylistFile(p).save(app, "t.json");
    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    file.load(app, "t.json");
    assertTrue(file.timestamp >= before);
    Playlist back = file.readPlaylist(app);
    assertEquals("id-1", back.id);
    assertEquals("Kasih", back.name);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
    assertEquals(3, back.getCurrentIndex());
    // Items are compared by areSameTrack plus title, not by equals, so the round trip is judged on
    // track identity and title only.
    for (int i = 0; i < p.size(); i++) {
      assertTrue(AudioItem.areSameTrack(p.getItem(i), back.getItem(i)));
      assertEquals(p.getItem(i).title, back.getItem(i).title);
    }
    // Called on the loaded copy with the original, so sameness must survive the trip through the
    // file.
    assertTrue(back.isSamePlaylist(p));
  }

  @Test
  public void missingFileThrowsAndCancelledExpansionReportsCancelled() throws Exception {
    // Loading a name that was never saved must throw FileNotFoundException. Any other exception
    // fails the test, and a normal return reaches fail().
    try {
      new Playlist.PlaylistFile().load(app, "none.json");
      fail();
    } catch (FileNotFoundException expected) {
    }
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("id", "n");
    // cancel comes before expand, so the expansion must add nothing for the PLAYLIST entry: size
    // stays 0 and isCancelled is true.
    pe.cancel();
    pe.expand(new String[] {"audio/playlist.m3u"}, new String[] {"t"}, new String[] {"d"}, new String[] {"PLAYLIST"});
    assertTrue(pe.isCancelled());
    assertEquals(0, pe.size());
  }

  @Test
  public void previousAndAdvanceAtBothEndsUnderEachRepeatMode() {
    Playlist p = expanded();
    // With the six-item fixture, last is 5.
    int last = p.size() - 1;
    p.repeatMode = Playlist.RepeatMode.OFF;
    // With OFF, both ends stop. previous at 0 and an AUTOMATIC advance at 5 both return false and
    // leave the index unchanged.
    assertFalse(p.previous());
    assertEquals(0, p.getCurrentIndex());
    p.setCurrentIndex(last);
    assertFalse(p.advance(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(last, p.getCurrentIndex());

    // ONE_TRACK repeats only on an AUTOMATIC advance, which returns true and keeps index 5. A
    // MANUAL advance at the end still fails, as it does under OFF.
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(last, p.getCurrentIndex());
    assertFalse(p.advance(Playlist.AdvanceMode.MANUAL));

    // ALL_TRACKS wraps both ways: advancing from 5 gives 0, and previous from 0 gives 5 again.
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(last, p.getCurrentIndex());
  }

  @Test
  public void shuffleKeepsEveryItemAndTheCurrentOne() {
    Playlist p = expanded();
    p.setCurrentIndex(2);
    AudioItem current = p.getCurrentItem();
    // Compared as sets, so the new order is ignored and only membership counts. The current index
    // may move, but it must still point at the item that was current before.
    HashSet<AudioItem> before = new HashSet<>(p.items);
    p.shuffle();
    assertEquals(before, new HashSet<>(p.items));
    assertEquals(current, p.getCurrentItem());
  }
}
