import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    // screen scale is scaleNumerator / scaleDenominator
    public static int scaleNumerator;
    public static int scaleDenominator;
    public static int screenWidth;
    public static int screenHeight;
    // size of the off-screen room buffers
    public static int bufferWidth;
    public static int bufferHeight;
    // screen offset of the play field
    public static int offsetX;
    public static int offsetY;
    // extra offset applied when drawing tiles
    public static int drawOffsetX = 0;
    public static int drawOffsetY = 0;
    public static boolean exitRequested = false;
    public static int loadProgress;
    public static String[] strings;
    private static final int[] objectData = new int[1500];
    public static int[] recordData = new int[112];
    public static int lastCommandId;
    public static int gameState = 300;
    public static int nextGameState = 300;
    public static int activatorState;
    public static int world;
    public static int room;
    public static int selectedWeapon;
    public static int roomCounter;
    public static int[] ammo = new int[7];
    // one bit per cleared world
    public static int clearedWorlds;
    public static int gameMode = 0;
    public static int soundMode = 0;
    public static int activatorIndex;
    public static int projectileIndex;
    public static int[] bossMotion = new int[3];
    public static int[] bossPosition = new int[2];
    public static int[] enemyPosition = new int[2];
    public static int projectileActive;
    public static int[] savedProgress = new int[2];
    private static byte[] tileMap;
    private static byte[] originalTileMap;
    private static Image[] roomImages = new Image[8];
    private static Image[] spriteSheets = new Image[8];
    public static Graphics g;
    private static short[][] frameTable;
    private static int[][] objects;
    private static int[] frameFlags = new int[527];
    private static int[] objectState = new int[172];
    private static int randomToggle = 0;
    private static int lastRandom = 0;
    private static Random random = new Random();
    public static int currentTrack = 999;
    public static int bossHealth;

    public void drawLoadingBar() {
        g.setColor(0x0000);
        g.fillRect(0, 0, getWidth(), getHeight());
        final int top = getHeight() / 2 - 26;
        final int barWidth = getWidth() / 2 + 50;
        final int left = (getWidth() - barWidth) / 2;

        // Each call advances one step, so the bar is full after 51 calls. The colour climbs to
        // 255, 255, 251 at step 51.
        final int progress = Math.min(loadProgress++, 51);
        g.setColor(0xFF, 0xFF, 0xFF);
        drawCenteredText(g, top + 16, strings[0]);
        g.drawRect(left - 2, top + 38, barWidth + 2, 15);
        g.setColor(0x0000);
        g.fillRect(left - 1, top + 39, barWidth + 1, 14);
        g.setColor(progress * 5, progress * 5, 200 + progress);

        g.fillRect(left, top + 40, progress * barWidth / 51, 12);

        repaintScreen();
        Thread.yield();
    }

    public Image[] loadImages(String name)
    {
        // Old sheets are dropped and collected first, so old and new images are not held together.
        if (spriteSheets != null)
            for (int i = 0; i < spriteSheets.length; i++)
                spriteSheets[i] = null;
        System.gc();
        Image[] imgs = new Image[8];
        for (int i = 0; i < imgs.length; i++)
        {
            try
            {
                // Loads /0.png to /7.png; an image that fails to load leaves its slot null.
                imgs[i] = Image.createImage("/" + i + ".png");
            }
            catch (Exception ex)
            {
            }
            drawLoadingBar();
        }
        return imgs;
    }

    public void rebuildScreen(final int index)
    {
        int mode = 0;
        setSoftKeyLabel(0, null);
        System.gc();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFF, 0xFF, 0xFF);
        // XOR toggles the bit, so a second pass here clears it again.
        if (gameState != 200)
            clearedWorlds ^= 1 << world;
        updateBestScore();
        if (gameMode == 10 || gameMode == 11)
        {
            // Only modes 10 and 11 persist the cleared-world bits, in record 3.
            saveRecord(3, clearedWorlds);
            savedProgress[0] = clearedWorlds;
        }
        System.gc();
        if (mode == 1)
        {
            tileMap = new byte[14112];
            for (int i = 0; i < tileMap.length; ++i)
            {
                tileMap[i] = originalTileMap[i];
            }
            objects = new int[256][14];
            loadTileTable();
            return;
        }
    }

    public void loadTileTable()
    {
        int frameIndex = 0;
        this.drawLoadingBar();

        try
        {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/e.d"));
            // Only 37 of the 38 columns are read, so column 37 always stays 0.
            frameTable = new short[527][38];

            for (int frame = 0; frame < 527; ++frame)
            {
                for (int field = 0; field < 37; ++field)
                {
                    frameTable[frame][field] = stream.readShort();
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
        objects = new int[256][15];

        int objIndex;
        for (objIndex = 0; objIndex < 15; ++objIndex)
        {
            objects[0][objIndex] = objectData[objIndex];
        }

        this.drawLoadingBar();

        // Records start 8 ints apart in objectData, and field 6 is rewritten from a frame id into
        // a frameTable row.
        nextObject:
        for (objIndex = 1; objIndex <= 172; ++objIndex)
        {
            for (int field = 0; field < 15; ++field)
            {
                objects[objIndex][field] = objectData[objIndex * 8 + field];
            }

            // replace the object's frame id by its row in the frame table
            do
            {
                // frameIndex is not reset between objects, so the search resumes at the last
                // match. Objects must therefore appear in ascending frame-table order.
                if (frameTable[frameIndex][0] == objectData[objIndex * 8 + 6])
                {
                    objects[objIndex][6] = frameIndex;
                    continue nextObject;
                }

                ++frameIndex;
            }
            while (frameIndex != 527);

            // Reached only when an object's frame id is missing. The remaining objects keep their
            // raw ids, and the final loading-bar step is skipped.
            return;
        }

        this.drawLoadingBar();
    }

    /**
     * Loads all objects on current screen
     */
    public static void loadLevelObjects()
    {
        int slot;
        for (slot = 1; slot < 172; ++slot)
        {
            objects[slot][0] = 0;
            objects[slot][13] = 0;
            objects[slot][14] = 0;
        }

        for (slot = 0; slot < 172; ++slot)
        {
            objectState[slot] = 0;
        }

        slot = 1;
        // World 6 room 7 loads no objects unless gameState is 130.
        if (world == 6 && room == 7 && gameState != 130)
        {
        }
        else
        {
            for (int entry = 1; entry < 173; ++entry)
            {
                objectState[slot] = 0;
                // Stored world and room numbers are 1-based. slot only advances on a match, so
                // matching objects fill slots from 1 upward.
                if (room + 1 == objectData[entry * 8 + 2]
                        && world + 1 == objectData[entry * 8 + 1])
                {
                    objects[slot][0] = 0;

                    for (int field = 0; field < 15; ++field)
                    {
                        objects[slot][field] = objectData[entry * 8 + field];
                    }

                    objects[slot][13] = 0;
                    objects[slot][10] = 0;
                    objects[slot][11] = 0;
                    objects[slot][12] = 0;
                    objects[slot][14] = 0;
                    if (objects[slot][6] == 28
                            && ((clearedWorlds & 1 << world) == 1 << world || world == 6))
                    {
                        convertTileAt(objects[slot][3], objects[slot][4]);
                    }

                    int worldBit;
                    // In room 7 objects start active only once the world's bit is set, or in world
                    // 6.
                    if (room == 7)
                    {
                        if ((clearedWorlds & (worldBit = 1 << world)) == worldBit || world == 6)
                        {
                            objects[slot][0] = 1;
                        }
                        else
                        {
                            objects[slot][0] = 0;
                        }
                    }
                    else
                    {
                        objects[slot][0] = 1;
                    }

                    ++slot;
                }
            }
        }

        roomCounter = 0;
        activatorState = 0;
        System.gc();
    }

    public void playMusic(final int track)
    {
        if (soundMode == 2) { return; }
        // Mode 2 is silent. Mode 0 plays only tracks 6, 9 and 11 upward; mode 1 plays only tracks
        // up to 10 plus 20, 22 and 23.
        if (soundMode == 0 && track < 11 && track != 6 && track != 9)
            { return; }
        if (soundMode == 1 && (track) > 10 && (track != 20) && (track != 22) && (track != 23))
            { return; }
        // Tracks 11 and up loop, except 20 and 21.
        if ((track) >= 11 && track != 20 && track != 21)
            playTrack(track, true);
        else
            playTrack(track, false);
        currentTrack = track;
    }

    public void stopMusic()
    {
        if (soundMode == 2) { return; }
        stopCurrentMusic();
        currentTrack = 999;
    }

    /**
     * For example mask 7 gives 0 to 7. randomToggle flips whenever the value differs from the
     * previous one.
     */
    public static int nextRandom(int mask) { int value = random.nextInt() & mask; if (lastRandom != value) randomToggle ^= 1; lastRandom = value; return value; }

    public void drawStatusBar()
    {
        int carry = 0;
        // When scaling up, the bars move one pixel left to stay inside their black backing.
        if (scaleNumerator > scaleDenominator)
            carry = 1;
        g.setColor(132, 132, 132);
        // All status bar coordinates are in a 128-wide logical space, scaled by scaleNumerator /
        // scaleDenominator and then shifted by the play-field offset.
        g.fillRect(0 * scaleNumerator / scaleDenominator + offsetX, 96 * scaleNumerator / scaleDenominator + offsetY, 128 * scaleNumerator / scaleDenominator, 16 * scaleNumerator / scaleDenominator);// backing
        g.setColor(0, 0, 0);
        g.fillRect(7 * scaleNumerator / scaleDenominator + offsetX, 97 * scaleNumerator / scaleDenominator + offsetY, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
        // && binds tighter than ||, so the boss bar shows in room 7 of a cleared world, or in any
        // room but 0 of world 6.
        if (room == 7 && (clearedWorlds & 1 << world) == 1 << world || world == 6 && room != 0)
            g.fillRect(67 * scaleNumerator / scaleDenominator + offsetX, 97 * scaleNumerator / scaleDenominator + offsetY, 42 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
        g.fillRect(0 * scaleNumerator / scaleDenominator + offsetX, 112
   * scaleNumerator / scaleDenominator + offsetY, 128 * scaleNumerator / scaleDenominator * scaleNumerator / scaleDenominator, 16 * scaleNumerator / scaleDenominator);
        g.setColor(0xFF, 0xFF, 0xFF);
        if (objects[0][5] < 0)
            objects[0][5] = 0;
        // The bar is two pixels per point, so 20 points fill 40 of the 42-pixel backing.
        g.fillRect(
            8 * scaleNumerator / scaleDenominator + offsetX - carry,
            98 * scaleNumerator / scaleDenominator + offsetY,
            (objects[0][5] * 2) * scaleNumerator / scaleDenominator,
            4 * scaleNumerator / scaleDenominator);// hp
        if (room == 7 && (clearedWorlds & 1 << world) == 1 << world || world == 6 && room != 0)
        {
            g.setColor(0, 255, 0);
            if (bossHealth < 0)
                bossHealth = 0;
            g.fillRect(68 * scaleNumerator / scaleDenominator + offsetX, 98 * scaleNumerator / scaleDenominator + offsetY, (bossHealth * 2) * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator);// boss hp
        }
        if (selectedWeapon != 0)
        {
            g.setColor(0, 0, 0);
            g.fillRect(7 * scaleNumerator / scaleDenominator + offsetX, 105 * scaleNumerator / scaleDenominator + offsetY, 42
  * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
            if (selectedWeapon == 1)
                g.setColor(115, 115, 115);
            if (selectedWeapon == 2)
                g.setColor(255, 178, 9);
            if (selectedWeapon == 3)
                g.setColor(33, 57, 239);
            if (selectedWeapon == 4)
                g.setColor(0, 148, 0);
            if (selectedWeapon == 5)
                g.setColor(222, 41, 0);
            if (selectedWeapon == 6)
                g.setColor(255, 255, 0);
            if (selectedWeapon == 7)
                g.setColor(0, 255, 220);
            // Weapon 0 has no ammo entry, so ammo is indexed from weapon 1.
            g.fillRect(8 * scaleNumerator / scaleDenominator + offsetX - carry, 106 * scaleNumerator / scaleDenominator + offsetY, ammo[selectedWeapon - 1] * 2 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator);
        }
        drawTile(g, 6, 8, 8, 12, 116, 67);
        // The icon for world k + 1 is drawn only while bit k of clearedWorlds is clear.
        if ((clearedWorlds & 1) != 1)
            drawTile(g, 6, 8, 8, 26, 116, 68);
        if ((clearedWorlds & 2) != 2)
            drawTile(g, 6, 8, 8, 40, 116, 69);
        if ((clearedWorlds & 4) != 4)
            drawTile(g, 6, 8, 8, 54, 116, 70);
        if ((clearedWorlds & 8) != 8)
            drawTile(g, 6, 8, 8, 68, 116, 71);
        if ((clearedWorlds & 16) != 16)
            drawTile(g, 6, 8, 8, 82, 116, 72);
        if ((clearedWorlds & 32) != 32)
            drawTile(g, 6, 8, 8, 96, 116, 73);
        if ((clearedWorlds & 64) != 64)
            drawTile(g, 6, 8, 8, 110, 116, 79);
        g.setColor(222, 41, 0);
        // The frame sits 2 pixels left of icon x = 12 + 14 * selectedWeapon and is 11 pixels wide
        // around the 8-pixel icon.
        g.drawRect((10 + selectedWeapon * 14) * scaleNumerator / scaleDenominator + offsetX, 114 * scaleNumerator / scaleDenominator + offsetY, 11
  * scaleNumerator / scaleDenominator, 11 * scaleNumerator / scaleDenominator);
    }

    public int findFreeObjectSlot()
    {
        // Slot 0 is never handed out, and only value 1 in field 0 counts as occupied. -1 means
        // slots 1 to 255 are all occupied.
        int slot = 1;

        do
        {
            if (objects[slot][0] != 1)
            {
                return slot;
            }

            ++slot;
        }
        while (slot != 256);

        return -1;
    }

    public void buildLevelTile(int index)
    {
        // Buffer tiles must land at the buffer origin, not at the screen offset.
        drawOffsetX = 0;
        drawOffsetY = 0;

        if (roomImages == null)
        {
            roomImages = new Image[8];
        }

        // The old buffer is released before allocating, so two buffers are never held at once.
        if (roomImages[index] != null)
        {
            roomImages[index] = null;
            System.gc();
        }

        roomImages[index] = Image.createImage(bufferWidth, bufferHeight);// allocating buffer
        try
        {
            Graphics graphics = roomImages[index].getGraphics();
            if (world == 0 || world == 2)
            {
                graphics.setColor(0, 232, 216);
            }

            if (world == 1 || world == 6)
            {
                graphics.setColor(0, 0, 173);
            }

            if (world == 3)
            {
                graphics.setColor(60, 188, 252);
            }

            if (world == 5)
            {
                graphics.setColor(24, 60, 92);
            }

            if (world == 4)
            {
                graphics.setColor(0, 0, 0);
            }

            graphics.fillRect(0, 0, bufferWidth, bufferHeight);

            for (int row = 0; row < 12; ++row)
            {
                for (int col = 0; col < 16; ++col)
                {
                    // Each world holds 2016 bytes (8 rooms of 252), and each room is 18 columns by
                    // 14 rows with a one-tile border; the +1 on row and column skips that border.
                    // For example world 1, room 2, row 0, col 0 reads index 2016 + 504 + 18 + 1 =
                    // 2539.
                    drawTile(graphics, 0, 8, 8, col * 8, row * 8, tileMap[world * 2016 + index * 252 + (row + 1) * 18 + col + 1] & 255);// draw tile based on tile data
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    public void drawTile(final Graphics graphics, final int tileSetId, final int tileW, final int tileH, final int xPos, final int yPos, final int tileNum)
    {
        int tileX = tileW * tileNum;
        int tileY = 0;
        int sheetWidth = 0;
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

        // Sheet width sets tiles per row. With a 128-wide sheet and 8-pixel tiles there are 16 per
        // row, so tile 67 comes from x 24, y 32. tileSetId must be 0, 4, 5, 6 or 7, because
        // otherwise sheetWidth is 0 and the division throws ArithmeticException.
        if (tileNum >= sheetWidth / tileW)
        {// tile lies past the first row of the sheet
            tileY = tileNum / (sheetWidth / tileW) * tileH;
            tileX = tileNum % (sheetWidth / tileW) * tileW;
        }

        final int scaledW = tileW * scaleNumerator / scaleDenominator;
        final int scaledH = tileH * scaleNumerator / scaleDenominator;
        final int scaledTileX = tileX * scaleNumerator / scaleDenominator;
        final int scaledTileY = tileY * scaleNumerator / scaleDenominator;
        final int scaledX = xPos * scaleNumerator / scaleDenominator;
        final int scaledY = yPos * scaleNumerator / scaleDenominator;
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

        // The clip is narrowed to the tile's screen rectangle, and the whole sheet is drawn
        // shifted so only the wanted tile shows; the caller's clip is restored afterwards.
        graphics.setClip(left, top, right - left, bottom - top);
        this.drawImageAt(graphics, spriteSheets, tileSetId, destX - scaledTileX, destY - scaledTileY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void changeObjectState(int objIndex, int nextObjId) {
        // Columns of frameTable are indexed by event id. A nonzero entry is the next frame row,
        // and the new frame's columns 5 and 6 are applied as a position shift.
        if (frameTable[objects[objIndex][6]][nextObjId] != 0)
        {
            objects[objIndex][6] = frameTable[objects[objIndex][6]][nextObjId];
            objects[objIndex][3] += (int) frameTable[objects[objIndex][6]][5];// shift x by the new frame's offset
            objects[objIndex][4] += (int) frameTable[objects[objIndex][6]][6];// shift y by the new frame's offset
            objects[objIndex][9] = 0;
            objects[objIndex][10] = 0;
            objects[objIndex][8] = 0;
            objectState[objIndex] = 0;
        }
        else if (nextObjId == 16)
        {
            // With no transition for event 16, only the activator object is removed.
            if (objIndex == activatorIndex)
            {
                removeObject(objIndex);
            }
        }
    }

    public void spawnChildObjects(int objIndex) {
        int objTypeId = objects[objIndex][6];
        // Column 36 of the frame table holds the row of the frame to spawn with this one.
        if (frameTable[objTypeId][36] == 0)
            return;// no child to spawn
        int childType = frameTable[objTypeId][36];
        int childSlot = findFreeObjectSlot();
        if (childSlot == -1)
            return;// -1 = object table full
        objectState[childSlot] = 0;
        objects[childSlot][0] = 1;
        objects[childSlot][3] = objects[objIndex][3] + (int) frameTable[childType][5];
        objects[childSlot][4] = objects[objIndex][4] + (int) frameTable[childType][6];
        objects[childSlot][5] = objects[objIndex][5];
        objects[childSlot][8] = 0;
        objects[childSlot][9] = 0;
        objects[childSlot][10] = 0;
        // 999 in field 11 is passed on, so a child of an unlinked object is unlinked too;
        // otherwise the child points back at its parent.
        if (objects[objIndex][11] == 999)
            objects[childSlot][11] = 999;
        else
            objects[childSlot][11] = objIndex;
        objects[childSlot][12] = 0;
        objects[childSlot][13] = 0;
        objects[childSlot][14] = 0;
        objects[childSlot][2] = room;
        objects[childSlot][1] = world;// sync world and room
        // With this flag the parent records its child in field 12, which releaseLinkedObjects
        // later uses.
        if ((frameFlags[objects[objIndex][6]] & 2048) != 0)
        {
            objects[objIndex][12] = childSlot;
        }

        childType = frameTable[objTypeId][36];
        if (childType != 0) {
            objects[childSlot][6] = childType;
        }
        // The parent is marked before recursing, and each new child starts in state 0. The chain
        // continues until a frame has no child (column 36 is 0) or no slot is free.
        if (objectState[objIndex] == 0) {
            objectState[objIndex] = 1;
            spawnChildObjects(childSlot);
        }
    }

    public void spawnAt(final int source)
    {
        final int frameId = 42;
        // Requires a free slot, since -1 is not checked here.
        final int slot = findFreeObjectSlot();
        objectState[slot] = 0;
        objects[slot][6] = frameId;
        objects[slot][0] = 1;
        // For source 0 the spawn is on the left (x 16) when bossMotion[2] < -30, otherwise on the
        // right (x 104).
        if (source == 0)
        {
            if (bossMotion[2] < -30) {
                objects[slot][3] = 16;
                objects[slot][4] = 56;
            }
            else {
                objects[slot][3] = 104;
                objects[slot][4] = 56;
            }
        }

        if (source == 1)
        {
            objects[slot][3] = enemyPosition[0] + 8;
            objects[slot][4] = enemyPosition[1] + 8;
        }

        if (source == 2)
        {
            objects[slot][3] = bossPosition[0] + 16;
            objects[slot][4] = bossPosition[1] + 16;
        }

        objects[slot][5] = 0;
        objects[slot][8] = 0;
        objects[slot][9] = 0;
        objects[slot][10] = 0;
        objects[slot][14] = 0;
        spawnChildObjects(slot);
    }

    public static int isBlockingTile(int tileId)
    {
        // Returns 1 for tiles 9 to 40 and four extra ids, else 0.
        return tileId >= 9 && tileId <= 40 || tileId == 518 || tileId == 519
                || tileId == 524 || tileId == 525 ? 1 : 0;
    }

    public static void removeObject(int objIndex)
    {
        if (objIndex == activatorIndex)
        {
            activatorState = 0;
        }

        if (objIndex == projectileIndex)
        {
            projectileActive = 0;
        }

        // Links must be followed before field 12 is cleared below.
        releaseLinkedObjects(objIndex);
        objects[objIndex][0] = 0;
        objects[objIndex][12] = 0;
        objectState[objIndex] = -1;
        if (objects[objIndex][6] == 19) // if activator flag, reset it
        {
            activatorState = 0;
        }

        byte newTile = 0;
        if (objects[objIndex][6] == 28)
        {
            int tileX = objects[objIndex][3];
            int tileY = objects[objIndex][4];
            byte tile;
            // This is the map cell under the object's top-left pixel. Tile bytes are signed, so
            // -117 to -113 are the stored values 139 to 143 that buildLevelTile reads with & 255.
            if ((tile = tileMap[world * 2016 + room * 252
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
                // (tileY + 8) / 8 equals tileY / 8 + 1 for non-negative positions, so these four
                // writes start at the tested cell and cover a 2x2 block. For example x 40, y 24
                // gives rows 4 and 5, columns 6 and 7.
                tileMap[world * 2016 + room * 252
                    + (tileY + 8) / 8 * 18 + (tileX + 8) / 8] = newTile;
                tileMap[world * 2016 + room * 252
                    + (tileY + 8) / 8 * 18 + (tileX + 16) / 8] = newTile;
                tileMap[world * 2016 + room * 252
                    + (tileY + 16) / 8 * 18 + (tileX + 8) / 8] = newTile;
                tileMap[world * 2016 + room * 252
                    + (tileY + 16) / 8 * 18 + (tileX + 16) / 8] = newTile;
            }
        }
    }

    public static void releaseLinkedObjects(final int objectIndex)
    {
        // Field 11 is the parent slot and field 12 the child slot. Bit 30 (1073741824) and bit 29
        // (536870912) of the linked object's frame flags decide whether it receives event 23 or
        // 22.
        if (objects[objectIndex][11] != 0 && objects[objectIndex][11] != 999)
        {
            if (objects[objectIndex][11] > 0 && (frameFlags[objects[objects[objectIndex][11]][6]] & 1073741824) != 0)
            {
                changeObjectState(objects[objectIndex][11], 23);
            }
        }

        if (objects[objectIndex][12] != 0 && objects[objectIndex][12] != 99)
        {
            if (objects[objectIndex][12] > 0 && (frameFlags[objects[objects[objectIndex][12]][6]] & 536870912) != 0)
            {
                changeObjectState(objects[objectIndex][12], 22);
            }
        }
    }

    public static int collides(final int first, final int second)
    {
        int result = 0;
        final short widthA = frameTable[objects[first][6]][3];
        final short heightA = frameTable[objects[first][6]][4];
        final short widthB = frameTable[objects[second][6]][3];
        final short heightB = frameTable[objects[second][6]][4];
        final int dx = Math.abs(objects[first][3] + widthA / 2
                                  - (objects[second][3] + widthB / 2));
        final int dy = Math.abs(objects[first][4] + heightA / 2
                                  - (objects[second][4] + heightB / 2));
        // Slot 0 uses at least 6 by 8 half-extents and checks only the other object's size; other
        // pairs get 4 pixels of vertical slack. For example centres 18 and 24 with widths 16 and 8
        // give dx 6 < 8, which is a horizontal hit.
        if (first == 0)
        {
            if (dx < Math.max(6, widthB / 2)
                    && dy < Math.max(8, heightB / 2))
            {
                result = 1;
            }
        }
        else if (objects[second][6] >= 333 && objects[second][6] <= 362 && heightB == 24)
        {
            // tall frames are tested against their lower part only
            final int lowerDy = Math.abs(objects[first][4] + heightA / 2
                                      - (objects[second][4] + 8 + 8));
            // These tall frames are hit only across a 16-pixel band from y + 8 to y + 24, centred
            // 16 below their top.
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

}
