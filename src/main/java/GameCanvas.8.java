import java.io.DataInputStream;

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

public class GameCanvas extends Canvas implements PlayerListener, CommandListener {
    public static int scaleNum, scaleDen, cameraX2, cameraY, clipHeight, boardX;
    public static int deathTimer = 0;
    public static boolean exitRequested = false;
    public static int loadProgress;
    public static String[] strings;
    public static int langIndex = 0, langCount;
    public Player players[] = new Player[24];
    public static int currentLevel = -1;
    private static final int[] frameTable = new int[1500];
    public static int[] boardCells = new int[112];
    public static int keyMode;
    public static int frameDelay = 300;
    public static int nextState = 300;
    public static int inputState;
    public static int phase = 0;
    public static int optionLevel = 2;
    public static int inputLocked = 0;
    public static int phaseIndex = 0;
    public static int frameCounter;
    public static int fireHoldTimer = 0;
    public static int[] scores = new int[2];
    public static int crouchFlag = 0;
    public static int deathCounter;
    public static int gameMode = 0;
    public static int splashMode = 0;
    public static int keyAction = 11;
    public static int keyCodeBack = 20;
    public static int keyAction2 = 0;
    public static int keyBackBit = 5;
    public static int debugLevel = 0;
    private static byte[] mapData;
    private static byte[] backupBytes;
    private static byte[] solidTable = new byte[144];
    private static byte[] roomExits = new byte[49];
    private static Image[] tileImages = new Image[8];
    public static Graphics screenGraphics;
    private static int[] actorFlags = new int[0x20F];
    public static boolean soundEnabled = true;
    public static Font font;
    public static boolean musicOn = true;
    public static Command leftCommand = null, rightCommand = null;
    public static int keyState;
    private static Image backBuffer;

    public void pauseGame() {
        stopCurrentMusic();
        clearKeyState();
        showDialog(strings[10], strings[11]);
        // inputState holds the interrupted state so the left soft key in paintSoftKeys can restore
        // it.
        inputState = frameDelay;
        frameDelay = 21;
    }

