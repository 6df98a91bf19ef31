package com.selvonix.tsemp;

import com.selvonix.tsemp.message.PropertyMessageFactory;
import com.selvonix.tsemp.parser.DeviceDefinition;
import com.selvonix.tsemp.parser.DeviceDefinitionParser;
import com.selvonix.tsemp.parser.FlagDefinition;
import com.selvonix.tsemp.parser.FlagDefinitionParser;
import com.selvonix.tsemp.parser.MappingDefinition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main starting point to use TSEMP.
 * 
 * Device connections are created with {@link DeviceFactory}.
 * 
 */
public class TSEMP {
	private static TSEMP sInstance;
	private static final Logger log = LoggerFactory.getLogger(TSEMP.class);
	private Map<String, PropertyMessageFactory> deviceIdentifierMessageFactory;
	private Map<String, PropertyMessageFactory> deviceTypeMessageFactory;
	private Map<String,FlagDefinition> mFlagDefinitions = new HashMap<>();
	
	private TSEMP() {}
	
	/**
	 * Return the {@link TSEMP} singleton instance
	 *
	 * @return TSEMP singleton instance
	 */
	public static synchronized TSEMP getInstance() {
		if (sInstance == null) {
			sInstance = new TSEMP();
		}
		
		return sInstance;
	}
	    
    public void loadDeviceFlagConfig(File pathToFlagDefinitions) throws Exception {
        loadDeviceFlagConfig(pathToFlagDefinitions, null);
    }
    
    public void loadDeviceFlagConfig(File pathToFlagDefinitions, String deviceIdentifier) throws Exception {
        FlagDefinitionParser fdp = new FlagDefinitionParser(pathToFlagDefinitions);
        fdp.parseFile();
        
        if (fdp.getDefinitions() != null) {
            ArrayList<FlagDefinition> defs = fdp.getDefinitions();
            
            log.debug("Parsed {} flag configs successfully", defs.size());
            
            for (FlagDefinition fd : defs) {
                // When an override identifier is given, every parsed definition goes under that
                // same key, so only the last one is kept.
                String overrideDeviceIdentifier = deviceIdentifier != null ? deviceIdentifier : fd.getGuid();                
                
                if (mFlagDefinitions.put(overrideDeviceIdentifier, fd) != null) {
                    log.debug("Did overwrite a flag definition for device name: " + fd.getDeviceName());
                }
            }
        }        
    }
       
    public FlagDefinition getFlagDefinitionForDevice(String modemIdentifier) {
        if (modemIdentifier != null) {
            if (mFlagDefinitions != null && mFlagDefinitions.containsKey(modemIdentifier)) {
                return mFlagDefinitions.get(modemIdentifier);
            }
        }
        
        return null;
    }

	/**
	 * Load new device definition configuration files for the property message
	 * factory.
	 * 
	 * @param pathToConfig
	 *            Path to device definition configuration file
	 * @param pathToMapping
	 *            Path to mapping configuration file
	 * @throws IOException
	 */
	public void loadDeviceDefinitionConfig(File pathToConfig, File pathToMapping) throws IOException {
		loadDeviceDefinitionConfig(pathToConfig, pathToMapping, null);
	}
	
