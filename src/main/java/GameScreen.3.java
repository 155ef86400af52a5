import java.io.DataInputStream;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static screen and resource state: the screen switcher, the level and tile loaders, and a small
 * frame-sequence engine.
 */
public class GameScreen {
    private Font font;
    private int lineHeight;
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
    /**
     * -3 is the value restored whenever the main screen opens.
     */
    public static int lastPress = -3;
    public static boolean inputActive;
    public static boolean inputChanged;
    public static int selectedItem = -1;
    public static char[] inputBuffer = new char[10];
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
    public static int margin;
    public static int footerHeight;
    public static boolean menuOpen = false;
    public static int currentEffect;
    public static int currentSlot;
    public static int[] levelOffsets;
    public static byte[][] compressedBlocks;
    public static byte[] dataBlobA;
    public static int[] resourceIds2;
    public static short[] shortValues;
    public static short[] shapeData;
    public static byte[] byteValues;
    public static byte[] tileSubtypes;
    public static byte[] archiveBytes;
    public static Sprite[] items;
    public static short[] animationCounts;
    public static short[][] animationFrames;
    public static short[][] animationDurations;
    public static boolean[] visibleFlags;
    public static short[] levelFrameCounts;
    public static byte[][] byteTables;
    public static short[][][] animTable;
    public static short[][][] animFrames;
    public static short[][][] levelRectsC;
    public static short[] levelSpriteCounts;
    public static short[][] bonusTable;
    public static short[][][] spriteFrames;
    public static int[][][] intCube;
    public static byte[] levelSequenceCounts;
    public static boolean[][] boolGrid;
    public static int[][][] levelSpawns;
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
    private static String text300;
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
    private static char[][] wrappedText;
    public static boolean screenActive = false;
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
    public static Effect[] effects;
    public static int[] slotSpriteIds;
    public static int bonusTimer;
    public static int barState;
    public static int comboPending;
    public static int bonusPending;
    public static Sprite[] slotSprites;
    public static char maskChar = '*';
    public static int currentScreen;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    public static GameScreen instance;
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
    public static String pendingAction;
    public static String messageTitle;
    public static String pushMessageText;
    public static boolean upgradeEnabled;
    public static String midletVersion;
    public static String[] formatArgs;
    public static boolean screenChanged;
    public static int demoCount;

