/*
 * Relays UDP datagrams between clients and an EMS element and records parameter and table data
 * from the element's replies. The proxy thread receives a request on port 2500 of the bind
 * address, sends it unchanged to port 2500 of the target, waits for one reply and returns that
 * reply to the sender. For element-type exchanges with request subtype 0x3500, commands 0x30 and
 * 0x33 store 16-bit parameter values per module unit, and command 0x19 stores table bytes per
 * position. The capture maps are written only by the proxy thread. On shutdown the hook stops that
 * thread and joins it before saveState reads the maps and writes them as JSON.
 */
package com.selvonix.tsemp.proxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.utils.ByteHelper;
import com.selvonix.tsemp.utils.StringTools;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmsProxy extends Thread {

    private static final Logger            log               = LoggerFactory
            .getLogger(EmsProxy.class);
    /**
     * Volatile so the shutdown hook's write in terminate is seen by the loop in run, which
     * rechecks it at least once per 1 s receive timeout.
     */
    private volatile boolean               terminated        = false;

    /**
     * Keyed by module unit. Each array has 1024 slots indexed by parameter position, and slots
     * never captured stay 0.
     */
    private Map<Integer, short[]>          parametersTables  = new HashMap<>();
    /**
     * Holds the family from the first parameter reply seen for each unit; later replies do not
     * overwrite it.
     */
    private Map<Integer, Short>            moduleFamilyMap   = new HashMap<>();
    /**
     * Per unit, a list indexed by table position, each entry holding the bytes of the latest
     * successful reply for that position.
     */
    private Map<Integer, List<List<Byte>>> tablesData        = new HashMap<>();
    /**
     * Highest parameter position written per unit; saveState trims each parameter table to this
     * index.
     */
    private Map<Integer, Integer>          moduleParameterMaxIndex = new HashMap<>();
    private final String                   targetIp;
    private final String                   bindIp;
    private final String                   outputFile;

    public EmsProxy(final String targetIp, final String bindIp, final String outputFile) {
        this.targetIp = targetIp;
        this.bindIp = bindIp;
        this.outputFile = outputFile;
    }

    public static void main(String[] args) {
        EmsProxy proxy;
        if (args.length == 1) {
            proxy = new EmsProxy(args[0], "127.0.0.1", null);
        } else if (args.length == 2) {
            proxy = new EmsProxy(args[0], args[1], null);
        } else if (args.length == 3) {
            proxy = new EmsProxy(args[0], args[1], args[2]);
        } else {
            System.err.println("Proxy parameters:");
            System.err.println("<target_ip> [bind_ip] [output_file]");
            System.err.println("\twhere\n"
                    + "\t\ttarget_ip \tIP of the EMS element\n"
                    + "\t\tbind_ip \tIP to which the proxy should bind to\n"
                    + "\t\toutput_file \tthe file where the resulting JSON will be saved\n");
            System.err
                    .println("By default, the proxy binds to 127.0.0.1 and prints the JSON to stderr.");
            System.exit(1);
            // The compiler does not know that System.exit never returns, so this return keeps
            // proxy definitely assigned for the lines below.
            return;
        }
        // The hook is registered before the thread starts, so Ctrl-C always leads to terminate,
        // join and saveState, in that order.
        Runtime.getRuntime().addShutdownHook(new ProxyShutdownHook(proxy));
        proxy.start();
    }

    @Override
    public void run() {
        // The source socket on port 2500 faces clients, and the destination socket on an ephemeral
        // port faces the target. Try-with-resources closes both when the loop ends.
        try (DatagramSocket sourceSocket = new DatagramSocket(2500,
                InetAddress.getByName(bindIp));
                DatagramSocket destSocket = new DatagramSocket()) {
            // The 1 s timeout lets an idle loop notice termination. The 5 s timeout bounds the
            // wait for the target; if it expires, the client gets no reply for that request.
            sourceSocket.setSoTimeout(1000);
            destSocket.setSoTimeout(5000);
            InetAddress targetAddress = InetAddress.getByName(targetIp);
            log.info("EMS Proxy started on {}. Forwarding requests to {}.", bindIp, targetIp);
            if (outputFile == null) {
                log.info("Press Ctrl-C to output captured data as JSON to STDERR.");
            } else {
                log.info("Press Ctrl-C to output captured data as JSON to {}.", outputFile);
            }
            // Datagrams longer than 1024 bytes are truncated to this size on receive.
            final int bufferSize = 1024;
            while (!terminated) {
                forwardPackets(sourceSocket, destSocket, bufferSize, targetAddress);
            }
        } catch (RuntimeException | SocketException | UnknownHostException e) {
            log.error("Abrupt termination.", e);
        }
    }

    /**
     * Handles exactly one request/reply exchange per call, or returns after a 1 s timeout with no
     * request.
     */
    @SuppressWarnings("squid:S106")
    private void forwardPackets(DatagramSocket sourceSocket, DatagramSocket destSocket,
            final int bufferSize, InetAddress targetAddress) {
        try {
            DatagramPacket inPacket = new DatagramPacket(new byte[bufferSize], bufferSize);
            sourceSocket.receive(inPacket);
            int reqlen = inPacket.getLength();
            // Copies just the received length, because the receive buffer is always 1024 bytes.
            byte[] reqdata = new byte[reqlen];
            System.arraycopy(inPacket.getData(), 0, reqdata, 0, inPacket.getLength());
            EMSMessage readRq = new EMSMessage(reqdata);
            MessageType mType = readRq.getMessageType();
            int mSubtype = readRq.getSubtype();
            // These stay 0 for non-element requests, so command matches no capture branch below.
            int family = 0;
            int index = 0;
            int command = 0;
            int unit = 0;
            log.info("RQ message received. Type: {}, subtype: {}.", mType,
                    Integer.toHexString(mSubtype));
            if (mType == MessageType.MESSAGE_TYPE_ELEMENT) {
                ByteBuffer payload = ByteBuffer.wrap(readRq.getPayload());
                // Request layout: command byte and unit byte, then for 0x30/0x33 a big-endian
                // 2-byte family, start index, count and mask bytes. These fields are only logged;
                // stored values come from the reply.
                command = payload.get() & 0xFF;
                unit = payload.get() & 0xFF;
                log.info("RQ ELEM command: {}, module: {}.", Integer.toHexString(command),
                        Integer.toHexString(unit));
                if ((command == 0x30) || (command == 0x33)) {
                    family = payload.getShort() & 0x0000FFFF;
                    index = payload.get() & 0xFF;
                    int len = payload.get() & 0xFF;
                    log.info(" E Family type: {}, start: {}, count: {}.",
                            Integer.toHexString(family), Integer.toHexString(index), len);
                    byte[] mask = new byte[payload.remaining()];
                    payload.get(mask);
                    log.info(" E MASK:\n{}", StringTools.toHexString(mask));
                }
            }
            // If the request payload was too short, BufferUnderflowException is thrown above and
            // the request is never forwarded.
            destSocket.send(new DatagramPacket(reqdata, reqlen, targetAddress,
                    2500));
            DatagramPacket rxPacket = new DatagramPacket(new byte[bufferSize], bufferSize);
            destSocket.receive(rxPacket);
            int rxlen = rxPacket.getLength();
            byte[] rxdata = new byte[rxlen];
            System.arraycopy(rxPacket.getData(), 0, rxdata, 0, rxPacket.getLength());
            EMSMessage rxMsg = new EMSMessage(rxdata);
            // A fragmented reply is only logged; only this single datagram is parsed.
            if (rxMsg.isFragmented()) {
                log.error("   ---=== FRAGMENTED REPLY! ===---");
            }
            MessageType rxtype = rxMsg.getMessageType();
            log.info("RX message received. Type: {}, len: {}.", rxtype, rxPacket.getLength());
            // Dispatch uses the request's command and unit, since the reply is not inspected for
            // them.
            if ((rxtype == MessageType.MESSAGE_TYPE_ELEMENT) && (mSubtype == 0x3500)) {
                if ((command == 0x30) || (command == 0x33)) {
                    handleGetParameter(rxMsg, unit);
                } else if (command == 0x19) {
                    handleTablesData(rxMsg, unit);
                } else {
                    log.error("UNKNOWN MESSAGE TYPE: {}", rxtype);
                }
            } else if (rxtype != MessageType.MESSAGE_TYPE_GENERAL) {
                log.error("UNKNOWN MESSAGE TYPE: {}", rxtype);
            }
            // The reply goes back to the request's source address and port, but only if parsing
            // and capture above did not throw.
            sourceSocket.send(new DatagramPacket(rxdata, rxlen, inPacket.getAddress(), inPacket
                    .getPort()));
        } catch (SocketTimeoutException toe) {
            // No message within the timeout. We can ignore that.

        } catch (IOException e) {
            log.warn("IOException. ", e);
        } catch (BufferUnderflowException e) {
            log.warn("Malformed message. ", e);
        }
    }

    /**
     * Reply layout: 2-byte family, start index, count, ceil(count/8) mask bytes, then one
     * big-endian 16-bit value per set mask bit.
     */
    private void handleGetParameter(EMSMessage rxMsg, int unit) {
        ByteBuffer rxBytebuffer = ByteBuffer.wrap(rxMsg.getPayload());
        short family = (short) (rxBytebuffer.getShort() & 0x0000FFFF);
        int index = rxBytebuffer.get() & 0xFF;
        int len = rxBytebuffer.get() & 0xFF;
        log.info(" R family: {}, start: {}, count: {}.", Integer.toHexString(family),
                Integer.toHexString(index), len);
        // For example, count 10 gives (10+7)/8 = 2 mask bytes.
        byte[] t16bitMask = new byte[(len + 7) / 8];
        rxBytebuffer.get(t16bitMask);
        log.info(" R mask:\n{}", StringTools.toHexString(t16bitMask));
        byte[] rData = new byte[rxBytebuffer.remaining()];
        rxBytebuffer.get(rData);
        log.info(" R data:\n{}", StringTools.toHexString(rData));
        // Each unit's 1024-slot array is created lazily on its first reply.
        short[] unitMap = parametersTables.get(unit);
        if (unitMap == null) {
            unitMap = new short[1024];
            parametersTables.put(unit, unitMap);
        }
        // An all-zero mask returns -1. For a new unit that is stored as its maximum, and saveState
        // then produces an empty table.
        int lastIndex = captureMaskedData(index, len, t16bitMask, rData, unitMap);
        if ((!moduleParameterMaxIndex.containsKey(unit)) || (moduleParameterMaxIndex.get(unit) < lastIndex)) {
            moduleParameterMaxIndex.put(unit, lastIndex);
        }
        // The first family seen for a unit wins.
        if (!moduleFamilyMap.containsKey(unit)) {
            moduleFamilyMap.put(unit, family);
        }
    }

    /**
     * Walks set mask bits in order, first bit being the leftmost of the first byte. Each set bit i
     * consumes the next big-endian short, which is stored at index + i. Returns the last position
     * written, or -1.
     */
    @SuppressWarnings("squid:S106")
    private int captureMaskedData(int index, int len, byte[] t16bitMask, byte[] rData,
            short[] unitMap) {
        // Calculate the absolute number of bytes required for the mask and the additional bits
        // that need to be discarded in the last byte
        int masksize = (len + 7) / 8;
        // For example, len 10 gives masksize 2 and additionalBits 2, the count of bits that apply
        // in the last mask byte.
        int additionalBits = len % 8;
        int retval = -1;
        // handleGetParameter allocates exactly masksize bytes, so this check passes for its calls.
        if (t16bitMask.length < masksize) {
            throw new IllegalArgumentException("Not enough mask bytes or invalid length.");
        }
        t16bitMask[t16bitMask.length - 1] = ByteHelper.includeNLeftmostBits(t16bitMask[t16bitMask.length - 1],
                additionalBits);

        log.info("Mask size: {}, start: {}, length: {}, masklen: {}, datalen: {}.",
                masksize, index, len, t16bitMask.length, rData.length);

        ByteBuffer buffer = ByteBuffer.wrap(rData);

        // Since the mask bits and data bits are in reversed order, we need to reverse the order of
        // the bits in the bytes or nextSetBit won't return the correct indexes.
        BitSet bitSet = BitSet.valueOf(ByteHelper.reverseBitsInBytes(t16bitMask));
        List<String> values = new ArrayList<>();
        int i = 0;
        try {
            i = bitSet.nextSetBit(0);
            while (i >= 0) {
                int position = index + i;
                // Values are consumed one per set bit, so slots for unset bits keep their earlier
                // contents.
                short value = (short) (buffer.getShort() & 0x0000FFFF);
                // index is at most 255 and i is below 8 * 32 = 256, so position stays under 511,
                // within the 1024 slots.
                unitMap[position] = value;
                values.add(position + ": 0x" + Integer.toHexString(value));
                retval = position;
                i = bitSet.nextSetBit(i + 1);
            }
        } catch (BufferUnderflowException e) {
            log.error("Buffer underflow. i={}, index={}, values: {}.", i, index + i, values.size());
        }
        log.info("DATA:\n{}\n\n", Arrays.toString(values.toArray()));
        return retval;
    }

    /**
     * Reply layout: status byte, table position, byte count, then that many bytes. A nonzero
     * status discards the reply.
     */
    private void handleTablesData(EMSMessage rxMsg, int unit) {
        ByteBuffer rxBytebuffer = ByteBuffer.wrap(rxMsg.getPayload());
        int retCode = rxBytebuffer.get() & 0xFF;
        if (retCode != 0) {
            log.warn("Error reading table data. Got status {}.", retCode);
            return;
        }
        int position = rxBytebuffer.get() & 0xFF;
        int bytes = rxBytebuffer.get() & 0xFF;
        byte[] data = new byte[bytes];
        rxBytebuffer.get(data);

        if (!tablesData.containsKey(unit)) {
            List<List<Byte>> moduleData = new ArrayList<>();
            tablesData.put(unit, moduleData);
        }
        List<List<Byte>> moduleData = tablesData.get(unit);
        // Pads with empty lists so position is a valid index; positions never read stay empty.
        while (moduleData.size() <= position) {
            moduleData.add(new LinkedList<Byte>());
        }
        List<Byte> tableData = moduleData.get(position);
        // Clearing makes a repeated read of the same position replace the old bytes instead of
        // appending to them.
        tableData.clear();
        for (int i = 0; i < bytes; i++) {
            tableData.add(data[i]);
        }
        log.info("Inserted table data to module {}, position {}. Data length: {}.", unit,
                position, bytes);
        // A zero-length reply still replaces that position's bytes with an empty list.
        if (bytes == 0) {
            log.warn("Zero-length. Data: \n{}\n.\n\n", StringTools.toHexString(rxMsg.getPayload()));
        }
    }

    /**
     * Called from the shutdown hook thread; the loop stops after its current receive returns or
     * times out.
     */
    public void terminate() {
        log.info("Terminating EmsProxy");
        terminated = true;
    }

    /**
     * Method dumps contents of the tables collected during the proxy execution to the standard
     * error, or to the output file if one was given. The contents are converted to JSON by using
     * jackson json library.
     */
    public void saveState() {
        // Trim each parameter table to its highest captured index.

        log.info("Saving captured data.");
        // Every unit in parametersTables is also a key here, because handleGetParameter fills both
        // together. For example, max index 5 copies slots 0 to 5.
        for (Map.Entry<Integer, Integer> modLenEntry : moduleParameterMaxIndex.entrySet()) {
            Integer moduleNumber = modLenEntry.getKey();
            int maxLen = modLenEntry.getValue();
            short[] oldTable = parametersTables.get(moduleNumber);
            short[] newTable = new short[maxLen + 1];
            System.arraycopy(oldTable, 0, newTable, 0, maxLen + 1);
            parametersTables.put(moduleNumber, newTable);
        }
        // Use Jackson json library to convert the tables to JSON.
        ObjectMapper mapper = new ObjectMapper();
        // The DTO's three maps are keyed by module unit number.
        EmsElementDataDTO dto = new EmsElementDataDTO();
        dto.setModuleFamily(moduleFamilyMap);
        dto.setModuleParameters(parametersTables);
        dto.setModuleTables(tablesData);
        if (outputFile == null) {
            try {
                System.err.println(mapper.writeValueAsString(dto));
                System.err.println();
                System.err.flush();
            } catch (RuntimeException | JsonProcessingException e) {
                log.warn("Error writing JSON data.", e);
            }
        } else {
            try {
                File out = new File(outputFile);
                mapper.writeValue(out, dto);
                log.info("Wrote JSON data to '{}'.", out.getAbsolutePath());
            } catch (IOException e) {
                log.warn("Error writing JSON data to file '" + outputFile + "'.", e);
            }
        }
    }

    private static class ProxyShutdownHook extends Thread {

        private final EmsProxy proxy;

        public ProxyShutdownHook(EmsProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public void run() {
            try {
                proxy.terminate();
                // Join waits for the current exchange to end, which can take up to 1 s plus the 5
                // s target timeout, so saveState never reads the maps while they change.
                proxy.join();
                proxy.saveState();
            } catch (InterruptedException e) {
                log.info("ProxyShutdownHook interrupted", e);
                // Restores the interrupt flag. saveState is skipped in this case, so no JSON is
                // written.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                log.error("ProxyShutdownHook failed", e);
            }
        }
    }

}
