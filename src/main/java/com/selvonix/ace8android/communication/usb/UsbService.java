/*
 * Connects the app to a USB serial device and exposes it as a TSEMP socket, reporting each step
 * through postConnectionChange. connect looks up the device by name and either starts connecting
 * or asks the user for permission. permissionGranted and beginConnecting then start
 * UsbConnectThread, which opens and configures the port on its own thread and hands it to
 * connected. disconnect and ReconnectTask tear down the connect thread, the TSEMP device and the
 * port in the background, and after a reconnect the task calls startReconnecting. connect,
 * beginConnecting, disconnect and reconnect are synchronized on the service.
 */
package com.selvonix.ace8android.communication.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.communication.BasicConnectionService;
import com.selvonix.ace8android.communication.ConnectionListener;
import com.selvonix.ace8android.communication.ConnectionStatus;
import com.selvonix.ace8android.communication.drivers.SelvonixCdcAcmSerialDriver;
import com.selvonix.ace8android.communication.drivers.UsbSerialPort;
import com.selvonix.tsemp.TSEMPInStream;
import com.selvonix.tsemp.TSEMPOutStream;
import com.selvonix.tsemp.TSEMPSocket;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsbService extends BasicConnectionService {

	private static final Logger logger = LoggerFactory.getLogger(UsbService.class);

	private UsbManager manager;
	private UsbDevice device;
	private UsbSerialPort usbSerialPort;
	/**
	 * Set from manager.hasPermission in connect, or from the answer passed to permissionGranted.
	 * beginConnecting will not start without it.
	 */
	private boolean permissionGranted = false;

	private MainActivity mainActivity;

	public UsbService() {
	}

	public UsbService(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public UsbService(MainActivity mainActivity, ConnectionListener changeListener) {
		if (changeListener != null)
			this.setListenerOnly(changeListener);
		this.mainActivity = mainActivity;
	}

	/**
	 * Takes the answer to the permission request made in connect. A refusal makes beginConnecting
	 * post NO_PERMISSION.
	 */
	public void permissionGranted(boolean granted) {
		permissionGranted = granted;
		beginConnecting();
	}

	@Override
	public synchronized void connect(String address) {
		if (mainActivity == null) {
			connectionStatus = ConnectionStatus.NO_DEVICES;
			postConnectionChange(ConnectionStatus.NO_DEVICES);
			return;
		}

		manager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
		// getDeviceList is keyed by device name, so address must be such a name for the lookup
		// below to succeed.
		HashMap<String, UsbDevice> devices = manager.getDeviceList();

		if (address == null || devices == null || devices.get(address) == null) {
			connectionStatus = ConnectionStatus.NO_DEVICES;
			postConnectionChange(ConnectionStatus.NO_DEVICES);
			return;
		}

		device = devices.get(address);

		permissionGranted = manager.hasPermission(device);
		if (permissionGranted) {
			beginConnecting();
		} else {
			// We don't have permission. Request permission.
			mainActivity.setImportantIntent(true);
			// The answer arrives later through the intent from getUsbIntent. Until then connect
			// returns with the status unchanged.
			manager.requestPermission(device, mainActivity.getUsbIntent());
		}
	}

	//Called after permissionGranted
	public synchronized void beginConnecting() {
		if (!permissionGranted) {
			// The permission request was probably rejected.
			connectionStatus = ConnectionStatus.NO_PERMISSION;
			postConnectionChange(ConnectionStatus.NO_PERMISSION);
			return;
		}
		// We got permission.

		connectionStatus = ConnectionStatus.CONNECTING_TARGET;
		postConnectionChange(ConnectionStatus.CONNECTING_TARGET);

		// The thread constructor declares IOException, so a failure there tears everything down
		// through disconnect.
		try {
			connectThread = new UsbConnectThread(device, manager);
			connectThread.start();
		} catch (IOException e) {
			logger.debug("Connecting to USB device failed.");
			disconnect();
		}
	}

	@Override
	public synchronized void disconnect() {
		super.disconnect();
		logger.debug("disconnecting");

		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (connectThread != null) {
					connectThread.cancel();
					connectThread = null;
				}
				if (tsempDevice != null) {
					tsempDevice.disconnect();
				}
				if (usbSerialPort != null) {
					usbSerialPort.close();
				}
				// Posts DISCONNECTED only if no earlier step, such as the connect thread's cancel,
				// already did, so listeners hear it once.
				if (!ConnectionStatus.DISCONNECTED.equals(connectionStatus)) {
					connectionStatus = ConnectionStatus.DISCONNECTED;
					postConnectionChange(ConnectionStatus.DISCONNECTED);
				}
			}
		};

		// DISCONNECTING is posted at once, while the teardown runs on a fresh single-thread
		// executor so closing the port does not block the caller. shutdown lets that one task
		// finish and then ends the thread.
		connectionStatus = ConnectionStatus.DISCONNECTING;
		postConnectionChange(ConnectionStatus.DISCONNECTING);

		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(r);
		executor.shutdown();
	}

	/**
	 * Static and holding only a weak reference, so a pending task does not keep the service
	 * reachable. It repeats the disconnect teardown and, if the service still exists, calls
	 * startReconnecting on the UI thread afterwards.
	 */
	private static class ReconnectTask extends AsyncTask<Void, Integer, Integer> {
		WeakReference<UsbService> usbServiceWeakReference;

		ReconnectTask(UsbService service) {
			this.usbServiceWeakReference = new WeakReference<>(service);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			UsbService service = usbServiceWeakReference.get();
			if (service == null) {
				// -1 tells onPostExecute that the service is gone and nothing should be restarted.
				return -1;
			}

			if (service.connectThread != null) {
				service.connectThread.cancel();
				service.connectThread = null;
			}
			if (service.tsempDevice != null) {
				service.tsempDevice.disconnect();
			}
			if (service.usbSerialPort != null) {
				service.usbSerialPort.close();
			}
			if (!ConnectionStatus.DISCONNECTED.equals(service.connectionStatus)) {
				service.connectionStatus = ConnectionStatus.DISCONNECTED;
				postStaticConnectionChange(ConnectionStatus.DISCONNECTED);
			}
			return 1;
		}

		@Override
		protected void onPreExecute() {
			UsbService service = usbServiceWeakReference.get();
			if (service == null) {
				return;
			}

			service.connectionStatus = ConnectionStatus.DISCONNECTING;
			postStaticConnectionChange(ConnectionStatus.DISCONNECTING);
		}

		@Override
		protected void onPostExecute(Integer i) {
			if (i == -1) {
				return;
			}
			UsbService service = usbServiceWeakReference.get();
			if (service == null) {
				return;
			}
			service.startReconnecting();
		}
	}

	@Override
	public synchronized void reconnect(boolean restart, String reconnectTo) {
		// Device id polling is switched off before the teardown. With restart false,
		// currentAddress keeps its previous value.
		setDeviceIdPolling(false);
		if (restart)
			currentAddress = reconnectTo;
		new ReconnectTask(this).execute();
	}

	@Override
	public String getStatusString(ConnectionStatus overrideStatus) {
		String result = super.getStatusString(overrideStatus);
		// Replaces everything from the first "target" onward with "USB". For example, "Connecting
		// to target device" would become "Connecting to USB".
		if (result.indexOf("target") != -1) {
			return result.substring(0, result.indexOf("target")) + "USB";
		} else {
			return result;
		}
	}

	protected synchronized void connected(UsbSerialPort serialPort) {
		logger.debug("connected");

		// On the path from UsbConnectThread.run this field has already been cleared, so cancel
		// does not close the port that was just opened.
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		USBSocket socket = new USBSocket(serialPort);
		// Kept so that disconnect and ReconnectTask can close the port later.
		usbSerialPort = serialPort;
		connected(socket, true);
	}

	private class UsbConnectThread extends ConnectThread {
		private final UsbDevice device;
		private final UsbManager manager;
		/**
		 * Null until driver.getPort succeeds, so both the failure path and cancel check it before
		 * closing.
		 */
		private UsbSerialPort serialPort;

		public UsbConnectThread(UsbDevice device, UsbManager manager) throws IOException {
			this.device = device;
			this.manager = manager;
		}

		@Override
		public void run() {
			logger.debug("BEGIN ConnectThread");
			setName("ConnectThread");

			try {
				UsbDeviceConnection connection = manager.openDevice(device);

				SelvonixCdcAcmSerialDriver driver = new SelvonixCdcAcmSerialDriver(device);
				serialPort = (UsbSerialPort) driver.getPort();

				serialPort.open(connection);

				// 460800 baud, 8 data bits, 1 stop bit, no parity
				serialPort.setParameters(460800, 8, 1, 0);
			} catch (Exception e) {
				if (serialPort != null) {
					serialPort.close();
				}
				// Any failure is reported as a failed connection
				connectionFailed();
				return;
			}

			// Reset the ConnectThread because we're done
			synchronized (UsbService.this) {
				// Locking the service matches the synchronized methods that also write
				// connectThread. Clearing it first keeps connected from cancelling this thread.
				connectThread = null;
			}

			connected(serialPort);
		}

		private void connectionFailed() {
			logger.debug("Connecting to USB port failed");
			// Posts only on a change, so a failure that follows cancel does not notify twice.
			if (!ConnectionStatus.DISCONNECTED.equals(connectionStatus)) {
				connectionStatus = ConnectionStatus.DISCONNECTED;
				postConnectionChange(ConnectionStatus.DISCONNECTED);
			}
		}

		@Override
		public void cancel() {
			// cancel may run before run has created the port, in which case only the status
			// changes.
			if (serialPort != null) {
				serialPort.close();
			}
			if (!ConnectionStatus.DISCONNECTED.equals(connectionStatus)) {
				connectionStatus = ConnectionStatus.DISCONNECTED;
				postConnectionChange(ConnectionStatus.DISCONNECTED);
			}
		}
	}

	private class USBSocket implements TSEMPSocket {

		final UsbSerialPort port;

		USBSocket(UsbSerialPort serialPort) {
			port = serialPort;
		}

		@Override
		public TSEMPInStream getInputStream() {
			// Each call wraps the same port in a new stream. Closing the socket closes the port
			// for all of them.
			return new USBInStream(port);
		}

		@Override
		public TSEMPOutStream getOutputStream() {
			return new USBOutStream(port);
		}

		@Override
		public void close() throws IOException {
			port.close();
		}

	}

	private class USBInStream implements TSEMPInStream {
		final UsbSerialPort port;

		USBInStream(UsbSerialPort serialPort) {
			port = serialPort;
		}

		@Override
		public int read(byte[] b) throws IOException {
			if (b == null) {
				throw new IOException("USBInStream: Buffer cannot be null.");
			}

			if (port == null) {
				throw new IOException("USBInStream: Connection does not exist.");
			}
			// Waits at most 50 ms for data and returns whatever count port.read gives.
			return port.read(b, 50);
		}

		/**
		 * Does nothing, because the port belongs to the socket, which closes it.
		 */
		@Override
		public void close() throws IOException {
		}
	}

	private class USBOutStream implements TSEMPOutStream {
		final UsbSerialPort port;

		USBOutStream(UsbSerialPort serialPort) {
			port = serialPort;
		}

		@Override
		public void write(byte[] b) throws IOException {
			if (port == null) {
				throw new IOException("USBOutStream: Connection does not exist.");
			}
			// Passes a 50 ms timeout to the port for the write.
			port.write(b, 50);
		}

		@Override
		public void close() throws IOException {
		}
	}
}
