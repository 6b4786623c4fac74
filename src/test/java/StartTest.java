/*
 * Checks the first run's language picker, a second start from the same saved home, and the game
 * loop's frame pacing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void firstRunPicksTheLanguageThenASecondStartSkipsThePicker() throws Exception
  {
    Game game = Game.start();
    // On a first run the game reaches state 299, the language picker.
    game.waitFor("gameState", 299, 10);
    game.waitFor("screenSetupState", 1, 10);
    assertTrue((Boolean) game.get("noSaveData"));
    game.action(8); // FIRE
    game.waitFor("gameState", 0, 20);
    assertEquals("Best score", ((String[]) game.get("strings"))[1]);
    game.stop();

    // A second Game on the same home finds the saved records and goes straight to menu state 0.
    Game second = new Game(game.home);
    second.waitFor("gameState", 0, 20);
    assertEquals(false, second.get("noSaveData"));
    second.stop();
  }

  @Test
  public void framesArePacedTo120Milliseconds() throws Exception
  {
    Game game = Game.start();
    game.waitFor("gameState", 299, 10);
    game.frames(2);
    int first = game.i("frameCounter");
    Thread.sleep(2400);
    int count = game.i("frameCounter") - first;
    game.stop();
    // At 120 ms a frame, 2.4 s allows 20 frames; the limit of 21 leaves one frame of timing slack.
    assertTrue(count + " frames in 2.4 s", count <= 21);
  }
}
