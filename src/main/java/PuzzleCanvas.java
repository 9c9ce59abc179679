/*
 * Runs a two-sprite tile game on a MIDP canvas, through logo, splash, menu, level-select, help,
 * sound and about screens into play. A level file fills a 7 × 7 TiledLayer. keyPressed records one
 * pending move, and run animates the orange and blue sprites in opposite directions, blocks
 * crumbling tiles once they are crossed, takes bonuses and keys, and ends the level when both
 * sprites reach their goals. paint, keyPressed and run share screenState and many flags and
 * counters, which run polls on each pass. A Timer schedules a FrameTask every 100 ms, and two
 * SaveStore records keep the level to resume and the highest level reached.
 */
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * run holds the whole game loop and, once it starts with running true, loops forever. paint and
 * keyPressed change screen state from the event thread, and run sees those changes on its next
 * pass.
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable {

    /**
     * Kept only so exitGame can have the MIDlet destroy itself and notify the platform.
     */
    private TileMidlet midlet;
    Thread gameThread;
    /**
     * These are loaded once in the constructor. Overlays such as the pause, level-complete,
     * try-again and menu item images are instead created from resources inside the paint methods
     * each time they are drawn.
     */
    private Image tilesImage, bgImage1, bgImage2, bgImage3, orangeEggImage, blueEggImage, keyImage, volumeOffImage, volumeOnImage, yesImage, noImage, unlockImage, clockImage, dayImage;
    /**
     * Sprites are painted straight onto the Graphics rather than through layerManager, so their
     * positions are screen pixels. Only board goes through the layer manager and its (17, 17)
     * paint offset.
     */
    private Sprite orangeEggSprite, blueEggSprite, keySprite, lockSprite, unlockSprite, handSprite, orangeBonusSprite, blueBonusSprite;
    /**
     * A 7 × 7 grid. Each cell holds 0 when empty, 1 to 15 for a static tile of the 5 × 3 tile
     * sheet, or one of the negative indices of the four animated tiles.
     */
    private TiledLayer board;
    private LayerManager layerManager;
    /**
     * Used only while resetLevel loads a level. releaseLevelData drops both this reference and
     * levelText between levels.
     */
    private InputStream levelStream;
    private StringBuffer levelText;
    /**
     * A cancelled java.util.Timer cannot schedule again. For that reason stopTimer nulls this
     * field, and startTimer builds a fresh Timer and FrameTask.
     */
    private Timer timer;
    private FrameTask frameTask;
    /**
     * gameMusic exists only around play, and menuMusic only while the menu shows. Each is stopped,
     * deallocated and set to null when its screen is left, or when the canvas is hidden.
     */
    private Player gameMusic, menuMusic;
    private Graphics canvasGraphics;
    /**
     * VolumeControl levels run from 0 to 100, so every setLevel call passes soundVolume × 20.
     * Volume 5 gives 100 and volume 2 gives 40.
     */
    private VolumeControl gameVolume, menuVolume;
    private SaveStore saveStore;
    /**
     * savedLevels mirrors the "puzzlegame" record, which holds the level to resume. unlockedLevels
     * mirrors "puzzlegame1", which holds the highest level reached. Only the first element of each
     * list is used, parsed as an int.
     */
    private Vector savedLevels, unlockedLevels;

    /**
     * Parse state kept in fields. resetLevel never clears rowSeparatorCount, so each parse starts
     * from whatever count the previous file left.
     */
    private int readByte, rowSeparatorCount;
    private char cellChar;
    /**
     * The grid cell of each sprite, column then row, each from 0 to 6. These must agree with the
     * sprites' pixel positions, because moves and the goal test read the grid while the crumbling
     * tests compare pixels.
     */
    private int orangeCol, orangeRow, blueCol, blueRow;
    // Game Variables
    private int score = 0, currentLevel, soundVolume = 5, selectedLevel = 1, levelColumnWidth, bestUnlocked;
    //TiledLayer Elements
    private int blueGoalTileId, orangeGoalTileId, crumblingTileId, bonusTileId, blueGoalTileFrame = 4, orangeGoalTileFrame = 7, crumblingTileFrame = 11, bonusTileFrame = 1;
    /**
     * run polls these each pass. Each tile trigger advances its animated tile when it equals 1.
     * keyBobState moves the key at 2 and at 4. A solveRequested above zero starts the solve
     * animation, and restartRequested reloads the level at 3. timeLeft starts at 60 per level,
     * gains 10 per bonus, and ends play at 0 or below.
     */
    int bonusTileAnimTrigger = 0, blueGoalTileAnimTrigger = 0, keyBobState = 0, crumblingTileAnimTrigger = 0, orangeGoalTileAnimTrigger = 0, solveRequested = 0, timeLeft = 60, restartRequested = 0, resetMarker;
    /**
     * Counts the steps of the move in progress: 4 quarter-cell steps for a vertical move and 3
     * third-cell steps for a horizontal one.
     */
    private int moveStep;
    /**
     * Each pass of run that finds moveRequested above zero takes one move step and sets it back to
     * 0. solveFrameDelay must exceed 1 before the solve animation advances a frame. The two bonus
     * states drive the +10 sprites.
     */
    int moveRequested = 0, solveFrameDelay = 0, spareCounter, orangeBonusState = 0, blueBonusState = 0;
    // Booleans
    boolean moveUpPending, moveDownPending, moveLeftPending, moveRightPending;
    /**
     * running is false while paused, after a time-out, and after leaving play with #. The movement
     * keys and the restart key both require it to be true. exitPromptShown is set only by
     * hideNotify and cleared by * or by picking a level.
     */
    private boolean solving = false, levelComplete = false, running = true, paused = false, outOfTime = false, exitPromptShown = false;
    /**
     * bothOnGoal and solvedFlag each block new moves. timerRunning gates the time-out test and is
     * cleared while a finished level waits. timeoutFlag is set and cleared alongside outOfTime.
     */
    boolean bothOnGoal = false, timerRunning = true, timeoutFlag = false, solvedFlag = false, orangeBonusShown = false, blueBonusShown = false;
    /**
     * soundEnabled goes false when the volume reaches 0 and true on any press of the volume-up
     * key. menuFull shows the CONTINUE item and lets the menu selection reach 1.
     */
    private boolean soundEnabled = true, menuFull = false;
    // Menu
    public volatile int screenState;
    /**
     * Menu items sit menuSpacing pixels apart, starting at (menuX, menuY). menuSelection runs from
     * 1 to 6 and becomes the next screenState when chosen.
     */
    private int menuSpacing = 14, menuX, menuY, menuSelection = 1;
    /**
     * Only the count of six is used. Images /menu/img0.png to img5.png draw the items, and
     * img6.png to img11.png draw the highlight.
     */
    private String[] menuItems = {"CONTINUE", "NEWGAME", "HELP", "SOUND", "ABOUT", "EXIT"};
    /**
     * 0 means the music for the menu, or for the exit prompt in run, still has to be set up. It is
     * set back to 0 whenever a screen returns to the menu.
     */
    private int menuPhase;

    public PuzzleCanvas(TileMidlet midlet) {
        // false keeps key events flowing to keyPressed rather than only being latched for
        // getKeyStates.
        super(false);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        menuPhase = 0;

        this.midlet = midlet;
        setFullScreenMode(true);
        // On a GameCanvas this Graphics draws into the off-screen buffer. It is kept for
        // keyPressed, which draws the level-select background into it.
        canvasGraphics = getGraphics();
        try {
            tilesImage = Image.createImage("/Tiles.png");
            bgImage1 = Image.createImage("/bg1.png");
            bgImage2 = Image.createImage("/bg2.png");
            bgImage3 = Image.createImage("/bg3.png");

            orangeEggImage = Image.createImage("/orange_egg.png");
            blueEggImage = Image.createImage("/blue_egg.png");
            keyImage = Image.createImage("/key.png");
            volumeOffImage = Image.createImage("/vol0.png");
            volumeOnImage = Image.createImage("/vol1.png");
            yesImage = Image.createImage("/yes.png");
            noImage = Image.createImage("/no.png");
            clockImage = Image.createImage("/clock.png");
            dayImage = Image.createImage("/day.png");

            orangeBonusSprite = new Sprite(Image.createImage("/Bonus.png"));
            orangeBonusSprite.setVisible(false);

            blueBonusSprite = new Sprite(Image.createImage("/Bonus.png"));
            blueBonusSprite.setVisible(false);

            // Each egg sheet holds 10 frames side by side. Vertical walking cycles frames 0 to 3,
            // horizontal walking cycles 0 to 2, and the solve animation runs 3 to 9.
            orangeEggSprite = new Sprite(orangeEggImage, orangeEggImage.getWidth() / 10, orangeEggImage.getHeight());
            blueEggSprite = new Sprite(blueEggImage, blueEggImage.getWidth() / 10, blueEggImage.getHeight());

            // Three key frames; each half of the bob in run advances one frame.
            keySprite = new Sprite(keyImage, keyImage.getWidth() / 3, keyImage.getHeight());

            layerManager = new LayerManager();
            // The tile sheet is cut into 5 columns and 3 rows, giving static tile indices 1 to 15,
            // left to right and then top to bottom.
            board = new TiledLayer(7, 7, tilesImage, tilesImage.getWidth() / 5, tilesImage.getHeight() / 3);
            layerManager.append(board);

            // createAnimatedTile hands out -1, -2, -3 and -4 in call order, each showing the given
            // static frame at first. Because all four are negative, they pass the walkability test
            // in run, which allows any cell value of at most 1.
            blueGoalTileId = this.board.createAnimatedTile(blueGoalTileFrame);
            orangeGoalTileId = board.createAnimatedTile(orangeGoalTileFrame);
            crumblingTileId = board.createAnimatedTile(crumblingTileFrame);
            bonusTileId = board.createAnimatedTile(bonusTileFrame);

            // State 8 is the logo screen; run moves on to the splash after 2 s.
            screenState = 8;

            // On a 240 × 320 screen, menuY is 106 − 5 = 101 and menuX is 140.
            menuY = getHeight() / 3 - 5;
            menuX = getWidth() - 100;

            saveStore = new SaveStore();
            savedLevels = new Vector();
            unlockedLevels = new Vector();

            // Each store is opened, read and closed before the next is opened. If a record is
            // empty, readList gives a list of size 0, which later code checks before reading
            // element 0.
            saveStore.open("puzzlegame");
            savedLevels = saveStore.readList();
            saveStore.close();

            saveStore.open("puzzlegame1");
            unlockedLevels = saveStore.readList();
            saveStore.close();

            // Selection 2 is NEWGAME, the first item shown while CONTINUE is hidden.
            menuSelection = 2;
            currentLevel = 1;
            // Loads level 1 so the board and sprites are ready before the menu. It also starts the
            // frame timer, which then keeps running through the menu.
            resetLevel();


        } catch (Throwable t) {
            // Any failure here, such as a missing image resource, ends construction with the
            // original exception.
            throw rethrow(t);
        }


    }

    /**
     * Restores per-level state and loads level currentLevel. It positions the board and both
     * sprites, then parses the level file into the board. The board is not cleared first, so any
     * cell the file does not write keeps its old value. currentLevel must be 1 to 30, the only
     * values with a level file.
     */
    private void resetLevel() {
        try {
            // startTimer does nothing while a timer is already scheduled, so calling it on every
            // reload still leaves exactly one FrameTask.
            startTimer();
            solvedFlag = false;
            levelComplete = false;
            paused = false;
            menuFull = false;
            resetMarker = 8;
            bonusTileAnimTrigger = 0;
            blueGoalTileAnimTrigger = 0;
            keyBobState = 0;
            orangeGoalTileAnimTrigger = 0;
            crumblingTileAnimTrigger = 0;
            solveRequested = 0;
            restartRequested = 0;
            solveFrameDelay = 0;
            score = 0;
            timeLeft = 60;
            moveRequested = 0;
            moveStep = 0;
            moveUpPending = false;
            moveDownPending = false;
            moveRightPending = false;
            moveLeftPending = false;
            levelText = new StringBuffer();
            // Only levels 5, 17, 18 and 27 make the key visible again below.
            keySprite.setVisible(false);
            // Frame 0 clears any solve-animation frame left on the sprites by the last level.
            orangeEggSprite.setFrame(0);
            blueEggSprite.setFrame(0);

            // Each case sets the file to read, the board origin, each sprite's grid cell and the
            // matching pixel position. Levels 1 to 10 put the board at (2, 30) and place a sprite
            // at x = (col + 1)·cw + cw/12, y = (row + 3)·ch − ch/2. Later levels put the board at
            // (0, 20) and use x = (col + 1)·cw − cw/8, y = (row + 2)·ch − 2.
            switch (currentLevel) {
                case 1:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt1.txt");
                    board.setPosition(2, 30);
                    orangeCol = 2;
                    orangeRow = 0;
                    blueCol = 3;
                    blueRow = 0;
                    // With 24-pixel cells, orange at column 2, row 0 lands at x = 72 + 2 = 74 and
                    // y = 72 − 12 = 60.
                    orangeEggSprite.setPosition((3 * board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    blueEggSprite.setPosition((4 * board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    break;
                case 2:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt2.txt");
                    board.setPosition(2, 30);
                    orangeCol = 2;
                    orangeRow = 0;
                    blueCol = 3;
                    blueRow = 0;
                    orangeEggSprite.setPosition((3 * board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    blueEggSprite.setPosition((4 * board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    break;
                case 3:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt3.txt");
                    board.setPosition(2, 30);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 0;
                    orangeEggSprite.setPosition((board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    blueEggSprite.setPosition((6 * board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    break;
                case 4:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt4.txt");
                    board.setPosition(2, 30);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 0;
                    orangeEggSprite.setPosition((board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    blueEggSprite.setPosition((6 * board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    break;
                case 5:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt5.txt");
                    board.setPosition(2, 30);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 3;
                    orangeEggSprite.setPosition((board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    blueEggSprite.setPosition((6 * board.getCellWidth()) + board.getCellWidth() / 12, (6 * board.getCellHeight()) - board.getCellHeight() / 2);
                    // Level 5 has a key. Touching it with either sprite makes run open one cell of
                    // the board.
                    keySprite.setVisible(true);
                    keySprite.setPosition((board.getCellWidth()) + board.getCellWidth() / 4, (5 * board.getCellHeight()) + board.getCellHeight() / 10);
                    break;
                case 6:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt6.txt");
                    board.setPosition(2, 30);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 0;
                    orangeEggSprite.setPosition((board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    blueEggSprite.setPosition((6 * board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    break;
                case 7:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt7.txt");
                    board.setPosition(2, 30);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 3;
                    orangeEggSprite.setPosition((board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    blueEggSprite.setPosition((6 * board.getCellWidth()) + board.getCellWidth() / 12, (6 * board.getCellHeight()) - board.getCellHeight() / 2);
                    break;
                case 8:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt8.txt");
                    board.setPosition(2, 30);
                    orangeCol = 0;
                    orangeRow = 2;
                    blueCol = 5;
                    blueRow = 1;
                    orangeEggSprite.setPosition((board.getCellWidth()) + board.getCellWidth() / 12, (5 * board.getCellHeight()) - board.getCellHeight() / 2);
                    blueEggSprite.setPosition((6 * board.getCellWidth()) + board.getCellWidth() / 12, (4 * board.getCellHeight()) - board.getCellHeight() / 2);
                    break;
                case 9:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt9.txt");
                    board.setPosition(2, 30);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 0;
                    orangeEggSprite.setPosition((board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    blueEggSprite.setPosition((6 * board.getCellWidth()) + board.getCellWidth() / 12, (3 * board.getCellHeight()) - board.getCellHeight() / 2);
                    break;
                case 10:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt10.txt");
                    board.setPosition(2, 30);
                    orangeCol = 1;
                    orangeRow = 3;
                    blueCol = 4;
                    blueRow = 3;
                    orangeEggSprite.setPosition((2 * board.getCellWidth()) + board.getCellWidth() / 12, (6 * board.getCellHeight()) - board.getCellHeight() / 2);
                    blueEggSprite.setPosition((5 * board.getCellWidth()) + board.getCellWidth() / 12, (6 * board.getCellHeight()) - board.getCellHeight() / 2);
                    break;
                case 11:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt11.txt");
                    // From here the second placement formula applies. With 24-pixel cells, orange
                    // at column 6, row 4 lands at x = 168 − 3 = 165 and y = 144 − 2 = 142.
                    board.setPosition(0, 20);
                    orangeCol = 6;
                    orangeRow = 4;
                    blueCol = 2;
                    blueRow = 1;
                    orangeEggSprite.setPosition((7 * board.getCellWidth()) - board.getCellWidth() / 8, (6 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((3 * board.getCellWidth()) - board.getCellWidth() / 8, (3 * board.getCellHeight()) - 2);
                    break;
                case 12:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt12.txt");
                    board.setPosition(0, 20);
                    orangeCol = 1;
                    orangeRow = 1;
                    blueCol = 5;
                    blueRow = 1;
                    orangeEggSprite.setPosition((2 * board.getCellWidth()) - board.getCellWidth() / 8, (3 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((6 * board.getCellWidth()) - board.getCellWidth() / 8, (3 * board.getCellHeight()) - 2);
                    break;
                case 13:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt13.txt");
                    board.setPosition(0, 20);
                    orangeCol = 0;
                    orangeRow = 2;
                    blueCol = 3;
                    blueRow = 4;
                    orangeEggSprite.setPosition((board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((4 * board.getCellWidth()) - board.getCellWidth() / 8, (6 * board.getCellHeight()) - 2);
                    break;
                case 14:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt14.txt");
                    board.setPosition(0, 20);
                    orangeCol = 1;
                    orangeRow = 2;
                    blueCol = 5;
                    blueRow = 2;
                    orangeEggSprite.setPosition((2 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((6 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    break;
                case 15:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt15.txt");
                    board.setPosition(0, 20);
                    orangeCol = 2;
                    orangeRow = 2;
                    blueCol = 4;
                    blueRow = 2;
                    orangeEggSprite.setPosition((3 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((5 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    break;
                case 16:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt16.txt");
                    board.setPosition(0, 20);
                    orangeCol = 4;
                    orangeRow = 2;
                    blueCol = 2;
                    blueRow = 2;
                    orangeEggSprite.setPosition((5 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((3 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    break;
                case 17:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt17.txt");
                    board.setPosition(0, 20);
                    orangeCol = 0;
                    orangeRow = 2;
                    blueCol = 6;
                    blueRow = 4;
                    orangeEggSprite.setPosition((board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((7 * board.getCellWidth()) - board.getCellWidth() / 8, (6 * board.getCellHeight()) - 2);
                    keySprite.setVisible(true);
                    keySprite.setPosition((2 * board.getCellWidth()) - board.getCellWidth() / 8 + 2, (3 * board.getCellHeight()) - board.getCellHeight() / 2 - 6);
                    break;
                case 18:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt18.txt");
                    board.setPosition(0, 20);
                    orangeCol = 2;
                    orangeRow = 2;
                    blueCol = 4;
                    blueRow = 2;
                    orangeEggSprite.setPosition((3 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((5 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    keySprite.setVisible(true);
                    keySprite.setPosition((4 * board.getCellWidth()) - board.getCellWidth() / 8 + 2, (7 * board.getCellHeight()) - board.getCellHeight() / 2 - 6);
                    break;
                case 19:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt19.txt");
                    board.setPosition(0, 20);
                    orangeCol = 6;
                    orangeRow = 0;
                    blueCol = 0;
                    blueRow = 0;
                    orangeEggSprite.setPosition((7 * board.getCellWidth()) - board.getCellWidth() / 8, (2 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition(board.getCellWidth() - board.getCellWidth() / 8, (2 * board.getCellHeight()) - 2);
                    break;
                case 20:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt20.txt");
                    board.setPosition(0, 20);
                    orangeCol = 0;
                    orangeRow = 2;
                    blueCol = 6;
                    blueRow = 2;
                    orangeEggSprite.setPosition((board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((7 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    break;
                case 21:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt21.txt");
                    board.setPosition(0, 20);
                    orangeCol = 5;
                    orangeRow = 0;
                    blueCol = 4;
                    blueRow = 0;
                    // On levels 21 and 22, sprites in row 0 use y = 2·ch + ch/4 instead of 2·ch −
                    // 2.
                    orangeEggSprite.setPosition((6 * board.getCellWidth()) - board.getCellWidth() / 8, (2 * board.getCellHeight()) + (board.getCellHeight() / 4));
                    blueEggSprite.setPosition((5 * board.getCellWidth()) - board.getCellWidth() / 8, (2 * board.getCellHeight()) + (board.getCellHeight() / 4));
                    break;
                case 22:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt22.txt");
                    board.setPosition(0, 20);
                    orangeCol = 1;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 0;
                    orangeEggSprite.setPosition((2 * board.getCellWidth()) - board.getCellWidth() / 8, (2 * board.getCellHeight()) + (board.getCellHeight() / 4));
                    blueEggSprite.setPosition((6 * board.getCellWidth()) - board.getCellWidth() / 8, (2 * board.getCellHeight()) + (board.getCellHeight() / 4));
                    break;
                case 23:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt23.txt");
                    // Level 23 shifts the board 8 pixels right and places sprites at x = (col +
                    // 2)·cw − cw/2. For column 4 with 24-pixel cells that gives 144 − 12 = 132.
                    board.setPosition(8, 20);
                    orangeCol = 4;
                    orangeRow = 0;
                    blueCol = 2;
                    blueRow = 4;
                    orangeEggSprite.setPosition((6 * board.getCellWidth()) - board.getCellWidth() / 2, (2 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((4 * board.getCellWidth()) - board.getCellWidth() / 2, (6 * board.getCellHeight()) - 2);
                    break;
                case 24:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt24.txt");
                    board.setPosition(0, 20);
                    orangeCol = 5;
                    orangeRow = 0;
                    blueCol = 1;
                    blueRow = 0;
                    orangeEggSprite.setPosition((6 * board.getCellWidth()) - board.getCellWidth() / 8, (2 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((2 * board.getCellWidth()) - board.getCellWidth() / 8, (2 * board.getCellHeight()) - 2);
                    break;
                case 25:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt25.txt");
                    board.setPosition(0, 20);
                    orangeCol = 5;
                    orangeRow = 3;
                    blueCol = 3;
                    blueRow = 4;
                    orangeEggSprite.setPosition((6 * board.getCellWidth()) - board.getCellWidth() / 8, (5 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((4 * board.getCellWidth()) - board.getCellWidth() / 8, (6 * board.getCellHeight()) - 2);
                    break;
                case 26:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt26.txt");
                    board.setPosition(0, 20);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 2;
                    blueRow = 2;
                    orangeEggSprite.setPosition((board.getCellWidth()) - board.getCellWidth() / 8, (2 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((3 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    break;
                case 27:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt27.txt");
                    board.setPosition(0, 20);
                    orangeCol = 2;
                    orangeRow = 1;
                    blueCol = 4;
                    blueRow = 1;
                    orangeEggSprite.setPosition((3 * board.getCellWidth()) - board.getCellWidth() / 8, (3 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((5 * board.getCellWidth()) - board.getCellWidth() / 8, (3 * board.getCellHeight()) - 2);
                    keySprite.setVisible(true);
                    keySprite.setPosition((6 * board.getCellWidth()) - board.getCellWidth() / 8 + 1, (5 * board.getCellHeight()) - board.getCellHeight() / 2);
                    break;
                case 28:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt28.txt");
                    board.setPosition(0, 20);
                    orangeCol = 6;
                    orangeRow = 1;
                    blueCol = 3;
                    blueRow = 1;
                    orangeEggSprite.setPosition((7 * board.getCellWidth()) - board.getCellWidth() / 8, (3 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((4 * board.getCellWidth()) - board.getCellWidth() / 8, (3 * board.getCellHeight()) - 2);
                    break;
                case 29:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt29.txt");
                    board.setPosition(0, 20);
                    orangeCol = 3;
                    orangeRow = 1;
                    blueCol = 6;
                    blueRow = 2;
                    orangeEggSprite.setPosition((4 * board.getCellWidth()) - board.getCellWidth() / 8, (3 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((7 * board.getCellWidth()) - board.getCellWidth() / 8, (4 * board.getCellHeight()) - 2);
                    break;
                case 30:
                    levelStream = this.getClass().getResourceAsStream("/levels/levelt30.txt");
                    board.setPosition(0, 20);
                    orangeCol = 5;
                    orangeRow = 1;
                    blueCol = 1;
                    blueRow = 3;
                    orangeEggSprite.setPosition((6 * board.getCellWidth()) - board.getCellWidth() / 8, (3 * board.getCellHeight()) - 2);
                    blueEggSprite.setPosition((2 * board.getCellWidth()) - board.getCellWidth() / 8, (5 * board.getCellHeight()) - 2);
                    break;
            }
            // The whole file is read byte by byte into levelText before parsing, one char per
            // byte, and the stream is closed. If the level resource is missing,
            // getResourceAsStream gives null, read() throws, and rethrow passes the error on.
            while ((readByte = levelStream.read()) != -1) {
                levelText.append((char) readByte);
            }
            levelStream.close();

            // Process the levelText data and set the tiles on the layer
            int colIndex = -1;
            // colIndex starts at −1 because each cell character increments it before writing, so
            // the first cell of a row goes to column 0.
            int rowIndex = 0;
            for (int i = 0; i < levelText.length(); i++) {
                cellChar = levelText.charAt(i);
                if (cellChar == '1') {
                    // Columns stop at 6, so an eighth cell character in one row overwrites column
                    // 6 again.
                    if (colIndex < 6) {
                        colIndex++;
                    }

                    // '1' is the plain walkable tile. The other cell characters map to the four
                    // animated tiles or to static tiles 14 and 15, which block movement.
                    board.setCell(colIndex, rowIndex, 1);
                } else if (cellChar == '2') {
                    if (colIndex < 6) {
                        colIndex++;
                    }
                    board.setCell(colIndex, rowIndex, bonusTileId);
                } else if (cellChar == '5') {
                    if (colIndex < 6) {
                        colIndex++;
                    }
                    board.setCell(colIndex, rowIndex, blueGoalTileId);
                } else if (cellChar == 'a') {
                    if (colIndex < 6) {
                        colIndex++;
                    }
                    board.setCell(colIndex, rowIndex, orangeGoalTileId);
                } else if (cellChar == 'b') {
                    if (colIndex < 6) {
                        colIndex++;
                    }
                    board.setCell(colIndex, rowIndex, crumblingTileId);
                } else if (cellChar == 'e') {
                    if (colIndex < 6) {
                        colIndex++;
                    }
                    board.setCell(colIndex, rowIndex, 14);
                } else if (cellChar == 'f') {
                    if (colIndex < 6) {
                        colIndex++;
                    }
                    board.setCell(colIndex, rowIndex, 15);
                } else {
                    // Any other character counts as part of a line break
                    rowSeparatorCount++;
                    // The first separator character moves to the next row, and a second one only
                    // rewinds the count. A CR LF pair therefore advances exactly one row. With
                    // one-character line ends, only every second break starts a row. A space also
                    // counts as a separator, so the cells of a row must be written with nothing
                    // between them.
                    if (rowSeparatorCount == 1) {
                        if (rowIndex < 6) {
                            // Rows stop at 6, so any extra lines overwrite row 6.
                            rowIndex++;
                        }
                        colIndex = -1; // Start from the beginning of the next row
                    } else if (rowSeparatorCount >= 2) {
                        rowSeparatorCount = 0; // Reset separator count
                    }
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }

    }

    /**
     * Creates and starts the game player only when none exists. An existing player that was
     * stopped is left stopped here; resumeGameMusic handles that case. With sound off, it stops
     * any player that exists.
     */
    private void updateGameMusic() {
        try {
            if (soundEnabled) {
                if (gameMusic == null) {
                    createGameMusic();
                    gameMusic.start();
                }
            } else {
                if (gameMusic != null) {
                    gameMusic.stop();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Starts the existing player again, which resumes from where stop left it. With sound on, this
     * needs gameMusic to be non-null.
     */
    private void resumeGameMusic() {
        try {
            if (soundEnabled) {
                gameMusic.start();
            } else {
                if (gameMusic != null) {
                    gameMusic.stop();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Stops, frees and forgets the player, so the next updateGameMusic or createGameMusic builds a
     * new one. It does nothing when there is no player.
     */
    private void releaseGameMusic() {
        try {
            if (gameMusic != null) {
                gameMusic.stop();
                gameMusic.deallocate();
                gameMusic = null;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Builds a looping MIDI player without starting it. realize comes before getControl because a
     * player's controls are available only once it is realized. A loop count of −1 repeats
     * forever, and volume 3 gives level 60.
     */
    private void createGameMusic() {
        try {
            gameMusic = Manager.createPlayer(getClass().getResourceAsStream("/sound/ingame1.mid"), "audio/midi");
            gameMusic.setLoopCount(-1);
            gameMusic.realize();
            gameVolume = (VolumeControl) gameMusic.getControl("VolumeControl");
            gameVolume.setLevel(soundVolume * 20);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Drops the stream and buffer of the last loaded level. resetLevel opens a new stream and
     * makes a new buffer, so the in-game reload paths call this just before it.
     */
    private void releaseLevelData() {
        if (levelStream != null) {
            levelStream = null;
        }
        if (levelText != null) {
            levelText = null;
        }
    }

    private void drawGameBoard(Graphics g) {
        try {
            g.drawImage(bgImage1, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Level 6 draws all three backgrounds, bg3 last, since 6 is even and a multiple of 3.
            // Level 7 shows only bg1.
            if (currentLevel % 2 == 0) {
                g.drawImage(bgImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (currentLevel % 3 == 0) {
                g.drawImage(bgImage3, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Layers appear at their own position plus (17, 17), so a board set at (2, 30) starts
            // at screen point (19, 47).
            layerManager.paint(g, 17, 17);
            // A hidden sprite paints nothing, so the key and the two bonus sprites need no
            // visibility test here.
            keySprite.paint(g);
            orangeEggSprite.paint(g);
            blueEggSprite.paint(g);
            orangeBonusSprite.paint(g);
            blueBonusSprite.paint(g);
            // HUD: remaining time and level number
            g.setColor(0xff0000);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));

            // With a TOP | RIGHT anchor at width − clockWidth, the clock's right edge stops one
            // clock width in from the screen edge. That leaves room for the right-aligned time
            // text drawn next.
            g.drawImage(clockImage, getWidth() - clockImage.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(dayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawString(":" + timeLeft, getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
            g.drawString(":" + currentLevel, dayImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            // Pause, level-complete (levels up to 29) and try-again overlays are all hidden while
            // the exit prompt is up. After level 30 the full-screen congratulations image covers
            // the board even when paused; paint then draws any prompt on top of it.
            if (paused && !exitPromptShown) {
                g.drawImage(Image.createImage("/game-paused.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }

            if (levelComplete && !paused && !exitPromptShown) {
                if (currentLevel <= 29) {
                    g.drawImage(Image.createImage("/levelcomp.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            if (outOfTime && !paused && !exitPromptShown) {
                g.drawImage(Image.createImage("/tryagain.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (currentLevel >= 30 && levelComplete) {
                g.drawImage(Image.createImage("/congrtzbg.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Draws whatever screenState names. States 6 and 1 are acted on here rather than drawn: 6
     * quits the application, and 1 sets up play and switches to 12 on its first paint.
     */
    public final void paint(Graphics g) {
        try {
            switch (screenState) {

                case 8: {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(Image.createImage("/logo.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                case 9: {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(Image.createImage("/splash.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                // The CONTINUE image at index 0 is drawn only when menuFull. The highlight for
                // selection s is img(s + 5), drawn in item row s − 1, so selection 3 draws
                // img8.png at menuY + 28.
                case 7: {
                    g.drawImage(Image.createImage("/menu/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                    if (menuFull) {
                        for (int i = 0; i < menuItems.length; i++) {
                            g.drawImage(Image.createImage("/menu/img" + i + ".png"), menuX, menuY + (i * menuSpacing), Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        for (int i = 1; i < menuItems.length; i++) {
                            g.drawImage(Image.createImage("/menu/img" + i + ".png"), menuX, menuY + (i * menuSpacing), Graphics.LEFT | Graphics.TOP);
                        }
                    }

                    g.drawImage(Image.createImage("/menu/img" + (menuSelection + 5) + ".png"), menuX, menuY - menuSpacing + (menuSpacing * menuSelection), Graphics.LEFT | Graphics.TOP);
                    // Requesting a repaint from inside paint keeps the menu redrawing for as long
                    // as it is shown.
                    repaint();
                    // On the first menu frame after entry, game music is released and, if sound is
                    // on, a fresh menu player is built and started. Setting menuPhase to 1 stops
                    // this from repeating.
                    if (menuPhase == 0) {
                        releaseGameMusic();
                        if (soundEnabled) {
                            if (menuMusic != null) {
                                menuMusic = null;
                            }
                            if (menuMusic == null) {
                                menuMusic = Manager.createPlayer(getClass().getResourceAsStream("/sound/test11.mid"), "audio/midi");
                                menuMusic.setLoopCount(-1);
                                menuMusic.realize();
                                menuVolume = (VolumeControl) menuMusic.getControl("VolumeControl");
                                menuVolume.setLevel(soundVolume * 20);
                                menuMusic.start();
                            }
                        } else {
                            if (menuMusic != null) {
                                menuMusic.stop();
                            }
                        }
                        menuPhase = 1;
                    }
                    break;

                }
                // Choosing EXIT lands here, and the MIDlet is destroyed from within paint.
                case 6: {
                    exitGame();
                    break;

                }
                // Reached by the ABOUT item. The title is centred over the shared help background.
                case 5: {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                    Image title = Image.createImage("/about.png");
                    g.drawImage(title, (getWidth() - title.getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                // The empty volume bar is drawn whole, then the full bar is clipped to a strip 10
                // × soundVolume wide starting 25 pixels left of centre. Volume 3 shows 30 pixels
                // of the full bar, and volume 0 shows none.
                case 4: {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                    Image title = Image.createImage("/sound.png");
                    g.drawImage(title, (getWidth() - title.getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(volumeOffImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.setClip((getWidth() / 2) - 25, (getHeight() / 2) - 15, 10 * soundVolume, 40);
                    g.drawImage(volumeOnImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                case 3: {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                    Image title = Image.createImage("/helptext.png");
                    g.drawImage(title, (getWidth() - title.getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                // drawLevelSelect needs lockSprite, unlockSprite, handSprite and levelColumnWidth.
                // These are set only when NEWGAME is chosen from the menu, which is the way into
                // state 2.
                case 2: {
                    drawLevelSelect(g);
                    break;
                }
                case 12: {
                    drawGameBoard(g);
                    // The prompt raised by hideNotify is drawn over the board. The yes image sits
                    // flush in the bottom-right corner and the no image in the bottom-left; #
                    // quits and * dismisses the prompt.
                    if (exitPromptShown) {
                        g.drawImage(Image.createImage("/exit.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(yesImage, getWidth() - yesImage.getWidth(), getHeight() - yesImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.drawImage(noImage, 0, getHeight() - noImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }

                // CONTINUE: with running false, a game left with # resumes as it stood, with the
                // timer restarted, music updated and the board untouched. Otherwise the level in
                // "puzzlegame" is loaded, that record is cleared, and the level is reset.
                case 1: {
                    if (!running) {
                        running = true;
                        startTimer();
                        updateGameMusic();
                        screenState = 12;
                    } else {
                        running = true;
                        updateGameMusic();
                        saveStore.open("puzzlegame");
                        savedLevels = saveStore.readList();
                        saveStore.close();
                        // An empty record keeps currentLevel as it was.
                        if (savedLevels.size() > 0) {
                            currentLevel = Integer.parseInt(savedLevels.elementAt(0).toString());
                        }
                        SaveStore.clear("puzzlegame");
                        resetLevel();
                        screenState = 12;
                    }
                    break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Draws 30 level slots in 6 rows of 5. Slot i sits at column i mod 5 and row i / 5, at x =
     * levelColumnWidth × column + lockWidth / 2 and y = (row + 1) × h / 7 − h / 20. Slots from
     * currentLevel onward show the lock, and earlier slots show unlock frame i.
     */
    private void drawLevelSelect(Graphics g) {
        try {
            g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
            Image title = Image.createImage("/select.png");
            g.drawImage(title, (getWidth() - title.getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
            g.setColor(0x00ff00);
            // On a 320-pixel-high screen, slot 12 (level 13) lands in row 2, column 2, at y = 137
            // − 16 = 121.
            for (int i = 0; i < 30; i++) {
                if (i < 5) {
                    lockSprite.setPosition(levelColumnWidth * i + lockSprite.getWidth() / 2, getHeight() / 7 - getHeight() / 20);
                }
                if (i < 10 && i >= 5) {
                    lockSprite.setPosition(levelColumnWidth * (i - 5) + lockSprite.getWidth() / 2, 2 * getHeight() / 7 - getHeight() / 20);
                }
                if (i < 15 && i >= 10) {
                    lockSprite.setPosition(levelColumnWidth * (i - 10) + lockSprite.getWidth() / 2, 3 * getHeight() / 7 - getHeight() / 20);
                }
                if (i < 20 && i >= 15) {
                    lockSprite.setPosition(levelColumnWidth * (i - 15) + lockSprite.getWidth() / 2, 4 * getHeight() / 7 - getHeight() / 20);
                }
                if (i < 25 && i >= 20) {
                    lockSprite.setPosition(levelColumnWidth * (i - 20) + lockSprite.getWidth() / 2, 5 * getHeight() / 7 - getHeight() / 20);
                }
                if (i < 30 && i >= 25) {
                    lockSprite.setPosition(levelColumnWidth * (i - 25) + lockSprite.getWidth() / 2, 6 * getHeight() / 7 - getHeight() / 20);
                }

                if (i >= currentLevel) {
                    lockSprite.paint(g);
                }
            }

            for (int i = 0; i < 30; i++) {

                // Here currentLevel holds the count of unlocked levels, loaded from "puzzlegame1"
                // when NEWGAME was chosen. Unlocked slots also use the lock's width for their x
                // offset, so both kinds line up.
                if (i < currentLevel) {
                    if (i < 5) {
                        unlockSprite.setPosition(levelColumnWidth * i + lockSprite.getWidth() / 2, getHeight() / 7 - getHeight() / 20);
                    }
                    if (i < 10 && i >= 5) {
                        unlockSprite.setPosition(levelColumnWidth * (i - 5) + lockSprite.getWidth() / 2, 2 * getHeight() / 7 - getHeight() / 20);
                    }
                    if (i < 15 && i >= 10) {
                        unlockSprite.setPosition(levelColumnWidth * (i - 10) + lockSprite.getWidth() / 2, 3 * getHeight() / 7 - getHeight() / 20);
                    }
                    if (i < 20 && i >= 15) {
                        unlockSprite.setPosition(levelColumnWidth * (i - 15) + lockSprite.getWidth() / 2, 4 * getHeight() / 7 - getHeight() / 20);
                    }
                    if (i < 25 && i >= 20) {
                        unlockSprite.setPosition(levelColumnWidth * (i - 20) + lockSprite.getWidth() / 2, 5 * getHeight() / 7 - getHeight() / 20);
                    }
                    if (i < 30 && i >= 25) {
                        unlockSprite.setPosition(levelColumnWidth * (i - 25) + lockSprite.getWidth() / 2, 6 * getHeight() / 7 - getHeight() / 20);
                    }
                    // The unlock sheet is cut into 5 × 6 frames, one per slot, so frame i belongs
                    // to slot i.
                    unlockSprite.setFrame(i);
                    unlockSprite.paint(g);
                }
            }
            // The hand marks selectedLevel and is moved by keyPressed. It is drawn last so it sits
            // above the slots.
            handSprite.paint(g);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private void exitGame() {
        try {
            running = false;
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Schedules FrameTask at once and then every 100 ms. A second call while a timer exists
     * changes nothing.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            frameTask = new FrameTask(this);
            timer.schedule(frameTask, 0, 100);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * running is tested only once. If it is true when run starts, the loop never ends. Only states
     * 8, 9, 2 and 12 do work here; the other states are driven by paint and keyPressed alone.
     */
    public final void run() {
        getGraphics();
        if (running) {
            while (true) {
                if (screenState == 8) {
                    // Shows the logo for 2 s and the splash for 1 s, then opens the menu with
                    // menuPhase 0 so paint starts the menu music.
                    sleepMillis(2000);
                    screenState = 9;
                    repaint();
                } else if (screenState == 9) {
                    sleepMillis(1000);
                    screenState = 7;
                    menuPhase = 0;
                    repaint();
                } else if (screenState == 2) {
                    repaint();
                } else if (screenState == 12) {
                    // While the exit prompt shows and play is running, game music is set up once,
                    // and menuPhase guards against repeating it.
                    if (exitPromptShown) {
                        if (running) {
                            if (menuPhase == 0) {
                                updateGameMusic();
                                menuPhase = 1;
                            }
                        }
                    }

                    // A finished level keeps its overlay up for 3 s with the time-out test off.
                    // Then levels up to 29 load the next level, and level 30 saves progress and
                    // returns to the menu without CONTINUE. Neither happens if hideNotify raised
                    // the prompt, or play stopped, during the wait.
                    if (levelComplete) {
                        timerRunning = false;
                        if (currentLevel <= 29) {
                            sleepMillis(3000);
                            if (!exitPromptShown) {
                                if (running) {
                                    levelComplete = false;
                                    currentLevel += 1;
                                    releaseLevelData();
                                    resetLevel();
                                    timerRunning = true;
                                    timeLeft = 60;
                                }
                            }
                        } else if (currentLevel >= 30) {
                            sleepMillis(3000);
                            if (!exitPromptShown) {
                                if (running) {
                                    levelComplete = false;
                                    menuSelection = 2;
                                    // Saving at level 30 can raise the best-level record and
                                    // leaves the resume record empty, since only levels 1 to 29
                                    // are written there.
                                    saveProgress();
                                    releaseLevelData();
                                    resetLevel();
                                    menuPhase = 0;
                                    menuFull = false;
                                    screenState = 7;
                                }
                            }
                        }
                    }
                    // Bob the key sprite
                    if (keyBobState == 2) {
                        // States 2 and 4 each move the key 5 pixels, first up and then back down,
                        // so one full cycle returns it to where it started.
                        keySprite.nextFrame();
                        keySprite.move(0, -5);
                        keyBobState = 3;
                    }
                    if (keyBobState == 4) {
                        keySprite.nextFrame();
                        keySprite.move(0, 5);
                        keyBobState = 0;
                    }

                    //Bonus orange Bob +10 points

                    if (orangeBonusState == 2) {
                        // At 2 the +10 sprite rises 30 pixels once. At 4 or more it is hidden and
                        // the state rewinds to 0.
                        orangeBonusSprite.move(0, -30);
                        orangeBonusState = 3;
                    }
                    if (orangeBonusState >= 4) {
                        orangeBonusSprite.setVisible(false);
                        orangeBonusShown = false;
                        orangeBonusState = 0;

                    }

                    //Bonus blue Bob +10 points

                    if (blueBonusState == 2) {
                        blueBonusSprite.move(0, -30);
                        blueBonusState = 3;
                    }
                    if (blueBonusState >= 4) {
                        blueBonusSprite.setVisible(false);
                        blueBonusShown = false;
                        blueBonusState = 0;

                    }
                    // Each pass with moveRequested above zero runs one step of the pending move.
                    // Each key moves the sprites in opposite directions: up takes orange up and
                    // blue down, down does the reverse, left takes orange left and blue right, and
                    // right does the reverse. Each sprite steps only while the next cell in its
                    // own direction is on the board and at most 1, so one sprite can walk while
                    // the other is blocked.
                    if (moveRequested > 0) {

                        if (moveUpPending) {
                            // moveStep counts passes even when both sprites are blocked, so every
                            // move ends after 4 passes.
                            moveStep += 1;
                            if (orangeRow > 0 && board.getCell(orangeCol, orangeRow - 1) <= 1) {


                                if (moveRequested > 0) {
                                    orangeEggSprite.nextFrame();
                                    orangeEggSprite.move(0, -board.getCellHeight() / 4);
                                }
                                // The vertical walk cycles frames 0 to 3, and frame 4 wraps back
                                // to 0.
                                if (orangeEggSprite.getFrame() == 4) {
                                    orangeEggSprite.setFrame(0);
                                }
                                // On the last step, a crumbling tile cell the egg just left becomes
                                // static tile 14, which the <= 1 test then treats as blocked, so
                                // such a cell can be crossed only once. It stays open when the two
                                // egg sprites end up exactly one cell apart along the line of the
                                // move. A bonus tile cell the egg lands on becomes plain tile 1 and
                                // adds 10 to score and 10 seconds to timeLeft.
                                if (moveStep == 4) {
                                    orangeRow--;
                                    if (board.getCell(orangeCol, orangeRow + 1) == crumblingTileId) {
                                        // The sprite handled first in a direction runs this test
                                        // before the other sprite's last step. So it compares
                                        // against a partner still one step short of its end, while
                                        // the sprite handled second sees both finished. Orange
                                        // goes first for up and left, and blue goes first for down
                                        // and right.
                                        if (orangeEggSprite.getY() != (blueEggSprite.getY()) - board.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX()) {
                                            board.setCell(orangeCol, orangeRow + 1, 14);
                                        }
                                    }

                                    if (board.getCell(orangeCol, orangeRow) == bonusTileId) {
                                        board.setCell(orangeCol, orangeRow, 1);
                                        orangeBonusSprite.setPosition(orangeEggSprite.getX(), orangeEggSprite.getY());
                                        orangeBonusSprite.setVisible(true);
                                        orangeBonusShown = true;
                                        score += 10;
                                        timeLeft += 10;
                                    }

                                }


                            }

                            if (blueRow < 6 && board.getCell(blueCol, blueRow + 1) <= 1) {


                                if (moveRequested > 0) {
                                    blueEggSprite.nextFrame();
                                    blueEggSprite.move(0, board.getCellHeight() / 4);
                                }
                                if (blueEggSprite.getFrame() == 4) {
                                    blueEggSprite.setFrame(0);
                                }
                                if (moveStep == 4) {
                                    blueRow++;
                                    if (board.getCell(blueCol, blueRow - 1) == crumblingTileId) {
                                        if (orangeEggSprite.getY() != (blueEggSprite.getY()) - board.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX()) {
                                            board.setCell(blueCol, blueRow - 1, 14);
                                        }
                                    }
                                    if (board.getCell(blueCol, blueRow) == bonusTileId) {
                                        board.setCell(blueCol, blueRow, 1);
                                        blueBonusSprite.setPosition(blueEggSprite.getX(), blueEggSprite.getY());
                                        blueBonusSprite.setVisible(true);
                                        blueBonusShown = true;
                                        score += 10;
                                        timeLeft += 10;
                                    }
                                }

                            }

                            // Both sprites finish on step 4. Clearing the pending flag lets
                            // keyPressed accept the next move.
                            if (moveStep >= 4) {
                                moveUpPending = false;
                                moveStep = 0;
                            }
                        } else if (moveDownPending) {
                            moveStep += 1;
                            if (blueRow > 0 && board.getCell(blueCol, blueRow - 1) <= 1) {


                                if (moveRequested > 0) {
                                    blueEggSprite.nextFrame();
                                    blueEggSprite.move(0, -board.getCellHeight() / 4);
                                }
                                if (blueEggSprite.getFrame() == 4) {
                                    blueEggSprite.setFrame(0);
                                }
                                if (moveStep == 4) {
                                    blueRow--;
                                    if (board.getCell(blueCol, blueRow + 1) == crumblingTileId) {
                                        // For this direction, the cell is kept when orange's
                                        // sprite ends exactly one cell below blue's in the same
                                        // column.
                                        if (orangeEggSprite.getY() != (blueEggSprite.getY()) + board.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX()) {
                                            board.setCell(blueCol, blueRow + 1, 14);
                                        }
                                    }
                                    if (board.getCell(blueCol, blueRow) == bonusTileId) {
                                        board.setCell(blueCol, blueRow, 1);
                                        blueBonusSprite.setPosition(blueEggSprite.getX(), blueEggSprite.getY());
                                        blueBonusSprite.setVisible(true);
                                        blueBonusShown = true;
                                        score += 10;
                                        timeLeft += 10;
                                    }
                                }

                            }

                            if (orangeRow < 6 && board.getCell(orangeCol, orangeRow + 1) <= 1) {


                                if (moveRequested > 0) {
                                    orangeEggSprite.nextFrame();
                                    orangeEggSprite.move(0, board.getCellHeight() / 4);
                                }
                                if (orangeEggSprite.getFrame() == 4) {
                                    orangeEggSprite.setFrame(0);
                                }
                                if (moveStep == 4) {
                                    orangeRow++;
                                    if (board.getCell(orangeCol, orangeRow - 1) == crumblingTileId) {
                                        if (orangeEggSprite.getY() != (blueEggSprite.getY()) + board.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX()) {
                                            board.setCell(orangeCol, orangeRow - 1, 14);
                                        }
                                    }
                                    if (board.getCell(orangeCol, orangeRow) == bonusTileId) {
                                        board.setCell(orangeCol, orangeRow, 1);
                                        orangeBonusSprite.setPosition(orangeEggSprite.getX(), orangeEggSprite.getY());
                                        orangeBonusSprite.setVisible(true);
                                        orangeBonusShown = true;
                                        score += 10;
                                        timeLeft += 10;
                                    }

                                }

                            }
                            if (moveStep >= 4) {
                                moveDownPending = false;
                                moveStep = 0;
                            }
                        } else if (moveLeftPending) {
                            moveStep += 1;
                            if (orangeCol > 0 && board.getCell(orangeCol - 1, orangeRow) <= 1) {


                                if (moveRequested > 0) {
                                    orangeEggSprite.nextFrame();
                                    orangeEggSprite.move(-board.getCellWidth() / 3, 0);
                                }
                                // A horizontal move takes 3 steps of cellWidth / 3, so the walk
                                // cycles frames 0 to 2. The sprite covers a whole cell only when
                                // the width divides by 3; a 24-pixel cell gives three 8-pixel
                                // steps.
                                if (orangeEggSprite.getFrame() == 3) {
                                    orangeEggSprite.setFrame(0);

                                }
                                if (moveStep == 3) {
                                    orangeCol--;
                                    if (board.getCell(orangeCol + 1, orangeRow) == crumblingTileId) {
                                        // For a left move, the cell is kept when orange's sprite
                                        // ends exactly one cell left of blue's on the same row.
                                        if (orangeEggSprite.getX() != (blueEggSprite.getX()) - board.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY()) {
                                            board.setCell(orangeCol + 1, orangeRow, 14);

                                        }
                                    }

                                    if (board.getCell(orangeCol, orangeRow) == bonusTileId) {
                                        board.setCell(orangeCol, orangeRow, 1);
                                        orangeBonusSprite.setPosition(orangeEggSprite.getX(), orangeEggSprite.getY());
                                        orangeBonusSprite.setVisible(true);
                                        orangeBonusShown = true;
                                        score += 10;
                                        timeLeft += 10;
                                    }

                                }


                            }


                            if (blueCol < 6 && board.getCell(blueCol + 1, blueRow) <= 1) {


                                if (moveRequested > 0) {
                                    blueEggSprite.nextFrame();
                                    blueEggSprite.move(board.getCellWidth() / 3, 0);
                                }
                                if (blueEggSprite.getFrame() == 3) {
                                    blueEggSprite.setFrame(0);
                                }
                                if (moveStep == 3) {
                                    blueCol++;
                                    if (board.getCell(blueCol - 1, blueRow) == crumblingTileId) {
                                        if (orangeEggSprite.getX() != (blueEggSprite.getX()) - board.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY()) {
                                            board.setCell(blueCol - 1, blueRow, 14);

                                        }
                                    }
                                    if (board.getCell(blueCol, blueRow) == bonusTileId) {
                                        board.setCell(blueCol, blueRow, 1);
                                        blueBonusSprite.setPosition(blueEggSprite.getX(), blueEggSprite.getY());
                                        blueBonusSprite.setVisible(true);
                                        blueBonusShown = true;
                                        score += 10;
                                        timeLeft += 10;
                                    }

                                }

                            }

                            if (moveStep >= 3) {
                                moveLeftPending = false;
                                moveStep = 0;
                            }
                        } else if (moveRightPending) {
                            moveStep += 1;
                            if (blueCol > 0 && board.getCell(blueCol - 1, blueRow) <= 1) {


                                if (moveRequested > 0) {
                                    blueEggSprite.nextFrame();
                                    blueEggSprite.move(-board.getCellWidth() / 3, 0);
                                }
                                if (blueEggSprite.getFrame() == 3) {
                                    blueEggSprite.setFrame(0);
                                }
                                if (moveStep == 3) {
                                    blueCol--;
                                    if (board.getCell(blueCol + 1, blueRow) == crumblingTileId) {
                                        // For a right move, the cell is kept when orange's sprite
                                        // ends exactly one cell right of blue's on the same row.
                                        if (orangeEggSprite.getX() != (blueEggSprite.getX()) + board.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY()) {
                                            board.setCell(blueCol + 1, blueRow, 14);

                                        }
                                    }
                                    if (board.getCell(blueCol, blueRow) == bonusTileId) {
                                        board.setCell(blueCol, blueRow, 1);
                                        blueBonusSprite.setPosition(blueEggSprite.getX(), blueEggSprite.getY());
                                        blueBonusSprite.setVisible(true);
                                        blueBonusShown = true;
                                        score += 10;
                                        timeLeft += 10;
                                    }

                                }

                            }


                            if (orangeCol < 6 && board.getCell(orangeCol + 1, orangeRow) <= 1) {


                                if (moveRequested > 0) {
                                    orangeEggSprite.nextFrame();
                                    orangeEggSprite.move(board.getCellWidth() / 3, 0);
                                }
                                if (orangeEggSprite.getFrame() == 3) {
                                    orangeEggSprite.setFrame(0);

                                }
                                if (moveStep == 3) {
                                    orangeCol++;
                                    if (board.getCell(orangeCol - 1, orangeRow) == crumblingTileId) {
                                        if (orangeEggSprite.getX() != (blueEggSprite.getX()) + board.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY()) {
                                            board.setCell(orangeCol - 1, orangeRow, 14);

                                        }
                                    }
                                    if (board.getCell(orangeCol, orangeRow) == bonusTileId) {
                                        board.setCell(orangeCol, orangeRow, 1);
                                        orangeBonusSprite.setPosition(orangeEggSprite.getX(), orangeEggSprite.getY());
                                        orangeBonusSprite.setVisible(true);
                                        orangeBonusShown = true;
                                        score += 10;
                                        timeLeft += 10;

                                    }

                                }

                            }
                            if (moveStep >= 3) {
                                moveRightPending = false;
                                moveStep = 0;
                            }

                        }
                        // This is cleared even when no direction was pending, so every step needs
                        // a fresh request.
                        moveRequested = 0;

                    }


                    // The key pickup compares the egg's and the key's boxes; the art is opaque, so
                    // a pixel test would give the same answer. Sprite.collidesWith reports nothing
                    // once the key is hidden, so the cell opens only on the first touch. The cells
                    // opened, (4,3), (2,4), (5,1) and (3,4), are column, row pairs on the 7 × 7
                    // board.
                    if (currentLevel == 5 && (orangeEggSprite.collidesWith(keySprite, false) || blueEggSprite.collidesWith(keySprite, false))) {
                        keySprite.setVisible(false);
                        board.setCell(4, 3, 1);
                    }
                    if (currentLevel == 17 && (orangeEggSprite.collidesWith(keySprite, false) || blueEggSprite.collidesWith(keySprite, false))) {
                        keySprite.setVisible(false);
                        board.setCell(2, 4, 1);
                    }
                    if (currentLevel == 18 && (orangeEggSprite.collidesWith(keySprite, false) || blueEggSprite.collidesWith(keySprite, false))) {
                        keySprite.setVisible(false);
                        board.setCell(5, 1, 1);
                    }
                    if (currentLevel == 27 && (orangeEggSprite.collidesWith(keySprite, false) || blueEggSprite.collidesWith(keySprite, false))) {
                        keySprite.setVisible(false);
                        board.setCell(3, 4, 1);
                    }
                    // Goal test: orange must stand on its goal tile ('a' in the level file) and blue
                    // on its goal tile ('5'). solvedFlag stops it from firing again once
                    // solving has started. Frame 3 is the first frame of the solve animation.
                    if (orangeEggSprite.collidesWith(board, false) && blueEggSprite.collidesWith(board, false)) {
                        if (!solvedFlag) {
                            // Both sprites must first overlap some non-empty board cell, which is
                            // what collidesWith with a TiledLayer reports. The grid cells then
                            // decide whether both sprites are on their goals.
                            if (board.getCell(orangeCol, orangeRow) == orangeGoalTileId && board.getCell(blueCol, blueRow) == blueGoalTileId) {
                                bothOnGoal = true;
                                orangeEggSprite.setFrame(3);
                                blueEggSprite.setFrame(3);
                            }
                        }
                    }

                    // A solve request starts the animation once. solvedFlag then blocks both a
                    // second detection and any further moves, and bothOnGoal is cleared.
                    if (solveRequested > 0) {
                        solving = true;
                        repaint();
                        solveRequested = 0;
                        bothOnGoal = false;
                        solvedFlag = true;
                    }
                    if (solving) {

                        // Frames 3 to 9 advance one step each time solveFrameDelay exceeds 1, and
                        // the delay restarts at 0 after each step. Starting from frame 3, six
                        // steps reach frame 9.
                        if (orangeEggSprite.getFrame() > 2 && orangeEggSprite.getFrame() < 10) {
                            if (solveFrameDelay > 1) {
                                orangeEggSprite.nextFrame();
                                blueEggSprite.nextFrame();
                                repaint();
                                solveFrameDelay = 0;
                            }
                        }
                        if (orangeEggSprite.getFrame() == 9) {
                            // Holding the last frame for 1 s blocks this thread, so no other part
                            // of the loop runs during that time.
                            sleepMillis(1000);
                            levelComplete = true;
                            solving = false;
                        }
                    }



                    // Each tile animation advances one frame per trigger: the bonus tile over
                    // frames 1–3, blue's goal over 4–7, orange's goal over 7–10 and the crumbling
                    // tile over 11–13. At the top frame the next trigger only rewinds the counter
                    // and stays set, so the following pass shows base + 1. For blue's goal the
                    // visible order is 5, 6, 7, 7, 5, 6, 7.
                    if (bonusTileAnimTrigger == 1) {
                        if (bonusTileFrame < 3) {
                            bonusTileFrame += 1;
                            board.setAnimatedTile(bonusTileId, bonusTileFrame);
                            bonusTileAnimTrigger = 0;
                        } else {
                            bonusTileFrame = 1;
                        }
                    }
                    if (blueGoalTileAnimTrigger == 1) {
                        if (blueGoalTileFrame < 7) {
                            blueGoalTileFrame += 1;
                            board.setAnimatedTile(blueGoalTileId, blueGoalTileFrame);
                            blueGoalTileAnimTrigger = 0;
                        } else {
                            blueGoalTileFrame = 4;
                        }
                    }


                    if (orangeGoalTileAnimTrigger == 1) {
                        if (orangeGoalTileFrame < 10) {
                            orangeGoalTileFrame += 1;
                            board.setAnimatedTile(orangeGoalTileId, orangeGoalTileFrame);
                            orangeGoalTileAnimTrigger = 0;
                        } else {
                            orangeGoalTileFrame = 7;
                        }
                    }

                    if (crumblingTileAnimTrigger == 1) {
                        if (crumblingTileFrame < 13) {
                            crumblingTileFrame += 1;
                            board.setAnimatedTile(crumblingTileId, crumblingTileFrame);
                            // This trigger goes to -1 rather than 0; the == 1 test treats
                            // both the same.
                            crumblingTileAnimTrigger = -1;
                        } else {
                            crumblingTileFrame = 11;
                        }
                    }

                    // Time can run out only in live play, not during the solve animation, a
                    // finished level, a pause or the wait after a level. Setting running to false
                    // then blocks the movement and restart keys until restartRequested reaches 3.
                    if (!levelComplete && !paused && !solving && timerRunning) {
                        if (timeLeft <= 0) {
                            outOfTime = true;
                            running = false;
                            timerRunning = false;
                            timeoutFlag = true;
                        }
                    }
                    if (restartRequested == 3) {
                        // Reloads the current level with timeLeft back at 60 and play enabled
                        // again, clearing both the time-out and the request.
                        if (currentLevel > 0 && currentLevel <= 30) {
                            timerRunning = true;
                            timeLeft = 60;
                            outOfTime = false;
                            running = true;
                            releaseLevelData();
                            resetLevel();
                            restartRequested = 0;
                            timeoutFlag = false;
                        }
                    }

                    // One repaint per pass keeps the board, HUD and overlays current.
                    repaint();
                }
            }
        }
    }

    /**
     * Called when the canvas leaves the screen. During play it saves progress, stops the clock,
     * frees game music and raises the exit prompt, which the player answers on return. On the menu
     * it frees menu music. menuPhase 0 makes the menu rebuild its music when next painted.
     */
    public final void hideNotify() {
        try {
            if (screenState == 12) {
                saveProgress();
                running = false;
                exitPromptShown = true;
                stopTimer();
                if (gameMusic != null) {
                    gameMusic.stop();
                    gameMusic.deallocate();
                    gameMusic = null;
                }
            }
            menuPhase = 0;
            if (screenState == 7) {
                if (menuMusic != null) {
                    menuMusic.stop();
                    menuMusic.deallocate();
                    menuMusic = null;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }

    }



    /**
     * Sleeps on the calling thread. An InterruptedException leaves through rethrow unchanged.
     */
    private static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Writes both records. "puzzlegame1" is raised to currentLevel when that is above the stored
     * value, except at level 1. "puzzlegame" is replaced by currentLevel for levels 1 to 29 and
     * left empty otherwise. With a stored best of 5 at level 7, both records end up holding 7.
     */
    private void saveProgress() {
        saveStore.open("puzzlegame1");
        unlockedLevels = saveStore.readList();
        // An empty record leaves bestUnlocked at its previous value, which is 0 before any load.
        if (unlockedLevels.size() > 0) {
            bestUnlocked = Integer.parseInt(unlockedLevels.elementAt(0).toString());
        }
        saveStore.close();
        if (bestUnlocked < currentLevel) {
            if (currentLevel > 1) {
                if (unlockedLevels.size() > 0) {
                    // The record is cleared before the add, so the new level is the only value
                    // written to it.
                    SaveStore.clear("puzzlegame1");
                }
                saveStore.open("puzzlegame1");
                saveStore.add(String.valueOf(currentLevel));
                saveStore.close();
            }
        }
        saveStore.open("puzzlegame");
        savedLevels = saveStore.readList();
        saveStore.close();
        if (savedLevels.size() > 0) {
            SaveStore.clear("puzzlegame");
        }
        if (currentLevel > 0 && currentLevel <= 29) {
            saveStore.open("puzzlegame");
            saveStore.add(String.valueOf(currentLevel));
            saveStore.close();
        }

    }

    /**
     * Handles keys for the current screen. Game actions and keypad digits are both accepted: 2, 8,
     * 4 and 6 mean up, down, left and right, and 5 means fire. In play, # backs out or quits, *
     * pauses or resumes, and 0 restarts.
     */
    protected final void keyPressed(int keyCode) {
        try {
            int gameAction = getGameAction(keyCode);
            switch (screenState) {
                case 1: {
                    // State 1 normally lasts only until paint switches to play; # here returns to
                    // the menu.
                    if (keyCode == KEY_POUND) {
                        menuPhase = 0;
                        screenState = 7;
                        repaint();
                        return;
                    }
                    break;
                }
                case 7: {
                    // Down and up wrap the selection: over 1 to 6 with CONTINUE shown, and over 2
                    // to 6 without it. From 6, down goes to 1 or 2. From the first shown item, up
                    // goes to 6.
                    if (gameAction == DOWN || keyCode == KEY_NUM8) {
                        menuSelection++;
                        if (menuFull) {
                            if (menuSelection > 6) {
                                menuSelection = 1;
                            }
                        } else {
                            if (menuSelection > 6) {
                                menuSelection = 2;
                            }
                        }
                    } else if (gameAction == UP || keyCode == KEY_NUM2) {
                        menuSelection--;
                        if (menuFull) {
                            if (menuSelection <= 0) {
                                menuSelection = 6;
                            }
                        } else {
                            if (menuSelection < 2) {
                                menuSelection = 6;
                            }
                        }
                    } else if (gameAction == FIRE || keyCode == KEY_NUM5) {

                        // The chosen item becomes the next screen: 1 continue, 2 level select, 3
                        // help, 4 sound, 5 about and 6 exit. Menu music is freed whatever the
                        // choice.
                        screenState = menuSelection;
                        if (menuMusic != null) {
                            menuMusic.stop();
                            menuMusic.deallocate();
                            menuMusic = null;
                        }
                        // Level select reuses currentLevel as the count of unlocked levels, read
                        // from "puzzlegame1" (1 when empty). It also builds the sprites that
                        // drawLevelSelect needs; levelColumnWidth is one unlock frame plus 5
                        // pixels.
                        if (screenState == 2) {
                            selectedLevel = 1;
                            solvedFlag = false;
                            running = true;
                            saveStore.open("puzzlegame1");
                            unlockedLevels = saveStore.readList();
                            if (unlockedLevels.size() > 0) {
                                currentLevel = Integer.parseInt(unlockedLevels.elementAt(0).toString());
                            } else {
                                currentLevel = 1;
                            }
                            saveStore.close();
                            canvasGraphics.drawImage(Image.createImage("/helpscreen.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                            lockSprite = new Sprite(Image.createImage("/lock.png"));
                            handSprite = new Sprite(Image.createImage("/hand.png"));

                            unlockImage = Image.createImage("/unlock.png");
                            unlockSprite = new Sprite(unlockImage, unlockImage.getWidth() / 5, unlockImage.getHeight() / 6);

                            // The hand starts on the first slot, h / 16 − h / 20 pixels above the
                            // slot row, which is 4 pixels on a 320-pixel screen.
                            handSprite.setPosition(lockSprite.getWidth() / 2, getHeight() / 7 - getHeight() / 16);
                            levelColumnWidth = unlockSprite.getWidth() + 5;


                        }
                    }
                    repaint();
                    break;
                }
                case 5: {
                    // ABOUT closes on #, fire or 5, as HELP does further down.
                    if (keyCode == KEY_POUND || gameAction == FIRE || keyCode == KEY_NUM5) {
                        menuPhase = 0;
                        screenState = 7;
                        repaint();
                        return; // Exit the method entirely
                    }
                    break;
                }
                case 12: {
                    // Moves are refused once both sprites are on their goals or solving has begun,
                    // while paused or timed out, and while another move is still animating.
                    if ((!solvedFlag && !bothOnGoal)) {
                        if (gameAction == UP || keyCode == KEY_NUM2) {

                            if (running) {

                                if (!moveUpPending && !moveDownPending && !moveRightPending && !moveLeftPending) {
                                    if (!outOfTime) {
                                        // At least one sprite must be able to move in its own
                                        // direction: orange up or blue down.
                                        if (orangeRow > 0 || blueRow < 6) {
                                            // Up is refused when orange stands on a crumbling tile
                                            // with its sprite exactly one cell below blue's in the
                                            // same column. The other three directions use the same
                                            // test with the roles and axis swapped.
                                            if (board.getCell(orangeCol, orangeRow) != crumblingTileId || orangeEggSprite.getY() != (blueEggSprite.getY()) + board.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX()) {
                                                // Starting a move resets both walk cycles and hides
                                                // any +10 sprite still showing.
                                                orangeEggSprite.setFrame(0);
                                                blueEggSprite.setFrame(0);
                                                moveRequested = 0;
                                                moveUpPending = true;
                                                moveStep = 0;
                                                orangeBonusSprite.setVisible(false);
                                                blueBonusSprite.setVisible(false);
                                            }


                                        }

                                    }
                                }
                            }
                        } else if (gameAction == DOWN || keyCode == KEY_NUM8) {

                            if (running) {

                                if (!moveUpPending && !moveDownPending && !moveRightPending && !moveLeftPending) {
                                    if (!outOfTime) {
                                        // Down moves blue up and orange down, so this range test
                                        // mirrors the up case.
                                        if (blueRow > 0 || orangeRow < 6) {
                                            if (board.getCell(blueCol, blueRow) != crumblingTileId || orangeEggSprite.getY() != (blueEggSprite.getY()) - board.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX()) {
                                                orangeEggSprite.setFrame(0);
                                                blueEggSprite.setFrame(0);
                                                moveRequested = 0;
                                                moveDownPending = true;
                                                moveStep = 0;
                                                orangeBonusSprite.setVisible(false);
                                                blueBonusSprite.setVisible(false);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (gameAction == LEFT || keyCode == KEY_NUM4) {

                            if (running) {

                                if (!moveUpPending && !moveDownPending && !moveRightPending && !moveLeftPending) {
                                    if (!outOfTime) {
                                        if (orangeCol > 0 || blueCol < 6) {
                                            if (board.getCell(orangeCol, orangeRow) != crumblingTileId || orangeEggSprite.getX() != (blueEggSprite.getX()) + board.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY()) {
                                                orangeEggSprite.setFrame(0);
                                                blueEggSprite.setFrame(0);
                                                moveRequested = 0;
                                                moveLeftPending = true;
                                                moveStep = 0;
                                                orangeBonusSprite.setVisible(false);
                                                blueBonusSprite.setVisible(false);
                                            }
                                        }
                                    }

                                }
                            }

                        } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {

                            if (running) {

                                if (!moveUpPending && !moveDownPending && !moveRightPending && !moveLeftPending) {
                                    if (!outOfTime) {
                                        if (blueCol > 0 || orangeCol < 6) {
                                            if (board.getCell(blueCol, blueRow) != crumblingTileId || orangeEggSprite.getX() != (blueEggSprite.getX()) - board.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY()) {
                                                orangeEggSprite.setFrame(0);
                                                blueEggSprite.setFrame(0);
                                                moveRequested = 0;
                                                moveRightPending = true;
                                                moveStep = 0;
                                                orangeBonusSprite.setVisible(false);
                                                blueBonusSprite.setVisible(false);
                                            }
                                        }
                                    }
                                }
                            }


                        }
                    }
                    // 0 restarts the level whenever play is running, even in the middle of a move
                    // or a solve, since resetLevel clears the pending flags and moveStep.
                    if (keyCode == KEY_NUM0) {
                        if (running) {
                            if (currentLevel > 0 && currentLevel <= 30) {
                                solving = false;
                                levelComplete = false;
                                orangeBonusSprite.setVisible(false);
                                blueBonusSprite.setVisible(false);
                                releaseLevelData();
                                resetLevel();
                            }
                        }
                    }

                    // * has three roles. With the exit prompt up, it dismisses the prompt and
                    // leaves play paused, or running after level 30. In running play on an
                    // unfinished level, it pauses and stops both music and timer. Otherwise it
                    // resumes, restarting the music and the timer.
                    if (keyCode == KEY_STAR) {
                        if (exitPromptShown) {
                            exitPromptShown = false;
                            // This replaces the player that hideNotify freed. It is realized but
                            // not started; resumeGameMusic starts it here after level 30, and
                            // otherwise on the next *.
                            createGameMusic();
                            if (currentLevel >= 30 && levelComplete) {
                                paused = false;
                                running = true;
                                resumeGameMusic();
                            } else {
                                paused = true;
                                running = false;
                            }
                        } else if (running) {
                            if (currentLevel <= 30) {
                                if (!levelComplete) {
                                    if (gameMusic != null) {
                                        gameMusic.stop();
                                    }
                                    paused = true;
                                    running = false;
                                    stopTimer();
                                }
                            }
                        } else if (!running) {
                            menuPhase = 0;
                            resumeGameMusic();
                            paused = false;
                            running = true;
                            exitPromptShown = false;
                            startTimer();
                        }

                        repaint();
                    }
                    // With the prompt up, # quits. After level 30, it clears the resume record,
                    // raises the best-level record and returns to the menu without CONTINUE.
                    // Otherwise it saves progress and returns with CONTINUE shown, leaving running
                    // false so that CONTINUE resumes this board as it stands.
                    if (keyCode == KEY_POUND) {
                        if (exitPromptShown) {
                            exitGame();
                            repaint();
                            return; // Exit the method entirely
                        }
                        if (currentLevel >= 30 && levelComplete) {
                            menuFull = false;
                            running = false;
                            paused = false;
                            stopTimer();
                            selectedLevel = 1;
                            saveStore.open("puzzlegame");
                            savedLevels = saveStore.readList();
                            saveStore.close();
                            if (savedLevels.size() > 0) {
                                SaveStore.clear("puzzlegame");
                            }
                            saveStore.open("puzzlegame1");
                            unlockedLevels = saveStore.readList();
                            if (unlockedLevels.size() > 0) {
                                bestUnlocked = Integer.parseInt(unlockedLevels.elementAt(0).toString());
                            }
                            saveStore.close();
                            if (bestUnlocked < currentLevel) {
                                if (currentLevel > 1) {
                                    if (unlockedLevels.size() > 0) {
                                        SaveStore.clear("puzzlegame1");
                                    }

                                    saveStore.open("puzzlegame1");
                                    saveStore.add(String.valueOf(currentLevel));
                                    saveStore.close();

                                }
                            }
                            releaseGameMusic();
                            menuPhase = 0;
                        } else {
                            running = false;
                            paused = false;
                            stopTimer();
                            selectedLevel = 1;
                            saveProgress();
                            saveStore.open("puzzlegame1");
                            unlockedLevels = saveStore.readList();
                            if (unlockedLevels.size() > 0) {
                                bestUnlocked = Integer.parseInt(unlockedLevels.elementAt(0).toString());
                            }
                            saveStore.close();
                            if (bestUnlocked < currentLevel) {
                                if (currentLevel > 1) {
                                    if (unlockedLevels.size() > 0) {
                                        SaveStore.clear("puzzlegame1");
                                    }

                                    saveStore.open("puzzlegame1");
                                    saveStore.add(String.valueOf(currentLevel));
                                    saveStore.close();

                                }
                            }
                            releaseGameMusic();
                            menuPhase = 0;
                            menuFull = true;

                        }
                        screenState = 7;
                        repaint();
                    }
                    break;

                }
                case 3: {
                    if (keyCode == KEY_POUND || gameAction == FIRE || keyCode == KEY_NUM5) {
                        menuPhase = 0;
                        screenState = 7;
                        repaint();
                        return; // Exit the method entirely
                    }
                    break;
                }
                // Left lowers the volume to no less than 0 and turns sound off at 0. Right raises
                // it to at most 5 and turns sound on. Any live player gets soundVolume × 20 at
                // once.
                case 4: {
                    if (gameAction == LEFT || keyCode == KEY_NUM4) {

                        if (soundVolume > 0) {
                            soundVolume -= 1;
                        }
                        if (gameMusic != null) {
                            gameVolume.setLevel(soundVolume * 20);
                        }
                        if (menuMusic != null) {
                            menuVolume.setLevel(soundVolume * 20);
                        }
                        if (soundVolume == 0) {
                            soundEnabled = false;
                        }
                    }
                    screenState = 4;
                    repaint();
                    if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                        if (soundVolume < 5) {
                            soundVolume += 1;
                        }
                        soundEnabled = true;
                        if (gameMusic != null) {
                            gameVolume.setLevel(soundVolume * 20);
                        }
                        if (menuMusic != null) {
                            menuVolume.setLevel(soundVolume * 20);
                        }

                    }
                    screenState = 4;
                    repaint();
                    // #, fire or 5 leaves the sound screen after applying any volume change above.
                    if (keyCode == KEY_POUND || gameAction == FIRE || keyCode == KEY_NUM5) {
                        menuPhase = 0;
                        screenState = 7;
                        repaint();
                        return; // Exit the method entirely
                    }
                    break;
                }
                // The selection runs from 1 to currentLevel, the unlocked count. The hand moves
                // one column per step and wraps to the next or previous row at a row's edge.
                case 2: {
                    if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                        if ((selectedLevel < currentLevel)) {
                            selectedLevel++;

                            // This test reduces to handX < the unlock sheet width, which is five
                            // frame widths. Below that the hand steps right one column; otherwise
                            // it wraps to the first column of the next row.
                            if ((handSprite.getX() + handSprite.getWidth()) < (unlockImage.getWidth() + handSprite.getWidth())) {
                                handSprite.move(levelColumnWidth, 0);
                            } else {
                                handSprite.setPosition(lockSprite.getWidth() / 2, handSprite.getY() + getHeight() / 7);
                            }

                        }
                    } else if (gameAction == LEFT || keyCode == KEY_NUM4) {
                        if ((selectedLevel > 1)) {
                            selectedLevel--;
                            if (handSprite.getX() > handSprite.getWidth()) {
                                handSprite.move(-levelColumnWidth, 0);
                            } else {
                                // Wrapping left puts the hand one row up, at x = levelColumnWidth
                                // × 5 − 15.
                                handSprite.setPosition(levelColumnWidth * 5 - 15, handSprite.getY() - getHeight() / 7);
                            }
                        }
                    } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
                        // Down needs the level five ahead to be unlocked. With 8 unlocked, level 3
                        // can move to 8 but level 4 cannot.
                        if ((currentLevel > selectedLevel + 4)) {
                            selectedLevel += 5;
                            handSprite.setPosition(handSprite.getX(), handSprite.getY() + getHeight() / 7);
                        }
                    } else if (gameAction == UP || keyCode == KEY_NUM2) {
                        if ((selectedLevel > 5)) {
                            selectedLevel -= 5;
                            handSprite.setPosition(handSprite.getX(), handSprite.getY() - getHeight() / 7);
                        }
                    }
                    // Fire starts the chosen level whatever state running, the clock and a time-out
                    // were left in; finishing level 30 or running out of time stops the clock.
                    if (gameAction == FIRE || keyCode == KEY_NUM5) {
                        if (!running) {
                            running = true;
                        }
                        timerRunning = true;
                        outOfTime = false;
                        timeoutFlag = false;
                        // Loads the chosen level. updateGameMusic starts music only when no player
                        // exists yet.
                        currentLevel = selectedLevel;
                        updateGameMusic();
                        resetLevel();
                        screenState = 12;
                        repaint();
                        return; // Exit the method entirely
                    }
                    break;
                }

            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchanged, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T has no other bound, so at each call site it is inferred as RuntimeException and
        // callers need no throws clause. The cast is erased, so the original throwable is thrown
        // unchanged. Callers write throw rethrow(t) only so the compiler sees the flow end.
        throw (T) thrown;
    }
}
