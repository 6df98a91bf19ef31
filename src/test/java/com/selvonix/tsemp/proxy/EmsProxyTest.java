package com.selvonix.tsemp.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

public class EmsProxyTest {

    @Test
    public void relaysRequestsAndWritesTheCapturedParameters() throws Exception {
        File output = File.createTempFile("capture", ".json");
        try (DatagramSocket element = new DatagramSocket(new InetSocketAddress("127.0.0.4", 2500));
                DatagramSocket client = new DatagramSocket()) {
            EmsProxy proxy = new EmsProxy("127.0.0.4", "127.0.0.3", output.getPath());
            proxy.start();
            // Lets the proxy thread bind before the first datagram, which would otherwise be lost.
            Thread.sleep(300);
            // a request cut short after its command byte is dropped, and the proxy goes on
            byte[] shortRequest = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_ELEMENT).withCommand(0x3500)
                    .withAppId(8).withPayload(new byte[] {0x30}).build().getBytes();
            client.send(new DatagramPacket(shortRequest, shortRequest.length, InetAddress.getByName("127.0.0.3"), 2500));
            // masked get of module 1, family 7, parameters 16..18
            byte[] request = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_ELEMENT).withCommand(0x3500)
                    .withAppId(9).withPayload(new byte[] {0x30, 1, 0, 7, 16, 3, (byte) 0xE0}).build().getBytes();
            // The timeouts turn a lost datagram into a test failure instead of a hang.
            client.setSoTimeout(5000);
            client.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.3"), 2500));

            DatagramPacket received = new DatagramPacket(new byte[256], 256);
            element.setSoTimeout(5000);
            element.receive(received);
            // Matching the full request also shows that the short request sent before it was not
            // forwarded.
            assertArrayEquals(request, Arrays.copyOf(received.getData(), received.getLength()));
            byte[] reply = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_ELEMENT).withResponse(true).withAppId(9)
                    .withPayload(new byte[] {0, 7, 16, 3, (byte) 0xE0, 0, 10, 0, 11, 0, 12}).build().getBytes();
            element.send(new DatagramPacket(reply, reply.length, received.getSocketAddress()));

            DatagramPacket relayed = new DatagramPacket(new byte[256], 256);
            client.receive(relayed);
            assertArrayEquals(reply, Arrays.copyOf(relayed.getData(), relayed.getLength()));

            proxy.terminate();
            proxy.join(3000);
            proxy.saveState();
        }
        JsonNode capture = new ObjectMapper().readTree(output);
        assertEquals(7, capture.get("moduleFamily").get("1").asInt());
        JsonNode parameters = capture.get("moduleParameters").get("1");
        // The array runs from 0 to 18, so it has 19 entries, and the byte pairs 0,10 and 0,12 come
        // out as 10 and 12.
        assertEquals(19, parameters.size());
        assertEquals(10, parameters.get(16).asInt());
        assertEquals(12, parameters.get(18).asInt());
        output.delete();
    }
}
