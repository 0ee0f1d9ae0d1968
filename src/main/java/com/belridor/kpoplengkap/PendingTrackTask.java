package com.belridor.kpoplengkap;

import android.os.AsyncTask;

/**
 * A running track info lookup; the screens keep one at a time and cancel it.
 */
public abstract class PendingTrackTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
