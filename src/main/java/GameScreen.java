/*
 * Runs the game's title menus, three scrolling action stages, a local high-score table and an
 * online score exchange. The canvas calls updateGame and paint each frame, and both hand over to
 * updateMenu and paintMenu while menuVisible is set. Most world state is static: a map of 16-pixel
 * tiles that also holds enemy spawn markers, and a pool of 27 GameStats slots. The player,
 * enemies, projectiles, flames and the sword all share that pool, and a slot is free when its type
 * dataJ is 0. Positions are 16.16 fixed point with y at the feet. A score exchange runs
 * prepareUpload, then run on a new thread, then onUploadResponse.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable so run() can perform the score HTTP request on its own thread, and
 * CommandListener so the name-entry form's OK command reaches commandAction.
 */
public final class GameScreen implements Runnable, CommandListener {
    /**
     * Two lightning bolt shapes, each a sequence of eight piece indices into the lightning
     * sprite's frames. paint chooses row dataF / 12 and draws the first dataF % 12 pieces, so the
     * bolt grows by one piece per frame.
     */
    public static final byte[][] LIGHTNING_PATH = {{0, 1, 0, 2, 0, 4, 2, 3}, {2, 4, 0, 1, 2, 4, 0, 3}};
    /**
     * Amount subtracted from the running draw position before a piece is drawn, indexed by piece
     * number 0 to 4. Together with LIGHTNING_POST_OFFSET it chains the pieces end to end.
     */
    public static final byte[][] LIGHTNING_PRE_OFFSET = {{16, 0}, {16, 8}, {8, 0}, {8, 8}, {0, 0}};
    /**
     * Amount added to the running position after a piece, before the next piece's pre-offset. For
     * path 0, piece 0 is drawn at the anchor minus (16,0); piece 1 then lands at plus (0,16) minus
     * (16,8) from there, a net shift of 16 left and 8 down.
     */
    public static final byte[][] LIGHTNING_POST_OFFSET = {{0, 16}, {0, 16}, {8, 16}, {8, 8}, {16, 16}};
    /**
     * Fill color behind the parallax layer, indexed by stage, so it needs one entry per stage
     * (stageCount is 3).
     */
    public static final int[] BACKGROUND_COLORS = {469815, 0, 2072};
    /**
     * Shared canvas used for key state, repaint requests and screen switching. This class never
     * assigns it, so it must be set before updateGame or the menu methods run.
     */
    public static GameCanvas canvas;
    /**
     * Frames of the current stage's tile sheet; a map cell value v from 16 to 47 draws tiles[v -
     * 16].
     */
    public SpriteFrame[] tiles;
    /**
     * Map size in pixels, set by loadStage as the tile counts times 16.
     */
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int hudLineHeight;
    /**
     * Set whenever score, lives or life change, or after a flash, so the HUD gets repainted; paint
     * clears it when it draws the HUD.
     */
    public boolean hudDirty;
    /**
     * Stage intro step: 0 while the light descends, 1 while it hovers over the player, 2 during
     * the pause after the flash, 3 once normal play begins.
     */
    public int introState;
    public int introTimer;
    /**
     * World y of the descending intro light, rounded each frame from lightYFixed, its 16.16 form;
     * lightSpeed is added to that per frame and lightAccel is subtracted from the speed.
     */
    public int lightY;
    /**
     * Camera y at which the intro descent stops; loadStage sets it to map height minus view height
     * for the sideways stages.
     */
    public int maxScrollY;
    /**
     * Half the distance the camera still has to descend during the intro; paint adds it to the
     * stage 0 background so that layer settles at half speed.
     */
    public int backgroundOffsetY;
    public int lightSpeed;
    public int lightAccel;
    public int lightYFixed;
    /**
     * Top y for centered banners such as the boss warning and the stage messages.
     */
    public int messageY;
    /**
     * Counts down from 40 after a life is lost; while it is positive, paint shows text 42.
     */
    public int respawnTimer;
    /**
     * Makes paint cover the frame in white once; paint resets it straight afterwards.
     */
    public boolean flashScreen = false;
    /**
     * Anchor from which paint chains the lightning pieces. It is set when the boss fires the bolt
     * and is used instead of the bolt entity's own position.
     */
    public int lightningX;
    public int lightningY;
    /**
     * Number of background copies tiled across the view, computed in loadStage.
     */
    public int backgroundRepeat;
    /**
     * While set, paint shows the loading text at the bottom; it brackets sprite-sheet swaps that
     * happen in the middle of play.
     */
    public boolean loading;
    /**
     * While set, paint draws the player with the pl_start sprite instead of the player entity.
     * This covers the intro and the pose at stage end.
     */
    public boolean introActive;
    /**
     * Frames left to show the boss warning text; entering a boss section sets it to 20.
     */
    public int bossWarningTimer;
    public Font hudFont = GameCanvas.font;
    /**
     * Parsed from an application property. A value of 1 makes the sixth main-menu entry append
     * text 18 instead of text 19; unparsable values are ignored.
     */
    public int vodafoneVersion;
    private static GameMidlet midlet;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    private static int viewWidth;
    private static int viewHeight;
    private static int baseCameraX;
    private static int baseCameraY;
    /**
     * 0 before the first game, 1 while playing, 2 during the short game-over pause, 3 afterwards.
     */
    private static int gameState;
    private static int score;
    private static int lives;
    /**
     * Stage-end and game-over timer. It is -1 when idle, counts up from 0 after a final boss dies
     * and from 100 after the last life is lost; updateGame acts at 70 and at 105.
     */
    private static int endTimer;
    /**
     * Play readiness: 0 from loadStage until the intro ends, then 4. Movement and attacks need at
     * least 2, and enemies update only at 4 or more.
     */
    private static int playPhase;
    /**
     * Current stage, 0 to stageCount - 1; it wraps to 0 after the last one.
     */
    private static int stage;
    private static int stageCount = 3;
    /**
     * Completed stage cycles. It is added to every hit on the player, so each cycle makes damage
     * one point higher.
     */
    private static int loop;
    /**
     * Index into the stage's SECTION_BOUNDS row: even values are ordinary stretches, 1 and 3 are
     * mid-boss arenas and 5 is the final boss.
     */
    private static int section;
    /**
     * Per stage, the tile coordinates where sections start. These are columns for the sideways
     * stages 0 and 2 and rows for stage 1, which climbs, so its values fall. Section s spans
     * entries s to s + 1; for stage 0, section 1 covers columns 41 to 53.
     */
    private static final int[][] SECTION_BOUNDS = {{0, 41, 53, 90, 101, 111, 128}, {126, 102, 91, 78, 66, 11, 0},
            {0, 46, 56, 97, 108, 116, 128}};
    private SpriteFrame livesIcon;
    private SpriteFrame background;
    /**
     * Fixed pool of all live objects; slot 26 becomes the player in resetStage, and allocateEntity
     * hands out the rest.
     */
    private static GameStats[] entities = new GameStats[27];
    /**
     * Sheet names indexed by entity type dataJ; index 0 is empty because type 0 marks a free slot.
     */
    public static final String[] SPRITE_NAMES = {"", "pl_start", "pl", "pl_down", "light", "swd", "swd_down", "en_knife", "ax",
            "boomerang", "arrow", "kenta_body", "lightning", "spear", "spark", "dragon_sword", "shot", "fire", "gobrin",
            "onimen", "bird", "monkey", "knifegob", "bee", "head", "axman", "tokage", "samurai", "kenta", "dragon",
            "kimera"};
    public Sprite[] sprites = new Sprite[SPRITE_NAMES.length];
    public SpriteFrame lifeBarRed;
    public SpriteFrame lifeBarBlue;
    /**
     * Sprite types loaded by initGame before the first menu appears.
     */
    public static final int[] COMMON_SPRITES = {1, 4, 2, 3, 5, 6, 17};
    /**
     * Regular enemy sheets per stage, loaded by loadStageSheets for the non-boss sections.
     */
    public static final int[][] STAGE_SPRITES = {{21, 18, 20}, {18, 21, 22, 7}, {22, 23, 24, 7}};
    /**
     * Mid-boss sheets per stage, the boss followed by its projectile, loaded on entering sections
     * 1 and 3.
     */
    public static final int[][] BOSS_SPRITES = {{26, 9}, {25, 8}, {27, 10}};
    /**
     * Final-boss sheets per stage, loaded on entering section 5. Stage 0's boss also needs the
     * body, spear, spark and lightning sheets listed with it.
     */
    public static final int[][] FINAL_BOSS_SPRITES = {{28, 11, 13, 14, 12}, {29, 15}, {30, 16}};
    /**
     * Points per kill, indexed by type minus 18, covering types 18 to 30; type 28 maps to index 10
     * and scores 3000.
     */
    private static int[] ENEMY_SCORES = {50, 70, 30, 80, 100, 40, 60, 1000, 1000, 1000, 3000, 3000, 3000};
    /**
     * The player's pool slot, entities[26].
     */
    private static GameStats player;
    /**
     * 0 faces right (positive x) and 1 faces left. Player frame bases multiply it by 7 in the
     * standing sheet and by 4 in the crouching sheet.
     */
    private static int facing;
    /**
     * Counts frames since a jump began; it is cleared at 6 or on landing.
     */
    private static int jumpTimer;
    private static int walkCounter;
    private static int attackCounter;
    /**
     * Distance the vertical-stage camera keeps between its top edge and the player's feet; with a
     * view height of 180 it is 90 * 5 / 3 = 150.
     */
    private static final int CAMERA_OFFSET_Y = GameCanvas.viewHeight / 2 * 5 / 3;
    private static int enemyCount;
    /**
     * Active enemy references into the pool, packed at the front. spawnEnemies adds ordinary
     * enemies only while fewer than 9 are active, which leaves the tenth place for boss markers.
     */
    private static GameStats[] enemies = new GameStats[10];
    /**
     * The sword entity while an attack is out, otherwise null. updateGame moves it beside the
     * player each frame and tests it against enemies.
     */
    private static GameStats weapon;
    private static int projectileCount;
    /**
     * Up to five active enemy shots; each spawn site checks the count against 5.
     */
    private static GameStats[] projectiles = new GameStats[5];
    private static int effectCount;
    /**
     * Active flame effects; each one is freed when its animation wraps.
     */
    private static GameStats[] effects = new GameStats[10];
    /**
     * Pixels the player walks per frame on the ground. The air speed is fixed at 8, and
     * walkCounter above 1 drops the ground speed to 4.
     */
    private static int walkSpeed = 8;
    /**
     * Map size in tiles. These start at 128, and loadStage replaces them with the values read from
     * the map file.
     */
    private static int mapWidth = 128;
    private static int mapHeight = 128;
    /**
     * One byte per cell, stored row-major. After loadStage a cell is 0 for empty, 16 to 31 for a
     * solid tile, or 80 and up for an enemy spawn marker.
     */
    private static byte[] mapData;
    /**
     * Tile range that paint draws, with exclusive upper bounds, recomputed each frame from the
     * camera.
     */
    private static int firstColumn;
    private static int lastColumn;
    private static int firstRow;
    private static int lastRow;
    private static int stageCounter;
    /**
     * World pixel position of the first drawn tile, which is the camera position rounded down to a
     * multiple of 16.
     */
    private static int tileOriginX;
    private static int tileOriginY;
    /**
     * World pixel coordinates of the view's top-left corner; the previous values keep last frame's
     * camera.
     */
    private static int cameraX;
    private static int previousCameraX;
    private static int cameraY;
    private static int previousCameraY;
    /**
     * True for stages 0 and 2, which scroll sideways over an 8-row map; stage 1 scrolls
     * vertically.
     */
    private static boolean horizontalStage;
    private static boolean crouching;
    public boolean menuRequested;
    /**
     * Translation written by setCamera. It holds the screen origin for the background and HUD, and
     * the origin minus the camera while world objects are drawn.
     */
    public static int drawOffsetX;
    public static int drawOffsetY;
    public boolean settingsChanged;
    /**
     * Whether confirm ([0]) and back ([1]) are offered. When one is false, updateMenu ignores its
     * key and paintMenu hides its icon.
     */
    public boolean[] softKeys = {false, false};
    /**
     * 0 for a selectable list, 1 for scrolling wrapped text.
     */
    public byte menuMode;
    public String menuTitle;
    public String[] menuItems;
    /**
     * Per-row flags for settings entries that show an on or off suffix, together with their
     * current states.
     */
    public boolean[] itemIsToggle;
    public boolean[] itemToggleState;
    /**
     * Rows shown at once; showMenu forces an odd count so the selected item can sit in the middle.
     */
    public int visibleRows;
    public int rowGap;
    public int menuAreaHeight;
    public static int menuTop;
    public static Sprite pointer;
    public static SpriteFrame confirmIcon;
    public static SpriteFrame backIcon;
    public static SpriteFrame logo;
    public int menuReserve = 3;
    public boolean menuBusy = false;
    public boolean startingGame = false;
    public Font menuFont = GameCanvas.altFont;
    public int selectedIndex;
    /**
     * Menu animation phase: 2 shows the logo, 0 fades the menu in, 1 accepts input.
     */
    public byte menuPhase = 2;
    public int rowHeight;
    public static SpriteFrame titleImage;
    public static SpriteFrame titleTile;
    /**
     * True when every list item fits on screen. The list then stays still and only the pointer
     * moves.
     */
    public boolean menuFits = false;
    public boolean menuDirty = true;
    public boolean fullRedraw = true;
    public boolean inputEnabled = true;
    /**
     * Fade level passed to the text drawing; it counts from 4 down to 0 as the menu appears.
     */
    public int fadeStep;
    /**
     * Which text screen is showing: 0 plain text, 1 and 7 the upload question, 2 the empty-name
     * error, 6 the upload-in-progress notice.
     */
    public int textMenuId;
    /**
     * Menu clock value compared against menuClock; the logo leaves once the clock is 1500 past it.
     */
    public int logoStartTime;
    public boolean menuVisible = false;
    /**
     * Remaining pixel offsets of the sliding pointer and the scrolling rows; updateMenu eases both
     * back to 0.
     */
    public int pointerOffset;
    public int scrollOffset;
    public int menuClock;
    /**
     * Horizontal shift of the title strip tiles, cycling from 0 up to the tile width.
     */
    public int titleScroll;
    /**
     * Fallback upload settings, used when the matching application properties are absent.
     */
    public final String defaultUploadUrl;
    public final String defaultGameCode;
    public final String defaultPortalCode;
    public String portalCode;
    public String gameCode;
    public String uploadUrl;
    /**
     * Record-store name of the local table, placeholder name for empty rows, and the number of
     * rows per table.
     */
    public final String hiscoreRecord;
    public final String emptyName;
    public final int tableSize;
    /**
     * 1 turns on the online score features: the menu keeps its online-ranking entry and a new high
     * score leads to the upload prompt. It is set from an application property.
     */
    public static int uploadEnabled = 1;
    /**
     * Two tables of names and scores: [0] is local and kept in the record store, [1] is the last
     * ranking received online.
     */
    public String[][] scoreNames;
    public int[][] scoreValues;
    private Command okCommand;
    public Form nameForm;
    /**
     * Row of the local table that holds the newest entry; it is used for the name and for the
     * upload.
     */
    public int scoreRank;
    public TextField nameField;
    public String playerName;
    /**
     * 0 for the local table view, 1 while the online ranking is being requested.
     */
    public byte uploadMode;
    /**
     * Request assembled by prepareUpload and consumed by run.
     */
    private ByteArrayOutputStream requestBuffer;
    private DataOutputStream requestStream;
    private String requestUrl;
    /**
     * Which request is in flight: 1 submits a fresh entry, 2 asks for the ranking from the menu.
     * It decides which failure message appears.
     */
    public int requestType;
    /**
     * Byte length of the request header (type, portal code and game code); run scrambles only the
     * bytes after it.
     */
    public int encryptOffset;
    public static String[] mainMenuItems;
    /**
     * Main menu labels in action order: start, local table, online ranking, settings, two text
     * screens, exit. handleMenuAction matches the selected string against these entries.
     */
    public static final String[] MAIN_MENU_LABELS = {GameCanvas.getText(1), GameCanvas.getText(4), GameCanvas.getText(5), GameCanvas.getText(6), GameCanvas.getText(7), GameCanvas.getText(8), GameCanvas.getText(9)};

    /**
     * Tiles are 16 pixels, so a shift by 4 converts tile counts to pixels.
     */
    private static int mapWidthPixels() {
        return mapWidth << 4;
    }

    private static int mapHeightPixels() {
        return mapHeight << 4;
    }

    /**
     * Largest camera x that keeps the view inside the map.
     */
    private static int maxCameraX() {
        return mapWidthPixels() - viewWidth;
    }

    private static int maxCameraY() {
        return mapHeightPixels() - viewHeight;
    }

    /**
     * Copies screen metrics from GameCanvas and fills all 27 pool slots with fresh objects, so
     * later code can read any slot's dataJ without a null check.
     */
    public GameScreen(GameMidlet owner) {
        this.defaultUploadUrl = "http://scores.example/connectx/in";
        this.defaultGameCode = "GAME_CODE";
        this.defaultPortalCode = "ExamplePortal";
        this.portalCode = this.defaultPortalCode;
        this.gameCode = this.defaultGameCode;
        this.uploadUrl = this.defaultUploadUrl;
        this.hiscoreRecord = "hiscore";
        this.emptyName = "- - -";
        this.tableSize = 10;
        this.okCommand = new Command(GameCanvas.getText(10), 4, 1);
        this.playerName = "";
        midlet = owner;
        screenWidth = GameCanvas.canvasWidth;
        screenHeight = GameCanvas.canvasHeight;
        viewWidth = GameCanvas.viewWidth;
        viewHeight = GameCanvas.viewHeight;
        baseCameraX = 0;
        baseCameraY = 0;
        for (int i = 26; i >= 0; i--) {
            entities[i] = new GameStats();
        }
        // Places the banner top half a line above GameCanvas.centerX.
        this.messageY = GameCanvas.centerX - GameCanvas.lineHeight / 2;
    }

    public void markMenuDirty() {
        this.fullRedraw = true;
    }

    /**
     * Marks the pause menu for the next update. It applies only when hidden is true and the game
     * is either starting or running with no menu up.
     */
    public void requestMenu(boolean hidden) {
        if (hidden && (this.startingGame || !this.menuVisible && gameState == 1)) {
            this.menuRequested = true;
        }
    }

