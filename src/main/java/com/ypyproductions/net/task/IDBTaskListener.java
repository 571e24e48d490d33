/*
 * Callbacks that DBTask calls in order: onPreExcute, onDoInBackground, then onPostExcute.
 */
package com.ypyproductions.net.task;

/**
 * The work of a DBTask: onPreExcute and onPostExcute run on the main thread, onDoInBackground
 * off it.
 */
public interface IDBTaskListener
{
    void onPreExcute();

    void onDoInBackground();

    void onPostExcute();
}
