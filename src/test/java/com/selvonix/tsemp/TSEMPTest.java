/*
 * Loads device definitions, mappings and flag texts from JSON resources into the TSEMP singleton,
 * then checks how the objects it returns encode and decode. Named messages come from the
 * PropertyMessageFactory and are re-read through EMSMessage. Replies are built with the request's
 * app id and parsed back by the same factory. Flag, MaskedBytes and FuncWrite are also set up by
 * hand, and each reports how many bytes it consumed or refuses a missing value.
 */
package com.selvonix.tsemp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.selvonix.tsemp.flags.FlagField;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.PropertyMessageFactory;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.parser.FlagDefinition;
import com.selvonix.tsemp.parser.FlagDefinition.FlagType;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.parser.types.Flag;
import com.selvonix.tsemp.parser.types.FuncWrite;
import com.selvonix.tsemp.parser.types.MaskedBytes;
import com.selvonix.tsemp.parser.types.Uint8;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TSEMPTest {

    /**
     * This is the key the definitions are registered and looked up under. The flag test finds its
     * texts under it even though no id is passed when they are loaded.
     */
    private static final String ID = "ba4717a7-3d06-da34-3d64-0d17e2155eae";

    private static File resource(String name) throws Exception {
        // Reads from the test class path under /tsemp/. getResource gives null for a missing file,
        // so toURI then throws NullPointerException.
        return new File(TSEMPTest.class.getResource("/tsemp/" + name).toURI());
    }

    @Test
    public void namedMessageIsEncodedAndItsResponseDecoded() throws Exception {
        // The definition and the mapping are registered under ID, which the factory lookup on the
        // next line uses.
        TSEMP.getInstance().loadDeviceDefinitionConfig(resource("definition.json"), resource("mapping.json"), ID);
        PropertyMessageFactory factory = TSEMP.getInstance().getPropertyMessageFactoryForDevice(ID);

        // Re-parsing the encoded bytes checks the wire form rather than the factory's object.
        EMSMessage request = new EMSMessage(factory.createMessage("fp_output_level").getBytes());
        assertEquals(MessageType.MESSAGE_TYPE_ELEMENT, request.getMessageType());
        assertEquals(0x3500, request.getSubtype());
        assertArrayEquals(new byte[] {0x13, 1}, request.getPayload());

        // A response carrying the same app id as the request.
        EMSMessage reply = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_ELEMENT).withResponse(true)
                .withAppId(request.getAppId()).withPayload(new byte[] {0, 1, (byte) 0xF4, 1}).build();
        Map<String, Object> values = factory.parseMessage(new EMSMessage(reply.getBytes()));
        assertEquals("50.00", values.get("VALUE"));
        assertEquals("MANUAL", values.get("ADJ_MODE"));
        // The first parse was given a copy built from the bytes, so refusing the original here
        // shows the match is not made by object identity.
        assertNull("a reply is decoded once", factory.parseMessage(reply));

        EMSMessage save = new EMSMessage(factory.createMessage("fp_output_level_save",
                Collections.<String, Object>singletonMap("data", (short) -25)).getBytes());
        // -25 as a 16-bit two's-complement value is 0xFFE7, written high byte first after 0x14 and
        // 1.
        assertArrayEquals(new byte[] {0x14, 1, (byte) 0xFF, (byte) 0xE7}, save.getPayload());

        // An optional part whose value does not decode (0 in a one-based list) is skipped, and
        // the part after it is still read.
        EMSMessage settings = new EMSMessage(factory.createMessage("fp_settings").getBytes());
        assertArrayEquals(new byte[] {1, 2, 1, 3}, settings.getPayload());
        values = factory.parseMessage(new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FUNC_BASED).withResponse(true)
                .withAppId(settings.getAppId()).withPayload(new byte[] {1, 2, 0, 1, 3, 1}).build());
        assertEquals("0x01", values.get("RX1"));
        assertFalse(values.containsKey("LPF"));
    }

    @Test
    public void payloadTypesCountAndPassOnWhatTheyWrite() {
        // A flag field is written as its length and then its bytes, the form it is read from.
        Flag flag = new Flag();
        flag.setName("flag");
        byte[] encoded = flag.encode(Collections.<String, Object>singletonMap("flag", new FlagField(new byte[] {5, 6})), null);
        Map<String, Object> decoded = new HashMap<>();
        // decode returns the bytes consumed from the offset: one length byte plus the two flag
        // bytes gives 3.
        assertEquals(3, flag.decode(decoded, encoded, 0));
        assertArrayEquals(new byte[] {5, 6}, ((FlagField) decoded.get("flag")).getFlagBytes());

        // A masked field after other bytes counts its own: the element count, the mask and a word
        // for each set bit.
        assertEquals(6, new MaskedBytes().decode(decoded, new byte[] {9, 9, 2, (byte) 0xC0, 0, 1, 0, 2}, 2));

        // A write whose value is missing fails instead of leaving its entry out of the message.
        FuncWrite write = new FuncWrite();
        write.setName("x");
        write.setModule("0x01");
        write.setParam("0x02");
        write.setValue(new Uint8());
        // The name, module, param and value type are set first, then initialize is called before
        // any encode.
        write.initialize((ParametrizedMessageRepository) null);
        try {
            // The map has no entry named x, so the write has no value.
            write.encode(new HashMap<String, Object>(), null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void flagTextsAreLoadedForTheDevice() throws Exception {
        // Unlike the other loads, no device id is passed here, yet the definitions are found under
        // ID below.
        TSEMP.getInstance().loadDeviceFlagConfig(resource("flags.json"));
        FlagDefinition flags = TSEMP.getInstance().getFlagDefinitionForDevice(ID);

        assertFalse(flags.isEmpty());
        assertEquals("Supply voltage low", flags.descriptionForFlag(FlagType.APPLICATION_ALARM, 3));
        assertEquals("TEMPERATURE_HIGH", flags.descriptionForFlag(FlagType.APPLICATION_WARNING, 2));
        // Each lookup is by field type and bit index; BIOS alarm 3 has no text and gives null.
        assertNull(flags.descriptionForFlag(FlagType.BIOS_ALARM, 3));
        // getIndex and getInstanceFromCodeValue round-trip, and code 6 matches no type.
        assertEquals(FlagType.APPLICATION_ALARM, FlagType.getInstanceFromCodeValue(FlagType.APPLICATION_ALARM.getIndex()));
        assertNull(FlagType.getInstanceFromCodeValue(6));
    }
}
