/*
 * Shows and edits the signed-in user's profile: it mirrors the user's Realtime Database node into
 * the form, lets the user pick, crop and compress a new photo, and offers logout. The photo goes
 * from galleryLauncher to onPickResult, startCrop, cropLauncher, onCropResult and compressImage.
 * From there it passes through ThumbnailCallback, ThumbnailSavedCallback, uploadImage,
 * UploadCompleteListener, UploadUrlContinuation and UrlFetchListener. Those helper classes reach
 * this activity's private fields through the static accessors near the end. compressedFile,
 * thumbnailFile, originalUc and thumbUc are therefore shared state, written in that order. The
 * progress dialog shown in compressImage is dismissed at the end of the chain by
 * FirestoreSuccessListener or FirestoreFailureListener.
 */
package com.melleza.activity.chat;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.melleza.MainActivity;
import com.melleza.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.yalantis.ucrop.UCrop;
import id.zelory.compressor.Compressor;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.AppUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import base.BaseActivity;

public class SettingsActivity extends BaseActivity  {

    private EditText displayNameField;
    private EditText nicknameField;
    private EditText professionField;
    private Button saveInfoButton;
    private ImageView editPhotoIcon;

    private CircleImageView profileImage;
    private EditText emailField;
    private EditText phoneField;
    private TextView profileStatusView;

    /**
     * Set to "Male" or "Female" by selectedGenderRB and empty until a gender radio button is
     * checked.
     */
    private String gender = "";
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private TextView updatedMsgView, recheckGender;
    /**
     * Both stay "0" unless a user is signed in at onCreate. sendProfileUpdate sends them as the e
     * and d query parameters.
     */
    private String authEmail = "0", authUid="0";  //Firebase Authenticated UID

    private DatabaseReference usersRef;
    /**
     * Kept so onDestroy can detach the listener from usersRef.
     */
    private ValueEventListener usersListener;
    private DatabaseReference imagesRef;
    private FirebaseAuth mAuth;
    /**
     * This user's profile image folder in Firebase Storage; uploadImage writes under its Thumb and
     * Original children.
     */
    private StorageReference storageRef;
    /**
     * Replaced in onCreate by AppInfo.getVersionName, then sent as the v parameter and in the
     * request user agent.
     */
    private String appVersion = "4.48";
    private String displayName = "Anonymous User";
    private String bio = "";
    private String location = "";
    /**
     * Filled from the T child by the value listener, or "d" when T is absent.
     */
    private String hobby = "Reading Books";
    private String email = "";
    private String birthday = "";
    private String ageGroup = "";
    /**
     * Filled from X, or "d" when X is absent; the value "d" skips the Glide image load.
     */
    private String photoRef = "";
    private String photoThumbToken = "";
    /**
     * Filled from R and passed to getProfileImageUrl when the zoom view opens.
     */
    private String photoFileName = "";

    /**
     * compressTask holds the original-image compression; thumbTask is set by ThumbnailCallback
     * through setThumbTask. onDestroy disposes both.
     */
    private Disposable compressTask;
    private Disposable thumbTask;

    /**
     * The cropped image file; both the original and the thumbnail compressions read it.
     */
    private File selectedFile;
    /**
     * Output of the first compression, set by ThumbnailCallback and uploaded to Storage as the
     * original.
     */
    private File compressedFile;
    /**
     * The 140x140 thumbnail, set by ThumbnailSavedCallback and uploaded by UploadCompleteListener.
     */
    private File thumbnailFile;

    private ProgressDialog progressDialog;
    /**
     * Replaced in onCreate; the Temp, Thumb and Original subdirectories are created under it in
     * onPickResult.
     */
    private String baseDir = "/";
    private ImageView statusEdit;

