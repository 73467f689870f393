package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompat base of the app's screens; each screen's theme is set in the manifest.
 */
public class BaseActivity extends AppCompatActivity {
}
