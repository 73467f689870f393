/*
 * Lets the signed-in user edit their profile and change their photo. onCreate builds references to
 * the user's "users" node, the profile images list in the Realtime Database and the user's folder
 * in Firebase Storage, loads the user node once through UserDataListener, and wires the photo,
 * save, status and logout listeners. A cropped photo comes back through onActivityResult, is
 * recompressed to WEBP on an IO thread, and CompressedImageConsumer gets the result on the main
 * thread. uploadImage then sends compressedFile to the Original folder and chains further work
 * through OriginalUploadContinuation and UploadCompleteListener, so compressedFile must be set
 * before it is called.
 */
package com.melleza.library.live.profileedit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.melleza.MainActivity;
import com.melleza.R;
import app.ads.AppUtil;
import app.ads.AdEligibility;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {
    CircleImageView profileImageView;
    EditText displayNameInput;
    EditText emailInput;
    private EditText phoneInput;
    private TextView updatedMessageView;
    private TextView genderHintView;
    private EditText professionInput;
    private EditText nicknameInput;
    private ImageView editPhotoIcon;
    private Button saveButton;
    private RadioButton maleButton;
    private RadioButton femaleButton;
    TextView statusView;
    private ImageView statusEditIcon;

    com.google.firebase.database.DatabaseReference userRef;
    private com.google.firebase.database.DatabaseReference profileImagesRef;
    private com.google.firebase.storage.StorageReference storageRef;

    FirebaseAuth auth;
    ProgressDialog progressDialog;

    Bitmap thumbBitmap = null;
    Bitmap originalBitmap = null;
    /**
     * Empty until a radio button is checked; selectedGenderRB sets it to "Male" or "Female".
     */
    private String gender = "";
    String savedName;
    String savedPhone;
    String defaultName = "User";
    private String nicknameText = "";
    private String professionText = "";
    String defaultHobby = "Reading Books";
    String hobbyText = "";
    private String phoneText = "";
    private String emailText = "";
    String aboutText = "";
    String statusText = "";
    String genderText = "";

    /**
     * For image
     **/
    File outputFile, compressedFile, croppedFile;
    /**
     * Root for the local copies of profile images; onActivityResult ensures its Thumb and Original
     * subfolders exist.
     */
    String imageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Shelfnote/Messenger/Media/Shelfnote Images/profile";
    /**
     * Holds "0" until onCreate replaces it with the signed-in uid; uploadImage takes its first
     * five characters.
     */
    String currentUserId = "0";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These run before the request code is checked, so the folders are ensured on every
        // activity result.
        AppUtil.ensureFileOrDir(imageDirectory + "/Thumb", "dir", true, true);
        AppUtil.ensureFileOrDir(imageDirectory + "/Original", "dir", true, true);

        // Only the crop screen's result is handled; a cancelled crop reaches neither branch and
        // does nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                // progressDialog is created in onCreate; it is shown before compression starts,
                // and dismissing it is left to the consumers.
                progressDialog.setMessage("Please wait...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // image name
                String imageName = "" + System.currentTimeMillis();

                Uri resultUri = result.getUri();
                croppedFile = new File(resultUri.getPath());
                // Takes the extension after the last dot, defaulting to "jpg". Example:
                // "cropped_7.png" has its dot at 9 and slashIndex -1, giving "png"; a name with no
                // dot has dotIndex -1, which is not greater than -1, so "jpg" is used.
                int dotIndex = croppedFile.getName().lastIndexOf('.');
                int slashIndex = Math.max(croppedFile.getName().lastIndexOf('/'),
                        croppedFile.getName().lastIndexOf('\\'));
                String ext;
                if (dotIndex > slashIndex) {
                    ext = croppedFile.getName().substring(dotIndex + 1);
                } else {
                    ext = "jpg";
                }

                // original image shrink to webp format
                id.zelory.compressor.Compressor compressor = new id.zelory.compressor.Compressor(getApplicationContext());
                // Recompresses at quality 80 as WEBP into the Original folder. The output name
                // uses imageName and ext, and the same ext is passed on to the consumer.
                compressor.setQuality(80);
                compressor.setCompressFormat(Bitmap.CompressFormat.WEBP);
                compressor.setDestinationDirectoryPath(imageDirectory + "/Original");
                // Compression runs on the IO scheduler and results come back on the main thread,
                // so both consumers can update views and start the upload.
                compressor.compressToFileAsFlowable(croppedFile, imageName + "." + ext)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new CompressedImageConsumer(this, imageName, ext),
                                new CompressErrorConsumer(this));

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Image cropping failed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView, so the layout inflates with it.
        if (AdEligibility.isDarkMode()){
            setTheme(R.style.DarkTheme_NoActionBar);
        } else {
            setTheme(R.style.LightTheme_NoActionBar);
        }
        setContentView(R.layout.activity_settings);

        /**
         * Firebase Auth
         **/
        auth = FirebaseAuth.getInstance();
        // Same guard as ProfileActivity: without auth.getCurrentUser() the screen closes before any reference
        // is built from the uid.
        if (auth.getCurrentUser()==null){
            MainActivity.isSignedIn = false;
            finish();
            overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
            return;
        }

        currentUserId = auth.getCurrentUser().getUid();

        /**
         * Firebase database
         */
        userRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users").child(currentUserId);
        profileImagesRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_activity").child(currentUserId)
                .child("profile").child("images");
        storageRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child("user_activity")
                .child("usercontent").child(currentUserId).child("profile").child("images");

        profileImageView = findViewById(R.id.profile_img);
        displayNameInput = findViewById(R.id.user_display_name);
        nicknameInput = findViewById(R.id.user_nickname);
        professionInput = findViewById(R.id.profession);
        emailInput = findViewById(R.id.userEmail);
        phoneInput = findViewById(R.id.phone);
        statusView = findViewById(R.id.userProfileStatus);
        editPhotoIcon = findViewById(R.id.editPhotoIcon);
        saveButton = findViewById(R.id.saveInfoBtn);
        saveButton.setVisibility(View.GONE);
        statusEditIcon = findViewById(R.id.statusEdit);
        updatedMessageView = findViewById(R.id.updatedMsg);
        genderHintView = findViewById(R.id.recheckGender);
        // The gender hint stays visible until selectedGenderRB sees a checked button.
        genderHintView.setVisibility(View.VISIBLE);
        maleButton = findViewById(R.id.maleRB);
        femaleButton = findViewById(R.id.femaleRB);

        Toolbar toolbar = findViewById(R.id.profile_settings_appbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Update profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        progressDialog = new ProgressDialog(this);

        // Reads the user node once to fill the form; later remote changes do not refresh it.
        userRef.addListenerForSingleValueEvent(new UserDataListener(this));

        editPhotoIcon.setOnClickListener(new EditPhotoClickListener(this));

        saveButton.setOnClickListener(new SaveInfoClickListener(this));

        statusEditIcon.setOnClickListener(new StatusEditClickListener(this));

        // Keeps the soft keyboard closed when the screen opens, even though the form starts with
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.live_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; every item ends up reported as handled.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);


            return true;
        } else if (item.getItemId() == R.id.main_logout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.logout_dailog, null);
            ImageButton imageButton = view.findViewById(R.id.logoutImg);
            imageButton.setImageResource(R.drawable.logout);

            builder.setCancelable(true);
            // Cancel only closes the dialog; only the positive button reaches LogoutClickListener.
            builder.setNegativeButton("Cancel", (dialogInterface, i) -> { });

            builder.setPositiveButton("YES, Log out", new LogoutClickListener(this));
            builder.setView(view);
            builder.show();
        }
        return true;
    }

    /**
     * Expects the clicked RadioButton as its view. Gender changes only when that button is
     * checked, and the hint is hidden the first time a choice is made.
     */
    public void selectedGenderRB(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.maleRB:
                if (checked) {
                    gender = "Male";
                    genderHintView.setVisibility(View.GONE);
                }
                break;
            case R.id.femaleRB:
                if (checked) {
                    gender = "Female";
                    genderHintView.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void uploadImage(int imageSr, String imageName, String ext) {
        if (MainActivity.isDebug) Log.d("Compressor", "Compressed image save in " + compressedFile.getPath());

        // storage locations of the thumb and original image
        com.google.firebase.storage.StorageReference thumbRef = storageRef.child("Thumb")
                .child(currentUserId.substring(0, 5) + "_" +
                        imageName + "." + ext);
        com.google.firebase.storage.StorageReference originalRef = storageRef.child("Original")
                .child(currentUserId.substring(0, 5) + "_" +
                        imageName + "." + ext);

        showToast("Uploading Image. Wait..");

        // The content type is built from ext, so a "png" crop is uploaded as "image/png".
        com.google.firebase.storage.StorageMetadata.Builder metaData = new com.google.firebase.storage.StorageMetadata.Builder();
        metaData.setContentType("image/" + ext);
        com.google.firebase.storage.StorageMetadata metaDataImage = metaData.build();

        // Only the Original file is sent here. thumbRef is handed on to the completion
        // listener.
        originalRef.putFile(Uri.fromFile(compressedFile), metaDataImage)
                .continueWithTask(new OriginalUploadContinuation(this, originalRef))
                .addOnCompleteListener(new UploadCompleteListener(this, thumbRef, imageName, ext));
    }
}
