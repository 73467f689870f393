/*
 * Acts on the option picked for the user's own message. The two reply options fill GroupActivity's
 * static reply state and show the reply bar, copy puts the text on the clipboard, and delete marks
 * the message in the database. Delete results go to DeleteSuccessListener and
 * DeleteFailureListener, which read this listener's context and position.
 */
package com.melleza.activity.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;
import com.melleza.model.chat.Message;

import app.ads.AppUtil;

// Pop-up menu for own messages (Reply, Thread, Copy, Delete).
class OwnMessageMenuListener implements DialogInterface.OnClickListener {
    final MessageMenuClickListener menuListener;
    final Message message;
    final int position;
    final Context context;

    OwnMessageMenuListener(MessageMenuClickListener menuListener, Message message, int position, Context context) {
        this.menuListener = menuListener;
        this.message = message;
        this.position = position;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0 || which == 1) { //reply or thread (both 0 and 1)
            // Index 1 (thread) keeps the reply state across sends. Index 0 lets sendMessage clear
            // it after one message.
            if (which == 1) { GroupActivity.replyIsThread = true; } else { GroupActivity.replyIsThread = false; }
            GroupActivity.replyActive = true;
            GroupActivity.replyText = AppUtil.firstNonNull(message.getm(), "");
            // The message's own timestamp becomes lastNotifyTime, so the later two-minute check
            // measures the age of the replied-to message. A missing time gives 0, which always
            // passes that check.
            GroupActivity.lastNotifyTime = AppUtil.firstNonNull(message.gett(), 0L);

            // Up to 30 characters are kept whole, and longer text is cut to its first 28 before
            // blank lines and edge spaces are removed. For example, a 50-character message keeps
            // characters 0 to 27.
            if (GroupActivity.replyText.length()<=30){GroupActivity.replyText = GroupActivity.replyText.replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "").trim();
            }else{
                GroupActivity.replyText = GroupActivity.replyText.substring(0,28)
                        .replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "").trim();
            }

            GroupActivity.replyKey = message.getChildkey();
            GroupActivity.replyUserName = message.getn();
            GroupActivity.replyUserId = message.getf();
            // The bar reads "[To:<first word of name>] - <reply text>".
            menuListener.showReplyBanner("[To:" + AppUtil.firstWord(AppUtil.firstNonNull(message.getn(), ""))
                    + "] - " + GroupActivity.replyText);
        }
        if (which == 2) { // Copy
            // Copy reads the list entry at the stored position, not the message passed in.
            String text = AppUtil.firstNonNull(((Message) menuListener.groupActivity.messages.get(position)).getm(), "");
            if (text.trim().length() > 0) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService("clipboard");
                ClipData clip = ClipData.newPlainText("Learnova", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context,"Copied.", Toast.LENGTH_SHORT).show();
            } else {Toast.makeText(context,"No Text to Copy.", Toast.LENGTH_SHORT).show();}
        }
        if(which == 3) { // Delete
            // Delete only sets the type field c to "Z" on the message node. The node itself stays,
            // and MessageMenuClickListener ignores "Z" rows.
            FirebaseDatabase.getInstance().getReference().child("groups").child("ncert_books").child(menuListener.groupActivity.groupId)
                    .child(((Message) menuListener.groupActivity.messages.get(position)).getChildkey()).child("c").setValue("Z")
                    .addOnCompleteListener(new DeleteSuccessListener(this))
                    .addOnFailureListener(new DeleteFailureListener(this));
        }
    }
}
