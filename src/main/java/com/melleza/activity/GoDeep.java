/*
 * Shows a single screen inflated through view binding and drawn edge to edge. After inflation it
 * checks deepLinkPath and shows an error dialog when the path contains "YOUR_APP".
 */
package com.melleza.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import db.GoDeepBinding;
import androidx.core.view.WindowCompat;

public class GoDeep extends AppCompatActivity {

  String deepLinkPath = "/start";

  // Warns when the placeholder domain is still configured
  private void checkConfiguration() {
    if ((deepLinkPath).contains("YOUR_APP")) {
      new AlertDialog.Builder(this)
          .setTitle("Invalid Configuration")
          .setMessage("Please set your Dynamic Links domain in app/build.gradle")
          .setPositiveButton(android.R.string.ok, null)
          .create()
          .show();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets the layout draw behind the status and navigation bars.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    setContentView(GoDeepBinding.inflate(getLayoutInflater()).getRoot());

    checkConfiguration();
  }
}
