import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;


public class GameScreen {
	public static final int[] levelCosts = {0, 0, 10000, 3, 5000, 3, 5000, 5};
	public static final int[] incomeRates = {100, 111, 133, 167};
	public static final int[] dropDelays = {5000, 4000, 3000, 2000};
	public static final int[] tileTable = {0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};

    private Font font;

    private int textColor;

    private Sprite glyphImage;

    private int lineHeight;

    private int baselineOffset;

    private int letterSpacing;

    private int glyphCount;

    private int[] glyphCodes;

    private int[] glyphRefs;

    private short[] glyphSrcX;

    private short[] glyphSrcY;

    private byte[] glyphWidths;

    private byte[] glyphHeights;

    private byte[] glyphOffsetX;

    private byte[] glyphOffsetY;

    private byte[] glyphAdvances;

    private byte[] blankGlyphKinds;

    private byte[] blankGlyphAdvances;

    public static String[] textTable;

    public static String textTitle;

    public static String textStart;

    public static String textContinue;

    public static String textOptions;

    public static String textHelp;

    public static String textAbout;

    public static String textExit;

    public static String textYes;

    public static String textNo;

    public static String textBack;

    public static String textOn;

    public static String textOff;

    public static String textSound;

    public static String textVibration;

    public static String textLoading;

    public static String[] menuItems;

    private static String[] helpPages;

    private static Vector pendingTasks = new Vector(3);

    public static int loadStage = -3;

    private static boolean loadFailed;

    private static String errorMessage;

    private static int errorCode;

    public static boolean paused;

    public static boolean resumed;

    public static int softKeyLeft = -1;

    public static int softKeyRight = -1;

    public static int softKeyMiddle = -1;

    public static int softKeyBack = -1;

    public static String[] softKeyLabels;

    private static GameScreen activeFont;

    public static char[] inputBuffer = new char[10];

    public static int inputCursor = -1;

    private static char lastInputChar;

    private static Sprite[] iconSprites;

    private static GameScreen menuFont;

    private static String[] dialogLines;

    private static int[] dialogLayout;

    public static int dialogWidth;

    public static char[] dialogTitle;

    public static char[] dialogBody;

    private static int dialogScroll;

    public static boolean dialogVisible;

    public static int dialogX;

    public static int dialogY;

    public static int dialogHeight;

    public static int dialogType;

    public static boolean dialogDirty;

    private static int[] scrollRange = new int[2];

    private static int scrollPosition;

    private static int scrollLimit;

    private static char[][] wrappedText;

    private static int wrappedLineCount;

    private static int wrappedFirstLine;

    private static int wrappedVisibleLines;

    private static int wrappedWidth;

    public static boolean repaintNeeded = true;

    public static Sprite backgroundSprite;

    public static Sprite frameSprite;

    public static Sprite arrowSprite;

    public static int screenWidth;

    public static int screenHeight;

    public static boolean isSmallScreen = false;

    public static boolean isTouchScreen = false;

    public static int viewX;

    public static int viewY;

    public static byte[][] tileMaps;

    public static byte[] tileFlags;

    public static int[] tileColors;

    public static short[] objectX;

    public static short[] objectY;

    public static byte[] objectTypes;

    public static byte[] objectStates;

    public static byte[] objectFrames;

    public static Sprite[] objectSprites;

    public static short[] animationLengths;

    public static short[][] animationFrames;

    public static short[][] animationDelays;

    public static boolean[] animationLoops;

    public static short[] frameCounts;

    public static byte[][] frameModuleCounts;

    public static short[][][] frameModuleIds;

    public static short[][][] frameModuleX;

    public static short[][][] frameModuleY;

    public static short[] moduleCounts;

    public static short[][] moduleSizes;

    public static short[][][] moduleRects;

    public static int[][][] collisionBoxes;

    public static byte[] layerFlags;

    public static boolean[][] layerVisibility;

    public static int[][][] layerOffsets;

    public static byte[][] layerOrders;

    public static boolean resourcesLoaded = false;

    public static String labelScore;

    public static String labelLevel;

    public static String labelTime;

    public static String labelMoney;

    public static String labelCustomers;

    public static String labelGoal;

    public static String labelBonus;

    public static String labelTotal;

    private static int stateDepth = 0;

    private static boolean stateChanging = false;

    private static Stack stateStack;

    private static Stack stateArgsStack;

    private static Integer[] stateIds;

    private static String[] menuLabels;

    private static String menuTitle;

    private static String menuFooter;

    private static int menuSelection;

    private static String[] optionLabels;

    private static String[] optionValues;

    private static String[] highScoreNames;

    private static String confirmQuestion;

    private static String confirmTitle;

    public static String versionLabel;

    private static final char[] emptyChars = "".toCharArray();

    private static Sprite[] buttonSprites;

    private static Sprite selectLeftSprite;

    private static Sprite selectRightSprite;

    private static Sprite checkSprite;

    private static char[][] helpTextLines;

    private static int helpLineCount;

    private static int helpScroll;

    private static int helpPageHeight;

    private static char[][] aboutTextLines;

    public static boolean aboutVisible = false;

    private static int aboutScroll;

    private static String aboutText;

    private static int nextTickTime = 2000000000;

    private static String[] scoreLabels;

    private static String scoreTitle;

    private static String scoreEntryPrompt;

    private static String scoreEmptyText;

    private static String scoreResetText;

    private static String scoreSavedText;

    private static String scoreRankText;

    public static boolean scoresChanged;

    public static String msgPaused;

    public static String msgGameOver;

    public static String msgLevelClear;

    public static String msgTimeUp;

    public static String msgNewRecord;

    public static String msgPressKey;

    public static String msgPleaseWait;

    public static String msgSaving;

    public static String msgLoadingError;

    public static String msgSoundQuestion;

    public static String msgQuitQuestion;

    public static String msgRestartQuestion;

    public static String msgTutorial;

    private static String msgCurrent;

    private static Sprite popupSprite;

    private static Sprite popupArrowSprite;

    private static Sprite popupIconSprite;

    private static int popupX;

    private static int popupY;

    private static int popupWidth;

    private static int popupHeight;

    private static int[] popupTimers;

    private static int popupFrame;

    private static int popupDuration;

    public static char[] popupChars;

    private static String tutorialText;

    private static String[] tutorialPages;

    private static String[] tutorialTitles;

    private static String[] hintTexts;

    private static String[] storyTexts;

    private static String[] endingTexts;

    private static int tutorialStep = 0;

    public static int tutorialPage;

    private static int tutorialTimer;

    public static String currentHint;

    public static Sprite hintSprite;

    private static int transitionPhase;

    private static int transitionTimer;

    private static int transitionDuration;

    private static int transitionFrom;

    private static int transitionTo;

    private static int transitionColor;

    private static int transitionStep;

    private static Sprite[] transitionSprites;

    public static Sprite splashSprite;

    private static Thread loaderThread;

    public static String loaderStatus;

    private static int loaderProgress;

    private static int[] loaderSteps;

    private static Sprite[] loadedSprites;

    public static final int[] sentinelValues = {2, -2000000000};

    public static final Object[] sentinelObjects = {null, null, new Integer(570360369)};

    private static int[] sentinelCopy = sentinelValues;

    private static Object[] eventArgs;

    private static int eventCount;

    private static int eventHead;

    private static int[] eventCodes = new int[8];

    private static Object[] eventData = new Object[8];

    private static int eventTail = 0;

    private static int[] comboCounts = new int[3];

    private static int[] comboTimers = new int[3];

    private static int[] comboBonuses = {20, 10, 70};

    private static int[] tipAmounts = new int[2];

    private static int[] customerQueue;

    private static int[] customerPatience;

    private static int customerCount = 0;

    private static boolean customerArrived = false;

    public static boolean rushHour;

    private static int rushTimer = 0;

    private static boolean[] tableOccupied = new boolean[5];

    private static int[] tableOrders = new int[5];

    private static int[] tableTimers = new int[5];

    public static int tableCount;

    public static int[] seatStates;

    public static boolean[] seatServed;

    public static int[] seatTimers;

    public static Random random = new Random(System.currentTimeMillis());

    public static int[] orderQueue;

    public static int[] orderTimes;

    public static int orderCount;

    public static int orderHead;

    public static int orderTail;

    public static int servedCount;

    public static int lostCount;

    public static int angryCount;

    public static int[] dishStates;

    public static int dishCount;

    public static int dishReady;

    public static int dishTimer;

    public static int[] cookTimers;

    public static int cookCount;

    public static int cookSpeed;

    public static int[] upgradeLevels;

    public static int[] upgradePrices;

    public static boolean upgradeBought;

    public static boolean upgradeAvailable;

    public static boolean upgradeMenuOpen;

    public static byte difficulty;

    public static byte stageIndex;

    public static byte dayIndex;

    public static byte weekIndex;

    private static int stageTimer;

    public static GameEvent stageEvent;

    public static final int[] itemPrices = {20, 40, 30, 50, 100, 30};

    public static final int[] upgradeCosts = {500, 500, 750, 1000, 1000};

    public static int[] upgradeEffects;

    public static int upgradeCount;

    public static final int[] bonusCosts = {0, 0, 10000, 3, 5000, 3, 5000, 5};

    public static final int bonusMaxLevel = bonusCosts.length / 2 - 1;

    public static final int[] speedTable = {100, 111, 133, 167};

    public static final int speedMaxLevel = speedTable.length - 1;

    public static final int[] patienceTable = {5000, 4000, 3000, 2000};

    public static final int patienceMaxLevel = patienceTable.length - 1;

    public static final int[] stageTable = {0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};

    public static final int stageMaxIndex = stageTable.length / 3 - 2;

    public static int[][][] stageLayouts;

    public static int[][][] stageSpawns;

    public static int stageNumber;

    public static int stageGoal;

    public static String stageName;

    public static int money;

    public static int score;

    public static int goalMoney;

    public static int bestScore;

    public static boolean goalReached;

    public static boolean gameOver = false;

    public static int[][] walkPaths;

    public static int[] walkLengths;

    public static int[][] walkTargets;

    public static int waiterX;

    public static int waiterY;

    public static int waiterTargetX;

    public static int waiterTargetY;

    public static int waiterDirection;

    public static int waiterFrame;

    public static int waiterSpeed;

    public static int waiterState;

    public static int waiterCarrying;

    public static int waiterTimer;

    public static int cursorX;

    public static int cursorY;

    public static int cursorTargetX;

    public static int cursorTargetY;

    public static int cursorFrame;

    public static boolean cursorMoving;

    public static int cursorTimer;

    public static boolean autoMode = false;

    public static int autoTarget;

    public static int autoTimer;

    public static int autoStep;

    public static boolean autoPaused;

    public static int effectCount;

    public static int effectTimer;


    public static int jewelCount;

    private static Bubble[] effects;

    public static Vector floatingTexts;

    private static int[] floatingTimers;

    private static int floatingCount;

    private static int floatingX;

    private static int floatingY;

    public static int shakeTimer;

    public static boolean shakeActive;

    public static int[] starCounts;

    public static int[] starThresholds;

    public static Vector queuedSounds;

    public static int soundVolume;

    public static int soundIndex;

    public static int soundLoops;

    public static int soundTimer;

    public static int soundQueueSize;

    public static boolean soundPlaying;

    public static int bossX;

    public static int bossY;

    public static int bossState;

    public static int bossTimer;

    public static int bossHealth;

    public static int bossFrame;

    public static int bossPhase;

    public static int bossSpeed;

    public static int bossTarget;

    private static boolean bossActive;

    private static boolean[] bossDefeated;

    public static byte[] saveData;

    public static int saveSlot;

    public static int saveVersion;

    private static int[] recordScores;

    private static char[][][] recordNames;

    private static int[] recordDays;

    private static Sprite panelSprite;

    public static Sprite hudSprite;

    private static Sprite digitSprite;

    private static Sprite clockSprite;

    private static Sprite coinSprite;

    private static Sprite[] characterSprites;

    private static GameEvent introEvent;

    private static GameEvent outroEvent;

    private static GameEvent bonusEvent;

    private static GameEvent warningEvent;

    private static GameEvent rewardEvent;

    private static GameEvent[] eventQueue;

    public static GameEvent activeEvent;

    public static GameEvent nextEvent;

    private static GameEvent finishedEvent;

    private static boolean eventRunning;

    private static GameEvent tutorialEvent;

    private static Sprite tableSprite;

    private static Sprite chairSprite;

    private static Sprite dishSprite;

    private static Sprite customerSprite;

    private static Sprite bubbleSprite;

    private static Sprite kitchenSprite;

    private static int spriteCount;

    private static Sprite counterSprite;

    private static Sprite doorSprite;

    public static Sprite waiterSprite;

    private static Sprite shadowSprite;

    public static Sprite[] foodSprites;

    private static int foodCount;

    public static Sprite[] faceSprites;

    public static Sprite starSprite;

    public static int animationTick;

    private static int blinkTimer;

    private static int blinkState;

    public static GameScreen hudFont;

    public static char maskChar = '*';

    private static String[] languageNames;

    public static String[] languageCodes;

    public static boolean vibrationEnabled;

    private static Player musicPlayer;

    private static Hashtable soundCache;

    private static Font smallFont;

    public static String appName;

    private static String[] propertyValues;

    private static int propertyCount;

    public static String appVendor;

    public static String appVersionLabel;

    public static String appBuild;

    public static String appVersion;

    public static boolean demoMode;

    public static int pendingKey;

    public static Game_DINER2_1P midlet;

    public static int frameCount;

    public static int sleepUntil;

    public static int frameDelay;

    private static boolean running;

    public static boolean shown;

    public static Display display;

    public static int canvasWidth;

    public static int canvasHeight;

    public static Image backBuffer;

    private static String pendingMessage;

    public static GameScreen defaultFont;

    public static long lastFrameTime;

    private static boolean exitRequested;

    public static int keyState;

    public static int keyPressed;

    public static Thread gameThread;

    public static Thread soundThread;

    public static String dlgOk;

    public static String dlgCancel;

    public static String dlgMenu;

    public static String dlgSelect;

    public static String dlgPause;

    public static String dlgResume;

    public static String dlgQuit;

    public static int dlgSelection;

    public static int dlgCount;

    public static boolean dlgOpen;

    public static String promptTitle;

    public static String promptWait;

    public static String promptError;

    public static String promptSaving;

    public static String promptSaved;

    public static String promptName;

    public static String promptRank;

    public static String promptScore;

    public static String promptRetry;

    public static String promptNext;

    public static String promptPrevious;

    public static String promptEnter;

    public static String promptDone;

    public static String promptFailed;

    public static boolean musicEnabled;

    public static boolean effectsEnabled;

    public static boolean cheatMode;

    public static boolean debugMode;

    public static boolean fastMode;

    public static int promptState;

    public static String promptText;

    public static int promptX;

    public static int promptY;

    public static int promptWidth;

    private static Command okCommand;

    private static Command backCommand;

    public static char[] editText;

    public static char[] editMask;

    public static int editCursor;

    public static int editLength;

    public static Sprite keyboardSprite;

    public static Sprite keySprite;

    public static Sprite keyHighlightSprite;

    private static final char[] spaceChars;

    public static String editTitle;

    public static String editHint;

    public static char[] keyRowLetters;

    public static char[] keyRowDigits;

    public static char[] keyRowSymbols;

    public static char[] keyRowSpecial;

    public static char[] okChars;

    private static int[] keyWidths;

    public static char[] deleteChars;

    public static String[] editResult;

    public static int keyboardRow;

    public static boolean keyboardUpper;

    public static boolean keyboardVisible;

    public static int keyboardColumn;

    public static int keyboardX;

    public static int keyboardY;

    public static int keyboardTimer;

    public static int keyboardWidth;

    public static int keyboardHeight;

    static {
        (new char[1])[0] = '*';
        (new char[1])[0] = '#';
        soundEnabled = true;
        vibrationEnabled = true;
        musicPlayer = null;
        soundCache = null;
        debugFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        propertyValues = null;
        appVersion = "1.0";
        demoMode = false;
        pendingKey = -1;
        frameCount = 0;
        sleepUntil = 2000000000;
        running = false;
        backBuffer = null;
        pendingMessage = null;
        mainFont = new GameScreen(Font.getDefaultFont(), 16777215, 0);
        keyPressed = 0;
        dlgOpen = false;
        musicEnabled = true;
        effectsEnabled = true;
        cheatMode = false;
        debugMode = false;
        fastMode = false;
        spaceChars = " ".toCharArray();
        okChars = "OK".toCharArray();
        deleteChars = "DELETE".toCharArray();
        formatArgs = new String[1];
        keyboardRow = 0;
        keyboardUpper = true;
        keyboardVisible = false;
        keyboardTimer = 0;
    }

    private GameScreen(Font font, int textColor, int baselineOffset) {
        this.font = font;
        this.textColor = textColor;
        this.baselineOffset = baselineOffset;
        this.lineHeight = font.getHeight();
        font.getBaselinePosition();
    }

    // Loads a bitmap font: glyph images come from the image resource, metrics from the data resource.
    private GameScreen(int imageId, int dataId) {
        try {
            this.glyphImage = loadSprite(imageId);
            DataInputStream stream = new DataInputStream(streamResource(dataId));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            this.lineHeight = stream.readUnsignedByte();
            this.letterSpacing = stream.readByte();
            stream.readByte();
            int imageGlyphCount = stream.readUnsignedShort();
            int blankGlyphCount = stream.readUnsignedShort();
            this.glyphCount = imageGlyphCount + blankGlyphCount;
            this.glyphCodes = new int[this.glyphCount];
            this.glyphRefs = new int[this.glyphCount];
            char[] imageCodes = new char[imageGlyphCount];
            this.glyphSrcX = new short[imageGlyphCount];
            this.glyphSrcY = new short[imageGlyphCount];
            this.glyphWidths = new byte[imageGlyphCount];
            this.glyphHeights = new byte[imageGlyphCount];
            this.glyphOffsetX = new byte[imageGlyphCount];
            this.glyphOffsetY = new byte[imageGlyphCount];
            this.glyphAdvances = new byte[imageGlyphCount];
            char[] blankCodes = new char[blankGlyphCount];
            this.blankGlyphKinds = new byte[blankGlyphCount];
            this.blankGlyphAdvances = new byte[blankGlyphCount];
            for (int i = 0; i < imageGlyphCount; i++) {
                imageCodes[i] = stream.readChar();
                this.glyphSrcX[i] = stream.readShort();
                this.glyphSrcY[i] = stream.readShort();
                this.glyphWidths[i] = stream.readByte();
                this.glyphHeights[i] = stream.readByte();
                this.glyphOffsetX[i] = stream.readByte();
                this.glyphOffsetY[i] = stream.readByte();
                this.glyphAdvances[i] = stream.readByte();
                stream.readByte();
            }
            for (int i = 0; i < blankGlyphCount; i++) {
                blankCodes[i] = stream.readChar();
                this.blankGlyphKinds[i] = stream.readByte();
                this.blankGlyphAdvances[i] = stream.readByte();
            }
            // Merge both sorted code tables; image glyphs are stored as index + 1, blank glyphs as -index - 1.
            int index = 0;
            int imageIndex = 0;
            int blankIndex = 0;
            while (index < this.glyphCount) {
                if (blankIndex != blankGlyphCount
                        && (imageIndex >= imageGlyphCount || imageCodes[imageIndex] >= blankCodes[blankIndex])) {
                    this.glyphRefs[index] = -blankIndex - 1;
                    this.glyphCodes[index++] = blankCodes[blankIndex++];
                    continue;
                }
                this.glyphRefs[index] = imageIndex + 1;
                this.glyphCodes[index++] = imageCodes[imageIndex++];
            }
            stream.close();
        } catch (Exception ignored) {
            // loading stops at the first read error
        }
    }

    // Returns the glyph reference of a character, or 0 if the font has no glyph for it.
    private int findGlyph(char c) {
        int position;
        if ((position = binarySearchMasked(this.glyphCodes, c, -1, this.glyphCount - 1)) >= 0) {
            return this.glyphRefs[position];
        }
        return 0;
    }

    private int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    private int substringWidth(String s, int offset, int length) {
        if (this.font != null) {
            return this.font.substringWidth(s, offset, length);
        }
        int width = 0;
        if (s != null) {
            int end = offset + length;
            for (int i = offset; i < end; i++) {
                width += charWidth(s.charAt(i));
            }
        }
        return width;
    }

    private int charWidth(char c) {
        if (this.font != null) {
            return this.font.charWidth(c);
        }
        if (c == '\u0001') {
            return 0;
        }
        if (c == '\u0002') {
            return 1;
        }
        int width = 0;
        int ref;
        if ((ref = findGlyph(c)) > 0) {
            width = this.glyphAdvances[ref - 1] + this.letterSpacing;
        } else if (ref < 0) {
            width = this.blankGlyphAdvances[-1 - ref];
        }
        return width;
    }

