/*
 * Extracts the title, artist, album and year tags of one asset descriptor with
 * MediaMetadataRetriever in doInBackground, then onPostExecute hands the result, or null if
 * reading failed, to the callback.
 */
package com.velroria.lagucinta;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, AudioMetadata> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read; the offset and length bound the asset within the file the
            // descriptor opens.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the caller's
            // descriptor is closed by this task.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException | RuntimeException ignored) {
                // nothing more to free
            }
        }
    }

    /** The title, artist, album and year tags of the retriever's source. */
    static AudioMetadata read(MediaMetadataRetriever retriever) {
        AudioMetadata meta = new AudioMetadata();
        // extractMetadata gives null for a missing tag, so any field can be null even when the
        // result itself is not.
        meta.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        meta.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        meta.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        meta.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return meta;
    }

    @Override
    protected void onPostExecute(AudioMetadata meta) {
        callback.onTrackInfoLoaded(meta);
    }
}
