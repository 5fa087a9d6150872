/*
 * Runs one Bluetooth session, either as a client that discovers matching services and connects to
 * one picked by index, or as a server that accepts one client. Whether a server field is set
 * decides the mode for sending, connection checks and shutdown. Incoming data is queued by
 * onDataReceived and taken oldest first by pollMessage. Outgoing data goes through sendBytes.
 * sendInt and sendPacket pack a tag byte and big-endian ints into reused buffers.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.ServiceRecord;

public final class BluetoothManager {
	
	/**
	 * Handed to the server's setServiceInfo as its name when running as a server.
	 */
	private String serviceName = "Multiplayer mode";

	private BluetoothDeviceFinder finder = null;
	private BluetoothLink client = null;
	private BluetoothConnection server = null;
	public String[] deviceNames = null;
	
	private Vector devices = null;
	private Vector inbox = null;

	public byte[] intMessage = new byte[5];
	public byte[] payload = new byte[13];
	
	public BluetoothManager() {
		super();
		// Filling the queues here lets onDataReceived and pollMessage work before either mode
		// starts.
		reset();
	}
	
	/**
	 * Drops references without closing anything, so call disconnect first to end live links.
	 */
	public final void reset() {
		finder = null;
		server = null;
		client = null;

		devices = new Vector();
		
		inbox = new Vector();
	}
	
	/*
	 * start client mode
	 */	
	public final boolean startClient() {
		try {
			System.out.println("startClient");
			
			// start looking for devices supporting a given service
			finder = new BluetoothDeviceFinder("6a666b2a468411dc83140800200c9a68", false);
			finder.startDiscovery(this);
			
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Needs startClient to have run, because finder wraps the record; a null finder is caught by
	 * the generic handler and gives false.
	 */
	private boolean connectTo(ServiceRecord service) {
		try {
			System.out.println("connectClient");
			
			if (null != client) {
				if (client.isConnected()) {
					client.disconnect();
				}
				
				client = null;
			}
			
			client = finder.wrapService(service);
			client.callback = this;
			client.connect();
			
			// if the connection fails we return false
			return client.isConnected();
		} catch (BluetoothConnectionException e) {
			// connection failed, reported as not connected
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The index follows the order of the list as of the last refreshDeviceNames, the same order as
	 * deviceNames; an out-of-range index throws here.
	 */
	public final boolean connectToDevice(int nDeviceNumber) {
		return connectTo((ServiceRecord) devices.elementAt(nDeviceNumber));
	}

	/*
	 * start server mode
	 */
	public final boolean startServer() {
		try {
			System.out.println("startServer");
			
			// start waiting for clients
			finder = new BluetoothDeviceFinder("6a666b2a468411dc83140800200c9a68", false);
			server = finder.createServer();
			server.listener = this;
			
			server.setServiceInfo(serviceName, "service", "Example Studio");
			server.maxClients = 1;

			server.start();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public final int getInquiryStatus() {
		// Throws NullPointerException if neither start method has run, since finder is still null.
		return finder.inquiryStatus;
	}

	public final void refreshDeviceNames() {
		try {
			// update list of found devices
			devices = finder.services;
			deviceNames = new String[devices.size()];
			
			for (int i = 0; i < devices.size(); i++)
			deviceNames[i] = ((ServiceRecord) devices.elementAt(i)).getHostDevice().getFriendlyName(false);
			
		} catch (Exception e) {
			// If a name lookup fails partway, the remaining deviceNames entries stay null.
			e.printStackTrace();
		}
	}

	public final void onDataReceived(BluetoothConnection2 connection, byte[] data) {
		try {
			if (data == null) {
				// Null payloads are never queued, so the inbox holds only real messages.
				return;
			}
			
			inbox.addElement(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * state checks
	 */
	public final boolean isConnected() {
		try {
			// Server mode counts as connected once at least one client has joined.
			return isServerMode() ? 0 < server.getClientCount() : (null == client ? false : client.isConnected());			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public final boolean isServerMode() {
		return null != server;
	}
	
	public final void sendBytes(byte[] data) {
		try {
			// Data sent while not connected is dropped silently.
			if (isConnected()) {
				if (isServerMode()) {						
					server.broadcast(data);
				} else if (null != client) {
					client.send(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final byte[] pollMessage() {
		if ((null != inbox) && (inbox.size() > 0)) {
			byte[] data = (byte[]) inbox.elementAt(0);
			
			// Because null is never queued, the head is always removed and returned.
			if (null != data) {
				inbox.removeElementAt(0);
			}
			
			return data;
		}
		
		return null;
	}

	public final void disconnect() {
		try {			
			if (isServerMode()) {
				// stop accepting clients and close sessions
				server.stop();
				
				Thread.sleep(300);
				
				server = null;
			} else if ((null != client) && client.isConnected()) {
				client.disconnect();
				
				Thread.sleep(300);
				
				client = null;
			}

			// Discovery is cancelled in either mode, then finder is cleared.
			if ((null != finder) && finder.inquiring) {
				// stop inquiry
				finder.cancelDiscovery();
				
				Thread.sleep(300);
			}

			finder = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Big-endian: 0x01020304 at index 1 writes 1, 2, 3, 4 into bytes 1 to 4.
	 */
	public static final void writeInt(byte[] packet, int value, int beginIndex) {
		for(int j = 0; j < 4; j++) {
			packet[(beginIndex + 3) - j] = (byte)(0xff & value >> j * 8);
		}
	}

	public static final int readInt(byte[] packet, int beginIndex) {
		int i = 0;

		for(int j = 0; j < 4; j++) {
			// Masking with 0xff stops negative bytes from sign-extending, so four 0xff bytes
			// rebuild -1.
			i |= (0xff & packet[j + beginIndex]) << (3 - j) * 8;
		}

		return i;
	}

	/**
	 * Five-byte message with tag at 0 and the int at 1 to 4; the shared buffer is overwritten by
	 * the next call.
	 */
	public final void sendInt(byte b, int i) {
		intMessage[0] = b;
		writeInt(intMessage, i, 1);
		
		sendBytes(intMessage);
	}

	/**
	 * Thirteen bytes, with the tag at 0 and ints at 1, 5 and 9.
	 */
	public final void sendPacket(byte b, int i, int j, int k) {
		payload[0] = b;
		writeInt(payload, i, 1);
		writeInt(payload, j, 5);
		writeInt(payload, k, 9);

		sendBytes(payload);
	}

}
