import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class SudokuTest
{
  @Test
  public void aClashIsFlaggedUndoRestoresTheCellAndTheSolvedContinuedPuzzleEndsTheGameAndItsMark() throws Exception
  {
    Phone.freshProfile();
    open(0);
    // Level 0 starts from the file's second puzzle.
    int[] puzzle = readPuzzle("/easy.bin", 1);
    assertArrayEquals(puzzle, values());
    int[] solution = (int[]) puzzle.clone();
    assertTrue(solve(solution, 0));
    int cell = 0, given = 0;
    while (0 != puzzle[cell])
      cell++;
    for (given = cell / 9 * 9; 0 == puzzle[given];)
      given++;
    moveTo(cell);
    Phone.press('0' + puzzle[given]);
    assertEquals(0, GameState.puzzleData[cell]);
    assertEquals(given, scene().conflictCells[0]);
    Phone.press('0' + solution[cell]);
    int placed = GameState.puzzleData[cell];
    Phone.press('0');
    assertEquals(4096, GameState.puzzleData[cell]);
    Phone.press('*');
    assertEquals(placed, GameState.puzzleData[cell]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose(1);
    Phone.waitState(11);
    // The quit game is marked: row 0 is now "Continue".
    level(0);
    for (int i = 0; i < 81; i++)
      if (values()[i] != solution[i])
      {
        moveTo(i);
        Phone.press('0' + solution[i]);
      }
    Phone.press(Phone.FIRE);
    Phone.waitState(4002);
    Phone.press(Phone.FIRE);
    Phone.waitState(19);
    assertFalse(GameState.hasSavedGame);
    // Every puzzle of a level has been played (the offset is the file's count byte): a new game
    // wraps to the first puzzle.
    GameState.levelOffsets[1] = SudokuTest.class.getResourceAsStream("/medium.bin").read();
    Phone.chooseState(LevelTables.playMenu, 11);
    Phone.waitState(11);
    level(1);
    assertArrayEquals(readPuzzle("/medium.bin", 0), values());
    assertEquals(1, GameState.levelOffsets[1]);
  }

  /** From the main menu, through play and Sudoku, to the game of the level menu's row. */
  static void open(int row)
  {
    Phone.chooseState(LevelTables.mainMenu, 19);
    Phone.waitState(19);
    Phone.chooseState(LevelTables.playMenu, 11);
    Phone.waitState(11);
    level(row);
  }

  /** From the Sudoku menu to the game of the level menu's row. */
  static void level(int row)
  {
    Phone.chooseState(LevelTables.extrasMenu, 4003);
    Phone.waitState(4003);
    Phone.choose(row);
    Phone.waitState(4000);
  }

  static GameState scene() throws Exception
  {
    Field field = SpriteLoader.class.getDeclaredField("sudokuScene");
    field.setAccessible(true);
    return (GameState) field.get(null);
  }

  static int cursor() throws Exception
  {
    Field x = GameState.class.getDeclaredField("nCursorX"), y = GameState.class.getDeclaredField("nCursorY");
    x.setAccessible(true);
    y.setAccessible(true);
    return y.getInt(scene()) * 9 + x.getInt(scene());
  }

  /** Taps the arrows (held keys move once a frame) until the cursor is on the cell. */
  static void moveTo(int cell) throws Exception
  {
    for (int i = 0; i < 40 && cell != cursor(); i++)
    {
      int at = cursor();
      int key = at / 9 != cell / 9 ? ((cell / 9 - at / 9 + 9) % 9 <= 4 ? Phone.DOWN : Phone.UP) : ((cell - at + 9) % 9 <= 4 ? Phone.RIGHT : Phone.LEFT);
      Phone.canvas().keyPressed(key);
      for (long end = System.currentTimeMillis() + 2000; at == cursor() && System.currentTimeMillis() < end;)
        Phone.sleep(5);
      Phone.canvas().keyReleased(key);
    }
    assertEquals(cell, cursor());
  }

  /** The given or placed digit of every cell, 0 for the others. */
  static int[] values()
  {
    int[] v = new int[81];
    for (int i = 0; i < 81; i++)
      for (int d = 1; d <= 9; d++)
        if (0 != (GameState.puzzleData[i] & 3072) && 0 != (GameState.puzzleData[i] & GameConfig.digitBits[d]))
          v[i] = d;
    return v;
  }

  static int[] readPuzzle(String file, int n) throws Exception
  {
    byte[] b = new byte[1 + 41 * (n + 1)];
    new DataInputStream(SudokuTest.class.getResourceAsStream(file)).readFully(b);
    int[] p = new int[81];
    for (int i = 0; i < 81; i++)
      p[i] = b[1 + 41 * n + i / 2] >> (0 == i % 2 ? 4 : 0) & 15;
    return p;
  }

  static boolean solve(int[] g, int cell)
  {
    if (81 == cell)
      return true;
    if (0 != g[cell])
      return solve(g, cell + 1);
    for (int d = 1; d <= 9; d++)
    {
      boolean ok = true;
      for (int i = 0; i < 9 && ok; i++)
        ok = g[cell / 9 * 9 + i] != d && g[i * 9 + cell % 9] != d && g[(cell / 27 * 3 + i / 3) * 9 + cell % 9 / 3 * 3 + i % 3] != d;
      if (ok)
      {
        g[cell] = d;
        if (solve(g, cell + 1))
          return true;
      }
    }
    g[cell] = 0;
    return false;
  }
}
