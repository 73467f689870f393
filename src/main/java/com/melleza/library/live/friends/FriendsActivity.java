/*
 * Lists the signed-in user's friends from user_activity/<uid>/friends, ordered by child "N". The
 * rows are bound by a FirebaseUI FirebaseRecyclerAdapter into FriendViewHolder views showing name,
 * a "since" line and a profile photo. onCreate checks sign-in, prepares the list and spinner, then
 * calls loadFriends(null). Each loadFriends call builds a new adapter, installs it on the list and
 * starts it listening. The last adapter stored is stopped in onDestroy.
 */
package com.melleza.library.live.friends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.MainActivity;
import com.melleza.R;
import app.ads.AppUtil;
import com.melleza.library.live.model.Friends;
import app.ads.AdEligibility;

import de.hdodenhof.circleimageview.CircleImageView;

public class FriendsActivity extends AppCompatActivity {


    private Toolbar toolbar;
    private int itemCount = 0;


    private DatabaseReference friendsRef;
    private FirebaseAuth auth;
    String currentUserId;
    private RecyclerView friendList;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private boolean isLoading = false;

    /**
     * Makes the unpaged null branch of loadFriends run only once.
     */
    private boolean hasMore = true;
    private int pageSize = 30;
    private int lastLoadCount = 0;
    private int pageNumber = 1;
    private String nextCursor= "", lastCursor= "";
    private FirebaseRecyclerAdapter<Friends, FriendViewHolder> friendsAdapter;


    /**
     * null with hasMore set queries the whole friends node by "N" with no limit. A non-null value
     * pages from that "N" value, up to pageSize (30) friends. A later null call only hides the
     * spinner and returns.
     */
    private void loadFriends(String message){
        com.firebase.ui.database.FirebaseRecyclerOptions<Friends> options;

        if(message == null && hasMore){
            hasMore = false;
            options = new com.firebase.ui.database.FirebaseRecyclerOptions.Builder<Friends>()
                    .setQuery(friendsRef.orderByChild("N"), Friends.class).build();

        }else if(message != null){

            options = new com.firebase.ui.database.FirebaseRecyclerOptions.Builder<Friends>()
                    .setQuery(friendsRef.orderByChild("N").startAt(message).limitToFirst(pageSize), Friends.class).build();

        }else {
            progressBar.setVisibility(View.GONE);
            return;
        }

        FirebaseRecyclerAdapter<Friends, FriendViewHolder> firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<Friends, FriendViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull FriendViewHolder holder, int position, @NonNull Friends model) {

                // Missing fields fall back to "unknown" and "Anonymous"; the name is also
                // title-cased.
                holder.statusView.setText("since " + AppUtil.<String>firstNonNull(model.getd(), "unknown"));
                // The friend's user id is the key of the snapshot behind this row.
                final String userId = this.getRef(position).getKey();
                final String userName = AppUtil.toTitleCase(AppUtil.<String>firstNonNull(model.getN(), "Anonymous"));
                final String userPhotoUrl;
                if(model.getI() != null)
                    userPhotoUrl = AppUtil.<String>firstNonNull(model.getI(), "d");
                else
                    userPhotoUrl = "d";
                holder.nameView.setText(userName);
                // "d" means no photo, and in that case no image load is started.
                if(!"d".equals(userPhotoUrl)) {
                    if (userPhotoUrl.contains("&T=")) {
                        Glide.with(getApplicationContext())
                                .load(AppUtil.getProfileImageUrl(userId,
                                        AppUtil.getUrlParam("http://a.in/?ref=" + AppUtil.<String>firstNonNull(model.getI(), "d"), "ref"),
                                        AppUtil.getUrlParam("http://a.in/?ref=" + AppUtil.<String>firstNonNull(model.getI(), "d"), "T"), "",
                                        "T")).placeholder(R.drawable.webicsq).thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop().into(holder.profileImage);
                    } else
                        Glide.with(getApplicationContext()).load(AppUtil.getProfileImageUrl(userId, "", "",
                                AppUtil.<String>firstNonNull(model.getI(), "d"), "O")).placeholder(R.drawable.webcircle).thumbnail(0.5f).centerCrop().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.profileImage);
                }

                // "this" here is the anonymous adapter, not the activity.
                holder.itemView.setOnClickListener(new FriendItemClickListener(this,userName,userId));
                // The spinner is hidden as soon as any row binds.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.all_single_profile_display, parent, false);
                return new FriendViewHolder(view);
            }

            @Override
            public void onDataChanged() {
                // Also hidden once the list has loaded with no friends.
                progressBar.setVisibility(View.GONE);
            }
        };
        // The new adapter replaces whatever the list showed; the stored reference is the one
        // onDestroy stops.
        friendList.setAdapter(firebaseRecyclerAdapter);
        firebaseRecyclerAdapter.startListening();
        friendsAdapter = firebaseRecyclerAdapter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is null when onCreate finished early on the signed-out path.
        if (friendsAdapter != null) friendsAdapter.stopListening();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NoActionBar themes are used because the layout's toolbar is installed as the action bar.
        if(AdEligibility.isDarkMode())
            setTheme(R.style.DarkTheme_NoActionBar);
        else
            setTheme(R.style.LightTheme_NoActionBar);
        setContentView(R.layout.activity_friends);

        toolbar = findViewById(R.id.friends_appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Friends List");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        auth = FirebaseAuth.getInstance();
        // A signed-out user clears the shared flag and closes before any database reference is
        // built.
        if(auth.getCurrentUser() == null)
        {
            MainActivity.isSignedIn = false;
            finish();
            return;
        }
        currentUserId = auth.getCurrentUser().getUid();
        friendsRef = FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId).child("friends");

        friendList = findViewById(R.id.friendList);
        friendList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        friendList.setLayoutManager(layoutManager);

        progressBar = findViewById(R.id.uploadIndicator);
        progressBar.setVisibility(View.VISIBLE);
        loadFriends(null);

    }


    /**
     * Looks up the row views from all_single_profile_display once per inflated row, so binding
     * does not repeat findViewById.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        TextView statusView;
        CircleImageView profileImage;
        ImageView activeIcon;

        public FriendViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.all_user_name);
            statusView = itemView.findViewById(R.id.all_user_status);
            profileImage = itemView.findViewById(R.id.all_user_profile_img);
            activeIcon = (ImageView) itemView.findViewById(R.id.activeIcon);
        }
    }
}
