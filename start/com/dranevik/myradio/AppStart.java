/*
 * Prints a timeline of what a user would see. After launching through AppHost, it watches the
 * status and song lines with a TextWatcher and polls the foreground notification inside runUntil.
 * The condition given to runUntil always returns false, so the run lasts the whole time. Each
 * printed line starts with the seconds since this instance was created.
 */
package com.dranevik.myradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app in Robolectric, its host here (see the README): it launches the app as a
 * launcher would and prints each change of the status line, the song line and the foreground
 * notification for -Dseconds (30 by default). It is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    private final long begin = System.currentTimeMillis();

    @Test
    public void start() throws Exception
    {
        AppHost host = new AppHost();
        Activity activity = host.launch();
        print(activity.findViewById(R.id.tv_status), "status line");
        print(activity.findViewById(R.id.tv_song), "song line");
        // A one-slot array, so the lambda can update the last text it printed.
        String[] shown = { null };
        host.runUntil(() -> {
            // With no service there is no notification, and storing that null makes a later
            // notification print again.
            Notification notification = host.service == null ? null : shadowOf(host.service.get()).getLastForegroundNotification();
            String now = notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (now != null && !now.equals(shown[0]))
            {
                print("notification: " + now);
            }
            shown[0] = now;
            return false;
        }, 1000 * Long.getLong("seconds", 30));
    }

    private void print(TextView view, String name)
    {
        // Prints the starting text and then only changes; the array holds the last printed value
        // for the watcher.
        String[] shown = { view.getText().toString() };
        print(name + ": " + shown[0]);
        view.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // setText with the same text still calls the watcher, so unchanged text is skipped
                // here.
                if (!s.toString().equals(shown[0]))
                {
                    shown[0] = s.toString();
                    print(name + ": " + shown[0]);
                }
            }
        });
    }

    private void print(String line)
    {
        // For example, 2.5 seconds after the start this prints "  2.5 s  status line: ..." with
        // the time padded to five characters.
        System.out.printf("%5.1f s  %s%n", (System.currentTimeMillis() - begin) / 1000.0, line);
    }
}
