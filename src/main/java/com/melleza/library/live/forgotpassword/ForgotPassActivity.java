/*
 * Lets a user ask for a password reset email. onCreate sets up the toolbar, FirebaseAuth and the
 * email field, and hands the button click to ResetPasswordClickListener together with this
 * activity. showResetSuccessDialog shows a cancelable confirmation popup.
 */
package com.melleza.library.live.forgotpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.melleza.R;

public class ForgotPassActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Button resetButton;
    FirebaseAuth auth;
    EditText emailInput;

    /**
     * Reuses the registration success layout with its text replaced; inflating with a null root
     * gives the view no parent layout params. A new dialog is built on each call.
     */
    final void showResetSuccessDialog() {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        final View resetPopupView = LayoutInflater.from(this).inflate(R.layout.register_success_popup,null);
        final TextView successMsg = (TextView) resetPopupView.findViewById(R.id.successMessage);
        final String message = "Password reset link has been sent successfully.\nPlease check your email. Thank You.";
        successMsg.setText(message);
        alertBuilder.setCancelable(true);
        alertBuilder.setView(resetPopupView);
        alertBuilder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);

        toolbar = findViewById(R.id.fp_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null after setSupportActionBar has installed the
        // toolbar.
        getSupportActionBar().setTitle("Reset Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        auth = FirebaseAuth.getInstance();

        emailInput = findViewById(R.id.forgotEmail);
        resetButton = findViewById(R.id.resetPassButton);
        resetButton.setOnClickListener(new ResetPasswordClickListener(this));


    }
}
