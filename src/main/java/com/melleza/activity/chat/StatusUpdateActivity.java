/*
 * Lets the signed-in user edit a one-line status. The field is prefilled from the intent, a
 * non-empty trimmed value is written to the user's T child, and the screen finishes once the write
 * completes.
 */
package com.melleza.activity.chat;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.R;

import base.BaseActivity;

/**
 * Edits the signed-in user's status (the class or topic "T" of users/<uid>), prefilled from the
 * "ex_status" extra that SettingsActivity passes.
 */
public class StatusUpdateActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_update);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user there is no uid to write under, so the screen closes at once.
        if (user == null) {
            finish();
            return;
        }
        EditText input = findViewById(R.id.status_input);
        input.setText(getIntent().getStringExtra("ex_status"));
        findViewById(R.id.status_save).setOnClickListener(v -> {
            String status = input.getText().toString().trim();
            if (status.isEmpty()) {
                Toast.makeText(this, "Type your status.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The screen closes when the write completes, whether it succeeded or failed; no error
            // is shown.
            FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).child("T").setValue(status)
                    .addOnCompleteListener(this, task -> finish());
        });
    }
}
