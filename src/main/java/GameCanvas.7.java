import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All game state is static, so the code assumes a single running canvas.
 */
public class GameCanvas extends Canvas implements PlayerListener, CommandListener {

    // Column indices into objectTable rows
    private static final int OBJECT_ID = 0;
    private static final int OBJECT_POS_X = 3;
    private static final int OBJECT_POS_Y = 4;
    private static final int OBJECT_IMPACT = 5;
    private static final int OBJECT_SPRITE_IN_USE = 6;
    private static final int OBJECT_LIVE = 13;

    // Column indices into spriteTable rows
    private static final int SPRITE_WIDTH = 3;
    private static final int SPRITE_HEIGHT = 4;
    private static final int SPRITE_ALIGN = 5;
    private static final int SPRITE_ALIGNID = 6;
    private static final int SPRITE_IMAGETABLE = 7;
    private static final int SPRITE_FRAMESDATA = 8;
    private static final int SPRITE_FRAMESDATAMIRROR = 9;
    private static final int SPRITE_BBOX = 10;

    /**
     * Tile codes compared against raw map bytes and spriteTable column 0.
     */
    private static final int BLOCK_REC = 26;
    private static final int BLOCK_REC_ENNEMY = 73;
    private static final int BLOCK_LADDER = 88;
    private static final int BLOCK_SIGN_LADDER = 28;

    /**
     * spriteTable rows used for player shots; facing 0 picks Left and facing 1 picks Right.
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

    public static int scaleNum;
    public static int scaleDen;
    public static int cameraX;
    public static int cameraY;
    public static int fgData;
    public static int boardX;
    public static int boardY;
    public static int musicFlag = 0;
    public static int inputState = 0;
    public static boolean exitRequested = false;
    public static int loadProgress;
    public static long frameTime = 0L;
    public static long elapsedTime = 0L;
    public static int scrollOffset = 0;
    public static boolean paused;
    public ResourceManager res;
    public static String[] strings;
    public static int langIndex = 0;
    public static String[] languageCodes;
    public static int currentLevel = -1;
    private static final int[] frameData = new int[1500];
    /**
     * 7 mapRows × 8 rooms × 2 values per room.
     */
    public static int[] boardCells = new int[112];
    public static int state;
    public static int frameDelay = 300;
    public static int frameLimit = 300;
    public static int savedState;
    public static int phase = 0;
    public static int keyMode = 2;
    public static int inputLocked = 0;
    public static int phaseIndex = 0;
    public static int animFrame;
    public static int facing;
    public static int fireHoldTimer = 0;
    public static int idleTimer;
    public static int mapRow;
    public static int levelIndex;
    public static int jumpStep;
    public static int animState;
    public static int crouchFlag = 0;
    public static int animFrame2;
    public static int timeLeft;
    public static int attackCooldown = 0;
    public static int attackCooldown2;
    public static int animFrame3;
    public static int fadeStep;
    public static int savedWeapon;
    public static int deathCounter;
    public static int deathStage;
    public static int cursorRow;
    /**
     * Weapons 1 to 7 use ammo[fadeStep - 1].
     */
    public static int[] ammo = new int[7];
    public static int clearedMask;
    public static int bonusEnabled;
    public static int shakeTimer;
    public static int hitPending;
    public static int exitTimer;
    public static int bossState;
    public static int lifeLossEnabled = 0;
    public static int gameMode = 0;
    public static int bulletSlot2;
    public static int bossBulletSlot;
    /**
     * 25 cells of the final-room formation; enemyVX and enemyY hold position, and enemyX holds the
     * tile frame.
     */
    public static int[] enemyX = new int[25];
    public static int[] enemyVX = new int[25];
    public static int[] enemyY = new int[25];
    public static int[] enemyState = new int[25];
    public static int[] barHeights = new int[3];
    public static int blinkTimer;
    public static int[] bombData = new int[5];
    public static int[] blinkTimer2 = new int[2];
    public static int[] altHomePos = new int[2];
    public static int[] bossAnim = new int[4];
    public static int bossJumpStep;
    public static int bossTicks;
    public static int hitFlash;
    public static int bossPhase2;
    public static int bossAttackCount;
    public static int invulnTimer;
    public static int bossIndex;
    public static int debugFlag = 0;
    /**
     * Bit positions in the getKeyState mask, each tested as 1 << key.
     */
    public static int keyCodeUp = 17;
    public static int keyCodeDown = 19;
    public static int keyUp = 16;
    public static int keyDown = 18;
    public static int keyCodeSelect = 10;
    public static int keyAction = 11;
    public static int keyCodeBack = 20;
    public static int keyCodeA = 2;
    public static int keyAlt = 8;
    public static int keyCodeC = 4;
    public static int keyDownAlt = 6;
    public static int keyCodeE = 10;
    public static int keyAction2 = 0;
    public static int keyBackBit = 5;
    public static int jumpLock = 0;
    /**
     * Indexed by barHeights[2] / 10 in the range 0..18, so it must keep exactly 19 entries. None
     * of its values is among 0, 4, 5, 15, 20 or 23, the cells the loop below never handles as
     * themselves.
     */
    public static int[] shuffleOrder = {19, 14, 24, 9, 8, 3, 18, 13, 22, 17, 12, 2, 7, 16, 6, 11, 1, 21, 10};
    private static byte[] mapData;
    /**
     * Indexed by the unsigned tile byte, so tile values up to 143 are valid.
     */
    private static byte[] solidTable = new byte[144];
    /**
     * 7 links per mapRow, each between rooms k and k+1, over 7 rows.
     */
    private static byte[] roomExits = new byte[49];
    private static Image[] sprites = new Image[8];
    public static Graphics screenGraphics;
    private static short[][] spriteTable;
    private static int[][] objectTable;
    private static int attackPhase;
    public static int exitDirection = 0;
    public static int busyFlag;
    public static Font font;
    public Image[] flagImages;

