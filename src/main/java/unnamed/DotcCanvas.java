/*
 * Runs a whole turn-based campaign game on one full-screen canvas. A java.util.Timer calls onTick
 * every tickPeriod milliseconds. Under the canvas lock, onTick runs one updateState step only when
 * the previous frame has been painted, then requests a repaint, so logic and drawing alternate.
 * Key callbacks only set bits in the static keys field, which each update reads and usually
 * clears. screenState selects the splash, menu, help and score screens; inside the campaign (5),
 * subState selects the page: menus, map cursor, shop and troop transfer, battles, catapult siege,
 * tournament joust and raid duel. Side arrays (0 player, 1 to 5 AI) and 18-node arrays hold the
 * campaign, stored in two record stores: comma-separated game text and a 48-byte settings record.
 */
package unnamed;

import DOTC.DOTC_2;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The single instance is both the screen and the command listener for its own name-entry form;
 * much of the game state is static, so the timer thread, the paint callback and the key callbacks
 * all read the same values.
 */
public class DotcCanvas extends FullCanvas implements CommandListener {

    // key bits: 1 = up, 2 = left, 4 = down, 8 = right, 0x10 = fire
    public static int keys = 0;
    /**
     * Attached to the high-score name form in initialize; commandAction reacts only to this
     * command.
     */
    private Command okCommand = new Command("Ok", Command.OK, 1);

    /**
     * Set by the constructor before initialize runs, and used later to switch the display to the
     * name form and back and to quit from the exit prompt.
     */
    public static DOTC_2 midlet = null;

    /**
     * Handshake between onTick and paint under the canvas lock: onTick sets it after one state
     * update and asks for a repaint, paint clears it after drawing, and no further update runs
     * until that paint has happened.
     */
    public static boolean repaintPending = false;

    /**
     * Milliseconds after the last resetTimer call before onTick sets idleExpired; the splash
     * screens move on by themselves once it passes.
     */
    private static int idleTimeout = 2000;
    /**
     * Time stamp from System.currentTimeMillis taken by resetTimer and compared in onTick.
     */
    private static long lastActivity;

    // set once the splash screens have been shown long enough
    private static boolean idleExpired = true;
    /**
     * A new Timer and task are made by each startTicker call, because hideNotify cancels the timer
     * and a cancelled java.util.Timer cannot schedule again.
     */
    private Timer tickTimer;
    private TimerTask tickTask;

    /**
     * Milliseconds used both as the first delay and as the period of the tick timer.
     */
    private int tickPeriod = 20;
    /**
     * Set by hideNotify and cleared by showNotify; while set the timer task skips onTick entirely.
     */
    public static boolean paused = false;
    /**
     * While set, updateState only waits for fire to resume and paintScreen draws just the pause
     * page.
     */
    public static boolean pauseOverlay = false;
    /**
     * Drives the enabled flag of the second main-menu row in updateMenuBounds and whether starting
     * a new game asks for confirmation first.
     */
    private boolean hasSavedGame = false;
    /**
     * loaded is set at the end of startGame; started keeps splash screen 2 from calling startGame
     * a second time.
     */
    public boolean loaded = false;
    public boolean started = false;

    public int spareCounter = 0;
    /**
     * Tick counter on splash screen 2 that lets two ticks pass before startGame runs.
     */
    public int step = 0;

    public int width;
    public int height;

    /**
     * Half the canvas size, used as the x position of almost all centred text.
     */
    public int centerX;
    public int centerY;

    public Font font = null;
    /**
     * Vertical spacing of text rows in pixels; drawLines, the menus, the HUD banner roll and the
     * help scroll limits all use it.
     */
    public int lineHeight = 10;

    /**
     * Scratch values shared by the paint methods; drawY holds a y coordinate in most of them but
     * an owner index in paintMap and a label index in the battle result banner.
     */
    public int index = 0;
    public int drawY = 0;

    public static Random random = null;

    private static Image logoImg = null;
    private static Image genGfx = null;
    private static Image scrollImg = null;
    private static Image mapImg = null;

    /**
     * Top-level screen: 0 and 1 splash, 2 loading splash, 4 main menu, 5 campaign, 6 and 9
     * scrolling text, 7 exit prompt, 8 new-game prompt, 10 options, 11 high scores, 12 help menu,
     * 13 help page.
     */
    public static byte screenState = 0;
    /**
     * Campaign page inside screenState 5; updateAction and paintScreen both branch on it.
     */
    public static byte subState = 0;

    /**
     * Row range and selection shared by every list-style screen, including the yes/no prompts, the
     * battle orders, the tournament lists and the shop and transfer tables; each screen sets them
     * when it is entered.
     */
    public static int menuFirst = 0;
    public static int menuLast = 0;
    public static int menuSel = 0;

    /**
     * 0 or 1; also used as the index into offOnStates and stored as one byte in the settings
     * record.
     */
    public static int soundOn = 1;
    /**
     * Third settings byte, read and written back unchanged.
     */
    public static int saveVersion = 0;
    /**
     * Each row holds a label, an optional second line ("" when none) and an enabled flag "1" or
     * "0"; handleSelect and paintMenu step over rows whose flag is not "1".
     */
    public String[][] menuItems = null;

    /**
     * 0, 1 or 2, cycled on the options screen; it chooses the player's kind in placeArmies and
     * which name slot restoreNames overwrites.
     */
    public int difficulty = 1;

    public int spareWord = 0;
    public int tmpCount = 0;

    /**
     * Gold still to be paid to the player during the month banner, one unit per tick.
     */
    public static int pendingIncome = 0;
    /**
     * Month index and year the banner rolls to; paintHud copies them into month and year once the
     * roll finishes.
     */
    public static int nextMonth = 0;
    public static int nextYear = 0;
    /**
     * Counts consecutive ticks with unchanged key bits, for the hold acceleration in
     * updateTransfer and updateShop.
     */
    public static int holdCount = 0;

    /**
     * Key bits as they were at the end of the previous handler call; compared with keys to detect
     * a held key, and read by stepBattle after handleSelect has already cleared keys.
     */
    public static int lastKeys = 0;

    // troops bought in the shop, per troop type
    public static int[] bought = null;

    /**
     * Pixel offset for scrolling text: drawScroll and paintHud advance it during paint, and on
     * help pages it ranges from 16 down to a negative limit set by the page length.
     */
    public static int scrollPos = 0;
    /**
     * Set when a scroll or the month banner has finished; the update code uses it to move on
     * without a key press.
     */
    public static boolean textDone = false;
    /**
     * Counts through an AI round: values 1 to 5 give each AI side its turn and 6 hands over to
     * aiTurn.
     */
    public static int stepTimer = 0;

    /**
     * Ticks since the last step of a battle the player is not part of; such battles advance every
     * fourth tick.
     */
    public static int aiBattleTicks = 0;
    /**
     * Toggled every sixth paint of the map; drives the flashing of a node under AI attack.
     */
    public static int blinkTimer = 0;
    public static boolean blinkOn = false;

    /**
     * Set to 1 when the map is opened from the campaign menu; fire while viewing then returns to
     * the menu.
     */
    public static int pendingScreen = 0;
    /**
     * Node under the map cursor; it also names the target of the next attack, siege or battle.
     */
    public static int cursorNode = 0;
    /**
     * Set by aiChallenge so that the next month banner opens the tournament (subState 2) instead
     * of the HUD page.
     */
    public static boolean challengePending = false;
    /**
     * Set once an AI raid has been repelled; endTurn then never starts another AI raid.
     */
    public static boolean ladyRescued = false;
    public static boolean raidPending = false;
    /**
     * Set by the brigands event; endTurn halves the next income once and clears it.
     */
    public static boolean halvePending = false;
    /**
     * AI side named on the invasion event page.
     */
    public static int eventSide = 0;

    /**
     * Static copies of the canvas width and its half.
     */
    public static int screenWidth = 0;
    public static int halfWidth = 0;

    private int pendingCount = 0;
    private int waitLimit = 5;

    /**
     * Toggled every other tick by updateCursor; paintMap draws the cursor node in white while it
     * is set.
     */
    public boolean cursorBlink = false;
    /**
     * Toggled every 13 ticks during the raid target choice; paintMap then draws castle icons from
     * the row 6 pixels lower in the sheet.
     */
    public boolean flashOn = false;

    public int blinkCounter = 0;
    public int flashCounter = 0;

    /**
     * Indexed by owner 0 to 5, so each side's land is filled with its own entry; neutral nodes
     * (owner -1) are not filled.
     */
    public static final int[] colorTable = {8454143, 65280, 255, 16711935, 16711680, 16776960};

    /**
     * Offset added to every map coordinate; initialize sets both to 0.
     */
    public int mapX;
    public int mapY;

    /**
     * Default high-score table in descending order; loadSettings overwrites both arrays, and the
     * default names have three characters, the width of a name in the settings record.
     */
    public static String[] nameTable = {"nas", "kev", "dan", "lan", "jas"};
    public static int[] scoreTable = {100, 50, 25, 10, 5};

    /**
     * Campaign score: +50 per won and -25 (not below 0) per lost player battle, +10 per catapult
     * hit, +20 per joust hit and +1 per raid strike; it is saved with the game.
     */
    public int score = 0;

    /**
     * Name-entry form, built once in initialize and shown by showForm when a score makes the
     * table; its field accepts three characters.
     */
    public Form form = null;
    public TextField nameField = null;

    public SoundPlayer sound;
    /**
     * True while the transfer page shows the "return the army?" yes/no prompt.
     */
    public boolean confirming = false;
    /**
     * Share of a side's pooled troops, in 256ths, that redistribute keeps in the army, indexed by
     * the number of owned nodes minus one and capped at index 7: one node keeps 128/256, two keep
     * 120/256, eight or more keep 64/256.
     */
    public int[] shareRatio = {128, 120, 112, 104, 96, 88, 80, 72, 64};

    /**
     * Help page chosen on the help menu; indexes helpPages.
     */
    public static int selectedIdx = 0;
    public static int spareIdx = 0;

    // --- per-side state tables ---
    public int[] kindTable = null;       // character kind of each side
    public int[] homeNode = null;        // home castle node of each side
    public int[] sideClass = null;       // class value of each side, used in battle
    public int[] gold = null;
    public int[][] armies = null;        // troops carried by each side's army, per troop type

    public int[] pos = null;             // node each side's army stands on
    public int[] actions = null;         // moves left this turn

    public static final int[][] tacticMultipliers = {{2, 2, 1, 4}, {6, 2, 6, 2}, {4, 2, 10, 2}, {2, 4, 2, 10}};
    public static int friarBonus = 0;
    /**
     * Troop counts per battle slot and troop type; slot 0 is the attacker and slot 1 the defender,
     * whatever their side numbers.
     */
    public static int[][] battleStats = null;
    /**
     * Defender multiplier: computeBattle multiplies each defender score by its square, so 1 leaves
     * it unchanged and 4 makes it 16 times stronger.
     */
    public static int luck = 0;
    /**
     * Score of each tactic and troop type per slot, filled by computeBattle and read by fightRound
     * and retreatVolley.
     */
    public static int[][][] battleCoeff = null;
    /**
     * Tactics 1 to 3 of an AI slot ordered from highest to lowest total score, for drawTactic.
     */
    public static int[][] rankOrder = null;
    /**
     * Side number in each battle slot; slot 1 holds -1 when the node is neutral.
     */
    public static int[] battleSide = null;
    /**
     * Class of each slot for drawTactic; a neutral defender counts as class 1.
     */
    public static int[] battleType = null;
    /**
     * Total troops per slot, summed by computeBattle.
     */
    public static int[] battleSum = null;
    /**
     * Tactic chosen by each slot, 1 to 3, or 0 to retreat; the player's comes from the order row
     * selected in the battle menu.
     */
    public static int[] battleMove = null;
    /**
     * 0 intro, 1 orders and rounds, 2 retreat countdown, 3 result, 4 bonus banner, 5 undefended
     * node.
     */
    public static int battlePhase = 0;
    public static int battleNode = 0;
    /**
     * 0 while fighting, 1 when the attacker won, 2 when the defender won.
     */
    public static int battleResult = 0;
    /**
     * Ticks in the current battle phase; compared against phaseLimit or against 4.
     */
    public static int phaseTimer = 0;
    /**
     * Set when a battle gives the player's home node to the attacker; the campaign then ends on
     * subState 18.
     */
    public static boolean homeLost = false;
    /**
     * True when the player is one of the two sides; such battles wait for keys and show the troop
     * table, the others run by themselves and show the map.
     */
    public static boolean inBattle = false;
    /**
     * Losses per slot and troop type in the last round; paintBattle adds a shrinking part of them
     * back so the shown counts fall gradually.
     */
    public static int[][] battleDelta = null;
    /**
     * Ticks between rounds in player battles and the length of the loss countdown; derived from
     * the army sizes in stepBattle.
     */
    public static int phaseLimit = 0;
    /**
     * Set by retreatVolley; afterwards paintBattle shows a retreat message instead of the order
     * row.
     */
    public static boolean retreated = false;

    /**
     * {x, y, width, height} rectangles inside catBall that paintCatapult uses as clip windows.
     */
    public static final int[][] catapultRects = {{0, 0, 10, 20}, {11, 0, 5, 5}, {17, 0, 5, 4}, {23, 1, 3, 3}};
    public static final int[][] cursorPoints = {{100, 118}, {121, 114}, {119, 119}, {22, 108}, {31, 104}, {35, 110}};

    /**
     * A random value from -2 to 2, redrawn before each shot.
     */
    public static int rnd = 0;
    /**
     * Number of on-target catapult shots; the following battle takes luck 4 - streak / 2 from it.
     */
    public static int streak = 0;
    /**
     * Result of the last shot from its power: -1 below 5, 0 from 5 to 10, 1 above 10; only 0
     * counts as a hit.
     */
    public static int outcome = 0;
    /**
     * Shots left in the siege, starting at 6.
     */
    public static int rounds = 0;
    /**
     * Siege page: 0 intro, 2 drawing, 3 flight, 4 pause, 5 verdict, 6 final result, 7 damage page
     * for an AI siege.
     */
    public static byte minigameState = 0;

    public static Image catBg = null;
    public static Image catBall = null;

    /**
     * Set on the first tick fire is seen, so power only grows on later ticks and the release
     * starts the shot.
     */
    public static boolean shootDone = false;
    /**
     * Catapult power from 0 to 15, one step per tick while fire is held.
     */
    public static int drawPower = 0;
    /**
     * Y of the ball in flight; starts at 37, moves to arrowTarget and then back the other way to a
     * second target.
     */
    public static int arrowY = 0;
    /**
     * Ticks of the pause between a landing and the verdict page.
     */
    public static int waitTicks = 0;

    public int spareFlag = 0;
    /**
     * Current y limit of the ball's flight; set once for the outward leg and again for the return.
     */
    public int arrowTarget = 1;
    /**
     * True while the ball moves toward the first target, false on the return.
     */
    public boolean arrowFlag = false;

    /**
     * {x, y, width, height} frames in joustGfx; pairs 0-1, 2-3, 4-5 and 6-7 alternate while the
     * knight approaches.
     */
    public static final int[][] frames = {{0, 0, 11, 26}, {11, 0, 11, 26}, {22, 0, 13, 30}, {35, 0, 12, 29}, {48, 0, 12, 33}, {62, 0, 12, 30}, {75, 0, 14, 35}, {89, 0, 15, 34}};
    /**
     * {x, y, frame pair} steps of the approaching knight; the third value is the first frame of a
     * pair in frames.
     */
    public static final int[][] trail = {{40, 24, 0}, {37, 28, 0}, {36, 30, 0}, {35, 31, 0}, {33, 28, 2}, {32, 31, 2}, {29, 33, 2}, {28, 35, 2}, {26, 36, 4}, {25, 38, 4}, {23, 40, 4}, {22, 41, 4}, {20, 41, 6}, {19, 44, 6}, {18, 47, 6}, {17, 51, 6}};

    /**
     * Current step in trail, ticks since the last step, and ticks since the last bob of scrollY.
     */
    public int trailIdx;
    public int trailTimer;
    public int trailStep;
    /**
     * Vertical bob of the joust scene, moving 2 pixels every 11 ticks and turning at 0 and 4.
     */
    public int scrollY = 0;

    /**
     * Direction of the bob: true while scrollY moves toward 0.
     */
    public boolean scrollDir = true;
    public boolean hit = false;

    /**
     * 0 or 1, added to the trail frame pair; flips every six ticks.
     */
    public int frameSel;
    public int frameTimer;

    public static final int[] dirX = {0, 1, 0, -1};
    public static final int[] offsetPair = {46, 14};

    /**
     * Tournament page: 0 intro, 10 challenge notice, 1 opponent list, 2 rescue or fight, 3 node
     * choice on the map, 7 stakes, 4 joust, 8 hit test, 9 win, 6 loss, 5 champion.
     */
    public static int menuState = 0;
    /**
     * Drift of the lance aim, kept within -10 to 10 and pulled back toward 0 when no key is held.
     */
    public static int tiltX = 0;
    public static int tiltY = 0;
    /**
     * Lance aim offset; kept within -14 to 14 and tested by hitTest.
     */
    public static int aimX = 0;
    public static int aimY = 0;

    /**
     * Names and side numbers of the AI sides still available in this tournament, built by
     * nextRound; the first opponentCount entries are valid.
     */
    public static String[] opponentNames = null;
    public static int[] opponentSides = null;
    public static int opponentCount = 0;

    /**
     * Side jousted against in the current round.
     */
    public static int opponent = 0;
    /**
     * Sides already met in the current tournament; index 0 is set for the player at the start.
     */
    public static boolean[] jousted = null;
    /**
     * True for a plain fight, false for a rescue where nodes change hands.
     */
    public static boolean fightMode = false;
    /**
     * Rescue stakes: targetNode is the opponent's node the player wins, bestNode the player's most
     * valuable non-home node the opponent wins on a miss.
     */
    public static int bestNode = 0;
    public static int targetNode = 0;

    public static int[] unitHp = null;
    public static String[] unitNames = null;
    /**
     * AI side that issued the challenge shown on page 10.
     */
    public static int challenger = 0;
    /**
     * Joust wins in the current tournament; after the third the champion page follows.
     */
    public static int battlesWon = 0;

    public static int sx;
    public static int sy;

    public static int sumA;
    public static int counterA;
    public static boolean flagB;
    public static int counterD;
    public static int counterB;

    public Image joustBg = null;
    public Image joustGfx = null;

    /**
     * {x, y, width, height} sprites in raidGfx: 0 and 1 the player walking, 2 striking, 3
     * guarding, 4 and 5 the guard walking, 6 and 7 the guard's two fighting poses, 8 the beaten
     * guard.
     */
    public static final int[][] spriteRects = {{0, 0, 21, 22}, {21, 0, 21, 22}, {42, 0, 28, 22}, {71, 0, 18, 22}, {0, 22, 19, 22}, {19, 22, 24, 22}, {44, 22, 24, 22}, {68, 22, 14, 22}, {0, 44, 32, 4}};
    /**
     * Offsets from the drawing position to each sprite's top-left, matched by index with
     * spriteRects.
     */
    public static final int[][] spriteOffsets = {{0, 0}, {0, 0}, {-1, 0}, {-2, 0}, {0, 0}, {-4, 0}, {-5, 0}, {7, 0}, {-5, 17}};

    /**
     * Raid page: 7 kidnap prompt, 0 castle choice on the map, 1 approach text, 2 duel, 3 player
     * beaten, 4 guard beaten, 6 rescue succeeded.
     */
    public static int phaseKind = 0;
    public Image raidGfx = null;
    public Image raidBg = null;

    /**
     * Side whose castle is raided, or the raiding side in an AI raid; it pays or gains the gold at
     * the end.
     */
    public static int raidSide = 0;
    /**
     * Gold moved at the end of a raid, shown on the result page.
     */
    public static int goldGain = 0;
    public static int spareMark = 0;
    /**
     * Set when the chosen raid node belongs to the player, to pick the message on subState 45.
     */
    public static boolean ownCastle = false;

    /**
     * Player position in the raid duel.
     */
    public int ptX;
    public int ptY;
    /**
     * Player action: 0 idle or walking, 1 striking after fire, 2 guarding after down.
     */
    public int ptState;
    /**
     * Walking frame 0 or 1 of the player.
     */
    public int ptFrame;
    /**
     * Player health in the duel, 50 or 80 at the start; losing all of it ends the raid with the
     * player's gold taken.
     */
    public int meter;
    /**
     * Guard position in the duel.
     */
    public int xPos;
    public int yPos;
    /**
     * Guard pose: 0 walking, 1 hitting, 2 blocking, 3 beaten.
     */
    public int pose;
    public int poseFlip;
    /**
     * Guard health, starting at 80; its bar is drawn at half this width.
     */
    public int barWidth;
    /**
     * tickCount makes the duel step every fourth tick; phaseCount counts advanceRaid calls,
     * starting from -1.
     */
    public int tickCount;
    public int phaseCount;
    /**
     * Steps a player strike or guard lasts, and steps a guard pose is held.
     */
    public int holdTicks;
    public int holdTimer;
    /**
     * Steps since the player's last strike or guard ended.
     */
    public int pressCount;

    /**
     * Name shown on the kidnap and rescue pages, one of four picked at random.
     */
    public static String ladyName = null;
    /**
     * Home node and side of an AI raid's target; both -1 for a player raid.
     */
    public static int raidTargetHome = 0;
    public static int raidTarget = 0;

    /**
     * Owner of each node: -1 neutral, 0 the player, 1 to 5 the AI sides.
     */
    public static int[] owner = null;
    /**
     * Troops stationed on each node per troop type, kept apart from the armies.
     */
    public static int[][] garrison = null;
    /**
     * Castle on each node; attacking one without type-3 troops is refused, and with them a siege
     * starts.
     */
    public static boolean[] hasCastle = null;

    /**
     * Turns left before another tournament can be held or challenged; set to 2 when one starts.
     */
    public static int turnDelay = 0;
    public static int spareSeq = 0;

    /**
     * Campaign date; month indexes monthNames.
     */
    public static int year = 0;
    public static int month = 0;
    /**
     * Friar blessings left; each visit uses one, a won tournament fight adds one up to 5, a lost
     * one removes one.
     */
    public static int friarFavour = 0;
    /**
     * True once the friar was visited this turn; it enables the attack bonus and the stronger raid
     * start, and endTurn clears it.
     */
    public static boolean friarSeen = false;

    /**
     * Per side, set when the side's army was pulled into a defence; endTurn clears all of them.
     */
    public boolean[] doneFlags = null;
    /**
     * Per side, whether the player may walk through its land; resetGame sets it for sides 1 and 2.
     */
    public boolean[] offersPassage = null;

