/*
 * Shows one image full screen in a zoomable view, loading it with Ion from the "imgSrc" extra. A
 * progress dialog with a horizontal bar is shown before the request starts. Ion updates the dialog
 * as data arrives, and the completion callback closes it whether the load succeeded or failed.
 */
package com.melleza.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.Builders;

import com.koushikdutta.ion.Ion;

public class ImageZoom extends AppCompatActivity {

    private ProgressDialog progressDialog = null;
    private String imageSource = "", title = "Cover Image";
    private Boolean loading = false;

    /**
     * Skipped once the activity is destroyed, because the dialog's window no longer exists.
     */
    private void dismissProgress() {
        if (!isDestroyed()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Created once and reused on later calls. The horizontal style lets Ion report byte progress,
     * and the dialog cannot be cancelled by the user.
     */
    private void showProgress() {
        if(progressDialog == null){
            progressDialog = new ProgressDialog(ImageZoom.this);
            progressDialog.setTitle("Fetching...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        imageSource = intent.getStringExtra("imgSrc");
        title = intent.getStringExtra("title");
        PhotoView photo = new PhotoView(this);
        photo.setBackgroundColor(Color.parseColor("#000000"));
        // Allows zooming up to four times the fitted size on a black background.
        photo.setMaximumScale(4f);
        setContentView(photo);
        showProgress();
        // Follows redirects and decodes with deepZoom before handing the bitmap to PhotoView. The
        // callback fires on both success and failure, so the dialog is always closed.
        Builders.Any.B img = Ion.with(this).load(imageSource);
        img.progressDialog(progressDialog).followRedirect(true).withBitmap().deepZoom().intoImageView(photo).setCallback(new FutureCallback<ImageView>() {
            @Override
            public void onCompleted(Exception e, ImageView target) {
                dismissProgress();
            }
        });
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
