/*
 * Manages a UDP link to a device at an IP address and hands it to the base connection service as a
 * TSEMP socket. connect posts CONNECTING_TARGET and starts IPConnectThread. That thread binds a
 * datagram socket on a free local port and connects it to port 2500 at the address. On success,
 * connected stores the socket and wraps it in UDPSocket, whose streams send and receive one
 * datagram per call. disconnect and ReconnectTask tear down the connect thread, device and socket,
 * posting DISCONNECTING and then DISCONNECTED. reconnect finishes that teardown before
 * startReconnecting. connectThread, dgSocket and connectionStatus are shared between these paths.
 */
package com.selvonix.ace8android.communication.ip;

import android.os.AsyncTask;

import com.selvonix.ace8android.communication.BasicConnectionService;
import com.selvonix.ace8android.communication.ConnectionListener;
import com.selvonix.ace8android.communication.ConnectionStatus;
import com.selvonix.tsemp.TSEMPInStream;
import com.selvonix.tsemp.TSEMPOutStream;
import com.selvonix.tsemp.TSEMPSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class does all the work for setting up and managing IP connections
 * with other devices.
 */
public class IPService extends BasicConnectionService {
    /**
     * Socket of the last successful connection, kept so that disconnect and ReconnectTask can
     * close it.
     */
    protected DatagramSocket dgSocket;

    private static final Logger logger = LoggerFactory.getLogger(IPService.class);

    public IPService(final ConnectionListener connectionListener) {
        setListenerOnly(connectionListener);
    }

    @Override
    public synchronized void connect(final String address) {
        // Posted before the thread starts, so listeners see CONNECTING_TARGET even when the
        // attempt fails at once.
        connectionStatus = ConnectionStatus.CONNECTING_TARGET;
        postConnectionChange(ConnectionStatus.CONNECTING_TARGET);

        try {
            currentAddress = address;
        } catch (Exception e) {
            logger.debug("Invalid IP address: {}", address);
            disconnect();
            return;
        }

        try {
            // 2500 is the remote port. The constructor already binds the local socket, so a
            // socket-creation IOException reaches the catch below and disconnect resets the state.
            connectThread = new IPConnectThread(address, 2500);
            connectThread.start();
        } catch (IOException e) {
            logger.debug("Connecting device on address: {} failed.", address);
            disconnect();
        }
    }

    @Override
    public synchronized void disconnect() {
        super.disconnect();
        logger.debug("Disconnecting");

        // The current thread and socket are captured and connectThread cleared first, so the
        // background teardown acts on these objects even if a new connect starts meanwhile.
        final ConnectThread oldConnectThread = connectThread;
        connectThread = null;
        final DatagramSocket oldDgSocket = dgSocket;
        Runnable disconnectThread = new Runnable() {
            @Override
            public void run() {
                if (oldConnectThread != null) {
                    oldConnectThread.cancel();
                }

                if (tsempDevice != null) {
                    tsempDevice.disconnect();
                }

                if (oldDgSocket != null) {
                    oldDgSocket.close();
                }

                // oldConnectThread.cancel() may already have set DISCONNECTED, in which case
                // nothing more is posted.
                if (!ConnectionStatus.DISCONNECTED.equals(connectionStatus)) {
                    connectionStatus = ConnectionStatus.DISCONNECTED;
                    postConnectionChange(ConnectionStatus.DISCONNECTED);
                }
            }
        };

        // Posted on the caller's thread before the task is queued, so DISCONNECTING always reaches
        // listeners ahead of the runnable's DISCONNECTED.
        connectionStatus = ConnectionStatus.DISCONNECTING;
        postConnectionChange(ConnectionStatus.DISCONNECTING);

        // A new single-thread executor is created on each call and shut down once its task is queued.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(disconnectThread);
        executorService.shutdown();
    }

