package com.melleza.support.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import b.a.a.l;
import b.e.a.v;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.util.BrowserLauncher;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops a photo of a question, runs text recognition on it and lets the user edit the text before
 * searching. The image may also be loaded for upload.
 */
public class Picker extends AppCompatActivity {

    private Bitmap croppedBitmap;
    private int mode = 0;
    String classId = "0";
    String questionText = "";
    private String ocrText= "";
    private String dsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BookReader/DeepSearch/NCERT/";
    private String lastUploaded = "0";

    private void showNoTextDialog() {
        l.a_2 sb = new l.a_2(this);
        sb.d("No Text Found ");
        sb.a(R.string.main_activity_desciption);
        sb.c(true);
        sb.b(true);
        sb.b("Try Typing..");
        sb.c("ReTake");
        sb.b(new NoTextInterface(this));
        sb.a(new NoTextCancelInterface(this));
        sb.c();
    }

    public boolean isNetworkAvailable() {
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network yields false rather than an exception.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void startCrop() {
        CropImage.ActivityBuilder image = CropImage.activity();
        image.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
        image.a("Crop Question");
        image.setCropShape(CropImageView.CropShape.RECTANGLE);
        image.b("Done");
        image.setRequestedSize(500, 500, CropImageView.RequestSizeOptions.SAMPLING);
        image.d(R.drawable.baseline_check_circle_white_36);
        image.c(true);
        image.f(12);
        image.a(false);
        image.d(true);
        image.e(true);
        image.a(Color.argb(136, 170, 104, 204));
        image.b(Color.argb(255, 0, 251, 255));
        image.c(Color.argb(255, 153, 204, 0));
        image.a(0.0f);
        image.b(3.0f);
        image.c(2.0f);
        image.a(2, 2);
        image.e(Color.argb(255, 204, 0, 0));
        image.a(this);
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // 203 is the cropper's request code and 204 its error result; -1 is RESULT_OK. Every path
        // except success ends in the no-text dialog.
        if (i == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(intent);
            if (i2 == -1) {
                ((ImageView) findViewById(R.id.quick_start_cropped_image)).setImageURI(result.i());
                Toast.makeText(this, "Processing Image \u2014> Text", Toast.LENGTH_LONG).show();
                recognizeText(result.i());
            } else if (i2 == 204) {
                Toast.makeText(this, "Cropping failed: " + result.e(), Toast.LENGTH_LONG).show();
                showNoTextDialog();
                return;
            } else {
                showNoTextDialog();
            }
        } else {
            showNoTextDialog();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_picker);
        // getStringExtra returns null when the extra is absent, replacing the "0" default.
        classId = getIntent().getStringExtra("class_id");
        startCrop();
        if(MainActivity.debugMode){
            v.b(this).b().a("ion-sample", 3);
        }
    }

    public void onImageSearch(View view){
        showQuestionDialog(0);
    }

    public void onSelectHelpClick(View view){
        Toast.makeText(this, "Fetching. Wait..", Toast.LENGTH_SHORT).show();
        BrowserLauncher.openUrl(this,"https://www.bookreader.example/help/ocr?p=com.melleza&o=android", true);
    }

    public void onSelectImageClick(View view) {
        startCrop();
    }

    private void recognizeText(Uri uri) {

        try {
            // Create firebase image from the cropped file
            FirebaseVisionImage image = FirebaseVisionImage.fromFilePath(this, uri);

            // Process the image with a firebase vision recognizer
            FirebaseVision.getInstance().b().a(image).addOnSuccessListener(new TextSuccessListener(this, uri))
                    .addOnFailureListener(new TextFailureListener(this));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class PickerWorker extends AsyncTask<Object, Object, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Object... params) {

            return defaultResult();
        }

        @Override
        protected void onPostExecute(Integer integer) {

        }
    }

    private void loadImage(Uri fileUri) {
        try {
            croppedBitmap = decodeSampledBitmap(fileUri);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            // Posted from finally, so the search runs 100 ms later even when decoding failed.
            new Handler().postDelayed(new PendingSearch(this), 100);
        }
    }

    public Bitmap decodeSampledBitmap(Uri uri) throws FileNotFoundException, IOException {
        Bitmap bitmap = null;

        // The first pass reads bounds only, so the stream is reopened for the real decode.
        InputStream in = getContentResolver().openInputStream(uri);
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        android.graphics.BitmapFactory.decodeStream(in, null, options);
        in.close();

        // The two dimensions are read crosswise, but only the larger is used, so the swap has no
        // effect.
        int img_height = options.outWidth;
        int img_width = options.outHeight;
        // -1 means the bounds could not be read; the caller then gets null.
        if (img_height == -1 || img_width == -1) {
            return null;
        }
        int n = img_height;
        if (img_width > n) {
            n = img_width;
        }
        double d =  n ;
        if(d > 400) {
            // Integer division truncates: 1300 gives 3 and 800 gives 2. Sizes up to 400 use 1.
            d = n / 400;
        }
        else{
            d = 1;
        }
        options = new android.graphics.BitmapFactory.Options();
        options.inSampleSize = calculateSampleSize(d);
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        in = getContentResolver().openInputStream(uri);
        bitmap = android.graphics.BitmapFactory.decodeStream(in, null, options);
        in.close();

        return bitmap;
    }



    private void showQuestionDialog(int mode) {
        String message = "Type Question";
        // Mode 1 always asks to type. Otherwise, recognized text of at least 5 characters asks for
        // verification.
        if(mode!=1 && questionText.length() >=5) {
            message = "Verify Text.";
        }
        l.a_2 builder = new l.a_2(this);

        builder.d(message);
        builder.c(false);
        builder.b(131073);
        builder.a("Your Question here...", questionText, new SubmitInterface(this, mode));
        builder.c("search");
        builder.b("Retake");
        builder.a(new DialogCancelInterface(this));
        builder.c();


    }

    private static int calculateSampleSize(double d) {
        // Rounds down to a power of two, with a minimum of 1. For example, 3.0 gives 2 and 0.5
        // gives 1.
        int highestOneBit = Integer.highestOneBit((int) Math.floor(d));
        return highestOneBit == 0 ? 1 : highestOneBit;
    }

    final void onTextRecognized(com.google.firebase.ml.vision.i.b_2 element, Uri uri) {

        // Carriage returns are dropped and newlines become spaces so the question reads as one
        // line. The raw text is kept in ocrText.
        questionText = element.a().replaceAll("\r","").replaceAll("\n", " ");
        showQuestionDialog(0);
        if(MainActivity.debugMode) {
            Log.e("b4Upld", "" + uri);
        }
        // Loads only when the flag string is "true" and this crop differs from the last one
        // loaded, so the same file is not loaded twice. lastUploaded starts as "0".
        if(("true").equals(MainActivity.uploadOcrImage) && !lastUploaded.equals(uri.getLastPathSegment())) {
            lastUploaded = uri.getLastPathSegment();
            ocrText = element.a();
            loadImage(uri);
        }
    }

    private Integer defaultResult(){
        int result = 1;
        return result;
    }
}
