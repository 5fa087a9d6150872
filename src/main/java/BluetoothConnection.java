/*
 * Runs an L2CAP server. start publishes the service and starts a thread whose run loop accepts
 * connections, wraps each in a BluetoothConnection2 wired to this object and the packet listener,
 * and adds it to clients. When maxClients connections exist, the loop waits on clients until
 * onStateChanged removes one and notifies it. broadcast sends to every client, and stop closes
 * everything and clears the fields so that start may run again.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothConnection implements Runnable, StateListener {
	public BluetoothManager listener;
	private UUID serviceUuid;
	private String[] serviceInfo;
	private volatile boolean stopped;
	public int maxClients;
	private Vector clients;
	private LocalDevice localDevice;
	private L2CAPConnectionNotifier notifier;

	public BluetoothConnection(UUID serviceUuid) {
		this.serviceInfo = new String[3];
		// Starts out stopped so the first start is allowed; a maxClients of -1 lifts the
		// connection limit.
		this.stopped = true;
		this.maxClients = 1;
		this.serviceUuid = serviceUuid;
	}

	public final void setServiceInfo(String info0, String info1, String info2) {
		this.serviceInfo[0] = info0;
		this.serviceInfo[1] = info1;
		this.serviceInfo[2] = info2;
	}

	public final void start() throws IOException, IllegalStateException {
		if (!this.stopped) {
			throw new IllegalStateException("Please stop before re-starting.");
		}
		this.stopped = false;
		// clients is created before the thread starts, so run finds it set on its first pass. The
		// URL requests no authentication or encryption and 64-byte MTUs.
		this.clients = new Vector();
		String url = new StringBuffer().append("btl2cap://localhost:").append(this.serviceUuid.toString()).append(";authenticate=false;authorize=false;encrypt=false;name=EBG;ReceiveMTU=64;TransmitMTU=64").toString();
		this.localDevice = LocalDevice.getLocalDevice();
		this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		this.notifier = (L2CAPConnectionNotifier) Connector.open(url);
		new Thread(this).start();
	}

	public final void broadcast(byte[] bytes) throws Exception {
		if (this.clients == null) {
			return;
		}
		// Holding the lock stops onStateChanged from removing a client while the loop walks the
		// indexes. An exception from one send ends the loop for the remaining clients.
		synchronized (this.clients) {
			for (int index = 0; index < this.clients.size(); index++) {
				((BluetoothConnection2) this.clients.elementAt(index)).send(bytes);
			}
		}
	}

	public final void stop() throws IOException {
		this.stopped = true;
		if (this.notifier != null) {
			this.notifier.close();
		}
		if (this.clients != null) {
			synchronized (this.clients) {
				for (int index = 0; index < this.clients.size(); index++) {
					((BluetoothConnection2) this.clients.elementAt(index)).close();
				}
			}
		}
		this.localDevice = null;
		this.notifier = null;
		this.clients = null;
	}

	public final void onStateChanged(BluetoothConnection2 client, boolean failed) {
		if (this.clients != null) {
			synchronized (this.clients) {
				this.clients.removeElement(client);
				// Removes the client whether failed is true or false, and wakes run if it is
				// waiting at the client limit.
				this.clients.notifyAll();
			}
		}
	}

	public final void run() {
		while (!this.stopped) {
			try {
				// stop may clear the field from another thread, so each pass reads it once.
				Vector clients = this.clients;
				if (this.maxClients != -1 && clients != null && clients.size() >= this.maxClients) {
					// wait until a client disconnects
					if (clients != null) {
						synchronized (clients) {
							try {
								// Counted again under the lock: a client removed since the check
								// above has already notified, and no later notify may come.
								if (clients.size() >= this.maxClients) {
									clients.wait();
								}
							} catch (InterruptedException e) {
							}
						}
					}
				} else {
					L2CAPConnection connection = null;
					// acceptAndOpen blocks until a device connects. An IOException is printed, and
					// the loop tries again unless stopped is set.
					BluetoothConnection2 client;
					try {
						RemoteDevice remoteDevice = RemoteDevice.getRemoteDevice(connection = this.notifier.acceptAndOpen());
						(client = new BluetoothConnection2(remoteDevice, connection)).packetListener = this.listener;
					} catch (IOException e) {
						// A channel opened before the failure is closed, so the other phone does not
						// stay linked.
						if (connection != null) {
							connection.close();
						}
						throw e;
					}
					client.connectionListener = this;
					client.start();
					if (this.clients != null) {
						synchronized (this.clients) {
							this.clients.addElement(client);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public final int getClientCount() {
		if (null == this.clients) {
			return 0;
		}
		return this.clients.size();
	}
}
