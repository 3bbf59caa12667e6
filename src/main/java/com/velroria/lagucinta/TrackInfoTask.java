package com.velroria.lagucinta;

import android.os.AsyncTask;

/**
 * A task that fetches the information the track-info dialog shows; the screens keep the running
 * one so they can cancel it. A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
