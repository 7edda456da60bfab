import org.junit.After;
import org.junit.Before;

// Each test starts the game on a phone with an empty record store, and ends it.
public abstract class PhoneTestBase
{
    protected Phone phone;

    @Before
    public void home() throws Exception
    {
        // A new home before each test is what makes every record store start empty.
        Phone.newHome();
    }

    protected void newGame(String... jadLines) throws Exception
    {
        phone = new Phone(jadLines);
        phone.waitForMenu();
        phone.choose(phone.text(1));
        waitForPlay();
    }

    protected void waitForPlay() throws Exception
    {
        Phone.waitFor(() -> phone.number("GameScreen", "playPhase") == 4 && !(Boolean) phone.screen("loading"));
    }

    protected Object player() throws Exception
    {
        return phone.get("GameScreen", "player");
    }

    // loses the last life with the score: the name form that a top-ten score brings, once it is shown
    protected Object gameOver(int score) throws Exception
    {
        // With no lives left, a hurtTimer of -1 is what this relies on to end the game. A score
        // outside the top ten brings no form, and the wait times out.
        phone.set("GameScreen", "score", score);
        phone.set("GameScreen", "lives", 0);
        phone.set(player(), "hurtTimer", -1);
        Phone.waitFor(() -> phone.screen("nameForm") != null);
        Object form = phone.screen("nameForm");
        // nameForm is set before the display switches to it, so this also waits for it to be
        // current.
        Phone.waitFor(() -> phone.call(phone.get(phone.canvas, "display"), "getCurrent") == form);
        return form;
    }

    // what the OK command of the name form does with the name typed
    protected void enterName(Object form, String name) throws Exception
    {
        Phone.waitFor(() -> phone.call(phone.get(phone.canvas, "display"), "getCurrent") == form);
        phone.call(phone.screen("nameField"), "setString", name);
        // Calls commandAction directly instead of pressing a key on the form.
        phone.call(phone.screen, "commandAction", phone.screen("okCommand"), form);
    }

    @After
    public void stop() throws Exception
    {
        // Null when the test has ended the MIDlet itself.
        if (phone != null) {
            phone.stop();
        }
    }
}
