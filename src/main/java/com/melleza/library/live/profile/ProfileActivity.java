/*
 * Shows a user's profile and runs the friend-request exchange between the signed-in user and the
 * visited user in the Firebase Realtime Database. onCreate resolves both ids from auth and the
 * intent extras, loads the visited user's node once through ProfileDataListener, and wires the
 * main button to one of four actions chosen by friendStatus. Each action calls showLoader, then
 * writes mirrored entries for both users under user_activity in one updateChildren call, and a
 * matching listener handles the result. acceptFriendRequest reads photoLink, fileKey, authToken
 * and profileTitle, which hold their declared defaults until something assigns them.
 */
package com.melleza.library.live.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ServerValue;
import com.melleza.MainActivity;
import com.melleza.R;
import app.ads.AdEligibility;
import app.ads.AppUtil;

import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends AppCompatActivity {
    /**
     * Id of the profile being shown, taken from the "vU" extra, else the "visitUserId" extra, else
     * the signed-in user's own id.
     */
    public String visitUserId;
    String profileTitle = "User profile";
    public String currentUserId;
    public String currentUserName;
    private String mCurrent_user_title = "";
    private String mCurrent_user_desc = "";
    Button loaderButton;
    Button sendRequestButton;
    Button declineRequestButton;
    TextView nameView;
    TextView statusView;
    ImageView profileImage;
    ImageView verifiedIcon;
    private Toolbar toolbar;
    public String photoUrl;
    String defaultHobby = "Reading Books";
    private String mCurrent_user_work = "";
    String authToken = ""; // if profile photo is not default photo
    String photoLink = "";// if profile photo is not default photo
    /**
     * Used by acceptFriendRequest only when photoLink is longer than five characters; the visited
     * user's five-character id prefix and "_" are stripped from it there.
     */
    String fileKey = "";
    public String savedUserKey;
    private TextView workView;
    private TextView myProfileView;
    /**
     * Set in onCreate when both ids match; onCreateOptionsMenu then hides every menu item.
     */
    private boolean isOwnProfile = false;
    FirebaseAuth auth;
    /**
     * Set to "not_friends" in onCreate before the profile load; the button handler compares it
     * against "not_friends", "request_sent", "request_received" and "friends".
     */
    String friendStatus;
    com.google.firebase.database.DatabaseReference usersRef;
    com.google.firebase.database.DatabaseReference userActivityRef;
    String isFriendFlag = "false";
    String zeroCount = "0";
    String requestCount = "0";
    /**
     * Once true, the report menu item shows a toast instead of opening the report dialog.
     */
    boolean reportSent = false;
    /**
     * True only when the "nF" extra equals the String "1"; it changes back and up navigation and
     * turns on keepSynced in onStart.
     */
    boolean fromLiveSup = false;

    /**
     * Only when opened with the nF extra "1", going back restarts the home screen (MainActivity) with "node" "null" and
     * "isGroup" "false". FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing one
     * in the task instead of stacking a second one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (fromLiveSup) {
            Intent intent = new Intent();
            intent.setClass(ProfileActivity.this, MainActivity.class);
            intent.putExtra("node", "null");
            intent.putExtra("isGroup", "false");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView so the layout inflates with it.
        if (AdEligibility.isDarkMode()){
            setTheme(R.style.DarkTheme_NoActionBar);
        } else {
            setTheme(R.style.LightTheme_NoActionBar);
        }
        setContentView(R.layout.activity_profile);

        auth = FirebaseAuth.getInstance();
        // Nothing below can run without auth.getCurrentUser(), so the screen closes here and
        // MainActivity.isSignedIn reads false afterwards.
        if (auth.getCurrentUser()==null){
            MainActivity.isSignedIn = false;
            finish();
            overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
            return;
        }

        currentUserId = auth.getCurrentUser().getUid();
        currentUserName = auth.getCurrentUser().getDisplayName();
        // "vU" is checked first, so when both extras are present "vU" wins.
        if (getIntent().getExtras()!=null && getIntent().getExtras().get("vU")!=null){
            visitUserId = getIntent().getExtras().get("vU").toString();
        } else if (getIntent().getExtras()!=null && getIntent().getExtras().get("visitUserId")!=null){
            visitUserId = getIntent().getExtras().get("visitUserId").toString();
        } else{
            // With neither extra, the screen falls back to the user's own id and starts
            // MainActivity; finish() does not return, so the rest of onCreate still runs with
            // visitUserId equal to currentUserId.
            visitUserId = currentUserId;
            Toast.makeText(this, "User"+ getIntent().getStringExtra("visitUserId"),
                    Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setClass(ProfileActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        }

        if (getIntent().hasExtra("nF")){
            // equals on the raw extra matches only a String "1"; an Integer 1 stored under "nF"
            // leaves fromLiveSup false.
            if ("1".equals(getIntent().getExtras().get("nF"))){
                fromLiveSup = true;
            }
        }

        usersRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users");
        userActivityRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_activity");

        toolbar = findViewById(R.id.single_profile_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("User profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (currentUserId.equals(visitUserId)){
            isOwnProfile = true;
            // hide menu 3dot
            invalidateOptionsMenu();
        }
        sendRequestButton = findViewById(R.id.visitUserFrndRqstSendButton);
        loaderButton = findViewById(R.id.reqLoader);
        declineRequestButton = findViewById(R.id.visitUserFrndRqstDeclineButton);
        nameView = findViewById(R.id.visitUserProfileName);
        statusView = findViewById(R.id.visitUserProfileStatus);
        verifiedIcon = findViewById(R.id.visit_verified_icon);
        profileImage = findViewById(R.id.visit_user_profile_image);

        workView = findViewById(R.id.visit_work);
        myProfileView = findViewById(R.id.go_my_profile);
        verifiedIcon.setVisibility(View.INVISIBLE);
        friendStatus = "not_friends";

        // A single-value listener reads the node once; later changes to it do not refresh this
        // screen.
        usersRef.child(visitUserId).addListenerForSingleValueEvent(new ProfileDataListener(this));


        // The decline button stays hidden and disabled here; nothing in onCreate wires a click to
        // it.
        declineRequestButton.setVisibility(View.GONE);
        declineRequestButton.setEnabled(false);

        if (!currentUserId.equals(visitUserId)){
            sendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The four checks are separate ifs, not else-ifs. None of the four actions
                    // assigns friendStatus itself, so within one click only the branch matching
                    // its current value runs.
                    if (friendStatus.equals("not_friends")){
                        sendFriendRequest();
                    }
                    if (friendStatus.equals("request_sent")){
                        cancelFriendRequest();
                    }

                    if (friendStatus.equals("request_received")){
                        acceptFriendRequest();
                    }

                    if (friendStatus.equals("friends")){
                        unfriend();
                    }

                }
            });
        } else {
            // On the user's own profile the request controls and loader are hidden, and a link to
            // their own profile is shown in their place.
            sendRequestButton.setVisibility(View.INVISIBLE);
            declineRequestButton.setVisibility(View.INVISIBLE);
            loaderButton.setVisibility(View.GONE);
            myProfileView.setVisibility(View.VISIBLE);
            myProfileView.setOnClickListener(new MyProfileClickListener(this));
        }
    }

    /**
     * Replaces both request buttons with the loader and disables them, so another tap cannot start
     * a second write while one is pending; nothing in this method turns them back on.
     */
    private void showLoader() {
        loaderButton.setVisibility(View.VISIBLE);
        sendRequestButton.setVisibility(View.INVISIBLE);
        sendRequestButton.setEnabled(false);

        declineRequestButton.setVisibility(View.INVISIBLE);
        declineRequestButton.setEnabled(false);
    }

    /**
     * Builds a multi-path update: the sender's entry under their own friend_requests gets t "S",
     * the visited user's mirrored entry gets t "R", and a notification goes under the visited
     * user's notifs. updateChildren applies all paths together, so the two request entries are
     * written as a pair.
     */
    final void sendFriendRequest() {
        showLoader();
        Map chatRequestMap = new HashMap();
        Map recmap = new HashMap();
        // ServerValue.TIMESTAMP is replaced by the database server's time when the write is
        // applied, not the device clock.
        recmap.put("d", ServerValue.TIMESTAMP);
        recmap.put("t", "S");

        Map reqmap = new HashMap();
        reqmap.put("d", ServerValue.TIMESTAMP);
        reqmap.put("t", "R");

        Map notifMap = new HashMap();
        notifMap.put("f", currentUserId);
        notifMap.put("t", "R");
        notifMap.put("b", "");

        chatRequestMap.put("user_activity/" + currentUserId + "/friend_requests/" + visitUserId, recmap);
        chatRequestMap.put("user_activity/" + visitUserId + "/friend_requests/" + currentUserId, reqmap);
        // The notification key is the device time in milliseconds, so keys of equal length sort by
        // when they were sent.
        chatRequestMap.put("user_activity/" + visitUserId + "/notifs/" + System.currentTimeMillis(), notifMap);

        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(chatRequestMap, new SendRequestListener(this));
    }

    /**
     * Null values delete both mirrored request entries in one update.
     */
    final void cancelFriendRequest() {
        showLoader();
        Map chatRequestMap = new HashMap();
        chatRequestMap.put("user_activity/" + currentUserId + "/friend_requests/" + visitUserId, null);
        chatRequestMap.put("user_activity/" + visitUserId + "/friend_requests/" + currentUserId, null);

        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(chatRequestMap, new CancelRequestListener(this));
    }

    /**
     * Deletes the same two request entries as cancelFriendRequest; only the listener that handles
     * the result differs.
     */
    final void declineFriendRequest() {
        showLoader();
        Map chatRequestMap = new HashMap();
        chatRequestMap.put("user_activity/" + currentUserId + "/friend_requests/" + visitUserId, null);
        chatRequestMap.put("user_activity/" + visitUserId + "/friend_requests/" + currentUserId, null);

        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(chatRequestMap, new DeclineRequestListener(this));
    }

    final void acceptFriendRequest() {
        showLoader(); // invisiable the button
        // shortened photo link of the visited user for the friends list
        String friendPhotoUrl;
        // Ids containing "ncert_" get the photo code "N" no matter what photoLink holds.
        if (visitUserId.contains("ncert_"))
            friendPhotoUrl = "N";
        else if (photoLink.contains("googleusercontent.com")) {
            friendPhotoUrl = photoLink.replace(".googleusercontent.com/", "*G").replace("https://", "");
        } else if (photoLink.length() > 5) {
            // visitUserId must have at least five characters or substring throws. Example: id
            // "abcde123", fileKey "abcde_12345.webp", authToken "tok" gives "12345.webp&T=tok".
            friendPhotoUrl = fileKey.replace(visitUserId.substring(0, 5) + "_", "") + "&T=" + authToken;
        } else {
            // "d" is stored when photoLink has five characters or fewer.
            friendPhotoUrl = "d";
        }

        Map r_detailMap = new HashMap();
        // profileTitle is "User profile" unless it has been reassigned, so its lowercase form
        // becomes the friend's stored name.
        r_detailMap.put("N", profileTitle.toLowerCase());
        r_detailMap.put("d", ServerValue.TIMESTAMP);
        r_detailMap.put("I", friendPhotoUrl);

        // The user's own photo is encoded the same way, so each side of the friendship stores the
        // other's photo in one format.
        if (auth.getCurrentUser().getPhotoUrl() != null) {
            photoUrl = auth.getCurrentUser().getPhotoUrl().toString();
        } else {
            photoUrl = "d";
        }

        if (visitUserId.contains("ncert_"))
            photoUrl = "N";
        else if (photoUrl.contains("googleusercontent.com")) {
            photoUrl = photoUrl.replace(".googleusercontent.com/", "*G").replace("https://", "");
        } else if (photoUrl.contains("firebasestorage")) {
            // For storage URLs the "fname" parameter loses the user's own five-character id prefix
            // and "_", then "&T=" and the "token" parameter are appended. URLs matching neither
            // host are stored unchanged.
            photoUrl = AppUtil.getUrlParam(photoUrl, "fname")
                    .replace(currentUserId.substring(0, 5) + "_", "") + "&T=" +
                    AppUtil.getUrlParam(photoUrl, "token");
        }

        Map myDetailMap = new HashMap();
        // Only the first word of the display name is stored, in lowercase.
        myDetailMap.put("N", AppUtil.firstWord(currentUserName).toLowerCase());
        myDetailMap.put("d", ServerValue.TIMESTAMP);
        myDetailMap.put("I", photoUrl);

        Map notifMap = new HashMap();
        notifMap.put("f", currentUserId);
        notifMap.put("t", "A");
        notifMap.put("b", "");

        Map detailMap = new HashMap();
        // The entries are crossed: each user's friends entry holds the other user's name, time and
        // photo code.
        detailMap.put("user_activity/" + currentUserId + "/friends/" + visitUserId, r_detailMap);
        detailMap.put("user_activity/" + visitUserId + "/friends/" + currentUserId, myDetailMap);

        // The same update deletes both request entries, so the friends entries and the pending
        // request are never both kept after this write.
        detailMap.put("user_activity/" + currentUserId + "/friend_requests/" + visitUserId, null);
        detailMap.put("user_activity/" + visitUserId + "/friend_requests/" + currentUserId, null);
        // The visited user is told with a notification of type "A", keyed by device milliseconds
        // like the one in sendFriendRequest.
        detailMap.put("user_activity/" + visitUserId + "/notifs/" + System.currentTimeMillis(), notifMap);

        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(detailMap, new AcceptRequestListener(this));
    }

    /**
     * Null values remove both users' friends entries together.
     */
    final void unfriend() {
        showLoader();
        Map chatRequestMap = new HashMap();
        chatRequestMap.put("user_activity/" + currentUserId + "/friends/" + visitUserId, null);
        chatRequestMap.put("user_activity/" + visitUserId + "/friends/" + currentUserId, null);

        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(chatRequestMap, new UnfriendListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_profile, menu);
        menu.findItem(R.id.action_report);
        // Runs again after invalidateOptionsMenu in onCreate, so on the user's own profile every
        // inflated item is hidden.
        if (isOwnProfile){
            for (int i = 0; i < menu.size(); i++){
                menu.getItem(i).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement

        if (id == android.R.id.home){
            // Mirrors onBackPressed: only when opened with nF "1" does the up button return to
            // MainActivity with "node" "null" and "isGroup" "false".
            if (fromLiveSup){
                Intent intent = new Intent();
                intent.setClass(ProfileActivity.this, MainActivity.class);
                intent.putExtra("node", "null");
                intent.putExtra("isGroup", "false");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            return true;
        }


        // show report options
        if (id == R.id.action_report) {
            // A report that was already sent is not offered again; the toast repeats the earlier
            // result.
            if (reportSent){
                Toast.makeText(this, "Report Sent." ,Toast.LENGTH_SHORT).show();
                return true;
            }
            // ReportOptionListener gets the index of the tapped label, so reordering this array
            // changes which reason each index stands for.
            CharSequence[] reportOption = new CharSequence[]{ "Abusive or Hateful", "Appears Hacked","Fake Account" ,"Spam or Suspicious" ,"Vulgar Message"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Report User as");
            builder.setItems(reportOption, new ReportOptionListener(this));
            builder.show();
        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While the screen is visible, the user's friends and friend_requests entries for this
        // visitor are kept synced locally; onStop turns off the same two paths, so the two lists
        // must stay matched.
        if (fromLiveSup){
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId).child("friends").child(visitUserId).keepSynced(true);
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId).child("friend_requests").child(visitUserId).keepSynced(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (fromLiveSup){
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId).child("friends").child(visitUserId).keepSynced(false);
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId).child("friend_requests").child(visitUserId).keepSynced(false);
        }
    }
}
