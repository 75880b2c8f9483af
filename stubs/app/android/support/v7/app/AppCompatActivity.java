/*
 * Stand-in for the Android support library's AppCompatActivity, which no registry here serves:
 * a plain Activity, as the app's screens use nothing of it beyond that.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
