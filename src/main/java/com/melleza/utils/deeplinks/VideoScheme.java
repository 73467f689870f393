/*
 * Handles a VIEW deep link by reading video parameters from the link's query string, checking
 * them, and starting YtActivity in a new task with them as extras; a failed check shows a toast
 * instead. The activity finishes itself at the end of onCreate in every case, so it never stays on
 * screen.
 */
package com.melleza.utils.deeplinks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.melleza.activity.YtActivity;

import app.ads.AppConfig;

public class VideoScheme extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature and fullscreen flag are set before super.onCreate, since window
        // features must be requested before any content is attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Get the Intent that started this activity
        Intent intent = getIntent();

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            String video        = data.getQueryParameter("video");
            String type         = data.getQueryParameter("type");
            String time         = data.getQueryParameter("time");
            // A missing auto defaults to the string "true" and a missing inYT to "false"; the
            // other parameters stay null when absent.
            String auto         = data.getQueryParameter("auto")!=null?data.getQueryParameter("auto"):"true";
            String inYT         = data.getQueryParameter("inYT")!=null?data.getQueryParameter("inYT"):"false";
            String dialog       = data.getQueryParameter("dialog");
            String index        = data.getQueryParameter("index");
            Intent intentData = new Intent();
            intentData.putExtra("id",video);
            intentData.putExtra("type",type);
            intentData.putExtra("video_time",time);
            //Validate Video, type
            if(video!=null && type!=null && type.matches("\\d+(?:\\.\\d+)?") && type.length()==1 && video.length()>10) {
                // Reached only when type is exactly one digit and the video id is longer than ten
                // characters: type "3" with an 11-character id passes, while "3.5" matches the
                // pattern but fails the length check.
                intentData.setClass(this, YtActivity.class);
                intentData.putExtra("auto",auto);
                intentData.putExtra("dialog",dialog);
                intentData.putExtra("index", index);
                intentData.putExtra("inYT", inYT);
                // The shared AppConfig.adsLoaded flag is cleared before the player activity is
                // started.
                AppConfig.adsLoaded = false;
                intentData.putExtra("v", video);
                intentData.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentData);
            }
            else{
                Toast.makeText(this,"Invalid Link..",Toast.LENGTH_LONG).show();
            }

        }
        finish();
    }
}
