/*
 * Builds a sprite bank file for type 99 in the class-path root, then checks how Sprite steps
 * through an animation, moves on to a queued one and still draws after its bank leaves the cache.
 * The idle MIDlet boots the platform so these classes run without the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{
  @BeforeClass
  public static void boot() throws Exception
  {
    Phone.boot("Phone$Idle");
    // A bank of one 8x6 image, two frames and two animations: 0 shows frame 0 for 2 ticks then
    // frame 1 for 1 tick, 1 shows frame 1 for 1 tick.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // The PNG of the bank's one 8x6 image follows the image count and its own byte length.
    ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(1);
    out.writeInt(png.size());
    out.write(png.toByteArray());
    out.writeShort(2);
    // Each frame is an image index byte and six shorts; by the asserts, frame 0 is 8 wide and 6
    // high with offsets -4 and -6, so its minimum x is -4 and its maximum y is -6 + 6 = 0.
    short[][] frames = { { 0, 0, 0, 8, 6, -4, -6 }, { 0, 0, 0, 4, 3, 0, 0 } };
    for (int i = 0; i < 2; i++)
    {
      out.writeByte(frames[i][0]);
      for (int j = 1; j < 7; j++)
        out.writeShort(frames[i][j]);
    }
    // The animation count, then for each animation a step count and steps of a frame index (short)
    // and a tick count (byte).
    out.writeShort(2);
    out.writeShort(2);
    out.writeShort(0);
    out.writeByte(2);
    out.writeShort(1);
    out.writeByte(1);
    out.writeShort(1);
    out.writeShort(1);
    out.writeByte(1);
    // The name spr99.bin is what Sprite.create(99, ...) is expected to find.
    FileOutputStream file = new FileOutputStream(new File(SpriteTest.class.getResource("/").toURI().getPath(), "spr99.bin"));
    file.write(bytes.toByteArray());
    file.close();
  }

  @Test
  public void stepsAnAnimationToItsEndThenPlaysTheQueuedOne()
  {
    Sprite.initCache();
    Sprite sprite = Sprite.create(99, 0);
    assertEquals(-4, sprite.getMinX());
    assertEquals(0, sprite.getMaxY());
    sprite.queueAnimation(1, true);
    // The first update still shows frame 0 (8 wide) and the second shows frame 1 (4 wide).
    sprite.update();
    assertEquals(8, sprite.getWidth());
    sprite.update();
    assertEquals(4, sprite.getWidth());
    assertFalse(sprite.isFinished());
    sprite.update();
    // Animation 0 ended: the queued looping animation 1 runs and never finishes.
    assertEquals(3, sprite.getHeight());
    for (int i = 0; i < 5; i++)
      sprite.update();
    assertFalse(sprite.isFinished());

    // A non-looping animation of one one-tick step is finished after a single update.
    sprite.setAnimation(1, false);
    sprite.update();
    assertTrue(sprite.isFinished());
  }

  @Test
  public void releasingATypeDropsItsBankButNotItsSprites()
  {
    Sprite.initCache();
    Sprite sprite = Sprite.create(99, 1);
    assertTrue(Sprite.cache.containsKey(new Integer(99)));
    // The sprite keeps its frame data, so it still reports frame 1's width of 4.
    Sprite.release(99);
    assertFalse(Sprite.cache.containsKey(new Integer(99)));
    assertEquals(4, sprite.getWidth());
  }
}
