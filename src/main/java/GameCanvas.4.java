import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

/**
 * All game state lives in static fields. Each objectTable row is an actor, with row 0 the player.
 * Slots 3 and 4 are x and y in pixels, slot 5 is the value damage lowers, and slot 6 is the row
 * into spriteTable and actorFlags.
 */
public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    public static int viewWidth;
    public static int viewHeight;
    public static int inputKey;
    public static int inputState;
    public static int inputRepeat;
    public static int menuCursor;
    public static int menuCount;
    public static int frameCounter = 0;
    public static long startTime = 0L;
    public static long lastTime = 0L;
    public static int frameDelay = 0;
    public static boolean running;
    public GameData gameData;
    public static int gameState = 300;
    public static int previousState;
    public static int stateTimer = 0;
    public static int pressedKey;
    public static int facing;
    public static int mapRow;
    public static int levelIndex;
    public static int[] score = new int[2];
    public static int jumpFrame;
    public static int animState;
    public static int typeCFlag;
    public static int weaponIndex;
    public static int aliveFlag;
    public static int[] weaponAmmo = new int[7];
    public static int itemFlags;
    public static int attackActive;
    public static int stateCounter;
    public static int[] enemyVX = new int[25];
    public static int[] enemyY = new int[25];
    public static int[] barHeights = new int[3];
    public static int bossHitTimer;
    public static int[] segmentState = new int[5];
    public static int[] segmentHealth = new int[7];
    public static int[] segmentPos = new int[2];
    public static int[] altHomePos = new int[2];
    public static int[] bossAnim = new int[4];
    public static int typeBFlag;
    public static int bossIndex;
    public static int difficulty;
    public static int[] updateFlags = new int[2];
    private static byte[] mapData;
    private static byte[] solidTable = new byte[144];
    private static short[][] spriteTable;
    private static int[][] objectTable;
    private static int[] actorFlags = new int[527];
    private static int attackPhase;
    public static int busyFlag;
    public static int contactDisabled = 0;

    /**
     * Runs one tick for actor idx: counters, then movement with map collision, then either
     * projectile hits or, for other actors, melee and contact with the player. It does nothing in
     * game state 70.
     */
    public void updateActor(int idx) {
        if (gameState == 70) {
            return;
        }
        int nx = objectTable[idx][3];
        int ny = objectTable[idx][4];
        int typeIdx = objectTable[idx][6];
        short nvx = spriteTable[typeIdx][1];
        short nvy = spriteTable[typeIdx][2];
        short width = spriteTable[typeIdx][3];
        short height = spriteTable[typeIdx][4];
        int flags = actorFlags[typeIdx];
        short kind = spriteTable[typeIdx][0];
        short moveIdx = spriteTable[typeIdx][12];
        int moveStep = objectTable[idx][9];
        int playerX = objectTable[0][3];
        int playerY = objectTable[0][4];
        boolean topBlock = false;
        // Slot 10 cycles from 0 to twice the type's slot 10 minus 1, e.g. 0..5 for 3. With 0 it
        // never wraps.
        objectTable[idx][10]++;
        if (objectTable[idx][10] == spriteTable[typeIdx][10] * 2) {
            objectTable[idx][10] = 0;
        }
        // While slot 14 is nonzero the actor is frozen: it does not move, slot 8 does not tick,
        // and the count drops by one per call.
        if (objectTable[idx][14] == 0) {
            objectTable[idx][8]++;
        }
        int x2 = nx + nvx;
        int y2 = ny + nvy;
        // Map cell index: 2016 per map row, 252 per level screen, 18 cells per line, one border cell
        if (idx == 0) {
            // Adding 8 to an off-grid y moves the probes down one cell row, so 42 becomes 50 and
            // row 5 becomes row 6.
            if (y2 != (y2 >> 3) << 3) {
                y2 += 8;
            }
            if (pressedKey == 16) {
                // At x2 of 0 or less no cell is probed and the step is always taken.
                if (x2 > 0) {
                    // When isFree returns 0, the player's slot 5 is zeroed and the update ends.
                    // Both cells covering the 16-pixel-tall body must be non-solid for the 2-pixel
                    // step.
                    if (isFree(x2 + 2, y2) == 0) {
                        objectTable[0][5] = 0;
                        return;
                    } else if (solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + (((y2 / 8) + 1) * 18) + ((x2 + 2) / 8) + 1] & 255] == 0 && solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + ((((y2 + 8) / 8) + 1) * 18) + ((x2 + 2) / 8) + 1] & 255] == 0) {
                        objectTable[0][3] -= 2;
                    }
                } else {
                    objectTable[0][3] -= 2;
                }
            }
            // Moving right stops once x2 reaches 120, since x2 + 16 must stay below 136.
            if (pressedKey == 18 && x2 + 16 < 136) {
                if (isFree(x2 + 12, y2) == 0) {
                    objectTable[0][5] = 0;
                    return;
                } else if (solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + (((y2 / 8) + 1) * 18) + ((x2 + 12) / 8) + 1] & 255] == 0 && solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + ((((y2 + 8) / 8) + 1) * 18) + ((x2 + 12) / 8) + 1] & 255] == 0) {
                    objectTable[0][3] += 2;
                }
            }
        } else if (objectTable[idx][14] == 0) {
            // Flag bit 16 turns on map collision. Side probes run down the leading column every 8
            // pixels, adding one for each 8 of height beyond 8, so bodies up to 32 tall are
            // covered.
            if ((actorFlags[typeIdx] & 16) != 0) {
                int mapBase = (mapRow * 2016) + (levelIndex * 252);
                if (nvx < 0) {
                    if (solidTable[mapData[mapBase + (((y2 + nvy) / 8) + 1) * 18 + (x2 / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 8 && solidTable[mapData[mapBase + (((y2 + nvy + 8) / 8) + 1) * 18 + (x2 / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 16 && solidTable[mapData[mapBase + (((y2 + nvy + 16) / 8) + 1) * 18 + (x2 / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 24 && solidTable[mapData[mapBase + (((y2 + nvy + 24) / 8) + 1) * 18 + (x2 / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                }
                if (nvx > 0) {
                    // x2 + width - nvx equals the unmoved right edge, nx + width.
                    if (solidTable[mapData[mapBase + (((y2 + nvy) / 8) + 1) * 18 + (((x2 + width) - nvx) / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 8 && solidTable[mapData[mapBase + (((y2 + nvy + 8) / 8) + 1) * 18 + (((x2 + width) - nvx) / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 16 && solidTable[mapData[mapBase + (((y2 + nvy + 16) / 8) + 1) * 18 + (((x2 + width) - nvx) / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                    if (height > 24 && solidTable[mapData[mapBase + (((y2 + nvy + 24) / 8) + 1) * 18 + (((x2 + width) - nvx) / 8) + 1] & 255] != 0) {
                        topBlock = true;
                    }
                }
                if (nvx != 0) {
                    if (!topBlock) {
                        objectTable[idx][3] = x2;
                    } else {
                        // On these two screens a blocked actor is held inside 8..96; x 100 with
                        // width 16 becomes 96.
                        if ((mapRow == 3 && levelIndex == 7) || (mapRow == 6 && levelIndex == 4)) {
                            if (objectTable[idx][3] + width > 112) {
                                objectTable[idx][3] = 96;
                            }
                            if (objectTable[idx][3] < 8) {
                                objectTable[idx][3] = 8;
                            }
                        }
                        x2 = objectTable[idx][3];
                        if (spriteTable[objectTable[idx][6]][12] == 0) {
                            changeObjectState(idx, 19);
                            // flags is re-read from the actor's slot 6 after the state change.
                            // typeIdx and the other locals keep the values read at entry.
                            flags = actorFlags[objectTable[idx][6]];
                        } else {
                            x2 = objectTable[idx][3];
                        }
                    }
                }
                boolean bottomBlock = false;
                if (nvy < 0) {
                    if (solidTable[mapData[mapBase + ((y2 / 8) + 1) * 18 + ((x2 + nvx) / 8) + 1] & 255] != 0) {
                        bottomBlock = true;
                    }
                    if (width > 16 && solidTable[mapData[mapBase + (((y2 - nvy) / 8) + 1) * 18 + ((x2 + nvx + 8) / 8) + 1] & 255] != 0) {
                        bottomBlock = true;
                    }
                }
                if (nvy > 0) {
                    if (solidTable[mapData[mapBase + ((((y2 + height) - nvy) / 8) + 1) * 18 + ((x2 + nvx) / 8) + 1] & 255] != 0) {
                        bottomBlock = true;
                    }
                    if (width > 16 && solidTable[mapData[mapBase + ((((y2 + height) - nvy) / 8) + 1) * 18 + ((x2 + nvx + 8) / 8) + 1] & 255] != 0) {
                        bottomBlock = true;
                    }
                }
                if (nvy != 0) {
                    if (!bottomBlock) {
                        objectTable[idx][4] = y2;
                    } else if (spriteTable[objectTable[idx][6]][12] == 0) {
                        changeObjectState(idx, 19);
                    } else {
                        y2 = objectTable[idx][4];
                    }
                }
            } else {
                objectTable[idx][3] = x2;
                objectTable[idx][4] = y2;
            }
            // A nonzero slot 12 selects a move table. Each entry is subtracted from y, so negative
            // entries move down and trigger the landing checks.
            if (spriteTable[typeIdx][12] != 0) {
                objectTable[idx][4] -= moveTables[moveIdx][moveStep];
                int footY = y2 + height;
                if (((flags & 16) != 0 || (flags & 32) != 0) && moveTables[moveIdx][moveStep] < 0) {
                    if (width == 8) {
                        if (solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + (((footY / 8) + 1) * 18) + (x2 / 8) + 1] & 255] != 0) {
                            objectTable[idx][4] = (objectTable[idx][4] / 8) * 8;
                            moveStep = moveTables[spriteTable[typeIdx][12]].length - 1;
                            changeObjectState(idx, 16);
                        }
                    } else if (width == 16 && footY < 88) {
                        int fallType = 0;
                        // An off-grid 16-wide body spans three cells, and an aligned one spans
                        // two; x 20 covers columns 2, 3 and 4. The body lands unless all of these
                        // cells are empty.
                        if (x2 != (x2 / 8) * 8) {
                            if (solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + (((footY / 8) + 1) * 18) + (x2 / 8) + 1] & 255] == 0 && solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + (((footY / 8) + 1) * 18) + ((x2 + 8) / 8) + 1] & 255] == 0 && solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + (((footY / 8) + 1) * 18) + ((x2 + 16) / 8) + 1] & 255] == 0) {
                                fallType = 1;
                            }
                        } else if (solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + (((footY / 8) + 1) * 18) + (x2 / 8) + 1] & 255] == 0 && solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + (((footY / 8) + 1) * 18) + ((x2 + 8) / 8) + 1] & 255] == 0) {
                            fallType = 2;
                        }
                        // On landing, y is floored to the cell grid and the step is parked on the
                        // table's last entry. The update then returns before any contact checks.
                        if (fallType == 0) {
                            objectTable[idx][4] = (objectTable[idx][4] / 8) * 8;
                            objectTable[idx][9] = moveTables[spriteTable[typeIdx][12]].length - 1;
                            changeObjectState(idx, 16);
                            return;
                        }
                    }
                }
                // The step advances until the last entry and then holds there. State 16 follows
                // once adjustPosition returns 0.
                if (moveStep != moveTables[spriteTable[typeIdx][12]].length - 1) {
                    objectTable[idx][9]++;
                } else if (adjustPosition(idx) == 0) {
                    changeObjectState(idx, 16);
                }
            } else {
                if ((flags & 32) != 0) {
                    adjustPosition(idx);
                }
                // (y + height + 7) / 8 rounds the foot up to a cell row, so 40 gives row 5 and 41
                // gives row 6. Both cells there must be solid for state 19.
                if ((flags & 65536) != 0 && solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + (((((y2 + height) + 7) / 8) + 1) * 18) + (x2 / 8) + 1] & 255] != 0 && solidTable[mapData[(mapRow * 2016) + (levelIndex * 252) + (((((y2 + height) + 7) / 8) + 1) * 18) + ((x2 + 8) / 8) + 1] & 255] != 0) {
                    changeObjectState(idx, 19);
                }
            }
        } else {
            objectTable[idx][14]--;
        }
        // An actor whose kind is a blocking tile acts as a projectile against other active actors
        // (slot 0 equal to 1) while the player lives. This path always returns before the
        // player-contact checks below.
        if (isBlockingTile(kind) == 1 && objectTable[idx][11] != 999 && objectTable[0][5] > 0 && kind != 524 && kind != 525) {
            for (int other = 1; other < 256; other++) {
                if (objectTable[other][0] == 1) {
                    int otherX = objectTable[other][3];
                    int otherY = objectTable[other][4];
                    int otherType = objectTable[other][6];
                    short vw = spriteTable[objectTable[other][6]][3];
                    short vh = spriteTable[objectTable[other][6]][4];
                    if (other != idx && isBlockingTile(spriteTable[otherType][0]) == 0 && collides(idx, other) == 1 && (actorFlags[otherType] & 268435456) == 0) {
                        // Kinds 15 and 16 only freeze the first ordinary target for 30 ticks
                        // through slot 14, then end the scan.
                        if ((kind == 15 || kind == 16) && objectTable[other][2] != 8 && objectTable[other][1] != 7) {
                            objectTable[other][14] = 30;
                            break;
                        }
                        // Targets with flag bit 27 absorb the shot: the projectile is removed.
                        // handleCommand(5) runs for types 133 and 137 to 139, and handleCommand(2)
                        // for the rest.
                        if ((actorFlags[otherType] & 134217728) == 0) {
                            if (objectTable[other][2] != 8 && objectTable[other][1] != 7) {
                                tickEntity(idx, other);
                            } else {
                                // Slot 13 is a 10-tick hit cooldown. Damage comes from a
                                // spriteTables row picked by screen: row 9 for mapRow 6 at
                                // levelIndex 7, row mapRow for other maps at levelIndex 7, and row
                                // levelIndex - 1 on mapRow 6. Any other screen sets the cooldown
                                // but deals nothing. Kinds 518 and 519 read column 8 instead of
                                // the type's slot 11.
                                if (objectTable[other][13] == 0 && gameState != 136 && objectTable[other][5] > 0) {
                                    if (levelIndex == 7) {
                                        if (kind != 518 && kind != 519) {
                                            if (mapRow == 6) {
                                                objectTable[other][5] -= spriteTables[9][spriteTable[typeIdx][11]];
                                                bossIndex = other;
                                            } else {
                                                objectTable[other][5] -= spriteTables[mapRow][spriteTable[typeIdx][11]];
                                            }
                                        } else if (mapRow == 6) {
                                            objectTable[other][5] -= spriteTables[9][8];
                                            bossIndex = other;
                                        } else {
                                            objectTable[other][5] -= spriteTables[mapRow][8];
                                        }
                                    } else if (mapRow == 6) {
                                        if (kind != 518 && kind != 519) {
                                            // levelIndex - 1 needs levelIndex of at least 1
                                            // whenever mapRow is 6 here.
                                            objectTable[other][5] -= spriteTables[levelIndex - 1][spriteTable[typeIdx][11]];
                                        } else {
                                            objectTable[other][5] -= spriteTables[levelIndex - 1][8];
                                        }
                                    }
                                    objectTable[other][13] = 10;
                                    if (isSpecialTile(typeIdx) == 0) {
                                        removeObject(idx);
                                    }
                                    // A kill switches to game state 140, keeps the old state in
                                    // previousState, and adds the target's slot 7 to score[0].
                                    if (objectTable[other][5] <= 0) {
                                        if (spriteTable[otherType][21] != 0) {
                                            changeObjectState(other, 21);
                                        }
                                        objectTable[other][5] = 0;
                                        previousState = gameState;
                                        gameState = 140;
                                        stateTimer = 0;
                                        score[0] += objectTable[other][7];
                                        handleCommand(6);
                                        stateCounter = 0;
                                        updateFlags[1] = 1;
                                    } else {
                                        handleCommand(1);
                                    }
                                }
                                // busyFlag mirrors the last struck target's slot 5. The contact
                                // checks further down compare it with 0.
                                busyFlag = objectTable[other][5];
                            }
                        } else {
                            removeObject(idx);
                            if (objectTable[other][6] != 133 && objectTable[other][6] != 137 && objectTable[other][6] != 138 && objectTable[other][6] != 139) {
                                handleCommand(2);
                            } else {
                                handleCommand(5);
                            }
                        }
                        // A target whose type has slot 8 equal to 102, hit by kinds 22 to 27, is
                        // replaced by spawnObject(..., 259) at its position, whether or not damage
                        // was dealt above.
                        if (spriteTable[objectTable[other][6]][8] == 102 && (kind == 22 || kind == 23 || kind == 24 || kind == 25 || kind == 26 || kind == 27)) {
                            removeObject(other);
                            spawnObject(objectTable[other][3], objectTable[other][4], 259);
                        }
                    }
                }
            }
            // Boss parts take hits only while barHeights[2] is outside -30..210. The projectile's
            // bottom-right corner must be within 8 of a part's point (x + 4, y + 4). Parts 0, 4,
            // 5, 15, 20 and 23 never take hits. Once set to 10, bossHitTimer blocks further hits
            // until it is 0 again.
            if (gameState == 105 && busyFlag > 0 && (barHeights[2] > 210 || barHeights[2] < -30)) {
                for (int part = 0; part < 25; part++) {
                    int dx = Math.abs((x2 + width) - (enemyVX[part] + 4));
                    int dy = Math.abs((y2 + height) - (enemyY[part] + 4));
                    if (dx < 8 && dy < 8 && part != 0 && part != 4 && part != 5 && part != 15 && part != 20 && part != 23 && bossHitTimer == 0) {
                        barHeights[1] -= spriteTables[6][spriteTable[typeIdx][11]];
                        busyFlag = barHeights[1];
                        bossHitTimer = 10;
                        if (busyFlag <= 0) {
                            busyFlag = 0;
                            score[0] += 20000;
                            spawnAt(0);
                            updateFlags[1] = 1;
                        }
                        if (isSpecialTile(typeIdx) == 0) {
                            removeObject(idx);
                        }
                        if (barHeights[1] < 0) {
                            barHeights[1] = 0;
                        }
                        // Setting part to 25 ends the scan, so one projectile damages at most one
                        // part.
                        part = 25;
                    }
                }
            }
            if (gameState == 115 && objectTable[idx][11] != 999) {
                int dx = Math.abs((x2 + (width / 2)) - (altHomePos[0] + 8));
                int dy = Math.abs((y2 + (height / 2)) - (altHomePos[1] + 8));
                // typeBFlag gates hits the way bossHitTimer does. The centres must be within 16
                // horizontally and 8 vertically.
                if (dx < 16 && dy < 8 && typeBFlag == 0) {
                    bossAnim[1] -= spriteTables[7][spriteTable[typeIdx][11]];
                    busyFlag = bossAnim[1];
                    typeBFlag = 10;
                    if (busyFlag <= 0) {
                        busyFlag = 0;
                        score[0] += 20000;
                        spawnAt(1);
                        altHomePos[0] = 256;
                        updateFlags[1] = 1;
                    }
                    if (isSpecialTile(typeIdx) == 0) {
                        removeObject(idx);
                    }
                }
            }
            // segmentState[0] indexes the current segment, so hits stop after the seventh.
            // segmentState[4] is a cooldown. Kind 28 passes through without effect.
            if (gameState == 125 && segmentState[0] < 7) {
                int dx = Math.abs((x2 + width) - (segmentPos[0] + 16));
                int dy = Math.abs((y2 + height) - (segmentPos[1] + 16));
                if (dx < 6 && dy < 16 && segmentState[4] == 0) {
                    if (kind == 28) {
                        return;
                    }
                    if (kind != 518 && kind != 519) {
                        segmentHealth[segmentState[0]] -= spriteTables[8][spriteTable[typeIdx][11]];
                    } else {
                        segmentHealth[segmentState[0]] -= spriteTables[8][8];
                    }
                    if (segmentHealth[segmentState[0]] < 0) {
                        segmentHealth[segmentState[0]] = 0;
                    }
                    // Each destroyed segment lowers busyFlag by 3 and moves on to the next,
                    // resetting segmentPos to (0, 16).
                    if (segmentHealth[segmentState[0]] == 0) {
                        spawnAt(2);
                        busyFlag -= 3;
                        if (busyFlag <= 0) {
                            busyFlag = 0;
                            score[0] += 20000;
                            updateFlags[1] = 1;
                        }
                        segmentState[0]++;
                        segmentPos[0] = 0;
                        segmentPos[1] = 16;
                        segmentState[3] = 3;
                        segmentState[4] = 20;
                    }
                    if (isSpecialTile(typeIdx) == 0) {
                        removeObject(idx);
                    }
                    return;
                }
            }
            return;
        }
        if (objectTable[0][5] != 0 && idx != 0) {
            // A melee hit needs attackActive and an overlap with the 24-pixel box starting at
            // playerX - 4. It is off on mapRow 6, levelIndex 7 at difficulty 0 to 2, and for types
            // with flag bit 27 or 28. Clearing attackActive afterwards means one attack hits only
            // the first overlapping actor.
            if (attackActive > 0 && (x2 >= playerX - 4 && x2 <= playerX + 20 || playerX - 4 >= x2 && playerX - 4 <= x2 + width)
                    && (y2 >= playerY - 4 && y2 <= playerY + 20 || playerY - 4 >= y2 && playerY - 4 <= y2 + height)
                    && (mapRow != 6 || levelIndex != 7 || difficulty != 0 && difficulty != 1 && difficulty != 2)
                    && (actorFlags[objectTable[idx][6]] & 268435456) == 0
                    && (actorFlags[objectTable[idx][6]] & 134217728) == 0) {
                if (objectTable[idx][2] != 8 && objectTable[idx][1] != 7) {
                    tickEntity(999, idx);
                } else {
                    if (objectTable[idx][13] == 0) {
                        if (mapRow == 6 && levelIndex != 7) {
                            if (levelIndex != 7) {
                                objectTable[idx][5] -= spriteTables[levelIndex - 1][weaponIndex];
                            }
                        } else if (levelIndex == 7) {
                            bossIndex = idx;
                            objectTable[idx][5] -= spriteTables[mapRow][weaponIndex];
                        }
                        objectTable[idx][13] = 10;
                        if (objectTable[idx][5] <= 0) {
                            if (spriteTable[objectTable[idx][6]][21] != 0) {
                                changeObjectState(idx, 21);
                            }
                            objectTable[idx][5] = 0;
                            previousState = gameState;
                            gameState = 140;
                            stateTimer = 0;
                            score[0] += objectTable[idx][7];
                            stateCounter = 0;
                            handleCommand(6);
                            updateFlags[1] = 1;
                        } else {
                            handleCommand(2);
                        }
                        busyFlag = objectTable[idx][5];
                    }
                    busyFlag = objectTable[idx][5];
                }
                attackActive = 0;
            }
            // No contact effects happen while contactDisabled is 1, or on levelIndex 7 once
            // busyFlag has reached 0.
            if (contactDisabled == 1 || levelIndex == 7 && busyFlag == 0) {
                return;
            }
            if (collides(0, idx) == 1) {
                // The sign of the type's slot 11 picks the contact effect. Zero or more hurts the
                // player. -1 to -99 heals by its size, so -3 gives +3, capped at 20. -200 clears
                // item bit 64. Any other value at or below -100 refills the current weapon by
                // -(value + 100), so -105 adds 5.
                if (spriteTable[objectTable[idx][6]][11] >= 0) {
                    if (mapRow == 6 && busyFlag == 0) {
                        return;
                    }
                    if (objectTable[idx][14] != 0) {
                        return;
                    }
                    // typeCFlag is a 20-tick grace period, and contact deals nothing while it is
                    // nonzero. A slot-11 value of 999 deals a flat 3 only at difficulty 1. At
                    // other difficulties it falls to the next branch and deals its full value.
                    if (typeCFlag == 0 && objectTable[idx][11] == 999 && difficulty == 1) {
                        objectTable[0][5] -= 3;
                        typeCFlag = 20;
                        spriteTable[0][8] = 21;
                        if (facing == 1) {
                            spriteTable[0][8] = 20;
                        }
                        animState = 2;
                        attackPhase = 0;
                        applyRotationOffset();
                        handleCommand(4);
                    } else if (typeCFlag == 0 && spriteTable[objectTable[idx][6]][11] > 0) {
                        objectTable[0][5] -= spriteTable[objectTable[idx][6]][11];
                        typeCFlag = 20;
                        spriteTable[0][8] = 21;
                        if (facing == 1) {
                            spriteTable[0][8] = 20;
                        }
                        animState = 2;
                        attackPhase = 0;
                        applyRotationOffset();
                        if (objectTable[0][5] > 0) {
                            handleCommand(4);
                        }
                    }
                } else if (spriteTable[objectTable[idx][6]][11] > -100) {
                    objectTable[0][5] -= spriteTable[objectTable[idx][6]][11];
                    if (objectTable[0][5] > 20) {
                        objectTable[0][5] = 20;
                    }
                    removeObject(idx);
                    handleCommand(3);
                } else {
                    if (spriteTable[objectTable[idx][6]][11] == -200) {
                        if ((itemFlags & 64) != 0) {
                            itemFlags ^= 64;
                        }
                        removeObject(idx);
                    } else {
                        // Weapon index 0 has no ammo slot, so such a pickup is consumed with no
                        // effect while it is selected.
                        if (weaponIndex != 0) {
                            weaponAmmo[weaponIndex - 1] -= spriteTable[objectTable[idx][6]][11] + 100;
                            if (weaponAmmo[weaponIndex - 1] > 20) {
                                weaponAmmo[weaponIndex - 1] = 20;
                            }
                        }
                        removeObject(idx);
                    }
                    handleCommand(3);
                }
                // Contact can push slot 5 to or below 0; it is clamped to 0 and aliveFlag is
                // cleared.
                if (objectTable[0][5] <= 0) {
                    objectTable[0][5] = 0;
                    handleCommand(6);
                    aliveFlag = 0;
                }
            }
        }
    }

    /**
     * Checks whether the player, moving by the current jump frame, lands. It returns 0 while
     * airborne and 1 when grounded. It returns 2 when the cell below is non-solid and not passable
     * but the body cells are. jumpFrame resets on every nonzero result except a platform landing.
     */
    public static final int tryStep(int stepMode) {
        int result = 0;
        int px = objectTable[0][3];
        int py = objectTable[0][4];
        short moveIdx = spriteTable[objectTable[0][6]][12];
        int climb = 0;
        int mapBase = (mapRow * 2016) + (levelIndex * 252);
        // A step that would take y past 88 returns 0 with nothing changed.
        if (py + moveTables[moveIdx][jumpFrame] > 88) {
            return 0;
        }
        int canFall = 0;
        int aligned = 0;
        // With px + 4 on the grid, the 8-pixel foot sits in one cell. Otherwise two cells are
        // checked; px 6 covers columns 1 and 2.
        if ((px + 4) % 8 != 0) {
            if (solidTable[mapData[mapBase + ((py + 16 + moveTables[moveIdx][jumpFrame]) / 8 + 1) * 18 + ((px + 4) / 8) + 1] & 255] == 0 && solidTable[mapData[mapBase + ((py + 16 + moveTables[moveIdx][jumpFrame]) / 8 + 1) * 18 + ((px + 12) / 8) + 1] & 255] == 0 && py < 88) {
                canFall = 1;
                aligned = 0;
            }
        } else if (solidTable[mapData[mapBase + ((py + 16 + moveTables[moveIdx][jumpFrame]) / 8 + 1) * 18 + ((px + 4) / 8) + 1] & 255] == 0 && py < 88) {
            canFall = 1;
            aligned = 1;
        }
        if (attackPhase == 0) {
            if (canFall == 1) {
                int passBelow = 0;
                if (aligned == 0) {
                    if (isPassable(mapBase + ((py + 16 + moveTables[moveIdx][jumpFrame]) / 8 + 1) * 18 + ((px + 4) / 8) + 1) == 1 && isPassable(mapBase + ((py + 16 + moveTables[moveIdx][jumpFrame]) / 8 + 1) * 18 + ((px + 12) / 8) + 1) == 1) {
                        passBelow = 1;
                    }
                } else if (isPassable(mapBase + ((py + 16 + moveTables[moveIdx][jumpFrame]) / 8 + 1) * 18 + ((px + 4) / 8) + 1) == 1) {
                    passBelow = 1;
                }
                if (passBelow == 1) {
                    result = 0;
                    animState = 2;
                } else {
                    int passBody = 0;
                    if (aligned == 0) {
                        if (isPassable(mapBase + (((py + moveTables[moveIdx][jumpFrame]) / 8) + 1) * 18 + ((px + 4) / 8) + 1) == 1 && isPassable(mapBase + ((((py + 8) + moveTables[moveIdx][jumpFrame]) / 8) + 1) * 18 + ((px + 4) / 8) + 1) == 1 && isPassable(mapBase + (((py + moveTables[moveIdx][jumpFrame]) / 8) + 1) * 18 + ((px + 12) / 8) + 1) == 1 && isPassable(mapBase + ((((py + 8) + moveTables[moveIdx][jumpFrame]) / 8) + 1) * 18 + ((px + 12) / 8) + 1) == 1) {
                            passBody = 1;
                        }
                    } else if (isPassable(mapBase + (((py + moveTables[moveIdx][jumpFrame]) / 8) + 1) * 18 + ((px + 4) / 8) + 1) == 1 && isPassable(mapBase + ((((py + 8) + moveTables[moveIdx][jumpFrame]) / 8) + 1) * 18 + ((px + 4) / 8) + 1) == 1) {
                        passBody = 1;
                    }
                    if (passBody == 1) {
                        result = 1;
                        climb = 1;
                    }
                }
                // Land on a moving platform below the player
                for (int other = 1; other < 256; other++) {
                    // Platforms are actors with flag bit 21 whose centre is within 12 of the
                    // player's centre. The player lands when its feet, 16 below y, cross the
                    // platform top this step. With stepMode 0 the player also moves by the
                    // platform's x velocity.
                    if (objectTable[other][0] == 1 && (actorFlags[objectTable[other][6]] & 2097152) != 0 && Math.abs(objectTable[0][3] + 8 - (objectTable[other][3] + (spriteTable[objectTable[other][6]][3] / 2))) < 12 && objectTable[0][4] + 12 < objectTable[other][4] && objectTable[0][4] + 16 + moveTables[0][jumpFrame] > objectTable[other][4]) {
                        animState = 0;
                        objectTable[0][4] = objectTable[other][4] - 16;
                        if (stepMode == 0) {
                            objectTable[0][3] += spriteTable[objectTable[other][6]][1];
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
            // y is floored to the cell grid after the step, so 37 + 5 = 42 becomes 40.
            objectTable[0][4] = ((objectTable[0][4] + moveTables[0][jumpFrame]) / 8) * 8;
            if (objectTable[0][4] < 80) {
                animState = 0;
            }
            jumpFrame = 0;
            if (climb == 1) {
                return 2;
            }
            return 1;
        }
        // With attackPhase nonzero the player counts as grounded without any checks.
        animState = 0;
        jumpFrame = 0;
        return 1;
    }
}
