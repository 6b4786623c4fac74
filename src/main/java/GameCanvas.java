/*
 * Runs a fixed-rate game on a MIDP canvas. gameLoop paces each frame to at least 120 ms, applies
 * cheats and the boss-end timers, and dispatches on the static gameState to one screen method per
 * state: menu, stage select, intro, weapon select, pause, room slides, continue, credits and
 * others. Play and boss states fall through to tick. Almost all state is static and shared:
 * mapData holds every room's tiles, sprites holds 256 object slots whose column 6 selects a row of
 * spriteFrames, and tileFrames holds per-row flag bits tested by updateActor and updateEntity.
 * Drawing goes to an off-screen image scaled from a 128-unit logical space, and key events build
 * the bit mask that getKeyState returns.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for the whole game; playerUpdate ignores player events and commandAction only clears
 * inputLocked.
 */
public class GameCanvas extends Canvas
implements PlayerListener, CommandListener
{
  /**
   * Pixel size of the 128-unit logical square: 128, 160 or 256, chosen in gameLoop from the canvas
   * width. Every logical coordinate is converted as value * pixelScale / renderScale, so at 160 a
   * logical 8 becomes 10 pixels.
   */
  public static int pixelScale;
  /**
   * Fixed at 128, the logical width; it is the divisor in every scaling expression. The menu
   * arrows divide by pixelScale instead to turn pixels back into logical units.
   */
  public static int renderScale;
  /**
   * Pixel offsets that centre the pixelScale square on the canvas; a 176-pixel-wide canvas with
   * pixelScale 160 gets an X offset of 8.
   */
  public static int screenOffsetX;
  public static int screenOffsetY;
  /**
   * Pixel size of the play field and of each room image built by buildLevelTile: 128 by 96 logical
   * units scaled, so 160 by 120 at pixelScale 160.
   */
  public static int levelCols;
  public static int levelRows;
  /**
   * Copies of the screen offsets, used as the origin of the play field, the status bar and the
   * room slides.
   */
  public static int worldOffsetX;
  public static int worldOffsetY;
  /**
   * Offset added to every destination by drawTile, drawStageTile and paintFrame. Callers set it to
   * a screen offset before drawing a screen and back to 0 after, so tiles drawn into room images
   * stay at their own origin.
   */
  public static int drawOffsetX = 0;
  public static int drawOffsetY = 0;
  /**
   * Set by exitGame; gameLoop tests it before each frame and stops when it is true.
   */
  public static boolean exitRequested = false;
  /**
   * Advanced by each drawLoadingBar call; the bar counts 51 calls as full.
   */
  public static int loadProgress;
  /**
   * Frame pacing timestamps in milliseconds; lastTime is taken after the previous frame's sleep.
   */
  public static long currentTime = 0L;
  public static long lastTime = 0L;
  /**
   * Frame count. gameLoop steps stageEndTimer every 10 frames with it, and screens reset it so the
   * soft key bar can slide down over the first 50 frames.
   */
  public static int frameCounter = 0;
  /**
   * True when the record store is empty or record 1 cannot be read; it makes updateLanguageMenu
   * show the picker instead of loading the saved language.
   */
  public static boolean noSaveData;
  public ResourceManager resources;
  /**
   * Strings of the language file's "game" section, read by fixed index everywhere; loadLanguage
   * replaces them when the language changes.
   */
  public static String[] strings;
  public static int currentLanguageIndex = 0;
  /**
   * Number of leading entries of availableLanguages and languageNames whose text file was found;
   * language cycling wraps within it.
   */
  public static int languageArrayLength;
  public static String[] availableLanguages;
  public static String[] languageNames;
  /**
   * One Player per track number, created on first use by loadMusic and kept; track numbers must
   * stay below 24.
   */
  public Player[] players = new Player[24];
  /**
   * Last track passed to playTrack, or -1 before any. stopCurrentMusic stops this track, and the
   * pause and weapon screens restart it.
   */
  public static int cachedNowPlayingIdx = -1;
  /**
   * Object records read by loadGameData. A record starts every 8 ints, with the stage number plus
   * 1 at offset 1, the room number plus 1 at offset 2 and a frame id at offset 6. loadTileTable
   * and loadLevelObjects copy 15 ints from each start, so consecutive records overlap.
   */
  private static final int[] scratchBuffer = new int[1500];
  /**
   * Per-tick vertical steps, picked by a frame's column 12 and stepped by a counter; updateActor
   * subtracts them from Y, so positive values move up. Row 0 is the player's jump: rising uses
   * steps 0 to 7, 7+7+4+4+3+2+1+1 = 29 units, and falling adds the same steps back in reverse.
   */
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
  /**
   * Damage dealt to boss objects, one row of nine per target group and one column per weapon
   * value. updateActor uses row stageIndex in a stage's room 7, row roomIndex - 1 in stage 6, rows
   * 6, 7 and 8 for the three final-room bosses and row 9 for the final target. Kinds 518 and 519
   * use column 8. Example: a shot whose frame has column 11 = 2 removes 10 from the stage 0 boss.
   */
  public static int[][] stageTable = {{3, 1, 10, 1, 2, 3, 1, 0, 5}, {2, 1, 2, 1, 7, 2, 1, 0, 1}, {1, 2, 2, 1, 4, 1, 5, 0, 1},
      {2, 2, 2, 1, 1, 4, 2, 0, 1}, {2, 2, 2, 4, 1, 1, 1, 0, 1}, {1, 5, 4, 1, 2, 1, 1, 0, 2},
      {5, 2, 2, 2, 0, 4, 7, 0, 2}, {1, 1, 2, 1, 2, 2, 2, 0, 1}, {1, 1, 10, 1, 4, 1, 2, 0, 3},
      {1, 1, 1, 1, 1, 4, 1, 0, 1}};
  /**
   * Two ints per room and 16 per stage: the player's starting X in the room, then the Y at which
   * the entry drop in tick stops.
   */
  public static int[] roomEntries = new int[112];
  /**
   * When 1, gameLoop restarts currentMusic once if it is a looping track and clears the flag.
   */
  public static int replayMusic;
  /**
   * Current screen or phase, dispatched by gameLoop every frame. 0 runs updateMenuScreen, 20 and
   * 70 run tick, 21 pause, 50 stage select, 60 intro, 80 weapon select, 90 to 140 boss phases, 150
   * and 160 slides, 170 instructions, 200 credits, 210 continue, 290 exit, 299 language picker and
   * 300 loading.
   */
  public static int gameState = 300;
  public static int lastGameState = 300;
  /**
   * State to return to after the pause or weapon screen; a boss defeat also stores the state it
   * happened in, which gameLoop checks for 135.
   */
  public static int previousScreen;
  /**
   * Per-screen setup flag: 0 makes the current screen run its one-time setup, which sets it to 1,
   * and every transition needing a fresh setup writes 0. gameState 120 also uses 2 to mark its
   * signs as placed.
   */
  public static int screenSetupState = 0;
  /**
   * Extra lives in menu mode 1; each death there lowers it down to -1, which the continue screen
   * shows as game over.
   */
  public static int lives = 2;
  /**
   * Set to 1 once a key press has been acted on, so a held key acts once; keyReleased,
   * commandAction and clearKeyState set it back to 0.
   */
  public static int inputLocked = 0;
  /**
   * Frames left before the stage, weapon and menu cursors accept another move.
   */
  public static int inputDelay = 0;
  /**
   * Walking direction as a key bit number, 16 left and 18 right, or 0 when standing; updateActor
   * moves the player by it.
   */
  public static int walkKey;
  /**
   * 0 faces left and 1 right; it selects the sprite variants and which shot frame is fired.
   */
  public static int facing;
  /**
   * Set when a shot is fired and cleared when fire or 5 is released, so a held key fires once.
   */
  public static int fireHeld = 0;
  /**
   * Player shots counted against the fire limit: up to 3 for selectedWeapon 0 and 7, while other
   * weapons set it straight to 3 so only one is out at a time. removeObject and updateCounters
   * lower or clear it.
   */
  public static int shotCount;
  /**
   * Current stage 0 to 6 and room 0 to 7; together they select the 252-byte room at stageIndex *
   * 2016 + roomIndex * 252 in mapData.
   */
  public static int stageIndex;
  public static int roomIndex;
  /**
   * scores[0] is the running score and scores[1] the best score, kept in record 2.
   */
  public static int[] scores = new int[2];
  /**
   * Index into the player's motion table, counting up while rising and down while falling.
   */
  public static int jumpStep;
  /**
   * 0 standing, 1 rising, 2 falling, as set by tick and tryStep.
   */
  public static int jumpState;
  /**
   * Set when a jump starts and cleared when the jump key is released, so one press gives one jump.
   */
  public static int jumpHeld = 0;
  /**
   * Animation counter for updatePlayerSprite; a walk loops it so the poses at 5, 8 and 11 repeat.
   */
  public static int walkFrame;
  /**
   * Ticks of the ready message set by resetLevel; while nonzero tick only draws.
   */
  public static int readyTimer;
  /**
   * Set to 15 by each shot and counted down per tick; the shooting pose shows while nonzero and a
   * new shot needs it below 14.
   */
  public static int shootTimer = 0;
  /**
   * Set to 20 when the player is damaged and counted down per tick. Above 15 the keys are ignored
   * and the player is pushed back, and while nonzero further contact damage is skipped and the
   * player blinks.
   */
  public static int hurtTimer;
  /**
   * 20-tick counter started when a shake reaches a grounded player; above 15 it blocks input like
   * hurtTimer.
   */
  public static int shakeHurtTimer;
  /**
   * Weapon in use, 0 to 7; weapons 1 to 7 spend weaponEnergy[selectedWeapon - 1].
   */
  public static int selectedWeapon;
  /**
   * Cursor on the weapon screen, numbered like selectedWeapon.
   */
  public static int weaponCursor;
  /**
   * Frame counter reused by each screen for blinking, countdowns and the death delay; screens
   * reset it when they change.
   */
  public static int screenTimer;
  /**
   * Nonzero once the one-time actions of a death have run.
   */
  public static int deathActionsDone;
  /**
   * Steps of the boss gate closing, 0 to 6; loadLevelObjects resets it for each room.
   */
  public static int gateFill;
  /**
   * Energy of weapons 1 to 7, 0 to 20; a shot costs 2, throwing a carried sign 4, and resetEnergy
   * refills all seven.
   */
  public static int[] weaponEnergy = new int[7];
  /**
   * Bit mask over stages 0 to 6. A set bit makes that stage's room 7 hold its boss (updateStage,
   * loadLevelObjects and tick's gameState 90) and shows its portrait on stage select; a clear bit
   * shows the matching weapon. A new game sets 127, all seven bits, and rebuildScreen flips the
   * current stage's bit after its boss falls.
   */
  public static int clearedStages;
  /**
   * 1 while the player holds a sign picked up with weapon 2; the next shot throws it.
   */
  public static int carryingSign;
  /**
   * Screen shake: 0 when idle, otherwise counts 1 to 19 and returns to 0, with the room image
   * drawn 2 pixels off in alternating directions meanwhile.
   */
  public static int shakeTimer;
  /**
   * Set to 20 by a weapon 5 shot and counted down while its sparks are drawn; updateActor's melee
   * hit needs it above 0.
   */
  public static int meleeTimer;
  /**
   * Tick counter for boss intros and final-room phases; passing 21 starts the health fill and
   * passing 40 the next phase.
   */
  public static int bossState;
  /**
   * Counter after a boss falls, stepped every 10 frames by gameLoop while endingFlags[1] is 1; at
   * 3 the victory track starts and at 9 the next state is chosen.
   */
  public static int stageEndTimer;
  /**
   * Menu item last chosen; it also records the game mode, since 1 turns on lives and best-score
   * saving and 10 or 11 turn on saving the stage mask.
   */
  public static int mainMenuCursor = 0;
  /**
   * Sound filter saved as record 4: 0 allows tracks 11 and up plus 6 and 9, 1 allows tracks up to
   * 10 plus 20, 22 and 23, and 2 allows none.
   */
  public static int soundSetting = 0;
  public static int pauseTimer = 0;
  /**
   * Slot of the last weapon 1 shot, or 999. Removing that slot clears shotCount, and event 16 with
   * no transition removes it.
   */
  public static int trackedShotSlot;
  /**
   * Slot of the copy boss's last weapon 1 or 4 shot, or 999; removing it clears bossShotCount.
   */
  public static int bossTrackedShotSlot;
  public static int bossY;
  /**
   * The 25 pieces of the gameState 105 boss, a 5 by 5 grid indexed row * 5 + column: tile number,
   * position, and state (0 shown, 1 shown with the alternate tiles, 2 moving right, 3 moving
   * left).
   */
  public static int[] blockTile = new int[25];
  public static int[] blockX = new int[25];
  public static int[] blockY = new int[25];
  public static int[] blockState = new int[25];
  /**
   * [0] sweep direction, [1] health from 20, [2] sweep counter of the piece boss.
   */
  public static int[] blockBossState = new int[3];
  /**
   * 10-tick hit cooldown of the piece boss; its pieces are hidden on odd values.
   */
  public static int blockBossHitTimer;
  /**
   * Bomb boss state: [0] current segment, [1] pixels moved per tick, [3] direction, [4] ticks it
   * stays hidden after losing a segment.
   */
  public static int[] bombState = new int[5];
  /**
   * Health of the bomb boss's seven segments, 6 each after resetLevel.
   */
  public static int[] segmentHealth = new int[7];
  /**
   * Top-left X and Y of the 32 by 32 bomb.
   */
  public static int[] bombPosition = new int[2];
  /**
   * Top-left X and Y of the 16 by 16 copy boss; X is moved to 256 when it falls.
   */
  public static int[] copyBossPosition = new int[2];
  /**
   * Copy boss: [0] direction, 0 right and 1 left, [1] health, [2] tile drawn from sheet 4.
   */
  public static int[] bossSettings = new int[4];
  /**
   * Step into motionTables[0] during a copy boss hop; bossHopState is 0 idle, 1 rising and 2
   * falling.
   */
  public static int bossHopStep;
  public static int bossTicks;
  /**
   * Set to 10 by a player jump in gameState 115 and counted down per tick; at 1 the copy boss
   * starts to hop.
   */
  public static int bossHopDelay;
  public static int bossHopState;
  /**
   * Copy boss shots counted like shotCount.
   */
  public static int bossShotCount;
  public static int copyBossHitTimer;
  /**
   * Slot of the last boss object struck in stage 6 or a room 7; tick draws it blinking and
   * gameState 137 sets its health to 20.
   */
  public static int finalStageTarget;
  /**
   * 0 retries the stage, 1 goes to stage select.
   */
  public static int continueChoice = 0;
  /**
   * Bit numbers in the mask returned by getKeyState, matching mapKey: 16 left, 17 up, 18 right, 19
   * down and 20 fire come from game actions, and 0 to 11 are keys 0 to 9, * and #. keyStar and
   * keyMenu are both bit 10, the * key.
   */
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
  /**
   * Phase of stage 6 room 7, 0 to 3. Each defeat there advances it, and updateStage turns it into
   * gameState 100, 110, 120 or 130.
   */
  public static int wilyPhase;
  /**
   * 1 after a shot until both fire keys are up; the weapon screen sets it when closed with a fire
   * key so that press does not also fire.
   */
  public static int fireKeyDown = 0;
  /**
   * savedProgress[0] is the stage mask from record 3, used when the continue item is chosen.
   */
  public static int[] savedProgress = new int[2];
  /**
   * [0] is 1 during a room slide and 2 during the stage intro; [1] is 1 after a boss falls, which
   * makes gameLoop advance stageEndTimer.
   */
  public static int[] endingFlags = new int[2];
  /**
   * Credits page shown, advanced by updateCreditsScreen every 200 calls.
   */
  public static int creditsPage = 0;
  /**
   * Order in which the piece boss moves its pieces, one per 10 counter steps. Its 19 entries are
   * all below 25, and none is a piece that the hit test skips.
   */
  public static int[] shuffleOrder = {19, 14, 24, 9, 8, 3, 18, 13, 22, 17, 12, 2, 7, 16, 6, 11, 1, 21, 10};
  /**
   * Every room's tiles: 7 stages of 8 rooms, each room 14 rows of 18 bytes with a one-cell border,
   * 14112 bytes. Sign blocks, gates and the stage 6 wall change it; mapDataRestore holds the
   * decoded copy used to undo those changes.
   */
  private static byte[] mapData;
  private static byte[] mapDataRestore;
  /**
   * Solidity per tile code, indexed by a map byte masked to 0..255: 0 empty, nonzero solid. Its
   * 144 entries cover codes 0 to 143.
   */
  private static byte[] roomTiles = new byte[144];
  /**
   * Direction of the link between consecutive rooms, 7 per stage; tick reads it to start slides.
   */
  private static byte[] roomLinks = new byte[49];
  /**
   * One prebuilt image per room of the current stage, made by buildLevelTile and drawn whole as
   * the background.
   */
  private static Image[] spriteImages = new Image[8];
  /**
   * Tile sheet images, /0.png to /7.png once loaded; drawTile picks one by tileSetId.
   */
  private static Image[] tileSheets = new Image[8];
  public static Graphics screenGraphics;
  /**
   * 527 frame rows of 38 shorts from /e.d. Columns used here include 0 kind, 1 and 2 velocity, 3
   * and 4 size, 5 and 6 spawn offsets, 7 sheet, 8 and 9 the two animation tiles, 10 half the
   * animation period, 11 damage or pickup value, 12 motion table, 13 lifetime, 14 to 35 event
   * targets and ranges, and 36 a child frame.
   */
  private static short[][] spriteFrames;
  /**
   * 256 object slots of 15 ints; slot 0 is the player. Columns: 0 active, 1 and 2 stage and room,
   * 3 and 4 X and Y, 5 health, 6 frame row, 7 score value, 8 age, 9 motion step, 10 animation
   * counter, 11 owner slot or 999 for boss shots, 12 linked child, 13 hit cooldown, 14 freeze
   * ticks.
   */
  private static int[][] sprites;
  /**
   * Flag bits per frame row; for example bit 4 (16) turns on tile collision, bit 5 (32) gravity,
   * and bit 7 (128) a lifetime.
   */
  private static int[] tileFrames = new int[527];
  /**
   * Per-slot marker: 1 once the slot has spawned its child chain, -1 right after removal,
   * otherwise 0.
   */
  private static int[] tileFlags = new int[172];
  /**
   * 1 while the player is on a ladder; gravity and jumping are off then, and tryStep reports
   * grounded.
   */
  private static int onLadder;
  /**
   * Stage select cursor; 0 to 5 are the ring and 6 the centre.
   */
  private static int stageCursor = 0;
  private static int randomToggle = 0;
  private static int lastRandom = 0;
  private static Random RND = new Random();
  public static int currentMusic = 999;
  public static boolean soundEnabled = true;
  /**
   * Offsets of the screen being left ([0]) and the incoming screen ([1]) during a slide, in
   * logical units.
   */
  public static int[] slideX = new int[2];
  public static int[] slideY = new int[2];
  /**
   * Slide direction 1 to 4 while a slide runs, 0 otherwise; the room-exit checks in tick need it
   * at 0 before the fall-death test.
   */
  public static int slideDirection = 0;
  /**
   * Value shown in the boss bar: filled one step per tick during intros and copied from the struck
   * boss's health.
   */
  public static int bossHealth;
  public static MIDlet midlet;
  public static int[] collectedWeapons = new int[7];
  /**
   * Toggled by cheat A; while 1, touching objects has no effect on the player.
   */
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
  public static boolean repaintDone = true;
  public static Command menuCmdLeft = null;
  public static Command menuCmdRight = null;
  /**
   * Bit mask of the keys held, built by mapKey and returned by getKeyState.
   */
  public static int softKeyHeight;
  /**
   * Off-screen image holding the whole frame; paint copies it to the display.
   */
  private static Image backBuffer;
  // key codes of the two cheat sequences: "#00#1" and "#00#2"
  public static final int[] cheatCodeA = {35, 48, 48, 35, 49};
  /**
   * Keys of cheat A matched so far.
   */
  public static int cheatAProgress = 0;
  public static boolean cheatAActive = false;
  public static final int[] cheatCodeB = {35, 48, 48, 35, 50};
  public static int cheatBProgress = 0;
  public static boolean cheatBActive = false;


    // Column indices into sprites rows
    private static final int OBJECT_ID = 0;
    private static final int OBJECT_POS_X = 3;
    private static final int OBJECT_POS_Y = 4;
    private static final int OBJECT_IMPACT = 5;
    private static final int OBJECT_SPRITE_IN_USE = 6;
    private static final int OBJECT_LIVE = 13;

    // Column indices into spriteFrames rows
    private static final int SPRITE_WIDTH = 3;
    private static final int SPRITE_HEIGHT = 4;
    private static final int SPRITE_ALIGN = 5;
    private static final int SPRITE_ALIGNID = 6;
    private static final int SPRITE_IMAGETABLE = 7;
    private static final int SPRITE_FRAMESDATA = 8;
    private static final int SPRITE_FRAMESDATAMIRROR = 9;
    private static final int SPRITE_BBOX = 10;

    /**
     * Tile codes compared against raw map bytes and spriteFrames column 0.
     */
    private static final int BLOCK_REC = 26;
    private static final int BLOCK_REC_ENNEMY = 73;
    private static final int BLOCK_LADDER = 88;
    private static final int BLOCK_SIGN_LADDER = 28;

    /**
     * spriteFrames rows used for player shots; facing 0 picks Left and facing 1 picks Right.
     */
    private static final int PLAYABLE_Right_FIRE_01 = 9;
    private static final int PLAYABLE_Left_FIRE_01 = 10;
    private static final int PLAYABLE_Right_FIRE_02 = 11;
    private static final int PLAYABLE_Left_FIRE_02 = 13;
    private static final int PLAYABLE_Right_FIRE_03 = 15;
    private static final int PLAYABLE_Left_FIRE_03 = 16;
    private static final int PLAYABLE_Right_FIRE_04 = 18;
    private static final int PLAYABLE_Left_FIRE_04 = 17;
    private static final int PLAYABLE_Right_FIRE_05 = 20;
    private static final int PLAYABLE_Left_FIRE_05 = 21;
    private static final int PLAYABLE_Right_FIRE_06 = 22;
    private static final int PLAYABLE_Left_FIRE_06 = 23;
    private static final int PLAYABLE_DeployableShield_FIRE = 29;
    private static final int PLAYABLE_Right_FIRE_08 = 525;
    private static final int PLAYABLE_Left_FIRE_08 = 524;

  /**
   * Stores the MIDlet; all setup waits for gameLoop.
   */
  public GameCanvas(MIDlet paramMIDlet)
  {
    midlet = paramMIDlet;
  }

  /**
   * Runs on the caller's thread until exitRequested: sets up scaling and saved settings once, then
   * each frame paces time, applies cheats and boss-end timers, and hands control to the method for
   * gameState. Exceptions from tick are caught so one failing frame does not end the loop.
   */
  public final void gameLoop()
  {
    try
    {
      Thread.sleep(100L);
    } catch (Exception localException1) {
    }
    // Font.getFont(64, 0, 8) is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL.
    font = Font.getFont(64, 0, 8);
    screenGraphics = getBackBufferGraphics();
    screenGraphics.setFont(font);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    repaintScreen();

    // Example: a 176 by 208 canvas gives pixelScale 160, offsets 8 and 24, and a 160 by 120 play
    // field.
    pixelScale = 128;
    renderScale = 128;
    if (getWidth() >= 160) pixelScale = 160;
    if (getWidth() > 256) pixelScale = 256;

    screenOffsetX = (getWidth() - pixelScale) / 2;
    screenOffsetY = (getHeight() - pixelScale) / 2;
    levelCols = 128 * pixelScale / renderScale;
    levelRows = 96 * pixelScale / renderScale;
    worldOffsetX = screenOffsetX;
    worldOffsetY = screenOffsetY;
    // Saved settings load before the loop; loadRecord creates a missing record with its default.
    noSaveData = hasNoSaveData();

    soundSetting = loadRecord(4);
    scores[1] = loadRecord(2);
    savedProgress[0] = loadRecord(3);

    // Play starts at the language picker, which hands over to loading at 300.
    gameState = 299;
    lastGameState = gameState;

    while (!exitRequested)
    {
      currentTime = System.currentTimeMillis();
      // Frames are paced to at least 120 ms. A frame read 50 ms after the last one sleeps the
      // other 70 ms. lastTime keeps the time read after the sleep.
      if (currentTime < 120L + lastTime)
      {
        try
        {
          sleepMillis(lastTime + 120L - currentTime);
        } catch (Exception localException2) {
        }
      }
      lastTime = System.currentTimeMillis();
      frameCounter++;

      // A completed cheat A toggles cheatToggle, which makes updateActor skip contact effects, and
      // clears the score.
      if (cheatAActive)
      {
        cheatToggle = 1 - cheatToggle;
        scores[0] = 0;
        resetCheatA();
      }

      // Cheat B flips the current stage's bit, so its room 7 changes between boss and no boss,
      // clears the score and restarts the level.
      if (cheatBActive)
      {
        clearedStages ^= 1 << stageIndex;
        scores[0] = 0;
        resetLevel();
        resetCheatB();
      }

      if (gameState != lastGameState)
      {
        lastGameState = gameState;
      }

      // While endingFlags[1] is 1 stageEndTimer advances every 10 frames, so reaching 9 takes
      // about 90 frames.
      if (endingFlags[1] == 1 && frameCounter % 10 == 0)
      {
        stageEndTimer++;
      }

      // Only looping tracks are replayed; 999 means nothing is playing.
      if (replayMusic == 1)
      {
        if (currentMusic > 10 && currentMusic != 21 && currentMusic != 999)
        {
          playMusic(currentMusic);
        }
        replayMusic = 0;
      }

      // A continue skips the board painting at the bottom of the loop. Only the cases that break
      // reach tick.
      switch (gameState)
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
        updatePauseScreen();
        continue;
      case 50:
        updateStageSelect();
        continue;
      case 60:
        paintStageIntro();
        continue;
      case 80:
        // The screen offset holds only while the weapon select draws, then goes back to zero.
        drawOffsetX = screenOffsetX;
        drawOffsetY = screenOffsetY;
        updateWeaponSelect();
        drawOffsetX = 0;
        drawOffsetY = 0;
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
        // Defeat handling runs only in states where a boss can fall and only once bossHealth is 0.
        if (bossHealth == 0 && (gameState == 140 || gameState == 105 || gameState == 115 || gameState == 125 || gameState == 135))
        {
          // A defeat reached from 135 switches at once to 136 and stops the end timer by clearing
          // endingFlags[1].
          if (previousScreen == 135)
          {
            gameState = 136;
            bossState = 0;
            endingFlags[1] = 0;
          }
          // At step 3 the victory track 21 starts, except in stage 6 before the last phase, where
          // the timer jumps to 9 so the next phase starts without it.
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
          // At step 9 the defeat is finished: phases 105, 115 and 125 move on to the next
          // final-room phase, and 140 leaves the boss room.
          if (stageEndTimer >= 9)
          {
            endingFlags[1] = 0;
            screenSetupState = 0;
            stageEndTimer = 0;
            bossState = 0;
            switch (gameState)
            {
            case 105:
              wilyPhase = 1;
              resetPlayerState();
              gameState = 110;
              continue;
            case 115:
              wilyPhase = 2;
              resetPlayerState();
              gameState = 120;
              continue;
            case 125:
              wilyPhase = 3;
              resetPlayerState();
              gameState = 130;
              // restore the map from its untouched copy
              for (int i = 0; i < mapData.length; i++)
              {
                mapData[i] = mapDataRestore[i];
              }
              carryingSign = 0;
              // Objects for the last phase load only now, since loadLevelObjects skips stage 6
              // room 7 unless gameState is 130.
              loadLevelObjects();
              continue;
            case 140:
              gameState = 50;
              inputDelay = 3;
              inputLocked = 0;
              // In stage 6 a defeat outside room 7 rewrites rows 5 to 8 of column 15, pixel X 112
              // and Y 32 to 56, in both mapData and the back buffer, drops four pickups at Y 72
              // and resumes play in gameState 20.
              if (stageIndex == 6)
              {
                if (roomIndex != 7)
                {
                  gameState = 20;
                  Graphics g = getBackBufferGraphics();
                  drawTile(g, 0, 8, 8, 112, 32, 137);
                  drawTile(g, 0, 8, 8, 112, 40, 107);
                  drawTile(g, 0, 8, 8, 112, 48, 107);
                  drawTile(g, 0, 8, 8, 112, 56, 107);
                  mapData[stageIndex * 2016 + roomIndex * 252 + 90 + 15] = -119;
                  mapData[stageIndex * 2016 + roomIndex * 252 + 108 + 15] = 107;
                  mapData[stageIndex * 2016 + roomIndex * 252 + 126 + 15] = 107;
                  mapData[stageIndex * 2016 + roomIndex * 252 + 144 + 15] = 107;
                  // nextRandom(3) yields 0 to 3, so each pickup is type 520 to 523.
                  spawnObject(64, 72, 520 + nextRandom(3));
                  spawnObject(72, 72, 520 + nextRandom(3));
                  spawnObject(80, 72, 520 + nextRandom(3));
                  spawnObject(88, 72, 520 + nextRandom(3));
                  playMusic(17);
                  continue;
                }
                if (wilyPhase == 3)
                {
                  gameState = 200;
                }
                continue;
              }
              // Any other defeat: gameState is already 50, and rebuildScreen flips the stage bit
              // and saves.
              rebuildScreen(0);
              continue;
            default:
              continue;
            }
          }
        }
        break;
      case 150:
        // Slides clip to the play field so the two room images do not spill into the margins.
        applyClip(screenGraphics);
        drawOffsetX = worldOffsetX;
        drawOffsetY = worldOffsetY;
        slideForward();
        drawOffsetX = 0;
        drawOffsetY = 0;
        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        continue;
      case 160:
        applyClip(screenGraphics);
        drawOffsetX = worldOffsetX;
        drawOffsetY = worldOffsetY;
        slideBackward();
        drawOffsetX = 0;
        drawOffsetY = 0;
        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        continue;
      case 170:
        updateInstructionsScreen();
        continue;
      case 200:
        updateCreditsScreen();
        continue;
      case 210:
        paintContinueScreen();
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

      // Play states reach tick with the play field origin as draw offset, cleared again
      // afterwards.
      drawOffsetX = worldOffsetX;
      drawOffsetY = worldOffsetY;
      try
      {
        tick();
      }
      catch (Exception localException3)
      {
      }
      drawOffsetX = 0;
      drawOffsetY = 0;
    }
  }

  /**
   * Resets the player, timers and all boss structures for a fresh attempt at the current room;
   * called on stage start, on retry, on leaving the credits and by cheat B.
   */
  public static void resetLevel()
  {
    readyTimer = 30;
    onLadder = 0;
    screenTimer = 0;
    screenSetupState = 0;
    deathActionsDone = 0;
    bossHealth = 0;
    selectedWeapon = 0;
    jumpState = 0;
    jumpStep = 0;
    walkFrame = 0;
    shakeTimer = 0;
    meleeTimer = 0;
    hurtTimer = 0;
    trackedShotSlot = 0;
    carryingSign = 0;

    // roomEntries holds two entries per room and 16 per stage, so its 112 cells cover stages 0 to
    // 6.
    sprites[0][3] = roomEntries[stageIndex * 16 + roomIndex * 2];
    // The player starts 16 above the top edge with 20 health; tick's gameState 70 branch drops it
    // 8 per tick to the room's entry Y.
    sprites[0][4] = -16;
    sprites[0][5] = 20;

    // The 25 pieces start off the left edge at X -8, rows at Y 40 to 72, tiles 15 apart per row:
    // row 1, column 2 gets tile 27 at Y 48.
    for (int i = 0; i < 5; i++) {
      for (int a = 0; a < 5; a++) {
        blockX[(i * 5 + a)] = -8;
        blockY[(i * 5 + a)] = (40 + i * 8);
        blockTile[(i * 5 + a)] = (i * 15 + a + 10);
        blockState[(i * 5 + a)] = 0;
      }
    }

    // Piece boss: sweep rising, 20 health, counter 0.
    blockBossState[0] = 0;
    blockBossState[1] = 20;
    blockBossState[2] = 0;

    copyBossPosition[0] = 70;
    copyBossPosition[1] = 64;

    // Copy boss: facing left (1), 20 health, tile 15, at (70, 64).
    bossSettings[0] = 1;
    bossSettings[1] = 20;
    bossSettings[2] = 15;

    bossHopState = 0;
    bossHopStep = 0;
    bossTicks = 0;
    bossHopDelay = 0;
    bossShotCount = 0;

    // Bomb: segment 0, 2 pixels per tick, moving right (direction 3), top-left at (0, 0).
    bombState[0] = 0;
    bombState[1] = 2;
    bombState[2] = 0;
    bombState[3] = 3;

    bombPosition[0] = 0;
    bombPosition[1] = 0;

    segmentHealth[0] = 6;
    segmentHealth[1] = 6;
    segmentHealth[2] = 6;
    segmentHealth[3] = 6;
    segmentHealth[4] = 6;
    segmentHealth[5] = 6;
    segmentHealth[6] = 6;
  }

  /**
   * Fills all seven weapon gauges to 20, the cap that pickups also respect.
   */
  public static void resetEnergy() {
    weaponEnergy[0] = 20;
    weaponEnergy[1] = 20;
    weaponEnergy[2] = 20;
    weaponEnergy[3] = 20;
    weaponEnergy[4] = 20;
    weaponEnergy[5] = 20;
    weaponEnergy[6] = 20;
  }

  /**
   * Puts the player at X 0, Y 64, standing, between final-room phases.
   */
  public static void resetPlayerState() {
    sprites[0][3] = 0;
    sprites[0][4] = 64;
    walkKey = 0;
    walkFrame = 0;
    // The player row's tile is reset to 0 and then shifted by applyWeaponSprite to the weapon's
    // sprite set.
    spriteFrames[sprites[0][6]][8] = 0;

    applyWeaponSprite();
  }

  // replaces the 2x2 block of tiles at the given position with its converted tile
  public static void convertTileAt(int x, int y)
  {
    int num = 0;

    // The cell read is under the block's top-left; the +8 adds the map's border cell, so X 16, Y
    // 24 reads column 3 of row 4.
    byte tile = mapData[((stageIndex * 2016) + (roomIndex * 252) + (((y + 8) / 8) * 18) + ((x + 8) / 8))];

    // Only five tile codes have a converted form; any other tile leaves the map untouched, and
    // removeObject maps the converted codes back.
    if (tile == 6) { num = -117; }

    if (tile == 31) { num = -116; }

    if (tile == 66) { num = -115; }

    if (tile == 107) { num = -114; }

    if (tile == 95) { num = -113; }

    // All four cells of the 2x2 block get the same converted code.
    if (num != 0)
    {
      mapData[((stageIndex * 2016) + (roomIndex * 252) + (((y + 8) / 8) * 18) + ((x + 8) / 8))] = ((byte)num);
      mapData[((stageIndex * 2016) + (roomIndex * 252) + (((y + 8) / 8) * 18) + ((x + 16) / 8))] = ((byte)num);
      mapData[((stageIndex * 2016) + (roomIndex * 252) + (((y + 16) / 8) * 18) + ((x + 8) / 8))] = ((byte)num);
      mapData[((stageIndex * 2016) + (roomIndex * 252) + (((y + 16) / 8) * 18) + ((x + 16) / 8))] = ((byte)num);
    }
  }

  /**
   * Places a new active object of frame row type at (x, y) in the first free slot, with health,
   * age, motion and cooldown cleared.
   */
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

    // A sign block (28) also converts the 2x2 map cells under it; removeObject restores them when
    // it goes.
    if (type == 28)
      convertTileAt(x, y);
  }

  /**
   * White text over a black copy offset right, down and diagonally by one pixel, so it reads on
   * any background.
   */
  public void drawShadowedText(Graphics g, int x, int y, String s)
  {
    g.setColor(0, 0, 0);
    drawTextAt(g, s, x + 1, y + 1);
    drawTextAt(g, s, x, y + 1);
    drawTextAt(g, s, x + 1, y);
    g.setColor(255, 255, 255);
    drawTextAt(g, s, x, y);
  }

  public void drawTitleMessage(Graphics g, String s1, String s2, String s3)
  {
    int offset = 17;

    int x = screenOffsetX + 12 * pixelScale / renderScale;
    int y = screenOffsetY + 65 * pixelScale / renderScale;

    g.setColor(255, 255, 255);
    drawTextAt(g, s1, x, y + 1);
    drawTextAt(g, s1, x + 1, y + 1);
    drawTextAt(g, s1, x + 1, y);
    drawTextAt(g, s1, x + 1, y - 1);
    drawTextAt(g, s1, x, y - 1);
    drawTextAt(g, s1, x - 1, y - 1);
    drawTextAt(g, s1, x - 1, y);
    drawTextAt(g, s1, x - 1, y + 1);
    g.setColor(255, 0, 0);
    drawTextAt(g, s1, x, y);

    drawShadowedText(g, x, y + offset, s2);
    drawShadowedText(g, x, y + 2 * offset, s3);
  }

  /**
   * Draws s with sheet 6's 8x8 glyph tiles: a character's index in f is its tile number, so 'A' at
   * index 11 uses tile 11. Characters not in f leave an 8-unit gap.
   */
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

  /**
   * Centres on the full canvas width using the current font.
   */
  public void drawCenteredText(Graphics g, int y, String s)
  {
    drawShadowedText(g, (getWidth() - font.stringWidth(s)) / 2, y, s);
  }

  /**
   * Language picker: on its first call reads the language list and keeps only languages whose text
   * file exists; then either loads the saved language and leaves, or shows the names and cycles
   * them with keys until confirmed.
   */
  public final void updateLanguageMenu()
  {
    // Setup runs once. screenSetupState is 1 while the picker is shown and goes back to 0 on
    // confirm.
    if (screenSetupState == 0)
    {
      try
      {
        // Only sheets 1 and 2 are loaded here, for drawBackground.
        tileSheets = new Image[3];

        tileSheets[1] = Image.createImage("/1.png");
        tileSheets[2] = Image.createImage("/2.png");
      }

      catch (Exception localException2) {
      }
      try {
        this.resources = new ResourceManager("lang.txt");
      }
      catch (Exception localException3) {
      }
      // Each "lang" entry is a code, a comma and a display name; the reader is dropped once the
      // list is read.
      String[] languageCodesAndNames = this.resources.readStrings("lang");
      this.resources.entries.clear();
      this.resources = null;
      System.gc();

      availableLanguages = new String[languageCodesAndNames.length];
      languageNames = new String[languageCodesAndNames.length];

      int n = 0;
      Object localObject = null;
      // n counts kept languages: every entry is written into slot n and n advances only when its
      // text file opened, so a missing file's entry is overwritten by the next and kept entries
      // end up packed at the front.
      for (int i = 0; i < languageCodesAndNames.length; i++)

      {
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
          n++;
        }
        catch (Exception localException5)
        {
        }
      }
      languageArrayLength = n;
      localObject = null;
      System.gc();

      // With saved data the picker is skipped: the language from record 1 loads and loading
      // starts.
      if (!noSaveData)
      {
        currentLanguageIndex = loadRecord(1);
        loadLanguage(currentLanguageIndex);
        gameState = 300;
        return;
      }
      // Otherwise the first language whose code prefixes the device locale is preselected, such as
      // "fr" for a locale "fr-FR"; with no match or no locale it is entry 0.
      String str1 = System.getProperty("microedition.locale");
      if (str1 != null)
      {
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
      screenSetupState = 1;
    }
    // Confirm keys are the fire bit, the 5 key and the left soft key; left or 4 steps back, and
    // any other key steps forward, wrapping within languageArrayLength.
    if (inputLocked == 0)
    {
      int keyState = getKeyState();
      if (((keyState & 0x100000) != 0) || ((keyState & 1 << keyFire) != 0) || ((keyState & 1 << keyNum5) != 0) || ((keyState & 0x200000) != 0))
      {
        inputLocked = 1;
        showDialog(null, null);
        tileSheets[0] = null;
        System.gc();
        loadLanguage(currentLanguageIndex);
        screenSetupState = 0;
        gameState = 300;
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
    // The chosen name is drawn two thirds down, over the backdrop from drawBackground.
    int splashH = getHeight() * 2 / 3;
    screenGraphics.setColor(0, 0, 168);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    drawBackground(screenGraphics);
    screenGraphics.setColor(255, 255, 255);
    drawCenteredText(screenGraphics, splashH, new StringBuffer().append("<< ").append(languageNames[currentLanguageIndex]).append(" >>").toString());

    repaintScreen();
  }

  /**
   * Loads the strings and instruction text of language idx, wraps the instructions for the screen
   * and saves idx as record 1; French also loads two images once.
   */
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
      // Wrap width is the canvas width minus twice the centring margin and 16; a 176-pixel canvas
      // gives margin 24 and width 112.
      int m = Math.max(0, (getWidth() - 128) / 2);
      // The literal backslash-n pairs in the built text are the line breaks wrapText honours.
      msgInstructions = wrapText(new StringBuffer().append(this.resources.readStrings("instr")[0]).append("\\n\\nMegaman\\nVersion: ").append(((MIDlet)Rock.getMidlet()).getAppProperty("MIDlet-Version")).append("\\n").append(this.resources.readStrings("instr")[1]).toString(), getWidth() - m * 2 - 16);
      saveRecord(1, idx);
      this.resources.entries.clear();
      this.resources = null;
      System.gc();
    } catch (Exception localException1) {
    }
    try {
      // /fr0.png and /fr1.png replace the tile text on stage select and the ready message when the
      // language code is "fr".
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

  /**
   * Loading screen: reads data.bin, the frame table and the tile sheets, drawing the progress bar
   * between steps, then opens the menu. It runs from gameState 300 and completes in one call.
   */
  private final void initGame() {
    if (screenSetupState == 0)
    {
      screenSetupState = 1;
    }

    // Display names by stage number, drawn on stage select and the intro.
    bossNames = new String[] {
      "CUTMAN",
      "GUTSMAN",
      "ICEMAN",
      "BOMBMAN",
      "FIREMAN",
      "ELECMAN",
      "DrWILY"
    };
    try
    {
      loadGameData();
    }
    catch (Exception localException) {
    }
    drawLoadingBar();
    loadTileTable();
    drawLoadingBar();

    // loadImages replaces tileSheets, the two picker sheets included, with /0.png to /7.png.
    tileSheets = loadImages("Img");

    spriteImages = new Image[8];

    drawLoadingBar();

    screenSetupState = 0;
    gameState = 0;
  }


    /**
     * Paints the loading screen with the bar filled to loadProgress / 51 of its width and advances
     * loadProgress, so each call is one step. A 176-pixel canvas gives a 138-pixel bar, and step
     * 10 fills 27 pixels.
     */
    public void drawLoadingBar() {
        screenGraphics.setColor(0x0000);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        final int top = getHeight() / 2 - 26;
        final int barWidth = getWidth() / 2 + 50;
        final int left = (getWidth() - barWidth) / 2;

        final int progress = Math.min(loadProgress++, 51);
        screenGraphics.setColor(0xFF, 0xFF, 0xFF);
        drawCenteredText(screenGraphics, top + 16, strings[0]);
        screenGraphics.drawRect(left - 2, top + 38, barWidth + 2, 15);
        screenGraphics.setColor(0x0000);
        screenGraphics.fillRect(left - 1, top + 39, barWidth + 1, 14);
        // Colour runs from (0, 0, 200) at step 0 to (255, 255, 251) at step 51.
        screenGraphics.setColor(progress * 5, progress * 5, 200 + progress);

        screenGraphics.fillRect(left, top + 40, progress * barWidth / 51, 12);

        repaintScreen();
        Thread.yield();
    }

    /**
     * Drops the current sheets, then loads /0.png to /7.png in order; a sheet that fails to load
     * stays null, which drawImageAt skips.
     */
    public Image[] loadImages(String name)
    {
        if (tileSheets != null)
            for (int i = 0; i < tileSheets.length; i++)
                tileSheets[i] = null;
        System.gc();
        Image[] imgs = new Image[8];
        for (int i = 0; i < imgs.length; i++)
        {
            try
            {
                imgs[i] = Image.createImage("/" + i + ".png");
            }
            catch (Exception ex)
            {
            }
            drawLoadingBar();
        }
        return imgs;
    }

    /**
     * Called when a boss stage ends: clears the screen, flips the current stage's bit unless on
     * the credits screen, saves the best score, and in the modes started from items 10 and 11
     * saves the mask as record 3 and as savedProgress[0].
     */
    public void rebuildScreen(final int index)
    {
        int mode = 0;
        setSoftKeyLabel(0, null);
        System.gc();
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        screenGraphics.setColor(0xFF, 0xFF, 0xFF);
        // XOR flips the bit, so a second call for the same stage would set it again.
        if (gameState != 200)
            clearedStages ^= 1 << stageIndex;
        updateBestScore();
        if (mainMenuCursor == 10 || mainMenuCursor == 11)
        {
            saveRecord(3, clearedStages);
            savedProgress[0] = clearedStages;
        }
        System.gc();
        if (mode == 1)
        {
            mapData = new byte[14112];
            for (int i = 0; i < mapData.length; ++i)
            {
                mapData[i] = mapDataRestore[i];
            }
            sprites = new int[256][14];
            loadTileTable();
            return;
        }
    }

    /**
     * Reads the frame table from /e.d and builds the initial object slots from scratchBuffer, so
     * loadGameData must have filled scratchBuffer first.
     */
    public void loadTileTable()
    {
        int frameIndex = 0;
        this.drawLoadingBar();

        try
        {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/e.d"));
            // Rows are 38 wide but 37 shorts are read per frame, so column 37 stays 0.
            spriteFrames = new short[527][38];

            for (int frame = 0; frame < 527; ++frame)
            {
                for (int field = 0; field < 37; ++field)
                {
                    spriteFrames[frame][field] = stream.readShort();
                }
            }

            stream.close();
            stream = null;
            System.gc();
        }
        catch (Exception ex)
        {
        }

        this.drawLoadingBar();
        // Slot 0 gets the first 15 ints of scratchBuffer, the player's record.
        sprites = new int[256][15];

        int objIndex;
        for (objIndex = 0; objIndex < 15; ++objIndex)
        {
            sprites[0][objIndex] = scratchBuffer[objIndex];
        }

        this.drawLoadingBar();

        // Records start 8 ints apart in scratchBuffer, and field 6 is rewritten from a frame id into
        // a spriteFrames row.
        nextObject:
        for (objIndex = 1; objIndex <= 172; ++objIndex)
        {
            for (int field = 0; field < 15; ++field)
            {
                sprites[objIndex][field] = scratchBuffer[objIndex * 8 + field];
            }

            // replace the object's frame id by its row in the frame table
            do
            {
                if (spriteFrames[frameIndex][0] == scratchBuffer[objIndex * 8 + 6])
                {
                    sprites[objIndex][6] = frameIndex;
                    continue nextObject;
                }

                // frameIndex is not reset between objects, so each search resumes at the previous
                // match; records must list frame ids in table order, and an id not found before
                // row 527 ends the method there.
                ++frameIndex;
            }
            while (frameIndex != 527);

            return;
        }

        this.drawLoadingBar();
    }

    /**
     * Loads all objects on current screen
     */
    public static void loadLevelObjects()
    {
        // Clears slots 1 to 171 and fills them, from slot 1 up, with every scratchBuffer record of
        // the current stage and room. Stage and room are stored 1-based, so stage 2 room 3 matches
        // records holding 3 and 4. Slots 172 to 255 keep their contents.
        int slot;
        for (slot = 1; slot < 172; ++slot)
        {
            sprites[slot][0] = 0;
            sprites[slot][13] = 0;
            sprites[slot][14] = 0;
        }

        for (slot = 0; slot < 172; ++slot)
        {
            tileFlags[slot] = 0;
        }

        slot = 1;
        // Stage 6 room 7 gets no objects except in gameState 130, its last phase.
        if (stageIndex == 6 && roomIndex == 7 && gameState != 130)
        {
        }
        else
        {
            for (int entry = 1; entry < 173; ++entry)
            {
                tileFlags[slot] = 0;
                if (roomIndex + 1 == scratchBuffer[entry * 8 + 2]
                        && stageIndex + 1 == scratchBuffer[entry * 8 + 1])
                {
                    sprites[slot][0] = 0;

                    for (int field = 0; field < 15; ++field)
                    {
                        sprites[slot][field] = scratchBuffer[entry * 8 + field];
                    }

                    sprites[slot][13] = 0;
                    sprites[slot][10] = 0;
                    sprites[slot][11] = 0;
                    sprites[slot][12] = 0;
                    sprites[slot][14] = 0;
                    // Sign blocks convert their map cells only in a stage whose bit is set, or in
                    // stage 6.
                    if (sprites[slot][6] == 28
                            && ((clearedStages & 1 << stageIndex) == 1 << stageIndex || stageIndex == 6))
                    {
                        convertTileAt(sprites[slot][3], sprites[slot][4]);
                    }

                    int worldBit;
                    if (roomIndex == 7)
                    {
                        if ((clearedStages & (worldBit = 1 << stageIndex)) == worldBit || stageIndex == 6)
                        {
                            sprites[slot][0] = 1;
                        }
                        else
                        {
                            sprites[slot][0] = 0;
                        }
                    }
                    else
                    {
                        sprites[slot][0] = 1;
                    }

                    ++slot;
                }
            }
        }

        // Gate and shot counters start over with each room.
        gateFill = 0;
        shotCount = 0;
        System.gc();
    }

    /**
     * Filters a track through soundSetting, then plays it: setting 2 plays nothing, 0 skips tracks
     * below 11 except 6 and 9, and 1 skips tracks above 10 except 20, 22 and 23. Tracks 11 and up
     * loop, except 20 and 21, which like the lower numbers play once. Example: track 12 loops
     * under setting 0 and is dropped under setting 1.
     */
    public void playMusic(final int track)
    {
        if (soundSetting == 2) { return; }
        if (soundSetting == 0 && track < 11 && track != 6 && track != 9)
            { return; }
        if (soundSetting == 1 && (track) > 10 && (track != 20) && (track != 22) && (track != 23))
            { return; }
        if ((track) >= 11 && track != 20 && track != 21)
            playTrack(track, true);
        else
            playTrack(track, false);
        // currentMusic changes only when a track passes the filter.
        currentMusic = track;
    }

    /**
     * Stops the playing track and sets currentMusic to 999, which gameLoop's replay check ignores;
     * under setting 2 nothing changes.
     */
    public void stopMusic()
    {
        if (soundSetting == 2) { return; }
        stopCurrentMusic();
        currentMusic = 999;
    }

    /**
     * Returns a random int ANDed with mask: 3 gives 0 to 3, 1 gives 0 or 1, 4 gives 0 or 4, and 5
     * gives 0, 1, 4 or 5, each one time in four.
     */
    public static int nextRandom(int mask) { int value = RND.nextInt() & mask; if (lastRandom != value) randomToggle ^= 1; lastRandom = value; return value; }

    /**
     * Draws the 16-unit bar under the play field: player health, boss health when a boss is
     * present, the selected weapon's energy, and the row of weapon icons with a frame round the
     * selected one.
     */
    public void drawStatusBar()
    {
        int carry = 0;
        // When scaled up, the fills start one pixel further left to line up inside the scaled
        // 42-unit boxes.
        if (pixelScale > renderScale)
            carry = 1;
        screenGraphics.setColor(132, 132, 132);
        // All status bar coordinates are in a 128-wide logical space, scaled by pixelScale /
        // renderScale and then shifted by the play-field offset.
        screenGraphics.fillRect(0 * pixelScale / renderScale + worldOffsetX, 96 * pixelScale / renderScale + worldOffsetY, 128 * pixelScale / renderScale, 16 * pixelScale / renderScale);// backing
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(7 * pixelScale / renderScale + worldOffsetX, 97 * pixelScale / renderScale + worldOffsetY, 42 * pixelScale / renderScale, 6 * pixelScale / renderScale);
        // The boss box appears in room 7 of a stage whose bit is set and in stage 6 beyond room 0.
        if (roomIndex == 7 && (clearedStages & 1 << stageIndex) == 1 << stageIndex || stageIndex == 6 && roomIndex != 0)
            screenGraphics.fillRect(67 * pixelScale / renderScale + worldOffsetX, 97 * pixelScale / renderScale + worldOffsetY, 42 * pixelScale / renderScale, 6 * pixelScale / renderScale);
        screenGraphics.fillRect(0 * pixelScale / renderScale + worldOffsetX, 112
   * pixelScale / renderScale + worldOffsetY, 128 * pixelScale / renderScale * pixelScale / renderScale, 16 * pixelScale / renderScale);
        screenGraphics.setColor(0xFF, 0xFF, 0xFF);
        // Each health point is 2 units, so 20 health fills 40 units of the 42-unit box; negative
        // health is written back as 0.
        if (sprites[0][5] < 0)
            sprites[0][5] = 0;
        screenGraphics.fillRect(
            8 * pixelScale / renderScale + worldOffsetX - carry,
            98 * pixelScale / renderScale + worldOffsetY,
            (sprites[0][5] * 2) * pixelScale / renderScale,
            4 * pixelScale / renderScale);// hp
        if (roomIndex == 7 && (clearedStages & 1 << stageIndex) == 1 << stageIndex || stageIndex == 6 && roomIndex != 0)
        {
            screenGraphics.setColor(0, 255, 0);
            if (bossHealth < 0)
                bossHealth = 0;
            screenGraphics.fillRect(68 * pixelScale / renderScale + worldOffsetX, 98 * pixelScale / renderScale + worldOffsetY, (bossHealth * 2) * pixelScale / renderScale, 4 * pixelScale / renderScale);// boss hp
        }
        if (selectedWeapon != 0)
        {
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(7 * pixelScale / renderScale + worldOffsetX, 105 * pixelScale / renderScale + worldOffsetY, 42
  * pixelScale / renderScale, 6 * pixelScale / renderScale);
            if (selectedWeapon == 1)
                screenGraphics.setColor(115, 115, 115);
            if (selectedWeapon == 2)
                screenGraphics.setColor(255, 178, 9);
            if (selectedWeapon == 3)
                screenGraphics.setColor(33, 57, 239);
            if (selectedWeapon == 4)
                screenGraphics.setColor(0, 148, 0);
            if (selectedWeapon == 5)
                screenGraphics.setColor(222, 41, 0);
            if (selectedWeapon == 6)
                screenGraphics.setColor(255, 255, 0);
            if (selectedWeapon == 7)
                screenGraphics.setColor(0, 255, 220);
            screenGraphics.fillRect(8 * pixelScale / renderScale + worldOffsetX - carry, 106 * pixelScale / renderScale + worldOffsetY, weaponEnergy[selectedWeapon - 1] * 2 * pixelScale / renderScale, 4 * pixelScale / renderScale);
        }
        // Icons sit 14 units apart from X 12, and the frame at 10 + selectedWeapon * 14 encloses
        // icon selectedWeapon: X 38 for weapon 2 around the icon at 40.
        drawTile(screenGraphics, 6, 8, 8, 12, 116, 67);
        // The icon for world k + 1 is drawn only while bit k of clearedStages is clear.
        if ((clearedStages & 1) != 1)
            drawTile(screenGraphics, 6, 8, 8, 26, 116, 68);
        if ((clearedStages & 2) != 2)
            drawTile(screenGraphics, 6, 8, 8, 40, 116, 69);
        if ((clearedStages & 4) != 4)
            drawTile(screenGraphics, 6, 8, 8, 54, 116, 70);
        if ((clearedStages & 8) != 8)
            drawTile(screenGraphics, 6, 8, 8, 68, 116, 71);
        if ((clearedStages & 16) != 16)
            drawTile(screenGraphics, 6, 8, 8, 82, 116, 72);
        if ((clearedStages & 32) != 32)
            drawTile(screenGraphics, 6, 8, 8, 96, 116, 73);
        if ((clearedStages & 64) != 64)
            drawTile(screenGraphics, 6, 8, 8, 110, 116, 79);
        screenGraphics.setColor(222, 41, 0);
        screenGraphics.drawRect((10 + selectedWeapon * 14) * pixelScale / renderScale + worldOffsetX, 114 * pixelScale / renderScale + worldOffsetY, 11
  * pixelScale / renderScale, 11 * pixelScale / renderScale);
    }

    /**
     * Returns the first slot from 1 whose column 0 is not 1, or -1 when slots 1 to 255 are all
     * active; slot 0 is never returned.
     */
    public int findFreeObjectSlot()
    {
        int slot = 1;

        do
        {
            if (sprites[slot][0] != 1)
            {
                return slot;
            }

            ++slot;
        }
        while (slot != 256);

        return -1;
    }

    /**
     * Renders room index of the current stage into spriteImages[index] at play-field size: a stage
     * colour fill, then 16 by 12 tiles from sheet 0.
     */
    public void buildLevelTile(int index)
    {
        // Offsets are cleared because the room image has its own origin.
        drawOffsetX = 0;
        drawOffsetY = 0;

        if (spriteImages == null)
        {
            spriteImages = new Image[8];
        }

        if (spriteImages[index] != null)
        {
            spriteImages[index] = null;
            System.gc();
        }

        spriteImages[index] = Image.createImage(levelCols, levelRows);// allocating buffer
        try
        {
            Graphics graphics = spriteImages[index].getGraphics();
            if (stageIndex == 0 || stageIndex == 2)
            {
                graphics.setColor(0, 232, 216);
            }

            if (stageIndex == 1 || stageIndex == 6)
            {
                graphics.setColor(0, 0, 173);
            }

            if (stageIndex == 3)
            {
                graphics.setColor(60, 188, 252);
            }

            if (stageIndex == 5)
            {
                graphics.setColor(24, 60, 92);
            }

            if (stageIndex == 4)
            {
                graphics.setColor(0, 0, 0);
            }

            graphics.fillRect(0, 0, levelCols, levelRows);

            // Rows and columns skip the border cell: tile (0, 0) reads byte 19 of the room and
            // tile (15, 11) byte 12 * 18 + 16 = 232.
            for (int row = 0; row < 12; ++row)
            {
                for (int col = 0; col < 16; ++col)
                {
                    drawTile(graphics, 0, 8, 8, col * 8, row * 8, mapData[stageIndex * 2016 + index * 252 + (row + 1) * 18 + col + 1] & 255);// draw tile based on tile data
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Draws tile tileNum of a sheet at logical (xPos, yPos): it narrows the clip to the tile's
     * scaled rectangle inside the caller's clip, draws the whole sheet shifted so the tile lands
     * there, and restores the caller's clip.
     */
    public void drawTile(final Graphics graphics, final int tileSetId, final int tileW, final int tileH, final int xPos, final int yPos, final int tileNum)
    {
        int tileX = tileW * tileNum;
        int tileY = 0;
        int sheetWidth = 0;
        // Only sheets 0, 4, 5, 6 and 7 get a width here; the row test divides by sheetWidth /
        // tileW, so other sheet ids cannot be drawn with this method.
        if (tileSetId == 0 || tileSetId == 6)
        {
            sheetWidth = 128;
        }

        if (tileSetId == 4)
        {
            sheetWidth = 256;
        }

        if (tileSetId == 5)
        {
            sheetWidth = 240;
        }

        if (tileSetId == 7)
        {
            sheetWidth = 120;
        }

        // Example: sheet 6, 128 wide, has 16 tiles of 8 per row, so tile 20 is column 4 of row 1,
        // source (32, 8).
        if (tileNum >= sheetWidth / tileW)
        {// tile lies past the first row of the sheet
            tileY = tileNum / (sheetWidth / tileW) * tileH;
            tileX = tileNum % (sheetWidth / tileW) * tileW;
        }

        // The sheet image is drawn unscaled at a scaled offset, so its artwork must already be at
        // pixelScale size.
        final int scaledW = tileW * pixelScale / renderScale;
        final int scaledH = tileH * pixelScale / renderScale;
        final int scaledTileX = tileX * pixelScale / renderScale;
        final int scaledTileY = tileY * pixelScale / renderScale;
        final int scaledX = xPos * pixelScale / renderScale;
        final int scaledY = yPos * pixelScale / renderScale;
        final int destX = scaledX + drawOffsetX;
        final int destY = scaledY + drawOffsetY;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        int left;
        if (destX >= clipX)
        {
            left = destX;
        }
        else
        {
            left = clipX;
        }

        int top;
        if (destY >= clipY)
        {
            top = destY;
        }
        else
        {
            top = clipY;
        }

        final int rightEdge = destX + scaledW;
        final int right;
        if (rightEdge <= clipX + clipWidth)
        {
            right = rightEdge;
        }
        else
        {
            right = clipX + clipWidth;
        }

        final int bottomEdge = destY + scaledH;
        final int bottom;
        if (bottomEdge <= clipY + clipHeight)
        {
            bottom = bottomEdge;
        }
        else
        {
            bottom = clipY + clipHeight;
        }

        graphics.setClip(left, top, right - left, bottom - top);
        this.drawImageAt(graphics, tileSheets, tileSetId, destX - scaledTileX, destY - scaledTileY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void changeObjectState(int objIndex, int nextObjId) {
        // Columns of spriteFrames are indexed by event id. A nonzero entry is the next frame row,
        // and the new frame's columns 5 and 6 are applied as a position shift.
        if (spriteFrames[sprites[objIndex][6]][nextObjId] != 0)
        {
            sprites[objIndex][6] = spriteFrames[sprites[objIndex][6]][nextObjId];
            sprites[objIndex][3] += spriteFrames[sprites[objIndex][6]][5];// shift x by the new frame's offset
            sprites[objIndex][4] += spriteFrames[sprites[objIndex][6]][6];// shift y by the new frame's offset
            // Age, motion step and animation counter restart so the new frame's behaviour begins
            // from its start.
            sprites[objIndex][9] = 0;
            sprites[objIndex][10] = 0;
            sprites[objIndex][8] = 0;
            tileFlags[objIndex] = 0;
        }
        else if (nextObjId == 16)
        {
            // With no transition, event 16 removes only the tracked weapon 1 shot.
            if (objIndex == trackedShotSlot)
            {
                removeObject(objIndex);
            }
        }
    }

    public void spawnChildObjects(int objIndex) {
        int objTypeId = sprites[objIndex][6];
        if (spriteFrames[objTypeId][36] == 0)
            return;// no child to spawn
        int childType = spriteFrames[objTypeId][36];
        int childSlot = findFreeObjectSlot();
        if (childSlot == -1)
            return;// -1 = object table full
        tileFlags[childSlot] = 0;
        sprites[childSlot][0] = 1;
        sprites[childSlot][3] = sprites[objIndex][3] + spriteFrames[childType][5];
        sprites[childSlot][4] = sprites[objIndex][4] + spriteFrames[childType][6];
        sprites[childSlot][5] = sprites[objIndex][5];
        sprites[childSlot][8] = 0;
        sprites[childSlot][9] = 0;
        sprites[childSlot][10] = 0;
        // The child's owner in column 11 is the parent slot; boss shots pass 999 on, so their
        // children also count as boss-owned.
        if (sprites[objIndex][11] == 999)
            sprites[childSlot][11] = 999;
        else
            sprites[childSlot][11] = objIndex;
        sprites[childSlot][12] = 0;
        sprites[childSlot][13] = 0;
        sprites[childSlot][14] = 0;
        sprites[childSlot][2] = roomIndex;
        sprites[childSlot][1] = stageIndex;// sync world and room
        // Parents with flag bit 11 (2048) keep the child in column 12 so releaseLinkedObjects and
        // hitObject can reach it.
        if ((tileFrames[sprites[objIndex][6]] & 2048) != 0)
        {
            sprites[objIndex][12] = childSlot;
        }

        childType = spriteFrames[objTypeId][36];
        if (childType != 0) {
            sprites[childSlot][6] = childType;
        }
        // On a parent's first spawn the child's own child is spawned too, building a frame chain
        // in one call until a frame has no child or no slot is free; tileFlags marks the parent so
        // updateEntity does not spawn again.
        if (tileFlags[objIndex] == 0) {
            tileFlags[objIndex] = 1;
            spawnChildObjects(childSlot);
        }
    }

    /**
     * Spawns frame 42 at a boss's position: source 0 at a side of the piece boss, 1 at the copy
     * boss's centre, 2 at the bomb's centre, followed by its child chain. It is called when a boss
     * falls, and for the bomb on each lost segment.
     */
    public void spawnAt(final int source)
    {
        final int frameId = 42;
        final int slot = findFreeObjectSlot();
        tileFlags[slot] = 0;
        sprites[slot][6] = frameId;
        sprites[slot][0] = 1;
        // For source 0 the spawn is on the left (x 16) when blockBossState[2] < -30, otherwise on the
        // right (x 104).
        if (source == 0)
        {
            if (blockBossState[2] < -30) {
                sprites[slot][3] = 16;
                sprites[slot][4] = 56;
            }
            else {
                sprites[slot][3] = 104;
                sprites[slot][4] = 56;
            }
        }

        if (source == 1)
        {
            sprites[slot][3] = copyBossPosition[0] + 8;
            sprites[slot][4] = copyBossPosition[1] + 8;
        }

        if (source == 2)
        {
            sprites[slot][3] = bombPosition[0] + 16;
            sprites[slot][4] = bombPosition[1] + 16;
        }

        sprites[slot][5] = 0;
        sprites[slot][8] = 0;
        sprites[slot][9] = 0;
        sprites[slot][10] = 0;
        sprites[slot][14] = 0;
        spawnChildObjects(slot);
    }

    /**
     * Returns 1 for kinds 9 to 40 and 518, 519, 524 and 525. Every shot frame used in this class
     * is one of these, and updateActor treats such kinds as projectiles; tick also uses it to find
     * shots whose slot went inactive.
     */
    public static int isBlockingTile(int tileId)
    {
        return tileId >= 9 && tileId <= 40 || tileId == 518 || tileId == 519
                || tileId == 524 || tileId == 525 ? 1 : 0;
    }

    /**
     * Deactivates a slot and undoes its side effects: clears the shot count it belongs to,
     * notifies linked objects, and for a sign block (28) turns its map cells back into their
     * unconverted codes.
     */
    public static void removeObject(int objIndex)
    {
        if (objIndex == trackedShotSlot)
        {
            shotCount = 0;
        }

        if (objIndex == bossTrackedShotSlot)
        {
            bossShotCount = 0;
        }

        releaseLinkedObjects(objIndex);
        sprites[objIndex][0] = 0;
        sprites[objIndex][12] = 0;
        // -1 marks the slot as removed this tick; updateEntity sets it back to 0.
        tileFlags[objIndex] = -1;
        if (sprites[objIndex][6] == 19) // if activator flag, reset it
        {
            shotCount = 0;
        }

        // For nonnegative X and Y the cell read at Y / 8 + 1, X / 8 + 1 is the same top-left cell
        // convertTileAt wrote, and this mapping is its inverse: -117 back to 6 and so on.
        byte newTile = 0;
        if (sprites[objIndex][6] == 28)
        {
            int tileX = sprites[objIndex][3];
            int tileY = sprites[objIndex][4];
            byte tile;
            if ((tile = mapData[stageIndex * 2016 + roomIndex * 252
                         + (tileY / 8 + 1) * 18 + tileX / 8 + 1]) == -117)
            {
                newTile = 6;
            }

            if (tile == -116)
            {
                newTile = 31;
            }

            if (tile == -115)
            {
                newTile = 66;
            }

            if (tile == -114)
            {
                newTile = 107;
            }

            if (tile == -113)
            {
                newTile = 95;
            }

            if (newTile != 0)
            {
                mapData[stageIndex * 2016 + roomIndex * 252
                    + (tileY + 8) / 8 * 18 + (tileX + 8) / 8] = newTile;
                mapData[stageIndex * 2016 + roomIndex * 252
                    + (tileY + 8) / 8 * 18 + (tileX + 16) / 8] = newTile;
                mapData[stageIndex * 2016 + roomIndex * 252
                    + (tileY + 16) / 8 * 18 + (tileX + 8) / 8] = newTile;
                mapData[stageIndex * 2016 + roomIndex * 252
                    + (tileY + 16) / 8 * 18 + (tileX + 16) / 8] = newTile;
            }
        }
    }

    /**
     * When an object goes, its owner in column 11 gets event 23 if the owner has flag bit 30, and
     * its child in column 12 gets event 22 if the child has flag bit 29; 0, 999 and 99 mean no
     * link.
     */
    public static void releaseLinkedObjects(final int objectIndex)
    {
        if (sprites[objectIndex][11] != 0 && sprites[objectIndex][11] != 999)
        {
            if (sprites[objectIndex][11] > 0 && (tileFrames[sprites[sprites[objectIndex][11]][6]] & 1073741824) != 0)
            {
                changeObjectState(sprites[objectIndex][11], 23);
            }
        }

        if (sprites[objectIndex][12] != 0 && sprites[objectIndex][12] != 99)
        {
            if (sprites[objectIndex][12] > 0 && (tileFrames[sprites[sprites[objectIndex][12]][6]] & 536870912) != 0)
            {
                changeObjectState(sprites[objectIndex][12], 22);
            }
        }
    }

    /**
     * Returns 1 when two objects' centres are close enough. With the player as first object the
     * opponent's half size counts, with floors of 6 and 8; tall frames 333 to 362 are handled
     * apart; other pairs use the larger half-width and the larger half-height plus 4. Example: two
     * 16 by 16 objects whose centres are 7 apart horizontally and 11 vertically collide, since 7 <
     * 8 and 11 < 12.
     */
    public static int collides(final int first, final int second)
    {
        int result = 0;
        final short widthA = spriteFrames[sprites[first][6]][3];
        final short heightA = spriteFrames[sprites[first][6]][4];
        final short widthB = spriteFrames[sprites[second][6]][3];
        final short heightB = spriteFrames[sprites[second][6]][4];
        final int dx = Math.abs(sprites[first][3] + widthA / 2
                                  - (sprites[second][3] + widthB / 2));
        final int dy = Math.abs(sprites[first][4] + heightA / 2
                                  - (sprites[second][4] + heightB / 2));
        if (first == 0)
        {
            if (dx < Math.max(6, widthB / 2)
                    && dy < Math.max(8, heightB / 2))
            {
                result = 1;
            }
        }
        else if (sprites[second][6] >= 333 && sprites[second][6] <= 362 && heightB == 24)
        {
            // tall frames are tested against their lower part only
            final int lowerDy = Math.abs(sprites[first][4] + heightA / 2
                                      - (sprites[second][4] + 8 + 8));
            if (dx < Math.max(widthA / 2, widthB / 2) && lowerDy < 8)
            {
                result = 1;
            }
        }
        else if (dx < Math.max(widthA / 2, widthB / 2)
                  && dy < Math.max(heightA / 2, heightB / 2) + 4)
        {
            result = 1;
        }

        return result;
    }

	/**
	 * Applies one object's rule-driven changes for the tick: its child chain, foot and range
	 * tests, random choices, lifetime, turning toward the player and leaving the screen. Each rule
	 * acts through changeObjectState. It returns 0 after a facing event or after an edge exit that
	 * changed state, -1 otherwise.
	 */
	public int updateEntity(int handle) {
		// These values are read once, so the tests below see the frame the object had when the
		// call began.
		short width=spriteFrames[sprites[handle][6]][3];
		short height=spriteFrames[sprites[handle][6]][4];
		int x=sprites[handle][3];
		int y=sprites[handle][4];
		int flags=tileFrames[sprites[handle][6]];
		int sprite=sprites[handle][6];
		int targetX=sprites[0][3];
		int targetY=sprites[0][4];
		short targetWidth=spriteFrames[sprites[0][6]][3];
		short targetHeight=spriteFrames[sprites[0][6]][4];
		boolean entityStatus=false;
		findFreeObjectSlot();
		boolean deathStatus=false;
		// The chain is spawned only the first time, since spawnChildObjects then sets tileFlags to
		// 1.
		if(spriteFrames[sprite][36]!=0 && tileFlags[handle]==0)
			spawnChildObjects(handle);
		// map layout: 18 tiles per row, 252 bytes per screen, 2016 bytes per map row
		if(((flags&8192)!=0) && roomTiles[mapData[stageIndex*2016+roomIndex*252+((y+8)/8+1)*18+x/8+1]&255]==0)
			changeObjectState(handle,23);
		// Flag bit 13 (8192) above sends event 23 when the cell under the left foot is empty; flag
		// bit 12 (4096) sends event 22 for the cell under X + width.
		if(((flags&4096)!=0) && roomTiles[mapData[stageIndex*2016+roomIndex*252+((y+8)/8+1)*18+(x+width)/8+1]&255]==0)
			changeObjectState(handle,22);
		// Flag bit 26 starts a screen shake, which tick turns into a hurt for a grounded player.
		if(((flags&67108864)!=0) && shakeTimer==0)
			shakeTimer=1;
		// A nonzero column 34 picks event 34 or 35 at random every tick.
		if(spriteFrames[sprite][34]!=0) {
			int ai=nextRandom(1);
			if(ai==0) changeObjectState(handle,34);
			if(ai==1) changeObjectState(handle,35);
		}
		// Column 14 is a horizontal range: event 30 while the player is closer than it in X, 31
		// otherwise; column 15 does the same in Y with 32 and 33. Example: range 40 and distance
		// 25 sends 30.
		if(spriteFrames[sprite][14]!=0) {
			if(Math.abs(x-targetX)<spriteFrames[sprite][14])
				changeObjectState(handle,30);
			if(Math.abs(x-targetX)>=spriteFrames[sprite][14])
				changeObjectState(handle,31);
		}
		if(spriteFrames[sprite][15]!=0) {
			if(Math.abs(y-targetY)<spriteFrames[sprite][15])
				changeObjectState(handle,32);
			if(Math.abs(y-targetY)>=spriteFrames[sprite][15])
				changeObjectState(handle,33);
		}
		// Flag bit 7 (128) makes column 13 a lifetime counted in age ticks: at expiry the object
		// is removed, or, with a column 20 target, moves to that state, and target 53 starts the
		// stage end.
		if((flags&128)!=0 && sprites[handle][8]>=spriteFrames[sprite][13])
			if(spriteFrames[sprite][20]==0)
				removeObject(handle);
			else {
				changeObjectState(handle,20);
				if(spriteFrames[sprites[handle][6]][20]==53) {
					stageEndTimer=3;
					playMusic(10);
				}
				if(spriteFrames[sprites[handle][6]][20] == 0x97 || spriteFrames[sprites[handle][6]][20] == 0xa1)
					playMusic(8);
				deathStatus=true;
			}
		// The facing and bottom-edge tests return at once, so at most one of those events fires
		// per tick.
		if(!deathStatus) {
			// turn to face the player horizontally
			if((flags&16384)!=0)
				if(x<targetX) {
					changeObjectState(handle,24);
					return 0;
				}
				else {
					if(x==targetX) {
						changeObjectState(handle,25);
						return 0;
					}
					if(x>targetX) {
						changeObjectState(handle,26);
						return 0;
					}
				}
			// compare bottom edges with the player
			if((flags&32768)!=0)
				if(y+height<targetY+targetHeight) {
					changeObjectState(handle,27);
					return 0;
				}
				else {
					if(y+height==targetY+targetHeight) {
						changeObjectState(handle,28);
						return 0;
					}
					if(y+height>targetY+targetHeight) {
						changeObjectState(handle,29);
						return 0;
					}
				}
			// Leaving the top (Y -8 or less) or the left (X -16 or less) removes the object unless
			// column 17 or 18 names a state for it; the bottom (96) and right (128) edges always
			// remove.
			if((flags&1)!=0 && sprites[handle][4]<=-8) {
				if(spriteFrames[sprite][17]==0)
					removeObject(handle);
				else {
					changeObjectState(handle,17);
					entityStatus=true;
				}
			}
			if((flags&2)!=0 && sprites[handle][4]+height>=96)
				removeObject(handle);
			if((flags&4)!=0 && sprites[handle][3]<=-16) {
				if(spriteFrames[sprite][18]==0)
					removeObject(handle);
				else {
					changeObjectState(handle,18);
					entityStatus=true;
				}
			}
			if((flags&8)!=0 && sprites[handle][3]+width>=128)
				removeObject(handle);
		}
		if(tileFlags[handle]==-1)
			tileFlags[handle]=0;
		if(entityStatus)
			return 0;
		return -1;
	}

	/**
	 * Called when an entry drop ends or a forward slide lands: ordinary rooms continue in
	 * gameState 20, and boss rooms start their boss sequence.
	 */
	public final void updateStage() {
		// Only stageIndex 6 or roomIndex 7 takes the slow branch, and stageIndex 6 with roomIndex 0 is
		// excluded. Example: stageIndex 6, roomIndex 0 gives a delay of 20.
		if((roomIndex!=7 && stageIndex!=6) || (stageIndex==6 && roomIndex==0)) {
			gameState=20;
		}
		else {
			// Checking currentMusic keeps command 18 from being issued again on every call.
			if(currentMusic!=18) {
				// Tests the bit for the current stageIndex. Example: stageIndex 3 needs bit value 8.
				if((clearedStages&1<<stageIndex)==1<<stageIndex || stageIndex==6)
					playMusic(18);
			}
			// Entering a boss room clears the ladder, timers and setup flag; gameState 90 then
			// runs the intro in tick.
			onLadder=0;
			screenTimer=0;
			bossState=0;
			screenSetupState=0;
			gameState=90;
			if(stageIndex==6) {
				if(roomIndex==7 && wilyPhase==0)
					gameState=100;
				if(roomIndex==7 && wilyPhase==1)
					gameState=110;
				if(roomIndex==7 && wilyPhase==2)
					gameState=120;
				if(roomIndex==7 && wilyPhase==3) {
					gameState=130;
					loadLevelObjects();
				}
			}
		}
	}

	/**
	 * Frees the shot quota when a shot's slot has gone inactive: kinds 9, 10, 524 and 525 count
	 * one down, and the other shot kinds listed reset the count. Boss-owned shots (owner 999)
	 * adjust bossShotCount instead.
	 */
	public static void updateCounters(int handle) {
		short type=spriteFrames[sprites[handle][6]][0];
		if(type==9 || type==10 || type==524 || type==525) {
			// shotCount never drops below zero here.
			if(sprites[handle][11]==999)
				bossShotCount--;
			else if(shotCount>0)
				shotCount--;
		}
		if((type>=15 && type<=25) || type==29 || type==31 || type==35 || type==37 || type==518 || type==519)
			if(sprites[handle][11]==999)
				bossShotCount=0;
			else
				shotCount=0;
	}

	/**
	 * Returns 0 when the map byte at index i is 2, 51, 70 or 85 and 1 otherwise; tick lets the
	 * player grab or stay on a ladder only where it returns 0.
	 */
	public static int isPassable(int i) {
		return (((mapData[i]&255)!=2 && (mapData[i]&255)!=51 && (mapData[i]&255)!=70 && (mapData[i]&255)!=85)^true)?0:1;
	}

	/**
	 * Returns 0 when either cell at column (x + 2) / 8, in the rows holding Y and Y + 8, is code
	 * 26, 73 or 88, and updateActor then zeroes the player's health. Callers already add 2, so a
	 * player at X 10 walking left is probed at X 14.
	 */
	public static int isFree(int x, int y) {
		if(mapData[stageIndex*2016+roomIndex*252+(y/8+1)*18+(x+2)/8+1]!=26)
			if(mapData[stageIndex*2016+roomIndex*252+((y+8)/8+1)*18+(x+2)/8+1]!=26)
				if(mapData[stageIndex*2016+roomIndex*252+(y/8+1)*18+(x+2)/8+1]!=73)
					if(mapData[stageIndex*2016+roomIndex*252+((y+8)/8+1)*18+(x+2)/8+1]!=73)
						if(mapData[stageIndex*2016+roomIndex*252+(y/8+1)*18+(x+2)/8+1]!=88)
							if(mapData[stageIndex*2016+roomIndex*252+((y+8)/8+1)*18+(x+2)/8+1]!=88)
								return 1;
		return 0;
	}

	/**
	 * Keeps objects inside the two walled arenas and applies gravity to frames with flag bit 5
	 * (32). Returns 1 while the object falls and 0 when it has landed or has no gravity.
	 */
	public static int adjustPosition(int i) {
		int flags=tileFrames[sprites[i][6]];
		if((stageIndex==3 && roomIndex==7) || (stageIndex==6 && roomIndex==4)) {
			if(sprites[i][3]+spriteFrames[sprites[i][6]][3]>112)
				sprites[i][3]=96;
			if(sprites[i][3]<8)
				sprites[i][3]=8;
		}
		// gravity: fall until the tiles below are solid
		if((flags&32)!=0) {
			int sprite=sprites[i][6];
			int x=sprites[i][3];
			int y=sprites[i][4];
			short width=spriteFrames[sprites[i][6]][3];
			short height=spriteFrames[sprites[i][6]][4];
			// An object whose foot would pass Y 96 moves down once more and is removed.
			if(y+height+7>=96) {
				sprites[i][4]=sprites[i][4]+7;
				removeObject(i);
				return 1;
			}
			// 8-wide objects fall 7 per tick and, on landing, snap to the grid and get event 19: Y
			// 41 lands at (41 + 7) / 8 * 8 = 48.
			if(width==8) {
				if(roomTiles[mapData[stageIndex*2016+roomIndex*252+((y+height+7)/8+1)*18+x/8+1]&255]==0) {
					sprites[i][4]=sprites[i][4]+7;
					return 1;
				}
				sprites[i][4]=(y+7)/8*8;
				changeObjectState(i,19);
				return 0;
			}
			// Objects 16 or wider test two cells under their foot, three when X is not a multiple
			// of 8, fall 8 per tick on the grid, and carry a linked child 2 units above their new
			// Y; widths 9 to 15 get no gravity.
			if(width>=16) {
				if(x%8!=0) {
					if(roomTiles[mapData[stageIndex*2016+roomIndex*252+((y+height)/8+1)*18+x/8+1]&255]==0 && roomTiles[mapData[stageIndex*2016+roomIndex*252+((y+height)/8+1)*18+(x+8)/8+1]&255]==0 && roomTiles[mapData[stageIndex*2016+roomIndex*252+((y+height)/8+1)*18+(x+16)/8+1]&255]==0) {
						sprites[i][4]=sprites[i][4]+8;
						sprites[i][4]=sprites[i][4]/8*8;
						if(sprites[i][12]!=0)
							sprites[sprites[i][12]][4]=sprites[i][4]-2;
						return 1;
					} else {
						sprites[i][4]=y/8*8;
						return 0;
					}
				}
				if(roomTiles[mapData[stageIndex*2016+roomIndex*252+((y+height)/8+1)*18+x/8+1]&255]==0 && roomTiles[mapData[stageIndex*2016+roomIndex*252+((y+height)/8+1)*18+(x+8)/8+1]&255]==0) {
					sprites[i][4]=sprites[i][4]+8;
					sprites[i][4]=sprites[i][4]/8*8;
					if(sprites[i][12]!=0)
						sprites[sprites[i][12]][4]=sprites[i][4]-2;
					return 1;
				} else {
					sprites[i][4]=y/8*8;
					return 0;
				}
			}
		}
		return 0;
	}

	// a projectile (999 for none) hits a target, which loses one hit point
	public void hitObject(int projectile, int target) {
		short type=spriteFrames[sprites[target][6]][0];
		// Every hit plays effect 1. A kill either moves to the column 21 state and scores column
		// 7, or, for kinds other than 11 to 14, removes the target.
		playMusic(1);
		sprites[target][5]--;
		if(sprites[target][5]<=0) {
			if(spriteFrames[sprites[target][6]][21]!=0) {
				scores[0]+=sprites[target][7];
				changeObjectState(target,21);
				// The owner and child of a killed object are told through events 23 and 22, as in
				// releaseLinkedObjects.
				if(sprites[target][11]!=0 && sprites[sprites[target][11]][6]!=0 && (tileFrames[sprites[sprites[target][11]][6]]&0x40000000)!=0)
					changeObjectState(sprites[target][11],23);
				if(sprites[target][12]!=0 && sprites[sprites[target][12]][6]!=0 && (tileFrames[sprites[sprites[target][12]][6]]&0x20000000)!=0)
					changeObjectState(sprites[target][12],22);
				// nextRandom(5) is 0 one time in four, and then a pickup of type 520 to 523
				// appears where the target was; targets with column 8 = 102 and stage 4 rooms 1
				// and 6 never drop one.
				if(spriteFrames[sprites[target][6]][8]!=102 && (roomIndex!=1 || stageIndex!=4) && (roomIndex!=6 || stageIndex!=4) && nextRandom(5)==0)
					spawnObject(sprites[target][3],sprites[target][4],520+nextRandom(3));
			}
			else if(isPersistentType(type)==0)
				removeObject(target);
			// On a kill, whether the projectile is removed depends on the target's kind; a hit
			// that does not kill always removes it.
			if(projectile!=999 && isPersistentType(type)==0)
				removeObject(projectile);
			return;
		}
		if(projectile!=999)
			removeObject(projectile);
	}

	/**
	 * Returns 1 for kinds 11 to 14, which hitObject leaves in place instead of removing.
	 */
	public static int isPersistentType(int type) {
		if(type!=11 && type!=13 && type!=12 && type!=14)
			return 0;
		return 1;
	}

    /**
     * Moves one object for a tick and resolves its collisions. The player (slot 0) only walks
     * here; other objects step by velocity and motion table with tile collision, gravity and
     * freezing. Projectiles then damage what they touch, and other objects apply melee hits and
     * contact damage or pickups to the player. Nothing happens during the entry drop (gameState
     * 70).
     */
    public void updateActor(int idx) {
        if (gameState == 70) {
            return;
        }
        int nx = sprites[idx][3];
        int ny = sprites[idx][4];
        int typeIdx = sprites[idx][6];
        short nvx = spriteFrames[typeIdx][1];
        short nvy = spriteFrames[typeIdx][2];
        short width = spriteFrames[typeIdx][3];
        short height = spriteFrames[typeIdx][4];
        int flags = tileFrames[typeIdx];
        short kind = spriteFrames[typeIdx][0];
        short moveIdx = spriteFrames[typeIdx][12];
        int moveStep = sprites[idx][9];
        int playerX = sprites[0][3];
        int playerY = sprites[0][4];
        boolean topBlock = false;
        // Column 10 is the animation counter, wrapping at twice the frame's column 10. tick draws
        // column 8's tile in the first half of that period and column 9's in the second; a value
        // of 3 shows each for 3 ticks.
        sprites[idx][10]++;
        if (sprites[idx][10] == spriteFrames[typeIdx][10] * 2) {
            sprites[idx][10] = 0;
        }
        // Age stops while the object is frozen.
        if (sprites[idx][14] == 0) {
            sprites[idx][8]++;
        }
        int x2 = nx + nvx;
        int y2 = ny + nvy;
        // Map cell index: 2016 per map row, 252 per level screen, 18 cells per line, one border cell
        if (idx == 0) {
            // Player probes use Y rounded up to a multiple of 8, so a player between rows tests
            // the lower row.
            if (y2 != (y2 >> 3) << 3) {
                y2 += 8;
            }
            // The player walks 2 units per tick when both cells beside it in the next column are
            // empty; at X 0 or less it moves without tests.
            if (walkKey == 16) {
                if (x2 > 0) {
                    if (isFree(x2 + 2, y2) == 0) {
                        sprites[0][5] = 0;
                        return;
                    } else if (roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + (((y2 / 8) + 1) * 18) + ((x2 + 2) / 8) + 1] & 255] == 0 && roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + ((((y2 + 8) / 8) + 1) * 18) + ((x2 + 2) / 8) + 1] & 255] == 0) {
                        sprites[0][3] -= 2;
                    }
                } else {
                    sprites[0][3] -= 2;
                }
            }
            // Walking right stops once X + 16 reaches 136, and probes 12 units in from X.
            if (walkKey == 18 && x2 + 16 < 136) {
                if (isFree(x2 + 12, y2) == 0) {
                    sprites[0][5] = 0;
                    return;
                } else if (roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + (((y2 / 8) + 1) * 18) + ((x2 + 12) / 8) + 1] & 255] == 0 && roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + ((((y2 + 8) / 8) + 1) * 18) + ((x2 + 12) / 8) + 1] & 255] == 0) {
                    sprites[0][3] += 2;
                }
            }
        } else if (sprites[idx][14] == 0) {
            // Flag bit 4 (16) turns on tile collision: the leading edge is probed in 8-unit steps
            // down the object's height, up to four cells.
            if ((tileFrames[typeIdx] & 16) != 0) {
                int mapBase = (stageIndex * 2016) + (roomIndex * 252);
                if (nvx < 0) {
                    if (roomTiles[mapData[mapBase + (((y2 + nvy) / 8) + 1) * 18 + (x2 / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 8 && roomTiles[mapData[mapBase + (((y2 + nvy + 8) / 8) + 1) * 18 + (x2 / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 16 && roomTiles[mapData[mapBase + (((y2 + nvy + 16) / 8) + 1) * 18 + (x2 / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 24 && roomTiles[mapData[mapBase + (((y2 + nvy + 24) / 8) + 1) * 18 + (x2 / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                }
                if (nvx > 0) {
                    if (roomTiles[mapData[mapBase + (((y2 + nvy) / 8) + 1) * 18 + (((x2 + width) - nvx) / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 8 && roomTiles[mapData[mapBase + (((y2 + nvy + 8) / 8) + 1) * 18 + (((x2 + width) - nvx) / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 16 && roomTiles[mapData[mapBase + (((y2 + nvy + 16) / 8) + 1) * 18 + (((x2 + width) - nvx) / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 24 && roomTiles[mapData[mapBase + (((y2 + nvy + 24) / 8) + 1) * 18 + (((x2 + width) - nvx) / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                }
                // Blocked horizontally: an object without a motion table gets event 19, and one
                // with a table keeps its X.
                if (nvx != 0) {
                    if (!topBlock) {
                        sprites[idx][3] = x2;
                    } else {
                        if ((stageIndex == 3 && roomIndex == 7) || (stageIndex == 6 && roomIndex == 4)) {
                            if (sprites[idx][3] + width > 112) {
                                sprites[idx][3] = 96;
                            }
                            if (sprites[idx][3] < 8) {
                                sprites[idx][3] = 8;
                            }
                        }
                        x2 = sprites[idx][3];
                        if (spriteFrames[sprites[idx][6]][12] == 0) {
                            changeObjectState(idx, 19);
                            flags = tileFrames[sprites[idx][6]];
                        } else {
                            x2 = sprites[idx][3];
                        }
                    }
                }
                boolean bottomBlock = false;
                if (nvy < 0) {
                    if (roomTiles[mapData[mapBase + ((y2 / 8) + 1) * 18 + ((x2 + nvx) / 8) + 1] & 255] != 0) {
                        bottomBlock = true;
                    }
                    if (width > 16 && roomTiles[mapData[mapBase + (((y2 - nvy) / 8) + 1) * 18 + ((x2 + nvx + 8) / 8) + 1] & 255] != 0) {
                        bottomBlock = true;
                    }
                }
                if (nvy > 0) {
                    if (roomTiles[mapData[mapBase + ((((y2 + height) - nvy) / 8) + 1) * 18 + ((x2 + nvx) / 8) + 1] & 255] != 0) {
                        bottomBlock = true;
                    }
                    if (width > 16 && roomTiles[mapData[mapBase + ((((y2 + height) - nvy) / 8) + 1) * 18 + ((x2 + nvx + 8) / 8) + 1] & 255] != 0) {
                        bottomBlock = true;
                    }
                }
                // The vertical probe result is applied the same way.
                if (nvy != 0) {
                    if (!bottomBlock) {
                        sprites[idx][4] = y2;
                    } else if (spriteFrames[sprites[idx][6]][12] == 0) {
                        changeObjectState(idx, 19);
                    } else {
                        y2 = sprites[idx][4];
                    }
                }
            } else {
                // Without tile collision the object moves freely by its velocity.
                sprites[idx][3] = x2;
                sprites[idx][4] = y2;
            }
            // Motion tables raise the object by the current step each tick; while moving down with
            // tile collision or gravity, a solid cell under the foot ends the arc with event 16.
            // Example, table 13: it rises 7, 7, 4, 3, 2 and 1, then holds the last step and hands
            // over to adjustPosition, with event 16 once that reports no fall.
            if (spriteFrames[typeIdx][12] != 0) {
                sprites[idx][4] -= motionTables[moveIdx][moveStep];
                int footY = y2 + height;
                if (((flags & 16) != 0 || (flags & 32) != 0) && motionTables[moveIdx][moveStep] < 0) {
                    if (width == 8) {
                        if (roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + (((footY / 8) + 1) * 18) + (x2 / 8) + 1] & 255] != 0) {
                            sprites[idx][4] = (sprites[idx][4] / 8) * 8;
                            moveStep = motionTables[spriteFrames[typeIdx][12]].length - 1;
                            changeObjectState(idx, 16);
                        }
                    } else if (width == 16 && footY < 88) {
                        int fallType = 0;
                        if (x2 != (x2 / 8) * 8) {
                            if (roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + (((footY / 8) + 1) * 18) + (x2 / 8) + 1] & 255] == 0 && roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + (((footY / 8) + 1) * 18) + ((x2 + 8) / 8) + 1] & 255] == 0 && roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + (((footY / 8) + 1) * 18) + ((x2 + 16) / 8) + 1] & 255] == 0) {
                                fallType = 1;
                            }
                        } else if (roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + (((footY / 8) + 1) * 18) + (x2 / 8) + 1] & 255] == 0 && roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + (((footY / 8) + 1) * 18) + ((x2 + 8) / 8) + 1] & 255] == 0) {
                            fallType = 2;
                        }
                        if (fallType == 0) {
                            sprites[idx][4] = (sprites[idx][4] / 8) * 8;
                            sprites[idx][9] = motionTables[spriteFrames[typeIdx][12]].length - 1;
                            changeObjectState(idx, 16);
                            return;
                        }
                    }
                }
                if (moveStep != motionTables[spriteFrames[typeIdx][12]].length - 1) {
                    sprites[idx][9]++;
                } else if (adjustPosition(idx) == 0) {
                    changeObjectState(idx, 16);
                }
            } else {
                // Objects without a motion table still get gravity, and flag bit 16 (65536) sends
                // event 19 when both cells 7 units under the foot are solid.
                if ((flags & 32) != 0) {
                    adjustPosition(idx);
                }
                if ((flags & 65536) != 0 && roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + (((((y2 + height) + 7) / 8) + 1) * 18) + (x2 / 8) + 1] & 255] != 0 && roomTiles[mapData[(stageIndex * 2016) + (roomIndex * 252) + (((((y2 + height) + 7) / 8) + 1) * 18) + ((x2 + 8) / 8) + 1] & 255] != 0) {
                    changeObjectState(idx, 19);
                }
            }
        } else {
            // A frozen object does not move; column 14 counts its freeze down.
            sprites[idx][14]--;
        }
        // Projectile branch: only non-boss shot kinds hurt, only while the player is alive, and
        // kinds 524 and 525 skip it. The loop ignores other shots and targets with flag bit 28.
        if (isBlockingTile(kind) == 1 && sprites[idx][11] != 999 && sprites[0][5] > 0 && kind != 524 && kind != 525) {
            for (int other = 1; other < 256; other++) {
                if (sprites[other][0] == 1) {
                    int otherType = sprites[other][6];
                    if (other != idx && isBlockingTile(spriteFrames[otherType][0]) == 0 && collides(idx, other) == 1 && (tileFrames[otherType] & 268435456) == 0) {
                        // Kinds 15 and 16 freeze an ordinary target for 30 ticks instead of
                        // damaging it, and end the scan.
                        if ((kind == 15 || kind == 16) && sprites[other][2] != 8 && sprites[other][1] != 7) {
                            sprites[other][14] = 30;
                            break;
                        }
                        if ((tileFrames[otherType] & 134217728) == 0) {
                            // Objects loaded for a room 7 (room field 8) or for stage 6 (stage
                            // field 7) take stageTable damage with a cooldown; all others lose one
                            // point through hitObject.
                            if (sprites[other][2] != 8 && sprites[other][1] != 7) {
                                hitObject(idx, other);
                            } else {
                                // Slot 13 is a 10-tick hit cooldown. Damage comes from a
                                // stageTable row picked by screen: row 9 for stageIndex 6 at
                                // roomIndex 7, row stageIndex for other maps at roomIndex 7, and row
                                // roomIndex - 1 on stageIndex 6. Any other screen sets the cooldown
                                // but deals nothing. Kinds 518 and 519 read column 8 instead of
                                // the type's slot 11.
                                if (sprites[other][13] == 0 && gameState != 136 && sprites[other][5] > 0) {
                                    if (roomIndex == 7) {
                                        if (kind != 518 && kind != 519) {
                                            if (stageIndex == 6) {
                                                sprites[other][5] -= stageTable[9][spriteFrames[typeIdx][11]];
                                                finalStageTarget = other;
                                            } else {
                                                sprites[other][5] -= stageTable[stageIndex][spriteFrames[typeIdx][11]];
                                            }
                                        } else if (stageIndex == 6) {
                                            sprites[other][5] -= stageTable[9][8];
                                            finalStageTarget = other;
                                        } else {
                                            sprites[other][5] -= stageTable[stageIndex][8];
                                        }
                                    } else if (stageIndex == 6) {
                                        if (kind != 518 && kind != 519) {
                                            // roomIndex - 1 needs roomIndex of at least 1
                                            // whenever stageIndex is 6 here.
                                            sprites[other][5] -= stageTable[roomIndex - 1][spriteFrames[typeIdx][11]];
                                        } else {
                                            sprites[other][5] -= stageTable[roomIndex - 1][8];
                                        }
                                    }
                                    sprites[other][13] = 10;
                                    if (isPersistentType(typeIdx) == 0) {
                                        removeObject(idx);
                                    }
                                    // A kill switches to game state 140, keeps the old state in
                                    // previousScreen, and adds the target's slot 7 to scores[0].
                                    if (sprites[other][5] <= 0) {
                                        if (spriteFrames[otherType][21] != 0) {
                                            changeObjectState(other, 21);
                                        }
                                        sprites[other][5] = 0;
                                        previousScreen = gameState;
                                        gameState = 140;
                                        screenSetupState = 0;
                                        scores[0] += sprites[other][7];
                                        playMusic(6);
                                        stageEndTimer = 0;
                                        endingFlags[1] = 1;
                                    } else {
                                        playMusic(1);
                                    }
                                }
                                // bossHealth mirrors the last struck target's slot 5. The contact
                                // checks further down compare it with 0.
                                bossHealth = sprites[other][5];
                            }
                        } else {
                            // Targets with flag bit 27 are immune: the shot is removed, playing
                            // effect 5 for frames 133 and 137 to 139 and effect 2 for the rest.
                            removeObject(idx);
                            if (sprites[other][6] != 133 && sprites[other][6] != 137 && sprites[other][6] != 138 && sprites[other][6] != 139) {
                                playMusic(2);
                            } else {
                                playMusic(5);
                            }
                        }
                        // A target with column 8 = 102 hit by kinds 22 to 27 is replaced by frame
                        // 259; removeObject keeps columns 3 and 4, so the new object appears at
                        // the old position.
                        if (spriteFrames[sprites[other][6]][8] == 102 && (kind == 22 || kind == 23 || kind == 24 || kind == 25 || kind == 26 || kind == 27)) {
                            removeObject(other);
                            spawnObject(sprites[other][3], sprites[other][4], 259);
                        }
                    }
                }
            }
            // Boss parts take hits only while blockBossState[2] is outside -30..210. The projectile's
            // bottom-right corner must be within 8 of a part's point (x + 4, y + 4). Parts 0, 4,
            // 5, 15, 20 and 23 never take hits. Once set to 10, blockBossHitTimer blocks further hits
            // until it is 0 again.
            if (gameState == 105 && bossHealth > 0 && (blockBossState[2] > 210 || blockBossState[2] < -30)) {
                for (int part = 0; part < 25; part++) {
                    int dx = Math.abs((x2 + width) - (blockX[part] + 4));
                    int dy = Math.abs((y2 + height) - (blockY[part] + 4));
                    if (dx < 8 && dy < 8 && part != 0 && part != 4 && part != 5 && part != 15 && part != 20 && part != 23 && blockBossHitTimer == 0) {
                        blockBossState[1] -= stageTable[6][spriteFrames[typeIdx][11]];
                        bossHealth = blockBossState[1];
                        blockBossHitTimer = 10;
                        if (bossHealth <= 0) {
                            bossHealth = 0;
                            scores[0] += 20000;
                            spawnAt(0);
                            endingFlags[1] = 1;
                        }
                        if (isPersistentType(typeIdx) == 0) {
                            removeObject(idx);
                        }
                        if (blockBossState[1] < 0) {
                            blockBossState[1] = 0;
                        }
                        part = 25;
                    }
                }
            }
            if (gameState == 115 && sprites[idx][11] != 999) {
                int dx = Math.abs((x2 + (width / 2)) - (copyBossPosition[0] + 8));
                int dy = Math.abs((y2 + (height / 2)) - (copyBossPosition[1] + 8));
                // copyBossHitTimer gates hits the way blockBossHitTimer does. The centres must be within 16
                // horizontally and 8 vertically.
                if (dx < 16 && dy < 8 && copyBossHitTimer == 0) {
                    bossSettings[1] -= stageTable[7][spriteFrames[typeIdx][11]];
                    bossHealth = bossSettings[1];
                    copyBossHitTimer = 10;
                    if (bossHealth <= 0) {
                        bossHealth = 0;
                        scores[0] += 20000;
                        spawnAt(1);
                        copyBossPosition[0] = 256;
                        endingFlags[1] = 1;
                    }
                    if (isPersistentType(typeIdx) == 0) {
                        removeObject(idx);
                    }
                }
            }
            // bombState[0] indexes the current segment, so hits stop after the seventh.
            // bombState[4] is a cooldown. Kind 28 passes through without effect.
            if (gameState == 125 && bombState[0] < 7) {
                // The shot's bottom-right corner must be within 6 horizontally and 16 vertically
                // of the bomb's centre.
                int dx = Math.abs((x2 + width) - (bombPosition[0] + 16));
                int dy = Math.abs((y2 + height) - (bombPosition[1] + 16));
                if (dx < 6 && dy < 16 && bombState[4] == 0) {
                    if (kind == 28) {
                        return;
                    }
                    if (kind != 518 && kind != 519) {
                        segmentHealth[bombState[0]] -= stageTable[8][spriteFrames[typeIdx][11]];
                    } else {
                        segmentHealth[bombState[0]] -= stageTable[8][8];
                    }
                    if (segmentHealth[bombState[0]] < 0) {
                        segmentHealth[bombState[0]] = 0;
                    }
                    // Each destroyed segment lowers bossHealth by 3 and moves on to the next,
                    // resetting bombPosition to (0, 16).
                    if (segmentHealth[bombState[0]] == 0) {
                        spawnAt(2);
                        bossHealth -= 3;
                        if (bossHealth <= 0) {
                            bossHealth = 0;
                            scores[0] += 20000;
                            endingFlags[1] = 1;
                        }
                        bombState[0]++;
                        bombPosition[0] = 0;
                        bombPosition[1] = 16;
                        bombState[3] = 3;
                        bombState[4] = 20;
                    }
                    if (isPersistentType(typeIdx) == 0) {
                        removeObject(idx);
                    }
                    return;
                }
            }
            return;
        }
        if (sprites[0][5] != 0 && idx != 0) {
            // A melee hit needs meleeTimer and an overlap with the 24-pixel box starting at
            // playerX - 4. It is off on stageIndex 6, roomIndex 7 at difficulty 0 to 2, and for types
            // with flag bit 27 or 28. Clearing meleeTimer afterwards means one attack hits only
            // the first overlapping actor.
            if (meleeTimer > 0 && (x2 >= playerX - 4 && x2 <= playerX + 20 || playerX - 4 >= x2 && playerX - 4 <= x2 + width)
                    && (y2 >= playerY - 4 && y2 <= playerY + 20 || playerY - 4 >= y2 && playerY - 4 <= y2 + height)
                    && (stageIndex != 6 || roomIndex != 7 || wilyPhase != 0 && wilyPhase != 1 && wilyPhase != 2)
                    && (tileFrames[sprites[idx][6]] & 268435456) == 0
                    && (tileFrames[sprites[idx][6]] & 134217728) == 0) {
                if (sprites[idx][2] != 8 && sprites[idx][1] != 7) {
                    hitObject(999, idx);
                } else {
                    if (sprites[idx][13] == 0) {
                        if (stageIndex == 6 && roomIndex != 7) {
                            if (roomIndex != 7) {
                                sprites[idx][5] -= stageTable[roomIndex - 1][selectedWeapon];
                            }
                        } else if (roomIndex == 7) {
                            finalStageTarget = idx;
                            sprites[idx][5] -= stageTable[stageIndex][selectedWeapon];
                        }
                        sprites[idx][13] = 10;
                        if (sprites[idx][5] <= 0) {
                            if (spriteFrames[sprites[idx][6]][21] != 0) {
                                changeObjectState(idx, 21);
                            }
                            sprites[idx][5] = 0;
                            previousScreen = gameState;
                            gameState = 140;
                            screenSetupState = 0;
                            scores[0] += sprites[idx][7];
                            stageEndTimer = 0;
                            playMusic(6);
                            endingFlags[1] = 1;
                        } else {
                            playMusic(2);
                        }
                        bossHealth = sprites[idx][5];
                    }
                    bossHealth = sprites[idx][5];
                }
                meleeTimer = 0;
            }
            // No contact effects happen while cheatToggle is 1, or on roomIndex 7 once
            // bossHealth has reached 0.
            if (cheatToggle == 1 || roomIndex == 7 && bossHealth == 0) {
                return;
            }
            // Contact: the toucher's column 11 decides the effect. Zero or more is damage, -1 to
            // -99 heals by its size up to 20, -200 clears bit 6 of clearedStages, and other values
            // of -100 or less refill the current weapon by -(value + 100): -110 gives 10 energy.
            if (collides(0, idx) == 1) {
                if (spriteFrames[sprites[idx][6]][11] >= 0) {
                    if (stageIndex == 6 && bossHealth == 0) {
                        return;
                    }
                    if (sprites[idx][14] != 0) {
                        return;
                    }
                    // hurtTimer is a 20-tick grace period, and contact deals nothing while it is
                    // nonzero. A slot-11 value of 999 deals a flat 3 only at difficulty 1. At
                    // other difficulties it falls to the next branch and deals its full value.
                    if (hurtTimer == 0 && sprites[idx][11] == 999 && wilyPhase == 1) {
                        sprites[0][5] -= 3;
                        hurtTimer = 20;
                        // Hurt pose is tile 21, or 20 facing right, shifted for the weapon, and
                        // jumpState 2 starts a fall.
                        spriteFrames[0][8] = 21;
                        if (facing == 1) {
                            spriteFrames[0][8] = 20;
                        }
                        jumpState = 2;
                        onLadder = 0;
                        applyWeaponSprite();
                        playMusic(4);
                    } else if (hurtTimer == 0 && spriteFrames[sprites[idx][6]][11] > 0) {
                        sprites[0][5] -= spriteFrames[sprites[idx][6]][11];
                        hurtTimer = 20;
                        spriteFrames[0][8] = 21;
                        if (facing == 1) {
                            spriteFrames[0][8] = 20;
                        }
                        jumpState = 2;
                        onLadder = 0;
                        applyWeaponSprite();
                        if (sprites[0][5] > 0) {
                            playMusic(4);
                        }
                    }
                } else if (spriteFrames[sprites[idx][6]][11] > -100) {
                    sprites[0][5] -= spriteFrames[sprites[idx][6]][11];
                    if (sprites[0][5] > 20) {
                        sprites[0][5] = 20;
                    }
                    removeObject(idx);
                    playMusic(3);
                } else {
                    if (spriteFrames[sprites[idx][6]][11] == -200) {
                        if ((clearedStages & 64) != 0) {
                            clearedStages ^= 64;
                        }
                        removeObject(idx);
                    } else {
                        if (selectedWeapon != 0) {
                            weaponEnergy[selectedWeapon - 1] -= spriteFrames[sprites[idx][6]][11] + 100;
                            if (weaponEnergy[selectedWeapon - 1] > 20) {
                                weaponEnergy[selectedWeapon - 1] = 20;
                            }
                        }
                        removeObject(idx);
                    }
                    playMusic(3);
                }
                // Contact can push slot 5 to or below 0; it is clamped to 0 and screenTimer is
                // cleared.
                if (sprites[0][5] <= 0) {
                    sprites[0][5] = 0;
                    playMusic(6);
                    screenTimer = 0;
                }
            }
        }
    }

    /**
     * Checks whether the player, moving by the current jump frame, lands. It returns 0 while
     * airborne and 1 when grounded. It returns 2 when the cell below is non-solid and not passable
     * but the body cells are. jumpStep resets on every nonzero result except a platform landing.
     */
    public static final int tryStep(int stepMode) {
        int result = 0;
        int px = sprites[0][3];
        int py = sprites[0][4];
        short moveIdx = spriteFrames[sprites[0][6]][12];
        int climb = 0;
        int mapBase = (stageIndex * 2016) + (roomIndex * 252);
        // A step that would take Y past 88 is not tested and counts as airborne.
        if (py + motionTables[moveIdx][jumpStep] > 88) {
            return 0;
        }
        int canFall = 0;
        int aligned = 0;
        // An unaligned player stands on two cells, at X + 4 and X + 12, an aligned one on the cell
        // at X + 4: X 20 gives 24 % 8 = 0, so only map column 24 / 8 + 1 = 4 is tested.
        if ((px + 4) % 8 != 0) {
            if (roomTiles[mapData[mapBase + ((py + 16 + motionTables[moveIdx][jumpStep]) / 8 + 1) * 18 + ((px + 4) / 8) + 1] & 255] == 0 && roomTiles[mapData[mapBase + ((py + 16 + motionTables[moveIdx][jumpStep]) / 8 + 1) * 18 + ((px + 12) / 8) + 1] & 255] == 0 && py < 88) {
                canFall = 1;
                aligned = 0;
            }
        } else if (roomTiles[mapData[mapBase + ((py + 16 + motionTables[moveIdx][jumpStep]) / 8 + 1) * 18 + ((px + 4) / 8) + 1] & 255] == 0 && py < 88) {
            canFall = 1;
            aligned = 1;
        }
        if (onLadder == 0) {
            if (canFall == 1) {
                int passBelow = 0;
                if (aligned == 0) {
                    if (isPassable(mapBase + ((py + 16 + motionTables[moveIdx][jumpStep]) / 8 + 1) * 18 + ((px + 4) / 8) + 1) == 1 && isPassable(mapBase + ((py + 16 + motionTables[moveIdx][jumpStep]) / 8 + 1) * 18 + ((px + 12) / 8) + 1) == 1) {
                        passBelow = 1;
                    }
                } else if (isPassable(mapBase + ((py + 16 + motionTables[moveIdx][jumpStep]) / 8 + 1) * 18 + ((px + 4) / 8) + 1) == 1) {
                    passBelow = 1;
                }
                // Passable cells below mean open air, so the fall goes on.
                if (passBelow == 1) {
                    result = 0;
                    jumpState = 2;
                } else {
                    int passBody = 0;
                    if (aligned == 0) {
                        if (isPassable(mapBase + (((py + motionTables[moveIdx][jumpStep]) / 8) + 1) * 18 + ((px + 4) / 8) + 1) == 1 && isPassable(mapBase + ((((py + 8) + motionTables[moveIdx][jumpStep]) / 8) + 1) * 18 + ((px + 4) / 8) + 1) == 1 && isPassable(mapBase + (((py + motionTables[moveIdx][jumpStep]) / 8) + 1) * 18 + ((px + 12) / 8) + 1) == 1 && isPassable(mapBase + ((((py + 8) + motionTables[moveIdx][jumpStep]) / 8) + 1) * 18 + ((px + 12) / 8) + 1) == 1) {
                            passBody = 1;
                        }
                    } else if (isPassable(mapBase + (((py + motionTables[moveIdx][jumpStep]) / 8) + 1) * 18 + ((px + 4) / 8) + 1) == 1 && isPassable(mapBase + ((((py + 8) + motionTables[moveIdx][jumpStep]) / 8) + 1) * 18 + ((px + 4) / 8) + 1) == 1) {
                        passBody = 1;
                    }
                    // A cell below that is neither solid nor passable, with passable body cells,
                    // means the player stands on top of a climbable cell; this is reported as 2.
                    if (passBody == 1) {
                        result = 1;
                        climb = 1;
                    }
                }
                // Land on a moving platform below the player
                for (int other = 1; other < 256; other++) {
                    if (sprites[other][0] == 1 && (tileFrames[sprites[other][6]] & 2097152) != 0 && Math.abs(sprites[0][3] + 8 - (sprites[other][3] + (spriteFrames[sprites[other][6]][3] / 2))) < 12 && sprites[0][4] + 12 < sprites[other][4] && sprites[0][4] + 16 + motionTables[0][jumpStep] > sprites[other][4]) {
                        // A platform (flag bit 21) within 12 of the player's centre, whose top
                        // lies between the player's Y + 12 and the foot after this step, catches
                        // the player 16 above it; with stepMode 0 the player also moves by the
                        // platform's X velocity.
                        jumpState = 0;
                        sprites[0][4] = sprites[other][4] - 16;
                        if (stepMode == 0) {
                            sprites[0][3] += spriteFrames[sprites[other][6]][1];
                        }
                        return 1;
                    }
                }
            } else {
                result = 1;
            }
            if (result == 0) {
                return 0;
            }
            // Landing snaps Y to the grid, and jumpState becomes 0 only above Y 80.
            sprites[0][4] = ((sprites[0][4] + motionTables[0][jumpStep]) / 8) * 8;
            if (sprites[0][4] < 80) {
                jumpState = 0;
            }
            jumpStep = 0;
            if (climb == 1) {
                return 2;
            }
            return 1;
        }
        // With onLadder nonzero the player counts as grounded without any checks.
        jumpState = 0;
        jumpStep = 0;
        return 1;
    }

    // Shifts the player's base sprite into the sprite set that matches the selected weapon.
    public static void applyWeaponSprite() {
        short sprite = spriteFrames[sprites[0][6]][8];
        // Only base sprites below 27 are shifted, so calling this again on an already shifted
        // value leaves it unchanged. selectedWeapon 0 or above 6 leaves the sprite as is. For example,
        // base 3 at selectedWeapon 2 becomes 57.
        if (sprite < 27) {
            if (selectedWeapon == 1) {
                sprite += 27;
            }
            if (selectedWeapon == 2) {
                sprite += 54;
            }
            if (selectedWeapon == 3) {
                sprite += 90;
            }
            if (selectedWeapon == 4) {
                sprite += 117;
            }
            if (selectedWeapon == 5) {
                sprite += 143;
            }
            if (selectedWeapon == 6) {
                sprite += 170;
            }
        }
        spriteFrames[sprites[0][6]][8] = sprite;
    }

    public static void updatePlayerSprite() {
        // When either counter is above 15 the sprite and walkFrame are left untouched for this
        // frame.
        if (shakeHurtTimer <= 15 && hurtTimer <= 15) {
            int tile = sprites[0][6];
            if (onLadder == 1) {
                // Multiples of 6 show 18 and other multiples of 3 show 23. Other frames keep the
                // current sprite, and this branch returns without advancing walkFrame.
                if (walkFrame % 3 == 0) {
                    spriteFrames[tile][8] = 23;
                    if (walkFrame % 6 == 0) {
                        spriteFrames[tile][8] = 18;
                    }
                }
                if (shootTimer != 0) {
                    spriteFrames[tile][8] = 19;
                    if (facing == 0) {
                        spriteFrames[tile][8] = 22;
                    }
                }
                applyWeaponSprite();
                return;
            }
            if (jumpState == 0) {
                // Walking poses: walkFrame 0 stands, 2, 5 and 8 are strides, and 11 resets
                // walkFrame to 4. With the increment at the end, a walk loops through 5, 8 and 11,
                // one pose every three ticks.
                switch (walkFrame) {
                    case 0:
                        spriteFrames[tile][8] = 0;
                        if (facing == 0) {
                            spriteFrames[tile][8] = 15;
                        }
                        // A shooting pose replaces the stride pose of the same step.
                        if (shootTimer != 0) {
                            spriteFrames[tile][8] = 4;
                            if (facing == 0) {
                                spriteFrames[tile][8] = 11;
                            }
                        }
                        applyWeaponSprite();
                        // The bonus sprites are assigned after applyWeaponSprite, so they are
                        // never shifted by selectedWeapon. Moving this block above the offset call would
                        // change which image is shown.
                        if (carryingSign == 1) {
                            spriteFrames[tile][8] = 80;
                            if (facing == 0) {
                                spriteFrames[tile][8] = 83;
                            }
                        }
                        break;
                    case 2:
                        spriteFrames[tile][8] = 2;
                        if (facing == 0) {
                            spriteFrames[tile][8] = 13;
                        }
                        if (shootTimer != 0) {
                            spriteFrames[tile][8] = 9;
                            if (facing == 1) {
                                spriteFrames[tile][8] = 6;
                            }
                        }
                        applyWeaponSprite();
                        if (carryingSign == 1) {
                            spriteFrames[tile][8] = 85;
                            if (facing == 0) {
                                spriteFrames[tile][8] = 88;
                            }
                        }
                        break;
                    case 5:
                        spriteFrames[tile][8] = 1;
                        if (facing == 0) {
                            spriteFrames[tile][8] = 14;
                        }
                        if (shootTimer != 0) {
                            spriteFrames[tile][8] = 10;
                            if (facing == 1) {
                                spriteFrames[tile][8] = 5;
                            }
                        }
                        applyWeaponSprite();
                        if (carryingSign == 1) {
                            spriteFrames[tile][8] = 84;
                            if (facing == 0) {
                                spriteFrames[tile][8] = 89;
                            }
                        }
                        break;
                    case 8:
                        spriteFrames[tile][8] = 3;
                        if (facing == 0) {
                            spriteFrames[tile][8] = 12;
                        }
                        if (shootTimer != 0) {
                            spriteFrames[tile][8] = 8;
                            if (facing == 1) {
                                spriteFrames[tile][8] = 7;
                            }
                        }
                        applyWeaponSprite();
                        if (carryingSign == 1) {
                            spriteFrames[tile][8] = 86;
                            if (facing == 0) {
                                spriteFrames[tile][8] = 87;
                            }
                        }
                        break;
                    case 11:
                        spriteFrames[tile][8] = 1;
                        if (facing == 0) {
                            spriteFrames[tile][8] = 14;
                        }
                        if (shootTimer != 0) {
                            spriteFrames[tile][8] = 10;
                            if (facing == 1) {
                                spriteFrames[tile][8] = 5;
                            }
                        }
                        applyWeaponSprite();
                        if (carryingSign == 1) {
                            spriteFrames[tile][8] = 84;
                            if (facing == 0) {
                                spriteFrames[tile][8] = 89;
                            }
                        }
                        walkFrame = 4;
                        break;
                    default:
                        break;
                }
            } else {
                spriteFrames[tile][8] = 16;
                if (facing == 0) {
                    spriteFrames[tile][8] = 25;
                }
                if (shootTimer != 0) {
                    spriteFrames[tile][8] = 24;
                    if (facing == 1) {
                        spriteFrames[tile][8] = 17;
                    }
                }
                applyWeaponSprite();
                // walkFrame is reset to 0 here, and the increment below makes it 1 if walkKey
                // is nonzero.
                walkFrame = 0;
            }
            // walkFrame advances only while walkKey is nonzero, so the pose holds still
            // otherwise.
            if (walkKey != 0) {
                walkFrame++;
            }
            return;
        }
    }

    // Draws a 32x32 framed stage slot; flag 1 uses the highlighted frame tiles.
    public final void drawStageTile(int x, int y, int flag) {
        if (flag == 1) {
            drawTile(screenGraphics, 6, 8, 8, x, y, 59);
            drawTile(screenGraphics, 6, 8, 8, x + 8, y, 63);
            drawTile(screenGraphics, 6, 8, 8, x + 16, y, 63);
            drawTile(screenGraphics, 6, 8, 8, x + 24, y, 60);
            drawTile(screenGraphics, 6, 8, 8, x, y + 8, 66);
            drawTile(screenGraphics, 6, 8, 8, x + 24, y + 8, 64);
            drawTile(screenGraphics, 6, 8, 8, x, y + 16, 66);
            drawTile(screenGraphics, 6, 8, 8, x + 24, y + 16, 64);
            drawTile(screenGraphics, 6, 8, 8, x, y + 24, 62);
            drawTile(screenGraphics, 6, 8, 8, x + 8, y + 24, 65);
            drawTile(screenGraphics, 6, 8, 8, x + 16, y + 24, 65);
            drawTile(screenGraphics, 6, 8, 8, x + 24, y + 24, 61);
        } else {
            drawTile(screenGraphics, 6, 8, 8, x, y, 42);
            drawTile(screenGraphics, 6, 8, 8, x + 8, y, 46);
            drawTile(screenGraphics, 6, 8, 8, x + 16, y, 46);
            drawTile(screenGraphics, 6, 8, 8, x + 24, y, 43);
            drawTile(screenGraphics, 6, 8, 8, x, y + 8, 58);
            drawTile(screenGraphics, 6, 8, 8, x + 24, y + 8, 47);
            drawTile(screenGraphics, 6, 8, 8, x, y + 16, 58);
            drawTile(screenGraphics, 6, 8, 8, x + 24, y + 16, 47);
            drawTile(screenGraphics, 6, 8, 8, x, y + 24, 45);
            drawTile(screenGraphics, 6, 8, 8, x + 8, y + 24, 57);
            drawTile(screenGraphics, 6, 8, 8, x + 16, y + 24, 57);
            drawTile(screenGraphics, 6, 8, 8, x + 24, y + 24, 44);
        }
        // Black lines below and right of the frame give it a shadow, and the blue square fills its
        // 24-unit interior.
        screenGraphics.setColor(0);
        screenGraphics.drawLine((x + 1) * pixelScale / renderScale + drawOffsetX, (y + 32) * pixelScale / renderScale + drawOffsetY, (x + 31) * pixelScale / renderScale + drawOffsetX, (y + 32) * pixelScale / renderScale + drawOffsetY);
        screenGraphics.drawLine((x + 32) * pixelScale / renderScale + drawOffsetX, (y + 1) * pixelScale / renderScale + drawOffsetY, (x + 32) * pixelScale / renderScale + drawOffsetX, (y + 31) * pixelScale / renderScale + drawOffsetY);
        screenGraphics.setColor(0, 0, 255);
        screenGraphics.fillRect((x + 4) * pixelScale / renderScale + drawOffsetX, (y + 4) * pixelScale / renderScale + drawOffsetY, 24 * pixelScale / renderScale, 24 * pixelScale / renderScale);
    }

    /**
     * Menu: one item at a time is shown in a red band and changed with left and right; up and down
     * change sound and language in place, and confirming an action item flashes the screen for 16
     * frames before acting on it.
     */
    public final void updateMenuScreen() {
        int input = getKeyState();
        if (screenSetupState == 0) {
            screenSetupState = 1;
            // Entering the menu gives 2 lives.
            lives = 2;
            showDialog(strings[56], null);
            inputLocked = 0;
        }
        // While the countdown runs, keys are ignored; the action happens when it reaches 1.
        if (screenTimer > 1) {
            screenTimer--;
            if (screenTimer == 1) {
                screenSetupState = 0;
                // Items 10 and 1 open stage select for a new game with every stage bit set and
                // score 0; item 11 uses the saved mask in savedProgress[0].
                if (mainMenuCursor == 10 || mainMenuCursor == 1) {
                    gameState = 50;
                    inputDelay = 3;
                    inputLocked = 0;
                    // 127 sets bits 0 to 6 of clearedStages.
                    clearedStages = 127;
                    scores[0] = 0;
                }
                if (mainMenuCursor == 11) {
                    gameState = 50;
                    inputDelay = 3;
                    inputLocked = 0;
                    clearedStages = savedProgress[0];
                }
                if (mainMenuCursor == 2) {
                    gameState = 170;
                }
                if (mainMenuCursor == 5) {
                    exitGame();
                }
                screenTimer = 0;
                // Room images are dropped here; the stage intro builds them again.
                releaseImages();
                return;
            }
        } else if (inputLocked == 0) {
            if ((input & 0x100000) != 0 || (input & 1 << keyFire) != 0 || (input & 1 << keyNum5) != 0 || (input & 0x200000) != 0) {
                inputLocked = 1;
                // mainMenuCursor is the menu selection: 0 to 5 are the main items and 10 to 12 are the
                // submenu. Item 0 opens the submenu and 12 returns to the main items. Items 1, 2,
                // 5, 10 and 11 start a 16-frame countdown.
                if (mainMenuCursor == 0) {
                    setSoftKeyLabel(1, null);
                    mainMenuCursor = 10;
                } else if (mainMenuCursor != 1 && mainMenuCursor != 2 && mainMenuCursor != 5 && mainMenuCursor != 10 && mainMenuCursor != 11) {
                    if (mainMenuCursor == 12) {
                        mainMenuCursor = 0;
                    }
                } else {
                    setSoftKeyLabel(1, null);
                    playMusic(9);
                    screenTimer = 16;
                    if (mainMenuCursor == 10) {
                        clearedStages = 127;
                    }
                }
            }
            if ((input & 1 << keyLeft) != 0 || (input & 1 << keyNum4) != 0) {
                inputLocked = 1;
                if (mainMenuCursor == 10) {
                    mainMenuCursor = 12;
                } else if (mainMenuCursor == 11) {
                    mainMenuCursor = 10;
                } else if (mainMenuCursor != 0) {
                    mainMenuCursor--;
                } else {
                    mainMenuCursor = 5;
                }
            }
            if ((input & 1 << keyRight) != 0 || (input & 1 << keyNum6) != 0) {
                inputLocked = 1;
                if (mainMenuCursor == 10) {
                    mainMenuCursor = 11;
                } else if (mainMenuCursor == 11) {
                    mainMenuCursor = 12;
                } else if (mainMenuCursor == 12) {
                    mainMenuCursor = 10;
                } else {
                    mainMenuCursor++;
                    if (mainMenuCursor == 6) {
                        mainMenuCursor = 0;
                    }
                }
            }
            // Up cycles sound 0 to 2 and the language forward; each change is saved at once, the
            // language by loadLanguage.
            if ((input & 1 << keyUp) != 0 || (input & 1 << keyNum2) != 0) {
                inputLocked = 1;
                if (mainMenuCursor == 3) {
                    soundSetting++;
                    if (soundSetting == 3) {
                        soundSetting = 0;
                    }
                    saveRecord(4, soundSetting);
                }
                if (mainMenuCursor == 4) {
                    currentLanguageIndex++;
                    if (currentLanguageIndex >= languageArrayLength) {
                        currentLanguageIndex = 0;
                    }
                    loadLanguage(currentLanguageIndex);
                }
            }
            // Down also reacts to the confirm keys, so confirming on items 3 and 4 steps them
            // backward.
            if ((input & 1 << keyDown) != 0 || (input & 1 << keyNum8) != 0 || (input & 0x100000) != 0 || (input & 0x200000) != 0
                    || (input & 1 << keyFire) != 0 || (input & 1 << keyNum5) != 0) {
                inputLocked = 1;
                if (mainMenuCursor == 3) {
                    if (soundSetting != 0) {
                        soundSetting--;
                    } else {
                        soundSetting = 2;
                    }
                    saveRecord(4, soundSetting);
                }
                if (mainMenuCursor == 4) {
                    currentLanguageIndex--;
                    if (currentLanguageIndex < 0) {
                        currentLanguageIndex = languageArrayLength - 1;
                    }
                    loadLanguage(currentLanguageIndex);
                }
            }
        }
        // Odd countdown frames paint the whole screen white, so the chosen item flashes.
        if (screenTimer % 2 == 1) {
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        } else {
            int lineH = font.getHeight() + 5;
            // With a 208-pixel canvas and a 15-pixel font, lineH is 20 and the best-score line is
            // at 208 - 60 - 14 = 134.
            int top = getHeight() - 3 * lineH - (getHeight() - 120) / 6;
            screenGraphics.setColor(0, 0, 168);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            drawBackground(screenGraphics);
            screenGraphics.setColor(255, 0, 0);
            screenGraphics.fillRect(0, top + lineH, getWidth(), lineH);
            screenGraphics.setColor(255, 255, 255);
            drawCenteredText(screenGraphics, top, new StringBuffer().append(strings[1]).append(" : ").append(scores[1]).toString());
            if (mainMenuCursor == 0) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[2]);
            }
            if (mainMenuCursor == 1) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[3]);
            }
            if (mainMenuCursor == 2) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[4]);
            }
            if (mainMenuCursor == 3) {
                if (soundSetting == 0) {
                    drawCenteredText(screenGraphics, top + lineH + 3, strings[5]);
                }
                if (soundSetting == 1) {
                    drawCenteredText(screenGraphics, top + lineH + 3, strings[6]);
                }
                if (soundSetting == 2) {
                    drawCenteredText(screenGraphics, top + lineH + 3, strings[7]);
                }
            }
            if (mainMenuCursor == 4) {
                drawCenteredText(screenGraphics, top + lineH + 3, languageNames[currentLanguageIndex].toUpperCase());
            }
            if (mainMenuCursor == 5) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[8]);
            }
            if (mainMenuCursor == 10) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[9]);
            }
            if (mainMenuCursor == 11) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[10].toUpperCase());
            }
            if (mainMenuCursor == 12) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[11].toUpperCase());
            }
            drawCenteredText(screenGraphics, getHeight() - lineH, "(C) EXAMPLE STUDIO 2004");
            // The pixel position is converted back to logical units with the inverse ratio
            // renderScale/pixelScale.
            drawTile(screenGraphics, 5, 16, 16, 2, (top + lineH - 1) * renderScale / pixelScale, 104);
            drawTile(screenGraphics, 5, 16, 16, (getWidth() - 2) * renderScale / pixelScale - 16, (top + lineH - 1) * renderScale / pixelScale, 119);
        }
        repaintScreen();
        sleepMillis(40L);
    }

    /**
     * Draws sheets 1 and 2 centred with two coloured stripes between them, spread further on
     * taller canvases: height 208 puts sheet 1 at Y 31, the stripes at Y 75 and 80, and sheet 2 at
     * Y 63.
     */
    public void drawBackground(Graphics graphics) {
        int bandY = 1 + (getHeight() - 128) / 4;
        drawImageCentered(graphics, tileSheets, 1, bandY + 10);
        int bandY2 = bandY + (getHeight() - 128) / 12;
        graphics.setColor(0, 232, 216);
        graphics.fillRect(0, bandY2 + 48, getWidth(), 5);
        graphics.setColor(0, 112, 236);
        graphics.fillRect(0, bandY2 + 53, getWidth(), 5);
        drawImageCentered(graphics, tileSheets, 2, bandY2 + 36);
    }

    /**
     * Stage select: six stage frames in a ring and a centre slot, with the chosen frame blinking.
     * Confirm starts the stage's intro, and the right soft key returns to the menu.
     */
    public final void updateStageSelect() {
        int index = 0;
        String[] names = bossNames;
        if (screenSetupState == 0) {
            playMusic(19);
            screenSetupState = 1;
            stageCursor = 0;
            wilyPhase = 0;
            showDialog(strings[56], strings[11]);
            // stageCursor is the stage selection, where 0 to 5 are the ring slots and 6 is the
            // centre slot. The centre can be selected only when clearedStages is 0 or 64, and it is
            // then the initial choice.
            if (clearedStages == 0 || clearedStages == 64) {
                stageCursor = 6;
            }
            frameCounter = 0;
        }
        int input = getKeyState();
        // Confirm, jump, * and left soft key all start stage stageCursor at room 0; objects load
        // before resetLevel places the player.
        if (inputLocked == 0 && ((input & 0x100000) != 0 || (input & 1 << keyPound) != 0 || (input & 1 << keyJump) != 0 || (input & 1 << keyFire) != 0
                || (input & 1 << keyNum5) != 0 || (input & 1 << keyStar) != 0 || (input & 1 << keyMenu) != 0 || (input & 0x200000) != 0)) {
            stopMusic();
            stageIndex = stageCursor;
            roomIndex = 0;
            gameState = 60;
            loadLevelObjects();
            resetLevel();
        }
        // inputDelay 3 ignores further moves for three frames, since it counts down once per frame
        // at the end of this method.
        if (((input & 1 << keyRight) != 0 || (input & 1 << keyNum6) != 0) && inputDelay == 0) {
            inputDelay = 3;
            playMusic(7);
            stageCursor++;
            if (stageCursor == 6) {
                if (clearedStages != 0 && clearedStages != 64) {
                    stageCursor = 0;
                }
            } else if (stageCursor == 7) {
                stageCursor = 0;
            }
            screenTimer = 0;
        }
        if (((input & 1 << keyLeft) != 0 || (input & 1 << keyNum4) != 0) && inputDelay == 0) {
            inputDelay = 3;
            playMusic(7);
            stageCursor--;
            if (stageCursor == -1) {
                if (clearedStages != 0 && clearedStages != 64) {
                    stageCursor = 5;
                } else {
                    stageCursor = 6;
                }
            } else if (stageCursor == -1) {
                stageCursor = 6;
            }
            screenTimer = 0;
        }
        if ((input & 0x400000) != 0 && inputDelay == 0) {
            inputDelay = 3;
            inputLocked = 1;
            screenTimer = 0;
            gameState = 0;
            scores[0] = 0;
            mainMenuCursor = 0;
            screenSetupState = 0;
            stopMusic();
            setSoftKeyLabel(0, null);
            return;
        }
        int camX = screenOffsetX;
        int camY = screenOffsetY;
        // drawOffsetX and drawOffsetY act as the pixel offset added by drawStageTile and are reset to
        // 0 after drawing.
        drawOffsetX = screenOffsetX;
        drawOffsetY = screenOffsetY;
        screenGraphics.setColor(0, 198, 255);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        screenGraphics.setColor(0, 0, 0);
        // Black strip behind the stage name at logical Y 116.
        screenGraphics.fillRect(camX + 4 * pixelScale / renderScale, camY + 116 * pixelScale / renderScale, 120 * pixelScale / renderScale, 8 * pixelScale / renderScale);
        drawStageTile(28, 0, 0);
        drawStageTile(68, 0, 0);
        drawStageTile(88, 38, 0);
        drawStageTile(68, 76, 0);
        drawStageTile(28, 76, 0);
        drawStageTile(8, 38, 0);
        // screenTimer cycles 0 to 8. The highlight is drawn over the plain frame only while the
        // value is below 4, which makes it blink.
        if (screenTimer < 4) {
            if (stageCursor == 0) {
                drawStageTile(28, 0, 1);
            }
            if (stageCursor == 1) {
                drawStageTile(68, 0, 1);
            }
            if (stageCursor == 2) {
                drawStageTile(88, 38, 1);
            }
            if (stageCursor == 3) {
                drawStageTile(68, 76, 1);
            }
            if (stageCursor == 4) {
                drawStageTile(28, 76, 1);
            }
            if (stageCursor == 5) {
                drawStageTile(8, 38, 1);
            }
        }
        // The centre gets a frame and a sheet 7 tile only when bits 0 to 5 are clear; otherwise
        // three stacked 24 by 8 tiles, or the French image, show on three frames of four.
        if ((clearedStages & 0x3f) == 0) {
            drawStageTile(48, 38, 0);
            if (stageCursor == 6 && screenTimer < 4) {
                drawStageTile(48, 38, 1);
            }
            drawTile(screenGraphics, 7, 16, 16, 56, 50, 4);
        } else if (screenTimer % 4 != 0) {
            if (availableLanguages[currentLanguageIndex].equals("fr")) {
                drawImageAt(screenGraphics, imgFlags, 0, (camX + 52 - 3) * pixelScale / renderScale, (camY + 42) * pixelScale / renderScale);
            } else {
                drawTile(screenGraphics, 6, 24, 8, 52, 42, 15);
                drawTile(screenGraphics, 6, 24, 8, 52, 50, 16);
                drawTile(screenGraphics, 6, 24, 8, 52, 58, 17);
            }
        }
        // Bit n of clearedStages marks ring slot n as cleared and draws its icon inside that slot.
        if ((clearedStages & 1) == 1) {
            drawTile(screenGraphics, 5, 16, 24, 37, 4, 31);
        }
        if ((clearedStages & 2) == 2) {
            drawTile(screenGraphics, 5, 16, 16, 76, 12, 98);
        }
        if ((clearedStages & 4) == 4) {
            drawTile(screenGraphics, 5, 16, 16, 96, 50, 114);
        }
        if ((clearedStages & 8) == 8) {
            drawTile(screenGraphics, 5, 16, 16, 76, 88, 59);
        }
        if ((clearedStages & 0x10) == 16) {
            drawTile(screenGraphics, 5, 16, 24, 37, 80, 49);
        }
        if ((clearedStages & 0x20) == 32) {
            drawTile(screenGraphics, 5, 16, 16, 16, 50, 120);
        }
        drawTile(screenGraphics, 6, 8, 8, 0, 112, 42);
        drawTile(screenGraphics, 6, 8, 8, 0, 120, 45);
        drawTile(screenGraphics, 6, 8, 8, 120, 112, 43);
        drawTile(screenGraphics, 6, 8, 8, 120, 120, 44);
        for (int col = 0; col < 14; col++) {
            drawTile(screenGraphics, 6, 8, 8, 8 + col * 8, 112, 46);
            drawTile(screenGraphics, 6, 8, 8, 8 + col * 8, 120, 57);
        }
        // This centres the name on the 128-unit width using 8 units per character. bossNames
        // needs at least 7 entries, one per selection.
        drawBitmapText(screenGraphics, 64 - names[stageCursor].length() * 4, 116, names[stageCursor]);
        if (frameCounter < 50 || screenOffsetY > 15) {
            int barHeight = Math.max(font.getHeight() + 1, 15);
            int margin = getWidth() / 50;
            int barY = getHeight() - barHeight;
            // The bar is lowered to height-50+frameCounter when that is lower. For example, with
            // height 160, barHeight 15 and frameCounter 40, barY goes from 145 to 150.
            if (screenOffsetY < 20 && getHeight() - 50 + frameCounter > barY) {
                barY = getHeight() - 50 + frameCounter;
            }
            screenGraphics.setColor(0, 198, 255);
            screenGraphics.fillRect(0, barY, getWidth(), barHeight);
            screenGraphics.setColor(0);
            drawTextAt(screenGraphics, strings[56], margin, barY + 1);
            int rightX = margin + font.stringWidth(strings[11]);
            drawTextAt(screenGraphics, strings[11], getWidth() - rightX, barY + 1);
        }
        drawOffsetX = 0;
        drawOffsetY = 0;
        repaintScreen();
        screenTimer++;
        if (screenTimer > 8) {
            screenTimer = 0;
        }
        if (inputDelay != 0) {
            inputDelay--;
        }
    }

    /**
     * Instructions viewer: scrolls msgInstructions one line per press with up and down, and leaves
     * for the menu on fire, 5 or the right soft key.
     */
    public final void updateInstructionsScreen() {
        if (screenSetupState == 0) {
            showDialog(null, strings[11]);
            // instructionsPage is the number of visible lines. With ratio 3/2 it is 7.
            instructionsPage = 5 * pixelScale / renderScale;
            instructionsLine = 0;
            screenSetupState = 1;
        }
        if (inputLocked == 0) {
            int input = getKeyState();
            // 0x20000 and 0x80000 are the up and down game actions from mapKey; 0x500020 combines
            // the right soft key, fire and the 5 key.
            if ((input & 0x20000) != 0) {
                if (instructionsLine > 0) {
                    instructionsLine--;
                }
            } else if ((input & 0x80000) != 0) {
                // instructionsLine stays within 0 to length minus instructionsPage, so the last page is always
                // full when there are enough lines.
                if (instructionsLine < msgInstructions.length - instructionsPage) {
                    instructionsLine++;
                }
            } else if ((input & 0x500020) != 0) {
                clearKeyState();
                inputLocked = 1;
                screenSetupState = 0;
                gameState = 0;
                return;
            }
        }
        int width = getWidth();
        drawOffsetX = screenOffsetX;
        drawOffsetY = screenOffsetY;
        paintFrame(screenGraphics, 8);
        drawOffsetX = 0;
        drawOffsetY = 0;
        int baseY = screenOffsetY + 12 + (pixelScale > renderScale ? 6 : 0);
        int lineHeight = 20;
        screenGraphics.setColor(0, 255, 173);
        // Small triangles above and below the text show more lines in that direction.
        if (instructionsLine != 0 && msgInstructions.length > instructionsPage) {
            screenGraphics.drawLine(width / 2 - 2, baseY + 8 - 2 - 7, width / 2 + 3, baseY + 8 - 2 - 7);
            screenGraphics.drawLine(width / 2 - 1, baseY + 8 - 3 - 7, width / 2 + 2, baseY + 8 - 3 - 7);
            screenGraphics.drawLine(width / 2, baseY + 8 - 4 - 7, width / 2 + 1, baseY + 8 - 4 - 7);
        }
        screenGraphics.setColor(255, 255, 255);
        // Lines are 20 pixels apart and centred; anchor 17 is TOP | HCENTER.
        for (int line = 0; line < instructionsPage; line++) {
            if (instructionsLine + line < msgInstructions.length) {
                screenGraphics.drawString(msgInstructions[instructionsLine + line], width / 2, baseY + 4 + line * lineHeight, 17);
            }
        }
        screenGraphics.setColor(0, 255, 173);
        if (instructionsLine < msgInstructions.length - instructionsPage) {
            screenGraphics.drawLine(width / 2 - 2, baseY + lineHeight * instructionsPage + 1, width / 2 + 3, baseY + lineHeight * instructionsPage + 1);
            screenGraphics.drawLine(width / 2 - 1, baseY + lineHeight * instructionsPage + 2, width / 2 + 2, baseY + lineHeight * instructionsPage + 2);
            screenGraphics.drawLine(width / 2, baseY + lineHeight * instructionsPage + 3, width / 2 + 1, baseY + lineHeight * instructionsPage + 3);
        }
        repaintScreen();
    }

    // Splits text into lines no wider than maxWidth; a literal "\n" sequence forces a line break.
    public String[] wrapText(String text, int maxWidth) {
        // Texts shorter than maxWidth / 20 + 1 characters are returned whole, so under 6
        // characters for width 112.
        if (text.length() < maxWidth / 20 + 1) {
            return new String[]{text};
        }
        int start = 0;
        int last = text.length() - 1;
        Vector lines = new Vector<>(10);
        while (start < last) {
            StringBuffer buffer = new StringBuffer();
            int width = 0;
            int lastSpace = 0;
            char ch;
            // Characters are added while the running width stays below maxWidth; the character
            // that reaches it is left out and begins the next line.
            do {
                ch = text.charAt(start);
                width += screenGraphics.getFont().stringWidth(new StringBuffer().append("").append(ch).toString());
                if (ch == '\\' && text.charAt(start + 1) == 'n') {
                    ch = ' ';
                    start += 2;
                    break;
                }
                if (width >= maxWidth) {
                    break;
                }
                if (ch == ' ') {
                    lastSpace = buffer.length();
                }
                buffer.append(ch);
            } while (++start <= last);
            String piece = buffer.toString();
            // A line broken inside a word is cut after its last space and start moves back to the
            // word: "ab cd" broken after d becomes "ab " and start moves back two to c.
            if (start <= last && ch != ' ' && text.charAt(start - 1) != ' ' && lastSpace > 0) {
                piece = piece.substring(0, lastSpace + 1);
                start -= buffer.length() - lastSpace - 1;
            }
            // A leading space left by a break at a space is dropped.
            if (piece.length() > 0 && piece.charAt(0) == ' ') {
                lines.addElement(piece.substring(1, piece.length()));
            } else {
                lines.addElement(piece);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

  /**
   * Drops every room image and the array itself; buildLevelTile and paintStageIntro create a new
   * array before building.
   */
  public void releaseImages()
    {
    if (spriteImages == null)
    {
      return;
    }
    for (int k = 0; k < spriteImages.length; k++)
    {
      spriteImages[k] = null;
    }
    spriteImages = null;
    System.gc();
    }

  /**
   * Continue screen after a death: up and down pick retry or stage select, and confirm applies the
   * choice. With lives at -1 it is the game-over notice, and confirm returns to the menu.
   */
  public final void paintContinueScreen()
    {
    if (screenSetupState == 0)
    {
      // The best score is saved once on entry.
      updateBestScore();
      showDialog(strings[56], null);
      screenSetupState = 1;
    }

    int keys = getKeyState();

    // Up and down only choose continueChoice 0 or 1; the cursor row is 55 + 20 * (1 + continueChoice). The
    // confirm keys below act on that choice.
    if (((keys & (1 << keyUp))) != 0 || (keys & (1 << keyNum2)) != 0)
    {
      continueChoice = 0;
      inputLocked = 1;
    }

    if (((keys & (1 << keyDown))) != 0 || (keys & (1 << keyNum8)) != 0)
    {
      continueChoice = 1;
      inputLocked = 1;
    }

    if (((keys & 1048576) != 0) ||  ((keys & (1 << keyFire))) != 0 || ((keys & (1 << keyNum5))) != 0 || ((keys & (1 << keyPound))) != 0 
    		|| ((keys & (1 << keyJump))) != 0 || ((keys & 1 << keyStar)) != 0 || ((keys & (1 << keyMenu))) != 0
    		|| ((keys & 2097152)) != 0)
    {
      inputLocked = 1;
      System.gc();

      // A negative lives is the screen drawn with strings[57]. Confirming there returns to the
      // start state, with lives set back to 2 and the score cleared, and the map is not
      // restored.
      if (lives == -1)
      {
        screenSetupState = 0;
        gameState = 0;
        screenTimer = 0;
        lives = 2;
        rebuildScreen(0);
        scores[0] = 0;
        mainMenuCursor = 0;
        return;
      }

      // mapDataRestore must be at least as long as mapData.
      for (int i = 0; i < mapData.length; i++)
      {
        mapData[i] = mapDataRestore[i];
      }

      // Retry restarts the room from its entry drop with full energy and objects reloaded; the
      // other choice goes to stage select at room 0.
      if (continueChoice == 0)
      {
        gameState = 70;
        resetLevel();
        loadLevelObjects();
        resetEnergy();
      }
      else
      {
        inputDelay = 3;
        inputLocked = 0;
        gameState = 50;
        roomIndex = 0;
      }

      screenSetupState = 0;
      walkKey = 0;

      // All eight room images are rebuilt from the restored map, which undoes blocks and gates
      // changed in play.
      for (int j = 0; j < 8; j++)
      {
        buildLevelTile(j);
      }
    }

    // With the camera at the clip origin, paintFrame's fill, which adds drawOffsetX and drawOffsetY, lands
    // inside the clipped area. The camera is reset to 0 afterwards so later drawing is absolute.
    drawOffsetX = screenOffsetX;
    drawOffsetY = screenOffsetY;

    screenGraphics.setColor(0, 65, 198);
    screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    int scale = 20;
    paintFrame(screenGraphics, 8);

    if (lives >= 0)
    {
      drawCenteredText(screenGraphics, screenOffsetY + 15, strings[52]);
      // Positions are in a 128-unit design space scaled by pixelScale/renderScale: with 3/2, x = 34
      // becomes 51. Multiplying before dividing keeps integer truncation to one step.
      drawShadowedText(screenGraphics, screenOffsetX + 34 * pixelScale / renderScale, screenOffsetY + (57 + scale) * pixelScale / renderScale, strings[10].toUpperCase());
      drawShadowedText(screenGraphics, screenOffsetX + 34 * pixelScale / renderScale, screenOffsetY + (57 + 2 * scale) * pixelScale / renderScale, strings[54]);
      drawTile(screenGraphics, 5, 16, 16, 18, 55 + scale * (1 + continueChoice), 119);

      if (mainMenuCursor == 1)
      {
        drawTile(screenGraphics, 5, 16, 16, 48, 32, 44);
        drawShadowedText(screenGraphics, screenOffsetX + 80 * pixelScale / renderScale, screenOffsetY + 34 * pixelScale / renderScale, new StringBuffer().append("x ").append(lives).toString());
        drawCenteredText(screenGraphics, screenOffsetY + 54 * pixelScale / renderScale, new StringBuffer().append(strings[36]).append(" : ").append(scores[0]).toString());
      }
      else
      {
        drawImageCentered(screenGraphics, tileSheets, 2, screenOffsetY + (23 + scale / 2) * pixelScale / renderScale);
      }
    }
    else
    {
      drawImageCentered(screenGraphics, tileSheets, 2, screenOffsetY + 22 * pixelScale / renderScale);
      drawShadowedText(screenGraphics, screenOffsetX + 37 * pixelScale / renderScale, screenOffsetY + (55 + scale) * pixelScale / renderScale, strings[57]);
      drawCenteredText(screenGraphics, screenOffsetY + (55 + 2 * scale) * pixelScale / renderScale, new StringBuffer().append(strings[36]).append(" : ").append(scores[0]).toString());
    }

    drawOffsetX = 0;
    drawOffsetY = 0;
    repaintScreen();
    }

  /**
   * Stage intro over 65 calls of screenTimer: white flashes on odd calls up to 12, then the
   * stage's portrait and name, with lives and score in mode 1. After the flashes it restores the
   * map and builds the room images once; at 64 it starts the entry drop with full energy.
   */
  public final void paintStageIntro()
    {
    if (screenTimer == 1)
    {
      playMusic(20);
      screenSetupState = 0;
      showDialog(null, null);
      endingFlags[0] = 2;
    }

    if ((((screenTimer & 1) != 0)) && (screenTimer <= 12))
    {
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    }
    else
    {
      int baseY = screenOffsetY;
      drawOffsetY = baseY;
      int leftX = Math.max(0, (getWidth() - 128) / 2);
      screenGraphics.setColor(0, 198, 255);
      screenGraphics.fillRect(0, 0, getWidth(), getHeight());
      screenGraphics.setColor(0, 66, 255);
      screenGraphics.fillRect(0, baseY + 48 * pixelScale / renderScale, getWidth(), 32 * pixelScale / renderScale);

      if (stageIndex == 0)
      {
        drawTile(screenGraphics, 5, 16, 24, 20, 52, 31);
      }

      if (stageIndex == 1)
      {
        drawTile(screenGraphics, 5, 16, 16, 20, 60, 98);
      }

      if (stageIndex == 2)
      {
        drawTile(screenGraphics, 5, 16, 16, 20, 60, 114);
      }

      if (stageIndex == 3)
      {
        drawTile(screenGraphics, 5, 16, 16, 20, 60, 59);
      }

      if (stageIndex == 4)
      {
        drawTile(screenGraphics, 5, 16, 24, 20, 52, 49);
      }

      if (stageIndex == 5)
      {
        drawTile(screenGraphics, 5, 16, 16, 20, 60, 120);
      }

      if (stageIndex == 6)
      {
        drawTile(screenGraphics, 7, 16, 16, 20, 60, 4);
      }

      drawBitmapText(screenGraphics, 48, 60, bossNames[stageIndex]);
      if (mainMenuCursor == 1)
      {
        drawShadowedText(screenGraphics, leftX + 20, baseY / 2 + 20, strings[3]);
        drawTile(screenGraphics, 5, 16, 16, 48, 86, 44);
        drawShadowedText(screenGraphics, leftX + 68, baseY + 88 * pixelScale / renderScale, new StringBuffer().append("x ").append(lives).toString());
        drawCenteredText(screenGraphics, baseY + 118 * pixelScale / renderScale, new StringBuffer().append(strings[36]).append(" : ").append(scores[0]).toString());
      }

      if ((mainMenuCursor == 10) | (mainMenuCursor == 11))
      {
        drawShadowedText(screenGraphics, leftX + 20, baseY / 2 + 20, strings[2]);
      }

      drawOffsetY = 0;

      // Setup runs on the first call after the flashes.
      if ((screenSetupState == 0) && (screenTimer > 12))
      {
        for (int i = 0; i < mapData.length; i++)
        {
          mapData[i] = mapDataRestore[i];
        }

        releaseImages();
        spriteImages = new Image[8];
        for (int j = 0; j < 8; j++)
        {
          buildLevelTile(j);
        }
        screenSetupState = 1;
      }
    }

    repaintScreen();
    sleepMillis(40L);

    if (screenTimer < 64)
    {
      screenTimer++;
    }
    else
    {
      screenSetupState = 0;
      screenTimer = 0;
      gameState = 70;

      resetEnergy();
      endingFlags[0] = 0;
      stopMusic();
    }
  }

  /**
   * Weapon screen: shows health, the energy of each weapon whose bit is clear, and three
   * description strings for the cursor. Closing returns to previousScreen; confirming also selects
   * the weapon.
   */
  public final void updateWeaponSelect()
    {
    int keys = getKeyState();
    
    // Closing with * or the right soft key keeps the old weapon.
    if ((inputLocked == 0) && ((((keys & (1 << keyStar))) != 0) || ((keys & (1 << keyMenu))) != 0 || (keys & 0x400000) != 0))
    {
      inputLocked = 1;
      gameState = previousScreen;
      if (weaponCursor != 5)
      {
        meleeTimer = 0;
      }
      screenTimer = 0;
      showDialog(null, strings[58]);
      // Music stopped when the screen opened restarts only for looping tracks, 11 and up except
      // 21.
      if ((cachedNowPlayingIdx >= 11) && (cachedNowPlayingIdx != 21))
      {
        playTrack(cachedNowPlayingIdx, true);
      }

      return;
    }

    // Bit 0x200000 is accepted even while inputLocked is set, unlike the other confirm keys. This
    // path saves the selection in selectedWeapon before weaponCursor returns to 0. The menu-key path above
    // leaves weaponCursor as it is.
    if (((inputLocked == 0) && ((((keys & 0x100000)) != 0) || ((keys & 1 << keyFire)) != 0 || 
    		((keys & 1 << keyNum5) != 0))) || ((keys & 0x200000) != 0)) {
      if (((keys & 1 << keyFire)) != 0 || ((keys & (1 << keyNum5))) != 0 || ((keys & 0x200000)) != 0) {
        fireKeyDown = 1;
      }
      inputLocked = 1;
      gameState = previousScreen;
      selectedWeapon = weaponCursor;
      if (weaponCursor != 5)
      {
        meleeTimer = 0;
      }
      screenTimer = 0;
      weaponCursor = 0;
      showDialog(null, strings[58]);
      if ((cachedNowPlayingIdx >= 11) && (cachedNowPlayingIdx != 21))
      {
        playTrack(cachedNowPlayingIdx, true);
      }

      return;
    }

    if ((((keys & 1 << keyDown) != 0) || ((keys & 1 << keyNum8) != 0)) && (inputDelay == 0))
    {
      // inputDelay limits the rate of held keys. It is decremented once per frame at the end of
      // this method, so a held direction moves the cursor at most once every three frames.
      inputDelay = 3;
      playMusic(7);

      // The eight entries form two columns of four (cursor x from weaponCursor % 2, y from weaponCursor
      // / 2), so up and down step by 2 and wrap within the same column: 6 + 2 = 8 becomes 0, and 7
      // + 2 = 9 becomes 1.
      weaponCursor += 2;

      if (weaponCursor == 8)
      {
        weaponCursor = 0;
      }

      if (weaponCursor == 9)
      {
        weaponCursor = 1;
      }

      // Skip entries whose bit is set in the cleared mask
      while ((clearedStages & 1 << weaponCursor - 1) == 1 << weaponCursor - 1)
      {
        weaponCursor += 1;

        if (weaponCursor == 8)
        {
          weaponCursor = 0;
        }

      }

      screenTimer = 0;
    }

    if ((((keys & 1 << keyUp) != 0) || ((keys & (1 << keyNum2)) != 0)) && (inputDelay == 0))
    {
      inputDelay = 3;
      playMusic(7);

      weaponCursor -= 2;

      if (weaponCursor == -2)
      {
        weaponCursor = 6;
      }

      if (weaponCursor == -1)
      {
        weaponCursor = 7;
      }

      // Entry k is skipped while bit k-1 of clearedStages is set, matching the board where bar
      // weaponEnergy[k-1] is hidden once that bit is set. For entry 0 the shift count is -1, which Java
      // masks to 31, so entry 0 is skipped only if bit 31 is set. At least one entry must have its
      // bit clear, or this loop does not end.
      while ((clearedStages & 1 << weaponCursor - 1) == 1 << weaponCursor - 1)
      {
        weaponCursor -= 1;

        if (weaponCursor == -1)
        {
          weaponCursor = 7;
        }

      }

      screenTimer = 0;
    }

    if ((((keys & 1 << keyLeft) != 0) || ((keys & (1 << keyNum4)) != 0)) && ((inputDelay == 0)))
    {
      inputDelay = 3;
      playMusic(7);

      weaponCursor -= 1;

      if (weaponCursor == -1)
      {
        weaponCursor = 7;
      }

      while ((clearedStages & 1 << weaponCursor - 1) == 1 << weaponCursor - 1)
      {
        weaponCursor -= 1;

        if (weaponCursor == -1)
        {
          weaponCursor = 7;
        }

      }

      screenTimer = 0;
    }

    if ((((keys & 1 << keyRight) != 0) || ((keys & 1 << keyNum6) != 0)) && (inputDelay == 0))
    {
      inputDelay = 3;
      playMusic(7);

      weaponCursor += 1;

      if (weaponCursor == 8)
      {
        weaponCursor = 0;
      }

      while ((clearedStages & 1 << weaponCursor - 1) == 1 << weaponCursor - 1)
      {
        weaponCursor += 1;

        if (weaponCursor == 8)
        {
          weaponCursor = 0;
        }

      }

      screenTimer = 0;
    }

    drawOffsetX = worldOffsetX;
    drawOffsetY = worldOffsetY;
    int startX = worldOffsetX;
    int startY = worldOffsetY;

    paintFrame(screenGraphics, 8);

    screenGraphics.setColor(0, 0, 0);
    screenGraphics.drawLine(startX + 124 * pixelScale / renderScale, startY + 5 * pixelScale / renderScale, startX + 124 * pixelScale / renderScale, startY + 118 * pixelScale / renderScale);
    screenGraphics.drawLine(startX + 5 * pixelScale / renderScale, startY + 120 * pixelScale / renderScale, startX + 122 * pixelScale / renderScale, startY + 120 * pixelScale / renderScale);
    screenGraphics.fillRect(startX + 21 * pixelScale / renderScale, startY + 13 * pixelScale / renderScale, 42 * pixelScale / renderScale, 6 * pixelScale / renderScale);
    screenGraphics.setColor(255, 255, 255);
    screenGraphics.fillRect(startX + 22 * pixelScale / renderScale, startY + 14 * pixelScale / renderScale, 2 * sprites[0][5] * pixelScale / renderScale, 4 * pixelScale / renderScale);
    drawTile(screenGraphics, 6, 8, 8, 12, 12, 67);

    // The bar for weaponEnergy[n] is drawn only while bit n of clearedStages is clear. Bits 0 to 6 map to
    // weaponEnergy[0] to weaponEnergy[6].
    if ((clearedStages & 1) != 1)
    {
      drawTile(screenGraphics, 6, 8, 8, 66, 12, 68);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 75 * pixelScale / renderScale, startY + 13 * pixelScale / renderScale, 42 * pixelScale / renderScale, 6 * pixelScale / renderScale);
      screenGraphics.setColor(115, 115, 115);
      screenGraphics.fillRect(startX + 76 * pixelScale / renderScale, startY + 14 * pixelScale / renderScale, 2 * weaponEnergy[0] * pixelScale / renderScale, 4 * pixelScale / renderScale);
    }

    if ((clearedStages & 2) != 2)
    {
      drawTile(screenGraphics, 6, 8, 8, 12, 24, 69);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 21 * pixelScale / renderScale, startY + 25 * pixelScale / renderScale, 42 * pixelScale / renderScale, 6 * pixelScale / renderScale);
      screenGraphics.setColor(255, 178, 95);
      screenGraphics.fillRect(startX + 22 * pixelScale / renderScale, startY + 26 * pixelScale / renderScale, 2 * weaponEnergy[1] * pixelScale / renderScale, 4 * pixelScale / renderScale);
    }

    if ((clearedStages & 4) != 4)
    {
      drawTile(screenGraphics, 6, 8, 8, 66, 24, 70);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 75 * pixelScale / renderScale, startY + 25 * pixelScale / renderScale, 42 * pixelScale / renderScale, 6 * pixelScale / renderScale);
      screenGraphics.setColor(33, 57, 239);
      screenGraphics.fillRect(startX + 76 * pixelScale / renderScale, startY + 26 * pixelScale / renderScale, 2 * weaponEnergy[2] * pixelScale / renderScale, 4 * pixelScale / renderScale);
    }

    if ((clearedStages & 8) != 8)
    {
      drawTile(screenGraphics, 6, 8, 8, 12, 36, 71);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 21 * pixelScale / renderScale, startY + 37 * pixelScale / renderScale, 42 * pixelScale / renderScale, 6 * pixelScale / renderScale);
      screenGraphics.setColor(0, 148, 0);
      screenGraphics.fillRect(startX + 22 * pixelScale / renderScale, startY + 38 * pixelScale / renderScale, 2 * weaponEnergy[3] * pixelScale / renderScale, 4 * pixelScale / renderScale);
    }
    if ((clearedStages & 16) != 16)
    {
      drawTile(screenGraphics, 6, 8, 8, 66, 36, 72);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 75 * pixelScale / renderScale, startY + 37 * pixelScale / renderScale, 42 * pixelScale / renderScale, 6 * pixelScale / renderScale);
      screenGraphics.setColor(222, 41, 0);
      screenGraphics.fillRect(startX + 76 * pixelScale / renderScale, startY + 38 * pixelScale / renderScale, 2 * weaponEnergy[4] * pixelScale / renderScale, 4 * pixelScale / renderScale);
    }

    if ((clearedStages & 32) != 32)
    {
      drawTile(screenGraphics, 6, 8, 8, 12, 48, 73);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 21 * pixelScale / renderScale, startY + 49 * pixelScale / renderScale, 42 * pixelScale / renderScale, 6 * pixelScale / renderScale);
      screenGraphics.setColor(255, 255, 0);
      screenGraphics.fillRect(startX + 22 * pixelScale / renderScale, startY + 50 * pixelScale / renderScale, 2 * weaponEnergy[5] * pixelScale / renderScale, 4 * pixelScale / renderScale);
    }

    if ((clearedStages & 64) != 64)
    {
      drawTile(screenGraphics, 6, 8, 8, 66, 48, 79);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(startX + 75 * pixelScale / renderScale, startY + 49 * pixelScale / renderScale, 42 * pixelScale / renderScale, 6 * pixelScale / renderScale);
      screenGraphics.setColor(0, 255, 220);
      screenGraphics.fillRect(startX + 76 * pixelScale / renderScale, startY + 50 * pixelScale / renderScale, 2 * weaponEnergy[6] * pixelScale / renderScale, 4 * pixelScale / renderScale);
    }

    screenGraphics.setColor(255, 0, 0);
    // Strings from 12 hold three lines per entry, so cursor 2 shows strings 18, 19 and 20.
    drawTitleMessage(screenGraphics, strings[12 + 3 * weaponCursor + 0], strings[12 + 3 * weaponCursor + 1], strings[12 + 3 * weaponCursor + 2]);
    // Here screenTimer is a blink counter. It is reset at 8 and incremented every frame, so after
    // the first pass it cycles 1 to 8 and the cursor shows on 1 to 3.
    if (screenTimer < 4)
    {
      // The arrow sits in column weaponCursor % 2 (X 1 or 53) and row weaponCursor / 2, 12 units
      // apart: cursor 5 is at (53, 32).
      drawTile(screenGraphics, 5, 16, 16, 1 + weaponCursor % 2 * 52, 8 + 12 * (weaponCursor / 2), 119);
    }

    if (screenTimer == 8)
    {
      screenTimer = 0;
    }
    screenTimer += 1;
    if (inputDelay != 0)
    {
      inputDelay -= 1;
    }

    drawOffsetX = 0;
    drawOffsetY = 0;
    int barHeight = Math.max(font.getHeight() + 1, 15);
    int textMargin = getWidth() / 50;
    int barY = getHeight() - barHeight;

    if (screenOffsetY <= 15)
    {
      // When screenOffsetY is at most 15, frameCounter may push the bar lower, but never above the
      // bottom-aligned position.
      barY = Math.max(getHeight() - barHeight, getHeight() - 50 + frameCounter);
    }

    screenGraphics.setColor(0, 198, 255);
    screenGraphics.fillRect(0, barY, getWidth(), barHeight);
    screenGraphics.setColor(0);
    drawTextAt(screenGraphics, strings[56], textMargin, barY + 1);

    int rightStart = textMargin + font.stringWidth(strings[11]);
    drawTextAt(screenGraphics, strings[11], getWidth() - rightStart, barY + 1);

    repaintScreen();
    }

  /**
   * Draws the blue bordered panel used by several screens: corner and edge tiles of sheet 6 around
   * a 112 by 108 fill. With tileFrameNum 8 the far edges sit at 116 and 112 and 13 edge tiles run
   * from 12 to 108.
   */
  public void paintFrame(Graphics g, int tileFrameNum)
    {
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
    g.fillRect(drawOffsetX + 8 * pixelScale / renderScale, drawOffsetY + 8 * pixelScale / renderScale, 112 * pixelScale / renderScale, 108 * pixelScale / renderScale);
  }

  /**
   * Scrolls from room roomIndex to roomIndex + 1 frame by frame in the direction of
   * slideDirection, then enters the new room with the player placed at the matching edge.
   */
  public final void slideForward()
    {
    boolean fin = false;
    if (screenSetupState == 0)
    {
      screenSetupState = 1;
      endingFlags[0] = 1;
    }

    if (slideDirection == 1)
    {
      slideY[0] += 2;
      slideY[1] = (slideY[0] - 96);

      // Vertical slides move 2 units per frame over a 96-unit screen. The slide ends when
      // slideY[1] is -2, that is slideY[0] = 94, after 47 frames. The equality test needs
      // both offsets to start at 0; any other start misses the match and the slide never ends.
      if (slideY[1] == -2)
      {
        fin = true;
        sprites[0][4] = 86;
      }
    }

    if (slideDirection == 2)
    {
      slideY[0] -= 2;
      slideY[1] = (slideY[0] + 96);

      if (slideY[1] == -2)
      {
        fin = true;
        sprites[0][4] = 0;
      }
    }

    if (slideDirection == 3)
    {
      slideX[0] += 4;
      slideX[1] = (slideX[0] - 128);

      // Horizontal slides move 4 units per frame over a 128-unit screen and end at slideX[0] =
      // 124, after 31 frames.
      if (slideX[1] == -4)
      {
        fin = true;
        sprites[0][3] = 112;
      }
    }

    if (slideDirection == 4)
    {
      slideX[0] -= 4;
      slideX[1] = (slideX[0] + 128);

      if (slideX[1] == -4)
      {
        fin = true;
        sprites[0][3] = -4;
      }
    }

    if (!fin)
    {
      // The screen being left uses sprite slot roomIndex and the incoming screen uses roomIndex
      // + 1, so roomIndex + 1 must stay below 8, the length of sprites.
      drawImageAt(screenGraphics, spriteImages, roomIndex + 0, slideX[0] * pixelScale / renderScale + worldOffsetX, slideY[0] * pixelScale / renderScale + worldOffsetY);
      drawImageAt(screenGraphics, spriteImages, roomIndex + 1, slideX[1] * pixelScale / renderScale + worldOffsetX, slideY[1] * pixelScale / renderScale + worldOffsetY);

      // The player gets the offset of the screen being left, so it moves along with that screen.
      // Row sprites[0][6] of spriteFrames supplies columns 7, 3, 4 and 8 to drawTile.
      drawTile(screenGraphics, spriteFrames[sprites[0][6]][7], spriteFrames[sprites[0][6]][3], spriteFrames[sprites[0][6]][4], sprites[0][3] + slideX[0], sprites[0][4] + slideY[0], spriteFrames[sprites[0][6]][8]);
      
      drawStatusBar();
      repaintScreen();
    }
    else
    {
      // Once finished, roomIndex advances, and updateStage can start a boss intro before the
      // room's objects load.
      endingFlags[0] = 0;
      slideX[0] = 0;
      slideX[1] = 0;

      slideY[0] = 0;
      slideY[1] = 0;

      slideDirection = 0;

      roomIndex += 1;
      gameState = 20;
      screenSetupState = 0;

      updateStage();
      loadLevelObjects();
    }
  }

  /**
   * Same as slideForward toward room roomIndex - 1; it does not call updateStage, so going back
   * never starts a boss intro.
   */
  public final void slideBackward()
    {
    boolean fin = false;
    if (screenSetupState == 0)
    {
      screenSetupState = 1;
      endingFlags[0] = 1;
    }

    if (slideDirection == 1)
    {
      slideY[0] -= 2;
      slideY[1] = (slideY[0] + 96);

      // Mirror of slideForward: the offsets run negative, and the slide ends when slideY[1]
      // reaches 2 (slideY[0] = -94).
      if (slideY[1] == 2)
      {
        fin = true;
        sprites[0][4] = 0;
      }

    }

    if (slideDirection == 2)
    {
      slideY[0] += 2;
      slideY[1] = (slideY[0] - 96);

      if (slideY[1] == 2)
      {
        fin = true;
        sprites[0][4] = 86;
      }

    }

    if (slideDirection == 3)
    {
      slideX[0] -= 4;
      slideX[1] = (slideX[0] + 128);

      if (slideX[1] == 4)
      {
        fin = true;
        sprites[0][3] = -4;
      }

    }

    if (slideDirection == 4)
    {
      slideX[0] += 4;
      slideX[1] = (slideX[0] - 128);

      if (slideX[1] == 4)
      {
        fin = true;
        sprites[0][3] = 112;
      }

    }

    if (!fin)
    {
      drawImageAt(screenGraphics, spriteImages, roomIndex, slideX[0] * pixelScale / renderScale + worldOffsetX, slideY[0] * pixelScale / renderScale + worldOffsetY);
      // The incoming screen is roomIndex - 1, so roomIndex must be at least 1 here.
      drawImageAt(screenGraphics, spriteImages, roomIndex - 1, slideX[1] * pixelScale / renderScale + worldOffsetX, slideY[1] * pixelScale / renderScale + worldOffsetY);

      drawTile(screenGraphics, spriteFrames[sprites[0][6]][7], spriteFrames[sprites[0][6]][3], spriteFrames[sprites[0][6]][4], sprites[0][3] + slideX[0], sprites[0][4] + slideY[0], spriteFrames[sprites[0][6]][8]);

      drawStatusBar();
      repaintScreen();
    }
    else
    {
      endingFlags[0] = 0;
      gameState = 20;

      slideX[0] = 0;
      slideX[1] = 0;
      slideY[0] = 0;
      slideY[1] = 0;

      slideDirection = 0;
      roomIndex -= 1;

      loadLevelObjects();
    }
  }

  /**
   * Limits drawing to the play field; callers restore the full clip afterwards.
   */
  public void applyClip(Graphics g)
    {
    g.setClip(screenOffsetX, screenOffsetY, levelCols, levelRows);
    }

    /**
     * One frame of play: counts timers down, runs the entry drop, reads keys for walking, firing,
     * jumping, ladders and menus, checks room exits, death and the boss gate, then draws the room,
     * every active object, the boss phases, the player and the status bar. Player logic waits
     * while readyTimer runs.
     */
    public final void tick() {
        int tempKeys = 0;
        // The player's spriteFrames row is shared by every object using it, so writing
        // SPRITE_FRAMESDATA changes what all of them draw.
        int animIdx = sprites[0][OBJECT_SPRITE_IN_USE];
        // The boss timers count down every tick, readyTimer or not.
        if (bossHopDelay != 0) {
            bossHopDelay--;
        }
        if (copyBossHitTimer != 0) {
            copyBossHitTimer--;
        }
        if (blockBossHitTimer != 0) {
            blockBossHitTimer--;
        }

        if (screenSetupState == 0) {
            showDialog(null, strings[58]);
            // The room command is issued only during the entry (gameState 70) while the player is
            // alive: 11 + stageIndex for normal rooms, 17 or 18 for the edge rooms.
            if (soundSetting == 0 && sprites[0][OBJECT_IMPACT] > 0 && gameState == 70 && soundSetting == 0) {
                if (roomIndex != 7 && stageIndex != 6) {
                    playMusic(11 + stageIndex);
                } else if (roomIndex == 0) {
                    playMusic(17);
                } else {
                    playMusic(18);
                }
            }
            screenSetupState = 1;
        }
        if (readyTimer == 0) {
            if (gameState == 70) {
                // The entry target Y is the second of the room's two roomEntries values. For stageIndex
                // 1 and roomIndex 2 it is at index 16 + 4 + 1 = 21.
                if (sprites[0][OBJECT_POS_Y] == roomEntries[stageIndex * 16 + roomIndex * 2 + 1]) {
                    updateStage();
                    return;
                }
                // The drop moves 8 units per tick from Y -16, so the target Y must be reachable in
                // steps of 8.
                sprites[0][OBJECT_POS_Y] += 8;
                facing = 1;
            } else {
                if (hurtTimer != 0) {
                    hurtTimer--;
                }
                if (shakeHurtTimer != 0) {
                    shakeHurtTimer--;
                }
                // For the first five ticks of a hurt the keys are ignored, and the knockback
                // branch further down moves the player instead.
                if (hurtTimer < 15 && shakeHurtTimer < 15) {
                    tempKeys = getKeyState();
                    // Bit 22 of the key mask opens the pause menu. It is refused while gameState
                    // is 140 or the player has no impact left.
                    if ((tempKeys & 0x400000) != 0 && gameState != 140 && sprites[0][OBJECT_IMPACT] > 0) {
                        pauseGame();
                    }
                    // Player control is off during boss intros, phases 100 to 130 and 136, and at
                    // zero health.
                    if (gameState != 90 && gameState != 100 && gameState != 110 && gameState != 120 && gameState != 130 && gameState != 136 && sprites[0][OBJECT_IMPACT] > 0) {
                        if (onLadder == 0) {
                            // keyLeft and keyNum4 turn the player to facing 0, which selects the
                            // Left sprite variants, with a lower X bound of -4. keyRight and
                            // keyNum6 turn to facing 1, with an upper bound of 120.
                            if ((tempKeys & (1 << keyLeft)) == 0 && (tempKeys & (1 << keyNum4)) == 0) {
                                if ((tempKeys & (1 << keyRight)) == 0 && (tempKeys & (1 << keyNum6)) == 0) {
                                    if (shootTimer == 0) {
                                        walkFrame = 0;
                                        spriteFrames[animIdx][SPRITE_FRAMESDATA] = 0;
                                        if (facing == 0) {
                                            spriteFrames[animIdx][SPRITE_FRAMESDATA] = 15;
                                        }
                                    } else {
                                        walkKey = 0;
                                    }
                                } else {
                                    facing = 1;
                                    if (walkKey != 18) {
                                        walkFrame = 0;
                                    }
                                    walkKey = 18;
                                    if (sprites[0][OBJECT_POS_X] < 120) {
                                        updateActor(0);
                                    }
                                }
                            } else {
                                facing = 0;
                                if (walkKey != 16) {
                                    walkFrame = 0;
                                }
                                walkKey = 16;
                                if (sprites[0][OBJECT_POS_X] >= -4) {
                                    updateActor(0);
                                }
                            }
                        } else {
                            if ((tempKeys & (1 << keyLeft)) != 0 || (tempKeys & (1 << keyNum4)) != 0) {
                                facing = 0;
                            }
                            if ((tempKeys & (1 << keyRight)) != 0 || (tempKeys & (1 << keyNum6)) != 0) {
                                facing = 1;
                            }
                        }

                        // Fire fires once per key press: fireKeyDown stays 1 until both fire keys are
                        // released.
                        if (fireKeyDown == 1 && (tempKeys & (1 << keyFire)) == 0 && (tempKeys & (1 << keyNum5)) == 0) {
                            fireKeyDown = 0;
                        }
                        // weapon fire
                        if (fireKeyDown == 0 && ((tempKeys & (1 << keyFire)) != 0 || (tempKeys & (1 << keyNum5)) != 0) && fireHeld == 0
                            && ((selectedWeapon != 0 || selectedWeapon != 7) && shotCount == 0 || (selectedWeapon == 0 || selectedWeapon == 7) && shotCount < 3 || carryingSign == 1)
                            && shootTimer < 14 && sprites[0][OBJECT_IMPACT] > 0 && gameState != 140) {
                            // selectedWeapon selects the weapon, and weaponEnergy[selectedWeapon - 1] pays for it at 2
                            // per shot, or 4 for the shield. selectedWeapon 0 and 7 allow up to three
                            // shots while shotCount counts to 3; the other weapons set shotCount
                            // to 3 at once.
                            fireKeyDown = 1;
                            int fire = 0;
                            int shotFrame = 0;
                            if (selectedWeapon == 0) {
                                shotFrame = PLAYABLE_Right_FIRE_01;
                                if (facing == 0) {
                                    shotFrame = PLAYABLE_Left_FIRE_01;
                                }
                                shotCount++;
                                fire = 1;
                            }
                            if (selectedWeapon == 1 && weaponEnergy[0] > 0) {
                                shotFrame = PLAYABLE_Right_FIRE_02;
                                if (facing == 0) {
                                    shotFrame = PLAYABLE_Left_FIRE_02;
                                }
                                shotCount = 3;
                                weaponEnergy[0] -= 2;
                                fire = 1;
                            }
                            if (selectedWeapon == 3 && weaponEnergy[2] > 0) {
                                shotFrame = PLAYABLE_Right_FIRE_03;
                                if (facing == 0) {
                                    shotFrame = PLAYABLE_Left_FIRE_03;
                                }
                                shotCount = 3;
                                weaponEnergy[2] -= 2;
                                fire = 1;
                            }
                            if (selectedWeapon == 4 && weaponEnergy[3] > 0) {
                                shotFrame = PLAYABLE_Right_FIRE_04;
                                if (facing == 0) {
                                    shotFrame = PLAYABLE_Left_FIRE_04;
                                }
                                shotCount = 3;
                                weaponEnergy[3] -= 2;
                                fire = 1;
                            }
                            if (selectedWeapon == 5 && weaponEnergy[4] > 0) {
                                shotFrame = PLAYABLE_Right_FIRE_05;
                                if (facing == 0) {
                                    shotFrame = PLAYABLE_Left_FIRE_05;
                                }
                                shotCount = 3;
                                weaponEnergy[4] -= 2;
                                fire = 1;
                                meleeTimer = 20;
                            }
                            if (selectedWeapon == 6 && weaponEnergy[5] > 0) {
                                shotFrame = PLAYABLE_Right_FIRE_06;
                                if (facing == 0) {
                                    shotFrame = PLAYABLE_Left_FIRE_06;
                                }
                                shotCount = 3;
                                weaponEnergy[5] -= 2;
                                fire = 1;
                            }
                            if (selectedWeapon == 7 && weaponEnergy[6] > 0 && sprites[0][OBJECT_POS_Y] >= 0) {
                                shotFrame = PLAYABLE_Right_FIRE_08;
                                if (facing == 0) {
                                    shotFrame = PLAYABLE_Left_FIRE_08;
                                }
                                shotCount++;
                                weaponEnergy[6] -= 2;
                                fire = 1;
                            }
                            if (selectedWeapon == 2 && weaponEnergy[1] > 0) {
                                if (carryingSign == 0) {
                                    // pick up an adjacent sign object instead of firing
                                    for (int i = 1; i < 256; i++) {
                                        if (sprites[i][OBJECT_ID] == 1 && spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][0] == BLOCK_SIGN_LADDER) {
                                            if (sprites[i][OBJECT_POS_X] + 16 - sprites[0][OBJECT_POS_X] == 4 && sprites[0][OBJECT_POS_Y] == sprites[i][OBJECT_POS_Y]) {
                                                carryingSign = 1;
                                                removeObject(i);
                                                shotCount++;
                                            }
                                            if (sprites[i][OBJECT_POS_X] - sprites[0][OBJECT_POS_X] == 12 && sprites[0][OBJECT_POS_Y] == sprites[i][OBJECT_POS_Y]) {
                                                carryingSign = 1;
                                                removeObject(i);
                                                shotCount++;
                                            }
                                        }
                                    }
                                    if (carryingSign == 0) {
                                        shotFrame = 518;
                                        if (facing == 0) {
                                            shotFrame = 519;
                                        }
                                        carryingSign = 0;
                                        shotCount = 3;
                                        weaponEnergy[1] -= 2;
                                    }
                                } else {
                                    shotFrame = PLAYABLE_DeployableShield_FIRE;
                                    spriteFrames[animIdx][SPRITE_FRAMESDATA] = 81;
                                    if (onLadder == 1) {
                                        spriteFrames[animIdx][SPRITE_FRAMESDATA] += 15;
                                    }
                                    if (facing == 0) {
                                        shotFrame = 35;
                                        spriteFrames[animIdx][SPRITE_FRAMESDATA] = 82;
                                        if (onLadder == 1) {
                                            spriteFrames[animIdx][SPRITE_FRAMESDATA] += 11;
                                        }
                                    }
                                    carryingSign = 0;
                                    shotCount = 3;
                                    weaponEnergy[1] -= 4;
                                }
                                if (weaponEnergy[1] < 0) {
                                    weaponEnergy[1] = 0;
                                }
                                fire = 1;
                            }
                            if (fire == 1) {
                                fireHeld = 1;
                                int w = findFreeObjectSlot();
                                // Returning here ends the whole tick without drawing or
                                // repainting. Ammo, shotCount, fireKeyDown and fireHeld have
                                // already been changed by this point.
                                if (w == -1 || shotFrame == 0) {
                                    return;
                                }
                                playMusic(0);
                                if (selectedWeapon == 1) {
                                    // 999 marks "no tracked slot", since the loops here only scan
                                    // slots 0 to 255. Only shots with selectedWeapon 1 are remembered.
                                    trackedShotSlot = w;
                                } else {
                                    trackedShotSlot = 999;
                                }
                                sprites[w][OBJECT_SPRITE_IN_USE] = shotFrame;
                                sprites[w][OBJECT_ID] = 1;
                                // shotFrame is a spriteFrames row. The new object starts at
                                // the player's position shifted by that row's SPRITE_ALIGN and
                                // SPRITE_ALIGNID offsets.
                                sprites[w][OBJECT_POS_X] = sprites[0][OBJECT_POS_X] + spriteFrames[shotFrame][SPRITE_ALIGN];
                                sprites[w][OBJECT_POS_Y] = sprites[0][OBJECT_POS_Y] + spriteFrames[shotFrame][SPRITE_ALIGNID];
                                sprites[w][OBJECT_IMPACT] = 0;
                                sprites[w][8] = 0;
                                sprites[w][9] = 0;
                                sprites[w][10] = 0;
                                sprites[w][11] = 0;
                                shootTimer = 15;
                                walkFrame = 0;
                            }
                        }
                        // inputLocked and jumpHeld both block a repeat, so the jump starts only
                        // once per press. During gameState 115 a jump also arms bossHopDelay, which
                        // makes the boss hop.
                        if (((tempKeys & (1 << keyPound)) != 0 || (tempKeys & (1 << keyJump)) != 0) && jumpHeld == 0 && inputLocked == 0) {
                            inputLocked = 1;
                            if (gameState == 115) {
                                bossHopDelay = 10;
                            }
                            // A jump starts only when standing, and X is made even so the 2-unit
                            // walk stays on even positions; on a ladder, jump without up or down
                            // lets go of it.
                            if (onLadder == 0) {
                                if (jumpState == 0) {
                                    jumpHeld = 1;
                                    jumpState = 1;
                                    if (sprites[0][OBJECT_POS_X] % 2 != 0) {
                                        sprites[0][OBJECT_POS_X] = sprites[0][OBJECT_POS_X] / 2 * 2;
                                    }
                                }
                            } else if ((tempKeys & (1 << keyUp)) == 0 && (tempKeys & (1 << keyDown)) == 0) {
                                jumpState = 2;
                                jumpStep = 5;
                                onLadder = 0;
                                updatePlayerSprite();
                            }
                        }
                        // Releasing jump off a ladder ends a rise at once by switching to falling
                        // from step 0.
                        if ((tempKeys & (1 << keyPound)) == 0 && (tempKeys & (1 << keyJump)) == 0 && onLadder == 0) {
                            jumpState = 2;
                            jumpStep = 0;
                        }
                    }
                } else if (facing == 0) {
                    // Knockback pushes the player against its facing: facing left it is moved
                    // right, and the other way round.
                    walkKey = 18;
                    if (sprites[0][OBJECT_POS_X] < 120) {
                        updateActor(0);
                    }
                } else {
                    walkKey = 16;
                    if (sprites[0][OBJECT_POS_X] >= -4) {
                        updateActor(0);
                    }
                }

                if (sprites[0][OBJECT_IMPACT] > 0) {
                    // The dialog can open only when no cutscene is running, the shield bonus is
                    // not active and input is unlocked. gameState and the weapon are kept in
                    // previousScreen and weaponCursor.
                    if (gameState != 90 && gameState != 100 && gameState != 110 && gameState != 120
                        && gameState != 130 && gameState != 136 && gameState != 140
                        && ((tempKeys & (1 << keyStar)) != 0 || (tempKeys & (1 << keyMenu)) != 0) && carryingSign != 1 && inputLocked == 0) {
                        stopCurrentMusic();
                        inputLocked = 1;
                        previousScreen = gameState;
                        gameState = 80;
                        frameCounter = 0;
                        weaponCursor = selectedWeapon;
                        showDialog(strings[56], strings[11]);
                    }
                    if (jumpState == 1) {
                        // Map index layout: each room holds 14 rows of 18 tiles (252 bytes) with a
                        // one-tile border, hence the +1 on row and column, and each stageIndex holds 8
                        // rooms (2016 bytes). For example, stageIndex 1, roomIndex 2, X 20, Y 32
                        // gives 2016 + 504 + 5*18 + 25/8 + 1 = 2614. Both probes, at X+5 and X+11,
                        // must be clear in roomTiles for the rise to continue.
                        if (roomTiles[mapData[stageIndex * 2016 + roomIndex * 252 + (sprites[0][OBJECT_POS_Y] / 8 + 1) * 18 + (sprites[0][OBJECT_POS_X] + 5) / 8 + 1] & 0xff] == 0
                            && roomTiles[mapData[stageIndex * 2016 + roomIndex * 252 + (sprites[0][OBJECT_POS_Y] / 8 + 1) * 18 + (sprites[0][OBJECT_POS_X] + 11) / 8 + 1] & 0xff] == 0) {
                            // Rising follows motionTables[0] from jumpStep up to 7, after which
                            // jumpState 2 falls back through the same table downward.
                            sprites[0][OBJECT_POS_Y] -= motionTables[0][jumpStep];
                            if (jumpStep == 7) {
                                jumpState = 2;
                            } else {
                                jumpStep++;
                            }
                        } else {
                            jumpState = 2;
                        }
                    }
                    // Falling is applied only while tryStep(0) returns 0 and the player is off the
                    // ladder (onLadder 0).
                    if ((jumpState == 2 || jumpState == 0) && onLadder == 0) {
                        if (tryStep(0) == 0) {
                            sprites[0][OBJECT_POS_Y] += motionTables[0][jumpStep];
                        }
                        if (jumpStep != 0) {
                            jumpStep--;
                        }
                    }
                    // The cell at the player's feet, at X + 4 and Y + 8, kills on codes 26, 73 and
                    // 88.
                    int footTile = mapData[stageIndex * 2016 + roomIndex * 252 + ((sprites[0][OBJECT_POS_Y] + 8) / 8 + 1) * 18 + (sprites[0][OBJECT_POS_X] + 4) / 8 + 1];
                    if (footTile == BLOCK_REC || footTile == BLOCK_REC_ENNEMY || footTile == BLOCK_LADDER) {
                        sprites[0][OBJECT_IMPACT] = 0;
                    }
                    // ladder climbing
                    if ((tempKeys & (1 << keyUp)) != 0 || (tempKeys & (1 << keyNum2)) != 0) {
                        if (onLadder == 0) {
                            // Grabbing: a climbable cell in the player's column or the next one
                            // snaps X to 4 left or right of that column's start.
                            if (sprites[0][OBJECT_POS_Y] >= 0) {
                                if (isPassable(stageIndex * 2016 + roomIndex * 252 + (sprites[0][OBJECT_POS_Y] / 8 + 1) * 18 + sprites[0][OBJECT_POS_X] / 8 + 1) == 0
                                    && sprites[0][OBJECT_POS_X] < sprites[0][OBJECT_POS_X] / 8 * 8 + 8) {
                                    sprites[0][OBJECT_POS_X] = sprites[0][OBJECT_POS_X] / 8 * 8 - 4;
                                    onLadder = 1;
                                    jumpState = 0;
                                    jumpStep = 0;
                                    walkFrame = 0;
                                }
                                if (isPassable(stageIndex * 2016 + roomIndex * 252 + (sprites[0][OBJECT_POS_Y] / 8 + 1) * 18 + (sprites[0][OBJECT_POS_X] + 8) / 8 + 1) == 0
                                    && sprites[0][OBJECT_POS_X] < sprites[0][OBJECT_POS_X] / 8 * 8 + 8) {
                                    sprites[0][OBJECT_POS_X] = sprites[0][OBJECT_POS_X] / 8 * 8 + 4;
                                    onLadder = 1;
                                    jumpState = 0;
                                    jumpStep = 0;
                                    walkFrame = 0;
                                }
                            }
                        } else if (sprites[0][OBJECT_POS_Y] > -8) {
                            // On a ladder, up climbs 2 per tick until neither the body cell nor
                            // the foot cell at X + 4 is climbable, then steps off with Y snapped
                            // to the grid.
                            if (isPassable(stageIndex * 2016 + roomIndex * 252 + ((sprites[0][OBJECT_POS_Y] + 8) / 8 + 1) * 18 + ((sprites[0][OBJECT_POS_X] + 4) / 8 + 1)) != 0
                                && isPassable(stageIndex * 2016 + roomIndex * 252 + (sprites[0][OBJECT_POS_Y] / 8 + 1) * 18 + ((sprites[0][OBJECT_POS_X] + 4) / 8 + 1)) != 0) {
                                onLadder = 0;
                                sprites[0][OBJECT_POS_Y] = sprites[0][OBJECT_POS_Y] / 8 * 8;
                                applyWeaponSprite();
                                walkFrame = 0;
                            } else {
                                sprites[0][OBJECT_POS_Y] -= 2;
                                walkKey = 0;
                                walkFrame++;
                            }
                        }
                    }
                    // On a ladder, down moves 2 per tick and lets go as a fall once the cell under
                    // the feet is not climbable; at Y 86 or more no test is made. Off the ladder,
                    // standing on a ladder top (tryStep 2) grabs it and moves 8 down.
                    if ((tempKeys & (1 << keyDown)) != 0 || (tempKeys & (1 << keyNum8)) != 0) {
                        inputLocked = 1;
                        if (onLadder == 1) {
                            if (sprites[0][OBJECT_POS_Y] < 86) {
                                if (isPassable(stageIndex * 2016 + roomIndex * 252 + ((sprites[0][OBJECT_POS_Y] + 16) / 8 + 1) * 18 + (sprites[0][OBJECT_POS_X] + 8) / 8 + 1) == 1) {
                                    walkFrame++;
                                    onLadder = 0;
                                    spriteFrames[animIdx][SPRITE_FRAMESDATA] = 0;
                                    sprites[0][OBJECT_POS_Y] = sprites[0][OBJECT_POS_Y] / 8 * 8;
                                    walkFrame = 0;
                                    jumpState = 2;
                                } else {
                                    sprites[0][OBJECT_POS_Y] += 2;
                                    walkFrame++;
                                }
                            } else {
                                sprites[0][OBJECT_POS_Y] += 2;
                                walkFrame++;
                            }
                        } else if (tryStep(1) == 2) {
                            if (isPassable(stageIndex * 2016 + roomIndex * 252 + ((sprites[0][OBJECT_POS_Y] + 16) / 8 + 1) * 18 + sprites[0][OBJECT_POS_X] / 8 + 1) == 0) {
                                sprites[0][OBJECT_POS_X] = sprites[0][OBJECT_POS_X] / 8 * 8 - 4;
                                onLadder = 1;
                                spriteFrames[animIdx][SPRITE_FRAMESDATA] = 18;
                                jumpState = 0;
                                jumpStep = 0;
                                sprites[0][OBJECT_POS_Y] += 8;
                                walkKey = 0;
                            }
                            if (isPassable(stageIndex * 2016 + roomIndex * 252 + ((sprites[0][OBJECT_POS_Y] + 16) / 8 + 1) * 18 + (sprites[0][OBJECT_POS_X] + 8) / 8 + 1) == 0) {
                                sprites[0][OBJECT_POS_X] = sprites[0][OBJECT_POS_X] / 8 * 8 + 4;
                                onLadder = 1;
                                spriteFrames[animIdx][SPRITE_FRAMESDATA] = 18;
                                jumpState = 0;
                                jumpStep = 0;
                                sprites[0][OBJECT_POS_Y] += 8;
                                walkKey = 0;
                            }
                        }
                    }
                }

                // room exits
                if (roomIndex != 0 && stageIndex != 6 && roomIndex != 7) {
                    // Each roomLinks entry k describes the link between rooms k and k+1 of a
                    // stageIndex, so 7 links cover 8 rooms and 7 rows give the 49 entries. From room L
                    // the link below it is read at L-1, and leaving through it sets gameState
                    // 160. The link above it is read at L and sets 150. The same value means
                    // opposite edges seen from the two rooms: for value 0, room k+1 leaves through
                    // the bottom and room k through the top.
                    if (roomLinks[stageIndex * 7 + roomIndex - 1] == 0 && (sprites[0][OBJECT_POS_Y] >= 84 && onLadder == 0 || sprites[0][OBJECT_POS_Y] >= 88 && onLadder == 1)) {
                        screenSetupState = 0;
                        slideDirection = 1;
                        gameState = 160;
                    }
                    if (roomLinks[stageIndex * 7 + roomIndex - 1] == 1 && sprites[0][OBJECT_POS_Y] < -4 && onLadder == 1) {
                        screenSetupState = 0;
                        slideDirection = 2;
                        gameState = 160;
                    }
                    if (roomLinks[stageIndex * 7 + roomIndex - 1] == 2 && sprites[0][OBJECT_POS_X] > 116) {
                        screenSetupState = 0;
                        slideDirection = 3;
                        gameState = 160;
                    }
                    if (roomLinks[stageIndex * 7 + roomIndex - 1] == 3 && sprites[0][OBJECT_POS_X] < -4) {
                        screenSetupState = 0;
                        slideDirection = 4;
                        gameState = 160;
                    }
                }
                // Reading entry L needs L below 7; otherwise the index would fall on the next
                // row's first link, or past the 49 entries on stageIndex 6.
                if (roomIndex != 7) {
                    if (roomLinks[stageIndex * 7 + roomIndex] == 0 && sprites[0][OBJECT_POS_Y] <= -4 && onLadder == 1) {
                        screenSetupState = 0;
                        slideDirection = 1;
                        gameState = 150;
                    }
                    if (roomLinks[stageIndex * 7 + roomIndex] == 1 && (sprites[0][OBJECT_POS_Y] >= 84 && onLadder == 0 || sprites[0][OBJECT_POS_Y] >= 88 && onLadder == 1)) {
                        screenSetupState = 0;
                        slideDirection = 2;
                        gameState = 150;
                    }
                    if (roomLinks[stageIndex * 7 + roomIndex] == 2 && sprites[0][OBJECT_POS_X] <= -8) {
                        screenSetupState = 0;
                        slideDirection = 3;
                        gameState = 150;
                    }
                    if (roomLinks[stageIndex * 7 + roomIndex] == 3 && sprites[0][OBJECT_POS_X] >= 116) {
                        screenSetupState = 0;
                        slideDirection = 4;
                        gameState = 150;
                    }
                }
                // Falling past Y 88, or 80 in room stageIndex 2 / roomIndex 3, is fatal unless a room
                // exit is already pending or the player is on the ladder.
                if ((stageIndex == 2 && roomIndex == 3 && sprites[0][OBJECT_POS_Y] >= 80 || sprites[0][OBJECT_POS_Y] >= 88) && slideDirection == 0 && onLadder != 1) {
                    sprites[0][OBJECT_IMPACT] = 0;
                }
                // A shake that catches the grounded player with no hurt running starts a 20-tick
                // hurt with the hurt pose and effect 4, without costing health.
                if (shakeTimer == 1 && hurtTimer == 0 && jumpState == 0) {
                    shakeHurtTimer = 20;
                    spriteFrames[0][SPRITE_FRAMESDATA] = 21;
                    if (facing == 1) {
                        spriteFrames[0][SPRITE_FRAMESDATA] = 20;
                    }
                    applyWeaponSprite();
                    playMusic(4);
                }
                // shakeTimer counts 1 to 19 and then stops.
                if (shakeTimer != 0) {
                    shakeTimer++;
                    if (shakeTimer == 20) {
                        shakeTimer = 0;
                    }
                }
            }

            // OBJECT_IMPACT of slot 0 serves as the player's health. deathActionsDone keeps the one-off
            // death actions to the first tick.
            if (sprites[0][OBJECT_IMPACT] <= 0) {
                if (deathActionsDone == 0) {
                    spawnChildObjects(0);
                    screenSetupState = 0;
                    playMusic(6);
                    // lives stops dropping once it reaches -1.
                    if (mainMenuCursor == 1 && lives >= 0) {
                        lives--;
                    }
                    deathActionsDone++;
                }
                // After 20 ticks the tick switches to gameState 210 and returns before drawing.
                screenTimer++;
                if (screenTimer >= 20) {
                    gameState = 210;
                    showDialog(strings[56], null);
                    stopMusic();
                    screenSetupState = 0;
                    deathActionsDone = 0;
                    continueChoice = 0;
                    return;
                }
            }

            // Once bossState passes 10, gateFill grows by one per tick up to 6, filling tile rows
            // gateFill / 2 + 4, that is rows 4 to 7 or Y 32 to 56. Column 1 is pixel X 0 and
            // column 15 is pixel X 112 because of the one-tile border.
            if (gateFill != 6 && stageIndex != 3 && bossState > 10) {
                if (roomIndex == 7 && stageIndex != 6) {
                    gateFill++;
                    // The byte is stored signed. Lookups through roomTiles mask it with 0xff, so
                    // it reads as entry 136 of the 144.
                    mapData[stageIndex * 2016 + roomIndex * 252 + (gateFill / 2 + 4 + 1) * 18 + 1] = -120;
                    drawTile(getBackBufferGraphics(), 5, 8, 8, 0, (gateFill / 2 + 4) * 8, 153);
                }
                if (stageIndex == 6 && roomIndex != 0 && roomIndex != 7) {
                    gateFill++;
                    mapData[stageIndex * 2016 + roomIndex * 252 + (gateFill / 2 + 4 + 1) * 18 + 1] = -120;
                    mapData[stageIndex * 2016 + roomIndex * 252 + (gateFill / 2 + 4 + 1) * 18 + 15] = -120;
                    Graphics g2 = getBackBufferGraphics();
                    drawTile(g2, 5, 8, 8, 0, (gateFill / 2 + 4) * 8, 153);
                    drawTile(g2, 5, 8, 8, 112, (gateFill / 2 + 4) * 8, 153);
                }
            }
            if (shootTimer != 0) {
                shootTimer--;
            }
            updatePlayerSprite();
        } else {
            // While readyTimer runs down, no player or object logic runs; only drawing continues.
            readyTimer--;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        // Odd shake counts draw the room 2 pixels down-right, even ones 2 pixels up-left.
        if (shakeTimer == 0) {
            drawImageAt(screenGraphics, spriteImages, roomIndex, worldOffsetX, worldOffsetY);
        } else if (shakeTimer % 2 == 1) {
            drawImageAt(screenGraphics, spriteImages, roomIndex, 2 + worldOffsetX, 2 + worldOffsetY);
        } else if (shakeTimer % 2 == 0) {
            drawImageAt(screenGraphics, spriteImages, roomIndex, -2 + worldOffsetX, -2 + worldOffsetY);
        }

        applyClip(screenGraphics);

        if (readyTimer == 0) {
            // Boss intro: the player walks in for 20 ticks; after 40, the fight starts (95) with
            // the bar filled, or, when the stage's bit is clear outside stage 6, the game returns
            // to stage select.
            if (gameState == 90) {
                bossState++;
                if (bossState > 21) {
                    walkKey = 0;
                    // Tests whether bit stageIndex of clearedStages is still clear; for stageIndex 2 that is
                    // bit value 4.
                    if ((clearedStages & 1 << stageIndex) != 1 << stageIndex && stageIndex != 6) {
                        if (bossState > 40) {
                            inputDelay = 3;
                            inputLocked = 0;
                            gameState = 50;
                            screenSetupState = 0;
                        }
                    } else {
                        bossHealth++;
                        if (bossState > 40) {
                            gameState = 95;
                        }
                    }
                }
                // For the first 21 ticks the player walks right 1 pixel per tick, except on stageIndex
                // 3.
                if (bossState < 21 && stageIndex != 3) {
                    if (stageIndex != 3) {
                        walkKey = 18;
                        sprites[0][OBJECT_POS_X]++;
                    }
                } else {
                    walkKey = 0;
                    walkFrame = 0;
                    updatePlayerSprite();
                    applyWeaponSprite();
                }
            }
            // Slot 0 is always the player, so objects are scanned from 1. gameState 90 and 136
            // freeze them, so they are drawn but not moved.
            for (int i = 1; i < 256; i++) {
                if (sprites[i][OBJECT_ID] == 1) {
                    if (sprites[i][OBJECT_LIVE] != 0) {
                        sprites[i][OBJECT_LIVE]--;
                    }
                    if (gameState != 90 && gameState != 136) {
                        updateActor(i);
                        updateEntity(i);
                        // A shot whose slot went inactive during its update frees its place in the
                        // shot count.
                        if (isBlockingTile(spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][0]) == 1 && sprites[i][OBJECT_ID] == 0) {
                            updateCounters(i);
                        }
                    }

                    int indexSprite = sprites[i][OBJECT_SPRITE_IN_USE];
                    int plus = 0;
                    // frame offset of the current weapon for sprites 1..8
                    if (indexSprite >= 1 && indexSprite <= 8) {
                        if (selectedWeapon == 1) {
                            plus = 118;
                        }
                        if (selectedWeapon == 2) {
                            plus = 150;
                        }
                        if (selectedWeapon == 3) {
                            plus = 372;
                        }
                        if (selectedWeapon == 4) {
                            plus = 404;
                        }
                        if (selectedWeapon == 5) {
                            plus = 574;
                        }
                        if (selectedWeapon == 6) {
                            plus = 118;
                        }
                    }
                    // The last struck boss blinks by being skipped on odd cooldown ticks; other
                    // objects get a hit overlay, tile 139 of sheet 5, on odd cooldown ticks.
                    if (i == finalStageTarget) {
                        if (sprites[i][OBJECT_LIVE] % 2 == 0) {
                            // The column 8 tile shows for the first half of the column 10 period
                            // and the column 9 tile for the second.
                            if (sprites[i][10] < spriteFrames[indexSprite][SPRITE_BBOX]) {
                                drawTile(screenGraphics, spriteFrames[indexSprite][SPRITE_IMAGETABLE], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_WIDTH], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_HEIGHT], sprites[i][OBJECT_POS_X], sprites[i][OBJECT_POS_Y], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_FRAMESDATA] + plus);
                            } else {
                                drawTile(screenGraphics, spriteFrames[indexSprite][SPRITE_IMAGETABLE], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_WIDTH], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_HEIGHT], sprites[i][OBJECT_POS_X], sprites[i][OBJECT_POS_Y], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_FRAMESDATAMIRROR] + plus);
                            }
                        }
                    } else {
                        if (sprites[i][10] < spriteFrames[indexSprite][SPRITE_BBOX]) {
                            drawTile(screenGraphics, spriteFrames[indexSprite][SPRITE_IMAGETABLE], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_WIDTH], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_HEIGHT], sprites[i][OBJECT_POS_X], sprites[i][OBJECT_POS_Y], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_FRAMESDATA] + plus);
                        } else {
                            drawTile(screenGraphics, spriteFrames[indexSprite][SPRITE_IMAGETABLE], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_WIDTH], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_HEIGHT], sprites[i][OBJECT_POS_X], sprites[i][OBJECT_POS_Y], spriteFrames[sprites[i][OBJECT_SPRITE_IN_USE]][SPRITE_FRAMESDATAMIRROR] + plus);
                        }
                        if (sprites[i][OBJECT_LIVE] % 2 != 0) {
                            drawTile(screenGraphics, 5, 16, 16, sprites[i][OBJECT_POS_X], sprites[i][OBJECT_POS_Y], 139);
                        }
                    }
                }
            }
        }

        // final room boss phases
        if (stageIndex == 6 && roomIndex == 7) {
            // Final-room phases follow the same pattern: bossState counts, bossHealth grows after
            // tick 21, and the next gameState starts after tick 40. Each active phase waits for
            // bossHealth to be above 0.
            if (gameState == 100) {
                sprites[0][OBJECT_POS_X]++;
                walkKey = 18;
                bossState++;
                if (bossState > 21) {
                    bossHealth++;
                }
                if (bossState > 40) {
                    gameState = 105;
                }
            }

            if (gameState == 105 && bossHealth > 0) {
                for (int i = 0; i < 25; i++) {
                    if (i == 0 || i == 4 || i == 5 || i == 15 || i == 20 || i == 23) {
                        i++;
                    }
                    if (blockBossState[2] <= 210 && blockBossState[2] >= -20) {
                        // shuffleOrder has 19 entries, so screenTimer must stay below 190 while
                        // this phase runs, or the lookup throws.
                        int t = shuffleOrder[screenTimer / 10];
                        if ((blockX[i] > sprites[0][OBJECT_POS_X] + 4 && blockX[i] < sprites[0][OBJECT_POS_X] + 12
                                || blockX[i] < sprites[0][OBJECT_POS_X] + 4 && blockX[i] + 8 > sprites[0][OBJECT_POS_X] + 4)
                            && (blockY[i] > sprites[0][OBJECT_POS_Y] + 2 && blockY[i] < sprites[0][OBJECT_POS_Y] + 16
                                || blockY[i] < sprites[0][OBJECT_POS_Y] + 2 && blockY[i] + 8 > sprites[0][OBJECT_POS_Y]) && hurtTimer == 0) {
                            sprites[0][OBJECT_IMPACT] -= 2;
                            if (sprites[0][OBJECT_IMPACT] < 0) {
                                sprites[0][OBJECT_IMPACT] = 0;
                            }
                            hurtTimer = 20;
                            jumpState = 2;
                            spriteFrames[0][SPRITE_FRAMESDATA] = 21;
                            if (facing == 1) {
                                spriteFrames[0][SPRITE_FRAMESDATA] = 20;
                            }
                            applyWeaponSprite();
                            playMusic(4);
                        }
                    }
                    // Pieces in state 2 slide right 4 per tick to 88 + column * 8, then show
                    // normally; in state 3 they slide left to 32 - column * 8, then show the
                    // alternate tiles. Piece 7, column 2, stops at 104 or 16.
                    if (blockState[i] == 2) {
                        if (blockX[i] < i % 5 * 8 + 88) {
                            blockX[i] += 4;
                        } else {
                            blockState[i] = 0;
                        }
                    }
                    if (blockState[i] == 3) {
                        if (blockX[i] > 32 - i % 5 * 8) {
                            blockX[i] -= 4;
                        } else {
                            blockState[i] = 1;
                        }
                    }
                    // Pieces are hidden on odd hit-cooldown ticks, and pieces 1, 3, 10, 21 and 24
                    // draw extra neighbour tiles.
                    if (blockState[i] == 0 && blockBossHitTimer % 2 == 0) {
                        drawTile(screenGraphics, 7, 8, 8, blockX[i], blockY[i], blockTile[i]);
                        if (i == 1) {
                            drawTile(screenGraphics, 7, 8, 8, blockX[i] - 8, blockY[i], blockTile[i] - 1);
                        }
                        if (i == 3) {
                            drawTile(screenGraphics, 7, 8, 8, blockX[i] + 8, blockY[i], blockTile[i] + 1);
                        }
                        if (i == 10) {
                            drawTile(screenGraphics, 7, 8, 8, blockX[i], blockY[i] - 8, blockTile[i] - 15);
                            drawTile(screenGraphics, 7, 8, 8, blockX[i], blockY[i] + 8, blockTile[i] + 15);
                        }
                        if (i == 21) {
                            drawTile(screenGraphics, 7, 8, 8, blockX[i] - 8, blockY[i], blockTile[i] - 1);
                        }
                        if (i == 24) {
                            drawTile(screenGraphics, 7, 8, 8, blockX[i] - 8, blockY[i], blockTile[i] - 1);
                        }
                    }
                    if (blockState[i] == 1 && blockBossHitTimer % 2 == 0) {
                        drawTile(screenGraphics, 7, 8, 8, blockX[i], blockY[i], blockTile[i] + 75);
                        if (i == 1) {
                            drawTile(screenGraphics, 7, 8, 8, blockX[i] + 8, blockY[i], blockTile[i] + 74);
                        }
                        if (i == 3) {
                            drawTile(screenGraphics, 7, 8, 8, blockX[i] - 8, blockY[i], blockTile[i] + 76);
                        }
                        if (i == 10) {
                            drawTile(screenGraphics, 7, 8, 8, blockX[i], blockY[i] - 8, blockTile[i] + 60);
                            drawTile(screenGraphics, 7, 8, 8, blockX[i], blockY[i] + 8, blockTile[i] + 90);
                        }
                        if (i == 21) {
                            drawTile(screenGraphics, 7, 8, 8, blockX[i] + 8, blockY[i], blockTile[i] + 74);
                        }
                        if (i == 24) {
                            drawTile(screenGraphics, 7, 8, 8, blockX[i] + 8, blockY[i], blockTile[i] + 74);
                        }
                    }
                    if (blockState[i] == 2) {
                        drawTile(screenGraphics, 7, 8, 8, blockX[i], blockY[i], 15);
                    }
                    if (blockState[i] == 3) {
                        drawTile(screenGraphics, 7, 8, 8, blockX[i], blockY[i], 15);
                    }
                }
                // blockBossState[0] is the sweep direction and blockBossState[2] the counter. On every
                // multiple of 10, the rising sweep sends cell shuffleOrder[n/10] out (state 2) up
                // to 180. Past 210 it turns around and restarts at 190, and the falling sweep
                // pulls cells back (state 3) while the counter is 0 or more. The bound at 0
                // matters because -10 / 10 is -1 in Java. Below -40 the sweep restarts rising at
                // -10.
                if (blockBossState[2] % 10 == 0) {
                    if (blockBossState[0] == 0) {
                        if (blockBossState[2] <= 180) {
                            blockState[shuffleOrder[blockBossState[2] / 10]] = 2;
                        } else if (blockBossState[2] > 210) {
                            blockBossState[0] = 1;
                            blockBossState[2] = 190;
                        }
                    } else if (blockBossState[0] == 1) {
                        if (blockBossState[2] >= 0) {
                            blockState[shuffleOrder[blockBossState[2] / 10]] = 3;
                        } else if (blockBossState[2] < -40) {
                            blockBossState[0] = 0;
                            blockBossState[2] = -10;
                        }
                    }
                }
                if (blockBossState[0] == 0) {
                    blockBossState[2]++;
                }
                if (blockBossState[0] == 1) {
                    blockBossState[2]--;
                }
            }

            if (gameState == 110) {
                facing = 1;
                bossState++;
                if (bossState > 21) {
                    bossHealth++;
                }
                if (bossState > 40) {
                    gameState = 115;
                }
                // The copy boss is drawn standing during its intro.
                drawTile(screenGraphics, 4, 16, 16, copyBossPosition[0], copyBossPosition[1], bossSettings[2]);
            }

            // bossHopDelay is set to 10 on a jump and counted down at the start of each tick, so the
            // boss hop starts 9 ticks after the jump press.
            if (bossHopDelay == 1 && bossHopState == 0) {
                bossHopState = 1;
                bossTicks = 0;
            }
            // The hop rises through motionTables[0] steps 0 to 5 and then falls back through the
            // same steps.
            if (bossHopState == 1) {
                copyBossPosition[1] -= motionTables[0][bossHopStep];
                if (bossHopStep == 5) {
                    bossHopState = 2;
                } else {
                    bossHopStep++;
                }
            }
            if (bossHopState == 2) {
                copyBossPosition[1] += motionTables[0][bossHopStep];
                if (bossHopStep != 0) {
                    bossHopStep--;
                } else {
                    bossHopState = 0;
                }
            }
            // A shot is considered every 4th tick. The boss copies the player's current weapon;
            // selectedWeapon 0 allows three shots per burst, the others one, and selectedWeapon 7 never fires.
            if (gameState == 115 && bossHealth > 0) {
                if (bossTicks % 4 == 0) {
                    // nextRandom(4) is 0 half the time, so a check fires on about every other try,
                    // and never while the boss hops.
                    if (nextRandom(4) == 0 && ((selectedWeapon != 0 || selectedWeapon != 7) && bossShotCount == 0 || selectedWeapon == 0 && bossShotCount < 3) && selectedWeapon != 7 && bossHopStep == 0) {
                        int shotFrame = 0;
                        if (bossSettings[0] == 0) {
                            if (selectedWeapon == 0) {
                                bossShotCount++;
                                shotFrame = PLAYABLE_Right_FIRE_01;
                            }
                            if (selectedWeapon == 1) {
                                bossShotCount = 3;
                                shotFrame = PLAYABLE_Right_FIRE_02;
                            }
                            if (selectedWeapon == 2) {
                                bossShotCount = 3;
                                shotFrame = 518;
                            }
                            if (selectedWeapon == 3) {
                                bossShotCount = 3;
                                shotFrame = PLAYABLE_Right_FIRE_03;
                            }
                            if (selectedWeapon == 4) {
                                bossShotCount = 3;
                                shotFrame = PLAYABLE_Right_FIRE_04;
                            }
                            if (selectedWeapon == 5) {
                                bossShotCount = 3;
                                shotFrame = PLAYABLE_Right_FIRE_05;
                            }
                            if (selectedWeapon == 6) {
                                bossShotCount = 3;
                                shotFrame = PLAYABLE_Right_FIRE_06;
                            }
                        } else {
                            if (selectedWeapon == 0) {
                                bossShotCount++;
                                shotFrame = PLAYABLE_Left_FIRE_01;
                            }
                            if (selectedWeapon == 1) {
                                bossShotCount = 3;
                                shotFrame = PLAYABLE_Left_FIRE_02;
                            }
                            if (selectedWeapon == 2) {
                                bossShotCount = 3;
                                shotFrame = 519;
                            }
                            if (selectedWeapon == 3) {
                                bossShotCount = 3;
                                shotFrame = PLAYABLE_Left_FIRE_03;
                            }
                            if (selectedWeapon == 4) {
                                bossShotCount = 3;
                                shotFrame = PLAYABLE_Left_FIRE_04;
                            }
                            if (selectedWeapon == 5) {
                                bossShotCount = 3;
                                shotFrame = PLAYABLE_Left_FIRE_05;
                            }
                            if (selectedWeapon == 6) {
                                bossShotCount = 3;
                                shotFrame = PLAYABLE_Left_FIRE_06;
                            }
                        }
                        int w = findFreeObjectSlot();
                        // Only shots with selectedWeapon 1 or 4 are remembered; 999 means none.
                        if (selectedWeapon != 1 && selectedWeapon != 4) {
                            bossTrackedShotSlot = 999;
                        } else {
                            bossTrackedShotSlot = w;
                        }
                        sprites[w][OBJECT_SPRITE_IN_USE] = shotFrame;
                        sprites[w][OBJECT_ID] = 1;
                        sprites[w][OBJECT_POS_X] = copyBossPosition[0] + spriteFrames[shotFrame][SPRITE_ALIGN];
                        sprites[w][OBJECT_POS_Y] = copyBossPosition[1] + spriteFrames[shotFrame][SPRITE_ALIGNID];
                        sprites[w][OBJECT_IMPACT] = 0;
                        sprites[w][8] = 0;
                        sprites[w][9] = 0;
                        sprites[w][10] = 0;
                        sprites[w][11] = 999;
                    }
                    if (bossTicks == 20) {
                        bossTicks = 0;
                    }
                    // The drawn tile alternates every 4 ticks between two frames per direction: 2
                    // and 3 moving right, 12 and 13 moving left.
                    if (bossSettings[0] == 0) {
                        if (bossSettings[2] == 2) {
                            bossSettings[2] = 3;
                        } else {
                            bossSettings[2] = 2;
                        }
                    } else if (bossSettings[2] == 12) {
                        bossSettings[2] = 13;
                    } else {
                        bossSettings[2] = 12;
                    }
                }
                // It walks 2 per tick between X 8 and 96, turning at each end.
                if (bossSettings[0] == 0) {
                    if (copyBossPosition[0] < 96) {
                        copyBossPosition[0] += 2;
                    } else {
                        bossSettings[0] = 1;
                        bossSettings[2] = 13;
                    }
                } else if (copyBossPosition[0] > 8) {
                    copyBossPosition[0] -= 2;
                } else {
                    bossSettings[0] = 0;
                    bossSettings[2] = 3;
                }
                drawTile(screenGraphics, 4, 16, 16, copyBossPosition[0], copyBossPosition[1], bossSettings[2]);
                if (copyBossHitTimer % 2 != 0) {
                    drawTile(screenGraphics, 5, 16, 16, copyBossPosition[0], copyBossPosition[1], 139);
                }
                bossTicks++;
                int delta_x = Math.abs(sprites[0][OBJECT_POS_X] + 8 - (copyBossPosition[0] + 8));
                int delta_y = Math.abs(sprites[0][OBJECT_POS_Y] + 8 - (copyBossPosition[1] + 8));
                // Touching the copy boss costs 2 health and starts the 20-tick hurt, as do the
                // pieces and the bomb.
                if (delta_x < 6 && delta_y < 8 && hurtTimer == 0) {
                    sprites[0][OBJECT_IMPACT] -= 2;
                    if (sprites[0][OBJECT_IMPACT] < 0) {
                        sprites[0][OBJECT_IMPACT] = 0;
                    }
                    hurtTimer = 20;
                    jumpState = 2;
                    spriteFrames[0][SPRITE_FRAMESDATA] = 21;
                    if (facing == 1) {
                        spriteFrames[0][SPRITE_FRAMESDATA] = 20;
                    }
                    applyWeaponSprite();
                    playMusic(4);
                }
            }

            if (gameState == 120) {
                // Four signs are placed once as the phase starts, and screenSetupState 2 records
                // that.
                if (screenSetupState == 1) {
                    facing = 1;
                    spawnObject(40, 64, BLOCK_SIGN_LADDER);
                    spawnObject(56, 64, BLOCK_SIGN_LADDER);
                    spawnObject(72, 64, BLOCK_SIGN_LADDER);
                    spawnObject(56, 48, BLOCK_SIGN_LADDER);
                    screenSetupState = 2;
                }
                bossState++;
                if (bossState > 21) {
                    bossHealth++;
                }
                if (bossState > 40) {
                    gameState = 125;
                }
            }
            if (gameState == 125 && bossHealth > 0) {
                if (bombState[4] == 0) {
                    drawTile(screenGraphics, 7, 32, 32, bombPosition[0], bombPosition[1], 3);
                    if (bombState[0] != 0) {
                        drawTile(screenGraphics, 7, 8, 8, bombPosition[0] + 8, bombPosition[1] + 16, bombState[0] - 1);
                    }
                    // bombState[3] cycles the 32x32 bomb around the screen: 0 up, 3 right, 1 down,
                    // 2 left, then back to 0. It stays within X 0..96 and Y 0..48.
                    if (bombState[3] == 0) {
                        if (bombPosition[1] > 0) {
                            bombPosition[1] -= bombState[1];
                        } else {
                            bombState[3] = 3;
                        }
                    }
                    if (bombState[3] == 1) {
                        if (bombPosition[1] + 48 < 96) {
                            bombPosition[1] += bombState[1];
                        } else {
                            bombState[3] = 2;
                        }
                    }
                    if (bombState[3] == 2) {
                        if (bombPosition[0] > 0) {
                            bombPosition[0] -= bombState[1];
                        } else {
                            bombState[3] = 0;
                        }
                    }
                    if (bombState[3] == 3) {
                        if (bombPosition[0] + 32 < 128) {
                            bombPosition[0] += bombState[1];
                        } else {
                            bombState[3] = 1;
                        }
                    }
                    // The step is 4 pixels for bombState[0] 2 to 4 and 8 for 5 or 6; other values
                    // keep the current step.
                    if (bombState[0] == 2 || bombState[0] == 3 || bombState[0] == 4) {
                        bombState[1] = 4;
                    }
                    if (bombState[0] == 5 || bombState[0] == 6) {
                        bombState[1] = 8;
                    }
                    int delta_x = Math.abs(sprites[0][OBJECT_POS_X] + 8 - (bombPosition[0] + 16));
                    int delta_y = Math.abs(sprites[0][OBJECT_POS_Y] + 8 - (bombPosition[1] + 16));
                    if (delta_x < 16 && delta_y < 16 && hurtTimer == 0) {
                        sprites[0][OBJECT_IMPACT] -= 2;
                        if (sprites[0][OBJECT_IMPACT] < 0) {
                            sprites[0][OBJECT_IMPACT] = 0;
                        }
                        hurtTimer = 20;
                        jumpState = 2;
                        spriteFrames[0][SPRITE_FRAMESDATA] = 21;
                        if (facing == 1) {
                            spriteFrames[0][SPRITE_FRAMESDATA] = 20;
                        }
                        applyWeaponSprite();
                        playMusic(4);
                    }
                } else {
                    // While bombState[4] is nonzero the bomb is hidden and only counts down.
                    bombState[4]--;
                }
            }

            if (gameState == 130) {
                facing = 1;
                bossState++;
                // Here bossHealth grows only on ticks 22 to 41. The phase lasts 84 ticks and resets
                // bossState on leaving.
                if (bossState > 21 && bossState < 42) {
                    bossHealth++;
                }
                if (bossState > 84) {
                    gameState = 135;
                    bossState = 0;
                }
            } else if (gameState == 136) {
                bossState++;
                if (bossState > 21) {
                    bossHealth++;
                }
                if (bossState > 40) {
                    gameState = 137;
                    // Entering 137 sets the last struck boss's health to 20 and plays track 18.
                    sprites[finalStageTarget][OBJECT_IMPACT] = 20;
                    stageEndTimer = 0;
                    playMusic(18);
                }
            }
        }

        // During the entry drop the player is drawn as one sheet 4 tile, 4 units in from X,
        // instead of its frame.
        if (gameState == 70) {
            if (sprites[0][OBJECT_POS_Y] - 16 == roomEntries[stageIndex * 16 + roomIndex * 2 + 1]) {
                drawTile(screenGraphics, 4, 8, 8, sprites[0][OBJECT_POS_X] + 4, sprites[0][OBJECT_POS_Y], 117);
            } else {
                drawTile(screenGraphics, 4, 8, 8, sprites[0][OBJECT_POS_X] + 4, sprites[0][OBJECT_POS_Y], 116);
            }
        } else if (sprites[0][OBJECT_IMPACT] > 0 && hurtTimer % 2 == 0) {
            // Otherwise the player is hidden at zero health and blinks while hurtTimer is odd.
            drawTile(screenGraphics, spriteFrames[animIdx][SPRITE_IMAGETABLE], spriteFrames[animIdx][SPRITE_WIDTH], spriteFrames[animIdx][SPRITE_HEIGHT], sprites[0][OBJECT_POS_X], sprites[0][OBJECT_POS_Y], spriteFrames[animIdx][SPRITE_FRAMESDATA]);
            // Weapon 5's sparks alternate each tick between the four corners and the four sides
            // around the player.
            if (meleeTimer > 0) {
                if (meleeTimer % 2 == 0) {
                    drawTile(screenGraphics, 5, 8, 8, sprites[0][OBJECT_POS_X] - 4, sprites[0][OBJECT_POS_Y] - 4, 71);
                    drawTile(screenGraphics, 5, 8, 8, sprites[0][OBJECT_POS_X] + 12, sprites[0][OBJECT_POS_Y] - 4, 71);
                    drawTile(screenGraphics, 5, 8, 8, sprites[0][OBJECT_POS_X] - 4, sprites[0][OBJECT_POS_Y] + 12, 71);
                    drawTile(screenGraphics, 5, 8, 8, sprites[0][OBJECT_POS_X] + 12, sprites[0][OBJECT_POS_Y] + 12, 71);
                } else {
                    drawTile(screenGraphics, 5, 8, 8, sprites[0][OBJECT_POS_X] - 4, sprites[0][OBJECT_POS_Y] + 4, 72);
                    drawTile(screenGraphics, 5, 8, 8, sprites[0][OBJECT_POS_X] + 4, sprites[0][OBJECT_POS_Y] - 4, 72);
                    drawTile(screenGraphics, 5, 8, 8, sprites[0][OBJECT_POS_X] + 4, sprites[0][OBJECT_POS_Y] + 12, 72);
                    drawTile(screenGraphics, 5, 8, 8, sprites[0][OBJECT_POS_X] + 12, sprites[0][OBJECT_POS_Y] + 4, 72);
                }
                meleeTimer--;
            }
        }

        // A carried sign is drawn 16 above the player.
        if (carryingSign == 1) {
            drawTile(screenGraphics, 5, 16, 16, sprites[0][OBJECT_POS_X], sprites[0][OBJECT_POS_Y] - 16, 115);
        }

        // The ready message blinks, hidden on every eighth tick of readyTimer.
        if (readyTimer != 0 && readyTimer % 8 != 0) {
            if (availableLanguages[currentLanguageIndex].equals("fr")) {
                drawImageCentered(screenGraphics, imgFlags, 1, getHeight() / 3);
            } else {
                drawTile(screenGraphics, 6, 40, 8, 44, 44, 14);
            }
        }

        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        drawStatusBar();
        int barHeight = Math.max(font.getHeight() + 1, 15);
        int padding = getWidth() / 50;
        int yPos = getHeight() - barHeight;
        if (screenOffsetY <= 15) {
            // The bar never rises above getHeight() - barHeight. frameCounter above 50 - barHeight
            // pushes it lower; for example, height 320, bar 15 and offset 40 give 310.
            yPos = Math.max(getHeight() - barHeight, getHeight() - 50 + frameCounter);
        }
        screenGraphics.setColor(0, 198, 255);
        screenGraphics.fillRect(0, yPos, getWidth(), barHeight);
        screenGraphics.setColor(0);
        int textWidth = padding + font.stringWidth(strings[58]);
        int textX = getWidth() - textWidth;
        drawTextAt(screenGraphics, strings[58], textX, yPos + 1);

        repaintScreen();
    }

    /**
     * Stops music, forgets held keys and enters pause state 21.
     */
    public void pauseGame() {
        stopCurrentMusic();
        clearKeyState();
        showDialog(strings[10], strings[11]);
        // previousScreen holds the interrupted state so the left soft key in updatePauseScreen can restore
        // it.
        previousScreen = gameState;
        gameState = 21;
    }

    /**
     * Pause: the left soft key resumes and the right soft key leaves the stage for stage select;
     * otherwise only the soft key bar is redrawn over the frozen frame.
     */
    public void updatePauseScreen() {
        int ks = getKeyState();
        if ((ks & 0x200000) != 0) { // left soft key
            showDialog(null, strings[58]); // softkeys
            // Music restarts only for tracks 11 and up, except 21. cachedNowPlayingIdx holds the last
            // track passed to playTrack.
            if (cachedNowPlayingIdx >= 11 && cachedNowPlayingIdx != 21) {
                playTrack(cachedNowPlayingIdx, true);
            }
            gameState = previousScreen;
            return;
        }
        if ((ks & 0x400000) != 0) { // right soft key
            inputDelay = 3;
            inputLocked = 0;
            screenSetupState = 0;
            gameState = 50;
            return;
        }
        int barH = Math.max(font.getHeight() + 1, 15);
        int offX = (getWidth() / 50);
        screenGraphics.setColor(0, 0xC6, 0xFF);
        screenGraphics.fillRect(0, getHeight() - barH, getWidth(), barH);
        screenGraphics.setColor(0);
        drawTextAt(screenGraphics, strings[10], offX, (getHeight() - barH) + 1);
        int cx = offX + font.stringWidth(strings[11]);
        drawTextAt(screenGraphics, strings[11], getWidth() - (cx), (getHeight() - barH) + 1);
        repaintScreen();
    }

    /**
     * Credits: pages of 200 calls counted down from screenTimer 1000, with sheet 3 behind the last
     * page; fire after page 4 returns to the menu and resets the game.
     */
    public final void updateCreditsScreen() {
        int pageTick, y = 0;
        if (screenSetupState == 0) {
            updateBestScore();
            screenSetupState = 1;
            screenTimer = 1000;
            if (soundSetting == 0) {
                playMusic(22);
            }
            showDialog(null, null);
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        if (creditsPage >= 4 && tileSheets[3] != null) {
            drawImageCentered(screenGraphics, tileSheets, 3, (getHeight() - tileSheets[3].getHeight()) / 2);
        }
        // Each credits page lasts 200 calls. pageTick counts down 199..0 within a page, and
        // creditsPage advances whenever it hits 0. Once screenTimer reaches 0, pageTick stays 0 and
        // creditsPage rises every call, which the >= 4 checks absorb.
        pageTick = screenTimer % 200;
        // The first call, at 1000, has pageTick 0 and only advances creditsPage to 1; page 1 then
        // shows while screenTimer runs from 999 to 800.
        paintCredits(pageTick, screenGraphics, (getHeight() - 120) / 2);
        if (screenTimer > 0) {
            screenTimer--;
        }
        if (pageTick == 0) {
            creditsPage++;
        }
        if ((getKeyState() & 0x100000) != 0 && creditsPage >= 4) {
            // rebuildScreen runs while gameState is still 200, which keeps it from flipping a
            // stage bit; y is 0, so every field set here becomes 0.
            screenSetupState = y;
            rebuildScreen(0);
            gameState = y;
            mainMenuCursor = y;
            creditsPage = y;
            resetLevel();
            stopMusic();
        }
        repaintScreen();
    }

    /**
     * Draws page creditsPage of the credits in the colour for counter: pages 1 to 3 use strings 37
     * to 50, and page 4 and later use string 51 and a fixed line.
     */
    public void paintCredits(int counter, Graphics g1, int y) {
        // Later tests override earlier ones, giving a fade in over the first 25 calls of a page
        // and a fade out over the last 20. From 199 to 195 no colour is set, so text keeps the
        // colour already on g1, which is black from updateCreditsScreen.
        if (counter < 195) {
            g1.setColor(90, 90, 90);
        }
        if (counter < 190) {
            g1.setColor(125, 125, 125);
        }
        if (counter < 185) {
            g1.setColor(150, 150, 150);
        }
        if (counter < 180) {
            g1.setColor(200, 200, 200);
        }
        if (counter < 175) {
            g1.setColor(255, 255, 255);
        }
        if (counter < 20) {
            g1.setColor(200, 200, 200);
        }
        if (counter < 15) {
            g1.setColor(150, 150, 150);
        }
        if (counter < 10) {
            g1.setColor(125, 125, 125);
        }
        if (counter < 5) {
            g1.setColor(90, 90, 90);
        }
        if (creditsPage == 1) {
            // Offsets are scaled by pixelScale / renderScale; with 3 / 2, 34 becomes 51 before screenOffsetY
            // is added. Multiplying first keeps integer division from dropping the fraction.
            drawCenteredText(g1, 34 * pixelScale / renderScale + screenOffsetY, strings[37]);
            drawCenteredText(g1, 48 * pixelScale / renderScale + screenOffsetY, strings[38]);
            drawCenteredText(g1, 62 * pixelScale / renderScale + screenOffsetY, strings[39]);
            drawCenteredText(g1, 76 * pixelScale / renderScale + screenOffsetY, strings[40]);
            drawCenteredText(g1, 90 * pixelScale / renderScale + screenOffsetY, strings[41]);
        }
        if (creditsPage == 2) {
            drawCenteredText(g1, 22 * pixelScale / renderScale + screenOffsetY, strings[42]);
            drawCenteredText(g1, 36 * pixelScale / renderScale + screenOffsetY, strings[43]);
            drawCenteredText(g1, 50 * pixelScale / renderScale + screenOffsetY, strings[44]);
            drawCenteredText(g1, 64 * pixelScale / renderScale + screenOffsetY, strings[45]);
            drawCenteredText(g1, 90 * pixelScale / renderScale + screenOffsetY, strings[46]);
            drawCenteredText(g1, 104 * pixelScale / renderScale + screenOffsetY, strings[47]);
        }
        if (creditsPage == 3) {
            drawCenteredText(g1, 46 * pixelScale / renderScale + screenOffsetY, strings[48]);
            drawCenteredText(g1, 60 * pixelScale / renderScale + screenOffsetY, strings[49]);
            drawCenteredText(g1, 74 * pixelScale / renderScale + screenOffsetY, strings[50]);
        }
        if (creditsPage >= 4) {
            drawCenteredText(g1, 14 * pixelScale / renderScale + screenOffsetY, strings[51]);
            drawCenteredText(g1, 116 * pixelScale / renderScale + screenOffsetY, "(C)EXAMPLE SOFT 2004");
        }
    }

    /**
     * Player events are ignored.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
    }

    // Expands (count, value) byte pairs from source into target
    public static void decodeRle(int length, byte[] target, byte[] source) {
        // Example: source bytes 3, 7, 2, 9 give 7, 7, 7, 9, 9. Counts are unsigned, so 200 repeats
        // 200 times and 0 emits nothing; a run past the end of target throws, and the catch stops
        // decoding there.
        int pos = 0;
        try {
            int outPos = 0;
            while (outPos < length) {
                int count = source[pos] & 0xff;
                int value = source[pos + 1] & 0xff;
                for (int k = 0; k < count; k++) {
                    target[outPos] = (byte) value;
                    outPos++;
                }
                pos += 2;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads /data.bin in order: 49 room link bytes, 68 RLE bytes for roomTiles, 7506 RLE bytes for
     * the 14112-byte map (7 stages of 2016), 1384 object ints, 112 room entry ints and 527 frame
     * flag ints. This order is the file format.
     */
    private final void loadGameData() throws Exception {
        byte[] compressedSolid = null;
        loadProgress = 0;
        drawLoadingBar();
        DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
        // The bar advances every 7 link bytes and every 130, 10 and 100 ints below, so it keeps
        // moving during the load.
        for (int i = 0; i < 49; i++) {
            roomLinks[i] = dataStream.readByte();
            if (i % 7 == 0) {
                drawLoadingBar();
            }
        }
        compressedSolid = new byte[68];
        roomTiles = new byte[144];
        dataStream.readFully(compressedSolid);
        decodeRle(roomTiles.length, roomTiles, compressedSolid);
        compressedSolid = null;
        compressedSolid = new byte[7506];
        mapData = new byte[14112];
        mapDataRestore = new byte[14112];
        dataStream.readFully(compressedSolid);
        decodeRle(mapData.length, mapData, compressedSolid);
        compressedSolid = null;
        // mapDataRestore keeps a copy of the map as decoded, taken before anything alters mapData.
        System.arraycopy(mapData, 0, mapDataRestore, 0, mapData.length);
        // Only the first 1384 of the 1500 scratchBuffer slots are filled; the rest stay 0.
        for (int i = 0; i < 1384; i++) {
            scratchBuffer[i] = dataStream.readInt();
            if (i % 130 == 0) {
                drawLoadingBar();
            }
        }
        for (int i = 0; i < 112; i++) {
            roomEntries[i] = dataStream.readInt();
            if (i % 10 == 0) {
                drawLoadingBar();
            }
        }
        // 527 equals the size of tileFrames (0x20F), so every slot is read.
        for (int i = 0; i < 527; i++) {
            tileFrames[i] = dataStream.readInt();
            if (i % 100 == 0) {
                drawLoadingBar();
            }
        }
        dataStream.close();
        dataStream = null;
        System.gc();
        drawLoadingBar();
    }

    public void updateBestScore() {
        if (mainMenuCursor == 1 && scores[0] > scores[1]) {
            // Caps the best score at seven digits before it is stored as record 2. Only mainMenuCursor 1
            // updates it.
            if (scores[0] > 9999999) {
                scores[0] = 9999999;
            }
            scores[1] = scores[0];
            saveRecord(2, scores[0]);
        }
    }

    /**
     * Integer power by repeated multiplication; power(256, 3) is 16777216.
     */
    private int power(int base, int exp) {
        if (exp == 0) {
            return 1;
        }
        int result = 1;
        for (int j = 0; j < exp; j++) {
            result *= base;
        }
        return result;
    }

    /**
     * Maps a signed byte to 0..255: -56 becomes 200.
     */
    private int unsignedByte(byte value) {
        return value >= 0 ? value : value + 128 + 128;
    }

    /**
     * Saves a value as a 4-byte record
     */
    private final void saveRecord(int recordId, int value) {
        // Stores value as 4 little-endian bytes, 300 as 44, 1, 0, 0, in record recordId of the
        // game's record store, first creating missing records up to that ID; errors are printed
        // and dropped.
        RecordStore store;
        try {
            byte[] buffer = new byte[4];
            for (int k = 0; k < buffer.length; k++) {
                buffer[k] = (byte) ((value / power(256, k)) % 256);
            }
            store = null;
            store = RecordStore.openRecordStore("megaman", true);
            // Record IDs are handed out in order from getNextRecordID, so ensureRecords adds
            // placeholders until recordId exists and setRecord can overwrite it.
            if (recordId >= store.getNextRecordID()) {
                ensureRecords(recordId, store);
            }
            store.setRecord(recordId, buffer, 0, buffer.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a 4-byte little-endian value. If the record cannot be read, record 3 defaults to 127
     * and any other to 0, and the default is saved. Records used: 1 language, 2 best score, 3
     * stage mask, 4 sound setting.
     */
    private int loadRecord(int recordId) {
        RecordStore store;
        int value = 0;
        try {
            store = null;
            store = RecordStore.openRecordStore("megaman", true);
            byte[] bytes = store.getRecord(recordId);
            store.closeRecordStore();
            for (int k = 0; k < 4; k++) {
                value += unsignedByte(bytes[k]) * power(256, k);
            }
            return value;
        } catch (Exception e) {
            value = (recordId == 3 ? 127 : 0);
            saveRecord(recordId, value);
        }
        return value;
    }

    /**
     * True when the store has no records or record 1, the language, cannot be read.
     */
    private boolean hasNoSaveData() {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("megaman", true);

            if (rs.getNumRecords() == 0) {
                return true;
            }
            rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e1) {
            }

            return true;
        }
        return false;
    }

    /**
     * Adds 1-byte records until recordId exists: with next ID 2 and recordId 4 it adds IDs 2, 3
     * and 4.
     */
    private void ensureRecords(int recordId, RecordStore store) {
        try {
            byte[] bytes = new byte[1];
            int nextRecordID = store.getNextRecordID();
            while (recordId >= nextRecordID++) {
                store.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates, realizes and prefetches a MIDI player for /track.mid; on failure the slot stays
     * null.
     */
    public void loadMusic(int track) {
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString()));
            players[track] = Manager.createPlayer(dataInputStream, "audio/midi");
            players[track].realize();
            players[track].prefetch();
            dataInputStream.close();
        } catch (Exception e2) {
        }
    }

    public void stopCurrentMusic() {
        // Before any track has played the index is -1 and nothing is stopped.
        if (cachedNowPlayingIdx < 0) {
            return;
        }
        stopTrack(cachedNowPlayingIdx);
    }

    public void stopTrack(int track) {
        if (!soundEnabled) {
            return;
        }
        if (players[track] == null) {
            return;
        }
        try {
            players[track].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Stops the current track, loads this one on first use and starts it at volume 60, endlessly
     * when loop is true and once otherwise; cachedNowPlayingIdx records it even if starting
     * failed.
     */
    public void playTrack(int track, boolean loop) {

        if (!soundEnabled) {
            return;
        }
        stopCurrentMusic();
        if (players[track] == null) {
            loadMusic(track);
        }

        try {
            if (loop) {
                // A loop count of -1 repeats without end.
                players[track].setLoopCount(-1);
            } else {
                players[track].setLoopCount(1);
            }
            setVolume(players[track], 60);
            players[track].start();
        } catch (Exception e) {
        }
        cachedNowPlayingIdx = track;
    }

    /**
     * Sets the level through the player's VolumeControl when it has one.
     */
    public void setVolume(Player p, int volume) {
        VolumeControl vc;
        try {
            vc = (VolumeControl) ((Controllable) p).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a non-null image with its top-left corner at (x, y); anchor 20 is TOP | LEFT.
     */
    public void drawImageAt(Graphics g, Image[] images, int index, int x, int y) {
        if (images[index] != null) {
            g.drawImage(images[index], x, y, 20);
        }
    }

    /**
     * Centres the image horizontally at y; any exception, such as an index past the array, is
     * swallowed.
     */
    public void drawImageCentered(Graphics g, Image[] images, int index, int y) {
        try {
            int x = getWidth() / 2 - 6;
            if (images[index] != null) {
                x = (getWidth() - images[index].getWidth()) / 2;
            }
            drawImageAt(g, images, index, x, y);
        } catch (Exception e) {
        }
    }

    /**
     * Draws text anchored TOP | LEFT.
     */
    public void drawTextAt(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y, 20);
    }

    public void hideNotify() {
        // Pauses only in these gameState states. pauseGame then sets gameState to 21, which is
        // not in the list, so a second hide while paused keeps the state saved in previousScreen.
        if (gameState == 0x88
                || gameState == 0x89
                || gameState == 70
                || gameState == 20) {
            pauseGame();

        }
    }

    public void showNotify() {
    }

    /**
     * Ends gameLoop and asks the MIDlet from Rock.getMidlet() to be destroyed.
     */
    public void exitGame() {
        exitRequested = true;
        ((MIDlet) Rock.getMidlet()).notifyDestroyed();
    }

    public void showDialog(String left, String right) {
    }

    /**
     * initialises the soft key commands
     */
    public final void setSoftKeyLabel(int softKey, String label) {
        // A null label drops the command and a new or changed label creates one; the left command
        // has type OK and priority 0, the right one type 2, which is Command.BACK, and priority 1.
        int commandType = Command.OK;
        int commandPriority = 2;

        // left soft key
        if (softKey == 0) {
            if (label == null && menuCmdLeft != null) {
                menuCmdLeft = null;
            } else if (label == null) {
                return;
            } else if (menuCmdLeft == null) {
                menuCmdLeft = new Command(label, commandType, 0);
            } else if (!menuCmdLeft.getLabel().equals(label)) {
                menuCmdLeft = new Command(label, commandType, 0);
            }
        } else if (softKey == 1) // right soft key
        {
            if (label == null && menuCmdRight != null) {
                menuCmdRight = null;
            } else if (label == null) {
                return;
            } else if (menuCmdRight == null) {
                menuCmdRight = new Command(label, commandPriority, 1);
            } else if (!menuCmdRight.getLabel().equals(label)) {
                menuCmdRight = new Command(label, commandPriority, 1);
            }
        }
    }

    /**
     * Copies the back buffer to the screen; before it exists nothing is drawn.
     */
    public void paint(Graphics g) {
        if (backBuffer == null) {
            return;
        }
        g.drawImage(backBuffer, 0, 0, 20);
    }

    public void repaintScreen() {
        // repaintDone stays false only while serviceRepaints blocks for the pending paint.
        repaintDone = false;
        try {
            repaint();
            serviceRepaints();
        } catch (Exception e) {
        }
        repaintDone = true;
    }

    public void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the held-key mask built by mapKey: bits 0 to 11 are keys 0 to 9, * and #; 16 to 20
     * are left, up, right, down and fire; 21 and 22 are key codes -6 and -7.
     */
    public final int getKeyState() {
        return softKeyHeight;
    }

    /**
     * Forgets every held key and unlocks input, so a key must be pressed again to act.
     */
    public final void clearKeyState() {
        inputLocked = 0;
        softKeyHeight = 0;
    }

    /**
     * Creates the canvas-sized back buffer on first use; each call returns a new Graphics for it
     * with the full clip.
     */
    public final Graphics getBackBufferGraphics() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(getWidth(), getHeight());
        }
        return backBuffer.getGraphics();
    }

    public void resetCheatA() {
        cheatAActive = false;
        cheatAProgress = 0;
    }

    public void resetCheatB() {
        cheatBActive = false;
        cheatBProgress = 0;
    }

    public void keyPressed(int keyCode) {
        // Check the Cheat A
        if (!cheatAActive && keyCode == cheatCodeA[cheatAProgress]) {
            cheatAProgress++;
            // Enable Cheat A
            if (cheatAProgress == cheatCodeA.length) {
                cheatAActive = true;
            }
        } else {
            cheatAProgress = 0;
        }
        // Check the cheat B
        if (!cheatBActive && keyCode == cheatCodeB[cheatBProgress]) {
            cheatBProgress++;
            // Enable Cheat B
            if (cheatBProgress == cheatCodeB.length) {
                cheatBActive = true;
            }
        } else {
            cheatBProgress = 0;
        }

        // '3' and '1' press '#' together with '6' or '4'
        if (keyCode == '3') {
            mapKey('#', true);
            mapKey('6', true);
        } else if (keyCode == '1') {
            mapKey('#', true);
            mapKey('4', true);
        } else {
            mapKey(keyCode, true);
        }
    }

    /**
     * Clears the released key's bit and unlocks input; the action number decides whether jumpHeld
     * or fireHeld is released.
     */
    public void keyReleased(int keyCode) {
        inputLocked = 0;
        int action = 0;
        if (keyCode == '3') {
            mapKey('#', false);
            mapKey('6', false);
            action = 11;
        } else if (keyCode == '1') {
            mapKey('#', false);
            mapKey('4', false);
            action = 11;
        } else {
            action = mapKey(keyCode, false);
        }
        // With the default values 11 and 0, releasing '#', '1', '3', '0' or any unmapped key
        // clears jumpHeld.
        if (action == keyPound || action == keyJump) {
            jumpHeld = 0;
        }
        // With the default values 20 and 5, releasing fire or '5' clears fireHeld.
        if (action == keyFire || action == keyNum5) {
            fireHeld = 0;
        }
    }

    // Sets or clears the key's bit in softKeyHeight and returns the key's action number
    private int mapKey(int keyCode, boolean keyDown) {
        switch (keyCode) {
            case '0':
                if (keyDown) {
                    softKeyHeight |= 1;
                } else {
                    softKeyHeight &= ~1;
                }
                return 0;
            case '1':
                if (keyDown) {
                    softKeyHeight |= 2;
                } else {
                    softKeyHeight &= ~2;
                }
                return 10;
            case '2':
                if (keyDown) {
                    softKeyHeight |= 4;
                } else {
                    softKeyHeight &= ~4;
                }
                return 2;
            case '3':
                if (keyDown) {
                    softKeyHeight |= 8;
                } else {
                    softKeyHeight &= ~8;
                }
                return 10;
            case '4':
                if (keyDown) {
                    softKeyHeight |= 16;
                } else {
                    softKeyHeight &= ~16;
                }
                return 4;
            case '5':
                if (keyDown) {
                    softKeyHeight |= 32;
                } else {
                    softKeyHeight &= ~32;
                }
                return 5;
            case '6':
                if (keyDown) {
                    softKeyHeight |= 64;
                } else {
                    softKeyHeight &= ~64;
                }
                return 6;
            case '7':
                if (keyDown) {
                    softKeyHeight |= 128;
                } else {
                    softKeyHeight &= ~128;
                }
                return 7;
            case '8':
                if (keyDown) {
                    softKeyHeight |= 256;
                } else {
                    softKeyHeight &= ~256;
                }
                return 8;
            case '9':
                if (keyDown) {
                    softKeyHeight |= 512;
                } else {
                    softKeyHeight &= ~512;
                }
                return 9;
            case '*':
                if (keyDown) {
                    softKeyHeight |= 1024;
                } else {
                    softKeyHeight &= ~1024;
                }
                return 10;
            case '#':
                if (keyDown) {
                    softKeyHeight |= 2048;
                } else {
                    softKeyHeight &= ~2048;
                }
                return 11;
            // Key codes -6 and -7 set bits 21 and 22, which the screens read as the left and right
            // soft keys; both return 21.
            case -6:
                if (keyDown) {
                    softKeyHeight |= 2097152;
                } else {
                    softKeyHeight &= ~2097152;
                }
                return 21;
            case -7:
                if (keyDown) {
                    softKeyHeight |= 4194304;
                } else {
                    softKeyHeight &= ~4194304;
                }
                return 21;
            // Other codes go through getGameAction; unmapped ones change no bit and return 0.
            default:
                int action = 0;
                try {
                    action = getGameAction(keyCode);
                } catch (Exception e) {
                }
                switch (action) {
                    case UP:
                        if (keyDown) {
                            softKeyHeight |= 131072;
                        } else {
                            softKeyHeight &= ~131072;
                        }
                        return 17;
                    case DOWN:
                        if (keyDown) {
                            softKeyHeight |= 524288;
                        } else {
                            softKeyHeight &= ~524288;
                        }
                        return 19;
                    case LEFT:
                        if (keyDown) {
                            softKeyHeight |= 65536;
                        } else {
                            softKeyHeight &= ~65536;
                        }
                        return 16;
                    case RIGHT:
                        if (keyDown) {
                            softKeyHeight |= 262144;
                        } else {
                            softKeyHeight &= ~262144;
                        }
                        return 18;
                    case FIRE:
                        if (keyDown) {
                            softKeyHeight |= 1048576;
                        } else {
                            softKeyHeight &= ~1048576;
                        }
                        return 20;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Any command unlocks input.
     */
    public void commandAction(Command command, Displayable displayable) {
        inputLocked = 0;
    }
}
