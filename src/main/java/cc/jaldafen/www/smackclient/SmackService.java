/*
 * Runs an Android background service that holds one XMPP connection through the Smack library and
 * exposes chat, account, roster, vCard, user-search and file-transfer operations to clients over
 * AIDL. The first start command builds and connects the connection on a worker thread and
 * registers the packet, chat, roster, file-transfer and invitation listeners that onCreate
 * prepared. Each binder call on MyAidlInterface forwards to a private underscore method, which
 * wraps the Smack result or XMPPError code in a YgInfo, YgUser or YgVCard. Connection, managers,
 * login state and client callbacks live in static fields, so every bound client and every service
 * instance shares them. Incoming messages go out as an ordered broadcast and through the client
 * callbacks that were registered over AIDL.
 */
package cc.jaldafen.www.smackclient;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import cc.jaldafen.www.smackclient.aidl.ClientChatMessageListener;
import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;
import cc.jaldafen.www.smackclient.aidl.SmackServiceListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.search.UserSearchManager;

public class SmackService extends Service {

    /**
     * 5222 is the standard XMPP client-to-server port; init pairs it with HOST in the
     * ConnectionConfiguration.
     */
    private static final int PORT = 5222;
    private static final String HOST = "chat-server.example";
    private static final String GROUP_CHAT_SERVICE = "conference." + HOST;

    private static final String TAG = "SmackService";
    private final static String MSG_RECEIVER_ACTION = "MsgRecerver";
    private static final String RootDir = "";
    /**
     * Static, so it survives new service instances within the same process; onStartCommand clears
     * it after the first call, so init runs from there only once per process.
     */
    private static boolean isFirstStart = true;

    /**
     * isLogin and loginName are set together on a successful _login and cleared together by
     * _disconnect; loginName is also the nickname used when auto-joining rooms from an invitation.
     */
    private static boolean isLogin = false;
    private static String loginName;

    /**
     * Shared by all binder calls and listeners; it is assigned before connect() runs, so after a
     * failed connect it stays non-null but unconnected, and getConnection will not rebuild it.
     */
    private static XMPPConnection connection;
    private static ConnectionConfiguration config;
    private static AccountManager accountManager;
    private static ChatManager chatManager;
    private static ChatManagerListener chatManagerListener;
    private static MessageListener messageListener = null;
    private static PacketListener packetListener = null;
    private static PacketListener msgPacketListener = null;
    private static FileTransferListener fileTransferListener = null;
    private static RosterListener rosterListener = null;
    private static UserSearchManager userSearchManager;
    private static MessageEventManager messageEventManager;
    private static Roster roster;
    private static FileTransferManager fileTransferManager;

    /**
     * Set by a client through setClientChatMessageListener and stays null until then;
     * msgPacketListener checks it for null before each callback.
     */
    private static ClientChatMessageListener clientChatMessageListener;
    private static SmackServiceListener smackListener;

    private static InvitationListener invitationListener;
    private static InvitationRejectionListener invitationRejectionListener;

    /**
     * Caches one Chat per full JID (after checkUser), so repeated sends to the same user reuse a
     * chat; unlike the other state it belongs to the service instance, not to the class.
     */
    private Map<String, Chat> Chats = new HashMap<>();

