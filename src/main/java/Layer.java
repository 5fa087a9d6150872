import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn with the platform font, in the colours of a palette (style 0 normal, 1
 * highlighted), and the recolouring of palette-indexed PNG images. A font resource ("/sfont",
 * "/mfont") holds one line naming the platform font size: small, medium or large.
 */
public class Layer
{
  private Font font = Font.getDefaultFont();

  private int[] colours = { 0xffffff, 0xffff80 };

  private int style = 0;

  private static int[] crcTable = null;

  public Layer()
  {
  }

  public Layer(byte[] palette)
  {
    setPalette(palette, 0);
  }

  public void load(String path) throws Exception
  {
    InputStream in = getClass().getResourceAsStream(path);
    StringBuffer name = new StringBuffer();
    for (int c = in.read(); c > ' '; c = in.read())
      name.append((char) c);
    in.close();
    int size = Font.SIZE_MEDIUM;
    if ("small".equals(name.toString()))
      size = Font.SIZE_SMALL;
    else if ("large".equals(name.toString()))
      size = Font.SIZE_LARGE;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
  }

  /** Takes the text colours from the RGB triples of a palette, from the given entry on. */
  public void setPalette(byte[] palette, int first)
  {
    for (int i = 0; i < colours.length && 3 * (first + i) + 2 < palette.length; i++)
    {
      int p = 3 * (first + i);
      colours[i] = ((palette[p] & 0xff) << 16) | ((palette[p + 1] & 0xff) << 8) | (palette[p + 2] & 0xff);
    }
  }

  public void setStyle(int s)
  {
    style = s;
  }

  public int getLineHeight()
  {
    return font.getHeight();
  }

  public int getHeight()
  {
    return font.getHeight();
  }

  public int textWidth(String text)
  {
    return font.stringWidth(text);
  }

  /** Draws with any anchor of Graphics, VCENTER included. */
  public void drawString(Graphics g, String text, int x, int y, int anchor)
  {
    if (0 != (anchor & Graphics.HCENTER))
      x -= textWidth(text) / 2;
    else if (0 != (anchor & Graphics.RIGHT))
      x -= textWidth(text);
    if (0 != (anchor & Graphics.VCENTER))
      y -= font.getHeight() / 2;
    else if (0 != (anchor & Graphics.BOTTOM))
      y -= font.getHeight();
    else if (0 != (anchor & Graphics.BASELINE))
      y -= font.getBaselinePosition();
    g.setFont(font);
    g.setColor(colours[style]);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Cuts the text to the pixel width, ending it with ".." when something was cut. */
  public String truncate(String text, int width)
  {
    if (textWidth(text) <= width)
      return text;
    int n = text.length();
    while (0 < n && width < textWidth(text.substring(0, n) + ".."))
      n--;
    return text.substring(0, n) + "..";
  }

  /** Breaks the text into lines of at most the pixel width; '|' starts a new line. */
  public String[] wrap(String text, int width)
  {
    Vector lines = new Vector();
    int start = 0;
    while (start <= text.length())
    {
      int bar = text.indexOf('|', start);
      String part = text.substring(start, (-1 == bar) ? text.length() : bar);
      String line = "";
      int i = 0;
      while (i < part.length())
      {
        int space = part.indexOf(' ', i);
        String word = part.substring(i, (-1 == space) ? part.length() : space);
        String joined = (0 == line.length()) ? word : line + " " + word;
        if (0 < line.length() && width < textWidth(joined))
        {
          lines.addElement(line);
          line = word;
        }
        else
          line = joined;
        i = (-1 == space) ? part.length() : space + 1;
      }
      lines.addElement(line);
      if (-1 == bar)
        break;
      start = bar + 1;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  public static String padNumber(int value, int digits)
  {
    String s = String.valueOf(value);
    while (s.length() < digits)
      s = "0" + s;
    return s;
  }

  /** Puts the value in place of every occurrence of the placeholder. */
  public static String fillPlaceholder(String value, String placeholder, String text)
  {
    int i;
    while (-1 != (i = text.indexOf(placeholder)))
      text = text.substring(0, i) + value + text.substring(i + placeholder.length());
    return text;
  }

  public static String prefixVersion(String version, String text)
  {
    return "V" + version + "|" + text;
  }

  /**
   * Decodes a palette-indexed PNG after replacing the first entries of its PLTE chunk with the
   * palette's RGB triples.
   */
  public static Image createImage(byte[] png, byte[] palette)
  {
    byte[] data = new byte[png.length];
    System.arraycopy(png, 0, data, 0, png.length);
    int p = 8;
    while (p + 8 <= data.length)
    {
      int length = readInt(data, p);
      if ('P' == data[p + 4] && 'L' == data[p + 5] && 'T' == data[p + 6] && 'E' == data[p + 7])
      {
        System.arraycopy(palette, 0, data, p + 8, Math.min(length, palette.length) / 3 * 3);
        int crc = crc(data, p + 4, length + 4);
        for (int i = 0; i < 4; i++)
          data[p + 8 + length + i] = (byte) (crc >>> (24 - 8 * i));
        break;
      }
      p += 12 + length;
    }
    return Image.createImage(data, 0, data.length);
  }

  private static int readInt(byte[] b, int p)
  {
    return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
  }

  private static int crc(byte[] b, int offset, int length)
  {
    if (null == crcTable)
    {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++)
      {
        int c = n;
        for (int k = 0; k < 8; k++)
          c = (0 != (c & 1)) ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
        crcTable[n] = c;
      }
    }
    int c = 0xffffffff;
    for (int i = offset; i < offset + length; i++)
      c = crcTable[(c ^ b[i]) & 0xff] ^ (c >>> 8);
    return ~c;
  }
}
