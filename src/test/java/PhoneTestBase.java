import org.junit.After;
import org.junit.Before;

// Each test starts the game on a phone with an empty record store, and ends it.
public abstract class PhoneTestBase
{
    protected Phone phone;

    @Before
    public void home() throws Exception
    {
        Phone.newHome();
    }

    @After
    public void stop() throws Exception
    {
        if (phone != null) {
            phone.stop();
        }
    }
}
