package com.elverio.asobo.browser;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.android.vending.billing.StandInBillingService;

import standin.portal.PortalServer;

/**
 * Runs the app under Robolectric as Android would: the portal stand-in as the app's web servers,
 * permissions granted as a user grants them, the launcher activity from the manifest, and the main
 * looper run (with the background threads it waits on) until the screen the user would see.
 */
public final class AppRun
{
    private AppRun()
    {
    }

    /** Starts the portal stand-in (the JVM's proxy settings point the app at it). */
    public static PortalServer portal()
    {
        try
        {
            return PortalServer.start();
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's part: the portal stand-in, the runtime permissions the user grants when asked, and
     * the Play Store's billing service (its stand-in, which answers unpaid) bound as Android binds it.
     */
    public static PortalServer host()
    {
        PortalServer server = portal();
        grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e21b4d7a8");
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                billing = new StandInBillingService(app));
        return server;
    }

    /** The Play Store stand-in bound by {@link #host()}. */
    public static StandInBillingService billing;

    /** Grants the runtime permissions the user grants when asked. */
    public static void grantPermissions()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, or fails after timeoutMs. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time, letting background work post its results. */
    public static void runFor(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The launcher activity as the manifest names it, created and resumed. */
    public static ActivityController<SplashActivity> launchSplash()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null || !SplashActivity.class.getName().equals(launch.getComponent().getClassName()))
        {
            throw new AssertionError("the manifest's launcher is not SplashActivity: " + launch);
        }
        return Robolectric.buildActivity(SplashActivity.class, launch).setup();
    }

    /** The activity the given one started, or null. */
    public static Intent nextStarted(Activity from)
    {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * The program's start as its user starts it: splash, permissions, ad-id registration, then the
     * browser from the intent the splash starts. Returns the browser created and resumed.
     */
    public static ActivityController<BrowserActivity> start()
    {
        host();
        ActivityController<SplashActivity> splash = launchSplash();
        final Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = nextStarted(splash.get())) != null, 20000);
        return Robolectric.buildActivity(BrowserActivity.class, next[0]).setup();
    }
}
