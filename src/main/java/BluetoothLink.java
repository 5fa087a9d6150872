import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

/**
 * Wraps one discovered service: connect opens an L2CAP channel to its URL and starts a
 * BluetoothConnection2 on it, send forwards packets only while connected, and the link drops its
 * connection when that connection reports a state change.
 */
public final class BluetoothLink implements StateListener {	
	
	/**
	 * Set this before connect, which passes it to the new connection as its packet listener.
	 */
	public BluetoothManager callback;
	public BluetoothConnection2 connection;
	
	private ServiceRecord serviceRecord;

	public BluetoothLink(ServiceRecord serviceRecord) {
		this.serviceRecord = serviceRecord;
	}
	
	public final void send(byte[] buffer) throws Exception {
		if (connection == null) {
			return;
		}		
		this.connection.send(buffer);
	}
	
	public final void connect() throws IOException {
		// Asks for no authentication or encryption and does not require the master role.
		String connectionURL = this.serviceRecord.getConnectionURL(0, false);
		// Opens for read and write, with timeout exceptions on.
		L2CAPConnection l2capconnection = (L2CAPConnection) Connector.open(connectionURL, Connector.READ_WRITE, true);
		try {
			this.connection = new BluetoothConnection2(RemoteDevice.getRemoteDevice(l2capconnection), l2capconnection);
			this.connection.packetListener = callback;
			this.connection.connectionListener = this;
			this.connection.start();
		} catch (IOException e) {
			// A failed setup closes the opened channel and leaves no connection behind.
			l2capconnection.close();
			this.connection = null;
			throw e;
		}
	}
	
	public final boolean isConnected() {
		if (this.connection != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Call only while connected; connection is used without a null check.
	 */
	public final void disconnect() throws IOException {		
		this.connection.close();
		this.connection = null;
	}

	public final void onStateChanged(BluetoothConnection2 connection,
			boolean failed) {
		// Only the current connection is cleared, so a report from an older one leaves a newer
		// link alone.
		if (connection.equals(this.connection)) {
			this.connection = null;
		}
	}
}