    /**
     * Runs once at startup. It reads the settings bits and score properties before building the
     * menu, because uploadEnabled decides whether the online-ranking entry stays. Common sprites
     * are built between loadResourceTable and releaseResources, and then the main menu is shown.
     */
    public void initGame() throws Exception {
        System.gc();
        try {
            // A missing or malformed property leaves the version field at 0.
            String appProperty = GameCanvas.midlet.getAppProperty("Vodafone-Version");
            if (appProperty != null) {
                this.vodafoneVersion = Integer.parseInt(appProperty.trim());
            }
        } catch (Exception e) {
        }
        try {
            byte[] record = GameCanvas.loadRecord("settings");
            // Bit i of the first byte restores setting i; a missing record throws, and the
            // defaults stay.
            for (int i = 0; i < 3; i++) {
                GameCanvas.settingFlags[i] = (record[0] & 1 << i) != 0;
            }
        } catch (Exception e) {
        }
        loadHighscoreProps();
        if (uploadEnabled == 0) {
            // drop the online ranking entry
            mainMenuItems = new String[MAIN_MENU_LABELS.length - 1];
            // With seven labels, entries 0 and 1 are copied to places 0 and 1, and entries 3 to 6
            // to places 2 to 5.
            System.arraycopy(MAIN_MENU_LABELS, 0, mainMenuItems, 0, 2);
            System.arraycopy(MAIN_MENU_LABELS, 3, mainMenuItems, 2, MAIN_MENU_LABELS.length - 3);
        } else {
            mainMenuItems = MAIN_MENU_LABELS;
        }
        // The sprite constructors below read from the pack opened here; releaseResources follows
        // once they are built.
        GameCanvas.loadResourceTable("/0.pak");
        GameCanvas.loadSounds();
        for (int i = 0; i < COMMON_SPRITES.length; i++) {
            this.sprites[COMMON_SPRITES[i]] = new Sprite(SPRITE_NAMES[COMMON_SPRITES[i]]);
        }
        this.livesIcon = new SpriteFrame("tensi.png");
        this.lifeBarRed = new SpriteFrame("lifebar_red.png");
        this.lifeBarBlue = new SpriteFrame("lifebar_blue.png");
        this.hudLineHeight = GameCanvas.lineHeight;
        loadTitleAssets();
        GameCanvas.releaseResources();
        showMenu(mainMenuItems);
        showTitle();
    }

    /**
     * Stores pixel coordinates as 16.16. y is the feet line, so drawing subtracts the height.
     */
    private void setPosition(GameStats entity, int x, int y) {
        entity.dataW = x << 16;
        entity.dataC = y << 16;
    }

    /**
     * Resets an entity for sprite type `type`. The sprite is set to baseFrame only to read that
     * frame's size, and crouch sizes are fixed at 45 high with a 35 hit height. dataY, the frame
     * countdown, starts at frameDelay; a delay of Integer.MAX_VALUE keeps the frame still.
     */
    private void initSprite(GameStats entity, int type, int baseFrame, int frameCount, int left, int right, int height, int frameDelay) {
        entity.dataJ = type;
        entity.dataBU = baseFrame;
        entity.frame = 0;
        entity.frameCount = frameCount;
        this.sprites[type].setFrame(baseFrame);
        entity.width = this.sprites[type].getFrameWidth();
        entity.height = this.sprites[type].getFrameHeight();
        entity.standingHeight = this.sprites[type].getFrameHeight();
        entity.crouchingHeight = 45;
        // Rounds up, so a width of 25 gives 13.
        entity.halfWidth = entity.width + 1 >> 1;
        entity.drawHeight = entity.height;
        entity.standingDrawHeight = entity.height;
        entity.crouchingDrawHeight = 45;
        entity.left = left;
        entity.right = right;
        entity.hitHeight = height;
        entity.standingHitHeight = height;
        entity.crouchingHitHeight = 35;
        entity.hurtTimer = 0;
        entity.dataF = 0;
        entity.dataD = 0;
        entity.dataY = frameDelay;
        entity.frameDelay = frameDelay;
        entity.hidden = false;
    }

    /**
     * initSprite plus hit points and the damage this entity deals.
     */
    private void initEntity(GameStats entity, int type, int baseFrame, int frameCount, int left, int right, int height, int frameDelay, int life, int damage) {
        initSprite(entity, type, baseFrame, frameCount, left, right, height, frameDelay);
        entity.life = life;
        entity.damage = damage;
    }

    // rounds a 16.16 fixed-point value to an integer
    public static int fixedToInt(int value) {
        // Adds just under one half for negatives and exactly one half for positives, then shifts,
        // so halves round away from zero: 1.5 (98304) gives 2 and -1.5 (-98304) gives -2.
        int rounded;
        if (value < 0) {
            rounded = value + 32767;
        } else {
            rounded = value + 32768;
        }
        return rounded >> 16;
    }

    private int randomInt(int bound) {
        // Takes the top 16 bits of the next random int as a fraction 0 to 65535 out of 65536 and
        // scales it by bound, giving 0 to bound - 1; bound 10 with 65535 gives 9. The product
        // stays in int range for bounds up to 32768.
        return bound * (random.nextInt() >>> 16) >> 16;
    }

