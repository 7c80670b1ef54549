/*
 * Runs the whole game on one canvas. A background thread in run() takes the last queued key into
 * handleKey, advances particle effects, then calls updateGame for states 10 to 99 or drives the
 * splash and title states, and repaints about once per frameDelay ms. screenState selects both how
 * keys are read and which layers paint draws. Map play walks the hero over a tile map decoded from
 * a ResourcePack, and state 19 simulates a fight between the teams in battleActors. A line-based
 * script interpreter steps one line per update while scriptMode is 3. saveGame and loadGame share
 * one field order in record store S1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends MainCanvas implements Runnable {
    /**
     * Indexed by add in onGameTick, which picks add from 0 to 2 and then queues add + 1 recruits,
     * so entry k goes with k + 1 arrivals.
     */
    static final String[] recruitMessages = {" \u8fd9\u4e2a\u6708\uff0c\u53c8\u67091\u4e2a\u5c0f\u5f1f\u52a0\u5165",
            "\u8fd9\u4e2a\u6708\uff0c\u53c8\u67092\u4e2a\u5c0f\u5f1f\u52a0\u5165",
            "\u8fd9\u4e2a\u6708\uff0c\u53c8\u67093\u4e2a\u5c0f\u5f1f\u52a0\u5165"};
    /**
     * Title-menu rows. handleKey state 101 copies them, and when SmsConfig.showLink is set the
     * list grows by one: the link label takes index 5 and the last row moves to index 6.
     * refreshOptionsSound rewrites index 2 with the current sound setting.
     */
    static final String[] mainMenuItems = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u97f3\u6548\uff1a  ",
            "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Tab row of the in-game menu. onMenuAction reads the chosen index as 0 status page, 1 item
     * list, 2 held sites, 3 mission text, 4 overview map, 5 system menu.
     */
    static final String[] statusTabs = {"\u72b6\u6001", "\u7269\u54c1", "\u5730\u76d8", "\u4efb\u52a1", "\u5730\u56fe",
            "\u7cfb\u7edf"};
    /**
     * Prefixes for the five rows of the status page built in onMenuAction. That code replaces the
     * fifth row with the date string, so only the first four appear as prefixes.
     */
    static final String[] statLabels = {"\u7ecf\u9a8c\uff1a", "\u91d1\u94b1\uff1a", "\u751f\u547d\uff1a", "\u5c0f\u5f1f\uff1a",
            "\u65f6\u95f4\uff1a"};
    /**
     * Units appended after the year, the month and the day in the date row of the status page.
     */
    static final String[] dateUnits = {"\u5e74", "\u6708", "\u65e5"};
    /**
     * System-menu rows, handled by index in onMenuAction: 0 save, 1 load, 2 sound toggle, 3 back
     * to the title, 4 save and then back. refreshSoundMenu appends an on or off word to row 2.
     */
    static final String[] pauseMenuItems = {"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u97f3\u6548\uff1a",
            "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u4fdd\u5b58\u5e76\u9000\u51fa"};
    /**
     * Battle action bar, laid out as four columns in one row. In onMenuAction, 0 brings in queued
     * allies or opens the recruit list, 1 opens the battle item list, 2 retreats unless script
     * variable no is 1, and 3 opens the item shop.
     */
    static final String[] actionItems = {"\u547c\u53eb", "\u7269\u54c1", "\u64a4\u9000", "\u8d2d\u4e70"};
    /**
     * Shop rows. The row index is the item id that buyItem stores. buildItemMenu shows the text
     * before the first '-' of an entry as the item's name, so every entry needs that dash.
     */
    static final String[] shopDescriptions = {"\u91d1\u521b\u836f - 200\u5927\u6d0b", "\u7fa4\u7597\u836f - 500\u5927\u6d0b",
            "\u98de    \u9556  -  60\u5927\u6d0b", "\u65a7    \u5934 - 100\u5927\u6d0b",
            "\u6d0b    \u67aa - 200\u5927\u6d0b", "\u71c3\u70e7\u74f6 - 350\u5927\u6d0b",
            "\u624b    \u96f7 - 400\u5927\u6d0b"};
    /**
     * Names used only in buyItem's notice, which appears when a script grants an item with notify
     * set.
     */
    static final String[] itemNames = {"\u91d1\u521b\u836f", "\u7fa4\u7597\u836f", "\u98de  \u9556", "\u65a7  \u5934",
            "\u6d0b  \u67aa", "\u71c3\u70e7\u74f6", "\u624b  \u96f7"};
    /**
     * Price per item id. Buying in the shop states charges the full price. Selling pays half with
     * integer division, so an item priced 60 sells for 30.
     */
    static int[] itemPrices = {200, 500, 60, 100, 200, 350, 400};
    /**
     * Title shown above item menus for the highlighted item id, so it must stay parallel to
     * shopDescriptions and itemPrices.
     */
    static final String[] itemEffects = {"\u8865400\u70b9\u751f\u547d\u503c", "\u7fa4\u8865300\u70b9\u751f\u547d\u503c",
            "\u653b\u51fb\uff1a100", "\u653b\u51fb\uff1a150", "\u653b\u51fb\uff1a180", "\u653b\u51fb\uff1a200",
            "\u653b\u51fb\uff1a220"};
    /**
     * Ids 0 and 1 are the heal amounts useItem applies. Ids 2 to 6 are the damage
     * damageNearbyEnemies subtracts for attack100, attack150, attack180, attack200 and bigAttack,
     * in that order.
     */
    static final int[] effectValues = {400, 300, 100, 150, 180, 200, 220};
    static final String[] yesNoLabels = {"\u662f", "\u5426"};
    /**
     * Recruit types. A position here is the value queueSpawn stores, and the same position picks
     * spawnFiles, districtPrices and attackLabels, so all four arrays must keep one length and one
     * order.
     */
    static final String[] districtNames = {"\u6d41   \u6c13", "\u5730   \u75de", "\u6df7   \u6df7", "\u53e4\u6216\u4ed4",
            "\u762a   \u4e09"};
    /**
     * Cost of each recruit type. The confirm handler deducts it from player.money before it calls
     * queueSpawn.
     */
    static final int[] districtPrices = {100, 250, 300, 400, 450};
    /**
     * Title shown above the recruit list for the highlighted type. States 34 and 35 set it on
     * every key.
     */
    static final String[] attackLabels = {"\u653b\u51fb\u529b50", "\u653b\u51fb\u529b80", "\u653b\u51fb\u529b100",
            "\u653b\u51fb\u529b150", "\u653b\u51fb\u529b180"};
    /**
     * Two rows for openShop type 1. Index 0 opens the buy list (state 21) and index 1 the sell
     * list (state 22).
     */
    static final String[] buyMenuItems = {"\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1"};
    /**
     * Single row for openShop type 2. Picking it opens the recruit list in state 34.
     */
    static final String[] buyKidItems = {"\u8d2d\u4e70\u5c0f\u5f1f"};
    /**
     * Rows of the confirm menu that openShop type 3 builds. Index 0 is the answer that calls
     * SmsConfig.sendPostfix.
     */
    static final String[] deliveryItems = {"\u53d1\u9001", "\u4e0d\u53d1\u9001"};
    /**
     * Headline for states 80 and 81, chosen in paint just before drawing.
     */
    public String message;
    /**
     * Drawn one entry per introStage on the end screen. Each entry extends the previous one, so
     * stages 0 to 6 reveal the line piece by piece and later stages keep showing the last entry.
     */
    static final String[] introPhrases = {"\u51fa", "\u51fa\u5e08", "\u51fa\u5e08\u672a", "\u51fa\u5e08\u672a\u6377",
            "\u51fa\u5e08\u672a\u6377\u8eab", "\u51fa\u5e08\u672a\u6377\u8eab\u5148",
            "\u51fa\u5e08\u672a\u6377\u8eab\u5148\u6b7b"};
    /**
     * Second line of the end screen, revealed the same way during introStage 7 to 13 and held
     * complete from stage 14 on.
     */
    static final String[] outroPhrases = {"\u5e38", "\u5e38\u4f7f", "\u5e38\u4f7f\u82f1", "\u5e38\u4f7f\u82f1\u96c4",
            "\u5e38\u4f7f\u82f1\u96c4\u6cea", "\u5e38\u4f7f\u82f1\u96c4\u6cea\u6ee1",
            "\u5e38\u4f7f\u82f1\u96c4\u6cea\u6ee1\u895f"};
    // 任务提示，按 missionIndex 取用
    static final String[] hintMessages = {"\u968f\u5904\u901b\u901b",
            "\u6536\u7f57\u5fd7\u540c\u9053\u5408\u7684\u5408\u4f5c\u8005\uff0c\u5728\u6768\u6d66\u533a\u65363\u4e2a\u5c0f\u5f1f",
            "\u4e01\u529b\u5728\u5927\u5bcc\u8c6a\u7b49\u4f60,\u6709\u4e8b\u8ddf\u4f60\u8bf4",
            "\u5c3d\u5feb\u53bb\u9ec4\u6d66\u533a\u627e\u9752\u9f99\u5e2e\u8001\u5927\uff0c\u8c08\u4e0e\u4ed6\u4eec\u5408\u4f5c\u4e00\u8d77\u5bf9\u4ed8\u65e5\u672c\u4eba\u7684\u4e8b\u60c5\uff01",
            "\u65f6\u95f4\u7d27\u8feb\uff0c\u7ee7\u7eed\u627e\u9752\u9f99\u5e2e\u8001\u5927",
            "\u5c3d\u5feb\u627e\u5230\u9752\u9f99\u5e2e\u8001\u5927",
            "\u56de\u5bb6\u4fee\u517b\u4e00\u6bb5\u65f6\u95f4\uff01",
            "\u8d76\u5feb\u53bb\u79df\u754c\u6551\u51af\u7a0b\u7a0b", "\u5148\u79bb\u5f00\u8fd9\u91cc",
            "\u5927\u5bcc\u8c6a\u7684\u5c0f\u5f1f\u6709\u4e8b\u76f8\u544a",
            "\u53bb\u79df\u754c\u533a\u6740\u4e86\u6d2a\u5e2e\u8001\u5927\uff01",
            "\u53bb\u65e5\u672c\u5927\u4f7f\u9986\uff01",
            "\u5c3d\u5feb\u79bb\u5f00\u8fd9\u91cc\uff0c\u53bb\u4e00\u4e2a\u5e9f\u5f03\u7684\u5835\u573a\uff01",
            "\u5c3d\u5feb\u79bb\u5f00\u5e9f\u5f03\u7684\u5835\u573a\uff01"};
    /**
     * Current scene. run, handleKey, updateGame and paint all switch on it. Values used include 10
     * end screen, 11 map, 12 dialog, 13 loading, 14 message, 15 scripted scroll, 16 tab menu, 19
     * battle, 23 confirm, 27 allies arriving, 28 action bar, 36 scripted walk, 46 overview map, 50
     * revive screen, 52 paused, 82 sound prompt, 83 quit, 100 splash, 101 title, 102 help text and
     * 104 title menu. Values 10 to 99 run through updateGame on every frame.
     */
    static byte screenState;
    private Thread loopThread;
    /**
     * Minimum length of one run() iteration in ms. Message and popup timers add this value once
     * per update, so their durations count frames rather than wall time: a 1000 ms popup closes on
     * the 13th update.
     */
    public static int frameDelay;
    /**
     * Time of the last melee swing. handleKey ignores select presses in battle that come within
     * 300 ms of it.
     */
    long lastActionTime;
    /**
     * Start of a boss's hidden phase. paint compares it with the clock to bring kind 5 back after
     * 2 s and kind 6 after 3 s.
     */
    long effectStartTime;
    /**
     * Passed to fillSolid, which draws it with drawRGB and alpha processing on, so its top byte
     * acts as the panel's opacity. drawPanel resets it to this value before each use.
     */
    public static int overlayColor = -2063597568;
    /**
     * smallFont is large as well; both fonts are the same.
     */
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Counts frames of the splash (state 100). The splash moves on once the count reaches
     * loadProgress.
     */
    static int frameCounter;
    /**
     * Stepped by 5 and wrapped at 6 in state 11, so it alternates between 0 and 5.
     */
    public int animFrame;
    Image titleImage;
    Image adImage;
    /**
     * Frames for the loading bar (state 13). They are created there on demand and released on the
     * first map update.
     */
    public static Image[] axeImages;
    public Image splashImage;
    int menuIndex;
    /**
     * Bobbing offset. paint cycles it from 0 to 3 on the title and end screens, and the kind 6
     * boss marker cycles it from 0 to 6.
     */
    int blinkIndex;
    /**
     * First byte of record 1 in store ST, which saveSoundSetting writes next to musicOn.
     */
    static byte storedFlag;
    /**
     * 1 when sound is on and 0 when it is off. setSound is where the choice changes.
     */
    static byte musicOn;
    SelectionMenu helpMenu;
    SelectionMenu optionsMenu;
    public static SoundPlayer music;
    public static ResourcePack mainPak;
    public static ResourcePack commonPak;
    public static ResourcePack mapPak;
    /**
     * Decoded map. Bytes 0 to 3 hold columns, rows, tile width and tile height. Then come two
     * layer bytes per cell in row order, with cell c, r at layer L stored at (r * cols + c) * 2 +
     * L + 4. The trigger-name table that loadMap reads follows. setTile writes into this array, so
     * its edits last until the map is loaded again.
     */
    byte[] mapData;
    /**
     * Live particle effects. run() updates them and removes finished ones, and the battle paint
     * renders them.
     */
    static Vector effects = new Vector();
    /**
     * Number of filled slots in cacheNames and cacheImages. loadCachedImage appends in order, and
     * clearImageCache resets the count to 0.
     */
    static byte cacheCount;
    static byte cacheSize = 30;
    static String[] cacheNames = new String[cacheSize];
    static Image[] cacheImages = new Image[cacheSize];
    int slideY;
    /**
     * Capacity of the parallel spawn arrays. queuedCount tells how many entries are filled.
     */
    public static int maxQueue = 300;
    /**
     * Recruit type of each queued ally, used as an index into spawnFiles. Entries from
     * soldierDeployed onward have not joined a fight yet.
     */
    public static byte[] spawnQueue = new byte[maxQueue];
    public static int[] spawnDelays = new int[maxQueue];
    public static int[] spawnTimes = new int[maxQueue];
    /**
     * Sprite files by recruit type. Indices 0 to 4 must line up with districtNames.
     */
    public static String[] spawnFiles = {"/lmft.r", "/dp.r", "/hun.r", "/m.r", "/lm.r"};
    /**
     * How many queue entries are already on the field. enterBattle sets it to the first batch, and
     * state 27 raises it by the next batch of up to five.
     */
    public int soldierDeployed;
    public int queuedCount;
    /**
     * Counts down from the battle's minion count on each defeat, and the fight ends when it
     * reaches -1. Item use and the confirm paint also check that it is not -1.
     */
    public int enemiesLeft;
    /**
     * Victories since the current map loaded. loadMap resets it to 0.
     */
    public int battlesWon;
    /**
     * True from enterBattle until endBattle or onHeroDefeated. updateGame and paint skip battle
     * work in state 19 while it is false.
     */
    public boolean battleActive;
    /**
     * Set when item id 6 is used. The next battle update turns it into bigAttackShow, which keeps
     * the flashing animation running until bigAttackFrame passes 10.
     */
    public boolean bigAttack;
    public boolean bigAttackShow;
    /**
     * These flags mark item attacks by their damage in effectValues. paint animates the 150 and
     * 200 attacks and clears them when the animation ends. damageNearbyEnemies clears 100 and 180
     * after a single pass.
     */
    public boolean attack200;
    public boolean attack150;
    public boolean attack180;
    public boolean attack100;
    /**
     * Frame counters of the running animations. useItem resets them, and each battle update
     * advances them.
     */
    public int attack150Frame;
    public int bigAttackFrame;
    public int attack200Frame;
    /**
     * x of the thrown axe drawn for attack150, moving 10 px per frame away from the hero.
     */
    public int axeLeftX;
    public int axeRightX;
    /**
     * Size of siteIds, and the length the parallel siteNames, siteCodes and siteIncomes arrays
     * share (30 slots).
     */
    public byte siteCount = 30;
    /**
     * Raised each time setSiteOwned grants a site. It is not lowered when a site is lost.
     */
    public byte ownedSiteCount;
    /**
     * One value per site slot: 0 when the site is not held, otherwise that slot's own code from
     * siteCodes. Income, the held-site list and saving all test or copy these values.
     */
    public int[] siteIds = new int[siteCount];
    public String[] siteNames = {"\u81ea\u5df1\u5bb6", "\u5174\u9686\u8d4c\u573a", "\u5174\u5e73\u9152\u9986",
            "\u661f\u661f\u8d4c\u573a", "\u5ba2\u6765\u9152\u9986", "\u5927\u5bcc\u8c6a\u591c\u603b\u4f1a",
            "\u6676\u90fd\u591c\u603b\u4f1a", "\u66fc\u54c8\u987f\u9152\u5427", "\u5e7f\u5bcc\u9152\u9986",
            "\u6b63\u5927\u6d0b\u884c", "\u51af\u7a0b\u7a0b\u5bb6", "\u6d77\u4e0a\u5bfb\u68a6\u9152\u5427",
            "\u7ea2\u6cf0\u8d4c\u573a", "\u767e\u8001\u6c47\u6b4c\u821e\u5385", "\u5e7f\u6c47\u6d0b\u884c",
            "\u8840\u739b\u4e3d\u9152\u5427", "\u5e7f\u6e90\u8d4c\u573a", "\u559c\u6765\u767b\u5927\u9152\u5e97",
            "\u9752\u9f99\u8d4c\u573a", "\u6b63\u5927\u6d0b\u884c", "\u8679\u591c\u591c\u603b\u4f1a",
            "\u4fdd\u548c\u5802\u836f\u5e97", "\u6cd5\u56fd\u5927\u4f7f\u9986", "\u82b1\u65d7\u6d0b\u884c",
            "\u5929\u4e0a\u4eba\u95f4\u591c\u603b\u4f1a", "\u82f1\u56fd\u5927\u4f7f\u9986", "\u4e07\u548c\u8d4c\u573a",
            "\u767e\u5bb6\u4e50\u8d4c\u573a", "\u65e5\u672c\u5927\u4f7f\u9986",
            "\u9999\u683c\u91cc\u62c9\u5927\u9152\u5e97"};
    /**
     * Site code per slot, parallel to siteNames. setSiteOwned finds a slot by its code, and
     * scripts compare these codes with variable s.
     */
    public int[] siteCodes = {101, 102, 103, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 401, 402, 403, 404, 405, 406,
            601, 602, 603, 701, 702, 703, 704, 705, 706, 707, 708};
    /**
     * For each held site, its income is added to the cash balance (player.money) every 600 map
     * ticks. Holding indices 1 and 5 pays 100 + 200 = 300.
     */
    public int[] siteIncomes = {0, 100, 102, 100, 100, 200, 200, 200, 200, 0, 0, 200, 300, 300, 200, 300, 300, 300, 300, 0, 200,
            0, 0, 300, 300, 0, 300, 300, 0, 200};
    /**
     * Holds the victory script path passed to enterBattle. onEnemyDefeated runs it from commonPak
     * when the last enemy falls.
     */
    public String currentSiteName = "";
    /**
     * Whole seconds spent on the map (state 11), saved with the game. The schedules in onGameTick
     * are based on it.
     */
    public int totalGameTicks = 0;
    /**
     * Wall time of the last onGameTick call. State 11 calls onGameTick again once a second has
     * passed.
     */
    public long currentTimeMillis = 0L;
    public int gameYear = 1937;
    public int gameMonth = 12;
    public int gameDay = 1;
    /**
     * Set by item id 1. The next battle update restores every team 1 fighter to full health and
     * then clears it.
     */
    boolean healAllies;
    /**
     * Position of the end image in state 10, which updateGame drifts. loadMainImages centres it
     * again.
     */
    public int mapX = screenWidth / 2;
    public int mapY = 0;
    /**
     * Direction of that drift: false moves down-right, and true moves down-left at twice the
     * vertical speed.
     */
    boolean scrollReturning = false;
    /**
     * Set by paint on the end screen, so updateGame starts counting introTick only after the
     * screen has been drawn.
     */
    boolean introReady = false;
    public int introTick;
    /**
     * Reveal step of the end text. paint advances it whenever introTick is a multiple of 4.
     */
    public int introStage;
    /**
     * Added to the widths of menus throughout the class. It is 0 here.
     */
    public static int layoutOffset = 0;
    /**
     * Flame animation of kind 4 enemies. flameFrame counts battle updates while the flame is
     * active.
     */
    public boolean flameActive = false;
    public int flameFrame;
    /**
     * True while a kind 1 enemy's thrown axe is on screen.
     */
    public boolean axeActive;
    /**
     * Fire rain from kind 3 enemies, drawn at the three rain points until rainFrame passes 30.
     */
    public boolean rainActive;
    public int rainFrame;
    /**
     * One-shot flags. Battle paint adds a ParticleEffect when one is set and clears it at once.
     */
    public boolean arrowActive;
    public boolean arrowPending;
    /**
     * Boss phase flags that enterBattle sets. Each pending flag lets its half-health trick fire
     * once per fight, bossHidden covers the hidden interval, and bossDone stops the half-health
     * marker.
     */
    public boolean bossLeapPending;
    public boolean bossHidden;
    public boolean bossDone;
    public boolean bossHealPending;
    /**
     * Rain points picked at random when rain starts. x falls within the screen width and y between
     * 181 and 279.
     */
    public int rainX1;
    public int rainX2;
    public int rainX3;
    public int rainY1;
    public int rainY2;
    public int rainY3;
    /**
     * True while runStartupScript steps /var.s itself, so updateGame leaves the script alone
     * during that time.
     */
    public boolean scriptLoading;
    /**
     * Current mission hint, shown from the mission tab. Script command n, loadGame and
     * resetNewGame set it.
     */
    public String missionText = "";
    /**
     * Mirror of script variable mi, refreshed after every variable change. It is saved as one byte
     * and indexes hintMessages when a save loads.
     */
    public byte missionIndex = 0;
    /**
     * Scene to return to after a sub-screen. The value 28 means the menus were opened from battle.
     * That changes where the item, buy and recruit menus return, and it stops the map from being
     * drawn beneath them.
     */
    byte returnScene;
    /**
     * Scene saved by hideNotify and restored by resumeFromPause.
     */
    byte pausedScene;
    /**
     * Active transition. 50 is the scripted map scroll, and -1 means none.
     */
    static int transitionType;
    Image mapImage;
    Image[] blastFrames;
    Image[] axeFrames;
    Image[] axe2Frames;
    Image[] fireFrames;
    Image[] dateImages;
    Image mapBuffer;
    Image lightningImage;
    Image zrImage;
    Image endImage;
    Image mapOverview;
    Image xIcon;
    Image digitImage;
    Image xdIcon;
    Image moneyIcon;
    Image keyImage;
    Image haImage;
    Image xueImage;
    Image stripBuffer;
    /**
     * The hero. loadMap puts it first in actors and enterBattle puts it first in battleActors, and
     * loops that start at index 1 rely on that to skip it.
     */
    static Sprite player;
    /**
     * Sprites on the map. findActor and findActorIndex match them by their index field, which is
     * their id, not by their position in this vector.
     */
    static Vector actors = new Vector();
    /**
     * Fighters in battle: the hero at 0, the boss at 1, then minions, then allies, and later
     * arrivals are appended.
     */
    static Vector battleActors = new Vector();
    String loadedMapName = null;
    /**
     * Number of layers per cell in mapData. Layer 0 is drawn under the sprites and layer 1 over
     * them.
     */
    byte tileLayers = 2;
    /**
     * Map scroll in pixels, 0 or negative. The map is drawn shifted by these values, so -32 shows
     * the map from its pixel 32 onward.
     */
    int mapOffsetX;
    int mapOffsetY;
    String mapName;
    String[] tileNames;
    int[] tileIds;
    /**
     * Map size in tiles and tile size in pixels, read from the map header by loadMap.
     */
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    /**
     * Whole tiles that fit on screen. The map buffers hold one extra tile in each direction for
     * partly shown tiles.
     */
    int viewCols;
    int viewRows;
    /**
     * Direction flags that key presses set. keyReleased clears all of them on any release.
     */
    boolean keyUp;
    boolean keyDown;
    boolean keyLeft;
    boolean keyRight;
    /**
     * While true, handleKey drops every key. Map switches, scripted scrolls and endBattle set it.
     * The loading-screen paint, showMessage, endScene and the end of endBattle clear it.
     */
    boolean inputLocked;
    boolean starHeld;
    /**
     * Hand-off from keyPressed to run(). Only the latest code is kept, so of two presses within
     * one frame the first is lost.
     */
    int keyCode;
    boolean keyPending;
    int scrollTicks;
    boolean scrolling;
    /**
     * Id (Sprite.index) of the actor canPlace last touched, or -1. Select handling and the battle
     * code look the actor up through it.
     */
    int interactId;
    /**
     * Cell index and cause of canPlace's most recent failure, read by select handling and
     * sidestepHero.
     */
    int probeTile;
    boolean blockedByTile;
    static Image fieldImage;
    /**
     * Read cursor into mapData while loadMap parses the header and the name table.
     */
    int readPos;
    /**
     * Counts updateGame calls. Overlay text is drawn while the count is under 20, and battle
     * animations pick their frames from it.
     */
    int animTick;
    /**
     * Updates since the star key went down. Any other handled key resets it.
     */
    int holdTicks;
    /**
     * Last pack name given to switchMap. Script command 6 copies it into saveName.
     */
    String pendingMap = null;
    Image[] menuImages;
    /**
     * Cell under the hero on the previous walk step, so a trigger fires once on entering a cell
     * rather than on every step inside it.
     */
    int lastTile;
    String tilesetName;
    /**
     * Up to ten cells registered by script command R. A trigger on one of these cells stays quiet
     * when the hero steps onto it from another such cell.
     */
    byte blockedCount;
    boolean wasBlocked;
    int[] blockedTiles = new int[10];
    /**
     * Pack name written into the save and queued as an M command when the save loads.
     */
    String saveName;
    /**
     * Pack currently opened by switchMap. Setting it to a single space forces the next switchMap
     * to reload.
     */
    String currentMap = " ";
    /**
     * Next id handed out by addActor. loadMap resets it.
     */
    int spriteCounter;
    /**
     * Last highlighted entry of the tab menu or action bar, so reopening the menu starts there.
     */
    byte menuSelection;
    /**
     * True from loading a save until the first restoreSave. addActor uses the saved hero position
     * to avoid placing actors on top of it.
     */
    boolean hasSaveGame;
    int savedOffsetX;
    int savedOffsetY;
    int savedPlayerX;
    int savedPlayerY;
    int savedMoveX;
    int savedMoveY;
    byte savedFacing;
    /**
     * Shared generator. nextInt can be negative, so x % n ranges from -(n - 1) to n - 1, and code
     * that needs 0 to n - 1 wraps the result in Math.abs.
     */
    public static Random rng = new Random();
    /**
     * Items as decimal strings of their ids, such as 3. buyItem refuses to add a 31st.
     */
    static Vector inventory = new Vector();
    /**
     * Weapon ids, saved and loaded weaponCount at a time. initInventory allocates 30 slots.
     */
    static byte[] weaponIds;
    byte weaponCount;
    /**
     * Saved and restored with the game. resetNewGame sets it from the hero's experience.
     */
    int cashCarry;
    /**
     * Key-sequence state on the map. From 0, the keys 3, 6, 2, 8, 5, 9, 3 take it through 2, 4, 5,
     * 6, 7, 77 and 518, and then 8 on the map adds 5000000 money. Key 9 sets it to 6 from any
     * value other than 7, so 9, 5, 9, 3, 8 also works. Left, #, 0, 7 and 1 set values that break
     * the sequence.
     */
    int cheatStep;
    /**
     * Number of recruit types that buildSiteMenuForSale lists. openShop type 2 can lower it.
     */
    int shopItemCount;
    SelectionMenu mainMenu;
    SelectionMenu statusMenu;
    SelectionMenu itemMenu;
    SelectionMenu systemMenu;
    SelectionMenu messageMenu;
    SelectionMenu popupMenu;
    SelectionMenu actionMenu;
    SelectionMenu buyItemMenu;
    SelectionMenu sellMenu;
    SelectionMenu buyOrSellMenu;
    SelectionMenu kidMenu;
    SelectionMenu confirmMenu;
    SelectionMenu shopMenu;
    SelectionMenu siteMenu;
    /**
     * Wrapped lines of the current dialog. paint shows two of them, starting at dialogScroll.
     */
    static String[] dialogLines;
    String dialogName;
    /**
     * A value of 1 raises the dialog box by 130 px (offset -70 instead of 60).
     */
    int dialogSide;
    int dialogTick;
    /**
     * Message timing in ms. A duration of 0 keeps the message open until a key is pressed.
     */
    int messageDuration;
    int messageElapsed;
    /**
     * Popup timing. Unlike a message, a popup leaves screenState alone and is drawn over any
     * scene.
     */
    int popupDuration;
    int popupElapsed;
    boolean popupShowing;
    int dialogScroll = 0;
    // 是否用黑色遮住背景
    boolean blackScreen;
    /**
     * State 36 scripted walk: direction, steps taken, index of the last step, and the id of the
     * actor being moved (0 is the hero, -1 none).
     */
    int moveDir;
    int moveCounter;
    int moveLimit;
    int actorIndex;
    /**
     * Wrapped lines of the current message and popup, set by showMessage and showPopup.
     */
    static String[] messageLines;
    static String[] popupLines;
    /**
     * Remaining pixels of the scripted scroll, and the pixels moved per update.
     */
    int scrollDx;
    int scrollDy;
    int scrollStep;
    /**
     * Text drawn at the top left for the first 20 updates after showOverlayText.
     */
    String overlayText;
    public int totalLines;
    /**
     * Index of the next script line. runScriptStep runs that line and then adds one, so a jump
     * sets it to the label line or to one before its target.
     */
    private static int scriptLine;
    private static Vector scriptLines;
    /**
     * Script variables in the order they were defined. Saves store only their values, in this
     * order.
     */
    public static Vector variables;
    /**
     * Script state. 3 runs one line per update. 4 pauses while a dialog, message, walk or load is
     * in progress. 5 means no script is running, which map walking and touch triggers require.
     */
    public static int scriptMode;
    /**
     * Path of the last script loaded. loadMap records it as mapName.
     */
    public static String scriptName;
    /**
     * Makes redrawMap rebuild the whole buffer. Otherwise it draws only the strip the scroll has
     * exposed.
     */
    public boolean mapNeedsRedraw;
    /**
     * Tile column and row the map buffer starts at. redrawMap compares them with the current
     * scroll to see what must be redrawn.
     */
    public int lastColOffset;
    public int lastRowOffset;
    /**
     * Splash frame count at which the current logo ends. Each logo shown adds 10 frames.
     */
    public int loadProgress = 0;

    /**
     * Starts the loop thread before anything is loaded. screenState is still 0 then, which run()
     * ignores, until loadAudio sets 100 and the splash begins. A logo image that fails to load
     * only leaves splashImage unset.
     */
    public GameScreen() {
        SmsConfig.loadConfig();
        frameDelay = 80;
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
        commonPak = new ResourcePack("/co.pak");
        mainPak = new ResourcePack("/ma.pak");
        loadAudio();
        try {
            if (SmsConfig.showSpLogo) {
                SmsConfig.showSpLogo = false;
                // The first logo then stays for 10 frames of state 100.
                loadProgress += 10;
                splashImage = Image.createImage("/sp.png");
            }
            return;
        } catch (IOException e) {
            return;
        }
    }

    // 按已占地盘结算收入
    private void collectIncome() {
        // Adds every held site's income in one go and reports the difference. Holding slots 0 and
        // 12 adds 0 + 300, so the notice shows 300. The notice switches to the message state,
        // which pauses map play until it closes.
        int before = player.money;
        for (int i = 0; i < siteIds.length; i++) {
            if (siteIds[i] >= 1) {
                player.money += siteIncomes[i];
            }
        }
        int gained = player.money - before;
        showMessage(new StringBuffer().append("\u5f97\u5230\uff1a").append(gained).append("\u5927\u6d0b").toString(),
                1000);
    }

    /**
     * Takes entry i out of the queue by shifting every later type down one slot and lowering the
     * count.
     */
    public final void removeSpawn(int i) {
        queuedCount--;
        for (int n = i; n < maxQueue - 1; n++) {
            spawnQueue[n] = spawnQueue[n + 1];
        }
    }

    /**
     * Switches the sound and stores the choice at once, so the next start remembers it.
     */
    private void setSound(boolean flag) {
        if (flag) {
            musicOn = 1;
            music.play(true);
        } else {
            musicOn = 0;
            if (music != null) {
                music.reset();
            }
        }
        saveSoundSetting();
    }

    /**
     * Writes two bytes into record 1 of store ST. Any failure is swallowed, which leaves the
     * choice only in memory.
     */
    private static void saveSoundSetting() {
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            byte[] record = new byte[2];
            record[0] = storedFlag;
            record[1] = musicOn;
            store.setRecord(1, record, 0, 2);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Opens the map pack and the music, then moves to the splash (state 100).
     */
    private static void loadAudio() {
        mapPak = new ResourcePack("/map.pak");
        music = new SoundPlayer("/bjsound.mid", "audio/midi");
        screenState = 100;
    }

    /**
     * Reopens the main pack, loads the title images if they are missing and shows the title (state
     * 101). The next key there builds the title menu.
     */
    private void loadMainImages() {
        splashImage = null;
        mainPak = new ResourcePack("/ma.pak");
        if (titleImage == null) {
            titleImage = mainPak.loadImage("/ma.i");
        }
        if (adImage == null) {
            adImage = commonPak.loadImage("/ad.i");
        }
        menuIndex = 0;
        mapX = screenWidth / 2;
        mapY = 0;
        screenState = 101;
    }

    /**
     * Loads each HUD image from the map pack only if it is not already loaded. returnToMenu
     * releases them again.
     */
    private void loadHudImages() {
        if (keyImage == null) {
            keyImage = mapPak.loadImage("/k.i");
        }
        if (digitImage == null) {
            digitImage = mapPak.loadImage("/num.i");
        }
        if (dateImages == null) {
            dateImages = splitFrames(mapPak.loadImage("/year.i"), 12, 12);
        }
        if (moneyIcon == null) {
            moneyIcon = mapPak.loadImage("/money.i");
        }
        if (xdIcon == null) {
            xdIcon = mapPak.loadImage("/xd.i");
        }
        if (xIcon == null) {
            xIcon = mapPak.loadImage("/x.i");
        }
    }

    /**
     * Frees the title resources, then initGame builds the game while -1 keeps run() idle. initGame
     * leaves a script queued, and state 99 sends the loop to updateGame, whose script step carries
     * that script on.
     */
    private void releaseImages() {
        titleImage = null;
        mainPak = null;
        optionsMenu = null;
        System.gc();
        screenState = -1;
        initGame(hasSaveGame);
        System.gc();
        screenState = 99;
    }

    /**
     * Single game thread: keys, effects, game logic and quitting all happen here, so handleKey and
     * updateGame never overlap. paint still runs on the UI thread and reads the same fields.
     */
    public final void run() {
        while (true) {
            // State 83 stops the music, asks the application to exit and ends the thread.
            if (screenState == 83) {
                if (music != null) {
                    music.reset();
                    music.close();
                    music = null;
                }
                iApp.Exit();
                return;
            }
            if (keyPending) {
                keyPending = false;
                handleKey(keyCode);
            }
            for (int n = 0; n < effects.size(); n++) {
                ParticleEffect effect;
                if ((effect = (ParticleEffect) effects.elementAt(n)).finished) {
                    effects.removeElementAt(n);
                    System.gc();
                } else {
                    effect.update();
                }
            }
            long stamp = System.currentTimeMillis();
            if (screenState >= 10 && screenState < 100) {
                updateGame();
            } else {
                switch (screenState) {
                    case 100:
                        frameCounter++;
                        try {
                            // Splash timing. With both logos, loadProgress is 10 while the first
                            // one shows. At frame 10 the second logo loads and raises it to 20,
                            // and at frame 20 the sound prompt (82) appears. With neither logo,
                            // frame 1 already reaches 0.
                            if (SmsConfig.showSecondLogo && frameCounter >= loadProgress) {
                                SmsConfig.showSecondLogo = false;
                                loadProgress += 10;
                                splashImage = Image.createImage("/HKN.png");
                            }
                        } catch (IOException e) {
                        }
                        if (frameCounter >= loadProgress) {
                            screenState = 82;
                        }
                        repaint();
                        break;
                    case 101:
                    case 104:
                        repaint();
                        break;
                    case 102:
                        // The help text scrolls itself while it is shown.
                        helpMenu.updateScroll();
                        repaint();
                        break;
                    default:
                        break;
                }
            }
            // Paces each iteration by busy-waiting with yield until frameDelay ms have passed
            // since the logic started.
            while (System.currentTimeMillis() - stamp < frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Sums per-character widths in smallFont. Callers use the result to centre text.
     */
    public static int measureWidth(String str) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            width += smallFont.charWidth(str.charAt(i));
        }
        return width;
    }

    private static int measureWidthWithFont(String str, Font font) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            width += font.charWidth(str.charAt(i));
        }
        return width;
    }

    /**
     * Null images are skipped.
     */
    public static void drawImage(Graphics g, Image image, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws four copies one pixel off in the outline colour and then the text on top, so the
     * outline must come first.
     */
    public static void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int textColor) {
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(textColor);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cuts a sheet into tileW x tileH frames in row order and drops leftover strips at the right
     * or bottom. An 80 x 40 sheet with 20 x 20 tiles gives 8 frames, with frame 5 taken from (20,
     * 20). A null sheet gives null.
     */
    private static Image[] splitFrames(Image sheet, int tileW, int tileH) {
        if (sheet == null) {
            return null;
        }
        int cols = sheet.getWidth() / tileW;
        int rows = sheet.getHeight() / tileH;
        Image[] images = new Image[cols * rows];
        for (int i = 0; i < cols * rows; i++) {
            images[i] = Image.createImage(sheet, i % cols * tileW, i / cols * tileH, tileW, tileH, 0);
        }
        return images;
    }

    /**
     * Breaks text where the running width reaches w or at a newline, measuring with a small bold
     * system font. The character that overflows starts the next line, and its width is not counted
     * there. Text that ends in a newline, such as ab followed by one, gives ab and an empty last
     * line, and empty text gives no lines at all.
     */
    private static String[] wrapText(String str, int w) {
        int width = 0;
        int wordStart = 0;
        int wordEnd = 0;
        Vector lines = new Vector();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        for (int n = 0; n < str.length(); n++) {
            if ((width += font.charWidth(str.charAt(n))) >= w || str.charAt(n) == '\n') {
                wordEnd = n;
                lines.addElement(new String(str.substring(wordStart, wordEnd)));
                wordStart = n;
                if (str.charAt(n) == '\n') {
                    wordStart++;
                }
                width = 0;
            }
        }
        // wordEnd is where the last break happened, or 0, so everything after it becomes the final
        // line. A break made at a newline skips that character.
        if (wordEnd < str.length()) {
            if (str.charAt(wordEnd) == '\n') {
                wordEnd++;
            }
            lines.addElement(new String(str.substring(wordEnd, str.length())));
        }
        String[] arr = new String[lines.size()];
        for (int n = 0; n < lines.size(); n++) {
            arr[n] = (String) lines.elementAt(n);
        }
        return arr;
    }

    /**
     * The order matters. runStartupScript creates the variables vector that resetNewGame zeroes
     * and loadGame fills. player must exist before resetNewGame reads its experience. A new game
     * runs /start.s, while a loaded game reopens its map through script lines that loadGame
     * queues.
     */
    private void initGame(boolean loadSave) {
        showOverlayText("");
        player = new Sprite("/rl.r", 0);
        player.team = 1;
        if (adImage == null) {
            adImage = commonPak.loadImage("/ad.i");
        }
        menuImages = new Image[5];
        // The shared yes/no confirm, reused by every buy, sell, use and recruit question. Each
        // caller sets its title, and both the key handler and onMenuAction branch on that title.
        confirmMenu = new SelectionMenu(" ", yesNoLabels, 60, 80, 2, 1, 95 + layoutOffset);
        confirmMenu.centerY();
        confirmMenu.centerX();
        buyItemMenu = new SelectionMenu(" ", shopDescriptions, 16, 18, 7, 1, 200 + layoutOffset);
        buyItemMenu.centerY();
        buyItemMenu.centerX();
        initInventory();
        // Loading screen while the startup scripts are parsed.
        screenState = 13;
        refreshScreen();
        runStartupScript();
        resetNewGame();
        if (!loadSave) {
            runScript(commonPak, "/start.s");
            setScriptMode(3);
            return;
        }
        loadGame();
    }

    /**
     * The store is deleted and recreated so the new record gets id 1, which is the id loadGame
     * reads. The record is built first, so a failure there keeps the old save. Field order here
     * must match loadGame exactly.
     */
    private void saveGame() {
        try {
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(ba)).writeShort(variables.size());
            for (int i = 0; i < variables.size(); i++) {
                out.writeInt(((Variable) variables.elementAt(i)).value);
            }
            out.writeShort(mapOffsetX);
            out.writeShort(mapOffsetY);
            out.writeShort(player.level);
            out.writeInt(player.experience);
            out.writeInt(player.money);
            out.writeInt(cashCarry);
            out.writeInt(player.health);
            out.writeInt(player.maxHealth);
            out.writeInt(soldierDeployed);
            out.writeInt(queuedCount);
            out.writeInt(player.attack);
            out.writeInt(player.defense);
            out.writeShort(player.screenX);
            out.writeShort(player.screenY);
            out.writeShort(player.moveX);
            out.writeShort(player.moveY);
            out.writeByte(player.facing);
            out.writeByte(weaponCount);
            out.writeInt(totalGameTicks);
            out.writeByte(missionIndex);
            out.writeShort(inventory.size());
            for (int i = 0; i < inventory.size(); i++) {
                // Each item takes one byte: its id, parsed back from the inventory string.
                out.writeByte(itemIdOf((String) inventory.elementAt(i)));
            }
            for (int i = 0; i < weaponCount; i++) {
                out.writeByte(weaponIds[i]);
            }
            for (int i = 0; i < siteIds.length; i++) {
                out.writeShort(siteIds[i]);
            }
            // Each name is written as a one-byte length followed by its raw bytes, and loadGame
            // reads it back the same way.
            out.writeByte(saveName.length());
            out.write(saveName.getBytes());
            out.writeByte(mapName.length());
            out.write(mapName.getBytes());
            out.writeShort(gameYear);
            out.writeByte(gameMonth);
            out.writeByte(gameDay);
            // Opening with create first makes sure the store exists, so deleteRecordStore finds
            // one to delete.
            RecordStore.openRecordStore("S1", true).closeRecordStore();
            RecordStore.deleteRecordStore("S1");
            RecordStore newStore = RecordStore.openRecordStore("S1", true);
            byte[] record = ba.toByteArray();
            newStore.addRecord(record, 0, record.length);
            newStore.closeRecordStore();
            // The notice switches to state 14, so after saving the player is back on the map
            // (state 11) once it closes.
            showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 800);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void clearImageCache() {
        actors.removeAllElements();
        cacheNames = null;
        cacheImages = null;
        System.gc();
        cacheNames = new String[cacheSize];
        cacheImages = new Image[cacheSize];
        cacheCount = 0;
    }

    public static Image loadCachedImage(ResourcePack pak, String key) {
        int cachedIdx = -1;
        for (int n = 0; n < cacheCount; n++) {
            if (key.compareTo(cacheNames[n]) == 0) {
                cachedIdx = n;
                break;
            }
        }
        if (cachedIdx == -1) {
            Image img;
            if ((img = pak.loadImage(key)) == null) {
                return null;
            }
            cacheNames[cacheCount] = key;
            cacheImages[cacheCount] = img;
            cacheCount++;
            return cacheImages[cacheCount - 1];
        }
        return cacheImages[cachedIdx];
    }

    public static void checkSave(String name) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                store.getRecord(1);
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reads S1, or S1bak when S1 is empty. With neither, it shows a popup and lets the script
     * continue. Instead of placing the hero now, it keeps the positions in the saved* fields and
     * queues two script lines: M switches to the saved pack and 6 runs the saved map script.
     * restoreSave applies the positions when a script issues command I.
     */
    private void loadGame() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("S1", true)).getNumRecords() <= 0) {
                store.closeRecordStore();
                if ((store = RecordStore.openRecordStore("S1bak", true)).getNumRecords() <= 0) {
                    showPopup("\u6e38\u620f\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u6570\u636e\uff01", 1000, (byte) 0);
                    setScriptMode(3);
                    store.closeRecordStore();
                    return;
                }
                // Stops the running script and forces the next switchMap to reload before the
                // record is read.
                clearScriptLines();
                currentMap = " ";
                showOverlayText("");
                refreshScreen();
            } else {
                clearScriptLines();
                currentMap = " ";
                showOverlayText("");
                refreshScreen();
            }
            byte[] data = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            short varCount = dataStream.readShort();
            // Assumes the saved count is no larger than the number of variables /var.s defined.
            for (int i = 0; i < varCount; i++) {
                ((Variable) variables.elementAt(i)).value = dataStream.readInt();
            }
            mapOffsetX = dataStream.readShort();
            mapOffsetY = dataStream.readShort();
            player.level = dataStream.readShort();
            player.experience = dataStream.readInt();
            player.money = dataStream.readInt();
            cashCarry = dataStream.readInt();
            player.health = dataStream.readInt();
            player.maxHealth = dataStream.readInt();
            soldierDeployed = dataStream.readInt();
            queuedCount = dataStream.readInt();
            player.attack = dataStream.readInt();
            player.defense = dataStream.readInt();
            player.screenX = dataStream.readShort();
            player.screenY = dataStream.readShort();
            player.moveX = dataStream.readShort();
            player.moveY = dataStream.readShort();
            player.facing = dataStream.readByte();
            weaponCount = dataStream.readByte();
            totalGameTicks = dataStream.readInt();
            missionIndex = dataStream.readByte();
            short inventoryCount = dataStream.readShort();
            inventory.removeAllElements();
            for (int i = 0; i < inventoryCount; i++) {
                // Ids turn back into inventory strings through itemNameOf.
                inventory.addElement(itemNameOf(dataStream.readByte()));
            }
            for (int i = 0; i < weaponCount; i++) {
                weaponIds[i] = dataStream.readByte();
            }
            for (int i = 0; i < siteIds.length; i++) {
                siteIds[i] = dataStream.readShort();
                System.out.println(new StringBuffer().append("load siteid:").append(siteIds[i]).toString());
            }
            byte[] packNameBytes = new byte[dataStream.readByte()];
            dataStream.read(packNameBytes);
            saveName = new String(packNameBytes);
            byte[] mapNameBytes = new byte[dataStream.readByte()];
            dataStream.read(mapNameBytes);
            String fileName = new String(mapNameBytes);
            savedOffsetX = mapOffsetX;
            savedOffsetY = mapOffsetY;
            savedPlayerX = player.screenX;
            savedPlayerY = player.screenY;
            savedMoveX = player.moveX;
            savedMoveY = player.moveY;
            savedFacing = player.facing;
            hasSaveGame = true;
            scriptLine = 0;
            addScriptLine("M" + saveName);
            addScriptLine("6" + fileName);
            // The date comes last, so a save written without it still loads the rest.
            gameYear = dataStream.readShort();
            gameMonth = dataStream.readByte();
            gameDay = dataStream.readByte();
            dataStream.close();
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
        }
        // Runs whether or not the read succeeded, using whatever missionIndex holds. Mode 3 then
        // starts the queued lines.
        missionText = hintMessages[missionIndex];
        setScriptMode(3);
    }

    /**
     * Inventory strings are decimal ids, so 4 gives 4, and text that does not parse gives 0.
     */
    private static int itemIdOf(String name) {
        return parseIntSafe(name);
    }

    /**
     * Inverse of itemIdOf: id 4 becomes the string 4.
     */
    private static String itemNameOf(int id) {
        return String.valueOf(id);
    }

    /**
     * Starting carried cash is four times the hero's experience.
     */
    private void resetNewGame() {
        soldierDeployed = 0;
        queuedCount = 0;
        totalGameTicks = 0;
        gameYear = 1937;
        gameMonth = 12;
        gameDay = 1;
        cashCarry = player.experience * 4;
        inventory.removeAllElements();
        // Every site slot becomes not held. buildSiteMenu marks slots 0, 5 and 20 as held again
        // when the sites tab opens.
        for (int i = 0; i < siteIds.length; i++) {
            siteIds[i] = 0;
        }
        missionText = hintMessages[0];
        for (int i = 0; i < variables.size(); i++) {
            ((Variable) variables.elementAt(i)).value = 0;
        }
    }

    /**
     * Locks input and remembers the pack name. Asking for the pack that is already open changes
     * nothing else. Otherwise the map images, the image cache and the actor list are released
     * before the new ResourcePack is created, so a later loadMap must rebuild the actors.
     */
    private boolean switchMap(String mapFile) {
        inputLocked = true;
        pendingMap = mapFile;
        if (currentMap.compareTo(mapFile) == 0) {
            return true;
        }
        clearMapCache();
        clearImageCache();
        mainPak = null;
        System.gc();
        currentMap = mapFile;
        mainPak = new ResourcePack(mapFile);
        setScriptMode(3);
        return true;
    }

    private void initInventory() {
        mapOffsetY = 0;
        mapOffsetX = 0;
        weaponIds = new byte[30];
        weaponCount = 0;
        inventory.removeAllElements();
    }

    /**
     * First tile column under the screen's left edge: an offset of -70 with 16 px tiles gives 4.
     * It returns 0 before any map is loaded.
     */
    private int startCol() {
        if (tileWidth <= 0) {
            return 0;
        }
        return Math.abs(mapOffsetX) / tileWidth;
    }

    private int startRow() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(mapOffsetY) / tileHeight;
    }

    /**
     * One column more than fits, for the partly shown one, unless the map's right edge lands
     * exactly on the screen edge.
     */
    private int visibleCols() {
        if (mapCols * tileWidth + mapOffsetX == screenWidth) {
            return viewCols;
        }
        return viewCols + 1;
    }

    private int visibleRows() {
        if (mapRows * tileHeight + mapOffsetY == screenHeight) {
            return viewRows;
        }
        return viewRows + 1;
    }

    /**
     * Absolute value of a layer byte. A negative value only marks the cell as blocked (see
     * isWalkable), so -3 draws as tile 3, which is frame 2 of the tileset.
     */
    private byte tileAt(int col, int row, int layer) {
        return (byte) Math.abs(mapData[(mapCols * row + col) * 2 + layer + 4]);
    }

    /**
     * Returns the signed byte at readPos and advances the cursor.
     */
    private byte readMapByte() {
        byte value = mapData[readPos];
        readPos++;
        return value;
    }

    /**
     * Parses a map and prepares its buffers. Script stepping pauses (mode 4) during the load and
     * resumes at 3. The two layer arrays are not copied: readPos skips them and tileAt reads them
     * in place. Each name-table entry pairs a cell index with a script name, and walking onto that
     * cell or pressing select against it runs /name.
     */
    private boolean loadMap(String mapFile, String tilesetName) {
        battlesWon = 0;
        setScriptMode(4);
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        starHeld = false;
        mapOffsetY = 0;
        mapOffsetX = 0;
        mapNeedsRedraw = true;
        // Records the script that is loading this map.
        mapName = scriptName;
        mapBuffer = null;
        stripBuffer = null;
        tileNames = null;
        clearImageCache();
        System.gc();
        blockedCount = 0;
        spriteCounter = 0;
        // The image cache clear above emptied actors, so the hero goes back in as element 0 here.
        actors.addElement(player);
        player.reset();
        readPos = 0;
        mapData = mainPak.readDecoded(mapFile);
        mapCols = readMapByte();
        mapRows = readMapByte();
        tileWidth = readMapByte();
        tileHeight = readMapByte();
        readPos += mapCols * mapRows * tileLayers;
        byte tileNameCount = readMapByte();
        tileNames = new String[tileNameCount];
        tileIds = new int[tileNameCount];
        int index = 0;
        for (int n = 0; n < tileNameCount; n++) {
            // Cell index stored as two bytes, high byte first: 0x01, 0x2C gives 300.
            int id = readMapByte() << 8 | readMapByte() & 0xff;
            byte nameLen = readMapByte();
            tileIds[index] = id;
            String tn = new String(mapData, readPos, nameLen);
            readPos += nameLen;
            tileNames[index] = tn;
            index++;
        }
        this.tilesetName = tilesetName;
        if (loadedMapName == null) {
            loadMapImage(tilesetName);
        } else if (loadedMapName.compareTo(tilesetName) != 0) {
            loadMapImage(tilesetName);
        }
        viewCols = screenWidth / tileWidth;
        viewRows = screenHeight / tileHeight;
        // Buffers one tile larger than the view in each direction, so partly shown tiles still
        // fit. stripBuffer holds one row for the scroll copies in redrawMap.
        mapBuffer = Image.createImage((viewCols + 1) * tileWidth, (viewRows + 1) * tileHeight);
        stripBuffer = Image.createImage((viewCols + 1) * tileWidth, tileHeight);
        loadHudImages();
        setScriptMode(3);
        return true;
    }

    /**
     * Releases the tileset image and the live effects. enterBattle calls it, and endBattle reloads
     * the tileset afterwards.
     */
    private void clearMapCache() {
        mapImage = null;
        effects.removeAllElements();
        System.gc();
    }

    /**
     * Looks for the tileset in the current map pack, then in commonPak, then in mapPak.
     */
    private void loadMapImage(String tilesetName) {
        clearMapCache();
        Image img;
        if ((img = mainPak.loadImage(tilesetName)) == null) {
            img = commonPak.loadImage(tilesetName);
        }
        if (img == null) {
            img = mapPak.loadImage(tilesetName);
        }
        mapImage = img;
    }

    /**
     * Maps a cell index to its name-table slot. Cells cleared by clearTile no longer match, which
     * turns their trigger off.
     */
    private int findSiteIndex(int tileId) {
        for (int i = 0; i < tileIds.length; i++) {
            if (tileId == tileIds[i] && tileNames[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -5 and -6 are the codes treated as select besides KEY_NUM5. Throughout this class, -7 acts
     * as back.
     */
    public static boolean isSelectKey(int code) {
        if (code != -6 && code != KEY_NUM5 && code != -5) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the UI thread and only records the code for run() to handle.
     */
    public final void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        keyPending = true;
    }

    /**
     * Runs on the game thread. Keys are normalised by MainCanvas.mapKeyCode first, so the cases
     * test game codes: -1 to -4 act as the arrows alongside 2, 8, 4 and 6, -5 and 5 select, -6
     * opens menus and accepts offers, and -7 backs out.
     */
    private void handleKey(int rawKey) {
        if (inputLocked) {
            return;
        }
        int code = MainCanvas.mapKeyCode(rawKey);
        switch (screenState) {
            // End screen: the back key returns to the title and resets the reveal.
            case 10:
                if (code == -7) {
                    loadMainImages();
                    introReady = false;
                    introTick = 0;
                    introStage = 0;
                    endImage = null;
                    System.gc();
                    return;
                }
                break;
            case 11:
            case 19:
            case 46:
                switch (code) {
                    // Back. In battle it reopens the action bar, on the overview it returns to the
                    // map, and on the map it opens the 5000-money offer (state 80) with the map as
                    // the return scene.
                    case -7:
                        if (screenState == 19) {
                            actionMenu.activate();
                            screenState = 28;
                            return;
                        }
                        if (screenState == 46) {
                            if (mapOverview != null) {
                                mapOverview = null;
                            }
                            screenState = 11;
                            return;
                        }
                        if (screenState == 11) {
                            returnScene = 11;
                            screenState = 80;
                        }
                        break;
                    // On the map this opens the tab menu with the cursor on the last tab used.
                    case -6:
                        if (screenState == 19) {
                            actionMenu.activate();
                            screenState = 28;
                            return;
                        }
                        if (screenState == 46) {
                            if (mapOverview != null) {
                                mapOverview = null;
                            }
                            screenState = 11;
                            return;
                        }
                        mainMenu = new SelectionMenu(null, statusTabs, 170, 80, statusTabs.length, 1, 35 + layoutOffset);
                        mainMenu.cellWidth = 55;
                        mainMenu.cursor = menuSelection;
                        mainMenu.centerY();
                        screenState = 16;
                        break;
                    case -5:
                    case KEY_NUM5:
                        // Step from 6 to 7 of the key sequence kept in cheatStep.
                        if (cheatStep == 6) {
                            cheatStep++;
                        }
                        // In battle select is a melee swing, at most one per 300 ms. The hero
                        // flashes and damageNearbyEnemies applies the hit.
                        if (screenState == 19) {
                            if (System.currentTimeMillis() - lastActionTime < 300L) {
                                return;
                            }
                            player.flashing = true;
                            player.flashTimer = 0;
                            damageNearbyEnemies();
                            lastActionTime = System.currentTimeMillis();
                            return;
                        }
                        // Select on the map works only while no script runs and the cell ahead is
                        // blocked; canPlace has just probed that cell. If an actor blocks it, that
                        // actor (found through interactId) turns toward the hero and its script
                        // runs. If a tile blocks it and that cell carries a trigger name, /name
                        // runs.
                        if (!canPlace(player) && scriptMode == 5) {
                            if (!blockedByTile) {
                                if (findActor(interactId) != null && actionMenu == null && findActor(interactId).health > 0) {
                                    findActor(interactId).turn(player.facing);
                                    runScript(mainPak, findActor(interactId).scriptFile);
                                    setScriptMode(3);
                                }
                                break;
                            }
                            int site;
                            if (probeTile >= 0 && probeTile < mapCols * mapRows && (site = findSiteIndex(probeTile)) > -1
                                    && screenState != 19) {
                                runScript(mainPak, new StringBuffer().append("/").append(tileNames[site]).toString());
                                setScriptMode(3);
                            }
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        if (cheatStep == 2) {
                            cheatStep++;
                        }
                        if (cheatStep == 3) {
                            cheatStep++;
                        }
                        // Direction flags are read on each update by handleHeldKeys on the map and
                        // by handleDirKeys in battle, and keyReleased clears them.
                        keyRight = true;
                        break;
                    case -3:
                    case KEY_NUM4:
                        cheatStep = 48;
                        keyLeft = true;
                        break;
                    case -2:
                    case KEY_NUM8:
                        if (cheatStep == 5) {
                            cheatStep++;
                        }
                        // Last step of the sequence, on the map only. At 518 the key grants
                        // 5000000 money and a short notice, then moves the state to 100, so the
                        // bonus needs the whole sequence again.
                        if (screenState == 11 && cheatStep == 518) {
                            cheatStep = 100;
                            addMoney(5000000, false);
                            showMessage("\u606d\u559c\u4f60\u4e2d\u4e86500\u4e07 ", 500);
                        }
                        keyDown = true;
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (cheatStep == 4) {
                            cheatStep++;
                        }
                        keyUp = true;
                        break;
                    case KEY_POUND:
                        cheatStep = 33;
                        break;
                    case KEY_STAR:
                        holdTicks = 0;
                        starHeld = true;
                        cheatStep++;
                        break;
                    // Key 0 toggles between the map and the overview (state 46), releasing the
                    // overview image on the way back.
                    case KEY_NUM0:
                        cheatStep = 99;
                        if (screenState == 11) {
                            screenState = 46;
                            break;
                        }
                        if (screenState == 46) {
                            if (mapOverview != null) {
                                mapOverview = null;
                            }
                            screenState = 11;
                        }
                        break;
                    case KEY_NUM1: {
                        cheatStep = 0;
                        String script = "/MISSIONX.s";
                        if (mainPak.findIndex(script) > 0 && cheatStep > 0) {
                            runScript(mainPak, script);
                            setScriptMode(3);
                        }
                        break;
                    }
                    case KEY_NUM3:
                        if (cheatStep == 0) {
                            cheatStep++;
                        }
                        if (cheatStep == 1) {
                            cheatStep++;
                        }
                        if (cheatStep == 77) {
                            cheatStep = 518;
                        }
                        break;
                    case KEY_NUM7:
                        cheatStep = 90;
                        attack200 = true;
                        break;
                    case KEY_NUM9:
                        if (cheatStep == 7) {
                            cheatStep = 77;
                            break;
                        }
                        cheatStep = 6;
                        break;
                    default:
                        break;
                }
                // Any key handled here restarts the star hold count.
                holdTicks = 0;
                return;
            case 12:
                if (!isSelectKey(code) && code != -2 && code != KEY_NUM8) {
                    break;
                }
                if (dialogScroll + 2 >= dialogLines.length - 1) {
                    dialogScroll++;
                } else {
                    dialogScroll += 2;
                }
                if (dialogScroll >= dialogLines.length - 1) {
                    setScriptMode(3);
                    screenState = 11;
                    return;
                }
                break;
            case 14:
                // Any key closes a message, clears the black background and lets the script
                // continue.
                messageElapsed = 0;
                screenState = 11;
                blackScreen = false;
                setScriptMode(3);
                return;
            case 16:
                // Keys go to the tab menu first, and onMenuAction holds the actions for the chosen
                // tab. Back releases the tab images and returns to the map.
                mainMenu.handleKey(code);
                menuSelection = (byte) mainMenu.getSelectedIndex();
                if (code == -7) {
                    mainMenu = null;
                    for (int i = 0; i < menuImages.length; i++) {
                        menuImages[i] = null;
                    }
                    System.gc();
                    screenState = 11;
                    return;
                }
                break;
            case 17:
                // The status page is read-only, so select or back returns to the tabs.
                if (!isSelectKey(code) && code != -7) {
                    break;
                }
                statusMenu = null;
                screenState = 16;
                mainMenu.activate();
                return;
            case 18:
                systemMenu.handleKey(code);
                // Back returns to wherever the system menu was opened from: the tabs (16) or the
                // map (11).
                if (code == -7) {
                    if (returnScene == 16) {
                        screenState = 16;
                        systemMenu = null;
                        mainMenu.activate();
                        return;
                    }
                    if (returnScene == 11) {
                        screenState = 11;
                        return;
                    }
                }
                break;
            case 20:
                buyOrSellMenu.handleKey(code);
                if (code == -7) {
                    buyOrSellMenu = null;
                    screenState = 11;
                    return;
                }
                break;
            case 21:
                buyItemMenu.handleKey(code);
                // The title follows the highlighted item so the player sees its effect before
                // buying.
                buyItemMenu.title = itemEffects[buyItemMenu.getSelectedIndex()];
                if (code == -7) {
                    screenState = 20;
                    buyOrSellMenu.activate();
                }
                // Select asks for confirmation. The confirm title tells onMenuAction and the back
                // handler that the question came from the shop's buy list.
                if (isSelectKey(code)) {
                    confirmMenu.title = "\u8d2d\u4e70\u7269\u54c1";
                    confirmMenu.resetSelection();
                    confirmMenu.activate();
                    screenState = 23;
                    return;
                }
                break;
            case 22:
                sellMenu.handleKey(code);
                if (code == -7) {
                    screenState = 20;
                    sellMenu = null;
                    buyOrSellMenu.activate();
                }
                // Selling needs at least one item in the inventory.
                if (isSelectKey(code) && inventory.size() > 0) {
                    confirmMenu.title = "\u5356\u51fa\u7269\u54c1";
                    confirmMenu.resetSelection();
                    confirmMenu.activate();
                    screenState = 23;
                    return;
                }
                break;
            case 23:
            case 26:
                confirmMenu.handleKey(code);
                // Back from the confirm returns to the list that asked, recognised by the title
                // that list gave the confirm menu.
                if (code == -7) {
                    if (confirmMenu.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
                        buyItemMenu.activate();
                        screenState = 21;
                    } else if (confirmMenu.title.compareTo("\u7269\u54c1\u8d2d\u4e70") == 0) {
                        buyItemMenu.activate();
                        screenState = 29;
                    } else if (confirmMenu.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
                        sellMenu.activate();
                        screenState = 22;
                    } else if (confirmMenu.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0 && enemiesLeft != -1) {
                        if (returnScene == 28) {
                            itemMenu.activate();
                            screenState = 25;
                        } else {
                            itemMenu.activate();
                            screenState = 24;
                        }
                    }
                    if (confirmMenu.title.compareTo("\u8d2d\u4e70\u5c0f\u5f1f") == 0) {
                        siteMenu.activate();
                        screenState = 34;
                    }
                    if (confirmMenu.title.compareTo("\u5c0f\u5f1f\u8d2d\u4e70") == 0) {
                        siteMenu.activate();
                        screenState = 35;
                        return;
                    }
                }
                break;
            case 24:
            case 25:
                itemMenu.handleKey(code);
                // Outside battle the title shows the highlighted item's effect.
                if (itemMenu.getSelectedIndex() >= 0 && returnScene != 28 && enemiesLeft != -1) {
                    itemMenu.title = itemEffects[itemCategoryOf(itemMenu.getSelectedIndex())];
                }
                if (code == -7) {
                    itemMenu = null;
                    if (returnScene == 28 && actionMenu != null) {
                        actionMenu.activate();
                        screenState = 19;
                    } else {
                        screenState = 16;
                        mainMenu.activate();
                    }
                }
                if (isSelectKey(code) && itemMenu.items.length > 0 && itemMenu.getSelectedIndex() >= 0) {
                    // Outside battle only ids 0 and 1, the two heals, can be used. A weapon id
                    // gets a popup and the list stays open.
                    if (returnScene != 28 && itemCategoryOf(itemMenu.getSelectedIndex()) > 1) {
                        showPopup("\u6b64\u7269\u54c1\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528\uff01", 500, (byte) 0);
                        itemMenu.activate();
                        return;
                    }
                    confirmMenu.title = "\u4f7f\u7528\u7269\u54c1";
                    confirmMenu.resetSelection();
                    confirmMenu.activate();
                    screenState = 23;
                    return;
                }
                break;
            // Keys are ignored while allies slide in.
            case 27:
                return;
            case 28:
                // Back closes the action bar and hands control back to the fight.
                if (actionMenu != null) {
                    actionMenu.handleKey(code);
                }
                if (actionMenu != null) {
                    menuSelection = (byte) actionMenu.getSelectedIndex();
                }
                if (code == -7) {
                    screenState = 19;
                    return;
                }
                break;
            case 29:
                buyItemMenu.handleKey(code);
                // Buying during battle. Its confirm title differs from the shop's, so the result
                // comes back to state 29 instead of 21.
                buyItemMenu.title = itemEffects[buyItemMenu.getSelectedIndex()];
                if (code == -7) {
                    screenState = 28;
                    actionMenu.activate();
                }
                if (isSelectKey(code)) {
                    confirmMenu.title = "\u7269\u54c1\u8d2d\u4e70";
                    confirmMenu.resetSelection();
                    confirmMenu.activate();
                    screenState = 23;
                    return;
                }
                break;
            case 30:
                // The held-site list is for viewing only; back returns to the tabs.
                shopMenu.handleKey(code);
                menuSelection = (byte) shopMenu.getSelectedIndex();
                if (code == -7) {
                    screenState = 16;
                    mainMenu.activate();
                    return;
                }
                break;
            case 33:
                kidMenu.handleKey(code);
                if (code == -7) {
                    screenState = 11;
                    return;
                }
                break;
            case 34:
                siteMenu.handleKey(code);
                // Recruit list opened from the shop (34) or from battle (35). The title shows the
                // highlighted type's attack label.
                siteMenu.title = attackLabels[siteMenu.getSelectedIndex()];
                if (code == -7) {
                    screenState = 33;
                    siteMenu = null;
                    kidMenu.activate();
                }
                if (isSelectKey(code)) {
                    confirmMenu.title = "\u8d2d\u4e70\u5c0f\u5f1f";
                    confirmMenu.resetSelection();
                    confirmMenu.activate();
                    screenState = 23;
                    return;
                }
                break;
            case 35:
                siteMenu.handleKey(code);
                siteMenu.title = attackLabels[siteMenu.getSelectedIndex()];
                if (code == -7) {
                    screenState = 28;
                    siteMenu = null;
                    actionMenu.activate();
                }
                if (isSelectKey(code)) {
                    confirmMenu.title = "\u5c0f\u5f1f\u8d2d\u4e70";
                    confirmMenu.resetSelection();
                    confirmMenu.activate();
                    screenState = 23;
                    return;
                }
                break;
            case 50:
                // Revive screen after defeat. Back gives up: the map pack is released and the end
                // screen (10) shows.
                if (code == -7) {
                    if (mainPak != null) {
                        mainPak = null;
                    }
                    endImage = mapPak.loadImage("/end.i");
                    currentMap = " ";
                    screenState = 10;
                }
                if (code == -6) {
                    // When SmsConfig.sendPostfix(0) returns true, endBattle closes the fight,
                    // which also grants its rewards and leaves returnScene at the map. Health is
                    // then refilled and play returns to the map. For a few pairs of script
                    // variables s and gs the matching stage script runs again, some after s is
                    // reset.
                    if (SmsConfig.sendPostfix(0)) {
                        endBattle();
                        player.health = player.maxHealth;
                        screenState = returnScene;
                        showMessage("\u590d\u6d3b\u6210\u529f\uff01", 5000);
                        if (getVariable("s") == 300 && getVariable("gs") == 0) {
                            runScript(mainPak, "/3.s");
                            setVariable("s", 0);
                            return;
                        }
                        if (getVariable("s") == 400 && getVariable("gs") == 5) {
                            setVariable("s", 400);
                            runScript(mainPak, "/403.s");
                            return;
                        }
                        if (getVariable("s") == 405 && getVariable("gs") == 6) {
                            setVariable("s", 400);
                            runScript(mainPak, "/405.s");
                            return;
                        }
                        if (getVariable("s") == 703 && getVariable("gs") == 12) {
                            setVariable("s", 700);
                            runScript(mainPak, "/703.s");
                            return;
                        }
                        if (getVariable("s") == 704 && getVariable("gs") == 8) {
                            setVariable("s", 700);
                            runScript(mainPak, "/704.s");
                            return;
                        }
                        if (getVariable("s") == 707 && getVariable("gs") == 13) {
                            setVariable("s", 700);
                            runScript(mainPak, "/707.s");
                            return;
                        }
                        break;
                    }
                    // A false result from SmsConfig.sendPostfix also leads to the end screen.
                    if (mainPak != null) {
                        mainPak = null;
                    }
                    endImage = mapPak.loadImage("/end.i");
                    currentMap = " ";
                    screenState = 10;
                    return;
                }
                break;
            case 52:
                // Any key leaves the pause screen.
                resumeFromPause();
                return;
            case 80:
                // The 5000-money offer. A -6 whose sendPostfix call succeeds returns with 5000
                // added and the game saved. A -6 whose call fails stays on this screen. Any other
                // key returns to returnScene and shows the failure notice.
                if (code == -7) {
                    screenState = returnScene;
                }
                if (code == -6) {
                    if (SmsConfig.sendPostfix(0)) {
                        player.money += 5000;
                        saveGame();
                        screenState = returnScene;
                        showMessage("\u5f97\u5230\uff1a5000\u5927\u6d0b", 1000);
                        return;
                    }
                    break;
                }
                screenState = returnScene;
                showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff01", 1000);
                return;
            case 81:
                // Battle version of the offer. Every outcome returns to the fight (19) with a
                // popup, apart from a failed -6, which stays here.
                if (code == -7) {
                    screenState = 19;
                }
                if (code == -6) {
                    if (SmsConfig.sendPostfix(0)) {
                        player.money += 5000;
                        saveGame();
                        showPopup("\u53d1\u9001\u6210\u529f", 800, (byte) 0);
                        screenState = 19;
                        return;
                    }
                    break;
                }
                showPopup("\u53d1\u9001\u5931\u8d25", 800, (byte) 0);
                screenState = 19;
                return;
            case 82:
                // Sound prompt: -6 turns sound on, -7 turns it off, then the title shows.
                if (code == -6) {
                    setSound(true);
                    loadMainImages();
                    return;
                }
                if (code == -7) {
                    setSound(false);
                    loadMainImages();
                    return;
                }
                break;
            case 101: {
                // Builds the title menu once. With a link configured, the link row sits before the
                // last row, which gives seven rows.
                String[] items = new String[mainMenuItems.length + (SmsConfig.showLink ? 1 : 0)];
                for (int i = 0; i < mainMenuItems.length; i++) {
                    items[i] = mainMenuItems[i];
                }
                if (SmsConfig.showLink) {
                    items[items.length - 2] = SmsConfig.linkLabel;
                    items[items.length - 1] = mainMenuItems[mainMenuItems.length - 1];
                }
                if (optionsMenu == null) {
                    optionsMenu = new SelectionMenu(null, items, 53, 52, items.length, 1, 180 + layoutOffset);
                }
                optionsMenu.centerY();
                optionsMenu.centerX();
                refreshOptionsSound();
                optionsMenu.alignment = 1;
                screenState = 104;
                return;
            }
            case 102:
                helpMenu.handleKey(code);
                if (isSelectKey(code) || code == -7) {
                    optionsMenu.activate();
                    screenState = 104;
                }
                repaint();
                break;
            case 104:
                optionsMenu.handleKey(code);
                menuIndex = optionsMenu.getSelectedIndex();
                // Back returns to the title picture, and select acts on the highlighted row. Row 5
                // opens the link when one is configured and quits otherwise. Row 6 exists only
                // with a link, and it quits.
                switch (code) {
                    case -7:
                        screenState = 101;
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (menuIndex) {
                            case 0:
                                hasSaveGame = false;
                                releaseImages();
                                refreshScreen();
                                break;
                            case 1:
                                try {
                                    RecordStore rs;
                                    // Continue loads a save only when S1 holds a record. Otherwise
                                    // initGame starts a new game.
                                    if ((rs = RecordStore.openRecordStore("S1", true)).getNumRecords() <= 0) {
                                        hasSaveGame = false;
                                    } else {
                                        hasSaveGame = true;
                                    }
                                    rs.closeRecordStore();
                                } catch (RecordStoreException ex) {
                                }
                                releaseImages();
                                refreshScreen();
                                break;
                            case 2:
                                if (musicOn == 1) {
                                    setSound(false);
                                } else {
                                    setSound(true);
                                }
                                refreshOptionsSound();
                                break;
                            case 3:
                            case 4: {
                                // Help text (row 3) or about text (row 4), wrapped and shown in a
                                // list that scrolls by itself.
                                String[] lines = wrapText(menuIndex == 3
                                        ? "- \u9f99\u5728\u6c5f\u6e56-\u65a7\u5934\u5e2eII-\n\n\u8fd9\u662f\u4e00\u4e2a\u52a8\u8361\u7684\u65f6\u4ee3\uff0c\u805a\u96c6\u7740\u65e0\u6570\u6dd8\u91d1\u8005\u548c\u5192\u9669\u5bb6\u7684\u4e0a\u6d77\u6ee9\u6bcf\u5929\u90fd\u4e0a\u6f14\u7740\u4e00\u5e55\u5e55\u60b2\u559c\u5267\uff0c\u5f53\u843d\u5e55\u65f6\u662f\u8c01\u5728\u66f2\u7ec8\u4eba\u6563\u5904\u7ec6\u7ec6\u5f97\u54c1\u5473\u8fd9\u6de1\u6de1\u7684\u6005\u7136\u548c\u6df1\u6df1\u7684\u60b2\u51c9\u3002\u300a\u9f99\u5728\u6c5f\u6e56---\u65a7\u5934\u5e2eII\u300b\u72ec\u7279\u7684\u6e38\u620f\u6784\u601d\u548c\u6e38\u620f\u6a21\u5f0f\uff0c\u53eb\u4f60\u4f53\u4f1a\u65e7\u4e0a\u6d77\u7684\u98ce\u4e91\u7a81\u53d8\u3002\u72ec\u521b\u7684\u7fa4\u6bb4\u6a21\u5f0f\uff0c\u5c0f\u5f1f\u7684\u52a0\u5165\u6539\u53d8\u4e86\u4f20\u7edf\u7684\u653b\u51fb\u6a21\u5f0f\n\n          - \u6309\u952e\u8bf4\u660e -\n\n\u79fb\u52a8:\u65b9\u5411\u952e\u62162,4,6,8\n\u786e\u5b9a\u53ca\u6e38\u620f\u83dc\u5355\uff1a\n\u5de6\u529f\u80fd\u952e\n\u53d6\u6d88\u53ca\u77ed\u4fe1\u8d2d\u4e70\uff1a\n\u53f3\u529f\u80fd\u952e\n \u5bf9\u8bdd\uff1a5\u952e\u6216\u4e2d\u95f4\u952e\n\u663e\u793a\u5c0f\u5730\u56fe\uff1a0\u952e"
                                        : SmsConfig.aboutText, screenWidth - 100 + softKeyHeight);
                                helpMenu = new SelectionMenu(null, lines, -2, 0, 10 + scrollBarWidth, 1, screenWidth);
                                helpMenu.enabled = false;
                                helpMenu.visible = false;
                                helpMenu.autoScroll = true;
                                screenState = 102;
                                refreshScreen();
                                break;
                            }
                            case 5:
                                if (SmsConfig.showLink) {
                                    iApp.openUrl(SmsConfig.linkUrl);
                                    break;
                                }
                                screenState = 83;
                                break;
                            case 6:
                                screenState = 83;
                                return;
                            default:
                                return;
                        }
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Any release clears every direction and the star, so lifting one of two held keys stops both.
     */
    public final void keyReleased(int keyCode) {
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        starHeld = false;
    }

    /**
     * Lists held sites for the sites tab. Opening it first marks slots 0, 5 and 20 as held with
     * their codes 101, 303 and 602, so those three sites also earn income from then on. At most
     * five rows show at once.
     */
    private SelectionMenu buildSiteMenu() {
        siteIds[0] = 101;
        siteIds[5] = 303;
        siteIds[20] = 602;
        String[] allNames = new String[siteIds.length];
        int count = 0;
        for (int i = 0; i < siteIds.length; i++) {
            if (siteIds[i] >= 1) {
                allNames[i] = siteNames[i];
                count++;
            }
        }
        // Second pass packs the held names into an array without gaps.
        String[] ownedNames = new String[count];
        int index = 0;
        for (int i = 0; i < siteIds.length; i++) {
            if (siteIds[i] >= 1) {
                ownedNames[index] = allNames[i];
                index++;
            }
        }
        int rows = index;
        if (index > 5) {
            rows = 5;
        }
        String title = "\u6ca1\u6709\u4efb\u4f55\u5730\u76d8";
        if (index > 0) {
            title = "\u5df2\u5360\u9886\uff1a";
        }
        return new SelectionMenu(title, ownedNames, 43, 55, rows, 1, 160 + layoutOffset);
    }

    /**
     * Recruit list with one row per type, from 0 to shopItemCount - 1, each with its price.
     * Callers replace the title with an attackLabels entry.
     */
    private SelectionMenu buildSiteMenuForSale() {
        int count = shopItemCount;
        int rows = count;
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = new StringBuffer().append(districtNames[i]).append(" - ").append(districtPrices[i]).append("\u5927\u6d0b")
                    .toString();
        }
        if (rows > 5) {
            rows = 5;
        }
        String title = null;
        if (weaponCount > 0) {
            title = attackLabels[weaponIds[0]];
        }
        return new SelectionMenu(title, names, 20, 50, rows, 1, 190 + layoutOffset);
    }

    /**
     * Mode 0 lists the inventory with the first item's effect as the title. Mode 1 adds half the
     * price for selling. Mode 2, used in battle, gives a fixed five-row list with no title. Names
     * are the part of the shop text before the first dash.
     */
    private SelectionMenu buildItemMenu(int mode) {
        String[] names = new String[inventory.size()];
        for (int n = 0; n < names.length; n++) {
            int category = itemCategoryOf(n);
            names[n] = splitField(shopDescriptions[category], 1, "-").trim();
            if (mode == 1) {
                names[n] = new StringBuffer().append(names[n]).append(" - ").append(itemPrice(category) / 2).append("\u5927\u6d0b")
                        .toString();
            }
        }
        int rows;
        if ((rows = names.length) > 5) {
            rows = 5;
        }
        String title = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
        if (names.length > 0 && mode != 2) {
            title = itemEffects[itemCategoryOf(0)];
        }
        if (mode == 2) {
            return new SelectionMenu(null, names, 43, 58, 5, 1, 160 + layoutOffset);
        }
        return new SelectionMenu(title, names, 43, 55, rows, 1, 200 + layoutOffset);
    }

    // 结束战斗，回到地图
    private void endBattle() {
        // Closes any battle and returns to the map. It runs on victory, retreat and revival alike,
        // so each of these grants +100 experience, +1 level and +10 max health.
        player.experience += 100;
        player.level++;
        player.maxHealth += 10;
        // Input stays locked and state 45, which no paint pass draws, shows while the battle art
        // is released and the tileset that enterBattle dropped is reloaded.
        inputLocked = true;
        battleActive = false;
        screenState = 45;
        refreshScreen();
        // The actor that started the fight (interactId) is shown on the map again.
        if (interactId > 0 && findActor(interactId) != null) {
            findActor(interactId).visible = true;
        }
        battleActors.removeAllElements();
        fieldImage = null;
        zrImage = null;
        lightningImage = null;
        axeFrames = null;
        fireFrames = null;
        axe2Frames = null;
        blastFrames = null;
        actionMenu = null;
        haImage = null;
        xueImage = null;
        System.gc();
        loadMapImage(tilesetName);
        Sprite npc;
        // That actor is refreshed and turned toward the hero's facing.
        if ((npc = findActor(interactId)) != null && interactId > 0 && npc.active) {
            npc.refresh();
            if (npc.facing == player.facing) {
                npc.turn(player.facing);
            } else {
                npc.setFacing(player.facing);
            }
        }
        if (music != null && musicOn == 1) {
            music.play(true);
        }
        // Ends on the map with input unlocked and the map as the return scene.
        screenState = 11;
        returnScene = 11;
        inputLocked = false;
    }

    /**
     * Receives the menu that produced a choice and the chosen row, and branches by menu. Confirm
     * results branch again on the confirm title, which the list that opened the confirm set
     * beforehand.
     */
    public final void onMenuAction(Object source, int id) {
        if ((SelectionMenu) source == mainMenu) {
            switch (id) {
                case 0: {
                    String[] statCopies = new String[statLabels.length];
                    for (int n = 0; n < statLabels.length; n++) {
                        statCopies[n] = statLabels[n];
                    }
                    statusMenu = new SelectionMenu(null, statCopies, 25, 45, 5, 1, 200 + layoutOffset);
                    statusMenu.centerX();
                    statusMenu.centerY();
                    statusMenu.enabled = false;
                    // Row 0 shows experience and level, row 1 money, row 2 health, row 3 the
                    // number of queued allies and row 4 the date.
                    statusMenu.items[0] = new StringBuffer().append(statLabels[0]).append(player.experience).append(" (")
                            .append(player.level).append("\u7ea7").append(")").toString();
                    statusMenu.items[1] = new StringBuffer().append(statLabels[1]).append(player.money).toString();
                    statusMenu.items[2] = new StringBuffer().append(statLabels[2]).append(player.health).append("/")
                            .append(player.maxHealth).toString();
                    statusMenu.items[3] = new StringBuffer().append(statLabels[3]).append(queuedCount).toString();
                    statusMenu.items[4] = new StringBuffer().append(gameYear).append(dateUnits[0]).append(gameMonth)
                            .append(dateUnits[1]).append(gameDay).append(dateUnits[2]).toString();
                    statusMenu.activate();
                    screenState = 17;
                    return;
                }
                case 1:
                    itemMenu = buildItemMenu(0);
                    itemMenu.centerX();
                    itemMenu.activate();
                    // returnScene 24 marks item use from the tabs rather than from battle.
                    returnScene = 24;
                    screenState = 24;
                    return;
                case 2:
                    shopMenu = buildSiteMenu();
                    shopMenu.resetSelection();
                    shopMenu.centerY();
                    shopMenu.centerX();
                    shopMenu.activate();
                    screenState = 30;
                    return;
                case 3:
                    // A duration of 0 keeps the mission text open until a key is pressed.
                    showMessage(missionText, 0);
                    return;
                case 4:
                    screenState = 46;
                    return;
                case 5: {
                    String[] pauseCopies = new String[pauseMenuItems.length];
                    for (int n = 0; n < pauseMenuItems.length; n++) {
                        pauseCopies[n] = pauseMenuItems[n];
                    }
                    systemMenu = new SelectionMenu(null, pauseCopies, 52, 52, 5, 1, 130 + layoutOffset);
                    systemMenu.centerY();
                    systemMenu.centerX();
                    refreshSoundMenu();
                    returnScene = 16;
                    screenState = 18;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if ((SelectionMenu) source == systemMenu) {
            switch (id) {
                case 0:
                    saveGame();
                    return;
                case 1:
                    loadGame();
                    return;
                case 2:
                    if (musicOn == 1) {
                        setSound(false);
                    } else {
                        setSound(true);
                    }
                    refreshSoundMenu();
                    return;
                case 3:
                    returnToMenu();
                    return;
                case 4:
                    saveGame();
                    returnToMenu();
                    break;
                default:
                    break;
            }
            return;
        }
        if ((SelectionMenu) source == actionMenu) {
            switch (id) {
                case 0:
                    if (screenState == 28) {
                        // If queued allies are still off the field, they slide in (state 27).
                        // Otherwise the recruit list opens, with its results sent back to the
                        // action bar.
                        if (soldierDeployed < queuedCount && queuedCount > 0) {
                            screenState = 27;
                            return;
                        }
                        shopItemCount = districtNames.length;
                        siteMenu = null;
                        siteMenu = buildSiteMenuForSale();
                        siteMenu.title = attackLabels[0];
                        siteMenu.activate();
                        returnScene = 28;
                        screenState = 35;
                        return;
                    }
                    break;
                case 1:
                    itemMenu = buildItemMenu(2);
                    itemMenu.activate();
                    itemMenu.centerY();
                    itemMenu.centerX();
                    returnScene = 28;
                    screenState = 25;
                    return;
                case 2:
                    // Scripts block retreat by setting variable no to 1.
                    if (getVariable("no") == 1) {
                        showPopup("\u6682\u65f6\u65e0\u6cd5\u64a4\u9000", 800, (byte) 0);
                        screenState = 19;
                        actionMenu.activate();
                        return;
                    }
                    // Retreat ends the fight through endBattle, rewards included, but without the
                    // victory script. scriptMode 5 hands control back to the player.
                    endBattle();
                    scriptMode = 5;
                    return;
                case 3:
                    buyItemMenu.resetSelection();
                    buyItemMenu.title = itemEffects[0];
                    buyItemMenu.activate();
                    returnScene = 28;
                    screenState = 29;
                    break;
                default:
                    break;
            }
            return;
        }
        if ((SelectionMenu) source == buyOrSellMenu) {
            switch (id) {
                case 0:
                    buyItemMenu.resetSelection();
                    buyItemMenu.title = itemEffects[0];
                    buyItemMenu.activate();
                    screenState = 21;
                    return;
                case 1:
                    sellMenu = buildItemMenu(1);
                    sellMenu.title = "\u5356\u51fa\u7269\u54c1";
                    sellMenu.activate();
                    screenState = 22;
                    break;
                default:
                    break;
            }
            return;
        }
        if ((SelectionMenu) source == kidMenu) {
            switch (id) {
                case 0:
                    siteMenu = buildSiteMenuForSale();
                    siteMenu.activate();
                    siteMenu.centerX();
                    siteMenu.title = attackLabels[0];
                    siteMenu.activate();
                    screenState = 34;
                    break;
                default:
                    break;
            }
            return;
        }
        if ((SelectionMenu) source == confirmMenu) {
            if (confirmMenu.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
                // Shop purchase: on the first answer buyItem charges the price and adds the item.
                // In either case the buy list reopens.
                buyItemMenu.activate();
                screenState = 21;
                if (id == 0) {
                    buyItem(buyItemMenu.getSelectedIndex(), false);
                }
            }
            if (confirmMenu.title.compareTo("\u7269\u54c1\u8d2d\u4e70") == 0) {
                buyItemMenu.activate();
                screenState = 29;
                if (id == 0) {
                    buyItem(buyItemMenu.getSelectedIndex(), false);
                    return;
                }
            } else if (confirmMenu.title.compareTo("\u8d2d\u4e70\u5c0f\u5f1f") == 0) {
                // Recruit purchase from the shop. On the first answer the price is paid and the
                // type queued; without enough money a popup shows instead.
                siteMenu.activate();
                screenState = 34;
                if (id == 0) {
                    int kid = siteMenu.getSelectedIndex();
                    if (player.money >= districtPrices[kid]) {
                        player.money -= districtPrices[kid];
                        queueSpawn(kid, 1000);
                        return;
                    }
                    showPopup("\u91d1\u94b1\u4e0d\u8db3\uff01", 500, (byte) 0);
                    siteMenu.activate();
                }
            } else if (confirmMenu.title.compareTo("\u5c0f\u5f1f\u8d2d\u4e70") == 0) {
                siteMenu.activate();
                screenState = 35;
                if (id == 0) {
                    // The same purchase in battle. Without enough money the battle offer (81)
                    // opens instead.
                    int kid = siteMenu.getSelectedIndex();
                    if (player.money >= districtPrices[kid]) {
                        player.money -= districtPrices[kid];
                        queueSpawn(kid, 1000);
                        return;
                    }
                    screenState = 81;
                }
            } else {
                if (confirmMenu.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
                    int index;
                    int category;
                    // Sell: removes the row from both the inventory and the list, and pays half
                    // the price.
                    if (id == 0 && (category = itemCategoryOf(index = sellMenu.getSelectedIndex())) >= 0) {
                        inventory.removeElementAt(index);
                        sellMenu.removeItem(index);
                        player.money += itemPrice(category) / 2;
                    }
                    screenState = 22;
                    sellMenu.activate();
                    return;
                }
                if (confirmMenu.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0 && enemiesLeft != -1) {
                    int index;
                    // Use: applies the item, removes it, and sets the list title to the new
                    // selection's effect or to the empty-list text. From battle, the action bar
                    // gets focus back.
                    if (id == 0 && (index = itemMenu.getSelectedIndex()) >= 0) {
                        if (!useItem(itemCategoryOf(index))) {
                            return;
                        }
                        inventory.removeElementAt(index);
                        itemMenu.removeItem(index);
                        if (inventory.size() > 0) {
                            itemMenu.title = itemEffects[itemCategoryOf(itemMenu.getSelectedIndex())];
                        } else {
                            itemMenu.title = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
                        }
                    }
                    if (returnScene == 28) {
                        screenState = 19;
                    }
                    if (actionMenu != null) {
                        actionMenu.activate();
                    }
                    return;
                }
                if (confirmMenu.title.compareTo("\u662f\u5426\u6218\u6597") == 0) {
                    // Battle question raised by script command m. It stores the chosen row of
                    // yesNoLabels in SLX and resumes the script.
                    setVariable("SLX", confirmMenu.getSelectedIndex());
                    screenState = 11;
                    scriptMode = 3;
                    return;
                }
                if (confirmMenu.title.compareTo("\u77ed\u4fe1\u8d2d\u4e70") == 0) {
                    // Confirm from openShop type 3. The first answer calls
                    // SmsConfig.sendPostfix(0), and on success clears variable sms, adds 3000 and
                    // saves. Either way play returns to the map and the script resumes. A fresh
                    // yes/no confirm then replaces the two-row one openShop built.
                    if (id == 0) {
                        if (SmsConfig.sendPostfix(0)) {
                            setVariable("sms", 0);
                            player.money += 3000;
                            screenState = returnScene;
                            saveGame();
                            showPopup("\u53d1\u9001\u6210\u529f", 800, (byte) 0);
                        } else {
                            showPopup("\u53d1\u9001\u5931\u8d25\uff01", 800, (byte) 0);
                        }
                    } else {
                        screenState = returnScene;
                    }
                    screenState = 11;
                    scriptMode = 3;
                    confirmMenu = new SelectionMenu(" ", yesNoLabels, 60, 80, 2, 1, 95 + layoutOffset);
                    confirmMenu.centerX();
                    confirmMenu.centerY();
                }
            }
        }
    }

    /**
     * Adds health up to maxHealth: 350 of 500 plus 400 gives 500.
     */
    private static void heal(int amount) {
        player.health += amount;
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
    }

    /**
     * Applies an item id. 0 heals the hero, 1 heals the hero and flags the allies for healing, and
     * 2 to 6 start the matching attack and apply its damage at once. screenState is set to 19 for
     * the attack and restored afterwards. Ids 2 and 4 also add a particle effect, with player.mode
     * 1 or 0.
     */
    private boolean useItem(int category) {
        byte saved = screenState;
        switch (category) {
            case 0:
                heal(effectValues[0]);
                break;
            case 1:
                healAllies = true;
                heal(effectValues[1]);
                break;
            case 2:
                screenState = 19;
                if (screenState == 19) {
                    player.flashing = true;
                    player.flashTimer = 0;
                    player.mode = 1;
                    ParticleEffect effect = new ParticleEffect((byte) 0, player, this, 0, 0);
                    effects.addElement(effect);
                    attack100 = true;
                    damageNearbyEnemies();
                }
                screenState = saved;
                break;
            case 3:
                screenState = 19;
                if (screenState == 19) {
                    player.flashing = true;
                    player.flashTimer = 0;
                    attack150Frame = 0;
                    attack150 = true;
                    damageNearbyEnemies();
                }
                screenState = saved;
                break;
            case 4:
                screenState = 19;
                if (screenState == 19) {
                    player.flashing = true;
                    player.flashTimer = 0;
                    player.mode = 0;
                    ParticleEffect effect = new ParticleEffect((byte) 0, player, this, 0, 0);
                    effects.addElement(effect);
                    attack180 = true;
                    damageNearbyEnemies();
                }
                screenState = saved;
                break;
            case 5:
                screenState = 19;
                if (screenState == 19) {
                    player.flashing = true;
                    player.flashTimer = 0;
                    attack200Frame = 0;
                    attack200 = true;
                    damageNearbyEnemies();
                }
                screenState = saved;
                break;
            case 6:
                screenState = 19;
                if (screenState == 19) {
                    player.flashing = true;
                    player.flashTimer = 0;
                    bigAttackFrame = 0;
                    bigAttack = true;
                    damageNearbyEnemies();
                }
                screenState = saved;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Starts a transition. Type 50 locks input until endScene.
     */
    private void setScene(int type) {
        refreshScreen();
        transitionType = type;
        scrolling = true;
        switch (type) {
            case 50:
                inputLocked = true;
                break;
            default:
                break;
        }
    }

    /**
     * repaint plus serviceRepaints, so the frame is drawn before the caller continues.
     */
    private void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * Moves the map by scrollStep on each update until both remainders reach 0. scrollDx 32 with
     * step 8 takes four updates and leaves mapOffsetX 32 lower. Positive remainders lower the
     * offset and negative ones raise it.
     */
    private void updateScroll() {
        scrollTicks++;
        switch (transitionType) {
            case 50:
                if (scrollDx > 0) {
                    scrollDx -= scrollStep;
                    mapOffsetX -= scrollStep;
                }
                if (scrollDx < 0) {
                    scrollDx += scrollStep;
                    mapOffsetX += scrollStep;
                }
                if (scrollDy > 0) {
                    scrollDy -= scrollStep;
                    mapOffsetY -= scrollStep;
                }
                if (scrollDy < 0) {
                    scrollDy += scrollStep;
                    mapOffsetY += scrollStep;
                }
                if (scrollDx == 0 && scrollDy == 0) {
                    endScene(50);
                }
                break;
            default:
                break;
        }
        refreshScreen();
    }

    /**
     * Ends the scroll: unlocks input, returns to the map and resumes the script.
     */
    private void endScene(int type) {
        scrolling = false;
        transitionType = -1;
        switch (type) {
            case 50:
                inputLocked = false;
                screenState = 11;
                setScriptMode(3);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the actor last touched (interactId) and returns to the map.
     */
    private void removeTargetActor() {
        removeActor(interactId);
        screenState = 11;
    }

    /**
     * Walks only while no script runs, one direction per update, checking down first, then up,
     * right and left. The codes go to walkHero, which passes them to player.turn.
     */
    private void handleHeldKeys() {
        if (scriptMode != 5) {
            return;
        }
        if (keyDown) {
            walkHero(3);
        } else if (keyUp) {
            walkHero(1);
        } else if (keyRight) {
            walkHero(2);
        } else if (keyLeft) {
            walkHero(4);
        }
        if (starHeld) {
            holdTicks++;
        }
    }

    /**
     * Battle movement, one direction per update, checking down, up, left and right in that order
     * as moveHero codes 1, 3, 2 and 4.
     */
    private void handleDirKeys() {
        if (keyDown) {
            moveHero(1);
            return;
        }
        if (keyUp) {
            moveHero(3);
            return;
        }
        if (keyLeft) {
            moveHero(2);
            return;
        }
        if (keyRight) {
            moveHero(4);
        }
    }

    /**
     * Once framesSinceRefresh passes 10, an actor one or two tiles from the other on x turns
     * toward it, otherwise on y. A facing that would be blocked is undone.
     */
    private void moveTowardsActor(Sprite actor, Sprite other) {
        if (actor.framesSinceRefresh > 10) {
            // Distances count whole tiles, truncated: 40 px apart with 16 px tiles counts as 2.
            int dx = Math.abs(actor.screenX - other.screenX) / tileWidth;
            int dy = Math.abs(actor.screenY - other.screenY) / tileHeight;
            byte saved = actor.facing;
            if (dx <= 2 && dx > 0) {
                if (actor.screenX > other.screenX) {
                    actor.setFacing(2);
                } else if (actor.screenX < other.screenX) {
                    actor.setFacing(4);
                }
            } else if (dy <= 2 && dy > 0) {
                if (actor.screenY > other.screenY) {
                    actor.setFacing(3);
                } else if (actor.screenY < other.screenY) {
                    actor.setFacing(1);
                }
            }
            // canPlace probes one step along the new facing.
            if (!canPlace(actor)) {
                actor.facing = saved;
            }
        }
    }

    /**
     * Battle chase. The sprite turns toward the other along x while they are more than 10 px
     * apart, then along y. If that step would leave the battle area, the old state comes back.
     * Codes as moveInBattle applies them: 1 +y, 2 -x, 3 -y, 4 +x.
     */
    private void steerActor(Sprite actor, Sprite other) {
        int dx = Math.abs(actor.posX - other.posX);
        int dy = Math.abs(actor.posY - other.posY);
        int saved = actor.state;
        if (dx > 10) {
            if (actor.posX > other.posX) {
                actor.state = 2;
            } else if (actor.posX < other.posX) {
                actor.state = 4;
            }
        } else if (dy > 10) {
            if (actor.posY > other.posY) {
                actor.state = 3;
            } else if (actor.posY < other.posY) {
                actor.state = 1;
            }
        }
        if (!isOnScreen(actor)) {
            actor.state = saved;
        }
    }

    // 战斗中移动主角
    private void moveHero(int dir) {
        // isOnScreen tests the position one step ahead in the new state. If that lies outside the
        // battle area, the old state is restored and the hero stays where it is.
        int saved = player.state;
        player.state = dir;
        if (isOnScreen(player)) {
            switch (dir) {
                case 1:
                    player.posY += player.step;
                    break;
                case 2:
                    player.posX -= player.step;
                    break;
                case 3:
                    player.posY -= player.step;
                    break;
                case 4:
                    player.posX += player.step;
                    break;
                default:
                    break;
            }
            // 行走循环动画
            if (++player.frameIndex >= player.frames) {
                player.frameIndex = 0;
                return;
            }
        } else {
            player.state = saved;
        }
    }

    /**
     * Called once per game tick, and the day advances every 20 ticks. Month lengths follow the
     * Gregorian rules, with 29 days for February in leap years. After the last day of December the
     * month becomes 13, which the last test turns into January of the next year.
     */
    private void advanceDate() {
        if (totalGameTicks % 20 == 0) {
            gameDay++;
        }
        switch (gameMonth) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                if (gameDay == 32) {
                    gameDay = 1;
                    gameMonth++;
                }
                break;
            case 2:
                // Leap year: divisible by 4 and not by 100, or divisible by 400.
                if (gameYear % 4 == 0 && gameYear % 100 != 0 || gameYear % 400 == 0) {
                    if (gameDay == 30) {
                        gameDay = 1;
                        gameMonth++;
                    }
                    break;
                }
                if (gameDay == 29) {
                    gameDay = 1;
                    gameMonth++;
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                if (gameDay == 31) {
                    gameDay = 1;
                    gameMonth++;
                }
                break;
            default:
                break;
        }
        if (gameMonth % 13 == 0) {
            gameYear++;
            gameMonth = 1;
        }
    }

    /**
     * Runs once per real second while on the map (state 11), so game time stops in menus, dialogs
     * and battles. From 36000 ticks a message shows, and from 36003 onHeroDefeated moves to the
     * revive screen. At 20000 all held sites are lost. Every 1800 ticks 1 to 3 random recruits
     * join, every 600 income is paid, and every 900 one random site is lost if held.
     */
    private void onGameTick() {
        totalGameTicks++;
        advanceDate();
        if (totalGameTicks >= 36000) {
            showMessage("1941\u5e74\uff0c\u4e0a\u6d77\u5bf9\u9ed1\u793e\u4f1a\u8fdb\u884c\u6e05\u7406\uff0c\u8bb8\u591a\u5c0f\u5e2e\u4f1a\u88ab\u9010\u51fa\u4e0a\u6d77\u6ee9\uff0c\u4f60\u4e5f\u4e0d\u5e78\u7684\u5377\u5165\u5176\u4e2d...",
                    3000);
            if (totalGameTicks >= 36003) {
                onHeroDefeated();
            }
        }
        if (totalGameTicks == 20000) {
            for (int i = 0; i < siteIds.length; i++) {
                // A slot counts as held when it stores its own code.
                if (siteIds[i] == siteCodes[i] && siteIds[i] != 0) {
                    setSiteOwned(siteIds[i], false);
                }
            }
        }
        if (totalGameTicks % 1800 == 0) {
            // add is 0, 1 or 2 (the absolute value of -2 to 2), so 1 to 3 recruits of random types
            // join.
            int add = Math.abs(rng.nextInt() % 3);
            blackScreen = true;
            showMessage(recruitMessages[add], 3000);
            for (int i = 0; i < add + 1; i++) {
                queueSpawn(Math.abs(rng.nextInt() % 5), 1);
            }
        }
        if (totalGameTicks % 600 == 0) {
            collectIncome();
        }
        if (totalGameTicks % 900 == 0) {
            // Picks a random code. If some slot holds it, that site is lost with a notice.
            int code = siteCodes[Math.abs(rng.nextInt() % siteCodes.length)];
            int found = 0;
            for (int i = 0; i < siteIds.length; i++) {
                if (siteIds[i] == code) {
                    found = code;
                }
            }
            if (found != 0) {
                setSiteOwned(found, false);
            }
        }
    }

    /**
     * Per-frame logic for states 10 to 99: the popup timer, one script line, the current state's
     * work, then either a scroll step or a repaint.
     */
    private void updateGame() {
        if (popupShowing) {
            popupElapsed += frameDelay;
            if (popupElapsed >= popupDuration) {
                popupShowing = false;
                // When a popup raised from the system menu ends, the menu gets focus back.
                if (screenState == 18) {
                    systemMenu.activate();
                }
            }
        }
        if (!scriptLoading) {
            runScriptStep();
        }
        animTick++;
        switch (screenState) {
            case 10:
                if (introReady) {
                    introTick++;
                }
                // End screen drift. The image moves down-right until x reaches the centre + 20,
                // then down-left at double vertical speed until the centre - 40, and it alternates
                // like this until y reaches screenHeight - 30.
                if (!scrollReturning && mapX <= screenWidth / 2 + 20 && mapY < screenHeight - 30) {
                    mapX++;
                    mapY++;
                    if (mapX >= screenWidth / 2 + 20) {
                        scrollReturning = true;
                    }
                }
                if (scrollReturning && mapY < screenHeight - 30) {
                    mapX--;
                    mapY += 2;
                    if (mapX <= screenWidth / 2 - 40) {
                        scrollReturning = false;
                    }
                }
                break;
            case 11:
                animFrame += 5;
                if (animFrame >= 6) {
                    animFrame = 0;
                }
                // Game time runs by wall clock, one tick per second, and only in this state.
                if (System.currentTimeMillis() - currentTimeMillis >= 1000L) {
                    currentTimeMillis = System.currentTimeMillis();
                    onGameTick();
                }
                handleHeldKeys();
                if (axeImages != null) {
                    axeImages = null;
                    System.gc();
                }
                // Moves the map actors other than the hero and the one a script is walking. Each
                // has a 1 in 30 chance per update of a new random facing. Inside the view it steps
                // if the cell is free, and solid actors first steer toward the hero. A blocked
                // actor picks a fresh random facing.
                for (int i = 1; i < actors.size(); i++) {
                    Sprite actor = (Sprite) actors.elementAt(i);
                    if (actorIndex != i && actor.active) {
                        turnRandomly(actor, 30);
                        if (isInView(actor)) {
                            if (canPlace(actor)) {
                                if (actor.isSolid) {
                                    moveTowardsActor(actor, player);
                                }
                                moveActor(actor);
                            } else {
                                turnRandomly(actor, 1);
                            }
                        }
                    }
                }
                break;
            case 12:
                // dialogTick cycles from 0 to 4 to bob the dialog marker.
                if (dialogTick++ > 3) {
                    dialogTick = 0;
                }
                break;
            case 14:
                messageElapsed += frameDelay;
                // A positive duration closes the message by itself; 0 waits for a key.
                if (messageDuration > 0 && messageElapsed >= messageDuration) {
                    blackScreen = false;
                    messageElapsed = 0;
                    setScriptMode(3);
                    screenState = 11;
                }
                break;
            // Battle update: animation counters, hero movement, then each other fighter. Fallen
            // fighters are hidden. A visible fighter without a target, or on about 1 update in
            // 200, picks a random visible opponent, and enemies switch to the hero 1 time in 10.
            // It attacks a living target with chance 1 in 15 per update and steers toward it. It
            // steps when the step stays in the battle area and otherwise turns at random.
            case 19: {
                if (!battleActive) {
                    break;
                }
                if (attack150) {
                    attack150Frame++;
                }
                if (bigAttack) {
                    bigAttackShow = true;
                }
                if (bigAttackShow) {
                    bigAttackFrame++;
                }
                if (attack200) {
                    attack200Frame++;
                }
                if (flameActive) {
                    flameFrame++;
                }
                if (rainActive) {
                    rainFrame++;
                }
                handleDirKeys();
                int i = 1;
                try {
                    for (; i < battleActors.size() && i >= 0 && i < battleActors.size(); i++) {
                        Sprite self;
                        if ((self = (Sprite) battleActors.elementAt(i)).health <= 0) {
                            self.visible = false;
                        }
                        if (self.team == 1 && healAllies) {
                            self.health = self.maxHealth;
                        }
                        if (self.visible) {
                            if (self.target < 0 || rng.nextInt() % 100 == 2) {
                                int index = Math.abs(rng.nextInt() % battleActors.size());
                                if (((Sprite) battleActors.elementAt(index)).visible && index != i) {
                                    if (self.team == 0) {
                                        if (((Sprite) battleActors.elementAt(index)).team == 1) {
                                            self.target = index;
                                            if (rng.nextInt() % 10 == 0) {
                                                self.target = 0;
                                            }
                                        }
                                    } else if (((Sprite) battleActors.elementAt(index)).team == 0) {
                                        self.target = index;
                                    }
                                }
                            }
                            if (self.target >= 0 && self.visible) {
                                Sprite other = (Sprite) battleActors.elementAt(self.target);
                                if (rng.nextInt() % 15 == 0 && self.target >= 0 && other.health > 0) {
                                    self.attack(other);
                                }
                                steerActor(self, other);
                                if (isOnScreen(self)) {
                                    moveInBattle(self);
                                } else {
                                    steerRandomly(self, 1);
                                }
                            }
                        }
                    }
                    // The group heal lasts for one update only.
                    healAllies = false;
                    break;
                } catch (Exception ex) {
                    break;
                }
            }
            case 36:
                // Runs moveLimit + 1 steps. Index 0 moves the hero through walkHero so map
                // scrolling and triggers apply.
                if (moveCounter++ <= moveLimit) {
                    if (actorIndex == 0) {
                        walkHero(moveDir);
                        break;
                    }
                    Sprite target = findActor(actorIndex);
                    if (canPlace(target)) {
                        moveActor(target);
                    }
                    break;
                }
                // The walk is over: the script resumes and no actor is marked as being moved.
                setScriptMode(3);
                screenState = 11;
                actorIndex = -1;
                break;
            default:
                break;
        }
        // No scroll steps run during the loading screen. While scrolling, updateScroll repaints by
        // itself.
        if (scrolling && screenState != 13) {
            updateScroll();
        }
        if (!scrolling) {
            refreshScreen();
        }
    }

    // 用数字图片绘制数字串，'/' 取第 10 格
    private static void drawDigits(Graphics g, Image img, String str, int x, int y, int frameW, int gap) {
        // A one-character string's hashCode is its character code, so 7 gives 55 and therefore
        // frame 7. Each character is drawn by clipping to a single frame-wide cell and shifting
        // the strip left by frame * frameW, and the caller's clip is restored at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < str.length(); i++) {
            int digit = str.substring(i, i + 1).hashCode();
            int dx = i * (frameW + gap) + x;
            int dy = y;
            if (digit == 47) {
                digit = 58;
            }
            int frame = digit - 48;
            g.setClip(dx, dy, frameW, img.getHeight());
            g.drawImage(img, dx - frame * frameW, dy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Paints in passes, each a switch on screenState. Full-screen scenes and the battle come
     * first, then the map for map-type states, then menus, then the confirm and pause screens,
     * then any popup and the overlay text. Later passes draw over earlier ones, so a menu state
     * shows the map beneath it.
     */
    public final void paint(Graphics g) {
        g.setFont(smallFont);
        switch (screenState) {
            case 10:
                g.setFont(largeFont);
                g.setColor(150, 20, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (endImage != null) {
                    g.drawImage(endImage, mapX, mapY, 0);
                }
                introReady = true;
                // The reveal advances on every paint made while introTick is a multiple of 4, so
                // its pace also depends on how often paint runs.
                if (introTick % 4 == 0) {
                    introStage++;
                }
                if (introStage < 7) {
                    drawOutlinedText(g, introPhrases[introStage % 7], 20, 60, 0, 16777215);
                } else {
                    drawOutlinedText(g, introPhrases[6], 20, 60, 0, 16777215);
                }
                if (introStage >= 7 && introStage < 14) {
                    drawOutlinedText(g, outroPhrases[introStage % 7], 20, 100, 0, 16777215);
                } else if (introStage >= 14) {
                    drawOutlinedText(g, outroPhrases[6], 20, 100, 0, 16777215);
                }
                if (blinkIndex++ >= 3) {
                    blinkIndex = 0;
                }
                // The small image bobs by blinkIndex, from 0 to 3 px.
                if (adImage != null) {
                    g.drawImage(adImage, screenWidth - 10, screenHeight - 9 + blinkIndex + fontHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 19:
                if (!battleActive) {
                    break;
                }
                if (fieldImage != null) {
                    drawImage(g, fieldImage, 0, screenHeight - fieldImage.getHeight() + bottomMargin);
                }
                try {
                    // Fighters are drawn in order of the bottom of their sprite (posY + height),
                    // smallest first, so lower ones overlap higher ones. The selection sort works
                    // on copied keys and indices and leaves battleActors itself unchanged.
                    int[] ys = new int[battleActors.size()];
                    int[] idx = new int[battleActors.size()];
                    for (int i = 0; i < ys.length; i++) {
                        ys[i] = ((Sprite) battleActors.elementAt(i)).posY + ((Sprite) battleActors.elementAt(i)).height;
                        idx[i] = i;
                    }
                    for (int i = 0; i < battleActors.size() - 1; i++) {
                        int minY = ys[i];
                        int minIdx = idx[i];
                        int minI = i;
                        for (int j = i + 1; j < battleActors.size(); j++) {
                            if (ys[j] < minY) {
                                minY = ys[j];
                                minIdx = idx[j];
                                minI = j;
                            }
                        }
                        ys[minI] = ys[i];
                        ys[i] = minY;
                        idx[minI] = idx[i];
                        idx[i] = minIdx;
                    }
                    for (int i = 0; i < idx.length; i++) {
                        Sprite sp;
                        if ((sp = (Sprite) battleActors.elementAt(idx[i])).health > 0) {
                            sp.paint(g);
                        }
                    }
                } catch (Exception e) {
                }
                // Effects are drawn over the fighters.
                for (int i = 0; i < effects.size(); i++) {
                    ((ParticleEffect) effects.elementAt(i)).render(g, 0, 0);
                }
                // The screen flashes between two fill colours on alternate updates. For the first
                // three frames a bolt travels 10 px per frame from the hero in the direction he
                // faces. After that, blasts appear beside him and at random points low on the
                // screen, and the show ends after frame 10.
                if (bigAttackShow) {
                    bigAttack = false;
                    if (animTick % 2 == 0) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(16777215);
                    }
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int leftX = player.posX - 10 * bigAttackFrame;
                    int rightX = player.posX + 10 * bigAttackFrame;
                    if (player.state == 2) {
                        if (leftX > player.posX - 30) {
                            g.drawImage(lightningImage, leftX, player.posY, 0);
                        } else {
                            drawImage(g, blastFrames[bigAttackFrame % 7], player.posX - 30, player.posY);
                            drawImage(g, blastFrames[bigAttackFrame % 7], player.posX - 40, player.posY - 10);
                            drawImage(g, blastFrames[bigAttackFrame % 7], player.posX - 45, player.posY + 5);
                            drawImage(g, blastFrames[bigAttackFrame % 7], Math.abs(rng.nextInt() % screenWidth),
                                    Math.abs(rng.nextInt() % 60 + 215));
                            drawImage(g, blastFrames[bigAttackFrame % 7], Math.abs(rng.nextInt() % screenWidth),
                                    Math.abs(rng.nextInt() % 60 + 215));
                            drawImage(g, blastFrames[bigAttackFrame % 7], Math.abs(rng.nextInt() % screenWidth),
                                    Math.abs(rng.nextInt() % 60 + 215));
                        }
                        if (bigAttackFrame > 10) {
                            bigAttackShow = false;
                            bigAttack = false;
                        }
                        if (bigAttackFrame % 7 == 0) {
                            drawImage(g, blastFrames[bigAttackFrame % 7], Math.abs(rng.nextInt() % screenWidth),
                                    Math.abs(rng.nextInt() % 60 + 115));
                        }
                    } else {
                        if (rightX < player.posX + 30) {
                            g.drawImage(lightningImage, rightX, player.posY, 0);
                        } else {
                            drawImage(g, blastFrames[bigAttackFrame % 7], player.posX + 30, player.posY);
                            drawImage(g, blastFrames[bigAttackFrame % 7], player.posX + 40, player.posY - 10);
                            drawImage(g, blastFrames[bigAttackFrame % 7], player.posX + 45, player.posY + 5);
                            drawImage(g, blastFrames[bigAttackFrame % 7], Math.abs(rng.nextInt() % screenWidth),
                                    Math.abs(rng.nextInt() % 60 + 215));
                            drawImage(g, blastFrames[bigAttackFrame % 7], Math.abs(rng.nextInt() % screenWidth),
                                    Math.abs(rng.nextInt() % 60 + 215));
                            drawImage(g, blastFrames[bigAttackFrame % 7], Math.abs(rng.nextInt() % screenWidth),
                                    Math.abs(rng.nextInt() % 60 + 215));
                        }
                        if (bigAttackFrame > 10) {
                            bigAttackShow = false;
                            bigAttack = false;
                        }
                    }
                }
                // attack150 draws a spinning axe 10 px further on each frame and stops once it
                // leaves the screen.
                if (attack150) {
                    if (axeFrames == null) {
                        axeFrames = splitFrames(commonPak.loadImage("/axe.i"), 20, 20);
                    }
                    axeLeftX = player.posX - 10 * attack150Frame;
                    axeRightX = player.posX + 10 * attack150Frame;
                    if (player.state == 2) {
                        drawImage(g, axeFrames[animTick % 4], axeLeftX, player.posY);
                        if (axeLeftX < 0 || axeLeftX > screenWidth || player.posY < 0 || player.posY > screenHeight) {
                            attack150 = false;
                        }
                    } else {
                        drawImage(g, axeFrames[animTick % 4], axeRightX, player.posY);
                        if (axeRightX < 0 || axeRightX > screenWidth || player.posY < 0 || player.posY > screenHeight) {
                            attack150 = false;
                        }
                    }
                }
                // attack200 draws three flames that move 10 px per frame and ends after frame 15.
                // Facing right, the flames start from x 30 rather than from the hero's x.
                if (attack200) {
                    if (player.state == 2) {
                        drawImage(g, fireFrames[animTick % 2], player.posX - attack200Frame * 10, player.posY - 20);
                        drawImage(g, fireFrames[animTick % 2], player.posX - attack200Frame * 10 - 20, player.posY - 10);
                        drawImage(g, fireFrames[animTick % 2], player.posX - attack200Frame * 10, player.posY);
                        if (attack200Frame > 15) {
                            attack200 = false;
                            attack200Frame = 0;
                        }
                    } else {
                        drawImage(g, fireFrames[animTick % 2], attack200Frame * 10 + 30, player.posY - 20);
                        drawImage(g, fireFrames[animTick % 2], attack200Frame * 10 + 50, player.posY - 10);
                        drawImage(g, fireFrames[animTick % 2], attack200Frame * 10 + 30, player.posY);
                        if (attack200Frame > 15) {
                            attack200 = false;
                            attack200Frame = 0;
                        }
                    }
                }
                // Enemy specials by kind, each started at random: about 1 in 50 per frame, or 1 in
                // 30 for the flame. Kind 4 fires an effect and a flame, kind 1 throws an axe, kind
                // 2 fires an effect, kind 3 drops fire at three random spots, and kinds 5 and 6
                // run the boss tricks below. Thrown objects move 5 px per frame on a 25-frame
                // cycle of animTick. Their flags are shared by every fighter of the same kind.
                for (int i = 1; i < battleActors.size() && i >= 0 && i < battleActors.size(); i++) {
                    Sprite actor;
                    if ((actor = (Sprite) battleActors.elementAt(i)).health > 0) {
                        int leftX = actor.posX - 5 * (animTick % 25);
                        int rightX = actor.posX + 5 * (animTick % 25);
                        if (actor.kind == 4) {
                            if (!arrowPending && Math.abs(rng.nextInt() % 50) == 0) {
                                arrowPending = true;
                            }
                            if (arrowPending) {
                                actor.mode = 1;
                                ParticleEffect effect = new ParticleEffect((byte) 0, actor, this, 0, 0);
                                effects.addElement(effect);
                                arrowPending = false;
                            }
                        }
                        if (actor.kind == 1) {
                            if (!axeActive && Math.abs(rng.nextInt() % 50) == 0) {
                                axeActive = true;
                            }
                            if (axeActive) {
                                if (axe2Frames == null) {
                                    axe2Frames = splitFrames(commonPak.loadImage("/axe2.i"), 14, 14);
                                }
                                if (actor.state == 2) {
                                    drawImage(g, axe2Frames[animTick % 4], leftX, actor.posY);
                                    if (leftX < 0 || leftX > screenWidth || actor.posY < 0 || actor.posY > screenHeight) {
                                        axeActive = false;
                                    }
                                } else {
                                    drawImage(g, axe2Frames[animTick % 4], rightX, actor.posY);
                                    if (rightX < 0 || rightX > screenWidth || actor.posY < 0 || actor.posY > screenHeight) {
                                        axeActive = false;
                                    }
                                }
                            }
                        }
                        if (actor.kind == 2) {
                            if (!arrowActive && Math.abs(rng.nextInt() % 50) == 0) {
                                arrowActive = true;
                            }
                            if (arrowActive) {
                                actor.mode = 0;
                                ParticleEffect effect = new ParticleEffect((byte) 0, actor, this, 0, 0);
                                effects.addElement(effect);
                                arrowActive = false;
                            }
                        }
                        if (actor.kind == 3) {
                            if (!rainActive && Math.abs(rng.nextInt() % 50) == 0) {
                                rainActive = true;
                                rainX1 = Math.abs(rng.nextInt() % screenWidth);
                                rainY1 = Math.abs(rng.nextInt() % 50 + 230);
                                rainX2 = Math.abs(rng.nextInt() % screenWidth);
                                rainY2 = Math.abs(rng.nextInt() % 50 + 230);
                                rainX3 = Math.abs(rng.nextInt() % screenWidth);
                                rainY3 = Math.abs(rng.nextInt() % 50 + 230);
                            }
                            if (rainActive) {
                                drawImage(g, fireFrames[animTick % 2], rainX1, rainY1);
                                drawImage(g, fireFrames[animTick % 2], rainX2, rainY2);
                                drawImage(g, fireFrames[animTick % 2], rainX3, rainY3);
                                if (rainFrame > 30) {
                                    rainActive = false;
                                    rainFrame = 0;
                                }
                            }
                        }
                        if (actor.kind == 4) {
                            if (!flameActive && Math.abs(rng.nextInt() % 30) == 0) {
                                flameActive = true;
                            }
                            if (flameActive) {
                                if (actor.state == 2) {
                                    if (leftX > actor.posX - 30) {
                                        g.drawImage(lightningImage, leftX, actor.posY, 0);
                                    } else {
                                        drawImage(g, blastFrames[flameFrame % 7], actor.posX - 30, actor.posY);
                                    }
                                    if (flameFrame + 1 == 0) {
                                        flameActive = false;
                                    }
                                } else {
                                    if (rightX < actor.posX + 30) {
                                        g.drawImage(lightningImage, rightX, actor.posY, 0);
                                    } else {
                                        drawImage(g, blastFrames[flameFrame % 7], actor.posX + 30, actor.posY);
                                    }
                                    if (flameFrame + 1 == 0) {
                                        flameActive = false;
                                    }
                                }
                            }
                        }
                        if (actor.kind == 5) {
                            // At half health, kind 5 jumps to the other side and hides for 2 s,
                            // then returns with three extra enemies. enemiesLeft grows by 3, so
                            // those must fall too. bossLeapPending makes this happen once per
                            // battle.
                            if (actor.health <= actor.maxHealth >> 1 && bossLeapPending) {
                                bossLeapPending = false;
                                bossHidden = true;
                                if (actor.posX >= screenWidth >> 1) {
                                    actor.posX = 15;
                                    actor.posY = 240;
                                    actor.state = 4;
                                } else {
                                    actor.posX = 150;
                                    actor.posY = 240;
                                    actor.state = 2;
                                }
                                effectStartTime = System.currentTimeMillis();
                                actor.visible = !actor.visible;
                            }
                            if (actor.health <= actor.maxHealth >> 1 && !bossDone) {
                                haImage = commonPak.loadImage("/ha.i");
                                drawImage(g, haImage, actor.posX, actor.posY - 20);
                            }
                            if (bossHidden && System.currentTimeMillis() - effectStartTime >= 2000L) {
                                bossHidden = false;
                                bossDone = true;
                                enemiesLeft += 3;
                                actor.visible = !actor.visible;
                                for (int n = 0; n < 3; n++) {
                                    Sprite child = new Sprite(spawnFiles[(rng.nextInt() >>> 1) % 5], n + 1, 0);
                                    if (n % 2 == 1) {
                                        child.posX = 10;
                                    } else {
                                        child.posX = 5;
                                    }
                                    child.posY = n * 8 + 225 + 20;
                                    child.state = 4;
                                    battleActors.addElement(child);
                                }
                            }
                        }
                        if (actor.kind == 6) {
                            // At half health, kind 6 hides for 3 s and returns at full health,
                            // once per battle (bossHealPending).
                            if (actor.health <= actor.maxHealth >> 1 && bossHealPending) {
                                bossHealPending = false;
                                bossHidden = true;
                                if (actor.posX >= screenWidth >> 1) {
                                    actor.posX = 15;
                                    actor.posY = 240;
                                    actor.state = 4;
                                } else {
                                    actor.posX = 150;
                                    actor.posY = 240;
                                    actor.state = 2;
                                }
                                effectStartTime = System.currentTimeMillis();
                                actor.visible = !actor.visible;
                            }
                            if (actor.health <= actor.maxHealth >> 1 && !bossDone) {
                                xueImage = commonPak.loadImage("/xue.i");
                                if (blinkIndex++ >= 6) {
                                    blinkIndex = 0;
                                }
                                drawImage(g, xueImage, actor.posX, actor.posY - 25 + blinkIndex);
                            }
                            if (bossHidden && System.currentTimeMillis() - effectStartTime >= 3000L) {
                                bossHidden = false;
                                bossDone = true;
                                actor.health = actor.maxHealth;
                                actor.visible = !actor.visible;
                            }
                        }
                    }
                }
                break;
            case 25:
                if (enemiesLeft < 0) {
                    break;
                }
            case 23:
            case 28:
                // Only the action-bar state draws the fight behind its menu here.
                if (screenState == 28 && actionMenu != null) {
                    drawLeftOverlay(g);
                    actionMenu.paint(g);
                }
                break;
            case 27:
                // Allies arriving. An image slides down 10 px per paint. At 150, up to five queue
                // entries not yet deployed join as team 1 fighters and the fight resumes: with 8
                // queued and 5 deployed, 3 join.
                if (fieldImage != null) {
                    drawImage(g, fieldImage, 0, screenHeight - fieldImage.getHeight());
                }
                g.setColor(255, 0, 0);
                zrImage = commonPak.loadImage("/zr.i");
                if (zrImage != null) {
                    g.drawImage(zrImage, screenWidth - 90, slideY, Graphics.TOP | Graphics.LEFT);
                }
                if (slideY >= 150) {
                    slideY = 0;
                    int count;
                    if ((count = queuedCount - soldierDeployed) >= 5) {
                        count = 5;
                    }
                    for (int i = 0; i < count; i++) {
                        Sprite ally = new Sprite(spawnFiles[spawnQueue[soldierDeployed + i]], i + 1, 1);
                        if (i % 2 == 1) {
                            ally.posX = 120;
                        } else {
                            ally.posX = 135;
                        }
                        ally.posY = i * 10 + 215;
                        ally.state = 2;
                        battleActors.addElement(ally);
                    }
                    soldierDeployed += count;
                    screenState = 19;
                }
                for (int i = 0; i < effects.size(); i++) {
                    ((ParticleEffect) effects.elementAt(i)).render(g, mapOffsetX + 150, mapOffsetY);
                }
                if (slideY <= 150) {
                    slideY += 10;
                }
                break;
            case 46: {
                // 按任务进度在大地图上标出位置
                int stage = getVariable("s");
                // Marker position on the overview map, chosen by range of script variable s.
                // Values outside every range keep the first position.
                int markerX = 39;
                int markerY = 160;
                if (stage >= 0 && stage <= 103) {
                    markerX = 39;
                    markerY = 160;
                } else if (stage == 200) {
                    markerX = 38;
                    markerY = 255;
                } else if (stage >= 300 && stage <= 310) {
                    markerX = 108;
                    markerY = 156;
                } else if (stage >= 400 && stage <= 406) {
                    markerX = 100;
                    markerY = 255;
                } else if (stage == 500) {
                    markerX = 150;
                    markerY = 66;
                } else if (stage >= 600 && stage <= 603) {
                    markerX = 65;
                    markerY = 55;
                } else if (stage >= 700 && stage <= 708) {
                    markerX = 178;
                    markerY = 125;
                }
                if (mapOverview == null) {
                    mapOverview = mapPak.loadImage("/map.i");
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(mapOverview, 0, screenHeight - mapOverview.getHeight() + leftMargin,
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(xdIcon, markerX, markerY + 5, 0);
                break;
            }
            case 50:
                // Revive screen text. The price shown comes from SmsConfig.price.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16776960);
                g.drawString("\u8d2d\u4e70\u590d\u6d3b:", screenWidth >> 1, 100, Graphics.BASELINE | Graphics.HCENTER);
                g.drawString("\u60a8\u53ea\u9700\u8981\u53d1\u9001\u77ed\u4fe1", screenWidth >> 1, 150,
                        Graphics.BASELINE | Graphics.HCENTER);
                g.drawString(new StringBuffer().append("\u652f\u4ed8").append(SmsConfig.price).append("\u5c31\u53ef\u4ee5")
                        .toString(), screenWidth >> 1, 175, Graphics.BASELINE | Graphics.HCENTER);
                g.drawString("\u76f4\u63a5\u590d\u6d3b\u4e14\u751f\u547d\u5168\u6ee1", screenWidth >> 1, 200,
                        Graphics.BASELINE | Graphics.HCENTER);
                g.drawString("(\u4e0d\u542b\u4fe1\u606f\u8d39)", screenWidth >> 1, 225,
                        Graphics.BASELINE | Graphics.HCENTER);
                g.drawString("\u662f", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("\u5426", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 80:
            case 81:
                // 80 is the offer from the map and 81 the one from battle. Only the headline
                // differs.
                if (screenState == 81) {
                    message = "\u6e38\u620f\u5e01\u4e0d\u8db3";
                } else {
                    message = "\u8d2d\u4e70\u6e38\u620f\u5e01";
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16776960);
                g.drawString(message, screenWidth >> 1, 100, Graphics.BASELINE | Graphics.HCENTER);
                g.drawString("\u60a8\u53ea\u9700\u8981\u53d1\u9001\u77ed\u4fe1", screenWidth >> 1, 150,
                        Graphics.BASELINE | Graphics.HCENTER);
                g.drawString(new StringBuffer().append("\u652f\u4ed8").append(SmsConfig.price).append("\u5c31\u53ef\u4ee5")
                        .toString(), screenWidth >> 1, 175, Graphics.BASELINE | Graphics.HCENTER);
                g.drawString("\u5f97\u52305000\u6e38\u620f\u5e01", screenWidth >> 1, 200,
                        Graphics.BASELINE | Graphics.HCENTER);
                g.drawString("(\u4e0d\u542b\u4fe1\u606f\u8d39)", screenWidth >> 1, 225,
                        Graphics.BASELINE | Graphics.HCENTER);
                g.drawString("\u662f", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("\u5426", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            default:
                break;
        }
        // Map layer under map-type states: the base layer from the buffer, then the actors, then
        // layer 1 on top, then the top and bottom HUD bars. It is skipped while returnScene is 28,
        // that is, while the menus were opened from battle.
        switch (screenState) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 30:
            case 33:
            case 34:
            case 36:
                // Leftover battle animations stop once the map shows.
                bigAttack = false;
                attack200 = false;
                try {
                    if (tileWidth != 0 && tileHeight != 0 && screenState != 13 && returnScene != 28) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        redrawMap();
                        if (mapImage != null) {
                            drawMapView(g);
                        }
                        int actorCount;
                        int[] sortKeys = new int[actorCount = actors.size()];
                        int[] sortIndices = new int[actorCount];
                        if (screenState != 19) {
                            // 按脚底 y 坐标排序后绘制地图角色
                            boolean isFirst = true;
                            // Each actor is drawn as soon as its sort position is settled. The
                            // keys of the remaining actors are filled in during the first outer
                            // pass only.
                            Sprite head = (Sprite) actors.elementAt(0);
                            sortKeys[0] = head.screenY + head.height;
                            sortIndices[0] = 0;
                            for (int i = 0; i <= actorCount - 1; i++) {
                                if (i < actorCount - 1) {
                                    int minKey = sortKeys[i];
                                    int minIdx = sortIndices[i];
                                    int minPos = i;
                                    for (int j = i + 1; j < actorCount; j++) {
                                        if (isFirst) {
                                            Sprite other = (Sprite) actors.elementAt(j);
                                            sortKeys[j] = other.screenY + other.height;
                                            sortIndices[j] = j;
                                        }
                                        if (sortKeys[j] < minKey) {
                                            minKey = sortKeys[j];
                                            minIdx = sortIndices[j];
                                            minPos = j;
                                        }
                                    }
                                    isFirst = false;
                                    sortKeys[minPos] = sortKeys[i];
                                    sortKeys[i] = minKey;
                                    sortIndices[minPos] = sortIndices[i];
                                    sortIndices[i] = minIdx;
                                }
                                Sprite renderActor;
                                if ((renderActor = (Sprite) actors.elementAt(sortIndices[i])).visible && isInView(renderActor)) {
                                    renderActor.render(g, mapOffsetX, mapOffsetY);
                                }
                            }
                        }
                        // Layer 1 goes over the actors, so its tiles cover sprites standing
                        // beneath them.
                        int firstCol = startCol();
                        int firstRow = startRow();
                        int numCols = visibleCols();
                        int numRows = visibleRows();
                        for (int row = firstRow; row < firstRow + numRows; row++) {
                            for (int col = firstCol; col < firstCol + numCols; col++) {
                                byte tile;
                                // Value 0 means no tile; otherwise value - 1 is the tileset frame.
                                if ((tile = tileAt(col, row, 1)) != 0) {
                                    drawTile(g, mapImage, col * tileWidth + mapOffsetX, row * tileHeight + mapOffsetY, tile - 1,
                                            tileWidth, tileHeight, mapImage.getWidth() / tileWidth);
                                }
                            }
                        }
                    }
                    // HUD: a top bar with queued allies and money and a bottom bar with the date,
                    // all numbers drawn with drawDigits.
                    if (returnScene != 28) {
                        drawPanel(g, 40, -3, screenWidth - 60, 28, true);
                        g.drawImage(keyImage, 45, 1, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(xdIcon, 55, 3, 0);
                        g.drawImage(xIcon, 75, 8, 0);
                        drawDigits(g, digitImage, String.valueOf(queuedCount), 100, 5, 7, 0);
                        g.drawImage(moneyIcon, screenWidth - 90, 3, 0);
                        drawDigits(g, digitImage, String.valueOf(player.money),
                                screenWidth - 65, 5, 7, 0);
                        drawPanel(g, 40, screenHeight - 25 + menuMargin, screenWidth - 60, 30, true);
                        g.drawImage(keyImage, 45, screenHeight - 21 + menuMargin, Graphics.TOP | Graphics.LEFT);
                        drawDigits(g, digitImage, String.valueOf(gameYear), screenWidth - 175,
                                screenHeight - 15 + menuMargin, 7, 0);
                        g.drawImage(dateImages[0], screenWidth - 142, screenHeight - 15 + menuMargin,
                                Graphics.TOP | Graphics.LEFT);
                        drawDigits(g, digitImage, String.valueOf(gameMonth), screenWidth - 121,
                                screenHeight - 15 + menuMargin, 7, 0);
                        g.drawImage(dateImages[1], screenWidth - 98, screenHeight - 15 + menuMargin,
                                Graphics.TOP | Graphics.LEFT);
                        drawDigits(g, digitImage, String.valueOf(gameDay), screenWidth - 78,
                                screenHeight - 15 + menuMargin, 7, 0);
                        g.drawImage(dateImages[2], screenWidth - 60, screenHeight - 15 + menuMargin,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
        switch (screenState) {
            case 16:
                mainMenu.paint(g);
                break;
            default:
                break;
        }
        switch (screenState) {
            case 20:
                buyOrSellMenu.paint(g);
                break;
            case 33:
                kidMenu.paint(g);
                break;
            default:
                break;
        }
        switch (screenState) {
            case 12: {
                // Dialog box at the bottom, or 130 px higher when dialogSide is 1. A speaker found
                // among the actors gets a 16 x 16 portrait cut from its image next to the name.
                // Otherwise the name moves 20 px to the left.
                int offsetY = 60;
                if (dialogSide == 1) {
                    offsetY = -70;
                }
                int speakerId = findActorIndex(dialogName);
                int shiftX = 0;
                if (speakerId < 0) {
                    shiftX = 20;
                }
                drawOutlinedText(g, dialogName, 25 - shiftX, 158 + offsetY, 16777215, 0);
                if (speakerId >= 0) {
                    Sprite speaker = findActor(speakerId);
                    g.setColor(0);
                    g.drawRect(3, 155 + offsetY, 17, 17);
                    g.setColor(16777215);
                    g.fillRect(4, 156 + offsetY, 16, 16);
                    g.setClip(4, 156 + offsetY, 16, 16);
                    drawImage(g, speaker.image, 4, 156 + offsetY);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                int count = 0;
                for (int line = dialogScroll; line < dialogLines.length; line++) {
                    drawOutlinedText(g, dialogLines[line], 5, 185 + (line - dialogScroll) * 25 + offsetY, 0, 16777215);
                    if (++count >= 2) {
                        break;
                    }
                }
                drawImage(g, adImage, screenWidth / 2 - 30, 220 + offsetY + dialogTick + listTopMargin);
                break;
            }
            case 13: {
                // Loading screen with percentage and bar from scriptLine / totalLines: 30 of 60
                // lines shows 50% and a 69 px bar. It also unlocks input. While totalLines is 0 it
                // returns early, which skips the popup and the overlay text.
                if (axeImages == null) {
                    axeImages = splitFrames(commonPak.loadImage("/axe.i"), 20, 20);
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                String str = "\u52a0\u8f7d\u4e2d ... ";
                int textX = (screenWidth - measureWidthWithFont(str, smallFont)) / 2;
                g.drawString(str, textX - 10, screenHeight / 2 - 45, Graphics.TOP | Graphics.LEFT);
                if (totalLines <= 0) {
                    return;
                }
                int percent;
                if ((percent = 100 * scriptLine / totalLines) >= 100) {
                    percent = 100;
                }
                g.drawString(new StringBuffer().append(percent).append("%").toString(), textX + 85 + layoutOffset,
                        screenHeight / 2 - 45, Graphics.TOP | Graphics.LEFT);
                g.drawRect(50, 180, 140, 13);
                g.setColor(16711680);
                int barW;
                if ((barW = scriptLine * 138 / totalLines) > 138) {
                    barW = 138;
                }
                // The bar and the running axe appear only for scripts longer than five lines.
                if (totalLines > 5) {
                    g.fillRect(51, 181, barW, 12);
                    g.drawImage(axeImages[scriptLine % 2 + 2], barW + 30, 150, 0);
                }
                inputLocked = false;
                break;
            }
            case 14:
                // blackScreen hides the scene behind the message.
                if (blackScreen) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (messageLines.length > 0) {
                    messageMenu.paint(g);
                }
                break;
            case 17:
                statusMenu.paint(g);
                break;
            case 18:
                systemMenu.paint(g);
                break;
            case 21:
            case 29:
                buyItemMenu.paint(g);
                break;
            case 22:
                sellMenu.paint(g);
                break;
            case 30:
                shopMenu.paint(g);
                break;
            case 34:
            case 35:
                siteMenu.paint(g);
                break;
            default:
                break;
        }
        switch (screenState) {
            case 24:
            case 25:
            case 26:
                if (itemMenu != null) {
                    itemMenu.paint(g);
                }
                break;
            default:
                break;
        }
        switch (screenState) {
            case 23:
                // The confirm is drawn over the list that asked, recognised by its title.
                if (confirmMenu.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
                    buyItemMenu.paint(g);
                } else if (confirmMenu.title.compareTo("\u7269\u54c1\u8d2d\u4e70") == 0) {
                    buyItemMenu.paint(g);
                } else if (confirmMenu.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
                    sellMenu.paint(g);
                } else if (confirmMenu.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0 && enemiesLeft != -1) {
                    itemMenu.paint(g);
                }
                if (confirmMenu.title.compareTo("\u8d2d\u4e70\u5c0f\u5f1f") == 0) {
                    siteMenu.paint(g);
                }
                if (enemiesLeft != -1) {
                    confirmMenu.paint(g);
                }
                break;
            case 52: {
                // Pause screen, centred line by line in defaultFont.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                String[] pauseLines = wrapText("\u6e38\u620f\u6682\u505c\u4efb\u610f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\n\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                        screenWidth);
                g.setFont(defaultFont);
                for (int i = 0; i < pauseLines.length; i++) {
                    drawOutlinedText(g, pauseLines[i], (screenWidth - measureWidthWithFont(pauseLines[i], defaultFont)) / 2,
                            80 + i * 15, 16776960, 0);
                }
                break;
            }
            case 82:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
                        (screenWidth - smallFont.stringWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f")) / 2, screenHeight >> 1, 0);
                g.drawString("\u662f", 5, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u5426", screenWidth - 25, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                break;
            case 100:
                // Creates the common and map packs again on the first splash frame.
                if (frameCounter == 1) {
                    commonPak = new ResourcePack("/co.pak");
                    mapPak = new ResourcePack("/map.pak");
                }
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    drawImage(g, splashImage, (screenWidth - splashImage.getWidth()) / 2,
                            (screenHeight - splashImage.getHeight()) / 2);
                }
                repaint();
                break;
            case 101:
                if (titleImage != null) {
                    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (blinkIndex++ >= 3) {
                    blinkIndex = 0;
                }
                if (adImage != null) {
                    g.drawImage(adImage, screenWidth - 10, screenHeight - 9 + blinkIndex + fontHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 102:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                helpMenu.paint(g);
                break;
            case 104:
                if (titleImage != null) {
                    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                optionsMenu.paint(g);
                break;
            default:
                break;
        }
        // Popups are drawn over every scene.
        if (popupShowing) {
            popupMenu.paint(g);
        }
        // Overlay text stays for 20 updates after showOverlayText.
        if (animTick < 20 && overlayText != null) {
            g.setFont(largeFont);
            drawOutlinedText(g, overlayText, 2, 2, 0, 16777215);
            g.setFont(smallFont);
        }
    }

    /**
     * Finds an actor by name and returns its id (Sprite.index), not its position in actors, for
     * use with findActor and removeActor. Returns -1 when no actor has that name.
     */
    private static int findActorIndex(String name) {
        for (int i = 0; i < actors.size(); i++) {
            if (name.compareTo(((Sprite) actors.elementAt(i)).name) == 0) {
                return ((Sprite) actors.elementAt(i)).index;
            }
        }
        return -1;
    }

    // 地图上移动主角，走到触发图块时执行对应脚本
    private void walkHero(int direction) {
        // Turns the hero, then checks the cell under the centre of its hit box. Entering a cell
        // that has a trigger name runs /name, unless this cell and the previous one are both in
        // the blocked list. The hero then steps if canPlace allows it, or otherwise tries to slide
        // past a tile corner.
        player.turn(direction);
        int tileIdx = tileIndex(player.screenX + player.hitX + player.hitW / 2,
                player.screenY + player.hitY + player.hitH / 2);
        int site;
        if ((site = findSiteIndex(tileIdx)) != -1 && lastTile != tileIdx) {
            boolean fire = true;
            if (isBlocked(tileIdx) && wasBlocked) {
                fire = false;
            }
            if (fire && screenState != 19) {
                runScript(mainPak, new StringBuffer().append("/").append(tileNames[site]).toString());
                setScriptMode(3);
            }
        }
        if (isBlocked(tileIdx)) {
            wasBlocked = true;
        } else {
            wasBlocked = false;
        }
        lastTile = tileIdx;
        if (canPlace(player)) {
            moveHeroDir(direction);
            return;
        }
        sidestepHero(direction);
    }

    // 被图块挡住时尝试沿侧向滑开
    private void sidestepHero(int direction) {
        // Acts only on tile blocks. If the cell beyond the blocked side is open, the hero moves
        // sideways toward the grid line. Vertical moves compare screenX with the start of the
        // centre's column, and horizontal moves compare screenY with the row above the centre's
        // row.
        if (!blockedByTile) {
            return;
        }
        int hx = player.screenX + player.hitX;
        int hy = player.screenY + player.hitY;
        int centerX = hx + player.hitW / 2;
        int centerY = hy + player.hitH / 2;
        int rightX = hx + player.hitW;
        int bottomY = hy + player.hitH;
        switch (direction) {
            case 1:
                if (isWalkable(tileIndex(centerX, hy - player.step))) {
                    int snapX = centerX / tileWidth * tileWidth;
                    if (player.screenX - snapX < 0) {
                        moveHeroDir(2);
                        return;
                    }
                    moveHeroDir(4);
                    return;
                }
                break;
            case 2:
                if (isWalkable(tileIndex(rightX + player.step, centerY))) {
                    int snapY = (centerY / tileHeight - 1) * tileHeight;
                    if (player.screenY - snapY < 0) {
                        moveHeroDir(3);
                        return;
                    }
                    moveHeroDir(1);
                    return;
                }
                break;
            case 3:
                if (isWalkable(tileIndex(centerX, bottomY + player.step * 2))) {
                    int snapX = centerX / tileWidth * tileWidth;
                    if (player.screenX - snapX < 0) {
                        moveHeroDir(2);
                        return;
                    }
                    moveHeroDir(4);
                    return;
                }
                break;
            case 4:
                if (isWalkable(tileIndex(hx - player.step, centerY))) {
                    int snapY = (centerY / tileHeight - 1) * tileHeight;
                    if (player.screenY - snapY < 0) {
                        moveHeroDir(3);
                        return;
                    }
                    moveHeroDir(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests one step along who.facing (1 +y, 2 -x, 3 -y, 4 +x). The sprite box must stay inside
     * the map. Nine points of the moved hit box must then sit on walkable cells, and no actor
     * other than the hero and the one with the name tested below may step onto a trigger cell.
     * Finally no other actor's hit box may contain five of those points. The result is recorded in
     * probeTile, blockedByTile and interactId, and contact can start a script.
     */
    private boolean canPlace(Sprite who) {
        probeTile = -1;
        blockedByTile = false;
        int cellX = who.screenX + who.hitX;
        int cellY = who.screenY + who.hitY;
        int footX = who.screenX;
        int footY = who.screenY;
        switch (who.facing) {
            case 1:
                cellY += who.step;
                footY += who.step;
                break;
            case 2:
                cellX -= who.step;
                footX -= who.step;
                break;
            case 3:
                cellY -= who.step;
                footY -= who.step;
                break;
            case 4:
                cellX += who.step;
                footX += who.step;
                break;
            default:
                break;
        }
        if (footX >= 0 && footY >= 0 && footX + who.width < mapCols * tileWidth && footY + who.height < mapRows * tileHeight) {
            probeTile = tileIndex(cellX + who.hitW / 2, cellY);
            if (!isWalkable(probeTile)) {
                blockedByTile = true;
                return false;
            }
            probeTile = tileIndex(cellX + who.hitW / 2, cellY + who.hitH);
            if (!isWalkable(probeTile)) {
                blockedByTile = true;
                return false;
            }
            if (who.index != 0 && who.name.compareTo("\u4e01\u529b") != 0 && findSiteIndex(probeTile) != -1) {
                blockedByTile = true;
                return false;
            }
            probeTile = tileIndex(cellX, cellY + who.hitH / 2);
            if (!isWalkable(probeTile)) {
                blockedByTile = true;
                return false;
            }
            probeTile = tileIndex(cellX + who.hitW, cellY + who.hitH / 2);
            if (!isWalkable(probeTile)) {
                blockedByTile = true;
                return false;
            }
            probeTile = tileIndex(cellX, cellY);
            if (!isWalkable(probeTile)) {
                blockedByTile = true;
                return false;
            }
            probeTile = tileIndex(cellX + who.hitW, cellY);
            if (!isWalkable(probeTile)) {
                blockedByTile = true;
                return false;
            }
            probeTile = tileIndex(cellX + who.hitW, cellY + who.hitH);
            if (!isWalkable(probeTile)) {
                blockedByTile = true;
                return false;
            }
            probeTile = tileIndex(cellX, cellY + who.hitH);
            if (!isWalkable(probeTile)) {
                blockedByTile = true;
                return false;
            }
            probeTile = tileIndex(cellX + who.hitW / 2, cellY + who.hitH / 2);
            if (!isWalkable(probeTile)) {
                blockedByTile = true;
                return false;
            }
            boolean free = true;
            for (int i = 0; i < actors.size(); i++) {
                if (!((Sprite) actors.elementAt(i)).equals(who)) {
                    if (((Sprite) actors.elementAt(i)).hitTest(cellX, cellY)) {
                        free = false;
                    } else if (((Sprite) actors.elementAt(i)).hitTest(cellX + who.hitW, cellY)) {
                        free = false;
                    } else if (((Sprite) actors.elementAt(i)).hitTest(cellX, cellY + who.hitH)) {
                        free = false;
                    } else if (((Sprite) actors.elementAt(i)).hitTest(cellX + who.hitW, cellY + who.hitH)) {
                        free = false;
                    } else if (((Sprite) actors.elementAt(i)).hitTest(cellX + who.hitW / 2, cellY + who.hitH / 2)) {
                        free = false;
                    }
                    if (!free) {
                        // An actor walking into the hero (element 0) starts that actor's script,
                        // provided no script runs and no battle menu exists.
                        if (!who.equals(player) && i == 0 && who.isSolid && who.health > 0 && scriptMode == 5
                                && actionMenu == null) {
                            interactId = who.index;
                            if (player.health > 0) {
                                runScript(mainPak, who.scriptFile);
                            }
                            setScriptMode(3);
                        }
                        // The hero walking into a solid actor records it and, under the same
                        // conditions, turns it toward the hero and starts its script.
                        if (who.equals(player)) {
                            interactId = ((Sprite) actors.elementAt(i)).index;
                            if (findActor(interactId) != null && scriptMode == 5 && actionMenu == null
                                    && findActor(interactId).isSolid) {
                                findActor(interactId).turn(player.facing);
                                if (player.health > 0) {
                                    runScript(mainPak, findActor(interactId).scriptFile);
                                }
                                setScriptMode(3);
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        // Leaving the map counts as blocked. For the hero it also forgets the touched actor.
        if (who.index == 0) {
            interactId = -1;
        }
        return false;
    }

    /**
     * Battle-area test one step ahead along state: x must be at least 0, y at least 185, and the
     * whole sprite must stay within the screen.
     */
    private static boolean isOnScreen(Sprite who) {
        int targetX = who.posX;
        int targetY = who.posY;
        switch (who.state) {
            case 1:
                targetY += who.step;
                break;
            case 2:
                targetX -= who.step;
                break;
            case 3:
                targetY -= who.step;
                break;
            case 4:
                targetX += who.step;
                break;
            default:
                break;
        }
        if (targetX >= 0 && targetY >= 185 && targetX + who.width < screenWidth && targetY + who.height < screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Rewrites row 2 of the system menu with an on or off word.
     */
    private void refreshSoundMenu() {
        String str = "\u5f00";
        if (musicOn == 0) {
            str = "\u5173";
        }
        systemMenu.items[2] = new StringBuffer().append(pauseMenuItems[2]).append(str).toString();
    }

    /**
     * Same for row 2 of the title menu.
     */
    private void refreshOptionsSound() {
        optionsMenu.items[2] = "\u97f3\u6548\uff1a\u5f00";
        if (musicOn == 0) {
            optionsMenu.items[2] = "\u97f3\u6548\uff1a\u5173";
        }
    }

    /**
     * With chance 1 in limit, sets a random facing from 1 to 4. Math.abs of -3 to 3 gives 0 to 3,
     * each with chance 1/4, so the four facings are equally likely. A limit of 1 turns on every
     * call.
     */
    private static void turnRandomly(Sprite who, int limit) {
        int pick = 0;
        if (rng.nextInt() % limit == 0) {
            pick = Math.abs(rng.nextInt() % 4) + 1;
        }
        switch (pick) {
            case 1:
                who.setFacing(1);
                break;
            case 2:
                who.setFacing(2);
                return;
            case 3:
                who.setFacing(3);
                return;
            case 4:
                who.setFacing(4);
                return;
            default:
                break;
        }
    }

    /**
     * Battle version: the same draw applied to state instead of facing.
     */
    private static void steerRandomly(Sprite who, int limit) {
        int pick = 0;
        if (rng.nextInt() % limit == 0) {
            pick = Math.abs(rng.nextInt() % 4) + 1;
        }
        switch (pick) {
            case 1:
                who.state = 1;
                break;
            case 2:
                who.state = 2;
                return;
            case 3:
                who.state = 3;
                return;
            case 4:
                who.state = 4;
                return;
            default:
                break;
        }
    }

    /**
     * Map step along facing for an active, visible actor. It advances the walk frame and wraps at
     * frames.
     */
    private static void moveActor(Sprite who) {
        if (who.active && who.visible) {
            switch (who.facing) {
                case 1:
                    who.screenY += who.step;
                    break;
                case 2:
                    who.screenX -= who.step;
                    break;
                case 3:
                    who.screenY -= who.step;
                    break;
                case 4:
                    who.screenX += who.step;
                    break;
                default:
                    break;
            }
            if (++who.frameIndex >= who.frames) {
                who.frameIndex = 0;
            }
        }
    }

    /**
     * Battle step along state without any bounds check. Callers test isOnScreen first.
     */
    private static void moveInBattle(Sprite who) {
        switch (who.state) {
            case 1:
                who.posY += who.step;
                break;
            case 2:
                who.posX -= who.step;
                break;
            case 3:
                who.posY -= who.step;
                break;
            case 4:
                who.posX += who.step;
                break;
            default:
                break;
        }
        if (++who.frameIndex >= who.frames) {
            who.frameIndex = 0;
        }
    }

    // 图块值为 0 或任一层为负时不可通行
    private boolean isWalkable(int tile) {
        // An index outside mapData counts as walkable, because the exception is caught.
        try {
            if (mapData[tile * 2 + 4] == 0) {
                return false;
            }
            for (int i = 0; i < tileLayers; i++) {
                if (mapData[tile * 2 + i + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Converts pixels to a cell index. With 16 px tiles and 20 columns, (40, 35) is row 2, column
     * 2, index 42.
     */
    private int tileIndex(int tx, int ty) {
        return ty / tileHeight * mapCols + tx / tileWidth;
    }

    /**
     * True when the sprite box overlaps the visible part of the map. The absolute values of the
     * offsets serve as the view origin.
     */
    private boolean isInView(Sprite sp) {
        if (sp.screenX + sp.width > Math.abs(mapOffsetX) && sp.screenY + sp.height > Math.abs(mapOffsetY)
                && sp.screenX < Math.abs(mapOffsetX) + screenWidth && sp.screenY < Math.abs(mapOffsetY) + screenHeight) {
            return true;
        }
        return false;
    }

    // 主角是否已越过屏幕中线，决定是卷动地图还是移动主角
    private static boolean isPastScreenCenter(int direction) {
        // Returns true once the hero's center is at or past the screen center in the travel
        // direction, meaning the map should scroll instead of the hero moving.
        int centerX = player.moveX + player.width / 2;
        int centerY = player.moveY + player.height / 2;
        int screenCenterX = screenWidth / 2;
        int screenCenterY = screenHeight / 2;
        if (direction == 2) {
            if (centerX < screenCenterX) {
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (centerX > screenCenterX) {
                return false;
            }
            return true;
        }
        if (direction == 3) {
            if (centerY < screenCenterY) {
                return false;
            }
            return true;
        }
        if (direction == 1) {
            if (centerY > screenCenterY) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Element of actors whose index equals id, or null when none matches.
     */
    private Sprite findActor(int id) {
        try {
            int index = indexOfActorId(id);
            return (Sprite) actors.elementAt(index);
        } catch (Exception ex) {
            return null;
        }
    }

    private static int indexOfActorId(int id) {
        for (int i = 0; i < actors.size(); i++) {
            if (((Sprite) actors.elementAt(i)).index == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the map one step if it has room and returns false at the edge. Directions 1 and 4
     * raise an offset up to 0. Directions 2 and 3 lower it down to screen size minus map size: a
     * 480 px wide map on a 240 px screen scrolls until mapOffsetX reaches -240.
     */
    private boolean tryScroll(int direction, int step) {
        switch (direction) {
            case 1:
                if (mapOffsetY < 0) {
                    mapOffsetY += step;
                    return true;
                }
                return false;
            case 2:
                if (mapOffsetX - step > screenWidth - mapCols * tileWidth - step) {
                    mapOffsetX -= step;
                    return true;
                }
                return false;
            case 3:
                if (mapOffsetY - step > screenHeight - mapRows * tileHeight - step) {
                    mapOffsetY -= step;
                    return true;
                }
                return false;
            case 4:
                if (mapOffsetX < 0) {
                    mapOffsetX += step;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Before the hero passes the screen centre, or once the map is at its edge, the sprite moves
     * within the screen. Past the centre the map scrolls instead, and player.step updates the
     * hero's position.
     */
    private void moveHeroDir(int direction) {
        if (isPastScreenCenter(direction)) {
            if (tryScroll(direction, player.step)) {
                player.step(direction);
                return;
            }
            player.move(direction, 0, 0, screenWidth, screenHeight);
            return;
        }
        player.move(direction, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Places the hero on a tile. It resets the hero and the scroll, then repeats moveHeroDir(2)
     * once per step length between the start and the target column's pixel x, and moveHeroDir(3)
     * likewise for the row. The buffer is rebuilt afterwards.
     */
    private void travelTo(int tileCol, int tileRow) {
        mapOffsetY = 0;
        mapOffsetX = 0;
        player.reset();
        for (int px = player.screenX; px < tileCol * tileWidth; px += player.step) {
            moveHeroDir(2);
        }
        for (int py = player.screenY; py < tileRow * tileHeight; py += player.step) {
            moveHeroDir(3);
        }
        mapNeedsRedraw = true;
        redrawMap();
    }

    /**
     * Wraps the dialog text 110 px narrower than the screen. The script waits in mode 4 until the
     * last line is dismissed.
     */
    private void showDialog(String name, String text, int side) {
        dialogScroll = 0;
        this.dialogName = name;
        this.dialogSide = side;
        dialogLines = wrapText(text, screenWidth - 110);
        screenState = 12;
        setScriptMode(4);
    }

    /**
     * Switches to state 14 and pauses the script until the duration passes or a key is pressed.
     * The text is wrapped 100 px narrower than the screen.
     */
    private void showMessage(String text, int duration) {
        inputLocked = false;
        this.messageDuration = duration;
        messageLines = wrapText(text, screenWidth - 100);
        messageMenu = buildTextMenu(messageLines);
        screenState = 14;
        setScriptMode(4);
    }

    /**
     * Read-only list sized to its lines and centred, shared by messages and popups.
     */
    private static SelectionMenu buildTextMenu(String[] lines) {
        SelectionMenu menu;
        (menu = new SelectionMenu(null, lines, 8, (screenHeight - lines.length * 17) / 2, lines.length, 1,
                screenWidth - rightMargin - 10)).centerY();
        menu.centerX();
        menu.enabled = false;
        return menu;
    }

    /**
     * Overlay that leaves screenState alone and hides after duration ms of frames. layer is stored
     * as the menu's alignment.
     */
    private void showPopup(String text, int duration, byte layer) {
        popupElapsed = 0;
        this.popupDuration = duration;
        popupLines = wrapText(text, screenWidth - 90);
        popupMenu = buildTextMenu(popupLines);
        popupMenu.alignment = layer;
        popupShowing = true;
    }

    /**
     * Converts tiles into steps: 2 tiles of 16 px at step 4 gives moveLimit 7, so 8 steps of 4 px.
     * An actor other than the hero faces dir at once. The hero turns through walkHero on each
     * step.
     */
    private void startMove(int dir, int tiles) {
        this.moveDir = dir;
        moveCounter = 0;
        int step = findActor(actorIndex).step;
        if (actorIndex != 0) {
            findActor(actorIndex).facing = (byte) dir;
        }
        moveLimit = tiles * (tileWidth / step) - 1;
        screenState = 36;
        setScriptMode(4);
    }

    /**
     * Membership test on the list that addBlockedTile fills.
     */
    private boolean isBlocked(int tile) {
        for (int i = 0; i < blockedCount; i++) {
            if (tile == blockedTiles[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a cell index to an array of ten slots.
     */
    private void addBlockedTile(int col, int row) {
        blockedTiles[blockedCount] = row * mapCols + col;
        blockedCount++;
    }

    /**
     * Releases the map, its actors and the HUD art, then shows the title.
     */
    private void returnToMenu() {
        currentMap = " ";
        mapImage = null;
        tileNames = null;
        clearImageCache();
        mapData = null;
        mapBuffer = null;
        if (stripBuffer != null) {
            stripBuffer = null;
        }
        digitImage = null;
        xdIcon = null;
        moneyIcon = null;
        dateImages = null;
        keyImage = null;
        xIcon = null;
        System.gc();
        loadMainImages();
    }

    /**
     * Adds money, with an optional notice that switches to the message state.
     */
    private void addMoney(int amount, boolean notify) {
        player.money += amount;
        if (notify) {
            showMessage(new StringBuffer().append("\u5f97\u5230\uff1a").append(amount).append("\u5927\u6d0b")
                    .toString(), 800);
        }
    }

    /**
     * Adds a scripted actor at a tile with the next id; script stepping pauses while it is built.
     * After a save has loaded, an actor that would cover a corner of the hero's saved hit box
     * moves one tile down, or one tile up from its start when the lower cell is blocked.
     */
    private void addActor(String file, int dir, int col, int row) {
        spriteCounter++;
        setScriptMode(4);
        Sprite actor;
        (actor = new Sprite(file, spriteCounter)).setFacing(dir);
        actor.screenX = col * tileWidth;
        actor.screenY = row * tileHeight;
        // 读档时避免新角色压在主角身上
        if (hasSaveGame && (actor.hitTest(savedPlayerX + player.hitX, savedPlayerY + player.hitY)
                || actor.hitTest(savedPlayerX + player.hitX, savedPlayerY + player.hitY + player.hitH)
                || actor.hitTest(savedPlayerX + player.hitX + player.hitW, savedPlayerY + player.hitY + player.hitH)
                || actor.hitTest(savedPlayerX + player.hitX + player.hitW, savedPlayerY + player.hitY))) {
            actor.screenY += tileHeight;
            if (!canPlace(actor)) {
                actor.screenY -= tileHeight * 2;
            } else if (!canPlace(actor)) {
                actor.screenX += tileWidth;
            } else if (!canPlace(actor)) {
                actor.screenX -= tileWidth * 2;
            }
        }
        actors.addElement(actor);
        setScriptMode(3);
    }

    /**
     * Starts a scripted scroll: state 15 with input locked. updateScroll moves the map, and
     * endScene resumes the script.
     */
    private void scrollTo(int scrollDx, int scrollDy, int scrollStep) {
        this.scrollDx = scrollDx;
        this.scrollDy = scrollDy;
        this.scrollStep = scrollStep;
        screenState = 15;
        setScene(50);
        setScriptMode(4);
    }

    /**
     * Writes one layer byte into mapData. Nothing redraws the buffer here.
     */
    private void setTile(int layer, int col, int row, int value) {
        int pos = row * mapCols + col;
        mapData[pos * 2 + layer + 4] = (byte) value;
    }

    /**
     * Removes the trigger name at that cell, so findSiteIndex no longer finds it.
     */
    private void clearTile(int col, int row) {
        int siteIdx;
        if ((siteIdx = findSiteIndex(row * mapCols + col)) >= 0) {
            tileNames[siteIdx] = null;
        }
    }

    /**
     * Sets up a fight. The running script stops and its lines are cleared, the battle art loads,
     * and battleActors receives the hero, a boss with id 999, enemyCount minions and up to five
     * allies from the front of the queue. The fight ends when enemiesLeft reaches -1, so the boss
     * and every minion must fall: with 3 minions, four defeats. winScript runs on victory.
     */
    private void enterBattle(String bossFile, String minionFile, int enemyCount, String winScript) {
        battleActive = true;
        bigAttackShow = false;
        bossDone = false;
        bossHealPending = true;
        bossLeapPending = true;
        screenState = 45;
        refreshScreen();
        clearMapCache();
        this.currentSiteName = winScript;
        this.enemiesLeft = enemyCount;
        // Only makes sure store S1 exists.
        checkSave("S1");
        clearScriptLines();
        actionMenu = new SelectionMenu(null, actionItems, 19, 10, 1, 4, 60 + layoutOffset);
        actionMenu.centerX();
        fieldImage = mapPak.loadImage("/fbg.i");
        blastFrames = splitFrames(commonPak.loadImage("/baozha.i"), 32, 32);
        fireFrames = splitFrames(commonPak.loadImage("/fire.i"), 30, 45);
        lightningImage = commonPak.loadImage("/lei.i");
        // ParticleEffect frame sizes come from its positionsA/positionsB tables. The first set gains three
        // rotated copies.
        ParticleEffect.cache[0] = loadFrames(commonPak, "/m2.i", ParticleEffect.positionsA[0], ParticleEffect.positionsB[0], true);
        ParticleEffect.cache[1] = loadFrames(commonPak, "/m6.i", ParticleEffect.positionsA[1], ParticleEffect.positionsB[1], false);
        actionMenu.activate();
        battleActors.addElement(player);
        player.posX = 100;
        player.posY = 240;
        player.state = 2;
        player.target = -1;
        Sprite boss = new Sprite(bossFile, 999, 0);
        battleActors.addElement(boss);
        boss.team = 0;
        boss.posX = 100;
        boss.posY = 240;
        boss.state = 4;
        boss.target = -1;
        for (int i = 0; i < enemyCount; i++) {
            Sprite minion = new Sprite(minionFile, i + 1, 0);
            // Minions alternate between x 20 and 35 on the left, 8 px apart in y. Allies below do
            // the same at 135 and 120 on the right.
            if (i % 2 == 1) {
                minion.posX = 35;
            } else {
                minion.posX = 20;
            }
            minion.posY = i * 8 + 210;
            minion.state = 4;
            battleActors.addElement(minion);
        }
        byte allyCount = (byte) queuedCount;
        if (queuedCount > 5) {
            allyCount = 5;
        }
        for (int i = 0; i < allyCount; i++) {
            Sprite ally = new Sprite(spawnFiles[spawnQueue[i]], i + 1, 1);
            if (i % 2 == 1) {
                ally.posX = 120;
            } else {
                ally.posX = 135;
            }
            ally.posY = i * 8 + 210;
            ally.state = 2;
            battleActors.addElement(ally);
        }
        soldierDeployed = allyCount;
        screenState = 19;
    }

    /**
     * Removes the actor with that id and forgets the touched actor.
     */
    private void removeActor(int actorId) {
        interactId = -1;
        actors.removeElementAt(indexOfActorId(actorId));
    }

    /**
     * Appends a recruit type at position queuedCount. maxQueue (300) bounds the arrays.
     */
    private void queueSpawn(int actorType, int spawnTime) {
        spawnQueue[queuedCount] = (byte) actorType;
        spawnDelays[queuedCount] = spawnTime;
        spawnTimes[queuedCount] = spawnTime;
        queuedCount++;
    }

    /**
     * Sets the kind of the touched actor, which the battle paint uses to choose its special.
     */
    private void setActorKind(int kind) {
        findActor(interactId).kind = kind;
    }

    /**
     * Adds health up to maxHealth, the same way heal does.
     */
    private static void restoreHealth(int amount) {
        player.health += amount;
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
    }

    /**
     * Type 1 opens the buy/sell choice, type 2 the recruit entry with count types listed, and type
     * 3 a two-row purchase confirm.
     */
    private void openShop(int type, int count) {
        if (type == 1) {
            buyOrSellMenu = new SelectionMenu(null, buyMenuItems, 85, 60, 2, 1, 110 + layoutOffset);
            buyOrSellMenu.centerY();
            buyOrSellMenu.centerX();
            screenState = 20;
            return;
        }
        if (type == 2) {
            // A count outside 1 to the number of types lists every type.
            if (count > 0 && count <= districtNames.length) {
                this.shopItemCount = count;
            } else {
                this.shopItemCount = districtNames.length;
            }
            kidMenu = new SelectionMenu(null, buyKidItems, 85, 60, 1, 1, 110 + layoutOffset);
            kidMenu.centerX();
            kidMenu.centerY();
            screenState = 33;
            return;
        }
        if (type == 3) {
            confirmMenu = new SelectionMenu("\u77ed\u4fe1\u8d2d\u4e70", deliveryItems, 60, 80, 2, 1, 120 + layoutOffset);
            confirmMenu.centerX();
            confirmMenu.centerY();
            screenState = 23;
        }
    }

    /**
     * Item id held in an inventory slot.
     */
    private static int itemCategoryOf(int slot) {
        return parseIntSafe((String) inventory.elementAt(slot));
    }

    private static int itemPrice(int type) {
        return itemPrices[type];
    }

    /**
     * Adds an item unless the 30-slot inventory is full. Money is checked and charged only in the
     * shop (21) and battle shop (29) states. In any other state, as when a script grants an item,
     * it is added free. Without enough money the shop shows a popup and the battle shop opens the
     * offer screen.
     */
    private void buyItem(int itemIndex, boolean notify) {
        int price = itemPrice(itemIndex);
        if (inventory.size() >= 30 && screenState == 29) {
            showPopup("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", 800, (byte) 0);
            screenState = 19;
        } else if (inventory.size() >= 30) {
            showMessage("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", 500);
        } else if (player.money - price < 0 && screenState == 21) {
            showPopup("\u91d1\u94b1\u4e0d\u8db3\uff01", 500, (byte) 0);
            buyItemMenu.activate();
        } else if (player.money - price < 0 && screenState == 29) {
            screenState = 81;
        } else {
            inventory.addElement(String.valueOf(itemIndex));
            if (screenState == 21) {
                player.money -= price;
            }
            if (screenState == 29) {
                player.money -= price;
            }
        }
        if (notify) {
            showMessage(new StringBuffer().append("\u5f97\u5230\uff1a").append(itemNames[itemIndex]).toString(), 800);
        }
    }

    /**
     * Sets the overlay text, restarts its 20-update display and switches to the loading screen.
     */
    private void showOverlayText(String text) {
        this.overlayText = text;
        animTick = 0;
        screenState = 13;
    }

    /**
     * Called by script command I. After a load it puts back the saved scroll, hero position and
     * facing once, then redraws and returns to the map.
     */
    private void restoreSave() {
        if (hasSaveGame) {
            hasSaveGame = false;
            mapOffsetX = savedOffsetX;
            mapOffsetY = savedOffsetY;
            player.screenX = savedPlayerX;
            player.screenY = savedPlayerY;
            player.moveX = savedMoveX;
            player.moveY = savedMoveY;
            player.facing = savedFacing;
            mapNeedsRedraw = true;
        }
        redrawMap();
        popupShowing = false;
        checkSave("S1");
        screenState = 11;
        enemiesLeft = 5;
    }

    /**
     * Runs /var.s to its end at once, stepping lines in a loop until mode 5, so every variable is
     * defined before anything reads it.
     */
    private void runStartupScript() {
        scriptLoading = true;
        variables = new Vector();
        scriptLines = new Vector();
        runScript(commonPak, "/var.s");
        scriptMode = 3;
        while (scriptMode != 5) {
            runScriptStep();
        }
        scriptLoading = false;
    }

    private static void addScriptLine(String str) {
        scriptLines.addElement(str);
    }

    /**
     * Stops the current script: mode 5 and no lines left.
     */
    private void clearScriptLines() {
        setScriptMode(5);
        scriptLines.removeAllElements();
        System.gc();
    }

    /**
     * Loads a script to run from its first line. It falls back to commonPak when the pack lacks
     * the file. The text is split at carriage returns, with one appended so the last line counts,
     * and each line is trimmed and kept only if not empty. Stepping pauses while parsing and
     * resumes at mode 3. A blank name returns false.
     */
    private boolean runScript(ResourcePack pak, String script) {
        totalLines = 0;
        if (pak.findIndex(script) < 0) {
            pak = commonPak;
        }
        scriptMode = 4;
        System.gc();
        if (script == null) {
            return false;
        }
        if (script.trim().length() <= 0) {
            return false;
        }
        scriptName = script;
        String data = new StringBuffer().append(pak.getString(script)).append('\r').toString();
        int lineStart = 0;
        scriptLine = 0;
        scriptLines.removeAllElements();
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '\r') {
                String line = new String(data.substring(lineStart, i).trim());
                lineStart = i;
                if (line.trim().length() > 0) {
                    // 进度条只统计到第一条 '4' 或 'I' 指令
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && totalLines == 0) {
                        totalLines = scriptLines.size();
                    }
                    scriptLines.addElement(line);
                }
            }
        }
        if (totalLines == 0) {
            totalLines = scriptLines.size();
        }
        System.gc();
        scriptMode = 3;
        return true;
    }

    private static int firstCharCode(String line) {
        return line.charAt(0);
    }

    // 执行一行脚本，首字符为指令码
    private boolean runScriptLine(String line) {
        // The rest of the line after the first character is comma-separated arguments read through
        // getArg. Lines ending in ':' are labels and do nothing. Examples: '1' dialog, '3'
        // loadMap, '4' message, '6' chain to another script, '7' define a variable, '8' change
        // one, '9' conditional jump, ':' goto, ';' end, 'D' battle.
        if (line.charAt(line.length() - 1) == ':') {
            return true;
        }
        System.out.println(new StringBuffer().append("CID:").append((int) line.charAt(0)).append("[").append(line)
                .append("]").toString());
        switch (firstCharCode(line)) {
            case 48:
                travelTo(getArgInt(line, 1), getArgInt(line, 2));
                break;
            case 49:
                showDialog(getArg(line, 1), getArg(line, 2), getArgInt(line, 3));
                break;
            case 50:
                getArgInt(line, 1);
                returnToMenu();
                break;
            case 51:
                loadMap(getArg(line, 1), getArg(line, 2));
                break;
            case 52: {
                // Argument 2 is the duration: a negative one becomes 1000 ms, and 0 waits for a
                // key. Argument 3 switches the black background.
                int duration = getArgInt(line, 2);
                blackScreen = getArgBool(line, 3);
                if (duration < 0) {
                    duration = 1000;
                }
                showMessage(getArg(line, 1), duration);
                break;
            }
            case 53:
                addMoney(getArgInt(line, 1), getArgBool(line, 2));
                break;
            case 54:
                // Chains to another script. The current lines are replaced, and scriptLine -1
                // becomes 0 after runScriptStep adds one.
                saveName = pendingMap;
                scriptMode = 5;
                runScript(mainPak, getArg(line, 1));
                scriptLine = -1;
                break;
            case 55: {
                String name = getArg(line, 1);
                // Defines a variable with a start value unless the name already exists.
                int value = getArgInt(line, 2);
                if (findVariable(name) == -1) {
                    Variable newVar = new Variable();
                    newVar.name = name;
                    newVar.value = value;
                    variables.addElement(newVar);
                }
                break;
            }
            case 56: {
                String name = getArg(line, 1);
                int value = getArgInt(line, 2);
                // Changes an existing variable by argument 3. '*', '+', '-' and '/' apply that
                // operator with the value; anything else, or nothing, assigns the value.
                // missionIndex then follows variable mi.
                String op = getArg(line, 3);
                if (findVariable(name) != -1) {
                    Variable existing = (Variable) variables.elementAt(findVariable(name));
                    if (op != null) {
                        if (op.trim().length() > 0) {
                            switch ((byte) op.charAt(0)) {
                                case '*':
                                    existing.value *= value;
                                    break;
                                case '+':
                                    existing.value += value;
                                    break;
                                case '-':
                                    existing.value -= value;
                                    break;
                                case '/':
                                    existing.value /= value;
                                    break;
                                default:
                                    existing.value = value;
                                    break;
                            }
                        } else {
                            existing.value = value;
                        }
                    } else {
                        existing.value = value;
                    }
                }
                missionIndex = (byte) getVariable("mi");
                break;
            }
            case 57: {
                // If the condition holds, execution jumps to the label line and continues after
                // it. If it fails and a label was given, execution goes on with the next line.
                if (checkCondition(getArg(line, 1))) {
                    seekLabel(getArg(line, 2));
                    break;
                }
                if (getArg(line, 2).length() > 0) {
                    break;
                }
                // 条件不成立且无跳转标签时，跳到下一行 "a"
                for (int n = scriptLine; n < scriptLines.size() && ((String) scriptLines.elementAt(n)).compareTo("a") != 0; n++) {
                    scriptLine++;
                }
                break;
            }
            case 58:
                // Unconditional jump. An unknown label leaves execution on the next line.
                seekLabel(getArg(line, 1));
                break;
            case 59:
                // Ends the script.
                scriptMode = 5;
                scriptLine = scriptLines.size();
                break;
            case 60: {
                // Adds an actor from /name.r at a tile. When both ranges are positive, the tile is
                // shifted at random by up to range - 1 in either direction.
                String file = new StringBuffer().append("/").append(getArg(line, 1)).append(".r").toString();
                int dir = directionCode(getArg(line, 2).toLowerCase());
                int col = getArgInt(line, 3);
                int row = getArgInt(line, 4);
                int rangeX = getArgInt(line, 5);
                int rangeY = getArgInt(line, 6);
                if (rangeX > 0 && rangeY > 0) {
                    addActor(file, dir, col + rng.nextInt() % rangeX, row + rng.nextInt() % rangeY);
                    break;
                }
                addActor(file, dir, col, row);
                break;
            }
            case 61:
                scrollTo(getArgInt(line, 1), getArgInt(line, 2), getArgInt(line, 3));
                break;
            case 62:
                player.setFacing(directionCode(getArg(line, 1).toLowerCase()));
                break;
            case 63:
                setTile(getArgInt(line, 1), getArgInt(line, 2), getArgInt(line, 3), getArgInt(line, 4));
                break;
            case 64:
                removeActor(getArgInt(line, 1));
                break;
            case 65:
                findActor(getArgInt(line, 1)).facing = (byte) directionCode(getArg(line, 2).toLowerCase());
                break;
            case 66:
                actorIndex = getArgInt(line, 1);
                startMove(directionCode(getArg(line, 2).toLowerCase()), getArgInt(line, 3));
                break;
            case 67:
                findActor(getArgInt(line, 1)).active = getArgBool(line, 2);
                break;
            case 68:
                enterBattle(getArg(line, 1), getArg(line, 2), getArgInt(line, 3), getArg(line, 4));
                break;
            case 69:
                removeTargetActor();
                break;
            case 70:
                actorIndex = 0;
                // Moves the hero the given number of tiles, opposite to the named direction.
                startMove(oppositeDir(directionCode(getArg(line, 1).toLowerCase())), getArgInt(line, 2));
                break;
            case 71:
                openShop(getArgInt(line, 1), getArgInt(line, 2));
                break;
            case 72:
                showOverlayText(getArg(line, 1));
                break;
            case 73:
                restoreSave();
                break;
            case 75:
                findActor(getArgInt(line, 1));
                getArg(line, 2);
                break;
            case 76:
                // Sets which script an actor runs when touched.
                findActor(getArgInt(line, 1)).scriptFile = getArg(line, 2).trim();
                break;
            case 77:
                switchMap(getArg(line, 1));
                break;
            case 80:
                buyItem(getArgInt(line, 1), getArgBool(line, 2));
                break;
            case 81:
                // Popup with a duration and a layer.
                showPopup(getArg(line, 1), getArgInt(line, 2), (byte) getArgInt(line, 3));
                break;
            case 82:
                addBlockedTile(getArgInt(line, 1), getArgInt(line, 2));
                break;
            case 83:
                clearTile(getArgInt(line, 1), getArgInt(line, 2));
                break;
            case 85:
                saveGame();
                break;
            case 86:
                // Full heal.
                heal(player.maxHealth);
                break;
            case 87: {
                int ms;
                // A blank message used as a pause of the given ms; 0 or less becomes 1000.
                if ((ms = getArgInt(line, 1)) <= 0) {
                    ms = 1000;
                }
                showMessage("", ms);
                break;
            }
            case 89: {
                String name = getArg(line, 1);
                int dir = directionCode(getArg(line, 2).toLowerCase());
                int tiles = getArgInt(line, 3);
                int found;
                if ((found = findActorIndex(name)) >= 0) {
                    actorIndex = found;
                    startMove(dir, tiles);
                }
                break;
            }
            case 91: {
                String name;
                if (findVariable(name = getArg(line, 1)) == -1) {
                    break;
                }
                Variable var = (Variable) variables.elementAt(findVariable(name));
                // Random value from 0 to argument 2 minus 1.
                var.value = Math.abs(rng.nextInt() % getArgInt(line, 2));
                break;
            }
            case 94:
                // Sets the hero's stats at once, and every queued ally counts as deployed.
                player.level = getArgInt(line, 1);
                player.experience = getArgInt(line, 2);
                player.attack = getArgInt(line, 3);
                player.defense = getArgInt(line, 4);
                player.health = player.maxHealth = getArgInt(line, 5);
                soldierDeployed = queuedCount = getArgInt(line, 6);
                break;
            case 99:
                findActor(getArgInt(line, 1)).step = getArgInt(line, 2);
                break;
            case 103:
                removeActor(findActorIndex(getArg(line, 1)));
                break;
            case 104:
                queueSpawn(getArgInt(line, 1), getArgInt(line, 2));
                break;
            case 105:
                setActorKind(getArgInt(line, 1));
                break;
            case 106:
                restoreHealth(getArgInt(line, 1));
                break;
            case 107:
                refreshSiteFlag();
                break;
            case 108:
                // Marks the site whose code equals variable s as held (true) or lost.
                setSiteOwned(getVariable("s"), getArgBool(line, 1));
                break;
            case 109:
                // Asks the battle question through the confirm menu and pauses the script until
                // onMenuAction stores the answer in SLX.
                confirmMenu.title = "\u662f\u5426\u6218\u6597";
                confirmMenu.activate();
                screenState = 23;
                scriptMode = 4;
                break;
            case 110:
                missionText = getArg(line, 1);
                break;
            default:
                break;
        }
        return true;
    }

    // 当前任务地点是否为已占地盘，写入变量 IMS
    private void refreshSiteFlag() {
        // Compares slot values with s directly, so IMS is 1 only while that exact code is stored.
        int stage = getVariable("s");
        boolean owned = false;
        for (int i = 0; i < siteIds.length; i++) {
            if (siteIds[i] == stage) {
                owned = true;
                break;
            }
        }
        findVariable("IMS");
        if (owned) {
            setVariable("IMS", 1);
            return;
        }
        setVariable("IMS", 0);
    }

    private void setSiteOwned(int siteId, boolean owned) {
        // Finds the slot for a code, and an unknown code falls back to slot 0. Granting writes the
        // code into the slot. Losing clears the slot and shows a notice, which switches to the
        // message state.
        int index = 0;
        for (int i = 0; i < siteCodes.length; i++) {
            if (siteCodes[i] == siteId) {
                index = i;
                break;
            }
        }
        if (owned) {
            siteIds[index] = siteId;
            ownedSiteCount++;
            return;
        }
        siteIds[index] = 0;
        showMessage(new StringBuffer().append("\u4e22\u5931\u5730\u76d8\uff1a").append(siteNames[index]).toString(), 1500);
    }

    /**
     * Assigns an existing variable, matched without regard to case.
     */
    private void setVariable(String name, int value) {
        int index = findVariable(name);
        Variable var = (Variable) variables.elementAt(index);
        var.value = value;
    }

    /**
     * l gives 2, r gives 4, u gives 3, and d or anything else gives 1.
     */
    private static int directionCode(String name) {
        int dir = 1;
        if (name.compareTo("l") == 0) {
            dir = 2;
        } else if (name.compareTo("r") == 0) {
            dir = 4;
        } else if (name.compareTo("d") == 0) {
            dir = 1;
        } else if (name.compareTo("u") == 0) {
            dir = 3;
        }
        return dir;
    }

    /**
     * Maps 1 to 3 and 2 to 4 and back; unknown codes give 1.
     */
    private static int oppositeDir(int dir) {
        switch (dir) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    // 解析 "变量<值" 形式的条件，支持 < = > !
    private boolean checkCondition(String expr) {
        // Splits at the first operator found, trying <, =, > and ! in that order. The left part is
        // a variable name, read as 0 when undefined, and the right part an integer. s=300 is true
        // when s holds 300. Only single-character operators are read.
        String[] operators = {"<", "=", ">", "!"};
        int opIndex = 0;
        int opPos = 0;
        for (int i = 0; i < operators.length; i++) {
            if ((opPos = expr.indexOf(operators[i])) >= 0) {
                opIndex = i;
                break;
            }
        }
        int varValue = getVariable(expr.substring(0, opPos));
        int queryValue = parseIntSafe(expr.substring(opPos + 1, expr.length()));
        if (opPos < 0) {
            return false;
        }
        switch (opIndex) {
            case 0:
                if (varValue < queryValue) {
                    return true;
                }
                return false;
            case 1:
                if (varValue == queryValue) {
                    return true;
                }
                return false;
            case 2:
                if (varValue > queryValue) {
                    return true;
                }
                return false;
            case 3:
                if (varValue != queryValue) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Sets scriptLine to the first line equal to label plus ':', ignoring case. runScriptStep's
     * increment then resumes on the line after the label.
     */
    private static void seekLabel(String label) {
        for (int i = 0; i < scriptLines.size(); i++) {
            String lower = ((String) scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (lower.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
                scriptLine = i;
                return;
            }
        }
    }

    /**
     * Position in variables by case-insensitive name, or -1.
     */
    private static int findVariable(String name) {
        for (int i = 0; i < variables.size(); i++) {
            String varName;
            if ((varName = ((Variable) variables.elementAt(i)).name.toLowerCase()).compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Value by case-insensitive name. An undefined name reads as 0.
     */
    private static int getVariable(String name) {
        for (int i = 0; i < variables.size(); i++) {
            Variable var;
            String varName;
            if ((varName = (var = (Variable) variables.elementAt(i)).name.toLowerCase()).compareTo(name.toLowerCase()) == 0) {
                return var.value;
            }
        }
        return 0;
    }

    // 取脚本行中第 paramIdx 个逗号分隔的参数（跳过指令码）
    private static String getArg(String str, int paramIdx) {
        // Drops the command character, trims the rest, and returns field paramIdx of it, counting
        // from 1. A comma is appended so the last field ends cleanly. For 1Bob,Hi,0 field 2 is Hi.
        // Returns null when nothing follows the command, or on any error. The fields themselves
        // are not trimmed.
        try {
            String args;
            if ((args = new String(str.substring(1, str.length()).trim())).length() <= 0) {
                return null;
            }
            return splitField(new StringBuffer().append(args).append(",").toString(), paramIdx, ",");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only for the word true in any case; a missing argument gives false.
     */
    private boolean getArgBool(String str, int paramIdx) {
        try {
            if (getArg(str, paramIdx).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when the argument is missing or is not a plain integer, so a space after a comma
     * makes the value read as 0.
     */
    private int getArgInt(String str, int paramIdx) {
        if (getArg(str, paramIdx) != null) {
            try {
                return parseIntSafe(getArg(str, paramIdx));
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Runs one line and advances, only in mode 3. Past the last line the script ends: mode 5, and
     * the lines and progress are cleared.
     */
    private void runScriptStep() {
        if (scriptMode == 3) {
            if (scriptLine < scriptLines.size()) {
                runScriptLine((String) scriptLines.elementAt(scriptLine));
                scriptLine++;
                return;
            }
            scriptMode = 5;
            scriptLines.removeAllElements();
            totalLines = 0;
        }
    }

    /**
     * Melee deals 20 when an enemy's battle box holds one of four points just ahead of the hero.
     * Weapon flags add damage to enemies up to 150 px ahead and within 8 px of the hero's y (15 px
     * for the 200 attack). bigAttack hits every enemy. Only living enemies are checked, so each
     * defeat reaches onEnemyDefeated once.
     */
    private void damageNearbyEnemies() {
        try {
            for (int i = 1; i < battleActors.size() && i >= 0 && i < battleActors.size(); i++) {
                Sprite other;
                if ((other = (Sprite) battleActors.elementAt(i)).health > 0 && other.team == 0) {
                    // Facing left (state 2), the melee points lie just left of the hero and weapon
                    // range counts enemies to its left. Otherwise both lie to the right of its hit
                    // box.
                    if (player.state == 2) {
                        if (other.battleHitTest(player.posX - 10, player.posY + 10)
                                || other.battleHitTest(player.posX - 5, player.posY + 10)
                                || other.battleHitTest(player.posX - 10, player.posY + 15)
                                || other.battleHitTest(player.posX, player.posY + 10)) {
                            other.health -= 20;
                        }
                        if (attack100 && player.posX - other.posX < 150 && player.posX - other.posX >= 0
                                && Math.abs(player.posY - other.posY) < 8) {
                            other.health -= effectValues[2];
                        }
                        if (attack150 && player.posX - other.posX < 150 && player.posX - other.posX >= 0
                                && Math.abs(player.posY - other.posY) < 8) {
                            other.health -= effectValues[3];
                        }
                        if (attack180 && player.posX - other.posX < 150 && player.posX - other.posX >= 0
                                && Math.abs(player.posY - other.posY) < 8) {
                            other.health -= effectValues[4];
                        }
                        if (attack200 && player.posX - other.posX < 150 && player.posX - other.posX >= 0
                                && Math.abs(player.posY - other.posY) < 15) {
                            other.health -= effectValues[5];
                        }
                        if (bigAttack) {
                            other.health -= effectValues[6];
                        }
                        if (other.health <= 0) {
                            other.mode = -1;
                            ParticleEffect effect = new ParticleEffect((byte) 0, other, this, other.posX, other.posY);
                            effects.addElement(effect);
                            onEnemyDefeated();
                        }
                    } else {
                        if (other.battleHitTest(player.posX + player.hitW, player.posY + 10)
                                || other.battleHitTest(player.posX + player.hitW + 5, player.posY + 10)
                                || other.battleHitTest(player.posX + player.hitW + 10, player.posY + 15)
                                || other.battleHitTest(player.posX + player.hitW + 10, player.posY + 10)) {
                            other.health -= 20;
                        }
                        if (attack100 && other.posX - player.posX < 150 && other.posX - player.posX >= 0
                                && Math.abs(player.posY - other.posY) < 8) {
                            other.health -= effectValues[2];
                        }
                        if (attack150 && other.posX - player.posX < 150 && other.posX - player.posX >= 0
                                && Math.abs(player.posY - other.posY) < 8) {
                            other.health -= effectValues[3];
                        }
                        if (attack180 && other.posX - player.posX < 150 && other.posX - player.posX >= 0
                                && Math.abs(player.posY - other.posY) < 8) {
                            other.health -= effectValues[4];
                        }
                        if (attack200 && other.posX - player.posX < 150 && other.posX - player.posX >= 0
                                && Math.abs(player.posY - other.posY) < 15) {
                            other.health -= effectValues[5];
                        }
                        if (bigAttack) {
                            other.health -= effectValues[6];
                        }
                        if (other.health <= 0) {
                            other.mode = -1;
                            ParticleEffect effect = new ParticleEffect((byte) 0, other, this, 0, 0);
                            effects.addElement(effect);
                            onEnemyDefeated();
                        }
                    }
                }
            }
            // 100 and 180 hit once. 150, 200 and bigAttack stay set until paint ends their
            // animation, so another call in the meantime adds their damage again.
            attack180 = false;
            attack100 = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 击倒一个敌人；全部击倒后结束战斗并执行胜利脚本
    public final void onEnemyDefeated() {
        // enemiesLeft starts at the minion count and the boss is one more, so the fight ends on
        // the defeat that takes it to -1.
        enemiesLeft--;
        if (enemiesLeft == -1) {
            battlesWon++;
            endBattle();
            if (currentSiteName != null && currentSiteName.trim().length() > 0) {
                runScript(commonPak, currentSiteName);
            }
            scriptMode = 3;
        }
    }

    // 主角阵亡，转入复活画面
    public final void onHeroDefeated() {
        // onGameTick also calls this when time runs out. The current state is kept as returnScene
        // before the revive screen (50) opens.
        battleActive = false;
        battleActors.removeAllElements();
        if (fieldImage != null) {
            fieldImage = null;
        }
        if (zrImage != null) {
            zrImage = null;
        }
        if (lightningImage != null) {
            lightningImage = null;
        }
        if (axeFrames != null) {
            axeFrames = null;
        }
        if (fireFrames != null) {
            fireFrames = null;
        }
        if (axe2Frames != null) {
            axe2Frames = null;
        }
        if (blastFrames != null) {
            blastFrames = null;
        }
        if (actionMenu != null) {
            actionMenu = null;
        }
        System.gc();
        returnScene = screenState;
        screenState = 50;
    }

    private static void setScriptMode(int mode) {
        scriptMode = mode;
    }

    // 返回 str 中按 separator 分隔的第 index 段（从 1 开始）
    public static String splitField(String str, int index, String separator) {
        // splitField("a,b,c", 2, ",") gives b. An index past the last field gives null, and index
        // 1 without any separator gives the whole string.
        int start;
        if ((start = fieldStart(str, index, separator)) == -1) {
            return null;
        }
        int end = fieldEnd(str, index, separator);
        return new String(str.substring(start, end));
    }

    /**
     * Start of field index: skips index - 1 separators, or returns -1 when there are fewer.
     */
    private static int fieldStart(String str, int index, String separator) {
        if (index < 1) {
            return -1;
        }
        if (index == 1) {
            return 0;
        }
        int pos = 0;
        int count = 1;
        do {
            int found = str.indexOf(separator, pos);
            count++;
            if (found == -1) {
                return -1;
            }
            pos = found + separator.length();
        } while (count != index);
        return pos;
    }

    /**
     * End of field index: the position of the index-th separator, or the string's end when there
     * are fewer.
     */
    private static int fieldEnd(String str, int index, String separator) {
        if (index < 1) {
            return -1;
        }
        int count = 0;
        int pos = 0;
        while (true) {
            int found = str.indexOf(separator, pos);
            count++;
            if (found == -1) {
                return str.length();
            }
            if (count == index) {
                return found;
            }
            pos = found + separator.length();
        }
    }

    /**
     * Integer.valueOf, with any failure, including null or surrounding spaces, read as 0.
     */
    public static int parseIntSafe(String str) {
        try {
            return Integer.valueOf(str).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    // 将 UTF-8 字节解码为字符串（结果不含第一个字符）
    public static String decodeBytes(byte[] bytes, int start, int count) {
        char[] chars = new char[count * 2];
        int i = 0;
        int charIndex = 0;
        while (i < count) {
            try {
                char ch;
                // A lead byte with 0x80 clear is one byte. With 0x20 also set, three bytes form
                // the char; otherwise two do. Any index error stops decoding early.
                if ((bytes[i + start] & 0x80) != 0) {
                    if ((bytes[i + start] & 0x20) != 0) {
                        ch = (char) (((bytes[i + start] & 0xf) << 12) + ((bytes[i + 1 + start] & 0x3f) << 6)
                                + (bytes[i + 2 + start] & 0x3f));
                        i += 3;
                    } else {
                        ch = (char) (((bytes[i + start] & 0x1f) << 6) + (bytes[i + 1 + start] & 0x3f));
                        i += 2;
                    }
                } else {
                    ch = (char) bytes[i + start];
                    i++;
                }
                chars[charIndex++] = ch;
            } catch (Exception e) {
                break;
            }
        }
        return new String(chars, 1, charIndex - 1);
    }

    /**
     * Big-endian: {0, 0, 1, 44} gives 300.
     */
    public static int bytesToInt(byte[] b) {
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
    }

    /**
     * Clips to the target cell and offsets the tileset so only frame tileIndex shows: with 4
     * columns, frame 5 is column 1, row 1. The clip is then reset to the whole screen, dropping
     * any clip the caller had set.
     */
    public static void drawTile(Graphics g, Image tiles, int x, int y, int tileIndex, int width, int height, int cols) {
        if (tiles != null && cols != 0) {
            g.setColor(0);
            g.setClip(x, y, width, height);
            g.drawImage(tiles, x - tileIndex % cols * width, y - tileIndex / cols * height,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    // 地图卷动时只重绘新露出的一行或一列图块
    private void redrawMap() {
        if (mapNeedsRedraw) {
            redrawFullMap();
            mapNeedsRedraw = false;
            return;
        }
        int firstCol = startCol();
        int firstRow = startRow();
        int numCols = visibleCols();
        int numRows = visibleRows();
        // When the first column grew, the buffer is drawn onto itself one tile to the left and the
        // new right column is drawn. When it shrank, rows are copied one at a time through
        // stripBuffer to one tile further right, and the new left column is drawn. Rows shift the
        // same way vertically, copying from the bottom so no row is overwritten before it is read.
        if (lastColOffset != firstCol || lastRowOffset != firstRow) {
            Graphics mg = mapBuffer.getGraphics();
            Graphics sg;
            (sg = stripBuffer.getGraphics()).setColor(0);
            int row = firstRow + numRows - 1;
            int lastCol = firstCol + numCols - 1;
            if (lastColOffset < firstCol) {
                drawImage(mg, mapBuffer, -tileWidth, 0);
                for (row = firstRow; row < firstRow + numRows; row++) {
                    drawMapCell(mg, lastCol, row, firstCol, firstRow);
                }
                lastColOffset = firstCol;
            } else if (lastColOffset > firstCol) {
                for (int r = this.viewRows; r >= 0; r--) {
                    sg.fillRect(0, 0, stripBuffer.getWidth(), stripBuffer.getHeight());
                    drawImage(sg, mapBuffer, 0, -r * tileHeight);
                    drawImage(mg, stripBuffer, tileWidth, r * tileHeight);
                }
                for (row = firstRow; row < firstRow + numRows; row++) {
                    drawMapCell(mg, firstCol, row, firstCol, firstRow);
                }
                lastColOffset = firstCol;
            }
            if (lastRowOffset < firstRow) {
                drawImage(mg, mapBuffer, 0, -tileHeight);
                for (int col = firstCol; col < firstCol + numCols; col++) {
                    drawMapCell(mg, col, row, firstCol, firstRow);
                }
                lastRowOffset = firstRow;
                return;
            }
            if (lastRowOffset > firstRow) {
                for (int r = this.viewRows; r >= 0; r--) {
                    sg.fillRect(0, 0, stripBuffer.getWidth(), stripBuffer.getHeight());
                    drawImage(sg, mapBuffer, 0, -r * tileHeight);
                    drawImage(mg, stripBuffer, 0, (r + 1) * tileHeight);
                }
                for (int col = firstCol; col < firstCol + numCols; col++) {
                    drawMapCell(mg, col, firstRow, firstCol, firstRow);
                }
                lastRowOffset = firstRow;
            }
        }
    }

    /**
     * Clears one buffer cell to black and draws its base-layer tile, placed relative to the
     * buffer's start column and row. Cells outside the map are left alone.
     */
    private void drawMapCell(Graphics g, int col, int row, int startX, int startY) {
        if (col < mapCols && row < mapRows && col >= 0 && row >= 0) {
            g.setColor(0);
            g.fillRect((col - startX) * tileWidth, (row - startY) * tileHeight, tileWidth, tileHeight);
            if (tileAt(col, row, 0) != 0) {
                drawTile(g, mapImage, (col - startX) * tileWidth, (row - startY) * tileHeight, tileAt(col, row, 0) - 1,
                        tileWidth, tileHeight, mapImage.getWidth() / tileWidth);
            }
        }
    }

    /**
     * Rebuilds the whole buffer for the current view and records its start column and row.
     */
    private void redrawFullMap() {
        Graphics mg;
        (mg = mapBuffer.getGraphics()).setColor(0);
        mg.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int firstCol = startCol();
        int firstRow = startRow();
        int numCols = visibleCols();
        int numRows = visibleRows();
        for (int r = firstRow; r < firstRow + numRows; r++) {
            for (int c = firstCol; c < firstCol + numCols; c++) {
                drawMapCell(mg, c, r, firstCol, firstRow);
            }
        }
        lastColOffset = firstCol;
        lastRowOffset = firstRow;
    }

    /**
     * Places the buffer so its first tile lands at its map position: an offset of -70 with 16 px
     * tiles puts the buffer at x -6.
     */
    private void drawMapView(Graphics g) {
        int drawX = mapOffsetX + Math.abs(mapOffsetX / tileWidth * tileWidth);
        int drawY = mapOffsetY + Math.abs(mapOffsetY / tileHeight * tileHeight);
        drawImage(g, mapBuffer, drawX, drawY);
    }

    // 切帧；flip 为真时再追加三个方向的旋转帧
    private static Image[] loadFrames(ResourcePack pack, String path, int frameW, int frameH, boolean flip) {
        // Transform codes 6, 3 and 5 are lcdui's TRANS_ROT270, TRANS_ROT180 and TRANS_ROT90, so
        // the output holds all originals followed by each rotated set.
        Image[] src = splitFrames(pack.loadImage(path), frameW, frameH);
        if (flip) {
            int n = src.length;
            Image[] out = new Image[n * 4];
            for (int i = 0; i < n; i++) {
                out[i] = src[i];
                out[i + n] = Image.createImage(src[i], 0, 0, frameW, frameH, 6);
                out[i + n * 2] = Image.createImage(src[i], 0, 0, frameW, frameH, 3);
                out[i + n * 3] = Image.createImage(src[i], 0, 0, frameW, frameH, 5);
            }
            src = out;
        }
        return src;
    }

    /**
     * The lcdui Sprite transforms are named fully, since this game has a Sprite class of its own.
     * Other degrees draw unchanged.
     */
    public static void drawRotated(Graphics g, Image img, int x, int y, int degree) {
        // degree counts the opposite way from lcdui's clockwise rotations, so 90 uses
        // TRANS_ROT270, and 8192 mirrors. A new transformed Image is made on each call.
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        switch (degree) {
            case 90:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
                break;
            case 8192:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                break;
            default:
                break;
        }
        g.drawImage(Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform), x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * On losing the display, remembers the scene unless already paused. It clears held keys so the
     * hero does not keep walking, stops the music and shows the pause screen.
     */
    protected final void hideNotify() {
        if (screenState != 52) {
            pausedScene = screenState;
        }
        starHeld = false;
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        screenState = 52;
        if (music != null) {
            music.reset();
        }
        repaint();
        refreshScreen();
    }

    /**
     * Music resumes, but the game stays paused until a key is pressed.
     */
    public final void showNotify() {
        if (musicOn == 1 && music != null) {
            music.play(true);
        }
    }

    /**
     * Returns to the scene saved by hideNotify and restarts the music if sound is on.
     */
    private void resumeFromPause() {
        screenState = pausedScene;
        if (musicOn == 1 && music != null) {
            music.play(true);
        }
        repaint();
    }

    /**
     * Opaque panels are filled twice in the same colour. Translucent ones are at least 8 x 16 and
     * filled 3 px inside the given box with overlayColor.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h, boolean translucent) {
        if (!translucent) {
            g.setColor(7929856);
            g.fillRect(x, y, w, h);
        }
        if (!translucent) {
            g.setColor(7929856);
            g.fillRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (translucent) {
            if (w < 8) {
                w = 8;
            }
            if (h < 16) {
                h = 16;
            }
            overlayColor = -2063597568;
            fillSolid(g, overlayColor, x + 3, y + 3, w - 6, h - 6);
        }
    }

    /**
     * Builds a width x height pixel array of one ARGB value on each call and draws it with alpha
     * processing on.
     */
    private static void fillSolid(Graphics g, int color, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < width * height; i++) {
            rgb[i] = color;
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, true);
    }

    /**
     * The fight as drawn behind the action bar: the background, then living fighters sorted by the
     * bottom of their sprite, as in state 19's paint.
     */
    private void drawLeftOverlay(Graphics g) {
        if (fieldImage != null) {
            drawImage(g, fieldImage, 0, screenHeight - fieldImage.getHeight() + bottomMargin);
        }
        try {
            int[] ys = new int[battleActors.size()];
            int[] idx = new int[battleActors.size()];
            for (int i = 0; i < ys.length; i++) {
                ys[i] = ((Sprite) battleActors.elementAt(i)).posY + ((Sprite) battleActors.elementAt(i)).height;
                idx[i] = i;
            }
            for (int i = 0; i < battleActors.size() - 1; i++) {
                int minY = ys[i];
                int minIdx = idx[i];
                int minI = i;
                for (int j = i + 1; j < battleActors.size(); j++) {
                    if (ys[j] < minY) {
                        minY = ys[j];
                        minIdx = idx[j];
                        minI = j;
                    }
                }
                ys[minI] = ys[i];
                ys[i] = minY;
                idx[minI] = idx[i];
                idx[i] = minIdx;
            }
            for (int i = 0; i < idx.length; i++) {
                Sprite sp = (Sprite) battleActors.elementAt(idx[i]);
                if (battleActive && sp.health > 0) {
                    sp.paint(g);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