    /**
     * Top-left of each node's castle icon on the map, indexed by node 0 to 17.
     */
    public static final int[][] nodePositions = {
        {23, 54}, {42, 50}, {58, 48}, {79, 50},
        {27, 38}, {39, 33}, {44, 39}, {61, 39}, {76, 40},
        {28, 23}, {52, 29}, {70, 31}, {86, 31},
        {42, 15}, {56, 20}, {69, 19},
        {40, 3}, {58, 4}
    };

    /**
     * Each node's region as triples {x, y, width}; every triple is one span one pixel high, filled
     * in the owner's colour and in white for the cursor.
     */
    public static final int[][] nodeShapes = {
        {21,51,8,16,53,13,16,55,17,13,57,25,9,59,20,7,61,20,2,63,9,25,63,2},
        {38,45,4,48,45,5,37,47,18,35,49,18,30,51,23,32,53,21,37,55,13,39,57,11,41,59,1,46,59,1},
        {54,44,6,57,46,10,56,48,18,54,50,22,54,52,11,54,54,8,51,56,11},
        {75,47,6,86,47,1,77,49,16,77,51,15,66,53,20,63,55,21},
        {24,31,3,21,33,16,15,35,22,9,37,26,9,39,28,9,41,31,20,43,17,28,45,8},
        {37,25,6,38,27,8,38,29,7,35,31,10,38,33,5,38,35,6,36,37,7,38,39,4},
        {44,33,6,46,35,4,46,37,6,43,39,8,41,41,10,42,43,6,43,45,3},
        {59,34,7,59,36,7,55,38,11,52,40,15,53,42,3,59,42,9,61,44,6},
        {71,39,19,71,41,16,69,43,17,68,45,9,81,45,5},
        {25,19,9,21,21,17,18,23,19,23,25,13,23,27,14,28,29,9,29,31,5},
        {47,22,5,44,24,7,47,26,6,62,26,2,47,28,17,46,30,18,50,32,8,51,34,7,53,36,2},
        {65,29,11,65,31,13,67,33,11,67,35,13,67,37,6,76,37,3,68,39,2},
        {81,24,8,78,26,15,77,28,17,79,30,16,79,32,15,82,34,12,81,36,11},
        {45,11,4,36,13,14,38,15,12,39,17,10,39,19,10,39,21,7},
        {52,16,1,50,18,14,53,20,12,53,22,11,52,24,12,54,26,2},
        {67,13,5,64,15,10,65,17,11,66,19,11,66,21,11,65,23,11,65,25,13,68,27,6},
        {30,1,17,31,3,16,36,5,15,37,7,15,35,9,9,49,9,3,35,11,2},
        {49,0,17,48,2,21,52,4,18,53,6,19,53,8,19,53,10,20,51,12,15,73,12,1,51,14,3}
    };

    /**
     * Top-left of the player's army marker when it stands on each node.
     */
    public static final int[][] nodeMarks = {
        {24, 54}, {43, 50}, {62, 47}, {80, 49},
        {25, 38}, {37, 33}, {44, 38}, {60, 40}, {77, 40},
        {27, 23}, {51, 29}, {69, 30}, {85, 32},
        {40, 15}, {57, 18}, {68, 19},
        {37, 6}, {58, 4}
    };

    /**
     * Fixed home-castle icon positions {x, y, icon column}; the third value picks a 7-pixel column
     * in genGfx.
     */
    public static final int[][] tickMarks = {
        {55, 19, 0}, {84, 27, 0}, {18, 55, 0},
        {38, 26, 1}, {59, 36, 1},
        {38, 1, 2}
    };

    /**
     * Map cursor moves per node in the order up, right, down, left; for example pressing right on
     * node 0 moves the cursor to node 1.
     */
    public static final byte[][] moveTable = {
        {4, 1, 16, 3}, {6, 2, 16, 0}, {7, 3, 17, 1}, {8, 0, 17, 2},
        {9, 6, 0, 8}, {13, 10, 6, 9}, {5, 7, 1, 4}, {10, 8, 2, 6},
        {11, 4, 3, 7}, {13, 5, 4, 12}, {14, 11, 7, 5}, {15, 12, 8, 10},
        {15, 9, 8, 11}, {16, 14, 5, 15}, {17, 15, 10, 13}, {17, 13, 11, 14},
        {1, 17, 13, 17}, {2, 16, 14, 16}
    };

    /**
     * Up to eight neighbours per node, -1 for an empty slot; used for the move check and for AI
     * attack targets.
     */
    public static final byte[][] adjacency = {
        {-1, -1, 1, -1, -1, -1, -1, -1},
        {6, 7, 2, -1, -1, -1, 0, -1},
        {7, 8, 3, -1, -1, -1, 1, -1},
        {8, -1, -1, -1, -1, -1, 2, -1},
        {9, 5, 6, -1, -1, -1, -1, -1},
        {13, -1, 10, 6, -1, 4, -1, 9},
        {-1, 10, 7, -1, 1, -1, 4, 5},
        {10, 11, 8, -1, 2, 1, 6, -1},
        {11, 12, -1, -1, 3, 2, 7, -1},
        {-1, 13, -1, 5, 4, -1, -1, -1},
        {14, 15, 11, -1, 7, 6, 5, 13},
        {15, -1, 12, -1, 8, 7, 10, -1},
        {-1, -1, -1, -1, -1, 8, 11, 15},
        {16, 17, 14, 10, 5, 9, -1, -1},
        {17, -1, 15, -1, 10, -1, 13, -1},
        {-1, -1, -1, 12, 11, 10, 14, 17},
        {-1, -1, 17, -1, 13, -1, -1, -1},
        {-1, -1, -1, 15, 14, 13, 16, -1}
    };

    /**
     * Gold each node yields per turn; the same sum is shown as land in the HUD.
     */
    public static final byte[] nodeValues = {8, 4, 3, 7, 1, 3, 7, 8, 6, 2, 2, 5, 6, 4, 2, 3, 3, 2};
    /**
     * Type-0 troops placed on each neutral node by resetGame and after a double retreat.
     */
    public static final byte[] neutralGarrison = {0, 2, 2, 4, 1, 0, 4, 0, 3, 1, 1, 3, 0, 2, 0, 2, 0, 1};
    /**
     * Home nodes: row 0 for sides 0 to 2, row 1 for sides 3 to 5.
     */
    public static final byte[][] homeChoices = {{5, 14, 16}, {0, 12, 7}};
    public static final byte[] upgradeCosts = {3, 5, 8};
    /**
     * Class per kind 0 to 8, copied to sideClass by setupSide and used by drawTactic.
     */
    public static final byte[] kindClasses = {3, 2, 2, 1, 2, 1, 1, 3, 2};
    public static final byte[] rankBonus = {2, 3, 1, 2};
    public static final byte[] moveBonus = {1, 1, 3, 2};
    /**
     * Gold per unit of troop types 0 to 3, and the price of a castle at index 4.
     */
    public static final byte[] itemCosts = {1, 2, 8, 14, 20};

    /**
     * Stores the midlet statically before initialize starts the timer; the menus later use it to
     * change the display and to quit.
     */
    public DotcCanvas(DOTC_2 midlet) {
        DotcCanvas.midlet = midlet;
        initialize();
    }

    // Render only if a repaint was requested by the ticker.
    public void paint(Graphics g) {
        // The canvas lock is also taken by onTick, so drawing and a state update never run at the
        // same time.
        synchronized (this) {
            // A system repaint that arrives with no tick pending draws nothing.
            if (repaintPending) {
                paintScreen(g);
                repaintPending = false;
            }
        }
    }

    /**
     * Game action 0 means the key has no game action, so the number keys are decoded directly.
     */
    public void keyReleased(int code) {
        switch (getGameAction(code)) {
            case 0:
                switch (code) {
                    case Canvas.KEY_NUM2:
                        keys &= ~1;
                        break;
                    case Canvas.KEY_NUM4:
                        keys &= ~2;
                        break;
                    case Canvas.KEY_NUM5:
                        keys &= ~0x10;
                        break;
                    case Canvas.KEY_NUM6:
                        keys &= ~8;
                        break;
                    case Canvas.KEY_NUM8:
                        keys &= ~4;
                        break;
                    default:
                        break;
                }
                break;
            case Canvas.UP:
                keys &= ~1;
                break;
            case Canvas.LEFT:
                keys &= ~2;
                break;
            case Canvas.RIGHT:
                keys &= ~8;
                break;
            case Canvas.DOWN:
                keys &= ~4;
                break;
            case Canvas.FIRE:
                keys &= ~0x10;
                break;
            default:
                break;
        }
        // Whatever was decoded above, releasing any key ends with every bit cleared, so no key
        // counts as held after a release.
        keys = 0;
    }

