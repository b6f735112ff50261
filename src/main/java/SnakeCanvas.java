/*
 * Runs the whole screen of a MIDP rhythm game on a GameCanvas, with run as the per-tick step that
 * startTimer's 50 ms GameLoopTask is built around. Each tick consumes the single key that
 * keyPressed queued and moves the numeric gameState through splash, menus, play, results, name
 * entry and score lists. It then advances the board, repaints into the offscreen buffer and starts
 * or stops one MIDI Player. Layout uses a fixed 176x220 screen and static charWidth and lineHeight
 * values that setFontSize overwrites, so each draw first sets the metrics it relies on. wrapText
 * fills the static wrappedLines that scrolling and drawWrappedLines read. Top-five scores and
 * combos live in two record stores, read back in sorted order through compare and rewritten whole
 * on each save, while keyReleased handles multi-tap name entry separately.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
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
 * Acts as its own RecordComparator so that loadScores can enumerate score records ordered by their
 * leading int.
 */
public final class SnakeCanvas extends GameCanvas implements Runnable, RecordComparator {

    private GameMidlet midlet;
    /**
     * While true, each tick runs the game; once cleared, the next tick stops sound and destroys
     * the midlet instead.
     */
    public boolean running;
    /**
     * Screen code that drives input and painting: -1 splash, 0 main menu, 1 pause menu, 2 sound
     * list, 3 language list, 5 level list, 6 score lists, 10 help, 12 name entry, 20 playing, 21
     * results, 22 and 23 quit and exit confirms, 30 resume prompt, 50 expired.
     */
    public int gameState;
    /**
     * Left and right soft-key label x positions; drawSoftKeys recomputes both on every call.
     */
    private int leftX, rightX;
    /**
     * Baseline for soft-key labels, fixed in the constructor from the title font height so that
     * the labels sit just above the bottom edge.
     */
    private int softKeyY;
    /**
     * Index into splashFrames; paint draws splashFrames[splashIndex] while gameState is -1.
     */
    private int splashIndex;
    private Image[] splashFrames;
    /**
     * Start of the current splash interval, which the splash case compares against the 2000 ms
     * hold.
     */
    private long lastTickTime;
    /**
     * Single-slot key queue: keyPressed overwrites it, so a second press before the next tick
     * replaces the first.
     */
    private int pendingKey;
    private boolean keyPending;
    private static Font defaultFont;
    /**
     * Rows that fit in the text box, computed by drawWrappedLines and also used by the scroll keys
     * and the arrow indicators.
     */
    private static int visibleLines;
    /**
     * Number of filled entries in wrappedLines, as returned by wrapText.
     */
    private static int lineCount;
    /**
     * Lines produced by the most recent wrapText call, with room for 150; drawWrappedLines skips
     * null slots.
     */
    private static String[] wrappedLines;
    /**
     * Advance width for one character in the current font; setFontSize overwrites it, so every
     * layout that uses it must set the font first.
     */
    private static int charWidth;
    /**
     * Height of the current font, shared by all layout code and changed by every setFontSize call.
     */
    private static int lineHeight;
    /**
     * First wrapped line shown; it is reset to 0 whenever new text is wrapped.
     */
    private static int scrollOffset;
    private boolean showHighScores = false;
    private boolean showCombos = false;
    /**
     * 0 selects Traditional Chinese, 1 Simplified Chinese and 2 English; it indexes the text
     * arrays and chooses the title image.
     */
    public int language = 2;
    /**
     * Each row is the item list for the menu state of the same number (0 to 6), because
     * updateMenuLayout and drawMenu index these rows by gameState.
     */
    private String[][] menuTextsTraditional = {
        {"遊戲", "選擇", "分數", "聲音", "語言", "幫助", "退出"},
        {"重新開始", "聲音", "離開"},
        {"關", "低", "中", "高"},
        {"繁體中文", "簡體中文", "英文"},
        {"開始遊戲", "遊戲級別"},
        {"最慢速", "慢速", "中速", "快速", "最快速"},
        {"最高得分", "最大連擊次數"}
    };
    private String[][] menuTextsSimplified = {
        {"游戏", "选择", "分数", "声音", "語言", "帮助", "退出"},
        {"重新开始", "声音", "离开"},
        {"关", "低", "中", "高"},
        {"繁体中文", "简体中文", "英文"},
        {"开始游戏", "游戏级别"},
        {"最慢速", "慢速", "中速", "快速 ", "最快速"},
        {"最高得分", "最大连击次数"}
    };
    /**
     * Row 0 has six items here and seven in the Chinese tables, so itemCount for the main menu
     * depends on the language.
     */
    private String[][] menuTextsEnglish = {
        {"GAME", "GAME OPTIONS", "HIGH SCORES", "SOUNDS", "HELP", "EXIT"},
        {"RESUME", "SOUNDS", "QUIT"},
        {"OFF", "LOW", "MEDIUM", "HIGH"},
        {"TRADITIONAL", "SIMPLIFIED", "ENGLISH"},
        {"PLAY GAME", "GAME LEVEL"},
        {"SLOWEST", "SLOW", "MEDIUM", "FAST", "FASTEST"},
        {"MAX SCORES", "MAX COMBOS"}
    };
    /**
     * Indexed by language; each '~' makes wrapText start a new line.
     */
    private String[] introTexts = {
        "介紹～ ~ 適當地彈奏您的樂器, 以順利安全地迷住眼鏡蛇王 .~ 如何玩 ~ 嘗試按下方向或數字鍵, 讓相應的箭頭完美重疊。",
        "介绍 ~ 适当地弹奏您的乐器, 以顺利安全地迷住眼镜蛇王.~如何玩 ~ 尝试按下方向或数字键, 让相应的箭头完美重迭。",
        "INTRODUCTION ~ PLAY YOUR INSTRUMENT PROPERLY TO GUIDE THE KING OF ROCK AND ROLL.~ HOW TO PLAY ~ TRY TO PRESS THE DIRECTION OR NUMBER KEY WHEN THE CORRESPONDING BALLS OVERLAP PERFECTLY.~  # CONTROLS # ~ RED BALL --> LEFT KEY ~ BLUE BALL --> DOWN KEY ~ GREEN BALL --> TOP KEY ~ YELLOW BALL --> RIGHT KEY. "
    };
    private String[] quitConfirmTexts = {"確認離開遊戲?", "确认离开游戏?", "ARE YOU SURE YOU WANT TO QUIT THE GAME?"};
    private String[] exitConfirmTexts = {"確認退出遊戲?", "确认退出游戏?", "ARE YOU SURE YOU WANT TO EXIT THE GAME?"};
    /**
     * Item count, vertical origin and highlighted row of the current menu, all reset by
     * updateMenuLayout.
     */
    private int itemCount, menuTop, selectedItem;
    /**
     * After loadScores these are ordered best first: index 0 holds the highest value and index 4
     * the lowest.
     */
    private String[] highScoreNames, comboNames;
    private int[] highScores, comboCounts;
    /**
     * Opened in the constructor; loadScores closes them after reading, so later saves reopen the
     * stores by name.
     */
    private RecordStore highScoreStore, comboStore;
    /**
     * Three initials edited with the direction keys in state 12; LEFT and RIGHT wrap nameIndex
     * over 0 to 2.
     */
    private char[] nameChars = {'A', 'A', 'A'};
    private byte nameIndex = 0;
    /**
     * Row r holds the letters printed on digit key r + 2, so a row is picked as key code minus
     * KEY_NUM2.
     */
    private char[][] keypadLetters = {
        {'A', 'B', 'C'},
        {'D', 'E', 'F'},
        {'G', 'H', 'I'},
        {'J', 'K', 'L'},
        {'M', 'N', 'O'},
        {'P', 'Q', 'R', 'S'},
        {'T', 'U', 'V'},
        {'W', 'X', 'Y', 'Z'}
    };
    private Image arrowImage;
    /**
     * 0 means sound off; 1 to 3 follow the highlighted row of the sound list.
     */
    private int soundOn;
    /**
     * Holds one player, and switchToGameMusic replaces it in place.
     */
    private Player[] players;
    private String[] musicFiles = {"/scatter.mid", "/spunky.mid"};
    /**
     * Index of the player last started, or -1 before any start; stopSound does nothing while it is
     * -1.
     */
    private int playingTrack;
    /**
     * 1 when a submenu was opened from the pause menu, so that its back key returns there rather
     * than to the main menu.
     */
    private int returnFlag;
    /**
     * State to restore when select is pressed on the resume prompt (state 30).
     */
    private int previousState;
    private Sprite cursorSprite;
    private Image backgroundImage;
    private Image menuBackground;
    private Image titleImage;
    private Timer timer;
    /**
     * Capacity of playerName; new characters are refused once nameLength reaches it.
     */
    private static int maxNameLength = 6;
    /**
     * Gates keyReleased: it is set on entering name entry and cleared by key code 8 once at least
     * one character exists.
     */
    private boolean nameEntryActive;
    /**
     * Multi-tap name buffer; unused slots hold spaces, and the whole six characters are saved as
     * the name.
     */
    private char[] playerName = {' ', ' ', ' ', ' ', ' ', ' '};
    private int nameLength = 0;
    /**
     * Presses of the same digit in a row within the timeout; it chooses which letter of the key's
     * group is shown.
     */
    private int repeatCount;
    /**
     * Digit key of the last name-entry press; a repeat only counts when the new key matches it.
     */
    private int lastDigit = -1;
    private long keyDeadlineTime; // Timeout for repeat input to next letter slot
    private static long keyTimeoutMs = 1000; // 1 second timeout
    private VolumeControl volumeControl;
    /**
     * musicVolume is the chosen sound level (1 to 3) that setVolume scales; languageIndex
     * remembers a non-zero language row.
     */
    private int musicVolume, languageIndex;
    private LayerManager layers;
    private Stage board;
    /**
     * Key bitmasks from this tick and the previous one; isKeyPressed compares them to detect a
     * fresh press.
     */
    private int keyStates, prevKeyStates;
    private Sprite snakeSprite;
    private int frameCount;
    private Font comboFont, titleFont, textFont;
    /**
     * Game speed level from 1 to 5; it is set from the level list and applied by configureBoard.
     */
    private int level;

