/*
 * Drives the phone through the language menu, the sound question, the main menu, the options,
 * Help, About and Exit, checking GameCanvas, Game and M fields, the SSARS store and encoded texts.
 * Tests built on the home folder stop the phone and start a new one on the same folder, so what
 * was saved is read back at start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class MenuTest extends PhoneTestBase {

    private boolean musicPlays() throws Exception {
        // Reads the playing flag of the first entry in GameCanvas.sounds, the clip that the sound
        // question's Yes is checked against.
        Object clip = ((Object[]) phone.get("GameCanvas.sounds"))[0];
        return (Boolean) phone.get(clip, "playing");
    }

    /** Choosing German loads its texts and asks about sound; Yes plays the music and saves. */
    @Test
    public void languageLoadsItsTextsAndSoundYesPlaysMusic() throws Exception {
        phone = new Phone(null);
        phone.untilState(0);
        // On the language menu, DOWN then FIRE picks the second entry, whose texts are set 1.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.untilState(1);
        assertEquals(1, phone.num("GameCanvas.textSet"));
        assertArrayEquals(phone.encode("Neues Spiel"), phone.text(1));
        // SSARS is only written once the sound question is answered.
        assertFalse(phone.hasStore("SSARS"));
        phone.soft(true);
        phone.untilState(2);
        phone.until("music", this::musicPlays);
        assertTrue(phone.hasStore("SSARS"));
    }

    /**
     * No leaves the music off; the main menu moves by keys, wrapping round, and by taps: a tap
     * selects a row and a second tap confirms it.
     */
    @Test
    public void soundNoAndTheMainMenuByKeysAndTaps() throws Exception {
        phone = new Phone(null);
        phone.toMainMenu();
        assertFalse(musicPlays());
        assertTrue(phone.hasStore("SSARS"));
        byte[] menu = (byte[]) phone.get("GameCanvas.menuData");
        // From offset 5 the menu data holds two bytes per row; without a save there is no row
        // starting with 0, which GameTest shows first as Continue.
        assertArrayEquals("no Continue without a save", new byte[] {1, -107, 2, -105, 3, 10, 4, 11, 6, 9},
                java.util.Arrays.copyOfRange(menu, 5, menu.length));
        phone.key(Phone.DOWN);
        assertEquals(1, phone.num("GameCanvas.selectedIndex"));
        phone.key(Phone.UP);
        // From row 1, two UPs pass row 0 and wrap to the last of the five rows, index 4.
        phone.key(Phone.UP);
        assertEquals(4, phone.num("GameCanvas.selectedIndex"));

        int[] rows = (int[]) phone.get("GameCanvas.hitBoxes");
        // The centre of the rectangle at offset 10 of hitBoxes: (left + right) / 2 and (top +
        // bottom) / 2.
        int x = (rows[2 * 5] + rows[2 * 5 + 2]) / 2, y = (rows[2 * 5 + 1] + rows[2 * 5 + 3]) / 2;
        phone.tap(x, y);
        assertEquals(2, phone.num("GameCanvas.selectedIndex"));
        // The first tap only selects; the state stays the main menu's 2 until the second tap opens
        // state 10.
        assertEquals(2, phone.num("GameCanvas.state"));
        phone.tap(x, y);
        phone.untilState(10);
    }

    /**
     * Each option changes its setting and Back saves them; a restart reads them back and goes
     * past the language menu.
     */
    @Test
    public void optionsAreSavedAndReadBackOnARestart() throws Exception {
        File folder = home.getRoot();
        phone = new Phone(folder);
        phone.toMainMenu();
        phone.choose(2, 6);
        phone.setOption(7, 12, Phone.DOWN);
        assertEquals(2, phone.num("Game.difficulty"));
        phone.setOption(10, 13, Phone.DOWN);
        assertFalse(phone.is("Game.vibrationOn"));
        // Sound is turned on with UP, the other two options with DOWN.
        phone.setOption(8, 7, Phone.UP);
        assertTrue(phone.is("GameCanvas.soundOn"));
        phone.soft(false);
        phone.untilState(2);
        phone.choose(2, 6);
        phone.choose(9, 0);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.untilState(2);
        assertArrayEquals(phone.encode("Optionen"), phone.text(2));
        phone.stop();

        phone = new Phone(folder);
        // With a text set saved, start passes state -3 and then reaches state 1 without showing
        // the language menu.
        phone.until("the saved text set", () -> phone.num("GameCanvas.state") == -3);
        phone.untilState(1);
        assertEquals(2, phone.num("Game.difficulty"));
        assertFalse(phone.is("Game.vibrationOn"));
        assertTrue(phone.is("GameCanvas.soundOn"));
        assertArrayEquals(phone.encode("Optionen"), phone.text(2));
    }

    /** Help and About wrap their texts to the screen; up and down scroll them. */
    @Test
    public void helpAndAboutWrapAndScroll() throws Exception {
        phone = new Phone(null);
        phone.toMainMenu();
        phone.choose(3, 10);
        short[] lines = (short[]) phone.get("GameCanvas.lineBreaks");
        // The number of lines is the length of lineBreaks minus 1.
        assertTrue("wrapped past its three paragraphs", lines.length - 1 > 3);
        phone.key(Phone.DOWN);
        assertEquals(1, phone.num("GameCanvas.scrollPos"));
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        assertEquals(0, phone.num("GameCanvas.scrollPos"));
        phone.soft(false);
        phone.untilState(2);
        phone.choose(4, 11);
        // ISO-8859-1 maps each byte to one char, so contains compares the encoded bytes directly.
        String about = new String(phone.text(35), "ISO-8859-1");
        assertTrue("the version", about.contains(new String(phone.encode("Version 1.0"), "ISO-8859-1")));
    }

    /** Exit asks first; Yes ends the MIDlet. */
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        phone = new Phone(null);
        phone.toMainMenu();
        phone.choose(6, 9);
        assertFalse(phone.is("M.stopped"));
        // The left soft key is Yes on the exit question, which sets M.stopped.
        phone.soft(true);
        assertTrue(phone.is("M.stopped"));
    }
}
