/*
 * Runs one group chat screen. It resolves the group from the launching intent, streams the newest
 * messages under groups/ncert_books/<groupId> into a ChatAdapter, pages older ones in as the user
 * reaches the top, and writes text messages with one updateChildren call. Image messages go
 * through pick, crop, compress, thumbnail, upload and database write, with the helper callback
 * classes in this package reading and setting this activity's fields. Reply state lives in static
 * fields shared with the menu listeners and ImageSendListener, and onStop records the user's visit
 * in chats_list and active_users.
 */
package com.melleza.activity.chat;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Continuation;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import base.BaseActivity;

import chat.ChatAdapter;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.AppUtil;
import app.ads.UrlOpener;

import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

public class GroupActivity extends BaseActivity {
    /**
     * Words that mark a message as small talk in isSubstantiveMessage. Entries are lowercase
     * because the message is lowercased before any lookup.
     */
    private static final Set greetingWords = new HashSet<>(Arrays.asList("hi", "hello", "hey", "yo", "sup", "heya",
        "hii", "hyy", "guys", "bye", "cya", "lol", "haha", "ok", "okay", "k", "yep", "nope"));
    
    /**
     * Static, so ids recorded here last across instances of this screen for the life of the
     * process. sendMessage and ImageSendListener add the replied-to user's id after each reply,
     * and skip the recipient's chats_list entry for ids already present.
     */
    public static ArrayList notifiedUsers = new ArrayList();
    /**
     * The reply fields below are static. OwnMessageMenuListener fills them, sendMessage and
     * ImageSendListener read them, and resetReplyState puts back these defaults. While
     * replyIsThread is set the state survives each send, so every later message carries the same
     * j, k and y reply fields.
     */
    public static boolean replyActive = false;
    public static boolean replyIsThread = false;
    public static String replyKey = "0";
    public static String replyText = "0";
    /**
     * Holds the replied-to message's timestamp, set by OwnMessageMenuListener. The recipient
     * entries are written only when more than 120000 ms (two minutes) have passed since this time.
     */
    public static long lastNotifyTime = 0;
    public static String replyUserName = "anonymous";
    public static String replyUserId = "deleted";
    /**
     * Storage folder user_activity/chats/group/<userId>/<groupId>, set in onCreate.
     * imagesStorageRef is its images child, and uploadImage puts the Original and Thumb files
     * beneath that.
     */
    private StorageReference userStorageRef;

    ProgressBar uploadIndicator;
    LinearLayout replyInfoLayout;
    ImageView sendMessageButton;
    ImageView sendImageButton;
    ImageView replyClearButton;
    EditText messageInput;
    TextView chatUserNameView;
    TextView replyMessageText;
    TextView activeStatusView;
    TextView connectionStatusView;
    TextView newChatCounterView;
    CircleImageView profileImageView;
    RecyclerView messageList;
    LinearLayoutManager layoutManager;
    ChatAdapter chatAdapter;
    com.google.firebase.database.ChildEventListener messagesListener;
    ConnectivityReceiver connectivityReceiver;
    /**
     * selectedImageFile is the cropped image from UCrop. compressedFile and thumbnailFile are
     * filled by ImageCompressCallback and ThumbnailCompressCallback before uploadImage runs, and
     * uploadImage uploads compressedFile.
     */
    File selectedImageFile;
    File compressedFile;
    File thumbnailFile;
    AdView bannerAdView;
    FrameLayout adContainer;

    /**
     * Child name of the group under groups/ncert_books. Five-character ids from the intent get the
     * "ncert_" prefix in onCreate.
     */
    public String groupId;

    String groupName;
    int lastVisibleItem;
    /**
     * Held so onDestroy can dispose the two compression chains, which keeps their callbacks from
     * running against a destroyed screen.
     */
    io.reactivex.disposables.Disposable compressDisposable;
    io.reactivex.disposables.Disposable thumbDisposable;
    String userId;
    /**
     * photoToken and imageUrl are cut down to their token query parameter in ImageSendListener and
     * stored in the image message as x and i.
     */
    String photoToken;
    /**
     * userDisplayName keeps only the first word of the account name, and userPhotoUrl holds the
     * compact form built in onCreate. Both go into every message as n and u.
     */
    String userDisplayName, userPhotoUrl;
    String imageUrl;
    Toolbar toolbar;
    FirebaseAuth auth;
    /**
     * Both launchers are created in the constructor because activity-result launchers must be
     * registered before the activity starts. Picker results go to onImagePicked, and UCrop results
     * go to onCropResult.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> pickImageLauncher;
    private final androidx.activity.result.ActivityResultLauncher<Intent> cropLauncher;
    FirebaseAnalytics analytics;

    public GroupActivity() {
        pickImageLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onImagePicked(result));
        cropLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onCropResult(result));
    }

    com.google.firebase.database.DatabaseReference database;
    StorageReference imagesStorageRef;
    /**
     * The list handed to ChatAdapter. The menu listeners read it with the adapter position, so its
     * order must match the adapter's rows.
     */
    final List messages = new ArrayList();
    /**
     * Set once a send completes, which makes onStop call updateChatLists instead of its two single
     * writes.
     */
    boolean messageSent = false;
    boolean scrollEnabled = true;
    /**
     * Set by the "nF" extra. When set, up navigation and leaving the group open MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP before this screen finishes.
     */
    boolean fromNotification = false;
    /**
     * Replaced in onCreate by a Messenger/Media folder inside the app's external files directory.
     * Images/Sent/Temp, Thumb and Original are created beneath it.
     */
    String mediaPath = "/";

    /**
     * Read once in onCreate from AdEligibility. It decides whether a banner is loaded and which
     * items the options menu shows.
     */
    private Boolean adsDisabled = false;
    private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    /**
     * A text equal to the previous send is dropped by sendMessage, which then only clears the
     * input.
     */
    String lastSentMessage = "";
    /**
     * newMessagePending, unreadCount and lastScrollTime drive the new-message button and counter
     * in the adapter observer. lastScrollTime is also stamped when a page of older messages
     * arrives, so that insertion is not counted as new.
     */
    boolean newMessagePending = false;
    int newMessagePosition = 1;
    int unreadCount = 0;
    long lastScrollTime = 0;
    int totalItemCount = 0;
    /**
     * Keeps the scroll listener from requesting another page until a full page arrives or the
     * query is cancelled. A short page leaves it set, so paging stops once the start of the
     * history is reached.
     */
    boolean isLoadingMore = false;
    /**
     * Size of each page of older messages. The live listener in loadMessages takes pageSize + 10,
     * that is 40, of the newest messages.
     */
    int pageSize = 30;
    boolean initialLoad = true;
    int messageCount = 0;
    int pageNumber = 1;
    /**
     * Paging cursor. lastKey is the key of the oldest message loaded so far and is the inclusive
     * end of the next page query. prevKey is only set once and then logged.
     */
    String lastKey = "", prevKey = "";
    // users who were already notified from this screen, seeded with placeholder ids
    ArrayList hiddenUserNames = new ArrayList();

