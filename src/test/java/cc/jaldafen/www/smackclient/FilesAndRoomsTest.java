/*
 * Exercises file transfer and group chat through the bound service, with real Smack connections as
 * the other side. tom() starts the shared service, logs it in as tom once per JVM and opens una's
 * connection, so every test assumes that session. Transfer statuses come back through a
 * SmackServiceListener, and received data is checked with holds, which compares file contents to
 * BYTES. All waiting goes through Host.await, which also runs work posted to the main thread.
 */
package cc.jaldafen.www.smackclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;
import cc.jaldafen.www.smackclient.aidl.SmackServiceListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File transfer both ways and group-chat invitations; the app is logged in as tom, una is the other user. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndRoomsTest {

    /**
     * Three hundred copies of a 19-byte line, 5700 bytes in all; holds compares whole files
     * against it byte for byte.
     */
    private static final byte[] BYTES = "some bytes to send\n".repeat(300).getBytes();
    /**
     * Null until the first tom() call, so it also marks that the login has already happened.
     */
    private static XMPPConnection una;

    private static IServiceAidlInterface tom() throws Exception {
        IServiceAidlInterface app = Host.start();
        if (una == null) {
            // Creates tom's account from a plain client and drops that session, so the service can
            // log in with the same password.
            Host.user("tom").disconnect();
            app.login("tom", "secret");
            una = Host.user("una");
        }
        return app;
    }

    /**
     * Returns false for a missing file, a read error, or a partly written file that still differs
     * from BYTES, so it can be polled until a transfer ends.
     */
    private static boolean holds(File file) {
        try {
            return file.exists() && java.util.Arrays.equals(BYTES, Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void job16_sendFileDeliversTheBytesAndReportsItsStatus() throws Exception {
        IServiceAidlInterface app = tom();
        final File received = File.createTempFile("received", ".txt");
        // una accepts every offer and writes it into received; the listener is set before tom
        // sends anything.
        new FileTransferManager(una).addFileTransferListener(request -> {
            try {
                request.accept().recieveFile(received);
            } catch (XMPPException e) {
                throw new IllegalStateException(e);
            }
        });
        final List<String> statuses = new CopyOnWriteArrayList<>();
        // Only status strings are recorded; the test needs at least one, whatever its value.
        app.setSmackListener(new SmackServiceListener.Stub() {
            @Override
            public void receiveChatMessage(String body) {
            }

            @Override
            public void sendingFileStatus(String status, double progress, String error) {
                statuses.add(status);
            }
        });
        File sent = File.createTempFile("notes", ".txt");
        Files.write(sent.toPath(), BYTES);
        app.sendFile("una", sent.getPath(), "notes");
        // Polls until received equals BYTES, or fails once Host.await's limit is reached.
        Host.await(() -> holds(received));
        assertFalse(statuses.isEmpty());
    }

    @Test
    public void job17_anOfferedPictureIsSavedUnderPicAndAnEscapingNameRefused() throws Exception {
        tom();
        File photo = new File(Files.createTempDirectory("una").toFile(), "photo.jpg");
        Files.write(photo.toPath(), BYTES);
        FileTransferManager files = new FileTransferManager(una);
        // The offer goes to tom's full address with the resource Smack, where the service is
        // expected to be logged in.
        files.createOutgoingFileTransfer("tom@" + Host.DOMAIN + "/Smack").sendFile(photo, "a photo");
        // The service must save an offered file under pic/ in external storage, using its offered
        // name.
        Host.await(() -> holds(new File(Environment.getExternalStorageDirectory(), "pic/photo.jpg")));

        OutgoingFileTransfer escape = files.createOutgoingFileTransfer("tom@" + Host.DOMAIN + "/Smack");
        // A name starting with "../" would land one level above pic/; the service must refuse it,
        // and the check below confirms no escape.jpg appeared in the storage root.
        escape.sendStream(new ByteArrayInputStream(BYTES), "../escape.jpg", BYTES.length, "outside pic/");
        Host.await(escape::isDone);
        assertEquals(FileTransfer.Status.refused, escape.getStatus());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.jpg").exists());
    }

    @Test
    public void job18_anInvitationMakesTheServiceJoinTheRoom() throws Exception {
        tom();
        // una joins the room talk in the conference service and invites tom's bare jid. The test
        // passes once the room counts two occupants, meaning the service accepted the invitation
        // and joined.
        MultiUserChat room = new MultiUserChat(una, "talk@conference." + Host.DOMAIN);
        room.join("una", "pw");
        room.invite("tom@" + Host.DOMAIN, "join us");
        Host.await(() -> room.getOccupantsCount() == 2);
    }
}
