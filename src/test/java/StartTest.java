import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends PhoneTestBase {

    /** A first start shows the splash pictures, the loading bar, then both languages. */
    @Test
    public void firstStartLeadsThroughSplashAndLoadingToTheLanguageMenu() throws Exception {
        phone = new Phone(null);
        phone.until("a splash picture", () -> phone.get("Backdrop.image") != null);
        // The splash shows in state -2, ahead of the loading bar's -1.
        assertEquals(-2, phone.num("GameCanvas.state"));
        phone.until("the loading bar", () -> phone.num("GameCanvas.state") == -1);
        phone.untilState(0);
        byte[] menu = (byte[]) phone.get("GameCanvas.menuData");
        // The menu data holds 5 bytes before the items and 2 per item.
        assertEquals("two languages", 5 + 2 * 2, menu.length);
        assertTrue(phone.is("GameCanvas.firstRun"));
    }

    /** Resource streams that give fewer bytes than asked for still yield whole pictures and texts. */
    @Test
    public void picturesAndTextsLoadWholeFromShortReads() throws Exception {
        phone = new Phone(null, true);
        phone.until("a splash picture", () -> phone.get("Backdrop.image") != null);
        phone.toMainMenu();
        // A short read that left a gap would garble this text.
        assertArrayEquals(phone.encode("New game"), phone.text(1));
    }
}
