/*
 * Runs a one-to-one chat screen on Firebase Realtime Database and Storage. Each message is written
 * under one push key to both user_activity/{me}/chats/{other} and
 * user_activity/{other}/chats/{me}. A live listener streams the newest 40 rows into
 * MessageAdapter, and older pages are fetched by key when the list reaches its top. Images go
 * pick, UCrop, compress original, compress thumbnail (ThumbnailCompressor, UploadStarter),
 * uploadImage, then ChatImageUploadListener; the helper classes reach private state through the
 * static accessors at the end. The partner's users node drives the presence label, and chats_list
 * previews plus a one-time notification follow the first send and onStop.
 */
package com.melleza.activity.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.StorageReference;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.model.chat.Message;
import de.hdodenhof.circleimageview.CircleImageView;
import com.melleza.utils.billing.Iab;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.AppUtil;
import app.ads.LastSeenFormatter;

import chat.MessageAdapter;

import base.BaseActivity;

import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

/**
 * Firebase database callbacks, Storage task listeners without an executor and the compressors'
 * observeOn(mainThread) all run on the main thread, which is why the shared counters and flags
 * below are touched without locking.
 */
public class ChatActivity extends BaseActivity {
    /**
     * Replaced in onCreate by the app's external Philoid/Messenger/Media folder; its
     * Images/Sent/Temp, Thumb and Original subfolders hold the crop output and the two compressed
     * files.
     */
    private String mediaDirectory = "/";

    private ImageView sendButton, sendImageButton;
    private EditText inputEditText;
    /**
     * The ids come from FirebaseAuth and the launch Intent; thumbnailUrl and originalUrl are
     * filled during an image upload and narrowed to their token parameter by ImageMessageSender
     * before the message row is written.
     */
    private String currentUserId, otherUserId, currentUserName, otherUserName, thumbnailUrl, originalUrl;
    /**
     * selectedImageFile is the cropped file that both compressors read; originalFile and
     * thumbnailFile are their outputs, set by ThumbnailCompressor and UploadStarter before
     * uploadImage runs.
     */
    private File selectedImageFile, originalFile, thumbnailFile;
    /**
     * Preview for the partner's chats_list entry and the notification body: the cleaned text of
     * the last text send (at most 50 chars, else its first 48), or "Sent you an image".
     */
    private String lastMessage = "";
    private Toolbar toolbar;
    private TextView connectionStatusView, userNameView, activeStatusView, newChatCounterView;
    private CircleImageView profileImageView;
    private com.google.firebase.database.DatabaseReference database;
    /**
     * The same list instance is handed to MessageAdapter in onCreate.
     */
    private final List messages = new ArrayList<>();
    /**
     * pageSize is the limit of each older-page query; loadedCount counts children in the current
     * load; newMessageIndex is the row the new-message button scrolls to; unreadCount feeds the
     * badge; sentMessageCount counts completed sends and gates the first-send notification and
     * list update.
     */
    private int pageSize = 30, loadedCount = 0, newMessageIndex = 1, messageIndex = 1, unreadCount = 0, sentMessageCount = 0;
    /**
     * online mirrors the partner's A status; loadingMore blocks page loads until a full page
     * arrives; pendingChatListUpdate makes onStop rewrite chats_list; deleteInProgress and deleted
     * stop sends and list updates; notifyEnabled is cleared after the first completed send;
     * initialLoad lets the live listener attach only once.
     */
    private boolean online = false, loadingMore = false, pendingChatListUpdate = false, newMessagesPending = false, openedFromNotification = false, internetConnected = false, deleteInProgress = false, deleted = false, notifyEnabled = true, initialLoad = true;
    /**
     * Set when an older page arrives; the insert observer skips unread counting for 1000 ms after
     * it. It starts at 0, so before any page load the check always passes.
     */
    private long lastScrollTime = 0;
    private LinearLayoutManager layoutManager;
    /**
     * lastKey is the oldest key loaded so far and the inclusive end of the next older-page query;
     * previousKey only records the first window's oldest key for the debug log.
     */
    private String lastKey = "", previousKey = "";
    /**
     * Refreshed on every scroll; lastVisibleIndex actually holds the first visible position, which
     * is what the load-more check needs.
     */
    private int lastVisibleIndex;
    private int visibleCount;
    private RecyclerView messageList;
    private MessageAdapter messageAdapter;
    /**
     * Kept so onDestroy can detach the live 40-row listener and the partner's presence listener.
     */
    private com.google.firebase.database.ChildEventListener chatListener;
    private ValueEventListener partnerListener;
    private ConnectivityReceiver connectivityReceiver;
    private ImageView shareButton;
    private ProgressBar uploadProgress;

    /**
     * Created on first use by showProgressDialog and reused after that.
     */
    ProgressDialog progressDialog = null;

    /**
     * Both point at user_activity/chats/oto/{me}/{other} in Storage; uploads go to its images
     * child.
     */
    private StorageReference imagesStorageRef, chatStorageRef;
    private FirebaseAuth auth;
    private FirebaseAnalytics analytics;

    private AdView adView;
    private FrameLayout adContainer;
    private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

    private final androidx.activity.result.ActivityResultLauncher<Intent> imagePickLauncher;
    private final androidx.activity.result.ActivityResultLauncher<Intent> cropLauncher;

    /**
     * Compression subscriptions, kept so onDestroy can dispose them if the activity is destroyed
     * while a compression is still running.
     */
    private io.reactivex.disposables.Disposable originalTask;
    private io.reactivex.disposables.Disposable thumbnailTask;

    /**
     * Read once in onCreate from AdEligibility.isAdFree; it both suppresses the banner and hides
     * the remove-ads menu item.
     */
    private Boolean adsRemoved = false;

    {
        // Result launchers have to be registered before the activity reaches STARTED, so they are
        // created during construction. Picker results go to handlePickResult and crop results to
        // handleCropResult.
        imagePickLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                this::handlePickResult);

        cropLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                this::handleCropResult);
    }

    public ChatActivity() {
    }

    /**
     * Enabled from construction and added in onCreate, so it handles every Back press. For a
     * notification launch it first opens MainActivity with CLEAR_TOP and the string extras
     * node="null", isGroup="false"; the Home item in onOptionsItemSelected does the same and
     * should stay in step with it.
     */
    private final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (openedFromNotification) {
                Intent nIntent = new Intent(ChatActivity.this, MainActivity.class);
                nIntent.putExtra("node", "null");
                nIntent.putExtra("isGroup", "false");
                nIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ChatActivity.this.startActivity(nIntent);
            }
            ChatActivity.this.finish();
        }
    };

    /**
     * Makes sure Temp, Thumb and Original exist before anything else: cropImage writes into Temp
     * and the compressors into Original and Thumb. A cancelled pick only creates the folders.
     */
    private void handlePickResult(androidx.activity.result.ActivityResult result) {

        AppUtil.ensureFileOrDir(mediaDirectory + "/Images/Sent/Temp", "dir",true, true);
        AppUtil.ensureFileOrDir(mediaDirectory + "/Images/Sent/Thumb", "dir",true, true);
        AppUtil.ensureFileOrDir(mediaDirectory + "/Images/Sent/Original", "dir",true, true);

        if (result.getResultCode() == Activity.RESULT_OK) {
            // requireNonNull throws if the picker reports RESULT_OK without a data Intent.
            Uri selectedImage = Objects.requireNonNull(result.getData()).getData();
            if (selectedImage != null) {
                cropImage(selectedImage);
            } else {
                Toast.makeText(this, "Cannot retrieve selected image", Toast.LENGTH_SHORT).show();
            }
        }else if(result.getResultCode() == UCrop.RESULT_ERROR) {
            handleCropError(result.getData());
        }
    }

    /**
     * Second step of sending an image. It is refused while a chat delete runs; otherwise UCrop's
     * output Uri goes to handleCroppedImage, and a missing Intent, a missing output or any other
     * result code is only logged.
     */
    private void handleCropResult(androidx.activity.result.ActivityResult result) {
        if (deleteInProgress){
            Toast.makeText(this, "Delete is in Progress..", Toast.LENGTH_SHORT).show();
            return;
        }
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                Uri resultUri = UCrop.getOutput(intent);
                if (resultUri != null) {
                    handleCroppedImage(resultUri);
                } else {
                    Log.e("UCrop", "Failed to retrieve cropped image URI");
                }
            } else {
                Log.e("ActivityResult", "Result data is null");
            }
        } else if (result.getResultCode() == UCrop.RESULT_ERROR) {
            handleCropError(result.getData());
        } else {
            Log.e("ActivityResult", "Result code is not OK");
        }
    }

    /**
     * Builds a new AdView on each call and empties the container first, so repeated calls leave a
     * single banner. Its size comes from computeAdSize, which reads the container's measured
     * width.
     */
    private void setupBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId(adUnitId);
        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        Bundle extras = new Bundle();
        extras.putString("collapsible", "top");
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * Posting to the container's queue runs the setup after the pending layout pass, when the
     * container normally has a width.
     */
    private void scheduleBannerAd() {
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                setupBannerAd();
            }
        });
    }

    /**
     * Converts the available width from pixels to dp for the anchored adaptive banner. If the
     * container is not yet measured, the window width (API 30+) or the display width is used
     * instead. Example: 1080 px at density 2.75 gives 392.7, truncated to 392 dp.
     */
    private AdSize computeAdSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float adWidthPixels = (float) adContainer.getWidth();
        if (adWidthPixels == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                adWidthPixels = (float) getWindowManager().getCurrentWindowMetrics().getBounds().width();
            } else {
                adWidthPixels = displayMetrics.widthPixels;
            }
        }
        float adWidth = adWidthPixels / displayMetrics.density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) adWidth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // FLAG_SECURE keeps this window out of screenshots, screen recordings and the recents
        // thumbnail.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        this.setContentView(com.melleza.R.layout.activity_chat);

        // Ads are decided once per creation: only a non-ad-free user gets the posted banner, and
        // for others the container is hidden.
        adsRemoved = AdEligibility.isAdFree();
        adContainer = findViewById(R.id.chatAdGroup);
        if(!adsRemoved) {
            scheduleBannerAd();
        }
        if(adsRemoved) {
            adContainer.setVisibility(View.GONE);
        }

        getOnBackPressedDispatcher().addCallback(this, backPressCallback);
        // Must be set before any pick, since the folder checks, the crop destination and both
        // compressors build on it.
        mediaDirectory = getExternalFilesDir("Philoid").toString()+"/Messenger/Media";


        // Glide.with(this) binds requests to this activity's lifecycle; the same RequestManager
        // serves the adapter and the partner's profile image.
        RequestManager requestManager = com.bumptech.glide.Glide.with(this);

        auth = FirebaseAuth.getInstance();

        // Without a signed-in user no chat path can be built, so the activity finishes before
        // touching the database; MainActivity.isSignedIn is updated either way.
        if (auth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            this.finish();
            return;
        } else {
            MainActivity.isSignedIn = true;
        }

        currentUserId = auth.getCurrentUser().getUid();
        currentUserName = auth.getCurrentUser().getDisplayName();

        // Two extra schemes are accepted: vU with an optional vN, or visitUserId, which needs
        // userName too because toString is called on it. With neither, otherUserId falls back to
        // the user's own id and MainActivity is started in this screen's place.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("vU") != null) {
            otherUserId = getIntent().getExtras().get("vU").toString();
            if (getIntent().getExtras().get("vN") != null) otherUserName = getIntent().getExtras().get("vN").toString();
        } else if (getIntent().getExtras() != null && getIntent().getExtras().get("visitUserId") != null) {
            otherUserId = getIntent().getExtras().get("visitUserId").toString();
            otherUserName = getIntent().getExtras().get("userName").toString();
        } else {
            otherUserId = currentUserId;
            otherUserName = "Acme User";
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        // nF must equal the string "1". Such a launch sends Back and Home to MainActivity, makes
        // loadMessages keep the chat window synced, and publishes this user's presence via
        // setupPresence.
        if (getIntent().hasExtra("nF") && "1".equals(getIntent().getExtras().get("nF"))) {
            Toast.makeText(this, "Checking new messages..", Toast.LENGTH_LONG).show();
            openedFromNotification = true;
            setupPresence();
        }

        // Images live under the current user's id first, so each side uploads into its own folder.
        // The image-click handler below relies on this order when it builds the original image's
        // URL.
        chatStorageRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference()
                .child("user_activity")
                .child("chats")
                .child("oto")
                .child(currentUserId)
                .child(otherUserId);
        imagesStorageRef = chatStorageRef.child("images");

        database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();


        toolbar = findViewById(R.id.chats_appbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Toolbar");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View action_bar_view = inflater.inflate(R.layout.chat_appbar, null);

        getSupportActionBar().setCustomView(action_bar_view);

        LinearLayout profileNameLayout = findViewById(R.id.goToProf);
        uploadProgress = findViewById(R.id.uploadIndicator);
        connectionStatusView = findViewById(R.id.ChatConnectionTV);

        userNameView = findViewById(R.id.chat_user_name);
        activeStatusView = findViewById(R.id.chat_active_status);
        profileImageView = findViewById(R.id.chat_profile_image);

        // Tapping either the avatar or the name row opens the partner's profile.
        profileImageView.setOnClickListener(this::onProfileImageClick);
        profileNameLayout.setOnClickListener(this::onProfileNameClick);

        userNameView.setEllipsize(null);
        userNameView.setText(otherUserName);

        FloatingActionButton askAIFAB = (FloatingActionButton) findViewById(R.id.askAI);
        askAIFAB.setVisibility(View.GONE);

        sendButton = findViewById(R.id.c_send_message_BTN);
        sendImageButton = findViewById(R.id.c_send_image_BTN);
        inputEditText = findViewById(R.id.c_input_message);
        newChatCounterView = findViewById(R.id.newChatCounter);
        shareButton = findViewById(R.id.groupChatShare);

        shareButton.setVisibility(View.GONE);

        messageList = findViewById(R.id.message_list);

        layoutManager = new LinearLayoutManager(this);

        // Rows stack from the bottom, so the newest message sits at the bottom edge even when the
        // conversation is shorter than the screen.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setHasFixedSize(true);

        // Only taps on the two image views act. The message needs a non-blank getx() and getc()
        // equal to "I" (the type image sends write), and then DeepZoom opens the original image.
        messageAdapter = new MessageAdapter(requestManager, messages, otherUserId, new MessageAdapter.MessageClickListener() {
            @Override
            public void onItemClick(View v, int position, final Message message) {
                if (AppUtil.isNullOrBlank(message.getx())) {
                    Toast.makeText(ChatActivity.this, "Photo Not Found.", Toast.LENGTH_SHORT).show();
                } else {
                    switch (v.getId()) {
                        case R.id.messageImageVreceiver:
                        case R.id.messageImageVsender:
                            if ("I".equals(AppUtil.firstNonNull(message.getc(), "0"))) {
                                Intent intent = new Intent();
                                intent.setClass(ChatActivity.this, DeepZoom.class);
                                // The sender's id goes first, mirroring the upload path that puts
                                // the sender's folder first. For image rows m holds the file
                                // extension, written by ImageMessageSender, with jpg as the
                                // fallback.
                                if (currentUserId.equals(message.getf())){
                                    intent.putExtra("imgSrc", AppUtil.buildChatImageUrl(currentUserId, otherUserId, message.getChildkey()+"."+ AppUtil.firstNonNull(message.getm(), "jpg"), AppUtil.firstNonNull(message.getx(),"d"), "Original", "oto"));
                                } else {
                                    intent.putExtra("imgSrc", AppUtil.buildChatImageUrl(otherUserId, currentUserId, message.getChildkey()+"."+ AppUtil.firstNonNull(message.getm(), "jpg"), AppUtil.firstNonNull(message.getx(),"d"), "Original", "oto"));
                                }
                                intent.putExtra("title", "");
                                intent.putExtra("fileName", "");
                                intent.putExtra("filePath", "");
                                ChatActivity.this.startActivity(intent);
                            } else
                                Toast.makeText(ChatActivity.this, "Invalid Image.", Toast.LENGTH_SHORT).show();

                            break;
                    }
                }
            }
        });

        messageList.setAdapter(messageAdapter);

        final FloatingActionButton newChatFab = findViewById(R.id.newChatMsgFab);

        newChatFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the first unseen row recorded by the insert observer, then clears the
                // pending flag and the badge.
                messageList.smoothScrollToPosition(newMessageIndex);
                newChatFab.hide();
                newMessagesPending = false;
                unreadCount = 0;
                newChatCounterView.setText(String.valueOf(unreadCount));
                newChatCounterView.setVisibility(View.GONE);
            }
        });

        // Decides whether an inserted row scrolls the list or counts as unread. Example with 50
        // rows after the insert: with the last visible row at 47 or more, it scrolls to row 49 and
        // clears any badge; with it at 30, the button appears with count 1, row 49 is remembered,
        // and later inserts raise the count.
        messageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int friendlyMessageCount = messageAdapter.getItemCount();
                // Get last visible item position
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // near enough to the bottom, or the new message directly follows the last visible one: scroll to the bottom.
                if (lastVisiblePosition == -1 ||
                        lastVisiblePosition >= friendlyMessageCount - 3 ||
                        (positionStart >= (friendlyMessageCount - 1) && lastVisiblePosition == (positionStart - 1))) {
                    messageList.smoothScrollToPosition(friendlyMessageCount - 1);
                    if (newMessagesPending){
                        newMessagesPending = false;
                        newChatFab.hide();
                        unreadCount = 0;
                        newChatCounterView.setText(String.valueOf(unreadCount));
                        newChatCounterView.setVisibility(View.GONE);
                    }
                }else {
                    // Inserts within 1000 ms of an older page landing are not counted, so history
                    // that the adapter reports as inserted does not turn into unread badges.
                    if (!newMessagesPending && System.currentTimeMillis() - lastScrollTime > 1000) {
                        // Records the first unseen row; later inserts keep this index and only
                        // raise the count.
                        newMessageIndex = friendlyMessageCount - 1;
                        // not at bottom or not visible(new message) and scroll has stopped for a second, and new message not pending, send manual notify
                        newMessagesPending = true;
                        newChatFab.show();
                        unreadCount = 1;
                        newChatCounterView.setVisibility(View.VISIBLE);
                        newChatCounterView.setText(String.valueOf(unreadCount));
                    } else if (System.currentTimeMillis() - lastScrollTime > 1000){
                        unreadCount += 1;
                        newChatCounterView.setText(String.valueOf(unreadCount));
                    }
                }
            }
        });

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // getChildCount counts the rows currently laid out as views, not the adapter's
                // items.
                visibleCount = layoutManager.getChildCount();
                lastVisibleIndex = layoutManager.findFirstVisibleItemPosition();
                if (!loadingMore) {
                    // Fires when row 0 is on screen and more than 20 rows are laid out, for
                    // example 40 loaded rows with 22 visible. loadingMore stops repeat triggers
                    // until the page handler clears it.
                    if (visibleCount > 20 && (lastVisibleIndex) == 0) {
                        messageIndex++;
                        loadedCount = 0;
                        loadingMore = true;
                        uploadProgress.setVisibility(View.VISIBLE);
                        // Only a non-null key matters here: the query itself reads the lastKey
                        // field.
                        loadMessages(lastKey);
                        Toast.makeText(ChatActivity.this, "Loading More..", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Shown before the initial live load; the child listener hides it as rows arrive.
        uploadProgress.setVisibility(View.VISIBLE);

        loadMessages(null);

        // Live watch of the partner's users node: A drives the presence label, while I, X and R
        // feed the profile image URL, with "d", "d" and "" as their fallbacks.
        partnerListener = database.child("users").child(otherUserId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {}

            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                String status = "0";
                // A can be a number, such as the server timestamp queued by setupPresence's
                // onDisconnect, or a string such as "T". When reading it as a Long fails, the
                // catch reads it as text. With no A at all, status stays "0".
                if (dataSnapshot.hasChild("A")) {
                    try{
                        status = AppUtil.firstNonNull(dataSnapshot.child("A").getValue(Long.class).toString(), "0");
                    } catch (Exception ex){
                        status = AppUtil.firstNonNull(dataSnapshot.child("A").getValue(String.class), "T");
                    }
                }

                String thumbToken = AppUtil.firstNonNull(dataSnapshot.child("I").getValue(String.class), "d");
                String originalToken = AppUtil.firstNonNull(dataSnapshot.child("X").getValue(String.class), "d");
                String photoFileName = AppUtil.firstNonNull(dataSnapshot.child("R").getValue(String.class), "");

                requestManager
                        .load(AppUtil.getProfileImageUrl(otherUserId, photoFileName, thumbToken, originalToken, "T"))
                        .placeholder(R.drawable.webcircle)
                        .thumbnail(0.5f)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                        .clone()
                        .into(profileImageView);

                // contains("T") means online and contains("F") shows a fixed label. Anything else
                // is parsed as a number for LastSeenFormatter; a missing A ("0") takes this branch
                // too.
                if (status.contains("T")) {
                    activeStatusView.setText("Online");
                    online = true;
                } else if (status.contains("F")) {
                    activeStatusView.setText("long time ago");
                    online = false;
                } else{
                    online = false;
                    CharSequence time = LastSeenFormatter.formatLastSeen(
                            Long.parseLong(status),
                            ChatActivity.this.getApplicationContext()
                    );
                    activeStatusView.setText(time.toString());

                }
            }
        });

        analytics = FirebaseAnalytics.getInstance(this);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTextMessage();
            }
        });

        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_PICK over MediaStore images, asking only for JPEG and PNG via the
                // EXTRA_MIME_TYPES key. The chooser's result comes back through imagePickLauncher
                // to handlePickResult.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/jpeg", "image/png", "image/jpg"});

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imagePickLauncher.launch(Intent.createChooser(intent, "Select Photo"));
            }
        });

    }

    /**
     * Two modes. A null key on the first call attaches the live listener for the newest 40 rows; a
     * non-null key fetches one older page ending at lastKey. A null key after the first call does
     * nothing.
     */
    private void loadMessages(String key) {
        if (openedFromNotification) {
            // keepSynced on this 40-row query keeps that window cached and up to date locally
            // while the chat is opened from a notification.
            database.child("user_activity").child(currentUserId).child("chats").child(otherUserId).limitToLast(40).keepSynced(true);
        }

        if (key == null && initialLoad) {
            initialLoad = false;

            com.google.firebase.database.DatabaseReference chatRef = database.child("user_activity").child(currentUserId).child("chats").child(otherUserId);
            // The listener stays attached for the activity's life, so every new message, sent or
            // received, arrives here after the initial 40.
            chatListener = chatRef.limitToLast(40).addChildEventListener(new com.google.firebase.database.ChildEventListener() {
                @Override
                public void onChildAdded(com.google.firebase.database.DataSnapshot childSnapshot, String s) {
                    if (childSnapshot.exists()) {
                        loadedCount++;
                        // The first child delivered is the oldest of the window in key order, so
                        // its key becomes lastKey, the inclusive end of the first older-page
                        // query. Later children never reset it because loadedCount only grows.
                        if (loadedCount == 1) {
                            lastKey = childSnapshot.getKey();
                            previousKey = lastKey;
                        }
                        Message message = childSnapshot.getValue(Message.class);
                        messageAdapter.addMessage(message);
                        messageAdapter.notifyDataSetChanged();
                        message.setChildkey(childSnapshot.getKey());
                        uploadProgress.setVisibility(View.GONE);
                    } else uploadProgress.setVisibility(View.GONE);
                }

                public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String previousChildKey) {
                }

                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                }

                public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String previousChildKey) {
                }

                public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {
                }
            });
            if (loadedCount == 0) uploadProgress.setVisibility(View.GONE);
        } else if (key != null) {
            // The keyed branch restarts the count for the page about to load.
            loadedCount = 0;

            com.google.firebase.database.DatabaseReference chatRef = database.child("user_activity").child(currentUserId).child("chats").child(otherUserId);
            // Runs once. onCancelled clears loadingMore so a later scroll can retry.
            chatRef.orderByKey().endAt(this.lastKey).limitToLast(pageSize).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    loadingMore = false;
                }

                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                    // Marks the arrival so the insert observer ignores the prepended rows for the
                    // next 1000 ms.
                    lastScrollTime = System.currentTimeMillis();
                    loadedCount = 0;

                    // Rows are collected in query (key) order and handed over in a single
                    // prependMessages call.
                    List<Message> temp = new ArrayList<>();
                    for (com.google.firebase.database.DataSnapshot childSnapshot : snapshot.getChildren()) {
                        loadedCount++;
                        // The page's last child is the lastKey message already shown (endAt is
                        // inclusive), so it is dropped. With pageSize 30 that adds at most 29
                        // rows, and lastKey moves to the first child of the page.
                        if (loadedCount != snapshot.getChildrenCount()) {
                            // Rows are built from raw fields, not getValue(Message.class). A
                            // missing x or i becomes "d", c defaults to "T", f defaults to
                            // "anonymous", and m defaults to "".
                            String originalToken = childSnapshot.child("x").getValue() != null ? (String) childSnapshot.child("x").getValue() : "d";
                            String thumbToken = childSnapshot.child("i").getValue() != null ? (String) childSnapshot.child("i").getValue() : "d";
                            Message message = new Message(AppUtil.firstNonNull((String) childSnapshot.child("m").getValue(), ""), originalToken, thumbToken, AppUtil.firstNonNull((String) childSnapshot.child("c").getValue(), "T"), (Long) childSnapshot.child("t").getValue(), 0L, false, AppUtil.firstNonNull((String) childSnapshot.child("f").getValue(), "anonymous"), "", "", null, null, null, childSnapshot.getKey());
                            temp.add(message);
                            // The page's first child is the oldest key so far, so it becomes the
                            // end of the next older query.
                            if (loadedCount == 1) {
                                lastKey = childSnapshot.getKey();
                            }
                        }
                    }
                    messageAdapter.prependMessages(temp);
                    uploadProgress.setVisibility(View.GONE);
                    if (AppConfig.adsEnabled) {
                        Log.e("TOTALKEYS", "Last Key : " + lastKey + " | Prev Key : " + previousKey + " | Message Key : " + loadedCount);
                    }
                    // loadingMore is cleared only when a full page of 30 children came back. A
                    // shorter page means the start of the chat was reached, so loadingMore stays
                    // true and no further older loads fire.
                    if (loadedCount == pageSize){
                        loadingMore = false;
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.live_oto_menu, menu);
        // Ad-free users never see the remove-ads entry.
        if (adsRemoved){
            menu.findItem(R.id.oto_remove_ads).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The order matters: the banner is released, unfinished compressions are disposed so their
        // callbacks stop reaching this activity, the dialog is closed, and both database listeners
        // are detached at the paths they were attached to.
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        if (originalTask != null && !originalTask.isDisposed()) {
            originalTask.dispose(); // Dispose of original image compression task
        }
        // Dispose of thumbnail compression task
        if (thumbnailTask != null && !thumbnailTask.isDisposed()) {
            thumbnailTask.dispose();
        }
        dismissProgressDialog();
        // If onCreate finished early for a signed-out user, both listener fields are null, so
        // these checks short-circuit before the null ids and database reference are used.
        if (chatListener != null) database.child("user_activity").child(currentUserId).child("chats").child(otherUserId).removeEventListener(chatListener);
        if (partnerListener != null) database.child("users").child(otherUserId).removeEventListener(partnerListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        // Mirrors backPressCallback: a notification launch returns to MainActivity before
        // finishing.
        if (id == android.R.id.home) {
            if (openedFromNotification) {
                Intent nIntent = new Intent();
                nIntent.setClass(this, MainActivity.class);
                nIntent.putExtra("node", "null");
                nIntent.putExtra("isGroup", "false");
                nIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(nIntent);
            }
            finish();
        } else if (id == R.id.delete_chat) {

            // Deletion is refused offline because every step waits for a server completion before
            // the next one starts.
            if (!internetConnected) {
                Toast.makeText(this, "No Internet.", Toast.LENGTH_SHORT).show();
                return true;
            }

            // The buttons are swapped: the positive button is labelled Cancel and does nothing,
            // and deletion runs from onNegative.
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                    .title("Delete chat")
                    .content("This will delete this chat for you and your friend. \n\nWon't change your friendship status.")
                    .positiveText(" Cancel ")
                    .negativeText("Delete")
                    .onNegative(
                            new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {

                                    // Both flags are set before the first removal and are not
                                    // cleared here. Sends, crops and updateChatList therefore stay
                                    // off for the rest of this activity, even if a step fails.
                                    deleteInProgress = true;
                                    deleted = true;

                                    com.google.firebase.database.FirebaseDatabase firebaseDb = com.google.firebase.database.FirebaseDatabase.getInstance();
                                    // Drops writes this client has queued but not yet sent, so a
                                    // queued message cannot land after its chat is removed.
                                    firebaseDb.purgeOutstandingWrites();

                                    showProgressDialog("Deleting..", false, false);
                                    progressDialog.setProgress(10);

                                    // Six removals run strictly in sequence, each started only on
                                    // the previous one's success: the partner's chats_list entry
                                    // and chat, then this user's, then both admin/storage_delete
                                    // entries. Progress moves 10, 25, 40, 55, 70, 85, 100. The
                                    // first failure dismisses the dialog and toasts, and earlier
                                    // removals stay done.
                                    database.child("user_activity").child(otherUserId).child("chats_list").child(currentUserId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(@NonNull Task task) {
                                            if (task.isSuccessful()) {
                                                progressDialog.setProgress(25);
                                                database.child("user_activity").child(otherUserId).child("chats").child(currentUserId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                    @Override
                                                    public void onComplete(@NonNull Task task) {
                                                        if (task.isSuccessful()) {
                                                            progressDialog.setProgress(40);
                                                            database.child("user_activity").child(currentUserId).child("chats_list").child(otherUserId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                                @Override
                                                                public void onComplete(@NonNull Task task) {
                                                                    if (task.isSuccessful()) {
                                                                        progressDialog.setProgress(55);
                                                                        database.child("user_activity").child(currentUserId).child("chats").child(otherUserId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task task) {
                                                                                if (task.isSuccessful()) {
                                                                                    progressDialog.setProgress(70);
                                                                                    database.child("admin").child("storage_delete").child(currentUserId).child(otherUserId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task task) {
                                                                                            if (task.isSuccessful()) {
                                                                                                progressDialog.setProgress(85);
                                                                                                database.child("admin").child("storage_delete").child(otherUserId).child(currentUserId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task task) {
                                                                                                        if (task.isSuccessful()) {
                                                                                                            progressDialog.setProgress(100);
                                                                                                            dismissProgressDialog();
                                                                                                            // Finishing here triggers onStop, which skips the
                                                                                                            // list rewrite because updateChatList returns at
                                                                                                            // once when deleted is set.
                                                                                                            finish();
                                                                                                        } else {
                                                                                                            dismissProgressDialog();
                                                                                                            Toast.makeText(ChatActivity.this, "Failed.. Try Again.", Toast.LENGTH_LONG).show();
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                            } else {
                                                                                                dismissProgressDialog();
                                                                                                Toast.makeText(ChatActivity.this, "Failed.. Try Again.", Toast.LENGTH_LONG).show();
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                } else {
                                                                                    dismissProgressDialog();
                                                                                    Toast.makeText(ChatActivity.this, "Failed.. Try Again.", Toast.LENGTH_LONG).show();
                                                                                }
                                                                            }
                                                                        });
                                                                    } else {
                                                                        dismissProgressDialog();
                                                                        Toast.makeText(ChatActivity.this, "Failed.. Try Again.", Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            dismissProgressDialog();
                                                            Toast.makeText(ChatActivity.this, "Failed.. Try Again.", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            } else {
                                                dismissProgressDialog();
                                                Toast.makeText(ChatActivity.this, "Failed.. Try Again.", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                    ).show();
        } else if (id == R.id.oto_remove_ads) {
            Intent iabIntent = new Intent(this, Iab.class);
            startActivity(iabIntent);
        }
        return true;
    }

    private void onProfileNameClick(View view) {
        openProfile();
    }

    private void onProfileImageClick(View view) {
        openProfile();
    }

    /**
     * The profile screen receives the partner under visitUserId, the same key this screen accepts.
     */
    private void openProfile() {
        Intent i = new Intent(this, ProfileActivity.class);
        i.putExtra("visitUserId", otherUserId);
        startActivity(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // A new receiver is registered on every start and removed in onStop, so updates arrive
        // only while the screen is visible. CONNECTIVITY_ACTION is a sticky broadcast, so
        // registering reports the current state at once and gives internetConnected its first
        // value.
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(connectivityReceiver);
        // After any send this session, both chats_list entries get a fresh preview and time.
        // Otherwise only this user's n child is cleared.
        if (pendingChatListUpdate) {
            updateChatList();
        } else {
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId).child("chats_list").child(otherUserId).child("n").setValue(null);
        }
    }

    /**
     * Uploads the compressed original, then passes the download-URL task to
     * ChatImageUploadListener along with the thumbnail reference, the extension, the message key
     * and both chat paths, which are used to upload the thumbnail and write the message.
     */
    private void uploadImage(int index, String messageKey, String imageExtension) {

        long fileSize = originalFile.length();
        // Both objects are named by the message key plus the extension: a key K with jpg gives
        // Thumb/K.jpg and Original/K.jpg.
        StorageReference thumbReference = imagesStorageRef.child("Thumb")
                .child(messageKey+ "." +imageExtension);
        StorageReference originalReference = imagesStorageRef.child("Original")
                .child(messageKey+ "." +imageExtension);

        // Slash-separated paths are used as updateChildren keys, so the message lands under the
        // same key in both chats.
        String currentUserRef = "user_activity/" + currentUserId + "/" + "chats" + "/" + otherUserId;
        String oppositeUserRef = "user_activity/" + otherUserId + "/" + "chats" + "/" + currentUserId;

        Uri originalUri = Uri.fromFile(originalFile);
        showToast("Uploading Image. Wait..");
        // The content type follows the extension, for example image/jpg.
        com.google.firebase.storage.StorageMetadata metadata = new com.google.firebase.storage.StorageMetadata.Builder()
                .setContentType("image/" + imageExtension)
                .build();
        originalReference.putFile(originalUri, metadata).continueWithTask(new Continuation() {
            @Override
            public Task then(@NonNull Task task) {
                // A failed upload is only toasted. The download-URL task is still returned, and
                // its outcome is what ChatImageUploadListener receives.
                if (!task.isSuccessful()) {
                    Toast.makeText(ChatActivity.this, "Error: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
                originalUrl = originalReference.getDownloadUrl().toString();
                return originalReference.getDownloadUrl();
            }
        }).addOnCompleteListener(new ChatImageUploadListener(
                this,
                thumbReference,
                imageExtension,
                currentUserRef,
                messageKey,
                oppositeUserRef
        ));
    }

    /**
     * Publishes this user's presence at users/{uid}/A, the node the partner's onDataChange reads.
     * Each time .info/connected reports true, the disconnect write is queued again and A is set to
     * "T".
     */
    public void setupPresence() {
        final com.google.firebase.database.FirebaseDatabase database = com.google.firebase.database.FirebaseDatabase.getInstance();
        final com.google.firebase.database.DatabaseReference myConnectionsRef = database.getReference("users/" + currentUserId + "/A");
        final com.google.firebase.database.DatabaseReference connectedRef = database.getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    // The onDisconnect write is queued before "T" is set, so a connection that
                    // drops right after going online still leaves the server timestamp behind.
                    com.google.firebase.database.DatabaseReference con = myConnectionsRef;
                    // when this device disconnects, set the last online time
                    con.onDisconnect().setValue(ServerValue.TIMESTAMP);
                    con.setValue("T");
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
                Log.d("ChatActivity", "Listener was cancelled at .info/connected");
            }
        });
    }

    /**
     * push().getKey() only generates a unique key on the client and writes nothing. The same key
     * later names both stored files and the message row in both chats.
     */
    private void handleCroppedImage(Uri resultUri) {
        // The crop output is a file Uri, so its path is the cropped file on disk.
        selectedImageFile = new File(resultUri.getPath());
        String messageKey = database.child("user_activity").child(currentUserId).child("chats").child(otherUserId).push().getKey();
        uploadProgress.setVisibility(View.VISIBLE);
        compressAndUploadImage(0, messageKey);
    }

    /**
     * Writes both chats_list entries in one updateChildren: both get the server timestamp in l and
     * "O" in t, this user's n is cleared, and the partner's n gets lastMessage.
     */
    public void updateChatList() {
        // Once a delete has started, nothing is written, so the list entries the delete removed
        // are not recreated.
        if (!deleteInProgress && !deleted) {
            String currentUserRef = "user_activity" + "/" + currentUserId + "/" + "chats_list" + "/" + otherUserId;
            String oppositeUserRef = "user_activity" + "/" + otherUserId + "/" + "chats_list" + "/" + currentUserId;
            HashMap<String, Object> messageMap = new HashMap<>();
            messageMap.put("l", ServerValue.TIMESTAMP);
            messageMap.put("t", "O");
            messageMap.put("n", null);
            HashMap<String, Object> messageMap2 = new HashMap<>();
            messageMap2.put("l", ServerValue.TIMESTAMP);
            messageMap2.put("t", "O");
            messageMap2.put("n", lastMessage);
            HashMap<String, Object> insertData = new HashMap<>();
            insertData.put(currentUserRef, messageMap);
            insertData.put(oppositeUserRef, messageMap2);
            database.updateChildren(insertData, new com.google.firebase.database.DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(com.google.firebase.database.DatabaseError error, com.google.firebase.database.DatabaseReference ref) {
                    // Acts only on a failed write, and only when AppConfig.adsEnabled is set.
                    // After more than two sends, with the partner offline and the device
                    // connected, it pushes a notification to the partner; notifyEnabled is cleared
                    // in that branch either way.
                    if (error != null) {
                        if (AppConfig.adsEnabled) {
                            if (sentMessageCount > 2 && !online && internetConnected) {
                                HashMap<String, Object> notifyMap = new HashMap<>();
                                notifyMap.put("f", currentUserId);
                                notifyMap.put("t", "M");
                                notifyMap.put("b", lastMessage);
                                database
                                        .child("user_activity")
                                        .child(otherUserId)
                                        .child("notifs")
                                        .push()
                                        .setValue(notifyMap);
                            }
                            notifyEnabled = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * Validates the input, clears the box and writes one text row under a single push key to both
     * chats. text (after htmlToText) is what gets measured, checked and previewed, while fullText,
     * the raw input, is what gets stored.
     */
    private void sendTextMessage() {
        if (deleteInProgress){
            Toast.makeText(this, "Delete is in Progress..", Toast.LENGTH_SHORT).show();
            return;
        }
        String text = AppUtil.htmlToText(inputEditText.getText().toString());
        String fullText = inputEditText.getText().toString();

        // The limit string is parsed on each send. Example: with a limit of "500", a 620-char text
        // opens a dialog titled "620 Chars" and nothing is sent.
        if (text.length()> Integer.parseInt(MainActivity.chatMsgLimit)){
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                    .title(text.length() + " Chars")
                    .content("Currently, " +MainActivity.chatMsgLimit + " characters are allowed to protect against server issues." +
                            "\n\nSend Screenshot/Image instead.")
                    .positiveText("Okay").show();
            return;
        }

        // Blank and whitespace-only input is rejected. The regex drops blank lines and the
        // trailing newline plus whitespace, for example "hi\n\nthere\n" becomes "hi\nthere", and
        // at least one non-space char must remain.
        if ((!(TextUtils.isEmpty(text) || " ".equals(text)) && AppUtil.htmlToText(inputEditText.getText().toString()).replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "").trim().length() >= 1)) {
            // The box is cleared before the write; a failed write puts text back, which is the
            // converted form rather than fullText.
            inputEditText.setText("");

            String currentUserRef = "user_activity" + "/" + currentUserId + "/" + "chats" + "/" + otherUserId;
            String oppositeUserRef = "user_activity" + "/" + otherUserId + "/" + "chats" + "/" + currentUserId;

            // The key is generated under this user's path and reused for the partner's copy, so
            // both rows share one key.
            String messageKey = database.child("user_activity").child(currentUserId).child("chats").child(otherUserId).push().getKey();

            HashMap<String, Object> msgData = new HashMap<>();
            msgData.put("m", fullText);
            msgData.put("c", "T");
            msgData.put("t", ServerValue.TIMESTAMP);
            msgData.put("f", currentUserId);

            // A single multi-path updateChildren writes both copies together or not at all.
            HashMap<String, Object> insertData = new HashMap<>();
            insertData.put(currentUserRef + "/" + messageKey, msgData);
            insertData.put(oppositeUserRef + "/" + messageKey, msgData);

            database.updateChildren(insertData, new com.google.firebase.database.DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(com.google.firebase.database.DatabaseError error, com.google.firebase.database.DatabaseReference ref) {
                    // The bookkeeping after this check runs whether or not the write failed.
                    if (error != null) {
                        Log.e("Sending message", error.getMessage());
                        Toast.makeText(ChatActivity.this, "Message Not Sent..", Toast.LENGTH_SHORT).show();
                        inputEditText.setText(text);
                    }
                    // Text up to 50 chars is kept whole, and longer text is cut to its first 48
                    // chars before the blank-line cleanup. Example: a 60-char message previews its
                    // first 48.
                    if (text.length() <= 50) {
                        lastMessage = text.replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "").trim();
                    } else{
                        lastMessage = text.substring(0, 48).replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "").trim();
                    }
                    // Only the first completed send notifies (when allowed) and rewrites
                    // chats_list at once; later sends rely on onStop through
                    // pendingChatListUpdate.
                    if (sentMessageCount == 0) {
                        if (notifyEnabled && !online && internetConnected && !deleted) {
                            HashMap<String, Object> notifyMap = new HashMap<>();
                            notifyMap.put("f", currentUserId);
                            notifyMap.put("t", "M");
                            notifyMap.put("b", lastMessage);
                            database
                                    .child("user_activity")
                                    .child(otherUserId)
                                    .child("notifs")
                                    .push()
                                    .setValue(notifyMap);
                        }
                        updateChatList();
                    }
                    // notifyEnabled and sentMessageCount are shared with
                    // ImageSendCompleteListener, so after one send of either kind neither path
                    // notifies again.
                    sentMessageCount++;
                    pendingChatListUpdate = true;
                    notifyEnabled = false;
                }
            });
        } else {
            Toast.makeText(this, "Type Message.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An inner class, so it can update the status banner and internetConnected directly. When
     * connected, a green banner shows for 1200 ms; when disconnected, a red banner stays until the
     * next broadcast.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            connectionStatusView.setVisibility(View.GONE);
            if (activeNetwork != null && activeNetwork.isConnected()) {
                internetConnected = true;
                connectionStatusView.setText("Internet connected");
                connectionStatusView.setTextColor(Color.WHITE);
                connectionStatusView.setBackgroundColor(ChatActivity.this.getResources().getColor(R.color.green_900, context.getTheme()));
                connectionStatusView.setVisibility(View.VISIBLE);
                // TimerTask runs on the Timer's own thread, so hiding the view has to go through
                // runOnUiThread. Each connected broadcast starts a new Timer.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectionStatusView.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 1200);
            } else {
                internetConnected = false;
                connectionStatusView.setText("No internet connection! ");
                connectionStatusView.setTextColor(Color.WHITE);
                connectionStatusView.setBackgroundColor(Color.RED);
                connectionStatusView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks the image size, then starts UCrop with output to Temp/chatImage.jpg. The fixed name
     * means each crop overwrites the last, and compressAndUploadImage takes the extension jpg from
     * it.
     */
    private void cropImage(Uri sourceUri) {
        if (sourceUri == null) {
            Toast.makeText(this, "Invalid image selected", Toast.LENGTH_SHORT).show();
            return;
        }

        if (AppConfig.adsEnabled) Log.e("SourceURI", sourceUri.toString());

        // Destination URI
        Uri destinationUri = Uri.fromFile(new File(mediaDirectory + "/Images/Sent/Temp/chatImage.jpg"));

        // Configure UCrop options
        UCrop.Options options = new UCrop.Options();
        options.setFreeStyleCropEnabled(true); // Allow free-style cropping
        options.withAspectRatio(3f, 4f); // Set aspect ratio 3:4
        // setMaxBitmapSize limits the bitmap decoded for the crop view to 720 px per side, while
        // withMaxResultSize caps the saved result at 1080 × 1080.
        options.setMaxBitmapSize(720);
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.SCALE, UCropActivity.SCALE); // Allow scaling on every tab
        options.withMaxResultSize(1080, 1080); // Set maximum output size

        // Ensure image resolution is sufficient
        try {
            // The full image is decoded only to read its size. A side under 200 px stops here with
            // a toast, for example 180 × 400 is refused.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);
            Log.e("UCrop Debug", "Image Width: " + bitmap.getWidth() + ", Height: " + bitmap.getHeight());
            if (bitmap.getWidth() < 200 || bitmap.getHeight() < 200) { // Ensure at least 200x200 pixels
                Toast.makeText(this, "Please select a larger image", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (IOException e) {
            // On IOException the size check is skipped and cropping goes ahead.
            e.printStackTrace();
        }

        // Start UCrop
        cropLauncher.launch(UCrop.of(sourceUri, destinationUri)
                .withOptions(options)
                .getIntent(this));
    }

    /**
     * UCrop's error message is shown when there is one, otherwise a generic toast.
     */
    private void handleCropError(Intent data) {
        Throwable cropError = UCrop.getError(data);
        if (cropError != null && cropError.getMessage() != null) {
            Objects.requireNonNull(cropError.getMessage());
            Log.e("handleCropError: ", cropError.getMessage());
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "unexpected_error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the image pipeline. The cropped file is compressed at quality 80 as WEBP into
     * Original/{key}.{ext} on the io scheduler, with results on the main thread;
     * ThumbnailCompressor then makes the thumbnail, and UploadStarter calls uploadImage. A failure
     * here is toasted and ends the chain.
     */
    public void compressAndUploadImage(int index, String messageKey) {
        if (selectedImageFile == null) {
            showToast("Please choose an image!");
            return;
        }

        // Get the image extension dynamically
        String imageExtension = "jpg";
        // Example: the name chatImage.jpg has its dot at 9 and no slash (-1), and 9 > -1 gives
        // "jpg". A name without a dot gives -1, which is not greater, so "jpg" stays.
        int dotIndex = selectedImageFile.getName().lastIndexOf('.');
        int lastSlashIndex = Math.max(selectedImageFile.getName().lastIndexOf('/'), selectedImageFile.getName().lastIndexOf('\\'));
        if (dotIndex > lastSlashIndex) {
            // Extract the extension if it exists
            imageExtension = selectedImageFile.getName().substring(dotIndex + 1);
        }

        // Create a Compressor instance
        originalTask = new id.zelory.compressor.Compressor(getApplicationContext())
                .setQuality(80)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .setDestinationDirectoryPath(mediaDirectory+"/Images/Sent/Original")
                .compressToFileAsFlowable(selectedImageFile,  messageKey+ "." +imageExtension) // Compress the original image
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(

                        new ThumbnailCompressor(this, messageKey, imageExtension),

                        // Handle original file compression errors
                        new io.reactivex.functions.Consumer() {
                            public void onCompressError(Throwable throwable) {
                                throwable.printStackTrace();
                                showToast(throwable.getMessage());
                            }

                            @Override
                            public void accept(Object throwable) {
                                onCompressError((Throwable) throwable);
                            }
                        }
                );
    }

    /**
     * Public so CompressErrorListener can report compression errors through the activity.
     */
    public void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog is built only on first use; later calls just show it again, so the title and
     * flags from the first call stay. The horizontal style lets the delete chain set percentages.
     */
    private void showProgressDialog(String message, boolean indeterminate, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(ChatActivity.this);
            progressDialog.setTitle(message);
            progressDialog.setIndeterminate(indeterminate);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(cancelable);
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Package-private static accessors let the upload helper classes read and change this
     * activity's private state. They do no checks, so callers must pass the activity that owns the
     * upload in progress.
     */
    static File getSelectedImageFile(ChatActivity activity) {
        return activity.selectedImageFile;
    }

    static void setOriginalFile(ChatActivity activity, File file) {
        activity.originalFile = file;
    }

    static File getThumbnailFile(ChatActivity activity) {
        return activity.thumbnailFile;
    }

    static void setThumbnailFile(ChatActivity activity, File file) {
        activity.thumbnailFile = file;
    }

    static void setThumbnailTask(ChatActivity activity, io.reactivex.disposables.Disposable task) {
        activity.thumbnailTask = task;
    }

    static String getMediaDirectory(ChatActivity activity) {
        return activity.mediaDirectory;
    }

    /**
     * The bridge UploadStarter uses to reach the private uploadImage once both compressed files
     * are set.
     */
    static void uploadImageFromActivity(ChatActivity activity, int index, String messageKey, String imageExtension) {
        activity.uploadImage(index, messageKey, imageExtension);
    }

    static String getOriginalUrl(ChatActivity activity) {
        return activity.originalUrl;
    }

    static void setOriginalUrl(ChatActivity activity, String url) {
        activity.originalUrl = url;
    }

    static String getThumbnailUrl(ChatActivity activity) {
        return activity.thumbnailUrl;
    }

    static void setThumbnailUrl(ChatActivity activity, String url) {
        activity.thumbnailUrl = url;
    }

    static String getCurrentUserId(ChatActivity activity) {
        return activity.currentUserId;
    }

    static String getOtherUserId(ChatActivity activity) {
        return activity.otherUserId;
    }

    static com.google.firebase.database.DatabaseReference getDatabase(ChatActivity activity) {
        return activity.database;
    }

    static ProgressBar getUploadProgress(ChatActivity activity) {
        return activity.uploadProgress;
    }

    static void setPendingChatListUpdate(ChatActivity activity, boolean pending) {
        activity.pendingChatListUpdate = pending;
    }

    static void setLastMessage(ChatActivity activity, String message) {
        activity.lastMessage = message;
    }

    static int getSentMessageCount(ChatActivity activity) {
        return activity.sentMessageCount;
    }

    static void setSentMessageCount(ChatActivity activity, int count) {
        activity.sentMessageCount = count;
    }

    static boolean isNotifyEnabled(ChatActivity activity) {
        return activity.notifyEnabled;
    }

    static void setNotifyEnabled(ChatActivity activity, boolean enabled) {
        activity.notifyEnabled = enabled;
    }

    static boolean isOnline(ChatActivity activity) {
        return activity.online;
    }

    static boolean isInternetConnected(ChatActivity activity) {
        return activity.internetConnected;
    }

    static boolean isDeleted(ChatActivity activity) {
        return activity.deleted;
    }

}
