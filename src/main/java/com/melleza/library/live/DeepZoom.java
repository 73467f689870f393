/*
 * Shows one image full-screen in a zoomable view and picks its source from the intent extras.
 * onCreate reads the URL, title and subfolder, and takes a file name from the decoded URL path. If
 * the target path stays inside the media directory and AppUtil.ensureFileOrDir accepts it as a
 * file, that file is decoded. Otherwise, URLs containing "firebasestorage" are downloaded to that
 * path, and any other URL is decoded straight into the view. All three routes share one progress
 * dialog, which showProgress creates and dismissProgress closes unless the activity is already
 * destroyed.
 */
package com.melleza.library.live;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.ion.Ion;

import com.github.chrisbanes.photoview.PhotoView;
import com.koushikdutta.async.future.Future;
import com.melleza.MainActivity;
import com.melleza.R;
import app.ads.AppUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public class DeepZoom extends AppCompatActivity {
    String imageUrl = "";
    /**
     * Kept as the name when the decoded URL cannot be parsed as a URI.
     */
    String fileName = "lumora.jpg";
    String filePath = "";
    private String title = "Cover Image";
    PhotoView photoView;
    private Boolean initialFirebaseFlag = false;
    /**
     * Set only when the URL contains "firebasestorage"; it selects the download-to-disk branch in
     * onCreate.
     */
    private Boolean isFirebaseImage = initialFirebaseFlag;

    ProgressDialog progressDialog = null;
    //Download Photo variables

    Future<File> loadFuture;

    /**
     * Root for stored images; filePath from the intent and fileName are appended to it.
     */
    String mediaDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Lumora/Messenger/Media/Lumora Images";

    /**
     * onDestroy also calls this, so the isDestroyed guard keeps a dismiss from running against a
     * torn-down window.
     */
    final void dismissProgress() {
        if (isDestroyed())
            return;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

    }

    /**
     * Cancels the pending download and clears the reference, so a later non-null check in onCreate
     * skips it, then closes the dialog.
     */
    final void cancelLoad() {
        loadFuture.cancel();
        loadFuture = null;
        dismissProgress();
    }

    /**
     * Canonical paths resolve ".." segments and links, so a filePath such as "/../x" that leaves
     * mediaDirectory yields false. Appending the separator also rejects a sibling such as "Lumora
     * Images2". Any IOException counts as outside.
     */
    private boolean isInsideMediaDirectory(File file) {
        try {
            String base = new File(mediaDirectory).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the dialog once and reuses it; neither touch nor back can cancel it, so only
     * dismissProgress closes it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Fetching...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Returns true only when there is an active connected network, showing a toast otherwise; a
     * null NetworkInfo counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

        if (!isConnected) {
            Toast.makeText(this, "No Internet", Toast.LENGTH_SHORT).show();
        }

        boolean isAvailable = false;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
            isAvailable = true;

        return isAvailable;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pairs the back navigation with the slide-down exit animation.
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_zoom);

        Intent i = getIntent();

        imageUrl = i.getStringExtra("imgSrc");

        title = i.getStringExtra("title");

        filePath = i.getStringExtra("filePath");

        if(MainActivity.isDebug) Log.e("loading..", imageUrl);

        // Decoded copy of the URL, used to get the file name
        String decodeUrl = imageUrl;

        // The decoded text feeds the URI parse below; if it then holds a character a URI rejects,
        // such as a space, the parse fails and fileName keeps its default.
        try {
            decodeUrl = URLDecoder.decode(decodeUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Rewrite the size markers in googleusercontent photo URLs
        if (imageUrl.contains("googleusercontent") && imageUrl.contains("googleusercontent")) {
            imageUrl = imageUrl.replace("-c/photo.jpg", "9-c/photo.jpg");
        }

        if (imageUrl.contains("=s1") && imageUrl.contains("-c")) {
            // Only URLs containing both "=s1" and "-c" are rewritten, and replace changes every
            // match, so "=s120-c" becomes "=s920-c".
            imageUrl = imageUrl.replace("=s1", "=s9");
        }

        try {
            URI uri = new URI(decodeUrl);
            final String path = uri.getPath();
            // Takes the text after the last slash, so path "/o/pics/cat.jpg" gives "cat.jpg", and
            // a path ending in "/" gives an empty name.
            fileName = path.substring(path.lastIndexOf('/') + 1);
            if (imageUrl.contains("firebasestorage")) {
                isFirebaseImage = true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        photoView = findViewById(R.id.photo_view);

        photoView.setBackgroundColor(Color.parseColor("#000000"));
        photoView.setMaximumScale(5);

        // Shown before any branch so Ion can drive it through progressDialog(...).
        showProgress();

        // Computed once and required by both the local and download branches, so a path escaping
        // the media directory always falls through to loading the remote URL.
        boolean insideMedia = isInsideMediaDirectory(new File(mediaDirectory + filePath + "/" + fileName));

        if (insideMedia && AppUtil.ensureFileOrDir(mediaDirectory + filePath + "/" + fileName,
                "file", false, false)) {
            // Image loading

                    com.koushikdutta.ion.builder.LoadBuilder<com.koushikdutta.ion.builder.Builders.Any.B> loadBuilder = Ion
                            .with(this);

                    loadBuilder.load(mediaDirectory + filePath + "/" + fileName)
                            .progressDialog(progressDialog)
                            .noCache()
                            .followRedirect(true)
                            .withBitmap()
                            .deepZoom()
                            .intoImageView(photoView)
                            .setCallback(new PhotoLoadListener(this));


        } else if (isFirebaseImage && insideMedia) {

            // Prepares the subfolder before Ion writes the file into it.
            AppUtil.ensureFileOrDir(mediaDirectory + filePath + "/","dir",true,false);

            // An earlier download still running is cancelled before a new one replaces loadFuture.
            if (loadFuture != null && !loadFuture.isCancelled()) {
                cancelLoad();
            }

            com.koushikdutta.ion.builder.LoadBuilder<com.koushikdutta.ion.builder.Builders.Any.B> loadBuilder = Ion
                    .with(this);

            // The written file's result goes to FileLoadListener; unlike the other branches, this
            // chain puts nothing into photoView itself.
            loadFuture = loadBuilder.load(imageUrl)
                    .followRedirect(true)
                    .noCache()
                    .progressDialog(progressDialog)
                    .write(new File(mediaDirectory + filePath + "/" + fileName))
                    .done(new FileLoadListener(this));

        } else {

            com.koushikdutta.ion.builder.LoadBuilder<com.koushikdutta.ion.builder.Builders.Any.B> loadBuilder = Ion
                    .with(this);

                    // Fallback: decodes the remote image directly with deep zoom and no cache.
                    loadBuilder.load(imageUrl)
                    .progressDialog(progressDialog)
                    .noCache()
                    .followRedirect(true)
                    .withBitmap()
                    .deepZoom()
                    .intoImageView(photoView)
                    .setCallback(new UrlLoadListener(this));


        }

    }

    @Override
    protected void onDestroy() {
        // Closes the dialog before the window goes away.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
