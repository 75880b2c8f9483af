/*
 * Stand-in for the Android support library's AppCompatActivity, served only as an AAR that Maven puts on no class path:
 * a plain Activity, as the app's screens use nothing of it beyond that.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the support library's class, this adds nothing to Activity: it has no getSupportActionBar
 * and no fragment support.
 */
public class AppCompatActivity extends Activity {
}