    public void paintSoftKeys() {
        int ks = getKeyState();
        if ((ks & 0x200000) != 0) { // left soft key
            showDialog(null, strings[58]); // softkeys
            // Music restarts only for tracks 11 and up, except 21. currentLevel holds the last
            // track passed to playTrack.
            if (currentLevel >= 11 && currentLevel != 21) {
                playTrack(currentLevel, true);
            }
            frameDelay = inputState;
            return;
        }
        if ((ks & 0x400000) != 0) { // right soft key
            phaseIndex = 3;
            inputLocked = 0;
            phase = 0;
            frameDelay = 50;
            return;
        }
        // The bar is at least 15 pixels tall. offX is about a 2% margin, e.g. 3 pixels on a
        // 176-pixel-wide screen. The right label ends offX from the right edge.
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

    public final void runSplashScreen() {
        int states, y = 0;
        if (phase == 0) {
            updateBestScore();
            phase = 1;
            deathCounter = 1000;
            if (splashMode == 0) {
                handleCommand(22);
            }
            showDialog(null, null);
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        if (debugLevel >= 4 && tileImages[3] != null) {
            drawImageCentered(screenGraphics, tileImages, 3, (getHeight() - tileImages[3].getHeight()) / 2);
        }
        // Each credits page lasts 200 calls. states counts down 199..0 within a page, and
        // debugLevel advances whenever it hits 0. Once deathCounter reaches 0, states stays 0 and
        // debugLevel rises every call, which the >= 4 checks absorb.
        states = deathCounter % 200;
        paintCredits(states, screenGraphics, (getHeight() - 120) / 2);
        if (deathCounter > 0) {
            deathCounter--;
        }
        if (states == 0) {
            debugLevel++;
        }
        // Fire (bit 0x100000) leaves the credits only once the last page is reached. y is always 0
        // here, so every value below is reset to 0.
        if ((getKeyState() & 0x100000) != 0 && debugLevel >= 4) {
            phase = y;
            setMode(0);
            frameDelay = y;
            gameMode = y;
            debugLevel = y;
            resetStage();
            resetCommand();
        }
        repaintScreen();
    }

    public void paintCredits(int counter, Graphics g1, int y) {
        // Later tests override earlier ones, giving a fade in over the first 25 calls of a page
        // and a fade out over the last 20. From 199 to 195 no colour is set, so text keeps the
        // colour already on g1, which is black from runSplashScreen.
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
        if (debugLevel == 1) {
            // Offsets are scaled by scaleNum / scaleDen; with 3 / 2, 34 becomes 51 before cameraY
            // is added. Multiplying first keeps integer division from dropping the fraction.
            drawCenteredText(g1, 34 * scaleNum / scaleDen + cameraY, strings[37]);
            drawCenteredText(g1, 48 * scaleNum / scaleDen + cameraY, strings[38]);
            drawCenteredText(g1, 62 * scaleNum / scaleDen + cameraY, strings[39]);
            drawCenteredText(g1, 76 * scaleNum / scaleDen + cameraY, strings[40]);
            drawCenteredText(g1, 90 * scaleNum / scaleDen + cameraY, strings[41]);
        }
        if (debugLevel == 2) {
            drawCenteredText(g1, 22 * scaleNum / scaleDen + cameraY, strings[42]);
            drawCenteredText(g1, 36 * scaleNum / scaleDen + cameraY, strings[43]);
            drawCenteredText(g1, 50 * scaleNum / scaleDen + cameraY, strings[44]);
            drawCenteredText(g1, 64 * scaleNum / scaleDen + cameraY, strings[45]);
            drawCenteredText(g1, 90 * scaleNum / scaleDen + cameraY, strings[46]);
            drawCenteredText(g1, 104 * scaleNum / scaleDen + cameraY, strings[47]);
        }
        if (debugLevel == 3) {
            drawCenteredText(g1, 46 * scaleNum / scaleDen + cameraY, strings[48]);
            drawCenteredText(g1, 60 * scaleNum / scaleDen + cameraY, strings[49]);
            drawCenteredText(g1, 74 * scaleNum / scaleDen + cameraY, strings[50]);
        }
        if (debugLevel >= 4) {
            drawCenteredText(g1, 14 * scaleNum / scaleDen + cameraY, strings[51]);
            drawCenteredText(g1, 116 * scaleNum / scaleDen + cameraY, "(C)EXAMPLE SOFT 2004");
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }

    // Expands (count, value) byte pairs from source into target
    public static void decodeRle(int length, byte[] target, byte[] source) {
        // Reads (count, value) pairs until length bytes are written. A count of 0 writes nothing
        // but still uses up its pair. Example: source {3, 7, 2, 9} with length 5 gives {7, 7, 7,
        // 9, 9}.
        int pos = 0;
        // Any exception, such as running off the end of either array, stops decoding silently.
        // Target bytes not yet reached keep their earlier values.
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
     * Reads must follow the layout of /data.bin exactly: 49 exit bytes, 68 packed bytes for the
     * 144-byte solid table, 7506 packed bytes for the 14112-byte map, then 1384, 112 and 527
     * big-endian ints. A short stream throws out of this method.
     */
    private final void loadGameData() throws Exception {
        byte[] compressedSolid = null;
        loadProgress = 0;
        // updateLoadingScreen runs 38 times in all: once here, 7, 11, 12 and 6 times in the loops,
        // and once at the end.
        updateLoadingScreen();
        DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
        for (int i = 0; i < 49; i++) {
            roomExits[i] = dataStream.readByte();
            if (i % 7 == 0) {
                updateLoadingScreen();
            }
        }
        compressedSolid = new byte[68];
        solidTable = new byte[144];
        dataStream.readFully(compressedSolid);
        decodeRle(solidTable.length, solidTable, compressedSolid);
        compressedSolid = null;
        compressedSolid = new byte[7506];
        mapData = new byte[14112];
        backupBytes = new byte[14112];
        dataStream.readFully(compressedSolid);
        decodeRle(mapData.length, mapData, compressedSolid);
        compressedSolid = null;
        // backupBytes keeps a copy of the map as decoded, taken before anything alters mapData.
        System.arraycopy(mapData, 0, backupBytes, 0, mapData.length);
        // Only the first 1384 of the 1500 frameTable slots are filled; the rest stay 0.
        for (int i = 0; i < 1384; i++) {
            frameTable[i] = dataStream.readInt();
            if (i % 130 == 0) {
                updateLoadingScreen();
            }
        }
        for (int i = 0; i < 112; i++) {
            boardCells[i] = dataStream.readInt();
            if (i % 10 == 0) {
                updateLoadingScreen();
            }
        }
        // 527 equals the size of actorFlags (0x20F), so every slot is read.
        for (int i = 0; i < 527; i++) {
            actorFlags[i] = dataStream.readInt();
            if (i % 100 == 0) {
                updateLoadingScreen();
            }
        }
        dataStream.close();
        dataStream = null;
        System.gc();
        updateLoadingScreen();
    }

    public void updateBestScore() {
        if (gameMode == 1 && scores[0] > scores[1]) {
            // Caps the best score at seven digits before it is stored as record 2. Only gameMode 1
            // updates it.
            if (scores[0] > 9999999) {
                scores[0] = 9999999;
            }
            scores[1] = scores[0];
            saveRecord(2, scores[0]);
        }
    }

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

    private int unsignedByte(byte value) {
        // Maps a signed byte back to 0..255, e.g. -24 gives 232.
        return value >= 0 ? (int) value : value + 128 + 128;
    }

    /**
     * Saves a value as a 4-byte record
     */
    private final void saveRecord(int recordId, int value) {
        RecordStore store;
        try {
            // Stores the value little-endian, lowest byte first. Example: 1000 becomes {232, 3, 0,
            // 0}, which loadRecord reads back as 232 + 3 * 256.
            byte[] buffer = new byte[4];
            for (int k = 0; k < buffer.length; k++) {
                buffer[k] = (byte) ((value / power(256, k)) % 256);
            }
            store = null;
            store = RecordStore.openRecordStore("megaman", true);
            // Record ids start at 1 and setRecord needs an existing id, so filler records are
            // added up to recordId first.
            if (recordId >= store.getNextRecordID()) {
                ensureRecords(recordId, store);
            }
            store.setRecord(recordId, buffer, 0, buffer.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int loadRecord(int recordId) {
        RecordStore store;
        int value = 0;
        try {
            store = null;
            store = RecordStore.openRecordStore("megaman", true);
            byte[] bytes = store.getRecord(recordId);
            store.closeRecordStore();
            for (int k = 0; k < 4; k++) {
                value += (int) unsignedByte(bytes[k]) * power(256, k);
            }
            return value;
        } catch (Exception e) {
            // A missing or unreadable record reads as the default: 127 for record 3, otherwise 0.
            // This includes a 1-byte filler from ensureRecords, which fails at bytes[1]. The
            // default is written back so the next read finds it.
            value = (recordId == 3 ? 127 : 0);
            saveRecord(recordId, value);
        }
        return value;
    }

    private boolean hasNoSaveData() {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("megaman", true);

            // True when the store is empty or record 1 cannot be read. Opening with create set to
            // true makes an empty store on first run.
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

    private void ensureRecords(int recordId, RecordStore store) {
        try {
            byte[] bytes = new byte[1];
            int nextRecordID = store.getNextRecordID();
            // The post-increment compares before counting up. With next id 2 and recordId 3, this
            // adds ids 2 and 3, then stops.
            while (recordId >= nextRecordID++) {
                store.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        }
    }

    public void loadMusic(int track) {
        try {
            // Track n is read from resource "/n.mid" and must be below 24, the size of players.
            // Any failure leaves players[n] null.
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString()));
            players[track] = Manager.createPlayer(dataInputStream, "audio/midi");
            players[track].realize();
            players[track].prefetch();
            dataInputStream.close();
        } catch (Exception e2) {
        }
    }

    public void stopCurrentMusic() {
        // -1 means no track has been played yet.
        if (currentLevel < 0) {
            return;
        }
        stopTrack(currentLevel);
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
                // A loop count of -1 repeats without end; 1 plays once.
                players[track].setLoopCount(-1);
            } else {
                players[track].setLoopCount(1);
            }
            // VolumeControl levels run from 0 to 100.
            setVolume(players[track], 60);
            players[track].start();
        } catch (Exception e) {
        }
        // Set even if loading or starting failed, so stopCurrentMusic later targets this track.
        currentLevel = track;
    }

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

    public void drawImageAt(Graphics g, Image[] images, int index, int x, int y) {
        if (images[index] != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(images[index], x, y, 20);
        }
    }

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

    public void drawTextAt(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y, 20);
    }

    public void hideNotify() {
        // Pauses only in these frameDelay states. pauseGame then sets frameDelay to 21, which is
        // not in the list, so a second hide while paused keeps the state saved in inputState.
        if (frameDelay == 0x88
                || frameDelay == 0x89
                || frameDelay == 70
                || frameDelay == 20) {
            pauseGame();

        }
    }

    public void showNotify() {
    }

    public void exitGame() {
        exitRequested = true;
        ((MIDlet) Rock.getInstance()).notifyDestroyed();
    }

    public void showDialog(String left, String right) {
    }

    /**
     * initialises the soft key commands
     */
    public final void setSoftKeyLabel(int softKey, String label) {
        int commandType = Command.OK;
        int commandPriority = 2;

        // left soft key
        if (softKey == 0) {
            // A null label clears the command. An equal label keeps the existing object.
            if (label == null && leftCommand != null) {
                leftCommand = null;
            } else if (label == null) {
                return;
            } else if (leftCommand == null) {
                leftCommand = new Command(label, commandType, 0);
            } else if (!leftCommand.getLabel().equals(label)) {
                leftCommand = new Command(label, commandType, 0);
            }
        } else if (softKey == 1) // right soft key
        {
            if (label == null && rightCommand != null) {
                rightCommand = null;
            } else if (label == null) {
                return;
            } else if (rightCommand == null) {
                rightCommand = new Command(label, commandPriority, 1);
            } else if (!rightCommand.getLabel().equals(label)) {
                rightCommand = new Command(label, commandPriority, 1);
            }
        }
    }

    public void paint(Graphics g) {
        // Nothing is drawn until getBackBufferGraphics has created the buffer.
        if (backBuffer == null) {
            return;
        }
        g.drawImage(backBuffer, 0, 0, 20);
    }

    public void repaintScreen() {
        // musicOn stays false only while serviceRepaints blocks for the pending paint.
        musicOn = false;
        try {
            repaint();
            serviceRepaints();
        } catch (Exception e) {
        }
        musicOn = true;
    }

    public void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    public final int getKeyState() {
        return keyState;
    }

    public final void clearKeyState() {
        inputLocked = 0;
        keyState = 0;
    }

    public final Graphics getBackBufferGraphics() {
        if (backBuffer == null) {
            // Sized once from the canvas size at first use; later size changes do not resize it.
            backBuffer = Image.createImage(getWidth(), getHeight());
        }
        return backBuffer.getGraphics();
    }

    public static final int cheatSequenceA[] = {
        '#',
        '0',
        '0',
        '#',
        '1'
    };
    public static int cheatSequenceAPos = 0;
    public static boolean cheatAUnlocked = false;

    public void resetCheatA() {
        cheatAUnlocked = false;
        cheatSequenceAPos = 0;
    }
    public static final int cheatSequenceB[] = {
        '#',
        '0',
        '0',
        '#',
        '2'
    };
    public static int cheatSequenceBPos = 0;
    public static boolean cheatBUnlocked = false;

    public void resetCheatB() {
        cheatBUnlocked = false;
        cheatSequenceBPos = 0;
    }

    public void keyPressed(int keyCode) {
        // Check the Cheat A
        if (!cheatAUnlocked && keyCode == cheatSequenceA[cheatSequenceAPos]) {
            cheatSequenceAPos++;
            // Enable Cheat A
            if (cheatSequenceAPos == cheatSequenceA.length) {
                cheatAUnlocked = true;
            }
        } else {
            cheatSequenceAPos = 0;
        }
        // Check the cheat B
        if (!cheatBUnlocked && keyCode == cheatSequenceB[cheatSequenceBPos]) {
            cheatSequenceBPos++;
            // Enable Cheat B
            if (cheatSequenceBPos == cheatSequenceB.length) {
                cheatBUnlocked = true;
            }
        } else {
            cheatSequenceBPos = 0;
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

    public void keyReleased(int keyCode) {
        inputLocked = 0;
        int action = 0;
        // Releases mirror the presses above; 11 is the action mapKey returns for '#'.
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
        // clears crouchFlag.
        if (action == keyAction || action == keyAction2) {
            crouchFlag = 0;
        }
        // With the default values 20 and 5, releasing fire or '5' clears fireHoldTimer.
        if (action == keyCodeBack || action == keyBackBit) {
            fireHoldTimer = 0;
        }
    }

    // Sets or clears the key's bit in keyState and returns the key's action number
    private int mapKey(int keyCode, boolean keyDown) {
        // '0'..'9' use bits 0..9, '*' bit 10 and '#' bit 11. LEFT, UP, RIGHT, DOWN and FIRE use
        // bits 16..20, and key codes -6 and -7 use bits 21 and 22. The returned action mostly
        // equals the bit index, but '1', '3' and '*' return 10, and both -6 and -7 return 21.
        switch (keyCode) {
            case '0':
                if (keyDown) {
                    keyState |= 1;
                } else {
                    keyState &= ~1;
                }
                return 0;
            case '1':
                if (keyDown) {
                    keyState |= 2;
                } else {
                    keyState &= ~2;
                }
                return 10;
            case '2':
                if (keyDown) {
                    keyState |= 4;
                } else {
                    keyState &= ~4;
                }
                return 2;
            case '3':
                if (keyDown) {
                    keyState |= 8;
                } else {
                    keyState &= ~8;
                }
                return 10;
            case '4':
                if (keyDown) {
                    keyState |= 16;
                } else {
                    keyState &= ~16;
                }
                return 4;
            case '5':
                if (keyDown) {
                    keyState |= 32;
                } else {
                    keyState &= ~32;
                }
                return 5;
            case '6':
                if (keyDown) {
                    keyState |= 64;
                } else {
                    keyState &= ~64;
                }
                return 6;
            case '7':
                if (keyDown) {
                    keyState |= 128;
                } else {
                    keyState &= ~128;
                }
                return 7;
            case '8':
                if (keyDown) {
                    keyState |= 256;
                } else {
                    keyState &= ~256;
                }
                return 8;
            case '9':
                if (keyDown) {
                    keyState |= 512;
                } else {
                    keyState &= ~512;
                }
                return 9;
            case '*':
                if (keyDown) {
                    keyState |= 1024;
                } else {
                    keyState &= ~1024;
                }
                return 10;
            case '#':
                if (keyDown) {
                    keyState |= 2048;
                } else {
                    keyState &= ~2048;
                }
                return 11;
            case -6:
                if (keyDown) {
                    keyState |= 2097152;
                } else {
                    keyState &= ~2097152;
                }
                return 21;
            case -7:
                if (keyDown) {
                    keyState |= 4194304;
                } else {
                    keyState &= ~4194304;
                }
                return 21;
            default:
                int action = 0;
                try {
                    // getGameAction throws IllegalArgumentException for an invalid key code. The
                    // key then maps to action 0 and changes no bit.
                    action = getGameAction(keyCode);
                } catch (Exception e) {
                }
                switch (action) {
                    case UP:
                        if (keyDown) {
                            keyState |= 131072;
                        } else {
                            keyState &= ~131072;
                        }
                        return 17;
                    case DOWN:
                        if (keyDown) {
                            keyState |= 524288;
                        } else {
                            keyState &= ~524288;
                        }
                        return 19;
                    case LEFT:
                        if (keyDown) {
                            keyState |= 65536;
                        } else {
                            keyState &= ~65536;
                        }
                        return 16;
                    case RIGHT:
                        if (keyDown) {
                            keyState |= 262144;
                        } else {
                            keyState &= ~262144;
                        }
                        return 18;
                    case FIRE:
                        if (keyDown) {
                            keyState |= 1048576;
                        } else {
                            keyState &= ~1048576;
                        }
                        return 20;
                    default:
                        return 0;
                }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        inputLocked = 0;
    }
}