    /**
     * @param updateAddress, set to false to keep the same address, or true to update the address
     * @param address New address to connect to. This value is ignored if updateAddress is false.
     */
    @Override
    public synchronized void reconnect(boolean updateAddress, String address) {
        logger.debug("Reconnecting");
        setDeviceIdPolling(false);
        if (updateAddress) {
            currentAddress = address;
        }
        // Teardown runs inside the task instead of through disconnect, so startReconnecting only
        // begins after DISCONNECTED has been posted.
        new ReconnectTask(this).execute();
    }

    @Override
    public String getStatusString(ConnectionStatus status) {
        String statusString = super.getStatusString(status);
        // Replaces "target" and everything after it with "IP"; for example, a base string
        // "Connecting to target" becomes "Connecting to IP".
        if (statusString.indexOf("target") != -1) {
            statusString = statusString.substring(0, statusString.indexOf("target")) + "IP";
        }
        return statusString;
    }

    /**
     * IPConnectThread.run clears connectThread before calling this, so the cancel branch never
     * closes the socket being handed in here.
     */
    protected synchronized void connected(DatagramSocket socket) {
        logger.debug("connected");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        this.dgSocket = socket;

        connected(new UDPSocket(socket), false);
    }

    /**
     * Binds a TCP ServerSocket to port 0 so the system picks a free port, then reads that port and
     * closes the socket; returns -1 if the bind fails.
     */
    private int getFreePort() {
        ServerSocket ss = null;

        try {
            ss = new ServerSocket(0);
        } catch (IOException e) {
            return -1;
        }

        int port = -1;
        try {
            port = ss.getLocalPort();
            ss.close();
        } catch (IOException e) {
        }
        return port;
    }

    /**
     * This thread runs while attempting to make an IP socket connection
     *
     * It runs straight through; the connection either succeeds or fails.
     */
    private class IPConnectThread extends ConnectThread {
        private final String address;

        private final int port;
        private DatagramSocket socket = null;

        IPConnectThread(String address, int port) throws IOException {
            this.address = address;
            this.port = port;
            this.socket = new DatagramSocket(getFreePort());

            logger.debug("Socket created: {}", this.socket);
        }

        public void run() {
            logger.debug("BEGIN ConnectThread");
            setName("ConnectThread");

            try {
                // UDP connect sends nothing. It resolves the host, which can throw
                // UnknownHostException, and fixes the peer so that send and receive use only that
                // address.
                socket.connect(InetAddress.getByName(address), port);
                if (!socket.isConnected()) {
                    throw new IOException("Connection error");
                }
            } catch (Exception e) {
                if (socket != null) {
                    socket.close();
                }

                connectionFailed();
                return;
            }

            // Cleared under the service lock before connected(socket), so connected does not
            // cancel this thread and close the socket it is about to keep.
            synchronized (IPService.this) {
                connectThread = null;
            }

            connected(socket);
        }

        private void connectionFailed() {
            logger.debug("Connecting to socket failed");
            if (!ConnectionStatus.DISCONNECTED.equals(connectionStatus)) {
                connectionStatus = ConnectionStatus.DISCONNECTED;
                postConnectionChange(ConnectionStatus.DISCONNECTED);
            }
        }

        @Override
        public void cancel() {
            // Called from disconnect, connected and ReconnectTask; it closes this attempt's socket
            // and posts DISCONNECTED only if that is not already the status.
            socket.close();
            if (!ConnectionStatus.DISCONNECTED.equals(connectionStatus)) {
                connectionStatus = ConnectionStatus.DISCONNECTED;
                postConnectionChange(ConnectionStatus.DISCONNECTED);
            }
        }
    }

    /**
     * This wraps all the steps needed for starting a disconnect/connect cycle into a single operation.
     *
     * It differs from the regular disconnect/connect in that it waits for all the disconnect operations
     * to be completed before initiating target connection. If this weren't the case, disconnect behavior
     * would cause the status to be set as "disconnected" hiding the fact that connection is in progress.
     */
    private static class ReconnectTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Held weakly so a pending task does not keep the service reachable; each phase returns
         * early once the service has been collected.
         */
        WeakReference<IPService> ipServiceWeakReference;
        ReconnectTask(IPService ipService) {
            ipServiceWeakReference = new WeakReference<IPService>(ipService);
        }

