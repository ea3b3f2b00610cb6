/*
 * Runs the quiz game on one canvas. A worker thread started by startLoop executes run(), which
 * loads resources behind a progress bar and then drives nested blocking loops for menus, question
 * rounds, multiplayer turns, score entry and an HTTP score table. Each loop sets screenId and
 * calls refreshSize, whose repaint plus serviceRepaints makes paintState draw that screen before
 * the loop goes on, so game logic and painting take turns on the same thread. During a question,
 * playQuestion repeats tick, handleInput and a repaint. answer, useBonus and tick change scores in
 * gameData and raise boardDirty, hudDirty or statusDirty, so paintGame redraws only the strips
 * that changed. buildTileMap runs once and sets the content box and clip areas that layoutMetrics,
 * layoutTiles and the painters read afterwards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that run() is the single control thread; hideNotify and showNotify are synchronized
 * and mostly set flags and timers, leaving screen changes to that thread.
 */
class MainCanvas extends FontCanvas implements Runnable
{
  /**
   * Chooses the branch of paintState. setScreen sets it to -1, so any paint while sheets load
   * shows the plain loading text; each loop then assigns its own id before calling refreshSize.
   */
  public int screenId = 0;
  /**
   * Tile ids chosen by screen width in buildTileMap; fillTile fills the content rows and the tail
   * of the finished map.
   */
  public byte fillTile = 0;
  /**
   * While buildTileMap copies the map file, a cell equal to startTile fixes boardX and boardY, one
   * equal to hintTile fixes hintX and hintY, and one equal to markerTile fixes markerX and
   * markerY.
   */
  public byte startTile = 0;
  public byte hintTile = 0;
  public byte markerTile = 0;
  /**
   * Number of map-file rows copied to the top of the screen. It is static so it survives screen
   * changes, and buildTileMap sets it to 1 on screens narrower than 127 pixels.
   */
  public static byte tileCols = 3;
  /**
   * Number of map-file rows copied to the bottom of the screen; buildTileMap takes two off on
   * screens under 160 pixels high.
   */
  public static byte tileRows = 4;
  // Layout anchor points
  int boardX;
  /**
   * boardX and boardY hold the pixel position of the start tile; the animated board frame and the
   * bonus buttons are placed from them.
   */
  int boardY;
  int hintX;
  /**
   * The current score and the typed wager are drawn at hintX, hintY: one tile to the right of the
   * hint tile, nudged up or down by screen width.
   */
  int hintY;
  int markerX;
  /**
   * Origin of the row of ten countdown markers, shifted per width range in buildTileMap.
   */
  int markerY;
  // Content box bounds, set by buildTileMap()
  int contentTop = 0;
  /**
   * contentTop is the first filled row times 16; contentLeft is 2 on screens up to 128 wide and 16
   * otherwise. Text and option rows start from these.
   */
  int contentLeft = 0;
  /**
   * lastRow times 16: it divides the middle clip area from the bottom one and is the base line for
   * the text of picture questions.
   */
  int contentBottom = 0;
  /**
   * (cols - 1) * 16 on screens wider than 128, cols * 16 otherwise; it bounds the track pieces and
   * the marker spacing.
   */
  int contentWidth = 0;
  // Backdrop track metrics
  int trackLeftX;
  int trackTopY;
  int trackStepX;
  int halfTileWidth;
  /**
   * Track pieces that fit the content width, computed in layoutMetrics.
   */
  int trackCount;
  // Backdrop lane metrics
  int laneGap;
  int laneWidth;
  int laneTopY;
  /**
   * 3, 4 or 6 lanes by screen width, set in layoutMetrics.
   */
  int laneCount;
  int laneStartX;

  // Cells of a picture question that are still covered
  int cellCount = 57;
  /**
   * True marks a cell of a covered picture that is still hidden. answer clears every cell at once,
   * and each countdown step in tick uncovers a few.
   */
  boolean[] cellLit = new boolean[cellCount];
  /**
   * Created by selectItem when it is still null. answer records category scores only when it
   * exists; screens 5 and 10 read it.
   */
  public HudRenderer chart = null;
  /**
   * Wager typed in runAnswerEntry, copied from inputBuffer on every frame.
   */
  String answerText = "";
  /**
   * Texts of the four rows of the entry form; index 3 holds the checkbox label rather than typed
   * text.
   */
  String[] entryFields = new String[4];
  /**
   * Right-hand footer label of the entry form; it changes when the checkbox row is reached.
   */
  String softKeyText = "";
  String footerText = "";
  // Keyboard entry navigation
  int fieldIndex = 0;

  int prevField = 0;

  /**
   * Set on confirmation when the stored player name differs from the one the form started with.
   */
  boolean entryChanged = false;

  /**
   * The checkbox row needs two confirms: the first ticks it and sets this flag, the second saves
   * the fields.
   */
  boolean confirmPending = false;

  // Difficulty levels
  static int difficultyEasy = 0;

  static int difficultyNormal = 1;

  static int difficultyHard = 2;
  /**
   * Scales the grace time in playQuestion and the points in answer; runSettingsMenu cycles it.
   */
  int difficulty = difficultyNormal;

  // Clip rectangles of the three screen areas and the tile layer offset
  int boardViewX;
  int boardViewY;
  int boardViewW;
  int boardViewH;
  /**
   * rowView covers the strip above contentTop and is repainted when boardDirty is 1. boardView
   * covers the content box and follows hudDirty. statusView covers everything below contentBottom
   * and follows statusDirty.
   */
  int rowViewX;
  int rowViewY;
  int rowViewW;
  int rowViewH;
  int statusViewX;
  int statusViewY;
  int statusViewW;
  int statusViewH;
  int layerX;
  int layerY;

  String statusText = "";
  /**
   * Set by showNotify; runEntryForm consumes it to redraw the whole form after the canvas returns.
   */
  int resumeFlag = 0;
  int frameStep = 1;
  /**
   * Non-null after the first startLoop, which keeps later calls from starting a second thread.
   */
  Thread loopThread;
  Sprite chartSheet = null;
  /**
   * Last id given to setScreen. It starts at 0, so the first real screen always loads its
   * resources.
   */
  int activeScreen = 0;
  Sprite spriteSheet;
  Sprite awardSheet;
  Sprite dataSheet;

  Image cachedImage = null;
  Image spareImage = null;

  /**
   * Horizontal gap between the content edge and the option icons.
   */
  int iconInset = 2;

  int loadStage = 0;
  /**
   * 64, or 16 on screens up to 128 wide; set in buildTileMap.
   */
  static int tileSpan = 0;
  Image splashImage;
  int splashX;
  int splashY;
  boolean isBlazeSplash;

  // Sound toggle UI assets and positions
  Image soundOnImage;
  Image soundOffImage;
  Image soundBoxImage;
  int soundOnX;
  int soundOnY;
  int soundOffX;
  int soundOffY;
  int soundBoxOnX;
  int soundBoxOnY;
  int soundBoxOffX;
  int soundBoxOffY;
  public GameProgress gameData;
  public StringTable strings;
  public QuestionBank board;
  /**
   * Created by initSoundAlert at the end of loading. Most game code calls it without a null check,
   * so it must exist before any menu runs.
   */
  public AudioPlayer soundAlert = null;
  public Clock form;
  /**
   * Set by updateTimer when the idle deadline passes; the main loop replays the sound and clears
   * it.
   */
  boolean timeUp = false;

  /**
   * Height in pixels of the strip along the bottom edge that holds the progress bar.
   */
  int barHeight = 4;
  /**
   * Loading percentage drawn by paintProgress on screen 100.
   */
  int loadProgress = 0;

  /**
   * -1 for single player; otherwise the multiplayer type chosen in runRoundSelect. Type 0 knocks a
   * player out when their level reaches zero; type 1 plays a set number of rounds and ranks
   * players by score.
   */
  int pickMode = 0;

  /**
   * The ranking in showTurnInfo is left out until the first full round has been played.
   */
  boolean firstRound = true;
  int maxEntries = 10;
  /**
   * Winner found by checkRoundEnd or findWinner, or -1 when there is none.
   */
  int chosenIndex;

  /**
   * 1 inside the single-player menus and 0 otherwise; paintGame and showFeedback choose what to
   * show by it.
   */
  int inGame = 0;
  /**
   * 0 while the question text is read and scrolled, 1 while an answer is chosen; handleInput
   * dispatches on it.
   */
  int inputMode = 0;
  int initialWidth = 0;
  int hudOffset = 0;
  int rightMargin = 0;
  Image titleImage = null;

  // Bonus button positions
  int[] buttonX;
  /**
   * buttonX holds the left edges of the three bonus buttons, computed in layoutTiles.
   */
  int buttonFrameHeight;
  int iconFrameHeight;
  int iconFrameWidth;
  int iconRowStep;
  /**
   * Per-question state: 0 waiting for an answer, 1 right, 2 wrong, 4 timed out, 6 finished.
   * playQuestion loops until it reaches 6.
   */
  int roundState = 0;
  int lastCellIndex = 0;
  /**
   * Picture questions trigger one text repaint once this time passes, 2000 ms after loading.
   */
  long hintUntilMs = 0;
  /**
   * Time base used by saveTimer, restoreTimer and the type 1 time penalty.
   */
  long stampMs = 0;

  /**
   * 0 to 3 are the basic levels, 4 the challenge, 5 freestyle and 6 the quick level. It indexes
   * gameData.stats and picks the gradient theme.
   */
  public int roundMode = 0;

  /**
   * Indices of picture questions, filled only in hiRes mode.
   */
  int[] bonusOrder = new int[20];
  /**
   * Shuffled question indices for one level, up to 100 used.
   */
  int[] cellOrder = new int[120];
  /**
   * Maps each displayed slot to an option index. answer compares slotCells[slot] + 1 with the
   * 1-based correctOption.
   */
  int[] slotCells = new int[4];
  /**
   * Shuffled indices of the true/false bonus questions.
   */
  int[] slotItems = new int[10];

  /**
   * Result of grantBonus: 1, 2 or 3 for the bonus just unlocked, 4 when all were held already, 0
   * when none. playQuestion resets it and finishLevel picks a closing line by it.
   */
  int upgradeKind;
  /**
   * Current question number in the level, shown as (roundIndex + 1)/roundLength in the feedback.
   */
  int roundIndex = 0;
  /**
   * True during a wager question: answer adds or subtracts typedValue instead of timed points.
   */
  boolean breakTurn = false;
  /**
   * Counts finished wager turns and selects the label shown in runAnswerEntry.
   */
  int breakCount = 0;

  /**
   * Number of bonus rounds played in the level; runFreestyle allows three.
   */
  int slotIndex = 0;
  /**
   * Enables the picture block of runLevel.
   */
  boolean imageRound = false;
  /**
   * Makes tick clear the covered cells once after a timeout.
   */
  boolean resetCells = true;
  int roundLength = 0;
  /**
   * Rows of the entry form that fit the screen.
   */
  int visibleRows = 0;
  /**
   * First line of the entry form shown, so the active field stays visible on short screens.
   */
  int scrollIndex = 0;
  /**
   * needsBackdrop, needsTitle, needsBox and needsFooter let paintEntryForm skip unchanged parts;
   * runEntryForm sets all four after any key or a resume.
   */
  boolean needsBackdrop = true;
  boolean needsTitle = true;
  boolean needsBox = true;

  boolean needsFooter = true;
  boolean sticky = true;

  /**
   * Points wagered on the current wager question, capped at the player's hits.
   */
  int typedValue = 0;
  /**
   * Runs 0 to 5 in the form loops; the cursor is drawn for values below 3.
   */
  byte blinkTick = 0;
  /**
   * True when runAnswerEntry replaced the typed wager, which makes the value flash.
   */
  boolean hasTyped = false;
  /**
   * Counts flashes drawn by paintAnswerEntry; runAnswerEntry repaints until it reaches 5.
   */
  int flashCount = 0;

  boolean scrollDirty = true;
  /**
   * paintReward draws only while this is true and clears it.
   */
  boolean firstPaint = true;
  /**
   * Set by updateBest on a new best in freestyle; runFreestyle then offers score submission.
   */
  boolean levelDone = false;
  /**
   * Idle deadline kept by updateTimer.
   */
  long timeoutAt = 0;
  /**
   * Makes the next updateTimer call rearm the deadline rather than test it.
   */
  boolean resetTimer = false;
  /**
   * 1 asks paintGame to repaint the region above the content box; paintGame sets it back to 0
   * after drawing.
   */
  int boardDirty;
  int hudDirty;
  int statusDirty;

  /**
   * 1 for bonus questions (playQuestion type 1): answers use the slot directly, only two option
   * frames are shown and no bonus buttons are offered.
   */
  int variant;
  /**
   * pauseState and pauseAck make sure a pause is handled once: the pass after the pause menu
   * clears both and rearms the timer.
   */
  int pauseState = 0;
  int pauseAck = 0;
  /**
   * Set once the answers are on screen; tick starts the countdown only after that.
   */
  boolean answered = false;
  /**
   * Countdown markers left, from 10 down to 0; answer uses it as the base of the points.
   */
  int hintsLeft;
  /**
   * Time when the next countdown step may be taken.
   */
  long graceUntil;

  /**
   * 4 marks a countdown step that is due; tick resets it to 0 after the step.
   */
  int phase = 0;
  /**
   * Earliest time for the next step mark, 10 ms after the last.
   */
  long nextTickAt;
  /**
   * Time of the last answer; tick locks the countdown right after it.
   */
  long lastAnswerAt;

  /**
   * Reaches 4 when the countdown has been cleared after an answer.
   */
  int animLevel = 0;
  /**
   * Length of the full countdown in ms; tick divides it by 10 for each marker.
   */
  int tickDelay = 0;
  /**
   * 1 stops the countdown for the rest of the question.
   */
  int lockState = 0;
  /**
   * Lets the delayed text repaint of picture questions happen once.
   */
  int readyFlag = 0;
  /**
   * Lane drawn highlighted by paintBackdrop; updateLanes advances it.
   */
  int laneIndex = -1;
  long lastLaneMillis = 0;

  /**
   * Time at which the answers appear without a key press: 5000 ms after the question starts.
   */
  long promptAt = 0;
  int animIndex = 0;
  long lastAnimMillis = 0;
  /**
   * 0 or 1, chosen by updateAnim from the parity of animIndex.
   */
  int animFrame = 0;

  // Durations in ms of the board animation steps
  int[] animDurations =
  {
    3000, 500, 200, 300, 800, 300, 3000, 100, 250, 350, 450, 250, 800, 1000
  };

  public boolean frameChanged = true;

  // A hint line under text questions, off unless set
  boolean showHint = false;
  int hintValue;

  /**
   * 0 to activeOptions - 1 select an answer; higher values select the bonus buttons in order.
   */
  int selectedCell;
  int cursorRow;

  /**
   * Direct answer keys and confirm are ignored until this time, 500 ms after the answers appear.
   */
  long inputBlockUntil = 0;
  /**
   * Value carried across a pause by saveTimer and restoreTimer.
   */
  long pausedRemaining;
  /**
   * Points of the last right answer before the speed factor; shown in the feedback.
   */
  int lastBonus = 0;
  int bonusCount = 0;

  // Gradient theme colours
  public static int themeOneA = 0xFF5F0012;
  public static int themeOneB = 0xFFFE3493;
  public static int themeTwoA = 0xFF4B0A00;
  public static int themeTwoB = 0xFFFFF71F;
  public static int themeThreeA = 0xFF003D3B;
  public static int themeThreeB = 0xFF2CFF8E;
  public static int themeFourA = 0xFF00065C;
  public static int themeFourB = 0xFF4647FF;
  public static int themeFiveA = 0xFF1E2C4B;
  public static int themeFiveB = 0xFF02CAFC;
  public static int themeSixA = 0xFF490638;
  public static int themeSixB = 0xFFDC06A7;
  /**
   * Colours of the last gradient. createGradient stores both but paints only the second over a
   * black start.
   */
  public int gradientColorA = -1;
  public int gradientColorB = -1;

  /**
   * Full-screen background of the current screen, rebuilt by setScreen.
   */
  public Image gradientImage = null;
  /**
   * Set by updateLanes; paintGame forces it true whenever it repaints the top region.
   */
  boolean needsBackdropPaint = true;

  public int appId = 0;
  public int userId = 0;
  public int protocolVersion = 1;
  /**
   * Default host; loadSettings replaces it with the Score-Server application property when that is
   * present.
   */
  public String serverHost = "203.0.113.10";
  /**
   * Passed to setRequestHeader as the flags word and to every fetched row as its encoding, so 0
   * decodes names as ISO8859_1.
   */
  public int sessionSeed = 0;
  int responseIndex = -1;

  private String serverUrl;
  /**
   * Connection and streams of the single request in flight; closeConnection closes and nulls each
   * one, so it can be called more than once.
   */
  private HttpConnection httpConnection;
  private DataInputStream inputStream;
  private DataOutputStream outputStream;
  /**
   * Big-endian user, app and version ids, four bytes each, written by setRequestHeader.
   */
  private byte[] requestHeader = new byte[12];

  protected int requestFlags;
  private byte[] responseBuffer = null;
  public byte[] recordKey = new byte[6];
  public byte[] recordIv = new byte[16];
  /**
   * entryTimes, entryNames, entryBodies, entryExtras, entryScores, entryEncodings and entryStrings
   * are parallel arrays with one slot per fetched row, reallocated by fetchTable.
   */
  public long[] entryTimes = null;
  public byte[][] entryNames = null;
  public byte[][] entryBodies = null;

  private String[] entryStrings = null;
  public byte[][] entryExtras = null;

  public int[] entryScores = null;
  public int[] entryEncodings = null;
  /**
   * Deadline until which another press of the same key cycles the pending character.
   */
  long lastTypeMs = 0;

  /**
   * Position within the current key's character list.
   */
  int cycleIndex = 0;
  /**
   * Key bits of the last press, compared with the next one to decide whether to cycle.
   */
  int lastKey = -1;

  /**
   * Insertion point in inputBuffer; startInput puts it at the end.
   */
  int cursorPos = 0;
  /**
   * True while the character at cursorPos is still tentative and can be cycled.
   */
  boolean pendingInsert = false;

  public StringBuffer inputBuffer;

  /**
   * The tile bytes, the tile image and the layer are static and built once, on the first screen
   * that needs them.
   */
  public static byte[] tileData = null;
  public static TileLayer tileMap = null;
  public static Image tileImage = null;

  /**
   * Runs when the canvas is hidden: saves progress first, stops the sound when mode is 1, stores
   * the countdown through pauseTimer and asks the form to repaint its frame, layout and text
   * later.
   */
  @Override
  public synchronized void hideNotify()
  {
    if (gameData != null)
    {
      gameData.save();
      if (soundAlert != null && gameData.mode == 1)
      {
        soundAlert.stop();
      }
    }
    pauseTimer();
    if (form != null)
    {
      form.repaintFrame = 1;
      form.repaintLayout = 1;
      form.repaintText = 1;
    }
  }

  /**
   * Runs when the canvas returns: marks the three game regions for a full repaint, sets resumeFlag
   * for the entry form, restores the countdown and forces the form to show again.
   */
  @Override
  public synchronized void showNotify()
  {
    boardDirty = 1;
    hudDirty = 1;
    statusDirty = 1;
    resumeFlag = 1;

    if (gameData != null && soundAlert != null && gameData.mode == 1)
    {
      soundAlert.setEnabled(true);
      // A player at level 0 is replaced: the field is nulled, a new one created and sound 0
      // played.
      if (soundAlert.currentLevel == 0)
      {
        soundAlert = null;
        initSoundAlert();
        soundAlert.play(0);
      }
    }
    resumeTimer();
    if (form != null)
    {
      form.repaintFrame = 1;
      form.repaintLayout = 1;
      form.repaintText = 1;
      form.forceShow = true;
    }

    clearKeys();
  }

  public MainCanvas(TheMidlet m)
  {
    super(m);
  }

  /**
   * The first call starts the superclass loop and a worker thread running run(); later calls start
   * no second thread and only restart the sound when it is at level 0 with sound on.
   */
  @Override
  void startLoop()
  {
    if (loopThread == null)
    {
      super.startLoop();
      loopThread = new Thread(this);
      loopThread.start();
    }
    else if (gameData != null && soundAlert != null && gameData.mode == 1 && soundAlert.currentLevel == 0)
    {
      soundAlert = null;
      initSoundAlert();
      soundAlert.play(0);
    }
  }

