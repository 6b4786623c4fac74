/*
 * Plays stage rooms through the Game harness to check shooting, healing, weapon select, pause,
 * death and retry, arcade lives and the boss clear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest
{
  /** Walks right off the room's edge and waits until the next room has been entered. */
  static void nextRoom(Game game) throws Exception
  {
    int room = game.i("roomIndex");
    // Holds RIGHT in 4-frame steps until roomIndex changes, then waits for play state 20 as the
    // scroll ends.
    while (game.i("roomIndex") == room)
    {
      game.hold(game.code(Game.RIGHT), 4);
    }
    game.waitFor("gameState", 20, 10);
  }

  /** Walks left from the room's start onto the deadly tile. */
  static void die(Game game) throws Exception
  {
    // The loop stops after 40 steps or once health, field 5, reaches 0; state 210 follows a death.
    for (int step = 0; step < 40 && game.player()[5] > 0; step++)
    {
      game.hold(game.code(Game.LEFT), 1);
    }
    assertEquals(0, game.player()[5]);
    game.waitFor("gameState", 210, 10);
  }

  @Test
  public void shotsKillTheEnemyForItsScoreItsTouchHurtsAndTheItemHeals() throws Exception
  {
    Game game = Game.start().toMenu().toStageSelect().toStage();
    nextRoom(game);
    int[] player = game.player();
    // Walks right until the enemy's touch drops health from 20 to 16.
    while (player[5] == 20)
    {
      game.hold(game.code(Game.RIGHT), 2);
    }
    assertEquals(16, player[5]);
    game.frames(25);
    game.hold(game.code(Game.RIGHT), 1);
    game.action(Game.FIRE);
    game.frames(12);
    // The kill scores 100, and walking on picks up the item that restores health to 20.
    assertEquals(100, ((int[]) game.get("scores"))[0]);
    game.hold(game.code(Game.RIGHT), 30);
    assertEquals(20, player[5]);
    game.stop();
  }

  @Test
  public void weaponSelectSkipsWeaponsNotWonAndTheChosenWeaponSpendsEnergy() throws Exception
  {
    Game game = Game.start().toMenu().toStageSelect().toStage();
    // With bit 2 of clearedStages clear, '*' opens the weapon select, state 80, and RIGHT passes
    // over weapon 2 to land on 3.
    game.set("clearedStages", 127 & ~4);
    game.key('*');
    assertEquals(80, game.i("gameState"));
    game.action(Game.RIGHT);
    assertEquals(3, game.i("weaponCursor"));
    game.action(Game.FIRE);
    game.waitFor("gameState", 20, 5);
    assertEquals(3, game.i("selectedWeapon"));
    game.action(Game.FIRE);
    // Weapon 3's energy sits at index 2, and one shot leaves 18.
    assertEquals(18, ((int[]) game.get("weaponEnergy"))[2]);
    game.stop();
  }

  @Test
  public void rightSoftKeyAndHideNotifyPauseAndTheLeftResumes() throws Exception
  {
    Game game = Game.start().toMenu().toStageSelect().toStage();
    // The right soft key pauses into state 21 and the left soft key resumes; hideNotify also
    // pauses, and the right soft key while paused leaves for the stage select, state 50.
    game.key(Game.RIGHT_SOFT);
    assertEquals(21, game.i("gameState"));
    game.key(Game.LEFT_SOFT);
    assertEquals(20, game.i("gameState"));
    game.call("hideNotify");
    game.frames(1);
    assertEquals(21, game.i("gameState"));
    game.key(Game.RIGHT_SOFT);
    game.waitFor("gameState", 50, 5);
    game.stop();
  }

  @Test
  public void deadlyTileKillsRetryRestartsTheRoomAndTheOtherChoiceLeaves() throws Exception
  {
    Game game = Game.start().toMenu().toStageSelect().toStage();
    die(game);
    // FIRE on the first choice after a death retries the room with health 20, while DOWN then FIRE
    // takes the other choice back to the stage select.
    game.action(Game.FIRE);
    game.waitFor("gameState", 20, 10);
    assertEquals(20, game.player()[5]);
    die(game);
    game.action(Game.DOWN);
    game.action(Game.FIRE);
    assertEquals(50, game.i("gameState"));
    game.stop();
  }

  @Test
  public void arcadeLosesALifeEachDeathAndGameOverKeepsTheBestScore() throws Exception
  {
    Game game = Game.start().toMenu();
    // Menu sub-choice 1 starts the arcade mode, which also goes through the stage select.
    game.action(Game.RIGHT);
    game.action(Game.FIRE);
    game.waitFor("gameState", 50, 10);
    game.frames(4);
    game.toStage();
    // Lives go 1, 0, then -1; at -1, FIRE ends at the menu and 300 is saved as the best score in
    // record 2.
    for (int life = 1; life >= -1; life--)
    {
      ((int[]) game.get("scores"))[0] = 300;
      die(game);
      assertEquals(life, game.i("lives"));
      game.action(Game.FIRE);
      if (life >= 0)
      {
        game.waitFor("gameState", 20, 10);
      }
    }
    assertEquals(0, game.i("gameState"));
    assertEquals(300, game.call("loadRecord", 2));
    game.stop();
  }

  @Test
  public void killingRoomSevensBossClearsTheStageAndSavesItForContinue() throws Exception
  {
    Game game = Game.start().toMenu().toStageSelect().toStage();
    // Setting roomIndex to 6 makes the next room 7, and firing until state 50 kills its boss.
    game.set("roomIndex", 6);
    nextRoom(game);
    assertEquals(7, game.i("roomIndex"));
    while (game.i("gameState") != 50)
    {
      game.action(Game.FIRE);
      game.frames(2);
    }
    game.frames(2);
    // Clearing a stage sets its bit to 0, and record 3 saves the result, 126.
    assertEquals(0, game.i("clearedStages") & 1);
    assertEquals(126, game.call("loadRecord", 3));
    game.stop();
  }
}
