package com.melleza.library.live.chat;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.melleza.R;
import com.melleza.activity.chat.DeepZoom;
import com.melleza.activity.chat.ProfileActivity;
import com.melleza.library.live.adapter.ReplyThreadAdapter;
import com.melleza.library.live.model.Message;

import app.ads.AppUtil;

/**
 * Taps on a thread row, as in the group chat: an image opens in the zoom screen, the sender's photo too, and the
 * sender's name opens the profile. Anonymous senders have neither.
 */
class MessageSelectListener implements ReplyThreadAdapter.OnReplyClickListener {
    private final ReplyThread activity;

    MessageSelectListener(ReplyThread activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, int position, Message item) {
        String sender = AppUtil.firstNonNull(item.getf(), "");
        boolean anonymous = sender.isEmpty() || AppUtil.firstNonNull(item.getn(), "anonymous").toLowerCase().contains("anonymous");
        int id = view.getId();
        if ((id == R.id.messageImageVsender || id == R.id.messageImageVreceiver) && "I".equals(item.getc())) {
            // m holds the file extension and x the full image's token
            zoom(AppUtil.buildChatImageUrl(sender, activity.visitUserId, item.getChildkey() + "." + AppUtil.firstNonNull(item.getm(), "jpg"),
                    AppUtil.firstNonNull(item.getx(), "d"), "Original", "group"), "");
        } else if (anonymous) {
            Toast.makeText(activity, "User Not Available.", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.messageUserImage) {
            // "ref&T=..&O=.." is a Storage photo, read as the query of a dummy URL; anything else is a short photo URL
            String photo = "http://a.in/?ref=" + AppUtil.firstNonNull(item.getu(), "d");
            zoom(item.getu() != null && item.getu().contains("&O=")
                    ? AppUtil.getProfileImageUrl(sender, AppUtil.getUrlParam(photo, "ref"), AppUtil.getUrlParam(photo, "O"), AppUtil.getUrlParam(photo, "O"), "O")
                    : AppUtil.getProfileImageUrl(sender, "", "", AppUtil.firstNonNull(item.getu(), "d"), "O"), "/profile");
        } else if (id == R.id.receiverName) {
            activity.startActivity(new Intent(activity, ProfileActivity.class).putExtra("visitUserId", sender));
        }
    }

    private void zoom(String url, String filePath) {
        activity.startActivity(new Intent(activity, DeepZoom.class).putExtra("imgSrc", url).putExtra("title", "")
                .putExtra("fileName", "").putExtra("filePath", filePath));
    }

    @Override
    public void onItemLongClick(View view, int position, Message item) {
    }

    @Override
    public void onItemAction(View view, int position, Message item) {
    }
}