    private int charsWidth(char[] chars, int offset, int length) {
        int width = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            width += charWidth(chars[i]);
        }
        return width;
    }

    private int charsWidth(char[] chars) {
        return charsWidth(chars, 0, chars.length);
    }

    private void drawString(Graphics graphics, String s, int x, int y) {
        drawChars(graphics, s.toCharArray(), 0, s.length(), x, y, graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private void drawString(Graphics graphics, String s, int x, int y, int anchor) {
        drawChars(graphics, s.toCharArray(), x, y, anchor);
    }

    private void drawChars(Graphics graphics, char[] chars, int x, int y, int anchor) {
        drawChars(graphics, chars, 0, chars.length, x, y, graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight(), anchor);
    }

    private void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int clipX,
            int clipY, int clipWidth, int clipHeight, int anchor) {
        int drawY = y + this.baselineOffset;
        if (this.font != null) {
            graphics.setFont(this.font);
            graphics.setColor(this.textColor);
            graphics.drawChars(chars, offset, length, x, drawY, anchor);
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= charsWidth(chars, offset, length) / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(chars, offset, length);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            drawY -= this.lineHeight;
        }
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            if (chars[i] != '\u0001') {
                if (chars[i] == '\u0002') {
                    x++;
                } else {
                    int ref;
                    if ((ref = findGlyph(chars[i])) > 0) {
                        ref--;
                        byte width = this.glyphWidths[ref];
                        byte height = this.glyphHeights[ref];
                        byte offsetX = this.glyphOffsetX[ref];
                        byte offsetY = this.glyphOffsetY[ref];
                        byte advance = this.glyphAdvances[ref];
                        int glyphX = x + offsetX;
                        int glyphY = drawY + offsetY;
                        int visibleX = Math.max(glyphX, clipX);
                        int visibleY = Math.max(glyphY, clipY);
                        int visibleWidth = (clipWidth < 0 ? glyphX + width : Math.min(glyphX + width, clipX + clipWidth))
                                - visibleX;
                        int visibleHeight = (clipHeight < 0 ? glyphY + height
                                : Math.min(glyphY + height, clipY + clipHeight)) - visibleY;
                        if (visibleWidth > 0 && visibleHeight > 0) {
                            graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
                            this.glyphImage.draw(graphics, x + offsetX - this.glyphSrcX[ref],
                                    drawY + offsetY - this.glyphSrcY[ref], Graphics.TOP | Graphics.LEFT);
                        }
                        x += advance + this.letterSpacing;
                    } else if (ref < 0) {
                        x += this.blankGlyphAdvances[-1 - ref];
                    }
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Splits text into lines no wider than maxWidth; returns {chars, line starts, line lengths, line widths}.
    private char[][] wrapText(String s, int maxWidth) {
        int pos = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int breakPos = 0;
        int length = s.length();
        StringBuffer starts = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char[] chars = s.toCharArray();
        while (pos < length) {
            char c;
            switch (c = chars[pos]) {
                case '\n':
                    {
                        starts.append((char) lineStart);
                        lengths.append((char) (pos - lineStart));
                        widths.append((char) lineWidth);
                        lineWidth = 0;
                        pos++;
                        breakPos = pos;
                        lineStart = pos;
                        continue;
                    }
                case '\u000b':
                case '\f':
                    if (lineWidth == 0) {
                        pos++;
                        continue;
                    }
                    // fall through
                case ' ':
                    breakPos = pos;
                    break;
                default:
                    break;
            }
            int previousWidth = lineWidth;
            if ((lineWidth += charWidth(c)) >= maxWidth) {
                starts.append((char) lineStart);
                if (lineStart == breakPos) {
                    widths.append((char) previousWidth);
                    lengths.append((char) (pos - lineStart));
                    breakPos = pos;
                    lineWidth = charWidth(c);
                } else {
                    // The word moved to the next line is not counted in this line's width.
                    widths.append((char) charsWidth(chars, lineStart, breakPos - lineStart));
                    lengths.append((char) (breakPos - lineStart));
                    if (chars[breakPos] == ' ') {
                        breakPos++;
                    }
                    lineWidth = charsWidth(chars, breakPos, pos + 1 - breakPos);
                }
                lineStart = breakPos;
            }
            pos++;
        }
        if (length - lineStart > 0) {
            starts.append((char) lineStart);
            lengths.append((char) (length - lineStart));
            widths.append((char) charsWidth(chars, lineStart, length - lineStart));
        }
        return new char[][]{chars, starts.toString().toCharArray(), lengths.toString().toCharArray(),
                widths.toString().toCharArray()};
    }

    // Replaces backslash escapes with the control characters the text renderer understands.
    private static String unescape(String s) {
        StringBuffer buffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                i++;
                switch (s.charAt(i)) {
                    case '.':
                        {
                            buffer.append('\u0002');
                            break;
                        }
                    case '0':
                        {
                            buffer.append('\u0001');
                            break;
                        }
                    case '\\':
                        {
                            buffer.append('\\');
                            break;
                        }
                    case 'c':
                        {
                            buffer.append('\u000b');
                            break;
                        }
                    case 'n':
                        {
                            buffer.append('\n');
                            break;
                        }
                    case 'r':
                        {
                            buffer.append('\f');
                            break;
                        }
                    case 't':
                        {
                            buffer.append('\t');
                            break;
                        }
                    default:
                        break;
                }
            } else {
                buffer.append(s.charAt(i));
            }
        }
        return buffer.toString();
    }
    private Sprite glyphSprite;
    private short[] glyphOffsets;
    private byte[] glyphRows;
    private byte[] glyphColumns;
    private byte[] glyphShiftX;
    private byte[] glyphShiftY;
    public static String soundOnText;
    public static String soundOffText;
    public static String soundLabel;
    public static String resetProgressLabel;
    public static String firstOption;
    public static String languageCode;
    public static String bonusText;
    public static String fourthOption;
    public static String fifthOption;
    public static String continueLabel2;
    public static String resumeLabel2;
    public static String retryLabel2;
    public static String optionsLabel2;
    public static String creditsText;
    private static String[] confirmChoices;
    private static Vector itemList = new Vector<>(3);
    public static int dialogState = -3;
    private static boolean confirmChoicesBuilt;
    private static String helpPageText;
    private static int helpTopicIndex;
    public static boolean isPaused;
    public static boolean isSoundOn;
    public static int currentState = -1;
    public static int cursor = -1;
    public static int dragStartX = -1;
    public static int dragStartY = -1;
    public static String[] entryTexts;
    private static GameScreen inputFont;
    public static int keyIndex = -1;
    private static char inputChar;
    public static int loadProgress = 0;
    private static Sprite[] slotArray;
    private static GameScreen dialogFont;
    private static String[] lineTexts;
    private static int[] choiceValues;
    public static int mode;
    public static char[] titleChars;
    public static char[] subtitleChars;
    private static int titleWidth;
    public static boolean underlineTitle;
    public static int contentX;
    public static int contentY;
    public static int contentWidth;
    public static int contentHeight;
    public static int layoutFlags;
    public static boolean active;
    private static int selectedLine;
    private static int selectionOffset;
    private static char[][] layoutData;
    private static int visibleLines;
    private static int maxScroll;
    private static int scrollTop;
    private static int extraSpacing;
    public static boolean redrawNeeded = true;
    public static Sprite borderTile;
    public static Sprite cornerSprite;
    public static Sprite background;
    public static Sprite scrollDownSprite;
    public static Sprite scrollUpSprite;
    public static int margin;
    public static int bottomReserve;
    public static boolean drawOverlay = false;
    public static boolean borderEnabled = false;
    public static int pendingCode;
    public static int queuedCode;
    public static int[] valueTable;
    public static String optionsTitle;
    public static String aboutTitle;
    public static String extraText;
    public static int highWater;
    public static int softKeyState;
    public static int flagState;
    public static boolean soundOn2;
    public static boolean vibrationOnSetting;
    public static int gameMode;
    public static int currentScreen;
    public static GameScreen mainFont;
    public static String demoSubscribe;
    public static String demoUnlimited;
    public static int inputFlags;
    public static int eventFlags;
    public static char[] rightSoftChars;
    public static String langCode;
    public static String confirmLabel;
    public static boolean dirty;

    private static void showScreen(int screenType, String title, String subtitle) {
        if (!confirmChoicesBuilt) {
            confirmChoices = new String[]{confirmLabel, langCode};
            confirmChoicesBuilt = true;
        }

        switch (screenType) {
            case 0:
                showList(textList, mainFont, title, subtitle);
                layoutBoth(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                underlineTitle = true;
                selectLine(helpTopicIndex);
                setSoftKeys(3);
                break;

            case 1:
                showList(buildOptionsMenu(), mainFont, title, subtitle);
                layoutBoth(screenWidth / 2, screenHeight / 2, 
                          screenWidth * 3 / 4, 0, 176);
                break;

            case 2:
                showList(confirmChoices, mainFont, title, subtitle);
                layoutBoth(screenWidth / 2, screenHeight / 2, 
                          screenWidth / 3, 0, 176);
                break;

            case 3:
                showList(new String[]{new StringBuffer()
                            .append(soundLabel)
                            .append(" ")
                            .append(soundOn ? soundOnText : soundOffText)
                            .toString()}, 
                        mainFont, title, subtitle);
                layoutBoth(screenWidth / 2, screenHeight / 2, 
                          screenWidth * 3 / 4, 0, 176);
                break;

            case 4:
                showMessage(helpPageText, mainFont, title, subtitle);
                setSoftKeys(2);
                break;

            case 5:
                showList(buildHelpMenu(), mainFont, title, subtitle);
                layoutBoth(screenWidth / 2, screenHeight / 2, 
                          screenWidth * 3 / 4, 0, 176);
                break;

            default:
                break;
        }
        dirty = true;
        dialogState = screenType;
    }
    
    private static boolean handleSystemEvent(int commandId, int value) {
        if (!active) {
            return false;
        }
        if (dialogState < 0) {
            return false;
        }

        switch (commandId) {
            case -2000000009:
                handleSelection();
                break;
            default:
                break;
        }
        return false;
    }
    
    private static void handleSelection() {
        int selectPressed = (takeFlag(0x400000) || takeFlag(0x10)) ? 1 : 0;
        boolean backPressed = takeFlag(0x200000);

        if (selectPressed != 0) {
            String selectedText = getSelectedText();
            if (selectedText == null) {
                return;
            }

            switch (dialogState) {
                case 0:
                    helpTopicIndex = getSelectedIndex();

                    if (selectedText.equals(bonusText)) {
                        helpPageText = retryLabel2;
                        helpPageText = new StringBuffer()
                                .append(helpPageText)
                                .append(optionsLabel2)
                                .toString();
                    } else if (selectedText.equals(firstOption)) {
                        helpPageText = continueLabel2;
                    } else if (selectedText.equals(languageCode)) {
                        helpPageText = resumeLabel2;
                    } else if (selectedText.equals(fifthOption)) {
                        helpPageText = creditsText;
                    } else if (selectedText.equals(fourthOption)) {
                        helpPageText = aboutText;
                    } else {
                        return;
                    }

                    showScreen(4, selectedText, null);
                    break;

                case 1:
                    if (selectedText.startsWith(soundLabel)) {
                        isPaused = soundOn;
                        isSoundOn = vibrationOnSetting;

                        showScreen(3, soundLabel, null);
                        return;
                    }

                    if (selectedText.startsWith(resetProgressLabel)) {
                        showScreen(2, null, null);
                        return;
                    }
                    break;

                case 2:
                    dialogState = confirmLabel.equals(selectedText) ? -2 : -1;

                    if (gameMode == 1 && currentScreen == 5) {
                        if (dialogState == -1) {
                            resetScores();
                            writeSaveData();
                        }
                        showScreen(1, menuOptions, null);
                        return;
                    }
                    break;

                case 3:
                    toggleSound(true);
                    showScreen(3, soundLabel, null);
                    return;

                default:
                    break;
            }
            return;
        }

        if (!backPressed) {
            return;
        }

        if ((dialogState == 2 && gameMode != 0
                && currentScreen != 0x77359401)
                || dialogState == 3) {

            if (dialogState == 3) {
                writeSaveData();
            }

            showScreen(1, menuOptions, null);
            return;
        }

        if (dialogState == 4) {
            showScreen(0, menuHelp, null);
        }
    }

    private static void toggleSound(boolean toggle) {
        if (toggle) {
            setSoundEnabled(!soundOn);
        } else {
            setSoundEnabled(false);
        }

        if (soundOn) {
            playSound(184550248);
        } else if (!soundOn) {
            stopMusic();
        }
    }

    private static String[] buildOptionsMenu() {
        itemList.removeAllElements();
        
        itemList.addElement(soundLabel);
        
        if (gameMode == 1 && unlockedLevel > 0) {
            itemList.addElement(resetProgressLabel);
        }
        
        return toStringArray(itemList);
    }
    
    private static String[] buildHelpMenu() {
        itemList.removeAllElements();
        
        itemList.addElement(demoSubscribe);
        itemList.addElement(demoUnlimited);
        
        return toStringArray(itemList);
    }

    private static char charForKeyBit(int keyBitmap) {
        if ((keyBitmap & 0x100000) != 0) {
            return '0';
        }
        if ((keyBitmap & 0x80000) != 0) {
            return '1';
        }
        if ((keyBitmap & 0x40000) != 0) {
            return '2';
        }
        if ((keyBitmap & 0x20000) != 0) {
            return '3';
        }
        if ((keyBitmap & 0x10000) != 0) {
            return '4';
        }
        if ((keyBitmap & 0x8000) != 0) {
            return '5';
        }
        if ((keyBitmap & 0x4000) != 0) {
            return '6';
        }
        if ((keyBitmap & 0x2000) != 0) {
            return '7';
        }
        if ((keyBitmap & 0x1000) != 0) {
            return '8';
        }
        return (keyBitmap & 0x800) != 0 ? '9' : ' ';
    }

    private static void updateBorderWidth() {
        margin = borderTile.height;
    }

    private static void initLayout(int layoutMode) {
        mode = layoutMode;
        contentX = margin;
        contentY = margin;
        contentWidth = screenWidth - (margin << 1);
        contentHeight = screenHeight - (margin << 1) - bottomReserve;
        layoutFlags = margin;
        active = true;
        slotArray = null;
        lineTexts = null;
        layoutData = null;
        extraSpacing = 0;
        setTitleText(null, null);
    }
    
    private static void showInputDialog(String[] labels, GameScreen textFont, 
                                        String title, String subtitle) {
        initLayout(5);
        if (entryTexts == null) {
            entryTexts = new String[labels.length];
            selectedLine = 0;
        }
        lineTexts = labels;
        setTitleText(title, subtitle);
        dialogFont = textFont;
        inputFont = dialogFont;
        extraSpacing = 0;
        buildText();
    }

    private static void updateInputState() {
        if (keyIndex < 0) {
            setSoftKeys(3);
        } else {
            setSoftKeys(33);
        }
    }

    private static void showList(String[] items, GameScreen textFont, 
                                 String title, String subtitle) {
        initLayout(0);
        lineTexts = items;
        selectedLine = 0;
        selectionOffset = 0;
        dialogFont = textFont;
        setTitleText(title, subtitle);
        buildText();
    }
    
    private static void setTitleText(String title, String subtitle) {
        titleChars = null;
        subtitleChars = null;
        underlineTitle = false;

        if (title != null) {
            titleChars = title.toCharArray();
            titleWidth = dialogFont.stringWidth(title);
        }

        if (subtitle != null) {
            subtitleChars = subtitle.toCharArray();
        }
    }
    
    private static void showMessage(String message, GameScreen textFont, 
                                           String title, String subtitle) {
        initLayout(1);
        lineTexts = new String[]{message};
        dialogFont = textFont;
        setTitleText(title, subtitle);
        buildText();
        contentY += contentHeight - getTextAreaHeight();
        contentHeight = getTextAreaHeight();
    }
    
    private static void showSpacedMessage(String topText, String bottomText, 
                                                 GameScreen textFont, 
                                                 String title, String subtitle) {
        initLayout(1);
        dialogFont = textFont;
        setTitleText(title, subtitle);

        // Blank lines that push the bottom text towards the end of the text area
        int totalTextHeight = (dialogFont.wrapText(topText, getItemTextWidth())[1].length
                + dialogFont.wrapText(bottomText, getItemTextWidth())[1].length)
                * getLineHeight();
        
        int spacingLines = Math.max(2, 
                (getTextAreaHeight() - totalTextHeight) / getLineHeight());
        
        StringBuffer textBuilder = new StringBuffer(topText);
        for (int i = 0; i < spacingLines; i++) {
            textBuilder.append('\n');
        }
        textBuilder.append(bottomText);
        
        lineTexts = new String[]{textBuilder.toString()};
        buildText();
        contentY += contentHeight - getTextAreaHeight();
        contentHeight = getTextAreaHeight();
    }

    private static void showProgress(String heading, String subheading, 
                                        GameScreen handler) {
        initLayout(2);
        dialogFont = handler;
        choiceValues = new int[]{0, 1};
        setTitleText(heading, subheading);
        buildText();
    }
    
    private static void showImage(Sprite sprite, int duration) {
        initLayout(3);
        slotArray = new Sprite[]{sprite};
        
        if (duration < 0) {
            duration = Integer.MAX_VALUE;
        }
        
        choiceValues = new int[]{duration};
        dialogState = -3;
        clearFlags();
        eventFlags = 0;
        buildText();
    }
    
    private static void buildText() {
        String textToLayout = null;
        
        switch (mode) {
            case 0:
                textToLayout = joinLines();
                break;
                
            case 1:
                textToLayout = lineTexts[0];
                break;
                
            case 2:
                layoutFrame(contentWidth, contentHeight);
                break;
                
            case 3:
                layoutFrame(slotArray[0].width, slotArray[0].height);
                break;
                
            default:
                break;
        }
        
        if (textToLayout != null) {
            layoutText(textToLayout);
        }
    }
    
    private static String joinLines() {
        StringBuffer textBuilder = new StringBuffer(500);
        for (int i = 0; i < lineTexts.length; i++) {
            textBuilder.append('\u000b')
                       .append(lineTexts[i])
                       .append('\n');
        }
        return textBuilder.toString();
    }

    private static void layoutText(String text) {
        if (text != null) {
            layoutData = dialogFont.wrapText(text, getItemTextWidth());
            
            int totalLines = (layoutData[1]).length;
            visibleLines = 
                    Math.min(totalLines, getTextAreaHeight() / getLineHeight());
            
            maxScroll = totalLines - visibleLines + 1;
            scrollTop = 0;

            int maxWidth = 0;
            if ((layoutFlags & 0x40) != 0) {
                for (int i = 0; i < (layoutData[3]).length; i++) {
                    maxWidth = Math.max((layoutData[3])[i], maxWidth);
                }
            } else {
                maxWidth = contentWidth;
            }

            layoutFrame(maxWidth + 4 + 0, visibleLines * getLineHeight() + 4);
        }
    }
    
    private static int getSelectedIndex() {
        return selectedLine;
    }
    
    private static String getSelectedText() {
        String selectedText = null;
        if (mode == 0) {
            selectedText = lineTexts[selectedLine];
        }
        return selectedText;
    }

    private static void selectLine(int lineIndex) {
        if (mode == 0) {
            selectedLine = (lineIndex + lineTexts.length) % lineTexts.length;
            
            if (selectedLine >= visibleLines) {
                scrollTop = selectedLine - visibleLines + 1;
            } else if (selectedLine < scrollTop) {
                scrollTop = selectedLine;
            }
            
            selectionOffset = selectedLine - scrollTop;
        }
    }

    private static void moveSelection(int delta) {
        selectLine(selectedLine + delta);
    }

    private static boolean dialogEvent(int event, int delta, Object arg) {
        if (!active) {
            return false;
        }
        
        boolean handled = false;
        switch (event) {
            case -2000000013:
                buildText();
                handled = true;
                break;
                
            case -2000000003:
                if (mode == 2) {
                    choiceValues = (int[]) arg;
                    handled = true;
                }
                break;
                
            case -2000000008:
            case -2000000007:
                initLayout(0x77359400); 
                break;
                
            case -2000000009:
                updateDialog(delta);
                break;
                
            case -2000000010:
                paintDialog((Graphics) arg);
                break;

            default:
                break;
        }
        return handled;
    }

    private static void updateDialog(int elapsed) {
        int currentInput = inputFlags;
        boolean keyUp = takeFlag(0x100);
        boolean keyDown = takeFlag(0x80);

        switch (mode) {
            case 0:
                if (keyUp) {
                    moveSelection(-1);
                } else if (keyDown) {
                    moveSelection(1);
                }
                break;

            case 1:
            case 4:
                if (keyUp) {
                    scrollTop = Math.max(0, scrollTop - 1);
                } else if (keyDown) {
                    scrollTop = Math.min(scrollTop + 1, maxScroll - 1);
                }
                break;

            case 3:
                if (!isTimerActive(0)) {
                    startTimer(0, choiceValues[0]);
                } else if (tickTimer(0, elapsed) || currentInput != 0
                        || pointerX != -1) {
                    pointerX = -1;
                    pointerY = -1;
                    mode = -2000000000;
                }
                break;

            case 5: {
                int keyBitmap = eventFlags;
                boolean keyPressed = false;
                
                updateInputState();
                
                if (keyBitmap != 0) {
                    eventFlags = 0;
                    inputChar = charForKeyBit(keyBitmap);

                    if (inputChar != ' ') {
                        ++keyIndex;
                        
                        if (keyIndex > 9) {
                            keyIndex = 9;
                        }
                        
                        inputBuffer[keyIndex] = inputChar;
                    }
                    
                    keyPressed = true;
                }

                if (isInputBackPressed()) {
                    String softKeyLabel = String.valueOf(rightSoftChars);
                    
                    if (softKeyLabel.trim().equals("DELETE".trim()) 
                            && keyIndex >= 0) {
                        inputBuffer[keyIndex] = ' ';
                        --keyIndex;
                        updateInputState();
                    } else {
                        setScreen(8);
                    }
                }

                if (keyPressed) {
                    updateInputState();
                }
                break;
            }

            default:
                break;
        }

        try {
            if (pointerX == -1 || pointerY == -1) {
                return;
            }
            if ((scrollTop > 0
                    || (mode == 0 && visibleLines < (layoutData[1]).length)
                    || scrollTop + visibleLines < (layoutData[1]).length
                    || (mode == 0 && visibleLines < (layoutData[1]).length))
                    && dragStartX != -1 && dragStartY != -1) {
                // Dragging scrolls the text
                int dragDistance = pointerY - dragStartY;
                pointerY = dragStartY;
                
                scrollTop += dragDistance / 10;

                if (scrollTop < 0) {
                    scrollTop = 0;
                }
                if (scrollTop > maxScroll - 1) {
                    scrollTop = maxScroll - 1;
                }
                return;
            }

            // A tap selects the line under the pointer
            int adjustedX = pointerX - contentX;
            int adjustedY = pointerY - contentY;

            if (adjustedX < 0 || adjustedY < 0 
                    || adjustedX >= contentWidth 
                    || adjustedY >= contentHeight) {
                return;
            }

            int tappedLine;
            if ((tappedLine = adjustedY / getLineHeight() + scrollTop) 
                    < lineTexts.length) {
                pointerX = -1;
                pointerY = -1;
                selectLine(tappedLine);
                addFlag(0x400000);
            }
        } catch (Exception ex) {
            return;
        }
    }

    private static void paintDialog(Graphics g) {
        if (!redrawNeeded) {
            sleepMillis(85L);
            return;
        }

        int startX = contentX;
        int startY = contentY;
        int width = contentWidth;
        int height = contentHeight;

        int titleY = startY;
        int subTitleY = startY;
        int titleHeight = dialogFont.lineHeight + 2;
        int maxWidth = width;
        
        if (subtitleChars != null) {
            subTitleY -= titleHeight;
            maxWidth = Math.max(maxWidth, dialogFont.charsWidth(subtitleChars));
        }
        
        if (titleChars != null) {
            titleY = subTitleY - titleHeight;
            maxWidth = Math.max(maxWidth, dialogFont.charsWidth(titleChars));
        }

        int horizontalExpansion = maxWidth - width;
        if (drawOverlay) {
            g.setColor(16770766);
            g.fillRect(startX - horizontalExpansion / 2, titleY, 
                             width + horizontalExpansion, height + (startY - titleY));
        }

        paintTitle(g, titleY, subTitleY);

        switch (mode) {
            case 0:
                paintSelection(g, startX, startY, width, height);
                break;

            case 1:
            case 4:
                break;

            case 2:
                g.setColor(15906560);
                g.drawRect(startX, startY, width - 1, height - 1);

                g.fillRect(startX + 2, startY + 2, 
                           (width - 4) * loadProgress / 100, height - 4);
                redrawNeeded = true;
                return;

            case 3:
                slotArray[0].draw(g, startX, startY, 
                        Graphics.TOP | Graphics.LEFT);
                clipToScreen(g);
                return;

            case 5:
                paintInputLine(g, startX, startY);
                return;

            default:
                return;
        }

        paintLines(g, startX, startY, width, height);
    }

    private static void paintTitle(Graphics g, int mainTitleY, int subTitleY) {
        if (titleChars != null) {
            dialogFont.drawChars(g, titleChars, screenWidth / 2, 
                    mainTitleY, Graphics.TOP | Graphics.HCENTER);

            if (underlineTitle) {
                g.setColor(9843250);
                g.fillRect(screenWidth - titleWidth >> 1, 
                                 mainTitleY + dialogFont.lineHeight - 2, titleWidth, 2);
            }
        }

        if (subtitleChars != null) {
            dialogFont.drawChars(g, subtitleChars, screenWidth / 2, 
                    subTitleY, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    private static void paintSelection(Graphics g, int startX, int startY, 
                                       int width, int height) {
        if (maxScroll <= 1) {
            startX += 0;
        }
        startX += 2;

        int selectionY = startY + (extraSpacing / 2 + selectionOffset * getLineHeight());
        selectionY += 0;

        int itemWidth = getItemTextWidth();
        int selectionHeight = getLineHeight();

        if (background != null) {
            int adjustedSelY = selectionY - ((background.height - dialogFont.lineHeight >> 1) 
                    + 0);
            int centeredY = adjustedSelY + (selectionHeight >> 1)
                    - (background.height >> 1);

            drawTransformed(g, background, startX, centeredY, Sprite.TRANS_MIRROR);

            background.draw(g, startX + itemWidth, centeredY, 
                    Graphics.TOP | Graphics.RIGHT);

            g.setColor(30371);
            g.drawLine(startX + background.width, adjustedSelY, 
                    startX + itemWidth - background.width, adjustedSelY);
            
            int bottomY = adjustedSelY + selectionHeight;
            g.drawLine(startX + background.width, bottomY, 
                    startX + itemWidth - background.width, bottomY);
            return;
        }

        selectionY += 2;
        g.setColor(15906560);
        g.fillRect(startX, selectionY, itemWidth, selectionHeight);
    }

    private static void paintInputLine(Graphics g, int x, int y) {
        g.setColor(180, 0, 0);

        inputFont.drawString(g, lineTexts[0], x + 25, y);

        int inputY = y + (inputFont.lineHeight + 5);

        if (inputBuffer.length > 0) {
            inputFont.drawString(g, String.valueOf(inputBuffer), x + 25, 
                    inputY, Graphics.TOP | Graphics.LEFT);
        }

        int cursorX;
        if (keyIndex >= 0) {
            String typed = String.valueOf(inputBuffer).trim();
            cursorX = inputFont.stringWidth(typed) + 2 + x + 25;
        } else {
            cursorX = x + 25 + 2;
        }

        g.setColor(0);
        g.drawLine(cursorX, inputY, cursorX, inputY + inputFont.lineHeight);
    }
    
    private static void paintLines(Graphics g, int startX, int startY, 
                                   int width, int height) {
        if (layoutData == null) {
            return;
        }
        
        int lineY = startY + 2;

        for (int lineIndex = scrollTop; lineIndex < scrollTop + visibleLines; 
                lineIndex++) {
            
            int alignment = Graphics.TOP | Graphics.LEFT;
            int xOffset = 0;

            int xPos = startX + 2;

            // A leading marker character selects centred or right-aligned text
            switch ((layoutData[0])[(layoutData[1])[lineIndex]]) {
                case '\u000b':
                    alignment = Graphics.TOP | Graphics.HCENTER;
                    xPos = startX + width / 2 - 2 * (width % 2);
                    xOffset = 1;
                    break;

                case '\f':
                    alignment = Graphics.TOP | Graphics.RIGHT;
                    xPos += getItemTextWidth();
                    xOffset = 1;
                    break;

                default:
                    break;
            }

            dialogFont.drawChars(g, layoutData[0], 
                            (layoutData[1])[lineIndex] + xOffset, 
                            (layoutData[2])[lineIndex] - xOffset, 
                            xPos, lineY + extraSpacing / 2, 
                            startX, startY, width, height, alignment);

            lineY += getLineHeight();
        }

        clipToScreen(g);

        if (scrollTop > 0 
                || (mode == 0 && visibleLines < (layoutData[1]).length)) {
            scrollUpSprite.draw(g, screenWidth >> 1, 
                    screenHeight - margin - 1, 
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (scrollTop + visibleLines < (layoutData[1]).length 
                || (mode == 0 && visibleLines < (layoutData[1]).length)) {
            scrollDownSprite.draw(g, screenWidth >> 1, 
                    screenHeight - margin - 1, 
                    Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private static void paintFrame(Graphics g, boolean fillInside) {
        if (borderEnabled) {
            drawRepeatedSprite(g, borderTile, screenWidth, 0, 0, false, 0);
            
            drawRepeatedSprite(g, borderTile, screenWidth, 0, 
                    screenHeight - margin, false, 1);
            
            drawRepeatedSprite(g, borderTile, screenHeight, 0, margin, 
                    true, 6);
            
            drawRepeatedSprite(g, borderTile, screenHeight, 
                    screenWidth - margin, margin, true, 5);

            if (fillInside) {
                g.setColor(16770766);
                g.fillRect(margin, margin, screenWidth - (margin << 1), 
                                 screenHeight - (margin << 1));
            }

            cornerSprite.transform = Sprite.TRANS_NONE;
            cornerSprite.draw(g, 0, 0);

            cornerSprite.transform = Sprite.TRANS_MIRROR;
            cornerSprite.draw(g, screenWidth, 0, 
                    Graphics.TOP | Graphics.RIGHT);

            cornerSprite.transform = 3;
            cornerSprite.draw(g, screenWidth, screenHeight, 
                    Graphics.BOTTOM | Graphics.RIGHT);

            cornerSprite.transform = 1;
            cornerSprite.draw(g, 0, screenHeight, 
                    Graphics.BOTTOM | Graphics.LEFT);
        } else {
            clipToScreen(g);
            fillScreen(g, 0);
        }
    }

    private static int getItemTextWidth() {
        return contentWidth - 4 - 0;
    }
    
    private static int getTextAreaHeight() {
        int textHeight = contentHeight - 4;

        if (titleChars != null) {
            textHeight -= dialogFont.lineHeight + 2;
        }

        if (subtitleChars != null) {
            textHeight -= dialogFont.lineHeight + 2;
        }

        return textHeight;
    }

    private static int getLineHeight() {
        int height = (background != null && mode == 0) 
                ? Math.max(background.height, dialogFont.lineHeight) 
                : dialogFont.lineHeight;
        
        return height + extraSpacing;
    }

    private static void layoutBoth(int x, int y, int width, int height, 
                                   int flags) {
        contentX = Math.max(contentX, x);
        contentY = Math.max(contentY, y);
        contentWidth = width;
        contentHeight = height;
        layoutFlags = flags;

        // Layout horizontal bounds
        computeAxis(contentX, contentWidth, screenWidth - (margin << 1),
                (layoutFlags & 0x10) != 0, 
                (layoutFlags & 2) != 0, 
                (layoutFlags & 0x100) != 0, 
                (layoutFlags & 0x40) != 0);
        
        contentX = (axisResult[0]);
        contentWidth = (axisResult[1]);

        // Layout vertical bounds
        computeAxis(contentY, contentHeight, 
                screenHeight - (margin << 1) - bottomReserve,
                (layoutFlags & 0x20) != 0, 
                (layoutFlags & 8) != 0, 
                (layoutFlags & 0x200) != 0, 
                (layoutFlags & 0x80) != 0);
        
        contentY = (axisResult[0]);
        contentHeight = (axisResult[1]);

        dialogEvent(-2000000013, 0, null);
    }

    private static void layoutFrame(int width, int height) {
        computeAxisSimple(contentX, contentWidth, width,
                (layoutFlags & 0x10) != 0, 
                (layoutFlags & 2) != 0, 
                (layoutFlags & 0x40) != 0);
        
        contentX = (axisResult[0]);
        contentWidth = (axisResult[1]);

        computeAxisSimple(contentY, contentHeight, height,
                (layoutFlags & 0x20) != 0, 
                (layoutFlags & 8) != 0, 
                (layoutFlags & 0x80) != 0);
        
        contentY = (axisResult[0]);
        contentHeight = (axisResult[1]);

        layoutFlags = 0;
    }

    private static int[] axisResult = new int[2];

    private static void computeAxis(int start, int size, int maxSize, 
                                    boolean centered, boolean anchorEnd,
                                    boolean fillAxis, boolean fitAxis) {
        int itemSize = size;
        
        if (fillAxis || fitAxis) {
            if (centered) {
                itemSize = maxSize;
            } else if (anchorEnd) {
                itemSize = start;
            } else {
                itemSize = maxSize - start;
            }
        }

        if (centered) {
            start -= itemSize / 2;
        } else if (anchorEnd) {
            start -= itemSize;
        }

        axisResult[0] = start;
        axisResult[1] = itemSize;
    }

    private static void computeAxisSimple(int start, int size, int maxSize, 
                                         boolean centered, boolean anchorEnd,
                                         boolean fitAxis) {
        int itemSize;
        
        if (fitAxis) {
            if (centered) {
                start += (size - maxSize) / 2;
            } else if (anchorEnd) {
                start += size - maxSize;
            }
            itemSize = maxSize;
        } else {
            itemSize = size;
        }

        axisResult[0] = start;
        axisResult[1] = itemSize;
    }
/**
 * Static screen and resource state: the screen switcher, the level and tile loaders, and a small
 * frame-sequence engine.
 */
    private short[] charWidths;
    private short[] charOffsets;
    private byte[] byteTableB;
    private byte[] alphaData;
    private byte[] byteTableC;
    public static String[] inputLabels;
    public static String text367;
    public static String text368;
    public static String text365;
    public static String text366;
    public static String text328;
    public static String text329;
    public static String text330;
    public static String text331;
    public static String text332;
    public static String text333;
    public static String text334;
    public static String text335;
    public static String text336;
    public static String joinedText;
    public static String text337;
    public static String[] textList;
    private static String[] extraTexts;
    private static Vector queuedItems = new Vector<>(3);
    public static boolean inputActive;
    public static boolean inputChanged;
    public static int selectedItem = -1;
    private static char lastChar;
    private static int[] cursorPositions;
    public static int textOffset;
    public static char[] textChars;
    public static boolean scrollFinished;
    private static char[][] textLines;
    public static boolean needsRepaint = true;
    public static Sprite activeSprite;
    public static Sprite footerLeftSprite;
    public static Sprite footerRightSprite;
    public static int footerHeight;
    public static boolean menuOpen = false;
    public static int currentEffect;
    public static int currentSlot;
    public static int[] levelOffsets;
    public static byte[][] compressedBlocks;
    public static byte[] tileBlockFlags;
    public static int[] resourceIds2;
    public static short[] tileWidths;
    public static short[] tileHeights;
    public static byte[] byteValues;
    public static byte[] tileSubtypes;
    public static byte[] archiveBytes;
    public static Sprite[] items;
    public static short[] animationCounts;
    public static short[][] animationDurations;
    public static boolean[] sheetLoaded;
    public static short[] levelFrameCounts;
    public static byte[][] byteTables;
    public static short[][][] animTable;
    public static short[][][] animFrames;
    public static short[][][] levelRectsC;
    public static short[] levelSpriteCounts;
    public static short[][] bonusTable;
    public static short[][][] spriteFrames;
    public static int[][][] clipDurations;
    public static byte[] levelSequenceCounts;
    public static boolean[][] variantLoaded;
    public static int[][][] variantTileBits;
    public static byte[][] sequenceLengths;
    public static String text274;
    public static String text275;
    public static String text277;
    public static String text279;
    public static String text278;
    public static String text280;
    public static String text281;
    public static String titleText;
    private static boolean textsLoaded = false;
    private static Stack screenStack;
    private static Stack cursorStack;
    private static Integer[] integerCache;
    private static String[] mainMenuLabels;
    private static String versionSuffix;
    private static String versionPrefix;
    private static String[] textSet290;
    private static String[] textSet295;
    private static String[] textSet307;
    private static String bestScoreFormat;
    private static String text302;
    public static String text301;
    private static Sprite[] spriteSet;
    public static Sprite headerSprite;
    private static Sprite sprite113;
    private static Sprite sprite109;
    private static Sprite sprite110;
    private static Sprite sprite111;
    private static Sprite sprite112;
    private static char[][] lineBuffers;
    private static int scrollSpeed;
    private static int scrollPixels;
    public static boolean inputBackPressed = false;
    public static String statusText;
    public static int[] cornerStates;
    public static int[] cornerSpriteIds;
    public static boolean bonusActive;
    public static boolean canSkip;
    public static byte ignoredFlag1;
    public static byte ignoredFlag2;
    public static byte ignoredFlag3;
    public static byte ignoredFlag4;
    public static int softKeys;
    public static int refreshCount;
    public static int[] slotSpriteIds;
    public static int bonusTimer;
    public static int energyCooldown;
    public static int comboPending;
    public static int bonusPending;
    public static Sprite[] slotSprites;
    public static String demoExpiredText;
    public static String demoFailText;
    public static String demoCompleteText;
    public static String demoPurchaseText;
    public static String demoActivationCountText;
    public static String demoTimeLimitText;
    public static int demoFlags;
    public static boolean demoEnabled;
    public static String demoUpgradeUrlText;
    public static String endlessShiftText;
    public static String demoPhoneError;
    public static String demoPhoneFail;
    public static String demoPhoneSucceed;
    public static String messageTitle;
    public static String pushMessageText;
    public static boolean upgradeEnabled;
    public static String midletVersion;
    public static String[] formatArgs;
    public static boolean screenChanged;
    public static int demoCount;

    /**
     * Returns true when tile tileId is blocked: GameEvent.paint then skips it. flags is the signed
     * per-id byte from tileBlockFlags. Some cases also draw an action panel one pixel below the target.
     */
    public static boolean isTileBlocked(GameEvent event, int tileId,
            int targetX, int targetY) {

        boolean isBlocked = false;
        byte flags = tileBlockFlags[tileId];

        if (event.bank == 0) {
            // -127 and -125 are the two corner cells. They always block, and draw their corner's
            // action panel only when that corner's state is 3.
            if (flags == -127) {
                if (handItems[0] == 3) {
                    actionPanels[handPositions[0] - 4].draw(event.graphics,
                            targetX, targetY + 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                isBlocked = true;
            } else if (flags == -125) {
                if (handItems[1] == 3) {
                    actionPanels[handPositions[1] - 4].draw(event.graphics,
                            targetX, targetY + 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                isBlocked = true;
            } else if ((flags & 1) != 0) {
                isBlocked = flags != colorIndex
                        && flags != colorIndex2 && flags != altColorIndex2
                        && flags != altColorIndex;
            }
        } else if (event.bank == 1) {
            isBlocked = entities[currentEffect].handleEvent(event.graphics, tileId, targetX, targetY, flags);
        } else if (Bubble.isCustomer(event)) {
            if (entities[currentEffect].secondPass) {
                if (flags == 1)
                    isBlocked = true;
                else if (flags == 2) {
                    // The toy actor starts only when the rule allows it and the group is not loud.
                    // Otherwise a flags 2 cell does not block.
                    if (Bubble.isServing(event)
                            && !entities[currentEffect].loud) {
                        entities[currentEffect].toyActor.x = event.x;
                        entities[currentEffect].toyActor.y = event.y;
                        entities[currentEffect].toyActor.variant = 0;
                        entities[currentEffect].toyActor.hookY = targetY;
                        entities[currentEffect].toyActor.paint(event.graphics);
                        isBlocked = true;
                    }
                } else if (flags == 3 && !Bubble.isWaiting(event))
                    isBlocked = true;
            } else
                isBlocked = flags != 1;
        } else if (event.bank == 2) {
            if (flags == 1) {
                // Codes not listed here leave a flags 1 cell open.
                switch (event.animation) {
                    case 1:
                    case 2:
                        isBlocked = !canInteract;
                        break;
                    case 4:
                        isBlocked = bonusPending <= 0;
                        break;
                    case 9:
                        isBlocked = !canSkip;
                        break;
                    case 10:
                        isBlocked = comboPending <= 0;
                        break;
                    case 11:
                    case 12:
                    case 13:
                        isBlocked = tickCount <= 0;
                        break;
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        isBlocked = energyCooldown != 0;
                        break;
                    default:
                        break;
                }
            } else if (flags == -127) {
                actionPanels[cursorIndices[effectIndex] - 4]
                        .draw(event.graphics, targetX, targetY + 1, Graphics.HCENTER | Graphics.VCENTER);
                isBlocked = true;
            }
        }

        return isBlocked;
    }


    /**
     * Reads the shared tile table. Any exception is swallowed, leaving only the arrays filled so
     * far.
     */
    public static void loadLevelOffsets() {
        try {
            DataInputStream stream = new DataInputStream(
                    streamResource(50332210));
            // Each of the 17 bases is the first int of its own array resource.
            levelOffsets = new int[17];
            for (int i = 0; i < levelOffsets.length; ++i) {
                int[] data = loadIntArray(622723910 + i);
                levelOffsets[i] = data[0];
            }
            sheetLoaded = new boolean[15];
            levelFrameCounts = new short[15];
            byteTables = new byte[15][];
            animTable = new short[15][][];
            animFrames = new short[15][][];
            levelRectsC = new short[15][][];
            levelSpriteCounts = new short[15];
            bonusTable = new short[15][];
            spriteFrames = new short[15][][];
            clipDurations = new int[15][][];
            levelSequenceCounts = new byte[15];
            variantLoaded = new boolean[15][];
            variantTileBits = new int[15][][];
            sequenceLengths = new byte[15][];
            compressedBlocks = new byte[4][];
            // Four length-prefixed blocks, each a short byte count followed by the bytes, later
            // picked by byteValues.
            for (int i = 0; i < 4; ++i) {
                compressedBlocks[i] = new byte[stream
                                                     .readShort()];
                stream.readFully(compressedBlocks[i]);
            }
            tileBlockFlags = new byte[870];
            resourceIds2 = new int[870];
            tileWidths = new short[870];
            tileHeights = new short[870];
            byteValues = new byte[833];
            tileSubtypes = new byte[833];
            archiveBytes = new byte[833];
            items = new Sprite[833];
            short i = 0;
            // Ids below 833 are image tiles of six bytes each: flags, then an index into
            // levelOffsets plus a signed byte added to that base, then patch block, subtype and
            // group byte. Their width and height are set only when loadLevel decodes the sprite.
            while (i < 833) {
                tileBlockFlags[i] = stream.readByte();
                resourceIds2[i] = levelOffsets[stream.readByte()]
                        + stream.readByte();
                byteValues[i] = stream.readByte();
                tileSubtypes[i] = stream.readByte();
                archiveBytes[i] = stream.readByte();
                ++i;
            }
            // Ids 833 to 869 carry an explicit int resource id plus width and height, and have no
            // sprite, patch or group entries.
            while (i < 870) {
                tileBlockFlags[i] = stream.readByte();
                resourceIds2[i] = stream.readInt();
                tileWidths[i] = stream.readShort();
                tileHeights[i] = stream.readShort();
                ++i;
            }
            animationCounts = new short[8];
            animationFrames = new short[8][];
            animationDurations = new short[8][];
            i = 0;
            while (i < 8) {
                short count;
                animationCounts[i] = (count = stream
                        .readShort());
                animationFrames[i] = new short[count];
                animationDurations[i] = new short[count];
                // Each frame record is 9 bytes. Only frame and duration are kept; the trailing
                // byte and two shorts are skipped.
                for (int j = 0; j < count; ++j) {
                    animationFrames[i][j] = stream.readShort();
                    animationDurations[i][j] = stream.readShort();
                    stream.readByte();
                    stream.readShort();
                    stream.readShort();
                }
                ++i;
            }
            stream.close();
            return;
        } catch (Throwable e) {
            return;
        }
    }


    /**
     * Loads level data on demand: the per-level tables once per index, then the sprites one
     * difficulty needs once per index and difficulty pair. -1 for either argument loads nothing,
     * and any exception is swallowed.
     */
    public static void loadSheet(int index, int difficulty) {
        try {
            if (index == -1 || difficulty == -1)
                return;

            if (!sheetLoaded[index]) {
                sheetLoaded[index] = true;

                DataInputStream stream = new DataInputStream(
                        streamResource(50332211 + index));

                // Layout: a short action count, then for each action a byte count followed by that
                // many triples of shorts.
                short actionCount = stream.readShort();
                levelFrameCounts[index] = actionCount;
                byteTables[index] = new byte[actionCount];
                animTable[index] = new short[actionCount][];
                animFrames[index] = new short[actionCount][];
                levelRectsC[index] = new short[actionCount][];
                for (int i = 0; i < actionCount; ++i) {
                    byte moduleCount = stream.readByte();
                    byteTables[index][i] = moduleCount;
                    animTable[index][i] = new short[moduleCount];
                    animFrames[index][i] = new short[moduleCount];
                    levelRectsC[index][i] = new short[moduleCount];
                    for (int j = 0; j < moduleCount; ++j) {
                        animTable[index][i][j] = stream.readShort();
                        animFrames[index][i][j] = stream.readShort();
                        levelRectsC[index][i][j] = stream.readShort();
                    }
                }
                short effectCount = stream.readShort();
                levelSpriteCounts[index] = effectCount;
                bonusTable[index] = new short[effectCount];
                spriteFrames[index] = new short[effectCount][];
                clipDurations[index] = new int[effectCount][];
                for (int i = 0; i < effectCount; ++i) {
                    byte frameCount = stream.readByte();
                    bonusTable[index][i] = frameCount;
                    spriteFrames[index][i] = new short[frameCount];
                    clipDurations[index][i] = new int[frameCount];
                    for (int j = 0; j < frameCount; ++j) {
                        spriteFrames[index][i][j] = stream.readShort();
                        // Stored values are ten times the file value, e.g. 25 becomes 250.
                        clipDurations[index][i][j] = stream.readShort() * 10;
                    }
                }
                byte difficultyCount = stream.readByte();
                levelSequenceCounts[index] = difficultyCount;
                variantLoaded[index] = new boolean[difficultyCount];
                variantTileBits[index] = new int[difficultyCount][];
                sequenceLengths[index] = new byte[difficultyCount];
                for (int i = 0; i < difficultyCount; ++i) {
                    int[] tileBits = newBitSet(833);
                    // 27 ints of 32 bits hold 864 bits, enough for one bit per sprite id below
                    // 833.
                    for (int j = 0; j < 27; ++j) {
                        tileBits[j] = stream.readInt();
                    }
                    variantTileBits[index][i] = tileBits;
                    byte sequenceLength = stream.readByte();
                    sequenceLengths[index][i] = sequenceLength;
                }

                stream.close();
            }
            // The bit set read above marks which sprite ids this difficulty needs.
            if (!variantLoaded[index][difficulty]) {
                variantLoaded[index][difficulty] = true;

                // pass 0 queues the sprite resources, pass 1 builds them
                for (int pass = 0; pass < 2; ++pass) {
                    for (int i = 0; i < 833; ++i) {
                        Sprite spr;
                        if (testBit(
                                variantTileBits[index][difficulty],
                                i)
                                && items[i] == null) {
                            // A sprite already loaded for another member of its group is reused
                            // instead of loading its resource again. In pass 0 only such shared
                            // sprites are stored.
                            spr = findTile(i, -1);
                            if (spr == null) {
                                int resourceId = resourceIds2[i];
                                if (pass == 0) {
                                    queueLoad(resourceId);
                                } else {
                                    byte[] buffer = getResource(resourceId);
                                    // -1 means no patch. Any other value picks one of the four
                                    // blocks read by loadLevelOffsets.
                                    if (byteValues[i] != -1) {
                                        patchPayload(
                                                buffer,
                                                compressedBlocks[byteValues[i]]);
                                    }
                                    spr = new Sprite(buffer);
                                }
                            }
                            if (spr != null) {
                                items[i] = spr;
                                // When the subtype has bit value 4 set, width and height are
                                // stored swapped.
                                tileWidths[i] = (short) ((tileSubtypes[i] & 4) == 0 ? spr.width
                                        : spr.height);
                                tileHeights[i] = (short) ((tileSubtypes[i] & 4) == 0 ? spr.height
                                        : spr.width);
                            }
                        }
                    }
                    // Every resource is queued in pass 0 and fetched together before pass 1
                    // decodes them.
                    if (pass == 0)
                        preloadQueued();
                    else
                        unloadPending();
                }
            }

            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Sprite ids are grouped. archiveBytes holds the group size in the high nibble and this id's
     * position in the group in the low nibble, so 0x32 at id 100 means the group is ids 98 to 100.
     */
    private static Sprite findTile(int spriteId, int subtype) {
        byte groupByte = archiveBytes[spriteId];
        int groupSize = (groupByte >> 4) & 0xF;
        int start = spriteId - (groupByte & 0xF);
        int i = start;
        while (i < start + groupSize) {
            Sprite image = items[i];
            // With subtype -1, any already loaded member is returned, so members share one decoded
            // image. Otherwise the member whose subtype matches is returned, even while it is
            // still null.
            if (subtype == -1) {
                if (image != null) {
                    return image;
                }
            } else if (tileSubtypes[i] == subtype) {
                return image;
            }
            ++i;
        }
        return null;
    }


    // state[0] holds the sequence counters, state[1] the frame durations
    public static int[][] newState() {

        int[][] state;
        (state = new int[2][])[0] = new int[12];
        return state;
    }

    /**
     * Slot map of state[0]: 0 multiplier applied to every move (zero stops the sequence), 1 loop
     * flag, 2 start index, 3 direction (1 forward, anything else backward), 4 position, 5 and 6
     * the bounds of the current frame, 7 frame count, 8 current frame, 9 time into that frame, 10
     * its duration, 11 total duration. The durations array is held in state[1] by reference.
     */
    public static int[][] initSequence(int[][] state, int[] durations,
            int multiplier, int direction, boolean loop, int startIndex) {
        int[] slots = state[0];
        state[1] = durations;
        slots[7] = durations.length;
        slots[11] = 0;
        // The total is the sum of all durations, e.g. {100, 50, 150} gives 300. An empty array
        // leaves no frame 0 for setSequenceBounds to read.
        for (int i = 0; i < slots[7]; ++i) {
            slots[11] += durations[i];
        }
        slots[1] = (loop ? 1 : 0);
        slots[0] = multiplier;
        slots[2] = startIndex;
        resetSequence(state, direction);
        return state;
    }

    private static int[][] resetSequence(int[][] state,
            int direction) {

        int[] slots = state[0];
        setSequenceBounds(state, direction);
        // Position starts at the near edge of the first frame visited: 0 going forward, the total
        // going backward.
        slots[4] = slots[5];
        slots[3] = direction;
        updateSequence(state);
        return state;
    }

    public static int[][] seekSequence(int[][] state,
            int targetIndex) {
        int[] slots;
        // Seeks by resetting to the first frame in the current direction, then moving by the
        // summed durations of the frames before the target. Slot 2 is cleared for the duration and
        // restored afterwards.
        int direction = (slots = state[0])[3];
        int storedStartIndex = slots[2];
        slots[2] = 0;
        resetSequence(state, direction);
        int distance = 0;
        int firstIndex = direction > 0 ? 0 : slots[7] - 1;
        // Forward sums durations 0 to target-1. Backward sums from the last frame down to
        // target+1: {100, 50, 150} with target 0 gives 200, moved as -200 from 300 to 100, which
        // lands in frame 0. moveSequence also scales this distance by slot 0.
        for (int i = 0; i < direction * (targetIndex - firstIndex); ++i) {
            distance += state[1][direction
                    * (i - firstIndex)];
        }
        moveSequence(state, distance);
        slots[2] = storedStartIndex;
        return state;
    }

    public static void moveSequence(int[][] state, int delta) {
        int[] slots;
        int direction = (slots = state[0])[3];
        // The step is scaled by direction and slot 0, so a zero delta or a stopped sequence
        // returns without touching slots 9 and 10.
        if ((delta *= direction * slots[0]) == 0)
            return;
        slots[4] = slots[4] + delta;
        // One large step can cross several frames, so this keeps advancing until the position lies
        // inside the current bounds. Forward with {100, 50, 150}: 90 plus 80 is 170, which passes
        // frame 1 (100..150) and stops in frame 2 (150..300), 20 into it.
        while ((direction > 0 && slots[4] >= slots[6])
                || (direction < 0 && slots[4] <= slots[6])) {
            boolean isLastFrame = slots[8] == (direction > 0 ? slots[7] - 1 : 0);
            if (!isLastFrame) {
                slots[8] = slots[8] + direction;
                slots[5] = slots[6];
                slots[6] = slots[6] + direction
                        * state[1][slots[8]];
            } else if (slots[1] == 1) {
                // Looping wraps by the total length, e.g. forward 320 becomes 20, and the bounds
                // restart at the first frame before the check repeats.
                slots[4] = slots[4]
                        - direction * slots[11];
                setSequenceBounds(state, direction);
            } else {
                // Without looping, the position is clamped to the far end and slot 0 is cleared.
                // Every later move then returns early until initSequence sets slot 0 again.
                slots[4] = direction > 0 ? slots[11] : 0;
                slots[0] = 0;
                break;
            }
        }
        updateSequence(state);
    }

    private static void setSequenceBounds(int[][] state,
            int direction) {

        int[] slots;
        // Only a direction of exactly 1 counts as forward. With {100, 50, 150}, forward bounds are
        // 0..100 on frame 0 and backward bounds are 300..150 on frame 2.
        if (direction == 1) {
            (slots = state[0])[8] = 0;
            slots[5] = 0;
            slots[6] = state[1][0];
        } else {
            (slots = state[0])[8] = slots[7] - 1;
            slots[5] = slots[11];
            slots[6] = slots[11]
                    - state[1][slots[7] - 1];
        }
    }


    private static void updateSequence(int[][] state) {
        int[] slots;
        (slots = state[0])[9] = slots[3] > 0 ? slots[4]
                - slots[5] : slots[4] - slots[6];
        slots[10] = state[1][slots[8]];
    }


    /**
     * Dispatches lifecycle commands. Only -2000000004 reports true.
     */
    private static boolean handleMenuEvent(int event, int delta,
            Object arg) {

        boolean handled = false;
        switch (event) {
            case -2000000010:
                paintMainMenu((Graphics) arg);
                break;
            case -2000000009:
                updateMainMenu(delta);
                break;
            case -2000000007:
                // History is cleared so back does not return past screen 2000000001.
                stateStack.removeAllElements();
                paramStack.removeAllElements();
                setScreen(2000000001);
                break;
            case -2000000006:
                // Runs once; later calls keep the texts and sprites already loaded.
                if (!textsLoaded) {
                    menuMode = getText(570360275);
                    menuPlay = getText(570360274);
                    menuScores = getText(570360277);
                    menuOptions = getText(570360279);
                    menuHelp = getText(570360278);
                    menuAbout = getText(570360280);
                    menuMoreGames = titleName;
                    menuExit = getText(570360281);
                    getText(0);
                    getText(0);
                    buildMenu();
                    getText(570360288);
                    versionPrefix = getText(570360283);
                    versionSuffix = getText(570360284);
                    getText(0);
                    scrollDownSprite = loadSprite(572064114);
                    scrollUpSprite = loadSprite(572064115);
                    // The footer is at least as tall as the left footer sprite.
                    bottomReserve = Math.max(bottomReserve, scrollDownSprite.height);
                    levelTitleFormats = loadStrings(570360290, 5, null);
                    modeTitles = loadStrings(570360295, 5, null);
                    modeNames = loadStrings(570360307, 3, null);
                    infoLines = new char[3][];
                    bestScoreFormat = getText(570360300);
                    noScoreText = getText(570360302);
                    completedText = getText(570360301);
                    getText(570360357);
                    soundOnText = getText(570360367);
                    soundOffText = getText(570360368);
                    soundLabel = getText(570360365);
                    resetProgressLabel = getText(570360366);
                    firstOption = getText(570360328);
                    languageCode = getText(570360329);
                    bonusText = getText(570360330);
                    fourthOption = getText(570360331);
                    fifthOption = getText(570360332);
                    continueLabel2 = getText(570360333);
                    // Formatted once with the formatArgs current at load time; later changes to
                    // formatArgs do not reach it.
                    resumeLabel2 = formatMessage(getText(570360334), formatArgs);
                    retryLabel2 = getText(570360335);
                    creditsText = getText(570360337);
                    // The wrap width leaves the margin on both sides plus 4 more pixels.
                    textLayout = mainFont.wrapText(getText(570360289), screenWidth - (margin << 1) - 4);
                    int[] textIds = loadIntArray(622723979);
                    aboutText = new String();
                    for (int i = 0; i < textIds.length; i++) {
                        // Every text, the last included, is followed by a blank line.
                        aboutText = new StringBuffer().append(aboutText).append(getText(textIds[i])).append("\n\n").toString();
                    }
                    optionsLabel2 = formatMessage(getText(570360336), formatArgs);
                    textList = new String[]{firstOption, languageCode, bonusText, fourthOption, fifthOption};
                    worldSprites = loadSprites(572064104, 5);
                    tileSprite = loadSprite(572064113);
                    slotSprite = loadSprite(572064109);
                    playedSlotSprite = loadSprite(572064110);
                    selectedSlotSprite = loadSprite(572064111);
                    completedSlotSprite = loadSprite(572064112);
                    logoSprite = loadSprite(33555295);
                    textsLoaded = true;
                }
                break;
            case -2000000005:
                // Queues resources read by the -2000000006 case, including the id list used for
                // aboutText, so they can be fetched together beforehand.
                if (!textsLoaded) {
                    queueLoad(622723930);
                    queueLoad(622723933);
                    queueLoad(0);
                    queueLoad(622723979);
                }
                break;
            case -2000000004:
                stateStack = new Stack<>();
                paramStack = new Stack<>();
                // The cache of Integer 0 to 29 is built only once, while the stacks are replaced
                // on every call.
                if (integerCache == null) {
                    integerCache = new Integer[30];
                    for (int i = 0; i < integerCache.length; i++) {
                        integerCache[i] = new Integer(i);
                    }
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled;
    }

    private static void setScreen(int screen) {
        int cursorIndex = 0;
        int softKeyFlags = 0;
        redrawNeeded = true;
        // -1 and 0 start from an empty history. 8 returns to the screen and cursor saved on the
        // stacks.
        if (screen != -1 && screen != 0) {
            if (screen == 8) {
                screen = popState();
                cursorIndex = popParam();
            }
        } else {
            clearStates();
        }
        switch (screen) {
            case 0: {
                dialogState = -3;
                drawOverlay = false;
                showList(mainMenuLabels, mainFont, null, null);
                int top = margin + logoSprite.height + mainFont.lineHeight;
                int bottom = screenHeight - (margin + bottomReserve);
                // Centred in the area between the header plus one text line and the footer.
                layoutBoth(screenWidth >> 1, top + (bottom - top) / 2,
                        screenWidth, bottom - top, 176);
                softKeyFlags = 17;
                playSound(184550242);
                break;
            }
            case 2: {
                showScores(computeTotals());
                int top = margin + logoSprite.height + mainFont.lineHeight;
                int bottom = screenHeight - (margin + bottomReserve);
                layoutBoth(screenWidth >> 1, top + (bottom - top) / 2,
                        screenWidth, bottom - top, 176);
                break;
            }
            case 5:
                showScreen(1, menuOptions, null);
                softKeyFlags = 4;
                break;
            case 6:
                showScreen(0, menuHelp, null);
                softKeyFlags = 1;
                break;
            case 7:
                showMessage(new StringBuffer().append(versionPrefix).append("\nv").append(midletVersion).append(versionSuffix)
                        .append("\n\n$Name: DINER2_20080909-0902_J $").toString(), mainFont, menuAbout, null);
                break;
            case 13:
            case 14:
                updateLevelInfo();
                active = false;
                // The scroll distance is one screen width per unit of scrollSpeed.
                scrollOffset = screenWidth * currentPage;
                softKeyFlags = 1;
                break;
            case 16:
                showMessage(demoDenyAccessText, mainFont, "ENDLESS SHIFT", "DEMO");
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyFlags = 0;
                break;
            // Without demo upgrades this falls through to the Demo Complete message.
            case 24:
                if (demoEnabled && billingEnabled) {
                    showScreen(5, "Upgrade", null);
                    softKeyFlags = 3;
                    break;
                }
            case 17:
                showMessage(demoPlayExpiredText, mainFont, "Demo", "Demo Complete");
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyFlags = 3;
                break;
            case 18:
                showMessage(demoFailText, mainFont, "Demo", null);
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyFlags = 3;
                break;
            case 19:
                if ((demoFlags & 4) != 0)
                    showMessage(formatMessage(
                            demoActivationCountText,
                            new String[]{String.valueOf(trialPlays)}),
                            mainFont, "Demo", null);
                else
                    showMessage(demoTimeLimitText, mainFont,
                            "Demo", null);
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyFlags = 3;
                break;
            case 20:
                showMessage(demoUpgradeUrlText, mainFont, "Demo", null);
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                break;
            case 21:
                showMessage(demoCompleteText, mainFont, "Demo", "Demo Complete");
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyFlags = 2;
                break;
            case 22:
                showMessage(demoPurchaseText, mainFont, "Demo", null);
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyFlags = 3;
                break;
            case 23:
                showMessage(unescape(phoneText), mainFont, titleName, null);
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                // purchaseMode must be non-null when this screen is shown.
                if (purchaseMode.equals("push")) {
                    softKeyFlags = 3;
                    break;
                }
                softKeyFlags = 2;
                break;
            case 25:
                // Without demo upgrades this falls through to the phone error message.
                if (demoEnabled && billingEnabled) {
                    inputLabels = new String[1];
                    inputLabels[0] = "Your phone number";
                    showInputDialog(inputLabels, mainFont, "Upgrade", "");
                    layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 9 / 10, screenHeight / 2, 20);
                    softKeyFlags = 3;
                    break;
                }
            case 26:
                showMessage(demoPhoneError, mainFont, "Error", null);
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyFlags = 2;
                break;
            case 27:
                showMessage(demoPhoneSucceed, mainFont, "Upgrade", null);
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyFlags = 2;
                break;
            case 28:
                showMessage(demoPhoneFail, mainFont, "Error", null);
                layoutBoth(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyFlags = 2;
                break;
            default:
                break;
        }
        selectLine(cursorIndex);
        // Every screen but the main one gets the back flag 2 while history remains.
        if (hasStates() && screen != 0) {
            softKeyFlags |= 2;
        }
        // Soft keys are left unchanged for 2000000001.
        if (screen != 2000000001) {
            setSoftKeys(softKeyFlags);
        }
        currentScreen = screen;
        clearFlags();
        dirty = true;
    }


    private static boolean isInputBackPressed() {
        return inputBackPressed;
    }
    private byte[] glyphData;
    private byte[] glyphIndex;
    private byte[] glyphMask;
    public static String title;
    public static String vendor;
    public static String version;
    public static String noticeText;
    public static String[] texts;
    private static String[] messages;
    public static int appState = -3;
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static char[] inputDigits = new char[10];
    public static int inputLength = -1;
    public static int textY;
    public static Sprite borderSprite;
    public static Sprite iconSprite;
    public static boolean leaving = false;
    public static byte[][] resourceData;
    public static boolean mrcEnabled = false;
    public static String menuPlay;
    public static String menuMode;
    public static String menuScores;
    public static String menuOptions;
    public static String menuHelp;
    public static String menuAbout;
    public static String menuExit;
    public static String menuMoreGames;
    private static int menuEntryAction = 0;
    private static Stack paramStack;
    private static int maxLevel;
    private static String[] levelTitleFormats;
    private static String[] modeTitles;
    private static String[] modeNames;
    private static String scoreFormat;
    private static String noScoreText;
    public static String completedText;
    private static final char[] EMPTY_CHARS = "".toCharArray();
    private static Sprite[] worldSprites;
    public static Sprite logoSprite;
    private static Sprite tileSprite;
    private static Sprite slotSprite;
    private static Sprite playedSlotSprite;
    private static Sprite selectedSlotSprite;
    private static Sprite completedSlotSprite;
    private static char[][] infoLines;
    private static int currentPage;
    private static int previousPage;
    private static int scrollOffset;
    private static char[][] textLayout;
    public static boolean dialogDismissed = false;
    public static int selectedLevel;
    public static int unlockedLevel;
    public static int[] levelScores;
    public static boolean[] levelCompleted;
    public static int[] modeScores;
    public static boolean challengeMode = false;
    public static int screen;
    public static GameScreen textFont;
    public static String buyUrl;
    public static boolean demoVersion;
    public static String menuBuy;
    public static String subscribeOption;
    public static String oneTimeOption;
    public static String billingUrl;
    public static String purchaseMode;
    public static String moreGamesUrl;
    public static boolean billingEnabled;
    public static boolean allUnlocked;
    public static boolean hideOptions;
    public static int gameId;
    public static boolean inMenu;
    public static int trialPlays;
    public static int trialLevelLimit;

    // 2000000000 means "stay on the current screen"
    private static void updateMainMenu(int elapsed) {
        int current = currentScreen;
        int next = 2000000000;
        dirty = true;
        boolean back = hasFlag(2097152);
        if (back && currentScreen == 2000000001) {
            takeFlag(2097152);
            back = false;
        }
        if (back) {
            if (mode == 5) {
                inputBackPressed = true;
                return;
            }
            if (dialogState == -3 || dialogState == 1 || dialogState == 0 || dialogState == 5) {
                if (current == -2000000003) {
                    next = 0;
                } else if (current == 0) {
                    next = -2000000000;
                } else if (!stateStack.empty()) {
                    next = 8;
                }
                takeFlag(2097152);
            }
            if (current == 21 || current == 22 || current == 27 || current == 28) {
                shutdown();
                ((MIDlet) midlet).notifyDestroyed();
            }
        } else {
            inputBackPressed = false;
            switch (current) {
                case 0:
                case 15:
                case 17:
                case 18:
                case 19:
                case 22:
                case 24:
                case 25:
                case 27:
                case 28: {
                    boolean select = takeFlag(16) || takeFlag(4194304);
                    if (select) {
                        pushState(current, getSelectedIndex());
                        String item = getSelectedText();
                        // set when the entered phone number has to be checked with the billing server
                        boolean checkPhone = false;
                        switch (current) {
                            case 0:
                                if (item.equals(menuMode)) {
                                    if (demoEnabled) {
                                        next = 16;
                                    } else {
                                        arcadeMode = true;
                                        if (cheatsEnabled) {
                                            maxLevel = 14;
                                            selectedLevel = unlockedLevel / 10 * 3;
                                        } else {
                                            maxLevel = (unlockedLevel / 10 + 1) * 3 - 1;
                                            selectedLevel = unlockedLevel / 10 * 3;
                                        }
                                        currentPage = selectedLevel / 3;
                                        next = 14;
                                        previousPage = currentPage;
                                    }
                                } else if (item.equals(menuPlay)) {
                                    arcadeMode = false;
                                    if (cheatsEnabled) {
                                        maxLevel = 49;
                                        selectedLevel = unlockedLevel;
                                    } else {
                                        maxLevel = unlockedLevel;
                                        selectedLevel = maxLevel;
                                        if (demoEnabled && (demoFlags & 1) != 0 && selectedLevel >= trialLevelLimit) {
                                            maxLevel = trialLevelLimit - 1;
                                            selectedLevel = maxLevel;
                                        }
                                    }
                                    currentPage = selectedLevel / 10;
                                    next = 13;
                                    previousPage = currentPage;
                                    if (demoEnabled) {
                                        if ((demoFlags & 4) != 0) {
                                            if (trialPlays > 0) {
                                                next = 19;
                                            } else {
                                                next = 17;
                                            }
                                        } else {
                                            next = 19;
                                        }
                                    }
                                } else if (item.equals(menuScores)) {
                                    next = 2;
                                } else if (item.equals(menuOptions)) {
                                    next = 5;
                                } else if (item.equals(menuHelp)) {
                                    next = 6;
                                } else if (item.equals(menuAbout)) {
                                    next = 7;
                                } else if (item.equals(menuMoreGames)) {
                                    drawOverlay = true;
                                    next = 23;
                                } else if (item.equals(menuBuy)) {
                                    if (demoEnabled && billingEnabled) {
                                        next = 18;
                                    } else if (purchaseMode.equals("push")) {
                                        next = 18;
                                    } else {
                                        next = 20;
                                    }
                                } else {
                                    next = -2000000000;
                                }
                                break;
                            case 17:
                                if (demoEnabled && billingEnabled) {
                                    next = 24;
                                } else if (purchaseMode.equals("push")) {
                                    GameCanvas.requestUrl(midlet, demoUrl);
                                } else {
                                    next = 20;
                                }
                                break;
                            case 18:
                            case 22:
                                if (demoEnabled && billingEnabled) {
                                    next = 24;
                                } else if (purchaseMode.equals("push")) {
                                    GameCanvas.requestUrl(midlet, demoUrl);
                                } else {
                                    next = 20;
                                }
                                break;
                            case 19:
                                next = 13;
                                break;
                            case 24:
                                if (demoEnabled && billingEnabled) {
                                    if (item.equals(demoSubscribe)) {
                                        mrcEnabled = true;
                                    } else if (item.equals(demoUnlimited)) {
                                        mrcEnabled = false;
                                    }
                                    if (purchaseMode.equals("push")) {
                                        GameCanvas.requestUrl(midlet, buildBillingUrl(""));
                                        checkPhone = true;
                                    } else {
                                        next = 25;
                                    }
                                } else {
                                    checkPhone = true;
                                }
                                break;
                            case 25:
                                checkPhone = true;
                                break;
                            default:
                                break;
                        }
                        if (checkPhone) {
                            if (keyIndex < 9) {
                                next = 26;
                            } else if (checkPurchase(buildBillingUrl(String.valueOf(inputBuffer).trim()))) {
                                next = 27;
                            } else {
                                next = 28;
                            }
                        }
                    }
                    break;
                }
                case 13:
                case 14: {
                    dirty = false;
                    int delta = 0;
                    boolean select = takeFlag(16) || takeFlag(4194304);
                    int left = (screenWidth >> 1) - (worldSprites[0].width >> 1);
                    int top = (screenHeight >> 1) - (worldSprites[0].height >> 1);
                    int right = (screenWidth >> 1) + (worldSprites[0].width >> 1);
                    int bottom = (screenHeight >> 1) + (worldSprites[0].height >> 1);
                    int y = pointerY;
                    int x = pointerX;
                    pointerX = -1;
                    pointerY = -1;
                    if (x != -1 || y != -1) {
                        if (x > left && x < right && y > top && y < bottom) {
                            select = true;
                        } else {
                            int infoHeight = mainFont.lineHeight * 3 + 1;
                            int bottomY = screenHeight - margin;
                            int slotsY = bottomY - (slotSprite.height << 1) - infoHeight;
                            if (y < slotsY || y > slotsY + (slotSprite.height << 1)) {
                                return;
                            }
                            if (false == arcadeMode) {
                                int column = (x - borderTile.height) / ((screenWidth - 2 * borderTile.height) / 10);
                                if (x < borderTile.height) {
                                    if (selectedLevel > 9) {
                                        delta = -10;
                                    } else {
                                        delta = -selectedLevel;
                                    }
                                } else {
                                    delta = column + selectedLevel / 10 * 10 - selectedLevel;
                                }
                            } else {
                                int columnWidth = (screenWidth - 2 * borderTile.height) / 3;
                                int column = (x - borderTile.height) / columnWidth;
                                if (x < borderTile.height) {
                                    if (selectedLevel > 2) {
                                        delta = -3;
                                    } else {
                                        delta = -selectedLevel;
                                    }
                                } else {
                                    delta = column + selectedLevel / 3 * 3 - selectedLevel;
                                }
                            }
                        }
                    }
                    if (select) {
                        next = -1;
                        if (demoEnabled && (demoFlags & 4) != 0) {
                            consumePlay();
                        }
                    } else if (takeFlag(32)) {
                        delta = 1;
                    } else if (takeFlag(64)) {
                        delta = -1;
                    }
                    if (takeFlag(256)) {
                        delta = arcadeMode ? 3 : 10;
                    } else if (takeFlag(128)) {
                        delta = arcadeMode ? -3 : -10;
                    }
                    if (delta != 0) {
                        int step = Math.min(delta, maxLevel - selectedLevel);
                        if (selectedLevel + step <= maxLevel && selectedLevel + step >= 0) {
                            selectedLevel += step;
                        }
                        int page;
                        if (arcadeMode) {
                            page = selectedLevel / 3;
                        } else {
                            page = selectedLevel / 10;
                        }
                        if (page != currentPage) {
                            previousPage = currentPage;
                            currentPage = page;
                        }
                        updateLevelInfo();
                    }
                    // slide the world pictures towards the current page
                    if (previousPage != currentPage) {
                        scrollOffset += elapsed * screenWidth * (currentPage - previousPage) / 1000;
                        if (currentPage > previousPage && scrollOffset > screenWidth * currentPage
                                || currentPage < previousPage && scrollOffset < screenWidth * currentPage) {
                            scrollOffset = screenWidth * currentPage;
                            previousPage = currentPage;
                        }
                    }
                    break;
                }
                case 23: {
                    boolean select = takeFlag(16) || takeFlag(4194304);
                    if (pointerX != -1) {
                        select = true;
                        pointerX = -1;
                        pointerY = -1;
                    }
                    if (select && purchaseMode.equals("push")) {
                        GameCanvas.requestUrl(midlet, moreGamesUrl);
                    }
                    break;
                }
                case 2000000001:
                    switch (menuEntryAction) {
                        case 1:
                            pushState(0, 0);
                            next = 2;
                            break;
                        case 2:
                            pushState(0, 0);
                            next = 13;
                            break;
                        default:
                            next = 0;
                            break;
                    }
                    menuEntryAction = 0;
                    break;
                default:
                    break;
            }
        }
        if (next != 2000000000) {
            setScreen(next);
        }
        if (next == -2000000000) {
            drawOverlay = true;
        }
    }

    private static void paintMainMenu(Graphics graphics) {
        if (currentScreen == 0) {
            logoSprite.draw(graphics, screenWidth >> 1, margin + 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (currentScreen == 13 || currentScreen == 14) {
            int infoHeight = mainFont.lineHeight * 3 + 1;
            int bottomY = screenHeight - margin;
            int innerWidth = screenWidth - (margin << 1);
            graphics.setColor(16770766);
            graphics.fillRect(margin, bottomY - infoHeight, innerWidth, infoHeight);
            for (int line = 0; line < infoLines.length; line++) {
                mainFont.drawChars(graphics, infoLines[line], screenWidth >> 1,
                        bottomY - infoHeight + line * mainFont.lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
            }
            int slotsY = bottomY - (slotSprite.height << 1) - infoHeight;
            int tileY = tileSprite.height + margin + 0;
            int skyBottom = tileY + tileSprite.height;
            graphics.setColor(6605055);
            graphics.fillRect(margin, margin, innerWidth, skyBottom - margin);
            drawGradient(graphics, margin, skyBottom, innerWidth, slotsY - skyBottom, 15124, 104485);
            graphics.setColor(2634098);
            graphics.fillRect(margin, slotsY, innerWidth, slotSprite.height << 1);
            if (currentScreen == 13) {
                int firstLevel = selectedLevel / 10 * 10;
                int slotX = margin + (innerWidth >> 1) / 10;
                for (int slot = 0; slot < 10; slot++) {
                    if (slot + firstLevel == selectedLevel) {
                        selectedSlotSprite.draw(graphics, slotX, slotsY + slotSprite.height, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (levelScores[slot + firstLevel] == 0) {
                        slotSprite.draw(graphics, slotX, slotsY + slotSprite.height, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (levelCompleted[slot + firstLevel]) {
                        completedSlotSprite.draw(graphics, slotX, slotsY + slotSprite.height, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        playedSlotSprite.draw(graphics, slotX, slotsY + slotSprite.height, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    slotX += innerWidth / 10;
                }
            } else if (currentScreen == 14) {
                int firstMode = selectedLevel / 3 * 3;
                int slotX = margin + (innerWidth >> 1) / 3;
                for (int slot = 0; slot < 3; slot++) {
                    if (slot + firstMode == selectedLevel) {
                        graphics.setColor(16770766);
                        graphics.fillRect(margin + 3 + slot * innerWidth / 3,
                                slotsY + slotSprite.height - (mainFont.lineHeight >> 1) - 1, innerWidth / 3 - 6,
                                mainFont.lineHeight + 2);
                    }
                    mainFont.drawString(graphics, modeNames[slot], slotX,
                            slotsY + slotSprite.height - (mainFont.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                    slotX += innerWidth / 3;
                }
            }
            for (int x = -(scrollOffset >> 2) % tileSprite.width; x < screenWidth; x += tileSprite.width) {
                tileSprite.draw(graphics, x, tileY);
            }
            int worldX = 0;
            for (int world = 0; world < 5; world++) {
                if (worldX <= scrollOffset && worldX + screenWidth > scrollOffset
                        || worldX >= scrollOffset && worldX < scrollOffset + screenWidth) {
                    worldSprites[world].draw(graphics, worldX - scrollOffset + (screenWidth >> 1),
                            0 + (margin + slotsY >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
                worldX += screenWidth;
            }
            paintFrame(graphics, false);
            if (selectedLevel < maxLevel) {
                cornerSprite.transform = 5;
                cornerSprite.draw(graphics, screenWidth - margin, slotsY + slotSprite.height, Graphics.LEFT | Graphics.VCENTER);
                cornerSprite.transform = Sprite.TRANS_NONE;
            }
            if (selectedLevel > 0) {
                cornerSprite.transform = 6;
                cornerSprite.draw(graphics, margin, slotsY + slotSprite.height, Graphics.RIGHT | Graphics.VCENTER);
                cornerSprite.transform = Sprite.TRANS_NONE;
            }
        }
        if (dialogState == 2 && currentScreen == 5) {
            int y = contentY - mainFont.lineHeight * textLayout[1].length;
            for (int line = 0; line < textLayout[1].length; line++) {
                mainFont.drawChars(graphics, textLayout[0], textLayout[1][line], textLayout[2][line],
                        screenWidth >> 1, y, margin, y, screenWidth, screenHeight, Graphics.HCENTER | Graphics.TOP);
                y += mainFont.lineHeight;
            }
        }
    }

    private static void showScores(int[] scores) {
        StringBuffer text = new StringBuffer(100);
        text.append((char) 11).append(menuPlay).append('\n');
        text.append((char) 11).append(scores[0]);
        text.append("\n\n").append((char) 11).append(menuMode).append('\n');
        for (int i = 1; i < scores.length; i++) {
            text.append((char) 11).append(modeNames[i - 1]).append('\n');
            text.append((char) 11).append(scores[i]).append('\n');
            text.append('\n');
        }
        showMessage(text.toString(), mainFont, menuScores, null);
    }

    private static void pushState(int state, int param) {
        stateStack.push(integerCache[state]);
        paramStack.push(integerCache[param]);
    }

    private static int popState() {
        return ((Integer) stateStack.pop()).intValue();
    }

    private static int popParam() {
        return ((Integer) paramStack.pop()).intValue();
    }

    private static void clearStates() {
        stateStack.removeAllElements();
        paramStack.removeAllElements();
    }

    private static boolean hasStates() {
        return !stateStack.empty();
    }

    private static void buildMenu() {
        Vector vector = new Vector(10);
        vector.addElement(menuPlay);
        if (unlockedLevel > 0) {
            vector.addElement(menuMode);
        }
        vector.addElement(menuScores);
        if (!hideSound) {
            vector.addElement(menuOptions);
        }
        vector.addElement(menuHelp);
        vector.addElement(menuAbout);
        if (menuMoreGames != null) {
            vector.addElement(menuMoreGames);
        }
        if (demoEnabled) {
            vector.addElement(menuBuy);
        }
        vector.addElement(menuExit);
        mainMenuLabels = toStringArray(vector);
    }

    private static void updateLevelInfo() {
        String title;
        int bestScore;
        if (arcadeMode) {
            title = modeTitles[currentPage];
            bestScore = modeScores[selectedLevel];
        } else {
            title = formatMessage(levelTitleFormats[currentPage], new String[]{String.valueOf(selectedLevel % 10 + 1)});
            bestScore = levelScores[selectedLevel];
        }
        infoLines[0] = title.toCharArray();
        infoLines[1] = bestScore == 0 ? noScoreText.toCharArray()
                : formatMessage(bestScoreFormat, new String[]{String.valueOf(bestScore)}).toCharArray();
        if (!arcadeMode && levelCompleted[selectedLevel]) {
            infoLines[2] = completedText.toCharArray();
            return;
        }
        infoLines[2] = EMPTY_CHARS;
    }

    private static void completeLevel() {
        menuEntryAction = 2;
        maxLevel = Math.max(maxLevel, selectedLevel);
        previousPage = currentPage;
        currentPage++;
    }

    private static String buildBillingUrl(String str) {
        String str2;
        if (mrcEnabled) {
            str2 = new StringBuffer().append(billingUrl).append("type=").append("mrc").append("&gid=")
                    .append(String.valueOf(gameId)).toString();
        } else {
            str2 = new StringBuffer().append(billingUrl).append("type=").append("non_mrc").append("&gid=")
                    .append(String.valueOf(gameId)).toString();
        }
        if (str != "") {
            str2 = new StringBuffer().append(str2).append("&phNo=").append(str).toString();
        }
        if (!purchaseMode.equals("push")) {
            str2 = new StringBuffer().append(str2).append("&placeHolder=null").toString();
        }
        return str2;
    }

    // asks the billing server; up to three attempts, reply starting with '0' means purchased
    private static boolean checkPurchase(String url) {
        HttpConnection connection = null;
        InputStream stream = null;
        int attempts = 0;
        while (true) {
            boolean purchased = false;
            boolean retry = false;
            try {
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Connection", "close");
                if (connection.getResponseCode() != 200) {
                    retry = ++attempts <= 2;
                } else {
                    stream = ((InputConnection) connection).openInputStream();
                    byte[] reply = new byte[6];
                    stream.read(reply);
                    switch (reply[0]) {
                        case 48:
                            purchased = true;
                            break;
                        case 49:
                            break;
                        default:
                            retry = ++attempts <= 2;
                            break;
                    }
                }
            } catch (Exception e) {
                retry = ++attempts <= 2;
            } catch (Throwable e) {
                try {
                    if (connection != null) {
                        ((Connection) connection).close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e2) {
                    return false;
                }
                throw e;
            }
            try {
                if (connection != null) {
                    ((Connection) connection).close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                return false;
            }
            if (!retry) {
                return purchased;
            }
        }
    }
    private Sprite glyphSheet;
    private int[] lineStarts;
    private int[] lineWidths;
    private short[] glyphX;
    private short[] glyphY;
    public static String versionText;
    public static String platformName;
    private static Vector queue = new Vector<>(3);
    public static int dialogResult = -3;
    private static int[] resourceTable;
    public static int screenStatus;
    public static boolean menuVisible;
    public static boolean overlayVisible;
    private static int[] position = new int[2];
    public static Sprite titleSprite;
    public static Sprite promoSprite;
    public static boolean waitingForInput = false;
    public static int offsetX;
    public static int offsetY;
    public static byte[] data;
    public static short[] shortData;
    public static short[][][] frameTable;
    public static boolean[][] flags;
    public static String infoText;
    private static boolean started = false;
    private static int softKeyHideTimer;
    private static String exitQuestion;
    private static int returnState = 2000000000;
    private static String playText;
    private static String restartText;
    private static String helpItemText;
    private static String soundItemText;
    private static String exitItemText;
    public static boolean initialized;
    public static String levelMessage;
    public static String levelTitleFormat;
    public static String goalFormat;
    public static String endlessIntro;
    public static String endlessTitle;
    public static String endlessSoftkey;
    public static String endlessHeader;
    public static String nextText;
    public static String retryText;
    public static String passedTitle;
    public static String failedTitle;
    public static String lastLevelTitle;
    private static String bonusMessage;
    private static Sprite optionIcon;
    private static Sprite alternateIcon;
    private static Sprite specialIcon;
    private static int savedX;
    private static int savedY;
    private static int cellSize;
    private static int cellPadding;
    private static int[] cellCenters;
    private static int choiceCount;
    private static int selectedChoice;
    public static char[] selectTitle;
    private static String specialText;
    private static String[] companionNames;
    private static String[] optionNames;
    private static String[] alternateNames;
    private static String[] variantNames;
    private static String[] heroNames;
    private static int promoTimer = 0;
    public static int level;
    private static int confirmState;
    public static String soundQuestion;
    public static Sprite introSprite;
    private static int drawX;
    private static int drawY;
    private static int slideDistance;
    private static int bounceHeight;
    private static int introTimer;
    private static int introX;
    private static int introY;
    private static Sprite[] introFrames;
    public static Sprite currentFrame;
    public static String loadingText;
    private static int slideIndex;
    private static int[] slideIds;
    private static Sprite[] slides;
    public static final int[] defaultSequence = {2, -2000000000};
    public static final Object[] defaultParams = {null, null, new Integer(570360369)};
    private static int[] sequence = defaultSequence;
    private static Object[] params;
    private static int sequenceIndex;
    public static int unsentScores;
    public static GameEvent loadingActor;
    public static int variantCount;
    public static final int companionCount = levelCosts.length / 2 - 1;
    public static final int alternateCount = incomeRates.length - 1;
    public static final int optionCount = dropDelays.length - 1;
    public static final int heroCount = tileTable.length / 3 - 2;
    public static int softKeyBarHeight;
    public static int[][] startPositions;
    public static int coinCount;
    public static int starCount;
    public static int distance;
    public static int bonusCount;
    public static int variantIndex;
    public static int companionIndex;
    public static int heroIndex;
    public static int alternateIndex;
    public static int optionIndex;
    public static int targetScore;
    public static int bonusScore;
    public static int gameState;
    public static boolean endless = false;
    public static Entity[] entities;
    public static byte[] choiceTypes;
    public static GameEvent hero;
    public static GameEvent companion;
    public static Sprite[] variantSprites;
    public static int promoState;
    public static int state;
    public static GameScreen textRenderer;
    public static int promoInterval;
    public static int promoFlags;
    public static boolean promoEnabled;
    public static String promoMode;
    public static boolean promoDirect;
    public static boolean soundUnsupported;
    public static int pressedKey;
    public static String[] titleArgs;
    public static int countdown;
    public static boolean animating;
    public static int promoLevel;

    // Event dispatch for the menu/game module: paint, update, enter, init, load and pause
    private static boolean menuEvent(int event, int delta, Object arg) {
        switch (event) {
            case -2000000010:
                paintMenu((Graphics) arg);
                break;
            case -2000000009:
                updateMenu(delta);
                break;
            case -2000000007:
                setMenuState(2000000001);
                break;
            case -2000000006:
                if (!initialized) {
                    ensureDefaultStrings();
                    exitQuestion = getText(570360355);
                    menuTitle = getText(570360356);
                    playText = getText(570360353);
                    restartText = getText(570360352);
                    helpItemText = getText(570360278);
                    soundItemText = getText(570360279);
                    // With promo enabled, the exit item launches the promo instead of asking to
                    // quit.
                    if (!demoEnabled) {
                        exitItemText = getText(570360354);
                    } else {
                        exitItemText = getText(570360281);
                    }
                    // Menu items are matched by text in updateMenu, so these strings must be
                    // distinct. Restart is omitted with promo enabled, and Sound is omitted when
                    // unsupported.
                    Vector vector;
                    (vector = new Vector<>(5)).addElement(playText);
                    if (!demoEnabled) {
                        vector.addElement(restartText);
                    }
                    if (!hideSound) {
                        vector.addElement(soundItemText);
                    }
                    vector.addElement(helpItemText);
                    vector.addElement(exitItemText);
                    menuItems = toStringArray(vector);
                    levelTitleFormat = getText(570360357);
                    goalFormat = getText(570360358);
                    nextText = getText(570360360);
                    retryText = getText(570360361);
                    passedTitle = getText(570360362);
                    failedTitle = getText(570360363);
                    lastLevelTitle = getText(570360364);
                    scoreFormat = getText(570360359);
                    bonusMessage = completedText;
                    // There are three equal cells across the width inside the margins. Screen 240
                    // with margin 10 gives cellSize 73 and cellPadding 7.
                    cellSize = (screenWidth - (margin << 1)) / 3;
                    cellPadding = cellSize / 10;
                    startThread(3, null);
                }
                break;
            case -2000000005:
                queueLoad(622723931);
                break;
            case -2000000001:
                // pausing during play opens the menu
                if (currentScreen == 0) {
                    setMenuState(3);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static void setMenuState(int newState) {
        int softkeys = 0;
        // Every state except play takes the border width back into margin. Play draws
        // without a border and sets margin to 0 itself.
        if (newState != 0) {
            updateBorderWidth();
        }
        switch (newState) {
            case 0:
                returnState = 2000000000;
                active = false;
                margin = 0;
                startGame();
                softkeys = 8;
                break;
            case 1:
                returnState = 2000000000;
                startLevel(selectedLevel);
                showLevelResult(true);
                stopMusic();
                softkeys = 1;
                break;
            case 2:
                showLevelResult(false);
                // Progress is only made on a pass outside arcade mode. The score is saved against
                // the level just played, and then selectedLevel is advanced so writeSaveData
                // stores the next one.
                if (!arcadeMode && score >= passScore) {
                    // Level 49 is the last level, so it gets its own sound.
                    if (selectedLevel == 49) {
                        playSound(184550252);
                    } else {
                        playSound(184550253);
                    }
                    updateScore(0, selectedLevel, score);
                    if (unsentScores > 0) {
                        flushScores();
                    }
                    selectedLevel++;
                    writeSaveData();
                }
                softkeys = 1;
                break;
            case 3:
                returnState = 0;
                showList(menuItems, mainFont, menuTitle, null);
                layoutBoth(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                underlineTitle = true;
                softkeys = 1;
                break;
            case 4:
                returnState = 3;
                showScreen(0, helpItemText, null);
                softkeys = 1;
                break;
            case 5:
                returnState = 3;
                showScreen(1, soundItemText, null);
                softkeys = 4;
                break;
            case 6:
                returnState = 3;
                if (confirmState == 1) {
                    showScreen(2, new StringBuffer().append(restartText).append("?").toString(), null);
                } else {
                    showScreen(2, exitQuestion, null);
                }
                softkeys = 1;
                break;
            case 7:
                returnState = 2000000000;
                fillOffers();
                choiceCount = 0;
                selectedChoice = 0;
                // Entries of type 6 are not counted as selectable choices.
                for (int i = 0; i < offerTypes.length; i++) {
                    if (offerTypes[i] != 6) {
                        choiceCount++;
                    }
                }
                showChoiceInfo();
                // Drawing the choice grid moves bulletLayer and cursorSprite into the cells, so
                // cursorSprite's real position is kept here. It is restored once a choice is
                // confirmed.
                savedX = cursorSprite.x;
                savedY = cursorSprite.y;
                softkeys = 1;
                break;
            case 8:
                returnState = 2000000000;
                active = false;
                centrePlayer();
                break;
            default:
                break;
        }
        // Any state with a back target, meaning returnState is not the 2000000000 "none" value,
        // also gets softkey bit 2.
        if (returnState != 2000000000) {
            softkeys |= 2;
        }
        // 2000000001 is the entry state. It sets no softkeys, and updateMenu moves it straight on
        // to state 8.
        if (newState != 2000000001) {
            setSoftKeys(softkeys);
        }
        currentScreen = newState;
        clearFlags();
    }

    private static void updateMenu(int delta) {
        int confirmed = 0;
        dirty = true;
        // Back goes to returnState unless dialogState is 3 or 4.
        if (returnState != 2000000000 && dialogState != 3 && dialogState != 4 && takeFlag(2097152)) {
            setMenuState(returnState);
        }
        if (returnState != 3 && currentScreen != 0) {
            // The confirm keys are ignored during play and in the dialogs whose return target is
            // the menu. Those dialogs react only to dialogState or back.
            confirmed = !takeFlag(4194304) && !takeFlag(16) ? 0 : 1;
        }
        switch (currentScreen) {
            case 0:
                // During play with promo bit 2 set, a promo fires every demoTimeLimit ms. The
                // timer restarts at 0, discarding any overshoot.
                if (demoEnabled && (demoFlags & 2) != 0) {
                    promoTimer += delta;
                    if (promoTimer >= demoTimeLimit) {
                        promoTimer = 0;
                        // purchaseMode is only read when billingEnabled is off, and it must then be
                        // non-null.
                        if (demoEnabled && billingEnabled) {
                            setScreen(22);
                        } else if (purchaseMode.equals("push")) {
                            setScreen(22);
                        } else {
                            setScreen(21);
                        }
                        gameMode = 1;
                    }
                }
                if (takeFlag(2097152)) {
                    setMenuState(3);
                    return;
                }
                if (softKeyBarHeight > 0) {
                    // Subtracting 500 keeps the leftover time instead of dropping it: 480 + 40
                    // leaves 20 and one tick. At most one tick is taken per update, even when
                    // delta exceeds 1000.
                    softKeyHideTimer += delta;
                    if (softKeyHideTimer > 500) {
                        softKeyHideTimer -= 500;
                        softKeyBarHeight--;
                    }
                }
                updateGame(delta);
                if (playPhase == 3) {
                    setMenuState(2);
                    return;
                }
                if (playPhase == 4) {
                    setMenuState(7);
                    return;
                }
                dirty = false;
                return;
            case 1:
                // Either a confirm key or any tap advances. The pointer is reset to -1 so the same
                // tap is not handled again.
                if (confirmed == 0 && pointerX == -1) {
                    break;
                }
                pointerX = -1;
                pointerY = -1;
                // The level message is only shown on the start screen and is cleared before play.
                levelMessage = null;
                setMenuState(0);
                return;
            case 2:
                if (confirmed == 0 && pointerX == -1) {
                    break;
                }
                pointerX = -1;
                pointerY = -1;
                // A promo at the end of a level takes priority and leaves the state unchanged.
                if (demoEnabled && (demoFlags & 1) != 0 && selectedLevel >= trialLevelLimit) {
                    if (demoEnabled && billingEnabled) {
                        setScreen(22);
                    } else if (purchaseMode.equals("push")) {
                        setScreen(22);
                    } else {
                        setScreen(21);
                    }
                    gameMode = 1;
                    return;
                }
                // Passing level 49 makes level 50. Progress wraps to 0 and the module exits
                // instead of starting another level.
                if (selectedLevel == 50) {
                    selectedLevel = 0;
                    setMenuState(-2000000000);
                    return;
                }
                // selectedLevel has already been incremented at this point. A multiple of 10 here
                // means a block of ten levels was just passed, and that triggers the reward before
                // leaving the module.
                if (!arcadeMode && score >= passScore && selectedLevel % 10 == 0) {
                    completeLevel();
                    setMenuState(-2000000000);
                    return;
                }
                setMenuState(1);
                return;
            case 3:
                if (confirmed != 0) {
                    String item = getSelectedText();
                    int next = 0;
                    // confirmState 1 shows restartText with "?" and, on yes, restarts the current
                    // level via state 1.
                    if (item.equals(restartText)) {
                        next = 6;
                        confirmState = 1;
                    } else if (item.equals(helpItemText)) {
                        next = 4;
                    } else if (item.equals(soundItemText)) {
                        next = 5;
                    } else if (item.equals(exitItemText)) {
                        if (demoEnabled) {
                            if (demoEnabled && billingEnabled) {
                                setScreen(22);
                            } else if (purchaseMode.equals("push")) {
                                setScreen(22);
                            } else {
                                setScreen(21);
                            }
                            gameMode = 1;
                            return;
                        }
                        next = 6;
                        // On yes, confirmState -2000000000 leaves the module.
                        confirmState = -2000000000;
                    }
                    setMenuState(next);
                    // The menu is closed after switching state, once the new dialog is already set
                    // up.
                    clearEventFlags();
                    return;
                }
                break;
            case 6:
                switch (dialogState) {
                    // -2 returns to the menu. -1 goes on to whatever the confirm was for.
                    case -2:
                        setMenuState(returnState);
                        break;
                    case -1:
                        setMenuState(confirmState);
                        return;
                    default:
                        break;
                }
                return;
            case 7:
                {
                    int x = pointerX;
                    int y = pointerY;
                    if (x == -1 && y == -1) {
                        return;
                    }
                    int top = margin + mainFont.lineHeight;
                    // Only taps in the band below the title line and within one cell's inner
                    // height (cellSize - 2 * cellPadding) are treated as picks.
                    if (y > top && y < top + (cellSize - (cellPadding << 1))) {
                        int offset = x - margin;
                        int width = screenWidth - margin * 2;
                        if (offset <= width && offset > 0) {
                            int choice;
                            // The column comes from the tap offset. It is clamped because offset
                            // == width gives 3, and because fewer than three choices may be shown.
                            // Width 220 has 73 px columns, so offset 219 gives 3, which becomes
                            // choiceCount - 1.
                            if ((choice = offset / (width / 3)) > choiceCount - 1) {
                                choice = choiceCount - 1;
                            }
                            // tapping the selected cell again confirms it
                            if (choice == selectedChoice) {
                                applyOffer(selectedChoice);
                                // bulletLayer is put back at anchorPoints[14] because the grid
                                // painting overwrote its coordinates.
                                bulletLayer.x = anchorPoints[14][0];
                                bulletLayer.y = anchorPoints[14][1];
                                cursorSprite.x = savedX;
                                cursorSprite.y = savedY;
                                setMenuState(0);
                                return;
                            }
                            selectedChoice = choice;
                            showChoiceInfo();
                            // The tap is used up, so it confirms only when it comes again.
                            pointerX = -1;
                            pointerY = -1;
                            break;
                        }
                        return;
                    }
                    break;
                }
            case 8:
                // Loading waits until initialize() has set initialized, then goes to the level
                // start screen.
                if (initialized) {
                    setMenuState(1);
                    return;
                }
                player.update(100);
                return;
            case 9:
                return;
            case 2000000001:
                setMenuState(8);
                return;
            default:
                break;
        }
    }

    private static void showLevelResult(boolean starting) {
        if (arcadeMode) {
            if (starting) {
                showMessage(endlessIntro, mainFont, endlessSoftkey, null);
                layoutBoth(screenWidth >> 1, screenHeight >> 1, 0, 0, 432);
                return;
            }
            String text = formatMessage(scoreFormat, new String[]{String.valueOf(score)});
            showSpacedMessage(endlessTitle, text, mainFont, endlessHeader, null);
            return;
        }
        // Levels are numbered within blocks of ten, so level 23 is shown as "4".
        String header = formatMessage(levelTitleFormat, new String[]{String.valueOf(selectedLevel % 10 + 1)});
        String softkey = null;
        String title;
        String text;
        if (starting) {
            title = levelMessage;
            text = formatMessage(goalFormat, new String[]{String.valueOf(passScore), String.valueOf(bonusThreshold)});
        } else {
            if (score >= passScore) {
                softkey = nextText;
                title = selectedLevel == 49 ? lastLevelTitle : passedTitle;
            } else {
                softkey = retryText;
                title = failedTitle;
            }
            text = formatMessage(scoreFormat, new String[]{String.valueOf(score)});
            // The bonus line is added whenever bonusThreshold is reached, even on a failed level.
            if (score >= bonusThreshold) {
                text = new StringBuffer().append(text).append("\n").append(bonusMessage).toString();
            }
        }
        showSpacedMessage(title, text, mainFont, header, softkey);
    }

    private static void showChoiceInfo() {
        String text = null;
        switch (offerTypes[selectedChoice]) {
            case 0:
                text = optionNames[cursorIndexA];
                break;
            case 1:
                text = alternateNames[cursorMaxY];
                break;
            case 2:
                text = variantNames[activeEffect];
                break;
            case 3:
                text = heroNames[cursorMaxX];
                break;
            case 4:
                text = companionNames[attackPoints];
                break;
            case 5:
                text = specialText;
                break;
            default:
                break;
        }
        showMessage(text, mainFont, null, null);
        int top = margin + mainFont.lineHeight + cellSize;
        layoutBoth(margin, top, screenWidth - (margin << 1), screenHeight, 389);
    }

    public static void initialize() {
        loadHudSprites();
        initGameLayout();
        endlessIntro = formatMessage(getText(570360303), formatArgs);
        endlessTitle = getText(570360304);
        endlessSoftkey = getText(570360305);
        endlessHeader = formatMessage(getText(570360306), formatArgs);
        selectTitle = getText(570360310).toCharArray();
        optionIcon = loadSprite(572195193);
        specialIcon = loadSprite(572195195);
        alternateIcon = loadSprite(572195194);
        cellCenters = new int[3];
        // This uses the same cell width as cellSize in menuEvent. Screen 240 with margin 10 gives
        // centers 46, 119 and 192.
        int cell = (screenWidth - (margin << 1)) / 3;
        for (int i = 0; i < 3; i++) {
            cellCenters[i] = margin + (cell >> 1) + i * cell;
        }
        specialText = getText(570360327);
        companionNames = loadStrings(570360311, companionCount, null);
        optionNames = loadStrings(570360321, optionCount, null);
        alternateNames = loadStrings(570360318, alternateCount, null);
        variantNames = loadStrings(570360324, lastThreshold, null);
        heroNames = loadStrings(570360314, heroCount, null);
        releaseEntry(0);
        loadSettings();
        initialized = true;
    }

    private static void paintMenu(Graphics graphics) {
        if (currentScreen == 0) {
            paintGame(graphics);
            return;
        }
        if (currentScreen == 8) {
            drawPlayer(graphics);
            mainFont.drawString(graphics, labelPause, screenWidth >> 1, screenHeight - screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (currentScreen == 7) {
            int top = margin;
            mainFont.drawChars(graphics, selectTitle, screenWidth >> 1, top, Graphics.HCENTER | Graphics.TOP);
            // Icons are anchored bottom-centre on this baseline, below the title drawn
            // top-centre.
            int baseline = top + (mainFont.lineHeight + cellSize - (cellPadding << 1));
            for (int i = 0; i < choiceCount; i++) {
                if (i == selectedChoice) {
                    graphics.setColor(15906560);
                    graphics.drawRect(cellCenters[i] - (cellSize - cellPadding >> 1), baseline + cellPadding * 3 - cellSize + 3, cellSize - (cellPadding << 1), cellSize - (cellPadding << 1));
                }
                switch (offerTypes[i]) {
                    case 0:
                        optionIcon.draw(graphics, cellCenters[i], baseline, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    case 1:
                        alternateIcon.draw(graphics, cellCenters[i], baseline, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    case 2:
                        blockSprites[activeEffect].draw(graphics, cellCenters[i], baseline, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    case 3:
                        bulletLayer.x = cellCenters[i];
                        bulletLayer.y = baseline;
                        bulletLayer.paint(graphics);
                        break;
                    case 4:
                        cursorSprite.x = cellCenters[i];
                        cursorSprite.y = baseline;
                        cursorSprite.paint(graphics);
                        break;
                    case 5:
                        specialIcon.draw(graphics, cellCenters[i], baseline, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Event dispatch for the intro module: paint, update, dispose, enter and init
    private static boolean introEvent(int event, int delta, Object arg) {
        boolean result = false;
        switch (event) {
            case -2000000010:
                paintIntro((Graphics) arg);
                break;
            case -2000000009:
                updateIntro(delta);
                break;
            case -2000000008:
                introSprite = null;
                // Every loaded slide resource is released. This expects slides and slideIds to
                // have been filled during loading.
                for (int i = 0; i < slides.length; i++) {
                    releaseEntry(slideIds[i]);
                }
                slides = null;
                currentFrame = null;
                introFrames = null;
                break;
            case -2000000007:
                slideIndex = 0;
                setIntroState(2000000001);
                break;
            case -2000000006:
                introSprite = loadSprite(33555296);
                break;
            case -2000000004:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    private static void setIntroState(int newState) {
        redrawNeeded = true;
        int softkeys = 0;
        switch (newState) {
            case 3:
                showScreen(2, endText, null);
                borderEnabled = true;
                softkeys = 1;
                break;
            case 4:
                {
                    active = false;
                    borderEnabled = false;
                    // Two narrower views of the intro sprite, 60 and 79 px wide and full height,
                    // plus the whole sprite, form the three intro frames.
                    int height = introSprite.height;
                    introFrames = new Sprite[3];
                    introFrames[0] = new Sprite(introSprite, 0, 0, 60, height);
                    introFrames[1] = new Sprite(introSprite, 0, 0, 79, height);
                    introFrames[2] = introSprite;
                    introTimer = 0;
                    // + binds tighter than >>, so this is (screenWidth + width) / 2. That makes
                    // the slide end with the logo centred.
                    slideDistance = screenWidth + introSprite.width >> 1;
                    bounceHeight = (screenHeight - height) / 2;
                    introX = (screenWidth - introSprite.width) / 2;
                    introY = bounceHeight;
                    cacheSounds();
                    playSound(184550241);
                    break;
                }
            case 5:
                introTimer = 0;
                drawX = introX;
                drawY = introY;
                startReloadingTimer(1, 250);
                break;
            case 6:
                startTimer(1, 800);
                currentFrame = introSprite;
                break;
            case 7:
                showProgress(labelPause, null, new GameScreen(Font.getDefaultFont(), 16777215, 0));
                layoutBoth(screenWidth / 2, introY + introSprite.height + mainFont.lineHeight + 10, introSprite.width, 10, 16);
                loaderThread = startThread(0, null);
                break;
            case 8:
                introTimer = 0;
                active = false;
                startTimer(1, 1000);
                break;
            case 9:
                dirty = true;
                showImage(slides[slideIndex], 3000);
                layoutBoth(screenWidth / 2, screenHeight / 2, 0, 0, 240);
                break;
            default:
                break;
        }
        if (newState != 2000000001) {
            setSoftKeys(softkeys);
        }
        currentScreen = newState;
        clearFlags();
    }

    private static void updateIntro(int delta) {
        int pressed = inputFlags != 0 ? 1 : 0;
        int layoutMode = mode;
        drawX = introX;
        drawY = introY;
        switch (currentScreen) {
            case 1:
                initResources();
                setIntroState(2);
                return;
            case 2:
                if (!hideSound) {
                    setIntroState(3);
                    return;
                }
                setSoundEnabled(false);
                setIntroState(4);
                return;
            case 3:
                {
                    int result;
                    // A negative result means the dialog was answered. -1 turns sound on, and any
                    // other answer turns it off.
                    if ((result = dialogState) < 0) {
                        setSoundEnabled(result == -1);
                        setIntroState(4);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    // Each step is capped at 200 ms, so a long stall cannot jump past the
                    // slide-in.
                    introTimer += Math.min(delta, 200);
                    if (pressed != 0) {
                        setIntroState(7);
                        return;
                    }
                    if (introTimer > 1500) {
                        setIntroState(5);
                        return;
                    }
                    // logo slides in while bouncing every 500 ms
                    int phase = introTimer % 500 - 250;
                    // phase runs from -250 to 249 and 62500 is 250 squared, so the offset falls
                    // from bounceHeight at the start of each 500 ms period to 0 at its middle,
                    // then climbs back. For example, introTimer 125 gives phase -125, which is a
                    // quarter of bounceHeight.
                    drawY = bounceHeight * (phase * phase) / 62500;
                    // x moves in a straight line from screenWidth at time 0 to screenWidth -
                    // slideDistance at 1500 ms. With screenWidth 240 and a 100 px sprite,
                    // slideDistance is 170, so the logo ends at x 70, which equals introX.
                    drawX = screenWidth - slideDistance + slideDistance * (1500 - introTimer) / 1500;
                    currentFrame = introFrames[0];
                    return;
                }
            case 5:
                if (pressed != 0) {
                    setIntroState(7);
                    return;
                }
                if (tickTimer(1, delta)) {
                    introTimer++;
                }
                // introTimer is reused here as a frame index, reset in state 5 and advanced on
                // each 250 ms tick. After the three frames it moves on to the full logo.
                if (introTimer < introFrames.length) {
                    currentFrame = introFrames[introTimer];
                    return;
                }
                setIntroState(6);
                return;
            case 6:
                if (pressed == 0 && !tickTimer(1, delta)) {
                    break;
                }
                setIntroState(7);
                return;
            case 7:
                // This stays in the loading state until the loader thread has started and
                // finished. Only then are the slide images loaded.
                if (loaderThread != null && !loaderThread.isAlive()) {
                    queueLoad(622723928);
                    preloadQueued();
                    slideIds = loadIntArray(622723928);
                    slides = new Sprite[slideIds.length];
                    for (int i = 0; i < slideIds.length; i++) {
                        slides[i] = loadSprite(slideIds[i]);
                    }
                    setIntroState(8);
                    return;
                }
                break;
            case 8:
                // The wipe runs for the 1000 ms timer or until a key is pressed. introTimer grows
                // by delta to thicken the stripes.
                if (pressed == 0 && !tickTimer(1, delta)) {
                    introTimer += delta;
                    return;
                }
                stopMusic();
                setIntroState(9);
                return;
            case 9:
                // Each time the shown slide finishes, the next one is shown. After the last slide
                // the module ends.
                if (layoutMode == -2000000000) {
                    slideIndex++;
                    if (slideIndex < slideIds.length) {
                        setIntroState(9);
                        // This slide waits for input instead of advancing on its own.
                        if (slideIds[slideIndex] == 33555295) {
                            borderEnabled = true;
                            return;
                        }
                        break;
                    }
                    setIntroState(-2000000000);
                }
                break;
            case 10:
                return;
            case 2000000001:
                if (demoEnabled) {
                    checkPlayLimit();
                }
                setIntroState(1);
                return;
            default:
                break;
        }
    }

    private static void paintIntro(Graphics graphics) {
        switch (currentScreen) {
            case 0:
            case 3:
                dirty = true;
                return;
            case 4:
            case 5:
            case 6:
                dirty = true;
                if (currentFrame != null) {
                    currentFrame.draw(graphics, drawX, drawY);
                    drawOverlay(graphics);
                    return;
                }
                break;
            case 7:
                dirty = true;
                introSprite.draw(graphics, introX, introY, 0);
                return;
            case 8:
                {
                    dirty = true;
                    graphics.setColor(0);
                    introSprite.draw(graphics, introX, introY, 0);
                    // horizontal stripes that thicken over time to wipe the logo
                    int thickness = introSprite.height * introTimer * 4 / 1000 / 10 / 3 + 1;
                    for (int i = 0; i < 10; i++) {
                        int width = introSprite.width;
                        int y = drawY + introSprite.height * i / 10;
                        for (int j = 0; j < thickness; j++) {
                            graphics.drawLine(drawX, y + j, drawX + width, y + j);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void setSequence(int[] steps, Object[] stepParams) {
        sequence = steps;
        params = stepParams;
    }

    /**
     * The init step replaces Integer entries in params with loaded resources. Working on a copy
     * keeps those replacements out of defaultParams.
     */
    private static Object[] copyDefaultParams() {
        Object[] copy = new Object[defaultParams.length];
        System.arraycopy(defaultParams, 0, copy, 0, copy.length);
        return copy;
    }

    // Event dispatch for the sequence module: paint, update, dispose, enter, init, load and finish
    private static boolean sequenceEvent(int event, int delta, Object arg) {
        boolean result = false;
        switch (event) {
            case -2000000010:
                paintSequence((Graphics) arg);
                break;
            case -2000000009:
                advanceSequence();
                break;
            case -2000000008:
                setSequence(defaultSequence, copyDefaultParams());
                break;
            case -2000000007:
                sequenceIndex = 0;
                setSequenceState(2000000001);
                break;
            case -2000000006:
                // Integer entries are resource ids that get swapped in place for the loaded
                // object. params therefore has to be a writable array whose slots match states 0
                // (image), 1 (text) and 2 (dialog).
                for (int i = 0; i < params.length; i++) {
                    if (params[i] instanceof Integer) {
                        params[i] = getByType((Integer) params[i]);
                    }
                }
                break;
            case -2000000005:
                for (int i = 0; i < params.length; i++) {
                    if (params[i] instanceof Integer) {
                        queueLoad(((Integer) params[i]).intValue());
                    }
                }
                queueLoad(622723932);
                break;
            case -2000000004:
                setSequence(defaultSequence, defaultParams);
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    private static void setSequenceState(int newState) {
        redrawNeeded = true;
        int softkeys = 2;
        // Softkey bit 1 is added while the current sequence step is not -1.
        if (sequence[sequenceIndex] != -1) {
            softkeys = 3;
        }
        switch (newState) {
            case 0:
                showImage((Sprite) params[0], -1);
                break;
            case 1:
                showMessage((String) params[1], mainFont, null, null);
                layoutBoth(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                break;
            case 2:
                showScreen(2, (String) params[2], null);
                break;
            default:
                break;
        }
        if (newState != 2000000001) {
            setSoftKeys(softkeys);
        }
        currentScreen = newState;
    }

    // Called only while unsentScores is above 0, which nothing sets; it does nothing.
    private static void flushScores() {
    }

    private static void startGame() {
    }

    private static void loadSettings() {
    }

    private static void drawOverlay(Graphics graphics) {
    }
	private int[] glyphChars;
	private int[] cellSizes;

	public static String caption;
	public static String capFirst;
	private static int[] pairBuffer = new int[2];
	public static int[] intValues;
	public static String labelText;
	private static Stack commandStack;
	private static Integer[] boxedInts;
	public static String labelOptionsTwo;
	public static String deviceName;
	public static String bodyText;
	public static String cancelText;
	public static String footerText;
	public static final Object[] defaultObjects = { null, null,
new Integer( 570360369 ) };
	private static int[] activeInts = GameScreen.defaultInts;
	private static int activeIndex;
	private static int defaultLayer;
	private static int[] sortKeys = new int[8];
	private static Object[] sortValues = new Object[8];
	private static int size = 0;
	private static int[] limits = new int[3];
	private static int[] progress = new int[3];
	private static int[] weights = new int[]{ 20,10,70 };
	private static int[] totals = new int[2];
	private static int[] pendingIds;
	private static int[] loadedIds;
	private static int pendingCount = 0;
	private static boolean loading = false;
	public static boolean localisationTest;
	private static int expandDepth = 0;
	private static boolean[] timerOn = new boolean[5];
	private static int[] timers = new int[5], reloadValues = new int[5];
	public static int[] costs;
	public static boolean[] buttonState;
	public static int[] bestTimes;
	public static byte animPending;
	public static GameEvent currentEvent;
	public static int bonusThreshold;
	public static String debugInfo;

/**
 * Moves to another screen depending on the current screen, the last key and pending flags.
 */
	private static void advanceSequence()
	{
		switch ( currentScreen )
		{
		case 0:
		case 1:
			if ( takeFlag( 4194304 ) || takeFlag( 16 ) )
				setSequenceState( sequence[ sequenceIndex++ ] );
			break;
		case 2:
			switch ( dialogState ) 
			{
				case -2:
					setSequenceState( -1 );
					break;
				case -1:
					setSequenceState( -2000000000 );
					break;
			}
			break;
		case 2000000001:
			setSequenceState( sequence[ sequenceIndex++ ] );
			break;
		}
		// Checked for every screen after the switch, so it can replace the transition made above.
		if ( takeFlag( 2097152 ) )
			setSequenceState( -1 );
	}
	
	private static void paintSequence( Graphics g )
	{
		paintFrame( g, true );
	}

/**
 * Sets the default layer.
 * @param layer The layer assigned to <code>defaultLayer</code>.
 */
	private static void setDefaultLayer( int layer )
	{
		defaultLayer = layer;
	}

/**
 * Resets the three progress counters to zero.
 */
	private static void resetCounters()
	{
		for( int i = 0; i < 3; ++i )
			limits[i] = progress[i] = 0;
		// Sends a zero-progress event right after the reset.
		addProgress( 0, 0 );
	}

/**
 * Sets the limit for one progress counter and clears its progress.
 * @param slot The progress slot to configure.
 * @param limit The total amount for that slot.
 */
	private static void setLimit( int slot, int limit )
	{
		limits[slot] = limit;
		progress[slot] = 0;
	}

/**
 * Adds progress to one slot and dispatches an updated progress event.
 * @param slot The progress slot.
 * @param amount The amount added.
 */
	private static void addProgress( int slot, int amount )
	{
		progress[slot] += amount;
		int weightedDone = 0;
		int weightSum = 0;
		for( int j = 0; j < 3; ++j )
		{
			if( limits[j] > 0 )
				weightedDone += progress[j] * weights[j] / limits[j];
			weightSum += weights[j];
		}
		totals[0] = weightedDone;
		totals[1] = weightSum;
		// totals is one shared array reused by every event.
		dispatch( -2000000003, -1, totals );
	}

/**
 * Completes one progress slot by adding the remaining amount.
 * @param slot The progress slot to complete.
 */
	private static void completeProgress( int slot )
	{
		addProgress( slot, limits[slot] - progress[slot] );
	}

/**
 * Clears all cached resource entries.
 */
	private static void clearCache()
	{
		// Returns to the initial capacity of 8.
		sortKeys = new int[8];
		sortValues = new Object[8];
		size = 0;
	}

/**
 * Releases a cached entry unless bit 30 of its id is set.
 * @param id The resource id to release.
 */
	private static void releaseHandle( int id )
	{
		// Ids with bit 30 set stay in the cache, and unloadPending never releases them.
		if( ( id & 0x40000000 ) != 0 )
			return;
		releaseEntry( id );
	}

/**
 * Releases a cached resource entry and any children stored beneath it.
 * @param id The resource id to release.
 */
	private static void releaseEntry( int id )
	{
		// An id-list entry is loaded first so that its children are known and can be released with
		// it.
		if( typeMask( id ) == 83886080 )
			loadIntArray( id );
		int i = binarySearchMasked( sortKeys, id, 0x7FFF, size );
		if( i >= 0 )
		{
			Object value = sortValues[i];
			sortValues[i] = null;
			// Integer.MAX_VALUE masked with 0x7FFF gives 0x7FFF, which is above every cached
			// index. The insertion sort below therefore carries this slot to the end, where size--
			// drops it.
			sortKeys[i] = Integer.MAX_VALUE;
			sortByMask( sortKeys, sortValues, 0x7FFF, i, size );
			size--;
			resizeCache();
			switch( typeMask( id ) )
			{
			case 83886080:
				int[] childIds = ( int[] )value;
				for( int j = 0; j < childIds.length; ++j )
					releaseEntry( childIds[j] );
				break;
			}
		}
	}

/**
 * Returns the cached value for a resource id.
 * @param id The resource id.
 * @return The cached value, or {@code null} when it is not loaded.
 */
	private static Object getCached( int id )
	{
		int i = binarySearchMasked( sortKeys, id, 0x7FFF, size );
		if( i < 0 )
			return null;

		return sortValues[i];
	}

/**
 * Stores a resource object in the cache.
 * @param id The resource id.
 * @param value The object to cache.
 */
	private static void putCached( int id, Object value )
	{
		int i = binarySearchMasked( sortKeys, id, 0x7FFF, size );
		if( i < 0 )
		{
			sortValues[size] = value;
			// Keys hold only the low 15 bits, so ids that differ only in their type or layer bits
			// share one cache slot.
			sortKeys[size] = ( short )getIndex( id );
			// Only the new last element is sorted into place. This relies on entries 0 to size-1
			// already being in order.
			sortByMask( sortKeys, sortValues, 0x7FFF, size, ++size );
			// Growing as soon as size reaches the capacity keeps sortValues[size] in range for the
			// next insert.
			resizeCache();
		}
		else
			sortValues[i] = value;
	}

/**
 * Grows or shrinks the cache arrays to match the current size.
 */
	private static void resizeCache()
	{
		int old = sortValues.length;
		int half = old >> 1;
		// Capacity doubles when full and halves when fewer than half the slots are used, but never
		// drops below 8. For example, length 16 with size 7 becomes 8.
		int newLength = old;
		if( size >= old )
			newLength <<= 1;
		else if( size < half )
			newLength = half;
		if( newLength != old && newLength >= 8 )
		{
			int[] keys = new int[newLength];
			System.arraycopy( sortKeys, 0, keys, 0, size );
			sortKeys = keys;
			Object[] values = new Object[newLength];
			System.arraycopy( sortValues, 0, values, 0, size );
			sortValues = values;
		}
	}

/**
 * Sorts parallel cache arrays by a masked key using insertion sort.
 * @param keys Keys to sort.
 * @param values Values matching {@code keys}.
 * @param mask Mask applied to each key.
 * @param lo First index included.
 * @param hi End index, exclusive.
 */
	private static void sortByMask( int[] keys, Object[] values, int mask, int lo, int hi )
	{
		for( int i = lo; i < hi; ++i )
		{
			int key = keys[i];
			Object value = values[i];
			int maskedKey = key & mask;
			int j = i;
			for( ; j > 0 && ( keys[j - 1] & mask ) > maskedKey; --j )
			{
				keys[j] = keys[j - 1];
				values[j] = values[j - 1];
			}

			keys[j] = key;
			values[j] = value;
		}
	}

/**
 * Sorts ids by a masked key and removes duplicate ids.
 * @param ids Resource ids to sort.
 * @param mask Mask applied to ids before sorting.
 * @return A new array containing the unique sorted ids.
 */
	private static int[] uniqueSorted( int[] ids, int mask )
	{
		// Callers must pass a non-empty array, and preloadAll checks this.
		quicksort( ids, 0, ids.length - 1, mask );
		int length = ids.length;
		int i = 0;
		for( int j = 1; j < length; ++j )
		{
			// Duplicates are compared by full value, not by the masked key.
			if( ids[j] != ids[i] )
				ids[++i] = ids[j];
		}

		++i;
		int[] unique = new int[i];
		System.arraycopy( ids, 0, unique, 0, i );
		return unique;
	}

/**
 * Removes ids that are already present in the cache.
 * @param ids Resource ids to filter.
 * @return The input array when all ids are needed, a new array for partial use, or {@code null} when all ids are cached.
 */
	private static int[] dropCached( int[] ids )
	{
		int length = ids.length, remaining = length;
		for( int i = 0; i < length; ++i )
		{
			if( getCached( ids[i] ) != null )
			{
				// 0 marks a cached entry. It is also a null id, so it never appears as a real
				// request.
				ids[i] = 0;
				remaining--;
			}
		}

		// When no id is cached, the input array is returned unchanged.
		if( remaining == length )
			return ids;
		if( remaining == 0 )
			return null;
		int[] needed = new int[remaining];
		int j = -1;
		for( int i = 0; i < length; ++i )
		{
			if( ids[i] != 0 )
				needed[++j] = ids[i];
		}

		return needed;
	}

/**
 * Loads raw resource bytes for an index.
 * @param index The resource index.
 * @return The resource bytes.
 */
	private static byte[] getResource( int index )
	{
		debugInfo = "getResource: " + index;
		return loadBytes( index, true );
	}

/**
 * Loads raw resource bytes, optionally checking the cache first.
 * @param index The resource index.
 * @param useCache Whether the cache should be checked before reading the resource.
 * @return The resource bytes, or {@code null} for null ids.
 */
	private static byte[] loadBytes( int index, boolean useCache )
	{
		// 0 and 32767 are the null ids and load nothing.
		if( index == 32767 || index == 0 )
			return null;
		byte[] data = ( useCache ? ( byte[] )getCached( index ) : null );
		if( data == null )
		{
			// Ids with bit 29 set are read from a chunk file rather than a file of their own.
			if( ( data = loadPacked( index ) ) != null )
				return data;
			waitWhileLoading();
			byte[] buf = new byte[512];
			InputStream in = openRawStream( index );
			ByteArrayOutputStream out = new ByteArrayOutputStream( 256 );
			try
			{
				int count;
				// Reads 512-byte blocks until read returns 0 or -1.
				while( ( count = in.read( buf ) ) > 0 )
					out.write( buf, 0, count );

				in.close();
				out.close();
				data = out.toByteArray();
			}
			catch( IOException e )
			{
				throw new RuntimeException();
			}
		}

		return data;
	}

/**
 * Opens a stream for a raw or packed resource.
 * @param index The resource index.
 * @return An input stream for the resource, or {@code null} for null ids.
 */
	private static InputStream streamResource( int index )
	{
		debugInfo = "streamResource: " + index;
		if( index == 32767 || index == 0 )
			return null;
		byte[] data = ( byte[] )getCached( index );
		if( data == null )
		{
			data = loadPacked( index );
		}

		return ( ( data == null ) ? openRawStream( index ) : new ByteArrayInputStream( data ) );
	}

/**
 * Opens a raw resource stream from the application resources.
 * @param index The resource index.
 * @return A resource input stream.
 */
	private static InputStream openRawStream( int index )
	{
		waitWhileLoading();
		// The file name is the index in lower-case hex, taken from the archive root. Index 42
		// opens "/2a".
		String path = "/" + Integer.toHexString( getIndex( index ) );
		// "/".getClass() is String.class, and the leading slash makes the path absolute.
		return "/".getClass().getResourceAsStream( path );
	}

/**
 * Loads a packed resource block and returns the requested entry.
 * @param index The resource index.
 * @return The packed resource bytes, or {@code null} if unavailable.
 */
	private static byte[] loadPacked( int index )
	{
		byte[] data = null;
		if( ( index & 0x20000000 ) != 0 )
		{
			loadChunk( new int[]{ index }, 0 );
			data = ( byte[] )getCached( index );
		}

		return data;
	}

/**
 * Loads an integer array resource and expands contained resource ids.
 * @param index The resource index.
 * @return The loaded integer array, or {@code null} for null ids.
 */
	private static int[] loadIntArray( int index )
	{
		if( index == 32767 || index == 0 )
			return null;
		int[] ids = ( int[] )getCached( index );
		if( ids == null )
		{
			int count = -1;
			try
			{
				DataInputStream in = new DataInputStream( streamResource( index ) );
				// The layout is an unsigned 16-bit count followed by that many ints.
				count = in.readUnsignedShort();
				ids = readIntArray( in, count );
				in.close();
			}
			catch( IOException e )
			{
				throw new RuntimeException();
			}

			// The cache holds the array as read, so a cached list is expanded again.
			putCached( index, ids );
		}

		return expandIds( ids, 0, ids.length );
	}

/**
 * Expands resource id arrays stored inside another resource id array.
 * @param ids Source resource ids.
 * @param from First source index to expand.
 * @param to End source index, exclusive.
 * @return The expanded resource id array.
 */
	private static int[] expandIds( int[] ids, int from, int to )
	{
		int count = to - from;
		int pos = 0;
		// Only the outermost call advances progress slot 0. Nested calls arrive through
		// loadIntArray.
		boolean isSub = expandDepth++ != 0;
		int[] ret = new int[count];
		Vector lists = new Vector( count );
		for( int j = from; j < to; ++j, ++pos )
		{
			int id = ids[j];
			switch( typeMask( ids[j] ) )
			{
			// This case falls through on purpose. The list id itself becomes 0 and its expanded
			// contents are appended instead, so count grows by nested.length - 1.
			case 83886080:
				int[] nested = loadIntArray( id );
				lists.addElement( nested );
				count += nested.length - 1;
			// Ids of this type are dropped from the result without being loaded.
			case 100663296:
				id = 0;
				break;
			}

			ret[pos] = id;
			if( !isSub )
				addProgress( 0, 1 );
		}

		// The result lists the contents of nested lists first, then the remaining direct ids, with
		// zeros removed.
		lists.addElement( ret );
		int k = 0;
		ret = new int[count];
		for( int j = 0; j < lists.size(); ++j )
		{
			int[] list = ( int[] )lists.elementAt( j );
			for( pos = 0; pos < list.length; ++pos )
				if( list[pos] != 0 )
					ret[k++] = list[pos];
		}

		--expandDepth;
		return ret;
	}

/**
 * Loads the entries of one packed resource chunk, starting at the given id.
 * @param ids Sorted resource ids to load.
 * @param next Index of the first id expected in this chunk.
 * @return The next unloaded id index.
 */
	private static int loadChunk( int[] ids, int next )
	{
		int idCount = ids.length;
		int start = next;
		// Bits 16-23 of the id name the chunk file, and 0xFF selects the default layer.
		int file = ( ids[next] & 0xFF0000 ) >> 16;
		if( file == 0xFF )
			file = defaultLayer;
		DataInputStream in = new DataInputStream( openRawStream( file ) );
		try
		{
			int header = in.readUnsignedShort();
			// with the high bit set the chunk holds consecutive indices starting at a stored base
			boolean sequential = ( ( header & 0x8000 ) != 0 );
			// After the header comes the count, then a base only when sequential. Each entry then
			// has an id (non-sequential only) and a start int. One closing int follows, so every
			// entry length is starts[i + 1] - starts[i].
			int count = in.readUnsignedShort();
			int[] entryIds = new int[count];
			int[] starts = new int[count + 1];
			int base = 0;
			if( sequential )
				base = in.readUnsignedShort();
			for( int i = 0; i < count; ++i )
			{
				if( sequential )
					entryIds[i] = base + i;
				else
					entryIds[i] = in.readUnsignedShort();
				starts[i] = in.readInt();
			}

			starts[count] = in.readInt();
			int skip = 0;
			for( int i = 0; i < count && next < idCount; ++i )
			{
				waitWhileLoading();
				int entryLength = starts[i + 1] - starts[i];
				// Matching walks the chunk table in order, so ids for one chunk must be sorted by
				// index in the same order as the table. A wanted id passed over here is not looked
				// for again in this call.
				if( entryIds[i] == getIndex( ids[next] ) )
				{
					// Bytes of unwanted entries are skipped in one step, just before the next
					// wanted entry.
					if( skip > 0 )
					{
						in.skipBytes( skip );
						skip = 0;
					}

					Object entry;
					if( typeMask( ids[next] ) == 16777216 )// is it a text?
					{
						// readUTF reads its own two-byte length prefix, so entryLength is not
						// used for text.
						entry = in.readUTF();
					}
					else
					{
						byte[] bytes = new byte[entryLength];
						in.readFully( bytes );
						entry = bytes;
					}

					putCached( ids[next++],  entry );
					// A single-id load coming from loadPacked does not report progress.
					if( idCount > 1 )
						addProgress( 2, 1 );
				}
				else
					skip += entryLength;
			}

			in.close();
		}
		catch( IOException e )
		{
			throw new RuntimeException();
		}

		// Throwing when nothing matched keeps the preloadAll loop from retrying the same index
		// forever.
		if( next == start )
			throw new RuntimeException();
		// The returned index is the first id not found in this chunk, and preloadAll continues
		// from there.
		return next;
	}

/**
 * Loads all needed resources from a list of ids.
 * @param needed Resource ids requested by the caller.
 * @return The ids that were not cached yet, or {@code null} when all were cached.
 */
	private static int[] preloadAll( int[] needed )
	{
		if( needed.length > 0 )
		{
			// Slot 1 counts two steps: sorting, and filtering out cached ids.
			setLimit( 1, 2 );
			// Masking with 0xFF7FFF groups ids by chunk (bits 16-23) and then by index, which is
			// the order loadChunk needs. The array passed in is reordered in place.
			int[] sorted = uniqueSorted( needed, 0xFF7FFF );
			addProgress( 1, 1 );
			needed = dropCached( sorted );
			completeProgress( 1 );
			if( needed != null )
			{
				setLimit( 2, needed.length );
				for( int j = 0; j < needed.length; )
				{
					int id = needed[j];
					if( ( id & 0x20000000 ) != 0 )
						j = loadChunk( needed, j );
					else
					{
						// dropCached has already checked the cache, so loadBytes skips it.
						putCached( id, loadBytes( id, false ) );
						++j;
						addProgress( 2, 1 );
					}
				}

				completeProgress( 2 );
			}
		}

		return needed;
	}

/**
 * Returns text for an id, loading it on demand when needed.
 * @param index The resource id.
 * @return The text stored for the id, or {@code null} for null ids.
 */
	private static String getText( int index )
	{
		// In localisation test mode, packed ids in the default layer (0xFF) return the id number
		// instead of the text.
		if( localisationTest && ( index & 0x20000000 ) != 0 && ( index & 0xFF0000 ) == 0xFF0000 )
			return index + "";
		if( index == 32767 || index == 0 )
			return null;
		String s = ( String )getCached( index );
		if( s == null )
		{
			preloadAll( new int[]{ index } );
			s = ( String )getCached( index );
		}

		return s;
	}

	private static void queueLoad( int index )
	{
		if( index != 32767 && index != 0 )
		{
			if( pendingIds == null )
			{
				pendingIds = new int[Math.max( 8, pendingCount >> 1 )];
				pendingCount = 0;
			}

			pendingIds[pendingCount] = index;
			++pendingCount;
			int capacity = pendingIds.length;
			// Doubling once the array is full keeps pendingIds[pendingCount] in range for the next
			// call.
			if( pendingCount >= capacity )
			{
				int[] grown = new int[capacity << 1];
				System.arraycopy( pendingIds, 0, grown, 0, capacity );
				pendingIds = grown;
			}
		}
	}

/**
 * Loads resources queued with {@code queueLoad}.
 */
	public static void preloadQueued()
	{
		// The reset runs before the null check, so a zero-progress event is sent even when nothing
		// was queued.
		resetCounters();
		if( pendingIds == null )
			return;
		setLimit( 0, pendingCount );
		int[] expanded = expandIds( pendingIds, 0, pendingCount );
		completeProgress( 0 );
		// pendingIds is kept and reused by later queueLoad calls.
		pendingCount = 0;
		loadedIds = preloadAll( expanded );
	}

/**
 * Releases resources loaded by the most recent preload operation.
 */
	private static void unloadPending()
	{
		if( loadedIds != null )
		{
			// Releases in reverse order of loading.
			for( int i = loadedIds.length - 1; i >= 0; i-- )
				releaseHandle( loadedIds[i] );

			loadedIds = null;
		}
	}

/**
 * Waits while the loading flag is set.
 */
	private static void waitWhileLoading()
	{
		while( loading )
		{
			try
			{
				// Polls every 500 ms. Interruption is ignored and the wait continues.
				Thread.sleep( 500 );
			}
			catch( InterruptedException e )
			{
			}
		}

	}

/**
 * Sets the loading flag observed by loading threads.
 * @param value New loading state.
 */
	private static void setLoading( boolean value )
	{
		loading = value;
	}

	private static int typeMask( int id )
	{
		// Bits 24-28 hold the type.
		return id & 0x1F000000;
	}

/**
 * Gets the resource index stored in an id.
 * @param id The resource id.
 * @return The index portion of the id.
 */
	private static int getIndex( int id )
	{
		// 15 bits give indices 0 to 32767, and 32767 is used as a null id.
		return id & 0x7FFF;
	}

/**
 * Loads the resource value that matches an id type.
 * @param index The resource id.
 * @return The loaded text, sprite or byte array.
 */
	private static Object getByType( int index )
	{
		switch( typeMask( index ) )
		{
			case 16777216:
				return getText( index );
			case 33554432:
			case 100663296:
				return loadSprite( index );
		}

		return getResource( index );
	}

/**
 * Copies payload bytes into a target array at offset 41.
 * @param target Target array receiving the payload.
 * @param payload Payload bytes to copy.
 */
	private static void patchPayload( byte[] target, byte[] payload )
	{
		// target must hold at least 41 + payload.length bytes.
		System.arraycopy( payload, 0, target, 41, payload.length );
	}

/**
 * Fills the whole screen with one color.
 * @param g Graphics used for drawing.
 * @param col Color to fill.
 */
	private static void fillScreen( Graphics g, int col )
	{
		g.setColor( col );
		g.fillRect( 0, 0, screenWidth, screenHeight );
	}

/**
 * Resets clipping to cover the whole screen.
 * @param g Graphics to update.
 */
	private static void clipToScreen( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
	}

/**
 * Tests whether a timer slot is running.
 * @param i Timer slot.
 * @return {@code true} when the timer is active.
 */
	private static boolean isTimerActive( int i )
	{
		return timerOn[i];
	}

/**
 * Starts a one-shot timer.
 * @param i Timer slot.
 * @param ms Duration in milliseconds.
 */
	private static void startTimer( int i, int ms )
	{
		reloadValues[i] = 0;
		timers[i] = ms;
		timerOn[i] = true;
	}

/**
 * Starts a repeating timer.
 * @param i Timer slot.
 * @param ms Repeat interval in milliseconds.
 */
	private static void startReloadingTimer( int i, int ms )
	{
		startTimer( i, ms );
		reloadValues[i] = ms;
	}

/**
 * Advances one timer and reports whether it fired.
 * @param i Timer slot.
 * @param ms Elapsed time in milliseconds.
 * @return {@code true} when the timer fired during this update.
 */
	private static boolean tickTimer( int i, int ms )
	{
		boolean fired = false;
		if( timerOn[i] )
		{
			timers[i] -= ms;
			if( timers[i] <= 0 )
			{
				if( reloadValues[i] > 0 )
				{
					// A repeating timer adds only one interval per tick, so a long tick leaves it
					// overdue. With interval 100, 30 left and 250 elapsed, the timer reaches -120
					// and fires again on the next tick.
					timers[i] += reloadValues[i];
				}
				else
				{
					timerOn[i] = false;
				}
				fired = true;
			}
		}
		return fired;
	}

/**
 * Applies numbered and format placeholders to a message.
 * @param msg Message pattern.
 * @param args Values replacing {@code %0s}, {@code %1s}, and similar placeholders.
 * @return The formatted message.
 */
	private static String formatMessage( String msg, String[] args )
	{
		for( int i = 0; i < args.length; ++i )
			msg = replaceAll( msg, "%" + i + "s", args[i] );
		// Any "%s" left over becomes "s".
		msg = replaceAll( msg, "%s", "s" );
		return msg;
	}

/**
 * Replaces all occurrences of a string inside a string.
 * @param text Source string.
 * @param target Search string.
 * @param replacement Replacement string.
 * @return The source string with replacements applied.
 */
	private static String replaceAll( String text, String target, String replacement )
	{
		int pos;
		// The search restarts at the beginning each time. replacement must not contain target,
		// and target must not be empty, or the loop never ends.
		while( ( pos = text.indexOf( target ) ) != -1 )
			text = text.substring( 0, pos ) + replacement + text.substring( pos + target.length() );
		return text;
	}

/**
 * Reads one packed integer from a string.
 * @param packed String containing packed character pairs.
 * @param i Integer index inside the packed string.
 * @return The unpacked integer.
 */
	private static int readIntAt( String packed, int i )
	{
		// Each int takes two chars, high half first. Chars 0x0001 and 0x0002 give 0x00010002 =
		// 65538.
		return ( packed.charAt( i << 1 ) << 16 ) | packed.charAt( ( i << 1 ) + 1 );
	}

/**
 * Converts a vector of strings into a string array.
 * @param items Items to copy.
 * @return A new string array containing the vector elements.
 */
	private static String[] toStringArray( Vector items )
	{
		String[] ret = new String[items.size()];
		items.copyInto( ret );
		return ret;
	}

/**
 * Returns whether a string equals {@code true}, ignoring case.
 * @param s String to inspect.
 * @return {@code true} when the string equals {@code true} ignoring case.
 */
	private static boolean parseBoolean( String s )
	{
		// null gives false.
		return ( s != null && s.toLowerCase().equals( "true" ) );
	}

/**
 * Allocates score and time arrays with their fixed sizes.
 */
	private static void allocateScores()
	{
		levelScores = new int[50];
		levelCompleted = new boolean[50];
		modeScores = new int[15];
	}

/**
 * Reads saved score data from an input stream.
 * @param in Input stream in the save file format.
 */
	private static void readScores( DataInputStream in ) throws IOException
	{
		// Order and count must match writeScores: 4 + 50 × (4 + 1) + 15 × 4 = 314 bytes.
		unlockedLevel = in.readInt();
		for( int i = 0; i < 50; ++i )
		{
			levelScores[i] = in.readInt();
			levelCompleted[i] = in.readBoolean();
		}

		for( int i = 0; i < 15; ++i )
			modeScores[i] = in.readInt();
	}

/**
 * Writes score data to an output stream.
 * @param out Output stream in the save file format.
 */
	private static void writeScores( DataOutputStream out ) throws IOException
	{
		out.writeInt( unlockedLevel );
		for( int i = 0; i < 50; ++i )
		{
			out.writeInt( levelScores[i] );
			out.writeBoolean( levelCompleted[i] );
		}

		for( int i = 0; i < 15; ++i )
			out.writeInt( modeScores[i] );
	}

/**
 * Clears all score and time values to their initial state.
 */
	private static void resetScores()
	{
		unlockedLevel = 0;
		for( int i = 0; i < 50; ++i )
			levelScores[i] = 0;
		for( int i = 0; i < 50; ++i )
			levelCompleted[i] = false;
		for( int i = 0; i < 15; ++i )
			modeScores[i] = 0;
	}

/**
 * Updates a score or best-time value and derived unlock state.
 * @param mode Score mode where {@code 1} stores the best time and other values store the highest score.
 * @param index Item index.
 * @param score New score or time.
 */
	private static void updateScore( int mode, int index, int score )
	{
		if( mode == 1 )
		{
			modeScores[index] = Math.max( score, modeScores[index] );
		}
		else
		{
			unlockedLevel = Math.max( index + 1, unlockedLevel );
			// Capped at 49, the last valid index of the 50 slots.
			unlockedLevel = Math.min( unlockedLevel, 49 );
			levelScores[index] = Math.max( score, levelScores[index] );
			// Recomputed on every update from the best score and bonusThreshold.
			levelCompleted[index] = levelScores[index] >= bonusThreshold;
		}

	}

/**
 * Computes summary values used by the score screens.
 * @return Array holding the sum of all scores followed by the highest time of each of the three categories.
 */
	private static int[] computeTotals()
	{
		int[] result = new int[4];
		for( int i = 0; i < 50; ++i )
			result[0] += levelScores[i];
		// Times are stored as 5 rows of 3 categories, so category i uses indices i, i + 3, ..., i
		// + 12.
		for( int i = 0; i < 3; ++i )
			for( int j = 0; j < 5; ++j )
				result[i + 1] = Math.max( modeScores[i + j * 3], result[i + 1] );
		return result;
	}

/**
 * Gets the record store name for a save slot.
 * @param slot Save slot index.
 * @return Record store name.
 */
	private static String recordStoreName( int slot )
	{
		// The slot number follows an underscore, so slot 2 gives "diner2.1p_2".
		return "diner2.1p" + "_" + slot;
	}

/**
 * Deletes a save slot record store.
 * @param slot Save slot index.
 */
	private static void deleteRecordStore( int slot )
	{
		try
		{
			RecordStore.deleteRecordStore( recordStoreName( slot ) );
		}
		catch( Exception e )
		{
		}
	}

/**
 * Checks whether a save slot has saved records.
 * @param slot Save slot index.
 * @return {@code true} when the slot record store contains records.
 */
	public static boolean hasRecordStore( int slot )
	{
		RecordStore rs = null;
		int count = 0;
		try
		{
			rs = RecordStore.openRecordStore( recordStoreName( slot ), false );
			count = rs.getNumRecords();
		}
		catch( Exception e )
		{
		}

		closeStore( rs );
		// A missing store counts as empty.
		return ( count != 0 );
	}

/**
 * Reads one record from a save slot.
 * @param slot Save slot index.
 * @param recordId Record index to read.
 * @return Record bytes, or {@code null} when unavailable.
 */
	public static byte[] readRecord( int slot, int recordId )
	{
		RecordStore rs = null;
		byte[] data = null;
		try
		{
			rs = RecordStore.openRecordStore( recordStoreName( slot ), false );
			data = rs.getRecord( recordId );
		}
		catch( Exception e )
		{
		}

		closeStore( rs );
		return data;
	}

/**
 * Writes one record to a save slot.
 * @param slot Save slot index.
 * @param recordId Record index to update.
 * @param data Record data to write.
 * @return {@code true} when the record was written or added.
 */
	public static boolean writeRecord( int slot, int recordId, byte[] data )
	{
		boolean success = false;
		RecordStore rs = null;
		String name = recordStoreName( slot );
		try
		{
			try
			{
				rs = RecordStore.openRecordStore( name, false );
			}
			catch( Exception e )
			{
				closeStore( null );
				// The store is created only when opening an existing one fails.
				rs = RecordStore.openRecordStore( name, true );
			}

			rs.setRecord( recordId, data, 0, data.length );
			success = true;
		}
		catch( InvalidRecordIDException e )
		{
			try
			{
				// setRecord throws InvalidRecordIDException when record recordId does not exist.
				// The data is then appended and receives the store's next record id, which may
				// differ from recordId.
				rs.addRecord( data, 0, data.length );
				success = true;
			}
			catch( Exception ignored )
			{
			}
		}
		catch( Exception e )
		{
		}

		// closeStore ignores null, so this runs on every path.
		closeStore( rs );
		return success;
	}

/**
 * Closes a record store while ignoring errors.
 * @param rs Record store to close.
 */
	private static void closeStore( RecordStore rs )
	{
		if( rs != null )
		{
			try
			{
				rs.closeRecordStore();
			}
			catch( Exception e )
			{
			}
		}
	}

/**
 * Returns a non-negative random integer limited by a maximum.
 * @param max Exclusive maximum range.
 * @return A random value in the range zero to {@code max - 1}.
 */
	public static int nextRandom( int max )
	{
		// max must be positive, because zero throws ArithmeticException.
		return Math.abs( random.nextInt() ) % max;
	}

/**
 * Searches a sorted array using masked values.
 * @param keys Keys sorted with the same mask.
 * @param key Key to find.
 * @param mask Mask applied before comparison.
 * @param high Last index searched, or negative to use the full length.
 * @return Matching index, or -1 when no masked key matches.
 */
	private static int binarySearchMasked( int[] keys, int key, int mask, int high )
	{
		// A negative mask compares the full values.
		if( mask < 0 )
			mask = -1;
		// high is the last index searched, inclusive.
		if( high < 0 )
			high = keys.length;
		int low = 0, mid;
		key = key & mask;
		while( low <= high )
		{
			mid = ( low + high ) >> 1;
			int value;
			if( ( value = ( keys[mid] & mask ) ) == key )
				return mid;
			if( key < value )
				high = mid - 1;
			else if( key > value )
				low = mid + 1;
		}

		return -1;
	}

/**
 * Reads a trimmed application property.
 * @param midlet MIDlet owning the property set.
 * @param key Property key.
 * @return Trimmed property value, or {@code null} when the key is absent.
 */
	public static String getAppProperty( MIDlet midlet, String key )
	{
		String prop;
		if( ( prop = midlet.getAppProperty( key ) ) != null )
			prop = prop.trim();

		return prop;
	}

/**
 * Sleeps the current thread, ignoring interruption.
 * @param ms Duration in milliseconds.
 */
	public static void sleepMillis( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch( InterruptedException e )
		{
		}
	}

/**
 * Sorts an integer slice with array elements masked before comparison.
 * @param values Values to sort in place.
 * @param lo Left index.
 * @param hi Right index.
 * @param mask Mask applied before comparison.
 */
	private static void quicksort( int[] values, int lo, int hi, int mask )
	{
		int left = lo;
		int right = hi;
		// hi is inclusive, and slices of zero or one element are already sorted.
		if( hi - lo < 1 )
			return;
		int pivot = values[lo];
		pivot &= mask;
		while( right > left )
		{
			while( ( values[left] & mask ) <= pivot && left <= hi && right > left )
				left++;
			while( ( values[right] & mask ) > pivot && right >= lo && right >= left )
				right--;
			if( right > left )
			{
				int temp = values[left];
				values[left] = values[right];
				values[right] = temp;
			}
		}

		int temp = values[lo];
		values[lo] = values[right];
		values[right] = temp;
		quicksort( values, lo, right - 1, mask );
		quicksort( values, right + 1, hi, mask );
	}

/**
 * Reads a fixed number of integers from a data input.
 * @param in Input source.
 * @param length Number of integers to read.
 * @return Array containing the integers read from {@code in}.
 */
	private static int[] readIntArray( DataInput in, int length ) throws IOException
	{
		int[] values = new int[length];
		for( int i = 0; i < length; ++i )
			values[i] = in.readInt();
		return values;
	}

/**
 * Creates a sprite from raw resource bytes.
 * @param data Resource bytes.
 * @return The new sprite.
 */
	private static Sprite newSprite( byte[] data )
	{
		return new Sprite( data );
	}
	public static String menuText;
	public static String[] lines;
	private static GameScreen backupInstance;
	public static char[] charMap;
	private static boolean initialized2 = false;
	private static Stack primaryStack;
	private static Stack secondaryStack;
	public static String labelZ;
	public static String backText;
	public static String labelF;
	public static String labelG;
	public static int[] handItems;
	public static int[] handPositions;
	public static int playerX;
	public static int playerY;
	public static int moveDir;
	public static int walkSpeed;
	public static int stepAccum;
	public static int targetIndex;
	public static int[] pathQueue;
	public static int queueHead;
	public static int queueTail;
	public static int currentNode;
	public static int[] commandQueue;
	public static int commandTail;
	public static int commandHead;
	public static int[] directPath;
	public static int[] detourPath;
	public static boolean canAttack;
	public static boolean canInteract;
	public static byte colorIndex;
	public static byte colorIndex2;
	public static byte altColorIndex2;
	public static byte altColorIndex;
	private static int pauseDelay;
	public static GameEvent player;
	public static final int[] costTable = new int[] { 500, 500, 750, 1000, 1000, };
	public static int[] stageSizes;
	public static int lastThreshold;
	public static int[][][] levelData;
	public static int[][][] levelCounts;
	public static String currentText;
	public static int[][] anchorPoints;
	public static int[] extraNodes;
	public static int attackPoints;
	public static boolean hardMode;
	public static Vector activeList;
	public static int extraTimer;
	public static int chargeLevel;
	private static char[][][] charGrids;
	private static GameEvent[] effectLayers;
	public static Sprite numberFont;
	public static GameScreen gameInstance;

	// Temporarily patches the header bytes at offset 41, decodes, then restores them.
	private static Sprite loadSpriteWithHeader(byte[] data, byte[] header) {
		byte[] save = new byte[header.length];
		// data must hold at least 41 + header.length bytes; restoring them lets the same buffer be
		// decoded again.
		System.arraycopy(data, 41, save, 0, save.length);
		System.arraycopy(header, 0, data, 41, header.length);
		Sprite result = newSprite(data);
		System.arraycopy(save, 0, data, 41, save.length);
		return result;
	}

	private static Sprite loadSprite(int index) {
		if (typeMask(index) == 100663296) {
			// For this tag two resource indices are read at base and base + 1: the first is the
			// data, the second the header patched into it.
			int base = getIndex(index);
			return loadSpritePair(readIntAt("\0\0",
					base), readIntAt("\0\0", base + 1));
		} else {
			return newSprite(getResource(index));
		}
	}

	private static Sprite loadSpritePair(int dataIndex, int headerIndex) {
		return loadSpriteWithHeader(getResource(dataIndex), getResource(
				headerIndex));
	}

	// Combines the requested orientation with the sprite's own one for this paint only.
	public static void drawTransformed(Graphics g, Sprite sprite, int x, int y,
			int orientation) {
		// Bit 4 swaps axes; when the sprite already has it, the requested flip bits 1 and 2 trade
		// places. E.g. oldTransform 4 and orientation 2 give transform 5.
		int oldTransform = sprite.transform;
		if (oldTransform == 0) {
			sprite.transform = orientation;
		} else {
			sprite.transform = oldTransform
					^ (orientation & 4 | orientation << (oldTransform >> 2) & 2
							| orientation >> (oldTransform >> 2) & 1);
		}
		sprite.draw(g, x, y);
		// Restored so later paints of the shared sprite are unaffected.
		sprite.transform = oldTransform;
	}

	public static void initGameState() {
		// These arrays must exist before updateSlotIcons or advancePath run; player must exist
		// before centrePlayer or resetLevel, which read it.
		handItems = new int[2];
		handPositions = new int[2];
		pathQueue = new int[50];
		commandQueue = new int[20];
		directPath = new int[2];
		detourPath = new int[3];
		loadSheet(0, 0);
		player = new GameEvent();
		player.load(0, 0);
	}

	private static void centrePlayer() {
		player.setAnimation(3, 0, true, 0, 16);
		// Halving centres the player on the screen.
		player.x = screenWidth >> 1;
		player.y = screenHeight >> 1;
		moveDir = 2;
		handItems[0] = 0;
		handItems[1] = 0;
		updateSlotIcons();
	}

	private static void resetLevel() {
		// Anchor 0 is the start point; both queues are emptied so no old route resumes.
		playerX = anchorPoints[0][0];
		playerY = anchorPoints[0][1];
		player.x = playerX;
		player.y = playerY;
		player.setAnimation(0, 0, true, 0, 16);
		stepAccum = 0;
		moveDir = 0;
		targetIndex = 0;
		queueHead = 0;
		queueTail = 0;
		commandTail = 0;
		commandHead = 0;
		currentNode = 0;
		canAttack = false;
		handItems[0] = 0;
		handItems[1] = 0;
		updateSlotIcons();
	}

	public static boolean holdItem(byte kind, int position) {
		int slot;
		// A slot is free when its state is 0; at most two inputs are held at once.
		if ((slot = findHand(0)) != -1) {
			switch (kind) {
			case 1: {
				canSkip = true;
				break;
			}
			case 4: {
				canInteract = true;
				break;
			}
			default: {
				break;
			}
			}
			handItems[slot] = kind;
			handPositions[slot] = position;
			updateSlotIcons();
			return true;
		}
		return false;
	}

	public static void dropItem(int slot) {
		switch (handItems[slot]) {
		case 1: {
			canSkip = false;
			break;
		}
		case 4: {
			canInteract = false;
			break;
		}
		default: {
			break;
		}
		}
		handItems[slot] = 0;
		handPositions[slot] = -1;
		updateSlotIcons();
	}

	private static int findHand(int kind) {
		int found = -1;
		for (int s = 0; s < 2; s++) {
			if (handItems[s] == kind) {
				found = s;
				break;
			}
		}
		return found;
	}

	public static int findHandHolding(int kind, int position) {
		int found = -1;
		for (int s = 0; s < 2; s++) {
			if (handItems[s] == kind && handPositions[s] == position) {
				found = s;
				break;
			}
		}
		return found;
	}

	public static boolean dropMatchingItem(int kind, int position) {
		int slot;
		if ((slot = findHandHolding(kind, position)) != -1) {
			dropItem(slot);
		}
		// True only if a slot with this kind and position was found and released.
		if (slot != -1) {
			return true;
		}
		return false;
	}

	// Path entries: -2 is a pause marker, -1 triggers the action at the current node,
	// other values are anchor indices (or extra nodes past the anchor table).
	private static void advancePath(int delta) {
		int oldDir = moveDir;
		if (queueHead != queueTail) {
			// Pixels this tick; e.g. walkSpeed 20 and delta 50 give 10. Leftover budget carries
			// into the next queued node in the same tick.
			int moveBudget = walkSpeed * delta / 100;
			do {
				int node = pathQueue[queueHead];
				if (node == -2) {
					moveDir = 0;
					stepAccum = 0;
					processPending();
					popPathNode();
					dequeueCommand();
				} else if (node == -1) {
					moveDir = 0;
					stepAccum = 0;
					int handledNode = 0;
					for (int i = 0; i < anchorPoints.length; i++) {
						if (i == currentNode) {
							// A refused action drops every queued path node and command, and
							// cancels any pending pause.
							if (!handleAction(i)) {
								pauseDelay = 0;
								moveBudget = 0;
								queueHead = queueTail;
								commandTail = commandHead;
							} else {
								handledNode = 1;
							}
							break;
						}
					}
					if (handledNode != 0) {
						popPathNode();
						dequeueCommand();
						// After a handled action the tick ends even if budget remains.
						break;
					}
				}

				else {
					int dx, dy;
					if (node >= anchorPoints.length) {
						dx = extraNodes[node - anchorPoints.length] - playerX;
						dy = 0;
					} else {
						dx = anchorPoints[node][0] - playerX;
						dy = anchorPoints[node][1] - playerY;
						// For a diagonal anchor only the vertical leg is taken first; the node
						// stays queued until x also matches, so the next pass walks the horizontal
						// leg.
						if (dx != 0 && dy != 0) {
							dx = 0;
						}
					}
					if (dx > 0) {
						moveDir = 2;
						stepAccum += moveBudget;
					} else if (dx < 0) {
						moveDir = 1;
						stepAccum += moveBudget;
					} else if (dy > 0) {
						moveDir = 4;
						stepAccum += moveBudget;
					} else if (dy < 0) {
						moveDir = 3;
						stepAccum += moveBudget;
					}
					if (moveBudget >= Math.abs(dx) + Math.abs(dy)) {
						playerX += dx;
						playerY += dy;
						currentNode = pathQueue[queueHead];
						moveBudget -= Math.abs(dx) + Math.abs(dy);
						// Extra nodes are horizontal only, so arrival is complete at once.
						if (node >= anchorPoints.length) {
							popPathNode();
						} else if (anchorPoints[node][0] - playerX == 0) {
							popPathNode();
						}
					} else {
						if (dx < 0) {
							playerX -= moveBudget;
						} else if (dx > 0) {
							playerX += moveBudget;
						}
						if (dy < 0) {
							playerY -= moveBudget;
						} else if (dy > 0) {
							playerY += moveBudget;
						}
						moveBudget = 0;
					}
				}
			} while (moveBudget > 0 && queueHead != queueTail);
		} else {
			dequeueCommand();
		}
		if (stepAccum == 0) {
			moveDir = 0;
		}
		if (pauseDelay != 0) {
			// When the wait runs out a pause command is appended; if the command ring is full it
			// retries 5 ms later.
			if (delta >= pauseDelay) {
				pauseDelay = 0;
				int next;
				if ((next = commandTail + 1) >= commandQueue.length) {
					next = 0;
				}
				if (next == commandHead) {
					pauseDelay = 5;
				} else {
					commandQueue[commandTail] = -2;
					commandTail = next;
				}
			} else {
				pauseDelay -= delta;
			}
		}
		updatePlayer(delta, oldDir != moveDir);
	}

	private static void queueCommand(int cmd) {
		int next;
		if ((next = commandTail + 1) >= commandQueue.length) {
			next = 0;
		}
		if (next == commandHead) {
			return;
		}
		// A pending wait becomes a pause marker before any command except 6 and 7, and that marker
		// takes a slot of its own, so room is checked again.
		if (pauseDelay != 0 && cmd != 7 && cmd != 6) {
			commandQueue[commandTail] = -2;
			commandTail = next;
			if ((next = commandTail + 1) >= commandQueue.length) {
				next = 0;
			}
		}
		// The wait is cancelled even when the command is dropped below.
		pauseDelay = 0;
		if (next == commandHead) {
			return;
		}
		int lane = toTable(cmd);
		int value = -2;
		switch (cmd) {
		case 0: {
			value = 0;
			break;
		}
		case 5: {
			if (extraTimer > 0) {
				value = 5;
			}
			break;
		}
		case 6: {
			if (attackPoints > 0) {
				value = 6;
			}
			break;
		}
		case 7: {
			value = 7;
			if (attackPoints != 0) {
				// Starts the countdown that later appends a pause.
				pauseDelay = 1000;
			}
			break;
		}
		case 14: {
			value = 14;
			break;
		}
		case 15: {
			value = 15;
			break;
		}
		case 16: {
			value = 16;
			break;
		}
		default: {
			break;
		}
		}
		// A lane match overrides the per-command value; -2 means nothing is queued.
		if (lane != -1) {
			value = tableRouteTarget(lane);
		}
		if (value != -2) {
			commandQueue[commandTail] = value;
			commandTail = next;
		}
	}

	private static void dequeueCommand() {
		// An empty queue stops movement.
		if (commandHead == commandTail) {
			moveDir = 0;
			stepAccum = 0;
			return;
		}
		canAttack = false;
		chargeLevel = 0;
		planRoute(commandQueue[commandHead]);
		if (++commandHead >= commandQueue.length) {
			commandHead = 0;
		}
	}

	private static void planRoute(int target) {
		if (target == -2) {
			// A pause is a walk to anchor 7 followed by the -2 marker.
			directPath[0] = 7;
			directPath[1] = -2;
			enqueuePath(directPath);
			return;
		}
		// Both paths end in -1 so the action at the target runs on arrival; the arrays are
		// rewritten on every call.
		detourPath[1] = target;
		directPath[0] = target;
		directPath[1] = -1;
		detourPath[2] = -1;
		int currentRegion = getRegion(targetIndex);
		int targetRegion = getRegion(target);
		// Regions 0 and 1 count as one region.
		if (currentRegion <= 1 && targetRegion <= 1 || currentRegion == targetRegion) {
			enqueuePath(directPath);
			return;
		} else {
			// Pick the extra node giving the shortest horizontal detour.
			int bestDistance = screenWidth, bestNode = 0, distance;
			for (int n = 0; n < extraNodes.length; n++) {
				distance = Math.abs(anchorPoints[targetIndex][0] - extraNodes[n])
						+ Math.abs(extraNodes[n] - anchorPoints[target][0]);
				if (distance < bestDistance) {
					bestDistance = distance;
					bestNode = n;
				}
			}
			int pathNode = bestNode + anchorPoints.length;
			int targetLane = getLane(targetIndex);
			detourPath[0] = pathNode;
			if (currentRegion == 3) {
				// In hard mode the route from region 3 falls through to the direct path.
				if (!hardMode) {
					if (getRegion(target) <= 2) {
						if (!hasLaneCell(0, 0)) {
							if (!hasLaneCell(0, 1)) {
								enqueuePath(directPath);
								return;
							} else {
								enqueuePath(detourPath);
								return;
							}
						} else {
							enqueuePath(detourPath);
							return;
						}
					} else {
						if (hasLaneCell(0, 1)) {
							enqueuePath(detourPath);
							return;

						} else {
							enqueuePath(directPath);
							return;
						}
					}
				}
			} else {
				if (targetRegion == 3) {
					if (!hasLaneCell(targetLane, 0)) {
						if (!hasLaneCell(targetLane, 1)) {
							enqueuePath(directPath);
							return;
						} else {
							enqueuePath(detourPath);
							return;
						}
					} else {
						enqueuePath(detourPath);
						return;
					}
				} else {
					if (hasLaneCell(targetLane, 0)) {
						enqueuePath(detourPath);
						return;
					}
				}
			}
			enqueuePath(directPath);
		}
	}

	// Adds the whole path only if the ring buffer has room for all of it.
	private static void enqueuePath(int[] path) {
		// Needs one free slot per entry plus the one the ring always keeps empty; if any is
		// missing, nothing is added.
		int idx = queueTail;
		for (int k = 0; k < path.length; k++) {
			if (++idx >= pathQueue.length) {
				idx = 0;
			}
			if (idx == queueHead) {
				return;
			}
		}
		// The entry before the trailing marker is the destination: target for {target, -1} and
		// {node, target, -1}, anchor 7 for the pause path {7, -2}.
		targetIndex = path[path.length - 2];
		for (int k = 0; k < path.length; k++) {
			enqueueNode(path[k]);
		}
	}

	private static void enqueueNode(int node) {
		int next = queueTail + 1;
		if (next == pathQueue.length) {
			next = 0;
		}
		if (next != queueHead) {
			// Values are stored truncated to a byte, so path entries must lie in -128..127.
			pathQueue[queueTail] = (byte) node;
			queueTail = (byte) next;
		}
	}

	private static int popPathNode() {
		int node = pathQueue[queueHead];
		if (++queueHead == pathQueue.length) {
			queueHead = 0;
		}
		return node;
	}

	private static void updatePlayer(int delta, boolean dirChanged) {
		if (dirChanged) {
			int clip = 0, trans = Sprite.TRANS_NONE;
			switch (moveDir) {
			case 1: {
				clip = 3;
				trans = Sprite.TRANS_MIRROR;
				break;
			}
			case 2: {
				clip = 3;
				break;
			}
			case 3: {
				clip = 2;
				break;
			}
			case 4: {
				clip = 1;
				break;
			}
			}
			player.setAnimation(clip, trans, true, 0, 16);
			updateSlotIcons();
		}
		player.x = playerX;
		player.y = playerY;
		player.update(delta);
	}

	private static void updateSlotIcons() {
		// Base value 1 for slot 0 and 3 for slot 1; off values also carry bit 16, and a held kind
		// is shifted into bit 5 upward.
		colorIndex = 1;
		colorIndex2 = 1;
		altColorIndex = 3;
		altColorIndex2 = 3;
		colorIndex |= 16;
		altColorIndex |= 16;
		int other = 0;
		for (int slot = 0; slot < 2; slot++) {
			// Toggles before use, so other is always the opposite slot: 1 for slot 0, 0 for slot
			// 1.
			other ^= 1;
			byte on = slot == 0 ? colorIndex2 : altColorIndex2;
			byte off = slot == 0 ? colorIndex : altColorIndex;
			if (handItems[slot] == 0) {
				if (handItems[other] == 0 && (moveDir == 1 || moveDir == 2)) {
					on = 9;
				} else {
					on |= 4;
					if (handItems[other] != 0 || player.animation == 0) {
						on |= 8;
					}
				}
			} else {
				off |= handItems[slot] << 5;
			}
			if (slot == 0) {
				colorIndex2 = on;
				colorIndex = off;
			} else {
				altColorIndex2 = on;
				altColorIndex = off;
			}
		}
	}

	private static void drawPlayer(Graphics g) {
		player.paint(g);
	}

	public static void initTables() {
	    stageSizes = new int[]{100, 91, 83, 77};
	    // Index of the last stage size, 3.
	    lastThreshold = stageSizes.length - 1;
	    levelData = new int[][][]{
		        {{1000, 15000, 70, 0, 30, 0, 0, 0, 0}, {1500, 13000, 50, 0, 20, 0, 30, 20, 0},
		                {2500, 12000, 40, 0, 0, 20, 20, 20, 0}, {3500, 11000, 40, 0, 0, 0, 0, 30, 30},
		                {5500, 10000, 30, 0, 30, 30, 10, 0, 0}, {7500, 9500, 30, 0, 30, 20, 0, 0, 20},
		                {10000, 9000, 30, 0, 0, 20, 20, 30, 0}, {12500, 8500, 40, 0, 20, 0, 20, 0, 20},
		                {15000, 7500, 30, 0, 0, 30, 20, 0, 20}},
		        {{2000, 9500, 70, 0, 30, 0, 0, 0, 0}, {3000, 10000, 50, 0, 0, 0, 30, 20, 0},
		                {5000, 10000, 40, 0, 0, 20, 20, 20, 0}, {7500, 9000, 40, 0, 0, 0, 0, 30, 30},
		                {10000, 9000, 30, 0, 30, 30, 10, 0, 0}, {13000, 8500, 30, 0, 30, 20, 0, 0, 20},
		                {16000, 7500, 30, 0, 0, 20, 20, 0, 0}, {19500, 7000, 40, 0, 20, 0, 20, 0, 20},
		                {23000, 6500, 30, 0, 0, 30, 20, 0, 20}},
		        {{3000, 8000, 70, 0, 30, 0, 0, 0, 0}, {5000, 8500, 50, 0, 0, 0, 30, 20, 0},
		                {7000, 8000, 40, 0, 0, 20, 20, 20, 0}, {10000, 7500, 40, 0, 0, 0, 0, 30, 30},
		                {13000, 7000, 30, 0, 30, 30, 10, 0, 0}, {16000, 6000, 30, 0, 30, 20, 0, 0, 20},
		                {19000, 5000, 30, 0, 0, 20, 20, 30, 0}, {23000, 4000, 40, 0, 20, 0, 20, 0, 20},
		                {27000, 4000, 30, 0, 0, 30, 20, 0, 20}}};
	    levelCounts = new int[][][]{
	        {{0,4,0,4,0,4,3,0,2,4,-1,-1,4,4,4,-1,-1},
	         {4,0,0,4,4,4,2,2,1,-1,-1,-1,4,4,-1,-1,-1},
	         {4,0,4,0,4,0,3,1,3,5,-1,-1,4,4,4,-1,-1}},

	        {{0,4,4,0,4,4,2,0,3,-1,-1,-1,4,4,-1,-1,-1},
	         {0,4,4,0,4,4,2,0,3,-1,-1,-1,4,4,-1,-1,-1},
	         {4,0,0,4,4,4,2,2,1,-1,-1,-1,4,4,-1,-1,-1}},

	        {{4,0,4,4,0,4,2,1,4,-1,-1,-1,4,4,-1,-1,-1},
	         {4,0,4,4,0,4,2,4,1,-1,-1,-1,4,4,-1,-1,-1},
	         {4,0,4,0,4,0,3,1,3,5,-1,-1,4,4,4,-1,-1}},

	        {{4,0,4,4,0,0,3,5,1,4,-1,-1,4,4,4,-1,-1},
	         {4,0,0,4,0,4,3,2,1,4,-1,-1,4,4,4,-1,-1},
	         {0,4,0,4,4,0,3,0,2,5,-1,-1,4,4,4,-1,-1}},

	        {{0,4,4,0,4,4,2,0,3,-1,-1,-1,4,4,-1,-1,-1},
	         {0,4,4,0,4,4,2,0,3,-1,-1,-1,4,4,-1,-1,-1},
	         {0,0,0,0,4,4,4,1,2,3,0,-1,4,4,4,4,-1}}};
	  }

	public static int levelCostFor(int level) {
		// Ten levels share an entry, so levels 0 to 49 are valid; level 23 gives -750.
		return -costTable[level / 10];
	}

	public static int seatPlace(int seat, int seatCount) {
		int place = 0;
		if (seat < seatCount) {
			// Seat counts 1 to 6 overwrite this, so -1 survives only for other counts. E.g. 4
			// seats at seat 7 give 5.
			place = -1;
		}
		switch (seatCount) {
		case 1: {
			place = 0;
			break;
		}
		case 2:
		case 3: {
			place = seat - 1;
			break;
		}
		case 4:
		case 5: {
			place = seat - 2;
			break;
		}
		case 6: {
			place = seat - 3;
			break;
		}
		}
		return place;
	}

	public static int flagSeatPlace(int seatCount, int flag) {
		// Low four bits minus an offset for the seat count; e.g. 0x1A with 2 seats gives 2. The
		// result can be negative.
		int nibble = flag & 0xF;
		switch (seatCount) {
		case 2: {
			nibble -= 8;
			break;
		}
		case 4: {
			nibble -= 7;
			break;
		}
		case 6: {
			nibble -= 6;
			break;
		}
		}
		return nibble;
	}

	public static int computeRemaining(int total, int used, int divisor) {
		if (used < 0) {
			return total - 1;
		}
		// E.g. total 10, used 3, divisor 4: 10 - 7 - 1 = 2. A negative used gives total - 1;
		// divisor must not be 0.
		return total - total * used / divisor - 1;
	}

	private static int clampSubtract(int total, int amount) {
		return Math.max(total - amount, 0);
	}

	public static boolean canStopAtBonus(GameEvent event) {
		if (event.animState[0][8] == event.animState[0][7] - 1
				&& event.animState[0][10] == event.animState[0][9]) {
			// Same condition as canStopAt, plus more than one frame in the clip (bonusTable holds
			// each clip's frame count).
			if (bonusTable[event.bank][event.animation] > 1) {
				return true;
			}
		}
		return false;
	}

	public static boolean canStopAt(GameEvent event) {
		if (event.animState[0][8] == event.animState[0][7] - 1
				&& event.animState[0][10] == event.animState[0][9]) {
			return true;
		}
		return false;
	}

	// Tiles the sprite along one axis; the last tile is shifted back to end exactly at length.
	public static void drawRepeatedSprite(Graphics g, Sprite sprite, int length,
			int x, int y, boolean vertical, int transform) {
		int offset = 0, tileSize, oldTransform = sprite.transform;
		if (transform != Sprite.TRANS_NONE) {
			sprite.transform = transform;
		}
		tileSize = vertical ? sprite.height : sprite.width;
		for (int i = 0; i < length; i += tileSize) {
			// E.g. length 50 and tile 16 paint at 0, 16, 32 and then 34 instead of 48, so the row
			// ends at 50. A length of 0 or less paints nothing.
			if (i + tileSize > length) {
				offset = length - (i + tileSize);
			}
			if (vertical) {
				sprite.draw(g, x, y + i + offset);
			} else {
				sprite.draw(g, x + i + offset, y);
			}
		}
		if (transform != Sprite.TRANS_NONE) {
			sprite.transform = oldTransform;
		}
	}

	private static void fillSpriteGrid(Graphics g, Sprite sprite, int x,
			int y, int width, int height) {
		// Whole tiles are painted, so the last row and column may extend past the given area.
		for (int tileX = x; tileX < x + width; tileX += sprite.width) {
			for (int tileY = y; tileY < y + height; tileY += sprite.height) {
				sprite.draw(g, tileX, tileY);
			}
		}
	}

	// Draws the digits right to left; -1 and -2 pick the special glyphs at 10 and 11.
	public static void drawNumber(Graphics g, Sprite[] sprites, int value,
			int x, int y, int anchor, boolean boxed) {
		if (boxed) {
			if (value > 10) {
				numberFont.draw(g, x, y, Graphics.HCENTER | Graphics.TOP);
			} else {
				numberFont.draw(g, x, y, anchor);
			}
			// Centres the digits on the box glyph; e.g. heights 20 and 12 move y down by 4.
			y += numberFont.height - sprites[0].height >> 1;
		}
		if (value >= 0) {
			int digit;
			// Runs at least once, so 0 draws a single zero; 305 paints 5, 0, 3, stepping left.
			// Other negative values draw only the box glyph, if any.
			do {
				digit = value % 10;
				value /= 10;
				sprites[digit].draw(g, x, y, anchor);
				x -= sprites[digit].width;
			} while (value > 0);
		} else if (value == -1) {
			sprites[10].draw(g, x, y, anchor);
		} else if (value == -2) {
			sprites[11].draw(g, x, y, anchor);
		}
	}

	public static void drawFramedRect(Graphics g, int borderColor,
			int fillColor, int x, int y, int width, int height) {
		g.setColor(borderColor);
		// The outline spans width + 1 pixels, so the inset fill covers exactly its interior.
		g.drawRect(x, y, width, height);
		g.setColor(fillColor);
		g.fillRect(x + 1, y + 1, width - 1, height - 1);
	}

	// Vertical gradient, one line per step, interpolating each RGB channel.
	private static void drawGradient(Graphics g, int x, int y, int length,
			int steps, int startRGB, int endRGB) {
		// Shifting left then unsigned right isolates one 8-bit channel: red, green, blue.
		int sr = startRGB << 8 >>> 24, sg = startRGB << 16 >>> 24, sb = startRGB << 24 >>> 24, er = endRGB << 8 >>> 24, eg = endRGB << 16 >>> 24, eb = endRGB << 24 >>> 24;
		int r, gc, b;
		for (int i = 0; i < steps; i++) {
			r = sr;
			gc = sg;
			b = sb;
			// With one step there is nothing to interpolate and steps - 1 would divide by zero.
			if (steps != 1) {
				// The last line gets exactly the end colour; e.g. 5 steps from red 0 to 100 give
				// 0, 25, 50, 75, 100.
				r += i * (er - sr) / (steps - 1);
				gc += i * (eg - sg) / (steps - 1);
				b += i * (eb - sb) / (steps - 1);
			}
			g.setColor(r << 16 | gc << 8 | b);
			g.fillRect(x, y + i, length, 1);
		}
	}

	private static Sprite[] loadSprites(int startIndex, int count) {
		Sprite[] sprites = new Sprite[count];
		for (int i = 0; i < count; i++) {
			sprites[i] = loadSprite(startIndex + i);
		}
		return sprites;
	}
	private int[] charCodes;
	private static GameScreen largeFont;
	public static int lastSound;
	public static boolean soundEnabled = true;
	public static Sprite hudPanel;
	public static boolean[] optionFlags;
	public static boolean[][] levelUnlocked;
	public static int[][][] scoreTables;
	private static boolean dataLoaded = false;
	private static char[][] charRows;
	public static String currentLabel;
	public static String labelThrowBomb;
	public static String labelLoad;
	public static String labelConfirm;
	public static String labelBack;
	public static String labelIcon;
	public static String labelHint;
	public static String labelLastWord;
	public static String labelExit;
	public static boolean boostActive;
	public static boolean showMenu;
	public static boolean showHelp;
	public static final int[] bonusValues = {20, 40, 30, 50, 100, 30};
	public static int tipTimer;
	public static int tutorialPhase;
	public static int lineCount;
	public static int textIndex;
	public static int activeSide;
	public static int messageIndex;
	public static boolean queued;
	public static boolean familyTutorial = false;
	public static int[][] queueSlots;
	public static int cellUnit;
	public static int cellHeight;
	public static int goalHeight;
	public static int gridHeight;
	public static int columnWidth;
	public static int scoreBarHeight;
	public static int currentLevel;
	public static int activeEffect;
	public static int cursorMaxX;
	public static int cursorMaxY;
	public static int cursorIndexA;
	public static int passScore;
	public static int goalStep;
	public static boolean isArcadeMode = false;
	public static int idleTime;
	public static int lastBonus;
	public static int bonusStreak;
	public static int levelIndex;
	public static int groupCount;
	private static Bubble[] groupPool;
	public static Vector frameImages;
	private static int[] arrivalDelays;
	private static int nextGroup;
	private static int heldTileIndex;
	private static int heldTileTimer;
	public static int selectedIndex;
	public static int[] dishTimers;
	public static int[] cursorIndices;
	public static Vector readyDishes;
	public static int tickCount;
	public static boolean timerEnabled;
	public static int chargeActiveTime;
	public static int levelCounter;
	public static int bonusCounter;
	public static int tablesInUse;
	public static int lifeCount;
	public static int barCount;
	public static int patternIndex;
	public static int actionsLeft;
	private static boolean[] upgradeOfferable;
	public static byte[] bonusFlags;
	public static int heldTime;
	public static int lastHeldKey;
	private static int[] slotTimers;
	private static char[][][] labelLines;
	private static int[] memberColors;
	public static Sprite cellSprite;
	private static Sprite labelSprite;
	private static GameEvent playerLayer;
	private static GameEvent enemyLayer;
	private static GameEvent itemLayer;
	private static GameEvent gaugeLayer;
	private static GameEvent lifePreview;
	public static GameEvent bulletLayer;
	public static GameEvent cursorSprite;
	private static GameEvent holdSprite;
	private static boolean holdActive;
	private static Sprite leftMarker;
	private static int controlColumnX;
	public static int baseY;
	private static int iconHalfWidth;
	public static String[] helpLines;

	private static String[] loadStrings(int first, int count, String[] arguments) {
		String[] lines = new String[count];
		for (int i = 0; i < count; i++) {
			String s = getText(first + i);
			// A null arguments skips formatting. Ids are read consecutively from first.
			if (arguments != null) {
				s = formatMessage(s, arguments);
			}
			lines[i] = s;
		}
		return lines;
	}

	private static void initGameLayout() {
		GameEvent layout;
		Bubble.setAnimation(layout = new GameEvent(), 7, 1);
		layout.setAnimation(10, 0, false, 0, 0);
		layout.updateBounds();
		// The width is measured from the animation's bounds plus a frame border on each side. The
		// slot height adds three digit rows and 8 pixels.
		Bubble.trayWidth = layout.bounds[2] - layout.bounds[0] + (Bubble.panelSprite.width << 1);
		Bubble.iconHeight = layout.bounds[3] - layout.bounds[1];
		Bubble.trayHeight = Bubble.iconHeight + Bubble.itemSprites[0].height * 3 + 8;
		currentLevel = -1;
		levelIndex = -1;
		activeList = new Vector();
		groupPool = new Bubble[35];
		arrivalDelays = new int[35];
		memberColors = new int[6];
		entities = new Entity[6];
		for (int i = 0; i < 6; i++) {
			entities[i] = new Entity();
		}
		readyDishes = new Vector();
		cursorIndices = new int[4];
		anchorPoints = new int[17][2];
		slotTimers = new int[11];
		labelLines = new char[11][2][];
		queueSlots = new int[5][2];
		for (int i = 0; i < 5; i++) {
			// Slots are right-aligned, with slot 4 nearest the edge. For width 30 and frame 4,
			// slot 4 is at screenWidth - 32 and slot 0 at screenWidth - 168.
			queueSlots[i][0] = screenWidth - (1 + Bubble.trayWidth * (5 - i) + (Bubble.panelSprite.width * (5 - i - 1) + 1));
			queueSlots[i][1] = screenHeight - 3 - Bubble.panelSprite.height - Bubble.trayHeight;
		}
		offerTypes = new byte[3];
		cellUnit = screenHeight / 5;
		Bubble.initPools();
	}

	/**
	 * Only the previous level's resource is released, and only when the level actually changes.
	 * currentLevel is -1 before the first load (initGameLayout), so nothing is released then.
	 */
	private static void loadLevel(int level) {
		if (currentLevel != level && currentLevel >= 0) {
			releaseEntry(588382466 + currentLevel);
		}
		currentLevel = level;
		levelMessage = getText(570360224 + level);
		DataInputStream din = new DataInputStream(streamResource(588382466 + level));
		int i, j;

		try {
			attackPoints = din.readInt();
			if (attackPoints > 0) {
				// levelCosts holds pairs, and attackPoints picks a pair, so it must be 0..3.
				energyCooldown = levelCosts[attackPoints * 2];
			}

			cursorMaxX = din.readInt();
			cursorMaxY = din.readInt();
			// cursorMaxY must be 0..3. For a 240-pixel screen with rate 133: 133 * 20 / 100 = 26.
			walkSpeed = incomeRates[cursorMaxY] * (screenWidth / 12) / 100;
			cursorIndexA = din.readInt();
			activeEffect = din.readInt();
			timerEnabled = din.readInt() == 1;
			extraTimer = din.readInt();
			hardMode = din.readInt() == 1;

			layoutPreviews(hardMode);
			passScore = din.readInt();
			bonusThreshold = din.readInt();
			// goalStep sits 10/9 above bonusThreshold, so the warning mark lands at 90% of cellUnit.
			// For example, 900 gives 1000. bonusThreshold must be at least 1 or the next two
			// divisions fail.
			goalStep = bonusThreshold * 10 / 9;
			cellHeight = passScore * cellUnit / goalStep;
			goalHeight = bonusThreshold * cellUnit / goalStep;
			chargeActiveTime = 0;
			for (j = 0; j < 6; j++) {
				int seats = din.readInt();
				int[] colors = new int[seats];
				int[] flags = new int[seats];
				// Each table record always has six ints whatever its seat count, which keeps the
				// stream aligned. Only that many are kept, and -1 entries are skipped.
				for (i = 0; i < 6; i++) {
					int c = din.readInt();
					if (i < seats && c != -1) {
						colors[i] = c;
						// colours above 5 are picked at random
						if (colors[i] > 5) {
							colors[i] = nextRandom(6);
						}
						if (colors[i] == 0) {
							flags[i] = 0;
						} else {
							flags[i] = 1;
						}
					}
				}

				entities[j].clear();
				if (seats > 0) {
					entities[j].setup(j + 8, colors, flags);
				}
				dishTimers[j] = 0;
			}

			groupCount = din.readInt();

			// Every group is read so the stream stays in step, but only the first 35 fit in the
			// group arrays.
			for (i = 0; i < groupCount; i++) {
				int delay = din.readShort();
				int type = din.readByte();
				int stage = din.readByte();
				int size = din.readByte();
				for (j = 0; j < 6; j++) {
					memberColors[j] = din.readByte();
					if (memberColors[j] > 5) {
						memberColors[j] -= 5;
					}
				}
				if (i < 35) {
					arrivalDelays[i] = delay;
					setupGroup(i, type, size, stage, memberColors);

					// Type 5 groups (families) enable comboPending (and bonusPending when timed).
					// startLevel leaves both at -1 otherwise.
					if (type == 5) {
						comboPending = 0;
						if (timerEnabled) {
							bonusPending = 0;
						}
						if (i == 0 && levelIndex == 0) {
							familyTutorial = true;
						}
					}
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				din.close();
			} catch (Exception e) {
			}
		}
	}

	private static void loadRandomLevel(int group) {
		currentLevel = 0;
		levelCounter = currentLevel;
		fastMode = false;
		bonusCounter = 0;
		attackPoints = 0;
		cursorMaxX = 0;
		cursorMaxY = 0;
		walkSpeed = screenWidth / 12 * incomeRates[cursorMaxY] / 100;

		cursorIndexA = 0;

		activeEffect = 0;
		extraTimer = 0;
		hardMode = false;
		layoutPreviews(hardMode);
		// In arcade mode, goalStep equals the first score threshold so the gauge fills exactly at
		// it. bonusThreshold and goalHeight are -1, which disables the second mark.
		passScore = levelData[patternIndex][currentLevel][0];
		bonusThreshold = -1;
		goalStep = passScore;
		cellHeight = cellUnit;
		goalHeight = -1;
		lifeCount = 5 - patternIndex;

		barCount = lifeCount;
		tablesInUse = 0;

		upgradeOfferable = new boolean[5];

		timerEnabled = true;
		comboPending = 0;
		bonusPending = 0;

		for (int j = 0; j < 6; j++) {
			int seats = levelCounts[group][patternIndex][0 + j];
			int[] colors = new int[seats];
			int[] flags = new int[seats];
			for (int k = 0; k < seats; k++) {
				colors[k] = 0;
				flags[k] = 0;
			}

			if (seats <= 0) {
				entities[j].clear();
			} else {
				entities[j].setup(j + 8, colors, flags);
				tablesInUse++;
			}
			dishTimers[j] = 0;
		}
		for (int j = 0; j < 35; j++) {
			if (groupPool[j] != null) {
				// STATE_FINISH marks a group as free for spawnGroup to reuse.
				groupPool[j].state = Bubble.STATE_FINISH;
			}
		}
	}

	private static void startLevel(int level) {
		setPhase(1);
		activeList.removeAllElements();
		readyDishes.removeAllElements();
		// This must be allocated before loadLevel or loadRandomLevel, which write into it.
		dishTimers = new int[6];
		seatingTimer = 0;
		seatingTable = -1;
		idleTime = 0;
		nextGroup = 0;
		selectedIndex = -1;
		menuOpen = false;
		energyCooldown = 0;
		// -1 means the level has no type 5 group. Loading sets 0 when one exists.
		comboPending = -1;
		bonusPending = -1;
		heldTime = -1;
		lastHeldKey = 0;
		lastBonus = -1;
		bonusStreak = 0;
		actionsLeft = 0;
		for (int k = 0; k < 4; k++) {
			cursorIndices[k] = 0;
		}
		canInteract = false;
		canSkip = false;
		score = 0;
		gridHeight = 0;
		holdActive = false;
		for (int k = 0; k < slotTimers.length; k++) {
			slotTimers[k] = -1;
		}
		tipTimer = 0;
		tutorialPhase = 0;
		textIndex = 0;
		activeSide = 0;
		queued = false;
		lineCount = 0;
		currentText = null;
		familyTutorial = false;
		enemyLayer.animation = 1;
		playerLayer.setAnimation(9, 0, false, 0, 16);
		int group;
		// In arcade mode the index packs group * 3 + pattern, matching the score slot used in
		// restartLevel. Otherwise each group spans ten levels.
		if (arcadeMode) {
			group = level / 3;
			patternIndex = level % 3;
		} else {
			group = level / 10;
		}
		// The stage and buttons are rebuilt only on a group change. levelIndex starts at -1 so the
		// first start always builds them.
		if (group != levelIndex) {
			levelIndex = group;
			setupStage(levelIndex);
			layoutButtons();
		}

		if (arcadeMode) {
			loadRandomLevel(levelIndex);
		} else {
			loadLevel(level);
		}
		resetLevel();
		Bubble.resetPools();
		chargeLevel = 0;
		tickCount = 0;
	}

	private static void restartLevel() {
		setPhase(3);
		drawOverlay = false;

		if (arcadeMode) {
			updateScore(1, levelIndex * 3 + patternIndex, score);
			writeSaveData();
		}
	}

	private static void layoutButtons() {
		int step = hudPanel.width / 7;
		int startX = (screenWidth - hudPanel.width >> 1) + (step >> 1);
		int y = baseY + foregroundSprite.height + 4;
		for (int i = 0; i < 7; i++) {
			anchorPoints[i][0] = startX;
			anchorPoints[i][1] = y;
			startX += step;
			// Group 1 buttons other than 4 pull the next button 3 pixels closer.
			if (toGroup(i) == 1 && i != 4) {
				startX -= 3;
			}
		}
		anchorPoints[6][0] += 6;
		anchorPoints[7][0] = (screenWidth >> 1) + (hudPanel.width >> 1);
		anchorPoints[7][1] = y;

		anchorPoints[14][0] = screenWidth / 4 + 0;
		anchorPoints[14][1] = screenHeight - screenHeight / 10 + 0;

		anchorPoints[15][0] = Math.max(iconHalfWidth << 1, gaugeLayer.bounds[2] - gaugeLayer.bounds[0]);
		anchorPoints[15][1] = screenHeight - screenHeight / 7;
		anchorPoints[16][0] = anchorPoints[15][0];
		anchorPoints[16][1] = anchorPoints[15][1];
		anchorPoints[15][0] += 5;
		anchorPoints[16][1] += 30;
		int top = baseY - (hudPanel.height >> 1);
		playerLayer.x = anchorPoints[0][0];
		playerLayer.y = top;
		for (int i = 0; i < 4; i++) {
			effectLayers[i].x = anchorPoints[1 + i][0];
			effectLayers[i].y = top + 0;
		}
		heartLayer.x = anchorPoints[5][0];
		heartLayer.y = top;
		// The cursor takes slot 6's shifted position before slot 6 is overwritten with slot 7's
		// below. Swapping these steps moves the cursor.
		cursorSprite.x = anchorPoints[6][0];
		cursorSprite.y = top;
		enemyLayer.x = anchorPoints[7][0];
		enemyLayer.y = anchorPoints[7][1];
		anchorPoints[6][0] = anchorPoints[7][0];
		anchorPoints[6][1] = anchorPoints[7][1];
		bulletLayer.x = anchorPoints[14][0];
		bulletLayer.y = anchorPoints[14][1];
		gaugeLayer.x = anchorPoints[15][0];
		gaugeLayer.y = anchorPoints[15][1];
		itemLayer.x = anchorPoints[16][0];
		itemLayer.y = anchorPoints[16][1];
	}

	private static void layoutPreviews(boolean isHardMode) {
		int spacing = screenWidth / 3;
		int startX;
		if (isHardMode) {
			startX = screenWidth / 3;
		} else {
			startX = screenWidth / 6;
		}
		int y = screenHeight / 3;
		// two rows of three tables, anchors 8 to 13
		for (int i = 0; i < 3; i++) {
			anchorPoints[i + 8][0] = startX;
			anchorPoints[i + 3 + 8][0] = startX;
			anchorPoints[i + 8][1] = y;
			anchorPoints[i + 3 + 8][1] = y + screenHeight / 4 + 0;
			startX += spacing;
		}
		if (isHardMode) {
			extraNodes = new int[] {
					anchorPoints[8][0] - (spacing >> 1),
					anchorPoints[8][0] + (spacing >> 1),
					anchorPoints[9][0] + (spacing >> 1) };
			return;
		}
		extraNodes = new int[] {
				anchorPoints[8][0] + (spacing >> 1),
				anchorPoints[9][0] + (spacing >> 1) };
	}

	private static void spawnGroup() {
		if (arcadeMode) {
			// The arcade queue holds at most six groups.
			if (activeList.size() > 5) {
				return;
			}

			int totalWeight = 0;
			int kind = 0;
			for (int i = 0; i < 7; i++) {
				// Weights sit at indices 2..8 of the level row. Index 0 is the score threshold.
				totalWeight += levelData[patternIndex][currentLevel][2 + i];
			}
			int roll = nextRandom(totalWeight);
			for (int i = 0; i < 7; i++) {
				if ((roll -= levelData[patternIndex][currentLevel][2 + i]) < 0) {
					kind = i;
					break;
				}
			}
			// roll goes negative only when a weight matched. The chosen kind is shifted to 1..7,
			// and kind 5 (a family) always has three members.
			if (roll < 0) {
				kind++;
				int count = 3;
				if (kind != 5) {
					count = nextRandom(4) + 1;
				}
				for (int i = 0; i < count; i++) {
					memberColors[i] = nextRandom(5) + 1;
				}
				setupGroup(nextGroup, kind, count, 0, memberColors);
				groupPool[nextGroup].setState(Bubble.STATE_WAITING);
				activeList.addElement(groupPool[nextGroup]);
				// move on to the next free group slot
				for (int i = 0; i < 35; i++) {
					nextGroup++;
					if (nextGroup >= 35) {
						nextGroup = 0;
					}
					if (groupPool[nextGroup] == null || groupPool[nextGroup].state == Bubble.STATE_FINISH) {
						break;
					}
				}
				if (activeList.size() == 1 && selectedIndex == -1) {
					selectedIndex = 0;
				}
				if (((Bubble) activeList.elementAt(activeList.size() - 1)).tutorialStage != 0) {
					triggerEvent(0);
				}
			}
			return;
		}
		activeList.addElement(groupPool[nextGroup]);

		// Only the first five queued groups are made active. The rest wait until removeQueueEntry
		// moves them up.
		if (activeList.size() <= 5) {
			groupPool[nextGroup].setState(Bubble.STATE_WAITING);
		}
		nextGroup++;
		if (selectedIndex == -1) {
			selectedIndex = 0;
		}

		if (((Bubble) activeList.elementAt(activeList.size() - 1)).tutorialStage != 0) {
			triggerEvent(0);
		}
		if (familyTutorial && ((Bubble) activeList.elementAt(activeList.size() - 1)).groupType == 5) {
			showNextHint(true);
		}
	}

	private static void seatSelectedGroup(int table, boolean repeated) {
		if (entities[table].seatedGroup == null) {
			/* seat the selected queue group at this table */
			if (entities[table].place((Bubble) activeList.elementAt(selectedIndex))) {
				if (entities[table].seatedGroup.groupType == 5) {
					comboPending++;
				}

				removeQueueEntry(selectedIndex);

				// Removing the seated group can leave the selection one past the end, so it is
				// clamped to the last group.
				if (selectedIndex >= activeList.size()) {
					selectedIndex = activeList.size() - 1;
				}
				menuOpen = false;
				seatingTimer = 1000;
				seatingTable = table;
				if (tipTimer != 0) {
					triggerEvent(13);
					return;
				}
			}
		} else if (seatingTimer > 0 && repeated) {
			entities[table].cycle();
			seatingTimer = 1000;
		}
	}

	private static void loseQueuedGroup(int index) {
		int cost;
		addScore(cost = levelCostFor(currentLevel));

		if (arcadeMode) {
			decayCooldown();
		}

		// The selection is shifted before removal so it keeps pointing at the same group. If the
		// selected group itself went, it falls back to 0 past the end.
		if (selectedIndex > index) {
			selectedIndex--;
		}

		((Bubble) activeList.elementAt(index)).finish();

		removeQueueEntry(index);

		if (activeList.size() == 0) {
			menuOpen = false;
			selectedIndex = -1;
		} else if (selectedIndex >= activeList.size()) {
			selectedIndex = 0;
		}
		setSlotLabel(0, index, cost, null);
	}

	private static void removeQueueEntry(int index) {
		activeList.removeElementAt(index);
		// Groups that move up into the first five become active.
		for (int i = 0; i < activeList.size() && i < 5; i++) {
			((Bubble) activeList.elementAt(i)).setState(Bubble.STATE_WAITING);
		}
	}

	private static void startCooking(int anchor) {
		int table = toTable(anchor);
		// cursorIndexA must be 0..3. For example, 3 gives a 2000 delay.
		dishTimers[table] = dropDelays[cursorIndexA];

		if (entities[table].seatedGroup.tutorialStage != 0) {
			triggerEvent(5);
		}
	}

	private static void processPending() {
		for (int i = 0; i < 2; i++) {
			// States 0, 1, 6 and 7 are not handled here. State 3 is blocked while familyTutorial or
			// while tipTimer runs, but the event is still scheduled.
			if ((handItems[i] == 1) || (handItems[i] == 6)
					|| (handItems[i] == 0) || (handItems[i] == 7)) {
				continue;
			}
			boolean allowed = true;
			if (familyTutorial && (handItems[i] == 3)) {
				allowed = false;
			}
			if (tipTimer != 0 && (handItems[i] == 3)) {
				allowed = false;
			}

			if (allowed) {
				if (handItems[i] == 3) {
					startCooking(handPositions[i]);
				}
				dropItem(i);
				enemyLayer.animation = 2;

				if (tipTimer != 0) {
					triggerEvent(12);
				}
			}
			playSound(184550245);
		}
	}

	private static boolean hasLaneCell(int lane, int row) {
		if (lane == -1) {
			return false;
		}
		if (toTable(8 + lane + 3 * row) != -1) {
			return true;
		}
		return false;
	}

	private static int tableRouteTarget(int table) {
		if ((entities[table].stage == Entity.FOOD)
				&& !entities[table].dishMatched
				&& (entities[table].ready || findHand(6) == -1)) {
			// A table waiting for its dish, whose dish is on the counter (cursorIndices), is
			// locked and the counter anchor 1..4 is returned. Otherwise the table's own anchor.
			for (int i = 0; i < 4; i++) {
				if (entities[table].position == cursorIndices[i]) {
					entities[table].dishMatched = true;
					return i + 1;
				}
			}
		}
		return entities[table].position;
	}

	private static boolean handleAction(int target) {
		boolean result = false;
		switch (toGroup(target)) {
		case 0:
			for (int i = 0; i < 2; i++) {
				if (handItems[i] == 1) {
					startCooking(handPositions[i]);
					dropItem(i);
					result = true;
				}
			}
			if (result) {
				playSound(184550249);
				if (familyTutorial) {
					active = false;
					currentText = null;
					queued = false;
				}
			}
			break;

		case 1: {
			int tableAnchor;
			// Targets in group 1 map to cursorIndices[target - 1], the anchor of the table whose
			// dish is there. A 0 entry means that counter place is empty.
			if ((tableAnchor = cursorIndices[target - 1]) != 0 && holdItem((byte) 3, tableAnchor)) {
				cursorIndices[target - 1] = 0;
				entities[toTable(tableAnchor)].dishMatched = false;
				if (entities[toTable(tableAnchor)].seatedGroup.tutorialStage != 0) {
					triggerEvent(7);
				}
				playSound(184550244);
				result = true;
			}
			break;
		}
		case 5:
			result = holdItem((byte) 2, -1);
			break;
		case 6:
			// This works only when the bar is empty and neither input slot is already in state 5.
			if (energyCooldown == 0 && handItems[0] != 5 && handItems[1] != 5 && holdItem((byte) 5, -1)) {
				energyCooldown = levelCosts[attackPoints * 2];
				playSound(184550250);
				result = true;
			}
			break;
		case 7:
			if (attackPoints == 0) {
				processPending();
			}
			result = true;
			break;
		case 8:
			result = entities[toTable(target)].activate();
			break;
		case 14:
			canAttack = true;
			if (chargeActiveTime == 0) {
				// tileTable holds triples per cursorMaxX, 0..5. For example, cursorMaxX 2 reads
				// index 7 and gives 5500.
				chargeLevel = tileTable[cursorMaxX * 3 + 1];
			}
			result = true;
			break;
		case 15:
			// This reports handled even when nothing is pending, unlike case 16.
			if (comboPending > 0 && holdItem((byte) 6, -1)) {
				comboPending--;
			}
			result = true;
			break;
		case 16:
			if (bonusPending > 0 && holdItem((byte) 7, -1)) {
				bonusPending--;
				result = true;
			}
			break;
		default:
			break;
		}
		return result;
	}

	private static void restoreQueuePatience(int patienceUnits) {
		boolean handled = false;
		for (int i = 0; i < activeList.size() && i < 5; i++) {
			if (((Bubble) activeList.elementAt(i)).restorePatience(patienceUnits)) {
				handled = true;
			}
		}
		if (handled) {
			playSound(184550248);
		}
	}

	public static void setSlotLabel(int type, int index, int value, String label) {
		int slot;
		if (type == 1) {
			slot = toTable(index);
		} else {
			// Queue labels use slots 6..10, so index must be 0..4. Table labels use the slots from
			// toTable.
			slot = 6 + index;
		}
		slotTimers[slot] = 1000;
		StringBuffer strbuf = new StringBuffer();
		// Negative values already carry '-'. Zero shows as "0".
		if (value > 0) {
			strbuf.append('+');
		}
		strbuf.append(value);
		labelLines[slot][0] = strbuf.toString().toCharArray();

		if (label != null) {
			labelLines[slot][1] = label.toCharArray();
		} else {
			labelLines[slot][1] = null;
		}
	}

	public static void addScore(int amount) {
		// Score is kept within 0..999999.
		score = Math.max(0, score + amount);
		score = Math.min(score, 999999);

		if (arcadeMode) {
			// At most one threshold is passed per call, however large amount is. currentLevel
			// stops at 8, so levelData needs nine rows per pattern.
			if (score >= passScore) {
				currentLevel = Math.min(currentLevel + 1, 8);
				levelCounter++;
				passScore += levelData[patternIndex][currentLevel][0];
				goalStep = passScore;
				if (!fastMode) {
					actionsLeft++;
				}
			}
		} else if (!holdActive && score >= passScore && score - amount < passScore
				|| score >= bonusThreshold && score - amount < bonusThreshold) {
			holdActive = true;
			holdSprite.setAnimation(24, 0, false, 0, 0);
			holdSprite.x = controlColumnX - (leftMarker.width >> 1) - columnWidth;
			holdSprite.y = scoreBarHeight >> 1;
		}
		// With cellUnit 64, goalStep 1000 and score 500, the height is 32.
		gridHeight = score * cellUnit / goalStep;
	}

	public static void addBonus(int kind) {
		// Repeating the same bonus scales it. A third 20 in a row gives streak 2, adds 60 and
		// shows "*3".
		if (lastBonus == kind) {
			bonusStreak++;
		} else {
			lastBonus = kind;
			bonusStreak = 0;
		}
		int v = bonusValues[kind];
		if (v != 0) {
			String s = null;
			if (bonusStreak > 0) {
				StringBuffer buf = new StringBuffer();
				buf.append(maskChar).append(bonusStreak + 1);
				s = buf.toString();
			}
			setSlotLabel(1, currentNode, v + bonusStreak * v, s);
			addScore(v + bonusStreak * v);
		}
	}

	public static void showNextHint(boolean holdTables) {
		queued = holdTables;
		// textIndex must stay below helpLines.length.
		currentText = helpLines[textIndex];
		textIndex++;
		showHintText();
	}
    public static String headerText;
    public static String subtitleText;
    public static String detailText;
    public static Sprite defaultSprite;
    private static char[][] cellChars;
    public static String labelJ;
    public static String labelK;
    public static String endText;
    public static String labelPause;
    public static final int maxUpgradeX;
    public static final int maxIncomeIndex;
    public static final int maxPosAA;
    public static final int maxUpgradeY;
    public static int lastAction;
    public static int playPhase;
    public static boolean hasMoving;
    public static int baseY2;
    private static int[] pieceX;
    private static int seatingTable;
    private static int seatingTimer;
    public static byte[] offerTypes;
    private static GameEvent hudLayer;
    private static String[] keyLabels;
    private static Player currentPlayer;
    public static boolean cheatsEnabled;

    /**
     * tipTimer is -1 after every event, so any countdown stops until a case sets it again. Each shown
     * text moves textIndex on to the next label. In stage 1, lineCount counts repeats of one event
     * type until its threshold is reached.
     */
    public static void triggerEvent(int type) {
        tipTimer = -1;
        if (tutorialPhase == 0) {
            switch (type) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11: {
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    break;
                }
                case 1: {
                    // Type 1 shows nothing if it repeats, if lines are being counted, or if a hold
                    // is active.
                    if (lastAction == 1 || lineCount != 0 || seatingTimer > 0) break;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    break;
                }
                case 12: {
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    tipTimer = 3000;
                    break;
                }
                case 13: {
                    activeSide = seatingTable;
                }
            }
        } else if (tutorialPhase == 1) {
            switch (type) {
                case 0: {
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    break;
                }
                case 1: {
                    if (lastAction == 1 || lastAction == 2 || lastAction == 13) break;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    break;
                }
                case 2: {
                    ++lineCount;
                    queued = true;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    if (lineCount == 1) {
                        tipTimer = 2500;
                        break;
                    }
                    if (lineCount != 3) break;
                    entities[activeSide].timeLeft = 0;
                    lineCount = 0;
                    entities[activeSide].advance(1);
                    break;
                }
                case 5: {
                    ++lineCount;
                    if (lineCount == 1) {
                        entities[activeSide ^ 1].timeLeft = 0;
                        entities[activeSide ^ 1].advance(1);
                        currentText = keyLabels[textIndex];
                        ++textIndex;
                        break;
                    }
                    if (lineCount != 2) break;
                    queued = false;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    lineCount = 0;
                    break;
                }
                case 6: {
                    ++lineCount;
                    if (lineCount != 2) break;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    lineCount = 0;
                    break;
                }
                case 7: {
                    ++lineCount;
                    if (lineCount != 2) break;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    lineCount = 0;
                    break;
                }
                case 8: {
                    ++lineCount;
                    if (lineCount == 1) {
                        queued = true;
                        break;
                    }
                    if (lineCount != 2) break;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    lineCount = 0;
                    queued = false;
                    break;
                }
                case 9: {
                    ++lineCount;
                    if (lineCount != 2) break;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    lineCount = 0;
                    break;
                }
                case 10: {
                    ++lineCount;
                    if (lineCount != 2) break;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    lineCount = 0;
                    break;
                }
                case 11: {
                    ++lineCount;
                    if (lineCount != 2) break;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    lineCount = 0;
                    break;
                }
                case 12: {
                    // This case does not advance textIndex, so the same label can be shown again.
                    if (textIndex < 28) {
                        currentText = keyLabels[textIndex];
                    }
                    tipTimer = 3000;
                    break;
                }
                case 13: {
                    if (lineCount >= 1) {
                        currentText = keyLabels[textIndex];
                        ++textIndex;
                    }
                    if (lineCount != 2) break;
                    // updateAll only ever subtracts elapsed time from seatingTimer, so
                    // Integer.MAX_VALUE keeps the hold in force for as long as the game will
                    // practically run.
                    seatingTimer = Integer.MAX_VALUE;
                }
            }
        } else {
            tipTimer = 3000;
        }
        lastAction = type;
        GameScreen.showHintText();
    }

    private static void showHintText() {
        if (currentText != null) {
            active = true;
            drawOverlay = true;
            showMessage(currentText, mainFont, null, null);
            layoutBoth(screenWidth >> 1, GameScreen.anchorPoints[11][1], 0, 0, 432);
        }
    }

    /**
     * Neighbours are marked only within the same region. For example, anchor 10 marks table 1
     * (anchor 9) but not anchor 11, which is in region 2.
     */
    public static void markNeighbours(int anchor) {
        int region = GameScreen.getRegion(anchor);
        int left = GameScreen.toTable(anchor - 1);
        int leftRegion = GameScreen.getRegion(anchor - 1);
        if (left != -1 && leftRegion == region) {
            entities[left].disturbed = true;
        }
        int right = GameScreen.toTable(anchor + 1);
        int rightRegion = GameScreen.getRegion(anchor + 1);
        if (right != -1 && rightRegion == region) {
            entities[right].disturbed = true;
        }
    }

    /**
     * Anchors 8..13 map to tables 0..5, and every other anchor gives -1.
     */
    public static int toTable(int anchor) {
        int table = -1;
        if (anchor >= 8 && anchor < 14) {
            table = anchor - 8;
        }
        return table;
    }

    /**
     * All table anchors fold into group 8 and anchors 1..4 into group 1, so that updateSlot and
     * handleAction can switch on them.
     */
    private static int toGroup(int anchor) {
        int group = anchor;
        if (anchor >= 8 && anchor < 14) {
            group = 8;
        } else if (anchor >= 1 && anchor < 5) {
            group = 1;
        }
        return group;
    }

    /**
     * In hardMode the result is -1 when no band matches. Otherwise it is always 0, 1 or 2.
     */
    private static int getLane(int anchor) {
        int lane;
        if (hardMode) {
            lane = -1;
            if (anchorPoints[anchor][0] > extraNodes[0] && anchorPoints[anchor][0] < extraNodes[1]) {
                lane = 0;
            } else if (anchorPoints[anchor][0] < extraNodes[2]) {
                lane = 1;
            }
        } else {
            lane = 2;
            if (anchorPoints[anchor][0] < extraNodes[0]) {
                lane = 0;
            } else if (anchorPoints[anchor][0] < extraNodes[1]) {
                lane = 1;
            }
        }
        return lane;
    }

    private static int getRegion(int anchor) {
        int region;
        if (anchor < 8) {
            region = 0;
        } else if (anchor < 11) {
            region = 1;
        } else if (anchor < 14) {
            region = 2;
        } else {
            region = 3;
        }
        return region;
    }

    /**
     * selectedIndex must be a valid index into activeList.
     */
    public static int selectedGroupSize() {
        return ((Bubble)activeList.elementAt(selectedIndex)).guestCount;
    }

    private static void fillOffers() {
        int offer;
        int levelsLeft; // a table index in the first loop, then the upgrade levels left
        int tablesLeft; // the upgradeOfferable index in the first loop
        for (tablesLeft = 0; tablesLeft < 5; ++tablesLeft) {
            GameScreen.upgradeOfferable[tablesLeft] = false;
        }
        tablesLeft = 0;
        int firstOffer = 0;
        for (int i = 0; i < 5; ++i) {
            levelsLeft = GameScreen.levelCounts[levelIndex][GameScreen.patternIndex][7 + i];
            if (levelsLeft == -1) {
                break;
            }
            if (entities[levelsLeft].position != -1) continue;
            GameScreen.offerTypes[0] = 5;
            // Offer slot 0 is reserved for the unlock offer (type 5), so the random upgrades start
            // filling from index 1.
            firstOffer = 1;
            // How many of the level's listed tables come after the first one not yet set up.
            tablesLeft = GameScreen.levelCounts[levelIndex][GameScreen.patternIndex][6] - (i + 1);
            break;
        }
        int available = 0;
        levelsLeft = 0;
        if (GameScreen.cursorIndexA < maxPosAA) {
            GameScreen.upgradeOfferable[0] = true;
            ++available;
            levelsLeft += GameScreen.maxPosAA - GameScreen.cursorIndexA;
        }
        if (GameScreen.cursorMaxY < maxIncomeIndex) {
            GameScreen.upgradeOfferable[1] = true;
            ++available;
            levelsLeft += GameScreen.maxIncomeIndex - GameScreen.cursorMaxY;
        }
        if (activeEffect < GameScreen.lastThreshold) {
            GameScreen.upgradeOfferable[2] = true;
            ++available;
            levelsLeft += GameScreen.lastThreshold - activeEffect;
        }
        if (GameScreen.cursorMaxX < maxUpgradeY) {
            GameScreen.upgradeOfferable[3] = true;
            ++available;
            levelsLeft += maxUpgradeY - GameScreen.cursorMaxX;
        }
        if (attackPoints < maxUpgradeX) {
            GameScreen.upgradeOfferable[4] = true;
            ++available;
            levelsLeft += maxUpgradeX - attackPoints;
        }
        // Fill the offer slots with the still available upgrades in random order
        offer = firstOffer;
        // This loop ends only if nextRandom(5) eventually returns every index still flagged in
        // upgradeOfferable. available counts exactly those flags, and each pick clears one.
        while (available > 0 && offer < GameScreen.offerTypes.length) {
            int upgrade = GameScreen.nextRandom(5);
            if (!GameScreen.upgradeOfferable[upgrade]) continue;
            GameScreen.offerTypes[offer] = (byte)upgrade;
            GameScreen.upgradeOfferable[upgrade] = false;
            ++offer;
            --available;
        }
        // The last remaining upgrade level, counting both the upgrade caps and the tables still
        // to unlock, switches to fastMode and caps actionsLeft at 1. For example, with only
        // cursorIndexA one below maxPosAA and tablesLeft = 0, the sum is 1.
        if (levelsLeft + tablesLeft == 1) {
            GameScreen.fastMode = true;
            if (actionsLeft > 1) {
                actionsLeft = 1;
            }
        }
        // Offer slots that get no upgrade are filled with type 6, which applyOffer handles only by
        // spending an action.
        while (offer < GameScreen.offerTypes.length) {
            GameScreen.offerTypes[offer] = 6;
            ++offer;
        }
    }

    /**
     * Cases 0 to 2 have no cap check. They rely on fillOffers offering a type only while its counter
     * is below its cap. Otherwise incomeRates[cursorMaxY] would go out of range.
     */
    private static void applyOffer(int choice) {
        switch (GameScreen.offerTypes[choice]) {
            case 0: {
                ++GameScreen.cursorIndexA;
                break;
            }
            case 1: {
                ++GameScreen.cursorMaxY;
                // The drop speed is a percentage of one twelfth of the screen width. For example,
                // width 240 at cursorMaxY 2 gives 240 / 12 * 133 / 100 = 26, using integer
                // division.
                GameScreen.walkSpeed = screenWidth / 12 * incomeRates[GameScreen.cursorMaxY] / 100;
                break;
            }
            case 2: {
                ++activeEffect;
                break;
            }
            case 3: {
                if (GameScreen.cursorMaxX < maxUpgradeY) {
                    ++GameScreen.cursorMaxX;
                    // The charge starts over from the new level's full recharge time.
                    GameScreen.chargeLevel = tileTable[GameScreen.cursorMaxX * 3 + 1];
                }
                break;
            }
            case 4: {
                if (attackPoints < maxUpgradeX) {
                    ++attackPoints;
                }
                break;
            }
            case 5: {
                int table; // holds the table's seat count while the seat arrays are made
                int[] colors;
                int entry;
                entry = -1;
                for (int i = 0; i < 5; ++i) {
                    table = GameScreen.levelCounts[levelIndex][GameScreen.patternIndex][7 + i];
                    if (table == -1 || entities[table].position != -1) continue;
                    entry = i;
                    break;
                }
                if (entry == -1) break;
                table = GameScreen.levelCounts[levelIndex][GameScreen.patternIndex][12 + entry];
                colors = new int[table];
                int[] flags = new int[table];
                for (int i = 0; i < 6; ++i) {
                    if (i >= table) continue;
                    colors[i] = 0;
                    flags[i] = 0;
                }
                table = GameScreen.levelCounts[levelIndex][GameScreen.patternIndex][7 + entry];
                // A table index plus 8 gives its anchor id, the inverse of toTable.
                entities[table].setup(table + 8, colors, flags);
                ++GameScreen.tablesInUse;
            }
        }
        // Every offer taken costs one action and returns playPhase to 1, whatever the tile type.
        --GameScreen.actionsLeft;
        GameScreen.playPhase = 1;
    }

    public static void decayCooldown() {
        barCount = Math.max(0, barCount - 1);
    }

    private static void setupGroup(int index, int level, int size, int stage, int[] colors) {
        // Indices of 35 or more are ignored. An existing Bubble is reconfigured rather than
        // replaced, and setPatienceTimes(0) starts its queue patience countdown.
        if (index < 35) {
            if (groupPool[index] == null) {
                groupPool[index] = new Bubble(level, size, stage, colors);
            } else {
                groupPool[index].setup(level, size, stage, colors);
            }
            groupPool[index].setPatienceTimes((byte)0);
        }
    }

    private static boolean isHeld(int key) {
        // A press counts as a repeat only for the same key within 1000 of accumulated heldTime.
        if (lastHeldKey == key && heldTime <= 1000) {
            return true;
        }
        return false;
    }

    private static void updateGame(int delta) {
        heldTime += delta;
        boolean repeat = false;
        int pressed = 1;
        int key = -1;
        int command = -1;
        // Only the highest-priority flag is taken each call. command is the anchor to send the
        // waitress to, and key is the flag used for repeat detection.
        if (takeFlag(1048576)) {
            if (cursorMaxX != 0 && !canAttack) {
                command = 14;
            }
        } else if (takeFlag(524288)) {
            command = 0;
        } else if (takeFlag(262144)) {
            command = 5;
        } else if (takeFlag(131072)) {
            // Key 131072 ('3') sends command 6 on a quick second press and command 7 otherwise.
            if (repeat = isHeld(131072)) {
                command = 6;
            } else {
                command = 7;
            }
            key = 131072;
        } else if (takeFlag(65536)) {
            command = 8;
            key = 65536;
        } else if (takeFlag(32768)) {
            command = 9;
            key = 32768;
        } else if (takeFlag(16384)) {
            command = 10;
            key = 16384;
        } else if (takeFlag(8192)) {
            command = 11;
            key = 8192;
        } else if (takeFlag(4096)) {
            command = 12;
            key = 4096;
        } else if (takeFlag(2048)) {
            command = 13;
            key = 2048;
        } else if (takeFlag(64)) {
            selectedIndex = Math.max(0, selectedIndex - 1);
        } else if (takeFlag(32)) {
            selectedIndex = Math.min(selectedIndex + 1, Math.min(activeList.size() - 1, 4));
        } else if (takeFlag(16)) {
            if (arcadeMode && actionsLeft > 0) {
                GameScreen.setPhase(4);
            } else if (tipTimer <= 0) {
                if (activeList.size() > 0) {
                    menuOpen = !menuOpen;
                }
                if (menuOpen && tipTimer != 0) {
                    GameScreen.triggerEvent(1);
                }
            }
        } else if (takeFlag(512)) {
            if (comboPending != -1) {
                command = 15;
            }
            key = 512;
            if (cheatsEnabled && (repeat = isHeld(512))) {
                GameScreen.addScore(GameScreen.passScore - score);
            }
        } else if (takeFlag(1024)) {
            if (bonusPending != -1) {
                command = 16;
            }
            key = 1024;
            if (cheatsEnabled && (repeat = isHeld(1024)) && !arcadeMode) {
                GameScreen.addScore(bonusThreshold - score);
                GameScreen.restartLevel();
            }
        } else {
            pressed = 0;
            GameScreen.clearFlags();
        }
        if (pressed != 0) {
            if (!repeat) {
                repeat = GameScreen.isHeld(key);
            }
            idleTime = 0;
            // A seatingTimer above 1000, including the Integer.MAX_VALUE that triggerEvent(13) sets,
            // counts every key as a repeat and drops any command not aimed at seatingTable.
            if (seatingTimer > 1000) {
                repeat = true;
                if (GameScreen.toTable(command) != seatingTable) {
                    command = -1;
                }
            }
        }
        // A fresh key press cancels a pending hold. seatingTimer and seatingTable are cleared together,
        // as they are when the hold expires in updateAll.
        if (!repeat && pressed != 0 && seatingTimer > 0) {
            seatingTimer = 0;
            entities[seatingTable].reset();
            seatingTable = -1;
        }
        if (tipTimer > 0) {
            command = -1;
        }
        // During tutorialPhase stage 1, right after action 1 with no lines counted, only one key gets
        // through: 65536 ('4') when activeSide is 0, or 32768 ('5') when it is 1. Every other
        // command is dropped.
        if (tutorialPhase == 1 && lastAction == 1 && lineCount == 0 && (activeSide == 0 && key != 65536 || activeSide == 1 && key != 32768)) {
            command = -1;
        }
        // While a message is pending, key 131072 is blocked if findHand(3) finds an entry.
        if (tipTimer != 0 && key == 131072 && GameScreen.findHand(3) != -1) {
            command = -1;
        }
        if (command != -1) {
            int table;
            if ((table = GameScreen.toTable(command)) != -1) {
                // Table commands act only on tables in use. With the menu open or a hold active,
                // they go to seating instead of the command queue.
                if (entities[table].position != -1) {
                    if (menuOpen || seatingTimer > 0) {
                        GameScreen.seatSelectedGroup(table, repeat);
                    } else {
                        if (tutorialPhase == 1 && lineCount == 1) {
                            if (lastAction == 7 && command == handPositions[0]) {
                                table = -1;
                            } else if (lastAction == 10 && entities[table].stage != Entity.PAY) {
                                table = -1;
                            }
                        }
                        if (table != -1) {
                            GameScreen.queueCommand(command);
                        }
                    }
                }
            } else if (!menuOpen) {
                GameScreen.queueCommand(command);
            }
        }
        if (repeat) {
            heldTime = 0;
            // Forgetting key 131072 after a repeat means a third quick press counts as a single
            // press again.
            if (lastHeldKey == 131072) {
                lastHeldKey = -1;
            }
        } else if (key != -1) {
            if (lastHeldKey != key || heldTime > 1000) {
                heldTime = 0;
            }
            lastHeldKey = key;
        } else if (pressed != 0) {
            heldTime = 0;
            lastHeldKey = -1;
        }
        // playPhase 3 stops the world update.
        if (playPhase != 3) {
            GameScreen.updateAll(delta);
        }
    }

    private static void updateAll(int delta) {
        int i; // first the finished flag below, then the loop index
        if (arcadeMode) {
            if (barCount == 0) {
                GameScreen.restartLevel();
                return;
            }
        } else if (playPhase == 5) {
            i = 0;
            int empty = 0;
            // i flags that everything is finished and empty that the queue is empty. A table with
            // a seated group clears both flags, and a table that is not IDLE clears only i.
            if (handItems[0] == 0 && handItems[1] == 0 && activeList.size() == 0) {
                i = empty = 1;
            }
            if (activeList.size() == 0) {
                empty = 1;
            }
            if (i != 0 || empty != 0) {
                for (int table = 0; table < 6; ++table) {
                    if (entities[table].seatedGroup != null) {
                        i = empty = 0;
                        break;
                    }
                    if (entities[table].stage == Entity.IDLE) continue;
                    i = 0;
                }
            }
            if (empty != 0) {
                idleTime += delta;
            }
            // A finished board restarts as soon as no message is showing. An empty list restarts
            // only after 10000 of idle time, which updateGame resets on every key press.
            if (i != 0 && tipTimer == 0 || empty != 0 && idleTime >= 10000 && tipTimer == 0) {
                GameScreen.restartLevel();
                return;
            }
        }
        if (tipTimer > 0) {
            tipTimer -= delta;
            // When a message timer runs out, the tutorial moves on. Stage 0 queues the first two
            // groups and moves to stage 1. Stage 1 either raises event 2 or moves to stage
            // 2. Later stages simply go idle.
            if (tipTimer <= 0) {
                if (tutorialPhase == 0) {
                    tutorialPhase = 1;
                    for (i = 0; i < 2; ++i) {
                        memberColors[i] = 1 + i;
                        GameScreen.setupGroup(i, 0, i + 1, i + 1, memberColors);
                        groupPool[i].setState(Bubble.STATE_WAITING);
                        activeList.addElement(groupPool[i]);
                    }
                    selectedIndex = 0;
                    GameScreen.triggerEvent(0);
                    tipTimer = -1;
                } else if (tutorialPhase == 1) {
                    if (lineCount == 1) {
                        GameScreen.triggerEvent(2);
                        tipTimer = -1;
                    } else {
                        tutorialPhase = 2;
                        GameScreen.triggerEvent(0);
                    }
                } else {
                    tipTimer = 0;
                }
            }
        }
        GameScreen.advancePath(delta);
        if (!queued) {
            for (i = 0; i < anchorPoints.length; ++i) {
                GameScreen.updateSlot(delta, i);
            }
        } else {
            // While queued, the slots are frozen and only the opposite side's table moves on.
            entities[activeSide ^ 1].tableActor.update(delta);
            if (entities[activeSide ^ 1].seatedGroup != null) {
                entities[activeSide ^ 1].advance(delta);
            }
        }
        hasMoving = false;
        for (i = 0; i < 6; ++i) {
            if (dishTimers[i] > 0) {
                // A delay timer that a frame overshoots fires even while queued. Only the partial
                // countdown is frozen by queued.
                if (delta >= dishTimers[i]) {
                    dishTimers[i] = 0;
                    readyDishes.addElement(new Integer(entities[i].position));
                } else {
                    hasMoving = true;
                    if (!queued) {
                        dishTimers[i] -= delta;
                    }
                }
            }
            entities[i].tick();
        }
        if (hasMoving) {
            hudLayer.update(delta);
        }
        if (holdActive) {
            holdSprite.update(delta);
            if (GameScreen.canStopAtBonus(holdSprite)) {
                holdActive = false;
            }
        }
        for (i = 0; i < slotTimers.length; ++i) {
            if (slotTimers[i] > 0) {
                if (delta >= slotTimers[i]) {
                    // An expired slot timer is marked -1, which keeps it apart from 0, meaning not
                    // running.
                    slotTimers[i] = -1;
                } else {
                    slotTimers[i] -= delta;
                }
            }
        }
        if (arcadeMode) {
            if (bonusCounter <= 0) {
                bonusCounter = levelData[patternIndex][currentLevel][1];
                GameScreen.spawnGroup();
            } else {
                bonusCounter -= delta;
            }
        } else if (nextGroup < groupCount) {
            // With familyTutorial set, only the first spawn is timed here.
            if (familyTutorial && nextGroup == 0 || !familyTutorial) {
                arrivalDelays[nextGroup] -= delta;
                if (arrivalDelays[nextGroup] <= 0) {
                    GameScreen.spawnGroup();
                }
            }
        } else if (tipTimer == 0 && activeList.size() <= 5) {
            GameScreen.setPhase(5);
        }
        if (seatingTimer > 0) {
            if (delta >= seatingTimer) {
                seatingTimer = 0;
                entities[seatingTable].reset();
                seatingTable = -1;
            } else {
                seatingTimer -= delta;
            }
        }
        int step = delta;
        // A zero-length frame still moves group timers by 1, so a timer sitting at 0 is never
        // left stuck.
        if (delta == 0) {
            step = 1;
        }
        // Only the first five groups are updated, matching the cap of 4 that updateGame puts on
        // selectedIndex.
        for (i = 0; i < activeList.size() && i < 5; ++i) {
            Bubble group;
            if ((group = (Bubble)activeList.elementAt(i)).patienceTimer != 0) {
                group.patienceTimer -= step;
                // Landing exactly on 0 is turned into -1, so both an exact hit and an overshoot
                // fire the restart below.
                if (group.patienceTimer == 0) {
                    group.patienceTimer = -1;
                }
            }
            if (group.patienceTimer < 0) {
                group.reducePatience(1);
                group.patienceTimer = group.getAttribute(8);
                group.sendAction(13, 0, false, 0, 0);
            }
            if (group.patience <= 0) {
                GameScreen.loseQueuedGroup(i);
                --i;
                continue;
            }
            group.advance(delta);
        }
    }

    private static void updateSlot(int elapsed, int anchor) {
        switch (GameScreen.toGroup(anchor)) {
            case 0: {
                return;
            }
            case 1: {
                if (cursorIndices[anchor - 1] == 0) {
                    // An empty group-1 anchor (cursorIndices 0) takes the oldest ready dish,
                    // unless it is the currentNode.
                    if (currentNode == anchor || readyDishes.size() <= 0) break;
                    // The queued value is passed to toTable as an anchor id, so it must lie in
                    // 8..13. Otherwise the entities index below is -1.
                    cursorIndices[anchor - 1] = (Integer)readyDishes.firstElement();
                    int queuedAnchor = cursorIndices[anchor - 1];
                    readyDishes.removeElementAt(0);
                    effectLayers[anchor - 1].setAnimation(14, 0, false, 0, 16);
                    if (entities[GameScreen.toTable(queuedAnchor)].seatedGroup.tutorialStage != 0) {
                        GameScreen.triggerEvent(6);
                    }
                    if (!familyTutorial) break;
                    showNextHint(false);
                    return;
                }
                effectLayers[anchor - 1].update(elapsed);
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                energyCooldown = clampSubtract(energyCooldown, elapsed);
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                int slot;
                if ((slot = GameScreen.toTable(anchor)) == -1) break;
                if (entities[slot].position == -1) break;
                entities[slot].advance(elapsed);
                return;
            }
            // This is a charge cycle driven by the triple of tileTable at cursorMaxX. chargeLevel
            // counts down, then chargeActiveTime holds the active time from [0] while groups are
            // notified with [2], and then chargeLevel is reloaded from [1]. For example,
            // cursorMaxX 1 gives 7000 active, notify 2, then 8000 to recharge.
            case 14: {
                if (canAttack && chargeActiveTime == 0) {
                    chargeLevel -= elapsed;
                    if (chargeLevel <= 0) {
                        chargeLevel = 0;
                        chargeActiveTime = tileTable[cursorMaxX * 3 + 0];
                        GameScreen.restoreQueuePatience(tileTable[cursorMaxX * 3 + 2]);
                    }
                }
                if (chargeActiveTime == 0) break;
                chargeActiveTime -= elapsed;
                if (chargeActiveTime > 0) break;
                chargeActiveTime = 0;
                chargeLevel = tileTable[cursorMaxX * 3 + 1];
            }
        }
    }

    private static void setPhase(int phase) {
        playPhase = phase;
    }

    static {
        GameScreen.dialogState = -3;
        GameScreen.dragStartY = -1;
        GameScreen.soundOn = true;
        GameScreen.drawOverlay = false;
        // There are four pairs in levelCosts, so the cap is 8 / 2 - 1 = 3.
        maxUpgradeX = GameScreen.levelCosts.length / 2 - 1;
        maxIncomeIndex = GameScreen.incomeRates.length - 1;
        maxPosAA = GameScreen.dropDelays.length - 1;
        // There are six triples, so the cap is 18 / 3 - 2 = 4, and applyOffer never raises
        // cursorMaxX to the last triple.
        maxUpgradeY = GameScreen.tileTable.length / 3 - 2;
        GameScreen.familyTutorial = false;
        GameScreen.arcadeMode = false;
    }
/**
 * Holds the shared game state as statics; instances, such as labelFont and messageFont, serve as
 * bitmap fonts.
 */
	private byte[] glyphFlags;
	public static String message;
	public static String subtitle;

	private static Vector pendingEvents = new Vector(3);	// STORES LAST KEY PRESSED
	public static boolean keyHeld;
	public static int pendingCommand = -1;
	private static GameScreen mainRenderer;
	private static GameScreen altRenderer;
	public static char[] textBuffer;
	private static char[][] wrappedLines;
	public static boolean firstRun = true;
	public static int effectIndex;
	public static short[][] comboId;
	public static boolean[] unlockedFlags;
	public static char[] hudMessage;
	public static int[] stageIds;
	public static int gameTime;
	public static int barHeight;
	public static int topMarkerOffset;
	public static int bottomMarkerOffset;
	public static int barLevel;
	public static int totalStages;
	public static boolean arcadeMode = false;
	public static int scoreValue;
	public static int[] comboActive;
	public static int mojoCombo;

	// BACKGROUND
	private static Sprite menuIcon;
	private static Sprite groundSprite;
	private static Sprite skySprite;
	private static Sprite foregroundSprite;

	private static Sprite digitSprites[];
	private static GameEvent heartLayer;

	// HUD
	private static Sprite phaseIcon;
	private static Sprite rightMarker;
	private static Sprite buttonSprite;
	private static Sprite leftIcon;
	private static Sprite rightIcon;
	private static Sprite lifeBar;
	private static Sprite ammoIcon;
	public static Sprite messageBox;
	private static Sprite coinIcon;
	public static Sprite blockSprites[];
	private static int coinSpacing;
	public static Sprite actionPanels[];
	private static int iconHalfHeight;

	public static GameScreen labelFont;
	public static String[] help;
	private static Hashtable playerCache;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// DEBUG TRICKS
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static Font debugFont;
	private static String[] debugLines;
	private static int debugLineIndex;

	public static GameCanvas canvas;
	public static int pendingState;
	public static boolean gamePaused;
	public static GameScreen messageFont;
	public static long lastTickTime;
	public static Thread taskThread;

	// BACKBUFFER STUFF
	public static boolean bufferRequested;
	public static boolean bufferEnabled;
	public static int canvasVariance;

	// COMMANDS
	private static Command plusCommand;			// "+"
	private static Command minusCommand;		// "-"

	public static int plusPriority;
	public static int minusPriority;

	public static String[] fallbackLabels;


	// LOADS THE HUD, FONT AND EFFECT SPRITES AND THE LABEL TEXTS
	private static void loadHudSprites() 
	{
		sleepMillis(100L);
		phaseIcon = loadSprite( 571998562 );
		leftMarker = loadSprite( 571868015 );
		rightMarker = loadSprite( 571868016 );
		buttonSprite = loadSprite( 571868018 );
		leftIcon = loadSprite( 571868019 );
		rightIcon = loadSprite( 571868020 );
		// Centre x of the right hand control column, kept 2 px off the screen edge; a 20 px button
		// gives screenWidth - 12.
		controlColumnX = screenWidth - 2 - (buttonSprite.width >> 1);
		sleepMillis(100L);

		// ACTION PANEL
		actionPanels = new Sprite[12];
		int maxPanelWidth = 0;
		for( int i = 0; i < actionPanels.length; i++ )
		{
			actionPanels[i] = loadSprite( 571801926 + i);
			maxPanelWidth = Math.max( maxPanelWidth, actionPanels[ i ].width );
		}
		// Room for eight of the widest panel glyphs, e.g. 7 px wide gives 56 px.
		columnWidth = maxPanelWidth << 3;
		scoreBarHeight = actionPanels[0].height;
			numberFont = loadSprite( 571998566 );
			iconHalfHeight = numberFont.height >> 1;
			iconHalfWidth = numberFont.width >> 1;
		coinIcon = loadSprite( 571868026 );
		// The arcade frame is five coin widths wide.
		coinSpacing = coinIcon.width * 5;
		scoreBarHeight = Math.max( coinIcon.height, scoreBarHeight );
		
		
		blockSprites = loadSprites( 572195190, stageSizes.length - 1 );
		messageBox = loadSprite( 572195189 );
		scoreBarHeight += 4;
		
		scoreBarHeight += 0 ;
		
		// LIFE BAR		
		lifeBar = loadSprite( 571868021 );
		ammoIcon = loadSprite( 571868022 );
		scoreBarHeight = lifeBar.height;
		
		// EFFECT SHEETS
		Bubble.panelSprite = loadSprite( 571868023 );
		Bubble.leftBarSprite = loadSprite( 571868024 );
		Bubble.rightBarSprite = loadSprite( 571868025 );
		Bubble.seatedCapSprite = loadSprite( 571868032 );

		Bubble.itemSprites = loadSprites( 571868027, 5 );
		
		// NUMERIC FONT
		digitSprites = loadSprites( 571998558, 4 );

		Entity.patienceSprites = loadSprites( 571998552, 5 );
		Entity.orderSprite = loadSprite( 571998557 );
		Entity.billSprite = loadSprite( 571998567 );
		labelFont = new GameScreen( 572261258, 589038473 );

		Entity.progressSprites = loadSprites( 571998563, 3 );
		Entity.iconCellWidth = Entity.progressSprites[0].width + 2;
		Entity.iconCellHeight = Entity.progressSprites[0].height + 2;
		sleepMillis(100L);

		// Key labels are formatted with formatArgs; help texts are not.
		keyLabels = loadStrings( 570360188, 28, formatArgs );
		helpLines = loadStrings( 570360216, 8, null );
	}

	public static void initGameLayers() 
	{
		sleepMillis(100L);
		loadSheet( 2, 0 );
		loadProgress += 10;
		
		playerLayer = new GameEvent();
		enemyLayer = new GameEvent();
		bulletLayer = new GameEvent();
		itemLayer = new GameEvent();
		gaugeLayer = new GameEvent();
		cursorSprite = new GameEvent();
		heartLayer = new GameEvent();

		// EFFECT LAYERS
		effectLayers = new GameEvent[ 4 ];
			
		playerLayer.load( 2, 0 );
		enemyLayer.load( 2, 0 );
		bulletLayer.load( 2, 0 );
		itemLayer.load( 2, 0 );
		gaugeLayer.load( 2, 0 );
		cursorSprite.load( 2, 0 );
		heartLayer.load( 2, 0 );
		playerLayer.setAnimation( 9, 0, false, 0, 16 );
		enemyLayer.setAnimation( 1, 0, false, 0, 16 );
		bulletLayer.setAnimation( 3, 0, false, 0, 0 );
		itemLayer.setAnimation( 4, 0, false, 0, 16 );
		gaugeLayer.setAnimation( 10, 0, false, 0, 16 );
		heartLayer.setAnimation( 11, 0, false, 0, 16 );
		
		// SET UP THE ENERGY CURSORS
		holdSprite = new GameEvent();
		holdSprite.load( 2, 0 );

		for ( int i = 0; i < effectLayers.length; i++ )
		{
			effectLayers[ i ] = new GameEvent();
			effectLayers[ i ].load( 2, 0 );
		}
			
		gaugeLayer.updateBounds(); 
		
		// The badges drawn above a table: helper, a free table that fits, loud group, dirty table
		Entity.helperBadge = new GameEvent();
		Entity.helperBadge.load( 2, 0 );
		Entity.helperBadge.setAnimation( 11, 0, false, 0, 0 );

		Entity.fitBadge = new GameEvent();
		Entity.fitBadge.load( 2, 0 );
		Entity.fitBadge.setAnimation( 23, 0, false, 0, 0 );

		Entity.loudBadge = new GameEvent();
		Entity.loudBadge.load( 2, 0 );
		Entity.loudBadge.setAnimation( 16, 0, false, 0, 0 );

		Entity.dirtyBadge = new GameEvent();
		Entity.dirtyBadge.load( 2, 0 );
		Entity.dirtyBadge.setAnimation( 8, 0, false, 0, 0 );

		for( int i = 0; i < Bubble.typeBanks.length; i++ )
		{
			sleepMillis(100L);
			// Integer division may leave the total short of 50, e.g. three groups add 16 each; the
			// bar is set to 100 once loading ends.
			loadProgress += 50 / Bubble.typeBanks.length;
			int group = Bubble.typeBanks[ i ];
			for( int j = 0; j < 5; j++ )
				loadSheet( group, j );
		}
		hudPanel = loadSprite( 571736383 );
		menuIcon = loadSprite( 571670836 );
		hudLayer = new GameEvent();
		loadProgress = 100;
		loadSheet( 1, 0 );
		
		// THE COSTUMES SHARE THE HEADER OF THE FIRST ONE
		Entity.chairSprites = new Sprite[ 6 ];
		Entity.chairSprites[0] = loadSprite( 571933010 );
		byte[] tableData = getResource( 571933010 );
		for( int i = 0; i < 5; i++ )
		{
			byte[] animData = getResource( 605487443 + i );
			Entity.chairSprites[ 1+i ] = loadSpriteWithHeader( tableData, animData );
		}
	}

	/**
	 * IN: INDEX OF THE STAGE
	 */
	private static void setupStage( int idx ) 
	{
		// SET UP STAGE ATTRIBUTES
		skySprite = loadSprite( 571670842 + idx );
		foregroundSprite = loadSprite( 571736385 + idx );
		groundSprite = loadSprite( 571670837 + idx );
		baseY = groundSprite.height;
		cursorSprite.setAnimation( 18 + idx, 0, false, 0, 16 );

		// SET LAYER ANIMATION OF THE TRAILING ROBOT
		int anim = 11;
		// levelIndex 3 uses animation 12, levelIndex 4 uses 13, every other level uses 11.
		if( 5 - levelIndex == 2 )
			anim = 12;
		else if( 5 - levelIndex == 1 )
			anim = 13;
		heartLayer.setAnimation( anim, 0, false, 0, 16 );
		
		Entity.helperBadge.setAnimation( anim, 0, false, 0, 0 );
		
		// SHOW CORRESPONDING HUD LEVEL		
		loadSheet( 3, 0 + idx );		
		hudLayer.load( 3, 0 + idx );
		hudLayer.setAnimation( 0, 0, true, 0, 0 );
		hudLayer.x = (screenWidth >> 1) + 0;
		// Puts the layer at the top of the HUD panel, which is painted with its bottom at baseY.
		hudLayer.y = baseY - hudPanel.height;
	}

	////////////////////////////////////////////////
	// PAINTING
	////////////////////////////////////////////////
	private static void paintGame( Graphics graphics ) 
	{
		paintBackground( graphics );
		// A value of 0 means no block; value n paints blockSprites[n - 1].
		if( activeEffect > 0 )
			blockSprites[ activeEffect - 1 ].draw( graphics, ( screenWidth - hudPanel.width ) >> 2, anchorPoints[0][1], Graphics.HCENTER | Graphics.BOTTOM );

		// SCREEN HUD
		paintHud ( graphics );
		
		if(hasMoving)
			hudLayer.paint( graphics );

		playerLayer.paint(graphics);
		if (canSkip)
			drawNumber( graphics, actionPanels, 1, playerLayer.x, baseY - iconHalfHeight + 0 , Graphics.HCENTER | Graphics.TOP, true);

		enemyLayer.paint( graphics );
		
		if (canInteract)
			drawNumber( graphics, actionPanels, 3, enemyLayer.x + actionPanels[0].height, baseY - iconHalfHeight + 0 , Graphics.HCENTER | Graphics.TOP, true);
		
		// PAINT HEALTH OF THE TRAILING ROBOT
		if ( extraTimer > 0 )
		{
			heartLayer.paint( graphics );
			if ( tickCount > 0 )
			{
				// Hints in state 2 are taken off the bonus timer; the number is drawn only while
				// something is left.
				int spent = 0;
				if ( handItems[ 0 ] == 2 ) spent++;
				if ( handItems[ 1 ] == 2 ) spent++;
				if ( tickCount - spent > 0 )
					drawNumber( graphics, actionPanels, 2, heartLayer.x, baseY - iconHalfHeight + 0 , Graphics.HCENTER | Graphics.TOP, true );
			}
		}

		// DRAW ENERGY FIELD	
		if (attackPoints > 0)
		{
			cursorSprite.paint( graphics );
			if ( energyCooldown ==0 )
					drawNumber( graphics, actionPanels, 33, cursorSprite.x + 0, baseY - iconHalfHeight, Graphics.TOP | Graphics.LEFT, true );
		}
		
		for ( int i = 0; i < cursorIndices.length; i++ )
			if ( cursorIndices[i] != 0 )
			{
				// effectIndex holds the slot of the effect layer being painted while its paint
				// runs.
				effectIndex = i;
				effectLayers[i].paint( graphics );
			}		
		
		// THE CANVAS IS PAINTED BETWEEN THE ENTITY ROWS DEPENDING ON ITS DEPTH
		if( playerY <= anchorPoints[0][1] || playerY <= anchorPoints[8][1] )
			drawPlayer( graphics );
		for ( int i = 0; i < 3; i++ )
			if ( entities[ i ].position != -1 )
			{
				currentEffect = i;
				entities[ i ].paint( graphics );
			}
		if( playerY > anchorPoints[0][1] && playerY > anchorPoints[8][1] && playerY <= anchorPoints[11][1])
			drawPlayer( graphics );
		for ( int i = 3; i < 6; i++ )
			if ( entities[ i ].position != -1 )
			{
				currentEffect = i;
				entities[ i ].paint( graphics );
			}
		
		if( playerY > anchorPoints[11][1] )
			drawPlayer( graphics );

		// PUNCH ATTACK
		if( cursorMaxX > 0 )
		{
			bulletLayer.paint( graphics );
			if( chargeLevel > 0 )
			{
				int spriteIdx = 0;
				// The second value of each tileTable row is the full charge. A full charge is
				// mapped to sprite 3 because chargeLevel * 4 / full would give 4; below full, 2000
				// of 8000 gives sprite 1 and 7999 of 8000 gives sprite 3.
				if( chargeLevel == tileTable[ cursorMaxX * 3 + 1 ] )
					spriteIdx = 3;
				else
					spriteIdx = chargeLevel * 4 / tileTable[ cursorMaxX * 3 + 1 ];	
				digitSprites[ spriteIdx ].draw( graphics, bulletLayer.x, bulletLayer.y, Graphics.HCENTER | Graphics.BOTTOM );
			}
		}
		
		// COMBO BAR
		if( comboPending >= 0 )
		{
			gaugeLayer.paint( graphics );
		}

		if( bonusPending >= 0 )
		{
			itemLayer.paint( graphics );
		}
		
		// At most five queued effects are shown, one per queueSlots row.
		for ( int i = 0; i < activeList.size() &&  i < 5; i++ )
		{
			((Bubble)activeList.elementAt( i )).drawCounter( graphics, queueSlots[i][0], queueSlots[i][1], selectedIndex == i );
		}
		
		// COUNT DOWN STRINGS
		for (int i = 0; i < slotTimers.length; i++ )
		{
			if ( slotTimers[i] != -1 )
			{
				// Timers run down from 1000 to 0 and -1 marks a free slot; the label rises up to
				// 20 px as the timer drops, e.g. a timer of 750 lifts it 5 px.
				int yOffset = (1000 - slotTimers[i]) * 20 / 1000;
				// Slots 0 to 5 follow the entity of the same index and may have a second line;
				// higher slots sit on queue slot i - 6 and show only one line.
				if ( i < 6 )							
				{
					labelFont.drawChars( graphics,  labelLines[i][0], anchorPoints[ entities[i].position ][0], anchorPoints[ entities[i].position ][1] - yOffset, Graphics.TOP | Graphics.HCENTER );
					if ( labelLines[i][1] != null )  labelFont.drawChars( graphics, labelLines[i][1], anchorPoints[ entities[i].position ][0], anchorPoints[ entities[i].position ][1] - yOffset + labelFont.lineHeight, Graphics.TOP | Graphics.HCENTER );
				}
				else								labelFont.drawChars( graphics,  labelLines[i][0], queueSlots[ i - 6 ][0], queueSlots[ i - 6 ][1] - yOffset, Graphics.TOP | Graphics.HCENTER);
			}
		}
		
		// MOJO MODE MESSAGE
		if( arcadeMode  &&  actionsLeft > 0)
		{
			messageBox.draw( graphics, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM );
			// The + binds tighter than >>, so the offset is (box height + line height) / 2; a 40
			// px box and a 12 px line put the text top 26 px above the screen bottom, centring the
			// line in the box.
			mainFont.drawChars( graphics, selectTitle, screenWidth >> 1, screenHeight - (messageBox.height + mainFont.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER );
		}
		
		// HIDDEN PHASE INDICATOR
		if ( playPhase == 5 )	phaseIcon.draw( graphics, 1, 1 );
	}
		
	
	private static void paintBackground( Graphics graphics ) 
	{
		// SKYGROUND
		paintBackgroundTile( graphics, 0,   baseY, screenWidth, screenHeight - baseY );

		int xPos = (screenWidth - hudPanel.width) >> 1;
		int repeatFlags = 0;
		drawRepeatedSprite( graphics, groundSprite, screenWidth, 0, 0, false, repeatFlags );
		// The transform is set back to TRANS_NONE so later paints of this shared sprite are not
		// mirrored.
		if ( levelIndex == 0 ) {		menuIcon.draw( graphics, 0, 0 );
			menuIcon.transform = Sprite.TRANS_MIRROR;			menuIcon.draw( graphics, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
			menuIcon.transform = Sprite.TRANS_NONE;			
		}
		drawRepeatedSprite( graphics, foregroundSprite, hudPanel.width, xPos, baseY, false, repeatFlags );
		hudPanel.draw( graphics, screenWidth >> 1, baseY, Graphics.HCENTER | Graphics.BOTTOM);

	}

	private static void paintHud( Graphics graphics ) 
	{
		int xPos = controlColumnX - (leftMarker.width >> 1);		
		lifeBar.transform = Sprite.TRANS_MIRROR;
		lifeBar.draw( graphics, xPos - 1 , 0 , Graphics.RIGHT | Graphics.TOP );	  
		xPos = xPos - lifeBar.width ;
		// The score field is columnWidth px wide, ending at xPos, with the number right-aligned at
		// xPos.
		drawRepeatedSprite(graphics, ammoIcon, columnWidth, xPos - columnWidth, 0, false, 0);
		drawNumber( graphics, actionPanels, score, xPos , lifeBar.height >> 1 , Graphics.VCENTER | Graphics.RIGHT, false );		
		xPos -= columnWidth;
		lifeBar.transform = Sprite.TRANS_NONE;
		lifeBar.draw( graphics, xPos , 0 , Graphics.RIGHT | Graphics.TOP );
		
		// VERTICAL BAR
		int controlX = controlColumnX - (buttonSprite.width >> 1);
		// The bar fills from the bottom: the filled part is gridHeight px tall and ends at
		// buttonSprite.height + cellUnit, and the empty part fills the rest above it. With
		// cellUnit 60, gridHeight 20 and a 10 px cap, the filled part spans y 50 to 70.
		int controlY = buttonSprite.height + cellUnit - gridHeight + 0;
		drawRepeatedSprite( graphics, rightIcon, gridHeight, controlX, controlY, true, 0 );
		controlY = buttonSprite.height + 0;
		drawRepeatedSprite(graphics, leftIcon, cellUnit - gridHeight, controlX, controlY, true, 0);
		// Bottom cap position; both markers are placed by their offsets up from here.
		controlY = buttonSprite.height + cellUnit + 0;
		buttonSprite.draw(graphics, controlColumnX, 0, Graphics.TOP | Graphics.HCENTER);
		// Sprites are shared, so a changed transform is set back to TRANS_NONE after painting.
		buttonSprite.transform = 1;
		buttonSprite.draw(graphics, controlColumnX, controlY, Graphics.TOP | Graphics.HCENTER);
		buttonSprite.transform = Sprite.TRANS_NONE;
		leftMarker.draw(graphics, controlColumnX, controlY - cellHeight, Graphics.HCENTER | Graphics.VCENTER);
		rightMarker.draw(graphics, controlColumnX, controlY - goalHeight, Graphics.HCENTER | Graphics.VCENTER);

		if( holdActive )
				holdSprite.paint( graphics );

		if (arcadeMode)
		{
			lifeBar.transform = Sprite.TRANS_NONE;
			lifeBar.draw( graphics, 0, 0 );	  
			xPos = lifeBar.width + 0;
			int startY = ammoIcon.height >> 1;
			drawRepeatedSprite( graphics, ammoIcon, coinSpacing, xPos, 0, false, 0 );
			lifeBar.transform = Sprite.TRANS_MIRROR;
			lifeBar.draw( graphics, xPos + coinSpacing, 0 );
			for ( int i = 0; i < barCount; i++ )
			{
				coinIcon.draw( graphics, xPos, startY, Graphics.VCENTER | Graphics.LEFT );
				xPos += coinIcon.width;
			}
		}	
	}

	private static void paintBackgroundTile( Graphics graphics, int x, int y, int w, int h )
	{
		fillSpriteGrid( graphics, skySprite, x, y, w, h );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SOUND MANAGER
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void cachePlayer( int fileOffset ) 
	{
		// An offset of 0 means no sound.
		if( fileOffset == 0 ) 
			return;
		if( playerCache == null ) 
			playerCache = new Hashtable();
		Integer key = new Integer( fileOffset );
		// Each sound is created once and kept until releasePlayer.
		if( playerCache.get( key ) == null ) 
		{
			Player player = createPlayer( fileOffset );
			if( player != null )
				playerCache.put( key,  player );
			releaseEntry( fileOffset );
		}
	}

	private static Player createPlayer( int fileOffset )
	{
		Player player = null;
		int type;
		String contentType;
		// Any resource type other than these two is handed over as WAV.
		if (( type = typeMask( fileOffset )) == 184549376)
			contentType = "audio/midi";
		else if (type == 167772160)
			contentType = "audio/mpeg";
		else
			contentType = "audio/x-wav";
		// Any failure leaves the player null, and the caller gets null back.
		try 
		{
			InputStream is = streamResource( fileOffset );
			player = Manager.createPlayer( is, contentType );
		} 
		catch( Exception e ) 
		{
		}
		return player;
	}

	private static void playSoundEffect( int fileOffset, int loopCount ) 
	{
		if( !soundOn || fileOffset == 0 )
			return;
		playLooped( fileOffset, loopCount );
	}

	private static void playLooped( int fileOffset, int loopCount ) 
	{
		if( !soundOn || fileOffset == 0 )
			return;
		// Only one sound plays at a time; starting one stops and deallocates the current one.
		stopMusic();
		Player player = null;
		if( playerCache != null ) 
		{
			Integer key = new Integer( fileOffset );
			player = ( Player )playerCache.get( key );
		}
		if( player == null ) 
		{
			player = createPlayer( fileOffset );
		}
		currentPlayer = player;
		try 
		{
			// A count of 1 keeps the default single play. MMAPI rejects a loop count of 0 and
			// takes -1 as endless, hence the mapping.
			if( loopCount != 1 ) 
			{
				// 0 MEANS LOOP FOREVER
				if( loopCount == 0 )
					loopCount = -1;
				player.setLoopCount( loopCount );
			}
			player.start();
		} 
		catch( Exception e ) 
		{
		}
	}

	public static void stopMusic() 
	{
		if( currentPlayer != null ) 
		{
			try 
			{
				currentPlayer.stop();
				currentPlayer.deallocate();
				// A player made for one play, not kept in the cache, is closed.
				if( playerCache == null || !playerCache.contains( currentPlayer ) )
					currentPlayer.close();
			} 
			catch( Exception e ) 
			{
			}
			// Cleared even when stopping fails, so no dead player is stopped again.
			currentPlayer = null;
		}
	}

	private static void releasePlayer( int fileOffset ) 
	{
		if( fileOffset == 0 || playerCache == null ) 
		{
			return;
		}
		Integer key = new Integer( fileOffset );
		// Removed as well as closed, because a closed player cannot be started again.
		Player player = ( Player )playerCache.remove( key );
		if( player != null ) 
			player.close();
	}

	private static void setSoundEnabled( boolean enabled )
	{
		soundOn = enabled;
	}

	private static String getExtraInfo()
	{
		return "";
	}

	private static String getLanguageCode()
	{
		return deviceName;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// DEBUG TRICKS
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void debugPrint( String text, boolean repaintNow )
	{
		if ( text == null ) text = "(null)";
			System.out.println("DEBUG> " + text);
			
			// Made once, with as many lines as fit the screen height at the first call, each line
			// font height plus 2 px.
			if ( debugLines == null )  debugLines = new String[ screenHeight / (debugFont.getHeight() + 2) ];
			// WRAP THE TEXT INTO THE RING OF DEBUG LINES
			while ( text.length() > 0 )
			{
				int chars = 0;
				// Takes the longest prefix that stays under the screen width less a 2 px margin on
				// each side.
				while ( chars < text.length() && debugFont.stringWidth( text.substring(0, chars+1) ) < screenWidth - 4)
					chars++;
				  debugLines[ debugLineIndex ] = text.substring( 0, chars );
				// A ring buffer: once full, the oldest line is overwritten.
				debugLineIndex = ( debugLineIndex + 1) % debugLines.length;
				text = text.substring( chars );
			}
			// When repaintNow is true, a repaint is asked for so the new lines show.
			if ( repaintNow ) requestRepaint();
	}

	public static GameCanvas createGameCanvas() 
	{
		loadAppProperties();
		initCommands();

		canvas = new GameCanvas();
		gameMode = -2;

		gamePaused = true;

		// Must be set before setScreenSize, which creates the back buffer only when buffering is
		// on.
		bufferEnabled = doubleBuffer;
		// canvasVariance is added to the height the canvas reports.
		setScreenSize( canvas.getWidth(), canvas.getHeight() + canvasVariance );
		
		introEvent( -2000000004, 0, null );
		handleMenuEvent( -2000000004, 0, null );
		menuEvent( -2000000004, 0, null );
		sequenceEvent( -2000000004, 0, null );
		allocateScores();
		
		// Save data is read after scores are allocated and before the first state is entered.
		readSaveData();
		
		handleState(0);

		return canvas;
	}

	private static void setScreenSize( int width, int height )
	{
		// A new back buffer is made only when the size really changes.
		if ( bufferEnabled && (height != screenHeight || width != screenWidth) )
				backBuffer = Image.createImage( width, height );

		screenWidth = width;
		screenHeight = height;
	}

	private static void startGameLoop()
	{
		lastTickTime = System.currentTimeMillis();
		gameThread = new Thread( canvas );
		gameThread.start();
	}

	private static void initCommands()
	{
		// In MIDP, a lower priority value marks the more important command, so altLabels swaps
		// which of "+" and "-" comes first.
		if ( GameCanvas.altLabels )
		{
			plusPriority = 2;
			minusPriority = 1;
		}
		else
		{
			plusPriority = 1;
			minusPriority = 2;
		}
		plusCommand = new Command("+",	Command.SCREEN,	plusPriority);
		minusCommand = new Command("-",	Command.SCREEN,	minusPriority);
	}

	private Sprite sprite;

	private byte[] byteTableA;

	private byte[] byteTableD;

	private byte[] byteTableE;

	public static String[] labels;

	public static int delayMs;

	public static boolean debugEnabled;

	private static int[] counters = new int[2];

	public static boolean soundOn = true;

	public static final int[] defaultInts = { 2, -2000000000 };

	private static Object[] activeObjects;

	public static int cellWidth;

	public static String carrierDeviceId;

	public static String carrierId;

	public static String mrcServer;

	public static GameCanvas canvas2;

	public static int idleThreshold;

	public static int connectState;
	// Worker threads running the MIDlet's run body.
	public static int activeThreads;

	private static boolean repaintPending;

	private static String pushedScreen;

	private static boolean busy;

	public static int busyDrawn;

	public static int idleMode;

	public static Thread loopOwner;

	public static String demoUrl;

	public static String demoPlayExpiredText;

	public static int demoTimeLimit;

	public static String demoUpgrade;

	public static String demoDenyAccessText;

	public static String demoPurchaseUrl;

	public static String pendingAction;

	public static String titleName;

	public static String footerText2;

	public static String phoneText;

	public static String wapConfirm;

	public static boolean bigDisplay;

	public static boolean hideSound;

	public static boolean doubleBuffer;

	public static char[] leftSoftChars;

	public static Sprite leftButton;

	public static Sprite rightButton;

	public static Sprite deleteButton;

	// Sentinel for an empty soft-key label; compared by identity
	private static final char[] noSoftKeyLabel = "".toCharArray();

	public static char[] softCharsA;

	public static char[] softCharsB;

	public static char[] softCharsC;

	public static char[] softCharsD;

	public static char[] softCharsE;

	private static int[] resourceIds;

	public static char[] softCharsF;

	public static boolean ignoreNotify;

	public static int leftKeyCode;

	public static int rightKeyCode;

	public static int backKeyCode;

	public static int lastPress;

	public static int demoPlayLimit;

	public static int demoGameLimit;

	private static void loadAppProperties() {
		midletVersion = getAppProperty(midlet, "MIDlet-Version");
		if (midletVersion == null) {
			midletVersion = "0.0.0";
		}

		GameCanvas.setAltLabels(parseBoolean(getAppProperty(midlet, "Glu-Softkey-Reverse")));
		demoEnabled = parseBoolean(getAppProperty(midlet, "Glu-Demo-Enabled"));
		if (demoEnabled) {
			demoUrl = getAppProperty(midlet, "Glu-Demo-URL");
			demoPlayExpiredText = getAppProperty(midlet, "Glu-Demo-Play-Expired-Text");
			demoCompleteText = getAppProperty(midlet, "Glu-Demo-Time-Expired-URL-Text");
			demoCompleteText = formatMessage(demoCompleteText, new String[] { demoUrl });
			demoPurchaseText = getAppProperty(midlet, "Glu-Demo-Time-Expired-Prompt-Text");
			demoFailText = getAppProperty(midlet, "Glu-Demo-Upgrade-Prompt-Text");
			demoUpgradeUrlText = getAppProperty(midlet, "Glu-Demo-Upgrade-URL-Text");
			demoUpgradeUrlText = formatMessage(demoUpgradeUrlText, new String[] { demoUrl });
			demoActivationCountText = getAppProperty(midlet, "Glu-Demo-Info-Activation-Count-Text");
			demoTimeLimitText = getAppProperty(midlet, "Glu-Demo-Info-Time-Limit-Text");
			menuBuy = getAppProperty(midlet, "Glu-Demo-Upgrade");
			demoDenyAccessText = getAppProperty(midlet, "Glu-Demo-Deny-Access-Text");
			String timeLimitVal = getAppProperty(midlet, "Glu-Demo-Time-Limit");
			if (timeLimitVal != null) {
				demoFlags |= 2;
				demoTimeLimit = Integer.parseInt(timeLimitVal);
			}

			String playLimitVal = getAppProperty(midlet, "Glu-Demo-Play-Limit");
			if (playLimitVal != null) {
				demoFlags |= 4;
				demoPlayLimit = Integer.parseInt(playLimitVal);
			}

			String gameLimitVal = getAppProperty(midlet, "Glu-Demo-Game-Limit");
			if (gameLimitVal != null) {
				demoFlags |= 1;
				trialLevelLimit = gameLimitVal == null ? 5 : Integer.parseInt(gameLimitVal);
			}

			demoSubscribe = getAppProperty(midlet, "Glu-Demo-Activation-Purchase-Subscribe");
			demoUnlimited = getAppProperty(midlet, "Glu-Demo-Activation-Purchase-Unlimited");
			billingUrl = getAppProperty(midlet, "Glu-Demo-Activation-Purchase-URL");
			demoPhoneError = getAppProperty(midlet, "Glu-Demo-Upgrade-Phone-Number-Error");
			demoPhoneSucceed = getAppProperty(midlet, "Glu-Demo-Upgrade-Phone-Number-Succeed");
			demoPhoneFail = getAppProperty(midlet, "Glu-Demo-Upgrade-Phone-Number-Fail");
		}

		String variance = getAppProperty(midlet, "Glu-Canvas-Variance");
		canvasVariance = variance == null ? 0 : Integer.parseInt(variance);
		ignoreNotify = parseBoolean(getAppProperty(midlet, "Glu-Ignore-Notify"));
		purchaseMode = getAppProperty(midlet, "Glu-Wap-Type");
		titleName = getAppProperty(midlet, "Glu-Wap-Menu");
		moreGamesUrl = getAppProperty(midlet, "Glu-Wap-URL");
		phoneText = getAppProperty(midlet, "Glu-Wap-Text");
		wapConfirm = getAppProperty(midlet, "Glu-Wap-Confirm");
		hideSound = parseBoolean(getAppProperty(midlet, "Glu-No-Settings"));
		doubleBuffer = parseBoolean(getAppProperty(midlet, "Glu-Use-Double-Buffer"));
		cheatsEnabled = parseBoolean(getAppProperty(midlet, "Glu-Cheats-Enable"));
		localisationTest = parseBoolean(getAppProperty(midlet, "Glu-Test-Localisation"));
		String idleStr = getAppProperty(midlet, "Glu-Idle-Threshold");
		if (idleStr != null) {
			idleThreshold = Integer.parseInt(idleStr);
		}

		if (billingEnabled) {
			billingEnabled = parseBoolean(getAppProperty(midlet, "Glu-Mrc-Enabled"));
		}

		boolean mrcEnabled = parseBoolean(getAppProperty(midlet, "Glu-Mrc-Enabled"));
		billingEnabled = mrcEnabled;
		carrierDeviceId = getAppProperty(midlet, "CarrierDeviceId");
		carrierId = getAppProperty(midlet, "CarrierId");
		mrcServer = getAppProperty(midlet, "MRC-Server");
		String gameIdStr = getAppProperty(midlet, "Glu-Mrc-Game-Id");
		gameId = gameIdStr == null ? 0 : Integer.parseInt(gameIdStr);
		getAppProperty(midlet, "Glu-Sound-Type");
		setLocale(getAppProperty(midlet, "Glu-Locale"));

		String leftKeyStr = getAppProperty(midlet, "Glu-Left-Key-Code");
		leftKeyCode = leftKeyStr == null ? -6 : Integer.parseInt(leftKeyStr);
		String rightKeyStr = getAppProperty(midlet, "Glu-Right-Key-Code");
		rightKeyCode = rightKeyStr == null ? -7 : Integer.parseInt(rightKeyStr);
		String backKeyStr = getAppProperty(midlet, "Glu-Back-Key-Code");
		backKeyCode = backKeyStr == null ? -8 : Integer.parseInt(backKeyStr);
	}

	private static void initResources() {
		queueLoad(622723328);
		queueLoad(622723929);
		queueLoad(0);
		queueLoad(0);
		queueLoad(0);
		preloadQueued();
		langCode = getText(570360347);
		confirmLabel = getText(570360349);
		String okText = getText(570360348);
		formatArgs[0] = okText;
		softCharsE = okText.toCharArray();
		softCharsA = getText(570360282).toCharArray();
		softCharsB = getText(570360350).toCharArray();
		softCharsD = getText(570360281).toCharArray();
		softCharsC = getText(570360351).toCharArray();
		resourceIds = loadIntArray(0);
		endText = getText(570360345);
		labelPause = getText(570360346);
		leftButton = loadSprite(572130180);
		rightButton = loadSprite(572130181);
		deleteButton = loadSprite(572130182);
		bottomReserve = Math.max(leftButton.height, rightButton.height);
		borderTile = loadSprite(572130177);
		updateBorderWidth();
		cornerSprite = loadSprite(572130178);
		background = newSprite(getResource(572130179));
		mainFont = new GameScreen(572261256, 589038471);
		unloadPending();
	}

	private static void readSaveData() {
		boolean loaded = false;
		if (hasRecordStore(0)) {
			try {
				byte[] rec = readRecord(0, 1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
				readScores(in);
				in.close();
				loaded = true;
			} catch (IOException e) {
				deleteRecordStore(0);
			}
		}

		if (!loaded) {
			resetScores();
		}
	}

	private static void writeSaveData() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
			DataOutputStream out = new DataOutputStream(buffer);
			writeScores(out);
			int padding = 512 - buffer.size();
			while (padding-- > 0) {
				buffer.write(0);
			}

			out.close();
			writeRecord(0, 1, buffer.toByteArray());
		} catch (IOException e) {
		}
	}

	// Finds the locale's index in a NUL-separated list; unknown locales fall back to 0
	private static void setLocale(String locale) {
		if ("multi".equals(locale)) {
			return;
		}

		String values = "en\u0000";
		int idx = 0;
		int start = 0;
		int end;
		while (((end = values.indexOf(0, start)) != -1) && (!"en\u0000".substring(start, end).equals(locale))) {
			start = end + 1;
			++idx;
		}

		if (end == -1) {
			idx = 0;
		}

		setDefaultLayer(readIntAt("\u0800\u001d", idx));
		readIntAt("\u0000\u0001", idx);
	}

	public static void runLoop() {
		Thread thread = Thread.currentThread();
		while (loopOwner != null) {
			sleepMillis(50L);
			if (gameThread != thread) {
				return;
			}
		}

		loopOwner = thread;
		while (gameThread == loopOwner) {
			try {
				long now = System.currentTimeMillis();
				long dt = now - lastTickTime + 1L;
				lastTickTime = now;
				if (idleThreshold > 0 && dt > idleThreshold) {
					pauseGame();
					resumeGame();
				}

				if (gamePaused || busy) {
					sleepMillis(50L);
				} else {
					dispatch(-2000000009, (int) dt, null);
					if (currentScreen < 0) {
						handleState(currentScreen);
					}
				}

				canvas.repaint();
				repaintPending = true;
				canvas.serviceRepaints();
				long sleep = 100L;
				if (idleMode == 0) {
					sleep = Math.max(0L - (System.currentTimeMillis() - now), 5L);
				}

				if (sleep > 0L) {
					sleepMillis(sleep);
				}
			} catch (Exception e) {
				if (cheatsEnabled) {
					e.printStackTrace();
					debugPrint("Ex in Control.run() (trace=\"" + deviceName + "\"): " + e.toString(), true);
					gameThread = null;
				}
			}
		}

		loopOwner = null;
	}

	private static synchronized boolean dispatch(int msgId, int value, Object data) {
		boolean result = false;
		try {
			switch (gameMode) {
			case 0:
				result = introEvent(msgId, value, data);
				break;
			case 1:
				result = handleMenuEvent(msgId, value, data);
				break;
			case 2:
				result = menuEvent(msgId, value, data);
				break;
			case 3:
				result = sequenceEvent(msgId, value, data);
			}

			if (!result) {
				result = handleSystemEvent(msgId, value) | dialogEvent(msgId, value, data);
			}
		} catch (Exception e) {
			if (cheatsEnabled) {
				e.printStackTrace();
				debugPrint("Ex in Control.event() [" + getExtraInfo() + "] (trace=\"" + getLanguageCode() + "\"): " + e.toString(), true);
				gameThread = null;
			}
		}

		return result;
	}

	private static void handleState(int state) {
		int next = -1;
		switch (gameMode) {
		case -2:
			next = 0;
			break;
		case 0:
			next = 1;
			break;
		case 1:
			if (state == -1) {
				clearFlags();
				eventFlags = 0;
				stopMusic();
				releasePlayer(184550241);
				next = 2;
				break;
			}

			if (state == -2) {
				showPushScreen(purchaseMode, moreGamesUrl, 0, phoneText, wapConfirm);
			} else {
				Object[] stepParams = defaultObjects;
				int[] steps = defaultInts;
				setSequence(steps, stepParams);
			}

			next = 3;
			break;
		case 2:
			switch (state) {
			case -2000000000:
				next = 1;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (state) {
			case -1:
				pushedScreen = null;
				next = 1;
				break;
			default:
				next = -3;
			}
			break;
		}

		if (next == -3) {
			gameThread = null;
			quit();
		} else if (next != -1) {
			dispatch(-2000000008, 0, null);
			System.gc();
			gameMode = next;
			clearFlags();
			eventFlags = 0;
			enterMenu(false);
		}
	}

	private static void showPushScreen(String wapType, String url, int imageId, String linkText, String confirmText) {
		if (wapType != null && wapType.equals("push")) {
			pushedScreen = url;
		}

		int[] types = new int[10];
		Object[] data = copyDefaultParams();
		if (pushedScreen != null) {
			types[1] = 2;
			types[2] = -2000000000;
		} else {
			types[1] = -1;
		}

		if (imageId != 0) {
			types[0] = 0;
			data[0] = new Integer(imageId);
		} else if (linkText != null) {
			types[0] = 1;
			String unescaped = unescape(linkText);
			data[1] = replaceAll(unescaped, "%U", url == null ? "" : url);
		} else {
			types = defaultInts;
		}

		if (confirmText != null) {
			data[2] = confirmText;
		}

		setSequence(types, data);
	}

	public static void enterMenu(boolean inBackground) {
		if (inBackground) {
			setBusy(true);
			startThread(2, null);
		} else {
			dispatch(-2000000005, 0, null);
			preloadQueued();
			dispatch(-2000000006, 0, null);
			unloadPending();
			dispatch(-2000000007, 0, null);
			setBusy(false);
		}
	}

	public static void releaseResources() {
		handleMenuEvent(-2000000005, 0, null);
		if (resourceIds != null) {
			for (int i = 0; i < resourceIds.length; ++i) {
				queueLoad(resourceIds[i]);
			}
		}

		queueLoad(0);
		queueLoad(0);
		resourceIds = null;
	}

	public static void ensureDefaultStrings() {
		handleMenuEvent(-2000000006, 0, null);
		if (demoPlayExpiredText == null) {
			demoPlayExpiredText = getText(0);
		}

		if (phoneText == null) {
			phoneText = getText(0);
		}

	}

	public static void quit() {
		if (pushedScreen != null) {
			GameCanvas.requestUrl(midlet, pushedScreen);
		}

		stopMusic();
		midlet.notifyDestroyed();
	}

	public static boolean handleSoftKey(int keyCode) {
		return processKey(keyCode, true);
	}

	private static boolean processKey(int keyCode, boolean execute) {
		Command cmd = null;
		char[] label = null;
		if ((keyCode == leftKeyCode || keyCode == -leftKeyCode)) {
			cmd = (GameCanvas.altLabels) ? minusCommand : plusCommand;
		} else if (keyCode != rightKeyCode && keyCode != -rightKeyCode) {
			if (keyCode == backKeyCode) {
				cmd = minusCommand;
			} else {
				return false;
			}
		} else {
			cmd = (GameCanvas.altLabels) ? plusCommand : minusCommand;
		}

		if (execute) {
			label = (cmd.equals(plusCommand)) ? leftSoftChars : rightSoftChars;
			if (label != noSoftKeyLabel) {
				handleCommand(cmd);
			}
		}

		return true;
	}

	public static void paint(Graphics g) {
		if (!repaintPending) {
			return;
		}

		try {
			Graphics targetGraphics = backBuffer != null ? backBuffer.getGraphics() : g;
			String text;
			int textTop;
			if (gamePaused) {
				fillScreen(targetGraphics, 0);
				targetGraphics.setColor(16777215);
				targetGraphics.drawString("PAUSED", screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
			} else if (busy) {
				switch (connectState) {
				case 1:
					text = "Connecting";
					break;
				case 2:
					text = getText(570360346);
					break;
				default:
					text = "Processing";
				}

				int boxW = 100;
				int boxH = 30;
				int boxX = (screenWidth - boxW) / 2;
				int boxY = (screenHeight - boxH) / 2;
				if (busyDrawn == 0) {
					targetGraphics.setColor(0);
					targetGraphics.fillRoundRect(boxX, boxY, boxW, boxH, 5, 5);
					targetGraphics.setColor(15906560);
					targetGraphics.drawRoundRect(boxX, boxY, boxW, boxH, 5, 5);
					targetGraphics.drawRoundRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2, 5, 5);
					++busyDrawn;
				}

				targetGraphics.setColor(nextRandom(16777215));
				int textWidth = Font.getDefaultFont().stringWidth(text);
				int textX = boxX + (boxW - textWidth) / 2;
				textTop = boxY + (boxH - Font.getDefaultFont().getHeight()) / 2;
				targetGraphics.drawString(text, textX, textTop, 0);
			} else {
				if (dirty) {
					paintFrame(targetGraphics, true);
					dirty = false;
				}

				dispatch(-2000000010, 0, targetGraphics);
				if (softKeyBarHeight > 0) {
					clipToScreen(targetGraphics);
					drawSoftKeys(targetGraphics, mainFont.lineHeight - softKeyBarHeight);
				}
			}

			// The lines debugPrint keeps (cheats builds: exceptions in the loop) go over the screen.
			if (debugLines != null) {
				targetGraphics.setColor(16777215);
				targetGraphics.setFont(debugFont);
				for (int i = 0; i < debugLines.length; i++) {
					if (debugLines[i] != null) {
						targetGraphics.drawString(debugLines[i], 2, i * (debugFont.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			if (backBuffer != null) {
				g.drawImage(backBuffer, 0, 0, 0);
			}

			repaintPending = false;
		} catch (Exception e) {
			if (cheatsEnabled) {
				e.printStackTrace();
				debugPrint("Ex in Control.paint() (trace=\"" + getLanguageCode() + "\"): " + e.toString(), true);
				gameThread = null;
			}
		}
	}

	private static void requestRepaint() {
		repaintPending = true;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	private static void setBusy(boolean on) {
		busy = on;
		busyDrawn = 0;
	}

	public static void pauseGame() {
		if (!gamePaused) {
			stopMusic();
			dispatch(-2000000001, 0, null);
			clearEventFlags();
			clearFlags();
			gameThread = null;
			gamePaused = true;
			setLoading(true);
		}
	}

	public static void resumeGame() {
		redrawNeeded = true;
		dirty = true;
		if (gamePaused) {
			gamePaused = false;
			setLoading(false);
			clearEventFlags();
			clearFlags();
			dispatch(-2000000002, 0, null);
			startGameLoop();
		}
	}

	private static boolean hasFlag(int mask) {
		if ((inputFlags & mask) == mask) {
			return true;
		} else {
			return false;
		}
	}

	private static synchronized boolean takeFlag(int mask) {
		boolean result = hasFlag(mask);
		inputFlags &= ~mask;
		return result;
	}

	public static synchronized void addFlag(int mask) {
		if (gameMode != 2 || currentScreen != 0) {
			if (currentScreen != 25) {
				if (mask == 32768) {
					mask = 16;
				} else if (mask == 65536) {
					mask = 64;
				} else if (mask == 16384) {
					mask = 32;
				}
			}
		}

		inputFlags |= mask;
	}

	private static void clearFlags() {
		inputFlags = 0;
	}

	public static void addEventFlag(int eventFlag) {
		if (eventFlag != 4194304) {
			if (eventFlag != 2097152) {
				eventFlags |= eventFlag;
			}
		}
	}

	public static void clearEventFlags() {
		eventFlags = 0;
	}

	public static void handleCommand(Command cmd) {
		if (cmd != null) {
			int priority;
			if ((priority = cmd.getPriority()) == plusPriority) {
				addFlag(4194304);
			} else if (priority == minusPriority) {
				addFlag(2097152);
			}

		}
	}

	private static void drawSoftKeys(Graphics g, int offset) {
		int margin = (gameMode == 2 && currentScreen == 0) ? 0 : GameScreen.margin;
		Sprite leftSprite = leftButton;
		Sprite rightSprite = rightButton;
		char[] leftText = (GameCanvas.altLabels) ? rightSoftChars : leftSoftChars;
		Sprite leftSoftSprite = (GameCanvas.altLabels) ? rightSprite : leftSprite;
		if (leftText != noSoftKeyLabel) {
			if (String.valueOf(leftText).trim().equals("DELETE".trim())) {
				leftSoftSprite = deleteButton;
			}

			leftSoftSprite.draw(g, margin + 1, screenHeight + offset - margin, Graphics.LEFT | Graphics.BOTTOM);
		}

		char[] rightText = (GameCanvas.altLabels) ? leftSoftChars : rightSoftChars;
		Sprite rightSoftSprite = (GameCanvas.altLabels) ? leftSprite : rightSprite;
		if (rightText != noSoftKeyLabel) {
			if (String.valueOf(rightText).trim().equals("DELETE".trim())) {
				rightSoftSprite = deleteButton;
			}

			rightSoftSprite.draw(g, screenWidth - margin - 1 + 0, screenHeight + offset - margin, Graphics.RIGHT | Graphics.BOTTOM);
		}

	}

	private static void setSoftKeys(int flags) {
		switch (flags & 5) {
		case 1:
			leftSoftChars = softCharsE;
			break;
		case 4:
			leftSoftChars = softCharsA;
			break;
		default:
			leftSoftChars = noSoftKeyLabel;
			break;
		}

		switch (flags & 58) {
		case 2:
			rightSoftChars = softCharsB;
			break;
		case 8:
			rightSoftChars = softCharsC;
			break;
		case 16:
			rightSoftChars = softCharsD;
			break;
		case 32:
			rightSoftChars = deleteChars;
			break;
		default:
			rightSoftChars = noSoftKeyLabel;
		}

		softKeyBarHeight = mainFont.lineHeight;
	}

	private static Thread startThread(int taskId, Object[] args) {
		connectState = taskId;
		Thread t = new Thread(midlet);
		t.start();
		return t;
	}

	private static boolean checkPlayLimit() {
		if (demoPlayLimit <= 0) {
			return true;
		} else {
			if (hasRecordStore(1)) {
				byte[] rec = readRecord(1, 1);
				trialPlays = rec[0];
			} else {
				trialPlays = demoPlayLimit;
			}

			if (trialPlays > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	private static void consumePlay() {
		if (!(demoPlayLimit <= 0)) {
			--trialPlays;
			writeRecord(1, 1, new byte[] { (byte) trialPlays });
		}
	}

	public static void cacheSounds() {
		int[] keys = loadIntArray(622723950);

		for (int i = 0; i < keys.length; i++) {
			cachePlayer(keys[i]);
		}
	}

	public static void playSound(int soundId) {
		if (soundId > 0) {
			stopMusic();
			playSoundEffect(soundId, 1);
		}
	}

	private static int[] newBitSet(int bits) {
		return new int[(bits + 31) / 32];
	}

	private static boolean testBit(int[] bits, int index) {
		if ((bits[index / 32] & (1 << index % 32)) != 0) {
			return true;
		} else {
			return false;
		}
	}

	// Stops the sound and the game loop before the MIDlet ends.
	public static void shutdown() {
		stopMusic();
		gameThread = null;
	}
}
