package com.elverio.asobo.browser;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.portal.PortalServer;

/**
 * The start command (README): starts the portal stand-in and the app's launcher activity under
 * Robolectric, runs the splash into BrowserActivity, prints what the screen shows and saves a
 * screenshot. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram
{
    /**
     * This only prints and saves a file. Nothing here is asserted.
     */
    @Test
    public void start() throws Exception
    {
        BrowserActivity browser = AppRun.start().get();
        WebView webView = browser.findViewById(R.id.webview);
        System.out.println("activity: " + browser.getClass().getName());
        System.out.println("title:    " + browser.getTitle());
        System.out.println("url:      " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("cookies:  " + CookieManager.getInstance().getCookie("http://portal.example"));
        // Robolectric's WebView fetches nothing: fetch the page it was given as the WebView would,
        // with its cookies, through the same proxy settings.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(
                shadowOf(webView).getLastLoadedUrl()).openConnection();
        // HttpURLConnection does not read the WebView's CookieManager, so the cookies are sent by
        // hand.
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("http://portal.example"));
        System.out.println("page:\n" + new String(page.getInputStream().readAllBytes(), "UTF-8"));
        System.out.println("stand-in received: " + PortalServer.current().requests());

        View root = browser.getWindow().getDecorView();
        // A view drawn in a test has no window size. Measuring it EXACTLY at 480x800 and laying it
        // out gives it the same size as the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        // This class has no @After, so the server is stopped here.
        PortalServer.current().stop();
    }
}
