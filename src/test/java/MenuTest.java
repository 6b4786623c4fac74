/*
 * Checks the language picker, the main menu's items and the instructions screen by sending game
 * actions and reading GameCanvas fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
  @Test
  public void languagePickerWrapsBothWaysAndTheMenuItemReloadsEveryString() throws Exception
  {
    Game game = Game.start();
    game.waitFor("screenSetupState", 1, 10);
    // From the first language, LEFT wraps to index 1, so there are two languages, and two RIGHTs
    // come back to 1.
    game.action(Game.LEFT);
    assertEquals(1, game.i("currentLanguageIndex"));
    game.action(Game.RIGHT);
    game.action(Game.RIGHT);
    assertEquals(1, game.i("currentLanguageIndex"));
    game.action(Game.FIRE);
    game.waitFor("gameState", 0, 20);
    // Index 1 of strings is the best-score label, here in French.
    assertEquals("Meilleur score", ((String[]) game.get("strings"))[1]);
    game.waitFor("screenSetupState", 1, 5);
    for (int item = 0; item < 4; item++)
    {
      game.action(Game.RIGHT);
    }
    // Four RIGHTs from item 0 reach item 4, where UP switches the language and reloads every
    // string, here back to English.
    assertEquals(4, game.i("mainMenuCursor"));
    game.action(Game.UP);
    assertEquals("Best score", ((String[]) game.get("strings"))[1]);
    assertEquals("Instructions", ((String[]) game.get("strings"))[4]);
    assertEquals(0, game.call("loadRecord", 1));
    game.stop();
  }

  @Test
  public void menuItemsWrapThePlayItemOpensItsChoicesSoundIsSavedAndExitEnds() throws Exception
  {
    Game game = Game.start().toMenu();
    game.action(Game.LEFT);
    // LEFT from item 0 wraps to item 5, so the menu has six items.
    assertEquals(5, game.i("mainMenuCursor"));
    game.action(Game.RIGHT);
    assertEquals(0, game.i("mainMenuCursor"));
    game.action(Game.FIRE);
    // FIRE on item 0 opens its sub-choices, numbered from 10; FIRE on 12, the third one, returns
    // to item 0.
    assertEquals(10, game.i("mainMenuCursor"));
    game.action(Game.RIGHT);
    game.action(Game.RIGHT);
    assertEquals(12, game.i("mainMenuCursor"));
    game.action(Game.FIRE);
    assertEquals(0, game.i("mainMenuCursor"));
    for (int item = 0; item < 3; item++)
    {
      game.action(Game.RIGHT);
    }
    // On item 3, UP and DOWN change soundSetting, and the new value is written to record 4.
    game.action(Game.UP);
    assertEquals(1, game.i("soundSetting"));
    game.action(Game.DOWN);
    game.action(Game.DOWN);
    assertEquals(2, game.i("soundSetting"));
    assertEquals(2, game.call("loadRecord", 4));
    game.action(Game.RIGHT);
    game.action(Game.RIGHT);
    // FIRE on item 5 raises exitRequested, which is why this test does not call stop.
    game.action(Game.FIRE);
    game.frames(20);
    assertTrue((Boolean) game.get("exitRequested"));
  }

  @Test
  public void instructionsScrollWithinTheirTextAndAKeyLeaves() throws Exception
  {
    Game game = Game.start().toMenu();
    game.action(Game.RIGHT);
    game.action(Game.RIGHT);
    game.action(Game.FIRE);
    game.waitFor("gameState", 170, 10);
    game.action(Game.UP);
    assertEquals(0, game.i("instructionsLine"));
    int lines = ((String[]) game.get("msgInstructions")).length;
    // last is the highest possible first line, the line count minus the lines one page shows; the
    // loop presses DOWN once more than needed to check that scrolling stops there.
    int last = lines - game.i("instructionsPage");
    assertTrue(last > 0);
    for (int step = 0; step <= last; step++)
    {
      game.action(Game.DOWN);
    }
    assertEquals(last, game.i("instructionsLine"));
    game.action(Game.FIRE);
    assertEquals(0, game.i("gameState"));
    game.stop();
  }
}
