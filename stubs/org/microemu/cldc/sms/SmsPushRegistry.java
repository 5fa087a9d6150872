/*
 * Stand-in for the phone's push registry, for SMS only (MicroEmulator's own PushRegistryImpl
 * records nothing): registrations of sms://:<port> are kept in the inbox folder (SmsInbox), so
 * they last from one run to the next, and a registered connection lists as available while a
 * message waits for its port. SmsImplementation puts it in place of MicroEmulator's.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsPushRegistry implements PushRegistryDelegate, Implementation
{
  public void registerConnection(String connection, String midlet, String filter) throws ClassNotFoundException, IOException
  {
    if (null == connection || !connection.startsWith("sms:"))
      throw new ConnectionNotFoundException("only sms connections can be registered: " + connection);
    SmsInbox.port(connection);
    if (null == midlet || null == filter)
      throw new IllegalArgumentException();
    List<String[]> list = SmsInbox.registrations();
    for (Iterator<String[]> i = list.iterator(); i.hasNext();)
    {
      String[] fields = i.next();
      if (fields[0].equals(connection))
      {
        if (!fields[1].equals(midlet))
          throw new IOException(connection + " is registered by " + fields[1]);
        i.remove();
      }
    }
    list.add(new String[] { connection, midlet, filter });
    SmsInbox.saveRegistrations(list);
  }

  public boolean unregisterConnection(String connection)
  {
    try
    {
      List<String[]> list = SmsInbox.registrations();
      for (Iterator<String[]> i = list.iterator(); i.hasNext();)
        if (i.next()[0].equals(connection))
        {
          i.remove();
          SmsInbox.saveRegistrations(list);
          return true;
        }
    }
    catch (IOException e)
    {
    }
    return false;
  }

  /** Every registered connection, or with available only those that a message waits for. */
  public String[] listConnections(boolean available)
  {
    List<String> names = new ArrayList<String>();
    try
    {
      for (String[] fields : SmsInbox.registrations())
        if (!available || null != SmsInbox.next(SmsInbox.port(fields[0])))
          names.add(fields[0]);
    }
    catch (IOException e)
    {
    }
    return names.toArray(new String[names.size()]);
  }

  public String getMIDlet(String connection)
  {
    String[] fields = find(connection);
    return null == fields ? null : fields[1];
  }

  public String getFilter(String connection)
  {
    String[] fields = find(connection);
    return null == fields ? null : fields[2];
  }

  public long registerAlarm(String midlet, long time) throws ClassNotFoundException, ConnectionNotFoundException
  {
    throw new ConnectionNotFoundException("alarms are not served by the SMS stand-in");
  }

  private String[] find(String connection)
  {
    try
    {
      for (String[] fields : SmsInbox.registrations())
        if (fields[0].equals(connection))
          return fields;
    }
    catch (IOException e)
    {
    }
    return null;
  }
}
