package com.selririx.ringtonesmobilelegends;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups: a background task that gives one result.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
