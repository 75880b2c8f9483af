/*
 * Checks incoming chat messages. A message from the peer of the open ChatActivity goes into its
 * chat box, while one from anyone else becomes a notification whose intent opens a chat with the
 * sender. piaChatsWithRay logs the shared service in as pia once and opens a chat with ray. Other
 * users send from plain Smack connections, and the tests wait with Host.await while main-thread
 * work runs.
 */
package cc.jaldafen.www.smackclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Messages that reach the app: into the open chat, or else a notification. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

    /**
     * Read fresh on each call because the tests poll it.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static ChatActivity piaChatsWithRay() throws Exception {
        IServiceAidlInterface app = Host.start();
        // The service is shared across the JVM, so pia logs in only if she is not already online
        // on the server.
        if (!Host.server.online("pia")) {
            Host.user("pia").disconnect();
            assertEquals(200, app.login("pia", "secret").getCode());
        }
        // Builds the chat as pia, with ray's full jid and display name.
        Intent toRay = new Intent().putExtra("myname", "pia").putExtra("jid", "ray@" + Host.DOMAIN).putExtra("name", "ray");
        return Robolectric.buildActivity(ChatActivity.class, toRay).setup().get();
    }

    @Test
    public void job8_theOpenChatShowsItsFriendsMessage() throws Exception {
        ChatActivity chat = piaChatsWithRay();
        ListView box = (ListView) chat.findViewById(R.id.chatbox);
        Host.user("ray").getChatManager().createChat("pia@" + Host.DOMAIN, null).sendMessage("hi pia");
        // Waits until the box has one row; the row's text and chat_other background then mark it
        // as the peer's message.
        Host.await(() -> box.getAdapter().getCount() == 1);
        TextView shown = (TextView) box.getAdapter().getView(0, null, box);
        assertEquals("hi pia", shown.getText().toString());
        assertEquals(chat.getColor(R.color.chat_other), ((ColorDrawable) shown.getBackground()).getColor());
        // A message for the open chat must not also post a notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void job9_anotherUsersMessageIsANotificationThatOpensTheChat() throws Exception {
        ListView box = (ListView) piaChatsWithRay().findViewById(R.id.chatbox);
        // sue has no open chat, so her message must appear as a notification and not in ray's box.
        Host.user("sue").getChatManager().createChat("pia@" + Host.DOMAIN, null).sendMessage("hello from sue");
        Host.await(() -> notifications().size() == 1);
        Notification posted = notifications().getAllNotifications().get(0);
        assertEquals("New Message", shadowOf(posted).getContentTitle());
        assertEquals("hello from sue", shadowOf(posted).getContentText());
        assertEquals(0, box.getAdapter().getCount());

        Host.user("tia").getChatManager().createChat("pia@" + Host.DOMAIN, null).sendMessage("hello from tia");
        // Index 0 is read again and the test waits until its text becomes tia's, so a newer
        // message takes the place of the earlier one.
        Host.await(() -> "hello from tia".equals(shadowOf(notifications().getAllNotifications().get(0)).getContentText()));
        // The notification's content intent must carry what opens a chat with tia that already
        // holds her message.
        Intent open = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        ChatActivity tiaChat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertEquals("tia", ((TextView) tiaChat.findViewById(R.id.toUser)).getText().toString());
        ListView tiaBox = (ListView) tiaChat.findViewById(R.id.chatbox);
        assertEquals("hello from tia", ((YgMessage) tiaBox.getAdapter().getItem(0)).getBody());
    }
}
