/*
 * Holds application-wide state: a ClientInfo built once in onCreate, and one loading overlay
 * placed inside whichever container the current activity last handed over through attachTo.
 * showOverlay(text), showProgress and showNotice all go through showOverlay(text, type) with types
 * 0, 1 and 2. That method creates and adds the overlay lazily and then shows it. hideOverlay and
 * attachTo tear it down, so the overlay field tracks a single overlay, which is a child of the
 * stored container.
 */
package com.elverio.asobo.acosys;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.core.ClientInfo;
import com.elverio.asobo.acosys.view.LoadingOverlayView;

public class AppGlobal extends Application {
    public boolean ready = false;
    protected LoadingOverlayView overlay;
    protected ViewGroup container;
    protected Activity currentActivity;
    protected ClientInfo clientInfo;

    public AppGlobal()
    {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ClientInfo is created with a null tdid, so its buildParams leaves the "tdid" entry out
        // for this instance.
        clientInfo = new ClientInfo(this, null);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void attachTo(Activity activity, ViewGroup container) {
        // The old overlay must be removed from the previous container before this.container is
        // replaced; in the reverse order removeView would run on the new container, which never
        // held it. The result of hide(null) is ignored here.
        if(overlay != null) {
            overlay.hide(null);
            this.container.removeView(overlay);
            overlay = null;
        }
        currentActivity = activity;
        this.container = container;

    }

    public void showOverlay(String text) {
        showOverlay(text, 0);
    }

    public void showOverlay(String text, int type) {
        // With no attached container the call does nothing and overlay stays null.
        if (container != null) {
            if (overlay == null) {
                overlay = new LoadingOverlayView(this);
                RelativeLayout.LayoutParams param =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                container.addView(overlay, param);
            }
            overlay.show(text, type);
        }
    }

    public int getContainerChildCount() {
        // Throws NullPointerException if called before attachTo has set a container.
        return container.getChildCount();
    }

    public ProgressBar showProgress(String text) {
        showOverlay(text, 1);
        // Relies on showOverlay having created the overlay; without a container, overlay is still
        // null here and getProgressBar throws NullPointerException.
        return overlay.getProgressBar();
    }

    public ViewGroup getContainer() {
        return container;
    }

    public void showNotice(String text) {
        showOverlay(text, 2);
    }

    public void hideOverlay(String action) {
        // The overlay is detached and forgotten only when hide(action) returns true; otherwise it
        // stays in the container and the next showOverlay reuses it.
        if (overlay != null && overlay.hide(action)) {
            container.removeView(overlay);
            overlay = null;
        }
    }
}
