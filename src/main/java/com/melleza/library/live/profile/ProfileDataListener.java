/*
 * Fills ProfileActivity from the visited user's users/<uid> record: name, topic, verified badge
 * and photo, plus the fields the activity keeps for later actions. When the viewer is someone
 * else, it also writes the visit count plus one back into "S". It then reads the viewer's
 * friend_requests entry and, only if that shows no request, the friends entry, and ends in
 * showState. showState and showResult are also called by the request completion listeners, so
 * every friend change finishes by setting the main button the same way.
 */
package com.melleza.library.live.profile;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.melleza.R;
import com.melleza.activity.chat.DeepZoom;

import app.ads.AppUtil;

/**
 * Reads the visited user's record (users/<uid>) into the header, counts the visit in "S", then reads the
 * viewer's request and friend entries for that user to set the friend state and its button.
 */
class ProfileDataListener implements ValueEventListener {
    private final ProfileActivity activity;

    ProfileDataListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        final ProfileActivity a = activity;
        if (snapshot.hasChild("N")) {
            // The title changes only when N exists, so without it profileTitle keeps its earlier
            // value.
            a.profileTitle = AppUtil.toTitleCase(AppUtil.childText(snapshot, "N", ""));
        }
        String topic = AppUtil.childText(snapshot, "T", "d");
        // With no topic stored, a fixed label is shown. For a uid containing "ncert_", a stored T
        // of "10" is shown as "Class 10".
        if ("d".equals(topic)) {
            topic = "Discussing NCERT Books";
        } else if (a.visitUserId.contains("ncert_")) {
            topic = "Class " + topic;
        }
        final String folder = AppUtil.childText(snapshot, "R", "");
        final String token = AppUtil.childText(snapshot, "I", "d");
        final String file = AppUtil.childText(snapshot, "X", "d");
        a.authToken = token;
        // The key is the first five characters of the uid, then "_" and the R value. For example,
        // uid "ab12cd34" with R "p.jpg" gives "ab12c_p.jpg"; a uid shorter than five characters is
        // used whole, and an empty R gives "".
        a.fileKey = folder.isEmpty() ? "" : a.visitUserId.substring(0, Math.min(5, a.visitUserId.length())) + "_" + folder;
        a.photoLink = AppUtil.getProfileImageUrl(a.visitUserId, folder, token, file, "T");
        // Kept as text, because the increment below parses it. For example, "4" is written back as
        // "5", and no S child counts as "0".
        a.requestCount = AppUtil.childText(snapshot, "S", "0");

        a.nameView.setText(a.profileTitle);
        a.statusView.setText(topic);
        ((TextView) a.findViewById(R.id.visit_work)).setText(a.defaultHobby);
        // The badge shows when V contains "T"; with no V child the default "F" hides it.
        a.verifiedIcon.setVisibility(AppUtil.childText(snapshot, "V", "F").contains("T") ? View.VISIBLE : View.INVISIBLE);
        Glide.with(a.getApplicationContext()).load(a.photoLink).placeholder(R.drawable.webicsq)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(a.profileImage);
        // Tapping the photo opens the zoom view with the "O" variant of the URL, while the header
        // itself shows the "T" variant.
        a.profileImage.setOnClickListener(v -> a.startActivity(new Intent(a, DeepZoom.class)
                .putExtra("imgSrc", AppUtil.getProfileImageUrl(a.visitUserId, folder, token, file, "O"))
                .putExtra("title", a.profileTitle).putExtra("filePath", "/profile")));

        // Viewing one's own profile neither counts a visit nor sets a friend state, so the friend
        // buttons stay as the layout left them.
        if (a.currentUserId.equals(a.visitUserId)) {
            return;
        }
        a.usersRef.child(a.visitUserId).child("S").setValue(Integer.toString(1 + Integer.parseInt(a.requestCount)));
        a.userActivityRef.child(a.currentUserId).child("friend_requests").child(a.visitUserId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot request) {
                        // "t" is "S" when the viewer sent the request and "R" when the viewer
                        // received it. Any other value, or no entry, falls through to the friends
                        // check.
                        String t = AppUtil.childText(request, "t", "");
                        if ("S".equals(t)) {
                            showState(a, "request_sent");
                        } else if ("R".equals(t)) {
                            showState(a, "request_received");
                        } else {
                            a.userActivityRef.child(a.currentUserId).child("friends").child(a.visitUserId)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot friend) {
                                            // A friends entry counts only if it has a "d" child.
                                            showState(a, friend.hasChild("d") ? "friends" : "not_friends");
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError error) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }

    /** Sets the friend state and shows its action on the main button; a received request also offers decline. */
    static void showState(final ProfileActivity a, String status) {
        // friendStatus is stored first, because showResult falls back to it when a later write
        // fails.
        a.friendStatus = status;
        // Replacing the loader with the enabled button is what ends the loading state after each
        // read or write.
        a.loaderButton.setVisibility(View.GONE);
        a.sendRequestButton.setVisibility(View.VISIBLE);
        a.sendRequestButton.setEnabled(true);
        boolean received = "request_received".equals(status);
        if ("request_sent".equals(status)) {
            a.sendRequestButton.setText("Cancel Friend Request");
        } else if (received) {
            a.sendRequestButton.setText("Accept Friend Request");
        } else if ("friends".equals(status)) {
            a.sendRequestButton.setText("Un-Friend");
        } else {
            a.sendRequestButton.setText("Send Friend Request");
        }
        // The background is green for a received request, blue for not_friends, and red for
        // request_sent and friends, the two states whose action undoes something.
        a.sendRequestButton.setBackgroundColor(a.getResources().getColor(received ? R.color.green_800
                : "not_friends".equals(status) ? R.color.blue_600 : R.color.red_700, a.getTheme()));
        // The decline button is only needed for a received request. Otherwise it is hidden but
        // keeps its space, and it is disabled so a stale listener cannot fire.
        a.declineRequestButton.setVisibility(received ? View.VISIBLE : View.INVISIBLE);
        a.declineRequestButton.setEnabled(received);
        if (received) {
            a.declineRequestButton.setOnClickListener(v -> a.declineFriendRequest());
        }
    }

    /** The end of a friend change: the new state on success, else the error and the state as it was. */
    static void showResult(ProfileActivity a, DatabaseError error, String status) {
        if (error != null) {
            Toast.makeText(a, error.getMessage(), Toast.LENGTH_SHORT).show();
            // On failure the status argument is dropped, and the button is redrawn for the state
            // that was stored before the write.
            status = a.friendStatus;
        }
        showState(a, status);
    }
}
