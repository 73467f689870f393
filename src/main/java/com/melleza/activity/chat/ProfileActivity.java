/*
 * Shows another user's profile (or one's own) from the Realtime Database and Cloud Storage, and
 * lets the signed-in user send, cancel, accept, decline or end a friendship, block or unblock, and
 * report. onCreate resolves both user ids from auth and the intent and binds the views. onStart
 * checks both users' block lists before calling loadProfile. loadProfile fills the header and
 * photos from a live listener and derives friendStatus from the user_activity nodes. A tap on the
 * main button dispatches on friendStatus to one of four multi-path writes; each write shows the
 * loader first and restores the buttons in its completion callback.
 */
package com.melleza.activity.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;
import com.melleza.MainActivity;
import com.melleza.utils.billing.Iab;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.AppUtil;

import base.BaseActivity;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * Screen state lives in instance fields shared by lifecycle methods and database, storage and
 * dialog callbacks; all of these are delivered on the main thread, so the fields are used without
 * locking.
 */
public class ProfileActivity extends BaseActivity {

	//Firebase
	private FirebaseAuth auth;
	/**
	 * Points at the "users" node, whose per-user children (name, topic, photo parts, counters,
	 * join time) loadProfile reads and incrementCounter updates.
	 */
	private DatabaseReference usersRef;
	/**
	 * Points at "user_activity"; each user's friend_requests, friends and block_list children
	 * there decide the button and menu state.
	 */
	private DatabaseReference userActivityRef;

	/**
	 * Holds a placeholder until onCreate replaces it with the signed-in uid. visitUserId falls
	 * back to that uid when the intent names nobody, which gives the own-profile view.
	 */
	public String currentUserId = "samplecorp", visitUserId,
	currentUserName, visitUserName, photoUrl;
	/**
	 * Null when nobody is signed in, in which case onCreate calls finish.
	 */
	public FirebaseUser currentUser;

	//Profile data
	private String profileTitle = "User profile", bio = "", discussingTopic = "Reading Books",
	friendStatus, location = "", hobby = "", photoToken = "", photoFileName = "", photoFolder = "", 
	verifiedFlag = "false", followerCount = "0", visitCount = "0", joinTimestamp = "0";

	/**
	 * suspended becomes true once the profile's B child reads T and is never reset. menuHidden
	 * keeps the options menu empty until onStart's block check. reported stops a second report
	 * from this screen instance. blocked mirrors the signed-in user's block list.
	 * openedFromNotification comes from the nF extra.
	 */
	private boolean suspended = false, menuHidden = true, reported = false, blocked = false,
	openedFromNotification = false;

	//UI
	private Toolbar toolbar;
	/**
	 * loaderButton stands in for the two action buttons while a friendship write is in flight;
	 * showLoadingState swaps it in and each completion callback swaps it out.
	 */
	private Button sendRequestButton, declineRequestButton, loaderButton;
	/**
	 * The first four photo views receive up to four thumbnails, each carrying its storage file
	 * name as tag; the fifth is never loaded here.
	 */
	private ImageView photoView1, photoView2, photoView3,
	photoView4, photoView5, profileImage;
	private TextView profileNameView, profileStatusView, editProfileView, profileViewsView,
	joinDateView;
	private FloatingActionButton verifiedIcon;
	/**
	 * Assigned only in onCreate; decides whether taps on another user's photos give the
	 * coming-soon toast or the premium dialog.
	 */
	private Boolean adFree = false;

