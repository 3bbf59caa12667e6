package com.velroria.lagucinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache map from a file in a background thread and broadcasts
 * the outcome: loaded, cancelled, file not found or error.
 * 
 * Sending an Intent with action ACTION_CANCEL will trigger immediate
 * cancellation.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.velroria.lagucinta.extra.FILENAME";
    private static final String ACTION_CANCEL = "com.velroria.lagucinta.AudioCacheLoader.action.CANCEL";
    private static final String BROADCAST_ACTION_LOAD_CANCELLED = "com.velroria.lagucinta.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_LOADED = "com.velroria.lagucinta.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ACTION_FILE_NOT_FOUND = "com.velroria.lagucinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ACTION_ERROR = "com.velroria.lagucinta.AudioCacheLoader.broadcast.ERROR";

    /** The object that will broadcast loading status changes to anyone who cares. */
    private LocalBroadcastManager broadcaster;

    /**
     * A fresh signal is created for each request. onStartCommand() and onDestroy() cancel
     * whichever one is in flight.
     */
    private CancelSignal cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain a broadcasting service so that we can notify other Android
        // components of change to cache loading status
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     * 
     * Gracefully terminate the task even if it has not yet completed.
     */
    @Override
    public void onDestroy() {

        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }

        super.onDestroy();
    }

    /**
     * Loads the cache map from the file named in the intent and broadcasts
     * the result.
     * 
     * @param intent
     *            The Intent supplying the file name to load. Its extras are
     *            passed on in the result broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Intent broadcast;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null or empty name skips loading and goes straight to the ERROR broadcast at the end.
        if (filename != null && filename.length() > 0) {

            // Create a cancellation signal. The local copy stays valid after onDestroy() clears
            // the field.
            CancelSignal signal = cancelSignal = new BasicCancelSignal();

            try {
                // This call does the work
                AudioCacheMap cacheMap = new AudioCacheMap(null);
                cacheMap.load(this, filename, signal);

                if (signal.isCancelled()) {
                    // Cancel broadcast
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_LOAD_CANCELLED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Pass on the caller's extras
                    if (intent != null) {
                        // Extras cannot be null here, since the filename extra was found.
                        broadcast.putExtras(intent.getExtras());
                    }
                    // Ensure the filename is accurate
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcast);
                    return;

                } else {
                    // Finished loading. Register the cache map.
                    AudioCacheService.registerCacheMap(filename, cacheMap);

                    // Loaded broadcast
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Pass on the caller's extras
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(broadcast);
                    return;

                }
            } catch (FileNotFoundException e) {
                // Not found broadcast
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_FILE_NOT_FOUND);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Pass on the caller's extras
                if (intent == null)
                    broadcaster.sendBroadcast(broadcast);
                else {
                    broadcast.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(broadcast);
                }
                return;

            } catch (IOException e) {
                // IOException falls through to the ERROR broadcast below.
                e.printStackTrace();
            }
        }

        // Error broadcast
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Pass on the caller's extras, if there are any
        if (intent == null)
            broadcaster.sendBroadcast(broadcast);
        else {
            // An intent with no extras returns null from getExtras(), for example when the
            // filename was missing.
            if (intent.getExtras() != null)
                broadcast.putExtras(intent.getExtras());
            broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Cancellation requests are received here, so the loading thread can be
     * flagged to cancel directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {

                // This runs on the main thread while onHandleIntent() may be blocked in load(), so
                // the signal reaches the load in progress.
                if (cancelSignal != null)
                    cancelSignal.cancel();

                // onDestroy() cancels the signal again, which covers a load that starts between
                // these two steps.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startid);
    }
}
