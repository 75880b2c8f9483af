/*
 * Stand-in for the XMPP chat server that the app was written for (chat-server.example), which no
 * registry serves. It runs in the JVM of the tests and of the start example and listens on
 * 127.0.0.1 only: a plain stream (no TLS, SASL or compression), non-SASL login, in-band
 * registration, rosters with subscriptions, messages and IQs routed between sessions, vcard-temp,
 * disco, user search at search.<domain> and group chat at conference.<domain>. It keeps its state
 * (accounts, rosters, vCards, sessions, rooms) in memory and answers from it.
 */
package chatserver;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChatServer {

    private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    private static final String[] COLUMNS = {"Username", "Name", "Email", "jid"};

    private final Map<String, String[]> accounts = new TreeMap<>(); // user -> password, name, email
    private final Map<String, Map<String, Item>> rosters = new HashMap<>(); // user -> bare JID -> item
    private final Map<String, String> vCards = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>(); // full JID -> session
    private final Map<String, Room> rooms = new HashMap<>();
    private int ids;

    public ChatServer(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    new Session(server.accept()).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "chat-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Whether the user has a session open. */
    public synchronized boolean online(String user) {
        for (Session s : sessions.values()) {
            if (s.user.equals(user)) {
                return true;
            }
        }
        return false;
    }

    private void handle(Session s, El st) {
        String to = st.attr("to");
        if (s.user == null && !st.name.equals("iq")) {
            error(s, st, 401, "auth", "not-authorized", "Log in first");
            return;
        }
        if (s.user != null) {
            st.attrs.put("from", s.jid());
        }
        if (st.name.equals("iq")) {
            iq(s, st, to);
        } else if (st.name.equals("message")) {
            message(s, st, to);
        } else if (st.name.equals("presence") && to != null) {
            presence(s, st, to);
        }
    }

    private void iq(Session s, El iq, String to) {
        String type = iq.attr("type");
        El q = iq.kids.isEmpty() ? new El("") : iq.kids.get(0);
        String ns = String.valueOf(q.attr("xmlns"));
        if (type.equals("result") || type.equals("error")) {
            if (to != null && to.contains("@")) {
                route(to, iq.toString());
            }
            return;
        }
        if (to != null && to.contains("@") && !ns.equals("vcard-temp") && !to.equals(s.user + "@" + s.domain)) {
            if (!to.contains("/") || !route(to, iq.toString())) {
                error(s, iq, 503, "cancel", "service-unavailable", to + " is not available");
            }
            return;
        }
        if (to != null && to.equals("search." + s.domain) && ns.equals("jabber:iq:search")) {
            search(s, iq, q);
            return;
        }
        if (to != null && !to.contains("@") && !to.equals(s.domain)) {
            error(s, iq, 404, "cancel", "item-not-found", "No service " + to);
            return;
        }
        boolean get = type.equals("get");
        switch (ns) {
            case "jabber:iq:auth":
                String user = q.text("username");
                String[] account = accounts.get(user);
                if (get) {
                    result(s, iq, "<query xmlns='jabber:iq:auth'><username>" + esc(user) + "</username><password/><resource/></query>");
                } else if (account != null && account[0].equals(q.text("password"))) {
                    s.user = user;
                    s.resource = q.text("resource");
                    Session old = sessions.put(s.jid(), s);
                    // The earlier session with the same full JID is simply cut off here, where RFC
                    // 6120 has the server send it a conflict stream error first.
                    if (old != null) {
                        old.socket();
                    }
                    result(s, iq, "");
                } else {
                    error(s, iq, 401, "auth", "not-authorized", "Wrong user name or password");
                }
                break;
            case "jabber:iq:register":
                String[] mine = s.user == null ? null : accounts.get(s.user);
                String name = q.text("username");
                if (get) {
                    result(s, iq, "<query xmlns='jabber:iq:register'>" + (mine == null
                            ? "<username/><password/><name/><email/>"
                            : "<registered/><username>" + esc(s.user) + "</username><name>" + esc(mine[1])
                            + "</name><email>" + esc(mine[2]) + "</email>") + "</query>");
                } else if (name == null || name.isEmpty()) {
                    error(s, iq, 406, "modify", "not-acceptable", "A user name is required");
                } else if (accounts.containsKey(name)) {
                    error(s, iq, 409, "cancel", "conflict", "User already exists");
                } else {
                    accounts.put(name, new String[]{q.text("password"), q.text("name"), q.text("email")});
                    result(s, iq, "");
                }
                break;
            case "jabber:iq:roster":
                if (get) {
                    StringBuilder items = new StringBuilder();
                    for (Item i : roster(s.user).values()) {
                        items.append(i);
                    }
                    result(s, iq, "<query xmlns='jabber:iq:roster'>" + items + "</query>");
                } else {
                    El set = q.child("item");
                    // The subscription attribute is ignored, so an item sent with
                    // subscription='remove' is kept and pushed back instead of being deleted as
                    // RFC 6121 requires.
                    Item i = item(s.user, bare(set.attr("jid")));
                    i.name = set.attr("name");
                    i.groups.clear();
                    for (El g : set.kids) {
                        i.groups.add(g.text);
                    }
                    push(s.user, i);
                    result(s, iq, "");
                }
                break;
            case "vcard-temp":
                if (get) {
                    String owner = to == null ? s.user : node(to);
                    result(s, iq, vCards.getOrDefault(owner, "<vCard xmlns='vcard-temp'/>"));
                } else {
                    vCards.put(s.user, q.toString());
                    result(s, iq, "");
                }
                break;
            case "http://jabber.org/protocol/disco#info":
                result(s, iq, "<query xmlns='" + ns + "'><identity category='server' type='im'/><feature var='" + ns
                        + "'/><feature var='jabber:iq:register'/><feature var='jabber:iq:search'/></query>");
                break;
            case "http://jabber.org/protocol/disco#items":
                result(s, iq, "<query xmlns='" + ns + "'/>");
                break;
            default:
                // Unknown namespaces get feature-not-implemented here, where RFC 6120 asks for
                // service-unavailable.
                error(s, iq, 501, "cancel", "feature-not-implemented", ns + " is not served here");
        }
    }

    private void search(Session s, El iq, El q) {
        if (iq.attr("type").equals("get")) {
            result(s, iq, "<query xmlns='jabber:iq:search'><x xmlns='jabber:x:data' type='form'>"
                    + field("Username", "boolean", "1") + field("Name", "boolean", "1") + field("Email", "boolean", "1")
                    + field("search", "text-single", null) + "</x></query>");
            return;
        }
        Map<String, String> answers = new HashMap<>();
        for (El f : q.child("x").kids) {
            answers.put(f.attr("var"), f.text("value"));
        }
        String text = String.valueOf(answers.get("search"));
        StringBuilder found = new StringBuilder("<reported>");
        for (String column : COLUMNS) {
            found.append(field(column, "text-single", null));
        }
        found.append("</reported>");
        for (Map.Entry<String, String[]> a : accounts.entrySet()) {
            String[] values = {a.getKey(), a.getValue()[1], a.getValue()[2], a.getKey() + "@" + s.domain};
            boolean hit = false;
            for (int i = 0; i < 3; i++) {
                String chosen = answers.get(COLUMNS[i]);
                hit |= ("1".equals(chosen) || "true".equals(chosen)) && values[i] != null && values[i].contains(text);
            }
            if (hit) {
                found.append("<item>");
                for (int i = 0; i < COLUMNS.length; i++) {
                    found.append(field(COLUMNS[i], null, values[i]));
                }
                found.append("</item>");
            }
        }
        result(s, iq, "<query xmlns='jabber:iq:search'><x xmlns='jabber:x:data' type='result'>" + found + "</x></query>");
    }

    private void message(Session s, El m, String to) {
        El x = m.child("x");
        El invite = x == null ? null : x.child("invite");
        Room room = to == null ? null : rooms.get(bare(to));
        if (room != null && invite != null) {
            El reason = invite.child("reason");
            String invitation = "<message" + at("from", bare(to)) + at("to", invite.attr("to")) + "><x xmlns='" + MUC_USER
                    + "'><invite" + at("from", s.jid()) + ">" + (reason == null ? "" : reason) + "</invite>"
                    + (room.password == null ? "" : "<password>" + esc(room.password) + "</password>") + "</x></message>";
            if (!route(invite.attr("to"), invitation)) {
                error(s, m, 503, "cancel", "service-unavailable", invite.attr("to") + " is not online");
            }
        } else if (to == null || !route(to, m.toString())) {
            error(s, m, 503, "cancel", "service-unavailable", to + " is not online");
        }
    }

    private void presence(Session s, El p, String to) {
        String type = String.valueOf(p.attr("type"));
        if (to.contains("@conference.")) {
            join(s, p, bare(to), to.substring(to.indexOf('/') + 1), type);
            return;
        }
        String contact = bare(to);
        String me = s.user + "@" + s.domain;
        switch (type) {
            case "subscribe":
                Item asked = item(s.user, contact);
                asked.ask = "subscribe";
                push(s.user, asked);
                break;
            case "subscribed":
            case "unsubscribed":
                boolean granted = type.equals("subscribed");
                Item theirs = item(node(contact), me);
                theirs.to = granted;
                theirs.ask = null;
                push(node(contact), theirs);
                if (granted || roster(s.user).containsKey(contact)) {
                    Item mine = item(s.user, contact);
                    mine.from = granted;
                    push(s.user, mine);
                }
                break;
            default:
                route(to, p.toString());
                return;
        }
        p.attrs.put("from", me);
        route(contact, p.toString());
    }

    private void join(Session s, El p, String name, String nick, String type) {
        Room room = rooms.get(name);
        if (type.equals("unavailable")) {
            if (room != null && s.jid().equals(room.occupants.get(nick))) {
                leave(room, name, nick);
            }
            return;
        }
        El x = p.child("x");
        String password = x == null ? null : x.text("password");
        boolean created = room == null;
        if (created) {
            room = new Room();
            room.password = password;
            rooms.put(name, room);
        } else if (room.password != null && !room.password.equals(password)) {
            error(s, p, 401, "auth", "not-authorized", "Wrong room password");
            return;
        } else if (room.occupants.containsKey(nick) && !room.occupants.get(nick).equals(s.jid())) {
            error(s, p, 409, "cancel", "conflict", "Nickname in use");
            return;
        }
        for (String other : room.occupants.keySet()) {
            s.send(occupant(name, other, null, ""));
        }
        room.occupants.put(nick, s.jid());
        for (String jid : room.occupants.values()) {
            route(jid, occupant(name, nick, null, jid.equals(s.jid())
                    ? "<status code='110'/>" + (created ? "<status code='201'/>" : "") : ""));
        }
    }

    private void leave(Room room, String name, String nick) {
        String jid = room.occupants.remove(nick);
        route(jid, occupant(name, nick, "unavailable", "<status code='110'/>"));
        for (String other : room.occupants.values()) {
            route(other, occupant(name, nick, "unavailable", ""));
        }
        if (room.occupants.isEmpty()) {
            rooms.remove(name);
        }
    }

    /**
     * Every occupant gets affiliation none and role participant, and a new room opens unlocked;
     * under XEP-0045 the creator becomes owner and moderator, and the room stays locked until it
     * is configured.
     */
    private static String occupant(String room, String nick, String type, String status) {
        return "<presence" + at("from", room + "/" + nick) + at("type", type) + "><x xmlns='" + MUC_USER
                + "'><item affiliation='none' role='participant'/>" + status + "</x></presence>";
    }

    /** Sends to the session with that full JID, or to every session of that bare JID. */
    private boolean route(String to, String xml) {
        boolean sent = false;
        for (Session s : sessions.values()) {
            if (s.jid().equals(to) || (!to.contains("/") && bare(s.jid()).equals(to))) {
                s.send(xml);
                sent = true;
            }
        }
        return sent;
    }

    private Map<String, Item> roster(String user) {
        return rosters.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }

    private Item item(String user, String jid) {
        return roster(user).computeIfAbsent(jid, Item::new);
    }

    private void push(String user, Item item) {
        for (Session s : sessions.values()) {
            if (s.user.equals(user)) {
                s.send("<iq type='set' id='push" + (++ids) + "'" + at("to", s.jid())
                        + "><query xmlns='jabber:iq:roster'>" + item + "</query></iq>");
            }
        }
    }

    private static void result(Session s, El iq, String payload) {
        s.send("<iq type='result'" + at("id", iq.attr("id")) + at("from", iq.attr("to"))
                + at("to", s.user == null ? null : s.jid()) + ">" + payload + "</iq>");
    }

    private static void error(Session s, El st, int code, String type, String condition, String text) {
        s.send("<" + st.name + " type='error'" + at("id", st.attr("id")) + at("from", st.attr("to"))
                + at("to", s.user == null ? null : s.jid()) + "><error code='" + code + "' type='" + type + "'><"
                + condition + " xmlns='" + STANZAS + "'/><text xmlns='" + STANZAS + "'>" + esc(text) + "</text></error></"
                + st.name + ">");
    }

    private static String field(String var, String type, String value) {
        return "<field" + at("var", var) + at("type", type) + ">"
                + (value == null ? "" : "<value>" + esc(value) + "</value>") + "</field>";
    }

    private static String bare(String jid) {
        return jid.contains("/") ? jid.substring(0, jid.indexOf('/')) : jid;
    }

    private static String node(String jid) {
        return jid.substring(0, jid.indexOf('@'));
    }

    private static String at(String name, String value) {
        return value == null ? "" : " " + name + "='" + esc(value) + "'";
    }

    private static String esc(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static final class Item {
        final String jid;
        final List<String> groups = new ArrayList<>();
        String name;
        String ask;
        boolean to;
        boolean from;

        Item(String jid) {
            this.jid = jid;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("<item" + at("jid", jid) + at("name", name) + at("subscription",
                    to ? (from ? "both" : "to") : from ? "from" : "none") + at("ask", ask) + ">");
            for (String g : groups) {
                b.append("<group>").append(esc(g)).append("</group>");
            }
            return b.append("</item>").toString();
        }
    }

    private static final class Room {
        final Map<String, String> occupants = new LinkedHashMap<>(); // nick -> full JID
        String password;
    }

    /** A parsed element: its attributes (xmlns among them), children and text. */
    private static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<El> kids = new ArrayList<>();
        String text = "";

        El(String name) {
            this.name = name;
        }

        static El read(XmlPullParser p) throws Exception {
            El el = new El(p.getName());
            for (int i = 0; i < p.getAttributeCount(); i++) {
                el.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
            }
            for (int e = p.next(); e != XmlPullParser.END_TAG; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    el.kids.add(read(p));
                } else if (e == XmlPullParser.TEXT) {
                    el.text += p.getText();
                }
            }
            return el;
        }

        String attr(String n) {
            return attrs.get(n);
        }

        El child(String n) {
            for (El k : kids) {
                if (k.name.equals(n)) {
                    return k;
                }
            }
            return null;
        }

        String text(String n) {
            El k = child(n);
            return k == null ? null : k.text;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("<" + name);
            attrs.forEach((k, v) -> b.append(at(k, v)));
            b.append('>').append(esc(text));
            kids.forEach(b::append);
            return b.append("</").append(name).append('>').toString();
        }
    }

    private final class Session extends Thread {
        final Socket socket;
        Writer out;
        String domain;
        String user;
        String resource;

        Session(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        String jid() {
            return user + "@" + domain + "/" + resource;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                socket();
            }
        }

        void socket() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                XmlPullParser p = new MXParser();
                p.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (int e = p.next(); e != XmlPullParser.END_TAG; e = p.next()) {
                    if (e == XmlPullParser.START_TAG && p.getDepth() == 1) {
                        domain = p.getAttributeValue(null, "to");
                        send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                                + at("from", domain) + " id='s" + getId() + "' version='1.0'><stream:features>"
                                + "<register xmlns='http://jabber.org/features/iq-register'/>"
                                + "<auth xmlns='http://jabber.org/features/iq-auth'/></stream:features>");
                    } else if (e == XmlPullParser.START_TAG) {
                        El st = El.read(p);
                        synchronized (ChatServer.this) {
                            try {
                                handle(this, st);
                            } catch (RuntimeException bad) {
                                error(this, st, 400, "modify", "bad-request", String.valueOf(bad));
                            }
                        }
                    }
                }
                send("</stream:stream>");
            } catch (Exception e) {
                // the client went away
            } finally {
                synchronized (ChatServer.this) {
                    // No unavailable presence goes to the user's contacts when a session ends,
                    // unlike RFC 6121, which has the server send one on the user's behalf.
                    if (user != null && sessions.remove(jid(), this)) {
                        for (Map.Entry<String, Room> room : new ArrayList<>(rooms.entrySet())) {
                            for (Map.Entry<String, String> o : new ArrayList<>(room.getValue().occupants.entrySet())) {
                                if (o.getValue().equals(jid())) {
                                    leave(room.getValue(), room.getKey(), o.getKey());
                                }
                            }
                        }
                    }
                }
                socket();
            }
        }
    }
}
