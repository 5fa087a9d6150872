/*
 * Plays LockPuzzleScene through the emulated phone and calls its private board code by reflection.
 * The first test steers the cursor up five boards and types each target sum, wrong in the round
 * Category0Play marks. It then passes Category0Play the ratio of revealed moves to open cells. The
 * other two tests load boards directly to check the per-board counters and that every board can be
 * climbed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LockPuzzleScene (id 39 of free training, category 0) played to its saved score.
 */
public class Category0LockTest
{
  @BeforeClass
  public static void profile()
  {
    Phone.freshProfile();
  }

  @Before
  public void mainMenu() throws Exception
  {
    Category0Play.mainMenu();
  }

  @Test
  public void lockPuzzleWalksUpTheBoardAndTypesItsSum() throws Exception
  {
    LockPuzzleScene lock = (LockPuzzleScene) Phone.freeTraining(0, 2);
    Category0Play play = new Category0Play(lock, 5);
    int sumMoves = 0, sumCells = 0;
    for (int n = 0; n < 5; n++)
    {
      final int k = n;
      // Each round waits for state 7 with progress at the round's index before steering.
      Category0Play.waitFor(() -> 7 == lock.state && k == lock.progress);
      while (7 == lock.state)
      {
        int[][] cells = (int[][]) Category0Play.get(lock, "cells");
        int row = (Integer) Category0Play.get(lock, "cursorRow"), col = (Integer) Category0Play.get(lock, "cursorCol");
        // On the first and last row the test presses nothing and waits for the scene to move on or
        // leave state 7.
        if (0 == row || cells.length / 3 - 1 == row)
        {
          Phone.sleep(20);
          continue;
        }
        int to = col;
        // Row r's three cells are cells[3r] to cells[3r + 2], with index 3 holding the open flag.
        // When the cell above the cursor is closed, the target is a column open in both this row
        // and the next; otherwise the cursor goes straight up. Each press is one step, and the
        // loop reads the board again.
        for (int c = 0; c < 3 && 1 != cells[row * 3 + 3 + col][3]; c++)
          if (1 == cells[row * 3 + c][3] && 1 == cells[row * 3 + 3 + c][3])
            to = c;
        Phone.press(to == col ? Phone.UP : to < col ? Phone.LEFT : Phone.RIGHT);
      }
      assertEquals(1, lock.state);
      if (play.right(n))
        sumMoves += (Integer) Category0Play.get(lock, "revealedCount");
      sumCells += (Integer) Category0Play.get(lock, "openCellCount");
      // A wrong round types target + 1.
      Phone.type(String.valueOf(play.right(n) ? lock.target : lock.target + 1));
      play.answered(n + 1);
    }
    // Only right rounds add revealed moves, while every round adds its open cells: 4 right rounds
    // of 6 moves over 5 boards of 8 cells give 24 / 40 = 0.6.
    play.ratio = (double) sumMoves / sumCells;
    play.finish(2, 5, 700, 2800);
    assertNull(Category0Play.get(lock, "cells"));
  }

  /** A new board counts only its own open cells and moves. */
  @Test
  public void eachBoardCountsItsOwnCellsAndMoves() throws Exception
  {
    Method load = LockPuzzleScene.class.getDeclaredMethod("loadLevel", int.class);
    Method reveal = LockPuzzleScene.class.getDeclaredMethod("revealCell", int.class);
    load.setAccessible(true);
    reveal.setAccessible(true);
    LockPuzzleScene lock = new LockPuzzleScene();
    lock.canvas = Phone.game();
    for (int i = 0; i < 2; i++)
    {
      // Loading the same level twice checks that the second board's counters start again rather
      // than adding to the first's.
      load.invoke(lock, 0);
      reveal.invoke(lock, 4);
      int[][] cells = (int[][]) Category0Play.get(lock, "cells");
      int open = 0;
      // The first and last rows are left out of the open count.
      for (int c = 3; c < cells.length - 3; c++)
        open += cells[c][3];
      assertEquals(open, Category0Play.get(lock, "openCellCount"));
      assertEquals(1, Category0Play.get(lock, "revealedCount"));
    }
  }

  @Test
  public void everyBoardHasAnOpenWayUpFromTheStartToTheFinishRow() throws Exception
  {
    Method load = LockPuzzleScene.class.getDeclaredMethod("loadLevel", int.class);
    load.setAccessible(true);
    LockPuzzleScene lock = new LockPuzzleScene();
    lock.canvas = Phone.game();
    for (int i = 0; i < 1000; i++)
    {
      load.invoke(lock, i % 5);
      int[][] cells = (int[][]) Category0Play.get(lock, "cells");
      // The level's row count plus the start and finish rows.
      assertEquals(LevelData.lockLevels[i % 5][1] + 2, cells.length / 3);
      // rows reached by the moves the player has: left, right and up onto open cells
      boolean[] reached = new boolean[cells.length];
      reached[4] = 1 == cells[4][3];
      // Three passes per row let an opening spread sideways across all three columns in either
      // direction; row 1 can be entered only from the start cell, not from row 0.
      for (int row = 1; row < cells.length / 3; row++)
        for (int pass = 0; pass < 3; pass++)
          for (int c = 0; c < 3; c++)
          {
            int at = row * 3 + c;
            reached[at] |= 1 == cells[at][3] && (1 < row && reached[at - 3] || 0 < c && reached[at - 1] || c < 2 && reached[at + 1]);
          }
      // The finish is the middle cell of the last row.
      assertTrue(reached[cells.length - 2]);
    }
  }
}
