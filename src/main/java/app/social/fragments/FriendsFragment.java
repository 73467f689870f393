/*
 * Shows the signed-in user's friends from user_activity/<uid>/friends, ordered by child "d" and
 * limited to the last N entries. Each row shows "since <d>" at once, then reads users/<key> for
 * the name, avatar and online dot. Tapping a row opens a dialog whose buttons launch
 * ProfileActivity or ChatActivity. A scroll listener offers a snackbar linking to FriendsActivity.
 * As in the chats list, onCreateView builds the query or exits when signed out, onStart builds and
 * starts the adapter, and onStop stops it.
 */
package app.social.fragments;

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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AppUtil;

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

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.firebase.ui.auth.AuthUI;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class FriendsFragment extends Fragment {

    private View rootView;
    private RecyclerView friendsList;
    private DatabaseReference friendsRef;
    private DatabaseReference usersRef;
    private FirebaseAuth auth;
    /**
     * Set when the snackbar appears and cleared once the list scrolls so that position 2 is first
     * visible, which allows one offer per return to the top.
     */
    private boolean snackbarShown = false;

    String userId;
    /**
     * Null after a signed-out early return, and onStart checks for that before loading.
     */
    Query friendsQuery;
    /**
     * Kept so onStop can stop the adapter that loadFriends created last.
     */
    private FirebaseRecyclerAdapter<Friends, FriendViewHolder> friendsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        friendsList = rootView.findViewById(R.id.friendsfragList);
        friendsList.setHasFixedSize(true);

        auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            getActivity().finish();
            return rootView;
        }
        userId = auth.getCurrentUser().getUid();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);

        friendsList.setLayoutManager(linearLayoutManager);
        friendsRef = FirebaseDatabase.getInstance().getReference().child("user_activity").child(userId).child("friends");

        // Defaults to 20 when friendsDisplayLimit is null or not an integer; "35" gives 35 and ""
        // gives 20.
        int limit = 20;
        try {
            limit = Integer.parseInt(MainActivity.friendsDisplayLimit);
        } catch (NumberFormatException ignored) {}

        // Ascending by "d" with limitToLast keeps the entries with the largest "d" values; the
        // reversed layout above shows the last of them at the top.
        friendsQuery = friendsRef.orderByChild("d").limitToLast(limit);
        usersRef = FirebaseDatabase.getInstance().getReference().child("users");

        friendsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // getChildCount counts laid-out child views, not adapter items. So the offer needs
                // at least 15 rows on screen at once, plus position 0 visible.
                int childCount = linearLayoutManager.getChildCount();
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // Offer the name-sorted list once per return to the top of a long list
                if (!snackbarShown && childCount >= 15 && firstVisibleItem == 0) {
                    snackbarShown = true;
                    // Anchored to the host activity's tabs_pager view, so it needs that view in
                    // the activity layout.
                    Snackbar snackbar = com.google.android.material.snackbar.Snackbar.make(getActivity().findViewById(R.id.tabs_pager), "NameWise Friend List?", Snackbar.LENGTH_LONG);
                    snackbar.setAction("ShowMe", new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Intent chatIntent = new Intent(getContext(), FriendsActivity.class);
                            if (MainActivity.isSignedIn) {
                                startActivity(chatIntent);
                            }

                        }
                    }).show();
                }
                // Scrolling down until position 2 is first visible re-arms the offer for the next
                // time the top is reached.
                if (firstVisibleItem == 2) {
                    snackbarShown = false;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (friendsQuery == null) return;
        // Builds a new adapter on each start; onStop stops it.
        loadFriends();
    }

    private void loadFriends() {
        FirebaseRecyclerOptions<Friends> options = new FirebaseRecyclerOptions.Builder<Friends>().setQuery(friendsQuery, Friends.class).build();

        FirebaseRecyclerAdapter<Friends, FriendViewHolder> adapter = new FirebaseRecyclerAdapter<Friends, FriendViewHolder>(options) {
            @Override
            protected void onBindViewHolder(FriendViewHolder holder, int position, Friends friends) {
                bindFriend(holder, position, friends);
            }

            protected void bindFriend(FriendViewHolder holder, int position, Friends friends) {
                // Set before the async lookup so the row shows "since …" immediately; a null d
                // gives "since unknown". The same text is reused in the dialog.
                final String sinceText = "since " + (String) AppUtil.firstNonNull(friends.getd(), "unknown");
                holder.statusView.setText(sinceText);

                // The friends child key, used as the uid for users/, the profile screen and the
                // chat screen.
                final String uid = getRef(position).getKey();
                // The identity tag the callback below compares against, so a recycled row ignores
                // results meant for an earlier friend.
                holder.itemView.setTag(friends);

                usersRef.child(uid).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A row bound again since then belongs to another friend.
                        if (holder.itemView.getTag() != friends) return;
                        // There is no exists check here, so a missing users record still fills the
                        // row; a null "N" becomes "anonymous" before title-casing.
                        final String name = AppUtil.toTitleCase((String) AppUtil.firstNonNull((String) snapshot.child("N").getValue(String.class), "anonymous"));
                        String thumbImage = "d";
                        if (snapshot.hasChild("I")){
                            // A null "I" is treated like an absent one ("d"), so no picture is
                            // loaded.
                            thumbImage = (String) AppUtil.firstNonNull((String) snapshot.child("I").getValue(String.class), "d");
                        }

                        String thumbImageUpdated = "d";
                        if (snapshot.hasChild("X")){
                            thumbImageUpdated = AppUtil.firstNonNull(snapshot.child("X").getValue().toString(), "d");
                        }

                        String photoFileName = "0";
                        if (snapshot.hasChild("R")){
                            // "0" when "R" is absent, "d" only when it exists but converts to
                            // null.
                            photoFileName = AppUtil.firstNonNull(snapshot.child("R").getValue().toString(), "d");
                        }

                        String userActiveStatus = "0";
                        try {
                            // Unlike the chats list, there is no hasChild check. When "A" is
                            // absent, the Long read gives null and toString throws, so the
                            // fallback runs and yields "T", which shows the dot.
                            userActiveStatus = (String) AppUtil.firstNonNull(((Long) snapshot.child("A").getValue(Long.class)).toString(), "0");
                        } catch (Exception e) {
                            System.out.println(e);
                            userActiveStatus = (String) AppUtil.firstNonNull((String) snapshot.child("A").getValue(String.class), "T");
                        }

                        // Only the dot reflects presence here; the status line keeps the "since"
                        // text.
                        holder.activeIcon.setVisibility(View.GONE);
                        if (userActiveStatus.contains("T")) {
                            holder.activeIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.activeIcon.setVisibility(View.GONE);
                        }

                        holder.nameView.setText(name);
                        // Cancels any pending load for this recycled view and resets it to the
                        // default drawable before a new picture is requested.
                        com.bumptech.glide.Glide.with(AuthUI.getApplicationContext()).clear(holder.profileImage);
                        holder.profileImage.setImageResource(R.drawable.webcircle);
                        if (!"d".equals(thumbImage)) {
                            com.bumptech.glide.Glide.with(AuthUI.getApplicationContext())
                                    .load(AppUtil.getProfileImageUrl(uid, photoFileName, thumbImage, thumbImageUpdated, "T"))
                                    .placeholder(R.drawable.webcircle)
                                    .thumbnail(0.5f)
                                    .clone()
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.profileImage);
                        }
                        // Final copies of the reassigned locals, so the click listener's inner
                        // class can capture them.
                        final String photoFileName1 = photoFileName;
                        final String thumbImage1 = thumbImage;
                        final String thumbImageUpdated1 = thumbImageUpdated;

                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A new dialog is built on every tap from the shared
                                // dialog_header_polygon layout; the reject button is hidden and
                                // the accept button is relabelled.
                                final  Dialog dialog = new Dialog(requireContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_header_polygon);
                                // A transparent window background lets the layout's own shape show
                                // instead of the default dialog frame.
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setCancelable(true);

                                TextView reqUserName = dialog.findViewById(R.id.reqUserName);
                                reqUserName.setText(name);

                                TextView reqUserTagline = dialog.findViewById(R.id.reqUserTagline);
                                reqUserTagline.setText("Friends " + sinceText);

                                ImageView reqUserImg = dialog.findViewById(R.id.reqUserImg);

                                Button bt_reject = dialog.findViewById(R.id.bt_reject);
                                bt_reject.setVisibility(View.GONE);
                                // Loads the same profile URL as the row, with a cross-fade and
                                // 25-pixel rounded corners.
                                com.bumptech.glide.Glide.with(AuthUI.getApplicationContext())
                                        .load(AppUtil.getProfileImageUrl(uid, photoFileName1, thumbImage1, thumbImageUpdated1, "T"))
                                        .placeholder(R.drawable.webcircle)
                                        .thumbnail(0.5f)
                                        .clone()
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .transform(new RoundedCorners(25))
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .into(reqUserImg);

                                Button bt_profile = dialog.findViewById(R.id.bt_profile);
                                bt_profile.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent profileIntent = new Intent(getContext(), ProfileActivity.class);
                                        profileIntent.putExtra("visitUserId", uid);
                                        if (MainActivity.isSignedIn) {
                                            startActivity(profileIntent);
                                        }
                                        // The dialog closes whether or not the activity was
                                        // started.
                                        dialog.dismiss();
                                    }
                                });

                                Button bt_accept = dialog.findViewById(R.id.bt_accept);
                                bt_accept.setText("Discussion");
                                bt_accept.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent chatIntent = new Intent(getContext(), ChatActivity.class);
                                        chatIntent.putExtra("visitUserId", uid);
                                        // ChatActivity gets the displayed name along with the uid,
                                        // matching what the chats list sends for a one-to-one
                                        // chat.
                                        chatIntent.putExtra("userName", name);
                                        if (MainActivity.isSignedIn) {
                                            startActivity(chatIntent);
                                        }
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
            public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The same row layout as the chats list, without the new-message icon.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_all_single_profile_display, parent, false);
                return new FriendViewHolder(view);
            }
        };

        // The adapter is attached before startListening so results bind into this list.
        friendsList.setAdapter(adapter);
        adapter.startListening();
        friendsAdapter = adapter;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null when onStart returned early without a query.
        if (friendsAdapter != null) friendsAdapter.stopListening();
    }

    /**
     * Caches the row's views once per inflated layout; unlike ChatViewHolder, it has no
     * new-message icon field.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        TextView statusView;
        CircleImageView profileImage;
        ImageView activeIcon;

        public FriendViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.all_user_name);
            statusView = view.findViewById(R.id.all_user_status);
            profileImage = view.findViewById(R.id.all_user_profile_img);
            activeIcon = view.findViewById(R.id.activeIcon);
        }
    }


}
