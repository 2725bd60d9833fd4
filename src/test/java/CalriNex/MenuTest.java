/*
 * Drives the game's title menu through simulated key presses and reads its private fields
 * (menuIndex, state, scrollY, helpImage) by reflection through Phone. Each test gets its own
 * phone, which @Before starts and waits on until the menu canvas shows. @After quits it unless the
 * test has already ended the MIDlet. Pages are checked by looking for black pixels in the image
 * the menu draws them into.
 */
package CalriNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The title menu and its screens: jobs 2 to 6, and 16 on the menu. */
public class MenuTest {

    private Phone phone;
    private MainCanvas menu;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        menu = phone.waitFor(MainCanvas.class);
    }

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void leftAndRightWalkTheItemsWithoutResumeWhenNothingIsSaved() throws Exception {
        // From the first item, four presses of '6' step right to index 5. RIGHT then wraps to 1
        // and '4' wraps back to 5, so with no saved game the items run from 1 to 5.
        phone.press('6', '6', '6', '6');
        assertEquals(5, Phone.number(menu, "menuIndex"));
        phone.press(Phone.RIGHT);
        assertEquals(1, Phone.number(menu, "menuIndex"));
        phone.press('4');
        assertEquals(5, Phone.number(menu, "menuIndex"));
        // -3 is the raw left key code, for which Phone has no constant; two presses go from 5 to
        // 3.
        phone.press(-3, -3);
        assertEquals(3, Phone.number(menu, "menuIndex"));
    }

    @Test
    public void highScoreListsTheTableScrollsAndGoesBack() throws Exception {
        // Item 2 is the high-score table, shown as state 2.
        phone.press('6', Phone.KEY_SELECT);
        assertEquals(2, Phone.number(menu, "state"));

        Image table = (Image) Phone.get(menu, "helpImage");
        // The table is drawn in 25-pixel rows, one per entry. The top 22 rows of each of the ten
        // must hold a black pixel.
        for (int entry = 0; entry < 10; ++entry)
            assertTrue("entry " + (entry + 1) + " is drawn", hasText(table, entry * 25, 22));

        phone.press('8');
        assertTrue(Phone.number(menu, "scrollY") < 32);
        // Left soft leaves the page for the menu list, state 1.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.number(menu, "state"));
    }

    @Test
    public void instructionsShowTheHelpTextScrollAndGoBack() throws Exception {
        phone.press('6', '6', Phone.KEY_SELECT);
        assertEquals(3, Phone.number(menu, "state"));
        // The instructions page is drawn into the same helpImage as the table, and its top 120
        // rows must hold some black text.
        assertTrue(hasText((Image) Phone.get(menu, "helpImage"), 0, 120));

        phone.press(Phone.DOWN);
        assertTrue(Phone.number(menu, "scrollY") < 32);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.number(menu, "state"));
    }

    @Test
    public void aboutShowsAndGoesBack() throws Exception {
        phone.press('6', '6', '6', Phone.KEY_SELECT);
        assertEquals(4, Phone.number(menu, "state"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.number(menu, "state"));
    }

    @Test
    public void quitGameEndsTheMidlet() throws Exception {
        // '4' from the first item wraps to the last one, quit, which ends the MIDlet. destroyed()
        // only checks that the emulator's current MIDlet is no longer this one.
        phone.press('4', Phone.KEY_SELECT);
        assertTrue(phone.destroyed());
    }

    @Test
    public void losingTheScreenOnTheMenuQuits() throws Exception {
        // A Form made current stands for an incoming call, and the 300 ms sleep lets the game
        // react before the check.
        phone.takeScreen();
        Thread.sleep(300);
        assertTrue(phone.destroyed());
    }

    /**
     * Reads a band of height rows from row top across the full width and reports whether any pixel
     * is pure black, ignoring alpha. For example, 0xff000000 counts and 0xff010101 does not, and a
     * band of height 0 gives false.
     */
    private static boolean hasText(Image image, int top, int height) {
        int[] pixels = new int[image.getWidth() * height];
        image.getRGB(pixels, 0, image.getWidth(), 0, top, image.getWidth(), height);
        for (int pixel : pixels)
            if ((pixel & 0xffffff) == 0)
                return true;
        return false;
    }
}
