package com.melleza.library.live.chat;

import static app.discuss.DiscussFragmentTest.idle;
import static app.discuss.DiscussFragmentTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.melleza.R;
import com.melleza.activity.chat.GroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReplyThreadTest {
    public static void signUp(String email, String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret9");
        idle();
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        idle();
    }

    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static void send(GroupActivity group, String text) {
        ((EditText) group.findViewById(R.id.c_input_message)).setText(text);
        group.findViewById(R.id.c_send_message_BTN).performClick();
        idle();
    }

    @Test
    public void showsTheThreadMessageAndItsReplies() {
        signUp("meera.thread@mail.example", "Meera Iyer");
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                .putExtra("isGroup", "true").putExtra("visitUserId", "ncert_thread").putExtra("userName", "10: Physics")).setup().get();
        idle();
        send(group, "Why is the sky blue in daytime?");
        RecyclerView groupList = laidOut(group.findViewById(R.id.message_list));
        groupList.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Reply Thread
        send(group, "Because air scatters blue light the most");
        send(group, "Shorter wavelengths scatter more strongly");

        signUp("kabir.thread@mail.example", "Kabir Khan");
        String root = null;
        for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) read("groups/ncert_books/ncert_thread")).entrySet()) {
            if (((java.util.Map<?, ?>) e.getValue()).get("j") == null) root = (String) e.getKey();
        }
        ReplyThread thread = Robolectric.buildActivity(ReplyThread.class, new Intent(RuntimeEnvironment.getApplication(), ReplyThread.class)
                .putExtra("key", root).putExtra("visitUserId", "ncert_thread")).setup().get();
        idle();
        assertFalse(thread.isFinishing());
        RecyclerView list = laidOut(thread.findViewById(R.id.message_list));
        assertEquals(3, list.getAdapter().getItemCount()); // the question and its two thread replies
        assertEquals("Why is the sky blue in daytime?", ((TextView) list.getChildAt(0).findViewById(R.id.receiverMessageText)).getText().toString());
        assertEquals("Because air scatters blue light the most", ((TextView) list.getChildAt(1).findViewById(R.id.receiverMessageText)).getText().toString());
        assertEquals("Meera", ((TextView) list.getChildAt(1).findViewById(R.id.receiverName)).getText().toString());
    }
}
