/*
 * Runs the game on a full-screen Nokia canvas. The constructor loads localized strings, records
 * the screen size, builds the GameScreen and starts a thread whose loop calls updateGame about
 * every 65 ms while the canvas is shown. Drawing happens only on request: requestRepaint sets a
 * flag and forces a synchronous repaint, and paint draws through GameScreen only while that flag
 * is set. Key events become bit flags kept in keyState, which the show and hide callbacks clear.
 * Static helpers share state for sounds, a cached resource archive, text lookup and single-record
 * RMS storage.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{

    /**
     * Sound ids index these names and the parallel type and volume arrays; loadSounds reads each
     * sound from the resource "<name>.sound".
     */
    public static final String[] soundNames = { "title", "stg1", "stg2", "stg3", "boss", "ct_boss", "fanfare", "damage", "sword", "kill" };
    // 1 = music, 0 = sound effect
    public static final byte[] soundTypes = new byte[] { 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 };
    public static final byte[] soundVolumes = new byte[] { 50, 50, 50, 50, 50, 50, 100, 100, 100, 100 };
    public static Sound sounds[] = new Sound[10];
    public static Sound currentSound;
    /**
     * An entry is true only when its Sound was built without an exception; startSound silently
     * skips any id left false.
     */
    private static boolean soundLoaded[] = new boolean[10];

    public static final Font font = Font.getFont(0, 0, 8);
    public static final Font altFont = font;

    public static final int fontBaseline = font.getBaselinePosition();
    /**
     * Line spacing leaves 3 pixels below the baseline, so a baseline of 10 gives 13-pixel lines.
     */
    public static final int lineHeight = fontBaseline + 3;
    public static final int altFontBaseline = altFont.getBaselinePosition();
    public static final int altLineHeight = altFontBaseline + 3;
    public static final int rowSpacing = altFontBaseline;

    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;

    public Display display;
    private boolean running = true;
    public GameScreen gameScreen;
    public static int canvasWidth;
    public static int canvasHeight;
    public int keyState;
    private static Random random = new Random();
    /**
     * Index 0 enables music (type 1), index 1 enables sound effects (type 0), and index 2 enables
     * vibration.
     */
    public static boolean[] settingFlags = {true, true, true};
    public static String[] settingLabels;
    public static GameMidlet midlet;
    /**
     * Set just before switching to another displayable, so the following hideNotify can tell a
     * deliberate switch from an outside interruption.
     */
    public boolean inAlert = false;
    public boolean repaintRequested;

    /**
     * Keeps exactly one record with id 1: the first save adds it, since MIDP numbers records from
     * 1 in a new store, and later saves overwrite it.
     */
    public static void saveRecord(String recordStore, byte[] data) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(recordStore, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Closing in finally keeps the store's open count balanced even when a write throws.
            rs.closeRecordStore();
        }
    }

    public static byte[] loadRecord(String recordStore) throws Exception
    {
        // Opens without creating the store, so loading before any save throws to the caller.
        RecordStore rs = RecordStore.openRecordStore(recordStore, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Draws the text in light blue, then redraws it in white clipped to a horizontal band for a
     * two-tone look; darkenShift right-shifts every channel, e.g. 1 turns 152,200,248 into
     * 76,100,124.
     */
    public static void drawHighlightText(Graphics g, String text, int x, int y, int anchor, int darkenShift)
    {
        g.setColor(152 >> darkenShift << 16 | 200 >> darkenShift << 8 | 248 >> darkenShift);
        g.drawString(text, x, y, anchor);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int baseline = g.getFont().getBaselinePosition();
        int thirdLine = baseline / 3;
        int remainder = baseline % 3;
        // The band starts a third of the baseline below y, and its height adds the remainder; for
        // a baseline of 10 it starts at y+3 and is 4 pixels tall.
        int clipHeight = thirdLine + remainder;

        // clipRect intersects with the existing clip, so the band never widens the drawable area.
        g.clipRect(0, y + thirdLine, canvasWidth, clipHeight);
        g.setColor(255 >> darkenShift << 16 | 255 >> darkenShift << 8 | 255 >> darkenShift);
        g.drawString(text, x, y, anchor);
        // Restoring the saved clip keeps later drawing from being confined to the band.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawFadedText(Graphics g, String text, int x, int y, int anchor, int darkenShift)
    {
        // A shift of 0 gives white, 1 gives 127 grey and 2 gives 63 grey.
        int shade = 255 >> darkenShift;
        g.setColor(shade << 16 | shade << 8 | shade);
        g.drawString(text, x, y, anchor);
    }

    public void showScreen(Displayable screen)
    {
        // Must be set before setCurrent, because the canvas's hideNotify runs as part of the
        // switch.
        inAlert = true;
        display.setCurrent(screen);
    }

    public void showNotify()
    {
        inAlert = false;
        // Clears keys that were held when the canvas came back.
        keyState = 0;
        gameScreen.markMenuDirty();
    }

    public void hideNotify()
    {
        // Key releases made while another screen is current never reach this canvas, so held flags
        // are dropped here.
        keyState = 0;
        if (!inAlert) {
            // Passes true when the canvas was hidden by something other than showScreen, false
            // after a deliberate switch.
            gameScreen.requestMenu(true);
        } else {
            gameScreen.requestMenu(false);
        }
        inAlert = false;
    }

    public void requestRepaint()
    {
        repaintRequested = true;
        // serviceRepaints blocks until paint has run, so the frame is drawn before this returns.
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g)
    {
        try {
            // System-initiated repaints draw nothing unless a request is pending.
            if (running && repaintRequested) {
                // Cleared before drawing, so an exception in GameScreen.paint does not leave the
                // request pending.
                repaintRequested = false;
                gameScreen.paint(g);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Maps key codes to the game's own key bit flags
    public int getGameAction(int keyCode)
    {
        // Soft keys (-6 and -7 on Nokia devices), '*' and number keys are checked first, so they
        // override the standard mapping; '5' returns 16, the same flag as FIRE.
        switch (keyCode) {
            case -7: return 2048;
            case -6: return 1024;
            case 42: return 4096;
            case 48: return 32;
            case 55: return 256;
            case 57: return 512;
            case 49: return 64;
            case 51: return 128;
            case 53: return 16;
        }

        // Standard actions UP, DOWN, LEFT, RIGHT and FIRE become flags 1, 2, 4, 8 and 16; every
        // other key shares 8192, so releasing one unmapped key clears that flag even if another is
        // still held.
        switch (super.getGameAction(keyCode)) {
            case 1: return 1;
            case 2: return 4;
            case 5: return 8;
            case 6: return 2;
            case 8: return 16;
            default: return 8192;
        }
    }

    public void keyPressed(int keyCode)
    {
        pressKey(getGameAction(keyCode));
    }

    public boolean hasKey(int key)
    {
        return (keyState & key) != 0;
    }

    public boolean anyKeyHeld()
    {
        return keyState != 0;
    }

    public void keyReleased(int keyCode)
    {
        releaseKey(getGameAction(keyCode));
    }

    public void pressKey(int key)
    {
        keyState |= key;
    }

    public void releaseKey(int key)
    {
        keyState &= ~key;
    }

    public void clearKeys()
    {
        keyState = 0;
    }

    public void stopRunning()
    {
        running = false;
    }

    public void showFatalError(String message)
    {
        stopRunning();
        Alert alert = new Alert("Fatal error!", message, null, AlertType.ERROR);
        // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
        alert.setTimeout(-2);
        display.setCurrent(alert);
    }

    public void run()
    {
        try {
            while (running) {
                long startTime = System.currentTimeMillis();
                // The loop keeps ticking while another displayable is current, but the game state
                // does not advance.
                if (isShown()) {
                    gameScreen.updateGame();
                }
                // Aims for 65 ms per tick: an update taking 20 ms sleeps 45 ms, while one taking
                // 80 ms gives -15, which is raised to 5 so the thread always yields.
                int sleepTime = 65 - (int)(System.currentTimeMillis() - startTime);
                if (sleepTime < 5) {
                    sleepTime = 5;
                }
                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception e) {
                    }
                }
            }
            // Reached only after stopRunning; the app is then shut down from this thread.
            if (midlet != null) {
                midlet.notifyDestroyed();
                midlet.destroyApp(true);
            }
        } catch (Exception ex) {
            // Any exception from an update ends the loop and replaces the screen with a
            // fatal-error alert.
            ex.printStackTrace();
            showFatalError(ex.toString());
        }
    }

    public static void vibrate(int duration)
    {
        try {
            // Vibration runs only when setting 2 is on; exceptions from DeviceControl are ignored.
            if (settingFlags[2]) {
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception e) {
        }
    }

    public GameCanvas(GameMidlet midlet)
    {
        try {
            // The midlet must be stored first, because loadTexts reads the resource through
            // midlet.getClass().
            GameCanvas.midlet = midlet;
            loadTexts("/lang.dat");
            // Texts 24 to 26 become the labels of the three settings, so the language file must be
            // loaded first.
            settingLabels = new String[] {getText(24), getText(25), getText(26)};

            canvasWidth = getWidth();
            canvasHeight = getHeight();
            viewWidth = canvasWidth;
            viewHeight = canvasHeight;
            // Halving by shift, e.g. a width of 128 gives a center of 64.
            centerX = viewWidth >> 1;
            centerY = viewHeight >> 1;

            display = Display.getDisplay(midlet);
            // The static canvas reference is set before GameScreen is built and initialised.
            GameScreen.canvas = this;
            gameScreen = new GameScreen(midlet);
            gameScreen.initGame();
            display.setCurrent(this);
            // The update thread starts last, so run always finds a fully built gameScreen.
            new Thread(this).start();
        } catch (Exception ex) {
            ex.printStackTrace();
            showFatalError(ex.toString());
        }
    }

    public static void playSound(int soundId, int volume)
    {
        startSound(soundId, volume);
    }

    public static void stopAllSounds()
    {
        stopMusic();
    }

    public static void stopMusic()
    {
        try {
            if (currentSound != null) {
                // Only the most recently started sound is tracked, so only that one is stopped.
                currentSound.stop();
                currentSound = null;
            }
        } catch (Exception e) {
        }
    }

    public static void loadSounds()
    {
        for (int i = 0; i < 10; i++) {
            soundLoaded[i] = false;
            try {
                // A missing or unreadable sound leaves its loaded flag false instead of aborting
                // the loop.
                sounds[i] = new Sound(getResource(soundNames[i] + ".sound"), 1);
                soundLoaded[i] = true;
            } catch (Exception e) {
            }
        }
    }

    public static void startSound(int soundIndex, int volume)
    {
        try {
            if (!soundLoaded[soundIndex]) {
                return;
            }
            // Effects (type 0) need setting 1 and music (type 1) needs setting 0; currentSound is
            // replaced without stopping the previous sound.
            if ((soundTypes[soundIndex] == 0 && settingFlags[1]) || (soundTypes[soundIndex] == 1 && settingFlags[0])) {
                currentSound = sounds[soundIndex];
                currentSound.play(volume);
            }
        } catch (Exception e) {
        }
    }

    public static byte[][] resourceData;
    public static String[] resourceNames;
    public static String resourceFile;

    // Archive layout: base offset, entry count, entry table (name, offset, size), then the data blocks
    public static void loadResourceTable(String filename) throws Exception
    {
        // A null name, or the file already cached, is skipped, so repeated calls do not reread the
        // archive.
        if (filename != null && !filename.equals(resourceFile)) {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(filename));
            try {
                short dataOffsetBase = in.readShort();
                short entryCount = in.readShort();
                resourceNames = new String[entryCount];
                int[] dataOffsets = new int[entryCount];
                int[] dataSizes = new int[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    resourceNames[i] = in.readUTF();
                    dataOffsets[i] = in.readInt() + dataOffsetBase;
                    dataSizes[i] = in.readShort();
                }
                resourceData = new byte[dataSizes.length][];
                // The data blocks are read one after another straight after the table, so they
                // must be stored contiguously in entry order.
                for (int i = 0; i < dataSizes.length; i++) {
                    resourceData[i] = new byte[dataSizes[i]];
                    in.readFully(resourceData[i]);
                }
            } finally {
                in.close();
            }
            resourceFile = filename;
        }
    }

    public static byte[] getResource(String resourceName) throws Exception
    {
        // Looks up the cached archive by exact name first and returns its array itself, so
        // changing the result changes the cache.
        if (resourceNames != null) {
            for (int i = 0; i < resourceNames.length; i++) {
                if (resourceNames[i].equals(resourceName)) {
                    return resourceData[i];
                }
            }
        }
        // Falls back to the JAR root; getResourceAsStream returns null for a missing file, and the
        // following read then throws.
        InputStream in = midlet.getClass().getResourceAsStream("/" + resourceName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    public static InputStream openResource(String resourceName) throws Exception
    {
        return new ByteArrayInputStream(getResource(resourceName));
    }

    public static void releaseResources()
    {
        // After clearing, the same archive name will be reread and lookups go straight to the JAR.
        resourceFile = null;
        resourceData = null;
        resourceNames = null;
    }

    public static String[] texts;

    public static int loadTexts(String filename) throws Exception
    {
        texts = null;
        DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(filename));
        try {
            // The file holds an int count followed by that many UTF strings.
            texts = new String[in.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
        } finally {
            in.close();
        }
        return texts.length;
    }

    public static String getText(int index)
    {
        // An index past the end yields a placeholder string, while a negative index throws.
        if (index < texts.length) {
            return texts[index];
        }
        return "No text: " + index;
    }

    public static String formatText(int index, String[] params)
    {
        String result = getText(index);
        // Each parameter fills the first remaining "%U" in turn, e.g. "%U of %U" with {"3","5"}
        // gives "3 of 5"; extra tokens stay as written.
        if (params.length == 1) {
            result = replaceToken(result, "%U", params[0]);
        } else {
            for (int i = 0; i < params.length; i++) {
                result = replaceToken(result, "%U", params[i]);
            }
        }
        return result;
    }

    public static String replaceToken(String text, String token, String replacement)
    {
        String result;
        // Only the first occurrence is replaced; the text is returned unchanged when the token is
        // absent.
        int pos = text.indexOf(token);
        if (pos >= 0) {
            result = text.substring(0, pos) + replacement
                + text.substring(pos + token.length(), text.length());
        } else {
            result = text;
        }
        return result;
    }
}
