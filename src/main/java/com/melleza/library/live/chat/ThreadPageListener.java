package com.melleza.library.live.chat;

import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.melleza.library.live.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * One read of ReplyThread.loadMessages: for "first" the thread message itself, put above its replies; otherwise
 * the page of replies that starts at the cursor (the cursor's own reply is already shown), added below them.
 */
class ThreadPageListener implements ValueEventListener {
    private final ReplyThread activity;
    private final String directive;

    ThreadPageListener(ReplyThread activity, String directive) {
        this.activity = activity;
        this.directive = directive;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        List<Message> page = new ArrayList<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            if (child.getKey().equals(directive)) continue;
            Message message = child.getValue(Message.class);
            message.setChildkey(child.getKey());
            page.add(message);
        }
        if ("first".equals(directive)) {
            activity.adapter.addMessages(page);
        } else {
            for (Message message : page) {
                activity.adapter.addMessage(message);
                activity.pageCursor = message.getChildkey();
            }
            activity.lastLoadCount = page.size();
        }
        activity.isScrolling = false;
        activity.uploadIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onCancelled(DatabaseError error) {
        activity.isScrolling = false;
        activity.uploadIndicator.setVisibility(View.GONE);
    }
}
