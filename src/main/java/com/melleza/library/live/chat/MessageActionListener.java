package com.melleza.library.live.chat;

import com.melleza.library.live.adapter.ReplyThreadAdapter;

/** ReplyThread's ReplyThreadAdapter.ReplyCallback, an interface without members. */
class MessageActionListener implements ReplyThreadAdapter.ReplyCallback {
    MessageActionListener(ReplyThread activity) {
    }
}