	/**
	 * Load new device definition configuration files for the property message
	 * factory.
	 * 
	 * @param pathToConfig
	 *            Path to device definition configuration file
	 * @param pathToMapping
	 *            Path to mapping configuration file
	 * @param deviceIdentifier
	 *            override identifier for device
	 * @throws IOException
	 */
	public void loadDeviceDefinitionConfig(File pathToConfig, File pathToMapping, String deviceIdentifier) throws IOException {

		DeviceDefinitionParser ddp = new DeviceDefinitionParser(pathToConfig, pathToMapping);
		try {
			ddp.parseFiles();
		} catch (IOException | RuntimeException e) {
			log.debug("Failed to load device config", e);
			throw e;
		}
		DeviceDefinition devD = ddp.getDefinition();
		MappingDefinition mappD = ddp.getMapping();

		if (devD == null || mappD == null) {
			throw new IllegalStateException("Both mapping files are needed, parsing of either one or both failed");
		} else if (!(devD.getDeviceIdentifier().equals(mappD.getDeviceIdentifier()))) {
			throw new IllegalArgumentException("Matching config files should have same device IDs. Check your input files");
		}
		
		if (deviceIdentifierMessageFactory == null) {
			deviceIdentifierMessageFactory = new HashMap<>();
		}
		String key = deviceIdentifier == null ? devD.getDeviceIdentifier() : deviceIdentifier;
		PropertyMessageFactory propMsgFactory = new PropertyMessageFactory(devD, mappD);
		// A later load with the same key or device name replaces the earlier factory.
		deviceIdentifierMessageFactory.put(key, propMsgFactory);
		
		if (deviceTypeMessageFactory == null) {
			deviceTypeMessageFactory = new HashMap<>();
		}
		deviceTypeMessageFactory.put(devD.getName(), propMsgFactory);
	}

	/**
	 * Get the PropertyMessageFactory for a device
	 * @param deviceID
	 * @return
	 */
	public PropertyMessageFactory getPropertyMessageFactoryForDevice(String deviceID) {
		if (deviceIdentifierMessageFactory != null) {
			if (deviceIdentifierMessageFactory.containsKey(deviceID)) {
				return deviceIdentifierMessageFactory.get(deviceID);
			}
		}
		return null;
	}

	/**
	 * Get the PropertyMessageFactory for a device type
	 * @param deviceType
	 * @return
	 */
	public PropertyMessageFactory getPropertyMessageFactoryForType(String deviceType) {
		if (deviceTypeMessageFactory != null) {
			if (deviceTypeMessageFactory.containsKey(deviceType)) {
				return deviceTypeMessageFactory.get(deviceType);
			}
		}
		return null;
	}

	/**
	 * Factory builder class to prepare all of the device connection related
	 * properties and objects before creating and starting the connection. You
	 * must call create method to create the connection.
	 * 
	 */
	public static class DeviceFactory {
		private TSEMPInStream inStream;
		private TSEMPOutStream outStream;
		private TSEMPSocket socket;
		private PlainTextAuthenticationHandler plainTextAuthenticationHandler;
		
		private MessageHandler messageHandler;
		private String deviceIdentifier;
		private boolean useDVX;
		private int timeout;
		private int msgBufferSize;
		private int msgBufferLength;

		public DeviceFactory() {
			inStream = null;
			outStream = null;
			socket = null;
			messageHandler = null;
			deviceIdentifier = null;
			useDVX = false;
			timeout = -1;
			msgBufferSize = -1;
			msgBufferLength = -1;
		}

		/**
		 * Set the combined socket for the connection. This overrides both
		 * instream and outstream definitions. You cannot use both streams and
		 * socket to be set at the same time.
		 *
		 * @param socket
		 *            the socket
		 * @return the device factory
		 */
		public DeviceFactory setSocket(TSEMPSocket socket) {
			// The socket and the streams exclude each other. Whichever setter is called second
			// throws.
			if (this.inStream != null || this.outStream != null) {
				throw new IllegalStateException("Both socket and streams cannot be used at same time");
			}
			this.socket = socket;
			return this;
		}

		/**
		 * Set the desired streams for the connection. You must deifine both
		 * outstream and instream or use socket. You cannot use both streams and
		 * socket to be set at the same time.
		 *
		 * @param inStream
		 *            the data input stream
		 * @param outStream
		 *            the output data stream
		 * @return the device factory
		 */
		public DeviceFactory setStreams(TSEMPInStream inStream, TSEMPOutStream outStream) {
			if (this.socket != null) {
				throw new IllegalStateException("Both socket and streams cannot be used at same time");
			}
			this.outStream = outStream;
			this.inStream = inStream;
			return this;
		}

