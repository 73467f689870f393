package com.melleza.library.live.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.melleza.R;
import com.melleza.activity.chat.ProfileActivity;
import com.melleza.model.chat.Friends;
import com.melleza.utils.billing.Iab;

import app.ads.AdEligibility;
import app.ads.AppUtil;

/**
 * Fills a Recent Users row from users/<uid> (photo R/I/X, date D, name N). A tap on the row shows the ad-free
 * upsell to a user without the Ad-Free Plan, and otherwise offers the user's profile.
 */
class UserDataListener implements ValueEventListener {
    private final Friends friends;
    private final ActiveGroupUsers.UserViewHolder holder;
    private final String uid;

    UserDataListener(FirebaseRecyclerAdapter<?, ?> adapter, Friends friends, ActiveGroupUsers.UserViewHolder holder, String uid) {
        this.friends = friends;
        this.holder = holder;
        this.uid = uid;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        if (snapshot.hasChild("R")) friends.setR(snapshot.child("R").getValue(String.class));
        if (snapshot.hasChild("I")) friends.setI(snapshot.child("I").getValue(String.class));
        // A D child that reads as null falls back to the fixed long, so the status line then reads
        // "Since 1234567890".
        if (snapshot.hasChild("D")) friends.setd(AppUtil.firstNonNull(snapshot.child("D").getValue(Long.class), 1234567890L));
        // With no N child the name is "Anonymous", while an N child that reads as null gives "d".
        // For the photo, a missing X and a null X both give "d", and "d" means no image is loaded.
        final String name = snapshot.hasChild("N") ? AppUtil.firstNonNull(snapshot.child("N").getValue(String.class), "d") : "Anonymous";
        String photo = snapshot.hasChild("X") ? AppUtil.firstNonNull(snapshot.child("X").getValue(String.class), "d") : "d";

        final Context context = holder.itemView.getContext();
        holder.userStatus.setText("Since " + friends.getd());
        holder.userName.setText(AppUtil.toTitleCase(name));
        // The image view is touched only when a photo value exists; with "d" it keeps whatever it
        // already showed.
        if (!"d".equals(photo)) {
            // "ref&T=token" is a Storage file, read as the query of a dummy URL; anything else is a short photo URL
            String url = photo.contains("&T=")
                    ? AppUtil.getProfileImageUrl(uid, AppUtil.getUrlParam("http://a.in/?ref=" + photo, "ref"), AppUtil.getUrlParam("http://a.in/?ref=" + photo, "T"), "", "T")
                    : AppUtil.getProfileImageUrl(uid, friends.getR(), friends.getI(), photo, "T");
            // The load uses the application context, so it is not bound to the row's activity.
            // thumbnail(0.5f) shows a half-size version while the full image loads.
            Glide.with(context.getApplicationContext()).load(url).placeholder(R.drawable.webcircle).thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.profileImage);
        }

        // A new listener is set on every data change, replacing the old one, and it captures this
        // snapshot's name and the uid.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked at tap time, so a plan bought after the row was bound takes effect on
                // the next tap.
                if (!AdEligibility.isAdFree()) {
                    // The dialog cannot be cancelled, so the user must pick either Unlock Feature,
                    // which opens Iab, or Later.
                    new MaterialDialog.Builder(context)
                            .title("Premium Feature")
                            .cancelable(false)
                            .theme(Theme.DARK)
                            .content("Recent users are only visible with Ad-Free Plan.\n\nPlease buy our affordable plan to unlock this feature :)")
                            .positiveText("Unlock Feature")
                            .onPositive((dialog, which) -> context.startActivity(new Intent(context, Iab.class)))
                            .negativeText("Later")
                            .show();
                    return;
                }
                // A one-item list whose entry opens ProfileActivity with visitUserId set to this
                // row's uid.
                new AlertDialog.Builder(context)
                        .setItems(new CharSequence[]{AppUtil.firstWord(name) + "'s profile"},
                                (dialog, which) -> context.startActivity(new Intent(context, ProfileActivity.class).putExtra("visitUserId", uid)))
                        .show();
            }
        });
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }
}