	/**
	 * Accepts a received request. In one updateChildren call both users get a friends entry, both
	 * request entries are deleted by writing null, and a notification is filed under the visited
	 * user. Multi-path updates are applied atomically, so the two sides cannot end up half-linked.
	 * Each friends entry holds N (lower-cased name), d (server timestamp) and I (a compact photo
	 * reference).
	 */
	private void becomeFriends() {
		showLoadingState();
		String want, current;

		if (visitUserId.contains("ncert_")) {
			want = "N";
		} else if (photoFileName.contains("googleusercontent.com")) {
			want = photoFileName.replace(".googleusercontent.com/", "*G")
			.replace("https://", "");
		} else if (photoFileName.length() > 5) {
			// Removes the first five characters of the uid plus an underscore from photoFolder, so
			// visitUserId needs at least five characters or substring throws. With uid "abcde123"
			// and folder "abcde_p1.jpg" the result is "p1.jpg&T=" followed by the token.
			want = photoFolder.replace(visitUserId.substring(0, 5) + "_", "") + "&T="
			+ photoToken;
		} else {
			want = "d";
		}

		HashMap<String, Object> becomeFriendsMap = new HashMap<>();
		becomeFriendsMap.put("N", profileTitle.toLowerCase());
		becomeFriendsMap.put("d", ServerValue.TIMESTAMP);
		becomeFriendsMap.put("I", want);

		// The signed-in user's auth photo URL goes through a similar encoding for the entry
		// written on the visited user's side; a missing URL becomes "d".
		if (auth.getCurrentUser().getPhotoUrl() != null) {
			photoUrl = auth.getCurrentUser().getPhotoUrl().toString();
		} else {
			photoUrl = "d";
		}

		// As in the first chain, the ncert_ test looks at visitUserId.
		if (visitUserId.contains("ncert_")) {
			photoUrl = "N";
		} else if (photoUrl.contains("googleusercontent.com")) {
			photoUrl = photoUrl.replace(".googleusercontent.com/", "*G")
			.replace("https://", "");
		} else if (photoUrl.contains("firebasestorage")) {
			// For a Cloud Storage URL, only the fname query parameter (minus the signed-in uid
			// prefix) and the token parameter are kept. Any other URL is stored whole.
			photoUrl = AppUtil.getUrlParam(photoUrl, "fname")
			.replace(currentUserId.substring(0, 5) + "_", "") + "&T="
			+ AppUtil.getUrlParam(photoUrl, "token");
		}

		HashMap<String, Object> receiverFriendsMap = new HashMap<>();
		// Only the first word of the signed-in user's lower-cased display name is stored on the
		// visited user's side; currentUserName comes from the auth profile in onCreate.
		receiverFriendsMap.put("N", AppUtil.firstWord(currentUserName.toLowerCase()));
		receiverFriendsMap.put("d", ServerValue.TIMESTAMP);
		receiverFriendsMap.put("I", photoUrl);

		// Notification payload: f is the sender uid, t is a type code (A here, R for a new
		// request), and b is left empty.
		HashMap<String, Object> notificationTagMap = new HashMap<>();
		notificationTagMap.put("f", currentUserId);
		notificationTagMap.put("t", "A");
		notificationTagMap.put("b", "");

		HashMap<String, Object> becomeFriendsFInalMap = new HashMap<>();
		becomeFriendsFInalMap.put("user_activity/" + currentUserId + "/friends/" + visitUserId,
		becomeFriendsMap);
		becomeFriendsFInalMap.put("user_activity/" + visitUserId + "/friends/" + currentUserId,
		receiverFriendsMap);
		becomeFriendsFInalMap.put("user_activity/" + currentUserId + "/friend_requests/"
		+ visitUserId, null);
		becomeFriendsFInalMap.put("user_activity/" + visitUserId + "/friend_requests/"
		+ currentUserId, null);
		// The notification is keyed by the device clock in milliseconds rather than by a push key.
		becomeFriendsFInalMap.put("user_activity/" + visitUserId + "/notifs/" + System.currentTimeMillis(),
		notificationTagMap);

		FirebaseDatabase.getInstance().getReference()
		.updateChildren(becomeFriendsFInalMap, new DatabaseReference.CompletionListener()
		{
			@Override
			public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
				sendRequestButton.setEnabled(true);
				friendStatus = "friends";
				sendRequestButton.setText("Un-Friend");
				sendRequestButton.setBackgroundColor(getResources()
				.getColor(com.melleza.R.color.red_700, getTheme()));
				loaderButton.setVisibility(View.GONE);
				sendRequestButton.setVisibility(View.VISIBLE);
				declineRequestButton.setVisibility(View.INVISIBLE);
				declineRequestButton.setEnabled(false);
			}
		});
	}

	/**
	 * Withdraws a sent request by deleting both users' friend_requests entries in one update. The
	 * completion callback returns to not_friends, so the next tap sends a new request.
	 */
	private void cancelFriendRequest() {
		showLoadingState();

		HashMap<String, Object> cancelFriendRequestsMap = new HashMap<>();
		cancelFriendRequestsMap.put("user_activity/" + currentUserId + "/friend_requests/"
		+ visitUserId, null);
		cancelFriendRequestsMap.put("user_activity/" + visitUserId + "/friend_requests/"
		+ currentUserId, null);

		FirebaseDatabase.getInstance().getReference()
		.updateChildren(cancelFriendRequestsMap, new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
				sendRequestButton.setEnabled(true);
				friendStatus = "not_friends";
				sendRequestButton.setText("Send Friend Request");
				sendRequestButton.setBackgroundColor(getResources()
				.getColor(com.melleza.R.color.blue_600, getTheme()));
				loaderButton.setVisibility(View.GONE);
				sendRequestButton.setVisibility(View.VISIBLE);
				declineRequestButton.setVisibility(View.INVISIBLE);
				declineRequestButton.setEnabled(false);
			}
		});
	}

	/**
	 * Writes the same two deletions as cancelFriendRequest. It is reached from the decline button,
	 * which is enabled only while a received request is shown.
	 */
	private void declineFriendRequest() {
		showLoadingState();

		HashMap<String, Object> declineRequestMap = new HashMap<>();
		declineRequestMap.put("user_activity/" + currentUserId + "/friend_requests/"
		+ visitUserId, null);
		declineRequestMap.put("user_activity/" + visitUserId + "/friend_requests/"
		+ currentUserId, null);

		FirebaseDatabase.getInstance().getReference()
		.updateChildren(declineRequestMap, new DatabaseReference.CompletionListener()
		{
			@Override
			public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
				sendRequestButton.setEnabled(true);
				friendStatus = "not_friends";
				sendRequestButton.setText("Send Friend Request");
				sendRequestButton.setBackgroundColor(getResources()
				.getColor(com.melleza.R.color.blue_600, getTheme()));
				loaderButton.setVisibility(View.GONE);
				sendRequestButton.setVisibility(View.VISIBLE);
				declineRequestButton.setVisibility(View.INVISIBLE);
				declineRequestButton.setEnabled(false);
			}
		});
	}

	/**
	 * Has an empty body; onCreate calls it before the views are looked up.
	 */
	private void setupPlaceholder() {
	}

	/**
	 * Asks before deleting one of the signed-in user's photos. The Original copy is deleted first
	 * and the Thumb copy only after that succeeds, so a failed first step leaves both copies.
	 * Either failure shows the same toast. filename is the tag of the tapped photo view.
	 */
	private void showDeletePhotoDialog(final String filename) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Delete Photo");
		dialog.setMessage("Are you sure, you want to delete this photo?");
		dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// The path uses currentUserId; the photo click handlers call this only when the
				// signed-in user is viewing their own profile.
				FirebaseStorage.getInstance().getReference().child("user_activity").child("usercontent")
				.child(currentUserId).child("profile").child("images").child("Original")
				.child(filename).delete().addOnSuccessListener(new OnSuccessListener<Void>()
				{
					@Override
					public void onSuccess(Void feedback) {
						FirebaseStorage.getInstance().getReference().child("user_activity")
						.child("usercontent").child(currentUserId).child("profile").child("images")
						.child("Thumb").child(filename).delete().addOnSuccessListener(new OnSuccessListener<Void>()
						{
							@Override
							public void onSuccess(Void feedback) {
								Toast.makeText(ProfileActivity.this, "Photo Permanently Deleted.", Toast.LENGTH_SHORT).show();
							}
						}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								Toast.makeText(ProfileActivity.this, "Unable to Delete.", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Toast.makeText(ProfileActivity.this, "Unable to Delete.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		dialog.setNegativeButton("Cancel", null);
		dialog.show();
	}

	/**
	 * Shared first step of all four friendship writes. It shows the loader and hides and disables
	 * both buttons, so no second write can start before a completion callback restores them.
	 */
	private void showLoadingState() {
		loaderButton.setVisibility(View.VISIBLE);
		sendRequestButton.setVisibility(View.INVISIBLE);
		sendRequestButton.setEnabled(false);
		declineRequestButton.setVisibility(View.INVISIBLE);
		declineRequestButton.setEnabled(false);
	}

	/**
	 * Adds one to a numeric node inside a transaction, so concurrent increments from different
	 * devices are not lost; the SDK may run doTransaction more than once against fresh data. A
	 * missing node becomes 1, and an existing value is parsed through its string form, so a stored
	 * 41 becomes 42.
	 */
	private void incrementCounter(DatabaseReference postRef) {
		postRef.runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(MutableData mutableData) {

				if (mutableData.getValue() == null) {
					mutableData.setValue(1);
				} else {
					// A stored value that is not a whole number makes parseLong throw here.
					long count = Long.parseLong(mutableData.getValue().toString());
					mutableData.setValue(count + 1);
				}

				// Set value and report transaction success
				return Transaction.success(mutableData);
			}

			@Override
			public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
				// Transaction completed
				if (AppConfig.adsEnabled) Log.d("txn:", "postTransaction:onComplete:" + databaseError);
			}
		});
	}

	/**
	 * On one's own profile a tap offers to delete the photo named by the view's tag; a slot that
	 * got no thumbnail still carries the "0" set in onCreate. On another user's profile, ad-free
	 * users get the coming-soon toast and everyone else gets the premium dialog.
	 */
	private void onPhotoOneClick(View v) {
		if (currentUserId.equals(visitUserId)) {
			showDeletePhotoDialog(photoView1.getTag().toString());
		} else {
			if (adFree) {
				showComingSoon();
			} else {
				showPremiumDialog();
			}
		}
	}

	/**
	 * Same as onPhotoOneClick, for the second slot.
	 */
	private void onPhotoTwoClick(View v) {
		if (currentUserId.equals(visitUserId)) {
			showDeletePhotoDialog(photoView2.getTag().toString());
		} else {
			if (adFree) {
				showComingSoon();
			} else {
				showPremiumDialog();
			}
		}
	}

	/**
	 * Same as onPhotoOneClick, for the third slot.
	 */
	private void onPhotoThreeClick(View v) {
		if (currentUserId.equals(visitUserId)) {
			showDeletePhotoDialog(photoView3.getTag().toString());
		} else {
			if (adFree) {
				showComingSoon();
			} else {
				showPremiumDialog();
			}
		}
	}

	/**
	 * Same as onPhotoOneClick, for the fourth slot.
	 */
	private void onPhotoFourClick(View v) {
		if (currentUserId.equals(visitUserId)) {
			showDeletePhotoDialog(photoView4.getTag().toString());
		} else {
			if (adFree) {
				showComingSoon();
			} else {
				showPremiumDialog();
			}
		}
	}

	/**
	 * The fifth slot has no delete path. On one's own profile it shows the toast. On another
	 * profile only non-ad-free users see the premium dialog; ad-free users get no response.
	 */
	private void onPhotoFiveClick(View v) {
		if (currentUserId.equals(visitUserId)) {
			showComingSoon();
		} else {
			if (!adFree) {
				showPremiumDialog();
			}
		}
	}

	/**
	 * Attaches a persistent listener to the visited user's node, so onDataChange runs on the first
	 * read and again on every later change. Each run refills the header, re-lists the photos and
	 * re-derives friendStatus. Outside the listener it counts a visit and wires the main button on
	 * another user's profile, or shows the edit link on one's own.
	 */
	private void loadProfile() {
		usersRef.child(visitUserId).addValueEventListener(new ValueEventListener() {
			@Override
			public void onCancelled(DatabaseError databaseError) {}

			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// Children missing from the snapshot leave their fields at earlier values (at
				// first the declared defaults). Only visitUserName and discussingTopic are reset
				// at the start of each run.
				visitUserName = "User Profile";

				if (dataSnapshot.hasChild("N"))
				{
					profileTitle = AppUtil.toTitleCase(dataSnapshot.child("N").getValue(String.class));
					visitUserName = profileTitle;
				}

				discussingTopic = "Discussing NCERT Books";
				// A T of "d" means the default topic. For ncert_ accounts any other value is
				// prefixed, so "10" shows as "Class 10".
				if (dataSnapshot.hasChild("T")) {
					discussingTopic = dataSnapshot.child("T").getValue(String.class);
					if ("d".equals(discussingTopic)) {
						discussingTopic = "Discussing NCERT Books";
					} else if (visitUserId.contains("ncert_")) {
						discussingTopic = "Class " + discussingTopic;
					}
				}
				if (dataSnapshot.hasChild("I"))
				{
					photoToken = AppUtil.firstNonNull(dataSnapshot.child("I").getValue(String.class), "d");
				}
				if (dataSnapshot.hasChild("B"))
				{
					// Only the exact string T marks the account suspended; firstNonNull maps a
					// null value to F.
					if ("T".equals(AppUtil.firstNonNull(dataSnapshot.child("B").getValue(String.class), "F"))) {
						suspended = true;
					}
				}

				if (dataSnapshot.hasChild("X"))
				{
					photoFileName = AppUtil.firstNonNull(dataSnapshot.child("X").getValue(String.class), "d");
				}

				if (dataSnapshot.hasChild("V"))
				{
					verifiedFlag = AppUtil.firstNonNull(dataSnapshot.child("V").getValue(String.class), "F");
				}

				if (dataSnapshot.hasChild("F"))
				{
					// F and S are read through getValue().toString() rather than as String, so
					// numeric values such as those written by incrementCounter are accepted.
					followerCount = AppUtil.firstNonNull(dataSnapshot.child("F").getValue().toString(), "0");
				}

				if (dataSnapshot.hasChild("S")) {
					visitCount = AppUtil.firstNonNull(dataSnapshot.child("S").getValue().toString(), "0");
				}

				if (dataSnapshot.hasChild("R"))
				{
					photoFolder = AppUtil.firstNonNull(dataSnapshot.child("R").getValue(String.class), "User");
				}
				if (dataSnapshot.hasChild("D"))
				{
					joinTimestamp = AppUtil.firstNonNull(dataSnapshot.child("D").getValue().toString(), "1545474524");
				}

				// SimpleDateFormat.format receives a Long and treats it as milliseconds since the
				// epoch; parseLong throws if D is not a whole number.
				SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");
				String cal = format.format(Long.parseLong(joinTimestamp));
				joinDateView.setText(cal);
				// formatCount expects a decimal string; the default "0" shows "<1K visits".
				profileViewsView.setText(formatCount(visitCount) + " visits");
				profileNameView.setText(profileTitle);
				profileStatusView.setText(discussingTopic);

				// The T argument selects the thumbnail variant from getProfileImageUrl; the click
				// handler below passes O for the full image.
				Glide.with(getApplicationContext())
				.load(AppUtil
				.getProfileImageUrl(visitUserId, photoFolder, photoToken, photoFileName, "T"))
				.placeholder(com.melleza.R.drawable.webicsq)
				.clone()
				.transition(DrawableTransitionOptions.withCrossFade())
				.thumbnail(0.5f)
				.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
				.into(profileImage);

				// Lists at most four entries from the visited user's Thumb folder and places them
				// into slots one to four in listing order. Each view's tag records the file name
				// for the delete dialog. Failures are ignored, which leaves the placeholders.
				FirebaseStorage.getInstance().getReference().child("user_activity").child("usercontent")
				.child(visitUserId).child("profile").child("images").child("Thumb").list(4)
				.addOnSuccessListener(new OnSuccessListener<ListResult>()
				{

					@Override
					public void onSuccess(ListResult result) {
						result.getPrefixes();
						result.getItems();

						int i = 1;

						for (StorageReference fileRef : result.getItems()) {
							// list(4) already caps the page size, so this guard only matters if
							// more items come back.
							if (i > 4) {
								break;
							}
							String name = fileRef.getPath().substring(1);
							// The display URL is built from the uid and the file name alone.
							String url = AppUtil.getThumbImageUrl(visitUserId, fileRef.getName());

							if (i == 1) {
								photoView1.setTag(fileRef.getName());
								Glide.with(getApplicationContext())
								.load(url)
								.placeholder(com.melleza.R.drawable.webicsq)
								.clone()
								.transition(DrawableTransitionOptions.withCrossFade())
								.thumbnail(0.5f)
								.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
								.into(photoView1);
							} else if (i == 2) {
								photoView2.setTag(fileRef.getName());
								Glide.with(getApplicationContext())
								.load(url)
								.placeholder(com.melleza.R.drawable.webicsq)
								.clone()
								.transition(DrawableTransitionOptions.withCrossFade())
								.thumbnail(0.5f)
								.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
								.into(photoView2);
							} else if (i == 3) {
								photoView3.setTag(fileRef.getName());
								Glide.with(getApplicationContext())
								.load(url)
								.placeholder(com.melleza.R.drawable.webicsq)
								.clone()
								.transition(DrawableTransitionOptions.withCrossFade())
								.thumbnail(0.5f)
								.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
								.into(photoView3);
							} else if (i == 4) {
								photoView4.setTag(fileRef.getName());
								Glide.with(getApplicationContext())
								.load(url)
								.placeholder(com.melleza.R.drawable.webicsq)
								.clone()
								.transition(DrawableTransitionOptions.withCrossFade())
								.thumbnail(0.5f)
								.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
								.into(photoView4);
							}
							i++;
						}
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
					}
				});


				// The icon is only ever made visible; a later snapshot without T leaves it shown.
				if (verifiedFlag.contains("T")) {
					verifiedIcon.setVisibility(View.VISIBLE);
				}

				// Rebound on every snapshot, so the viewer receives the current folder, token and
				// file name.
				profileImage.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) {
						Intent imageViewerIntent = new Intent();
						imageViewerIntent.setClass(ProfileActivity.this, DeepZoom.class);
						final String fullUrl = AppUtil.getProfileImageUrl(visitUserId, photoFolder, photoToken, photoFileName, "O");
						imageViewerIntent.putExtra("imgSrc", fullUrl);
						imageViewerIntent.putExtra("title", profileTitle);
						imageViewerIntent.putExtra("filePath", "/profile");
						startActivity(imageViewerIntent);
					}
				});

				// When the screen was opened from a notification, a temporary friends/refresher
				// entry is written first. The request and friend lookups start only in that
				// write's completion callback. On other users' profiles the same lookups run
				// directly below.
				if (openedFromNotification && !currentUserId.equals(visitUserId)) {
					HashMap<String, Object> badNotifUpdater = new HashMap<>();
					badNotifUpdater.put("N", AppUtil.firstWord("Database Refresher"));
					badNotifUpdater.put("d", ServerValue.TIMESTAMP);
					badNotifUpdater.put("I", "d");

					HashMap<String, Object> fixedNotifMap = new HashMap<>();
					fixedNotifMap.put("user_activity/" + currentUserId + "/friends/" + "refresher", badNotifUpdater);
					FirebaseDatabase.getInstance().getReference()
					.updateChildren(fixedNotifMap, new DatabaseReference.CompletionListener() {
						@Override
						public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
							userActivityRef.child(currentUserId)
							.child("friend_requests").child(visitUserId)
							.addListenerForSingleValueEvent(new ValueEventListener() {
								@Override
								public void onCancelled(DatabaseError databaseError) {}

								@Override
								public void onDataChange(DataSnapshot dataSnapshot) {
									// A request entry with t takes precedence over the friends
									// check. S means the signed-in user sent it; R means it was
									// received, which also enables the decline button. Any other t
									// value leaves the buttons as they are.
									if (dataSnapshot.hasChild("t")) {

										String requestState = dataSnapshot.child("t").getValue(String.class);

										if (requestState.equals("S")) {
											friendStatus = "request_sent";
											sendRequestButton.setText("Cancel Friend Request");
											sendRequestButton.setBackgroundColor(getResources()
											.getColor(com.melleza.R.color.red_700, getTheme()));
											sendRequestButton.setEnabled(true);
											loaderButton.setVisibility(View.GONE);
											sendRequestButton.setVisibility(View.VISIBLE);
											declineRequestButton.setVisibility(View.INVISIBLE);
											declineRequestButton.setEnabled(false);

										} else if (requestState.equals("R")) {
											friendStatus = "request_received";
											sendRequestButton.setText("Accept Friend Request");
											sendRequestButton.setBackgroundColor(getResources()
											.getColor(com.melleza.R.color.green_800, getTheme()));
											loaderButton.setVisibility(View.GONE);
											sendRequestButton.setVisibility(View.VISIBLE);
											declineRequestButton.setVisibility(View.VISIBLE);
											declineRequestButton.setEnabled(true);

											declineRequestButton.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View view) {
													declineFriendRequest();
												}
											});
										}
									} else {
										// With no request entry, a friends entry that has a d
										// child means friends. Anything else, including a missing
										// node, means not_friends.
										userActivityRef.child(currentUserId).child("friends")
										.child(visitUserId)
										.addListenerForSingleValueEvent(new ValueEventListener() {
											@Override
											public void onCancelled(DatabaseError databaseError) {}

											@Override
											public void onDataChange(DataSnapshot dataSnapshot) {
												if (dataSnapshot.exists()) {
													if (dataSnapshot.hasChild("d")) {
														friendStatus = "friends";
														sendRequestButton.setText("Un-Friend");
														sendRequestButton.setBackgroundColor(getResources()
														.getColor(com.melleza.R.color.red_700, getTheme()));
														sendRequestButton.setVisibility(View.VISIBLE);
														loaderButton.setVisibility(View.GONE);
														declineRequestButton.setVisibility(View.INVISIBLE);
														declineRequestButton.setEnabled(false);
													} else {
														friendStatus = "not_friends";
														sendRequestButton.setText("Send Friend Request");
														sendRequestButton.setBackgroundColor(getResources()
														.getColor(com.melleza.R.color.blue_600, getTheme()));
														loaderButton.setVisibility(View.GONE);
														sendRequestButton.setVisibility(View.VISIBLE);
														declineRequestButton.setVisibility(View.INVISIBLE);
														declineRequestButton.setEnabled(false);
													}
												} else {
													friendStatus = "not_friends";
													sendRequestButton.setText("Send Friend Request");
													sendRequestButton.setBackgroundColor(getResources()
													.getColor(com.melleza.R.color.blue_600, getTheme()));
													loaderButton.setVisibility(View.GONE);
													sendRequestButton.setVisibility(View.VISIBLE);
													declineRequestButton.setVisibility(View.INVISIBLE);
													declineRequestButton.setEnabled(false);
												}
											}
										});
									}
								}
							});
							// removeValue is issued right after the read is registered, without
							// waiting for that read to return.
							userActivityRef.child(currentUserId).child("friends").child("refresher").removeValue();
						}
					});
				} else if (!currentUserId.equals(visitUserId)) {
					// Same lookup as in the notification branch, without the refresher write.
					userActivityRef.child(currentUserId).child("friend_requests").child(visitUserId).addListenerForSingleValueEvent(new ValueEventListener()
					{
						@Override
						public void onCancelled(DatabaseError databaseError) {}

						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							if (dataSnapshot.hasChild("t")) {

								String requestState = dataSnapshot.child("t").getValue(String.class);

								if (requestState.equals("S")) {
									friendStatus = "request_sent";
									sendRequestButton.setText("Cancel Friend Request");
									sendRequestButton.setBackgroundColor(getResources()
									.getColor(com.melleza.R.color.red_700, getTheme()));
									sendRequestButton.setEnabled(true);
									loaderButton.setVisibility(View.GONE);
									sendRequestButton.setVisibility(View.VISIBLE);
									declineRequestButton.setVisibility(View.INVISIBLE);
									declineRequestButton.setEnabled(false);

								} else if (requestState.equals("R")) {
									friendStatus = "request_received";
									sendRequestButton.setText("Accept Friend Request");
									sendRequestButton.setBackgroundColor(getResources()
									.getColor(com.melleza.R.color.green_800, getTheme()));
									loaderButton.setVisibility(View.GONE);
									sendRequestButton.setVisibility(View.VISIBLE);
									declineRequestButton.setVisibility(View.VISIBLE);
									declineRequestButton.setEnabled(true);

									declineRequestButton.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View view) {
											declineFriendRequest();
										}
									});
								}
							} else {
								userActivityRef.child(currentUserId).child("friends")
								.child(visitUserId)
								.addListenerForSingleValueEvent(new ValueEventListener() {
									@Override
									public void onCancelled(DatabaseError databaseError) {}

									@Override
									public void onDataChange(DataSnapshot dataSnapshot) {
										if (dataSnapshot.exists()) {
											if (dataSnapshot.hasChild("d")) {
												friendStatus = "friends";
												sendRequestButton.setText("Un-Friend");
												sendRequestButton.setBackgroundColor(getResources()
												.getColor(com.melleza.R.color.red_700, getTheme()));
												sendRequestButton.setVisibility(View.VISIBLE);
												loaderButton.setVisibility(View.GONE);
												declineRequestButton.setVisibility(View.INVISIBLE);
												declineRequestButton.setEnabled(false);
											} else {
												friendStatus = "not_friends";
												sendRequestButton.setText("Send Friend Request");
												sendRequestButton.setBackgroundColor(getResources()
												.getColor(com.melleza.R.color.blue_600, getTheme()));
												loaderButton.setVisibility(View.GONE);
												sendRequestButton.setVisibility(View.VISIBLE);
												declineRequestButton.setVisibility(View.INVISIBLE);
												declineRequestButton.setEnabled(false);
											}
										} else {
											friendStatus = "not_friends";
											sendRequestButton.setText("Send Friend Request");
											sendRequestButton.setBackgroundColor(getResources()
											.getColor(com.melleza.R.color.blue_600, getTheme()));
											loaderButton.setVisibility(View.GONE);
											sendRequestButton.setVisibility(View.VISIBLE);
											declineRequestButton.setVisibility(View.INVISIBLE);
											declineRequestButton.setEnabled(false);
										}
									}
								});
							}
						}
					});
				}
			}
		});

		// Runs right after the listener is attached, so the decline button starts hidden until a
		// received request is found.
		declineRequestButton.setVisibility(View.GONE);
		declineRequestButton.setEnabled(false);

		if (!currentUserId.equals(visitUserId)) {
			// Every load of another user's profile adds one to their S counter. loadProfile runs
			// from onStart, so coming back to this screen counts again.
			DatabaseReference viewsRef = usersRef.child(visitUserId);
			incrementCounter(viewsRef.child("S"));

			sendRequestButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					// The button is disabled at once against double taps, and each write path
					// re-enables it in its completion callback. friendStatus changes only in those
					// asynchronous callbacks, so at most one of the checks below matches per tap
					// even though they are not chained with else.
					sendRequestButton.setEnabled(false);

					if (friendStatus.equals("not_friends")) {
						// Putting the literal first means a null MainActivity.enableChatRequest
						// simply counts as disabled.
						if ("true".equals(MainActivity.enableChatRequest)) {
							sendFriendRequest();
						} else {
							showAlertDialog("Temporarily Unavailable.", "This feature is not available at this moment. Try Later.", "Okay", "0", "");
						}
					}
					if (friendStatus.equals("request_sent")) {
						cancelFriendRequest();
					}
					if (friendStatus.equals("request_received")) {
						becomeFriends();
					}
					if (friendStatus.equals("friends")) {
						unfriend();
					}
				}
			});
		} else {
			// On one's own profile the friend buttons are hidden, and the edit link opens
			// SettingsActivity and closes this screen.
			sendRequestButton.setVisibility(View.INVISIBLE);
			declineRequestButton.setVisibility(View.INVISIBLE);
			loaderButton.setVisibility(View.GONE);
			editProfileView.setVisibility(View.VISIBLE);
			editProfileView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent settingsIntent = new Intent(ProfileActivity.this, SettingsActivity.class);
					startActivity(settingsIntent);
					ProfileActivity.this.finish();
				}
			});
		}
	}

	/**
	 * action picks what the positive button does: vm calls resetState, reload recreates the
	 * activity, finish closes it, and any other value such as none or empty only dismisses. A
	 * negative button is added only when neutralButton has more than one character, so callers
	 * passing "0" get a single button.
	 */
	private void showAlertDialog(String title, String message, String positiveButton, String neutralButton, final String action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if("vm".equals(action)) {
					resetState();
				} else if("reload".equals(action)) {
					recreate();
				} else if ("finish".equals(action)) {
					ProfileActivity.this.finish();
				}
			}
		});
		if (neutralButton.length() > 1) {
			builder.setNegativeButton(neutralButton, null);
		}
		builder.show();
	}

	/**
	 * Formats a decimal count string. Values up to and including 1000 read "<1K". Larger values
	 * are divided by a thousand, a million or a billion; if the "##" rounding of the quotient has
	 * two or more digits the quotient is truncated, otherwise one decimal is kept. Examples:
	 * "1500" gives 1.5, whose "##" form "2" has one digit, so the result is "1.5K". "25000" gives
	 * "25K", and "2500000" gives "2.5M". A non-numeric string makes parseLong throw.
	 */
	private String formatCount(String inputVisitCount) {

		long visit = Long.parseLong(inputVisitCount);

		NumberFormat nFormat = new DecimalFormat("##");
		NumberFormat kFormat = new DecimalFormat("##.#");

		if (visit <= 1000) {
			return "<1K";
		}

		String suffix = "K";
		double divider = 1000d;
		if (visit >= 1000 && visit < 1000000) {
			suffix = "K";
			divider = 1000d;
		} else if (visit >= 1000000 && visit < 1000000000) {
			suffix = "M";
			divider = 1000000d;
		} else if (visit >= 1000000000) {
			suffix = "B";
			divider = 1000000000d;
		} else {
			return "Too Many ";
		}

		double finalNum = visit / divider;
		String superFinal;

		if (nFormat.format(finalNum).length() >= 2) {
			superFinal = (long) finalNum + suffix;
		} else {
			superFinal = kFormat.format(finalNum) + suffix;
		}

		return superFinal;
	}

	/**
	 * Refuses while the visited user is blocked, re-enabling the button so a retry is possible
	 * after unblocking. It also refuses while the user is suspended; that dialog's finish action
	 * closes the screen. Otherwise it writes S on the sender's request entry, R on the receiver's
	 * and a type R notification in one update; on completion the button offers to cancel.
	 */
	private void sendFriendRequest() {
		if (blocked) {
			showAlertDialog("Un-Block First", "To send friend request, unblock this user first from menu.", "Okay", "0", "none");
			sendRequestButton.setEnabled(true);
			return;
		}

		if(suspended) {
			showAlertDialog("Forbidden", "This account is suspended.", "Ok", "0", "finish");
			return;
		}

		showLoadingState();

		HashMap<String, Object> friendRequestsMap = new HashMap<>();
		friendRequestsMap.put("d", ServerValue.TIMESTAMP);
		// These t codes are what loadProfile reads back: S on the sender's side, R on the
		// receiver's.
		friendRequestsMap.put("t", "S");

		HashMap<String, Object> receiverRequestsMap = new HashMap<>();
		receiverRequestsMap.put("d", ServerValue.TIMESTAMP);
		receiverRequestsMap.put("t", "R");

		HashMap<String, Object> notificationTagMap = new HashMap<>();
		notificationTagMap.put("f", currentUserId);
		notificationTagMap.put("t", "R");
		notificationTagMap.put("b", "");

		HashMap<String, Object> sendRequestFinalMap = new HashMap<>();
		sendRequestFinalMap.put("user_activity/" + currentUserId + "/friend_requests/" + visitUserId,
		friendRequestsMap);
		sendRequestFinalMap.put("user_activity/" + visitUserId + "/friend_requests/" + currentUserId,
		receiverRequestsMap);
		sendRequestFinalMap.put("user_activity/" + visitUserId + "/notifs/" + System.currentTimeMillis(),
		notificationTagMap);

		FirebaseDatabase.getInstance().getReference()
		.updateChildren(sendRequestFinalMap, new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
				sendRequestButton.setEnabled(true);
				friendStatus = "request_sent";
				sendRequestButton.setText("Cancel Friend Request");
				sendRequestButton.setBackgroundColor(getResources()
				.getColor(com.melleza.R.color.red_900, getTheme()));
				loaderButton.setVisibility(View.GONE);
				sendRequestButton.setVisibility(View.VISIBLE);
				declineRequestButton.setVisibility(View.INVISIBLE);
				declineRequestButton.setEnabled(false);
			}
		});
	}

	/**
	 * Used by the photo handlers in place of any photo action.
	 */
	private void showComingSoon() {
		Toast.makeText(ProfileActivity.this, "Feature Coming in Next Update..", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a modal dialog that cannot be dismissed by touching outside it. Unlock Feature opens
	 * the Iab activity, and Later dismisses the dialog.
	 */
	private void showPremiumDialog() {
		new MaterialDialog.Builder(this)
		.title("Premium Feature")
		.cancelable(false)
		.canceledOnTouchOutside(false)
		.theme(Theme.DARK)
		.content("Photos are only visible with Ad-Free Plan.\n\n"
		+ "Please buy our affordable plan to unlock this feature :)\n\n"
		+ "BENEFITS\n"
		+ "1. Ad-Free on all devices\n"
		+ "2. Day / Night Dark Theme\n"
		+ "3. Subject Wise Books\n"
		+ "4. Faster Downloads\n"
		+ "5. Recent Users in Chat\n"
		+ "6. Discount on upcoming premium content & more coming soon.."
		)
		.positiveText("Unlock Feature")
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				Intent razorIabIntent = new Intent();
				razorIabIntent.setClass(ProfileActivity.this, Iab.class);
				startActivity(razorIabIntent);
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
	}

	/**
	 * When the screen was opened from a notification, MainActivity is started with CLEAR_TOP on
	 * its discuss tab. finish is then called in either case.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (openedFromNotification) {
			Intent chatIntent = new Intent();
			chatIntent.setClass(ProfileActivity.this, MainActivity.class);
			chatIntent.putExtra("node", "discuss");
			chatIntent.putExtra("showTab", "discuss");
			chatIntent.putExtra("isGroup", "false");
			chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(chatIntent);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE blocks screenshots and screen recording of this window.
		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_SECURE,
		WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(com.melleza.R.layout.activity_profile_image_appbar);

		auth = FirebaseAuth.getInstance();
		currentUser = auth.getCurrentUser();
		// finish only schedules closing, so the rest of onCreate still runs; currentUserId then
		// keeps its initial value.
		if (currentUser == null) {
			MainActivity.isSignedIn = false;
			Toast.makeText(ProfileActivity.this, "Login to Chat First..", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			MainActivity.isSignedIn = true;
			currentUserId = auth.getCurrentUser().getUid();
			currentUserName = auth.getCurrentUser().getDisplayName();
		}

		// The visited uid may arrive under the short key vU or the long key visitUserId. Without
		// either, the screen starts MainActivity with CLEAR_TOP and closes.
		if (getIntent().getExtras() != null && getIntent().getExtras().get("vU") != null) {
			visitUserId = getIntent().getExtras().get("vU").toString();
		} else if (getIntent().getExtras() != null && getIntent().getExtras().get("visitUserId") != null) {
			visitUserId = getIntent().getExtras().get("visitUserId").toString();
		} else {
			visitUserId = currentUserId;
			Toast.makeText(ProfileActivity.this, "User" + getIntent().getStringExtra("visitUserId"), Toast.LENGTH_SHORT).show();
			Intent goBackIntent = new Intent();
			goBackIntent.setClass(ProfileActivity.this, MainActivity.class);
			goBackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(goBackIntent);
		}

		if (getIntent().hasExtra("nF")) {
			// Only an extra equal to the String "1" sets the flag; an Integer 1 would fail equals.
			if ("1".equals(getIntent().getExtras().get("nF"))) {
				openedFromNotification = true;
			}
		}

		usersRef = FirebaseDatabase.getInstance().getReference().child("users");
		userActivityRef = FirebaseDatabase.getInstance().getReference().child("user_activity");

		toolbar = (Toolbar) findViewById(com.melleza.R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Toolbar navigation follows the same rule as onBackPressed, but without the node extra.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				if (openedFromNotification) {
					Intent chatIntent = new Intent();
					chatIntent.setClass(ProfileActivity.this, MainActivity.class);
					chatIntent.putExtra("showTab", "discuss");
					chatIntent.putExtra("isGroup", "false");
					chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(chatIntent);
				}
				finish();
			}
		});
		setupPlaceholder();

		sendRequestButton = (Button) findViewById(com.melleza.R.id.visitUserFrndRqstSendButton);
		declineRequestButton = (Button) findViewById(com.melleza.R.id.visitUserFrndRqstDeclineButton);
		loaderButton = (Button) findViewById(com.melleza.R.id.reqLoader);
		profileNameView = (TextView) findViewById(com.melleza.R.id.visitUserProfileName);
		profileStatusView = (TextView) findViewById(com.melleza.R.id.visitUserProfileStatus);
		verifiedIcon = (FloatingActionButton) findViewById(com.melleza.R.id.visit_verified_icon);
		profileImage = (ImageView) findViewById(com.melleza.R.id.visit_user_profile_image);
		profileViewsView = (TextView) findViewById(com.melleza.R.id.profileViews);
		joinDateView = (TextView) findViewById(com.melleza.R.id.vistUserJoin);
		editProfileView = (TextView) findViewById(com.melleza.R.id.edit_Profile);
		verifiedIcon.setVisibility(View.INVISIBLE);

		// adFree is assigned only here, so it reflects eligibility at creation time.
		adFree = AdEligibility.isAdFree();

		photoView1 = (ImageView) findViewById(com.melleza.R.id.image_1);
		// "0" marks a slot without a loaded thumbnail; loadProfile replaces it with the file name.
		photoView1.setTag("0");

		photoView2 = (ImageView) findViewById(com.melleza.R.id.image_2);
		photoView2.setTag("0");

		photoView3 = (ImageView) findViewById(com.melleza.R.id.image_3);
		photoView3.setTag("0");

		photoView4 = (ImageView) findViewById(com.melleza.R.id.image_4);
		photoView4.setTag("0");

		photoView5 = (ImageView) findViewById(com.melleza.R.id.image_5);
		photoView5.setTag("0");

		photoView1.setOnClickListener(this::onPhotoOneClick);
		photoView2.setOnClickListener(this::onPhotoTwoClick);
		photoView3.setOnClickListener(this::onPhotoThreeClick);
		photoView4.setOnClickListener(this::onPhotoFourClick);
		photoView5.setOnClickListener(this::onPhotoFiveClick);

		// Holds until loadProfile's lookups finish, so a tap before then is handled as a new
		// request.
		friendStatus = "not_friends";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While menuHidden is set, every item starts hidden; onPrepareOptionsMenu settles the
		// final visibility each time the menu is invalidated.
		getMenuInflater().inflate(com.melleza.R.menu.user_profile, menu);
		MenuItem reportItem = menu.findItem(com.melleza.R.id.action_report);
		if (menuHidden) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(false);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Up navigation follows the same rule as the toolbar listener, passing node as the string
		// "null".
		if (id == android.R.id.home) {
			if (openedFromNotification) {
				Intent chatIntent = new Intent();
				chatIntent.setClass(ProfileActivity.this, MainActivity.class);
				chatIntent.putExtra("node", "null");
				chatIntent.putExtra("isGroup", "false");
				chatIntent.putExtra("showTab", "discuss");
				chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(chatIntent);
			}
			finish();
		} else if (id == com.melleza.R.id.action_block) {
			// The menu is hidden during the write. On failure it returns to offering Block; on
			// success to offering Unblock. The timestamp stored under t is the child onStart looks
			// for.
			setBlockState("hide");
			HashMap<String, Object> blockReqMap = new HashMap<>();
			blockReqMap.put("user_activity/" + currentUserId + "/block_list/" + visitUserId + "/t", ServerValue.TIMESTAMP);
			FirebaseDatabase.getInstance().getReference().updateChildren(blockReqMap,
			new DatabaseReference.CompletionListener() {
					@Override
					public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
						if (databaseError != null) {
							setBlockState("block");
							Toast.makeText(ProfileActivity.this, "Block Failed.", Toast.LENGTH_SHORT).show();
							return;
						}
						setBlockState("unblock");
						showAlertDialog("Blocked", "This Person no longer have access to your profile.", "Ok", "0", "none");
					}
				});
		} else if (id == com.melleza.R.id.action_unblock) {
			// Deletes the whole block_list entry. A failure restores the Unblock option, and a
			// success offers Block again.
			setBlockState("hide");
			HashMap<String, Object> unblockReqMap = new HashMap<>();
			unblockReqMap.put("user_activity/" + currentUserId + "/block_list/" + visitUserId, null);
			FirebaseDatabase.getInstance().getReference().updateChildren(unblockReqMap,
			new DatabaseReference.CompletionListener() {
					@Override
					public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
						if (databaseError != null) {
							setBlockState("unblock");
							Toast.makeText(ProfileActivity.this, "Un-Block Failed.", Toast.LENGTH_SHORT).show();
							return;
						}
						setBlockState("block");
						showAlertDialog("Un-Blocked", "You have successfully Un-Blocked this Person.", "Ok", "0", "none");
					}
				});
		} else if (id == com.melleza.R.id.action_report) {
			// The chosen index maps to a category node under admin/report/profile. Each report
			// gets a push key, so reports in one category do not overwrite each other.
			final CharSequence[] items = {"Abusive or Hateful",
				"Appears Hacked", "Fake Account", "Spam or Suspicious", "Vulgar Message"};
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(ProfileActivity.this);
			builderSingle.setTitle("Report User as");
			builderSingle.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Toast.makeText(ProfileActivity.this, "Reporting..", Toast.LENGTH_SHORT).show();

					String reportCategory;

					if (which == 0) {
						reportCategory = "abusive_hateful";
					} else if (which == 1) {
						reportCategory = "appears_hacked";
					} else if (which == 2) {
						reportCategory = "fake_account";
					} else if (which == 3) {
						reportCategory = "spam_suspicious";
					} else if (which == 4) {
						reportCategory = "vulgar_message";
					} else {
						reportCategory = "Unknown";
					}

					ConnectivityManager connectivityManager = (ConnectivityManager)
					getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

					// Connectivity is checked first, so an offline report ends with a toast rather
					// than being left to the database client's offline queue.
					if (networkInfo != null && networkInfo.isConnected()) {
						// Once a report succeeds, later attempts from the same screen instance
						// only show the success toast and write nothing.
						if (reported) {
							Toast.makeText(ProfileActivity.this, "Report Sent.", Toast.LENGTH_SHORT).show();
						} else {
							String reportNode = "admin//report/profile/" + reportCategory;

							String key = FirebaseDatabase.getInstance().getReference()
							.child("admin").child("report").child("profile").child(reportCategory).push().getKey();

							// rt is the server time, rd and rn are the reporter's uid and name,
							// and mu and mn are the reported uid and the name last set by
							// loadProfile.
							HashMap<String, Object> reportObj = new HashMap<>();
							reportObj.put("rt", ServerValue.TIMESTAMP);
							reportObj.put("rd", auth.getCurrentUser().getUid());
							reportObj.put("rn", auth.getCurrentUser().getDisplayName());
							reportObj.put("mu", visitUserId);
							reportObj.put("mn", visitUserName);

							Map<String, Object> reportObjFinal = new HashMap<>();
							reportObjFinal.put(reportNode + "/" + key, reportObj);

							FirebaseDatabase.getInstance().getReference().updateChildren(reportObjFinal, new DatabaseReference.CompletionListener() {
								@Override
								public void onComplete(DatabaseError databaseError, DatabaseReference dbRef) {
									if (databaseError != null) {
										Toast.makeText(ProfileActivity.this, "Report Failed.", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(ProfileActivity.this, "Report Sent.", Toast.LENGTH_SHORT).show();
										reported = true;

										if (!currentUserId.equals(visitUserId)) {
											// A successful report also increments the reported
											// user's F child, the same child loadProfile reads
											// into followerCount.
											incrementCounter(usersRef.child(visitUserId).child("F"));
										}
									}
								}
							});
						}
					} else {
						Toast.makeText(ProfileActivity.this, "No Internet.", Toast.LENGTH_SHORT).show();
					}
				}
			});
			builderSingle.show();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// While menuHidden is set, all items stay hidden. Otherwise block or unblock is shown
		// according to the blocked field.
		if (menuHidden) {
			menu.findItem(com.melleza.R.id.action_unblock).setVisible(false);
			menu.findItem(com.melleza.R.id.action_block).setVisible(false);
			menu.findItem(com.melleza.R.id.action_report).setVisible(false);
		} else {
			if (blocked) {
				menu.findItem(com.melleza.R.id.action_unblock).setVisible(true);
				menu.findItem(com.melleza.R.id.action_block).setVisible(false);
				menu.findItem(com.melleza.R.id.action_report).setVisible(true);
			} else {
				menu.findItem(com.melleza.R.id.action_unblock).setVisible(false);
				menu.findItem(com.melleza.R.id.action_block).setVisible(true);
				menu.findItem(com.melleza.R.id.action_report).setVisible(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Hides the menu, then reads the visited user's block list. If that list contains the
	 * signed-in user, the profile is shown as not found and the dialog's finish action closes the
	 * screen. Otherwise loadProfile runs and the signed-in user's own block list decides the block
	 * or unblock option. A cancelled read at either step closes the screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		setBlockState("hide");

		userActivityRef.child(visitUserId).child("block_list").child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener()
		{
			@Override
			public void onCancelled(DatabaseError databaseError) {
				Toast.makeText(ProfileActivity.this, "Server Un-Reachable..", Toast.LENGTH_LONG).show();
				finish();
			}

			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {

				// The menu is offered only on another user's profile.
				if (visitUserId.equals(currentUserId)) {
					menuHidden = true;
				} else {
					menuHidden = false;
				}

				if (dataSnapshot.hasChild("t")) {
					Toast.makeText(ProfileActivity.this, "User not Found.", Toast.LENGTH_LONG).show();
					showAlertDialog("Not Found.", "User Profile is unavailable at this moment.\n\nPlease visit later.", "Go Back", "0", "finish");
				} else {
					loadProfile();

					userActivityRef.child(currentUserId).child("block_list").child(visitUserId).addListenerForSingleValueEvent(new ValueEventListener()
					{
						@Override
						public void onCancelled(DatabaseError databaseError) {
							Toast.makeText(ProfileActivity.this, "Server Un-Reachable..", Toast.LENGTH_LONG).show();
							finish();
						}

						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {

							if (dataSnapshot.hasChild("t")) {
								setBlockState("unblock");
								showAlertDialog("User Blocked", "You have blocked this user.\n\nTo Un-Block, select option from menu", "Okay", "0", "none");
							} else {
								setBlockState("block");
							}
						}
					});
				}
			}
		});

		// Keeps the two nodes used after a notification synced locally while the screen is
		// visible; onStop turns this off again.
		if (openedFromNotification) {
			FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId).child("friends").child(visitUserId).keepSynced(true);
			FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId).child("friend_requests").child(visitUserId).keepSynced(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (openedFromNotification) {
			FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId).child("friends").child(visitUserId).keepSynced(false);
			FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId).child("friend_requests").child(visitUserId).keepSynced(false);
		}
	}

	private void setBlockState(String state) {

		// State names tell which action the menu should offer. "block" means not blocked, so Block
		// is shown; "unblock" means blocked, so Unblock is shown; "hide" only hides the menu and
		// leaves blocked unchanged. invalidateOptionsMenu makes onPrepareOptionsMenu apply the
		// result.
		if ("block".equals(state)) {
			blocked = false;
		} else if ("unblock".equals(state)) {
			blocked = true;
		} else if ("hide".equals(state)) {
			menuHidden = true;
		}
		// After a block or unblock write the menu shows again, but never on one's own profile.
		menuHidden = "hide".equals(state) || visitUserId.equals(currentUserId);

		invalidateOptionsMenu();
	}

	/**
	 * Deletes both users' friends entries in one update. The completion callback returns the
	 * button to Send Friend Request.
	 */
	private void unfriend() {
		showLoadingState();

		HashMap unfriendMap = new HashMap();
		unfriendMap.put("user_activity/" + currentUserId + "/friends/" + visitUserId, null);
		unfriendMap.put("user_activity/" + visitUserId + "/friends/" + currentUserId, null);

		FirebaseDatabase.getInstance().getReference()
		.updateChildren(unfriendMap, new DatabaseReference.CompletionListener()
		{
			@Override
			public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
				sendRequestButton.setEnabled(true);
				friendStatus = "not_friends";
				sendRequestButton.setText("Send Friend Request");
				sendRequestButton.setBackgroundColor(getResources()
				.getColor(com.melleza.R.color.blue_600, getTheme()));
				loaderButton.setVisibility(View.GONE);
				sendRequestButton.setVisibility(View.VISIBLE);
				declineRequestButton.setVisibility(View.INVISIBLE);
				declineRequestButton.setEnabled(false);
			}
		});
	}

	/**
	 * Has an empty body; showAlertDialog calls it for the action vm.
	 */
	private void resetState() {
	}

}
