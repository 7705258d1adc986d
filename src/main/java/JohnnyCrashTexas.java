/*
 * Runs a launch-and-fly game on MIDP: a car is fired from a swinging launcher, boosted by holding
 * fire while fuel lasts, and scores by hitting objects that level data places along a scrolling
 * track. The scene and nextScene fields drive the game. advance applies the scene change and steps
 * it, paint draws the current scene, and the key and command callbacks only queue counts and flags
 * for advance to act on. During a run each collision appends an event to a circular replay buffer
 * and the flight path is sampled into a trail. A replay rebuilds the track, follows the trail with
 * a Hermite spline and re-applies the events by elapsed distance. Progress (stars, unlocked cars,
 * highest stage) lives in two record stores that loadProgress reads and saveProgress writes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Main game class.
 */
public class JohnnyCrashTexas extends GameMIDlet implements GameHandler, CommandListener {

    // results screen mode (0 none, 1 single run, 2 multi run)
    private int mode = 0;

    // elapsed time in last update
    private int elapsed;

    // progress in entering the cheat code
    private int cheatIndex = 0;

    // time left to type the next cheat code digit
    private int cheatTimer;

    /**
     * Compared with action - 10 in onKeyPressed. It has ten entries, matching the cheatIndex == 10
     * check.
     */
    private int[] cheatCode = {8, 3, 9, 2, 7, 2, 7, 2, 7, 4};

    /**
     * Set when the whole key sequence has been entered in onKeyPressed. It enables the star, pound
     * and 1 key actions there. While it is set, saveProgress writes nothing and endRun adds no
     * score to the final-stage table.
     */
    boolean cheatActivated = false;

    // target markers on the track
    private int[] markerX = new int[8];
    /**
     * Marker heights, paired by index with markerX. drawHud takes an x of 0 in markerX as the end
     * of the list, so unused slots must stay 0.
     */
    private int[] markerY = new int[8];
    /**
     * While buildTrack runs it counts the markers added so far. startRun sets it back to 0, and
     * drawHud then uses it as the index of the next target, or -1 once the list has ended.
     */
    private int markerCount = 0;

    // first marker hint shown
    boolean markerHintShown = false;

    // intro state
    private int introState = -1;
    /**
     * Time on updateIntro's clock at which the current intro screen moves on by itself.
     */
    private int introTimer;
    /**
     * Set by any key while introState is not -1. updateIntro treats it as a skip of the current
     * screen and clears it.
     */
    private boolean keyPressed = false;

    // intro page
    private int pageIndex;

    // splash image
    private Image splashImage;

    // image shown at the end of the intro
    private Image messageImage;

    // camera scroll velocity
    private int scrollVelocity;

    // action run on the next pause notification
    private int pendingAction = 0;

    // commands
    private Command menuCommand = null;

    // soft-key icon
    private Image softKeyIcon = null;

    /**
     * Built in onStart from resource texts. onCommand sends backCommand and cancelCommand to
     * goBack.
     */
    private Command backCommand;
    /**
     * Selecting only sets pendingCommandFlag; the menu item is then handled on the next advance in
     * scene 8.
     */
    private Command selectCommand;
    /**
     * nextCommand and helpCommand call processPendingCommand directly from onCommand.
     */
    private Command nextCommand;
    private Command helpCommand;
    private Command cancelCommand;

    // indicates if game assets has been loaded
    private boolean assetsLoaded;

    // indicates the scene is ready
    private boolean sceneReady;

    // current scene
    private int scene;

    // next scene
    private int nextScene;

    // key tap count
    private int tapCount;

    // up count
    private int upCount;

    // down count
    private int downCount;

    // fire key held
    private boolean keyHeld;

    // background tiles
    private Image skyTile;
    /**
     * Drawn along the bottom of the view; its height decides where drawSky starts the sky bands.
     */
    private Image groundTile;

    // launcher image
    private Image launcherImage;

    // camera position
    private int cameraX;
    /**
     * World y grows upwards and drawing uses screenHeight - y + cameraY, so a larger cameraY shows
     * higher parts of the world.
     */
    private int cameraY;

    // colors of sky
    private int[] skyColorTop;
    /**
     * Each sky colour is an {r, g, b} triple unpacked from the level data. drawSky fades from
     * skyColorTop, at the band next to the ground, to skyColorMid, and then from skyColorMid to
     * skyColorLow higher up.
     */
    private int[] skyColorMid;
    private int[] skyColorLow;

    // player car
    private Sprite player;

    // car animation frames
    private Image[] carFramesAlt = new Image[7];
    /**
     * Nothing in this class stores into carFrames or carFramesAlt, so their entries stay null and
     * drawCar takes flight frames from carSheet.
     */
    private Image[] carFrames = new Image[7];

    /**
     * Sheet of 25x25 frames in two columns of seven: column 0 holds the normal flight frames and
     * column 1 the alternate boost frames. It is released before the car picture strip loads and
     * reloaded after, and launchCar reloads it if needed.
     */
    private Image carSheet;
    /**
     * Images used by drawCar for the launcher state 3, the landed state 4 and the stuck states 5
     * and 6.
     */
    private Image launcherCarImage;
    private Image landedImage;
    private Image stuckImage;

    /**
     * While positive, applySteering rotates the velocity one way for 256 ms and then the other
     * way, using the low nine bits of the timer.
     */
    private int swerveTimer;
    /**
     * While positive, applySteering cancels gravity and updatePhysics keeps the companion on the
     * car.
     */
    private int magnetTimer = 0;

    // helper companion
    private Sprite companion;

    /**
     * bounceTimer is set to 2000 by the bounce hit. drawCar shows the spark at the car while it is
     * above 500, then lets it drift away.
     */
    private int bounceTimer = 0;
    /**
     * Set to 2500 by the swing hit. A new swing bonus needs it below 1, and drawCar shows fire
     * sparks while it runs.
     */
    private int stunTimer = 0;
    /**
     * While positive, updatePhysics refuels the car, drawSky flashes white and drawHud paints the
     * fuel bar green.
     */
    private int highlightTimer = 0;

    // effect offsets per car frame
    private static final int[] effectOffsetX = {1, 6, 6, 7, 7, 7, 1};
    /**
     * Indexed by the car frame 0 to 6 from drawCar. They place the effect images relative to the
     * car centre for each slope of the car.
     */
    private static final int[] effectOffsetY = {-8, -4, -2, -1, 3, 5, 7};

    // objects in track
    private Sprite[] trackObjects = null;

    private Image coneImage;
    private Image cloudImage;
    /**
     * One strip used for several sprites. drawSpriteLayer clips out a 22-pixel cell for type 13
     * and the companion, and an offset cell for the flying cones.
     */
    private Image birdImage;
    private Image saucerImage;
    private Image meteorImage;
    private Image mudImage;
    private Image billboardImage;
    private Image bullImage;
    private Image balloonImage;
    private Image sparkImage;
    private Image frontWheelImage;
    private Image rearWheelImage;

    // visible range of track objects
    private int nearIndex;
    /**
     * trackObjects from nearIndex up to farIndex - 1 are the only ones updated, tested for
     * collision and drawn. Both indices only move forward, which relies on buildTrack keeping the
     * array sorted by left edge.
     */
    private int farIndex;

    // roadside objects
    private Sprite[] pickups = null;

    private Image hayImage;
    private Image truckImage;

    // visible range of roadside objects
    private int pickupNearIndex;
    /**
     * Same visible window as nearIndex and farIndex, for the pickups array.
     */
    private int pickupFarIndex;

    /**
     * Milliseconds left in scene 5 before endRun. endFlight sets it to 4000 only when the flight
     * ends during scene 3.
     */
    private int endCountdown;
    /**
     * While positive, paint shifts the whole run view by up to 2 pixels at random each frame.
     */
    private int shakeTimer;

    // sine table, 1024 entries per quarter turn
    private static int[] sinTable = new int[1024];

    /**
     * Boost time left in milliseconds, from 0 to 4000. Boosting burns one unit per millisecond and
     * drawHud scales the bar from it.
     */
    private int fuel;

    // score vars
    private int distanceScore;
    /**
     * Bonuses from hits, already multiplied by the combo multiplier when added.
     */
    private int bonusScore;
    /**
     * Bonuses passed to endFlight, multiplied by the multiplier at that moment.
     */
    private int trickScore;
    /**
     * distanceScore + bonusScore + trickScore, recomputed by updatePhysics and showResults.
     */
    private int totalScore;

    // distance traveled
    private int distance;

    // combo timer & multiplier
    private int comboTimer;
    /**
     * Frames left for the large combo text. It only counts down in updatePhysics, which does not
     * run during the reward scene, so the text stays up for the whole reward.
     */
    private int comboDisplayTimer;
    /**
     * 0 when no combo is running, otherwise 1 to 8. updateMultiplier sets it before any score is
     * added, and updatePhysics drops it to 0 when comboTimer runs out.
     */
    private int multiplier;

    // launcher angle
    private int launcherAngle;
    /**
     * Launcher swing speed, +20 or -20 angle units per millisecond. It flips sign at each end of
     * the swing.
     */
    private int angleDelta;

    private Image smokeImage;
    private Image flameImage;
    private Image dustImage;
    private Image fireSparkImage;

    /**
     * Number of sparkles drawCar adds each frame while any exhaust particle is alive.
     */
    private int sparkleCount;

    // particles
    private int[] particleX = new int[10];
    /**
     * particleY holds y shifted left by 10, so the slow rise of 15 per millisecond moves puffs by
     * fractions of a pixel.
     */
    private int[] particleY = new int[10];
    /**
     * Remaining life in milliseconds. drawCar draws nothing for values of 1000 or more, which
     * delays a puff until its life falls below 1000.
     */
    private int[] particleLife = new int[10];

    /**
     * Puffs still to emit, one every 100 ms counted down by burstTimer.
     */
    private int burstCount;
    private int burstTimer;

    // lightning hit
    private boolean hitActive = false;
    /**
     * Point where the lightning bolt starts, the centre of the cloud that triggered it.
     */
    private int hitX;
    private int hitY;
    /**
     * Milliseconds since the bolt appeared; it disappears at 1000.
     */
    private int hitElapsed;
    /**
     * Set once the bolt has hit the car, so its 400-point bonus is only given once per bolt.
     */
    private boolean hitResolved;

    // car pictures strip
    private Image carPictures;

    /**
     * Text keys of the six car descriptions, indexed by car 0 to 5 as showReward uses them.
     */
    private static final int[] carDescriptionKeys = {72, 73, 74, 75, 76, 77};

    // text pages of the collection screen
    private String[][] summaryPages;

    // car descriptions
    private String[][] carDescriptions = new String[6][];

    // text for locked cars
    private String[] defaultDescription;

    /**
     * carUnlocked is saved as a bitmask in the "Car" store. carPlayed is saved in the separate
     * "Gen" store, so resetProgress leaves it alone.
     */
    private boolean[] carUnlocked = new boolean[6];
    private boolean[] carPlayed = new boolean[6];

    /**
     * Short label painted over the picture slot of a locked car.
     */
    private String lockedText;

    // collection screen paging
    private int collectionPart;
    /**
     * collectionPage counts within the current part: part 0 has the summary text pages and part 1
     * the car pages.
     */
    private int collectionPage;
    /**
     * Recomputed on every tick of scene 7. Going down on the last car page leaves the screen
     * through goBack.
     */
    private boolean canNext;
    private boolean canPrev;
    /**
     * Index of the last car shown on each car page. A page starts one past the previous page's
     * end.
     */
    private int[] pageEndIndex = new int[6];
    /**
     * Content height of each car page, used to centre the page vertically.
     */
    private int[] pageHeight = new int[6];
    private int pageCount;
    /**
     * Height available for one car page.
     */
    private final int dialogHeight = screenHeight - 36;

    /**
     * 8 pixels wide; paint shows one 8-pixel cell for the up arrow and the next cell for the down
     * arrow.
     */
    private Image arrowImage;

    // reward screen
    private boolean rewardPainted;
    /**
     * Car whose frame from the picture strip the reward card shows.
     */
    private int rewardCar;
    /**
     * Milliseconds in the reward scene. It starts negative so the flash comes later with a higher
     * multiplier.
     */
    private int rewardTime;
    /**
     * Step of the reward sequence, driven by advance case 4 and drawn by paint.
     */
    private int rewardStage;
    /**
     * Points printed on the reward card.
     */
    private int rewardAmount;

    /**
     * Digit d sits in a 7x9 cell at column d % 5 and row d / 5. Other 9x9 symbols are clipped from
     * x offsets 28 and 35 of the same image.
     */
    private Image digitsImage;

    // Hermite basis matrix
    private static final int[][] splineMatrix = {{2, -2, 1, 1}, {-3, 3, -2, -1}, {0, 0, 1, 0}, {1, 0, 0, 0}};

    /**
     * The four Hermite inputs for one axis: start point, end point, start tangent and end tangent.
     */
    private long[] splineInput = new long[4];
    /**
     * Powers of the segment time t, as t^3, t^2, t, 1. splineB and splineC hold the first and
     * second derivatives in the same order.
     */
    private long[] splineA = new long[4];
    private long[] splineB = new long[4];
    private long[] splineC = new long[4];
    /**
     * Basis weights for the four inputs: splineValue for position, splineSlope for velocity and
     * splineCurve for the second derivative.
     */
    private long[] splineValue = new long[4];
    private long[] splineSlope = new long[4];
    private long[] splineCurve = new long[4];

    // recorded trail of the car
    private short[] trackX = new short[256];
    /**
     * Circular trail of 256 samples of the car position, one sample every 256 ms of flight.
     */
    private short[] trackY = new short[256];
    /**
     * Milliseconds since the last trail sample, kept in 0 to 255. During a replay it is the t of
     * the current spline segment.
     */
    private int trackSubStep;
    /**
     * Next slot when recording, or the first point of the current segment when replaying. Indexing
     * masks it with 0xff.
     */
    private int trackIndex;
    /**
     * Starts at 1 and grows by one for each sample recorded once trackIndex has reached 252.
     * startRun uses it to pick the first sample of a replay.
     */
    private int trackLength;

    /**
     * Launch angle of the last real run, so a replay fires the car the same way.
     */
    private int savedLauncherAngle;
    /**
     * Milliseconds of replay outside the reward scene; drawBorders blinks the title from it.
     */
    private int replayTime;

    private String replayTitle;

    private Font smallFont;
    private Font largeFont;

    // intro texts
    private String[] introLines;
    private String[][] introPages;

    // replay buffer
    private int[] replayBuffer = new int[128];
    /**
     * While recording, the slot of the next event word. While replaying, the position of the next
     * event to play.
     */
    private int replayWritePos;
    /**
     * Position of the oldest event still kept. trimReplay moves it forward as the buffer fills.
     */
    private int replayReadPos;
    private boolean isReplay;

    // loading progress
    private int loadingProgress;
    /**
     * Steps that make up a full loading bar, set by beginLoading and sometimes raised by the
     * caller.
     */
    private int loadingTotal;

    // disabled menu items
    private boolean[] menuLocked;

    // stage goal reached
    private boolean goalReached;

    /**
     * Set once the all-stages message has been shown; saved so the message appears only once.
     */
    private boolean unlockedAll = false;
    /**
     * Same as unlockedAll, for the all-stars message.
     */
    private boolean unlockedMax = false;