    /**
     * Returns true when the cell at frameIndex blocks the event. flags is the signed per-id byte
     * from dataBlobA. Some cases also play a slot animation one pixel below the target.
     */
    public static boolean checkTrigger(GameEvent event, int frameIndex,
            int targetX, int targetY) {

        boolean isBlocked = false;
        byte flags = dataBlobA[frameIndex];

        if (event.kind == 0) {
            // -127 and -125 are the two corner cells. They always block, and play their corner
            // animation only when that corner's state is 3.
            if (flags == -127) {
                if (cornerStates[0] == 3) {
                    slotSprites[cornerSpriteIds[0] - 4].play(event.value,
                            targetX, targetY + 1, 3);
                }
                isBlocked = true;
            } else if (flags == -125) {
                if (cornerStates[1] == 3) {
                    slotSprites[cornerSpriteIds[1] - 4].play(event.value,
                            targetX, targetY + 1, 3);
                }
                isBlocked = true;
            } else if ((flags & 1) != 0) {
                isBlocked = flags != ignoredFlag1
                        && flags != ignoredFlag2 && flags != ignoredFlag3
                        && flags != ignoredFlag4;
            }
        } else if (event.kind == 1) {
            isBlocked = effects[currentEffect].handleEvent(event.value, frameIndex, targetX, targetY, flags);
        } else if (EventRules.matches(event)) {
            if (effects[currentEffect].active) {
                if (flags == 1)
                    isBlocked = true;
                else if (flags == 2) {
                    // The mover starts only when the rule allows it and the effect is not busy.
                    // Otherwise a flags 2 cell does not block.
                    if (EventRules.canApply(event)
                            && !effects[currentEffect].busy) {
                        effects[currentEffect].mover.width = event.sourceWidth;
                        effects[currentEffect].mover.srcY = event.sourceY;
                        effects[currentEffect].mover.y = 0;
                        effects[currentEffect].mover.frame = targetY;
                        effects[currentEffect].mover.start(event.value);
                        isBlocked = true;
                    }
                } else if (flags == 3 && !EventRules.isFinished(event))
                    isBlocked = true;
            } else
                isBlocked = flags != 1;
        } else if (event.kind == 2) {
            if (flags == 1) {
                // Codes not listed here leave a flags 1 cell open.
                switch (event.code) {
                    case 1:
                    case 2:
                        isBlocked = !bonusActive;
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
                        isBlocked = bonusTimer <= 0;
                        break;
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        isBlocked = barState != 0;
                        break;
                    default:
                        break;
                }
            } else if (flags == -127) {
                slotSprites[slotSpriteIds[currentSlot] - 4]
                        .play(event.value, targetX, targetY + 1, 3);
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
                    openResourceStream(50332210));
            // Each of the 17 bases is the first int of its own array resource.
            levelOffsets = new int[17];
            for (int i = 0; i < levelOffsets.length; ++i) {
                int[] data = loadIntArray(622723910 + i);
                levelOffsets[i] = data[0];
            }
            visibleFlags = new boolean[15];
            levelFrameCounts = new short[15];
            byteTables = new byte[15][];
            animTable = new short[15][][];
            animFrames = new short[15][][];
            levelRectsC = new short[15][][];
            levelSpriteCounts = new short[15];
            bonusTable = new short[15][];
            spriteFrames = new short[15][][];
            intCube = new int[15][][];
            levelSequenceCounts = new byte[15];
            boolGrid = new boolean[15][];
            levelSpawns = new int[15][][];
            sequenceLengths = new byte[15][];
            compressedBlocks = new byte[4][];
            // Four length-prefixed blocks, each a short byte count followed by the bytes, later
            // picked by byteValues.
            for (int i = 0; i < 4; ++i) {
                compressedBlocks[i] = new byte[stream
                                                     .readShort()];
                stream.read(compressedBlocks[i]);
            }
            dataBlobA = new byte[870];
            resourceIds2 = new int[870];
            shortValues = new short[870];
            shapeData = new short[870];
            byteValues = new byte[833];
            tileSubtypes = new byte[833];
            archiveBytes = new byte[833];
            items = new Sprite[833];
            short i = 0;
            // Ids below 833 are image tiles of six bytes each: flags, then an index into
            // levelOffsets plus a signed byte added to that base, then patch block, subtype and
            // group byte. Their width and height are set only when loadLevel decodes the sprite.
            while (i < 833) {
                dataBlobA[i] = stream.readByte();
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
                dataBlobA[i] = stream.readByte();
                resourceIds2[i] = stream.readInt();
                shortValues[i] = stream.readShort();
                shapeData[i] = stream.readShort();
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
    private static void loadLevel(int index, int difficulty) {
        try {
            if (index == -1 || difficulty == -1)
                return;

            if (!visibleFlags[index]) {
                visibleFlags[index] = true;

                DataInputStream stream = new DataInputStream(
                        openResourceStream(50332211 + index));

                // Layout: a short action count, then for each action a byte count followed by that
                // many triples of shorts.
                short actionCount = stream.readShort();
                levelFrameCounts[index] = actionCount;
                byteTables[index] = new byte[actionCount];
                animTable[index] = new short[actionCount][];
                animFrames[index] = new short[actionCount][];
                levelRectsC[index] = new short[actionCount][];
                for (int i = 0; i < actionCount; ++i) {
                    byte tcount = stream.readByte();
                    byteTables[index][i] = tcount;
                    animTable[index][i] = new short[tcount];
                    animFrames[index][i] = new short[tcount];
                    levelRectsC[index][i] = new short[tcount];
                    for (int j = 0; j < tcount; ++j) {
                        animTable[index][i][j] = stream.readShort();
                        animFrames[index][i][j] = stream.readShort();
                        levelRectsC[index][i][j] = stream.readShort();
                    }
                }
                short effectCount = stream.readShort();
                levelSpriteCounts[index] = effectCount;
                bonusTable[index] = new short[effectCount];
                spriteFrames[index] = new short[effectCount][];
                intCube[index] = new int[effectCount][];
                for (int i = 0; i < effectCount; ++i) {
                    byte hcount = stream.readByte();
                    bonusTable[index][i] = hcount;
                    spriteFrames[index][i] = new short[hcount];
                    intCube[index][i] = new int[hcount];
                    for (int j = 0; j < hcount; ++j) {
                        spriteFrames[index][i][j] = stream.readShort();
                        // Stored values are ten times the file value, e.g. 25 becomes 250.
                        intCube[index][i][j] = stream.readShort() * 10;
                    }
                }
                byte difficultyCount = stream.readByte();
                levelSequenceCounts[index] = difficultyCount;
                boolGrid[index] = new boolean[difficultyCount];
                levelSpawns[index] = new int[difficultyCount][];
                sequenceLengths[index] = new byte[difficultyCount];
                for (int i = 0; i < difficultyCount; ++i) {
                    int[] mclips = newBitSet(833);
                    // 27 ints of 32 bits hold 864 bits, enough for one bit per sprite id below
                    // 833.
                    for (int j = 0; j < 27; ++j) {
                        mclips[j] = stream.readInt();
                    }
                    levelSpawns[index][i] = mclips;
                    byte mclipCount = stream.readByte();
                    sequenceLengths[index][i] = mclipCount;
                }

                stream.close();
            }
            // The bit set read above marks which sprite ids this difficulty needs.
            if (!boolGrid[index][difficulty]) {
                boolGrid[index][difficulty] = true;

                // pass 0 queues the sprite resources, pass 1 builds them
                for (int pass = 0; pass < 2; ++pass) {
                    for (int i = 0; i < 833; ++i) {
                        Sprite spr;
                        if (testBit(
                                levelSpawns[index][difficulty],
                                i)
                                && items[i] == null) {
                            // A sprite already loaded for another member of its group is reused
                            // instead of loading its resource again. In pass 0 only such shared
                            // sprites are stored.
                            spr = findTile(i, -1);
                            if (spr == null) {
                                int j = resourceIds2[i];
                                if (pass == 0) {
                                    queueLoad(j);
                                } else {
                                    byte[] buffer = loadResource(j);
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
                                shortValues[i] = (short) ((tileSubtypes[i] & 4) == 0 ? spr.width
                                        : spr.height);
                                shapeData[i] = (short) ((tileSubtypes[i] & 4) == 0 ? spr.height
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
    private static Sprite findTile(int spriteId, int action) {
        byte archiveRef = archiveBytes[spriteId];
        int actionCount = (archiveRef >> 4) & 0xF;
        int start = spriteId - (archiveRef & 0xF);
        int i = start;
        while (i < start + actionCount) {
            Sprite image = items[i];
            // With action -1, any already loaded member is returned, so members share one decoded
            // image. Otherwise the member whose subtype matches is returned, even while it is
            // still null.
            if (action == -1) {
                if (image != null) {
                    return image;
                }
            } else if (tileSubtypes[i] == action) {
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
    public static int[][] initSequence(int[][] state, int[] mclips,
            int mclip, int playCount, boolean loop, int startIndex) {
        int[] iData = state[0];
        state[1] = mclips;
        iData[7] = mclips.length;
        iData[11] = 0;
        // The total is the sum of all durations, e.g. {100, 50, 150} gives 300. An empty array
        // leaves no frame 0 for setSequenceBounds to read.
        for (int i = 0; i < iData[7]; ++i) {
            iData[11] += mclips[i];
        }
        iData[1] = (loop ? 1 : 0);
        iData[0] = mclip;
        iData[2] = startIndex;
        resetSequence(state, playCount);
        return state;
    }

    private static int[][] resetSequence(int[][] loop,
            int playCount) {

        int[] iData = loop[0];
        setSequenceBounds(loop, playCount);
        // Position starts at the near edge of the first frame visited: 0 going forward, the total
        // going backward.
        iData[4] = iData[5];
        iData[3] = playCount;
        updateSequence(loop);
        return loop;
    }

    public static int[][] seekSequence(int[][] mclipIndices,
            int targetIndex) {
        int[] iData;
        // Seeks by resetting to the first frame in the current direction, then moving by the
        // summed durations of the frames before the target. Slot 2 is cleared for the duration and
        // restored afterwards.
        int playCount = (iData = mclipIndices[0])[3];
        int storedStartIndex = iData[2];
        iData[2] = 0;
        resetSequence(mclipIndices, playCount);
        int newStartIndex = 0;
        int mclipIndex = playCount > 0 ? 0 : iData[7] - 1;
        // Forward sums durations 0 to target-1. Backward sums from the last frame down to
        // target+1: {100, 50, 150} with target 0 gives 200, moved as -200 from 300 to 100, which
        // lands in frame 0. moveSequence also scales this distance by slot 0.
        for (int i = 0; i < playCount * (targetIndex - mclipIndex); ++i) {
            newStartIndex += mclipIndices[1][playCount
                    * (i - mclipIndex)];
        }
        moveSequence(mclipIndices, newStartIndex);
        iData[2] = storedStartIndex;
        return mclipIndices;
    }

    public static void moveSequence(int[][] loop, int delta) {
        int[] iData;
        int playCount = (iData = loop[0])[3];
        // The step is scaled by direction and slot 0, so a zero delta or a stopped sequence
        // returns without touching slots 9 and 10.
        if ((delta *= playCount * iData[0]) == 0)
            return;
        iData[4] = iData[4] + delta;
        // One large step can cross several frames, so this keeps advancing until the position lies
        // inside the current bounds. Forward with {100, 50, 150}: 90 plus 80 is 170, which passes
        // frame 1 (100..150) and stops in frame 2 (150..300), 20 into it.
        while ((playCount > 0 && iData[4] >= iData[6])
                || (playCount < 0 && iData[4] <= iData[6])) {
            boolean isLastMclip = iData[8] == (playCount > 0 ? iData[7] - 1 : 0);
            if (!isLastMclip) {
                iData[8] = iData[8] + playCount;
                iData[5] = iData[6];
                iData[6] = iData[6] + playCount
                        * loop[1][iData[8]];
            } else if (iData[1] == 1) {
                // Looping wraps by the total length, e.g. forward 320 becomes 20, and the bounds
                // restart at the first frame before the check repeats.
                iData[4] = iData[4]
                        - playCount * iData[11];
                setSequenceBounds(loop, playCount);
            } else {
                // Without looping, the position is clamped to the far end and slot 0 is cleared.
                // Every later move then returns early until initSequence sets slot 0 again.
                iData[4] = playCount > 0 ? iData[11] : 0;
                iData[0] = 0;
                break;
            }
        }
        updateSequence(loop);
    }

    private static void setSequenceBounds(int[][] loop,
            int playCount) {

        int[] iData;
        // Only a direction of exactly 1 counts as forward. With {100, 50, 150}, forward bounds are
        // 0..100 on frame 0 and backward bounds are 300..150 on frame 2.
        if (playCount == 1) {
            (iData = loop[0])[8] = 0;
            iData[5] = 0;
            iData[6] = loop[1][0];
        } else {
            (iData = loop[0])[8] = iData[7] - 1;
            iData[5] = iData[11];
            iData[6] = iData[11]
                    - loop[1][iData[7] - 1];
        }
    }


    private static void updateSequence(int[][] loop) {
        int[] iData;
        (iData = loop[0])[9] = iData[3] > 0 ? iData[4]
                - iData[5] : iData[4] - iData[6];
        iData[10] = loop[1][iData[8]];
    }


    /**
     * Dispatches lifecycle commands. Only -2000000004 reports true.
     */
    private static boolean handleCommand(int action, int commandIndex,
            Object object) {

        boolean handled = false;
        switch (action) {
            case -2000000010:
                paintOverlay((Graphics) object);
                break;
            case -2000000009:
                updateState(commandIndex);
                break;
            case -2000000007:
                // History is cleared so back does not return past screen 2000000001.
                screenStack.removeAllElements();
                cursorStack.removeAllElements();
                showScreen(2000000001);
                break;
            case -2000000006:
                // Runs once; later calls keep the texts and sprites already loaded.
                if (!textsLoaded) {
                    text275 = getText(570360275);
                    text274 = getText(570360274);
                    text277 = getText(570360277);
                    text279 = getText(570360279);
                    text278 = getText(570360278);
                    text280 = getText(570360280);
                    titleText = messageTitle;
                    text281 = getText(570360281);
                    getText(0);
                    getText(0);
                    initTexts();
                    getText(570360288);
                    versionPrefix = getText(570360283);
                    versionSuffix = getText(570360284);
                    getText(0);
                    footerLeftSprite = loadSprite(572064114);
                    footerRightSprite = loadSprite(572064115);
                    // The footer is at least as tall as the left footer sprite.
                    footerHeight = Math.max(footerHeight, footerLeftSprite.height);
                    textSet290 = loadTextArray(570360290, 5, (String[]) null);
                    textSet295 = loadTextArray(570360295, 5, (String[]) null);
                    textSet307 = loadTextArray(570360307, 3, (String[]) null);
                    lineBuffers = new char[3][];
                    text300 = getText(570360300);
                    text302 = getText(570360302);
                    text301 = getText(570360301);
                    getText(570360357);
                    text367 = getText(570360367);
                    text368 = getText(570360368);
                    text365 = getText(570360365);
                    text366 = getText(570360366);
                    text328 = getText(570360328);
                    text329 = getText(570360329);
                    text330 = getText(570360330);
                    text331 = getText(570360331);
                    text332 = getText(570360332);
                    text333 = getText(570360333);
                    // Formatted once with the formatArgs current at load time; later changes to
                    // formatArgs do not reach it.
                    text334 = formatMessage(getText(570360334), formatArgs);
                    text335 = getText(570360335);
                    text337 = getText(570360337);
                    // The wrap width leaves the margin on both sides plus 4 more pixels.
                    wrappedText = instance.wrapText(getText(570360289), screenWidth - (margin << 1) - 4);
                    int[] textIds = loadIntArray(622723979);
                    joinedText = new String();
                    for (int i = 0; i < textIds.length; i++) {
                        // Every text, the last included, is followed by a blank line.
                        joinedText = new StringBuffer().append(joinedText).append(getText(textIds[i])).append("\n\n").toString();
                    }
                    text336 = formatMessage(getText(570360336), formatArgs);
                    textList = new String[]{text328, text329, text330, text331, text332};
                    spriteSet = loadSpriteRange(572064104, 5);
                    sprite113 = loadSprite(572064113);
                    sprite109 = loadSprite(572064109);
                    sprite110 = loadSprite(572064110);
                    sprite111 = loadSprite(572064111);
                    sprite112 = loadSprite(572064112);
                    headerSprite = loadSprite(33555295);
                    textsLoaded = true;
                }
                break;
            case -2000000005:
                // Queues resources read by the -2000000006 case, including the id list used for
                // joinedText, so they can be fetched together beforehand.
                if (!textsLoaded) {
                    queueLoad(622723930);
                    queueLoad(622723933);
                    queueLoad(0);
                    queueLoad(622723979);
                }
                break;
            case -2000000004:
                screenStack = new Stack<>();
                cursorStack = new Stack<>();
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

    private static void showScreen(int screen) {
        int cursorIndex = 0;
        int stateFlags = 0;
        needsRepaint = true;
        // -1 and 0 start from an empty history. 8 returns to the screen and cursor saved on the
        // stacks.
        if (screen != -1 && screen != 0) {
            if (screen == 8) {
                screen = popFirstState();
                cursorIndex = popSecondState();
            }
        } else {
            clearStacks();
        }
        switch (screen) {
            case 0: {
                lastPress = -3;
                menuOpen = false;
                showList(mainMenuLabels, instance, null, null);
                int top = margin + headerSprite.height + instance.lineHeight;
                int bottom = screenHeight - (margin + footerHeight);
                // Centred in the area between the header plus one text line and the footer.
                setOverlayRect(screenWidth >> 1, top + (bottom - top) / 2,
                        screenWidth, bottom - top, 176);
                stateFlags = 17;
                setSystemTimer(184550242);
                break;
            }
            case 2: {
                showScores(computeTotals());
                int top = margin + headerSprite.height + instance.lineHeight;
                int bottom = screenHeight - (margin + footerHeight);
                setOverlayRect(screenWidth >> 1, top + (bottom - top) / 2,
                        screenWidth, bottom - top, 176);
                break;
            }
            case 5:
                showTextScreen(1, text279, null);
                stateFlags = 4;
                break;
            case 6:
                showTextScreen(0, text278, null);
                stateFlags = 1;
                break;
            case 7:
                showMessage(new StringBuffer().append(versionPrefix).append("\nv").append(midletVersion).append(versionSuffix)
                        .append("\n\n$Name: DINER2_20080909-0902_J $").toString(), instance, text280, null);
                break;
            case 13:
            case 14:
                prepareScroll();
                scrollFinished = false;
                // The scroll distance is one screen width per unit of scrollSpeed.
                scrollPixels = screenWidth * scrollSpeed;
                stateFlags = 1;
                break;
            case 16:
                showMessage(endlessShiftText, instance, "ENDLESS SHIFT", "DEMO");
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                stateFlags = 0;
                break;
            // Without demo upgrades this falls through to the Demo Complete message.
            case 24:
                if (demoEnabled && upgradeEnabled) {
                    showTextScreen(5, "Upgrade", null);
                    stateFlags = 3;
                    break;
                }
            case 17:
                showMessage(demoExpiredText, instance, "Demo", "Demo Complete");
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                stateFlags = 3;
                break;
            case 18:
                showMessage(demoFailText, instance, "Demo", null);
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                stateFlags = 3;
                break;
            case 19:
                if ((demoFlags & 4) != 0)
                    showMessage(formatMessage(
                            demoActivationCountText,
                            new String[]{String.valueOf(demoCount)}),
                            instance, "Demo", null);
                else
                    showMessage(demoTimeLimitText, instance,
                            "Demo", null);
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                stateFlags = 3;
                break;
            case 20:
                showMessage(demoUpgradeUrlText, instance, "Demo", null);
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                break;
            case 21:
                showMessage(demoCompleteText, instance, "Demo", "Demo Complete");
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                stateFlags = 2;
                break;
            case 22:
                showMessage(demoPurchaseText, instance, "Demo", null);
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                stateFlags = 3;
                break;
            case 23:
                showMessage(unescape(pushMessageText), instance, messageTitle, null);
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                // pendingAction must be non-null when this screen is shown.
                if (pendingAction.equals("push")) {
                    stateFlags = 3;
                    break;
                }
                stateFlags = 2;
                break;
            case 25:
                // Without demo upgrades this falls through to the phone error message.
                if (demoEnabled && upgradeEnabled) {
                    inputLabels = new String[1];
                    inputLabels[0] = "Your phone number";
                    showMenu(inputLabels, instance, "Upgrade", "");
                    setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 9 / 10, screenHeight / 2, 20);
                    stateFlags = 3;
                    break;
                }
            case 26:
                showMessage(demoPhoneError, instance, "Error", null);
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                stateFlags = 2;
                break;
            case 27:
                showMessage(demoPhoneSucceed, instance, "Upgrade", null);
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                stateFlags = 2;
                break;
            case 28:
                showMessage(demoPhoneFail, instance, "Error", null);
                setOverlayRect(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                stateFlags = 2;
                break;
            default:
                break;
        }
        setSelection(cursorIndex);
        // Every screen but the main one gets the back flag 2 while history remains.
        if (canGoBack() && screen != 0) {
            stateFlags |= 2;
        }
        // Soft keys are left unchanged for 2000000001.
        if (screen != 2000000001) {
            setSoftKeys(stateFlags);
        }
        currentScreen = screen;
        refresh();
        screenChanged = true;
    }


    private static boolean isScreenActive() {
        return screenActive;
    }

}
