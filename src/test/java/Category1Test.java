import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Free training, category 1: each game is opened from its list, played by key presses (one round
 * wrong, the others right, reading the scene's own answer), and run to its saved score.
 */
public class Category1Test
{
  /** How a test answers the round that waits for input. */
  private interface Player
  {
    /** Answers right or wrong as asked, and returns which it did. */
    boolean answer(GameScreenBase scene, boolean right) throws Exception;
  }

  @BeforeClass
  public static void profile()
  {
    Phone.freshProfile();
  }

  @Test
  public void mazeIsWalkedAlongItsPath() throws Exception
  {
    play(0, MazeScreen.class, 1, 10, 920, 2200, new Player()
    {
      public boolean answer(GameScreenBase scene, boolean right) throws Exception
      {
        int[] cells = (int[]) field(scene, "cells");
        int width = LevelData.gridSizes[scene.levelIndex][0];
        int left = LevelData.mazePathLengths[scene.levelIndex];
        for (int i = 0; i < cells.length; i++)
          left -= 0 != (cells[i] & 0x100) ? 1 : 0;
        String route = walk((int[]) cells.clone(), width, get(scene, "cursorX"), get(scene, "cursorY"), left, right);
        // A board with no dead end is walked through, and the next one is walked wrong.
        if (null == route && !right)
          return answer(scene, true);
        assertNotNull("no way through the maze", route);
        for (int i = 0; i < route.length(); i++)
          tap(new int[] { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT }["UDLR".indexOf(route.charAt(i))]);
        return right;
      }
    });
  }

  @Test
  public void blocksAreCountedOnTheKeypad() throws Exception
  {
    play(1, BlockStackScene.class, 1, 10, 550, 2500, new Player()
    {
      public boolean answer(GameScreenBase scene, boolean right) throws Exception
      {
        String typed = right ? String.valueOf(scene.target) : 11 == scene.target ? "12" : "11";
        for (int i = 0; i < typed.length(); i++)
          tap(typed.charAt(i));
        return right;
      }
    });
  }

  @Test
  public void routeEndIsPicked() throws Exception
  {
    play(2, RoutePuzzleScene.class, 7, 15, 575, 2000, new Player()
    {
      public boolean answer(GameScreenBase scene, boolean right) throws Exception
      {
        pick(scene, "cursorIndex", right ? scene.target : (scene.target + 1) % LevelData.ladderLevels[scene.levelIndex][2]);
        return right;
      }
    });
  }

  @Test
  public void heaviestWeightIsPicked() throws Exception
  {
    play(3, PairScreen.class, 1, 15, 950, 3500, new Player()
    {
      public boolean answer(GameScreenBase scene, boolean right) throws Exception
      {
        pick(scene, "cursor", right ? scene.target : (scene.target + 1) % ((int[][]) field(scene, "slots")).length);
        return right;
      }
    });
  }

  @Test
  public void matchingPanelIsPicked() throws Exception
  {
    play(4, RotatePuzzleScene.class, 1, 10, 450, 1600, new Player()
    {
      public boolean answer(GameScreenBase scene, boolean right) throws Exception
      {
        pick(scene, "cursorRow", right ? scene.target : (scene.target + 1) % 3);
        return right;
      }
    });
  }

  /** Exactly the counted blocks stay, and a block goes only after those above, before and right of it. */
  @Test
  public void blockPatternsKeepTheTargetCountStacked() throws Exception
  {
    BlockStackScene scene = new BlockStackScene();
    for (int level = 0; level < LevelData.stackLevels.length; level++)
      for (int seed = 0; seed < 20; seed++)
      {
        int[] row = LevelData.stackLevels[level];
        scene.setRandomSeed(seed);
        int count = row[3 + seed % 2];
        boolean[][][] blocks = (boolean[][][]) call(scene, "generatePattern", row[1], row[0], row[2], count);
        for (int y = 0; y < blocks.length; y++)
          for (int x = 0; x < blocks[y].length; x++)
            for (int z = 0; z < blocks[y][x].length; z++)
              if (blocks[y][x][z])
              {
                count--;
                assertTrue(0 == y || blocks[y - 1][x][z]);
                assertTrue(x + 1 == blocks[y].length || blocks[y][x + 1][z]);
                assertTrue(z + 1 == blocks[y][x].length || blocks[y][x][z + 1]);
              }
        assertEquals(0, count);
      }
  }

  /** The answer is the rail where the path from the marked rail ends, after the level's crossings. */
  @Test
  public void routeTargetIsWhereThePathEnds() throws Exception
  {
    RoutePuzzleScene scene = new RoutePuzzleScene();
    scene.canvas = Phone.game();
    for (int level = 0; level < LevelData.ladderLevels.length; level++)
      for (int seed = 0; seed < 20; seed++)
      {
        scene.setRandomSeed(seed);
        call(scene, "loadLevel", level);
        int[] rungs = (int[]) field(scene, "rungs");
        int lane = get(scene, "highlightCol"), crossings = 0;
        for (int r = 0; r < rungs.length; r++)
        {
          crossings += lane == rungs[r] || lane == rungs[r] + 1 ? 1 : 0;
          lane += lane == rungs[r] ? 1 : lane == rungs[r] + 1 ? -1 : 0;
        }
        assertEquals(lane, scene.target);
        // Levels 13 and 14 may keep another length after their 100 tries, as the code says.
        if (level < 13)
          assertEquals(LevelData.ladderLevels[level][0] - LevelData.ladderLevels[level][1], crossings);
      }
  }

  /** The answer is the heaviest weight, and every scale shows the side of the higher rank heavier, never level. */
  @Test
  public void weighingPointsToTheHeaviest() throws Exception
  {
    PairScreen scene = new PairScreen();
    for (int level = 0; level < LevelData.scaleLevels.length; level++)
      for (int seed = 0; seed < 20; seed++)
      {
        scene.setRandomSeed(seed);
        call(scene, "buildLevel", level);
        int[][] slots = (int[][]) field(scene, "slots");
        int[][] left = (int[][]) field(scene, "leftRows"), right = (int[][]) field(scene, "rightRows");
        for (int i = 0; i < slots.length; i++)
          assertTrue(slots[i][0] <= slots[scene.target][0]);
        for (int i = 0; i < left.length; i++)
        {
          int sum = 0;
          for (int j = 0; j < left[i].length; j++)
            sum += slots[left[i][j]][0];
          for (int j = 0; j < right[i].length; j++)
            sum -= slots[right[i][j]][0];
          assertTrue(slots[left[i][0]][0] < slots[right[i][0]][0] ? sum < 0 : sum > 0);
        }
      }
  }

  /** The matching panel is the reference turned by quarter turns: each piece keeps its band and turns its place and size. */
  @Test
  public void matchingPanelIsTheReferenceTurned() throws Exception
  {
    RotatePuzzleScene scene = new RotatePuzzleScene();
    Sprite[] pieces = new Sprite[63];
    for (int i = 0; i < pieces.length; i++)
      pieces[i] = Sprite.create(35, i);
    set(scene, "panelSprites", pieces);
    set(scene, "cells", new int[4][4][3]);
    scene.screenWidth = 176;
    scene.screenHeight = 208;
    int frame = scene.spriteWidth(pieces[0]);
    for (int level = 0; level < LevelData.rotateFlags.length; level++)
      for (int seed = 0; seed < 20; seed++)
      {
        scene.setRandomSeed(seed);
        call(scene, "initBoard", level);
        int[][][] cells = (int[][][]) field(scene, "cells");
        boolean turned = false;
        for (int turns = 0; turns < 4 && !turned; turns++)
        {
          turned = true;
          for (int j = 1; j < 4; j++)
          {
            int[] piece = cells[3][j], match = cells[scene.target][j];
            int x = piece[0], y = piece[1], w = scene.spriteWidth(pieces[piece[2]]), h = scene.spriteHeight(pieces[piece[2]]);
            for (int t = 0; t < turns; t++)
            {
              int x2 = frame - y - h, w2 = h;
              y = x;
              x = x2;
              h = w;
              w = w2;
            }
            turned &= x == match[0] && y == match[1] && w == scene.spriteWidth(pieces[match[2]]) && h == scene.spriteHeight(pieces[match[2]])
              && (piece[2] - 2) / 20 == (match[2] - 2) / 20;
          }
        }
        assertTrue(turned);
      }
  }

  /**
   * Opens the game of the list row, answers each round (the second wrong, or the first that can
   * be), checks the level moves and the round count, and that the result shows and saves the score
   * of the hits and the time window.
   */
  private static void play(int row, Class type, int inputState, int rounds, int minTenths, int maxTenths, Player player) throws Exception
  {
    SpriteLoader game = Phone.game();
    for (int i = 0; i < 3 && 5006 != game.currentState && 8 != game.currentState; i++)
      Phone.press(Phone.FIRE);
    if (5006 == game.currentState)
      Phone.choose(row);
    else
      Phone.freeTraining(1, row);
    if (5003 != game.currentState)
    {
      Phone.waitState(5001);
      Phone.press(Phone.FIRE);
      Phone.waitState(5003);
    }
    GameScreenBase scene = Phone.scene();
    assertEquals(type, scene.getClass());
    // The score time window in tenths (setTimeLimits, not setLimits, which sets the round counts).
    assertEquals(minTenths, get(scene, "minTime"));
    assertEquals(maxTenths, get(scene, "maxTime"));
    int level = 0, weighted = 0, round = 0;
    boolean missed = false;
    long end = System.currentTimeMillis() + 300000;
    while (5003 == game.currentState)
    {
      assertTrue("the game does not end", System.currentTimeMillis() < end);
      if (inputState != scene.state || scene.progress != round)
      {
        Phone.sleep(20);
        continue;
      }
      assertEquals(level, scene.levelIndex);
      boolean right = player.answer(scene, 0 == round || missed);
      missed |= !right;
      level = right ? Math.min(scene.maxIndex - 1, level + 1) : Math.max(0, level - 1);
      weighted += right ? level : 0;
      round++;
      while (5003 == game.currentState && scene.progress < round)
      {
        assertTrue("the answer is not taken", System.currentTimeMillis() < end);
        Phone.sleep(20);
      }
    }
    Phone.waitState(5004);
    assertEquals(rounds, round);
    assertTrue(missed);
    int best = 0;
    for (int i = 1; i <= rounds; i++)
      best += Math.min(scene.maxIndex - 1, i);
    double time = (Math.max(minTenths, Math.min(maxTenths, get(game, "elapsedTime") / 100)) - maxTenths) / (double) (minTenths - maxTenths);
    int score = get(game, "score");
    // A miss also scales the weighted hits by hits / answers (GameScreenBase.combineScore).
    assertEquals(1000.0 * weighted / best * (rounds - 1) / rounds * time * time, score, 2);
    assertEquals(score, game.getCurrentProfile().bestValues[5 + row]);
    Phone.press(Phone.FIRE);
    if (300 <= score)
    {
      Phone.waitState(5014);
      Phone.press(Phone.FIRE);
    }
    Phone.waitState(5006);
    assertEquals(null, Phone.scene());
  }

  /** Moves a scene's cursor right to the index and confirms it. */
  private static void pick(GameScreenBase scene, String cursor, int index) throws Exception
  {
    for (int i = 0; i < 20 && index != get(scene, cursor); i++)
      tap(Phone.RIGHT);
    assertEquals(index, get(scene, cursor));
    tap(Phone.FIRE);
  }

  /**
   * Keys (U, D, L, R) that visit every unvisited path cell from x, y, or with full false keys that
   * leave the walker stuck with cells unvisited; null if there are none.
   */
  private static String walk(int[] cells, int width, int x, int y, int left, boolean full)
  {
    if (0 == left)
      return full ? "" : null;
    boolean moved = false;
    for (int d = 0; d < 4; d++)
    {
      int nx = x + (2 == d ? -1 : 3 == d ? 1 : 0), ny = y + (0 == d ? -1 : 1 == d ? 1 : 0);
      if (nx < 0 || ny < 0 || nx >= width || ny >= cells.length / width || 1 != (cells[nx + ny * width] & 0x101))
        continue;
      moved = true;
      cells[nx + ny * width] |= 0x100;
      String rest = walk(cells, width, nx, ny, left - 1, full);
      cells[nx + ny * width] &= ~0x100;
      if (null != rest)
        return "UDLR".charAt(d) + rest;
    }
    return moved || full ? null : "";
  }

  /** Presses a key and waits until the game has taken it. */
  private static void tap(int key)
  {
    GameCanvas canvas = Phone.canvas();
    canvas.keyPressed(key);
    long end = System.currentTimeMillis() + 2000;
    while (0 != canvas.queuedKeys && System.currentTimeMillis() < end)
      Phone.sleep(5);
    canvas.keyReleased(key);
    assertEquals("key not taken", 0, canvas.queuedKeys);
  }

  private static Object call(Object owner, String name, Object... args) throws Exception
  {
    for (Method method : owner.getClass().getDeclaredMethods())
      if (name.equals(method.getName()))
      {
        method.setAccessible(true);
        return method.invoke(owner, args);
      }
    throw new NoSuchMethodException(name);
  }

  private static void set(Object owner, String name, Object value) throws Exception
  {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }

  private static int get(Object owner, String name) throws Exception
  {
    Object value = field(owner, name);
    return value instanceof Long ? (int) ((Long) value).longValue() : ((Integer) value).intValue();
  }

  private static Object field(Object owner, String name) throws Exception
  {
    for (Class type = owner.getClass();; type = type.getSuperclass())
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
      }
      catch (NoSuchFieldException e)
      {
        if (Object.class == type.getSuperclass())
          throw e;
      }
  }
}