    /**
     * Runs one frame: timers, player input and physics, room exits, death, objects, the final
     * room, then drawing and repaint. Early returns skip the drawing and repaint for that frame.
     */
    public final void tick() {
        int tempKeys = 0;
        // The player's spriteTable row is shared by every object using it, so writing
        // SPRITE_FRAMESDATA changes what all of them draw.
        int animIdx = objectTable[0][OBJECT_SPRITE_IN_USE];
        if (hitFlash != 0) {
            hitFlash--;
        }
        if (invulnTimer != 0) {
            invulnTimer--;
        }
        if (blinkTimer != 0) {
            blinkTimer--;
        }

        // phase 0 runs this block once. Setting phase back to 0 elsewhere repeats it on the next
        // tick.
        if (phase == 0) {
            showDialog(null, strings[58]);
            // The room command is issued only during the entry (frameDelay 70) while the player is
            // alive: 11 + mapRow for normal rooms, 17 or 18 for the edge rooms.
            if (gameMode == 0 && objectTable[0][OBJECT_IMPACT] > 0 && frameDelay == 70 && gameMode == 0) {
                if (levelIndex != 7 && mapRow != 6) {
                    handleCommand(11 + mapRow);
                } else if (levelIndex == 0) {
                    handleCommand(17);
                } else {
                    handleCommand(18);
                }
            }
            phase = 1;
        }
        if (timeLeft == 0) {
            if (frameDelay == 70) {
                // The entry target Y is the second of the room's two boardCells values. For mapRow
                // 1 and levelIndex 2 it is at index 16 + 4 + 1 = 21.
                if (objectTable[0][OBJECT_POS_Y] == boardCells[mapRow * 16 + levelIndex * 2 + 1]) {
                    updateStage();
                    return;
                }
                // The player drops 8 pixels per tick, so the target must be reachable in steps of
                // 8 from the start Y or the entry never ends.
                objectTable[0][OBJECT_POS_Y] += 8;
                facing = 1;
            } else {
                if (attackCooldown2 != 0) {
                    attackCooldown2--;
                }
                if (animFrame3 != 0) {
                    animFrame3--;
                }
                // While either hit timer (set to 20) is above 14, the first 5 ticks after a hit,
                // the player cannot steer. The branches below instead push the player using the
                // animation of the opposite facing.
                if (attackCooldown2 < 15 && animFrame3 < 15) {
                    tempKeys = getKeyState();
                    // Bit 22 of the key mask opens the pause menu. It is refused while frameDelay
                    // is 140 or the player has no impact left.
                    if ((tempKeys & 0x400000) != 0 && frameDelay != 140 && objectTable[0][OBJECT_IMPACT] > 0) {
                        showPauseMenu();
                    }
                    // Movement, fire and jump are disabled during the final-room cutscene
                    // frameDelays 90, 100, 110, 120, 130 and 136.
                    if (frameDelay != 90 && frameDelay != 100 && frameDelay != 110 && frameDelay != 120 && frameDelay != 130 && frameDelay != 136 && objectTable[0][OBJECT_IMPACT] > 0) {
                        if (attackPhase == 0) {
                            // keyUp and keyCodeC turn the player to facing 0, which selects the
                            // Left sprite variants, with a lower X bound of -4. keyDown and
                            // keyDownAlt turn to facing 1, with an upper bound of 120.
                            if ((tempKeys & (1 << keyUp)) == 0 && (tempKeys & (1 << keyCodeC)) == 0) {
                                if ((tempKeys & (1 << keyDown)) == 0 && (tempKeys & (1 << keyDownAlt)) == 0) {
                                    if (attackCooldown == 0) {
                                        animFrame2 = 0;
                                        spriteTable[animIdx][SPRITE_FRAMESDATA] = 0;
                                        if (facing == 0) {
                                            spriteTable[animIdx][SPRITE_FRAMESDATA] = 15;
                                        }
                                    } else {
                                        animFrame = 0;
                                    }
                                } else {
                                    facing = 1;
                                    if (animFrame != 18) {
                                        animFrame2 = 0;
                                    }
                                    animFrame = 18;
                                    if (objectTable[0][OBJECT_POS_X] < 120) {
                                        updateActor(0);
                                    }
                                }
                            } else {
                                facing = 0;
                                if (animFrame != 16) {
                                    animFrame2 = 0;
                                }
                                animFrame = 16;
                                if (objectTable[0][OBJECT_POS_X] >= -4) {
                                    updateActor(0);
                                }
                            }
                        } else {
                            if ((tempKeys & (1 << keyUp)) != 0 || (tempKeys & (1 << keyCodeC)) != 0) {
                                facing = 0;
                            }
                            if ((tempKeys & (1 << keyDown)) != 0 || (tempKeys & (1 << keyDownAlt)) != 0) {
                                facing = 1;
                            }
                        }

                        // Fire fires once per key press: jumpLock stays 1 until both fire keys are
                        // released.
                        if (jumpLock == 1 && (tempKeys & (1 << keyCodeBack)) == 0 && (tempKeys & (1 << keyBackBit)) == 0) {
                            jumpLock = 0;
                        }
                        // weapon fire
                        if (jumpLock == 0 && ((tempKeys & (1 << keyCodeBack)) != 0 || (tempKeys & (1 << keyBackBit)) != 0) && fireHoldTimer == 0
                            && ((fadeStep != 0 || fadeStep != 7) && idleTimer == 0 || (fadeStep == 0 || fadeStep == 7) && idleTimer < 3 || bonusEnabled == 1)
                            && attackCooldown < 14 && objectTable[0][OBJECT_IMPACT] > 0 && frameDelay != 140) {
                            // fadeStep selects the weapon, and ammo[fadeStep - 1] pays for it at 2
                            // per shot, or 4 for the shield. fadeStep 0 and 7 allow up to three
                            // shots while idleTimer counts to 3; the other weapons set idleTimer
                            // to 3 at once.
                            jumpLock = 1;
                            int fire = 0;
                            int objTableSelected = 0;
                            if (fadeStep == 0) {
                                objTableSelected = PLAYABLE_Right_FIRE_01;
                                if (facing == 0) {
                                    objTableSelected = PLAYABLE_Left_FIRE_01;
                                }
                                idleTimer++;
                                fire = 1;
                            }
                            if (fadeStep == 1 && ammo[0] > 0) {
                                objTableSelected = PLAYABLE_Right_FIRE_02;
                                if (facing == 0) {
                                    objTableSelected = PLAYABLE_Left_FIRE_02;
                                }
                                idleTimer = 3;
                                ammo[0] -= 2;
                                fire = 1;
                            }
                            if (fadeStep == 3 && ammo[2] > 0) {
                                objTableSelected = PLAYABLE_Right_FIRE_03;
                                if (facing == 0) {
                                    objTableSelected = PLAYABLE_Left_FIRE_03;
                                }
                                idleTimer = 3;
                                ammo[2] -= 2;
                                fire = 1;
                            }
                            if (fadeStep == 4 && ammo[3] > 0) {
                                objTableSelected = PLAYABLE_Right_FIRE_04;
                                if (facing == 0) {
                                    objTableSelected = PLAYABLE_Left_FIRE_04;
                                }
                                idleTimer = 3;
                                ammo[3] -= 2;
                                fire = 1;
                            }
                            if (fadeStep == 5 && ammo[4] > 0) {
                                objTableSelected = PLAYABLE_Right_FIRE_05;
                                if (facing == 0) {
                                    objTableSelected = PLAYABLE_Left_FIRE_05;
                                }
                                idleTimer = 3;
                                ammo[4] -= 2;
                                fire = 1;
                                hitPending = 20;
                            }
                            if (fadeStep == 6 && ammo[5] > 0) {
                                objTableSelected = PLAYABLE_Right_FIRE_06;
                                if (facing == 0) {
                                    objTableSelected = PLAYABLE_Left_FIRE_06;
                                }
                                idleTimer = 3;
                                ammo[5] -= 2;
                                fire = 1;
                            }
                            if (fadeStep == 7 && ammo[6] > 0 && objectTable[0][OBJECT_POS_Y] >= 0) {
                                objTableSelected = PLAYABLE_Right_FIRE_08;
                                if (facing == 0) {
                                    objTableSelected = PLAYABLE_Left_FIRE_08;
                                }
                                idleTimer++;
                                ammo[6] -= 2;
                                fire = 1;
                            }
                            if (fadeStep == 2 && ammo[1] > 0) {
                                if (bonusEnabled == 0) {
                                    // pick up an adjacent sign object instead of firing
                                    for (int i = 1; i < 256; i++) {
                                        if (objectTable[i][OBJECT_ID] == 1 && spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][0] == BLOCK_SIGN_LADDER) {
                                            // A sign counts as adjacent only at exactly 12 pixels
                                            // to either side of the player on the same Y. The loop
                                            // keeps running after a removal, so more than one sign
                                            // can be taken in a single press.
                                            if (objectTable[i][OBJECT_POS_X] + 16 - objectTable[0][OBJECT_POS_X] == 4 && objectTable[0][OBJECT_POS_Y] == objectTable[i][OBJECT_POS_Y]) {
                                                bonusEnabled = 1;
                                                removeObject(i);
                                                idleTimer++;
                                            }
                                            if (objectTable[i][OBJECT_POS_X] - objectTable[0][OBJECT_POS_X] == 12 && objectTable[0][OBJECT_POS_Y] == objectTable[i][OBJECT_POS_Y]) {
                                                bonusEnabled = 1;
                                                removeObject(i);
                                                idleTimer++;
                                            }
                                        }
                                    }
                                    if (bonusEnabled == 0) {
                                        objTableSelected = 518;
                                        if (facing == 0) {
                                            objTableSelected = 519;
                                        }
                                        bonusEnabled = 0;
                                        idleTimer = 3;
                                        ammo[1] -= 2;
                                    }
                                } else {
                                    objTableSelected = PLAYABLE_DeployableShield_FIRE;
                                    spriteTable[animIdx][SPRITE_FRAMESDATA] = 81;
                                    if (attackPhase == 1) {
                                        spriteTable[animIdx][SPRITE_FRAMESDATA] += 15;
                                    }
                                    if (facing == 0) {
                                        objTableSelected = 35;
                                        spriteTable[animIdx][SPRITE_FRAMESDATA] = 82;
                                        if (attackPhase == 1) {
                                            spriteTable[animIdx][SPRITE_FRAMESDATA] += 11;
                                        }
                                    }
                                    bonusEnabled = 0;
                                    idleTimer = 3;
                                    ammo[1] -= 4;
                                }
                                if (ammo[1] < 0) {
                                    ammo[1] = 0;
                                }
                                fire = 1;
                            }
                            if (fire == 1) {
                                fireHoldTimer = 1;
                                int w = findFreeObjectSlot();
                                // Returning here ends the whole tick without drawing or
                                // repainting. Ammo, idleTimer, jumpLock and fireHoldTimer have
                                // already been changed by this point.
                                if (w == -1 || objTableSelected == 0) {
                                    return;
                                }
                                handleCommand(0);
                                if (fadeStep == 1) {
                                    // 999 marks "no tracked slot", since the loops here only scan
                                    // slots 0 to 255. Only shots with fadeStep 1 are remembered.
                                    bulletSlot2 = w;
                                } else {
                                    bulletSlot2 = 999;
                                }
                                objectTable[w][OBJECT_SPRITE_IN_USE] = objTableSelected;
                                objectTable[w][OBJECT_ID] = 1;
                                // objTableSelected is a spriteTable row. The new object starts at
                                // the player's position shifted by that row's SPRITE_ALIGN and
                                // SPRITE_ALIGNID offsets.
                                objectTable[w][OBJECT_POS_X] = objectTable[0][OBJECT_POS_X] + spriteTable[objTableSelected][SPRITE_ALIGN];
                                objectTable[w][OBJECT_POS_Y] = objectTable[0][OBJECT_POS_Y] + spriteTable[objTableSelected][SPRITE_ALIGNID];
                                objectTable[w][OBJECT_IMPACT] = 0;
                                objectTable[w][8] = 0;
                                objectTable[w][9] = 0;
                                objectTable[w][10] = 0;
                                objectTable[w][11] = 0;
                                attackCooldown = 15;
                                animFrame2 = 0;
                            }
                        }
                        // inputLocked and crouchFlag both block a repeat, so the jump starts only
                        // once per press. During frameDelay 115 a jump also arms hitFlash, which
                        // makes the boss hop.
                        if (((tempKeys & (1 << keyAction)) != 0 || (tempKeys & (1 << keyAction2)) != 0) && crouchFlag == 0 && inputLocked == 0) {
                            inputLocked = 1;
                            if (frameDelay == 115) {
                                hitFlash = 10;
                            }
                            if (attackPhase == 0) {
                                if (animState == 0) {
                                    crouchFlag = 1;
                                    animState = 1;
                                    if (objectTable[0][OBJECT_POS_X] % 2 != 0) {
                                        // Starting a jump truncates X to an even value, e.g. 13
                                        // becomes 12. For negative X Java rounds toward zero, so
                                        // -3 becomes -2.
                                        objectTable[0][OBJECT_POS_X] = objectTable[0][OBJECT_POS_X] / 2 * 2;
                                    }
                                }
                            } else if ((tempKeys & (1 << keyCodeUp)) == 0 && (tempKeys & (1 << keyCodeDown)) == 0) {
                                animState = 2;
                                jumpStep = 5;
                                attackPhase = 0;
                                updatePlayerSprite();
                            }
                        }
                        if ((tempKeys & (1 << keyAction)) == 0 && (tempKeys & (1 << keyAction2)) == 0 && attackPhase == 0) {
                            animState = 2;
                            jumpStep = 0;
                        }
                    }
                } else if (facing == 0) {
                    animFrame = 18;
                    if (objectTable[0][OBJECT_POS_X] < 120) {
                        updateActor(0);
                    }
                } else {
                    animFrame = 16;
                    if (objectTable[0][OBJECT_POS_X] >= -4) {
                        updateActor(0);
                    }
                }

                if (objectTable[0][OBJECT_IMPACT] > 0) {
                    // The dialog can open only when no cutscene is running, the shield bonus is
                    // not active and input is unlocked. frameDelay and the weapon are kept in
                    // savedState and savedWeapon.
                    if (frameDelay != 90 && frameDelay != 100 && frameDelay != 110 && frameDelay != 120
                        && frameDelay != 130 && frameDelay != 136 && frameDelay != 140
                        && ((tempKeys & (1 << keyCodeSelect)) != 0 || (tempKeys & (1 << keyCodeE)) != 0) && bonusEnabled != 1 && inputLocked == 0) {
                        stopCurrentMusic();
                        inputLocked = 1;
                        savedState = frameDelay;
                        frameDelay = 80;
                        scrollOffset = 0;
                        savedWeapon = fadeStep;
                        showDialog(strings[56], strings[11]);
                    }
                    if (animState == 1) {
                        // Map index layout: each room holds 14 rows of 18 tiles (252 bytes) with a
                        // one-tile border, hence the +1 on row and column, and each mapRow holds 8
                        // rooms (2016 bytes). For example, mapRow 1, levelIndex 2, X 20, Y 32
                        // gives 2016 + 504 + 5*18 + 25/8 + 1 = 2614. Both probes, at X+5 and X+11,
                        // must be clear in solidTable for the rise to continue.
                        if (solidTable[mapData[mapRow * 2016 + levelIndex * 252 + (objectTable[0][OBJECT_POS_Y] / 8 + 1) * 18 + (objectTable[0][OBJECT_POS_X] + 5) / 8 + 1] & 0xff] == 0
                            && solidTable[mapData[mapRow * 2016 + levelIndex * 252 + (objectTable[0][OBJECT_POS_Y] / 8 + 1) * 18 + (objectTable[0][OBJECT_POS_X] + 11) / 8 + 1] & 0xff] == 0) {
                            // Rising follows moveTables[0] from jumpStep up to 7, after which
                            // animState 2 falls back through the same table downward.
                            objectTable[0][OBJECT_POS_Y] -= moveTables[0][jumpStep];
                            if (jumpStep == 7) {
                                animState = 2;
                            } else {
                                jumpStep++;
                            }
                        } else {
                            animState = 2;
                        }
                    }
                    // Falling is applied only while tryStep(0) returns 0 and the player is off the
                    // ladder (attackPhase 0).
                    if ((animState == 2 || animState == 0) && attackPhase == 0) {
                        if (tryStep(0) == 0) {
                            objectTable[0][OBJECT_POS_Y] += moveTables[0][jumpStep];
                        }
                        if (jumpStep != 0) {
                            jumpStep--;
                        }
                    }
                    // This lookup is not masked with 0xff. The comparison still works because all
                    // three block codes are below 128, so they match the signed byte directly.
                    // Standing on any of them sets the player's impact to 0, which starts the
                    // death sequence below.
                    int gp1 = mapData[mapRow * 2016 + levelIndex * 252 + ((objectTable[0][OBJECT_POS_Y] + 8) / 8 + 1) * 18 + (objectTable[0][OBJECT_POS_X] + 4) / 8 + 1];
                    if (gp1 == BLOCK_REC || gp1 == BLOCK_REC_ENNEMY || gp1 == BLOCK_LADDER) {
                        objectTable[0][OBJECT_IMPACT] = 0;
                    }
                    // ladder climbing
                    if ((tempKeys & (1 << keyCodeUp)) != 0 || (tempKeys & (1 << keyCodeA)) != 0) {
                        if (attackPhase == 0) {
                            if (objectTable[0][OBJECT_POS_Y] >= 0) {
                                if (isPassable(mapRow * 2016 + levelIndex * 252 + (objectTable[0][OBJECT_POS_Y] / 8 + 1) * 18 + objectTable[0][OBJECT_POS_X] / 8 + 1) == 0
                                    && objectTable[0][OBJECT_POS_X] < objectTable[0][OBJECT_POS_X] / 8 * 8 + 8) {
                                    objectTable[0][OBJECT_POS_X] = objectTable[0][OBJECT_POS_X] / 8 * 8 - 4;
                                    attackPhase = 1;
                                    animState = 0;
                                    jumpStep = 0;
                                    animFrame2 = 0;
                                }
                                if (isPassable(mapRow * 2016 + levelIndex * 252 + (objectTable[0][OBJECT_POS_Y] / 8 + 1) * 18 + (objectTable[0][OBJECT_POS_X] + 8) / 8 + 1) == 0
                                    && objectTable[0][OBJECT_POS_X] < objectTable[0][OBJECT_POS_X] / 8 * 8 + 8) {
                                    objectTable[0][OBJECT_POS_X] = objectTable[0][OBJECT_POS_X] / 8 * 8 + 4;
                                    attackPhase = 1;
                                    animState = 0;
                                    jumpStep = 0;
                                    animFrame2 = 0;
                                }
                            }
                        } else if (objectTable[0][OBJECT_POS_Y] > -8) {
                            // The ladder is left only when both the feet tile and the head tile
                            // are passable. Y then snaps down to a multiple of 8, truncated toward
                            // zero.
                            if (isPassable(mapRow * 2016 + levelIndex * 252 + ((objectTable[0][OBJECT_POS_Y] + 8) / 8 + 1) * 18 + ((objectTable[0][OBJECT_POS_X] + 4) / 8 + 1)) != 0
                                && isPassable(mapRow * 2016 + levelIndex * 252 + (objectTable[0][OBJECT_POS_Y] / 8 + 1) * 18 + ((objectTable[0][OBJECT_POS_X] + 4) / 8 + 1)) != 0) {
                                attackPhase = 0;
                                objectTable[0][OBJECT_POS_Y] = objectTable[0][OBJECT_POS_Y] / 8 * 8;
                                applyRotationOffset();
                                animFrame2 = 0;
                            } else {
                                objectTable[0][OBJECT_POS_Y] -= 2;
                                animFrame = 0;
                                animFrame2++;
                            }
                        }
                    }
                    if ((tempKeys & (1 << keyCodeDown)) != 0 || (tempKeys & (1 << keyAlt)) != 0) {
                        inputLocked = 1;
                        if (attackPhase == 1) {
                            // Below Y 86 the player keeps descending without checking, so the
                            // bottom exit (Y at least 88 while climbing) can be reached.
                            if (objectTable[0][OBJECT_POS_Y] < 86) {
                                if (isPassable(mapRow * 2016 + levelIndex * 252 + ((objectTable[0][OBJECT_POS_Y] + 16) / 8 + 1) * 18 + (objectTable[0][OBJECT_POS_X] + 8) / 8 + 1) == 1) {
                                    animFrame2++;
                                    attackPhase = 0;
                                    spriteTable[animIdx][SPRITE_FRAMESDATA] = 0;
                                    objectTable[0][OBJECT_POS_Y] = objectTable[0][OBJECT_POS_Y] / 8 * 8;
                                    animFrame2 = 0;
                                    animState = 2;
                                } else {
                                    objectTable[0][OBJECT_POS_Y] += 2;
                                    animFrame2++;
                                }
                            } else {
                                objectTable[0][OBJECT_POS_Y] += 2;
                                animFrame2++;
                            }
                        } else if (tryStep(1) == 2) {
                            if (isPassable(mapRow * 2016 + levelIndex * 252 + ((objectTable[0][OBJECT_POS_Y] + 16) / 8 + 1) * 18 + objectTable[0][OBJECT_POS_X] / 8 + 1) == 0) {
                                objectTable[0][OBJECT_POS_X] = objectTable[0][OBJECT_POS_X] / 8 * 8 - 4;
                                attackPhase = 1;
                                spriteTable[animIdx][SPRITE_FRAMESDATA] = 18;
                                animState = 0;
                                jumpStep = 0;
                                objectTable[0][OBJECT_POS_Y] += 8;
                                animFrame = 0;
                            }
                            if (isPassable(mapRow * 2016 + levelIndex * 252 + ((objectTable[0][OBJECT_POS_Y] + 16) / 8 + 1) * 18 + (objectTable[0][OBJECT_POS_X] + 8) / 8 + 1) == 0) {
                                objectTable[0][OBJECT_POS_X] = objectTable[0][OBJECT_POS_X] / 8 * 8 + 4;
                                attackPhase = 1;
                                spriteTable[animIdx][SPRITE_FRAMESDATA] = 18;
                                animState = 0;
                                jumpStep = 0;
                                objectTable[0][OBJECT_POS_Y] += 8;
                                animFrame = 0;
                            }
                        }
                    }
                }

                // room exits
                if (levelIndex != 0 && mapRow != 6 && levelIndex != 7) {
                    // Each roomExits entry k describes the link between rooms k and k+1 of a
                    // mapRow, so 7 links cover 8 rooms and 7 rows give the 49 entries. From room L
                    // the link below it is read at L-1, and leaving through it sets frameDelay
                    // 160. The link above it is read at L and sets 150. The same value means
                    // opposite edges seen from the two rooms: for value 0, room k+1 leaves through
                    // the bottom and room k through the top.
                    if (roomExits[mapRow * 7 + levelIndex - 1] == 0 && (objectTable[0][OBJECT_POS_Y] >= 84 && attackPhase == 0 || objectTable[0][OBJECT_POS_Y] >= 88 && attackPhase == 1)) {
                        phase = 0;
                        exitDirection = 1;
                        frameDelay = 160;
                    }
                    if (roomExits[mapRow * 7 + levelIndex - 1] == 1 && objectTable[0][OBJECT_POS_Y] < -4 && attackPhase == 1) {
                        phase = 0;
                        exitDirection = 2;
                        frameDelay = 160;
                    }
                    if (roomExits[mapRow * 7 + levelIndex - 1] == 2 && objectTable[0][OBJECT_POS_X] > 116) {
                        phase = 0;
                        exitDirection = 3;
                        frameDelay = 160;
                    }
                    if (roomExits[mapRow * 7 + levelIndex - 1] == 3 && objectTable[0][OBJECT_POS_X] < -4) {
                        phase = 0;
                        exitDirection = 4;
                        frameDelay = 160;
                    }
                }
                // Reading entry L needs L below 7; otherwise the index would fall on the next
                // row's first link, or past the 49 entries on mapRow 6.
                if (levelIndex != 7) {
                    if (roomExits[mapRow * 7 + levelIndex] == 0 && objectTable[0][OBJECT_POS_Y] <= -4 && attackPhase == 1) {
                        phase = 0;
                        exitDirection = 1;
                        frameDelay = 150;
                    }
                    if (roomExits[mapRow * 7 + levelIndex] == 1 && (objectTable[0][OBJECT_POS_Y] >= 84 && attackPhase == 0 || objectTable[0][OBJECT_POS_Y] >= 88 && attackPhase == 1)) {
                        phase = 0;
                        exitDirection = 2;
                        frameDelay = 150;
                    }
                    if (roomExits[mapRow * 7 + levelIndex] == 2 && objectTable[0][OBJECT_POS_X] <= -8) {
                        phase = 0;
                        exitDirection = 3;
                        frameDelay = 150;
                    }
                    if (roomExits[mapRow * 7 + levelIndex] == 3 && objectTable[0][OBJECT_POS_X] >= 116) {
                        phase = 0;
                        exitDirection = 4;
                        frameDelay = 150;
                    }
                }
                // Falling past Y 88, or 80 in room mapRow 2 / levelIndex 3, is fatal unless a room
                // exit is already pending or the player is on the ladder.
                if ((mapRow == 2 && levelIndex == 3 && objectTable[0][OBJECT_POS_Y] >= 80 || objectTable[0][OBJECT_POS_Y] >= 88) && exitDirection == 0 && attackPhase != 1) {
                    objectTable[0][OBJECT_IMPACT] = 0;
                }
                // A shake that starts while the player stands hurts them once, on the shake's
                // first tick. shakeTimer then counts up to 20 and clears itself.
                if (shakeTimer == 1 && attackCooldown2 == 0 && animState == 0) {
                    animFrame3 = 20;
                    spriteTable[0][SPRITE_FRAMESDATA] = 21;
                    if (facing == 1) {
                        spriteTable[0][SPRITE_FRAMESDATA] = 20;
                    }
                    applyRotationOffset();
                    handleCommand(4);
                }
                if (shakeTimer != 0) {
                    shakeTimer++;
                    if (shakeTimer == 20) {
                        shakeTimer = 0;
                    }
                }
            }

            // OBJECT_IMPACT of slot 0 serves as the player's health. deathStage keeps the one-off
            // death actions to the first tick.
            if (objectTable[0][OBJECT_IMPACT] <= 0) {
                if (deathStage == 0) {
                    spawnChildObjects(0);
                    phase = 0;
                    handleCommand(6);
                    // keyMode stops dropping once it reaches -1.
                    if (lifeLossEnabled == 1 && keyMode >= 0) {
                        keyMode--;
                    }
                    deathStage++;
                }
                // After 20 ticks the tick switches to frameDelay 210 and returns before drawing.
                deathCounter++;
                if (deathCounter >= 20) {
                    frameDelay = 210;
                    showDialog(strings[56], null);
                    resetCommand();
                    phase = 0;
                    deathStage = 0;
                    debugFlag = 0;
                    return;
                }
            }

            // Once exitTimer passes 10, cursorRow grows by one per tick up to 6, filling tile rows
            // cursorRow / 2 + 4, that is rows 4 to 7 or Y 32 to 56. Column 1 is pixel X 0 and
            // column 15 is pixel X 112 because of the one-tile border.
            if (cursorRow != 6 && mapRow != 3 && exitTimer > 10) {
                if (levelIndex == 7 && mapRow != 6) {
                    cursorRow++;
                    // The byte is stored signed. Lookups through solidTable mask it with 0xff, so
                    // it reads as entry 136 of the 144.
                    mapData[mapRow * 2016 + levelIndex * 252 + (cursorRow / 2 + 4 + 1) * 18 + 1] = -120;
                    // Drawing into the back buffer as well keeps the shown room in step with the
                    // map bytes just changed.
                    drawTile(getBackBufferGraphics(), 5, 8, 8, 0, (cursorRow / 2 + 4) * 8, 153);
                }
                if (mapRow == 6 && levelIndex != 0 && levelIndex != 7) {
                    cursorRow++;
                    mapData[mapRow * 2016 + levelIndex * 252 + (cursorRow / 2 + 4 + 1) * 18 + 1] = -120;
                    mapData[mapRow * 2016 + levelIndex * 252 + (cursorRow / 2 + 4 + 1) * 18 + 15] = -120;
                    Graphics g2 = getBackBufferGraphics();
                    drawTile(g2, 5, 8, 8, 0, (cursorRow / 2 + 4) * 8, 153);
                    drawTile(g2, 5, 8, 8, 112, (cursorRow / 2 + 4) * 8, 153);
                }
            }
            if (attackCooldown != 0) {
                attackCooldown--;
            }
            updatePlayerSprite();
        } else {
            // While timeLeft runs down, no player or object logic runs; only drawing continues.
            timeLeft--;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        // While shaking, the background alternates 2 pixels down-right on odd ticks and 2 up-left
        // on even ticks.
        if (shakeTimer == 0) {
            drawImageAt(screenGraphics, sprites, levelIndex, 0 + boardX, 0 + boardY);
        } else if (shakeTimer % 2 == 1) {
            drawImageAt(screenGraphics, sprites, levelIndex, 2 + boardX, 2 + boardY);
        } else if (shakeTimer % 2 == 0) {
            drawImageAt(screenGraphics, sprites, levelIndex, -2 + boardX, -2 + boardY);
        }

        applyClip(screenGraphics);

        if (timeLeft == 0) {
            if (frameDelay == 90) {
                exitTimer++;
                if (exitTimer > 21) {
                    animFrame = 0;
                    // Tests whether bit mapRow of clearedMask is still clear; for mapRow 2 that is
                    // bit value 4.
                    if ((clearedMask & 1 << mapRow) != 1 << mapRow && mapRow != 6) {
                        if (exitTimer > 40) {
                            phaseIndex = 3;
                            inputLocked = 0;
                            frameDelay = 50;
                            phase = 0;
                        }
                    } else {
                        busyFlag++;
                        if (exitTimer > 40) {
                            frameDelay = 95;
                        }
                    }
                }
                // For the first 21 ticks the player walks right 1 pixel per tick, except on mapRow
                // 3.
                if (exitTimer < 21 && mapRow != 3) {
                    if (mapRow != 3) {
                        animFrame = 18;
                        objectTable[0][OBJECT_POS_X]++;
                    }
                } else {
                    animFrame = 0;
                    animFrame2 = 0;
                    updatePlayerSprite();
                    applyRotationOffset();
                }
            }
            // Slot 0 is always the player, so objects are scanned from 1. frameDelay 90 and 136
            // freeze them, so they are drawn but not moved.
            for (int i = 1; i < 256; i++) {
                if (objectTable[i][OBJECT_ID] == 1) {
                    if (objectTable[i][OBJECT_LIVE] != 0) {
                        objectTable[i][OBJECT_LIVE]--;
                    }
                    if (frameDelay != 90 && frameDelay != 136) {
                        updateActor(i);
                        updateEntity(i);
                        // This must run after the updates: it catches blocking-tile objects that
                        // the updates just set inactive.
                        if (isBlockingTile(spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][0]) == 1 && objectTable[i][OBJECT_ID] == 0) {
                            updateCounters(i);
                        }
                    }

                    int indexSprite = objectTable[i][OBJECT_SPRITE_IN_USE];
                    int plus = 0;
                    // frame offset of the current weapon for sprites 1..8
                    if (indexSprite >= 1 && indexSprite <= 8) {
                        if (fadeStep == 1) {
                            plus = 118;
                        }
                        if (fadeStep == 2) {
                            plus = 150;
                        }
                        if (fadeStep == 3) {
                            plus = 372;
                        }
                        if (fadeStep == 4) {
                            plus = 404;
                        }
                        if (fadeStep == 5) {
                            plus = 574;
                        }
                        if (fadeStep == 6) {
                            plus = 118;
                        }
                    }
                    // The boss object is drawn only on even OBJECT_LIVE values, so it blinks while
                    // that counter runs down. Other objects get an overlay on odd values instead.
                    if (i == bossIndex) {
                        if (objectTable[i][OBJECT_LIVE] % 2 == 0) {
                            // Column 10 below the row's SPRITE_BBOX draws the normal frames; from
                            // that value on, the mirror frames.
                            if (objectTable[i][10] < spriteTable[indexSprite][SPRITE_BBOX]) {
                                drawTile(screenGraphics, spriteTable[indexSprite][SPRITE_IMAGETABLE], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_WIDTH], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_HEIGHT], objectTable[i][OBJECT_POS_X], objectTable[i][OBJECT_POS_Y], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_FRAMESDATA] + plus);
                            } else {
                                drawTile(screenGraphics, spriteTable[indexSprite][SPRITE_IMAGETABLE], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_WIDTH], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_HEIGHT], objectTable[i][OBJECT_POS_X], objectTable[i][OBJECT_POS_Y], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_FRAMESDATAMIRROR] + plus);
                            }
                        }
                    } else {
                        if (objectTable[i][10] < spriteTable[indexSprite][SPRITE_BBOX]) {
                            drawTile(screenGraphics, spriteTable[indexSprite][SPRITE_IMAGETABLE], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_WIDTH], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_HEIGHT], objectTable[i][OBJECT_POS_X], objectTable[i][OBJECT_POS_Y], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_FRAMESDATA] + plus);
                        } else {
                            drawTile(screenGraphics, spriteTable[indexSprite][SPRITE_IMAGETABLE], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_WIDTH], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_HEIGHT], objectTable[i][OBJECT_POS_X], objectTable[i][OBJECT_POS_Y], spriteTable[objectTable[i][OBJECT_SPRITE_IN_USE]][SPRITE_FRAMESDATAMIRROR] + plus);
                        }
                        if (objectTable[i][OBJECT_LIVE] % 2 != 0) {
                            drawTile(screenGraphics, 5, 16, 16, objectTable[i][OBJECT_POS_X], objectTable[i][OBJECT_POS_Y], 139);
                        }
                    }
                }
            }
        }

        // final room boss phases
        if (mapRow == 6 && levelIndex == 7) {
            // Final-room phases follow the same pattern: exitTimer counts, busyFlag grows after
            // tick 21, and the next frameDelay starts after tick 40. Each active phase waits for
            // busyFlag to be above 0.
            if (frameDelay == 100) {
                objectTable[0][OBJECT_POS_X]++;
                animFrame = 18;
                exitTimer++;
                if (exitTimer > 21) {
                    busyFlag++;
                }
                if (exitTimer > 40) {
                    frameDelay = 105;
                }
            }

            if (frameDelay == 105 && busyFlag > 0) {
                for (int i = 0; i < 25; i++) {
                    // This advances i only once, so cells 0, 4, 15, 20 and 23 are never handled
                    // themselves. Cell 5 is handled when i is 4, and the loop then continues at 6.
                    if (i == 0 || i == 4 || i == 5 || i == 15 || i == 20 || i == 23) {
                        i++;
                    }
                    if (barHeights[2] <= 210 && barHeights[2] >= -20) {
                        // shuffleOrder has 19 entries, so deathCounter must stay below 190 while
                        // this phase runs, or the lookup throws.
                        int t = shuffleOrder[deathCounter / 10];
                        if ((enemyVX[i] > objectTable[0][OBJECT_POS_X] + 4 && enemyVX[i] < objectTable[0][OBJECT_POS_X] + 12
                                || enemyVX[i] < objectTable[0][OBJECT_POS_X] + 4 && enemyVX[i] + 8 > objectTable[0][OBJECT_POS_X] + 4)
                            && (enemyY[i] > objectTable[0][OBJECT_POS_Y] + 2 && enemyY[i] < objectTable[0][OBJECT_POS_Y] + 16
                                || enemyY[i] < objectTable[0][OBJECT_POS_Y] + 2 && enemyY[i] + 8 > objectTable[0][OBJECT_POS_Y]) && attackCooldown2 == 0) {
                            objectTable[0][OBJECT_IMPACT] -= 2;
                            if (objectTable[0][OBJECT_IMPACT] < 0) {
                                objectTable[0][OBJECT_IMPACT] = 0;
                            }
                            attackCooldown2 = 20;
                            animState = 2;
                            spriteTable[0][SPRITE_FRAMESDATA] = 21;
                            if (facing == 1) {
                                spriteTable[0][SPRITE_FRAMESDATA] = 20;
                            }
                            applyRotationOffset();
                            handleCommand(4);
                        }
                    }
                    if (enemyState[i] == 2) {
                        // Each cell slides 4 pixels per tick between a per-column end and start.
                        // For i = 7, 7 % 5 = 2, so it moves out to X 104 and back to X 16.
                        if (enemyVX[i] < i % 5 * 8 + 88) {
                            enemyVX[i] += 4;
                        } else {
                            enemyState[i] = 0;
                        }
                    }
                    if (enemyState[i] == 3) {
                        if (enemyVX[i] > 32 - i % 5 * 8) {
                            enemyVX[i] -= 4;
                        } else {
                            enemyState[i] = 1;
                        }
                    }
                    if (enemyState[i] == 0 && blinkTimer % 2 == 0) {
                        drawTile(screenGraphics, 7, 8, 8, enemyVX[i], enemyY[i], enemyX[i]);
                        if (i == 1) {
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i] - 8, enemyY[i], enemyX[i] - 1);
                        }
                        if (i == 3) {
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i] + 8, enemyY[i], enemyX[i] + 1);
                        }
                        if (i == 10) {
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i], enemyY[i] - 8, enemyX[i] - 15);
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i], enemyY[i] + 8, enemyX[i] + 15);
                        }
                        if (i == 21) {
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i] - 8, enemyY[i], enemyX[i] - 1);
                        }
                        if (i == 24) {
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i] - 8, enemyY[i], enemyX[i] - 1);
                        }
                    }
                    if (enemyState[i] == 1 && blinkTimer % 2 == 0) {
                        drawTile(screenGraphics, 7, 8, 8, enemyVX[i], enemyY[i], enemyX[i] + 75);
                        if (i == 1) {
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i] + 8, enemyY[i], enemyX[i] + 74);
                        }
                        if (i == 3) {
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i] - 8, enemyY[i], enemyX[i] + 76);
                        }
                        if (i == 10) {
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i], enemyY[i] - 8, enemyX[i] + 60);
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i], enemyY[i] + 8, enemyX[i] + 90);
                        }
                        if (i == 21) {
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i] + 8, enemyY[i], enemyX[i] + 74);
                        }
                        if (i == 24) {
                            drawTile(screenGraphics, 7, 8, 8, enemyVX[i] + 8, enemyY[i], enemyX[i] + 74);
                        }
                    }
                    if (enemyState[i] == 2) {
                        drawTile(screenGraphics, 7, 8, 8, enemyVX[i], enemyY[i], 15);
                    }
                    if (enemyState[i] == 3) {
                        drawTile(screenGraphics, 7, 8, 8, enemyVX[i], enemyY[i], 15);
                    }
                }
                // barHeights[0] is the sweep direction and barHeights[2] the counter. On every
                // multiple of 10, the rising sweep sends cell shuffleOrder[n/10] out (state 2) up
                // to 180. Past 210 it turns around and restarts at 190, and the falling sweep
                // pulls cells back (state 3) while the counter is 0 or more. The bound at 0
                // matters because -10 / 10 is -1 in Java. Below -40 the sweep restarts rising at
                // -10.
                if (barHeights[2] % 10 == 0) {
                    if (barHeights[0] == 0) {
                        if (barHeights[2] <= 180) {
                            enemyState[shuffleOrder[barHeights[2] / 10]] = 2;
                        } else if (barHeights[2] > 210) {
                            barHeights[0] = 1;
                            barHeights[2] = 190;
                        }
                    } else if (barHeights[0] == 1) {
                        if (barHeights[2] >= 0) {
                            enemyState[shuffleOrder[barHeights[2] / 10]] = 3;
                        } else if (barHeights[2] < -40) {
                            barHeights[0] = 0;
                            barHeights[2] = -10;
                        }
                    }
                }
                if (barHeights[0] == 0) {
                    barHeights[2]++;
                }
                if (barHeights[0] == 1) {
                    barHeights[2]--;
                }
            }

            if (frameDelay == 110) {
                facing = 1;
                exitTimer++;
                if (exitTimer > 21) {
                    busyFlag++;
                }
                if (exitTimer > 40) {
                    frameDelay = 115;
                }
                drawTile(screenGraphics, 4, 16, 16, altHomePos[0], altHomePos[1], bossAnim[2]);
            }

            // hitFlash is set to 10 on a jump and counted down at the start of each tick, so the
            // boss hop starts 9 ticks after the jump press.
            if (hitFlash == 1 && bossPhase2 == 0) {
                bossPhase2 = 1;
                bossTicks = 0;
            }
            // The hop rises through moveTables[0] steps 0 to 5 and then falls back through the
            // same steps.
            if (bossPhase2 == 1) {
                altHomePos[1] -= moveTables[0][bossJumpStep];
                if (bossJumpStep == 5) {
                    bossPhase2 = 2;
                } else {
                    bossJumpStep++;
                }
            }
            if (bossPhase2 == 2) {
                altHomePos[1] += moveTables[0][bossJumpStep];
                if (bossJumpStep != 0) {
                    bossJumpStep--;
                } else {
                    bossPhase2 = 0;
                }
            }
            // A shot is considered every 4th tick. The boss copies the player's current weapon;
            // fadeStep 0 allows three shots per burst, the others one, and fadeStep 7 never fires.
            if (frameDelay == 115 && busyFlag > 0) {
                if (bossTicks % 4 == 0) {
                    // bossTicks reaches 20 only on a multiple of 4, so the reset below is always
                    // hit inside this block.
                    if (nextRandomMasked(4) == 0 && ((fadeStep != 0 || fadeStep != 7) && bossAttackCount == 0 || fadeStep == 0 && bossAttackCount < 3) && fadeStep != 7 && bossJumpStep == 0) {
                        int objTableSelected = 0;
                        if (bossAnim[0] == 0) {
                            if (fadeStep == 0) {
                                bossAttackCount++;
                                objTableSelected = PLAYABLE_Right_FIRE_01;
                            }
                            if (fadeStep == 1) {
                                bossAttackCount = 3;
                                objTableSelected = PLAYABLE_Right_FIRE_02;
                            }
                            if (fadeStep == 2) {
                                bossAttackCount = 3;
                                objTableSelected = 518;
                            }
                            if (fadeStep == 3) {
                                bossAttackCount = 3;
                                objTableSelected = PLAYABLE_Right_FIRE_03;
                            }
                            if (fadeStep == 4) {
                                bossAttackCount = 3;
                                objTableSelected = PLAYABLE_Right_FIRE_04;
                            }
                            if (fadeStep == 5) {
                                bossAttackCount = 3;
                                objTableSelected = PLAYABLE_Right_FIRE_05;
                            }
                            if (fadeStep == 6) {
                                bossAttackCount = 3;
                                objTableSelected = PLAYABLE_Right_FIRE_06;
                            }
                        } else {
                            if (fadeStep == 0) {
                                bossAttackCount++;
                                objTableSelected = PLAYABLE_Left_FIRE_01;
                            }
                            if (fadeStep == 1) {
                                bossAttackCount = 3;
                                objTableSelected = PLAYABLE_Left_FIRE_02;
                            }
                            if (fadeStep == 2) {
                                bossAttackCount = 3;
                                objTableSelected = 519;
                            }
                            if (fadeStep == 3) {
                                bossAttackCount = 3;
                                objTableSelected = PLAYABLE_Left_FIRE_03;
                            }
                            if (fadeStep == 4) {
                                bossAttackCount = 3;
                                objTableSelected = PLAYABLE_Left_FIRE_04;
                            }
                            if (fadeStep == 5) {
                                bossAttackCount = 3;
                                objTableSelected = PLAYABLE_Left_FIRE_05;
                            }
                            if (fadeStep == 6) {
                                bossAttackCount = 3;
                                objTableSelected = PLAYABLE_Left_FIRE_06;
                            }
                        }
                        int w = findFreeObjectSlot();
                        // Only shots with fadeStep 1 or 4 are remembered; 999 means none.
                        if (fadeStep != 1 && fadeStep != 4) {
                            bossBulletSlot = 999;
                        } else {
                            bossBulletSlot = w;
                        }
                        objectTable[w][OBJECT_SPRITE_IN_USE] = objTableSelected;
                        objectTable[w][OBJECT_ID] = 1;
                        objectTable[w][OBJECT_POS_X] = altHomePos[0] + spriteTable[objTableSelected][SPRITE_ALIGN];
                        objectTable[w][OBJECT_POS_Y] = altHomePos[1] + spriteTable[objTableSelected][SPRITE_ALIGNID];
                        objectTable[w][OBJECT_IMPACT] = 0;
                        objectTable[w][8] = 0;
                        objectTable[w][9] = 0;
                        objectTable[w][10] = 0;
                        // Boss shots set column 11 to 999, where player shots set 0.
                        objectTable[w][11] = 999;
                    }
                    if (bossTicks == 20) {
                        bossTicks = 0;
                    }
                    // Two walk frames alternate every 4 ticks: 2/3 heading right, 12/13 heading
                    // left.
                    if (bossAnim[0] == 0) {
                        if (bossAnim[2] == 2) {
                            bossAnim[2] = 3;
                        } else {
                            bossAnim[2] = 2;
                        }
                    } else if (bossAnim[2] == 12) {
                        bossAnim[2] = 13;
                    } else {
                        bossAnim[2] = 12;
                    }
                }
                // The boss patrols between X 8 and 96 at 2 pixels per tick, turning at each end.
                if (bossAnim[0] == 0) {
                    if (altHomePos[0] < 96) {
                        altHomePos[0] += 2;
                    } else {
                        bossAnim[0] = 1;
                        bossAnim[2] = 13;
                    }
                } else if (altHomePos[0] > 8) {
                    altHomePos[0] -= 2;
                } else {
                    bossAnim[0] = 0;
                    bossAnim[2] = 3;
                }
                drawTile(screenGraphics, 4, 16, 16, altHomePos[0], altHomePos[1], bossAnim[2]);
                if (invulnTimer % 2 != 0) {
                    drawTile(screenGraphics, 5, 16, 16, altHomePos[0], altHomePos[1], 139);
                }
                bossTicks++;
                // Centres within 6 pixels across and 8 down count as contact. The hit costs 2
                // impact, clamps at 0 and gives 20 ticks of immunity.
                int delta_x = Math.abs(objectTable[0][OBJECT_POS_X] + 8 - (altHomePos[0] + 8));
                int delta_y = Math.abs(objectTable[0][OBJECT_POS_Y] + 8 - (altHomePos[1] + 8));
                if (delta_x < 6 && delta_y < 8 && attackCooldown2 == 0) {
                    objectTable[0][OBJECT_IMPACT] -= 2;
                    if (objectTable[0][OBJECT_IMPACT] < 0) {
                        objectTable[0][OBJECT_IMPACT] = 0;
                    }
                    attackCooldown2 = 20;
                    animState = 2;
                    spriteTable[0][SPRITE_FRAMESDATA] = 21;
                    if (facing == 1) {
                        spriteTable[0][SPRITE_FRAMESDATA] = 20;
                    }
                    applyRotationOffset();
                    handleCommand(4);
                }
            }

            // phase moves from 1 to 2, so the four signs are spawned only once per phase reset.
            if (frameDelay == 120) {
                if (phase == 1) {
                    facing = 1;
                    spawnObject(40, 64, BLOCK_SIGN_LADDER);
                    spawnObject(56, 64, BLOCK_SIGN_LADDER);
                    spawnObject(72, 64, BLOCK_SIGN_LADDER);
                    spawnObject(56, 48, BLOCK_SIGN_LADDER);
                    phase = 2;
                }
                exitTimer++;
                if (exitTimer > 21) {
                    busyFlag++;
                }
                if (exitTimer > 40) {
                    frameDelay = 125;
                }
            }
            if (frameDelay == 125 && busyFlag > 0) {
                if (bombData[4] == 0) {
                    drawTile(screenGraphics, 7, 32, 32, blinkTimer2[0], blinkTimer2[1], 3);
                    if (bombData[0] != 0) {
                        drawTile(screenGraphics, 7, 8, 8, blinkTimer2[0] + 8, blinkTimer2[1] + 16, bombData[0] - 1);
                    }
                    // bombData[3] cycles the 32x32 bomb around the screen: 0 up, 3 right, 1 down,
                    // 2 left, then back to 0. It stays within X 0..96 and Y 0..48.
                    if (bombData[3] == 0) {
                        if (blinkTimer2[1] > 0) {
                            blinkTimer2[1] -= bombData[1];
                        } else {
                            bombData[3] = 3;
                        }
                    }
                    if (bombData[3] == 1) {
                        if (blinkTimer2[1] + 48 < 96) {
                            blinkTimer2[1] += bombData[1];
                        } else {
                            bombData[3] = 2;
                        }
                    }
                    if (bombData[3] == 2) {
                        if (blinkTimer2[0] > 0) {
                            blinkTimer2[0] -= bombData[1];
                        } else {
                            bombData[3] = 0;
                        }
                    }
                    if (bombData[3] == 3) {
                        if (blinkTimer2[0] + 32 < 128) {
                            blinkTimer2[0] += bombData[1];
                        } else {
                            bombData[3] = 1;
                        }
                    }
                    // The step is 4 pixels for bombData[0] 2 to 4 and 8 for 5 or 6; other values
                    // keep the current step.
                    if (bombData[0] == 2 || bombData[0] == 3 || bombData[0] == 4) {
                        bombData[1] = 4;
                    }
                    if (bombData[0] == 5 || bombData[0] == 6) {
                        bombData[1] = 8;
                    }
                    int delta_x = Math.abs(objectTable[0][OBJECT_POS_X] + 8 - (blinkTimer2[0] + 16));
                    int delta_y = Math.abs(objectTable[0][OBJECT_POS_Y] + 8 - (blinkTimer2[1] + 16));
                    if (delta_x < 16 && delta_y < 16 && attackCooldown2 == 0) {
                        objectTable[0][OBJECT_IMPACT] -= 2;
                        if (objectTable[0][OBJECT_IMPACT] < 0) {
                            objectTable[0][OBJECT_IMPACT] = 0;
                        }
                        attackCooldown2 = 20;
                        animState = 2;
                        spriteTable[0][SPRITE_FRAMESDATA] = 21;
                        if (facing == 1) {
                            spriteTable[0][SPRITE_FRAMESDATA] = 20;
                        }
                        applyRotationOffset();
                        handleCommand(4);
                    }
                } else {
                    // While bombData[4] is nonzero the bomb is hidden and only counts down.
                    bombData[4]--;
                }
            }

            if (frameDelay == 130) {
                facing = 1;
                exitTimer++;
                // Here busyFlag grows only on ticks 22 to 41. The phase lasts 84 ticks and resets
                // exitTimer on leaving.
                if (exitTimer > 21 && exitTimer < 42) {
                    busyFlag++;
                }
                if (exitTimer > 84) {
                    frameDelay = 135;
                    exitTimer = 0;
                }
            } else if (frameDelay == 136) {
                exitTimer++;
                if (exitTimer > 21) {
                    busyFlag++;
                }
                if (exitTimer > 40) {
                    frameDelay = 137;
                    objectTable[bossIndex][OBJECT_IMPACT] = 20;
                    bossState = 0;
                    handleCommand(18);
                }
            }
        }

        // The entry sprite changes when the player is exactly 16 pixels below the target.
        if (frameDelay == 70) {
            if (objectTable[0][OBJECT_POS_Y] - 16 == boardCells[mapRow * 16 + levelIndex * 2 + 1]) {
                drawTile(screenGraphics, 4, 8, 8, objectTable[0][OBJECT_POS_X] + 4, objectTable[0][OBJECT_POS_Y], 117);
            } else {
                drawTile(screenGraphics, 4, 8, 8, objectTable[0][OBJECT_POS_X] + 4, objectTable[0][OBJECT_POS_Y], 116);
            }
        } else if (objectTable[0][OBJECT_IMPACT] > 0 && attackCooldown2 % 2 == 0) {
            drawTile(screenGraphics, spriteTable[animIdx][SPRITE_IMAGETABLE], spriteTable[animIdx][SPRITE_WIDTH], spriteTable[animIdx][SPRITE_HEIGHT], objectTable[0][OBJECT_POS_X], objectTable[0][OBJECT_POS_Y], spriteTable[animIdx][SPRITE_FRAMESDATA]);
            if (hitPending > 0) {
                if (hitPending % 2 == 0) {
                    drawTile(screenGraphics, 5, 8, 8, objectTable[0][OBJECT_POS_X] - 4, objectTable[0][OBJECT_POS_Y] - 4, 71);
                    drawTile(screenGraphics, 5, 8, 8, objectTable[0][OBJECT_POS_X] + 12, objectTable[0][OBJECT_POS_Y] - 4, 71);
                    drawTile(screenGraphics, 5, 8, 8, objectTable[0][OBJECT_POS_X] - 4, objectTable[0][OBJECT_POS_Y] + 12, 71);
                    drawTile(screenGraphics, 5, 8, 8, objectTable[0][OBJECT_POS_X] + 12, objectTable[0][OBJECT_POS_Y] + 12, 71);
                } else {
                    drawTile(screenGraphics, 5, 8, 8, objectTable[0][OBJECT_POS_X] - 4, objectTable[0][OBJECT_POS_Y] + 4, 72);
                    drawTile(screenGraphics, 5, 8, 8, objectTable[0][OBJECT_POS_X] + 4, objectTable[0][OBJECT_POS_Y] - 4, 72);
                    drawTile(screenGraphics, 5, 8, 8, objectTable[0][OBJECT_POS_X] + 4, objectTable[0][OBJECT_POS_Y] + 12, 72);
                    drawTile(screenGraphics, 5, 8, 8, objectTable[0][OBJECT_POS_X] + 12, objectTable[0][OBJECT_POS_Y] + 4, 72);
                }
                hitPending--;
            }
        }

        if (bonusEnabled == 1) {
            drawTile(screenGraphics, 5, 16, 16, objectTable[0][OBJECT_POS_X], objectTable[0][OBJECT_POS_Y] - 16, 115);
        }

        // The message blinks: it is hidden on every eighth tick of the countdown.
        if (timeLeft != 0 && timeLeft % 8 != 0) {
            if (languageCodes[langIndex].equals("fr")) {
                drawImageCentered(screenGraphics, flagImages, 1, getHeight() / 3);
            } else {
                int charglyphx = getWidth() / 2 - 20;
                drawTile(screenGraphics, 6, 40, 8, 44, 44, 14);
            }
        }

        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        drawStatusBar();
        // The bar is at least 15 pixels high, or font height + 1 if that is taller.
        int barHeight = Math.max(font.getHeight() + 1, 15);
        int padding = getWidth() / 50;
        int yPos = getHeight() - barHeight;
        if (cameraY <= 15) {
            // The bar never rises above getHeight() - barHeight. scrollOffset above 50 - barHeight
            // pushes it lower; for example, height 320, bar 15 and offset 40 give 310.
            yPos = Math.max(getHeight() - barHeight, getHeight() - 50 + scrollOffset);
        }
        screenGraphics.setColor(0, 198, 255);
        screenGraphics.fillRect(0, yPos, getWidth(), barHeight);
        screenGraphics.setColor(0);
        int textWidth = padding + font.stringWidth(strings[58]);
        // The text is right-aligned with a padding of width / 50, which is 4 pixels on a 240-pixel
        // screen.
        int textX = getWidth() - textWidth;
        drawTextAt(screenGraphics, strings[58], textX, yPos + 1);

        repaintScreen();
    }
}
