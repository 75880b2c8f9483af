/*
 * Test harness shared by every Robolectric test in the JVM: one ChatServer on port 5222 and one
 * SmackService binder, both created lazily and kept in static fields. start and startService
 * register the binder for the app's bind intent, so activities built afterwards connect to it.
 * await polls while draining the main looper, and stalled runs a call with the server locked and a
 * short reply timeout. user opens plain Smack clients as other people; type and started stand in
 * for typing and for reading the next started activity.
 */
package cc.jaldafen.www.smackclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;
import chatserver.ChatServer;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Android's part in starting the app, which Robolectric leaves out: it creates SmackService and runs
 * its onCreate and onStartCommand as Android does when LoginActivity starts it, and hands the
 * service's binder to every bindService of the action android.intent.action.SMACK_CLIENT_SERVICE.
 * SmackService keeps its connection in static fields, so one service serves the whole JVM.
 */
public final class Host {

    /**
     * Every jid in the tests is name@DOMAIN, and user() connects to this host on port 5222.
     */
    public static final String DOMAIN = "chat-server.example";
    public static ChatServer server;
    /**
     * Created once by startService and reused afterwards, so the service's onCreate and
     * onStartCommand run once per JVM.
     */
    private static IBinder binder;

    private Host() {
    }

    /** Starts the chat-server stand-in (once) and the service, and binds the service for this test's app. */
    public static IServiceAidlInterface start() throws Exception {
        // Only one server is made, on the port that user() and the service connect to.
        if (server == null) {
            server = new ChatServer(5222);
        }
        return startService();
    }

    public static IServiceAidlInterface startService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (binder == null) {
            // setupService creates the service and runs onCreate; onStartCommand is then called by
            // hand with start id 1, as Android would after startService.
            SmackService service = Robolectric.setupService(SmackService.class);
            service.onStartCommand(new Intent(app, SmackService.class), 0, 1);
            binder = service.onBind(new Intent());
            // Blocks until the service logs either the domain or its connect failure message, so
            // tests begin only after the connection attempt has settled either way.
            await(() -> ShadowLog.getLogsForTag("SmackService").stream()
                    .anyMatch(l -> l.msg.equals(DOMAIN) || l.msg.equals("Unable to connect to server")));
        }
        // The intent matches what the activities build, action plus package, so the shadow hands
        // this binder to their bindService calls. It is registered on every call because
        // Robolectric resets the application between tests.
        Intent bind = new Intent("android.intent.action.SMACK_CLIENT_SERVICE").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SmackService.class), binder);
        return IServiceAidlInterface.Stub.asInterface(binder);
    }

    /** Waits for the condition, running meanwhile what other threads posted to the main thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds. Each round sleeps, then runs tasks posted
        // to the main looper, such as service callbacks that update views.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met during the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Makes the call while the chat server answers nothing, and the service waits 300 ms for an answer. */
    public static <T> T stalled(Callable<T> call) throws Exception {
        // The old timeout is saved and restored in finally, so a failing call does not leave 300
        // ms in place for later tests.
        int timeout = SmackConfiguration.getPacketReplyTimeout();
        SmackConfiguration.setPacketReplyTimeout(300);
        try {
            // The call runs entirely while this thread holds the server object's monitor; the lock
            // is released when the call returns or throws.
            synchronized (server) {
                return call.call();
            }
        } finally {
            SmackConfiguration.setPacketReplyTimeout(timeout);
        }
    }

    /** Types the text into the activity's view, as a user would. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The activity that the app started last. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Another user's own client: a plain Smack connection that registers and logs in. */
    public static XMPPConnection user(String name) throws XMPPException {
        ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222);
        // SASL and encryption are both off, so the connection logs in without either.
        config.setSASLAuthenticationEnabled(false);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        // Registers the account with the fixed password secret before logging in; tests later log
        // the service in under the same name with that password.
        connection.getAccountManager().createAccount(name, "secret");
        connection.login(name, "secret");
        return connection;
    }
}
