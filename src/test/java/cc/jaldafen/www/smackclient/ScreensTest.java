/*
 * Drives the screens after login against the shared service: the friend list in MainActivity,
 * search in AddActivity, UserInfo, sending in ChatActivity, and UserDetailsActivity. joe() logs
 * the service in as joe once per JVM, after saving joe's vCard from a plain client. Each test then
 * creates its own other users by name. Lists are checked through click, which lays out the rows
 * and clicks the one whose jid text matches.
 */
package cc.jaldafen.www.smackclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screens after login; the app is logged in as joe, whose vCard joe saved from another client. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * joe's full jid, used to look joe up in other users' rosters.
     */
    private static final String JOE = "joe@" + Host.DOMAIN;

    private static IServiceAidlInterface joe() throws Exception {
        IServiceAidlInterface app = Host.start();
        // Skips the setup when joe is already online, since the service and the server live for
        // the whole JVM.
        if (!Host.server.online("joe")) {
            XMPPConnection other = Host.user("joe");
            // The vCard is saved from joe's own session before the app logs in, so the details
            // screen later finds Joe Jones.
            save(other, "Joe", "Jones");
            other.disconnect();
            assertEquals(200, app.login("joe", "secret").getCode());
        }
        return app;
    }

    /**
     * Nickname and first name both get first; for example, joe's card holds Joe, Joe and Jones.
     */
    private static void save(XMPPConnection connection, String first, String last) throws Exception {
        VCard card = new VCard();
        card.setNickName(first);
        card.setFirstName(first);
        card.setLastName(last);
        card.save(connection);
    }

    private static ChatActivity chatWith(String friend) {
        Intent intent = new Intent().putExtra("myname", "joe").putExtra("jid", friend + "@" + Host.DOMAIN).putExtra("name", friend);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static View click(ListView list, String jid) {
        // populateItems creates child views for the adapter rows, which a list that was never laid
        // out on screen would not have.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.jid)).getText().toString().equals(jid)) {
                // Clicks the position found and returns the row, so the caller can check its other
                // fields.
                shadowOf(list).performItemClick(i);
                return list.getChildAt(i);
            }
        }
        // Fails the test when no row shows the jid.
        throw new AssertionError(jid + " is not listed");
    }

    @Test
    public void job4_friendsListShowsTheRosterAndOpensAChat() throws Exception {
        IServiceAidlInterface app = joe();
        // kim only needs an account; the connection is left open.
        Host.user("kim");
        // addFriend with a bare name and null as the last argument must still report 200.
        assertEquals(200, app.addFriend("kim", "kim", null).getCode());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's title is the logged-in user's name.
        assertEquals("joe", main.getTitle());
        View row = click((ListView) main.findViewById(R.id.friends), "kim@" + Host.DOMAIN);
        assertEquals("kim", ((TextView) row.findViewById(R.id.name)).getText().toString());
        Intent chat = Host.started();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("kim@" + Host.DOMAIN, chat.getStringExtra("jid"));
        // The chat intent carries the friend's jid, and joe's own name under myname.
        assertEquals("joe", chat.getStringExtra("myname"));
    }

    @Test
    public void job5_searchFindsUsersByPartOfTheirName() throws Exception {
        IServiceAidlInterface app = joe();
        Host.user("lee");
        // The service call and the screen's search must each find exactly lee for the fragment le.
        assertEquals(1, app.searchUser("le", true, false, false).size());
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        Host.type(add, R.id.content, "le");
        add.findViewById(R.id.search).performClick();
        ListView users = (ListView) add.findViewById(R.id.users);
        assertEquals(1, users.getAdapter().getCount());
        // Clicking the single row must open UserInfo for lee's jid.
        click(users, "lee@" + Host.DOMAIN);
        Intent info = Host.started();
        assertEquals(UserInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("lee@" + Host.DOMAIN, info.getStringExtra("jid"));
    }

    @Test
    public void job6_userInfoShowsTheVCardAndAddsTheFriend() throws Exception {
        IServiceAidlInterface app = joe();
        XMPPConnection dora = Host.user("dora");
        // dora's vCard is saved from her own client before UserInfo opens, so the screen can show
        // it as soon as it binds.
        save(dora, "Dora", "Dee");
        UserInfo info = Robolectric.buildActivity(UserInfo.class, new Intent().putExtra("jid", "dora@" + Host.DOMAIN)).setup().get();
        assertEquals("Dora\nDora Dee", ((TextView) info.findViewById(R.id.vcard)).getText().toString());
        info.findViewById(R.id.add).performClick();
        // The toast joins add, the jid and success, with no space after the jid.
        assertEquals("add dora@" + Host.DOMAIN + "success", ShadowToast.getTextOfLatestToast());
        // Waits until joe appears in dora's roster, then checks that dora is also in the service's
        // roster list.
        Host.await(() -> dora.getRoster().getEntry(JOE) != null);
        boolean listed = false;
        for (Object friend : app.getRoster()) {
            listed |= ("dora@" + Host.DOMAIN).equals(((YgUser) friend).getJid());
        }
        assertTrue(listed);
    }

    @Test
    public void job7_chatSendsTheTypedTextAndShowsIt() throws Exception {
        joe();
        XMPPConnection max = Host.user("max");
        // Collects every message stanza that reaches max, so the test can read what the chat sent.
        PacketCollector inbox = max.createPacketCollector(new PacketTypeFilter(Message.class));
        ChatActivity chat = chatWith("max");
        Host.type(chat, R.id.content, "hello max");
        chat.findViewById(R.id.send).performClick();
        // Waits up to 5 seconds for max to receive the typed text.
        assertEquals("hello max", ((Message) inbox.nextResult(5000)).getBody());
        ListView box = (ListView) chat.findViewById(R.id.chatbox);
        assertEquals(1, box.getAdapter().getCount());
        View mine = box.getAdapter().getView(0, null, box);
        assertEquals("hello max", ((TextView) mine.findViewById(R.id.chat)).getText().toString());
        // The sent row shows the text on the chat_mine background, unlike the chat_other
        // background of received rows.
        assertEquals(chat.getColor(R.color.chat_mine), ((ColorDrawable) mine.getBackground()).getColor());

        // A second click with nothing newly typed must add no row and send nothing within 500 ms.
        chat.findViewById(R.id.send).performClick();
        assertEquals(1, box.getAdapter().getCount());
        assertEquals(null, inbox.nextResult(500));
    }

    @Test
    public void job10_userDetailsShowTheOwnVCard() throws Exception {
        joe();
        // Clicks the chat menu item with id 110, which must start an activity; its intent then
        // builds UserDetailsActivity.
        shadowOf(chatWith("kim")).clickMenuItem(110);
        Intent details = Host.started();
        assertNotNull(details);
        UserDetailsActivity activity = Robolectric.buildActivity(UserDetailsActivity.class, details).setup().get();
        // Shows joe's own vCard as saved in joe(): the user line Joe, then Joe Jones.
        assertEquals("Joe\nJoe Jones", ((TextView) activity.findViewById(R.id.vcard)).getText().toString());
    }
}
