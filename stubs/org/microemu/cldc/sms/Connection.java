/*
 * Stand-in for JSR-120's sms connection, which no package registry serves: MicroEmulator's
 * Connector opens a scheme's org.microemu.cldc.<scheme>.Connection, so Connector.open("sms://:<port>")
 * comes here. Only a server connection that receives binary messages from the inbox folder
 * (SmsInbox) is served; sending is not.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
  /** A received binary message. */
  static final class Binary implements BinaryMessage
  {
    private final byte[] payload;

    Binary(byte[] payload)
    {
      this.payload = payload;
    }

    public byte[] getPayloadData()
    {
      return payload;
    }
  }

  private String port;

  private volatile boolean closed;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
  {
    port = SmsInbox.port(name);
    return this;
  }

  /** Takes the oldest waiting message out of the inbox, waiting for one if there is none. */
  public Message receive() throws IOException
  {
    while (!closed)
    {
      byte[] data = SmsInbox.take(port);
      if (null != data)
        return new Binary(data);
      try
      {
        Thread.sleep(200);
      }
      catch (InterruptedException e)
      {
        throw new InterruptedIOException();
      }
    }
    throw new IOException("connection closed");
  }

  public void close()
  {
    closed = true;
  }
}