  /**
   * Switches the screen whose resources are loaded; idleTicks is reset even when the screen stays
   * the same.
   */
  void setScreen(int screen)
  {
    idleTicks = 0;

    // Returning here keeps the loaded sheets and gradient of the current screen.
    if (screen == activeScreen)
      return;

    // Drops the per-screen images before loading so the collector can free them; spriteSheet,
    // chartSheet and the static tile caches stay and are reused.
    activeScreen = screen;
    screenId = -1;
    cachedImage = null;
    awardSheet = null;
    gradientImage = null;
    dataSheet = null;
    form.reset();
    System.gc();
    switch (screen)
    {
      // Menu screen. buildTileMap runs before the TileLayer is made because the layer needs the
      // map bytes, and layoutMetrics needs the content box that buildTileMap sets.
      case 2:
        if (spriteSheet == null)
          spriteSheet = new Sprite("/dataset1.png", "/dataset1.off", screenWidth, screenHeight);

        if (awardSheet == null)
          awardSheet = new Sprite("/ema_award.png", "/ema_award.off", screenWidth, screenHeight);

        gradientImage = createGradient(themeFiveA, themeFiveB, 80);
        if (tileData == null)
        {
          tileData = buildTileMap();
        }
        if (tileImage == null)
        {
          tileImage = loadImage("/background_tiles.png");
        }
        if (tileMap == null)
        {
          tileMap = new TileLayer(this, tileImage, 16, 16, -1, tileData, screenWidth, screenHeight);
        }
        tileMap.redraw(0, 0);
        layoutMetrics();
        System.gc();
        break;

      // Question screen: the same tile setup plus layoutTiles, since paintGame places the bonus
      // buttons from buttonX.
      case 3:
        if (spriteSheet == null)
          spriteSheet = new Sprite("/dataset1.png", "/dataset1.off",
                                   screenWidth, screenHeight);

        int colorA = 0;
        int colorB = 0;

        // Theme by roundMode: 0 and 6 share the first pair, 3 and 5 the fourth; any other value
        // leaves both colours 0.
        if (roundMode == 0)
        {
          colorA = themeOneA;
          colorB = themeOneB;
        }
        else if (roundMode == 1)
        {
          colorA = themeTwoA;
          colorB = themeTwoB;
        }
        else if (roundMode == 2)
        {
          colorA = themeThreeA;
          colorB = themeThreeB;
        }
        else if (roundMode == 3)
        {
          colorA = themeFourA;
          colorB = themeFourB;
        }
        else if (roundMode == 5)
        {
          colorA = themeFourA;
          colorB = themeFourB;
        }
        else if (roundMode == 4)
        {
          colorA = themeFiveA;
          colorB = themeFiveB;
        }
        else if (roundMode == 6)
        {
          colorA = themeOneA;
          colorB = themeOneB;
        }

        gradientImage = createGradient(colorA, colorB, 80);
        if (tileData == null)
        {
          tileData = buildTileMap();
        }
        if (tileImage == null)
        {
          tileImage = loadImage("/background_tiles.png");
        }
        if (tileMap == null)
        {
          System.err.println("background_tilemap == null");
          tileMap = new TileLayer(this, tileImage, 16, 16, -1, tileData, screenWidth, screenHeight);
        }
        tileMap.redraw(0, 0);
        layoutMetrics();
        layoutTiles();
        System.gc();
        break;

      // Reward screen: only its own sheet and gradient, no tile map.
      case 4:
        dataSheet = new Sprite("/dataset2.png", "/dataset2.off", screenWidth, screenHeight);
        gradientImage = createGradient(themeSixA, themeSixB, 80);
        break;

      // Chart screen: loads the bar chart sheet and the shared sheet, then the same tile setup as
      // the menu.
      case 5:
        if (chartSheet == null)
          chartSheet = new Sprite("/barchart.png", "/barchart.off",
                                  screenWidth, screenHeight);

        if (spriteSheet == null)
          spriteSheet = new Sprite("/dataset1.png", "/dataset1.off",
                                   screenWidth, screenHeight);

        gradientImage = createGradient(themeOneA, themeOneB, 80);
        if (gradientImage == null)
        {
          System.err.println("gradientImage == null");
        }

        if (tileData == null)
        {
          tileData = buildTileMap();
        }

        if (tileImage == null)
        {
          tileImage = loadImage("/background_tiles.png");
        }

        if (tileMap == null)
        {
          System.err.println("background_tilemap == null");
          tileMap = new TileLayer(this, tileImage, 16, 16, -1, tileData, screenWidth, screenHeight);
        }

        tileMap.redraw(0, 0);
        layoutMetrics();
        break;
    }
  }

  /**
   * Derives the backdrop geometry from frame sizes of spriteSheet, so it needs the sheet loaded
   * and contentWidth and contentLeft set by buildTileMap.
   */
  void layoutMetrics()
  {
    trackLeftX = spriteSheet.frameWidth(29);
    trackTopY = spriteSheet.frameHeight(29);
    trackStepX = spriteSheet.frameWidth(30);
    halfTileWidth = spriteSheet.frameWidth(0) / 2;
    // Example: contentWidth 160, contentLeft 16, halfTileWidth 20, trackLeftX 10 and trackStepX 8
    // give (160 - 16 - 20 - 10) / 8 + 1 = 15 track pieces.
    trackCount = (contentWidth - contentLeft - halfTileWidth - trackLeftX) / trackStepX + 1;

    laneWidth = spriteSheet.frameWidth(33);
    laneTopY = spriteSheet.frameHeight(33);
    laneGap = spriteSheet.frameWidth(32);

    // Lane count grows with width: 3 lanes up to 128 pixels, 4 from 129 to 208, 6 from 209 on.
    if (screenWidth <= 128)
    {
      laneCount = 3;
      laneStartX = screenWidth - laneWidth * 3 - (laneWidth >> 1);
    }
    else if (screenWidth > 128 && screenWidth < 209)
    {
      laneCount = 4;
      laneStartX = screenWidth / 2 + laneWidth;
    }
    else if (screenWidth > 200)
    {
      laneCount = 6;
      laneStartX = screenWidth / 2 + laneWidth;
    }
  }

