import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen {

    private Font font;

    private int textColor;

    private GameImage glyphImage;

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

    public static int inputLength = 0;

    private static GameImage[] iconSprites;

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

    public static int dialogResult;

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

    public static GameImage backgroundSprite;

    public static GameImage titleSprite;

    public static GameImage frameSprite;

    public static GameImage arrowSprite;

    public static GameImage cursorSprite;

    public static int screenWidth;

    public static int screenHeight;

    public static boolean isSmallScreen = false;

    public static boolean isTouchScreen = false;

    public static int viewX;

    public static int viewY;

    public static int[] levelData;

    public static byte[][] tileMaps;

    public static byte[] tileFlags;

    public static int[] tileColors;

    public static short[] objectX;

    public static short[] objectY;

    public static byte[] objectTypes;

    public static byte[] objectStates;

    public static byte[] objectFrames;

    public static GameImage[] objectSprites;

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

    private static GameImage[] buttonSprites;

    public static GameImage logoSprite;

    private static GameImage scrollUpSprite;

    private static GameImage scrollDownSprite;

    private static GameImage selectLeftSprite;

    private static GameImage selectRightSprite;

    private static GameImage checkSprite;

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

    private static GameImage popupSprite;

    private static GameImage popupArrowSprite;

    private static GameImage popupIconSprite;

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

    public static GameImage hintSprite;

    private static int transitionPhase;

    private static int transitionTimer;

    private static int transitionDuration;

    private static int transitionFrom;

    private static int transitionTo;

    private static int transitionColor;

    private static int transitionStep;

    private static GameImage[] transitionSprites;

    public static GameImage splashSprite;

    private static Thread loaderThread;

    public static String loaderStatus;

    private static int loaderProgress;

    private static int[] loaderSteps;

    private static GameImage[] loadedSprites;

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

    public static final int[] bonusTable = {0, 0, 10000, 3, 5000, 3, 5000, 5};

    public static final int bonusMaxLevel = bonusTable.length / 2 - 1;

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

    public static Jewel[] jewels;

    public static int jewelCount;

    private static Effect[] effects;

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

    private static GameImage panelSprite;

    public static GameImage hudSprite;

    private static GameImage digitSprite;

    private static GameImage clockSprite;

    private static GameImage coinSprite;

    private static GameImage[] characterSprites;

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

    private static GameImage tableSprite;

    private static GameImage chairSprite;

    private static GameImage dishSprite;

    private static GameImage customerSprite;

    private static GameImage bubbleSprite;

    private static GameImage kitchenSprite;

    private static int spriteCount;

    private static GameImage counterSprite;

    private static GameImage doorSprite;

    public static GameImage waiterSprite;

    private static GameImage shadowSprite;

    public static GameImage[] foodSprites;

    private static int foodCount;

    public static GameImage[] faceSprites;

    public static GameImage starSprite;

    public static int animationTick;

    private static int blinkTimer;

    private static int blinkState;

    public static GameScreen hudFont;

    public static char maskChar = '*';

    private static String[] languageNames;

    public static String[] languageCodes;

    public static boolean soundEnabled;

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

    public static MainCanvas canvas;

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

    public static GameImage keyboardSprite;

    public static GameImage keySprite;

    public static GameImage keyHighlightSprite;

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
        smallFont = Font.getFont(0, 0, 8);
        propertyValues = null;
        appVersion = "1.0";
        demoMode = false;
        pendingKey = -1;
        frameCount = 0;
        sleepUntil = 2000000000;
        running = false;
        backBuffer = null;
        pendingMessage = null;
        defaultFont = new GameScreen(Font.getDefaultFont(), 16777215, 0);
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
        editResult = new String[1];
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
            DataInputStream stream = new DataInputStream(openResource(dataId));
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
            for (int n = 0; n < imageGlyphCount; n++) {
                imageCodes[n] = stream.readChar();
                this.glyphSrcX[n] = stream.readShort();
                this.glyphSrcY[n] = stream.readShort();
                this.glyphWidths[n] = stream.readByte();
                this.glyphHeights[n] = stream.readByte();
                this.glyphOffsetX[n] = stream.readByte();
                this.glyphOffsetY[n] = stream.readByte();
                this.glyphAdvances[n] = stream.readByte();
                stream.readByte();
            }
            for (int n = 0; n < blankGlyphCount; n++) {
                blankCodes[n] = stream.readChar();
                this.blankGlyphKinds[n] = stream.readByte();
                this.blankGlyphAdvances[n] = stream.readByte();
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
        } catch (Exception ignored) {
            // loading stops at the first read error
        }
    }

    // Returns the glyph reference of a character, or 0 if the font has no glyph for it.
    private int findGlyph(char c) {
        int position;
        if ((position = binarySearch(this.glyphCodes, c, -1, this.glyphCount - 1)) >= 0) {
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
            for (int n = offset; n < end; n++) {
                width += charWidth(s.charAt(n));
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
        for (int n = offset; n < end; n++) {
            width += charWidth(chars[n]);
        }
        return width;
    }

    private int charsWidth(char[] chars) {
        return charsWidth(chars, 0, chars.length);
    }

    private void drawString(Graphics graphics, String s, int x, int y) {
        drawChars(graphics, s.toCharArray(), 0, s.length(), x, y, graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight(), 20);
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
        if ((anchor & 1) != 0) {
            x -= charsWidth(chars, offset, length) / 2;
        }
        if ((anchor & 8) != 0) {
            x -= charsWidth(chars, offset, length);
        }
        if ((anchor & 0x20) != 0) {
            drawY -= this.lineHeight;
        }
        int end = offset + length;
        for (int n = offset; n < end; n++) {
            if (chars[n] != '\u0001') {
                if (chars[n] == '\u0002') {
                    x++;
                } else {
                    int ref;
                    if ((ref = findGlyph(chars[n])) > 0) {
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
                                    drawY + offsetY - this.glyphSrcY[ref], 20);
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
                widths.append((char) previousWidth);
                if (lineStart == breakPos) {
                    lengths.append((char) (pos - lineStart));
                    breakPos = pos;
                    lineWidth = charWidth(c);
                } else {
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
        for (int n = 0; n < s.length(); n++) {
            if (s.charAt(n) == '\\') {
                n++;
                switch (s.charAt(n)) {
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
                buffer.append(s.charAt(n));
            }
        }
        return buffer.toString();
    }
}
