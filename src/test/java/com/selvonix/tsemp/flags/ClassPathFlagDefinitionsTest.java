/*
 * Starts a StandInDevice whose raised flags are read from a temporary JSON file, asks it for its
 * flags over UDP, and names each raised bit through ClassLoaderFlagDefRepository. FlagParser turns
 * the reply payload into a map from field-type ordinal to the set of raised bit indices. Each pair
 * is then looked up for the ACE8 device type. The names are collected in a TreeSet, so the
 * expected string has a fixed, sorted order.
 */
package com.selvonix.tsemp.flags;

import static org.junit.Assert.assertEquals;

import com.selvonix.tsemp.flags.mapping.repositoryImpl.ClassLoaderFlagDefRepository;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.FlagMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.parser.FlagParser;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import standin.StandInDevice;

/** A device's flags reply decoded into named flags with the definitions on the class path. */
public class ClassPathFlagDefinitionsTest {

    @Test
    public void raisedFlagsAreNamedByTheClassPathDefinitions() throws Exception {
        File raised = File.createTempFile("flags", ".json");
        // 0x18 raises bits 3 and 4 of the application alarm field and 0x11 raises bits 0 and 4 of
        // the warning field, bit 0 being the least significant. These are the indices in the
        // expected names.
        Files.write(raised.toPath(), "{\"flags\": {\"APPLICATION_ALARM\": \"0x18\", \"APPLICATION_WARNING\": \"0x11\"}}"
                .getBytes(StandardCharsets.UTF_8));
        StandInDevice device = new StandInDevice("127.0.0.91", "3c2b7f4e-91a0-4d6b-8e15-a7c9d2f04e61", "Node 7",
                "ACE8", "A1", "1.2.5", "ABC1234", new File("src/main/assets"),
                new File("stubs/standin/values/ACE8.json"), raised);
        device.start();
        try (DatagramSocket socket = new DatagramSocket()) {
            // A missing reply throws SocketTimeoutException after three seconds instead of
            // blocking the test.
            socket.setSoTimeout(3000);
            byte[] request = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FLAGS).withCommand(FlagMessage.EMS_GET_FLAGS)
                    .withRunningAppId().build().getBytes();
            socket.send(new DatagramPacket(request, request.length, new InetSocketAddress("127.0.0.91", 2500)));
            byte[] buffer = new byte[1024];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            // Only the received length is copied, because the rest of the buffer would otherwise
            // be read as payload.
            byte[] payload = new EMSMessage(Arrays.copyOf(buffer, reply.getLength())).getPayload();

            Set<String> named = new TreeSet<>();
            ClassLoaderFlagDefRepository definitions = new ClassLoaderFlagDefRepository();
            for (Map.Entry<Integer, Set<Integer>> field : FlagParser.getParser().parseFlagMessage(payload).flagTypesSetMap.entrySet()) {
                for (int index : field.getValue()) {
                    // The map key is used as the ordinal of FlagFieldType.
                    FlagFieldType type = FlagFieldType.values()[field.getKey()];
                    named.add(type + " " + index + " " + definitions.lookupFlagDefinition(type, index, "ACE8").getCode());
                }
            }
            // A flag without a definition is named by its field and index.
            assertEquals("[APPLICATION_ALARM 3 LOW_VOLTAGE, APPLICATION_ALARM 4 TEMP_HIGH, APPLICATION_NOTIFICATION 1 "
                    + "APPLICATION_NOTIFICATION: 1, APPLICATION_WARNING 0 APPLICATION_WARNING: 0, APPLICATION_WARNING 4 "
                    + "TEMP_HIGH]", named.toString());
        } finally {
            // Stops the device even when the request or an assertion fails.
            device.stop();
        }
    }
}
