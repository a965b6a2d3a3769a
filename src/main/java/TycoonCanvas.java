/*
 * Runs a three-player property board game. A thread in run() steps the current state's logic and
 * repaints about every 75 ms; keyPressed and onMenuSelect change state on keys and menu choices;
 * paint draws what the static state byte selects. Screens that need assets go through beginLoad,
 * which parks the loop in state 2 until enterState finishes loading and sets loadComplete, then
 * jumps to loadTarget. A turn runs from the dice animation through tile-by-tile walking and tile
 * resolution to an optional timed message and advanceTurn. Sprites are parsed from packed binary
 * files into a static cache and drawn part by part with DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TycoonCanvas extends FullCanvas implements Runnable {
    /**
     * Two help pages. Main-menu options 2 and 3 pick entries 0 and 1, which onMenuSelect
     * word-wraps to the screen width before showing them.
     */
    private String[] helpTexts = {
        "方向键/数字键2468：\n移动光标\n中心键/数字键5：\n购买或出售对应位置的房屋\n",
        "\n\n示例工作室出品\n客服电话\n000-00000000\n客服Email\nsupport@mail.example\n\n\n"
    };
    /**
     * Current screen or mode; run(), keyPressed and paint each switch on it, and -1 ends the run
     * loop. Values used: 1 logos, 2 loading, 3 sound prompt, 4 title, 5 help text, 6 system menu,
     * 7 paused, 9 board, 10 map choice, 11 main menu, 12 character choice, 13 loss screen, 14 win
     * screen, 15 buy prompt, 16 upgrade prompt, 17 message, 18 bank menu, 19 bank amount entry, 20
     * shop, 21 card menu, 22 card target, 23 intro animation.
     */
    private static byte state;
    /**
     * State to return to when the system menu closes. openSystemMenu and the help screen store it,
     * and closeSystemMenu restores it and then sets it to -1.
     */
    private static byte previousState;
    /**
     * State saved by pauseGame. The right soft key (-7) in state 7 restores it, and music restarts
     * unless the saved state was the system menu, which had already stopped the music.
     */
    private static byte pausedState;
    /**
     * State that run() moves to when a load started by beginLoad completes, so callers must set it
     * before calling beginLoad.
     */
    static byte loadTarget;
    /**
     * State restored when a message is dismissed or times out; restoreFromMessage sets it to -1
     * afterwards.
     */
    private static byte messageReturnState;
    /**
     * Small plain system font. paint sets it on every frame, and the help-text wrapping measures
     * line widths with it.
     */
    static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * True from beginLoad until run() sees loadComplete. While it is set, keyPressed drops every
     * key except the one that resumes from pause.
     */
    private boolean loading;
    /**
     * Cleared by beginLoad and set at the end of enterState; run() polls it while in state 2.
     */
    private static boolean loadComplete;
    private Thread gameThread;
    /**
     * Target frame length in milliseconds. run() sleeps whatever part of it the frame's work left
     * over.
     */
    private static int frameDelay;
    /**
     * The constructor sets these to 240 and 320. Layout and clip resets use these fields, not the
     * size the canvas reports.
     */
    public static int screenWidth;
    public static int screenHeight;
    private Random random = new Random();
    private MidiPlayer music;
    /**
     * Each TextMenu is built when its screen opens and is often set to null when the screen
     * closes. onMenuSelect compares the source against these fields by identity to tell which menu
     * reported a choice.
     */
    private TextMenu mainMenu;
    private TextMenu actionMenu;
    private TextMenu playerMenu;
    private TextMenu mapMenu;
    private TextMenu systemMenu;
    private TextMenu textMenu;
    private TextMenu buyMenu;
    private TextMenu upgradeMenu;
    private TextMenu bankMenu;
    private TextMenu shopMenu;
    private TextMenu cardMenu;
    private TextMenu targetMenu;
    // images
    private Image[] logoImages;
    private Image soundImage;
    private Image selectImage;
    private Image[] introImages;
    private Image mainBackground;
    private Image mainForeground;
    private Image mainMenuText;
    private Image mainMenuForeground;
    private Image mainMenuSound;
    private Image selectBackground;
    private Image selectPlayerBackground;
    private Image pressKeyImage;
    private Image selectPlayerForeground;
    private Image selectMapBackground;
    private Image selectMapForeground;
    private Image uiBackgroundUp;
    private Image uiForegroundUp;
    private Image uiPointer;
    private Image uiBackgroundDown;
    private Image loadingImage;
    private Image mapPointer;
    private Image playerPointer;
    private Image gameWinImage;
    private Image shopBackground;
    private Image[] goodsImages;
    private Image cardMenuBackground;
    private Image moneyDigits;
    private Image bankMenuBackground;
    private Image bankBackground;
    private Image bankPointer;
    private Image yesNoBackground;
    private Image yesNoPointer;
    private Image gameOverImage;
    private Image helpImage;
    private Image systemMenuBackground;
    private Image systemPointer;
    private Image systemSoundImage;
    private Image pauseImage;
    /**
     * Frame counter for the title screen, incremented in paint. It drives the blinking prompt, and
     * a key only leaves the title once it has reached 8.
     */
    private int animTick;
    /**
     * Flag drawn by the sound icons. The sound prompt and the main-menu toggle set it true
     * together with music.stop() and false together with music.play().
     */
    static boolean soundOn;
    /**
     * Index 0–2 of the human's character. Comparing it with Sprite.layer tells the human's turn
     * from a computer turn, and only the human's keys reach the in-game menus.
     */
    private int selectedPlayer;  // 角色选择
    /**
     * Map index 0–2. It selects /Image/mapN.bin and the row of startPositions and startDirections
     * used when the board loads.
     */
    private int selectedMap;  // 地图选择
    /**
     * Taken from the Graphics at the start of every paint. drawSpriteFrame hands it to
     * drawTransformed for flipped and rotated parts.
     */
    private static DirectGraphics directGraphics;
    private TileMap gameMap;
    /**
     * Holds one LandRecord per bought plot, in purchase order. Lookups go by landId, and paint
     * sorts indexes into this vector by y.
     */
    private Vector landRecords = new Vector();  // 已购买地产的数据
    /**
     * The three players in turn order. enterState(9) uses shuffleToFront to put the human's
     * character at index 0, which the win check and the two-row target menu rely on.
     */
    private static Sprite[] players;
    /**
     * Its action goes 0, then 1, then a value from 2 to 7; an outcome action n gives the current
     * player n−1 steps.
     */
    private Sprite rollingSprite;  // 正在投掷的骰子
    /**
     * This one sprite is shared by every LandRecord. Before drawing each record, paint resets its
     * animation to that record's owner and level.
     */
    private Sprite buildingSprite;
    /**
     * Index into players of the player whose turn it is. advanceTurn moves it on by one and wraps
     * 2 back to 0.
     */
    private int currentPlayer;
    /**
     * Resource ids are indexes into this array. Ids 0–1, 2–3 and 4–5 belong to characters 0, 1 and
     * 2, 6–7 to the dice and 8–9 to the buildings, each an image followed by its sprite data.
     */
    private static String[] resourceNames = {"npc1.png", "npc1.bin", "npc2.png", "npc2.bin", "npc3.png", "npc3.bin",
            "sz.png", "sz.bin", "houses.png", "houses.bin"};  // 文件名
    /**
     * loadResource fills slots lazily and enterState empties them all, so sprites need
     * preloadResources again after every load.
     */
    private static Object[] resourceCache = new Object[resourceNames.length];  // 已读取的文件
    private static boolean animationsEnabled = true;
    /**
     * Start tile per [map][character] as {x, y}. enterState multiplies by 32 for pixels: map 1,
     * character 2 is (7, 12), which becomes (224, 384).
     */
    private int[][][] startPositions = {
        {
            {12, 7},
            {3, 3},
            {12, 12}
        },
        {
            {7, 2},
            {8, 9},
            {7, 12}
        },
        {
            {9, 2},
            {7, 12},
            {13, 8}
        }
    };
    /**
     * Starting direction per [map][character], using run()'s movement codes: 0 left, 1 right, 2
     * up, 3 down.
     */
    private byte[][] startDirections = new byte[][]{
        {
            2,
            3,
            0
        },
        {
            0,
            0,
            1
        },
        {
            3,
            1,
            2
        }
    };
    /**
     * Shop price of each card type, in the same order as cardNames and goodsImages.
     */
    private int[] goodsPrices = {
        100,
        150,
        50,
        200,
        300,
        120
    };
    /**
     * Shop quantities, one per card type, each held between 0 and 9. The array is recreated at
     * zero each time a human lands on the shop.
     */
    private int[] goodsCounts;
    /**
     * Price to buy or upgrade, indexed by tile type minus 5; tile type 7, for example, costs
     * landPrices[2] = 400.
     */
    private int[] landPrices = {
        100,
        300,
        400,
        500,
        600,
        350,
        450,
        550,
        150,
        50
    };
    /**
     * Street names shown in the buy and upgrade prompts, using the same tile-type-minus-5 index as
     * landPrices.
     */
    private String[] landNames = {
        "嘉浜路",
        "杨浦路",
        "七浦路",
        "尚文路",
        "文庙路",
        "双阳路",
        "柳州路",
        "呼兰路",
        "珊瑚路",
        "博山路"
    };
    /**
     * Indexed by character (Sprite.layer), not by position in players.
     */
    private String[] playerNames = {
        "阿土",
        "小美",
        "二宝"
    };
    /**
     * Indexed by card type, which is Point.x in a player's cards vector.
     */
    private String[] cardNames = {
        "抢地卡",
        "乌龟卡",
        "拆房卡",
        "建房卡",
        "查税卡",
        "转向卡"
    };
    /**
     * Set when the dice finish rolling. run() then starts the walk animation and clears it, and a
     * computer player won't roll again while it is set.
     */
    private boolean moveRequested;
    /**
     * Start time of the logo currently shown in state 1; each logo is held until two whole seconds
     * have passed since this time.
     */
    private long lastTickMillis;
    /**
     * Index 0–2 of the logo being shown; when it reaches 3, run() moves to the sound prompt.
     */
    private int introStep;
    /**
     * Question drawn in the buy or upgrade dialog, built from the street name.
     */
    private String promptText;
    /**
     * Text for state 17, set before each call to showMessage.
     */
    private String messageText;
    /**
     * showMessage sets it to 20 and paint decrements it once per frame in state 17. run() won't
     * end a finished turn until it is back to 0 or below.
     */
    private int messageTimer;
    /**
     * True when the amount entry deposits cash into the bank, false when it withdraws.
     */
    private boolean bankDepositMode;
    /**
     * Balance shown above the amount entry: cash for a deposit, bank for a withdrawal.
     */
    private int bankAmount;
    /**
     * Seven decimal digits of the amount being entered, most significant first; bankValue turns
     * them into a number.
     */
    private int[] bankDigits;
    /**
     * Index of the digit under the bank pointer. It starts at the last digit, the units.
     */
    private int bankDigitCursor;
    /**
     * Set to 10 when the buy prompt opens and decremented on each paint of the buy or upgrade
     * dialog. A computer player answers only after it goes negative.
     */
    private int promptTimer;
    /**
     * Card slot picked in the card menu while a target is being chosen; -1 once the target menu
     * closes.
     */
    private int targetSlot;
    /**
     * Rows in the target menu: 3 lists every player, while 2 lists only players[1] and players[2].
     */
    private int targetCount;
    /**
     * Paint counter for the intro animation, with phase boundaries at 15, 50, 56, 62 and 70.
     */
    private int introFrame;
    /**
     * Particles spawned in the intro's second phase. Each Box stores its image index 1–3 in width
     * and its spawn wave in both height and count.
     */
    private Vector introParticles = new Vector();
    /**
     * Number of particle batches spawned so far in the intro, raised after each batch of six.
     */
    private int introWave;
    // integrity values compared against ChecksumTable before each method runs
    public static int guardConst0 = 42515;
    public static int guardConst1 = 58104;
    public static int guardConst2 = 57861;
    public static int guardConst3 = 7757;
    public static int guardConst4 = 11233;
    public static int guardConst5 = 62384;
    public static int guardConst6 = 26028;
    public static int guardConst7 = 19972;


    /**
     * Fixes the screen size, puts this canvas in TextMenu's static listener field, loads the logos
     * and the sound-prompt images, and starts the loop in state 1. The thread starts last, so
     * run() begins with every field set.
     */
    public TycoonCanvas() {
        screenWidth = 240;
        screenHeight = 320;
        TextMenu.listener = this;
        this.music = new MidiPlayer("/Image/bg.mid", "audio/midi");
        soundOn = true;
        this.logoImages = new Image[3];
        for (int i = 0; i < this.logoImages.length; i++) {
            this.logoImages[i] = TycoonCanvas.loadImage(new StringBuffer("/Image/logo").append(i).append(".png").toString());
        }
        this.soundImage = TycoonCanvas.loadImage("/Image/sound.png");
        this.selectImage = TycoonCanvas.loadImage("/Image/select.png");
        state = 1;
        frameDelay = 75;
        // Starts the two-second timer of the first logo.
        lastTickMillis = System.currentTimeMillis();
        gameThread = new Thread(this);
        gameThread.start();
    }


    /**
     * Accepts the left soft key (-6), the centre key (-5) and '5' (KEY_NUM5).
     */
    public static boolean isSelectKey(int key) {
        if (TycoonCanvas.guardConst4 != ChecksumTable.values[4]) {
            return false;
        }
        if (key != -6 && key != Canvas.KEY_NUM5 && key != -5) {
            return false;
        }
        return true;
    }


    /**
     * Normalises the key code, then dispatches on state. Arrow game actions become -1 up, -2 down,
     * -3 left and -4 right, so the handlers compare against these values and against the digit
     * keys 2, 4, 6 and 8 that they also accept.
     */
    public final void keyPressed(int key) {
        if (TycoonCanvas.guardConst4 != ChecksumTable.values[4]) {
            return;
        }
        // In MIDP, getGameAction throws for a code that is not a valid key. That exception is
        // swallowed here and the raw code is kept.
        try {
            switch (this.getGameAction(key)) {
                case Canvas.RIGHT: {
                    key = -4;
                    break;
                }
                case Canvas.DOWN: {
                    key = -2;
                    break;
                }
                case Canvas.LEFT: {
                    key = -3;
                    break;
                }
                case Canvas.UP: {
                    key = -1;
                }
            }
        }
        catch (Exception exception) {
        }
        // Folds raw codes by their absolute value into -6, -7 and -5; raw 22 or -22, for example,
        // becomes -6. The arrow codes -1 to -4 pass through unchanged.
        switch (Math.abs(key)) {
            case 6: 
            case 22: {
                key = -6;
                break;
            }
            case 7: 
            case 21: {
                key = -7;
                break;
            }
            case 5: 
            case 20: {
                key = -5;
            }
        }
        // Resuming from pause is tested before the loading guard, so the right soft key leaves
        // state 7 even while a load is running.
        if (state == 7 && key == -7) {
            pauseImage = null;
            if (pausedState != 6) {
                music.play();
            }
            state = pausedState;
            pausedState = -1;
            return;
        }
        if (loading) {
            return;
        }
        switch (state) {
            // Sound prompt. The select key and the right soft key both load the intro, which ends
            // in the main menu, but set soundOn to opposite values.
            case 3: {
                if (TycoonCanvas.isSelectKey(key)) {
                    soundOn = false;
                    music.play();
                    loadTarget = 23;
                    beginLoad();
                    break;
                }
                if (key != -7) break;
                soundOn = true;
                music.stop();
                loadTarget = 23;
                beginLoad();
                break;
            }
            // In the system menu, the menu itself handles movement and selection; the right soft
            // key closes it and returns to the state saved when it opened.
            case 6: {
                systemMenu.handleKey(key);
                if (key != -7) break;
                closeSystemMenu();
                break;
            }
            // On the title screen, any key opens the main menu once paint has advanced animTick to
            // 8.
            case 4: {
                if (animTick < 8) break;
                state = 11;
                break;
            }
            // On the win screen, any key loads the title screen (state 4).
            case 14: {
                loadMainMenu();
                break;
            }
            // In character select, the right soft key goes back to the title screen.
            case 12: {
                playerMenu.handleKey(key);
                if (key != -7) break;
                loadMainMenu();
                break;
            }
            case 11: {
                mainMenu.handleKey(key);
                break;
            }
            // In help text, the right soft key drops the text menu and help image, resets the main
            // menu and shows it again.
            case 5: {
                textMenu.handleKey(key);
                if (key == -7) {
                    textMenu = null;
                    mainMenu.reset();
                    helpImage = null;
                    state = 11;
                }
                this.repaint();
                break;
            }
            // In the shop, the menu moves the selection; left and right (or 4 and 6) change the
            // chosen quantity, -6 buys and -7 leaves. Leaving either way ends the turn through
            // closeShop.
            case 20: {
                shopMenu.handleKey(key);
                switch (key) {
                    case -7: {
                        closeShop();
                        break;
                    }
                    // Totals the cost of every chosen quantity: two of type 0 at 100 and one of
                    // type 3 at 200 give 400. Cash must cover it; otherwise a message returns to
                    // the shop and the quantities are kept.
                    case -6: {
                        int total = 0;
                        for (int i = 0; i < goodsCounts.length; i++) {
                            total += goodsCounts[i] * goodsPrices[i];
                        }
                        if (total <= players[currentPlayer].cash) {
                            addCash(players[currentPlayer], -total);
                            for (int i = 0; i < goodsCounts.length; i++) {
                                if (goodsCounts[i] == 0) continue;
                                addGoods(players[currentPlayer], i, goodsCounts[i]);
                            }
                            closeShop();
                            break;
                        }
                        messageText = "\u60a8\u7684\u91d1\u989d\u4e0d\u8db3\uff01";
                        showMessage((byte)20);
                        break;
                    }
                    // Quantities stay within 0–9, which matches the per-type cap in addGoods.
                    case -4: 
                    case Canvas.KEY_NUM6: {
                        ++goodsCounts[shopMenu.getSelected()];
                        if (goodsCounts[shopMenu.getSelected()] <= 9) break;
                        goodsCounts[shopMenu.getSelected()] = 9;
                        break;
                    }
                    case -3: 
                    case Canvas.KEY_NUM4: {
                        --goodsCounts[shopMenu.getSelected()];
                        if (goodsCounts[shopMenu.getSelected()] >= 0) break;
                        goodsCounts[shopMenu.getSelected()] = 0;
                    }
                }
                break;
            }
            // On the board, -7 pauses and -6 opens the system menu. Other keys reach the action
            // menu only on the human's turn and only after the camera has arrived.
            case 9: {
                switch (key) {
                    case -7: {
                        this.pauseGame();
                        break;
                    }
                    case -6: {
                        this.openSystemMenu();
                        break;
                    }
                    default: {
                        if (players[currentPlayer].layer != selectedPlayer || !gameMap.arrived) break;
                        actionMenu.handleKey(key);
                    }
                }
                break;
            }
            // In the buy and upgrade prompts and the bank menu, only the human's keys reach the
            // menu; computer players answer from run().
            case 15: {
                if (players[currentPlayer].layer != selectedPlayer) break;
                buyMenu.handleKey(key);
                break;
            }
            case 16: {
                if (players[currentPlayer].layer != selectedPlayer) break;
                upgradeMenu.handleKey(key);
                break;
            }
            // The select key dismisses a message before its timer runs out.
            case 17: {
                if (!TycoonCanvas.isSelectKey(key)) break;
                restoreFromMessage();
                break;
            }
            case 18: {
                if (players[currentPlayer].layer != selectedPlayer) break;
                bankMenu.handleKey(key);
                break;
            }
            // In bank amount entry, up and down (2 and 8) change the digit under the cursor,
            // wrapping between 0 and 9. Left and right (4 and 6) move the cursor, wrapping across
            // the seven digits.
            case 19: {
                switch (key) {
                    case -2: 
                    case Canvas.KEY_NUM8: {
                        --bankDigits[bankDigitCursor];
                        if (bankDigits[bankDigitCursor] >= 0) break;
                        bankDigits[bankDigitCursor] = 9;
                        break;
                    }
                    case -1: 
                    case Canvas.KEY_NUM2: {
                        ++bankDigits[bankDigitCursor];
                        if (bankDigits[bankDigitCursor] <= 9) break;
                        bankDigits[bankDigitCursor] = 0;
                        break;
                    }
                    case -4: 
                    case Canvas.KEY_NUM6: {
                        ++bankDigitCursor;
                        if (bankDigitCursor <= bankDigits.length - 1) break;
                        bankDigitCursor = 0;
                        break;
                    }
                    case -3: 
                    case Canvas.KEY_NUM4: {
                        --bankDigitCursor;
                        if (bankDigitCursor >= 0) break;
                        bankDigitCursor = bankDigits.length - 1;
                        break;
                    }
                    // Confirms the amount. A deposit needs the value to be at most cash, a
                    // withdrawal at most bank; otherwise a message returns here with the digits
                    // kept. A successful transaction and -7 both end the turn through closeBank.
                    case -6: {
                        int value = bankValue(bankDigits);
                        if (bankDepositMode) {
                            if (value <= players[currentPlayer].cash) {
                                addBank(players[currentPlayer], value);
                                addCash(players[currentPlayer], -value);
                                closeBank();
                                break;
                            }
                            messageText = "\u6ca1\u6709\u90a3\u4e48\u591a\u7684\u91d1\u94b1!";
                            showMessage((byte)19);
                            break;
                        }
                        if (value <= players[currentPlayer].bank) {
                            addBank(players[currentPlayer], -value);
                            addCash(players[currentPlayer], value);
                            closeBank();
                            break;
                        }
                        messageText = "\u6ca1\u6709\u90a3\u4e48\u591a\u7684\u91d1\u94b1!";
                        showMessage((byte)19);
                        break;
                    }
                    case -7: {
                        closeBank();
                    }
                }
                break;
            }
            // In the card menu, the right soft key goes back to the board without ending the turn.
            case 21: {
                cardMenu.handleKey(key);
                if (key != -7) break;
                cardMenu = null;
                cardMenuBackground = null;
                state = 9;
                break;
            }
            // The target menu handles every key itself; the chosen row arrives in onMenuSelect.
            case 22: {
                targetMenu.handleKey(key);
                break;
            }
            // In map select, the right soft key goes back to character select.
            case 10: {
                mapMenu.handleKey(key);
                if (key != -7) break;
                loadPlayerSelect();
                break;
            }
            // On the loss screen, any key loads the title screen.
            case 13: {
                loadMainMenu();
                break;
            }
        }
    }

    /**
     * A player's cards vector holds one Point per card type held, with x as the type and y as the
     * count. Counts are capped at 9. For example, holding 8 and adding 3 leaves 9.
     */
    private void addGoods(Sprite player, int goodsType, int count) {
        if (TycoonCanvas.guardConst3 != ChecksumTable.values[3]) {
            return;
        }
        // Adds to the existing entry for the type or appends a new Point, so each type appears at
        // most once in the vector.
        int index = TycoonCanvas.findGoodsIndex(player, goodsType);
        if (index != -1) {
            Point existing = (Point)player.cards.elementAt(index);
            existing.y+=count;
            if (existing.y <= 9) return;
            existing.y = 9;
            return;
        }
        Point added = new Point(this);
        added.x = goodsType;
        added.y+=count;
        if (added.y > 9) {
            added.y = 9;
        }
        player.cards.addElement(added);
    }

    /**
     * Uses up one card of a type: decrements its count and removes the entry when the count
     * reaches 0, which shifts the later slots down by one. useCard passes the type read from the
     * slot being used.
     */
    private void removeGoods(Sprite player, int goodsType) {
        if (TycoonCanvas.guardConst3 != ChecksumTable.values[3]) {
            return;
        }
        int index = TycoonCanvas.findGoodsIndex(player, goodsType);
        Point existing = (Point)player.cards.elementAt(index);
        existing.y--;
        if (existing.y <= 0) {
            player.cards.removeElementAt(index);
        }
    }

    /**
     * Returns the position of the type in the player's cards vector, or -1 when the player holds
     * none.
     */
    private static int findGoodsIndex(Sprite player, int goodsType) {
        if (TycoonCanvas.guardConst7 != ChecksumTable.values[7]) {
            return 0;
        }
        int size = player.cards.size();
        // An empty hand skips the scan.
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                Point p = (Point)player.cards.elementAt(i);
                if (p.x != goodsType) continue;
                return i;
            }
            return -1;
        }
        return -1;
    }

    protected final void keyReleased(int key) {
        if (TycoonCanvas.guardConst5 != ChecksumTable.values[5]) {
            return;
        }
    }

    /**
     * Game loop on its own thread, running until state is -1. Each pass advances the current
     * state's logic, then calls repaint and serviceRepaints so the frame's paint finishes before
     * the next logic step, and then sleeps out the rest of the 75 ms frame.
     */
    public final void run() {
        if (TycoonCanvas.guardConst5 != ChecksumTable.values[5]) {
            return;
        }
        try {
            while (state != -1) {
                long tick = System.currentTimeMillis();
                switch (state) {
                    // Logo sequence: each of the three logos stays until two whole seconds have
                    // passed since lastTickMillis, and the timer restarts on each step. After the
                    // third, state moves to the sound prompt.
                    case 1: {
                        if (introStep == 0) {
                            if ((System.currentTimeMillis() - lastTickMillis) / 1000L >= 2L) {
                                ++introStep;
                                lastTickMillis = System.currentTimeMillis();
                            }
                        } else if (introStep == 1) {
                            if ((System.currentTimeMillis() - lastTickMillis) / 1000L >= 2L) {
                                ++introStep;
                                lastTickMillis = System.currentTimeMillis();
                            }
                        } else if (introStep == 2) {
                            if ((System.currentTimeMillis() - lastTickMillis) / 1000L >= 2L) {
                                ++introStep;
                                lastTickMillis = System.currentTimeMillis();
                            }
                        } else {
                            state = 3;
                        }
                        break;
                    }
                    // Waits for enterState to set loadComplete, frees the loading image, runs
                    // garbage collection and enters loadTarget.
                    case 2: {
                        if (!loadComplete) break;
                        loadingImage = null;
                        loading = false;
                        System.gc();
                        state = loadTarget;
                        break;
                    }
                    case 5: {
                        if (textMenu != null) {
                            textMenu.update();
                        }
                        break;
                    }
                    // The board and its bank, buy and upgrade overlays run turn logic here. The
                    // message, shop, card and target states are absent, so the board freezes while
                    // they show.
                    case 9:
                    case 15:
                    case 16:
                    case 18:
                    case 19: {
                        // players[1] and players[2] are the two computer characters, so when both
                        // are bankrupt the human has won.
                        if (players[1].bankrupt && players[2].bankrupt) {
                            gameWinImage = TycoonCanvas.loadImage("/Image/gameWin.png");
                            state = 14;
                            break;
                        }
                        // The loss check runs only on the human's own turn, once both cash and
                        // bank have reached zero.
                        if (players[currentPlayer].layer == selectedPlayer && players[currentPlayer].cash <= 0 && players[currentPlayer].bank <= 0) {
                            gameOverImage = TycoonCanvas.loadImage("/Image/gameOver.png");
                            state = 13;
                            break;
                        }
                        // Nothing else happens until the camera has arrived at the current player.
                        if (gameMap.arrived) {
                            if (!players[currentPlayer].turnDone) {
                                // computer-controlled player
                                Sprite player = players[currentPlayer];
                                if (player.layer != selectedPlayer) {
                                    switch (state) {
                                        case 9: {
                                            // A computer player that is standing, has no pending
                                            // move and isn't rolling decides here. With a 10%
                                            // chance (nextInt % 100 below 10) it plays the first
                                            // card in its hand, if it has one and hasn't played
                                            // one this turn; otherwise it rolls by selecting
                                            // action 0. Cards 0, 2 and 3 target itself, 1 and 5
                                            // any player, and 4 a different player.
                                            if (player.action <= 3 && !moveRequested && !rollingSprite.visible) {
                                                if (Math.abs(random.nextInt() % 100) < 10 && player.cards.size() > 0 && !player.cardUsed) {
                                                    Point p = (Point)player.cards.elementAt(0);
                                                    switch (p.x) {
                                                        case 0:
                                                        case 2:
                                                        case 3: {
                                                            useCard(player, 0);
                                                            break;
                                                        }
                                                        case 1:
                                                        case 5: {
                                                            useCard(this.pickOpponent(-1), 0);
                                                            break;
                                                        }
                                                        case 4: {
                                                            useCard(this.pickOpponent(player.layer), 0);
                                                        }
                                                    }
                                                    // Marks the card as played, so the next pass rolls
                                                    // instead of playing another.
                                                    player.cardUsed = true;
                                                    break;
                                                }
                                                this.onMenuSelect(actionMenu, 0);
                                            }
                                            break;
                                        }
                                        // For a buy prompt, the computer waits until promptTimer
                                        // goes negative. It then buys if its cash is strictly
                                        // above the price and declines otherwise.
                                        case 15: {
                                            if (promptTimer >= 0) break;
                                            if (player.cash > landPrices[gameMap.tileTypeAt(player.posX, player.posY) - 5]) {
                                                buyLand(player);
                                                break;
                                            }
                                            declineBuy();
                                            break;
                                        }
                                        // For an upgrade prompt, the same cash rule applies; the
                                        // upgrade is followed by declineUpgrade, which closes the
                                        // prompt and ends the turn.
                                        case 16: {
                                            if (promptTimer >= 0) break;
                                            if (player.cash > landPrices[gameMap.tileTypeAt(player.posX, player.posY) - 5]) {
                                                upgradeLand(player, player.posX, player.posY, 1);
                                                declineUpgrade();
                                                break;
                                            }
                                            declineBuy();
                                            break;
                                        }
                                        case 20: {
                                            closeShop();
                                            break;
                                        }
                                    }
                                }
                            }
                            // Movement for whoever's turn it is, human or computer, keyed on the
                            // animation action: 0–3 means standing and facing that direction, 4–7
                            // means walking in direction action − 4.
                            Sprite player = players[currentPlayer];
                            switch (player.action) {
                                case 0:
                                case 1:
                                case 2:
                                case 3: {
                                    // After the dice set moveRequested, records the start tile and
                                    // switches to the walking animation for the same direction.
                                    if (!moveRequested) break;
                                    player.lastX = player.posX;
                                    player.lastY = player.posY;
                                    player.moving = false;
                                    moveRequested = false;
                                    this.setPlayerFrame(player, player.direction + 4);
                                    break;
                                }
                                case 4:
                                case 5:
                                case 6:
                                case 7: {
                                    // Walks while steps remain. At the start of each step the tile
                                    // 32 px ahead is checked: it blocks when its block value is
                                    // negative, or when it and the current tile both have block
                                    // value 3.
                                    if (player.stepsLeft > 0) {
                                        boolean canMove;
                                        if (player.moving) {
                                            canMove = true;
                                        } else {
                                            int nextX = player.posX;
                                            int nextY = player.posY;
                                            if (player.direction == 0) {
                                                nextX -= 32;
                                            } else if (player.direction == 1) {
                                                nextX += 32;
                                            } else if (player.direction == 2) {
                                                nextY -= 32;
                                            } else {
                                                nextY += 32;
                                            }
                                            int block = gameMap.blockAt(nextX, nextY);
                                            if (block >= 0 && (block != 3 || gameMap.blockAt(player.posX, player.posY) != 3)) {
                                                player.moving = true;
                                                canMove = true;
                                            } else {
                                                canMove = false;
                                            }
                                        }
                                        // Moves speed pixels per frame, so with speed 4 a 32-pixel
                                        // tile takes eight frames. The step ends and stepsLeft
                                        // drops once either axis is 32 px from the last tile.
                                        if (canMove) {
                                            player.velX = 0;
                                            player.velY = 0;
                                            switch (player.direction) {
                                                case 0: {
                                                    player.velX = -player.speed;
                                                    break;
                                                }
                                                case 1: {
                                                    player.velX = player.speed;
                                                    break;
                                                }
                                                case 2: {
                                                    player.velY = -player.speed;
                                                    break;
                                                }
                                                case 3: {
                                                    player.velY = player.speed;
                                                }
                                            }
                                            player.posX += player.velX;
                                            player.posY += player.velY;
                                            if (Math.abs(player.posX - player.lastX) < 32 && Math.abs(player.posY - player.lastY) < 32) {
                                                break;
                                            }
                                            player.moving = false;
                                            player.lastX = player.posX;
                                            player.lastY = player.posY;
                                            player.stepsLeft--;
                                            break;
                                        }
                                        // blocked: turn at the corner
                                        int direction = player.direction;
                                        // The corner's collision value picks the new direction,
                                        // and reversed (toggled by card 5) mirrors the choice.
                                        // Heading up (2): value 1 turns to 0, or to 1 when
                                        // reversed, and value 2 does the opposite. The player
                                        // doesn't advance on this frame; the next pass tries the
                                        // new direction.
                                        switch (gameMap.collisionAt(player.posX, player.posY)) {
                                            case 1: {
                                                if (player.reversed) {
                                                    if (direction == 2) {
                                                        player.direction = 1;
                                                        break;
                                                    }
                                                    if (direction == 3) {
                                                        player.direction = 0;
                                                        break;
                                                    }
                                                    if (direction == 0) {
                                                        player.direction = 2;
                                                        break;
                                                    }
                                                    player.direction = 3;
                                                    break;
                                                }
                                                if (direction == 2) {
                                                    player.direction = 0;
                                                    break;
                                                }
                                                if (direction == 3) {
                                                    player.direction = 1;
                                                    break;
                                                }
                                                if (direction != 0) {
                                                    player.direction = 2;
                                                    break;
                                                }
                                                player.direction = 3;
                                                break;
                                            }
                                            case 2: {
                                                if (player.reversed) {
                                                    if (direction == 2) {
                                                        player.direction = 0;
                                                        break;
                                                    }
                                                    if (direction == 3) {
                                                        player.direction = 1;
                                                        break;
                                                    }
                                                    if (direction != 0) {
                                                        player.direction = 2;
                                                        break;
                                                    }
                                                    player.direction = 3;
                                                    break;
                                                }
                                                if (direction == 2) {
                                                    player.direction = 1;
                                                    break;
                                                }
                                                if (direction == 3) {
                                                    player.direction = 0;
                                                    break;
                                                }
                                                if (direction == 0) {
                                                    player.direction = 2;
                                                    break;
                                                }
                                                player.direction = 3;
                                                break;
                                            }
                                        }
                                        this.setPlayerFrame(player, player.direction + 4);
                                        break;
                                    }
                                    // With no steps left, resolves the tile the player stopped on.
                                    // The block ends by switching back to a standing action, so
                                    // each landing is resolved once.
                                    int tileType = gameMap.tileTypeAt(player.posX, player.posY);
                                    switch (tileType) {
                                        // Tile types -1 and 4 carry no action and simply end the
                                        // turn.
                                        case -1: 
                                        case 4: {
                                            declineBuy();
                                            break;
                                        }
                                        // Type 0: the human gets the bank menu. A computer moves a
                                        // tenth of the difference toward the smaller balance: cash
                                        // 35,000 and bank 300,000 give (35,000 − 300,000) / 10 =
                                        // −26,500, so 26,500 moves from bank to cash.
                                        case 0: {
                                            if (player.layer == selectedPlayer) {
                                                bankMenuBackground = TycoonCanvas.loadImage("/Image/bankMenuBg.png");
                                                bankMenu = new TextMenu(new Image[3], 4, 4, 3, 1);
                                                state = 18;
                                                break;
                                            }
                                            player.turnDone = true;
                                            int money = (player.cash - player.bank) / 10;
                                            if (money > 0) {
                                                addBank(player, money);
                                                addCash(player, -money);
                                                closeBank();
                                                break;
                                            }
                                            if (money < 0) {
                                                addBank(player, money);
                                                addCash(player, -money);
                                                closeBank();
                                                break;
                                            }
                                            closeBank();
                                            break;
                                        }
                                        // Type 1 draws one of five events and an amount of 100–900
                                        // in steps of 100; a draw of 4 from nextInt % 9 gives (4 +
                                        // 1) × 100 = 500. Events 0, 2 and 3 add the amount, 1 and
                                        // 4 subtract it.
                                        case 1: {
                                            int event = Math.abs(random.nextInt() % 5);
                                            int amount = (Math.abs(random.nextInt() % 9) + 1) * 100;
                                            players[currentPlayer].turnDone = true;
                                            switch (event) {
                                                case 0: {
                                                    messageText = new StringBuffer("\u5f69\u7968\u4e2d\u5956\uff0c\u83b7\u5f97").append(amount).toString();
                                                    addCash(players[currentPlayer], amount);
                                                    showMessage((byte)9);
                                                    break;
                                                }
                                                case 1: {
                                                    messageText = new StringBuffer("\u8def\u9047\u5c0f\u5077\uff0c\u635f\u5931").append(amount).toString();
                                                    addCash(players[currentPlayer], -amount);
                                                    showMessage((byte)9);
                                                    break;
                                                }
                                                case 2: {
                                                    messageText = new StringBuffer("\u63a5\u53d7\u4e0d\u660e\u9057\u4ea7\uff0c\u83b7\u5f97").append(amount).toString();
                                                    addCash(players[currentPlayer], amount);
                                                    showMessage((byte)9);
                                                    break;
                                                }
                                                case 3: {
                                                    messageText = new StringBuffer("\u6361\u5230").append(amount).toString();
                                                    addCash(players[currentPlayer], amount);
                                                    showMessage((byte)9);
                                                    break;
                                                }
                                                case 4: {
                                                    messageText = new StringBuffer("\u5076\u9047\u5f3a\u76d7\uff0c\u635f\u5931").append(amount).toString();
                                                    addCash(players[currentPlayer], -amount);
                                                    showMessage((byte)9);
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        // Type 2 grants one card of a random type, subject to the
                                        // cap of 9 in addGoods.
                                        case 2: {
                                            int card = Math.abs(random.nextInt() % cardNames.length);
                                            addGoods(players[currentPlayer], card, 1);
                                            messageText = new StringBuffer("\u83b7\u5f97").append(cardNames[card]).toString();
                                            players[currentPlayer].turnDone = true;
                                            showMessage((byte)9);
                                            break;
                                        }
                                        // Type 3 opens the shop for the human with every quantity
                                        // at zero; a computer just ends its turn.
                                        case 3: {
                                            if (players[currentPlayer].layer == selectedPlayer) {
                                                shopBackground = TycoonCanvas.loadImage("/Image/shopBg.png");
                                                goodsCounts = new int[goodsImages.length];
                                                shopMenu = new TextMenu(goodsImages, 4, 4, 3, 1);
                                                state = 20;
                                                break;
                                            }
                                            declineBuy();
                                            break;
                                        }
                                        // Type 5 and above is land. Unowned land opens the buy
                                        // prompt and the mover's own land opens the upgrade
                                        // prompt. Another owner's land charges landValue as a
                                        // toll, taken from cash when cash covers it and otherwise
                                        // from the bank; the owner receives the full toll either
                                        // way.
                                        default: {
                                            int owner = findLandOwner(gameMap.landIdAt(player.posX, player.posY));
                                            if (owner == -1) {
                                                buyMenu = new TextMenu(new Image[2], 4, 4, 1, 2);
                                                promptText = new StringBuffer("\u662f\u5426\u8d2d\u4e70").append(landNames[tileType - 5]).append("?").toString();
                                                promptTimer = 10;
                                                state = 15;
                                                break;
                                            }
                                            if (owner == player.layer) {
                                                upgradeMenu = new TextMenu(new Image[2], 4, 4, 1, 2);
                                                promptText = new StringBuffer("\u662f\u5426\u5347\u7d1a").append(landNames[tileType - 5]).append("?").toString();
                                                state = 16;
                                                break;
                                            }
                                            // Owners are stored as character layers, so
                                            // findPlayerIndex maps the owner back to a slot in
                                            // players.
                                            Sprite target = players[TycoonCanvas.findPlayerIndex(owner)];
                                            int toll = this.landValue((LandRecord)landRecords.elementAt(findLandIndex(gameMap.landIdAt(player.posX, player.posY))));
                                            if (player.cash >= toll) {
                                                TycoonCanvas.addCash(player, -toll);
                                            } else {
                                                TycoonCanvas.addBank(player, -toll);
                                            }
                                            TycoonCanvas.addCash(target, toll);
                                            messageText = new StringBuffer("\u652f\u4ed8\u8fc7\u8def\u8d39").append(toll).toString();
                                            showMessage((byte)9);
                                            player.turnDone = true;
                                        }
                                    }
                                    // Switching back to the standing frame stops the walk, so this
                                    // tile is not resolved again on the next pass.
                                    this.setPlayerFrame(player, player.direction);
                                }
                            }
                            // A finished turn passes on only when no message timer is still
                            // running.
                            if (players[currentPlayer].turnDone && messageTimer <= 0) {
                                advanceTurn();
                            }
                            // Each time the dice finish an animation cycle, action 0 goes to 1,
                            // and 1 goes to a random 2–7, or to 2 when the player is slowed. An
                            // outcome n sets n − 1 steps, requests the move and hides the dice:
                            // action 5 gives 4 steps. animationEnded changes only while the dice
                            // are drawn, so hidden dice stay at action 0.
                            if (rollingSprite.animationEnded) {
                                switch (rollingSprite.action) {
                                    case 0: {
                                        this.setPlayerFrame(rollingSprite, 1);
                                        break;
                                    }
                                    case 1: {
                                        if (players[currentPlayer].slowTurns > 0) {
                                            this.setPlayerFrame(rollingSprite, 2);
                                            break;
                                        }
                                        this.setPlayerFrame(rollingSprite, Math.abs(random.nextInt() % 6) + 2);
                                        break;
                                    }
                                    default: {
                                        moveRequested = true;
                                        players[currentPlayer].stepsLeft = rollingSprite.action - 1;
                                        this.setPlayerFrame(rollingSprite, 0);
                                        rollingSprite.visible = false;
                                    }
                                }
                            }
                        }
                        gameMap.moveCamera();
                    }
                }
                this.repaint();
                this.serviceRepaints();
                // Sleeps out the rest of the frame: 30 ms of work leaves a 45 ms sleep. A frame
                // that took longer than 75 ms skips the sleep.
                tick = System.currentTimeMillis() - tick;
                if (tick <= 75L) {
                    try {
                        Thread.sleep(frameDelay - tick);
                    }
                    catch (Exception exception) {}
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a random player with abs(nextInt % 3). With -1, any of the three can come back,
     * including the caller; otherwise it keeps drawing until the pick's layer differs from
     * excludeLayer.
     */
    private Sprite pickOpponent(int excludeLayer) {
        if (TycoonCanvas.guardConst1 != ChecksumTable.values[1]) {
            return null;
        }
        Sprite target = null;
        boolean found = false;
        if (excludeLayer != -1) {
            while (!found) {
                int randomIndex = Math.abs(random.nextInt() % players.length);
                target = players[randomIndex];
                if (target.layer == excludeLayer) continue;
                found = true;
            }
            return target;
        }
        int randomIndex = Math.abs(random.nextInt() % players.length);
        target = players[randomIndex];
        return target;
    }

    /**
     * Ends the current turn. A player with no cash and no bank is marked bankrupt once, using
     * action 13 as the marker. Then the index wraps to the next player, one slowed turn is counted
     * down, and the new player's flags, the action menu and the camera target are reset. A bankrupt
     * player's turn starts as done, so it passes on once the camera has reached it.
     */
    private void advanceTurn() {
        if (TycoonCanvas.guardConst6 != ChecksumTable.values[6]) {
            return;
        }
        try {
            if (players[currentPlayer] != null && players[currentPlayer].cash <= 0 && players[currentPlayer].bank <= 0 && players[currentPlayer].action != 13) {
                players[currentPlayer].bankrupt = true;
                this.setPlayerFrame(players[currentPlayer], 13);
                messageText = new StringBuffer(String.valueOf(playerNames[players[currentPlayer].layer])).append("\u5df2\u7ecf\u7834\u4ea7\u4e86").toString();
                showMessage((byte)9);
            }
            ++currentPlayer;
            if (currentPlayer > players.length - 1) {
                currentPlayer = 0;
            }
            // A slowed player loses one slowed turn as its turn begins. At zero, actionOffset is
            // cleared and the standing frame is reset, so the normal animations return.
            if (players[currentPlayer].slowTurns > 0) {
                players[currentPlayer].slowTurns--;
                if (players[currentPlayer].slowTurns == 0) {
                    players[currentPlayer].actionOffset = 0;
                    this.setPlayerFrame(players[currentPlayer], players[currentPlayer].direction);
                }
            }
            players[currentPlayer].turnDone = players[currentPlayer].bankrupt;
            players[currentPlayer].cardUsed = false;
            // Cleared so that run() does nothing for the new turn until the camera reports arrival
            // again.
            gameMap.arrived = false;
            // Re-enables the action menu that a roll disabled and selects its first entry.
            actionMenu.enabled = true;
            actionMenu.selected = 0;
            gameMap.setTarget(players[currentPlayer], false);
            gameMap.moveCamera();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Shuffles the array in place with a Fisher–Yates pass, then swaps the first element equal to
     * targetValue into index 0. With {0, 1, 2} and target 1, the result is 1 followed by 0 and 2
     * in random order. If the value is absent, the shuffled order is kept.
     */
    private void shuffleToFront(int[] values, int targetValue) {
        if (TycoonCanvas.guardConst6 != ChecksumTable.values[6]) {
            return;
        }
        for (int i = values.length; i > 0; i--) {
            int randomIndex = Math.abs(this.random.nextInt()) % i;
            int swap = values[randomIndex];
            values[randomIndex] = values[i - 1];
            values[i - 1] = swap;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] != targetValue) continue;
            int swap = values[i];
            values[i] = values[0];
            values[0] = swap;
            return;
        }
    }

    /**
     * Starts an asynchronous screen change: clears loadComplete, shows the loading image, creates
     * a GameThread with Main.instance and enters state 2. loadTarget must already be set, because
     * run() jumps to it when loadComplete becomes true.
     */
    private void beginLoad() {
        if (TycoonCanvas.guardConst6 != ChecksumTable.values[6]) {
            return;
        }
        loadComplete = false;
        loadingImage = TycoonCanvas.loadImage("/Image/loading.png");
        new GameThread(Main.instance);
        state = 2;
        loading = true;
    }

    /**
     * Loads the title screen, state 4.
     */
    private void loadMainMenu() {
        if (TycoonCanvas.guardConst1 != ChecksumTable.values[1]) {
            return;
        }
        loadTarget = 4;
        beginLoad();
    }

    /**
     * Loads character select, state 12.
     */
    private void loadPlayerSelect() {
        if (TycoonCanvas.guardConst5 != ChecksumTable.values[5]) {
            return;
        }
        loadTarget = 12;
        beginLoad();
    }

    /**
     * Leaves the bank screens, used after a transaction, on cancel and for a computer's visit. It
     * drops their images and digits, ends the turn and returns to the board.
     */
    private void closeBank() {
        if (TycoonCanvas.guardConst4 != ChecksumTable.values[4]) {
            return;
        }
        bankBackground = null;
        bankPointer = null;
        bankDigits = null;
        bankDigitCursor = 0;
        this.advanceTurn();
        state = 9;
    }

    /**
     * Reads the digits most significant first, so index 0 is worth 1,000,000 and index 6 is worth
     * 1. {0,0,0,1,2,0,5} gives 1,000 + 200 + 5 = 1,205, and seven digits can reach 9,999,999.
     */
    private int bankValue(int[] digits) {
        if (TycoonCanvas.guardConst1 != ChecksumTable.values[1]) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < digits.length; i++) {
            if (i == 0) {
                total += digits[i] * 1000000;
                continue;
            }
            int scale = 1;
            for (int p = 0; p < i; p++) {
                scale*=10;
            }
            total += digits[i] * (1000000 / scale);
        }
        return total;
    }

    /**
     * Leaves the shop, ends the turn and returns to the board.
     */
    private void closeShop() {
        if (TycoonCanvas.guardConst7 != ChecksumTable.values[7]) {
            return;
        }
        shopBackground = null;
        shopMenu = null;
        this.advanceTurn();
        state = 9;
    }

    /**
     * Menu entries follow the cards order, so the menu selection is also the card slot index.
     */
    private void openCardMenu() {
        if (TycoonCanvas.guardConst2 != ChecksumTable.values[2]) {
            return;
        }
        int count = players[currentPlayer].cards.size();
        if (count > 0) {
            cardMenuBackground = TycoonCanvas.loadImage("/Image/cardMenuBg.png");
            Image[] images = new Image[players[currentPlayer].cards.size()];
            for (int i = 0; i < images.length; i++) {
                Point p = (Point)players[currentPlayer].cards.elementAt(i);
                // Each menu entry shows the image of its card type, so the entries follow hand
                // order.
                images[i] = goodsImages[p.x];
            }
            cardMenu = new TextMenu(images, 4, 4, 1, images.length);
            state = 21;
        } else {
            messageText = "手中没有卡片！";
            showMessage((byte)9);
        }
    }

    /**
     * Ends the current turn without a purchase and returns to the board. It also serves tiles with
     * no action and cases where a computer can't afford something.
     */
    private void declineBuy() {
        if (TycoonCanvas.guardConst5 != ChecksumTable.values[5]) {
            return;
        }
        players[currentPlayer].turnDone = true;
        buyMenu = null;
        this.advanceTurn();
        state = 9;
    }

    /**
     * Shows messageText in state 17 and remembers where to return. paint counts the 20 down, so a
     * message lasts 22 frames unless it is dismissed.
     */
    private void showMessage(byte returnState) {
        if (TycoonCanvas.guardConst3 != ChecksumTable.values[3]) {
            return;
        }
        messageTimer = 20;
        messageReturnState = returnState;
        state = 17;
    }

    /**
     * Leaves a message: clears any buy or upgrade menu, zeroes the timer so run() may end a
     * finished turn, and returns to the saved state.
     */
    private void restoreFromMessage() {
        if (TycoonCanvas.guardConst5 != ChecksumTable.values[5]) {
            return;
        }
        upgradeMenu = null;
        buyMenu = null;
        messageTimer = 0;
        state = messageReturnState;
        messageReturnState = -1;
    }

    /**
     * Closes the upgrade prompt and ends the turn; it runs after an upgrade as well as after
     * declining one.
     */
    private void declineUpgrade() {
        if (TycoonCanvas.guardConst0 != ChecksumTable.values[0]) {
            return;
        }
        upgradeMenu = null;
        this.advanceTurn();
        state = 9;
    }

    /**
     * Returns the owner layer of the plot with this id, or -1 while no one has bought it.
     */
    private int findLandOwner(int landId) {
        if (TycoonCanvas.guardConst3 != ChecksumTable.values[3]) {
            return 0;
        }
        for (int i = 0; i < landRecords.size(); i++) {
            LandRecord rec = (LandRecord)landRecords.elementAt(i);
            if (rec.landId != landId) continue;
            return rec.owner;
        }
        return -1;
    }

    /**
     * Returns the plot's position in landRecords, or -1 when it hasn't been bought. Callers look
     * it up only after seeing an owner.
     */
    private int findLandIndex(int landId) {
        if (TycoonCanvas.guardConst1 != ChecksumTable.values[1]) {
            return 0;
        }
        for (int i = 0; i < landRecords.size(); i++) {
            if (((LandRecord)landRecords.elementAt(i)).landId != landId) continue;
            return i;
        }
        return -1;
    }

    /**
     * Maps a character layer to its slot in players, or -1 when no player has that layer.
     */
    private static int findPlayerIndex(int layer) {
        if (TycoonCanvas.guardConst7 != ChecksumTable.values[7]) {
            return 0;
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i].layer != layer) continue;
            return i;
        }
        return -1;
    }

    /**
     * Records a purchase. It stores the tile type, land id and owner, places the building on the
     * neighbouring tile that landSideAt names (0 above, 1 below, 2 left, 3 right), charges the
     * price and ends the turn with a message. Callers check affordability beforehand.
     */
    private void buyLand(Sprite player) {
        if (TycoonCanvas.guardConst6 != ChecksumTable.values[6]) {
            return;
        }
        LandRecord record = new LandRecord();
        record.landType = gameMap.tileTypeAt(player.posX, player.posY);
        record.landId = gameMap.landIdAt(player.posX, player.posY);
        record.level = 0;
        record.owner = player.layer;
        switch (gameMap.landSideAt(player.posX, player.posY)) {
            case 0: {
                record.x = player.posX;
                record.y = player.posY - gameMap.tileH;
                break;
            }
            case 1: {
                record.x = player.posX;
                record.y = player.posY + gameMap.tileH;
                break;
            }
            case 2: {
                record.x = player.posX - gameMap.tileW;
                record.y = player.posY;
                break;
            }
            case 3: {
                record.x = player.posX + gameMap.tileW;
                record.y = player.posY;
                break;
            }
        }
        // Shifts the building's drawing point to (16, 32) within that tile; paint subtracts the
        // camera position from these coordinates.
        record.x+=16;
        record.y+=32;
        record.sprite = buildingSprite;
        record.sprite.visible = true;
        // Building animations come four per owner, so owner 2 at level 0 uses action 8; paint adds
        // the level later.
        this.setPlayerFrame(record.sprite, record.owner << 2);
        TycoonCanvas.addCash(player, -landPrices[record.landType - 5]);
        landRecords.addElement(record);
        player.turnDone = true;
        messageText = new StringBuffer(String.valueOf(playerNames[player.layer])).append("\u8d2d\u4e70\u4e86\u571f\u5730").toString();
        buyMenu = null;
        showMessage((byte)9);
    }

    /**
     * Changes the level of the plot under (posX, posY) by upgradeLevel, clamped to 0–3, and
     * charges the plot's base price when a player is given. Cards pass null to change the level
     * for free. Exceptions are swallowed, so a position with no bought plot leaves everything
     * unchanged.
     */
    private void upgradeLand(Sprite player, int posX, int posY, int upgradeLevel) {
        if (TycoonCanvas.guardConst4 != ChecksumTable.values[4]) {
            return;
        }
        try {
            LandRecord rec = (LandRecord)landRecords.elementAt(findLandIndex(gameMap.landIdAt(posX, posY)));
            rec.level+=upgradeLevel;
            if (rec.level > 3) {
                rec.level = 3;
            } else if (rec.level < 0) {
                rec.level = 0;
            }
            if (player == null) {
                return;
            }
            TycoonCanvas.addCash(player, -landPrices[rec.landType - 5]);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Adds a signed amount to cash. A result below 0 becomes 0 and one above 1,000,000 becomes
     * 999,999: 999,900 + 200 ends at 999,999, and 300 − 500 ends at 0.
     */
    private static void addCash(Sprite player, int amount) {
        if (TycoonCanvas.guardConst4 != ChecksumTable.values[4]) {
            return;
        }
        player.cash+=amount;
        if (player.cash < 0) {
            player.cash = 0;
        } else if (player.cash > 1000000) {
            player.cash = 999999;
        }
    }

    /**
     * Applies the same clamping to the bank balance, so a toll larger than the bank simply empties
     * it.
     */
    private static void addBank(Sprite player, int amount) {
        if (TycoonCanvas.guardConst0 != ChecksumTable.values[0]) {
            return;
        }
        player.bank+=amount;
        if (player.bank < 0) {
            player.bank = 0;
        } else if (player.bank > 1000000) {
            player.bank = 999999;
        }
    }

    /**
     * Toll for a plot: the base price of its tile type times the number of plots of that type the
     * same owner holds. An owner with two type-6 plots charges 2 × 300 = 600.
     */
    private int landValue(LandRecord target) {
        if (TycoonCanvas.guardConst1 != ChecksumTable.values[1]) {
            return 0;
        }
        int basePrice = landPrices[target.landType - 5];
        int count = 0;
        for (int i = 0; i < landRecords.size(); i++) {
            LandRecord rec = (LandRecord)landRecords.elementAt(i);
            if (rec.landType != target.landType || rec.owner != target.owner) continue;
            ++count;
        }
        return count * basePrice;
    }

    /**
     * Stops the music, loads the system menu images, builds a four-row menu and saves the current
     * state for closeSystemMenu.
     */
    private void openSystemMenu() {
        if (TycoonCanvas.guardConst0 != ChecksumTable.values[0]) {
            return;
        }
        if (music != null) {
            music.stop();
        }
        systemMenuBackground = TycoonCanvas.loadImage("/Image/systemMenuBg.png");
        systemPointer = TycoonCanvas.loadImage("/Image/systemPoint.png");
        systemSoundImage = TycoonCanvas.loadImage("/Image/systemSound.png");
        systemMenu = new TextMenu(new Image[4], 4, 4, 4, 1);
        previousState = state;
        state = 6;
    }

    /**
     * Restarts the music, frees the system menu and its images, and returns to the state saved
     * when it opened.
     */
    private void closeSystemMenu() {
        if (TycoonCanvas.guardConst5 != ChecksumTable.values[5]) {
            return;
        }
        music.play();
        systemMenuBackground = null;
        systemPointer = null;
        systemSoundImage = null;
        systemMenu = null;
        System.gc();
        state = previousState;
        previousState = -1;
    }

    /**
     * Stops the music, loads the pause image and saves the current state; the right soft key in
     * keyPressed undoes it.
     */
    private void pauseGame() {
        if (TycoonCanvas.guardConst3 != ChecksumTable.values[3]) {
            return;
        }
        if (music != null) {
            music.stop();
        }
        pauseImage = TycoonCanvas.loadImage("/Image/pause.png");
        pausedState = state;
        state = 7;
    }

    /**
     * Pauses when the canvas is hidden, unless it is already paused. The check stops a second hide
     * from overwriting pausedState with 7.
     */
    protected final void hideNotify() {
        if (TycoonCanvas.guardConst2 != ChecksumTable.values[2]) {
            return;
        }
        if (state != 7) {
            this.pauseGame();
        }
    }

    /**
     * Receives menu choices and dispatches on which menu field the source is.
     */
    public final void onMenuSelect(Object source, int optionIndex) {
        if (TycoonCanvas.guardConst5 != ChecksumTable.values[5]) {
            return;
        }
        if (source == mainMenu) {
            switch (optionIndex) {
                case 0: {
                    loadPlayerSelect();
                    break;
                }
                // Toggles the sound flag, stopping the music when it becomes true and playing it
                // when false, as the sound prompt does.
                case 1: {
                    soundOn = !soundOn;
                    if (soundOn) {
                        music.stop();
                        break;
                    }
                    music.play();
                    break;
                }
                // Options 2 and 3 load the help image and wrap help page 0 or 1 into lines.
                case 2:
                case 3: {
                    helpImage = TycoonCanvas.loadImage("/Image/help.png");
                    String text = helpTexts[optionIndex - 2];
                    // wrap the help text into lines that fit the screen
                    Vector lines = new Vector();
                    // Lines may use the screen width minus 35, which is 205 px.
                    int maxWidth = screenWidth - 35;
                    Font font = defaultFont;
                    StringBuffer textBuffer = new StringBuffer(text);
                    StringBuffer token = new StringBuffer();
                    StringBuffer line = new StringBuffer();
                    // Latin letters gather into a word token, so a word stays whole. A newline or
                    // space flushes the token, moving it to a new line if it won't fit. Any other
                    // character is placed on its own, starting a new line when the current one is
                    // already full. A space that ends a token is not copied.
                    for (int i = 0; i < textBuffer.length(); i++) {
                        char c = textBuffer.charAt(i);
                        if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                            token.append(c);
                            continue;
                        }
                        if (c == '\n') {
                            if (token.length() != 0) {
                                int length = font.stringWidth(token.toString()) + font.stringWidth(line.toString());
                                if (length > maxWidth) {
                                    lines.addElement(line.toString());
                                    // Deleting up to capacity clears the whole buffer, because
                                    // StringBuffer.delete clamps the end to the length.
                                    line.delete(0, line.capacity());
                                    line.append(token.toString());
                                } else {
                                    line.append(token.toString());
                                }
                                token.delete(0, token.capacity());
                            }
                            lines.addElement(line.toString());
                            line.delete(0, line.capacity());
                            continue;
                        }
                        if (c == ' ') {
                            if (token.length() != 0) {
                                int length = font.stringWidth(token.toString()) + font.stringWidth(line.toString());
                                if (length > maxWidth) {
                                    lines.addElement(line.toString());
                                    line.delete(0, line.capacity());
                                    line.append(token.toString());
                                } else {
                                    line.append(token.toString());
                                }
                                token.delete(0, token.capacity());
                                continue;
                            }
                            line.append(c);
                            continue;
                        }
                        if (token.length() != 0) {
                            int length = font.stringWidth(token.toString()) + font.stringWidth(line.toString());
                            if (length > maxWidth) {
                                lines.addElement(line.toString());
                                line.delete(0, line.capacity());
                                line.append(token.toString());
                            } else {
                                line.append(token.toString());
                            }
                            token.delete(0, token.capacity());
                        } else {
                            int width = font.stringWidth(line.toString());
                            if (width >= maxWidth) {
                                lines.addElement(line.toString());
                                line.delete(0, line.capacity());
                            }
                        }
                        line.append(c);
                    }
                    lines.addElement(line.toString());
                    line.delete(0, line.capacity());
                    String[] lineArray = new String[lines.size()];
                    for (int i = 0; i < lines.size(); i++) {
                        lineArray[i] = (String)lines.elementAt(i);
                    }
                    textMenu = new TextMenu(lineArray, 5, 5, 10, 1, screenWidth);
                    textMenu.enabled = false;
                    if (lineArray.length > 10) {
                        textMenu.clipped = true;
                    }
                    previousState = state;
                    state = 5;
                    break;
                }
                // Quit: stops the music, sets state to -1 so run() ends its loop, and calls
                // Main.quit().
                case 4: {
                    if (music != null) {
                        music.stop();
                    }
                    state = -1;
                    Main.quit();
                }
            }
            return;
        }
        // System menu choices: 0 resumes, 1 flips only the sound flag, 2 loads the title screen
        // and 3 quits.
        if (source == systemMenu) {
            switch (optionIndex) {
                case 0: {
                    closeSystemMenu();
                    break;
                }
                case 1: {
                    soundOn = !soundOn;
                    break;
                }
                case 2: {
                    loadMainMenu();
                    break;
                }
                case 3: {
                    if (music != null) {
                        music.stop();
                    }
                    state = -1;
                    Main.quit();
                }
            }
            return;
        }
        // Action 0 rolls only when the dice are idle and the player is standing with no steps
        // left. It hides the selection and disables the menu until advanceTurn turns it back on.
        // Action 1 opens the cards and 2 the system menu.
        if (source == actionMenu) {
            switch (optionIndex) {
                case 0: {
                    if (rollingSprite.action != 0 || players[currentPlayer].action > 3 || players[currentPlayer].stepsLeft != 0) break;
                    this.actionMenu.selected = -1;
                    actionMenu.enabled = false;
                    rollingSprite.visible = true;
                    break;
                }
                case 1: {
                    this.openCardMenu();
                    break;
                }
                case 2: {
                    this.openSystemMenu();
                }
            }
            return;
        }
        // Buying needs cash strictly above the price; otherwise the choice is ignored and the
        // prompt stays open.
        if (source == buyMenu) {
            switch (optionIndex) {
                case 0: {
                    if (players[currentPlayer].cash <= landPrices[gameMap.tileTypeAt(players[currentPlayer].posX, players[currentPlayer].posY) - 5]) break;
                    buyLand(players[currentPlayer]);
                    break;
                }
                case 1: {
                    declineBuy();
                }
            }
            return;
        }
        // Upgrading uses the same cash rule, charges the base price again and ends the turn
        // through declineUpgrade.
        if (source == upgradeMenu) {
            switch (optionIndex) {
                case 0: {
                    if (players[currentPlayer].cash <= landPrices[gameMap.tileTypeAt(players[currentPlayer].posX, players[currentPlayer].posY) - 5]) break;
                    upgradeLand(players[currentPlayer], players[currentPlayer].posX, players[currentPlayer].posY, 1);
                    declineUpgrade();
                    break;
                }
                case 1: {
                    declineUpgrade();
                }
            }
            return;
        }
        // The character choice is stored, then map select loads.
        if (source == this.playerMenu) {
            selectedPlayer = optionIndex;
            loadTarget = 10;
            beginLoad();
            return;
        }
        // The map choice is stored, then the board loads.
        if (source == this.mapMenu) {
            selectedMap = optionIndex;
            loadTarget = 9;
            beginLoad();
            return;
        }
        // Choices 0 (deposit) and 1 (withdraw) open the seven-digit amount entry at zero with the
        // cursor on the units digit. Choice 2 leaves and ends the turn.
        if (source == this.bankMenu) {
            switch (optionIndex) {
                case 0:
                case 1: {
                    bankMenuBackground = null;
                    bankMenu = null;
                    bankBackground = TycoonCanvas.loadImage("/Image/bankBg.png");
                    bankPointer = TycoonCanvas.loadImage("/Image/bankPoint.png");
                    bankDigits = new int[7];
                    bankDigitCursor = bankDigits.length - 1;
                    if (optionIndex == 0) {
                        bankAmount = players[currentPlayer].cash;
                        bankDepositMode = true;
                    } else {
                        bankAmount = players[currentPlayer].bank;
                        bankDepositMode = false;
                    }
                    state = 19;
                    break;
                }
                case 2: {
                    bankMenuBackground = null;
                    bankMenu = null;
                    advanceTurn();
                    state = 9;
                }
            }
            return;
        }
        // The menu row is the hand slot. Types 1 and 5 pick among all three players, type 4 among
        // the two computer players, and 0, 2 and 3 act on the current player at once.
        if (source == cardMenu) {
            Point p = (Point)players[currentPlayer].cards.elementAt(optionIndex);
            switch (p.x) {
                case 1:
                case 5: {
                    openTargetMenu(3, optionIndex);
                    break;
                }
                case 4: {
                    openTargetMenu(2, optionIndex);
                    break;
                }
                case 2:
                case 3:
                case 0: {
                    useCard(players[currentPlayer], optionIndex);
                }
            }
            return;
        }
        // With targetCount 2, row i maps to players[i + 1], skipping the human at index 0.
        if (source == targetMenu) {
            if (targetCount == 3) {
                useCard(players[optionIndex], targetSlot);
                closeTargetMenu();
            } else if (targetCount == 2) {
                useCard(players[optionIndex + 1], targetSlot);
                closeTargetMenu();
            }
        }
    }

    /**
     * Applies the card in the current player's slotIndex to player. Success shows a message
     * returning to the board and uses up one card; failure keeps the card and returns the human to
     * the card menu. Type 0 gives player the plot under it when someone else owns it; 2 and 3
     * lower or raise the plot under the current player for free; 1 slows player; 4 moves a tenth
     * of player's cash to the current player; 5 turns player around.
     */
    private void useCard(Sprite player, int slotIndex) {
        if (TycoonCanvas.guardConst5 != ChecksumTable.values[5]) {
            return;
        }
        Point p = (Point)players[currentPlayer].cards.elementAt(slotIndex);
        switch (p.x) {
            case 0: {
                int owner = findLandOwner(gameMap.landIdAt(player.posX, player.posY));
                if (owner == -1 || owner == player.layer) {
                    messageText = "\u65e0\u6cd5\u4f7f\u7528\u5361\u7247";
                    if (players[currentPlayer].layer == selectedPlayer) {
                        showMessage((byte)21);
                    } else {
                        showMessage((byte)9);
                    }
                } else {
                    LandRecord rec = (LandRecord)landRecords.elementAt(findLandIndex(gameMap.landIdAt(player.posX, player.posY)));
                    rec.owner = player.layer;
                    messageText = new StringBuffer(String.valueOf(playerNames[players[currentPlayer].layer])).append("\u4f7f\u7528\u4e86\u62a2\u5730\u5361").toString();
                    showMessage((byte)9);
                    this.removeGoods(players[currentPlayer], p.x);
                }
                break;
            }
            case 2: {
                int owner = findLandOwner(gameMap.landIdAt(players[currentPlayer].posX, players[currentPlayer].posY));
                if (owner == -1) {
                    messageText = "\u65e0\u6cd5\u4f7f\u7528\u5361\u7247";
                    if (player.layer == selectedPlayer) {
                        showMessage((byte)21);
                    } else {
                        showMessage((byte)9);
                    }
                    break;
                }
                upgradeLand(null, players[currentPlayer].posX, players[currentPlayer].posY, -1);
                messageText = new StringBuffer(String.valueOf(playerNames[players[currentPlayer].layer])).append("\u4f7f\u7528\u4e86\u62c6\u623f\u5361").toString();
                showMessage((byte)9);
                this.removeGoods(players[currentPlayer], p.x);
                break;
            }
            case 3: {
                int owner = findLandOwner(gameMap.landIdAt(players[currentPlayer].posX, players[currentPlayer].posY));
                if (owner == -1) {
                    messageText = "\u65e0\u6cd5\u4f7f\u7528\u5361\u7247";
                    if (player.layer == selectedPlayer) {
                        showMessage((byte)21);
                    } else {
                        showMessage((byte)9);
                    }
                    break;
                }
                upgradeLand(null, players[currentPlayer].posX, players[currentPlayer].posY, 1);
                messageText = new StringBuffer(String.valueOf(playerNames[players[currentPlayer].layer])).append("\u4f7f\u7528\u4e86\u5efa\u623f\u5361").toString();
                showMessage((byte)9);
                this.removeGoods(players[currentPlayer], p.x);
                break;
            }
            case 1: {
                // advanceTurn counts slowTurns down at the start of each of the target's turns,
                // and while it stays above 0 the dice land on action 2, one step. A player slowed
                // during someone else's turn walks one step on each of its next three turns.
                // actionOffset 8 selects the alternate animation set until then.
                player.slowTurns = 4;
                player.actionOffset = 8;
                this.setPlayerFrame(player, player.direction);
                messageText = new StringBuffer("\u5bf9").append(playerNames[player.layer]).append("\u4f7f\u7528\u4e86\u4e4c\u9f9f\u5361").toString();
                showMessage((byte)9);
                this.removeGoods(players[currentPlayer], p.x);
                break;
            }
            case 4: {
                // Tax is a tenth of the target's cash, rounded down: 35,000 moves 3,500 to the
                // current player.
                int tax = player.cash / 10;
                TycoonCanvas.addCash(players[currentPlayer], tax);
                TycoonCanvas.addCash(player, -tax);
                messageText = new StringBuffer("\u5bf9").append(playerNames[player.layer]).append("\u4f7f\u7528\u4e86\u67e5\u7a0e\u5361").toString();
                showMessage((byte)9);
                this.removeGoods(players[currentPlayer], p.x);
                break;
            }
            // Reverses the direction and toggles reversed, so the corner turns in run() are
            // mirrored as well.
            case 5: {
                switch (player.direction) {
                    case 0: {
                        player.direction = 1;
                        break;
                    }
                    case 1: {
                        player.direction = 0;
                        break;
                    }
                    case 2: {
                        player.direction = 3;
                        break;
                    }
                    case 3: {
                        player.direction = 2;
                    }
                }
                player.reversed = !player.reversed;
                this.setPlayerFrame(player, player.direction);
                messageText = new StringBuffer("\u5bf9").append(playerNames[player.layer]).append("\u4f7f\u7528\u4e86\u8f6c\u5411\u5361").toString();
                showMessage((byte)9);
                this.removeGoods(players[currentPlayer], p.x);
            }
        }
    }

    /**
     * Opens a target list of optionCount rows for the card in slotIndex; onMenuSelect maps the
     * chosen row to a player by targetCount.
     */
    private void openTargetMenu(int optionCount, int slotIndex) {
        if (TycoonCanvas.guardConst5 != ChecksumTable.values[5]) {
            return;
        }
        Image[] images = new Image[optionCount];
        targetMenu = new TextMenu(images, 4, 4, images.length, 1);
        targetSlot = slotIndex;
        targetCount = optionCount;
        state = 22;
    }

    /**
     * Clears the target menu, slot and count. The state is left as the message that useCard has
     * already opened.
     */
    private void closeTargetMenu() {
        if (TycoonCanvas.guardConst4 != ChecksumTable.values[4]) {
            return;
        }
        targetMenu = null;
        targetSlot = -1;
        targetCount = -1;
    }

    /**
     * Performs a load. It drops every screen's images, the land records, intro particles, players,
     * the main and character menus and all cached sprite resources, then collects garbage. Next it
     * builds the screen for target (4 title, 9 board, 10 map select, 12 character select, 23
     * intro) and sets loadComplete; any other target only clears.
     */
    public final void enterState(int target) {
        if (TycoonCanvas.guardConst4 != ChecksumTable.values[4]) {
            return;
        }
        gameMap = null;
        logoImages = null;
        introImages = null;
        mainBackground = null;
        mainForeground = null;
        soundImage = null;
        mainMenuText = null;
        mainMenuForeground = null;
        pressKeyImage = null;
        mainMenuSound = null;
        selectPlayerBackground = null;
        selectBackground = null;
        playerPointer = null;
        gameWinImage = null;
        gameOverImage = null;
        helpImage = null;
        uiBackgroundUp = null;
        uiForegroundUp = null;
        uiPointer = null;
        uiBackgroundDown = null;
        yesNoBackground = null;
        yesNoPointer = null;
        bankMenuBackground = null;
        bankBackground = null;
        moneyDigits = null;
        bankPointer = null;
        shopBackground = null;
        goodsImages = null;
        cardMenuBackground = null;
        selectPlayerForeground = null;
        selectMapBackground = null;
        selectMapForeground = null;
        landRecords.removeAllElements();
        introParticles.removeAllElements();
        players = null;
        mainMenu = null;
        playerMenu = null;
        for (int i = 0; i < resourceCache.length; i++) {
            TycoonCanvas.resourceCache[i] = null;
        }
        System.gc();
        switch (target) {
            case 4: {
                mainBackground = TycoonCanvas.loadImage("/Image/mainBg.png");
                mainForeground = TycoonCanvas.loadImage("/Image/mainFg.png");
                pressKeyImage = TycoonCanvas.loadImage("/Image/pressKey.png");
                animTick = 0;
                mainMenuText = TycoonCanvas.loadImage("/Image/mainMenuText.png");
                mainMenuForeground = TycoonCanvas.loadImage("/Image/mainMenuFg.png");
                mainMenuSound = TycoonCanvas.loadImage("/Image/mainMenuSound.png");
                // The title screen starts the music whatever soundOn says.
                music.play();
                mainMenu = new TextMenu(new Image[5], 0, 0, 5, 1);
                break;
            }
            case 9: {
                gameMap = new TileMap(this);
                gameMap.loadMap("/Image/map.png", new StringBuffer("/Image/map").append(selectedMap).append(".bin").toString(), 0);
                // Turn order puts the human's character first, followed by the other two in random
                // order.
                int[] order = new int[]{0, 1, 2};
                this.shuffleToFront(order, selectedPlayer);
                players = new Sprite[3];
                for (int i = 0; i < players.length; i++) {
                    Sprite player = new Sprite();
                    player.layer = order[i];
                    // Character 0 uses resources 0–1, character 1 uses 2–3 and character 2 uses
                    // 4–5. Characters 1 and 2 start with a second card of type 1 and 3
                    // respectively, on top of one card of every type added below.
                    switch (order[i]) {
                        case 0: {
                            player.values = new int[]{0, 1};
                            break;
                        }
                        case 1: {
                            player.values = new int[]{2, 3};
                            this.addGoods(player, 1, 1);
                            break;
                        }
                        case 2: {
                            player.values = new int[]{4, 5};
                            this.addGoods(player, 3, 1);
                        }
                    }
                    this.addGoods(player, 0, 1);
                    this.addGoods(player, 1, 1);
                    this.addGoods(player, 3, 1);
                    this.addGoods(player, 4, 1);
                    this.addGoods(player, 5, 1);
                    this.addGoods(player, 2, 1);
                    // The sprite data must be cached before setPlayerFrame, which reads it through
                    // getSpriteData without loading it.
                    TycoonCanvas.preloadResources(player.values);
                    player.cash = 35000;
                    player.bank = 300000;
                    player.posX = 32 * startPositions[selectedMap][order[i]][0];
                    player.posY = 32 * startPositions[selectedMap][order[i]][1];
                    player.direction = startDirections[selectedMap][order[i]];
                    this.setPlayerFrame(player, player.direction);
                    player.speed = 4;
                    players[i] = player;
                }
                // Starts at the last slot, so the advanceTurn call below wraps to index 0 and the
                // human moves first.
                currentPlayer = players.length - 1;
                uiBackgroundUp = TycoonCanvas.loadImage("/Image/UiBgUP.png");
                uiForegroundUp = TycoonCanvas.loadImage("/Image/UiFgUP.png");
                uiPointer = TycoonCanvas.loadImage("/Image/uiPoint.png");
                uiBackgroundDown = TycoonCanvas.loadImage("/Image/UiBgDown.png");
                yesNoBackground = TycoonCanvas.loadImage("/Image/yn.png");
                yesNoPointer = TycoonCanvas.loadImage("/Image/ynPoint.png");
                moneyDigits = TycoonCanvas.loadImage("/Image/moneyNum.png");
                TycoonCanvas.loadImage("/Image/m.png");
                // Dice placed at the screen centre; paint draws them in screen coordinates,
                // unaffected by the camera.
                rollingSprite = new Sprite(new int[]{6, 7});
                rollingSprite.posX = TycoonCanvas.screenWidth / 2;
                rollingSprite.posY = TycoonCanvas.screenHeight / 2;
                TycoonCanvas.preloadResources(rollingSprite.values);
                rollingSprite.visible = false;
                buildingSprite = new Sprite(new int[]{8, 9});
                TycoonCanvas.preloadResources(buildingSprite.values);
                goodsImages = new Image[6];
                for (int i = 0; i < goodsImages.length; i++) {
                    goodsImages[i] = TycoonCanvas.loadImage(new StringBuffer("/Image/goods").append(i).append(".png").toString());
                }
                // Three action entries, in the order onMenuSelect handles them: roll, cards,
                // system menu.
                actionMenu = new TextMenu(new Image[3], 4, 4, 1, 3);
                this.advanceTurn();
                break;
            }
            case 10: {
                selectBackground = TycoonCanvas.loadImage("/Image/selectBg.png");
                selectMapBackground = TycoonCanvas.loadImage("/Image/selectMapBg.png");
                selectMapForeground = TycoonCanvas.loadImage("/Image/selectMapFg.png");
                mapPointer = TycoonCanvas.loadImage("/Image/uiPoint.png");
                mapMenu = new TextMenu(new Image[3], 4, 4, 1, 3);
                break;
            }
            case 12: {
                selectBackground = TycoonCanvas.loadImage("/Image/selectBg.png");
                selectPlayerBackground = TycoonCanvas.loadImage("/Image/selectPlayerBg.png");
                selectPlayerForeground = TycoonCanvas.loadImage("/Image/selectPlayerFg.png");
                playerPointer = TycoonCanvas.loadImage("/Image/uiPoint.png");
                animTick = 0;
                playerMenu = new TextMenu(new Image[3], 4, 4, 1, 3);
                break;
            }
            case 23: {
                introFrame = 0;
                introImages = new Image[7];
                for (int i = 0; i < introImages.length; i++) {
                    introImages[i] = TycoonCanvas.loadImage(new StringBuffer("/Image/").append(i).append(".png").toString());
                }
                introWave = 0;
                break;
            }
        }
        // Lets run(), which polls in state 2, move on to loadTarget.
        loadComplete = true;
    }

    /**
     * Loads and caches every resource id in a sprite's value list.
     */
    private static void preloadResources(int[] keys) {
        if (TycoonCanvas.guardConst2 != ChecksumTable.values[2]) {
            return;
        }
        for (int i = 0; i < keys.length; i++) {
            TycoonCanvas.loadResource(keys[i]);
        }
    }

    /**
     * Returns the cached object for a resource id, loading it on first use: an Image for names
     * ending in png, SpriteData for names ending in bin. A failed image load leaves null, so the
     * next call tries again.
     */
    private static Object loadResource(int id) {
        if (TycoonCanvas.guardConst7 != ChecksumTable.values[7]) {
            return null;
        }
        if (resourceCache[id] == null) {
            String name = resourceNames[id];
            if (name.endsWith("png")) {
                TycoonCanvas.resourceCache[id] = TycoonCanvas.loadImage(new StringBuffer("/Image/").append(resourceNames[id]).toString());
            } else if (name.endsWith("bin")) {
                TycoonCanvas.resourceCache[id] = TycoonCanvas.loadSpriteData(new StringBuffer("/Image/").append(resourceNames[id]).toString());
            }
        }
        return resourceCache[id];
    }

    /**
     * Returns the cached sprite data of a value list, whose last entry is the .bin id. It does not
     * load, so preloadResources must have run since the last enterState.
     */
    private static SpriteData getSpriteData(int[] values) {
        if (TycoonCanvas.guardConst3 != ChecksumTable.values[3]) {
            return null;
        }
        return (SpriteData)resourceCache[values[values.length - 1]];
    }

    /**
     * Creates an image from a resource path; on failure it prints the path and returns null.
     */
    public static Image loadImage(String fileName) {
        if (TycoonCanvas.guardConst2 != ChecksumTable.values[2]) {
            return null;
        }
        Image image = null;
        try {
            image = Image.createImage(fileName);
        }
        catch (Exception e) {
            System.out.println(new StringBuffer(String.valueOf(fileName)).append(" Not Add!").toString());
        }
        return image;
    }

    /**
     * Parses a packed sprite file. The header gives counts of images, modules, frames and
     * animations, plus a value type for each section, which readPacked reads as a byte, a short or
     * an int.
     */
    private static SpriteData loadSpriteData(String fileName) {
        if (TycoonCanvas.guardConst2 != ChecksumTable.values[2]) {
            return null;
        }
        SpriteData data = null;
        try {
            data = new SpriteData();
            DataInputStream in = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            int imageCount = TycoonCanvas.readPacked(in, 0, true);
            int moduleValueType = TycoonCanvas.readPacked(in, 0, true);
            int moduleCount = TycoonCanvas.readPacked(in, 1, true);
            int boxValueType = TycoonCanvas.readPacked(in, 0, true);
            int frameCount = TycoonCanvas.readPacked(in, 1, true);
            int partValueType = TycoonCanvas.readPacked(in, 0, true);
            int stepValueType = TycoonCanvas.readPacked(in, 0, true);
            int animationCount = TycoonCanvas.readPacked(in, 1, true);
            int offsetValueType = TycoonCanvas.readPacked(in, 0, true);
            // Image names are read with readUTF; drawing finds images through the sprite's value
            // list instead.
            data.imageNames = new String[imageCount];
            for (int i = 0; i < imageCount; i++) {
                data.imageNames[i] = in.readUTF();
            }
            // Modules take five values each: image slot, source x, source y, width and height.
            data.modules = new short[moduleCount * 5];
            for (int i = 0; i < moduleCount * 5; i++) {
                data.modules[i] = (short)TycoonCanvas.readPacked(in, moduleValueType, true);
            }
            data.frames = new short[frameCount][];
            data.boundingBoxes = new short[frameCount][];
            data.hitBoxes = new short[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                // A flags byte per frame says whether a bounding box (high nibble non-zero) and a
                // hit box (low nibble non-zero) follow; a box that is absent stays all zeros.
                int flags = TycoonCanvas.readPacked(in, 0, false);
                data.boundingBoxes[i] = new short[4];
                data.hitBoxes[i] = new short[4];
                if ((flags >> 4 & 0xff) > 0) {
                    for (int j = 0; j < 4; j++) {
                        data.boundingBoxes[i][j] = (short)TycoonCanvas.readPacked(in, boxValueType, false);
                    }
                }
                if ((flags & 0xf) > 0) {
                    for (int j = 0; j < 4; j++) {
                        data.hitBoxes[i][j] = (short)TycoonCanvas.readPacked(in, boxValueType, false);
                    }
                }
                // Parts take four values each: an unsigned flags byte, then module index, x offset
                // and y offset in the part value type.
                int partCount = TycoonCanvas.readPacked(in, 1, true);
                data.frames[i] = new short[partCount << 2];
                for (int j = 0; j < partCount << 2; j++) {
                    if (j % 4 == 0) {
                        data.frames[i][j] = (short)TycoonCanvas.readPacked(in, 0, true);
                        continue;
                    }
                    data.frames[i][j] = (short)TycoonCanvas.readPacked(in, partValueType, false);
                }
            }
            data.animations = new short[animationCount][];
            data.animationLengths = new byte[animationCount];
            data.animationOffsets = new byte[animationCount << 2];
            for (int i = 0; i < animationCount; i++) {
                // Each animation step is a frame id and a duration in ticks. A trailing byte says
                // whether four offset bytes follow.
                int stepCount = TycoonCanvas.readPacked(in, 1, false);
                data.animationLengths[i] = (byte)stepCount;
                data.animations[i] = new short[stepCount << 1];
                for (int j = 0; j < stepCount; j++) {
                    data.animations[i][j << 1] = (short)TycoonCanvas.readPacked(in, stepValueType, false);
                    data.animations[i][(j << 1) + 1] = (short)TycoonCanvas.readPacked(in, 0, false);
                }
                if (TycoonCanvas.readPacked(in, 0, false) == 0) continue;
                for (int j = 0; j < 4; j++) {
                    data.animationOffsets[(i << 2) + j] = (byte)TycoonCanvas.readPacked(in, offsetValueType, false);
                }
            }
            in.close();
            System.gc();
            return data;
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("IOException ").append(fileName).toString());
        }
        return data;
    }

    /**
     * Reads one value sized by type: 0 is a byte, 1 a short and anything else a four-byte int. The
     * unsigned flag affects only bytes and shorts, so byte 0xFF reads as 255 unsigned and -1
     * signed.
     */
    private static int readPacked(DataInputStream in, int type, boolean unsigned) throws IOException {
        if (TycoonCanvas.guardConst3 != ChecksumTable.values[3]) {
            return 0;
        }
        if (type == 0) {
            if (unsigned) {
                return in.readUnsignedByte();
            }
            return in.readByte();
        }
        if (type == 1) {
            if (unsigned) {
                return in.readUnsignedShort();
            }
            return in.readShort();
        }
        return in.readInt();
    }

    /**
     * Clears to black, sets the font, takes a DirectGraphics for this Graphics, then draws the
     * current state. Intro frames, title ticks and the prompt and message timers advance here, so
     * their timing follows paint calls rather than run().
     */
    public final void paint(Graphics g) {
        if (TycoonCanvas.guardConst4 != ChecksumTable.values[4]) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(defaultFont);
        directGraphics = DirectUtils.getDirectGraphics(g);
        switch (state) {
            case 23: {
                // Intro phases by frame: 0–14 slide image 0 down 13 px per frame; 15–49 add six
                // particles every third frame and drift them; 50–55 alternate images 4 and 5;
                // 56–61 drop image 6 by 20 px per frame; 62–69 hold; from 70 the title screen
                // loads.
                if (introFrame < 15) {
                    g.drawImage(introImages[0], 0, 40 - introImages[0].getHeight() + introFrame * 13, 20);
                } else if (introFrame < 50) {
                    g.drawImage(introImages[0], 0, 40 - introImages[0].getHeight() + 182, 20);
                    // Drift counts from frame 10, so at frame 15 particles are already offset by 5
                    // steps: 40 px left and 30 px down.
                    int offset = introFrame - 10;
                    if (introFrame % 3 == 0) {
                        for (int i = 0; i < 6; i++) {
                            Box box = new Box(this);
                            box.width = Math.abs(random.nextInt() % 3) + 1;
                            box.left = screenWidth + i * 50;
                            box.top = i * (random.nextInt() % 2 * 5);
                            box.height = introWave;
                            box.count = introWave;
                            introParticles.addElement(box);
                        }
                        ++introWave;
                    }
                    for (int i = 0; i < introParticles.size(); i++) {
                        Box box = (Box)introParticles.elementAt(i);
                        g.drawImage(introImages[box.width], box.left + box.height * 20 - (offset << 3), box.top - box.count * 30 + offset * 6, 20);
                    }
                } else if (introFrame < 56) {
                    g.drawImage(introImages[0], 0, 40 - introImages[0].getHeight() + 182, 20);
                    if (introFrame % 2 == 0) {
                        g.drawImage(introImages[4], (screenWidth - introImages[4].getWidth()) / 2, 35, 20);
                    } else {
                        g.drawImage(introImages[5], (screenWidth - introImages[5].getWidth()) / 2, 35, 20);
                    }
                } else if (introFrame < 62) {
                    g.drawImage(introImages[0], 0, 40 - introImages[0].getHeight() + 182, 20);
                    g.drawImage(introImages[4], (screenWidth - introImages[4].getWidth()) / 2, 35, 20);
                    g.drawImage(introImages[6], (screenWidth - introImages[6].getWidth()) / 2, 40 - introImages[6].getHeight() + (introFrame - 56) * 20, 20);
                } else if (introFrame < 70) {
                    g.drawImage(introImages[0], 0, 40 - introImages[0].getHeight() + 182, 20);
                    g.drawImage(introImages[4], (screenWidth - introImages[4].getWidth()) / 2, 35, 20);
                    g.drawImage(introImages[6], (screenWidth - introImages[6].getWidth()) / 2, 40 - introImages[6].getHeight() + 120, 20);
                } else {
                    this.loadMainMenu();
                }
                // Black bands above y 40 and below y 125 confine the intro to a strip.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, 40);
                g.fillRect(0, 125, screenWidth, screenHeight - 125);
                ++introFrame;
                break;
            }
            case 1: {
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImages != null && introStep < 3) {
                    g.drawImage(logoImages[introStep], (screenWidth - logoImages[introStep].getWidth()) / 2, (screenHeight - logoImages[introStep].getHeight()) / 2, 20);
                    return;
                }
                break;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(loadingImage, 10, TycoonCanvas.screenHeight - 60, 20);
                break;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(soundImage, (screenWidth - soundImage.getWidth()) / 2, 60, 20);
                // Soft-key labels are 23×22 cells of selectImage: x 0 is the left label, x 23 the
                // right label on this prompt, and x 46 the right label on other screens.
                TycoonCanvas.drawRegion(g, selectImage, 0, screenHeight - selectImage.getHeight(), 0, 0, 23, 22);
                TycoonCanvas.drawRegion(g, selectImage, screenWidth - 23, screenHeight - selectImage.getHeight(), 23, 0, 23, 22);
                break;
            }
            case 11:
            case 4: {
                g.drawImage(mainBackground, 0, 0, 20);
                ++animTick;
                g.drawImage(mainForeground, (screenWidth - mainForeground.getWidth()) / 2, 30, 20);
                // The prompt blinks: it shows when animTick % 10 is 3–9, seven frames in every
                // ten.
                if (state == 4 && animTick % 10 > 2) {
                    g.drawImage(pressKeyImage, (screenWidth - pressKeyImage.getWidth()) / 2, screenHeight - pressKeyImage.getHeight() - 20, 20);
                }
                if (state != 11) break;
                // Main menu carousel: the previous, selected and next options are 13-px rows of
                // mainMenuText, wrapping at both ends. Whichever row is option 1 also gets the
                // sound icon frame chosen by soundOn.
                int y = screenHeight / 2 + 30;
                g.drawImage(mainMenuForeground, (screenWidth - mainMenuForeground.getWidth()) / 2, y, 20);
                int x = (screenWidth - mainMenuText.getWidth()) / 2;
                int selected = mainMenu.getSelected();
                int previous = selected - 1;
                int next = selected + 1;
                if (previous < 0) {
                    previous = mainMenu.totalRows - 1;
                }
                if (next > mainMenu.totalRows - 1) {
                    next = 0;
                }
                TycoonCanvas.drawRegion(g, mainMenuText, x, y + 8, 0, previous * 13, 49, 13);
                TycoonCanvas.drawRegion(g, mainMenuText, x, y + 25, 0, selected * 13, 49, 13);
                TycoonCanvas.drawRegion(g, mainMenuText, x, y + 43, 0, next * 13, 49, 13);
                if (previous == 1) {
                    TycoonCanvas.drawRegion(g, mainMenuSound, x + 34, y + 8, (soundOn ? 1 : 0) * 13, 0, 13, 49);
                }
                if (selected == 1) {
                    TycoonCanvas.drawRegion(g, mainMenuSound, x + 34, y + 25, (soundOn ? 1 : 0) * 13, 0, 13, 49);
                }
                if (next != 1) break;
                TycoonCanvas.drawRegion(g, mainMenuSound, x + 34, y + 43, (soundOn ? 1 : 0) * 13, 0, 13, 49);
                break;
            }
            case 5: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(helpImage, 0, 0, 20);
                textMenu.paint(g);
                TycoonCanvas.drawRegion(g, selectImage, screenWidth - 23, screenHeight - selectImage.getHeight(), 46, 0, 23, 22);
                break;
            }
            case 6: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int systemMenuX = (screenWidth - systemMenuBackground.getWidth()) / 2;
                int systemMenuY = (screenHeight - systemMenuBackground.getHeight()) / 2;
                g.drawImage(systemMenuBackground, systemMenuX, systemMenuY, 20);
                TycoonCanvas.drawRegion(g, systemSoundImage, systemMenuX + 95, systemMenuY + 53, (soundOn ? 1 : 0) * 20, 0, 20, 20);
                // The pointer moves 30 px per system menu row.
                g.drawImage(systemPointer, systemMenuX + 10, systemMenuY + 25 + systemMenu.getSelected() * 30, 20);
                TycoonCanvas.drawRegion(g, selectImage, 0, screenHeight - selectImage.getHeight(), 0, 0, 23, 22);
                TycoonCanvas.drawRegion(g, selectImage, screenWidth - 23, screenHeight - selectImage.getHeight(), 46, 0, 23, 22);
                break;
            }
            case 7: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(pauseImage, (screenWidth - pauseImage.getWidth()) / 2, (screenHeight - pauseImage.getHeight()) / 2, 20);
                TycoonCanvas.drawRegion(g, selectImage, screenWidth - 23, screenHeight - selectImage.getHeight(), 46, 0, 23, 22);
                break;
            }
            case 9:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22: {
                // Board drawing order: map, buildings and players each sorted by y, the dice,
                // overlays for the current state, then the top and bottom bars.
                gameMap.paint(g);
                // sort buildings by y so nearer ones are drawn last
                int[] drawList = new int[landRecords.size()];
                int[] orderList = new int[landRecords.size()];
                for (int i = 0; i < drawList.length; i++) {
                    drawList[i] = ((LandRecord)landRecords.elementAt(i)).y;
                    orderList[i] = i;
                }
                // Selection sort on y that moves each record's index in orderList along with its
                // key.
                for (int i = 0; i < drawList.length - 1; i++) {
                    int order = drawList[i];
                    int nextOrder = orderList[i];
                    int minIndex = i;
                    for (int j = i + 1; j < drawList.length; j++) {
                        if (drawList[j] < order) {
                            order = drawList[j];
                            nextOrder = orderList[j];
                            minIndex = j;
                        }
                    }
                    drawList[minIndex] = drawList[i];
                    drawList[i] = order;
                    orderList[minIndex] = orderList[i];
                    orderList[i] = nextOrder;
                }
                for (int i = 0; i < orderList.length; i++) {
                    LandRecord record = (LandRecord)landRecords.elementAt(orderList[i]);
                    // Every record shares buildingSprite, so its animation is reset whenever the
                    // next record needs a different action: level plus four per owner.
                    int action = record.level + (record.owner << 2);
                    if (record.sprite.action != action) {
                        this.setPlayerFrame(record.sprite, action);
                    }
                    this.drawPlayer(g, record.sprite, record.x - gameMap.camX, record.y - gameMap.camY);
                }
                // sort players by y the same way
                drawList = new int[players.length];
                orderList = new int[players.length];
                for (int i = 0; i < drawList.length; i++) {
                    drawList[i] = players[i].posY;
                    orderList[i] = i;
                }
                for (int i = 0; i < drawList.length - 1; i++) {
                    int order = drawList[i];
                    int nextOrder = orderList[i];
                    int minIndex = i;
                    for (int j = i + 1; j < drawList.length; j++) {
                        if (drawList[j] < order) {
                            order = drawList[j];
                            nextOrder = orderList[j];
                            minIndex = j;
                        }
                    }
                    drawList[minIndex] = drawList[i];
                    drawList[i] = order;
                    orderList[minIndex] = orderList[i];
                    orderList[i] = nextOrder;
                }
                for (int i = 0; i < orderList.length; i++) {
                    Sprite player = players[orderList[i]];
                    // Players are drawn 16 px right and 22 px down from their map position, minus
                    // the camera.
                    this.drawPlayer(g, player, player.posX - gameMap.camX + 16, player.posY - gameMap.camY + 22);
                }
                if (rollingSprite.visible) {
                    this.drawPlayer(g, rollingSprite, rollingSprite.posX, rollingSprite.posY);
                }
                if (state == 15 && buyMenu != null) {
                    int x = (screenWidth - yesNoBackground.getWidth()) / 2;
                    int y = (screenHeight - yesNoBackground.getHeight()) / 2;
                    String text = new StringBuffer().append(landPrices[gameMap.tileTypeAt(players[currentPlayer].posX, players[currentPlayer].posY) - 5]).append("\u5143").toString();
                    g.drawImage(yesNoBackground, x, y, 20);
                    g.setColor(0);
                    g.drawString(promptText, (screenWidth - g.getFont().stringWidth(promptText)) / 2, y + 15, 20);
                    g.drawString(text, (screenWidth - g.getFont().stringWidth(text)) / 2, y + 40, 20);
                    g.drawImage(yesNoPointer, x + 36 + buyMenu.getSelected() * 69, y + 75, 20);
                    // Each paint of the dialog lowers promptTimer, which the computer's answer in
                    // run() waits on.
                    --promptTimer;
                }
                if (state == 16 && upgradeMenu != null) {
                    int x = (screenWidth - yesNoBackground.getWidth()) / 2;
                    int y = (screenHeight - yesNoBackground.getHeight()) / 2;
                    String text = new StringBuffer().append(landPrices[gameMap.tileTypeAt(players[currentPlayer].posX, players[currentPlayer].posY) - 5]).append("\u5143").toString();
                    g.drawImage(yesNoBackground, x, y, 20);
                    g.setColor(0);
                    g.drawString(promptText, (screenWidth - g.getFont().stringWidth(promptText)) / 2, y + 15, 20);
                    g.drawString(text, (screenWidth - g.getFont().stringWidth(text)) / 2, y + 40, 20);
                    g.drawImage(yesNoPointer, x + 36 + upgradeMenu.getSelected() * 69, y + 75, 20);
                    --promptTimer;
                }
                int x = screenWidth - uiBackgroundUp.getWidth();
                g.drawImage(uiBackgroundUp, x, 0, 20);
                // On the human's turn, the selected action icon is drawn 5 px lower than the
                // others. The pointer appears only then, and not while the selection is -1 during
                // a roll.
                for (int i = 0; i < actionMenu.columns; i++) {
                    if (i == actionMenu.getSelected() && players[currentPlayer].layer == selectedPlayer) {
                        TycoonCanvas.drawRegion(g, uiForegroundUp, x + 30 + i * 30, 9, i * 22, 0, 22, 24);
                        continue;
                    }
                    TycoonCanvas.drawRegion(g, uiForegroundUp, x + 30 + i * 30, 4, i * 22, 0, 22, 24);
                }
                if (actionMenu.getSelected() != -1 && players[currentPlayer].layer == selectedPlayer) {
                    g.drawImage(uiPointer, x + 40 + actionMenu.getSelected() * 30, 20, 20);
                }
                int y = TycoonCanvas.screenHeight - uiBackgroundDown.getHeight();
                g.drawImage(uiBackgroundDown, 0, y, 20);
                // The bottom bar shows the current player's frame 9 as a portrait, then cash and
                // bank as digit strips.
                TycoonCanvas.drawSpriteFrame(g, players[currentPlayer].values, 21, y + 45, 9, false, false);
                TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(players[currentPlayer].cash).toString(), 98, y + 15, 7, 0);
                TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(players[currentPlayer].bank).toString(), 98, y + 38, 7, 0);
                if (state == 18) {
                    x = (screenWidth - bankMenuBackground.getWidth()) / 2 - 40;
                    y = (screenHeight - bankMenuBackground.getHeight()) / 2;
                    g.drawImage(bankMenuBackground, x, y, 20);
                    g.drawImage(uiPointer, x + 45, y + 15 + bankMenu.getSelected() * 18, 20);
                }
                if (state == 19) {
                    x = (screenWidth - bankBackground.getWidth()) / 2;
                    y = (screenHeight - bankBackground.getHeight()) / 2;
                    g.drawImage(bankBackground, x, y, 20);
                    TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(bankAmount).toString(), x + 25, y + 55, 7, 1);
                    int value = this.bankValue(bankDigits);
                    String text = String.valueOf(value);
                    // Pads the amount to seven digits so it lines up with the cursor: 1205 becomes
                    // 0001205.
                    if (value < 10) {
                        text = new StringBuffer("000000").append(text).toString();
                    } else if (value < 100) {
                        text = new StringBuffer("00000").append(text).toString();
                    } else if (value < 1000) {
                        text = new StringBuffer("0000").append(text).toString();
                    } else if (value < 10000) {
                        text = new StringBuffer("000").append(text).toString();
                    } else if (value < 100000) {
                        text = new StringBuffer("00").append(text).toString();
                    } else if (value < 1000000) {
                        text = new StringBuffer("0").append(text).toString();
                    }
                    TycoonCanvas.drawDigits(g, moneyDigits, text, x + 35, y + 15, 7, 1);
                    // The cursor moves 8 px per digit, matching drawDigits with a 7-px glyph and
                    // spacing 1.
                    g.drawImage(bankPointer, x + 36 + (bankDigitCursor << 3), y + 9, 20);
                }
                if (state == 20) {
                    g.drawImage(shopBackground, 0, 0, 20);
                    // The shop shows the previous, selected and next card types, each with price
                    // and chosen count, wrapping around the six types.
                    int selected = shopMenu.getSelected();
                    int previous = selected - 1;
                    int next = selected + 1;
                    if (previous < 0) {
                        previous = goodsImages.length - 1;
                    }
                    if (next > goodsImages.length - 1) {
                        next = 0;
                    }
                    g.drawImage(goodsImages[previous], 67, 111, 20);
                    TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(goodsPrices[previous]).toString(), 116, 127, 7, 0);
                    TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(goodsCounts[previous]).toString(), 156, 127, 7, 0);
                    g.drawImage(goodsImages[selected], 67, 141, 20);
                    TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(goodsPrices[selected]).toString(), 116, 157, 7, 0);
                    TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(goodsCounts[selected]).toString(), 156, 157, 7, 0);
                    g.drawImage(goodsImages[next], 67, 171, 20);
                    TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(goodsPrices[next]).toString(), 116, 187, 7, 0);
                    TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(goodsCounts[next]).toString(), 156, 187, 7, 0);
                    TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(players[currentPlayer].cash).toString(), 138, 80, 7, 1);
                }
                if (state == 21) {
                    x = (screenWidth - cardMenuBackground.getWidth()) / 2;
                    y = (screenHeight - cardMenuBackground.getHeight()) / 2;
                    g.drawImage(cardMenuBackground, x, y, 20);
                    // The menu selection indexes the hand directly, because openCardMenu builds
                    // the entries in hand order.
                    Point point = (Point)players[currentPlayer].cards.elementAt(cardMenu.getSelected());
                    g.drawImage(goodsImages[point.x], x + 28, y + 25, 20);
                    TycoonCanvas.drawDigits(g, moneyDigits, new StringBuffer().append(point.y).toString(), x + 58, y + 44, 7, 0);
                    g.setColor(0);
                    g.drawString(cardNames[point.x], x + 16, y + 56, 20);
                }
                if (state == 22) {
                    // The target box uses 20 px per row, 60 px tall for three rows and 40 for two.
                    // Three nested fills draw the border, and the selected row is filled.
                    int menuHeight = 60;
                    if (targetCount == 2) {
                        menuHeight = 40;
                    }
                    x = (screenWidth - 80) / 2;
                    y = (screenHeight - menuHeight) / 2;
                    g.setColor(1913984);
                    g.fillRect(x - 2, y - 2, 84, menuHeight + 4);
                    g.setColor(12315903);
                    g.fillRect(x - 1, y - 1, 82, menuHeight + 2);
                    g.setColor(8640246);
                    g.fillRect(x, y, 80, menuHeight);
                    g.setColor(16776960);
                    g.fillRect(x, y + 20 * targetMenu.getSelected(), 80, 20);
                    g.setColor(0);
                    for (int i = 0; i < targetMenu.totalRows; i++) {
                        Sprite target;
                        if (targetCount == 3) {
                            target = players[i];
                        } else {
                            target = players[i + 1];
                        }
                        g.drawString(playerNames[target.layer], (TycoonCanvas.screenWidth - g.getFont().stringWidth(playerNames[target.layer])) / 2, y + 2 + i * 20, 20);
                    }
                }
                if (state == 17) {
                    // The test uses the value before the decrement, so from 20 the message is
                    // drawn for 22 paints and restoreFromMessage runs on the last of them.
                    if (messageTimer-- < 0) {
                        this.restoreFromMessage();
                    }
                    y = TycoonCanvas.screenHeight / 2 - 30;
                    g.setColor(1913984);
                    g.fillRect(0, y - 2, TycoonCanvas.screenWidth, 28);
                    g.setColor(12315903);
                    g.fillRect(0, y - 1, TycoonCanvas.screenWidth, 26);
                    g.setColor(8640246);
                    g.fillRect(0, y, TycoonCanvas.screenWidth, 24);
                    g.setColor(0);
                    g.drawString(messageText, 5, y + 2, 20);
                    return;
                }
                break;
            }
            case 10: {
                int x = (screenWidth - selectMapForeground.getWidth()) / 2;
                g.drawImage(selectBackground, 0, 0, 20);
                g.drawImage(selectMapBackground, (screenWidth - selectMapBackground.getWidth()) / 2, 20, 20);
                g.drawImage(selectMapForeground, x, 70, 20);
                int mapSelection = mapMenu.getSelected();
                // The pointer moves 51 px per option across the foreground image.
                g.drawImage(mapPointer, x + mapSelection * 51 + 20, 120, 20);
                break;
            }
            case 12: {
                int x = (screenWidth - selectPlayerForeground.getWidth()) / 2;
                g.drawImage(selectBackground, 0, 0, 20);
                g.drawImage(selectPlayerBackground, (screenWidth - selectPlayerBackground.getWidth()) / 2, 20, 20);
                g.drawImage(selectPlayerForeground, x, 70, 20);
                int playerSelection = this.playerMenu.getSelected();
                g.drawImage(playerPointer, x + playerSelection * 51 + 20, 120, 20);
                g.setColor(0);
                g.drawString(playerNames[playerSelection], (screenWidth - g.getFont().stringWidth(playerNames[playerSelection])) / 2, screenHeight - 50, 20);
                break;
            }
            case 14: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(gameWinImage, 0, 0, 20);
                break;
            }
            case 13: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(gameOverImage, (screenWidth - gameOverImage.getWidth()) / 2, 60, 20);
            }
        }
    }

    // buffer layout: [0] current frame, [1] animation, [2] animation step, [3] tick within step
    private void setPlayerFrame(Sprite sprite, int action) {
        if (TycoonCanvas.guardConst3 != ChecksumTable.values[3]) {
            return;
        }
        // The animation index adds actionOffset, so a slowed sprite plays the alternate set, while
        // action keeps the plain value that the turn logic tests. Steps are stored as (frame,
        // duration) pairs, so step s's frame sits at index 2s, read here as an unsigned byte.
        sprite.buffer[1] = action + sprite.actionOffset;
        sprite.buffer[2] = 0;
        sprite.buffer[3] = 0;
        sprite.buffer[0] = TycoonCanvas.getSpriteData(sprite.values).animations[sprite.buffer[1]][sprite.buffer[2] << 1] & 0xff;
        sprite.animationEnded = false;
        sprite.action = action;
    }

    /**
     * Draws a width×height cell of image from (srcX, srcY) at (destX, destY) by clipping and
     * shifting the whole image, then resets the clip to the full screen.
     */
    private static void drawRegion(Graphics g, Image image, int destX, int destY, int srcX, int srcY, int width, int height) {
        if (TycoonCanvas.guardConst0 != ChecksumTable.values[0]) {
            return;
        }
        g.setClip(destX, destY, width, height);
        g.drawImage(image, destX - srcX, destY - srcY, 20);
        g.setClip(0, 0, TycoonCanvas.screenWidth, TycoonCanvas.screenHeight);
    }

    /**
     * Draws each character from a strip of 7-px-wide glyphs 0–9, advancing 7 + spacing px per
     * character, then restores the caller's clip. The character '3' shows the strip shifted 21 px
     * left inside its clip.
     */
    private static void drawDigits(Graphics g, Image image, String value, int destX, int destY, int digitWidth, int spacing) {
        if (TycoonCanvas.guardConst7 != ChecksumTable.values[7]) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < value.length(); i++) {
            // a one-character string hashes to its character code
            int digit = value.substring(i, i + 1).hashCode() - 48;
            int x = i * (spacing + 7) + destX;
            int y = destY;
            g.setClip(x, y, 7, image.getHeight());
            g.drawImage(image, x - digit * 7, y, 20);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Opens a classpath resource as a DataInputStream, resolved through String's class.
     */
    public static DataInputStream openStream(String resourceName) {
        if (TycoonCanvas.guardConst6 != ChecksumTable.values[6]) {
            return null;
        }
        return new DataInputStream("QN".getClass().getResourceAsStream(resourceName));
    }

    /**
     * Closes the stream, ignoring any error, then runs garbage collection.
     */
    public static void closeStream(DataInputStream in) {
        if (TycoonCanvas.guardConst0 != ChecksumTable.values[0]) {
            return;
        }
        try {
            in.close();
            System.gc();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Draws the current frame, then advances the animation by one tick. When the tick reaches the
     * step's duration it moves to the next step; past the last step it wraps to sprite.current (or
     * 0 when that is -1) and sets animationEnded for that one draw. A two-step animation with
     * durations 3 and 3 ends on every sixth draw.
     */
    private void drawPlayer(Graphics g, Sprite sprite, int posX, int posY) {
        if (TycoonCanvas.guardConst2 != ChecksumTable.values[2]) {
            return;
        }
        TycoonCanvas.drawSpriteFrame(g, sprite.values, posX, posY, sprite.buffer[0], false, false);
        if (animationsEnabled) {
            boolean looped = false;
            SpriteData spriteData = TycoonCanvas.getSpriteData(sprite.values);
            sprite.buffer[3]++;
            boolean ended;
            if (sprite.buffer[3] < spriteData.animations[sprite.buffer[1]][(sprite.buffer[2] << 1) + 1]) {
                ended = false;
            } else {
                sprite.buffer[2]++;
                if (sprite.buffer[2] > spriteData.animationLengths[sprite.buffer[1]] - 1) {
                    sprite.buffer[2] = sprite.current != -1 ? sprite.current : 0;
                    looped = true;
                }
                sprite.buffer[0] = spriteData.animations[sprite.buffer[1]][sprite.buffer[2] << 1] & 0xff;
                sprite.buffer[3] = 0;
                ended = looped;
            }
            sprite.animationEnded = ended;
        }
    }

    private static void drawSpriteFrame(Graphics g, int[] values, int posX, int posY, int frameIndex, boolean flipX, boolean flipY) {
        if (TycoonCanvas.guardConst0 != ChecksumTable.values[0]) {
            return;
        }
        // Loads the sprite data on demand, unlike getSpriteData, but each part's image still has
        // to be in the cache already.
        SpriteData spriteData = (SpriteData)TycoonCanvas.loadResource(values[values.length - 1]);
        short[] parts = spriteData.frames[frameIndex];
        for (int i = 0; i < parts.length; i+=4) {
            // Each part names a module by index; its image is resourceCache[values[slot]], and
            // flag bits 1, 2 and 4 request mirror-x, mirror-y and rotation.
            int moduleIndex = parts[i + 1] * 5;
            int flags = parts[i] & 0xff;
            short imageSlot = spriteData.modules[moduleIndex];
            short srcX = spriteData.modules[moduleIndex + 1];
            short srcY = spriteData.modules[moduleIndex + 2];
            short width = spriteData.modules[moduleIndex + 3];
            short height = spriteData.modules[moduleIndex + 4];
            int mirrorX = 0 ^ ((flags & 1) != 0 ? 1 : 0);
            int mirrorY = 0 ^ ((flags & 2) != 0 ? 1 : 0);
            int rotate = (flags & 4) != 0 ? 1 : 0;
            int x = posX + parts[i + 2];
            int y = posY + parts[i + 3];
            short drawWidth = rotate != 0 ? height : width;
            short drawHeight = rotate != 0 ? width : height;
            // The destination moves left by the drawn width when exactly one of mirror-x and
            // rotate is set, and up by the drawn height when mirror-y is set.
            int destX = x - ((mirrorX ^ rotate) != 0 ? drawWidth : 0);
            int destY = y - (mirrorY != 0 ? drawHeight : 0);
            int transform;
            int rotation;
            // Combines the flags into drawTransformed codes: unrotated parts use 0–3 (2 for
            // mirror-x plus 1 for mirror-y), rotated parts 4–7. Rotation with mirror-y gives 1 + 2
            // + 4 = 7.
            if (rotate != 0) {
                transform = (mirrorX != 0 ? 0 : 1) + (mirrorY != 0 ? 2 : 0);
                rotation = 4;
            } else {
                transform = mirrorX != 0 ? 2 : 0;
                rotation = mirrorY != 0 ? 1 : 0;
            }
            TycoonCanvas.drawTransformed(directGraphics, g, (Image)TycoonCanvas.resourceCache[values[imageSlot]], srcX, srcY, width, height, transform + rotation, destX, destY, 0);
        }
    }

    /**
     * Draws the width×height source rectangle at (destX, destY) under one of eight transform
     * codes. Each code clips to the drawn size, with width and height swapped for the rotating
     * codes 4–7, and places the whole image so the source rectangle lands in the clip. Unknown
     * codes draw untransformed, and the clip ends at (0, 0) with the size saved on entry.
     */
    public static void drawTransformed(DirectGraphics dG, Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        if (TycoonCanvas.guardConst4 != ChecksumTable.values[4]) {
            return;
        }
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int anchorHeight = height;
        int anchorWidth = width;
        int anchorCode = 0;
        int offsetX = 0;
        int offsetY = 0;
        switch (anchorCode) {
            case 3: {
                offsetX = anchorWidth >> 1;
                offsetY = anchorHeight >> 1;
                break;
            }
            case 6: {
                offsetY = anchorHeight >> 1;
                break;
            }
            case 10: {
                offsetX = anchorWidth;
                offsetY = anchorHeight >> 1;
                break;
            }
            case 17: {
                offsetX = anchorWidth >> 1;
                break;
            }
            case 24: {
                offsetX = anchorWidth;
                break;
            }
            case 33: {
                offsetX = anchorWidth >> 1;
                offsetY = anchorHeight;
                break;
            }
            case 36: {
                offsetY = anchorHeight;
                break;
            }
            case 40: {
                offsetX = anchorWidth;
                offsetY = anchorHeight;
                break;
            }
        }
        int[] offset = {-offsetX, -offsetY};
        int x = destX + offset[0];
        int y = destY + offset[0];
        switch (transform) {
            case 0: {
                g.setClip(x, y, width, height);
                dG.drawImage(image, x - srcX, y - srcY, 0, 0);
                break;
            }
            case 1: {
                g.setClip(x, y, width, height);
                // With a vertical flip, the source row is counted from the bottom: a 16-px cell at
                // srcY 0 in a 64-px image is offset by 64 − 0 − 16 = 48.
                dG.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), 0, DirectGraphics.FLIP_VERTICAL);
                break;
            }
            case 2: {
                g.setClip(x, y, width, height);
                dG.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            }
            case 3: {
                g.setClip(x, y, width, height);
                dG.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), 0, 180);
                break;
            }
            case 4: {
                // Rotated codes clip to height×width, because the drawn cell is turned on its
                // side.
                g.setClip(x, y, height, width);
                dG.drawImage(image, x - srcY, y - srcX, 0, 8462);
                break;
            }
            case 5: {
                g.setClip(x, y, height, width);
                dG.drawImage(image, x - (image.getHeight() - srcY - height), y - srcX, 0, 270);
                break;
            }
            case 6: {
                g.setClip(x, y, height, width);
                dG.drawImage(image, x - srcY, y - (image.getWidth() - srcX - width), 0, 90);
                break;
            }
            case 7: {
                g.setClip(x, y, height, width);
                dG.drawImage(image, x - (image.getHeight() - srcY - height), y - (image.getWidth() - srcX - width), 0, 8282);
                break;
            }
            default: {
                g.setClip(x, y, width, height);
                dG.drawImage(image, x - srcX, y - srcY, 0, 0);
            }
        }
        g.setClip(0, 0, clipWidth, clipHeight);
    }

}
