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
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.android.vending.billing.StandInBillingService;
import com.elverio.photoedit.loader.PhotoEditLoader;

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
        // A flag rather than a null check, because the default handler may itself be null. Only
        // the first call in a run records it, so a later call after CrashReporter is installed
        // does not keep CrashReporter.
        if (!handlerKept)
        {
            handlerBeforeRun = Thread.getDefaultUncaughtExceptionHandler();
            handlerKept = true;
        }
        // Each test's AsyncTasks get their own serial executor, as in a fresh process: a task an
        // earlier test left behind cannot hold up this test's tasks.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(task ->
        {
            Thread thread = new Thread(task, "AsyncTask of the test");
            // Daemon, so a task left running by a test cannot keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }));
        try
        {
            return PortalServer.start();
        }
        catch (java.io.IOException e)
        {
            // Rethrown unchecked so that callers need not declare IOException.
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
        // Fixed ids, which AnalyticsJobTest expects back as a_id and d_id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e21b4d7a8");
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The app's bind intent must name this package for the shadow to match it to the billing
        // service below.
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
        // Wall-clock limit, not looper time. Each step advances the looper by 100 ms but sleeps
        // only 20 ms, so a 20000 ms limit can run up to about 100 s of looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting");
            }
            // When interrupted, this returns without the condition holding and without failing.
            if (!step())
            {
                return;
            }
        }
        // Runs whatever the last step's background work posted for now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time, letting background work post its results. */
    public static void runFor(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && step())
        {
        }
    }

    /**
     * Runs 100 ms of the main looper's time, then gives background threads a moment; false when the
     * waiting thread is interrupted.
     */
    private static boolean step()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try
        {
            // Gives AsyncTask and server threads time to post their results to the main looper.
            Thread.sleep(20);
            return true;
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that the catch cleared, for the caller to see.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The launcher activity as the manifest names it, created and resumed. */
    public static ActivityController<SplashActivity> launchSplash()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher changes.
        if (launch == null || !SplashActivity.class.getName().equals(launch.getComponent().getClassName()))
        {
            throw new AssertionError("the manifest's launcher is not SplashActivity: " + launch);
        }
        return Robolectric.buildActivity(SplashActivity.class, launch).setup();
    }

    /** The activity the given one started, or null. */
    public static Intent nextStarted(Activity from)
    {
        // Each call consumes the intent it returns, so a second call yields the next one or null.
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
        // The array lets the lambda keep the intent it consumed, since a single poll takes it off
        // the queue.
        runUntil(() -> (next[0] = nextStarted(splash.get())) != null, 20000);
        // Built from the splash's own intent, so its extras reach the browser.
        return Robolectric.buildActivity(BrowserActivity.class, next[0]).setup();
    }

    /** The default uncaught-exception handler as it stood when the test's run began (see {@link #stop()}). */
    private static Thread.UncaughtExceptionHandler handlerBeforeRun;
    private static boolean handlerKept;

    /**
     * Ends what a test's run leaves in the process, for every test class's @After: stops the portal
     * stand-in, restores the default uncaught-exception handler that stood before the run
     * (SplashActivity installs CrashReporter over it) and forgets the process-wide decoration loader
     * (PhotoEditLoader's instance), so that the next test's program starts as a new process would.
     */
    public static void stop()
    {
        // null when no server was started in this test.
        PortalServer server = PortalServer.current();
        if (server != null)
        {
            server.stop();
        }
        if (handlerKept)
        {
            // Cleared afterwards, so a second stop() in the same test changes nothing.
            Thread.setDefaultUncaughtExceptionHandler(handlerBeforeRun);
            handlerBeforeRun = null;
            handlerKept = false;
        }
        // Reflection on a private static field named "instance": renaming that field breaks this
        // only at run time.
        ReflectionHelpers.setStaticField(PhotoEditLoader.class, "instance", null);
    }
}
