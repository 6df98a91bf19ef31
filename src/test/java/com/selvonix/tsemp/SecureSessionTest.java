/*
 * Runs a TSEMP session over UDP against a StandInDevice that demands plain-text credentials.
 * Incoming messages and authentication outcomes are recorded as strings in one queue, so the tests
 * can check the order of events. The input stream reads one datagram per call, and the output
 * stream sends each write as one datagram on a socket connected to the device's port 2500. The
 * factory gets both streams plus a message handler and a plain-text authentication handler, and
 * the tests rely on create() returning a SecureTSEMPDevice. Authentication runs either on demand,
 * when a message is sent before a session exists, or through an explicit authenticate call.
 */
package com.selvonix.tsemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvonix.ace8android.StandIn;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;
import com.selvonix.tsemp.utils.PascalString;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInDevice;

/** A plain-text authenticated session with the stand-in device, which is started with the credentials. */
public class SecureSessionTest {

    private StandInDevice device;
    private DatagramSocket udp;
    /**
     * Written by the session's callbacks and read by the tests; a blocking queue lets next() wait
     * for an event with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private SecureTSEMPDevice session;

    @Before
    public void connect() throws Exception {
        device = StandIn.ace8("127.0.0.85", "Node 7");
        // This is the same string that onAuthenticationRequired returns below, so on-demand
        // authentication succeeds.
        device.requireCredentials("admin;secret");
        udp = new DatagramSocket();
        // Connecting lets send take packets without an address and limits receive to datagrams
        // from the device.
        udp.connect(new InetSocketAddress("127.0.0.85", 2500));
        TSEMPInStream in = new TSEMPInStream() {
            @Override
            public int read(byte[] buffer) throws java.io.IOException {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                // The count returned is the datagram's length, not the buffer's, so the reader
                // sees only the bytes that arrived.
                return packet.getLength();
            }

            @Override
            public void close() {
                // Closing the socket also ends a receive blocked on it. The disconnect test checks
                // that the socket ends up closed.
                udp.close();
            }
        };
        TSEMPOutStream out = new TSEMPOutStream() {
            @Override
            public void write(byte[] data) throws java.io.IOException {
                udp.send(new DatagramPacket(data, data.length));
            }

            @Override
            public void close() {
            }
        };
        session = (SecureTSEMPDevice) new TSEMP.DeviceFactory().setStreams(in, out).setMessageHandler(new MessageHandler() {
            @Override
            public void receivedMessage(EMSMessage message, int id) {
                // Status replies are recorded by the status code's name and any other reply by the
                // Pascal strings of its payload, so the alias reply reads "reply [Node 7]".
                events.add(message.isStatus() ? message.getStatusCode().name()
                        : "reply " + PascalString.getPascalStrings(message.getPayload()));
            }

            @Override
            public void streamError(Exception e) {
            }
        }).setPlainTextAuthenticationHandler(new PlainTextAuthenticationHandler() {
            @Override
            public void onAuthenticationFailed() {
                events.add("failed");
            }

            @Override
            public void onAuthenticationSuccess() {
                events.add("authenticated");
            }

            @Override
            public String onAuthenticationRequired() {
                // This is the answer given when the device asks for credentials.
                return "admin;secret";
            }
        }).create();
    }

    @After
    public void close() {
        udp.close();
        // disconnect may already have closed udp, and closing a DatagramSocket again has no
        // effect.
        device.stop();
    }

    private String next() throws InterruptedException {
        // Returns null after three seconds with no event, which then fails the assertEquals it is
        // compared in.
        return events.poll(3, TimeUnit.SECONDS);
    }

    private static EMSMessage aliasRequest() {
        // A general alias-name request that takes a fresh running app id on each call.
        return new EMSMessage.Factory(MessageType.MESSAGE_TYPE_GENERAL).withCommand(GeneralMessage.EMS_ALIAS_NAME)
                .withRunningAppId().build();
    }

    @Test
    public void sessionIsAnsweredOnceAuthenticatedAndStoppedOnDisconnect() throws Exception {
        // The device asks for a session; the handler's credentials start it.
        session.sendMessage(aliasRequest());
        // The first event is the authentication, not a reply, because this request started the
        // session.
        assertEquals("authenticated", next());
        session.sendMessage(aliasRequest());
        // The name given to StandIn.ace8 comes back as a single Pascal string.
        assertEquals("reply [Node 7]", next());

        // The device closes once the stop-session request is answered.
        session.disconnect();
        // Waits longer than next() does, for the status that answers the stop-session request.
        assertEquals(StatusMessage.EMS_STATUS_OK.name(), events.poll(10, TimeUnit.SECONDS));
        // Only the input stream's close() and the close() after the test shut udp, so this shows
        // disconnect closed the input stream.
        assertTrue(udp.isClosed());
    }

    @Test
    public void wrongPasswordIsRefusedUntilTheRightOne() throws Exception {
        session.authenticate("admin;wrong");
        assertEquals("failed", next());
        try {
            // After a failed login, sending throws SecurityException and no event is queued.
            session.sendMessage(aliasRequest());
            fail("a message was sent without a session");
        } catch (SecurityException expected) {
            assertTrue(events.isEmpty());
        }

        session.authenticate("admin;secret");
        // A later authenticate with the right credentials still opens the session.
        assertEquals("authenticated", next());
    }
}
