// Stand-in for Firebase ML Vision, not served here. This build has no text-recognition model, so it reads no
// text: every image fails with that reason, through the task's failure listeners.
package com.google.firebase.ml.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

public class FirebaseVisionTextRecognizer {
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        return Tasks.forException(new UnsupportedOperationException("No on-device text recognition model in this build"));
    }
}
