/*
 * Runs a rhythm game's whole front end on a 208 by 208 GameCanvas: one game thread loops
 * processEvents, updateGame, paint and flushGraphics, aiming at one pass every 50 ms, and the int
 * gameState decides what each of those steps does. Key events from the system thread only store a
 * key code (keyPressed) or edit a typed name (keyReleased); the loop turns the stored code into
 * menu moves and state changes through leftKeyPressed and rightKeyPressed. Play itself is handed
 * to an InputColumnManager, which this class restarts, ticks and paints, and its score and best
 * combo feed two five-entry tables kept in record stores. Menu text, help pages and soft-key
 * labels come in three languages picked by languageType, and run() starts or stops a MIDI Player
 * each frame according to the state and soundSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Combines the state machine, drawing, input, sound and persistence in one canvas; the Runnable
 * side is the game loop started by start(), and the RecordComparator side sorts high-score records
 * by their leading int.
 */
public class MyCanvas extends GameCanvas implements Runnable, RecordComparator {
    //variables related to drawing
    private static final int FRAME_TIME = 50;
    private static final int TOTAL_SPLASH_SCREENS = 1;
    /**
     * Each splash image stays up for more than 2000 ms, measured by updateGame against
     * timerSplash; with one splash screen the main menu appears after roughly two seconds.
     */
    private static final int SPLASH_TIME = 2000;

    //High score
    private static final int NO_OF_RECORDS = 5;

    //Soft Key constants
    public static final int LSK = -6;
    /**
     * Raw key codes for the left (LSK) and right soft keys; processEvents compares curKeyCode with
     * them before any game-action mapping, so soft keys work in every state, including during
     * play.
     */
    public static final int RSK = -7;

    /**
     * Margin in pixels around the soft-key labels; the constructor puts the label row at 208 -
     * fHeight - 3, so with a 12 px font the labels start at y 193 (drawn 2 px lower by
     * setSoftKeyLabels).
     */
    private static final int SOFT_KEY_SHIFTS = 3;

    private static final int FISH_TEXT_Y = 60;

    private static final int FT_CUSTOM_FONT_WIDTH_SMALL = 10;
    private static final int FT_CUSTOM_FONT_HEIGHT_SMALL = 8;
    private static final int FT_CUSTOM_STRIP_WIDTH_SMALL = 6;

    private static final int FT_CUSTOM_FONT_WIDTH = 12;
    private static final int FT_CUSTOM_FONT_HEIGHT = 8;
    private static final int FT_CUSTOM_STRIP_WIDTH = 6;

    /**
     * Font selectors passed to the text helpers: FT_CUSTOM draws with bigFont, FT_CUSTOM_SMALL
     * with smallFont, and FT_SYSTEM lets splitText and drawSplitText measure and draw with the
     * plain system font.
     */
    private static final int FT_CUSTOM = 0;
    private static final int FT_CUSTOM_SMALL = 1;
    private static final int FT_SYSTEM = 2;

    //constants to set the various screen coordinates
    private static final int F_SPACE_BETWEEN_LINES = 3;

    //constants to identify current game-state
    private static final int GS_INITIAL = -2;
    private static final int GS_SPLASH = -1;

    /**
     * The menu states 0 to 6 double as row indices into the three menuOptionDescription tables, so
     * resetMenu and drawMenuScreens read row gameState directly; renumbering any of them changes
     * which menu text is shown.
     */
    private static final int GS_MENU_MAIN = 0;
    private static final int GS_MENU_PAUSE = 1;
    private static final int GS_MENU_SOUND = 2;
    private static final int GS_MENU_LANGUAGE = 3;
    private static final int GS_MENU_GAME = 4;
    private static final int GS_MENU_LEVEL = 5;
    private static final int GS_HELP = 10;
    private static final int GS_ABOUT = 11;

    private static final int GS_ENTER_NAME = 12;

    /**
     * Value 6 selects the high-score row of the menu tables, and processEvents treats the whole
     * range GS_MENU_MAIN to GS_HIGH_SCORE as scrollable menus.
     */
    private static final int GS_HIGH_SCORE = 6;


    /**
     * GS_GAME and GS_GAME_OVER both render through renderGame; only GS_GAME ticks the column
     * manager in updateGame.
     */
    private static final int GS_GAME = 20;
    static final int GS_GAME_OVER = 21;
    private static final int GS_QUIT = 22;
    private static final int GS_EXIT = 23;
    /**
     * Entered from hideNotify when the canvas is hidden outside play; stateBeforeInterrupt holds
     * the state that the left soft key restores.
     */
    private static final int GS_INTERRUPT = 30;

    private static final int GS_EXPIRED = 50;

    //image sets for loadGameImages / unloadGameImages
    private static final int SPLASH_STATE = 1;
    private static final int GAME_STATE = 2;

    private Timer timer;

    private static final int MAX_LIVES = 5;

    private GameMidlet gm;
    /**
     * Loop flag for run(); clearing it (stop(), confirming exit, or the right key on GS_EXPIRED)
     * ends the loop after the current frame, after which the app is destroyed.
     */
    public boolean running;
    private Thread gameThread;
    private long timerSplash;

    private Runtime robj;

    /**
     * gameState is read by every per-frame method; switching it is how the whole screen changes on
     * the next frame.
     */
    public int gameState, lastGameState;

    //canvas dimensions
    private static final int canvasWidth = 208;
    /**
     * All layout uses these fixed 208 px dimensions rather than the canvas size reported at run
     * time, so every coordinate in this class assumes a 208 by 208 full-screen canvas.
     */
    private static final int canvasHeight = 208;

    /**
     * Soft-key label positions; softKeyY is fixed in the constructor while setSoftKeyLabels
     * recomputes the two x values on each draw.
     */
    private int softKeyLeftX, softKeyRightX, softKeyY;

    //vars related to splash screens
    private int curSplashScreen;
    private Image[] imgSplashScreens;

    //vars related to key presses
    private int curKeyCode;
    /**
     * Set on the system event thread by keyPressed and cleared by processEvents on the game
     * thread, so at most one key press is handled per frame.
     */
    public boolean isKeyPressed;

    //vars related to font images
    private static Image imgFont;
    private static Image imgFontBig, imgFontSmall;

    //vars related to standard UI fonts
    private static Font font;

    //vars related to custom text
    private static int fPage, fLinesPerPage, fTotalPages;
    /**
     * Text-paging state shared by splitText, drawSplitText, drawArrows and processEvents:
     * fSplitText holds the wrapped lines, fLinesInStringArray their count, fCurLine the first
     * visible line and fLinesPerPage how many fit in the box.
     */
    private static int fLinesInStringArray;
    private static String[] fSplitText;
    private static int fWidth, fHeight;
    private static int fStripWidth;
    private static int fCurLine;

    /**
     * Which table the high-score screen shows; both false shows only the option list, and
     * leftKeyPressed sets exactly one of them.
     */
    private boolean showScores = false;
    private boolean showCombos = false;

    //vars related to language and the menu
    public int languageType = 2;//0-Traditional Chinese; 1-Simplified-Chinese; 2-English
    /**
     * Traditional Chinese menu labels; row i is the menu for game state i, and row lengths set
     * noOfItemsMenu in resetMenu.
     */
    private String[][] menuOptionDescription =
            {
                    {
                            //-----------Main Menu
                            "遊戲", //"NEW GAME"
                            "選擇", //"OPTIONS"
                            "分數", //"HIGH SCORE"
                            "聲音", //"SOUNDS"
                            "語言", //"LANGUAGE"
                            "幫助", //"HELP"
                            "退出", //"QUIT"
                    },
                    {
                            //-----------Pause Menu
                            "重新開始", //"RESUME"
                            "聲音", //"SOUNDS"
                            "離開", //"QUIT TO MAIN MENU"
                    },
                    {
                            //-----------Sound Menu
                            "關",//"OFF"
                            "低",//"LOW"
                            "中",//"MEDIUM"
                            "高",//"HIGH"
                    },
                    {
                            //-----------Language Menu
                            "繁體中文",//"繁體中文"
                            "簡體中文",//"简体中文"
                            "英文",//"ENGLISH"
                    },
                   {
                           //-----------Game menu
                           "開始遊戲",//"PLAY GAME"
                           "遊戲級別",//"GAME LEVEL"
                   },
            {
                    //-----------Game Speed Menu
                    "最慢速", // "SLOWEST", 1
                    "慢速", // "SLOW", 2
                    // "MEDIUM", 3
                    "中速",
                    "快速", // "FAST", 4
                    "最快速", // "FASTEST", 5
            },
            {
                    //-----------High Score menu
                    "最高得分", // "MAX SCORES"
                    "最大連擊次數", // "MAX COMBOS"
            },
            };

    /**
     * Simplified Chinese labels, laid out row for row like the Traditional table and read when
     * languageType is 1.
     */
    private String[][] menuOptionDescription1 =
            {
                    {
                            //-----------Main Menu
                            "游戏", //"NEW GAME"
                            "选择", //"OPTIONS"
                            "分数", //"HIGH SCORE"
                            "声音", //"SOUNDS"
                            "語言", //"LANGUAGE"
                            "帮助", //"HELP"
                            "退出", //"QUIT"
                    },
                    {
                            //-----------Pause Menu
                            "重新开始", //"RESUME"
                            "声音", //"SOUNDS"
                            "离开", //"QUIT TO MAIN MENU"
                    },
                    {
                            //-----------Sound Menu
                            "关",//"OFF"
                            "低",//"LOW"
                            "中",//"MEDIUM"
                            "高",//"HIGH"
                    },
                    {
                            //-----------Language Menu
                            "繁体中文",//"繁體中文"
                            "简体中文",//"简体中文"
                            "英文",//"ENGLISH"
                    },
                    {
                            //-----------Game menu
                            "开始游戏",//"PLAY GAME"
                            "游戏级别",//"GAME LEVEL"
                    },
            {
                    //-----------Game Speed Menu
                    "最慢速", // "SLOWEST", 1
                    "慢速", // "SLOW", 2
                    // "MEDIUM", 3
                    "中速",
                    "快速 ", // "FAST", 4
                    "最快速", // "FASTEST", 5
            },
            {
                    //-----------High Score menu
                    "最高得分", // "MAX SCORES"
                    "最大连击次数", // "MAX COMBOS"
            },
            };

    /**
     * English labels, read when languageType is 2; rows follow the same state order as the other
     * two tables.
     */
    private String[][] menuOptionDescription2 =
            {
                    {
                            //-----------Main Menu
                            "GAME", //"NEW GAME"
                            "GAME OPTIONS", //"OPTIONS"
                            "HIGH SCORES", //"HIGH SCORE"
                            "SOUNDS", //"SOUNDS"
                            "HELP", //"HELP"
                            "EXIT", //"QUIT"
                    },
                    {
                            //-----------Pause Menu
                            "RESUME", //"RESUME"
                            "SOUNDS", //"SOUNDS"
                            "QUIT", //"QUIT TO MAIN MENU"
                    },
                    {
                            //-----------Sound Menu
                            "OFF",//"OFF"
                            "LOW",//"LOW"
                            "MEDIUM",//"MEDIUM"
                            "HIGH",//"HIGH"
                    },
                    {
                            //-----------Language Menu
                            "TRADITIONAL",//"TRADITIONAL"
                            "SIMPLIFIED",//"SIMPLIFIED"
                            "ENGLISH",//"ENGLISH"
                    },
            {
                    //-----------Game menu
                    "PLAY GAME",//"PLAY GAME"
                    "GAME LEVEL",//"GAME LEVEL"
            }  ,
            {
                    //-----------Game Speed Menu
                    "SLOWEST", // "SLOWEST", 1
                    "SLOW", // "SLOW", 2
                    // "MEDIUM", 3
                    "MEDIUM",
                    "FAST", // "FAST", 4
                    "FASTEST", // "FASTEST", 5
            },
            {
                //-----------High Score Menu
                "MAX SCORES", // "MAX SCORES"
                "MAX COMBOS", // "MAX COMBOS"
            },

            };

