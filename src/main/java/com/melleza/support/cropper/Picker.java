/*
 * Lets the user crop a photo of a question, reads its text on the device with Firebase ML Kit, and
 * shows it in an editable dialog for searching. onCreate stores the class_id extra and opens the
 * cropper at once. A successful crop comes back through onActivityResult, which shows the image
 * and starts recognition; every other outcome opens the no-text dialog. onTextRecognized puts the
 * text on one line, shows the question dialog, and under the upload flag decodes a sampled bitmap
 * and schedules PendingSearch.
 */
package com.melleza.support.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.melleza.MainActivity;
import com.melleza.R;
import app.ads.UrlOpener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Picker extends AppCompatActivity {

    /**
     * Set by loadImage from a sampled decode of the cropped image; it keeps its previous value
     * when that decode throws.
     */
    Bitmap croppedBitmap;
    private int mode = 0;
    String classId = "0";
    /**
     * Text shown and edited in the question dialog; onTextRecognized fills it with the recognised
     * text flattened to one line.
     */
    String questionText = "";
    /**
     * Recognised text with its original line breaks, stored only when the upload path in
     * onTextRecognized runs.
     */
    String ocrText= "";
    private String dsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BookReader/DeepSearch/NCERT/";
    /**
     * Holds the last path segment of the last image sent to loadImage, so the same cropped file is
     * not loaded twice in a row; it starts as "0".
     */
    private String lastUploaded = "0";

    /**
     * Shown after any crop outcome other than success. The ReTake and Try Typing.. buttons go to
     * NoTextInterface and NoTextCancelInterface, and back or a tap outside simply closes the
     * dialog.
     */
    void showNoTextDialog() {
        MaterialDialog.Builder sb = new MaterialDialog.Builder(this);
        sb.title("No Text Found ");
        sb.content(R.string.main_activity_desciption);
        sb.cancelable(true);
        sb.canceledOnTouchOutside(true);
        sb.negativeText("Try Typing..");
        sb.positiveText("ReTake");
        sb.onPositive(new NoTextInterface(this));
        sb.onNegative(new NoTextCancelInterface(this));
        sb.show();
    }

    /**
     * Returns false both when the system reports no active network and when one exists but is not
     * connected.
     */
    public boolean isNetworkAvailable() {
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Opens the cropper as an activity for result. The 2:2 aspect ratio keeps the crop window
     * square, and setRequestedSize with SAMPLING asks for output near 500 by 500 pixels.
     */
    public void startCrop() {
        CropImage.ActivityBuilder image = CropImage.activity();
        image.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
        image.setActivityTitle("Crop Question");
        image.setCropShape(CropImageView.CropShape.RECTANGLE);
        image.setCropMenuCropButtonTitle("Done");
        image.setRequestedSize(500, 500, CropImageView.RequestSizeOptions.SAMPLING);
        image.setCropMenuCropButtonIcon(R.drawable.baseline_check_circle_white_36);
        image.setAutoZoomEnabled(true);
        image.setMaxZoom(12);
        image.setAllowFlipping(false);
        image.setMultiTouchEnabled(true);
        image.setShowCropOverlay(true);
        image.setBackgroundColor(Color.argb(136, 170, 104, 204));
        image.setBorderLineColor(Color.argb(255, 0, 251, 255));
        image.setBorderCornerColor(Color.argb(255, 153, 204, 0));
        image.setInitialCropWindowPaddingRatio(0.0f);
        image.setBorderLineThickness(3.0f);
        image.setBorderCornerThickness(2.0f);
        image.setAspectRatio(2, 2);
        image.setGuidelinesColor(Color.argb(255, 204, 0, 0));
        image.start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every path of the cropper's result
        // except success ends in the no-text dialog.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                ((ImageView) findViewById(R.id.quick_start_cropped_image)).setImageURI(result.getUri());
                Toast.makeText(this, "Processing Image \u2014> Text", Toast.LENGTH_LONG).show();
                // The same uri also goes to the success listener, so the recognised text stays
                // tied to this file.
                recognizeText(result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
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
        // This is null when the starting intent carries no class_id extra.
        classId = getIntent().getStringExtra("class_id");
        // Cropping starts as soon as the activity is created, before any tap.
        startCrop();
        if(MainActivity.debugMode){
            Ion.getDefault(this).configure().setLogging("ion-sample", Log.DEBUG);
        }
    }

    public void onImageSearch(View view){
        // Mode 0 lets the title read Verify Text. once questionText holds five or more characters.
        showQuestionDialog(0);
    }

    public void onSelectHelpClick(View view){
        Toast.makeText(this, "Fetching. Wait..", Toast.LENGTH_SHORT).show();
        UrlOpener.openUrl(this,"https://www.bookreader.example/help/ocr?p=com.melleza&o=android", true);
    }

    public void onSelectImageClick(View view) {
        startCrop();
    }

    private void recognizeText(Uri uri) {

        try {
            // Create firebase image from the cropped file
            FirebaseVisionImage image = FirebaseVisionImage.fromFilePath(this, uri);

            // Process the image with a firebase vision recognizer
            FirebaseVision.getInstance().getOnDeviceTextRecognizer().processImage(image).addOnSuccessListener(new TextSuccessListener(this, uri))
                    .addOnFailureListener(new TextFailureListener(this));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * doInBackground returns 1 through defaultResult, and onPostExecute does nothing with it.
     */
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

            // Posted from finally, so PendingSearch runs 100 ms later even when decoding throws.
            // Handler() binds to the looper of the calling thread.
            new Handler().postDelayed(new PendingSearch(this), 100);
        }
    }

    public Bitmap decodeSampledBitmap(Uri uri) throws FileNotFoundException, IOException {
        Bitmap bitmap = null;

        // The first pass with inJustDecodeBounds reads only the size. That consumes the stream, so
        // a second stream is opened for the real decode.
        InputStream in = getContentResolver().openInputStream(uri);
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        android.graphics.BitmapFactory.decodeStream(in, null, options);
        in.close();

        int img_height = options.outWidth;
        int img_width = options.outHeight;
        // BitmapFactory leaves the sizes at -1 when it cannot read the header, so null is
        // returned.
        if (img_height == -1 || img_width == -1) {
            return null;
        }
        // n is the larger of the two sides, whichever variable holds it.
        int n = img_height;
        if (img_width > n) {
            n = img_width;
        }
        double d =  n ;
        // Integer division gives whole factors. A 1800 by 1200 image makes n 1800 and d 4, so
        // inSampleSize 4 yields about 450 by 300; any n from 401 to 799 still gives d 1.
        if(d > 400) {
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



    void showQuestionDialog(int mode) {
        String message = "Type Question";
        // Any mode other than 1, with five or more characters of text, asks the user to verify it;
        // otherwise the title asks for typing.
        if(mode!=1 && questionText.length() >=5) {
            message = "Verify Text.";
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        builder.title(message);
        // The dialog cannot be cancelled. The typed input goes to SubmitInterface with the mode,
        // and Retake goes to DialogCancelInterface.
        builder.cancelable(false);
        builder.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        builder.input("Your Question here...", questionText, new SubmitInterface(this, mode));
        builder.positiveText("search");
        builder.negativeText("Retake");
        builder.onNegative(new DialogCancelInterface(this));
        builder.show();


    }

    private static int calculateSampleSize(double d) {
        // Rounds down to a power of two, so d 3 gives 2 and d 4 gives 4. A value below 1 floors to
        // 0, whose highest one bit is 0, so 1 is returned.
        int highestOneBit = Integer.highestOneBit((int) Math.floor(d));
        return highestOneBit == 0 ? 1 : highestOneBit;
    }

    final void onTextRecognized(com.google.firebase.ml.vision.text.FirebaseVisionText visionText, Uri uri) {

        // Carriage returns are dropped and line feeds become spaces, so "What is\r\nforce?"
        // becomes "What is force?".
        questionText = visionText.getText().replaceAll("\r","").replaceAll("\n", " ");
        // The dialog opens before any bitmap work starts.
        showQuestionDialog(0);
        if(MainActivity.debugMode) {
            Log.e("b4Upld", "" + uri);
        }
        // The upload path runs only when MainActivity.uploadOcrImage equals "true" and the file's
        // last segment differs from lastUploaded. Because the literal is on the left, a null flag
        // yields false.
        if(("true").equals(MainActivity.uploadOcrImage) && !lastUploaded.equals(uri.getLastPathSegment())) {
            lastUploaded = uri.getLastPathSegment();
            ocrText = visionText.getText();
            loadImage(uri);
        }
    }

    private Integer defaultResult(){
        int result = 1;
        return result;
    }
}
