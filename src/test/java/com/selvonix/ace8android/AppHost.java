package com.selvonix.ace8android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * What Android does for the app under Robolectric: creates the CommunicationService that
 * MainActivity binds, hands its binder to the bind, and starts MainActivity.
 */
public final class AppHost {

    private AppHost() {
    }

    public static ActivityController<MainActivity> start() {
        Application application = RuntimeEnvironment.getApplication();
        ServiceController<CommunicationService> service = Robolectric.buildService(CommunicationService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CommunicationService.class), service.get().onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Lets real time pass while the main looper's clock follows it, until the condition holds or the
     * seconds are over; tells whether it holds.
     */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return true;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
