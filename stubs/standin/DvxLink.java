/*
 * The stand-in device's serial line (a device is not rebuilt here): the DVX-framed byte stream
 * that the app's Bluetooth and USB transports speak. Each frame read from the app is unframed and
 * sent to the StandInDevice over UDP; its reply goes back to the app in a frame.
 */
package standin;

import com.selvonix.tsemp.message.DVXMessage;
import com.selvonix.tsemp.message.EMSMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class DvxLink implements Runnable {

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final InetSocketAddress device;

    public DvxLink(InputStream fromApp, OutputStream toApp, String deviceAddress) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.device = new InetSocketAddress(deviceAddress, 2500);
    }

    public void start() {
        Thread thread = new Thread(this, "DvxLink " + device);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(1000);
            while (true) {
                // A pipe tells its reader of new bytes only when flushed, so the line polls.
                while (fromApp.available() == 0) {
                    Thread.sleep(2);
                }
                int b = fromApp.read();
                if (frame.size() == 0 && b != DVXMessage.DVX_START_CHAR) {
                    continue;
                }
                frame.write(b);
                if (b != DVXMessage.DVX_END_CHAR) {
                    continue;
                }
                DVXMessage request = new DVXMessage(frame.toByteArray());
                frame.reset();
                if (!request.isValid()) {
                    continue;
                }
                byte[] payload = request.getPayload();
                socket.send(new DatagramPacket(payload, payload.length, device));
                byte[] buffer = new byte[4096];
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException silent) {
                    continue;
                }
                toApp.write(new DVXMessage(new EMSMessage(Arrays.copyOf(buffer, reply.getLength()))).getBytes());
                toApp.flush();
            }
        } catch (IOException | InterruptedException closed) {
            // The app closed its end of the line.
        }
    }
}
