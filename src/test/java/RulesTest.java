/*
 * Calls GameCanvas's data, collision, tile, record-store, key and text helpers directly with
 * chosen inputs, and reads ResourceManager on its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class RulesTest
{
  @Test
  public void decodeRleAndTheDataLayout() throws Exception
  {
    Game game = Game.start().toMenu();
    byte[] target = {5, 5, 5, 5, 5, 5};
    // Pairs are a count then a value: 3 sevens, no 8s and two 200s make the 5 bytes asked for, and
    // the sixth byte keeps its 5.
    game.call("decodeRle", 5, target, new byte[] {3, 7, 0, 8, 2, (byte) 200});
    assertArrayEquals(new byte[] {7, 7, 7, (byte) 200, (byte) 200, 5}, target);
    target = new byte[] {5, 5, 5, 5};
    // When the input runs out after 2 of the 4 bytes, the remaining bytes keep their old values.
    game.call("decodeRle", 4, target, new byte[] {2, 1});
    assertArrayEquals(new byte[] {1, 1, 5, 5}, target);

    byte[] map = (byte[]) game.get("mapData");
    // mapData rows are 18 bytes wide, and each room takes 252 bytes; the third check reads row 13,
    // column 17, the last byte of stage 6, room 7.
    assertEquals(2, map[7 * 18 + 9]);
    assertEquals(26, map[10 * 18 + 1]);
    assertEquals(1, map[6 * 2016 + 7 * 252 + 13 * 18 + 17]);
    assertEquals(1, ((byte[]) game.get("roomTiles"))[1]);
    assertEquals(3, ((byte[]) game.get("roomLinks"))[48]);
    assertEquals(64, ((int[]) game.get("roomEntries"))[111]);
    int[][] sprites = (int[][]) game.get("sprites");
    short[][] frames = (short[][]) game.get("spriteFrames");
    assertEquals(100, sprites[147][6]);
    assertEquals(520, sprites[172][6]);
    assertEquals(4, frames[9][1]);
    assertEquals(-4, frames[10][1]);
    assertEquals(12, ((int[]) game.get("tileFrames"))[9]);
    game.stop();
  }

  @Test
  public void collisionsAndTileTests() throws Exception
  {
    Game game = Game.start().toMenu();
    int[][] sprites = (int[][]) game.get("sprites");
    short[][] frames = (short[][]) game.get("spriteFrames");
    sprites[0][3] = 32;
    sprites[0][4] = 64;
    // A sprite row has 15 ints: field 0 is 1 while in use, fields 3 and 4 are x and y, and field 6
    // is the frame.
    sprites[1] = new int[] {1, 0, 0, 38, 64, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0};
    // A gap of 6 in x collides and a gap of 8 does not.
    assertEquals(1, game.call("collides", 0, 1));
    sprites[1][3] = 40;
    assertEquals(0, game.call("collides", 0, 1));
    sprites[2] = new int[] {1, 0, 0, 44, 64, 1, 9, 0, 0, 0, 0, 0, 0, 0, 0};
    assertEquals(1, game.call("collides", 2, 1));
    // Setting frame 340's fields 3 and 4 changes sprite 1's box: with it, sprite 2 at y 58 misses
    // and at y 72 hits.
    frames[340][3] = 16;
    frames[340][4] = 24;
    sprites[1][6] = 340;
    sprites[2][4] = 58;
    assertEquals(0, game.call("collides", 2, 1));
    sprites[2][4] = 72;
    assertEquals(1, game.call("collides", 2, 1));

    // isPassable takes a row*18+column index into the room, while isFree takes pixel coordinates.
    assertEquals(0, game.call("isPassable", 7 * 18 + 9));
    assertEquals(1, game.call("isPassable", 11 * 18 + 9));
    assertEquals(0, game.call("isFree", 0, 72));
    assertEquals(1, game.call("isFree", 32, 64));
    assertEquals(1, game.call("isBlockingTile", 40));
    assertEquals(0, game.call("isBlockingTile", 41));
    assertEquals(1, game.call("isBlockingTile", 519));

    byte[] map = (byte[]) game.get("mapData");
    map[4 * 18 + 5] = 66;
    // Pixel 32,24 falls on row 4, column 5; that tile and the one diagonally below it on the right
    // become -115, and removeObject on a sprite at the same spot writes 66 back into both and
    // frees the sprite.
    game.call("convertTileAt", 32, 24);
    assertEquals(-115, map[4 * 18 + 5]);
    assertEquals(-115, map[5 * 18 + 6]);
    sprites[3] = new int[] {1, 0, 0, 32, 24, 0, 28, 0, 0, 0, 0, 0, 0, 0, 0};
    game.call("removeObject", 3);
    assertEquals(66, map[4 * 18 + 5]);
    assertEquals(66, map[5 * 18 + 6]);
    assertEquals(0, sprites[3][0]);
    game.stop();
  }

  @Test
  public void recordStoreKeysAndWrapping() throws Exception
  {
    Game game = Game.start();
    game.waitFor("screenSetupState", 1, 10);
    assertTrue((Boolean) game.get("noSaveData"));
    // A fresh home has no records, so record 3, which StageTest shows holds the cleared-stage
    // bits, reads its default of 127.
    assertEquals(127, game.call("loadRecord", 3));
    game.call("saveRecord", 2, 70000);
    // 70000 survives the round trip, so a record holds more than 16 bits.
    assertEquals(70000, game.call("loadRecord", 2));
    assertEquals(0, game.call("loadRecord", 1));
    assertFalse((Boolean) game.call("hasNoSaveData"));

    assertEquals(5, game.call("mapKey", (int) '5', true));
    // Pressing ORs flags into softKeyHeight: 32 after '5', and 32|0x400000 after the right soft
    // key; after both are released it reads 0x10000.
    assertEquals(32, game.i("softKeyHeight"));
    assertEquals(21, game.call("mapKey", Game.RIGHT_SOFT, true));
    assertEquals(32 | 0x400000, game.i("softKeyHeight"));
    assertEquals(16, game.call("mapKey", game.code(Game.LEFT), true));
    game.call("mapKey", (int) '5', false);
    game.call("mapKey", Game.RIGHT_SOFT, false);
    assertEquals(0x10000, game.i("softKeyHeight"));

    // The \\n in the Java literal is a backslash followed by n, which wrapText treats as a line
    // break; at width 60, the four-letter words come out one or two to a line.
    String[] lines = (String[]) game.call("wrapText", "aaaa bbbb cccc dddd\\neeee", 60);
    assertEquals("eeee", lines[lines.length - 1]);
    for (int i = 0; i < lines.length - 1; i++)
    {
      assertFalse(lines[i].contains("\\n"));
      assertTrue(lines[i].trim().length() == 4 || lines[i].trim().length() == 9);
    }
    // Text that fits within the width comes back as a single line.
    assertArrayEquals(new String[] {"ab"}, (String[]) game.call("wrapText", "ab", 60));
    game.stop();
  }

  @Test
  public void resourceManagerReadsAKeysStringsInOrderAndAMissingFileThrows() throws Exception
  {
    // Reads a real resource from the class path; a key absent from the file gives an empty array,
    // and a file that does not exist throws IOException from the constructor.
    ResourceManager text = new ResourceManager("/text__fr.txt");
    String[] strings = text.readStrings("game");
    assertEquals(59, strings.length);
    assertEquals("Chargement", strings[0]);
    assertEquals("Pause", strings[58]);
    assertEquals(2, text.readStrings("instr").length);
    assertEquals(0, text.readStrings("none").length);
    try
    {
      new ResourceManager("/text__xx.txt");
      throw new AssertionError("no exception");
    }
    catch (IOException expected)
    {
    }
  }
}
