import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: a pairs game. Each level deals the style's pieces twice, face down; the player
 * turns two at a time, and a matching pair is removed. Modes: 6 the level's title and pause
 * screen, 1 play, 2 a mismatched pair shown for a second, 3 a peek at every piece for a second.
 */
public final class Game {

    private static final int LAST_LEVEL = 20;
    /** Space between slots, in pixels. */
    private static final int GAP = 4;

    public static int level = 0;
    public static int mode = 6;
    /** The moves made in this level. */
    public static int step = 0;
    public static int cursor = 0;
    public static Slot slots[] = new Slot[0];
    /** 0 Easy, 1 Normal, 2 Hard. */
    public static int difficulty = 1;
    /** The peeks left. */
    public static int bonusValue = 0;
    /** The Vibration option. */
    public static boolean vibrationOn = true;
    /** Shows every piece face up. */
    public static boolean cheatActive = false;
    public static boolean hasSave = false;
    public static long startTime = 0L;
    private static int columns = 1;
    /** The slot turned first of the pair, or -1. */
    private static int opened = -1;

    public static void reset() {
        level = 0;
        // Easy gets 3 peeks, Normal 2 and Hard 1.
        bonusValue = 3 - difficulty;
        loadLevel(0);
    }

    public static void load() throws Exception {
        // With false no store is created, so without a save this throws to the caller.
        RecordStore rs = RecordStore.openRecordStore("GSARS", false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            level = in.readByte();
            bonusValue = in.readByte();
            in.close();
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(level);
            out.writeByte(bonusValue);
        } catch (Exception ignored) {
        }
        hasSave = GameCanvas.saveRecord(bytes, "GSARS");
    }

    /**
     * Lays out the slots of level n in rows inside gameClip, each of the style's pieces twice in
     * a random order, and shows the level's title.
     */
    public static void loadLevel(int n) {
        // Levels 0 to 10 use the first style, 7 pieces and 14 slots; levels 11 to 20 use the
        // second, 9 pieces and 18 slots.
        if (n < 11) {
            Backdrop.setStyle(14, 16, 23, 7);
        } else {
            Backdrop.setStyle(15, 23, 32, 9);
        }
        Backdrop.prepareGame();
        int count = Backdrop.pieceCount * 2;
        int pieces[] = new int[count];
        for (int i = 0; i < count; i++) {
            // The pieces start as 0, 0, 1, 1 and so on, each twice.
            pieces[i] = i / 2;
        }
        // Swapping keeps every piece exactly twice; only the order depends on nextRandom.
        for (int i = count - 1; i > 0; i--) {
            int j = GameCanvas.nextRandom(i);
            int piece = pieces[i];
            pieces[i] = pieces[j];
            pieces[j] = piece;
        }
        int[] clip = GameCanvas.gameClip;
        int width = GameCanvas.getFrameWidth(0) + GAP;
        int height = GameCanvas.getFrameHeight(0) + GAP;
        // The pitch is frame 0 plus GAP, 24 + 4 = 28 with the build's art. A clip 176 wide gives
        // (176 − 4) / 28 = 6 columns and 3 rows for 14 slots. Then left = (176 − 168 + 4) / 2 = 6,
        // which centres the 164-pixel block. The clip must be at least one pitch plus GAP wide, or
        // columns is 0.
        columns = (clip[2] - clip[0] - GAP) / width;
        int rows = (count + columns - 1) / columns;
        int left = (clip[0] + clip[2] - columns * width + GAP) / 2;
        int top = (clip[1] + clip[3] - rows * height + GAP) / 2;
        slots = new Slot[count];
        for (int i = 0; i < count; i++) {
            // Slots fill row by row: slot i is in column i % columns and row i / columns.
            slots[i] = new Slot(left + i % columns * width, top + i / columns * height, pieces[i]);
        }
        cursor = 0;
        step = 0;
        opened = -1;
        mode = 6;
    }

