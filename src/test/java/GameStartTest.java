/*
 * Starts the game on a fresh store, picks the second language, then confirms the sound prompt, and
 * checks the language index and music.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest
{
  @Test
  public void aFreshStoreGoesFromTheLanguageChooserToTheSoundPromptToTheProfileScreen()
  {
    SpriteLoader game = Phone.start();
    Phone.waitState(4);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(5);
    assertEquals(2, GameScreen.languageIndex);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(6);
    assertEquals(true, game.musicOn);
  }
}
