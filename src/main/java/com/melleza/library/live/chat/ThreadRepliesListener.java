package com.melleza.library.live.chat;

import android.view.View;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.melleza.library.live.model.Message;

/**
 * The thread's replies (messages whose j is the thread key) as they arrive: each is added to the list, counted in
 * lastLoadCount and becomes the cursor the next page starts from.
 */
class ThreadRepliesListener implements ChildEventListener {
    private final ReplyThread activity;

    ThreadRepliesListener(ReplyThread activity) {
        this.activity = activity;
    }

    @Override
    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        Message message = snapshot.getValue(Message.class);
        message.setChildkey(snapshot.getKey());
        activity.adapter.addMessage(message);
        activity.lastLoadCount++;
        activity.pageCursor = snapshot.getKey();
        activity.uploadIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
    }

    @Override
    public void onChildRemoved(DataSnapshot snapshot) {
    }

    @Override
    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
    }

    @Override
    public void onCancelled(DatabaseError error) {
        activity.uploadIndicator.setVisibility(View.GONE);
    }
}