    /**
     * Builds everything needed before the first tick; the order of the steps matters, as noted
     * below.
     */
    public SnakeCanvas(GameMidlet midlet) {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        splashFrames = new Image[1];
        // Must run before setFontSize because it creates titleFont and textFont, which setFontSize
        // reads.
        loadImages(1);
        setFontSize(0);
        // Uses the title-font lineHeight set just above; for example, a height of 16 gives a
        // soft-key baseline of 201.
        softKeyY = 220 - lineHeight - 3;
        leftX = 3;
        rightX = 170;
        // The seed comes from the clock before initGame builds the board.
        randomSeed = (int) System.currentTimeMillis();
        initGame();
        highScoreNames = new String[5];
        highScores = new int[5];
        comboNames = new String[5];
        comboCounts = new int[5];
        // Opening with create=true makes empty stores on first run, which loadScores then fills
        // with defaults.
        try {
            highScoreStore = RecordStore.openRecordStore("HighScoreSnake", true);
            comboStore = RecordStore.openRecordStore("HighCombosSnake", true);
        } catch (RecordStoreNotFoundException rsnfe) {
        } catch (RecordStoreException rse) {
            System.out.println("Record Store Exception " + rse);
        } finally {
            // Runs even if opening failed; a null store then makes loadScores throw, print its
            // message and leave names null and scores 0.
            loadScores("HighScoreSnake", highScoreNames, highScores, highScoreStore);
            loadScores("HighCombosSnake", comboNames, comboCounts, comboStore);
        }
        scrollOffset = 0;
        // Begins on the splash screen; the tick moves to the main menu after the hold.
        gameState = -1;
        splashIndex = 0;
        lastTickTime = System.currentTimeMillis();
        loadSound();
        soundOn = 1;
        level = 1;
    }

    /**
     * running is set before scheduling, so the first run, which fires at once, already sees it
     * true.
     */
    public final void startTimer() {
        running = true;
        timer = new Timer();
        timer.scheduleAtFixedRate(new GameLoopTask(this, this), 0, 50);
    }

