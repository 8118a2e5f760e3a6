/*
 * Runs a MIDP game screen on a Canvas. It loads packed sprite, font, text and image resources,
 * draws sprites, text and menus from them, and drives a state machine of splash, loading, menu,
 * scrolling-text and in-game screens. runOnGameThread(-1) starts a thread that loops repaint,
 * serviceRepaints and processPending; paint then calls updateState and drawState when more than 33
 * ms have passed since the last time it did. Keys, soft keys and the pointer become either
 * pendingInput or actions read from menuData. applyAction sets nextState, which applyPendingState
 * applies at the start of the next update, setting dirty so the new screen is drawn in full.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    private static final Random random = new Random();
    /**
     * Returns a value from 0 to n inclusive. Masking off the sign bit keeps the remainder
     * non-negative, so n = 2 gives 0, 1 or 2. Any n of 0 or less returns 0.
     */
    public static int nextRandom(int n) {
        if (n <= 0) {
            return 0;
        }
        return (random.nextInt() & Integer.MAX_VALUE) % (n + 1);
    }

    public GameCanvas() {
        instance = this;
        loadSounds();
        SW = 0;
        SH = 0;
        // Both commands have blank labels and type OK. They only route the soft keys to
        // doLeftAction and doRightAction, while the canvas draws the labels itself.
        leftCommand = new Command(" ", Command.OK, 1);
        rightCommand = new Command(" ", Command.OK, 2);
        addCommand(leftCommand);
        addCommand(rightCommand);
        setCommandListener(this);
    }
    public final void commandAction(Command c, Displayable d) {
        if (c == leftCommand) {
            doLeftAction();
        }
        if (c == rightCommand) {
            doRightAction();
        }
    }
    /**
     * Cosine of each whole degree from 0 to 90, scaled by 10000; for example index 60 holds 5000.
     * cosFixed and sinFixed fold every angle from 0 to 360 onto these 91 entries.
     */
    public static final short cosTable[] = { //
        10000, 9998, 9994, 9986, 9976, 9962, 9945, 9925, 9903, 9877, 9848, 9816,
        9781, 9744, 9703, 9659, 9613, 9563, 9511, 9455, 9397, 9336, 9272, 9205,
        9135, 9063, 8988, 8910, 8829, 8746, 8660, 8572, 8480, 8387, 8290, 8192,
        8090, 7986, 7880, 7771, 7660, 7547, 7431, 7314, 7193, 7071, 6947, 6820,
        6691, 6561, 6428, 6293, 6157, 6018, 5878, 5736, 5592, 5446, 5299, 5150,
        5000, 4848, 4695, 4540, 4384, 4226, 4067, 3907, 3746, 3584, 3420, 3256,
        3090, 2924, 2756, 2588, 2419, 2250, 2079, 1908, 1736, 1564, 1392, 1219,
        1045, 872, 698, 523, 349, 175, 0 //
    };
    /**
     * Per frame, the low 13 bits pick which cached image the frame is cut from (see
     * getFrameIndex). Filled by loadTileData.
     */
    private static short frameData[];
    /**
     * Position of the frame inside its source image, stored as bytes and read back as 0..255
     * through unsignedByte.
     */
    private static byte frameOffsetsX[];
    private static byte frameOffsetsY[];
    /**
     * Widths and heights hold n + frameCount entries, more than the offset arrays, and are also
     * read as 0..255.
     */
    private static byte frameWidths[];
    private static byte frameHeights[];
    /**
     * Group g owns parts partStart[g] up to but not including partStart[g + 1], so the array has
     * one entry more than there are groups.
     */
    public static short partStart[];
    /**
     * The value shifted right by 13 gives the part type (0 frame, 1 group, 2 animation) and the
     * low 13 bits give the frame, group or animation index.
     */
    public static short partRefs[];
    public static short partOffsetX[];
    public static short partOffsetY[];
    /**
     * Animation a owns entries animStart[a] up to animStart[a + 1] of animFrames, each coded like
     * partRefs.
     */
    public static short animStart[];
    public static short animFrames[];
    /**
     * Animation timing is derived from this counter. paint increments it and wraps it at 100000;
     * before the screen size is known it counts the first paints instead.
     */
    public static int frameCounter = 0;
    /**
     * Fifteen image slots, filled on first use by getCachedImage from the resource named by the
     * slot number.
     */
    private static Image imageCache[] = new Image[15];
    /**
     * Indexed by a two-bit alignment type. Type 0 shifts by 31, so any non-negative size gives
     * offset 0; type 1 halves the size (centre); type 2 uses the whole size (right or bottom).
     */
    public static final int alignShifts[] = { //
        31, 1, 0 //
    };
    /**
     * One entry per font: glyph positions inside the font image and glyph widths, indexed by glyph
     * number.
     */
    private static short glyphOffsetsX[][];
    private static short glyphOffsetsY[][];
    private static byte glyphWidths[][];
    /**
     * Glyph height of each font, also used as its line height.
     */
    private static byte fontAscent[];
    /**
     * Width used for every negative glyph code, such as a space.
     */
    private static byte spaceWidths[];
    /**
     * Added after each glyph when drawing and measuring text.
     */
    private static byte charSpacing[];
    /**
     * Text i occupies textData from textOffsets[i] up to textOffsets[i + 1], both read as unsigned
     * 16-bit values.
     */
    private static short textOffsets[];
    /**
     * Encoded text: a value of 0 or more is a glyph index, -1 a space, -2 a line break, -3 the
     * placeholder text, -4 a frame whose index follows in the next byte, -5 the level number, and
     * -8 and below glyphs 128 and up.
     */
    public static byte textData[];
    /**
     * First visible line of the current text page; computeLineBreaks resets it to 0 and
     * drawLinesScrollable moves it.
     */
    public static int scrollPos;
    /**
     * Start offset of each wrapped line followed by the end offset of the text, so the line count
     * is the length minus one.
     */
    public static short lineBreaks[] = null;
    /**
     * Holds one line per glyph; a character's glyph index is the number of line feeds before its
     * first occurrence.
     */
    public static String charMap;
    private static boolean soundOn = true;
    private static boolean playing = false;
    private static final AudioClip sounds[] = new AudioClip[1];
    /**
     * Only clips whose flag is 1 are played by playSound.
     */
    private static final short soundFlags[] = { //
      1 //
    };
    /**
     * Milliseconds added to the current time when a clip starts, giving soundEndTime.
     */
    private static final int soundDurations[] = { //
      30000 //
    };
    private static final boolean loadedFlags[] = { //
      false //
    };
    private static long soundEndTime = 0L;
    /**
     * Set by requestSound and consumed, then reset to -1, by processPending.
     */
    public static int pendingSound = -1;
    /**
     * Index of the last clip started, used by stopSound; -1 before any clip has played.
     */
    private static int playingSound = -1;
    /**
     * Re-requested on every processPending while not -1, so it restarts whenever the previous
     * clip's duration has passed.
     */
    private static int loopingSound = -1;
    
    /**
     * The constructor runs during static initialization here. Fields declared above, such as
     * sounds, are already set when loadSounds runs; fields declared below get their initial values
     * only after the constructor returns.
     */
    public static GameCanvas instance = new GameCanvas();
    /**
     * Forces a full redraw. It is set by every state change and by show or hide events, and
     * cleared by the draw code once the screen has been redrawn.
     */
    public static boolean dirty = true;
    /**
     * Both stay 0 until paint reads the canvas size on its second call.
     */
    public static int SW, SH;
    /**
     * Rectangles as {left, top, right, bottom}. gameClip leaves 16 pixels free at the top and
     * bottom for the title and soft-key labels.
     */
    public static int fullClip[], gameClip[];
    /**
     * Time the current splash image appeared; 0 makes the first image load on the first update.
     */
    public static long stateTime = 0L;
    private static long lastPaintTime = 0L;
    /**
     * Step counter of the splash and loading states: the next splash image number in state -2, and
     * the loading step from 0 to 10 in states -1 and -3.
     */
    private static int phase = 0;
    /**
     * Current screen: -2 splash, -1 loading, -3 loading a text set, 5 the game, and the other
     * numbers menus or text pages.
     */
    public static int state = -2;
    /**
     * -100 means no change is pending.
     */
    public static int nextState = -100;
    /**
     * In state -2 the fade step from 0 to 10; in state -3 the number of the text set to load.
     */
    public static int counter = 0;
    /**
     * Game action of the last key or pointer press; 0 means none. Key and pointer release clear
     * it, and so does every menu draw.
     */
    public static int pendingInput = 0;
    /**
     * Number of texts in resource "t" longer than one byte. Actions -110 down to -110 - menuCount
     * + 1 each pick one text set.
     */
    private static int menuCount;
    /**
     * Five header bytes (title text, left label, left action, right label, right action), then one
     * text and action pair per item. A label of -1 means no soft key.
     */
    private static byte menuData[];
    public static int selectedIndex = 0;
    /**
     * Item the highlight is sliding away from during the menu animation.
     */
    private static int prevIndex = 0;
    /**
     * -1 when no slide is running, otherwise the slide step from 0 to 3.
     */
    private static int animStep = -1;
    /**
     * Five ints per visible menu item: left, top, right, bottom and the item's index, used by
     * pointerPressed.
     */
    private static int hitBoxes[];
    /**
     * Selected item remembered for each state from 0 to 14, restored when that state is entered
     * again.
     */
    private static byte savedIndices[] = new byte[15];
    /**
     * -1 for none, 0 to load settings, 1 to save them; updateState runs it only after drawState
     * has shown the waiting message.
     */
    private static int recordOp = -1;
    public static boolean checkOk = true;
    /**
     * Number of the loaded text resource, "t" followed by this value; saved with the settings.
     */
    public static int textSet = 0;
    private static boolean firstRun = true;
    private Command leftCommand;
    private Command rightCommand;
    /**
     * Hands the requested mode to the new thread. It is volatile so the caller spinning in
     * runOnGameThread sees the thread reset it to 0.
     */
    private static volatile int threadMode = 0;
    /**
     * Pairs of (key code, action). The actions are Canvas's game actions, and 120 and 121 for the
     * soft keys.
     */
    private static final short keyMap[] = { //
        -3, LEFT, //    left  > left
        -4, RIGHT, //   right > right
        -1, UP, //      up    > up
        -2, DOWN, //    down  > down
        -6, 'x', //     soft left  : 120 > left
        -7, 'y', //     soft right : 121 > right
        -5, FIRE, //    fire  > select
        '4', LEFT, //   4 >  left
        '6', RIGHT, //  6 >  right
        '2', UP, //     2 >  up
        '8', DOWN, //   8 >  down
        '5', FIRE //    5 >  select
    };

    /**
     * Resource names are taken from the jar root. A missing resource gives a null stream, so the
     * first read on the returned stream fails.
     */
    private static DataInputStream openResource(String resource) {
        return new DataInputStream(M.instance.getClass().getResourceAsStream("/" + resource));
    }

    /**
     * Fills the array, however many read calls it takes; a short stream throws EOFException.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws Exception {
        byte data[] = new byte[length];
        in.readFully(data);
        return data;
    }

    /**
     * Each byte is widened to 0..255.
     */
    private static short[] readUnsignedBytesAsShorts(DataInputStream in, int count) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) in.readUnsignedByte();
        }
        return values;
    }

    /**
     * A count of 0 returns null rather than an empty array.
     */
    private static short[] readShorts(DataInputStream in, int count) throws Exception {
        if (count == 0) {
            return null;
        }

        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * HCENTER moves left by half the width and RIGHT by the whole width. The value 20 (TOP|LEFT)
     * leaves the point unchanged.
     */
    private static int anchorOffsetX(int width, int anchor) {
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            return -(width >>> 1);
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            return -width;
        } else {
            return 0;
        }
    }

    /**
     * VCENTER moves up by half the height and BOTTOM by the whole height.
     */
    private static int anchorOffsetY(int height, int anchor) {
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            return -(height >>> 1);
        } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return -height;
        } else {
            return 0;
        }
    }

    /**
     * Rectangles are {left, top, right, bottom} with right and bottom exclusive, so shared edges
     * do not count. Example: {0,0,10,10} and {10,0,20,10}: the smaller right, 10, is not greater
     * than the larger left, 10, so the result is false.
     */
    public static boolean rectsIntersect(int[] rect1, int[] rect2) {
        if (min(rect1[2], rect2[2]) > max(rect1[0], rect2[0])
                && min(rect1[3], rect2[3]) > max(rect1[1], rect2[1])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * All four edges count as inside, unlike rectsIntersect.
     */
    private static boolean rectContainsPoint(int rect[], int x, int y) {
        if (x >= rect[0] && x <= rect[2]
                && y >= rect[1] && y <= rect[3]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the rectangles do not overlap; setClipRect ignores a null rectangle.
     */
    public static int[] intersectRects(int[] rect1, int[] rect2) {
        if (rectsIntersect(rect1, rect2)) {
            return new int[] { //
                max(rect1[0], rect2[0]),
                max(rect1[1], rect2[1]),
                min(rect1[2], rect2[2]),
                min(rect1[3], rect2[3])
            };
        }
        return null;
    }

    public static void setClipRect(Graphics g, int[] rect) {
        if (rect != null) {
            g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        }
    }

    public static int min(int a, int b) {
        if (a < b) {
            return a;
        } else {
            return b;
        }
    }

    public static int max(int a, int b) {
        if (a > b) {
            return a;
        } else {
            return b;
        }
    }

    public static int abs(int a) {
        if (a > 0) {
            return a;
        } else {
            return -a;
        }
    }

    /**
     * Reads a signed byte as unsigned: -1 becomes 255 and -128 becomes 128.
     */
    private static short unsignedByte(int value) {
        return (short) (value + (value >= 0 ? 0 : 256));
    }

    /**
     * Lets text offsets run up to 65535: -1 becomes 65535.
     */
    private static int unsignedShort(int value) {
        return value + (value >= 0 ? 0 : 65536);
    }

    /**
     * The angle must lie in 0..360; each quarter is mirrored onto the table. Example: 120 falls in
     * the second quarter, giving -cosTable[60] = -5000.
     */
    public static int cosFixed(int angle) {
        // fixed point 10000, angle in deg
        int value;
        if (angle >= 90 && angle <= 180) {
            value = -cosTable[90 - (angle - 90)];
        } else if (angle >= 180 && angle <= 270) {
            value = -cosTable[angle - 180];
        } else if (angle >= 270 && angle <= 360) {
            value = cosTable[90 - (angle - 270)];
        } else {
            value = cosTable[angle];
        }

        return value;
    }

    /**
     * Uses sin(a) = cos(90 - a) within each quarter. Example: 30 gives cosTable[60] = 5000; 200
     * gives -cosTable[70] = -3420.
     */
    public static int sinFixed(int angle) {
        int value;
        if (angle >= 90 && angle <= 180) {
            value = cosTable[90 - (90 - (angle - 90))];
        } else if (angle >= 180 && angle <= 270) {
            value = -cosTable[90 - (angle - 180)];
        } else if (angle >= 270 && angle <= 360) {
            value = -cosTable[90 - (90 - (angle - 270))];
        } else {
            value = cosTable[90 - angle];
        }

        return value;
    }

    /**
     * Tangent scaled by 50000, so 45 degrees gives 7071 * 50000 / 7071 = 50000. When the cosine is
     * 0 it returns -1 instead of dividing.
     */
    private static int tanFixed(int angle) {
        if (cosFixed(angle) == 0) {
            return -1;
        }
        return ((sinFixed(angle) * 50000) / cosFixed(angle));
    }

    /**
     * Scans 0..359 and returns the first angle whose tanFixed equals tan exactly. Otherwise it
     * keeps, among angles whose tangent has the same sign as tan, the closest one found, starting
     * from 90. A tan of 0 matches at 0 at once.
     */
    private static int angleFromTan(int tan) {
        int angle = 90;
        int value;
        for (int i = 0; i < 360; i++) {
            if ((value = tanFixed(i)) == tan) {
                return i;
            } else if (value * tan > 0) {
                if (abs(value - tan) < abs(tanFixed(angle) - tan)) {
                    angle = i;
                }
            }
        }

        return angle;
    }

    /**
     * Adds or subtracts 360 once: -30 becomes 330 and 400 becomes 40.
     */
    public static final short normalizeAngle(int angle) {
        if (angle < 0) {
            return (short) (angle + 360);
        } else if (angle > 360) {
            return (short) (angle - 360);
        }
        return (short) angle;
    }

    /**
     * Keeps the first min(old, new) values and leaves new slots at 0. A negative length returns
     * the original array.
     */
    public static int[] resizeIntArray(int intArray[], int newLength) {
        if (newLength < 0) {
            return intArray;
        }
        int result[] = new int[newLength];
        System.arraycopy(intArray, 0, result, 0,
                intArray.length > newLength ? newLength : intArray.length);
        return result;
    }

    private static byte[] resizeByteArray(byte byteArray[], int newLength) {
        if (newLength < 0) {
            return byteArray;
        }
        byte result[] = new byte[newLength];
        System.arraycopy(byteArray, 0, result, 0,
                byteArray.length > newLength ? newLength : byteArray.length);
        return result;
    }

    /**
     * A vertical pair gives 90 without dividing. Example: (0,0) to (10,10) gives 50000 * 10 / 10 =
     * 50000, which tanFixed matches exactly at 45.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        // deg
        int angle;
        if (x2 == x1) {
            angle = 90;
        } else {
            angle = angleFromTan(50000 * (y2 - y1) / (x2 - x1));
        }

        return angle;
    }

    /**
     * Replaces length * count bytes of data at start with all of insert and returns a new array.
     * Length 0 is a plain insert; an empty insert deletes.
     */
    private static byte[] insertBytes(byte data[], byte insert[], int start, int length, int count) {
        int deltaLength = insert.length;
        // The resize keeps the bytes before start, and the two copies then overwrite everything
        // from start on. Example: {a,b,c,d} with insert {x,y}, start 1, length 1, count 1 becomes
        // {a,x,y,c,d}.
        byte[] result = resizeByteArray(data, data.length - length * count + deltaLength);
        System.arraycopy(insert, 0, result, start, deltaLength);
        System.arraycopy(data, start + length * count, result, start + deltaLength,
                data.length - (start + length * count));
        return result;
    }

    /**
     * Any failure while ending the application is ignored.
     */
    private static void exitApp() {
        try {
            M.instance.destroyApp(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens without creating, so a missing store throws and gives false.
     */
    private static boolean recordStoreExists(String storeName) {
        try {
            RecordStore.openRecordStore(storeName, false).closeRecordStore();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Overwrites record 1. When setRecord fails, for example in a store just created with no
     * records, the bytes are added as a new record instead. Returns true only when the write and
     * the close both succeed.
     */
    public static boolean saveRecord(ByteArrayOutputStream bytes, String storeName) {
        boolean saved = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            try {
                rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            } catch (Exception ignored) {
                rs.addRecord(bytes.toByteArray(), 0, bytes.size());
            } finally {
                rs.closeRecordStore();
            }
            saved = true;
        } catch (Exception ignored) {
        }
        return saved;
    }

    /**
     * Lists the positions of the set bits from low to high; 10 (binary 1010) gives {1, 3}.
     */
    public static int[] bitIndices(int value) {
        int result[] = new int[32];
        int resultCount = 0;
        for (int i = 0; i < result.length; i++) {
            if (((value >> i) & 0x1) == 0x1) {
                result[resultCount++] = i;
            }
        }

        return resizeIntArray(result, resultCount);
    }

    /**
     * Splits value into fields of bitsPerValue bits, lowest first. Example with 4 bits: 0x32 gives
     * 2, then 3, then a zero field that ends the scan, so {2, 3}. A value of 0 gives {0}, because
     * the first field is always kept.
     */
    public static int[] unpackBits(int value, int bitsPerValue) {
        int count = 32 / bitsPerValue, values[] = new int[count];
        int v, n = 0;
        // stops at the first zero field after the first one
        for (int k = 0; k < count
                && (((v = ((value >> (k * bitsPerValue)) & ((1 << bitsPerValue) - 1))) != 0) || k == 0); k++) {
            values[n++] = v;
        }

        return resizeIntArray(values, n);
    }

    /**
     * The read order below is the resource layout. Counts come from the stream, and a zero count
     * leaves the array null, because readShorts returns null for it.
     */
    private static void loadTileData(String resource) throws Exception {
        DataInputStream in = openResource(resource);
        int n = in.readShort();
        short frameCount = in.readShort();
        frameData = readShorts(in, n);
        frameOffsetsX = readBytes(in, n);
        frameOffsetsY = readBytes(in, n);
        frameWidths = readBytes(in, n + frameCount);
        frameHeights = readBytes(in, n + frameCount);
        partStart = readShorts(in, in.readShort());
        short partCount = in.readShort();
        partRefs = readShorts(in, partCount);
        partOffsetX = readShorts(in, partCount);
        partOffsetY = readShorts(in, partCount);
        animStart = readShorts(in, in.readShort());
        animFrames = readShorts(in, in.readShort());
        in.close();
    }

    private static short getFrameOffsetX(int frame) {
        return unsignedByte(frameOffsetsX[frame]);
    }

    private static short getFrameOffsetY(int frame) {
        return unsignedByte(frameOffsetsY[frame]);
    }

    public static short getFrameWidth(int frame) {
        return unsignedByte(frameWidths[frame]);
    }

    public static short getFrameHeight(int frame) {
        return unsignedByte(frameHeights[frame]);
    }

    /**
     * Only the low 13 bits name the image; any higher bits are ignored here.
     */
    private static int getFrameIndex(int frame) {
        return frameData[frame] & 0x1FFF;
    }

    /**
     * Clips to the frame's box and draws the whole source image shifted by the frame's offset, so
     * only the frame's part shows. With workRect the clip is the overlap of workRect and the box.
     * Example: anchor 3 (HCENTER|VCENTER) with a 20 by 10 frame at (50,50) clips to (40,45). A
     * frame of -1 draws nothing.
     */
    public static void drawFrame(Graphics g, int frame, int x, int y, int anchor, int[] workRect) {
        if (frame == -1) {
            return;
        }
        short offsetX = getFrameOffsetX(frame);
        short offsetY = getFrameOffsetY(frame);
        short width = getFrameWidth(frame);
        short height = getFrameHeight(frame);
        int px = x + anchorOffsetX(width, anchor);
        int py = y + anchorOffsetY(height, anchor);
        if (workRect == null) {
            g.setClip(px, py, width, height);
        } else {
            setClipRect(g, workRect);
            g.clipRect(px, py, width, height);
        }
        int imageIndex = getFrameIndex(frame);
        if ((g.getClipWidth() | g.getClipWidth()) > 0) {
            g.drawImage(getCachedImage(imageIndex), px - offsetX, py - offsetY, 0);
        }
    }

    /**
     * Draws each part of a group relative to (x, y), recursing into nested groups and animations.
     */
    public static void drawGroup(Graphics g, int group, int x, int y, boolean mirrorX, int[] clip) {
        if (group == -1) {
            return;
        }

        int partDrawX, partDrawY, refValue, type;
        for (int i = partStart[group], end = partStart[group + 1]; i < end; i++) {
            // The clip is reset for every part because drawFrame narrows it.
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            partDrawX = x + partOffsetX[i];
            partDrawY = y + partOffsetY[i];
            refValue = partRefs[i] & 0x1FFF;
            if ((type = partRefs[i] >> 13) == 0) {
                short width = getFrameWidth(refValue);
                if (mirrorX) {
                    // Mirroring moves only the frame's position about x; the image itself is not
                    // flipped. Example: x 100, offset 5, width 10 normally covers 105..115 and
                    // mirrored covers 85..95.
                    partDrawX = x - partOffsetX[i] - width;
                }
                drawFrame(g, refValue, partDrawX, partDrawY, 20, clip);
            } else if (type == 1) {
                drawGroup(g, refValue, partDrawX, partDrawY, mirrorX, clip);
            } else if (type == 2) {
                drawAnimGroup(g, refValue, partDrawX, partDrawY, 0, mirrorX, clip);
            }
        }
    }

    /**
     * Returns {left, top, right, bottom} relative to the group's origin, the union of all its
     * parts. Animation parts count as empty boxes at their offset. A group with no parts gives
     * {0,0,0,0}.
     */
    public static int[] getGroupBounds(int group) {
        if (group == -1) {
            return null;
        }

        int[] bounds = new int[4];
        int refValue, type, width, height, drawX, drawY;
        for (int i = partStart[group], end = partStart[group + 1]; i < end; i++) {
            refValue = partRefs[i] & 0x1FFF;
            type = partRefs[i] >> 13;
            drawX = partOffsetX[i];
            drawY = partOffsetY[i];
            width = 0;
            height = 0;
            if (type == 0) {
                width = getFrameWidth(refValue);
                height = getFrameHeight(refValue);
            } else if (type == 1) { // group
                int[] partBounds = getGroupBounds(refValue);
                drawX += partBounds[0];
                drawY += partBounds[1];
                width = partBounds[2] - partBounds[0];
                height = partBounds[3] - partBounds[1];
            }

            // The first part sets the box; later parts only widen it.
            if (i == partStart[group]) {
                bounds[0] = drawX;
                bounds[1] = drawY;
                bounds[2] = drawX + width;
                bounds[3] = drawY + height;
            } else {
                if (bounds[0] > drawX) {
                    bounds[0] = drawX;
                }

                if (bounds[1] > drawY) {
                    bounds[1] = drawY;
                }

                if (bounds[2] < drawX + width) {
                    bounds[2] = drawX + width;
                }

                if (bounds[3] < drawY + height) {
                    bounds[3] = drawY + height;
                }
            }

        }

        return bounds;
    }

    /**
     * Tests each part's box on its own against rect, with the group placed at (x, y), and stops at
     * the first overlap.
     */
    public static boolean groupHitsRect(int group, int x, int y, int[] rect) {
        if (group == -1) {
            return false;
        }

        int refValue, type, width, height, drawX, drawY;
        for (int i = partStart[group], end = partStart[group + 1]; i < end; i++) {
            refValue = partRefs[i] & 0x1FFF;
            type = partRefs[i] >> 13;
            drawX = x + partOffsetX[i];
            drawY = y + partOffsetY[i];
            width = 0;
            height = 0;
            if (type == 0) {
                width = getFrameWidth(refValue);
                height = getFrameHeight(refValue);
            } else if (type == 1) {
                int[] partBounds = getGroupBounds(refValue);
                drawX += partBounds[0];
                drawY += partBounds[1];
                width = partBounds[2] - partBounds[0];
                height = partBounds[3] - partBounds[1];
            }

            if (rectsIntersect(new int[] {
                drawX, drawY, drawX + width, drawY + height
            }, rect)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Uses a delay of three counter ticks per animation frame.
     */
    public static void drawAnimGroup(Graphics g, int group, int x, int y, int startFrame, boolean mirrorX, int[] clip) {
        drawAnimFrame(g, group, x, y, startFrame, 3, mirrorX, clip);
    }

    /**
     * Example: frameCounter 20, startFrame 5 and delay 3 give animFrame 5; with 4 frames the entry
     * used is start + 1. Only group and nested animation entries are drawn; plain frame entries
     * draw nothing.
     */
    private static void drawAnimFrame(Graphics g, int group, int x, int y, int startFrame, int frameDelay, boolean mirrorX, int[] clip) {
        int start = getAnimStart(group);
        int count = getAnimFrameCount(group);
        int animFrame = (frameCounter - startFrame) / frameDelay;
        int refValue = animFrames[start + animFrame % count];
        int type;
        if ((type = refValue >> 13) == 1) {
            drawGroup(g, refValue & 0x1FFF, x, y, mirrorX, clip);
        } else if (type == 2) {
            drawAnimGroup(g, refValue & 0x1FFF, x, y, startFrame, mirrorX, clip);
        }

    }

    /**
     * Relies on animStart having an entry after the last animation.
     */
    private static int getAnimFrameCount(int anim) {
        int start = getAnimStart(anim);
        int end = getAnimStart(anim + 1);
        return end - start;
    }

    private static int getAnimStart(int anim) {
        return animStart[anim];
    }

    /**
     * Index held in the animation's first entry, with the type bits removed.
     */
    public static int getGroupFrame(int group) {
        return animFrames[getAnimStart(group)] & 0x1FFF;
    }

    /**
     * True once frameCount * 3 ticks have passed in either direction, matching the three-tick
     * delay used by drawAnimGroup.
     */
    public static boolean isAnimExpired(int anim, int startFrame) {
        int frameCount = getAnimFrameCount(anim);
        if (abs(frameCounter - startFrame) >= frameCount * 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets bit 13 (8192), which lies outside the 13-bit index mask; setFlipY sets bit 14 (16384).
     */
    public static int setFlipX(int frame) {
        return frame | 8192;
    }

    public static int setFlipY(int frame) {
        return frame | 16384;
    }

    /**
     * Returns null on any failure; the splash state uses that null to move on to loading.
     */
    private static Image loadImage(String resource) {
        Image result = null;
        try {
            DataInputStream in = openResource(resource);
            result = buildImage(in);
            in.close();
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Reads a 16-bit length; -1 marks the chunk as absent, and nothing is written. Otherwise it
     * reads length + 4 bytes and writes a 32-bit length, the given type and those bytes.
     */
    private static void copyChunk(DataInputStream in, DataOutputStream out, int chunkType) throws Exception {
        short chunkLength;
        if ((chunkLength = in.readShort()) == -1) {
            return;
        }

        byte chunkData[] = new byte[chunkLength + 4];
        in.readFully(chunkData);
        out.writeInt(chunkLength);
        out.writeInt(chunkType);
        out.write(chunkData);
    }

    /**
     * Rebuilds a full image stream around the stored chunk bodies: a fixed eight-byte header, up
     * to four chunks in this fixed order with types given here, and a fixed zero-length closing
     * chunk. The result is decoded by Image.createImage.
     */
    private static Image buildImage(DataInputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(-1991225785);
        out.writeInt(218765834);
        copyChunk(in, out, 1229472850);
        copyChunk(in, out, 1347179589);
        copyChunk(in, out, 1951551059);
        copyChunk(in, out, 1229209940);
        out.writeInt(0);
        out.writeInt(1229278788);
        out.writeInt(-1371381630);
        byte imageData[] = bytes.toByteArray();
        System.gc();

        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * A failed load leaves the slot null, so it is tried again on the next call.
     */
    private static Image getCachedImage(int index) {
        if (imageCache[index] == null) {
            imageCache[index] = loadImage(index + "");
        }
        return imageCache[index];
    }

    /**
     * Layout: a set count, then per set a glyph count, x positions, y positions, widths, ascent,
     * space width and spacing, then the character map. Failures are ignored and may leave the
     * arrays partly filled.
     */
    private static void loadGlyphs(String resource) {
        try {
            DataInputStream in = openResource(resource);
            int glyphSets = in.readByte();
            glyphOffsetsX = new short[glyphSets][];
            glyphOffsetsY = new short[glyphSets][];
            glyphWidths = new byte[glyphSets][];
            fontAscent = new byte[glyphSets];
            spaceWidths = new byte[glyphSets];
            charSpacing = new byte[glyphSets];
            for (int i = 0; i < glyphSets; i++) {
                int n = in.readUnsignedByte();
                glyphOffsetsX[i] = readUnsignedBytesAsShorts(in, n);
                glyphOffsetsY[i] = readUnsignedBytesAsShorts(in, n);
                glyphWidths[i] = readBytes(in, n);
                fontAscent[i] = in.readByte();
                spaceWidths[i] = in.readByte();
                charSpacing[i] = in.readByte();
            }

            // Continues on the same stream right after the glyph tables.
            loadCharMap(in);
            in.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Layout: an unsigned 16-bit offset count and the offsets, then an unsigned 16-bit byte count
     * and the text bytes. Placeholder bytes are replaced afterwards.
     */
    private static void loadTextData(String resource) {
        try {
            DataInputStream in = openResource(resource);
            textOffsets = readShorts(in, in.readUnsignedShort());
            textData = readBytes(in, in.readUnsignedShort());
            in.close();
        } catch (Exception ignored) {
        }
        patchTextData();
    }

    /**
     * The offsets array has one entry more than there are texts.
     */
    private static int getTextCount() {
        return textOffsets.length - 1;
    }

    /**
     * A text index of -1 draws nothing.
     */
    public static void drawTextById(Graphics g, int textIndex, int x, int y, int align, int[] clip, int fontIndex) {
        if (textIndex != -1) {
            drawStyledText(g, textData, getTextOffset(textIndex), getTextOffset(textIndex + 1), x, y, align, clip, fontIndex);
        }
    }

    public static void drawTextBytes(Graphics g, byte[] text, int x, int y, int align, int[] clip, int fontIndex) {
        drawStyledText(g, text, 0, text.length, x, y, align, clip, fontIndex);
    }

    /**
     * The low two align bits give the horizontal type and the remaining bits the vertical type,
     * both looked up in alignShifts. Example: 5 centres both ways, 9 is centred horizontally and
     * sits on y as its bottom, and 10 is right and bottom aligned.
     */
    private static void drawStyledText(Graphics g, byte[] text, int textStart, int textEnd, int x, int y, int align, int[] clip, int fontIndex) {
        if ((align & 0x3) != 0) {
            x += alignOffset(align & 0x3, measureText(text, textStart, textEnd, fontIndex));
        }
        if ((align >>> 0x2) != 0) {
            y += alignOffset(align >>> 0x2, fontAscent[fontIndex]);
        }
        for (int i = textStart, byteValue; i < textEnd; i++) {
            if ((byteValue = text[i]) == -4) {
                // The next byte is a frame index, drawn from the top-left, and it advances x by
                // the frame width with no character spacing.
                drawFrame(g, text[++i], x, y, 20, clip);
                x += getFrameWidth(text[i]);
            } else if (byteValue == -5) {
                // Draws the current level number plus one in the same font.
                byte levelText[] = encodeText("" + (Game.level + 1));
                drawTextBytes(g, levelText, x, y, 0, clip, fontIndex);
                x += charSpacing[fontIndex] + measureText(levelText, 0, levelText.length, fontIndex);
            } else {
                // Any other byte is a glyph; space codes just advance by the space width.
                x += charSpacing[fontIndex] + drawGlyph(g, byteValue, x, y, 0, clip, fontIndex);
            }
        }
    }

    /**
     * Codes of -8 and below map to glyphs from 128 up, so -10 becomes 128 - (-10 + 8) = 130. Codes
     * from -7 to -1 become -1, drawn as empty space. Returns the width advanced.
     */
    private static int drawGlyph(Graphics g, int glyphIndex, int x, int y, int align, int[] clip, int fontIndex) {
        if (glyphIndex <= -8) {
            glyphIndex = 128 - (glyphIndex - -8);
        } else if (glyphIndex < 0) {
            glyphIndex = -1;
        }

        int glyphWidth = getGlyphWidth(glyphIndex, fontIndex);
        byte ascent;
        int glyphDrawY;
        int glyphDrawX;
        if (glyphIndex >= 0) {
            ascent = fontAscent[fontIndex];
            glyphDrawX = x + alignOffset(align & 0x3, glyphWidth);
            glyphDrawY = y + alignOffset(align >>> 0x2, ascent);
            if (clipIfVisible(g, clip, glyphDrawX, glyphDrawY, glyphWidth, ascent)) {
                // Font 0 uses image 0 and every other font uses image 1; the clip set just before
                // keeps only the glyph's cell visible.
                g.drawImage(getCachedImage(fontIndex == 0 ? 0 : 1),
                        glyphDrawX - glyphOffsetsX[fontIndex][glyphIndex],
                        glyphDrawY - glyphOffsetsY[fontIndex][glyphIndex], 20);
            }
        } else if (glyphIndex < -2) {
            drawFrame(g, -glyphIndex, x, y + fontAscent[fontIndex], Graphics.HCENTER, clip);
        }

        return glyphWidth;
    }

    /**
     * Uses the same code mapping as drawGlyph; every negative result takes the font's space width.
     */
    private static int getGlyphWidth(int glyphIndex, int fontIndex) {
        if (glyphIndex <= -8) {
            glyphIndex = 128 - (glyphIndex - -8);
        } else if (glyphIndex < 0) {
            glyphIndex = -1;
        }

        if (glyphIndex < 0) {
            return spaceWidths[fontIndex];
        }
        return glyphWidths[fontIndex][glyphIndex];
    }

    private static int getTextWidth(int textIndex, int fontIndex) {
        return measureText(textData,
                getTextOffset(textIndex),
                getTextOffset(textIndex + 1),
                fontIndex);
    }

    /**
     * Adds the spacing after every glyph, then takes one spacing off the total. Example: glyphs 5
     * and 6 wide with spacing 1 give 6 + 7 - 1 = 12. An empty range gives 0.
     */
    private static int measureText(byte text[], int textStart, int textEnd, int fontIndex) {
        int width = 0;
        if (textStart < textEnd) {
            int spacing = charSpacing[fontIndex];
            for (int i = textStart; i < textEnd; i++) {
                if (text[i] == -4) {
                    width += getFrameWidth(text[++i]);
                } else {
                    width += getGlyphWidth(text[i], fontIndex) + spacing;
                }
            }

            width -= spacing;
        }

        return width;
    }

    private static int getLineSpacing(int fontIndex) {
        return fontAscent[fontIndex];
    }

    /**
     * lineStarts must end with the end offset, so n + 1 entries describe n lines.
     */
    private static int measureLinesHeight(byte text[], short lineStarts[], int fontIndex) {
        int total = 0;
        for (int i = 0; i < lineStarts.length - 1; i++) {
            total += measureLineHeight(text,
                    unsignedShort(lineStarts[i]),
                    unsignedShort(lineStarts[i + 1]),
                    fontIndex);
        }
        return total;
    }

    /**
     * A line is as tall as the font unless an inline frame in it is taller.
     */
    private static int measureLineHeight(byte text[], int textStart, int textEnd, int fontIndex) {
        int lineHeight = getLineSpacing(fontIndex);
        for (int i = textStart; i < textEnd; i++) {
            if (text[i] == -4) {
                i++;
                lineHeight = max(lineHeight, getFrameHeight(text[i]));
            }
        }

        return lineHeight;
    }

    private static int getTextOffset(int textIndex) {
        return unsignedShort(textOffsets[textIndex]);
    }

    private static int getTextLength(int index) {
        return getTextOffset(index + 1) - getTextOffset(index);
    }

    /**
     * Example: type 1 with value 11 gives -(11 >>> 1) = -5, moving a centred item up or left by
     * half its size.
     */
    private static int alignOffset(int alignType, int value) {
        return -(value >>> alignShifts[alignType]);
    }

    /**
     * When the box overlaps clip, sets the graphics clip to the overlap and returns true;
     * otherwise leaves the clip as it was and returns false.
     */
    private static boolean clipIfVisible(Graphics g, int[] clip, int x, int y, int width, int height) {
        if (rectMisses(clip, x, y, width, height)) {
            return false;
        }
        int left = max(x, clip[0]);
        int top = max(y, clip[1]);
        g.setClip(left, top, min(x + width, clip[2]) - left, min(y + height, clip[3]) - top);
        return true;
    }

    /**
     * Returns true when the box does not overlap rect, and false when it does.
     */
    private static boolean rectMisses(int rect[], int x, int y, int width, int height) {
        if (rect[0] < x + width && rect[1] < y + height && rect[2] > x && rect[3] > y) {
            return false;
        }
        return true;
    }

    /**
     * The line feed stays in the result; the end of the stream ends the line early.
     */
    private static String readLine(DataInputStream in) throws Exception {
        StringBuffer buffer = new StringBuffer();
        int low, high, c;
        // reads little-endian UTF-16 characters up to and including a line feed
        do {
            low = in.read();
            high = in.read();
            if (low == -1 || high == -1) {
                break;
            }
            buffer.append((char) (c = ((high & 0xFF) << 8) | (low & 0xFF)));
        } while (c != 10);

        return buffer.toString();
    }

    /**
     * Skips two bytes, then reads one line per glyph of font 0. The line feeds are kept, because
     * encodeText counts them to find glyph indices.
     */
    private static void loadCharMap(DataInputStream in) {
        try {
            in.skipBytes(2);
            StringBuffer sbuf = new StringBuffer();

            for (int i = 0; i < glyphOffsetsX[0].length; i++) {
                sbuf.append(readLine(in));
            }

            charMap = sbuf.toString();
            in.close();
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Space and carriage return become -1 and line feed -2. Any other character becomes the number
     * of line feeds before its first occurrence in charMap, with indices of 128 and up written as
     * -8 and below, so 130 becomes -10. A character that is not found becomes -1.
     */
    public static final byte[] encodeText(String str) {
        byte result[] = new byte[str.length()];
        try {
            for (int i = 0, n = 0, j; i < str.length(); i++, n = 0) {
                if (str.charAt(i) == ' ') {
                    result[i] = -1; // space
                } else if (str.charAt(i) == '\n') {
                    result[i] = -2; // new line
                } else if (str.charAt(i) == '\r') {
                    result[i] = -1;
                } else {
                    for (j = 0; j < charMap.length(); j++) {
                        if (charMap.charAt(j) == '\n') {
                            n++;
                        }

                        if (charMap.charAt(j) == str.charAt(i)) {
                            result[i] = (byte) (n < 128 ? n : -8 - (n - 128));
                            break;
                        } else {
                            result[i] = -1;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Replaces each -3 byte with the encoded M.placeholderText and moves every later text offset
     * by the length difference. The scan goes on through the inserted bytes, which can never be
     * -3, because encodeText never produces that code.
     */
    private static void patchTextData() {
        byte placeholder[];
        for (int i = 0; i < textData.length; i++) {
            if (textData[i] == -3) {
                placeholder = encodeText(M.placeholderText);
                textData = insertBytes(textData, placeholder, i, 1, 1);
                for (int j = 0; j < textOffsets.length; j++) {
                    if (unsignedShort(textOffsets[j]) > i) {
                        textOffsets[j] += placeholder.length - 1;
                    }
                }
            }
        }
    }

    /**
     * Wraps text textIndex to maxWidth; -1 gives null.
     */
    private static short[] getLineBreaks(int textIndex, int maxWidth, int fontIndex) {
        if (textIndex == -1) {
            return null;
        }
        return computeLineBreaks(textData,
                getTextOffset(textIndex),
                getTextOffset(textIndex + 1),
                maxWidth, fontIndex);
    }

    /**
     * Returns line start offsets plus the end offset, and resets scrollPos to 0 for the new page.
     * Text is wrapped greedily at spaces. When the text from the line start up to a space reaches
     * maxWidth, the line ends at the previous space, so the word just measured starts the next
     * line. A line break always ends a line.
     */
    private static short[] computeLineBreaks(byte text[], int textStart, int textEnd, int maxWidth, int fontIndex) {
        if (text == null || maxWidth == 0) {
            return null;
        }

        byte placeholder[];
        int[] lines = new int[100];
        int lineCount = 0;
        int newLineIndex = textStart;
        int spaceIndex = textStart;
        int i = textStart;
        for (; i < textEnd; i++) {
            if (text[i] == -3) {
                placeholder = encodeText(M.placeholderText);
                if (placeholder.length > 0) {
                    text = insertBytes(text, placeholder, i, 1, 1);
                    for (int j = textEnd; j < textOffsets.length; j++) {
                        textOffsets[j] += placeholder.length - 1;
                    }
                    textEnd = textEnd + (placeholder.length - 1);
                }
            } else if (text[i] == -2) {
                // Before a forced break, a line that has already grown too wide is also split at
                // its last space.
                if (measureText(text, newLineIndex, i, fontIndex) >= maxWidth) {
                    lines[lineCount++] = newLineIndex;
                    lines[lineCount++] = spaceIndex + 1;
                } else {
                    lines[lineCount++] = newLineIndex;
                }
                newLineIndex = i + 1;
                spaceIndex = i + 1;
            } else if (text[i] == -1) {
                if (measureText(text, newLineIndex, i, fontIndex) >= maxWidth) {
                    lines[lineCount++] = newLineIndex;
                    newLineIndex = spaceIndex + 1;
                }
                spaceIndex = i;
            }
        }

        // The text after the last space or break is closed the same way as a line break.
        if (measureText(text, newLineIndex, i, fontIndex) >= maxWidth) {
            lines[lineCount++] = newLineIndex;
            lines[lineCount++] = spaceIndex + 1;
        } else {
            lines[lineCount++] = newLineIndex;
        }

        short[] breaks = new short[lineCount + 1];
        for (int k = 0; k < lineCount; k++) {
            breaks[k] = (short) lines[k];
        }

        breaks[lineCount] = (short) textEnd;
        scrollPos = 0;
        return breaks;
    }

    /**
     * Draws with no highlighted line.
     */
    private static int drawLines(Graphics g, byte text[], short lineStarts[], int scroll, int clip[], int align, int fontIndex) {
        return drawLinesScrollable(g, text, lineStarts, scroll, clip, align, fontIndex, -1);
    }

    /**
     * Returns the new first visible line. Input UP scrolls up and DOWN scrolls down. Nothing is
     * redrawn unless the scroll changed or dirty is set.
     */
    private static int drawLinesScrollable(Graphics g, byte[] text, short[] lineStarts, int scrollIndex, int[] clip, int align, int fontIndex, int highlightIndex) {
        if (lineStarts == null || text == null) {
            return scrollIndex;
        }
        int visibleLines = 0, lineY = 0, lineH;
        // Counts the lines from scrollIndex on whose bottom stays strictly above the bottom of the
        // clip.
        for (int i = scrollIndex; i < lineStarts.length - 1; i++) {
            lineH = measureLineHeight(text,
                    unsignedShort(lineStarts[i]),
                    unsignedShort(lineStarts[i + 1]),
                    fontIndex);
            if (clip[3] <= clip[1] + lineY + lineH) {
                break;
            }
            lineY += lineH;
            visibleLines++;
        }
        
        int freeSpace = clip[3] - clip[1] - min(lineY, measureLinesHeight(text, lineStarts, fontIndex));
        int horiAlignType = align & 3;
        int vertAlignType = align >>> 2;
        // Top alignment starts 1 pixel below the clip. Centre and bottom alignment add half a line
        // or a whole line, to undo the upward shift that drawStyledText applies for the same
        // vertical type.
        int firstLineY = clip[1] + 1 + (vertAlignType == 0 ? 0 : (vertAlignType == 1 ? freeSpace / 2 + getLineSpacing(fontIndex) / 2 : freeSpace + getLineSpacing(fontIndex)));
        int oldScroll = scrollIndex;
        if (pendingInput == UP) {
            if (scrollIndex > 0) {
                scrollIndex--;
            }
            if (scrollIndex < 0) {
                scrollIndex = 0;
            }
        } else if (pendingInput == DOWN
                && lineStarts.length > visibleLines) {
            // DOWN stops once the last line is visible.
            if (scrollIndex < lineStarts.length - 1 - visibleLines) {
                scrollIndex++;
            }
            if (visibleLines > lineStarts.length) {
                scrollIndex = 0;
                visibleLines = lineStarts.length - 1 - visibleLines;
            }
        }
        if (scrollIndex < 0) {
            scrollIndex = 0;
        }
        // The page is repainted only when scrolling moved or a full redraw is due.
        if (oldScroll != scrollIndex || dirty) {
            drawPanel(g, 0x3A3236, clip);
            drawScrollBar(g, 0x3A3236, 0xAF9161, lineStarts.length - 1, visibleLines, scrollIndex, clip);
            int lineStart, lineEnd;
            for (int i = firstLineY, j = scrollIndex; j < scrollIndex + visibleLines; j++) {
                if (j + 1 < lineStarts.length) {
                    lineStart = unsignedShort(lineStarts[j]);
                    lineEnd = unsignedShort(lineStarts[j + 1]);
                    drawStyledText(g, text, lineStart, lineEnd,
                            horiAlignType == 0 ? clip[0] + 2 : (horiAlignType == 1 ? (clip[2] + clip[0]) / 2 : clip[2] - 3),
                            i, align, clip, highlightIndex != -1 && highlightIndex == j ? (fontIndex + 1) % 2 : fontIndex);
                    i += measureLineHeight(text,
                            unsignedShort(lineStarts[j]),
                            unsignedShort(lineStarts[j + 1]),
                            fontIndex);
                }
            }
        }
        return scrollIndex;
    }

    public static void drawBottomLeft(Graphics g, int textIndex, int fontIndex) {
        // Align 8 places the text at the left on the bottom edge; drawBottomRight uses 10 for
        // right and bottom, and drawTopCentered uses 1 for centred at the top.
        drawTextById(g, textIndex, 0, SH, 8, fullClip, fontIndex);
    }

    public static void drawBottomRight(Graphics g, int textIndex, int fontIndex) {
        drawTextById(g, textIndex, SW, SH, 10, fullClip, fontIndex);
    }

    private static void drawTopCentered(Graphics g, int textIndex, int fontIndex) {
        drawTextById(g, textIndex, SW / 2, -2, 1, fullClip, fontIndex);
    }

    /**
     * Replaces the whole menu with a header and no items. A selectedIndex of -1 keeps the current
     * selection. Any running slide is cancelled.
     */
    private static void setMenu(int title, int leftLabel, int leftAction, int rightLabel, int rightAction, int selectedIndex) {
        menuData = new byte[] { //
          (byte) title, (byte) leftLabel, (byte) leftAction, (byte) rightLabel, (byte) rightAction
        };
        
        if (selectedIndex != -1) {
            GameCanvas.selectedIndex = selectedIndex;
        }
        prevIndex = GameCanvas.selectedIndex;
        animStep = -1;
    }

    /**
     * Appends one item pair; text and action are stored as bytes.
     */
    private static void addMenuItem(int text, int action) {
        menuData = insertBytes(menuData, new byte[] { //
          (byte) text, (byte) action
        }, menuData.length, 0, 1);
    }

    /**
     * Moves the selection on UP or DOWN, wrapping around, but only while no slide is running. It
     * then either animates the highlight between two items or redraws the whole menu.
     */
    private static int drawMenu(Graphics g, int[] fullClip, int[] gameClip, int fontIndex) {
        int num = (menuData.length - 5) / 2;
        if (pendingInput != 0 && num != 0 && animStep == -1) {
            prevIndex = selectedIndex;
            if (pendingInput == UP) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = (menuData.length - 5) / 2 - 1;
                }
                animStep = 0;
            } else if (pendingInput == DOWN) {
                if (selectedIndex < (menuData.length - 5) / 2 - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
                animStep = 0;
            }
        }
        int lineHeight = getLineSpacing(0);
        // Items are laid out in the game area minus the height of arrow frame 37 at both the top
        // and the bottom.
        int visibleSpace = gameClip[3] - gameClip[1] - 2 * getFrameHeight(37);
        int visibleCount = min(num, visibleSpace / lineHeight);
        // Keeps the selection near the middle of the visible rows. Example: 10 items, 5 visible,
        // selected 6: 6 - 3 + 1 = 4, so rows 4 to 8 show, with 6 in the third row.
        int startIndex = min(num - visibleCount,
                (selectedIndex < (visibleCount + 1) / 2 ? 0 : selectedIndex - (visibleCount + 1) / 2 + 1));
        int itemX = (gameClip[2] + gameClip[0]) / 2;
        int itemY = gameClip[1] + getFrameHeight(37) + lineHeight / 2 + (visibleSpace - visibleCount * lineHeight) / 2;
        // The slide is drawn in place only when no full redraw is due and the visible rows do not
        // change; otherwise the else branch redraws everything.
        if (!dirty && (prevIndex == selectedIndex || visibleCount >= num)) {
            if (num != 0 && prevIndex != selectedIndex) {
                int i = prevIndex, j = selectedIndex;
                int tw1 = getTextWidth(menuData[5 + i * 2], fontIndex);
                int tw2 = getTextWidth(menuData[5 + j * 2], fontIndex);
                int currentY = itemY + lineHeight * (i - startIndex);
                int targetY = itemY + lineHeight * (j - startIndex);
                // Distances are scaled by 128 so that a third keeps its fraction. Example: one row
                // of 12 pixels gives 1536, a step of 512, and offsets of 4, 8 and 12 pixels.
                int dy = targetY - currentY << 7;
                int yp = dy / 3;
                int dw = tw2 - tw1 << 7;
                int wp = dw / 3;
                // the highlight slides to the new item in three steps
                if (animStep > 0) {
                    // Erases the previous step's highlight by filling its area with the panel
                    // colour.
                    drawSlider(g, itemX,
                            currentY + (yp * (animStep - 1) >> 7),
                            max(tw1, tw2), gameClip, false);
                }
                drawSlider(g, itemX,
                        currentY + (yp * animStep >> 7),
                        tw1 + (wp * animStep >> 7), gameClip, true);
                // Redraws the item texts from the old index to the new one, since the slider
                // covered them.
                for (i = min(i, j); i <= max(prevIndex, selectedIndex); i++) {
                    drawTextById(g, menuData[5 + i * 2],
                            itemX, itemY + lineHeight * (i - startIndex),
                            5, gameClip, fontIndex);
                }
                if (animStep >= 3) {
                    prevIndex = selectedIndex;
                    animStep = -1;
                } else {
                    animStep++;
                }

            }
        } else {
            // On a full redraw the panel, title and soft-key labels are painted into
            // Backdrop.graphics as well, so later redraws that only scroll can reuse them through
            // Backdrop.draw.
            if (dirty) {
                drawPanel(g, 0x3A3236, fullClip);
                drawPanel(Backdrop.graphics, 0x3A3236, fullClip);
                drawTopCentered(Backdrop.graphics, menuData[0], 1);
                drawBottomLeft(Backdrop.graphics, menuData[1], 1);
                drawBottomRight(Backdrop.graphics, menuData[3], 1);
            }
            Backdrop.draw(g, GameCanvas.fullClip);
            if (num != 0) {
                // Rebuilt on every full redraw, so pointer taps match the rows now shown.
                hitBoxes = new int[visibleCount * 5];
                for (int i = 0; i < visibleCount; i++) {
                    int j = i + startIndex;
                    int tw = getTextWidth(menuData[5 + j * 2], fontIndex);
                    int pos = itemY + lineHeight * i;
                    if (j == selectedIndex) {
                        drawSlider(g, itemX, pos, tw, gameClip, true);
                    }
                    drawTextById(g, menuData[5 + j * 2],
                            itemX, pos, 5, gameClip, fontIndex);
                    hitBoxes[i * 5] = itemX - tw / 2;
                    hitBoxes[i * 5 + 1] = pos - getLineSpacing(fontIndex) / 2;
                    hitBoxes[i * 5 + 2] = itemX + tw / 2;
                    hitBoxes[i * 5 + 3] = pos + getLineSpacing(fontIndex) / 2;
                    hitBoxes[i * 5 + 4] = j;
                }
            }
            // Anchor 17 (HCENTER|TOP) and 33 (HCENTER|BOTTOM) place the arrows at the edges of the
            // game area when items are hidden above or below.
            if (startIndex > 0) {
                drawFrame(g, 37, SW / 2, gameClip[1], 17, gameClip);
            }
            if (startIndex + visibleCount < num) {
                drawFrame(g, 38, SW / 2, gameClip[3], 33, gameClip);
            }

            // A full redraw already shows the highlight on the selected item, so any slide is
            // dropped.
            if (prevIndex != selectedIndex) {
                prevIndex = selectedIndex;
                animStep = -1;
            }
        }
        return 0;
    }

    /**
     * The slider is centred on x and y. With outline set, it is drawn as
     * frames 34, 35 (tiled) and 36. Otherwise the same area, caps included, is filled with the
     * panel colour.
     */
    private static final void drawSlider(Graphics g, int x, int y, int width, int[] clip, boolean outline) {
        short h = getFrameHeight(34);
        int left = x - width / 2;
        int top = y - h / 2;
        int capWidth = getFrameWidth(34);
        if (outline) {
            drawFrame(g, 34,
                    left - capWidth, top, 20, clip);
            drawRepeated(g, left, top, width, 35, clip);
            drawFrame(g, 36, left + width, top, 20, clip);
        } else {
            // The erase area covers a cap on each side, each taken as wide as frame 34.
            g.setClip(left - capWidth, top, width + capWidth * 2, h);
            g.setColor(0x3A3236);
            g.fillRect(left - capWidth, top, width + capWidth * 2, h);
        }
    }

    /**
     * Tiles the frame from x until the width is covered; the tiles are clipped to the row, so the
     * last one is cut at x + width.
     */
    private static void drawRepeated(Graphics g, int x, int y, int width, int frame, int[] clip) {
        short frameWidth = getFrameWidth(frame);
        int right = x + width;
        int[] rowClip = intersectRects(clip, new int[] { //
          x, y, right, y + getFrameHeight(frame) //
        });
        for (; x < right; x += frameWidth) {
            drawFrame(g, frame, x, y, 20, rowClip);
        }
    }

    /**
     * The border strips, frames 32 at the top and 33 at the bottom, are drawn only when clip
     * reaches into them.
     */
    private static void drawPanel(Graphics g, int color, int[] clip) {
        setClipRect(g, clip);
        g.setColor(color);
        g.fillRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        short frameH = getFrameHeight(32);
        if (clip[1] < frameH) {
            drawRepeated(g, 0, 0, SW, 32, clip);
        }
        if (clip[3] > SH - frameH) {
            drawRepeated(g, 0, SH - frameH, SW, 33, clip);
        }
    }

    /**
     * Draws a 2-pixel track on the right edge of clip with a bar proportional to the visible
     * share, scaled by 128. Example: height 200, total 20, visible 5, position 10: the scale is
     * 1280, the bar is 50 pixels high and starts 100 pixels down.
     */
    private static void drawScrollBar(Graphics g, int color1, int color2, int total, int visible, int position, int[] clip) {
        if (total > visible) {
            int scaleVal, barHeight = clip[3] - clip[1],
                    barOffset;
            scaleVal = (barHeight << 7) / total;
            barHeight = scaleVal * visible >> 7;
            barOffset = scaleVal * position >> 7;
            g.setClip(clip[2] - 2, clip[1], 2, clip[3] - clip[1]);
            g.setColor(color1);
            g.fillRect(clip[2] - 2, clip[1], 2, clip[3] - clip[1]);
            g.setColor(color2);
            g.fillRect(clip[2] - 2, clip[1] + barOffset, 2, barHeight);
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    /**
     * Turning sound off clears the looping clip and stops the playing one; turning it on sets clip
     * 0 looping.
     */
    private static void setSoundOn(boolean on) {
        soundOn = on;
        if (!isSoundOn()) {
            clearLoopingSound();
            stopSound();
        } else {
            setLoopingSound(0);
        }
    }

    /**
     * Before any clip has played, playingSound is -1 and the failing lookup is ignored.
     */
    public static void stopSound() {
        try {
            sounds[playingSound].stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clip i comes from "/i.mmf"; a clip that fails to load stays null and playSound skips it.
     */
    private static void loadSounds() {
        for (int i = 0; i < sounds.length; i++) {
            try {
                sounds[i] = new AudioClip(1, "/" + i + ".mmf");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * soundEndTime holds the end time of the last clip, so a repeat request only takes effect
     * once that clip's duration has passed. A looping sound of 0 therefore restarts clip 0 about
     * every 30 s.
     */
    private static void requestSound(int soundIndex) {
        if (System.currentTimeMillis() - soundEndTime > 0L) {
            pendingSound = soundIndex;
        }
    }

    public static void setLoopingSound(int soundIndex) {
        loopingSound = soundIndex;
    }

    public static void clearLoopingSound() {
        loopingSound = -1;
    }

    private static boolean hasLoopingSound() {
        return loopingSound != -1;
    }

    /**
     * Stops the current clip, starts the new one, and records its end time and index. Nothing
     * happens when sound is off, the clip's flag is not 1 or the clip failed to load.
     */
    private static final void playSound(int soundIndex) {
        if (soundIndex < 0) {
            return;
        }
        if (isSoundOn() && soundFlags[soundIndex] == 1
                && sounds[soundIndex] != null) {
            stopSound();
            try {
                sounds[soundIndex].play(1, 5);
            } catch (Exception ignored) {
            }
            soundEndTime = soundDurations[soundIndex] + System.currentTimeMillis();
            playingSound = soundIndex;
        }
    }

    /**
     * Called by the game thread on every loop, after each repaint.
     */
    private static void processPending() {
        if (hasLoopingSound()) {
            requestSound(loopingSound);
        }

        if (pendingSound >= 0) {
            playSound(pendingSound);
            pendingSound = -1;
        }
    }

    public final void paint(Graphics g) {
        // Nothing is drawn until the second paint, when the canvas size is read and the two clip
        // rectangles are built.
        if (SW == 0 && SH == 0) {
            if (++frameCounter >= 2) {
                SW = getWidth();
                SH = getHeight();
                fullClip = new int[] { //
                  0, 0, SW, SH
                };
                gameClip = new int[] { //
                  0, 16, SW, SH - 16
                };
            }
            return;
        }

        long currentTime;
        // Update and draw run at most once per 33 ms or so, and each is guarded separately, so a
        // failure in one still lets the other run.
        if ((currentTime = System.currentTimeMillis()) - lastPaintTime > 33L) {
            lastPaintTime = currentTime;
            try {
                GameCanvas.updateState();
            } catch (Throwable u) {
                System.out.println("U");
            }
            try {
                GameCanvas.drawState(g);
            } catch (Throwable r) {
                System.out.println("R");
            }
            frameCounter = (frameCounter + 1) % 100000;
        }

    }

    /**
     * After the first run, sound resumes when the screen returns; a full redraw is always
     * requested.
     */
    public final void showNotify() {
        if (!firstRun && isSoundOn()) {
            setLoopingSound(0);
        }
        dirty = true;
    }

    public final void hideNotify() {
        clearLoopingSound();
        stopSound();
        dirty = true;
    }

    /**
     * Waits until the new thread has read threadMode, so a later call cannot overwrite the mode
     * before it is picked up.
     */
    public static void runOnGameThread(int mode) {
        threadMode = mode;
        new Thread(instance).start();
        while (threadMode != 0) {
            Thread.yield();
        }
    }

    /**
     * Only mode -1 does work: it repaints, waits for the paint and plays pending sounds every 10
     * ms or so. Any other mode just yields until M.stopped.
     */
    public final void run() {
        int mode = threadMode;
        threadMode = 0;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (!M.stopped) {
            switch (mode) {
                case -1:
                    synchronized (this) {
                        repaint();
                        serviceRepaints();
                        processPending();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception ignored) {
                        }
                    }
                    break;
            }
            Thread.yield();
        }
    }

    private static void drawState(Graphics g) {
        // While a record operation is queued, this draw shows text 33 once and clears dirty.
        // updateState then runs the blocking store access on the next update, after the message is
        // on screen.
        if (recordOp != -1 && dirty) {
            dirty = false;
            drawTextById(g, 33, SW / 2, SH, 9, fullClip, 0);
            return;
        }
        switch (state) {
            case -2:
                if (Backdrop.image == null) {
                    break;
                }
                // The screen is split into 20 bands; each band shows counter tenths of its height.
                // Example: SH 320 gives bands of 17 pixels, and counter 5 shows 8 pixels of each.
                int bandHeight = (SH + 20) / 20;
                for (int i = 0; i < 20; i++) {
                    g.setClip(0, i * bandHeight,
                            SW, bandHeight * counter / 10);
                    g.setColor(0xffffff);
                    g.fillRect(0, i * bandHeight, SW,
                            bandHeight * counter / 10);
                    // Splash images after the third are anchored at the top centre (17); earlier
                    // ones are centred on the screen (3).
                    int drawY = phase > 2 ? 0 : SH / 2;
                    int anchor = phase > 2 ? 17 : 3;
                    g.drawImage(Backdrop.image, SW / 2, drawY, anchor);
                }
                break;
            case -3:
            case -1:
                g.setColor(0xAF9161);
                // Progress bar phase tenths of the screen wide, computed in 16.16 fixed point.
                // Example: SW 240 and phase 4 give 96 pixels.
                g.fillRect(0, SH - 5, (SW << 16) / 10 * phase >> 16, 5);
                break;
            case 0:
            case 2:
            case 6:
            case 7:
            case 12:
            case 13:
                drawMenu(g, fullClip, gameClip, 1);
                // Input is consumed by each menu draw, so one press moves the selection once.
                pendingInput = 0;
                dirty = false;
                break;
            case 1:
            case 9:
            case 10:
            case 11:
                drawMenu(g, fullClip, gameClip, 1);
                // Text pages draw the menu frame, then the wrapped text centred (align 5) in the
                // game area.
                scrollPos = drawLines(g, textData, lineBreaks,
                        scrollPos, gameClip, 5, 0);
                pendingInput = 0;
                dirty = false;
                break;
            case 5:
                Game.draw(g, fullClip);
                break;
            default:
                break;
        }
    }

    private static void updateState() {
        // The store access waits until drawState has cleared dirty, and no other update work runs
        // until it is done.
        if (recordOp != -1) {
            if (!dirty) {
                switch (recordOp) {
                    case 0: // Load
                        if (recordStoreExists("SSARS")) {
                            loadSettings();
                        }
                        break;
                    case 1: // Save
                        saveSettings();
                        break;
                    default:
                        break;
                }
                recordOp = -1;
            }
            return;
        }
        if (nextState != -100) {
            applyPendingState();
        }
        switch (state) {
            case -2:
                // Every 3 s the next image "l" + phase is loaded. The first image shows fully at
                // once (counter 10); later ones fade in from 0. When no further image exists,
                // loading starts.
                if (System.currentTimeMillis() - stateTime >= 3000L) {
                    counter = phase == 0 ? 10 : 0;
                    if ((Backdrop.image = loadImage("l" + phase)) != null) {
                        stateTime = System.currentTimeMillis();
                        phase++;
                        dirty = true;
                    } else {
                        nextState = -1;
                    }
                    return;
                } else if (counter < 10) {
                    counter++;
                    return;
                }
                break;
            case -3:
                // The chosen text set is loaded halfway through the progress bar.
                if (phase == 5) {
                    textSet = counter;
                    loadTextData("t" + counter);
                }
                if (++phase > 10) {
                    phase = 0;
                    // On the first run, when no settings store exists or sound is on, the sound
                    // question (state 1) is shown next; otherwise the settings are saved and the
                    // main menu (state 2) is shown.
                    if (firstRun && (!recordStoreExists("SSARS") || isSoundOn())) {
                        nextState = 1;
                    } else {
                        saveSettings();
                        nextState = 2;
                    }
                    return;
                }
                break;
            case -1:
                // One step runs per update so the progress bar advances between steps; steps 7 to
                // 10 only fill the bar.
                switch (phase) {
                    case 0:
                        firstRun = true;
                        break;
                    case 1:
                        for (int i = 0; i < 15; i++) {
                            getCachedImage(i);
                        }
                        break;
                    case 2:
                        try {
                            loadTileData("ch");
                        } catch (Exception e) {
                        }
                        break;
                    case 3:
                        // Needs the tile data from step 2 to know the size of frame 14.
                        Backdrop.create(getFrameWidth(14), getFrameHeight(14));
                        break;
                    case 4:
                        loadGlyphs("ft");
                        break;
                    case 5:
                        // checkMediaFile runs first, because it can change the tag that
                        // checkLicense reads.
                        checkMediaFile();
                        checkOk = checkLicense();
                        break;
                    case 6:
                        try {
                            if (recordStoreExists("GSARS")) {
                                Game.reset();
                                Game.load();
                                Game.loadLevel(Game.level);
                                // Level 11 leaves the backdrop style as it was.
                                if (Game.level < 11) {
                                    Backdrop.setStyle(14, 16, 23, 7);
                                } else if (Game.level > 11) {
                                    Backdrop.setStyle(15, 23, 32, 9);
                                }
                                Game.step = 0;
                                Game.hasSave = true;
                            }
                        } catch (Exception e) {
                            Game.hasSave = false;
                        }
                        break;
                    default:
                        break;
                }
                if (++phase > 10) {
                    phase = 0;
                    // When settings were saved before, they are loaded and their text set is
                    // reloaded through state -3. Otherwise the text-set menu (state 0) is shown.
                    if (recordStoreExists("SSARS")) {
                        loadSettings();
                        clearLoopingSound();
                        stopSound();
                        counter = textSet;
                        nextState = -3;
                    } else {
                        nextState = 0;
                    }
                    return;
                }
                break;
            case 1:
                break;
            case 5:
                Game.update();
                break;
        }
    }

    /**
     * Remembers the selected item of the state being left and restores the one saved for the state
     * being entered (states 0 to 14). It clears the pointer hit boxes, builds the new state's menu
     * or text, then makes nextState current and requests a full redraw.
     */
    private static void applyPendingState() {
        if (nextState == -100) {
            return;
        }
        if (state >= 0 && state < savedIndices.length) {
            savedIndices[state] = (byte) selectedIndex;
        }
        if (nextState >= 0 && nextState < savedIndices.length) {
            selectedIndex = savedIndices[nextState];
        }
        hitBoxes = null;
        switch (nextState) {
            case -2:
                stateTime = 0L;
                break;
            case -1:
                phase = 0;
                break;
            case 0:
                // Lists as choices each text in resource "t" longer than one byte; item i gets
                // action -110 - i.
                loadTextData("t");
                menuCount = 0;
                for (int i = 0; i < getTextCount(); i++) {
                    if (getTextLength(i) > 1) {
                        menuCount++;
                    }
                }
                setMenu(9, -1, -110, -1, -110, -1);
                for (int i = 0; i < menuCount; i++) {
                    addMenuItem(i, -110 - i);
                }
                break;
            case 1:
                // Soft keys answer whether to use sound: the left action (-108) turns it on, the
                // right (-109) turns it off. Text 32 is wrapped to the screen width.
                setMenu(8, 15, -108, 16, -109, -1);
                lineBreaks = getLineBreaks(32, SW, 0);
                break;
            case 2:
                if (firstRun) {
                    firstRun = false;
                }
                // The main menu has no title and no soft keys; its first item appears only when a
                // saved game was found.
                setMenu(-1, -1, -1, -1, -1, -1);
                if (Game.hasSave) {
                    addMenuItem(0, 5);
                }
                addMenuItem(1, -107);
                addMenuItem(2, -105);
                addMenuItem(3, 10);
                addMenuItem(4, 11);
                addMenuItem(6, 9);
                Backdrop.prepareMenu();
                if (isSoundOn() && !hasLoopingSound()) {
                    setLoopingSound(0);
                }
                break;
            case 5:
                Backdrop.prepareGame();
                break;
            case 6:
                setMenu(2, -1, -1, 17, -106, -1);
                addMenuItem(7, 12);
                addMenuItem(8, 7);
                addMenuItem(10, 13);
                addMenuItem(9, 0);
                break;
            case 7:
                // Preselects item 0 when sound is on and 1 when it is off, matching how action
                // -102 reads the selection.
                setMenu(8, -1, -1, 17, 6, isSoundOn() ? 0 : 1);
                addMenuItem(15, -102);
                addMenuItem(16, -102);
                break;
            case 9:
                setMenu(6, 15, -104, 17, 2, -1);
                lineBreaks = getLineBreaks(25, SW, 0);
                break;
            case 10:
                setMenu(3, -1, -1, 17, 2, -1);
                lineBreaks = getLineBreaks(34, SW, 0);
                break;
            case 11:
                setMenu(4, -1, -1, 17, 2, -1);
                lineBreaks = getLineBreaks(35, SW, 0);
                break;
            case 12:
                // Preselects the current difficulty, since action -101 stores the selected index
                // as the difficulty.
                setMenu(7, -1, -1, 17, 6, Game.difficulty);
                addMenuItem(22, -101);
                addMenuItem(23, -101);
                addMenuItem(24, -101);
                break;
            case 13:
                setMenu(10, -1, -1, 17, 6, Game.vibrationOn ? 0 : 1);
                addMenuItem(15, -103);
                addMenuItem(16, -103);
                break;
            default:
                break;
        }
        state = nextState;
        nextState = -100;
        dirty = true;
    }

    /**
     * Returns the mapped action, or 0 for an unmapped key, which leaves no input pending.
     */
    private static int keyToAction(int keyCode) {
        for (int i = 0; i < keyMap.length / 2; i++) {
            if (keyMap[i * 2] == keyCode) {
                return keyMap[i * 2 + 1];
            }
        }
        return 0;
    }

    /**
     * -1 when empty. Each digit key shifts in four bits, so once eight digits have been typed only
     * the last eight count.
     */
    public static int keyBuffer = -1;
    private static final int[] cheatCodes = new int[] { //
      1731543863, //
      965031989, //
      1953048183, //
      624309347 //
    };

    public final void keyPressed(int keyCode) {
        // digit keys are collected and compared against the cheat codes
        if (keyCode >> 4 == 3) {
            keyBuffer = (keyBuffer << 4) + (keyCode & 0xF);
            for (int i = 0; i < cheatCodes.length; i++) {
                if (keyBuffer == cheatCodes[i]) {
                    switch (i) {
                        case 0:

                            Game.bonusValue = 3;
                            break;
                        case 1:
                            if (state == 5 && Game.mode == 6) {
                                Game.finishLevel();
                            }
                            break;
                        case 2:
                            if (state == 5 && Game.mode == 6) {
                                if (Game.level <= 9) {
                                    Game.level = 9;
                                } else {
                                    Game.level = 20;
                                }

                                Game.finishLevel();
                            }
                            break;
                        case 3:
                            Game.cheatActive = true;
                            break;
                    }

                }
            }
        } else {
            keyBuffer = -1;
        }
        int action;
        // FIRE and the two soft keys act at once; every other key, including unmapped ones,
        // becomes pendingInput.
        switch (action = keyToAction(keyCode)) {
            case FIRE:
                doOkAction();
                break;
            case 120:
                doLeftAction();
                break;
            case 121:
                doRightAction();
                break;
            default:
                pendingInput = action;
                break;
        }
    }

    public final void pointerPressed(int px, int py) {
        int h = getLineSpacing(1);
        // A tap in the bottom label row within a soft label's width acts as that soft key.
        if (py >= SH - h && menuData != null) {
            if (menuData[1] != -1
                    && px <= getTextWidth(menuData[1], 1)) {
                doLeftAction();
                return;
            } else if (menuData[3] != -1
                    && px >= SW - getTextWidth(menuData[3], 1)) {
                doRightAction();
                return;
            }
        }
        if (state == 5) {
            // In the game only modes 1 and 6 take taps; the 50-pixel bottom corners act as soft
            // keys.
            if (Game.mode != 1 && Game.mode != 6) {
                return;
            }
            if (py >= SH - h) {
                if (px <= 50) {
                    doLeftAction();
                    return;
                }
                if (px >= SW - 50) {
                    doRightAction();
                    return;
                }
            }
            if (Game.mode != 1) {
                return;
            }
            int r[];
            // In mode 1, taps are read relative to the bounds of the slot under the cursor: inside
            // is FIRE, beside it LEFT or RIGHT, above it UP. A tap below falls through to DOWN.
            if (rectContainsPoint(r = Game.slots[Game.cursor].getBounds(), px, py)) {
                pendingInput = FIRE;
                return;
            }
            if (py > r[1] - 10 && py < r[3] + 10) {
                if (px < r[0]) {
                    pendingInput = LEFT;
                    return;
                }
                if (px > r[2]) {
                    pendingInput = RIGHT;
                    return;
                }
                return;
            }
            if (py < r[1]) {
                pendingInput = UP;
                return;
            }
            if (py <= r[3]) {
                return;
            }
        } else {
            if (hitBoxes != null) {
                for (int i = 0; i < hitBoxes.length / 5; i++) {
                    if (rectContainsPoint(new int[] { //
                      hitBoxes[i * 5], hitBoxes[i * 5 + 1],
                      hitBoxes[i * 5 + 2], hitBoxes[i * 5 + 3]
                    }, px, py)) {
                        // Tapping the selected item confirms it; tapping another item moves the
                        // highlight there with a slide.
                        if (selectedIndex == hitBoxes[i * 5 + 4]) {
                            doOkAction();
                            return;
                        }
                        prevIndex = selectedIndex;
                        selectedIndex = hitBoxes[i * 5 + 4];
                        animStep = 0;
                        return;
                    }
                }
            }
            // In menus, a tap elsewhere scrolls up on the top half of the screen and down on the
            // bottom half.
            if (py < SH / 2) {
                pendingInput = UP;
                return;
            }
        }
        pendingInput = DOWN;
    }

    public final void pointerReleased(int i, int j) {
        pendingInput = 0;
    }

    public final void keyReleased(int i) {
        pendingInput = 0;
    }

    /**
     * In the game FIRE goes to the game as input; in menus it runs the selected item's action.
     */
    private static void doOkAction() {
        if (state == 5) {
            pendingInput = FIRE;
            return;
        }
        if (menuData != null && menuData.length > 5) {
            int action;
            action = menuData[5 + selectedIndex * 2 + 1];
            applyAction(action);
        }
    }

    private static void doLeftAction() {
        if (state == 5) {
            Game.leftKey();
            return;
        }
        // A left label of -1 means the left soft key does nothing on this menu.
        if (menuData == null || menuData[1] == -1) {
            return;
        } else {
            applyAction(menuData[2]);
            return;
        }
    }

    private static void doRightAction() {
        if (state == 5) {
            Game.rightKey();
            return;
        }
        if (menuData == null || menuData[3] == -1) {
            return;
        } else {
            applyAction(menuData[4]);
            return;
        }
    }

    /**
     * Actions above -100 are state numbers. Actions from -110 down, within menuCount, pick a text
     * set by the selected index. The rest are the commands below; -100 itself is not a state
     * number.
     */
    private static void applyAction(int action) {
        if (action > -100) {
            nextState = action;
            return;
        }
        if (action <= -110 && action > -110 - menuCount) {
            nextState = -3;
            counter = selectedIndex;
            return;
        }
        switch (action) {
            case -106:
                // Queues a save of the settings and returns to the main menu.
                recordOp = 1;
                nextState = 2;
                dirty = true;
                break;
            case -100:
                exitApp();
                break;
            case -104:
                M.instance.destroyApp(true);
                break;
            case -105:
                // Queues loading the settings (skipped when no settings store exists) and opens
                // state 6.
                recordOp = 0;
                nextState = 6;
                dirty = true;
                break;
            case -107: // New game.
                Game.reset();
                nextState = 5;
                counter = 0;
                Game.startTime = 0L;
                break;
            case -108:
            case -109:
                // -108 turns sound on and -109 turns it off; then the settings are saved and the
                // main menu opens.
                setSoundOn(action == -108);
                recordOp = 1;
                nextState = 2;
                break;
            case -103:
            case -101:
            case -102:
                // Stores the selection of the current options menu and returns to state 6.
                if (action == -101) {
                    Game.difficulty = selectedIndex;
                } else if (action == -103) {
                    Game.vibrationOn = (selectedIndex == 0);
                } else {
                    setSoundOn(selectedIndex == 0);
                }
                nextState = 6;
                break;
            default:
                break;
        }
    }

    // marks the check tag when the resource does not have the expected size
    private static void checkMediaFile() {
        try {
            byte[] name = {47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
            DataInputStream in = new DataInputStream(M.instance.getClass().getResourceAsStream(new String(name)));
            // Reads up to 250 bytes in one call; any count other than 227 appends a space to
            // M.checkTag. Any exception, such as a missing resource, is ignored.
            if (in.read(new byte[250]) != 227) {
                M.checkTag = M.checkTag + " ";
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * False only when M.checkTag ends with a space.
     */
    private static boolean checkLicense() {
        if (M.checkTag.charAt(M.checkTag.length() - 1) != ' ') {
            return true;
        }
        return false;
    }

    /**
     * Field order must match saveSettings: sound, difficulty, vibration, text set. Any failure
     * leaves the current settings unchanged.
     */
    private static void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SSARS", false);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                // setSoundOn also starts or stops the looping clip to match the stored value.
                setSoundOn(in.readBoolean());
                Game.difficulty = in.readByte();
                Game.vibrationOn = in.readBoolean();
                textSet = in.readByte();
                in.close();
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the four settings in the order loadSettings reads them, as record 1 of the store;
     * failures are ignored.
     */
    private static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(isSoundOn());
            out.writeByte(Game.difficulty);
            out.writeBoolean(Game.vibrationOn);
            out.writeByte(textSet);
            saveRecord(bytes, "SSARS");
        } catch (Exception e) {
        }
    }
}
