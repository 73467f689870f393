/*
 * Runs once the crop has been decoded. It reads the picker's croppedBitmap and writes it as a JPEG
 * into the picker's cache directory. It then posts that file through Ion as a multipart upload,
 * together with the device id, the class id and the recognized text. The reply is only logged, and
 * only when MainActivity.debugMode is on.
 */
package com.melleza.support.cropper;

import android.graphics.Bitmap;
import android.util.Log;

import com.koushikdutta.ion.Ion;
import com.melleza.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.ads.AppUtil;

/**
 * Uploads the loaded crop with the text read from it to the Q&A search, once the image has been decoded.
 * Nothing is sent when the image could not be decoded.
 */
class PendingSearch implements Runnable {
    private final Picker picker;

    PendingSearch(Picker picker) {
        this.picker = picker;
    }

    @Override
    public void run() {
        Bitmap bitmap = picker.croppedBitmap;
        if (bitmap == null) {
            return;
        }
        // The name is fixed, so each run overwrites the file left by the one before.
        File file = new File(picker.getCacheDir(), "ocr_upload.jpg");
        // try-with-resources closes the stream before the upload starts, so Ion reads a fully
        // written file. A write failure returns here and nothing is sent.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e("Picker", "Could not write the crop", e);
            return;
        }
        Ion.with(picker)
                .load("https://www.bookreader.example/epub/ncert/search?show=qa&utm=com.melleza.ocr")
                .setMultipartParameter("d", AppUtil.getDeviceId(picker, false))
                .setMultipartParameter("c", String.valueOf(picker.classId))
                .setMultipartParameter("q", picker.ocrText)
                .setMultipartFile("image", "image/jpeg", file)
                .asString()
                .setCallback((e, result) -> {
                    if (MainActivity.debugMode) {
                        Log.e("afterUpld", e == null ? "" + result : "" + e);
                    }
                });
    }
}
