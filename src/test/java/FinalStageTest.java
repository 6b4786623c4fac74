/*
 * Plays the final stage from its fifth room through the bosses and the last room to the credits,
 * then back to the menu. Fields are set by reflection to skip the parts that depend on skill.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinalStageTest
{
  /** Fires and walks right while the play runs, fires elsewhere, until the state is reached. */
  private static void playUntil(Game game, int state, int steps) throws Exception
  {
    for (int step = 0; step < steps && game.i("gameState") != state; step++)
    {
      // Health, field 5 of the player, is reset to 20 each step so the run never ends in death.
      game.player()[5] = 20;
      // State 20 is normal play, so only then does the player walk right; other states get FIRE
      // alone to move them on.
      if (game.i("gameState") == 20)
      {
        game.hold(game.code(Game.RIGHT), 2);
      }
      game.action(Game.FIRE);
    }
    assertEquals(state, game.i("gameState"));
  }

  @Test
  public void roomBossesAndTheFinalRoomLeadToTheCreditsAndBackToTheMenu() throws Exception
  {
    Game game = Game.start().toMenu().toStageSelect();
    // With no stage cleared and the screen setup redone, the select screen puts the cursor on
    // stage 6.
    game.set("clearedStages", 0);
    game.set("screenSetupState", 0);
    game.frames(2);
    game.toStage();
    assertEquals(6, game.i("stageIndex"));
    game.set("roomIndex", 5);
    playUntil(game, 95, 100);
    assertEquals(6, game.i("roomIndex"));
    playUntil(game, 140, 100);
    game.waitFor("gameState", 20, 20);
    // The mapData offset is stage*2016 + room*252 + row*18 + column; here that is stage 6, room 6,
    // row 5, column 15.
    assertEquals(-119, ((byte[]) game.get("mapData"))[6 * 2016 + 6 * 252 + 90 + 15]);
    playUntil(game, 105, 100);
    assertEquals(7, game.i("roomIndex"));
    // The formation phases are a matter of skill; their end is what the gameLoop does next.
    game.set("gameState", 125);
    game.set("bossHealth", 0);
    game.set("stageEndTimer", 9);
    game.waitFor("gameState", 130, 5);
    playUntil(game, 200, 400);
    assertTrue(((int[]) game.get("scores"))[0] >= 5000);
    // The four credit pages take 200 frames each; the timer is run forward to the last one.
    game.frames(2);
    game.set("screenTimer", 2);
    game.frames(8);
    assertTrue(game.i("creditsPage") >= 4);
    for (int step = 0; step < 10 && game.i("gameState") != 0; step++)
    {
      game.action(Game.FIRE);
    }
    assertEquals(0, game.i("gameState"));
    game.stop();
  }
}
