import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements PlayerListener, CommandListener
{
  private static String[] characterNames;

  public static int deathCounter;
  private static byte[] backupBytes;
  private static int[][] objectTable;
  private static short[][] spriteTable;

  // Horizontal and vertical offsets of the two screens during a slide
  public static int[] lastInput = new int[2];
  public static int[] prevInput = new int[2];

  public static int phase = 0;
  public static int fadeStep;
  public static int langIndex = 0;
  public static String[] langNames;
  public static String[] languageCodes;
  public static int langCount;
  public static int frameDelay = 300;
  public static int frameLimit = 300;
  public static int inputState;
  public static int scrollOffset = 0;
  public static int[] objectStates = new int[112];
  public static int phaseIndex = 0;
  public static int animFrame;
  public static int stateValue;

  public static int exitDirection = 0;
  public static int inputLocked = 0;
  public static int mapRow;
  public static int levelIndex;
  public static int[] scores = new int[2];

  public static int bossPhase;
  private static Image[] sprites = new Image[8];
  private static Image[] tileImages = new Image[8];

  public static int debugFlag = 0;

  public static int jumpLock = 0;
  public static Graphics screenGraphics;
  public static String[] strings;
  public static int keyMode = 2;
  public static int[] endFlags = new int[2];
  public static int clipHeight;
  public static int clipWidth;
  public static int clipX;
  public static int clipY;
  public static int cameraX = 0;
  public static int cameraY = 0;
  public static int boardX;
  public static int boardY;
  public static int scaleDen;
  public static int scaleNum;
  public static int menuState = 0;
  private static byte[] mapData;

  // Bit positions in the key state mask
  public static int keyUp = 17;
  public static int keyDown = 19;
  public static int keyLeft = 16;
  public static int keyRight = 18;
  public static int keyMenu = 10;
  public static int keySoft = 11;
  public static int keyFire = 20;
  public static int keyUpAlt = 2;
  public static int keyDownAlt = 8;
  public static int keyLeftAlt = 4;
  public static int keyRightAlt = 6;
  public static int keyMenuAlt = 10;
  public static int keySoftAlt = 0;
  public static int keyFireAlt = 5;

  public static int clearedMask;
  public static int hitPending;
  public static Font font;

  public static int currentLevel = -1;
  public static int[] ammo = new int[7];
  public Player[] players = new Player[24];

  /**
   * Drops every sprite image and the array itself, then requests garbage collection. sprites stays
   * null until it is assigned again, and a second call returns at once.
   */
  public void releaseImages()
    {
    if (sprites == null)
    {
      return;
    }
    for (int k = 0; k < sprites.length; k++)
    {
      sprites[k] = null;
    }
    sprites = null;
    System.gc();
    }

  public final void paintStatus()
    {
    if (phase == 0)
    {
      updateBestScore();
      showDialog(strings[56], null);
      phase = 1;
    }

    int keys = getKeyState();

    // Up and down only choose debugFlag 0 or 1; the cursor row is 55 + 20 * (1 + debugFlag). The
    // confirm keys below act on that choice.
    if (((keys & (1 << keyUp))) != 0 || (keys & (1 << keyUpAlt)) != 0)
    {
      debugFlag = 0;
      inputLocked = 1;
    }

    if (((keys & (1 << keyDown))) != 0 || (keys & (1 << keyDownAlt)) != 0)
    {
      debugFlag = 1;
      inputLocked = 1;
    }

    if (((keys & 1048576) != 0) ||  ((keys & (1 << keyFire))) != 0 || ((keys & (1 << keyFireAlt))) != 0 || ((keys & (1 << keySoft))) != 0 
    		|| ((keys & (1 << keySoftAlt))) != 0 || ((keys & 1 << keyMenu)) != 0 || ((keys & (1 << keyMenuAlt))) != 0
    		|| ((keys & 2097152)) != 0)
    {
      inputLocked = 1;
      System.gc();

      // A negative keyMode is the screen drawn with strings[57]. Confirming there returns to the
      // start state, with keyMode set back to 2 and the score cleared, and the map is not
      // restored.
      if (keyMode == -1)
      {
        phase = 0;
        frameDelay = 0;
        deathCounter = 0;
        keyMode = 2;
        rebuildScreen(0);
        scores[0] = 0;
        menuState = 0;
        return;
      }

      // backupBytes must be at least as long as mapData.
      for (int i = 0; i < mapData.length; i++)
      {
        mapData[i] = backupBytes[i];
      }

      if (debugFlag == 0)
      {
        frameDelay = 70;
        resetStage();
        loadLevelObjects();
        resetEnergy();
      }
      else
      {
        phaseIndex = 3;
        inputLocked = 0;
        frameDelay = 50;
        levelIndex = 0;
      }

      phase = 0;
      animFrame = 0;

      for (int j = 0; j < 8; j++)
      {
        buildLevelTile(j);
      }
    }

    // With the camera at the clip origin, paintFrame's fill, which adds cameraX and cameraY, lands
    // inside the clipped area. The camera is reset to 0 afterwards so later drawing is absolute.
    cameraX = clipX;
    cameraY = clipY;

    screenGraphics.setColor(0, 65, 198);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    int scale = 20;
    paintFrame(screenGraphics, 8);

    if (keyMode >= 0)
    {
      drawCenteredText(screenGraphics, clipY + 15, strings[52]);
      // Positions are in a 128-unit design space scaled by scaleNum/scaleDen: with 3/2, x = 34
      // becomes 51. Multiplying before dividing keeps integer truncation to one step.
      drawShadowedText(screenGraphics, clipX + 34 * scaleNum / scaleDen, clipY + (57 + scale) * scaleNum / scaleDen, strings[10].toUpperCase());
      drawShadowedText(screenGraphics, clipX + 34 * scaleNum / scaleDen, clipY + (57 + 2 * scale) * scaleNum / scaleDen, strings[54]);
      drawTile(screenGraphics, 5, 16, 16, 18, 55 + scale * (1 + debugFlag), 119);

      if (menuState == 1)
      {
        drawTile(screenGraphics, 5, 16, 16, 48, 32, 44);
        drawShadowedText(screenGraphics, clipX + 80 * scaleNum / scaleDen, clipY + 34 * scaleNum / scaleDen, new StringBuffer().append("x ").append(keyMode).toString());
        drawCenteredText(screenGraphics, clipY + 54 * scaleNum / scaleDen, new StringBuffer().append(strings[36]).append(" : ").append(scores[0]).toString());
      }
      else
      {
        drawImageCentered(screenGraphics, tileImages, 2, clipY + (23 + scale / 2) * scaleNum / scaleDen);
      }
    }
    else
    {
      drawImageCentered(screenGraphics, tileImages, 2, clipY + 22 * scaleNum / scaleDen);
      drawShadowedText(screenGraphics, clipX + 37 * scaleNum / scaleDen, clipY + (55 + scale) * scaleNum / scaleDen, strings[57]);
      drawCenteredText(screenGraphics, clipY + (55 + 2 * scale) * scaleNum / scaleDen, new StringBuffer().append(strings[36]).append(" : ").append(scores[0]).toString());
    }

    cameraX = 0;
    cameraY = 0;
    repaintScreen();
    }

  public final void paintTransition()
    {
    // Runs only on the first frame of the sequence.
    if (deathCounter == 1)
    {
      handleCommand(20);
      phase = 0;
      showDialog(null, null);
      endFlags[0] = 2;
    }

    // Odd frames up to 12 are full white, giving six flashes (frames 1, 3, ... 11) that alternate
    // with the scene.
    if ((((deathCounter & 1) != 0)) && (deathCounter <= 12))
    {
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    }
    else
    {
      int baseY = clipY;
      cameraY = baseY;
      // Left edge of a 128-unit area centred on screen, clamped to 0 on narrower screens.
      int leftX = Math.max(0, (getWidth() - 128) / 2);
      screenGraphics.setColor(0, 198, 255);
      screenGraphics.fillRect(0, 0, getWidth(), getHeight());
      screenGraphics.setColor(0, 66, 255);
      screenGraphics.fillRect(0, baseY + 48 * scaleNum / scaleDen, getWidth(), 32 * scaleNum / scaleDen);

      if (mapRow == 0)
      {
        drawTile(screenGraphics, 5, 16, 24, 20, 52, 31);
      }

      if (mapRow == 1)
      {
        drawTile(screenGraphics, 5, 16, 16, 20, 60, 98);
      }

      if (mapRow == 2)
      {
        drawTile(screenGraphics, 5, 16, 16, 20, 60, 114);
      }

      if (mapRow == 3)
      {
        drawTile(screenGraphics, 5, 16, 16, 20, 60, 59);
      }

      if (mapRow == 4)
      {
        drawTile(screenGraphics, 5, 16, 24, 20, 52, 49);
      }

      if (mapRow == 5)
      {
        drawTile(screenGraphics, 5, 16, 16, 20, 60, 120);
      }

      if (mapRow == 6)
      {
        drawTile(screenGraphics, 7, 16, 16, 20, 60, 4);
      }

      drawBitmapText(screenGraphics, 48, 60, characterNames[mapRow]);
      if (menuState == 1)
      {
        drawShadowedText(screenGraphics, leftX + 20, baseY / 2 + 20, strings[3]);
        drawTile(screenGraphics, 5, 16, 16, 48, 86, 44);
        drawShadowedText(screenGraphics, leftX + 68, baseY + 88 * scaleNum / scaleDen, new StringBuffer().append("x ").append(keyMode).toString());
        drawCenteredText(screenGraphics, baseY + 118 * scaleNum / scaleDen, new StringBuffer().append(strings[36]).append(" : ").append(scores[0]).toString());
      }

      if ((menuState == 10) | (menuState == 11))
      {
        drawShadowedText(screenGraphics, leftX + 20, baseY / 2 + 20, strings[2]);
      }

      cameraY = 0;

      // After the flashes, the map is restored and the level tiles are rebuilt once. Setting phase
      // to 1 stops this from repeating.
      if ((phase == 0) && (deathCounter > 12))
      {
        for (int i = 0; i < mapData.length; i++)
        {
          mapData[i] = backupBytes[i];
        }

        releaseImages();
        // releaseImages leaves sprites null, so the array must be allocated again before
        // buildLevelTile fills it.
        sprites = new Image[8];
        for (int j = 0; j < 8; j++)
        {
          buildLevelTile(j);
        }
        phase = 1;
      }
    }

    repaintScreen();
    // Counting up to 64 with a 40 ms sleep per frame makes the sequence last at least about 2.5 s.
    sleepMillis(40L);

    if (deathCounter < 64)
    {
      deathCounter++;
    }
    else
    {
      phase = 0;
      deathCounter = 0;
      frameDelay = 70;

      resetEnergy();
      endFlags[0] = 0;
      resetCommand();
    }
  }

  public final void paintGameBoard()
    {
    int keys = getKeyState();
    
    if ((inputLocked == 0) && ((((keys & (1 << keyMenu))) != 0) || ((keys & (1 << keyMenuAlt))) != 0 || (keys & 0x400000) != 0))
    {
      inputLocked = 1;
      frameDelay = inputState;
      if (bossPhase != 5)
      {
        hitPending = 0;
      }
      deathCounter = 0;
      showDialog(null, strings[58]);
      if ((currentLevel >= 11) && (currentLevel != 21))
      {
        playTrack(currentLevel, true);
      }

      return;
    }

    // Bit 0x200000 is accepted even while inputLocked is set, unlike the other confirm keys. This
    // path saves the selection in fadeStep before bossPhase returns to 0. The menu-key path above
    // leaves bossPhase as it is.
    if (((inputLocked == 0) && ((((keys & 0x100000)) != 0) || ((keys & 1 << keyFire)) != 0 || 
    		((keys & 1 << keyFireAlt) != 0))) || ((keys & 0x200000) != 0)) {
      if (((keys & 1 << keyFire)) != 0 || ((keys & (1 << keyFireAlt))) != 0 || ((keys & 0x200000)) != 0) {
        jumpLock = 1;
      }
      inputLocked = 1;
      frameDelay = inputState;
      fadeStep = bossPhase;
      if (bossPhase != 5)
      {
        hitPending = 0;
      }
      deathCounter = 0;
      bossPhase = 0;
      showDialog(null, strings[58]);
      if ((currentLevel >= 11) && (currentLevel != 21))
      {
        playTrack(currentLevel, true);
      }

      return;
    }

    if ((((keys & 1 << keyDown) != 0) || ((keys & 1 << keyDownAlt) != 0)) && (phaseIndex == 0))
    {
      // phaseIndex limits the rate of held keys. It is decremented once per frame at the end of
      // this method, so a held direction moves the cursor at most once every three frames.
      phaseIndex = 3;
      handleCommand(7);

      // The eight entries form two columns of four (cursor x from bossPhase % 2, y from bossPhase
      // / 2), so up and down step by 2 and wrap within the same column: 6 + 2 = 8 becomes 0, and 7
      // + 2 = 9 becomes 1.
      bossPhase += 2;

      if (bossPhase == 8)
      {
        bossPhase = 0;
      }

      if (bossPhase == 9)
      {
        bossPhase = 1;
      }

      // Skip entries whose bit is set in the cleared mask
      while ((clearedMask & 1 << bossPhase - 1) == 1 << bossPhase - 1)
      {
        bossPhase += 1;

        if (bossPhase == 8)
        {
          bossPhase = 0;
        }

      }

      // Restarting the blink counter makes the cursor show at once after it moves.
      deathCounter = 0;
    }

    if ((((keys & 1 << keyUp) != 0) || ((keys & (1 << keyUpAlt)) != 0)) && (phaseIndex == 0))
    {
      phaseIndex = 3;
      handleCommand(7);

      // Mirror of the down step: 0 - 2 = -2 wraps to 6, and 1 - 2 = -1 wraps to 7.
      bossPhase -= 2;

      if (bossPhase == -2)
      {
        bossPhase = 6;
      }

      if (bossPhase == -1)
      {
        bossPhase = 7;
      }

      // Entry k is skipped while bit k-1 of clearedMask is set, matching the board where bar
      // ammo[k-1] is hidden once that bit is set. For entry 0 the shift count is -1, which Java
      // masks to 31, so entry 0 is skipped only if bit 31 is set. At least one entry must have its
      // bit clear, or this loop does not end.
      while ((clearedMask & 1 << bossPhase - 1) == 1 << bossPhase - 1)
      {
        bossPhase -= 1;

        if (bossPhase == -1)
        {
          bossPhase = 7;
        }

      }

      deathCounter = 0;
    }

    if ((((keys & 1 << keyLeft) != 0) || ((keys & (1 << keyLeftAlt)) != 0)) && ((phaseIndex == 0)))
    {
      phaseIndex = 3;
      handleCommand(7);

      bossPhase -= 1;

      if (bossPhase == -1)
      {
        bossPhase = 7;
      }

      while ((clearedMask & 1 << bossPhase - 1) == 1 << bossPhase - 1)
      {
        bossPhase -= 1;

        if (bossPhase == -1)
        {
          bossPhase = 7;
        }

      }

      deathCounter = 0;
    }

    if ((((keys & 1 << keyRight) != 0) || ((keys & 1 << keyRightAlt) != 0)) && (phaseIndex == 0))
    {
      phaseIndex = 3;
      handleCommand(7);

      bossPhase += 1;

      if (bossPhase == 8)
      {
        bossPhase = 0;
      }

      while ((clearedMask & 1 << bossPhase - 1) == 1 << bossPhase - 1)
      {
        bossPhase += 1;

        if (bossPhase == 8)
        {
          bossPhase = 0;
        }

      }

      deathCounter = 0;
    }

    cameraX = boardX;
    cameraY = boardY;
    int startX = boardX;
    int startY = boardY;

    paintFrame(screenGraphics, 8);

    screenGraphics.setColor(0, 0, 0);
    screenGraphics.drawLine(startX + 124 * scaleNum / scaleDen, startY + 5 * scaleNum / scaleDen, startX + 124 * scaleNum / scaleDen, startY + 118 * scaleNum / scaleDen);
    screenGraphics.drawLine(startX + 5 * scaleNum / scaleDen, startY + 120 * scaleNum / scaleDen, startX + 122 * scaleNum / scaleDen, startY + 120 * scaleNum / scaleDen);
    screenGraphics.fillRect(startX + 21 * scaleNum / scaleDen, startY + 13 * scaleNum / scaleDen, 42 * scaleNum / scaleDen, 6 * scaleNum / scaleDen);
    screenGraphics.setColor(255, 255, 255);
    // Bars take 2 units per point inside a 42-unit frame inset by 1, so a value of 20 fills the
    // 40-unit interior exactly.
    screenGraphics.fillRect(startX + 22 * scaleNum / scaleDen, startY + 14 * scaleNum / scaleDen, 2 * objectTable[0][5] * scaleNum / scaleDen, 4 * scaleNum / scaleDen);
    drawTile(screenGraphics, 6, 8, 8, 12, 12, 67);

    // The bar for ammo[n] is drawn only while bit n of clearedMask is clear. Bits 0 to 6 map to
    // ammo[0] to ammo[6].
    if ((clearedMask & 1) != 1)
    {
      drawTile(screenGraphics, 6, 8, 8, 66, 12, 68);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 75 * scaleNum / scaleDen, startY + 13 * scaleNum / scaleDen, 42 * scaleNum / scaleDen, 6 * scaleNum / scaleDen);
      screenGraphics.setColor(115, 115, 115);
      screenGraphics.fillRect(startX + 76 * scaleNum / scaleDen, startY + 14 * scaleNum / scaleDen, 2 * ammo[0] * scaleNum / scaleDen, 4 * scaleNum / scaleDen);
    }

    if ((clearedMask & 2) != 2)
    {
      drawTile(screenGraphics, 6, 8, 8, 12, 24, 69);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 21 * scaleNum / scaleDen, startY + 25 * scaleNum / scaleDen, 42 * scaleNum / scaleDen, 6 * scaleNum / scaleDen);
      screenGraphics.setColor(255, 178, 95);
      screenGraphics.fillRect(startX + 22 * scaleNum / scaleDen, startY + 26 * scaleNum / scaleDen, 2 * ammo[1] * scaleNum / scaleDen, 4 * scaleNum / scaleDen);
    }

    if ((clearedMask & 4) != 4)
    {
      drawTile(screenGraphics, 6, 8, 8, 66, 24, 70);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 75 * scaleNum / scaleDen, startY + 25 * scaleNum / scaleDen, 42 * scaleNum / scaleDen, 6 * scaleNum / scaleDen);
      screenGraphics.setColor(33, 57, 239);
      screenGraphics.fillRect(startX + 76 * scaleNum / scaleDen, startY + 26 * scaleNum / scaleDen, 2 * ammo[2] * scaleNum / scaleDen, 4 * scaleNum / scaleDen);
    }

    if ((clearedMask & 8) != 8)
    {
      drawTile(screenGraphics, 6, 8, 8, 12, 36, 71);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 21 * scaleNum / scaleDen, startY + 37 * scaleNum / scaleDen, 42 * scaleNum / scaleDen, 6 * scaleNum / scaleDen);
      screenGraphics.setColor(0, 148, 0);
      screenGraphics.fillRect(startX + 22 * scaleNum / scaleDen, startY + 38 * scaleNum / scaleDen, 2 * ammo[3] * scaleNum / scaleDen, 4 * scaleNum / scaleDen);
    }
    if ((clearedMask & 16) != 16)
    {
      drawTile(screenGraphics, 6, 8, 8, 66, 36, 72);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 75 * scaleNum / scaleDen, startY + 37 * scaleNum / scaleDen, 42 * scaleNum / scaleDen, 6 * scaleNum / scaleDen);
      screenGraphics.setColor(222, 41, 0);
      screenGraphics.fillRect(startX + 76 * scaleNum / scaleDen, startY + 38 * scaleNum / scaleDen, 2 * ammo[4] * scaleNum / scaleDen, 4 * scaleNum / scaleDen);
    }

    if ((clearedMask & 32) != 32)
    {
      drawTile(screenGraphics, 6, 8, 8, 12, 48, 73);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 21 * scaleNum / scaleDen, startY + 49 * scaleNum / scaleDen, 42 * scaleNum / scaleDen, 6 * scaleNum / scaleDen);
      screenGraphics.setColor(255, 255, 0);
      screenGraphics.fillRect(startX + 22 * scaleNum / scaleDen, startY + 50 * scaleNum / scaleDen, 2 * ammo[5] * scaleNum / scaleDen, 4 * scaleNum / scaleDen);
    }

    if ((clearedMask & 64) != 64)
    {
      drawTile(screenGraphics, 6, 8, 8, 66, 48, 79);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 75 * scaleNum / scaleDen, startY + 49 * scaleNum / scaleDen, 42 * scaleNum / scaleDen, 6 * scaleNum / scaleDen);
      screenGraphics.setColor(0, 255, 220);
      screenGraphics.fillRect(startX + 76 * scaleNum / scaleDen, startY + 50 * scaleNum / scaleDen, 2 * ammo[6] * scaleNum / scaleDen, 4 * scaleNum / scaleDen);
    }

    screenGraphics.setColor(255, 0, 0);
    // Each entry owns three consecutive strings, so entries 0 to 7 read strings[12] through
    // strings[35].
    drawTitleMessage(screenGraphics, strings[12 + 3 * bossPhase + 0], strings[12 + 3 * bossPhase + 1], strings[12 + 3 * bossPhase + 2]);
    // Here deathCounter is a blink counter. It is reset at 8 and incremented every frame, so after
    // the first pass it cycles 1 to 8 and the cursor shows on 1 to 3.
    if (deathCounter < 4)
    {
      drawTile(screenGraphics, 5, 16, 16, 1 + bossPhase % 2 * 52, 8 + 12 * (bossPhase / 2), 119);
    }

    if (deathCounter == 8)
    {
      deathCounter = 0;
    }
    deathCounter += 1;
    if (phaseIndex != 0)
    {
      phaseIndex -= 1;
    }

    cameraX = 0;
    cameraY = 0;
    int barHeight = Math.max(font.getHeight() + 1, 15);
    int textMargin = getWidth() / 50;
    int barY = getHeight() - barHeight;

    if (clipY <= 15)
    {
      // When clipY is at most 15, scrollOffset may push the bar lower, but never above the
      // bottom-aligned position.
      barY = Math.max(getHeight() - barHeight, getHeight() - 50 + scrollOffset);
    }

    screenGraphics.setColor(0, 198, 255);
    screenGraphics.fillRect(0, barY, getWidth(), barHeight);
    screenGraphics.setColor(0);
    drawTextAt(screenGraphics, strings[56], textMargin, barY + 1);

    // Gives the right label the same margin from the right edge that the left label has from the
    // left edge.
    int rightStart = textMargin + font.stringWidth(strings[11]);
    drawTextAt(screenGraphics, strings[11], getWidth() - rightStart, barY + 1);

    repaintScreen();
    }

  public void paintFrame(Graphics g, int tileFrameNum)
    {
    // With tileFrameNum 8, as in every call here, midX = 12, x = 116 and y = 112. The loop then
    // draws 13 edge tiles at 12, 20, ... 108, filling the gap between the corners at 4 and 116.
    int midX = 12 * tileFrameNum / 8;
    int x = 116 * tileFrameNum / 8;
    int y = 112 * tileFrameNum / 8;

    drawTile(g, 6, 8, 8, 4, 4, 42);
    drawTile(g, 6, 8, 8, x, 4, 43);
    drawTile(g, 6, 8, 8, 4, y, 45);
    drawTile(g, 6, 8, 8, x, y, 44);

    int i = 0;
    while (i <= midX)
    {
      drawTile(g, 6, 8, 8, 8 * i + 12, 4, 46);
      drawTile(g, 6, 8, 8, 8 * i + 12, y, 57);
      drawTile(g, 6, 8, 8, 4, 8 * i + 12, 58);
      drawTile(g, 6, 8, 8, x, 8 * i + 12, 47);
      ++i;
    }

    g.setColor(0, 0, 255);
    g.fillRect(cameraX + 8 * scaleNum / scaleDen, cameraY + 8 * scaleNum / scaleDen, 112 * scaleNum / scaleDen, 108 * scaleNum / scaleDen);
  }

  public final void slideForward()
    {
    boolean fin = false;
    if (phase == 0)
    {
      phase = 1;
      endFlags[0] = 1;
    }

    if (exitDirection == 1)
    {
      prevInput[0] += 2;
      prevInput[1] = (prevInput[0] - 96);

      // Vertical slides move 2 units per frame over a 96-unit screen. The slide ends when
      // prevInput[1] is -2, that is prevInput[0] = 94, after 47 frames. The equality test needs
      // both offsets to start at 0; any other start misses the match and the slide never ends.
      if (prevInput[1] == -2)
      {
        fin = true;
        // The player is placed at the opposite edge of the new screen before the offsets return to
        // 0.
        objectTable[0][4] = 86;
      }
    }

    if (exitDirection == 2)
    {
      prevInput[0] -= 2;
      prevInput[1] = (prevInput[0] + 96);

      if (prevInput[1] == -2)
      {
        fin = true;
        objectTable[0][4] = 0;
      }
    }

    if (exitDirection == 3)
    {
      lastInput[0] += 4;
      lastInput[1] = (lastInput[0] - 128);

      // Horizontal slides move 4 units per frame over a 128-unit screen and end at lastInput[0] =
      // 124, after 31 frames.
      if (lastInput[1] == -4)
      {
        fin = true;
        objectTable[0][3] = 112;
      }
    }

    if (exitDirection == 4)
    {
      lastInput[0] -= 4;
      lastInput[1] = (lastInput[0] + 128);

      if (lastInput[1] == -4)
      {
        fin = true;
        objectTable[0][3] = -4;
      }
    }

    if (!fin)
    {
      // The screen being left uses sprite slot levelIndex and the incoming screen uses levelIndex
      // + 1, so levelIndex + 1 must stay below 8, the length of sprites.
      drawImageAt(screenGraphics, sprites, levelIndex + 0, lastInput[0] * scaleNum / scaleDen + boardX, prevInput[0] * scaleNum / scaleDen + boardY);
      drawImageAt(screenGraphics, sprites, levelIndex + 1, lastInput[1] * scaleNum / scaleDen + boardX, prevInput[1] * scaleNum / scaleDen + boardY);

      // The player gets the offset of the screen being left, so it moves along with that screen.
      // Row objectTable[0][6] of spriteTable supplies columns 7, 3, 4 and 8 to drawTile.
      drawTile(screenGraphics, spriteTable[objectTable[0][6]][7], spriteTable[objectTable[0][6]][3], spriteTable[objectTable[0][6]][4], objectTable[0][3] + lastInput[0], objectTable[0][4] + prevInput[0], spriteTable[objectTable[0][6]][8]);
      
      drawStatusBar();
      repaintScreen();
    }
    else
    {
      endFlags[0] = 0;
      lastInput[0] = 0;
      lastInput[1] = 0;

      prevInput[0] = 0;
      prevInput[1] = 0;

      exitDirection = 0;

      levelIndex += 1;
      frameDelay = 20;
      phase = 0;

      // Only forward moves call updateStage. slideBackward reloads the objects without it.
      updateStage();
      loadLevelObjects();
    }
  }

  public final void slideBackward()
    {
    boolean fin = false;
    if (phase == 0)
    {
      phase = 1;
      endFlags[0] = 1;
    }

    if (exitDirection == 1)
    {
      prevInput[0] -= 2;
      prevInput[1] = (prevInput[0] + 96);

      // Mirror of slideForward: the offsets run negative, and the slide ends when prevInput[1]
      // reaches 2 (prevInput[0] = -94).
      if (prevInput[1] == 2)
      {
        fin = true;
        objectTable[0][4] = 0;
      }

    }

    if (exitDirection == 2)
    {
      prevInput[0] += 2;
      prevInput[1] = (prevInput[0] - 96);

      if (prevInput[1] == 2)
      {
        fin = true;
        objectTable[0][4] = 86;
      }

    }

    if (exitDirection == 3)
    {
      lastInput[0] -= 4;
      lastInput[1] = (lastInput[0] + 128);

      if (lastInput[1] == 4)
      {
        fin = true;
        objectTable[0][3] = -4;
      }

    }

    if (exitDirection == 4)
    {
      lastInput[0] += 4;
      lastInput[1] = (lastInput[0] - 128);

      if (lastInput[1] == 4)
      {
        fin = true;
        objectTable[0][3] = 112;
      }

    }

    if (!fin)
    {
      drawImageAt(screenGraphics, sprites, levelIndex, lastInput[0] * scaleNum / scaleDen + boardX, prevInput[0] * scaleNum / scaleDen + boardY);
      // The incoming screen is levelIndex - 1, so levelIndex must be at least 1 here.
      drawImageAt(screenGraphics, sprites, levelIndex - 1, lastInput[1] * scaleNum / scaleDen + boardX, prevInput[1] * scaleNum / scaleDen + boardY);

      drawTile(screenGraphics, spriteTable[objectTable[0][6]][7], spriteTable[objectTable[0][6]][3], spriteTable[objectTable[0][6]][4], objectTable[0][3] + lastInput[0], objectTable[0][4] + prevInput[0], spriteTable[objectTable[0][6]][8]);

      drawStatusBar();
      repaintScreen();
    }
    else
    {
      endFlags[0] = 0;
      frameDelay = 20;

      lastInput[0] = 0;
      lastInput[1] = 0;
      prevInput[0] = 0;
      prevInput[1] = 0;

      exitDirection = 0;
      levelIndex -= 1;

      loadLevelObjects();
    }
  }

  public void applyClip(Graphics g)
    {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
