/*
 * Drives the app's service interface directly and checks each effect from the other side: users
 * opened through Host read eve's card, collect her messages and presence answers, and send her
 * chats. Tests run in name order, and state from one, such as eve's account, may reach the next,
 * which is why eve() never checks its register answer. Each test opens its packet collectors
 * before the call that causes traffic, and waits on listener output with a condition passed to
 * Host.await.
 */
package cc.jaldafen.www.smackclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.jaldafen.www.smackclient.aidl.ClientChatMessageListener;
import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;
import cc.jaldafen.www.smackclient.aidl.SmackServiceListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The service calls that no screen makes; the app stays logged in as eve until job 19 disconnects it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceTest {

    private static final String EVE = "eve@" + Host.DOMAIN;

    /**
     * Registers without looking at the answer, which job11 shows is 200 for a new account and 409
     * once eve exists, then requires a 200 login, so each test starts from a logged-in app.
     */
    private static IServiceAidlInterface eve() throws Exception {
        IServiceAidlInterface app = Host.start();
        app.register("eve", "pw");
        assertEquals(200, app.login("eve", "pw").getCode());
        return app;
    }

    @Test
    public void job11_registerCreatesAnAccountThatLogsIn() throws Exception {
        IServiceAidlInterface app = Host.start();
        assertEquals(200, app.register("eve", "pw").getCode());
        assertEquals(409, app.register("eve", "pw").getCode());
        assertEquals("No response from server.", Host.stalled(() -> app.register("vic", "pw")).getBody());
        assertEquals(200, app.login("eve", "pw").getCode());
        assertTrue(Host.server.online("eve"));
    }

    @Test
    public void job12_setVCardSavesTheHomeEmailThatOthersRead() throws Exception {
        // setVCard takes no arguments, so the address checked below is one the app fills in
        // itself; fay then reads the card back from the server by eve's bare JID.
        eve().setVCard();
        VCard card = new VCard();
        card.load(Host.user("fay"), EVE);
        assertEquals("user@mail.example", card.getEmailHome());
    }

    @Test
    public void job13_sendChatMessageDeliversTheBody() throws Exception {
        IServiceAidlInterface app = eve();
        XMPPConnection gus = Host.user("gus");
        // The collector is created before the send, so the message cannot arrive before anything
        // collects it.
        PacketCollector inbox = gus.createPacketCollector(new PacketTypeFilter(Message.class));
        YgMessage message = new YgMessage();
        message.setType("chat");
        message.setBody("hello gus");
        assertEquals(200, app.sendChatMessage("gus", message).getCode());
        // nextResult gives null once the five seconds pass, so a lost message fails at getBody
        // with a NullPointerException rather than at an assertion.
        Message got = (Message) inbox.nextResult(5000);
        assertEquals("hello gus", got.getBody());
        // The server stamps the sender's full JID, so this also requires the app's session
        // resource to be Smack.
        assertEquals(EVE + "/Smack", got.getFrom());
    }

    @Test
    public void job14_subscriptionModes() throws Exception {
        IServiceAidlInterface app = eve();
        XMPPConnection hal = Host.user("hal");
        PacketCollector answers = hal.createPacketCollector(new PacketTypeFilter(Presence.class));
        assertEquals(200, app.setSubscriptionMode("reject_all").getCode());
        // createEntry adds eve to hal's roster and asks for her presence; under reject_all the app
        // answers with unsubscribed.
        hal.getRoster().createEntry(EVE, "eve", null);
        assertEquals(Presence.Type.unsubscribed, ((Presence) answers.nextResult(5000)).getType());

        assertEquals(200, app.setSubscriptionMode("accept_all").getCode());
        hal.getRoster().createEntry(EVE, "eve", null);
        assertEquals(Presence.Type.subscribed, ((Presence) answers.nextResult(5000)).getType());

        YgInfo unknown = app.setSubscriptionMode("everyone");
        assertEquals(400, unknown.getCode());
        assertEquals("Mode is not available", unknown.getBody());
    }

    @Test
    public void job15_listenersHearIncomingMessagesAndReplies() throws Exception {
        IServiceAidlInterface app = eve();
        // A copy-on-write list, because the listeners may add to it on another thread while await
        // reads it.
        final List<String> heard = new CopyOnWriteArrayList<>();
        app.setClientChatMessageListener(new ClientChatMessageListener.Stub() {
            @Override
            public void receiveChatMessage(String from, String body) {
                heard.add(from + ": " + body);
            }
        });
        app.setSmackListener(new SmackServiceListener.Stub() {
            @Override
            public void receiveChatMessage(String body) {
                heard.add("chat: " + body);
            }

            @Override
            public void sendingFileStatus(String status, double progress, String error) {
            }
        });
        XMPPConnection ida = Host.user("ida");
        PacketCollector inbox = ida.createPacketCollector(new PacketTypeFilter(Message.class));
        ida.getChatManager().createChat(EVE, null).sendMessage("hi eve");
        // One incoming chat has to reach both listeners: the client listener gets the sender's
        // full JID and the service listener gets only the body.
        Host.await(() -> heard.contains("ida@" + Host.DOMAIN + "/Smack: hi eve") && heard.contains("chat: hi eve"));

        // The reply below reuses the thread of the chat this call opens, so it belongs to that
        // chat and has to reach the service listener as "chat: fine".
        app.sendChatText("ida", "hi ida");
        Message opened = (Message) inbox.nextResult(5000);
        Message reply = new Message(opened.getFrom(), Message.Type.chat);
        reply.setThread(opened.getThread());
        reply.setBody("fine");
        ida.sendPacket(reply);
        Host.await(() -> heard.contains("chat: fine"));
    }

    @Test
    public void job19_disconnectEndsTheSession() throws Exception {
        IServiceAidlInterface app = eve();
        app.disconnect();
        // Polled, because the server may see the closed socket only after disconnect returns.
        Host.await(() -> !Host.server.online("eve"));
        // Once disconnected, login reports the missing connection in its body and does not
        // reconnect.
        assertEquals("Server not connected", app.login("eve", "pw").getBody());
    }

    @Test
    public void job20_basicTypesLogsTheBody() throws Exception {
        YgInfo info = new YgInfo();
        info.setBody("basic types");
        Host.start().basicTypes(info, 1L, true, 1f, 1d, "text");
        // get(0) means this body must be the first message logged under the tag during this test.
        assertEquals("basic types", ShadowLog.getLogsForTag("SmackService").get(0).msg);
    }
}
