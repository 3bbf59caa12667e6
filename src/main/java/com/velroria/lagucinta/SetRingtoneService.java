/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, its asset
 * folder and the ringtone type from the extras, builds the MediaStore row, streams the audio into
 * it and makes the new entry the default for that type. On Android Q and later the row gets a
 * display name and a relative path, and the MediaStore creates the file. Older versions get an
 * explicit path in the public folder, which is written directly. Exactly one local broadcast goes
 * out at the end.
 */
package com.velroria.lagucinta;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the shared
 * folder for its kind, adds it to the MediaStore as that kind and sets it as the default. Reports
 * RINGTONE_SET, or ERROR with the message of what failed.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.velroria.lagucinta.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type other than alarm or notification uses the ringtones folder.
            String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The last path segment becomes the file name: a uri of audio/dawn.wav gives dawn.wav,
            // and a uri with no slash is used whole.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Stays null on Q and later. That null later selects the general audio content URI and
            // the resolver's output stream instead of a FileOutputStream.
            File target = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file in the shared folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(kind);
                dir.mkdirs();
                target = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            }
            // With folder audio and uri dawn.wav, the asset opened is audio/dawn.wav; an empty or
            // absent folder leaves the uri as it is.
            String asset = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            // The source is opened before the row is inserted, so a missing asset or an
            // unreachable URL fails without adding a MediaStore entry.
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
                Uri uri = getContentResolver().insert(target == null ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException(name);
                }
                try (OutputStream out = target == null ? getContentResolver().openOutputStream(uri) : new FileOutputStream(target)) {
                    byte[] buffer = new byte[16384];
                    // Copies in 16 KB chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra("com.velroria.lagucinta.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