  /**
   * Rereads the size, then repaint followed by serviceRepaints makes the paint finish before this
   * returns. Every blocking loop uses this call as its one drawn frame, throttled by
   * limitFrameRate.
   */
  void refreshSize()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    repaint();
    serviceRepaints();
    limitFrameRate();
  }

  @Override
  public void paint(Graphics g)
  {
    if (g != null)
      paintState(g);
  }

  /**
   * Dispatches on screenId; ids without a case draw nothing.
   */
  void paintState(Graphics g)
  {
    switch (screenId)
    {
      case -1:
        String loadingMessage = "Loading...";
        Font defaultFont = g.getFont();
        g.setColor(0xFF000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFFFF);
        // Centres the loading text horizontally by half its width in the default font.
        g.drawString(loadingMessage, (screenWidth / 2) - (defaultFont.stringWidth(loadingMessage) / 2), screenHeight / 2, 0);
        break;

      case 2:
        form.paint(g);
        break;

      case 3:
        paintSplashBackdrop(g);
        break;

      case 4:
        paintGame(g);
        break;

      case 6:
        paintSplash(g);
        break;

      case 7:
        paintSoundToggle(g);
        break;

      case 9:
        paintLoading(g);
        break;

      case 10:
        chart.paint(g);
        break;

      case 11:
        paintAnswerEntry(g);
        break;

      case 12:
        paintReward(g);
        break;

      case 13:
        paintEntryForm(g);
        break;

      case 14:
        paintStatus(g);
        break;

      case 100:
        paintSplashBackdrop(g);
        paintProgress(g, loadProgress);
        break;
    }
  }

  /**
   * Draws only on the first paint after showReward sets firstPaint; later paints of screen 12 draw
   * nothing more. The second frame is chosen by chart.best + 1.
   */
  public void paintReward(Graphics g)
  {
    if (firstPaint)
    {
      g.drawImage(gradientImage, 0, 0, 0);
      int gameImageX = (screenWidth >> 1) - (dataSheet.frameWidth(0) >> 1);
      int itemImageX = gameImageX + 30;
      int itemImageY = 92;
      dataSheet.drawFrame(g, gameImageX, 0, 0, false, false, 0);
      dataSheet.drawFrame(g, itemImageX, itemImageY, chart.best + 1, false, false, 0);
      firstPaint = false;
    }
  }

  void paintSplash(Graphics g)
  {
    if (isBlazeSplash)
      g.setColor(0xFF55C6E4);
    else
      g.setColor(0xFF000000);

    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(splashImage, splashX, splashY, 0);
    font = Font.getFont(0, 1, fontSize);
    g.setFont(font);
    font = Font.getFont(0, 0, fontSize);
    g.setFont(font);
  }

  /**
   * Loads one of two logos by the flag, centres it, shows it on screen 6 and, when wait is set,
   * blocks until a key or 3000 ms pass.
   */
  void showSplash(boolean wait, boolean blaze)
  {
    if (blaze)
      splashImage = loadImage("/ema_splash.png");
    else
      splashImage = loadImage("/MTV_logo.png");

    isBlazeSplash = !blaze;
    splashX = (screenWidth - splashImage.getWidth()) / 2;
    splashY = (screenHeight - splashImage.getHeight()) / 2;
    screenId = 6;
    refreshSize();
    if (wait)
      if (waitKeyOrTimeout(3000L) == 1)
        return;
  }

  /**
   * Used by screens 3 and 100: the logo on white and a black strip barHeight pixels tall along the
   * bottom edge, where paintProgress draws.
   */
  void paintSplashBackdrop(Graphics g)
  {
    if (splashImage != null)
    {
      g.setColor(0xFFFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(splashImage, splashX, splashY, 0);
    }
    g.setColor(0xFF000000);
    g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
  }

  /**
   * Loads the startup logo and shows it centred on screen 3 during the first loading steps.
   */
  void showBlazeLogo()
  {
    splashImage = loadImage("/blaze.png");

    splashX = (screenWidth - splashImage.getWidth()) / 2;
    splashY = (screenHeight - splashImage.getHeight()) / 2;
    screenId = 3;
    refreshSize();
  }

  /**
   * Marks the current choice by drawing the box behind the upper icon when mode is 1 and behind
   * the lower icon otherwise.
   */
  void paintSoundToggle(Graphics g)
  {
    g.setColor(0xFFFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (gameData.mode == 1)
      g.drawImage(soundBoxImage, soundBoxOnX, soundBoxOnY, 0);
    else
      g.drawImage(soundBoxImage, soundBoxOffX, soundBoxOffY, 0);

    g.drawImage(soundOnImage, soundOnX, soundOnY, 0);
    g.drawImage(soundOffImage, soundOffX, soundOffY, 0);
  }

  /**
   * Blocking sound choice shown at startup: any of the key bits 1, 2, 4 or 8 flips gameData.mode
   * between 0 and 1, and only bit 0x10 ends the loop. The three images are freed afterwards.
   */
  void runSoundToggle()
  {
    soundOnImage = loadImage("/sound_on.png");
    soundOffImage = loadImage("/sound_off.png");
    soundBoxImage = loadImage("/sound_box.png");

    // Centres an icon inside the box: a 40 pixel box with a 24 pixel icon leaves 8 pixels on each
    // side.
    int gap = (soundBoxImage.getWidth() - soundOnImage.getHeight()) / 2;

    soundBoxOnX = (screenWidth - soundBoxImage.getWidth()) / 2;
    soundBoxOnY = (screenHeight / 2) - soundBoxImage.getHeight();
    soundBoxOffX = (screenWidth - soundBoxImage.getWidth()) / 2;
    soundBoxOffY = (screenHeight / 2);

    soundOnY = ((screenHeight / 2) - soundOnImage.getHeight()) - gap;
    soundOnX = (screenWidth - soundBoxImage.getWidth()) / 2 + gap;
    soundOffY = (screenHeight / 2) + gap;
    soundOffX = (screenWidth - soundBoxImage.getWidth()) / 2 + gap;
    screenId = 7;

    int keys = 0;
    while ((keys & 0x10) == 0)
    {
      keys = pollNewKeys();
      if ((keys & 8) != 0 || (keys & 1) != 0 || (keys & 2) != 0 || (keys & 4) != 0)
      {
        if (gameData.mode == 0)
          gameData.mode = 1;
        else
          gameData.mode = 0;
      }
      refreshSize();
    }
    soundOnImage = null;
    soundOffImage = null;
    soundBoxImage = null;

    System.gc();
  }

  /**
   * Shows the welcome text with the version taken from the MIDlet-Version property, or a fixed
   * string when that property is missing. The only option has value -1, so any selection or back
   * ends the loop; back chooses form flag 8 instead of 64.
   */
  void runMainMenu(boolean back)
  {
    int r;
    String messageWelcome;

    while (true)
    {
      setScreen(2);
      form.setHeader(null);
      form.setFlags(back ? 8 : 64);
      messageWelcome = strings.strings[88];
      String version = midlet.getAppProperty("MIDlet-Version");

      if (version == null)
        version = "1.0.3";

      messageWelcome = messageWelcome + " " + version;
      messageWelcome = messageWelcome + "|" + strings.strings[89];
      form.setBody(messageWelcome, cellHeight);
      form.addOption("", -1);
      r = form.select(0, 2, 0);
      switch (r)
      {
        case -1:
          return;
      }
    }
  }

  /**
   * p is a percentage: the width is screenWidth * 100 * p / 10000, so a 176 pixel screen at p = 36
   * fills 633600 / 10000 = 63 pixels.
   */
  public void paintProgress(Graphics g, int p)
  {
    g.setColor(0xFF000000);
    g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
    int w = (screenWidth * 100 * p) / 10000;
    g.setColor(themeOneB);
    g.fillRect(0, screenHeight - barHeight, w, barHeight);
  }

  /**
   * Blocks the worker in 100 ms steps while the canvas is hidden, so loading steps wait while
   * another displayable is in front.
   */
  private void waitUntilShown()
  {
    while (!isShown())
    {
      pause(100);
    }
  }

  // Loads all resources, then runs the main menu loop
  public void run()
  {
    // Each loading step waits until the canvas is shown, adds 12 to the bar and repaints; seven
    // steps reach 84 before the bar jumps to 100 and is reset to 0.
    try
    {
      screenId = -1;
      refreshSize();
      showBlazeLogo();
      waitUntilShown();
      screenId = 100;
      refreshSize();
      ensureFonts();
      waitUntilShown();
      loadProgress = 12;
      refreshSize();
      System.gc();
      // Strings are loaded first because every later menu takes its text from strings.strings.
      strings = new StringTable();
      strings.load("/strings.bin", 0);
      waitUntilShown();
      loadProgress += 12;
      refreshSize();
      System.gc();
      gameData = new GameProgress(this);
      waitUntilShown();
      loadProgress += 12;
      refreshSize();
      System.gc();
      // QuestionBank receives gameData and strings, so both are created before it.
      board = new QuestionBank(screenWidth, linesPerScreen, gameData, strings, this);
      waitUntilShown();
      loadProgress += 12;
      refreshSize();
      System.gc();
      gameData.initItems();
      waitUntilShown();
      loadProgress += 12;
      refreshSize();
      loadSettings();
      waitUntilShown();
      loadProgress += 12;
      refreshSize();
      // The form is created before the first setScreen call, which calls form.reset.
      form = new Clock(this, strings);
      waitUntilShown();
      loadProgress += 12;
      refreshSize();
      board.loadCategories();
      waitUntilShown();
      loadProgress = 100;
      refreshSize();
      loadProgress = 0;
      timeUp = false;
      splashImage = null;
      System.gc();
      waitUntilShown();
      showSplash(true, false);
      waitUntilShown();
      runSoundToggle();
      splashImage = null;
      System.gc();
      waitUntilShown();
      showSplash(true, true);
      splashImage = null;
      System.gc();
      setScreen(2);
      // The sound player is made only after the startup choice, so gameData.mode decides whether
      // it starts enabled.
      initSoundAlert();
      soundAlert.play(0);
      int r, c = 0;
      for (;;)
      {
        // Runs once per menu pass; when it reports an idle timeout the sound restarts at level 0
        // and the next pass rearms the deadline.
        updateTimer();
        if (timeUp)
        {
          resetTimer = true;
          timeUp = false;
          soundAlert.setLevel(0);
          soundAlert.play(0);
        }

        setScreen(2);
        form.setHeader(strings.strings[2]);
        form.setFlags(4);
        // Option values 0, 1, 5, 3, 6, 7, 4 do not follow their order on screen; the switch
        // matches values, and c keeps the cursor on the last chosen row.
        form.addOption(strings.strings[6].toLowerCase(), 0);
        form.addOption(strings.strings[101].toLowerCase(), 1);
        form.addOption(strings.strings[24].toLowerCase(), 5);
        form.addOption(strings.strings[7].toLowerCase(), 3);
        form.addOption(strings.strings[12].toLowerCase(), 6);
        form.addOption(strings.strings[126].toLowerCase(), 7);
        form.addOption(strings.strings[10].toLowerCase(), 4);
        r = form.select(c, 2, 1);
        c = form.cursor;
        switch (r)
        {
          case 0:
            gameData.setItemCount(1);
            runInfoMenu();
            break;

          case 1:
            runRoundSelect();
            pickMode = -1;
            break;

          case 3:
            runHelpMenu();
            break;

          case 7:
            gameData.setItemCount(1);
            runToolsMenu();
            break;

          case 5:
            runSettingsMenu();
            break;

          case 6:
            // setScreen(5) loads the chart screen before measure and phase 0; the second
            // setScreen(5) inside runItemScreen then returns at once.
            setScreen(5);
            chart.measure();
            chart.phase = 0;
            runItemScreen();
            break;

          case 4:
            runOptionsMenu();
            break;

          // Back asks for confirmation; 0 shows the closing welcome screen and then exits the app.
          case -1:
            switch (confirmExit())
            {
              case 0:
                runMainMenu(false);
                midlet.exitApp();
                return;
            }
            break;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Creates a new player at level 0, enabled only when gameData.mode is 1.
   */
  void initSoundAlert()
  {
    soundAlert = AudioPlayer.create();
    soundAlert.setLevel(0);

    if (gameData.mode == 1)
      soundAlert.setEnabled(true);
    else
      soundAlert.setEnabled(false);
  }

  /**
   * Options menu: row 0 shows the welcome screen with the back flag, row 1 the version text, back
   * returns.
   */
  void runOptionsMenu()
  {
    int r;
    int c = 0;

    while (true)
    {
      setScreen(2);
      form.setHeader(null);
      form.addOption(strings.strings[97].toLowerCase(), 0);
      form.addOption(strings.strings[11].toLowerCase(), 1);
      r = form.select(c, 2, 0);
      c = form.cursor;
      switch (r)
      {
        case 0:
          runMainMenu(true);
          break;

        case 1:
          showVersion();
          break;

        case -1:
          return;
      }
    }
  }

  /**
   * Single-player extras. inGame is 1 while inside and reset to 0 on every exit. The second row
   * starts the quick level only when gameData.checkComplete is true; otherwise its value -999
   * matches no case, so choosing it just redraws the menu.
   */
  public void runToolsMenu()
  {
    int r;
    inGame = 1;
    pickMode = -1;
    setScreen(2);
    int c = 0;
    for (;;)
    {
      form.setHeader(strings.strings[126].toLowerCase());
      form.addOption(strings.strings[68].toLowerCase(), 6);

      if (gameData.checkComplete())
        form.addOption(strings.strings[67].toLowerCase(), 5);
      else
        form.addOption(strings.strings[127].toLowerCase(), -999);

      r = form.select(c, 2, 0);
      c = form.cursor;

      if (r == -1)
      {
        inGame = 0;
        return;
      }

      switch (r)
      {
        case 5:
          gameData.setItemCount(gameData.itemCount);
          roundMode = 6;
          // A result of 6 means the player quit from the pause menu, which also leaves this menu.
          r = runQuickLevel();
          if (r == 6)
          {
            inGame = 0;
            return;
          }
          break;

        case 6:
          gameData.setItemCount(gameData.itemCount);
          roundMode = 4;
          imageRound = false;
          r = runChallenge();
          if (r == 6)
          {
            inGame = 0;
            return;
          }
          break;
      }
    }
  }

  /**
   * Shows the chart screen and hands control to the chart's own loop.
   */
  void runItemScreen()
  {
    setScreen(5);
    chart.runLoop();
  }

  /**
   * Each pass syncs gameData.mode with the player's enabled flag and rebuilds the rows. Row 0
   * toggles sound on actions 2, 4, 16 and 32; row 3 cycles difficulty, action 2 backward (easy to
   * hard to normal) and the others forward (easy to normal to hard).
   */
  void runSettingsMenu()
  {
    int c = 0;
    if (gameData.mode == 1)
      strings.strings[8].toLowerCase();
    else
      strings.strings[9].toLowerCase();

    String level;
    if (difficulty == difficultyEasy)
      level = strings.strings[17].toLowerCase();
    else if (difficulty == difficultyNormal)
      level = strings.strings[18].toLowerCase();
    else
      level = strings.strings[19].toLowerCase();

    for (;;)
    {
      setScreen(2);
      if (soundAlert.enabled)
      {
        gameData.mode = 1;
        strings.strings[8].toLowerCase();
      }
      else
      {
        gameData.mode = 0;
        strings.strings[9].toLowerCase();
        soundAlert.setEnabled(false);
        soundAlert.stop();
      }

      String sound;
      if (gameData.mode == 0)
      {
        sound = strings.strings[9].toLowerCase();
        soundAlert.setEnabled(false);
        soundAlert.stop();
      }
      else
      {
        sound = strings.strings[8].toLowerCase();
        soundAlert.setEnabled(true);
      }

      form.setHeader(strings.strings[24].toLowerCase());
      form.addChoice(sound, 0, 6);
      form.addOption(strings.strings[25].toLowerCase(), 1);
      form.addLine(strings.strings[16].toLowerCase());
      form.addChoice(level, 3, 6);
      int r = form.select(c, 2, 0);
      // c keeps the cursor on the changed row after the menu is rebuilt.
      c = form.cursor;
      switch (r)
      {
        case -1:
          return;

        case 0:
          switch (form.lastAction)
          {
            case 2:
            case 4:
            case 16:
            case 32:
              if (gameData.mode == 0)
              {
                gameData.mode = 1;
                strings.strings[8].toLowerCase();
                soundAlert.setEnabled(true);
                soundAlert.setLevel(0);
                soundAlert.play(0);
              }
              else
              {
                gameData.mode = 0;
                strings.strings[9].toLowerCase();
                soundAlert.setEnabled(false);
                soundAlert.stop();
              }
              break;
          }
          break;

        case 1:
          runResetMenu();
          break;

        case 3:
          switch (form.lastAction)
          {
            case 2:
              if (difficulty == difficultyEasy)
              {
                level = strings.strings[19].toLowerCase();
                difficulty = difficultyHard;
              }
              else if (difficulty == difficultyNormal)
              {
                level = strings.strings[17].toLowerCase();
                difficulty = difficultyEasy;
              }
              else if (difficulty == difficultyHard)
              {
                level = strings.strings[18].toLowerCase();
                difficulty = difficultyNormal;
              }
              break;

            case 4:
            case 16:
            case 32:
              if (difficulty == difficultyEasy)
              {
                level = strings.strings[18].toLowerCase();
                difficulty = difficultyNormal;
              }
              else if (difficulty == difficultyNormal)
              {
                level = strings.strings[19].toLowerCase();
                difficulty = difficultyHard;
              }
              else if (difficulty == difficultyHard)
              {
                level = strings.strings[17].toLowerCase();
                difficulty = difficultyEasy;
              }
              break;
          }
          break;
      }
    }
  }

  /**
   * Confirmation screen: value 0 resets all progress through gameData.reset; value 1 or back
   * leaves everything unchanged.
   */
  void runResetMenu()
  {
    for (;;)
    {
      setScreen(2);
      form.setHeader(strings.strings[25].toLowerCase());
      form.addLine(strings.strings[80].toLowerCase());
      form.addOption(strings.strings[81].toLowerCase(), 0);
      form.addOption(strings.strings[82].toLowerCase(), 1);
      switch (form.select(0, 2, 0))
      {
        case -1:
        case 1:
          return;

        case 0:
          gameData.reset();
          return;
      }
    }
  }

  /**
   * Returns 0 when exit is confirmed and 1 for the other option or back.
   */
  public int confirmExit()
  {
    for (;;)
    {
      setScreen(2);
      form.setHeader(null);
      form.addLine(strings.strings[80].toLowerCase());
      form.addOption(strings.strings[81].toLowerCase(), 0);
      form.addOption(strings.strings[82].toLowerCase(), 1);
      switch (form.select(0, 2, 0))
      {
        case -1:
        case 1:
          return 1;

        case 0:
          return 0;
      }
    }
  }

  /**
   * Help menu: row 0 opens the score menu, row 1 the status text.
   */
  void runHelpMenu()
  {
    int r;
    int c = 0;

    for (;;)
    {
      setScreen(2);
      form.setHeader(strings.strings[13].toLowerCase());
      form.addOption(strings.strings[14].toLowerCase(), 0);
      form.addOption(strings.strings[15].toLowerCase(), 1);
      r = form.select(c, 2, 0);
      c = form.cursor;
      switch (r)
      {
        case 0:
          runLoginMenu();
          break;

        case 1:
          showAbout();
          break;

        case -1:
          return;
      }
    }
  }

  /**
   * Row 0 shows the wait text on screen 14 and fetches the score table; when fetchScores returns
   * false its statusText is shown until confirmed. A SecurityException from the network call shows
   * its own message. Row 1 starts the submit flow.
   */
  public void runLoginMenu()
  {
    int c = 0;
    for (;;)
    {
      setScreen(2);
      form.setHeader(strings.strings[14].toLowerCase());
      form.addOption(strings.strings[155].toLowerCase(), 0);
      form.addOption(strings.strings[134].toLowerCase(), 1);
      int r = form.select(c, 2, 0);
      c = form.cursor;
      switch (r)
      {
        case -1:
          return;

        case 0:
          statusText = strings.strings[153];
          board.layoutText(statusText, font, 0);
          screenId = 14;
          refreshSize();
          try
          {
            if (!fetchScores())
              showStatus(true);
          }
          catch (SecurityException e)
          {
            statusText = strings.strings[156];
            showStatus(true);
          }
          break;

        case 1:
          submitScore();
          break;
      }
    }
  }

  /**
   * Shows the text built by gameData.buildStatus until back.
   */
  void showAbout()
  {
    for (;;)
    {
      setScreen(2);
      form.setHeader(null);
      form.setFlags(8);
      form.setBody(gameData.buildStatus(), cellHeight);
      form.addOption("", -1);
      switch (form.select(0, 2, 0))
      {
        case -1:
          return;
      }
    }
  }

  /**
   * Passes through the loading screen before showing the version text.
   */
  void showVersion()
  {
    showLoading();

    for (;;)
    {
      setScreen(2);
      form.setHeader(null);
      form.setFlags(8);
      form.setBody(strings.strings[84], cellHeight);
      form.addOption("", -1);
      switch (form.select(0, 2, 0))
      {
        case -1:
          return;
      }
    }
  }

  /**
   * Sets up a multiplayer game: type 0 or 1, 2 to 8 players and, for type 1 only, a limit of 5 to
   * 80 rounds in steps of 5. Row 3 starts it.
   */
  public void runRoundSelect()
  {
    int playerCount = 2;
    int roundLimit = 5;
    int gameType = 0;
    String[] modes = new String[2];
    for (int c = 0; c < 2; c++)
      modes[c] = new String();
    modes[0] = "<" + strings.strings[102].toLowerCase() + ">";
    modes[1] = "<" + strings.strings[103].toLowerCase() + ">";
    int r = 0;
    for (;;)
    {
      setScreen(2);
      form.setHeader(strings.strings[101].toLowerCase());
      form.addChoice(modes[gameType], 0, 6);
      form.addChoice(strings.strings[104].toLowerCase() + "<" + playerCount + ">", 1, 6);
      if (gameType == 1)
        form.addChoice(strings.strings[51].toLowerCase() + ": <" + roundLimit + ">", 2, 6);
      else
        form.addLine("");
      form.addOption(strings.strings[36].toLowerCase(), 3);
      r = form.select(r, 2, 0);
      switch (r)
      {
        case -1:
          return;

        case 0:
          switch (form.lastAction)
          {
            case 2:
              gameType--;
              // Adding 2 before the modulo keeps the result non-negative: 0 - 1 + 2 = 1, and 1 % 2
              // = 1.
              gameType = (gameType + 2) % 2;
              break;

            case 4:
            case 16:
            case 32:
              gameType++;
              gameType %= 2;
              break;
          }
          break;

        case 1:
          switch (form.lastAction)
          {
            case 2:
              // Wraps 2 down to 8: 2 - 1 = 1, 1 % 9 = 1, which is below 2.
              playerCount--;
              playerCount %= 9;
              if (playerCount < 2)
                playerCount = 8;
              break;

            case 4:
            case 16:
            case 32:
              // Wraps 8 up to 2: 9 % 9 = 0, which is below 2.
              playerCount++;
              playerCount %= 9;
              if (playerCount < 2)
                playerCount = 2;
              break;
          }
          break;

        case 2:
          switch (form.lastAction)
          {
            case 2:
              // Wraps 5 down to 80; going up, 80 + 5 = 85 and 85 % 81 = 4 wraps back to 5.
              roundLimit -= 5;
              roundLimit %= 81;
              if (roundLimit < 5)
                roundLimit = 80;
              break;

            case 4:
            case 16:
            case 32:
              roundLimit += 5;
              roundLimit %= 81;
              if (roundLimit < 5)
                roundLimit = 5;
              break;
          }
          break;

        case 3:
          inGame = 0;
          pickMode = gameType;
          // Type 0 always allows 80 rounds and ends earlier only when players are knocked out.
          if (gameType != 1)
            roundLimit = 80;
          gameData.setItemCount(playerCount);
          if (runMultiplayer(roundLimit) == 6)
            return;
          break;
      }
    }
  }

  // Shows whose turn it is (and the ranking in timed mode), then waits for a key
  int showTurnInfo(int round, int total, boolean custom, String text)
  {
    // Type 0 lists the player's number, level and the players left; type 1 uses the given text
    // when custom is set and, after the first round, adds the ranking.
    String message = "";
    setScreen(2);
    switch (pickMode)
    {
      case 0:
      {
        form.setHeader(null);
        form.setFlags(32);
        message = message + strings.strings[105].toLowerCase() + " " + (gameData.slotCount + 1) + " "
                  + strings.strings[106] + "|";
        if (gameData.items[gameData.slotCount].level == 1)
          message = message + gameData.items[gameData.slotCount].level + " " + strings.strings[107] + "|";
        else
          message = message + gameData.items[gameData.slotCount].level + " " + strings.strings[108] + "|";
        message = message + gameData.itemCount + " " + strings.strings[116] + "|";
        break;
      }

      case 1:
      {
        form.setHeader(null);
        form.setFlags(32);
        if (!custom)
          message = message + strings.strings[105] + " " + (gameData.slotCount + 1) + " " + strings.strings[106] + "|";
        else
          message = message + text;
        if (!firstRound)
        {
          String[] lines = new String[4];
          int[] order = new int[gameData.total];
          int[] ranks = new int[gameData.total];
          gameData.rankItems(gameData.total, order, ranks);
          message = message + strings.strings[5] + ":|";
          for (int c = 0; c < gameData.total && c < 4; c++)
          {
            lines[c] = (ranks[c] + 1) + ". " + strings.strings[105] + " " + (order[c] + 1);
          }
          for (int c = 0; c + 4 < gameData.total; c++)
          {
            lines[c] = lines[c] + " " + (ranks[c + 4] + 1) + "." + strings.strings[105] + " " + (order[c + 4] + 1);
          }
          for (int c = 0; c < 4; c++)
          {
            if (c < gameData.total)
              message = message + lines[c] + "|";
          }
        }
        break;
      }
    }
    // The text is laid out on the question screen so handleScroll can scroll it; the loop repaints
    // screen 4 until 16 (go on) or 6 (quit) comes back.
    setScreen(3);
    board.layoutText(message + strings.strings[50], font, 0);
    hudDirty = 1;
    while (true)
    {
      pause(1);
      int r = handleScroll();
      if (r == 16)
        return 1;
      if (r == 6)
        return 6;
      screenId = 4;
      refreshSize();
    }
  }

  // 1: keep playing, 2: a winner is known, -1: no winner
  int checkRoundEnd(int round, int total)
  {
    // Type 0 goes on while more than one player is active and rounds remain; then the first player
    // with a level above 0 wins, or -1 when none is left. Type 1 ends when round reaches total and
    // asks findWinner. Any other pickMode returns 1.
    switch (pickMode)
    {
      case 0:
        if (gameData.itemCount > 1 && round < total)
          break;
        for (int c = 0; c < gameData.total; c++)
        {
          if (gameData.items[c].level > 0)
          {
            chosenIndex = c;
            return 2;
          }
        }
        return -1;

      case 1:
        if (round >= total)
        {
          findWinner();
          if (chosenIndex == -1)
            return -1;
          return 2;
        }
        break;
    }
    return 1;
  }

  // Picks the player with most correct answers, then most points; -1 on a tie
  void findWinner()
  {
    // One pass keeps the best score, with hits as the tie-breaker. tie is raised when a later
    // player matches both and cleared by any later strictly better one. Example: (3, 10), (3, 10),
    // (4, 2) gives player 2; if every player has (0, 0) the tie is raised at player 0, giving -1.
    int winner = 0;
    int bestCorrect = 0;
    int bestHits = 0;
    int tie = 0;
    for (int c = 0; c < gameData.total; c++)
    {
      if (gameData.items[c].score > bestCorrect)
      {
        bestCorrect = gameData.items[c].score;
        bestHits = gameData.items[c].hits;
        winner = c;
        tie = 0;
      }
      else if (gameData.items[c].score == bestCorrect)
      {
        if (gameData.items[c].hits > bestHits)
        {
          bestCorrect = gameData.items[c].score;
          bestHits = gameData.items[c].hits;
          winner = c;
          tie = 0;
        }
        else if (gameData.items[c].hits == bestHits)
        {
          tie = 1;
        }
      }
    }
    if (tie == 1)
      winner = -1;
    chosenIndex = winner;
  }

  /**
   * Result 2 (wrong) or 4 (timeout) costs a type 0 player one level and deactivates them at 0,
   * lowering itemCount. In type 1 those results add 15000 to timeLeft, while any other result adds
   * stampMs minus the current time. Single player is unchanged.
   */
  void applyPenalty(int result)
  {
    switch (pickMode)
    {
      case 0:
        if (result != 2 && result != 4)
          break;
        gameData.items[gameData.slotCount].level--;
        if (gameData.items[gameData.slotCount].level <= 0)
        {
          gameData.items[gameData.slotCount].active = false;
          gameData.itemCount--;
        }
        break;

      case 1:
        if (result != 2 && result != 4)
        {
          gameData.items[gameData.slotCount].timeLeft += stampMs - System.currentTimeMillis();
          break;
        }
        gameData.items[gameData.slotCount].timeLeft += 15000;
        break;
    }
  }

  /**
   * Picks total text questions into cellOrder and a slot order, then per round loads one question
   * and gives it in turn to every active player. The turn screen of the very first turn is skipped
   * because showTurnInfo already ran before the loop. Returns 6 on quit, otherwise 8 after the
   * result screen.
   */
  int runMultiplayer(int total)
  {
    resetScores();
    board.pickIndices(total, board.textQuestionCount, cellOrder, false);
    board.pickIndices(4, 4, slotCells, false);
    firstRound = true;
    int shown = 0;
    board.state.mode = -1;
    showLoading();
    if (showTurnInfo(0, total, false, "") == 6)
      return 6;
    int round;
    int state;
    for (round = 0; (state = checkRoundEnd(round, total)) == 1; round++)
    {
      board.loadQuestion(cellOrder[round], 0);
      gameData.slotCount = 0;
      while (gameData.slotCount < gameData.total)
      {
        if (gameData.items[gameData.slotCount].active)
        {
          if (shown == 1)
          {
            int r = showTurnInfo(round, total, false, "");
            if (r == -1)
            {
              form.inGameMenu = true;
              if (runPauseMenu() == 6)
                return 6;
              form.inGameMenu = false;
            }
            if (r == 6)
              return 6;
            showLoading();
          }
          else
          {
            shown = 1;
          }
          if (playQuestion(0) == 6)
            return 6;
        }
        gameData.slotCount++;
      }
      firstRound = false;
    }
    showMultiplayerResult(state, round, total);
    return 8;
  }

  /**
   * Type 0 shows the winner with their score out of total, or a no-winner text with the rounds
   * played; type 1 reuses showTurnInfo with custom text, which also lists the ranking.
   */
  void showMultiplayerResult(int state, int rounds, int total)
  {
    setScreen(2);
    switch (pickMode)
    {
      case 0:
      {
        form.setHeader(null);
        String message = strings.strings[102] + "|";
        if (state == 2 && chosenIndex != -1)
        {
          message = message + strings.strings[112] + "|" + strings.strings[105] + " " + (chosenIndex + 1) + " "
                    + strings.strings[113] + " ";
          if (gameData.total - 1 == 1)
            message = message + (gameData.total - 1) + " " + strings.strings[105] + "|";
          else
            message = message + (gameData.total - 1) + " " + strings.strings[105] + "|";
          if (gameData.items[chosenIndex].score != 0)
            message = message + strings.strings[111] + " " + gameData.items[chosenIndex].score + "/" + total;
        }
        else
        {
          message = message + strings.strings[117] + "|";
          message = message + strings.strings[118] + "|";
          message = message + rounds + " " + strings.strings[52];
        }
        form.setFlags(32);
        form.setBody(message, cellWidth);
        form.addOption("", -1);
        form.select(0, 2, 0);
        pause(1000);
        return;
      }

      case 1:
      {
        if (state == 2 && chosenIndex != -1)
        {
          showTurnInfo(0, 0, true,
                       strings.strings[105] + " " + (chosenIndex + 1) + " " + strings.strings[115] + "|"
                       + strings.strings[111] + " " + gameData.items[chosenIndex].score + "/" + total + "|");
          break;
        }
        showTurnInfo(0, 0, true,
                     strings.strings[117] + " " + strings.strings[118] + " " + total + " "
                     + strings.strings[52] + "|");
        break;
      }
    }
  }

  /**
   * Single-player level menu behind the intro screen: value 4 runs freestyle as roundMode 5,
   * values 0 to 3 run runLevel with that value as roundMode. inGame is 1 inside and reset on every
   * exit.
   */
  public void runInfoMenu()
  {
    inGame = 1;
    pickMode = -1;
    setScreen(2);
    if (showIntro() == -1)
      return;
    for (;;)
    {
      form.setHeader(strings.strings[6]);
      form.addOption(strings.strings[66].toLowerCase(), 4);
      form.addOption(strings.strings[62].toLowerCase(), 0);
      form.addOption(strings.strings[63].toLowerCase(), 1);
      form.addOption(strings.strings[64].toLowerCase(), 2);
      form.addOption(strings.strings[65].toLowerCase(), 3);
      int r = form.select(0, 2, 0);
      if (r == -1)
      {
        inGame = 0;
        return;
      }
      if (r == 4)
      {
        gameData.setItemCount(gameData.itemCount);
        roundMode = 5;
        imageRound = true;
        if (runFreestyle() == 6)
        {
          inGame = 0;
          return;
        }
        continue;
      }
      gameData.setItemCount(gameData.itemCount);
      roundMode = r;
      imageRound = true;
      if (runLevel(r) == 6)
      {
        inGame = 0;
        return;
      }
    }
  }

  /**
   * Places the three bonus buttons after the speed text. w is the frame-0 height, or on screens up
   * to 128 the measured width of the text "x22"; each further button starts after the previous
   * button's frame width, pulled 2 pixels left on narrow screens.
   */
  void layoutTiles()
  {
    buttonX = null;
    buttonFrameHeight = spriteSheet.frameHeight(2);
    buttonX = new int[3];
    int w = spriteSheet.frameHeight(0);
    if (screenWidth <= 128)
    {
      w = measureGlyphs(stringToGlyphs("x22", 1), 1);
    }

    if (screenWidth <= 128)
      buttonX[0] = boardX + w;
    else
      buttonX[0] = boardX + w + 5;

    buttonX[1] = spriteSheet.frameWidth(3) + buttonX[0];
    buttonX[2] = spriteSheet.frameWidth(4) + buttonX[1];

    if (screenWidth <= 128)
    {
      buttonX[1] -= 2;
      buttonX[2] -= 2;
    }

    // Frame 11 gives the row height of answer options in paintGame; iconRowStep is a quarter of
    // it.
    iconFrameHeight = spriteSheet.frameHeight(11);
    iconFrameWidth = spriteSheet.frameWidth(11);
    iconRowStep = iconFrameHeight / 4;
  }

  /**
   * Paints up to three clip regions per frame and clears the flag of each region it paints.
   * tileMap.paint inside each clip restores the background first, so new content is not drawn over
   * old.
   */
  void paintGame(Graphics g)
  {
    if (boardDirty == 1)
    {
      g.setClip(rowViewX, rowViewY, rowViewW, rowViewH);
      tileMap.paint(g, layerX, layerY);
      // Forced true, so the backdrop is redrawn every time this region is.
      needsBackdropPaint = true;

      if (needsBackdropPaint)
      {
        paintBackdrop(g);
      }

      // Type 0 shows one level slot per button position: frame 27 while the current player's level
      // exceeds the slot index, frame 28 otherwise.
      if (pickMode == 0)
      {
        int yS = spriteSheet.frameHeight(0) / 2 - spriteSheet.frameHeight(27) / 2;
        for (int c = 0; c < 3; c++)
        {
          if (gameData.items[gameData.slotCount].level > c)
            spriteSheet.drawFrame(g, buttonX[c], yS, 27, false,
                                  false, Graphics.TOP | Graphics.LEFT);
          else
            spriteSheet.drawFrame(g, buttonX[c], yS, 28, false,
                                  false, Graphics.TOP | Graphics.LEFT);
        }
      }
      else if (pickMode != 1 && board.state.mode != 4)
      {
        // Single player outside mode 4: bonus c is unlocked when bit fl[c] of this mode's stats.x
        // is set. An unlocked button uses f2s when the selection sits on it (selectedCell -
        // activeOptions == c) and f1s otherwise; a locked one uses f3s.
        int y = 2;
        int[] fl = { 1, 2, 4 };
        int[] f1s = { 2, 3, 4 };
        int[] f2s = { 8, 9, 10 };
        int[] f3s = { 5, 6, 7 };
        for (int c = 0; c < 3; c++)
        {
          if ((gameData.stats[roundMode].x & fl[c]) == fl[c])
          {
            if (selectedCell >= board.activeOptions)
            {
              if (c == selectedCell - board.activeOptions)
                spriteSheet.drawFrame(g, buttonX[c], y, f2s[c], false,
                                      false,
                                      Graphics.TOP | Graphics.LEFT);
              else
                spriteSheet.drawFrame(g, buttonX[c], y, f1s[c], false,
                                      false,
                                      Graphics.TOP | Graphics.LEFT);
            }
            else
              spriteSheet.drawFrame(g, buttonX[c], y, f1s[c], false,
                                    false,
                                    Graphics.TOP | Graphics.LEFT);
          }
          else
            spriteSheet.drawFrame(g, buttonX[c], y, f3s[c], false,
                                  false,
                                  Graphics.TOP | Graphics.LEFT);
        }
      }

      // The clip is saved so it can be restored after the board frame is drawn in its own narrower
      // clip.
      int save = g.getClipX();
      int saveY = g.getClipY();
      int saveH = g.getClipHeight();
      int saveW = g.getClipWidth();
      boolean doRestore = false;
      if (inGame > 0)
      {
        if (board.state.mode == 4)
        {
          doRestore = true;
          g.setClip(boardX, boardY, spriteSheet.frameWidth(0), spriteSheet.frameHeight(0));
          tileMap.paint(g, layerX, layerY);
          spriteSheet.drawFrame(g, boardX, boardY, animFrame, false, false,
                                Graphics.TOP | Graphics.LEFT);
        }
        else if (!breakTurn)
        {
          // Speed factor of the current player; screens up to 160 high draw it at 0, -3 instead of
          // 3, 3.
          if (screenHeight <= 160)
            drawText(g, 0, -3, "x" + gameData.items[gameData.slotCount].speed, backColor, cellWidth, null, 0, 1, false);
          else
            drawText(g, 3, 3, "x" + gameData.items[gameData.slotCount].speed, backColor, cellWidth, null, 0, 1, false);
        }
        else
        {
          spriteSheet.drawFrame(g, boardX, boardY, animFrame, false, false, Graphics.TOP | Graphics.LEFT);
        }
      }
      else
      {
        doRestore = true;
        g.setClip(boardX, boardY, spriteSheet.frameWidth(0), spriteSheet.frameHeight(0));
        tileMap.paint(g, layerX, layerY);
        spriteSheet.drawFrame(g, boardX, boardY, animFrame, false, false,
                              Graphics.TOP | Graphics.LEFT);
      }
      if (doRestore)
        g.setClip(save, saveY, saveW, saveH);

      boardDirty = 0;
    }
    if (hudDirty == 1)
    {
      g.setClip(boardViewX, boardViewY, boardViewW, boardViewH);
      tileMap.paint(g, layerX, layerY);
      int save1 = contentTop;
      int save2 = contentLeft;
      // Wider screens indent text and options by 10 pixels.
      if (screenWidth > 176)
      {
        save2 += 10;
        save1 += 10;
      }

      switch (inputMode)
      {
        case 0:
        {
          // Picture questions load their image once per question, since titleImage is cleared in
          // playQuestion, and centre it horizontally.
          if (board.state.mode == 1 ||
              board.state.mode == 2)
          {
            if (titleImage == null)
              titleImage = loadImage("/" + board.state.title);

            int imgX = (screenWidth >> 1) - (titleImage.getWidth() >> 1);
            int imgY = contentTop + 2;
            g.drawImage(titleImage, imgX, imgY, 0);
            if (board.state.mode == 2)
            {
              g.setColor(0xFF000000);
              int w = titleImage.getWidth() - 10;
              // Each covered cell is a bar dotH tall across the picture, at least 1 pixel; a 128
              // pixel picture gives dotH 2 and 57 bars over 114 pixels.
              int dotH = titleImage.getHeight() / 64;
              if (dotH < 1)
                dotH = 1;
              int yO = contentTop + 5;
              for (int c = 0; c < cellCount; c++)
              {
                int y2 = yO + c * dotH;
                int x2 = imgX;
                if (cellLit[c])
                  g.fillRect(x2 + 5, y2, w, dotH);
              }
            }
          }
          int max = board.wrappedLines.size();
          int yO;
          if (board.state.mode == 2 ||
              board.state.mode == 1)
          {
            // Picture questions anchor their text at the bottom: contentBottom 160, 3 lines and
            // height 12 give yO = 160 - 36 + 12 = 136.
            yO = contentBottom -
                 max * smallFontHeight +
                 smallFontHeight;
            // At most linesPerScreen - 1 lines are drawn, from board.lineIndex, which the key
            // handlers keep in range.
            for (int c = 0; c < linesPerScreen - 1 && c < max; c++)
            {
              drawText(g, 0, yO + smallFontHeight * c,
                       (String) board.wrappedLines.elementAt(board.lineIndex + c),
                       backColor, 8 | cellWidth, null, 0,
                       0, false);
            }
          }
          else
          {
            for (int c = 0; c < linesPerScreen - 1 && c < max; c++)
            {
              drawText(g, save2 + 2, save1 + smallFontHeight * c,
                       (String) board.wrappedLines.elementAt(board.lineIndex + c),
                       0xFFFF8ED4, cellWidth, null, 0,
                       0, false);
            }
          }
        }
        break;

        case 1:
        {
          // Options are drawn from last to first and only while active; v adds 3 pixels between
          // rows unless the screen is under 160 high.
          int max = board.activeOptions;
          for (int c = max - 1; c >= 0; c--)
          {
            if (board.state.optionActive[c] != 0)
            {
              int v = 3;
              if (screenHeight < 160)
              {
                v = 0;
              }

              if (variant == 0)
              {
                // Normal questions: the selected row uses frames 11 to 14 by row, the other rows
                // 15 to 18 (row 0 keeps 15). A revealed option also shows its second text,
                // options[slot + 4], under the first.
                int spriteData = 15;
                if (selectedCell == c)
                {
                  if (c == 0)
                    spriteData = 11;
                  else if (c == 1)
                    spriteData = 12;
                  else if (c == 2)
                    spriteData = 13;
                  else if (c == 3)
                    spriteData = 14;
                }
                else if (c == 1)
                  spriteData = 16;
                else if (c == 2)
                  spriteData = 17;
                else if (c == 3)
                  spriteData = 18;

                if (board.state.optionRevealed[slotCells[c]])
                {
                  drawText(g, save2 + iconInset, save1 + c * iconFrameHeight + c * v, board.state.options[slotCells[c]],
                           0xFFFF8ED4, borderWidth, spriteSheet, spriteData, 0, false);
                  drawText(g, save2 + iconInset + spriteSheet.frameWidth(spriteData), save1 + c * iconFrameHeight
                           + smallFontHeight - smallFontHeight / 3 + c * v, board.state.options[slotCells[c] + 4],
                           0xFFFF8ED4, borderWidth, null, -1, 0, false);
                }
                else
                {
                  drawText(g, save2 + iconInset, save1 + c * iconFrameHeight + c * v, board.state.options[slotCells[c]],
                           0xFFFF8ED4, borderWidth, spriteSheet, spriteData, 0, false);
                }
              }
              else
              {
                // Bonus questions: row 0 uses frame 11 when selected and 15 otherwise, row 1
                // frames 12 and 16; later rows keep 11.
                int spriteData = 11;
                if (selectedCell == c)
                {
                  if (c == 1)
                    spriteData = 12;
                }
                else if (c == 0)
                  spriteData = 15;
                else if (c == 1)
                  spriteData = 16;

                drawText(g, save2 + iconInset, save1 + c * iconFrameHeight + c * v, board.state.options[slotCells[c]],
                         0xFFFF8ED4, borderWidth, spriteSheet, spriteData, 0, false);
              }
            }
          }
        }
        break;
      }
      hudDirty = 0;
    }
    if (statusDirty == 1)
    {
      g.setClip(statusViewX, statusViewY, statusViewW, statusViewH);
      tileMap.paint(g, layerX, layerY);
      if (inGame > 0)
      {
        // The current player's points are drawn at hintX, hintY.
        drawText(g, hintX, hintY, "" + gameData.items[gameData.slotCount].hits, backColor, cellWidth, null, 0, 2, false);
      }
      int markerW = spriteSheet.frameWidth(27);
      // Spacing spreads ten markers over the content width, capped at 5 on screens wider than 209,
      // at 2 otherwise, and 0 up to 128. Width 160, left 16 and 12 pixel markers give (160 - 16 -
      // 120) / 10 = 2.
      int ds = (contentWidth - contentLeft - markerW * 10) / 10;
      if (screenWidth > 209)
      {
        if (ds > 5)
          ds = 5;
      }
      else
      {
        if (ds > 2)
          ds = 2;
      }
      if (screenWidth <= 128)
        ds = 0;
      int xOut = 0;
      // Frame 27 for each marker left, frame 28 for the spent ones, always ten in total.
      for (int c = 0; c < hintsLeft; c++)
      {
        spriteSheet.drawFrame(g, markerX + xOut, markerY, 27, false, false, Graphics.TOP | Graphics.LEFT);
        xOut += markerW + ds;
      }
      for (int c = hintsLeft; c < 10; c++)
      {
        spriteSheet.drawFrame(g, markerX + xOut, markerY, 28, false, false, Graphics.TOP | Graphics.LEFT);
        xOut += markerW + ds;
      }
      switch (inputMode)
      {
        case 0:
        {
          // The footer line moves up 2 pixels when rowHeight has bit 4 and 1 more when it has bit
          // 0x20; the second text is drawn with 0x10 added to the flags.
          int y = screenHeight - bigFontHeight - 1;
          if ((rowHeight & 4) != 0)
            y -= 2;
          if ((rowHeight & 0x20) != 0)
            y--;
          String skip = strings.strings[73].toLowerCase();
          String press = strings.strings[26].toLowerCase();
          int yofs = 0;
          drawText(g, 0, y + yofs, press, 0,
                   rowHeight, null, 0, 1, false);
          drawText(g, 0, y + yofs, skip, 0,
                   0x10 | rowHeight, null, 0, 1, false);
        }
        break;

        case 1:
        {
          int y = screenHeight - bigFontHeight - 1;
          if ((rowHeight & 4) != 0)
            y -= 2;
          if ((rowHeight & 0x20) != 0)
            y--;
          String skip = strings.strings[73].toLowerCase();
          String press = strings.strings[124].toLowerCase();
          int yofs = 0;
          drawText(g, 0, y + yofs, press, 0,
                   rowHeight, null, 0, 1, false);

          drawText(g, 0, y + yofs, skip, 0,
                   0x10 | rowHeight, null, 0, 1, false);
        }
        break;
      }
      statusDirty = 0;
    }
  }

  // Shows the level summary for at least two seconds while loading
  void prepareMenu()
  {
    // Shows the difficulty and level name while the level loads.
    setScreen(2);

    form.setHeader(null);
    form.setFlags(1);
    String ss = "";
    if (roundMode != 6)
    {
      form.addLine(strings.strings[16].toLowerCase());
      if (difficulty == difficultyEasy)
        ss = ss + strings.strings[17].toLowerCase();
      else if (difficulty == difficultyNormal)
        ss = ss + strings.strings[18].toLowerCase();
      else if (difficulty == difficultyHard)
        ss = ss + strings.strings[19].toLowerCase();
      form.addLine(ss);
    }
    if (roundMode == 0)
    {
      form.addLine(strings.strings[62].toLowerCase());
    }
    else if (roundMode == 1)
    {
      form.addLine(strings.strings[63].toLowerCase());
    }
    else if (roundMode == 2)
    {
      form.addLine(strings.strings[64].toLowerCase());
    }
    else if (roundMode == 3)
    {
      form.addLine(strings.strings[65].toLowerCase());
    }
    else if (roundMode == 5)
    {
      form.addLine(strings.strings[66].toLowerCase());
    }

    form.addLine(strings.strings[1].toLowerCase());
    form.repaintLayout = 1;
    form.readyForInput = true;
    long stamp = System.currentTimeMillis();
    form.select(0, 1, 0);
    long stamp2 = System.currentTimeMillis();
    // Keeps the summary on screen for at least 2000 ms: if select returned after 300 ms, the
    // thread sleeps another 1700.
    if (stamp2 - stamp < 2000L)
      pause((int) (2000L - (stamp2 - stamp)));
  }

  /**
   * Runs one basic level: shuffles questions, picture and bonus pools and the slot order, then
   * asks the questions and ends with one bonus question and the summary. Returns 6 when the player
   * quits, 8 otherwise.
   */
  public int runLevel(int mode)
  {
    titleImage = null;
    this.roundMode = mode;
    System.gc();
    prepareMenu();
    int bonusRounds = 1;
    roundLength = 25;
    resetScores();
    // A fifth of the picture questions forms the pool for bonusOrder, which is filled only in
    // hiRes mode.
    int bonusRange = board.imageQuestionCount / 5;
    int count = board.catBoundSpan(mode);
    int offset = board.catBoundBefore(mode);
    int bonusItems = board.tfCatBoundSpan(mode);
    board.pickIndices(roundLength, count, cellOrder, false);
    if (FontCanvas.hiResMode == 1)
      board.pickIndices(bonusRounds, bonusRange, bonusOrder, true);
    board.pickIndices(1, bonusItems, slotItems, false);
    board.pickIndices(4, 4, slotCells, false);
    board.buildLabels(cellOrder, roundLength);
    breakCount = 0;
    int step = 0;
    breakTurn = false;
    slotIndex = 0;
    int bonusIndex = 0;
    // roundLength - 1 = 24 regular questions, then one bonus question after the loop. step is
    // never reset here, so steps 6 to 10 form the picture block and 5, 11, 17 and 23 are wager
    // turns.
    for (int c = 0; c < roundLength - 1; c++)
    {
      roundIndex = c;
      // Picture block: on hiRes screens with imageRound, step 6 loads a covered picture (type 2)
      // with every cell covered, and later steps load type 1; hintUntilMs gives each 2000 ms
      // before the text repaint. Without hiRes a normal question is asked.
      if (step > 5 && step < 11)
      {
        if (FontCanvas.hiResMode == 1)
        {
          if (imageRound)
          {
            if (step == 6)
            {
              resetCells = true;
              board.loadQuestion(bonusOrder[bonusIndex], 2);
              hintUntilMs = System.currentTimeMillis() + 2000L;
              for (int cell = 0; cell < cellCount; cell++)
                cellLit[cell] = true;
              bonusIndex++;
            }
            else
            {
              board.loadQuestion(bonusOrder[bonusIndex], 1);
              hintUntilMs = System.currentTimeMillis() + 2000L;
              bonusIndex++;
            }
          }
        }
        else
        {
          board.loadQuestion(cellOrder[c] + offset, 0);
          bonusIndex++;
        }
        if (playQuestion(0) == 6)
          return 6;
        step++;
      }
      else
      {
        titleImage = null;
        if (step == 5 || step == 11 || step == 17 || step == 23)
          breakTurn = true;
        // A wager turn asks for the stake first; breakCount moves to the next label only after the
        // question.
        if (breakTurn)
          startBreak();
        board.loadQuestion(cellOrder[c] + offset, 0);
        if (playQuestion(0) == 6)
          return 6;
        if (breakTurn)
        {
          breakTurn = false;
          breakCount++;
        }
        step++;
      }
    }
    showBonusIntro();
    // slotCells is refilled by fillSequence before the bonus question, which runs as variant 1
    // through playQuestion(1).
    board.fillSequence(4, 4, slotCells);
    board.loadQuestion(slotItems[slotIndex] + board.tfCatBoundBefore(mode), 3);
    if (playQuestion(1) == 6)
      return 6;
    finishLevel(roundLength);
    // Puts the form's top margin back to the content box after the level.
    form.topMargin = contentTop;
    return 8;
  }

  /**
   * Clears the result counts, then asks roundLength - 1 = 9 questions of type 4 from the
   * picture-text pool. Picks reach chart through selectItem, and showQuickResult reports the text
   * for chart.best.
   */
  public int runQuickLevel()
  {
    for (int c = 0; c < chart.resultCounts.length; c++)
      chart.resultCounts[c] = 0;
    roundMode = 6;
    System.gc();
    prepareMenu();
    roundLength = 10;
    gameData.slotCount = 0;
    phase = 0;
    hudDirty = 1;
    statusDirty = 1;
    boardDirty = 1;
    board.pickIndices(board.pictureTextQuestionCount, board.pictureTextQuestionCount, cellOrder, false);
    board.fillSequence(4, 4, slotCells);
    for (int c = 0; c < roundLength - 1; c++)
    {
      roundIndex = c;
      board.loadQuestion(cellOrder[c], 4);
      if (playQuestion(4) == 6)
        return 6;
    }
    showQuickResult();
    form.topMargin = contentTop;
    return 8;
  }

  /**
   * Twenty questions from category 4 with no wager turns and no picture block, then the normal
   * level summary.
   */
  public int runChallenge()
  {
    roundMode = 4;
    System.gc();
    prepareMenu();
    resetScores();
    roundLength = 20;
    int count = board.catBoundSpan(4);
    int offset = board.catBoundBefore(4);
    gameData.slotCount = 0;
    phase = 0;
    hudDirty = 1;
    statusDirty = 1;
    boardDirty = 1;
    board.pickIndices(roundLength, count, cellOrder, false);
    board.fillSequence(4, 4, slotCells);
    slotIndex = 0;
    breakCount = 0;
    for (int c = 0; c < roundLength; c++)
    {
      roundIndex = c;
      board.loadQuestion(cellOrder[c] + offset, 0);
      if (playQuestion(0) == 6)
        return 6;
    }
    finishLevel(roundLength);
    form.topMargin = contentTop;
    return 8;
  }

  /**
   * Plays the level-0 sound, shows the text chosen by chart.best and then the reward screen.
   */
  public void showQuickResult()
  {
    setScreen(2);
    soundAlert.setLevel(0);
    soundAlert.play(0);
    chart.findMax();
    String s = "";
    switch (chart.best)
    {
      case 0:
        s = s + strings.strings[119];
        break;
      case 1:
        s = s + strings.strings[120];
        break;
      case 2:
        s = s + strings.strings[122];
        break;
      case 3:
        s = s + strings.strings[121];
        break;
    }
    form.setHeader(null);
    form.setFlags(32);
    form.setBody(s, cellWidth);
    form.addOption("", 99);
    form.select(0, 2, 0);
    showReward();
    setScreen(2);
  }

  /**
   * Up to 100 questions from the general pool. Steps 6 to 10 form the picture block, 5, 11, 17 and
   * 23 are wager turns, and reaching step 24 makes the next iteration a bonus round instead of a
   * question. step then restarts at 0, so the cycle repeats every 25 iterations with at most three
   * bonus questions. A new best leads to submitScore.
   */
  public int runFreestyle()
  {
    titleImage = null;
    prepareMenu();
    soundAlert.setLevel(1);
    roundMode = 5;
    resetScores();
    roundLength = 100;
    int bonusIndex = 0;
    int bonusRounds = 4;
    if (FontCanvas.hiResMode == 1)
      board.pickIndices(bonusRounds, board.imageQuestionCount / 5, bonusOrder, true);
    short bonusItems = board.trueFalseQuestionCount;
    board.pickIndices(roundLength, board.otherCount, cellOrder, false);
    board.pickIndices(4, 4, slotCells, false);
    board.pickIndices(4, bonusItems, slotItems, false);
    board.buildLabels(cellOrder, roundLength);
    breakCount = 0;
    int step = 0;
    int bonusDue = 0;
    breakTurn = false;
    slotIndex = 0;
    for (int c = 0; c < roundLength; c++)
    {
      roundIndex = c;
      if (step > 5 && step < 11)
      {
        if (FontCanvas.hiResMode == 1)
        {
          if (step == 6)
          {
            resetCells = true;
            board.loadQuestion(bonusOrder[bonusIndex], 2);
            hintUntilMs = System.currentTimeMillis() + 2000L;
            for (int cell = 0; cell < cellCount; cell++)
              cellLit[cell] = true;
            bonusIndex++;
          }
          else
          {
            board.loadQuestion(bonusOrder[bonusIndex], 1);
            hintUntilMs = System.currentTimeMillis() + 2000L;
            bonusIndex++;
          }
        }
        else
        {
          board.loadQuestion(cellOrder[c], 0);
          bonusIndex++;
        }
        if (playQuestion(0) == 6)
          return 6;
        step++;
      }
      else
      {
        titleImage = null;
        if (step != 5 && step != 11 && step != 17 && step != 23)
        {
          if (step == 24)
            bonusDue = 1;
        }
        else
        {
          breakTurn = true;
        }
        // The bonus iteration uses up one value of c without asking cellOrder[c] and reshuffles
        // the slot order afterwards.
        if (bonusDue != 0)
        {
          if (slotIndex < 3)
          {
            showBonusIntro();
            board.fillSequence(4, 4, slotCells);
            board.loadQuestion(slotItems[slotIndex], 3);
            if (playQuestion(1) == 6)
              return 6;
          }
          board.pickIndices(4, 4, slotCells, false);
          step = 0;
          bonusDue = 0;
          slotIndex++;
        }
        else
        {
          if (breakTurn)
            startBreak();
          board.loadQuestion(cellOrder[c], 0);
          if (playQuestion(0) == 6)
            return 6;
          if (breakTurn)
          {
            breakTurn = false;
            breakCount++;
          }
          step++;
        }
      }
    }
    finishLevel(roundLength);
    if (levelDone)
      return submitScore();
    return 8;
  }

  /**
   * After the info screen the entry form repeats until it is cancelled. An invalid entry or a
   * failed registerScore shows its message and reopens the form; success or a SecurityException
   * ends the flow with 8.
   */
  public int submitScore()
  {
    if (showSubmitInfo() == -1)
      return 8;
    while (runEntryForm() != -1)
    {
      if (validateEntry())
      {
        try
        {
          if (!registerScore())
          {
            showStatus(true);
            continue;
          }
          statusText = strings.strings[153];
          board.layoutText(statusText, font, 0);
          footerText = "";
          screenId = 14;
          refreshSize();
        }
        catch (SecurityException e)
        {
          statusText = strings.strings[156];
          showStatus(true);
        }
        return 8;
      }
      showStatus(true);
    }
    return 8;
  }

  /**
   * Requests table 8 without user and version ids, extended, 10 rows from offset 0. Only status
   * 127 with at least one row shows the list; every failure sets statusText and returns false for
   * the caller to show, and an IOException also closes the connection.
   */
  public boolean fetchScores() throws SecurityException
  {
    System.err.println("g_TheRecord.userName: " + gameData.playerName);
    responseIndex = -1;
    byte result;
    int count;
    try
    {
      result = fetchTable(serverHost, null, 0, null, 0, (byte) 8, true, true, true, 0, 10);
      count = entryScores != null ? entryScores.length : 0;
    }
    catch (IOException e)
    {
      closeConnection();
      statusText = strings.strings[150] + "|" + strings.strings[50];
      return false;
    }
    if (result == 127 && entryScores != null && entryScores.length != 0)
    {
      String s = "";
      for (int c = 0; c < count; c++)
      {
        // Each row joins entryScores, the decoded name and entryTimes.
        s = s + entryScores[c] + ". " + entryName(c) + " - " + entryTimes[c] + "|";
      }
      for (;;)
      {
        setScreen(2);
        form.setHeader(strings.strings[78]);
        form.setFlags(8);
        form.setBody(s, cellHeight);
        form.addOption("", -1);
        switch (form.select(0, 2, 0))
        {
          case -1:
            return true;
        }
      }
    }
    statusText = strings.strings[150] + "|" + strings.strings[50];
    return false;
  }

  /**
   * Lays out statusText, sets the footer by withBack and repaints screen 14 until bit 0x10.
   */
  public void showStatus(boolean withBack)
  {
    board.layoutText(statusText, font, 0);
    if (withBack)
      footerText = strings.strings[26].toLowerCase();
    else
      footerText = "";
    while ((pollNewKeys() & 0x10) == 0)
    {
      screenId = 14;
      refreshSize();
    }
  }

  /**
   * Centres the text block vertically, clamped at the top: 5 lines of height 12 on a 160 pixel
   * screen start at 80 - 30 = 50, with a frame drawn around them.
   */
  public void paintStatus(Graphics g)
  {
    g.setColor(0xFF000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int max = board.wrappedLines.size();
    int x = 0;
    int y = (screenHeight >> 1) - (smallFontHeight * max >> 1);
    if (y < 0)
      y = 0;
    int top = y;
    for (int c = 0; c < max; c++)
    {
      drawText(g, x, y, (String) board.wrappedLines.elementAt(c), textColor, 8 | cellWidth, null, -1, 0, false);
      y += smallFontHeight + 2;
    }
    g.setColor(0xFFFF8ED4);
    g.drawRect(4, top - 2, screenWidth - 8, (smallFontHeight + 1) * (max - 1) + 6);
    int fy = screenHeight - bigFontHeight - 1;
    if ((rowHeight & 4) != 0)
      fy -= 2;
    if ((rowHeight & 0x20) != 0)
      fy--;
    drawText(g, 0, fy, footerText, 0, rowHeight, null, 0, 1, false);
  }

  /**
   * The first line appears only when a freestyle best exists; back returns -1 and any selection 8.
   */
  public int showSubmitInfo()
  {
    String s = "";
    if (gameData.stats[5].y > 0)
      s = s + strings.strings[132] + "|";
    s = s + strings.strings[130] + " " + gameData.stats[5].y + "|" + strings.strings[133] + "|"
          + strings.strings[136] + ".|" + strings.strings[139];
    setScreen(2);
    form.setHeader(null);
    form.setFlags(128);
    form.setBody(s, cellWidth);
    form.addOption("", 66);
    if (form.select(0, 2, 0) == -1)
      return -1;
    return 8;
  }

  // Name, phone and password entry; returns 8 when confirmed, -1 when cancelled
  public int runEntryForm()
  {
    // Rows of smallFontHeight + 2 that fit below the title: 160 high with fonts 14 and 12 gives
    // (160 - 5 - 14 + 3) / 14 = 10.
    visibleRows = (screenHeight - 5 - bigFontHeight + 3) / (smallFontHeight + 2);
    scrollIndex = 0;
    String unchecked = "[ ] " + strings.strings[140];
    String checked = "[x] " + strings.strings[140];
    entryFields[0] = "";
    entryFields[1] = "+";
    entryFields[2] = "";
    entryFields[3] = unchecked;
    fieldIndex = 0;
    // Stored values prefill the fields, except the default player name, which leaves the name
    // field empty.
    if (gameData.playerName.compareTo("EMA Player") != 0)
      entryFields[0] = gameData.playerName;
    if (gameData.separator != "")
      entryFields[1] = gameData.separator;
    if (gameData.note != "")
      entryFields[2] = gameData.note;
    String oldName = gameData.playerName;
    startInput(entryFields[0]);
    footerText = "";
    softKeyText = strings.strings[125].toLowerCase();
    confirmPending = false;
    entryChanged = false;
    for (;;)
    {
      // blinkTick runs 0 to 5, so the cursor shows for half of each six-frame cycle.
      blinkTick = (byte) ((blinkTick + 1) % 6);
      int keys = takeKeysPrimary();
      if (keys != 0 || resumeFlag == 1)
      {
        needsBackdrop = true;
        needsTitle = true;
        needsBox = true;
        needsFooter = true;
        resumeFlag = 0;
      }
      // Fields 0 and 2 take letters, field 1 digits only, all up to 16 characters; field 3 takes
      // no typing.
      if (fieldIndex != 0 && fieldIndex != 2)
      {
        if (fieldIndex == 1)
          handleTyping(keys, true, 16);
      }
      else
      {
        handleTyping(keys, false, 16);
      }
      if (fieldIndex != 3)
        entryFields[fieldIndex] = inputBuffer.toString();
      // Bits 1 and 8 move between fields; otherwise 0x10 without 0x1000 confirms, and 0x80000 on
      // the checkbox cancels with -1.
      if ((keys & 1) == 0 && (keys & 8) == 0)
      {
        if ((keys & 0x10) != 0 && (keys & 0x1000) == 0)
        {
          // The second confirm on the checkbox copies all fields into gameData and returns 8; the
          // first only ticks it and shows the final prompt.
          if (confirmPending)
          {
            String previous = oldName;
            gameData.playerName = entryFields[0];
            gameData.separator = entryFields[1];
            gameData.note = entryFields[2];
            if (previous.compareTo(gameData.playerName) != 0)
              entryChanged = true;
            fieldIndex = 0;
            return 8;
          }
          if (fieldIndex == 3 && !confirmPending)
          {
            entryFields[3] = checked;
            footerText = strings.strings[134].toLowerCase();
            confirmPending = true;
          }
        }
        else if ((keys & 0x80000) != 0 && fieldIndex == 3)
        {
          return -1;
        }
      }
      else
      {
        // Leaving a field commits it to gameData; the phone field always keeps a leading '+'.
        if (fieldIndex == 0)
        {
          gameData.playerName = entryFields[0];
        }
        else if (fieldIndex == 1)
        {
          gameData.separator = entryFields[1];
          if (gameData.separator.length() > 0)
          {
            if (gameData.separator.charAt(0) != '+')
            {
              gameData.separator = "+" + gameData.separator;
              entryFields[1] = gameData.separator;
            }
          }
          else
          {
            gameData.separator = "+" + gameData.separator;
            entryFields[1] = gameData.separator;
          }
        }
        else if (fieldIndex == 2)
        {
          gameData.note = entryFields[2];
        }
        else if (fieldIndex == 3)
        {
          entryFields[3] = unchecked;
          footerText = "";
          confirmPending = false;
          needsFooter = true;
        }
        prevField = fieldIndex;
        if ((keys & 1) != 0)
          fieldIndex--;
        else
          fieldIndex++;
        // The field index wraps: 3 + 1 becomes 0 and 0 - 1 becomes 3.
        if (fieldIndex >= 4)
          fieldIndex = 0;
        else if (fieldIndex < 0)
          fieldIndex = 3;
        if (fieldIndex == 3)
        {
          entryFields[3] = unchecked;
          footerText = strings.strings[26].toLowerCase();
          confirmPending = false;
        }
        // Short screens scroll so the active field stays visible: lines from 0 for the first two
        // fields, from 4 for the rest.
        if (screenHeight <= 101)
        {
          if (fieldIndex == 0)
            scrollIndex = 0;
          else if (fieldIndex == 1)
            scrollIndex = 0;
          else
            scrollIndex = 4;
        }
        else if (screenHeight <= 128)
        {
          if (fieldIndex != 0 && fieldIndex != 1)
            scrollIndex = 4;
          else
            scrollIndex = 0;
        }
        if (fieldIndex == 3)
          softKeyText = strings.strings[83].toLowerCase();
        else
          softKeyText = strings.strings[125].toLowerCase();
        startInput(entryFields[fieldIndex]);
      }
      screenId = 13;
      refreshSize();
    }
  }

  /**
   * The name needs at least 4 characters and the password must be non-empty with at least 4; on
   * failure statusText holds the matching message.
   */
  public boolean validateEntry()
  {
    if (gameData.playerName.length() < 4)
    {
      statusText = strings.strings[146];
      return false;
    }
    if (gameData.note.length() <= 0)
    {
      statusText = strings.strings[147];
      return false;
    }
    if (gameData.note.length() < 4)
    {
      statusText = strings.strings[149];
      return false;
    }
    statusText = "";
    return true;
  }

  // Submits the score; registers the player first when the server asks for it
  public boolean registerScore() throws SecurityException
  {
    // Loops: submit the score; 127 ends with a success screen, 14 or 6 set needsRegistration, and
    // anything else fails. Registration uses the same name and password; 127 clears the flag so
    // the loop submits again, while other codes fail with a message chosen by code. Every
    // IOException closes the connection and fails.
    byte[] nameBytes = gameData.playerName.getBytes();
    int nameLength = nameBytes.length;
    byte[] passwordBytes = gameData.note.getBytes();
    int passwordLength = passwordBytes.length;
    int best = gameData.stats[5].y;
    byte[] phoneBytes = gameData.separator.getBytes();
    int phoneLength = phoneBytes.length;
    statusText = strings.strings[151];
    board.layoutText(statusText, font, 0);
    screenId = 14;
    refreshSize();
    int needsRegistration = 0;
    for (;;)
    {
      if (gameData.playerName.compareTo("EMA Player") != 0)
      {
        byte result;
        try
        {
          result = submit(serverHost, nameBytes, nameLength, passwordBytes, passwordLength, best, null, 0, phoneBytes,
                          phoneLength);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          closeConnection();
          statusText = strings.strings[150] + "|" + strings.strings[50];
          return false;
        }
        if (result != 127)
        {
          if (result != 14 && result != 6)
          {
            statusText = strings.strings[150] + "(" + result + ")" + "|" + strings.strings[50];
            return false;
          }
          statusText = strings.strings[144] + "(" + result + ")";
          needsRegistration = 1;
        }
        if (needsRegistration == 0)
        {
          statusText = strings.strings[152] + "|" + strings.strings[50];
          showStatus(false);
          return true;
        }
      }
      if (needsRegistration != 0)
      {
        statusText = strings.strings[154];
        board.layoutText(statusText, font, 0);
        screenId = 14;
        refreshSize();
        byte result;
        try
        {
          result = register(serverHost, nameBytes, nameLength, passwordBytes, passwordLength);
        }
        catch (IOException e)
        {
          closeConnection();
          statusText = strings.strings[150] + "|" + strings.strings[50];
          e.printStackTrace();
          return false;
        }
        if (result != 127)
        {
          if (result == 5)
            statusText = strings.strings[142] + "(" + result + ")" + " " + strings.strings[145];
          else if (result == 16)
            statusText = strings.strings[143] + "(" + result + ")" + " " + strings.strings[145];
          else if (result == 6)
            statusText = strings.strings[143] + "(" + result + ")" + " " + strings.strings[145];
          else
            statusText = strings.strings[150] + "(" + result + ")" + "|" + strings.strings[50];
          return false;
        }
        needsRegistration = 0;
      }
    }
  }

  /**
   * Parts whose needs flag is set are redrawn, while the field lines and the cursor are drawn
   * every frame.
   */
  public void paintEntryForm(Graphics g)
  {
    int boxX = 0;
    if (needsBackdrop)
    {
      g.setColor(0xFF000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      needsBackdrop = false;
    }
    int lineH = smallFontHeight;
    int titleH = bigFontHeight;
    int x = 5;
    int top = 5;
    int y0 = top;
    String[] lines = { strings.strings[137], entryFields[0], strings.strings[138], entryFields[1],
                       strings.strings[141], entryFields[2], entryFields[3] };
    int[] rows = { 1, 3, 5, 6 };
    int cursorY = y0 + (lineH + 3) * (rows[fieldIndex] + 1) + lineH - 1;
    int boxY = y0 + (lineH + 3) * (rows[fieldIndex] + 1) + 3;
    int count = lines.length;
    // Short screens show a fixed number of rows: 2 up to 101 pixels high, 4 up to 128.
    if (visibleRows < count)
    {
      if (screenHeight <= 101)
        visibleRows = 2;
      else if (screenHeight <= 128)
        visibleRows = 4;
    }
    if (needsTitle)
    {
      drawText(g, x, top, strings.strings[134].toLowerCase(), 0xFFFF8ED4, cellWidth, null, -1, 1, false);
      needsTitle = false;
    }
    int y = top + (titleH + 3);
    g.setColor(0xFFFF8ED4);
    for (int c = 0; c < visibleRows - 1 && c < count; c++)
    {
      drawText(g, x, y, lines[scrollIndex + c], 0xFFFF8ED4, 0, null, -1, 0, false);
      y += lineH + 3;
    }
    if (needsBox)
    {
      g.setColor(0xFFFF8ED4);
      g.drawRect(boxX, boxY, screenWidth - x + 1 - 4, lineH + 1 + 3);
      needsBox = false;
    }
    if (needsFooter)
    {
      int fy = screenHeight - bigFontHeight - 1;
      if ((rowHeight & 4) != 0)
        fy -= 2;
      if ((rowHeight & 0x20) != 0)
        fy--;
      drawText(g, 0, fy, footerText, 0, rowHeight, null, 0, 1, false);
      drawText(g, 0, fy, softKeyText, 0, 0x10 | rowHeight, null, 0, 1, false);
      needsFooter = false;
    }
    // The cursor follows the typed text: its x adds the measured width of the field's glyphs.
    if (fieldIndex != 3)
    {
      int cx = x + 2;
      if (entryFields[fieldIndex] != null)
      {
        short[] glyphs = stringToGlyphs(entryFields[fieldIndex], 0);
        if (glyphs != null)
          cx += measureGlyphs(glyphs, 0);
      }
      if (blinkTick < 3)
        g.setColor(0xFFFF8ED4);
      else
        g.setColor(0xFF000000);
      g.fillRect(cx, cursorY, 6, 2);
    }
  }

  /**
   * Back returns -1, any selection 8.
   */
  public int showIntro()
  {
    setScreen(2);
    form.setHeader(null);
    form.setFlags(16);
    String s = strings.strings[86] + " " + strings.strings[133];
    form.setBody(s, cellWidth);
    form.addOption("", 66);
    if (form.select(0, 2, 0) == -1)
      return -1;
    return 8;
  }

  /**
   * Shows the loading screen, then asks for the wager before the question is loaded.
   */
  public void startBreak()
  {
    showLoading();
    scrollDirty = true;
    runAnswerEntry();
  }

  // Lets the player type how many points to wager on the next question
  public void runAnswerEntry()
  {
    // Lays out the prompt with the player's current points, then loops on screen 11 until confirm.
    hasTyped = false;
    flashCount = 0;
    String title = board.labels[breakCount];
    answerText = "";
    startInput(null);
    String prompt;
    if (roundMode == 5)
      prompt = strings.strings[90] + " \"" + title + "\" " + strings.strings[91] + " "
               + gameData.items[gameData.slotCount].hits;
    else
      prompt = strings.strings[92] + " " + strings.strings[91] + " " + gameData.items[gameData.slotCount].hits;
    board.layoutText(prompt, font, 0);
    screenId = 11;
    for (;;)
    {
      blinkTick = (byte) ((blinkTick + 1) % 6);
      int keys = takeKeysPrimary();
      // Scrolls the prompt only when it has more lines than fit, keeping lineIndex within the
      // text.
      if (linesPerScreen < board.wrappedLines.size())
      {
        if ((keys & 8) != 0)
        {
          board.lineIndex++;
          scrollDirty = true;
        }
        else if ((keys & 1) != 0)
        {
          board.lineIndex--;
          scrollDirty = true;
        }
        if (board.lineIndex < 0)
          board.lineIndex = 0;
        else if (board.lineIndex + (linesPerScreen - 1) >= board.wrappedLines.size())
          board.lineIndex--;
      }
      // On confirm the wager is the typed number, or the full hits when nothing or no number was
      // typed, and never more than the hits: typing 500 with 120 hits stores 120.
      if ((keys & 0x10) != 0)
      {
        scrollDirty = true;
        if (answerText.length() < 1)
        {
          typedValue = gameData.items[gameData.slotCount].hits;
          answerText = new Integer(typedValue).toString();
          startInput(answerText);
          hasTyped = true;
        }
        try
        {
          typedValue = Integer.parseInt(answerText);
        }
        catch (NumberFormatException e)
        {
          typedValue = gameData.items[gameData.slotCount].hits;
        }
        if (typedValue > gameData.items[gameData.slotCount].hits)
        {
          typedValue = gameData.items[gameData.slotCount].hits;
          answerText = new Integer(typedValue).toString();
          startInput(answerText);
          hasTyped = true;
        }
        // When the value was replaced, the loop repaints until paintAnswerEntry has flashed it 5
        // times; flashes happen on frames where blinkTick % 3 is 0, so about 15 frames.
        if (hasTyped)
        {
          blinkTick = 0;
          while (flashCount < 5)
          {
            blinkTick++;
            refreshSize();
          }
        }
        statusDirty = 1;
        hudDirty = 1;
        boardDirty = 1;
        return;
      }
      // Digits only, at most 8 characters.
      handleTyping(keys, true, 8);
      answerText = inputBuffer.toString();
      refreshSize();
    }
  }

  /**
   * Repaints the whole screen every frame with the clip opened to full size, then restores the
   * caller's clip.
   */
  public void paintAnswerEntry(Graphics g)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(0, 0, screenWidth, screenHeight);
    tileMap.paint(g, layerX, layerY);
    paintBackdrop(g);
    spriteSheet.drawFrame(g, boardX, boardY, 0, false, false, 20);
    int max = board.wrappedLines.size();
    for (int c = 0; c < linesPerScreen - 1 && c < max; c++)
    {
      int y = contentTop + smallFontHeight * c;
      drawText(g, contentLeft + 2, y, (String) board.wrappedLines.elementAt(board.lineIndex + c), 0xFFFF8ED4, cellWidth,
               null, 0, 0, false);
    }
    if (!hasTyped)
    {
      if (answerText != null)
        drawText(g, hintX, hintY, answerText, 0xFFFF8ED4, cellWidth, null, 0, 2, false);
    }
    else if (answerText != null)
    {
      // Flashing: on every third blinkTick the number is drawn and counted, other frames blank its
      // area.
      if (blinkTick % 3 == 0)
      {
        drawText(g, hintX, hintY, answerText, 0xFFFF8ED4, cellWidth, null, 0, 2, false);
        flashCount++;
      }
      else
      {
        int w = measureGlyphs(stringToGlyphs(answerText, 2), 2);
        g.setColor(0xFF000000);
        g.fillRect(hintX, hintY + 3, w, numberFontHeight - 3);
      }
    }
    if (!hasTyped)
    {
      int cx = hintX + 2;
      if (answerText != null)
      {
        short[] glyphs = stringToGlyphs(answerText, 2);
        if (glyphs != null)
          cx += measureGlyphs(glyphs, 2);
      }
      if (blinkTick < 3)
      {
        g.setColor(0xFFFF8ED4);
        g.fillRect(cx, hintY + numberFontHeight - 6, 6, 2);
      }
      else
      {
        g.setColor(0xFF000000);
        g.fillRect(cx, hintY + numberFontHeight - 6, 6, 2);
      }
    }
    String confirm = null;
    int fy = screenHeight - bigFontHeight - 1;
    if ((rowHeight & 4) != 0)
      fy -= 2;
    if ((rowHeight & 0x20) != 0)
      fy--;
    if (answerText.length() > 0)
      confirm = strings.strings[125].toLowerCase();
    drawText(g, 0, fy, strings.strings[26].toLowerCase(), 0, rowHeight, null, 0, 1, false);
    drawText(g, 0, fy, confirm, 0, 0x10 | rowHeight, null, 0, 1, false);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public void showBonusIntro()
  {
    showLoading();
    setScreen(2);
    form.setHeader(null);
    form.setFlags(32);
    form.setBody(strings.strings[85], cellWidth);
    form.addOption("", 77);
    form.select(0, 2, 0);
    showLoading();
  }

  public void showAward()
  {
    form.setHeader(null);
    form.setFlags(32);
    form.setImage(awardSheet, 0);
    form.addOption("", 77);
    form.select(0, 2, 0);
  }

  /**
   * Repaints the reward screen until bit 0x10; paintReward draws it only once.
   */
  public void showReward()
  {
    setScreen(4);
    screenId = 12;
    firstPaint = true;
    while ((pollNewKeys() & 0x10) == 0)
    {
      refreshSize();
    }
  }

  // Shows the end-of-level summary and records completion of the four basic levels
  void finishLevel(int total)
  {
    // Modes 0 to 3 set their completion flag; the completion screen shows only on the call that
    // turns the last of the four flags on, because it compares the state before and after.
    if (roundMode < 4)
    {
      int wasComplete = 1;
      for (int c = 0; c < 4; c++)
      {
        if (gameData.flags[c] == 0)
        {
          wasComplete = 0;
          break;
        }
      }
      gameData.flags[roundMode] = 1;
      int nowComplete = 1;
      for (int c = 0; c < 4; c++)
      {
        if (gameData.flags[c] == 0)
        {
          nowComplete = 0;
          break;
        }
      }
      if (nowComplete != 0 && wasComplete == 0)
      {
        setScreen(2);
        soundAlert.setLevel(0);
        soundAlert.play(0);
        form.setHeader(null);
        form.setFlags(32);
        form.setBody(strings.strings[129], cellWidth);
        form.addOption("", 99);
        form.select(0, 2, 0);
      }
    }
    String s = "";
    setScreen(2);
    soundAlert.setLevel(0);
    soundAlert.play(0);
    // average uses integer division: 95 hits over 25 questions stores 3.
    gameData.items[gameData.slotCount].average = gameData.items[gameData.slotCount].hits / total;
    // Progress is saved after the best score is updated and before the award shows.
    int record = updateBest(total);
    if (gameData != null)
      gameData.save();
    if (record == 1)
      showAward();
    setScreen(2);
    form.setHeader(null);
    form.setFlags(32);
    if (record == 0)
      s = s + strings.strings[55] + "|";
    else
      s = s + strings.strings[56] + "|";
    s = s + strings.strings[43] + " " + gameData.stats[roundMode].y + "|";
    if (roundMode != 4)
      s = s + gameData.items[gameData.slotCount].score + "/" + total + " " + strings.strings[52] + "|";
    else
      s = s + gameData.items[gameData.slotCount].score + "/" + total + " " + strings.strings[52] + "|";
    s = s + strings.strings[54] + " " + gameData.items[gameData.slotCount].hits + "|";
    // The closing line depends on the bonus unlocked by grantBonus in this level; upgradeKind 4 or
    // 0 adds nothing.
    if (upgradeKind == 1)
      s = s + strings.strings[37];
    else if (upgradeKind == 2)
      s = s + strings.strings[38];
    else if (upgradeKind == 1)
      s = s + strings.strings[37];
    else if (upgradeKind == 3)
      s = s + strings.strings[39];
    form.setBody(s, cellWidth);
    form.addOption("", 99);
    form.select(0, 2, 0);
  }

  /**
   * A new best needs strictly more hits than the stored one. levelDone is raised only for a new
   * best in mode 5, which runFreestyle uses to offer score submission.
   */
  public int updateBest(int total)
  {
    int hits = gameData.items[gameData.slotCount].hits;
    int best = gameData.stats[roundMode].y;
    int record = 0;
    levelDone = false;
    if (best < hits)
    {
      gameData.stats[roundMode].y = hits;
      record = 1;
    }
    if (roundMode == 5 && record == 1)
      levelDone = true;
    return record;
  }

  // Flags an idle pause once the timeout has passed
  void updateTimer()
  {
    // Each call arms the deadline timeoutMs ahead, or pushes it forward, or, when more than
    // timeoutMs passed since the last push, requests a pause and sets timeUp.
    if (resetTimer)
    {
      timeoutAt = System.currentTimeMillis() + timeoutMs;
      resetTimer = false;
    }
    else if (timeoutAt <= System.currentTimeMillis())
    {
      pauseRequested = true;
      timeUp = true;
    }
    else
    {
      timeoutAt = System.currentTimeMillis() + timeoutMs;
    }
  }

  // Plays one question; returns 6 when the player quits, 8 otherwise
  public int playQuestion(int type)
  {
    // Resets per-question state, then loops until roundState is 6. Each pass handles a pending
    // pause, runs tick, reads keys while unanswered and repaints screen 4; after an answer or
    // timeout the feedback text scrolls until confirmed. Quick mode 6 skips the feedback.
    System.gc();
    setScreen(3);
    soundAlert.play(4);
    inputMode = 0;
    if (type == 1)
      variant = 1;
    else
      variant = 0;
    boardDirty = 1;
    hudDirty = 1;
    statusDirty = 1;
    titleImage = null;
    selectedCell = 0;
    cursorRow = 0;
    hintsLeft = 10;
    graceUntil = 0L;
    roundState = 0;
    animLevel = 0;
    board.lineIndex = 0;
    // Time before the first marker is spent: 1500 ms, 2000 on easy, 1250 on hard.
    graceUntil = System.currentTimeMillis() + 1500L;
    if (difficulty == difficultyEasy)
      graceUntil = System.currentTimeMillis() + 2000L;
    else if (difficulty == difficultyHard)
      graceUntil = System.currentTimeMillis() + 1250L;
    font = getFont(textFontId);
    board.setupOptions(type, font);
    upgradeKind = 0;
    initialWidth = screenWidth;
    hudOffset = screenWidth - rightMargin;
    lockState = 0;
    phase = 0;
    if (type == 1)
      lastCellIndex = 0;
    resetTimer = true;
    pauseRequested = false;
    answered = false;
    laneIndex = 0;
    // The answers appear by themselves 5000 ms after the question starts unless the player
    // switches earlier.
    promptAt = System.currentTimeMillis() + 5000L;
    lastBonus = 0;
    while (roundState != 6)
    {
      pause(1);
      if (pauseState == 0)
      {
        // A hidden canvas or a pause request from updateTimer opens the pause menu once; pauseAck
        // makes the next pass clear pauseState and rearm the timer.
        if (!isShown() || pauseRequested)
        {
          pauseState = 1;
          pauseAck = 1;
          pauseRequested = false;
          form.inGameMenu = true;
          if (runPauseMenu() == 6)
          {
            soundAlert.setLevel(0);
            soundAlert.play(0);
            return 6;
          }
          form.inGameMenu = false;
          resetTimer = true;
          boardDirty = 1;
          hudDirty = 1;
          statusDirty = 1;
        }
      }
      else if (pauseAck == 1)
      {
        resetTimer = true;
        pauseAck = 0;
        pauseState = 0;
      }
      tick();
      if (roundState == 0)
      {
        if (handleInput() == 6)
        {
          soundAlert.setLevel(0);
          soundAlert.play(0);
          return 6;
        }
        screenId = 4;
        refreshSize();
      }
      // Only right (1), wrong (2) or timed-out (4) questions reach the feedback part.
      if (roundState != 1 && roundState != 2 && roundState != 4)
        continue;
      if (roundMode == 6)
      {
        roundState = 6;
        continue;
      }
      int r = handleScroll();
      if (r == 16)
      {
        roundState = 6;
        continue;
      }
      if (r == 6)
      {
        soundAlert.setLevel(0);
        soundAlert.play(0);
        return 6;
      }
      screenId = 4;
      refreshSize();
    }
    return 8;
  }

  // Unlocks the next bonus after a correct bonus answer
  public void grantBonus()
  {
    // Unlocks bonuses in a fixed order, one per right bonus answer: bit 2 first (upgradeKind 2),
    // then bit 4 (3), then bit 1 (1). With all three held upgradeKind becomes 4 and nothing
    // changes.
    if ((gameData.stats[roundMode].x & 2) == 2)
    {
      if ((gameData.stats[roundMode].x & 4) == 4)
      {
        if ((gameData.stats[roundMode].x & 1) != 1)
        {
          upgradeKind = 1;
          gameData.stats[roundMode].x |= 1;
          boardDirty = 1;
        }
        else
        {
          upgradeKind = 4;
        }
      }
      else
      {
        upgradeKind = 3;
        gameData.stats[roundMode].x |= 4;
        boardDirty = 1;
      }
    }
    else
    {
      upgradeKind = 2;
      gameData.stats[roundMode].x |= 2;
      boardDirty = 1;
    }
  }

  /**
   * Zeroes hits and score of every player, starts at player 0 and marks all regions for repaint.
   */
  public void resetScores()
  {
    soundAlert.setLevel(1);
    for (int c = 0; c < gameData.total; c++)
    {
      gameData.items[c].hits = 0;
      gameData.items[c].score = 0;
    }
    gameData.slotCount = 0;
    phase = 0;
    hudDirty = 1;
    statusDirty = 1;
    boardDirty = 1;
  }

  /**
   * Moves the lane highlight once per interval: lastLaneMillis holds the next due time, 1000 ms
   * ahead, and laneIndex wraps at laneCount.
   */
  public void updateLanes(long now)
  {
    if (now > lastLaneMillis)
    {
      lastLaneMillis = now + 1000L;
      laneIndex = (laneIndex + 1) % laneCount;
      boardDirty = 1;
      needsBackdropPaint = true;
      frameChanged = true;
    }
  }

  /**
   * animDurations[animIndex] is how long the current step lasts; then the next index is taken, odd
   * indices show frame 1 and even ones frame 0. For example frame 0 for 3000 ms, frame 1 for 500
   * ms, frame 0 for 200 ms.
   */
  public void updateAnim(long now)
  {
    if (now > this.lastAnimMillis + animDurations[animIndex])
    {
      animIndex = (animIndex + 1) % animDurations.length;
      this.lastAnimMillis = now;
      if (animIndex % 2 == 0)
        animFrame = 0;
      else
        animFrame = 1;
      frameChanged = true;
    }
  }

  // Advances animations and the hint countdown of the current question
  public void tick()
  {
    // Called once per pass of playQuestion; moves the animations and runs the countdown of the
    // current question.
    long now = System.currentTimeMillis();
    updateLanes(now);
    updateAnim(now);
    // Questions in state mode 4 have no countdown: after a pick only the text area is refreshed
    // and reading mode restored.
    if (board.state.mode == 4)
    {
      if (roundState == 1)
      {
        hudDirty = 1;
        readyFlag = 1;
        inputMode = 0;
      }
      return;
    }
    if ((board.state.mode == 1 || board.state.mode == 2) && System.currentTimeMillis() > hintUntilMs
        && readyFlag == 0)
    {
      hudDirty = 1;
      readyFlag = 1;
    }
    // After a timeout, a covered picture is uncovered once and nothing else runs.
    if (roundState == 4)
    {
      if (resetCells)
      {
        if (board.state.mode == 2)
        {
          for (int c = 0; c < cellCount; c++)
            cellLit[c] = false;
        }
        resetCells = false;
        hudDirty = 1;
      }
      return;
    }
    if (roundState != 4 && pauseState != 1 && lockState != 1)
    {
      // While unanswered the full countdown is 15000 ms, so after the first grace each of the ten
      // markers lasts 15000 / 10 = 1500 ms.
      if (roundState != 1 && roundState != 2)
      {
        tickDelay = 15000;
      }
      else if (now > lastAnswerAt + 1L && animLevel < 4)
      {
        nextTickAt = now + 1L;
        animLevel = 4;
        statusDirty = 1;
        hudDirty = 1;
        lockState = 1;
        if (animLevel == 4)
        {
          inputMode = 0;
          hintsLeft = 0;
          statusDirty = 1;
          return;
        }
      }
      else
      {
        tickDelay = 500;
        statusDirty = 1;
        hudDirty = 1;
      }
      // Covered pictures start counting at once; other questions count only after the answers are
      // shown, by the player or when promptAt passes.
      if (board.state.mode == 2)
      {
        answered = true;
      }
      else if (now > promptAt && !answered)
      {
        inputMode = 1;
        hudDirty = 1;
      }
      if (!answered)
        return;
      // Once graceUntil passes, a step is marked at most every 10 ms; the step spends one marker
      // and sets the next graceUntil.
      if (now > graceUntil)
      {
        if (now > nextTickAt + 10L)
        {
          phase = 4;
          nextTickAt = now + 10L;
          statusDirty = 1;
        }
        if (phase == 4 && hintsLeft > 0)
        {
          if (board.state.mode == 2)
          {
            // Uncover a tenth of the still covered cells
            Vector lit = new Vector();
            for (int c = 0; c < cellCount; c++)
            {
              if (cellLit[c])
                lit.addElement(new Integer(c));
            }
            if (!lit.isEmpty())
            {
              // Uncovers cellCount / 10 = 5 random cells per step, removing each from the list so
              // none is picked twice.
              for (int c = 0; c < cellCount / 10; c++)
              {
                Object cell = lit.elementAt(nextPositiveRandom() % lit.size());
                int index = ((Integer) cell).intValue();
                cellLit[index] = false;
                lit.removeElement(cell);
              }
            }
            hudDirty = 1;
          }
          graceUntil = now + tickDelay / 10;
          phase = 0;
          hintsLeft--;
          statusDirty = 1;
        }
        else if (hintsLeft <= 0)
        {
          lockState = 1;
          if (roundState != 1 && roundState != 2 && roundState != 4)
          {
            phase = 5;
            roundState = 4;
            inputMode = 0;
            hudDirty = 1;
            applyPenalty(4);
            showFeedback(roundState);
            soundAlert.play(1);
            pause(1000);
          }
        }
      }
      return;
    }
    statusDirty = 0;
  }

  /**
   * Feedback and turn screens: bits 8 and 1 scroll the text, 0x10, 0x4000 or 0x1000 return 16 to
   * go on, and 0x20 opens the pause menu and passes on its quit result 6.
   */
  final int handleScroll()
  {
    int keys = pollNewKeysSecondary();
    if (keys != 0)
    {
      hudDirty = 1;
      if ((keys & 8) != 0 && (keys & 0x8000) == 0)
      {
        board.lineIndex++;
        // Scrolling down stops when lineIndex + linesPerScreen - 1 would exceed the number of
        // lines.
        if (board.lineIndex + (linesPerScreen - 1) > board.wrappedLines.size())
          board.lineIndex--;
      }
      else if ((keys & 1) != 0 && (keys & 0x100) == 0 || (keys & 0x100) != 0)
      {
        board.lineIndex--;
        if (board.lineIndex < 0)
          board.lineIndex = 0;
      }
      if ((keys & 0x10) != 0 || (keys & 0x4000) != 0 || (keys & 0x1000) != 0)
        return 16;
      if ((keys & 0x20) != 0)
      {
        form.inGameMenu = true;
        if (runPauseMenu() == 6)
          return 6;
        form.inGameMenu = false;
      }
    }
    return 8;
  }

  public int handleInput()
  {
    int r = 0;
    switch (inputMode)
    {
      case 0:
        r = handleReadingKeys();
        break;
      case 1:
        r = handleAnswerKeys();
        break;
    }
    return r;
  }

  /**
   * Direct keys pick a slot: 0x80, 0x100, 0x400 and 0x800 are the bits keyChars maps to 1, 2, 3
   * and 4. 0x4000, 0x8000 and 0x10000, mapped to 7, 8 and 9, use bonuses 7, 8 and 9. Both are
   * ignored until inputBlockUntil passes.
   */
  public int handleAnswerKeys()
  {
    // Showing the answers starts the countdown in tick.
    if (!answered)
      answered = true;
    int keys = pollNewKeysSecondary();
    if (keys != 0)
    {
      if (System.currentTimeMillis() > inputBlockUntil)
      {
        if ((keys & 0x80) != 0 && board.state.optionActive[0] == 1)
        {
          selectOption(0);
          hudDirty = 1;
          return 7;
        }
        if (((keys & 0x100) != 0 || (keys & 0x100) != 0 && (keys & 1) != 0) && board.state.optionActive[1] == 1)
        {
          selectOption(1);
          hudDirty = 1;
          return 7;
        }
        if ((keys & 0x400) != 0 && board.state.optionActive[2] == 1)
        {
          selectOption(2);
          hudDirty = 1;
          return 7;
        }
        if (((keys & 0x800) != 0 || (keys & 0x800) != 0 && (keys & 2) != 0) && board.state.optionActive[3] == 1)
        {
          selectOption(3);
          hudDirty = 1;
          return 7;
        }
      }
      if ((keys & 8) != 0 && (keys & 0x8000) == 0)
      {
        moveSelection(1);
        hudDirty = 1;
      }
      else if ((keys & 1) != 0)
      {
        moveSelection(-1);
        hudDirty = 1;
      }
      if (System.currentTimeMillis() > inputBlockUntil)
      {
        if ((keys & 0x10) == 0 && (keys & 0x1000) == 0)
        {
          if ((keys & 0x4000) != 0)
          {
            boardDirty = 1;
            hudDirty = 1;
            useBonus(7);
          }
          else if ((keys & 0x8000) != 0)
          {
            boardDirty = 1;
            hudDirty = 1;
            useBonus(8);
          }
          else if ((keys & 0x10000) != 0)
          {
            boardDirty = 1;
            hudDirty = 1;
            useBonus(9);
          }
        }
        else
        {
          hudDirty = 1;
          selectOption(selectedCell);
        }
      }
      // Bits 2, 4, 0x100000 or 0x200000 switch back to reading mode.
      if ((keys & 2) == 0 && (keys & 4) == 0 && (keys & 0x100000) == 0 && (keys & 0x200000) == 0)
      {
        if ((keys & 0x20) != 0)
        {
          form.inGameMenu = true;
          if (runPauseMenu() == 6)
            return 6;
        }
      }
      else
      {
        inputMode = 0;
        hudDirty = 1;
      }
      form.inGameMenu = false;
      // Any key rearms the idle timer.
      resetTimer = true;
    }
    return 7;
  }

  /**
   * Reading mode: bits 8 and 1 scroll, 0x20 pauses. Confirm or bits 2, 4, 0x100000, 0x200000 or
   * 0x1000 switch to the answers and block direct picks for 500 ms, so the same press does not
   * also answer.
   */
  public int handleReadingKeys()
  {
    int keys = pollNewKeysSecondary();
    if (keys != 0)
    {
      hudDirty = 1;
      if ((keys & 8) != 0 && (keys & 0x8000) == 0)
      {
        board.lineIndex++;
        if (board.lineIndex + (linesPerScreen - 1) > board.wrappedLines.size())
          board.lineIndex--;
      }
      else if ((keys & 1) != 0 && (keys & 0x100) == 0 || (keys & 0x100) != 0)
      {
        board.lineIndex--;
        if (board.lineIndex < 0)
          board.lineIndex = 0;
      }
      else if ((keys & 0x10) == 0 && (keys & 2) == 0 && (keys & 4) == 0 && (keys & 0x100000) == 0
               && (keys & 0x200000) == 0 && (keys & 0x1000) == 0)
      {
        if ((keys & 0x20) != 0)
        {
          form.inGameMenu = true;
          if (runPauseMenu() == 6)
            return 6;
          form.inGameMenu = false;
          resetTimer = true;
        }
      }
      else
      {
        inputMode = 1;
        inputBlockUntil = System.currentTimeMillis() + 500L;
      }
    }
    return 7;
  }

  // Moves the cursor over the answers and the enabled bonus buttons
  private void moveSelection(int step)
  {
    // extra adds the three bonus buttons to the cycle only for single-player normal questions.
    // With 4 answers and extra 3, a step of 1 from 6 gives 7 % 7 = 0, and a step of -1 from 0
    // gives -1, replaced by 6. Disabled entries are skipped, so at least one must be enabled.
    int extra = 3;
    boardDirty = 1;
    statusDirty = 1;
    if (variant == 1 || pickMode == 0 || pickMode == 1 || board.state.mode == 4)
      extra = 0;
    do
    {
      selectedCell += step;
      selectedCell %= board.activeOptions + extra;
      if (selectedCell < 0)
        selectedCell = board.activeOptions - 1 + extra;
    }
    while (bonusEnabled(selectedCell) == 0 && optionEnabled(selectedCell) == 0);
  }

  /**
   * Indices past the answers count as disabled.
   */
  private int optionEnabled(int index)
  {
    if (index > board.activeOptions - 1)
      return 0;
    return board.state.optionActive[index];
  }

  /**
   * Indices below activeOptions are answers, not buttons; button b is enabled when bit 1, 2 or 4
   * of this mode's stats.x is set.
   */
  private int bonusEnabled(int index)
  {
    int[] masks = { 1, 2, 4 };
    if (index < board.activeOptions)
      return 0;
    int bonus = index - board.activeOptions;
    if ((gameData.stats[roundMode].x & masks[bonus]) != masks[bonus])
      return 0;
    return 1;
  }

  /**
   * Draws the loading text centred near the bottom on black.
   */
  void paintLoading(Graphics g)
  {
    g.setColor(0xFF000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int w = measureGlyphs(stringToGlyphs(strings.strings[1], 0), 0);
    int h = getFontHeight(0);
    drawText(g, screenWidth / 2 - w / 2 - 2, screenHeight - h - 3, strings.strings[1], accentColor, 8 | cellWidth,
             null, 0, 0, false);
  }

  void showLoading()
  {
    screenId = 9;
    refreshSize();
  }

  void pauseTimer()
  {
    saveTimer();
  }

  void resumeTimer()
  {
    restoreTimer();
  }

  // In-game pause menu; returns 6 when the player quits the level, 7 to go on
  int runPauseMenu()
  {
    // Stores the countdown, then rebuilds the menu each pass: row 0 toggles sound and stays, 7 or
    // back resumes on the question screen with the countdown restored, and 6 returns 6 to end the
    // level.
    showLoading();
    saveTimer();
    setScreen(2);
    ensureFonts();
    if (gameData.mode == 1)
      strings.strings[8].toLowerCase();
    else
      strings.strings[9].toLowerCase();
    int r;
    for (;;)
    {
      if (soundAlert.enabled)
      {
        gameData.mode = 1;
        strings.strings[8].toLowerCase();
      }
      else
      {
        gameData.mode = 0;
        strings.strings[9].toLowerCase();
        soundAlert.setEnabled(false);
        soundAlert.stop();
      }
      String sound;
      if (gameData.mode == 0)
      {
        sound = strings.strings[9].toLowerCase();
        soundAlert.setEnabled(false);
        soundAlert.stop();
      }
      else
      {
        sound = strings.strings[8].toLowerCase();
        soundAlert.setEnabled(true);
      }
      form.setHeader(null);
      form.addChoice(sound, 0, 6);
      form.addOption(strings.strings[71].toLowerCase(), 7);
      form.addOption(strings.strings[72].toLowerCase(), 6);
      boardDirty = 1;
      hudDirty = 1;
      statusDirty = 1;
      r = form.select(0, 2, 0);
      restoreTimer();
      boardDirty = 1;
      hudDirty = 1;
      statusDirty = 1;
      if (r != 0)
        break;
      switch (form.lastAction)
      {
        case 2:
        case 4:
        case 16:
        case 32:
          if (gameData.mode == 0)
          {
            gameData.mode = 1;
            strings.strings[8].toLowerCase();
            soundAlert.setEnabled(true);
          }
          else
          {
            gameData.mode = 0;
            strings.strings[9].toLowerCase();
            soundAlert.setEnabled(false);
            soundAlert.stop();
          }
          break;
      }
    }
    if (r != 7 && r != -1)
    {
      resetTimer = true;
      return 6;
    }
    resetTimer = true;
    setScreen(3);
    return 7;
  }

  /**
   * pausedRemaining = graceUntil - (now - stampMs); restoreTimer sets stampMs = now -
   * pausedRemaining, so the pair carries that value across a pause.
   */
  void saveTimer()
  {
    pausedRemaining = graceUntil - (System.currentTimeMillis() - stampMs);
  }

  void restoreTimer()
  {
    stampMs = System.currentTimeMillis() - pausedRemaining;
  }

  // Slot that holds the right answer
  int correctSlot()
  {
    // correctOption is 1-based and slotCells holds 0-based option indices: correctOption 3 with
    // slotCells {1, 3, 2, 0} returns slot 2. Returns 0 when no slot matches.
    for (int c = 0; c < 4; c++)
    {
      if (slotCells[c] == board.state.correctOption - 1)
        return c;
    }
    return 0;
  }

  /**
   * Only for single player on normal questions. Each bonus needs its bit in this mode's stats.x
   * and clears it when used: 7 answers correctly, 8 refills the ten markers, 9 disables the first
   * two wrong slots and puts the selection on the last enabled slot; with the right answer in slot
   * 2, slots 0 and 1 go and the selection lands on 3.
   */
  public void useBonus(int bonus)
  {
    if (variant != 1 && pickMode != 0 && pickMode != 1)
    {
      switch (bonus)
      {
        case 7:
          if ((gameData.stats[roundMode].x & 1) == 1)
          {
            gameData.stats[roundMode].x ^= 1;
            statusDirty = 1;
            answer(correctSlot());
          }
          break;

        case 8:
          if ((gameData.stats[roundMode].x & 2) == 2)
          {
            gameData.stats[roundMode].x ^= 2;
            hintsLeft = 10;
          }
          break;

        case 9:
          if ((gameData.stats[roundMode].x & 4) == 4)
          {
            gameData.stats[roundMode].x ^= 4;
            int removed = 0;
            correctSlot();
            for (int c = 0; c < 4; c++)
            {
              if (correctSlot() != c && removed < 2)
              {
                board.state.optionActive[c] = 0;
                removed++;
              }
              else
              {
                board.state.optionActive[c] = 1;
                selectedCell = c;
              }
            }
            statusDirty = 1;
          }
          break;
      }
    }
  }

  /**
   * Answers go to answer, bonus indices to useBonus (7, 8, 9 in button order); questions in state
   * mode 4 record a pick through selectItem instead.
   */
  public void selectOption(int option)
  {
    this.selectedCell = option;
    if (board.state.mode != 4)
    {
      if (this.selectedCell < board.activeOptions)
      {
        answer(this.selectedCell);
        boardDirty = 1;
        statusDirty = 1;
      }
      else
      {
        boardDirty = 1;
        statusDirty = 1;
        useBonus((new int[] { 7, 8, 9 })[this.selectedCell - board.activeOptions]);
      }
    }
    else if (this.selectedCell < board.activeOptions)
    {
      selectItem(this.selectedCell);
      boardDirty = 1;
      statusDirty = 1;
    }
  }

  /**
   * Records the option's value in the chart, creating the chart first when needed, and ends the
   * question as right.
   */
  public void selectItem(int index)
  {
    int id = board.state.optionValues[index];
    if (chart == null)
      chart = new HudRenderer(this);
    chart.addResult(id, (byte) 1);
    roundState = 1;
    boardDirty = 1;
  }

  // Scores the chosen slot against the right answer
  public void answer(int slot)
  {
    // Normal questions map the slot through slotCells; bonus questions use it directly.
    int option = slot;
    if (variant == 0)
      option = slotCells[slot];
    if (board.state.mode == 2)
    {
      for (int c = 0; c < cellCount; c++)
        cellLit[c] = false;
    }
    if (board.state.correctOption == option + 1)
    {
      soundAlert.play(0);
      roundState = 1;
      this.lastCellIndex = slot;
      selectedCell = slot;
      if (variant == 1)
      {
        grantBonus();
        soundAlert.play(2);
        font = getFont(textFontId);
        board.addSection(upgradeKind, font);
      }
      else
      {
        if (!breakTurn)
        {
          // Answering with 9 or more markers left raises the speed by 1, later answers reset it to
          // 1; it is capped at 25 and gameData.lap keeps the highest value reached.
          if (this.hintsLeft >= 9)
            gameData.items[gameData.slotCount].speed++;
          else
            gameData.items[gameData.slotCount].speed = 1;
          if (gameData.items[gameData.slotCount].speed >= 25)
            gameData.items[gameData.slotCount].speed = 25;
          if (gameData.items[gameData.slotCount].speed > gameData.lap)
            gameData.lap = gameData.items[gameData.slotCount].speed;
          // Points start at the markers left: easy takes 9/10 with at least 1 (10 gives 9, 1 gives
          // 1); hard takes 12/10 with at least markers + 1 when rounding falls below (10 gives
          // 12).
          int points = this.hintsLeft;
          if (difficulty == difficultyEasy)
          {
            points = points * 9 / 10;
            if (points < 1)
              points = 1;
          }
          else if (difficulty == difficultyHard)
          {
            points = points * 12 / 10;
            if (points < this.hintsLeft)
              points = this.hintsLeft + 1;
          }
          // Example: 9 markers on normal with speed 3 adds 27 hits.
          gameData.items[gameData.slotCount].hits += points * gameData.items[gameData.slotCount].speed;
          lastBonus = points;
        }
        else if (typedValue == 0)
        {
          gameData.items[gameData.slotCount].hits++;
        }
        else
        {
          gameData.items[gameData.slotCount].hits += typedValue;
        }
        if (roundMode < 4)
        {
          if (chart != null)
            chart.addCategoryScore(roundMode, (byte) 1);
        }
        else if (roundMode == 5)
        {
          int category = board.tierFor(cellOrder[roundIndex]);
          if (chart != null)
            chart.addCategoryScore(category, (byte) 1);
        }
        showFeedback(roundState);
      }
      boardDirty = 1;
      gameData.items[gameData.slotCount].score++;
      applyPenalty(1);
    }
    else
    {
      soundAlert.play(1);
      roundState = 2;
      // A wrong answer spends all markers; a wrong wager answer subtracts the stake.
      this.hintsLeft = 0;
      boardDirty = 1;
      gameData.items[gameData.slotCount].misses++;
      this.lastCellIndex = slot;
      selectedCell = slot;
      applyPenalty(2);
      if (variant == 1)
      {
        font = getFont(textFontId);
        board.addSection(0, font);
      }
      else
      {
        if (breakTurn)
          gameData.items[gameData.slotCount].hits -= typedValue;
        showFeedback(roundState);
      }
      if (roundMode < 4)
      {
        if (chart != null)
          chart.addCategoryScore(roundMode, (byte) -1);
      }
      else if (roundMode == 5)
      {
        int category = board.tierFor(cellOrder[roundIndex]);
        if (chart != null)
          chart.addCategoryScore(category, (byte) -1);
      }
    }
    lastAnswerAt = System.currentTimeMillis();
  }

  // Builds the text shown after an answer (1: right, 2: wrong, 4: time out)
  public void showFeedback(int result)
  {
    // Builds the feedback text by result and game type, then lays it out for scrolling; quick mode
    // 6 gets one fixed text.
    String s = "";
    if (roundMode == 6)
    {
      board.layoutText(strings.strings[123] + "||" + strings.strings[50], font, 0);
      return;
    }
    if (board.state.mode != 4)
    {
      switch (result)
      {
        case 1:
          s = strings.strings[33] + "|";
          if (breakTurn)
            s = s + strings.strings[94] + " " + typedValue + " " + strings.strings[48] + ".|";
          break;

        case 2:
          s = strings.strings[34] + "|";
          if (breakTurn)
          {
            s = s + strings.strings[95] + " " + typedValue + " " + strings.strings[48] + "|";
            break;
          }
          // A wrong answer outside a wager turn resets the speed to 1, as a timeout does.
          gameData.items[gameData.slotCount].speed = 1;
          break;

        case 4:
          s = strings.strings[35] + "|";
          if (breakTurn)
            s = s + strings.strings[95] + " " + typedValue + " " + strings.strings[48] + "|";
          if (!breakTurn)
            gameData.items[gameData.slotCount].speed = 1;
          break;
      }
      // Multiplayer and bonus questions get the short text; type 0 multiplayer adds the lost-level
      // line and a line when the player is knocked out.
      if (inGame == 0 || variant == 1)
      {
        if (inGame == 0 && pickMode == 0)
        {
          if (result == 2)
            s = s + strings.strings[131] + "|";
          if (!gameData.items[gameData.slotCount].active)
            s = s + strings.strings[32] + " " + strings.strings[105] + " " + (gameData.slotCount + 1) + "|";
        }
        board.layoutText(s + strings.strings[50], font, 0);
        return;
      }
      int hits = gameData.items[gameData.slotCount].hits;
      int best = gameData.stats[roundMode].y;
      if (hits == 1)
      {
        if (!breakTurn)
          s = s + "(" + (roundIndex + 1) + "/" + roundLength + ")|";
      }
      else if (roundMode != 4)
      {
        if (!breakTurn)
          s = s + "(" + (roundIndex + 1) + "/" + roundLength + ")|";
      }
      else
      {
        s = s + "(" + (roundIndex + 1) + "/" + roundLength + ")|";
      }
      if (inGame > 0)
      {
        if (!breakTurn && result == 1)
        {
          if (difficulty == difficultyEasy)
            s = s + strings.strings[16] + " " + strings.strings[17] + "|";
          else if (difficulty == difficultyNormal)
            s = s + strings.strings[16] + " " + strings.strings[18] + "|";
          else if (difficulty == difficultyHard)
            s = s + strings.strings[16] + " " + strings.strings[19] + "|";
          // Right answers show the points formula, lastBonus times speed, for example 9x3 = 27.
          s = s + strings.strings[158] + " " + lastBonus + "x" + gameData.items[gameData.slotCount].speed + " = "
              + (lastBonus * gameData.items[gameData.slotCount].speed) + "|";
        }
        // The best shown is the larger of the stored best and the current hits.
        if (best >= hits)
          s = s + strings.strings[79] + " " + best;
        else if (best < hits)
          s = s + strings.strings[79] + " " + hits;
      }
      else
      {
        s = s + strings.strings[123];
      }
    }
    board.layoutText(s + "|" + strings.strings[50], font, 0);
  }

  // Full-screen image fading from black to colorB over the given percentage of the height
  private Image createGradient(int colorA, int colorB, int percent)
  {
    // percent is clamped to 1..100. The ramp covers the top percent * screenHeight / 100 rows and
    // the remaining rows are filled with colorB.
    System.gc();
    Image image = Image.createImage(screenWidth, screenHeight);
    Graphics g = image.getGraphics();
    gradientColorA = colorA;
    gradientColorB = colorB;
    if (percent <= 0)
      percent = 1;
    else if (percent > 100)
      percent = 100;
    int fill = colorB;
    int start = 0xFF000000;
    int startB = start & 0xff;
    int startShift = start >> 8;
    int startG = startShift & 0xff;
    int startR = startShift >> 8 & 0xff;
    int endB = colorB & 0xff;
    int endShift = colorB >> 8;
    int endG = endShift & 0xff;
    int endR = endShift >> 8 & 0xff;
    // Example: height 208 at 80 percent gives 166 ramp rows and 42 flat rows.
    int flat = screenHeight - percent * screenHeight / 100;
    int rows = screenHeight - flat;
    int step = 0;
    int dR = endR - startR;
    int dG = endG - startG;
    int dB = endB - startB;
    for (int y = 0; y < rows; y++)
    {
      // Each channel grows linearly from black: row y gets y * d / rows of the channel difference
      // d.
      int color = 0xff000000 | ((step * dR / rows) << 16) | ((step * dG / rows) << 8) | (step * dB / rows);
      step++;
      g.setColor(color);
      g.fillRect(0, y, screenWidth, 1);
    }
    g.setColor(fill);
    g.fillRect(0, rows, screenWidth, screenHeight - rows);
    return image;
  }

  // Builds the background tile map for the screen size and sets up the layout areas
  public byte[] buildTileMap()
  {
    // Builds the tile map once per run: top rows and bottom rows come from the map file, the rows
    // between are filled, and the content box, clip areas and line counts are derived from the
    // result.
    if (screenWidth < 127)
    {
      fillTile = 7;
      startTile = 1;
      hintTile = 0;
      markerTile = 0;
      tileCols = 1;
      tileRows = 1;
    }
    else if (screenWidth >= 127 && screenWidth < 177)
    {
      fillTile = 30;
      startTile = 1;
      hintTile = 29;
      markerTile = 18;
    }
    else
    {
      fillTile = 2;
      startTile = 1;
      hintTile = 50;
      markerTile = 37;
    }
    // Columns round up only when more than half a tile remains: 176 gives 11, 220 gives 14, 130
    // gives 8.
    int cols = screenWidth / 16;
    int rows = screenHeight / 16;
    if (screenWidth % 16 > 8)
      cols++;
    byte[] map = new byte[cols * rows];
    try
    {
      InputStream in = getClass().getResourceAsStream("/background_tiles.map");
      DataInputStream stream = new DataInputStream(in);
      // The map file starts with one byte not used here, then its width in tiles, then rows of
      // tile ids.
      stream.readByte();
      byte mapWidth = stream.readByte();
      if (screenHeight < 160)
        tileRows -= 2;
      int topCount = tileCols * mapWidth;
      int bottomCount = tileRows * mapWidth;
      int pos = 0;
      int col = 0;
      int rowStart = 0;
      int usedCols = cols;
      if (usedCols > mapWidth)
        usedCols = mapWidth;
      // Top rows: the first usedCols ids of each file row go into the screen row and extra ids are
      // read and dropped; pos jumps to the next screen row when the file row ends.
      for (int c = 0; c < topCount; c++)
      {
        if (col < usedCols)
        {
          map[pos] = stream.readByte();
          if (map[pos] == startTile)
          {
            boardX = pos % cols * 16;
            boardY = pos / cols * 16;
          }
          pos++;
        }
        else
        {
          stream.readByte();
        }
        if (++col >= mapWidth)
        {
          col = 0;
          rowStart += cols;
          pos = rowStart;
        }
      }
      // The bottom block starts tileRows rows before the end, one row higher on screens wider than
      // 176.
      int bottomPos = map.length - tileRows * cols;
      if (screenWidth >= 127 && screenWidth < 177)
        bottomPos = map.length - tileRows * cols;
      else if (screenWidth > 176)
        bottomPos = map.length - tileRows * cols - cols;
      int bottomCol = 0;
      int bottomRowStart = bottomPos;
      // Spare columns of a wider file are split around the bottom block: shift is half of them, a
      // single spare column counting as two, and each tile is also copied shift cells to the left.
      int spare = mapWidth - usedCols;
      if (spare == 1)
        spare = 2;
      int shift = spare / 2;
      for (int c = map.length - bottomCount; c < map.length; c++)
      {
        if (bottomCol < usedCols)
        {
          map[bottomPos] = stream.readByte();
          if (map[bottomPos] == hintTile)
          {
            hintX = (bottomPos + 1) % cols * 16;
            hintY = (bottomPos + 1) / cols * 16;
            if (screenWidth > 127 && screenWidth < 177)
              hintY -= 4;
            else if (screenWidth > 208)
              hintY += 4;
          }
          else if (map[bottomPos] == markerTile)
          {
            markerX = bottomPos % cols * 16;
            markerY = bottomPos / cols * 16;
            if (screenWidth <= 127)
            {
              markerX -= 5;
              markerY += 3;
            }
            else if (screenWidth > 127 && screenWidth < 177)
            {
              markerX += 8;
              markerY += 3;
            }
            else if (screenWidth > 176 && screenWidth < 209)
            {
              markerY += 7;
              markerX -= 14;
            }
            else
            {
              markerY += 7;
            }
          }
          if (bottomCol >= shift)
            map[bottomPos - shift] = map[bottomPos];
          bottomPos++;
        }
        else
        {
          stream.readByte();
        }
        if (++bottomCol >= mapWidth)
        {
          bottomCol = 0;
          bottomRowStart += cols;
          bottomPos = bottomRowStart;
        }
      }
      // Rows between the top and bottom blocks are filled with fillTile, at least three rows;
      // narrow screens fill the full width, others leave one tile at each side.
      int firstRow = tileCols - 1;
      int lastRow = rows - tileRows;
      if (lastRow < firstRow + 3)
        lastRow = firstRow + 3;
      tileSpan = 64;
      if (screenWidth <= 128)
        tileSpan = 16;
      for (int row = firstRow; row < lastRow; row++)
      {
        if (screenWidth <= 128)
        {
          for (int c = 0; c < cols; c++)
            map[c + row * cols] = fillTile;
          contentTop = firstRow * 16;
          contentLeft = 2;
        }
        else
        {
          for (int c = 1; c < cols - 1; c++)
            map[c + row * cols] = fillTile;
          contentTop = firstRow * 16;
          contentLeft = 16;
        }
      }
      contentBottom = lastRow * 16;
      if (screenWidth > 128)
        contentWidth = (cols - 1) * 16;
      else
        contentWidth = cols * 16;
      // Three stacked clip areas: above the content box, the box itself and everything below it.
      rowViewX = 0;
      rowViewY = 0;
      rowViewW = screenWidth;
      rowViewH = contentTop;
      boardViewX = 0;
      boardViewY = contentTop;
      boardViewW = screenWidth;
      boardViewH = contentBottom - contentTop;
      statusViewX = 0;
      statusViewY = contentBottom;
      statusViewW = screenWidth;
      statusViewH = screenHeight - contentBottom;
      // Text capacity of the content box: 96 pixels with 12 pixel lines gives 96 / 12 + 1 = 9
      // small lines.
      linesPerScreen = (contentBottom - contentTop) / smallFontHeight + 1;
      bigLinesPerScreen = (contentBottom - contentTop) / bigFontHeight;
      in.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // On screens wider than 127 the result uses a row stride of cols + 1, index c + row * (cols +
    // 1); narrow screens keep stride cols. The array has one spare row and column.
    byte[] result = new byte[(cols + 1) * (rows + 1)];
    if (screenWidth > 127)
    {
      for (int row = 0; row < rows; row++)
      {
        int offset = row;
        for (int c = 0; c < cols; c++)
          result[c + offset + row * cols] = map[c + row * cols];
      }
    }
    else
    {
      for (int row = 0; row < rows; row++)
      {
        int offset = 0;
        for (int c = 0; c < cols; c++)
          result[c + offset + row * cols] = map[c + row * cols];
      }
    }
    // The last cols + 1 cells, or 2 * cols + 2 on screens wider than 176, are set to fillTile.
    int tail = result.length - cols - 1;
    if (screenWidth > 176)
      tail = result.length - cols * 2 - 2;
    for (int c = tail; c < result.length; c++)
      result[c] = fillTile;
    return result;
  }

  /**
   * Draws the track across the top of the content box and the lanes under it. The lane at
   * laneIndex uses frames 32 and 33, the rest 37 and 38, and the track switches to frames 29 and
   * 30 while laneIndex is 0. Lanes are drawn right to left, (laneWidth + laneGap) / 2 apart.
   */
  public void paintBackdrop(Graphics g)
  {
    int frame = 34;
    if (laneIndex == 0)
      frame = 29;
    int y = contentTop - trackTopY;
    int laneY = contentTop - laneTopY;
    spriteSheet.drawFrame(g, halfTileWidth, y, frame, false, false, 20);
    int mid = 35;
    if (laneIndex == 0)
      mid = 30;
    for (int c = 0; c < trackCount - 2; c++)
    {
      spriteSheet.drawFrame(g, halfTileWidth + trackLeftX + c * trackStepX, y, mid, false, false, 20);
    }
    for (int c = laneCount - 1; c > -1; c--)
    {
      int top = 37;
      if (c == laneIndex)
        top = 32;
      spriteSheet.drawFrame(g, laneStartX + c * ((laneWidth + laneGap) / 2) - laneGap / 2, y, top, false, false, 20);
      int bottom = 38;
      if (c == laneIndex)
        bottom = 33;
      spriteSheet.drawFrame(g, laneStartX + laneGap / 2 + c * ((laneWidth + laneGap) / 2), laneY, bottom, false, false,
                            20);
    }
    needsBackdropPaint = false;
  }

  /**
   * Reads the server host from the application properties and packs the ids into the request
   * header.
   */
  public void loadSettings()
  {
    String host = midlet.getAppProperty("Score-Server");
    if (host != null)
      serverHost = host;
    setRequestHeader(userId, appId, protocolVersion, sessionSeed);
  }

  // Packs the three ids big-endian into the request header
  public void setRequestHeader(int user, int app, int version, int flags)
  {
    // Example: user 0x01020304 becomes bytes 01 02 03 04 at indices 0 to 3.
    requestHeader[0] = (byte) ((user & 0xff000000) >>> 24);
    requestHeader[1] = (byte) ((user & 0xff0000) >>> 16);
    requestHeader[2] = (byte) ((user & 0xff00) >>> 8);
    requestHeader[3] = (byte) (user & 0xff);
    requestHeader[4] = (byte) ((app & 0xff000000) >>> 24);
    requestHeader[5] = (byte) ((app & 0xff0000) >>> 16);
    requestHeader[6] = (byte) ((app & 0xff00) >>> 8);
    requestHeader[7] = (byte) (app & 0xff);
    requestHeader[8] = (byte) ((version & 0xff000000) >>> 24);
    requestHeader[9] = (byte) ((version & 0xff0000) >>> 16);
    requestHeader[10] = (byte) ((version & 0xff00) >>> 8);
    requestHeader[11] = (byte) (version & 0xff);
    this.requestFlags = flags;
  }

  /**
   * Builds the HTTPS address from the host; register, submit and fetchTable call this before each
   * request.
   */
  private void setServer(String host)
  {
    serverUrl = "https://" + host + "/glbs/asn1";
  }

  /**
   * Opens a POST to serverUrl and writes the leading byte 2 and the command; readStatus expects
   * the reply to start with 2 as well.
   */
  private void openRequest(byte command) throws IOException
  {
    httpConnection = (HttpConnection) Connector.open(serverUrl);
    httpConnection.setRequestMethod("POST");
    httpConnection.setRequestProperty("Cache-Control", "no-cache");
    outputStream = new DataOutputStream(httpConnection.openOutputStream());
    outputStream.writeByte(2);
    outputStream.writeByte(command);
  }

  /**
   * Closes and nulls each open part, so callers may run it again after a failure.
   */
  private void closeConnection()
  {
    try
    {
      if (inputStream != null)
      {
        inputStream.close();
        inputStream = null;
      }
      if (outputStream != null)
      {
        outputStream.close();
        outputStream = null;
      }
      if (httpConnection != null)
      {
        httpConnection.close();
        httpConnection = null;
      }
    }
    catch (IOException e)
    {
      // errors while closing are ignored
    }
  }

  // Reads the reply header; 17 marks a transport error
  private byte readStatus() throws IOException
  {
    // A response code other than 200 or a first byte other than 2 returns 17 after closing. Status
    // -128 means an error code follows, which readError returns.
    if (httpConnection.getResponseCode() != 200)
    {
      closeConnection();
      return 17;
    }
    inputStream = new DataInputStream(httpConnection.openInputStream());
    if (inputStream.readByte() != 2)
    {
      closeConnection();
      return 17;
    }
    byte status = inputStream.readByte();
    if (status == -128)
      return readError(inputStream);
    return status;
  }

  /**
   * Command 0 sends name and password, each after a length byte. Reply status 1 becomes 127; any
   * other status is returned after closing.
   */
  public byte register(String host, byte[] name, int nameLength, byte[] password, int passwordLength)
      throws IOException
  {
    setServer(host);
    openRequest((byte) 0);
    outputStream.writeByte(nameLength);
    outputStream.write(name, 0, nameLength);
    outputStream.writeByte(passwordLength);
    outputStream.write(password, 0, passwordLength);
    byte status = readStatus();
    if (status != 1)
    {
      closeConnection();
      return status;
    }
    closeConnection();
    return 127;
  }

  /**
   * Command 35 sends name, password, the 12-byte header, the score as a 4-byte int, then
   * length-prefixed extra and phone bytes. Reply 36 means accepted and becomes 127.
   */
  public byte submit(String host, byte[] name, int nameLength, byte[] password, int passwordLength, long score,
                     byte[] extra, int extraLength, byte[] phone, int phoneLength) throws IOException
  {
    setServer(host);
    openRequest((byte) 35);
    outputStream.writeByte(nameLength);
    outputStream.write(name, 0, nameLength);
    outputStream.writeByte(passwordLength);
    if (passwordLength > 0)
      outputStream.write(password, 0, passwordLength);
    outputStream.write(requestHeader);
    outputStream.writeInt((int) score);
    outputStream.writeByte(extraLength);
    if (extraLength > 0)
      outputStream.write(extra, 0, extraLength);
    outputStream.writeByte(phoneLength);
    if (phoneLength > 0)
      outputStream.write(phone);
    byte status = readStatus();
    if (status != 36)
    {
      closeConnection();
      return status;
    }
    closeConnection();
    return 127;
  }

  /**
   * Command 39 sends name, the user id or zero, the app id, the version or zero, password, table
   * number, extended flag, offset and count. Reply 40 is followed by a row count and that many
   * rows, read into freshly allocated parallel arrays.
   */
  public byte fetchTable(String host, byte[] name, int nameLength, byte[] password, int passwordLength, byte table,
                         boolean noUser, boolean noVersion, boolean extended, int offset, int count)
      throws IOException
  {
    setServer(host);
    openRequest((byte) 39);
    outputStream.writeByte(nameLength);
    if (nameLength > 0)
      outputStream.write(name, 0, nameLength);
    if (noUser)
      outputStream.writeInt(0);
    else
      outputStream.write(requestHeader, 0, 4);
    outputStream.write(requestHeader, 4, 4);
    if (noVersion)
      outputStream.writeInt(0);
    else
      outputStream.write(requestHeader, 8, 4);
    outputStream.writeByte(passwordLength);
    if (passwordLength > 0)
      outputStream.write(password, 0, passwordLength);
    outputStream.writeByte(table);
    if (extended)
      outputStream.writeByte(1);
    else
      outputStream.writeByte(0);
    outputStream.writeByte(offset);
    outputStream.writeByte(count);
    byte status = readStatus();
    if (status != 40)
    {
      closeConnection();
      return status;
    }
    int entries = inputStream.readUnsignedByte();
    entryTimes = null;
    entryScores = null;
    entryBodies = null;
    entryExtras = null;
    entryNames = null;
    entryBodies = null;
    entryStrings = null;
    entryEncodings = null;
    System.gc();
    entryTimes = new long[entries];
    entryScores = new int[entries];
    entryBodies = new byte[entries][];
    entryExtras = new byte[entries][];
    entryNames = new byte[entries][];
    entryBodies = new byte[entries][];
    entryStrings = new String[entries];
    entryEncodings = new int[entries];
    for (int c = 0; c < entries; c++)
      readEntry(c, inputStream, sessionSeed);
    closeConnection();
    return 127;
  }

  /**
   * Stores the encoding for entryName, then reads the row.
   */
  public void readEntry(int index, DataInputStream stream, int encoding) throws IOException
  {
    entryEncodings[index] = encoding;
    readEntryData(index, stream);
  }

  /**
   * Row layout: length-prefixed body bytes, a 4-byte score, a 4-byte time read as unsigned, then
   * length-prefixed name and extra bytes. A buffer is reused when its length already matches.
   */
  void readEntryData(int index, DataInputStream stream) throws IOException
  {
    int nameLength = stream.readUnsignedByte();
    if (entryBodies[index] == null || nameLength != entryBodies[index].length)
      entryBodies[index] = new byte[nameLength];
    stream.readFully(entryBodies[index]);
    entryScores[index] = stream.readInt();
    // Masking with 0xffffffffL keeps values above 2^31 positive: -1 becomes 4294967295.
    entryTimes[index] = stream.readInt() & 0xffffffffL;
    int namesLength = stream.readUnsignedByte();
    if (entryNames[index] == null || namesLength != entryNames[index].length)
      entryNames[index] = new byte[namesLength];
    stream.readFully(entryNames[index]);
    int extraLength = stream.readUnsignedByte();
    if (entryExtras[index] == null || extraLength != entryExtras[index].length)
      entryExtras[index] = new byte[extraLength];
    stream.readFully(entryExtras[index]);
  }

  /**
   * Decodes the row's body once, as ISO8859_1 for encoding 0 and UTF8 otherwise, and caches the
   * string; it stays null when the encoding is unsupported.
   */
  public String entryName(int index)
  {
    if (entryStrings[index] == null)
    {
      String encoding = entryEncodings[index] == 0 ? "ISO8859_1" : "UTF8";
      try
      {
        entryStrings[index] = new String(entryBodies[index], encoding);
      }
      catch (UnsupportedEncodingException e)
      {
        // the name stays null
      }
    }
    return entryStrings[index];
  }

  /**
   * Reads the error code byte and closes the connection.
   */
  public byte readError(DataInputStream stream) throws IOException
  {
    byte code = stream.readByte();
    closeConnection();
    return code;
  }

  /**
   * Starts editing with the given text, or an empty buffer for null, the cursor at the end and no
   * pending character.
   */
  public void startInput(String text)
  {
    if (text == null)
      text = "";
    inputBuffer = new StringBuffer(text);
    cursorPos = inputBuffer.length();
    lastTypeMs = 0L;
    cycleIndex = 0;
    lastKey = -1;
    pendingInsert = false;
  }

  // Multi-tap text entry: repeated presses of a key cycle through its characters
  public void handleTyping(int keys, boolean digitsOnly, int maxLength)
  {
    // Bits 2 and 4 are ignored. 0x80000 deletes the character before the cursor, committing a
    // pending one first. Other keys cycle through keyChars: on a text field, pressing 2 three
    // times within a second leaves 'c' at one position.
    if ((keys & 2) == 0 && (keys & 4) == 0)
    {
      if ((keys & 0x80000) != 0)
      {
        if (pendingInsert)
          cursorPos++;
        if (cursorPos > 0)
        {
          inputBuffer.deleteCharAt(cursorPos - 1);
          cursorPos--;
        }
        this.lastKey = 0;
        pendingInsert = false;
      }
      else if (keys != 0)
      {
        char[] chars = keyChars(keys, digitsOnly);
        if (chars != null)
        {
          // The same key again before lastTypeMs cycles to the next character in place, wrapping
          // to the first.
          if (this.lastKey == keys && System.currentTimeMillis() <= lastTypeMs)
          {
            if (++cycleIndex >= chars.length)
              cycleIndex = 0;
            pendingInsert = true;
          }
          else
          {
            // A different key or an expired window commits the pending character by moving past
            // it.
            if (pendingInsert)
              cursorPos++;
            cycleIndex = 0;
            pendingInsert = false;
          }
          // The character is replaced while cycling and inserted or appended otherwise; new
          // characters stop once cursorPos reaches maxLength.
          if (cursorPos < inputBuffer.length())
          {
            if (pendingInsert)
            {
              inputBuffer.setCharAt(cursorPos, chars[cycleIndex]);
            }
            else if (cursorPos < maxLength)
            {
              inputBuffer.insert(cursorPos, chars[cycleIndex]);
              pendingInsert = true;
            }
          }
          else if (cursorPos < maxLength)
          {
            inputBuffer.append(chars[cycleIndex]);
            pendingInsert = true;
          }
          // Letters may be cycled for 1000 ms; digit fields use 10 ms, so each press adds a new
          // digit.
          if (!digitsOnly)
            lastTypeMs = System.currentTimeMillis() + 1000L;
          else
            lastTypeMs = System.currentTimeMillis() + 10L;
        }
        this.lastKey = keys;
      }
    }
  }

  /**
   * Masks to the keypad bits, so only a single pressed digit key matches. Key 1 offers
   * punctuation, 2 to 9 their letters followed by the digit, 0 only '0'; digit-only fields get
   * just the digit. Any other value returns null, which handleTyping ignores.
   */
  private char[] keyChars(int keys, boolean digitsOnly)
  {
    switch (keys & 0x1fff80)
    {
      case 42:
        if (!digitsOnly)
          return new char[] { ' ' };
        break;
      case 128:
        if (!digitsOnly)
          return new char[] { '1', '.', '?', '!', ',', '@', '\'', '-', '_', ':', ';', '(', ')', '&', '"', '~',
                              '%', '$', '+', '*', '/', '\\', '[', ']', '=', '>', '<', '#' };
        return new char[] { '1' };
      case 256:
        if (!digitsOnly)
          return new char[] { 'a', 'b', 'c', '2' };
        return new char[] { '2' };
      case 1024:
        if (!digitsOnly)
          return new char[] { 'd', 'e', 'f', '3' };
        return new char[] { '3' };
      case 2048:
        if (!digitsOnly)
          return new char[] { 'g', 'h', 'i', '4' };
        return new char[] { '4' };
      case 4096:
        if (!digitsOnly)
          return new char[] { 'j', 'k', 'l', '5' };
        return new char[] { '5' };
      case 8192:
        if (!digitsOnly)
          return new char[] { 'm', 'n', 'o', '6' };
        return new char[] { '6' };
      case 16384:
        if (!digitsOnly)
          return new char[] { 'p', 'q', 'r', 's', '7' };
        return new char[] { '7' };
      case 32768:
        if (!digitsOnly)
          return new char[] { 't', 'u', 'v', '8' };
        return new char[] { '8' };
      case 65536:
        if (!digitsOnly)
          return new char[] { 'w', 'x', 'y', 'z', '9' };
        return new char[] { '9' };
      case 131072:
        return new char[] { '0' };
    }
    return null;
  }
}
