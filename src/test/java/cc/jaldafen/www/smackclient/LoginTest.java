/*
 * Drives LoginActivity and Register against the shared service and chat server. Each test calls
 * Host.start first, so activities built afterwards bind to the running service. Results are read
 * from the latest toast and from Host.started, where null means no activity was started.
 */
package cc.jaldafen.www.smackclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void job1_loginActivityStartsAndBindsTheConnectedService() throws Exception {
        Host.start();
        // setup runs the activity through create, start and resume, so its bind and its service
        // start have happened by the next line.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(SmackService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        // LoginActivity's ServiceConn logs this in onServiceConnected
        assertEquals("连接服务器成功", ShadowLog.getLogsForTag("LoginActivity").get(0).msg);
    }

    @Test
    public void job2_logInWithTheRightPasswordOnly() throws Exception {
        Host.start();
        // Makes ann's account from another client and disconnects, so the app can log in as ann.
        Host.user("ann").disconnect();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.type(login, R.id.email, "ann");
        Host.type(login, R.id.password, "wrong");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        // A wrong password must start no activity.
        assertNull(Host.started());

        Host.type(login, R.id.password, "secret");
        // With the server stalled, even the right password fails with a no-response toast and no
        // navigation.
        Host.stalled(() -> login.findViewById(R.id.email_sign_in_button).performClick());
        assertEquals("No response from the server.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.started());

        // Once the stall ends, the same click logs in and opens MainActivity.
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("login success", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), Host.started().getComponent().getClassName());
    }

    @Test
    public void job3_registerOpensLoginWithTheNewNameAndRefusesATakenOne() throws Exception {
        Host.start();
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.register).performClick();
        Intent intent = Host.started();
        assertEquals(Register.class.getName(), intent.getComponent().getClassName());
        // Register is built from the exact intent that LoginActivity started.
        Register register = Robolectric.buildActivity(Register.class, intent).setup().get();
        Host.type(register, R.id.name, "bob");
        Host.type(register, R.id.password, "secret");
        Host.type(register, R.id.userName, "Bob Brown");
        Host.type(register, R.id.email, "bob@mail.example");
        register.findViewById(R.id.register).performClick();
        assertEquals("register success", ShadowToast.getTextOfLatestToast());
        // The login screen opened after sign-up must show the new name in its email field, taken
        // from the user extra.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, Host.started()).setup().get();
        assertEquals("bob", ((TextView) login.findViewById(R.id.email)).getText().toString());

        // The same fields again: bob is now taken, so the toast changes and nothing is started.
        register.findViewById(R.id.register).performClick();
        assertEquals("User already exists", ShadowToast.getTextOfLatestToast());
        assertNull(Host.started());

        // A fresh name under a stalled server gives the register no-response text, which differs
        // from login's by the word "the".
        Host.type(register, R.id.name, "cy");
        Host.stalled(() -> register.findViewById(R.id.register).performClick());
        assertEquals("No response from server.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.started());
    }
}
