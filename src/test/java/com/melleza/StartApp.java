package com.melleza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Not a test: the README's start command. It starts the app from MainActivity as the launcher does, with the
 * local server stand-in (folder target/server) for the app's hosts, prints the texts the screen shows and writes
 * a screenshot to target/screen.png. A new user goes on to onboarding; -Dstart.onboarded=true starts as a user
 * who has been through it, and -Dstart.tab=discuss|exams picks the tab (the showTab extra).
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        LocalServer server = LocalServer.start(new File("target/server"));
        if (Boolean.getBoolean("start.onboarded")) {
            prefs.DefaultPreferences.get(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("isUserOnBoarded", true).commit();
        }
        android.content.Intent start = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("showTab", System.getProperty("start.tab", "read"));
        Activity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        android.content.Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            // the first run goes on to onboarding, as on a device
            activity = Robolectric.buildActivity(com.melleza.activity.OnBoardingActivity.class, next).setup().get();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        System.out.println("Server requests: " + server.requests());
        server.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
