/*
 * Shows the stream screen and gives other code two ways to tell the user something: a dialog
 * picked by id, and a short toast from text or a string resource. The flag it writes in onCreate
 * and onDestroy is the one that SettingManager.getOnline reads back.
 */
package com.dranevik.myradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.dranevik.myradio.fragment.FragmentStream;
import com.dranevik.myradio.setting.SettingManager;

/**
 * The main window, holding FragmentStream. SettingManager's online flag is set while it lives.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SettingManager.setOnline(this, true);
        // Adds the fragment only when there is no saved state, because after a re-creation the
        // fragment manager restores it itself and a second add would stack another copy.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().add(android.R.id.content, new FragmentStream()).commit();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cleared before super.onDestroy, so a re-creation, such as on rotation, writes false and
        // then true again.
        SettingManager.setOnline(this, false);
        super.onDestroy();
    }

    /** Dialog 1 tells that there is no connection. */
    public void showDialogFragment(int idDialog)
    {
        // Any other id shows nothing.
        if (idDialog == 1)
        {
            new AlertDialog.Builder(this).setTitle(R.string.title_no_connection).setMessage(R.string.info_no_connection)
                    .setPositiveButton(R.string.title_ok, null).show();
        }
    }

    public void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int idMessage)
    {
        showToast(getString(idMessage));
    }
}