    public static void update() {
        // Input is taken once per update, so a key acts only once, and keys pressed during a wait
        // are dropped.
        int input = GameCanvas.pendingInput;
        GameCanvas.pendingInput = 0;
        if (mode == 2 || mode == 3) {
            if (System.currentTimeMillis() - startTime >= 1000L) {
                if (mode == 2) {
                    // Closing every slot also closes the mismatched pair. A peek in mode 3 opened
                    // no slots.
                    for (int i = 0; i < slots.length; i++) {
                        slots[i].open = false;
                    }
                }
                mode = 1;
            }
        } else if (mode == 1) {
            // Moves stop at the board's edges, and down and right also stop where the last row is
            // short.
            if (input == Canvas.UP && cursor >= columns) {
                cursor -= columns;
            } else if (input == Canvas.DOWN && cursor + columns < slots.length) {
                cursor += columns;
            } else if (input == Canvas.LEFT && cursor % columns > 0) {
                cursor--;
            } else if (input == Canvas.RIGHT && cursor % columns < columns - 1 && cursor + 1 < slots.length) {
                cursor++;
            } else if (input == Canvas.FIRE) {
                turn();
            }
        }
    }

    /**
     * Turns the cursor's slot face up. The second of a pair counts a move and is removed with the
     * first when they match, or shows both for a second when they don't.
     */
    private static void turn() {
        Slot slot = slots[cursor];
        // An open slot can't be turned again, so a pair always takes two different slots.
        if (slot.removed || slot.open) {
            return;
        }
        slot.open = true;
        if (opened == -1) {
            opened = cursor;
            return;
        }
        // A move is a pair, not a single turn.
        step++;
        Slot first = slots[opened];
        opened = -1;
        if (first.piece != slot.piece) {
            mode = 2;
            startTime = System.currentTimeMillis();
            return;
        }
        first.removed = true;
        slot.removed = true;
        if (vibrationOn) {
            Display.getDisplay(M.instance).vibrate(200);
        }
        // The level ends only once every slot is removed.
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].removed) {
                return;
            }
        }
        finishLevel();
    }

    /**
     * Opens the next level and saves, or after the last level ends the game and deletes the save.
     */
    public static void finishLevel() {
        level++;
        // Levels run from 0 to 20. Level 21 marks the finished game, which the title screen shows
        // with text 12 and no new board.
        if (level > LAST_LEVEL) {
            try {
                RecordStore.deleteRecordStore("GSARS");
            } catch (Exception ignored) {
            }
            hasSave = false;
            mode = 6;
        } else {
            loadLevel(level);
            // Saved after loadLevel so that the record holds the new level.
            save();
        }
    }

    /**
     * Play or resume on the title screen, where after the last level it leads to the main menu;
     * a peek in play while peeks are left.
     */
    public static void leftKey() {
        if (mode == 6) {
            if (level > LAST_LEVEL) {
                GameCanvas.nextState = 2;
            } else {
                mode = 1;
            }
        } else if (mode == 1 && bonusValue > 0) {
            bonusValue--;
            mode = 3;
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * The main menu from the title screen, saving an unfinished game; a pause in play.
     */
    public static void rightKey() {
        if (mode == 6) {
            // A finished game is not saved again, because its save was deleted.
            if (level <= LAST_LEVEL) {
                save();
            }
            GameCanvas.nextState = 2;
        } else if (mode == 1) {
            mode = 6;
        }
    }

    public static void draw(Graphics g, int[] clip) {
        Backdrop.draw(g, clip);
        if (mode == 6) {
            GameCanvas.drawTextById(g, level > LAST_LEVEL ? 12 : 11,
                    GameCanvas.SW / 2, GameCanvas.SH / 2, 5, clip, 1);
            GameCanvas.drawBottomLeft(g, 13, 1);
            GameCanvas.drawBottomRight(g, 14, 1);
            return;
        }
        int r[] = slots[cursor].getBounds();
        // Frame 1 is centred (anchor 3) and drawn before the pieces, so only its rim around the
        // slot shows.
        GameCanvas.drawFrame(g, 1, (r[0] + r[2]) / 2, (r[1] + r[3]) / 2, 3, clip);
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            if (!slot.removed) {
                // Frame 0 is the face-down slot.
                GameCanvas.drawFrame(g, slot.open || mode == 3 || cheatActive
                        ? Backdrop.firstPiece + slot.piece : 0, slot.x, slot.y, 20, clip);
            }
        }
        GameCanvas.drawTextById(g, 11, 2, 2, 0, clip, 0);
        GameCanvas.drawTextBytes(g, GameCanvas.encodeText("" + step), GameCanvas.SW - 2, 2, 2, clip, 0);
        GameCanvas.drawBottomLeft(g, 18, 1);
        GameCanvas.drawBottomRight(g, 19, 1);
    }
}
