/*
 * Adapts an AsyncTask to an IDBTaskListener by calling the listener's three methods in AsyncTask's
 * order: before the work, the work itself on a worker thread, then after it.
 */
package com.ypyproductions.net.task;

import android.os.AsyncTask;

/**
 * Runs an IDBTaskListener's work off the main thread; cancel(true) stops a pending onPostExcute.
 */
public class DBTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Each callback calls it without a check, so it must not be null.
     */
    private final IDBTaskListener mListener;

    public DBTask(IDBTaskListener listener)
    {
        mListener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        mListener.onPreExcute();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        mListener.onDoInBackground();
        // The work gives no result, so onPostExcute receives nothing from it.
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        mListener.onPostExcute();
    }
}
