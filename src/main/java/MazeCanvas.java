/*
 * Runs a tile-map platform game on a full-screen canvas, with its own thread that loads a level,
 * handles keys and plays frames. run() loops over loading a level, turning key events from the UI
 * thread into actions, checking for the level's end and calling step. step updates units, camera
 * and effects, repaints synchronously and sleeps to hold about 99 ms per frame. Level bytes from
 * GameStore.resources become tile, coin and height grids plus the column-per-unit table units,
 * whose rows hold each unit's fields. Nearly every method reads and writes those shared arrays and
 * the camera fields. Painting is layered (sky, clouds, map, particles, units, shots, HUD, then
 * menu, end scene and bubble), and MenuScreen takes over the screen while the static inMenu is
 * set.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so that run() is the game thread body. The constructor only creates the
 * Thread and start() launches it, after which run() owns loading, input handling and the frame
 * loop. The UI thread only delivers key events and paint calls.
 */
public class MazeCanvas extends FullCanvas implements Runnable {
    /**
     * Set to 208 in the constructor together with screenWidth 176; the constructor derives the
     * half sizes, tile grid counts, bubble area and progress bar from these two values.
     */
    int screenHeight;
    int halfHeight;
    int menuKey;
    int screenWidth;
    int halfWidth;
    int maxBubbleWidth;
    /**
     * Byte offset in levelData where 30 three-byte entity records (column, row, type) start. Bytes
     * 0 and 1 before it hold the last column and row, byte 2 selects the background picture and
     * bytes 3 to 8 the top and bottom sky colours.
     */
    int entityDataOffset;
    /**
     * Table read from resource "st"; row 2 supplies the in-game menu labels, row 3 the
     * end-of-level messages and kill details, row 4 the text added after a loss.
     */
    static String[][] texts;
    /**
     * Wrapped lines from resource "tlk". talkTable groups them by event and talkUsed marks the
     * ones already shown; a line starting with '_' is spoken by a nearby unit instead of the
     * player.
     */
    String[] talkLines;
    Image arrowImage;
    /**
     * Cycles 0..2 in drawUnits, so on-screen units raise their "seen" talk event only on every
     * third drawn frame.
     */
    int talkCheckCounter;
    int coinsLeft;
    int particleCount;
    static boolean noParticles;
    int skyBottomBlue;
    /**
     * When true, images survive level changes, markUsedTiles prunes nothing and selectUnitTypes
     * leaves unitsUsed null so that every unit sheet is loaded.
     */
    static boolean keepResources;
    int skyTopBlue;
    boolean doubleBuffered;
    boolean simpleOutline;
    boolean extraFlag;
    int extraMode;
    static boolean solidBackground;
    boolean menuOutline;
    /**
     * One entry per unit type and frame at (type - 1) * framesPerType + frame, holding triplets of
     * x offset, y offset and part number; null when the frame has no parts.
     */
    byte[][] animFrames;
    // rows: 0/1 source x/y, 2/3 width/height, 4/5 draw offset x/y
    byte[][] tileInfo;
    final int crouchFrame;
    /**
     * Condition of both run loops; the quit item of the in-game menu clears it, which ends the
     * game thread.
     */
    boolean running;
    final int walkFrames;
    final int climbFrame;
    int menuItemCount;
    int extraCounter;
    int menuIndex;
    boolean menuOpen;
    boolean menuFresh;
    final int fallFrame;
    /**
     * Per body part at (type - 1) * partsPerUnit + part: source x/y, width/height and draw offset
     * x/y. Zero width and height with nonzero bytes 0/1 mark a part built from two other parts,
     * and all-zero records are null.
     */
    byte[][] partRects;
    int menuTextWidth;
    int extraOffset;
    int healthPerHeart;
    /**
     * At 0 a flat sky colour is drawn; from 1 the sky tiles and clouds are drawn, above 1 also
     * particles, and at 3 the picture background is tried. The in-game menu cycles it up to
     * maxDetailLevel.
     */
    static byte detailLevel;
    static byte maxDetailLevel;
    int extraScrollSteps;
    boolean playerOnMap;
    Image endMarker;
    int fadeHigh;
    int fadeMid;
    int fadeLow;
    boolean quitting;
    /**
     * Set by checkLevelEnd. It stops play, hides the HUD and lets drawLevelEnd run the end scene
     * until a confirm key reloads a level.
     */
    boolean levelOver;
    /**
     * Set once the end curtain grows past half the screen height; drawScene then stops redrawing
     * on a loss, and run sets endReady 777 ms later.
     */
    boolean curtainDone;
    boolean endReady;
    int extraStep;
    boolean firstEndFrame;
    int goalType;
    int curtainHeight;
    int textTop;
    int pendingSound;
    boolean bubbleSideReset;
    int plainBlue;
    int plainGreen;
    int plainRed;
    boolean gameCompleted;
    int viewHeight;
    boolean playing;
    int skyBottomGreen;
    /**
     * Slot examined by the goal-blink scan in step; it moves on one slot every 777 ms and wraps at
     * unitSlots.
     */
    int blinkIndex;
    static boolean flyCheat;
    static boolean noDamageCheat;
    static boolean extraCheat;
    boolean onSlope;
    int skyTopGreen;
    int maxBubbleHeight;
    int barSpacing;
    /**
     * Type 3, the only type that starts melee attacks in updateEnemies; together with type 4 and
     * type 7 it may turn toward a player behind it.
     */
    int chaserType;
    final int slowType;
    final int jumperType;
    /**
     * keyImmediate marks a key the run loop handles once (menu key, star, 0, fire before play, or
     * any key while the menu is open). keyMove marks a movement key that is handled on every loop
     * pass until a release clears currentKey.
     */
    boolean keyImmediate;
    boolean keyMove;
    int currentKey;
    int cloudParallax;
    int bgParallaxX;
    int bgParallaxY;
    final int minEnemyType;
    final int knockedFrame;
    int killerType;
    int killerIndex;
    int partsPerFrame;
    final int partsPerUnit;
    int framesPerType;
    final int unitTypes;
    int partRectTotal;
    /**
     * keyHandled is false from a press until handleKey runs. A release arriving earlier sets
     * releasePending, so processKey clears currentKey only after the key was handled once and a
     * short tap still acts.
     */
    boolean keyHandled;
    boolean releasePending;
    int coinsTotal;
    int extraSpacing;
    int entityEntries;
    static byte startLives;
    /**
     * Count of three-byte object records after the entities; loadLevel sets it to 876 / 3 - 30 - 9
     * / 3 = 259.
     */
    int objectEntries;
    int tileCount;
    int mirroredTileCount;
    int objectBlockCount;
    static int soundCount;
    int loadProgress;
    static int staticLimit;
    static int demoOffsetY;
    static int levelCount;
    int loadedLevel;
    int loadTotal;
    static boolean firstStart;
    /**
     * Map tile codes indexed [column][row], read as unsigned bytes; 0 is empty.
     */
    byte[][] tiles;
    /**
     * Coin cells, indexed like tiles; a cell holds coinCode until the player collects it, which
     * sets it to 0.
     */
    byte[][] coinLayer;
    /**
     * Background grid of tile codes, filled by fillBackgroundTiles; its size follows the
     * background kind (1 x 5 for the gradient, 4 x 1 for the picture).
     */
    byte[][] backgroundTiles;
    /**
     * Rows: 0 size 1 or 2, 1/2 map x/y, 3/4 velocity -4..4, 5 frame countdown, 6 frame 0 or 1, 7
     * countdown reload value 1..3.
     */
    int[][] particles;
    /**
     * Height byte per map cell, copied by loadHeights from resource "pl" for each tile code;
     * probeGround turns it into a ground line.
     */
    byte[][] heights;
    /**
     * The current level's bytes, copied from the level resource; selectUnitTypes may rewrite
     * entity type bytes in this copy.
     */
    byte[] levelData;
    // rows: 0 type, 1 x, 2 y, 3 jump step, 4 facing left, 5 frame, 6 dx, 7 dy, 8/9 previous x/y,
    // 10 width, 11 height, 12 health, 13/14 speed x/y, 15 animation tick, 16 jump reset,
    // 18 visible ticks, 19 on ground, 20/21 tile column/row, 22 ground kind, 23 knock-out seconds, 24 half width
    int[][] units;
    /**
     * Rows: 0 length in body cells (0 marks a free slot), 1/2 map x/y of the right end cap. Slots
     * are filled from the front, so drawing stops at the first free slot.
     */
    int[][] clouds;
    /**
     * Rows: 0 tile (0 free), 1/2 centre x/y, 3/4 velocity, 5/6 size, 7 hold (moves only while not
     * positive), 8 flag bits 1 drawn and 2 tested, 9 power, 10 shooter type, 11/12 half size.
     */
    int[][] shots;
    /**
     * Built on first use by jumpStep as triplets of dx, dy and animation frame; jumpLength holds
     * its length.
     */
    int[] jumpTable;
    static boolean inMenu;
    MenuScreen menu;
    static boolean menuAtStart;
    String[] bubbleLines;
    final int sturdyType;
    final int basicType;
    /**
     * Unit type codes used across the class: 1 player, 2 basic, 3 chaser, 4 sturdy and slow, 5
     * jumper, 6 goal, 7 a small fast unit that restores a heart when touched; types from 10 are
     * items.
     */
    final int playerType;
    boolean activateAll;
    /**
     * Units farther than this from the player on either axis are neither moved nor dropped by
     * gravity, unless activateAll is set, they were on screen, or they are airborne.
     */
    int activeRangeX;
    int activeRangeY;
    /**
     * Table of 5 x 5 object stamps read once by placeObject and released by loadLevel after the
     * map is built.
     */
    byte[] objectBlocks;
    int jumpLength;
    private Random random;
    int backgroundTile;
    static String storeName;
    /**
     * Goal unit being drawn with type 2's look during the current blink, or -1.
     */
    int blinkingUnit;
    static boolean firstLevelLoad;
    static boolean testMode;
    boolean extraSwitch;
    int extraIndex;
    int cloudSpeed;
    int unitSlots;
    /**
     * Indexed by tile code, with tileCount + mirroredTileCount slots; the last five hold mirrored
     * copies, and tiles 174 to 178 hold the background slices.
     */
    Image[] tileImages;
    int objectWidth;
    int objectHeight;
    static boolean noClouds;
    boolean bubbleLeft;
    long heartBlinkTime;
    /**
     * Shared by all units, so one unit's attack blocks attacks by every unit for 850 ms.
     */
    long lastAttackTime;
    long grabTick;
    int grabbedType;
    int talkPriority;
    long blinkTime;
    /**
     * Tile 189 is the coin. coinCode -67 is the same value as a signed byte (256 - 67 = 189),
     * which is the form stored in the byte map arrays.
     */
    final int coinTile;
    final byte coinCode;
    /**
     * Tile whose y draw offset step lowers by 2 per frame while it is positive.
     */
    final int risingTile;
    static int startStage;
    int scrollMargin;
    int shotSlots;
    int coinFlyX;
    int coinFlyY;
    boolean exitRequested;
    int edgeWidth;
    boolean hudAtOffset;
    boolean allowPause;
    int skyBottomRed;
    /**
     * Set when a level ends; after a win it makes the confirm key reload instead of opening the
     * main menu.
     */
    boolean advancePending;
    /**
     * When false, paint skips drawScene and the previous frame stays under the overlays; used
     * while the in-game menu or end scene is up.
     */
    boolean sceneDirty;
    boolean drawingProgress;
    boolean hudDirty;
    boolean hudEnabled;
    int skyTopRed;
    Graphics bufferGraphics;
    final int defaultBgCellHeight;
    boolean saveOnMenu;
    boolean freeScroll;
    Image bufferImage;
    boolean grabPhase;
    final int grabFrame;
    final int grabFrameAlt;
    int grabbedUnit;
    int mirrorGap;
    static boolean singleUnitType;
    /**
     * Per-tile flags built by markUsedTiles; loadTileImages drops images of unflagged tiles. Null
     * means keep everything.
     */
    boolean[] tilesUsed;
    static boolean chunkyProgress = false;
    boolean gridVisible;
    int bgCellHeight;
    int bgCellWidth;
    final int tileWidth;
    final int halfTileWidth;
    final int tileHeight;
    final int halfTileHeight;
    int particleTile;
    int bubbleLine;
    int mirroredTileStart;
    /**
     * Types from 10 are items. It is also the stride between talk event groups: type, type + 10
     * touch, type + 20 shot hit, type + 30 seen, and 40 and 41 for the goal.
     */
    int itemTypeBase;
    final int firstUnit;
    boolean bufferPending;
    long invulnerableTime;
    boolean soundPending;
    boolean clearPending;
    /**
     * One byte per tile below the background slices; a nonzero entry names the tile drawn instead
     * during the blink phase.
     */
    byte[] tileAlternates;
    long secondTick;
    int talkType;
    int speakerIndex;
    Thread thread;
    long grabStart;
    /**
     * Rows 0 first line, 1 line count and 2 chance in percent, one column per talk event.
     */
    int[][] talkTable;
    long curtainTime;
    long nextCloudChange;
    long lastTalkTime;
    boolean oddFrame;
    boolean[] unitsUsed;
    int partOffset;
    Image[] unitImages;
    /**
     * Static, so shown lines stay marked across levels; run sizes it once to talkLines.
     */
    static boolean[] talkUsed;
    boolean pointerActive;
    long endCheckTime;
    final int attackLength;
    /**
     * Frames 17..20 are the attack and 21..22 the knock-out; comparisons against these gate
     * movement, idle resets and walk animation.
     */
    final int attackFrame;
    int minSpeed;
    int walkProbe;
    boolean blink;
    int bubbleWidth;
    int progressWidth;
    int progressPixels;
    int lastProgressPixels;
    boolean won;
    long blinkTick;
    int scrollSpeed;
    int bgColumnsDrawn;
    int bgColumns;
    int columnsDrawn;
    int columns;
    int lastColumn;
    int bgLastColumn;
    int mapWidth;
    int bubbleAreaX;
    /**
     * Map pixel at the view's left edge; step clamps it to 0..maxCameraX.
     */
    int cameraX;
    int bgCameraX;
    int maxCameraX;
    int progressMargin;
    int bgRowsDrawn;
    int bgRows;
    int viewTop;
    int rowsDrawn;
    int rows;
    int lastRow;
    int bgLastRow;
    int mapHeight;
    int hudTop;
    int bubbleAreaY;
    int cameraY;
    int bgCameraY;
    int maxCameraY;
    final int bgSlices;
    static boolean drawBackground;
    boolean invulnerable;
    static boolean soundReady;
    static boolean autoRespawn;
    static boolean skipIntro;
    static int levelCounter;
    static int tuneSound;
    int selectedIndex;
    boolean fullRedraw;

    static {
        // With maxDetailLevel 3 and keepResources true, noParticles and noClouds evaluate to false
        // here; they turn true only for a maximum detail below 2 or 1 while resources are pruned.
        singleUnitType = false;
        keepResources = true;
        menuAtStart = keepResources;
        maxDetailLevel = 3;
        noParticles = maxDetailLevel < 2 && !keepResources;
        noClouds = maxDetailLevel < 1 && !keepResources;
        drawBackground = true;
        solidBackground = false;
        firstLevelLoad = true;
        testMode = true;
        staticLimit = 32;
        storeName = "R_H";
        startLives = 3;
        soundCount = 10;
        flyCheat = false;
        noDamageCheat = false;
        extraCheat = false;
        detailLevel = maxDetailLevel;
        startStage = 0;
        levelCount = 8;
        firstStart = true;
        inMenu = false;
        demoOffsetY = 0;
    }

    /**
     * Sets the geometry for a 176 x 208 screen with 20-pixel tiles: 8 columns and 10 rows fit, and
     * one more of each is drawn for partly visible cells. The thread is created here but started
     * by start().
     */
    public MazeCanvas() {
        coinTile = 189;
        coinCode = -67;
        levelOver = false;
        curtainDone = false;
        endReady = false;
        won = false;
        gameCompleted = false;
        fadeLow = 0;
        fadeMid = 200;
        fadeHigh = 255;
        bgSlices = 5;
        quitting = false;
        lastColumn = 10;
        lastRow = 10;
        mapWidth = 0;
        mapHeight = 0;
        bgLastColumn = lastColumn;
        bgLastRow = lastRow;
        menuOpen = false;
        menuOutline = false;
        simpleOutline = true;
        extraFlag = true;
        freeScroll = false;
        hudAtOffset = false;
        hudDirty = true;
        hudTop = 0;
        viewTop = 0;
        allowPause = true;
        screenWidth = 176;
        screenHeight = 208;
        viewHeight = screenHeight;
        edgeWidth = 20;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        tileHeight = 20;
        tileWidth = 20;
        halfTileHeight = 10;
        halfTileWidth = 10;
        columns = screenWidth / tileWidth;
        rows = viewHeight / tileHeight;
        columnsDrawn = columns + 1;
        rowsDrawn = rows + 1;
        cameraX = 0;
        cameraY = 0;
        bgCameraX = cameraX;
        bgCameraY = cameraY;
        maxCameraX = mapWidth;
        maxCameraY = mapHeight;
        gridVisible = false;
        bgCellWidth = 20;
        bgCellHeight = 40;
        bgColumns = screenWidth / bgCellWidth;
        bgRows = viewHeight / bgCellHeight;
        bgColumnsDrawn = bgColumns + 1;
        bgRowsDrawn = bgRows + 1;
        plainRed = 0;
        plainGreen = 100;
        plainBlue = 255;
        unitSlots = 30;
        shotSlots = 7;
        random = new Random();
        loadTotal = 1000;
        progressMargin = 5;
        progressWidth = screenWidth - 2 * progressMargin;
        barSpacing = 8;
        progressPixels = 0;
        lastProgressPixels = 0;
        loadProgress = 0;
        partsPerFrame = 7;
        framesPerType = 23;
        unitTypes = 7;
        partsPerUnit = 45;
        partRectTotal = 315;
        extraSpacing = 2;
        particleTile = 191;
        backgroundTile = 174;
        // Tile numbering: background slices are 174..178 and mirrorable tiles 179..183. tileCount
        // = 174 + 5 + 5 + 12 = 196 and mirrorGap = 196 - 179 - 5 = 12, so the mirrored copy of
        // tile 179 lands at 179 + 5 + 12 = 196, just past the regular tiles.
        mirroredTileStart = backgroundTile + 5;
        mirroredTileCount = 5;
        tileCount = backgroundTile + 5 + mirroredTileCount + 12;
        mirrorGap = tileCount - mirroredTileStart - mirroredTileCount;
        oddFrame = false;
        partOffset = 0;
        talkCheckCounter = 0;
        blink = false;
        blinkTick = 0L;
        doubleBuffered = false;
        bufferPending = true;
        coinFlyX = 2;
        coinFlyY = 2;
        pendingSound = -1;
        heartBlinkTime = 0L;
        menuIndex = 0;
        menuItemCount = 7;
        menuTextWidth = 0;
        menuFresh = true;
        curtainTime = 0L;
        curtainHeight = 0;
        textTop = 0;
        extraMode = 2;
        extraStep = 1;
        firstEndFrame = true;
        clearPending = false;
        drawingProgress = false;
        sceneDirty = false;
        playerOnMap = true;
        blinkingUnit = -1;
        endCheckTime = 0L;
        // Bubble limits are 176 * 2 / 3 = 117 px wide and 208 * 2 / 3 = 138 px tall. Subtraction
        // binds before the shift, so the area origin is (29, 35), centring that box.
        bubbleWidth = screenWidth * 2 / 3;
        maxBubbleHeight = screenHeight * 2 / 3;
        bubbleAreaX = screenWidth - bubbleWidth >> 1;
        bubbleAreaY = screenHeight - maxBubbleHeight >> 1;
        talkType = -1;
        bubbleSideReset = true;
        bubbleLine = 0;
        speakerIndex = 0;
        maxBubbleWidth = screenWidth * 2 / 3;
        hudEnabled = true;
        soundPending = true;
        playing = false;
        running = false;
        loadedLevel = -1;
        coinsTotal = 0;
        coinsLeft = 0;
        objectWidth = 5;
        objectHeight = 5;
        objectBlockCount = 129;
        objectEntries = 200;
        entityDataOffset = 9;
        entityEntries = 30;
        skyTopRed = 0;
        skyTopGreen = 255;
        skyTopBlue = 0;
        skyBottomRed = 255;
        skyBottomGreen = 0;
        skyBottomBlue = 0;
        bgParallaxX = 1;
        bgParallaxY = 1;
        extraIndex = 0;
        extraSwitch = false;
        risingTile = 57;
        onSlope = false;
        firstUnit = 0;
        playerType = 1;
        sturdyType = 4;
        basicType = 2;
        jumperType = 5;
        slowType = 4;
        climbFrame = 9;
        walkFrames = 4;
        grabFrame = 13;
        grabFrameAlt = 15;
        attackFrame = 17;
        attackLength = 4;
        knockedFrame = 21;
        minEnemyType = 2;
        defaultBgCellHeight = 40;
        itemTypeBase = 10;
        crouchFrame = 5;
        grabbedUnit = -1;
        grabStart = 0L;
        chaserType = 3;
        activeRangeX = 277;
        activeRangeY = 277;
        activateAll = false;
        lastAttackTime = 0L;
        grabbedType = 0;
        goalType = 6;
        fallFrame = 7;
        minSpeed = 2;
        healthPerHeart = 33;
        extraOffset = 0;
        invulnerableTime = 0L;
        invulnerable = false;
        walkProbe = 10;
        scrollMargin = 20;
        scrollSpeed = 2;
        // 176 / 2 / 20 = 4 extra scroll steps that followPlayer may take per frame.
        extraScrollSteps = screenWidth / 2 / 20;
        menuKey = KEY_POUND;
        keyMove = false;
        keyImmediate = false;
        currentKey = 0;
        keyHandled = true;
        releasePending = false;
        pointerActive = false;
        advancePending = false;
        exitRequested = false;
        saveOnMenu = true;
        nextCloudChange = 0L;
        cloudSpeed = -1;
        cloudParallax = 2;
        clouds = new int[3][30];
        particleCount = 10;
        talkPriority = 0;
        lastTalkTime = 0L;
        extraCounter = 0;
        // MenuScreen resources and its screen size are set up here, so the text renderer exists
        // before run() wraps talk text with it.
        MenuScreen.initResources();
        viewHeight = screenHeight;
        MenuScreen.screenWidth = screenWidth;
        MenuScreen.screenHeight = screenHeight;
        thread = new Thread(this);
    }

