import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas
implements PlayerListener, CommandListener
{
  public static int pixelScale;
  public static int renderScale;
  public static int screenOffsetX;
  public static int screenOffsetY;
  public static int levelCols;
  public static int levelRows;
  public static int worldOffsetX;
  public static int worldOffsetY;
  public static int ImgPoolRsrcNum = 0;
  public static int Exp2count = 0;
  public static boolean exitRequested = false;
  public static int loadProgress;
  public static long currentTime = 0L;
  public static long lastTime = 0L;
  public static int frameCounter = 0;
  public static boolean menuMode;
  public ResourceManager resources;
  public static String[] strings;
  public static int currentLanguageIndex = 0;
  public static int languageArrayLength;
  public static String[] availableLanguages;
  public static String[] languageNames;
  public Player[] playerX = new Player[24];
  public static int cachedNowPlayingIdx = -1;
  private static final int[] scratchBuffer = new int[1500];
  public static int[][] motionTables = {{7, 7, 4, 4, 3, 2, 1, 1}, {0}, {0}, {0}, {5, 5, 3, 3, 2, 1, -1, -2, -3, -3, -5, -5},
      {8, 5, 2, 1, 0, -1, -2, -5, -7, -13, -13, -20, -20, -20, -20}, {0}, {0}, {0}, {0}, {0}, {0},
      {2, 2, 1, 1, 0, -1, -1, -1, -2, -2, -2, -3, -3, -4, -5, -6}, {7, 7, 4, 3, 2, 1},
      {6, 5, 4, 3, 2, 1, -1, -2, -3, -4, -5, -6}, {5, 5, 4, 4, 3, 2, 1, -1, -2, -3, -4, -4, -5, -5},
      {5, 4, 4, 3, 2, 2, 1, 1, -1, -1, -2, -2, -3, -4, -4, -5, -5, -5, -5}, {8, 5, 2, 1, 0, -1, -2, -5, -8, -10},
      {-5, -3, -2, -1, 0, -1, 2, 5}, {-16, -9, -8, -7, -6, -5, -4, -3, -2, -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 16},
      {16, 9, 8, 7, 6, 5, 4, 3, 2, 1, -1, -2, -3, -4, -5, -6, -7, -8, -9, -16},
      {-9, -8, -6, -6, -4, -3, -2, -1, 1, 2, 3, 4, 6, 6, 8, 9},
      {9, 8, 6, 6, 4, 3, 2, 1, -1, -2, -3, -4, -6, -6, -8, -9}, {-4, -4, -3, -2, -2, -1, 1, 2, 2, 3, 4, 4},
      {4, 4, 3, 2, 2, 1, -1, -2, -2, -3, -4, -4}, {7, 7, 7, 3, 1, -1, -3, -7, -7, -7},
      {2, 2, 2, 1, 1, 1, -1, -1, -1, -2, -2, -2}, {0},
      {5, 5, 4, 3, 2, 1, -1, -2, -3, -4, -5, -5, -5, -5, -4, -3, -2, 1, 1, 2, 3, 4, 5, 5, 5, 5, 4, 3, 2, 1, -1,
      -2, -3, -4, -5, -5, -5, -5, -4, -3, -2, 1, 1, 2, 3, 4, 5, 5}};
  public static int[][] stageTable = {{3, 1, 10, 1, 2, 3, 1, 0, 5}, {2, 1, 2, 1, 7, 2, 1, 0, 1}, {1, 2, 2, 1, 4, 1, 5, 0, 1},
      {2, 2, 2, 1, 1, 4, 2, 0, 1}, {2, 2, 2, 4, 1, 1, 1, 0, 1}, {1, 5, 4, 1, 2, 1, 1, 0, 2},
      {5, 2, 2, 2, 0, 4, 7, 0, 2}, {1, 1, 2, 1, 2, 2, 2, 0, 1}, {1, 1, 10, 1, 4, 1, 2, 0, 3},
      {1, 1, 1, 1, 1, 4, 1, 0, 1}};
  public static int[] boardCells = new int[112];
  public static int replayMusic;
  public static int drawOrder = 300;
  public static int actionSnapshotDelay = 300;
  public static int previousScreen;
  public static int startupMessage = 0;
  public static int lives = 2;
  public static int inputLocked = 0;
  public static int transitionStep = 0;
  public static int position;
  public static int bossPhase;
  public static int menuCursor = 0;
  public static int selectedStage;
  public static int stageIndex;
  public static int roomIndex;
  public static int[] menuState = new int[2];
  public static int manipulateShell;
  public static int MejorTMSC;
  public static int bonusPoints = 0;
  public static int sMPos;
  public static int DmgrD;
  public static int deathTimer = 0;
  public static int MBflg;
  public static int weaponSelected;
  public static int pPlayer;
  public static int ladderState;
  public static int hGiganteEnemigos;
  public static int descender;
  public static int lastDirection;
  public static int[] MANenerg = new int[7];
  public static int clearedStages;
  public static int RoJupSeg;
  public static int PBSlot;
  public static int CurDF;
  public static int bossState;
  public static int stageEndTimer;
  public static int bossIntroTimer = 0;
  public static int soundSetting = 0;
  public static int pauseTimer = 0;
  public static int MPSY;
  public static int bossX;
  public static int bossY;
  public static int[] x = new int[25];
  public static int[] bAmmoRefilling = new int[25];
  public static int[] _Y = new int[25];
  public static int[] particleState = new int[25];
  public static int[] elevator = new int[3];
  public static int bossAttackTimer;
  public static int[] rambody = new int[5];
  public static int[] segmentHealth = new int[7];
  public static int[] blinkTimer2 = new int[2];
  public static int[] spawnPoint = new int[2];
  public static int[] bossSettings = new int[4];
  public static int fairyCount;
  public static int elapsedVBLs;
  public static int Inverti;
  public static int ITELT;
  public static int activeParticles;
  public static int bossTargetX;
  public static int bossTargetY;
  public static int keyNum0 = 0;
  public static int keyUp = 17;
  public static int keyDown = 19;
  public static int keyLeft = 16;
  public static int keyRight = 18;
  public static int keyStar = 10;
  public static int keyPound = 11;
  public static int keyFire = 20;
  public static int keyNum2 = 2;
  public static int keyNum8 = 8;
  public static int keyNum4 = 4;
  public static int keyNum6 = 6;
  public static int keyMenu = 10;
  public static int keyJump = 0;
  public static int keyNum5 = 5;
  public static int keyNum1 = 1;
  public static int wilyPhase;
  public static int soundDelay = 0;
  public static int[] savedProgress = new int[2];
  public static int[] endingFlags = new int[2];
  public static int selectionIndex = 0;
  public static int[] shuffleOrder = {19, 14, 24, 9, 8, 3, 18, 13, 22, 17, 12, 2, 7, 16, 6, 11, 1, 21, 10};
  private static byte[] mapData;
  private static byte[] mapDataRestore;
  private static byte[] roomTiles = new byte[144];
  private static byte[] stageSelectGrid = new byte[49];
  private static Image[] spriteImages = new Image[8];
  private static Image[] imgStk = new Image[8];
  public static Graphics screenGraphics;
  private static short[][] spriteFrames;
  private static int[][] sprites;
  private static int[] tileFrames = new int[527];
  private static int[] tileFlags = new int[172];
  private static int TARatuDM;
  private static int cameraX = 0;
  private static int cameraY = 0;
  private static int cameraTimer = 0;
  private static Random RND = new Random();
  public static int currentMusic = 999;
  public static boolean soundEnabled = true;
  public static int[] musicPosition = new int[2];
  public static int[] musicVolume = new int[2];
  public static int vibrationTimer = 0;
  public static int LosDey;
  public static MIDlet midlet;
  public static int[] collectedWeapons = new int[7];
  public static int cheatToggle = 0;
  public static String platform = System.getProperty("microedition.platform");
  public static Font font;
  public static int textScroll = 0;
  private static String[] bossNames;
  private static int[] recordValues = new int[5];
  public Image[] imgFlags;
  public static String[] msgInstructions;
  public static int instructionsLine;
  public static int instructionsPage;
  public static boolean firstRun = true;
  public static Command menuCmdLeft = null;
  public static Command menuCmdRight = null;
  public static int softKeyHeight;
  private static Image logoImage;
  // key codes of the two cheat sequences: "#00#1" and "#00#2"
  public static final int[] cheatCodeA = {35, 48, 48, 35, 49};
  public static int cheatAProgress = 0;
  public static boolean cheatAActive = false;
  public static final int[] cheatCodeB = {35, 48, 48, 35, 50};
  public static int cheatBProgress = 0;
  public static boolean cheatBActive = false;

  public GameCanvas(MIDlet paramMIDlet)
  {
    midlet = paramMIDlet;
  }

  public final void gameLoop()
  {
    try
    {
      Thread.sleep(100L);
    } catch (Exception localException1) {
    }
    // Proportional face, plain style, small size.
    font = Font.getFont(64, 0, 8);
    screenGraphics = getBackBufferGraphics();
    screenGraphics.setFont(font);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    repaintScreen();

    pixelScale = 128;
    renderScale = 128;
    // pixelScale is 128, 160 or 256 by screen width, and renderScale stays 128. Width 240 gives
    // 160 and an x offset of 40. The offset goes negative on screens narrower than 128.
    if (getWidth() >= 160) pixelScale = 160;
    if (getWidth() > 256) pixelScale = 256;

    screenOffsetX = (getWidth() - pixelScale) / 2;
    screenOffsetY = (getHeight() - pixelScale) / 2;
    levelCols = 128 * pixelScale / renderScale;
    // With renderScale 128 this is 96 * pixelScale / 128, so 160 gives 120 rows.
    levelRows = 96 * pixelScale / renderScale;
    worldOffsetX = screenOffsetX;
    worldOffsetY = screenOffsetY;
    // The first-run language picker depends on this flag.
    menuMode = hasNoSaveData();

    soundSetting = loadRecord(4);
    menuState[1] = loadRecord(2);
    savedProgress[0] = loadRecord(3);

    // The loop starts on the language screen. The snapshot starts equal, so no change is seen on
    // the first frame.
    drawOrder = 299;
    actionSnapshotDelay = drawOrder;

    while (!exitRequested)
    {
      currentTime = System.currentTimeMillis();
      // Frames are paced to at least 120 ms. A frame read 50 ms after the last one sleeps the
      // other 70 ms. lastTime keeps the time read before the sleep.
      if (currentTime < 120L + lastTime)
      {
        try
        {
          sleepMillis(lastTime + 120L - currentTime);
        } catch (Exception localException2) {
        }
      }
      lastTime = currentTime;
      frameCounter++;

      if (cheatAActive)
      {
        // While cheatAActive stays set, the toggle flips on every frame.
        cheatToggle = 1 - cheatToggle;
        menuState[0] = 0;
        applyModeCheat();
      }

      if (cheatBActive)
      {
        // Flips the cleared bit of the current stage only.
        clearedStages ^= 1 << stageIndex;
        menuState[0] = 0;
        resetLevel();
        applyStageCheat();
      }

      if (drawOrder != actionSnapshotDelay)
      {
        actionSnapshotDelay = drawOrder;
      }

      // While the ending flag is set, the timer steps once every 10 frames, about 1.2 s at 120 ms
      // per frame.
      if (endingFlags[1] == 1 && frameCounter % 10 == 0)
      {
        stageEndTimer++;
      }

      if (replayMusic == 1)
      {
        // 999 is the initial "nothing playing" value, and track 21 is left alone.
        if (currentMusic > 10 && currentMusic != 21 && currentMusic != 999)
        {
          playMusic(currentMusic);
        }
        replayMusic = 0;
      }

      // A continue skips the board painting at the bottom of the loop. Only the cases that break
      // reach paintGameBoard.
      switch (drawOrder)
      {
      case 0:
        updateMenuScreen();
        continue;
      case 20:
      case 70:
      case 136:
      case 137:
        break;
      case 21:
        paintSoftKeys();
        continue;
      case 50:
        updateGameScreen();
        continue;
      case 60:
        paintTransition();
        continue;
      case 80:
        // The screen offset holds only while the stage select draws, then goes back to zero.
        ImgPoolRsrcNum = screenOffsetX;
        Exp2count = screenOffsetY;
        paintStageSelect();
        ImgPoolRsrcNum = 0;
        Exp2count = 0;
        continue;
      case 90:
      case 95:
      case 100:
      case 105:
      case 110:
      case 115:
      case 120:
      case 125:
      case 130:
      case 135:
      case 140:
        if (LosDey == 0 && (drawOrder == 140 || drawOrder == 105 || drawOrder == 115 || drawOrder == 125 || drawOrder == 135))
        {
          if (previousScreen == 135)
          {
            // After screen 135 the next state is 136, which paints the board without the stage-end
            // checks.
            drawOrder = 136;
            bossState = 0;
            endingFlags[1] = 0;
          }
          // At step 3 the stage-end music plays. On stage 6 outside phase 3, the timer jumps
          // straight to 9 and the stage ends with no music.
          if (stageEndTimer == 3 && currentMusic != 21)
          {
            if (stageIndex == 6)
            {
              if (wilyPhase != 3)
              {
                stageEndTimer = 9;
              }
            }
            else
            {
              playMusic(21);
            }
          }
          // Reaching 9 clears the ending state first, then moves to the screen that follows the
          // current one.
          if (stageEndTimer >= 9)
          {
            endingFlags[1] = 0;
            startupMessage = 0;
            stageEndTimer = 0;
            bossState = 0;
            switch (drawOrder)
            {
            case 105:
              wilyPhase = 1;
              resetPlayerState();
              drawOrder = 110;
              continue;
            case 115:
              wilyPhase = 2;
              resetPlayerState();
              drawOrder = 120;
              continue;
            case 125:
              wilyPhase = 3;
              resetPlayerState();
              drawOrder = 130;
              // restore the map from its untouched copy
              for (int i = 0; i < mapData.length; i++)
              {
                mapData[i] = mapDataRestore[i];
              }
              RoJupSeg = 0;
              initRoom();
              continue;
            case 140:
              drawOrder = 50;
              transitionStep = 3;
              inputLocked = 0;
              if (stageIndex == 6)
              {
                if (roomIndex != 7)
                {
                  // Stage 6 outside room 7 leaves the stage running and opens the final room.
                  drawOrder = 20;
                  Graphics g = getBackBufferGraphics();
                  drawTile(g, 0, 8, 8, 112, 32, 137);
                  drawTile(g, 0, 8, 8, 112, 40, 107);
                  drawTile(g, 0, 8, 8, 112, 48, 107);
                  drawTile(g, 0, 8, 8, 112, 56, 107);
                  // These map writes match the four tiles drawn above, so the map and the screen
                  // agree. Pixel x=112 is column (112+8)/8 = 15, and y=32 is row 5 (offset 90),
                  // down to row 8 (offset 144).
                  mapData[stageIndex * 2016 + roomIndex * 252 + 90 + 15] = -119;
                  mapData[stageIndex * 2016 + roomIndex * 252 + 108 + 15] = 107;
                  mapData[stageIndex * 2016 + roomIndex * 252 + 126 + 15] = 107;
                  mapData[stageIndex * 2016 + roomIndex * 252 + 144 + 15] = 107;
                  // These types are not 28, so no tiles convert under them.
                  spawnObject(64, 72, 520 + randomInt(3));
                  spawnObject(72, 72, 520 + randomInt(3));
                  spawnObject(80, 72, 520 + randomInt(3));
                  spawnObject(88, 72, 520 + randomInt(3));
                  playMusic(17);
                  continue;
                }
                if (wilyPhase == 3)
                {
                  drawOrder = 200;
                }
                continue;
              }
              startStage(0);
              continue;
            default:
              continue;
            }
          }
        }
        break;
      case 150:
        applyClip(screenGraphics);
        // The world offset and the clip apply only during the slide. The full-screen clip is
        // restored after it.
        ImgPoolRsrcNum = worldOffsetX;
        Exp2count = worldOffsetY;
        slideForward();
        ImgPoolRsrcNum = 0;
        Exp2count = 0;
        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        continue;
      case 160:
        applyClip(screenGraphics);
        ImgPoolRsrcNum = worldOffsetX;
        Exp2count = worldOffsetY;
        slideBackward();
        ImgPoolRsrcNum = 0;
        Exp2count = 0;
        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        continue;
      case 170:
        updateListScreen();
        continue;
      case 200:
        runSplashScreen();
        continue;
      case 210:
        paintStatus();
        continue;
      case 290:
        exitGame();
        continue;
      case 299:
        updateLanguageMenu();
        continue;
      case 300:
        initGame();
        continue;
      default:
        continue;
      }

      ImgPoolRsrcNum = worldOffsetX;
      Exp2count = worldOffsetY;
      try
      {
        // A failure while painting is swallowed, and the offsets below are still reset.
        paintGameBoard();
      }
      catch (Exception localException3)
      {
      }
      ImgPoolRsrcNum = 0;
      Exp2count = 0;
    }
  }

  public static void resetLevel()
  {
    DmgrD = 30;
    TARatuDM = 0;
    hGiganteEnemigos = 0;
    startupMessage = 0;
    descender = 0;
    LosDey = 0;
    pPlayer = 0;
    MejorTMSC = 0;
    manipulateShell = 0;
    sMPos = 0;
    PBSlot = 0;
    CurDF = 0;
    MBflg = 0;
    MPSY = 0;
    RoJupSeg = 0;

    // boardCells holds two entries per room and 16 per stage, so its 112 cells cover stages 0 to
    // 6.
    sprites[0][3] = boardCells[stageIndex * 16 + roomIndex * 2];
    sprites[0][4] = -16;
    sprites[0][5] = 20;

    // There are 25 entries in 5 rows of 5. For example, i=2, a=3 gives index 13 at x=43, y=56.
    for (int i = 0; i < 5; i++) {
      for (int a = 0; a < 5; a++) {
        bAmmoRefilling[(i * 5 + a)] = -8;
        _Y[(i * 5 + a)] = (40 + i * 8);
        x[(i * 5 + a)] = (i * 15 + a + 10);
        particleState[(i * 5 + a)] = 0;
      }
    }

    elevator[0] = 0;
    elevator[1] = 20;
    elevator[2] = 0;

    spawnPoint[0] = 70;
    spawnPoint[1] = 64;

    bossSettings[0] = 1;
    bossSettings[1] = 20;
    bossSettings[2] = 15;

    ITELT = 0;
    fairyCount = 0;
    elapsedVBLs = 0;
    Inverti = 0;
    activeParticles = 0;

    rambody[0] = 0;
    rambody[1] = 2;
    rambody[2] = 0;
    rambody[3] = 3;

    blinkTimer2[0] = 0;
    blinkTimer2[1] = 0;

    segmentHealth[0] = 6;
    segmentHealth[1] = 6;
    segmentHealth[2] = 6;
    segmentHealth[3] = 6;
    segmentHealth[4] = 6;
    segmentHealth[5] = 6;
    segmentHealth[6] = 6;
  }

  public static void resetEnergy() {
    MANenerg[0] = 20;
    MANenerg[1] = 20;
    MANenerg[2] = 20;
    MANenerg[3] = 20;
    MANenerg[4] = 20;
    MANenerg[5] = 20;
    MANenerg[6] = 20;
  }

  public static void resetPlayerState() {
    sprites[0][3] = 0;
    sprites[0][4] = 64;
    position = 0;
    sMPos = 0;
    // sprites[0][6] picks the row of spriteFrames that is cleared.
    spriteFrames[sprites[0][6]][8] = 0;

    refreshRoom();
  }

  // replaces the 2x2 block of tiles at the given position with its converted tile
  public static void convertTileAt(int x, int y)
  {
    int num = 0;

    // The map holds 8 rooms of 14 rows by 18 columns per stage (252 = 14 * 18, 2016 = 8 * 252).
    // The +8 shifts pixels by one tile, so x=64, y=72 reads row 10, column 9.
    byte tile = mapData[((stageIndex * 2016) + (roomIndex * 252) + (((y + 8) / 8) * 18) + ((x + 8) / 8))];

    if (tile == 6) { num = -117; }

    if (tile == 31) { num = -116; }

    if (tile == 66) { num = -115; }

    if (tile == 107) { num = -114; }

    if (tile == 95) { num = -113; }

    // Only the top-left tile decides. Any tile value not listed leaves the map unchanged. A match
    // overwrites the 2x2 block at rows y/8+1..y/8+2 and columns x/8+1..x/8+2.
    if (num != 0)
    {
      mapData[((stageIndex * 2016) + (roomIndex * 252) + (((y + 8) / 8) * 18) + ((x + 8) / 8))] = ((byte)num);
      mapData[((stageIndex * 2016) + (roomIndex * 252) + (((y + 8) / 8) * 18) + ((x + 16) / 8))] = ((byte)num);
      mapData[((stageIndex * 2016) + (roomIndex * 252) + (((y + 16) / 8) * 18) + ((x + 8) / 8))] = ((byte)num);
      mapData[((stageIndex * 2016) + (roomIndex * 252) + (((y + 16) / 8) * 18) + ((x + 16) / 8))] = ((byte)num);
    }
  }

  public void spawnObject(int x, int y, int type)
  {
    int n = type;

    int slot = findFreeObjectSlot();
    sprites[slot][6] = n;
    sprites[slot][0] = 1;

    sprites[slot][3] = x;
    sprites[slot][4] = y;
    sprites[slot][5] = 0;

    sprites[slot][8] = 0;
    sprites[slot][9] = 0;
    sprites[slot][10] = 0;
    sprites[slot][13] = 0;

    // Only type 28 turns the tiles beneath into their converted form.
    if (type == 28)
      convertTileAt(x, y);
  }

  public void drawShadowedText(Graphics g, int x, int y, String s)
  {
    // Black copies offset right and down sit under the white text.
    g.setColor(0, 0, 0);
    drawTextAt(g, s, x + 1, y + 1);
    drawTextAt(g, s, x, y + 1);
    drawTextAt(g, s, x + 1, y);
    g.setColor(255, 255, 255);
    drawTextAt(g, s, x, y);
  }

  /**
   * The title is ringed in white and drawn in red. The next two lines sit 17 pixels apart,
   * unscaled.
   */
  public void drawTitleMessage(Graphics g, String s1, String s2, String s3)
  {
    int offset = 17;

    // Scaled by pixelScale / 128, so 12 becomes 15 at pixelScale 160.
    int x = screenOffsetX + 12 * pixelScale / renderScale;
    int y = screenOffsetY + 65 * pixelScale / renderScale;

    g.setColor(255, 255, 255);
    drawTextAt(g, s1, x, y + 1);
    drawTextAt(g, s1, x + 1, y + 1);
    drawTextAt(g, s1, x + 1, y);
    drawTextAt(g, s1, x + 1, y);
    drawTextAt(g, s1, x, y - 1);
    drawTextAt(g, s1, x - 1, y - 1);
    drawTextAt(g, s1, x - 1, y);
    drawTextAt(g, s1, x - 1, y + 1);
    g.setColor(255, 0, 0);
    drawTextAt(g, s1, x, y);

    drawShadowedText(g, x, y + offset, s2);
    drawShadowedText(g, x, y + 2 * offset, s3);
  }

  public void drawBitmapText(Graphics g, int x, int y, String s)
  {
    int ox = x;
    int p = 0;

    String f = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZcr.,'!";

    for (int i = 0; i < s.length(); i++) {
      if (f.indexOf(s.charAt(p)) != -1)
        drawTile(g, 6, 8, 8, ox, y, f.indexOf(s.charAt(p)));
      ox += 8; p++;
    }
  }

  public void drawCenteredText(Graphics g, int y, String s)
  {
    // Text wider than the screen gets a negative x.
    drawShadowedText(g, (getWidth() - font.stringWidth(s)) / 2, y, s);
  }

  public final void updateLanguageMenu()
  {
    // Setup runs once. startupMessage is 1 while the picker is shown and goes back to 0 on
    // confirm.
    if (startupMessage == 0)
    {
      try
      {
        imgStk = new Image[3];

        imgStk[1] = Image.createImage("/1.png");
        imgStk[2] = Image.createImage("/2.png");
      }

      catch (Exception localException2) {
      }
      try {
        this.resources = new ResourceManager("lang.txt");
      }
      catch (Exception localException3) {
      }
      String[] languageCodesAndNames = this.resources.readStrings("lang");
      // The table is emptied and released before collection so the language text can take its
      // memory.
      this.resources.entries.clear();
      this.resources = null;
      System.gc();

      availableLanguages = new String[languageCodesAndNames.length];
      languageNames = new String[languageCodesAndNames.length];

      int n = 0;
      Object localObject = null;
      for (int i = 0; i < languageCodesAndNames.length; i++)

      {
        // Each entry must read "code,name". An entry without a comma makes substring throw outside
        // the try.
        int split = languageCodesAndNames[i].indexOf(",");
        availableLanguages[n] = languageCodesAndNames[i].substring(0, split);
        languageNames[n] = languageCodesAndNames[i].substring(split + 1, languageCodesAndNames[i].length());
        try
        {
          // only languages whose text file exists are kept
          new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__").append(availableLanguages[n])
            .append(".txt").toString()))
            .close();

          localObject = null;
          System.gc();
          // n only grows when the text file opens. A missing language is overwritten by the next
          // entry, so the first languageArrayLength slots are packed and the rest stay unused.
          n++;
        }
        catch (Exception localException5)
        {
        }
      }
      languageArrayLength = n;
      localObject = null;
      System.gc();

      // When save data exists, the stored language loads at once and the picker is skipped.
      if (!menuMode)
      {
        currentLanguageIndex = loadRecord(1);
        loadLanguage(currentLanguageIndex);
        drawOrder = 300;
        return;
      }
      String str1 = System.getProperty("microedition.locale");
      if (str1 != null)
      {
        // Picks the first code that the device locale starts with, so "fr-FR" matches "fr". With
        // no match it falls back to index 0.
        for (currentLanguageIndex = 0; (currentLanguageIndex < languageArrayLength) &&
          (!str1.startsWith(availableLanguages[currentLanguageIndex])); currentLanguageIndex += 1);
        if (currentLanguageIndex >= languageArrayLength)
        {
          currentLanguageIndex = 0;
        }

      }
      else
      {
        currentLanguageIndex = 0;
      }
      showDialog("OK", null);
      inputLocked = 0;
      startupMessage = 1;
    }
    if (inputLocked == 0)
    {
      int keyState = getKeyState();
      // Bits 20 and 21 confirm, and so do fire and 5. keyFire is 20, so 1 << keyFire repeats the
      // 0x100000 test.
      if (((keyState & 0x100000) != 0) || ((keyState & 1 << keyFire) != 0) || ((keyState & 1 << keyNum5) != 0) || ((keyState & 0x200000) != 0))
      {
        // inputLocked stays 1 until something else clears it, so one press moves one step.
        inputLocked = 1;
        showDialog(null, null);
        imgStk[0] = null;
        System.gc();
        loadLanguage(currentLanguageIndex);
        startupMessage = 0;
        drawOrder = 300;
      }
      else if (((keyState & 1 << keyLeft) != 0) || ((keyState & 1 << keyNum4) != 0))
      {
        inputLocked = 1;
        currentLanguageIndex -= 1;
        if (currentLanguageIndex < 0)
          currentLanguageIndex = languageArrayLength - 1;
      }
      else
      {
        // Any key other than left, 4 or a confirm key moves forward. The index wraps at both ends.
        if (keyState != 0)
        {
          inputLocked = 1;
          currentLanguageIndex += 1;
          if (currentLanguageIndex >= languageArrayLength) {
            currentLanguageIndex = 0;
          }
        }
      }
    }
    int splashH = getHeight() * 2 / 3;
    screenGraphics.setColor(0, 0, 168);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    drawLogo(screenGraphics);
    screenGraphics.setColor(255, 255, 255);
    drawCenteredText(screenGraphics, splashH, new StringBuffer().append("<< ").append(languageNames[currentLanguageIndex]).append(" >>").toString());

    repaintScreen();
  }

  public void loadLanguage(int idx)
  {
    String sCode = availableLanguages[idx];
    try
    {
      strings = null;
      msgInstructions = null;
      System.gc();
      this.resources = new ResourceManager(new StringBuffer().append("/text__").append(sCode).append(".txt").toString());
      strings = this.resources.readStrings("game");
      // The margin centres a 128-wide column. Width 240 gives m = 56 and a wrap width of 112.
      // Screens narrower than 128 wrap at width minus 16.
      int m = Math.max(0, (getWidth() - 128) / 2);
      // "\\n" is the two characters backslash and n, not a newline. It is passed to wrapText as
      // written.
      msgInstructions = wrapText(new StringBuffer().append(this.resources.readStrings("instr")[0]).append("\\n\\nMegaman\\nVersion: ").append(((MIDlet)Rock.getMidlet()).getAppProperty("MIDlet-Version")).append("\\n").append(this.resources.readStrings("instr")[1]).toString(), getWidth() - m * 2 - 16);
      // The index is saved only after every string set has loaded. Any failure skips the save.
      saveRecord(1, idx);
      this.resources.entries.clear();
      this.resources = null;
      System.gc();
    } catch (Exception localException1) {
    }
    try {
      // The "fr" images load once, as /fr0.png and /fr1.png, and are kept for later calls.
      if ((sCode.equals("fr")) && (this.imgFlags == null))
      {
        this.imgFlags = new Image[2];
        for (int i = 0; i < this.imgFlags.length; i++)
          this.imgFlags[i] = Image.createImage(new StringBuffer().append("/").append(sCode).append(i).append(".png").toString());
        return;
      }
      if (this.imgFlags != null) {
      }
    }
    catch (Exception localException2) {
    }
  }

  private final void initGame() {
    if (startupMessage == 0)
    {
      startupMessage = 1;
    }

    bossNames = new String[] {
      "CUTMAN",
      "GUTSMAN",
      "ICEMAN",
      "BOMBMAN",
      "FIREMAN",
      "ELECMAN",
      "DrWILY"
    };
    // A failure while loading data is swallowed, and loading goes on.
    try
    {
      loadGameData();
    }
    catch (Exception localException) {
    }
    drawLoadingBar();
    loadTileTable();
    drawLoadingBar();

    imgStk = loadImages("Img");

    spriteImages = new Image[8];

    drawLoadingBar();

    startupMessage = 0;
    // Loading ends on the menu screen.
    drawOrder = 0;
  }
}
