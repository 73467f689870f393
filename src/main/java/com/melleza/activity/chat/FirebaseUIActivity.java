/*
 * Signs a user in, then checks two database flags before reporting the outcome to its caller. Each
 * successful path (e-mail sign-in, new account, Google through SignInActivity, or a user already
 * signed in when the screen opens) ends in checkBlocked. checkBlocked reads the account flag, then
 * the device entry, and only then calls finishSignIn. finishSignIn signs blocked users out,
 * updates the shared MainActivity.isSignedIn and finishes with the result code. Auth and database
 * errors are shown in errorText and leave the screen open.
 */
package com.melleza.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.support.SignInActivity;

import app.ads.AppUtil;
import base.BaseActivity;

/**
 * The sign-in screen, started for result (request 2): e-mail and password (or a new account), or Google
 * through SignInActivity. Result 2 when signed in (MainActivity.isSignedIn set), 401 when the account
 * ("B" = "T" in users/<uid>) or this device (control/blockedDevice/<deviceId>/u) is blocked.
 */
public class FirebaseUIActivity extends BaseActivity {
    static final int RESULT_SIGNED_IN = 2;
    static final int RESULT_BLOCKED = 401;
    /**
     * Request code for SignInActivity; onActivityResult acts on this one only.
     */
    private static final int RC_GOOGLE = 3;

    private EditText emailInput, passwordInput, nameInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_ui);
        emailInput = findViewById(R.id.fui_email);
        passwordInput = findViewById(R.id.fui_password);
        nameInput = findViewById(R.id.fui_name);
        errorText = findViewById(R.id.fui_error);
        findViewById(R.id.fui_sign_in).setOnClickListener(v -> signIn(false));
        findViewById(R.id.fui_create).setOnClickListener(v -> signIn(true));
        findViewById(R.id.fui_google).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SignInActivity.class), RC_GOOGLE));
        // A user who is already signed in skips the form and is checked straight away, so the
        // screen may close without waiting for input.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            checkBlocked(FirebaseAuth.getInstance().getCurrentUser());
        }
    }

    private void signIn(boolean create) {
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String name = nameInput.getText().toString().trim();
        // The name is required only when creating an account; the password is not trimmed, so its
        // spaces count as characters.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || (create && name.isEmpty())) {
            errorText.setText(create ? R.string.fui_fill_all : R.string.fui_fill_email);
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Task<AuthResult> task = create ? auth.createUserWithEmailAndPassword(email, password)
                : auth.signInWithEmailAndPassword(email, password);
        task.addOnCompleteListener(this, result -> {
            if (!result.isSuccessful()) {
                errorText.setText(result.getException().getMessage());
                return;
            }
            FirebaseUser user = result.getResult().getUser();
            if (create) {
                // Sets the display name before the check. checkBlocked runs when that update
                // completes, successful or not, so a failed name update does not stop sign-in.
                user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build())
                        .addOnCompleteListener(this, done -> checkBlocked(user));
            } else {
                checkBlocked(user);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The result code from SignInActivity is ignored: the current Firebase user decides
        // whether sign-in happened, and a null user leaves this screen open.
        if (requestCode == RC_GOOGLE && user != null) {
            checkBlocked(user);
        }
    }

    /** Finishes with 401 when the account or this device is blocked, else with 2. */
    private void checkBlocked(FirebaseUser user) {
        String deviceId = AppUtil.getDeviceId(this, false);
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        // The reads are nested, so the device read starts only after the account read returns. If
        // either read is cancelled, finishSignIn is never called.
        read(db.getReference("users").child(user.getUid()).child("B"), account ->
                read(db.getReference("control/blockedDevice").child(deviceId), device ->
                        finishSignIn("T".equals(account.getValue()) || device.hasChild("u"))));
    }

    private void finishSignIn(boolean blocked) {
        if (blocked) {
            // Signs out first so a blocked user does not stay signed in with Firebase after result
            // 401.
            FirebaseAuth.getInstance().signOut();
        }
        MainActivity.isSignedIn = !blocked;
        setResult(blocked ? RESULT_BLOCKED : RESULT_SIGNED_IN);
        finish();
    }

    /**
     * Reads a reference once and passes the snapshot on; a cancelled read only puts the database
     * error into errorText.
     */
    private void read(DatabaseReference ref, OnSuccessListener<DataSnapshot> then) {
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                then.onSuccess(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                errorText.setText(error.getMessage());
            }
        });
    }
}
