package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import localserver.LocalServer;
import prefs.DefaultPreferences;

import static com.melleza.activity.SendQuestionTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private LocalServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(new File("target/server"));
        prefs = DefaultPreferences.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startPingsAndReUploadsTheAnswersOnce() throws Exception {
        prefs.edit().putBoolean("isUserOnBoarded", true).putString("using_app_for?", "Class 10 study")
                .putString("your_state", "Kerala").apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> prefs.getBoolean("isUserDataReUploaded", false));
        JsonObject sent = new JsonParser().parse(server.posted("service.example/api/v1/onboard")).getAsJsonObject();
        assertEquals("Class 10 study", sent.get("using_app_for?").getAsString());
        assertEquals("Kerala", sent.get("your_state").getAsString());
        assertTrue(prefs.getBoolean("isUserUploaded", false));
        assertTrue(server.requests().get(0).startsWith("GET service.example/api/v1/ping?vc=1&v=1.0&d="));

        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300);
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("POST")).count());
    }
}
