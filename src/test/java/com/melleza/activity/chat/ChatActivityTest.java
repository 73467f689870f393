/*
 * Runs ChatActivity against Firebase Auth and the Realtime Database, creating users with
 * DiscussFragmentTest.signUp and reading paths back with its read helper. Sent texts and cropped
 * images must land in both user_activity/<one>/chats/<other> copies, and the sender is the user
 * signed up last, as each row's f field shows. Reopening the chat after signing in as the partner
 * must show the message on the receiver side. Helpers write a photo file, feed it through the
 * gallery and uCrop results, lay out the message list so its rows exist, and poll with await while
 * images are compressed off the main thread. Further tests cover paging of older messages,
 * insertion order, listeners after destroy, presence text and the options menu.
 */
package com.melleza.activity.chat;

import static app.discuss.DiscussFragmentTest.idle;
import static app.discuss.DiscussFragmentTest.read;
import static app.discuss.DiscussFragmentTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.utils.billing.Iab;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.ads.AppUtil;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /** Opens the chat with {@code other} as the chats list does. */
    private static ChatActivity open(String other, String name) {
        // The static sign-in flag is raised before the screen is built, because setup() runs its
        // whole start-up at once.
        MainActivity.isSignedIn = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("visitUserId", other).putExtra("userName", name).putExtra("bID", "").putExtra("cID", "");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Draining the main looper lets the database listeners attached during setup deliver
        // existing messages before the caller looks at the list.
        idle();
        return activity;
    }

    static View firstView(Activity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.message_list);
        // Views are measured and laid out by hand at 1080x1920 so the RecyclerView creates its row
        // views. The count assert makes child 0 the one message.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        return list.getChildAt(0).findViewById(id);
    }

    private static String firstText(ChatActivity activity, int id) {
        return ((TextView) firstView(activity, id)).getText().toString();
    }

    @Test
    public void aSentTextShowsForBothUsers() {
        String asha = signUp("asha.chat@mail.example", "Asha Rao");
        String vikram = signUp("vikram.chat@mail.example", "Vikram Sen");
        ChatActivity activity = open(asha, "Asha Rao");
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.c_input_message)).setText("Did you solve exercise 3.2?");
        activity.findViewById(R.id.c_send_message_BTN).performClick();
        idle();
        // The sender's own copy shows in the sender bubble.
        assertEquals("Did you solve exercise 3.2?", firstText(activity, R.id.senderMessageText));
        Map<?, ?> theirs = (Map<?, ?>) read("user_activity/" + asha + "/chats/" + vikram);
        Map<?, ?> row = (Map<?, ?>) theirs.values().iterator().next();
        assertEquals("T", row.get("c"));
        assertEquals(vikram, row.get("f"));
        activity.finish();

        // Signing in as the first user and opening the chat with the sender makes the same text
        // appear in the receiver bubble. The password is the one signUp is taken to set.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("asha.chat@mail.example", "secret9");
        idle();
        assertEquals("Did you solve exercise 3.2?", firstText(open(vikram, "Vikram Sen"), R.id.receiverMessageText));
    }

    @Test
    public void aTextOverTheLimitIsNotSent() {
        String neha = signUp("neha.chat@mail.example", "Neha Verma");
        String arjun = signUp("arjun.chat@mail.example", "Arjun Rao");
        // chatMsgLimit is a static String shared by all tests, so it is restored in finally even
        // if an assertion fails.
        String limit = MainActivity.chatMsgLimit;
        MainActivity.chatMsgLimit = "10";
        try {
            ChatActivity activity = open(neha, "Neha Verma");
            ((EditText) activity.findViewById(R.id.c_input_message)).setText("a message longer than ten");
            activity.findViewById(R.id.c_send_message_BTN).performClick();
            idle();
            // Neither side's copy may be written for a refused text.
            assertEquals(null, read("user_activity/" + neha + "/chats/" + arjun));
            assertEquals(null, read("user_activity/" + arjun + "/chats/" + neha));
        } finally {
            MainActivity.chatMsgLimit = limit;
        }
    }

    /** Idles the main looper until {@code done}, while the compressors run on Rx's io threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds. The looper is drained before each sleep so
        // results the io threads post back are handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Whether {@code url} serves a file, as the app's loaders fetch it. */
    public static boolean served(String url) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            // A 200 status alone does not count; the body must hold at least one byte. The finally
            // block closes the connection even if the read throws.
            return connection.getResponseCode() == 200 && connection.getInputStream().readAllBytes().length > 0;
        } finally {
            connection.disconnect();
        }
    }

    /** Starts the image screen that a tap asked for and waits until it shows the image. */
    static Activity zoomed(Class<? extends Activity> type, Intent tap) throws InterruptedException {
        // Both zoom screens are built from the same tap intent, so each must find the image from
        // its extras alone.
        Activity zoom = Robolectric.buildActivity(type, tap).setup().get();
        android.widget.ImageView photo = zoom.findViewById(R.id.photo_view);
        // Ion loads into the view once it is drawn; the dialog goes when the load has completed
        await(() -> {
            // Each round draws onto a fresh 320x480 bitmap, since nothing else in the test draws
            // the view.
            photo.draw(new android.graphics.Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
            return !ShadowDialog.getLatestDialog().isShowing();
        });
        // A closed dialog with no drawable set still fails the test, so a load that only dismissed
        // the dialog is caught.
        assertTrue(photo.getDrawable() != null);
        return zoom;
    }

    /** Robolectric's ImageDecoder gives 100x100 for any picked image, even a missing one: decode the picked file. */
    @Implements(MediaStore.Images.Media.class)
    public static class FileMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // A missing file fails as on a device, with its path as the exception message, instead
            // of a made-up 100x100 bitmap.
            if (!new File(uri.getPath()).isFile()) throw new FileNotFoundException(uri.getPath());
            // Any size check made through getBitmap therefore sees the file's own pixels, for
            // example 150x150 for icon.png.
            return BitmapFactory.decodeFile(uri.getPath());
        }
    }

    /** A photo of the given size in the app's files, as a gallery would hand it. */
    static Uri photo(String name, int width, int height) throws IOException {
        // Same name means the file is overwritten; the PNG format ignores the quality value of
        // 100.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks {@code photo} from the gallery the activity opens and runs the crop it starts. */
    static void pickAndCrop(Activity activity, Uri photo) {
        // The chat starts a chooser for the gallery first, and the result sent back carries the
        // photo as its data URI.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // That result must make the chat start uCrop. Running UCropActivity with this intent must
        // end in RESULT_OK, and its result intent, which holds the cropped output URI, is then
        // delivered back.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    }

    @Test
    @Config(shadows = FileMediaStore.class)
    public void aCroppedImageIsUploadedAndShowsForBothUsers() throws Exception {
        String meera = signUp("meera.image@mail.example", "Meera Iyer");
        String kabir = signUp("kabir.image@mail.example", "Kabir Das");
        // Meera went offline an hour ago; the system's sticky network broadcast tells the chat that this device is online
        FirebaseDatabase.getInstance().getReference("users/" + meera + "/A").setValue(System.currentTimeMillis() - 3600_000L);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ChatActivity activity = open(meera, "Meera Iyer");
        activity.findViewById(R.id.c_send_image_BTN).performClick();
        pickAndCrop(activity, photo("notes.png", 1200, 900));
        // This is the current user's copy. It appears only after compression and upload, so the
        // test waits off the main thread's pace.
        String mine = "user_activity/" + kabir + "/chats/" + meera;
        await(() -> read(mine) != null);

        Map<?, ?> theirs = (Map<?, ?>) read("user_activity/" + meera + "/chats/" + kabir);
        // Both copies share the push key, so the same key must find an equal row in the other
        // copy.
        String key = (String) theirs.keySet().iterator().next();
        Map<?, ?> row = (Map<?, ?>) theirs.get(key);
        assertEquals("I", row.get("c"));
        // m holds the extension. The i and x values are passed with Thumb and Original to
        // AppUtil.buildChatImageUrl, and each URL must serve a non-empty file.
        assertEquals("jpg", row.get("m"));
        assertEquals(kabir, row.get("f"));
        assertEquals(((Map<?, ?>) read(mine)).get(key), row);
        for (String[] size : new String[][]{{"Thumb", (String) row.get("i")}, {"Original", (String) row.get("x")}}) {
            assertTrue(size[0], served(AppUtil.buildChatImageUrl(kabir, meera, key + ".jpg", size[1], size[0], "oto")));
        }
        // The sender's own row shows the picture in the sender image view.
        View image = firstView(activity, R.id.messageImageVsender);
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        // The tap on the picture is expected to start a zoom screen; its intent is replayed into
        // both DeepZoom classes.
        Intent tap = shadowOf(activity).getNextStartedActivity();
        zoomed(DeepZoom.class, tap); // loaded from its URL
        zoomed(com.melleza.library.live.DeepZoom.class, tap);
        // The partner's chats_list preview and a new notification row both carry the image text.
        assertEquals("Sent you an image", read("user_activity/" + meera + "/chats_list/" + kabir + "/n"));
        Map<?, ?> notif = (Map<?, ?>) ((Map<?, ?>) read("user_activity/" + meera + "/notifs")).values().iterator().next();
        assertEquals("Sent you an image", notif.get("b"));
        activity.finish();

        FirebaseAuth.getInstance().signInWithEmailAndPassword("meera.image@mail.example", "secret9");
        idle();
        // After switching accounts, the same picture shows in the receiver image view.
        assertEquals(View.VISIBLE, firstView(open(kabir, "Kabir Das"), R.id.messageImageVreceiver).getVisibility());
    }

    @Test
    @Config(shadows = FileMediaStore.class)
    public void aPhotoTooSmallOrGoneIsNotSent() throws Exception {
        String lina = signUp("lina.image@mail.example", "Lina Roy");
        signUp("omar.image@mail.example", "Omar Ali");
        ChatActivity activity = open(lina, "Lina Roy");
        activity.findViewById(R.id.c_send_image_BTN).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // A 150x150 picture is refused before cropping: a toast is shown and no further activity
        // is started for a result.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo("icon.png", 150, 150)));
        assertEquals("Please select a larger image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // gone.jpg is never written, so its URI points at no file.
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        activity.findViewById(R.id.c_send_image_BTN).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // Whatever uCrop returns for the missing file is handed back as is, and the resulting
        // toast must name the file.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("gone.jpg"));
        // This error result is delivered directly, without running uCrop, with an exception in
        // UCrop.EXTRA_ERROR.
        shadowOf(activity).receiveResult(crop.intent, UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, new IllegalStateException()));
        assertEquals("unexpected_error", ShadowToast.getTextOfLatestToast()); // an error without a message
        // None of these failures may write anything under the user's user_activity node.
        assertEquals(null, read("user_activity/" + lina));
    }

    @Test
    public void olderMessagesLoadWhenTheListIsScrolledToItsTop() {
        String dev = signUp("dev.pages@mail.example", "Dev Shah");
        String ira = signUp("ira.pages@mail.example", "Ira Sen");
        com.google.firebase.database.DatabaseReference chat = FirebaseDatabase.getInstance().getReference("user_activity/" + ira + "/chats/" + dev);
        // 45 rows with rising timestamps, alternating sender, so even i values come from the
        // partner.
        for (int i = 0; i < 45; i++) {
            chat.push().setValue(Map.of("m", "note " + i, "c", "T", "t", 1_700_000_000_000L + i, "f", i % 2 == 0 ? dev : ira));
        }
        idle();
        ChatActivity activity = open(dev, "Dev Shah");
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Only 40 of the 45 rows show at first, so the first page is 40 rows when more exist.
        assertEquals(40, list.getAdapter().getItemCount());
        // A scroll far past the top reaches position 0, which must trigger loading of the older
        // rows.
        list.scrollBy(0, -100_000);
        idle();
        // 40 shown plus 5 older rows gives 45.
        assertEquals(45, list.getAdapter().getItemCount()); // the oldest shown before comes once
        list.scrollToPosition(0);
        list.layout(0, 0, 1080, 4000);
        // note 0 is the oldest row, with i = 0 even, so it is from the partner and shows in the
        // receiver bubble.
        assertEquals("note 0", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.receiverMessageText)).getText().toString());
    }

    @Test
    public void aNewMessageIsInsertedAtTheEnd() {
        String sia = signUp("sia.rows@mail.example", "Sia Paul");
        String jay = signUp("jay.rows@mail.example", "Jay Roy");
        com.google.firebase.database.DatabaseReference chat = FirebaseDatabase.getInstance().getReference("user_activity/" + jay + "/chats/" + sia);
        chat.push().setValue(Map.of("m", "Hi", "c", "T", "t", 1_700_000_000_000L, "f", sia));
        RecyclerView list = open(sia, "Sia Paul").findViewById(R.id.message_list);
        // A one-element array lets the anonymous observer record the insert position; -1 means no
        // insert was seen.
        int[] inserted = {-1};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
            }
        });
        chat.push().setValue(Map.of("m", "hello", "c", "T", "t", 1_700_000_001_000L, "f", sia));
        idle();
        // The newer timestamp must place the row at position 1, after the existing one, not at the
        // top.
        assertEquals(1, inserted[0]);
    }

    @Test
    public void aClosedChatNoLongerFollowsTheMessagesOrThePartner() {
        String nia = signUp("nia.closed@mail.example", "Nia Das");
        String raj = signUp("raj.closed@mail.example", "Raj Jain");
        MainActivity.isSignedIn = true;
        // The activity is built through its controller so the test can drive pause, stop and
        // destroy itself.
        org.robolectric.android.controller.ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("visitUserId", nia).putExtra("userName", "Nia Das").putExtra("bID", "").putExtra("cID", "")).setup();
        idle();
        ChatActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.chat_active_status);
        String shown = status.getText().toString();
        // After destroy, a new message and a presence change are written, and neither may reach
        // the screen.
        controller.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("user_activity/" + raj + "/chats/" + nia).push().setValue(Map.of("m", "late", "c", "T", "t", 1_700_000_000_000L, "f", nia));
        FirebaseDatabase.getInstance().getReference("users/" + nia + "/A").setValue("T");
        idle();
        // No message existed before the destroy, so the list stays at 0 rows, and the status text
        // keeps its earlier value.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.message_list)).getAdapter().getItemCount());
        assertEquals(shown, status.getText().toString());
    }

    @Test
    public void partnerPresenceShowsOnlineThenLastSeen() {
        String tara = signUp("tara.presence@mail.example", "Tara Nair");
        signUp("yash.presence@mail.example", "Yash Jain");
        com.google.firebase.database.DatabaseReference away = FirebaseDatabase.getInstance().getReference("users/" + tara + "/A");
        // A value of T in users/<id>/A shows as Online. A timestamp 5 hours back then shows as
        // "seen 5 hours ago".
        away.setValue("T");
        ChatActivity activity = open(tara, "Tara Nair");
        TextView status = activity.findViewById(R.id.chat_active_status);
        assertEquals("Online", status.getText().toString());
        away.setValue(System.currentTimeMillis() - 5 * 3600_000L);
        idle();
        assertEquals("seen 5 hours ago", status.getText().toString());
    }

    @Test
    public void menuOffersTheStoreToAnUnpaidUserAndDeletesTheChatForBoth() {
        String zoya = signUp("zoya.delete@mail.example", "Zoya Khan");
        String ravi = signUp("ravi.delete@mail.example", "Ravi Menon");
        ChatActivity activity = open(zoya, "Zoya Khan");
        ((EditText) activity.findViewById(R.id.c_input_message)).setText("See you in class");
        activity.findViewById(R.id.c_send_message_BTN).performClick();
        idle();
        // For a user who has not paid, the remove-ads item is visible and opens Iab.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.oto_remove_ads).isVisible());
        shadowOf(activity).clickMenuItem(R.id.oto_remove_ads);
        assertEquals(Iab.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Shown dialogs are counted first because no connectivity broadcast has been sent yet.
        // Delete must then only toast and open no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(activity).clickMenuItem(R.id.delete_chat);
        assertEquals("No Internet.", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // offline: nothing starts
        // The sticky CONNECTIVITY_ACTION broadcast is what the screen takes as being online.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(activity).clickMenuItem(R.id.delete_chat);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Both chat copies and both chats_list entries must be removed.
        for (String path : new String[]{zoya + "/chats/" + ravi, ravi + "/chats/" + zoya, zoya + "/chats_list/" + ravi, ravi + "/chats_list/" + zoya}) {
            assertNull(path, read("user_activity/" + path));
        }
    }
}
