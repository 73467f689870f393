package com.melleza.library.live.chat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A reply added at the end of the list: followed when the list is at its end, otherwise counted on the
 * new-message button. Pages read by scrolling are not new messages.
 */
class NewMessageObserver extends RecyclerView.AdapterDataObserver {
    private final ReplyThread activity;
    private final FloatingActionButton fab;

    NewMessageObserver(ReplyThread activity, FloatingActionButton fab) {
        this.activity = activity;
        this.fab = fab;
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        int count = activity.adapter.getItemCount();
        if (activity.isScrolling || positionStart + itemCount < count) return;
        // Before the list shows a row, its first layout starts at the end (stack from end).
        if (activity.messageList.getChildCount() == 0) return;
        if (activity.layoutManager.findLastVisibleItemPosition() >= positionStart - 1) {
            activity.messageList.scrollToPosition(count - 1);
        } else {
            activity.newMessageCount += itemCount;
            activity.hasPendingMessages = true;
            activity.newChatCounter.setText(String.valueOf(activity.newMessageCount));
            activity.newChatCounter.setVisibility(View.VISIBLE);
            fab.show();
        }
    }
}
