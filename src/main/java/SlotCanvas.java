/*
 * Runs a three-reel slot machine with a board feature and a ladder feature as a single full-screen
 * canvas. One thread runs run(), which fires any timed transition, drains the queued key presses,
 * advances the current screen and repaints, at about one frame per 35 ms. All state is static and
 * keyed by the integer screen id: ids with bit 0x80 draw the game layers over the background, and
 * ids with bit 0x100 draw a centred popup for a menu or a dialog. Every change of screen goes
 * through switchState, which runs enterState's exit and entry actions. Settings, high scores, help
 * flags and an unfinished game are saved to and loaded from record 0 with Data streams.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SlotCanvas extends FullCanvas implements Runnable {

    /**
     * Position of the notice panel; paint's panel loop walks this single entry, so panelY must
     * have the same length.
     */
    private static final int[] panelX = {
        29
    };

    private static final int[] panelY = {
        101
    };

    /**
     * Clip heights of the top, middle and bottom reel rows when a reel rests on a whole step; they
     * sum to 60, the height of the reel window.
     */
    public static final int[] rowHeights = {
        15, 30, 15
    };

    /**
     * Clip heights of the four rows drawn while a reel is halfway between steps; they also sum to
     * 60, so both layouts fill the same window.
     */
    public static final int[] halfStepRowHeights = {
        10, 20, 20, 10
    };

    /**
     * Y of the three letter rows in name entry: index 0 shows the next letter, 1 the current one,
     * 2 the previous one (see drawNameEntry).
     */
    public static final int[] textRowY = {
        136, 149, 168
    };

    /**
     * Screen X of each of the 22 board cells, indexed by cell number; cellY is the matching Y.
     * Both are used to draw lit cells and to place the chaser and the prize lamp.
     */
    private static final int[] cellX = {
        156, 157, 156, 142, 128, 114, 100, 86, 72, 57, 44, 42, 42, 44, 57, 72, 86, 100, 114, 128, 142, 156
    };

    private static final int[] cellY = {
        64, 76, 88, 89, 88, 89, 88, 89, 88, 89, 88, 76, 64, 52, 53, 52, 52, 51, 53, 52, 53, 52
    };

    /**
     * Positions of the nine ladder lamps; lamp i draws frame i + 1 of the 13-pixel lamp strips
     * built in loadImages.
     */
    private static final int[] lampX = {
        3, 21, 21, 3, 3, 21, 21, 3, 3
    };

    private static final int[] lampY = {
        84, 78, 64, 58, 44, 38, 24, 18, 4
    };

    /**
     * Frames between cursor steps on the board, indexed by rolled - 1 once rolled is 1..6; higher
     * rolls step every frame, lower ones every second frame.
     */
    private static final int[] cursorDelays = {
        2, 2, 2, 1, 1, 1
    };

    /**
     * One delay per dice sequence; the 21 entries line up with diceSequences, and the last one
     * belongs to the tumbling sequence 20.
     */
    private static final byte[] diceDelays = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1
    };

    private static final byte[] wheelDelays = {
        10, 4, 3
    };

    /**
     * One delay per prize lamp sequence, so the 13 entries match prizeLampSequences, which is
     * indexed by cellPrize.
     */
    private static final byte[] prizeLampDelays = {
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4
    };

    private static final byte[] chaserDelays = {
        3
    };

    /**
     * One delay per ladder arrow sequence, one for each of the nine rungs.
     */
    private static final byte[] ladderArrowDelays = {
        6, 5, 5, 4, 4, 4, 3, 3, 2
    };

    private static final byte[] boardSignDelays = {
        3, 3, 3, 3, 4, 4
    };

    /**
     * Sound played when reel 0, 1 or 2 comes to rest in spinReels.
     */
    private static final int[] stopSounds = {
        6, 11, 12
    };

    /**
     * Text tables read from /game.dat and /menu.dat at the end of loadImages; they stay null until
     * loading reaches that point.
     */
    private static String[] gameTexts;

    private static String[] menuTexts;

    private static MIDlet midlet;

    private static Display display;

    private static MenuList menu;

    private static TextPanel dialog;

    private static Random random;

    /**
     * Credit shown to the player; when targetScore is higher it counts up by step each frame in
     * the reel, board and ladder updates.
     */
    private static int currentScore;

    private static int targetScore;

    /**
     * Amount added per frame during a count-up, taken from scoreSteps.
     */
    private static int step;

    /**
     * High score slot the credit would reach, or -1; recomputed only by setTarget, and it gates
     * the save-score key and the scoreRanks blink.
     */
    private static int rank;

    private static boolean saveFlag;

    /**
     * One first-visit flag each for the reels (0), the board (1) and the ladder (2), so each help
     * dialog opens once; stored with the saved record.
     */
    private static boolean[] helpSeen = {
        false, false, false
    };

    public static SpriteAnimation wheel;

    public static SpriteAnimation ladderArrow;

    public static SpriteAnimation dice;

    public static SpriteAnimation boardSign;

    public static SpriteAnimation prizeLamp;

    public static SpriteAnimation chaser;

    private static BitmapFont darkFont;

    private static BitmapFont lightFont;

    /**
     * Time in milliseconds at which checkTimer fires the pending transition; 0 means no transition
     * is pending.
     */
    private static long transitionAt = 0L;

    private static long frameStart;

    private static int screen = 0;

    /**
     * Last game screen entered (133, 134 or 135), or 4 when no game is in progress; the menus
     * offer to continue only when it is not 4, and the save record includes game state on the same
     * condition.
     */
    private static int lastScreen = 4;

    /**
     * Screen that was left by the last switchState; enterState runs exit actions for it, and
     * checkTimer goes back to it from screen 227.
     */
    private static int prevScreen;

    /**
     * Destination of the pending timed transition, pause (screen 136) or popup resize (screen
     * 486).
     */
    private static int nextScreen;

    /**
     * Set when the first save record cannot be written; it blocks later writes and makes loading
     * end on a message dialog.
     */
    private static boolean saveFailed;

    /**
     * True after readSaved restored a game; the next entry to that game screen, or closing the
     * dialog, consumes it.
     */
    private static boolean restorePending;

    private static boolean finishRequested;

    /**
     * Frames left in pause screen 136 before it switches to nextScreen.
     */
    public static int pauseFrames;

    private static int lastCode = -1;

    /**
     * Horizontal spread of the striped image at the start of screen 10; starts at 176 and shrinks
     * by 5 per frame, so the stripes meet after 36 frames.
     */
    private static int introOffset;

    private static boolean figureShown;

    private static boolean leftLit;

    private static boolean rightLit;

    /**
     * Row of gameOverSequence to run next; sequenceRepeats counts the jumps already taken by
     * action 5.
     */
    private static int sequenceStep;

    private static int sequenceRepeats;

    private static boolean introDone;

    /**
     * Script for screen 10, one row per frame as {action, argument, count}. Actions 0 and 1 show
     * and hide the figure, 2 and 3 light the left and right flag, 4 turns both off, and for these
     * the argument is the sleep in milliseconds after the repaint. Action 5 jumps back to the row
     * given by its argument while fewer than count jumps have been made: row 6 sends the run back
     * to row 2 six times, so rows 2 to 5 play seven times in all.
     */
    private static int[][] gameOverSequence = {
        {
            1, 2000, 0
        }, {
            0, 1000, 0
        }, {
            2, 100, 0
        }, {
            4, 100, 0
        }, {
            3, 100, 0
        }, {
            4, 100, 0
        }, {
            5, 2, 6
        }, {
            4, 1000, 0
        }, {
            1, 1000, 0
        }
    };

    /**
     * Forces a repaint even on a frame whose screen did not ask for one; set by switchState and by
     * menu and dialog keys, cleared by refresh.
     */
    private static boolean repaintNeeded = false;

    /**
     * Requests that paint redraw the background and all three game layers; paint clears it at the
     * end, and without it each layer repaints only what changed.
     */
    private static boolean fullRedraw = false;

    /**
     * Top-left corner of the popup, kept centred on the 176x208 screen by updateResize.
     */
    private static int offsetX;

    private static int offsetY;

    /**
     * Current popup size; popups grow or shrink toward the requested size, at most 16 pixels per
     * axis per frame.
     */
    private static int panelW;

    private static int panelH;

    /**
     * Size change still to apply to reach the size requested by resizePanel.
     */
    private static int resizeDx;

    private static int resizeDy;

    /**
     * Which of the five menus is open; activateMenu and the back key in handleKeys read it to give
     * the items their meaning.
     */
    private static int menuKind;

    /**
     * Whether the reels are drawn with the lit or the unlit background; toggled by the flash in
     * updateTimers.
     */
    private static boolean reelsLit = true;

    /**
     * Off-and-on reel flashes still to show; while it is above 0, updateReels does nothing, so the
     * reels wait for the flash to end.
     */
    private static int reelFlashes;

    private static int reelFlashTimer;

    private static int boardY;

    /**
     * Toggles every 10 redrawn frames in updateTimers and drives the blinking labels, icons and
     * the attract frame.
     */
    private static boolean blink;

    private static int blinkTimer;

    /**
     * When true, the panel-bottom image on the reel screen blinks to mark that the credit reaches
     * the high score table.
     */
    private static boolean scoreRanks;

    /**
     * Makes the hint icon on the board and the ladder alternate between two raised frames.
     */
    private static boolean raised;

    /**
     * Two PatternRunners: index ladderRunner drives the nine ladder lamps and index boardRunner
     * drives the 22 board cells.
     */
    private static int runnerCount = 2;

    private static int ladderRunner = 0;

    private static int boardRunner = 1;

    private static PatternRunner[] runners = new PatternRunner[runnerCount];

    private static boolean[] lampsOn = new boolean[9];

    /**
     * Ladder state: 0 start, 1 first roll running, 2 waiting for the player's guess, 3 second roll
     * running, 4 fallen, 5 collecting, 6 top rung reached.
     */
    private static int ladderPhase;

    /**
     * Current ladder rung; collecting uses it as the scoreGains index, and reaching 9 pays the top
     * prize.
     */
    private static int rung;

    /**
     * Roll the player guessed against; the next roll is repeated until it differs, so the guess
     * never ties.
     */
    private static int previousRoll;

    /**
     * 0 when the ladder arrow showed frame 0 at the confirm key, 1 otherwise; 1 wins when the new
     * roll is lower than the previous one, 0 wins when it is higher.
     */
    private static int guess;

    /**
     * Lamp program loaded into the ladder runner when rung 9 is reached; PatternRunner.load
     * interprets the bytes.
     */
    private static final byte[] topPattern = {
        7, 2, 9, 8, 1, 9, 9, 1, 9, 8, 1, 9, 7, 3, 9
    };

    /**
     * Lamp program loaded into the ladder runner when a guess fails.
     */
    private static final byte[] fallPattern = {
        5, 1, -1, 11, 1, -1, 7, 3, -1
    };

    /**
     * Lamp program loaded into the ladder runner when the player collects.
     */
    private static final byte[] collectPattern = {
        7, 5, -1, 3, 1, -1
    };

    /**
     * Lamp states at the last ladder draw, so later frames repaint only the lamps that changed;
     * null forces a full draw.
     */
    private static boolean[] lastLamps = null;

    /**
     * Lit state of each board cell, written by the board runner and read by drawBoard.
     */
    private static boolean[] cellLit = new boolean[22];

    private static byte[][] chaserSequence = {
        {
            0, 1, 2, 3, 2, 1, 0, -1
        }
    };

    /**
     * Frame lists for the board sign. Sequence 0 is shown on a prize, 1 when the chaser moves, 3
     * at a capture, and 4 or 5 (picked at random) while the player stops the sign for prize 11.
     */
    private static final byte[][] boardSignSequences = {
        {
            0
        }, {
            1, 2, 1, 2, 1, 2, 0
        }, {
            3, 4, 3, 4, 3, 4
        }, {
            5
        }, {
            6, 7
        }, {
            6, 7, 8
        }
    };

    /**
     * Credit added per prize index. Indexes 1 to 9 are line wins and ladder rungs, and 12 is the
     * board's cash cell; 10 and 11 go through their own board paths instead of adding credit.
     */
    private static final int[] scoreGains = {
        0, 20, 30, 50, 100, 200, 300, 500, 1000, 2000, -1, -1, 3000
    };

    /**
     * Per-frame count-up step for each prize. Each gain is a whole multiple of its step (300 / 30
     * = 10 frames, 3000 / 100 = 30), so the count lands exactly on targetScore, which updateReels
     * tests for with ==.
     */
    private static final int[] scoreSteps = {
        0, 2, 3, 5, 10, 20, 30, 50, 100, 100, 0, 0, 100
    };

    /**
     * Prize index of each board cell; 0 means no prize, and the others index scoreGains and
     * prizeLampSequences.
     */
    private static final int[] cellPrizes = {
        2, 0, 2, 0, 4, 1, 1, 0, 0, 10, 11, 5, 11, 2, 4, 7, 0, 8, 10, 9, 11, 12
    };

    /**
     * Prize lamp frames indexed by cellPrize; entry 10 alone starts from frame 13 instead of 0.
     */
    private static final byte[][] prizeLampSequences = {
        {
            0
        }, {
            0, 1
        }, {
            0, 2
        }, {
            0, 3
        }, {
            0, 4
        }, {
            0, 5
        }, {
            0, 6
        }, {
            0, 7
        }, {
            0, 8
        }, {
            0, 9
        }, {
            13, 10
        }, {
            0, 11
        }, {
            0, 12
        }
    };

    /**
     * Board state: 0 waits for a roll or a collect, 1 dice running, 2 player choosing a cell, 5
     * counting a win, 6 waiting to leave, 7 sign running, 8 and 9 walking forward or back, 10
     * random cell, 11 intro pattern.
     */
    private static int boardState;

    /**
     * What the running board roll decides: 0 player move, 1 chaser move, 8 walk forward, 9 walk
     * back.
     */
    private static int rollMode;

    /**
     * 0 when the next board roll is the player's, 1 when it is the chaser's; it flips once the
     * free rolls are used up.
     */
    private static int chaserTurn;

    private static int cellPrize;

    private static int cursor;

    /**
     * Cell the player stands on; reachCell is the farthest cell the bouncing cursor may offer.
     */
    private static int playerCell;

    private static int reachCell;

    private static int direction;

    private static int delay;

    private static int chaserCell;

    /**
     * Starts at 3 in startBoard and drops by one per roll, stopping at -1; while it is positive
     * the turn does not pass to the chaser.
     */
    private static int freeRolls;

    /**
     * Holds the chaser sound until the chaser animation reaches frame 3.
     */
    private static boolean pendingSound;

    private static boolean[] lastCellLit = null;

    private static ScrollingText notice;

    /**
     * Text shown before the last showNotice, put back when a positive noticeTimer runs out.
     */
    private static String pendingNotice = null;

    private static int noticeTimer;

    private static boolean noticeVisible = true;

    /**
     * Number of off-and-on cycles the notice still blinks; while it is above 0, the reel and board
     * updates do nothing, so a win is shown before play goes on.
     */
    private static int messageTimer;

    private static int messageTick;

    /**
     * Wheel sprite sequences: 0 idle, 1 while nudges are offered, 2 while the reels spin.
     */
    private static final byte[][] wheelSequences = {
        {
            0, 1
        }, {
            2
        }, {
            3, 4, 5, 6
        }
    };

    private static final byte[][] ladderArrowSequences = {
        {
            0, 1
        }, {
            0, 1
        }, {
            0, 1
        }, {
            0, 1
        }, {
            0, 1
        }, {
            0, 1
        }, {
            0, 1
        }, {
            0, 1
        }, {
            0, 1
        }
    };

    /**
     * Dice sequences: 0 to 9 pair frame 3 with one of frames 4 to 13, 10 to 19 alternate the same
     * pairs three times, and 20 cycles frames 0 to 2 during a roll.
     */
    private static final byte[][] diceSequences = {
        {
            3, 4
        }, {
            3, 5
        }, {
            3, 6
        }, {
            3, 7
        }, {
            3, 8
        }, {
            3, 9
        }, {
            3, 10
        }, {
            3, 11
        }, {
            3, 12
        }, {
            3, 13
        }, {
            3, 4, 3, 4, 3, 4
        }, {
            3, 5, 3, 5, 3, 5
        }, {
            3, 6, 3, 6, 3, 6
        }, {
            3, 7, 3, 7, 3, 7
        }, {
            3, 8, 3, 8, 3, 8
        }, {
            3, 9, 3, 9, 3, 9
        }, {
            3, 10, 3, 10, 3, 10
        }, {
            3, 11, 3, 11, 3, 11
        }, {
            3, 12, 3, 12, 3, 12
        }, {
            3, 13, 3, 13, 3, 13
        },
        {
            0, 1, 2
        }
    };

    /**
     * Last roll: 0..5 on the board (raised to 1..6 once the dice stop) and 0..9 on the ladder.
     */
    private static int rolled;

    /**
     * Stop positions read as the last block of /res.dat; startSpin reads entry pick * 3 + reel
     * with pick in 0..63, so the table must hold at least 192 bytes.
     */
    private static byte[] reelTable;

    /**
     * Win lines: three symbol numbers that each reel's position modulo 9 must match, then the
     * prize index; 666 is not a scoreGains index and starts the board feature instead.
     */
    public static final int[][] winRows = {
        {
            0, 0, 0, 9
        }, {
            1, 1, 1, 3
        }, {
            2, 2, 2, 6
        }, {
            3, 3, 3, 5
        }, {
            4, 4, 4, 4
        }, {
            5, 5, 5, 1
        }, {
            6, 6, 6, 7
        }, {
            7, 7, 7, 666
        }, {
            8, 8, 8, 2
        }
    };

    /**
     * Per-reel spin state: positions run 0..11, reelLaps counts the wraps still to pass before the
     * reel may stop on reelTarget, and reelHalfStep marks the in-between frame.
     */
    private static boolean[] reelMoving = new boolean[3];

    private static boolean[] reelHeld = new boolean[3];

    private static int[] reelPos = new int[3];

    private static int[] reelTarget = new int[3];

    private static int[] reelLaps = new int[3];

    private static boolean[] reelHalfStep = new boolean[3];

    /**
     * Set when a spin moves a reel and cleared by resetReels; it stops unheld hold labels from
     * blinking after the spin.
     */
    private static boolean nudged;

    private static int nudgesLeft;

    private static boolean holdsOffered;

    /**
     * Frames before a spin resolves when all three reels were held, since no reel moves and
     * spinReels can then never report a stop.
     */
    private static int cooldown;

    /**
     * High score values, best first; scoreNames holds the matching names, and both are stored in
     * the save record.
     */
    public static int[] scoreValues = {
        5000, 2500, 1000, 750, 600
    };

    public static String[] scoreNames;

    /**
     * Right edge of each high score row's reveal clip; rows start 30 pixels apart and slide right
     * together.
     */
    private static int[] rowX = new int[5];

    private static int[] arrowFrame = new int[5];

    private static String[] amountTexts = new String[5];

    /**
     * Alphabet for name entry, read from /scores.dat; nameChars holds an index into it for each of
     * the three letters.
     */
    public static char[] letters;

    public static int[] nameChars = new int[3];

    public static int nameIndex;

    /**
     * Blink state of the selected letter frame in name entry; blinkCount counts frames down to the
     * next toggle.
     */
    public static boolean blinkOn = true;

    public static int blinkCount = 3;

    private static Image loadingImage;

    private static Image presplash;

    private static Image titleImage;

    private static Image background;

    private static Image[] dialogIcons;

    private static Image reelBgOn;

    private static Image reelBgOff;

    private static Image symbolStrip;

    private static Image symbolMid;

    private static Image symbolLow;

    private static Image symbolHigh;

    private static Image nameFrameOn;

    private static Image nameFrameOff;

    private static Image nameBg;

    private static Image introBg;

    private static Image arrowImage;

    private static Image sideImage;

    private static Image sideFlag;

    private static Image panelImage;

    private static Image lampOn;

    private static Image lampOff;

    private static Image boardSignImage;

    private static Image diceImage;

    private static Image wheelImage;

    private static Image ladderArrowImage;

    private static Image chaserImage;

    private static Image cellImage;

    private static Image scoreArrow;

    private static Image offerLabels;

    private static Image hintIcon;

    private static Image panelBottom;

    private static Image frameImage;

    private static Image menuIcon;

    private static Image menuIcon2;

    /**
     * Reader over /res.dat; loadFonts and loadImages read its images in the file's order, so the
     * reads must keep that order. It is closed after the last block.
     */
    private static ResourceReader resources;

    /**
     * Loop thread; run keeps going only while this is still the running thread, so setting it to
     * null ends the loop.
     */
    private static Thread thread = null;

    // set to true to end the game loop
    private static boolean stopRequested;

    /**
     * Loading progress from 0 to 16; paint turns it into a bar up to 168 pixels wide.
     */
    private static int loadProgress = 0;

    /**
     * Loads no fonts or images; the loop's start-up screens do that later. Each runner is bound to
     * the boolean array it lights.
     */
    public SlotCanvas(MIDlet owner, Display ownerDisplay) {
        midlet = owner;
        display = ownerDisplay;
        random = new Random();
        initReels();
        runners[ladderRunner] = new PatternRunner(lampsOn);
        runners[boardRunner] = new PatternRunner(cellLit);
    }

    /**
     * Needs darkFont and the images to be loaded first; the sprites start finished so they stay
     * still until a playSequence, and the prize lamp and chaser start hidden.
     */
    private static void initSprites() {
        notice = new ScrollingText(86, 10, 6, 3, -256, darkFont);
        wheel = new SpriteAnimation(wheelImage, wheelSequences, wheelDelays, 30, 30, 4);
        wheel.x = 14;
        wheel.y = 140;
        ladderArrow = new SpriteAnimation(ladderArrowImage, ladderArrowSequences, ladderArrowDelays, 19, 19, 1);
        ladderArrow.x = 48;
        ladderArrow.y = 27;
        ladderArrow.finished = true;
        dice = new SpriteAnimation(diceImage, diceSequences, diceDelays, 21, 21, 3);
        dice.x = 108;
        dice.y = 26;
        dice.finished = true;
        boardSign = new SpriteAnimation(boardSignImage, boardSignSequences, boardSignDelays, 40, 20, 4);
        boardSign.x = 84;
        boardSign.y = 65;
        boardSign.finished = true;
        prizeLamp = new SpriteAnimation(lampOn, prizeLampSequences, prizeLampDelays, 16, 13, 4);
        prizeLamp.visible = false;
        chaser = new SpriteAnimation(chaserImage, chaserSequence, chaserDelays, 20, 10, 2);
        chaser.visible = false;
        chaser.finished = true;
    }

    /**
     * Sets credit and target to the same value so no count-up is pending, then refreshes rank;
     * startGame uses 500.
     */
    public static void setTarget(int value) {
        targetScore = value;
        currentScore = value;
        rank = rankOf(currentScore);
    }

    /**
     * Starts a count-up of scoreGains[index] from the current credit. Example: credit 480 and
     * index 3 give target 530 with step 5, which takes 10 frames.
     */
    public static void advanceTarget(int index) {
        targetScore = currentScore + scoreGains[index];
        step = scoreSteps[index];
    }

    /**
     * Each pass fires a due timed transition, handles the queued keys, runs the screen's per-frame
     * work and repaints when the screen asked for it. Screens 0 to 2 load resources and then park
     * on id 98, which has no case, until their timer moves them on.
     */
    public void run() {
        stopRequested = false;
        while (!stopRequested && thread == Thread.currentThread()) {
            try {
                if (transitionAt > 0L) {
                    checkTimer();
                }
                handleKeys();
                boolean redraw = false;
                switch (screen) {
                    case 0:
                        // Shows the pre-splash and moves to screen 1 four seconds later.
                        switchLater(4000, 1);
                        try {
                            presplash = Image.createImage("/presplash.png");
                        } catch (Exception ignored) {}
                        refresh();
                        screen = 98;
                        break;
                    case 1:
                        switchLater(4000, 2);
                        loadFonts();
                        refresh();
                        screen = 98;
                        break;
                    case 2:
                        // loadImages sets its own progress and screen 2 while it reads; after it
                        // returns, the loop parks until the timer moves to screen 3.
                        switchLater(3000, 3);
                        loadScores();
                        SoundManager.playSound(0, 1);
                        loadImages();
                        initSprites();
                        screen = 98;
                        break;
                    case 3:
                        // When the first save failed, the player sees a message, and closing it
                        // leads to the attract screen.
                        if (saveFailed) {
                            finishRequested = true;
                            openDialog(menuTexts[19]);
                            break;
                        }
                        switchState(137);
                        break;
                    case 10:
                        // Screen 10 first slides the stripes together, then runs one script row
                        // per frame; each row's sleep blocks this thread, so keys wait until the
                        // row ends.
                        if (introDone) {
                            break;
                        }
                        if (introOffset > 0) {
                            introOffset -= 5;
                            if (introOffset <= 0) {
                                introOffset = 0;
                            }
                        } else {
                            // A row is consumed before it runs, so the jump in action 5 sets the
                            // index of the row to run next.
                            if (sequenceStep < gameOverSequence.length) {
                                int[] entry = gameOverSequence[sequenceStep];
                                int action = entry[0];
                                int target = entry[1];
                                int count = entry[2];
                                sequenceStep++;
                                boolean refreshNeeded = true;
                                switch (action) {
                                    case 0:
                                        figureShown = true;
                                        break;
                                    case 1:
                                        figureShown = false;
                                        break;
                                    case 2:
                                        leftLit = true;
                                        break;
                                    case 3:
                                        rightLit = true;
                                        break;
                                    case 4:
                                        leftLit = false;
                                        rightLit = false;
                                        break;
                                    case 5:
                                        // jump back in the table a limited number of times
                                        if (sequenceRepeats < count) {
                                            sequenceStep = target;
                                            sequenceRepeats++;
                                        }
                                        refreshNeeded = false;
                                        break;
                                }
                                if (refreshNeeded) {
                                    refresh();
                                    pause(target);
                                }
                                break;
                            }
                            // Reached once the script is done: plays the closing sound and stops
                            // advancing, leaving the final text for paint.
                            SoundManager.playSound(1, 1);
                            introDone = true;
                        }
                        redraw = true;
                        break;
                    case 11:
                        // Slides the high score rows 10 pixels right per frame until the last row,
                        // which starts at -120, reaches 176 after 30 frames; each row's arrow
                        // steps through four frames as it moves.
                        if (rowX[4] < 176) {
                            int column = 5;
                            while (--column >= 0) {
                                rowX[column] += 10;
                                arrowFrame[column]++;
                                if (arrowFrame[column] >= 4) {
                                    arrowFrame[column] = 0;
                                }
                            }
                            redraw = true;
                        }
                        break;
                    case 133:
                        updateReels();
                        redraw = true;
                        break;
                    case 134:
                        updateBoard();
                        redraw = true;
                        break;
                    case 135:
                        updateLadder();
                        redraw = true;
                        break;
                    case 136:
                        // Pause screen: counts pauseFrames down, then enters nextScreen through
                        // switchState so its entry actions run.
                        if (pauseFrames > 0) {
                            pauseFrames--;
                        } else {
                            switchState(nextScreen);
                        }
                        redraw = true;
                        break;
                    case 137:
                        redraw = true;
                        fullRedraw = true;
                        break;
                    case 140:
                        blinkCount--;
                        if (blinkCount <= 0) {
                            blinkOn = !blinkOn;
                            blinkCount = 3;
                        }
                        redraw = true;
                        break;
                    case 227:
                        redraw = true;
                        break;
                    case 486:
                        updateResize();
                        redraw = true;
                        fullRedraw = true;
                        break;
                }
                // updateTimers runs only on frames that repaint, so sprites, runners and blink
                // timers stand still on screens that do not redraw.
                if (redraw || repaintNeeded) {
                    updateTimers();
                    refresh();
                }
                // Sleeps out the rest of a 35 ms frame, but only when more than 10 ms remain.
                long frameTime = 35L - (System.currentTimeMillis() - frameStart);
                if (frameTime > 10L) {
                    pause(frameTime);
                }
                frameStart = System.currentTimeMillis();
                // A moving chaser crosses the background, so each frame it moves repaints the
                // whole game area.
                if (chaser != null && !chaser.finished) {
                    fullRedraw = true;
                }
            } catch (Exception ex) {
                System.out.println("Exception in run: ");
                ex.printStackTrace();
            }
        }
    }

    public void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {}
    }

    /**
     * Paints now, because serviceRepaints waits for the pending paint, then lets other threads
     * run.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
        Thread.yield();
        repaintNeeded = false;
    }

    /**
     * Handles every key queued by keyPressed; pollKey returns -66 once the queue is empty. Any key
     * on screen 10 skips to the attract screen, and any key on screen 11 opens the main menu.
     */
    private void handleKeys() {
        if (!SoundManager.hasKeyEvent()) {
            return;
        }
        while (true) {
            int key;
            if ((key = SoundManager.pollKey()) == -66) {
                return;
            }
            switch (screen) {
                case 10:
                    switchState(137);
                    continue;
                case 11:
                    openMenu(0);
                    continue;
                case 133:
                    // Reel keys are ignored while a win is still counting up.
                    if (targetScore > currentScore) {
                        continue;
                    }
                    switch (key) {
                        // Keys 1 to 3 act on reels 0 to 2: while nudges remain they nudge,
                        // otherwise they toggle a hold if holds are offered.
                        case 1:
                            if (nudgesLeft > 0) {
                                nudgeReel(0);
                                continue;
                            }
                            if (holdsOffered) {
                                toggleReel(0);
                            }
                            continue;
                        case 2:
                            if (nudgesLeft > 0) {
                                nudgeReel(1);
                                continue;
                            }
                            if (holdsOffered) {
                                toggleReel(1);
                            }
                            continue;
                        case 3:
                            if (nudgesLeft > 0) {
                                nudgeReel(2);
                                continue;
                            }
                            if (holdsOffered) {
                                toggleReel(2);
                            }
                            continue;
                        case 5:
                            {
                                startSpin();
                                continue;
                            }
                        // The save-score menu opens only when the credit reaches the high score
                        // table.
                        case 15:
                            if (rank >= 0) {
                                openMenu(3);
                            }
                            continue;
                        case 16:
                            openMenu(2);
                            continue;
                    }
                    continue;
                case 134:
                    switch (key) {
                        case 5:
                            // Key 5 on the board does what the board state waits for: roll,
                            // confirm the cursor cell, leave after a capture, or stop the sign.
                            switch (boardState) {
                                case 0:
                                    prizeLamp.visible = false;
                                    raised = false;
                                    blink = false;
                                    rollDice();
                                    boardState = 1;
                                    // rollMode records whose roll this is before chaserTurn flips.
                                    // With freeRolls at 3 the player rolls three times (3, 2, 1,
                                    // then 0 and the turn passes); after that freeRolls rests at
                                    // -1 and the turn flips on every roll.
                                    rollMode = chaserTurn;
                                    if (freeRolls >= 0) {
                                        freeRolls--;
                                    }
                                    if (freeRolls <= 0) {
                                        chaserTurn = 1 - chaserTurn;
                                    }
                                    fullRedraw = true;
                                    continue;
                                case 2:
                                    selectCell(cursor);
                                    // freeRolls is exactly 0 only right after the third free roll,
                                    // so the chaser first appears when that move is confirmed.
                                    if (freeRolls == 0) {
                                        placeChaser();
                                    }
                                    continue;
                                case 6:
                                    boardSign.playSequence(0, 1);
                                    prizeLamp.visible = false;
                                    fullRedraw = true;
                                    flashReels(3);
                                    pauseThen(133, true);
                                    continue;
                                case 7:
                                    // The sign frame shown at the press picks the outcome: frame 0
                                    // rolls and walks back, 1 rolls and walks forward, 2 jumps to
                                    // a random cell.
                                    boardSign.finished = true;
                                    switch (boardSign.frameIndex) {
                                        case 0:
                                            rollDice();
                                            boardState = 1;
                                            rollMode = 9;
                                            continue;
                                        case 1:
                                            rollDice();
                                            boardState = 1;
                                            rollMode = 8;
                                            continue;
                                        case 2:
                                            boardState = 10;
                                            delay = 20;
                                            continue;
                                    }
                                    continue;
                            }
                            continue;
                        case 7:
                            {
                                // Collecting needs a prize cell and a waiting board; once the free
                                // rolls are used it also needs chaserTurn 1, that is, right after
                                // the player's own move and before the chaser's.
                                boolean canSpin = boardState == 0 && cellPrize > 0;
                                if (freeRolls <= 0) {
                                    canSpin = canSpin && chaserTurn == 1;
                                }
                                if (canSpin) {
                                    prizeLamp.visible = false;
                                    raised = false;
                                    blink = false;
                                    fullRedraw = true;
                                    if (cellPrize == 12) {
                                        SoundManager.playSound(2, 1);
                                    } else {
                                        SoundManager.playSound(10, 1);
                                    }
                                    // Prize 11 does not add credit: it starts the sign, which key
                                    // 5 later stops in board state 7.
                                    if (cellPrize == 11) {
                                        if (randomInt(2) == 0) {
                                            boardSign.playSequence(5, 0);
                                        } else {
                                            boardSign.playSequence(4, 0);
                                        }
                                        boardState = 7;
                                        showNotice(gameTexts[9], 0);
                                        continue;
                                    }
                                    // Prize 12 also blinks its amount for 5 cycles before the
                                    // count-up in board state 5.
                                    if (cellPrize == 12) {
                                        showNotice(formatScore(scoreGains[12]), 0);
                                        messageTimer = 5;
                                    }
                                    advanceTarget(cellPrize);
                                    setCursor(-1);
                                    boardState = 5;
                                }
                                continue;
                            }
                        case 16:
                            openMenu(2);
                            continue;
                    }
                    continue;
                case 135:
                    switch (key) {
                        case 5:
                            // Ladder confirm: reads the guess from the arrow frame, then rolls
                            // again until the result differs from the previous roll, so there is
                            // always a higher or lower answer.
                            if (ladderPhase == 2) {
                                ladderArrow.finished = true;
                                raised = false;
                                if (ladderArrow.frameIndex == 0) {
                                    guess = 0;
                                } else {
                                    guess = 1;
                                }
                                previousRoll = rolled;
                                do {
                                    rollDice();
                                } while (rolled == previousRoll);
                                runners[ladderRunner].applyMode(3, rung);
                                ladderPhase = 3;
                            }
                            continue;
                        case 7:
                            // Collects the prize of the current rung and waits for the collect
                            // pattern to finish in ladder phase 5.
                            if (ladderPhase == 2) {
                                ladderArrow.finished = true;
                                raised = false;
                                SoundManager.playSound(10, 1);
                                runners[ladderRunner].load(collectPattern);
                                ladderPhase = 5;
                                advanceTarget(rung);
                            }
                            continue;
                        case 16:
                            openMenu(2);
                            continue;
                    }
                    continue;
                case 137:
                    if (key == 16) {
                        openMenu(0);
                    }
                    continue;
                case 140:
                    {
                        // Keys 10 and 11 move the current letter back and forward with wraparound;
                        // keys 14 and 16 move to the next letter, and after the third the entry
                        // goes into the table.
                        int letter = nameChars[nameIndex];
                        switch (key) {
                            case 10:
                                letter--;
                                break;
                            case 11:
                                letter++;
                                break;
                            case 14:
                            case 16:
                                nameIndex++;
                                if (nameIndex >= 3) {
                                    char[] typed = new char[3];
                                    int position = 3;
                                    while (--position >= 0) {
                                        typed[position] = letters[nameChars[position]];
                                    }
                                    // showHighScores goes through switchState, which flushes the
                                    // keys left in the queue, so return ends the handling of this
                                    // batch.
                                    insertScore(currentScore, new String(typed));
                                    showHighScores();
                                    showNotice(null, 0);
                                    fullRedraw = true;
                                    return;
                                }
                                break;
                        }
                        if (letter < 0) {
                            letter = letters.length - 1;
                        }
                        if (letter >= letters.length) {
                            letter = 0;
                        }
                        nameChars[nameIndex] = letter;
                        repaint();
                        continue;
                    }
                case 356:
                    switch (key) {
                        case 10:
                            menu.moveSelection(0);
                            break;
                        case 11:
                            menu.moveSelection(1);
                            break;
                        case 14:
                        case 15:
                            activateMenu();
                            break;
                        // Back: leaving the main menu goes to the attract screen when there is no
                        // game, otherwise to the in-game menu; leaving the other menus returns to
                        // their parent or to the game.
                        case 16:
                            menu = null;
                            System.gc();
                            switch (menuKind) {
                                case 0:
                                    if (lastScreen == 4) {
                                        switchState(137);
                                        break;
                                    }
                                    openMenu(2);
                                    break;
                                case 1:
                                    openMenu(0);
                                    break;
                                case 2:
                                case 3:
                                    switchState(lastScreen);
                                    break;
                                case 4:
                                    openMenu(2);
                                    break;
                            }
                            break;
                    }
                    repaintNeeded = true;
                    continue;
                case 357:
                    {
                        int flags = dialog.getScrollFlags();
                        switch (key) {
                            case 14:
                            case 15:
                                // Keys 14 and 15 scroll only while the dialog reports more text
                                // below.
                                if ((flags & 2) > 0) {
                                    dialog.scroll(2);
                                    repaintNeeded = true;
                                }
                                continue;
                            case 16:
                                dialog = null;
                                System.gc();
                                // Closing the dialog goes to the attract screen after a save
                                // failure, back to the restored game after a load, and otherwise
                                // to the in-game menu.
                                if (finishRequested) {
                                    switchState(137);
                                    continue;
                                }
                                if (restorePending) {
                                    restorePending = false;
                                    fullRedraw = true;
                                    switchState(lastScreen);
                                    continue;
                                }
                                openMenu(2);
                                continue;
                        }
                    }
            }
        }
    }

    /**
     * Records how far the popup must grow or shrink from its current size and starts the resize
     * screen, which switches to screenId when done.
     */
    private static void resizePanel(int screenId, int x, int y) {
        nextScreen = screenId;
        resizeDx = x - panelW;
        resizeDy = y - panelH;
        switchState(486);
    }

    // grows or shrinks the popup panel by at most 16 pixels per axis and frame
    private static void updateResize() {
        // done stays true only on a frame that starts with no size left to change, so the switch
        // happens one frame after the last step. Growing from 0 to 176 wide takes 11 steps.
        boolean done = true;
        int dx = resizeDx;
        int dy = resizeDy;
        if (dx != 0) {
            if (dx > 16) {
                dx = 16;
            }
            if (-dx > 16) {
                dx = -16;
            }
            panelW += dx;
            done = false;
        }
        if (dy != 0) {
            if (dy > 16) {
                dy = 16;
            }
            if (-dy > 16) {
                dy = -16;
            }
            panelH += dy;
            done = false;
        }
        resizeDx -= dx;
        resizeDy -= dy;
        // Shift binds looser than minus, so this is (176 - panelW) / 2; a 100-pixel panel gets
        // offsetX 38.
        offsetX = 176 - panelW >> 1;
        offsetY = 208 - panelH >> 1;
        if (done) {
            switchState(nextScreen);
        }
    }

    /**
     * Builds the item list for the menu kind, then opens it as a popup sized to the list. Kind 0
     * adds its first item only when a game is in progress, and activateMenu shifts indexes to
     * match.
     */
    private static void openMenu(int kind) {
        SoundManager.stopSound();
        menuKind = kind;
        String title = null;
        String[] items = null;
        boolean hasPrev = lastScreen != 4;
        switch (kind) {
            case 0:
                {
                    int count;
                    if (hasPrev) {
                        count = 4;
                    } else {
                        count = 3;
                    }
                    items = new String[count];
                    if (hasPrev) {
                        items[0] = menuTexts[3];
                    }
                    // Fills from the end, so the last three items keep their texts whether or not
                    // the first item exists.
                    items[count - 3] = menuTexts[4];
                    items[count - 2] = menuTexts[5];
                    items[count - 1] = menuTexts[6];
                    break;
                }
            case 1:
                items = new String[]{menuTexts[13], menuTexts[14]};
                break;
            case 2:
                items = new String[]{menuTexts[3], menuTexts[8], menuTexts[9], menuTexts[12]};
                break;
            case 3:
                title = menuTexts[15];
                items = new String[]{menuTexts[0], menuTexts[1]};
                break;
            case 4:
                items = new String[]{menuTexts[10], menuTexts[11]};
                break;
        }
        menu = new MenuList(title, items, lightFont, 4);
        resizePanel(356, menu.maxWidth, menu.totalHeight);
    }

    /**
     * Runs the selected item of the open menu. In kind 0 the index is shifted by one when no game
     * is in progress, so index 1 always means new game.
     */
    public void activateMenu() {
        int selected = menu.selectedIndex;
        switch (menuKind) {
            case 0:
                if (lastScreen == 4) {
                    selected++;
                }
                switch (selected) {
                    case 0:
                        pauseThen(lastScreen, false);
                        break;
                    case 1:
                        startGame();
                        break;
                    case 2:
                        showHighScores();
                        break;
                    case 3:
                        openMenu(1);
                        break;
                }
                break;
            case 1:
                switch (selected) {
                    case 0:
                        openMenu(0);
                        break;
                    case 1:
                        quit();
                        break;
                }
                break;
            case 2:
                switch (selected) {
                    case 0:
                        switchState(lastScreen);
                        break;
                    case 1:
                        {
                            String text;
                            // Help text follows the last game screen and matches the first-visit
                            // help dialogs: 18 for the board, 17 for the ladder, 16 otherwise.
                            switch (lastScreen) {
                                case 134:
                                    text = menuTexts[18];
                                    break;
                                case 135:
                                    text = menuTexts[17];
                                    break;
                                default:
                                    text = menuTexts[16];
                                    break;
                            }
                            openDialog(text);
                            break;
                        }
                    case 2:
                        openMenu(4);
                        break;
                    case 3:
                        openMenu(0);
                        break;
                }
                break;
            case 3:
                switch (selected) {
                    case 0:
                        switchState(140);
                        break;
                    case 1:
                        openMenu(2);
                        break;
                }
                break;
            case 4:
                switch (selected) {
                    case 0:
                        // Sound options set the volume to full or to zero and go back to the
                        // in-game menu.
                        SoundManager.setVolume(255);
                        openMenu(2);
                        break;
                    case 1:
                        SoundManager.setVolume(0);
                        openMenu(2);
                        break;
                }
                break;
        }
    }

    /**
     * Dialog popups fill the whole screen; the text panel is 166 by 180 and is painted 5 pixels in
     * from the corner.
     */
    private static void openDialog(String text) {
        dialog = new TextPanel(text, dialogIcons, 166, 180, lightFont);
        resizePanel(357, 176, 208);
    }

    /**
     * Each flash is 5 frames off and 5 frames on, counted down in updateTimers, so 3 flashes last
     * 30 frames and end lit.
     */
    private static void flashReels(int ticks) {
        reelFlashes = ticks;
        reelFlashTimer = 5;
    }

    /**
     * Starts a new game with 500 credit and clears all reel motion, holds and offers, but keeps
     * reel positions; the reels open after the pause screen.
     */
    private static void startGame() {
        setTarget(500);
        reelMoving = new boolean[]{false, false, false};
        reelHeld = new boolean[]{false, false, false};
        reelLaps = new int[]{0, 0, 0};
        reelHalfStep = new boolean[]{false, false, false};
        resetReels();
        reelsLit = true;
        reelFlashes = 0;
        scoreRanks = false;
        restorePending = false;
        noticeVisible = true;
        pauseThen(133, false);
    }

    private static void resumeReels() {
        scoreRanks = rank > 0;
    }

    /**
     * One reel frame, in priority order: wait out a flash or a blinking message, count a win up,
     * count down an all-held spin, otherwise move the spinning reels and resolve the line when the
     * last one stops.
     */
    private static void updateReels() {
        if (reelFlashes > 0) {
            return;
        }
        if (messageTimer > 0) {
            return;
        }
        if (targetScore > currentScore) {
            currentScore += step;
            showNotice(formatScore(currentScore), 0);
            // When the count-up lands on the target, setTarget refreshes rank and the wheel
            // animation resumes.
            if (currentScore == targetScore) {
                setTarget(currentScore);
                wheel.finished = false;
            }
        } else if (cooldown > 0) {
            cooldown--;
            if (cooldown == 0) {
                resolveLine(true, false);
            }
        } else if (spinReels()) {
            resolveLine(true, false);
        }
    }

    /**
     * Matches the reel positions against winRows and pays, starts a feature, or makes an offer.
     * stopped means the reels just came to rest and clears holds and offers; forced means a nudge
     * and lets a win pay without a stop. With both false, from enterState, a win is ignored and
     * only the notice and the wheel are refreshed.
     */
    public static void resolveLine(boolean stopped, boolean forced) {
        fullRedraw = true;
        scoreRanks = rank >= 0;
        int win = 0;
        for (int row = 0; row < winRows.length; row++) {
            int[] pattern = winRows[row];
            boolean ok = true;
            int reel = 3;
            while (--reel >= 0) {
                // Positions 9 to 11 fold onto symbols 0 to 2: {10, 1, 1} matches row 1, which pays
                // prize 3.
                ok = ok && reelPos[reel] % 9 == pattern[reel];
            }
            if (ok) {
                win = pattern[3];
                break;
            }
        }
        if (stopped) {
            resetReels();
        }
        if (win > 0 && (stopped || forced)) {
            nudgesLeft = 0;
            wheel.setSequence(0);
            wheel.finished = true;
            boolean jackpot = win == 9;
            // Three 7s always start the board feature; other wins below the jackpot start the
            // ladder at that rung one time in three.
            if (win == 666) {
                startBoard();
                pauseThen(134, false);
                return;
            }
            if (win < 9 && randomInt(3) == 0) {
                rung = win;
                startLadder();
                pauseThen(135, true);
                return;
            }
            if (jackpot) {
                SoundManager.playSound(7, 1);
            } else {
                SoundManager.playSound(10, 1);
            }
            showNotice(formatScore(scoreGains[win]), 0);
            advanceTarget(win);
            messageTimer = 5;
            return;
        }
        // With under 20 credit, the price of a spin, game over follows one second later. Otherwise
        // a stop offers holds or nudges: randomInt(7) gives holds on 1, four nudges on 2 and 1 to
        // 6 nudges on 4.
        if (currentScore < 20) {
            switchLater(1000, 10);
        } else if (stopped) {
            switch (randomInt(7)) {
                case 1:
                    holdsOffered = true;
                    break;
                case 2:
                    nudgesLeft = 4;
                    break;
                case 4:
                    nudgesLeft = randomInt(6) + 1;
                    break;
            }
        }
        if (nudgesLeft > 0) {
            showNotice(replaceTokens(gameTexts[2], new String[]{"%n%"}, new String[]{Integer.toString(nudgesLeft)}), 0);
        } else if (holdsOffered) {
            showNotice(gameTexts[3], 0);
        } else {
            showNotice(formatScore(currentScore), 0);
        }
        if (nudgesLeft > 0) {
            wheel.setSequence(1);
        } else {
            wheel.setSequence(0);
        }
    }

    /**
     * Draws the three reels 31 pixels apart from x 44, then the hold and nudge labels and the
     * wheel. Each row image is a vertical strip of symbol frames as tall as the row, so a frame is
     * chosen by shifting the image up by frame * rowH.
     */
    private static void drawReels(Graphics graphics) {
        graphics.setClip(0, boardY, 176, 208);
        // The panel-bottom strip has 15-pixel frames; lift 15 shows its second frame when the
        // credit reaches the table and blink is on.
        int lift = 0;
        if (blink && scoreRanks) {
            lift = 15;
        }
        graphics.setClip(0, 181, 39, 15);
        graphics.drawImage(panelBottom, 0, 181 - lift, Graphics.TOP | Graphics.LEFT);
        int reelX = 44;
        for (int reel = 0; reel < 3; reel++) {
            int reelY = 125;
            graphics.setClip(reelX, reelY, 30, 60);
            if (reelsLit) {
                graphics.drawImage(reelBgOn, reelX, reelY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(reelBgOff, reelX, reelY, Graphics.TOP | Graphics.LEFT);
            }
            int rows = 3;
            if (reelHalfStep[reel]) {
                rows++;
            }
            int row = rows;
            while (--row >= 0) {
                int clipH = 30;
                int symbol = reelPos[reel];
                Image image = null;
                int rowH;
                // A half-step shows the symbols at positions -1, 0, +1 and +2 in four rows,
                // between the whole-step views of -1..+1 and 0..+2.
                if (reelHalfStep[reel]) {
                    rowH = halfStepRowHeights[row];
                    switch (row) {
                        case 0:
                            image = symbolHigh;
                            symbol--;
                            break;
                        case 1:
                            image = symbolMid;
                            break;
                        case 2:
                            image = symbolMid;
                            symbol++;
                            break;
                        case 3:
                            image = symbolHigh;
                            symbol += 2;
                            break;
                    }
                } else {
                    rowH = rowHeights[row];
                    switch (row) {
                        case 0:
                            image = symbolLow;
                            symbol--;
                            break;
                        case 1:
                            image = symbolStrip;
                            break;
                        case 2:
                            image = symbolLow;
                            symbol++;
                            break;
                    }
                }
                // Symbol indexes wrap within 0..11 and then fold to frames 0..8. Example: position
                // 0 puts symbol 11 in the top row, which draws frame 2.
                if (symbol < 0) {
                    symbol = 11;
                }
                if (symbol >= 12) {
                    symbol = 0;
                }
                int frame = symbol % 9;
                graphics.setClip(reelX, reelY, 176, rowH);
                graphics.drawImage(image, reelX, reelY - frame * rowH, Graphics.TOP | Graphics.LEFT);
                reelY += rowH;
            }
            graphics.setClip(0, 189, 176, 15);
            // While nudges remain every label blinks between the frames at -30 and -45.
            if (nudgesLeft > 0) {
                int labelDy;
                if (blink) {
                    labelDy = -45;
                } else {
                    labelDy = -30;
                }
                graphics.drawImage(offerLabels, reelX, 189 + labelDy, Graphics.TOP | Graphics.LEFT);
            } else if (holdsOffered) {
                int labelDy;
                // With holds offered, held reels show the -15 frame; unheld ones show frame 0 and
                // blink to -15 only until a spin has set nudged.
                if (!reelHeld[reel] && (nudged || !blink)) {
                    labelDy = 0;
                } else {
                    labelDy = -15;
                }
                graphics.drawImage(offerLabels, reelX, 189 + labelDy, Graphics.TOP | Graphics.LEFT);
            }
            reelX += 31;
        }
        wheel.paint(graphics, fullRedraw);
    }

    /**
     * Sets screen directly, so entry actions run only when the pause hands over through
     * switchState. A short pause leaves pauseFrames as it is, and callers that need a longer wait
     * set it right after.
     */
    private static void pauseThen(int screenId, boolean longPause) {
        nextScreen = screenId;
        screen = 136;
        if (longPause) {
            pauseFrames = 10;
        }
    }

    /**
     * Runs once per redrawn frame on any screen: advances every sprite and both runners, restores
     * a delayed notice, and drives the message blink, reel flash and general blink.
     */
    private static void updateTimers() {
        dice.advance();
        boardSign.advance();
        prizeLamp.advance();
        chaser.advance();
        wheel.advance();
        ladderArrow.advance();
        int reelIndex = runnerCount;
        while (--reelIndex >= 0) {
            runners[reelIndex].tick();
        }
        // A negative or zero timer never counts, so a notice shown with ticks 0 or -1 stays up.
        if (noticeTimer > 0) {
            noticeTimer--;
            if (noticeTimer == 0) {
                showNotice(pendingNotice, 0);
                pendingNotice = null;
            }
        }
        if (messageTimer > 0) {
            messageTick--;
            // Toggles visibility every 5 frames and counts a cycle on each off-to-on change, so
            // messageTimer 5 blinks for about 50 frames and ends visible.
            if (messageTick <= 0) {
                if (!noticeVisible) {
                    messageTimer--;
                }
                noticeVisible = !noticeVisible;
                messageTick = 5;
                notice.painted = false;
            }
        }
        notice.update();
        if (reelFlashes > 0) {
            reelFlashTimer--;
            if (reelFlashTimer <= 0) {
                if (!reelsLit) {
                    reelFlashes--;
                }
                reelsLit = !reelsLit;
                reelFlashTimer = 5;
            }
        }
        blinkTimer--;
        if (blinkTimer <= 0) {
            blinkTimer = 10;
            blink = !blink;
        }
    }

    /**
     * Lights the ladder up to the start rung and rolls the first number, which the player will
     * guess against.
     */
    private static void startLadder() {
        runners[ladderRunner].applyMode(5, 9);
        runners[ladderRunner].applyMode(4, rung);
        showNotice(gameTexts[15], 0);
        rollDice();
        ladderPhase = 0;
    }

    /**
     * One ladder frame. In phases 1 and 3 a finished tumble (sequence 20) is first followed by the
     * flashing result (rolled + 10), and the outcome is taken when that finishes. Example for
     * phase 3: previous roll 4, new roll 7 and guess 0 win and move up one rung.
     */
    private static void updateLadder() {
        switch (ladderPhase) {
            case 0:
                rollDice();
                ladderPhase = 1;
                break;
            case 1:
                if (dice.finished) {
                    if (dice.sequenceIndex == 20) {
                        dice.playSequence(rolled + 10, 1);
                        break;
                    }
                    runners[ladderRunner].applyMode(6, rung);
                    ladderPhase = 2;
                    raised = true;
                    ladderArrow.setSequence(rung - 1);
                }
                break;
            case 3:
                if (dice.finished) {
                    if (dice.sequenceIndex == 20) {
                        dice.playSequence(rolled + 10, 1);
                        break;
                    }
                    boolean moveAgain = false;
                    if (rolled < previousRoll) {
                        if (guess == 1) {
                            moveAgain = true;
                        }
                    } else if (guess == 0) {
                        moveAgain = true;
                    }
                    if (moveAgain) {
                        runners[ladderRunner].applyMode(2, rung);
                        rung++;
                        // Rung 9 pays scoreGains[9] at once through setTarget, without a count-up,
                        // and waits for the top pattern before returning to the reels.
                        if (rung == 9) {
                            showNotice(gameTexts[12], 0);
                            runners[ladderRunner].load(topPattern);
                            setTarget(currentScore + scoreGains[9]);
                            ladderPhase = 6;
                            SoundManager.playSound(7, 1);
                            break;
                        }
                        runners[ladderRunner].applyMode(6, rung);
                        ladderPhase = 2;
                        raised = true;
                        ladderArrow.setSequence(rung);
                        SoundManager.playSound(16, 1);
                        break;
                    }
                    // A wrong guess plays the fall pattern, and phase 4 returns to the reels once
                    // the runner stops stepping.
                    showNotice(gameTexts[11], 0);
                    runners[ladderRunner].applyMode(3, rung);
                    runners[ladderRunner].load(fallPattern);
                    ladderPhase = 4;
                    SoundManager.playSound(15, 1);
                }
                break;
            case 4:
                if (!runners[ladderRunner].stepped) {
                    flashReels(3);
                    pauseThen(133, true);
                }
                break;
            case 5:
                // Collect: counts the rung's prize up, then once the collect pattern has finished
                // it settles the credit and returns to the reels after 25 pause frames.
                if (targetScore > currentScore) {
                    currentScore += step;
                    showNotice(formatScore(currentScore), 0);
                    break;
                }
                if (!runners[ladderRunner].stepped) {
                    setTarget(currentScore);
                    showNotice(formatScore(currentScore), 0);
                    flashReels(3);
                    pauseThen(133, false);
                    pauseFrames = 25;
                }
                break;
            case 6:
                if (!runners[ladderRunner].stepped) {
                    flashReels(3);
                    pauseThen(133, false);
                    pauseFrames = 50;
                }
                break;
        }
    }

    /**
     * Draws only the lamps that changed since the last ladder draw unless a full redraw is due,
     * then snapshots the states. The hint icon has 20-pixel frames: frame 0 at rest, 1 and 2
     * alternating while raised.
     */
    private static void drawLadder(Graphics graphics) {
        boolean onlyChanged = lastLamps != null && !fullRedraw;
        int lamp = 9;
        while (--lamp >= 0) {
            if (onlyChanged && lastLamps[lamp] == lampsOn[lamp]) {
                continue;
            }
            graphics.setClip(lampX[lamp], lampY[lamp], 16, 13);
            graphics.drawImage(lampsOn[lamp] ? lampOn : lampOff, lampX[lamp], lampY[lamp] - (lamp + 1) * 13, Graphics.TOP | Graphics.LEFT);
        }
        lastLamps = new boolean[9];
        int copy = 9;
        while (--copy >= 0) {
            lastLamps[copy] = lampsOn[copy];
        }
        ladderArrow.paint(graphics, fullRedraw);
        dice.paint(graphics, fullRedraw);
        int lift = 0;
        if (raised) {
            if (blink) {
                lift = 40;
            } else {
                lift = 20;
            }
        }
        graphics.setClip(2, 100, 22, 20);
        graphics.drawImage(hintIcon, 2, 100 - lift, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Places player, cursor and chaser on cell 0 with three free rolls, and runs the board intro
     * pattern; board state 11 waits for it before the first roll.
     */
    private static void startBoard() {
        reachCell = 0;
        playerCell = 0;
        setCursor(0);
        chaserCell = 0;
        freeRolls = 3;
        prizeLamp.visible = false;
        runners[boardRunner].load(new byte[]{6, 5, 0, 12, 1, 22});
        boardState = 11;
        chaserTurn = 0;
    }

    /**
     * Rebuilds a restored board: shows the chaser once the free rolls are used, puts the cursor on
     * the player's cell before any roll, and otherwise reselects that cell so its prize and notice
     * come back.
     */
    private static void resumeBoard() {
        if (freeRolls <= 0) {
            placeChaser();
        }
        if (freeRolls == 3) {
            showNotice(gameTexts[5], 0);
            setCursor(playerCell);
        } else {
            selectCell(playerCell);
        }
        if (freeRolls == 3) {
            prizeLamp.visible = false;
        }
    }

    /**
     * Shows the chaser 5 pixels left of its cell and plays sign sequence 1.
     */
    private static void placeChaser() {
        chaser.playSequence(0, 1);
        chaser.x = cellX[chaserCell] - 5;
        chaser.y = cellY[chaserCell];
        boardSign.playSequence(1, 1);
    }

    /**
     * One board frame; nothing moves while a message blinks. In state 1 the tumble is followed by
     * the face for rolled, and only then is rolled raised to 1..6 and acted on by rollMode.
     */
    private static void updateBoard() {
        if (messageTimer > 0) {
            return;
        }
        if (pendingSound && chaser.frameIndex == 3) {
            SoundManager.playSound(4, 1);
            pendingSound = false;
        }
        switch (boardState) {
            case 1:
                if (dice.finished) {
                    if (dice.sequenceIndex == 20) {
                        dice.playSequence(rolled, 1);
                        break;
                    }
                    rolled++;
                    switch (rollMode) {
                        case 0:
                            // A 1 moves the player straight to the next cell. Higher rolls let the
                            // cursor bounce between the next cell and reachCell until key 5:
                            // player 20 with roll 4 gives reach (20 + 4) % 22 = 2, and the cursor
                            // runs 21, 0, 1, 2 and back.
                            if (rolled == 1) {
                                moveCursor(1);
                                selectCell(cursor);
                                if (freeRolls == 0) {
                                    placeChaser();
                                }
                                break;
                            }
                            setCursor(playerCell + 1);
                            reachCell = (playerCell + rolled) % 22;
                            showNotice(gameTexts[6], 0);
                            boardState = 2;
                            delay = cursorDelays[rolled - 1];
                            direction = 1;
                            break;
                        case 1:
                            {
                                // Unwraps the player's cell to lie ahead of the chaser; if the
                                // chaser's path reaches it, the chaser stops on the player.
                                // Example: chaser 18, player 2, so start is 24; a roll of 5 ends
                                // at 23 and the chaser lands on 1, while a 6 ends at 24 and
                                // catches the player.
                                int start;
                                if (playerCell < chaserCell) {
                                    start = playerCell + 22;
                                } else {
                                    start = playerCell;
                                }
                                int end = chaserCell + rolled;
                                if (chaserCell < start && start <= end) {
                                    chaserCell = playerCell;
                                } else if (end >= 22) {
                                    chaserCell = end - 22;
                                } else {
                                    chaserCell = end;
                                }
                                placeChaser();
                                if (chaserCell == playerCell) {
                                    showNotice(gameTexts[10], 0);
                                    boardState = 6;
                                    SoundManager.playSound(5, 1);
                                    break;
                                }
                                showNotice(gameTexts[5], 0);
                                boardState = 0;
                                SoundManager.playSound(3, 1);
                                pendingSound = true;
                                break;
                            }
                        case 8:
                            // Walking rolls move playerCell at once; states 8 and 9 then step the
                            // cursor one cell per delay until it reaches playerCell and selects
                            // it.
                            playerCell += rolled;
                            if (playerCell >= 22) {
                                playerCell -= 22;
                            }
                            boardState = 8;
                            delay = cursorDelays[rolled - 1];
                            break;
                        case 9:
                            playerCell -= rolled;
                            if (playerCell < 0) {
                                playerCell += 22;
                            }
                            boardState = 9;
                            delay = cursorDelays[rolled - 1];
                            break;
                    }
                }
                break;
            case 2:
                delay--;
                if (delay <= 0) {
                    moveCursor(direction);
                    if (cursor == reachCell) {
                        direction = -1;
                    } else if (cursor == (playerCell + 1) % 22) {
                        direction = 1;
                    }
                    delay = cursorDelays[rolled - 1];
                }
                break;
            case 5:
                if (targetScore > currentScore) {
                    currentScore += step;
                    showNotice(formatScore(currentScore), 0);
                    break;
                }
                setTarget(currentScore);
                flashReels(3);
                pauseThen(133, true);
                break;
            case 6:
                // After a capture the sign switches to sequence 3 once the chaser's animation has
                // finished.
                if (chaser.finished && boardSign.sequenceIndex != 3) {
                    boardSign.playSequence(3, 1);
                }
                break;
            case 8:
                delay--;
                if (delay <= 0) {
                    moveCursor(1);
                    if (cursor == playerCell) {
                        selectCell(cursor);
                    }
                    delay = cursorDelays[rolled - 1];
                }
                break;
            case 9:
                delay--;
                if (delay <= 0) {
                    moveCursor(-1);
                    if (cursor == playerCell) {
                        selectCell(cursor);
                    }
                    delay = cursorDelays[rolled - 1];
                }
                break;
            case 10:
                // Jumps the cursor to a random cell each frame; delay starts at 20, so the cell
                // under it on the 21st frame is selected.
                setCursor(randomInt(22));
                delay--;
                if (delay < 0) {
                    selectCell(cursor);
                }
                break;
            case 11:
                if (!runners[boardRunner].stepped) {
                    showNotice(gameTexts[5], 0);
                    boardState = 0;
                    if (!helpSeen[1]) {
                        helpSeen[1] = true;
                        saveFlag = true;
                        openDialog(menuTexts[18]);
                    }
                }
                break;
        }
    }

    /**
     * Moves the cursor with wraparound within 0..21 and relights it through setCursor.
     */
    private static void moveCursor(int steps) {
        cursor += steps;
        if (cursor < 0) {
            cursor += 22;
        } else if (cursor >= 22) {
            cursor -= 22;
        }
        setCursor(cursor);
    }

    /**
     * Java's % keeps the sign, so only non-negative indexes wrap (22 becomes 0). Runner mode 1
     * lights the cell at cursor.
     */
    private static void setCursor(int index) {
        cursor = index % 22;
        runners[boardRunner].applyMode(1, cursor);
    }

    /**
     * Moves the player to the cell and applies its prize. The prize lamp sits 4 pixels left of and
     * 14 above the cell, kept at x 1 or more. Prize 10 ends the board like a capture; other prizes
     * wait for a collect or a roll in state 0.
     */
    private static void selectCell(int index) {
        setCursor(index);
        reachCell = index;
        playerCell = index;
        cellPrize = cellPrizes[playerCell];
        if (cellPrize > 0) {
            prizeLamp.setSequence(cellPrize);
            prizeLamp.visible = true;
            prizeLamp.x = cellX[cursor] - 4;
            prizeLamp.y = cellY[cursor] - 14;
            if (prizeLamp.x < 1) {
                prizeLamp.x = 1;
            }
            if (cellPrize == 10) {
                boardSign.playSequence(3, 1);
                boardState = 6;
                showNotice(gameTexts[14], 0);
                SoundManager.playSound(5, 1);
                return;
            }
            boardSign.playSequence(0, 1);
            if (freeRolls <= 0) {
                showNotice(gameTexts[13], 0);
            } else {
                showNotice(gameTexts[7], 0);
            }
            raised = true;
            if (cellPrize <= 9) {
                SoundManager.playSound(13, 1);
            } else {
                SoundManager.playSound(14, 1);
            }
        } else if (freeRolls <= 0) {
            showNotice(gameTexts[8], 0);
        } else {
            showNotice(gameTexts[5], 0);
        }
        boardState = 0;
    }

    /**
     * Repaints only the cells whose lit state changed unless a full redraw is due; the cell image
     * holds the lit frame at x 0 and the unlit frame at x 10. The prize lamp is repainted every
     * frame.
     */
    private static void drawBoard(Graphics graphics) {
        graphics.setClip(0, boardY, 176, 208);
        boolean onlyChanged = lastCellLit != null && !fullRedraw;
        int cell = 22;
        while (--cell >= 0) {
            if (onlyChanged && lastCellLit[cell] == cellLit[cell]) {
                continue;
            }
            int dx = 10;
            if (cellLit[cell]) {
                dx = 0;
            }
            int px = cellX[cell];
            int py = cellY[cell];
            graphics.setClip(px, py, 10, 10);
            graphics.drawImage(cellImage, px - dx, py, Graphics.TOP | Graphics.LEFT);
        }
        lastCellLit = new boolean[22];
        int copy = 22;
        while (--copy >= 0) {
            lastCellLit[copy] = cellLit[copy];
        }
        boardSign.paint(graphics, fullRedraw);
        dice.paint(graphics, fullRedraw);
        prizeLamp.paint(graphics, true);
        chaser.paint(graphics, fullRedraw);
        int lift = 0;
        if (raised) {
            if (blink) {
                lift = 40;
            } else {
                lift = 20;
            }
        }
        graphics.setClip(2, 100, 22, 20);
        graphics.drawImage(hintIcon, 2, 100 - lift, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Keeps the old text in pendingNotice, so a positive ticks restores it after that many redrawn
     * frames.
     */
    private static void showNotice(String text, int ticks) {
        pendingNotice = notice.text;
        notice.setText(text);
        noticeTimer = ticks;
    }

    /**
     * Splits the value into hundreds and a two-digit remainder for the template in gameTexts[1]:
     * 1205 gives "12" and "05".
     */
    private static String formatScore(int value) {
        String low = Integer.toString(value % 100);
        if (low.length() == 1) {
            low = new StringBuffer().append('0').append(low).toString();
        }
        String high = Integer.toString(value / 100);
        String[] keys = {"%high%", "%low%"};
        String[] values = {high, low};
        return replaceTokens(gameTexts[1], keys, values);
    }

    /**
     * Rolls for the screen in effect: 0..5 on the board, 0..9 on the ladder. On other screens it
     * neither rolls nor animates.
     */
    private static void rollDice() {
        switch (screen) {
            case 134:
                rolled = randomInt(6);
                dice.playSequence(20, 4);
                break;
            case 135:
                rolled = randomInt(10);
                dice.playSequence(20, 4);
                break;
        }
    }

    private static void initReels() {
        int reel = 3;
        while (--reel >= 0) {
            reelPos[reel] = 0;
        }
    }

    /**
     * Clears holds, offers, nudges and the all-held cooldown, but not reel positions or motion.
     */
    public static void resetReels() {
        cooldown = 0;
        holdsOffered = false;
        nudgesLeft = 0;
        for (int reel = 0; reel < 3; reel++) {
            reelHeld[reel] = false;
        }
        nudged = false;
    }

    /**
     * Starts a spin only when no reel is moving and the credit covers the 20 it costs, which
     * setTarget takes at once. Each unheld reel draws a stop from reelTable and gets a forward
     * distance longer than the previous reel's, so the reels stop left to right.
     */
    private static boolean startSpin() {
        int reel = 3;
        do {
            if (--reel < 0) {
                if (currentScore >= 20 && cooldown <= 0) {
                    nudgesLeft = 0;
                    cooldown = 50;
                    setTarget(currentScore - 20);
                    scoreRanks = false;
                    showNotice(formatScore(currentScore), 0);
                    int limit = 5;
                    boolean anyHeld = false;
                    for (int r = 0; r < 3; r++) {
                        if (!reelHeld[r]) {
                            cooldown = 0;
                            nudged = true;
                            int pick = randomInt(64);
                            int current = reelPos[r];
                            byte target = reelTable[pick * 3 + r];
                            int distance = target - current;
                            reelLaps[r] = 0;
                            // each reel runs at least one step further than the previous one
                            while (distance <= limit) {
                                distance += 12;
                                reelLaps[r]++;
                            }
                            reelTarget[r] = target;
                            reelMoving[r] = true;
                            limit = distance;
                        } else {
                            anyHeld = true;
                        }
                    }
                    wheel.setSequence(2);
                    fullRedraw = true;
                    if (!anyHeld) {
                        holdsOffered = false;
                    }
                    return true;
                }
                return false;
            }
        } while (!reelMoving[reel]);
        return false;
    }

    /**
     * Moves each spinning reel half a step per call and a whole position every second call; a reel
     * stops at its target once its laps are used. It returns true only on the call where every
     * reel still moving stops, which is the last reel's stop, since the distances strictly
     * increase.
     */
    public static boolean spinReels() {
        boolean allStopped = true;
        boolean anyMoving = false;
        int index = 3;
        while (--index >= 0) {
            if (reelMoving[index]) {
                anyMoving = true;
                boolean stopped = false;
                reelHalfStep[index] = !reelHalfStep[index];
                if (!reelHalfStep[index]) {
                    reelPos[index]++;
                    if (reelPos[index] == 12) {
                        reelPos[index] = 0;
                        reelLaps[index]--;
                    }
                    if (reelLaps[index] <= 0 && reelPos[index] == reelTarget[index]) {
                        reelMoving[index] = false;
                        stopped = true;
                        SoundManager.playSound(stopSounds[index], 1);
                    }
                }
                allStopped = allStopped && stopped;
            }
        }
        return anyMoving && allStopped;
    }

    /**
     * Moves the reel one position with wraparound and checks the line with forced set, so a nudge
     * into a win pays at once.
     */
    private static void nudgeReel(int reel) {
        nudgesLeft--;
        SoundManager.playSound(6, 1);
        reelPos[reel]++;
        if (reelPos[reel] >= 12) {
            reelPos[reel] = 0;
        }
        resolveLine(false, true);
    }

    private static void toggleReel(int reel) {
        reelHeld[reel] = !reelHeld[reel];
    }

    /**
     * Table is best first, so the first value not above the score is its slot: 800 gives 3 (the
     * 750 entry), and anything under the last value gives -1.
     */
    public static int rankOf(int score) {
        for (int i = 0; i < 5; i++) {
            if (score >= scoreValues[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts entries below the slot down one place, dropping the last, then writes the new entry.
     */
    public static void insertScore(int score, String name) {
        int position = rankOf(score);
        if (position != -1) {
            int i = 5;
            while (--i > position) {
                scoreValues[i] = scoreValues[i - 1];
                scoreNames[i] = scoreNames[i - 1];
            }
            scoreValues[position] = score;
            scoreNames[position] = name;
        }
    }

    /**
     * Opens a full-screen popup that switches to screen 11, then starts the rows at 0, -30, -60,
     * -90 and -120 with arrow frames 0, 2, 0, 2, 0 so they slide in staggered.
     */
    public static void showHighScores() {
        resizePanel(11, 176, 208);
        int index = 0;
        int column = 0;
        while (index < 5) {
            amountTexts[index] = formatScore(scoreValues[index]);
            System.out.println(new StringBuffer().append(amountTexts[index]).append(" , ").append(scoreValues[index]).toString());
            rowX[index] = column;
            arrowFrame[index] = index * 2 % 4;
            index++;
            column -= 30;
        }
    }

    /**
     * Clips each row to its current reveal width, then draws the four-frame arrow centred on the
     * reveal edge until the row is fully shown.
     */
    public static void drawHighScores(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 176, 208);
        int index = 0;
        int y = 50;
        while (index < 5) {
            int x = rowX[index];
            graphics.setClip(0, 0, x, 208);
            darkFont.drawString(graphics, scoreNames[index], 10, y, Graphics.VCENTER | Graphics.LEFT);
            lightFont.drawString(graphics, amountTexts[index], 166, y, Graphics.VCENTER | Graphics.RIGHT);
            if (x < 176) {
                x -= 15;
                int arrowY = y - 15;
                graphics.setClip(x, arrowY, 30, 30);
                graphics.drawImage(scoreArrow, x, arrowY - arrowFrame[index] * 30, Graphics.TOP | Graphics.LEFT);
            }
            index++;
            y += 22;
        }
    }

    /**
     * Draws the three letter slots 26 pixels apart, each showing the previous, current and next
     * letter; the selected slot's frame blinks with blinkOn.
     */
    public static void drawNameEntry(Graphics graphics) {
        graphics.setClip(0, boardY, 176, 208);
        graphics.drawImage(nameBg, 43, 125, Graphics.TOP | Graphics.LEFT);
        int x = 52;
        for (int i = 0; i < 3; i++) {
            graphics.setClip(0, boardY, 176, 208);
            if (nameIndex == i && blinkOn) {
                graphics.drawImage(nameFrameOn, x, 134, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(nameFrameOff, x, 134, Graphics.TOP | Graphics.LEFT);
            }
            x += 4;
            int row = 3;
            while (--row >= 0) {
                int rowY = textRowY[row];
                graphics.setClip(x, rowY, 20, 21);
                int value = nameChars[i];
                if (row == 2) {
                    if (--value < 0) {
                        value = letters.length - 1;
                    }
                } else if (row == 0) {
                    value++;
                    if (value >= letters.length) {
                        value = 0;
                    }
                }
                char ch = letters[value];
                if (row == 1) {
                    darkFont.drawString(graphics, new char[]{ch}, x, rowY, Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                // Drawing the glyph at rowY - k into the single line rowY + k shows its pixel row
                // 2k, so the neighbouring letters appear at half height over 6 lines.
                for (int k = 0; k < 6; k++) {
                    graphics.setClip(0, rowY + k, 176, 1);
                    darkFont.drawString(graphics, new char[]{ch}, x, rowY - k, Graphics.TOP | Graphics.LEFT);
                }
            }
            x -= 4;
            x += 26;
        }
    }

    /**
     * Loads both fonts, the sound list, and the first image of /res.dat for the loading screen; a
     * failure here leaves these fields null.
     */
    private void loadFonts() {
        darkFont = new BitmapFont("/font12x12_black.font");
        lightFont = new BitmapFont("/font12x12_white.font");
        try {
            SoundManager.loadSounds(ResourceReader.loadStrings("/s.dat"));
            resources = ResourceReader.open("/res.dat");
            loadingImage = resources.readImage();
        } catch (Exception ignored) {}
    }

    /**
     * Reads the remaining images of /res.dat in file order, updating the loading bar between
     * groups, then the reel table and the text tables.
     */
    private void loadImages() {
        try {
            titleImage = resources.readImage();
            screen = 2;
            refresh();
            background = resources.readImage();
            setLoadProgress(2);
            // Cuts nine 30x30 icons for the dialog from the 30-pixel frames of the symbol strip.
            dialogIcons = new Image[9];
            for (int i = 0; i < 9; i++) {
                dialogIcons[i] = Image.createImage(30, 30);
            }
            symbolStrip = resources.readImage();
            int y = 0;
            for (int i = 0; i < 9; i++) {
                dialogIcons[i].getGraphics().drawImage(symbolStrip, 0, y, Graphics.TOP | Graphics.LEFT);
                y -= 30;
            }
            symbolMid = resources.readImage();
            symbolLow = resources.readImage();
            symbolHigh = resources.readImage();
            reelBgOn = resources.readImage();
            reelBgOff = resources.readImage();
            nameFrameOn = resources.readImage();
            nameFrameOff = resources.readImage();
            nameBg = resources.readImage();
            setLoadProgress(4);
            introBg = resources.readImage();
            sideImage = resources.readImage();
            sideFlag = resources.readImage();
            arrowImage = resources.readImage();
            setLoadProgress(5);
            panelImage = resources.readImage();
            setLoadProgress(6);
            BitmapFont featureFont = new BitmapFont("/featureFont.font");
            String[] features = ResourceReader.loadStrings("/features.dat");
            Image lampSheet = resources.readImage();
            Image lampBase = resources.readImage();
            // Builds the lamp strips: lampOn copies the sheet and lampOff stacks the base image;
            // frames 1 to 9 (y 13 to 117) get the labels from /features.dat, and frame 0 of
            // lampOff stays blank.
            lampOn = Image.createImage(lampSheet.getWidth(), lampSheet.getHeight());
            Graphics onGraphics = lampOn.getGraphics();
            onGraphics.drawImage(lampSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
            lampOff = Image.createImage(16, 130);
            Graphics offGraphics = lampOff.getGraphics();
            int featureIndex = 1;
            int featureY = 13;
            while (featureIndex <= 9) {
                featureFont.drawString(onGraphics, features[featureIndex], 8, featureY + 4, Graphics.TOP | Graphics.HCENTER);
                offGraphics.drawImage(lampBase, 0, featureY, Graphics.TOP | Graphics.LEFT);
                featureFont.drawString(offGraphics, features[featureIndex], 8, featureY + 4, Graphics.TOP | Graphics.HCENTER);
                featureIndex++;
                featureY += 13;
            }
            System.gc();
            setLoadProgress(8);
            boardSignImage = resources.readImage();
            diceImage = resources.readImage();
            wheelImage = resources.readImage();
            ladderArrowImage = resources.readImage();
            chaserImage = resources.readImage();
            cellImage = resources.readImage();
            scoreArrow = resources.readImage();
            setLoadProgress(13);
            offerLabels = resources.readImage();
            hintIcon = resources.readImage();
            panelBottom = resources.readImage();
            frameImage = resources.readImage();
            menuIcon = resources.readImage();
            menuIcon2 = resources.readImage();
            reelTable = resources.readBytes();
            resources.close();
            resources = null;
            System.gc();
            setLoadProgress(14);
            gameTexts = ResourceReader.loadStrings("/game.dat");
            menuTexts = ResourceReader.loadStrings("/menu.dat");
            setLoadProgress(16);
        } catch (Exception ignored) {}
    }

    /**
     * Paints in layers: start-up images, the game-over and high score screens, the game layers for
     * ids with bit 0x80, the popup for ids with bit 0x100, then the corner icons. The resize id
     * 486 has both bits, so a resizing popup grows over the game.
     */
    public void paint(Graphics graphics) {
        Image bottomLayer = null;
        Image topLayer = null;
        switch (screen) {
            case 0:
                // Each start-up image is drawn once and its reference dropped, so the memory can
                // be reclaimed.
                if (presplash != null) {
                    graphics.drawImage(presplash, 0, 0, Graphics.TOP | Graphics.LEFT);
                    presplash = null;
                    System.gc();
                }
                break;
            case 1:
                if (loadingImage != null) {
                    graphics.drawImage(loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    loadingImage = null;
                    System.gc();
                }
                break;
            case 2:
                if (titleImage != null) {
                    graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    titleImage = null;
                    System.gc();
                }
                if (loadProgress > 0) {
                    // Bar width is 168 * progress / 16 and the colour runs from red to green:
                    // progress 8 gives width 84 and colour (127, 128, 0).
                    int barWidth = 168 * loadProgress >> 4;
                    int green = loadProgress << 4;
                    if (green > 255) {
                        green = 255;
                    }
                    graphics.setColor(255 - green, green, 0);
                    graphics.fillRect(4, 197, barWidth, 7);
                }
                break;
            case 10:
                {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 176, 208);
                    int sign = 1;
                    if (introOffset > 0) {
                        // Sliding phase: 38 one-pixel lines of the image are offset alternately
                        // left and right by introOffset.
                        int stripe = 38;
                        while (--stripe >= 0) {
                            int stripeX = sign * introOffset;
                            graphics.setClip(0, stripe + 69, 176, 1);
                            graphics.drawImage(introBg, stripeX, 69, Graphics.TOP | Graphics.LEFT);
                            sign = -sign;
                        }
                        break;
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.translate(0, 69);
                    graphics.drawImage(introBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (figureShown) {
                        graphics.drawImage(sideImage, 78, 8, Graphics.TOP | Graphics.LEFT);
                    }
                    if (leftLit || rightLit) {
                        graphics.drawImage(arrowImage, 42, 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (leftLit) {
                        graphics.setClip(41, 0, 18, 24);
                        graphics.drawImage(sideFlag, 41, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (rightLit) {
                        graphics.setClip(114, 0, 18, 24);
                        graphics.drawImage(sideFlag, 114, -24, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.translate(0, -69);
                    if (introDone) {
                        lightFont.drawString(graphics, menuTexts[20], 88, 117, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    break;
                }
            case 11:
                drawHighScores(graphics);
                break;
        }
        if ((screen & 0x80) > 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.translate(0, -boardY);
            // A full redraw paints the background and all three game layers, so the reels, board
            // and ladder are always visible together; otherwise only the current screen's layer
            // repaints its changes.
            if (fullRedraw) {
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawReels(graphics);
                drawBoard(graphics);
                drawLadder(graphics);
            }
            // The notice panel is repainted when the notice reports it has changed, or on a full
            // redraw.
            if (fullRedraw || !notice.painted) {
                int panel = 1;
                while (--panel >= 0) {
                    graphics.setClip(0, boardY, 176, 208);
                    graphics.drawImage(panelImage, panelX[panel], panelY[panel], Graphics.TOP | Graphics.LEFT);
                    if (noticeVisible) {
                        notice.draw(graphics, panelX[panel] + 16, panelY[panel] + 5);
                    }
                }
            }
            switch (screen) {
                case 133:
                    if (!fullRedraw) {
                        drawReels(graphics);
                    }
                    bottomLayer = frameImage;
                    break;
                case 134:
                    if (!fullRedraw) {
                        drawBoard(graphics);
                    }
                    bottomLayer = frameImage;
                    break;
                case 135:
                    if (!fullRedraw) {
                        drawLadder(graphics);
                    }
                    bottomLayer = frameImage;
                    break;
                case 140:
                    drawNameEntry(graphics);
                    break;
            }
            graphics.translate(0, boardY);
            if (screen == 137 && blink) {
                bottomLayer = frameImage;
            }
        }
        if ((screen & 0x100) > 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.translate(offsetX, offsetY);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, panelW, panelH);
            switch (screen) {
                case 356:
                    {
                        int selected = menu.selectedIndex;
                        int[] bounds = menu.getItemBounds(selected);
                        // Highlights the selected menu item with a bar as wide as the panel, then
                        // outlines the panel in white.
                        graphics.setColor(-16777024);
                        graphics.fillRect(0, bounds[1], panelW, bounds[3]);
                        graphics.setColor(-1);
                        graphics.drawRect(0, 0, panelW, panelH);
                        menu.paint(graphics, 0, 0);
                        bottomLayer = frameImage;
                        topLayer = menuIcon;
                        break;
                    }
                case 357:
                    {
                        dialog.paint(graphics, 5, 5);
                        int flags = dialog.getScrollFlags();
                        bottomLayer = frameImage;
                        if ((flags & 2) > 0) {
                            topLayer = menuIcon2;
                        }
                        break;
                    }
            }
            graphics.translate(-offsetX, -offsetY);
        }
        graphics.setClip(0, 0, 176, 208);
        // The bottom-right icon marks game, menu and dialog screens, and the bottom-left icon
        // shows on menus and on dialogs with more text below.
        if (bottomLayer != null) {
            graphics.drawImage(bottomLayer, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (topLayer != null) {
            graphics.drawImage(topLayer, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        }
        fullRedraw = false;
    }

    /**
     * Folds a negative draw to positive and reduces it modulo bound; randomInt(7) picks one of the
     * cases 0..6 used in resolveLine.
     */
    public static int randomInt(int bound) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % bound;
    }

    /**
     * Letters and default names come from /scores.dat, and a saved record overrides them. When
     * there is no readable record a fresh one is written, and a failed write sets saveFailed.
     */
    private static void loadScores() {
        try {
            String[] stored = ResourceReader.loadStrings("/scores.dat");
            letters = stored[0].toCharArray();
            scoreNames = new String[]{stored[1], stored[2], stored[3], stored[4], stored[5]};
        } catch (Exception ignored) {}
        if (!readSaved()) {
            saveFailed = !writeSaved();
        }
    }

    /**
     * Reads the record in the order writeSaved writes it: volume, sound flag, the five scores from
     * last to first, the help flags, lastScreen, and, when a game was in progress, credit, reel
     * positions and the fields of that game screen. Any read error returns false.
     */
    private static boolean readSaved() {
        byte[] saved = SoundManager.readRecord(0);
        if (saved == null) {
            return false;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(saved);
        DataInputStream input = new DataInputStream(byteStream);
        try {
            SoundManager.setVolume(input.readInt());
            SoundManager.setSoundEnabled(input.readBoolean());
            int score = 5;
            while (--score >= 0) {
                scoreValues[score] = input.readInt();
                scoreNames[score] = input.readUTF();
            }
            int flag = 3;
            while (--flag >= 0) {
                helpSeen[flag] = input.readBoolean();
            }
            lastScreen = input.readInt();
            if (lastScreen != 4) {
                setTarget(input.readInt());
                int reel = 3;
                while (--reel >= 0) {
                    reelPos[reel] = input.readInt();
                }
                switch (lastScreen) {
                    case 133:
                        nudgesLeft = input.readInt();
                        holdsOffered = input.readBoolean();
                        break;
                    case 134:
                        playerCell = input.readInt();
                        chaserCell = input.readInt();
                        freeRolls = input.readInt();
                        chaserTurn = input.readInt();
                        break;
                    case 135:
                        rung = input.readInt();
                        break;
                }
            }
            input.close();
            // Marks the game for rebuilding when its screen is next entered.
            restorePending = true;
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Mirrors readSaved's layout field for field, so a change to one must be matched in the other.
     */
    private static boolean writeSaved() {
        if (saveFailed) {
            return false;
        }
        byte[] saved = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteStream);
        try {
            output.writeInt(SoundManager.volume);
            output.writeBoolean(SoundManager.soundEnabled);
            int score = 5;
            while (--score >= 0) {
                output.writeInt(scoreValues[score]);
                output.writeUTF(scoreNames[score]);
            }
            int flag = 3;
            while (--flag >= 0) {
                output.writeBoolean(helpSeen[flag]);
            }
            output.writeInt(lastScreen);
            if (lastScreen != 4) {
                output.writeInt(currentScore);
                int reel = 3;
                while (--reel >= 0) {
                    output.writeInt(reelPos[reel]);
                }
                switch (lastScreen) {
                    case 133:
                        output.writeInt(nudgesLeft);
                        output.writeBoolean(holdsOffered);
                        break;
                    case 134:
                        output.writeInt(playerCell);
                        output.writeInt(chaserCell);
                        output.writeInt(freeRolls);
                        output.writeInt(chaserTurn);
                        break;
                    case 135:
                        output.writeInt(rung);
                        break;
                }
            }
            saved = byteStream.toByteArray();
            output.close();
        } catch (Exception ignored) {}
        return SoundManager.writeRecord(0, saved);
    }

    /**
     * Only one timed transition can be pending; a later call replaces the earlier one.
     */
    private static void switchLater(int delayMillis, int screenId) {
        nextScreen = screenId;
        transitionAt = System.currentTimeMillis() + delayMillis;
    }

    /**
     * Records the previous screen before enterState so the exit actions see it, and flushes the
     * key queue so presses from the old screen do not carry over.
     */
    private static void switchState(int newScreen) {
        System.gc();
        prevScreen = screen;
        screen = newScreen;
        enterState();
        SoundManager.flushKeys();
        repaintNeeded = true;
    }

    /**
     * Screen 227 returns to the screen it came from; all others go to nextScreen.
     */
    private static void checkTimer() {
        if (System.currentTimeMillis() > transitionAt) {
            if (screen == 227) {
                switchState(prevScreen);
            } else {
                switchState(nextScreen);
            }
            transitionAt = 0L;
        }
    }

    /**
     * Runs exit actions for the previous screen and then entry actions for the new one. Leaving
     * the game-over screen zeroes the reels, and leaving the attract screen stops its patterns and
     * resets the wheel.
     */
    private static void enterState() {
        switch (prevScreen) {
            case 10:
                initReels();
                break;
            case 136:
            case 356:
                fullRedraw = true;
                break;
            case 137:
                runners[ladderRunner].applyMode(5, 9);
                runners[boardRunner].applyMode(5, 22);
                wheel.setSequence(0);
                break;
        }
        switch (screen) {
            case 10:
                lastScreen = 4;
                introOffset = 176;
                figureShown = false;
                leftLit = false;
                rightLit = false;
                sequenceStep = 0;
                sequenceRepeats = 0;
                introDone = false;
                break;
            case 133:
                lastScreen = 133;
                // Refreshes the notice and wheel for the reels without paying anything, and zeroes
                // the popup size so the next popup grows from nothing.
                resolveLine(false, false);
                panelW = 0;
                panelH = 0;
                if (restorePending) {
                    resumeReels();
                    restorePending = false;
                }
                if (!helpSeen[0]) {
                    helpSeen[0] = true;
                    saveFlag = true;
                    openDialog(menuTexts[16]);
                }
                break;
            case 134:
                lastScreen = 134;
                panelW = 0;
                panelH = 0;
                if (restorePending) {
                    resumeBoard();
                    restorePending = false;
                }
                break;
            case 135:
                lastScreen = 135;
                if (restorePending) {
                    startLadder();
                    restorePending = false;
                }
                if (!helpSeen[2]) {
                    helpSeen[2] = true;
                    saveFlag = true;
                    openDialog(menuTexts[17]);
                }
                break;
            case 137:
                runners[ladderRunner].applyMode(8, 9);
                runners[boardRunner].applyMode(12, 22);
                // Ticks -1 keeps the attract text up, since updateTimers counts only positive
                // timers.
                showNotice(gameTexts[0], -1);
                break;
            case 140:
                {
                    int i = 3;
                    while (--i >= 0) {
                        nameChars[i] = 0;
                    }
                    nameIndex = 0;
                    // Resets the three letters and shows the slot as rank + 1; lastScreen 4 marks
                    // the game as finished.
                    showNotice(replaceTokens(gameTexts[4], new String[]{"%position%", "%cash"}, new String[]{Integer.toString(rank + 1), formatScore(currentScore)}), 0);
                    lastScreen = 4;
                    break;
                }
        }
    }

    /**
     * Saves before stopping the loop and ending the MIDlet.
     */
    public void quit() {
        writeSaved();
        stop();
        midlet.notifyDestroyed();
    }

    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clearing thread ends run's loop at its next check even if stopRequested were reset.
     */
    public void stop() {
        if (thread != null) {
            stopRequested = true;
            thread = null;
        }
    }

    /**
     * The loop stops while the canvas is hidden and restarts from showNotify.
     */
    public void hideNotify() {
        stop();
    }

    public void showNotify() {
        start();
    }

    /**
     * Keys are only queued here; the loop thread handles them in handleKeys.
     */
    public void keyPressed(int keyCode) {
        SoundManager.pressKey(keyCode);
    }

    public void keyReleased(int keyCode) {
        SoundManager.releaseKey(keyCode);
    }

    /**
     * Applies the keys from last to first, each replacing its first occurrence only.
     */
    public static String replaceTokens(String text, String[] keys, String[] values) {
        int index = keys.length;
        while (--index >= 0) {
            text = replaceFirst(text, keys[index], values[index]);
        }
        return text;
    }

    /**
     * Replaces the first occurrence of key: ("A %n% B", "%n%", "3") gives "A 3 B". Text without
     * the key comes back unchanged.
     */
    public static String replaceFirst(String text, String key, String value) {
        int found = text.indexOf(key);
        if (found > -1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, found));
            buffer.append(value);
            buffer.append(text.substring(found + key.length()));
            return buffer.toString();
        }
        return text;
    }

    /**
     * Repaints at once so the bar grows while loading still blocks the loop thread.
     */
    private void setLoadProgress(int progress) {
        loadProgress = progress;
        refresh();
    }
}
