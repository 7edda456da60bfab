/*
 * Plays the game through Phone with keys, and writes its fields directly where getting into a
 * situation by play would be slow: the player is moved, and scores, lives and timers are set.
 * Enemies are looked up by their dataJ type. Positions live in dataW and dataC, with the pixel
 * part in the upper 16 bits, which x, y and moveTo convert. Each test then waits on fields the
 * game loop changes, such as playPhase, section, stage, endTimer and gameState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Jobs 3, 4, 5 and 6: New game through the stages, with keys, through GameMidlet as the headless emulator starts it.
public class PlayTest extends PhoneTestBase
{
    private int x(Object entity) throws Exception
    {
        // The upper 16 bits are the pixel: a dataW of 2621440 is 40 << 16, so x returns 40.
        return phone.number(entity, "dataW") >> 16;
    }

    private int y(Object entity) throws Exception
    {
        return phone.number(entity, "dataC") >> 16;
    }

    private void moveTo(Object entity, int x, int y) throws Exception
    {
        // Pixel values are shifted up 16 bits, which leaves the lower 16 bits zero.
        phone.set(entity, "dataW", x << 16);
        phone.set(entity, "dataC", y << 16);
    }

    private Object enemy(int type) throws Exception
    {
        Object[] enemies = (Object[]) phone.get("GameScreen", "enemies");
        // Only the first enemyCount slots are live; the first enemy of the type is returned, or
        // null when there is none.
        for (int i = 0; i < phone.number("GameScreen", "enemyCount"); i++) {
            if (phone.number(enemies[i], "dataJ") == type) {
                return enemies[i];
            }
        }
        return null;
    }

    // stands left of the enemy, facing it, and strikes until it goes down (a boss with one point of life left)
    private void strikeDown(Object enemy) throws Exception
    {
        // A hurtTimer below zero is taken as down, and thirty failed tries fail the assert below.
        phone.set(enemy, "life", Math.min(phone.number(enemy, "life"), 2));
        for (int i = 0; i < 30 && phone.number(enemy, "hurtTimer") >= 0; i++) {
            // The player is placed 30 pixels left of the enemy before every press, since either
            // may have moved after the last strike.
            moveTo(player(), x(enemy) - 30, y(enemy));
            phone.press(Phone.FIRE);
        }
        assertTrue(phone.number(enemy, "hurtTimer") < 0);
    }

    @Test
    public void playerWalksJumpsCrouchesStrikesScoresIsHitAndRespawns() throws Exception
    {
        phone = new Phone();
        phone.waitForMenu();
        phone.choose(phone.text(1));
        // During the intro the screen holds a sprite in slot 4, and releases it once play starts.
        assertTrue((Boolean) phone.screen("introActive"));
        assertNotNull(((Object[]) phone.screen("sprites"))[4]);
        Phone.waitFor(() -> phone.number(phone.screen, "introState") >= 2);
        waitForPlay();
        assertNull(((Object[]) phone.screen("sprites"))[4]);
        Object player = player();
        // The player's dataJ is 2 at rest and 3 while DOWN is held, as the crouch checks below
        // expect.
        assertEquals(2, phone.number(player, "dataJ"));

        int x = x(player);
        int ground = y(player);
        phone.hold(Phone.RIGHT, 400);
        assertTrue(x(player) > x);
        phone.call(phone.canvas, "keyPressed", phone.keyCode(Phone.UP));
        // UP is held until the player is more than 16 pixels above the ground y, then released,
        // and the player must land back on that same y.
        Phone.waitFor(() -> y(player) < ground - 16);
        phone.call(phone.canvas, "keyReleased", phone.keyCode(Phone.UP));
        Phone.waitFor(() -> y(player) == ground);
        phone.call(phone.canvas, "keyPressed", phone.keyCode(Phone.DOWN));
        Phone.waitFor(() -> phone.number(player, "dataJ") == 3);
        phone.call(phone.canvas, "keyReleased", phone.keyCode(Phone.DOWN));
        Phone.waitFor(() -> phone.number(player, "dataJ") == 2);

        strikeDown(enemy(21));
        // The score starts at 0, so one type-21 enemy is worth 80 points; RulesTest uses the same
        // amount to cross 30000.
        assertEquals(80, phone.number("GameScreen", "score"));
        // The type-18 enemy is looked up only after the defeated enemy is gone and effectCount is
        // back to 0.
        Phone.waitFor(() -> enemy(21) == null && phone.number("GameScreen", "effectCount") == 0);

        Object gobrin = enemy(18);
        moveTo(player, x(gobrin), y(gobrin));
        // A touch lowers life from its full 15; the second touch waits until hurtTimer is back to
        // 0.
        Phone.waitFor(() -> phone.number(player, "life") < 15);
        Phone.waitFor(() -> phone.number(player, "hurtTimer") == 0);
        // With 1 point of life the next touch costs a life: lives drop from 2 to 1, a respawn
        // timer runs, and the player comes back with 15 points at x 24.
        phone.set(player, "life", 1);
        moveTo(player, x(gobrin), y(gobrin));
        Phone.waitFor(() -> phone.number("GameScreen", "lives") == 1 && phone.number(phone.screen, "respawnTimer") > 0);
        Phone.waitFor(() -> phone.number(player(), "life") == 15);
        assertEquals(24, x(player()));
    }

    @Test
    public void bossesGuardTheSectionsAndTheFinalBossClearsTheStage() throws Exception
    {
        newGame();
        // SECTION_BOUNDS row 0 holds tile columns; times 16 plus 8 gives a pixel x inside that
        // tile, so a bound of 40 puts the player at 648.
        int[] bounds = ((int[][]) phone.get("GameScreen", "SECTION_BOUNDS"))[0];
        for (int bossSection = 1; bossSection <= 5; bossSection += 2) {
            int section = bossSection;
            moveTo(player(), bounds[section] * 16 + 8, 112);
            // Sections 1 and 3 have a type-26 boss and section 5 a type-28 one; while a boss is
            // present its warning timer runs and sprite slot 21 is empty.
            int boss = section == 5 ? 28 : 26;
            Phone.waitFor(() -> enemy(boss) != null);
            assertEquals(section, phone.number("GameScreen", "section"));
            assertTrue(phone.number(phone.screen, "bossWarningTimer") > 0);
            assertNull(((Object[]) phone.screen("sprites"))[21]);
            strikeDown(enemy(boss));
            if (section < 5) {
                // After a boss before the last, the section goes up by one, slot 21 is filled
                // again and slot 26 freed.
                Phone.waitFor(() -> phone.number("GameScreen", "section") == section + 1);
                assertNotNull(((Object[]) phone.screen("sprites"))[21]);
                assertNull(((Object[]) phone.screen("sprites"))[26]);
            }
        }
        // After the last boss endTimer runs on and the game moves to stage 1, whose
        // horizontalStage flag is false.
        Phone.waitFor(() -> phone.number("GameScreen", "endTimer") >= 10);
        Phone.waitFor(() -> phone.number("GameScreen", "stage") == 1);
        waitForPlay();
        assertFalse((Boolean) phone.get("GameScreen", "horizontalStage"));

        // Stage 2 with endTimer at 60 ends the stage, and the game wraps to stage 0 with loop
        // raised to 1.
        phone.set("GameScreen", "stage", 2);
        phone.set("GameScreen", "endTimer", 60);
        Phone.waitFor(() -> phone.number("GameScreen", "loop") == 1);
        assertEquals(0, phone.number("GameScreen", "stage"));

        // With no lives left and hurtTimer forced below zero, endTimer climbs to 100 and gameState
        // becomes 2.
        phone.set("GameScreen", "lives", 0);
        waitForPlay();
        phone.set(player(), "hurtTimer", -1);
        Phone.waitFor(() -> phone.number("GameScreen", "endTimer") >= 100);
        Phone.waitFor(() -> phone.number("GameScreen", "gameState") == 2);
    }

    // six knife throwers on stage 2 throw in the same frame: five knives fly, the sixth is not thrown
    @Test
    public void moreThrowsThanFiveKnivesInFlightKeepTheGameRunning() throws Exception
    {
        newGame();
        phone.set("GameScreen", "endTimer", 60);
        Phone.waitFor(() -> phone.number("GameScreen", "stage") == 1);
        waitForPlay();
        // The right soft key pauses the game while the enemy list and map are changed; the second
        // press resumes it.
        phone.press(Phone.RIGHT_SOFT);
        Object[] enemies = (Object[]) phone.get("GameScreen", "enemies");
        while (phone.number("GameScreen", "enemyCount") > 0) {
            // Slot 0 is removed each time until enemyCount is 0, so the loop ends only if removal
            // moves the other enemies down.
            phone.call(phone.screen, "removeEnemy", enemies[0]);
        }
        byte[] map = (byte[]) phone.get("GameScreen", "mapData");
        // The tile row above the player's comes from y >> 4; the map is indexed as row * 8 +
        // column, and value 83 goes into columns 1 to 6 for spawnEnemies to turn into six enemies.
        int row = (y(player()) >> 4) - 1;
        for (int column = 1; column < 7; column++) {
            map[row * 8 + column] = 83;
        }
        phone.call(phone.screen, "spawnEnemies", 0, 8, row, row + 1);
        assertEquals(6, phone.number("GameScreen", "enemyCount"));
        for (int i = 0; i < 6; i++) {
            phone.set(enemies[i], "dataD", 1);
        }
        phone.press(Phone.RIGHT_SOFT);
        // The wait ends when the sixth enemy's dataD reaches 0 or the canvas stops, and the game
        // must still be running.
        Phone.waitFor(() -> phone.number(enemies[5], "dataD") == 0 || !(Boolean) phone.get(phone.canvas, "running"));
        assertTrue((Boolean) phone.get(phone.canvas, "running"));
    }

    @Test
    public void theRightSoftKeyPausesAndBackResumesWhereItStopped() throws Exception
    {
        newGame();
        // Walking right first gives a position to check: the x read while paused must be the same
        // 300 ms later and after resuming, with gameState 1 and the background still held.
        phone.hold(Phone.RIGHT, 300);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue((Boolean) phone.screen("menuVisible"));
        assertSame(phone.get("GameScreen", "mainMenuItems"), phone.items());
        int x = x(player());
        Thread.sleep(300);
        assertEquals(x, x(player()));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.screen("menuVisible"));
        assertEquals(1, phone.number("GameScreen", "gameState"));
        assertEquals(x, x(player()));
        assertNotNull(phone.screen("background"));
    }

    @Test
    public void aTopTenScoreAsksForANameAndIsKeptAfterARestart() throws Exception
    {
        newGame();
        Object form = gameOver(500);
        // The name field starts empty; a name of only spaces brings the text(30) message, compared
        // with its lines joined by single spaces.
        assertEquals("", phone.call(phone.screen("nameField"), "getString"));
        enterName(form, "  ");
        assertEquals(phone.text(30), String.join(" ", phone.items()));
        // The right soft key leaves the message, and enterName waits for the form to be current
        // again before typing ACE.
        phone.press(Phone.RIGHT_SOFT);
        enterName(form, "ACE");
        // After ACE the screen is on text menu 1; one more right soft key shows the table with ACE
        // first.
        assertEquals(1, phone.number(phone.screen, "textMenuId"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("1. ACE - 500", phone.items()[0]);
        phone.stop();

        // After the restart the table and the last name entered are still there, and the second
        // row is still empty.
        phone = new Phone();
        phone.waitForMenu();
        phone.choose(phone.text(4));
        assertEquals("1. ACE - 500", phone.items()[0]);
        assertEquals("2. - - - - 0", phone.items()[1]);
        assertEquals("ACE", phone.screen("playerName"));
    }
}