    /**
     * Text keys indexed by rank(), 0 to 5.
     */
    private static final int[] rankTextKeys = {81, 82, 83, 84, 85, 86};
    private static final int[] rankTitleKeys = {141, 142, 143, 144, 145, 146};
    /**
     * Stage tips and stage names, indexed by the stage number in setting 12. The last name is for
     * stage 12.
     */
    private static final int[] tipKeys = {89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
    private static final int[] menuLabelKeys = {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 32};

    // target score per stage
    private static final int[] targetScores = {3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000,
            14000, 20000};

    // maximum stars per stage
    private static final int[] maxStars = {2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1};

    /**
     * Best star count per stage: up to maxStars for the score plus 3 for meeting the goal.
     */
    private int[] stageStars = new int[12];

    /**
     * Lowest stage whose goal has not been met. Menu items above it are locked, and it reaches 12
     * when every stage is cleared.
     */
    private int highestStage;

    // current stage
    private int currentStage;

    /**
     * -1 after a stop, 0 intro music, 1 while track 36 plays, 2 in a run, 3 sound off, 4 a jingle.
     */
    private int soundState = -1;

    /**
     * Index of the current run on the final stage, where setting 13 gives the number of runs.
     */
    private int runIndex;

    // run scores
    private int[] runScores = new int[4];
    /**
     * Best final-stage score of the session and the run that made it.
     */
    private int bestRunScore;
    private int bestRunIndex;

    /**
     * Points shown rising from the car while bonusTimer runs, for 1000 ms.
     */
    private int lastBonus;
    private int bonusTimer;

    // times of the last fire presses
    private long[] firePressTimes = new long[3];

    // message open time
    private long pageStartTime;

    // debris shown on a crash
    private Sprite[] debris = new Sprite[5];

    /**
     * loadSounds only loads once per session.
     */
    private boolean soundsLoaded = false;

    /**
     * Steering runs in fixed 100 ms steps. The value is kept below 0 between calls and tells how
     * far the next step is.
     */
    private int stepAccumulator;
    /**
     * Elapsed time collected until advance has at least 10 ms to process.
     */
    private int frameAccumulator = 0;

    /**
     * Set by endRun when the rank rises or stage 1 is cleared. openRunMenu then shows the car
     * collection first.
     */
    private boolean newRecord;

    // random seed
    private int randomSeed = 0;

    // menu selection waiting to be processed
    private boolean pendingCommandFlag = false;

    // last command
    private Command lastCommand;

    /**
     *  Constructor.
     */
    public JohnnyCrashTexas() {
        // The car's collision box is 10 by 10, used by handleCollision and the lightning test.
        player = new Sprite(1);
        player.width = 10;
        player.height = 10;

        // build sine table by rotating a vector in small steps
        int sin = 0;
        // The (cos, sin) pair in 16.16 fixed point is rotated by about 100/65536 radian per step,
        // so 1024 steps cover about 1.5625 radians, close to a quarter turn. Updating cos first
        // and then using the new cos for sin keeps the amplitude from growing as the steps add up.
        int cos = 65536;
        for (int i = 0; i < 1024; i++) {
            sinTable[i] = sin;
            cos -= sin * 100 >> 16;
            sin += cos * 100 >> 16;
        }

        // No scene runs until advance copies a scene chosen later into scene.
        scene = -1;
        nextScene = -1;

        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

        Services.setFlag(6, 1);

        // Title shown by drawBorders during replays.
        replayTitle = Resources.getText(101);

        for (int i = 0; i < 5; i++) {
            debris[i] = new Sprite(31);
        }

        cheatIndex = 0;
        cheatTimer = 0;
        cheatActivated = false;
    }

    /**
     *  Called on hide notification.
     */
    protected final void onHide() {
        // soundState -1 keeps onTick from restarting music after the stop.
        Dialog.advance(0);
        soundState = -1;
        audio.stop();
    }

    /**
     *  Called on resume notification.
     */
    protected final void onResume() {
        soundState = -1;
        audio.stop();

        // Hiding and resuming during play goes to the menu, except in the car collection (7) and
        // the menu screens (8). onCommand still ignores it while a scene change is pending.
        if (scene != 8 && scene != 7) {
            onCommand(menuCommand);
        }
    }

    /**
     *  Resets game progress.
     */
    private void resetProgress() {
        // truncate store
        Services.openWriter("Car");
        Services.closeStore();

        // Reloading after the truncation resets the "Car" fields in memory; the "Gen" store is
        // left, so carPlayed keeps its bits.
        loadProgress();

        Services.setFlag(6, 1);
    }

    /**
     *  Loads game progress.
     */
    protected final void loadProgress() {
        try {
            DataInputStream dis = Services.openReader("Car");
            // Record layout: one byte of unlocked-car bits, twelve star bytes, highestStage, then
            // the unlockedAll and unlockedMax flags, the order saveProgress writes.
            // DataInputStream.read returns -1 at the end of the stream, so a short record gives -1
            // values rather than an exception.
            int bits = dis.read();

            for (int i = 0; i < 12; i++) {
                stageStars[i] = dis.read();
            }

            highestStage = dis.read();
            unlockedAll = dis.read() == 1;
            unlockedMax = dis.read() == 1;

            Services.closeStore();

            for (int i = 0; i < 6; i++) {
                // Bit i of the first byte is car i; for example 0b000101 unlocks cars 0 and 2.
                carUnlocked[i] = (bits & 1 << i) > 0;
            }

            // Setting 7 at 0 lets saveProgress write. A failed load sets it to 1, so the store is
            // not overwritten until something sets it back to 0, as onStart does for a new run.
            Services.setSetting(7, 0);
        } catch (Exception e) {
            Services.setSetting(7, 1);

            for (int i = 0; i < 12; i++) {
                stageStars[i] = 0;
            }

            highestStage = 0;

            for (int i = 0; i < 6; i++) {
                carUnlocked[i] = false;
            }

            unlockedAll = false;
            unlockedMax = false;
        }

        try {
            // A separate one-byte store of played-car bits, in the same bit order as the unlocked
            // bits.
            DataInputStream dis = Services.openReader("Gen");
            int bits = dis.read();
            Services.closeStore();

            for (int i = 0; i < 6; i++) {
                carPlayed[i] = (bits & 1 << i) > 0;
            }
        } catch (Exception e) {
            for (int i = 0; i < 6; i++) {
                carPlayed[i] = false;
            }
        }
    }

    /**
     *  Saves game progress.
     */
    protected final void saveProgress() {
        // progress made with cheats is not stored
        if (!cheatActivated) {
            try {
                // Both stores are written in full each time. Any exception while writing is
                // dropped, leaving whatever the stores hold.
                if (Services.getSetting(7) == 0) {
                    int bits = 0;
                    for (int i = 0; i < 6; i++) {
                        // Same bit order as loadProgress reads: car i goes to bit i.
                        bits |= (carUnlocked[i] ? 1 : 0) << i;
                    }

                    DataOutputStream dos = Services.openWriter("Car");
                    dos.write(bits);

                    for (int i = 0; i < 12; i++) {
                        dos.write(stageStars[i]);
                    }

                    dos.write(highestStage);
                    dos.write(unlockedAll ? 1 : 0);
                    dos.write(unlockedMax ? 1 : 0);

                    Services.closeStore();

                    DataOutputStream genDos = Services.openWriter("Gen");
                    int genBits = 0;
                    for (int i = 0; i < 6; i++) {
                        genBits |= (carPlayed[i] ? 1 : 0) << i;
                    }

                    genDos.write(genBits);

                    Services.closeStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     *  Loads intro assets.
     */
    protected final void loadAssets() {
        splashImage = Resources.loadImage(4);
        messageImage = Resources.loadImage(-1);

        // Music used by the intro and the menus. loadSounds loads the in-game sounds later.
        audio.load(33);
        audio.load(36);

        Resources.flush();
    }

    /**
     *  Unloads intro assets.
     */
    protected final void unloadAssets() {
        // Drops the intro images so they can be collected.
        splashImage = null;
        messageImage = null;
    }

    /**
     *  Updates intro screens.
     * @param time elapsed time.
     * @param now current time.
     * @return true while the intro is active.
     */
    protected final boolean updateIntro(int time, int now) {
        // The first call starts the splash screen for 2 seconds. The states run 0 splash, 1 text
        // pages, 2 message image, and -1 again when done.
        if (introState == -1) {
            introTimer = now + 2000;
            introState = 0;
        }

        if (introState == 0 && (introTimer < now || keyPressed)) {
            introTimer = now + 4000;

            // The title is wrapped in the large font and the text pages get the height left under
            // it, less 30 pixels. Example: a 208-pixel screen with two title lines of 16 pixels
            // gives pages 146 pixels high.
            introLines = Dialog.wrap(Resources.getText(64), screenWidth - 20, largeFont);

            int maxHeight = screenHeight - 30 - largeFont.getHeight() * introLines.length;

            introPages = Dialog.wrapPages(Resources.getText(65), maxHeight, screenWidth - 20, smallFont);

            pageIndex = 0;
            introState = 1;
            keyPressed = false;
        }

        if (introState == 1 && (introTimer < now || keyPressed)) {
            // The first text page stays 4 seconds and each later page 5 seconds, unless a key cuts
            // it short.
            introTimer = now + 5000;

            pageIndex++;

            // After the last page the message screen follows, and the intro music starts if sound
            // is on (setting 3 at 0).
            if (pageIndex >= introPages.length) {
                introState = 2;

                if (Services.getSetting(3) == 0) {
                    audio.playMusic(33, -1);
                    soundState = 0;
                }
            }

            keyPressed = false;
        }

        if (introState == 2) {
            // Without a message image the intro ends at once instead of showing an empty screen.
            if (messageImage == null) {
                introState = -1;
                keyPressed = false;
                return false;
            }

            if (introTimer < now || keyPressed) {
                introState = -1;
                keyPressed = false;
                return false;
            }
        }

        // true keeps the caller on the intro; the false returns above end it and leave introState
        // at -1.
        return true;
    }

    /**
     *  Paints intro screens.
     */
    protected final void paintIntro(Graphics graphics) {
        // Each state fills the whole screen first, so nothing from the previous screen shows
        // through.
        if (introState == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            if (splashImage != null) {
                graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (introState == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x303030);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            graphics.setColor(0xFF0000);
            graphics.setFont(largeFont);

            // The title lines start 10 pixels from the top, and the page text starts 10 pixels
            // below the title.
            int y = 10;
            for (int i = 0; i < introLines.length; i++) {
                graphics.drawString(introLines[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += largeFont.getHeight();
            }

            y += 10;

            graphics.setColor(0xFFFFFF);
            graphics.setFont(smallFont);

            for (int i = 0; i < introPages[pageIndex].length; i++) {
                graphics.drawString(introPages[pageIndex][i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += smallFont.getHeight();
            }
        }

        if (introState == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x3E0400);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            if (messageImage != null) {
                graphics.drawImage(messageImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     *  Advances the loading bar.
     */
    private void advanceLoading() {
        // Only the loading scenes paint a bar, so other callers skip the repaint.
        if (scene == 0 || scene == 6) {
            loadingProgress++;
            refreshScreen();
        }
    }

    /**
     *  Loads a single image.
     */
    private Image loadImage(int index) {
        return Resources.loadImage(index);
    }

    /**
     * Strip of six car pictures side by side, one per car index.
     */
    private void ensureCarPictures() {
        if (carPictures == null) {
            carPictures = loadImage(15);
        }
    }

    private void releaseCarPictures() {
        carPictures = null;
    }

    /**
     * Frees everything the car collection screen built in advance case 6.
     */
    private void clearCarTexts() {
        releaseCarPictures();

        for (int i = 0; i < 6; i++) {
            carDescriptions[i] = null;
        }

        defaultDescription = null;
        lockedText = null;
        summaryPages = null;
    }

    /**
     * The flag makes repeat calls do nothing, so sounds load once per session.
     */
    private void loadSounds() {
        if (soundsLoaded) {
            return;
        }

        audio.load(34);
        audio.load(35);
        audio.load(-1);
        audio.load(-1);
        audio.load(-1);
        audio.load(-1);
        audio.load(37);
        audio.load(38);
        audio.load(39);

        Resources.flush();

        soundsLoaded = true;
    }

    private void beginLoading(int flags) {
        // loadingTotal must equal the number of advanceLoading calls that follow. Flag 1 adds the
        // 6 calls of loadGameImages, and flag 2 the 3 calls of buildTrack. A wrong total makes the
        // bar stop short or run past its frame.
        loadingTotal = 0;

        // Only counted when assets are not loaded yet, as the callers run loadGameImages only in
        // that case.
        if ((flags & 1) > 0 && !assetsLoaded) {
            loadingTotal += 6;
        }

        if ((flags & 2) > 0) {
            loadingTotal += 3;
        }

        loadingProgress = 0;

        // Repaints so the empty bar shows before the first step.
        refreshScreen();
    }

    private void ensureCarSheet() {
        if (carSheet == null) {
            carSheet = loadImage(11);
        }
    }

    /**
     *  Loads game image assets.
     */
    private void loadGameImages() {
        // Dropping the old track arrays first lets their objects be collected before the images
        // load.
        trackObjects = null;
        pickups = null;

        // skyTile stands for the whole batch, as all these images load together and
        // unloadCarImages only frees the car sheet. A second call only advances the bar.
        if (skyTile == null) {
            landedImage = loadImage(13);
            stuckImage = loadImage(14);
            launcherImage = loadImage(10);
            coneImage = loadImage(6);
            cloudImage = loadImage(7);
            skyTile = loadImage(8);
            groundTile = loadImage(9);
            advanceLoading();
            launcherCarImage = loadImage(12);
            frontWheelImage = loadImage(21);
            rearWheelImage = loadImage(22);
            sparkImage = loadImage(18);
            hayImage = loadImage(23);
            truckImage = loadImage(24);
            mudImage = loadImage(20);
            billboardImage = loadImage(19);
            saucerImage = loadImage(25);
            smokeImage = loadImage(29);
            flameImage = loadImage(30);
            dustImage = loadImage(31);
            fireSparkImage = loadImage(32);
            meteorImage = loadImage(26);
            advanceLoading();
            balloonImage = loadImage(28);
            birdImage = loadImage(17);
            bullImage = loadImage(27);
            advanceLoading();
        } else {
            // Three steps either way, so the bar always gets the six steps that beginLoading
            // counted.
            advanceLoading();
            advanceLoading();
            advanceLoading();
        }

        if (digitsImage == null) {
            digitsImage = loadImage(16);
        }

        advanceLoading();
        advanceLoading();

        ensureCarSheet();

        advanceLoading();

        // Stays true after unloadCarImages clears it; the car sheet is the only image that is
        // freed, and it is reloaded where it is needed.
        assetsLoaded = true;

        Resources.flush();
    }

    private void releaseCarSheet() {
        carSheet = null;
    }

    /**
     *  Unloads car image assets.
     */
    private void unloadCarImages() {
        releaseCarSheet();

        assetsLoaded = false;

        System.gc();
    }

    /**
     *  Builds the track of a stage from the level data.
     */
    private void buildTrack(int levelIndex, int stage) {
        trackObjects = null;
        pickups = null;

        this.currentStage = stage;

        // objects introduced by later stages are removed
        boolean lockedStage1 = highestStage < 2 && stage == 12 || stage < 1;
        boolean lockedStage2 = highestStage < 3 && stage == 12 || stage < 2;
        boolean lockedStage3 = highestStage < 4 && stage == 12 || stage < 3;
        boolean lockedStage4 = highestStage < 5 && stage == 12 || stage < 4;
        boolean lockedStage6 = highestStage < 7 && stage == 12 || stage < 6;
        boolean lockedStage9 = highestStage < 10 && stage == 12 || stage < 9;

        // Marker x positions go in markerX and heights in markerY. markerCount counts
        // them here; startRun sets it back to 0 and uses it as the cursor to the next target.
        for (int i = 0; i < 8; i++) {
            markerX[i] = 0;
            markerY[i] = 0;
        }

        markerCount = 0;
        markerHintShown = false;

        try {
            // The first byte is skipped and a table of 16-bit offsets follows, one per level. The
            // offset read for a level counts from the byte right after that entry, which the
            // second skip jumps over.
            DataInputStream dis = Resources.openData(0x80000028);

            dis.read();
            dis.skip(2 * levelIndex);
            dis.skip(dis.readShort());

            // Three packed 0xRRGGBB sky colours, split into channels below.
            int skyTop = dis.readInt();
            int skyMid = dis.readInt();
            int skyLow = dis.readInt();

            skyColorTop = null;
            skyColorMid = null;
            skyColorLow = null;

            skyColorTop = new int[] {skyTop >> 16 & 0xff, skyTop >> 8 & 0xff, skyTop & 0xff};
            skyColorMid = new int[] {skyMid >> 16 & 0xff, skyMid >> 8 & 0xff, skyMid & 0xff};
            skyColorLow = new int[] {skyLow >> 16 & 0xff, skyLow >> 8 & 0xff, skyLow & 0xff};

            // Seeding from the level data makes cone placement and the other random choices here
            // the same each time the stage loads. startRun reseeds from the clock afterwards.
            randomSeed = dis.readShort() & 0xffff;

            // Header bytes: number of cones, spacing between them, chance in percent that a cone
            // flies, and number of other objects.
            int coneCount = dis.read();
            int step = dis.read();
            int flyChance = dis.read();
            int count = dis.read();

            // Cones fill the first slots in increasing x, since x only grows, so that part is
            // already sorted by left edge.
            trackObjects = new Sprite[count + coneCount];

            // evenly spaced cones
            int x = 0;
            int i;
            for (i = 0; i < coneCount; i++) {
                x += step;

                // nextRandom(100) gives 0 to 99, so flyChance 25 makes about a quarter of the
                // cones fly.
                boolean flying = nextRandom(100) < flyChance;

                int vx = 0;
                boolean active = false;
                int layer = 4;
                int y;
                int type;
                int width;
                int height;

                // Flying cones are type 3, moving left and active from the start, so
                // handleCollision can knock them away. Ground cones are type 2, which has no
                // collision case and is only drawn.
                if (flying) {
                    y = nextRandom(100) + 100;
                    type = 3;
                    width = 15;
                    height = 10;
                    vx = -307200;
                    active = true;
                } else {
                    y = nextRandom(150) + 150;
                    type = 2;
                    width = coneImage.getWidth();
                    height = coneImage.getHeight();
                    layer = 3;
                }

                Sprite sprite = new Sprite(type);
                // x is the left edge, so the sprite centre goes half a width to the right.
                sprite.setPosition(x + width / 2, y);
                sprite.width = width;
                sprite.height = height;
                sprite.vx = vx;
                sprite.vy = 0;
                sprite.active = active;
                sprite.layer = layer;

                trackObjects[i] = sprite;
            }

            advanceLoading();

            // other objects, inserted sorted by left edge
            int insertPos = 0;
            // Number of filled slots, used as the end when the tail is shifted.
            int last = i;
            for (int j = 0; j < count; j++) {
                int type = dis.read();
                // Coordinates are stored divided by 4; for example a stored x of 300 puts the
                // object at 1200.
                int objX = dis.readShort() * 4;
                int objY = dis.read() * 4;

                int width = 0;
                int height = 0;
                int vx = 0;
                int vy = 0;

                // Each type sets its size and speed, adds a target marker on the stage it belongs
                // to, and becomes type 0 when locked. Type 0 keeps its slot but has no drawing or
                // collision case.
                switch (type) {
                    case 11:
                        width = meteorImage.getWidth();
                        height = meteorImage.getHeight();
                        vx = -512000;
                        if (stage == 4) {
                            // The marker sits at the meteor's left edge.
                            addMarker(objX - width / 2, objY);
                        }
                        if (lockedStage4) {
                            type = 0;
                        }
                        break;
                    case 12:
                        width = cloudImage.getWidth();
                        height = cloudImage.getHeight();
                        // On stage 0 every cloud gets a marker, since the lightning under a cloud
                        // is that stage's goal in updatePhysics.
                        if (Services.getSetting(12) == 0) {
                            addMarker(objX, objY - height / 3);
                        }
                        break;
                    case 13:
                        width = 72;
                        height = 16;
                        vx = 256000;
                        if (stage == 2) {
                            addMarker(objX, objY);
                        }
                        if (lockedStage2) {
                            type = 0;
                        }
                        break;
                    case 14:
                        width = balloonImage.getWidth();
                        height = 32;
                        vy = 153600;
                        vx = 76800;
                        if (stage == 9) {
                            addMarker(objX, objY);
                        }
                        if (lockedStage9) {
                            type = 0;
                        }
                        break;
                    case 15:
                        width = saucerImage.getWidth();
                        height = saucerImage.getHeight();
                        vy = 256000;
                        vx = -128000;
                        if (stage == 6) {
                            addMarker(objX, objY);
                        }
                        if (lockedStage6) {
                            type = 0;
                        }
                        break;
                    case 16:
                        width = 31;
                        height = 86;
                        // These two types always stand on the ground at y 5, whatever the data
                        // says.
                        objY = 5;
                        if (stage == 3) {
                            addMarker(objX, 96);
                        }
                        if (lockedStage3) {
                            type = 0;
                        }
                        break;
                    case 17:
                        width = 60;
                        height = 25;
                        objY = 5;
                        if (stage == 1) {
                            addMarker(objX, 10);
                        }
                        if (lockedStage1) {
                            type = 0;
                        }
                        break;
                    default:
                        break;
                }

                Sprite sprite = new Sprite(type);
                sprite.setPosition(objX, objY);
                sprite.width = width;
                sprite.height = height;
                sprite.vx = vx;
                sprite.vy = vy;
                // A random animation time keeps identical objects from moving in step.
                sprite.time = nextRandom(65536);
                sprite.layer = 4;

                // Objects with a smaller left edge are passed over. At the first one that is not
                // smaller, the tail from the last filled slot is moved one place right, which
                // empties insertPos and ends the loop.
                while (trackObjects[insertPos] != null) {
                    if (trackObjects[insertPos].getX() - trackObjects[insertPos].width / 2 < objX - width / 2) {
                        insertPos++;
                        continue;
                    }

                    // make room at the insert position
                    for (int k = last; k > insertPos; k--) {
                        trackObjects[k] = trackObjects[k - 1];
                        trackObjects[k - 1] = null;
                    }
                }

                trackObjects[insertPos++] = sprite;
                last++;
            }

            advanceLoading();

            // Pickup records hold a type byte and an x short; the y is fixed below.
            int pickupCount = dis.read();
            pickups = new Sprite[pickupCount];

            for (int j = 0; j < pickupCount; j++) {
                int width = 0;
                int height = 0;
                int vx = 0;
                int layer = 3;

                int type = dis.read();
                int objX = dis.readShort() * 4;

                switch (type) {
                    case 18:
                        width = 19;
                        height = 62;
                        layer = 4;
                        break;
                    case 23:
                        width = 70;
                        height = 48;
                        // Hidden on stages 4 to 6 and a target on stage 7; other stages keep it as
                        // scenery that can still be hit.
                        if (stage > 3 && stage < 7) {
                            type = 0;
                        }
                        if (stage == 7) {
                            addMarker(objX, 10);
                        }
                        break;
                    case 24:
                        width = 23;
                        height = 28;
                        // + binds tighter than <<, so this is (2000 + r) << 8; r = 500 gives
                        // 640000.
                        vx = 2000 + nextRandom(1000) << 8;
                        if (stage == 10) {
                            addMarker(objX, 10);
                        }
                        if (stage < 10) {
                            type = 0;
                        }
                        break;
                    case 25:
                        width = mudImage.getWidth();
                        height = mudImage.getHeight();
                        if (stage == 8) {
                            addMarker(objX, 10);
                        }
                        break;
                    case 26:
                        width = billboardImage.getWidth();
                        height = billboardImage.getHeight();
                        layer = 4;
                        if (stage > 7 && stage < 11) {
                            type = 0;
                        }
                        if (stage == 11) {
                            addMarker(objX, 10);
                        }
                        break;
                    case 27: {
                        // a group of three
                        width = hayImage.getWidth();
                        height = hayImage.getHeight();

                        Sprite first = new Sprite(type);
                        first.setPosition(objX - 5, 13);
                        first.width = width;
                        first.height = height;
                        first.layer = 3;
                        pickups[j++] = first;

                        Sprite second = new Sprite(type);
                        second.setPosition(objX - 10, 5);
                        second.width = width;
                        second.height = height;
                        second.layer = 3;
                        pickups[j++] = second;
                        break;
                    }
                    case 28:
                        width = truckImage.getWidth();
                        height = truckImage.getHeight();
                        layer = 4;
                        vx = 4000 + nextRandom(3000) << 8;
                        if (stage == 5) {
                            addMarker(objX, 10);
                        }
                        if (stage == 4) {
                            type = 0;
                        }
                        break;
                    default:
                        break;
                }

                // Every other pickup stands on the ground at y 5.
                Sprite sprite = new Sprite(type);
                sprite.setPosition(objX, 5);
                sprite.width = width;
                sprite.height = height;
                sprite.state = 0;
                sprite.vx = vx;
                sprite.layer = layer;

                pickups[j] = sprite;
            }

            advanceLoading();
        } catch (IOException e) {
        }

        // A new companion each track, hidden until a type 13 hit turns it on.
        companion = new Sprite(13);
        companion.active = false;
        companion.width = 22;

        // Lets paint draw the run scenes.
        sceneReady = true;
    }

    /**
     *  Starts a run or its replay.
     */
    private void startRun(boolean replay) {
        // Mode 0 makes resumeResults do nothing until a results screen sets it again.
        mode = 0;

        audio.stop();

        // Scene 0 makes advanceLoading repaint the bar while the track builds; the old scene is
        // put back afterwards.
        int previousScene = this.scene;
        this.scene = 0;

        if (!assetsLoaded) {
            beginLoading(3);
            loadGameImages();
        } else {
            beginLoading(2);
        }

        // retry after freeing memory
        boolean retry = true;
        // buildTrack handles IOException itself. Any other Throwable, such as running out of
        // memory, frees the car sheet and collects garbage before trying again, with no limit on
        // tries.
        while (retry) {
            try {
                // Level index = 1 + s/4 - (s/12)*4: stages 0 to 3 use level 1, 4 to 7 level 2, 8
                // to 11 level 3, and stage 12 gives 1 + 3 - 4 = 0.
                buildTrack(1 + Services.getSetting(12) / 4 - Services.getSetting(12) / 12 * 4, Services.getSetting(12));
                retry = false;
            } catch (Throwable t) {
                releaseCarSheet();
                System.gc();
            }
        }

        Resources.flush();

        this.scene = previousScene;
        this.isReplay = replay;

        // State 3 keeps the car on the launcher until launchCar.
        player.state = 3;

        // A normal stage opens its name and tip, a final-stage run opens its run number. Either
        // way scene 9 shows the text over the launcher and moves to scene 1 when closed.
        if (!this.isReplay && Services.getSetting(12) != 12) {
            nextScene = 9;

            String text = Resources.getText(menuLabelKeys[Services.getSetting(12)]).toUpperCase() + "\\n\\n"
                    + Resources.getText(tipKeys[Services.getSetting(12)]);

            Dialog.open(10, 20, screenWidth - 20, screenHeight - 40, 255, 1, null);
            Dialog.showText(text);
        } else if (!this.isReplay) {
            nextScene = 9;

            String[] parameters = {String.valueOf(runIndex + 1)};
            String text = Resources.getText(50).toUpperCase() + "\\n\\n"
                    + Resources.formatText(109, parameters);

            Dialog.open(10, 20, screenWidth - 20, screenHeight - 40, 255, 1, null);
            Dialog.showText(text);
        }

        tapCount = 0;
        // Every run starts with a full 4000 ms of boost.
        fuel = 4000;
        nearIndex = 0;
        farIndex = 0;
        pickupNearIndex = 0;
        pickupFarIndex = 0;
        // Reseeding from the clock gives a different launch angle each run.
        randomSeed = (int) System.currentTimeMillis();
        // Starts inside the 1024 to 64511 swing range and moves in a random direction.
        launcherAngle = 1024 + nextRandom(63488);
        angleDelta = nextRandom(2) == 0 ? 20 : -20;
        hitActive = false;
        swerveTimer = 0;
        bounceTimer = 0;
        stunTimer = 0;
        comboTimer = 0;
        comboDisplayTimer = 0;
        multiplier = 0;
        highlightTimer = 0;
        bonusTimer = 0;
        sparkleCount = 0;
        markerCount = 0;

        for (int i = 0; i < 10; i++) {
            particleLife[i] = 0;
        }

        burstCount = 0;
        burstTimer = 0;
        cameraX = 0;
        cameraY = 0;
        goalReached = false;

        if (this.isReplay) {
            // A replay reuses the recorded launch angle, so launchCar fires the car the same way.
            launcherAngle = savedLauncherAngle;
            // trackLength grows by one for each sample past the 251st, so starting there skips
            // samples the circular trail has overwritten. Example: a short flight leaves
            // trackLength 1, so the replay starts at sample 1, the launcher point, with distance
            // 0. Each sample is 256 ms apart, which gives the starting distance.
            replayTime = 0;
            trackIndex = trackLength & 0xff;
            distance = (trackLength - 1) * 256;
            trackSubStep = 0;

            // find the first recorded event ahead of the start
            int best = 0;
            int bestPos = -1;
            int value;
            // Events are walked from the oldest kept one, jumping by their size, up to a zero word
            // or one buffer length. The earliest event with a distance past the start is picked.
            for (int pos = replayReadPos; pos < replayReadPos + 128 && (value = replayBuffer[pos & 0x7f]) != 0;
                    pos += 2 + eventDataSize(replayBuffer[pos + 1 & 0x7f])) {
                if (value > distance && (bestPos == -1 || value < best)) {
                    bestPos = pos;
                    best = value;
                }
            }

            // During a replay replayWritePos is the read cursor of the next event to play.
            replayWritePos = bestPos;

            // A replay fires at once instead of waiting on the launcher.
            launchCar();

            soundState = 2;

            if (Services.getSetting(3) == 0) {
                audio.playMusic(33, -1);
            }
        } else {
            distanceScore = 0;
            bonusScore = 0;
            trickScore = 0;
            totalScore = 0;

            // A real run starts at rest; launchCar gives the velocity.
            player.ax = 0;
            player.ay = 0;
            player.vx = 0;
            player.vy = 0;

            Services.setFlag(6, 0);

            soundState = 2;
        }

        // Steering runs on the first step after the start.
        stepAccumulator = 0;
        tapCount = 0;
        upCount = 0;
        downCount = 0;
        keyHeld = false;

        // Debris from the last crash is cleared.
        for (int i = 0; i < 5; i++) {
            debris[i].active = false;
        }
    }

    /**
     *  Launches the car from the launcher.
     */
    private void launchCar() {
        // State 2 is coasting; nextScene 3 starts the flight on the next advance.
        player.state = 2;

        nextScene = 3;

        // Same conversion as in drawLauncher. Example: launcherAngle 32768 gives 512, an eighth of a turn.
        int angle = launcherAngle * 4096 / 262144;
        int speed = 2400000;
        // Velocity = launch speed times the 16.16 cosine and sine of the angle.
        int horizontal = (int) ((long) cosFixed(angle) * speed / 65536L);
        int vertical = (int) ((long) sinFixed(angle) * speed / 65536L);

        player.vx = horizontal;
        player.vy = vertical;

        savedLauncherAngle = launcherAngle;

        if (!isReplay) {
            // A new recording starts here: distance, trail and event buffer are reset.
            distance = 0;
            trackSubStep = 0;
            replayWritePos = 0;
            replayReadPos = 0;
            trackIndex = 0;
            trackLength = 1;

            int sourceX = player.getX();
            int sourceY = player.getY();

            // sample a point behind the start
            player.vx = -horizontal;
            player.vy = -vertical;
            player.update(256, 0);

            trackX[trackIndex] = (short) player.getX();
            trackY[trackIndex] = (short) player.getY();

            player.setPosition(sourceX, sourceY);
            player.vx = horizontal;
            player.vy = vertical;

            trackIndex++;

            // The second sample is the launcher position itself, where a replay starts.
            trackX[trackIndex] = (short) sourceX;
            trackY[trackIndex] = (short) sourceY;

            trackIndex++;

            if (Services.getSetting(3) == 0) {
                audio.play(37, 1);
            }
        }

        stepAccumulator = 0;
        keyHeld = false;
        // Five puffs of exhaust, one every 100 ms.
        burstCount = 5;
        burstTimer = 0;

        // Presses before the launch do not count towards the three-press hint.
        for (int i = 0; i < firePressTimes.length; i++) {
            firePressTimes[i] = 0L;
        }

        // The car sheet may have been freed by startRun's retry.
        if (carSheet == null) {
            try {
                ensureCarSheet();
                Resources.flush();
            } catch (Throwable t) {
            }
        }
    }

    /**
     *  Opens the reward screen for a car.
     */
    private void showReward(int car, int reward) {
        // Scene 4 stops the physics, as advance only runs the reward steps there.
        nextScene = 4;

        if (!isReplay) {
            this.rewardCar = car;
            rewardStage = 0;
            // The flash comes when rewardTime reaches 300, so a higher multiplier delays it.
            // Example: multiplier 3 starts at -1300, so the flash comes after 1600 ms.
            rewardTime = -300 - (multiplier - 1) * 500;
            rewardPainted = false;
            bonusTimer = 0;
        } else {
            // A replay skips the wait and starts at the flash.
            rewardStage = 1;
            rewardTime = 300;
        }

        this.rewardAmount = reward;

        // The final stage unlocks no cars.
        if (Services.getSetting(12) != 12) {
            carUnlocked[car] = true;
            carPlayed[car] = true;
        }
    }

    private void startSparkle() {
        sparkleCount = 3;
        burstCount = 5;
        burstTimer = 0;
    }

    /**
     *  Ends the flight of the car.
     */
    private void endFlight(int bonus, int state, boolean stop) {
        // Only a flight that ends in scene 3 starts the 4-second end countdown. A later call
        // during scene 5 keeps the countdown that is running.
        if (scene == 3) {
            endCountdown = 4000;
            player.time = 0;
            shakeTimer = 400;
        }

        nextScene = 5;

        player.state = state;

        if (bonus > 0) {
            // Example: a 350 bonus with multiplier 2 adds 700 to trickScore. The bonus label shows
            // the unmultiplied value.
            trickScore += bonus * multiplier;
            this.lastBonus = bonus;
            bonusTimer = 1000;
        }

        if (stop) {
            player.vx = 0;
            player.vy = 0;
            player.ax = 0;
            player.ay = 0;
        }

        // The state event is recorded when the car stops, or the first time the flight ends. A
        // later non-stopping call in scene 5 adds nothing.
        if (!isReplay && (stop || scene != 5)) {
            trimReplay();

            // Event layout: distance, type, then the data words eventDataSize gives for the type
            // (7 here). The 0 written after marks the end without being counted, so the next event
            // overwrites it.
            replayBuffer[replayWritePos++ & 0x7f] = distance;
            replayBuffer[replayWritePos++ & 0x7f] = 1;
            replayBuffer[replayWritePos++ & 0x7f] = player.state;
            replayBuffer[replayWritePos++ & 0x7f] = player.posX;
            replayBuffer[replayWritePos++ & 0x7f] = player.posY;
            replayBuffer[replayWritePos++ & 0x7f] = player.vx;
            replayBuffer[replayWritePos++ & 0x7f] = player.vy;
            replayBuffer[replayWritePos++ & 0x7f] = player.ax;
            replayBuffer[replayWritePos++ & 0x7f] = player.ay;
            replayBuffer[replayWritePos & 0x7f] = 0;
        }

        for (int i = 0; i < 10; i++) {
            particleLife[i] = 0;
        }

        burstCount = 0;

        // Ten puffs near the car with lives 1000 to 1450. Each stays hidden until its life falls
        // below 1000, so they appear 50 ms apart; for example i = 4 starts at 1200 and shows after
        // 200 ms.
        for (int i = 0; i < 10; i++) {
            particleX[i] = player.getCenterX() + player.width + nextRandom(31) - 15;
            // + binds tighter than <<, so the y of centre - 5 + r is shifted left by 10.
            particleY[i] = player.getCenterY() - 5 + nextRandom(10) << 10;
            particleLife[i] = 1000 + 1000 * i / 20;
        }

        sparkleCount = 3;

        // Five debris pieces leave from the car with random spread. Their random start time makes
        // them switch off at different moments when it reaches 1000.
        for (int i = 0; i < 5; i++) {
            debris[i].active = true;
            debris[i].time = nextRandom(1000) / 2;
            debris[i].posX = player.posX;
            debris[i].posY = player.posY;
            debris[i].vx = player.vx + (nextRandom(6001) - 3000 << 8);
            debris[i].vy = nextRandom(2001) + 2000 << 8;
            debris[i].ay = -600;
        }

        keyHeld = false;
    }

    /**
     *  Advances game state.
     */
    public final void advance(int time, int events) {
        // A scene chosen by nextScene takes effect at the start of the next advance. Clearing
        // tapCount drops presses meant for the old scene.
        if (scene != nextScene) {
            tapCount = 0;
            scene = nextScene;
        }

        // Menus run in the screen object. A selection made with a key is handled here, in the
        // update, instead of in the key callback.
        if (scene == 8) {
            if (pendingCommandFlag) {
                processPendingCommand();
                pendingCommandFlag = false;
            }

            screen.advance(time, events);
            return;
        }

        this.frameAccumulator += time;

        // Very short updates are added up until at least 10 ms have passed.
        if (this.frameAccumulator < 10) {
            return;
        }

        int elapsedTime = this.frameAccumulator;
        this.frameAccumulator = 0;

        // Outside the dialog scenes every queued tap goes to fireLauncher, which only launches in
        // scene 1; in other scenes the taps are used up with no effect.
        if (scene != 9 && scene != 10 && scene != 11) {
            while (tapCount > 0) {
                tapCount--;
                fireLauncher();
            }

            if (scene == 3) {
                // Letting go of fire drops from boost (1) to coast (2) and restarts the car's
                // animation time. Holding it boosts again while fuel lasts.
                if (!keyHeld && player.state == 1) {
                    player.state = 2;
                    player.time = 0;
                }

                if (keyHeld && player.state == 2 && fuel > 0) {
                    player.state = 1;
                }
            }
        }

        switch (scene) {
            case 0:
                // The first pass only loads images and returns, so the loading screen can paint. A
                // later pass loads sounds and starts the run.
                if (!assetsLoaded) {
                    beginLoading(1);
                    loadGameImages();
                    return;
                }

                loadSounds();
                startRun(false);
                menu.setCommand(menuCommand, softKeyIcon);
                return;
            case 1:
            case 3:
            case 5:
                // Example: from 0, an update of 250 ms runs steering three times (at 250, 150 and
                // 50) and leaves -50, so the next step comes 50 ms later.
                stepAccumulator += elapsedTime;
                while (stepAccumulator >= 0) {
                    applySteering();
                    stepAccumulator -= 100;
                }

                updatePhysics(elapsedTime, events);
                return;
            case 4:
                // rewardStage runs 0 (wait), 1 (white flash from 300 ms), 2 and 3 (car picture from
                // 500 ms), then returns to flight at 1500 ms. The clock stands still in stage 2
                // while the picture strip loads.
                if (rewardStage != 2) {
                    rewardTime += elapsedTime;
                }

                // rewardPainted is set by paint, so each step waits until a frame of the previous
                // step has been drawn.
                if (rewardPainted && rewardTime >= 1500) {
                    releaseCarPictures();
                    ensureCarSheet();
                    Resources.flush();
                    nextScene = 3;
                    return;
                }

                if (rewardPainted && rewardTime >= 500) {
                    // The strip only loads once a frame of stage 2 has been painted, so the flash
                    // or the car card shows before the pause of loading.
                    if (rewardStage == 2) {
                        // The car sheet is freed before the picture strip loads, and reloaded
                        // after the strip is freed at 1500 ms, so the two are never held together
                        // here.
                        if (carPictures == null) {
                            releaseCarSheet();
                            ensureCarPictures();
                            Resources.flush();
                        }

                        rewardStage = 3;
                    }

                    if (rewardStage == 1) {
                        rewardStage = 2;
                    }

                    rewardPainted = false;

                    // A replay shows only the flash and goes straight back to flight.
                    if (isReplay) {
                        nextScene = 3;
                        rewardStage = 1;
                        return;
                    }

                    break;
                }

                // rewardTime can only reach 300 here while rewardStage is 0, as later stages
                // return above.
                if (rewardPainted && rewardTime >= 300) {
                    rewardStage = 1;
                    rewardPainted = false;
                    return;
                }

                break;
            case 6: {
                // prepare the car collection screen
                beginLoading(4);

                if (arrowImage == null) {
                    loadingTotal++;
                    arrowImage = loadImage(0);
                }

                ensureCarPictures();
                Resources.flush();

                nextScene = 7;

                Dialog.initMenu(0, null, Resources.getText(66), 0, 0, 0, -1, -1, null);

                // The strip holds six pictures side by side, so one frame is a sixth of its width.
                int frameWidth = carPictures.getWidth() / 6;
                int frameHeight = carPictures.getHeight();
                // Text width is what is left beside the picture, after 20 pixels of margins and a
                // 4-pixel gap.
                int textWidth = screenWidth - (20 + frameWidth + 4);

                for (int i = 0; i < 6; i++) {
                    carDescriptions[i] = Dialog.wrap(Resources.getText(carDescriptionKeys[i]), textWidth, smallFont);
                }

                defaultDescription = Dialog.wrap(Resources.getText(78), textWidth, smallFont);
                lockedText = Resources.getText(79);

                int pageTextHeight = screenHeight - 6 - 14 - 16;

                // The summary text takes the rank title, the total stars and the rank text,
                // wrapped into pages of the given height.
                summaryPages = Dialog.wrapPages(Resources.formatText(80, new String[] {
                        Resources.getText(rankTitleKeys[rank()]), String.valueOf(totalStars()),
                        Resources.getText(rankTextKeys[rank()])}), pageTextHeight, screenWidth - 10, smallFont);

                collectionPart = 0;
                collectionPage = 0;
                pageCount = 0;

                // split car entries into pages
                int pageY = 0;
                int car;
                // Each car box is as tall as its picture plus 7 or its text plus 6, whichever is
                // more, with 3 pixels between boxes. When a box does not fit, a new page starts
                // and car-- retries the same car there. Example: 40-pixel boxes in 100 pixels put
                // cars 0-1, 2-3 and 4-5 on three pages, each 83 pixels tall.
                for (car = 0; car < 6; car++) {
                    String[] lines;
                    if (carUnlocked[car]) {
                        lines = carDescriptions[car];
                    } else {
                        lines = defaultDescription;
                    }

                    if ((pageY += Math.max(frameHeight + 7, 6 + smallFont.getHeight() * lines.length)) <= dialogHeight) {
                        pageEndIndex[pageCount] = car;
                        pageHeight[pageCount] = pageY;
                        pageY += 3;
                    } else {
                        pageCount++;
                        car--;
                        pageY = 0;
                    }
                }

                // The loop ends with car at 6, so car-- gives the last car, and removing 3 drops
                // the gap after the last box.
                car--;
                pageEndIndex[pageCount] = car;
                pageY -= 3;
                pageHeight[pageCount] = pageY;
                pageCount++;

                // After a new record the screen is left through the nextCommand that
                // openCollection(3) set, not through back.
                if (!newRecord) {
                    menu.setCommand(backCommand, null);
                }

                newRecord = false;
                return;
            }
            case 7:
                canNext = true;
                canPrev = true;

                if (collectionPart == 0 && collectionPage == 0) {
                    canPrev = false;
                }

                if (collectionPart == 1 && collectionPage == pageCount - 1) {
                    canNext = false;
                }

                if (upCount > 0) {
                    upCount--;

                    if (canPrev) {
                        collectionPage--;

                        // Going up from the first car page returns to the last summary page.
                        if (collectionPage < 0) {
                            collectionPart--;
                            collectionPage = summaryPages.length - 1;
                        }
                    }
                }

                if (downCount > 0) {
                    downCount--;

                    if (canNext) {
                        collectionPage++;

                        // Going down past the last summary page opens the first car page.
                        if (collectionPart == 0 && collectionPage >= summaryPages.length) {
                            collectionPart++;
                            collectionPage = 0;
                        }
                    } else {
                        goBack();
                    }
                }

                return;
            case 9:
            case 10:
            case 11:
                // ignore keys shortly after a message opened
                if (scene == 11 && System.currentTimeMillis() < pageStartTime + 1000L) {
                    upCount = 0;
                    downCount = 0;
                    tapCount = 0;
                    return;
                }

                // Up moves the dialog back a page. Down or fire moves it forward, and once the
                // text is finished they close it: scene 9 goes to the launcher and scene 10 to the
                // results. Scene 11 goes back to flight, or on stage 3 to the swing reward whose
                // hint it was.
                if (upCount > 0) {
                    upCount--;
                    Dialog.advance(-1);
                }

                if (downCount > 0) {
                    downCount--;

                    if (Dialog.isFinished()) {
                        Dialog.close();

                        if (scene == 9) {
                            nextScene = 1;
                        } else if (scene == 10) {
                            showFinalScreen();
                        } else if (scene == 11) {
                            if (Services.getSetting(12) == 3) {
                                showReward(2, 700);
                            } else {
                                nextScene = 3;
                            }
                        }
                    } else {
                        Dialog.advance(1);
                    }
                }

                if (tapCount > 0) {
                    tapCount--;

                    if (Dialog.isFinished()) {
                        Dialog.close();

                        // Taps that close a dialog do not count towards the three-press hint.
                        for (int i = 0; i < firePressTimes.length; i++) {
                            firePressTimes[i] = 0L;
                        }

                        if (scene == 9) {
                            nextScene = 1;
                            return;
                        }

                        if (scene == 10) {
                            showFinalScreen();
                            return;
                        }

                        if (scene == 11) {
                            if (Services.getSetting(12) == 3) {
                                showReward(2, 700);
                                return;
                            }

                            nextScene = 3;
                            return;
                        }

                        break;
                    }

                    Dialog.advance(1);
                }

                break;
            case 13:
                showStageMenu();
                return;
            default:
                break;
        }
    }

    /**
     *  Applies steering forces to the car.
     */
    private void applySteering() {
        // Forces apply only in flight and in the end scene, and gravity only in the boost and
        // coast states.
        if (scene == 3 || scene == 5) {
            if (player.state == 1 || player.state == 2) {
                // gravity
                player.ay = -600;

                if (magnetTimer > 0) {
                    player.ay = 0;
                }

                // ax is reset each step, so only the rotation below pushes sideways.
                player.ax = 0;
            }

            // Steering only acts while boosting in flight or while the swerve timer runs.
            if (scene == 3 && player.state == 1 || swerveTimer > 0) {
                int horizontal = player.vx;
                int vertical = player.vy;
                int pixelsX = horizontal >> 8;
                int pixelsY = vertical >> 8;

                int direction = 0;

                // Boost only turns the car while it is not climbing steeply (vy under 5 vx) and is
                // fast enough: the squared speed in the >>8 units must exceed 9830400. Example: vx
                // 800000 gives pixelsX 3125 and a square of 9765625, too slow, so the car drops to
                // coasting and a hint may open on early stages.
                if (player.state == 1 && horizontal * 5 > vertical && pixelsX * pixelsX + pixelsY * pixelsY > 9830400) {
                    direction++;
                } else if (keyHeld) {
                    // too slow to accelerate
                    player.state = 2;
                    keyHeld = false;

                    if (highestStage < 3 && Services.getSetting(12) != 12) {
                        showMessage(Resources.getText(113));
                    }
                }

                // The low nine bits split each 512 ms into 256 ms turning one way and 256 ms the
                // other.
                if (swerveTimer > 0) {
                    if ((swerveTimer & 0x1ff) < 256) {
                        direction++;
                    } else {
                        direction--;
                    }
                }

                int newHorizontal;
                int newVertical;

                // cosine and sine are 4096 times those of a small angle, so the products shifted
                // right by 12 rotate the velocity. A larger direction picks a larger angle, and a
                // positive one turns a rightward car upwards.
                if (direction != 0) {
                    // rotation by a small angle in 12 bit fixed point
                    long cosine = 4096L;
                    long sine = 0L;

                    if (direction == -2) {
                        cosine = 3850L;
                        sine = -1405L;
                    } else if (direction == -1) {
                        cosine = 4035L;
                        sine = -715L;
                    } else if (direction == 1) {
                        cosine = 4035L;
                        sine = 715L;
                    } else if (direction == 2) {
                        cosine = 3850L;
                        sine = 1405L;
                    } else if (direction == 3) {
                        cosine = 3550L;
                        sine = 2050L;
                    }

                    newHorizontal = (int) (horizontal * cosine - vertical * sine >> 12);
                    newVertical = (int) (vertical * cosine + horizontal * sine >> 12);
                } else {
                    newHorizontal = horizontal;
                    newVertical = vertical;
                }

                // The change in velocity is applied as an acceleration spread over the 100 ms
                // step.
                player.ax += (newHorizontal - horizontal) / 100;
                player.ay += (newVertical - vertical) / 100;
            }
        }
    }

    /**
     *  Updates physics, replay, camera and timers.
     */
    private void updatePhysics(int time, int events) {
        // Any exception in the update ends this step silently; the next advance starts a new one.
        try {
            // Kept for handleCollision's box margin and for the per-frame corrections in drawCar.
            elapsed = time;

            if (isReplay && scene != 4) {
                replayTime += time;
            }

            if (scene == 3) {
                // distance counts milliseconds of flight and keys every replay event.
                distance += time;
            }

            // The car moves first; in a replay the spline below then replaces its position.
            player.update(time, 0);

            if (isReplay) {
                if (scene == 3) {
                    trackSubStep += time;

                    if (trackSubStep >= 256) {
                        trackSubStep -= 256;
                        trackIndex++;
                    }

                    // powers of t and their derivatives
                    splineA[3] = 1L;
                    splineA[2] = splineA[3] * trackSubStep;
                    splineA[1] = splineA[2] * trackSubStep;
                    splineA[0] = splineA[1] * trackSubStep;
                    splineB[3] = 0L;
                    splineB[2] = 1L;
                    splineB[1] = 2 * trackSubStep;
                    splineB[0] = 3 * trackSubStep * trackSubStep;
                    splineC[3] = 0L;
                    splineC[2] = 0L;
                    splineC[1] = 2L;
                    splineC[0] = 6 * trackSubStep;

                    // scale to 16 bit fixed point
                    splineA[0] >>= 8;
                    splineB[0] >>= 8;
                    splineC[0] >>= 8;
                    splineA[2] <<= 8;
                    splineB[2] <<= 8;
                    splineC[2] <<= 8;
                    splineA[3] <<= 16;
                    splineB[3] <<= 16;
                    splineC[3] <<= 16;

                    // The power row times the Hermite matrix gives each input's weight for this t.
                    for (int i = 0; i < 4; i++) {
                        splineValue[i] = splineA[0] * splineMatrix[0][i] + splineA[1] * splineMatrix[1][i]
                                + splineA[2] * splineMatrix[2][i] + splineA[3] * splineMatrix[3][i];
                        splineSlope[i] = splineB[0] * splineMatrix[0][i] + splineB[1] * splineMatrix[1][i]
                                + splineB[2] * splineMatrix[2][i] + splineB[3] * splineMatrix[3][i];
                        splineCurve[i] = splineC[0] * splineMatrix[0][i] + splineC[1] * splineMatrix[1][i]
                                + splineC[2] * splineMatrix[2][i] + splineC[3] * splineMatrix[3][i];
                    }

                    // The segment runs from the sample at trackIndex to the next one. Each tangent
                    // is half the difference of its neighbours, as in a Catmull-Rom spline. Before
                    // sample 1 the previous point is taken as 0.
                    short p0x = trackX[trackIndex & 0xff];
                    short p0y = trackY[trackIndex & 0xff];
                    short p1x = trackX[trackIndex + 1 & 0xff];
                    short p1y = trackY[trackIndex + 1 & 0xff];
                    short prevX = 0;
                    short prevY = 0;

                    if (trackIndex > 0) {
                        prevX = trackX[trackIndex - 1 & 0xff];
                        prevY = trackY[trackIndex - 1 & 0xff];
                    }

                    short nextX = trackX[trackIndex + 2 & 0xff];
                    short nextY = trackY[trackIndex + 2 & 0xff];

                    splineInput[0] = p0x;
                    splineInput[1] = p1x;
                    splineInput[2] = p1x - prevX >> 1;
                    splineInput[3] = nextX - p0x >> 1;

                    // Shifting right by 16 removes the 65536 scale of the weights.
                    int x = (int) (splineInput[0] * splineValue[0] + splineInput[1] * splineValue[1]
                            + splineInput[2] * splineValue[2] + splineInput[3] * splineValue[3] >> 16);
                    int vx = (int) (splineInput[0] * splineSlope[0] + splineInput[1] * splineSlope[1]
                            + splineInput[2] * splineSlope[2] + splineInput[3] * splineSlope[3]);

                    splineInput[0] = p0y;
                    splineInput[1] = p1y;
                    splineInput[2] = p1y - prevY >> 1;
                    splineInput[3] = nextY - p0y >> 1;

                    int y = (int) (splineInput[0] * splineValue[0] + splineInput[1] * splineValue[1]
                            + splineInput[2] * splineValue[2] + splineInput[3] * splineValue[3] >> 16);
                    int vy = (int) (splineInput[0] * splineSlope[0] + splineInput[1] * splineSlope[1]
                            + splineInput[2] * splineSlope[2] + splineInput[3] * splineSlope[3]);
                    int curve = (int) (splineInput[0] * splineCurve[0] + splineInput[1] * splineCurve[1]
                            + splineInput[2] * splineCurve[2] + splineInput[3] * splineCurve[3]);

                    player.setPosition(x, y);
                    player.vx = vx >> 7;
                    player.vy = vy >> 7;

                    // Only the sign of the second derivative is used: bending upwards shows the
                    // boost state, downwards the coast state.
                    if (curve < 0) {
                        player.state = 2;
                    } else {
                        player.state = 1;
                    }
                }

                // play recorded events
                int eventDistance;
                // At most one event plays per update, once distance has reached its key. Each case
                // repeats what handleCollision did, without the score changes.
                if ((eventDistance = replayBuffer[replayWritePos & 0x7f]) != 0 && distance >= eventDistance) {
                    replayWritePos++;

                    switch (replayBuffer[replayWritePos++ & 0x7f]) {
                        case 1: {
                            // Type 1 restores the exact state endFlight recorded, then runs the
                            // end countdown as the real run did.
                            int state = replayBuffer[replayWritePos++ & 0x7f];
                            int posX = replayBuffer[replayWritePos++ & 0x7f];
                            int posY = replayBuffer[replayWritePos++ & 0x7f];
                            int vx = replayBuffer[replayWritePos++ & 0x7f];
                            int vy = replayBuffer[replayWritePos++ & 0x7f];
                            int ax = replayBuffer[replayWritePos++ & 0x7f];
                            int ay = replayBuffer[replayWritePos++ & 0x7f];

                            player.state = state;
                            player.posX = posX;
                            player.posY = posY;
                            player.vx = vx;
                            player.vy = vy;
                            player.ax = ax;
                            player.ay = ay;
                            player.time = 0;

                            nextScene = 5;
                            endCountdown = 4000;
                            break;
                        }
                        case 2: {
                            Sprite sprite = pickups[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            startSparkle();
                            player.state = 5;
                            break;
                        }
                        case 3: {
                            Sprite sprite = pickups[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            startSparkle();
                            player.state = 7;
                            break;
                        }
                        case 4: {
                            Sprite sprite = pickups[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.vx = 0;
                            sprite.active = false;
                            player.setCenter(sprite.getCenterX() - sprite.width / 6, sprite.getCenterY() + 3 * sprite.height / 4);
                            player.state = 4;
                            break;
                        }
                        case 5: {
                            Sprite sprite = pickups[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.vx = replayBuffer[replayWritePos++ & 0x7f];
                            sprite.vy = replayBuffer[replayWritePos++ & 0x7f];
                            sprite.ay = -1200;
                            sprite.active = false;
                            player.vx /= 2;
                            player.setCenter(player.getCenterX(), 10);
                            player.vy = 0;
                            player.ay = 0;
                            player.state = 4;
                            break;
                        }
                        case 6: {
                            // Types 6, 8, 9, 11, 12 and 18 index trackObjects, and the other
                            // indexed types index pickups.
                            Sprite sprite = trackObjects[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            startSparkle();
                            sprite.vx = -128000;
                            sprite.vy = -1536000;
                            player.vx += 200000;
                            showReward(3, 0);
                            break;
                        }
                        case 7:
                            startSparkle();
                            highlightTimer = 1600;
                            break;
                        case 8: {
                            Sprite sprite = trackObjects[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            sprite.ay = -1200;
                            magnetTimer = 1500;
                            companion.active = true;
                            startSparkle();
                            showReward(1, 0);
                            break;
                        }
                        case 9: {
                            Sprite sprite = trackObjects[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            startSparkle();
                            showReward(5, 0);
                            sprite.vy = sprite.vy * 3 / 2;
                            sprite.vx /= 2;
                            player.time = 0;
                            break;
                        }
                        case 10:
                            swerveTimer = 3000;
                            startSparkle();
                            showReward(4, 0);
                            break;
                        case 11: {
                            Sprite sprite = trackObjects[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            startSparkle();
                            player.state = 6;
                            break;
                        }
                        case 12: {
                            Sprite sprite = trackObjects[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            sprite.vx = 1000000;
                            sprite.ay = -685;
                            player.vx += 100000;
                            break;
                        }
                        case 13: {
                            Sprite sprite = pickups[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            startSparkle();
                            player.state = 6;
                            break;
                        }
                        case 14: {
                            Sprite sprite = pickups[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            startSparkle();
                            break;
                        }
                        case 15: {
                            Sprite sprite = pickups[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            startSparkle();
                            sprite.vx = 0;
                            sprite.layer = 4;
                            player.state = 5;
                            break;
                        }
                        case 16: {
                            Sprite sprite = pickups[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            startSparkle();
                            player.state = 4;
                            player.setCenter(sprite.getCenterX() + sprite.width / 3, sprite.getCenterY() + 2 * sprite.height / 3);
                            break;
                        }
                        case 17:
                            showReward(2, 0);
                            swerveTimer = 3000;
                            player.vy = 1000000;
                            player.vx = 1400000;
                            stunTimer = 2500;
                            break;
                        case 18: {
                            Sprite sprite = trackObjects[replayBuffer[replayWritePos++ & 0x7f]];
                            sprite.active = false;
                            showReward(0, 0);
                            bounceTimer = 2000;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            // vx is kept at least 1, so the car never moves left.
            if (player.vx < 1) {
                player.vx = 1;
            }

            if (!isReplay) {
                // three presses within a second
                if (highestStage == 0 && firePressTimes[0] != 0L && firePressTimes[2] - firePressTimes[0] < 1000L
                        && Services.getSetting(12) != 12) {
                    for (int i = 0; i < 3; i++) {
                        firePressTimes[i] = 0L;
                    }

                    showMessage(Resources.getText(112));
                }

                if (scene == 3) {
                    // Distance score is the car's x.
                    distanceScore = player.getX();
                }

                // hit the ground
                if ((player.state == 1 || player.state == 2) && player.getY() <= 10) {
                    recordTrail();

                    player.setPosition(player.getX(), 10);
                    player.ax = -857;
                    player.vy = 0;
                    player.ay = 0;

                    endFlight(0, 4, false);

                    if (Services.getSetting(3) == 0) {
                        audio.play(38, 1);
                    }
                }

                // On the ground there is no vertical motion, and the car stops once vx has fallen
                // to 1.
                if (player.state == 4 || player.state == 5 || player.state == 6) {
                    player.vy = 0;
                    player.ay = 0;

                    if (player.vx <= 1) {
                        player.vx = 0;
                        player.ax = 0;
                    }
                }
            }

            // The car sits further left as the flight goes on. Example: on a 176-pixel screen the
            // lead starts at 88 and reaches its minimum of 30 after 580 ms.
            int leadDistance = Math.max(30, (screenWidth >> 1) - distance / 10);

            scrollVelocity = cameraX;

            if (scene == 3) {
                cameraX = player.getCenterX() - leadDistance + (player.vx >> 17);
            } else {
                cameraX = player.getCenterX() - screenWidth / 2;
            }

            // Based on how far the camera moved this update; the sprites receive it in update.
            scrollVelocity = (6 * (cameraX - scrollVelocity) << 9) / 7;

            cameraX = Math.max(0, cameraX);
            cameraY = player.getCenterY() - (screenHeight >> 1) + (player.vy >> 17);

            int minY = 0;
            // During replays the view may go 14 pixels lower, matching the 14-pixel bars
            // drawBorders paints.
            if (isReplay) {
                minY = -14;
            }

            cameraY = Math.max(minY, cameraY);

            if (scene == 1) {
                // swing the launcher
                launcherAngle += angleDelta * time;

                if (launcherAngle < 1024) {
                    launcherAngle = 1024;
                    angleDelta = 20;
                }

                if (launcherAngle > 64512) {
                    launcherAngle = 64512;
                    angleDelta = -20;
                }

                // Each correct key in the sequence gives 3 seconds for the next one.
                if (cheatTimer > 0) {
                    cheatTimer -= time;
                }

                // cheat code input timed out
                if (cheatTimer < 0) {
                    cheatTimer = 0;
                    cheatIndex = 0;
                }

                int angle = launcherAngle * 4096 / 262144;
                // The car waits 33 pixels from the launcher pivot at (15, 16), along the launch
                // direction.
                int centerX = 15 + cosFixed(angle) * 33 / 65536;
                int centerY = 16 + sinFixed(angle) * 33 / 65536;

                player.setCenter(centerX, centerY);

                // On the launcher the camera centres on the car, kept at or above 0.
                cameraX = player.getCenterX() - (screenWidth >> 1);
                cameraY = player.getCenterY() - (screenHeight >> 1);
                cameraX = Math.max(cameraX, 0);
                cameraY = Math.max(cameraY, 0);
            } else if (scene == 3) {
                if (player.state == 1) {
                    // One unit of fuel per millisecond, so a full tank boosts for 4 seconds.
                    fuel -= time;

                    if (fuel <= 0) {
                        fuel = 0;
                        player.state = 2;
                    }
                }
            } else if (scene == 5) {
                // distance keeps running after the flight, so events recorded in scene 5 still
                // play in a replay.
                distance += time;
            }

            boolean advanced;

            do {
                advanced = false;

                if (nearIndex < trackObjects.length) {
                    Sprite sprite = trackObjects[nearIndex];
                    int width = sprite.width;
                    int left = sprite.getCenterX() - width / 2;

                    // An object is left behind once it is fully left of the view or has fallen
                    // below y -10, but the last object is never passed.
                    if (sprite.getY() < -10 || left + width < cameraX && nearIndex < trackObjects.length - 1) {
                        nearIndex++;
                        advanced = true;
                    }
                }
            } while (advanced);

            do {
                advanced = false;

                if (farIndex < trackObjects.length) {
                    Sprite sprite = trackObjects[farIndex];
                    int left = sprite.getCenterX() - sprite.width / 2;

                    // farIndex moves over every object whose left edge is left of the view's right
                    // edge.
                    if (left < cameraX + screenWidth && farIndex < trackObjects.length) {
                        farIndex++;
                        advanced = true;
                    }
                }
            } while (advanced);

            for (int i = nearIndex; i < farIndex; i++) {
                Sprite sprite = trackObjects[i];
                sprite.update(time, scrollVelocity);

                // In replays only clouds (type 12) are tested, so their bolt still appears; the
                // rest comes from recorded events.
                if (sprite.active && (!isReplay || sprite.type == 12)) {
                    handleCollision(sprite, i);
                }
            }

            if (companion.active) {
                companion.update(time, 0);

                // Once the magnet time is over, the companion disappears when it leaves the left
                // edge.
                if (magnetTimer <= 0 && companion.getCenterX() - cameraX + companion.width / 2 < 0) {
                    companion.active = false;
                }
            }

            do {
                advanced = false;

                if (pickupNearIndex < pickups.length) {
                    Sprite sprite = pickups[pickupNearIndex];
                    int width = sprite.width;
                    int left = sprite.getCenterX() - width / 2;

                    if (left + width < cameraX && pickupNearIndex < pickups.length - 1) {
                        pickupNearIndex++;
                        advanced = true;
                    }
                }
            } while (advanced);

            do {
                advanced = false;

                if (pickupFarIndex < pickups.length) {
                    Sprite sprite = pickups[pickupFarIndex];
                    int left = sprite.getCenterX() - sprite.width / 2;

                    if (left < cameraX + screenWidth && pickupFarIndex < pickups.length) {
                        pickupFarIndex++;
                        advanced = true;
                    }
                }
            } while (advanced);

            for (int i = pickupNearIndex; i < pickupFarIndex; i++) {
                Sprite sprite = pickups[i];
                sprite.update(time, scrollVelocity);

                if (!isReplay && sprite.active) {
                    handleCollision(sprite, i);
                }
            }

            if (hitActive) {
                int left = player.getCenterX() - player.width / 2;
                int top = player.getCenterY() - player.height / 2;
                int width = player.width;
                int height = player.height;

                // The bolt hits when the car overlaps a 3 by 20 box starting 30 below the cloud
                // centre, and pays once per bolt.
                if (!isReplay && !hitResolved && overlaps(left, top, width, height, hitX, hitY - 30, 3, 20)) {
                    updateMultiplier();

                    bonusScore += 400 * multiplier;
                    lastBonus = 400;
                    bonusTimer = 1000;
                    hitResolved = true;

                    startSparkle();
                    highlightTimer = 1600;

                    if (Services.getSetting(12) == 0) {
                        goalReached = true;
                    }

                    trimReplay();

                    // Type 7 has no object index, so eventDataSize returns 0 for it.
                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 7;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(3) == 0) {
                        audio.play(39, 1);
                    }
                }

                hitElapsed += time;

                if (hitElapsed >= 1000) {
                    hitActive = false;
                }
            }

            if (swerveTimer > 0) {
                swerveTimer -= time;
            }

            if (magnetTimer > 0) {
                magnetTimer -= time;

                // During the magnet time the companion rides on the car at half its speed, and
                // falls with gravity once the timer ends.
                companion.posX = player.posX;
                companion.posY = player.posY;
                companion.vx = player.vx / 2;
                companion.vy = player.vy / 2;
                companion.ax = 0;
                companion.ay = -600;
            }

            if (bounceTimer > 0) {
                bounceTimer -= time;
            }

            if (stunTimer > 0) {
                stunTimer -= time;
            }

            if (comboTimer > 0) {
                comboTimer -= time;
            }

            // A combo lapses 1000 ms after the last hit, dropping the multiplier to 0.
            if (comboTimer < 1) {
                comboTimer = 0;
                multiplier = 0;
            }

            comboDisplayTimer = Math.max(comboDisplayTimer - time, 0);

            if (highlightTimer > 0) {
                highlightTimer -= time;
                // Refuels a third of the elapsed time each update, capped at full.
                fuel = Math.min(fuel + time / 3, 4000);
            }

            if (burstCount > 0) {
                burstTimer -= time;

                if (burstTimer <= 0) {
                    // Each puff takes the first free slot; when all ten are busy the puff is
                    // skipped but still counted.
                    for (int i = 0; i < 10; i++) {
                        if (particleLife[i] <= 0) {
                            particleX[i] = player.getCenterX() + player.width;
                            particleY[i] = player.getCenterY() << 10;
                            particleLife[i] = 1000;
                            break;
                        }
                    }

                    burstCount--;
                    burstTimer = 100;
                }
            }

            for (int i = 0; i < 10; i++) {
                if (particleLife[i] > 0) {
                    particleLife[i] -= time;

                    if (particleLife[i] < 1000) {
                        // Puffs rise once visible: 15 per millisecond in the shifted units, about
                        // 15 pixels per second.
                        particleY[i] += 15 * time;
                    }
                }
            }

            for (int i = 0; i < 5; i++) {
                if (debris[i].active) {
                    debris[i].update(time, 0);

                    if (debris[i].time >= 1000) {
                        debris[i].active = false;
                    }
                }
            }

            if (shakeTimer > 0) {
                shakeTimer -= time;
            }

            if (scene == 5) {
                endCountdown -= time;

                if (endCountdown <= 0) {
                    // endRun clears the track, so the rest of this update stops in the catch
                    // below.
                    endRun();
                }
            }

            if (bonusTimer > 0) {
                bonusTimer -= time;
            }

            // record the trail for the replay
            if (!isReplay && scene == 3) {
                trackSubStep += time;

                // One sample each 256 ms of flight, stored in the circular trail.
                if (trackSubStep >= 256) {
                    trackSubStep -= 256;

                    trackX[trackIndex & 0xff] = (short) player.getX();
                    trackY[trackIndex & 0xff] = (short) player.getY();

                    trackIndex++;

                    // From index 252 on, every sample adds one to trackLength, which moves the
                    // replay start past the overwritten samples.
                    if (trackIndex >= 252) {
                        trackLength++;
                    }
                }
            }

            // Read as (!isReplay && scene == 3) || scene == 5.
            if (!isReplay && scene == 3 || scene == 5) {
                totalScore = distanceScore + bonusScore + trickScore;
            }
        } catch (Exception e) {
        }
    }

    /**
     *  Ends current run.
     */
    private void endRun() {
        // Frees the track and stops run updates and drawing until a new scene starts.
        trackObjects = null;
        pickups = null;

        scene = -1;

        System.gc();

        if (isReplay) {
            // A replay goes straight to the results without changing progress.
            showFinalScreen();
            return;
        }

        this.nextScene = 10;

        int target = targetScores[Services.getSetting(12)];
        // Example: target 3000 and score 2500 give rating 2, and 6000 gives 6, shown with the top
        // text.
        int rating = totalScore * 3 / target;

        String text;

        if (Services.getSetting(12) == 12) {
            int key;
            // The final stage picks its text from the rating, or text 119 while car 5 has never
            // been played.
            if (!carPlayed[5]) {
                key = 119;
            } else if (rating == 0) {
                key = 115;
            } else if (rating == 1) {
                key = 116;
            } else if (rating == 2) {
                key = 117;
            } else {
                key = 118;
            }

            text = Resources.getText(key);

            if (!cheatActivated) {
                scores.add(0, new int[] {totalScore}, "");
            }
        } else {
            if (rating > 1 && !goalReached) {
                // Without the goal the rating is held at 1. Example: 9000 of 3000 would be 9, but
                // shows text 103.
                rating = 1;
            }

            int key;
            if (rating == 0) {
                key = 102;
            } else if (rating == 1) {
                key = 103;
            } else if (rating == 2) {
                key = 104;
            } else {
                key = 105;
            }

            String title = Resources.getText(key);

            if (!goalReached) {
                text = title + "\\n" + Resources.getText(108);
            } else if (Services.getSetting(12) == highestStage && highestStage < 11) {
                text = title + "\\n" + Resources.getText(106) + "\\n" + Resources.getText(107);
            } else {
                text = title + "\\n" + Resources.getText(106);
            }

            if (goalReached) {
                soundState = 4;

                if (Services.getSetting(3) == 0) {
                    audio.stop();
                    audio.playMusic(35, 1);
                }
            }
        }

        Dialog.open(10, 20, screenWidth - 20, screenHeight - 40, 255, 1, null);
        Dialog.showText(text);

        tapCount = 0;
        newRecord = false;

        if (Services.getSetting(12) != 12) {
            // stars earned in this stage
            int earned = Math.min(totalScore * maxStars[Services.getSetting(12)] / target, maxStars[Services.getSetting(12)]);
            // Stars scale with the score up to the stage maximum. Example: stage 0 with target
            // 3000, maximum 2 and score 4500 gives 4500*2/3000 = 3, capped to 2. Meeting the goal
            // adds 3, and the stored value only rises. The maxima add up to 64, and 3 for each of
            // 12 stages makes 100, the total checkAllStars looks for.
            int best = Math.max(earned + (goalReached ? 3 : 0), stageStars[Services.getSetting(12)]);
            // Rank before the new stars, to detect a rise.
            int previousStars = rank();

            stageStars[Services.getSetting(12)] = best;

            if (rank() > previousStars) {
                newRecord = true;
            }

            // Clearing the highest open stage opens the next one. Clearing stage 1 also sets
            // newRecord, so the collection screen follows.
            if (goalReached && Services.getSetting(12) == highestStage && highestStage < 12) {
                highestStage++;

                if (Services.getSetting(12) == 1) {
                    newRecord = true;
                }
            }

            saveProgress();
        }
    }

    /**
     *  Shows final screen.
     */
    private void showFinalScreen() {
        Services.setFlag(6, 1);

        scene = -1;

        // The final stage uses the multi-run results, the others the single-stage results.
        if (Services.getSetting(12) == 12) {
            showResults(2);
            return;
        }

        showResults(1);
    }

    /**
     *  Sum of stars of all stages.
     */
    private int totalStars() {
        int total = 0;

        for (int i = 0; i < 12; i++) {
            total += stageStars[i];
        }

        return total;
    }

    /**
     *  Player rank from the total stars.
     */
    private int rank() {
        // 17 stars per rank, so the full 100 stars gives rank 5, the last of the six rank texts.
        return totalStars() / 17;
    }

    /**
     *  Number of data words following a replay event type.
     */
    private int eventDataSize(int type) {
        // These sizes must match what the writers store: type 1 has 7 words, type 5 has 3, types
        // 7, 10 and 17 none, all others one object index.
        switch (type) {
            case 1:
                return 7;
            case 5:
                return 3;
            case 7:
            case 10:
            case 17:
                return 0;
            default:
                return 1;
        }
    }

    /**
     *  Drops the oldest replay events when the buffer fills up.
     */
    private void trimReplay() {
        // Oldest events are dropped until the write position is at most 118 ahead. That leaves 10
        // free words, enough for the largest event of 9 words and its 0 end mark. A 0 at the read
        // position is passed over one word at a time.
        while (replayReadPos + 128 - 10 < replayWritePos) {
            int value = replayBuffer[replayReadPos & 0x7f];

            int size = 1;
            if (value != 0) {
                size = 2 + eventDataSize(replayBuffer[replayReadPos + 1 & 0x7f]);
            }

            replayReadPos += size;
        }
    }

    /**
     *  Records the two next trail points so the replay ends where the flight ended.
     */
    private void recordTrail() {
        // Steps the car to the end of the current 256 ms trail segment and one segment more,
        // stores those two points, then puts the car back. The replay spline then has points past
        // the stop.
        if (scene == 3) {
            int posX = player.posX;
            int posY = player.posY;
            int vx = player.vx;
            int vy = player.vy;
            int ax = player.ax;
            int ay = player.ay;

            player.update(256 - trackSubStep, 0);

            trackX[trackIndex & 0xff] = (short) player.getX();
            trackY[trackIndex & 0xff] = (short) player.getY();

            player.update(256, 0);

            trackX[trackIndex + 1 & 0xff] = (short) player.getX();
            trackY[trackIndex + 1 & 0xff] = (short) player.getY();

            player.posX = posX;
            player.posY = posY;
            player.vx = vx;
            player.vy = vy;
            player.ax = ax;
            player.ay = ay;
        }
    }

    /**
     *  Fires the car when the launcher is active.
     */
    private void fireLauncher() {
        // Only the launcher scene fires; queued taps in other scenes do nothing.
        if (scene == 1) {
            launchCar();
        }
    }

    /**
     *  Handles collision with a track object.
     */
    private void handleCollision(Sprite sprite, int spriteIndex) {
        // enlarge the player box on slow frames
        int margin = Math.min(Math.max(0, (elapsed - 20) / 20), player.width / 2);

        int x1 = player.getCenterX() - (player.width + margin) / 2;
        int y1 = player.getCenterY() - (player.height + margin) / 2;
        int a1 = player.width + margin;
        int b1 = player.height + margin;

        // Boxes are given by their lower-left corner, width and height in world units with y
        // upwards.
        int x0 = sprite.getCenterX() - sprite.width / 2;
        int y0 = sprite.getCenterY() - sprite.height / 2;
        int a0 = sprite.width;
        int b0 = sprite.height;

        int type = sprite.type;
        // Outside flight only hay (27) and the running bull (24) can still be hit.
        if (scene != 3 && type != 27 && type != 24) {
            type = 0;
        }

        switch (type) {
            case 3:
                // A flying cone is sent off at three quarters of the car's speed and falls, while
                // the car gains speed and 100 points.
                if (overlaps(x1, y1, a1, b1, x0, y0, a0, b0)) {
                    updateMultiplier();

                    sprite.vx = player.vx * 3 / 4;
                    sprite.ay = -685;
                    sprite.active = false;

                    player.vx += 100000;

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 12;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    bonusScore += 100 * multiplier;
                    lastBonus = 100;
                    bonusTimer = 1000;

                    if (Services.getSetting(3) == 0) {
                        audio.play(39, 1);
                    }
                }

                break;
            case 11:
                // The hit box is the middle three quarters of the meteor.
                if (overlaps(x1, y1, a1, b1, x0 + a0 / 8, y0 + b0 / 8, a0 * 3 / 4, b0 * 3 / 4)) {
                    updateMultiplier();

                    sprite.active = false;

                    showReward(3, 800);

                    bonusScore += 800 * multiplier;

                    sprite.vx = -128000;
                    sprite.vy = -1536000;

                    startSparkle();

                    player.vx += 200000;

                    sprite.time = 0;

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 6;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    // Stage 4's goal needs the meteor hit within a combo, not just the hit.
                    if (Services.getSetting(12) == 4 && multiplier > 1) {
                        goalReached = true;
                    }

                    if (Services.getSetting(3) == 0) {
                        audio.play(39, 1);
                    }
                }

                break;
            case 12:
                // start a lightning strike
                if (overlaps(x1, y1, a1, b1, x0 - a0 * 2 / 3, y0 - b0 * 2, a0, b0 * 3)) {
                    hitX = sprite.getCenterX();
                    hitY = sprite.getCenterY();
                    hitActive = true;
                    hitElapsed = 0;
                    hitResolved = false;

                    sprite.active = false;
                }

                break;
            case 13:
                // Only a 22-pixel strip through the centre counts.
                if (overlaps(x1, y1, a1, b1, sprite.getCenterX() - 11, y0, 22, b0)) {
                    updateMultiplier();

                    sprite.active = false;
                    sprite.ay = -1200;

                    magnetTimer = 1500;
                    companion.active = true;

                    showReward(1, 600);

                    bonusScore += 600 * multiplier;

                    // The += is applied first and then replaced by the min. Example: vy -100000
                    // gives 150000, and vy -200000 gives 100000.
                    player.vy = Math.min(150000, player.vy += 300000);
                    player.vx += 200000;
                    player.ay += 20000;

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 8;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(12) == 2) {
                        goalReached = true;
                    }

                    if (Services.getSetting(3) == 0) {
                        audio.play(39, 1);
                    }
                }

                break;
            case 14:
                // The box sits over the upper part of the balloon.
                if (overlaps(x1, y1, a1, b1, x0 + a0 / 8, y0 - 2 * b0 / 3, a0 * 3 / 4, 3 * b0 / 4)) {
                    updateMultiplier();

                    sprite.active = false;

                    showReward(5, 1000);

                    bonusScore += 1000 * multiplier;

                    sprite.vy = sprite.vy * 3 / 2;
                    player.time = 0;
                    sprite.vx /= 2;

                    startSparkle();

                    player.vy += 200000;

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 9;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(12) == 9) {
                        goalReached = true;
                    }

                    if (Services.getSetting(3) == 0) {
                        audio.play(39, 1);
                    }
                }

                break;
            case 15:
                if (overlaps(x1, y1, a1, b1, x0, y0, a0, b0)) {
                    updateMultiplier();

                    sprite.active = false;

                    bonusScore += 900 * multiplier;

                    swerveTimer = 3000;

                    showReward(4, 900);

                    startSparkle();

                    // The car is moved to the saucer and thrown with a fixed speed, then swerves
                    // for 3 seconds.
                    player.vy = 2000000;
                    player.vx = 1500000;
                    player.posY = sprite.posY + b0 * 150;
                    player.posX = sprite.posX;

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 10;

                    if (Services.getSetting(12) == 6) {
                        goalReached = true;
                    }

                    if (Services.getSetting(3) == 0) {
                        audio.play(39, 1);
                    }
                }

                break;
            case 16: {
                int top = sprite.getCenterY();

                // Hitting the upper half ends the flight there with a 350 trick bonus.
                if (overlaps(x1, y1, a1, b1, x0, top, a0 / 2, b0) && sprite.active) {
                    updateMultiplier();
                    recordTrail();

                    sprite.active = false;
                    sprite.time = 0;

                    player.setCenter(x0 + a0 / 4, y1);

                    endFlight(350, 6, true);

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 11;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(3) == 0) {
                        audio.play(38, 1);
                    }

                    break;
                }

                // passing below while the swing is in the middle
                if (overlaps(x1, y1, a1, b1, x0 + (a0 >> 2), top + b0, a0 >> 1, 35) && stunTimer < 1
                        && sprite.time % 2000 > 400 && sprite.time % 2000 < 1600) {
                    updateMultiplier();

                    stunTimer = 2500;

                    bonusScore += 700 * multiplier;

                    swerveTimer = 3000;

                    showReward(2, 700);

                    player.vy = 1000000;
                    player.vx = 1400000;

                    // The hint opens scene 11 after the reward was scheduled; when the hint closes
                    // on stage 3, advance shows the reward.
                    if (highestStage == 3 && !goalReached) {
                        showMessage(Resources.getText(126));
                    }

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 17;

                    if (Services.getSetting(12) == 3) {
                        goalReached = true;
                    }

                    if (Services.getSetting(3) == 0) {
                        audio.play(39, 1);
                    }
                }

                break;
            }
            case 17:
                // Only a coasting car bounces. Example: vx 200000 and vy -300000 become 700000 and
                // 500000.
                if (player.state == 2 && sprite.active
                        && overlaps(x1, y1, a1, b1, x0 + a0 / 8, y0 + b0 / 3, 3 * a0 / 4, b0)) {
                    updateMultiplier();

                    sprite.active = false;

                    bonusScore += 500 * multiplier;

                    bounceTimer = 2000;

                    showReward(0, 500);

                    // bounce off
                    player.vx = Math.max(player.vx, 350000);
                    player.vx = player.vx * 2;
                    player.vy = player.vy / -2;
                    player.vy = Math.max(player.vy, 500000);
                    player.posY = player.posY * 4 / 3;

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 18;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(12) == 1) {
                        goalReached = true;
                    }

                    if (Services.getSetting(3) == 0) {
                        audio.play(39, 1);
                    }
                }

                break;
            case 18: {
                int top = sprite.getCenterY();

                // Only the front half of the car counts.
                if (overlaps(x1 + a1 / 2, y1, a1 / 2, b1, x0, top, a0, 5 * b0 / 6) && sprite.active) {
                    updateMultiplier();
                    recordTrail();

                    sprite.active = false;
                    sprite.time = 0;

                    player.setCenter(x0 - a0 / 4, y1);

                    endFlight(250, 6, true);

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 13;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(3) == 0) {
                        audio.play(38, 1);
                    }

                    break;
                }

                // The box below the object gives a fixed launch forward instead of ending the
                // flight.
                if (overlaps(x1, y1, a1, b1, x0 - a0 / 4, top + 5 * b0 / 6, a0 / 3, b0 / 3 + 2)) {
                    updateMultiplier();

                    sprite.active = false;

                    player.time = 0;
                    sprite.time = 0;

                    startSparkle();

                    player.vy = 400000;
                    player.vx = 2200000;
                    player.setCenter(x0 - a0 / 8, top + b0);

                    bonusScore += 500 * multiplier;
                    lastBonus = 500;
                    bonusTimer = 1000;

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 14;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(3) == 0) {
                        audio.play(39, 1);
                    }
                }

                break;
            }
            case 23:
                if (overlaps(x1, y1, a1, b1, x0 + a0 / 4, y0, 2 * a0 / 3, 4 * b0 / 3)) {
                    updateMultiplier();
                    recordTrail();

                    sprite.time = 0;

                    player.setCenter(x0 + sprite.width / 3, y0 + 2 * sprite.height / 3);

                    endFlight(600, 4, true);

                    player.vx = 1500000;

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 16;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(3) == 0) {
                        audio.play(38, 1);
                    }

                    sprite.active = false;

                    if (Services.getSetting(12) == 7) {
                        goalReached = true;
                    }
                }

                break;
            case 24: {
                int top = sprite.getCenterY();

                // Only the front half of the car counts.
                if (overlaps(x1 + a1 / 2, y1, a1 / 2, b1, x0, top, a0, b0) && sprite.active) {
                    updateMultiplier();
                    recordTrail();

                    sprite.active = false;
                    sprite.vx = 0;
                    sprite.layer = 4;

                    player.setCenter(x0 + a0 / 2, b0);

                    endFlight(800, 5, true);

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 15;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(12) == 10) {
                        goalReached = true;
                    }

                    if (Services.getSetting(3) == 0) {
                        audio.play(38, 1);
                    }
                }

                break;
            }
            case 25: {
                int top = sprite.getCenterY();

                if (overlaps(x1 + a1 / 2, y1, a1 / 2, b1, x0 + a0 / 6, top, 2 * a0 / 3, 5 * b0 / 6) && sprite.active) {
                    updateMultiplier();
                    recordTrail();

                    player.setCenter(x0, top + b0 / 2);

                    sprite.active = false;

                    endFlight(700, 5, true);

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 2;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(12) == 8) {
                        goalReached = true;
                    }

                    if (Services.getSetting(3) == 0) {
                        audio.play(38, 1);
                    }
                }

                break;
            }
            case 26: {
                int top = sprite.getCenterY();

                if (overlaps(x1, y1, a1, b1, x0, top, 3 * a0 / 4, b0) && sprite.active) {
                    updateMultiplier();
                    recordTrail();

                    sprite.active = false;

                    player.setCenter(x0 + 1, top + 3 * b0 / 4);

                    endFlight(900, 7, true);

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 3;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(12) == 11) {
                        goalReached = true;
                    }

                    if (Services.getSetting(3) == 0) {
                        audio.play(38, 1);
                    }
                }

                break;
            }
            case 27:
                if (overlaps(x1, y1, a1, b1, x0, y0, a0, b0) && sprite.active) {
                    updateMultiplier();
                    recordTrail();

                    sprite.ay = -1200;
                    // The hay is thrown up at a random speed, limited by the car's speed.
                    sprite.vy = Math.min((4 + nextRandom(4) + y0) * 51200, Math.max(player.vx, -player.vy)) - player.vy / 5;
                    sprite.active = false;

                    player.vx /= 2;
                    player.vy = Math.min(player.vy, 0);

                    sprite.vx = (nextRandom(10) + 5) * player.vx / 8;

                    // Hay slows the car but it keeps moving in state 2; endFlight gets no stop.
                    endFlight(100, 2, false);

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 5;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    // The hay's velocity is random, so it is stored for the replay.
                    replayBuffer[replayWritePos++ & 0x7f] = sprite.vx;
                    replayBuffer[replayWritePos++ & 0x7f] = sprite.vy;
                    replayBuffer[replayWritePos & 0x7f] = 0;

                    if (Services.getSetting(3) == 0) {
                        audio.play(38, 1);
                    }
                }

                break;
            case 28: {
                int top = sprite.getCenterY();

                if (overlaps(x1, y1, a1, b1, x0, top, 4 * a0 / 5, b0) && sprite.active) {
                    updateMultiplier();
                    recordTrail();

                    player.setCenter(x0 + a0 / 3, top + 3 * b0 / 4);

                    sprite.vx = 0;
                    sprite.active = false;

                    endFlight(500, 4, true);

                    sprite.time = 0;

                    if (Services.getSetting(12) == 5) {
                        goalReached = true;
                    }

                    if (Services.getSetting(3) == 0) {
                        audio.play(38, 1);
                    }

                    trimReplay();

                    replayBuffer[replayWritePos++ & 0x7f] = distance;
                    replayBuffer[replayWritePos++ & 0x7f] = 4;
                    replayBuffer[replayWritePos++ & 0x7f] = spriteIndex;
                    replayBuffer[replayWritePos & 0x7f] = 0;
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     *  Tests if two boxes overlap.
     */
    private static boolean overlaps(int a0, int b0, int c0, int d0, int a1, int b1, int c1, int d1) {
        // Edges that only touch do not count. Example: a 10-wide box at x 0 and one at x 10 give 0
        // > 0, which is false.
        if (a0 > a1 - c0 && a0 < a1 + c1 && b0 > b1 - d0 && b0 < b1 + d1) {
            return true;
        }

        return false;
    }

    /**
     *  Updates multiplier.
     */
    private void updateMultiplier() {
        // Combos build once stage 3 is passed, or on stage 3 after this run's goal is met;
        // otherwise every hit counts at 1. Stage 4's goal needs a combo.
        if (highestStage > 3 || highestStage == 3 && goalReached) {
            multiplier = Math.min(8, multiplier + 1);
        } else {
            multiplier = 1;
        }

        if (multiplier > 1) {
            // Set only when a real combo is running.
            comboDisplayTimer = 2 * elapsed;
        }

        // A new hit within 1000 ms keeps the combo growing.
        comboTimer = 1000;
    }

    /**
     *  Applies the sound setting.
     */
    protected final void onTick() {
        // Setting 3 at 0 means sound is on.
        int sound = Services.getSetting(3);

        audio.setEnabled(sound == 0);

        // Menu music restarts unless the intro music, menu music or a stopped state is set.
        if (Services.getSetting(3) == 0 && soundState != 0 && soundState != 1 && soundState != -1) {
            audio.stop();
            audio.playMusic(36, -1);
            soundState = 1;
        }

        if (Services.getSetting(3) != 0) {
            audio.stop();
            soundState = 3;
        }
    }

    /**
     *  Opens the stage selection menu.
     */
    private void showStageMenu() {
        try {
            Resources.flush();

            int previousScene = this.scene;
            // Scene 0 makes advanceLoading repaint while the menu builds; the old scene is put
            // back afterwards.
            this.scene = 0;

            beginLoading(0);
            // 14 matches the advanceLoading calls below: two before the loop and one per stage.
            loadingTotal = 14;

            screen.setup(0, 13, null);

            Dialog.initMenu(13, null, Resources.getText(31), 0, 0, 0, -1, -1, null);

            menuLocked = new boolean[13];

            advanceLoading();

            // icon for stages with all stars
            Image starImage = Image.createImage(9, 9);
            Graphics graphics = starImage.getGraphics();
            graphics.setColor(0xFF0000);
            graphics.fillRect(0, 0, 9, 39);

            if (digitsImage == null) {
                digitsImage = loadImage(16);
            }

            graphics.drawImage(digitsImage, -35, 0, 0);

            Dialog.addItem(0, null, Resources.getText(66), 0);

            advanceLoading();

            menuLocked[0] = false;

            for (int i = 0; i < 12; i++) {
                try {
                    int state = 0;

                    menuLocked[i + 1] = false;

                    // Stages past highestStage are locked, shown with state 2. A stage with all
                    // its stars gets the star icon.
                    if (i > highestStage) {
                        state = 2;
                        menuLocked[i + 1] = true;
                    }

                    if (stageStars[i] == maxStars[i] + 3) {
                        Dialog.addItem(i + 1, starImage, Resources.getText(menuLabelKeys[i]), state);
                    } else {
                        Dialog.addItem(i + 1, null, Resources.getText(menuLabelKeys[i]), state);
                    }

                    advanceLoading();
                } catch (Exception e) {
                    // An exception while adding an item retries the same stage.
                    i--;
                }
            }

            this.nextScene = 8;

            menu.setCommand(selectCommand, null);
            menu.setCommand(backCommand, null);

            Resources.flush();

            this.scene = previousScene;

            Services.setFlag(6, 1);
            // Selection 1 is the first stage, below the collection item.
            Services.selection = 1;
            Dialog.advance(0);
        } catch (Exception e) {
            // Any other exception builds the whole menu again.
            showStageMenu();
        }
    }

    /**
     *  Shows the results of a run.
     */
    private void showResults(int type) {
        menu.removeCommand(menuCommand);
        menu.removeCommand(backCommand);

        if (type == 1) {
            mode = 1;

            Services.setScene(20);

            screen.setup(1, 0, null);

            Dialog.initPanel(null, Resources.getText(43), 1, 0, 0, -1, -1, null);

            // Recomputed here because a replay does not update totalScore.
            totalScore = distanceScore + bonusScore + trickScore;

            int target = targetScores[Services.getSetting(12)];

            String text = Resources.formatText(87, new String[] {String.valueOf(distanceScore),
                    String.valueOf(bonusScore), String.valueOf(trickScore), String.valueOf(totalScore)});

            String[] parameters = {String.valueOf(target)};

            Dialog.showText(text + "\\n\\n" + Resources.formatText(88, parameters));
        } else if (type == 2) {
            mode = 2;

            Services.setScene(26);

            screen.setup(1, 0, null);

            Dialog.initPanel(null, Resources.getText(43), 1, 0, 0, -1, -1, null);

            totalScore = distanceScore + bonusScore + trickScore;

            // A replay shows the results of a run already counted; runIndex has moved past it.
            if (!isReplay) {
                runScores[runIndex] = totalScore;

                if (totalScore > bestRunScore) {
                    bestRunScore = totalScore;
                    bestRunIndex = runIndex;
                }
            }

            Dialog.showText(Resources.formatText(87, new String[] {String.valueOf(distanceScore),
                    String.valueOf(bonusScore), String.valueOf(trickScore), String.valueOf(totalScore)}));
        } else if (type == 3) {
            // With only one run the summary is skipped.
            if (Services.getSetting(13) == 1) {
                openRunMenu(2);
                return;
            }

            Services.setScene(27);

            screen.setup(1, 0, null);

            Dialog.initPanel(null, Resources.getText(46), 1, 0, 0, -1, -1, null);

            // order runs by score
            int[] order = {0, 1, 2, 3};
            // Each later run swaps ahead of any earlier one with a lower score, giving descending
            // order. Example: scores 300, 500 and 100 give order 1, 0, 2. The XOR swap is fine
            // because i and j always differ.
            for (int i = 1; i < Services.getSetting(13); i++) {
                for (int j = 0; j < i; j++) {
                    if (runScores[order[i]] > runScores[order[j]]) {
                        order[i] ^= order[j];
                        order[j] ^= order[i];
                        order[i] ^= order[j];
                    }
                }
            }

            String text = Resources.getText(120).toUpperCase() + "\\n";

            for (int i = 0; i < Services.getSetting(13); i++) {
                if (i != 0) {
                    text += "\\n";
                }

                int run = order[i];
                int score = runScores[run];
                String[] parameters = {String.valueOf(run + 1), String.valueOf(score)};

                text += Resources.formatText(110, parameters);
            }

            String[] parameters = {String.valueOf(bestRunIndex + 1), String.valueOf(bestRunScore)};

            Dialog.showText(text + "\\n\\n" + Resources.formatText(111, parameters));
        }

        nextScene = 8;

        menu.setCommand(nextCommand, null);
        menu.setCommand(menuCommand, null);

        // Menu music restarts unless it is already playing.
        if (Services.getSetting(3) == 0 && soundState != 1) {
            audio.stop();
            audio.playMusic(36, -1);
            soundState = 1;
        }
    }

    /**
     *  Opens the menu shown after a run.
     */
    private void openRunMenu(int type) {
        mode = 0;

        // A new record shows the car collection first; leaving it comes back here.
        if (newRecord) {
            openCollection(3);
            return;
        }

        // Items are the next stage (left out after stage 11), then texts 68, 69, 63 and 70.
        // processPendingCommand case 21 maps the position back: with the next stage, positions 0
        // to 4 give actions 0, 1, 3, 4 and 5.
        if (type == 1) {
            // no next stage after the last one
            boolean hasNext = true;
            if (Services.getSetting(12) == 11) {
                hasNext = false;
            }

            int count = hasNext ? 5 : 4;

            Dialog.initMenu(count, null, Resources.getText(44), 0, 0, 0, -1, -1, null);

            menuLocked = new boolean[count];

            screen.setup(0, count, null);

            Services.selection = 0;

            int index = 0;

            if (hasNext) {
                int state = 0;

                // The next stage is locked until this stage's goal is met, and the selection then
                // starts on item 1.
                if (Services.getSetting(12) == highestStage) {
                    state = 2;
                    menuLocked[0] = true;
                }

                index++;

                Dialog.addItem(0, null, Resources.getText(67), state);
            }

            if (hasNext && Services.getSetting(12) == highestStage) {
                Services.selection = 1;
                Dialog.advance(0);
            } else {
                Services.selection = 0;
                Dialog.advance(0);
            }

            Dialog.addItem(index++, null, Resources.getText(68), 0);
            Dialog.addItem(index++, null, Resources.getText(69), 0);
            Dialog.addItem(index++, null, Resources.getText(63), 0);
            Dialog.addItem(index, null, Resources.getText(70), 0);

            Dialog.advance(0);

            nextScene = 8;

            Services.setScene(21);
        }

        if (type == 2) {
            Dialog.initMenu(2, null, Resources.getText(44), 0, 0, 0, -1, -1, null);

            screen.setup(0, 2, null);

            menuLocked = new boolean[2];

            Dialog.addItem(0, null, Resources.getText(68), 0);
            Dialog.addItem(1, null, Resources.getText(69), 0);

            nextScene = 8;

            Services.setScene(28);
        }

        menu.setCommand(selectCommand, null);
        menu.setCommand(menuCommand, null);

        // The first item starts the next run, or text 114 once all runs are done, where
        // processPendingCommand shows the summary.
        if (type == 3) {
            Dialog.initMenu(2, null, Resources.getText(44), 0, 0, 0, -1, -1, null);

            screen.setup(0, 2, null);

            menuLocked = new boolean[2];

            int labelKey = 71;
            if (runIndex >= Services.getSetting(13)) {
                labelKey = 114;
            }

            Dialog.addItem(0, null, Resources.getText(labelKey), 0);
            Dialog.addItem(1, null, Resources.getText(69), 0);

            nextScene = 8;

            Services.setScene(28);
        }

        menu.setCommand(selectCommand, null);
        menu.setCommand(menuCommand, null);
    }

    /**
     *  Opens the car collection screen.
     */
    private void openCollection(int type) {
        // The car sheet is freed so the picture strip has room in advance case 6.
        unloadCarImages();

        scene = -1;
        nextScene = 6;

        if (type == 1) {
            Services.setScene(18);
        }

        if (type == 4) {
            Services.setScene(23);
        }

        if (type == 2) {
            Services.setScene(22);
        }

        if (type == 3) {
            Services.setScene(22);
            menu.setCommand(nextCommand, null);
        }
    }

    /**
     *  Shows the message for finishing all stages.
     */
    private void checkAllStages() {
        menu.removeCommand(menuCommand);
        menu.removeCommand(backCommand);

        // Shown once, when all 12 stages are cleared. The next command leads through checkAllStars
        // to the run menu.
        if (highestStage == 12 && !unlockedAll) {
            unloadCarImages();

            unlockedAll = true;

            screen.setup(1, 0, null);

            Dialog.initPanel(null, Resources.getText(45), 1, 0, 0, -1, -1, null);
            Dialog.showText(Resources.getText(47));

            nextScene = 8;

            Services.setScene(24);

            menu.setCommand(nextCommand, null);

            if (Services.getSetting(3) == 0) {
                audio.stop();
                audio.playMusic(34, 1);
                soundState = 4;
            }

            return;
        }

        checkAllStars();
    }

    /**
     *  Shows the message for collecting all stars.
     */
    private void checkAllStars() {
        // 100 is the full total of every stage's maximum plus goal stars.
        if (totalStars() == 100 && !unlockedMax) {
            unloadCarImages();

            unlockedMax = true;

            screen.setup(1, 0, null);

            Dialog.initPanel(null, Resources.getText(45), 1, 0, 0, -1, -1, null);
            Dialog.showText(Resources.getText(48));

            nextScene = 8;

            Services.setScene(25);

            menu.setCommand(nextCommand, null);

            if (Services.getSetting(3) == 0) {
                audio.stop();
                audio.playMusic(34, 1);
                soundState = 4;
            }

            return;
        }

        openRunMenu(1);
    }

    /**
     *  Called when the game is entered from the main menu.
     */
    public final void onStart() {
        pendingAction = 0;

        softKeyIcon = Resources.loadImage(3);

        // menuCommand leads to the menu: onCommand clears the track and sets pendingAction 2,
        // which onPause carries out.
        menuCommand = new Command(Resources.getText(29), Command.BACK, 1);
        backCommand = new Command(Resources.getText(9), Command.BACK, 1);
        selectCommand = new Command(Resources.getText(7), Command.OK, 1);
        nextCommand = new Command(Resources.getText(8), Command.OK, 1);
        helpCommand = new Command(Resources.getText(12), Command.OK, 1);
        cancelCommand = new Command(Resources.getText(13), Command.BACK, 1);

        // resume a paused run
        if (Services.getSetting(10) == 3) {
            audio.stop();

            scene = 0;

            if (!assetsLoaded) {
                beginLoading(3);
                loadGameImages();
            } else {
                beginLoading(2);
            }

            if (Dialog.restored) {
                Dialog.open(Dialog.savedX, Dialog.savedY, Dialog.savedWidth, Dialog.savedHeight, Dialog.savedColor,
                        Dialog.savedStyle, null);
                Dialog.showText(Dialog.savedText);
            } else {
                Dialog.close();
            }

            Services.setSetting(12, currentStage);

            // Same stage-to-level mapping as startRun.
            buildTrack(1 + Services.getSetting(12) / 4 - Services.getSetting(12) / 12 * 4, Services.getSetting(12));

            markerCount = 0;

            if (endCountdown > 0) {
                endCountdown = 50;
            } else {
                for (int i = nearIndex; i < farIndex; i++) {
                    Sprite sprite = trackObjects[i];
                    sprite.update(1500, scrollVelocity);
                    sprite.active = false;
                }
            }

            menu.setCommand(menuCommand, softKeyIcon);
        }

        // Command 13 resets progress and 16 and 17 open the stage menu. For 19, setting 10 picks a
        // resumed run, a new stage run that saves progress first, or a new set of final-stage
        // runs.
        switch (Services.getCommandId()) {
            case 13:
                resetProgress();
                scene = -1;
                nextScene = -1;
                pendingAction = 1;
                return;
            case 16:
            case 17:
                nextScene = 13;
                scene = -1;
                return;
            case 19:
                switch (Services.getSetting(10)) {
                    case 3:
                        menu.setCommand(menuCommand, softKeyIcon);

                        if (Services.getSetting(3) == 0) {
                            audio.stop();
                            soundState = 2;
                        }

                        return;
                    case 4:
                        scene = -1;
                        nextScene = 0;
                        sceneReady = false;

                        saveProgress();

                        menu.setCommand(menuCommand, softKeyIcon);

                        Services.setSetting(7, 0);
                        return;
                    case 5:
                        scene = -1;
                        nextScene = 0;
                        sceneReady = false;
                        bestRunScore = 0;

                        menu.setCommand(menuCommand, softKeyIcon);

                        runIndex = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     *  Runs the pending action.
     */
    public final void onPause() {
        // 1 leaves to screen 1 and frees the track, 2 goes to screen 2 and frees the car sheet
        // when the menu command led there, 3 exits.
        switch (pendingAction) {
            case 1:
                menu.removeCommand(menuCommand);
                menu.removeCommand(backCommand);

                screen.show(1);

                trackObjects = null;
                pickups = null;

                System.gc();
                break;
            case 2:
                if (lastCommand == menuCommand) {
                    unloadCarImages();
                }

                menu.removeCommand(menuCommand);
                menu.removeCommand(backCommand);

                screen.show(2);
                break;
            case 3:
                Services.exitApp(2);
                break;
            default:
                break;
        }

        pendingAction = 0;
    }

    /**
     *  Paints scene.
     */
    public final void paint(Graphics g, boolean fromMenu) {
        g.setClip(0, 0, screenWidth, screenHeight);

        switch (scene) {
            case 0:
            case 6: {
                // Nothing is drawn before beginLoading has set a total.
                if (loadingTotal == 0) {
                    return;
                }

                g.setColor(0x8E0606);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Example: 3 of 9 steps on a 176-pixel screen gives 3 * 164 / 9 = 54 pixels.
                int width = loadingProgress * (screenWidth - 10 - 2) / loadingTotal;

                g.setColor(0xFFFFFF);
                g.drawRect(5, screenHeight - 5 - 4, screenWidth - 10 - 1, 4);
                g.setColor(0xFFFF00);
                g.fillRect(6, screenHeight - 5 - 3, width, 3);
                return;
            }
            case 1:
            case 3:
            case 4:
            case 5:
            case 11:
                // Run scenes are drawn in order: sky, layer 3 track objects, pickup layers 1 to 3,
                // car, launcher while in view, then layer 4 objects over the car, and the HUD
                // outside replays.
                if (assetsLoaded && sceneReady) {
                    if (scene == 4 && rewardStage == 1) {
                        // flash
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        if (shakeTimer > 0) {
                            g.translate((nextRandom(3) - 1) * 2, (nextRandom(3) - 1) * 2);
                        }

                        drawSky(g);
                        drawSpriteLayer(g, 3);
                        drawObjectLayer(g, 1);
                        drawObjectLayer(g, 2);
                        drawObjectLayer(g, 3);
                        drawCar(g);

                        if (cameraX < launcherImage.getWidth()) {
                            drawLauncher(g);
                        }

                        drawSpriteLayer(g, 4);
                        drawObjectLayer(g, 4);

                        if (!isReplay) {
                            drawHud(g);
                        }
                    }

                    if (scene == 4) {
                        if (rewardStage == 2 || rewardStage == 3) {
                            // A 35 by 39 card centred at four fifths of the screen height, never
                            // above y 15.
                            int x = (screenWidth - 35) / 2;
                            int y;
                            if ((y = screenHeight * 4 / 5 - 39) < 15) {
                                y = 15;
                            }

                            g.setColor(0xFFFFFF);
                            g.fillRect(x + 1, y + 1, 33, 37);
                            g.setColor(0x6D6666);
                            g.drawRect(x, y, 34, 38);

                            if (carPictures != null) {
                                int frameWidth = carPictures.getWidth() / 6;
                                int inset = (35 - frameWidth) / 2;

                                g.setClip(x + inset, y + inset, frameWidth, carPictures.getHeight());
                                g.drawImage(carPictures, x + inset - rewardCar * frameWidth, y + inset, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, screenWidth, screenHeight);
                            }

                            if (multiplier > 1) {
                                int digitsX = (screenWidth >> 1) - 17;

                                drawDigits(g, multiplier, digitsX, y - 1, Graphics.BOTTOM | Graphics.LEFT);

                                g.setClip(digitsX + 2 + 7, y - 1 - 9, 9, 9);
                                g.drawImage(digitsImage, digitsX + 2 - 28, y - 1 - 18, 0);
                                g.setClip(0, 0, screenWidth, screenHeight);

                                drawDigits(g, rewardAmount, digitsX + 4 + 9 + 7, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                drawDigits(g, rewardAmount, screenWidth >> 1, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }

                        // Tells advance a reward frame has been drawn, so the next step may start.
                        rewardPainted = true;
                    }

                    if (scene == 11) {
                        Services.showState = true;
                        Dialog.advance(0);
                        Dialog.paint(g);
                    }

                    if (isReplay) {
                        drawBorders(g);
                        return;
                    }
                }

                return;
            case 7: {
                g.setColor(0x8E0606);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (collectionPart == 0) {
                    String[] lines = summaryPages[collectionPage];

                    g.setColor(0xFFFFFF);
                    g.setFont(smallFont);

                    // The summary lines are centred in the page area, which starts at y 11.
                    int y = 11 + (dialogHeight - lines.length * smallFont.getHeight()) / 2;
                    int x = screenWidth / 2;

                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], x, y, Graphics.HCENTER | Graphics.TOP);
                        y += smallFont.getHeight();
                    }
                } else {
                    int y = 11 + (dialogHeight - pageHeight[collectionPage]) / 2;

                    int first = 0;
                    if (collectionPage > 0) {
                        first = pageEndIndex[collectionPage - 1] + 1;
                    }

                    int last = pageEndIndex[collectionPage];

                    for (int car = first; car <= last; car++) {
                        boolean unlocked;
                        String[] lines;
                        if (unlocked = carUnlocked[car]) {
                            lines = carDescriptions[car];
                        } else {
                            lines = defaultDescription;
                        }

                        int boxWidth = screenWidth - 10;
                        int frameWidth = carPictures.getWidth() / 6;
                        int frameHeight = carPictures.getHeight();
                        int boxHeight = Math.max(frameHeight + 7, 6 + smallFont.getHeight() * lines.length);

                        g.setColor(0xFFFFFF);
                        g.drawRoundRect(5, y, boxWidth - 1, boxHeight - 1, 2, 2);
                        g.fillRect(6, y + 1, frameWidth + 3, boxHeight - 2);

                        if (unlocked) {
                            g.setClip(7, y + 2, frameWidth, frameHeight);
                            g.drawImage(carPictures, 7 - car * frameWidth, y + 2, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            g.setColor(0x969696);
                            g.fillRect(7, y + 2, frameWidth, frameHeight);
                            g.setColor(0);
                            g.setFont(largeFont);
                            g.drawString(lockedText, 7 + frameWidth / 2, y + 2 + (frameHeight - largeFont.getHeight()) / 2,
                                    Graphics.HCENTER | Graphics.TOP);
                        }

                        g.setColor(0xA6180B);

                        int textOffset = frameWidth + 4;
                        g.fillRect(5 + textOffset, y + 1, boxWidth - textOffset - 1, boxHeight - 2);

                        g.setColor(0xFFFFFF);
                        g.setFont(smallFont);

                        int lineY = y + 1 + 3;
                        for (int line = 0; line < lines.length; line++) {
                            g.drawString(lines[line], 5 + textOffset + 5, lineY, Graphics.TOP | Graphics.LEFT);
                            lineY += smallFont.getHeight();
                        }

                        y += boxHeight + 3;
                    }
                }

                // The up arrow shows the first 8-pixel cell; the down arrow draws the image 8
                // pixels higher inside its clip, showing the second cell.
                if (canPrev) {
                    int x = screenWidth / 2 - 4;
                    g.setClip(x, 3, 8, 8);
                    g.drawImage(arrowImage, x, 3, Graphics.TOP | Graphics.LEFT);
                }

                if (canNext) {
                    int x = screenWidth / 2 - 4;
                    int y = screenHeight - 14 - 3 - 8;
                    g.setClip(x, y, 8, 8);
                    g.drawImage(arrowImage, x, y - 8, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                return;
            }
            case 8:
                Dialog.paint(g);
                return;
            case 9:
                drawSky(g);
                drawLauncher(g);
                Services.showState = true;
                Dialog.advance(0);
                Dialog.paint(g);
                return;
            case 10:
                drawSky(g);
                Services.showState = true;
                Dialog.advance(0);
                Dialog.paint(g);
                break;
            default:
                break;
        }
    }

    /**
     *  Draws sky gradient and background tiles.
     */
    private void drawSky(Graphics graphics) {
        // Ground tiles sit at the bottom, and the sky starts above them.
        int groundLevel = screenHeight + cameraY;
        int skyLevel = groundLevel - groundTile.getHeight();

        int color = (skyColorTop[0] << 16) + (skyColorTop[1] << 8) + skyColorTop[2];
        // A step of a twelfth of each channel's difference, packed into one int. Band 0, just
        // above the ground, has skyColorTop and each band up subtracts one step.
        int step = ((skyColorTop[0] - skyColorMid[0]) / 12 << 16) + ((skyColorTop[1] - skyColorMid[1]) / 12 << 8)
                + (skyColorTop[2] - skyColorMid[2]) / 12;

        // skip bands below the screen
        int firstBand = (skyLevel - screenHeight) / 16 * 16;

        int band = 0;
        if (0 < firstBand) {
            band = firstBand;
            color -= step * (firstBand / 16);
        }

        // Up to 12 bands of 16 pixels in the lower gradient, stopping at the top of the screen.
        for (; band < 192 && skyLevel - band > 0; band += 16) {
            int y = skyLevel - band;

            graphics.setColor(color);

            if (highlightTimer > 800 && highlightTimer % 400 > 200) {
                graphics.setColor(0xFFFFFF);
            }

            graphics.fillRect(0, y - 16, screenWidth, 16);

            color -= step;
        }

        int topHeight;
        // Above 384 pixels the sky is one colour.
        if ((topHeight = skyLevel - 384) > 0) {
            graphics.setColor(skyColorLow[0], skyColorLow[1], skyColorLow[2]);

            if (highlightTimer > 800 && highlightTimer % 400 > 200) {
                graphics.setColor(0xFFFFFF);
            }

            graphics.fillRect(0, 0, screenWidth, topHeight);
        }

        int upperColor = (skyColorMid[0] << 16) + (skyColorMid[1] << 8) + skyColorMid[2];
        int upperStep = ((skyColorMid[0] - skyColorLow[0]) / 12 << 16) + ((skyColorMid[1] - skyColorLow[1]) / 12 << 8)
                + (skyColorMid[2] - skyColorLow[2]) / 12;

        int upperBand = 192;
        if (192 < firstBand) {
            upperBand = firstBand;
            upperColor -= upperStep * ((firstBand - 192) / 16);
        }

        for (; upperBand < 384 && skyLevel - upperBand > 0; upperBand += 16) {
            int y = skyLevel - upperBand;

            graphics.setColor(upperColor);

            if (highlightTimer > 800 && highlightTimer % 400 > 200) {
                graphics.setColor(0xFFFFFF);
            }

            graphics.fillRect(0, y - 16, screenWidth, 16);

            upperColor -= upperStep;
        }

        int skyWidth = skyTile.getWidth();
        int groundWidth = groundTile.getWidth();

        // sky scrolls slower than the ground
        int skyX = -(cameraX / 7 % skyWidth);
        int groundX = -(cameraX % groundWidth);

        for (; skyX < screenWidth; skyX += skyWidth) {
            graphics.drawImage(skyTile, skyX, skyLevel, Graphics.BOTTOM | Graphics.LEFT);
        }

        for (; groundX < screenWidth; groundX += groundWidth) {
            graphics.drawImage(groundTile, groundX, groundLevel, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     *  Draws player car and its effects.
     */
    private void drawCar(Graphics graphics) {
        // World y is flipped into screen y.
        int x = player.getCenterX();
        int y = screenHeight - player.getCenterY();

        player.vx = Math.max(1, player.vx);

        // frame from the flight slope
        int slope;
        int frame;
        // slope is 100 * vy / vx. Example: vy at half of vx gives 50, frame 2; the frames run from
        // steep climb (0) to steep fall (6).
        if ((slope = 100 * player.vy / (player.vx + 1)) > 200) {
            frame = 0;
        } else if (slope > 60) {
            frame = 1;
        } else if (slope > 30) {
            frame = 2;
        } else if (slope > -10) {
            frame = 3;
        } else if (slope > -60) {
            frame = 4;
        } else if (slope > -200) {
            frame = 5;
        } else {
            frame = 6;
        }

        Image image = null;
        int frameSet = 0;

        if (player.state == 1 || player.state == 2) {
            image = carFrames[frame];
            frameSet = 1;

            // While boosting the alternate frame shows every other 200 ms.
            if (player.state == 1 && (player.time / 200 & 1) == 0) {
                image = carFramesAlt[frame];
                frameSet = 2;
            }
        }

        if (player.state == 3) {
            image = launcherCarImage;
        } else if (player.state == 4) {
            image = landedImage;
        } else if (player.state == 7) {
            // State 7 flickers for 2 seconds, then once sends the car back to flight with an
            // upward push and a 1-second countdown. From then player.time is past 8000, the stuck
            // image shows and the car is pulled back each frame.
            if (player.time > 7999) {
                player.posX -= player.time - 8000 + Math.max(0, (elapsed - 20) * 100);
                image = stuckImage;
            } else if (player.time > 2000) {
                scene = 3;
                player.vy = 500000;
                player.time = 8000;
                startSparkle();
                endCountdown = 1000;
                shakeTimer = 400;
            } else if (player.time % 500 > 250) {
                frame = 4;
                image = carFramesAlt[4];
                frameSet = 2;
            } else {
                frame = 4;
                image = carFrames[4];
                frameSet = 1;
            }
        } else if (player.state == 5) {
            image = stuckImage;
        } else if (player.state == 6) {
            image = stuckImage;

            // State 6 sinks after one second until near the ground, and holds just above it.
            if (player.getY() > 15 && player.time > 1000) {
                player.posY -= player.time / 2 + Math.max(0, (elapsed - 20) * 100);
            } else if (player.getY() < 16 && player.time < 4000) {
                startSparkle();
                player.setPosition(player.getX(), 15);
            }
        }

        if (image == null && frameSet == 1) {
            image = carSheet;
        }

        // Alternate frames are in the sheet's second column, 7 frame numbers on.
        if (image == null && frameSet == 2) {
            image = carSheet;
            frame += 7;
        }

        if (image != null) {
            if (image != carSheet) {
                graphics.drawImage(image, x - cameraX, y + cameraY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                // frame from the 25x25 sheet
                graphics.setClip(x - cameraX - 12, y - 12 + cameraY, 25, 25);
                // Column frame / 7 and row frame % 7 of the 25x25 sheet.
                graphics.drawImage(image, x - 12 - cameraX - 25 * (frame / 7), y - 12 + cameraY - 25 * (frame % 7), 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);

                // Back to 0 to 6 for the effect offset tables.
                frame %= 7;
            }

            // Only one effect shows at a time; the bounce spark has priority over the stun sparks.
            if (bounceTimer > 500) {
                graphics.drawImage(sparkImage, x - cameraX + effectOffsetX[frame], y + cameraY + effectOffsetY[frame],
                        Graphics.HCENTER | Graphics.VCENTER);
            } else if (bounceTimer > 0) {
                graphics.drawImage(sparkImage, x - cameraX + effectOffsetX[frame] - 50 + bounceTimer / 10,
                        y + cameraY + effectOffsetY[frame] + 25 - bounceTimer / 20, Graphics.HCENTER | Graphics.VCENTER);
            } else if (stunTimer > 500) {
                graphics.drawImage(fireSparkImage, x - cameraX + effectOffsetX[frame], y + cameraY + effectOffsetY[frame],
                        Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(dustImage, x - cameraX + effectOffsetX[frame] - player.time / 20 % 50,
                        y + cameraY + effectOffsetY[frame] + 2 * (player.time / 20 % 50), Graphics.HCENTER | Graphics.VCENTER);
            } else if (stunTimer > 0) {
                graphics.drawImage(fireSparkImage, x - cameraX + effectOffsetX[frame] + stunTimer / 10 - 50,
                        y + cameraY + effectOffsetY[frame] - stunTimer / 10 + 50, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        boolean emitting = false;

        for (int i = 0; i < 10; i++) {
            if (particleLife[i] > 0) {
                // Life 0–333 and 667–999 show smoke, and 334–666 shows flame. Life of 1000 or more
                // gives phase 3 or above and draws nothing, which is how endFlight delays its
                // puffs.
                int phase = particleLife[i] * 3 / 1000;

                Image puff = null;

                if (phase == 1) {
                    puff = flameImage;
                }

                if (phase == 0 || phase == 2) {
                    puff = smokeImage;
                }

                if (puff != null) {
                    graphics.drawImage(puff, particleX[i] - cameraX, screenHeight - (particleY[i] >> 10) + cameraY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }

                emitting = true;
            }
        }

        // Sparkles only show while some exhaust particle is alive.
        if (emitting) {
            for (int i = 0; i < sparkleCount; i++) {
                int sparkX = player.getCenterX() + player.width / 2 + nextRandom(15) - 7;
                int sparkY = player.getCenterY() + nextRandom(15) - 7;
                int drawX = sparkX - cameraX;
                int drawY = screenHeight - sparkY + cameraY;

                graphics.setClip(drawX - 4, drawY - 4, 9, 9);
                graphics.drawImage(digitsImage, drawX - 35 - 4, drawY - 4, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }

        for (int i = 0; i < 5; i++) {
            if (debris[i].active) {
                int drawX = debris[i].getCenterX() - cameraX;
                int drawY = screenHeight - debris[i].getCenterY() + cameraY;

                graphics.setClip(drawX - 4, drawY - 4, 9, 9);
                graphics.drawImage(digitsImage, drawX - 35 - 4, drawY - 4, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     *  Draws track objects of a layer.
     */
    private void drawSpriteLayer(Graphics graphics, int layer) {
        // lightning bolt
        if (hitActive && layer != 3) {
            int savedSeed = this.randomSeed;

            // keep the bolt steady while the reward screen is shown
            if (scene == 4) {
                this.randomSeed = player.posY;
            }

            int x1 = hitX - cameraX;
            int y1 = screenHeight - hitY + cameraY;

            graphics.setColor(0xFFFF00);

            // The bolt runs 30 pixels down with a jittered midpoint and a short branch, each line
            // doubled one pixel right.
            int x2 = x1 + nextRandom(9);
            int y2 = y1 + 30;
            int midX = (x1 + x2 >> 1) + nextRandom(9) - 4;
            int midY = (y1 + y2 >> 1) + nextRandom(9) - 4;
            int branchX = x2 + midX >> 1;
            int branchY = y2 + midY >> 1;
            int branchEndX = branchX + nextRandom(15) - 7;
            int branchEndY = branchY + nextRandom(15) - 7;

            graphics.drawLine(x1, y1, midX, midY);
            graphics.drawLine(midX, midY, x2, y2);
            graphics.drawLine(branchX, branchY, branchEndX, branchEndY);
            graphics.drawLine(x1 + 1, y1, midX + 1, midY);
            graphics.drawLine(midX + 1, midY, x2 + 1, y2);
            graphics.drawLine(branchX + 1, branchY, branchEndX + 1, branchEndY);

            if (scene == 4) {
                this.randomSeed = savedSeed;
            }
        }

        // Drawn in reverse index order, so objects further left are drawn over those to their
        // right. Layer 0 draws every object.
        for (int i = farIndex - 1; i >= nearIndex; i--) {
            Sprite sprite;
            if ((sprite = trackObjects[i]).layer == layer || layer == 0) {
                int x = sprite.getCenterX() - cameraX;
                int y = screenHeight - sprite.getCenterY() + cameraY;
                int height = sprite.height;
                int width = sprite.width;

                Image image = null;

                switch (sprite.type) {
                    case 2:
                        image = coneImage;
                        break;
                    case 3:
                        graphics.setClip(x - width / 2, y - height / 2, width, height);

                        // The cell for a flying cone alternates every 200 ms while it is active.
                        if (sprite.time % 400 <= 200 && sprite.active) {
                            graphics.drawImage(birdImage, x - width / 2 - 44, y - height / 2 - height, 0);
                        } else {
                            graphics.drawImage(birdImage, x - width / 2 - 44, y - height / 2, 0);
                        }

                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        break;
                    case 11:
                        y = y - 1 + nextRandom(3);

                        graphics.setColor(0);

                        if (sprite.active) {
                            graphics.drawImage(smokeImage, x + width / 3 + (sprite.time >> 4) % (width / 2),
                                    y - height * 3 / 40 + nextRandom(3), 0);
                            graphics.drawLine(x - width / 2 + 1, y - sprite.posX % 6, x - width / 2 + 1, y + sprite.posX % 6);
                        } else {
                            graphics.drawImage(smokeImage, x - width * 13 / 30 + (sprite.time >> 3) % (width / 4),
                                    y - height * 5 / 8 - 2 * ((sprite.time >> 3) % (width / 4)), 0);
                            graphics.drawLine(x - width / 2 + sprite.time / 50, y - height / 2 + sprite.time / 40,
                                    x - width / 2 + sprite.time / 50 + 11, y - height / 2 + sprite.time / 40 - 1 + nextRandom(3));
                        }

                        graphics.drawImage(meteorImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 12:
                        image = cloudImage;
                        break;
                    case 13:
                        if (sprite.active) {
                            graphics.setClip(x - 11, y - 8, 22, height);

                            if (sprite.time % 500 > 250) {
                                graphics.drawImage(birdImage, x - 11, y - 8, 0);
                            } else {
                                graphics.drawImage(birdImage, x - 11 - 22, y - 8, 0);
                            }

                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }

                        break;
                    case 14:
                        graphics.setColor(0x404040);

                        if (!sprite.active) {
                            graphics.drawLine(x - (width >> 2), y + (height >> 1), x - (width >> 2) - 1 + nextRandom(3),
                                    y + height * 7 / 10);
                            graphics.drawLine(x + (width >> 2), y + (height >> 1), x + (width >> 2) - 1 + nextRandom(3),
                                    y + height * 7 / 10);

                            graphics.setColor(0);
                            graphics.fillRect(x - 1 + player.time / 30, y + (height >> 1) + player.time / 15, 3, height / 10);
                            graphics.fillRect(x - (width >> 3) + player.time / 15, y + height * 7 / 10 + player.time / 10,
                                    width >> 2, 2);

                            graphics.setClip(x - 15, y - 16, 31, 32);
                            graphics.drawImage(balloonImage, x - 15, y - 16, 0);
                            graphics.setClip(x - 15, y + (height << 3) / 10 + player.time / 15, 31, 10);
                            graphics.drawImage(balloonImage, x - 15, y + (height << 3) / 10 + player.time / 15 - 43, 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        }

                        graphics.drawImage(balloonImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 15:
                        graphics.drawImage(saucerImage, x - 1 + nextRandom(3), y, Graphics.HCENTER | Graphics.VCENTER);

                        graphics.setColor(0x6D6666);

                        // scratches seeded by the animation time
                        this.randomSeed = sprite.time / 200;

                        for (int j = 0; j < 10; j++) {
                            int lineX = x - 3 * width / 4 + nextRandom(3 * width / 2);
                            int lineY = y - 3 * height / 4 + nextRandom(height);

                            graphics.drawLine(lineX, lineY, lineX - 3 + nextRandom(7), lineY - 1 + nextRandom(3));
                        }

                        break;
                    case 16:
                        graphics.setColor(0x643200);
                        graphics.fillArc(x - 16, y - 2, width, 4, 0, 360);

                        if (sprite.active || player.time < 5000) {
                            graphics.setColor(0x404040);
                            graphics.fillRect(x - 1, y - height - 3, 3, height + 3);
                            drawSmoke(graphics, x, y - height - 3, 2, sprite.time);
                        }

                        graphics.setColor(0);
                        graphics.drawLine(x - 1, y - 86, x - 16, y - 2);
                        graphics.drawLine(x - 1 - 1, y - 86, x - 16 - 1, y - 2);
                        graphics.drawLine(x + 1, y - 86, x + 16, y - 2);
                        graphics.drawLine(x + 1 + 1, y - 86, x + 16 + 1, y - 2);
                        graphics.drawLine(x - 6, y - 57, x + 6, y - 57);
                        graphics.drawLine(x - 6, y - 57 + 1, x + 6, y - 57 + 1);
                        graphics.drawLine(x - 11, y - 29, x + 11, y - 29);
                        graphics.drawLine(x - 11, y - 29 + 1, x + 11, y - 29 + 1);
                        break;
                    case 17: {
                        graphics.setColor(0x404040);
                        graphics.fillRect(x - width / 2 - 3, y - height - 5, 3, height + 5);
                        graphics.fillRect(x + width / 2, y - height - 5, 3, height + 5);

                        if (sprite.active) {
                            graphics.setColor(0);
                            graphics.drawArc(x - width / 2 - 3, y - height - 2, width + 5, height / 5, 180, 180);
                            graphics.drawImage(sparkImage, x - width / 8, y - height + 3, 0);
                            break;
                        }

                        graphics.setColor(0);

                        int sag;
                        // A sag of 0 becomes 1 so the arc is never flat.
                        if ((sag = height / 4 - sprite.time / 10 % (height / 2)) == 0) {
                            sag = 1;
                        }

                        graphics.drawArc(x - width / 2 - 5, y - height - 2, width + 8, Math.abs(sag), 180, 180);
                        break;
                    }
                    default:
                        break;
                }

                if (image != null) {
                    graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        if (companion != null && companion.active) {
            int x = companion.getCenterX() - cameraX;
            int y = screenHeight - companion.getCenterY() + cameraY;

            graphics.setClip(x - 11, y - 16, 22, 16);
            graphics.drawImage(birdImage, x - 11, y - 16, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     *  Draws rising smoke and flames.
     */
    private void drawSmoke(Graphics graphics, int x, int y, int kind, int time) {
        // Three dust puffs rise at different speeds and wrap every 20 pixels over a 2-second
        // cycle. Kind 2 adds fire sparks in the middle of the cycle.
        int phase = time % 2000;

        graphics.drawImage(dustImage, x - 3 + nextRandom(5), y - phase / 25 % 20, 0);
        graphics.drawImage(dustImage, x - 2 + nextRandom(5), y - 4 * phase / 3 / 25 % 20, 0);
        graphics.drawImage(dustImage, x - 2 + nextRandom(5), y - 5 * phase / 3 / 25 % 20, 0);

        if (phase > 300 && phase < 1700 && kind == 2) {
            graphics.drawImage(fireSparkImage, x - 6 + nextRandom(6), y - 20 - phase / 25 % 20, 0);
            graphics.drawImage(fireSparkImage, x - 2 + nextRandom(5), y - 20 - 3 * phase / 2 / 25 % 20, 0);
        }
    }

    /**
     *  Draws roadside objects of a layer.
     */
    private void drawObjectLayer(Graphics graphics, int layer) {
        for (int i = pickupFarIndex - 1; i >= pickupNearIndex; i--) {
            Sprite sprite;
            if ((sprite = pickups[i]).layer == layer || layer == 0) {
                int x = sprite.getCenterX() - cameraX;
                int y = screenHeight - sprite.getCenterY() + cameraY;
                int width = sprite.width;
                int height = sprite.height;

                Image image = null;

                switch (sprite.type) {
                    case 18:
                        graphics.setColor(0x643200);
                        graphics.fillRect(x - 10, y - 2, width + 1, 2);
                        graphics.drawLine(x - 2, y - 62, x - 10, y - 2);
                        graphics.drawLine(x - 2 - 1, y - 62, x - 10 - 1, y - 2);
                        graphics.drawLine(x + 2, y - 62, x + 10, y - 2);
                        graphics.drawLine(x + 2 + 1, y - 62, x + 10 + 1, y - 2);
                        graphics.drawLine(x - 6, y - 31, x + 6, y - 31);
                        graphics.drawLine(x - 6, y - 31 + 1, x + 6, y - 31 + 1);

                        if (sprite.active || player.time < 5000) {
                            graphics.setColor(0x303030);
                            graphics.fillRect(x - 1, y - 77, 3, 20);
                            graphics.fillArc(x - 3, y - 57 - 3, 6, 6, 180, 180);
                            graphics.fillRect(x - 6, y - 70, 12, 2);
                            graphics.fillRect(x - 6, y - 70 - 1, 2, 4);
                            graphics.fillRect(x + 6, y - 70 - 1, 2, 4);

                            // The swing runs from +height/6 to -height/6 and repeats.
                            int swing = height / 6 - sprite.time / 3 % (height / 3);

                            if (sprite.active) {
                                graphics.setColor(0);
                                graphics.drawLine(x - 6 + 1, y - 70 - 1, x - 6 + 1, y - 70 - 1 - Math.abs(swing));
                                graphics.drawLine(x - 6 + 1, y - 70 + 1, x - 6 + 1, y - 70 + 1 + Math.abs(swing));
                            }
                        }

                        if (!sprite.active) {
                            int swing = height / 6 - sprite.time / 3 % (height / 3);

                            graphics.drawLine(x - 6 + (sprite.time >> 3), y - 70 - 1 - Math.abs(swing) + sprite.time / 20,
                                    x - 6 + (sprite.time >> 3), y - 70 + 2 * Math.abs(swing) + sprite.time / 20);
                        }

                        break;
                    case 23:
                        graphics.setColor(0x303030);
                        graphics.drawLine(x + width / 6, y - 3 * height / 4, x, y);
                        graphics.drawLine(x + width / 6, y - 3 * height / 4, x + width / 3, y);
                        graphics.drawLine(x + width / 6 - 1, y - 3 * height / 4, x - 1, y);
                        graphics.drawLine(x + width / 6 + 1, y - 3 * height / 4, x + width / 3 + 1, y);

                        graphics.setColor(0x404040);
                        graphics.fillRect(x + width / 6 - 1, y - 3 * height / 4, 3, 3 * height / 4);

                        graphics.setColor(0x303030);
                        graphics.drawLine(x - width / 6, y - height / 4, x + 5 * width / 18 + 1, y - height / 4);
                        graphics.fillRect(x - width / 6 - 3, y - height / 4, width / 12, height / 4);
                        graphics.fillRect(x - width / 2, y, 9 * width / 10, 4);
                        graphics.fillRect(x - 2 * width / 5, y - 3, width / 5, 3);

                        if (sprite.active) {
                            graphics.setColor(0x303030);

                            int swing = Math.abs(height / 4 - sprite.time / 50 % height / 2);

                            for (int j = 0; j < height / 13; j++) {
                                graphics.drawLine(x - width / 3 + Math.abs(swing) / 2, y - 3 * height / 4 + swing - 1 - j,
                                        x + 5 * width / 12 - Math.abs(swing) / 4 + 2, y - 3 * height / 5 - swing / 2 - 1 - j);
                            }

                            graphics.drawImage(fireSparkImage, x - fireSparkImage.getWidth() / 2 + width / 2 - 1 + nextRandom(3),
                                    y - fireSparkImage.getHeight() / 2, 0);

                            graphics.setColor(0x404040);
                            graphics.drawLine(x + 5 * width / 12 - Math.abs(swing) / 4 + rearWheelImage.getWidth(),
                                    y - 3 * height / 5 - swing / 2 - 2, x + width / 2, y);
                            graphics.fillRect(x - width / 6, y - 3 * height / 4 + swing / 2, 2, height / 2 - swing / 2 + 2);
                            graphics.fillArc(x - width / 6 - 2, y - 3 * height / 4 + swing / 2 - 2, 6, 6, 0, 360);

                            graphics.drawImage(frontWheelImage,
                                    x - width / 3 + Math.abs(swing) / 2 - frontWheelImage.getWidth() / 2,
                                    y - 3 * height / 4 + swing - 2 - frontWheelImage.getHeight() / 2, 0);
                            graphics.drawImage(rearWheelImage, x + 5 * width / 12 - Math.abs(swing) / 4,
                                    y - 3 * height / 5 - swing / 2 - 2 - rearWheelImage.getHeight() / 2, 0);

                            drawSmoke(graphics, x - fireSparkImage.getWidth() / 2 + width / 2, y, 1, sprite.time);
                            break;
                        }

                        graphics.setColor(0);

                        // These lines also change the run: while the part is falling the end
                        // countdown is held at 4000, and a car past the object is stopped.
                        if (sprite.time / 30 < 3 * height / 4 - 5) {
                            graphics.fillRect(x - width / 3, y - 3 * height / 4 + sprite.time / 30, 3 * width / 4, 3);

                            graphics.drawImage(frontWheelImage, x - width / 3 - frontWheelImage.getWidth() / 2,
                                    y - 3 * height / 4 + sprite.time / 30 - frontWheelImage.getHeight() / 2, 0);
                            graphics.drawImage(rearWheelImage, x + 5 * width / 12,
                                    y - 3 * height / 5 + sprite.time / 30 - rearWheelImage.getHeight() / 2, 0);

                            drawSmoke(graphics, x - fireSparkImage.getWidth() / 2 + width / 2, y, 1, sprite.time);

                            endCountdown = 4000;

                            if (player.getCenterX() > sprite.getCenterX() + width / 2 - 3) {
                                player.vx = 0;
                            }

                            break;
                        }

                        graphics.fillRect(x - width / 2, y - 5, width, 2);

                        graphics.drawImage(frontWheelImage, x - width / 2 - frontWheelImage.getWidth() / 2,
                                y - 5 - frontWheelImage.getHeight() / 2, 0);
                        graphics.drawImage(rearWheelImage, x + width / 2 - rearWheelImage.getWidth(),
                                y - 5 - rearWheelImage.getHeight() / 2, 0);

                        drawSmoke(graphics, x - fireSparkImage.getWidth() / 2 + width / 2, y, 2, sprite.time);

                        // Once the part has landed, the car rests on the object and bobs with its
                        // 2-second cycle.
                        player.vx = 0;
                        player.setPosition(player.getX(), sprite.getCenterY() + 38 - Math.abs((1000 - sprite.time % 2000) / 30));
                        break;
                    case 24: {
                        if (sprite.active) {
                            graphics.setClip(x - 11, y - 28, 23, 28);

                            if (sprite.time % 300 > 150) {
                                graphics.drawImage(bullImage, x - 11, y - 28, 0);
                            } else {
                                graphics.drawImage(bullImage, x - 11 - 23, y - 28, 0);
                            }

                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        }

                        // Seeding from the car's time makes the shake change every 200 ms.
                        randomSeed = player.time / 200;

                        int shakeX = nextRandom(10);
                        int shakeY = nextRandom(10);

                        graphics.setClip(x - 3 + shakeX - 11, y - 7 + shakeY - 28, 23, 28);
                        graphics.drawImage(bullImage, x - 3 + shakeX - 34, y - 7 + shakeY - 28, 0);
                        graphics.setClip(0, 0, screenWidth, screenHeight);

                        graphics.drawImage(flameImage, x - 6 + nextRandom(10), y - 4 + nextRandom(7), Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(flameImage, x - 6 + nextRandom(10), y - height / 2 - 4 + nextRandom(10),
                                Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(flameImage, x - width / 3 - 6 + nextRandom(10), y - height / 4 - 4 + nextRandom(10),
                                Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(flameImage, x + width / 3 - 6 + nextRandom(10), y - height / 4 - 4 + nextRandom(10),
                                Graphics.BOTTOM | Graphics.HCENTER);

                        // The car is held on the burning bull with jitter.
                        player.setPosition(sprite.getX() + 1 - nextRandom(4), sprite.getCenterY() + height / 2 + nextRandom(10));

                        if (particleLife[9] < 0) {
                            startSparkle();
                        }

                        break;
                    }
                    case 25:
                        image = mudImage;

                        if (!sprite.active) {
                            // After the mud hit each painted frame takes extra time off the end
                            // countdown, so the run ends sooner.
                            endCountdown -= elapsed;
                        }

                        break;
                    case 26:
                        image = billboardImage;
                        break;
                    case 27:
                        image = hayImage;
                        break;
                    case 28: {
                        image = truckImage;

                        int drift = sprite.time >> 4;

                        if (sprite.active) {
                            // An active truck jitters by a pixel and trails smoke behind it.
                            y = y - 1 + nextRandom(2);

                            graphics.drawImage(smokeImage, x - width / 2 - drift % (width / 3) - 1 + nextRandom(3),
                                    y - height / 4 + drift % (width / 3) / 4 - 1 + nextRandom(3), 0);
                            break;
                        }

                        graphics.drawImage(smokeImage, x + width / 4 + nextRandom(3), y - 3 * height / 4 - drift % height - nextRandom(2), 0);

                        if (drift % height < height / 5) {
                            graphics.drawImage(flameImage, x + width / 4 + nextRandom(3), y - 3 * height / 4 - height - nextRandom(10), 0);
                        }

                        y += 2;
                        break;
                    }
                    default:
                        break;
                }

                if (image != null) {
                    graphics.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     *  Draws the launcher and its aiming gradient.
     */
    private void drawLauncher(Graphics graphics) {
        // launcherAngle / 64 converts to 4096 units per turn. The swing range 1024 to 64512 gives 16
        // to 1008, just under a quarter turn.
        int angle = launcherAngle * 4096 / 262144;

        // The launcher is 30 pixels long and 10 wide, in 16.16 fixed point: x0 is the back corner,
        // x1 and x2 the front corners.
        int dirX = cosFixed(angle) * 30;
        int dirY = sinFixed(angle) * 30;
        int normalX = sinFixed(angle) * 5;
        int normalY = cosFixed(angle) * 5;

        int baseX = 15 - cameraX;
        int baseY = screenHeight - 16 + cameraY;

        int x0 = baseX - normalX / 65536;
        int y0 = baseY - normalY / 65536;
        int x1 = baseX + (dirX - normalX) / 65536;
        int y1 = baseY - (dirY + normalY) / 65536;
        int x2 = baseX + (dirX + normalX) / 65536;
        int y2 = baseY - (dirY - normalY) / 65536;

        int spanX = x2 - x1;
        int spanY = y2 - y1;

        int fromX = x1;
        int fromY = y1;
        int toX = x0;
        int toY = y0;

        int red = 255;
        int green = 255;
        int blue = 255;

        // One line per pixel of the corner-to-corner span.
        int steps = Math.abs(spanX) + Math.abs(spanY);

        // Example: 12 steps fade each channel by 21 per line, from 255 down to 3.
        int fadeRed = -255 / steps;
        int fadeGreen = -255 / steps;
        int fadeBlue = -255 / steps;

        // sweep parallel lines from white to black
        for (int j = 0; j < steps; j++) {
            graphics.setColor(red, green, blue);

            red += fadeRed;
            green += fadeGreen;
            blue += fadeBlue;

            graphics.drawLine(fromX, fromY, toX, toY);

            int restX = x2 - fromX;
            int restY = y2 - fromY;
            int crossA = spanX * restY;
            int crossB = restX * spanY;

            // The sweep only steps x or y upwards. That holds because launcherAngle keeps the launcher
            // in the first quadrant, where both spans are zero or more. The cross products pick
            // the step that keeps the line closest to the edge from x1,y1 to x2,y2.
            if (crossA < crossB) {
                fromX++;
                toX++;
            } else if (crossA > crossB) {
                fromY++;
                toY++;
            } else if (restX > restY) {
                fromX++;
                toX++;
            } else {
                fromY++;
                toY++;
            }
        }

        // The launcher image is drawn over the gradient at its pivot.
        graphics.drawImage(launcherImage, baseX, baseY + 6, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     *  Draws a number with the digits image.
     */
    private void drawDigits(Graphics graphics, int value, int x, int y, int flags) {
        int divisor = 1;
        boolean started = false;

        // Flags use the Graphics anchor values. With LEFT, x is used as given. Otherwise the
        // width is measured and RIGHT or HCENTER shift x. Example: 305 centred at x 88 is
        // 24 px wide and starts at 76.
        if ((flags & Graphics.LEFT) == 0) {
            // measure the text for alignment
            int textWidth = 0;
            int place = 1;
            int rest = value;

            // place grows by ten until the value's first digit is found. Leading zeros are skipped
            // and each digit adds 8 pixels. Example: 305 needs three digits, 24 pixels.
            while (place > 0) {
                int digit;
                if ((digit = rest / place) >= 10) {
                    divisor = place *= 10;
                    continue;
                }

                if (digit > 0 || place == 1) {
                    started = true;
                }

                if (started) {
                    textWidth += 8;
                    rest -= digit * place;
                }

                place /= 10;
            }

            if ((flags & Graphics.RIGHT) > 0) {
                x -= textWidth;
            }

            if ((flags & Graphics.HCENTER) > 0) {
                x -= textWidth / 2;
            }
        }

        // BOTTOM lifts the 9 px digits fully above y, and VCENTER lifts them by 4.
        if ((flags & Graphics.BOTTOM) > 0) {
            y -= 9;
        }

        if ((flags & Graphics.VCENTER) > 0) {
            y -= 4;
        }

        // With LEFT, divisor starts at 1 and grows here until it reaches the first digit.
        while (divisor > 0) {
            int digit;
            if ((digit = value / divisor) >= 10) {
                divisor *= 10;
                continue;
            }

            if (digit > 0 || divisor == 1) {
                started = true;
            }

            if (started) {
                graphics.setClip(x, y, 7, 9);
                // Digit d is clipped from column d % 5 and row d / 5 of 7x9 cells, and the next
                // digit starts 8 pixels on.
                graphics.drawImage(digitsImage, x - digit % 5 * 7, y - digit / 5 * 9, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);

                x += 8;
                value -= digit * divisor;
            }

            divisor /= 10;
        }
    }

    /**
     *  Draws score, fuel bar and markers.
     */
    private void drawHud(Graphics graphics) {
        // The bar leaves room on the right for the score.
        int barWidth = screenWidth - 5 - 3 - 40 - 5;

        drawDigits(graphics, totalScore, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);

        graphics.setColor(0xFF0000);
        graphics.drawRect(5, 5, barWidth, 5);
        graphics.setColor(0);
        graphics.drawRect(4, 4, barWidth + 2, 7);

        // Example: 2000 of 4000 on a 123-pixel bar gives 61 pixels.
        int fuelWidth = fuel * barWidth / 4000;

        graphics.setColor(0xFFFFFF);

        if (player.state == 1) {
            graphics.setColor(0xFF6400);
        }

        if (highlightTimer > 0) {
            graphics.setColor(0x00FF00);
        }

        graphics.fillRect(7, 7, fuelWidth - 4 + 1, 2);

        if (markerCount != -1) {
            // Once the car passes a target, the cursor moves to the next one, and an x of 0 ends
            // the list with -1.
            if (markerX[markerCount] < player.getX() && scene == 3) {
                markerCount++;

                if (markerX[markerCount] == 0) {
                    markerCount = -1;
                }
            } else if (markerX[markerCount] - player.getX() > 25 && markerX[markerCount] - player.getX() < 499
                    && markerX[markerCount] > 0 && !goalReached) {
                // circle pointing to the next target
                int ahead = markerX[markerCount] - player.getX();
                // The circle sits as far ahead of the car as the target. The number shown is that
                // distance divided by 50.
                int markX = player.getCenterX() - cameraX + ahead;
                int markY = -markerY[markerCount] + cameraY + screenHeight;

                // The circle is kept on screen: no further right than 14 from the edge and between
                // y 12 and 22 above the bottom.
                int left = Math.min(markX, screenWidth - 14);
                int top = Math.min(Math.max(markY, 12), screenHeight - 22);

                graphics.setColor(0xFF0000);
                graphics.fillArc(left, top, 14, 14, 0, 360);

                drawDigits(graphics, (markerX[markerCount] - player.getX()) / 50, left + 4, top + 2, 0);

                if (markerCount == 0 && !markerHintShown && Services.getSetting(12) == 0 && highestStage < 1 && scene == 3) {
                    markerHintShown = true;
                    showMessage(Resources.getText(125));
                }
            }
        }

        if (bonusTimer > 0) {
            int bonusX = player.getCenterX() - cameraX;
            // The bonus label rises half a screen over its 1000 ms.
            int bonusY = screenHeight - (player.getCenterY() - cameraY + screenHeight * (1000 - bonusTimer) / 2000);

            if (multiplier < 2) {
                drawDigits(graphics, lastBonus, bonusX, bonusY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                drawDigits(graphics, multiplier, bonusX, bonusY, Graphics.BOTTOM | Graphics.LEFT);

                graphics.setClip(bonusX + 7 + 2, bonusY - 9, 9, 9);
                graphics.drawImage(digitsImage, bonusX + 2 - 28, bonusY - 18, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);

                drawDigits(graphics, lastBonus, bonusX + 7 + 9 + 4, bonusY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (comboDisplayTimer > 0 && scene == 4) {
            graphics.setColor(0xFF0000);

            // Centred by the width of "2X", so combos above 9 shift right.
            int textX = (screenWidth - largeFont.stringWidth("2X")) / 2;
            int textY;
            if ((textY = screenHeight * 4 / 5 - 39) < 15) {
                textY = 15;
            }

            graphics.setFont(largeFont);
            graphics.drawString(multiplier + "X ", textX, textY,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(multiplier + "X ", textX + 1,
                    textY + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     *  Draws borders and replay title.
     */
    private void drawBorders(Graphics graphics) {
        graphics.setColor(0);
        // Black bars 14 pixels tall at the top and bottom, with thin lines down the sides.
        graphics.drawRect(0, 14, 1, screenHeight - 28 - 1);
        graphics.drawRect(screenWidth - 2, 14, 1, screenHeight - 28 - 1);
        graphics.fillRect(0, 0, screenWidth, 14);
        graphics.fillRect(0, screenHeight - 14, screenWidth, 14);

        graphics.setFont(smallFont);

        // blinking title
        if ((replayTime & 0x400) == 0) {
            graphics.drawString(replayTitle, 8, 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     *  Returns next pseudo-random number below max.
     */
    private int nextRandom(int max) {
        // A linear congruential step. Scaling the low 16 bits gives 0 to max - 1; for example low
        // bits 32768 and max 100 give 50. The unsigned shift keeps results right up to max 65536,
        // whose product can pass Integer.MAX_VALUE.
        randomSeed = -1644122275 * randomSeed - 1644122275;
        return max * (randomSeed & 0xffff) >>> 16;
    }

    /**
     *  Fixed point sine, 4096 units per turn.
     */
    public static final int sinFixed(int angle) {
        // The quadrant is angle / 1024 and index the angle within it. Example: 1500 is quadrant 1
        // with index 476, so sinTable[547] is used. -100 gives quadrant 3 and -sinTable[99];
        // results are 16.16 fixed point.
        int quadrant = (4096 + angle) * 4 / 4096 & 3;
        int index = angle & 0x3ff;

        switch (quadrant) {
            case 0:
                return sinTable[index];
            case 1:
                return sinTable[1023 - index];
            case 2:
                return -sinTable[index];
            case 3:
                return -sinTable[1023 - index];
            default:
                return 0;
        }
    }

    /**
     *  Fixed point cosine, 4096 units per turn.
     */
    public static final int cosFixed(int angle) {
        // A quarter turn (1024) ahead of sine.
        return sinFixed(angle + 1024);
    }

    /**
     *  Handles the selected menu item.
     */
    private void processPendingCommand() {
        // The command id tells which screen the selection came from.
        switch (Services.getCommandId()) {
            case 16:
            case 17: {
                int selected = Services.selection;

                // Locked items do nothing when selected.
                if (menuLocked[selected]) {
                    return;
                }

                clearCommands();

                // Item 0 is the car collection; ids 16 and 17 come back to different menus.
                if (selected == 0) {
                    if (Services.getCommandId() == 16) {
                        openCollection(1);
                        return;
                    }

                    openCollection(4);
                    return;
                }

                audio.stop();

                sceneReady = false;

                // Item i is stage i - 1. onPause leaves the menu and advance then loads the stage.
                Services.setSetting(12, selected - 1);
                currentStage = selected - 1;

                pendingAction = 1;

                Services.setScene(19);

                scene = -1;
                nextScene = 0;

                menu.setCommand(menuCommand, softKeyIcon);
                return;
            }
            case 20:
                clearCommands();
                checkAllStages();
                return;
            case 21: {
                int selected = Services.selection;

                if (menuLocked[selected]) {
                    return;
                }

                clearCommands();

                // map the visible item to its action
                if (Services.getSetting(12) == 11) {
                    selected++;
                }

                // Example: without a next stage, position 1 becomes 2 and then 3, the replay.
                if (selected > 1) {
                    selected++;
                }

                if (selected == 0) {
                    // The next stage never goes past 11.
                    Services.setSetting(12, Math.min(11, Services.getSetting(12) + 1));
                    scene = -1;
                    startRun(false);
                    Services.setScene(19);
                    menu.setCommand(menuCommand, softKeyIcon);
                    return;
                }

                if (selected == 1) {
                    startRun(false);
                    Services.setScene(19);
                    menu.setCommand(menuCommand, softKeyIcon);
                    return;
                }

                if (selected == 3) {
                    startRun(true);
                    Services.setScene(19);
                    menu.setCommand(menuCommand, softKeyIcon);
                    return;
                }

                if (selected == 4) {
                    openCollection(2);
                    return;
                }

                if (selected == 5) {
                    screen.select(17);
                    showStageMenu();
                    return;
                }

                break;
            }
            case 22:
                clearCommands();
                clearCarTexts();
                openRunMenu(1);
                scene = -1;
                return;
            case 23:
                clearCommands();
                clearCarTexts();
                screen.select(17);
                showStageMenu();
                return;
            case 24:
                clearCommands();
                checkAllStars();
                return;
            case 25:
                clearCommands();
                pendingAction = 2;
                return;
            case 26:
                clearCommands();

                // A replay does not use up a run.
                if (!isReplay) {
                    runIndex++;
                }

                if (Services.getSetting(13) == 1) {
                    openRunMenu(2);
                    return;
                }

                openRunMenu(3);
                return;
            case 27:
                clearCommands();
                startRun(false);
                Services.setScene(19);
                menu.setCommand(menuCommand, softKeyIcon);
                return;
            case 28: {
                int selected = Services.selection;

                clearCommands();

                // Item 0 is the next run. Once all runs are done it shows the summary and resets
                // the count; with one run the count resets straight away.
                if (selected == 0) {
                    if (Services.getSetting(13) == 1) {
                        runIndex = 0;
                    } else if (runIndex >= Services.getSetting(13)) {
                        showResults(3);
                        runIndex = 0;
                        return;
                    }

                    startRun(false);
                    Services.setScene(19);
                    menu.setCommand(menuCommand, softKeyIcon);
                    return;
                }

                if (selected == 1) {
                    startRun(true);
                    Services.setScene(19);
                    menu.setCommand(menuCommand, softKeyIcon);
                    return;
                }

                break;
            }
            case 30:
                clearCommands();
                pendingAction = 3;
                return;
            default:
                // Other ids go to resumeResults, which handles the selection again under the
                // results screen id while a results mode is set.
                resumeResults();
                break;
        }
    }

    /**
     *  Leaves the current screen.
     */
    private void goBack() {
        clearCommands();

        // Stage menu, results and message screens go back to the main menu through onPause. The
        // collection screens return to the run menu or the stage menu, and the run summary returns
        // to the run results.
        switch (Services.getCommandId()) {
            case 16:
            case 20:
            case 21:
            case 24:
            case 25:
                pendingAction = 2;
                return;
            case 17:
            case 22:
                clearCarTexts();
                scene = -1;
                nextScene = -1;
                openRunMenu(1);
                return;
            case 18:
                clearCarTexts();
                screen.select(16);
                showStageMenu();
                scene = -1;
                return;
            case 23:
                clearCarTexts();
                screen.select(17);
                showStageMenu();
                scene = -1;
                return;
            case 30:
                showResults(2);
                break;
            default:
                break;
        }
    }

    /**
     *  Handles key press.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        // Keys are ignored while a scene change is pending.
        if (scene != nextScene) {
            return;
        }

        int action = mapKey(keyCode, gameAction);

        if (scene == 8) {
            // On text screens fire first scrolls the text, and once it is finished queues the
            // selection. Screens 24 and 25 wait for nextCommand instead.
            if (action == 1) {
                boolean textScreen;
                switch (Services.getCommandId()) {
                    case 15:
                    case 18:
                    case 20:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        textScreen = true;
                        break;
                    default:
                        textScreen = false;
                        break;
                }

                // scroll the text before leaving
                if (textScreen && !Dialog.isFinished()) {
                    screen.keyPressed(Canvas.KEY_NUM8, Canvas.DOWN);
                    return;
                }

                if (Services.getCommandId() != 24 && Services.getCommandId() != 25) {
                    pendingCommandFlag = true;
                    return;
                }
            } else {
                screen.keyPressed(keyCode, gameAction);
            }

            return;
        }

        if (introState == -1) {
            if (action == 1) {
                // advance uses the tap count. In flight and on the reward screen fire is also held
                // down for boost, and the press time is kept.
                tapCount++;

                if (scene == 3 || scene == 4) {
                    keyHeld = true;

                    int i;
                    // Shifts the press times left and puts the newest last, so firePressTimes[2] -
                    // firePressTimes[0] spans the last three presses.
                    for (i = 0; i < firePressTimes.length - 1; i++) {
                        firePressTimes[i] = firePressTimes[i + 1];
                    }

                    firePressTimes[i] = System.currentTimeMillis();
                }

                // In the collection screen fire also pages down.
                if (scene == 7) {
                    downCount++;
                }
            } else if (action == 5 && cheatActivated && !isReplay && !goalReached && Services.getSetting(12) != 12) {
                goalReached = true;
                distanceScore = 8000;
                bonusScore = 20000;
                trickScore = 2000;
                totalScore = 30000;
                endFlight(0, 4, true);
            } else if (action == 4 && cheatActivated && !isReplay && !goalReached && Services.getSetting(12) != 12) {
                goalReached = true;
                endFlight(0, 4, true);
            } else if (action > 11 && scene == 1) {
                // cheat code digits
                if (action - 10 == cheatCode[cheatIndex] && Services.getSetting(12) != 12) {
                    cheatIndex++;
                    cheatTimer = 3000;
                }

                // The full sequence shows a message over the launcher.
                if (cheatIndex == 10) {
                    cheatActivated = true;
                    cheatIndex = 0;
                    nextScene = 9;

                    Dialog.open(10, 20, screenWidth - 20, screenHeight - 40, 255, 1, null);
                    Dialog.showText(Resources.getText(121));
                }
            } else if (action == 11 && cheatActivated && !isReplay && !goalReached && Services.getSetting(12) != 12
                    && distanceScore < 10000) {
                fuel = 4000;
            }

            if (action == 2) {
                upCount++;
                return;
            }

            if (action == 3) {
                downCount++;
                return;
            }
        } else {
            // During the intro any key skips the current screen.
            keyPressed = true;
        }
    }

    /**
     *  Handles key release.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        int action = mapKey(keyCode, gameAction);

        if (scene == 8) {
            return;
        }

        // Letting go of fire ends boosting on the next advance.
        if (action == 1) {
            keyHeld = false;
        }
    }

    /**
     *  Handles a command.
     */
    public final void onCommand(Command command) {
        // Commands are ignored while loading or while a scene change is pending.
        if (scene != 0 && scene != 6) {
            if (scene != nextScene) {
                return;
            }

            if (command == helpCommand) {
                processPendingCommand();
            }

            if (command == cancelCommand) {
                goBack();
            }

            // The track is freed at once; onPause then leaves for the menu.
            if (command == menuCommand) {
                trackObjects = null;
                pickups = null;
                pendingAction = 2;
            }

            if (command == backCommand) {
                goBack();
            }

            if (command == selectCommand) {
                pendingCommandFlag = true;
            }

            if (command == nextCommand) {
                processPendingCommand();
            }

            // onPause checks it to free the car sheet only after the menu command.
            this.lastCommand = command;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public final int[][] getSoftKeys() {
        return new int[][] {{5, 6}};
    }

    /**
     *  Maps a key to a game action.
     */
    private int mapKey(int keyCode, int gameAction) {
        int action = -1;

        // Key 5 is always fire. Keys 2 and 8 move up and down, except on the launcher, where they
        // are number keys like the others.
        if (keyCode == Canvas.KEY_NUM5) {
            action = 1;
        } else if (keyCode == Canvas.KEY_NUM2 && scene != 1) {
            action = 2;
        } else if (keyCode == Canvas.KEY_NUM8 && scene != 1) {
            action = 3;
        } else if (keyCode == Canvas.KEY_NUM0) {
            action = 10;
        } else if (keyCode == Canvas.KEY_NUM1) {
            action = 11;
        } else if (keyCode == Canvas.KEY_NUM2) {
            action = 12;
        } else if (keyCode == Canvas.KEY_NUM3) {
            action = 13;
        } else if (keyCode == Canvas.KEY_NUM4) {
            action = 14;
        } else if (keyCode == Canvas.KEY_NUM6) {
            action = 16;
        } else if (keyCode == Canvas.KEY_NUM7) {
            action = 17;
        } else if (keyCode == Canvas.KEY_NUM8) {
            action = 18;
        } else if (keyCode == Canvas.KEY_NUM9) {
            action = 19;
        } else if (keyCode == Canvas.KEY_STAR) {
            action = 4;
        } else if (keyCode == Canvas.KEY_POUND) {
            action = 5;
        } else if (gameAction == Canvas.FIRE) {
            action = 1;
        } else if (gameAction == Canvas.UP) {
            action = 2;
        } else if (gameAction == Canvas.DOWN) {
            action = 3;
        }

        return action;
    }

    /**
     *  Adds a target marker.
     */
    public final void addMarker(int x, int y) {
        // Adds at the next free slot.
        markerX[markerCount] = x;
        markerY[markerCount] = y;
        markerCount++;
    }

    /**
     *  Shows a hint message during a run.
     */
    public final void showMessage(String text) {
        // Hints only open during a real flight. Taps are cleared and the open time kept, so keys
        // in the first second do not close the message.
        if (scene == 3 && !isReplay) {
            nextScene = 11;

            Dialog.open(10, 20, screenWidth - 20, screenHeight - 40, 255, 1, null);
            Dialog.showText(text);

            tapCount = 0;
            pageStartTime = System.currentTimeMillis();
        }
    }

    public final String formatValue(int index, int column, int value) {
        return String.valueOf(value);
    }

    /**
     * menuCommand is kept, so the way to the menu stays available.
     */
    public final void clearCommands() {
        menu.removeCommand(backCommand);
        menu.removeCommand(selectCommand);
        menu.removeCommand(nextCommand);
        menu.removeCommand(cancelCommand);
        menu.removeCommand(helpCommand);
    }

    /**
     *  Continues from the results screen.
     */
    final void resumeResults() {
        // Mode 0, set by startRun and openRunMenu, means no results screen is open.
        if (mode == 0) {
            return;
        }

        if (mode == 1) {
            Services.setScene(20);
            processPendingCommand();
            return;
        }

        if (mode == 2) {
            Services.setScene(26);
            processPendingCommand();
        }
    }
}
