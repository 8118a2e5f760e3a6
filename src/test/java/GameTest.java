import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class GameTest extends PhoneTestBase {

    private void newGame() throws Exception {
        phone.choose(1, 5);
    }

    private Object slot(int index) throws Exception {
        return ((Object[]) phone.get("Game.slots"))[index];
    }

    private boolean slotIs(int index, String flag) throws Exception {
        return (Boolean) phone.get(slot(index), flag);
    }

    private int piece(int index) throws Exception {
        return (Integer) phone.get(slot(index), "piece");
    }

    /** Moves the cursor by keys: up first, then along the row, then down. */
    private void moveTo(int target) throws Exception {
        int columns = phone.num("Game.columns");
        for (int cursor, moves = 0; (cursor = phone.num("Game.cursor")) != target; moves++) {
            // Twenty moves bound the loop in case a key stops acting.
            assertTrue("the cursor reaches slot " + target, moves < 20);
            // Sideways moves happen only in the target's row or a full row above it, and down only
            // in the target's column, so no key here meets a board edge.
            if (cursor / columns > target / columns) {
                phone.key(Phone.UP);
            } else if (cursor % columns != target % columns) {
                phone.key(cursor % columns < target % columns ? Phone.RIGHT : Phone.LEFT);
            } else {
                phone.key(Phone.DOWN);
            }
        }
    }

    private void turn(int index) throws Exception {
        moveTo(index);
        phone.key(Phone.FIRE);
    }

    /** The slot after first that holds the same piece. */
    private int partner(int first) throws Exception {
        int other = first + 1;
        // Searching forward is enough when first is the lowest slot left, since pairs are removed
        // together.
        while (piece(other) != piece(first)) {
            other++;
        }
        return other;
    }

    /** Turns every pair of the level, until the next level or the end replaces it. */
    private void clearBoard() throws Exception {
        int level = phone.num("Game.level");
        // The level is read again each round. finishLevel changes it right after the last pair,
        // before i runs past the board.
        for (int i = 0; phone.num("Game.level") == level; i++) {
            if (!slotIs(i, "removed")) {
                turn(i);
                // The partner matches, so there is no mismatch wait between pairs.
                turn(partner(i));
            }
        }
    }

    /** A new game opens on level 1's title screen, where only the soft keys act. */
    @Test
    public void newGameShowsLevelOneUntilTheLeftSoftKeyStartsPlay() throws Exception {
        phone = new Phone(null);
        phone.toMainMenu();
        newGame();
        assertEquals(0, phone.num("Game.level"));
        assertEquals(6, phone.num("Game.mode"));
        // 7 pieces, each twice.
        assertEquals(14, ((Object[]) phone.get("Game.slots")).length);
        // On the title screen, the arrows and FIRE neither move the cursor nor turn a slot.
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertEquals(0, phone.num("Game.cursor"));
        assertFalse(slotIs(0, "open"));
        phone.soft(true);
        assertEquals(1, phone.num("Game.mode"));
    }

    /**
     * Keys move the cursor within the board and turn slots: a matching pair is removed and counts
     * a move, a mismatched pair turns back after the wait, and an open slot can't be turned again.
     */
    @Test
    public void playByKeys() throws Exception {
        phone = new Phone(null);
        phone.toMainMenu();
        newGame();
        phone.soft(true);
        phone.key(Phone.LEFT);
        phone.key(Phone.UP);
        assertEquals("stays on the board", 0, phone.num("Game.cursor"));
        // The second FIRE hits an open slot and is ignored.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertTrue(slotIs(0, "open"));
        assertEquals(0, phone.num("Game.step"));
        turn(partner(0));
        assertTrue(slotIs(0, "removed"));
        assertEquals(1, phone.num("Game.step"));

        // Slot 1 may be the partner that was just removed.
        int first = 1;
        while (slotIs(first, "removed")) {
            first++;
        }
        int second = first + 1;
        while (piece(second) == piece(first) || slotIs(second, "removed")) {
            second++;
        }
        turn(first);
        turn(second);
        assertEquals(2, phone.num("Game.mode"));
        assertEquals(2, phone.num("Game.step"));
        // Waits out the one-second mismatch.
        phone.until("the pair to turn back", () -> phone.num("Game.mode") == 1);
        assertFalse(slotIs(first, "open"));
        assertFalse(slotIs(second, "open"));
    }

    /**
     * A tap on the cursor's slot turns it; a tap beside, below or above moves the cursor, and one
     * just above the slot does nothing.
     */
    @Test
    public void playByTouch() throws Exception {
        phone = new Phone(null);
        phone.toMainMenu();
        newGame();
        phone.soft(true);
        int columns = phone.num("Game.columns");
        int[] r = (int[]) phone.call(slot(0), "getBounds");
        phone.tap((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
        assertTrue(slotIs(0, "open"));
        // With the 28-pixel pitch, 2 pixels right of slot 0 lies in the gap before slot 1.
        phone.tap(r[2] + 2, r[1]);
        assertEquals(1, phone.num("Game.cursor"));
        r = (int[]) phone.call(slot(1), "getBounds");
        // 12 pixels below slot 1 is 8 pixels inside the slot under it.
        phone.tap(r[0], r[3] + 12);
        assertEquals(1 + columns, phone.num("Game.cursor"));
        r = (int[]) phone.call(slot(1 + columns), "getBounds");
        // 4 pixels above lands in the gap just under the slot above.
        phone.tap(r[0], r[1] - 4);
        assertEquals(1 + columns, phone.num("Game.cursor"));
        // 12 pixels above is inside slot 1.
        phone.tap(r[0], r[1] - 12);
        assertEquals(1, phone.num("Game.cursor"));
        r = (int[]) phone.call(slot(1), "getBounds");
        phone.tap(r[0] - 2, r[1]);
        assertEquals(0, phone.num("Game.cursor"));
    }

    /** A cleared level opens the next and saves it; after a restart Continue resumes it. */
    @Test
    public void finishedLevelIsSavedAndContinuedAfterARestart() throws Exception {
        File folder = home.getRoot();
        phone = new Phone(folder);
        phone.toMainMenu();
        newGame();
        phone.soft(true);
        clearBoard();
        assertEquals(1, phone.num("Game.level"));
        assertEquals(6, phone.num("Game.mode"));
        assertTrue(phone.hasStore("GSARS"));
        // A new Phone on the same folder is a restart that keeps the record stores.
        phone.stop();

        phone = new Phone(folder);
        phone.untilState(2);
        assertTrue(phone.is("Game.hasSave"));
        byte[] menu = (byte[]) phone.get("GameCanvas.menuData");
        // Menu entries begin at index 5, and entry 0 comes first.
        assertArrayEquals("Continue first", new byte[] {0, 5}, java.util.Arrays.copyOfRange(menu, 5, 7));
        phone.choose(0, 5);
        assertEquals(1, phone.num("Game.level"));
        assertEquals(6, phone.num("Game.mode"));
    }

    /**
     * Level 21 has the second style's pieces; clearing it ends the game and deletes the save, and
     * the left soft key then leads to the main menu without Continue.
     */
    @Test
    public void lastLevelEndsTheGameAndDeletesTheSave() throws Exception {
        phone = new Phone(null);
        phone.toMainMenu();
        newGame();
        // The board stays level 0's and only the number changes, so clearing it opens level 20,
        // the last.
        phone.set("Game.level", 19);
        phone.soft(true);
        clearBoard();
        assertEquals(20, phone.num("Game.level"));
        // 9 pieces, each twice.
        assertEquals("the second style", 18, ((Object[]) phone.get("Game.slots")).length);
        assertTrue(phone.hasStore("GSARS"));
        phone.soft(true);
        clearBoard();
        assertEquals(6, phone.num("Game.mode"));
        assertFalse(phone.is("Game.hasSave"));
        assertFalse(phone.hasStore("GSARS"));
        phone.soft(true);
        phone.untilState(2);
        byte[] menu = (byte[]) phone.get("GameCanvas.menuData");
        // The first entry is now 1, not Continue.
        assertEquals("no Continue", 1, menu[5]);
    }

    /**
     * A new game's peeks follow the difficulty; a peek spends one and ends after the wait. Pause,
     * then Menu, returns to the main menu with the game saved.
     */
    @Test
    public void peekSpendsABonusAndPauseMenuSaves() throws Exception {
        phone = new Phone(null);
        phone.toMainMenu();
        phone.choose(2, 6);
        phone.setOption(7, 12, Phone.DOWN);
        phone.soft(false);
        phone.untilState(2);
        newGame();
        // Hard gives 3 − 2 = 1 peek.
        assertEquals("Hard", 1, phone.num("Game.bonusValue"));
        phone.soft(true);
        // The first soft press starts play and the second peeks.
        phone.soft(true);
        assertEquals(3, phone.num("Game.mode"));
        assertEquals(0, phone.num("Game.bonusValue"));
        phone.until("the peek to end", () -> phone.num("Game.mode") == 1);
        // With no peeks left, the left soft key does nothing.
        phone.soft(true);
        assertEquals("no peeks left", 1, phone.num("Game.mode"));
        // The right soft key pauses; pressed again on the title screen, it leads to the menu and
        // saves.
        phone.soft(false);
        assertEquals(6, phone.num("Game.mode"));
        phone.soft(false);
        phone.untilState(2);
        assertTrue(phone.is("Game.hasSave"));
        assertTrue(phone.hasStore("GSARS"));
    }
}
