/*
 * Calls SetRingtoneService.onHandleIntent directly on the test thread and records, through a local
 * broadcast receiver, which of two result actions follows: RINGTONE_SET or ERROR. One test checks
 * that an asset becomes the default alarm sound. The ringtone must be a MediaStore row under
 * Alarms with IS_ALARM set, whose content has the same length as the asset file on disk. The other
 * test checks that a missing asset ends in ERROR.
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
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.InputStream;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Actions are stored without PREFIX, so the list prints as [RINGTONE_SET] or [ERROR]. The main
   * looper is idled afterwards because LocalBroadcastManager.sendBroadcast delivers through a
   * main-thread handler.
   */
  private List<String> set(AudioItem item, int type) {
    List<String> results = new ArrayList<>();
    IntentFilter filter = new IntentFilter(SetRingtoneService.PREFIX + "RINGTONE_SET");
    filter.addAction(SetRingtoneService.PREFIX + "ERROR");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        results.add(intent.getAction().substring(SetRingtoneService.PREFIX.length()));
      }
    }, filter);
    Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM", item)
        .putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", type);
    // The service is created so that it has a context, but onHandleIntent is called directly
    // instead of through onStartCommand, so it runs synchronously.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    return results;
  }

  @Test
  public void assetTrackBecomesTheDefaultAlarmSound() throws Exception {
    List<String> results = set(new AudioItem("audio/dawn.wav", "Dawn", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
    assertEquals("[RINGTONE_SET]", results.toString());
    // The ringtone must be readable back as the system's current default alarm URI.
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
    try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("Alarms", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
      assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)));
    }
    try (InputStream copy = app.getContentResolver().openInputStream(uri)) {
      // The length of the copy is taken from available() on its stream and must equal the asset
      // file's size.
      assertEquals(new File("src/main/assets/audio/dawn.wav").length(), copy.available());
    }
  }

  @Test
  public void missingTrackEndsInError() {
    assertEquals("[ERROR]", set(new AudioItem("audio/none.wav", "None", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION).toString());
  }
}
