/*
 * Fixes the order in which subclasses build their views: onCreateView first asks the subclass to
 * inflate, stores the result, and only then calls findView, so findView can read mRootView.
 */
package com.ypyproductions.abtractclass.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment that inflates its layout through onInflateLayout, keeps it in mRootView and then
 * lets the subclass bind its views in findView.
 */
public abstract class DBFragment extends Fragment
{
    protected View mRootView;

    public abstract View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void findView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = onInflateLayout(inflater, container, savedInstanceState);
        // Runs after mRootView is set, so if onInflateLayout returns null, findView finds no root.
        findView();
        return mRootView;
    }
}