    /**
     * One tick: handle the queued key, advance the current state, repaint, then reconcile the
     * music player with soundOn and gameState.
     */
    public final void run() {
        Graphics g = getGraphics();
        try {
            if (running) {
                long currentTime = System.currentTimeMillis();
                if (keyPending) {
                    // Cleared before handling, so a key that comes in meanwhile waits for a later tick.
                    keyPending = false;
                    // Left soft key: acts as select in every state and goes through handleSelect.
                    if (pendingKey == -6) {
                        handleSelect();
                    } else if (pendingKey == -7) {
                        if (gameState == 10 || gameState == 11) {
                            gameState = 0; // Return to main menu
                            updateMenuLayout();
                        } else if (gameState == 20) {
                            gameState = 1;
                            updateMenuLayout();
                        } else if (gameState == 12 && nameLength > 0) {
                            returnFlag = 1;
                            if (qualifiesHighScore(board.getScore())) {
                                saveHighScore(board.getScore());
                            }
                            if (qualifiesCombo(board.getMaxCombo())) {
                                saveCombo(board.getMaxCombo());
                            }
                            // After saving, the score lists are shown with neither list expanded.
                            gameState = 6;
                            showHighScores = false;
                            showCombos = false;
                            updateMenuLayout();
                        } else if (gameState == 6) {
                            gameState = 0;
                            showHighScores = false;
                            showCombos = false;
                            updateMenuLayout();
                        } else if (gameState == 50) {
                            running = false;
                        } else if (gameState == 22) {
                            gameState = 1;
                            updateMenuLayout();
                        } else if (gameState == 23 || gameState == 4) {
                            gameState = 0;
                            updateMenuLayout();
                        } // Fall back to main menu
                        else if (gameState == 2) {
                            // returnFlag picks the parent: 1 means the list was opened from the
                            // pause menu.
                            if (returnFlag == 1) {
                                gameState = 1;
                                updateMenuLayout();
                            } // Go back to in-game menu
                            else {
                                gameState = 0;
                                updateMenuLayout();
                            }
                        } else if (gameState == 3) {
                            if (returnFlag == 1) {
                                gameState = 1;
                                updateMenuLayout();
                            } // Go back to in-game menu
                            else {
                                gameState = 0;
                                updateMenuLayout();
                            }
                        } else if (gameState == 21) {
                            switchToGameMusic();
                            if (qualifiesHighScore(board.getScore()) || qualifiesCombo(board.getMaxCombo())) {
                                nameIndex = 0;
                                gameState = 12;
                                // Clears the name buffer to spaces so that a shorter new name
                                // leaves no earlier letters behind.
                                for (int j = maxNameLength - 1; j >= 0; j--) {
                                    playerName[j] = ' ';
                                }
                                nameLength = 0;
                                nameEntryActive = true;
                            } else {
                                gameState = 6;
                                showHighScores = false;
                                showCombos = false;
                                updateMenuLayout();
                            }
                        } else if (gameState == 5) {
                            level = selectedItem + 1;
                            gameState = 0;
                            updateMenuLayout();
                        }

                    } else if (gameState == 12 && pendingKey >= KEY_NUM2 && pendingKey <= KEY_NUM9) {
                        nameChars[nameIndex] = keypadLetters[pendingKey - KEY_NUM2][0];
                    } // Initialize to first letter of group
                    else if (gameState != 20) {
                        switch (getGameAction(pendingKey)) {
                            case UP:
                                // Selection wraps: UP on the first row jumps to the last, for
                                // example to row 5 of a six-item menu.
                                if (gameState >= 0 && gameState <= 6) {
                                    if (selectedItem <= 0) {
                                        selectedItem = itemCount - 1;
                                    } else {
                                        selectedItem--;
                                    }
                                    // In the sound list, moving the highlight applies it at once:
                                    // row 0 turns sound off, and rows 1 to 3 set a volume of 30,
                                    // 60 or 90.
                                    if (gameState == 2) {
                                        soundOn = selectedItem;
                                        if (selectedItem >= 1) {
                                            musicVolume = selectedItem;
                                            setVolume(0);
                                        }
                                    }
                                    // The language follows the highlight at once, and the title
                                    // image is reloaded for it.
                                    if (gameState == 3) {
                                        language = selectedItem;
                                        loadTitleImage();
                                        if (selectedItem >= 1) {
                                            languageIndex = selectedItem;
                                            setVolume(0);
                                        }
                                    }
                                }
                                // Scrolling up stops at the first line.
                                if ((gameState == 10 || gameState == 11) && scrollOffset > 0) {
                                    scrollOffset--;
                                }
                                // Letters cycle with wraparound: UP from 'A' gives 'Z'.
                                if (gameState == 12) {
                                    if (nameChars[nameIndex] == 'A') {
                                        nameChars[nameIndex] = 'Z';
                                    } else {
                                        nameChars[nameIndex]--;
                                    }
                                }
                                break;
                            case DOWN:
                                if (gameState >= 0 && gameState <= 6) {
                                    if (selectedItem >= itemCount - 1) {
                                        selectedItem = 0;
                                    } else {
                                        selectedItem++;
                                    }
                                    if (gameState == 2) {
                                        soundOn = selectedItem;
                                        if (selectedItem >= 1) {
                                            musicVolume = selectedItem;
                                            setVolume(0);
                                        }
                                    }
                                    if (gameState == 3) {
                                        language = selectedItem;
                                        loadTitleImage();
                                        if (selectedItem >= 1) {
                                            languageIndex = selectedItem;
                                        }
                                    }
                                }
                                // Scrolling down stops once the last line is visible; for example,
                                // 12 lines with 7 visible allow offsets 0 to 5.
                                if (gameState == 10 || gameState == 11) {    // scrollDown
                                    if ((scrollOffset + visibleLines) < lineCount) {
                                        scrollOffset++;
                                    }
                                } else if (gameState == 12) {
                                    // DOWN from 'Z' wraps to 'A'.
                                    if (nameChars[nameIndex] == 'Z') {
                                        nameChars[nameIndex] = 'A';
                                    } else {
                                        nameChars[nameIndex]++;
                                    }
                                }
                                break;
                            case LEFT:
                                // nameIndex is a byte and can go to -1 here before it wraps to 2.
                                if (gameState == 12) {
                                    nameIndex--;
                                    if (nameIndex < 0) {
                                        nameIndex = 2;
                                    }
                                }
                                break;
                            case RIGHT:
                                if (gameState == 12) {
                                    nameIndex++;
                                    if (nameIndex > 2) {
                                        nameIndex = 0;
                                    }
                                }
                                break;
                            case FIRE:
                                // In these states FIRE is ignored, so only the soft keys can
                                // answer a confirmation or finish a name.
                                if (gameState == 20 || gameState == 12 || gameState == 22 || gameState == 23 || gameState == -2) {
                                    break;
                                } else {
                                    handleSelect();
                                }
                        }
                    }
                }
                // Per-state work for this tick, done after input so that a state change shows in
                // this frame.
                switch (gameState) {
                    case -1:
                        // The splash holds for over 2000 ms. With one frame, splashIndex reaches 1
                        // at once and the state changes before paint, so paint never indexes past
                        // splashFrames[0].
                        if (System.currentTimeMillis() - lastTickTime > 2000) {
                            splashIndex++;
                            if (splashIndex >= 1) {
                                gameState = 0;
                                updateMenuLayout();
                                unloadImages(1);
                            }
                            lastTickTime = System.currentTimeMillis();
                        }
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Menu states only animate the cursor sprite here.
                        cursorSprite.nextFrame();
                        break;
                    case 20:

                        // Play ends when the board has nothing left and has spawned something; a
                        // board that has spawned nothing yet keeps playing.
                        if (board.getRemainingCount() == 0 && board.getSpawnCount() != 0) {
                            gameState = 21;
                            break;
                        }
                        frameCount++;
                        // The previous mask is shifted before the new one is read, so that
                        // isKeyPressed, if called during board.update, compares this tick with the
                        // last.
                        prevKeyStates = keyStates;
                        keyStates = getKeyStates();
                        board.update();
                        break;
                }
                // Draws into the GameCanvas offscreen buffer; flushGraphics then shows the
                // finished frame.
                paint(g);
                flushGraphics();
                // With sound on, music is stopped on the pause menu, the resume prompt and state
                // -2, and restarted in every other state when not playing.
                if (soundOn >= 1) {
                    if (gameState == -2 || gameState == 1 || gameState == 30) {
                        if (players[0].getState() == Player.STARTED) {
                            stopSound();
                        }
                    } else if (players[0].getState() != Player.STARTED) {
                        // Stops any other started track before starting player 0.
                        if (playingTrack != -1 && playingTrack != 0) {
                            stopSound();
                        }
                        try {
                            // The player is prefetched again only if it is not already in that
                            // state, such as after a stop that left it realized.
                            if (players[0].getState() != Player.PREFETCHED) {
                                players[0].prefetch();
                            }
                            players[0].start();
                            playingTrack = 0;
                        } catch (Exception e) {
                            System.out.println(" Play sound exception " + e.getMessage());
                        }
                    }
                }
                // With sound off, a started player is stopped on the next tick.
                if (soundOn == 0 && playingTrack != -1) {
                    if (players[0].getState() == Player.STARTED) {
                        stopSound();
                    }
                }

            } else {
                // Shutdown path once running is false; the exception handler also covers failures
                // here.
                stopSound();
                midlet.destroyApp(true);
                unloadImages(2); // To free up RAM
            }
        } // end try
        catch (Exception ex) {
            System.out.println(" Exception in the main thread " + ex.getMessage());
        }
    }

