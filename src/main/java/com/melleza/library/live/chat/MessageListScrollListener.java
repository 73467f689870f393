package com.melleza.library.live.chat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * At the end of the list: hides the new-message button and its counter, and asks for the next page of replies
 * when the last load brought some and no page is on its way.
 */
class MessageListScrollListener extends RecyclerView.OnScrollListener {
    private final ReplyThread activity;

    MessageListScrollListener(ReplyThread activity) {
        this.activity = activity;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (recyclerView.canScrollVertically(1)) return;
        activity.newMessageCount = 0;
        activity.newChatCounter.setVisibility(View.GONE);
        activity.hasPendingMessages = false;
        if (!activity.isScrolling && activity.lastLoadCount > 0 && !activity.pageCursor.isEmpty()) {
            activity.isScrolling = true;
            activity.uploadIndicator.setVisibility(View.VISIBLE);
            activity.loadMessages(activity.pageCursor);
        }
    }
}
