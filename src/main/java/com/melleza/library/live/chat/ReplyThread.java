/*
 * Shows one discussion thread and its replies, read from the Realtime Database under
 * groups/ncert_books/<visitUserId>; a reply is a child whose field "j" holds the thread's key.
 * onCreate reads the extras, requires a signed-in user, wires the list, adapter and listener
 * objects, then calls loadMessages twice: null attaches a live listener for replies and "first"
 * fetches the thread message once. Paging cursors, counters and flags are kept as activity fields,
 * and the activity itself is handed to each listener. A connectivity receiver, registered in
 * onStart and removed in onStop, drives a status banner.
 */
package com.melleza.library.live.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.library.live.adapter.ReplyThreadAdapter;
import com.melleza.library.live.model.Message;
import app.ads.AdEligibility;
import app.ads.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReplyThread extends androidx.appcompat.app.AppCompatActivity {

    private FirebaseAnalytics analytics;
    /**
     * Read from the "visitUserId" extra; it picks the group node under groups/ncert_books and the
     * last segment of the storage path.
     */
    public String visitUserId;
    /**
     * Read from the "key" extra; it is the key of the thread message and also the value replies
     * carry in field "j".
     */
    private String threadKey;
    private String currentUserId;
    private String userName;
    private String userPhotoUrl;
    private FirebaseAuth auth;
    private com.google.firebase.storage.StorageReference groupStorageRef;
    private com.google.firebase.storage.StorageReference imagesStorageRef;
    private com.google.firebase.database.DatabaseReference database;
    private final List<Message> messages = new ArrayList<>();
    private boolean isLoading = false;
    private boolean showPrompt = true;
    private boolean isRefreshing = false;
    private String languagePrefix = "EN· ";
    private String firstPageKey = "0";
    private String lastPageKey = "0";
    private String mediaDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Philoid/Messenger/Media";

    private ReplyThread.NetworkChangeReceiver connectivityReceiver;
    TextView connectionStatusView;
    TextView newChatCounter;
    RecyclerView messageList;
    LinearLayoutManager layoutManager;
    ReplyThreadAdapter adapter;
    ProgressBar uploadIndicator;
    private Boolean  isOnline  = false;
    boolean hasPendingMessages = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated views use it.
        if(AdEligibility.isDarkMode())
            setTheme(R.style.DarkTheme);
        else
            setTheme(R.style.LightTheme);
        setContentView(R.layout.activity_reply_thread);
        // Only the "key" extra is checked; without it the activity closes before any view or
        // Firebase setup.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("key") != null)
        {
            visitUserId = getIntent().getExtras().get("visitUserId").toString();
            threadKey = getIntent().getExtras().get("key").toString();
        }
        else
        {
            finish();
            return;
        }



        final com.bumptech.glide.RequestManager glideApp = com.bumptech.glide.Glide.with(this);
        analytics = FirebaseAnalytics.getInstance(this);
        auth = FirebaseAuth.getInstance();
        // With no signed-in user the shared sign-in flag is cleared and the activity slides out,
        // because everything below reads the current user.
        if(auth.getCurrentUser() == null)
        {
            MainActivity.isSignedIn = false;
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            return;
        }
            this.currentUserId = auth.getCurrentUser().getUid();
        userName = AppUtil.firstWord(auth.getCurrentUser().getDisplayName());
        // "d" marks a user without a photo.
        if (auth.getCurrentUser().getPhotoUrl() != null)
            userPhotoUrl = auth.getCurrentUser().getPhotoUrl().toString();
        else
            userPhotoUrl = "d";
        // Photo URLs are stored in a shortened form
        if (userPhotoUrl.contains("googleusercontent.com"))
            userPhotoUrl = userPhotoUrl.replace(".googleusercontent.com/", "*G").replace("https://", "");
        else if (userPhotoUrl.contains("firebasestorage"))
            userPhotoUrl = AppUtil.getUrlParam(userPhotoUrl, "fname").replace(currentUserId.substring(0, 5) + "_", "") + "&T=" + AppUtil.getUrlParam(userPhotoUrl, "token") + "&O=" + AppUtil.getUrlParam(userPhotoUrl, "O");
        // Storage path is user_activity/chats/group/<currentUserId>/<visitUserId>, with images
        // kept one level deeper under "images".
        groupStorageRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child("user_activity").child("chats").child("group").child(currentUserId).child(visitUserId);
        imagesStorageRef = groupStorageRef.child("images");
        database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();

        // getSupportActionBar returns null when the theme supplies no action bar; the themes
        // chosen above are relied on to provide one.
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Reply Thread");

        uploadIndicator = findViewById(R.id.uploadIndicator);
        connectionStatusView = findViewById(R.id.ChatConnectionTV);
        newChatCounter = findViewById(R.id.newChatCounter);
        messageList = findViewById(R.id.message_list);
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end fills the list from the bottom, as a chat view does.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setHasFixedSize(true);
        // The messages list is final and never reassigned here, so the adapter and the listeners
        // all work on the same list object.
        adapter = new ReplyThreadAdapter(glideApp, messages, visitUserId, new MessageSelectListener(this), new MessageActionListener(this));
        messageList.setAdapter(adapter);
        final FloatingActionButton newChatMsgFab = findViewById(R.id.newChatMsgFab);
        newChatMsgFab.setOnClickListener(new NewMessageFabListener(this,newChatMsgFab));
        adapter.registerAdapterDataObserver(new NewMessageObserver(this, newChatMsgFab));
        messageList.addOnScrollListener(new MessageListScrollListener(this));

        // The indicator is shown before loading; the null call below hides it at once while
        // lastLoadCount is still 0.
        uploadIndicator.setVisibility(View.VISIBLE);
        // Order matters: the null call attaches the live reply listener and clears hasMore, then
        // "first" resets lastLoadCount and fetches the thread message once.
        loadMessages(null);
        loadMessages("first");

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Nothing is inflated; returning true still lets the (empty) menu be shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        super.onOptionsItemSelected(item);
        final int id = item.getItemId();
        if(id == android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh receiver is registered on each start and paired with the unregister in onStop,
        // so the banner only updates while the activity is visible. CONNECTIVITY_ACTION is sticky,
        // so onReceive also runs right after registering.
        connectivityReceiver = new ReplyThread.NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION );
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(connectivityReceiver);
    }


    /**
     * pageSize caps each one-shot reply page at 30 children.
     */
    int pageNumber=1, pageSize = 30, scrollPosition = 0, newMessageCount = 0, lastLoadCount = 0,startIndex = 1;
    int messageCount;
    long lastTimestamp = 0;
    boolean isScrolling = false;
    /**
     * Makes the live listener attach only once per activity instance.
     */
    private boolean hasMore = true;
    /**
     * pageCursor is the child key passed to startAt as the tie-breaker between replies with the
     * same "j".
     */
    String pageCursor = "", nextCursor = "";

    public class NetworkChangeReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // The banner is hidden first, then shown again in green or red depending on the state.
            connectionStatusView.setVisibility(View.GONE);
            if (activeNetwork != null && activeNetwork.isConnected())
            {
                connectionStatusView.setText("Internet connected");
                connectionStatusView.setTextColor(Color.WHITE);
                connectionStatusView.setBackgroundColor(getResources().getColor(R.color.darkGreen));
                connectionStatusView.setVisibility(View.VISIBLE);
                // Each connected broadcast starts its own Timer thread, so the view change is
                // posted back with runOnUiThread; the green banner disappears after 1200 ms, while
                // the red one stays until the next broadcast.
                Timer refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> connectionStatusView.setVisibility(View.GONE));
                    }
                }, 1200);
            }
            else {
                connectionStatusView.setText("No internet connection! ");
                connectionStatusView.setTextColor(Color.WHITE);
                connectionStatusView.setBackgroundColor(Color.RED);
                connectionStatusView.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * directive null attaches a lasting child listener while hasMore is true, and does nothing
     * once hasMore is false; "first" fetches the thread message by key; any other value fetches
     * one page of replies. The directive is passed on to ThreadPageListener.
     */
    final void loadMessages(String directive) {
                Log.e("node", visitUserId+"");
                 if(directive == null && hasMore) {
                    hasMore = false;
                    // Selects children whose "j" equals threadKey, at most the first 40; a
                    // ChildEventListener keeps delivering added and changed children until
                    // removed.
                    database.child("groups").child("ncert_books").child(visitUserId)
                            .orderByChild("j").equalTo(threadKey)
                            .limitToFirst(40)
                            .addChildEventListener(new ThreadRepliesListener(this));
                    if(lastLoadCount == 0)
                        uploadIndicator.setVisibility(View.GONE);
                }
            else if(directive != null){
                // The query runs from (threadKey, pageCursor) to threadKey, so only replies of
                // this thread are read. With pageCursor "" it starts at the first reply; with the
                // last key of a page it starts at that key, inclusive.
                lastLoadCount = 0;
                // "first" loads the single thread message, anything else loads a page of replies
                ("first".equals(directive)
                        ? database.child("groups").child("ncert_books").child(visitUserId).orderByKey().equalTo(threadKey).limitToLast(1)
                        : database.child("groups").child("ncert_books").child(visitUserId).orderByChild("j").startAt(threadKey, pageCursor).endAt(threadKey).limitToFirst(pageSize))
                        .addListenerForSingleValueEvent(new ThreadPageListener(this,directive));
            }

    }




}
