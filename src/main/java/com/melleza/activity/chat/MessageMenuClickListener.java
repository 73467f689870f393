/*
 * Handles a long press on a chat row. It skips deleted and untyped messages, then opens one of two
 * option dialogs, depending on whether the current user sent the message. The chosen index goes to
 * OwnMessageMenuListener or OtherMessageMenuListener. showReplyBanner is the hook
 * OwnMessageMenuListener calls to show the reply bar.
 */
package com.melleza.activity.chat;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import chat.ChatAdapter;

import com.melleza.model.chat.Message;

import app.ads.AppUtil;

// Long-press menu listener for chat messages.
class MessageMenuClickListener implements ChatAdapter.MenuListener {
    final GroupActivity groupActivity;

    MessageMenuClickListener(GroupActivity groupActivity) {
        this.groupActivity = groupActivity;
    }

    void showReplyBanner(String message) {
        groupActivity.replyMessageText.setText(message);
        groupActivity.replyInfoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMessageLongClick(View view, int position, Message message) {
        GroupActivity ga = groupActivity;
        // Type "Z" marks a message deleted through OwnMessageMenuListener, and a missing type
        // defaults to "X", so deleted and untyped rows get no menu.
        String invisible = "Z";

        // do not allow empty,"Z" or "X" condition messages
        if (invisible.equals(AppUtil.firstNonNull(((Message) ga.messages.get(position)).getc(), "X"))
                || "X".equals(AppUtil.firstNonNull(((Message) ga.messages.get(position)).getc(), "X"))) { return; }

        // The sender check reads ga.messages at the adapter position, so that list must match the
        // adapter's rows, and a user must be signed in.
        if (ga.auth.getCurrentUser().getUid()
                .equals(AppUtil.firstNonNull(((Message) ga.messages.get(position)).getf(), "0"))) {// Pop-Up For Own Messages
            // The option order fixes the index each listener branches on, so changing an array
            // means changing those branches too.
            CharSequence[] options = {"Reply Once", "Reply Thread", "Copy Text", "Delete Message"};
            AlertDialog.Builder builder = new AlertDialog.Builder(ga);
            builder.setItems(options, new OwnMessageMenuListener(this, message, position, ga));
            builder.show();
        } else { // Pop-Up for Others Messages
            CharSequence[] choices = {"Copy Text", "View profile", "Report Message"};
            AlertDialog.Builder builder = new AlertDialog.Builder(ga);
            builder.setItems(choices, new OtherMessageMenuListener(this, message, ga));
            builder.show();        }
    }
}
