/*
 * Shows one image full screen in a pinch-zoomable PhotoView, with screenshots blocked. It takes
 * the "imgSrc", "title" and "filePath" extras, rewrites size markers in some image URLs, and takes
 * the local file name from the decoded URL path. A copy already under mediaDir/filePath is loaded
 * from disk. Otherwise, flagged URLs are first downloaded into that file and then shown, and
 * anything else is loaded straight from the URL. One shared ProgressDialog is shown before loading
 * starts and closed in every completion callback.
 */
package com.melleza.activity.chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import com.github.chrisbanes.photoview.PhotoView;
import com.melleza.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import com.koushikdutta.ion.Ion;

import app.ads.AppConfig;
import app.ads.AppUtil;

public class DeepZoom extends AppCompatActivity {

    PhotoView photoView;

    /**
     * The fileName default is kept when the URL cannot be parsed.
     */
    private String imageUrl = "", fileName = "lumora.jpg", filePath = "", title = "Cover Image";
    private Boolean defaultShouldDownload = false;
    private Boolean shouldDownload = defaultShouldDownload;
    ProgressDialog progressDialog = null;
    private String mediaDir;
    private Future<File> downloadTask;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of this window.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_deep_zoom);

        // Local copies live at mediaDir + filePath + "/" + fileName.
        mediaDir = this.getExternalFilesDir("Lumora").toString() + "/Messenger/Media/";

        Intent i = getIntent();
        imageUrl = i.getStringExtra("imgSrc");
        title = i.getStringExtra("title");
        filePath = i.getStringExtra(("filePath"));

        if (AppConfig.adsEnabled) {
            Log.e("loading..", imageUrl);
        }

        // The decoded copy is used only to work out the file name, while imageUrl stays encoded
        // for network loads.
        String decodedImageUrl = imageUrl;
        try {
            decodedImageUrl = URLDecoder.decode(decodedImageUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // For these URLs, when both "=s" and "-c" appear, every "=s" gains a 6, so "=s96-c"
        // becomes "=s696-c". Otherwise "-c/photo.jpg" gains a 9 just before it.
        if ((imageUrl.contains("googleusercontent")) && (imageUrl.contains("googleusercontent"))) {
            if ((imageUrl.contains("=s")) && (imageUrl.contains("-c"))) {
                imageUrl = imageUrl.replace("=s", "=s6");
            } else {
                imageUrl = imageUrl.replace("-c/photo.jpg", "9-c/photo.jpg");
            }
        }

        // Runs after the rewrite above, so "=s120-c" becomes "=s920-c", while an already rewritten
        // "=s696-c" is left unchanged.
        if ((imageUrl.contains("=s1")) && (imageUrl.contains("-c"))) {
            imageUrl = imageUrl.replace("=s1", "=s9");
        }

        try {
            URI uri = new URI(decodedImageUrl);
            String path = uri.getPath();
            // The last path segment becomes the file name, so ".../a/pic.jpg" gives "pic.jpg".
            fileName = path.substring(path.lastIndexOf('/') + 1);
            if (imageUrl.contains("firebasestorage")) {
                shouldDownload = true;
            }
            // This check runs after the firebasestorage one, so a URL containing both strings is
            // not downloaded.
            if (imageUrl.contains("oto")) {
                shouldDownload = false;
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        photoView = (PhotoView) findViewById(R.id.photo_view);
        photoView.setBackgroundColor(Color.parseColor("#000000"));
        photoView.setMaximumScale(5);

        // show progress dialog
        showProgressDialog();

        // Both local-file branches require the resolved path to stay under mediaDir. Any path that
        // resolves elsewhere falls through to a direct URL load.
        boolean inMediaDir = isInsideMediaDir(mediaDir + filePath + "/" + fileName);

        // When ensureFileOrDir returns true for the target file, the copy on disk is shown and no
        // network request is made.
        if (inMediaDir && AppUtil.ensureFileOrDir(mediaDir + filePath + "/" + fileName, "file", false, false)) {
            Log.e("Zoom", "IF DONE");
            Ion.with(this).load(mediaDir + filePath + "/" + fileName).progressDialog(progressDialog).noCache().followRedirect(true).withBitmap()
                    .deepZoom().intoImageView(photoView).setCallback(new FutureCallback<ImageView>() {
                @Override
                public void onCompleted(Exception e, ImageView imageView) {
                    dismissProgressDialog();
                }
            });

        } else if (inMediaDir && shouldDownload) {
            Log.e("Zoom", "ELSE IF DONE");
            // ensureFileOrDir is called with "dir" on the target folder before Ion writes the file
            // into it.
            AppUtil.ensureFileOrDir(mediaDir + filePath + "/", "dir", false, true);
            if (downloadTask != null && !downloadTask.isCancelled()) {
                cancelDownloadTask();
            }
            // Downloads into the local file and then shows it from disk. If the download fails, it
            // shows a toast and retries straight from the URL when a network is available. With no
            // network it only closes the dialog.
            Ion.with(this).load(imageUrl).followRedirect(true).noCache().progressDialog(progressDialog).write(new File(mediaDir + filePath + "/" + fileName)).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    // download cancel
                    if ((downloadTask != null) && (!downloadTask.isCancelled())) {
                        cancelDownloadTask();
                    }
                    if (e == null) {
                        Ion.with(DeepZoom.this).load(mediaDir + filePath + "/" + fileName).progressDialog(progressDialog).noCache().followRedirect(true).withBitmap()
                                .deepZoom().intoImageView(photoView).setCallback(new FutureCallback<ImageView>() {
                            @Override
                            public void onCompleted(Exception e, ImageView imageView) {
                                dismissProgressDialog();
                            }
                        });
                    } else {
                        Toast.makeText(DeepZoom.this, "Image Download Failed", Toast.LENGTH_SHORT).show();
                        // reloading
                        if (isNetworkAvailable()) {
                            Ion.with(DeepZoom.this).load(imageUrl).progressDialog(progressDialog).noCache().followRedirect(true).withBitmap()
                                    .deepZoom().intoImageView(photoView).setCallback(new FutureCallback<ImageView>() {
                                @Override
                                public void onCompleted(Exception e, ImageView imageView) {
                                    dismissProgressDialog();
                                }
                            });
                        } else {
                            dismissProgressDialog();
                        }
                    }
                }
            });
        } else {
            if (AppConfig.adsEnabled) {
                Log.e("Zoom", "ELSE DONE");
            }

            // Used when the path leaves mediaDir, when no local copy is available, or when the URL
            // was not flagged for download. Nothing is written to disk here.
            Ion.with(this).load(imageUrl).progressDialog(progressDialog).noCache().followRedirect(true).withBitmap()
                    .deepZoom().intoImageView(photoView).setCallback(new FutureCallback<ImageView>() {
                @Override
                public void onCompleted(Exception e, ImageView imageView) {
                    dismissProgressDialog();
                }
            });
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Skips the dismiss once the activity is destroyed, so a late Ion callback does not touch the
     * dialog's window.
     */
    private void dismissProgressDialog() {
        if (!isDestroyed()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator stops a sibling folder such as "MediaX" from matching "Media". An IOException
     * counts as outside.
     */
    private boolean isInsideMediaDir(String path) {
        try {
            String base = new File(mediaDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cancels the task, clears the reference and closes the dialog.
     */
    private void cancelDownloadTask() {
        downloadTask.cancel();
        downloadTask = null;
        dismissProgressDialog();
    }

    /**
     * Creates the dialog only once and reuses it afterwards. It cannot be cancelled by back or an
     * outside touch, so it stays up until a callback dismisses it. Its horizontal bar is the one
     * Ion's progressDialog() updates.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(DeepZoom.this);
            progressDialog.setTitle("Fetching...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Shows a "No Internet" toast whenever it reports false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            Toast.makeText(this, "No Internet", Toast.LENGTH_SHORT).show();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
