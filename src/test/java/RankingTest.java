/*
 * Runs the game against a local RankingServer, started on first need and stopped after each test,
 * whose address goes into the jad as the highscore URL line. Scores are sent either by calling
 * prepareUpload directly or with the left soft key after a name is entered. The test then waits
 * for the text screen that shows the table or an error. The same server is kept across a phone
 * restart within a test, so scores sent earlier are fetched again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Job 7: sending a score to the ranking server (the stand-in in stubs/ranking-server) and fetching its table.
public class RankingTest extends PhoneTestBase
{
    private HttpServer server;

    @After
    public void stopServer()
    {
        if (server != null) {
            server.stop(0);
        }
    }

    private String url() throws Exception
    {
        if (server == null) {
            // Port 0 lets the system pick a free port; later calls in the same test reuse this
            // server and so return the same URL.
            server = RankingServer.start(0);
        }
        return "ProvisionX-Highscore-Url: http://localhost:" + server.getAddress().getPort() + "/connectx/in";
    }

    private void waitForText(String first) throws Exception
    {
        // The table or message is a text screen, menu mode 1, and the wait ends once its first
        // line is the expected one.
        Phone.waitFor(() -> phone.number(phone.screen, "menuMode") == 1 && first.equals(phone.items()[0]));
    }

    @Test
    public void aScoreSentShowsInTheOnlineTableAmongThoseSentBefore() throws Exception
    {
        phone = new Phone(url());
        phone.waitForMenu();
        // With the screen's own uploadUrl, BOB's 900 is put on the server before the player's
        // score.
        phone.call(phone.screen, "prepareUpload", phone.screen("uploadUrl"), 1, "SWORD", "LocalPortal", "BOB", "default", "900");
        waitForText("1. BOB - 900");
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(phone.text(1));
        waitForPlay();
        Object form = gameOver(500);
        enterName(form, "ACE");
        // The left soft key sends ACE's 500, which ranks below BOB's 900; the text screen's title
        // is then the text(5) entry.
        phone.press(Phone.LEFT_SOFT);
        waitForText("1. BOB - 900");
        assertEquals("2. ACE - 500", phone.items()[1]);
        assertEquals(phone.text(5), phone.screen("menuTitle"));
        phone.stop();

        phone = new Phone(url());
        phone.waitForMenu();
        phone.choose(phone.text(5));
        waitForText("1. BOB - 900");
        assertEquals("2. ACE - 500", phone.items()[1]);
        assertEquals("3. - - - - 0", phone.items()[2]);
    }

    @Test
    public void withTheServerStoppedTheTableGivesTheErrorAndASendAsksToTryAgain() throws Exception
    {
        // The URL is taken before the server stops, so the game points at a port with nothing
        // listening.
        String url = url();
        server.stop(0);
        server = null;
        newGame(url);
        Object form = gameOver(500);
        enterName(form, "ACE");
        phone.press(Phone.LEFT_SOFT);
        // A failed send shows text menu 7 with the text(32) message; the right soft key leaves it
        // for the local table, which still holds ACE.
        Phone.waitFor(() -> phone.number(phone.screen, "textMenuId") == 7);
        assertEquals(phone.text(32), String.join(" ", phone.items()));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("1. ACE - 500", phone.items()[0]);
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(phone.text(5));
        // Fetching the online table with no server ends on the text(36) message.
        Phone.waitFor(() -> phone.text(36).equals(String.join(" ", phone.items())));
    }

    @Test
    public void withoutUploadsTheMenuHasNoOnlineRanking() throws Exception
    {
        // With uploads switched off in the jad, the menu has no text(5) entry and keeps the other
        // six.
        phone = new Phone("ms-highscoreUpload: 0");
        phone.waitForMenu();
        String[] expected = {phone.text(1), phone.text(4), phone.text(6), phone.text(7), phone.text(8), phone.text(9)};
        assertArrayEquals(expected, phone.items());
    }
}
