/*
 * Opens the given URL in a MediaMetadataRetriever on the background thread and reads its tags
 * through AssetMetadataTask.read. The result, or null on failure, goes to the callback on the main
 * thread.
 */
package com.velroria.lagucinta;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file on a server. */
public class StreamInfoTask extends TrackInfoTask<String, AudioMetadata> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read; the empty header map selects the overload meant for
            // remote sources.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata meta) {
        // Runs on the main thread; AsyncTask skips this method for a cancelled task, so the
        // callback is not called then.
        callback.onTrackInfoLoaded(meta);
    }
}
