/*
 * Drives the title menu through Phone with a fresh emulator for each test, and checks the screen's
 * fields after each key. It covers the logo giving way to the menu and its music, the pointer
 * wrapping, the settings toggles and how they survive a restart, scrolling of wrapped text, the
 * empty score table and leaving the MIDlet. Menu labels are compared with GameCanvas.getText
 * entries by index, so only the first item's wording is pinned down. A second Phone inside one
 * test keeps the record store, because PhoneTestBase makes a new home directory only once per
 * test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

// Jobs 1, 2, 8, 9 and 10 and the empty High scores table, through GameMidlet as the headless emulator starts it.
public class MenuTest extends PhoneTestBase
{
    @Test
    public void startShowsTheLogoThenTheTitleMenuWithItsMusic() throws Exception
    {
        phone = new Phone();
        // Right after start the screen is in menu phase 2 with the logo loaded; once waitForMenu
        // sees phase 1, the logo reference has been dropped.
        assertEquals(2, ((Number) phone.screen("menuPhase")).intValue());
        assertNotNull(phone.get("GameScreen", "logo"));
        phone.waitForMenu();
        assertNull(phone.get("GameScreen", "logo"));
        // Seven entries, from text indices 1 and 4 to 9; RankingTest shows index 5 missing when
        // uploads are switched off in the jad.
        String[] expected = {phone.text(1), phone.text(4), phone.text(5), phone.text(6), phone.text(7), phone.text(8), phone.text(9)};
        assertArrayEquals(expected, phone.items());
        assertEquals("New game", expected[0]);
        // Music at the menu means the current sound is the first entry of the canvas's sound
        // array, compared by identity.
        assertSame(Array.get(phone.get("GameCanvas", "sounds"), 0), phone.get("GameCanvas", "currentSound"));
    }

    @Test
    public void menuWrapsAroundAndTheRightSoftKeyLeavesATextScreen() throws Exception
    {
        phone = new Phone();
        phone.waitForMenu();
        // From the first item, UP wraps to the last, the text(9) entry, and one DOWN brings the
        // pointer round to index 0.
        phone.press(Phone.UP);
        assertEquals(phone.text(9), phone.items()[(Integer) phone.screen("selectedIndex")]);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.screen("selectedIndex"));
        // Choosing text(7) puts the screen in menu mode 1; the right soft key returns to mode 0
        // with the main item array itself back in place.
        phone.choose(phone.text(7));
        assertEquals(1, ((Number) phone.screen("menuMode")).intValue());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, ((Number) phone.screen("menuMode")).intValue());
        assertSame(phone.get("GameScreen", "mainMenuItems"), phone.items());
    }

    @Test
    public void settingsFlipStopTheMusicAndAreRestoredAfterARestart() throws Exception
    {
        phone = new Phone();
        phone.waitForMenu();
        phone.choose(phone.text(6));
        assertSame(phone.get("GameCanvas", "settingLabels"), phone.items());
        // The array is read once and kept, so the asserts below see the same array the game
        // changes.
        boolean[] flags = (boolean[]) phone.get("GameCanvas", "settingFlags");
        // FIRE on the first setting toggles it: off clears the current sound, on restores the
        // first one.
        phone.press(Phone.FIRE);
        assertFalse(flags[0]);
        assertNull(phone.get("GameCanvas", "currentSound"));
        phone.press(Phone.FIRE);
        assertTrue(flags[0]);
        assertSame(Array.get(phone.get("GameCanvas", "sounds"), 0), phone.get("GameCanvas", "currentSound"));
        // After LEFT_SOFT on each of the three settings, both the canvas flag and the screen's
        // itemToggleState entry read false; DOWN then moves to the next setting.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.LEFT_SOFT);
            assertFalse(flags[i]);
            assertFalse(((boolean[]) phone.screen("itemToggleState"))[i]);
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT_SOFT);
        assertSame(phone.get("GameScreen", "mainMenuItems"), phone.items());
        phone.stop();

        // All three flags come back false and no music plays after the restart, so the settings
        // were read back from the record store.
        phone = new Phone();
        phone.waitForMenu();
        assertArrayEquals(new boolean[3], (boolean[]) phone.get("GameCanvas", "settingFlags"));
        assertNull(phone.get("GameCanvas", "currentSound"));
    }

    @Test
    public void helpAndAboutWrapAndScroll() throws Exception
    {
        phone = new Phone();
        phone.waitForMenu();
        phone.choose(phone.text(7));
        String[] lines = phone.items();
        int visible = (Integer) phone.screen("visibleRows");
        assertTrue(lines.length > visible);
        for (String line : lines) {
            // Each wrapped line fits 112 pixels, the 128-pixel device width from Phone's arguments
            // less 16.
            assertTrue(line, (Integer) phone.call(phone.get("GameCanvas", "font"), "stringWidth", line) <= 128 - 16);
        }
        phone.press(Phone.DOWN);
        assertEquals(1, phone.screen("selectedIndex"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        // Unlike the main menu, UP at index 0 stays at 0.
        assertEquals(0, phone.screen("selectedIndex"));
        for (int i = 0; i < lines.length + 2; i++) {
            phone.press(Phone.DOWN);
        }
        // Scrolling stops with the last row at the bottom: with 20 lines and 8 visible rows the
        // index ends at 12; two extra presses make sure the end is reached.
        assertEquals(lines.length - visible, phone.screen("selectedIndex"));
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(phone.text(8));
        assertEquals(phone.text(19), last(phone.items()));
        phone.stop();

        // This jad line changes the last line of the text(8) screen from text(19) to text(18).
        phone = new Phone("Vodafone-Version: 1");
        phone.waitForMenu();
        phone.choose(phone.text(8));
        assertEquals(phone.text(18), last(phone.items()));
    }

    @Test
    public void highScoresShowTenEmptyEntries() throws Exception
    {
        phone = new Phone();
        phone.waitForMenu();
        phone.choose(phone.text(4));
        String[] lines = phone.items();
        assertEquals(10, lines.length);
        for (int i = 0; i < 10; i++) {
            // A fresh home has no scores, so each of the ten rows is its rank followed by dashes
            // and 0.
            assertEquals((i + 1) + ". - - - - 0", lines[i]);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        phone = new Phone();
        phone.waitForMenu();
        Object midlet = phone.call("org.microemu.MIDletBridge", "getCurrentMIDlet");
        assertEquals("GameMidlet", midlet.getClass().getName());
        phone.choose(phone.text(9));
        // Ending the MIDlet changes the emulator's current MIDlet; phone is cleared so the @After
        // step does not call stopRunning on it.
        Phone.waitFor(() -> phone.call("org.microemu.MIDletBridge", "getCurrentMIDlet") != midlet);
        phone = null;
    }

    private static String last(String[] lines)
    {
        return lines[lines.length - 1];
    }
}
