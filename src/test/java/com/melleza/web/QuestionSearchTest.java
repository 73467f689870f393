/*
 * Tests the two routes by which a question reaches the Q&A search: typing it in CameraAlt's
 * dialog, and cropping a photo in Picker that yields no text and falls back to typing. Both routes
 * must start WebViewBrowser with a url extra whose path is /epub/ncert/search. The query must
 * carry the question as q and the class as c, plus the device id as d in the typed case. A shadow
 * on ImageView lets the cropper show the picked file, and a temporary folder holds the generated
 * photo.
 */
package com.melleza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melleza.R;
import com.melleza.activity.CameraAlt;
import com.melleza.support.cropper.Picker;
import com.melleza.utils.WebViewBrowser;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.ads.AppUtil;

@RunWith(RobolectricTestRunner.class)
public class QuestionSearchTest {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void typedQuestionOpensTheQaSearchInTheBrowser() {
        // class_id is an int here and a String in the photo test; both must appear as c in the
        // URL.
        CameraAlt activity = Robolectric.buildActivity(CameraAlt.class, new Intent().putExtra("class_id", 10)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty submit must show a toast, keep the dialog open and start nothing.
        dialog.findViewById(R.id.bt_submit).performClick();
        assertEquals("Please Type question for answer.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) dialog.findViewById(R.id.et_post)).setText("  What is refraction & why?  ");
        dialog.findViewById(R.id.bt_submit).performClick();
        assertTrue(activity.isFinishing());
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewBrowser.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("showAd", false));
        Uri url = Uri.parse(search.getStringExtra("url"));
        assertEquals("/epub/ncert/search", url.getPath());
        assertEquals("What is refraction & why?", url.getQueryParameter("q"));
        assertEquals("10", url.getQueryParameter("c"));
        assertEquals(AppUtil.getDeviceId(activity, false), url.getQueryParameter("d"));

        // Feeding the same intent to WebViewBrowser confirms that it loads exactly the url extra.
        WebViewBrowser browser = Robolectric.buildActivity(WebViewBrowser.class, search).setup().get();
        assertEquals(url.toString(), shadowOf((android.webkit.WebView) browser.findViewById(R.id.webViewBrowser)).getLastLoadedUrl());
    }

    /** Robolectric's ImageDecoder can't read the file descriptor that ImageView.setImageURI hands it: decode the file. */
    @Implements(ImageView.class)
    public static class FileImageView extends org.robolectric.shadows.ShadowView {
        /**
         * Robolectric injects the ImageView that this shadow stands behind.
         */
        @RealObject
        private ImageView view;

        @Implementation
        protected void setImageURI(Uri uri) {
            // Decoding from uri.getPath() works only for file URIs, which is what the test hands
            // the cropper.
            view.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    @Test
    @Config(shadows = FileImageView.class)
    public void croppedPhotoWithNoReadableTextFallsBackToTypingTheQuestion() throws Exception {
        // Picker starts the cropper for a result as soon as it is set up, with CropImage's request
        // code.
        Picker picker = Robolectric.buildActivity(Picker.class, new Intent().putExtra("class_id", "9")).setup().get();
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);

        // A blank 1200 by 800 PNG, so the crop contains nothing readable.
        File photo = folder.newFile("question.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper asks for an image; answering RESULT_OK with the photo's file URI lets it
        // crop and finish.
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent result = shadowOf(cropper).getResultIntent();
        Uri cropped = CropImage.getActivityResult(result).getUri();
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        // The crop comes back square and at most 500 pixels per side.
        assertEquals(square.getWidth(), square.getHeight());
        assertTrue(square.getWidth() <= 500);

        // Handing the crop result to Picker with the original request intent leads to the No Text
        // Found dialog for this blank image.
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        MaterialDialog noText = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Text Found ", noText.getTitleView().getText().toString());
        // Its negative button opens the Type Question dialog, whose positive button starts the
        // search.
        noText.getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        MaterialDialog typing = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Type Question", typing.getTitleView().getText().toString());
        typing.getInputEditText().setText("Define power of a lens");
        typing.getActionButton(DialogAction.POSITIVE).performClick();
        Intent search = shadowOf(picker).getNextStartedActivity();
        assertEquals(WebViewBrowser.class.getName(), search.getComponent().getClassName());
        Uri url = Uri.parse(search.getStringExtra("url"));
        assertEquals("Define power of a lens", url.getQueryParameter("q"));
        assertEquals("9", url.getQueryParameter("c"));
        // Unlike CameraAlt, Picker stays open after starting the search.
        assertFalse(picker.isFinishing());
    }
}
