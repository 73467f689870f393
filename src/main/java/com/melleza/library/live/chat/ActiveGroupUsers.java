/*
 * Shows a signed-in user the active users under one group key, read from the realtime database
 * node groups/active_users/<target> ordered by child t, with each row's profile read separately
 * from users/<key>. onCreate applies the theme, checks sign-in, takes the target key from the
 * intent and sets up a reversed list before calling loadUsers once with null. loadUsers builds a
 * FirebaseUI adapter over one query page and installs it on the list. Each bound row starts a
 * one-shot read that is handed to UserDataListener together with the adapter and holder.
 * UserViewHolder only caches the row views.
 */
package com.melleza.library.live.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.model.chat.Friends;
import app.ads.AdEligibility;

import de.hdodenhof.circleimageview.CircleImageView;

public class ActiveGroupUsers extends AppCompatActivity {

    private androidx.appcompat.widget.Toolbar toolbar;
    private RecyclerView friendList;
    private DatabaseReference activeUsersRef, usersRef;
    private FirebaseAuth firebaseAuth;
    String currentUid;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private int itemCount = 0;
    private boolean isLoading = false;
    /**
     * Lets the limitToLast first-page query run only once; any later call with null just hides the
     * progress bar.
     */
    private boolean isFirstPage = true;
    private int pageLimit =30;
    private int totalUsers = 0;
    private int currentPage = 1;
    private String nextKey = "", lastKey = "";
    /**
     * Group key used when the intent carries no visitUserId extra.
     */
    private String targetUserId = "ncert_users";
    Boolean isNightMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView so the inflated views pick it up.
        if (AdEligibility.isDarkMode())
            setTheme(R.style.DarkTheme_NoActionBar);
        else
            setTheme(R.style.LightTheme_NoActionBar);

        setContentView(R.layout.activity_friends);

        toolbar = (Toolbar) findViewById(R.id.friends_appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Recent Users");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Holds the ad-free flag, which loadUsers uses to size the first page.
        isNightMode = AdEligibility.isAdFree();

        firebaseAuth = FirebaseAuth.getInstance();

        // Without a signed-in user there is no uid, so the screen records the signed-out state and
        // closes before touching the database.
        if(firebaseAuth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            finish();
            return;
        }

        currentUid = firebaseAuth.getCurrentUser().getUid();

        if(getIntent().getExtras() != null && getIntent().getExtras().get("visitUserId") != null)
            targetUserId = getIntent().getExtras().get("visitUserId").toString();

        usersRef = FirebaseDatabase.getInstance().getReference().child("users");
        activeUsersRef = FirebaseDatabase.getInstance().getReference().child("groups").child("active_users").child(targetUserId);

        friendList = (RecyclerView) findViewById(R.id.friendList);
        friendList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // With reverse layout, the last adapter item is drawn at the top, and that item has the
        // highest t in the ascending query.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        friendList.setLayoutManager(layoutManager);

        progressBar = (ProgressBar) findViewById(R.id.uploadIndicator);
        progressBar.setVisibility(View.VISIBLE);
        loadUsers(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Called after finish so this back-navigation animation replaces the default exit
                // transition.
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * last is a t value to start from, and null asks for the first page. Each call that gets past
     * the early return builds a new adapter that replaces the previous one on the list.
     */
    private void loadUsers(String last) {

        FirebaseRecyclerOptions<Friends> options;
        if(last == null && isFirstPage) {

            isFirstPage = false;
            // This local size applies to the first page only: 20 rows for an ad-free user, otherwise 10.
            int pageLimit =  isNightMode ? 20: 10;
            FirebaseRecyclerOptions.Builder<Friends> builder = new FirebaseRecyclerOptions.Builder<Friends>();
            builder.setQuery(activeUsersRef.orderByChild("t").limitToLast(pageLimit), Friends.class);
            options = builder.build();

        } else {

            if(last == null) {

                progressBar.setVisibility(View.GONE);
                return;
            }

            FirebaseRecyclerOptions.Builder<Friends> builder = new FirebaseRecyclerOptions.Builder<Friends>();
            // Later pages read 10 entries whose t is at or after last. For example, startAt(50)
            // returns the first ten rows with t of 50 or more.
            builder.setQuery(activeUsersRef.orderByChild("t").startAt(last).limitToFirst(10), Friends.class);
            options = builder.build();
        }

        FirebaseRecyclerAdapter<Friends, UserViewHolder> adapter =
                new FirebaseRecyclerAdapter<Friends, UserViewHolder>(options) {
                    @Override
                    protected void onBindViewHolder(final UserViewHolder holder, int position, final Friends friends) {

                        final String usersIDs = getRef(position).getKey();  // key of the active user entry

                        if(MainActivity.isDebug)
                            android.util.Log.e("@3rd", ""+usersIDs);

                        // A null key leaves this row unbound, with its views untouched.
                        if(usersIDs == null) return;

                        // The profile is read once per bind, and the adapter, model, holder and
                        // key are passed to the listener for that read.
                        usersRef.child(usersIDs).addListenerForSingleValueEvent(new UserDataListener(this, friends, holder, usersIDs));
                        // The spinner hides only when a row binds, so it stays visible when the
                        // query returns no entries.
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_single_profile_display, parent, false);

                        return new UserViewHolder(view);
                    }
                };

        friendList.setAdapter(adapter);
        // The adapter fetches nothing until startListening is called.
        adapter.startListening();
    }

    /**
     * Looks up the four row views once per inflated row so later binds can reuse them.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {

        public TextView userName;
        TextView userStatus;
        CircleImageView profileImage;
        ImageView activeIcon;

        public UserViewHolder(View itemView) {
            super(itemView);

            userName = (TextView) itemView.findViewById(R.id.all_user_name);
            userStatus = (TextView) itemView.findViewById(R.id.all_user_status);
            profileImage = (CircleImageView) itemView.findViewById(R.id.all_user_profile_img);
            activeIcon = (ImageView) itemView.findViewById(R.id.activeIcon);
        }
    }
}
