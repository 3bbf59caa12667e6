/*
 * Fetches a live stream's status page and turns the comma list in its body into a StreamInfo.
 * doInBackground returns the info, or null with a code stored in error. onPostExecute, which
 * receives only the result, reads streamUrl and error from the fields to report a failure, then
 * always hands the listener a StreamInfo.
 */
package com.velroria.lagucinta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page, STREAM_URL/7.html, whose body is the list
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamInfo> {
    /** The page is not such a list. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The page could not be fetched. */
    static final int FETCH_FAILED = -2;
    /** The list lacks fields or has a field that is not a number. */
    static final int BAD_STATUS_LIST = -3;

    public interface TrackSelectListener {
        void onTrackSelected(StreamInfo streamInfo);

        /** The URL of the stream whose page could not be read, and why; onTrackSelected follows with StreamInfo.empty(). */
        void onError(String streamUrl, int code);
    }

    private final TrackSelectListener listener;
    private String streamUrl;
    private int error;

    public MetadataFetchTask(TrackSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        String html;
        // Trailing slashes are stripped first, so a stream URL ending in "/" or "//" still gets a
        // single slash before 7.html.
        try (InputStream in = new URL(urls[0].replaceAll("/+$", "") + "/7.html").openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            html = bytes.toString("UTF-8");
        } catch (IOException e) {
            error = FETCH_FAILED;
            return null;
        }
        // The tags are found in a lower-case copy, so "<BODY>" matches too; those indexes are then
        // used to cut the original text.
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // With no body tags, or a closing tag before the opening one, the page is not treated as a
        // status page.
        if (start < 0 || end < start) {
            error = NOT_A_STATUS_PAGE;
            return null;
        }
        // A limit of 7 keeps any commas in the song title inside the last field; e.g.
        // "3,1,9,50,7,128,A, B" gives the title "A, B".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields throw ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException; both are RuntimeExceptions, reported below as BAD_STATUS_LIST.
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The status field is stored as a number in online.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (RuntimeException e) {
            error = BAD_STATUS_LIST;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // On failure the listener gets onError first and then onTrackSelected with the empty info.
        if (info == null) {
            listener.onError(streamUrl, error);
        }
        listener.onTrackSelected(info != null ? info : StreamInfo.empty());
    }
}
