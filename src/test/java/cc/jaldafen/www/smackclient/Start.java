/*
 * Launches the login screen under Robolectric after Host.start. It then prints the latest
 * SmackService log message, the activity title and the text of every text view inside the content
 * view.
 */
package cc.jaldafen.www.smackclient;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: Android's part done by Host, the chat-server stand-in running, LoginActivity
 * launched; it prints what the screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("SmackService");
        // log.size() - 1 throws when nothing has been logged under the tag.
        System.out.println("Service: " + log.get(log.size() - 1).msg);
        System.out.println("Screen: " + login.getTitle());
        print(login.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * Walks the view tree depth first. A TextView with empty text prints its hint instead, so
     * empty input fields still show what they ask for.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + (text.getText().length() > 0 ? text.getText() : text.getHint()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
