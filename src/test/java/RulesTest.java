/*
 * Checks single rules by setting the game's fields and calling its methods through Phone. It
 * covers the extra life at 30000 points, a life lost at a set place on the first stage, how
 * checkHighscore inserts a score into the table, and how wrapText splits text for a given pixel
 * width.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// The rules that the jobs rest on: the extra life, falling off, the high-score table and the text wrapping.
public class RulesTest extends PhoneTestBase
{
    @Test
    public void thirtyThousandPointsGiveALifeAndAFallIntoAPitCostsOne() throws Exception
    {
        newGame();
        // From 29950, one type-21 enemy worth 80 points brings the score to 30030, past 30000, and
        // lives rise from 2 to 3.
        phone.set("GameScreen", "score", 29950);
        Object[] enemies = (Object[]) phone.get("GameScreen", "enemies");
        Object monkey = enemies[0];
        assertEquals(21, phone.number(monkey, "dataJ"));
        phone.set(monkey, "life", 1);
        for (int i = 0; i < 30 && phone.number("GameScreen", "score") < 30000; i++) {
            // Subtraction binds tighter than the shift, so this is (x - 30) << 16: 30 pixels left
            // of the monkey.
            phone.set(player(), "dataW", (phone.number(monkey, "dataW") >> 16) - 30 << 16);
            phone.set(player(), "dataC", phone.number(monkey, "dataC"));
            phone.press(Phone.FIRE);
        }
        assertEquals(30030, phone.number("GameScreen", "score"));
        assertEquals(3, phone.number("GameScreen", "lives"));

        // 17 * 16 + 16 is pixel 288, the left edge of tile column 18, with y at 100; from there
        // the player loses a life, down to 2, and a respawn timer runs.
        phone.set(player(), "dataW", 17 * 16 + 16 << 16);
        phone.set(player(), "dataC", 100 << 16);
        Phone.waitFor(() -> phone.number("GameScreen", "lives") == 2 && phone.number(player(), "hurtTimer") == 0);
        assertTrue(phone.number(phone.screen, "respawnTimer") > 0);
    }

    @Test
    public void aHighScoreTakesItsRankAndMovesTheLowerOnesDown() throws Exception
    {
        phone = new Phone();
        phone.waitForMenu();
        int[] values = ((int[][]) phone.screen("scoreValues"))[0];
        String[] names = ((String[][]) phone.screen("scoreNames"))[0];
        for (int i = 0; i < 10; i++) {
            // The table becomes 1000, 900 down to 100 for P0 to P9; 100 only ties the last entry,
            // and checkHighscore returns false for it.
            values[i] = 1000 - i * 100;
            names[i] = "P" + i;
        }
        assertEquals(false, phone.call(phone.screen, "checkHighscore", 100));
        // 750 goes in at index 3, after 800: P3 to P8 move down one place, P9 and its 100 drop
        // off, and the label shows scoreRank + 1, that is 4.
        assertEquals(true, phone.call(phone.screen, "checkHighscore", 750));
        assertEquals(3, phone.screen("scoreRank"));
        assertArrayEquals(new int[] {1000, 900, 800, 750, 700, 600, 500, 400, 300, 200}, values);
        assertEquals("P3", names[4]);
        assertEquals("P8", names[9]);
        assertEquals("Rank 4 with 750 points. Your name:", phone.call(phone.screen("nameField"), "getLabel"));
    }

    @Test
    public void wrappingBreaksAtSpacesAndNewlinesAndCutsAWordTooWide() throws Exception
    {
        phone = new Phone();
        Object font = phone.get("GameCanvas", "font");
        // The width is exactly that of aaaa bbbb, so those words share a line and cccc goes to the
        // next one; the newline puts dd on a line of its own.
        int width = (Integer) phone.call(font, "stringWidth", "aaaa bbbb");
        String[] lines = (String[]) phone.call("GameScreen", "wrapText", "aaaa bbbb cccc\ndd eeeeeeeeeeeeeeeeeeee", width, font);
        assertEquals("aaaa bbbb", lines[0]);
        assertEquals("cccc", lines[1]);
        assertEquals("dd", lines[2]);
        for (int i = 3; i < lines.length; i++) {
            // The twenty e's are wider than the limit, so they are cut into more than one piece,
            // each no wider than the limit, that joined give back the word.
            assertTrue(lines[i], lines[i].matches("e+") && (Integer) phone.call(font, "stringWidth", lines[i]) <= width);
        }
        assertTrue(lines.length > 4);
        assertEquals("eeeeeeeeeeeeeeeeeeee", String.join("", Arrays.copyOfRange(lines, 3, lines.length)));
    }
}