		/**
		 * Set if the DVX protocol should be used for the connection.
		 *
		 * @param flag
		 *            the flag
		 * @return the device factory
		 */
		public DeviceFactory setUseDVX(boolean flag) {
			useDVX = flag;
			return this;
		}

		/**
		 * Set the messagehandler that is called when a message is received.
		 * 
		 * @param messageHandler
		 *            {@link MessageHandler}
		 * @return the device factory
		 */
		public DeviceFactory setMessageHandler(MessageHandler messageHandler) {
			this.messageHandler = messageHandler;
			return this;
		}

		/**
		 * Set the device identifier for the connection. This is required for
		 * EMSPropertyMessage creator. The device identifier matches to the
		 * correct mapping file.
		 * 
		 * @param deviceIdentifier
		 * @return {@link DeviceFactory}
		 */
		public DeviceFactory setDeviceIdentifier(String deviceIdentifier) {
			this.deviceIdentifier = deviceIdentifier;
			return this;
		}

		/**
		 * Set the timeout for a single message. If this is not set or 0 then
		 * default will be used.
		 *
		 * @param timeout
		 *            emstimeout value
		 * @return the device factory
		 */
		public DeviceFactory setTimeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		/**
		 * Set the size for the PriorityMessagesBuffer. If this is not set or 0
		 * then default will be used
		 *
		 * @param buffersize
		 *            the message buffer size
		 * @return the device factory
		 */
		public DeviceFactory setMessageBufferSize(int buffersize) {
			this.msgBufferSize = buffersize;
			return this;
		}

		/**
		 * Content max length for non priority messages. Longer messages will be
		 * merged together by this length. If this is not set or not greater
		 * than 256 then default will be used.
		 * 
		 * @param messageLength
		 *            max-length for non priority message contents.
		 * @return the device factory
		 */
		public DeviceFactory setMessageBufferLength(int messageLength) {
			this.msgBufferLength = messageLength;
			return this;
		}

		/**
		 * Sets the plain text authentication handler. If this is set then a
		 * secure device with plain text authentication is created.
		 * 
		 * @param plainTextAuthenticationHandler PlainTextAuthenticationHandler
		 * @return the device factory
		 */
		public DeviceFactory setPlainTextAuthenticationHandler(PlainTextAuthenticationHandler plainTextAuthenticationHandler) {
			this.plainTextAuthenticationHandler = plainTextAuthenticationHandler;
			return this;
		}

		/**
		 * Creates and starts the device connection with predefined properties.
		 * 
		 * @return the tSEMPDevice
		 */
		public TSEMPDevice create() {
			// A handler for plain text authentication selects the secure device. If neither a
			// socket nor streams were set, the device is built with null streams.
			TSEMPDevice dev;
			if (plainTextAuthenticationHandler != null) {
				if (socket != null) {
					dev = new SecureTSEMPDevice(socket);
				} else {
					dev = new SecureTSEMPDevice(inStream, outStream);
				}
				((SecureTSEMPDevice) dev).setPlainTextAuthenticationHandler(plainTextAuthenticationHandler);
			} else {
				if (socket != null) {
					dev = new TSEMPDevice(socket);
				} else {
					dev = new TSEMPDevice(inStream, outStream);
				}
			}
			if (messageHandler != null) {
				dev.setMessageHandler(messageHandler);
			}
			if (deviceIdentifier != null) {
				dev.setDeviceIdentifier(deviceIdentifier);
			}
			// Zero or a negative value leaves the device default in place, and so does the initial
			// -1.
			if (timeout > 0) {
				dev.setTimeout(timeout);
			}
			if (msgBufferSize > 0) {
				dev.setMessageBufferSize(msgBufferSize);
			}
			// Only lengths above 256 are applied. For example, 256 keeps the default and 257 is
			// used.
			if (msgBufferLength > 256) {
				dev.setMessageBufferLength(msgBufferLength);
			}
			dev.useDVX(useDVX);
			// init runs last, so every setting is in place before the connection starts.
			dev.init();

			return dev;
		}
	}
}