    // Map a key code onto the bitfield `keys` (1 = up, 2 = left, 4 = down, 8 = right, 0x10 = fire).
    public void keyPressed(int code) {
        boolean handled = false;
        // Game actions are checked first; number keys and the soft key are decoded only when no
        // action matched.
        switch (getGameAction(code)) {
            case Canvas.UP:
                keys |= 0x1;
                handled = true;
                break;
            case Canvas.LEFT:
                keys |= 0x2;
                handled = true;
                break;
            case Canvas.RIGHT:
                keys |= 0x8;
                handled = true;
                break;
            case Canvas.DOWN:
                keys |= 0x4;
                handled = true;
                break;
            case Canvas.FIRE:
                keys |= 0x10;
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            switch (code) {
                // right soft key
                case -7:
                    // Pause is only available from the main menu on, so the splash and loading
                    // screens cannot be paused.
                    if (screenState >= 4) {
                        togglePause();
                    }
                    break;
                case Canvas.KEY_NUM2:
                    keys |= 0x1;
                    break;
                case Canvas.KEY_NUM4:
                    keys |= 0x2;
                    break;
                case Canvas.KEY_NUM5:
                    keys |= 0x10;
                    break;
                case Canvas.KEY_NUM6:
                    keys |= 0x8;
                    break;
                case Canvas.KEY_NUM8:
                    keys |= 0x4;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each call builds a fresh timer and task; see tickTimer.
     */
    private void startTicker() {
        tickTask = new TimerTask() {
            public void run() {
                // While paused the timer keeps firing but nothing updates or repaints.
                if (!paused) {
                    onTick();
                }
            }
        };
        tickTimer = new Timer();
        tickTimer.schedule(tickTask, tickPeriod, tickPeriod);
    }

    /**
     * Runs on the timer thread.
     */
    public void onTick() {
        synchronized (this) {
            // If the last paint has not happened yet the tick is dropped rather than queued, so
            // the game slows down instead of running several updates per frame.
            if (!repaintPending) {
                updateState();
                repaintPending = true;
                repaint();
            }
        }
        // Outside the lock; it only sets the flag, which the splash screens read on their next
        // update.
        if (System.currentTimeMillis() - lastActivity > idleTimeout) {
            idleExpired = true;
        }
    }

    /**
     * Called when the player confirms a name on the high-score form.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == okCommand) {
            // Shows the canvas again before storing, so the high-score screen that saveHighScore
            // selects is what appears.
            midlet.display.setCurrent(this);
            saveHighScore();
            pauseOverlay = false;
        }
    }

    /**
     * Stops the timer and the music when the canvas is hidden.
     */
    public void hideNotify() {
        if (!paused) {
            paused = true;
            pauseOverlay = false;
            tickTimer.cancel();
            sound.stop();
        }
    }

    public void showNotify() {
        // On return the game restarts behind the pause page with keys cleared, so a press made
        // while hidden does not act.
        if (paused) {
            paused = false;
            keys = 0;
            pauseOverlay = true;
            startTicker();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Toggles the pause overlay (pauseOverlay). Pausing stops the theme. Resuming restarts it only
     * outside the campaign screen (5).
     */
    private void togglePause() {
        if (pauseOverlay) {
            pauseOverlay = false;
            if (soundOn == 1 && screenState != 5) {
                sound.playTheme();
            }
        } else {
            pauseOverlay = true;
            sound.stop();
        }
        // Keys are cleared so the press that toggled pause does not also act on the screen
        // underneath.
        keys = 0;
    }

    /**
     * Called once from the constructor: reads the screen size, loads the first splash, builds the
     * name form and starts the ticker on splash screen 0.
     */
    public void initialize() {
        bought = new int[4];
        random = new Random();
        this.width = getWidth();
        this.height = getHeight();
        this.centerX = this.width >> 1;
        this.centerY = this.height >> 1;
        // Static copies for code that reads the size without the instance.
        screenWidth = this.width;
        halfWidth = this.centerX;
        try {
            // A failed load is ignored and leaves logoImg null.
            logoImg = Image.createImage("/gfx/dblogo.png");
        }
        catch (Exception e) {
        }
        keys = 0;
        this.mapX = 0;
        this.mapY = 0;
        this.form = new Form(GameText.statusLabels[16]);
        this.nameField = new TextField(GameText.statusLabels[15], "", 3, TextField.ANY);
        this.form.append(this.nameField);
        this.form.addCommand(this.okCommand);
        // Small proportional font, set at the start of every paint.
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Made before the ticker starts, since hideNotify and the pause overlay use it from the
        // first splash screen on.
        this.sound = new SoundPlayer();
        startTicker();
        this.started = false;
        screenState = 0;
        // Starts the idle window after which splash 0 moves on without a key.
        resetTimer();
    }

    /**
     * Loads everything the main menu needs: map art, all game arrays, stored settings and whether
     * a saved game exists. It runs inside updateState on splash screen 2, so the ticker waits
     * until it returns.
     */
    public void startGame() {
        loadMainImages();
        allocCore();
        allocBattle();
        allocTournament();
        clearTransient();
        clearBg();
        // The first call only checks that the settings record exists; without one the defaults
        // stay.
        if (loadSettings(true)) {
            loadSettings(false);
        }
        // Only probes: the saved game itself is read when the player picks continue.
        this.hasSavedGame = loadGame(true);
        this.loaded = true;
    }

    // Frees the joust, raid and catapult pages and loads the map screen art.
    public void loadMainImages() {
        this.joustBg = null;
        this.raidBg = null;
        this.raidGfx = null;
        catBg = null;
        catBall = null;
        genGfx = null;
        scrollImg = null;
        mapImg = null;
        this.joustGfx = null;
        // Dropping the other images and calling System.gc before decoding lowers the peak memory
        // use.
        System.gc();
        // A failed load leaves the image null; the paint code checks these images for null before
        // drawing.
        try {
            genGfx = Image.createImage("/gfx/gen_gfx.png");
            scrollImg = Image.createImage("/gfx/scroll.png");
            mapImg = Image.createImage("/gfx/map_england.png");
        }
        catch (Exception e) {
        }
    }

    // Frees the map pages, then loads the raid spritesheet and background.
    public void loadRaidImages() {
        // Frees the map images before loading the raid art; loadMainImages brings them back when
        // the raid ends.
        genGfx = null;
        mapImg = null;
        scrollImg = null;
        System.gc();
        try {
            this.raidGfx = Image.createImage("/gfx/raid_gfx.png");
            this.raidBg = Image.createImage("/gfx/raid_bg1.png");
        }
        catch (Exception e) {
        }
    }

    // Frees the map page, then loads the joust background and spritesheet.
    public void loadJoustImages() {
        // Only the map image is dropped; genGfx stays for the map shown while choosing a rescue
        // prize.
        mapImg = null;
        System.gc();
        try {
            this.joustBg = Image.createImage("/gfx/jou_bg1.png");
            this.joustGfx = Image.createImage("/gfx/jou_gfx.png");
        }
        catch (Exception e) {
        }
    }

    /**
     * Frees the general sheet and the map before loading the catapult background and ball sheet;
     * resetMinigame calls it when a siege begins.
     */
    public void loadCatImages() {
        genGfx = null;
        mapImg = null;
        System.gc();
        try {
            catBg = Image.createImage("/gfx/cat_bg.png");
            catBall = Image.createImage("/gfx/cat_armball.png");
        }
        catch (Exception exception) {
        }
    }

    /**
     * Restarts the idle window used by the splash screens.
     */
    private void resetTimer() {
        idleTimeout = 2000;
        idleExpired = false;
        lastActivity = System.currentTimeMillis();
    }

    /**
     * One logic step per tick: the pause page first, then the screen in screenState; campaign
     * screens go through updateAction.
     */
    public void updateState() {
        if (pauseOverlay) {
            // Fire resumes; the theme restarts unless on the campaign screen, where it stays off.
            if ((keys & 0x10) > 0) {
                if (soundOn == 1 && screenState != 5) {
                    sound.playTheme();
                }
                pauseOverlay = false;
                keys = 0;
            }
            return;
        }
        switch (screenState) {
        case 0:
            // Splash 0 gives way to splash 1 after the idle window or on fire, and restarts the
            // window.
            if (idleExpired || (keys & 0x10) > 0) {
                resetTimer();
                screenState = 1;
                keys = 0;
            }
            break;
        case 1:
            if (idleExpired || (keys & 0x10) > 0) {
                this.step = 0;
                resetTimer();
                screenState = 2;
                keys = 0;
                try {
                    // The splash 2 image replaces the first one in logoImg.
                    logoImg = Image.createImage("/gfx/dotcsplash.png");
                }
                catch (Exception exception) {
                }
            }
            break;
        case 2:
            // Two ticks pass first so splash 2 is painted before the blocking startGame call.
            if (step < 2) {
                step++;
            }
            else if (!started) {
                loaded = false;
                started = true;
                startGame();
            }
            // Leaving needs both a finished load and either the idle window or fire.
            if (loaded && (idleExpired || (keys & 0x10) > 0)) {
                screenState = 4;
                menuItems = GameText.mainMenuItems;
                updateMenuBounds();
                keys = 0;
                // The splash image is released and collected once the menu shows.
                logoImg = null;
                System.gc();
                if (soundOn == 1) {
                    sound.playTheme();
                }
            }
            break;
        case 4:
            handleSelect();
            break;
        case 5:
            updateAction();
            break;
        case 6:
            if ((keys & 0x10) > 0) {
                screenState = 4;
                keys = 0;
            }
            // Scroll screens also return by themselves once drawScroll has set textDone.
            if (textDone) {
                screenState = 4;
            }
            break;
        case 7:
            handleSelect();
            break;
        case 8:
            handleSelect();
            break;
        case 9:
            if ((keys & 0x10) > 0) {
                screenState = 4;
                keys = 0;
            }
            if (textDone) {
                screenState = 4;
            }
            break;
        case 10:
            handleSelect();
            break;
        case 11:
            if ((keys & 0x10) > 0) {
                screenState = 4;
                keys = 0;
            }
            break;
        case 12:
            handleSelect();
            break;
        case 13:
            // Up scrolls toward the top limit of 16 and down toward the page end, 2 pixels per
            // tick; up is checked first, so holding both only scrolls up.
            if ((keys & 1) > 0 && scrollPos < 16) {
                scrollPos += 2;
                break;
            }
            // Lower limit example: with 10 lines of 10 pixels the offset may fall to -(100 - 30) =
            // -70.
            if ((keys & 4) > 0 && scrollPos > -(GameText.helpPages[selectedIdx].length * lineHeight - lineHeight * 3)) {
                scrollPos -= 2;
                break;
            }
            if ((keys & 0x10) > 0) {
                screenState = 12;
                keys = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Closes the turn after the AI round: works out the coming income, resets actions, prepares
     * the month banner in subState 26 and may start an AI challenge or raid.
     */
    public void endTurn() {
        // --- end-of-turn upkeep ---
        for (int s = 0; s < 6; s++) {
            this.doneFlags[s] = false;
        }
        pendingIncome = 0;
        for (int n = 0; n < 18; n++) {
            // Income is the total value of the player's nodes; for example owning nodes 0 and 3
            // gives 8 + 7 = 15, or 7 after the brigands halve it.
            if (owner[n] == 0) {
                pendingIncome += nodeValues[n];
            }
        }
        // Halve pending points if the halve flag is set.
        if (halvePending) {
            pendingIncome >>= 1;
            halvePending = false;
        }
        // --- reset per-side action counters to a fixed 3 ---
        for (int s = 0; s < 6; s++) {
            this.actions[s] = 3;
        }
        textDone = false;
        scrollPos = 0;
        // Past the last month the index wraps to 0 and the year advances. month and year
        // themselves only change in paintHud once the banner has scrolled.
        nextMonth = month + 1;
        if (nextMonth >= GameText.monthNames.length) {
            nextMonth = 0;
            nextYear = year + 1;
        } else {
            nextYear = year;
        }
        // subState 26 pays pendingIncome out and rolls the banner before the next page.
        subState = 26;
        keys = 0;
        // The friar can be visited again next turn, and the attack bonus ends.
        friarSeen = false;
        // An AI challenge is possible only once no tournament was held in the last two turns, and
        // then with 1 chance in 10.
        if (turnDelay > 0) {
            turnDelay--;
        } else if (random(10) == 0) {
            aiChallenge();
        }
        // An AI raid needs 1 chance in 20, at least 5 player gold, no pending tournament, and
        // ladyRescued unset.
        if (!challengePending && !ladyRescued && random(20) == 0 && gold[0] >= 5) {
            aiRaid();
        }
    }

    /**
     * Runs after the five AI sides have moved: checks the player's army, checks for victory and
     * rolls a random event, then calls endTurn at once or after the event page is confirmed.
     */
    public void aiTurn() {
        keys = 0;
        // The army stands on a node the player no longer owns; the sent-home page follows and fire
        // moves it home.
        if (owner[this.pos[0]] != 0) {
            subState = 30;
            return;
        }
        // No AI side owns land any more: the victory page.
        if (pickSide(2) == -1) {
            subState = 19;
            return;
        }
        // 1 chance in 10 for an event; random(4) picks halving the next income, 3 type-2 troops
        // for an AI side of kind 4 or more, 3 type-2 troops for the player, or one type-3 troop
        // less for the player.
        if (random(10) == 0) {
            int event = random(4);
            if (event == 0) {
                subState = 35;
                halvePending = true;
            } else if (event == 1) {
                eventSide = pickSide(1);
                if (eventSide > 0) {
                    subState = 36;
                    this.armies[eventSide][2] += 3;
                } else {
                    // With no eligible side the event is dropped and the turn ends at once.
                    endTurn();
                }
            } else if (event == 2) {
                subState = 37;
                this.armies[0][2] += 3;
            } else if (this.armies[0][3] > 0) {
                this.armies[0][3]--;
                subState = 38;
            } else {
                // Likewise when the player has no type-3 troop to lose.
                endTurn();
            }
        } else {
            endTurn();
        }
    }

    /**
     * Returns a random AI side (1 to 5) that owns land, filtered by kind: 2 any kind, 1 kinds 4
     * and up, otherwise kinds below 4; -1 when none qualifies. placeArmies gives sides 1 and 2
     * kinds below 4 and sides 3 to 5 kinds 4 to 8.
     */
    public int pickSide(int kind) {
        int[] candidates = new int[5];
        int count = 0;
        if (kind == 2) {
            for (int e = 1; e < 6; e++) {
                if (countOwned(e) > 0) {
                    candidates[count++] = e;
                }
            }
        }
        else if (kind == 1) {
            for (int e = 1; e < 6; e++) {
                if (countOwned(e) > 0 && this.kindTable[e] >= 4) {
                    candidates[count++] = e;
                }
            }
        }
        else {
            for (int e = 1; e < 6; e++) {
                if (countOwned(e) > 0 && this.kindTable[e] < 4) {
                    candidates[count++] = e;
                }
            }
        }
        if (count <= 0) {
            return -1;
        }
        // Example: with sides 2 and 4 qualifying, count is 2 and random(2) picks either.
        return candidates[random(count)];
    }

    // AI raid: a side of kind >= 4 raids a side of kind < 4.
    public void aiRaid() {
        int attacker = pickSide(1);
        int target = pickSide(0);
        if (attacker != -1 && target != -1) {
            startRaid(target, attacker);
            // The raid screen opens after the next month banner, as subState 3 via raidPending.
            raidPending = true;
        }
    }

    /**
     * An AI side with at least 25 gold and some land pays 20 gold to challenge the player; the
     * tournament opens after the next month banner.
     */
    public void aiChallenge() {
        int count = 0;
        int[] candidates = new int[5];
        for (int i = 1; i < 6; i++) {
            if (gold[i] >= 25 && countOwned(i) > 0) {
                candidates[count++] = i;
            }
        }
        if (count > 0) {
            int picked = candidates[random(count)];
            gold[picked] -= 20;
            showNotice(picked);
            challengePending = true;
            // Blocks another tournament for two turns.
            turnDelay = 2;
        }
    }

    // Enters the catapult screen directly at its result page.
    public void showSiegeDamage(int hits) {
        subState = 20;
        // streak receives the value passed, the siege's hits. paintMinigame uses streak / 2 to
        // pick the result line.
        streak = hits;
        minigameState = 7;
    }

    /**
     * Sets the row range for the current screen and moves the selection to the first row; callers
     * change screenState or subState before calling it.
     */
    public void updateMenuBounds() {
        if (screenState == 4) {
            menuFirst = 0;
            if (hasSavedGame) {
                // The continue row is enabled only when a save exists.
                GameText.mainMenuItems[1][2] = "1";
            }
            else {
                GameText.mainMenuItems[1][2] = "0";
            }
            menuLast = GameText.mainMenuItems.length - 1;
        }
        if (screenState == 12) {
            menuLast = GameText.helpMenuItems.length - 1;
        }
        if (screenState == 10) {
            menuFirst = 0;
            menuLast = GameText.optionsMenuItems.length - 1;
        }
        if (screenState == 5) {
            menuFirst = 0;
            if (subState == 1) {
                menuLast = GameText.campaignMenuItems.length - 1;
            }
            else if (subState == 11) {
                // Transfer page: rows 0 to 3 are troop types and row 4 is done.
                menuLast = 4;
            }
            else if (subState == 12) {
                // Shop: rows 0 to 3 are troop types, 4 the castle and 5 done.
                menuLast = 5;
            }
            else if (subState == 20) {
                menuLast = 6;
            }
        }
        // The selection always restarts at the first row of the range.
        menuSel = menuFirst;
    }

    /**
     * Gives one AI side its upkeep and, unless its army was used in a defence this round, one
     * attack.
     */
    public void aiSideTurn(int side) {
        aiUpkeep(side);
        if (!this.doneFlags[side]) {
            attackFrontier(side);
        }
    }

    /**
     * Campaign logic for one tick, dispatched on subState; the early checks handle message pages
     * that wait for fire, and the else-if chain below runs the interactive pages.
     */
    public void updateAction() {
        // Victory page: back to the main menu, the save no longer counts as available, and a high
        // score may be entered.
        if (subState == 19 && (keys & 0x10) > 0) {
            screenState = 4;
            this.menuItems = GameText.mainMenuItems;
            this.hasSavedGame = false;
            updateMenuBounds();
            checkHighScore();
            keys = 0;
        }
        // Event pages: fire ends the turn.
        if ((subState == 37 || subState == 38 || subState == 35 || subState == 36) && (keys & 0x10) > 0) {
            endTurn();
        }
        // Army sent home: fire moves the army home and starts the AI round again from subState 27.
        if (subState == 30 && (keys & 0x10) > 0) {
            subState = 27;
            syncHome(0);
        }
        // Intro finished: difficulty 0 deals the player kind 2, difficulty 1 kind 3 and difficulty
        // 2 kind 0, and restoreNames then gives that kind the name from entry 10.
        if (subState == 42 && ((keys & 0x10) > 0 || textDone)) {
            if (this.difficulty == 0) {
                placeArmies(2);
            } else if (this.difficulty == 1) {
                placeArmies(3);
            } else {
                placeArmies(0);
            }

            restoreNames();
            cursorNode = this.homeNode[0];
            subState = 43;
            keys = 0;
            this.sound.stop();
            this.score = 0;
        }
        // HUD page: fire opens the campaign menu and autosaves, so each turn start is stored.
        if (subState == 43 && (keys & 0x10) > 0) {
            this.menuItems = GameText.campaignMenuItems;
            subState = 1;
            updateMenuBounds();
            keys = 0;
            saveGame();
        }
        if (subState == 44 && (keys & 0x10) > 0) {
            subState = 1;
            updateMenuBounds();
            keys = 0;
        }
        if (subState == 45 && (keys & 0x10) > 0) {
            subState = 1;
            updateMenuBounds();
            keys = 0;
        }
        // subState 27 starts an AI round; stepTimer restarts from 0.
        if (subState == 27) {
            stepTimer = 0;
            subState = 28;
        } else if (subState == 28) {
            // Ticks 1 to 5 give sides 1 to 5 their turn and tick 6 hands over to aiTurn. A side
            // that starts a battle switches to subState 29; the battle returns to 28 and stepTimer
            // carries on from where it was.
            stepTimer++;
            if (stepTimer == 6) {
                aiTurn();
                return;
            }
            aiSideTurn(stepTimer);
            return;
        }

        if (subState == 26) {
            // One gold per tick, so an income of 15 takes 15 ticks; the banner roll runs in paint
            // at the same time.
            if (pendingIncome > 0) {
                this.gold[0]++;
                pendingIncome--;
            }
            else if (textDone) {
                if (challengePending) {
                    subState = 2;
                    challengePending = false;
                } else if (raidPending) {
                    subState = 3;
                    raidPending = false;
                } else {
                    subState = 43;
                    keys = 0;
                }
            }
        } else if (subState == 1) {
            // Row enable flags: moving the army needs troops in it, rows 3 and 4 need 5 gold, and
            // the friar row works once per turn.
            if (totalStock() == 0) {
                GameText.campaignMenuItems[2][2] = "0";
            } else {
                GameText.campaignMenuItems[2][2] = "1";
            }
            if (this.gold[0] < 5) {
                GameText.campaignMenuItems[3][2] = "0";
                GameText.campaignMenuItems[4][2] = "0";
            } else {
                GameText.campaignMenuItems[3][2] = "1";
                GameText.campaignMenuItems[4][2] = "1";
            }
            if (friarSeen) {
                GameText.campaignMenuItems[6][2] = "0";
            } else {
                GameText.campaignMenuItems[6][2] = "1";
            }
            handleSelect();
        } else if (subState == 9 || subState == 13 || subState == 21) {
            // Map cursor for viewing, moving or placing a castle.
            updateCursor();
        } else if (subState == 11) {
            // Transfer works only on the player's own node; elsewhere the error page waits for
            // fire.
            if (owner[this.pos[0]] == 0) {
                updateTransfer();
            } else if ((keys & 0x10) > 0) {
                subState = 1;
                updateMenuBounds();
                keys = 0;
            }
        } else if (subState == 12) {
            updateShop();
        } else if (subState == 14) {
            selectTarget();
        } else if (subState == 16) {
            handleSelect();
        } else if (subState == 15) {
            // The catapult-needed page returns to the move cursor.
            if ((keys & 0x10) > 0) {
                subState = 13;
                keys = 0;
            }
        } else if (subState == 22 || subState == 24 || subState == 23) {
            if ((keys & 0x10) > 0) {
                subState = 12;
                updateMenuBounds();
                keys = 0;
            }
        } else if (subState == 5 || subState == 29) {
            // Battles without the player step every fourth tick; with the player every tick.
            if (!inBattle) {
                aiBattleTicks++;
                if (aiBattleTicks > 3) {
                    stepBattle();
                    aiBattleTicks = 0;
                }
            } else {
                stepBattle();
            }
        } else if (subState == 7) {
            if ((keys & 0x10) > 0) {
                subState = 1;
                updateMenuBounds();
                keys = 0;
            }
        } else if (subState == 20) {
            updateMinigame();
        } else if (subState == 4 || subState == 32 || subState == 25 || subState == 33 || subState == 34) {
            if ((keys & 0x10) > 0) {
                subState = 1;
                keys = 0;
                updateMenuBounds();
            }
        } else if (subState == 2) {
            updateTournament();
        } else if (subState == 3) {
            updateRaidScreen();
        } else if (subState == 18) {
            if ((keys & 0x10) > 0) {
                screenState = 4;
                this.hasSavedGame = false;
                this.menuItems = GameText.mainMenuItems;
                updateMenuBounds();
                checkHighScore();
                keys = 0;
            }
        } else if (subState == 41 && (keys & 0x10) > 0) {
            subState = 1;
            keys = 0;
            updateMenuBounds();
        }
    }

    /**
     * Acts on the node confirmed in subState 14, which updateCursor only allows when it is home or
     * next to the army. Each step spends one of the player's actions.
     */
    public void selectTarget() {
        spareSeq = 0;
        if (this.actions[0] < 1) {
            // no actions remaining -> turn ends
            cursorNode = this.pos[0];
            subState = 7;
            return;
        }

        int node = cursorNode;
        // A neutral node is fought over through startAttack: a siege if it has a castle, otherwise
        // a battle against its garrison.
        if (owner[node] < 0) {
            // empty node -> move
            this.actions[0]--;
            startAttack();
            return;
        }

        if (owner[node] == 0) {
            // player-owned node
            this.actions[0]--;
            // The army simply moves onto an owned node.
            this.pos[0] = cursorNode;
            // Reaching home ends the move and reopens the menu; elsewhere the cursor stays up for
            // another step.
            if (this.homeNode[0] == cursorNode) {
                subState = 1;
                updateMenuBounds();
                keys = 0;
            } else {
                subState = 13;
            }
            return;
        }

        // enemy node
        if ((owner[node] == 1 && this.offersPassage[1]) || (owner[node] == 2 && this.offersPassage[2])) {
            // Sides 1 and 2 may still let the army through; a yes/no prompt (subState 16) asks
            // whether to pass or attack.
            menuFirst = 0;
            menuLast = 1;
            menuSel = 0;
            subState = 16;
        } else if (owner[node] != 0) {
            if (this.armies[0][3] <= 0 && hasCastle[cursorNode]) {
                // a castle needs catapults
                subState = 15;
            } else {
                // Attacking a side clears its offersPassage entry, so the no-fight prompt no longer
                // appears for that side.
                if (owner[cursorNode] >= 1) {
                    this.offersPassage[owner[cursorNode]] = false;
                }
                startAttack();
            }
        }
    }

    /**
     * Moves troops between the node under the army and the army itself: up and down choose the
     * troop type, left and right move troops, fire on the last row leaves.
     */
    public void updateTransfer() {
        // While the yes/no prompt is up, handleSelect moves the choice and leaves keys set so fire
        // can be read here; the first option sends the army home.
        if (this.confirming) {
            handleSelect();
            if ((keys & 0x10) > 0) {
                if (menuSel == 0) {
                    this.pos[0] = this.homeNode[0];
                }
                this.confirming = false;
                subState = 1;
                updateMenuBounds();
            }
            keys = 0;
            return;
        }

        int amount;
        // A change in key bits restarts the hold count; unchanged bits extend it.
        if (keys != lastKeys) {
            holdCount = 1;
        } else {
            holdCount++;
        }
        // One unit on the first press, a short pause, then accelerating steps.
        if (holdCount > 1 && holdCount < 5) {
            amount = 0;
        } else if (holdCount < 10) {
            // With a steady press: tick 1 moves 1 unit, ticks 2 to 4 none, ticks 5 to 9 one each,
            // ticks 10 to 19 two each and from tick 20 on five each.
            amount = 1;
        } else if (holdCount < 20) {
            amount = 2;
        } else {
            amount = 5;
        }
        // --- up: previous row ---
        if ((keys & 1) > 0) {
            menuSel--;
            if (menuSel < menuFirst) {
                menuSel = menuLast;
            }
            // Up and down clear keys, so each press moves one row; left and right leave them set
            // so a held key keeps moving troops.
            keys = 0;
        }
        // --- down: next row ---
        else if ((keys & 4) > 0) {
            menuSel++;
            if (menuSel > menuLast) {
                menuSel = menuFirst;
            }
            keys = 0;
        }
        // --- right: take troops from the node into the army ---
        else if ((keys & 8) > 0 && menuSel != menuLast) {
            if (garrison[this.pos[0]][menuSel] > 0) {
                // Takes a full step when enough troops are there, otherwise whatever is left; for
                // example 3 troops with a step of 5 all move.
                if (garrison[this.pos[0]][menuSel] >= amount) {
                    this.armies[0][menuSel] += amount;
                    garrison[this.pos[0]][menuSel] -= amount;
                } else {
                    this.armies[0][menuSel] += garrison[this.pos[0]][menuSel];
                    garrison[this.pos[0]][menuSel] = 0;
                }
            }
        }
        // --- left: leave troops from the army at the node ---
        else if ((keys & 2) > 0 && menuSel != menuLast) {
            if (this.armies[0][menuSel] > 0) {
                if (this.armies[0][menuSel] >= amount) {
                    this.armies[0][menuSel] -= amount;
                    garrison[this.pos[0]][menuSel] += amount;
                } else {
                    garrison[this.pos[0]][menuSel] += this.armies[0][menuSel];
                    this.armies[0][menuSel] = 0;
                }
            }
        }
        // --- fire on the last row: done ---
        else if ((keys & 0x10) > 0 && menuSel == menuLast) {
            if (this.armies[0][0] == 0 && this.armies[0][1] == 0 && this.armies[0][2] == 0 && this.armies[0][3] == 0 && this.pos[0] != this.homeNode[0]) {
                // empty army away from home: ask yes/no
                this.confirming = true;
                menuFirst = 0;
                menuLast = 1;
                menuSel = 0;
            } else {
                this.confirming = false;
                subState = 1;
                updateMenuBounds();
            }
            keys = 0;
        }
        // Stored for the next tick's hold check.
        lastKeys = keys;
    }

    public int totalStock() {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += this.armies[0][i];
        }
        return sum;
    }

    /**
     * Same hold acceleration as updateTransfer.
     */
    public void updateShop() {
        if (keys != lastKeys) {
            holdCount = 1;
        } else {
            holdCount++;
        }

        int am;
        // Acceleration on the shared hold counter.
        if (holdCount > 1 && holdCount < 5) {
            am = 0;
        } else if (holdCount < 10) {
            am = 1;
        } else if (holdCount < 20) {
            am = 2;
        } else {
            am = 5;
        }

        if ((keys & 1) > 0) {
            menuSel--;                         // up: wrap above first row
            if (menuSel < menuFirst) {
                menuSel = menuLast;
            }
            keys = 0;
        }
        else if ((keys & 4) > 0) {
            menuSel++;                         // down: wrap below last row
            if (menuSel > menuLast) {
                menuSel = menuFirst;
            }
            keys = 0;
        }
        else if ((keys & 8) > 0 && menuSel != menuLast && menuSel != 4) {
            // right: buy troops of this row
            if (this.gold[0] > 0) {
                // Buys a full step when affordable, otherwise as many units as the gold covers:
                // with 10 gold, a price of 8 and a step of 2, one unit is bought for 8.
                if (this.gold[0] >= itemCosts[menuSel] * am) {
                    this.gold[0] -= itemCosts[menuSel] * am;
                    bought[menuSel] += am;
                } else {
                    int afford = this.gold[0] / itemCosts[menuSel];
                    this.gold[0] -= itemCosts[menuSel] * afford;
                    bought[menuSel] += afford;
                }
            }
        }
        else if ((keys & 2) > 0 && menuSel != menuLast && menuSel != 4) {
            // left: sell troops of this row back
            if (bought[menuSel] > 0) {
                // Selling refunds the full price; only units bought during this visit can be sold,
                // since the counts are cleared when the shop opens.
                if (bought[menuSel] >= am) {
                    bought[menuSel] -= am;
                    this.gold[0] += itemCosts[menuSel] * am;
                } else {
                    this.gold[0] += itemCosts[menuSel] * bought[menuSel];
                    bought[menuSel] = 0;
                }
            }
        }
        else if ((keys & 0x10) > 0 && menuSel == 4) {
            // fire on the build-castle row: affordable?
            if (this.gold[0] >= itemCosts[4]) {
                // The castle is placed on the map in subState 21, with the cursor starting at
                // home; the price is only paid there.
                subState = 21;
                cursorNode = this.homeNode[0];
            } else {
                subState = 22;
            }
            keys = 0;
            updateMenuBounds();
        }
        else if ((keys & 0x10) > 0 && menuSel == menuLast) {
            // fire on the last row: bank the bought troops at home, leave the shop
            subState = 1;
            for (int e = 0; e < 4; e++) {
                // Purchases join the home garrison, not the army.
                garrison[this.homeNode[0]][e] += bought[e];
            }
            keys = 0;
            updateMenuBounds();
        }
        lastKeys = keys;
    }

    /**
     * Moves the map cursor along moveTable and handles fire according to the page: castle building
     * (21), move target (13), raid target (subState 3), rescue prize (subState 2), or a return to
     * the menu when viewing.
     */
    public void updateCursor() {
        // blink the cursor region every other tick
        this.blinkCounter++;
        if (this.blinkCounter > 1) {
            this.blinkCounter = 0;
            this.cursorBlink = !this.cursorBlink;
        }

        if ((keys & 1) > 0) {                       // up
            // -1 would mean no move, though every moveTable entry names a node.
            if (moveTable[cursorNode][0] != -1) {
                cursorNode = moveTable[cursorNode][0];
            }
        } else if ((keys & 4) > 0) {                // down
            if (moveTable[cursorNode][2] != -1) {
                cursorNode = moveTable[cursorNode][2];
            }
        } else if ((keys & 2) > 0) {                // left
            if (moveTable[cursorNode][3] != -1) {
                cursorNode = moveTable[cursorNode][3];
            }
        } else if ((keys & 8) > 0) {                // right
            if (moveTable[cursorNode][1] != -1) {
                cursorNode = moveTable[cursorNode][1];
            }
        } else if ((keys & 0x10) > 0) {             // fire
            if (subState == 21) {
                // castle construction: needs an own node without castle and enough gold
                if (owner[cursorNode] == 0 && !hasCastle[cursorNode]) {
                    if (this.gold[0] >= itemCosts[4]) {
                        hasCastle[cursorNode] = true;
                        subState = 23;
                        this.gold[0] -= itemCosts[4];
                    } else {
                        subState = 22;
                    }
                } else {
                    subState = 24;
                }
            } else if (subState == 13) {
                // move: only onto home or a node next to the army
                boolean adjacent = false;
                // The move is allowed when the army's node is among the cursor node's neighbours;
                // for example with the army on node 1, node 6 is allowed because adjacency[6]
                // lists 1.
                for (int n = 0; n < 8; n++) {
                    if (this.pos[0] == adjacency[cursorNode][n]) {
                        adjacent = true;
                        break;
                    }
                }
                // Home is always a valid target, from anywhere.
                if (this.homeNode[0] == cursorNode) {
                    subState = 14;
                }
                else if (adjacent) {
                    subState = 14;
                }
                else {
                    subState = 44;
                }
            } else if (subState == 3) {
                // raid target select
                if (owner[cursorNode] > 0 && hasCastle[cursorNode]) {
                    // Only a castle held by an AI side can be raided; its owner becomes the raided
                    // side and the approach page follows.
                    raidSide = owner[cursorNode];
                    phaseKind = 1;
                } else {
                    ownCastle = (owner[cursorNode] == 0);
                    subState = 45;
                }
                this.flashOn = false;
            } else if (subState == 2) {
                // rescue target select
                if (owner[cursorNode] == opponent && this.homeNode[opponent] != cursorNode) {
                    // The prize must be one of the opponent's nodes other than its home. The stake
                    // is the player's most valuable node other than home; ties keep the first, and
                    // with no such node bestNode keeps its previous value.
                    targetNode = cursorNode;
                    byte bestVal = 0;
                    for (int k = 0; k < 18; k++) {
                        if (owner[k] == 0 && this.homeNode[0] != k && nodeValues[k] > bestVal) {
                            bestVal = nodeValues[k];
                            bestNode = k;
                        }
                    }
                    // Tournament page 7 shows both nodes before the joust.
                    menuState = 7;
                }
            } else if (pendingScreen == 1) {
                subState = (byte) pendingScreen;
                updateMenuBounds();
            }
        }
        // Every key is consumed each tick, so each press moves the cursor by one node.
        keys = 0;
    }

    /**
     * Shared menu driver: moves menuSel with wrap-around and, on fire, acts for the main menu,
     * options, exit and new-game prompts, help menu and campaign pages 1, 9 and 16. Other screens
     * call it for the selection movement only.
     */
    public void handleSelect() {
        if ((keys & 1) > 0 || (keys & 2) > 0) {
            menuSel--;
            if (menuSel < menuFirst) {
                menuSel = menuLast;
            }
            // On the main menu, options and campaign menu, disabled rows are stepped over; at
            // least one row in the range must be enabled for the loop to stop.
            if ((screenState == 4 || subState == 1 || screenState == 10) && this.menuItems[menuSel][2] == "0") {
                while (this.menuItems[menuSel][2] != "1") {
                    menuSel--;
                    if (menuSel < menuFirst) {
                        menuSel = menuLast;
                    }
                }
            }
        } else if ((keys & 4) > 0 || (keys & 8) > 0) {
            menuSel++;
            if (menuSel > menuLast) {
                menuSel = menuFirst;
            }
            if ((screenState == 4 || subState == 1 || screenState == 10) && this.menuItems[menuSel][2] == "0") {
                while (this.menuItems[menuSel][2] != "1") {
                    menuSel++;
                    if (menuSel > menuLast) {
                        menuSel = menuFirst;
                    }
                }
            }
        } else if ((keys & 0x10) > 0) {
            if (screenState == 4) {
                // New game: with a save present, screen 8 asks first with the selection on the
                // second option, which returns to the menu; otherwise the intro starts.
                if (menuSel == 0) {
                    if (this.hasSavedGame) {
                        menuFirst = 0;
                        menuLast = 1;
                        menuSel = 1;
                        screenState = 8;
                        keys = 0;
                    } else {
                        textDone = false;
                        scrollPos = 0;
                        screenState = 5;
                        subState = 42;
                        keys = 0;
                    }
                    return;
                }
                if (menuSel == 1) {
                    // Continue loads the save and shows the HUD page.
                    loadGame(false);
                    keys = 0;
                    screenState = 5;
                    subState = 43;
                    return;
                }
                if (menuSel == 2) {
                    this.menuItems = GameText.optionsMenuItems;
                    screenState = 10;
                    updateMenuBounds();
                    // The options rows show the current difficulty and sound state as their second
                    // line.
                    GameText.optionsMenuItems[0][1] = GameText.difficultyNames[this.difficulty];
                    GameText.optionsMenuItems[1][1] = GameText.offOnStates[soundOn];
                    keys = 0;
                    return;
                }
                if (menuSel == 3) {
                    screenState = 11;
                    keys = 0;
                    return;
                }
                if (menuSel == 4) {
                    textDone = false;
                    scrollPos = 0;
                    screenState = 6;
                    keys = 0;
                    return;
                }
                if (menuSel == 5) {
                    screenState = 12;
                    this.menuItems = GameText.helpMenuItems;
                    updateMenuBounds();
                    keys = 0;
                    return;
                }
                if (menuSel == 6) {
                    textDone = false;
                    scrollPos = 0;
                    screenState = 9;
                    keys = 0;
                    return;
                }
                if (menuSel == 7) {
                    menuFirst = 0;
                    menuLast = 1;
                    menuSel = 1;
                    screenState = 7;
                    keys = 0;
                    return;
                }
            } else if (screenState == 10) {
                if (menuSel == 0) {
                    // Difficulty cycles 0, 1, 2, 0.
                    this.difficulty++;
                    if (this.difficulty > 2) {
                        this.difficulty = 0;
                    }
                    GameText.optionsMenuItems[0][1] = GameText.difficultyNames[this.difficulty];
                    keys = 0;
                    return;
                }
                if (menuSel == 1) {
                    if (soundOn == 0) {
                        soundOn = 1;
                        this.sound.playTheme();
                    } else {
                        soundOn = 0;
                        this.sound.stop();
                    }
                    GameText.optionsMenuItems[1][1] = GameText.offOnStates[soundOn];
                    keys = 0;
                    return;
                }
                if (menuSel == 2) {
                    this.menuItems = GameText.mainMenuItems;
                    screenState = 4;
                    updateMenuBounds();
                    // Leaving the options writes the settings record.
                    saveSettings();
                    keys = 0;
                    return;
                }
            } else if (screenState == 7) {
                if (menuSel == 0) {
                    // Exit prompt: the first option quits.
                    midlet.quit();
                    return;
                }
                if (menuSel == 1) {
                    this.menuItems = GameText.mainMenuItems;
                    screenState = 4;
                    updateMenuBounds();
                    keys = 0;
                    return;
                }
            } else if (screenState == 8) {
                if (menuSel == 0) {
                    textDone = false;
                    scrollPos = 0;
                    subState = 42;
                    screenState = 5;
                    keys = 0;
                    return;
                }
                if (menuSel == 1) {
                    this.menuItems = GameText.mainMenuItems;
                    screenState = 4;
                    updateMenuBounds();
                    keys = 0;
                    return;
                }
            } else if (screenState == 12) {
                if ((keys & 0x10) > 0) {
                    // Help row 9 is the way back; any other row opens that help page from its top.
                    if (menuSel == 9) {
                        screenState = 4;
                        this.menuItems = GameText.mainMenuItems;
                        updateMenuBounds();
                    } else {
                        spareIdx = 0;
                        selectedIdx = menuSel;
                        scrollPos = 0;
                        screenState = 13;
                    }
                    keys = 0;
                    return;
                }
            } else if (screenState == 5) {
                if (subState == 1) {
                    // Campaign menu rows: 0 shop, 1 transfer, 2 move, 3 tournament, 4 raid, 5 view
                    // map, 6 friar, 7 end turn, 8 main menu.
                    if (menuSel == 0) {
                        // Purchase counts start from zero on each visit.
                        for (int i = 0; i < 4; i++) {
                            bought[i] = 0;
                        }
                        subState = 12;
                        updateMenuBounds();
                    } else if (menuSel == 1) {
                        subState = 11;
                        updateMenuBounds();
                    } else if (menuSel == 2) {
                        subState = 13;
                        // pendingScreen lets fire while viewing return to the menu; moving has its
                        // own branch in updateCursor.
                        pendingScreen = 1;
                        cursorNode = this.pos[0];
                        this.flashOn = false;
                    } else if (menuSel == 3) {
                        // A tournament costs 5 gold and is refused for two turns after the last
                        // one.
                        if (this.gold[0] < 5) {
                            subState = 34;
                        } else if (turnDelay > 0) {
                            subState = 4;
                        } else {
                            this.gold[0] -= 5;
                            subState = 2;
                            turnDelay = 2;
                            showNotice(0);
                        }
                    } else if (menuSel == 4) {
                        // A player raid needs at least 5 gold; the castle is then chosen on the
                        // map.
                        if (this.gold[0] >= 5) {
                            subState = 3;
                            startRaid(-1, -1);
                        } else {
                            subState = 41;
                        }
                    } else if (menuSel == 5) {
                        cursorNode = this.pos[0];
                        subState = 9;
                        pendingScreen = 1;
                        this.flashOn = false;
                    } else if (menuSel == 6) {
                        // One visit per turn; a visit uses a blessing and sets friarSeen, which
                        // boosts attacks and the raid start.
                        if (friarSeen) {
                            subState = 33;
                        } else if (friarFavour > 0) {
                            friarFavour--;
                            friarSeen = true;
                            subState = 25;
                        } else {
                            subState = 32;
                        }
                    } else if (menuSel == 7) {
                        // End turn: the AI round runs first and aiTurn then calls endTurn.
                        subState = 27;
                    } else if (menuSel == 8) {
                        screenState = 4;
                        this.menuItems = GameText.mainMenuItems;
                        updateMenuBounds();
                        keys = 0;
                        // The theme resumes when leaving the campaign.
                        if (soundOn == 1) {
                            this.sound.playTheme();
                        }
                    }
                } else if (subState == 9) {
                    subState = 1;
                    updateMenuBounds();
                    keys = 0;
                } else if (subState == 16) {
                    // Passing through costs an action and moves the army onto the node.
                    if (menuSel == 0) {
                        this.actions[0]--;
                        this.pos[0] = cursorNode;
                        subState = 13;
                    } else if (this.armies[0][3] <= 0 && hasCastle[cursorNode]) {
                        subState = 15;
                    } else {
                        // No attacks, which ends the side's offer of passage.
                        this.offersPassage[owner[cursorNode]] = false;
                        startAttack();
                    }
                }
            }
        }
        // The keys of this call are remembered; stepBattle reads them from here after the clear
        // below.
        lastKeys = keys;
        // Keys survive on the tournament and raid pages and in the transfer prompt, where the
        // caller still reads the fire press after this call.
        if (subState != 2 && subState != 3 && (!this.confirming || subState != 11)) {
            keys = 0;
        }
    }

    /**
     * Castle nodes start the catapult siege, whose result sets the defender's luck; other nodes
     * start a battle at once with luck 1.
     */
    public void startAttack() {
        if (hasCastle[cursorNode]) {
            subState = 20;
            resetMinigame();
            updateMenuBounds();
        } else {
            startBattle(cursorNode, 0, 1);
            subState = 5;
        }
    }

    public void clipScreen(Graphics g) {
        g.setClip(0, 0, width, height);
    }

    /**
     * Draws the current screen; the state was already advanced by updateState in the same tick.
     */
    public void paintScreen(Graphics g) {
        g.setFont(font);
        // --- pause overlay ---
        if (pauseOverlay) {
            paintBackground(g, 0);
            g.setColor(9718057);
            // Anchor 17 is HCENTER|TOP and 24 is RIGHT|TOP.
            g.drawString(GameText.statusLabels[17], centerX, centerY - lineHeight, 17);
            g.drawString(GameText.statusLabels[18], width - 10, height - lineHeight * 2, 24);
            return;
        }

        if (screenState == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            // Splash 0 shows part of logoImg through a clip window offset by 12 and 10 pixels.
            g.setClip(12, 10, width, height);
            g.drawImage(logoImg, 12, -29, 20);
            return;
        }

        if (screenState == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.setClip(0, 10, width, 38);
            g.drawImage(logoImg, 0, 10, 20);
            return;
        }

        if (screenState == 2) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (logoImg != null) {
                // Anchor 3 centres the image on both axes.
                g.drawImage(logoImg, centerX, centerY, 3);
            }
            return;
        }

        if (screenState == 4) {
            paintBackground(g, 0);
            paintMenu(g);
            return;
        }

        if (screenState == 10) {
            paintBackground(g, 0);
            paintOptions(g);
            return;
        }

        if (screenState == 11) {
            paintBackground(g, 0);
            paintHighScores(g);
            return;
        }

        if (screenState == 6) {
            paintBackground(g, 0);
            drawScroll(g, GameText.creditsCopyrightText);
            return;
        }

        if (screenState == 9) {
            paintBackground(g, 0);
            drawScroll(g, GameText.creditsText);
            return;
        }

        if (screenState == 7) {
            paintBackground(g, 0);
            g.setColor(9718057);
            g.drawString(GameText.exitPromptText[0], centerX, centerY - lineHeight * 2, 17);
            g.drawString(GameText.exitPromptText[3], centerX, centerY - lineHeight * 1, 17);
            drawSelected(g, GameText.yesNoOptions, centerY);
            return;
        }

        if (screenState == 8) {
            paintBackground(g, 0);
            g.setColor(9718057);
            this.drawY = 10;
            g.drawString(GameText.exitPromptText[1], centerX, this.drawY, 17);
            g.drawString(GameText.exitPromptText[2], centerX, this.drawY + lineHeight, 17);
            g.drawString(GameText.exitPromptText[3], centerX, this.drawY + lineHeight * 2, 17);
            drawSelected(g, GameText.yesNoOptions, this.drawY + lineHeight * 3);
            return;
        }

        if (screenState == 12) {
            paintBackground(g, 0);
            paintMenu(g);
            return;
        }

        if (screenState == 13) {
            paintBackground(g, 0);
            g.setColor(16777215);
            g.setClip(0, 10, width, height - 20);
            drawLines(g, GameText.helpPages[selectedIdx], 11 + scrollPos, 9718057, lineHeight);
            return;
        }

        if (screenState == 5) {
            // Map pages: viewing, moving, out of actions, passage prompt, catapult needed, castle
            // placement and castle built.
            if (subState == 9 || subState == 13 || subState == 7 || subState == 16 || subState == 15 || subState == 21 || subState == 23) {
                paintMap(g);
                return;
            }

            if (subState == 20) {
                paintMinigame(g);
                return;
            }

            if (subState == 3) {
                paintRaidPage(g);
                return;
            }

            if (subState == 5 || subState == 29) {
                paintBattle(g);
                return;
            }

            if (subState == 42) {
                paintBackground(g, 0);
                drawScroll(g, GameText.introText);
                return;
            }

            // subState 28, the AI round, paints nothing here.
            if (subState != 28) {
                paintBackground(g, 0);
            }
            // Top line for the full-page texts.
            int y = 9;

            if (subState == 19) {
                drawLines(g, GameText.victoryText, y, 9718057, lineHeight);
            } else if (subState == 4) {
                drawLines(g, GameText.tournamentTooSoonText, y, 9718057, lineHeight);
            } else if (subState == 43 || subState == 26) {
                paintHud(g);
            } else if (subState == 1) {
                paintMenu(g);
            } else if (subState == 34) {
                drawLines(g, GameText.tournamentCostText, centerY - lineHeight * 3, 9718057, lineHeight);
            } else if (subState == 11) {
                paintTransfer(g);
            } else if (subState == 12) {
                paintShop(g);
            } else if (subState == 2) {
                paintTournament(g);
            } else if (subState == 18) {
                clipScreen(g);
                drawLines(g, GameText.defeatText, y, 9718057, lineHeight);
            } else if (subState == 44) {
                drawLines(g, GameText.notNeighbourText, centerY - lineHeight * 2, 9718057, lineHeight);
            } else if (subState == 45) {
                if (ownCastle) {
                    drawLines(g, GameText.ownCastleRaidText, centerY - lineHeight * 2, 9718057, lineHeight);
                } else {
                    drawLines(g, GameText.noCastleRaidText, centerY - lineHeight * 2, 9718057, lineHeight);
                }
            } else if (subState == 30) {
                drawLines(g, GameText.armySentHomeText, y, 9718057, lineHeight);
            } else if (subState == 24) {
                drawLines(g, GameText.buildCastleErrorText, y, 9718057, lineHeight);
            } else if (subState == 22) {
                drawLines(g, GameText.buyCastleErrorText, y, 9718057, lineHeight);
            } else if (subState == 25) {
                drawLines(g, GameText.friarTexts[0], y, 9718057, lineHeight);
            } else if (subState == 33) {
                drawLines(g, GameText.friarTexts[1], y, 9718057, lineHeight);
            } else if (subState == 32) {
                drawLines(g, GameText.friarTexts[2], y, 9718057, lineHeight);
            } else if (subState == 37) {
                drawLines(g, GameText.germanKnightsText, y, 9718057, lineHeight);
            } else if (subState == 36) {
                drawLines(g, GameText.franceInvasionText, y, 9718057, lineHeight);
                // Names the AI side that received the invasion troops, below the event text.
                g.drawString(GameText.characterNamesShort[this.kindTable[eventSide]], centerX, y + lineHeight * 4, 17);
            } else if (subState == 38) {
                drawLines(g, GameText.sabotageText, y, 9718057, lineHeight);
            } else if (subState == 35) {
                drawLines(g, GameText.brigandsText, y, 9718057, lineHeight);
            } else if (subState == 41) {
                paintBackground(g, 0);
                drawLines(g, GameText.emptyText, centerY - lineHeight * 3, 9718057, lineHeight);
            }
        }
    }

    // Troop transfer screen: node garrison / army per troop type.
    public void paintTransfer(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        this.drawY = 10;

        if (this.confirming) {
            // --- "return the army?" yes/no prompt ---
            this.drawY = 12;
            drawLines(g, GameText.returnArmyPrompt, this.drawY, 9718057, lineHeight);
            drawSelected(g, GameText.yesNoOptions, this.drawY + lineHeight * 2);
            return;
        }

        // --- not your node: show the error and bail ---
        if (owner[this.pos[0]] != 0) {
            drawLines(g, GameText.transferErrorText, this.drawY, 9718057, lineHeight);
            paintPrompt(g);
            return;
        }

        g.setColor(9718057);
        g.drawString(GameText.countyNames[this.pos[0]], centerX, this.drawY, 17);
        this.drawY += lineHeight;
        // Column heading, with the garrison at x 48 and the army at x 71 below.
        g.drawString(GameText.statusLabels[5] + "/" + GameText.statusLabels[4], centerX + 4, this.drawY, 17);
        this.drawY += lineHeight;

        // --- rows 0..2 ---
        if (menuSel < 3) {
            // Rows are shown three at a time: selecting row 3 or the done row switches to the
            // second page.
            for (int i = 0; i < 3; i++) {
                if (menuSel == i) {
                    // The selected row is drawn in the highlight colour, the others in the text
                    // colour.
                    g.setColor(2655220);
                } else {
                    g.setColor(9718057);
                }
                g.drawString(GameText.troopTypes[i], 6, this.drawY, 20);
                g.drawString("" + garrison[this.pos[0]][i], 48, this.drawY, 20);
                g.drawString("" + this.armies[0][i], 71, this.drawY, 20);
                this.drawY += lineHeight;
            }
        }
        // --- row 3 and the done line ---
        else {
            for (int i = 3; i < 4; i++) {
                if (menuSel == i) {
                    g.setColor(2655220);
                } else {
                    g.setColor(9718057);
                }
                g.drawString(GameText.troopTypes[i], 6, this.drawY, 20);
                g.drawString("" + garrison[this.pos[0]][i], 48, this.drawY, 20);
                g.drawString("" + this.armies[0][i], 71, this.drawY, 20);
                this.drawY += lineHeight;
            }
            if (menuSel == menuLast) {
                g.setColor(2655220);
            } else {
                g.setColor(9718057);
            }
            g.drawString(GameText.statusLabels[11], centerX, this.drawY + 5, 17);
        }
    }

    // Shop screen: price, troop type and amount bought per row.
    public void paintShop(Graphics g) {
        g.setColor(9718057);
        g.setClip(0, 0, this.width, this.height);
        this.drawY = 10;

        g.drawString(GameText.statusLabels[0] + " " + this.gold[0], centerX, this.drawY, 17);
        this.drawY += lineHeight;

        g.drawString(GameText.statusLabels[12], 4, this.drawY, 20);
        g.drawString(GameText.statusLabels[4], 58, this.drawY, 20);
        this.drawY += lineHeight;

        // The first page lists troop types 0 to 2; the second shows type 3, the castle row with
        // its price only, and done.
        if (menuSel < 3) {
            for (int i = 0; i < 3; i++) {
                if (menuSel == i) {
                    g.setColor(2655220);
                } else {
                    g.setColor(9718057);
                }
                g.drawString("" + itemCosts[i], 8, this.drawY, 20);
                g.drawString(GameText.troopTypes[i], 22, this.drawY, 20);
                g.drawString("" + bought[i], 67, this.drawY, 20);
                this.drawY += lineHeight;
            }
        }
        else {
            for (int i = 3; i < 4; i++) {
                if (menuSel == i) {
                    g.setColor(2655220);
                } else {
                    g.setColor(9718057);
                }
                g.drawString("" + itemCosts[i], 8, this.drawY, 20);
                g.drawString(GameText.troopTypes[i], 24, this.drawY, 20);
                g.drawString("" + bought[i], 70, this.drawY, 20);
                this.drawY += lineHeight;
            }
            if (menuSel == 4) {
                g.setColor(2655220);
            } else {
                g.setColor(9718057);
            }
            g.drawString("" + itemCosts[4], 8, this.drawY, 20);
            g.drawString(GameText.troopTypes[4], 26, this.drawY, 20);
            this.drawY += lineHeight;

            if (menuSel == menuLast) {
                g.setColor(2655220);
            } else {
                g.setColor(9718057);
            }
            g.drawString(GameText.statusLabels[11], centerX, this.drawY, 17);
        }
    }

    /**
     * Draws the map, each owned node's region in its owner's colour, castle icons, the army marker
     * and the blinking cursor, then any message page laid over it.
     */
    public void paintMap(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);

        if (mapImg != null) {
            g.drawImage(mapImg, this.mapX, this.mapY, 20);
        }

        // The flash timer runs during paint, so it toggles every sixth painted frame.
        blinkTimer++;
        if (blinkTimer > 5) {
            blinkTimer = 0;
            blinkOn = !blinkOn;
        }

        this.drawY = 0;
        for (int i = 0; i < nodePositions.length; i++) {
            // colour index = owner of the node
            this.drawY = owner[i];
            if (this.drawY < 0) {
                continue;
            }

            if (subState == 29 && i == cursorNode) {
                // attacked node flashes between defender and attacker colours
                if (blinkOn) {
                    // When the defender is neutral the node is left unfilled on alternate frames.
                    if (battleSide[1] < 0) {
                        continue;
                    }
                    this.drawY = battleSide[1];
                } else {
                    this.drawY = battleSide[0];
                }
            }
            else if (subState == 2) {
                // While choosing a rescue prize only the opponent's non-home nodes are filled.
                if (owner[i] != opponent || this.homeNode[opponent] == i) {
                    continue;
                }
                this.drawY = opponent;
            }
            else {
                this.drawY = owner[i];
            }
            g.setClip(0, 0, this.width, this.height);
            g.setColor(colorTable[this.drawY]);
            // Each triple fills one span; for example {21, 51, 8} fills 8 pixels starting at (21,
            // 51).
            for (int j = 0; j < nodeShapes[i].length; j += 3) {
                g.fillRect(this.mapX + nodeShapes[i][j], this.mapY + nodeShapes[i][j + 1], nodeShapes[i][j + 2], 1);
            }

            // --- castle icon, unless it is a home castle ---
            if (hasCastle[i]) {
                // Home castles are skipped here because the fixed tickMarks icons are drawn below.
                boolean isHome = false;
                for (int k = 0; k < 6; k++) {
                    if (this.homeNode[k] == i) {
                        isHome = true;
                        break;
                    }
                }
                if (!isHome) {
                    // A 7 by 6 clip window shows the castle icon from column 3 of genGfx (21
                    // pixels in); with flashOn the source moves up 6 pixels, showing the next row
                    // of the sheet.
                    g.setClip(this.mapX + nodePositions[i][0], this.mapY + nodePositions[i][1], 7, 6);
                    if (genGfx != null) {
                        if (this.flashOn) {
                            g.drawImage(genGfx, this.mapX + nodePositions[i][0] - 3 * 7, this.mapY + nodePositions[i][1] - 6, 20);
                        } else {
                            g.drawImage(genGfx, this.mapX + nodePositions[i][0] - 3 * 7, this.mapY + nodePositions[i][1], 20);
                        }
                    }
                }
            }
        }

        // --- home castle icons and the player's army marker (skipped in subState 2) ---
        if (subState != 2) {
            for (int t = 0; t < 6; t++) {
                // Each tick mark shows the column named by its third value.
                g.setClip(this.mapX + tickMarks[t][0], this.mapY + tickMarks[t][1], 7, 6);
                if (genGfx != null) {
                    if (this.flashOn) {
                        g.drawImage(genGfx, this.mapX + tickMarks[t][0] - 7 * tickMarks[t][2], this.mapY + tickMarks[t][1] - 6, 20);
                    } else {
                        g.drawImage(genGfx, this.mapX + tickMarks[t][0] - 7 * tickMarks[t][2], this.mapY + tickMarks[t][1], 20);
                    }
                }
            }
            int node = this.pos[0];
            g.setClip(this.mapX + nodeMarks[node][0], this.mapY + nodeMarks[node][1], 7, 6);
            if (genGfx != null) {
                // The army marker is the icon in column 4 of genGfx.
                g.drawImage(genGfx, this.mapX + nodeMarks[node][0] - 4 * 7, this.mapY + nodeMarks[node][1], 20);
            }
        }

        // --- cursor highlight (blinking white) ---
        g.setClip(0, 0, this.width, this.height);
        // The cursor is hidden during AI battles and on the castle-built page.
        if (this.cursorBlink && subState != 29 && subState != 23) {
            g.setColor(16777215);
            for (int j = 0; j < nodeShapes[cursorNode].length; j += 3) {
                g.fillRect(this.mapX + nodeShapes[cursorNode][j], this.mapY + nodeShapes[cursorNode][j + 1], nodeShapes[cursorNode][j + 2], 1);
            }
        }

        // --- message overlays on top of the map ---
        if (subState == 9) {
            return;
        }
        if (subState == 7) {
            paintBackground(g, 0);
            drawLines(g, GameText.armyExhaustedText, 10, 9718057, lineHeight);
        }
        else if (subState == 16) {
            paintBackground(g, 0);
            g.setColor(9718057);
            g.drawString(GameText.statusLabels[6], centerX, 10, 17);
            drawSelected(g, GameText.yesNoOptions, centerY + 10);
        }
        else if (subState == 15) {
            paintBackground(g, 0);
            drawLines(g, GameText.catapultRequiredText, 10, 9718057, lineHeight);
        }
    }

    /**
     * Draws each string centred on its own line, lineH apart, starting at y.
     */
    public void drawLines(Graphics g, String[] texts, int y, int colorCode, int lineH) {
        g.setColor(colorCode);
        for (int i = 0; i < texts.length; i++) {
            g.drawString(texts[i], centerX, y, 17);
            y += lineH;
        }
    }

    /**
     * Credits-style scroll: the text rises through a 45-pixel window between y 12 and 57, 3 pixels
     * per paint.
     */
    public void drawScroll(Graphics g, String[] lines) {

        // scroll-window clip
        g.setClip(0, 12, this.width, 45);

        // starting baseline -- drawY grows as lines emit
        this.drawY = 57;

        g.setColor(9718057);

        // total text height (used by completion check)
        int totalH = lines.length * this.lineHeight;

        // --- emit each line centred, applying the scroll offset ---
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], centerX, this.drawY - scrollPos, 17);
            this.drawY += lineHeight;
        }

        // reset clip to full screen
        g.setClip(0, 0, this.width, this.height);

        // --- once scrolled past the bottom the text is done ---
        if (scrollPos < this.height + totalH) {
            // The scroll runs until the last line has left; with 20 lines of 10 pixels on an
            // 80-pixel screen it takes 94 paints to reach 282.
            scrollPos += 3;
        }
        else {
            textDone = true;
        }
    }

    // Month/year banner with gold, land and score.
    public void paintHud(Graphics g) {
        g.setColor(9718057);
        int top = 11;
        // While the month rolls, the old month slides down out of a one-line clip and the new one
        // follows from above, one pixel per paint; with lineHeight 10 the roll takes 10 paints.
        if (subState == 26) {
            // new month rolls in from above
            g.setClip(0, top, width, lineHeight);
            if (scrollPos < lineHeight) {
                scrollPos++;
                g.drawString(GameText.monthNames[month] + " " + year, centerX, top + scrollPos, 17);
                g.drawString(GameText.monthNames[nextMonth] + " " + nextYear, centerX, top + scrollPos - lineHeight, 17);
            } else {
                // The new month and year are committed here, in paint, once the roll is complete.
                textDone = true;
                month = nextMonth;
                year = nextYear;
                g.drawString(GameText.monthNames[month] + " " + year, centerX, top, 17);
            }
        } else {
            g.drawString(GameText.monthNames[month] + " " + year, centerX, top, 17);
        }
        g.setClip(0, 0, width, height);
        drawY = lineHeight + top + 5;
        g.drawString(GameText.statusLabels[0] + " " + gold[0], centerX, drawY, 17);
        // Land is the same node value sum that endTurn pays as income.
        int land = 0;
        for (int n = 0; n < 18; n++) {
            if (owner[n] == 0) {
                land += nodeValues[n];
            }
        }
        drawY += lineHeight;
        g.drawString(GameText.statusLabels[1] + " " + land, centerX, drawY, 17);
        drawY += lineHeight;
        g.drawString(GameText.statusLabels[13] + " " + score, centerX, drawY, 17);
    }

    // Scrolling menu: two entries above and below the selected one, skipping disabled ones.
    public void paintMenu(Graphics g) {
        int y = centerY - 5;
        // Walks back from the selection, skipping disabled rows, for the two rows above, then
        // forward for the two below; with few enabled rows the same label can appear more than
        // once.
        this.drawY = menuSel - 1;
        if (this.drawY < menuFirst) {
            this.drawY = menuLast;
        }
        while (this.menuItems[this.drawY][2] != "1") {
            this.drawY--;
            if (this.drawY < menuFirst) {
                this.drawY = menuLast;
            }
        }
        g.setColor(9718057);
        g.drawString(this.menuItems[this.drawY][0], centerX, y - lineHeight, 17);
        this.drawY--;
        if (this.drawY < menuFirst) {
            this.drawY = menuLast;
        }
        while (this.menuItems[this.drawY][2] != "1") {
            this.drawY--;
            if (this.drawY < menuFirst) {
                this.drawY = menuLast;
            }
        }
        g.setColor(9718057);
        g.drawString(this.menuItems[this.drawY][0], centerX, y - lineHeight - lineHeight, 17);
        g.setColor(2655220);
        g.drawString(this.menuItems[menuSel][0], centerX, y, 17);
        this.drawY = menuSel + 1;
        if (this.drawY > menuLast) {
            this.drawY = menuFirst;
        }
        while (this.menuItems[this.drawY][2] != "1") {
            this.drawY++;
            if (this.drawY > menuLast) {
                this.drawY = menuFirst;
            }
        }
        g.setColor(9718057);
        g.drawString(this.menuItems[this.drawY][0], centerX, y + lineHeight, 17);
        this.drawY++;
        if (this.drawY > menuLast) {
            this.drawY = menuFirst;
        }
        while (this.menuItems[this.drawY][2] != "1") {
            this.drawY++;
            if (this.drawY > menuLast) {
                this.drawY = menuFirst;
            }
        }
        g.setColor(9718057);
        g.drawString(this.menuItems[this.drawY][0], centerX, y + lineHeight + lineHeight, 17);
    }

    // Full list menu (options screen), vertically centred.
    public void paintOptions(Graphics g) {
        // --- pass 1: measure vertical extent of all rows ---
        this.drawY = 0;
        this.index = 0;
        while (this.index < this.menuItems.length) {
            this.drawY += lineHeight;
            if (this.menuItems[this.index][1] != "") {
                // A row takes one line, two with a second line, plus one pixel; for example three
                // rows of which two have a second line take 21 + 21 + 11 = 53 pixels at lineHeight
                // 10.
                this.drawY += lineHeight;
            }
            this.drawY++;
            this.index++;
        }

        // re-center vertically
        this.drawY = (height - this.drawY) / 2;

        // --- pass 2: draw each row, coloured by its enabled flag ---
        this.index = 0;
        while (this.index < this.menuItems.length) {

            // flag "1" = enabled, "0" = greyed-out
            if (this.menuItems[this.index][2] == "1") {
                g.setColor(9718057);
            }
            if (this.menuItems[this.index][2] == "0") {
                g.setColor(13421772);
            }
            if (menuSel == this.index) {
                g.setColor(2655220);
            }

            g.drawString(this.menuItems[this.index][0], centerX, this.drawY, 17);

            // optional second line
            if (this.menuItems[this.index][1] != "") {
                this.drawY += lineHeight;
                g.drawString(this.menuItems[this.index][1], centerX, this.drawY, 17);
            }

            this.drawY = this.drawY + lineHeight + 1;
            this.index++;
        }
    }

    // High score table: name right-aligned, zero-padded score left-aligned.
    public void paintHighScores(Graphics g) {
        g.setColor(9718057);
        this.drawY = 10;
        this.index = 0;
        while (this.index < nameTable.length) {
            String value = new Integer(scoreTable[this.index]).toString();
            String pad = "";
            // Scores are zero-padded to six digits, so 50 is shown as 000050, as in the settings
            // layout.
            for (int j = 0; j < 6 - value.length(); j++) {
                pad = pad + "0";
            }
            String fullScore = pad + value;

            g.drawString(nameTable[this.index], 37, this.drawY, 24);
            g.drawString(fullScore, 42, this.drawY, 20);

            this.drawY += lineHeight;
            this.index++;
        }
    }

    /**
     * Switches the display to the name form; commandAction brings the canvas back.
     */
    public void showForm() {
        this.form.setCommandListener(this);
        midlet.display.setCurrent(this.form);
    }

    /**
     * Only a score above the last, lowest entry qualifies, since the table is kept sorted.
     */
    public void checkHighScore() {
        if (this.score > scoreTable[scoreTable.length - 1]) {
            showForm();
        } else {
            screenState = 11;
            keys = 0;
        }
    }

    /**
     * Replaces the lowest entry with the new score and name, re-sorts and stores the table.
     */
    public void saveHighScore() {
        scoreTable[scoreTable.length - 1] = this.score;
        nameTable[scoreTable.length - 1] = this.nameField.getString();
        sortScores();
        saveSettings();
        screenState = 11;
        keys = 0;
    }

    /**
     * Bubble sort into descending order, moving names with their scores; equal scores keep their
     * order because only a strictly smaller earlier score is swapped.
     */
    public void sortScores() {
        for (int i = scoreTable.length - 1; i >= 1; i--) {
            for (int j = 1; j <= i; j++) {
                if (scoreTable[j - 1] < scoreTable[j]) {
                    int tmp = scoreTable[j - 1];
                    String tmpName = nameTable[j - 1];
                    scoreTable[j - 1] = scoreTable[j];
                    nameTable[j - 1] = nameTable[j];
                    scoreTable[j] = tmp;
                    nameTable[j] = tmpName;
                }
            }
        }
    }

    public void paintPrompt(Graphics g) {
        clipScreen(g);
        g.setColor(2655220);
        g.drawString(GameText.exitPromptText[4], centerX, this.height - 20, 17);
    }

    /**
     * Shows only the selected option of lines, framed as < option >; menuSel must be a valid index
     * into lines.
     */
    public void drawSelected(Graphics g, String[] lines, int y) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(2655220);

        // --- "< " + option + " >" centred ---
        String str = new StringBuffer().append("< ").append(lines[menuSel]).append(" >").toString();
        g.drawString(str, centerX, y, 17);
    }

    /**
     * Fills the screen black and builds a frame from scrollImg: its top 15 rows, a bottom edge,
     * and between them 2-pixel strips repeated down the screen.
     */
    public void paintBackground(Graphics g, int id) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);

