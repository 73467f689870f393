/*
 * Renders a message list through the adapter inside a plain activity. A message from the signed-in
 * user must appear in the sender text view, and a message from another id must appear in the
 * receiver text view. Appending a message must report an insertion at the end of the list.
 */
package com.melleza.library.live.adapter;

import static com.melleza.library.live.chat.ReplyThreadTest.laidOut;
import static app.discuss.DiscussFragmentTest.signUp;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.melleza.R;
import com.melleza.library.live.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {
    /**
     * Builds a message of kind "T" with the given sender id, the given text and a fixed timestamp,
     * so the rows differ only in sender and text.
     */
    private static Message text(String from, String text) {
        Message m = new Message();
        m.setf(from);
        m.setc("T");
        m.setm(text);
        m.sett(1700000000000L);
        return m;
    }

    /**
     * Returns the text of a view in the given row, after asserting that its parent is visible, so
     * text sitting in a hidden part of the row fails the test.
     */
    private static String shown(RecyclerView list, int row, int id) {
        View view = list.getChildAt(row).findViewById(id);
        assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
        return ((TextView) view).getText().toString();
    }

    @Test
    public void rendersOwnAndReceivedTextRows() {
        signUp("isha.oto@mail.example", "Isha Jain");
        // The first message uses this uid, so it counts as the user's own.
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        host.setContentView(list);
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(text(me, "Shall we revise chapter 4 today?"));
        // The item listener does nothing because this test clicks no rows.
        MessageAdapter adapter = new MessageAdapter(Glide.with(host), messages, "friend1", (view, position, item) -> { });
        list.setAdapter(adapter);
        laidOut(list);
        // A one-element array lets the anonymous observer store the position it receives; the
        // value stays -1 if no insertion is reported.
        int[] inserted = {-1};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
            }
        });

        adapter.addMessage(text("friend1", "Yes, after lunch works"));
        // The list already held one message, so the appended one lands at position 1.
        assertEquals(1, inserted[0]);
        // The list is laid out again so that the new row is bound before it is read.
        laidOut(list);
        assertEquals(2, list.getChildCount());
        assertEquals("Shall we revise chapter 4 today?", shown(list, 0, R.id.senderMessageText));
        assertEquals("Yes, after lunch works", shown(list, 1, R.id.receiverMessageText));
    }
}
