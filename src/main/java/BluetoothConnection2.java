/*
 * Runs a framed message link over one L2CAP connection on its own worker thread. send only appends
 * a length-prefixed frame to an outgoing byte queue. The thread started by start loops through
 * pollReceive and pollSend. Each pass sends at most one transmit-MTU chunk and hands at most one
 * complete received frame to packetListener. Frames can be split or merged across packets, so
 * received bytes are rebuilt in an incoming buffer before frames are cut out, and any failure
 * closes the link and reports it to connectionListener.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;

public final class BluetoothConnection2 implements Runnable 
{
  private String address;
  /**
   * Starts true, so run exits at once unless start clears it first; close sets it again to end
   * the loop.
   */
  private boolean stopped = true;

  private L2CAPConnection connection;

  public BluetoothManager packetListener;
  public StateListener connectionListener;
  
  private byte[] receiveBuffer = null;
  
  /**
   * Queue of framed bytes waiting to go out; enqueue appends at outgoingLength and dequeue takes
   * from the front.
   */
  private byte[] outgoing    = new byte[5 * 1024];
  private int outgoingLength = 0;
  
  /**
   * Received bytes, length headers included, kept here until extractFrame finds a whole frame at
   * the front.
   */
  private byte[] incoming    = new byte[5 * 1024];
  private int incomingLength = 0;
  
  /**
   * Data bytes still expected for the frame being read, kept between receive calls so a frame
   * split across packets keeps being copied.
   */
  private int frameRemaining = 0;

  public BluetoothConnection2 (final RemoteDevice device, final L2CAPConnection connection) throws IOException 
  {
    super();
    address = device.getBluetoothAddress();
    // The name lookup's result is not kept.
    device.getFriendlyName(true);

    this.connection = connection;
  }
  public final void start () throws IOException 
  {
    // Cleared before the thread starts so the first check in run sees false.
    stopped = false;
    new Thread(this).start();
  }
  public final void send (final byte[] data) throws Exception
  {
    enqueue(data);
  }
  public final void close() throws IOException 
  {
    // Ends the run loop after its current pass.
    stopped = true;
    if (null != connection) {
      connection.close();
    }
    connection = null;
    if (null != connectionListener) {
      // Reports a normal close with false; the error paths call this and then report again with
      // true.
      connectionListener.onStateChanged(this, false);
    }
  }
  public final int hashCode() 
  {
    // Identity is the device address, so two connections to the same device are equal and hash
    // alike.
    return address.hashCode();
  }
  public final boolean equals (final Object target) 
  {
    if (
      (target instanceof BluetoothConnection2) &&
      (((BluetoothConnection2)target).address.equals(address)))
    {
      return true;
    }
    return false;
  }
  private void pollReceive () throws Exception 
  {
    // Regardless of whether or not there is any input, dispatch
    // any data we may have.

    try {
      byte[] data = null;
  
      if (
        (null != connection) && 
        (connection.ready()))
      {
        int receiveUnit = connection.getReceiveMTU();
        if (0 < receiveUnit) 
        {
          if (
            (null != receiveBuffer) &&
            (receiveBuffer.length == receiveUnit))
          {
            // Zeroing the reused buffer clears what an earlier packet left; unframe reads only the
            // bytes this packet brought.
            for (int i = 0; i < receiveBuffer.length; i++)  
            {
              receiveBuffer[i] = 0;
            }
          }
          else 
          {
            receiveBuffer = new byte[receiveUnit];
          }
          
          int received = connection.receive(receiveBuffer);

          unframe(receiveBuffer, received);
        }
      }
      
      // Runs even when nothing arrived, so frames already buffered are still delivered, one per
      // pass.
      data = extractFrame();
      if (
        (null != data) &&
        (null != packetListener)) 
      {
        packetListener.onDataReceived(this, data);
      }
    }
    catch (Exception ex) {
      // Close and report, then rethrow so the handler in run also sees the failure.
      try  { 
        close(); 
      } catch (Exception e) {}
      if (null != connectionListener) {
        connectionListener.onStateChanged(this, true);
      }
      throw ex;
    }
  }
  public final void run () 
  {
    while (!stopped) 
    {
      try {
        // Receive comes before send on each pass, and yield gives other threads a turn between
        // passes.
        pollReceive();
        
        pollSend();
       
        Thread.yield();
      }
      catch (Exception ex) 
      {
        try  { 
          close(); 
        } 
        catch (IOException e) {
          e.printStackTrace();
        }
        if (null != connectionListener) {
          connectionListener.onStateChanged(this, true);
        }
      }
    }
  }
  // Each frame is a length byte followed by that many bytes of data. send runs on the caller's
  // thread and dequeue on the worker's, so both hold this object's lock while they use the queue.
  private synchronized void enqueue (final byte[] data) throws Exception
  {
    if ((null == data) || (data.length <= 0)) {
      return;
    }
    if (255 < data.length) {
      throw new IOException("frame longer than 255 bytes");
    }
    if (outgoingLength + data.length + 1 > outgoing.length) {
      throw new IOException("outgoing buffer full");
    }
    // Header byte; extractFrame reads it back as an unsigned count from 0 to 255.
    outgoing[outgoingLength] = (byte)data.length;
    System.arraycopy(data, 0, outgoing, outgoingLength + 1, data.length);
    outgoingLength += (data.length + 1);
  }  
  private synchronized byte[] dequeue (int mtu) throws Exception 
  {
    // Chunks are cut by MTU, not by frame: with 300 bytes queued and an MTU of 128, three passes
    // send 128, 128 and 44 bytes, and the receiver's unframe joins them again.
    if (outgoingLength <= 0) {
      return null;
    }
    if (outgoingLength < mtu) {
      mtu = outgoingLength;
    }
    byte[] result = new byte[mtu];
    System.arraycopy(outgoing, 0, result, 0, result.length);
    // Shift the unsent bytes down to the front of the queue.
    System.arraycopy(outgoing, result.length, outgoing, 0, outgoing.length - result.length);
    outgoingLength -= result.length;    
    return result;
  }
  private void unframe (final byte[] data, final int length) throws Exception
  {
    if ((null == data) || (data.length < 0)) {
      return;
    }
    int i = 0;
    // Example: received bytes 2, 65, 66, 0, 0 set frameRemaining to 2, count it down with 65 and
    // 66, then stop at the next 0, leaving 2, 65, 66 in incoming. Bytes past length are never
    // read, so a packet shorter than the buffer adds no padding to a frame split across packets.
    while (i < length) 
    {
      if (0 == frameRemaining) 
      {
        // A zero at a frame boundary marks the end of real data, which is also why an empty frame
        // cannot be carried.
        if (0 == data[i]) {
          break;
        }
        frameRemaining = data[i] & 0xff;
      }
      else {
        frameRemaining--;
      }
      if (incomingLength >= incoming.length) {
        throw new IOException("incoming buffer full");
      }
      incoming[incomingLength] = data[i];
      incomingLength++;
      i++;
    }
  }
  private byte[] extractFrame () throws Exception
  {
    // A frame is whole once its header and that many bytes are buffered, so the header value must
    // be below incomingLength; header 2 needs at least 3 bytes.
    if (
      (0 < incomingLength) &&
      ((incoming[0] & 0xff) < incomingLength))
    {
      byte[] result = new byte[incoming[0] & 0xff];
      System.arraycopy(incoming, 1, result, 0, result.length);
      System.arraycopy(incoming, 1 + result.length, incoming, 0, incoming.length - (1 + result.length));
      incomingLength -= 1 + result.length;
      return result;
    }
    return null;
  }
  private void pollSend () throws Exception 
  {
    try {
      if (null != connection) {
        // A non-positive MTU skips sending on this pass and leaves the queue intact.
        int sendUnit = connection.getTransmitMTU();
        if (0 < sendUnit) 
        {
          byte[] sendBuffer = dequeue(sendUnit);
          if (null != sendBuffer) {
            connection.send(sendBuffer);
          }
        }
      }
    }
    catch (Exception ex) {
      try  { 
        close(); 
      } catch (Exception e) {}
      if (null != connectionListener) {
        connectionListener.onStateChanged(this, true);
      }
      throw ex;
    }
  }
}
