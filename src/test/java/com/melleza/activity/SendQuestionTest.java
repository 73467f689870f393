/*
 * Exercises the question form end to end against a local HTTP server. Each test picks a question
 * type, types text, taps the submit button, then polls until the QaServer stub has recorded a post
 * or a dialog, toast or snackbar reports the outcome. Between submissions the stub's
 * blockedDevices, dailyQuestions and minVersion fields are changed to drive the blocked,
 * server-down and update-available replies. setUp creates a fresh server, stub and screen for
 * every test, and tearDown stops the server. The older com.melleza.SendQuestion screen is taken
 * through the same blocked-then-posted flow.
 */
package com.melleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melleza.MainActivity;
import com.melleza.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import localserver.QaServer;

@RunWith(RobolectricTestRunner.class)
public class SendQuestionTest {
    private LocalServer server;
    private QaServer qa;
    private SendQuestion activity;
    private Intent intent;

    @Before
    public void setUp() throws Exception {
        // The stub installed on the server exposes what was posted in qa.questions, which the
        // tests read back as maps of the form fields.
        server = LocalServer.start(new File("target/server"));
        qa = QaServer.install(server);
        prefs.DefaultPreferences.get(RuntimeEnvironment.getApplication()).edit().putBoolean("isUserOnBoarded", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.userEmail = "reader@mail.example";
        intent = new Intent(RuntimeEnvironment.getApplication(), SendQuestion.class)
                .putExtra("book_id", "42").putExtra("title", "Science").putExtra("downloadLink", "jesc1")
                .putExtra("class_id", "10").putExtra("firstChapterId", "jesc103")
                .putExtra("currentChapterTitle", "3 Metals");
        activity = Robolectric.buildActivity(SendQuestion.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 800 times at 25 ms, about 20 seconds in all. The main looper is drained each
     * round so callbacks posted from the network thread run; the final assert fails the test if
     * the condition never held.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void ask(int type, String question) {
        ask(activity, type, question);
    }

    /**
     * Spinner position 0 counts as no type chosen, as invalidInputIsNotSent shows, so valid posts
     * use 1 or 2.
     */
    private static void ask(android.app.Activity activity, int type, String question) {
        ((Spinner) activity.findViewById(R.id.qType)).setSelection(type);
        ((EditText) activity.findViewById(R.id.qTextM)).setText(question);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Returns the content text only when the latest dialog is a MaterialDialog, including when
     * there is no dialog yet, and an empty string otherwise, so waitFor can poll safely before
     * anything is shown.
     */
    private String dialogText() {
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                ? ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString() : "";
    }

    @Test
    public void postsTheQuestionToTheServer() throws Exception {
        // The surrounding spaces must be trimmed before sending, as the q assertion shows, and
        // spinner position 1 is sent as t "1".
        ask(1, "  Why does iron rust in moist air?  ");
        waitFor(() -> !qa.questions.isEmpty());
        Map<String, String> q = qa.questions.get(0);
        assertEquals("Why does iron rust in moist air?", q.get("q"));
        assertEquals("1", q.get("t"));
        assertEquals("jesc103", q.get("c"));
        assertEquals(MainActivity.deviceId, q.get("d"));
        assertEquals("reader@mail.example", q.get("e"));
        // The input box is cleared only after the reply arrives, so this needs its own wait.
        waitFor(() -> ((EditText) activity.findViewById(R.id.qTextM)).getText().length() == 0);
        assertTrue(((TextView) activity.findViewById(R.id.qChNameText)).getText().toString().contains("3 Metals"));
    }

    @Test
    public void blockedDeviceAndServerLimitShowTheirDialogs() throws Exception {
        qa.blockedDevices.add(MainActivity.deviceId);
        ask(2, "What is a doubt about chapter three?");
        waitFor(() -> dialogText().startsWith("BLOCKED"));
        assertTrue(qa.questions.isEmpty());

        qa.blockedDevices.clear();
        // dailyQuestions stays 0 for the next case too. The update dialog must therefore take
        // precedence over the server-down reply once minVersion is raised.
        qa.dailyQuestions = 0;
        ask(2, "What is a doubt about chapter three?");
        waitFor(() -> dialogText().startsWith("SERVER DOWN"));

        qa.minVersion = "2.0";
        ask(2, "What is a doubt about chapter three?");
        waitFor(() -> dialogText().startsWith("UPDATE AVAILABLE"));
    }

    @Test
    public void invalidInputIsNotSent() {
        ask(0, "Why does iron rust in moist air?");
        shadowOf(Looper.getMainLooper()).idle();
        // Missing type is reported through a snackbar, while the two length checks below use
        // toasts.
        assertEquals("Select Ques. Type", snackbarText());
        // "too short" has 9 characters and must be refused. The exact lower and upper bounds are
        // not pinned by this test.
        ask(1, "too short");
        assertEquals("Question too short", ShadowToast.getTextOfLatestToast());
        // new String(new char[501]) gives 501 NUL characters, and the replace turns them into 501
        // x's.
        ask(1, new String(new char[501]).replace('\0', 'x'));
        assertEquals("Question too Long.", ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts may reach any /ncert/ path on the server.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("/ncert/")));
    }

    @Test
    public void unreachableServerShowsSendingFailed() throws Exception {
        // Nothing normally listens on port 1, so the connection is refused quickly. The test
        // expects the screen to take its host from this system property.
        System.setProperty("melleza.server", "127.0.0.1:1");
        ask(1, "Why does iron rust in moist air?");
        waitFor(() -> snackbarText().equals("Sending Failed!"));
    }

    @Test
    public void olderQuestionScreenPostsToo() throws Exception {
        // The older screen sends through Ion. A middleware records each request URI so the URL the
        // client built can be checked next to what the server logged.
        com.melleza.SendQuestion old = Robolectric.buildActivity(com.melleza.SendQuestion.class, intent).setup().get();
        List<String> urls = new CopyOnWriteArrayList<>();
        com.koushikdutta.ion.Ion.getDefault(old).getHttpClient().insertMiddleware(new com.koushikdutta.async.http.SimpleMiddleware() {
            @Override
            public void onRequest(OnRequestData data) {
                urls.add(data.request.getUri().toString());
            }
        });
        qa.blockedDevices.add(MainActivity.deviceId);
        ask(old, 1, "Why does iron rust in moist air?");
        waitFor(() -> dialogText().startsWith("BLOCKED"));
        qa.blockedDevices.clear();
        ask(old, 1, "Why does iron rust in moist air?");
        waitFor(() -> qa.questions.size() == 1);
        // The server logs method plus host and path, while Ion saw the https URL; both must name
        // the same v=1.0 endpoint.
        assertTrue(server.requests().contains("POST api.example/ncert/json?v=1.0"));
        assertTrue(urls.contains("https://api.example/ncert/json?v=1.0"));
    }

    private String snackbarText() {
        // This view exists only while a snackbar is attached to the activity's views, so null is
        // reported as no text.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? "" : text.getText().toString();
    }
}