    /**
     * The '~' characters are line breaks for splitText, and "~ ~" yields an extra, blank-looking
     * line between sections.
     */
    private String strAbout = " GUITAR KING VERSION 1.0.0"
            + " ~ [C] 2010 ALL RIGHTS RESERVED." + "~ ~"
            + "GAME PUBLISHED BY NORTHWIND STUDIO" + "~ ~"
            + "GAME DEVELOPED BY NORTHWIND STUDIO" + "~ ~" + "[CREDITS]" + "~ ~"
            + "[PROGRAMMERS]" + "~ ~" + "JOHN DOE" + "~"
            + "JANE ROE" + "~" + "RICHARD MILES" + "~ ~" + "[ARTISTS]"
            + "~ ~" + "MARY MAJOR" + "~" + "JOHN STILES" + "~ ~"
            + "[PRODUCER]" + "~ ~" + "JANE SMITH" + "~ ~" + "[TESTER]" + "~ ~"
            + "ALEX BROWN";

    /**
     * Help text per language, indexed by languageType and wrapped by splitText when the help menu
     * entry is chosen; '~' forces line breaks.
     */
    private String[] strHelp =
            {
                    "介紹～ ~ 適當地彈奏您的樂器, 以順利安全地迷住眼鏡蛇王 ."
            + "~ " + "如何玩"
            + " ~ " + "嘗試按下方向或數字鍵, 讓相應的箭頭完美重疊。",

                    "介绍 ~ 适当地弹奏您的乐器, 以顺利安全地迷住眼镜蛇王."
                    + "~" + "如何玩"
                    + " ~ " + "尝试按下方向或数字键, 让相应的箭头完美重迭。",

                    "INTRODUCTION"
    + " ~ " + "PLAY YOUR INSTRUMENT PROPERLY TO GUIDE THE KING " +
            "OF ROCK AND ROLL."
    + "~ " + "HOW TO PLAY"
    + " ~ " + "TRY TO PRESS THE DIRECTION OR NUMBER KEY WHEN THE CORRESPONDING " +
            "BALLS OVERLAP PERFECTLY."
    + "~ " + " # CONTROLS #"
    + " ~ " + "RED BALL --> LEFT KEY"
    + " ~ " + "BLUE BALL --> DOWN KEY"
    + " ~ " + "GREEN BALL --> TOP KEY"
    + " ~ " + "YELLOW BALL --> RIGHT KEY. "
    };

    /**
     * Confirmation texts indexed by languageType; leftKeyPressed wraps strQuit for the pause
     * menu's quit and strExit for the main menu's exit.
     */
    private String[] strQuit = {"確認離開遊戲?",
                                "确认离开游戏?",
                                "ARE YOU SURE YOU WANT TO QUIT THE GAME?"};
    private String[] strExit = {"確認退出遊戲?",
                                "确认退出游戏?",
                                "ARE YOU SURE YOU WANT TO EXIT THE GAME?"};


    /**
     * noOfItemsMenu and menuStartY are set by resetMenu for the current menu; menuCurOption is the
     * highlighted row, wrapped within 0 to noOfItemsMenu - 1 by UP and DOWN.
     */
    private int noOfItemsMenu, menuStartY, menuCurOption;


    /**
     * Parallel arrays of NO_OF_RECORDS entries, kept with the highest value at index 0 by
     * populateRecords; index NO_OF_RECORDS - 1 is the slot a new entry overwrites.
     */
    private String[] recordNames;   //Stores names in the high score table
    private int[] recordScores;     //Stores scores in the high score table
    private String[] recordCNames;   //Stores names in the high combos table
    private int[] recordCombos;     //Stores combos in the high combos table
    RecordStore hs;
    RecordStore hc;

    /**
     * Three letters edited by the arrow keys on the name screen, with cCurSelection choosing the
     * slot; the name written to the tables is taken from uName.
     */
    private char[] cNameInput = {'A', 'A', 'A'};
    private byte cCurSelection = 0;

    //variable for the score
    private int gameScore;

    private int noLives;

    Random ran;

    /**
     * Option indices of the main menu, compared with menuCurOption in leftKeyPressed.
     */
    public static final int comMenuNewGame = 0;
    public static final int comGameOptions = 1;
    public static final int comMenuHighScore = 2;
    public static final int comMenuOptions = 3;


    public static final int comMenuLanguage = 8;

    public static final int comMenuHelp = 4;
    public static final int comMenuQuit = 5;

    /**
     * Option indices of the pause menu, matching the three rows of its label tables.
     */
    public static final int comMenuResume = 0;
    public static final int comMenuSounds = 1;
    public static final int comMenuQuitToMain = 2;


    /**
     * cCurSelection wraps within 0 to sizeSelection - 8, which is 0 to 2, one index per letter of
     * cNameInput.
     */
    public static final int sizeSelection = 10;

    char[] str_enc;
    String str_en;
    int char_ptr;
    int last_ptr;
    int last_key;
    long timer_letter;

