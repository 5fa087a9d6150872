/*
 * Loads a classpath resource as text and splits it into named sections. parse gets the text from
 * readText, which takes the raw bytes from readResource and decodes them as UTF-8 by hand. parse
 * then cuts the text into lines and files the non-blank ones under the latest bracketed heading in
 * the sections table. getSection reads that table and returns a one-element marker array instead
 * of null when a heading is absent or the lookup fails.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TextResource 
{
  /**
   * Maps a heading, without its brackets, to a String[] of its lines; a later section with the
   * same heading replaces the earlier one.
   */
  public Hashtable sections = new Hashtable();

  public final void dispose () {
    // After this, getSection fails inside its try and returns the error marker.
    sections = null;
    System.gc();
  }
  public TextResource () {
    super();
    new StringBuffer();
  }
  public TextResource (final String path) throws IOException
  {
    new StringBuffer();
    parse(path);
  }
  public final void parse (final String path) throws IOException 
  {
    // Split the text into sections keyed by their [heading] lines.
    
    String text                = null;
    
    String heading  = null,
           line     = null;
    Vector lineList = null;
      
    String[] lines;
      
    int begin = 0,
        end   = 0;

    heading  = null;
    line     = null;
    lineList = new Vector();

    text = readText(path);
    
    // Example: "[a]\r\nx\r\n[b]\r\ny" gives a mapped to {"x"} and b mapped to {"y"}.
    while (true) 
    {
      end = text.indexOf("\n", begin);
      // Stops one character short of the newline when that character is a CR, so a CR LF line
      // ending loses its CR and a plain LF ending loses nothing; the last line, having no
      // newline, runs to the end of the text.
      line = text.substring(begin, (-1 == end) ? text.length() :
        ((begin < end) && ('\r' == text.charAt(end - 1))) ? end - 1 : end);
      // The last line is added here because the flush below runs for it before the plain-line
      // branch could.
      if (
        (-1 == end) &&
        (null != heading) &&
        (null != line) &&
        (0 < line.trim().length())) 
      {
        lineList.addElement(line);
      }
      if (
        (line.startsWith("[") && line.endsWith("]")) ||
        (-1 == end)) 
      {
        // A heading with no non-blank lines is never stored, so getSection reports it as missing.
        if (
          (null != heading) &&
          (0 < lineList.size())) 
        {
          lines = new String[lineList.size()];
          lineList.copyInto(lines);
          sections.put(heading, lines);
          lineList = new Vector();
        }
        if (-1 == end) {
          break;
        }
        heading = line.substring(1, line.length() - 1);
        lineList = new Vector();
      }
      else if (
        (null != heading) &&
        (null != line) &&
        (0 < line.trim().length())) 
      {
        lineList.addElement(line);
      }
      begin = end + 1;
    }
  }
  public final String readText (final String path) throws IOException 
  {
    byte[] resource;
  
    if (null == (resource = readResource(path))) {
      throw new IOException("resource not found: " + path);
    }
    
    // Parse the file as UTF-8.
    
    int i = 0;
    
    // Each decoded char uses at least one byte, so a buffer the size of the byte count always has
    // room.
    char[] cb = new char[resource.length];
    int length = resource.length;
    int codePoint;
    char c;
    int count = 0;
    
    int byte2,
        byte3;
    
    while (i < length) 
    {
      int next = i;
      codePoint = resource[next++] & 0xff;
      // The top four bits of the lead byte pick the length: 0 to 7 one byte, C and D two, E three;
      // four-byte leads and stray continuation bytes go to the default branch.
      switch (codePoint >> 4) 
      {
        case 0x0: 
        case 0x1: 
        case 0x2: 
        case 0x3: 
        case 0x4: 
        case 0x5: 
        case 0x6: 
        case 0x7:
          i = next;
          c = (char)codePoint;
          cb[count++] = c;
          break;
    
        case 0xc: 
        case 0xd:
          i = next + 1;
          // A sequence cut off by the end of the data, or with a byte not of the form 10xxxxxx,
          // makes the whole resource fall back to the platform decoding; these returns skip the
          // heading trim below.
          if (i > length) {
            return new String(resource, 0, length);
          }
          byte2 = resource[next];
          if ((byte2 & 0xc0) != 0x80) {
            return new String(resource, 0, length);
          }
          codePoint = ((codePoint & 0x1f) << 6) | ((byte2 & 0x3f) << 0);
          c = (char)codePoint;
          cb[count++] = c;
          break;
    
        // Example: bytes E2 82 AC give (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
        case 0xe:
          i = next + 2;
          if (i > length) {
            return new String(resource, 0, length);
          }
          byte2 = resource[next];
          byte3 = resource[next + 1];
          if (((byte2 & 0xc0) != 0x80) || ((byte3 & 0xc0) != 0x80)) {
            return new String(resource, 0, length);
          }
          codePoint = ((codePoint & 0x0f) << 12) | ((byte2 & 0x3f) << 6) | ((byte3 & 0x3f) << 0);
          c = (char)codePoint;
          cb[count++] = c;
          break;
    
        default:
          // Invalid sequence: fall back to the platform decoding
          return new String(resource, 0, length);
      }
    }
    
    // Skip anything before the first heading.
    i = 0;
    // Anything before the first '[', such as a leading byte order mark, is dropped; text with no
    // '[' becomes empty.
    while ((i < count) && (cb[i] != '[')) {
      i++;
    }
    return new String(cb, i, count - i);
  }
  public final byte[] readResource (final String path) throws IOException
  {
    InputStream istream = null;
    ByteArrayOutputStream ostream = null;
    
    int i;
  
    byte[] result = null;
  
    try {
      // A missing resource leaves result null; a read error is passed on, so that readText does
      // not report it as a missing resource.
      if (null != (istream = getClass().getResourceAsStream(path))) 
      {
        ostream = new ByteArrayOutputStream();
        
        i = istream.read();      
        while (i >= 0) {        
          ostream.write(i);
          i = istream.read();
        } 
        
        result = ostream.toByteArray();
      }  
    }
    catch (Exception ex) {
      throw new IOException("cannot read resource: " + path + ": " + ex);
    }
    finally
    {
      try { 
        if (null != istream) { 
          istream.close(); 
        }
      }
      catch (Exception ex) {}
      try { 
        if (null != ostream) { 
          ostream.close(); 
        }
      }
      catch (Exception ex) {}
    }
    return result;
  }
  public final String[] getSection (final String heading)
  {
    try {
      if (null == heading) {
        throw new NullPointerException("key is null");
      }
      else if (null == sections.get(heading)) {
        // Callers always get an array: a missing heading yields {"null: " + heading}, and a null
        // heading, through the caught exception, yields {"error: null"}.
        return new String[]{"null: " + heading};
      }
      return (String[])sections.get(heading);
    }
    catch (Exception ex) {
      return new String[]{"error: " + heading};
    }
  }
}
