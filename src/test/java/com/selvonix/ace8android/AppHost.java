package com.selvonix.ace8android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.selvonix.ace8android.preference.Passives;
import com.selvonix.ace8android.preference.Preferences;

import java.lang.reflect.Field;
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

    /** SharedPreferences' listener call with a null key on clear(), a change for apps that target SDK 30 or later. */
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    private static ServiceController<CommunicationService> service;
    private static ActivityController<MainActivity> activity;
    private static MainActivity newest;

    private AppHost() {
    }

    public static ActivityController<MainActivity> start() {
        // Each test is a new process: the preference store the app binds once is bound afresh, and
        // no device's passive definitions are loaded yet.
        clear(Preferences.class, "sPreferences");
        clear(Passives.class, "instance");
        Application application = RuntimeEnvironment.getApplication();
        // Android keeps the behaviour of the app's target SDK, where Robolectric turns every change on.
        int targetSdk = application.getApplicationInfo().targetSdkVersion;
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != CALLBACK_ON_CLEAR_CHANGE || targetSdk >= 30;
            }
        });
        // A phone with a USB host port, as the USB serial connection needs.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        application.registerActivityLifecycleCallbacks(new NewestActivity());
        service = Robolectric.buildService(CommunicationService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CommunicationService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activity;
    }

    private static void clear(Class<?> owner, String staticField) {
        try {
            Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the app as the system does: the activity and then the service, which disconnects. */
    public static void stop() throws InterruptedException {
        if (activity != null) {
            activity.pause().stop().destroy();
            service.destroy();
            activity = null;
            waitFor(() -> false, 1);
        }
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

    /** The newest MainActivity: the app recreates itself, e.g. when the R&D mode is toggled. */
    public static MainActivity newest() {
        return newest;
    }

    /** Keeps the MainActivity created last. */
    private static final class NewestActivity implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle state) {
            if (a instanceof MainActivity) {
                newest = (MainActivity) a;
            }
        }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }

    /** An app that handles the action is installed, e.g. a barcode scanner. */
    public static void installApp(String packageName, String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT), info);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