    /**
     * One frame. World updates run first: clouds, enemies, camera, falling, idle poses, coin
     * pickup and bubble paging. A synchronous repaint follows, then grab, blink, shots, jumps and
     * animations. Finally the thread sleeps to pad the frame to 99 ms. World updates run only
     * while playing, or on the demo level even with the menu up.
     */
    final void step() {
        long now = System.currentTimeMillis();
        try {
            // Lowers the rising tile's draw offset by 2 px per frame until it reaches 0 or below;
            // the guard covers the time before tileInfo is loaded.
            if (tileInfo[5][risingTile] > 0) {
                tileInfo[5][risingTile] -= 2;
            }
        } catch (Exception e) {}
        boolean active = playing && (!inMenu || GameStore.level < 1);
        if (active) {
            updateClouds();
            updateEnemies();
            followPlayer();
            keepPlayerVisible();
            updateFalling();
            updateIdle();
            try {
                // The player's column comes from the cell centre, and both the player's row and
                // the row below are tested. For a player at (45, 60) that is column (45 + 10) / 20
                // = 2, rows 3 then 4, and at most one coin is taken per frame.
                int column = (units[1][0] + halfTileWidth) / tileWidth;
                int row = units[2][0] / tileHeight;
                boolean collected = false;
                if (coinLayer[column][row] == coinCode) {
                    coinLayer[column][row] = 0;
                    collected = true;
                    // The coin's screen position becomes the start of the fly-to-counter animation
                    // that drawScene runs.
                    coinFlyX = column * tileWidth - cameraX;
                    coinFlyY = row * tileHeight - cameraY;
                }
                row++;
                if (!collected && coinLayer[column][row] == coinCode) {
                    coinLayer[column][row] = 0;
                    collected = true;
                    coinFlyX = column * tileWidth - cameraX;
                    coinFlyY = row * tileHeight - cameraY;
                }
                if (collected) {
                    coinFlyX += tileInfo[4][coinTile];
                    coinFlyY += tileInfo[5][coinTile];
                    if (coinsLeft > 0) {
                        coinsLeft--;
                    }
                }
            } catch (Exception e) {}
            // An open bubble turns to its next page every 3510 ms.
            if (bubbleLines != null && now - lastTalkTime > 3510L) {
                lastTalkTime = now;
                nextBubblePage();
            }
        }
        try {
            // A blinking goal is given type 2 for the duration of the paint below and restored
            // after it, so it briefly looks like an ordinary unit.
            if (blinkingUnit >= 0) {
                units[0][blinkingUnit] = 2;
            }
            // Every 777 ms the scan moves one slot. A goal that is not the last goal starts a
            // blink that lasts until 133 ms have passed since this moment.
            if (now - blinkTime > 777L && blinkingUnit < 0) {
                blinkTime = now;
                blinkIndex++;
                if (blinkIndex >= unitSlots) {
                    blinkIndex = 0;
                }
                if (units[0][blinkIndex] == goalType && !isLastGoal(blinkIndex)) {
                    blinkingUnit = blinkIndex;
                    units[0][blinkingUnit] = 2;
                }
            }
        } catch (Exception e) {}
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // Vertical clamping stops once the player has fallen off the map, so the camera can follow
        // below.
        if (playerOnMap && cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        // On the demo level without a player, the camera is pinned to the left edge and the bottom
        // of the map, shifted by demoOffsetY.
        if (GameStore.level < 1 && units[0][0] != playerType) {
            cameraX = 0;
            cameraY = maxCameraY + demoOffsetY;
        }
        // The background camera moves at 1/parallax of the map camera; a single background cell as
        // wide or as tall as the screen is held still on that axis.
        if (drawBackground) {
            bgCameraX = cameraX / bgParallaxX;
            bgCameraY = cameraY / bgParallaxY;
            if (bgLastColumn == 0 && bgCellWidth == screenWidth) {
                bgCameraX = 0;
            }
            if (bgLastRow == 0 && bgCellHeight == screenHeight) {
                bgCameraY = 0;
            }
        }
        // serviceRepaints blocks until paint has run, so only this paint sees the goal's temporary
        // type swap.
        repaint();
        serviceRepaints();
        try {
            if (blinkingUnit >= 0) {
                units[0][blinkingUnit] = goalType;
                if (now - blinkTime >= 133L) {
                    blinkingUnit = -1;
                }
            }
        } catch (Exception e) {}
        updateGrab();
        updateBlink();
        oddFrame = !oddFrame;
        if (active) {
            updateEffects();
            updateShots();
            updateJumps();
            updateAnimations();
        }
        // Pads the frame: if the work took 30 ms, the thread sleeps 69 ms.
        long elapsed = System.currentTimeMillis() - now;
        long frameTime = 99L;
        if (elapsed < frameTime) {
            try {
                Thread.sleep(frameTime - elapsed);
            } catch (Exception e) {}
        }
    }

    /**
     * Reads a byte as 0..255; -67 becomes 256 - 67 = 189.
     */
    static final int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Eases the camera toward a target screen position of the player in 2-pixel scroll steps.
     * Horizontally the player is kept a quarter screen (44 px) from the left when facing right, or
     * at 176 - 44 - 20 = 112 px when facing left, so more map shows ahead. Steps per frame are
     * limited to speed / 2 + 1 + 4, which is 8 steps (16 px) for the player's speed 7.
     */
    private final void followPlayer() {
        int tolerance = scrollSpeed + 1;
        int targetX = screenWidth >> 2;
        if (units[4][0] > 0) {
            targetX = screenWidth - targetX - 20;
        }
        int offsetX = units[1][0] - cameraX;
        int maxStepsX = units[13][0] / scrollSpeed + 1 + extraScrollSteps;
        int stepsX = 0;
        for (; Math.abs(offsetX - targetX) > tolerance && stepsX < maxStepsX; offsetX = units[1][0] - cameraX, stepsX++) {
            if (offsetX < targetX) {
                scrollLeft();
            } else {
                scrollRight();
            }
        }
        // Vertically the player sits at 208 - 52 - 20 = 136 px, or at 52 px while the down key is
        // held so more of what lies below shows. At most two steps (4 px) are taken per frame, and
        // a gap of up to 3 px is left alone.
        int quarter = viewHeight >> 2;
        int targetY = viewHeight - quarter - 20;
        if (currentKey == KEY_NUM8) {
            targetY = quarter;
        }
        int offsetY = units[2][0] - cameraY;
        int maxStepsY = 2;
        int stepsY = 0;
        for (; Math.abs(offsetY - targetY) > tolerance && stepsY < maxStepsY; offsetY = units[2][0] - cameraY, stepsY++) {
            if (offsetY < targetY) {
                scrollUp();
            } else {
                scrollDown();
            }
        }
    }

    /**
     * probeGround reports ground kind 6000 when ladder tiles lie both at and above the unit; type
     * 7 never counts as climbing.
     */
    private final boolean isClimbing(int index) {
        return units[22][index] == 6000 && units[0][index] != 7;
    }

    // tiles 2..11 form ladders
    private final boolean isLadder(int left, int right, int offset) {
        // offset is the unit centre's position within its cell, 0..19. A ladder spanning this and
        // the next column counts from offset 10 on, while a ladder only in this column counts up
        // to offset 10; offset 12 with ladders in both columns gives true.
        boolean leftLadder = left >= 2 && left <= 11;
        boolean rightLadder = right >= 2 && right <= 11;
        return leftLadder && rightLadder && offset >= 10 || leftLadder && !rightLadder && offset <= 10;
    }

    /**
     * Draws the in-game menu box centred in the view. The widest label is measured once and cached
     * in menuTextWidth. Rows follow handleMenuKey's choices, and item 3 (detail) is hidden when
     * maxDetailLevel is below 1.
     */
    private final void drawMenu(Graphics graphics) {
        // Any speech bubble is discarded so it cannot draw over the menu.
        bubbleLines = null;
        int textCount = texts[2].length;
        if (menuTextWidth <= 0) {
            for (int i = 0; i < textCount; i++) {
                int width = MenuScreen.textRenderer.stringWidth(texts[2][i]);
                if (width > menuTextWidth) {
                    menuTextWidth = width;
                }
            }
        }
        int lineHeight = MenuScreen.textRenderer.getLineHeight() + 3;
        int visibleItems = menuItemCount;
        if (maxDetailLevel < 1) {
            visibleItems--;
        }
        int boxHeight = lineHeight * visibleItems;
        int boxWidth = menuTextWidth;
        int x = (screenWidth - boxWidth) / 2;
        // If the box would not fit the view, each row is tightened by one pixel.
        if (boxHeight >= viewHeight) {
            lineHeight = MenuScreen.textRenderer.getLineHeight() + 2;
            boxHeight = lineHeight * visibleItems;
        }
        int y = viewTop + (viewHeight - boxHeight) / 2;
        graphics.setFont(MenuScreen.menuFont);
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
        int color = graphics.getColor();
        int border = 7;
        graphics.setColor(0x65FF6A);
        graphics.fillRect(x - border, y - border, boxWidth + border + border, boxHeight + border + border);
        graphics.setColor(0);
        graphics.drawRect(x - border, y - border, boxWidth + border + border - 1, boxHeight + border + border - 1);
        if (arrowImage != null) {
            graphics.drawImage(arrowImage, screenWidth - (arrowImage.getWidth() >> 1), viewTop + viewHeight - arrowImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        for (int item = 0; item < menuItemCount; item++) {
            if (item != 3 || maxDetailLevel >= 1) {
                int textIndex = item;
                String suffix = "";
                // The sound and talk items switch to the last and second-to-last labels of the row
                // when those settings are off; the detail item appends the current level number.
                if (item == 1 && !GameStore.soundOn) {
                    textIndex = textCount - 1;
                }
                if (item == 2 && !GameStore.talkOn) {
                    textIndex = textCount - 2;
                }
                if (item == 3) {
                    suffix = "" + detailLevel;
                }
                graphics.setColor(0);
                String text = texts[2][textIndex] + suffix;
                // The outline is drawn only on the first menu paint after a scene redraw.
                // simpleOutline limits it to the four side neighbours, otherwise all eight
                // surrounding offsets are used.
                if (menuFresh && menuOutline) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if ((dx != 0 || dy != 0) && (!simpleOutline || dx == 0 || dy == 0)) {
                                MenuScreen.textRenderer.drawString(graphics, text, x + dx, y + dy, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }
                // The selected row gets a highlight bar before its text is drawn over it.
                if (item == menuIndex) {
                    graphics.setColor(0x01AC07);
                    graphics.fillRect(x - border + 1, y - 1, boxWidth + border + border - 2, lineHeight - 1);
                }
                graphics.setColor(MenuScreen.textColor);
                MenuScreen.textRenderer.drawString(graphics, text, x, y, Graphics.LEFT | Graphics.TOP);
                y += lineHeight;
            }
        }
        graphics.setColor(color);
        menuFresh = false;
    }

    /**
     * Picks a new wind speed at random times, the next change coming 30 to just under 90 s later.
     * random.nextInt() % 3 yields -2..2, and on the demo level a speed of 0 is pushed to -1 or +1
     * so the clouds keep moving.
     */
    private final void updateClouds() {
        long now = System.currentTimeMillis();
        if (now < nextCloudChange) {
            return;
        }
        nextCloudChange = now + 30000L + Math.abs(random.nextInt() % 60000);
        cloudSpeed = random.nextInt() % 3;
        if (GameStore.level < 1 && cloudSpeed == 0) {
            if (randomPercent() < 50) {
                cloudSpeed--;
            } else {
                cloudSpeed++;
            }
        }
    }

    /**
     * Counts coin cells after objects were stamped; coinsTotal keeps the starting count while
     * coinsLeft is decremented on pickup.
     */
    private final void countCoins() {
        coinsLeft = 0;
        for (int row = 0; row <= lastRow; row++) {
            for (int column = 0; column <= lastColumn; column++) {
                if (coinLayer[column][row] == coinCode) {
                    coinsLeft++;
                }
            }
        }
        coinsTotal = coinsLeft;
    }

    /**
     * One particle per 100 map cells, clamped to 3..30; a 40 x 20 cell map gives 800 / 100 = 8.
     */
    private final void createParticles() {
        if (noParticles) {
            return;
        }
        particles = null;
        particleCount = (lastColumn + 1) * (lastRow + 1) / 100;
        if (particleCount < 3) {
            particleCount = 3;
        }
        if (particleCount > 30) {
            particleCount = 30;
        }
        particles = new int[8][particleCount];
        for (int i = 0; i < particleCount; i++) {
            particles[0][i] = 1 + Math.abs(random.nextInt() % 2);
            if (particles[0][i] > 2) {
                particles[0][i] = 2;
            }
            particles[1][i] = Math.abs(random.nextInt() % mapWidth);
            particles[2][i] = Math.abs(random.nextInt() % mapHeight);
            particles[3][i] = random.nextInt() % 5;
            particles[4][i] = random.nextInt() % 5;
            particles[5][i] = Math.abs(random.nextInt() % 3);
            particles[6][i] = Math.abs(random.nextInt() % 2);
            particles[7][i] = 1 + Math.abs(random.nextInt() % 3);
        }
    }

    /**
     * Reads 7 * 23 = 161 frames of 7 * 3 = 21 bytes from resource "ca", once. Each frame is cut at
     * the first triplet whose part byte is zero, so a frame with two parts keeps 6 bytes. Empty
     * frames stay null and drawUnitAt then falls back to frame 1.
     */
    private final void loadAnimations() {
        if (animFrames != null) {
            return;
        }
        int frameTotal = unitTypes * framesPerType;
        animFrames = new byte[frameTotal][];
        int frameSize = partsPerFrame * 3;
        byte[] data = GameStore.resources.readBytes("ca", frameTotal * frameSize);
        int pos = 0;
        for (int frame = 0; frame < frameTotal; frame++) {
            byte[] frameData = new byte[frameSize];
            for (int i = 0; i < frameSize; i++) {
                frameData[i] = data[pos];
                pos++;
            }
            int partCount = 0;
            int length;
            for (length = 0; length < frameSize && frameData[length + 2] != 0; length += 3) {}
            if (length > 0) {
                animFrames[frame] = new byte[length];
                System.arraycopy(frameData, 0, animFrames[frame], 0, length);
            } else {
                animFrames[frame] = null;
            }
        }
    }

    /**
     * Loads the alternates first so both tables are ready together. The resource stores six bytes
     * per tile for 198 tiles, transposed here into tileInfo[field][tile] so one field can be read
     * by tile index.
     */
    private final void loadTileInfo() {
        loadTileAlternates();
        if (tileInfo != null) {
            return;
        }
        int count = tileCount + 2;
        byte[] data = GameStore.resources.readBytes("cc", count * 6);
        tileInfo = new byte[6][count + 2];
        int pos = 0;
        for (int tile = 0; tile < count; tile++) {
            for (int field = 0; field < 6; field++) {
                tileInfo[field][tile] = data[pos];
                pos++;
            }
        }
    }

    /**
     * Loads the animations first, then 315 part records of six bytes from "cu"; all-zero records
     * become null so drawPart skips them.
     */
    private final void loadPartRects() {
        loadAnimations();
        if (partRects != null) {
            return;
        }
        int count = partRectTotal;
        partRects = new byte[count][6];
        byte[] data = GameStore.resources.readBytes("cu", 6 * count);
        int pos = 0;
        for (int part = 0; part < count; part++) {
            boolean filled = false;
            for (int field = 0; field < 6; field++) {
                partRects[part][field] = data[pos];
                if (data[pos] != 0) {
                    filled = true;
                }
                pos++;
            }
            if (!filled) {
                partRects[part] = null;
            }
        }
    }

    /**
     * Fits the bar to whole blocks: with a 9 px block plus a 1 px gap, widths step by 10 up to
     * 166, leaving progressWidth 160 and a margin of 8. loadTotal counts the steps still to come,
     * 196 tile steps and 315 part steps when nothing is cached, 511 in all.
     */
    private final void prepareProgress() {
        int blockSize = drawProgressBlock(null, 0, 0) + 1;
        for (int width = 0; width <= screenWidth - blockSize; width += blockSize) {
            progressWidth = width;
        }
        progressMargin = (screenWidth - progressWidth) / 2;
        // Starting 10 px behind makes the first advanceProgress call paint.
        lastProgressPixels = -10;
        progressPixels = 0;
        loadProgress = 0;
        int total = 0;
        if (tileImages == null) {
            total += tileCount;
        }
        if (unitImages == null) {
            total += partRectTotal;
        }
        loadTotal = total;
    }

    /**
     * Cuts tile images out of three sheets, one pass per sheet over all tiles. A source x or y of
     * 128 or more adds 1 or 2 to the sheet number and is reduced by 128, so source x 200 means
     * sheet 1 at x 72. Mirrorable tiles also get a flipped copy 17 slots higher.
     */
    private final void loadTileImages() {
        loadTileInfo();
        if (tileImages != null) {
            return;
        }
        tileImages = new Image[tileCount + mirroredTileCount];
        int sheet = 0;
        int sheetCount = 3;
        int progressStep = 0;
        for (int sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++) {
            Image image = null;
            try {
                image = Image.createImage("/l" + sheetIndex + ".png");
            } catch (Exception e) {}
            for (int tile = 0; tile < tileCount; tile++) {
                try {
                    int sourceX = toUnsigned(tileInfo[0][tile]);
                    int sourceY = toUnsigned(tileInfo[1][tile]);
                    byte width = tileInfo[2][tile];
                    byte height = tileInfo[3][tile];
                    sheet = 0;
                    if (sourceX >= 128) {
                        sheet++;
                        sourceX -= 128;
                    }
                    if (sourceY >= 128) {
                        sheet += 2;
                        sourceY -= 128;
                    }
                    // On the first pass the working image is replaced by /wp.png on reaching the
                    // background tile and by /wp2.png at the particle tile, so later sheet-0 tiles
                    // in that pass are cut from those pictures.
                    if (sheetIndex == 0) {
                        if (tile == backgroundTile) {
                            image = null;
                            image = Image.createImage("/wp.png");
                        }
                        if (tile == particleTile) {
                            image = null;
                            image = Image.createImage("/wp2.png");
                        }
                    }
                    if (sheet == sheetIndex) {
                        if (width > 0 && height > 0) {
                            // DirectUtils.createImage with ARGB 0 gives a transparent image, so
                            // drawing the sheet shifted by the source position copies just this
                            // tile and keeps its transparency.
                            tileImages[tile] = DirectUtils.createImage(width, height, 0);
                            tileImages[tile].getGraphics().drawImage(image, -sourceX, -sourceY, Graphics.LEFT | Graphics.TOP);
                            if (tile >= mirroredTileStart && tile < mirroredTileStart + mirroredTileCount) {
                                tileImages[tile + mirroredTileCount + mirrorGap] = Image.createImage(image, sourceX, sourceY, width, height, Sprite.TRANS_MIRROR);
                            }
                        } else {
                            tileImages[tile] = null;
                        }
                        // Tiles that markUsedTiles left unflagged are dropped after cutting.
                        if (tilesUsed != null && !tilesUsed[tile]) {
                            tileImages[tile] = null;
                        }
                    }
                } catch (Exception e) {
                    tileImages[tile] = null;
                    System.out.println("Err obg=" + tile + " a=" + sheetIndex + " an=" + sheet + " " + e);
                }
                // One progress step per three tile visits: 3 passes over 196 tiles give 196 steps,
                // matching loadTotal.
                if (++progressStep >= sheetCount) {
                    advanceProgress();
                    progressStep = 0;
                }
            }
        }
    }

    // turns cloud tile runs of the map into drifting clouds
    private final void extractClouds() {
        if (noClouds) {
            return;
        }
        // Clouds from a previous level are freed first.
        try {
            for (int i = 0; i < clouds[0].length; i++) {
                clouds[0][i] = 0;
            }
        } catch (Exception e) {}
        // Scans each row for a cloud's right cap (tile 96), walks left over body tiles (95),
        // clears the run and the cell left of it, and records one cloud of length 1 + body count
        // at the cap's position. Tiles 94, 95, 95, 96 in columns 3..6 become a cloud of length 3
        // at x 120, drawn from then on only as a moving object.
        for (int row = 0; row <= lastRow; row++) {
            for (int column = 0; column <= lastColumn; column++) {
                try {
                    if (tiles[column][row] == 96) {
                        tiles[column][row] = 0;
                        int left = column - 1;
                        int length = 1;
                        for (; tiles[left][row] == 95; left--) {
                            tiles[left][row] = 0;
                            length++;
                        }
                        tiles[left][row] = 0;
                        addCloud(length, column * tileWidth, row * tileHeight);
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Builds tilesUsed for pruning tile images when resources are not kept. It marks the map and
     * background tiles, their blink alternates and, through markTile, the parts of composite
     * tiles. All tiles from the background slices up are then forced in, and cloud or particle
     * tiles are dropped again when those effects are off.
     */
    private final void markUsedTiles() {
        if (keepResources) {
            return;
        }
        tilesUsed = new boolean[tileCount];
        for (int row = 0; row <= lastRow; row++) {
            for (int column = 0; column <= lastColumn; column++) {
                int tile = toUnsigned(tiles[column][row]);
                try {
                    tilesUsed[tile] = true;
                } catch (Exception e) {}
            }
        }
        for (int row = 0; row <= bgLastRow; row++) {
            for (int column = 0; column <= bgLastColumn; column++) {
                int tile = toUnsigned(backgroundTiles[column][row]);
                try {
                    tilesUsed[tile] = true;
                } catch (Exception e) {}
            }
        }
        if (tileAlternates == null) {
            loadTileAlternates();
        }
        try {
            for (int i = 0; i < backgroundTile; i++) {
                if (tilesUsed[i]) {
                    tilesUsed[tileAlternates[i]] = true;
                }
            }
        } catch (Exception e) {}
        if (tileInfo == null) {
            loadTileInfo();
        }
        for (int i = 0; i < tileCount; i++) {
            if (tilesUsed[i]) {
                markTile(i);
            }
        }
        for (int i = 0; i < tileCount - backgroundTile; i++) {
            tilesUsed[i + backgroundTile] = true;
        }
        if (noClouds) {
            tilesUsed[94] = false;
            tilesUsed[95] = false;
            tilesUsed[96] = false;
        }
        if (noParticles) {
            tilesUsed[particleTile] = false;
            tilesUsed[particleTile + 1] = false;
            tilesUsed[particleTile + 2] = false;
            tilesUsed[particleTile + 3] = false;
        }
    }

    /**
     * Rebuilds the background images and the number of background cells to draw. With 20 x 40
     * cells, 8 columns (160 px) need a ninth and 5 rows (200 px) need a sixth; parallax is then
     * recomputed from the new background height.
     */
    private final void setupBackground() {
        createBackground();
        bgColumns = screenWidth / bgCellWidth;
        bgRows = viewHeight / bgCellHeight;
        bgColumnsDrawn = bgColumns;
        bgRowsDrawn = bgRows;
        if (bgColumns * bgCellWidth < screenWidth) {
            bgColumnsDrawn = bgColumns + 1;
        }
        if (bgRows * bgCellHeight < viewHeight) {
            bgRowsDrawn = bgRows + 1;
        }
        computeParallax();
        fillBackgroundTiles();
    }

    /**
     * Cuts /bg.png, or /bg1.png when level byte 2 is 1, into four full-height vertical slices in
     * tiles 174..177 and makes a 4 x 1 background grid. If loading fails, detail 3 is lowered to 2
     * in both the limit and the setting, so the picture is not tried again.
     */
    private final boolean loadBackgroundImage() {
        try {
            Image image = Image.createImage("/bg.png");
            try {
                if (levelData[2] == 1) {
                    Thread.sleep(30L);
                    image = Image.createImage("/bg1.png");
                }
            } catch (Exception e) {
                image = Image.createImage("/bg.png");
            }
            for (int i = 0; i < 5; i++) {
                tileImages[i + backgroundTile] = null;
            }
            int sliceCount = 4;
            int height = image.getHeight();
            int width = image.getWidth();
            int sliceHeight = height;
            int sliceWidth = width / sliceCount;
            int offsetX = 0;
            int offsetY = 0;
            for (int slice = 0; slice < sliceCount; slice++) {
                tileImages[slice + backgroundTile] = Image.createImage(sliceWidth, sliceHeight);
                // Each slice draws the whole picture shifted left by one more slice width than the
                // previous one.
                tileImages[slice + backgroundTile].getGraphics().drawImage(image, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
                offsetX -= sliceWidth;
            }
            bgCellWidth = sliceWidth;
            bgCellHeight = sliceHeight;
            bgLastColumn = sliceCount - 1;
            bgLastRow = 0;
            backgroundTiles = new byte[bgLastColumn + 1][bgLastRow + 1];
            return true;
        } catch (Exception e) {
            if (maxDetailLevel == 3) {
                maxDetailLevel--;
            }
            if (detailLevel == 3) {
                detailLevel--;
            }
            return false;
        }
    }

    /**
     * At detail 3 the picture background is tried first. Otherwise a 200-line vertical gradient is
     * drawn into five 20 x 40 slices (tiles 174..178), forming a one-column grid that drawTiles
     * repeats across. Below detail 1, or without a background, the slices are cleared.
     */
    private final void createBackground() {
        if (drawBackground && detailLevel >= 1) {
            if (detailLevel == 3 && loadBackgroundImage()) {
                return;
            }
            bgCellWidth = 20;
            bgCellHeight = 40;
            Graphics sliceGraphics = null;
            int currentSlice = -1;
            int lineY = 0;
            int lineCount = 5 * bgCellHeight;
            // vertical gradient from the top sky colour to the bottom one
            for (int line = 0; line < lineCount; line++) {
                try {
                    int slice = line / bgCellHeight + backgroundTile;
                    if (slice != currentSlice) {
                        tileImages[slice] = Image.createImage(bgCellWidth, bgCellHeight);
                        sliceGraphics = tileImages[slice].getGraphics();
                        lineY = 0;
                        currentSlice = slice;
                    }
                    sliceGraphics.setColor(skyTopRed + (skyBottomRed - skyTopRed) * line / lineCount,
                            skyTopGreen + (skyBottomGreen - skyTopGreen) * line / lineCount,
                            skyTopBlue + (skyBottomBlue - skyTopBlue) * line / lineCount);
                    sliceGraphics.drawLine(0, lineY, bgCellWidth, lineY);
                } catch (Exception e) {}
                lineY++;
            }
            bgLastColumn = 0;
            bgLastRow = 4;
            backgroundTiles = new byte[bgLastColumn + 1][bgLastRow + 1];
            return;
        }
        for (int i = 0; i < 5; i++) {
            tileImages[i + backgroundTile] = null;
        }
    }

    /**
     * Reads one byte per tile below the background slices from resource "ta", once.
     */
    private final void loadTileAlternates() {
        if (tileAlternates != null) {
            return;
        }
        int count = backgroundTile;
        byte[] data = GameStore.resources.readBytes("ta", backgroundTile);
        tileAlternates = new byte[count];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            tileAlternates[i] = data[pos];
            pos++;
        }
    }

    /**
     * Three bytes per talk event (first line, line count, chance), so a 90-byte resource yields 30
     * events. They are transposed into talkTable[field][event] and read unsigned; an empty
     * resource leaves the table null.
     */
    private final void loadTalkTable() {
        if (talkTable != null) {
            return;
        }
        String name = "tlkm";
        int entries = GameStore.resources.size(name) / 3;
        if (entries < 1) {
            return;
        }
        talkTable = new int[3][entries];
        byte[] data = GameStore.resources.readBytes(name, talkTable[0].length * talkTable.length);
        int pos = 0;
        for (int entry = 0; entry < talkTable[0].length; entry++) {
            for (int field = 0; field < talkTable.length; field++) {
                talkTable[field][entry] = toUnsigned(data[pos]);
                pos++;
            }
        }
    }

    /**
     * Loads one sheet per unit type from /u<type>.png plus a mirrored copy 7 slots higher, used
     * for units facing right. Types excluded by unitsUsed get no image and their mirror step fails
     * inside its guard. Each type advances progress 45 times, 315 in all, matching loadTotal.
     */
    private final void loadUnitImages() {
        loadPartRects();
        if (unitImages != null) {
            return;
        }
        int typeCount = unitTypes;
        int mirrorOffset = unitTypes;
        unitImages = new Image[mirrorOffset * 2];
        for (int type = 0; type < typeCount; type++) {
            Image image = null;
            boolean needed = true;
            if (unitsUsed != null && !unitsUsed[type]) {
                needed = false;
            }
            if (needed) {
                try {
                    image = Image.createImage("/u" + type + ".png");
                } catch (Exception e) {}
            }
            try {
                unitImages[type] = image;
                unitImages[type + mirrorOffset] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
            } catch (Exception e) {}
            for (int part = 0; part < partsPerUnit; part++) {
                if (typeCount > 1) {
                    advanceProgress();
                }
            }
        }
    }

    // drops unit types without images and replaces them in the level data
    private final void selectUnitTypes() {
        // Entity records are (column, row, type) triplets from entityDataOffset; the type is the
        // third byte, hence two skips before reading it. unitsUsed is indexed by type - 1.
        unitsUsed = new boolean[unitTypes];
        int pos = entityDataOffset;
        try {
            int goalCount = 0;
            for (int entry = 0; entry < entityEntries; entry++) {
                pos++;
                pos++;
                byte type = levelData[pos];
                pos++;
                if (goalType == type) {
                    goalCount++;
                }
                if (type > 0 && type <= unitTypes) {
                    unitsUsed[type - 1] = true;
                }
            }
            // A second goal forces type 2's sheet in, because step and touchUnit show non-final
            // goals with type 2.
            if (goalCount > 1) {
                unitsUsed[1] = true;
            }
            boolean missing = false;
            // Types whose sheet resource is absent under both names are dropped and flagged as
            // missing.
            for (int type = 0; type < goalType - 1 && type < 6; type++) {
                if (unitsUsed[type] && (GameStore.resources.size("u" + type) <= 0 && GameStore.resources.size("up" + type) <= 0)) {
                    unitsUsed[type] = false;
                    missing = true;
                }
            }
            // When types must be limited, at most "allowed" non-player types are kept in slot
            // order: 17 when resources are kept, 2 otherwise, 1 for singleUnitType. replacement
            // ends as the last kept type number, so with 2 allowed and indices 1, 2, 3 in use,
            // index 3 is dropped and its entities become type 3.
            if (singleUnitType || missing || !keepResources) {
                int replacement = 2;
                int used = 0;
                int allowed = 1;
                if (!singleUnitType) {
                    if (keepResources) {
                        allowed = 17;
                    } else {
                        allowed = 2;
                    }
                }
                for (int type = 1; type < goalType - 1 && type < 6; type++) {
                    if (unitsUsed[type]) {
                        if (++used > allowed) {
                            unitsUsed[type] = false;
                        } else {
                            replacement = type + 1;
                        }
                    }
                }
                int typePos = entityDataOffset;
                for (int entry = 0; entry < entityEntries; entry++) {
                    typePos++;
                    typePos++;
                    byte type = levelData[typePos];
                    if (type > 0 && type <= unitTypes && !unitsUsed[type - 1]) {
                        levelData[typePos] = (byte) replacement;
                    }
                    typePos++;
                }
            }
            // With resources kept, unitsUsed is cleared so loadUnitImages loads every sheet.
            if (keepResources) {
                unitsUsed = null;
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Works only on ground kinds 6000 or 2000, which probeGround gives when a ladder lies at or
     * below the unit; the unit moves down by its y speed.
     */
    private final boolean climbDown(int index) {
        if (units[22][index] != 6000 && units[22][index] != 2000) {
            return false;
        }
        units[2][index] += units[14][index];
        climbAnimate(index);
        return true;
    }

    /**
     * Only restricts drawing to the view; firstEndFrame is cleared on the first call.
     */
    private final void prepareEndScene(Graphics graphics) {
        if (firstEndFrame) {
            firstEndFrame = false;
        }
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
    }

    /**
     * Draws the end-of-level overlay each frame. The curtain grows 4 px per frame, and on a loss
     * black bars of that height cover top and bottom; after 27 frames it passes half height (104)
     * and curtainDone is set. On completing the game, unit slots are reused as drifting heart
     * tiles, and the end message is then shown in the speech bubble.
     */
    private final void drawLevelEnd(Graphics graphics) {
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
        try {
            // endMarker is a 1 x 1 image used as a once-per-level flag; loadLevel clears it, so
            // this setup runs on the first call after each load.
            if (endMarker == null) {
                endMarker = Image.createImage(1, 1);
                textTop = viewTop + 3;
                curtainHeight = 0;
                if (!gameCompleted) {
                    sceneDirty = false;
                }
                if (gameCompleted) {
                    // Slots 1 and up become free (type 0) with random screen positions and drift
                    // velocities; the loop below moves and draws only the ones with some velocity.
                    for (int i = 1; i < units[0].length; i++) {
                        units[0][i] = 0;
                        units[1][i] = Math.abs(random.nextInt() % screenWidth);
                        units[2][i] = Math.abs(random.nextInt() % viewHeight);
                        units[13][i] = random.nextInt() % 10 >> 1;
                        units[14][i] = 2 + Math.abs(random.nextInt() % 10);
                    }
                }
            }
            boolean showText = true;
            graphics.setColor(0);
            if (!gameCompleted) {
                graphics.fillRect(0, 0, screenWidth, curtainHeight);
                graphics.fillRect(0, screenHeight - curtainHeight, screenWidth, screenHeight - (screenHeight - curtainHeight));
                try {
                    // The killer is drawn only while the player is still on the map; the player is
                    // forced back to the player type before drawing.
                    if (playerOnMap) {
                        drawUnit(graphics, killerIndex);
                    }
                    units[0][0] = playerType;
                    drawUnit(graphics, 0);
                } catch (Exception e) {}
                sceneDirty = true;
            }
            if (!curtainDone) {
                curtainHeight += 4;
                if (curtainHeight > halfHeight) {
                    curtainTime = System.currentTimeMillis();
                    curtainDone = true;
                    sceneDirty = true;
                }
            }
            if (gameCompleted) {
                for (int i = 1; i < 20; i++) {
                    if (units[0][i] == 0 && (units[13][i] != 0 || units[14][i] != 0)) {
                        try {
                            graphics.drawImage(tileImages[190], units[1][i], units[2][i] + viewTop, Graphics.HCENTER | Graphics.VCENTER);
                        } catch (Exception e) {}
                        units[1][i] += units[13][i];
                        units[2][i] += units[14][i];
                        if (units[2][i] < 0) {
                            units[2][i] += viewHeight;
                        }
                        if (units[2][i] > viewHeight) {
                            units[2][i] -= viewHeight;
                        }
                        if (units[1][i] < 0) {
                            units[1][i] += screenWidth;
                        }
                        if (units[1][i] > screenWidth) {
                            units[1][i] -= screenWidth;
                        }
                    }
                }
            }
            if (showText) {
                // Message row 3 entry 0 is the loss text, 1 the win text and 2 the game-completed
                // text.
                int textIndex = 0;
                if (won) {
                    textIndex = 1;
                    if (gameCompleted) {
                        textIndex++;
                    }
                }
                String text = texts[3][textIndex];
                speakerIndex = 0;
                bubbleWidth = maxBubbleWidth;
                bubbleLines = GameStore.resources.wrapText(text, MenuScreen.textRenderer, bubbleWidth, true);
                int newline = 13;
                if (!won) {
                    // For killers of type 2..5 a sentence is built from entries 3, killerType + 3
                    // and 10, so type 4 uses entry 7. Character 13 separates the parts and the row
                    // 4 text follows.
                    if (killerType >= 2 && killerType <= 5) {
                        text += (char) newline + texts[3][3] + texts[3][killerType + 3] + texts[3][10];
                    }
                    bubbleLines = GameStore.resources.wrapText(text + (char) newline + texts[4][0], MenuScreen.textRenderer, bubbleWidth, true);
                    // A player who fell off the map gets only the row 4 text.
                    if (!playerOnMap) {
                        bubbleLines = GameStore.resources.wrapText(texts[4][0], MenuScreen.textRenderer, bubbleWidth, true);
                    }
                }
                drawBubble(graphics);
            }
        } catch (Exception e) {}
    }

    /**
     * Chooses the nearest unit of the given type that has been on screen (any non-player for a
     * negative type), measured as half the Manhattan distance to the player. The starting bound
     * mapWidth + mapHeight exceeds any such distance, and with no match the bubble is dropped.
     */
    private final void findSpeaker(int type) {
        speakerIndex = 0;
        int nearest = mapWidth + mapHeight;
        int found = -1;
        for (int i = 1; i < unitSlots; i++) {
            if (units[0][i] != 0 && units[18][i] > 0 && (units[0][i] == type || type < 0 && i > 0)) {
                int distance = (Math.abs(units[1][0] - units[1][i]) + Math.abs(units[2][0] - units[2][i])) / 2;
                if (distance < nearest) {
                    nearest = distance;
                    found = i;
                }
            }
        }
        if (found < 0) {
            bubbleLines = null;
            return;
        }
        speakerIndex = found;
    }

    /**
     * Opens a bubble for one talk line. Lines beginning with '_' are said by the nearest unit of
     * talkType, others by the player in slot 0.
     */
    private final void showTalk(int line) {
        try {
            speakerIndex = 0;
            String text;
            if (talkLines[line].charAt(0) != '_') {
                text = talkLines[line];
            } else {
                text = talkLines[line].substring(1, talkLines[line].length());
                findSpeaker(talkType);
                talkType = -1;
            }
            // The wrap width is a third of the text width clamped to 88..117, so a 450 px text
            // wraps at 117 px.
            int width = MenuScreen.textRenderer.stringWidth(text) / 3;
            if (width < halfWidth) {
                width = halfWidth;
            }
            if (width > maxBubbleWidth) {
                width = maxBubbleWidth;
            }
            bubbleLines = GameStore.resources.wrapText(text, MenuScreen.textRenderer, width, true);
            int widest = 0;
            for (int i = 0; i < bubbleLines.length; i++) {
                int lineWidth = MenuScreen.textRenderer.stringWidth(bubbleLines[i]);
                if (widest < lineWidth) {
                    widest = lineWidth;
                }
            }
            // The bubble is then shrunk to the widest wrapped line.
            bubbleWidth = widest;
            bubbleSideReset = true;
            bubbleLine = 0;
            lastTalkTime = System.currentTimeMillis();
            return;
        } catch (Exception e) {
            bubbleLines = null;
        }
    }

    final void leaveMenu() {
        inMenu = false;
    }

    final void start() {
        // Makes this canvas the current display before the game thread draws to it.
        Display.getDisplay(AppMidlet.instance).setCurrent(this);
        // A start after a pause in the menu leaves the running menu as it is.
        if (inMenu && (menu == null || !menu.running)) {
            saveOnMenu = false;
            openMenu();
            saveOnMenu = true;
        }
        running = true;
        // A start after a pause finds the game thread still running.
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    public void hideNotify() {
        super.hideNotify();
    }

    /**
     * Inverse of toUnsigned for 0..255: 200 becomes 200 - 256 = -56.
     */
    static final byte toSignedByte(int value) {
        int result = value;
        if (value > 127) {
            result = value - 256;
        }
        return (byte) result;
    }

    /**
     * Runs on the UI thread. In the menu, keys go to MenuScreen; otherwise negative device codes
     * are turned into keypad codes: -1 up to 2, -2 down to 8, -3 left to 4, -4 right to 6, -5 and
     * -6 to 5, -7 to the menu key.
     */
    protected final void keyPressed(int keyCode) {
        if (inMenu) {
            menu.queueKey(keyCode);
            return;
        }
        if (keyCode == -1) {
            keyCode = KEY_NUM2;
        }
        if (keyCode == -2) {
            keyCode = KEY_NUM8;
        }
        if (keyCode == -3) {
            keyCode = KEY_NUM4;
        }
        if (keyCode == -4) {
            keyCode = KEY_NUM6;
        }
        if (keyCode == -6 || keyCode == -5) {
            keyCode = KEY_NUM5;
        }
        if (keyCode == -7) {
            keyCode = menuKey;
        }
        // Fire before play, star, the menu key, 0 and any key while the menu is open are one-shot
        // keys; all others repeat while held.
        if (!(keyCode == KEY_NUM5 && !playing || keyCode == KEY_STAR) && keyCode != menuKey && keyCode != 48 && !menuOpen) {
            keyMove = true;
            keyImmediate = false;
        } else {
            keyImmediate = true;
            keyMove = false;
        }
        keyHandled = false;
        currentKey = keyCode;
    }

    protected final void keyReleased(int keyCode) {
        if (inMenu) {
            menu.releaseKey(keyCode);
            return;
        }
        // A key already handled is cleared at once; otherwise processKey clears it after its
        // single handling.
        if (keyHandled) {
            currentKey = 0;
        } else {
            releasePending = true;
        }
    }

    /**
     * Handles a key while the in-game menu is open, with play paused. Up/left and down/right move
     * the selection with wrap-around, skipping item 3 when detail cannot change. Fire activates
     * the item: 0 resume, 1 sound, 2 talk, 3 detail, 4 restart, 5 save and go to the main menu, 6
     * save and quit.
     */
    private final void handleMenuKey() {
        playing = false;
        switch (currentKey) {
            case KEY_NUM2:
            case KEY_NUM4:
                menuIndex--;
                if (menuIndex == 3 && maxDetailLevel < 1) {
                    menuIndex--;
                }
                if (menuIndex < 0) {
                    menuIndex = menuItemCount - 1;
                }
                break;
            case KEY_NUM5:
                saveOnMenu = true;
                switch (menuIndex) {
                    case 0:
                        menuOpen = false;
                        break;
                    case 1:
                        GameStore.soundOn = !GameStore.soundOn;
                        if (!GameStore.soundOn) {
                            // Turning sound off also closes the sound player.
                            closeSound();
                        }
                        saveSettings();
                        break;
                    case 2:
                        GameStore.talkOn = !GameStore.talkOn;
                        break;
                    case 3:
                        detailLevel++;
                        if (detailLevel > maxDetailLevel) {
                            detailLevel = 0;
                        }
                        // Changing detail rebuilds the background images at once, since
                        // createBackground depends on it.
                        setupBackground();
                        saveSettings();
                        break;
                    case 4:
                        // Restart clears the saved-game marker before the current level is
                        // reloaded.
                        GameStore.savedState = 0;
                        saveSettings();
                        restartLevel(true, false);
                        menuOpen = false;
                        break;
                    case 5:
                        saveProgress();
                        exitRequested = false;
                        advancePending = false;
                        menuOpen = false;
                        playing = true;
                        openMenu();
                        break;
                    case 6:
                        saveProgress();
                        exitRequested = true;
                        // Clearing running ends both run loops, after which the game thread shuts
                        // the application down.
                        running = false;
                        return;
                    default:
                        break;
                }
                sceneDirty = true;
                break;
            case KEY_NUM6:
            case KEY_NUM8:
                menuIndex++;
                if (menuIndex == 3 && maxDetailLevel < 1) {
                    menuIndex++;
                }
                if (menuIndex >= menuItemCount) {
                    menuIndex = 0;
                }
                break;
            default:
                break;
        }
        if (!menuOpen) {
            hudDirty = true;
        }
    }

    /**
     * Applies currentKey once. The order matters: end-of-level confirmation comes first, then the
     * free-scroll and menu toggles, then menu navigation, and only then player control.
     */
    private final void handleKey() {
        keyHandled = true;
        boolean wasOpen = menuOpen;
        if (levelOver) {
            // Once the end scene is ready, fire or the menu key continues. After a win it either
            // reloads (checkLevelEnd already advanced GameStore.level) or, when the game is
            // completed, opens the main menu; after a loss the level reloads.
            if (endReady && (currentKey == KEY_NUM5 || currentKey == menuKey)) {
                if (won) {
                    if (advancePending) {
                        restartLevel(false, true);
                    } else {
                        openMenu();
                        MenuScreen.gameCompleted = gameCompleted;
                    }
                } else {
                    restartLevel(false, false);
                }
            }
            return;
        }
        if (currentKey == KEY_STAR) {
            freeScroll = !freeScroll;
        }
        // The menu key first leaves free scroll, so opening the menu from free scroll takes two
        // presses.
        if (currentKey == menuKey) {
            if (freeScroll) {
                freeScroll = false;
                return;
            }
            menuOpen = !menuOpen;
        }
        if (wasOpen && !menuOpen) {
            hudDirty = true;
        }
        if (menuOpen) {
            handleMenuKey();
            return;
        }
        sceneDirty = true;
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean fire = false;
        switch (currentKey) {
            case KEY_NUM2:
                up = true;
                break;
            case KEY_NUM4:
                left = true;
                break;
            case KEY_NUM5:
                fire = true;
                break;
            case KEY_NUM6:
                right = true;
                break;
            case KEY_NUM8:
                down = true;
                break;
            default:
                break;
        }
        // Free scroll moves the camera 10 px per key; step still clamps it to the map.
        if (freeScroll) {
            if (left) {
                cameraX -= 10;
            }
            if (right) {
                cameraX += 10;
            }
            if (up) {
                cameraY -= 10;
            }
            if (down) {
                cameraY += 10;
            }
            // In test mode key 0 steps every unit's animation frame, wrapping at 23.
            if (currentKey == KEY_NUM0 && testMode) {
                for (int i = 0; i < unitSlots; i++) {
                    if (units[0][i] > 0) {
                        units[5][i]++;
                        if (units[5][i] >= framesPerType) {
                            units[5][i] = 0;
                        }
                    }
                }
                return;
            }
            return;
        }
        // The player moves only when alive, not attacking or knocked out, not held in a grab and
        // with nonzero health.
        if (units[0][0] > 0 && units[5][0] < attackFrame && grabbedUnit < 0 && units[12][0] != 0) {
            if (left) {
                moveLeft(0);
            }
            if (right) {
                moveRight(0);
            }
            if (flyCheat) {
                if (up) {
                    units[2][0] = units[2][0] - units[13][0];
                }
                if (down) {
                    // Setting the previous x to -1 keeps updateIdle from treating the player as
                    // standing still, so the crouch frame survives the next idle check.
                    units[8][0] = -1;
                    units[5][0] = crouchFrame;
                    units[2][0] = units[2][0] + units[13][0];
                }
            } else {
                // Up climbs when on a ladder; otherwise it starts a jump, and only from the
                // ground.
                if (up && (!climbUp(0) && checkGround(0))) {
                    jumpStep(0);
                }
                if (down && !climbDown(0)) {
                    units[8][0] = -1;
                    units[5][0] = crouchFrame;
                }
            }
            if (fire) {
                units[8][0] = -1;
                units[5][0] = attackFrame;
                playSound(1);
            }
        }
    }

    private final void processKey() {
        handleKey();
        if (releasePending) {
            currentKey = 0;
            releasePending = false;
        }
    }

    /**
     * Hard limits applied after followPlayer: the player's 20 px cell is kept at least 20 px
     * inside each edge of the view, using up to 20 scroll steps (40 px) per axis per frame.
     */
    private final void keepPlayerVisible() {
        int rightLimit = screenWidth - scrollMargin;
        int left = units[1][0] - cameraX;
        int right = left + 20;
        int maxStepsX = 20;
        int stepsX = 0;
        while ((left < scrollMargin || right > rightLimit) && stepsX < maxStepsX) {
            if (left < scrollMargin) {
                scrollLeft();
            }
            if (right > rightLimit) {
                scrollRight();
            }
            left = units[1][0] - cameraX;
            right = left + 20;
            stepsX++;
        }
        int topLimit = 20;
        int bottomLimit = viewHeight - 20;
        int top = units[2][0] - cameraY;
        int bottom = top + 20;
        int maxStepsY = 20;
        int stepsY = 0;
        while ((top < topLimit || bottom > bottomLimit) && stepsY < maxStepsY) {
            if (top < topLimit) {
                scrollUp();
            }
            if (bottom > bottomLimit) {
                scrollDown();
            }
            top = units[2][0] - cameraY;
            bottom = top + 20;
            stepsY++;
        }
    }

    final void afterStep() {}

    /**
     * Loads the stored settings; the result is always true, so loadLevel spawns the level's units
     * on normal levels too.
     */
    final boolean loadSettings() {
        GameStore.load();
        return true;
    }

    /**
     * Loads GameStore.level, with slot 0 for the demo. It resets per-level state, reads the level
     * bytes, builds the map grids and unit tables, stamps objects, spawns units and loads images
     * behind a progress bar, then builds background, clouds and particles. Objects must be placed
     * before heights and coin counts, and units before the camera start.
     */
    final void loadLevel() {
        // Without kept resources, a change of level frees the images so they are loaded again for
        // the new set of used tiles, and the title is repainted.
        if (GameStore.level != loadedLevel && !keepResources) {
            tileImages = null;
            unitImages = null;
            clearPending = true;
        }
        if (activeRangeX < screenWidth + 10) {
            activeRangeX = screenWidth + 10;
        }
        if (activeRangeY < screenHeight + 10) {
            activeRangeY = screenHeight + 10;
        }
        loadedLevel = GameStore.level;
        grabbedUnit = -1;
        bubbleLines = null;
        heartBlinkTime = 0L;
        hudDirty = true;
        playerOnMap = true;
        advancePending = false;
        exitRequested = false;
        saveOnMenu = true;
        levelOver = false;
        curtainDone = false;
        endReady = false;
        won = false;
        gameCompleted = false;
        pendingSound = -1;
        endMarker = null;
        levelData = null;
        tilesUsed = null;
        unitsUsed = null;
        sceneDirty = false;
        menuOpen = false;
        if (!drawBackground) {
            solidBackground = true;
        }
        hudAtOffset = false;
        viewHeight = screenHeight;
        viewTop = 0;
        columns = screenWidth / tileWidth;
        rows = viewHeight / tileHeight;
        columnsDrawn = columns;
        rowsDrawn = rows;
        if (columns * tileWidth < screenWidth) {
            columnsDrawn = columns + 1;
        }
        if (rows * tileHeight < viewHeight) {
            rowsDrawn = rows + 1;
        }
        // The level file holds levelCount + 1 slots of 876 bytes; 876 / 3 - 30 - 3 = 259 object
        // records follow the header and entities.
        int levelSlots = levelCount + 1;
        int levelSize = 876;
        objectEntries = levelSize / 3 - entityEntries - entityDataOffset / 3;
        byte marker = 0;
        byte[] data = null;
        boolean readDefault = true;
        // The demo level reads resource "ml" whole and uses it if its first byte is positive.
        if (GameStore.level < 1) {
            data = GameStore.resources.readBytes("ml", -1);
            if (data != null) {
                levelSize = data.length;
                readDefault = false;
                if (data[0] <= 0) {
                    readDefault = true;
                }
            }
        }
        // Otherwise "ll" is read; if its first byte is not positive "lm" is read instead, and both
        // reads repeat while "lm" starts with 0.
        if (readDefault || data == null) {
            for (; marker == 0; marker = data[0]) {
                data = GameStore.resources.readBytes("ll", levelSize * levelSlots);
                try {
                    Thread.sleep(17L);
                } catch (Exception e) {}
                if (data[0] > 0) {
                    break;
                }
                data = GameStore.resources.readBytes("lm", levelSize * levelSlots);
            }
        }
        levelData = new byte[levelSize];
        // Level n uses slot n - 1; the demo uses slot 0 of whichever data was read.
        int levelIndex = GameStore.level - 1;
        if (levelIndex < 0) {
            levelIndex = 0;
        }
        int pos = levelSize * levelIndex;
        for (int i = 0; i < levelSize; i++) {
            levelData[i] = data[pos];
            pos++;
        }
        lastColumn = levelData[0];
        lastRow = levelData[1];
        skyTopRed = toUnsigned(levelData[3]);
        skyTopGreen = toUnsigned(levelData[4]);
        skyTopBlue = toUnsigned(levelData[5]);
        skyBottomRed = toUnsigned(levelData[6]);
        skyBottomGreen = toUnsigned(levelData[7]);
        skyBottomBlue = toUnsigned(levelData[8]);
        try {
            // The flat sky colour is the average of the gradient ends, so (0, 255, 0) and (255, 0,
            // 0) give (127, 127, 0).
            plainRed = (skyTopRed + skyBottomRed) / 2;
            plainGreen = (skyTopGreen + skyBottomGreen) / 2;
            plainBlue = (skyTopBlue + skyBottomBlue) / 2;
        } catch (Exception e) {}
        bgLastColumn = 0;
        bgLastRow = 4;
        mapWidth = (lastColumn + 1) * tileWidth;
        mapHeight = (lastRow + 1) * tileHeight;
        // A map 40 columns wide is 800 px, so the camera can go up to 800 - 176 = 624.
        maxCameraX = mapWidth - screenWidth;
        maxCameraY = mapHeight - viewHeight;
        heights = new byte[lastColumn + 1][lastRow + 1];
        tiles = new byte[lastColumn + 1][lastRow + 1];
        coinLayer = new byte[lastColumn + 1][lastRow + 1];
        backgroundTiles = new byte[1][bgLastRow + 1];
        // units has 25 field rows and one column per slot plus one; shots likewise has 14 rows and
        // shotSlots + 1 columns.
        units = new int[25][unitSlots + 1];
        blinkingUnit = -1;
        shots = new int[14][shotSlots + 1];
        prepareProgress();
        fillBackgroundTiles();
        loadHeights();
        selectUnitTypes();
        tilesUsed = null;
        if (GameStore.level < 1) {
            spawnUnits();
        } else if (loadSettings()) {
            spawnUnits();
        }
        // The camera starts on the player's position; step clamps it and followPlayer eases it
        // from there.
        cameraX = units[1][0];
        cameraY = units[2][0];
        objectBlocks = null;
        markUsedTiles();
        loadTileImages();
        tilesUsed = null;
        // Run again right before loadUnitImages, which reads unitsUsed to skip unneeded sheets.
        selectUnitTypes();
        loadUnitImages();
        unitsUsed = null;
        if (entityDataOffset >= 9 || !drawBackground) {
            setupBackground();
        }
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/ar.png");
            } catch (Exception e) {}
        }
        extractClouds();
        createParticles();
        // checkLevelEnd waits 1777 ms after this moment, so the first end check comes about 2.8 s
        // after loading.
        endCheckTime = System.currentTimeMillis() + 999L;
        // Forces updateClouds to choose a fresh wind now.
        nextCloudChange = 0L;
        updateClouds();
        firstLevelLoad = false;
        sceneDirty = true;
    }

    /**
     * Switches to MenuScreen. Settings are saved if requested, and when MenuScreen does not allow
     * resuming, the game drops back to the demo level 0. The menu object is created once and
     * reused afterwards.
     */
    private final void openMenu() {
        menuOpen = false;
        firstStart = false;
        viewTop = 0;
        viewHeight = screenHeight;
        if (saveOnMenu) {
            saveSettings();
        }
        if (!MenuScreen.resumeAllowed && menuAtStart) {
            playing = false;
            GameStore.level = 0;
        }
        if (menu == null) {
            menu = new MenuScreen(this);
        } else {
            menu.resetInputState();
        }
        inMenu = true;
        menu.onShow();
    }

    /**
     * Toggles the shared blink phase every 233 ms; it drives tile alternates, bobbing tiles, the
     * coin counter and the last heart.
     */
    private final void updateBlink() {
        long now = System.currentTimeMillis();
        if (now < blinkTick + 233L) {
            return;
        }
        blinkTick = now;
        blink = !blink;
    }

    /**
     * Advances the walk frame: the player cycles 1..4, while other units cycle 1..2 because frame
     * 3 wraps to 1 for them. Units on a ladder use the climb cycle instead, and attack and
     * knock-out frames are left alone.
     */
    private final void walkAnimate(int index) {
        if (isClimbing(index)) {
            climbAnimate(index);
            return;
        }
        int frame = units[5][index];
        if (++frame < 1) {
            frame = 1;
        }
        if (index == 0) {
            if (frame > walkFrames) {
                frame = 1;
            }
        } else if (frame > walkFrames || frame == 3) {
            frame = 1;
        }
        if (units[5][index] < attackFrame) {
            units[5][index] = frame;
        }
    }

    /**
     * Cycles frames 9..12, restarting at 9 from any frame outside that range.
     */
    private final void climbAnimate(int index) {
        int frame = units[5][index];
        if (++frame < climbFrame || frame >= grabFrame) {
            frame = climbFrame;
        }
        if (units[5][index] < attackFrame) {
            units[5][index] = frame;
        }
    }

    /**
     * For units in a normal frame with health, a unit that is not jumping and has not moved since
     * its last recorded position gets idle frame 0, or a climb frame on a ladder; a moving unit
     * has its position recorded. The grabbing player and the grabbed unit keep their grab frames.
     */
    private final void updateIdle() {
        for (int i = 0; i < unitSlots; i++) {
            if (units[0][i] > 0 && units[5][i] > 0 && units[5][i] < attackFrame && units[12][i] != 0) {
                if (units[3][i] <= 0 && units[1][i] == units[8][i] && units[2][i] == units[9][i]) {
                    if (grabbedUnit < 0 || i != 0 && i != grabbedUnit) {
                        if (isClimbing(i)) {
                            if (units[5][i] < climbFrame) {
                                units[5][i] = climbFrame;
                            }
                            if (units[5][i] >= grabFrame && units[5][i] < attackFrame) {
                                units[5][i] = climbFrame;
                            }
                            if (units[3][i] > 0) {
                                units[3][i] = 0;
                            }
                        } else {
                            units[5][i] = 0;
                        }
                    }
                } else {
                    units[8][i] = units[1][i];
                    units[9][i] = units[2][i];
                }
            }
        }
    }

    /**
     * Moves one pixel at a time up to the x speed, each time asking canMove about a point
     * walkProbe (10 px) ahead. On a slope (ground kind 1000) the probe shrinks to 1 px and the
     * step count drops by 2, so the player's 7 becomes 5. Afterwards the unit faces left and its
     * dx is recorded.
     */
    private final void moveLeft(int index) {
        int steps = units[13][index];
        for (int i = 0; i < steps; i++) {
            int walkProbe = this.walkProbe;
            if (units[22][index] == 1000) {
                walkProbe = 1;
                steps = units[13][index] - 2;
            }
            if (canMove(index, units[1][index] - walkProbe, units[2][index], -walkProbe)) {
                units[1][index]--;
            }
        }
        units[4][index] = 1;
        units[6][index] = -steps;
        walkAnimate(index);
    }

    /**
     * Mirror of moveLeft; facing 0 means right.
     */
    private final void moveRight(int index) {
        int steps = units[13][index];
        for (int i = 0; i < steps; i++) {
            int walkProbe = this.walkProbe;
            if (units[22][index] == 1000) {
                walkProbe = 1;
                steps = units[13][index] - 2;
            }
            if (canMove(index, units[1][index] + walkProbe, units[2][index], walkProbe)) {
                units[1][index]++;
            }
        }
        units[4][index] = 0;
        units[6][index] = steps;
        walkAnimate(index);
    }

    /**
     * Runs the behaviour of each non-player unit that is near the player (or the camera on the
     * demo level), has been on screen, or when activateAll is set. Items only check collisions.
     * Other units patrol, react to seeing the player, chase, attack, turn when stuck, climb and
     * jump.
     */
    private final void updateEnemies() {
        int offsetX = 0;
        int sightHeight = 40;
        int targetX = units[1][0];
        int targetY = units[2][0];
        if (GameStore.level < 1) {
            targetX = cameraX;
            targetY = cameraY;
        }
        for (int unit = 1; unit < unitSlots; unit++) {
            if (units[0][unit] > 0 && units[5][unit] < attackFrame && (Math.abs(units[1][unit] - targetX) < activeRangeX && Math.abs(units[2][unit] - targetY) < activeRangeY || activateAll
                    || units[18][unit] > 0 || GameStore.level < 1)) {
                int type = units[0][unit];
                int oldX = units[1][unit];
                int oldY = units[2][unit];
                int oldFacing = units[4][unit];
                int oldDx = units[6][unit];
                if (type >= itemTypeBase) {
                    checkCollisions(unit, false);
                } else if (unit != grabbedUnit) {
                    // Grounded units take one walk move in their facing direction each frame.
                    if (onGround(unit)) {
                        if (units[4][unit] > 0) {
                            moveLeft(unit);
                        } else {
                            moveRight(unit);
                        }
                    }
                    if (units[0][0] > 0 && (grabbedUnit < 0 && !invulnerable || type == 7)) {
                        // offsetX is turned so that positive means the player lies ahead in the
                        // unit's facing direction; for type 7 it is flipped again.
                        offsetX = units[1][unit] - targetX;
                        int distanceY = Math.abs(units[2][unit] - targetY);
                        if (units[4][unit] <= 0) {
                            offsetX = -offsetX;
                        }
                        if (type == 7) {
                            offsetX = -offsetX;
                        }
                        // Base chances per frame are 10, or 150 for type 7. Seeing the player
                        // ahead within 40 px vertically and 20..196 px horizontally raises this to
                        // 90 (110 for type 7), and an airborne type 7 drops to 1.
                        int chance = 10;
                        if (type == 7) {
                            chance = 150;
                        }
                        if (distanceY < sightHeight && offsetX > 20 && offsetX <= screenWidth + 20) {
                            chance = 90;
                            if (units[0][unit] == 7) {
                                chance = 110;
                            }
                        }
                        if (type == 7 && !onGround(unit)) {
                            chance = 1;
                        }
                        // Types 3 and 4 and type 7 turn around with that chance when the player is
                        // more than 30 px behind them.
                        if (distanceY < sightHeight && -offsetX > 30 && -offsetX <= screenWidth + 20 && (type == chaserType || type == chaserType + 1 || type == 7) && randomPercent() < chance) {
                            units[4][unit]++;
                            if (units[4][unit] > 1) {
                                units[4][unit] = 0;
                            }
                            units[6][unit] = -units[6][unit];
                            if (grabbedUnit < 0) {
                                checkCollisions(unit, false);
                            }
                            continue;
                        }
                        // Above 30 the unit chases. A chaser within 20 px of the player's height
                        // tries a melee attack; otherwise the unit takes an extra walk step using
                        // walk frames 3..4, and a jumper that has not moved since its last record
                        // jumps.
                        if (chance > 30) {
                            boolean chase = units[5][unit] < attackFrame && units[0][unit] != goalType;
                            if (units[0][unit] == chaserType && chase && distanceY <= 20 && (units[12][0] > 0 || units[5][0] < knockedFrame)) {
                                chase = !startAttack(unit);
                            }
                            if (chase) {
                                int frame = units[5][unit];
                                if (units[4][unit] > 0) {
                                    moveLeft(unit);
                                } else {
                                    moveRight(unit);
                                }
                                if (frame < 3) {
                                    if (frame >= 1) {
                                        frame += 2;
                                    } else {
                                        frame = 3;
                                    }
                                }
                                units[5][unit] = frame;
                                if (units[8][unit] == units[1][unit] && type == jumperType && onGround(unit)) {
                                    units[9][unit] = units[2][unit] - 1;
                                    jumpStep(unit);
                                }
                            }
                        }
                    }
                    // A unit that has not moved since its position was last recorded is stuck, so
                    // it turns around and walks back.
                    if (units[8][unit] == units[1][unit] && units[9][unit] == units[2][unit]) {
                        int facing = units[4][unit];
                        if (onGround(unit)) {
                            units[4][unit]++;
                            if (units[4][unit] > 1) {
                                units[4][unit] = 0;
                            }
                            units[6][unit] = -units[6][unit];
                            if (units[4][unit] > 0) {
                                moveLeft(unit);
                            } else {
                                moveRight(unit);
                            }
                            int distanceY = Math.abs(units[2][unit] - targetY);
                            if (type == 7 && (distanceY < sightHeight && offsetX > 20 && offsetX <= screenWidth + 20)) {
                                // A type 7 with the player farther than 70 px ahead undoes the
                                // turn and fakes a 1 px move so it is not seen as stuck; closer,
                                // it jumps toward the player.
                                if (offsetX > 70) {
                                    units[1][unit] = oldX;
                                    units[2][unit] = oldY;
                                    units[4][unit] = oldFacing;
                                    units[6][unit] = oldDx;
                                    units[8][unit] = oldX - 1;
                                    walkAnimate(unit);
                                    continue;
                                }
                                jumpStep(unit);
                            }
                        }
                        // Still stuck, a unit within 40 px horizontally climbs toward the player's
                        // height. With no vertical change and ground beneath, it jumps; otherwise
                        // it keeps its old facing.
                        if (units[8][unit] == units[1][unit] && units[9][unit] == units[2][unit]) {
                            if (Math.abs(offsetX) < 40 && (units[5][unit] < attackFrame && units[0][unit] != goalType && grabbedUnit < 0 && !invulnerable)) {
                                if (units[2][unit] < targetY) {
                                    climbDown(unit);
                                } else {
                                    climbUp(unit);
                                }
                            }
                            if (units[9][unit] == units[2][unit]) {
                                if (onGround(unit)) {
                                    // The previous y is offset by one so the start of the jump is
                                    // not read as standing still.
                                    units[9][unit] = units[2][unit] - 1;
                                    jumpStep(unit);
                                }
                            } else {
                                units[4][unit] = facing;
                            }
                        }
                    }
                    if (grabbedUnit < 0) {
                        checkCollisions(unit, false);
                    }
                }
            }
        }
    }

    /**
     * Advances by one page of maxBubbleHeight / line height lines (138 / 12 = 11 for a 12 px font)
     * and closes the bubble after the last page.
     */
    private final void nextBubblePage() {
        try {
            bubbleLine += maxBubbleHeight / MenuScreen.textRenderer.getLineHeight();
            if (bubbleLine >= bubbleLines.length) {
                bubbleLine = 0;
                bubbleLines = null;
            }
        } catch (Exception e) {
            bubbleLines = null;
        }
    }

    private final void placeObjects() {
        // Object records follow the entities at offset 9 + 30 * 3 = 99 and hold column, row and
        // object number + 1, where 0 marks an unused record. A bad record ends the scan.
        int pos = entityDataOffset + entityEntries * 3;
        try {
            for (int i = 0; i < objectEntries; i++) {
                byte column = levelData[pos];
                pos++;
                byte row = levelData[pos];
                pos++;
                int object = toUnsigned(levelData[pos]);
                pos++;
                if (object > 0) {
                    placeObject(object - 1, column, row);
                }
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Stores a cloud in the first free slot; with all 30 slots taken the cloud is dropped.
     */
    private final void addCloud(int length, int x, int y) {
        try {
            for (int i = 0; i < clouds[0].length; i++) {
                if (clouds[0][i] <= 0) {
                    clouds[0][i] = length;
                    clouds[1][i] = x;
                    clouds[2][i] = y;
                    return;
                }
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Facing 0, set by moveRight, means right; 1, set by moveLeft, means left.
     */
    private final boolean facingRight(int index) {
        return units[4][index] <= 0;
    }

    /**
     * Paints in this order: title clear, MenuScreen alone, progress bar alone, then scene, in-game
     * menu, end scene, arrow and bubble. With MenuScreen over a running game, it is painted last
     * on top.
     */
    public final void paint(Graphics graphics) {
        try {
            if (clearPending) {
                try {
                    MenuScreen.drawTitle(graphics);
                } catch (Exception e) {}
                clearPending = false;
            }
            if (inMenu && !playing) {
                try {
                    menu.paint(graphics);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            if (quitting) {
                return;
            }
            if (drawingProgress) {
                drawProgress(graphics);
                return;
            }
            // The scene is redrawn only when dirty; otherwise the previous frame remains under the
            // overlays.
            if (sceneDirty) {
                drawScene(graphics);
            }
            if (menuOpen) {
                drawMenu(graphics);
            }
            if (levelOver) {
                drawLevelEnd(graphics);
            }
            if (curtainDone) {
                prepareEndScene(graphics);
            }
            if (endReady) {
                drawArrow(graphics);
            }
            if (bubbleLines != null) {
                drawBubble(graphics);
            }
        } catch (Exception e) {}
        if (inMenu && playing) {
            try {
                menu.paint(graphics);
            } catch (Exception e) {}
        }
    }

    // returns {y, ground y, column, row, ground kind}
    private final int[] probeGround(int x, int y) {
        // result[1] is the ground y for a unit at (x, y), and the unit is on ground when it equals
        // y. result[4] holds the tile code, or 1000 for a slope, 2000 for a ladder at or below,
        // 4000 for a ladder above and 6000 for both.
        int[] result = new int[5];
        result[1] = 1;
        int column = (x + halfTileWidth) / tileWidth;
        int row = y / tileHeight;
        try {
            result[2] = column;
            result[3] = row;
            // offset is the unit centre's position within its cell, 0..19.
            int offset = x + halfTileWidth - column * tileWidth;
            int tile = 0;
            int shift = tileHeight;
            int probeRow = row;
            // Cells with no height are skipped downward, up to two rows; shift drops by a tile
            // each time so groundY stays measured from the row of y.
            if (probeRow <= lastRow && heights[column][probeRow] <= 0) {
                probeRow++;
                shift -= tileHeight;
            }
            if (probeRow <= lastRow && heights[column][probeRow] <= 0) {
                probeRow++;
                shift -= tileHeight;
            }
            byte height = 0;
            if (probeRow <= lastRow) {
                height = heights[column][probeRow];
                tile = tiles[column][probeRow];
            }
            // groundY = row * 20 + (height - 1) - shift, so for y = 60 (row 3) with row 3 empty
            // and row 4 of height 20 it is 60 + 19 - 0 = 79. When no height is found within reach
            // the offset is 40.
            int groundOffset = height - 1;
            if (height <= 0) {
                groundOffset = 40;
            }
            boolean slope = false;
            onSlope = false;
            // Tiles 35 and 32 add 20 - offset, so ground y decreases toward the right; tiles 29
            // and 26 add offset, so it increases. Both kinds are reported as 1000.
            if (tile == 35 || tile == 32) {
                groundOffset = groundOffset + tileWidth - offset;
                slope = true;
                onSlope = true;
            }
            if (tile == 29 || tile == 26) {
                groundOffset += offset;
                slope = true;
                onSlope = true;
            }
            if (slope) {
                tile = 1000;
            }
            result[4] = tile;
            int groundY = row * tileHeight + groundOffset - shift;
            byte below = 0;
            byte above = 0;
            byte belowRight = 0;
            byte aboveRight = 0;
            int checkRow = row;
            if (checkRow > 0 && checkRow - 1 <= lastRow) {
                above = tiles[column][checkRow - 1];
                if (column < lastColumn) {
                    aboveRight = tiles[column + 1][checkRow - 1];
                }
            }
            if (checkRow <= lastRow) {
                if (heights[column][checkRow] <= 0) {
                    checkRow++;
                }
                below = tiles[column][checkRow];
                if (column < lastColumn) {
                    belowRight = tiles[column + 1][checkRow];
                }
            }
            int offsetY = y - row * tileHeight;
            // Ladder tests look at the cell at or below (past an empty-height cell) and the cell
            // above, each with the next column for ladders spanning two; being mid-cell on a
            // ladder below also counts as a ladder above.
            if (isLadder(below, belowRight, offset)) {
                result[4] = 2000;
            }
            if (isLadder(above, aboveRight, offset) || result[4] == 2000 && offsetY > 0) {
                if (result[4] < 2000) {
                    result[4] = 0;
                }
                result[4] += 4000;
            }
            result[0] = y;
            result[1] = groundY;
            return result;
        } catch (Exception e) {
            // Probes outside the grid report ground one tile below and kind 0.
            return new int[]{y, y + tileHeight, column, row, 0};
        }
    }

    private final int[] probeUnit(int index) {
        return probeGround(units[1][index], units[2][index]);
    }

    private final void removeShot(int index) {
        shots[0][index] = 0;
    }

    private final void updateEffects() {}

    /**
     * A shot stays alive while inside the map with a 20 px margin and within 40 px of the screen;
     * it is then tested for hits, flagged, and moved by its velocity. A hit removes it before the
     * move.
     */
    private final void moveShot(int index) {
        int x = shots[1][index];
        int y = shots[2][index];
        int screenX = x - cameraX;
        int screenY = y - cameraY;
        if (x >= -20 && x <= mapWidth && y > -20 && y <= mapHeight && screenX >= -40 && screenX <= screenWidth + 40 && screenY >= -40 && screenY <= screenHeight + 40) {
            checkShotHits(index);
            shots[8][index] |= 2;
        } else {
            removeShot(index);
        }
        if (shots[0][index] > 0 && shots[7][index] <= 0) {
            shots[1][index] += shots[3][index];
            shots[2][index] += shots[4][index];
        }
    }

    private final void updateShots() {
        for (int i = 0; i < shotSlots; i++) {
            if (shots[0][i] > 0) {
                moveShot(i);
            }
        }
    }

    /**
     * Negating positive health marks the unit knocked out; updateAnimations negates it again when
     * the knock-out ends, so the amount is kept.
     */
    private final void shotHit(int shot, int unit) {
        removeShot(shot);
        if (units[12][unit] > 0) {
            units[12][unit] = -units[12][unit];
        }
        if (units[12][unit] <= 0) {
            knockOut(unit);
        }
    }

    /**
     * Both arguments are ignored; the level is reloaded from GameStore.level.
     */
    private final void restartLevel(boolean reset, boolean advance) {
        loadLevel();
    }

    /**
     * Draws the playfield (sky, clouds, map tiles, particles, units, shots, hearts and coin
     * counter), optionally through an off-screen buffer. It is skipped once the curtain has closed
     * on a loss, so the end scene stays.
     */
    private final void drawScene(Graphics graphics) {
        if (curtainDone && !gameCompleted) {
            return;
        }
        menuFresh = true;
        // With the menu open the scene is drawn once and then kept.
        if (menuOpen) {
            sceneDirty = false;
        }
        Graphics target = graphics;
        if (doubleBuffered) {
            if (bufferPending) {
                bufferImage = Image.createImage(screenWidth, viewHeight);
                bufferGraphics = bufferImage.getGraphics();
                bufferPending = false;
            }
            target = bufferGraphics;
        }
        target.setClip(0, viewTop, screenWidth, viewHeight);
        boolean drawSky = true;
        if (solidBackground || detailLevel < 1) {
            target.setColor(plainRed, plainGreen, plainBlue);
            target.fillRect(0, viewTop, screenWidth, viewHeight);
            drawSky = false;
        }
        target.setColor(0, 150, 255);
        if (drawSky) {
            drawTiles(target, true);
        }
        target.setColor(0);
        if (detailLevel > 0 && !noClouds) {
            drawClouds(target);
        }
        drawTiles(target, false);
        if (detailLevel > 1 && !noParticles) {
            drawParticles(target);
        }
        drawUnits(target);
        drawShots(target);
        boolean showHud = !levelOver;
        if (showHud) {
            drawHealth(target);
        }
        if (freeScroll) {
            target.setColor(255, 255, 10);
            target.drawRect(0, viewTop, screenWidth - 1, viewHeight - 1);
        }
        int hudX = 2;
        int hudY = 2;
        if (GameStore.level > 0) {
            // a collected coin flies to the counter
            if (coinFlyX != hudX || coinFlyY != hudY) {
                // The coin moves 20 px per frame toward (2, 2) on each axis; from (102, 62) it
                // reaches the counter in 5 frames.
                int flyStep = 20;
                if (coinFlyX > hudX) {
                    coinFlyX -= flyStep;
                }
                if (coinFlyY > hudY) {
                    coinFlyY -= flyStep;
                }
                if (coinFlyX < hudX) {
                    coinFlyX = hudX;
                }
                if (coinFlyY < hudY) {
                    coinFlyY = hudY;
                }
                try {
                    target.drawImage(tileImages[coinTile], coinFlyX, coinFlyY, Graphics.LEFT | Graphics.TOP);
                } catch (Exception e) {}
            }
            // With no coins left the counter blinks, shown only in the blink phase.
            if (showHud && (coinsLeft > 0 || blink)) {
                try {
                    target.drawImage(tileImages[coinTile], hudX, hudY, Graphics.LEFT | Graphics.TOP);
                } catch (Exception e) {}
                // The count sits 2 px right of the coin icon, centred on its height.
                int textX = hudX + (tileInfo[2][coinTile] + 2);
                int textY = hudY + (tileInfo[3][coinTile] - MenuScreen.textRenderer.getLineHeight() - 1 >> 1);
                MenuScreen.textRenderer.drawString(target, String.valueOf(coinsLeft), textX, textY, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (doubleBuffered) {
            graphics.setClip(0, 0, screenWidth, viewHeight);
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws either the background grid or the map tiles for the view, from one cell before the
     * first visible one through the extra drawn cell. cameraX 45 gives first column 2 and shift 5,
     * so drawing starts with column 1 at x -25.
     */
    private final void drawTiles(Graphics graphics, boolean background) {
        int color = graphics.getColor();
        int startColumn = -1;
        int startRow = -1;
        int columnsDrawn = this.columnsDrawn;
        int rowsDrawn = this.rowsDrawn;
        int firstColumn = cameraX / tileWidth;
        int firstRow = cameraY / tileHeight;
        int shiftX = cameraX - firstColumn * tileWidth;
        int shiftY = cameraY - firstRow * tileHeight;
        int bgFirstColumn = bgCameraX / bgCellWidth;
        int bgFirstRow = bgCameraY / bgCellHeight;
        int bgShiftX = bgCameraX - bgFirstColumn * bgCellWidth;
        int bgShiftY = bgCameraY - bgFirstRow * bgCellHeight;
        if (background) {
            columnsDrawn = bgColumnsDrawn;
            rowsDrawn = bgRowsDrawn;
        }
        int drawStartColumn = startColumn;
        int drawStartRow = startRow;
        int startX = drawStartColumn * tileWidth - shiftX;
        int tileY = drawStartRow * tileHeight - shiftY + viewTop;
        int tileStartX = startX;
        int bgLineStartX = drawStartColumn * bgCellWidth - bgShiftX;
        int bgY = drawStartRow * bgCellHeight - bgShiftY + viewTop;
        int bgStartX = bgLineStartX;
        int bgColumn = drawStartColumn + bgFirstColumn;
        int bgRow = drawStartRow + bgFirstRow;
        // Background columns wrap modulo bgLastColumn + 1, so the background repeats horizontally.
        if (bgLastColumn != 0) {
            for (; bgColumn > bgLastColumn; bgColumn -= bgLastColumn + 1) {}
        } else if (bgColumn > bgLastColumn) {
            bgColumn = 0;
        }
        if (bgLastRow == 0 && bgRow > bgLastRow) {
            bgRow = 0;
        }
        for (int drawRow = startRow; drawRow <= rowsDrawn; drawRow++) {
            int tileX = tileStartX;
            int bgX = bgStartX;
            for (int drawColumn = startColumn; drawColumn <= columnsDrawn; drawColumn++) {
                if (background) {
                    bgRow = drawRow + bgFirstRow;
                    // A one-column background repeats the same column everywhere.
                    if (bgLastColumn < 1) {
                        bgColumn = 0;
                    }
                    if (bgColumn >= 0 && bgColumn <= bgLastColumn && bgRow >= 0 && bgRow <= bgLastRow) {
                        int tile = backgroundTiles[bgColumn][bgRow];
                        if (tile < 0) {
                            tile += 256;
                        }
                        if (tile != 0) {
                            drawTile(graphics, tile, bgX, bgY);
                        }
                    } else {
                        // Cells above or below the background are filled with the top or bottom
                        // sky colour.
                        if (bgRow < 0) {
                            graphics.setColor(skyTopRed, skyTopGreen, skyTopBlue);
                        } else {
                            graphics.setColor(skyBottomRed, skyBottomGreen, skyBottomBlue);
                        }
                        graphics.fillRect(bgX, bgY, bgCellWidth, bgCellHeight);
                    }
                } else {
                    int column = drawColumn + firstColumn;
                    int row = drawRow + firstRow;
                    if (column >= 0 && column <= lastColumn && row >= 0 && row <= lastRow) {
                        int tile = tiles[column][row];
                        if (tile < 0) {
                            tile += 256;
                        }
                        // In the blink phase a tile with an alternate is drawn as that alternate;
                        // coins drawn on top are swapped the same way.
                        if (blink && tile < backgroundTile && tileAlternates[tile] != 0) {
                            tile = toUnsigned(tileAlternates[tile]);
                        }
                        if (tile != 0) {
                            drawTile(graphics, tile, tileX, tileY);
                        }
                        int coin = coinLayer[column][row];
                        if (coin < 0) {
                            coin += 256;
                        }
                        if (blink && coin < backgroundTile && tileAlternates[coin] != 0) {
                            coin = toUnsigned(tileAlternates[coin]);
                        }
                        if (coin != 0) {
                            drawTile(graphics, coin, tileX, tileY);
                        }
                    }
                }
                bgColumn++;
                if (bgColumn > bgLastColumn) {
                    bgColumn -= bgLastColumn + 1;
                }
                tileX += tileWidth;
                bgX += bgCellWidth;
            }
            bgRow++;
            tileY += tileHeight;
            bgY += bgCellHeight;
        }
        graphics.setColor(color);
    }

    /**
     * Every 1777 ms, counts live units with nonzero health, the player apart from the rest;
     * knocked-out units have negative health and still count. The level goes on while both kinds
     * exist. Otherwise it ends, won if the player still lives, unless a touch or grab already set
     * won.
     */
    private final void checkLevelEnd() {
        long now = System.currentTimeMillis();
        if (now - endCheckTime >= 1777L && !menuOpen && !levelOver && !quitting) {
            endCheckTime = now;
            int players = 0;
            int others = 0;
            for (int i = 0; i < unitSlots; i++) {
                if (units[0][i] > 0 && units[12][i] != 0) {
                    if (i == 0) {
                        players++;
                    } else {
                        others++;
                    }
                }
            }
            if (!won) {
                if (players > 0 && others > 0) {
                    return;
                }
                won = players > 0;
            }
            menuOpen = false;
            levelOver = true;
            // A win advances the level (except in test mode) and unlocks it; passing levelCount
            // (8) marks the game completed and resets progress to level 1.
            if (won) {
                playSound(3);
                if (!testMode) {
                    GameStore.level++;
                }
                if (GameStore.level > GameStore.unlockedLevels) {
                    GameStore.unlockedLevels = GameStore.level;
                }
                if (GameStore.unlockedLevels > levelCount) {
                    GameStore.unlockedLevels = levelCount;
                    GameStore.level = GameStore.unlockedLevels;
                    GameStore.savedState = 0;
                    GameStore.level = 1;
                    GameStore.progress = 0;
                    gameCompleted = true;
                    advancePending = false;
                } else {
                    gameCompleted = false;
                    advancePending = true;
                }
            } else {
                playSound(4);
                advancePending = true;
            }
            saveOnMenu = true;
            saveSettings();
            return;
        }
    }

    /**
     * Draws and moves the particles. The tile is 191 + 2 * (size - 1) + frame, so size 2 with
     * frame 1 is tile 194. Each particle wraps around the map with a 20 px margin, and in 7
     * percent of frames it picks a new velocity.
     */
    private final void drawParticles(Graphics graphics) {
        try {
            for (int i = 0; i < particles[0].length && particles[0][i] > 0; i++) {
                int tile = 2 * (particles[0][i] - 1) + particleTile + particles[6][i];
                int x = particles[1][i] - cameraX;
                int y = particles[2][i] - cameraY + viewTop;
                if (x >= -20 && x <= screenWidth && y >= -20 && y <= viewHeight + viewTop) {
                    drawTile(graphics, tile, x, y);
                }
                particles[5][i]--;
                if (particles[5][i] <= 0) {
                    particles[5][i] = particles[7][i];
                    particles[6][i]--;
                    if (particles[6][i] < 0) {
                        particles[6][i] = 1;
                    }
                }
                particles[1][i] += particles[3][i];
                particles[2][i] += particles[4][i];
                if (particles[1][i] < -20) {
                    particles[1][i] = mapWidth + 20;
                }
                if (particles[1][i] > mapWidth + 20) {
                    particles[1][i] = -20;
                }
                if (particles[2][i] < -20) {
                    particles[2][i] = mapHeight + 20;
                }
                if (particles[2][i] > mapHeight + 20) {
                    particles[2][i] = -20;
                }
                if (randomPercent() < 7) {
                    particles[3][i] = random.nextInt() % 5;
                    particles[4][i] = random.nextInt() % 5;
                }
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Draws one heart per 33 health from the right edge leftward, then the frame tile; health 100
     * gives three hearts (100, 67, 34) with 1 left over.
     */
    private final void drawHealth(Graphics graphics) {
        if (units[0][0] != playerType) {
            return;
        }
        int health = units[12][0];
        // A knocked-out player's negative health is shown by its magnitude.
        if (health < 0 && units[5][0] >= knockedFrame) {
            health = -health;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int y = viewTop + 1;
        if (hudAtOffset) {
            y = hudTop + 1;
        }
        int heartTile = 190;
        int x = screenWidth;
        int heartWidth = tileInfo[2][heartTile] + 2;
        int remaining = health - healthPerHeart;
        while (health >= healthPerHeart) {
            // The last heart is hidden in the non-blink phase for 2.3 s after heartBlinkTime,
            // which grab ticks and heart pickups refresh.
            if (remaining < healthPerHeart && !blink) {
                if (System.currentTimeMillis() - heartBlinkTime > 2300L) {
                    drawTile(graphics, heartTile, x - heartWidth, y);
                }
            } else {
                drawTile(graphics, heartTile, x - heartWidth, y);
            }
            x -= heartWidth;
            health -= healthPerHeart;
            remaining -= healthPerHeart;
        }
        int frameTile = 188;
        drawTile(graphics, frameTile, x - (tileInfo[2][frameTile] + 2), y);
    }

    // draws one block of the progress bar and returns its size
    private final int drawProgressBlock(Graphics graphics, int x, int y) {
        // Called with null only to measure the 9 px block size used for layout.
        if (graphics != null) {
            try {
                int color = graphics.getColor();
                graphics.setColor(0xFF6363);
                graphics.fillRect(x + 1, y + 1, 7, 7);
                graphics.setColor(0);
                graphics.drawRect(x, y, 8, 8);
                graphics.drawRect(x + 2, y + 2, 4, 4);
                graphics.setColor(color);
            } catch (Exception e) {}
        }
        return 9;
    }

    /**
     * Converts the step count to bar pixels, so 255 of 511 steps on a 160 px bar is 79 px. It
     * repaints synchronously when the bar grew by a pixel (a whole block when chunky) or at the
     * last step; drawingProgress makes paint draw only the bar meanwhile.
     */
    private final void advanceProgress() {
        progressPixels = loadProgress * progressWidth / loadTotal;
        int threshold = 1;
        if (chunkyProgress) {
            threshold += drawProgressBlock(null, 0, 0);
        }
        if (progressPixels >= lastProgressPixels + threshold || loadProgress >= loadTotal - 1) {
            drawingProgress = true;
            repaint();
            serviceRepaints();
            drawingProgress = false;
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
            lastProgressPixels = progressPixels;
        }
        loadProgress++;
    }

    /**
     * Draws full blocks every 10 px and, while the bar is not full, one more block raised by the
     * part still missing. At 35 px, blocks go at 8, 18 and 28, then one at 38 raised by 10 - 5 = 5
     * px.
     */
    private final void drawProgress(Graphics graphics) {
        int blockSize = drawProgressBlock(null, 0, 0);
        int y = screenHeight - progressMargin - blockSize;
        graphics.setColor(0);
        graphics.fillRect(progressMargin, y - blockSize - 1, progressWidth, blockSize + 1);
        int step = blockSize + 1;
        int end = progressPixels + progressMargin - step;
        int remaining = progressPixels;
        int x;
        for (x = progressMargin; x < end; x += step) {
            drawProgressBlock(graphics, x, y);
            remaining -= step;
        }
        int lastY = y - (step - remaining);
        if (progressPixels < progressWidth) {
            drawProgressBlock(graphics, x, lastY);
        }
    }

    /**
     * Draws a tile shifted by its tileInfo offsets. Tiles 116/117 and the coin bob vertically and
     * 118/119 sideways, one pixel with the blink phase. A tile with no image, zero size and both
     * bytes 0/1 set is drawn as those two tiles.
     */
    private final void drawTile(Graphics graphics, int tile, int left, int top) {
        try {
            int x = left + tileInfo[4][tile];
            int y = top + tileInfo[5][tile];
            if (tile == 116 || tile == 117) {
                if (blink) {
                    y--;
                } else {
                    y++;
                }
            }
            if (tile == 118 || tile == 119) {
                if (blink) {
                    x--;
                } else {
                    x++;
                }
            }
            if (tile == coinTile) {
                if (blink) {
                    y--;
                } else {
                    y++;
                }
            }
            if (tileImages[tile] != null) {
                graphics.drawImage(tileImages[tile], x, y, Graphics.LEFT | Graphics.TOP);
            } else if (tileInfo[2][tile] == 0 && tileInfo[3][tile] == 0 && tileInfo[0][tile] != 0 && tileInfo[1][tile] != 0) {
                // composite tile made of two others
                drawTile(graphics, toUnsigned(tileInfo[0][tile]), x, y);
                drawTile(graphics, toUnsigned(tileInfo[1][tile]), x, y);
            }
        } catch (Exception e) {}
    }

    /**
     * Draws a tile anchored at its bottom, or at its centre for shots. Mirrored draws are
     * right-anchored with the x offset negated and, for tiles 179..183, use the flipped copy 17
     * slots up; without a copy the unflipped image is used.
     */
    private final void drawSprite(Graphics graphics, int tile, int x, int y, boolean mirrored, boolean centered) {
        try {
            int offsetX = tileInfo[4][tile];
            int anchor = Graphics.LEFT;
            int mirrorShift = 0;
            if (mirrored) {
                offsetX = -offsetX;
                anchor = Graphics.RIGHT;
                if (tile >= mirroredTileStart && tile < mirroredTileStart + mirroredTileCount) {
                    mirrorShift = mirroredTileCount + mirrorGap;
                }
            }
            if (tileImages[tile + mirrorShift] == null) {
                mirrorShift = 0;
            }
            if (centered) {
                graphics.drawImage(tileImages[tile + mirrorShift], x + offsetX, y + tileInfo[5][tile], Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.drawImage(tileImages[tile + mirrorShift], x + offsetX, y + tileInfo[5][tile], Graphics.BOTTOM | anchor);
            }
        } catch (Exception e) {}
    }

    /**
     * Draws from the right cap (96) leftward, length - 1 body cells (95), then the left cap (94);
     * length 3 draws four cells.
     */
    private final void drawCloud(Graphics graphics, int length, int x, int y) {
        try {
            drawTile(graphics, 96, x, y);
            x -= tileWidth;
            for (int i = 1; i < length; i++) {
                drawTile(graphics, 95, x, y);
                x -= tileWidth;
            }
            drawTile(graphics, 94, x, y);
            return;
        } catch (Exception e) {}
    }

    /**
     * Clouds scroll at half the camera speed, or a third when cloudParallax is 3. After drawing,
     * each moves by cloudSpeed and wraps across mapWidth + (2 + length) * 20 px; the loop stops at
     * the first free slot.
     */
    private final void drawClouds(Graphics graphics) {
        int offsetX = cameraX / cloudParallax;
        int offsetY = cameraY / cloudParallax + viewTop;
        try {
            for (int i = 0; i < clouds[0].length && clouds[0][i] > 0; i++) {
                int x = clouds[1][i] - offsetX;
                int y = clouds[2][i] - offsetY;
                if (x >= -20 && x <= screenWidth + (1 + clouds[0][i]) * 20 && y >= -20 && y <= viewHeight + viewTop) {
                    drawCloud(graphics, clouds[0][i], x, y);
                }
                clouds[1][i] += cloudSpeed;
                int span = mapWidth + (2 + clouds[0][i]) * 20;
                if (cloudSpeed < 0 && clouds[1][i] < -20) {
                    clouds[1][i] += span + 20;
                }
                if (cloudSpeed > 0 && clouds[1][i] > span) {
                    clouds[1][i] -= span + 20;
                }
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Draws one body part by clipping to its destination rectangle and drawing the whole unit
     * sheet shifted so only the part shows. Facing right uses the mirrored sheet with source x
     * taken from the other edge, so a part at x 10 and 20 wide on a 100 px sheet is read at 70.
     * Composite parts draw up to two other parts.
     */
    private final void drawPart(Graphics graphics, int unit, int part, int x, int y) {
        int type = units[0][unit];
        int rect = (type - 1) * partsPerUnit + part;
        if (partRects[rect] == null) {
            return;
        }
        try {
            int anchor = Graphics.LEFT;
            int offsetX = partRects[rect][4] + partOffset;
            int mirror = 0;
            boolean right = facingRight(unit);
            if (right) {
                offsetX = -offsetX;
                anchor = Graphics.RIGHT;
                mirror = unitTypes;
            }
            int drawX = x + offsetX;
            int bottom = y + partRects[rect][5];
            if (partRects[rect][2] != 0 && partRects[rect][3] != 0) {
                int top = bottom - partRects[rect][3];
                if (anchor == Graphics.RIGHT) {
                    drawX -= partRects[rect][2];
                }
                graphics.setClip(drawX, top, partRects[rect][2], partRects[rect][3]);
                int sourceX = partRects[rect][0];
                if (right) {
                    sourceX = unitImages[type - 1].getWidth() - partRects[rect][0] - partRects[rect][2];
                }
                graphics.drawImage(unitImages[type - 1 + mirror], drawX - sourceX, top - partRects[rect][1], Graphics.LEFT | Graphics.TOP);
                // The clip is reset to the whole screen after each part.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else if (partRects[rect][2] == 0 && partRects[rect][3] == 0 && (partRects[rect][0] != 0 || partRects[rect][1] != 0)) {
                for (int i = 0; i < 2; i++) {
                    if (partRects[rect][i] != 0) {
                        drawPart(graphics, unit, partRects[rect][i], drawX, bottom);
                    }
                }
                return;
            }
        } catch (Exception e) {}
    }

    private final void drawUnit(Graphics graphics, int index) {
        drawUnitAt(graphics, index, units[1][index] - cameraX, units[2][index] - cameraY + viewTop);
    }

    /**
     * Draws a unit from its animation frame, anchored at the cell's centre and bottom (x + 10, y +
     * 20). The player is hidden while MenuScreen is up and flickers every other frame while
     * invulnerable.
     */
    private final void drawUnitAt(Graphics graphics, int index, int x, int y) {
        if (index == 0 && inMenu) {
            return;
        }
        try {
            int type = units[0][index];
            if (type <= 0) {
                return;
            }
            int frame = units[5][index];
            int baseX = x + halfTileWidth;
            int baseY = y + tileHeight;
            // The grabbing pair is forced into a grab frame, 13 unless already in 13..16, and
            // steps one frame up on every other grab phase.
            if (grabbedUnit >= 0 && (index == 0 || index == grabbedUnit)) {
                if (frame < grabFrame || frame >= attackFrame) {
                    frame = grabFrame;
                }
                if (grabPhase) {
                    frame++;
                }
            }
            int frameIndex = (type - 1) * framesPerType + frame;
            // Missing frames fall back to frame 1 of the type.
            if (animFrames[frameIndex] == null) {
                frameIndex = (type - 1) * framesPerType + 1;
            }
            if (animFrames[frameIndex] == null) {
                return;
            }
            if (index == 0 && invulnerable && oddFrame && units[5][index] < attackFrame) {
                return;
            }
            boolean right = facingRight(index);
            for (int i = 0; i < animFrames[frameIndex].length; i += 3) {
                int partX = animFrames[frameIndex][0 + i];
                if (right) {
                    partX = -partX;
                }
                int part = toUnsigned(animFrames[frameIndex][2 + i]);
                // Part numbers up to 45 are body parts of the unit's sheet; higher numbers are
                // tile sprites drawn directly.
                if (part <= partsPerUnit) {
                    drawPart(graphics, index, part - 1, baseX + partX, baseY + animFrames[frameIndex][1 + i]);
                } else {
                    drawSprite(graphics, part, baseX + partX, baseY + animFrames[frameIndex][1 + i], right, false);
                }
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Returns 0..99 as the absolute value of a remainder by 100.
     */
    final int randomPercent() {
        return Math.abs(random.nextInt() % 100);
    }

    /**
     * Big-endian unsigned 16-bit read; bytes 1 and 44 give 256 + 44 = 300.
     */
    static final int toUnsignedShort(byte high, byte low) {
        return 256 * toUnsigned(high) + toUnsigned(low);
    }

    /**
     * Big-endian two bytes, with negatives wrapped to 16 bits first; -1 becomes 65535 and the
     * bytes -1, -1, while 300 gives 1, 44.
     */
    static final byte[] toBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    /**
     * Signed 16-bit read; bytes 255, 255 give 65535, which becomes -1.
     */
    static final int toShort(byte high, byte low) {
        int value = 256 * toUnsigned(high) + toUnsigned(low);
        if (value > 32767) {
            value -= 65536;
        }
        return value;
    }

    /**
     * Game thread body. It loads texts and shows MenuScreen if starting in the menu, then loops:
     * it loads a level when needed, and on each pass sleeps 7 ms, handles the key, checks for the
     * level's end, decides whether the world plays and runs one frame. When running ends, the
     * application is shut down.
     */
    public final void run() {
        texts = GameStore.resources.readTable("st");
        talkLines = GameStore.resources.wrapText(GameStore.resources.readText("tlk", '='), MenuScreen.textRenderer, screenWidth, false);
        if (talkUsed == null) {
            talkUsed = new boolean[talkLines.length];
        }
        GameStore.load();
        playing = false;
        if (inMenu) {
            saveOnMenu = false;
            openMenu();
            saveOnMenu = true;
            menu.run();
        }
        boolean wasInMenu = inMenu;
        while (running) {
            // A level is loaded when not playing, on the demo level, or when the menu changed
            // GameStore.level.
            if (!playing || GameStore.level < 1 || GameStore.level != loadedLevel) {
                loadLevel();
            }
            while (running) {
                // menu.run() returns when the menu is left; the changed inMenu then breaks to the
                // outer loop so a newly chosen level loads.
                if (inMenu) {
                    wasInMenu = inMenu;
                    menu.run();
                    continue;
                }
                if (inMenu != wasInMenu) {
                    wasInMenu = inMenu;
                    break;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {}
                if (currentKey != 0 && (keyImmediate || keyMove)) {
                    processKey();
                    keyImmediate = false;
                }
                if (inMenu) {
                    continue;
                }
                checkLevelEnd();
                // Play pauses under the in-game menu, in free scroll, while quitting and in every
                // end state.
                playing = !(menuOpen || freeScroll || quitting || levelOver || curtainDone || endReady);
                if (curtainDone) {
                    playing = false;
                    // endReady follows 777 ms after the curtain closed, so the confirm key is not
                    // taken earlier.
                    if (!endReady && System.currentTimeMillis() > curtainTime + 777L) {
                        endReady = true;
                    }
                }
                if (quitting) {
                    break;
                }
                step();
                afterStep();
            }
            if (quitting) {
                break;
            }
        }
        clearPending = false;
        try {
            Thread.sleep(7L);
        } catch (Exception e) {}
        AppMidlet.shutdown();
    }

    /**
     * Marks a saved game and writes the state and current level into GameStore.values slots 8 and
     * 9 before saving.
     */
    final void saveProgress() {
        saveOnMenu = false;
        GameStore.savedState = 1;
        GameStore.values[8] = (byte) GameStore.savedState;
        GameStore.values[9] = (byte) GameStore.level;
        GameStore.save();
    }

    final void saveSettings() {
        saveOnMenu = false;
        GameStore.save();
    }

    /**
     * Numbers background cells row-major from tile 174: a 1 x 5 gradient gets 174..178 down its
     * column, a 4 x 1 picture gets 174..177 across.
     */
    private final void fillBackgroundTiles() {
        for (int row = 0; row < backgroundTiles[0].length; row++) {
            for (int column = 0; column < backgroundTiles.length; column++) {
                backgroundTiles[column][row] = (byte) (backgroundTile + column + row * backgroundTiles.length);
            }
        }
    }

    /**
     * Picks a whole-number divisor so the background scrolls through its extra height over the
     * map's: a 300 px picture on an 800 px map gives (800 - 208) / (300 - 208) = 6, rounded up to
     * 7. A background shorter than the screen gives a result below 1 and is clamped to 1. Equal
     * heights throw on the division and leave mapHeight / backgroundHeight. Clouds slow to a third
     * above 5.
     */
    private final void computeParallax() {
        int backgroundHeight = (bgLastRow + 1) * bgCellHeight;
        try {
            bgParallaxY = mapHeight / backgroundHeight;
            bgParallaxY = (mapHeight - screenHeight) / (backgroundHeight - screenHeight);
            if (bgParallaxY * (backgroundHeight - screenHeight) < mapHeight - screenHeight) {
                bgParallaxY++;
            }
        } catch (Exception e) {}
        if (bgParallaxY < 1) {
            bgParallaxY = 1;
        }
        bgParallaxX = bgParallaxY;
        cloudParallax = 2;
        if (bgParallaxY > 5) {
            cloudParallax++;
        }
    }

    /**
     * Places the objects first so their tiles receive heights too, then copies the height byte of
     * each tile code listed in "pl" to every cell holding that code.
     */
    private final void loadHeights() {
        placeObjects();
        byte[] data = GameStore.resources.readBytes("pl", -1);
        int length = data.length;
        for (int tile = 0; tile < length; tile++) {
            for (int row = 0; row <= lastRow; row++) {
                for (int column = 0; column <= lastColumn; column++) {
                    if (toUnsigned(tiles[column][row]) == tile) {
                        heights[column][row] = data[tile];
                    }
                }
            }
        }
    }

    /**
     * Counts coins, clears every slot, then spawns each entity record with a nonzero type at its
     * cell's top-left pixel.
     */
    private final void spawnUnits() {
        countCoins();
        int pos = entityDataOffset;
        for (int i = 0; i < unitSlots; i++) {
            units[0][i] = 0;
        }
        for (int i = 0; i < entityEntries; i++) {
            try {
                int column = toUnsigned(levelData[pos]);
                pos++;
                int row = toUnsigned(levelData[pos]);
                pos++;
                int type = toUnsigned(levelData[pos]);
                pos++;
                if (type > 0) {
                    spawnUnit(type, column * tileWidth, row * tileHeight);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Stamps a 5 x 5 block (row-major, 25 bytes per object) at the given cell. Zero bytes leave
     * cells as they are, the coin code goes to the coin layer and other codes to the map, and
     * cells outside the map are skipped. The block table is read once and kept until loadLevel
     * clears it.
     */
    private final void placeObject(int object, int left, int top) {
        int blockSize = objectWidth * objectHeight;
        try {
            if (objectBlocks == null) {
                objectBlocks = GameStore.resources.readBytes("obg", objectBlockCount * blockSize);
            }
            int pos = object * blockSize;
            for (int row = top; row < top + objectHeight; row++) {
                for (int column = left; column < left + objectWidth; column++) {
                    byte tile = objectBlocks[pos];
                    try {
                        if (tile != 0) {
                            if (tile != coinCode) {
                                tiles[column][row] = tile;
                            } else {
                                coinLayer[column][row] = tile;
                            }
                        }
                    } catch (Exception e) {}
                    pos++;
                }
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Marks a tile that has its own image, or recursively the two tiles a composite is built from.
     */
    private final void markTile(int tile) {
        try {
            if (tileInfo[2][tile] == 0 && tileInfo[3][tile] == 0) {
                if (tileInfo[0][tile] != 0 && tileInfo[1][tile] != 0) {
                    markTile(toUnsigned(tileInfo[0][tile]));
                    markTile(toUnsigned(tileInfo[1][tile]));
                }
            } else {
                tilesUsed[tile] = true;
            }
        } catch (Exception e) {}
    }

    /**
     * While a grab lasts, every 177 ms it toggles the grab pose, keeps the unit on the player,
     * cancels both jumps, refreshes heart blinking and raises talk event type + 10. After 3.7 s
     * the player loses one heart (33) unless noDamageCheat is set, and the unit is healed to 100.
     * A surviving player then gets 2.7 s of invulnerability and is released.
     */
    private final void updateGrab() {
        if (grabbedUnit < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < grabTick + 177L) {
            return;
        }
        grabTick = now;
        grabPhase = !grabPhase;
        heartBlinkTime = now;
        units[1][grabbedUnit] = units[1][0];
        units[2][grabbedUnit] = units[2][0];
        units[3][grabbedUnit] = 0;
        units[3][0] = 0;
        units[6][grabbedUnit] = 0;
        units[6][0] = 0;
        talkType = Math.abs(units[0][grabbedUnit]);
        talk(talkType + itemTypeBase, false);
        if (now > grabStart + 3700L) {
            heartBlinkTime = 0L;
            if (!noDamageCheat) {
                units[12][0] -= healthPerHeart;
            }
            if (units[12][0] < 0) {
                units[12][0] = 0;
            }
            if (units[12][0] == 0 && units[0][grabbedUnit] != 0) {
                killerType = units[0][grabbedUnit];
                killerIndex = grabbedUnit;
            }
            // Holding a goal to the end counts as a win.
            if (units[0][grabbedUnit] == goalType) {
                won = true;
            }
            units[12][grabbedUnit] = 100;
            if (units[12][0] <= 0) {
                units[12][0] = 0;
                // A player at zero health stays in the grab, and checkLevelEnd then ends the
                // level.
                return;
            }
            invulnerableTime = System.currentTimeMillis();
            invulnerable = true;
            grabbedUnit = -1;
        }
    }

    public void showNotify() {
        super.showNotify();
        // Returning to the screen forces a HUD redraw and, with the menu open, a scene redraw,
        // since the menu otherwise keeps the scene from being redrawn.
        hudDirty = true;
        if (menuOpen) {
            sceneDirty = true;
        }
        // Frames run on the game thread alone; the canvas shown again is only painted anew.
        repaint();
    }

    /**
     * Plays a sound id below soundCount (10) when sound is on, creating the player on first use;
     * on the demo level every such id stays silent.
     */
    public static final void playSound(int sound) {
        if (GameStore.level < 1 && sound < soundCount) {
            return;
        }
        if (sound >= soundCount) {
            return;
        }
        if (GameStore.soundOn) {
            if (Sound.player == null) {
                Sound.init(AppMidlet.engine);
            }
            Sound.play(sound);
        }
    }

    public static void stopSound() {
        Sound.stop();
    }

    public static void closeSound() {
        Sound.close();
    }

    /**
     * Resolves the player touching a unit, unless the level is over or won. Items show their talk
     * line and vanish. The last goal wins when every coin is collected, raising talk event 40 (41
     * while coins remain). Other goals turn into type 2 and are grabbed, type 7 restores a heart,
     * and any other unit starts a grab.
     */
    private final void touchUnit(int index) {
        if (!levelOver && !won) {
            long now = System.currentTimeMillis();
            if (units[0][index] >= itemTypeBase) {
                showTalk(units[0][index] - itemTypeBase);
                units[0][index] = 0;
                return;
            }
            if (units[5][0] >= knockedFrame && units[12][0] < 0) {
                units[12][0] = -units[12][0];
            }
            if (units[0][index] == goalType) {
                if (isLastGoal(index)) {
                    int line = 4 * itemTypeBase;
                    if (coinsLeft <= 0) {
                        killerIndex = index;
                        won = true;
                    } else {
                        line++;
                    }
                    talk(line, false);
                    endCheckTime = now;
                    return;
                }
                units[0][index] = 2;
            }
            if (units[0][index] == 7) {
                units[12][0] += healthPerHeart;
                units[0][index] = 0;
                heartBlinkTime = System.currentTimeMillis();
                playSound(9);
                return;
            }
            endCheckTime = now;
            if (units[0][index] >= 2) {
                playSound(units[0][index] + 3);
            }
            grabbedUnit = index;
            grabbedType = units[0][grabbedUnit];
            // The grabbed unit snaps to a grounded player; an airborne player snaps to the unit
            // instead.
            if (onGround(0)) {
                units[1][index] = units[1][0];
                units[2][index] = units[2][0];
            } else {
                units[1][0] = units[1][index];
                units[2][0] = units[2][index];
            }
            units[5][index] = grabFrame;
            units[5][0] = grabFrame;
            // The player's grab frame is 13 or 15 at random.
            if (randomPercent() < 50) {
                units[5][0] = grabFrameAlt;
            }
            units[3][index] = 0;
            units[3][0] = 0;
            units[6][index] = 0;
            units[6][0] = 0;
            grabStart = System.currentTimeMillis();
            return;
        }
    }

    /**
     * Touches each index above 0; slot 0 is the player and is never touched itself.
     */
    private final void touchPair(int first, int second) {
        if (first > 0) {
            touchUnit(first);
        }
        if (second > 0) {
            touchUnit(second);
        }
    }

    /**
     * Tests the shot's rectangle against each unit's hit box, centred on x + 10 with its bottom at
     * y + 20. Player shots hit non-players and other shots hit the player, items are never hit,
     * and a hit raises talk event type + 20 and knocks the unit out.
     */
    private final void checkShotHits(int shot) {
        int left = shots[1][shot] - shots[11][shot];
        int top = shots[2][shot] - shots[12][shot];
        int right = left + shots[5][shot];
        int bottom = top + shots[6][shot];
        for (int unit = 0; unit < unitSlots; unit++) {
            if (units[0][unit] > 0) {
                int unitLeft = units[1][unit] + halfTileWidth - units[24][unit];
                int unitTop = units[2][unit] + tileHeight - units[11][unit];
                int unitRight = unitLeft + units[10][unit];
                int unitBottom = unitTop + units[11][unit];
                if (left < unitRight && right > unitLeft && top < unitBottom && bottom > unitTop && (units[0][unit] == playerType && shots[10][shot] != playerType
                        || units[0][unit] != playerType && shots[10][shot] == playerType) && units[0][unit] < itemTypeBase) {
                    talkType = Math.abs(units[0][unit]);
                    talk(talkType + 2 * itemTypeBase, false);
                    shotHit(shot, unit);
                }
            }
        }
    }

    /**
     * Box test of a unit against the others. Enemies (index above 0) meet only the player, because
     * the loop returns on reaching any other slot above 0. attacking is true for the falling
     * player: landing on units knocks enemies out and touches items and type 7. Without it, any
     * overlap raises talk event type + 10 and touches.
     */
    private final void checkCollisions(int index, boolean attacking) {
        // For 2.7 s after invulnerability starts, only type 7 still collides; after that the flag
        // is cleared.
        if (invulnerable && !attacking) {
            if (System.currentTimeMillis() < invulnerableTime + 2700L) {
                if (units[0][index] != 7) {
                    return;
                }
            } else {
                invulnerable = false;
            }
        }
        boolean enemy = index > 0;
        int left = units[1][index] + halfTileWidth - units[24][index];
        int top = units[2][index] + tileHeight - units[11][index];
        int right = left + units[10][index];
        int bottom = top + units[11][index];
        int hitsX = 0;
        int hitsY = 0;
        for (int other = 0; other < unitSlots; other++) {
            if (other != index) {
                if (enemy && other > 0) {
                    return;
                }
                // Knocked-out units other than the player do not collide.
                boolean alive = !(units[5][other] >= knockedFrame && other != 0);
                if (units[0][other] > 0 && alive) {
                    int otherType = units[0][other];
                    if (otherType == playerType) {
                        otherType = units[0][index];
                    }
                    int otherLeft = units[1][other] + halfTileWidth - units[24][other];
                    int otherTop = units[2][other] + tileHeight - units[11][other];
                    int otherRight = otherLeft + units[10][other];
                    int otherBottom = otherTop + units[11][other];
                    // When an enemy meets a player in the air, the player's box shrinks to a 4 px
                    // strip from x - 2 and its upper half.
                    if (enemy && other == 0 && units[19][other] == 0) {
                        otherLeft = units[1][other] - 2;
                        otherRight = otherLeft + 4;
                        otherBottom -= units[11][other] >> 1;
                    }
                    if (left < otherRight && right > otherLeft && top < otherBottom && bottom > otherTop) {
                        if (attacking) {
                            if (otherType == 7) {
                                touchPair(index, other);
                            } else if (otherType >= itemTypeBase) {
                                touchPair(index, other);
                            } else {
                                if (otherType < itemTypeBase) {
                                    talkType = Math.abs(otherType);
                                    talk(talkType, false);
                                }
                                if (other != grabbedUnit) {
                                    knockOut(other);
                                }
                            }
                        } else {
                            if (otherType < itemTypeBase) {
                                talkType = Math.abs(otherType);
                                talk(talkType + itemTypeBase, false);
                            }
                            touchPair(index, other);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries to show a line for a talk event: 0..9 knock-out by type, + 10 touch or grab, + 20 shot
     * hit, + 30 seen on screen, 40 and 41 goal. It needs talk on, a real level, no end scene and
     * no menu. The table gives the line group and a chance; forced events use 110, which always
     * passes the 0..99 roll.
     */
    private final void talk(int event, boolean forced) {
        if (GameStore.talkOn && GameStore.level >= 1 && !levelOver && !inMenu) {
            try {
                if (forced) {
                    bubbleLines = null;
                }
                if (talkLines != null && talkUsed != null) {
                    long now = System.currentTimeMillis();
                    if (!GameStore.talkOn) {
                        return;
                    }
                    loadTalkTable();
                    int first = talkTable[0][event];
                    int count = talkTable[1][event];
                    int chance = talkTable[2][event];
                    if (forced) {
                        chance = 110;
                    }
                    if (chance > 0 && count > 0 && first >= 0) {
                        // An open bubble is only replaced by an event with a higher chance than
                        // the one shown.
                        if (bubbleLines != null && chance <= talkPriority) {
                            return;
                        }
                        // "Seen" events are limited to one per second.
                        if (event >= 3 * itemTypeBase && event < 4 * itemTypeBase) {
                            if (!forced && now < lastTalkTime + 1000L) {
                                return;
                            }
                            lastTalkTime = now;
                        }
                        // The priority is taken before the roll, so a failed roll still blocks
                        // lower events while a bubble is open.
                        talkPriority = chance;
                        if (randomPercent() > chance) {
                            return;
                        }
                        int line = 0;
                        boolean used = true;
                        int tries = 0;
                        // pick a line not shown yet, resetting the group once all were used
                        while (used) {
                            int pick = Math.abs(random.nextInt() % count);
                            if (pick >= count) {
                                pick = count - 1;
                            }
                            line = pick + first;
                            try {
                                used = talkUsed[line];
                            } catch (Exception e) {}
                            tries++;
                            // After 2 * count draws without finding an unused line, every line of
                            // the group is marked unused so the next draw succeeds.
                            if (used && tries > count * 2) {
                                for (int i = first; i < first + count; i++) {
                                    try {
                                        talkUsed[i] = false;
                                    } catch (Exception e) {}
                                }
                            }
                        }
                        try {
                            showTalk(line);
                        } catch (Exception e) {}
                        try {
                            talkUsed[line] = true;
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    return;
                }
                return;
            } catch (Exception e) {}
            return;
        }
    }

    /**
     * Draws the continue arrow at the bottom-left, half of it past the left edge.
     */
    private final void drawArrow(Graphics graphics) {
        if (arrowImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(arrowImage, -(arrowImage.getWidth() >> 1), screenHeight - arrowImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Sets the knocked-out frame with a countdown in seconds, 3 for the player and 5 for others.
     */
    private final void knockOut(int index) {
        units[5][index] = knockedFrame;
        units[23][index] = 3;
        if (index > 0) {
            units[23][index] = 5;
        }
    }

    /**
     * Runs attack and knock-out animations. Attacks add 3 per step to the tick, so they advance
     * every step: 17, 18, 19 (fires), 20, then end. Knocked units advance every third step,
     * looping 21 and 22 until the per-second countdown ends, when frame and health sign are
     * restored.
     */
    private final void updateAnimations() {
        boolean secondPassed = false;
        long now = System.currentTimeMillis();
        if (now > secondTick + 1000L) {
            secondTick = now;
            secondPassed = true;
        }
        for (int i = 0; i < unitSlots; i++) {
            if (units[0][i] > 0) {
                boolean attacking = units[5][i] >= attackFrame && units[5][i] < knockedFrame;
                boolean knocked = units[5][i] >= knockedFrame && units[5][i] < 23;
                if (attacking || knocked) {
                    if (knocked && secondPassed) {
                        units[23][i]--;
                        if (units[23][i] <= 0) {
                            units[5][i] = 0;
                            if (isClimbing(i)) {
                                units[5][i] = climbFrame;
                            }
                            units[12][i] = -units[12][i];
                            continue;
                        }
                    }
                    units[15][i]++;
                    if (attacking) {
                        units[15][i] += 2;
                    }
                    if (units[15][i] > 2) {
                        units[15][i] = 0;
                        units[5][i]++;
                        if (attacking && units[5][i] == 19) {
                            fire(i);
                        }
                        if (attacking && units[5][i] == knockedFrame) {
                            units[5][i] = 0;
                            if (isClimbing(i)) {
                                units[5][i] = climbFrame;
                            }
                        }
                        if (knocked && units[5][i] == 23) {
                            units[5][i] = knockedFrame;
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts a unit in the first free slot: the player only in slot 0, others from slot 1, and none
     * when all are taken. Size is 14 x 36 by default, 40 x 40 for items, 5 x 17 for type 7. Speed
     * is 7 for the player, 4 by default, 3 for chaser and jumper, 2 for slow and goal types, 5 for
     * type 7. Half of the others start facing left.
     */
    private final void spawnUnit(int type, int x, int y) {
        int width = 14;
        int height = 36;
        if (type >= itemTypeBase) {
            width = 40;
            height = 40;
        }
        int health = 100;
        int speedX = 7;
        int speedY = 7;
        if (type > playerType) {
            speedX = 4;
            speedY = 4;
        }
        if (type == chaserType) {
            speedX = 3;
            speedY = 3;
        }
        if (type == slowType || type == goalType) {
            speedX = 2;
            speedY = 2;
        }
        if (type == jumperType) {
            speedX = 3;
            speedY = 3;
        }
        if (type == 7) {
            speedX = 5;
            speedY = 5;
            width = 5;
            height = 17;
        }
        int first = 0;
        if (type > playerType) {
            first = 1;
        }
        for (int slot = first; slot < unitSlots; slot++) {
            if (units[0][slot] <= 0 && (type == playerType || slot != 0)) {
                for (int row = 0; row < units.length; row++) {
                    units[row][slot] = 0;
                }
                units[0][slot] = type;
                units[1][slot] = x;
                units[2][slot] = y;
                if (slot > 0 && randomPercent() < 50 && !levelOver) {
                    units[4][slot] = 1;
                }
                units[10][slot] = width;
                units[11][slot] = height;
                units[12][slot] = health;
                units[13][slot] = speedX;
                units[14][slot] = speedY;
                units[24][slot] = width / 2;
                return;
            }
        }
    }

    /**
     * Advances a unit by one triplet of jumpTable; a jump starts when field 3 is 0 and ends at the
     * table's end, which also resets field 16.
     */
    private final void jumpStep(int index) {
        if (jumpTable == null) {
            // With steps of 5 the table moves (0, 0), (5, -15), three times (5, -10), (5, -5), (5,
            // -2), (5, -1), so a full jump rises 53 px and moves 35 px.
            int divisor = 4;
            int stepX = 20 / divisor;
            int stepY = -20 / divisor;
            // triplets of dx, dy and animation frame
            jumpTable = new int[]{0, 0, 5, stepX, 3 * stepY, 6, stepX, 2 * stepY, 6, stepX, 2 * stepY, 6, stepX, 2 * stepY, 6, stepX, stepY, 6, stepX, stepY / 2,
                    6, stepX, stepY / 4, 7};
            jumpLength = jumpTable.length;
        }
        int step = units[3][index];
        if (step == 0) {
            units[19][index] = 0;
        }
        // Letting go of the key mid-jump skips to the final triplet, giving a shorter hop.
        if (index == 0 && currentKey == 0 && (step > 5 && step < jumpLength - 3)) {
            step = jumpLength - 3;
        }
        try {
            int dx = jumpTable[step];
            step++;
            int dy = jumpTable[step];
            switch (units[0][index]) {
                // Jumpers get one more pixel each way per step; type 7 doubles both.
                case 5:
                    dx++;
                    dy--;
                    break;
                case 7:
                    dx *= 2;
                    dy *= 2;
                    break;
                default:
                    break;
            }
            if (units[4][index] > 0) {
                dx = -dx;
            }
            // Horizontal motion is dropped when blocked; vertical motion is applied without a
            // test, and y stays at least 1.
            if (canMoveTo(index, units[1][index] + dx, units[2][index])) {
                units[1][index] = units[1][index] + dx;
            }
            units[6][index] = dx;
            units[2][index] += dy;
            if (units[2][index] < 1) {
                units[2][index] = 1;
            }
            units[7][index] = dy;
            step++;
            if (units[5][index] < attackFrame) {
                units[5][index] = jumpTable[step];
            }
            step++;
        } catch (Exception e) {}
        if (step >= jumpLength) {
            step = 0;
            units[16][index] = 0;
        }
        units[3][index] = step;
    }

    /**
     * Continues jumps each frame; a unit on a ladder stops jumping.
     */
    private final void updateJumps() {
        for (int i = 0; i < unitSlots; i++) {
            if (units[0][i] > 0 && units[3][i] > 0) {
                if (!isClimbing(i)) {
                    jumpStep(i);
                } else {
                    units[3][i] = 0;
                }
            }
        }
    }

    /**
     * Works on ground kinds 6000 or 4000, a ladder at the unit's height or above; the unit moves
     * up by its y speed.
     */
    private final boolean climbUp(int index) {
        if (units[22][index] != 6000 && units[22][index] != 4000) {
            return false;
        }
        units[2][index] -= units[14][index];
        climbAnimate(index);
        return true;
    }

    /**
     * Drops an airborne unit with growing speed: each frame uses |units[7]| (minimum 1, capped at
     * 20) and stores it + 2, so speeds go 1, 3, 5 and so on. Movement is one pixel at a time,
     * stopping on ground. Drift keeps the last dx, and jumpers drift 3 px ahead when they had
     * none.
     */
    private final void fall(int index) {
        if (checkGround(index)) {
            return;
        }
        int speed = Math.abs(units[7][index]);
        if (speed <= 0) {
            speed = 1;
        }
        units[7][index] = speed + 2;
        if (speed > 20) {
            speed = 20;
        }
        int landed = 0;
        int step;
        for (step = 0; step < speed; step++) {
            if (!checkGround(index)) {
                units[2][index]++;
            } else if (units[5][index] < grabFrame) {
                units[5][index] = 8;
            }
        }
        if (step == speed - 1) {
            onSlope = false;
        }
        int dx = units[6][index];
        if (units[0][index] == jumperType && !onSlope && dx == 0) {
            dx = 3;
            if (units[4][index] > 0) {
                dx = -dx;
            }
        }
        if (dx != 0 && !onSlope && canMoveTo(index, units[1][index] + dx, units[2][index])) {
            units[1][index] += dx;
        }
        if (step > 0 && (!onSlope || index == 0) && units[5][index] < attackFrame) {
            units[5][index] = fallFrame;
        }
        // The falling player uses attacking collisions, so landing on enemies knocks them out.
        if (index == 0) {
            checkCollisions(index, true);
        }
        // Falling past the map bottom sets health to 0 and forces an immediate end check; for the
        // player it also marks it off the map.
        if (units[2][index] > mapHeight) {
            units[2][index] = mapHeight;
            units[6][index] = 0;
            units[12][index] = 0;
            endCheckTime = 0L;
            if (index == 0) {
                playerOnMap = false;
            }
        }
    }

    private final void updateFalling() {
        int playerX = units[1][0];
        int playerY = units[2][0];
        int first = 0;
        if (flyCheat) {
            first = 1;
        }
        // Gravity applies to units not jumping that are within the active range of the player or
        // already airborne; flyCheat exempts the player.
        for (int i = first; i < unitSlots; i++) {
            if (units[0][i] > 0 && units[3][i] <= 0
                    && (Math.abs(units[1][i] - playerX) < activeRangeX && Math.abs(units[2][i] - playerY) < activeRangeY || activateAll || !onGround(i))) {
                fall(i);
            }
        }
    }

    /**
     * Probes the ground, applies ladder rules, closes gaps under 3 px, and stores column, row and
     * ground kind in fields 20..22 and the grounded flag in 19, which onGround reads later.
     */
    private final boolean checkGround(int index) {
        int[] ground = probeUnit(index);
        try {
            if (ground[4] >= 2000 && units[0][index] != 7) {
                // On a ladder at or below, the unit stands where it is; a ladder only above holds
                // it only while moving up.
                if (ground[4] == 6000 || ground[4] == 2000) {
                    ground[1] = ground[0];
                }
                if (units[2][index] < units[9][index] && ground[4] == 4000) {
                    ground[1] = ground[0];
                }
            }
            if (ground[4] >= 2000 && units[0][index] == 7) {
                ground[4] = 0;
            }
        } catch (Exception e) {}
        boolean grounded = ground[0] == ground[1];
        // Small gaps are closed by moving the unit, so ground 2 px below y puts it on the ground.
        if (!grounded && Math.abs(ground[0] - ground[1]) < 3) {
            units[2][index] += ground[1] - ground[0];
            grounded = true;
        }
        try {
            units[20][index] = ground[2];
            units[21][index] = ground[3];
            units[22][index] = ground[4];
        } catch (Exception e) {}
        if (grounded) {
            units[19][index] = 1;
        } else {
            units[19][index] = 0;
        }
        return grounded;
    }

    /**
     * Reads the flag from the last checkGround, which may be a frame old.
     */
    private final boolean onGround(int index) {
        return units[19][index] > 0;
    }

    /**
     * True when no later slot holds a goal, so touching goals wins only at the goal in the highest
     * slot.
     */
    private final boolean isLastGoal(int index) {
        boolean last = true;
        for (int i = index + 1; i < unitSlots; i++) {
            if (units[0][i] == goalType) {
                last = false;
                break;
            }
        }
        return last;
    }

    private final boolean canMove(int index, int x, int y, int direction) {
        // Enemies on the ground and not jumping also refuse drops deeper than 10 px. Steps up of
        // at most 10 px lift the unit to the new ground, while higher steps block: ground 8 px up
        // lifts it, 15 px blocks it.
        boolean allowed = false;
        boolean snapDown = index > 0;
        if (snapDown) {
            if (units[3][index] > 0) {
                snapDown = false;
            }
            if (!onGround(index)) {
                snapDown = false;
            }
        }
        // Movement is refused outright at the map's left and right edges; tileWidth covers the unit's
        // cell width.
        if (x >= 0 && x + tileWidth <= mapWidth) {
            allowed = true;
            int currentY = units[2][index];
            int[] ground = probeGround(x, y);
            if (ground[1] < currentY || snapDown && ground[1] > currentY) {
                if (Math.abs(currentY - ground[1]) <= 10) {
                    if (ground[1] < currentY) {
                        units[2][index] = ground[1];
                    }
                } else {
                    allowed = false;
                }
            }
        }
        return allowed;
    }

    private final boolean canMoveTo(int index, int x, int y) {
        return canMove(index, x, y, 0);
    }

    /**
     * Creates a shot: tile 185 from the player, 183 from others, moving 20 px per step
     * horizontally and starting half the unit width plus half the shot width ahead of x + 10.
     * Others may use only the first three slots (7 >> 1), and with no free slot nothing is fired.
     */
    private final void fire(int index) {
        if (index > 0) {
            playSound(2);
        }
        int shotTile = 185;
        int power = 100;
        int x = units[1][index] + 10;
        int y = units[2][index];
        if (index == 0) {
            y -= 2;
        } else {
            y++;
        }
        if (index > 0) {
            shotTile = 183;
        }
        int speedX = 20;
        int speedY = 0;
        int width = 10;
        int height = 10;
        try {
            width = tileImages[shotTile].getWidth();
            height = tileImages[shotTile].getHeight();
        } catch (Exception e) {}
        int offsetX = (units[10][index] >> 1) + (width >> 1);
        if (units[4][index] > 0) {
            offsetX = -offsetX;
            speedX = -speedX;
        }
        int slots = shotSlots;
        if (index > 0) {
            slots = shotSlots >> 1;
        }
        int slot = 0;
        while (slot < slots) {
            if (shots[0][slot] > 0) {
                slot++;
                continue;
            }
            shots[0][slot] = shotTile;
            shots[1][slot] = x + offsetX;
            shots[2][slot] = y;
            shots[3][slot] = speedX;
            shots[4][slot] = speedY;
            shots[5][slot] = width;
            shots[6][slot] = height;
            shots[7][slot] = 0;
            shots[8][slot] = 0;
            shots[9][slot] = power;
            shots[10][slot] = units[0][index];
            shots[11][slot] = width >> 1;
            shots[12][slot] = height >> 1;
            break;
        }
    }

    /**
     * Sets each live shot's drawn bit whether or not it was on screen.
     */
    private final void drawShots(Graphics graphics) {
        for (int i = 0; i < shotSlots; i++) {
            int tile = shots[0][i];
            if (tile > 0) {
                int x = shots[1][i] - cameraX;
                int y = shots[2][i] - cameraY + viewTop;
                if (x >= -20 && x <= screenWidth && y >= -20 && y <= viewHeight + viewTop) {
                    drawSprite(graphics, tile, x, y, shots[3][i] > 0, true);
                }
                shots[8][i] |= 1;
            }
        }
    }

    /**
     * Draws the speech bubble above the speaker: a rounded box sized to the visible lines, clamped
     * 4 px inside the screen, with a tail tile at its lower corner toward the speaker.
     */
    private final void drawBubble(Graphics graphics) {
        try {
            int lineHeight = MenuScreen.textRenderer.getLineHeight();
            graphics.setFont(MenuScreen.menuFont);
            int areaY = bubbleAreaY + 1;
            int areaX = bubbleAreaX + 1;
            int drawn = 0;
            int maxLines = maxBubbleHeight / MenuScreen.textRenderer.getLineHeight();
            int lines = bubbleLines.length - bubbleLine;
            if (lines > maxLines) {
                lines = maxLines;
            }
            int textHeight = lineHeight * lines;
            int boxWidth = bubbleWidth + 6;
            int boxHeight = textHeight + 7;
            int speakerIndex = this.speakerIndex;
            if (speakerIndex < 0 || speakerIndex >= unitSlots) {
                speakerIndex = 0;
            }
            int x = units[1][speakerIndex] - cameraX + 10;
            // The side is chosen once per bubble, putting the box left of a speaker right of
            // centre; speakers past 117 px or before 59 px are forced left or right.
            if (bubbleSideReset) {
                bubbleLeft = x > halfWidth;
            }
            bubbleSideReset = false;
            if (x > maxBubbleWidth) {
                bubbleLeft = true;
            }
            if (x < screenWidth - maxBubbleWidth) {
                bubbleLeft = false;
            }
            x += 6;
            int y = units[2][speakerIndex] - cameraY + 20 - 50 - boxHeight;
            if (bubbleLeft) {
                x -= boxWidth;
            }
            if (x - 4 < 0) {
                x = 4;
            }
            if (x + bubbleWidth > screenWidth) {
                x = screenWidth - bubbleWidth;
            }
            if (y - 4 < 0) {
                y = 4;
            }
            if (y + textHeight > screenHeight) {
                y = screenHeight - textHeight;
            }
            int boxX = x - 1 - 3;
            int boxY = y - 4;
            int arcWidth = bubbleWidth / 5;
            int arcHeight = arcWidth;
            graphics.setColor(0xFFFFFF);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arcWidth, arcHeight);
            graphics.setColor(0);
            graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, arcWidth, arcHeight);
            int tailTile = 179;
            int tailX = boxX;
            int tailY = boxY + boxHeight + tileInfo[3][tailTile];
            if (bubbleLeft) {
                tailX += boxWidth;
            }
            drawSprite(graphics, tailTile, tailX, tailY, bubbleLeft, false);
            int line = bubbleLine;
            for (; line < bubbleLines.length && drawn < maxLines; drawn++, line++) {
                MenuScreen.textRenderer.drawString(graphics, bubbleLines[line], x, y, Graphics.LEFT | Graphics.TOP);
                y += lineHeight;
            }
        } catch (Exception e) {}
    }

    /**
     * Draws units from the last slot down, so the player in slot 0 ends on top. Field 18 counts
     * frames on screen up to 100 and resets off screen; findSpeaker and updateEnemies read it.
     * Every third call, units in the view raise their seen talk event (type + 30).
     */
    private final void drawUnits(Graphics graphics) {
        for (int i = unitSlots - 1; i >= 0; i--) {
            if (units[0][i] > 0) {
                int x = units[1][i] - cameraX;
                int y = units[2][i] - cameraY + viewTop;
                int centerX = x + 10;
                int bottom = y + 20;
                if (centerX >= -20 && centerX <= screenWidth + 20 && bottom >= -20 && bottom <= viewHeight + viewTop + units[11][i] + 10) {
                    if (units[0][i] < itemTypeBase) {
                        drawUnitAt(graphics, i, x, y);
                    }
                    if (units[18][i] < 100) {
                        units[18][i]++;
                    }
                } else {
                    units[18][i] = 0;
                }
                if (units[0][i] < itemTypeBase && units[18][i] > 0 && talkCheckCounter == 0 && (centerX > 0 && centerX < screenWidth && y > 0 && y < screenHeight)) {
                    talkType = Math.abs(units[0][i]);
                    talk(talkType + 3 * itemTypeBase, false);
                }
            }
        }
        talkCheckCounter++;
        if (talkCheckCounter > 2) {
            talkCheckCounter = 0;
        }
    }

    /**
     * Starts an attack unless any unit attacked in the last 850 ms; a previous x of -1 protects
     * the attack frame from updateIdle.
     */
    private final boolean startAttack(int index) {
        long now = System.currentTimeMillis();
        if (now < lastAttackTime + 850L) {
            return false;
        }
        lastAttackTime = now;
        units[8][index] = -1;
        units[5][index] = attackFrame;
        return true;
    }

    /**
     * Each scroll step moves the camera 2 px; step clamps the result to the map.
     */
    private final void scrollDown() {
        cameraY += scrollSpeed;
    }

    private final void scrollLeft() {
        cameraX -= scrollSpeed;
    }

    private final void scrollRight() {
        cameraX += scrollSpeed;
    }

    private final void scrollUp() {
        cameraY -= scrollSpeed;
    }
}
