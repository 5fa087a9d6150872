/*
 * Checks that a quit Sudoku board with pencil marks is stored and comes back unchanged after a
 * second profile is made and the MIDlet restarts. The copy of the board taken before quitting is
 * compared with the board opened again by row 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SudokuContinueTest
{
  @Test
  public void aQuitBoardWithPencilMarksOutlivesANewProfileAndARestartAndContinues() throws Exception
  {
    Phone.freshProfile();
    SudokuTest.open(1);
    int cell = 0;
    // The first cell holding 0 has no digit and no mark.
    while (0 != GameState.puzzleData[cell])
      cell++;
    SudokuTest.moveTo(cell);
    Phone.press(Phone.LEFT_SOFT);
    Phone.type("12");
    // Both pencil marks sit on top of the cell's 4096 bit.
    assertEquals(4096 | GameConfig.digitBits[1] | GameConfig.digitBits[2], GameState.puzzleData[cell]);
    // A copy, so later changes to the board cannot alter it.
    int[] board = (int[]) GameState.puzzleData.clone();
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose(1);
    Phone.waitState(11);
    // A second profile is made while the game waits to be continued.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(19);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(8);
    Phone.chooseState(LevelTables.mainMenu, 2000);
    Phone.waitState(2000);
    Phone.press(Phone.DOWN);
    Phone.createProfile("BEN", "02021990", 1, 1, 1);
    Phone.restart();
    Phone.waitState(5);
    Phone.press(Phone.FIRE);
    Phone.waitState(2010);
    Phone.choose(1);
    Phone.waitState(8);
    SudokuTest.open(0);
    assertArrayEquals(board, GameState.puzzleData);
    assertFalse(GameState.placeMode);
  }
}
