/*
 * Stand-in for an amplifier (a device is not rebuilt here): answers the app's TSEMP protocol on UDP
 * port 2500 of the address it is started on, with the identity given on its command line. It
 * serves the device's named property messages from the app's own device description file, decoding
 * each request and encoding the reply with the description's payload definitions; values the app
 * writes (<name>_save) are kept and read back, the others come from a values file or from the
 * definitions. Started with credentials, it answers a sender only within a plain-text authenticated
 * session that the sender started with them.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvonix.ace8android.definitions.device.DeviceFileDefinition;
import com.selvonix.ace8android.definitions.device.parser.DeviceFileParser;
import com.selvonix.tsemp.mappedmessage.repositoryimpl.ClasspathTsempMessageRepository;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.CtmAcxMessage;
import com.selvonix.tsemp.message.messagetypes.FlagMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.SecurityMessage;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;
import com.selvonix.tsemp.parser.DeviceDefinition;
import com.selvonix.tsemp.parser.DeviceDefinitionParser;
import com.selvonix.tsemp.parser.MessageDefinition;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.parser.ParametrizedMessageRepositoryImpl;
import com.selvonix.tsemp.parser.PayloadRootType;
import com.selvonix.tsemp.parser.format.BitPatternFormat;
import com.selvonix.tsemp.parser.types.EncodeOnlyType;
import com.selvonix.tsemp.parser.types.Mask;
import com.selvonix.tsemp.parser.types.PayloadPartType;
import com.selvonix.tsemp.parser.types.ValueType;
import com.selvonix.tsemp.utils.ByteHelper;
import com.selvonix.tsemp.utils.GUID;
import com.selvonix.tsemp.utils.PascalString;
import com.selvonix.tsemp.utils.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class StandInDevice implements Runnable {

    /** The app's IP transport reads at most this many bytes of a datagram. */
    static final int MAX_REPLY = 256;

    private final String address;
    private final String deviceId;
    private String name;
    private final String type;
    private final String hwVersion;
    private String swVersion;
    private final String serial;
    private final DeviceDefinition description;
    private final ParametrizedMessageRepository repository;
    /**
     * Wire values by message name, then by field name (lower case): the values file, then what the
     * app writes.
     */
    private final Map<String, Map<String, byte[]>> values = new HashMap<>();
    /** Written values of the fields whose names are the device's own (not "data", "value" ...). */
    private final Map<String, byte[]> fields = new HashMap<>();
    /** Field names that many messages share; their values are kept per message only. */
    private static final List<String> MESSAGE_FIELDS = Arrays.asList("data", "value", "status", "value_status");
    private DatagramSocket socket;
    /** The S-record lines of a software update under way, the next block's number. */
    private ByteArrayOutputStream update;
    private int updateBlock;
    /** A complete update, started by the next boot, and the image's data after that. */
    private byte[] completedUpdate;
    private byte[] image;
    private long rebootUntil;
    /** "user;password" that a session starts with, or null when the device asks for none. */
    private String credentials;
    /** The senders within a session. */
    private final Set<SocketAddress> sessions = new HashSet<>();

    /**
     * @param assets the app's assets folder, which holds the device file {@code <deviceId>.json}
     *               (if the app supports the device) and the description and mapping files it names
     * @param valuesFiles JSON of wire values ({@code {"message": {"FIELD": "0x0102"}}}); a later file's
     *               values replace an earlier one's
     */
    public StandInDevice(String address, String deviceId, String name, String type, String hwVersion,
            String swVersion, String serial, File assets, File... valuesFiles) throws IOException {
        this.address = address;
        this.deviceId = deviceId;
        this.name = name;
        this.type = type;
        this.hwVersion = hwVersion;
        this.swVersion = swVersion;
        this.serial = serial;
        File deviceFileName = new File(assets, deviceId + ".json");
        if (deviceFileName.exists()) {
            DeviceFileParser deviceFile = new DeviceFileParser(deviceFileName);
            deviceFile.parseFiles();
            DeviceFileDefinition files = deviceFile.getDefinition();
            DeviceDefinitionParser parser = new DeviceDefinitionParser(new File(assets, files.getDeviceDescFile()),
                    new File(assets, files.getMappingsFile()));
            parser.parseFiles();
            description = parser.getDefinition();
            // Its ingress switches too, with the messages of the protocol library's class path.
            description.getMessageDefinitions().putAll(
                    new ClasspathTsempMessageRepository().lookupTsempMessage("ingress").getMessageDefinitions());
            repository = new ParametrizedMessageRepositoryImpl(parser.getMapping(), description);
        } else {
            // A device the app has no files for answers only the general and flag messages.
            description = null;
            repository = null;
        }
        for (File valuesFile : valuesFiles == null ? new File[0] : valuesFiles) {
            Map<String, Map<String, String>> initial = new ObjectMapper().readValue(valuesFile, Map.class);
            for (Map.Entry<String, Map<String, String>> message : initial.entrySet()) {
                for (Map.Entry<String, String> field : message.getValue().entrySet()) {
                    valuesOf(message.getKey()).put(field.getKey().toLowerCase(), StringTools.hexValueToBytes(field.getValue()));
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 7) {
            System.err.println("StandInDevice <address> <device id> <name> <type> <hw version> <sw version> <serial>"
                    + " [assets dir] [values files, separated by '" + File.pathSeparator + "']");
            System.exit(1);
        }
        File assets = new File(args.length > 7 ? args[7] : "src/main/assets");
        List<File> valuesFiles = new ArrayList<>();
        for (String name : args.length > 8 ? args[8].split(File.pathSeparator) : new String[0]) {
            valuesFiles.add(new File(name));
        }
        StandInDevice device = new StandInDevice(args[0], args[1], args[2], args[3], args[4], args[5], args[6],
                assets, valuesFiles.toArray(new File[0]));
        device.requireCredentials(System.getProperty("standin.credentials"));
        device.start();
        System.out.println("Device " + args[2] + " (" + args[3] + ", " + args[1] + ") on " + args[0] + ":2500");
    }

    public synchronized void start() throws SocketException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, 2500));
        Thread thread = new Thread(this, "StandInDevice " + address);
        thread.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /** A session started with these credentials ("user;password") is needed, or none when null. */
    public synchronized void requireCredentials(String credentials) {
        this.credentials = credentials;
    }

    /** The value of a field as the device holds it, or null. */
    public synchronized byte[] getValue(String message, String field) {
        byte[] value = valuesOf(message).get(field.toLowerCase());
        return value != null ? value : fields.get(field.toLowerCase());
    }

    @Override
    public void run() {
        DatagramSocket socket = this.socket;
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                EMSMessage request = new EMSMessage(Arrays.copyOf(packet.getData(), packet.getLength()));
                byte[] reply;
                synchronized (this) {
                    reply = answer(request, packet.getSocketAddress());
                }
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("Stand-in device: " + e);
                }
            } catch (RuntimeException e) {
                System.err.println("Stand-in device could not answer: " + e);
            }
        }
    }

    /** The reply to a sender's request, or null for a message that is no request. */
    byte[] answer(EMSMessage request, SocketAddress sender) throws IOException {
        if ((request.getHeader()[EMSMessage.HEADER_FIELD_FLAGS] & EMSMessage.MESSAGE_REPLY) != 0) {
            return null;
        }
        if (System.currentTimeMillis() < rebootUntil) {
            return null;
        }
        MessageType messageType = request.getMessageType();
        int subtype = request.getSubtype();
        if (messageType == MessageType.MESSAGE_TYPE_SECURITY) {
            return session(request, sender);
        } else if (credentials != null && !sessions.contains(sender)) {
            return status(request, StatusMessage.EMS_PLAIN_TEXT_AUTHENTICATION_REQUIRED);
        } else if (messageType == MessageType.MESSAGE_TYPE_SW_UPD) {
            return softwareUpdate(request);
        } else if (messageType == MessageType.MESSAGE_TYPE_GENERAL && subtype == GeneralMessage.EMS_BOOT.getValue()) {
            boot();
            return null;
        } else if (messageType == MessageType.MESSAGE_TYPE_GENERAL && subtype == GeneralMessage.EMS_GET_VIEWER_ID.getValue()) {
            return reply(request, GUID.createGUIDPayload(deviceId));
        } else if (messageType == MessageType.MESSAGE_TYPE_GENERAL && subtype == GeneralMessage.EMS_ALIAS_NAME.getValue()) {
            if (request.getPayload().length > 0) {
                name = PascalString.getPascalString(request.getPayload(), 0).left;
            }
            return reply(request, PascalString.generatePascalString(name));
        } else if (messageType == MessageType.MESSAGE_TYPE_GENERAL && subtype == GeneralMessage.EMS_GET_GEN_DATA.getValue()) {
            return reply(request, genData());
        } else if (messageType == MessageType.MESSAGE_TYPE_FLAGS && subtype == FlagMessage.EMS_GET_FLAGS.getValue()) {
            return reply(request, flags());
        } else if (messageType == MessageType.MESSAGE_TYPE_ELEMENT && subtype == 0x3500 && request.getPayload().length > 4
                && request.getPayload()[0] == CtmAcxMessage.CTM_MASK_ACX_GET_PARAMETER.getValue()) {
            return reply(request, modemParameters(request.getPayload()));
        }
        return answerNamed(request);
    }

    /** Plain-text authentication: a session starts with the user name and password, two Pascal strings. */
    private byte[] session(EMSMessage request, SocketAddress sender) {
        if (request.getSubtype() == SecurityMessage.EMS_PLAIN_TEXT_AUTHENTICATION_START_SESSION.getValue()) {
            if (credentials == null) {
                return status(request, StatusMessage.EMS_PLAIN_TEXT_AUTHENTICATION_DISABLED);
            }
            List<String> given = PascalString.getPascalStrings(request.getPayload());
            if (given.size() != 2 || !credentials.equals(given.get(0) + ";" + given.get(1))) {
                return status(request, StatusMessage.EMS_PLAIN_TEXT_AUTHENTICATION_INVALID);
            }
            sessions.add(sender);
            return status(request, StatusMessage.EMS_STATUS_OK);
        } else if (request.getSubtype() == SecurityMessage.EMS_PLAIN_TEXT_AUTHENTICATION_STOP_SESSION.getValue()) {
            sessions.remove(sender);
            return status(request, StatusMessage.EMS_STATUS_OK);
        }
        return status(request, StatusMessage.EMS_INVALID_PCKT_SUBTYPE);
    }

    /**
     * A software update: prepare (16) names the hardware model, which must be the device's own type;
     * the data blocks (48) follow in order, each its number and S-record lines; complete (64) takes
     * the image, which the next boot starts; abort (80) drops what came.
     */
    private byte[] softwareUpdate(EMSMessage request) {
        byte[] payload = request.getPayload();
        switch (request.getSubtype()) {
            case 16:
                update = null;
                if (!type.equals(PascalString.getPascalString(payload, 0).left)) {
                    return status(request, StatusMessage.EMS_SWUD_WRONG_MODEL);
                }
                update = new ByteArrayOutputStream();
                updateBlock = 0;
                return status(request, StatusMessage.EMS_STATUS_OK);
            case 48:
                if (update == null) {
                    return status(request, StatusMessage.EMS_SWUD_NOT_READY);
                }
                if (ByteHelper.getWord(payload, 0) != updateBlock) {
                    return status(request, StatusMessage.EMS_SWUD_WRONG_BLOCK);
                }
                update.write(payload, 2, payload.length - 2);
                updateBlock++;
                return status(request, StatusMessage.EMS_STATUS_OK);
            case 64:
                if (update == null) {
                    return status(request, StatusMessage.EMS_SWUD_NOT_READY);
                }
                completedUpdate = update.toByteArray();
                update = null;
                return status(request, StatusMessage.EMS_STATUS_OK);
            case 80:
                update = null;
                return status(request, StatusMessage.EMS_STATUS_OK);
            default:
                return status(request, StatusMessage.EMS_INVALID_PCKT_SUBTYPE);
        }
    }

    /**
     * Restarts: silent for ten seconds, long enough for the app to miss three identity polls and
     * reconnect, then running the image completed before, whose version is the
     * end of its S0 header ("ACE8_1.3.0").
     */
    private void boot() {
        rebootUntil = System.currentTimeMillis() + 10000;
        if (completedUpdate == null) {
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String header = "";
        String records = new String(completedUpdate, StandardCharsets.US_ASCII);
        for (int i = 0; i + 4 <= records.length(); ) {
            char recordType = records.charAt(i + 1);
            int count = Integer.parseInt(records.substring(i + 2, i + 4), 16);
            byte[] bytes = StringTools.hexStringToBytes(records.substring(i + 4, i + 4 + 2 * count));
            int addressLength = recordType == '2' || recordType == '8' ? 3 : recordType == '3' || recordType == '7' ? 4 : 2;
            byte[] recordData = Arrays.copyOfRange(bytes, addressLength, bytes.length - 1);
            if (recordType == '0') {
                header = new String(recordData, StandardCharsets.US_ASCII);
            } else if (recordType >= '1' && recordType <= '3') {
                data.write(recordData, 0, recordData.length);
            }
            i += 4 + 2 * count;
        }
        image = data.toByteArray();
        swVersion = header.substring(header.lastIndexOf('_') + 1);
        completedUpdate = null;
    }

    /** The data of the software image the device runs since its last update, or null. */
    public synchronized byte[] getImage() {
        return image;
    }

    /** Type, hardware version, serial number, then the software version as two bytes "a.b.c". */
    private byte[] genData() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PascalString.generatePascalString(type));
        out.write(PascalString.generatePascalString(hwVersion));
        out.write(PascalString.generatePascalString(serial));
        BitPatternFormat format = new BitPatternFormat();
        format.setPattern("nnnn.nnnn.nnnnnnnn");
        out.write(2);
        out.write(format.unformat(swVersion, 2));
        return out.toByteArray();
    }

    /** The six flag fields, each a length and its bit mask, from the values of "flags". */
    private byte[] flags() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String field : new String[] {"BIOS_ALARM", "BIOS_WARNING", "BIOS_NOTIFICATION", "APPLICATION_ALARM",
                "APPLICATION_WARNING", "APPLICATION_NOTIFICATION"}) {
            byte[] mask = valuesOf("flags").get(field.toLowerCase());
            if (mask == null) {
                out.write(0);
            } else {
                out.write(mask.length);
                out.write(mask, 0, mask.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * A named message of the description: the one whose request's fixed bytes (type, subtype and
     * command parts) start the request. A request with values keeps them; the reply is the message's
     * response with the values held for it.
     */
    private byte[] answerNamed(EMSMessage request) throws IOException {
        if (description == null) {
            return status(request, StatusMessage.EMS_INVALID_PCKT_SUBTYPE);
        }
        byte[] body = concat(ByteHelper.convertNumberToByteArray((short) request.getSubtype()), request.getPayload());
        String matched = null;
        int matchedLength = -1;
        for (Map.Entry<String, MessageDefinition> entry : description.getMessageDefinitions().entrySet()) {
            PayloadRootType definition = entry.getValue().getRequest();
            if (definition == null || definition.getEmsMessageType() != request.getMessageType()) {
                continue;
            }
            byte[] prefix = fixedPrefix(definition);
            // Of a read and a write with the same fixed bytes, a request with more bytes is the write.
            boolean better = prefix.length > matchedLength || (prefix.length == matchedLength
                    && entry.getKey().endsWith("_save") == body.length > prefix.length);
            if (better && startsWith(body, prefix)) {
                matched = entry.getKey();
                matchedLength = prefix.length;
            }
        }
        if (matched == null) {
            return status(request, StatusMessage.EMS_INVALID_PCKT_SUBTYPE);
        }
        if (matched.equals("GET_PROPERTIES")) {
            return reply(request, properties(request.getPayload()));
        }
        MessageDefinition definition = description.getMessageDefinitions().get(matched);
        if (body.length > matchedLength) {
            String read = matched.endsWith("_save") ? matched.substring(0, matched.length() - "_save".length()) : matched;
            for (Map.Entry<String, byte[]> field : decodeValues(definition.getRequest(), body, matchedLength).entrySet()) {
                String name = field.getKey().toLowerCase();
                valuesOf(read).put(name.equals("data") ? dataField(read) : name, field.getValue());
                valuesOf(matched).put(name, field.getValue());
                // A write without a read of its own changes the field wherever the device shows it.
                if (!MESSAGE_FIELDS.contains(name) && !description.getMessageDefinitions().containsKey(read)) {
                    fields.put(name, field.getValue());
                    for (Map<String, byte[]> messageValues : values.values()) {
                        if (messageValues.containsKey(name)) {
                            messageValues.put(name, field.getValue());
                        }
                    }
                }
            }
        }
        if (definition.getResponse() == null) {
            return status(request, StatusMessage.EMS_STATUS_OK);
        }
        return reply(request, encodeValues(definition.getResponse(), valuesOf(matched)));
    }

    /**
     * The field of a read that the app writes as "data": "offset" for an offset from another line,
     * else "value", else the read's only field.
     */
    private String dataField(String read) {
        List<String> names = new ArrayList<>();
        MessageDefinition definition = description.getMessageDefinitions().get(read);
        if (definition != null && definition.getResponse() != null) {
            for (PayloadPartType part : definition.getResponse().getPayload()) {
                if (part.getName() != null) {
                    names.add(part.getName().toLowerCase());
                }
            }
        }
        if (names.contains("offset")) {
            return "offset";
        }
        return !names.contains("value") && names.size() == 1 ? names.get(0) : "value";
    }

    /** The bytes of the leading fixed parts (subtype and commands) of a request definition. */
    private byte[] fixedPrefix(PayloadRootType definition) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (PayloadPartType part : definition.getPayload()) {
            if (!(part instanceof EncodeOnlyType)) {
                break;
            }
            byte[] bytes = part.encode(null, repository);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    /** The wire bytes of each named value part of a request, after its fixed prefix. */
    private Map<String, byte[]> decodeValues(PayloadRootType definition, byte[] body, int offset) {
        Map<String, byte[]> result = new HashMap<>();
        List<PayloadPartType> parts = definition.getPayload();
        for (int i = 0; i < parts.size(); i++) {
            PayloadPartType part = parts.get(i);
            if (part instanceof EncodeOnlyType || offset >= body.length) {
                continue;
            }
            if (part instanceof Mask) {
                // A masked write: the values that follow are those of the mask's parameter bytes.
                List<Byte> present = new ArrayList<>();
                offset += Mask.decodeMask(present, body, offset);
                for (Byte parameter : present) {
                    for (PayloadPartType value : parts.subList(i + 1, parts.size())) {
                        if (parameter.equals(((ValueType) value).getParameterByte())) {
                            int length = value.decode(new HashMap<String, Object>(), body, offset);
                            result.put(value.getName(), Arrays.copyOfRange(body, offset, offset + length));
                            offset += length;
                        }
                    }
                }
                break;
            }
            int length = part.decode(new HashMap<String, Object>(), body, offset);
            if (part.getName() != null) {
                result.put(part.getName(), Arrays.copyOfRange(body, offset, offset + length));
            }
            offset += length;
        }
        return result;
    }

    /** A response payload: each part from the held wire value, else its definition's default, else zeros. */
    private byte[] encodeValues(PayloadRootType definition, Map<String, byte[]> held) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (PayloadPartType part : definition.getPayload()) {
            byte[] bytes = null;
            if (part.getName() != null) {
                String name = part.getName().toLowerCase();
                bytes = held.containsKey(name) ? held.get(name) : fields.get(name);
            }
            if (bytes == null) {
                try {
                    bytes = part.encode(new HashMap<String, Object>(), repository);
                } catch (RuntimeException e) {
                    bytes = new byte[part instanceof ValueType ? part.decode(new HashMap<String, Object>(), new byte[64], 0) : 0];
                }
            }
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    private Map<String, byte[]> valuesOf(String message) {
        Map<String, byte[]> messageValues = values.get(message);
        if (messageValues == null) {
            messageValues = new HashMap<>();
            values.put(message, messageValues);
        }
        return messageValues;
    }

    /**
     * The transponder modem's parameters that a mask after the 4-byte header asks for: the reply
     * repeats the mode, modem and mask, then gives each parameter in 2 bytes. The modem's MAC address is
     * 00:50:C2 and the last 3 characters of the serial number; the RISC channel and IP address are the
     * values file's "modem_parameters" (RISC_CHANNEL_ID, RISC_IP_HIGH, RISC_IP_LOW, 2 bytes each), 0 where
     * it gives none.
     */
    private byte[] modemParameters(byte[] request) {
        List<Byte> ids = new ArrayList<>();
        Mask.decodeMask(ids, request, 4);
        byte[] bytes = serial.getBytes(StandardCharsets.US_ASCII);
        byte[] last = Arrays.copyOfRange(bytes, Math.max(0, bytes.length - 3), Math.max(3, bytes.length));
        Map<String, byte[]> parameters = valuesOf("modem_parameters");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(request, 0, 2);
        reply.write(request, 4, request.length - 4);
        for (byte id : ids) {
            byte[] value;
            switch (id) {
                case 0x23: case 0x57: value = new byte[] {0x00, 0x50}; break;
                case 0x24: case 0x58: value = new byte[] {(byte) 0xC2, last[0]}; break;
                case 0x25: case 0x59: value = new byte[] {last[1], last[2]}; break;
                case 0x5A: case 0x52: value = parameters.get("risc_channel_id"); break;
                case 0x5D: case 0x53: value = parameters.get("risc_ip_high"); break;
                case 0x5E: case 0x54: value = parameters.get("risc_ip_low"); break;
                default: value = null;
            }
            reply.write(value != null ? value : new byte[2], 0, 2);
        }
        return reply.toByteArray();
    }

    /**
     * The property records after the requested id and index (signed bytes, id first), at most the
     * requested count of them (0: as many as the reply holds): a record count, then each record's id,
     * index, length 0 and 20 bytes, the state, 2 bytes, the 16-bit value and 15 bytes. The records are
     * the values file's "GET_PROPERTIES", each "ID/INDEX" with its state and value (3 bytes).
     */
    private byte[] properties(byte[] request) {
        int after = request[2] * 256 + request[3];
        int wanted = ByteHelper.getWord(request, 4);
        TreeMap<Integer, byte[]> records = new TreeMap<>();
        for (Map.Entry<String, byte[]> property : valuesOf("GET_PROPERTIES").entrySet()) {
            String[] idAndIndex = property.getKey().split("/");
            byte id = Byte.parseByte(idAndIndex[0]);
            byte index = Byte.parseByte(idAndIndex[1]);
            byte[] stateAndValue = property.getValue();
            int at = id * 256 + index;
            if (at > after) {
                records.put(at, new byte[] {id, index, 0, stateAndValue[0], 0, 0, stateAndValue[1],
                        stateAndValue[2], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        for (byte[] record : records.values()) {
            if ((count == wanted && wanted > 0) || EMSMessage.HEADER_LENGTH + 2 + record.length * (count + 1) > MAX_REPLY) {
                break;
            }
            out.write(record, 0, record.length);
            count++;
        }
        return concat(ByteHelper.convertNumberToByteArray((short) count), out.toByteArray());
    }

    private static byte[] reply(EMSMessage request, byte[] payload) {
        byte[] bytes = new EMSMessage.Factory(request.getMessageType()).withResponse(true).withAppId(request.getAppId())
                .withPayload(payload).build().getBytes();
        if (bytes.length > MAX_REPLY) {
            throw new IllegalStateException("Reply of " + bytes.length + " bytes is longer than " + MAX_REPLY);
        }
        return bytes;
    }

    private static byte[] status(EMSMessage request, StatusMessage status) {
        return new EMSMessage.Factory(MessageType.MESSAGE_TYPE_STATUS).withResponse(true)
                .withAppId(request.getAppId()).withCommand(status).build().getBytes();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        return bytes.length >= prefix.length && Arrays.equals(Arrays.copyOf(bytes, prefix.length), prefix);
    }
}
