package com.melleza.library.live.chat;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/** The new-message button: goes to the last reply and clears the count of unseen ones. */
class NewMessageFabListener implements View.OnClickListener {
    private final ReplyThread activity;
    private final FloatingActionButton fab;

    NewMessageFabListener(ReplyThread activity, FloatingActionButton fab) {
        this.activity = activity;
        this.fab = fab;
    }

    @Override
    public void onClick(View view) {
        activity.messageList.scrollToPosition(activity.adapter.getItemCount() - 1);
        activity.newMessageCount = 0;
        activity.hasPendingMessages = false;
        activity.newChatCounter.setVisibility(View.GONE);
        fab.hide();
    }
}
