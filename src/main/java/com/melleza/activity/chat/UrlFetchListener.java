package com.melleza.activity.chat;

import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import app.ads.AppUtil;

class UrlFetchListener implements OnCompleteListener {
    final UploadCompleteListener uploadListener;

    UrlFetchListener(UploadCompleteListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public void onComplete(@NonNull Task task) {
        if (task.isSuccessful()) {
            // The full thumbnail URL is kept locally for FirestoreSuccessListener, which uses it
            // as the Auth photo URI.
            String downloadUrl = ((Uri)task.getResult()).toString();
            // thumbUc is first set to the full URL and then replaced by its getUrlParam result.
            // originalUc, which holds the full URL from UploadCompleteListener, gets the same
            // treatment, so neither field holds a full URL afterwards.
            SettingsActivity.setThumbUrl(this.uploadListener.activity, ((Uri)task.getResult()).toString());
            SettingsActivity.setThumbUrl(this.uploadListener.activity,
                    AppUtil.getUrlParam(SettingsActivity.getThumbUrl(this.uploadListener.activity), "token"));
            SettingsActivity.setOriginalUrl(this.uploadListener.activity,
                    AppUtil.getUrlParam(SettingsActivity.getOriginalUrl(this.uploadListener.activity), "token"));
            SettingsActivity.saveUserPhoto(this.uploadListener.activity,
                    uploadListener.baseName + "." + uploadListener.extension,
                    SettingsActivity.getThumbUrl(this.uploadListener.activity));
            HashMap<String, Object> m_map = new HashMap();
            m_map.put("X", SettingsActivity.getOriginalUrl(this.uploadListener.activity));
            m_map.put("I", SettingsActivity.getThumbUrl(this.uploadListener.activity));
            // R gets the local file name, for example "1234567890123.jpg", without the uid prefix
            // that the Storage object names carry.
            m_map.put("R", uploadListener.baseName + "." + uploadListener.extension);
            // Only these three children are changed; the node's other children are left as they
            // are.
            SettingsActivity.getUsersRef(this.uploadListener.activity).updateChildren(new HashMap(m_map))
                    .addOnSuccessListener(new FirestoreSuccessListener(this, downloadUrl))
                    .addOnFailureListener(new FirestoreFailureListener(this));
        } else {
            Toast.makeText(this.uploadListener.activity, "Failed to send image. Try again", Toast.LENGTH_SHORT).show();
        }

    }
}