    /**
     * A null key on the first call attaches the live listener. A non-null key fetches one page
     * that ends at lastKey. A null key on any later call does nothing.
     */
    private void loadMessages(@Nullable String key) {
        if ((key == null) && initialLoad) {
            // Load initial data using addChildEventListener
            initialLoad = false;
            // limitToLast keeps the listener on the newest 40 children. It stays attached for new
            // messages until onDestroy removes it, and onChildAdded fires once per existing child,
            // oldest first, and then once per later message.
            messagesListener = database.child("groups").child("ncert_books").child(groupId).limitToLast(pageSize + 10).addChildEventListener(new com.google.firebase.database.ChildEventListener() {
                public void onCancelled(@NonNull com.google.firebase.database.DatabaseError databaseError) {
                }

                public void onChildChanged(@NonNull com.google.firebase.database.DataSnapshot dataSnapshot, String s) {
                }

                public void onChildAdded(@NonNull com.google.firebase.database.DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.exists()) {
                        messageCount++;
                        // The first child delivered is the oldest in the window, so its key
                        // becomes the paging cursor.
                        if (messageCount==1){ //if first one..
                            lastKey = dataSnapshot.getKey();
                            prevKey = lastKey;
                        }
                        // Live messages are mapped with getValue(Message.class). The page branch
                        // below builds each Message field by field instead.
                        Message chatMessage = dataSnapshot.getValue(Message.class);
                        chatAdapter.addMessage(chatMessage);
                        chatAdapter.notifyDataSetChanged();
                        chatMessage.setChildkey(dataSnapshot.getKey());
                        uploadIndicator.setVisibility(View.GONE);
                    }else{
                        uploadIndicator.setVisibility(View.GONE);
                    }
                }

                public void onChildMoved(@NonNull com.google.firebase.database.DataSnapshot dataSnapshot, String s) {
                }

                public void onChildRemoved(@NonNull com.google.firebase.database.DataSnapshot dataSnapshot) {
                }
            });
            if (messageCount==0) {
                uploadIndicator.setVisibility(View.GONE);
            }
        } else if (key != null) {
            // Perform paginated loading using singleValueEvent
            messageCount = 0;
            // orderByKey with endAt(lastKey) and limitToLast(pageSize) returns up to 30 messages
            // whose keys run up to and including lastKey. For example, with 30 returned, children
            // 1 to 29 are collected, child 30 is skipped, and child 1's key becomes the new
            // lastKey.
            database.child("groups").child("ncert_books").child(groupId).orderByKey().endAt(lastKey).limitToLast(pageSize)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onCancelled(@NonNull com.google.firebase.database.DatabaseError databaseError) {
                            isLoadingMore = false;
                        }
                        public void onDataChange(@NonNull com.google.firebase.database.DataSnapshot dataSnapshot) {
                            // Stamped before addMessages so the adapter observer's one-second
                            // check treats this insertion as history rather than new messages.
                            lastScrollTime = System.currentTimeMillis();
                            messageCount = 0;
                            List list = new ArrayList<>();
                            for (com.google.firebase.database.DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                messageCount=messageCount+1;
                                // The page's last snapshot is the lastKey message already shown
                                // (endAt is inclusive), so it is never added.
                                if (messageCount!=dataSnapshot.getChildrenCount()){
                                    // A missing token becomes "d", missing reply fields stay null,
                                    // and missing m, c, f, n and u get the fallbacks passed to
                                    // firstNonNull below.
                                    String originalToken = snapshot.child("x").getValue()!=null?(String) snapshot.child("x").getValue():"d";
                                    String thumbToken = snapshot.child("i").getValue()!=null?(String) snapshot.child("i").getValue():"d";
                                    String replyToKey = snapshot.hasChild("j") ? (String) snapshot.child("j").getValue() : null;
                                    String replyToName = snapshot.hasChild("k") ? (String) snapshot.child("k").getValue() : null;
                                    String replyToText = snapshot.hasChild("y") ? (String) snapshot.child("y").getValue() : null;
                                    // A message with no t child gets a fixed default time, and a t
                                    // child holding null gets a different fixed value through
                                    // firstNonNull.
                                    Long timeValue = 123456789L; // Default value
                                    if (snapshot.hasChild("t")) {
                                        timeValue = AppUtil.firstNonNull((Long) snapshot.child("t").getValue(), 1234567890L);
                                    }
                                    Message message = new Message(
                                            AppUtil.firstNonNull((String) snapshot.child("m").getValue(), ""),
                                            originalToken,
                                            thumbToken,
                                            AppUtil.firstNonNull((String) snapshot.child("c").getValue(), "T"),
                                            timeValue,
                                            0L,
                                            false,
                                            AppUtil.firstNonNull((String) snapshot.child("f").getValue(), "anonymous"),
                                            AppUtil.firstNonNull((String) snapshot.child("n").getValue(), "Anonymous"),
                                            AppUtil.firstNonNull((String) snapshot.child("u").getValue(), "anonymous"),
                                            replyToKey,
                                            replyToName,
                                            replyToText,
                                            snapshot.getKey()
                                    );
                                    list.add(message);
                                    if (messageCount == 1) {
                                        lastKey = snapshot.getKey();
                                    }

                                }
                            }
                            chatAdapter.addMessages(list);
                            uploadIndicator.setVisibility(View.GONE);

                            if (AppConfig.adsEnabled) {
                                Log.e("TOTALKEYS", "Last Key : " + lastKey + " | Prev Key : " + prevKey + " | Message Key : " + messageCount);
                            }
                            // After the loop messageCount equals the number of children returned.
                            // Only a full page re-enables paging, because older messages may
                            // remain.
                            if (messageCount == pageSize) {
                                isLoadingMore = false;
                            }
                        }
                    });
        }
    }
    // Dynamically calculate appropriate banner ad sizes,
    // based on available ad space
    private AdSize getAdSize() {
        // Use the container width; if it hasn't been laid out yet, fall back to the window width.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        float widthPixels = adContainer.getWidth();
        // A width of 0 means the container has not been laid out yet, so the window width is used
        // instead: window metrics on API 30 and above, display metrics below that.
        if (widthPixels <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                widthPixels = getWindowManager().getCurrentWindowMetrics().getBounds().width();
            } else {
                widthPixels = outMetrics.widthPixels;
            }
        }
        float density = outMetrics.density;

        // The adaptive banner API takes dp, so pixels are divided by density. For example, 1080 px
        // at density 2.75 gives 392 dp after the int cast.
        int adWidth = (int) (widthPixels / density);
        // Get the ad size with screen width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth );
    }

    /**
     * Shows UCrop's error text when there is one, and a generic text when UCrop reports no error
     * or no message.
     */
    private void handleCropError(Intent data) {
        Throwable cropError = UCrop.getError(data);
        if (cropError != null && cropError.getMessage() != null) {
            Objects.requireNonNull(cropError.getMessage());
            Log.e("handleCropError: ", cropError.getMessage());Toast
                    .makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else{
            Toast.makeText(this, "unexpected_error", Toast.LENGTH_SHORT).show();
        }
    }
    private void handleCroppedImage(Uri resultUri) {
        selectedImageFile = new File(resultUri.getPath());
        activeStatusView.setText("Compressing Image..");
        // push().getKey() only generates a new child key on the device and writes nothing. The
        // same key later names the compressed file, the thumbnail, both Storage objects and the
        // message node written by ImageSendListener.
        String key = database.child("groups")
                .child("ncert_books")
                .child(this.groupId)
                .push()
                .getKey();
        uploadIndicator.setVisibility(View.VISIBLE);

        // The rotation argument is passed as 0 and compressImage does not use it.
        compressImage(0, key);
    }
    /**
     * Returns false for a single word, for text whose first word is small talk, and for short text
     * (at most three words and under ten characters) that contains a small-talk word. Anything
     * else returns true. For example, "hi there" fails on its first word, "why ok" fails as short
     * text containing "ok", and "what is osmosis" passes at 15 characters.
     */
    private boolean isSubstantiveMessage(String message) {
        // Remove "@philoid" (case-insensitive) and trim
        String cleaned = message.replaceAll("(?i)@philoid\\s*", "")
                .toLowerCase()
                .trim();
        // Splitting empty text still gives one element, so empty text is rejected as a single
        // word.
        String[] words = cleaned.split("\\s+");

        // A single word or a message starting with a greeting is not meaningful
        if (words.length == 1 || greetingWords.contains(words[0])) {
            return false;
        }

        // Check if any word in the message is meaningful
        for (String word : words) {
            if (!greetingWords.contains(word)) {
                // A short message containing any greeting word is not allowed
                if (words.length <= 3 && cleaned.length() < 10) {
                    for (String w : words) {
                        if (greetingWords.contains(w)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }



    /**
     * The three working folders are created on every picker result, before the result code is
     * checked, so Temp exists when startImageCrop points UCrop's output there.
     */
    private void onImagePicked(androidx.activity.result.ActivityResult result) {
        // Create temp directory for cropping
        AppUtil.ensureFileOrDir(mediaPath + "/Images/Sent/Temp", "dir", true, true);
        AppUtil.ensureFileOrDir(mediaPath + "/Images/Sent/Thumb", "dir", true, true);
        AppUtil.ensureFileOrDir(mediaPath + "/Images/Sent/Original", "dir", true, true);

        if (result.getResultCode() == RESULT_OK) {
            Uri imageUri = result.getData().getData();
            if (imageUri != null) {
                startImageCrop(imageUri);
            }else{
                Toast.makeText(this, "Cannot retrieve selected image", Toast.LENGTH_SHORT).show();
            }
        } else if (result.getResultCode() == UCrop.RESULT_ERROR) {
            handleCropError(result.getData());
        }
    }
    /**
     * Only an OK result carrying an output Uri goes on to handleCroppedImage. Other outcomes are
     * logged, or shown by handleCropError.
     */
    private void onCropResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    handleCroppedImage(resultUri);
                }
                else {
                    // Handle the error case where URI is null
                    Log.e("UCrop", "Failed to retrieve cropped image URI");
                }
            }
            else {
                // Handle the case where `data` is null
                Log.e("ActivityResult", "Result data is null");
            }
        }
        else if (result.getResultCode() == UCrop.RESULT_ERROR) {
            handleCropError(result.getData());
        }
        else {
            // Handle cases where the result code is neither OK nor UCrop.RESULT_ERROR
            Log.e("ActivityResult", "Result code is not OK");
        }
    }



    /**
     * Builds a new AdView on each call and empties the container first, so a repeated call
     * replaces the banner rather than adding a second one. bannerAdView always refers to the
     * latest banner, which the lifecycle methods pause, resume and destroy.
     */
    private void loadBannerAd() {
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId(adUnitId);
        AdSize adSize = getAdSize();
        bannerAdView.setAdSize(adSize);

        // Add the AdView to the container.
        adContainer.removeAllViews();
        adContainer.addView(bannerAdView);

        Bundle extras = new Bundle();
        extras.putString("collapsible", "top");

        // Create the ad request and load the ad.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad.
        bannerAdView.loadAd(adRequest);
    }
    /**
     * Deferred with post so getAdSize usually reads a measured container width. If the width is
     * still 0, getAdSize falls back to the window width.
     */
    private void loadAdWhenLaidOut() {
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    /**
     * The active-users screen opens only when MainActivity.enableGroupActiveUsers is the string
     * "true", and it receives the group id as visitUserId.
     */
    private void openGroupUsers(){
        if ("true".equals(MainActivity.enableGroupActiveUsers)){
            Intent intent = new Intent(this, ActiveGroupUsers.class);
            intent.putExtra("visitUserId", groupId);
            startActivity(intent);
        } else {Toast.makeText(this, "Temporarily Unavailable..", Toast.LENGTH_LONG).show();}
    }

    /**
     * Hides the reply bar and puts back the defaults of every static reply field, which ends both
     * one-off and thread replies.
     */
    void resetReplyState() {
        replyInfoLayout.setVisibility(View.GONE);
        replyMessageText.setText("");
        replyText = "";
        replyKey = "0";
        replyUserName = "anonymous";
        replyUserId = "deleted";
        replyActive = false;
        replyIsThread = false;
    }

    /**
     * Uploads compressedFile to images/Original/<key>.<extension> with content type
     * image/<extension>, then requests its download URL. ImageUploadListener receives the
     * thumbnail reference, the extension, the group's database path and the key to carry the chain
     * on.
     */
    void uploadImage(int rotation, String key, String extension) {

        AppConfig.ClassHelper cc = AppConfig.helper;
        com.google.firebase.storage.StorageMetadata metadata = new com.google.firebase.storage.StorageMetadata.Builder()
                .setContentType("image/" + extension)
                .build();
        final long fileSize = compressedFile.length();

        // Reference a specific location
        StorageReference thumbStorageRef = imagesStorageRef.child("Thumb").child(key + "." + extension);
        StorageReference fullStorageRef = imagesStorageRef.child("Original").child(key + "." + extension);
        String parentNode = "groups/ncert_books/" + groupId; //note: child node is passed to next call without leading slash (/)

        this.showMessage("Uploading Image. Wait..");
        activeStatusView.setText("Uploading Photo..");

        fullStorageRef.putFile(Uri.fromFile(compressedFile), metadata)
                .continueWithTask(new Continuation() {
                    @Override
                    public Task then(@NonNull Task task) throws Exception {
                        // A failed upload only shows a toast here. The download-URL task returned
                        // below is what the next listener receives either way.
                        if (!task.isSuccessful()) {
                            Toast.makeText(GroupActivity.this, "Error: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        photoToken = fullStorageRef.getDownloadUrl().toString();
                        return fullStorageRef.getDownloadUrl();
                    }
                })
                .addOnCompleteListener(new ImageUploadListener(this, thumbStorageRef, extension, parentNode, key));
    }

    /**
     * Validates the text and writes one message in a single updateChildren call. When the notification rules
     * allow, the same call also writes the replied-to user's chats_list entry.
     */
    private void sendMessage() {
        // The checks below run in order, and each one stops the send: too long for
        // MainActivity.chatMsgLimit, empty, under two characters once blank lines are removed, the
        // same as the last sent text, and small talk outside the "ncert_users" group.
        String userMessage = AppUtil.htmlToText(messageInput.getText().toString()).trim();
        String mtext = userMessage.toLowerCase();

        // chatMsgLimit is parsed on every send, so it must hold a decimal integer.
        if (userMessage.length() > Integer.parseInt(MainActivity.chatMsgLimit)) {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                    .title(userMessage.length()+" Chars")
                    .content("Currently, "+MainActivity.chatMsgLimit+" characters are allowed to protect against sever issues." + "\n\nSend Screenshot/Image instead.")
                    .positiveText("Okay")
                    .show();
            return;
        }
        if ((TextUtils.isEmpty(userMessage) || " ".equals(userMessage))){
            Toast.makeText(this, "Type Message", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blank lines are removed before counting, and at least two characters must remain after
        // that.
        if (userMessage.replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "").trim().length() < 2) {
            Toast.makeText(this, "Type Message", Toast.LENGTH_SHORT).show();
            return;
        }
        // A repeat of the previous text is dropped without any message. Only the input is cleared.
        if (lastSentMessage.equals(userMessage)) {
            messageInput.setText("");
            return;
        }
        if (!isSubstantiveMessage(userMessage) && !"ncert_users".equals(groupId)) {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                    .title("Caution")
                    .content("Use this group for asking questions / doubts and for posting answers only.\n\nDon't post personal / informal messages, it may lead to your Account termination.")
                    .positiveText("I Agree")
                    .show();
            return;
        }
        // The input is cleared and lastSentMessage is recorded before the write. A failed write
        // puts the text back into the input.
        messageInput.setText("");
        lastSentMessage=userMessage;
        String notifyTxt;
        // notifyTxt is the preview shown in the replied-to user's chats_list entry. Text of up to
        // 30 characters is kept whole, and longer text is cut to its first 28. For example, a
        // 45-character message becomes characters 0 to 27, with blank lines and edge spaces
        // removed.
        if (userMessage.length()<=30){
            notifyTxt = userMessage.replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "").trim();
        }else{
            notifyTxt = userMessage.substring(0,28).replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "").trim();
        }

        // Build the database reference
        String parentNode = "groups/ncert_books/" + this.groupId;
        // The key from push().getKey() names the new message under parentNode.
        String childNode = database.child("groups")
                .child("ncert_books")
                .child(this.groupId)
                .push()
                .getKey();
        // Create the message object
        HashMap<String, Object> messageMap = new HashMap<>();
        messageMap.put("f", userId);
        messageMap.put("n", userDisplayName);
        messageMap.put("u", userPhotoUrl);
        messageMap.put("m", userMessage);
        messageMap.put("c", "T"); // message type
        // ServerValue.TIMESTAMP becomes the server's time in milliseconds when written.
        // OwnMessageMenuListener later reads it back as the message time for the two-minute check.
        messageMap.put("t", ServerValue.TIMESTAMP);

        // The reply fields j, k and y are added for both one-off and thread replies.
        if (replyActive) {
            messageMap.put("j", replyKey);
            messageMap.put("k", replyUserName);
            messageMap.put("y", replyText);
        }


        // Keys are full paths from the database root, so one updateChildren call applies the
        // message at groups/ncert_books/<groupId>/<key> and, when allowed, the recipient's
        // chats_list entry together.
        Map<String, Object> updates = new HashMap<>();
        updates.put(parentNode + "/" + childNode, messageMap);
        // The recipient entry is written only for an active reply whose target is neither a seeded
        // placeholder nor already recorded, and whose message is more than two minutes old. For
        // example, replying to a message stamped 30 seconds ago gives 30000, which is not over
        // 120000, so only the message is written.
        if (replyActive
                && !hiddenUserNames.contains(replyUserId)
                && !notifiedUsers.contains(replyUserId)
                && (System.currentTimeMillis() - lastNotifyTime > 120000)) {
            HashMap<String, Object> responseMap = new HashMap<>();
            responseMap.put("f", userId);
            responseMap.put("t", "G");
            responseMap.put("b", notifyTxt);
            responseMap.put("g", groupName);//gname
            responseMap.put("h", groupId);

            HashMap<String, Object> chatMap = new HashMap<>();
            chatMap.put("l", ServerValue.TIMESTAMP);
            chatMap.put("t", "G");
            chatMap.put("n", userDisplayName + ": " + notifyTxt);
            // Writing the whole entry path replaces the recipient's chats_list entry for this
            // group with l, t and the preview n.
            updates.put("user_activity/" + replyUserId + "/chats_list/" + groupId, chatMap);
        }
        // The target is recorded after any reply, whether or not the entry was written, so later
        // replies to the same user from this screen write no entry.
        if (replyActive) {
            Log.e("b4",notifiedUsers.contains(replyUserId)+"");
            hiddenUserNames.add(replyUserId);
            notifiedUsers.add(replyUserId);
            Log.e("a4",notifiedUsers.contains(replyUserId)+"");
        }

        // A thread reply keeps the reply state, so the next message replies to the same target.
        if (!replyIsThread) {
            resetReplyState();
        }

        // Update the database
        database.updateChildren(updates, new com.google.firebase.database.DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(com.google.firebase.database.DatabaseError databaseError, @NonNull com.google.firebase.database.DatabaseReference databaseReference) {
                if (databaseError != null) {
                    Toast.makeText(GroupActivity.this, "Message Not Sent..", Toast.LENGTH_SHORT).show();
                    messageInput.setText(userMessage);
                }
                messageSent = true;
            }
        });

    }

    /**
     * Opens a share chooser with an invitation text carrying the group name, the group id and
     * AppConfig.appVersion, then logs a SHARE analytics event. The event is logged when the
     * chooser opens, not when sharing finishes.
     */
    private void shareGroup() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "NCERT Live Discussion");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Join LIVE discussion on NCERT Book \u2014 " +
                groupName + "\n - OR - \nwatch Videos for free" + "\n\nvisit: https://learnova.example/app?o=live&n=/" + groupId + "&a=ncert&v=" + AppConfig.appVersion);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Invite friends Using"));
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "LiveGroupShare");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "NCERT Group Share");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Share");
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * Leaving calls removeValue() on this group's entry in the user's chats_list. The no-rejoin warning is
     * shown only for "ncert_users".
     */
    private void confirmLeaveGroup() {
        String confirmationMessage = "ncert_users".equals(groupId)
                ? "Are you sure you want to leave this group discussion?" + "\n\nCaution: You WON'T be able to ReJoin this group once you leave."
                : "Are you sure you want to leave this group discussion?";

        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .title("Leaving Group?")
                .content(confirmationMessage)
                .positiveText("Stay in Group")
                .negativeText("Leave")
                .onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        // Removing this group's node from the user's chats_list is the only write.
                        // On success the screen finishes, first opening MainActivity when it was
                        // launched from a notification.
                        database.child("user_activity")
                                .child(userId)
                                .child("chats_list")
                                .child(groupId)
                                .removeValue()
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        Toast.makeText(GroupActivity.this, "You have left the group", Toast.LENGTH_SHORT).show();
                                        if (fromNotification) {
                                            Intent mainActIntent = new Intent(GroupActivity.this, MainActivity.class);
                                            mainActIntent.putExtra("node", "null");
                                            mainActIntent.putExtra("isGroup", "false");
                                            mainActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(mainActIntent);
                                        }
                                        finish();
                                    } else {
                                        Toast.makeText(GroupActivity.this, "Failed to leave group", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                })
                .show();
    }

    /**
     * Agree only closes the dialog. The Guidelines button opens the community guidelines page
     * through UrlOpener.
     */
    private void showGuidelines() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .title("Policies & Safety")
                .content("When you use Learnova, you join a community of people from all over the world. Every cool, new community feature on Learnova involves a certain level of trust. Millions of users respect that trust and we trust you to be responsible too. Following the guidelines helps to keep Learnova fun and enjoyable for everyone." +
                        "\n\nYou might not like everything you see on Learnova. If you think content is inappropriate, use the reporting feature to submit it for review by our Learnova staff. Our staff carefully reviews reported content 24 hours a day, 7 days a week to determine whether there\u2019s a violation of our Community Guidelines." +
                        "\n\nTo Report, Long press on message to see option.")
                .positiveText("Agree")
                .negativeText("Guidelines")
                .onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        UrlOpener.openUrl(GroupActivity.this,"https://www.learnova.example/app/community-guidelines?ref=com.melleza",true);
                    }
                })
                .show();
    }

    // Accepts a Uri from the image picker and starts UCrop with it.
    private void startImageCrop(Uri sourceUri) {
        if (sourceUri == null) {
            Toast.makeText(this, "Invalid image selected", Toast.LENGTH_SHORT).show();
            return;
        }

        if (AppConfig.adsEnabled) {
            Log.e("SourceURI", sourceUri.toString());
        }

        // Every crop writes to the same Temp/groupImage.jpg, so each new crop overwrites the
        // previous one.
        Uri destinationUri = Uri.fromFile(new File(mediaPath + "/Images/Sent/Temp/groupImage.jpg"));

        UCrop.Options options = new UCrop.Options();
        // With free-style cropping on, 3:4 is only the starting frame. The output is capped at
        // 1080 by 1080, and SCALE is passed for each of the three gesture tabs.
        options.setFreeStyleCropEnabled(true);
        options.withAspectRatio(3, 4);
        options.setMaxBitmapSize(720);
        options.setAllowedGestures(
                UCropActivity.SCALE,
                UCropActivity.SCALE,
                UCropActivity.SCALE
        );

        options.withMaxResultSize(1080, 1080);
        try {
            // The whole image is decoded only to check its size, and images under 200 px on either
            // side are refused. If decoding throws IOException, the error is printed and the crop
            // still starts.
            Bitmap bitmap2 = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);
            Log.e("UCrop Debug", "Image Width: " + bitmap2.getWidth() + ", Height: " + bitmap2.getHeight());

            // Check if image is too small
            int MIN_SIZE = 200; // minimum width or height in pixels
            if (bitmap2.getWidth() < MIN_SIZE || bitmap2.getHeight() < MIN_SIZE) {
                Toast.makeText(this, "Please select a larger image", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        cropLauncher.launch(UCrop.of(sourceUri, destinationUri)
                .withOptions(options)
                .getIntent(this));
    }

    /**
     * Makes the upload copy of selectedImageFile as WEBP at quality 80, at most 480 by 640, saved
     * in Images/Sent/Original as <key>.<extension>. The work runs on the io scheduler and results
     * arrive on the main thread. There, ImageCompressCallback starts the thumbnail step, and the
     * second consumer shows any error.
     */
    public void compressImage(int rotation, String key) {
        if (this.selectedImageFile == null) {
            this.showMessage("Please choose an image!");
            return;
        }
        String extension;
        String fileName = this.selectedImageFile.getName();
        // The extension is the text after the last dot when that dot comes after the last path
        // separator, and "jpg" otherwise. For example, "groupImage.jpg" gives "jpg", and "photo",
        // with no dot (index -1, not above -1), also gives "jpg".
        int dotIndex = fileName.lastIndexOf('.');
        int separatorIndex = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (dotIndex > separatorIndex) {
            extension = fileName.substring(dotIndex + 1);
        } else {
            extension = "jpg";
        }

        this.compressDisposable = new id.zelory.compressor.Compressor(this.getApplicationContext())
                .setQuality(80)
                .setMaxWidth(480)
                .setMaxHeight(640)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .setDestinationDirectoryPath(this.mediaPath + "/Images/Sent/Original")
                .compressToFileAsFlowable(this.selectedImageFile, key + "." + extension)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ImageCompressCallback(this, key, extension), new io.reactivex.functions.Consumer() {
                    public void onCompressError(Throwable th) {
                        th.printStackTrace();
                        showMessage(th.getMessage());
                    }

                    @Override
                    public void accept(Object o) {
                        onCompressError((Throwable) o);
                    }
                });
    }

    /**
     * Sets things up in this order: secure window and ads, group id and name from the intent, the
     * sign-in check, user fields and Firebase references, views and listeners, and finally the
     * first loadMessages call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WindowManager.LayoutParams.FLAG_SECURE keeps the window content out of
        // screenshots and off non-secure displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        this.setContentView(R.layout.activity_chat);

        // remove ad views if not enabled.
        adsDisabled = AdEligibility.isAdsDisabled();
        adContainer = findViewById(R.id.chatAdGroup);
        if (!adsDisabled) { loadAdWhenLaidOut(); }
        if (adsDisabled) { adContainer.setVisibility(View.GONE); }

        mediaPath = getExternalFilesDir("Philoid").toString() + "/Messenger/Media";
        // With these two ids present, a reply whose target id is "deleted" or "anonymous" never
        // writes the recipient entries.
        hiddenUserNames.add("deleted");
        hiddenUserNames.add("anonymous");
        // The group id comes from "vU", with the name from "vN" if present, or from "visitUserId",
        // which then also needs a "userName" extra. With neither, defaults are set and finish() is
        // called, but onCreate carries on with those defaults.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().get("vU") != null) {
            this.groupId = this.getIntent().getExtras().get("vU").toString();
            if (this.getIntent().getExtras().get("vN") != null) {
                this.groupName = this.getIntent().getExtras().get("vN").toString();
            }
        } else if (this.getIntent().getExtras() != null && this.getIntent().getExtras().get("visitUserId") != null) {
            this.groupId = this.getIntent().getExtras().get("visitUserId").toString();
            this.groupName = this.getIntent().getExtras().get("userName").toString();
        } else {
            this.groupId = "ncert_users";
            this.groupName = "Learnova ClassRoom";
            this.finish();
        }
        // A notification launch carries "nF" set to "1".
        if (this.getIntent().hasExtra("nF") && "1".equals(this.getIntent().getExtras().get("nF"))) {
            Toast.makeText(this, "Checking new messages..", Toast.LENGTH_LONG).show();
            this.fromNotification = true;
        }
        // Five-character ids are short forms. For example, "ab12c" becomes "ncert_ab12c".
        if (this.groupId.length() == 5) {
            this.groupId = "ncert_" + this.groupId;
        }


        RequestManager glide = com.bumptech.glide.Glide.with(this);
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.auth = FirebaseAuth.getInstance();
        // Without a signed-in user the screen ends before any Firebase reference or view is set
        // up. Finishing inside onCreate skips onStart and onStop, and messagesListener stays null,
        // so onDestroy skips the listener removal.
        if (this.auth.getCurrentUser() == null) {
            MainActivity.isSignedIn = false;
            if (this.fromNotification) {
                Intent mainActIntent = new Intent();
                mainActIntent.setClass(this, MainActivity.class);
                mainActIntent.putExtra("node", "null");
                mainActIntent.putExtra("isGroup", "false");
                mainActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActIntent);
            }
            this.finish();
            return;
        }
        this.userId = this.auth.getCurrentUser().getUid();
        // Only the first word of the account's display name is kept as the sender name.
        this.userDisplayName = AppUtil.firstWord(this.auth.getCurrentUser().getDisplayName());
        if (this.auth.getCurrentUser().getPhotoUrl() != null) {
            this.userPhotoUrl = this.auth.getCurrentUser().getPhotoUrl().toString();
        }else {
            this.userPhotoUrl = "d";
        }
        // The photo URL is stored in a shorter form. A Google-hosted avatar URL loses its scheme
        // and host suffix. A Firebase Storage URL becomes its fname parameter without the first
        // five uid characters and the underscore, followed by &T=<token>&O=<O>. onUserImageClick
        // reads the "&O=" form back.
        if (this.userPhotoUrl.contains("googleusercontent.com")) {
            this.userPhotoUrl = this.userPhotoUrl.replace(".googleusercontent.com/", "*G").replace("https://", "");
        } else if (this.userPhotoUrl.contains("firebasestorage")) {
            userPhotoUrl = AppUtil.getUrlParam(userPhotoUrl, "fname")
                    .replace(userId.substring(0, 5) + "_", "") + "&T="
                    + AppUtil.getUrlParam(userPhotoUrl, "token") + "&O="
                    + AppUtil.getUrlParam(userPhotoUrl, "O");
        }
        // Storage and database references depend on userId and groupId, so they are built only
        // after both are settled.
        this.userStorageRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference()
                .child("user_activity").child("chats").child("group").child(this.userId).child(this.groupId);
        this.imagesStorageRef = this.userStorageRef.child("images");
        this.database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        this.toolbar = findViewById(R.id.chats_appbar);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle("Toolbar");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService("layout_inflater");
        @SuppressLint("InflateParams") View actionBarView = inflater.inflate(R.layout.chat_appbar, null);
        this.getSupportActionBar().setCustomView(actionBarView);
        LinearLayout goToProf = findViewById(R.id.goToProf);

        this.replyClearButton = this.findViewById(R.id.replyClear);
        this.replyClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetReplyState();
            }
        });
        this.replyInfoLayout = this.findViewById(R.id.replyInfo);
        this.replyMessageText = this.findViewById(R.id.rplyMsgTxt);
        this.uploadIndicator = this.findViewById(R.id.uploadIndicator);
        this.connectionStatusView = this.findViewById(R.id.ChatConnectionTV);
        this.newChatCounterView = this.findViewById(R.id.newChatCounter);
        this.chatUserNameView = this.findViewById(R.id.chat_user_name);
        this.chatUserNameView.setEllipsize(null);
        this.profileImageView = this.findViewById(R.id.chat_profile_image);
        this.profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGroupUsers();
            }
        });
        goToProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGroupUsers();
            }
        });
        this.activeStatusView = this.findViewById(R.id.chat_active_status);

        // The ask-AI button is hidden for "ncert_users" here and again in the text watcher below.
        final FloatingActionButton askAi = findViewById(R.id.askAI);
        if ("ncert_users".equals(groupId)) {askAi.setVisibility(View.GONE); }
        askAi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String msg = messageInput.getText().toString();
                        // Existing @word mentions are removed and whitespace is collapsed before
                        // the prefix is added. For example, "@bob   what is pH" becomes the prefix
                        // followed by "what is pH".
                        String mText = msg.replaceAll("(?i)@[\\w]+\\s*", "")// Remove any '@something'
                                .replaceAll("\\s+", " ")
                                .trim();
                        mText = "@philoid " + mText; // Add new '@philoid'
                        messageInput.setText(mText);
                        // Index 9 falls just past the eight-character prefix and its space, so the
                        // cursor lands at the start of the question.
                        messageInput.setSelection(9); // Set selection to 9
                        AppConfig.helper.showToast("Now ask AI a Question.", Toast.LENGTH_LONG, GroupActivity.this);
                        askAi.hide();
                    }
                });

        this.sendMessageButton = this.findViewById(R.id.c_send_message_BTN);
        this.sendImageButton = this.findViewById(R.id.c_send_image_BTN);
        this.messageInput = this.findViewById(R.id.c_input_message);
        this.messageInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }
            public void afterTextChanged(Editable editable) {
                // The button comes back whenever the prefix leaves the text, except in
                // "ncert_users".
                if (editable.toString().trim().contains("@philoid") || "ncert_users".equals(groupId) ) {
                    askAi.hide();
                } else {
                    askAi.show();
                }
            }
        });

        this.messageList = this.findViewById(R.id.message_list);
        layoutManager = new LinearLayoutManager(this);
        // stackFromEnd starts the list at the bottom, where the newest messages are.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setHasFixedSize(true);
        // The adapter receives the messages list itself. Each callback below works on the Message
        // of the tapped row.
        chatAdapter = new ChatAdapter(glide, messages, groupId, new ChatAdapter.ItemListener() {
            @Override
            public void onImageClick(View view, int position, Message message) {
                // The full image opens only for type "I" messages with an x token, tapped on one
                // of the two message image views. The file name is the child key plus the
                // extension that ImageSendListener stores in m. For example, key "-Nx1" with m
                // "jpg" gives "-Nx1.jpg".
                if (AppUtil.isNullOrBlank(message.getx())) {
                    Toast.makeText(GroupActivity.this, "Photo Not Found.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if ((view.getId() == R.id.messageImageVreceiver || view.getId() == R.id.messageImageVsender)
                        && "I".equals(AppUtil.firstNonNull(message.getc(), "0"))) {
                    Intent zoomIntent = new Intent();
                    zoomIntent.setClass(GroupActivity.this, DeepZoom.class);
                    zoomIntent.putExtra("imgSrc", AppUtil.buildChatImageUrl(
                            AppUtil.firstNonNull(message.getf(), "0"), groupId,
                            message.getChildkey() + "." + AppUtil.firstNonNull(message.getm(), ".jpg"),
                            AppUtil.firstNonNull(message.getx(), "d"), "Original", "group"));
                    zoomIntent.putExtra("title", "");
                    zoomIntent.putExtra("fileName", "");
                    zoomIntent.putExtra("filePath", "");
                    startActivity(zoomIntent);
                }
            }

            @Override
            public void onUserNameClick(View view, int position, Message message) {
                // Only taps on the receiverName view open the sender's profile. Blank sender ids,
                // and names equal to "anonymous" in any case, are refused.
                if (AppUtil.isNullOrBlank(message.getf())) {
                    Toast.makeText(GroupActivity.this, "User Not Found.", Toast.LENGTH_SHORT).show();
                    return;
                }
                AppConfig.ClassHelper coa = AppConfig.helper;
                if (view.getId() == R.id.receiverName) {

                    String userName = AppUtil.firstNonNull(message.getn(), "anonymous");
                    if ("anonymous".equals(userName.toLowerCase())) {
                        Toast.makeText(GroupActivity.this, "User Not Available.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent profileIntent = new Intent(GroupActivity.this, ProfileActivity.class);
                    profileIntent.putExtra("visitUserId", message.getf());
                    startActivity(profileIntent);
                }
            }

            @Override
            public void onReplyClick(View view, int position, Message message) {
                // Reply taps are not acted on. A j key longer than three characters only shows a
                // notice.
                if (message.getj() != null && message.getj().length() > 3){
                    Toast.makeText(GroupActivity.this, "Update App for this feature.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onUserImageClick(View view, int position, Message message) {
                // Senders with a blank id, or a name containing "anonymous", have no viewable
                // picture.
                if (AppUtil.isNullOrBlank(message.getf())
                        || AppUtil.firstNonNull(message.getn(), "anonymous").toLowerCase().contains("anonymous")) {
                    Toast.makeText(GroupActivity.this, "Image Not Found.", Toast.LENGTH_SHORT).show();
                    return;
                }
                AppConfig.ClassHelper coa = AppConfig.helper;
                if (view.getId() == R.id.messageUserImage) {
                    Intent zoomIntent = new Intent();
                    zoomIntent.setClass(GroupActivity.this, DeepZoom.class);
                    // Values containing "&O=" are the compact Storage form built in onCreate, so
                    // they are unpacked as URL query parameters. Any other value is passed on
                    // unchanged.
                    if(AppUtil.firstNonNull(message.getu(), "d").contains("&O=")) {
                        zoomIntent.putExtra("imgSrc", AppUtil.getProfileImageUrl(
                                AppUtil.firstNonNull(message.getf(), "0"),
                                AppUtil.getUrlParam("http://a.in/?ref="+AppUtil.firstNonNull(message.getu(), "d"), "ref"),
                                AppUtil.getUrlParam("http://a.in/?ref="+AppUtil.firstNonNull(message.getu(), "d"), "O"),
                                AppUtil.getUrlParam("http://a.in/?ref="+AppUtil.firstNonNull(message.getu(), "d"), "O"), "O"));
                    } else {
                        zoomIntent.putExtra("imgSrc", AppUtil.getProfileImageUrl(message.getf(), "","", AppUtil.firstNonNull(message.getu(), "d"), "O"));
                    }
                    zoomIntent.putExtra("title", "");
                    zoomIntent.putExtra("fileName", "");
                    zoomIntent.putExtra("filePath", "/profile");
                    startActivity(zoomIntent);
                }
            }
        }, /*create callback for menu clicks*/
                new MessageMenuClickListener(this)
        );
        this.messageList.setAdapter(this.chatAdapter);

        @SuppressLint("WrongViewCast") final FloatingActionButton newChatMsgFab = (FloatingActionButton) findViewById(R.id.newChatMsgFab);
        newChatMsgFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the last item and clears the counter and pending flag. The guard skips
                // the scroll when the list is empty.
                int position = chatAdapter.getItemCount() - 1;
                if (position >= 0) {
                    messageList.smoothScrollToPosition(position);
                }
                newChatMsgFab.hide();
                newMessagePending=false;
                unreadCount=0;
                newChatCounterView.setText(String.valueOf(unreadCount));
                newChatCounterView.setVisibility(View.GONE);
            }
        });
        // Runs for every insertion, including pages of older messages. When the user is away from
        // the bottom, the button and counter track new messages. Otherwise the list follows to the
        // last item and clears any pending counter.
        chatAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                // For example, with 51 items after an insert at 50 and item 20 the last visible,
                // the button shows with count 1. With item 49 the last visible, 49 is not below
                // 49, so the list scrolls instead.
                int totalItemCount = chatAdapter.getItemCount();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // Check if user is near the bottom, if not, show FAB instead of auto-scrolling
                if (lastVisiblePosition != -1 && lastVisiblePosition < totalItemCount - 2
                        && (positionStart < totalItemCount - 1
                        || lastVisiblePosition != positionStart - 1)) {

                    // Begin to track new messages with numbers or FAB only after 1 second delay
                        if (!newMessagePending && System.currentTimeMillis() - lastScrollTime > 1000) {
                            // Tracking starts only outside the one-second window after
                            // lastScrollTime, so a page of older messages never opens the counter.
                            newMessagePosition = totalItemCount - 1;
                            newMessagePending = true;
                            newChatMsgFab.show();
                            unreadCount = 1;
                            newChatCounterView.setVisibility(View.VISIBLE);
                            newChatCounterView.setText(String.valueOf(unreadCount));
                        } else {
                            // Later insertions add to the counter only outside that same window.
                            if (System.currentTimeMillis() - lastScrollTime > 1000) {
                                unreadCount++;
                                newChatCounterView.setText(String.valueOf(unreadCount));
                            }

                        }
                    }
                    else {
                        messageList.smoothScrollToPosition(totalItemCount-1);
                        if (newMessagePending){
                            newMessagePending = false;
                            newChatMsgFab.hide();
                            unreadCount = 0;
                            newChatCounterView.setText(String.valueOf(unreadCount));
                            newChatCounterView.setVisibility(View.GONE);}

                    }
                }
        });
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // lastVisibleItem ends up holding the first visible position, so paging triggers
                // when the top row is on screen.
                lastVisibleItem =layoutManager.findFirstVisibleItemPosition();
                if (AppConfig.adsEnabled) {
                    Log.e("{totalitem", totalItemCount + "}{mLastVisible:" + lastVisibleItem + "}{isloading:" + isLoadingMore);
                }
                // Paging needs no load in flight, more than 20 items and the top row visible.
                // isLoadingMore is set at once, so further scroll events do not start a second
                // query.
                if (!isLoadingMore && totalItemCount>20 && lastVisibleItem == 0) {
                    pageNumber++;
                    messageCount=0;
                    isLoadingMore = true;
                    loadMessages(lastKey);
                    uploadIndicator.setVisibility(View.VISIBLE);
                }
            }
        });
        // This indicator is hidden again by onChildAdded or by the zero-count check in
        // loadMessages.
        this.uploadIndicator.setVisibility(View.VISIBLE);
        loadMessages(null); //Load first Data
        this.chatUserNameView.setText(groupName);
        this.activeStatusView.setText("Live Discussion");
        (new Runnable() {
            public void run() {

                            // The group picture comes from the same getProfileImageUrl helper used
                            // for user pictures, keyed by groupId, with a placeholder until it
                            // loads.
                            glide
                            .load(AppUtil.getProfileImageUrl(groupId, "", "N", "", "O"))
                            .placeholder(R.drawable.webcircle)
                                    .thumbnail(0.5f).clone()
                                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                            .into(profileImageView);

                }
        }).run();
        this.sendMessageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendMessage();
            }
        });
        this.sendImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // ACTION_PICK over external images, limited to JPEG and PNG. The result returns
                // through pickImageLauncher to onImagePicked.
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_PICK);
                intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                intent.putExtra(android.content.Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png", "image/jpg" });
                intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pickImageLauncher.launch(android.content.Intent.createChooser(intent, "Select Photo"));

            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.live_group_menu, menu);
        // With ads disabled, the remove-ads item is hidden and share moves to the bar if there is
        // room.
        if (adsDisabled) {
            menu.findItem(R.id.group_remove_ads).setVisible(false);
            menu.findItem(R.id.menu_share_group).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // The solutions item stays for "ncert_users", or when the character at index 7 of groupId
        // is "e", as in "ncert_1e2ab". groupId must therefore be at least eight characters long.
        String key = this.groupId.substring(7, 8);
        if (!"e".equals(key) && !"ncert_users".equals(this.groupId)) {menu.findItem(R.id.action_solutions).setVisible(false);}
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        // Disposing stops pending compression results from reaching ImageCompressCallback or the
        // later steps after the screen is gone.
        if (compressDisposable != null && !compressDisposable.isDisposed()) {
            compressDisposable.dispose();
        }
        if (thumbDisposable != null && !thumbDisposable.isDisposed()) {
            thumbDisposable.dispose();
        }
        if (messagesListener != null) database.child("groups").child("ncert_books").child(groupId).removeEventListener(messagesListener);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);
        int itemId = menuItem.getItemId();
        // From a notification, up opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP first. In every
        // case the screen then finishes.
        if (itemId == android.R.id.home) {
            if (this.fromNotification) {
                Intent mainActIntent = new Intent();
                mainActIntent.setClass(this, MainActivity.class);
                mainActIntent.putExtra("node", "null");
                mainActIntent.putExtra("isGroup", "false");
                mainActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActIntent);
            }
            this.finish();
        } else if (itemId == R.id.action_solutions) {
            Toast.makeText(this, "Solutions Loading..", Toast.LENGTH_SHORT).show();
            // "ncert_users" opens a general solutions page. Other groups use groupId without its
            // six-character prefix, so "ncert_ab12c" gives "ab12c".
            if ("ncert_users".equals(this.groupId)) {
                UrlOpener.openUrl(this,"https://learnova.example/solutions/find?ref=com.melleza&utm=com.melleza.chat",true);
            } else {
                UrlOpener.openUrl(this,"https://learnova.example/solutions/" + groupId.substring(6) + "?ref=com.melleza&utm=com.melleza.chat",true);
            }
        } else if (itemId == R.id.menu_share_group) {
            this.shareGroup();
            return true;
        } else if (itemId == R.id.group_remove_ads) {
            Intent intent = new Intent(this, Iab.class);
            startActivity(intent);
        } else if (itemId == R.id.menu_leave) {
            this.confirmLeaveGroup();
        } else if (itemId == R.id.menu_guidelines) {
            this.showGuidelines();
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
        // bannerAdView is null when ads are disabled, because only loadBannerAd sets it.
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
    }

    /** Called when returning to the activity */
    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }

    /**
     * Registered here and unregistered in onStop, so the connection banner updates only while the
     * screen is visible.
     */
    protected void onStart() {
        super.onStart();
        this.connectivityReceiver = new ConnectivityReceiver();
        IntentFilter connectFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(this.connectivityReceiver, connectFilter);
    }

    protected void onStop() {
        super.onStop();
        unregisterReceiver(this.connectivityReceiver);

        // After a send, updateChatLists makes one combined updateChildren call. Otherwise two single writes are
        // made: null to chats_list n and ServerValue.TIMESTAMP to the active_users t.
        if (this.messageSent) {
            this.updateChatLists();
        } else {
            // Setting n to null deletes only the preview field and leaves the rest of the
            // chats_list entry.
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_activity").child(this.userId).child("chats_list").child(this.groupId).child("n").setValue(null);
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("groups").child("active_users").child(this.groupId).child(this.userId).child("t").setValue(ServerValue.TIMESTAMP);
        }
    }

    public void showMessage(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the user's chats_list entry and active_users entry in one updateChildren call. Errors are only
     * logged, and only when AppConfig.adsEnabled is set.
     */
    public void updateChatLists() {

        // Each path in the map replaces its node as a whole, so the chats_list entry keeps only l
        // and t. The null n stores no preview.
        String userChatsNode = "user_activity/" + userId + "/chats_list/" + groupId;
        String activeUsersNode = "groups/active_users/" + groupId + "/" + userId;


        HashMap<String, Object> userChatMap = new HashMap<>();
        userChatMap.put("l", ServerValue.TIMESTAMP);
        userChatMap.put("t", "G");
        userChatMap.put("n", null);
        HashMap<String, Object> activeUserMap = new HashMap<>();
        activeUserMap.put("t", ServerValue.TIMESTAMP);
        HashMap<String, Object> updates = new HashMap<>();
        updates.put(userChatsNode, userChatMap);
        updates.put(activeUsersNode, activeUserMap);

        database.updateChildren(updates, new com.google.firebase.database.DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(com.google.firebase.database.DatabaseError databaseError, @NonNull com.google.firebase.database.DatabaseReference databaseReference) {
                if (databaseError != null && AppConfig.adsEnabled) {
                    Log.e("Updating chat Lists", databaseError.getMessage());
                }
            }
        });
    }




    public class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityReceiver() {
        }

        @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables"})
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) GroupActivity.this.getSystemService("connectivity");
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            GroupActivity.this.connectionStatusView.setVisibility(View.GONE);
            // Connected shows a green banner that hides after 1200 ms. Disconnected shows a red
            // banner that stays until the next broadcast. The Timer fires off the main thread, so
            // hiding goes through runOnUiThread.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                GroupActivity.this.connectionStatusView.setText("Internet connected");
                GroupActivity.this.connectionStatusView.setTextColor(Color.WHITE);
                GroupActivity.this.connectionStatusView.setBackgroundColor(GroupActivity.this.getResources().getColor(R.color.green_900, context.getTheme()));
                GroupActivity.this.connectionStatusView.setVisibility(View.VISIBLE);
                (new Timer()).schedule(new TimerTask() {
                    public void run() {
                        GroupActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                GroupActivity.this.connectionStatusView.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 1200L);
            } else {
                GroupActivity.this.connectionStatusView.setText("No internet connection! ");
                GroupActivity.this.connectionStatusView.setTextColor(Color.WHITE);
                GroupActivity.this.connectionStatusView.setBackgroundColor(Color.RED);
                GroupActivity.this.connectionStatusView.setVisibility(View.VISIBLE);
            }
        }
    }
}
