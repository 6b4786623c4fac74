/*
 * Plays the stage select and the first stage through key events and checks the resulting
 * positions, states and shots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
  /**
   * Counts the sprites whose field 0 is 1 and whose field 6 equals row; a shot appears as 9 in
   * field 6.
   */
  private static int shots(Game game, int row) throws Exception
  {
    int count = 0;
    for (int[] object : (int[][]) game.get("sprites"))
    {
      if (object[0] == 1 && object[6] == row)
      {
        count++;
      }
    }
    return count;
  }

  @Test
  public void stageSelectWrapsOverTheSixStagesAndConfirmStartsTheIntro() throws Exception
  {
    Game game = Game.start().toMenu().toStageSelect();
    game.action(Game.LEFT);
    // LEFT from stage 0 wraps to 5, and two RIGHTs then reach 1, so there are six stages; the
    // frames in between give the select screen time.
    assertEquals(5, game.i("stageCursor"));
    game.frames(3);
    game.action(Game.RIGHT);
    game.frames(3);
    game.action(Game.RIGHT);
    assertEquals(1, game.i("stageCursor"));
    game.action(Game.FIRE);
    // Confirming a stage enters state 60, which ends in play state 20.
    assertEquals(60, game.i("gameState"));
    assertEquals(1, game.i("stageIndex"));
    game.waitFor("gameState", 20, 20);
    game.set("clearedStages", 0);
    game.set("gameState", 50);
    game.set("screenSetupState", 0);
    game.frames(2);
    // With no stage cleared, a fresh setup of the select screen puts the cursor on 6.
    assertEquals(6, game.i("stageCursor"));
    game.key(Game.RIGHT_SOFT);
    assertEquals(0, game.i("gameState"));
    game.stop();
  }

  @Test
  public void playerLandsWalksJumpsClimbsFiresAndScrollsBetweenRooms() throws Exception
  {
    Game game = Game.start().toMenu().toStageSelect().toStage();
    int[] player = game.player();
    // Field 4 is the player's y, which is 64 once landed, and field 3 is its x.
    assertEquals(64, player[4]);
    game.hold(game.code(Game.RIGHT), 6);
    assertTrue(player[3] > 32);
    // '#' makes the player jump: y drops below 64, and 15 frames after release it is back at 64.
    game.call("keyPressed", (int) '#');
    game.frames(3);
    assertTrue(player[4] < 64);
    game.call("keyReleased", (int) '#');
    game.frames(15);
    assertEquals(64, player[4]);
    // Steps right one frame at a time until x reaches 58, where UP puts the player on the ladder.
    while (player[3] < 58)
    {
      game.hold(game.code(Game.RIGHT), 1);
    }
    game.hold(game.code(Game.UP), 6);
    assertEquals(1, game.i("onLadder"));
    assertTrue(player[4] < 64);
    game.hold(game.code(Game.DOWN), 12);
    game.action(Game.FIRE);
    assertEquals(1, shots(game, 9));
    // Holding RIGHT past the room's edge scrolls into room 1, and LEFT goes back to room 0.
    game.hold(game.code(Game.RIGHT), 40);
    game.waitFor("roomIndex", 1, 10);
    game.waitFor("gameState", 20, 10);
    game.hold(game.code(Game.LEFT), 12);
    game.waitFor("roomIndex", 0, 10);
    game.stop();
  }
}