        g.setClip(0, 0, this.width, 15);
        if (scrollImg != null) {
            g.drawImage(scrollImg, 0, 0, 20);
        }

        g.setClip(0, this.height - 11, this.width, 11);
        if (scrollImg != null) {
            // The bottom edge shows the image from row 15 onward in the last 11 screen rows,
            // shifted 1 pixel right.
            g.drawImage(scrollImg, 1, this.height - 11 - 15, 20);
        }

        for (int y = 15; y < this.height - 11; y += 2) {
            g.setClip(1, y, this.width - 2, 2);
            if (scrollImg != null) {
                // Each strip is drawn with the image 13 pixels higher, so every strip repeats
                // image rows 13 and 14.
                g.drawImage(scrollImg, 0, y - 13, 20);
            }
        }
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Returns a value from 0 to max - 1 for positive max; the remainder's sign is dropped, so for
     * example nextInt of -7 with max 5 gives -2 and then 2.
     */
    public static int random(int max) {
        int r = random.nextInt() % max;
        if (r < 0) {
            r = -r;
        }
        return r;
    }

    /**
     * Copies the candidate names into the live name tables, then replaces the name of the player's
     * kind with entry 10: kind 2 for difficulty 0, kind 3 for 1 and kind 0 for 2, matching what
     * placeArmies deals.
     */
    public void restoreNames() {
        for (int i = 0; i < GameText.candidateNamesLong.length; i++) {
            GameText.characterNamesLong[i] = GameText.candidateNamesLong[i];
            GameText.characterNamesShort[i] = GameText.candidateNamesShort[i];
        }

        if (this.difficulty == 0) {
            GameText.characterNamesLong[2] = GameText.characterNamesLong[10];
            GameText.characterNamesShort[2] = GameText.characterNamesShort[10];
        } else if (this.difficulty == 1) {
            GameText.characterNamesLong[3] = GameText.characterNamesLong[10];
            GameText.characterNamesShort[3] = GameText.characterNamesShort[10];
        } else if (this.difficulty == 2) {
            GameText.characterNamesLong[0] = GameText.characterNamesLong[10];
            GameText.characterNamesShort[0] = GameText.characterNamesShort[10];
        }
    }