    public SmackService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A fresh stub per bind, but every stub works on the same static connection and state, so
        // all clients see one session.
        return new MyAidlInterface();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        // Registered in init with an empty AndFilter, which has no sub-filters to reject anything,
        // so it logs the XML of every packet the connection receives.
        packetListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Log.d(TAG, "packet");
                Log.i(TAG, packet.toXML());
            }
        };

        //发送给主界面聊天消息
        msgPacketListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Log.d(TAG, "recerved message");
                // Each incoming Message packet, chat or otherwise, is converted to a YgMessage and
                // sent as an ordered broadcast with action MSG_RECEIVER_ACTION, so in-process
                // receivers get it whether or not an AIDL client is bound.
                Intent toMsgReceiver = new Intent(MSG_RECEIVER_ACTION);
                toMsgReceiver.putExtra("msg", new YgMessage().getFromMessage((Message) packet));
                sendOrderedBroadcast(toMsgReceiver, null);
                // The same message also goes to the remote callback if one was registered; a
                // RemoteException from a dead client is only printed, so the broadcast above has
                // already gone out regardless.
                try {
                    if (clientChatMessageListener != null) {
                        clientChatMessageListener.receiveChatMessage(packet.getFrom(), ((Message) packet).getBody());
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        };

        // Builds the shared chat listener once and stores it in the static field; later calls to
        // getMessageListener return this same instance.
        messageListener = getMessageListener();

        chatManagerListener = new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                // Runs for chats started by either side, so chats opened by a remote user also
                // pass their messages to smackListener.
                chat.addMessageListener(getMessageListener());
                Log.i(TAG, "chat created");
            }
        };

        fileTransferListener = new FileTransferListener() {

            @Override
            public void fileTransferRequest(FileTransferRequest fileTransferRequest) {
                Log.i(TAG, "received file");
                final String mType = fileTransferRequest.getMimeType();

                File f;
                String filename=null;

                // Only image/jpeg requests get the "pic" subdirectory name; any other or missing
                // MIME type leaves filename null, and a null type is mapped to an empty string
                // first so the switch cannot throw on it.
                switch (mType == null ? "" : mType){
                    case "image/jpeg":
                        filename = "pic";
                }

                // The target directory is built under external storage and created with mkdirs if
                // absent, before the incoming file name is resolved against it.
                f = new File(new File(Environment.getExternalStorageDirectory(), RootDir), filename == null ? "" : filename);

                if (!f.exists()) {
                    f.mkdirs();
                }
                final File file = new File(f, fileTransferRequest.getFileName());
                // The sender chooses the file name, so a name such as "../x" could resolve outside
                // f; such requests are rejected before accept() is ever called.
                if (!isInsideDirectory(f, file)) {
                    Log.e(TAG, "Rejected file transfer with invalid file name");
                    fileTransferRequest.reject();
                    return;
                }

                final FileTransferRequest request = fileTransferRequest;
                // Accepting and receiving block on the network, so they run on their own thread
                // and the listener callback returns at once.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        IncomingFileTransfer incomingFileTransfer = request.accept();
                        try {
                            incomingFileTransfer.recieveFile(file);
                            // Polls once a second until the transfer reports done, logging the
                            // status and progress on each pass; an error status also deletes the
                            // partly written file.
                            while (!incomingFileTransfer.isDone()) {
                                if (incomingFileTransfer.getStatus().equals(FileTransfer.Status.error)) {
                                    Log.e(TAG, "ERROR!!! " + incomingFileTransfer.getError());
                                    file.delete();
                                } else {
                                    Log.i(TAG, incomingFileTransfer.getStatus().toString());
                                    Log.i(TAG, incomingFileTransfer.getProgress() + "");
                                }
                                Thread.sleep(1000);
                            }
                        } catch (XMPPException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };

        // Any invitation is acted on at once: the service joins the named room with loginName as
        // its nickname and the supplied password, and a failed join is only printed.
        invitationListener = new InvitationListener() {
            @Override
            public void invitationReceived(Connection connection, String room, String inviter, String reason, String password, Message message) {
                Log.i(TAG, "收到邀请");
                Log.i(TAG, connection.getUser());
                MultiUserChat mc = new MultiUserChat(connection,room);
                try {
                    mc.join(loginName, password);
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            }
        };

        invitationRejectionListener = new InvitationRejectionListener() {
            @Override
            public void invitationDeclined(String invitee, String reason) {
                Log.i(TAG, "邀请" + invitee + "被拒绝,原因是：" + reason);
            }
        };

        // Only logs roster changes; clients read the roster by calling getRoster instead.
        rosterListener = new RosterListener() {
            @Override
            public void entriesAdded(Collection<String> addresses) {
                Log.i(TAG, "add enrtry");
            }

            @Override
            public void entriesUpdated(Collection<String> addresses) {
                Log.i(TAG, "update enrtry");
            }

            @Override
            public void entriesDeleted(Collection<String> addresses) {
                Log.i(TAG, "delete enrtry");
            }

            @Override
            public void presenceChanged(Presence presence) {
                Log.i(TAG, "presence change");
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStart");

        // Connecting does network I/O, which Android does not allow on the main thread, so init
        // runs on a new worker thread; the start command returns before the connection is ready.
        if (isFirstStart) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }).start();
        }
        // Cleared after every call, so later start commands never spawn a second init thread.
        isFirstStart = false;
        return super.onStartCommand(intent, flags, startId);
    }

    private void init() {
        // SASL, TLS (SecurityMode.enabled, used when the server offers it), stream compression and
        // automatic reconnection are all turned on before the connection object is built.
        config = new ConnectionConfiguration(HOST, PORT);
        config.setSASLAuthenticationEnabled(true);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        config.setCompressionEnabled(true);
        config.setReconnectionAllowed(true);

        connection = new XMPPConnection(config);

        try {
            // connect() must succeed before any manager is fetched; if it throws, none of the
            // managers, listeners or the roster below are set up, and they stay null.
            connection.connect();
            // Registers the bytestreams IQ provider at this point, before the FileTransferManager
            // is created below.
            configure(ProviderManager.getInstance());
            connection.addPacketListener(packetListener, new AndFilter());
            //从服务端接受消息
            connection.addPacketListener(msgPacketListener, new AndFilter(new PacketTypeFilter(Message.class)));
            accountManager = connection.getAccountManager();
            chatManager = connection.getChatManager();
            chatManager.addChatListener(chatManagerListener);
            roster = connection.getRoster();
            roster.addRosterListener(rosterListener);
            // By default every incoming subscription request is approved automatically;
            // _setSubscriptionMode can change this later.
            roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            userSearchManager = new UserSearchManager(connection);
            messageEventManager = new MessageEventManager(connection);
            fileTransferManager = new FileTransferManager(connection);
            fileTransferManager.addFileTransferListener(fileTransferListener);

            // Invitations to multi-user chat rooms on this connection are routed to
            // invitationListener, which auto-joins.
            MultiUserChat.addInvitationListener(connection,invitationListener);

            Log.i(TAG, connection.getServiceName());
        } catch (XMPPException e) {
            e.printStackTrace();
            XMPPError error = e.getXMPPError();
            // Codes 502 and 504 get their own log line; every other code only reaches the generic
            // "Unable to connect" line after the switch.
            switch (error.getCode()){
                case 502:
                    Log.e(TAG, "无法连接远程服务器");
                    break;
                case 504:
                    Log.e(TAG, error.getMessage());
                    break;
            }

            Log.e(TAG, "Unable to connect to server");
        }
    }

    /**
     * Lazily runs init on the caller's thread when no connection object exists yet; once one
     * exists, even an unconnected one, it is returned unchanged.
     */
    private XMPPConnection getConnection() {
        if (connection == null) {
            init();
        }
        return connection;
    }

    /**
     * Binder stub whose methods only adapt arguments and forward to the private underscore methods
     * of the service, which do the Smack work and build the result objects.
     */
    private final class MyAidlInterface extends IServiceAidlInterface.Stub {

        @Override
        public YgInfo register(String name, String password) {
            return _register(name, password);
        }

        @Override
        public YgInfo createAccount(String name, String password, String userName, String email) {
            // The extra registration fields are sent as the "name" and "email" account attributes
            // to the three-argument _register.
            Map<String, String> attributes = new HashMap<>();
            attributes.put("name", userName);
            attributes.put("email", email);
            return _register(name, password, attributes);
        }

        @Override
        public void basicTypes(YgInfo info, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
            Log.d(TAG, info.getBody());
        }

        @Override
        public YgInfo login(String name, String password) throws RemoteException {
            return _login(name, password);
        }

        @Override
        public String getAccountAttribute(String name) {
            return _getAccountAttribute(name);
        }

        @Override
        public List getRoster() {
            return _getRoster();
        }

        @Override
        public YgVCard getVCard() {
            return _getVCard();
        }

        @Override
        public YgVCard getOneVCard(String user) {
            return _getVCard(user);
        }

        @Override
        public void setVCard() {
            _setVCard(null);
        }

        @Override
        public YgInfo sendChatText(String to, String msg) {
            return _sendChatMessage(to, msg);
        }

        @Override
        public YgInfo sendChatMessage(String to, YgMessage message) {
            // Copies the parcelable YgMessage into a Smack Message; only the type string "chat" is
            // mapped, and any other value leaves the Message at its default type.
            Message msg = new Message();
            msg.setTo(message.getTo());
            msg.setFrom(message.getFrom());
            msg.setBody(message.getBody());
            switch (message.getType()) {
                case "chat":
                    msg.setType(Message.Type.chat);
            }

            return _sendChatMessage(to, msg);
        }

        @Override
        public List searchUser(String search, boolean username, boolean name, boolean email) {
            return _searchUser(search, username, name, email);
        }

        @Override
        public YgInfo setSubscriptionMode(String mode) {
            return _setSubscriptionMode(mode);
        }

        @Override
        public void setClientChatMessageListener(ClientChatMessageListener listener) {
            // Replaces any earlier callback; passing null turns off the per-message callback in
            // msgPacketListener.
            clientChatMessageListener = listener;
        }

        @Override
        public YgInfo addFriend(String user, String name, String[] groups) {
            return _addFriend(user,name,groups);
        }

        @Override
        public void sendFile(String to, String path, String description) {
            _sendFile(to, new File(path), description);
        }

        @Override
        public void setSmackListener(SmackServiceListener listener) {
            // Written to the static field, so the callback is shared by the chat message listener
            // and every running file-send thread.
            SmackService.smackListener = listener;
        }

        @Override
        public void disconnect() {
            _disconnect();
        }
    }

    private YgInfo _register(String name, String password) {
        YgInfo info = new YgInfo();
        try {
            // Asks the server whether in-band registration is allowed before trying it; if not,
            // the result is code 400 with no request sent.
            if (accountManager.supportsAccountCreation()) {
                accountManager.createAccount(name, password);
                info.setCode(200);
                // The body is whatever instructions the server gave, which may be null here,
                // unlike in the three-argument overload.
                info.setBody(accountManager.getAccountInstructions());
            } else {
                info.setCode(400);
                info.setBody("The server could not create a new account");
            }
        } catch (XMPPException e) {
            e.printStackTrace();
            XMPPError error = e.getXMPPError();
            if (error != null) {
                info.getFromXMPPError(error);
            } else {
                info.setCode(400);
                info.setBody(e.getMessage());
            }
        }
        return info;
    }

    private YgInfo _register(String name, String password, Map<String, String> attributes) {

        YgInfo info = new YgInfo();
        try {
            if (accountManager.supportsAccountCreation()) {
                accountManager.createAccount(name, password, attributes);
                info.setCode(200);
                // Falls back to "register success" when the server sends no instructions, so the
                // client always gets a non-null body on code 200.
                info.setBody(accountManager.getAccountInstructions() == null ? "register success" : accountManager.getAccountInstructions());
            } else {
                info.setCode(400);
                info.setBody("The server could not create a new account");
            }
        } catch (XMPPException e) {
            e.printStackTrace();
            XMPPError error = e.getXMPPError();
            if (error == null) {
                info.setCode(400);
                info.setBody(e.getMessage());
                return info;
            }
            info.getFromXMPPError(error);

            // After getFromXMPPError fills the result, 409 and 500 get readable bodies; other
            // codes keep the body that getFromXMPPError set.
            switch (error.getCode()) {
                case 409:
                    info.setBody("User already exists");
                    break;
                case 500:
                    info.setBody("internal server error");
                    break;
            }
        }

        return info;
    }

    private String _getAccountAttribute(String name) {
        String info = null;
        try {
            // Any exception, including one from a missing account manager, is logged as no
            // response and turns into a null result.
            info = accountManager.getAccountAttribute(name);
        } catch (Exception e) {
            Log.e(TAG, "No response from server");
        }
        return info;
    }

    private YgInfo _login(String name, String password) {
        YgInfo info = new YgInfo();

        // Three cases: with "alice" logged in, login("alice") returns 200 without contacting the
        // server, and login("bob") returns 400 until disconnect clears the state; only when nobody
        // is logged in does a real login happen.
        if (isLogin && name.equals(loginName)) {
            info.setCode(200);
            info.setBody("Already logged in to server.");
        } else if (isLogin && !name.equals(loginName)) {
            info.setCode(400);
            info.setBody("A user has logged in, please exit and then log in");
        } else {
            try {
                // Logging in needs a live connection from init; if it is null or dropped, the call
                // fails with 400 and does not try to connect.
                if (connection != null && connection.isConnected()) {
                    connection.login(name, password);
                    // isLogin and loginName are only set after connection.login returns, so a
                    // failed login leaves the service logged out.
                    isLogin = true;
                    loginName = name;
                    info.setCode(200);
                    info.setBody("login success");

                    testMethod();
                } else {
                    Log.e(TAG, "未连接服务器");
                    info.setCode(400);
                    info.setBody("Server not connected");
                }

            } catch (XMPPException e) {
                e.printStackTrace();
                XMPPError error = e.getXMPPError();
                if (error != null) {
                    info.setCode(error.getCode());
                    info.setBody(error.getMessage());
                } else {
                    info.setCode(400);
                    info.setBody(e.getMessage());
                }
            }
        }

        return info;
    }

    private Chat createChat (String to) {

        // Normalises the address first so "bob" and "bob@service" share one cached chat.
        to = checkUser(to);

        // Creates a chat only on a cache miss; new chats get the shared messageListener, so
        // replies in them reach smackListener.
        Chat chat = Chats.get(to);
        if (chat == null) {
            chat = chatManager.createChat(to,
                    messageListener);
            Chats.put(to, chat);
        }

        return chat;
    }

    private YgInfo _sendChatMessage(String to, String msg) {
        YgInfo info = new YgInfo();

        // Goes through createChat, so the first message to a user opens the chat and later ones
        // reuse it.
        Chat chat = createChat(to);

        try {
            // Code 200 means only that sendMessage returned without an exception; the body is left
            // unset on success.
            chat.sendMessage(msg);
            info.setCode(200);
        } catch (XMPPException e) {
            e.printStackTrace();
            XMPPError error = e.getXMPPError();
            info.setCode(error.getCode());
            info.setBody(error.getMessage());
        }
        return info;
    }

    private YgInfo _sendChatMessage(String to, Message msg) {
        YgInfo info = new YgInfo();
        Chat chat = createChat(to);

        try {
            chat.sendMessage(msg);
            info.setCode(200);
        } catch (XMPPException e) {
            e.printStackTrace();
            XMPPError error = e.getXMPPError();
            info.setCode(error.getCode());
            info.setBody(error.getMessage());
        }

        return info;
    }

    private void _sendFile(String to, final File file, final String description) {

        // A bare user name is widened to a full JID with the "Smack" resource, e.g. "bob" becomes
        // "bob@" plus the service name plus "/Smack"; an address that already contains "@" is used
        // exactly as given.
        if (!to.contains("@")) {
            to += "@" + getConnection().getServiceName() + "/Smack";
        }

        final String finalTo = to;
        // The transfer and its polling loop block, so they run on a new thread and the binder call
        // returns at once.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Uses the FileTransferManager that init created, so init must have connected
                // before any file can be sent.
                OutgoingFileTransfer outgoingFileTransfer = fileTransferManager.createOutgoingFileTransfer(finalTo);
                try {
                    outgoingFileTransfer.sendFile(file, description);

                    while (!outgoingFileTransfer.isDone()) {
                        if (outgoingFileTransfer.getStatus().equals(FileTransfer.Status.error)) {
                            Log.e(TAG, "ERROR!!! " + outgoingFileTransfer.getError());
                        } else {
                            Log.i(TAG, outgoingFileTransfer.getStatus().toString());
                            Log.i(TAG, outgoingFileTransfer.getProgress() + "");
                        }

                        // Each one-second poll pushes status name, progress and error message
                        // (null when there is no error) to the client callback, if one is set.
                        if (smackListener != null) {
                            smackListener.sendingFileStatus(outgoingFileTransfer.getStatus().toString()
                                    , outgoingFileTransfer.getProgress()
                                    , outgoingFileTransfer.getError() == null ? null : outgoingFileTransfer.getError().getMessage());
                        }

                        // The loop exits only when the transfer reports done; a RemoteException
                        // from the callback ends the thread without cancelling the transfer.
                        Thread.sleep(1000);
                    }

                } catch (XMPPException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    private boolean createInstantRoom(String nickname, String roomName,Form form) {
        MultiUserChat multiUserChat = new MultiUserChat(getConnection(),roomName+"@"+GROUP_CHAT_SERVICE);
        try {
            multiUserChat.create(nickname);
            multiUserChat.sendConfigurationForm(form);
            Log.i(TAG,"创建" + roomName + "房间成功");
            return true;
        } catch (XMPPException e) {
            e.printStackTrace();
            XMPPError error = e.getXMPPError();
            Log.e(TAG, error.getMessage());
            switch (error.getCode()){
                case 401:
                    Log.e(TAG, "无权限创建房间");
            }
        }
        return false;
    }

    private boolean createReservedRoom(String nickname,String roomName) {
        MultiUserChat multiUserChat = new MultiUserChat(getConnection(),roomName+"@"+GROUP_CHAT_SERVICE);

        try {
            multiUserChat.create(nickname);
            Form form = multiUserChat.getConfigurationForm().createAnswerForm();
            multiUserChat.sendConfigurationForm(form);
            return true;
        } catch (XMPPException e) {
            e.printStackTrace();
        }
        return false;
    }

    private MultiUserChat joinRoom(String nickname, String roomName, String password) {
        MultiUserChat multiUserChat = new MultiUserChat(getConnection(),roomName+"@"+GROUP_CHAT_SERVICE);
        try {
            multiUserChat.join(nickname,password);
            Log.i(TAG,"加入" + roomName + "房间成功");
        } catch (XMPPException e) {
            e.printStackTrace();
            Log.i(TAG,e.getMessage());
            XMPPError error = e.getXMPPError();
            switch (error.getCode()){
                case 401:
                    Log.e(TAG, "密码不正确");
                    break;
                case 404:
                    Log.e(TAG, "group chat service 标识有误");
                    break;
            }
            multiUserChat = null;
        }
        return multiUserChat;
    }

    //加入房间并发起邀请,同时设置拒绝邀请监听
    private void inviteAddtoRoom(String myRoomNickName,
                                 String roomName,
                                 String password,
                                 String invitee,
                                 String reason) {

        MultiUserChat mc = joinRoom(myRoomNickName,roomName,password);
        mc.addInvitationRejectionListener(invitationRejectionListener);
        mc.invite(checkUser(invitee), reason);

    }

    private void inviteAddtoRoom(String myRoomNickName,
                                 String roomName,
                                 String password,
                                 String invitee,
                                 String reason,
                                 Message message){

        MultiUserChat mc = joinRoom(myRoomNickName,roomName,password);
        mc.addInvitationRejectionListener(invitationRejectionListener);
        mc.invite(message,checkUser(invitee), reason);

    }

    private YgVCard _getVCard() {
        YgVCard info = null;

        // Returns null instead of a YgVCard while logged out; once logged in it loads the card of
        // the current account.
        if (!isLogin) {
            info = null;
        } else {
            info = new YgVCard();
            VCard vCard = new VCard();
            try {
                vCard.load(getConnection());
                info.setUser(vCard.getNickName());
                info.setFirstName(vCard.getFirstName());
                info.setLastName(vCard.getLastName());
                info.setCode(200);
            } catch (XMPPException e) {
                e.printStackTrace();
                XMPPError error = e.getXMPPError();
                info.setCode(error.getCode());
                info.setBody(error.getMessage());
            }
        }

        return info;
    }

    private YgVCard _getVCard(String user) {
        VCard vCard = new VCard();
        YgVCard info = new YgVCard();

        try {
            // The user name is normalised through checkUser first, so a null user loads the vCard
            // of the admin account on this service.
            vCard.load(getConnection(), checkUser(user));
            info.setUser(vCard.getNickName());
            info.setFirstName(vCard.getFirstName());
            info.setLastName(vCard.getLastName());
            info.setCode(200);
        } catch (XMPPException e) {
            e.printStackTrace();
            XMPPError error = e.getXMPPError();
            info.getFromXMPPError(error);
            // A 408 timeout replaces the body set by getFromXMPPError; other codes keep that body.
            switch (error.getCode()){
                case 408:
                    info.setBody("request-timeout(408)");
            }
        }

        return info;
    }

    private void _setVCard(Map<String, String> info) {
        VCard vCard = new VCard();
        try {
            vCard.setEmailHome("user@mail.example");
            vCard.save(getConnection());
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    private void setVCard(String user, Map<String, String> info) {
        VCard vCard = new VCard();

        try {
            vCard.load(getConnection(), checkUser(user));
            vCard.save(getConnection());
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    private RoomInfo getRoomInfo(String room) {
        RoomInfo roomInfo=null;

        try {
            roomInfo = MultiUserChat.getRoomInfo(getConnection(), room+"@"+GROUP_CHAT_SERVICE);
        } catch (XMPPException e) {
            e.printStackTrace();
        }

        return roomInfo;
    }

    private YgInfo _setSubscriptionMode(String mode) {
        YgInfo info = new YgInfo();

        // Maps the client string onto the roster subscription mode and echoes the mode back; any
        // other string, such as "ACCEPT_ALL", returns 400 and leaves the mode unchanged.
        switch (mode) {
            case "accept_all":
                roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
                info.setCode(200);
                info.setBody("accept_all");
                break;
            case "reject_all":
                roster.setSubscriptionMode(Roster.SubscriptionMode.reject_all);
                info.setCode(200);
                info.setBody("reject_all");
                break;
            case "manual":
                roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
                info.setCode(200);
                info.setBody("manual");
                break;
            default:
                info.setCode(400);
                info.setBody("Mode is not available");
        }

        return info;
    }

    private List<YgUser> _searchUser(String search, boolean username, boolean name, boolean email) {
        Log.i(TAG, "search users...");
        List<YgUser> users = null;
        boolean ifSearchAll = false;

        // If none of the three field flags is set, no request is sent and the method returns null
        // rather than an empty list.
        if (username || name || email) {
            ifSearchAll = true;
            users = new ArrayList<>();
            YgUser user = null;
            try {
                if (userSearchManager != null) {

                    // The search form is requested from the "search." subdomain of HOST, and the
                    // answer is sent back to that same address.
                    Form form = userSearchManager.getSearchForm("search" + "." + HOST);
                    Form answerForm = form.createAnswerForm();

                    if (username) {
                        answerForm.setAnswer("Username", true);
                    }
                    if (name) {
                        answerForm.setAnswer("Name", true);
                    }
                    if (email) {
                        answerForm.setAnswer("Email", true);
                    }

                    // Each selected flag turns on searching in that field, and the "search" field
                    // carries the text to match.
                    answerForm.setAnswer("search", search);

                    ReportedData data = userSearchManager.getSearchResults(answerForm, "search" + "." + HOST);

                    // Each result row becomes one YgUser with code 200 built from its Username,
                    // Name and jid columns; no matches gives an empty list.
                    Iterator<ReportedData.Row> it = data.getRows();

                    while (it.hasNext()) {
                        ReportedData.Row row = it.next();
                        user = new YgUser();
                        user.setName(row.getValues("Username").next().toString());
                        user.setFirstName(row.getValues("Name").next().toString());
                        user.setJid(row.getValues("jid").next().toString());
                        user.setCode(200);
                        Log.e(TAG,row.getValues("Username").next().toString());
                        users.add(user);
                    }
                } else {
                    user = new YgUser();
                    user.setCode(400);
                    user.setBody("Not connected to server");
                    users.add(user);
                }

            } catch (XMPPException e) {
                e.printStackTrace();
                XMPPError error = e.getXMPPError();
                user = new YgUser();
                if (error != null) {
                    user.setCode(error.getCode());
                    user.setBody(error.getMessage());
                }
                users.add(user);
            }
        }

        // ifSearchAll is true exactly when at least one field flag was set, so this only nulls the
        // result for a call with no fields selected.
        if (!ifSearchAll) {
            users = null;
        }

        return users;
    }

    private List<YgUser> _getRoster() {

        List<YgUser> ygUsers = new ArrayList<>();
        Collection<RosterEntry> entries = null;
        // Before init has fetched the roster, the result is a single entry with code 400 in place
        // of the friend list.
        if (roster != null ) {
            entries = roster.getEntries();
        } else {
            YgUser user = new YgUser();
            user.setCode(400);
            user.setBody("Not connected to server");
            ygUsers.add(user);
        }

        Log.i(TAG, "friend list");
        // Every roster entry becomes a YgUser with code 200; an empty roster gives an empty list.
        if (entries != null) {
            for (RosterEntry entry:entries) {
                YgUser user = new YgUser();
                user.setJid(entry.getUser());
                user.setName(entry.getName());
                user.setCode(200);
                ygUsers.add(user);
            }
        }
        return ygUsers;
    }

    private YgInfo _addFriend(String user, String name, String[] groups) {
        YgInfo info = new YgInfo();

        try {
            // The address is normalised with checkUser before the roster entry is created.
            roster.createEntry(checkUser(user), name, groups);
            info.setCode(200);
            info.setBody("add " + user + "success");
            Log.i(TAG, "添加" + user + "好友成功");
        } catch (XMPPException e) {
            e.printStackTrace();
            XMPPError error = e.getXMPPError();
            if (error != null) {
                info.setCode(error.getCode());
                info.setBody(error.getMessage());
            } else {
                info.setCode(400);
                info.setBody(e.getMessage());
            }
        }

        return info;
    }

    /**
     * Adds the service domain to bare names: "bob" becomes "bob@" plus the service name, null
     * becomes the admin account on that service, and anything already containing "@" is returned
     * unchanged.
     */
    private String checkUser(String user) {
        if (user == null) {
            user = "admin" + "@" + getConnection().getServiceName();
        } else if (!user.contains("@")) {
            user += "@" + getConnection().getServiceName();
        }

        return user;
    }

    private void _disconnect() {
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
        // The login state is cleared even when there was no live connection, so a later login
        // starts fresh; the connection object itself is kept, so getConnection will not build a
        // new one.
        isLogin = false;
        loginName = null;
    }

    private void testMethod() {
        Log.i(TAG,"testMethod");
        Log.i(TAG,roster.getEntry("testuser@chat-server.example/Smack")!=null?"true":"false");
        Log.i(TAG,roster.getEntry("testuser")!=null?"true":"false");
    }

    /**
     * Returns the single cached listener, so every chat shares one instance; onCreate fills the
     * cache, and later calls reuse it.
     */
    private MessageListener getMessageListener() {
        if (messageListener != null) {
            return messageListener;
        }

        messageListener = new MessageListener() {
            @Override
            public void processMessage(Chat chat, Message message) {
                Log.i(TAG, message.toXML());
                try {
                    if (smackListener != null) {
                        smackListener.receiveChatMessage(message.getBody());
                    } else {
                        Log.d(TAG, "not have listener");
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        return messageListener;
    }
    /**
     * Checks containment on canonical paths, which resolves ".." and symlinks before the prefix
     * test.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // The separator is appended so that a sibling such as "/sd/pic2/a" does not pass as
            // inside "/sd/pic" just because the strings share a prefix.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the incoming transfer is
            // rejected.
            return false;
        }
    }

    /**
     * Registers a parser for bytestreams query IQs so that SOCKS5 negotiation replies are
     * understood during file transfers; init calls this right after connecting.
     */
    private void configure(ProviderManager pm) {
		//   FileTransfer
		pm.addIQProvider("query","http://jabber.org/protocol/bytestreams", new BytestreamsProvider());
    }
}