    private String uid = "0";
    /**
     * Both hold download URL strings during the upload chain. UrlFetchListener then replaces each
     * with the result of AppUtil.getUrlParam(..., "token").
     */
    private String thumbUc;
    private String originalUc;
    Bitmap thumbBitmap = null;
    Bitmap cropBitmap = null;

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onPickResult(result));

    private final ActivityResultLauncher<Intent> cropLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onCropResult(result));

    /**
     * Shows UCrop's error message from the result intent, logging it too. It shows a generic toast
     * when there is no error or the error has no message.
     */
    private void handleCropError(@NonNull Intent result) {
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null && cropError.getMessage() != null) {
            Log.e("handleCropError: ", Objects.requireNonNull(cropError.getMessage()));
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "unexpected_error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used by the Rx error consumers, which run on the main thread.
     */
    public void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //take base
        baseDir = getExternalFilesDir("Readwell")
                .toString() + "/Messenger" + "/Media/profile";
        //start auth
        mAuth = FirebaseAuth.getInstance();

        // finish() only schedules the close, so the setup below still runs when no user is signed
        // in, with uid still "0".
        if(mAuth.getCurrentUser()!=null) {

            uid = mAuth.getCurrentUser().getUid();
            authUid = uid;
            // getEmail() may return null, which would then be sent as the e parameter.
            authEmail = mAuth.getCurrentUser().getEmail();

        }else{
            finish();
        }

        appVersion = AppInfo.getVersionName(this);

        usersRef = FirebaseDatabase.getInstance().getReference().child("users").child(uid);

        //where image urls are stored (each user)
        imagesRef = FirebaseDatabase.getInstance().getReference().child("user_activity").child(uid).child("profile").child("images");

        //firebase storage
        storageRef  = FirebaseStorage.getInstance().getReference().child("user_activity").child("usercontent").child(uid).child("profile").child("images");

        profileImage = findViewById(R.id.profile_img);
        displayNameField = findViewById(R.id.user_display_name);
        nicknameField = findViewById(R.id.user_nickname);
        professionField = findViewById(R.id.profession);
        emailField = findViewById(R.id.userEmail);
        phoneField = findViewById(R.id.phone);
        profileStatusView = findViewById(R.id.userProfileStatus);
        editPhotoIcon = findViewById(R.id.editPhotoIcon);
        saveInfoButton = findViewById(R.id.saveInfoBtn);
        // Hidden from the start, and its click handler below does nothing.
        saveInfoButton.setVisibility(View.GONE);
        statusEdit = findViewById(R.id.statusEdit);
        updatedMsgView = findViewById(R.id.updatedMsg);

        recheckGender = findViewById(R.id.recheckGender);
        // Stays visible until a gender radio button is checked.
        recheckGender.setVisibility(View.VISIBLE);

        maleRadio = findViewById(R.id.maleRB);
        femaleRadio = findViewById(R.id.femaleRB);

        Toolbar mToolbar = findViewById(R.id.profile_settings_appbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar() is non-null here because the toolbar was installed on the line
        // above.
        getSupportActionBar().setTitle("Update profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // One dialog is created here and reused for every photo upload through getProgressDialog.
        progressDialog = new ProgressDialog(this);

        //GET PREVIOUS STORED VALUES
        usersListener = usersRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // An absent N gives "Anonymous User". A present N passes through
                // AppUtil.firstNonNull with "anonymous user", which differs only in case.
                if(dataSnapshot.hasChild("N")) {
                    String name = (String) AppUtil.firstNonNull(dataSnapshot.child("N").getValue(String.class), "anonymous user");
                    displayName = name;
                } else {
                    displayName =  "Anonymous User";
                }

                // T feeds hobby here and also the status text further down.
                if(dataSnapshot.hasChild("T")) {
                    String bio = (String) AppUtil.firstNonNull(dataSnapshot.child("T").getValue(String.class), "d");
                    hobby = bio;
                }   else {
                    hobby ="d";
                }

                if(dataSnapshot.hasChild("E")) {
                    String name = (String) AppUtil.firstNonNull(dataSnapshot.child("E").getValue(String.class), "***@gmail.com");
                    email = name;
                }   else {
                    email = "***@gmail.com";
                }

                // When X is absent photoRef becomes "d", and the image load below is skipped.
                if(dataSnapshot.hasChild("X")) {
                    String name = (String) AppUtil.firstNonNull(dataSnapshot.child("X").getValue(String.class), "d");
                    photoRef = name;
                }   else {
                    photoRef ="d";
                }

                if(dataSnapshot.hasChild("I")) {
                    String name = (String) AppUtil.firstNonNull(dataSnapshot.child("I").getValue(String.class), "d");
                    photoThumbToken = name;
                } else {
                    photoThumbToken ="d";
                }

                // The status view changes only when T exists; otherwise it keeps its previous
                // text.
                if(dataSnapshot.hasChild("T")) {
                    String name = (String) AppUtil.firstNonNull(dataSnapshot.child("T").getValue(String.class), "d");
                    profileStatusView.setText(AppUtil.getChatName(name, uid));
                }

                // R holds the stored file name (baseName.ext). When R is absent, photoFileName
                // keeps its previous value.
                if(dataSnapshot.hasChild("R")) {
                    String name = (String) AppUtil.firstNonNull(dataSnapshot.child("R").getValue(String.class), "");
                    photoFileName = name;
                }

                //Checks db values
                displayNameField.setText(displayName);
                // Puts the cursor after the loaded name.
                displayNameField.setSelection(displayNameField.getText().length());

                emailField.setText(email);

                // Reads R and X again from the snapshot rather than from the fields set above. The
                // last argument is "T" here and "X" in the zoom click handler; thumbnail(0.5f)
                // shows a half-size version first.
                if (!photoRef.equals("d")) {
                    //load profile image into circular image view
                    Glide.with(getApplicationContext())
                            .load(AppUtil.getProfileImageUrl(uid,
                                    (String) AppUtil.firstNonNull(dataSnapshot.child("R")
                                    .getValue(String.class), ""),
                            photoThumbToken, (String) AppUtil.firstNonNull(
                                    dataSnapshot.child("X")
                                    .getValue(String.class), "d"), "T"))
                            .placeholder(R.drawable.webicsq)
                            .thumbnail(0.5f)
                            .clone()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(profileImage);
                }

                // The handler reads the fields when it is clicked, so it picks up values from
                // later snapshots as well.
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(SettingsActivity.this, DeepZoom.class);
                        String file = AppUtil.getProfileImageUrl(uid,
                                photoFileName, photoThumbToken, photoRef, "X");
                        //send all data by intent
                        intent.putExtra("imgSrc", file);
                        intent.putExtra("title", displayName);
                        intent.putExtra("filePath", "/profile");
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        editPhotoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from external images, limited by EXTRA_MIME_TYPES to jpeg and png, inside
                // a system chooser.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                String[] mimeTypes = {"image/jpeg", "image/png", "image/jpg"};
                photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                galleryLauncher.launch(Intent.createChooser(photoPickerIntent, "Select Photo"));
            }
        });

        saveInfoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

            }
        });

        //MOVE TO STATUSUPDATE ACTIVITY
        statusEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The current status text is passed as ex_status so StatusUpdateActivity can start
                // from it.
                String prevStatusText = profileStatusView.getText().toString();
                Intent intent2 = new Intent(SettingsActivity.this, StatusUpdateActivity.class);
                intent2.putExtra("ex_status", prevStatusText);
                SettingsActivity.this.startActivity(intent2);
            }
        });

        // Keeps the soft keyboard hidden when the screen opens.
        SettingsActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.live_settings_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (compressTask != null && !compressTask.isDisposed()) {
            compressTask.dispose();
        }
        if (thumbTask != null && !thumbTask.isDisposed()) {
            thumbTask.dispose();
        }
        if (usersListener != null) usersRef.removeEventListener(usersListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The method returns true for every item, including ones it does not handle.
        super.onOptionsItemSelected(item);
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        //main_logout
        if(item.getItemId() == R.id.main_logout) {
            //stop discussions
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Log Out");
            builder.setMessage("Are you sure, you want to stop discussions?");
            builder.setCancelable(true);
            builder.setPositiveButton("YES, Log out", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both paths go in one root updateChildren call, so they are written together:
                    // devices becomes true and users/<uid>/A gets the server timestamp.
                    HashMap childUpdates = new HashMap<>();
                    String updatePath = "user_activity/"+ uid +"/devices";
                    childUpdates.put(updatePath, true);
                    String updatePath2 = "users/"+ uid+"/A";
                    childUpdates.put(updatePath2, ServerValue.TIMESTAMP);

                    FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates,
                            new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    // Sign-out happens whether or not the write failed, because
                                    // databaseError is not checked.
                                    mAuth.signOut();
                                    Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                                    // CLEAR_TASK with NEW_TASK empties the back stack, so Back
                                    // cannot return to this screen after logout.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                    );
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }

        return true;
    }

    /**
     * Creates the Temp, Thumb and Original directories before checking the result code, so they
     * exist even when the pick is cancelled.
     */
    private void onPickResult(final ActivityResult result) {

        //create temp directory
        String tempDir = baseDir + "/Temp";
        AppUtil.ensureFileOrDir(tempDir, "dir", true, true);

        //first create a profile subdirectory for the user
        AppUtil.ensureFileOrDir(baseDir +"/Thumb", "dir", true, true);
        AppUtil.ensureFileOrDir(baseDir +"/Original", "dir", true, true);

        if (result.getResultCode() == RESULT_OK) {
            final Uri selectedUri = result.getData().getData();
            if (selectedUri != null) {
                startCrop(selectedUri);
            } else {
                Toast.makeText(SettingsActivity.this, "Error Selecting image", Toast.LENGTH_SHORT).show();
            }
        } else if (result.getResultCode() == UCrop.RESULT_ERROR) {
            handleCropError(result.getData());
        }
    }

    /**
     * Only a RESULT_OK with a non-null output URI continues to compressImage; every other case
     * just logs or shows the crop error.
     */
    private void onCropResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    final Uri selectedUri = UCrop.getOutput(data);
                    if (selectedUri != null) {
                        compressImage(selectedUri);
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
     * Shows the progress dialog that stays up until the database write at the end of the upload
     * chain.
     */
    private void compressImage(Uri imgUri){

        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        //Build the filename
        String timeStamp = System.currentTimeMillis()+"";

        //create an object on the file ---not yet created
        selectedFile = new File(imgUri.getPath());
        String type = "jpg";
        // The extension is whatever follows the last dot when that dot comes after any slash.
        // getName() holds no separators, so p is -1. For "profileImage.jpg", i is 12 and type is
        // "jpg"; a name without a dot keeps "jpg".
        int i = selectedFile.getName().lastIndexOf('.');
        int p = Math.max(selectedFile.getName().lastIndexOf('/'), selectedFile.getName().lastIndexOf('\\'));
        if (i > p) {
            type = selectedFile.getName().substring(i+1);
        }

        //RxJava -begin image compress
        compressTask = new Compressor(getApplicationContext())
                .setQuality(80)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .setDestinationDirectoryPath(this.baseDir +"/Original")
                .compressToFileAsFlowable(selectedFile, timeStamp+"."+type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ThumbnailCallback(this, timeStamp, type), new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        showToast(throwable.getMessage());
                    }
                });
    }

    /**
     * The parameter i is passed as 0 by ThumbnailSavedCallback and is not read here.
     */
    private void uploadImage(final int i, final String timeStamp, final String type) {
        // Logs only when AppConfig.adsEnabled is true.
        if (AppConfig.adsEnabled) {
            Log.d("Compressor", "Compressed image saved in " + compressedFile.getPath());
        }

        final StorageReference thumbPath;
        final StorageReference originalPath;

        //name uploads by user-timestamp
        thumbPath = storageRef.child("Thumb").child(uid.substring(0,5) + "_"+timeStamp+"."+type);
        originalPath = storageRef.child("Original").child(uid.substring(0,5) + "_"+timeStamp+"."+type);

        showToast("Uploading Image. Wait..");

        // The content type comes from the extension, for example "image/jpg".
        final StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/" + type)
                .build();

        // Uploads the compressed original, then asks for its download URL. On a failed upload the
        // continuation toasts the error but still returns the URL request.
        final Task<Uri> uriTask = originalPath.putFile(Uri.fromFile(compressedFile), metadata)
                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        if (!task.isSuccessful()) {
                            Toast.makeText(SettingsActivity.this,
                                    "Upload Error: " + task.getException().getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                        originalUc = originalPath.getDownloadUrl().toString();
                        // Continue with the task to get the download URL
                        return originalPath.getDownloadUrl();
                    }
                });

        // UploadCompleteListener continues only if the URL task succeeds, and it then overwrites
        // originalUc with the resolved URL.
        uriTask.addOnCompleteListener(new UploadCompleteListener(this, thumbPath, timeStamp, type));
            }

    // Start cropping via UCrop
    private void startCrop(@NonNull Uri uri) {
        // @NonNull is not enforced at runtime, so a null URI is still checked here.
        if (uri == null) {
            Toast.makeText(this, "Invalid image selected", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppConfig.adsEnabled) {
            Log.e("SourceURI", uri.toString());
        }
        // A fixed name, so each crop overwrites the previous file in Temp.
        String destinationFileName = "profileImage.jpg";

        File destinationFile = new File(baseDir + "/Temp", destinationFileName);

        Uri destinationUri = Uri.fromFile(destinationFile);

        UCrop.Options options = new UCrop.Options();

        options.setFreeStyleCropEnabled(true);
        // The crop starts at 3:4, but freestyle cropping lets the user change it;
        // withMaxResultSize caps the output at 1080x1080.
        options.withAspectRatio(3,4);
        options.setMaxBitmapSize(720);
        options.setAllowedGestures(1, 1,1);

        // Set max resolution
        options.withMaxResultSize(1080, 1080);

        try {
            // The whole bitmap is decoded only to check its size; a width or height under 200
            // stops here before cropping. An IOException is printed, and the crop then goes ahead
            // without the size check.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(SettingsActivity.this.getContentResolver(), uri);
            Log.e("UCrop Debug", "Image Width: " + bitmap.getWidth() + ", Height: " + bitmap.getHeight());

            // Ensure a minimum resolution for cropping
            if (bitmap.getWidth() < 200 || bitmap.getHeight() < 200) {
                Toast.makeText(this, "Please select a larger image", Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        cropLauncher.launch(UCrop.of(uri, destinationUri)
                .withOptions(options)
                .getIntent(SettingsActivity.this));
    }
    /**
     * Called from UrlFetchListener with fileName as baseName.ext and thumbFile as the stored
     * thumbUc value.
     */
    private void sendProfileUpdate(String fileName, String thumbFile) {
        // Reports the new profile picture (t = thumbnail url, i = file name) to the server
        Uri.Builder builder = new Uri.Builder();
        // Add parameters
        builder.scheme("https")
                .authority("www.readwell.example")
                .appendPath("api-app")
                .appendPath("ncert")
                .appendPath("updatepic")
                .appendQueryParameter("e", authEmail)
                .appendQueryParameter("d", authUid)
                .appendQueryParameter("n", displayName)
                .appendQueryParameter("v", appVersion)
                .appendQueryParameter("app", "com.melleza")
                .appendQueryParameter("t", thumbFile)
                .appendQueryParameter("i", fileName);

        String log_url = builder.build().toString();
        //send update in background
        new Thread() {
            public void run() {

                Builders.Any.B request;

                final String fullUrl = log_url;
                request = Ion.with(SettingsActivity.this).load(fullUrl);
                // The response is printed only when there was no exception and
                // AppConfig.adsEnabled is true; failures are ignored.
                request.userAgent("NCERT Books A/v" + appVersion).asString().withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception x, Response<String> src) {

                        if (x==null && AppConfig.adsEnabled) {
                            // print status
                            System.out.println(src.getHeaders().code());
                            // print content
                            System.out.println(src.getResult());
                        }
                    }
                });
            }

        }.start();
    }

    /**
     * These package-level static accessors let the helper callback classes read and write this
     * activity's private fields. Each one takes the activity explicitly.
     */
    static void startUpload(SettingsActivity activity, int i, String timeStamp, String type) {
        activity.uploadImage(i, timeStamp, type);
    }

    static void saveUserPhoto(SettingsActivity activity, String fileName, String thumbFile) {
        activity.sendProfileUpdate(fileName, thumbFile);
    }

    static File getSelectedFile(SettingsActivity activity) {
        return activity.selectedFile;
    }

    static File getThumbnailFile(SettingsActivity activity) {
        return activity.thumbnailFile;
    }

    static DatabaseReference getUsersRef(SettingsActivity activity) {
        return activity.usersRef;
    }

    static String getOriginalUrl(SettingsActivity activity) {
        return activity.originalUc;
    }

    static String getThumbUrl(SettingsActivity activity) {
        return activity.thumbUc;
    }

    static ProgressDialog getProgressDialog(SettingsActivity activity) {
        return activity.progressDialog;
    }

    static String getBaseDir(SettingsActivity activity) {
        return activity.baseDir;
    }

    static void setCompressedFile(SettingsActivity activity, File file) {
        activity.compressedFile = file;
    }

    static void setThumbnailFile(SettingsActivity activity, File file) {
        activity.thumbnailFile = file;
    }

    static void setThumbTask(SettingsActivity activity, Disposable thumbTask) {
        activity.thumbTask = thumbTask;
    }

    static void setOriginalUrl(SettingsActivity activity, String url) {
        activity.originalUc = url;
    }

    static void setThumbUrl(SettingsActivity activity, String url) {
        activity.thumbUc = url;
    }

    /**
     * Gets the clicked radio button. Only a checked button changes gender and hides the recheck
     * prompt.
     */
    public void selectedGenderRB(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.maleRB:
                if (checked) {
                    gender = "Male";
                    recheckGender.setVisibility(View.GONE);
                }
                break;

            case R.id.femaleRB:
                if (checked) {
                    gender = "Female";
                    recheckGender.setVisibility(View.GONE);
                }
                break;
        }
    }
}
