import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    /**
     * scaleNum/scaleDen maps the logical layout to screen pixels. The results are truncated by
     * integer division, and scaleDen must be nonzero.
     */
    public static int scaleNum;
    public static int scaleDen;
    public static int cameraX2;
    public static int cameraY;
    public static int boardX;
    public static int boardY;
    public static int deathTimer = 0;
    public static int musicFlag = 0;
    public static long frameTime = 0L;
    public static long elapsedTime = 0L;
    public static int scrollOffset = 0;
    public static boolean paused;
    public ResourceManager resources;
    public static String[] strings;
    public static int langIndex = 0;
    public static int langCount;
    public static String[] languageCodes;
    public static String[] langNames;
    public static int actionState;
    public static int frameDelay = 300;
    public static int frameLimit = 300;
    public static int inputState;
    public static int phase = 0;
    public static int keyMode = 2;
    public static int inputLocked = 0;
    public static int phaseIndex = 0;
    public static int animFrame;
    public static int facing;
    public static int mapRow;
    public static int levelIndex;
    public static int[] scores = new int[2];
    public static int animState;
    public static int animFrame2;
    public static int attackCooldown = 0;
    public static int attackCooldown2;
    public static int animFrame3;
    public static int fadeStep;
    public static int deathCounter;
    public static int clearedMask;
    public static int bonusEnabled;
    public static int cameraX = 0;
    public static int gameMode = 0;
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
    public static int doorIndex;
    public static int[] choiceData = new int[2];
    private static Image[] tileImages = new Image[8];
    public static Graphics screenGraphics;
    private static short[][] spriteTable;
    private static int[][] objectTable;
    private static int attackPhase;
    private static int scrollSpeedX = 0;
    public static Font font;
    private static String[] characterNames;
    public Image[] flagImages;
    public static String[] instructionLines;
    public static int lineStart;
    public static int lineEnd;

    // Shifts the player's base sprite into the sprite set that matches the current fade step.
    public static void applyRotationOffset() {
        short sprite = spriteTable[objectTable[0][6]][8];
        // Only base sprites below 27 are shifted, so calling this again on an already shifted
        // value leaves it unchanged. fadeStep 0 or above 6 leaves the sprite as is. For example,
        // base 3 at fadeStep 2 becomes 57.
        if (sprite < 27) {
            if (fadeStep == 1) {
                sprite += 27;
            }
            if (fadeStep == 2) {
                sprite += 54;
            }
            if (fadeStep == 3) {
                sprite += 90;
            }
            if (fadeStep == 4) {
                sprite += 117;
            }
            if (fadeStep == 5) {
                sprite += 143;
            }
            if (fadeStep == 6) {
                sprite += 170;
            }
        }
        spriteTable[objectTable[0][6]][8] = sprite;
    }

    public static void updatePlayerSprite() {
        // When either counter is above 15 the sprite and animFrame2 are left untouched for this
        // frame.
        if (animFrame3 <= 15 && attackCooldown2 <= 15) {
            int tile = objectTable[0][6];
            if (attackPhase == 1) {
                // Multiples of 6 show 18 and other multiples of 3 show 23. Other frames keep the
                // current sprite, and this branch returns without advancing animFrame2.
                if (animFrame2 % 3 == 0) {
                    spriteTable[tile][8] = 23;
                    if (animFrame2 % 6 == 0) {
                        spriteTable[tile][8] = 18;
                    }
                }
                if (attackCooldown != 0) {
                    spriteTable[tile][8] = 19;
                    if (facing == 0) {
                        spriteTable[tile][8] = 22;
                    }
                }
                applyRotationOffset();
                return;
            }
            if (animState == 0) {
                // Only frames 0, 2, 5, 8 and 11 set a sprite. Any other value keeps the previous
                // frame's sprite.
                switch (animFrame2) {
                    case 0:
                        spriteTable[tile][8] = 0;
                        if (facing == 0) {
                            spriteTable[tile][8] = 15;
                        }
                        if (attackCooldown != 0) {
                            spriteTable[tile][8] = 4;
                            if (facing == 0) {
                                spriteTable[tile][8] = 11;
                            }
                        }
                        applyRotationOffset();
                        // The bonus sprites are assigned after applyRotationOffset, so they are
                        // never shifted by fadeStep. Moving this block above the offset call would
                        // change which image is shown.
                        if (bonusEnabled == 1) {
                            spriteTable[tile][8] = 80;
                            if (facing == 0) {
                                spriteTable[tile][8] = 83;
                            }
                        }
                        break;
                    case 2:
                        spriteTable[tile][8] = 2;
                        if (facing == 0) {
                            spriteTable[tile][8] = 13;
                        }
                        if (attackCooldown != 0) {
                            spriteTable[tile][8] = 9;
                            if (facing == 1) {
                                spriteTable[tile][8] = 6;
                            }
                        }
                        applyRotationOffset();
                        if (bonusEnabled == 1) {
                            spriteTable[tile][8] = 85;
                            if (facing == 0) {
                                spriteTable[tile][8] = 88;
                            }
                        }
                        break;
                    case 5:
                        spriteTable[tile][8] = 1;
                        if (facing == 0) {
                            spriteTable[tile][8] = 14;
                        }
                        if (attackCooldown != 0) {
                            spriteTable[tile][8] = 10;
                            if (facing == 1) {
                                spriteTable[tile][8] = 5;
                            }
                        }
                        applyRotationOffset();
                        if (bonusEnabled == 1) {
                            spriteTable[tile][8] = 84;
                            if (facing == 0) {
                                spriteTable[tile][8] = 89;
                            }
                        }
                        break;
                    case 8:
                        spriteTable[tile][8] = 3;
                        if (facing == 0) {
                            spriteTable[tile][8] = 12;
                        }
                        if (attackCooldown != 0) {
                            spriteTable[tile][8] = 8;
                            if (facing == 1) {
                                spriteTable[tile][8] = 7;
                            }
                        }
                        applyRotationOffset();
                        if (bonusEnabled == 1) {
                            spriteTable[tile][8] = 86;
                            if (facing == 0) {
                                spriteTable[tile][8] = 87;
                            }
                        }
                        break;
                    case 11:
                        spriteTable[tile][8] = 1;
                        if (facing == 0) {
                            spriteTable[tile][8] = 14;
                        }
                        if (attackCooldown != 0) {
                            spriteTable[tile][8] = 10;
                            if (facing == 1) {
                                spriteTable[tile][8] = 5;
                            }
                        }
                        applyRotationOffset();
                        if (bonusEnabled == 1) {
                            spriteTable[tile][8] = 84;
                            if (facing == 0) {
                                spriteTable[tile][8] = 89;
                            }
                        }
                        // Resetting to 4 means the increment below lands on 5. After the first
                        // pass the walk therefore loops over frames 5, 8 and 11, and frames 0 and
                        // 2 play only once.
                        animFrame2 = 4;
                        break;
                    default:
                        break;
                }
            } else {
                spriteTable[tile][8] = 16;
                if (facing == 0) {
                    spriteTable[tile][8] = 25;
                }
                if (attackCooldown != 0) {
                    spriteTable[tile][8] = 24;
                    if (facing == 1) {
                        spriteTable[tile][8] = 17;
                    }
                }
                applyRotationOffset();
                // animFrame2 is reset to 0 here, and the increment below makes it 1 if animFrame
                // is nonzero.
                animFrame2 = 0;
            }
            // animFrame2 advances only while animFrame is nonzero, so the pose holds still
            // otherwise.
            if (animFrame != 0) {
                animFrame2++;
            }
            return;
        }
    }

    // Draws a 32x32 framed stage slot; flag 1 uses the highlighted frame tiles.
    public final void drawStageTile(int x, int y, int flag) {
        // Only the border tiles are drawn. The 24x24 interior is filled in blue below.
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
        screenGraphics.setColor(0);
        // The shadow lines sit one unit outside the 32x32 frame, on the bottom and right edges.
        // Multiplying before dividing keeps precision: with ratio 3/2, x = 28 maps (28+4) to 48.
        screenGraphics.drawLine((x + 1) * scaleNum / scaleDen + deathTimer, (y + 32) * scaleNum / scaleDen + musicFlag, (x + 31) * scaleNum / scaleDen + deathTimer, (y + 32) * scaleNum / scaleDen + musicFlag);
        screenGraphics.drawLine((x + 32) * scaleNum / scaleDen + deathTimer, (y + 1) * scaleNum / scaleDen + musicFlag, (x + 32) * scaleNum / scaleDen + deathTimer, (y + 31) * scaleNum / scaleDen + musicFlag);
        screenGraphics.setColor(0, 0, 255);
        screenGraphics.fillRect((x + 4) * scaleNum / scaleDen + deathTimer, (y + 4) * scaleNum / scaleDen + musicFlag, 24 * scaleNum / scaleDen, 24 * scaleNum / scaleDen);
    }

    public final void updateMenuScreen() {
        int input = getKeyState();
        if (phase == 0) {
            phase = 1;
            keyMode = 2;
            showDialog(strings[56], null);
            inputLocked = 0;
        }
        // The countdown runs from 16 down to 1, flashing the screen white on odd values. Only at 1
        // does the chosen item take effect, followed by a screen change.
        if (deathCounter > 1) {
            deathCounter--;
            if (deathCounter == 1) {
                phase = 0;
                if (cameraX == 10 || cameraX == 1) {
                    frameDelay = 50;
                    phaseIndex = 3;
                    inputLocked = 0;
                    // 127 sets bits 0 to 6 of clearedMask.
                    clearedMask = 127;
                    scores[0] = 0;
                }
                if (cameraX == 11) {
                    frameDelay = 50;
                    phaseIndex = 3;
                    inputLocked = 0;
                    clearedMask = choiceData[0];
                }
                if (cameraX == 2) {
                    frameDelay = 170;
                }
                if (cameraX == 5) {
                    exitGame();
                }
                deathCounter = 0;
                changeScreen();
                return;
            }
        } else if (inputLocked == 0) {
            // These confirm and back bits are tested again in the block below. On items 3 and 4 a
            // confirm press therefore also steps the game mode or language backward.
            if ((input & 0x100000) != 0 || (input & 1 << keyCodeBack) != 0 || (input & 1 << keyBackBit) != 0 || (input & 0x200000) != 0) {
                inputLocked = 1;
                // cameraX is the menu selection: 0 to 5 are the main items and 10 to 12 are the
                // submenu. Item 0 opens the submenu and 12 returns to the main items. Items 1, 2,
                // 5, 10 and 11 start a 16-frame countdown.
                if (cameraX == 0) {
                    setSoftKeyLabel(1, (String) null);
                    cameraX = 10;
                } else if (cameraX != 1 && cameraX != 2 && cameraX != 5 && cameraX != 10 && cameraX != 11) {
                    if (cameraX == 12) {
                        cameraX = 0;
                    }
                } else {
                    setSoftKeyLabel(1, (String) null);
                    handleCommand(9);
                    deathCounter = 16;
                    if (cameraX == 10) {
                        clearedMask = 127;
                    }
                }
            }
            if ((input & 1 << keyUp) != 0 || (input & 1 << keyCodeC) != 0) {
                inputLocked = 1;
                // Moving up cycles the submenu 10, 12, 11 and wraps the main items from 0 to 5.
                if (cameraX == 10) {
                    cameraX = 12;
                } else if (cameraX == 11) {
                    cameraX = 10;
                } else if (cameraX != 0) {
                    cameraX--;
                } else {
                    cameraX = 5;
                }
            }
            if ((input & 1 << keyDown) != 0 || (input & 1 << keyDownAlt) != 0) {
                inputLocked = 1;
                if (cameraX == 10) {
                    cameraX = 11;
                } else if (cameraX == 11) {
                    cameraX = 12;
                } else if (cameraX == 12) {
                    cameraX = 10;
                } else {
                    // Moving down wraps the main items from 5 back to 0.
                    cameraX++;
                    if (cameraX == 6) {
                        cameraX = 0;
                    }
                }
            }
            if ((input & 1 << keyCodeUp) != 0 || (input & 1 << keyCodeA) != 0) {
                inputLocked = 1;
                if (cameraX == 3) {
                    gameMode++;
                    if (gameMode == 3) {
                        gameMode = 0;
                    }
                    // The mode cycles through 0 to 2 and is saved to record 4 on every change.
                    saveRecord(4, gameMode);
                }
                if (cameraX == 4) {
                    langIndex++;
                    if (langIndex >= langCount) {
                        langIndex = 0;
                    }
                    loadLanguage(langIndex);
                }
            }
            if ((input & 1 << keyCodeDown) != 0 || (input & 1 << keyAlt) != 0 || (input & 0x100000) != 0 || (input & 0x200000) != 0
                    || (input & 1 << keyCodeBack) != 0 || (input & 1 << keyBackBit) != 0) {
                inputLocked = 1;
                if (cameraX == 3) {
                    if (gameMode != 0) {
                        gameMode--;
                    } else {
                        gameMode = 2;
                    }
                    saveRecord(4, gameMode);
                }
                if (cameraX == 4) {
                    langIndex--;
                    if (langIndex < 0) {
                        langIndex = langCount - 1;
                    }
                    loadLanguage(langIndex);
                }
            }
        }
        if (deathCounter % 2 == 1) {
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        } else {
            int lineH = font.getHeight() + 5;
            // With height 160 and a font height of 15, lineH is 20 and top is 160 - 60 - 40/6 =
            // 94.
            int top = getHeight() - 3 * lineH - (getHeight() - 120) / 6;
            screenGraphics.setColor(0, 0, 168);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            drawBackground(screenGraphics);
            screenGraphics.setColor(255, 0, 0);
            screenGraphics.fillRect(0, top + lineH, getWidth(), lineH);
            screenGraphics.setColor(255, 255, 255);
            drawCenteredText(screenGraphics, top, new StringBuffer().append(strings[1]).append(" : ").append(scores[1]).toString());
            if (cameraX == 0) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[2]);
            }
            if (cameraX == 1) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[3]);
            }
            if (cameraX == 2) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[4]);
            }
            if (cameraX == 3) {
                if (gameMode == 0) {
                    drawCenteredText(screenGraphics, top + lineH + 3, strings[5]);
                }
                if (gameMode == 1) {
                    drawCenteredText(screenGraphics, top + lineH + 3, strings[6]);
                }
                if (gameMode == 2) {
                    drawCenteredText(screenGraphics, top + lineH + 3, strings[7]);
                }
            }
            if (cameraX == 4) {
                drawCenteredText(screenGraphics, top + lineH + 3, langNames[langIndex].toUpperCase());
            }
            if (cameraX == 5) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[8]);
            }
            if (cameraX == 10) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[9]);
            }
            if (cameraX == 11) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[10].toUpperCase());
            }
            if (cameraX == 12) {
                drawCenteredText(screenGraphics, top + lineH + 3, strings[11].toUpperCase());
            }
            drawCenteredText(screenGraphics, getHeight() - lineH, "(C) EXAMPLE STUDIO 2004");
            // The pixel position is converted back to logical units with the inverse ratio
            // scaleDen/scaleNum.
            drawTile(screenGraphics, 5, 16, 16, 2, (top + lineH - 1) * scaleDen / scaleNum, 104);
            drawTile(screenGraphics, 5, 16, 16, (getWidth() - 2) * scaleDen / scaleNum - 16, (top + lineH - 1) * scaleDen / scaleNum, 119);
        }
        repaintScreen();
        sleepMillis(40L);
    }

    public void drawBackground(Graphics graphics) {
        // Height beyond 128 is spread out: a quarter goes above the first image and a further
        // twelfth above the second. For height 160, bandY is 9 and bandY2 is 11.
        int bandY = 1 + (getHeight() - 128) / 4;
        drawImageCentered(graphics, tileImages, 1, bandY + 10);
        int bandY2 = bandY + (getHeight() - 128) / 12;
        graphics.setColor(0, 232, 216);
        graphics.fillRect(0, bandY2 + 48, getWidth(), 5);
        graphics.setColor(0, 112, 236);
        graphics.fillRect(0, bandY2 + 53, getWidth(), 5);
        drawImageCentered(graphics, tileImages, 2, bandY2 + 36);
    }

    public final void updateGameScreen() {
        int index = 0;
        String[] names = characterNames;
        if (phase == 0) {
            handleCommand(19);
            phase = 1;
            scrollSpeedX = 0;
            doorIndex = 0;
            showDialog(strings[56], strings[11]);
            // scrollSpeedX is the stage selection, where 0 to 5 are the ring slots and 6 is the
            // centre slot. The centre can be selected only when clearedMask is 0 or 64, and it is
            // then the initial choice.
            if (clearedMask == 0 || clearedMask == 64) {
                scrollSpeedX = 6;
            }
            scrollOffset = 0;
        }
        int input = getKeyState();
        // Confirming loads the chosen stage but does not return, so this frame is still drawn.
        if (inputLocked == 0 && ((input & 0x100000) != 0 || (input & 1 << keyAction) != 0 || (input & 1 << keyAction2) != 0 || (input & 1 << keyCodeBack) != 0
                || (input & 1 << keyBackBit) != 0 || (input & 1 << keyCodeSelect) != 0 || (input & 1 << keyCodeE) != 0 || (input & 0x200000) != 0)) {
            resetCommand();
            mapRow = scrollSpeedX;
            levelIndex = 0;
            frameDelay = 60;
            loadLevelObjects();
            resetStage();
        }
        // phaseIndex 3 ignores further moves for three frames, since it counts down once per frame
        // at the end of this method.
        if (((input & 1 << keyDown) != 0 || (input & 1 << keyDownAlt) != 0) && phaseIndex == 0) {
            phaseIndex = 3;
            handleCommand(7);
            scrollSpeedX++;
            // A value of 6 wraps to 0 unless the centre slot is selectable.
            if (scrollSpeedX == 6) {
                if (clearedMask != 0 && clearedMask != 64) {
                    scrollSpeedX = 0;
                }
            } else if (scrollSpeedX == 7) {
                scrollSpeedX = 0;
            }
            deathCounter = 0;
        }
        if (((input & 1 << keyUp) != 0 || (input & 1 << keyCodeC) != 0) && phaseIndex == 0) {
            phaseIndex = 3;
            handleCommand(7);
            scrollSpeedX--;
            if (scrollSpeedX == -1) {
                if (clearedMask != 0 && clearedMask != 64) {
                    scrollSpeedX = 5;
                } else {
                    scrollSpeedX = 6;
                }
            } else if (scrollSpeedX == -1) {
                scrollSpeedX = 6;
            }
            deathCounter = 0;
        }
        // This key returns to the main menu with item 0 selected.
        if ((input & 0x400000) != 0 && phaseIndex == 0) {
            phaseIndex = 3;
            inputLocked = 1;
            deathCounter = 0;
            frameDelay = 0;
            scores[0] = 0;
            cameraX = 0;
            phase = 0;
            resetCommand();
            setSoftKeyLabel(0, (String) null);
            return;
        }
        int camX = cameraX2;
        int camY = cameraY;
        // deathTimer and musicFlag act as the pixel offset added by drawStageTile and are reset to
        // 0 after drawing.
        deathTimer = cameraX2;
        musicFlag = cameraY;
        screenGraphics.setColor(0, 198, 255);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(camX + 4 * scaleNum / scaleDen, camY + 116 * scaleNum / scaleDen, 120 * scaleNum / scaleDen, 8 * scaleNum / scaleDen);
        drawStageTile(28, 0, 0);
        drawStageTile(68, 0, 0);
        drawStageTile(88, 38, 0);
        drawStageTile(68, 76, 0);
        drawStageTile(28, 76, 0);
        drawStageTile(8, 38, 0);
        // deathCounter cycles 0 to 8. The highlight is drawn over the plain frame only while the
        // value is below 4, which makes it blink.
        if (deathCounter < 4) {
            if (scrollSpeedX == 0) {
                drawStageTile(28, 0, 1);
            }
            if (scrollSpeedX == 1) {
                drawStageTile(68, 0, 1);
            }
            if (scrollSpeedX == 2) {
                drawStageTile(88, 38, 1);
            }
            if (scrollSpeedX == 3) {
                drawStageTile(68, 76, 1);
            }
            if (scrollSpeedX == 4) {
                drawStageTile(28, 76, 1);
            }
            if (scrollSpeedX == 5) {
                drawStageTile(8, 38, 1);
            }
        }
        if ((clearedMask & 0x3f) == 0) {
            drawStageTile(48, 38, 0);
            if (scrollSpeedX == 6 && deathCounter < 4) {
                drawStageTile(48, 38, 1);
            }
            drawTile(screenGraphics, 7, 16, 16, 56, 50, 4);
        } else if (deathCounter % 4 != 0) {
            if (languageCodes[langIndex].equals("fr")) {
                drawImageAt(screenGraphics, flagImages, 0, (camX + 52 - 3) * scaleNum / scaleDen, (camY + 42) * scaleNum / scaleDen);
            } else {
                drawTile(screenGraphics, 6, 24, 8, 52, 42, 15);
                drawTile(screenGraphics, 6, 24, 8, 52, 50, 16);
                drawTile(screenGraphics, 6, 24, 8, 52, 58, 17);
            }
        }
        // Bit n of clearedMask marks ring slot n as cleared and draws its icon inside that slot.
        if ((clearedMask & 1) == 1) {
            drawTile(screenGraphics, 5, 16, 24, 37, 4, 31);
        }
        if ((clearedMask & 2) == 2) {
            drawTile(screenGraphics, 5, 16, 16, 76, 12, 98);
        }
        if ((clearedMask & 4) == 4) {
            drawTile(screenGraphics, 5, 16, 16, 96, 50, 114);
        }
        if ((clearedMask & 8) == 8) {
            drawTile(screenGraphics, 5, 16, 16, 76, 88, 59);
        }
        if ((clearedMask & 0x10) == 16) {
            drawTile(screenGraphics, 5, 16, 24, 37, 80, 49);
        }
        if ((clearedMask & 0x20) == 32) {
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
        // This centres the name on the 128-unit width using 8 units per character. characterNames
        // needs at least 7 entries, one per selection.
        drawBitmapText(screenGraphics, 64 - names[scrollSpeedX].length() * 4, 116, names[scrollSpeedX]);
        if (scrollOffset < 50 || cameraY > 15) {
            int barHeight = Math.max(font.getHeight() + 1, 15);
            int margin = getWidth() / 50;
            int barY = getHeight() - barHeight;
            // The bar is lowered to height-50+scrollOffset when that is lower. For example, with
            // height 160, barHeight 15 and scrollOffset 40, barY goes from 145 to 150.
            if (cameraY < 20 && getHeight() - 50 + scrollOffset > barY) {
                barY = getHeight() - 50 + scrollOffset;
            }
            screenGraphics.setColor(0, 198, 255);
            screenGraphics.fillRect(0, barY, getWidth(), barHeight);
            screenGraphics.setColor(0);
            drawTextAt(screenGraphics, strings[56], margin, barY + 1);
            int rightX = margin + font.stringWidth(strings[11]);
            drawTextAt(screenGraphics, strings[11], getWidth() - rightX, barY + 1);
        }
        deathTimer = 0;
        musicFlag = 0;
        repaintScreen();
        deathCounter++;
        if (deathCounter > 8) {
            deathCounter = 0;
        }
        if (phaseIndex != 0) {
            phaseIndex--;
        }
    }

    public final void updateListScreen() {
        if (phase == 0) {
            showDialog(null, strings[11]);
            // lineEnd is the number of visible lines. With ratio 3/2 it is 7.
            lineEnd = 5 * scaleNum / scaleDen;
            lineStart = 0;
            phase = 1;
        }
        if (inputLocked == 0) {
            int input = getKeyState();
            if ((input & 0x20000) != 0) {
                if (lineStart > 0) {
                    lineStart--;
                }
            } else if ((input & 0x80000) != 0) {
                // lineStart stays within 0 to length minus lineEnd, so the last page is always
                // full when there are enough lines.
                if (lineStart < instructionLines.length - lineEnd) {
                    lineStart++;
                }
            } else if ((input & 0x500020) != 0) {
                // Clearing the key state keeps the exit press from acting on the next screen.
                clearKeyState();
                inputLocked = 1;
                phase = 0;
                frameDelay = 0;
                return;
            }
        }
        int width = getWidth();
        deathTimer = cameraX2;
        musicFlag = cameraY;
        paintFrame(screenGraphics, 8);
        deathTimer = 0;
        musicFlag = 0;
        int baseY = cameraY + 12 + (scaleNum > scaleDen ? 6 : 0);
        int lineHeight = 20;
        screenGraphics.setColor(0, 255, 173);
        // The up and down arrows appear only when there are lines above or below the visible
        // window.
        if (lineStart != 0 && instructionLines.length > lineEnd) {
            screenGraphics.drawLine(width / 2 - 2, baseY + 8 - 2 - 7, width / 2 + 3, baseY + 8 - 2 - 7);
            screenGraphics.drawLine(width / 2 - 1, baseY + 8 - 3 - 7, width / 2 + 2, baseY + 8 - 3 - 7);
            screenGraphics.drawLine(width / 2, baseY + 8 - 4 - 7, width / 2 + 1, baseY + 8 - 4 - 7);
        }
        screenGraphics.setColor(255, 255, 255);
        for (int line = 0; line < lineEnd; line++) {
            if (lineStart + line < instructionLines.length) {
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres each line
                // horizontally on width/2.
                screenGraphics.drawString(instructionLines[lineStart + line], width / 2, baseY + 4 + line * lineHeight, 17);
            }
        }
        screenGraphics.setColor(0, 255, 173);
        if (lineStart < instructionLines.length - lineEnd) {
            screenGraphics.drawLine(width / 2 - 2, baseY + lineHeight * lineEnd + 1, width / 2 + 3, baseY + lineHeight * lineEnd + 1);
            screenGraphics.drawLine(width / 2 - 1, baseY + lineHeight * lineEnd + 2, width / 2 + 2, baseY + lineHeight * lineEnd + 2);
            screenGraphics.drawLine(width / 2, baseY + lineHeight * lineEnd + 3, width / 2 + 1, baseY + lineHeight * lineEnd + 3);
        }
        repaintScreen();
    }

    // Splits text into lines no wider than maxWidth; a literal "\n" sequence forces a line break.
    public String[] wrapText(String text, int maxWidth) {
        // Short texts skip measuring entirely. With maxWidth 120, strings of up to 6 characters
        // are returned as a single line.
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
            do {
                ch = text.charAt(start);
                width += screenGraphics.getFont().stringWidth(new StringBuffer().append("").append(ch).toString());
                // The two-character sequence backslash then 'n' ends the line. Both characters are
                // consumed and neither is appended.
                if (ch == '\\' && text.charAt(start + 1) == 'n') {
                    ch = ' ';
                    start += 2;
                    break;
                }
                // The character that overflows is not appended, so it starts the next line.
                if (width >= maxWidth) {
                    break;
                }
                if (ch == ' ') {
                    lastSpace = buffer.length();
                }
                buffer.append(ch);
            } while (++start <= last);
            String piece = buffer.toString();
            // When the line stopped inside a word, it is cut back to just after the last space and
            // start is rewound so the cut word begins the next line. For example, buffer "HELLO
            // WOR" with lastSpace 5 gives "HELLO " and moves start back 9-5-1 = 3 characters, to
            // the W. A space at buffer index 0 is excluded because that leading space is stripped
            // below and the line would come out empty.
            if (start <= last && ch != ' ' && text.charAt(start - 1) != ' ' && lastSpace > 0) {
                piece = piece.substring(0, lastSpace + 1);
                start -= buffer.length() - lastSpace - 1;
            }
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
}
