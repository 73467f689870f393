package com.melleza.support;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.melleza.R;

/**
 * Signs the user in with Google, then exchanges the Google ID token for a Firebase credential.
 */
public class SignInActivity extends androidx.appcompat.app.AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener {

    private static final String TAG = "SignInActivity";
    /**
     * Request code matched in onActivityResult; results with any other code are ignored.
     */
    private static final int RC_SIGN_IN = 9001;

    /** The signin button */
    private SignInButton signInButton;

    private FirebaseAuth firebaseAuth;

    /** An object to connect with the Api Client */
    private GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Assign fields
        signInButton = findViewById(R.id.sign_in_button);

        // Set click listeners
        signInButton.setOnClickListener(this);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build the api client
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        firebaseAuth = FirebaseAuth.getInstance();


    }

    /**
     * Needs an account that carries an ID token, which the requestIdToken option in onCreate asks
     * for; without it getIdToken() returns null. The outcome is reported to AuthCompleteListener.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        Log.d(TAG, "firebaseAuthWithGooogle:" + account.getId());

        // Builds the credential from the ID token alone; no access token is passed.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new AuthCompleteListener(this));
    }



    /** Start the process of signing in when user taps the google sign in button */
    private void startSignIn() {

        // Get the sign in intent
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);

        // Launch the intent to get user sign in
        startActivityForResult(intent, RC_SIGN_IN);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed through first so fragments still receive their results.
        super.onActivityResult(requestCode, resultCode, data);

        // Check which activity
        if (requestCode == RC_SIGN_IN) {
            // Get the signin result
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // Failure also covers the user cancelling the account picker.
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            } else {
                // Google Sign In failed, tell the user
                Toast.makeText(this, "Google Sign-In failed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** The click function of our activity */
    @Override
    public void onClick(View view) {

        // Check which view was clicked
        switch (view.getId()) {
            case R.id.sign_in_button:
                startSignIn();
                break;
        }
    }

    /**
     * Callback which is executed in the event that the apiClient connection attempt fails
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // enableAutoManage routes Play Services connection failures here.
        Log.d(SignInActivity.TAG, "onConnectionFailed:" + connectionResult);
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }


}
