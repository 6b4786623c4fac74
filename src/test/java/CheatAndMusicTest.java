/*
 * Checks two GameCanvas behaviours through the Game harness: cheat codes typed during a stage, and
 * which tracks playMusic starts under each soundSetting.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatAndMusicTest
{
  /**
   * Each character is sent as its own key code, pressed and released with no frames in between,
   * and then two frames pass so the game can read the sequence.
   */
  private static void type(Game game, String keys) throws Exception
  {
    for (char key : keys.toCharArray())
    {
      game.call("keyPressed", (int) key);
      game.call("keyReleased", (int) key);
    }
    game.frames(2);
  }

  @Test
  public void cheatsToggleContactProtectionOnceAndFlipTheStagesBeatenBit() throws Exception
  {
    Game game = Game.start().toMenu().toStageSelect().toStage();
    type(game, "#00#1");
    assertEquals(1, game.i("cheatToggle"));
    // Three more frames must not toggle the cheat a second time.
    game.frames(3);
    assertEquals(1, game.i("cheatToggle"));
    type(game, "#00#2");
    // 126 is all seven low bits set except bit 0, so the second code flips the first stage's bit.
    assertEquals(126, game.i("clearedStages"));
    game.stop();
  }

  @Test
  public void eachSoundSettingStartsOnlyItsOwnTracksAndStopEndsThem() throws Exception
  {
    Game game = Game.start().toMenu();
    for (int setting = 0; setting < 3; setting++)
    {
      game.set("soundSetting", setting);
      for (int track = 0; track < 23; track++)
      {
        // 999 means no track is playing, so if 999 is still there after playMusic, the track was
        // refused.
        game.set("currentMusic", 999);
        game.call("playMusic", track);
        // Setting 0 plays music tracks, setting 1 plays effect tracks and setting 2 plays neither;
        // tracks 6 and 9 count as both.
        boolean music = track >= 11 || track == 6 || track == 9;
        boolean effects = track <= 10 || track == 20 || track == 22;
        boolean plays = setting == 0 && music || setting == 1 && effects;
        assertEquals("setting " + setting + " track " + track, plays ? track : 999, game.i("currentMusic"));
      }
    }
    game.set("soundSetting", 0);
    game.call("playMusic", 12);
    assertEquals(12, game.i("cachedNowPlayingIdx"));
    game.call("stopMusic");
    assertEquals(999, game.i("currentMusic"));
    game.stop();
  }
}
