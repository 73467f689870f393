/*
 * Shows a list of group users read from "groups/active_users/<visitUserId>", ordered by child "t",
 * with each row filled in from a one-shot read of "users/<key>". onCreate must set the database
 * references, RecyclerView and progress bar before it calls loadFriends(null), because the
 * adapter's bind code uses all of them. The premium flag is read once in onCreate and used in two
 * places: it sets the first page size and it decides what a row tap does. Non-premium taps open an
 * upsell dialog that leads to Iab. Premium taps offer the user's profile. onDestroy stops the
 * adapter's live listening.
 */
package com.melleza.activity.chat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.model.chat.Friends;
import de.hdodenhof.circleimageview.CircleImageView;
import com.melleza.utils.billing.Iab;

import app.ads.AppConfig;
import app.ads.AppUtil;
import app.ads.AdEligibility;

import com.google.firebase.database.ValueEventListener;

/**
 * Several paging fields below (loadedCount, loading, pageOffset, currentPage, searchText,
 * filterText) are not read by the methods in this class.
 */
public class ActiveGroupUsers extends BaseActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private DatabaseReference activeUsersRef, usersRef;
    String currentUserId;
    private FirebaseAuth auth;

    private LinearLayoutManager layoutManager;
    private int loadedCount = 0;
    private boolean loading = false;
    private boolean firstPage = true;
    private int pageLimit = 30;
    private int pageOffset = 0;
    private int currentPage = 1;
    private ProgressBar progressBar;
    private String searchText = "";
    private String filterText = "";
    /**
     * Default child key under active_users, used when the intent carries no "visitUserId" extra.
     */
    private String visitUserId = "ncert_users";
    private Boolean premium = false;

    /**
     * Builds a query, wraps it in a FirebaseRecyclerAdapter and installs that adapter, replacing
     * any earlier one. Each bound row then starts its own single read of the user record.
     */
    private void loadFriends(String lastKey) {

        FirebaseRecyclerOptions<Friends> options;

        // The first call with a null key takes the newest entries by "t" and clears firstPage. A
        // premium user gets 20, others get 10. A later call with a null key hides the progress bar
        // and returns without touching the list.
        if (lastKey == null && firstPage) {
            firstPage = false;
            int pgLimit = 10;
            if (premium) {
                pgLimit = 20;
            }
            options = new FirebaseRecyclerOptions.Builder<Friends>().setQuery(activeUsersRef.orderByChild("t").limitToLast(pgLimit), Friends.class).build();
        } else if (lastKey != null) {
            // With a key, up to 10 entries are read in ascending "t" order, starting at that key.
            options = new FirebaseRecyclerOptions.Builder<Friends>().setQuery(activeUsersRef.orderByChild("t").startAt(lastKey).limitToFirst(10), Friends.class).build();
        } else {
            progressBar.setVisibility(View.GONE);
            return;
        }

        FirebaseRecyclerAdapter<Friends, UserViewHolder> adapter = new FirebaseRecyclerAdapter<Friends, UserViewHolder>(options) {
            @Override
            protected void onBindViewHolder(UserViewHolder viewHolder, int i, final Friends friends) {
                // The row's database key is the user id, and the same id is used to look up the
                // "users" node.
                final String userIds = getRef(i).getKey();

                if (AppConfig.adsEnabled) {
                    Log.e("@3rd", "" + userIds);
                }

                if (userIds == null) {
                    return;
                }
                // The tag records which user this recycled view now shows, so the async callback
                // below can check that it still matches.
                viewHolder.itemView.setTag(userIds);

                usersRef.child(userIds).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A late result for a row since bound to another user is dropped.
                        if (!userIds.equals(viewHolder.itemView.getTag())) return;
                        // Fields "R" and "I" are copied into the row's Friends model when present,
                        // so that getProfileImageUrl can use them later.
                        if (dataSnapshot.hasChild("R")) {
                            final String img = dataSnapshot.child("R").getValue(String.class);
                            friends.setR(img);
                        }

                        if (dataSnapshot.hasChild("I")) {
                            final String img = dataSnapshot.child("I").getValue(String.class);
                            friends.setI(img);
                        }

                        if (dataSnapshot.hasChild("D")) {
                            // "D" is read as a Long and turned into a string before parsing, so a
                            // stored 5 becomes "5" and then 5L. The firstNonNull fallback supplies
                            // a number when the string is null.
                            final String img = dataSnapshot.child("D").getValue(Long.class).toString();
                            friends.setd(Long.parseLong(AppUtil.firstNonNull(img, "1234567890")));
                        }

                        // A missing "N" shows "Anonymous", and a present but null "N" becomes "d".
                        // For "X", both missing and null give "d", which means no image URL.
                        final String displayName = dataSnapshot.hasChild("N") ? AppUtil.firstNonNull(dataSnapshot.child("N").getValue(String.class), "d") : "Anonymous";
                        final String urlCandidate = dataSnapshot.hasChild("X") ? AppUtil.firstNonNull(dataSnapshot.child("X").getValue(String.class), "d") : "d";

                        // user display name and profile picture
                        viewHolder.statusText.setText("Since " + AppUtil.firstNonNull(friends.getd(), "unknown"));
                        viewHolder.nameText.setText(AppUtil.toTitleCase(displayName));

                        // With the "d" marker, no Glide load is started for this row.
                        if (!"d".equals(urlCandidate)) {
                            // Candidates containing "&T=" are prefixed with a fixed dummy URL, so
                            // getUrlParam can read them as query parameters. For "abc&T=xyz",
                            // "ref" gives the part before the ampersand and "T" gives the part
                            // after "T=". Both are then passed to getProfileImageUrl.
                            if (urlCandidate.contains("&T=")) {
                                String thumbUrl = AppUtil.getUrlParam("http://a.in/?ref=" + AppUtil.firstNonNull(urlCandidate, "d"), "ref");
                                String thumbT = AppUtil.getUrlParam("http://a.in/?ref=" + AppUtil.firstNonNull(urlCandidate, "d"), "T");
                                thumbT = AppUtil.getProfileImageUrl(userIds, thumbUrl, thumbT, "", "T");

                                Glide.with(getApplicationContext())
                                        .load(thumbT)
                                        .placeholder(R.drawable.webicsq)
                                        .thumbnail(0.5f)
                                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                                        .clone()
                                        .into(viewHolder.profileImage);

                            } else {
                                Glide.with(getApplicationContext())
                                        .load(AppUtil.getProfileImageUrl(userIds, friends.getR(), friends.getI(), AppUtil.firstNonNull(urlCandidate, "d"), "T"))
                                        .placeholder(R.drawable.webcircle)
                                        .thumbnail(0.5f)
                                        .clone()
                                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                                        .into(viewHolder.profileImage);
                            }
                        }

                        // The click handler is set inside the data callback because it needs
                        // displayName, so a tap before the read completes does nothing new.
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Non-premium users get a dialog that cannot be cancelled. "Unlock
                                // Feature" opens Iab and "Later" just dismisses it, so the profile
                                // is never opened on this path.
                                if (!premium) {
                                    new MaterialDialog.Builder(ActiveGroupUsers.this)
                                            .title("Premium Feature")
                                            .cancelable(false)
                                            .canceledOnTouchOutside(false)
                                            .theme(Theme.DARK)
                                            .content("Recent users are only visible with Ad-Free Plan.\n\nPlease buy our affordable plan to unlock this feature :)\n\nBENEFITS\n1. Ad-Free on all devices\n2. Day / Night Dark Theme\n3. Subject Wise Books\n4. Faster Downloads\n5. Recent Users in Chat\n6. Discount on upcoming premium content & more coming soon..")
                                            .positiveText("Unlock Feature")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(ActiveGroupUsers.this, Iab.class);
                                                    startActivity(intent);
                                                }
                                            })
                                            .negativeText("Later")
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();

                                    return;
                                }
                                // The menu has a single entry, so the only index it can report is
                                // 0. That entry opens ProfileActivity with this row's user id.
                                CharSequence[] options = new CharSequence[1];
                                options[0] = AppUtil.firstWord(displayName) + "'s profile";

                                AlertDialog.Builder builder = new AlertDialog.Builder(ActiveGroupUsers.this);
                                builder.setItems(options, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == 0) {
                                            Intent intent = new Intent(ActiveGroupUsers.this, ProfileActivity.class);
                                            intent.putExtra("visitUserId", userIds);
                                            startActivity(intent);
                                        }
                                    }
                                });
                                builder.show();

                            }
                        });

                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                    }
                });

                // Runs as soon as the first row is bound, before its user data arrives.
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_all_single_profile_display, parent, false);

                return new UserViewHolder(view);
            }
        };

        recyclerView.setAdapter(adapter);
        // The adapter only gets rows once listening starts. onDestroy calls stopListening on
        // whichever adapter is installed last.
        adapter.startListening();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_active_friends);

        // app bar
        toolbar = (Toolbar) findViewById(R.id.friends_appbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Recent Users");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read before loadFriends so that the first query's page size reflects the plan.
        premium = AdEligibility.isAdFree();

        auth = FirebaseAuth.getInstance();
        // Without a signed-in user, the activity clears MainActivity's flag and closes before any
        // database reference or view is set up.
        if (auth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            finish();
            return;
        }
        currentUserId = auth.getCurrentUser().getUid();

        // A "visitUserId" extra replaces the default, which chooses which active_users child is
        // listed.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("visitUserId") != null) {
                visitUserId = getIntent().getExtras().get("visitUserId").toString();
            }
        }

        usersRef = FirebaseDatabase.getInstance().getReference().child("users");
        activeUsersRef = FirebaseDatabase.getInstance().getReference().child("groups").child("active_users").child(visitUserId);

        // list
        recyclerView = (RecyclerView) findViewById(R.id.friendList);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // Reverse layout shows the adapter's last item first, so the entry with the largest "t"
        // from the limitToLast query is at the top.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);

        progressBar = (ProgressBar) findViewById(R.id.uploadIndicator);
        progressBar.setVisibility(View.VISIBLE);

        loadFriends(null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cast holds because loadFriends is the only place that sets an adapter, and it always
        // sets a FirebaseRecyclerAdapter.
        if (recyclerView != null && recyclerView.getAdapter() != null) ((FirebaseRecyclerAdapter) recyclerView.getAdapter()).stopListening();
    }


    /**
     * Caches the views of one chat_all_single_profile_display row so that binding does not repeat
     * findViewById.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        TextView statusText;
        CircleImageView profileImage;
        ImageView activeIcon;

        public UserViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.all_user_name);
            statusText = (TextView) view.findViewById(R.id.all_user_status);
            profileImage = (CircleImageView) view.findViewById(R.id.all_user_profile_img);
            activeIcon = (ImageView) view.findViewById(R.id.activeIcon);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, with no parent navigation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
