/*
 * Drives IPService directly, without the activity, and records each status it reports through a
 * listener. The tests cover four cases: the status order for a device that identifies itself, an
 * address where nothing answers, polls that stop being answered, and a different device appearing
 * at the same address. Each test uses its own loopback address. Teardown stops any device and then
 * disconnects the service.
 */
package com.selvonix.ace8android.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvonix.ace8android.AppHost;
import com.selvonix.ace8android.StandIn;
import com.selvonix.ace8android.communication.ip.IPService;
import com.selvonix.tsemp.message.EMSMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class IpConnectionRulesTest {

    /**
     * Every status received, in order. The first test compares this list exactly, so any extra
     * step would fail it.
     */
    private final List<ConnectionStatus> statuses = new ArrayList<>();
    private String deviceType;
    private StandInDevice device;
    private IPService service;

    private final ConnectionListener listener = new ConnectionListener() {
        @Override public synchronized void connectionStatusChanged(ConnectionStatus status) { statuses.add(status); }
        @Override public void connectionDeviceTypeChanged(String type) { deviceType = type; }
        @Override public void connectionDeviceNameChanged(String name) { }
        @Override public void connectionDeviceIdentifierChanged(String identifier) { }
        @Override public void messageReceived(EMSMessage message) { }
        @Override public void deviceCreated() { }
    };

    @After
    public void tearDown() {
        // device stays null in the silent-address test, which starts no device.
        if (device != null) {
            device.stop();
        }
        service.disconnect();
    }

    /**
     * Polls has() for up to the given number of seconds. A status recorded at any earlier point
     * also counts, not only one that arrives after the call.
     */
    private boolean reached(ConnectionStatus status, int seconds) throws InterruptedException {
        return AppHost.waitFor(() -> has(status), seconds);
    }

    private synchronized boolean has(ConnectionStatus status) {
        return statuses.contains(status);
    }

    /**
     * A device must already be listening at the address, or CONNECTED_DEVICE is not reached within
     * 10 s and the assertion fails.
     */
    private void connect(String address) throws InterruptedException {
        service = new IPService(listener);
        service.connect(address);
        assertTrue(reached(ConnectionStatus.CONNECTED_DEVICE, 10));
    }

    @Test
    public void identifiedDeviceClimbsTheStatusLadder() throws Exception {
        device = StandIn.ace8("127.0.0.31", "Node 1");
        connect("127.0.0.31");

        // Exactly these four statuses in this order, with nothing between them.
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING_TARGET, ConnectionStatus.CONNECTED_TARGET,
                ConnectionStatus.CONNECTING_DEVICE, ConnectionStatus.CONNECTED_DEVICE), statuses);
        assertEquals("ACE8", deviceType);
        assertEquals(StandIn.ACE8_ID, service.getDevice().getDeviceIdentifier());
    }

    @Test
    public void silentAddressIsDroppedAfterTheIdentifyTimeout() throws Exception {
        service = new IPService(listener);
        service.connect("127.0.0.32");

        assertTrue(reached(ConnectionStatus.CONNECTING_DEVICE, 5));
        assertTrue(reached(ConnectionStatus.DISCONNECTED, 15));
        assertTrue(!has(ConnectionStatus.CONNECTED_DEVICE));
    }

    @Test
    public void unansweredPollsMeanTheConnectionIsLost() throws Exception {
        device = StandIn.ace8("127.0.0.33", "Node 3");
        connect("127.0.0.33");
        // Polling is switched on only after the connection is up. During 4 s with the device
        // running, answered polls must not produce LOST_CONNECTION.
        service.setDeviceIdPolling(true);
        AppHost.waitFor(() -> false, 4);
        assertTrue(!has(ConnectionStatus.LOST_CONNECTION));

        // Once the device stops answering, LOST_CONNECTION must follow within 15 s.
        device.stop();
        assertTrue(reached(ConnectionStatus.LOST_CONNECTION, 15));
    }

    @Test
    public void anotherDeviceAtTheAddressChangesTheDeviceId() throws Exception {
        device = StandIn.ace8("127.0.0.34", "Node 4");
        connect("127.0.0.34");
        service.setDeviceIdPolling(true);

        device.stop();
        // A device with a different identifier and type now listens at the same address. The polls
        // must report it as DEVICE_ID_CHANGED within 15 s.
        device = new StandInDevice("127.0.0.34", "2af4687f-c338-4f19-b55d-7c5d829fcdd9", "Other", "AC9400", "B2",
                "2.0.1", "X1", new File("src/main/assets"), null);
        device.start();

        assertTrue(reached(ConnectionStatus.DEVICE_ID_CHANGED, 15));
    }
}