    /**
     * Side 0 is the player. Sides 0-2 get the fixed kinds below and a home from homeChoices[0].
     * Sides 3-5 get random kinds and a home from homeChoices[1]. No two sides share a home.
     */
    public void placeArmies(int diff) {
        int[] slots = new int[6];

        // --- fixed starting kinds, keyed by difficulty ---
        switch (diff) {
        case 0:
            slots[0] = 0;
            slots[1] = 1;
            slots[2] = 2;
            break;
        case 1:
            slots[0] = 1;
            slots[1] = 3;
            slots[2] = 0;
            break;
        case 2:
            slots[0] = 2;
            slots[1] = 3;
            slots[2] = 1;
            break;
        case 3:
            slots[0] = 3;
            slots[1] = 0;
            slots[2] = 2;
            break;
        default:
            break;
        }

        // --- three random kinds, kept distinct below ---
        slots[3] = random(4) + 4;
        slots[4] = random(4) + 4;
        slots[5] = random(4) + 4;
        while (slots[3] == slots[4]) {
            // Retries draw from 4 to 8 rather than 4 to 7, so kind 8 can only appear after a
            // clash.
            slots[4] = random(5) + 4;
        }
        while (slots[3] == slots[5] || slots[4] == slots[5]) {
            slots[5] = random(5) + 4;
        }

        // --- place each side: 0-2 on the first home list, 3-5 on the second ---
        boolean[][] used = new boolean[2][3];
        for (int i = 0; i < 6; i++) {
            int home = 0;
            // used keeps the homes distinct within each list; three sides per list fill all three
            // homes.
            if (i <= 2) {
                do {
                    home = random(3);
                } while (used[0][home]);
                setupSide(slots[i], homeChoices[0][home], i);
                used[0][home] = true;
            } else {
                do {
                    home = random(3);
                } while (used[1][home]);
                setupSide(slots[i], homeChoices[1][home], i);
                used[1][home] = true;
            }
        }

        // resetGame runs after the sides exist, since it marks their homes.
        resetGame();
    }

    // AI upkeep: collect income from owned nodes, then spend half of the gold.
    public void aiUpkeep(int side) {
        int points = 0;
        for (int n = 0; n < 18; n++) {
            if (owner[n] == side) {
                points += nodeValues[n];
            }
        }
        if (points == 0) {
            return;
        }

        this.gold[side] += points;
        // Half of the gold after income is the budget; for example 10 gold plus 8 income gives 18
        // and a budget of 9.
        int budget = this.gold[side] >> 1;

        int mode = 0;
        // Until the army holds 15 type-0 troops only mode 0 (save) or mode 1 (all type 0) can be
        // chosen; larger budgets unlock the mixed modes, and from 20 on an army without type-3
        // troops always takes mode 5.
        if (budget < 4) {
            mode = random(2);
        } else if (budget < 12) {
            mode = (this.armies[side][0] < 15) ? random(2) : random(5);
        } else if (budget < 20) {
            mode = (this.armies[side][0] < 15) ? random(2) : random(6);
        } else {
            if (this.armies[side][0] < 15) {
                mode = random(2);
            } else if (this.armies[side][3] <= 0) {
                mode = 5;
            } else {
                mode = random(7);
            }
        }

        switch (mode) {
            case 1:
                buyItems(side, 0, budget);
                break;
            case 2:
                // Half the budget goes on type 0 and the rest on type 1; with 12 gold, 6 type-0
                // troops cost 6 and the other 6 buy 3 type-1 troops.
                buyItems(side, 1, budget - buyItems(side, 0, budget >> 1));
                break;
            case 3:
                // Modes 3 and 4 spend on type 2 first and put the remainder into type 0 or type 1.
                buyItems(side, 0, budget - buyItems(side, 2, budget));
                break;
            case 4:
                buyItems(side, 1, budget - buyItems(side, 2, budget));
                break;
            case 5:
                // One type-3 troop at its price of 14, then the rest on type 0.
                buyItems(side, 0, budget - buyItems(side, 3, itemCosts[3]));
                break;
            case 6:
                // Buys a castle for itemCosts[4], which buyItems refunds if no node can take
                // one. The rest is then split as in mode 2.
                int remaining = budget - buyItems(side, 4, itemCosts[4]);
                buyItems(side, 1, remaining - buyItems(side, 0, remaining >> 1));
                break;
            default:
                break;
        }

        redistribute(side);
    }

    // Spends up to `budget` gold on items of tier `kind` for `side`; tier 4 builds a castle
    // and is refunded if no node can take one. Returns the gold spent.
    public int buyItems(int side, int kind, int budget) {
        if (budget < itemCosts[kind]) {
            return 0;
        }
        // Whole units only; the remainder stays as gold. With 9 gold and a price of 8, one unit is
        // bought and 8 returned as spent.
        int amount = budget / itemCosts[kind];
        if (kind <= 3) {
            this.armies[side][kind] += amount;
        }
        int spent = amount * itemCosts[kind];
        this.gold[side] -= spent;
        if (kind == 4 && !buildCastle(side)) {
            this.gold[side] += spent;
            return 0;
        }
        return spent;
    }

    // Puts a castle on a random node owned by `side` that has none yet.
    public boolean buildCastle(int side) {
        int[] buffer = new int[18];
        for (int i = 0; i < 18; i++) {
            buffer[i] = -1;
            if (owner[i] == side && !hasCastle[i]) {
                buffer[i] = i;
            }
        }
        // Shuffled so the first owned castle-free node found is a random one.
        shuffle(buffer);
        int i = 0;
        while (i < 18 && buffer[i] < 0) {
            ++i;
        }
        if (i < 18 && buffer[i] > 0) {
            hasCastle[buffer[i]] = true;
            return true;
        }
        return false;
    }

    // Pools the troops of all nodes of `side` with its army, keeps a share in the army,
    // puts half of the rest at home and spreads the remainder over the owned nodes.
    public void redistribute(int side) {
        int[] pool = new int[4];
        int nodeCount = 0;
        for (int i = 0; i < 18; i++) {
            if (owner[i] == side) {
                ++nodeCount;
                for (int j = 0; j < 4; ++j) {
                    pool[j] += garrison[i][j];
                    garrison[i][j] = 0;
                }
            }
        }
        if (nodeCount <= 0) {
            return;
        }
        for (int j = 0; j < 4; ++j) {
            pool[j] += this.armies[side][j];
        }
        int[] share = new int[4];
        // Example: a side with 2 nodes and 40 type-0 troops in total keeps 40 * 120 >> 8 = 18 in
        // the army, puts 11 at home, gives 5 to each node and returns the last 1 to the army, so
        // home holds 16, the other node 5 and the army 19.
        int shareIdx = nodeCount >= 8 ? 7 : nodeCount - 1;
        for (int j = 0; j < 4; ++j) {
            this.armies[side][j] = pool[j] * this.shareRatio[shareIdx] >> 8;
            pool[j] -= this.armies[side][j];
        }
        for (int i = 0; i < 4; ++i) {
            garrison[this.homeNode[side]][i] = pool[i] >> 1;
            pool[i] -= garrison[this.homeNode[side]][i];
            share[i] = pool[i] / nodeCount;
        }
        for (int i = 0; i < 18; ++i) {
            if (owner[i] == side) {
                for (int j = 0; j < 4; ++j) {
                    garrison[i][j] += share[j];
                    pool[j] -= share[j];
                }
            }
        }
        for (int j = 0; j < 4; ++j) {
            // Remainders of the integer division go back to the army, so the total is unchanged.
            this.armies[side][j] += pool[j];
        }
    }

    /**
     * Performs arr.length swaps of two random positions.
     */
    public void shuffle(int[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            int a = random(arr.length);
            int b = random(arr.length);
            int tmp = arr[a];
            arr[a] = arr[b];
            arr[b] = tmp;
        }
    }

    /**
     * Number of nodes whose owner equals side.
     */
    public int countOwned(int side) {
        int count = 0;
        for (int i = 0; i < 18; i++) {
            if (owner[i] == side) {
                count++;
            }
        }
        return count;
    }

    // AI attack: pick a random foreign node next to the side's territory and attack it.
    public void attackFrontier(int side) {
        int[] buffer = new int[18];
        int fill = 0;
        for (int n = 0; n < 18; n++) {
            if (owner[n] != side) {
                continue;
            }

            for (int k = 0; k < 8; k++) {
                byte adj = adjacency[n][k];
                // Own nodes and empty slots are skipped.
                if (adj < 0 || owner[adj] == side) {
                    continue;
                }
                // Castles are left out when the side has no type-3 troops.
                if (this.armies[side][3] <= 0 && hasCastle[adj]) {
                    continue;
                }

                // dedupe: skip if value already in buffer
                boolean dup = false;
                // Nodes bordering several owned nodes are listed once.
                for (int j = 0; j < fill; j++) {
                    if (buffer[j] == adj) {
                        dup = true;
                    }
                }
                if (!dup) {
                    buffer[fill++] = adj;
                }
            }
        }
        if (fill == 0) {
            return;
        }
        cursorNode = buffer[random(fill)];
        // subState 29 shows the battle on the map while it runs.
        subState = 29;
        if (hasCastle[cursorNode]) {
            // A castle attack gives the defender a random luck from 1 to 4, in place of the
            // player's siege.
            startBattle(cursorNode, side, random(4) + 1);
        } else {
            startBattle(cursorNode, side, 1);
        }
        blinkOn = false;
    }

    /**
     * Per-side arrays for six sides, with four troop types per army.
     */
    public void allocSides() {
        this.kindTable = new int[6];
        this.homeNode = new int[6];
        this.sideClass = new int[6];
        this.gold = new int[6];
        this.armies = new int[6][4];
        this.pos = new int[6];
        this.actions = new int[6];
    }

    /**
     * Moves the side's army position back to its home node; troop counts are unchanged.
     */
    public void syncHome(int side) {
        this.pos[side] = this.homeNode[side];
    }

