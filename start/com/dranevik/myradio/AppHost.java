/*
 * Lets the tests and AppStart drive the app with real service lifecycles. launch follows
 * SplashActivity's start intent to the activity it names. handOn turns Robolectric's recorded
 * startService and stopService calls into create, startCommand and destroy on a single
 * PlayerService controller. runUntil mixes polling, looper time and handOn. After anything that
 * may start or stop the service, callers must call handOn, directly or through runUntil, or the
 * service field falls behind the app.
 */
package com.dranevik.myradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.dranevik.stream.PlayerService;

/**
 * The host's part that Robolectric leaves undone, for the start and the tests: it builds the
 * activity that SplashActivity starts, and creates, starts and destroys PlayerService for each
 * intent that the app starts or stops, as Android would. The main looper's clock goes in step
 * with real time.
 */
public class AppHost
{
    public final Application application = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> main;
    public ServiceController<PlayerService> service;
    /**
     * Goes up by one for each start command, so every command gets a new start id, as it would on
     * Android.
     */
    private int startId;

    /** Launches SplashActivity as the launcher does, then the activity that it starts. */
    public Activity launch() throws ClassNotFoundException
    {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intent = shadowOf(application).getNextStartedActivity();
        // Builds whatever class the intent names and passes the intent along, so getIntent() works
        // inside that activity.
        main = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Passes on the start that the activity may send during its setup.
        handOn();
        return main.get();
    }

    /** Hands each service intent that the app stopped or started on to PlayerService. */
    public void handOn()
    {
        // Stops are applied before starts within one call, whatever their real order; several
        // stops end in a single destroy.
        while (shadowOf(application).getNextStoppedService() != null)
        {
            if (service != null)
            {
                service.destroy();
                service = null;
            }
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null)
        {
            // Only one service exists at a time, and later starts reach that same instance through
            // onStartCommand, as on Android.
            if (service == null)
            {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper in step with real time until done holds, for at most millis. */
    public boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException
    {
        long start = System.currentTimeMillis();
        long last = start;
        while (!done.getAsBoolean())
        {
            // Measured at the last step, so a run can go past millis by about one 20 ms step.
            if (last - start >= millis)
            {
                return false;
            }
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // Moves the looper forward by exactly the real time that has passed, so delayed posts
            // fire when they would on a device: a 1000 ms delay runs after about fifty steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            handOn();
        }
        return true;
    }
}
