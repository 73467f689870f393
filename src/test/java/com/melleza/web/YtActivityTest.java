/*
 * Robolectric tests for YtActivity, the video player that takes an id in the v extra. They cover
 * resuming at a saved second, the id, title and position saved to default preferences by the time
 * the activity is destroyed, fullscreen orientation, picture-in-picture on back, switching video
 * through a new intent, and refusing a missing id. A LocalServer started for each test serves a
 * canned oEmbed reply from a temporary folder, and the test asserts that the activity requests it.
 * The player page is driven by calling its YouTubePlayerBridge methods by reflection, as the
 * page's script would.
 */
package com.melleza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melleza.R;
import com.melleza.activity.YtActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;
import prefs.DefaultPreferences;

@RunWith(RobolectricTestRunner.class)
public class YtActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        File oembed = new File(folder.getRoot(), "www.youtube.com/oembed");
        oembed.getParentFile().mkdirs();
        Files.write(oembed.toPath(), "{\"title\":\"Light: Reflection\",\"type\":\"video\"}".getBytes(StandardCharsets.UTF_8));
        server = LocalServer.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The bridge that the player page calls, once the network is up (the player waits for it). */
    private static Object bridge(YtActivity activity) {
        // Every registered callback is fired, however many the activity added. Idling afterwards
        // lets the posted player setup run, so the WebView and its bridge exist when they are
        // looked up.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        ShadowLooper.idleMainLooper();
        WebView web = find(activity.findViewById(R.id.youtube_player_view));
        return shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
    }

    /**
     * Depth-first search of the view tree for the first WebView; it returns null when the subtree
     * holds none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void call(Object bridge, String method, String... args) throws Exception {
        // Every bridge method used here takes only strings, so the lookup uses one String type per
        // argument: sendVideoCurrentTime with "57.5" finds sendVideoCurrentTime(String). The
        // looper is idled afterwards so work the call posts has run before any assertion.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) args);
        ShadowLooper.idleMainLooper();
    }

    private static String lastJs(YtActivity activity) {
        // Commands sent to the player are read from the WebView's last loaded URL, which tests
        // search for the loadVideo call.
        return shadowOf(find(activity.findViewById(R.id.youtube_player_view))).getLastLoadedUrl();
    }

    private static String title(YtActivity activity) throws Exception {
        // videoTitle is private, so it is read by reflection. The title may arrive asynchronously,
        // so this polls up to 100 times with 50 ms sleeps (about 5 seconds) while it still holds
        // the default Youtube Video Lecture, then returns whatever it holds.
        Field field = YtActivity.class.getDeclaredField("videoTitle");
        field.setAccessible(true);
        for (int i = 0; i < 100 && "Youtube Video Lecture".equals(field.get(activity)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return (String) field.get(activity);
    }

    @Test
    public void resumesTheLastVideoAtItsSavedSecondAndSavesWhereItStopped() throws Exception {
        SharedPreferences prefs = DefaultPreferences.get(RuntimeEnvironment.getApplication());
        // The stored id equals the v extra, so the saved 42 seconds must be used and
        // loadVideo('vid1234567a',42.0) must follow. The bridge calls come in page order: API
        // ready, then player ready.
        prefs.edit().putString("video_id", "vid1234567a").putFloat("playback_time", 42f).apply();
        ActivityController<YtActivity> controller =
                Robolectric.buildActivity(YtActivity.class, new Intent().putExtra("v", "vid1234567a")).setup();
        YtActivity activity = controller.get();
        Object bridge = bridge(activity);
        call(bridge, "sendYouTubeIFrameAPIReady");
        call(bridge, "sendReady");
        assertTrue(lastJs(activity), lastJs(activity).contains("loadVideo('vid1234567a',42.0)"));
        assertEquals("Light: Reflection", title(activity));
        assertTrue(server.requests().get(0).startsWith("GET www.youtube.com/oembed?url="));

        // The last reported time, 57.5, must replace the saved 42 by the time the activity is
        // destroyed, along with the id and the fetched title.
        call(bridge, "sendVideoCurrentTime", "57.5");
        controller.pause().stop().destroy();
        assertEquals("vid1234567a", prefs.getString("video_id", null));
        assertEquals("Light: Reflection", prefs.getString("video_title", null));
        assertEquals(57.5f, prefs.getFloat("playback_time", 0f), 0f);
    }

    @Test
    public void fullscreenTurnsLandscapeAndBackEntersPictureInPicture() {
        YtActivity activity = Robolectric.buildActivity(YtActivity.class, new Intent().putExtra("v", "vid1234567a")).setup().get();
        bridge(activity);
        WebView web = find(activity.findViewById(R.id.youtube_player_view));
        View video = new View(activity);
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> { });
        // Showing a custom view must switch to sensor landscape and put that view first in the
        // fullscreen container; hiding it must return to portrait and empty the container.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        ViewGroup full = activity.findViewById(R.id.full_screen_view_container);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(video, full.getChildAt(0));
        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, full.getChildCount());

        // The shadow package manager reports picture-in-picture support before back is pressed;
        // back must then enter that mode and leave the activity open.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isInPictureInPictureMode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anotherVideoStartsAtZeroAndAnEmptyOneIsRefused() throws Exception {
        // The saved id old12345678 differs from the requested new12345678, so its 42 seconds must
        // not be reused and playback must start at 0.0.
        DefaultPreferences.get(RuntimeEnvironment.getApplication()).edit()
                .putString("video_id", "old12345678").putFloat("playback_time", 42f).apply();
        ActivityController<YtActivity> controller =
                Robolectric.buildActivity(YtActivity.class, new Intent().putExtra("v", "new12345678")).setup();
        YtActivity activity = controller.get();
        Object bridge = bridge(activity);
        call(bridge, "sendYouTubeIFrameAPIReady");
        call(bridge, "sendReady");
        assertTrue(lastJs(activity).contains("loadVideo('new12345678',0.0)"));
        call(bridge, "sendVideoCurrentTime", "30");
        // A new intent switches to next1234567 at 0.0. The 30 seconds reported for the previous
        // video must not carry over, so on destroy the saved id is the new one with time 0.
        controller.newIntent(new Intent().putExtra("v", "next1234567"));
        ShadowLooper.idleMainLooper();
        assertTrue(lastJs(activity).contains("loadVideo('next1234567',0.0)"));
        controller.pause().stop().destroy();
        SharedPreferences prefs = DefaultPreferences.get(activity);
        assertEquals("next1234567", prefs.getString("video_id", null));
        assertEquals(0f, prefs.getFloat("playback_time", -1f), 0f);

        // An intent without v must finish the activity at once and show the Invalid Video.. toast.
        YtActivity empty = Robolectric.buildActivity(YtActivity.class, new Intent()).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("Invalid Video..", ShadowToast.getTextOfLatestToast());
    }
}