    /**
     * Draws one game frame in layer order: background color and parallax layer, visible tiles,
     * intro sprites, pool entities, then HUD and banners, so later layers cover earlier ones. The
     * menu takes over entirely while menuVisible is set.
     */
    public void paint(Graphics graphics) {
        if (this.menuVisible) {
            paintMenu(graphics);
            return;
        }
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        if (gameState == 1) {
            // The background is drawn in screen space; the world offset applies only to tiles and
            // entities.
            setCamera(baseCameraX, baseCameraY);
            graphics.setColor(BACKGROUND_COLORS[stage]);
            graphics.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            if (stage == 1) {
                short tileHeight = this.background.height;
                int backgroundX = (GameCanvas.viewWidth - this.background.width) / 2;
                // Half-speed vertical parallax. The remainder keeps the first copy within one tile
                // height above the top: cameraY 300 with height 64 gives -150 % 64 = -22.
                int backgroundY = -cameraY / 2 % tileHeight;
                for (int i = 0; i < this.backgroundRepeat; i++) {
                    this.background.draw(graphics, backgroundX, backgroundY);
                    backgroundY += tileHeight;
                }
            } else {
                short tileWidth = this.background.width;
                // Same half-speed scheme across x for the sideways stages.
                int backgroundX = -cameraX / 2 % tileWidth;
                int backgroundY = 0;
                if (stage == 0) {
                    // Stage 0 pins the layer near the view bottom, lowered by backgroundOffsetY
                    // while the intro camera is still descending.
                    backgroundY = viewHeight - this.background.height + this.backgroundOffsetY - 16;
                }
                for (int i = 0; i < this.backgroundRepeat; i++) {
                    this.background.draw(graphics, backgroundX, backgroundY);
                    backgroundX += tileWidth;
                }
            }
            // From here on, everything is positioned in world pixels.
            setCamera(baseCameraX - cameraX, baseCameraY - cameraY);
            int tileX = tileOriginX;
            // Columns outside the map are skipped but still advance tileX, so later columns stay
            // aligned.
            for (int column = firstColumn; column < lastColumn; column++) {
                int tileY = tileOriginY;
                if (column >= 0 && column < mapWidth) {
                    // Cells are row-major, so moving down one row adds mapWidth.
                    int index = firstRow * mapWidth + column;
                    for (int row = firstRow; row < lastRow; row++) {
                        // loadStage leaves only 0, 16 to 31, and 80 and above, so this draws
                        // exactly the tile cells and skips empty cells and spawn markers.
                        if (mapData[index] > 0 && mapData[index] < 48) {
                            int tile = mapData[index] - 16;
                            this.tiles[tile].draw(graphics, tileX, tileY);
                        }
                        tileY += 16;
                        index += mapWidth;
                    }
                }
                tileX += 16;
            }
            if (this.introActive) {
                Sprite playerStart = this.sprites[1];
                // The start pose is drawn at the player's feet, 7 pixels right of the body's left
                // edge.
                playerStart.draw(graphics, fixedToInt(player.dataW) - player.halfWidth + 7, fixedToInt(player.dataC) - playerStart.getFrameHeight());
                // The light sprite shows during intro steps 0 and 1, centered on the player's x at
                // lightY.
                if (this.introState < 2) {
                    this.sprites[4].draw(graphics, fixedToInt(player.dataW) - this.sprites[4].getFrameWidth() / 2, this.lightY);
                }
            }
            // Draw order follows pool index, so the player in slot 26 is drawn last and appears on
            // top.
            for (int i = 0; i < 27; i++) {
                GameStats entity = entities[i];
                // Free slots, and flames still waiting on a negative start frame, are not drawn.
                if (entity.dataJ != 0 && entity.frame >= 0) {
                    int drawX = fixedToInt(entity.dataW) - entity.halfWidth;
                    int drawY = fixedToInt(entity.dataC) - entity.drawHeight;
                    // Culling is horizontal only: objects more than one width outside the view are
                    // skipped. A positive hurtTimer hides odd frames so the object blinks; a
                    // negative one (dying) keeps it drawn.
                    if (drawX >= tileOriginX - entity.width && drawX < tileOriginX + viewWidth + entity.width && (entity != player || !this.introActive) && !entity.hidden
                            && (entity.hurtTimer < 0 || entity.hurtTimer % 2 == 0)) {
                        if (entity.dataJ == 12) {
                            Sprite lightning = this.sprites[12];
                            // dataF counts frames since the bolt appeared; values 12 to 23 use the
                            // second path, and dataF 12 and 24 draw no piece.
                            int path = entity.dataF / 12;
                            int segmentX = this.lightningX;
                            int segmentY = this.lightningY;
                            // Pieces beyond the eighth are not drawn, which happens when dataF %
                            // 12 is 9 to 11.
                            for (int segment = 0; segment < entity.dataF % 12; segment++) {
                                if (segment < 8) {
                                    if (segment > 0) {
                                        byte previous = LIGHTNING_PATH[path][segment - 1];
                                        segmentX += LIGHTNING_POST_OFFSET[previous][0];
                                        segmentY += LIGHTNING_POST_OFFSET[previous][1];
                                    }
                                    byte piece = LIGHTNING_PATH[path][segment];
                                    segmentX -= LIGHTNING_PRE_OFFSET[piece][0];
                                    segmentY -= LIGHTNING_PRE_OFFSET[piece][1];
                                    lightning.drawFrame(graphics, piece, segmentX, segmentY);
                                }
                            }
                        } else {
                            // The drawn frame is the base frame plus the animation step.
                            this.sprites[entity.dataJ].drawFrame(graphics, entity.dataBU + entity.frame, drawX, drawY);
                            // Type 28 also gets an upper body from sheet 11 and, while dataD is
                            // below 125, its spear from sheet 13. dataD 1 to 99 is the lightning
                            // attack and adds sparks.
                            if (entity.dataJ == 28) {
                                this.sprites[11].draw(graphics, drawX, drawY - this.sprites[11].getFrameHeight() + 12);
                                if (entity.dataD < 125) {
                                    Sprite spear = this.sprites[13];
                                    // Sparks step through frames 0 to 3 for dataD 1 to 4, then
                                    // alternate between frames 1 and 3: dataD 6 gives (6 - 5) % 2
                                    // * 2 = 2, so frame 3.
                                    if (0 < entity.dataD && entity.dataD < 100) {
                                        spear.drawFrame(graphics, 0, drawX - 4, drawY - 76);
                                        if (entity.dataD < 2) {
                                            this.sprites[14].drawFrame(graphics, 0, drawX - 4, drawY - 71);
                                        } else if (entity.dataD < 3) {
                                            this.sprites[14].drawFrame(graphics, 1, drawX - 6, drawY - 71);
                                        } else if (entity.dataD < 4) {
                                            this.sprites[14].drawFrame(graphics, 2, drawX - 11, drawY - 71);
                                        } else if (entity.dataD < 5) {
                                            this.sprites[14].drawFrame(graphics, 3, drawX - 6, drawY - 71);
                                        } else {
                                            int sparkFrame = (entity.dataD - 5) % 2 * 2;
                                            this.sprites[14].drawFrame(graphics, 1 + sparkFrame, drawX - 6, drawY - 71);
                                        }
                                    } else if (entity.frame == 0) {
                                        // Outside the lightning attack, the spear shifts by 2
                                        // pixels with the walk frame.
                                        spear.drawFrame(graphics, 0, drawX - 6, drawY - 76);
                                    } else {
                                        spear.drawFrame(graphics, 0, drawX - 4, drawY - 76);
                                    }
                                }
                            } else if (entity.dataJ == 29 && (entity.dataD < 5 || 7 < entity.dataD)) {
                                this.sprites[15].drawFrame(graphics, entity.frame, drawX - 8, drawY);
                            }
                        }
                    }
                }
            }
            // The HUD is drawn in screen space again.
            graphics.setFont(this.hudFont);
            setCamera(baseCameraX, baseCameraY);
            graphics.setColor(16777215);
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            // The HUD appears only after the intro flash; it shows score, lives and a 15-segment
            // life bar.
            if (this.introState >= 2) {
                this.hudDirty = false;
                graphics.drawString(new StringBuffer().append(GameCanvas.getText(44)).append(":").append(score).toString(), 1, 1, 20);
                String livesText = new StringBuffer().append(" x ").append(lives).toString();
                // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT. The icon sits just left of the
                // right-aligned lives text, centered within the first line.
                this.livesIcon.draw(graphics, GameCanvas.viewWidth - this.hudFont.stringWidth(livesText) - this.livesIcon.width, (GameCanvas.lineHeight - this.livesIcon.height) / 2 + 1);
                graphics.drawString(livesText, GameCanvas.viewWidth - 1, 1, 24);
                // Each segment is four pixels wide, blue for remaining life and red for the rest;
                // life 10 draws 10 blue and 5 red segments. The red loop assumes life is not below
                // 0.
                for (int i = 0; i < player.life; i++) {
                    this.lifeBarBlue.draw(graphics, 1 + 4 * i, GameCanvas.lineHeight);
                }
                for (int i = player.life; i < 15; i++) {
                    this.lifeBarRed.draw(graphics, 1 + 4 * i, GameCanvas.lineHeight);
                }
            }
            // Only one banner shows at a time, by priority: stage clear while endTimer is 10 to
            // 70, game over from 100, then the boss warning, then the retry notice.
            if (endTimer >= 10 && endTimer <= 70) {
                GameCanvas.drawHighlightText(graphics, GameCanvas.getText(39), GameCanvas.centerX, this.messageY, 17, 0);
            } else if (endTimer >= 100) {
                GameCanvas.drawHighlightText(graphics, GameCanvas.getText(40), GameCanvas.centerX, this.messageY, 17, 0);
            } else if (this.bossWarningTimer > 0) {
                GameCanvas.drawHighlightText(graphics, GameCanvas.getText(43), GameCanvas.centerX, this.messageY, 17, 0);
            } else if (this.respawnTimer > 0) {
                GameCanvas.drawHighlightText(graphics, GameCanvas.getText(42), GameCanvas.centerX, this.messageY, 17, 0);
            }
            if (this.loading) {
                GameCanvas.drawFadedText(graphics, GameCanvas.getText(41), GameCanvas.centerX, GameCanvas.canvasHeight - 1, 33, 0);
            }
            // Back icon for the pause softkey.
            backIcon.draw(graphics, GameCanvas.canvasWidth - backIcon.width, GameCanvas.canvasHeight - backIcon.height);
        }
        // The flash covers even the HUD, and hudDirty makes the next frame redraw it.
        if (this.flashScreen) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            this.flashScreen = false;
            this.hudDirty = true;
        }
    }

    /**
     * Only records the translation in the two public static fields; nothing is drawn here.
     */
    private void setCamera(int x, int y) {
        drawOffsetX = x;
        drawOffsetY = y;
    }

    /**
     * Advances one frame. During play it runs, in order: pause key, intro, timers, section
     * changes, player physics and input, sword placement, shots, enemies, camera, then the
     * animation tick. State 2 waits and then checks the high score.
     */
    public void updateGame() throws Exception {
        if (this.menuVisible) {
            updateMenu();
            return;
        }
        if (gameState == 1) {
            // Key bit 2048, the same bit the menu treats as back, opens the pause menu with back
            // enabled so play can resume.
            if (this.menuRequested || canvas.hasKey(2048)) {
                this.menuRequested = false;
                showMenu(mainMenuItems);
                setOptionEnabled((byte) 1, true);
                showTitle();
            }
            if (this.introState == 0) {
                this.sprites[4].nextFrame();
                // The light moves by lightSpeed each frame (8 pixels, as resetStage sets it), and
                // lightAccel reduces that speed; the camera keeps the light at the view center.
                this.lightSpeed -= this.lightAccel;
                this.lightYFixed += this.lightSpeed;
                this.lightY = fixedToInt(this.lightYFixed);
                cameraY = this.lightY - GameCanvas.centerY;
                // The camera is clamped between minus the map height and maxScrollY.
                if (cameraY < -this.mapPixelHeight) {
                    cameraY = -this.mapPixelHeight;
                } else if (cameraY >= this.maxScrollY) {
                    cameraY = this.maxScrollY;
                }
                this.backgroundOffsetY = (this.maxScrollY - cameraY) / 2;
                // The descent ends once the camera sits at maxScrollY and the light reaches half
                // the start sprite's height above the player's feet; the light is then pinned
                // there.
                if (cameraY >= this.maxScrollY && this.lightY >= fixedToInt(player.dataC) - this.sprites[1].getFrameHeight() / 2) {
                    this.lightY = fixedToInt(player.dataC) - this.sprites[1].getFrameHeight() / 2;
                    this.introState = 1;
                    this.introTimer = 8;
                }
            } else if (this.introState == 1) {
                this.sprites[4].nextFrame();
                this.introTimer--;
                // After 8 hovering frames the start sprite switches to frame 1 and the screen
                // flashes.
                if (this.introTimer <= 0) {
                    this.sprites[1].setFrame(1);
                    this.introState = 2;
                    this.flashScreen = true;
                    this.introTimer = 8;
                }
            } else if (this.introState == 2) {
                this.introTimer--;
                // After 8 more frames play begins: playPhase becomes 4, the player entity takes
                // the normal sheet, and the intro-only sprites are dropped. loadStage builds them
                // again for the next stage.
                if (this.introTimer <= 0) {
                    playPhase = 4;
                    freeMemory();
                    player.dataJ = 2;
                    this.introState = 3;
                    this.introActive = false;
                    this.hudDirty = true;
                    // Drops only frame 0 of pl_start; paint still draws frame 1 when introActive
                    // is set again at stage end.
                    this.sprites[1].frames[0] = null;
                    this.sprites[4] = null;
                }
            }
            if (this.respawnTimer > 0) {
                this.respawnTimer--;
            }
            if (this.bossWarningTimer > 0) {
                this.bossWarningTimer--;
            }
            // Stage-clear countdown: at 70, or on key bit 16 from frame 10 on, the next stage
            // loads. After the last stage, play wraps to stage 0 with loop one higher.
            if (endTimer >= 0) {
                if (++endTimer == 70 || endTimer >= 10 && endTimer < 70 && canvas.hasKey(16)) {
                    this.loading = true;
                    canvas.requestRepaint();
                    GameCanvas.stopAllSounds();
                    endTimer = -1;
                    // The frame ends here, and updates resume on the new stage next frame.
                    stage++;
                    if (stage >= stageCount) {
                        stage = 0;
                        loop++;
                    }
                    section = 0;
                    collectGarbage();
                    resetStage(true);
                    this.loading = false;
                    return;
                }
                // Game over: the last death set endTimer to 100, so this comes 5 frames later.
                // State 2 then reuses endTimer, counting from 0.
                if (endTimer == 105) {
                    gameState = 2;
                    canvas.clearKeys();
                    endTimer = 0;
                    GameCanvas.stopAllSounds();
                    return;
                }
            }
            // The saved feet positions let collidesWithTile tell a landing apart from being inside
            // a wall.
            player.previousX = player.dataW;
            player.previousY = player.dataC;
            int playerX = fixedToInt(player.dataW);
            int playerY = fixedToInt(player.dataC);
            if (horizontalStage) {
                // On sideways stages, passing boundary 1, 3 or 5 to the right enters the next boss
                // section; stage 0 enters section 1 past x = 41 * 16 = 656. Leftover enemies are
                // removed from the back, because removeEnemy moves the last entry into the freed
                // place. The stage sheets are then swapped for boss sheets and the arena's markers
                // are spawned.
                if (section == 0 && playerX > SECTION_BOUNDS[stage][1] * 16) {
                    section = 1;
                    for (int i = enemyCount - 1; i >= 0; i--) {
                        removeEnemy(enemies[i]);
                    }
                    this.bossWarningTimer = 20;
                    this.loading = true;
                    canvas.requestRepaint();
                    releaseStageSheets();
                    loadBossSheets(stage);
                    this.loading = false;
                    spawnSection();
                } else if (section == 2 && playerX > SECTION_BOUNDS[stage][3] * 16) {
                    section = 3;
                    for (int i = enemyCount - 1; i >= 0; i--) {
                        removeEnemy(enemies[i]);
                    }
                    this.bossWarningTimer = 20;
                    this.loading = true;
                    canvas.requestRepaint();
                    releaseStageSheets();
                    loadBossSheets(stage);
                    this.loading = false;
                    spawnSection();
                } else if (section == 4 && playerX > SECTION_BOUNDS[stage][5] * 16) {
                    section = 5;
                    for (int i = enemyCount - 1; i >= 0; i--) {
                        removeEnemy(enemies[i]);
                    }
                    this.bossWarningTimer = 20;
                    this.loading = true;
                    canvas.requestRepaint();
                    releaseStageSheets();
                    loadFinalBossSheets(stage);
                    this.loading = false;
                    spawnSection();
                }
            } else if (section == 0 && playerY < SECTION_BOUNDS[stage][1] * 16) {
                section = 1;
                for (int i = enemyCount - 1; i >= 0; i--) {
                    removeEnemy(enemies[i]);
                }
                this.bossWarningTimer = 20;
                this.loading = true;
                canvas.requestRepaint();
                releaseStageSheets();
                loadBossSheets(stage);
                this.loading = false;
                spawnSection();
            } else if (section == 2 && playerY < SECTION_BOUNDS[stage][3] * 16) {
                section = 3;
                for (int i = enemyCount - 1; i >= 0; i--) {
                    removeEnemy(enemies[i]);
                }
                this.bossWarningTimer = 20;
                this.loading = true;
                canvas.requestRepaint();
                releaseStageSheets();
                loadBossSheets(stage);
                this.loading = false;
                spawnSection();
            } else if (section == 4 && playerY < SECTION_BOUNDS[stage][5] * 16) {
                section = 5;
                for (int i = enemyCount - 1; i >= 0; i--) {
                    removeEnemy(enemies[i]);
                }
                this.bossWarningTimer = 20;
                this.loading = true;
                canvas.requestRepaint();
                releaseStageSheets();
                loadFinalBossSheets(stage);
                this.loading = false;
                spawnSection();
            }
            // Alive branch. hurtTimer 0 means vulnerable; a hit sets it to 10, and this counts it
            // up to 20, giving about 10 frames of immunity.
            if (player.hurtTimer >= 0) {
                if (player.hurtTimer >= 1 && ++player.hurtTimer >= 20) {
                    player.hurtTimer = 0;
                }
                int inAir = 0;
                // Outside an attack the crouch is dropped each frame; only held keys set it again
                // below.
                if (player.dataD <= 0) {
                    crouching = false;
                    player.dataJ = 2;
                }
                int speed = walkSpeed;
                // On a floor; collidesWithTile has already snapped dataC to the tile top.
                if (collidesWithTile(player, playerX, playerY)) {
                    if (walkCounter > 1) {
                        speed = 4;
                    }
                    // Key bits 1, 128 or 64 jump once play has started and before the stage-clear
                    // pose. The vertical speed becomes -14 pixels per frame and is applied once
                    // immediately. Gravity adds 3 per frame, so the rise is about 14 + 11 + 8 + 5
                    // + 2 = 40 pixels.
                    if ((canvas.hasKey(1) || canvas.hasKey(128) || canvas.hasKey(64)) && playPhase >= 2 && endTimer <= 10) {
                        jumpTimer = 1;
                        player.dataA = -917504;
                        player.dataC += player.dataA;
                        playerY -= 4;
                    }
                } else {
                    // Airborne: the falling pose is shown and frozen unless an attack is running.
                    inAir = 1;
                    walkCounter = 0;
                    speed = 8;
                    if (player.dataD <= 0) {
                        player.dataBU = facing * 7 + 1;
                        player.frame = 1;
                        player.dataY = Integer.MAX_VALUE;
                    }
                    if (jumpTimer > 0 && ++jumpTimer >= 6) {
                        jumpTimer = 0;
                    }
                    // Gravity is 3 pixels per frame per frame, with fall speed capped at 16.
                    player.dataA += 196608;
                    if (fixedToInt(player.dataA) > 16) {
                        player.dataA = 1048576;
                    }
                    playerY = fixedToInt(player.dataC += player.dataA);
                    // The player cannot rise above the top of the view.
                    if (playerY <= cameraY) {
                        playerY = cameraY;
                    }
                    // Landing is checked only while falling, so a rising jump is not stopped by
                    // tiles overhead.
                    if (player.dataA > 0 && collidesWithTile(player, playerX, playerY)) {
                        playerY = fixedToInt(player.dataC);
                        inAir = 0;
                    }
                    // Sideways maps are 8 rows (128 pixels) high; dropping a full body height
                    // below that starts the death sequence.
                    if (horizontalStage && playerY > 128 + player.height) {
                        player.hurtTimer = -1;
                    }
                    // Touching down shows the crouch pose for that frame.
                    if (inAir == 0 && player.dataD <= 0) {
                        crouching = true;
                        player.dataJ = 3;
                        player.dataA = 0;
                        jumpTimer = 0;
                    }
                }
                if (!crouching) {
                    player.hitHeight = player.standingHitHeight;
                    player.height = player.standingHeight;
                    player.drawHeight = player.standingDrawHeight;
                }
                // Key bits 2, 256 or 512 crouch on the ground. Bits 256 and 512 also press key bit
                // 16, so the crouch attack fires this same frame, and they set facing to 1 or 0.
                if (inAir == 0 && player.dataD <= 0 && (canvas.hasKey(2) || canvas.hasKey(256) || canvas.hasKey(512))) {
                    crouching = true;
                    player.dataJ = 3;
                    if (canvas.hasKey(256) || canvas.hasKey(512)) {
                        canvas.pressKey(16);
                        facing = 0;
                        if (canvas.hasKey(256)) {
                            facing = 1;
                        }
                    }
                } else if (!canvas.hasKey(4) && !canvas.hasKey(64)) {
                    if ((canvas.hasKey(8) || canvas.hasKey(128)) && (0 >= player.hurtTimer || player.hurtTimer >= 5) && playPhase >= 2 && endTimer <= 10) {
                        if (player.dataD <= 0) {
                            facing = 0;
                        }
                        player.dataM += speed;
                    }
                } else if ((0 >= player.hurtTimer || player.hurtTimer >= 5) && playPhase >= 2 && endTimer <= 10) {
                    if (player.dataD <= 0) {
                        facing = 1;
                    }
                    player.dataM -= speed;
                }
                // Key bit 16 starts an attack. Releasing the key bit afterwards stops a held key
                // from repeating the swing.
                if (player.dataD <= 0) {
                    if (canvas.hasKey(16) && playPhase >= 2 && endTimer <= 10) {
                        // Crouch attack: crouch-sheet frames from 4 * facing + 1 for 3 frames,
                        // with the low sword (type 6) spawned at once beside the feet.
                        if (crouching) {
                            player.dataD = 1;
                            player.dataY = player.frameDelay;
                            player.dataBU = (facing << 2) + 1;
                            player.frame = 0;
                            player.frameCount = 3;
                            GameCanvas.startSound(8, 1);
                            GameStats sword = allocateEntity();
                            if (sword != null) {
                                weapon = sword;
                                // The sword's base frame is 3 * facing: three frames, one update
                                // each, damage 1.
                                initEntity(sword, 6, (facing << 1) + facing, 3, 18, 18, 27, 1, 0, 1);
                                sword.dataM = 0;
                                setPosition(sword, playerX + (player.right + sword.halfWidth + 2) * (1 - (facing << 1)), playerY);
                            }
                        } else {
                            // Standing attack: frames 7 * facing + 4 and + 5; the sword arrives
                            // one frame later.
                            player.dataD = 1;
                            player.dataY = player.frameDelay;
                            player.dataBU = (facing << 2) + (facing << 1) + facing + 4;
                            player.frame = 0;
                            player.frameCount = 2;
                        }
                        canvas.releaseKey(16);
                    }
                } else {
                    // Attacks stop ground movement, while in the air the player keeps drifting.
                    if (inAir == 0) {
                        player.dataM = 0;
                    }
                    // dataD counts attack frames; both attacks end at 4 by restoring the standing
                    // base 7 * facing.
                    player.dataD++;
                    if (crouching) {
                        if (player.dataD == 2) {
                            attackCounter = 0;
                        } else if (player.dataD == 4) {
                            player.dataBU = (facing << 2) + (facing << 1) + facing;
                            player.frame = 0;
                            player.dataY = Integer.MAX_VALUE;
                            player.dataD = 0;
                        }
                    } else if (player.dataD == 2) {
                        // The standing sword (type 5) spawns on the second attack frame.
                        GameCanvas.startSound(8, 1);
                        GameStats sword = allocateEntity();
                        if (sword != null) {
                            weapon = sword;
                            initEntity(sword, 5, facing << 1, 2, 14, 14, 50, 1, 0, 1);
                            sword.dataM = 0;
                        }
                        attackCounter = 0;
                    } else if (player.dataD == 3) {
                        player.frame = 1;
                    } else if (player.dataD == 4) {
                        player.dataBU = (facing << 2) + (facing << 1) + facing;
                        player.frame = 0;
                        player.dataY = Integer.MAX_VALUE;
                        player.dataD = 0;
                    }
                }
                // Resolves horizontal motion. Crouching cancels it. Otherwise the player steps one
                // pixel at a time until dataM is used up or both wall probes are solid, and is
                // then clamped inside the view.
                int moveDelta = player.dataM;
                if (crouching) {
                    player.dataM = 0;
                    player.dataA = 0;
                    player.hitHeight = player.crouchingHitHeight;
                    player.height = player.crouchingHeight;
                    player.drawHeight = player.crouchingDrawHeight;
                    if (player.dataD <= 0) {
                        player.dataY = Integer.MAX_VALUE;
                        player.dataBU = facing << 2;
                        player.frame = 0;
                        player.frameCount = 1;
                    }
                } else if (moveDelta < 0) {
                    int steps = 0;
                    // The probes sit just past the body edge, at the feet (y - 1) and 15 pixels
                    // lower. Walking 8 pixels toward a wall 3 pixels away moves 3 and drops the
                    // rest.
                    while (0 > player.dataM && (!isSolidTile(playerX - player.left - 1, playerY - 1) || !isSolidTile(playerX - player.left - 1, playerY + 16 - 1))) {
                        playerX--;
                        player.dataM++;
                        steps++;
                    }
                    player.dataM = 0;
                    // The player cannot leave the view on the left.
                    if (playerX < cameraX + player.left) {
                        playerX = cameraX + player.left;
                    }
                    player.dataW = playerX << 16;
                    walkCounter = 0;
                } else if (moveDelta > 0) {
                    int steps = 0;
                    while (0 < player.dataM && (!isSolidTile(playerX + player.right + 1, playerY - 1) || !isSolidTile(playerX + player.right + 1, playerY + 16 - 1))) {
                        playerX++;
                        player.dataM--;
                        steps++;
                    }
                    player.dataM = 0;
                    // Nor on the right.
                    if (playerX >= cameraX + viewWidth - player.right) {
                        playerX = cameraX + viewWidth - player.right;
                    }
                    player.dataW = playerX << 16;
                    walkCounter = 0;
                } else if (inAir == 0 && player.dataD <= 0) {
                    // Standing still shows the standing frame with the animation frozen.
                    player.dataBU = (facing << 2) + (facing << 1) + facing;
                    player.frame = 0;
                    player.dataY = Integer.MAX_VALUE;
                }
                // Starts the 3-frame walk cycle only when the animation was frozen (dataY above
                // frameDelay), so a cycle in progress is not restarted every frame.
                if (!crouching && moveDelta != 0 && inAir == 0 && player.dataD <= 0) {
                    player.dataBU = (facing << 2) + (facing << 1) + facing + 1;
                    if (player.dataY > player.frameDelay) {
                        player.dataY = player.frameDelay;
                        player.frame = 0;
                        player.frameCount = 3;
                    }
                }
                // Once the stage-clear countdown passes 10 and the player is grounded, paint shows
                // the start-sprite pose instead.
                if (endTimer > 10 && inAir == 0) {
                    this.introActive = true;
                }
            } else {
                // Dying: the player lies on the floor in frame 7 * facing + 6, or falls first.
                if (collidesWithTile(player, playerX, playerY)) {
                    player.dataBU = (facing << 2) + (facing << 1) + facing + 6;
                    player.frame = 0;
                    player.dataY = Integer.MAX_VALUE;
                } else {
                    player.dataA += 196608;
                    if (fixedToInt(player.dataA) > 16) {
                        player.dataA = 1048576;
                    }
                    playerY = fixedToInt(player.dataC += player.dataA);
                    if (player.dataA > 0 && collidesWithTile(player, playerX, playerY)) {
                        playerY = fixedToInt(player.dataC);
                    }
                }
                // hurtTimer counts down from -1. At -20, 19 frames later, a life is spent and the
                // current section restarts; with no lives left, the game-over countdown begins.
                if (--player.hurtTimer == -20) {
                    if (lives > 0) {
                        lives--;
                        collectGarbage();
                        resetStage(false);
                        startStageMusic();
                    } else {
                        endTimer = 100;
                    }
                    return;
                }
            }
            // The sword follows the player every frame. Standing, it sits 5 pixels beyond the body
            // edge and 13 up. Crouching, it sits 6 up on the first attack frame and 5 up
            // afterwards, and closer on the right side than on the left.
            if (weapon != null) {
                if (!crouching) {
                    setPosition(weapon, playerX + (player.right + weapon.halfWidth + 5) * (1 - (facing << 1)), playerY + 1 - 14);
                } else if (facing == 0) {
                    if (player.dataD == 1) {
                        setPosition(weapon, playerX + player.right + weapon.halfWidth + 2, playerY - 6);
                    } else {
                        setPosition(weapon, playerX + player.right + weapon.halfWidth + 2, playerY + 1 - 6);
                    }
                } else if (player.dataD == 1) {
                    setPosition(weapon, playerX - player.right - weapon.halfWidth - 6, playerY - 6);
                } else {
                    setPosition(weapon, playerX - player.right - weapon.halfWidth - 6, playerY + 1 - 6);
                }
            }
            // Iterates backwards because removeProjectile moves the last shot into the freed
            // place.
            for (int i = projectileCount - 1; i >= 0; i--) {
                GameStats shot = projectiles[i];
                shot.previousX = shot.dataW;
                shot.previousY = shot.dataC;
                // Lightning (type 12) changes its hit box and base frame every 3 frames, from
                // dataF 3 to 21. It shifts its position so the box follows the bolt drawn from
                // lightningX and lightningY, and it is freed after frame 24.
                if (shot.dataJ == 12) {
                    shot.dataF++;
                    if (shot.dataF == 3) {
                        shot.dataBU = 1;
                        shot.right = 26;
                        shot.left = 26;
                        shot.hitHeight = 48;
                        shot.halfWidth = 26;
                        shot.drawHeight = 48;
                        // Offsets are 16.16 pixels: 1048576 is 16 and 786432 is 12.
                        shot.dataW -= 1048576;
                        shot.dataC += 786432;
                    } else if (shot.dataF == 6) {
                        shot.dataBU = 2;
                        shot.right = 33;
                        shot.left = 33;
                        shot.hitHeight = 80;
                        shot.halfWidth = 33;
                        shot.drawHeight = 80;
                        shot.dataW -= 458752;
                        shot.dataC += 1048576;
                    } else if (shot.dataF == 9) {
                        shot.dataBU = 3;
                        shot.right = 30;
                        shot.left = 30;
                        shot.hitHeight = 112;
                        shot.halfWidth = 30;
                        shot.drawHeight = 112;
                        shot.dataW -= -196608;
                        shot.dataC += 1048576;
                    } else if (shot.dataF == 12) {
                        shot.dataBU = 4;
                        shot.right = 8;
                        shot.left = 8;
                        shot.hitHeight = 24;
                        shot.halfWidth = 8;
                        shot.drawHeight = 24;
                        shot.dataW -= -1835008;
                        shot.dataC -= 2883584;
                    } else if (shot.dataF == 15) {
                        shot.dataBU = 5;
                        shot.right = 12;
                        shot.left = 12;
                        shot.hitHeight = 56;
                        shot.halfWidth = 12;
                        shot.drawHeight = 56;
                        shot.dataW -= 262144;
                        shot.dataC += 1048576;
                    } else if (shot.dataF == 18) {
                        shot.dataBU = 6;
                        shot.right = 20;
                        shot.left = 20;
                        shot.hitHeight = 80;
                        shot.halfWidth = 20;
                        shot.drawHeight = 80;
                        shot.dataW -= 524288;
                        shot.dataC += 786432;
                    } else if (shot.dataF == 21) {
                        shot.dataBU = 7;
                        shot.right = 20;
                        shot.left = 20;
                        shot.hitHeight = 112;
                        shot.halfWidth = 20;
                        shot.drawHeight = 112;
                        shot.dataC += 1048576;
                    }
                    if (shot.dataF > 24) {
                        removeProjectile(shot);
                        continue;
                    }
                } else if (shot.dataJ == 13) {
                    // The spear (type 13) moves by dataM. It widens at frames 2 and 4 and narrows
                    // again at 13 and 14, with dataW shifted by the same 8 and 15 pixels. It is
                    // freed at frame 15, or when its thrower, enemies[ownerIndex], sets dataF to
                    // 20.
                    shot.dataW += shot.dataM;
                    shot.dataF++;
                    if (shot.dataF == 2) {
                        shot.dataBU = 2;
                        shot.left += 8;
                        shot.right += 8;
                        shot.dataW -= 524288;
                    } else if (shot.dataF == 4) {
                        shot.dataBU = 3;
                        shot.left += 15;
                        shot.right += 15;
                        shot.dataW -= 983040;
                    } else if (shot.dataF == 13) {
                        shot.dataBU = 2;
                        shot.left -= 15;
                        shot.right -= 15;
                        shot.dataW += 983040;
                    } else if (shot.dataF == 14) {
                        shot.dataBU = 1;
                        shot.left -= 8;
                        shot.right -= 8;
                        shot.dataW += 524288;
                    }
                    if (shot.dataF == 15 || enemies[shot.ownerIndex].dataF == 20) {
                        removeProjectile(shot);
                        continue;
                    }
                } else if (shot.dataJ == 9) {
                    // The boomerang (type 9) reverses at frame 6 and is freed at frame 11.
                    if (++shot.dataF == 6) {
                        shot.dataM *= -1;
                    } else if (shot.dataF == 11) {
                        removeProjectile(shot);
                        continue;
                    }
                    shot.dataW += shot.dataM;
                } else {
                    shot.dataW += shot.dataM;
                }
                int shotX = fixedToInt(shot.dataW);
                int shotY = fixedToInt(shot.dataC);
                // Shots more than 50 pixels beyond either side of the view are freed.
                if (shotX >= tileOriginX - shot.left - 50 && tileOriginX + viewWidth + shot.right + 50 >= shotX) {
                    // A solid tile at the shot's left edge near its bottom frees it, except for
                    // axes (type 8), which pass through.
                    if (isSolidTile(shotX - shot.left - 1, shotY - 1) && shot.dataJ != 8) {
                        removeProjectile(shot);
                    } else if (player.hurtTimer == 0 && shotY - shot.hitHeight < playerY && playerY - player.hitHeight < shotY && shotX + shot.right > playerX - player.left
                            && playerX + player.right > shotX - shot.left) {
                        // The overlap test passed and the player was not immune, so damage plus
                        // loop is lost.
                        player.life -= shot.damage + loop;
                        this.hudDirty = true;
                        GameCanvas.startSound(7, 1);
                        if (player.life > 0) {
                            // Ordinary shots vibrate briefly, knock the player 16 pixels away and
                            // are freed, except the boomerang, which keeps flying. Boss shots
                            // (types 12, 13, 15) vibrate longer and knock the player 32 pixels
                            // left. Any hit the player survives adds a 9-pixel-per-frame hop and
                            // 10 immune frames.
                            if (shot.dataJ != 13 && shot.dataJ != 15 && shot.dataJ != 12) {
                                GameCanvas.vibrate(100);
                                if (shot.dataJ != 9) {
                                    removeProjectile(shot);
                                    if (playerX <= shotX) {
                                        player.dataM -= 16;
                                    } else {
                                        player.dataM += 16;
                                    }
                                }
                            } else {
                                GameCanvas.vibrate(200);
                                player.dataM -= 32;
                            }
                            player.dataA = -589824;
                            playerY = fixedToInt(player.dataC += player.dataA);
                            player.hurtTimer = 10;
                        } else {
                            // A fatal hit starts dying with a small upward hop, and the standing
                            // sizes are restored.
                            GameCanvas.vibrate(500);
                            player.hurtTimer = -1;
                            player.dataA = -262144;
                            player.dataBU = 4 + (facing << 2) + (facing << 1) + facing;
                            player.frame = 0;
                            player.dataY = Integer.MAX_VALUE;
                            crouching = false;
                            player.dataJ = 2;
                            player.hitHeight = player.standingHitHeight;
                            player.height = player.standingHeight;
                            player.drawHeight = player.standingDrawHeight;
                        }
                    }
                } else {
                    removeProjectile(shot);
                }
            }
            // Enemies act only once playPhase reaches 4, and the loop runs backwards for the same
            // removal reason as for shots.
            for (int i = enemyCount - 1; i >= 0 && playPhase >= 4; i--) {
                GameStats enemy = enemies[i];
                // Enemies more than 160 pixels away on either axis stay frozen unless hurt or
                // dying; 10485760 is 160 in 16.16.
                if (enemy.hurtTimer != 0 || enemy.dataW - player.dataW <= 10485760 && player.dataW - enemy.dataW <= 10485760 && enemy.dataC - player.dataC <= 10485760
                        && player.dataC - enemy.dataC <= 10485760) {
                    enemy.previousX = enemy.dataW;
                    enemy.previousY = enemy.dataC;
                    // A positive hurtTimer only makes the enemy blink; it still acts.
                    if (enemy.hurtTimer > 0) {
                        enemy.hurtTimer--;
                    } else if (enemy.hurtTimer < 0) {
                        // Dying enemies count hurtTimer down. Bosses of type 28 and above vanish
                        // after 20 frames with a flash, 1000 bonus points and the start of the
                        // stage-clear countdown.
                        enemy.hurtTimer--;
                        if (enemy.dataJ >= 28) {
                            if (enemy.hurtTimer < -20) {
                                this.flashScreen = true;
                                removeEnemy(enemy);
                                endTimer = 0;
                                GameCanvas.stopMusic();
                                GameCanvas.startSound(6, 1);
                                // Crossing 30000 grants one extra life: 29500 plus 1000 passes it,
                                // while 30500 plus 1000 does not.
                                if (score < 30000 && score + 1000 >= 30000) {
                                    lives++;
                                }
                                score += 1000;
                                this.hudDirty = true;
                            }
                            continue;
                        }
                        // Other enemies vanish after 5 frames. Mid-bosses (25 to 27) also clear
                        // the shots, advance to the next ordinary section, swap the boss sheets
                        // back for stage sheets and spawn that section's markers.
                        if (enemy.hurtTimer < -5) {
                            if (enemy.dataJ >= 25) {
                                for (int j = projectileCount - 1; j >= 0; j--) {
                                    removeProjectile(projectiles[j]);
                                }
                                removeEnemy(enemy);
                                section++;
                                this.loading = true;
                                canvas.requestRepaint();
                                releaseBossSheets(stage);
                                loadStageSheets(stage);
                                spawnSection();
                                this.loading = false;
                                continue;
                            }
                            removeEnemy(enemy);
                        }
                        continue;
                    }
                    int enemyX = fixedToInt(enemy.dataW);
                    int enemyY = fixedToInt(enemy.dataC);
                    // Type 20 flies on its spawn velocity (2 left and 3 down per frame), hovers
                    // from frame 15 and leaves at 8 pixels per frame leftward from frame 20.
                    if (enemy.dataJ == 20) {
                        if (enemy.dataY < enemy.frameDelay) {
                            enemy.dataY = 0;
                        }
                        if (++enemy.dataF == 15) {
                            enemy.dataA = 0;
                            enemy.dataM = 0;
                        } else if (enemy.dataF == 20) {
                            enemy.dataM = -524288;
                            enemy.dataA = 0;
                        }
                        enemy.dataW += enemy.dataM;
                        enemy.dataC += enemy.dataA;
                    } else if (enemy.dataJ == 23) {
                        // An enemy spawned with a frozen animation starts it on the first frame it
                        // updates, because dataY 0 lets the tick below advance.
                        if (enemy.dataY > enemy.frameDelay) {
                            enemy.dataY = 0;
                        }
                        // Type 23 moves once it is less than 60 pixels right of the player, or
                        // anywhere to its left. It starts falling at 8 per frame, and the -0.75
                        // per frame makes it rise after about 11 frames.
                        if (enemy.dataW - player.dataW < 3932160) {
                            enemy.dataA -= 49152;
                            enemy.dataW += enemy.dataM;
                            enemy.dataC += enemy.dataA;
                        }
                    } else if (enemy.dataJ == 24) {
                        if (enemy.dataY < enemy.frameDelay) {
                            enemy.dataY = 0;
                        }
                        // Type 24 waits until the player is more than 80 pixels to its right. It
                        // then dashes right at 24 pixels per frame, slowing by 1.5 each frame, so
                        // it turns back after 16 frames, and it sinks 1 pixel per frame
                        // throughout. Base 5 shows speeds above 2 rightward, base 1 below -2, and
                        // base 3 in between.
                        if (enemy.dataF == 0) {
                            if (player.dataW - enemy.dataW > 5242880) {
                                enemy.dataF = 1;
                                enemy.dataM = 1572864;
                                enemy.dataA = 65536;
                                enemy.dataBU++;
                                enemy.frameCount = 2;
                            }
                        } else if (enemy.dataF == 1) {
                            enemy.dataM -= 98304;
                            if (enemy.dataM > 131072) {
                                enemy.dataBU = 5;
                            } else if (enemy.dataM < -131072) {
                                enemy.dataBU = 1;
                            } else {
                                enemy.dataBU = 3;
                            }
                            enemy.dataW += enemy.dataM;
                            enemy.dataC += enemy.dataA;
                        }
                    } else if (!collidesWithTile(enemy, enemyX, enemyY)) {
                        // Any enemy without a floor under it falls here, bosses included. Type 21
                        // shows its jump frame and loses horizontal speed when both wall probes
                        // ahead are solid.
                        if (enemy.dataJ == 21) {
                            if (enemy.dataM > 0) {
                                enemy.dataBU = 7;
                            } else if (enemy.dataM < 0) {
                                enemy.dataBU = 3;
                            }
                            enemy.dataY = Integer.MAX_VALUE;
                            enemy.frame = 0;
                            int nextX = fixedToInt(enemy.dataW + enemy.dataM);
                            if (enemy.dataM < 0) {
                                int edgeX = nextX - enemy.left;
                                if (hitsWall(enemy, edgeX, enemyY) && hitsWall(enemy, edgeX, enemyY + 16)) {
                                    enemy.dataM = 0;
                                }
                            } else if (enemy.dataM > 0) {
                                int edgeX = nextX + enemy.right;
                                if (hitsWall(enemy, edgeX, enemyY) && hitsWall(enemy, edgeX, enemyY + 16)) {
                                    enemy.dataM = 0;
                                }
                            }
                        }
                        // Same gravity and cap as for the player.
                        enemy.dataA += 196608;
                        if (fixedToInt(enemy.dataA) > 16) {
                            enemy.dataA = 1048576;
                        }
                        enemy.dataW += enemy.dataM;
                        enemyY = fixedToInt(enemy.dataC += enemy.dataA);
                        if (collidesWithTile(enemy, enemyX, enemyY)) {
                            enemyY = fixedToInt(enemy.dataC);
                            enemy.dataA = 0;
                            // Type 21 lands walking in its jump direction with dataM ±1; its
                            // ground branch then sets the speed to 4 pixels per frame.
                            if (enemy.dataJ == 21) {
                                if (enemy.dataBU == 7) {
                                    enemy.dataBU = 4;
                                    enemy.dataM = 1;
                                } else {
                                    enemy.dataBU = 0;
                                    enemy.dataM = -1;
                                }
                                enemy.dataY = 0;
                                enemy.dataF = 0;
                            }
                        }
                        // Falling below the 8-row map frees the enemy.
                        if (horizontalStage && enemyY > 128 + enemy.height) {
                            removeEnemy(enemy);
                            continue;
                        }
                    } else if (enemy.dataJ >= 28) {
                        if (enemy.dataJ == 28) {
                            // Type 28 patrols: it walks 4 pixels left while dataF is below 19 and
                            // right after that, restarting past 38 or at the map's right edge.
                            // Each standing frame has a 1 in 30 chance to start an attack,
                            // lightning (dataD 1) or a spear charge (dataD 100), with equal odds.
                            if (enemy.dataD <= 0) {
                                enemy.dataF++;
                                if (enemy.dataA == 0 && randomInt(30) == 0) {
                                    if (randomInt(2) == 0) {
                                        enemy.dataD = 1;
                                        enemy.dataY = Integer.MAX_VALUE;
                                        enemy.frame = 0;
                                        enemy.dataBU = 1;
                                    } else {
                                        enemy.dataD = 100;
                                    }
                                } else if (enemy.dataF < 19) {
                                    enemyX -= 4;
                                } else {
                                    if (enemyX >= mapWidthPixels()) {
                                        enemy.dataF = 0;
                                    } else {
                                        enemyX += 4;
                                    }
                                    if (enemy.dataF > 38) {
                                        enemy.dataF = 0;
                                    }
                                }
                                enemy.dataW = enemyX << 16;
                            } else if (enemy.dataD < 100) {
                                // Lightning: at dataD 8 the bolt spawns together with its draw
                                // anchor. At 32, a 1 in 5 roll repeats the attack; otherwise the
                                // patrol resumes at dataF 0 or 20.
                                if (++enemy.dataD == 8 && projectileCount < 5) {
                                    GameStats spawned = allocateEntity();
                                    if (spawned != null) {
                                        projectiles[projectileCount++] = spawned;
                                        initEntity(spawned, 12, 0, 1, 10, 10, 24, Integer.MAX_VALUE, 0, 2);
                                        setPosition(spawned, enemyX - 40, enemyY - 60);
                                        this.lightningX = enemyX - 30;
                                        this.lightningY = enemyY - 107;
                                        spawned.dataA = 0;
                                        spawned.dataM = 0;
                                        enemy.dataBU = 1;
                                        enemy.frameCount = 1;
                                    }
                                } else if (enemy.dataD == 32) {
                                    if (randomInt(5) == 0) {
                                        enemy.dataD = 1;
                                    } else {
                                        enemy.dataD = 0;
                                        enemy.dataY = enemy.frameDelay;
                                        enemy.dataBU = 0;
                                        enemy.frame = 0;
                                        enemy.frameCount = 4;
                                        if (randomInt(2) == 0) {
                                            enemy.dataF = 0;
                                        } else {
                                            enemy.dataF = 20;
                                        }
                                    }
                                }
                            } else {
                                // Charge: the boss backs off right for dataD 101 to 124 and throws
                                // the spear at 125, or gives up if 5 shots already exist. It then
                                // runs left at 8 pixels per frame until within 9 pixels of the
                                // player or until 140. Every exit sets dataF to 20, which frees
                                // the spear.
                                if (++enemy.dataD < 125) {
                                    if (enemyX + 4 < mapWidthPixels()) {
                                        enemyX += 4;
                                    }
                                } else if (enemy.dataD == 125) {
                                    if (projectileCount < 5) {
                                        GameStats spawned = allocateEntity();
                                        if (spawned != null) {
                                            projectiles[projectileCount++] = spawned;
                                            initEntity(spawned, 13, 1, 1, 20, 20, 24, Integer.MAX_VALUE, 0, 2);
                                            setPosition(spawned, enemyX - spawned.left - 10, enemyY - 40);
                                            spawned.dataM = -524288;
                                            // The spear keeps its thrower's index in enemies so it
                                            // can watch that enemy's dataF.
                                            spawned.ownerIndex = i;
                                        }
                                    } else {
                                        enemy.dataD = 0;
                                        enemy.dataF = 20;
                                    }
                                } else if (enemy.dataD < 140) {
                                    if (fixedToInt(player.dataW) + player.right > enemyX - enemy.left - 9) {
                                        enemy.dataD = 0;
                                        enemy.dataF = 20;
                                    } else {
                                        enemyX -= 8;
                                    }
                                } else {
                                    enemy.dataD = 0;
                                    enemy.dataF = 20;
                                }
                                enemy.dataW = enemyX << 16;
                            }
                        } else if (enemy.dataJ == 29) {
                            if (enemy.dataY > enemy.frameDelay) {
                                enemy.dataY = 0;
                            }
                            // Type 29 acts only when its feet are level with or below the
                            // player's. With dataD 0 it patrols, turning at ledges or at random (1
                            // in 10). It attacks when it is left of x 130, moving left and about
                            // to reach the player.
                            if (enemy.dataC >= player.dataC) {
                                if (enemy.dataD == 0) {
                                    enemy.dataBU = 0;
                                    enemy.frameCount = 2;
                                    int reach;
                                    if (enemy.dataM > 0) {
                                        reach = enemy.halfWidth << 16;
                                    } else {
                                        reach = -enemy.halfWidth << 16;
                                    }
                                    enemy.dataW += enemy.dataM;
                                    // The look-ahead probe sits half a width beyond the next
                                    // position. A false result means no floor there, so the boss
                                    // turns; a true result also snaps dataC to that floor.
                                    if (!collidesWithTile(enemy, fixedToInt(enemy.dataW + enemy.dataM + reach), enemyY)) {
                                        enemy.dataM *= -1;
                                    } else if (fixedToInt(enemy.dataW) < 130 && enemy.dataM < 0 && fixedToInt(enemy.dataW + enemy.dataM) - enemy.halfWidth < playerX + player.halfWidth) {
                                        enemy.dataM *= -1;
                                        enemy.dataD = 1;
                                    } else if (randomInt(10) == 0) {
                                        enemy.dataM *= -1;
                                    }
                                } else if (enemy.dataD < 10) {
                                    // Attack: the boss stands for dataD 1 to 9, spawns its fire
                                    // breath (type 15) at 5, then switches to dataD 20.
                                    enemy.dataBU = 1;
                                    enemy.frame = 0;
                                    enemy.frameCount = 1;
                                    enemy.dataD++;
                                    if (enemy.dataD == 5) {
                                        GameStats spawned = allocateEntity();
                                        if (spawned != null && projectileCount < 5) {
                                            projectiles[projectileCount++] = spawned;
                                            initEntity(spawned, 15, 2, 3, 18, 18, 40, 1, 0, 2);
                                            setPosition(spawned, enemyX - 30, enemyY - 10);
                                        }
                                    } else if (enemy.dataD == 10) {
                                        enemy.dataD = 20;
                                    }
                                } else if (enemy.dataD == 20) {
                                    // dataD 20 walks at double speed until the next ledge, then
                                    // turns and patrols again.
                                    enemy.dataBU = 0;
                                    enemy.frameCount = 2;
                                    int reach = enemy.halfWidth << 16;
                                    enemy.dataW += enemy.dataM << 1;
                                    if (!collidesWithTile(enemy, fixedToInt(enemy.dataW + enemy.dataM + reach), enemyY)) {
                                        enemy.dataM *= -1;
                                        enemy.dataD = 0;
                                    }
                                }
                            }
                        } else if (enemy.dataJ == 30) {
                            // Type 30 spends dataD 0 to 7 turning to face the player, hopping at
                            // 4. At 8, 7 rolls in 10 lead to shooting; the rest leap toward the
                            // player (8 across, 24 up per frame) and restart. At 10 it fires at 12
                            // pixels per frame toward the player, and at 16 the cycle restarts.
                            if (enemy.dataD < 8) {
                                if (enemy.dataW > player.dataW) {
                                    enemy.dataBU = 0;
                                } else {
                                    enemy.dataBU = 3;
                                }
                                enemy.dataD++;
                                if (enemy.dataD == 4) {
                                    enemy.dataM = 0;
                                    enemy.dataA = -524288;
                                    enemy.dataC += enemy.dataA;
                                }
                            } else if (enemy.dataD == 8) {
                                if (randomInt(10) > 2) {
                                    enemy.dataD = 9;
                                } else if (enemy.dataW > player.dataW) {
                                    enemy.dataBU = 1;
                                    enemy.dataY = 3;
                                    enemy.dataM = -524288;
                                    enemy.dataA = -1572864;
                                    enemy.dataW += enemy.dataM;
                                    enemy.dataC += enemy.dataA;
                                    enemy.dataD = 0;
                                } else {
                                    enemy.dataBU = 4;
                                    enemy.dataY = 3;
                                    enemy.dataM = 524288;
                                    enemy.dataA = -1572864;
                                    enemy.dataW += enemy.dataM;
                                    enemy.dataC += enemy.dataA;
                                    enemy.dataD = 0;
                                }
                            } else {
                                if (enemy.dataW > player.dataW) {
                                    enemy.dataBU = 0;
                                } else {
                                    enemy.dataBU = 3;
                                }
                                enemy.dataD++;
                                if (enemy.dataD == 10) {
                                    if (enemy.dataW > player.dataW) {
                                        GameStats spawned = allocateEntity();
                                        if (spawned != null && projectileCount < 5) {
                                            projectiles[projectileCount++] = spawned;
                                            initEntity(spawned, 16, 0, 2, 8, 8, 8, 1, 0, 2);
                                            setPosition(spawned, enemyX - 24, enemyY - 20);
                                            spawned.dataM = -786432;
                                            spawned.dataF = 0;
                                        }
                                    } else {
                                        GameStats spawned = allocateEntity();
                                        if (spawned != null && projectileCount < 5) {
                                            projectiles[projectileCount++] = spawned;
                                            initEntity(spawned, 16, 2, 2, 8, 8, 8, 1, 0, 2);
                                            setPosition(spawned, enemyX + 24, enemyY - 20);
                                            spawned.dataM = 786432;
                                            spawned.dataF = 0;
                                        }
                                    }
                                } else if (enemy.dataD == 16) {
                                    enemy.dataD = 0;
                                }
                            }
                        }
                    } else if (enemy.dataJ >= 25) {
                        // Type 25, facing the player, idles until level with or below the player's
                        // feet, within 70 pixels, and the player is standing. It then winds up at
                        // dataF 5, throws an axe at 10 pixels per frame at 6 and resets at 10.
                        // Otherwise each frame has a 1 in 10 chance to walk left and 1 in 10 to
                        // walk right at 4 pixels per frame.
                        if (enemy.dataJ == 25) {
                            if (enemy.dataY > enemy.frameDelay) {
                                enemy.dataY = 0;
                            }
                            if (enemy.dataW > player.dataW) {
                                if (enemy.dataF == 0) {
                                    if (enemy.dataC >= player.dataC) {
                                        if (enemy.dataW - player.dataW <= 4587520 && !crouching) {
                                            enemy.dataM = 0;
                                            enemy.dataF++;
                                        } else {
                                            int roll = randomInt(10);
                                            if (roll == 0) {
                                                enemy.dataM = -262144;
                                            } else if (roll == 1) {
                                                enemy.dataM = 262144;
                                            }
                                        }
                                    }
                                    enemy.dataBU = 0;
                                } else {
                                    enemy.dataF++;
                                    if (enemy.dataF == 5) {
                                        enemy.dataBU = 2;
                                        enemy.frame = 0;
                                    } else if (enemy.dataF == 6) {
                                        GameStats spawned = allocateEntity();
                                        if (spawned != null && projectileCount < 5) {
                                            projectiles[projectileCount++] = spawned;
                                            initEntity(spawned, 8, 0, 4, 8, 8, 8, 1, 0, 1);
                                            setPosition(spawned, enemyX - 16, enemyY - 40);
                                            spawned.dataM = -655360;
                                        }
                                    } else {
                                        enemy.dataBU = 0;
                                        if (enemy.dataF == 10) {
                                            enemy.dataF = 0;
                                        }
                                    }
                                }
                            } else if (enemy.dataF == 0) {
                                if (enemy.dataC >= player.dataC) {
                                    if (player.dataW - enemy.dataW <= 4587520 && !crouching) {
                                        enemy.dataM = 0;
                                        enemy.dataF++;
                                    } else {
                                        int roll = randomInt(10);
                                        if (roll == 0) {
                                            enemy.dataM = -262144;
                                        } else if (roll == 1) {
                                            enemy.dataM = 262144;
                                        }
                                    }
                                }
                                enemy.dataBU = 4;
                            } else {
                                enemy.dataF++;
                                if (enemy.dataF == 5) {
                                    enemy.dataBU = 6;
                                    enemy.frame = 0;
                                } else if (enemy.dataF == 6) {
                                    GameStats spawned = allocateEntity();
                                    if (spawned != null && projectileCount < 5) {
                                        projectiles[projectileCount++] = spawned;
                                        initEntity(spawned, 8, 4, 4, 8, 8, 8, 1, 0, 1);
                                        setPosition(spawned, enemyX + 16, enemyY - 40);
                                        spawned.dataM = 655360;
                                    }
                                } else {
                                    enemy.dataBU = 4;
                                    if (enemy.dataF == 10) {
                                        enemy.dataF = 0;
                                    }
                                }
                            }
                            // Its ledge check probes a full body width ahead.
                            int reach;
                            if (enemy.dataM > 0) {
                                reach = enemy.halfWidth << 1 << 16;
                            } else {
                                reach = -(enemy.halfWidth << 1) << 16;
                            }
                            if (!collidesWithTile(enemy, fixedToInt(enemy.dataW + enemy.dataM + reach), enemyY)) {
                                enemy.dataM *= -1;
                            }
                            enemy.dataW += enemy.dataM;
                        } else if (enemy.dataJ == 26) {
                            if (enemy.dataY > enemy.frameDelay) {
                                enemy.dataY = 0;
                            }
                            // Type 26 throws whenever the player stands, at any distance, and
                            // strolls at random while the player crouches. Its boomerang flies at
                            // 20 pixels per frame, and the cycle resets at 17.
                            if (enemy.dataW > player.dataW) {
                                if (enemy.dataF == 0) {
                                    if (crouching) {
                                        int roll = randomInt(10);
                                        if (roll == 0) {
                                            enemy.dataM = -262144;
                                        } else if (roll == 1) {
                                            enemy.dataM = 262144;
                                        }
                                    } else {
                                        enemy.dataM = 0;
                                        enemy.dataF++;
                                    }
                                    enemy.dataBU = 0;
                                } else {
                                    enemy.dataF++;
                                    if (enemy.dataF == 5) {
                                        enemy.dataBU = 2;
                                        enemy.frame = 0;
                                    } else if (enemy.dataF == 6) {
                                        GameStats spawned = allocateEntity();
                                        if (spawned != null && projectileCount < 5) {
                                            projectiles[projectileCount++] = spawned;
                                            initEntity(spawned, 9, 0, 2, 16, 16, 4, 1, 0, 1);
                                            setPosition(spawned, enemyX - 16, enemyY - 40);
                                            spawned.dataM = -1310720;
                                            spawned.dataF = 0;
                                        }
                                    } else {
                                        enemy.dataBU = 4;
                                        enemy.frame = 0;
                                        if (enemy.dataF == 17) {
                                            enemy.dataF = 0;
                                        }
                                    }
                                }
                            } else if (enemy.dataF == 0) {
                                if (crouching) {
                                    int roll = randomInt(10);
                                    if (roll == 0) {
                                        enemy.dataM = -262144;
                                    } else if (roll == 1) {
                                        enemy.dataM = 262144;
                                    }
                                } else {
                                    enemy.dataM = 0;
                                    enemy.dataF++;
                                }
                                enemy.dataBU = 5;
                            } else {
                                enemy.dataF++;
                                if (enemy.dataF == 5) {
                                    enemy.dataBU = 7;
                                    enemy.frame = 0;
                                } else if (enemy.dataF == 6) {
                                    GameStats spawned = allocateEntity();
                                    if (spawned != null && projectileCount < 5) {
                                        projectiles[projectileCount++] = spawned;
                                        initEntity(spawned, 9, 0, 2, 16, 16, 4, 1, 0, 1);
                                        setPosition(spawned, enemyX + 16, enemyY - 40);
                                        spawned.dataM = 1310720;
                                        spawned.dataF = 0;
                                    }
                                } else {
                                    enemy.dataBU = 5;
                                    enemy.frame = 0;
                                    if (enemy.dataF == 17) {
                                        enemy.dataF = 0;
                                    }
                                }
                            }
                            int reach;
                            if (enemy.dataM > 0) {
                                reach = enemy.halfWidth << 1 << 16;
                            } else {
                                reach = -(enemy.halfWidth << 1) << 16;
                            }
                            if (!collidesWithTile(enemy, fixedToInt(enemy.dataW + enemy.dataM + reach), enemyY)) {
                                enemy.dataM *= -1;
                            }
                            enemy.dataW += enemy.dataM;
                        } else if (enemy.dataJ == 27) {
                            // Type 27 follows the type 30 pattern with a 16-pixel hop, a leap of 8
                            // across and 16 up, and an arrow at 12 pixels per frame at dataD 10,
                            // resetting at 12. A leap leaves dataD at 8, so the roll repeats next
                            // frame.
                            if (enemy.dataD < 8) {
                                if (enemy.dataW > player.dataW) {
                                    enemy.dataBU = 0;
                                } else {
                                    enemy.dataBU = 3;
                                }
                                enemy.dataD++;
                                if (enemy.dataD == 4) {
                                    enemy.dataM = 0;
                                    enemy.dataA = -1048576;
                                    enemy.dataC += enemy.dataA;
                                }
                            } else if (enemy.dataD == 8) {
                                if (randomInt(10) > 2) {
                                    enemy.dataD = 9;
                                } else if (enemy.dataW > player.dataW) {
                                    enemy.dataBU = 2;
                                    enemy.dataM = -524288;
                                    enemy.dataA = -1048576;
                                    enemy.dataW += enemy.dataM;
                                    enemy.dataC += enemy.dataA;
                                } else {
                                    enemy.dataBU = 5;
                                    enemy.dataM = 524288;
                                    enemy.dataA = -1048576;
                                    enemy.dataW += enemy.dataM;
                                    enemy.dataC += enemy.dataA;
                                }
                            } else {
                                enemy.dataD++;
                                if (enemy.dataD == 10) {
                                    if (enemy.dataW > player.dataW) {
                                        enemy.dataBU = 1;
                                        GameStats spawned = allocateEntity();
                                        if (spawned != null && projectileCount < 5) {
                                            projectiles[projectileCount++] = spawned;
                                            initEntity(spawned, 10, 0, 1, 16, 16, 4, Integer.MAX_VALUE, 0, 1);
                                            setPosition(spawned, enemyX - 16, enemyY - 16);
                                            spawned.dataM = -786432;
                                            spawned.dataF = 0;
                                        }
                                    } else {
                                        enemy.dataBU = 4;
                                        GameStats spawned = allocateEntity();
                                        if (spawned != null && projectileCount < 5) {
                                            projectiles[projectileCount++] = spawned;
                                            initEntity(spawned, 10, 1, 1, 16, 16, 4, Integer.MAX_VALUE, 0, 1);
                                            setPosition(spawned, enemyX + 16, enemyY - 16);
                                            spawned.dataM = 786432;
                                            spawned.dataF = 0;
                                        }
                                    }
                                } else if (enemy.dataD == 12) {
                                    enemy.dataD = 0;
                                } else if (enemy.dataW > player.dataW) {
                                    enemy.dataBU = 0;
                                } else {
                                    enemy.dataBU = 3;
                                }
                            }
                        }
                    } else if (enemy.dataJ == 18) {
                        // Type 18 walks back and forth, turning where the full-width look-ahead
                        // finds no floor; base 2 faces right and base 0 faces left.
                        if (enemy.dataY > enemy.frameDelay) {
                            enemy.dataY = 0;
                        }
                        int reach;
                        if (enemy.dataM > 0) {
                            reach = enemy.halfWidth << 1 << 16;
                        } else {
                            reach = -(enemy.halfWidth << 1) << 16;
                        }
                        if (!collidesWithTile(enemy, fixedToInt(enemy.dataW + enemy.dataM + reach), enemyY)) {
                            enemy.dataM *= -1;
                            if (enemy.dataM > 0) {
                                enemy.dataBU = 2;
                            } else {
                                enemy.dataBU = 0;
                            }
                        }
                        enemy.dataW += enemy.dataM;
                    } else if (enemy.dataJ == 21 && enemy.dataF != 10) {
                        // Type 21 walks on the ground at 4 pixels per frame. At a drop ahead it
                        // stops if it is walking toward the player and not falling, and turns
                        // otherwise. Once stopped, a player within 100 pixels draws a jump toward
                        // them, 8 across and 8 up; dataF 10 keeps it out of this branch until it
                        // lands.
                        if (enemy.dataY > enemy.frameDelay) {
                            enemy.dataY = 0;
                        }
                        int reach;
                        if (enemy.dataM > 0) {
                            reach = enemy.halfWidth << 1 << 16;
                        } else {
                            reach = -(enemy.halfWidth << 1) << 16;
                        }
                        if (enemy.dataM > 0) {
                            enemy.dataM = 262144;
                        } else if (enemy.dataM < 0) {
                            enemy.dataM = -262144;
                        }
                        if (!collidesWithTile(enemy, fixedToInt(enemy.dataW + enemy.dataM + reach), enemyY)) {
                            // The product of the two pixel values is negative when the enemy moves
                            // toward the player.
                            if (!isSolidTile(fixedToInt(enemy.dataW + enemy.dataM + reach), enemyY) && fixedToInt(enemy.dataW - player.dataW) * fixedToInt(enemy.dataM) < 0 && enemy.dataA == 0) {
                                enemy.dataM = 0;
                            } else {
                                enemy.dataM = -enemy.dataM;
                            }
                            if (enemy.dataM > 0) {
                                enemy.dataBU = 4;
                            } else if (enemy.dataM < 0) {
                                enemy.dataBU = 0;
                            } else if (enemy.dataW > player.dataW) {
                                enemy.dataBU = 0;
                            } else {
                                enemy.dataBU = 4;
                            }
                        }
                        if (enemy.dataM == 0) {
                            enemy.dataY = Integer.MAX_VALUE;
                            enemy.frame = 0;
                            if (enemy.dataW - player.dataW > -6553600 && enemy.dataW - player.dataW < 6553600) {
                                if (enemy.dataW > player.dataW) {
                                    enemy.dataM = -524288;
                                } else {
                                    enemy.dataM = 524288;
                                }
                                enemy.dataA = -524288;
                                enemy.dataF = 10;
                            }
                        }
                        enemy.dataW += enemy.dataM;
                        enemy.dataC += enemy.dataA;
                    } else if (enemy.dataJ == 22) {
                        if (enemy.dataY > enemy.frameDelay) {
                            enemy.dataY = 0;
                        }
                        // Type 22 walks while dataD is 0 and pauses to throw at steps 10, 20 and
                        // 30 of dataF; at 40 it turns round and throws again. A throw winds up at
                        // dataD 3, sends a knife at 12 pixels per frame at 5, and returns to
                        // walking at 6.
                        if (enemy.dataD == 0) {
                            enemy.dataF++;
                            if (enemy.dataF != 10 && enemy.dataF != 20 && enemy.dataF != 30) {
                                if (enemy.dataF == 40) {
                                    enemy.dataF = 0;
                                    enemy.dataD = 1;
                                    enemy.dataM *= -1;
                                    if (enemy.dataM > 0) {
                                        enemy.dataBU = 4;
                                    } else {
                                        enemy.dataBU = 0;
                                    }
                                } else {
                                    int reach;
                                    if (enemy.dataM > 0) {
                                        reach = enemy.halfWidth << 1 << 16;
                                    } else {
                                        reach = -(enemy.halfWidth << 1) << 16;
                                    }
                                    if (!collidesWithTile(enemy, fixedToInt(enemy.dataW + enemy.dataM + reach), enemyY)) {
                                        enemy.dataM *= -1;
                                        if (enemy.dataM > 0) {
                                            enemy.dataBU = 4;
                                        } else {
                                            enemy.dataBU = 0;
                                        }
                                    }
                                }
                            } else {
                                enemy.dataD = 1;
                            }
                            enemy.dataW += enemy.dataM;
                        } else {
                            enemy.dataD++;
                            if (enemy.dataD == 3) {
                                if (enemy.dataM > 0) {
                                    enemy.dataBU = 6;
                                } else {
                                    enemy.dataBU = 2;
                                }
                            } else if (enemy.dataD == 5) {
                                if (enemy.dataM < 0) {
                                    GameStats spawned = allocateEntity();
                                    if (spawned != null && projectileCount < 5) {
                                        projectiles[projectileCount++] = spawned;
                                        initEntity(spawned, 7, 0, 1, 4, 4, 4, Integer.MAX_VALUE, 0, 1);
                                        setPosition(spawned, enemyX - 16, enemyY - 16);
                                        spawned.dataM = -786432;
                                    }
                                    enemy.dataBU = 0;
                                } else {
                                    GameStats spawned = allocateEntity();
                                    if (spawned != null && projectileCount < 5) {
                                        projectiles[projectileCount++] = spawned;
                                        initEntity(spawned, 7, 1, 1, 4, 4, 4, Integer.MAX_VALUE, 0, 1);
                                        setPosition(spawned, enemyX + 16, enemyY - 16);
                                        spawned.dataM = 786432;
                                    }
                                    enemy.dataBU = 4;
                                }
                            } else if (enemy.dataD == 6) {
                                enemy.dataD = 0;
                            }
                        }
                    }
                    // Contact damage is skipped for type 24 while it dashes right.
                    if (enemy.dataJ != 24 || enemy.dataM < 0) {
                        if (enemyY - enemy.hitHeight < playerY && playerY - player.hitHeight < enemyY && enemyX + enemy.right > playerX - player.left && playerX + player.right > enemyX - enemy.left
                                && player.hurtTimer == 0) {
                            // Same damage rule as for shots; type 28 knocks the player 32 pixels
                            // left, and others knock 16 pixels away.
                            player.life -= enemy.damage + loop;
                            this.hudDirty = true;
                            GameCanvas.startSound(7, 1);
                            GameCanvas.vibrate(200);
                            if (player.life > 0) {
                                player.hurtTimer = 10;
                                if (enemy.dataJ == 28) {
                                    player.dataM -= 32;
                                } else if (playerX <= enemyX) {
                                    player.dataM -= 16;
                                } else {
                                    player.dataM += 16;
                                }
                                player.dataA = -589824;
                                playerY = fixedToInt(player.dataC += player.dataA);
                            } else {
                                // Clamped to 0 so the red life-bar loop draws exactly 15 segments.
                                player.life = 0;
                                player.hurtTimer = -1;
                                player.dataA = -262144;
                                player.dataBU = 4 + (facing << 2) + (facing << 1) + facing;
                                player.frame = 0;
                                player.dataY = Integer.MAX_VALUE;
                                crouching = false;
                                player.dataJ = 2;
                                player.hitHeight = player.standingHitHeight;
                                player.height = player.standingHeight;
                                player.drawHeight = player.standingDrawHeight;
                            }
                        }
                        // The sword hits enemy types 18 and above; a crouching swing's box reaches
                        // 10 pixels lower.
                        if (enemy.dataJ >= 18 && weapon != null) {
                            GameStats sword = weapon;
                            int swordX = fixedToInt(sword.dataW);
                            int swordY = fixedToInt(sword.dataC);
                            int extraHeight = 0;
                            if (crouching) {
                                swordY += 10;
                                extraHeight += 10;
                            }
                            if (enemyY - enemy.hitHeight < swordY && swordY - sword.hitHeight - extraHeight < enemyY && enemyX + enemy.right > swordX - sword.left
                                    && swordX + sword.right > enemyX - enemy.left) {
                                // Each overlapping frame removes the sword's damage and makes the
                                // enemy blink for 3 frames.
                                enemy.life -= sword.damage;
                                enemy.hurtTimer = 3;
                                if (enemy.life <= 0) {
                                    GameCanvas.startSound(9, 1);
                                    // Kill scoring uses the same 30000 extra-life rule; type 18
                                    // gives ENEMY_SCORES[0] = 50.
                                    if (score < 30000 && score + ENEMY_SCORES[enemy.dataJ - 18] >= 30000) {
                                        lives++;
                                    }
                                    score += ENEMY_SCORES[enemy.dataJ - 18];
                                    this.hudDirty = true;
                                    enemy.hurtTimer = -1;
                                    enemy.dataD = 1000;
                                    // An ordinary enemy is hidden behind one flame. A boss freezes
                                    // its animation, cancels all shots and bursts into up to eight
                                    // flames at random spots, with start delays of up to 19
                                    // frames.
                                    if (enemy.dataJ < 28) {
                                        GameStats flame = allocateEntity();
                                        effects[effectCount++] = flame;
                                        initSprite(flame, 17, 0, 4, 16, 16, 32, 1);
                                        setPosition(flame, fixedToInt(enemy.dataW), fixedToInt(enemy.dataC) + (flame.height - enemy.height) / 2);
                                        enemy.hidden = true;
                                    } else if (enemy.dataJ >= 28) {
                                        enemy.dataY = Integer.MAX_VALUE;
                                        for (int j = projectileCount - 1; j >= 0; j--) {
                                            removeProjectile(projectiles[j]);
                                        }
                                        GameStats[] flames = new GameStats[8];
                                        for (int j = 7; j >= 0; j--) {
                                            flames[j] = allocateEntity();
                                            if (flames[j] != null) {
                                                effects[effectCount++] = flames[j];
                                                initSprite(flames[j], 17, 0, 4, 16, 16, 32, 1);
                                                flames[j].frame = -randomInt(20);
                                                int flameX = fixedToInt(enemy.dataW) - enemy.halfWidth + randomInt(enemy.halfWidth << 1);
                                                int flameY = fixedToInt(enemy.dataC) - randomInt(enemy.height);
                                                setPosition(flames[j], flameX, flameY);
                                                flames[j].dataA = 0;
                                                flames[j].dataM = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Camera update. On sideways stages the target leaves more of the view ahead of the
            // player, at a third or two thirds of the width, and the camera moves at most 16
            // pixels per frame. For example, viewWidth 176 gives a lead of 58 facing right and 117
            // facing left; stage 0's final section always uses 58.
            previousCameraX = cameraX;
            previousCameraY = cameraY;
            if (horizontalStage) {
                int lead;
                if (facing != 0 && (stage != 0 || section != 5)) {
                    lead = (viewWidth << 1) / 3;
                } else {
                    lead = viewWidth / 3;
                }
                if (previousCameraX + 16 < playerX - lead) {
                    cameraX = previousCameraX + 16;
                } else if (previousCameraX - 16 > playerX - lead) {
                    cameraX = previousCameraX - 16;
                } else {
                    cameraX = playerX - lead;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
                // Mid-boss sections lock the camera between 5 tiles before the section start and
                // the section end; the final section has only the lower limit.
                if (section != 1 && section != 3) {
                    if (section == 5 && cameraX < (SECTION_BOUNDS[stage][section] - 5 << 4) - viewWidth) {
                        cameraX = (SECTION_BOUNDS[stage][section] - 5 << 4) - viewWidth;
                    }
                } else if (cameraX > (SECTION_BOUNDS[stage][section + 1] << 4) - viewWidth) {
                    cameraX = (SECTION_BOUNDS[stage][section + 1] << 4) - viewWidth;
                } else if (cameraX < SECTION_BOUNDS[stage][section] - 5 << 4) {
                    cameraX = SECTION_BOUNDS[stage][section] - 5 << 4;
                }
                // The map's right edge bounds the camera last.
                if (cameraX > maxCameraX()) {
                    cameraX = maxCameraX();
                }
                // Sideways maps draw rows 0 to 7, and enough columns to cover the view plus one
                // partly shown column.
                tileOriginX = cameraX & ~0xf;
                tileOriginY = 0;
                firstColumn = cameraX >> 4;
                lastColumn = cameraX + viewWidth + 16 - 1 >> 4;
                firstRow = 0;
                lastRow = 8;
            } else {
                // On the vertical stage the camera follows upward movement by at most 8 pixels per
                // frame and snaps down at once, keeping the feet CAMERA_OFFSET_Y below its top.
                if (cameraY > playerY - CAMERA_OFFSET_Y) {
                    cameraY -= 8;
                    if (cameraY < playerY - CAMERA_OFFSET_Y) {
                        cameraY = playerY - CAMERA_OFFSET_Y;
                    }
                } else {
                    cameraY = playerY - CAMERA_OFFSET_Y;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                // Mid-boss sections stop the camera at the arena's top row; other sections are
                // bounded by the map bottom.
                if (section != 1 && section != 3) {
                    if (cameraY > maxCameraY()) {
                        cameraY = maxCameraY();
                    }
                } else if (cameraY < SECTION_BOUNDS[stage][section + 1] << 4) {
                    cameraY = SECTION_BOUNDS[stage][section + 1] << 4;
                }
                tileOriginX = cameraX >> 4 << 4;
                tileOriginY = cameraY & ~0xf;
                firstColumn = cameraX >> 4;
                lastColumn = cameraX + viewWidth + 16 >> 4;
                firstRow = cameraY >> 4;
                lastRow = cameraY + viewHeight + 16 - 1 >> 4;
            }
            canvas.requestRepaint();
            // Animation tick: each live slot counts dataY down, and at 0 it reloads frameDelay and
            // advances the frame. When the frame wraps, sword slots (types 5 and 6) free the
            // weapon, and flames (17) and fire breath (15) free themselves; others loop.
            for (int i = 26; i >= 0; i--) {
                GameStats entity = entities[i];
                if (entity.dataJ != 0 && --entity.dataY <= 0) {
                    entity.dataY = entity.frameDelay;
                    if (++entity.frame >= entity.frameCount) {
                        entity.frame = 0;
                        if (entity.dataJ != 5 && entity.dataJ != 6) {
                            if (entity.dataJ == 17) {
                                removeEffect(entity);
                            } else if (entity.dataJ == 15) {
                                removeProjectile(entity);
                            }
                        } else {
                            removeWeapon(entity);
                        }
                    }
                }
            }
            return;
        }
        if (gameState == 2) {
            // Waits 40 frames or for any key, then calls checkHighscore. Without a new entry it
            // returns to the main menu with back turned off, since no game is left to resume.
            if (++endTimer >= 40 || canvas.anyKeyHeld()) {
                gameState = 3;
                GameCanvas.stopAllSounds();
                if (!checkHighscore(score)) {
                    showMenu(mainMenuItems);
                    showTitle();
                    setOptionEnabled((byte) 1, false);
                }
            }
            return;
        }
    }

    /**
     * Starts with score 0 and 2 spare lives.
     */
    private void newGame() throws Exception {
        score = 0;
        lives = 2;
        resetStage(true);
    }

    /**
     * Frees every pool slot and empties the lists. At the start of a stage it loads the map and
     * the intro; otherwise it shows the retry notice and restarts the current section. The player
     * is placed on a floor, and the section's markers spawn last.
     */
    private void resetStage(boolean startOfStage) throws Exception {
        for (int i = 0; i < 27; i++) {
            entities[i].dataJ = 0;
        }
        effectCount = 0;
        projectileCount = 0;
        enemyCount = 0;
        stageCounter = 0;
        walkCounter = 0;
        jumpTimer = 0;
        facing = 0;
        // -1 stops both the stage-clear and the game-over counts.
        endTimer = -1;
        if (startOfStage) {
            this.respawnTimer = 0;
            loadStage();
            this.introActive = true;
            this.sprites[1].setFrame(0);
            startStageMusic();
        } else {
            this.respawnTimer = 40;
        }
        if (horizontalStage) {
            player = entities[26];
            initEntity(player, 2, 0, 14, 8, 8, 61, 1, 15, 1);
            // Start x is 24 pixels into the section's first column. A matching row needs a solid
            // cell under either foot with a free cell above it; if no row matches, the loop ends
            // with startY 0.
            int startX = SECTION_BOUNDS[stage][section] * 16 + 24;
            int startY = 0;
            // lowest floor tile under the start column
            for (int row = mapHeight - 1; row >= 0; row--) {
                startY = row * 16;
                if (isSolidTile(startX - player.left, startY) && !isSolidTile(startX - player.left, startY - 16)
                        || isSolidTile(startX + player.right, startY) && !isSolidTile(startX + player.right, startY - 16)) {
                    break;
                }
            }
            setPosition(player, startX, startY);
            // The intro light starts a full map height above maxScrollY.
            cameraX = SECTION_BOUNDS[stage][section] * 16;
            this.lightY = this.maxScrollY - this.mapPixelHeight;
            this.lightYFixed = this.lightY << 16;
            this.lightSpeed = 524288;
            this.lightAccel = 0;
        } else {
            player = entities[26];
            initEntity(player, 2, 0, 14, 8, 8, 61, 1, 15, 1);
            // On the vertical stage x is fixed at 88. Starting from the section's boundary row,
            // the feet move down as many as 9 rows until either foot finds a floor.
            int startX = 88;
            int startY = SECTION_BOUNDS[stage][section] * 16;
            int row = startY >> 4;
            for (; row <= (startY >> 4) + 8 && (!isSolidTile(startX - player.left, startY) || isSolidTile(startX - player.left, startY - 16))
                    && (!isSolidTile(startX + player.right, startY) || isSolidTile(startX + player.right, startY - 16)); startY += 16, row++) {
            }
            setPosition(player, startX, startY);
            // The camera is centered across the map.
            cameraX = (this.mapPixelWidth - GameCanvas.viewWidth) / 2;
            cameraY = SECTION_BOUNDS[stage][section] * 16 - CAMERA_OFFSET_Y;
            // The intro light starts 16 pixels above the view top.
            this.lightY = cameraY - 16;
            this.lightYFixed = this.lightY << 16;
            this.lightSpeed = 524288;
            this.lightAccel = 0;
        }
        player.dataY = Integer.MAX_VALUE;
        // Enemies spawn after the player is set up, so allocateEntity cannot hand out slot 26.
        spawnSection();
        this.hudDirty = true;
    }

    /**
     * Loads a stage: the tile sheet and map from /1.pak, the optional background, the stage's
     * enemy sheets, then the intro sprites from /0.pak. The map file holds two ints, width and
     * height, then one byte per cell in column order.
     */
    private void loadStage() throws Exception {
        releaseStageSheets();
        this.background = null;
        this.introState = 0;
        this.introTimer = 0;
        // Play waits on the intro until updateGame raises playPhase.
        playPhase = 0;
        int mapOffset = stage * mapWidth * mapHeight;
        GameCanvas.loadResourceTable("/1.pak");
        this.tiles = new Sprite(new StringBuffer().append("tiles").append(stage).toString()).frames;
        DataInputStream stream = new DataInputStream(GameCanvas.openResource(new StringBuffer().append(stage).append(".map").toString()));
        mapWidth = stream.readInt();
        mapHeight = stream.readInt();
        this.mapPixelWidth = mapWidth * 16;
        this.mapPixelHeight = mapHeight * 16;
        mapData = new byte[mapWidth * mapHeight];
        // Cells arrive column by column but are stored row-major.
        for (int column = 0; column < mapWidth; column++) {
            for (int row = 0; row < mapHeight; row++) {
                int index = row * mapWidth + column;
                mapData[index] = stream.readByte();
                // tiles become 16..31, spawn markers 80 and up
                if (mapData[index] < 0) {
                    // Negative bytes become empty; for example, raw 3 becomes tile 19 and raw 20
                    // becomes marker 84.
                    mapData[index] = 0;
                } else if (mapData[index] >= 16) {
                    mapData[index] = (byte) (mapData[index] - 16 + 80);
                } else {
                    mapData[index] += 16;
                }
            }
        }
        stream.close();
        section = 0;
        // Stages 0 and 2 scroll sideways, and maxScrollY is set only for them.
        if (stage != 0 && stage != 2) {
            horizontalStage = false;
        } else {
            horizontalStage = true;
            this.maxScrollY = this.mapPixelHeight - GameCanvas.viewHeight;
        }
        // A failed load is ignored and leaves background null.
        try {
            this.background = new SpriteFrame(new StringBuffer().append("b").append(stage).append(".png").toString());
        } catch (Exception e) {
        }
        if (this.background != null) {
            if (stage == 1) {
                // One copy more than fits, plus one more when the size does not divide the view,
                // covers the parallax shift. viewWidth 176 with width 64 gives 176 / 64 + 1 = 3,
                // then 4 because 176 % 64 = 48.
                this.backgroundRepeat = GameCanvas.viewHeight / this.background.height + 1;
                if (GameCanvas.viewHeight % this.background.height != 0) {
                    this.backgroundRepeat++;
                }
            } else {
                this.backgroundRepeat = GameCanvas.viewWidth / this.background.width + 1;
                if (GameCanvas.viewWidth % this.background.width != 0) {
                    this.backgroundRepeat++;
                }
            }
        }
        GameCanvas.releaseResources();
        // Enemy sheets come from /1.pak, opened again after the tile pack is released.
        loadStageSheets(stage);
        GameCanvas.loadResourceTable("/0.pak");
        // Clearing the old sprite before building the new one lets its frames be collected first.
        this.sprites[1] = null;
        this.sprites[1] = new Sprite(SPRITE_NAMES[1]);
        this.sprites[4] = new Sprite(SPRITE_NAMES[4]);
        GameCanvas.releaseResources();
    }

    /**
     * Spawns the markers of the current section. Sideways stages scan its columns over rows 0 to
     * 7; the vertical stage scans columns 0 to 7 over its rows, bounds[s+1] up to bounds[s].
     * Entering section 5 also starts the final-boss music.
     */
    private void spawnSection() {
        if (horizontalStage) {
            spawnEnemies(SECTION_BOUNDS[stage][section], SECTION_BOUNDS[stage][section + 1], 0, 8);
        } else {
            spawnEnemies(0, 8, SECTION_BOUNDS[stage][section + 1], SECTION_BOUNDS[stage][section]);
        }
        if (section == 5) {
            if (stage == 0) {
                GameCanvas.playSound(4, 0);
            } else {
                GameCanvas.playSound(5, 0);
            }
        }
    }

    private void spawnEnemies(int fromColumn, int toColumn, int fromRow, int toRow) {
        // Scans column by column. An exhausted pool or a tenth ordinary enemy ends only the
        // current column, so later columns are still tried.
        for (int column = fromColumn; column < toColumn; column++) {
            for (int row = fromRow; row < toRow; row++) {
                byte marker = mapData[row * mapWidth + column];
                if (marker >= 80) {
                    GameStats enemy = allocateEntity();
                    if (enemy == null || marker < 89 && enemyCount >= 9) {
                        break;
                    }
                    enemies[enemyCount++] = enemy;
                    // Markers 80 to 91 map in order to types 18 and 20 to 30; each entry sets
                    // size, hit box, animation delay, life and contact damage. For example, marker
                    // 80 gives type 18 with 2 frames, half-widths 12, hit height 24 and life 2,
                    // walking left at 4 pixels per frame.
                    if (marker == 80) {
                        initEntity(enemy, 18, 0, 2, 12, 12, 24, 1, 2, 1);
                        enemy.dataM = -262144;
                        enemy.dataY = Integer.MAX_VALUE;
                    } else if (marker == 81) {
                        initEntity(enemy, 20, 0, 2, 11, 11, 14, 1, 2, 1);
                        enemy.dataM = -131072;
                        enemy.dataA = 196608;
                        enemy.dataY = Integer.MAX_VALUE;
                    } else if (marker == 82) {
                        initEntity(enemy, 21, 0, 3, 15, 15, 30, 1, 2, 1);
                        enemy.dataA = 0;
                        enemy.dataM = -262144;
                        enemy.dataY = Integer.MAX_VALUE;
                    } else if (marker == 83) {
                        initEntity(enemy, 22, 0, 2, 12, 12, 32, 2, 2, 1);
                        enemy.dataA = 0;
                        enemy.dataM = -262144;
                        enemy.dataY = Integer.MAX_VALUE;
                        enemy.dataD = 0;
                    } else if (marker == 84) {
                        initEntity(enemy, 23, 0, 2, 13, 13, 40, 1, 1, 1);
                        enemy.dataA = 524288;
                        enemy.dataM = -393216;
                        enemy.dataY = Integer.MAX_VALUE;
                    } else if (marker == 85) {
                        initEntity(enemy, 24, 4, 1, 13, 13, 20, 1, 1, 1);
                        enemy.dataM = 0;
                        enemy.dataA = 0;
                        enemy.dataY = Integer.MAX_VALUE;
                        enemy.dataD = 0;
                    } else if (marker == 86) {
                        initEntity(enemy, 25, 0, 2, 18, 18, 48, 1, 12, 1);
                        enemy.dataM = 0;
                        enemy.dataA = 0;
                        enemy.dataY = Integer.MAX_VALUE;
                    } else if (marker == 87) {
                        initEntity(enemy, 26, 0, 2, 16, 16, 48, 1, 9, 1);
                        enemy.dataM = 0;
                        enemy.dataA = 0;
                        enemy.dataY = Integer.MAX_VALUE;
                    } else if (marker == 88) {
                        initEntity(enemy, 27, 0, 1, 16, 16, 40, Integer.MAX_VALUE, 15, 1);
                        enemy.dataM = 0;
                        enemy.dataA = 0;
                        enemy.dataY = Integer.MAX_VALUE;
                    } else if (marker == 89) {
                        initEntity(enemy, 28, 0, 4, 30, 30, 100, 2, 30, 2);
                        enemy.dataY = enemy.frameDelay;
                        enemy.dataD = 0;
                    } else if (marker == 90) {
                        initEntity(enemy, 29, 0, 2, 32, 32, 40, 1, 30, 2);
                        enemy.dataA = 0;
                        enemy.dataM = -262144;
                        enemy.dataY = Integer.MAX_VALUE;
                        enemy.dataD = 0;
                        // The next column is skipped, so no marker there is read.
                        column++;
                    } else {
                        // Any other marker frees the slot that was just listed.
                        if (marker != 91) {
                            removeEnemy(enemy);
                            continue;
                        }
                        initEntity(enemy, 30, 0, 1, 32, 32, 64, Integer.MAX_VALUE, 36, 2);
                        enemy.dataM = 0;
                        enemy.dataA = 0;
                    }
                    // Walkers stand on the bottom of the marker's cell; types 20, 23 and 24 start
                    // at its top.
                    if (enemy.dataJ != 20 && enemy.dataJ != 24 && enemy.dataJ != 23) {
                        setPosition(enemy, column * 16 + 8, (row + 1) * 16);
                    } else {
                        setPosition(enemy, column * 16 + 8, row * 16);
                    }
                }
            }
        }
    }

    /**
     * Returns the lowest free slot with motion and animation state cleared, or null when all 27
     * are in use. The slot stays free until the caller sets dataJ, for example through initSprite.
     */
    private GameStats allocateEntity() {
        for (int i = 0; i < entities.length; i++) {
            GameStats entity = entities[i];
            if (entity.dataJ == 0) {
                entity.frame = 0;
                entity.hurtTimer = 0;
                entity.dataA = 0;
                entity.dataM = 0;
                entity.ignoresTiles = false;
                return entity;
            }
        }
        return null;
    }

    private boolean isSolidTile(int x, int y) {
        // Converts pixels to cells by shifting by 4, so (40, 33) is column 2, row 2. Cells outside
        // the map count as empty.
        int column = x >> 4;
        if (column >= 0 && column < mapWidth) {
            int row = y >> 4;
            if (row >= 0 && row < mapHeight) {
                // Values 16 to 47 are solid, so spawn markers at 80 and above never block.
                return 16 <= mapData[row * mapWidth + column] && mapData[row * mapWidth + column] < 48;
            }
            return false;
        }
        return false;
    }

    /**
     * True when either side edge of the entity, at x minus left or x plus right, is inside a solid
     * cell at height y.
     */
    private boolean hitsWall(GameStats entity, int x, int y) {
        return isSolidTile(x - entity.left, y) || isSolidTile(x + entity.right, y);
    }

    // lands the entity on a floor tile it has just entered from above
    private boolean collidesWithTile(GameStats entity, int x, int y) {
        // Also holds for entities standing still: feet resting on a tile top have free space one
        // pixel above their previous position. On a hit, dataC snaps to the cell's top (y 70 gives
        // 64), even when x is only a look-ahead probe.
        if (entity.ignoresTiles) {
            return false;
        }
        int previousY = fixedToInt(entity.previousY);
        if (isSolidTile(x - entity.left, y) && !isSolidTile(x - entity.left, previousY - 1) || isSolidTile(x + entity.right, y) && !isSolidTile(x + entity.right, previousY - 1)) {
            entity.dataC = y - y % 16 << 16;
            return true;
        }
        return false;
    }

    /**
     * Swap-remove: the last enemy fills the hole and the count drops, so order changes, and
     * clearing dataJ returns the slot to the pool. An entity that is not listed is ignored.
     */
    private void removeEnemy(GameStats entity) {
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] == entity) {
                enemies[i].dataJ = 0;
                enemies[i] = enemies[--enemyCount];
                enemies[enemyCount] = null;
                return;
            }
        }
    }

    /**
     * Frees whatever weapon refers to and then clears weapon.
     */
    private void removeWeapon(GameStats entity) {
        weapon.dataJ = 0;
        weapon = null;
    }

    /**
     * Same swap-remove as removeEnemy, applied to shots.
     */
    private void removeProjectile(GameStats entity) {
        for (int i = 0; i < projectileCount; i++) {
            if (projectiles[i] == entity) {
                projectiles[i].dataJ = 0;
                projectiles[i] = projectiles[--projectileCount];
                projectiles[projectileCount] = null;
                return;
            }
        }
    }

    /**
     * Same swap-remove, applied to flame effects.
     */
    private void removeEffect(GameStats entity) {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i] == entity) {
                effects[i].dataJ = 0;
                effects[i] = effects[--effectCount];
                effects[effectCount] = null;
                return;
            }
        }
    }

    /**
     * Plays music id 1 + stage outside the final section, id 4 for stage 0's final boss, and id 5
     * for the other final bosses.
     */
    public void startStageMusic() {
        if (section == 5) {
            if (stage == 0) {
                GameCanvas.playSound(4, 0);
            } else {
                GameCanvas.playSound(5, 0);
            }
        } else {
            GameCanvas.playSound(1 + stage, 0);
        }
    }

    /**
     * Both helpers only ask the VM to collect garbage; callers use them between dropping and
     * loading resources.
     */
    private void collectGarbage() {
        System.gc();
    }

    private void freeMemory() {
        System.gc();
    }

    /**
     * Drops every enemy and boss sheet of every stage, keeping the common sheets.
     */
    public void releaseStageSheets() {
        for (int i = 0; i < STAGE_SPRITES.length; i++) {
            for (int j = 0; j < STAGE_SPRITES[i].length; j++) {
                this.sprites[STAGE_SPRITES[i][j]] = null;
            }
        }
        for (int i = 0; i < BOSS_SPRITES.length; i++) {
            for (int j = 0; j < BOSS_SPRITES[i].length; j++) {
                this.sprites[BOSS_SPRITES[i][j]] = null;
            }
        }
        for (int i = 0; i < FINAL_BOSS_SPRITES.length; i++) {
            for (int j = 0; j < FINAL_BOSS_SPRITES[i].length; j++) {
                this.sprites[FINAL_BOSS_SPRITES[i][j]] = null;
            }
        }
    }

    /**
     * /1.pak supplies stage enemies, /3.pak mid-bosses and /2.pak final bosses; each loader opens
     * its pack, builds the listed sheets and calls releaseResources.
     */
    public void loadStageSheets(int stageIndex) throws Exception {
        GameCanvas.loadResourceTable("/1.pak");
        for (int i = 0; i < STAGE_SPRITES[stageIndex].length; i++) {
            int sprite = STAGE_SPRITES[stageIndex][i];
            this.sprites[sprite] = new Sprite(SPRITE_NAMES[sprite]);
        }
        GameCanvas.releaseResources();
    }

    /**
     * Frees the current stage's mid-boss sheets before the stage sheets are reloaded.
     */
    private void releaseBossSheets(int stageIndex) {
        for (int i = 0; i < BOSS_SPRITES[stageIndex].length; i++) {
            int sprite = BOSS_SPRITES[stageIndex][i];
            this.sprites[sprite] = null;
        }
        System.gc();
    }

    private void loadBossSheets(int stageIndex) throws Exception {
        GameCanvas.loadResourceTable("/3.pak");
        for (int i = 0; i < BOSS_SPRITES[stageIndex].length; i++) {
            int sprite = BOSS_SPRITES[stageIndex][i];
            this.sprites[sprite] = new Sprite(SPRITE_NAMES[sprite]);
        }
        GameCanvas.releaseResources();
    }

    private void loadFinalBossSheets(int stageIndex) throws Exception {
        GameCanvas.loadResourceTable("/2.pak");
        for (int i = 0; i < FINAL_BOSS_SPRITES[stageIndex].length; i++) {
            int sprite = FINAL_BOSS_SPRITES[stageIndex][i];
            this.sprites[sprite] = new Sprite(SPRITE_NAMES[sprite]);
        }
        GameCanvas.releaseResources();
    }

    /**
     * Acts on a menu choice, where action 0 is confirm and 1 is back. Text screens are handled
     * first by textMenuId, then the main menu by matching the item text against MAIN_MENU_LABELS,
     * then the settings list.
     */
    public void handleMenuAction(int index, String item, byte action) throws Exception {
        if (this.menuMode == 1) {
            if (this.textMenuId == 1 || this.textMenuId == 7) {
                // Confirming the upload question shows the waiting notice (id 6) and submits the
                // newest local entry as request type 1; back shows the local table.
                if (action == 0) {
                    this.uploadMode = 1;
                    showTextMenu(6, GameCanvas.getText(31), GameCanvas.getText(34));
                    showTitle();
                    try {
                        prepareUpload(this.uploadUrl, 1, this.gameCode, this.portalCode, this.scoreNames[0][this.scoreRank], "default",
                                new StringBuffer().append("").append(this.scoreValues[0][this.scoreRank]).toString());
                    } catch (Exception e) {
                    }
                } else if (action == 1) {
                    this.uploadMode = 0;
                    showScoreBoard((byte) 0);
                }
                return;
            }
            // Either key on the waiting notice brings the upload question back as id 7.
            if (this.textMenuId == 6) {
                showTextMenu(7, GameCanvas.getText(31), GameCanvas.getText(32));
                setOptionEnabled((byte) 0, true);
                setOptionEnabled((byte) 1, true);
                showTitle();
                return;
            }
            // Either key on the empty-name error reopens the name form.
            if (this.textMenuId == 2) {
                canvas.showScreen(this.nameForm);
                return;
            }
        }
        if (action == 0) {
            if (this.menuMode == 0) {
                if (this.menuItems == mainMenuItems) {
                    // Start: the title images are dropped, and startingGame makes paintMenu show
                    // the loading text while newGame loads stage 0; the menu closes afterwards.
                    if (item.equals(MAIN_MENU_LABELS[0])) {
                        GameCanvas.stopMusic();
                        logo = null;
                        titleImage = null;
                        titleTile = null;
                        this.startingGame = true;
                        canvas.requestRepaint();
                        stage = 0;
                        loop = 0;
                        newGame();
                        collectGarbage();
                        gameState = 1;
                        this.startingGame = false;
                        this.menuVisible = false;
                        return;
                    }
                    if (item.equals(MAIN_MENU_LABELS[1])) {
                        setUploadMode((byte) 0);
                    } else if (item.equals(MAIN_MENU_LABELS[2])) {
                        setUploadMode((byte) 1);
                    } else if (item.equals(MAIN_MENU_LABELS[3])) {
                        // Settings: every row becomes a toggle that mirrors
                        // GameCanvas.settingFlags.
                        showMenu(GameCanvas.settingLabels);
                        for (int i = 0; i < GameCanvas.settingLabels.length; i++) {
                            this.itemIsToggle[i] = true;
                            this.itemToggleState[i] = GameCanvas.settingFlags[i];
                        }
                        setOptionEnabled((byte) 1, true);
                    } else if (item.equals(MAIN_MENU_LABELS[4])) {
                        showTextMenu(0, item, GameCanvas.getText(16));
                    } else if (item.equals(MAIN_MENU_LABELS[5])) {
                        // The sixth entry shows text 17 followed by text 18 or 19, chosen by the
                        // parsed version value.
                        String intro = GameCanvas.getText(17);
                        String text;
                        if (this.vodafoneVersion == 1) {
                            text = intro + GameCanvas.getText(18);
                        } else {
                            text = intro + GameCanvas.getText(19);
                        }
                        showTextMenu(0, item, text);
                    } else if (item.equals(MAIN_MENU_LABELS[6])) {
                        canvas.stopRunning();
                    }
                } else if (this.menuItems == GameCanvas.settingLabels) {
                    // Toggling marks the settings for saving. Setting 0 controls sound: turning it
                    // off stops all sounds, and turning it on restarts the stage or title music.
                    this.settingsChanged = true;
                    if (this.itemIsToggle[index]) {
                        this.itemToggleState[index] = !this.itemToggleState[index];
                        GameCanvas.settingFlags[index] = this.itemToggleState[index];
                        if (index == 0) {
                            if (!this.itemToggleState[0]) {
                                GameCanvas.stopAllSounds();
                            } else if (gameState == 1) {
                                startStageMusic();
                            } else {
                                GameCanvas.playSound(0, 0);
                            }
                        }
                    }
                }
            }
        } else if (action == 1) {
            // Back from the main menu resumes play; the stage background is reloaded because
            // showMenu may have dropped it.
            if (this.menuItems == mainMenuItems) {
                titleImage = null;
                titleTile = null;
                try {
                    this.background = new SpriteFrame("b" + stage + ".png");
                } catch (Exception e) {
                }
                this.menuVisible = false;
                this.hudDirty = true;
            } else if (this.menuMode == 1 && this.textMenuId == 0 || this.menuItems == GameCanvas.settingLabels) {
                // Leaving settings saves the three flags as bits of one byte, and only when
                // something changed.
                if (this.menuItems == GameCanvas.settingLabels && this.settingsChanged) {
                    try {
                        byte[] data = {0};
                        for (int i = 0; i < 3; i++) {
                            if (GameCanvas.settingFlags[i]) {
                                data[0] |= 1 << i;
                            }
                        }
                        GameCanvas.saveRecord("settings", data);
                    } catch (Exception e) {
                    }
                    this.settingsChanged = false;
                }
                // Returns to the main menu; back stays available while a game is in progress.
                showMenu(mainMenuItems);
                if (gameState == 1) {
                    setOptionEnabled((byte) 1, true);
                }
            }
        }
    }

    /**
     * Opens the menu layer and clears pending keys, so the key that led here does not act on the
     * menu.
     */
    public void showTitle() {
        this.menuVisible = true;
        canvas.clearKeys();
    }

    /**
     * Loads the title graphics once, using the back icon's presence to tell whether they were
     * already loaded.
     */
    public static void loadTitleAssets() throws Exception {
        if (backIcon == null) {
            titleTile = new SpriteFrame("title_tile.png");
            pointer = new Sprite("pointer");
            backIcon = new SpriteFrame("back.png");
            confirmIcon = new SpriteFrame("confirm.png");
            logo = new SpriteFrame("logo.png");
            titleImage = new SpriteFrame("title.png");
        }
    }

    public void setOptionEnabled(byte option, boolean enabled) {
        this.softKeys[option] = enabled;
    }

    /**
     * Lays out a list menu in the area from below the title down to two text lines above the
     * bottom. Example: a canvas 208 high with a title 60 high gives menuTop 64, and line height 15
     * gives an area of 114. Row spacing 14 and alt line height 16 make the divisor 18, so 6 rows,
     * made 5; the gap is (114 - 70) / 6 = 7 and the row height 21.
     */
    public void showMenu(String[] items) throws Exception {
        // Reopening the menu during play reloads the title images and drops the stage background,
        // which back reloads.
        if (titleImage == null) {
            this.background = null;
            titleImage = new SpriteFrame("title.png");
            titleTile = new SpriteFrame("title_tile.png");
        }
        menuTop = titleImage.height + 4;
        this.menuMode = 0;
        this.menuItems = items;
        this.menuAreaHeight = GameCanvas.canvasHeight - menuTop - GameCanvas.lineHeight * 2;
        this.visibleRows = this.menuAreaHeight / (GameCanvas.rowSpacing + (GameCanvas.altLineHeight - GameCanvas.rowSpacing) * 2);
        if (this.visibleRows % 2 == 0) {
            this.visibleRows--;
        }
        if (this.visibleRows <= 0) {
            this.visibleRows = 1;
        }
        this.rowGap = (this.menuAreaHeight - GameCanvas.rowSpacing * this.visibleRows) / (this.visibleRows + 1);
        this.rowHeight = GameCanvas.rowSpacing + this.rowGap;
        // More than 5 rows are cut to 5, and the block is centered by moving menuTop down.
        if (this.visibleRows > 5) {
            menuTop += (this.visibleRows - 5) / 2 * this.rowHeight;
            this.menuAreaHeight = this.rowGap + this.rowHeight * 5;
            this.visibleRows = 5;
        }
        if (this.menuItems.length <= this.visibleRows) {
            this.menuFits = true;
        } else {
            this.menuFits = false;
        }
        this.softKeys[0] = true;
        this.softKeys[1] = false;
        this.itemIsToggle = new boolean[this.menuItems.length];
        this.itemToggleState = new boolean[this.menuItems.length];
        this.selectedIndex = 0;
        this.fadeStep = 4;
        this.fullRedraw = true;
        // During the logo phase the phase is left alone; otherwise the fade-in restarts.
        if (this.menuPhase != 2) {
            this.menuPhase = 0;
        }
    }

    /**
     * Shows wrapped text with only back enabled; the text scrolls line by line, and selectedIndex
     * is the top visible line.
     */
    public void showTextMenu(int id, String title, String text) {
        try {
            if (titleImage == null) {
                this.background = null;
                titleImage = new SpriteFrame("title.png");
                titleTile = new SpriteFrame("title_tile.png");
            }
        } catch (Exception e) {
        }
        menuTop = titleImage.height + 4;
        this.textMenuId = id;
        this.menuTitle = title;
        this.menuItems = wrapText(text, GameCanvas.canvasWidth - 16, this.menuFont);
        this.menuAreaHeight = GameCanvas.canvasHeight - menuTop - backIcon.height - 1;
        this.visibleRows = this.menuAreaHeight / GameCanvas.altLineHeight;
        // The gap is computed from the row count before it is capped at the line count.
        this.rowGap = (this.menuAreaHeight - GameCanvas.rowSpacing * this.visibleRows) / (this.visibleRows + 1);
        if (this.visibleRows > this.menuItems.length) {
            this.visibleRows = this.menuItems.length;
        }
        this.rowHeight = GameCanvas.rowSpacing + this.rowGap;
        this.selectedIndex = 0;
        this.menuMode = 1;
        this.menuFits = false;
        this.softKeys[0] = false;
        this.softKeys[1] = true;
        this.fadeStep = 4;
        this.fullRedraw = true;
        this.menuPhase = 0;
    }

    /**
     * Steps the menu once per call: clock, title scroll, logo timeout, fade-in, then easing of the
     * pointer and scroll offsets. Keys are read only once both offsets are back at 0, so a held
     * key repeats at the animation's pace.
     */
    public void updateMenu() throws Exception {
        // Does nothing while another screen, such as the name form, is shown.
        if (!canvas.isShown()) {
            return;
        }
        this.menuClock += 50;
        if (titleImage != null) {
            this.titleScroll += 2;
            if (this.titleScroll >= titleTile.width) {
                this.titleScroll = 0;
            }
        }
        if (this.menuPhase == 2) {
            // menuClock grows by 50 per call, so the logo stays for 30 calls.
            if (this.menuClock - this.logoStartTime >= 1500) {
                this.menuPhase = 0;
                logo = null;
                this.fullRedraw = true;
                GameCanvas.playSound(0, 0);
            }
        } else if (this.menuPhase == 0) {
            this.fadeStep--;
            if (this.fadeStep <= 0) {
                this.menuPhase = 1;
            }
            this.fullRedraw = true;
        } else {
            if (this.pointerOffset < 0) {
                this.pointerOffset += 6;
                if (this.pointerOffset > 0) {
                    this.pointerOffset = 0;
                }
                this.menuDirty = true;
            } else if (this.pointerOffset > 0) {
                this.pointerOffset -= 6;
                if (this.pointerOffset < 0) {
                    this.pointerOffset = 0;
                }
                this.menuDirty = true;
            }
            if (this.scrollOffset < 0) {
                this.scrollOffset += 3;
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
                this.menuDirty = true;
            } else if (this.scrollOffset > 0) {
                this.scrollOffset -= 3;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                this.menuDirty = true;
            } else if (canvas.hasKey(2)) {
                if (this.menuMode == 1) {
                    // Text mode scrolls only while more lines lie below the visible block.
                    if (this.selectedIndex + this.visibleRows < this.menuItems.length) {
                        this.scrollOffset = this.rowHeight;
                        this.selectedIndex++;
                    }
                } else {
                    // List mode wraps around at both ends. A list that fits releases the key, so
                    // each press moves one item. A scrolling list slides by one row and moves the
                    // pointer by half the width difference of the two items.
                    int previous = this.selectedIndex;
                    this.selectedIndex++;
                    if (this.selectedIndex >= this.menuItems.length) {
                        this.selectedIndex -= this.menuItems.length;
                    }
                    if (this.menuFits) {
                        canvas.releaseKey(2);
                    } else {
                        this.scrollOffset = this.rowHeight;
                        int previousWidth = this.menuFont.stringWidth(this.menuItems[previous]);
                        this.pointerOffset = this.menuFont.stringWidth(this.menuItems[this.selectedIndex]) - previousWidth >> 1;
                    }
                }
                this.menuDirty = true;
            } else if (canvas.hasKey(1)) {
                if (this.menuMode == 1) {
                    if (this.selectedIndex > 0) {
                        this.scrollOffset = -this.rowHeight;
                        this.selectedIndex--;
                    }
                } else {
                    int previous = this.selectedIndex;
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex += this.menuItems.length;
                    }
                    if (this.menuFits) {
                        canvas.releaseKey(1);
                    } else {
                        this.scrollOffset = -this.rowHeight;
                        int previousWidth = this.menuFont.stringWidth(this.menuItems[previous]);
                        this.pointerOffset = this.menuFont.stringWidth(this.menuItems[this.selectedIndex]) - previousWidth >> 1;
                    }
                }
                this.menuDirty = true;
            } else {
                // Confirm is key bit 16 or 1024 and back is key bit 2048; keys are cleared so one
                // press acts once.
                if (canvas.hasKey(16) || canvas.hasKey(1024)) {
                    if (this.softKeys[0] && this.inputEnabled) {
                        handleMenuAction(this.selectedIndex, this.menuItems[this.selectedIndex], (byte) 0);
                    }
                    canvas.clearKeys();
                    this.menuDirty = true;
                    return;
                }
                if (canvas.hasKey(2048)) {
                    if (this.softKeys[1] && this.inputEnabled) {
                        handleMenuAction(this.selectedIndex, null, (byte) 1);
                    }
                    canvas.clearKeys();
                    this.menuDirty = true;
                    return;
                }
            }
        }
        canvas.requestRepaint();
    }

    /**
     * Draws the menu layer, repainting only the title strip unless a full redraw or a menu change
     * is pending. While a game is starting it shows only the loading text.
     */
    public void paintMenu(Graphics graphics) {
        if (this.startingGame) {
            graphics.setFont(this.hudFont);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            String text = GameCanvas.getText(41);
            int textY = (GameCanvas.canvasHeight - GameCanvas.lineHeight) / 2;
            GameCanvas.drawHighlightText(graphics, text, GameCanvas.centerX, textY, 17, 0);
            return;
        }
        graphics.setColor(0);
        if (this.fullRedraw) {
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        } else {
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, menuTop);
        }
        if (this.menuPhase == 2) {
            int logoX = GameCanvas.centerX - logo.width / 2;
            int logoY = GameCanvas.centerY - logo.height / 2;
            logo.draw(graphics, logoX, logoY);
            return;
        }
        if (titleImage != null) {
            int titleX = (GameCanvas.viewWidth - titleImage.width) / 2;
            int titleY = 2;
            // The strip tiles scroll behind the clipped title area; starting one tile width to the
            // left and drawing two extra tiles covers the shift.
            int tileCount = titleImage.width / titleTile.width + 2;
            int tileRows = titleImage.height / titleTile.height + 1;
            graphics.setClip(titleX, titleY, titleImage.width, titleImage.height);
            int tileX = titleX + this.titleScroll - titleTile.width;
            int tileY = titleY + 9;
            for (int i = 0; i < tileCount; i++) {
                titleTile.draw(graphics, tileX, tileY);
                tileX += titleTile.width;
            }
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            titleImage.draw(graphics, (GameCanvas.viewWidth - titleImage.width) / 2, 2);
        }
        if (!this.fullRedraw && !this.menuDirty) {
            return;
        }
        graphics.setColor(0);
        if (!this.fullRedraw) {
            graphics.fillRect(0, menuTop, GameCanvas.canvasWidth, this.menuAreaHeight);
        }
        graphics.setFont(this.menuFont);
        graphics.setClip(0, menuTop, GameCanvas.canvasWidth, this.menuAreaHeight);
        // Lists center the selection by starting visibleRows / 2 above it; text starts at
        // selectedIndex.
        int first = 0;
        if (this.menuMode == 0) {
            if (!this.menuFits) {
                first = this.selectedIndex - this.visibleRows / 2;
            }
        } else {
            first = this.selectedIndex;
        }
        int rowY = menuTop + this.rowGap;
        int rows = this.visibleRows;
        if (rows > this.menuItems.length) {
            rows = this.menuItems.length;
        }
        // During a scroll one extra row is drawn on the side coming into view; a positive offset
        // (moving forward) draws from one row above.
        if (this.scrollOffset < 0) {
            rows++;
        } else if (this.scrollOffset > 0) {
            rowY -= this.rowHeight;
            first--;
            rows++;
        }
        for (int row = 0; row < rows; row++) {
            int offset = this.scrollOffset;
            int index = row + first;
            // Indices wrap by one list length, and anything still out of range ends the loop.
            if (index < 0) {
                index += this.menuItems.length;
            } else if (index >= this.menuItems.length) {
                index -= this.menuItems.length;
            }
            if (index >= this.menuItems.length) {
                break;
            }
            drawMenuItem(graphics, this.menuItems[index], GameCanvas.canvasWidth / 2, rowY + offset, index);
            if (this.menuMode == 0 && index == this.selectedIndex) {
                int textWidth = this.menuFont.stringWidth(this.menuItems[index]);
                // Toggle rows widen the pointer spacing by the width of the suffix.
                if (this.itemIsToggle[row]) {
                    textWidth += this.menuFont.stringWidth(GameCanvas.getText(21));
                }
                int pointerY = rowY + (this.menuFont.getBaselinePosition() - pointer.getFrameHeight()) / 2;
                // Two pointer frames bracket the item on both sides, sliding inward by
                // pointerOffset.
                pointer.drawFrame(graphics, 0, (GameCanvas.canvasWidth - textWidth) / 2 - (pointer.getFrameWidth() << 1) + this.pointerOffset, pointerY);
                pointer.drawFrame(graphics, 1, (GameCanvas.canvasWidth + textWidth) / 2 + pointer.getFrameWidth() - this.pointerOffset, pointerY);
            }
            rowY += this.rowHeight;
        }
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        // Text mode shows arrow frames 2 and 3 when more text lies above or below.
        if (this.menuMode == 1) {
            int arrowX = GameCanvas.viewWidth - pointer.getFrameWidth() - 2;
            if (this.selectedIndex > 0) {
                pointer.drawFrame(graphics, 2, arrowX, menuTop + pointer.getFrameHeight());
            }
            if (this.selectedIndex + this.visibleRows < this.menuItems.length) {
                pointer.drawFrame(graphics, 3, arrowX, menuTop + this.menuAreaHeight - pointer.getFrameHeight() - pointer.getFrameHeight());
            }
        } else if (this.fullRedraw && this.menuMode == 0) {
            graphics.setFont(this.hudFont);
            // Two hint lines at the bottom, faded in with fadeStep.
            GameCanvas.drawHighlightText(graphics, GameCanvas.getText(22), GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight - GameCanvas.altLineHeight * 2, 17, this.fadeStep);
            GameCanvas.drawHighlightText(graphics, GameCanvas.getText(23), GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight - GameCanvas.altLineHeight, 17, this.fadeStep);
        }
        if (this.fullRedraw) {
            if (this.softKeys[0]) {
                confirmIcon.draw(graphics, 1, GameCanvas.canvasHeight - confirmIcon.height - 1);
            }
            if (this.softKeys[1]) {
                backIcon.draw(graphics, GameCanvas.canvasWidth - backIcon.width - 1, GameCanvas.canvasHeight - backIcon.height - 2);
            }
        }
        // Both flags are cleared, so the next call redraws only the title strip.
        this.menuDirty = false;
        this.fullRedraw = false;
    }

    /**
     * Rows partly outside the area fade by half their overhang and are skipped beyond fade 5: a
     * row 10 pixels above the first row's place fades at 5, and at 12 pixels it is not drawn.
     */
    public void drawMenuItem(Graphics graphics, String text, int x, int y, int index) {
        int fade = this.fadeStep;
        if (y - (menuTop + this.rowGap) < 0) {
            fade = -(y - (menuTop + this.rowGap)) / 2;
        } else if (y + this.rowHeight - (menuTop + this.menuAreaHeight) > 0) {
            fade = (y + this.rowHeight - (menuTop + this.menuAreaHeight)) / 2;
        }
        if (fade > 5) {
            return;
        }
        // Toggle rows append text 20 when on and text 21 when off.
        if (this.menuMode == 0 && this.itemIsToggle[index]) {
            if (this.itemToggleState[index]) {
                GameCanvas.drawFadedText(graphics, text + " " + GameCanvas.getText(20), x, y, 17, fade);
            } else {
                GameCanvas.drawFadedText(graphics, text + " " + GameCanvas.getText(21), x, y, 17, fade);
            }
        } else {
            GameCanvas.drawFadedText(graphics, text, x, y, 17, fade);
        }
    }

    /**
     * Reads the upload settings from application properties, fills both tables with empty rows,
     * then loads the local table from the record store. The record holds ten pairs of int score
     * and UTF name, then the last player name; a read failure keeps whatever was read before it.
     */
    public void loadHighscoreProps() throws Exception {
        try {
            String appProperty = GameCanvas.midlet.getAppProperty("ProvisionX-Highscore-gameCode");
            if (appProperty != null) {
                this.gameCode = appProperty.trim();
            }
            String portalProperty = GameCanvas.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
            if (portalProperty != null) {
                this.portalCode = portalProperty.trim();
            }
            String urlProperty = GameCanvas.midlet.getAppProperty("ProvisionX-Highscore-Url");
            if (urlProperty != null) {
                this.uploadUrl = urlProperty.trim();
            }
            String uploadProperty = GameCanvas.midlet.getAppProperty("ms-highscoreUpload");
            if (uploadProperty != null) {
                uploadEnabled = Integer.parseInt(uploadProperty.trim());
            }
        } catch (Exception e) {
        }
        this.scoreNames = new String[2][this.tableSize];
        this.scoreValues = new int[2][this.tableSize];
        for (int i = 0; i < this.tableSize; i++) {
            this.scoreValues[0][i] = 0;
            this.scoreNames[0][i] = this.emptyName;
            this.scoreValues[1][i] = 0;
            this.scoreNames[1][i] = this.emptyName;
        }
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.loadRecord(this.hiscoreRecord));
            DataInputStream dataInputStream = new DataInputStream(stream);
            for (int i = 0; i < this.tableSize; i++) {
                this.scoreValues[0][i] = dataInputStream.readInt();
                this.scoreNames[0][i] = dataInputStream.readUTF();
            }
            this.playerName = dataInputStream.readUTF();
            dataInputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the upload question as text screen 1 with both confirm and back.
     */
    public void showUploadPrompt() {
        showTextMenu(1, GameCanvas.getText(31), GameCanvas.getText(32));
        setOptionEnabled((byte) 0, true);
        setOptionEnabled((byte) 1, true);
        showTitle();
    }

    /**
     * Handles the name form's OK. An empty name shows an error screen; otherwise the name goes
     * into the new row, and the whole local table is saved in the format loadHighscoreProps reads.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            try {
                this.playerName = this.nameField.getString().trim();
                if (this.playerName.length() <= 0) {
                    showTextMenu(2, GameCanvas.getText(28), GameCanvas.getText(30));
                    showTitle();
                    canvas.showScreen(canvas);
                    return;
                }
                this.nameForm = null;
                this.nameField = null;
                this.scoreNames[0][this.scoreRank] = this.playerName;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                for (int i = 0; i < this.tableSize; i++) {
                    dataOutputStream.writeInt(this.scoreValues[0][i]);
                    dataOutputStream.writeUTF(this.scoreNames[0][i]);
                }
                dataOutputStream.writeUTF(this.playerName);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                GameCanvas.saveRecord(this.hiscoreRecord, byteArray);
            } catch (Exception e) {
            }
            // With uploads enabled the player is asked to submit; otherwise the local table is
            // shown.
            if (uploadEnabled == 1) {
                showUploadPrompt();
            } else {
                showScoreBoard((byte) 0);
            }
            canvas.showScreen(canvas);
            return;
        }
    }

    /**
     * Finds the first row whose score the new one beats strictly, so ties rank below existing
     * rows. Lower rows shift down and the last is dropped, then the name form opens with the
     * 1-based rank and the score, limited to 10 characters. Returns false when no row is beaten;
     * against an all-zero table, a score of 0 gives false.
     */
    public boolean checkHighscore(int newScore) {
        for (int rank = 0; rank < this.tableSize; rank++) {
            if (newScore > this.scoreValues[0][rank]) {
                for (int i = this.tableSize - 1; i > rank; i--) {
                    this.scoreValues[0][i] = this.scoreValues[0][i - 1];
                    this.scoreNames[0][i] = this.scoreNames[0][i - 1];
                }
                this.scoreRank = rank;
                this.scoreValues[0][rank] = newScore;
                this.nameForm = new Form(GameCanvas.getText(28));
                String[] args = {"" + (rank + 1), "" + newScore};
                this.nameField = new TextField(GameCanvas.formatText(29, args), this.playerName, 10, 0);
                this.nameForm.append(this.nameField);
                this.nameForm.addCommand(this.okCommand);
                this.nameForm.setCommandListener(this);
                canvas.showScreen(this.nameForm);
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 1 shows a waiting text and requests the online ranking as type 2, sending the local row
     * at scoreRank; mode 0 shows the local table.
     */
    public void setUploadMode(byte mode) {
        this.uploadMode = mode;
        if (this.uploadMode == 1) {
            showTextMenu(0, GameCanvas.getText(5), GameCanvas.getText(35));
            showTitle();
            try {
                prepareUpload(this.uploadUrl, 2, this.gameCode, this.portalCode, this.scoreNames[0][this.scoreRank], "default", "" + this.scoreValues[0][this.scoreRank]);
            } catch (Exception e) {
            }
        } else {
            showScoreBoard((byte) 0);
        }
    }

    /**
     * One line per row, "rank. name - score", for table 0 (local) or table 1 (online).
     */
    public void showScoreBoard(byte table) {
        String title;
        if (table == 0) {
            title = GameCanvas.getText(4);
        } else {
            title = GameCanvas.getText(5);
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < this.tableSize; i++) {
            stringBuffer.append((i + 1) + ". " + this.scoreNames[table][i] + " - " + this.scoreValues[table][i] + '\n');
        }
        showTextMenu(0, title, stringBuffer.toString());
        showTitle();
    }

    /**
     * Parses a reply: a long, then a status int. Status 1 carries an int, a string, an entry count
     * capped at 10, and that many name and score strings, which fill the online table. Any other
     * status or parse error shows the failure screen: text 36 for a ranking request, or the upload
     * question again for a submission. Runs on the upload thread.
     */
    public void onUploadResponse(int type, byte[] response) {
        try {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(response));
            dataInputStream.readLong();
            switch (dataInputStream.readInt()) {
                case 1: {
                    dataInputStream.readInt();
                    dataInputStream.readUTF();
                    int entryCount = dataInputStream.readInt();
                    if (entryCount > this.tableSize) {
                        entryCount = this.tableSize;
                    }
                    for (int i = 0; i < entryCount; i++) {
                        this.scoreNames[1][i] = dataInputStream.readUTF();
                        // Scores arrive as strings; a non-number aborts parsing, keeping the rows
                        // read so far.
                        this.scoreValues[1][i] = Integer.parseInt(dataInputStream.readUTF());
                    }
                    showScoreBoard((byte) 1);
                    return;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
        if (type == 2) {
            showTextMenu(0, GameCanvas.getText(5), GameCanvas.getText(36));
            showTitle();
        } else if (type == 1) {
            showTextMenu(7, GameCanvas.getText(31), GameCanvas.getText(32));
            setOptionEnabled((byte) 0, true);
            setOptionEnabled((byte) 1, true);
            showTitle();
        }
    }

    /**
     * Builds the request: type, portal code and game code as a header, then UTF key and value
     * pairs for name, score group, score and returned group. It then starts a thread on run to
     * send it, so it returns before any reply.
     */
    public void prepareUpload(String url, int type, String game, String portal, String name, String group, String scoreText) throws Exception {
        this.requestType = type;
        this.requestUrl = url;
        this.requestBuffer = new ByteArrayOutputStream();
        this.requestStream = new DataOutputStream(this.requestBuffer);
        this.requestStream.writeInt(type);
        this.requestStream.writeUTF(portal);
        this.requestStream.writeUTF(game);
        // Everything written after this offset is scrambled by run.
        this.encryptOffset = this.requestBuffer.size();
        this.requestStream.writeUTF("playerName");
        this.requestStream.writeUTF(name);
        this.requestStream.writeUTF("scoreGroup");
        this.requestStream.writeUTF(group);
        this.requestStream.writeUTF("score");
        this.requestStream.writeUTF(scoreText);
        this.requestStream.writeUTF("ap-returnScoreGroup");
        this.requestStream.writeUTF(group);
        new Thread(this).start();
    }

    /**
     * Builds a reply with status -1, so onUploadResponse takes its failure path. If even that
     * fails it returns null, and the parse error that follows leads to the same path.
     */
    private byte[] buildErrorResponse(int code, String message) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeLong(-1L);
            dataOutputStream.writeInt(-1);
            dataOutputStream.writeInt(code);
            dataOutputStream.writeUTF(message);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the request built by prepareUpload as a POST and reads the whole reply. Any exception,
     * including a status other than 200, becomes an error reply with code 1001. The connection is
     * closed in every case, and the reply goes to onUploadResponse on this thread.
     */
    public void run() {
        HttpConnection connection = null;
        byte[] response;
        try {
            byte[] byteArray = this.requestBuffer.toByteArray();
            this.requestBuffer.close();
            this.requestStream.close();
            connection = (HttpConnection) Connector.open(this.requestUrl);
            this.requestUrl = null;
            String key = "KEY_PLACEHOLDER";
            // everything after the header is XOR-scrambled with the key
            if (key != null && key.length() > 0) {
                byte[] bytes = key.getBytes();
                // Byte i uses key byte i modulo the key length, counted from the buffer start
                // rather than from encryptOffset.
                for (int i = this.encryptOffset; i < byteArray.length; i++) {
                    byteArray[i] ^= bytes[i % bytes.length];
                }
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", Integer.toString(byteArray.length));
            connection.setRequestProperty("Connection", "close");
            OutputStream outputStream = connection.openOutputStream();
            outputStream.write(byteArray);
            outputStream.flush();
            outputStream.close();
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new Exception("" + responseCode);
            }
            DataInputStream dataInputStream = connection.openDataInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            // Reads byte by byte until the end of the stream, into a growing buffer.
            while ((read = dataInputStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            response = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataInputStream.close();
        } catch (Exception e) {
            response = buildErrorResponse(1001, e.toString());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        onUploadResponse(this.requestType, response);
    }

    /**
     * Greedy word wrap: extends a line word by word until it is wider than maxWidth, then backs up
     * to the previous break. A newline ends the line and is consumed. Lines are trimmed, and the
     * result holds them in order.
     */
    public static String[] wrapText(String str, int maxWidth, Font font) {
        Vector vector = new Vector();
        int start = 0;
        int length = str.length();
        String line = null;
        do {
            int end = start;
            int newline = str.indexOf(10, end);
            do {
                int previousEnd = end;
                String previousLine = line;
                end = findWordBreak(str, end);
                // A newline before the next word break ends the line there.
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = str.substring(start, end).trim();
                if (font.stringWidth(line) > maxWidth) {
                    // previousEnd equal to start means the over-wide text is the line's first
                    // word, with no earlier break to fall back to.
                    if (previousEnd == start) {
                        // a single word is too wide: cut it to fit
                        for (int cut = line.length() - 1; cut > 0; cut--) {
                            String part = line.substring(0, cut);
                            if (font.stringWidth(part) <= maxWidth) {
                                end = previousEnd + cut;
                                line = part;
                                break;
                            }
                        }
                        break;
                    }
                    // Backs up to the previous break; the rejected word starts the next line.
                    end = previousEnd;
                    line = previousLine;
                    break;
                }
                // end moves past the newline so the next line starts after it.
                if (end == newline) {
                    end++;
                    break;
                }
            } while (end < length);
            vector.addElement(line);
            start = end;
        } while (start < length);
        String[] strArr = new String[vector.size()];
        vector.copyInto(strArr);
        return strArr;
    }

    /**
     * Returns the index just past the next word: after the following space if there is one, else
     * the end of the string. A wide character ends a word on its own, and one met inside the word
     * ends the word just before it.
     */
    private static int findWordBreak(String str, int index) {
        if (isWideChar(str.charAt(index))) {
            return index + 1;
        }
        int space;
        while (true) {
            // A space at index 0 is skipped by retrying from index 1.
            space = str.indexOf(32, index);
            if (space != 0) {
                break;
            }
            index++;
        }
        int end = space;
        if (end == -1) {
            end = str.length();
        } else {
            end++;
        }
        for (int i = index + 1; i < end; i++) {
            if (isWideChar(str.charAt(i))) {
                return i;
            }
        }
        return end;
    }

    // CJK and full-width characters may break anywhere
    private static boolean isWideChar(int c) {
        // Code points 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF, upper ends
        // inclusive.
        return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
    }
}
