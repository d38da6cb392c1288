package com.elverio.asobo.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.portal.PortalServer;

/** Video upload from a videoup: link and video playback from a videoto: link. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobTest
{
    /**
     * The success wait compares this text with equals, so it must match the service's notification
     * text exactly.
     */
    private static final String UPLOAD_OK = "動画のアップロードが正常に終了しました。";

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so file names like
     * clip.mp4 never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown()
    {
        // Runs after every test, a failed one included, so each AppRun.start begins after the
        // previous run was stopped.
        AppRun.stop();
    }

    /**
     * The Random is seeded with the size, so a given size always yields the same bytes; the upload
     * test reads the file back and compares it byte for byte with what the server kept.
     */
    private File video(String name, int size) throws IOException
    {
        File f = folder.newFile(name);
        byte[] data = new byte[size];
        new java.util.Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    private static void link(BrowserActivity browser, String url)
    {
        // The URL goes straight to the WebView's client, as if the page had followed it; nothing
        // is loaded.
        WebView webView = browser.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client must claim the URL by returning true, so a videoup: or videoto: link that
        // falls through to normal loading fails here.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
    }

    /** The gallery answers the picker with the given file, as Android hands a pick result back. */
    private static void pick(MediaUploadActivity upload, File file)
    {
        ShadowActivity.IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();
        // Request code 1 is the picker's; the NG test later expects the same code to come back
        // after the negative button.
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        GalleryHost.answer(upload, picker, GalleryHost.video(file));
    }

    /** The confirm dialog that follows the pick (after the activity's delay). */
    private static AlertDialog confirmDialog()
    {
        // Polls for up to 5000 ms; a missing dialog and one that exists but is not yet showing
        // both count as not ready.
        AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message makes sure the latest dialog is the confirm dialog and not some
        // other one.
        assertEquals("選択した動画で宜しいですか？", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** videoup: link → picker → file → OK; returns the service intent the screen started. */
    private static Intent uploadFromLink(BrowserActivity browser, String mediaId, File file)
    {
        // The id after videoup: is the key the server stores the upload under, as
        // server.video("V123") shows in the first test.
        link(browser, "videoup:" + mediaId);
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        // 12 is the request code the browser uses for the upload screen; the screen is then built
        // from that same intent so it receives the link's extras.
        assertEquals(12, started.requestCode);
        assertEquals(MediaUploadActivity.class.getName(), started.intent.getComponent().getClassName());
        MediaUploadActivity upload = Robolectric.buildActivity(MediaUploadActivity.class, started.intent).setup().get();
        pick(upload, file);
        confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run before isFinishing is checked.
        AppRun.runFor(100);
        assertTrue(upload.isFinishing());
        // The service is only looked up here, not run; callers build and start it themselves from
        // the returned intent.
        Intent service = uploadService();
        assertNotNull(service);
        return service;
    }

    /** The MediaUploadService start the app made last, or null (the app starts other services too). */
    private static Intent uploadService()
    {
        Intent found = null;
        // Robolectric records each startService call in order without running the service.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
        {
            // Intents without a component are skipped, and every match overwrites found, so the
            // last upload start wins.
            if (i.getComponent() != null && MediaUploadService.class.getName().equals(i.getComponent().getClassName()))
            {
                found = i;
            }
        }
        return found;
    }

    private static CharSequence notificationText()
    {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Id 1 is the notification slot the upload service's status is read from; while nothing is
        // posted the method returns null, which String.valueOf turns into the text "null" in the
        // polling waits.
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void videoUpLinkUploadsThePickedVideoAndNotifiesSuccess() throws IOException
    {
        BrowserActivity browser = AppRun.start().get();
        PortalServer server = PortalServer.current();
        // 48_000 random bytes, large enough that a truncated upload would show up in the byte
        // comparison below.
        File file = video("clip.mp4", 48_000);

        Intent service = uploadFromLink(browser, "V123", file);
        // The service has to be created and started by hand because the recorded start never runs
        // it.
        Robolectric.buildService(MediaUploadService.class, service).create().startCommand(0, 1);
        AppRun.runUntil(() -> UPLOAD_OK.equals(String.valueOf(notificationText())), 10000);

        PortalServer.Upload kept = server.video("V123");
        assertNotNull(kept);
        // A byte-for-byte match rules out a truncated or altered upload.
        assertArrayEquals(Files.readAllBytes(file.toPath()), kept.data);
        PortalServer.Request post = server.lastRequest("/app/a_movie.php");
        assertEquals("videos", post.header("data_type"));
        // mp4 matches the extension of the picked clip.mp4.
        assertEquals("mp4", post.header("extention"));
        NotificationManager nm = browser.getSystemService(NotificationManager.class);
        // FLAG_AUTO_CANCEL makes a tap on the notification dismiss it.
        assertTrue((shadowOf(nm).getNotification(1).flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void aSecondVideoUpLinkWhileTheUploadRunsShowsTheToastAndOpensNothing() throws IOException
    {
        BrowserActivity browser = AppRun.start().get();
        Intent service = uploadFromLink(browser, "V200", video("first.mp4", 2_000));
        // The host lists the started service as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Only the component is set; it is what ties this entry to the started upload service.
        running.service = service.getComponent();
        shadowOf(browser.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

        // This link arrives while the fake running-service list still holds the first upload.
        link(browser, "videoup:V201");

        // The toast text must match exactly, line break included.
        assertEquals("バックグラウンドでアップロード中です。\nアップロードが終わるまでお待ち下さい。",
                ShadowToast.getTextOfLatestToast());
        // The first link's upload screen was already consumed by uploadFromLink, so only starts
        // caused by the second link are left; each call removes one, and none may be
        // MediaUploadActivity.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(browser).getNextStartedActivityForResult()) != null; )
        {
            assertFalse(i.toString(), i.intent.getComponent().getClassName().equals(MediaUploadActivity.class.getName()));
        }
    }

    @Test
    public void ngOnTheConfirmDialogOpensThePickerAgain() throws IOException
    {
        BrowserActivity browser = AppRun.start().get();
        link(browser, "videoup:V300");
        // Built by hand instead of through uploadFromLink, because this test answers the dialog
        // with the negative button.
        Intent started = shadowOf(browser).getNextStartedActivityForResult().intent;
        MediaUploadActivity upload = Robolectric.buildActivity(MediaUploadActivity.class, started).setup().get();
        pick(upload, video("take.mp4", 1_000));

        confirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.runFor(100);

        // After NG the screen stays open, asks for a video again with request code 1, and no
        // upload service start is recorded.
        assertFalse(upload.isFinishing());
        assertEquals(1, shadowOf(upload).getNextStartedActivityForResult().requestCode);
        assertNull(uploadService());
    }

    @Test
    public void twoStartsBeforeTheWorkerRunsUploadEachFileUnderItsOwnId() throws IOException
    {
        // Gets the server without starting the browser; the service is created directly, with no
        // screen in front of it.
        PortalServer server = AppRun.host();
        File first = video("a.mp4", 3_000), second = video("b.3gp", 5_000);
        ServiceController<MediaUploadService> controller = Robolectric.buildService(MediaUploadService.class).create();
        // mServiceLooper is the service's worker looper; pausing it queues both starts, so neither
        // is handled until both onStartCommand calls have been made.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        controller.get().onStartCommand(uploadIntent(first, "V401"), 0, 1);
        controller.get().onStartCommand(uploadIntent(second, "V402"), 0, 2);
        shadowOf(worker).unPause();

        // Both ids must hold their own file: V401 the 3000-byte a.mp4 and V402 the 5000-byte
        // b.3gp, so the second start must not replace the first one's path or id.
        AppRun.runUntil(() -> server.videos().size() == 2, 10000);
        assertArrayEquals(Files.readAllBytes(first.toPath()), server.video("V401").data);
        assertArrayEquals(Files.readAllBytes(second.toPath()), server.video("V402").data);
    }

    @Test
    public void withoutNetworkTheServiceTellsItInTheNotificationAndPostsNothing() throws IOException
    {
        PortalServer server = AppRun.host();
        Application app = RuntimeEnvironment.getApplication();
        // With null active network info, the connectivity manager reports no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        Robolectric.buildService(MediaUploadService.class, uploadIntent(video("c.mp4", 1_000), "V500"))
                .create().startCommand(0, 1);
        // Uses contains, not equals, because only part of this notification text is checked.
        AppRun.runUntil(() -> String.valueOf(notificationText()).contains("ネットワーク接続状況"), 10000);

        // The service must give up before any POST to a_movie.php and show no dialog; the
        // notification is the only report.
        assertTrue(server.requests("/app/a_movie.php").isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The service intent as the upload screen builds it. */
    private static Intent uploadIntent(File file, String mediaId)
    {
        return new Intent(RuntimeEnvironment.getApplication(), MediaUploadService.class)
                .putExtra("movie_add", file.getAbsolutePath()).putExtra("media_id", mediaId);
    }

    /** videoto: link → the player screen it starts, created and shown. */
    private static VideoViewActivity playerFromLink(BrowserActivity browser, String url, String expectedUrl, int orient)
    {
        link(browser, url);
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
        // "videoto:1" + url yields the bare url with ORIENT 1 (portrait); "videoto:" + url yields
        // ORIENT 2 (landscape). A missing ORIENT reads as the default 0 and fails both.
        assertEquals(expectedUrl, started.getStringExtra("VIDEOURL"));
        assertEquals(orient, started.getIntExtra("ORIENT", 0));
        return Robolectric.buildActivity(VideoViewActivity.class, started).setup().get();
    }

    private static VideoView videoView(Activity activity)
    {
        View v = activity.findViewById(android.R.id.content);
        // Walks down first children until it reaches a VideoView, so the layout must keep the
        // VideoView on that chain of first children.
        while (!(v instanceof VideoView))
        {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return (VideoView) v;
    }

    /** The device's player for the URL, with the listeners the activity gave its VideoView. */
    private static MediaPlayer player(ShadowVideoView view, String url, ShadowMediaPlayer.MediaInfo info)
            throws IOException
    {
        // MediaInfo(duration, preparationDelay) tells the shadow player how long preparation takes
        // and when playback ends for this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(url);
        // These listeners are the ones the activity gave its VideoView, so prepare, completion and
        // error reach the activity just as they would from a real player.
        mp.setOnPreparedListener(view.getOnPreparedListener());
        mp.setOnCompletionListener(view.getOnCompletionListener());
        mp.setOnErrorListener(view.getOnErrorListener());
        mp.prepareAsync();
        return mp;
    }

    @Test
    public void videoToLinkPlaysTheUrlInPortraitAndClosesAtCompletion() throws IOException
    {
        BrowserActivity browser = AppRun.start().get();
        String url = "http://mch.portal.example/app/movie/V600.mp4";
        VideoViewActivity player = playerFromLink(browser, "videoto:1" + url, url, 1);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        ShadowVideoView view = shadowOf(videoView(player));
        assertEquals(url, view.getVideoURIString());
        // MediaInfo(3000, 200) means 3000 ms of video, ready 200 ms after prepareAsync.
        MediaPlayer mp = player(view, url, new ShadowMediaPlayer.MediaInfo(3000, 200));
        // 500 ms is past the 200 ms delay, so the prepared listener has started playback but the
        // video has not ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(mp.isPlaying());
        assertFalse(player.isFinishing());
        // 3000 more ms passes the 3000 ms length, the completion listener runs, and the activity
        // is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertTrue(player.isFinishing());
        assertFalse(mp.isPlaying());
    }

    @Test
    public void anUnprefixedUrlPlaysInLandscapeAndAPlayerErrorCloses() throws IOException
    {
        BrowserActivity browser = AppRun.start().get();
        String url = "http://mch.portal.example/app/movie/V700.mp4";
        VideoViewActivity player = playerFromLink(browser, "videoto:" + url, url, 2);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // A 5000 ms video that prepares at once.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // The error fires 1000 ms into playback.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        player(shadowOf(videoView(player)), url, info);
        // 1500 ms passes the error but stays far short of the 5000 ms end, so finishing can only
        // come from the error listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertTrue(player.isFinishing());
    }
}
