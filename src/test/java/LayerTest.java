/*
 * Checks Layer's text fitting with the small font, loaded once for the class: wrap splits at
 * spaces within a pixel width and at '|', and truncate shortens to a width ending in "..".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayerTest
{
  private static Layer font;

  @BeforeClass
  public static void boot() throws Exception
  {
    Phone.boot("Phone$Idle");
    font = new Layer(GameConstants.smallFontPalette);
    font.load("/sfont");
  }

  @Test
  public void wrapsAtWordsWithinTheWidthAndBreaksAtBars()
  {
    // The width of "one two" fits those two words but not "three".
    String[] lines = font.wrap("one two three|four", font.textWidth("one two"));
    assertArrayEquals(new String[] { "one two", "three", "four" }, lines);
    // A word wider than the line stays whole on a line of its own; "||" gives an empty line.
    assertArrayEquals(new String[] { "abcdefgh", "", "x" }, font.wrap("abcdefgh||x", 1));
  }

  @Test
  public void truncatesToThePixelWidth()
  {
    assertEquals("short", font.truncate("short", 100));
    String cut = font.truncate("a rather long line of text", 40);
    assertTrue(cut.endsWith(".."));
    assertTrue(font.textWidth(cut) <= 40);
  }
}