    /**
     * Side i gets its kind, home, 10 gold, an empty army, 3 actions and its class from
     * kindClasses. kind must be 0..8.
     */
    public void setupSide(int kind, int home, int i) {
        this.kindTable[i] = kind;
        this.homeNode[i] = home;
        this.pos[i] = home;
        this.gold[i] = 10;

        this.armies[i][0] = 0;
        this.armies[i][1] = 0;
        this.armies[i][2] = 0;
        this.armies[i][3] = 0;

        // --- home garrison starts with 15 of troop type 0 ---
        garrison[this.homeNode[i]][0] = 15;
        garrison[this.homeNode[i]][1] = 0;
        garrison[this.homeNode[i]][2] = 0;
        garrison[this.homeNode[i]][3] = 0;

        this.actions[i] = 3;
        this.sideClass[i] = kindClasses[kind];
    }

    /**
     * Buffers for the two battle slots and four troop types, reused by every battle.
     */
    public void allocBattle() {
        battleStats = new int[2][4];
        battleCoeff = new int[2][4][4];
        rankOrder = new int[2][3];
        battleSide = new int[2];
        battleType = new int[2];
        battleSum = new int[2];
        battleMove = new int[2];
        battleDelta = new int[2][4];
    }

    // Sets up a battle for `node` between `attacker` and the node's owner.
    public void startBattle(int node, int attacker, int defenceLuck) {
        battleResult = 0;
        battleNode = node;
        battleSide[0] = attacker;
        // Slot 1 is -1 for a neutral node.
        battleSide[1] = owner[node];

        // --- move the attacker's army and the node garrison into the battle buffers ---
        for (int i = 0; i < 4; i++) {
            // Troops leave the army and the garrison here and live only in battleStats until the
            // outcome puts them back.
            battleStats[0][i] = this.armies[battleSide[0]][i];
            this.armies[battleSide[0]][i] = 0;

            battleStats[1][i] = garrison[node][i];
            garrison[node][i] = 0;

            battleDelta[0][i] = 0;
            battleDelta[1][i] = 0;
        }

        // --- if the defender's army stands on this node, fold it in too ---
        if (battleSide[1] >= 0 && this.pos[battleSide[1]] == battleNode) {
            // The defender's army is used up for this turn. aiSideTurn skips attackFrontier for any
            // side with doneFlags set until endTurn clears it.
            this.doneFlags[battleSide[1]] = true;
            for (int i = 0; i < 4; i++) {
                battleStats[1][i] += this.armies[battleSide[1]][i];
                this.armies[battleSide[1]][i] = 0;
            }
        }

        battleType[0] = this.sideClass[battleSide[0]];
        // A neutral defender fights as class 1.
        battleType[1] = (battleSide[1] >= 0) ? this.sideClass[battleSide[1]] : 1;
        // 1 for ordinary fights; after a siege it is 4 - hits / 2, so the defender's scores are
        // multiplied by 16 with no hits and by 1 with six.
        luck = defenceLuck;
        battlePhase = 0;

        // --- player bonus: half of the troop type 0 count, capped at 50 ---
        if (battleSide[0] == 0 && friarSeen) {
            // Once friarSeen is set, this applies to every player attack that turn. 30 troops give
            // +15, and 100 or more give the cap of +50.
            friarBonus = battleStats[0][0] >> 1;
            if (friarBonus > 50) {
                friarBonus = 50;
            }
            battleStats[0][0] += friarBonus;
        } else {
            friarBonus = 0;
        }

        if (battleSide[0] != 0 && battleSide[1] != 0) {
            // AI against AI: resolved without the player
            inBattle = false;
            // AI-only battles advance every fourth tick, counted by aiBattleTicks in updateAction.
            aiBattleTicks = 0;
        } else {
            // --- player involved: set up the order menu ---
            menuFirst = 0;
            if (battleSide[1] == 0 && battleNode == this.homeNode[battleSide[0]]) {
                menuFirst = 1;
            }
            // Order rows 0 to 3, row 0 being retreat; the selection starts on row 1.
            menuLast = 3;
            menuSel = 1;
            inBattle = true;
            // The first order window is 10 ticks.
            phaseLimit = 10;
            // With no defenders at all the node is simply taken in phase 5.
            if (battleStats[1][0] == 0 && battleStats[1][1] == 0 && battleStats[1][2] == 0 && battleStats[1][3] == 0) {
                battlePhase = 5;
            }
        }

        // Both slots start on tactic 1 until a choice replaces it.
        battleMove[0] = 1;
        battleMove[1] = 1;
        homeLost = false;
        battleResult = 0;
        retreated = false;
    }

    /**
     * Scores every tactic for both slots, ranks the AI slots' tactics, and lets an outmatched AI
     * slot either retreat or draw a tactic by its class.
     */
    public void computeBattle() {
        int[][] rank = new int[2][4];

        // --- score each tactic: troop count * multiplier, defender scaled by luck squared ---
        for (int s = 0; s < 2; s++) {
            battleSum[s] = 0;
            for (int tactic = 1; tactic < 4; tactic++) {
                for (int i = 0; i < 4; i++) {
                    // Score of tactic 1..3 for one troop type is count * multiplier / 2. Row 0 of
                    // tacticMultipliers is never read here. Example: 10 troops of type 0 under
                    // tactic 1 give 10 * 6 / 2 = 30.
                    battleCoeff[s][tactic][i] = battleStats[s][i] * tacticMultipliers[tactic][i];
                    if (s == 1) {
                        // Luck only scales the defender.
                        battleCoeff[s][tactic][i] *= luck * luck;
                    }
                    battleCoeff[s][tactic][i] >>= 1;
                    rank[s][tactic] += battleCoeff[s][tactic][i];
                }
            }

            // --- raw strength per side ---
            for (int i = 0; i < 4; i++) {
                battleSum[s] += battleStats[s][i];
            }
        }

        // --- order each AI side's tactics by descending score ---
        for (int s = 0; s < 2; s++) {
            // The player's slot is skipped; its tactic comes from the order menu.
            if (battleSide[s] == 0) {
                continue;
            }

            // Only strict orders are recognised; with tied totals rankOrder keeps its earlier
            // content.
            if (rank[s][1] > rank[s][2] && rank[s][2] > rank[s][3]) {
                rankOrder[s][0] = 1;
                rankOrder[s][1] = 2;
                rankOrder[s][2] = 3;
            } else if (rank[s][1] > rank[s][3] && rank[s][3] > rank[s][2]) {
                rankOrder[s][0] = 1;
                rankOrder[s][1] = 3;
                rankOrder[s][2] = 2;
            } else if (rank[s][2] > rank[s][1] && rank[s][1] > rank[s][3]) {
                rankOrder[s][0] = 2;
                rankOrder[s][1] = 1;
                rankOrder[s][2] = 3;
            } else if (rank[s][2] > rank[s][3] && rank[s][3] > rank[s][1]) {
                rankOrder[s][0] = 2;
                rankOrder[s][1] = 3;
                rankOrder[s][2] = 1;
            } else if (rank[s][3] > rank[s][1] && rank[s][1] > rank[s][2]) {
                rankOrder[s][0] = 3;
                rankOrder[s][1] = 1;
                rankOrder[s][2] = 2;
            } else if (rank[s][3] > rank[s][2] && rank[s][2] > rank[s][1]) {
                rankOrder[s][0] = 3;
                rankOrder[s][1] = 2;
                rankOrder[s][2] = 1;
            }
        }

        for (int s = 0; s < 2; s++) {
            // An AI slot is outmatched when its best score is below twice the opponent's troop
            // count; for example 10 type-0 troops score 30 under tactic 1, below the 40 needed
            // against 20 troops.
            if (battleSide[s] != 0 && rank[s][rankOrder[s][0]] < battleSum[s == 0 ? 1 : 0] << 1) {
                // An outmatched attacker, or a defender away from its home, retreats when the
                // defender is a real side; otherwise it draws a tactic. A slot that is not
                // outmatched keeps its current tactic, 1 from startBattle.
                if (battleSide[1] >= 0 && (s == 0 || this.homeNode[battleSide[1]] != battleNode)) {
                    battleMove[s] = 0;
                } else {
                    battleMove[s] = drawTactic(battleType[s], rankOrder[s]);
                }
            }
        }
    }

    /**
     * Picks the best, second or third tactic with odds set by class: class 1 takes them 50, 30 and
     * 20 percent of the time, class 2 65, 25 and 10, class 3 80, 15 and 5; any other class always
     * takes the best.
     */
    public int drawTactic(int cls, int[] order) {
        int r = random(100);
        if (cls == 1) {
            if (r < 50) {
                return order[0];
            } else if (r < 80) {
                return order[1];
            }
        } else if (cls == 2) {
            if (r < 65) {
                return order[0];
            } else if (r < 90) {
                return order[1];
            }
        } else if (cls == 3) {
            if (r < 80) {
                return order[0];
            } else if (r < 95) {
                return order[1];
            }
        } else {
            return order[0];
        }
        return order[2];
    }

