/*
 * Checks the login path when the service could not reach a chat server. Only the service is
 * started, not ChatServer, so Host.startService waits for the connect failure log. Any credentials
 * followed by a sign-in click must then toast that the server is not connected.
 */
package cc.jaldafen.www.smackclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** No chat server runs in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class NoServerTest {

    @Test
    public void job2_loginWithoutAServerSaysSo() throws Exception {
        Host.startService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.type(login, R.id.email, "ann");
        Host.type(login, R.id.password, "secret");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("Server not connected", ShadowToast.getTextOfLatestToast());
    }
}
