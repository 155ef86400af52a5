import com.nokia.mid.sound.Sound;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    private Font font;
    private int textColor;
    private int lineHeight;
    private int rowGap;
    private static String onText;
    private static String offText;
    private static String soundText;
    private static String helpText;
    private static String statusText;
    private static String backLabel;
    private static String footerText;
    private static String retryText2;
    private static String helpText2;
    private static String failText;
    private static String okText;
    private static String fullText;
    private static String[] labels;
    private static String[] choiceLabels;
    private static Vector messageQueue = new Vector(3);
    private static int dialogType;
    private static boolean labelsReady;
    private static String pauseMessage;
    private static int savedSelection;
    public static int mode = 0;
    private static ImageFrame[] iconSprites;
    private static Game instance;
    private static String[] dialogItems;
    private static int[] selection;
    private static int curSheet;
    private static char[] titleChars;
    private static char[] bottomLabel;
    private static int titleWidth;
    private static boolean introShown;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxStyle;
    private static boolean active;
    private static int[] layoutOut = new int[2];
    private static int selectedRow;
    private static int lineIndex;
    private static char[][] wrappedText;
    private static int visibleLines;
    private static int itemCount;
    private static int firstVisible;
    private static int scrollOffset;
    private static boolean dirty = true;
    private static ImageFrame buttonSprite2;
    private static ImageFrame bigSprite;
    private static ImageFrame prevArrow;
    private static ImageFrame cursorIcon;
    private static ImageFrame prevArrow2;
    private static int border;
    private static int footerGap;
    private static boolean finished = false;
    private static boolean framed = false;
    private static String titleText;
    private static int pageCount;
    private static int pageIndex;
    private static int[] sizes;
    private static byte[][] fontData;
    private static byte[] frameTypes;
    static int[] frameOffsets;
    static short[] frameW;
    static short[] frameH;
    private static byte[] bitmapData;
    static byte[] byteTable;
    private static byte[] frameExtra;
    static ImageFrame[] frames;
    private static short[] groupCounts;
    static short[][] groupX;
    static short[][] groupY;
    private static boolean[] loaded;
    private static short[] groupTotal;
    static byte[][] groupRepeat;
    static short[][][] cellX;
    static short[][][] cellY;
    static short[][][] cellFrame;
    private static short[] subCount;
    private static short[][] cellWeights;
    static short[][][] subCells;
    static int[][][] frameTable;
    private static byte[] animCount;
    private static boolean[][] animDone;
    private static int[][][] animMasks;
    static byte[][] animLength;
    private static String startItemLabel;
    private static String statsLabel;
    private static String levelLabel;
    private static String soundLabel;
    private static String aboutLabel;
    private static String exitLabel2;
    private static int hiddenState = 0;
    private static boolean initialized = false;
    private static Stack eventStack;
    private static Stack cursorStack;
    private static Integer[] pooledInts;
    private static String[] menuEntries;
    private static String versionSuffix;
    private static String titleLine;
    private static int bestLevel;
    private static String[] pageTitles;
    private static String indexFormat;
    private static String blankPageText;
    private static String pageNumberFormat;
    private static String footnote;
    private static ImageFrame titleSprite;
    private static char[] pageChars;
    private static int levelPage;
    private static char[][] scrollText;
    private static int elapsedTicks;
    private static String retryText;
    private static int baseKind;
    private static String[] optionLabels;
    private static String continueText;
    private static String resumeLabel;
    private static String newGameLabel;
    private static String optionsLabel;
    private static String helpLabel;
    private static String exitLabel;
    private static boolean initialized2;
    private static String levelKey;
    private static String levelFormat;
    private static String scoreFormat;
    private static String winText;
    private static String loseText;
    private static String winPrompt;
    private static String losePrompt;
    private static String finalPrompt;
    private static String scoreLabel;
    private static String lineBreak;
    private static int menuX;
    private static int idleTicks2;
    private static int currentLevel;
    private static int menuY;
    private static String continueCode;
    private static ImageFrame helpSprite;
    private static int queueLength;
    private static int queueCapacity;
    private static ImageFrame optionSprite;
    private static Thread gameThread;
    private static String messageText;
    private static int statusIndex;
    private static int[] checks;
    private static ImageFrame[] pageSprites;
    private static int[] sceneIds;
    private static Object[] buttonFrames;
    private static int[] sceneFallback;
    private static Object[] pendingObjects;
    private static int timerCount;
    private static int langIndex;
    private static int[] stackValues;
    private static Object[] stackObjects;
    private static int patchIndex;
    private static int[] slotCounts;
    private static int[] slotFlags;
    private static int[] sizeTable;
    private static int[] levelStack;
    private static int[] slotValues;
    private static int[] slotTimers;
    private static int pendingCount;
    private static boolean paused;
    private static boolean verbose;
    private static int scrollRow;
    private static int savedClipY;
    private static int savedClipX;
    private static int savedClipW;
    private static int savedClipH;
    private static boolean[] pressed;
    private static int[] timerRemaining;
    private static int[] timerRepeat;
    private static int initialCursor;
    private static int[] levelScores;
    private static boolean[] levelUnlocked;
    private static Random random;
    public static int[] activeKinds;
    private static int[] pendingKinds;
    private static int mapX;
    private static int mapY;
    private static int facing;
    private static int barWidth;
    private static int walked;
    private static int currentNode;
    private static int[] pathNodes;
    private static int pathHead;
    private static int pathTail;
    private static int pathCount;
    private static int[] orderValues;
    private static int orderTail;
    private static int orderHead;
    private static int[] delayValues;
    private static int[] scrollValues;
    private static boolean keyHeld;
    private static boolean keyReleased;
    private static boolean keyRepeated;
    private static byte keyLeft;
    private static byte keyRight;
    private static byte keyLeftFlags;
    private static byte keyRightFlags;
    private static int delayTicks;
    private static Element cursorSprite;
    public static final int[] scoreTable = new int[]{20, 40, 30, 50, 100, 30};
    private static int[] bonusValues;
    public static final int[] cooldowns = new int[]{0, 0, 10000, 3, 5000, 3, 5000, 5};
    private static int[] gaugeTable;
    private static int[] slotTable;
    private static int[] waveTable;
    private static int slotCursor;
    public static int[][] gridLayout;
    private static int[] arrowXs;
    private static int[][] gridOffsets;
    private static int labelOffset;
    private static int barOffset;
    private static int barOffset2;
    private static int scaledScore;
    private static int bannerX;
    private static int bannerY;
    public static int bannerBase;
    public static int currentSet;
    private static int animStep;
    private static int stageIndex;
    private static int selectedIndex;
    private static int gaugeMax;
    private static int gaugeBase;
    private static int gaugeScale;
    private static boolean isWide;
    private static int phase;
    private static int enemyFreeTicks;
    private static int lastAction;
    private static int repeatCount;
    private static int currentScore;
    private static int loadedLevelGroup;
    private static BattleUnit[] slots;
    private static int entryCount;
    private static Tower[] enemies;
    private static Vector activeEnemies;
    private static int[] itemCounts;
    private static int pendingFlag;
    private static int releaseSlot;
    private static int releaseDelay;
    private static int focusSlot;
    public static boolean gameOver;
    public static int[] refillTimers;
    public static int[] flagCounts;
    public static Vector history;
    public static int bombs;
    public static int bombCount;
    private static int specialTimer;
    public static int freezeCount;
    public static int downgradeCount;
    public static boolean bonusFlag;
    private static int waveTime;
    private static int waveWait;
    private static int holdSlot;
    private static int holdTicks;
    private static int[] comboValues;
    private static char[][][] glyphCache;
    private static int[] slotLevels;
    private static ImageFrame bannerImage;
    private static ImageFrame bannerFrame;
    private static ImageFrame[] arrowFrames;
    private static Element playButton;
    private static Element pauseButton;
    private static Element menuButton;
    private static Element bombPanel;
    private static Element soundButton;
    private static Element[] buttonSprites;
    private static Element backButton;
    private static Element helpButton;
    private static ImageFrame gameOverImage;
    private static ImageFrame pauseFrame;
    private static ImageFrame soundFrame;
    private static ImageFrame backFrame;
    private static ImageFrame homeFrame;
    private static ImageFrame helpFrame;
    private static int bannerCenter;
    public static ImageFrame[] digitFonts;
    private static int labelY;
    private static int digitWidth;
    private static int digitHeight;
    public static ImageFrame activeFrame;
    public static int greenChannel;
    public static char separatorChar;
    private static boolean soundOn;
    private static Sound music;
    private static Hashtable soundTable;
    private static GameCanvas gameCanvas;
    private static int currentState;
    public static GameMidlet midlet;
    private static int idleThreshold;
    private static int stateArg;
    public static int connectState;
    private static boolean needsPaint;
    private static boolean isPaused;
    public static Display display;
    private static int screenHeight;
    private static int screenWidth;
    private static Image offscreenImage;
    private static String menuLabel;
    private static Game self;
    private static long lastTickTime;
    private static boolean loading;
    private static int pausedFrame;
    public static int sleepMode;
    private static Thread loopThread;
    private static Thread timerThread;
    private static int bestScoreTarget;
    private static int totalLevels;
    private static int baseLevel;
    private static String bonusLabel;
    private static String gameOverLabel;
    private static String continueLabel;
    private static String victoryLabel;
    private static String bonusText;
    private static String victoryDetail;
    private static String bonusDetail;
    private static int demoDuration;
    private static int demoFlags;
    private static int currentMode;
    private static boolean fullVersion;
    private static int upSell;
    private static boolean demoMode;
    private static boolean useDoubleBuffer;
    private static boolean doubleBuffer;
    private static int canvasVariance;
    private static String versionCode;
    private static int pendingFlags;
    private static int pendingFlagsAlt;
    private static Command plusCommand;
    private static Command minusCommand;
    private static char[] leftKeyImage;
    private static char[] rightKeyImage;
    private static int leftKeyPriority;
    private static int rightKeyPriority;
    private static ImageFrame leftKeyFrame;
    private static ImageFrame rightKeyFrame;
    private static final char[] emptyKeyImage = " ".toCharArray();
    private static String cancelLabel;
    private static String confirmLabel;
    private static char[] leftSoftLabel;
    private static char[] rightSoftLabel;
    private static char[] menuSoftLabel;
    private static char[] backSoftLabel;
    private static char[] okLabel;
    private static int[] loadedAssetIds;
    private static char[] deleteLabel;
    private static int canvasMidY;
    private static boolean needsRedraw;
    public static boolean ignoreNotify;
    private static int leftKeyCode;
    private static int rightKeyCode;
    public static int backKeyCode;
    private static boolean keyLock;
    private static int hideMode;
    private static int demoLevels;

    static {
        "".toCharArray();
        baseKind = 2000000000;
        idleTicks2 = 0;
        sceneIds = new int[]{2, -2000000000};
        buttonFrames = new Object[]{null, null, new Integer(570360182)};
        sceneFallback = sceneIds;
        stackValues = new int[8];
        stackObjects = new Object[8];
        patchIndex = 0;
        slotCounts = new int[3];
        slotFlags = new int[3];
        sizeTable = new int[]{20, 10, 70};
        levelStack = new int[2];
        pendingCount = 0;
        paused = false;
        scrollRow = 0;
        pressed = new boolean[5];
        timerRemaining = new int[5];
        timerRepeat = new int[5];
        random = new Random(System.currentTimeMillis());
        bonusValues = new int[]{500, 500, 750, 1000, 1000};
        gaugeTable = new int[]{100, 111, 133, 167};
        slotTable = new int[]{5000, 4000, 3000, 2000};
        waveTable = new int[]{0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};
        separatorChar = '*';
        (new char[1])[0] = '*';
        (new char[1])[0] = '#';
        soundOn = true;
        music = null;
        soundTable = null;
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        currentState = -1;
        idleThreshold = 0;
        stateArg = 2000000000;
        needsPaint = false;
        offscreenImage = null;
        menuLabel = null;
        self = new Game(Font.getDefaultFont(), 16777215, 0);
        sleepMode = 0;
        bestScoreTarget = 2;
        totalLevels = 1;
        baseLevel = 0;
        fullVersion = false;
        demoMode = false;
        useDoubleBuffer = false;
        doubleBuffer = false;
        okLabel = "OK".toCharArray();
        deleteLabel = "DELETE".toCharArray();
        canvasMidY = 0;
        needsRedraw = true;
        ignoreNotify = false;
        keyLock = false;
        hideMode = 0;
    }

    private Game(Font font, int color, int extra) {
        this.font = font;
        this.textColor = color;
        rowGap = 0;
        lineHeight = font.getHeight();
        font.getBaselinePosition();
    }

    private int charWidth(char ch) {
        if (font != null) {
            return font.charWidth(ch);
        }
        return 0;
    }

    private int measureChars(char[] chars, int start, int count) {
        int width = 0;
        int end = start + count;
        for (int index = start; index < end; index++) {
            width += charWidth(chars[index]);
        }
        return width;
    }

    private int measureText(char[] chars) {
        return measureChars(chars, 0, chars.length);
    }

    private void drawText(Graphics graphics, char[] chars, int x, int y, int anchor) {
        int length = chars.length;
        graphics.getClipX();
        graphics.getClipY();
        graphics.getClipWidth();
        graphics.getClipHeight();
        drawTextAt(graphics, chars, 0, length, x, y, anchor);
    }

    private void drawTextAt(Graphics graphics, char[] chars, int offset, int count, int x, int y, int anchor) {
        int drawY = y + rowGap;
        if (font != null) {
            graphics.setFont(font);
            graphics.setColor(textColor);
            graphics.drawChars(chars, offset, count, x, drawY, anchor);
        }
    }

    // Breaks text into lines no wider than maxWidth; returns {chars, line starts, line lengths, line widths}.
    private char[][] wrapText(String text, int maxWidth) {
        int pos = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int lastSpace = 0;
        int length = text.length();
        StringBuffer starts = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char[] chars = text.toCharArray();
        while (pos < length) {
            char ch;
            switch (ch = chars[pos]) {
                case '\n':
                    starts.append((char) lineStart);
                    lengths.append((char) (pos - lineStart));
                    widths.append((char) lineWidth);
                    lineWidth = 0;
                    pos++;
                    lastSpace = pos;
                    lineStart = pos;
                    continue;
                case '\u000b':
                case '\f':
                    if (lineWidth == 0) {
                        pos++;
                        continue;
                    }
                case ' ':
                    lastSpace = pos;
                    break;
            }
            int previousWidth = lineWidth;
            if ((lineWidth += charWidth(ch)) >= maxWidth) {
                starts.append((char) lineStart);
                widths.append((char) previousWidth);
                if (lineStart == lastSpace) {
                    lengths.append((char) (pos - lineStart));
                    lastSpace = pos;
                    lineWidth = charWidth(ch);
                } else {
                    lengths.append((char) (lastSpace - lineStart));
                    if (chars[lastSpace] == ' ') {
                        lastSpace++;
                    }
                    lineWidth = measureChars(chars, lastSpace, pos - lastSpace + 1);
                }
                lineStart = lastSpace;
            }
            pos++;
        }
        if (length - lineStart > 0) {
            starts.append((char) lineStart);
            lengths.append((char) (length - lineStart));
            widths.append((char) measureChars(chars, lineStart, length - lineStart));
        }
        return new char[][]{chars, starts.toString().toCharArray(), lengths.toString().toCharArray(), widths.toString().toCharArray()};
    }

    // Turns backslash escapes into the control characters used by the text layout.
    private static String unescape(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '\\') {
                index++;
                switch (text.charAt(index)) {
                    case '\\':
                        buffer.append('\\');
                        break;
                    case 't':
                        buffer.append('\t');
                        break;
                    case 'n':
                        buffer.append('\n');
                        break;
                    case 'c':
                        buffer.append('\u000b');
                        break;
                    case 'r':
                        buffer.append('\f');
                        break;
                    case '0':
                        buffer.append('\u0001');
                        break;
                    case '.':
                        buffer.append('\u0002');
                        break;
                }
            } else {
                buffer.append(text.charAt(index));
            }
        }
        return buffer.toString();
    }

    private static void showDialogOfType(int type, String title, String body) {
        if (!labelsReady) {
            choiceLabels = new String[]{confirmLabel, cancelLabel};
            labelsReady = true;
        }
        switch (type) {
            case 0:
                showMessage(labels, self, title, null);
                setBounds(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                introShown = true;
                scrollTo(savedSelection);
                setSoftKeys(3);
                break;
            case 1:
                messageQueue.removeAllElements();
                messageQueue.addElement(soundText);
                if (currentState == 1) {
                    messageQueue.addElement(helpText);
                }
                showMessage(vectorToArray(messageQueue), self, title, null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 3 / 4, 0, 176);
                break;
            case 2:
                showMessage(choiceLabels, self, title, null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth / 3, 0, 176);
                break;
            case 3:
                showMessage(new String[]{new StringBuffer().append(soundText).append(" ").append(soundOn ? onText : offText).toString()}, self, title, null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 3 / 4, 0, 176);
                break;
            case 4:
                showTextDialog(pauseMessage, self, title, null);
                setSoftKeys(2);
                break;
        }
        needsRedraw = true;
        dialogType = type;
    }

    private static void computeMargin() {
        border = screenWidth / 15;
    }

    private static void resetLayout(int sheet) {
        curSheet = sheet;
        boxX = border;
        boxY = border;
        boxWidth = screenWidth - (border << 1);
        boxHeight = screenHeight - (border << 1) - footerGap;
        boxStyle = border;
        active = true;
        iconSprites = null;
        dialogItems = null;
        wrappedText = null;
        scrollOffset = 0;
        setTexts(null, null);
    }

    private static void showMessage(String[] items, Game game, String title, String subtitle) {
        resetLayout(0);
        dialogItems = items;
        selectedRow = 0;
        lineIndex = 0;
        instance = game;
        setTexts(title, subtitle);
        resetMenu();
    }

    private static void setTexts(String title, String subtitle) {
        titleChars = null;
        bottomLabel = null;
        introShown = false;
        if (title != null) {
            titleChars = title.toCharArray();
            Game game = instance;
            int length = title.length();
            titleWidth = game.font != null ? game.font.substringWidth(title, 0, length) : 0;
        }
        if (subtitle != null) {
            bottomLabel = subtitle.toCharArray();
        }
    }

    private static void showTextDialog(String text, Game game, String title, String subtitle) {
        resetLayout(1);
        dialogItems = new String[]{text};
        instance = game;
        setTexts(title, subtitle);
        resetMenu();
        boxY += boxHeight - availableHeight();
        boxHeight = availableHeight();
    }

    private static void showTwoPartDialog(String first, String second, Game game, String title, String subtitle) {
        resetLayout(1);
        instance = game;
        setTexts(title, subtitle);
        int textHeight = (instance.wrapText(first, boxWidth - 4)[1].length + instance.wrapText(second, boxWidth - 4)[1].length) * rowHeight();
        int blankLines = Math.max(2, (availableHeight() - textHeight) / rowHeight());
        StringBuffer buffer = new StringBuffer(first);
        for (int index = 0; index < blankLines; index++) {
            buffer.append('\n');
        }
        buffer.append(second);
        dialogItems = new String[]{buffer.toString()};
        resetMenu();
        boxY += boxHeight - availableHeight();
        boxHeight = availableHeight();
    }

    private static void showTimedImage(ImageFrame sprite, int duration) {
        resetLayout(3);
        iconSprites = new ImageFrame[]{sprite};
        if (duration < 0) {
            duration = Integer.MAX_VALUE;
        }
        selection = new int[]{duration};
        pendingFlags = 0;
        pendingFlagsAlt = 0;
        resetMenu();
    }

    private static void resetMenu() {
        String text = null;
        switch (curSheet) {
            case 3:
                layoutSpan(iconSprites[0].getWidth(), iconSprites[0].getHeight());
                break;
            case 1:
                text = dialogItems[0];
                break;
            case 0:
                StringBuffer buffer = new StringBuffer(500);
                for (int index = 0; index < dialogItems.length; index++) {
                    buffer.append('\u000b').append(dialogItems[index]).append('\n');
                }
                text = buffer.toString();
                break;
            case 2:
                layoutSpan(boxWidth, boxHeight);
                break;
        }
        if (text != null) {
            layoutLines(text);
        }
    }

    private static void layoutLines(String text) {
        if (text != null) {
            int lines;
            visibleLines = Math.min(lines = (wrappedText = instance.wrapText(text, boxWidth - 4))[1].length, availableHeight() / rowHeight());
            itemCount = lines - visibleLines + 1;
            firstVisible = 0;
            int maxWidth = 0;
            // 0x40: shrink the box to the widest line
            if ((boxStyle & 0x40) != 0) {
                for (int index = 0; index < wrappedText[3].length; index++) {
                    maxWidth = Math.max(wrappedText[3][index], maxWidth);
                }
            } else {
                maxWidth = boxWidth;
            }
            layoutSpan(maxWidth + 4, visibleLines * rowHeight() + 4);
        }
    }

    private static String getCurrentItem() {
        String text = null;
        if (curSheet == 0) {
            text = dialogItems[selectedRow];
        }
        return text;
    }

    private static void scrollTo(int index) {
        if (curSheet == 0) {
            if ((selectedRow = (index + dialogItems.length) % dialogItems.length) >= visibleLines) {
                firstVisible = selectedRow - visibleLines + 1;
            } else if (selectedRow == 0) {
                firstVisible = 0;
            }
            lineIndex = selectedRow - firstVisible;
        }
    }

    private static void scrollBy(int delta) {
        scrollTo(selectedRow + delta);
    }
}
