import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. A type is a bank "/spr<type>.bin" of images, frames and animations,
 * loaded once into the cache:
 * byte image count, then per image an int length and PNG bytes;
 * short frame count, then per frame byte image, shorts x, y, width, height of the cell in the
 * image and dx, dy of its top left corner from the sprite's origin;
 * short animation count, then per animation a short frame count and per frame a short frame
 * index and a byte count of ticks it shows.
 */
public class Sprite
{
  public static Hashtable cache = null;

  /** Palette that recolours the images of banks loaded next; null loads them as they are. */
  private static byte[] palette = null;

  private Object[] bank;

  /** The animation that plays. */
  public int animation;

  private int position;

  private int ticks;

  private boolean loop;

  private boolean finished;

  private int nextAnimation = -1;

  private boolean nextLoop;

  /** The frame drawn and measured. */
  private int cell;

  private int offsetX;

  private int offsetY;

  public static void initCache()
  {
    cache = new Hashtable();
  }

  public static void setPalette(byte[] colours)
  {
    palette = colours;
  }

  public static Sprite create(int type, int anim)
  {
    if (null == cache)
      initCache();
    Object[] bank = (Object[]) cache.get(new Integer(type));
    if (null == bank)
    {
      bank = loadBank(type);
      cache.put(new Integer(type), bank);
    }
    Sprite sprite = new Sprite();
    sprite.bank = bank;
    sprite.setAnimation(anim, false);
    return sprite;
  }

  /** Drops a type from the cache; sprites made from it keep their frames. */
  public static void release(int type)
  {
    if (null != cache)
      cache.remove(new Integer(type));
  }

  public static void clearCache()
  {
    if (null != cache)
      cache.clear();
  }

  private static Object[] loadBank(int type)
  {
    DataInputStream in = null;
    try
    {
      InputStream stream = Sprite.class.getResourceAsStream("/spr" + type + ".bin");
      in = new DataInputStream(stream);
      Image[] images = new Image[in.readByte()];
      for (int i = 0; i < images.length; i++)
      {
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        images[i] = (null == palette) ? Image.createImage(png, 0, png.length) : Layer.createImage(png, palette);
      }
      short[][] frames = new short[in.readShort()][7];
      for (int i = 0; i < frames.length; i++)
      {
        frames[i][0] = in.readByte();
        for (int j = 1; j < 7; j++)
          frames[i][j] = in.readShort();
      }
      short[][] animations = new short[in.readShort()][];
      for (int i = 0; i < animations.length; i++)
      {
        animations[i] = new short[2 * in.readShort()];
        for (int j = 0; j < animations[i].length; j += 2)
        {
          animations[i][j] = in.readShort();
          animations[i][j + 1] = in.readByte();
        }
      }
      return new Object[] { images, frames, animations };
    }
    catch (Exception e)
    {
      throw new RuntimeException("sprite bank " + type + ": " + e);
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  private short[] animationFrames()
  {
    short[][] animations = (short[][]) bank[2];
    return animations[animation];
  }

  private short[] currentFrame()
  {
    return ((short[][]) bank[1])[cell];
  }

  /** Starts an animation from its first frame; a queued one is dropped. */
  public void setAnimation(int anim, boolean looping)
  {
    animation = anim;
    loop = looping;
    position = 0;
    ticks = 0;
    finished = false;
    nextAnimation = -1;
    applyFrame();
  }

  /** Plays an animation once the current one has ended, or at once when it already has. */
  public void queueAnimation(int anim, boolean looping)
  {
    if (finished)
    {
      setAnimation(anim, looping);
      return;
    }
    nextAnimation = anim;
    nextLoop = looping;
  }

  /** Steps one tick: a frame shows for its ticks, a looping animation starts over at its end. */
  public void update()
  {
    if (null == bank || finished)
      return;
    short[] frames = animationFrames();
    if (++ticks < frames[position + 1])
      return;
    ticks = 0;
    if (position + 2 < frames.length)
      position += 2;
    else if (loop)
      position = 0;
    else if (0 <= nextAnimation)
    {
      setAnimation(nextAnimation, nextLoop);
      return;
    }
    else
      finished = true;
    applyFrame();
  }

  /** Makes the frame at the animation's position the one drawn and measured. */
  public void applyFrame()
  {
    if (null != bank)
      cell = animationFrames()[position];
  }

  public boolean isFinished()
  {
    return finished;
  }

  public void draw(Graphics g, int x, int y)
  {
    if (null == bank)
      return;
    short[] f = currentFrame();
    Image image = ((Image[]) bank[0])[f[0]];
    g.drawRegion(image, f[1], f[2], f[3], f[4], 0, x + f[5] - offsetX, y + f[6] - offsetY, Graphics.TOP | Graphics.LEFT);
  }

  public int getMinX()
  {
    return currentFrame()[5];
  }

  public int getMaxX()
  {
    return currentFrame()[5] + currentFrame()[3];
  }

  public int getMinY()
  {
    return currentFrame()[6];
  }

  public int getMaxY()
  {
    return currentFrame()[6] + currentFrame()[4];
  }

  public int getWidth()
  {
    return currentFrame()[3];
  }

  public int getHeight()
  {
    return currentFrame()[4];
  }

  /** Moves the origin: the sprite is drawn dx, dy further left and up. */
  public void setOffset(int dx, int dy)
  {
    offsetX = dx;
    offsetY = dy;
  }

  public void releaseFrames()
  {
    bank = null;
  }

  public void dispose()
  {
    bank = null;
    nextAnimation = -1;
    finished = true;
  }
}
