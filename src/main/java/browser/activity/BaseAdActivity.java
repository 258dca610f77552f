package browser.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens that may show ads; the app-open ads are shown by AppOpenManager.
 */
public class BaseAdActivity extends AppCompatActivity {
}
