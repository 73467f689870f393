/*
 * Builds and shows a friend's action dialog each time a row is tapped. The tagline comes from the
 * adapter's current items, not from the stored name. The dialog reuses a request layout: its
 * reject button is hidden and its accept button becomes "Discussion". The profile and chat buttons
 * both pass the stored userId, and each starts its activity only while MainActivity.isSignedIn is
 * true.
 */
package com.melleza.library.live.friends;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.activity.chat.ChatActivity;
import com.melleza.activity.chat.ProfileActivity;
import com.melleza.library.live.model.Friends;

/**
 * A row of FriendsActivity: opens the friend's dialog (name, "Friends since ...") that leads to the friend's
 * profile or to a chat with them, as the Friends tab does.
 */
class FriendItemClickListener implements View.OnClickListener {
    private final FirebaseRecyclerAdapter<Friends, ?> adapter;
    private final String userName;
    private final String userId;

    FriendItemClickListener(FirebaseRecyclerAdapter<Friends, ?> adapter, String userName, String userId) {
        this.adapter = adapter;
        this.userName = userName;
        this.userId = userId;
    }

    @Override
    public void onClick(View view) {
        final Context context = view.getContext();
        // A fresh dialog is built on every tap, from the tapped view's context, so nothing carries
        // over between taps.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_header_polygon);
        // The transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        ((TextView) dialog.findViewById(R.id.reqUserName)).setText(userName);
        // The loop scans every loaded item for the one whose key equals userId and writes its d
        // value as "Friends since ...". With no match the tagline keeps the layout's text; with
        // several matches the last one wins.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (userId.equals(adapter.getRef(i).getKey())) {
                ((TextView) dialog.findViewById(R.id.reqUserTagline)).setText("Friends since " + adapter.getItem(i).getd());
            }
        }
        // The layout's reject button has no use for an existing friend.
        dialog.findViewById(R.id.bt_reject).setVisibility(View.GONE);

        dialog.findViewById(R.id.bt_profile).setOnClickListener(v -> {
            Intent profileIntent = new Intent(context, ProfileActivity.class);
            profileIntent.putExtra("visitUserId", userId);
            // When not signed in, nothing opens, but the dialog is still dismissed below.
            if (MainActivity.isSignedIn) {
                context.startActivity(profileIntent);
            }
            dialog.dismiss();
        });
        // The layout's accept button is reused to open the chat, which gets both the id and the
        // display name.
        Button chatButton = dialog.findViewById(R.id.bt_accept);
        chatButton.setText("Discussion");
        chatButton.setOnClickListener(v -> {
            Intent chatIntent = new Intent(context, ChatActivity.class);
            chatIntent.putExtra("visitUserId", userId);
            chatIntent.putExtra("userName", userName);
            if (MainActivity.isSignedIn) {
                context.startActivity(chatIntent);
            }
            dialog.dismiss();
        });
        dialog.show();
    }
}
