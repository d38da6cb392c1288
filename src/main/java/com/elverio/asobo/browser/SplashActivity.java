/*
 * Shows the splash screen, installs analytics and a crash handler, and starts push setup. It then
 * runs a timed startup sequence: 200 ms after onCreate a permission task runs. Once permissions
 * are granted, an ad registration starts. scheduleLaunch posts the navigation task to run 1.8 s
 * later, and onDestroy removes it if it is still pending.
 */
package com.elverio.asobo.browser;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.analytics.CrashReporter;
import com.elverio.asobo.push.PushHandler;
import com.elverio.util.AdRegistrar;
import com.elverio.util.AppLog;

public class SplashActivity extends PermissionActivity
{
	Handler handler;
	Runnable launchTask = new SplashNavigateTask(this);
	ServerEndpoints config = new ServerEndpoints();
	PushHandler pushRegistrar;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // アプリケーションで使うタイトル バーを非表示にしたい場合
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_splash);

	    AnalyticsLogger.init(this);
	    Thread.UncaughtExceptionHandler crashHandler = new CrashReporter(this);
	    // From here on, any thread without its own handler reports uncaught exceptions to
	    // CrashReporter.
	    Thread.setDefaultUncaughtExceptionHandler(crashHandler);

	    pushRegistrar = new PushHandler(this);
	    // A debug-mode toast appears only when the configured timeout is exactly 100.
	    if (config.getTimeout() == 100) {
			Toast toast = Toast.makeText(getApplicationContext(), "This is DEBUG MODE !", Toast.LENGTH_SHORT);
			toast.show();
	    }

		// Permission handling is posted 200 ms later on the main thread, so it runs after onCreate
		// has returned.
		new Handler().postDelayed(new SplashPermissionTask(this), 200L);
	}

    final void onPermissionsGranted() {
    	new AdRegistrar(this).start(new SplashAdCallback(this));
    }

    final void scheduleLaunch() {
        // The handler is kept in a field so onDestroy can remove launchTask from it.
        handler = new Handler();
        handler.postDelayed(launchTask, 1800L);
    }
    
    final void checkPermissions(String[] permissions) {
    	// Request code 1 identifies this request, and the callback is given the same permission
    	// array.
    	requestPermissionsWithCallback(permissions,
    			1,
    			new SplashPermissionCallback(this, permissions));
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing the pending task stops navigation from firing after the screen is gone, for
            // example when the user backs out during the 1.8 s wait.
            handler.removeCallbacks(launchTask);
        }
        AppLog.debug(">>> onDestroy <<<");
    }
}
