/*
 * Checks that the zoom screen downloads the image named in its intent and shows it. Before each
 * test a local server starts on a fresh temporary folder. It serves files whose path under that
 * folder mirrors the host and path of the requested URL, and it records every request it receives.
 */
package com.melleza.library.live;

import static app.discuss.DiscussFragmentTest.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.github.chrisbanes.photoview.PhotoView;
import com.melleza.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DeepZoomTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Every test gets a new server rooted in its own temporary folder, so files written by one
        // test never reach another.
        server = LocalServer.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheServedImage() throws Exception {
        // The file goes under the URL's host and path, because that is where the server looks for
        // it.
        File image = new File(folder.getRoot(), "photos.example/u/pic.png");
        image.getParentFile().mkdirs();
        // A blank 40 by 30 image is enough, since the test only checks that some drawable arrives.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);

        DeepZoom zoom = Robolectric.buildActivity(DeepZoom.class, new Intent(RuntimeEnvironment.getApplication(), DeepZoom.class)
                .putExtra("imgSrc", "https://photos.example/u/pic.png").putExtra("title", "").putExtra("filePath", "")).setup().get();
        PhotoView photo = zoom.findViewById(R.id.photo_view);
        // Ion loads into the view once it is drawn; the dialog goes when the load has completed
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            photo.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
            // At most 200 rounds of 25 ms, about five seconds, are allowed before the assertions
            // report a load that never finished.
            Thread.sleep(25);
            idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The server logs each request as GET followed by the host and path, without the scheme.
        assertTrue(server.requests().toString().contains("GET photos.example/u/pic.png"));
        assertNotNull(photo.getDrawable());
    }
}
