/*
 * startApp creates the GameCanvas only once, guarded by the static field, so resuming after a
 * pause reuses the running game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private static GameCanvas gameCanvas = null;

    public void startApp() {
        if (gameCanvas == null) {
            Display.getDisplay(this).setCurrent(gameCanvas = new GameCanvas(this));
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