    /**
     * Letter groups for keys '2' to '9'; on the name screen processEvents indexes it with
     * curKeyCode - KEY_NUM2, so key '5' gives row 3 and sets the slot to 'J'.
     */
    char[][] letters = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};

    private Image img_arrows;

    /**
     * Also set directly to the highlighted row while the sound menu is open, and run() reads it
     * each frame to start or stop music.
     */
    public int soundSettings;                                   //0-Off. 1..3 - volume level

    /**
     * Players indexed by BG_MUSIC and IN_MUSIC; only TOT_SOUNDS of them are created at start-up.
     */
    private Player[] gameSounds;
    /**
     * Only the first soundFiles entry gets a player at start-up; reinitialiseSounds later loads
     * the second file into the BG_MUSIC slot.
     */
    private static final int TOT_SOUNDS = 1;

    private String[] soundFiles = {
            "/scatter.mid",
            "/spunky.mid",
    };

    private static final int BG_MUSIC = 0;
    private static final int IN_MUSIC = 1;

    int curSound;
    /**
     * Horizontal shift in pixels applied with g.translate around centered help and confirmation
     * text, and undone right after so later drawing is not shifted.
     */
    private static final int commonOffset = 5;
    /**
     * Remembers whether the sound or language menu was opened from the main or the pause menu, so
     * the back key in rightKeyPressed returns to the same one.
     */
    private int lastState;

    long lastFrameTime;

    /**
     * Saved by hideNotify and restored by leftKeyPressed when leaving GS_INTERRUPT.
     */
    int stateBeforeInterrupt;

    /**
     * Animated menu cursor made from 16 by 12 frames; updateGame steps its frame on menu screens
     * and drawMenuScreens positions and paints it.
     */
    Sprite selector;
    Image backgroundImage;
    Image MenuImage;
    Image titleImage;

    int dummyTime;
    int fDt;

    /**
     * Builds the canvas in a fixed order: images and fonts first, then font metrics for the
     * soft-key row, then the game objects, the saved tables and the sound players, ending in
     * GS_SPLASH.
     */
    public MyCanvas(GameMidlet gameMidlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which the menus
        // and name entry depend on, while gameplay polls getKeyStates.
        super(false);
        // CENTER_X and CENTER_Y are final instance fields, so this constructor is the only place
        // they can be assigned; 104 is half of the 208 px canvas.
        CENTER_X = 104;
        CENTER_Y = 104;
        gm = gameMidlet;
        setFullScreenMode(true);


        imgSplashScreens = new Image[TOTAL_SPLASH_SCREENS];
        // Must run before setFontAttributes, because loadGameImages calls intialiseFonts, which
        // creates the bigFont and smallFont that the metrics are read from.
        loadGameImages(SPLASH_STATE);
        setFontAttributes(FT_CUSTOM);

        // With a 12 px big font this puts the soft-key row at y 193, three pixels above the label
        // height from the bottom edge.
        softKeyY = canvasHeight - fHeight - SOFT_KEY_SHIFTS;

        softKeyLeftX = SOFT_KEY_SHIFTS;
        softKeyRightX = canvasWidth - 2 * SOFT_KEY_SHIFTS;

        // Runs startGame while difficultyLevel still holds its field default of 0, so the first
        // setOptions uses level 0; restart applies the chosen level when a game actually begins.
        initialiseGame();
        // Loads both five-entry tables from the record stores, creating placeholder records the
        // first time.
        checkHighScoreRecord();
        fCurLine = 0;
        gameState = GS_SPLASH;
        curSplashScreen = 0;
        timerSplash = System.currentTimeMillis();

//initialise sounds
        initialiseSounds();
        // Starts with sound on at the first volume step; initialiseSounds already set
        // curVolumeIndex to 1 and applied it.
        soundSettings = 1;

        //game level
        difficultyLevel = 1;
    }

    /**
     * Creates and starts the game thread; running is set before start so run() does not exit on
     * its first check.
     */
    public void start() {
        gameThread = new Thread(this);
        running = true;
        gameThread.start();
    }

    /**
     * Only clears the flag; the loop finishes its current frame and then stops the music and
     * destroys the app itself.
     */
    public void stop() {
        try {
            if (gameThread.isAlive()) {
                running = false;
                gameThread = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each frame reads input, advances the state, draws into the off-screen buffer and flushes it,
     * then sleeps whatever is left of FRAME_TIME.
     */
    public void run() {
        long startTime;
        int timeTaken, diffTime;
        Graphics g = this.getGraphics();
        try {
            while (running) {
                startTime = System.currentTimeMillis();

                // Order matters: input changes gameState before updateGame and paint see it, so a
                // key press shows on the same frame.
                processEvents();
                updateGame();
                paint(g);
                flushGraphics();
                // With sound on, the background player is restarted whenever it is not playing,
                // except on GS_INITIAL, the pause menu and the interrupt screen, where it is
                // stopped instead.
                if (soundSettings >= 1) {
                    if (gameState != GS_INITIAL
                            && gameState != GS_MENU_PAUSE
                            && gameState != GS_INTERRUPT
                            ) {
                        if (gameSounds[BG_MUSIC].getState() != Player.STARTED)
                            playSound(BG_MUSIC);
                    } else {
                        if (gameSounds[BG_MUSIC].getState() == Player.STARTED)
                            stopSound();
                    }
                }
                // With sound off (soundSettings 0) a playing background track is stopped; curSound
                // -1 means nothing has been started yet.
                if (soundSettings == 0) {
                    if (curSound != -1)
                        if (gameSounds[BG_MUSIC].getState() == Player.STARTED)
                            stopSound();
                }

                // A 30 ms frame sleeps 20 ms; a frame of 70 ms skips the sleep, so slow frames are
                // not made up later.
                timeTaken = (int) (System.currentTimeMillis() - startTime);
                if (timeTaken <= FRAME_TIME) {
                    diffTime = FRAME_TIME - timeTaken;
                    try {
                        Thread.sleep(diffTime);
                    } catch (Exception e) {
                        System.out.println(" Thread Sleep Problem" + e.getMessage());
                    }
                }
            }
            // Reached when running turns false: music stops before the MIDlet is destroyed.
            stopSound();
            gm.destroyApp(true);
            unloadGameImages(GAME_STATE);

        } catch (Exception e) {
            System.out.println(" Exception in the main thread " + e.getMessage());
        }
    }

    /**
     * Clears to black and draws the screen for gameState; the help, confirmation and menu branches
     * rely on text and menu data prepared beforehand by splitText and resetMenu.
     */
    public void paint(Graphics g) {

        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        switch (gameState) {
            case GS_SPLASH:
                //draw splash screen
                g.drawImage(imgSplashScreens[curSplashScreen], canvasWidth/2, canvasHeight/2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case GS_INITIAL:
            case GS_HELP:
            case GS_QUIT:
            case GS_EXIT:

                // Small-font metrics are needed before the title layout because fHeight feeds the
                // text positions below.
                setFontAttributes(FT_CUSTOM_SMALL);
                g.drawImage(MenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The English title image sits at y 5 and the Chinese ones at y 30; the same rule
                // is used on every screen that draws a title.
                if (languageType == 2)
                  g.drawImage(titleImage, CENTER_X, 5,  Graphics.TOP | Graphics.HCENTER);
                else
                  g.drawImage(titleImage, CENTER_X, 30,  Graphics.TOP | Graphics.HCENTER);

                if (gameState == GS_HELP || gameState == GS_ABOUT) {
                    String text = "";
                    if (gameState == GS_HELP){
                        if (languageType == 0)
                        text = "幫助";
                        else if (languageType == 1)
                        text = "帮助";
                        else
                        text = "HELP";
                    }
                    if (gameState == GS_ABOUT){
                        if (languageType == 0)
                        text = "關於";
                        else if (languageType == 1)
                        text = "关于";
                        else
                        text = "ABOUT";
                    }
                    // The page heading uses the big font, then the wrapped lines use the small
                    // font starting one big-font line lower.
                    g.translate(commonOffset, 0);
                    setFontAttributes(FT_CUSTOM);
                    drawCustomText(g, text, canvasWidth/2, 95, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, true);
                    setFontAttributes(FT_CUSTOM_SMALL);
                    // The text box runs from y 100 + fHeight down to the soft-key row, so with
                    // fHeight 12 it is 208 - 125 = 83 px tall.
                    drawSplitText(g, canvasWidth/2, 100 + fHeight, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, 0x000000, canvasHeight - (110 + fHeight + SOFT_KEY_SHIFTS));
                    g.translate(-commonOffset, 0);
                    if (languageType == 0)
                      setSoftKeyLabels(g, null, "回上頁");
                    else if (languageType == 1)
                      setSoftKeyLabels(g, null, "回");
                    else
                      setSoftKeyLabels(g, null, "BACK");
                }
                else if (gameState == GS_INITIAL) {
                    // GS_INITIAL draws whatever lines fSplitText currently holds, in the box used
                    // by the quit and exit confirmations.
                    setFontAttributes(FT_CUSTOM_SMALL);
                    g.translate(commonOffset, 0);
                    drawSplitText(g, canvasWidth / 2, canvasHeight / 2 - fHeight, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, 0x000000, canvasHeight - (85 + fHeight + SOFT_KEY_SHIFTS));
                    g.translate(-commonOffset, 0);
                    if (languageType == 0)
                      setSoftKeyLabels(g, "是", "否");
                    else if (languageType == 1)
                      setSoftKeyLabels(g, "是", "否");
                    else
                      setSoftKeyLabels(g, "YES", "NO");
                }
                else if (gameState == GS_QUIT) {
                    setFontAttributes(FT_CUSTOM_SMALL);
                    g.translate(commonOffset, 0);
                    drawSplitText(g, canvasWidth / 2, canvasHeight / 2 - fHeight, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, 0x000000, canvasHeight - (85 + fHeight + SOFT_KEY_SHIFTS));
                    g.translate(-commonOffset, 0);
                    if (languageType == 0)
                      setSoftKeyLabels(g, "是", "否");
                    else if (languageType == 1)
                      setSoftKeyLabels(g, "是", "否");
                    else
                      setSoftKeyLabels(g, "YES", "NO");
                }


                else if (gameState == GS_EXIT) {
                    setFontAttributes(FT_CUSTOM_SMALL);
                    g.translate(commonOffset, 0);
                    drawSplitText(g, canvasWidth / 2, canvasHeight / 2 - fHeight, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, 0x000000, canvasHeight - (85 + fHeight + SOFT_KEY_SHIFTS));
                    g.translate(-commonOffset, 0);
                    if (languageType == 0)
                      setSoftKeyLabels(g, "是", "否");
                   else  if (languageType == 1)
                      setSoftKeyLabels(g, "是", "否");
                    else
                      setSoftKeyLabels(g, "YES", "NO");
                }

                // Drawn for help and all three confirmation screens; the arrows only appear when
                // fCurLine shows there is text above or below the visible page.
                drawArrows(g);

                break;
            case GS_MENU_MAIN:
            case GS_MENU_PAUSE:
            case GS_MENU_SOUND:
            case GS_MENU_LANGUAGE:
            case GS_MENU_GAME:
            case GS_MENU_LEVEL:

                // All six menu states share the background, the title and drawMenuScreens; the
                // labels come from the row matching gameState.
                g.drawImage(MenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (languageType == 2)
                 g.drawImage(titleImage, CENTER_X, 5,  Graphics.TOP | Graphics.HCENTER);
                else
                 g.drawImage(titleImage, CENTER_X, 30,  Graphics.TOP | Graphics.HCENTER);

                drawMenuScreens(g);
                break;

            // The option list is drawn first, then the table chosen with the left key; neither
            // table shows until the player picks one.
            case GS_HIGH_SCORE:
            g.drawImage(MenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawMenuScreens(g);
                if(showScores)
            {
                drawHighScoreTable(g);
            }
            else if (showCombos)
                drawHighCombosTable(g);
            if (languageType == 0)
              setSoftKeyLabels(g, "選擇", "回上頁");
            else if (languageType == 1)
              setSoftKeyLabels(g, "选择", "回");
            else
              setSoftKeyLabels(g, "SELECT", "BACK");
                break;

            // Soft-key labels appear only once a character has been typed, matching
            // rightKeyPressed, which ignores the right key while nameIndex is 0.
            case GS_ENTER_NAME:
                g.drawImage(MenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawHighScoreEntry(g);
                if(nameIndex>0)
                {
                if (languageType == 0)
                  setSoftKeyLabels(g, "清除", "下一頁");
                else if (languageType == 1)
                  setSoftKeyLabels(g, "清除", "下一页");
                else
                  setSoftKeyLabels(g, "CLEAR", "NEXT");
                }
                break;
            // GS_GAME_OVER keeps the last game scene on screen and renderGame adds the score
            // summary over it.
            case GS_GAME_OVER:
            case GS_GAME:
                renderGame(g);
                break;

            // Shown after the canvas was hidden outside play; the left soft key returns to
            // stateBeforeInterrupt.
            case GS_INTERRUPT:
                setFontAttributes(FT_CUSTOM_SMALL);
                g.drawImage(MenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (languageType == 2)
                  g.drawImage(titleImage, CENTER_X, 5,  Graphics.TOP | Graphics.HCENTER);
                else
                  g.drawImage(titleImage, CENTER_X, 30,  Graphics.TOP | Graphics.HCENTER);

                if (languageType == 0)
               {drawCustomText(g, "按選擇鍵繼續遊戲", canvasWidth / 2, canvasHeight / 2 - fHeight, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, false);
                setSoftKeyLabels(g, "選擇", null);
               }
                else  if (languageType == 1)
               {drawCustomText(g, "按选择键继续游戏", canvasWidth / 2, canvasHeight / 2 - fHeight, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, false);
                setSoftKeyLabels(g, "选择", null);
               }
                else
               {drawCustomText(g, "PRESS SELECT TO", canvasWidth / 2, canvasHeight / 2 - fHeight, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, false);
                drawCustomText(g, "CONTINUE GAME", canvasWidth / 2, canvasHeight / 2 + fHeight + 3, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, false);
                setSoftKeyLabels(g, "SELECT", null);
               }

                break;

            // No state change in this class leads here; only the right soft key is handled, and it
            // stops the loop.
            case GS_EXPIRED:
                if (languageType == 0)
                {drawCustomText(g, "遊戲已超過時間", canvasWidth / 2, canvasHeight / 2, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, false);
                setSoftKeyLabels(g, null, "退出");
                }
                else  if (languageType == 1)
                {drawCustomText(g, "游戏已超过时间", canvasWidth / 2, canvasHeight / 2, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, false);
                setSoftKeyLabels(g, null, "退出");
                }
                else
                {drawCustomText(g, "GAME EXPIRED", canvasWidth / 2, canvasHeight / 2, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, false);
                setSoftKeyLabels(g, null, "EXIT");
                }
                break;

        }
    }

    /**
     * Records only the latest code; if two keys arrive before processEvents runs, only the second
     * is acted on.
     */
    protected void keyPressed(int keyCode) {
        isKeyPressed = true;
        curKeyCode = keyCode;
    }

    /**
     * Upper bound on nameIndex and the size of uName; new characters past six are ignored.
     */
    private static int MAX_LENGTH = 6;
    private boolean takeInput;
    /**
     * Six-slot name buffer; untyped slots stay blank, and new String(uName) is stored as the table
     * name.
     */
    private char[] uName = {' ', ' ', ' ', ' ', ' ', ' '};

    /**
     * Count of characters typed so far and the index of the next free slot in uName.
     */
    private int nameIndex = 0;
    /**
     * How many times the current key has been tapped within the multi-tap window, used to pick the
     * letter in the key's group.
     */
    private int repeatIndex;
    private int lastKey = -1;
    /**
     * Deadline in milliseconds for a repeat tap; a tap of lastKey before this time edits the last
     * character instead of adding one.
     */
    private long keyDelay;

    private static long WAIT_TIME = 1000;
    /**
     * Set by processEvents for any non-soft key during play and cleared on release.
     */
    boolean gameKeyHeld;

    int counter;
    private int lastSound;
    VolumeControl vControl;
    /**
     * curVolumeIndex keeps the last non-zero volume step so the sound menu can reopen on it;
     * curLangIndex likewise keeps the language row.
     */
    int curVolumeIndex, curLangIndex;


    /**
     * In game, releasing a key clears gameKeyHeld. While takeInput is set, releases build the name
     * in uName, which insertScore later stores.
     */
    protected void keyReleased(int keyCode) {
        // Name editing happens only while takeInput is true, which rightKeyPressed sets when a
        // finished game qualifies for a table.
        if (gameState == GS_GAME) {
            gameKeyHeld = false;
        } else if (takeInput) {

            // Multi-tap name entry for keys '2' to '9' (key codes 50 to 57). Pressing the same key
            // again within WAIT_TIME ms, while at least one character exists, steps back one slot
            // and replaces that character with the next one in the key's group. Once the letters
            // run out it shows the digit itself, then wraps to the first letter. For '2': A, B, C,
            // '2', A. A different key, or the same key after the window has passed, appends a new
            // character instead. Key '1' (49) has no group to cycle: each press appends '-'.
            if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
                // The key pressed is an integer one.
                if (keyCode > KEY_NUM1 && lastKey == keyCode && keyDelay > System.currentTimeMillis() && nameIndex > 0) {
                    // If the same key pressed multiple times within a delay, then fill in the name
                    // with the corresponding character.
                    nameIndex--;
                    // Each repeat moves one step through the key's group; the character just
                    // written is overwritten because nameIndex was stepped back first.
                    repeatIndex++;
                    keyDelay = System.currentTimeMillis() + WAIT_TIME;
                    lastKey = keyCode;
                    switch (keyCode) {
                        case KEY_NUM7:    // The characters PQRS
                            if (repeatIndex < 4) {
                                // For '7' the formula gives 55 + 15 + 2 * 5 + repeatIndex = 80 +
                                // repeatIndex, which is 'P' to 'S' for repeatIndex 0 to 3.
                                uName[nameIndex] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2) + repeatIndex);
                                nameIndex++;
                            } else if (repeatIndex == 4) {
                                // The fifth tap of '7' shows the digit itself, char 55.
                                uName[nameIndex] = (char) (keyCode);
                                nameIndex++;
                            } else {
                                repeatIndex = 0;
                                // A sixth tap wraps back to 'P' and resets repeatIndex, so the
                                // next tap gives 'Q' again.
                                uName[nameIndex] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                                nameIndex++;
                            }
                            break;
                        case KEY_NUM8:    // The characters TUV
                            if (repeatIndex < 3) {
                                // 84 + repeatIndex gives 'T', 'U' and 'V' for repeatIndex 0 to 2.
                                uName[nameIndex] = (char) (84 + repeatIndex);
                                nameIndex++;
                            } else if (repeatIndex == 3) {
                                uName[nameIndex] = (char) (keyCode);
                                nameIndex++;
                            } else {
                                repeatIndex = 0;
                                uName[nameIndex] = 'T';
                                nameIndex++;
                            }
                            break;
                        case KEY_NUM9:    // The characters WXYZ
                            if (repeatIndex < 4) {
                                // 87 + repeatIndex gives 'W' to 'Z' for repeatIndex 0 to 3.
                                uName[nameIndex] = (char) (87 + repeatIndex);
                                nameIndex++;
                            } else if (repeatIndex == 4) {
                                uName[nameIndex] = (char) (keyCode);
                                nameIndex++;
                            } else {
                                repeatIndex = 0;
                                uName[nameIndex] = 'W';
                                nameIndex++;
                            }
                            break;
                        default:
                            if (repeatIndex < 3) {
                                // Keys '2' to '6' have three letters: for '3', 51 + 15 + 2 +
                                // repeatIndex is 68, 69 or 70, which is 'D', 'E' or 'F'.
                                uName[nameIndex] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2) + repeatIndex);
                                nameIndex++;
                            } else if (repeatIndex == 3) {
                                uName[nameIndex] = (char) (keyCode);
                                nameIndex++;
                            } else {
                                repeatIndex = 0;
                                uName[nameIndex] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                                nameIndex++;
                            }
                            break;
                    }
                } else {
                    // A full buffer blocks new characters, but repeat taps still work because they
                    // step back one slot before writing.
                    if (nameIndex < MAX_LENGTH) {
                        // If a new key has been pressed, then add the corresponding character from
                        // that key to the name string.
                        repeatIndex = 0;
                        keyDelay = System.currentTimeMillis() + WAIT_TIME;
                        lastKey = keyCode;
                        switch (keyCode) {
                            case KEY_NUM1:
                                uName[nameIndex] = '-';
                                nameIndex++;
                                break;

                            case KEY_NUM8:
                                uName[nameIndex] = 'T';
                                nameIndex++;
                                break;
                            case KEY_NUM9:
                                uName[nameIndex] = 'W';
                                nameIndex++;
                                break;
                            default:
                                // Starts a new character on the first letter of the key's group:
                                // '2' gives 65 ('A') and '6' gives 54 + 15 + 8 = 77 ('M').
                                uName[nameIndex] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                                nameIndex++;
                                break;
                        }
                    }
                }
            } else if ((keyCode == -8 || keyCode == LSK) && nameIndex > 0) {
                // The clear key or the left soft key deletes the last character.
                nameIndex--;
                // The freed slot goes back to a space so the stored name keeps six characters with
                // trailing blanks.
                uName[nameIndex] = ' ';
                // Setting the deadline to now ends the repeat window, because the repeat check
                // needs keyDelay strictly later than the current time.
                keyDelay = System.currentTimeMillis();
            } else if (keyCode == -4) {
                // Ends the multi-tap delay for the current key.
                keyDelay = System.currentTimeMillis();
            } else if (keyCode == 8) {
                // Key code 8 ends input, but only once at least one character has been typed.
                if (nameIndex >= 1)
                    takeInput = false;
            }
        }
    }

    /**
     * Coming back to the pause menu rebuilds it, which also puts the cursor back on the first
     * option.
     */
    protected void showNotify() {
        if (gameState == GS_MENU_PAUSE) {
            resetMenu();
        }
    }

    /**
     * Called when the canvas loses the screen: music stops, play is turned into the pause menu,
     * and any other screen is parked in GS_INTERRUPT with its state saved; the pause menu and an
     * existing interrupt are left as they are so the saved state is not overwritten.
     */
    protected void hideNotify() {
        stopSound();
        if (gameState == GS_GAME) {
            gameState = GS_MENU_PAUSE;
            resetMenu();
        } else if (gameState != GS_INTERRUPT && gameState != GS_MENU_PAUSE) {
            stateBeforeInterrupt = gameState;
            gameState = GS_INTERRUPT;
        }
    }

    /**
     * Handles at most one stored key per frame: soft keys go to their handlers in every state,
     * digit keys set letters on the name screen, other keys are mapped to game actions outside
     * play, and during play they only mark gameKeyHeld.
     */
    private void processEvents() {
        if (isKeyPressed) {
            // Cleared before handling, so a key that comes in meanwhile waits for the next frame.
            isKeyPressed = false;
            if (curKeyCode == LSK) {
                leftKeyPressed();
            } else if (curKeyCode == RSK) {
                rightKeyPressed();
            } else if (gameState == GS_ENTER_NAME && curKeyCode >= KEY_NUM2 && curKeyCode <= KEY_NUM9) {
                // Only the first letter of the key's group is used here; UP and DOWN then step
                // through the alphabet.
                cNameInput[cCurSelection] = letters[curKeyCode - KEY_NUM2][0];
            } else if (gameState != GS_GAME) {
                // getGameAction maps device-specific codes to UP, DOWN, LEFT, RIGHT and FIRE, so
                // both arrow keys and the matching number keys steer the menus.
                switch (getGameAction(curKeyCode)) {
                    case UP:
                        // Moving up from the first option wraps to the last: with four items,
                        // option 0 becomes 3.
                        if (gameState >= GS_MENU_MAIN && gameState <= GS_HIGH_SCORE) {
                            if (menuCurOption <= 0) {
                                menuCurOption = noOfItemsMenu - 1;
                            } else {
                                menuCurOption--;
                            }
                            // In the sound menu the highlighted row takes effect at once: row 0
                            // turns sound off and rows 1 to 3 also set the volume step.
                            if (gameState == GS_MENU_SOUND) {
                                soundSettings = menuCurOption;
                                if (menuCurOption >= 1) {
                                    curVolumeIndex = menuCurOption;
                                    setVolume(BG_MUSIC);
                                }
                            }
                            // In the language menu the highlighted row becomes the language at
                            // once and the title image is reloaded to match.
                            if (gameState == GS_MENU_LANGUAGE) {
                                languageType = menuCurOption;
                               loadText();
                                if (menuCurOption >= 1) {
                                    curLangIndex = menuCurOption;
                                    setVolume(BG_MUSIC);
                                }
                            }
                        }
                        // Scrolls help text up one line at a time, stopping at the first line.
                        if ((gameState == GS_HELP || gameState == GS_ABOUT) && fCurLine > 0) {
                            fCurLine--;
                        }
                        if (gameState == GS_ENTER_NAME) {
                            if (cNameInput[cCurSelection] == 'A') {
                                cNameInput[cCurSelection] = 'Z';
                            } else {
                                cNameInput[cCurSelection]--;
                            }
                        }
                        break;
                    case DOWN:
                        if (gameState >= GS_MENU_MAIN && gameState <= GS_HIGH_SCORE) {
                            if (menuCurOption >= noOfItemsMenu - 1) {
                                menuCurOption = 0;
                            } else {
                                menuCurOption++;
                            }
                            if (gameState == GS_MENU_SOUND) {
                                soundSettings = menuCurOption;
                                if (menuCurOption >= 1) {
                                    curVolumeIndex = menuCurOption;
                                    setVolume(BG_MUSIC);
                                }
                            }
                            if (gameState == GS_MENU_LANGUAGE) {
                                languageType = menuCurOption;
                                 loadText();
                                if (menuCurOption >= 1) {
                                    curLangIndex = menuCurOption;
                                }
                            }
                        }

                        if (gameState == GS_HELP || gameState == GS_ABOUT) {
                            // Scrolls down only while lines remain below the visible page, so the
                            // last page stays full.
                            if (fCurLine + fLinesPerPage < fLinesInStringArray) {
                                fCurLine++;
                            }
                        }
                    // Steps the selected letter forward, wrapping from 'Z' to 'A'; UP does the
                    // reverse.
                    if (gameState == GS_ENTER_NAME) {
                            if (cNameInput[cCurSelection] == 'Z') {
                                cNameInput[cCurSelection] = 'A';
                            } else
                                cNameInput[cCurSelection]++;
                        }
                        break;
                   case LEFT:
                            if(gameState == GS_ENTER_NAME)
                            {
                              // LEFT and RIGHT move between the three letter slots, wrapping from
                              // 0 to 2 and from 2 to 0.
                              cCurSelection--;
                                      if(cCurSelection <0)
                                              cCurSelection = sizeSelection -8;
                            } break;
                  case RIGHT:
                            if(gameState == GS_ENTER_NAME)
                            {
                            cCurSelection++;
                                      if(cCurSelection >sizeSelection -8)
                                              cCurSelection = 0;
                            }  break;
                // FIRE works like the left soft key on menus and the high-score screen, but is
                // ignored in play, name entry and the yes/no confirmations, so a confirmation
                // needs the soft key itself.
                case FIRE:
                    if (gameState == GS_GAME
                            || gameState == GS_ENTER_NAME
                            || gameState == GS_QUIT
                            || gameState == GS_EXIT
                            || gameState == GS_INITIAL)
                        break;

                    else {
                        leftKeyPressed();
                    }
                    break;

                default:
                        break;
                }
            } else {
                // During play, non-soft keys only set gameKeyHeld. Gameplay reads the keys through
                // getKeyStates instead.
                gameKeyHeld = true;
            }
        }

    }

    /**
     * Advances time-based state once per frame: splash timing, the menu cursor animation and one
     * game tick during play.
     */
    private void updateGame() {
        switch (gameState) {
            case GS_SPLASH:
                // When the splash time has passed, the next screen is shown; after the last one
                // the main menu is built and the splash image released.
                if (System.currentTimeMillis() - timerSplash > SPLASH_TIME) {
                    curSplashScreen++;
                    if (curSplashScreen >= TOTAL_SPLASH_SCREENS) {
                        gameState = GS_MENU_MAIN;
                        resetMenu();
                        unloadGameImages(SPLASH_STATE);
                    }
                    timerSplash = System.currentTimeMillis();
                }
                break;
            case GS_MENU_MAIN:
            case GS_MENU_PAUSE:
            case GS_MENU_SOUND:
            case GS_MENU_LANGUAGE:
            case GS_MENU_GAME:
            case GS_MENU_LEVEL:
            case GS_HIGH_SCORE:
                // Every menu-like screen animates the selector one frame per loop pass.
                selector.nextFrame();
                break;
            case GS_GAME:
                //update everything
                update();
        }
    }

    /**
     * Draws the prompt in the big font, then the name and a cursor under the next free slot in the
     * small font.
     */
    private void drawHighScoreEntry(Graphics g) {
        setFontAttributes(FT_CUSTOM);
        if (languageType == 0)
        drawCustomText(g, "選擇繼續並輸入你的名字 ", canvasWidth / 2, canvasHeight / 2 - (3 * fHeight), Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, true);
        else if (languageType == 1)
        drawCustomText(g, "选择继续并输入你的名字 ", canvasWidth / 2, canvasHeight / 2 - (3 * fHeight), Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, true);
        else
        drawCustomText(g, "ENTER NAME ", canvasWidth / 2, canvasHeight / 2 - (3 * fHeight), Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, true);

        setFontAttributes(FT_CUSTOM_SMALL);
        drawCustomText(g, new String(uName), canvasWidth / 2, canvasHeight / 2 - fHeight / 2, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, false);
        // The cursor moves 3 px for each character typed. With nameIndex 4 it is drawn at 104 + 12.
        drawCustomText(g, "_", canvasWidth / 2 + nameIndex * 3, (canvasHeight / 2 - fHeight / 2 + 3), Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, false);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Picks the title image for languageType; on a loading failure titleImage stays null and the
     * error is only printed.
     */
    private void loadText( )
    {

    titleImage = null;
    try{
        if (languageType == 0)
          titleImage = Image.createImage ("/title_t.png");
        else if (languageType == 1)
          titleImage = Image.createImage ("/title_s.png");
        else
          titleImage = Image.createImage ("/title_e.png");

        }
   catch(Exception e){
        System.out.println("Exception in loading images "+ e.getMessage());
      }
    }

    /**
     * Loads the images shared by the menus and the game; the null checks mean repeated calls keep
     * images already loaded and only reload the splash image.
     */
    private void loadGameImages(int state) {
        try {
            switch (state) {
                case SPLASH_STATE:
                    imgSplashScreens[0] = Image.createImage("/rz2.png");

                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/BackGround.png");
                    }
                    if (MenuImage == null) {
                        MenuImage = Image.createImage("/mbg.png");
                    }
                   if (titleImage == null) {
                        loadText();
                   }
                    if (img_arrows == null) {
                        img_arrows = Image.createImage("/arrows.png");
                    }
                    if (selector == null) {
                        selector = new Sprite(Image.createImage("/splash.png"), 16, 12);
                    }

                    // Fonts are created here, so any code using bigFont or smallFont depends on
                    // this call having run first.
                    intialiseFonts();

                    break;
            }
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in state " + state);
        }

    }

    /**
     * Drops the splash image once the menu is reached and asks the VM to collect it.
     */
    private void unloadGameImages(int state) {
        try {
            switch (state) {

                case SPLASH_STATE:
                    imgSplashScreens[0] = null;
                    break;
            }
            System.gc();
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in state " + state);
        }
    }

    /**
     * Acts on the left soft key (and FIRE on menus) according to gameState: it confirms menu
     * choices, resumes after an interrupt, answers yes on confirmations and picks a high-score
     * table.
     */
    private void leftKeyPressed() {
        if (gameState == GS_INTERRUPT) {
            // Resumes exactly where the player was before the canvas was hidden.
            gameState = stateBeforeInterrupt;
        } else if (gameState == GS_MENU_MAIN) {
            switch (menuCurOption) {
                case comMenuNewGame:
                    // A new game first swaps in the second music file, then restart reapplies the
                    // difficulty and resets the columns before play begins.
                    reinitialiseSounds();
                  loadGameImages(GAME_STATE);
                    restart();
                    columnManager.resetHeaderArrows();
                    gameState = GS_GAME;

                    break;
                case comGameOptions:
                    gameState = GS_MENU_LEVEL;
                    // resetMenu puts the cursor on row 0, so the current level is selected after
                    // it: level 3 opens on row 2.
                    resetMenu();
                    menuCurOption = difficultyLevel - 1;
                    break;

                case comMenuHighScore:
                    lastState = GS_MENU_MAIN;
                    gameState = GS_HIGH_SCORE;
                    resetMenu();
                    break;
                case comMenuOptions:
                    gameState = GS_MENU_SOUND;
                    resetMenu();
                    lastState = GS_MENU_MAIN;
                    menuCurOption = soundSettings;
                    // Opens the sound menu on the current setting; when soundSettings is 1 the
                    // saved curVolumeIndex is used instead.
                    if (menuCurOption == 1) menuCurOption = curVolumeIndex;
                    break;
                case comMenuHelp:
                    // Help text is wrapped to 198 px before switching state, because paint only
                    // draws lines already in fSplitText; fCurLine 0 starts at the top.
                    fLinesInStringArray = splitText(strHelp[languageType], 198, FT_CUSTOM_SMALL);
                    fCurLine = 0;
                    gameState = GS_HELP;
                    break;

                case comMenuQuit:
                    fLinesInStringArray = splitText(strExit[languageType], 198, FT_CUSTOM_SMALL);
                    fCurLine = 0;
                    gameState = GS_EXIT;
                    break;
                case comMenuLanguage:
                    gameState = GS_MENU_LANGUAGE;
                    resetMenu();
                    lastState = GS_MENU_MAIN;
                    menuCurOption = languageType;
                    if (menuCurOption == 1) menuCurOption = curLangIndex;
                    break;
            }
        } else if (gameState == GS_MENU_PAUSE) {
            switch (menuCurOption) {
                case comMenuResume:
                    gameState = GS_GAME;
                    break;
                case comMenuSounds:
                    gameState = GS_MENU_SOUND;
                    resetMenu();
                    menuCurOption = soundSettings;
                    if (menuCurOption == 1) menuCurOption = curVolumeIndex;

                    lastState = GS_MENU_PAUSE;
                    break;

                case comMenuQuitToMain:
                    // Confirmation text is wrapped the same way before GS_QUIT is shown; answering
                    // yes returns to the main menu.
                    fLinesInStringArray = splitText(strQuit[languageType], 198, FT_CUSTOM_SMALL);
                    fCurLine = 0;
                    gameState = GS_QUIT;
                    break;
            }

        } else if (gameState == GS_MENU_GAME) {


        } else if (gameState == GS_QUIT) {
            gameState = GS_MENU_MAIN;
            resetMenu();

        } else if (gameState == GS_EXIT) {
            // Confirming exit ends the game loop, which then stops the music and destroys the app.
            running = false;

        } else if (gameState == GS_HIGH_SCORE) {
            // Row 0 shows the score table and row 1 the combo table; the two flags are kept
            // mutually exclusive.
            if (menuCurOption == 0) {
                showScores = true;
                showCombos = false;
            }
            else if (menuCurOption == 1) 
            {
            showCombos = true;
            showScores = false;
            }
        }
    }

    /**
     * Acts on the right soft key: back from sub-screens, pause during play, saving the typed name,
     * continuing after game over and choosing a level.
     */
    private void rightKeyPressed() {
        if (gameState == GS_HELP || gameState == GS_ABOUT) {
            gameState = GS_MENU_MAIN;
            resetMenu();
        } else if (gameState == GS_GAME) {

            gameState = GS_MENU_PAUSE;
            resetMenu();
        } else if (gameState == GS_ENTER_NAME && nameIndex > 0) {
            // Saves the typed name into whichever tables the finished game still qualifies for,
            // then opens the high-score screen with no table selected.
            lastState = GS_MENU_PAUSE;
            //Check Score Validity
            if (checkScoreValidity(columnManager.getScore())) {
                // Both tables are checked separately, so one name can be written to the score
                // table, the combo table or both.
                insertScore(columnManager.getScore());
            }
            if (checkCombosValidity(columnManager.getMaxCombo())) {
                insertCombos(columnManager.getMaxCombo());
            }
            gameState = GS_HIGH_SCORE;
            showScores = false;
            showCombos = false;
            resetMenu();
        } else if (gameState == GS_HIGH_SCORE) {
            gameState = GS_MENU_MAIN;
            showScores = false;
            showCombos = false;
            resetMenu();
        } else if (gameState == GS_EXPIRED) {
            running = false;


        } else if (gameState == GS_QUIT) {
            gameState = GS_MENU_PAUSE;
            resetMenu();
        } else if (gameState == GS_EXIT || gameState == GS_MENU_GAME) {
            gameState = GS_MENU_MAIN;
            resetMenu();
        }
        else if (gameState == GS_MENU_SOUND) {
            if (lastState == GS_MENU_PAUSE) {
                gameState = GS_MENU_PAUSE;
                resetMenu();
            } else {
                gameState = GS_MENU_MAIN;
                resetMenu();
            }
        } else if (gameState == GS_MENU_LANGUAGE) {
            if (lastState == GS_MENU_PAUSE) {
                gameState = GS_MENU_PAUSE;
                resetMenu();
            } else {
                gameState = GS_MENU_MAIN;
                resetMenu();
            }

        } else if (gameState == GS_GAME_OVER) {

            reinitialiseSounds();

            // Name entry is offered when either result qualifies; otherwise the high-score screen
            // opens directly.
            if (checkScoreValidity(columnManager.getScore()) || checkCombosValidity(columnManager.getMaxCombo())) {
                initialiseDrawingString();
                gameState = GS_ENTER_NAME;
                // Clears the name buffer and turns on keyReleased input for a fresh entry.
                for (int i = MAX_LENGTH - 1; i >= 0; i--)
                    uName[i] = ' ';
                nameIndex = 0;
                takeInput = true;
            } else {
                gameState = GS_HIGH_SCORE;
                showScores = false;
                showCombos = false;
                resetMenu();
	    }

        } else if (gameState == GS_MENU_LEVEL) {
             // Menu rows 0 to 4 map to levels 1 to 5, the inverse of the mapping used when the
             // menu opens.
             difficultyLevel = menuCurOption + 1;
             gameState = GS_MENU_MAIN;
             resetMenu();
         }
    }

    /**
     * Draws the current menu's heading, the highlighted selector and its option labels, then the
     * soft-key labels that fit the menu.
     */
    private void drawMenuScreens(Graphics g) {
        // Saved so the downward shift made for the sound and language headings can be undone at
        // the end; otherwise menuStartY would move further down every frame.
        int tempMenuStart = menuStartY;
        setFontAttributes(FT_CUSTOM);
        if (gameState == GS_MENU_SOUND) {
            String[] text = {"聲音", "声音", "SOUNDS"};
            drawCustomText(g, text[languageType], canvasWidth / 2, menuStartY + 11, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, true);
            tempMenuStart = menuStartY;
            // Moves the option list below the heading by one big-font line plus 5 px.
            menuStartY += fHeight + 5;
            setFontAttributes(FT_CUSTOM_SMALL);
        }
        if (gameState == GS_MENU_LANGUAGE) {
            String[] text = {"語言", "語言", "LANGUAGE"};
            drawCustomText(g, text[languageType], canvasWidth / 2, menuStartY, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, true);
            tempMenuStart = menuStartY;
            menuStartY += fHeight + 5;
            setFontAttributes(FT_CUSTOM_SMALL);
        }
        
        if (gameState == GS_MENU_LEVEL) {
            String[] text = {"選擇", "选择", "GAME OPTIONS"};
            drawCustomText(g, text[languageType], canvasWidth / 2, menuStartY, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, true);
            setFontAttributes(FT_CUSTOM_SMALL);
        }

        if (gameState == GS_HIGH_SCORE) {
            String[] text = {"分數", "分数", "HIGH SCORE"};
            // The high-score heading is raised by two lines and 10 px above menuStartY so the
            // table fits below the options.
            drawCustomText(g, text[languageType], canvasWidth / 2, -2 * fHeight + menuStartY - 10, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM, true);
            if(showScores)
            {
            if( languageType == 0)
              drawCustomText(g, menuOptionDescription[gameState][0], canvasWidth/2, 11 - 2 * fHeight + menuStartY, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, false);
            else   if( languageType == 1)
              drawCustomText(g, menuOptionDescription1[gameState][0], canvasWidth/2, 11 - 2 * fHeight + menuStartY, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, false);
            else
              drawCustomText(g, menuOptionDescription2[gameState][0], canvasWidth/2, 11 - 2 * fHeight + menuStartY, Graphics.TOP | Graphics.HCENTER, FT_CUSTOM_SMALL, false);
        }

            // On the high-score screen the items start at 11 - 2 * fHeight + menuStartY, about two
            // lines higher than on the other menus, to leave room for the table. While showScores
            // is set, only the selector is painted, at the position it was given last, and the option
            // labels are not drawn.
            for (int i = 0; i < noOfItemsMenu; i++)
            {

                if(showScores)
                {
                if (i == menuCurOption) {
                    selector.paint(g);
                }

            }
            else
            {
            	if (i == menuCurOption) {
                    // The selector's x estimates the left edge of the centered label from its
                    // character count, 104 - length * fWidth / 2, then goes 15 px further left;
                    // English labels also move 7 px more left and sit 10 px lower. For "HELP" with
                    // fWidth 7: 104 - 14 - 15 - 7 = 68.
                    if( languageType == 0)
                    {selector.setPosition(canvasWidth/2 - menuOptionDescription[gameState][i].length() * fWidth/2 - 15 , 11- 2*fHeight+menuStartY + i*(fHeight+F_SPACE_BETWEEN_LINES) - 5);}
                    else   if( languageType == 1)
                    {selector.setPosition(canvasWidth/2 - menuOptionDescription1[gameState][i].length() * fWidth/2 - 15 , 11- 2*fHeight+menuStartY + i*(fHeight+F_SPACE_BETWEEN_LINES) - 5);}
                    else
                    {selector.setPosition(canvasWidth/2 - menuOptionDescription2[gameState][i].length() * fWidth/2 - 15 - 7 , 11- 2*fHeight+menuStartY + i*(fHeight+F_SPACE_BETWEEN_LINES) + 5);}

                    selector.paint(g);
                }
                if( languageType == 0)
                 drawCustomText(g, menuOptionDescription[gameState][i], canvasWidth/2, 11- 2*fHeight+menuStartY+i*(fHeight+F_SPACE_BETWEEN_LINES), Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
               else  if( languageType == 1)
                 drawCustomText(g, menuOptionDescription1[gameState][i], canvasWidth/2, 11- 2*fHeight+menuStartY+i*(fHeight+F_SPACE_BETWEEN_LINES), Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
               else
                 drawCustomText(g, menuOptionDescription2[gameState][i], canvasWidth/2, 11- 2*fHeight+menuStartY+i*(fHeight+F_SPACE_BETWEEN_LINES), Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);

            }


            }
        }
        else {
            // Ordinary menus put item i at menuStartY + (i + 1) * (fHeight + 3), leaving the first
            // line free: with menuStartY 86 and fHeight 12, items sit at 101, 116 and so on.
            for (int i = 0; i < noOfItemsMenu; i++) {
                if (i == menuCurOption)
                {
                    if( languageType == 0)
                    {selector.setPosition(canvasWidth/2 - menuOptionDescription[gameState][i].length() * fWidth/2 - 15 ,menuStartY + (i+1)*(fHeight+F_SPACE_BETWEEN_LINES) - 5);}
                    else   if( languageType == 1)
                    {selector.setPosition(canvasWidth/2 - menuOptionDescription1[gameState][i].length() * fWidth/2 - 15 ,menuStartY + (i+1)*(fHeight+F_SPACE_BETWEEN_LINES) - 5);}
                    else
                      {selector.setPosition(canvasWidth/2 - menuOptionDescription2[gameState][i].length() * fWidth/2 - 15 - 7 ,menuStartY + (i+1)*(fHeight+F_SPACE_BETWEEN_LINES) + 5);}


                    selector.paint(g);
                }
                 if( languageType == 0)
                 drawCustomText(g, menuOptionDescription[gameState][i], canvasWidth/2, menuStartY+(i+1)*(fHeight+F_SPACE_BETWEEN_LINES), Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
                 else   if( languageType == 1)
                 drawCustomText(g, menuOptionDescription1[gameState][i], canvasWidth/2, menuStartY+(i+1)*(fHeight+F_SPACE_BETWEEN_LINES), Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
                 else
                 drawCustomText(g, menuOptionDescription2[gameState][i], canvasWidth/2, menuStartY+(i+1)*(fHeight+F_SPACE_BETWEEN_LINES), Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);

            }

        }


        // Main and pause menus offer only select, since there is nothing to go back to; the game
        // menu offers both keys; the remaining menus act on highlight alone and show only back.
        if (gameState == GS_MENU_MAIN || gameState == GS_MENU_PAUSE) {
            if( languageType == 0)
                 setSoftKeyLabels(g, "選擇", null);
            else  if( languageType == 1)
                 setSoftKeyLabels(g, "选择", null);
             else
                 setSoftKeyLabels(g, "SELECT", null);

        }

        else
        {
                if(gameState == GS_MENU_GAME )
                {
                    if( languageType == 0)
                      setSoftKeyLabels(g, "選擇", "回上頁");
                    else  if( languageType == 1)
                      setSoftKeyLabels(g, "选择", "回");
                    else
                      setSoftKeyLabels(g, "SELECT", "BACK");
                }
                else
                {
                if( languageType == 0)
                    setSoftKeyLabels(g, null, "回上頁");
                else  if( languageType == 1)
                    setSoftKeyLabels(g, null, "回");
                else
                    setSoftKeyLabels(g, null, "BACK");
                }
        }


        // Restores the value saved at the top so the heading shift does not accumulate.
        if (gameState == GS_MENU_SOUND || gameState == GS_MENU_LANGUAGE) {
            menuStartY = tempMenuStart;
        }
    }


    /**
     * Creates the three system fonts used for all text; bigFont and smallFont are bold, and font
     * is the plain one used for FT_SYSTEM measuring.
     */
    private void intialiseFonts() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Sets the shared metrics fWidth, fHeight and fStripWidth that the layout code reads; every
     * text helper calls it, so the values always reflect the font type used last.
     */
    private void setFontAttributes(int font_type) {
        if (font_type == FT_CUSTOM) {
            //Set font width, height and strip width for custom font
            if (languageType == 2)
              fWidth = bigFont.charWidth('B');
            else
              fWidth = bigFont.charWidth('回');
            // Character width is taken from 'B' for English and from a CJK character otherwise,
            // since CJK glyphs are wider and the layout estimates widths as count times fWidth.
            fHeight = bigFont.getHeight();
            fStripWidth = FT_CUSTOM_STRIP_WIDTH;
            imgFont = imgFontBig;

        } else if (font_type == FT_CUSTOM_SMALL) {
            //Set font width, height and strip width for custom font
            fHeight = smallFont.getHeight();
            if (languageType == 2)
              fWidth = smallFont.charWidth('B');
            else
              fWidth = smallFont.charWidth('回');
            fStripWidth = FT_CUSTOM_STRIP_WIDTH_SMALL;
            imgFont = imgFontSmall;
        }
    }

    /**
     * Wraps text into fSplitText so that each line fits box_width, breaking at '~' or after
     * punctuation or spaces, and returns the number of lines.
     */
    private int splitText(String text_to_split, int box_width, int font_type) {
        int string_width_in_pixels;

        setFontAttributes(font_type);

        String temp_string = "";
        // A fresh 150-slot array each call replaces the previous text; unused slots stay null and
        // drawSplitText skips them.
        fSplitText = new String[150];
        int string_num = 0;
        int last_break_pos = 0;
        int last_break_in_string = 0;
        int pos_in_string = 0;
        int character = 0;

        for (int i = 0; i < text_to_split.length(); i++) {
            character = text_to_split.charAt(i);
            pos_in_string++;
            temp_string += text_to_split.charAt(i);

            if (font_type != FT_SYSTEM) {
                // Custom fonts use an estimate of fWidth + 1 per character: with fWidth 6 a 198 px
                // box overflows at the 29th character (29 * 7 = 203).
                string_width_in_pixels = (fWidth + 1) * temp_string.length();
            } else {
                string_width_in_pixels = font.stringWidth(temp_string);
            }

            // Remembers the last possible break after a space or one of . ! ? , - = (ASCII codes),
            // counting the break character as part of the line it ends.
            if (character == 32 || character == 46 || character == 33 || character == 63 || character == 44 || character == 45 || character == 61) {
                last_break_pos = i;
                last_break_in_string = pos_in_string;
            }

            // '~' forces a line break
            if (character == 126) {
                // A '~' closes the current line without the '~' itself, except right at a line
                // start; so "A~ ~B" gives the lines "A", " " and "B".
                if (pos_in_string != 1) {
                    if (temp_string.length() > 0)
                    {
                        fSplitText[string_num] = temp_string.substring(0, temp_string.length() - 1);
                    }
                    else {
                        fSplitText[string_num] = "";
                    }
                    string_num++;
                }

                temp_string = "";
                pos_in_string = 0;
                last_break_in_string = 0;
            }

            // A line is closed when it gets too wide or when the last character has been read.
            if (string_width_in_pixels >= box_width || i >= text_to_split.length() - 1) {
                if (last_break_in_string > 0) {
                    // The last character fits, so the remainder becomes the final line and the
                    // count is returned.
                    if (string_width_in_pixels < box_width) {
                        fSplitText[string_num] = temp_string.substring(0, temp_string.length());

                        string_num++;
                        temp_string = "";
                        pos_in_string = 0;
                        last_break_in_string = 0;

                        return string_num;
                    } else {
                        // Too wide with a break available: the line keeps text up to and including
                        // the break, and i moves back so scanning resumes right after it; "AB CD"
                        // overflowing at D stores "AB " and restarts at 'C'.
                        fSplitText[string_num] = temp_string.substring(0, last_break_in_string);

                        i = last_break_pos;
                        string_num++;
                        temp_string = "";
                        pos_in_string = 0;
                        last_break_in_string = 0;
                    }
                } else {
                    if (string_width_in_pixels < box_width) {
                        fSplitText[string_num] = temp_string.substring(0, temp_string.length());

                        string_num++;
                        temp_string = "";
                        pos_in_string = 0;
                        last_break_in_string = 0;

                        return string_num;
                    } else {
                        if (temp_string.length() > 0)
                        { fSplitText[string_num] = temp_string.substring(0, temp_string.length() - 1); }
                        else { fSplitText[string_num] = ""; }
                        // Too wide with no break: the overflowing character is dropped from this
                        // line and i steps back so it starts the next one.
                        i--;
                        string_num++;
                        temp_string = "";
                        pos_in_string = 0;
                        last_break_in_string = 0;
                    }
                }
            }
        }
        // Callers store this count in fLinesInStringArray, which paging and the scroll arrows
        // compare against.
        return string_num;
    }

    /**
     * Draws one page of the lines prepared by splitText, starting at fCurLine, in a box of
     * box_height pixels.
     */
    private void drawSplitText(Graphics g, int text_xpos, int text_ypos, int alignment, int font_type, int color, int box_height) {
        setFontAttributes(font_type);
        //Set distance between lines
        int line_dist_factor = 0;
        if (font_type == FT_CUSTOM_SMALL) {
            g.setFont(smallFont);
            line_dist_factor = 1;
        } else {
            g.setFont(bigFont);
        }

        int dist_between_lines = 0;

        if (font_type == FT_SYSTEM) {
            dist_between_lines = font.getHeight() + (F_SPACE_BETWEEN_LINES - line_dist_factor);
        } else {
            // Small text has lines fHeight + 2 px apart and big text fHeight + 3 px.
            dist_between_lines = fHeight + (F_SPACE_BETWEEN_LINES - line_dist_factor);
        }
        // With a box of 83 px and 14 px per line, 5 lines fit; fLinesPerPage is also read by
        // processEvents and drawArrows.
        fLinesPerPage = box_height / dist_between_lines;
        fTotalPages = fLinesInStringArray / fLinesPerPage;

        // Only the visible window fCurLine to fCurLine + fLinesPerPage - 1 is drawn, and null
        // slots past the end of the text are skipped.
        for (int i = fCurLine; i < fCurLine + fLinesPerPage; i++) {
            if (fSplitText[i] != null) {
                if (font_type != FT_SYSTEM) {
                    drawCustomText(g, fSplitText[i], text_xpos, text_ypos + ((i - fCurLine) * (dist_between_lines)), alignment, font_type, false);
                } else {
                    drawText(g, fSplitText[i], text_xpos, text_ypos + ((i - fCurLine) * (dist_between_lines)), alignment, color);
                }
            }
        }
    }

    private void drawText(Graphics g, String text, int text_x, int text_y, int align, int text_colour) {
        g.setColor(text_colour);
        g.drawString(text, text_x, text_y, align);
    }

    /**
     * Draws text in one of two fixed palettes: the big font in a single color, and the small font
     * in a light color with a black outline.
     */
    private void drawCustomText(Graphics g, String text, int xpos, int ypos, int align, int font_type, boolean jitter) {
        setFontAttributes(font_type);
        if (font_type == FT_CUSTOM) {
            g.setFont(bigFont);
            g.setColor(0xE17EAA);
        } else {
            g.setFont(smallFont);
            g.setColor(0xFBDADA);
        }
        // The outline is four copies shifted one pixel diagonally each way, with the light text
        // drawn over them by the final drawString.
        if (font_type == FT_CUSTOM_SMALL) {
            // black outline around the small text
            g.setColor(0x000000);
            g.drawString(text, xpos - 1, ypos - 1, align);
            g.drawString(text, xpos - 1, ypos + 1, align);
            g.drawString(text, xpos + 1, ypos - 1, align);
            g.drawString(text, xpos + 1, ypos + 1, align);

            g.setColor(0xDEECBB);
        }
        g.drawString(text, xpos, ypos, align);

    }

    /**
     * Prepares the menu for the current gameState: item count from that language's row, a
     * vertically centered start and the cursor on row 0, so callers that want another row set it
     * after this call.
     */
    private void resetMenu() {
        int total;
        if( languageType == 0)
         noOfItemsMenu = menuOptionDescription[gameState].length;
        else  if( languageType == 1)      
         noOfItemsMenu = menuOptionDescription1[gameState].length;
        else
         noOfItemsMenu = menuOptionDescription2[gameState].length;
        setFontAttributes(FT_CUSTOM_SMALL);
        // Centers the list on the 104 px midline: four items with fHeight 12 give total 36 and
        // menuStartY 104 - 18 = 86.
        total = (noOfItemsMenu - 1) * fHeight;
        if (languageType == 2)
          menuStartY = canvasHeight / 2 - total / 2;
        else
          menuStartY = canvasHeight / 2 - total / 2;
        menuCurOption = 0;
    }

    /**
     * Draws the left label at x 2 and right-aligns the right label by its estimated width; a null
     * label leaves that side empty.
     */
    private void setSoftKeyLabels(Graphics g, String left, String right) {

        setFontAttributes(FT_CUSTOM_SMALL);
        g.setFont(smallFont);
        if (left != null) {
            softKeyLeftX = 2;
            drawCustomText(g, left, softKeyLeftX, softKeyY + 2, Graphics.TOP | Graphics.LEFT, FT_CUSTOM_SMALL, false);
        }

        if (right != null) {
            // "BACK" with fWidth 7 starts at 208 - 28 - 2 = 178.
            softKeyRightX = canvasWidth - (right.length() * fWidth) - 2;
            drawCustomText(g, right, softKeyRightX, softKeyY + 2, Graphics.TOP | Graphics.LEFT, FT_CUSTOM_SMALL, false);
        }
        // Leaves big-font metrics set, so code drawing after the labels sees FT_CUSTOM values.
        setFontAttributes(FT_CUSTOM);
    }

    /**
     * Creates the four table arrays and opens both record stores, creating them if they do not
     * exist, then loads them.
     */
    private void checkHighScoreRecord() {
        recordNames = new String[NO_OF_RECORDS];
        recordScores = new int[NO_OF_RECORDS];
        recordCNames = new String[NO_OF_RECORDS];
        recordCombos = new int[NO_OF_RECORDS];
        try {
            // Open the record store
            hs =
                    RecordStore.openRecordStore("HighScoreSnake", true);
            hc =
                    RecordStore.openRecordStore("HighCombosSnake", true);
        } catch (RecordStoreNotFoundException rsnf) {
        } catch (RecordStoreException rse) {
            System.out.println("Record Store Exception " + rse);
        } finally {
            // Loading runs in finally, so it happens even if opening failed; populateRecords then
            // catches and prints its own error and the arrays keep their defaults (null names,
            // zero scores).
            populateRecords("HighScoreSnake", recordNames, recordScores, hs);
            populateRecords("HighCombosSnake", recordCNames, recordCombos, hc);
        }
    }

    /**
     * Fills one table from its record store, or writes five placeholder records into an empty
     * store, and closes the store when done reading.
     */
    private void populateRecords(String recordname, String[] recNames, int[] recScores, RecordStore r) {
        try {
            // A new store gets five "XXX" entries with 0, which drawHighScoreTable and
            // drawHighCombosTable hide because they skip zero values.
            if (r.getNumRecords() == 0) {
                writeRecords(true, recordname, recNames, recScores, r);
            } else {
                // Records come out sorted by compare, lowest value first.
                RecordEnumeration re = r.enumerateRecords(null, this, false);
                // Filling from the last index turns the ascending order into descending: stored
                // 10, 50, 30, 0, 0 come out 0, 0, 10, 30, 50 and land as 50, 30, 10, 0, 0.
                int i = NO_OF_RECORDS - 1;
                // Populate the records in the array
                while (re.hasNextElement()) {
                    byte[] data = re.nextRecord();
                    DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(data, 0, data.length));

                    // Read order must match writeRecords: the int value first, then the UTF name.
                    recScores[i] = dis.readInt();

                    recNames[i] = dis.readUTF();

                    dis.close();
                    i--;
                }
                re.destroy();
                // The store is closed after reading, so insertScore and insertCombos reopen it
                // before loading again.
                r.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
    }

    /**
     * Writes all five entries of a table as records of an int and a UTF string; when rewriting an
     * existing table it deletes and recreates the store first so the new five records replace the
     * old ones instead of being added to them.
     */
    private void writeRecords(boolean newRS, String recordname, String[] recNames, int[] recScores, RecordStore r) {
        try {
            if (!newRS) {
                // Reopening assigns only the local parameter, so the caller's hs or hc field still
                // points at the old handle, which is why the insert methods reopen the store
                // afterwards.
                RecordStore.deleteRecordStore(recordname);
                r = RecordStore.openRecordStore(
                        recordname, true);
            }
            for (int i = 0; i < NO_OF_RECORDS; ++i) {
                // Placeholders are set only for a new store; a rewrite saves the arrays as they
                // are.
                if (newRS) {
                    recNames[i] = "XXX";
                    recScores[i] = 0;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                byte b[] = null;
                dos.writeInt(recScores[i]);
                dos.writeUTF(recNames[i]);
                dos.close();
                b = baos.toByteArray();
                // Store the information in the record store
                r.addRecord(b, 0, b.length);
            }
            // Closes the store after writing; later reads reopen it.
            r.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store Writing exception " + e);
        }
    }

    /**
     * Compares with the lowest entry, and ties qualify: against a table whose last slot is 0, a
     * score of 0 qualifies too.
     */
    private boolean checkScoreValidity(int score) {

        if (score >= recordScores[NO_OF_RECORDS - 1]) {
            return true;
        }
        return false;
    }

    private boolean checkCombosValidity(int combos) {
        // A zero combo is turned away here, since the >= test would otherwise admit it against the
        // zero placeholders.
        if (combos == 0) {
            return false;
        }
        if (combos >= recordCombos[NO_OF_RECORDS - 1]) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites the lowest slot with the new score and uName, rewrites the store and reloads it
     * so the arrays are sorted again: 50, 30, 10, 0, 0 plus 20 becomes 50, 30, 20, 10, 0.
     */
    private void insertScore(int score) {
        recordScores[NO_OF_RECORDS - 1] = score;
        recordNames[NO_OF_RECORDS - 1] = new String(uName);
        try {
            writeRecords(false, "HighScoreSnake", recordNames, recordScores, hs);
            // writeRecords closed its handle, so the store is reopened before populateRecords
            // reads and closes it again.
            hs = RecordStore.openRecordStore(
                    "HighScoreSnake", true);
            populateRecords("HighScoreSnake", recordNames, recordScores, hs);

        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    /**
     * Same replace, rewrite and reload sequence as insertScore, applied to the combo table.
     */
    private void insertCombos(int combos) {
        recordCombos[NO_OF_RECORDS - 1] = combos;
        recordCNames[NO_OF_RECORDS - 1] = new String(uName);

        try {
            writeRecords(false, "HighCombosSnake", recordCNames, recordCombos, hc);
            hc = RecordStore.openRecordStore(
                    "HighCombosSnake", true);
            populateRecords("HighCombosSnake", recordCNames, recordCombos, hc);

        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    /**
     * Draws names right-aligned at x 94 and scores left-aligned at x 134, one row per entry spaced
     * fHeight + 3 px apart.
     */
    private void drawHighScoreTable(Graphics g) {
        setFontAttributes(FT_CUSTOM_SMALL);
        for (int i = 0; i < NO_OF_RECORDS; i++) {
            // Rows with a zero score are skipped, which hides the placeholder entries of a new
            // table.
            if (recordScores[i] > 0) {

                drawCustomText(g, "" + recordNames[i], 94, 65 + 3 * fHeight - 9 + i * (fHeight + F_SPACE_BETWEEN_LINES), Graphics.TOP | Graphics.RIGHT, FT_CUSTOM_SMALL, false);
                drawCustomText(g, "" + recordScores[i], 134, 65 + 3 * fHeight - 9 + i * (fHeight + F_SPACE_BETWEEN_LINES), Graphics.TOP | Graphics.LEFT, FT_CUSTOM_SMALL, false);
            }
        }
    }

    private void drawHighCombosTable(Graphics g) {
        setFontAttributes(FT_CUSTOM_SMALL);
        for (int i = 0; i < NO_OF_RECORDS; i++) {
            if (recordCombos[i] > 0) {
                // Anchor 0 is treated as TOP | LEFT by Graphics.drawString, so names start at x 74
                // here instead of ending at a fixed column.
                drawCustomText(g, "" + recordCNames[i], 74, 65 + 4 * fHeight + i * (fHeight + F_SPACE_BETWEEN_LINES), 0, FT_CUSTOM_SMALL, false);
                drawCustomText(g, "" + recordCombos[i], 134, 65 + 4 * fHeight + i * (fHeight + F_SPACE_BETWEEN_LINES), 0, FT_CUSTOM_SMALL, false);
            }
        }
    }


    /**
     * Puts the letter cursor back on the first of the three cNameInput slots.
     */
    public void initialiseDrawingString() {
        cCurSelection = 0;
    }

    /**
     * Orders records by their leading int only, ascending; populateRecords relies on this order to
     * store the tables highest first.
     */
    public int compare(byte[] rec1, byte[] rec2) {

        ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
        DataInputStream inputStream1 = new DataInputStream(bais1);

        ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
        DataInputStream inputStream2 = new DataInputStream(bais2);

        int score1 = 0;
        int score2 = 0;

        try {
            score1 = inputStream1.readInt();
            score2 = inputStream2.readInt();
        } catch (EOFException eofe) {
            System.out.println(eofe);
            eofe.printStackTrace();
        } catch (IOException eofe) {
            System.out.println(eofe);
            eofe.printStackTrace();
        }

        // Ties compare as EQUIVALENT, so equal scores keep whatever order the enumeration gives.
        if (score1 == score2) {
            return RecordComparator.EQUIVALENT;
        } else if (score1 < score2) {
            return RecordComparator.PRECEDES;
        } else {
            return RecordComparator.FOLLOWS;
        }
    }


    /*********************************Sound*************************************/

    private void initialiseSounds() {
        try {
            // Creates, realizes and prefetches each player up front so that later start() calls do
            // not have to load the MIDI data.
            gameSounds = new Player[TOT_SOUNDS];
            for (int i = 0; i < TOT_SOUNDS; i++) {
                InputStream is = this.getClass().getResourceAsStream(soundFiles[i]);
                gameSounds[i] = Manager.createPlayer(is, "audio/midi");
                gameSounds[i].realize();
                gameSounds[i].prefetch();
            }
            // curSound -1 marks that no player has been started, which run() and stopSound check
            // before touching a player.
            curSound = -1;
            curVolumeIndex = 1;
            setVolume(BG_MUSIC);
        } catch (Exception e) {
            System.out.println(" Exception at loading sound " + e.getMessage());
        }
        lastSound = 1;

    }

    /**
     * Replaces the BG_MUSIC player with one for the second sound file; the old player is stopped
     * and closed first so its resources are released.
     */
    private void reinitialiseSounds() {
        try {
            gameSounds[BG_MUSIC].stop();
            gameSounds[BG_MUSIC].close();
            // From here on the BG_MUSIC slot, which run() restarts each frame, plays the second
            // file.
            InputStream is = this.getClass().getResourceAsStream(soundFiles[IN_MUSIC]);
            gameSounds[BG_MUSIC] = Manager.createPlayer(is, "audio/midi");
            gameSounds[BG_MUSIC].realize();
            gameSounds[BG_MUSIC].prefetch();
            setVolume(BG_MUSIC);
        } catch (Exception e) {
            System.out.println(" Exception in reinitialising sounds " + e.getMessage());
        }
        lastSound = 1;

    }

    /**
     * Applies the current volume step to one player; step 0 leaves the volume alone, since sound
     * off is handled by stopping playback.
     */
    private void setVolume(int i) {
        if (curVolumeIndex != 0) {
            vControl = (VolumeControl) gameSounds[i].getControl("VolumeControl");
            // Steps 1, 2 and 3 become levels 30, 60 and 90 on the VolumeControl scale of 0 to 100.
            vControl.setLevel(curVolumeIndex * 30);
        }

    }

    /**
     * Stops a different track that is playing, prefetches the requested player if needed, starts
     * it and records it in curSound.
     */
    private void playSound(int i) {
        if (curSound != -1 && curSound != i) stopSound();
        try {
            if (gameSounds[i].getState() != Player.PREFETCHED) {
                gameSounds[i].prefetch();
            }
            gameSounds[i].start();
            curSound = i;
        } catch (Exception e) {
            System.out.println(" Play sound exception " + e.getMessage());
        }
    }

    /**
     * Stops the last started player unless it has been closed, because calling stop on a closed
     * player throws; curSound keeps its value.
     */
    private void stopSound() {
        try {
            if (curSound != -1) {
                if (gameSounds[curSound].getState() != Player.CLOSED) {
                    gameSounds[curSound].stop();
                }
            }
        } catch (Exception e) {
            System.out.println(" Stop sound exception " + e.getMessage());
        }
    }


    /**
     * Shows the parts of the arrow image that tell the player whether the text can scroll, each
     * one clipped to half of the image's width.
     */
    private void drawArrows(Graphics g) {
        if (fCurLine > 0) {
            // Shown when fCurLine > 0: the image is anchored so its right edge is 5 px left of
            // center and the clip exposes only its right half.
            g.setClip(canvasWidth / 2 - 5 - img_arrows.getWidth() / 2, canvasHeight - img_arrows.getHeight(), img_arrows.getWidth() / 2, img_arrows.getHeight());
            g.drawImage(img_arrows, canvasWidth / 2 - 5, canvasHeight - img_arrows.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }

        if (fCurLine + fLinesPerPage < fLinesInStringArray) {
            // Shown while lines remain below: the image starts 5 px right of center and the clip
            // exposes only its left half.
            g.setClip(canvasWidth / 2 + 5, canvasHeight - img_arrows.getHeight(), img_arrows.getWidth() / 2, img_arrows.getHeight());
            g.drawImage(img_arrows, canvasWidth / 2 + 5, canvasHeight - img_arrows.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full-canvas clip so later drawing is not cut off.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    //________________________GAME PORTION FROM HERE___________________________________________________________


    // Miscellaneous initialization of member values.
    public void initialiseGame() {
        // Seeds rand and rand2 from the clock, then builds the game objects.
        srand();
        startGame();
    }


    // Main GamePlay routines.
    public void startGame() {
        // Creates the layer manager and the column manager, applies difficulty settings, starts
        // the columns, loads the character sprite and the combo font, then restarts the round; any
        // failure is printed and leaves the later steps undone.
        hasStarted = true;
        try {
            manager = new LayerManager();
            columnManager = new InputColumnManager(this);
            // setOptions needs columnManager to exist, so it must follow the constructor call
            // above.
            setOptions(difficultyLevel);                // Initialise game settings.

            columnManager.start();
            loadForeground();

            tickCount = 0;
            comboFont = Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_BOLD | Font.STYLE_ITALIC,
                    Font.SIZE_LARGE);
            // restart reapplies the settings and samples the key state so the first tick starts
            // from a known state.
            restart();
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }


    /**
     * Resets a round: difficulty settings first, then the columns, then the key-state history.
     */
    public void restart() {
        setOptions(difficultyLevel);
        columnManager.restart();
        lastKeyStates = 0;
        // getKeyStates also clears keys latched since the last call, so presses made on the menus
        // do not count as new presses on the first tick.
        keyStates = getKeyStates();
    }

    /**
     * The character sprite uses frames of 48 by 78 px and is placed at 119, 109 on the game
     * screen.
     */
    private void loadForeground() throws IOException {
        Image char_image = Image.createImage("/char1.png");
        characterSprite = new Sprite(char_image,48,78);
        characterSprite.setPosition(119, 109);
    }


    /**
     * Faster arrows and shorter spawn gaps as the level rises: level 1 gives speed 3 and delay 10,
     * level 5 gives speed 7 and delay 2.
     */
    public void setOptions(int difficulty) {
        // Use lower values for VERY_EASY and higher values for VERY_HARD.
        columnManager.setMaxArrowCount(100);
        columnManager.setMovementSpeed(2 + difficulty);
        columnManager.setSpawnDelay(12 - (difficulty * 2));
    }

    // Seeds the pseudo-random generator used by rand() and rand2().
    private static void srand() {
        // The clock value is truncated to int; rand masks it to 24 bits on its first use.
        seed = (int) System.currentTimeMillis();
    }

    /**
     * Returns a value in 0 to n - 1; n must be positive, or the modulo throws or gives a negative
     * result.
     */
    public static int rand(int n) {
        // Linear congruential step, kept to 24 bits.
        seed = (seed * -554899859 + 11) & 0x00FFFFFF;
        // After masking, seed >>> 8 is a 16-bit value from 0 to 65535 before the modulo.
        return (seed >>> 8) % n;
    }

    /**
     * Returns a value in -n to n - 1 from the same sequence as rand: rand2(3) gives -3 to 2.
     */
    public static int rand2(int n) {
        seed = (seed * -554899859 + 11) & 0x00FFFFFF;
        return ((seed >>> 8) % (n * 2)) - n;
    }

    /**
     * Ends the game once every spawned arrow is gone; otherwise advances the tick count, samples
     * keys and lets the columns move and judge.
     */
    public void update() {
        // The spawned-count test keeps the game from ending at the start, when no arrow has
        // appeared yet.
        if ((columnManager.arrowsAlive() == 0) && (columnManager.totalArrowsSpawned() != 0)) {
            gameState = GS_GAME_OVER;
        } else {

            ++tickCount;
            checkUserInput();

            columnManager.tick();
        }
    }


    /**
     * Keeps the previous and current key bitmasks so justPressed can detect a key going down
     * between two ticks.
     */
    private void checkUserInput() {
        lastKeyStates = keyStates;
        keyStates = getKeyStates();
    }

    /**
     * Draws the game scene, then either the score summary with a continue label or the pause
     * label, which maps to the right soft key.
     */
    public void renderGame(Graphics g) {
        updateGameScreen(g);
        if(gameState == GS_GAME_OVER) {
          showGameScore(g);
          if (languageType==0)
            setSoftKeyLabels(g, null, "繼續");
            else if (languageType==1)
            setSoftKeyLabels(g, null, "继续");
          else
            setSoftKeyLabels(g, null, "CONTINUE");
        } else {
          if (languageType==0)
            setSoftKeyLabels(g, null, "頓");
            else if (languageType==1)
            setSoftKeyLabels(g, null, "顿");
          else
            setSoftKeyLabels(g, null, "PAUSE");
        }
    }

    /**
     * Lays out the end-of-game summary at fixed pixel positions for the 208 px canvas: labels
     * centered near x 101 to 104, values centered at x 164, rows about 13 to 14 px apart.
     */
    private void showGameScore(Graphics g) {
      if (languageType==0)
      {
       drawCustomText(g, "分數: "+columnManager.getScore(), 104, 73, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " 自 "+columnManager.getPerfectScore()+".", 104, 88, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "最大連擊次數 :", 104, 99, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getMaxCombo(), 164, 99, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "完美  :", 101, 112, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getPerfectCount(), 164, 112, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "偉大的    :", 104, 126, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getGreatCount(), 164, 126, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "良好的     :", 101, 140, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getGoodCount(), 164, 140, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "奧凱     :", 104, 154, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getOkayCount(), 164, 154, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "錯過    :", 101, 168, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getMissedCount(), 164, 168, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
    }
      else if (languageType==1)
      {
       drawCustomText(g, "分数: "+columnManager.getScore(), 104, 73, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " 自 "+columnManager.getPerfectScore()+".", 104, 88, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "最大连击次数 :", 104, 99, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getMaxCombo(), 164, 99, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "完美  :", 101, 112, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getPerfectCount(), 164, 112, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "伟大的    :", 104, 126, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getGreatCount(), 164, 126, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "良好的     :", 101, 140, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getGoodCount(), 164, 140, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "奥凯     :", 104, 154, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getOkayCount(), 164, 154, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, "错过    :", 101, 168, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
       drawCustomText(g, " "+columnManager.getMissedCount(), 164, 168, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
    }
      else
      {      
          // The English rows start 2 px lower than the Chinese ones and use slightly different
          // spacing.
          drawCustomText(g, "SCORE: "+columnManager.getScore(), 104, 75, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, " FROM "+columnManager.getPerfectScore()+".", 104, 91, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, "MAX COMBO :", 104, 103, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, " "+columnManager.getMaxCombo(), 164, 103, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, "PERFECTS  :", 101, 116, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, " "+columnManager.getPerfectCount(), 164, 116, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, "GREATS    :", 104, 129, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, " "+columnManager.getGreatCount(), 164, 129, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, "GOODS     :", 101, 142, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, " "+columnManager.getGoodCount(), 164, 142, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, "OKAYS     :", 104, 156, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, " "+columnManager.getOkayCount(), 164, 156, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, "MISSES    :", 101, 169, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
          drawCustomText(g, " "+columnManager.getMissedCount(), 164, 169, Graphics.TOP|Graphics.HCENTER, FT_CUSTOM_SMALL, false);
    }

  }

    /**
     * Paints back to front: background, the combo counter, the character sprite, the arrow columns
     * and finally the layer manager's layers.
     */
    private void updateGameScreen(Graphics g) {
        g.drawImage(backgroundImage,0, 0, Graphics.TOP|Graphics.LEFT);
        if(gameState != GS_GAME_OVER) {
          // The counter appears from 5 in a row; its color climbs from grey below 10 through light
          // grey and white to two shades of green from 30 and from 40 on.
          if(columnManager.getCurCombo() >= 5) {
            int fontColor = 0xFFFFFF;
            if(columnManager.getCurCombo() < 10) {
              fontColor = 0x888888;
            } else if(columnManager.getCurCombo() < 20) {
              fontColor = 0xaaaaaa;
            } else if(columnManager.getCurCombo() < 30) {
              fontColor = 0xffffff;
            } else if(columnManager.getCurCombo() < 40) {
              fontColor = 0x55cc55;
            } else {
              fontColor = 0x00ff00;
            }
            // The previous font is restored and the color reset to white so later drawing is not
            // affected by the combo style.
            Font oldFont = g.getFont();
            g.setColor(fontColor);
            g.setFont(comboFont);
            if (languageType==0)
              g.drawString("組合: "+columnManager.getCurCombo(), 30, 104, 0);
            else if (languageType==1)
              g.drawString("组合: "+columnManager.getCurCombo(), 30, 104, 0);
            else
              g.drawString("Combo: "+columnManager.getCurCombo(), 30, 104, 0);
            g.setFont(oldFont);
            g.setColor(0xffffff);
          }
        }

        // The character advances one animation frame per painted frame, so its speed follows the
        // 50 ms loop.
        characterSprite.paint(g);
        characterSprite.nextFrame();
        if (gameState != GS_GAME_OVER)
          columnManager.paint(g);
        // Painted last at the origin, so its layers appear over everything drawn before.
        manager.paint(g,0,0);
    }

    /**
     * Exposes the layer manager to other classes, such as the column manager, which receives this
     * canvas when it is created.
     */
    public LayerManager getManager() {
        return manager;
    }

    /**
     * True only on the tick a key goes down: a bit set now and clear on the previous tick returns
     * true, while a key held over two ticks returns false.
     */
    public boolean justPressed(int key) {
        if ((keyStates & key) != 0) {
            if ((lastKeyStates & key) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Screen center used to place the title images; assigned once in the constructor because the
     * field is final.
     */
    public final int CENTER_X;
    public final int CENTER_Y;
    public static final int GAME_WIDTH = 160;
    public static final int GAME_HEIGHT = 160;

    /**
     * Level 1 to 5 picked in the level menu; setOptions turns it into speed and spawn delay.
     */
    int difficultyLevel;

    private LayerManager manager;


    /**
     * Owns the falling arrows, judging and scoring; created in startGame and reset by restart.
     */
    private InputColumnManager columnManager;


    /**
     * Bitmask from getKeyStates sampled once per game tick by checkUserInput.
     */
    private int keyStates;


    private int lastKeyStates;

    private Sprite characterSprite;
    private Sprite snake;

    private Player musicPlayer;
    private int tickCount;

    private Thread runner;
    private boolean hasStarted;
    private boolean isRunning;
    private Timer updateTimer;
    /**
     * Shared state of the generator behind rand and rand2, so both draw from one sequence.
     */
    private static int seed;

    /**
     * Large bold italic font used only for the combo counter.
     */
    private Font comboFont;
    private Font bigFont;
    private Font smallFont;

}
