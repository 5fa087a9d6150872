/*
 * Finds nearby Bluetooth phones offering one service UUID and keeps one service record per host.
 * startDiscovery starts a general inquiry with this object as the DiscoveryListener, and a thread
 * in searchNextDevice waits for inquiryCompleted to clear inquiring. That thread then runs service
 * searches one device at a time, polling the searching flag that serviceSearchCompleted clears.
 * Records land in services, keyed by Bluetooth address, and when the queue empties,
 * cancelDiscovery tells the BluetoothManager through refreshDeviceNames.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BluetoothDeviceFinder implements DiscoveryListener
{
	private int searchTransactionId;
	private boolean searching;
	public boolean inquiring;
	private UUID serviceUuid;
	
    private DiscoveryAgent discoveryAgent;
    private BluetoothManager listener;
	
	private Vector foundDevices = new Vector();
	public Vector services = new Vector();
	
	public int inquiryStatus = 0;
	private int searchCount = 0;
	
	public BluetoothDeviceFinder(String uuid, boolean short_uuid) throws IOException
	{
		this(new UUID(uuid, short_uuid));
	}

	public BluetoothDeviceFinder(UUID uuid) throws IOException
	{
		// getLocalDevice throws when the local Bluetooth stack is unavailable, so construction
		// fails then; the friendly name itself is discarded.
		LocalDevice.getLocalDevice().getFriendlyName();
		serviceUuid = uuid;
	}

	public final void startDiscovery(BluetoothManager l) throws IOException
	{
		// Stops any earlier run and notifies its listener before the lists are cleared for the new
		// one.
		cancelDiscovery();
		services.removeAllElements();
		foundDevices.removeAllElements();
		discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();

		listener = l;
		searching = true;
		inquiring = true;
		discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        System.out.println("BTDevice: asynchroneous inquiry started");

		new Thread(){
			public void run(){searchNextDevice();}
			}.start();
	}

	public final void cancelDiscovery()
	{
		// listener marks a run in progress: startDiscovery sets it and this method clears it, so a
		// second call does nothing.
		if(null != listener)
		{
			if(inquiring) discoveryAgent.cancelInquiry(this);
			if(searching) discoveryAgent.cancelServiceSearch(searchTransactionId);
			listener.refreshDeviceNames();
			
			try { Thread.sleep(500); } catch(Exception err) {}

			listener = null;
		}
	}
	
	private void logService(String deviceName, ServiceRecord servRec)
	{
		System.out.println("BTDevice: server discovered");
	}

	public final BluetoothConnection createServer() throws IOException
	{
		return new BluetoothConnection(serviceUuid);
	}
	
	public final BluetoothLink wrapService(ServiceRecord servRec) throws IOException
	{
		return new BluetoothLink(servRec);
	}
	
	public final void servicesDiscovered(int transId, ServiceRecord[] services)
	{
		System.out.println("BTDevice: service discovered");
		try
		{
			// Only a search that returned exactly one record is used; its host is compared by
			// address with every stored record, so each device adds at most one entry.
			if(services.length == 1) 
			{
				boolean newDeviceFound = true;
				
				synchronized(this.services)
				{
					for(int i=0; i<this.services.size(); i++)
					{
						RemoteDevice newHost = services[0].getHostDevice();
						
						ServiceRecord rec = (ServiceRecord)this.services.elementAt(i);
						RemoteDevice knownHost = rec.getHostDevice();
						
						if(0 == newHost.getBluetoothAddress().compareTo(knownHost.getBluetoothAddress()))
						{
							newDeviceFound = false;
							break;
						}
					}
					if(newDeviceFound)
					{
						String deviceName = services[0].getHostDevice().getFriendlyName(false);
						logService(deviceName, services[0]);
						this.services.addElement(services[0]);
					}
				}
			}
		}
		catch(IOException err) {}
	}

	public final void serviceSearchCompleted(int transId, int respCode)
	{
		System.out.println("BTDevice: service search complete");
		searchCount++;
		searching = false;
	}

	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
	{
		System.out.println("BTDevice: device discovered");
		// Major device class 0x200 is the Bluetooth phone class; other devices are ignored.
		boolean isPhone = (512 == deviceClass.getMajorDeviceClass());
		if(isPhone)
		{
			if(null != listener)
			{
				try
				{
			    	// While a run is active the device's name is read from the device itself, and
			    	// a failure keeps it out of the queue.
			    	remoteDevice.getFriendlyName(false);
				}catch(IOException err) {err.printStackTrace(); return;}
			}
			synchronized (foundDevices) 
			{
				foundDevices.addElement(remoteDevice);
			}
		}
	}

	public final void inquiryCompleted(int discType)
	{
		System.out.println("BTDevice: inquiry complete");
		inquiryStatus = discType;

		// Any discType other than INQUIRY_COMPLETED, such as a terminated or failed inquiry,
		// empties the queue so that no service searches run.
		if(0 != discType)
			foundDevices.removeAllElements();

		inquiring = false;
	}

	public final void searchNextDevice()
	{
		UUID[] uuid = null;
		// Polls in 100 ms steps until inquiryCompleted runs on the stack's thread.
		while(inquiring)
		{
			try { Thread.sleep(100); } catch(Exception err) {}
		}
		
		while(0 < foundDevices.size())
		{
			synchronized(this)
			{
				try
				{
					RemoteDevice device = (RemoteDevice)foundDevices.elementAt(0);
					searching = true;
					uuid = new UUID[1];
					uuid[0] = serviceUuid;
					searchTransactionId = discoveryAgent.searchServices(null, uuid, device, this);
					// Blocks until serviceSearchCompleted clears searching, then waits 500 ms more
					// before taking the device off the queue.
					while(searching)
					{
						try { Thread.sleep(100); } catch(Exception err) {}
					}
					try { Thread.sleep(500); } catch(Exception err) {}
					
					foundDevices.removeElementAt(0);	
				} 
				catch(BluetoothStateException err)
				{
					err.printStackTrace();
					// A device whose search cannot start is dropped too, or the loop would retry it
					// forever.
					foundDevices.removeElementAt(0);
				}
			}
		}

		// searching is cleared before the final cancel, so cancelDiscovery only notifies the
		// listener and cancels nothing.
		searching = false;
		cancelDiscovery();
	}
}
