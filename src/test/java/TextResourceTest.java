/*
 * Reads named sections from test resources and expects line ends, CRLF or LF, to give the same
 * lines.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TextResourceTest
{
  @Test
  public void readsTheSectionsOfACrlfFile() throws Exception
  {
    TextResource text = new TextResource("/sections.txt");
    assertArrayEquals(new String[] { "alpha", "beta gamma" }, text.getSection("first"));
    // The last line has no line end and still counts; blank lines are skipped.
    assertArrayEquals(new String[] { "x=1", "last" }, text.getSection("second"));
    assertArrayEquals(new String[] { "null: empty" }, text.getSection("empty"));
  }

  @Test
  public void readsAFileWithPlainLfLineEndsAndABlankLineTheSameWay() throws Exception
  {
    // The LF file must yield exactly the same arrays as the CRLF one.
    TextResource text = new TextResource("/sections-lf.txt");
    assertArrayEquals(new String[] { "alpha", "beta gamma" }, text.getSection("first"));
    assertArrayEquals(new String[] { "x=1", "last" }, text.getSection("second"));
  }
}
