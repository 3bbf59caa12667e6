/*
 * Checks the background tasks that fetch track information against a local StreamServer and
 * Robolectric's metadata retriever shadow. Every listener or callback appends what it receives to
 * results, and waitFor polls that list while idling the main looper so that results the tasks post
 * to the main thread arrive. A new server is bound to StreamServer.PORT before each test and
 * stopped after it, so each test starts from the server's default status page.
 */
package com.velroria.lagucinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
  /**
   * The expected values match those set with setStatus, so the test holds only if the task reads
   * the status page that the server serves under this live path.
   */
  private static final String LIVE = "http://127.0.0.1:" + StreamServer.PORT + "/live/kasih";
  private StreamServer server;
  /**
   * Collects callback output in arrival order: StreamInfo or AudioMetadata objects, and errors as
   * "code url" strings. The assertions index into it by that order.
   */
  private final List<Object> results = new ArrayList<>();

  private final MetadataFetchTask.TrackSelectListener streamListener = new MetadataFetchTask.TrackSelectListener() {
    @Override
    public void onTrackSelected(StreamInfo info) {
      results.add(info);
    }

    @Override
    public void onError(String streamUrl, int code) {
      results.add(code + " " + streamUrl);
    }
  };

  @Before
  public void setUp() throws Exception {
    server = new StreamServer(StreamServer.PORT, new File("src/main/assets/audio"));
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Polls up to 500 times at 10 ms each, about 5 s, until count results exist. Idling the main
   * looper on each turn runs the callbacks the tasks queued there. On timeout it returns without
   * failing, so a missing result shows up as an index error at results.get.
   */
  private void waitFor(int count) throws Exception {
    for (int i = 0; i < 500 && results.size() < count; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void liveTaskReadsEveryFieldOfTheStatusPage() throws Exception {
    // The arguments follow the 7.html order: listeners, online, peak, max, unique, bitrate, song.
    // The comma inside the song checks that the title keeps everything after the sixth field.
    server.setStatus(12, 1, 40, 100, 33, 192, "Rindu, Lagi");
    new MetadataFetchTask(streamListener).execute(LIVE);
    waitFor(1);
    StreamInfo info = (StreamInfo) results.get(0);
    assertEquals(12, info.currentListeners);
    assertEquals(1, info.online);
    assertEquals(40, info.peakListeners);
    assertEquals(100, info.maxListeners);
    assertEquals(33, info.uniqueListeners);
    assertEquals(192, info.bitrate);
    assertEquals("Rindu, Lagi", info.getSongTitle());
  }

  @Test
  public void pagesThatAreNoStatusListEndInTheirErrorThenEmptyInfo() throws Exception {
    server.setStatusPage("<html><head>Not found</head></html>");
    new MetadataFetchTask(streamListener).execute(LIVE);
    waitFor(2);
    assertEquals("-1 " + LIVE, results.get(0));
    assertSame(StreamInfo.empty(), results.get(1));

    results.clear();
    // Three fields with a non-number are expected to give error -3 instead. Only the error is
    // checked here.
    server.setStatusPage("<html><body>1,1,x</body></html>");
    new MetadataFetchTask(streamListener).execute(LIVE);
    waitFor(2);
    assertEquals("-3 " + LIVE, results.get(0));
  }

  @Test
  public void assetAndRemoteTasksReadTheTags() throws Exception {
    // The shadow finds tags by data source, so they are returned only if the task's source equals
    // this key of descriptor, start offset and length.
    AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/dawn.wav");
    DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Fajar");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    String url = "http://127.0.0.1:" + StreamServer.PORT + "/files/dawn.wav";
    // The remote key is the URL with an empty header map, and it must match the source the task
    // sets.
    DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ayu");
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pagi");
    // The second task starts only after the first result arrives, so index 0 is the asset's tags
    // and index 1 the URL's.
    new AssetMetadataTask(results::add).execute(fd);
    waitFor(1);
    new StreamInfoTask(results::add).execute(url);
    waitFor(2);
    AudioMetadata a = (AudioMetadata) results.get(0);
    assertEquals("Fajar", a.title);
    assertEquals("2020", a.year);
    // Artist was registered only for the remote source, so the asset gives null.
    assertNull(a.artist);
    AudioMetadata r = (AudioMetadata) results.get(1);
    assertEquals("Ayu", r.artist);
    assertEquals("Pagi", r.album);
  }
}
