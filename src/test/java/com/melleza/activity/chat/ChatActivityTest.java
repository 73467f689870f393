package com.melleza.activity.chat;

import static app.discuss.DiscussFragmentTest.idle;
import static app.discuss.DiscussFragmentTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.melleza.MainActivity;
import com.melleza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static String signUp(String email, String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret9");
        idle();
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        idle();
        return auth.getCurrentUser().getUid();
    }

    /** Opens the chat with {@code other} as the chats list does. */
    private static ChatActivity open(String other, String name) {
        MainActivity.isSignedIn = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("visitUserId", other).putExtra("userName", name).putExtra("bID", "").putExtra("cID", "");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String firstText(ChatActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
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
        assertEquals("Did you solve exercise 3.2?", firstText(activity, R.id.senderMessageText));
        Map<?, ?> theirs = (Map<?, ?>) read("user_activity/" + asha + "/chats/" + vikram);
        Map<?, ?> row = (Map<?, ?>) theirs.values().iterator().next();
        assertEquals("T", row.get("c"));
        assertEquals(vikram, row.get("f"));
        activity.finish();

        FirebaseAuth.getInstance().signInWithEmailAndPassword("asha.chat@mail.example", "secret9");
        idle();
        assertEquals("Did you solve exercise 3.2?", firstText(open(vikram, "Vikram Sen"), R.id.receiverMessageText));
    }

    @Test
    public void aTextOverTheLimitIsNotSent() {
        String neha = signUp("neha.chat@mail.example", "Neha Verma");
        String arjun = signUp("arjun.chat@mail.example", "Arjun Rao");
        String limit = MainActivity.chatMsgLimit;
        MainActivity.chatMsgLimit = "10";
        try {
            ChatActivity activity = open(neha, "Neha Verma");
            ((EditText) activity.findViewById(R.id.c_input_message)).setText("a message longer than ten");
            activity.findViewById(R.id.c_send_message_BTN).performClick();
            idle();
            assertEquals(null, read("user_activity/" + neha + "/chats/" + arjun));
            assertEquals(null, read("user_activity/" + arjun + "/chats/" + neha));
        } finally {
            MainActivity.chatMsgLimit = limit;
        }
    }
}
