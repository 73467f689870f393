/*
 * Shows the signed-in user's chats from Firebase Realtime Database, read from
 * user_activity/<uid>/chats_list. onCreateView builds a query that orders entries by child "l" and
 * keeps the last N, and sets up a reversed list; when nobody is signed in it finishes the host
 * activity and leaves the query null. onStart wraps the query in a FirebaseRecyclerAdapter and
 * starts listening, and onStop stops it. For each row, the entry's key is looked up under
 * users/<key>, and that record fills the name, avatar, online dot and status line. The key also
 * decides whether a tap opens GroupActivity or ChatActivity.
 */
package app.social.fragments;

import com.afollestad.materialdialogs.MaterialDialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AppUtil;
import app.ads.LastSeenFormatter;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.activity.chat.ChatActivity;
import com.melleza.activity.chat.GroupActivity;
import com.melleza.model.chat.ChatsList;
import de.hdodenhof.circleimageview.CircleImageView;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.firebase.ui.auth.AuthUI;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ChatsFragment extends Fragment {

    /**
     * Inflated layout, kept so onCreateView can return it on both the signed-in path and the
     * early-exit path.
     */
    private View rootView;
    private RecyclerView chatList;
    private FirebaseAuth auth;
    private String userId;
    /**
     * Dismissed at the end of onStart when it is not null; nothing in this class assigns it.
     */
    MaterialDialog progressDialog = null;

    /**
     * Root of the per-user records; each row reads the child named by its chat key.
     */
    private DatabaseReference usersRef;
    private DatabaseReference userChatsRef;
    /**
     * Stays null when onCreateView exits early for a signed-out user, and onStart checks for that.
     */
    Query chatQuery;
    /**
     * Kept so onStop can stop the adapter that the latest onStart created.
     */
    private FirebaseRecyclerAdapter<ChatsList, ChatViewHolder> chatsAdapter;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_chats, container, false);
        chatList = rootView.findViewById(R.id.chatList);


        auth = FirebaseAuth.getInstance();
        // Without a user there is no uid to build paths from, so the activity is finished and no
        // query is created.
        if (auth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            getActivity().finish();
            return rootView;
        }
        userId = auth.getCurrentUser().getUid();
        usersRef = FirebaseDatabase.getInstance().getReference().child("users");
        userChatsRef = FirebaseDatabase.getInstance().getReference().child("user_activity").child(userId).child("chats_list");

        // Falls back to 50 whenever the shared setting is not a parseable integer, null included,
        // because Integer.parseInt throws NumberFormatException for both. For example, "25" gives
        // 25 and "abc" gives 50.
        int limit = 50;
        try {
            limit = Integer.parseInt(MainActivity.chatsDisplayLimit);
        } catch (NumberFormatException ignored) {}

        // orderByChild sorts ascending by "l", and limitToLast keeps the entries with the largest
        // "l" values. With a limit of 50 and 80 chats, the 50 highest-"l" chats are loaded, lowest
        // first.
        chatQuery = userChatsRef.orderByChild("l").limitToLast(limit);

        chatList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        // Reverse layout draws the adapter's last item, the one with the largest "l", at the top.
        // Stacking from the end keeps the list anchored there.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        chatList.setLayoutManager(linearLayoutManager);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Null only after the signed-out early return in onCreateView, so no adapter is built in
        // that case.
        if (chatQuery == null) return;

        FirebaseRecyclerOptions<ChatsList> options = new FirebaseRecyclerOptions.Builder<ChatsList>().setQuery(chatQuery, ChatsList.class)
                .build();

        // A new adapter is created on every onStart, and its listening is bracketed by onStop.
        FirebaseRecyclerAdapter<ChatsList, ChatViewHolder> firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<ChatsList, ChatViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull ChatViewHolder chatViewHolder, int i, @NonNull ChatsList chatsList) {
                bindChat(chatViewHolder, i, chatsList);
            }

            protected void bindChat(@NonNull ChatViewHolder holder, int i, @NonNull ChatsList chatsList) {
                // The child key under chats_list. The code uses it as the users/ key to look up,
                // as the id passed to the chat screens, and for the group test.
                final String key = getRef(i).getKey();
                // The model object is stored as the tag so the async callback below can check by
                // identity that the row still shows this chat.
                holder.itemView.setTag(chatsList);

                // A non-null getn() marks the chat with the new-message icon, and further down its
                // text replaces the status line.
                if (chatsList.getn() != null){
                    holder.newMsgImage.setVisibility(View.VISIBLE);
                } else {
                    holder.newMsgImage.setVisibility(View.GONE);
                }

                // A value listener fires with the current record and again on each later change,
                // so the row follows live updates of that user.
                usersRef.child(key).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A row bound again since then belongs to another chat.
                        if (holder.itemView.getTag() != chatsList) return;
                        // Only an existing users entry fills the row. Without one, the name, status
                        // and click handler a recycled row had are cleared.
                        if (snapshot.exists()) {
                            // "T" is the title; only a group row uses it, as a prefix before the
                            // name. It defaults to "d".
                            final String title = (String) AppUtil.firstNonNull((String) snapshot.child("T").getValue(String.class), "d");
                            final String displayName = AppUtil.toTitleCase((String) AppUtil.firstNonNull((String) snapshot.child("N").getValue(String.class), "anonymous"));
                            // "d" means no picture. The Glide load below runs only when this is
                            // not "d".
                            String thumbImage = "d";
                            if (snapshot.hasChild("I")){
                                thumbImage = (String) snapshot.child("I").getValue(String.class);
                            }
                            String thumbImageUpdated = "d";
                            if (snapshot.hasChild("X")){
                                // toString accepts the value whatever its stored type, so numbers
                                // and strings both work.
                                thumbImageUpdated = AppUtil.firstNonNull(snapshot.child("X").getValue().toString(), "d");
                            }
                            // Defaults to "0" when "R" is absent; "d" is used only when "R" exists
                            // but converts to null.
                            String photoFileName = "0";
                            if (snapshot.hasChild("R")){
                                photoFileName = AppUtil.firstNonNull(snapshot.child("R").getValue().toString(), "d");
                            }
                            // "A" holds a last-seen timestamp, or a value containing "T" while the user is online
                            String userActiveStatus = "0";
                            if (snapshot.hasChild("A")){
                                // Tries "A" as a Long first, so a numeric value such as 12345
                                // becomes "12345". If the value is not a number, the read throws
                                // and the string fallback below runs, which gives "T" when the
                                // value is null.
                                try {
                                    userActiveStatus = (String) AppUtil.firstNonNull(((Long) snapshot.child("A").getValue(Long.class)).toString(), "0");
                                } catch (Exception e) {
                                    userActiveStatus = (String) AppUtil.firstNonNull((String) snapshot.child("A").getValue(String.class), "T");
                                }
                            }

                            // Cancels any Glide request still pending for this recycled view, then
                            // resets to the default drawable, so an earlier row's picture cannot
                            // land here.
                            com.bumptech.glide.Glide.with(AuthUI.getApplicationContext()).clear(holder.profileImage);
                            holder.profileImage.setImageResource(R.drawable.webcircle);
                            if (!"d".equals(thumbImage)) {
                                com.bumptech.glide.Glide.with(AuthUI.getApplicationContext())
                                        .load(AppUtil.getProfileImageUrl(key, photoFileName, thumbImage, thumbImageUpdated, "T"))
                                        .placeholder(R.drawable.webcircle)
                                        .thumbnail(0.5f)
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .clone()
                                        .into(holder.profileImage);
                            }

                            // Short keys containing "ncert_" are group chats
                            if (key.length()>13 || !key.contains("ncert_") || "ncert_users".equals(key)){
                                // Examples: a 28-character uid or "ncert_users" shows only the
                                // name; "ncert_abc" (9 characters) shows "<title>: <name>".
                                holder.nameView.setText(displayName);
                            } else {
                                holder.nameView.setText(title + ": " + displayName);
                            }

                            // Hidden first, then shown again only in the online branch, so a
                            // recycled row never keeps an earlier user's dot.
                            holder.activeIcon.setVisibility(View.GONE);
                            if (userActiveStatus.contains("T")){
                                // The pending new-message text takes priority over "online" as the
                                // status line.
                                if (chatsList.getn() != null){
                                    holder.statusView.setText(chatsList.getn());
                                } else {
                                    holder.statusView.setText("online");
                                }
                                holder.activeIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.activeIcon.setVisibility(View.GONE);
                                if (chatsList.getn() != null){
                                    holder.statusView.setText(chatsList.getn());
                                } else {
                                    LastSeenFormatter timeAgo = new LastSeenFormatter();
                                    // The status string is parsed as a number here, since the
                                    // online branch has already taken every value containing "T".
                                    // When the formatter returns null, the status line keeps its
                                    // previous text.
                                    String lastSeen = LastSeenFormatter.formatLastSeen(Long.parseLong(userActiveStatus), getContext());
                                    if (lastSeen != null) {
                                        holder.statusView.setText(lastSeen);
                                    }
                                }
                            }

                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent chatIntent = new Intent();
                                    // Same group test as the naming above, except that
                                    // "ncert_users" also opens GroupActivity, and there it gets
                                    // the plain name without a title prefix.
                                    if (key.length()<=13 && key.contains("ncert_")){
                                        chatIntent.setClass(getContext(), GroupActivity.class);
                                        if (!"ncert_users".equals(key)) {
                                            chatIntent.putExtra("userName", title + ": " + displayName);
                                        } else {
                                            chatIntent.putExtra("userName", displayName);
                                        }
                                    } else {
                                        chatIntent.setClass(getContext(), ChatActivity.class);
                                        chatIntent.putExtra("userName", displayName);
                                    }
                                    // Every target activity gets the key as visitUserId and empty
                                    // bID and cID extras.
                                    chatIntent.putExtra("visitUserId", key);
                                    chatIntent.putExtra("bID", "");
                                    chatIntent.putExtra("cID", "");

                                    // The intent is only started while the shared signed-in flag
                                    // is true; otherwise the tap does nothing.
                                    if (MainActivity.isSignedIn) {
                                        startActivity(chatIntent);
                                    }
                                }
                            });
                        } else {
                            holder.nameView.setText("");
                            holder.statusView.setText("");
                            holder.itemView.setOnClickListener(null);
                        }
                    }
                });
            }

            @NonNull
            @Override
            public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The same row layout as the friends list; the holder below binds its views by id.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_all_single_profile_display, parent,false);
                return new ChatViewHolder(view);
            }
        };

        // The adapter is attached before startListening, so rows bind into this list as soon as
        // data arrives.
        chatList.setAdapter(firebaseRecyclerAdapter);
        firebaseRecyclerAdapter.startListening();
        chatsAdapter = firebaseRecyclerAdapter;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null when onStart returned early because there was no query.
        if (chatsAdapter != null) chatsAdapter.stopListening();
    }

    /**
     * Caches the row's views once per inflated layout so each bind avoids findViewById calls.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView statusView;
        CircleImageView profileImage;
        ImageView newMsgImage;
        ImageView activeIcon;

        public ChatViewHolder(@NonNull View view) {
            super(view);

            nameView = view.findViewById(R.id.all_user_name);
            profileImage = view.findViewById(R.id.all_user_profile_img);
            statusView = view.findViewById(R.id.all_user_status);
            newMsgImage = view.findViewById(R.id.newMsgImg);
            activeIcon = view.findViewById(R.id.activeIcon);

        }
    }

}