        @Override
        protected void onPreExecute() {
            IPService ipService = ipServiceWeakReference.get();
            if (ipService == null) {
                return;
            }

            // onPreExecute runs on the thread that called execute, before doInBackground, so
            // DISCONNECTING is posted first.
            ipService.connectionStatus = ConnectionStatus.DISCONNECTING;
            postStaticConnectionChange(ConnectionStatus.DISCONNECTING);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // -1 means the service was gone during doInBackground; 1 means teardown finished and
            // reconnection may start.
            if (result == -1) {
                return;
            }

            IPService ipService = ipServiceWeakReference.get();
            if (ipService == null) {
                return;
            }

            ipService.startReconnecting();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            IPService ipService = ipServiceWeakReference.get();
            if (ipService == null) {
                return -1;
            }

            logger.debug("Disconnecting before reconnect");

            // Same order as disconnect's runnable: cancel the attempt, disconnect the device,
            // close the socket, then post DISCONNECTED if it is not already set.
            if (ipService.connectThread != null) {
                ipService.connectThread.cancel();
                ipService.connectThread = null;
            }

            if (ipService.tsempDevice != null) {
                ipService.tsempDevice.disconnect();
            }

            if (ipService.dgSocket != null) {
                ipService.dgSocket.close();
            }

            if (!ConnectionStatus.DISCONNECTED.equals(ipService.connectionStatus)) {
                ipService.connectionStatus = ConnectionStatus.DISCONNECTED;
                IPService.postStaticConnectionChange(ConnectionStatus.DISCONNECTED);
            }

            return 1;
        }
    }

    /**
     * Both streams wrap this same DatagramSocket, so closing the socket or the output stream
     * closes it for both directions.
     */
    private class UDPSocket implements TSEMPSocket {

        final DatagramSocket datagramSocket;

        private UDPSocket(DatagramSocket datagramSocket) {
            this.datagramSocket = datagramSocket;
        }

        @Override
        public TSEMPInStream getInputStream() {
            return new UPDInStream(datagramSocket);
        }

        @Override
        public TSEMPOutStream getOutputStream() {
            return new UDPOutStream(datagramSocket);
        }

        @Override
        public void close() throws IOException {
            datagramSocket.close();
        }
    }

    private class UDPOutStream implements TSEMPOutStream {

        final DatagramSocket datagramSocket;

        public UDPOutStream(DatagramSocket datagramSocket) {
            this.datagramSocket = datagramSocket;
        }

        @Override
        public void write(byte[] buffer) {
            try {
                // The packet carries no address; a connected DatagramSocket sends it to the peer
                // set in IPConnectThread.run. An IOException from send is caught and not reported.
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);

                datagramSocket.send(datagramPacket);
            } catch (IOException e) {

            }
        }

        @Override
        public void close() throws IOException {
            datagramSocket.close();
        }
    }

    private class UPDInStream implements TSEMPInStream {

        final DatagramSocket datagramSocket;

        UPDInStream(DatagramSocket datagramSocket) {
            this.datagramSocket = datagramSocket;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            try {
                // Each call blocks for one datagram in a fresh 1000-byte buffer, and receive cuts
                // longer datagrams to that size. At most getLength() bytes are copied, so a
                // 40-byte datagram returns 40.
                DatagramPacket datagramPacket = new DatagramPacket(new byte[1000], 1000);
                datagramSocket.receive(datagramPacket);

                ByteArrayInputStream baos = new ByteArrayInputStream(datagramPacket.getData());

                return baos.read(buffer, 0, datagramPacket.getLength());
            } catch (IOException e) {
                // A SocketException, such as the one receive throws when the socket is closed, is
                // passed on so the reader can stop; any other IOException returns 0 bytes.
                if (e instanceof SocketException) {
                    throw e;
                }
                return 0;
            }
        }

        @Override
        public void close() throws IOException {
            // Do nothing, closing the DatagramSocket is enough
        }



    }

}
