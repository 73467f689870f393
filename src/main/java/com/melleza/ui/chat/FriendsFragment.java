/*
 * Shows the signed-in user's friends as a Firebase-backed list, with one row per entry under
 * user_activity/<uid>/friends and the friend's name, photo and active flag read live from
 * users/<friendId>. onCreateView checks sign-in, builds the query and adds a scroll listener that
 * offers the full friends screen in a Snackbar. onStart builds and starts a new
 * FirebaseRecyclerAdapter over that query, and onStop stops it. Tapping a row opens a dialog with
 * the friend's picture and buttons that open the profile or chat activity. Each button passes the
 * friend's key as visitUserId.
 */
package com.melleza.ui.chat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.activity.chat.ChatActivity;
import com.melleza.library.live.friends.FriendsActivity;
import com.melleza.activity.chat.ProfileActivity;
import com.melleza.model.chat.Friends;
import de.hdodenhof.circleimageview.CircleImageView;

import com.melleza.utils.MyApplication;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.ads.AppUtil;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class FriendsFragment extends Fragment {

    private RecyclerView recyclerView;
    private DatabaseReference friendsRef, usersRef;
    private FirebaseAuth auth;
    private View rootView;

    /**
     * Current user's uid. It is set only after the sign-in check passes and is used as the path
     * segment of the friends node.
     */
    String userId;
    /**
     * Keeps the Snackbar from showing again on every scroll event. The scroll listener sets it
     * when the Snackbar is shown and clears it when the first visible position reaches 2.
     */
    private boolean snackbarShown = false;
    /**
     * Stays null when no user is signed in, because onCreateView returns before building it;
     * onStart relies on that.
     */
    Query friendsQuery;
    /**
     * Adapter created by the latest onStart, kept so onStop can stop the same instance that was
     * started.
     */
    private FirebaseRecyclerAdapter<Friends, FriendViewHolder> startedAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_friends, container, false);

        recyclerView = rootView.findViewById(R.id.friendsfragList);
        recyclerView.setHasFixedSize(true);

        auth = FirebaseAuth.getInstance();
        // With no signed-in user, the sign-in flag is cleared and the host activity is finished.
        // The inflated view is returned with no adapter or query, so onStart later skips the list
        // setup.
        if (auth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            getActivity().finish();
            return rootView;
        }
        userId = auth.getCurrentUser().getUid();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Together these two settings reverse the on-screen order of the query results, which the
        // query returns ascending by "d".
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);

        recyclerView.setLayoutManager(layoutManager);

        // Falls back to 20 when MainActivity.friendsDisplayLimit is not a number; null also throws
        // NumberFormatException and lands here.
        int limit = 20;
        try { limit = Integer.parseInt(MainActivity.friendsDisplayLimit); } catch (NumberFormatException e) { }


        friendsRef = FirebaseDatabase.getInstance().getReference().child("user_activity").child(userId).child("friends");
        // Orders the friend entries by their "d" child and keeps only the last limit of them. With
        // the default limit of 20, the 20 entries with the highest "d" values are listed.
        friendsQuery = friendsRef.orderByChild("d").limitToLast(limit);
        usersRef = FirebaseDatabase.getInstance().getReference().child("users");

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // The offer appears only when at least 15 rows are laid out, the first visible
                // position is 0 and no offer is already pending. After that it cannot reappear
                // until the list is scrolled so position 2 is first visible.
                if (!snackbarShown && visibleItemCount >= 15 && pastVisibleItems == 0) {
                    snackbarShown = true;
                    // The Snackbar is anchored to a view in the hosting activity, so this assumes
                    // the fragment sits in a layout that contains tabs_pager.
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.tabs_pager), "NameWise Friend List?", Snackbar.LENGTH_LONG);
                    snackbar.setAction("ShowMe", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent chatIntent = new Intent(getContext(), FriendsActivity.class);
                            // New screens open only while MainActivity.isSignedIn is set. The other
                            // click handlers follow the same rule.
                            if (MainActivity.isSignedIn) {
                                startActivity(chatIntent);
                            }
                        }
                    });
                    snackbar.show();
                }
                if (pastVisibleItems == 2) {
                    snackbarShown = false;
                }
            }
        });

        return rootView;
    }

    /**
     * Every start builds a new adapter, attaches it, and starts listening; onStop stops it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // No query means onCreateView bailed out for a signed-out user, so there is nothing to
        // listen to.
        if (friendsQuery == null) return;
        setupFriendsList();
    }

    private void setupFriendsList() {

        FirebaseRecyclerOptions<Friends> options = new FirebaseRecyclerOptions.Builder<Friends>()
                .setQuery(friendsQuery, Friends.class)
                .build();

        // Binds each friend entry: its own "d" value gives the "since" text, and its database key
        // is the friend's user id, used to read that user's record.
        FirebaseRecyclerAdapter<Friends, FriendViewHolder> friendsAdapter = new FirebaseRecyclerAdapter<Friends, FriendViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final FriendViewHolder holder, final int i, @NonNull Friends model) {
                // A missing "d" yields "since unknown". The dialog reuses this string as "Friends
                // since unknown".
                final String sinceDate = "since " + AppUtil.firstNonNull(model.getd(), "unknown");

                holder.statusView.setText(sinceDate);

                final String visitUserId = getRef(i).getKey();
                // The tag records which model this row currently shows, so the asynchronous user
                // lookup below can tell whether the row has been reused.
                holder.itemView.setTag(model);

                // addValueEventListener keeps calling back on every later change to that user
                // node, not just once, so the row refreshes while the listener lives.
                usersRef.child(visitUserId).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A row bound again since then belongs to another friend.
                        if (holder.itemView.getTag() != model) return;
                        // A user record without "N" is shown as "anonymous" before title-casing.
                        String userName = AppUtil.firstNonNull(dataSnapshot.child("N").getValue(String.class), "anonymous");
                        userName = AppUtil.toTitleCase(userName);

                        // "d" marks a missing image part, and the image is loaded only when
                        // thumbToken is not "d". A missing R defaults to "0" instead.
                        String thumbToken = dataSnapshot.hasChild("I") ? AppUtil.firstNonNull(dataSnapshot.child("I").getValue(String.class), "d") : "d";
                        String originalRef = dataSnapshot.hasChild("X") ? AppUtil.firstNonNull(dataSnapshot.child("X").getValue().toString(), "d") : "d";
                        String fileName = dataSnapshot.hasChild("R") ? AppUtil.firstNonNull(dataSnapshot.child("R").getValue().toString(), "d") : "0";
                        String active = "";
                        // Reads "A" as a number first. For a number like 5 the text is "5", which
                        // has no "T", so the icon stays hidden. A string value fails the Long
                        // conversion, and a missing value gives null and then a
                        // NullPointerException. Both cases land in the catch, which reads "A" as a
                        // String. A missing "A" therefore becomes "T" and shows the icon.
                        try {
                            active = AppUtil.firstNonNull(dataSnapshot.child("A").getValue(Long.class).toString(), "0");
                        } catch (Exception e) {System.out.println(e);
                            active =  AppUtil.firstNonNull(dataSnapshot.child("A").getValue(String.class), "T");
                        }

                        // The icon is reset before the branch because rows are recycled and may
                        // still show the previous friend's state.
                        holder.activeIcon.setVisibility(View.GONE);
                        if (active.contains("T")) {
                            holder.activeIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.activeIcon.setVisibility(View.GONE);
                        }

                        // Copies into finals so the click listeners below can capture them.
                        // userName is reassigned above, so it is not effectively final itself.
                        final String name = userName;
                        final String finalThumbToken = thumbToken;
                        final String finalOriginalRef = originalRef;
                        final String finalFileName = fileName;

                        holder.nameView.setText(userName);

                        // Clearing any pending Glide load keeps an earlier friend's image from
                        // landing in this recycled view. The placeholder is then set for friends
                        // with no image.
                        Glide.with(MyApplication.getInstance()).clear(holder.profileImage);
                        holder.profileImage.setImageResource(R.drawable.webcircle);
                        if (!"d".equals(thumbToken)) {
                            Glide.with(MyApplication.getInstance())
                                    .load(AppUtil.getProfileImageUrl(visitUserId, fileName, thumbToken, originalRef, "T")).placeholder(R.drawable.webcircle).thumbnail(0.5f).centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.profileImage);
                        }

                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A new dialog is built on every tap. requireContext throws if the
                                // fragment is no longer attached when the click arrives.
                                final Dialog dialog = new Dialog(requireContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_header_polygon);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setCancelable(true);

                                TextView userName = (TextView) dialog.findViewById(R.id.reqUserName);
                                userName.setText(name);
                                TextView userTagline = (TextView) dialog.findViewById(R.id.reqUserTagline);
                                userTagline.setText("Friends " + sinceDate);
                                ImageView userImg = (ImageView) dialog.findViewById(R.id.reqUserImg);
                                Button cancelButton = (Button) dialog.findViewById(R.id.bt_reject);
                                // The layout's reject button is hidden, leaving only the profile
                                // and chat actions.
                                cancelButton.setVisibility(View.GONE);

                                        // Same image URL as the row, with a RoundedCorners(25) and a
                                        // transition added for the dialog.
                                        Glide.with(MyApplication.getInstance())
                                                .load(AppUtil.getProfileImageUrl(visitUserId, finalFileName, finalThumbToken, finalOriginalRef, "T")).placeholder(R.drawable.webcircle).thumbnail(0.5f).centerCrop()
                                                .transition(DrawableTransitionOptions.withCrossFade()) .transform(new RoundedCorners(25))
                                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                .into(userImg);


                                Button profileButton = (Button) dialog.findViewById(R.id.bt_profile);
                                profileButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent profileIntent = new Intent(getContext(), ProfileActivity.class);
                                        profileIntent.putExtra("visitUserId", visitUserId);
                                        if (MainActivity.isSignedIn)
                                            startActivity(profileIntent);
                                        // The dialog closes whether or not the activity was
                                        // started.
                                        dialog.dismiss();
                                    }
                                });

                                Button chatButton = (Button) dialog.findViewById(R.id.bt_accept);
                                chatButton.setText("Discussion");
                                chatButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The chat screen receives both the friend's uid and the
                                        // display name already title-cased for the row.
                                        Intent chatIntent = new Intent(getContext(), ChatActivity.class);
                                        chatIntent.putExtra("visitUserId", visitUserId);
                                        chatIntent.putExtra("userName", name);
                                        if (MainActivity.isSignedIn)
                                            startActivity(chatIntent);
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                            }
                        });
                    }
                });
            }

            @NonNull
            @Override
            public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {


                // Every row uses the same layout regardless of view type.
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_all_single_profile_display, viewGroup, false);
                FriendViewHolder viewHolder = new FriendViewHolder(v);

                return viewHolder;

            }
        };

        // The new adapter replaces any earlier one on the RecyclerView. The earlier one was
        // already stopped in onStop, so only this one listens to the query.
        recyclerView.setAdapter(friendsAdapter);
        friendsAdapter.startListening();
        // Saved only after startListening, so onStop stops exactly the adapter that is active.
        startedAdapter = friendsAdapter;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (startedAdapter != null) startedAdapter.stopListening();
    }


    /**
     * Holds the four row views, looked up once when the row layout is inflated so that each bind
     * only sets text, images and visibility.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {

        TextView statusView;
        public TextView nameView;
        CircleImageView profileImage;
        ImageView activeIcon;

        public FriendViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.all_user_name);
            statusView = itemView.findViewById(R.id.all_user_status);
            profileImage = itemView.findViewById(R.id.all_user_profile_img);
            activeIcon = itemView.findViewById(R.id.activeIcon);

        }
    }
}