    /**
     * Draws the whole frame for the current state; the black fill clears the last frame because
     * everything is redrawn each tick.
     */
    public final void paint(Graphics g) {
        //Clear the entire screen to prevent stray pixels
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        switch (gameState) {
            case -1:
                g.drawImage(splashFrames[splashIndex], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 30:
                // Sets text-font metrics so that the offsets below from lineHeight match the drawn
                // text.
                setFontSize(1);
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The English title image is drawn higher (y 5) than the Chinese ones (y 30).
                if (language == 2) {
                    g.drawImage(titleImage, 88, 5, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(titleImage, 88, 30, Graphics.TOP | Graphics.HCENTER);
                }
                if (language == 0) {
                    drawText(g, "按選擇鍵繼續遊戲", 88, 110 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1);
                    drawSoftKeys(g, "選擇", null);
                } else if (language == 1) {
                    drawText(g, "按选择键继续游戏", 88, 110 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1);
                    drawSoftKeys(g, "选择", null);
                } else {
                    drawText(g, "PRESS SELECT TO", 88, 110 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1);
                    drawText(g, "CONTINUE GAME", 88, 110 + lineHeight + 3, Graphics.TOP | Graphics.HCENTER, 1);
                    drawSoftKeys(g, "SELECT", null);
                }
                break;
            case -2:
            case 10:
            case 22:
            case 23:
                setFontSize(1);
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (language == 2) {
                    g.drawImage(titleImage, 88, 5, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(titleImage, 88, 30, Graphics.TOP | Graphics.HCENTER);
                }
                // In this case group only state 10 takes the else branch with its help title;
                // states -2, 22 and 23 show the wrapped confirmation text with yes and no keys.
                if (!(gameState == 10 || gameState == 11)) {
                    g.translate(5, 0);
                    // The translate shifts the centred text 5 px right, and the height limit
                    // leaves room for the title and the soft keys.
                    drawWrappedLines(g, 88, 110 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1, 0, (220 - (85 + lineHeight + 3)));
                    g.translate(-5, 0);
                    if (language == 0) {
                        drawSoftKeys(g, "是", "否");
                    } else if (language == 1) {
                        drawSoftKeys(g, "是", "否");
                    } else {
                        drawSoftKeys(g, "YES", "NO");
                    }
                } else {
                    String title = "";
                    if (gameState == 10) {
                        if (language == 0) {
                            title = "幫助";
                        } else if (language == 1) {
                            title = "帮助";
                        } else {
                            title = "HELP";
                        }
                    }
                    if (gameState == 11) {
                        if (language == 0) {
                            title = "關於";
                        } else if (language == 1) {
                            title = "关于";
                        } else {
                            title = "ABOUT";
                        }
                    }
                    g.translate(5, 0);
                    setFontSize(0);
                    drawText(g, title, 88, 95, Graphics.TOP | Graphics.HCENTER, 0);
                    setFontSize(1);
                    // Help text starts one text line below its title and can use the rest of the
                    // screen down to the soft keys.
                    drawWrappedLines(g, 88, 100 + lineHeight, Graphics.TOP | Graphics.HCENTER, 1, 0, (220 - (110 + lineHeight + 3)));
                    g.translate(-5, 0);
                    if (language == 0) {
                        drawSoftKeys(g, null, "回上頁");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "回");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                }
                // Each clip limits the draw to half the arrow image's width, so one image supplies
                // both the more-above and more-below marks.
                if (scrollOffset > 0) {
                    g.setClip(88 - 5 - arrowImage.getWidth() / 2, 220 - arrowImage.getHeight(), arrowImage.getWidth() / 2, arrowImage.getHeight());
                    g.drawImage(arrowImage, 88 - 5, 220 - arrowImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
                }
                if ((scrollOffset + visibleLines) < lineCount) {
                    g.setClip(88 + 5, 220 - arrowImage.getHeight(), arrowImage.getWidth() / 2, arrowImage.getHeight());
                    g.drawImage(arrowImage, 88 + 5, 220 - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // The clip is reset to the full screen so that later frames are not cut.
                g.setClip(0, 0, 176, 220);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (language == 2) {
                    g.drawImage(titleImage, 88, 5, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(titleImage, 88, 30, Graphics.TOP | Graphics.HCENTER);
                }
                // Menu states 0 to 5 share one layout, with drawMenu handling the per-state
                // headings.
                drawMenu(g);
                break;
            case 6:
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenu(g);
                // Only entries with a score above 0 are listed, so the default zero entries stay
                // hidden.
                if (showHighScores) {
                    setFontSize(1);
                    for (int i = 0; i < 5; i++) {
                        if (highScores[i] > 0) {
                            // Names are right-aligned at x 78 and scores left-aligned at x 118, so
                            // the two columns meet at a 40 px gap.
                            drawText(g, "" + highScoreNames[i], 78, 65 + 3 * lineHeight - 9 + i * (lineHeight + 3), Graphics.TOP | Graphics.RIGHT, 1); //RIGHT
                            drawText(g, "" + highScores[i], 118, 65 + 3 * lineHeight - 9 + i * (lineHeight + 3), Graphics.TOP | Graphics.LEFT, 1); //LEFT
                        }
                    }
                } else if (showCombos) {
                    drawComboScores(g);
                }
                if (language == 0) {
                    drawSoftKeys(g, "選擇", "回上頁");
                } else if (language == 1) {
                    drawSoftKeys(g, "选择", "回");
                } else {
                    drawSoftKeys(g, "SELECT", "BACK");
                }
                break;
            case 12:
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                setFontSize(0);
                if (language == 0) {
                    drawText(g, "選擇繼續並輸入你的名字 ", 88, 110 - 3 * lineHeight, Graphics.TOP | Graphics.HCENTER, 0);
                } else if (language == 1) {
                    drawText(g, "选择继续并输入你的名字 ", 88, 110 - 3 * lineHeight, Graphics.TOP | Graphics.HCENTER, 0);
                } else {
                    drawText(g, "ENTER NAME ", 88, 110 - 3 * lineHeight, Graphics.TOP | Graphics.HCENTER, 0);
                }
                setFontSize(1);
                // playerName is always six characters, with trailing spaces, so the centred text
                // does not shift as letters are added.
                drawText(g, new String(playerName), 88, 110 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER, 1);
                // The underscore moves 3 px right for each character entered.
                drawText(g, "_", 88 + nameLength * 3, 110 - lineHeight / 2 + 3, Graphics.TOP | Graphics.HCENTER, 1);
                g.setClip(0, 0, 176, 220);
                // Soft keys appear only after a character exists, matching the rule that the right
                // soft key needs nameLength above 0.
                if (nameLength > 0) {
                    if (language == 0) {
                        drawSoftKeys(g, "清除", "下一頁");
                    } else if (language == 1) {
                        drawSoftKeys(g, "清除", "下一页");
                    } else {
                        drawSoftKeys(g, "CLEAR", "NEXT");
                    }
                }
                break;
            case 20:
            case 21:
                g.drawImage(backgroundImage, 0, 0, 0);
                // The combo counter is shown only during play and from a combo of 5; for example,
                // 12 is drawn in 0xAAAAAA and 45 in 0x00FF00.
                if (gameState != 21 && board.getCombo() >= 5) {
                    int comboColor;
                    if (board.getCombo() < 10) {
                        comboColor = 0x888888;
                    } else if (board.getCombo() < 20) {
                        comboColor = 0xAAAAAA;
                    } else if (board.getCombo() < 30) {
                        comboColor = 0xFFFFFF;
                    } else if (board.getCombo() < 40) {
                        comboColor = 0x55CC55;
                    } else {
                        comboColor = 0x00FF00;
                    }
                    // The previous font is saved and restored so that the large combo font does
                    // not leak into later drawString calls.
                    Font originalFont = g.getFont();
                    g.setColor(comboColor);
                    g.setFont(comboFont);
                    if (language == 0) {
                        g.drawString("組合: " + board.getCombo(), 30, 110, 0);
                    } else if (language == 1) {
                        g.drawString("组合: " + board.getCombo(), 30, 110, 0);
                    } else {
                        g.drawString("Combo: " + board.getCombo(), 30, 110, 0);
                    }
                    g.setFont(originalFont);
                    g.setColor(0xFFFFFF);
                }

                // Painting advances the sprite one frame per tick, so its animation rate follows
                // the 50 ms timer.
                snakeSprite.paint(g);
                snakeSprite.nextFrame();

                // The board is drawn only while playing; on the results screen the statistics take
                // its place.
                if (gameState != 21) {
                    board.draw(g);
                }
                layers.paint(g, 0, 0);
                // The results screen shows score over total, maximum combo and the count for each
                // hit grade, all read from the board.
                if (gameState == 21) {
                    if (language == 0) {
                        drawText(g, "分數: " + board.getScore(), 88, 79, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " 自 " + board.getTotal() + ".", 88, 94, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "最大連擊次數 :", 88, 105, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getMaxCombo(), 148, 105, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "完美  :", 85, 118, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getPerfects(), 148, 118, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "偉大的    :", 88, 132, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getGreats(), 148, 132, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "良好的     :", 85, 146, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getGoods(), 148, 146, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "奧凱     :", 88, 160, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getOkays(), 148, 160, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "錯過    :", 85, 174, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getMisses(), 148, 174, Graphics.TOP | Graphics.HCENTER, 1);

                    } else if (language == 1) {
                        drawText(g, "分数: " + board.getScore(), 88, 79, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " 自 " + board.getTotal() + ".", 88, 94, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "最大连击次数 :", 88, 105, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getMaxCombo(), 148, 105, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "完美  :", 85, 118, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getPerfects(), 148, 118, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "伟大的    :", 88, 132, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getGreats(), 148, 132, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "良好的     :", 85, 146, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getGoods(), 148, 146, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "奥凯     :", 88, 160, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getOkays(), 148, 160, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "错过    :", 85, 174, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getMisses(), 148, 174, Graphics.TOP | Graphics.HCENTER, 1);

                    } else {
                        drawText(g, "SCORE: " + board.getScore(), 88, 81, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " FROM " + board.getTotal() + ".", 88, 97, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "MAX COMBO :", 88, 109, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getMaxCombo(), 148, 109, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "PERFECTS  :", 85, 122, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getPerfects(), 148, 122, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "GREATS    :", 88, 135, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getGreats(), 148, 135, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "GOODS     :", 85, 148, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getGoods(), 148, 148, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "OKAYS     :", 88, 162, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getOkays(), 148, 162, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, "MISSES    :", 85, 175, Graphics.TOP | Graphics.HCENTER, 1);
                        drawText(g, " " + board.getMisses(), 148, 175, Graphics.TOP | Graphics.HCENTER, 1);
                    }
                    if (language == 0) {
                        drawSoftKeys(g, null, "繼續");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "继续");
                    } else {
                        drawSoftKeys(g, null, "CONTINUE");
                    }
                } else {
                    if (language == 0) {
                        drawSoftKeys(g, null, "頓");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "顿");
                    } else {
                        drawSoftKeys(g, null, "PAUSE");
                    }
                }
                break;
            case 50:
                // The expired screen keeps a black background with a single exit key, which the -7
                // handler turns into shutdown.
                if (language == 0) {
                    drawText(g, "遊戲已超過時間", 88, 110, Graphics.TOP | Graphics.HCENTER, 0);
                    drawSoftKeys(g, null, "退出");
                } else if (language == 1) {
                    drawText(g, "游戏已超过时间", 88, 110, Graphics.TOP | Graphics.HCENTER, 0);
                    drawSoftKeys(g, null, "退出");
                } else {
                    drawText(g, "GAME EXPIRED", 88, 110, Graphics.TOP | Graphics.HCENTER, 0);
                    drawSoftKeys(g, null, "EXIT");
                }
                break;
        }
    }

    /**
     * Runs on the event thread and only records the key; all handling happens in the next run,
     * keeping state changes on the timer thread.
     */
    protected final void keyPressed(int keyCode) {
        keyPending = true;
        pendingKey = keyCode;
    }

    /**
     * Multi-tap name entry acts on key release, while run handles the same key's press, so one
     * digit press updates both nameChars and playerName.
     */
    protected final void keyReleased(int keyCode) {
        if (gameState == 20 || !nameEntryActive) {
            return;
        }
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // A repeat counts only if it is the same digit, the previous press was less than
            // keyTimeoutMs (1000 ms) ago, and there is already a character to replace. Otherwise
            // the press falls through and starts a new slot, but only while nameLength is below
            // maxNameLength (6). Key 1 has no group to cycle, so each press adds a dash.
            if (keyCode > KEY_NUM1 && (lastDigit == keyCode) && (keyDeadlineTime > System.currentTimeMillis()) && nameLength > 0) {
                // A repeat replaces the last character: the length is stepped back and the new
                // letter is written into the same slot.
                nameLength--;
                repeatCount++;
                keyDeadlineTime = System.currentTimeMillis() + keyTimeoutMs;
                lastDigit = keyCode;
                switch (keyCode) {
                    case KEY_NUM7:
                        if (repeatCount < 4) {
                            // KEY_NUM7 is 55, so 55+15+10 gives 80 ('P'); repeats 1 to 3 give 'Q',
                            // 'R' and 'S'.
                            playerName[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2) + repeatCount);
                            nameLength++;
                        } else if (repeatCount == 4) {
                            // After the last letter the digit itself is offered, for example '7';
                            // the next repeat goes back to the first letter.
                            playerName[nameLength] = (char) keyCode;
                            nameLength++;
                        } else {
                            repeatCount = 0;
                            playerName[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                            nameLength++;
                        }
                        return;
                    case KEY_NUM8:
                        if (repeatCount < 3) {
                            // Key 8 cycles 'T', 'U', 'V', then '8', then back to 'T'.
                            playerName[nameLength] = (char) (84 + repeatCount);
                            nameLength++;
                        } else if (repeatCount == 3) {
                            playerName[nameLength] = (char) keyCode;
                            nameLength++;
                        } else {
                            repeatCount = 0;
                            playerName[nameLength] = 'T';
                            nameLength++;
                        }
                        return;
                    case KEY_NUM9:
                        if (repeatCount < 4) {
                            // Key 9 cycles 'W', 'X', 'Y', 'Z', then '9', then back to 'W'.
                            playerName[nameLength] = (char) (87 + repeatCount);
                            nameLength++;
                        } else if (repeatCount == 4) {
                            playerName[nameLength] = (char) keyCode;
                            nameLength++;
                        } else {
                            repeatCount = 0;
                            playerName[nameLength] = 'W';
                            nameLength++;
                        }
                        return;
                    default:
                        // Keys 2 to 6 have three letters; for example, key 3 (51) gives 51+15+2 =
                        // 68 ('D'), then 'E', 'F', '3', and 'D' again.
                        if (repeatCount < 3) {
                            playerName[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2) + repeatCount);
                            nameLength++;
                        } else if (repeatCount == 3) {
                            playerName[nameLength] = (char) keyCode;
                            nameLength++;
                        } else {
                            repeatCount = 0;
                            playerName[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                            nameLength++;
                        }
                        return;
                }
            } else if (nameLength < maxNameLength) {    // If invalid or new key, write first char and set count
                // Reached only below six characters, so a fresh press at six is dropped, though a
                // quick repeat can still cycle the last letter.
                repeatCount = 0;
                keyDeadlineTime = System.currentTimeMillis() + keyTimeoutMs;
                lastDigit = keyCode;
                switch (keyCode) {
                    case KEY_NUM8:
                        // Written directly because key 7 holds four letters, so the three-per-key
                        // formula would give 'S' for key 8.
                        playerName[nameLength] = 'T';  // 'T' is below key 8
                        nameLength++;
                        return;
                    case KEY_NUM9:
                        playerName[nameLength] = 'W';  // 'W' is below key 9
                        nameLength++;
                        return;
                    case KEY_NUM1:
                        playerName[nameLength] = '-';  // dash is below key 1
                        nameLength++;
                        return;
                    default:
                        // The first letter of keys 2 to 7 comes from this formula: key 2 (50)
                        // gives 65 ('A') and key 7 gives 'P'.
                        playerName[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                        nameLength++;
                        return;
                }
            }
        } else if (keyCode == -8 || keyCode == -6) { // clear key or left soft key
            // Backspace- go back to previous letter slot
            if (nameLength > 0) {
                // Expiring the deadline as well means the next digit starts a new slot instead of
                // being treated as a repeat.
                nameLength--;
                playerName[nameLength] = ' ';
                keyDeadlineTime = System.currentTimeMillis(); // Reset timeout
                return;
            }
        } else if (keyCode == -4) {
            // Advance to next letter
            keyDeadlineTime = System.currentTimeMillis();
            // Typing a double letter such as "AA" works by pressing 2, this key, and 2 again.
            return;
        } else if (keyCode == 8 && nameLength >= 1) {
            // Ends name entry; keyReleased then returns at once until a later results screen sets
            // nameEntryActive again.
            nameEntryActive = false;
        }
    }

    /**
     * Re-laying the pause menu on return also resets its highlight to the first row.
     */
    protected final void showNotify() {
        if (gameState == 1) {
            updateMenuLayout();
        }
    }

    /**
     * When the canvas is hidden, play drops to the pause menu, and other screens switch to the
     * resume prompt after saving their state.
     */
    protected final void hideNotify() {
        stopSound();
        if (gameState == 20) {
            gameState = 1;
            updateMenuLayout();
        } else if (gameState != 30 && gameState != 1) {
            previousState = gameState;
            gameState = 30;
        }
    }

    /**
     * On a load failure titleImage stays null, because it was cleared before the attempt.
     */
    private void loadTitleImage() {
        titleImage = null;
        try {
            if (language == 0) {
                titleImage = Image.createImage("/title_t.png"); // language title
            } else if (language == 1) {
                titleImage = Image.createImage("/title_s.png");
            } else {
                titleImage = Image.createImage("/title_e.png");
            }
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage());
        }
    }

    /**
     * Only state 1 loads anything; the null checks keep a second call from creating the shared
     * images again, while the splash frame is always reloaded.
     */
    private void loadImages(int state) {
        try {
            switch (state) {
                case 1:
                    splashFrames[0] = Image.createImage("/rz2.png");
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/BackGround.png");
                    }
                    if (menuBackground == null) {
                        menuBackground = Image.createImage("/mbg.png");
                    }
                    if (titleImage == null) {
                        loadTitleImage();
                    }
                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/arrows.png");
                    }
                    if (cursorSprite == null) {
                        cursorSprite = new Sprite(Image.createImage("/splash.png"), 16, 12);
                    }
                    // The fonts are created here, so setFontSize and drawText depend on this
                    // having run first.
                    defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    break;
            }
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage() + " in state " + state);
        }
    }

    /**
     * Drops the splash frame after the splash ends; System.gc is requested for every state value.
     */
    private void unloadImages(int state) {
        try {
            switch (state) {
                case 1:
                    splashFrames[0] = null;
                    break;
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage() + " in state " + state);
        }
    }

    /**
     * Select key handling; its effect depends on gameState and, in the menus, on the highlighted
     * row.
     */
    private void handleSelect() {
        if (gameState == 30) {
            // Returns to whatever screen was showing when the canvas was hidden.
            gameState = previousState;
        } else if (gameState == 0) {
            // Main menu rows by index: 0 play, 1 level list, 2 scores, 3 sound list, 4 help, 5
            // exit confirm; 8 opens the language list.
            switch (selectedItem) {
                // A new game swaps the music and resets and starts the board before entering play,
                // so the first play tick sees fresh counts.
                case 0: switchToGameMusic();
                    loadImages(2);
                    resetBoard();
                    board.start();
                    gameState = 20;
                    break;
                case 8:
                    // updateMenuLayout resets selectedItem to 0, so the preselection must come
                    // after it, as it does here.
                    gameState = 3;
                    updateMenuLayout();
                    returnFlag = 0;
                    selectedItem = language;
                    if (selectedItem == 1) {
                        selectedItem = languageIndex;
                    }
                    break;
                case 3:
                    // The sound list opens with the current setting highlighted.
                    gameState = 2;
                    updateMenuLayout();
                    returnFlag = 0;
                    selectedItem = soundOn;
                    if (selectedItem == 1) {
                        selectedItem = musicVolume;
                        // Jump directly to Volume if Low
                    }
                    break;
                case 2: returnFlag = 0;
                    gameState = 6;
                    updateMenuLayout();
                    break;
                case 1:
                    // The level list opens on the current level, for example row 2 for level 3.
                    gameState = 5;
                    updateMenuLayout();
                    selectedItem = level - 1;
                    break;
                // Help text is wrapped to 166 px, which fits the 176 px screen after the 5 px
                // shift used when drawing.
                case 4: lineCount = wrapText(introTexts[language], 166, 1);
                    scrollOffset = 0;
                    gameState = 10;
                    break;
                case 5: lineCount = wrapText(exitConfirmTexts[language], 166, 1);
                    scrollOffset = 0;
                    gameState = 23;
                    break;
            }

        } else if (gameState == 1) {
            switch (selectedItem) {
                // Resume returns straight to play; the board keeps its state.
                case 0: gameState = 20;
                    break;
                // returnFlag 1 makes the sound list's back key return to this pause menu.
                case 1: returnFlag = 1;
                    gameState = 2;
                    updateMenuLayout();
                    selectedItem = soundOn;
                    if (selectedItem == 1) {
                        selectedItem = musicVolume;
                    }
                    break;
                // Quit asks for confirmation first, using the wrapped text screen with yes and no
                // keys.
                case 2: lineCount = wrapText(quitConfirmTexts[language], 166, 1);
                    scrollOffset = 0;
                    gameState = 22;
                    break;
            }
        } else if (gameState == 4) {
        } else if (gameState == 22) { // quitcfm yes selection
            // Confirming quit abandons the game and returns to the main menu.
            gameState = 0;
            updateMenuLayout();
        } else if (gameState == 23) { // exitcfm yes selection
            // Confirming exit ends the loop; the next tick tears down the app.
            running = false;
        } else if (gameState == 6) {
            // Check which item is selected and toggle the corresponding view
            if (selectedItem == 0) {
                // The two flags are exclusive, so paint draws at most one list below the menu.
                showHighScores = true;
                showCombos = false;
            } else if (selectedItem == 1) {
                showHighScores = false;
                showCombos = true;
            }
        }
    }

    /**
     * Sets the shared charWidth and lineHeight for font 0 (title) or 1 (text), measuring a Latin
     * or a CJK sample character to suit the language.
     */
    private void setFontSize(int fontSize) {
        if (fontSize == 0) {
            if (language == 2) {
                charWidth = titleFont.charWidth('B');
            } else {
                charWidth = titleFont.charWidth('回');
            }
            lineHeight = titleFont.getHeight();
        } else if (fontSize == 1) {
            lineHeight = textFont.getHeight();
            if (language == 2) {
                charWidth = textFont.charWidth('B');
            } else {
                charWidth = textFont.charWidth('回');
            }
        }
    }

    /**
     * Splits text into wrappedLines by the estimated width of line.length() * (charWidth + 1),
     * breaking after the last break character where it can; it returns the line count.
     */
    private int wrapText(String text, int maxWidth, int font) {
        setFontSize(1);
        String line = "";
        // A fresh array on each call, so lines from earlier text never show through.
        wrappedLines = new String[150];
        int lineIndex = 0, lastSpaceIndex = 0, lastSpaceCount = 0, charCount = 0, totalLen = text.length();
        for (int i = 0; i < totalLen; i++) {
            char c = text.charAt(i);
            charCount++;
            line = line + text.charAt(i);
            // With charWidth 5, each character counts 6 px, so a 166 px limit is reached when the
            // 28th character is added (168 px).
            int lineWidth = line.length() * (charWidth + 1);
            // The break character is kept at the end of its line; lastSpaceCount records how many
            // characters that line then holds.
            if (c == ' ' || c == '.' || c == '!' || c == '?' || c == ',' || c == '-' || c == '=') {
                lastSpaceIndex = i;
                lastSpaceCount = charCount;
            }
            // A '~' ends the current line without the '~'; a '~' at the very start of a line is
            // simply dropped, so no empty line appears.
            if (c == '~') {
                if (charCount != 1) {
                    if (line.length() > 0) {
                        wrappedLines[lineIndex] = line.substring(0, line.length() - 1); // Exclude '~'
                    } else {
                        wrappedLines[lineIndex] = "";
                    }
                    lineIndex++;
                }
                line = "";
                charCount = 0;
                lastSpaceCount = 0;
            }
            // The check runs when the line is too wide, or at the last character so that the
            // remainder is stored.
            if (lineWidth >= maxWidth || i >= totalLen - 1) {
                if (lastSpaceCount > 0) {
                    if (lineWidth < maxWidth) {
                        // At the end of the text with room to spare, the whole line is kept and
                        // the count, including this line, is returned.
                        wrappedLines[lineIndex] = line.substring(0, line.length());
                        return lineIndex + 1;
                    }
                    // The line is cut just after its last break character, and the loop restarts
                    // from the character after it.
                    wrappedLines[lineIndex] = line.substring(0, lastSpaceCount);
                    i = lastSpaceIndex; // Step back to the last break character
                    lineIndex++;
                    line = "";
                    charCount = 0;
                    lastSpaceCount = 0;
                } else {
                    if (lineWidth < maxWidth) {
                        wrappedLines[lineIndex] = line.substring(0, line.length());
                        return lineIndex + 1;
                    }
                    if (line.length() > 0) {
                        // With no break character, the word is split and the overflowing character
                        // moves to the next line.
                        wrappedLines[lineIndex] = line.substring(0, line.length() - 1); // Drop the overflowing character
                    } else {
                        wrappedLines[lineIndex] = "";
                    }
                    i--; // Re-read this character on the next line
                    lineIndex++;
                    line = "";
                    charCount = 0;
                    lastSpaceCount = 0;
                }
            }
        }
        return lineIndex;
    }

    /**
     * Draws visible lines starting at scrollOffset; wrapText must have run first, and scrollOffset
     * + visibleLines must stay within the 150 slots.
     */
    private void drawWrappedLines(Graphics g, int x, int startY, int anchor, int fontSize, int size, int maxHeight) {
        setFontSize(1); // Necessary for charWidth, lineHeight
        g.setFont(textFont);
        int lineSpacing = lineHeight + 2;
        // For example, lineHeight 13 gives a spacing of 15, so a 119 px box shows 7 lines.
        visibleLines = maxHeight / lineSpacing;
        for (int i = scrollOffset; i < scrollOffset + visibleLines; i++) {
            if (wrappedLines[i] != null) {
                drawText(g, wrappedLines[i], 88, startY + (i - scrollOffset) * lineSpacing, Graphics.TOP | Graphics.HCENTER, 1);
            }
        }
    }

    /**
     * Sets font, metrics and colour on each call, so callers need no setup; font 1 gets a black
     * outline.
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor, int fontSize) {
        setFontSize(fontSize);
        if (fontSize == 0) {
            g.setFont(titleFont);
            g.setColor(0xE17EAA);
        } else {
            g.setFont(textFont);
            g.setColor(0xFBDADA);
        }
        // Drawing the text four times at diagonal one-pixel offsets in black outlines it before
        // the light fill is drawn on top.
        if (fontSize == 1) {
            g.setColor(0x000000);
            g.drawString(text, x - 1, y - 1, anchor);
            g.drawString(text, x - 1, y + 1, anchor);
            g.drawString(text, x + 1, y - 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
            g.setColor(0xDEECBB);
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Recomputes itemCount and menuTop for the current state and clears the highlight; gameState
     * must be 0 to 6 because it indexes the menu tables.
     */
    private void updateMenuLayout() {
        if (language == 0) {
            itemCount = menuTextsTraditional[gameState].length;
        } else if (language == 1) {
            itemCount = menuTextsSimplified[gameState].length;
        } else {
            itemCount = menuTextsEnglish[gameState].length;
        }
        setFontSize(1);
        // Centres the list on y 110; for example, 6 items with lineHeight 13 give menuTop 110 -
        // 65/2 = 78.
        int totalHeight = (itemCount - 1) * lineHeight;
        menuTop = 110 - totalHeight / 2;
        selectedItem = 0;
    }

    private void drawSoftKeys(Graphics g, String leftText, String rightText) {
        setFontSize(1);
        g.setFont(textFont);
        if (leftText != null) {
            leftX = 2;
            drawText(g, leftText, leftX, softKeyY + 2, Graphics.TOP | Graphics.LEFT, 1);
        }
        if (rightText != null) {
            // The right label is aligned to the edge by its estimated width: "BACK" at charWidth 7
            // starts at x 176 - 28 - 2 = 146.
            rightX = 176 - rightText.length() * charWidth - 2;
            drawText(g, rightText, rightX, softKeyY + 2, Graphics.TOP | Graphics.LEFT, 1);
        }
        // Leaves title-font metrics in place, so any code after this that uses lineHeight sees the
        // title height.
        setFontSize(0);
    }

    /**
     * Draws the current menu list with its highlight cursor and soft keys; states 2, 3, 5 and 6
     * also draw a heading first.
     */
    private void drawMenu(Graphics g) {
        int tempMenuTop = menuTop;
        setFontSize(0);
        // The sound and language lists move down by the heading height plus 5 px, and the saved
        // value is restored at the end so that the shift does not grow on every frame.
        if (gameState == 2) {
            drawText(g, (new String[]{"聲音", "声音", "SOUNDS"}[language]), 88, menuTop + 11, Graphics.TOP | Graphics.HCENTER, 0);
            tempMenuTop = menuTop;
            menuTop = menuTop + lineHeight + 5;
            setFontSize(1);
        }
        if (gameState == 3) {
            drawText(g, (new String[]{"語言", "語言", "LANGUAGE"}[language]), 88, menuTop, Graphics.TOP | Graphics.HCENTER, 0);
            tempMenuTop = menuTop;
            menuTop = menuTop + lineHeight + 5;
            setFontSize(1);
        }
        if (gameState == 5) {
            drawText(g, (new String[]{"選擇", "选择", "GAME OPTIONS"}[language]), 88, menuTop, Graphics.TOP | Graphics.HCENTER, 0);
            setFontSize(1);
        }
        // The score screen puts its heading two lines above menuTop and its rows from 11 -
        // 2*lineHeight + menuTop.
        if (gameState == 6) {
            drawText(g, (new String[]{"分數", "分数", "HIGH SCORE"}[language]), 88, menuTop - 2 * lineHeight - 10, Graphics.TOP | Graphics.HCENTER, 0);
            if (showHighScores) {
                if (language == 0) {
                    drawText(g, menuTextsTraditional[gameState][0], 88, 11 - 2 * lineHeight + menuTop, Graphics.TOP | Graphics.HCENTER, 1);
                } else if (language == 1) {
                    drawText(g, menuTextsSimplified[gameState][0], 88, 11 - 2 * lineHeight + menuTop, Graphics.TOP | Graphics.HCENTER, 1);
                } else {
                    drawText(g, menuTextsEnglish[gameState][0], 88, 11 - 2 * lineHeight + menuTop, Graphics.TOP | Graphics.HCENTER, 1);
                }
            }
            for (int i = 0; i < itemCount; i++) {
                // While a list is shown, row labels are replaced by the list and the cursor is
                // painted where it was last placed.
                if (showHighScores) {
                    if (i == selectedItem) {
                        cursorSprite.paint(g);
                    }
                } else {
                    if (i == selectedItem) {
                        if (language == 0) {
                            cursorSprite.setPosition(88 - menuTextsTraditional[gameState][i].length() * charWidth / 2 - 15, 11 - 2 * lineHeight + menuTop + i * (lineHeight + 3) - 5);
                        } else if (language == 1) {
                            cursorSprite.setPosition(88 - menuTextsSimplified[gameState][i].length() * charWidth / 2 - 15, 11 - 2 * lineHeight + menuTop + i * (lineHeight + 3) - 5);
                        } else {
                            cursorSprite.setPosition(88 - menuTextsEnglish[gameState][i].length() * charWidth / 2 - 15 - 7, 11 - 2 * lineHeight + menuTop + i * (lineHeight + 3) + 5);
                        }
                        cursorSprite.paint(g);
                        if (language == 0) {
                            drawText(g, menuTextsTraditional[gameState][i], 88, 11 - 2 * lineHeight + menuTop + i * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER, 1);
                        } else if (language == 1) {
                            drawText(g, menuTextsSimplified[gameState][i], 88, 11 - 2 * lineHeight + menuTop + i * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER, 1);
                        } else {
                            drawText(g, menuTextsEnglish[gameState][i], 88, 11 - 2 * lineHeight + menuTop + i * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER, 1);
                        }
                    } else {
                        if (language == 0) {
                            drawText(g, menuTextsTraditional[gameState][i], 88, 11 - 2 * lineHeight + menuTop + i * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER, 1);
                        } else if (language == 1) {
                            drawText(g, menuTextsSimplified[gameState][i], 88, 11 - 2 * lineHeight + menuTop + i * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER, 1);
                        } else {
                            drawText(g, menuTextsEnglish[gameState][i], 88, 11 - 2 * lineHeight + menuTop + i * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER, 1);
                        }
                    }
                }
            }
        } else {
            // Item i sits at menuTop + (i+1)*(lineHeight+3), one row below menuTop, leaving the
            // first row for headings.
            for (int i = 0; i < itemCount; i++) {
                if (i == selectedItem) {
                    if (language == 0) {
                        // The cursor is placed 15 px left of the estimated text start, which is
                        // half the text width left of centre x 88.
                        cursorSprite.setPosition(88 - menuTextsTraditional[gameState][i].length() * charWidth / 2 - 15, menuTop + (i + 1) * (lineHeight + 3) - 5);
                    } else if (language == 1) {
                        cursorSprite.setPosition(88 - menuTextsSimplified[gameState][i].length() * charWidth / 2 - 15, menuTop + (i + 1) * (lineHeight + 3) - 5);
                    } else {
                        cursorSprite.setPosition(88 - menuTextsEnglish[gameState][i].length() * charWidth / 2 - 15 - 7, menuTop + (i + 1) * (lineHeight + 3) + 5);
                    }
                    cursorSprite.paint(g);
                }
                if (language == 0) {
                    drawText(g, menuTextsTraditional[gameState][i], 88, menuTop + (i + 1) * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER, 1);
                } else if (language == 1) {
                    drawText(g, menuTextsSimplified[gameState][i], 88, menuTop + (i + 1) * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER, 1);
                } else {
                    drawText(g, menuTextsEnglish[gameState][i], 88, menuTop + (i + 1) * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER, 1);
                }
            }
        }
        // The main and pause menus offer only select; the other lists offer a back key.
        if (gameState == 0 || gameState == 1) {
            if (language == 0) {
                drawSoftKeys(g, "選擇", null);
            } else if (language == 1) {
                drawSoftKeys(g, "选择", null);
            } else {
                drawSoftKeys(g, "SELECT", null);
            }
        } else if (gameState == 4) {
            if (language == 0) {
                drawSoftKeys(g, "選擇", "回上頁");
            } else if (language == 1) {
                drawSoftKeys(g, "选择", "回");
            } else {
                drawSoftKeys(g, "SELECT", "BACK");
            }
        } else {
            if (language == 0) {
                drawSoftKeys(g, null, "回上頁");
            } else if (language == 1) {
                drawSoftKeys(g, null, "回");
            } else {
                drawSoftKeys(g, null, "BACK");
            }
        }
        // Restores menuTop after the shift made for the sound and language headings.
        if (gameState == 2 || gameState == 3) {
            menuTop = tempMenuTop;
        }
    }

    /**
     * Fills names and scores from a store, or writes five default entries if the store is empty;
     * the store is closed before returning.
     */
    private void loadScores(String storeName, String[] names, int[] scores, RecordStore store) {
        try {
            if (store.getNumRecords() == 0) {
                saveScores(true, storeName, names, scores, store); // Empty store: write default entries
            } else {
                // Ordered through compare, so records come lowest score first.
                RecordEnumeration e = store.enumerateRecords(null, this, false);
                // Filling from index 4 down makes index 0 the highest; saveScores always writes
                // exactly five records, so i ends at 0.
                for (int i = 4; e.hasNextElement(); i--) {
                    byte[] rec = e.nextRecord();
                    ByteArrayInputStream bais = new ByteArrayInputStream(rec, 0, rec.length);
                    DataInputStream dais = new DataInputStream(bais);
                    scores[i] = dais.readInt();
                    names[i] = dais.readUTF();
                    dais.close();
                }
                e.destroy();
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
    }

    /**
     * Writes the five entries as an int followed by a UTF name; with initial set it first resets
     * them to "XXX" and 0.
     */
    private static void saveScores(boolean initial, String storeName, String[] names, int[] scores, RecordStore store) {
        try {
            if (!initial) {
                // Recreate the store so the records are rewritten from scratch
                RecordStore.deleteRecordStore(storeName);
                // The reopened store exists only in this local parameter, so callers reopen the
                // store by name to read it again.
                store = RecordStore.openRecordStore(storeName, true);
            }
            for (int i = 0; i < 5; i++) {
                if (initial) {
                    names[i] = "XXX";
                    scores[i] = 0;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(scores[i]);
                dos.writeUTF(names[i]);
                dos.close();
                byte b[] = baos.toByteArray();
                store.addRecord(b, 0, b.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store Writing exception " + e);
        }
    }

    /**
     * Compares with the lowest kept entry, and ties qualify; with the default zeros, any score
     * qualifies.
     */
    private boolean qualifiesHighScore(int score) {
        if (score >= highScores[4]) {
            return true;
        }
        return false;
    }

    /**
     * A combo of 0 never qualifies, even when all kept combos are 0.
     */
    private boolean qualifiesCombo(int combo) {
        if (combo == 0) {
            return false;
        }
        if (combo >= comboCounts[4]) {
            return true;
        }
        return false;
    }

    private void saveHighScore(int score) {
        // The new entry replaces the lowest slot, and reloading puts it in order: [90,70,50,30,10]
        // plus 40 becomes [90,70,50,40,30].
        highScores[4] = score;
        highScoreNames[4] = new String(playerName);
        try {
            saveScores(false, "HighScoreSnake", highScoreNames, highScores, highScoreStore);
            // Reopened because saveScores closed its own handle and loadScores needs an open
            // store.
            highScoreStore = RecordStore.openRecordStore("HighScoreSnake", true);
            loadScores("HighScoreSnake", highScoreNames, highScores, highScoreStore);
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    private void saveCombo(int combo) {
        comboCounts[4] = combo;
        comboNames[4] = new String(playerName);
        try {
            saveScores(false, "HighCombosSnake", comboNames, comboCounts, comboStore);
            comboStore = RecordStore.openRecordStore("HighCombosSnake", true);
            loadScores("HighCombosSnake", comboNames, comboCounts, comboStore);
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    /**
     * Lists only non-zero combos; anchor 0 is treated by MIDP as TOP|LEFT.
     */
    private void drawComboScores(Graphics g) {
        setFontSize(1);
        for (int i = 0; i < 5; i++) {
            if (comboCounts[i] > 0) {
                drawText(g, "" + comboNames[i], 58, 65 + 4 * lineHeight + i * (lineHeight + 3), 0, 1);
                drawText(g, "" + comboCounts[i], 118, 65 + 4 * lineHeight + i * (lineHeight + 3), 0, 1);
            }
        }
    }

    /**
     * Orders records by their leading int in ascending order; if either read fails, both scores
     * are taken as 0 and the records compare as equivalent.
     */
    public final int compare(byte[] rec1, byte[] rec2) {
        ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
        DataInputStream dais1 = new DataInputStream(bais1);
        ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
        DataInputStream dais2 = new DataInputStream(bais2);
        int score1 = 0;
        int score2 = 0;
        try {
            score1 = dais1.readInt();
            score2 = dais2.readInt();
        } catch (EOFException eofe) {
            System.out.println(eofe);
            eofe.printStackTrace();
        } catch (IOException ioe) {
            System.out.println(ioe);
            ioe.printStackTrace();
        }
        if (score1 == score2) {
            return EQUIVALENT;
        }
        if (score1 < score2) {
            return PRECEDES;
        }
        return FOLLOWS;
    }

    /**
     * Loads one MIDI player from the first file, realized and prefetched so that the first start
     * is quick, and applies the default volume level of 30.
     */
    private void loadSound() {
        try {
            players = new Player[1];
            for (int i = 0; i < 1; i++) {
                InputStream is = getClass().getResourceAsStream(musicFiles[i]);
                players[i] = Manager.createPlayer(is, "audio/midi");
                players[i].realize();
                players[i].prefetch();
            }
            playingTrack = -1;
            musicVolume = 1; //defaults
            setVolume(0);
        } catch (Exception e) {
            System.out.println(" Exception at loading sound " + e.getMessage());
        }
    }

    /**
     * Replaces player 0 with one for the second file; the new player needs its volume set again,
     * and run starts it on a later tick because it is not STARTED.
     */
    private void switchToGameMusic() {
        try {
            players[0].stop();
            players[0].close();
            InputStream is = getClass().getResourceAsStream(musicFiles[1]);
            players[0] = Manager.createPlayer(is, "audio/midi");
            players[0].realize();
            players[0].prefetch();
            setVolume(0);
        } catch (Exception e) {
            System.out.println(" Exception in reinitialising sounds " + e.getMessage());
        }
    }

    /**
     * Sets a VolumeControl level of musicVolume * 30, so levels 1 to 3 give 30, 60 and 90; with
     * musicVolume 0 the player keeps its last level.
     */
    private void setVolume(int track) {
        if (musicVolume != 0) {
            volumeControl = (VolumeControl) players[0].getControl("VolumeControl");
            volumeControl.setLevel(musicVolume * 30);
        }
    }

    private void stopSound() {
        try {
            if (playingTrack != -1) {
                // Stopping is skipped on a closed player.
                if (players[playingTrack].getState() != Player.CLOSED) {
                    players[playingTrack].stop();
                }
            }
        } catch (Exception e) {
            System.out.println(" Stop sound exception " + e.getMessage());
        }
    }

    /**
     * Builds the play objects once: layers is created before the Stage gets this canvas, so
     * getLayers returns a value from then on.
     */
    private void initGame() {
        try {
            layers = new LayerManager();
            board = new Stage(this);
            configureBoard(level);
            board.init();
            snakeSprite = new Sprite(Image.createImage("/char1.png"), 48, 78);
            snakeSprite.setPosition(103, 115);
            frameCount = 0;
            comboFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
            resetBoard();
        } catch (Exception ex) {
            System.err.println(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Reapplies the level settings and clears the key masks, so no press carries over from the
     * menu into the first play tick.
     */
    private void resetBoard() {
        configureBoard(level);
        board.reset();
        prevKeyStates = 0x00;
        keyStates = getKeyStates();
    }

    /**
     * Level 1 to 5 gives speed 3 to 7 and a spawn delay of 12 - 2*level, from 10 down to 2.
     */
    private void configureBoard(int level) {
        // Set up new game as per parameters
        board.setLimit(100);
        board.setSpeed(level + 2);
        board.setSpawnDelay(12 - (level << 1));
    }

    /**
     * Keeps the seed to 24 bits through the mask, so the unsigned shift yields 0 to 65535 before
     * the modulo.
     */
    public static int nextRandom(int k) {
        // Returns a pseudo-random integer between 0 and 5.
        randomSeed = (randomSeed * 0xdeece66d + 0xb) & ((1 << 24) - 1);
        return (randomSeed >>> 8) % 6;
    }

    public final LayerManager getLayers() {
        return layers;
    }

    /**
     * True only on the tick a key goes down: a key held across two ticks returns false on the
     * second.
     */
    public final boolean isKeyPressed(int keyMask) {
        if ((keyStates & keyMask) != 0 && (prevKeyStates & keyMask) == 0) {
            return true;
        }    // Debounce, must not be held!
        return false;
    }
    /**
     * Shared by all instances, seeded from the clock in the constructor and advanced on each
     * nextRandom call.
     */
    private static int randomSeed;
}
