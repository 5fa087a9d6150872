/*
 * Plays PairMatchScreen, row 2 of free training category 2, for 8 rounds that wait in state 7.
 * Before each pick, the player checks that every face lies on exactly two cards. It then turns up
 * pairs of face-down cards with the same face, or with different faces for the wrong round, until
 * the state changes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Category2PairMatchTest
{
  /** Cards are shown, then turned over; the player turns up pairs until one pair is left. */
  @Test
  public void everyFaceIsOnTwoCardsAndPairsAreTurnedUp() throws Exception
  {
    Category2Play.play(2, PairMatchScreen.class, 25, 7, 8, 1000, 2500, new Category2Play.Player()
    {
      public void answer(GameScreenBase scene, boolean right) throws Exception
      {
        int[][] cards = (int[][]) Category2Play.get(scene, "cardState");
        assertEquals(LevelData.cardCounts[scene.levelIndex], cards.length);
        int[] faces = new int[cards.length];
        for (int i = 0; i < cards.length; i++)
          faces[cards[i][0]]++;
        // With 8 cards, faces 0 to 3 must each be counted twice.
        for (int i = 0; i < cards.length / 2; i++)
          assertEquals(2, faces[i]);
        int columns = LayoutTables.columnsByLevel[scene.levelIndex];
        // Both loops stop as soon as a pick moves the scene out of state 7.
        for (int a = 0; a < cards.length && 7 == scene.state; a++)
          for (int b = a + 1; b < cards.length && 7 == scene.state; b++)
            if (0 == cards[a][2] && 0 == cards[b][2] && right == (cards[a][0] == cards[b][0]))
            {
              // Card index a maps to column a % columns and row a / columns. With 4 columns, card
              // 6 is column 2, row 1.
              Category2Play.pick(scene, a % columns, a / columns);
              Category2Play.pick(scene, b % columns, b / columns);
            }
      }
    });
  }
}