    // One round of fighting; returns 1 if the defender is wiped out, 2 if the attacker is, else 0.
    public int fightRound() {
        int[][] dice = new int[2][4];

        // --- square roots of the chosen tactic's scores act as die counts ---
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 4; i++) {
                // The dice count is the integer square root of the tactic score, so a score of 30
                // rolls 5 dice.
                dice[s][i] = isqrt(battleCoeff[s][battleMove[s]][i]);
            }
        }

        // --- each die may hit a random troop of the opponent ---
        int[][] losses = new int[2][4];
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 4; i++) {
                for (int k = 0; k < dice[s][i]; k++) {
                    // Per die, rolls 51 to 90 cause one loss and 91 to 99 two; 0 to 50 miss.
                    int r = random(100);
                    int h = 0;
                    if (r > 50) {
                        h++;
                    }
                    if (r > 90) {
                        h++;
                    }
                    if (h > 0) {
                        int opp = (s == 0) ? 1 : 0;
                        int total = battleStats[opp][0] + battleStats[opp][1]
                             + battleStats[opp][2] + battleStats[opp][3];
                        if (total > 0) {
                            // The loss lands on a troop type in proportion to its count; with 6
                            // type-0 and 4 type-1 troops, values 0 to 5 hit type 0.
                            int a = random(total);
                            if (a < battleStats[opp][0]) {
                                losses[opp][0] += h;
                            } else if (a < battleStats[opp][0] + battleStats[opp][1]) {
                                losses[opp][1] += h;
                            } else if (a < battleStats[opp][0] + battleStats[opp][1] + battleStats[opp][2]) {
                                losses[opp][2] += h;
                            } else if (a < battleStats[opp][0] + battleStats[opp][1] + battleStats[opp][2] + battleStats[opp][3]) {
                                losses[opp][3] += h;
                            }
                        }
                    }
                }
            }
        }

        boolean[] alive = new boolean[2];
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 4; i++) {
                // Losses are applied only after all dice, so both slots fire with their counts
                // from the start of the round.
                battleDelta[s][i] = battleStats[s][i];
                battleStats[s][i] -= losses[s][i];
                if (battleStats[s][i] <= 0) {
                    battleStats[s][i] = 0;
                } else {
                    alive[s] = true;
                }
                battleDelta[s][i] -= battleStats[s][i];
            }
        }

        // The defender is checked first, so if both are wiped out the attacker wins.
        if (!alive[1]) {
            return 1;
        }
        if (!alive[0]) {
            return 2;
        }
        return 0;
    }

    /**
     * Integer square root rounded down, found bit pair by bit pair from 2^28; for example
     * isqrt(30) is 5. Inputs 1 and 2 return 1 directly.
     */
    public int isqrt(int n) {
        if (n == 0) {
            return 0;
        }
        if (n < 3) {
            return 1;
        }
        int res = 0;
        for (int bit = 0x10000000; bit > 0; bit >>= 2) {
            int cand = res + bit;
            res >>= 1;
            if (cand <= n) {
                n -= cand;
                res += bit;
            }
        }
        return res;
    }

    /**
     * Advances the battle one tick; phases are checked in the order 5, 0, 4, 3, 1, 2, so several
     * can run in one call, and the outcome block runs in the same call once battleResult is set.
     */
    public void stepBattle() {
        // --- phase 5: undefended node, taken on fire ---
        if (battlePhase == 5) {
            if ((keys & 0x10) > 0) {
                // The attacker takes the node with its whole army.
                owner[battleNode] = battleSide[0];
                this.pos[battleSide[0]] = battleNode;
                for (int i = 0; i < 4; i++) {
                    this.armies[battleSide[0]][i] = battleStats[0][i];
                }
                if (battleNode == this.homeNode[0]) {
                    homeLost = true;
                }
                // Taking a side's home hands over every node it owns.
                if (battleSide[1] >= 0 && this.homeNode[battleSide[1]] == battleNode) {
                    for (int k = 0; k < 18; k++) {
                        if (owner[k] == battleSide[1]) {
                            owner[k] = battleSide[0];
                        }
                    }
                }
                // After a player attack the AI round follows (27); an AI attack continues the AI
                // round (28); losing the home ends the campaign (18).
                if (subState == 5) {
                    if (homeLost) {
                        subState = 18;
                    } else {
                        subState = 27;
                    }
                } else if (homeLost) {
                    subState = 18;
                } else {
                    subState = 28;
                }
            }
            keys = 0;
            return;
        }

        // --- phase 0: intro; player battles wait for fire ---
        if (battlePhase == 0) {
            // Player battles wait on the intro page for fire.
            if (inBattle && (keys & 0x10) <= 0) {
                return;
            }
            phaseTimer = 0;
            battlePhase = 1;
            keys = 0;
            // The friar bonus banner comes before the first round.
            if (friarBonus > 0) {
                battlePhase = 4;
            } else if (battleSide[1] == 0 && hasCastle[battleNode]) {
                // When an AI besieges a player castle, the catapult result page comes first. It
                // is passed the hits that give this luck (luck = 4 - hits / 2), so luck 4 shows no
                // damage and luck 1 massive damage.
                showSiegeDamage((4 - luck) * 2);
            }
        }

        // --- phase 4: bonus banner ---
        if (battlePhase == 4 && (keys & 0x10) > 0) {
            battlePhase = 1;
            keys = 0;
        }

        // --- phase 3: result shown, then back to the campaign ---
        if (battlePhase == 3) {
            phaseTimer++;
            // Battles without the player end after 4 ticks; player battles need fire once
            // phaseLimit ticks have passed.
            if (!inBattle && phaseTimer >= 4 || (keys & 0x10) > 0 && phaseTimer >= phaseLimit) {
                // An AI attack on the player resumes the AI round.
                if (inBattle && battleSide[1] == 0) {
                    subState = 28;
                }
                // A player attack (subState 5) leads to 27, which starts the AI sides' turns, so
                // attacking ends the player's turn. homeLost means the player's home fell, and 18
                // ends the campaign.
                if (subState == 5) {
                    if (homeLost) {
                        subState = 18;
                    } else {
                        subState = 27;
                    }
                } else if (homeLost) {
                    subState = 18;
                } else {
                    subState = 28;
                }
            }
            keys = 0;
            return;
        }

        // --- phase 1: order choice, then one round of fighting ---
        if (battlePhase == 1) {
            // Moves the order selection; handleSelect clears keys but records them in lastKeys,
            // which is why fire is read from lastKeys.
            handleSelect();
            if (inBattle && (lastKeys & 0x10) > 0) {
                // The player's slot: 0 when attacking, 1 when defending.
                int i = battleSide[0] == 0 ? 0 : 1;
                battleMove[i] = menuSel;
                keys = 0;
            }
            if (inBattle) {
                phaseTimer++;
                // A round is fought every phaseLimit ticks, and the player can change orders in
                // between.
                if (phaseTimer < phaseLimit) {
                    return;
                }
                phaseTimer = 0;
            }
            computeBattle();
            phaseLimit = 10;
            // Next interval from the smaller army: under 10 troops gives 35 ticks, under 20 gives
            // 30, under 40 gives 25, under 80 gives 20, under 160 gives 15 and 160 or more gives
            // 10.
            if (battleSum[0] >= 10 && battleSum[1] >= 10) {
                if (battleSum[0] >= 20 && battleSum[1] >= 20) {
                    if (battleSum[0] >= 40 && battleSum[1] >= 40) {
                        if (battleSum[0] >= 80 && battleSum[1] >= 80) {
                            if (battleSum[0] >= 160 && battleSum[1] >= 160) {
                                if (battleSum[0] < 320 || battleSum[1] < 320) {
                                    phaseLimit = 10;
                                }
                            } else {
                                phaseLimit = 15;
                            }
                        } else {
                            phaseLimit = 20;
                        }
                    } else {
                        phaseLimit = 25;
                    }
                } else {
                    phaseLimit = 30;
                }
            } else {
                phaseLimit = 35;
            }
            if (battleMove[0] == 0 && battleMove[1] == 0) {
                // both sides retreat: the node becomes neutral again
                owner[battleNode] = -1;
                // Both armies return home. The troops in the battle buffers go back to neither
                // side, and the node gets its starting neutral garrison from neutralGarrison.
                this.pos[battleSide[0]] = this.homeNode[battleSide[0]];
                if (battleSide[1] >= 0) {
                    this.pos[battleSide[1]] = this.homeNode[battleSide[1]];
                }
                garrison[battleNode][0] = neutralGarrison[battleNode];
                for (int j = 1; j < 4; j++) {
                    garrison[battleNode][j] = 0;
                }
                battlePhase = 3;
                phaseTimer = 0;
                return;
            }
            // Single retreat: the retreating side takes one volley from retreatVolley and the other
            // side wins. Phase 2 then counts the losses down.
            if (battleMove[0] == 0) {
                retreatVolley(0);
                battleResult = 2;
                phaseLimit = 10;
            } else if (battleMove[1] == 0) {
                retreatVolley(1);
                battleResult = 1;
                phaseLimit = 10;
            } else {
                // 0 keeps phase 1 for another round; 1 or 2 falls through to the outcome below.
                battleResult = fightRound();
            }
        }

        // --- phase 2: retreat losses counting down, then the result ---
        if (battlePhase == 2) {
            phaseTimer++;
            // The retreat losses count down for phaseLimit ticks in player battles and end at once
            // otherwise.
            if (inBattle && phaseTimer < phaseLimit) {
                return;
            }
            battlePhase = 3;
            phaseTimer = 0;
            for (int s = 0; s < 2; s++) {
                for (int i = 0; i < 4; i++) {
                    battleDelta[s][i] = 0;
                }
            }
        }

        // --- outcome: 1 = attacker wins, 2 = defender wins ---
        if (battleResult > 0) {
            if (battleResult == 1) {
                // The winner moves onto the node with its survivors as its army.
                owner[battleNode] = battleSide[0];
                this.pos[battleSide[0]] = battleNode;
                // Read before syncHome moves the defender's army off the node.
                boolean defenderOnNode = battleSide[1] >= 0 && this.pos[battleSide[1]] == battleNode;
                if (defenderOnNode) {
                    syncHome(battleSide[1]);
                    for (int i = 0; i < 4; i++) {
                        this.armies[battleSide[1]][i] = battleStats[1][i];
                    }
                }
                for (int i = 0; i < 4; i++) {
                    this.armies[battleSide[0]][i] = battleStats[0][i];
                }
                if (battleNode == this.homeNode[0]) {
                    homeLost = true;
                }
                // Capturing a home hands over all of that side's nodes, as in phase 5.
                if (battleSide[1] >= 0 && this.homeNode[battleSide[1]] == battleNode) {
                    for (int k = 0; k < 18; k++) {
                        if (owner[k] == battleSide[1]) {
                            owner[k] = battleSide[0];
                        }
                    }
                }
                // retreated is set by retreatVolley. A defender that retreated without its army on
                // the node banks its survivors at home.
                if (retreated && battleSide[1] >= 0 && !defenderOnNode) {
                    for (int i = 0; i < 4; i++) {
                        garrison[this.homeNode[battleSide[1]]][i] += battleStats[1][i];
                    }
                }
            } else if (battleResult == 2) {
                // The attacker lost and its army returns home. The army was zeroed in
                // startBattle, so += leaves just the survivors.
                syncHome(battleSide[0]);
                for (int i = 0; i < 4; i++) {
                    this.armies[battleSide[0]][i] += battleStats[0][i];
                }
                // A defender whose army was on the node keeps the survivors as its army.
                if (battleSide[1] >= 0 && this.pos[battleSide[1]] == battleNode) {
                    for (int i = 0; i < 4; i++) {
                        this.armies[battleSide[1]][i] = battleStats[1][i];
                    }
                } else {
                    // Otherwise the survivors stay as the garrison, on neutral land too.
                    for (int i = 0; i < 4; i++) {
                        garrison[battleNode][i] += battleStats[1][i];
                    }
                }
            }
            // --- score: +50 for a player win, -25 for a loss ---
            if (inBattle) {
                if (battleResult == 1 && battleSide[0] != 0 || battleResult == 2 && battleSide[1] != 0) {
                    this.score -= 25;
                    if (this.score < 0) {
                        this.score = 0;
                    }
                } else {
                    this.score += 50;
                }
            }
            // The result page follows.
            battlePhase = 3;
            phaseTimer = 0;
            for (int s = 0; s < 2; s++) {
                for (int i = 0; i < 4; i++) {
                    battleDelta[s][i] = 0;
                }
            }
        }
    }

    // The retreating `side` takes one volley from the opponent's strongest tactic.
    public void retreatVolley(int side) {
        int opp = (side == 0) ? 1 : 0;
        int bestWeight = 0;
        int bestType = 0;
        int bestTactic = 0;
        // The strongest single troop-type entry across tactics 1 to 3 is used, not a tactic total.
        for (int tactic = 1; tactic < 4; tactic++) {
            for (int type = 0; type < 4; type++) {
                if (battleCoeff[opp][tactic][type] > bestWeight) {
                    bestWeight = battleCoeff[opp][tactic][type];
                    bestType = type;
                    bestTactic = tactic;
                }
            }
        }
        // That one score gives the dice; at luck 1, 10 type-2 troops under tactic 2 score 10 * 10
        // / 2 = 50, giving 7 dice.
        int dice = isqrt(battleCoeff[opp][bestTactic][bestType]);
        int[] tmp = new int[4];
        for (int i = 0; i < dice; i++) {
            int r = random(100);
            int h = 0;
            if (r > 50) {
                h++;
            }
            if (r > 90) {
                h++;
            }
            if (h > 0) {
                int sum = battleStats[side][0] + battleStats[side][1] + battleStats[side][2] + battleStats[side][3];
                if (sum > 0) {
                    int sel = random(sum);
                    if (sel < battleStats[side][0]) {
                        tmp[0] += h;
                    } else if (sel < battleStats[side][0] + battleStats[side][1]) {
                        tmp[1] += h;
                    } else if (sel < battleStats[side][0] + battleStats[side][1] + battleStats[side][2]) {
                        tmp[2] += h;
                    } else if (sel < battleStats[side][0] + battleStats[side][1] + battleStats[side][2] + battleStats[side][3]) {
                        tmp[3] += h;
                    }
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            battleDelta[side][i] = battleStats[side][i];
            battleStats[side][i] -= tmp[i];
            if (battleStats[side][i] <= 0) {
                battleStats[side][i] = 0;
            }
            battleDelta[side][i] -= battleStats[side][i];
        }
        // Phase 2 counts the losses down before the result.
        battlePhase = 2;
        retreated = true;
    }

    /**
     * Player battles draw a page per phase; battles without the player are drawn as the map with
     * the flashing node.
     */
    public void paintBattle(Graphics g) {
        if (!inBattle) {
            paintMap(g);
            return;
        }
        paintBackground(g, 0);
        g.setColor(9718057);
        int top = 11;

        if (battlePhase == 5) {
            int offset = 0;
            // The undefended-node message picks its first line by whether the player is the
            // attacker.
            if (battleSide[0] == 0) {
                offset = 4;
            }
            g.drawString(GameText.battleMessages[5][offset], centerX, top, 17);
            g.drawString(GameText.countyNames[battleNode] + ".", centerX, lineHeight + top, 17);
            g.drawString(GameText.battleMessages[5][2], centerX, top + lineHeight * 2, 17);
            g.drawString(GameText.battleMessages[5][3] + ".", centerX, top + lineHeight * 3, 17);
        }
        else if (battlePhase == 0) {
            if (battleSide[1] == 0) {
                this.drawY = 10;
                g.drawString(GameText.countyNames[battleNode], centerX, this.drawY, 17);
                this.drawY += lineHeight;
                g.drawString(GameText.battleMessages[0][1], centerX, this.drawY, 17);
                this.drawY += lineHeight;
                g.drawString(GameText.battleMessages[0][2], centerX, this.drawY, 17);
                this.drawY += lineHeight;
                g.drawString(GameText.characterNamesShort[this.kindTable[battleSide[0]]] + ".", centerX, this.drawY, 17);
            }
            else if (battleSide[0] == 0) {
                if (battleSide[1] >= 0) {
                    this.drawY = 10;
                    g.drawString(GameText.battleMessages[1][0], centerX, this.drawY, 17);
                    this.drawY += lineHeight;
                    g.drawString(GameText.battleMessages[1][1], centerX, this.drawY, 17);
                    this.drawY += lineHeight;
                    g.drawString(GameText.characterNamesShort[this.kindTable[battleSide[1]]] + ".", centerX, this.drawY, 17);
                    this.drawY += lineHeight;
                    g.drawString(GameText.battleMessages[1][2], centerX, this.drawY, 17);
                    this.drawY += lineHeight;
                    g.drawString(GameText.countyNames[battleNode] + ".", centerX, this.drawY, 17);
                }
                else {
                    int y = centerY - (lineHeight << 1);
                    g.drawString(GameText.battleMessages[4][0], centerX, y, 17);
                    y += lineHeight;
                    g.drawString(GameText.battleMessages[4][1], centerX, y, 17);
                    y += lineHeight;
                    g.drawString(GameText.countyNames[battleNode], centerX, y, 17);
                }
            }
        }
        else if (battlePhase == 4) {
            this.drawY = 10;
            g.drawString(GameText.friarTexts[3][0], centerX, this.drawY, 17);
            this.drawY += lineHeight;
            g.drawString(GameText.friarTexts[3][1] + " " + friarBonus, centerX, this.drawY, 17);
            this.drawY += lineHeight;
            g.drawString(GameText.friarTexts[3][2], centerX, this.drawY, 17);
            this.drawY += lineHeight;
            g.drawString(GameText.friarTexts[3][3], centerX, this.drawY, 17);
            this.drawY += lineHeight;
            g.drawString(GameText.friarTexts[3][4], centerX, this.drawY, 17);
        }
        // --- troop table, counting losses down while the timer runs ---
        else if (battlePhase == 1 || battlePhase == 2 || (battlePhase == 3 && phaseTimer < phaseLimit)) {
            // Number columns are placed after the width of troopTypes[3].
            int unitW = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(GameText.troopTypes[3]);
            int s = battleSide[0] == 0 ? 0 : 1;
            this.drawY = 11;
            for (int i = 0; i < 4; i++) {
                g.drawString(GameText.troopTypes[i], 10, this.drawY, 20);
                // Adds back the part of the last losses not yet counted down; with 8 losses,
                // phaseLimit 10 and 5 ticks gone it adds (2048 / 10) * 5 >> 8 = 3.
                int leftBlink = (battleDelta[0][i] << 8) / phaseLimit * (phaseLimit - phaseTimer) >> 8;
                int rightBlink = (battleDelta[1][i] << 8) / phaseLimit * (phaseLimit - phaseTimer) >> 8;
                g.drawString("" + (battleStats[0][i] + leftBlink), unitW + 18, this.drawY, 17);
                g.drawString("" + (battleStats[1][i] + rightBlink), unitW + 36, this.drawY, 17);
                this.drawY += lineHeight;
            }
            if (battlePhase != 2 && !retreated) {
                // The order row changes colour when the selected row is the order in force.
                if (battleMove[s] == menuSel) {
                    g.setColor(6750054);
                } else {
                    g.setColor(9718057);
                }
                g.drawString(GameText.battleOrders[menuSel], centerX, this.drawY, 17);
            } else if (battleResult == 1 && battleSide[0] == 0 || battleResult == 2 && battleSide[1] == 0) {
                g.drawString(GameText.retreatMessages[0], centerX, this.drawY, 17);
                this.drawY += lineHeight;
            } else {
                g.drawString(GameText.retreatMessages[1], centerX, this.drawY, 17);
                this.drawY += lineHeight;
            }
        }
        // --- phase 3 after the countdown: victory or defeat banner ---
        else if (battlePhase == 3) {
            this.drawY = 9;
            // Label 9 for a player win, 10 for a loss.
            if (battleResult == 1 && battleSide[0] != 0 || battleResult == 2 && battleSide[1] != 0) {
                this.drawY = 10;
            }
            g.drawString(GameText.statusLabels[this.drawY], centerX, centerY - 15, 17);
            paintPrompt(g);
        }
    }

    public void clearTransient() {
    }

    /**
     * Loads the catapult art and returns the siege to its intro page.
     */
    public void resetMinigame() {
        loadCatImages();
        minigameState = 0;
    }

    // Catapult minigame: hold fire to draw, release to shoot.
    public void updateMinigame() {
        if (minigameState == 0) {
            if ((keys & 0x10) > 0) {
                rnd = random(5) - 2;
                keys = 0;
                // Six shots per siege.
                rounds = 6;
                streak = 0;
                minigameState = 2;
                updateMenuBounds();
                shootDone = false;
                drawPower = 0;
            }
        } else if (minigameState == 2) {
            // --- draw: fire held charges the power ---
            if ((keys & 0x10) > 0 && !shootDone) {
                // The first tick of fire only arms the shot; power then grows one step per held
                // tick.
                shootDone = true;
            } else if ((keys & 0x10) > 0 && shootDone) {
                drawPower++;
                if (drawPower > 15) {
                    drawPower = 15;
                }
            } else if ((keys & 0x10) == 0 && shootDone) {
                minigameState = 3;
                arrowY = 37;
                arrowFlag = true;
                // Power sets the turning point of the flight: under 5 the ball goes to y 20, from
                // 5 to 10 to y 10, above 10 to y 0.
                if (drawPower < 5) {
                    arrowTarget = 20;
                } else if (drawPower >= 5 && drawPower <= 10) {
                    arrowTarget = 10;
                } else if (drawPower > 10) {
                    arrowTarget = 0;
                }
            }
        } else if (minigameState == 3) {
            // --- shot flight and scoring ---
            if (arrowFlag) {
                arrowY--;
                if (arrowY <= arrowTarget) {
                    arrowFlag = false;
                    // The landing point follows the same bands: y 35, 24 or 10.
                    if (drawPower < 5) {
                        arrowTarget = 35;
                    } else if (drawPower >= 5 && drawPower <= 10) {
                        arrowTarget = 24;
                    } else if (drawPower > 10) {
                        arrowTarget = 10;
                    }
                }
            }
            if (!arrowFlag) {
                arrowY++;
                if (arrowY >= arrowTarget) {
                    if (drawPower < 5) {
                        outcome = -1;
                    } else if (drawPower >= 5 && drawPower <= 10) {
                        outcome = 0;
                    } else if (drawPower > 10) {
                        outcome = 1;
                    }
                    minigameState = 4;
                    waitTicks = 0;
                    // Only a power from 5 to 10 is on target; it adds a hit and 10 score.
                    if (outcome == 0) {
                        streak++;
                        score += 10;
                    }
                }
            }
        } else if (minigameState == 4) {
            // --- fixed 10-tick delay before the verdict ---
            waitTicks++;
            if (waitTicks >= 10) {
                minigameState = 5;
            }
        } else if (minigameState == 5) {
            // --- verdict shown; fire arms the next shot ---
            if ((keys & 0x10) > 0) {
                keys = 0;
                rounds--;
                // After the sixth verdict the final page follows.
                if (rounds == 0) {
                    minigameState = 6;
                } else {
                    minigameState = 2;
                    updateMenuBounds();
                    shootDone = false;
                    drawPower = 0;
                    rnd = random(5) - 2;
                }
                keys = 0;
            }
        } else if (minigameState == 6) {
            // --- all shots done: attack with the castle weakened by the hits ---
            if ((keys & 0x10) > 0) {
                loadMainImages();
                keys = 0;
                // Fewer hits leave the defender stronger: 0 or 1 hit give luck 4, 6 hits give luck
                // 1.
                startBattle(cursorNode, 0, 4 - streak / 2);
                subState = 5;
            }
        } else if (minigameState == 7) {
            // This page is opened by showSiegeDamage when an AI besieges a player castle. Fire
            // returns to the battle in subState 5.
            if ((keys & 0x10) > 0) {
                loadMainImages();
                subState = 5;
                keys = 0;
            }
        }
    }

    /**
     * Draws the siege page for minigameState; the final pages choose their damage line from streak
     * / 2.
     */
    public void paintMinigame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        paintBackground(g, 40);
        clipScreen(g);
        g.setColor(9718057);
        drawY = 10;
        if (minigameState == 0) {
            g.drawString(GameText.siegeText[0][0], centerX, drawY, 17);
            drawY += lineHeight;
            g.drawString(GameText.siegeText[0][1], centerX, drawY, 17);
            drawY += lineHeight;
            g.drawString(GameText.countyNames[cursorNode] + ".", centerX, drawY, 17);
            paintPrompt(g);
        } else if (minigameState == 2 || minigameState == 3 || minigameState == 4) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            paintCatapult(g);
        } else if (minigameState == 5) {
            if (outcome < 0) {
                g.drawString(GameText.siegeText[2][0], centerX, drawY, 17);
                drawY += lineHeight;
                g.drawString(GameText.siegeText[2][1], centerX, drawY, 17);
            } else if (outcome == 0) {
                g.drawString("Perfect", centerX, drawY, 17);
            } else {
                g.drawString(GameText.siegeText[1][0], centerX, drawY, 17);
                drawY += lineHeight;
                g.drawString(GameText.siegeText[1][1], centerX, drawY, 17);
            }
            paintPrompt(g);
        } else if (minigameState == 6 || minigameState == 7) {
            int i = 0;
            if (minigameState == 7) {
                i = 7;
            }
            g.drawString(GameText.battleResultText[i], centerX, drawY, 17);
            drawY += lineHeight;
            g.drawString(GameText.battleResultText[3 + streak / 2], centerX, drawY, 17);
            drawY += lineHeight;
            g.drawString(GameText.battleResultText[1], centerX, drawY, 17);
            drawY += lineHeight;
            g.drawString(GameText.battleResultText[2], centerX, drawY, 17);
        }
    }

    /**
     * Draws the catapult scene from catBg and catBall, using clip windows to pick sprites out of
     * the sheets.
     */
    public void paintCatapult(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        if (catBg != null) {
            g.drawImage(catBg, 0, 0, 20);
        }
        // hit counter
        if (streak > 0) {
            g.setClip(48, 25, 6, 15);
            if (catBg != null) {
                // Hit counter: a 6 by 15 window shows part of catBg drawn 40 pixels higher,
                // shifted 6 pixels left per extra hit.
                g.drawImage(catBg, 48 - (streak - 1) * 6, -40, 20);
            }
        }
        if (minigameState == 2) {
            // While drawing, the pieces are drawn lower by the current power.
            g.setClip(48, 37 + drawPower, catapultRects[1][2], catapultRects[1][3]);
            if (catBall != null) {
                g.drawImage(catBall, 48 - catapultRects[1][0], 37 + drawPower - catapultRects[1][1], 20);
            }
            g.setClip(46, 40 + drawPower, catapultRects[0][2], catapultRects[0][3] - drawPower);
            if (catBall != null) {
                g.drawImage(catBall, 46 - catapultRects[0][0], 40 - catapultRects[0][1] + drawPower, 20);
            }
        }
        else if (minigameState == 3 || minigameState == 4) {
            g.setClip(48, 37, catapultRects[0][2], catapultRects[0][3]);
            if (catBall != null) {
                g.drawImage(catBall, 48 - catapultRects[0][0], 37 - catapultRects[0][1], 20);
            }
            int frame;
            if (arrowFlag) {
                if (arrowY < 45) {
                    frame = 2;
                } else {
                    frame = 1;
                }
            }
            else {
                frame = 3;
            }
            // The ball itself only shows in flight, not during the pause.
            if (minigameState == 3) {
                g.setClip(48, arrowY, catapultRects[frame][2], catapultRects[frame][3]);
                if (catBall != null) {
                    g.drawImage(catBall, 48 - catapultRects[frame][0], arrowY, 20);
                }
            }
        }
        g.setClip(0, 0, this.width, this.height);
    }

    public void allocTournament() {
        opponentSides = new int[6];
        opponentNames = new String[6];
        jousted = new boolean[6];
        unitHp = new int[18];
        unitNames = new String[18];
    }

    /**
     * Chooses the tournament's first page: the challenge notice naming the AI side, or the plain
     * intro for the player's own tournament.
     */
    public void showNotice(int side) {
        if (side > 0) {
            menuState = 10;
            challenger = side;
        }
        else {
            menuState = 0;
        }
        keys = 0;
    }

    /**
     * Starts a joust with the aim at a random offset, x from -16 to 16 and y from -10 to 10, and
     * the knight at the start of his path.
     */
    public void randomizeAim() {
        aimX = random(33) - 16;
        aimY = random(21) - 10;
        this.trailIdx = 0;
        this.trailTimer = 0;
        this.trailStep = 0;
    }

    /**
     * Runs the tournament pages in menuState; pages 0 and 10 wait for fire, which builds the first
     * opponent list.
     */
    public void updateTournament() {
        if (menuState != 0 && menuState != 10) {
            if (menuState == 1) {
                updateTournamentMenu();
            } else if (menuState == 2) {
                updateTournamentMenu();
            } else if (menuState == 3) {
                updateCursor();
            } else if (menuState == 7) {
                if ((keys & 0x10) > 0) {
                    randomizeAim();
                    menuState = 4;
                    // The joust art is loaded once and kept until loadMainImages drops it.
                    if (this.joustBg == null) {
                        loadJoustImages();
                    }
                    keys = 0;
                }
            } else if (menuState == 4) {
                updateJoust();
            } else if (menuState == 8) {
                this.hit = hitTest();
                // A fight win adds friar favour (at most 5). A rescue win gives the player
                // targetNode. A loss costs friar favour, or hands bestNode to the opponent.
                if (this.hit) {
                    jousted[opponent] = true;
                    if (fightMode) {
                        if (friarFavour < 5) {
                            friarFavour++;
                        }
                    } else {
                        owner[targetNode] = 0;
                    }
                    menuState = 9;
                } else {
                    if (fightMode) {
                        if (friarFavour > 0) {
                            friarFavour--;
                        }
                    } else {
                        owner[bestNode] = opponent;
                    }
                    menuState = 6;
                }
                keys = 0;
            } else if (menuState == 9) {
                // Up to three wins per tournament while opponents remain; otherwise the champion
                // page.
                if ((keys & 0x10) > 0) {
                    nextRound();
                    battlesWon++;
                    if (battlesWon < 3 && opponentCount > 0) {
                        menuState = 1;
                    } else {
                        menuState = 5;
                    }
                    keys = 0;
                }
            } else if ((menuState == 6 || menuState == 5) && (keys & 0x10) > 0) {
                // The end pages reload the map art and hand over to aiTurn, which rolls events and
                // ends the turn.
                loadMainImages();
                aiTurn();
                keys = 0;
            }
        } else if ((keys & 0x10) > 0) {
            jousted[0] = true;
            for (int i = 1; i < 6; i++) {
                jousted[i] = false;
            }
            nextRound();
            battlesWon = 0;
            keys = 0;
        }
    }

    public void paintTournament(Graphics g) {
        if (menuState == 4 || menuState == 8) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(9718057);
        }
        if (menuState == 10) {
            g.setColor(9718057);
            g.drawString(GameText.characterNamesLong[this.kindTable[challenger]], centerX, 10, 17);
            drawLines(g, GameText.tournamentRequiredText, 10 + lineHeight, 9718057, lineHeight);
            return;
        }
        g.setClip(0, 0, width, height);
        this.drawY = 10;
        if (menuState == 0) {
            drawLines(g, GameText.tournamentIntroText, this.drawY, 9718057, lineHeight);
        } else if (menuState == 1) {
            drawLines(g, GameText.opponentPromptText, this.drawY, 9718057, lineHeight);
            drawSelected(g, opponentNames, this.drawY + lineHeight * 3);
        } else if (menuState == 2) {
            drawLines(g, GameText.joustChoiceText, this.drawY, 9718057, lineHeight);
            drawSelected(g, GameText.joustChoices, this.drawY + lineHeight * 4);
        } else if (menuState == 3) {
            paintMap(g);
        } else if (menuState == 7) {
            g.setColor(9718057);
            g.drawString(GameText.joustOutcomeText[0], centerX, this.drawY, 17);
            this.drawY += lineHeight;
            g.drawString(GameText.characterNamesShort[this.kindTable[opponent]], centerX, this.drawY, 17);
            this.drawY += lineHeight;
            if (fightMode) {
                g.drawString(GameText.joustOutcomeText[1], centerX, this.drawY, 17);
            } else {
                g.drawString(GameText.joustOutcomeText[2] + GameText.countyNames[targetNode] + ".", centerX, this.drawY, 17);
                this.drawY += lineHeight;
                g.drawString(GameText.joustOutcomeText[3], centerX, this.drawY, 17);
                this.drawY += lineHeight;
                g.drawString(GameText.joustOutcomeText[2] + GameText.countyNames[bestNode], centerX, this.drawY, 17);
            }
        } else if (menuState == 4 || menuState == 8) {
            paintJoust(g);
        } else if (menuState == 9) {
            g.setColor(9718057);
            g.drawString("Well done, Sire!", centerX, this.drawY + 5, 17);
            paintPrompt(g);
        } else if (menuState == 6) {
            drawLines(g, GameText.tournamentEndText, this.drawY, 9718057, lineHeight);
        } else if (menuState == 5) {
            drawLines(g, GameText.championText, this.drawY, 9718057, lineHeight);
        }
    }

    /**
     * Draws the joust: the bobbing background, the approaching knight from frames and trail, and
     * the lance aim as a thin filled arc.
     */
    public void paintJoust(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);

        int clipY = 2;
        int clipH = this.height - clipY * 2;
        g.setClip(0, clipY, this.width, clipH);
        if (joustBg != null) {
            g.drawImage(joustBg, 0, this.scrollY, 20);
        }
        // Frame index is the pair start from trail plus frameSel; for example trail step 5 (pair
        // 2) with frameSel 1 draws frame 3.
        int fIdx = trail[this.trailIdx][2] + this.frameSel;
        int fW = frames[fIdx][2];
        int fH = frames[fIdx][3];
        int srcX = frames[fIdx][0];
        int dstY = trail[this.trailIdx][1] + this.scrollY;
        // A frame reaching past the bottom of the clip is cut off there.
        if (dstY + fH > clipH) {
            g.setClip(trail[this.trailIdx][0], dstY, fW, clipH - dstY + clipY);
        } else {
            g.setClip(trail[this.trailIdx][0], dstY, fW, fH);
        }
        g.drawImage(joustGfx, trail[this.trailIdx][0] - srcX, dstY, 20);
        g.setClip(0, clipY, this.width, clipH);

        g.setColor(9718057);
        // A 10-degree slice of a 120-pixel circle; the start angle turns by half of aimX.
        g.fillArc(-15 + aimX, aimY + this.scrollY - 10, 120, 120, 310 - aimX / 2, 10);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Per tick: up and down steer tiltX, left and right steer tiltY, both drift back to 0 when
     * released, jitter is added, and the tilts move the aim. The knight steps along trail every 11
     * ticks, so after 16 steps, 176 ticks, the hit-test page follows.
     */
    public void updateJoust() {
        if ((keys & 1) > 0) {
            tiltX--;
            if (tiltX < -10) {
                tiltX = -10;
            }
        } else if ((keys & 4) > 0) {
            tiltX++;
            if (tiltX > 10) {
                tiltX = 10;
            }
        } else if (tiltX < 0) {
            tiltX++;
        } else if (tiltX > 0) {
            tiltX--;
        }

        if ((keys & 2) > 0) {
            tiltY--;
            if (tiltY < -10) {
                tiltY = -10;
            }
        } else if ((keys & 8) > 0) {
            tiltY++;
            if (tiltY > 10) {
                tiltY = 10;
            }
        } else if (tiltY < 0) {
            tiltY++;
        } else if (tiltY > 0) {
            tiltY--;
        }

        frameTimer++;
        if (frameTimer > 5) {
            frameTimer = 0;
            if (frameSel == 0) {
                frameSel = 1;
            } else {
                frameSel = 0;
            }
        }

        trailTimer++;
        if (trailTimer > 10) {
            trailTimer = 0;
            trailIdx++;
            if (trailIdx >= trail.length) {
                menuState = 8;
                trailIdx = trail.length - 1;
            }
        }

        trailStep++;
        if (trailStep > 10) {
            trailStep = 0;
            if (scrollDir) {
                scrollY -= 2;
                if (scrollY <= 0) {
                    scrollDir = false;
                }
            } else {
                scrollY += 2;
                if (scrollY >= 4) {
                    scrollDir = true;
                }
            }
        }

        // Random jitter of -1, 0 or +1 on each value every tick.
        tiltX += random(3) - 1;
        tiltY += random(3) - 1;
        aimY += random(3) - 1;
        aimX += random(3) - 1;

        // tiltX moves the aim vertically and tiltY horizontally.
        aimY += tiltX;
        if (aimY < -14) {
            aimY = -14;
        }
        if (aimY > 14) {
            aimY = 14;
        }

        aimX += tiltY;
        if (aimX < -14) {
            aimX = -14;
        }
        if (aimX > 14) {
            aimX = 14;
        }
    }

    // Lists the sides still in play for the next round.
    public void nextRound() {
        opponentCount = 0;
        for (int i = 1; i < 6; i++) {
            if (countOwned(i) > 0 && !jousted[i]) {
                opponentNames[opponentCount] = GameText.characterNamesShort[this.kindTable[i]];
                opponentSides[opponentCount++] = i;
            }
        }
        menuFirst = 0;
        menuLast = opponentCount - 1;
        menuSel = 0;
        menuState = 1;
        sx = 0;
        sy = 0;
        sumA = 0;
        counterA = 0;
        flagB = false;
        counterD = 0;
        counterB = 0;
    }

    /**
     * List driver for tournament pages 1 and 2; any direction moves the selection with
     * wrap-around.
     */
    public void updateTournamentMenu() {
        if ((keys & 1) > 0 || (keys & 2) > 0) {
            menuSel--;
            if (menuSel < menuFirst) {
                menuSel = menuLast;
            }
        } else if ((keys & 4) > 0 || (keys & 8) > 0) {
            menuSel++;
            if (menuSel > menuLast) {
                menuSel = menuFirst;
            }
        }
        if ((keys & 0x10) > 0) {
            if (menuState == 1) {
                opponent = opponentSides[menuSel];
                // When either the opponent or the player holds a single node, the rescue choice is
                // skipped and a fight follows.
                if (countOwned(opponent) != 1 && countOwned(0) != 1) {
                    menuState = 2;
                    menuFirst = 0;
                    menuLast = 1;
                    menuSel = 0;
                } else {
                    fightMode = true;
                    menuState = 7;
                }
            } else if (menuState == 2) {
                // Row 0 is the rescue, whose prize is then picked on the map.
                if (menuSel == 0) {
                    fightMode = false;
                    loadMainImages();
                    menuState = 3;
                } else {
                    fightMode = true;
                    menuState = 7;
                }
            }
        }
        keys = 0;
    }

    /**
     * A hit needs aimX from -14 to -4 and aimY from 3 to 14 once the clamping is taken into
     * account; scrollY cancels out of the vertical test. A hit adds 20 score.
     */
    public boolean hitTest() {
        int ax = -50 + aimX + 100;
        int ay = aimY + this.scrollY - 10 + 100;
        if (ax > 34 && ax < 47 && ay > 92 + this.scrollY && ay < 92 + this.scrollY + 20) {
            this.score += 20;
            return true;
        }
        return false;
    }

    /**
     * Drops the raid background image.
     */
    public void clearBg() {
        this.raidBg = null;
    }

    /**
     * With target > 0, an AI side (attacker) raids target and the player is offered the chance to
     * intervene. Otherwise the player raids and picks the castle on the map. meter starts at 50,
     * or 80 when friarSeen.
     */
    public void startRaid(int target, int attacker) {
        // pickSide never returns 0, so the player's own raid passes -1 here.
        if (target > 0) {
            raidTarget = target;
            raidTargetHome = this.homeNode[target];
            phaseKind = 7;
            int who = random(4);
            ladyName = GameText.ladyNames[who];
            menuFirst = 0;
            menuLast = 1;
            menuSel = 0;
            raidSide = attacker;
        } else {
            phaseKind = 0;
            raidTargetHome = -1;
            raidTarget = -1;
        }
        keys = 0;
        spareMark = 0;
        goldGain = 0;
        this.tickCount = 0;
        this.phaseCount = -1;
        // advanceRaid with phaseCount at -1 only sets up the duel; its second call ends the raid.
        this.meter = 50;
        advanceRaid();
        ownCastle = false;
        if (friarSeen) {
            // A friar visit this turn starts the player with 80 health instead of 50.
            this.meter = 80;
        }
    }

    /**
     * The second call ends the raid. An accepted AI raid hands all of target's nodes to the player
     * and sets ladyRescued, which stops later AI raids in endTurn. A player raid takes all of
     * raidSide's gold.
     */
    public void advanceRaid() {
        this.phaseCount++;
        // Second call: reload the main art, then settle the raid.
        if (this.phaseCount >= 1) {
            loadMainImages();
            this.phaseCount = 0;
            // A raid with a target home is the AI raid the player stopped.
            if (raidTargetHome > 0) {
                phaseKind = 6;
                giveTargetNodes();
                ladyRescued = true;
            } else {
                goldGain = gold[raidSide];
                gold[raidSide] = 0;
                gold[0] += goldGain;
                phaseKind = 4;
            }
            keys = 0;
            return;
        }
        // First call: player at x 10, guard 30 pixels from the right edge, guard health 80.
        this.ptState = 0;
        this.ptX = 10;
        this.ptY = 40;
        this.ptFrame = 0;
        this.pose = 0;
        this.xPos = this.width - 30;
        this.yPos = 40;
        this.poseFlip = 0;
        this.barWidth = 80;
    }

    /**
     * Runs the raid page in phaseKind; the result pages wait for fire and then start the AI round.
     */
    public void updateRaidScreen() {
        boolean pressed = (keys & 0x10) > 0;
        if (phaseKind == 7) {
            updateRaidSelect();
            keys = 0;
        } else if (phaseKind == 0) {
            // --- choose the castle to raid on the map ---
            updateCursor();
            this.flashCounter++;
            if (this.flashCounter > 12) {
                this.flashCounter = 0;
                this.flashOn = !this.flashOn;
            }
            keys = 0;
        } else if (phaseKind == 1) {
            // Fire on the approach page loads the duel art.
            if (pressed) {
                loadRaidImages();
                this.holdTicks = 0;
                this.holdTimer = 0;
                phaseKind = 2;
                this.flashOn = false;
            }
            keys = 0;
        } else if (phaseKind == 2) {
            updateDuel();
        } else if ((phaseKind == 4 || phaseKind == 3 || phaseKind == 6) && pressed) {
            subState = 27;
            keys = 0;
        }
    }

    /**
     * Draws the duel: background, guard and player sprites picked from spriteRects, and two health
     * bars at the top.
     */
    public void paintRaid(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (this.raidBg != null) {
            g.drawImage(this.raidBg, 0, 0, 20);
        }
        int p;
        int f;
        if (this.barWidth > 0) {
            if (this.pose == 1) {
                p = 6;
            } else if (this.pose == 2) {
                p = 7;
            } else {
                p = 4 + this.poseFlip;
            }
        } else {
            // A beaten guard is drawn fallen and its pose is fixed at 3.
            p = 8;
            this.pose = 3;
        }
        g.setClip(this.xPos + spriteOffsets[p][0], this.yPos + spriteOffsets[p][1], spriteRects[p][2], spriteRects[p][3]);
        if (this.raidGfx != null) {
            g.drawImage(this.raidGfx, this.xPos + spriteOffsets[p][0] - spriteRects[p][0], this.yPos + spriteOffsets[p][1] - spriteRects[p][1], 20);
        }
        if (this.ptState == 1) {
            f = 2;
        } else if (this.ptState == 2) {
            f = 3;
        } else {
            f = this.ptFrame;
        }
        g.setClip(this.ptX + spriteOffsets[f][0], this.ptY + spriteOffsets[f][1], spriteRects[f][2], spriteRects[f][3]);
        if (this.raidGfx != null) {
            g.drawImage(this.raidGfx, this.ptX + spriteOffsets[f][0] - spriteRects[f][0], this.ptY + spriteOffsets[f][1] - spriteRects[f][1], 20);
        }
        g.setClip(0, 0, this.width, this.height);
        drawY = 3;
        g.setColor(2728703);
        // The player's bar grows leftward from x 44 and the guard's rightward from x 51, each half
        // its value wide; 50 health is 25 pixels.
        g.fillRect(44 - this.meter / 2, this.drawY, this.meter / 2, 1);
        g.setColor(3267583);
        g.fillRect(44 - this.meter / 2, this.drawY + 1, this.meter / 2, 1);
        g.setColor(16745001);
        g.fillRect(51, this.drawY, this.barWidth / 2, 1);
        g.setColor(16755282);
        g.fillRect(51, this.drawY + 1, this.barWidth / 2, 1);
    }

    // Raid duel, stepped every fourth tick.
    public void updateDuel() {
        if (this.tickCount > 3) {
            this.tickCount = 0;
            // A strike or guard lasts 4 steps.
            if (this.holdTicks > 0 && (this.ptState == 1 || this.ptState == 2)) {
                this.holdTicks--;
            } else if (this.holdTicks == 0) {
                if (this.ptState == 1) {
                    keys = 0;
                }
                if ((keys & 4) == 0) {
                    this.ptState = 0;
                    this.pressCount++;
                    if (this.pressCount > 1) {
                        this.holdTicks--;
                    }
                }
            } else if ((keys & 0x10) > 0) {
                // Fire starts a strike and down a guard, each for 4 steps.
                this.ptState = 1;
                this.holdTicks = 4;
                this.pressCount = 0;
            } else if ((keys & 4) > 0) {
                this.ptState = 2;
                this.holdTicks = 4;
                this.pressCount = 0;
            } else {
                this.ptState = 0;
            }

            // The player walks 4 pixels per step, only when idle and within the screen.
            if ((keys & 8) > 0 && this.ptState == 0 && this.ptX < this.width - 20) {
                this.ptX += 4;
                togglePlayerFrame();
            }
            if ((keys & 2) > 0 && this.ptState == 0 && this.ptX > 0) {
                this.ptX -= 4;
                togglePlayerFrame();
            }

            if (this.barWidth > 0) {
                // The guard closes in from beyond 15 pixels, fights between 8 and 15, and below 8
                // either backs off or blocks.
                int gap = this.xPos - this.ptX;
                if (gap > 15) {
                    if (random(5) <= 2) {
                        this.xPos -= 2;
                        toggleGuardFrame();
                    }
                    this.pose = 0;
                } else if (gap >= 8 && gap <= 15) {
                    if (this.holdTimer > 0 && (this.pose == 1 || this.pose == 2)) {
                        this.holdTimer--;
                    } else {
                        // In range: rolls 0 to 2 hit, 5 and 6 walk, 3 and 4 block only while the
                        // player strikes; either choice from 3 and 4 is held for 4 steps.
                        int roll = random(7);
                        if (roll <= 2) {
                            this.pose = 1;
                        } else if (roll != 3 && roll != 4) {
                            this.pose = 0;
                        } else if (this.ptState == 1) {
                            this.pose = 2;
                            this.holdTimer = 4;
                        } else {
                            this.pose = 0;
                            this.holdTimer = 4;
                        }
                    }
                } else if (gap < 8) {
                    if (random(5) <= 2) {
                        this.xPos += 2;
                        toggleGuardFrame();
                        this.pose = 0;
                    } else {
                        this.pose = 2;
                    }
                }
            }

            // With the guard beaten, walking off the right edge ends the raid as a win.
            if (this.ptX > this.width - 22 && this.barWidth <= 0) {
                advanceRaid();
            }
            checkStrikes();
        } else {
            this.tickCount++;
        }
    }

    /**
     * In fighting range an unblocked strike costs the guard 2 health and gives 1 score, and a
     * hitting guard costs the player 1 health unless the player is guarding with time left.
     */
    public void checkStrikes() {
        int gap = this.xPos - this.ptX;
        if (gap >= 8 && gap <= 15) {
            if (this.ptState == 1 && this.pose != 2) {
                if (this.barWidth > 0) {
                    this.barWidth -= 2;
                    this.score++;
                } else {
                    this.barWidth = 0;
                }
            }
            if (this.pose == 1) {
                if (this.holdTicks == 0 && this.ptState == 2) {
                    this.meter--;
                } else if (this.ptState != 2) {
                    this.meter--;
                }
            }
        }
        // Losing all health hands all of the player's gold to raidSide.
        if (this.meter <= 0) {
            loadMainImages();
            goldGain = gold[0];
            gold[0] = 0;
            gold[raidSide] += goldGain;
            phaseKind = 3;
            keys = 0;
        }
    }

    public void togglePlayerFrame() {
        if (this.ptFrame == 0) {
            this.ptFrame = 1;
        } else {
            this.ptFrame = 0;
        }
    }

    public void toggleGuardFrame() {
        if (this.poseFlip == 0) {
            this.poseFlip = 1;
        } else {
            this.poseFlip = 0;
        }
    }

    /**
     * Gives every node of raidTarget to the player.
     */
    public void giveTargetNodes() {
        for (int n = 0; n < 18; n++) {
            if (owner[n] == raidTarget) {
                owner[n] = 0;
            }
        }
    }

    public void paintRaidPage(Graphics g) {
        if (phaseKind == 2) {
            paintRaid(g);
            return;
        }
        paintBackground(g, 0);
        clipScreen(g);
        this.drawY = 10;
        if (phaseKind == 0) {
            paintMap(g);
        } else if (phaseKind == 1) {
            drawLines(g, GameText.nightApproachText, this.drawY, 9718057, lineHeight);
        } else if (phaseKind == 3) {
            drawLines(g, GameText.captureText, this.drawY - 2, 9718057, lineHeight);
            g.drawString("" + goldGain + " gold", centerX, this.drawY + lineHeight * 4 - 2, 17);
        } else if (phaseKind == 4) {
            drawLines(g, GameText.guardKillText, this.drawY, 9718057, lineHeight);
            g.drawString("" + goldGain + " gold.", centerX, this.drawY + lineHeight * 3, 17);
        } else if (phaseKind == 6) {
            drawLines(g, GameText.rescueText[0], this.drawY, 9718057, lineHeight);
            g.drawString(ladyName + ".", centerX, this.drawY + lineHeight, 17);
            drawLines(g, GameText.rescueText[1], this.drawY + lineHeight * 2, 9718057, lineHeight);
        } else if (phaseKind == 7) {
            g.setColor(9718057);
            g.drawString(GameText.characterNamesShort[this.kindTable[raidSide]], centerX, this.drawY, 17);
            g.drawString(GameText.kidnapText[0], centerX, this.drawY + lineHeight, 17);
            g.drawString(ladyName, centerX, this.drawY + lineHeight * 2, 17);
            g.drawString(GameText.kidnapText[1], centerX, this.drawY + lineHeight * 3, 17);
            drawSelected(g, GameText.yesNoOptions, this.drawY + lineHeight * 4);
        }
    }

    /**
     * Kidnap prompt: yes leads to the approach page and the duel, no returns to the campaign menu.
     */
    public void updateRaidSelect() {
        handleSelect();
        if ((keys & 0x10) > 0 && phaseKind == 7) {
            if (menuSel == 0) {
                phaseKind = 1;
            } else {
                subState = 1;
                updateMenuBounds();
            }
        }
        keys = 0;
    }

    /**
     * Allocates the per-node and per-side arrays; startGame calls it before any save is read.
     */
    public void allocCore() {
        this.doneFlags = new boolean[6];
        this.offersPassage = new boolean[6];
        owner = new int[18];
        garrison = new int[18][4];
        hasCastle = new boolean[18];
        allocSides();
    }

    public void resetGame() {
        // All nodes start neutral, each home is owned and holds a castle, and every other node
        // gets exactly its neutral garrison from neutralGarrison, whatever the last campaign left
        // there. Homes already hold 15 type-0 troops from setupSide.
        for (int n = 0; n < 18; n++) {
            owner[n] = -1;
        }
        for (int i = 0; i < 6; i++) {
            owner[this.homeNode[i]] = i;
            // Sides 1 and 2 let the player's army pass until the player attacks them.
            this.offersPassage[i] = i == 1 || i == 2;
        }
        for (int n = 0; n < 18; n++) {
            hasCastle[n] = owner[n] >= 0;
            if (!hasCastle[n]) {
                garrison[n][0] = neutralGarrison[n];
                for (int j = 1; j < 4; j++) {
                    garrison[n][j] = 0;
                }
            }
        }
        turnDelay = 0;
        year = 1149;
        month = 3;
        friarFavour = 3;
        friarSeen = false;
        ladyRescued = false;
    }

    /**
     * With probe set, only reports whether a save record exists. Otherwise parses it as
     * comma-terminated integers in the order saveGame writes them and fills the side, node and
     * campaign state.
     */
    public boolean loadGame(boolean probe) {
        byte[] blob = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("dotc.sav", true);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            if (en.numRecords() > 0) {
                blob = rs.getRecord(en.nextRecordId());
            }
            // Closed as soon as it is read, so a probe or a missing record leaves it closed too.
            rs.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        if (probe) {
            if (blob == null) {
                return false;
            }
            return true;
        }
        try {
            if (blob == null) {
                return false;
            }
            int i = 0;
            String raw = new String(blob, 0, blob.length);
            String token = "";
            int count = 0;
            // 176 values: 6 sides of 10, 18 nodes of 6, then 8 campaign values.
            int[] vals = new int[176];
            for (int c = 0; c < raw.length(); c++) {
                // Each value ends at a comma; text after the last comma is ignored.
                if (raw.substring(c, c + 1).equals(",")) {
                    vals[count] = Integer.parseInt(token);
                    count++;
                    token = "";
                } else {
                    token = token + raw.substring(c, c + 1);
                }
            }
            for (int s = 0; s < 6; s++) {
                this.kindTable[s] = vals[i++];
                this.homeNode[s] = vals[i++];
                this.sideClass[s] = vals[i++];
                this.gold[s] = vals[i++];
                this.pos[s] = vals[i++];
                this.actions[s] = vals[i++];
                for (int k = 0; k < 4; k++) {
                    this.armies[s][k] = vals[i++];
                }
            }
            for (int n = 0; n < 18; n++) {
                owner[n] = vals[i++];
                for (int k = 0; k < 4; k++) {
                    garrison[n][k] = vals[i++];
                }
                hasCastle[n] = vals[i++] == 1;
            }
            cursorNode = vals[i++];
            ladyRescued = vals[i++] == 1;
            turnDelay = vals[i++];
            year = vals[i++];
            month = vals[i++];
            friarFavour = vals[i++];
            friarSeen = vals[i++] == 1;
            this.score = vals[i++];
            System.gc();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        // Names depend on the difficulty, which loadSettings read earlier.
        restoreNames();
        return true;
    }

    /**
     * Writes the campaign as one comma-terminated text record, replacing the existing record if
     * there is one; the field order must match loadGame.
     */
    public void saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("dotc.sav", true);
            RecordEnumeration enumRecStore = rs.enumerateRecords(null, null, false);
            int idx;
            int aux = 0;
            if (enumRecStore.numRecords() == 0) {
                // getNextRecordID gives the id that addRecord will use for the first record.
                idx = rs.getNextRecordID();
                aux = 1;
            } else {
                idx = enumRecStore.nextRecordId();
            }
            String os = "";
            for (int i = 0; i < 6; i++) {
                os = os + this.kindTable[i] + ",";
                os = os + this.homeNode[i] + ",";
                os = os + this.sideClass[i] + ",";
                os = os + this.gold[i] + ",";
                os = os + this.pos[i] + ",";
                os = os + this.actions[i] + ",";
                for (int k = 0; k < 4; k++) {
                    os = os + this.armies[i][k] + ",";
                }
            }
            for (int n = 0; n < 18; n++) {
                os = os + owner[n] + ",";
                for (int k = 0; k < 4; k++) {
                    os = os + garrison[n][k] + ",";
                }
                os = os + (hasCastle[n] ? 1 : 0) + ",";
            }
            os = os
                + cursorNode + ","
                + (ladyRescued ? 1 : 0) + ","
                + turnDelay + ","
                + year + ","
                + month + ","
                + friarFavour + ","
                + (friarSeen ? 1 : 0) + ","
                + score + ",";
            byte[] attr = os.getBytes();

            if (aux == 1) {
                rs.addRecord(attr, 0, attr.length);
            }
            else {
                rs.setRecord(idx, attr, 0, attr.length);
            }
            rs.closeRecordStore();
            System.gc();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.hasSavedGame = true;
    }

    /**
     * Reads the settings record: five entries of a 6-digit score and a 3-byte name, 45 bytes, then
     * one byte each for difficulty, sound and saveVersion, 48 in all.
     */
    public boolean loadSettings(boolean probe) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore("dotcset.sav", true);
            RecordEnumeration enumRecStore = rs.enumerateRecords(null, null, false);
            if (enumRecStore.numRecords() > 0) {
                data = rs.getRecord(enumRecStore.nextRecordId());
            }
            // Closed as soon as it is read, so a probe or a missing or unparsable record leaves it
            // closed too.
            rs.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        if (probe) {
            if (data == null) {
                return false;
            }
            return true;
        }
        try {
            if (data == null) {
                return false;
            }
            int idx = 0;
            for (int record = 0; record < scoreTable.length; record++) {
                String raw = new String(data, idx, 6);
                scoreTable[record] = Integer.parseInt(raw);
                idx += 6;
                nameTable[record] = new String(data, idx, 3);
                idx += 3;
            }
            this.difficulty = data[idx++];
            soundOn = data[idx++];
            saveVersion = data[idx++];
            System.gc();
            return true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the same 48-byte layout that loadSettings reads.
     */
    public void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("dotcset.sav", true);
            RecordEnumeration enumRecStore = rs.enumerateRecords(null, null, false);
            int isNew = 0;
            int aux;
            if (enumRecStore.numRecords() == 0) {
                aux = rs.getNextRecordID();
                isNew = 1;
            } else {
                aux = enumRecStore.nextRecordId();
            }
            byte[] attr = new byte[48];
            int idx = 0;
            for (int record = 0; record < scoreTable.length; record++) {
                String tmp = new Integer(scoreTable[record]).toString();
                String prefix = "";
                /**
                 * Scores are padded to six digits, for example 100 to 000100.
                 */
                for (int k = 0; k < 6 - tmp.length(); k++) {
                    prefix = prefix + "0";
                }
                byte[] sv = (prefix + tmp).getBytes();
                for (int n = 0; n < sv.length; n++) {
                    attr[idx++] = sv[n];
                }
                byte[] name = nameTable[record].getBytes();
                int k;
                for (k = 0; k < name.length; k++) {
                    attr[idx++] = name[k];
                }
                // pad the name to 3 bytes
                for (int pad = k; pad < 3; pad++) {
                    attr[idx++] = 32;
                }
            }
            attr[idx++] = (byte) this.difficulty;
            attr[idx++] = (byte) soundOn;
            attr[idx++] = (byte) saveVersion;
            if (isNew == 1) {
                // Only the filled bytes, idx of them, are written.
                rs.addRecord(attr, 0, idx);
            } else {
                rs.setRecord(aux, attr, 0, idx);
            }
            rs.closeRecordStore();
            System.gc();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
