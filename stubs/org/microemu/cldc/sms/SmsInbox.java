/*
 * Stand-in for the phone's SMS store, which MicroEmulator does not have (no package registry
 * serves JSR-120): a folder on this machine, named by the system property sms.inbox (default
 * <user.home>/.microemulator/sms, next to MicroEmulator's record stores).
 *
 *   <inbox>/<port>/<name>  a message waiting for sms://:<port>: the file's bytes are the payload
 *                          of a binary message. The oldest file is received first and deleted;
 *                          names that start with "." are skipped (write there, then rename).
 *   <inbox>/push.txt       the push registrations, one a line: connection, MIDlet class and
 *                          allowed sender, separated by tabs.
 */
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public final class SmsInbox
{
  public static final String PROPERTY = "sms.inbox";

  private static final String SERVER = "sms://:";

  private SmsInbox()
  {
  }

  /** The inbox folder, read from the property at every call. */
  public static File folder()
  {
    String path = System.getProperty(PROPERTY);
    if (null == path || 0 == path.length())
      path = new File(new File(System.getProperty("user.home"), ".microemulator"), "sms").getPath();
    return new File(path);
  }

  /** The port of a server connection "sms://:<port>"; anything else is not served here. */
  public static String port(String connection)
  {
    if (null == connection || !connection.startsWith(SERVER))
      throw new IllegalArgumentException("only server connections sms://:<port> are served: " + connection);
    String port = connection.substring(SERVER.length());
    if (0 == port.length())
      throw new IllegalArgumentException("no port: " + connection);
    for (int i = 0; i < port.length(); i++)
      if (!Character.isDigit(port.charAt(i)))
        throw new IllegalArgumentException("not a port: " + connection);
    return port;
  }

  /** The oldest message waiting for the port, or null. */
  public static synchronized File next(String port)
  {
    File[] files = new File(folder(), port).listFiles();
    File oldest = null;
    if (null != files)
      for (int i = 0; i < files.length; i++)
        if (files[i].isFile() && !files[i].getName().startsWith(".")
          && (null == oldest || files[i].lastModified() < oldest.lastModified()
            || files[i].lastModified() == oldest.lastModified() && files[i].getName().compareTo(oldest.getName()) < 0))
          oldest = files[i];
    return oldest;
  }

  /** Takes the oldest message waiting for the port out of the inbox: its payload, or null. */
  public static synchronized byte[] take(String port) throws IOException
  {
    File file = next(port);
    if (null == file)
      return null;
    byte[] data = new byte[(int) file.length()];
    FileInputStream in = new FileInputStream(file);
    try
    {
      int read = 0;
      for (int n; read < data.length && 0 <= (n = in.read(data, read, data.length - read));)
        read += n;
    }
    finally
    {
      in.close();
    }
    if (!file.delete())
      throw new IOException("cannot remove the received message " + file);
    return data;
  }

  /** The push registrations: each {connection, MIDlet class, filter}. */
  public static synchronized List<String[]> registrations() throws IOException
  {
    List<String[]> list = new ArrayList<String[]>();
    File file = new File(folder(), "push.txt");
    if (!file.exists())
      return list;
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    try
    {
      for (String line; null != (line = in.readLine());)
      {
        String[] fields = line.split("\t", -1);
        if (3 == fields.length)
          list.add(fields);
      }
    }
    finally
    {
      in.close();
    }
    return list;
  }

  public static synchronized void saveRegistrations(List<String[]> list) throws IOException
  {
    File folder = folder();
    folder.mkdirs();
    Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, "push.txt")), "UTF-8");
    try
    {
      for (String[] fields : list)
        out.write(fields[0] + "\t" + fields[1] + "\t" + fields[2] + "\n");
    }
    finally
    {
      out.close();
    }
  }
}
