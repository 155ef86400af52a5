import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game
{
    private Font font;
    private int lineHeight;
    private static String infoText;
    private static String aboutText;
    private static String creditsText;
    private static String helpText;
    private static String backLabel;
    private static String footerText;
    private static String retryText2;
    private static String helpText2;
    private static String failText;
    private static String okText;
    private static String fullText;
    private static String footerText2;
    private static String[] labels;
    private static String[] extraLabels;
    private static int mode2;
    public static int status = 0;
    private static Game instance;
    private static int counter;
    private static char[] textBuffer;
    private static int clipBottom;
    private static int cursorY;
    private static int rowCount;
    private static int cursorX;
    private static boolean dirty = true;
    private static SpriteFrame bigSprite;
    private static SpriteFrame prevArrow;
    private static SpriteFrame cursorIcon;
    private static SpriteFrame prevArrow2;
    private static int softKeyOffset;
    private static int footerGap;
    private static boolean finished = false;
    static short[] frameW;
    static byte[] byteTable;
    private static byte[] frameExtra;
    static SpriteFrame[] frames;
    static int[][][] frameTable;
    private static String startItemLabel;
    private static String statsLabel;
    private static String levelLabel;
    private static String soundLabel;
    private static String aboutLabel;
    private static String exitLabel2;
    private static int pendingAction = 0;
    private static boolean initialized = false;
    private static Stack eventStack;
    private static Stack cursorStack;
    private static Integer[] pooledInts;
    private static String[] menuItems2;
    private static String versionSuffix;
    private static String titleLine;
    private static int bestLevel;
    private static String[] pageTitles;
    private static String indexFormat;
    private static String blankPageText;
    private static String pageNumberFormat;
    private static String footnote;
    private static SpriteFrame titleSprite;
    private static char[] pageChars;
    private static int levelPage;
    private static char[][] scrollText;
    private static int currentLevel;
    private static int initialCursor;
    private static int[] levelSizes;
    private static Random random;
    private static int phase2;
    private static int screenHeight;
    private static int screenWidth;
    private static Game canvas;
    private static int bestScoreTarget;
    private static int totalLevels;
    private static String bonusLabel;
    private static String gameOverLabel;
    private static String continueLabel;
    private static String victoryLabel;
    private static String bonusText;
    private static String victoryDetail;
    private static String bonusDetail;
    private static int levelCount;
    private static int flags;
    private static int currentMode;
    private static boolean fullVersion;
    private static int currentLevel2;
    private static boolean demoMode;
    private static String versionCode;
    private static int inputTick;
    private static boolean frameDone;
    private static int bonusCount2;
    private static int scoreLimit;

    private static SpriteFrame findSpriteAt(int index, int slot)
    {
        int count = (frameExtra[index] >> 4) & 0xf;
        int base = index - (frameExtra[index] & 0xf);
        for (int i = base; i < base + count; i++)
        {
            SpriteFrame frame = frames[i];
            if ( frame != null)
                return frame;
        }
        return null;
    }

    // Slot 0 holds the twelve state values, slot 1 the block sizes.
    public static int[][] createScrollState()
    {
        return new int[][] {new int[12], null};
    }

    public static int[][] initScroll(int[][] scrollData, int[] blockSizes, int startBlock, int direction, boolean wrap, int startOffset)
    {
        int[] values = scrollData[0];
        scrollData[1] = blockSizes;
        values[7] = blockSizes.length;
        values[11] = 0;

        for (int i = 0; i < values[7]; i++)
        {
            values[11] += blockSizes[i];
        }

        values[1] = wrap ? 1 : 0;
        values[0] = 1;
        values[2] = startOffset;
        scrollStart(scrollData, direction);

        return scrollData;
    }

    private static int[][] scrollStart(int[][] scrollData, int dir)
    {
        int[] values = scrollData[0];
        resetScrollPosition(scrollData, dir);
        values[4] = values[5];
        values[3] = dir;
        updateScrollValues(scrollData);

        return scrollData;
    }

    public static int[][] scrollBy(int[][] scrollData, int block)
    {
        int[] values = scrollData[0];
        int dir = values[3];
        int savedOffset = values[2];
        values[2] = 0;
        scrollStart(scrollData, dir);
        int shift = 0;
        int first;

        if (dir > 0)
        {
            first = 0;
        }
        else
        {
            first = values[7] - 1;
        }

        for (int i = 0; i < dir * (block - first); i++)
        {
            shift += scrollData[1][dir * (i - first)];
        }

        advanceScroll(scrollData, shift);
        values[2] = savedOffset;

        return scrollData;
    }

    public static void advanceScroll(int[][] scrollData, int amount)
    {
        int[] values = scrollData[0];
        int direction = values[3];
        amount *= direction * values[0];

        if (amount == 0)
        {
            return;
        }

        boolean edgeReached = false;
        values[4] += amount;

        while ((direction > 0 && values[4] >= values[6]) || (direction < 0 && values[4] <= values[6]))
        {
            edgeReached = values[8] == (direction > 0 ? values[7] - 1 : 0);

            if (!edgeReached)
            {
                values[8] += direction;
                values[5] = values[6];
                values[6] += direction * scrollData[1][values[8]];
            }
            else
            {
                if (values[1] == 1)
                {
                    values[4] -= direction * values[11];
                    resetScrollPosition(scrollData, direction);
                }
                else
                {
                    values[4] = direction > 0 ? values[11] : 0;
                    values[0] = 0;
                    break;
                }
            }
        }

        updateScrollValues(scrollData);
    }

    private static void resetScrollPosition(int[][] scrollData, int direction)
    {
        int[] values = scrollData[0];

        if (direction == 1)
        {
            values[8] = 0;
            values[5] = 0;
            values[6] = scrollData[1][0];
        }
        else
        {
            values[8] = values[7] - 1;
            values[5] = values[11];
            values[6] = values[11] - scrollData[1][values[7] - 1];
        }
    }

    private static void updateScrollValues(int[][] scrollData)
    {
        int[] values = scrollData[0];
        values[9] = values[3] > 0 ? values[4] - values[5] : values[4] - values[6];
        values[10] = scrollData[1][values[8]];
    }

    private static boolean handleCommand(int cmd, int arg, Object data)
    {
        boolean handled = false;
        switch (cmd)
        {
            case -2000000010:
                paintScreen((Graphics) data);
                break;
            case -2000000009:
            {
                int previousPhase = phase2;
                int nextScreen = 2000000000;

                frameDone = true;
                boolean actionTriggered = isFlagSet(2097152);

                if (actionTriggered && (phase2 == 2000000001))
                {
                    takeFlag(2097152);
                    actionTriggered = false;
                }

                if (actionTriggered)
                {
                    if ((mode2 == -3) || (mode2 == 1) || (mode2 == 0))
                    {
                        if (previousPhase == 5)
                        {
                            resetEffects();
                        }
                        if (previousPhase == -2000000003)
                        {
                            nextScreen = 0;
                        }
                        else if (previousPhase == 0)
                        {
                            nextScreen = -2000000000;
                        }
                        else if (!eventStack.empty())
                        {
                            nextScreen = 8;
                        }
                        takeFlag(2097152);
                    }
                    if ((previousPhase == 21) || (previousPhase == 22))
                    {
                        nextScreen = 0;
                    }
                }
                else
                {
                    switch (previousPhase)
                    {
                        case 0:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 22:
                        {
                            boolean selected = (takeFlag(16) || takeFlag(4194304));

                            if (previousPhase == 18)
                            {
                                selected = true;
                            }

                            if (selected)
                            {
                                pushState(previousPhase, rowCount);
                                String itemStr = getCurrentItem();
                                switch (previousPhase)
                                {
                                    case 0:
                                        if (!itemStr.equals(null))
                                        {
                                            if (itemStr.equals(startItemLabel))
                                            {
                                                currentLevel = initialCursor;
                                                bestLevel = currentLevel;

                                                if ((fullVersion) && ((flags & 1) != 0) && (currentLevel >= scoreLimit))
                                                {
                                                    currentLevel = scoreLimit - 1;
                                                    bestLevel = currentLevel;
                                                }
                                                levelPage = currentLevel / 5;
                                                nextScreen = 13;

                                                if (fullVersion)
                                                {
                                                    if ((flags & 4) != 0)
                                                    {
                                                        if (bonusCount2 > 0)
                                                        {
                                                            nextScreen = 19;
                                                        }
                                                        else
                                                        {
                                                            nextScreen = 17;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        nextScreen = 19;
                                                    }
                                                }
                                            }
                                            else if (itemStr.equals(statsLabel))
                                            {
                                                nextScreen = 2;
                                            }
                                            else if (itemStr.equals(levelLabel))
                                            {
                                                nextScreen = 5;
                                            }
                                            else if (itemStr.equals(soundLabel))
                                            {
                                                nextScreen = 6;
                                            }
                                            else if (itemStr.equals(aboutLabel))
                                            {
                                                nextScreen = 7;
                                            }
                                            else if (fullVersion && itemStr.equals(bonusLabel))
                                            {
                                                if (currentMode == bestScoreTarget && continueLabel != null)
                                                {
                                                    nextScreen = 18;
                                                }
                                                else
                                                {
                                                    nextScreen = 20;
                                                }
                                            }
                                            else
                                            {
                                                nextScreen = -2000000000;
                                            }
                                        }
                                        break;
                                    case 15:
                                        nextScreen = -1;
                                        break;
                                    case 19:
                                        nextScreen = 13;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 13:
                        case 14:
                        {
                            int delta = 0;
                            boolean selected = (takeFlag(16) || takeFlag(4194304));
                            if (selected)
                            {
                                if (initialCursor == 0)
                                {
                                    nextScreen = 15;
                                }
                                else
                                {
                                    nextScreen = -1;
                                }
                                if (fullVersion && ((flags & 4) != 0))
                                {
                                }
                            }
                            else if (takeFlag(32))
                            {
                                delta = 5;
                            }
                            else if (takeFlag(64))
                            {
                                delta = -5;
                            }
                            if (delta == 0)
                            {
                                delta = rowCount - (currentLevel % 5);
                            }
                            if (delta != 0)
                            {
                                int movement = Math.min(delta, bestLevel - currentLevel);
                                if ((currentLevel + movement <= bestLevel) && (currentLevel + movement >= 0))
                                {
                                    currentLevel += movement;
                                }
                                levelPage = currentLevel / 5;
                                int selectedRow = showLevelPage();
                                scrollTo(selectedRow);
                            }
                            break;
                        }
                        case 23:
                            if (currentLevel2 == bestScoreTarget)
                            {
                            }
                            break;
                        case 2000000001:
                            switch (pendingAction)
                            {
                                case 1:
                                    pushState(0, 0);
                                    nextScreen = 2;
                                    break;
                                case 2:
                                    pushState(0, 0);
                                    nextScreen = 13;
                                    break;
                                default:
                                    nextScreen = 0;
                                    break;
                            }
                            pendingAction = 0;
                            break;
                        default:
                            break;
                    }
                }

                if (nextScreen != 2000000000)
                {
                    setScreenState(nextScreen);
                }

                if (nextScreen == -2000000000)
                {
                    finished = true;
                }
                break;
            }
            case -2000000007:
                eventStack.removeAllElements();
                cursorStack.removeAllElements();
                setScreenState(2000000001);
                break;
            case -2000000006:
                if (!initialized)
                {
                    startItemLabel = lookupString(570360121);
                    if (fullVersion)
                    {
                        startItemLabel = lookupString(570360194);
                    }
                    statsLabel = lookupString(570360122);
                    levelLabel = lookupString(570360124);
                    soundLabel = lookupString(570360123);
                    aboutLabel = lookupString(570360125);

                    if (fullVersion)
                    {
                        bonusLabel = lookupString(570360192);
                        if (currentMode == bestScoreTarget && continueLabel != null)
                        {
                            gameOverLabel = lookupString(570360188);
                        }
                        else
                        {
                            gameOverLabel = lookupString(570360189);
                        }
                        if (currentMode == bestScoreTarget && continueLabel != null)
                        {
                            victoryLabel = lookupString(570360196);
                        }
                        else
                        {
                            victoryLabel = lookupString(570360189);
                        }

                        if ((flags & 2) != 0)
                        {
                            bonusText = fillArgs(lookupString(570360191), new String[]
                            {
                                String.valueOf(levelCount)
                            });
                        }
                        else if ((flags & 1) != 0)
                        {
                            bonusText = fillArgs(lookupString(570360190), new String[]
                            {
                                String.valueOf(scoreLimit)
                            });
                        }

                        victoryDetail = lookupString(570360193);
                        bonusDetail = lookupString(570360194);
                        lookupString(570360196);
                        lookupString(570360197);
                        lookupString(570360198);
                        lookupString(570360199);
                        lookupString(570360200);
                        lookupString(570360201);
                    }
                    exitLabel2 = lookupString(570360126);

                    lookupString(0);
                    lookupString(0);

                    Vector menuVector = new Vector(10);

                    if (fullVersion)
                    {
                        menuVector.addElement(bonusLabel);
                    }
                    menuVector.addElement(startItemLabel);
                    menuVector.addElement(statsLabel);
                    if (!demoMode)
                    {
                        menuVector.addElement(levelLabel);
                    }

                    menuVector.addElement(soundLabel);
                    menuVector.addElement(aboutLabel);
                    menuVector.addElement(exitLabel2);

                    menuItems2 = vectorToArray(menuVector);
                    lookupString(570360133);
                    titleLine = lookupString(570360128);
                    versionSuffix = lookupString(570360129);
                    lookupString(0);
                    bigSprite = loadSprite(571015724);
                    prevArrow = loadSprite(571015725);
                    prevArrow2 = loadSprite(571015726);
                    cursorIcon = loadSprite(571015727);
                    footerGap = Math.max(footerGap, bigSprite.height);
                    pageTitles = loadLabels(570360140, 3);
                    indexFormat = lookupString(570360145);
                    blankPageText = lookupString(570360147);
                    footnote = lookupString(570360146);
                    pageNumberFormat = lookupString(570360170);
                    infoText = lookupString(570360180);
                    aboutText = lookupString(570360181);
                    creditsText = lookupString(570360178);
                    helpText = lookupString(570360179);
                    backLabel = lookupString(570360183);
                    footerText = lookupString(570360184);
                    lookupString(570360185);
                    retryText2 = lookupString(570360186);
                    helpText2 = lookupString(570360187);
                    failText = lookupString(570360149);
                    okText = lookupString(570360150);
                    lookupString(570360151);
                    footerText2 = lookupString(570360152);
                    scrollText = canvas.wrapText(lookupString(570360134), screenWidth - (softKeyOffset << 1) - 4);
                    int[] fullIds = loadIntArray(621478450);

                    fullText = new String();
                    for (int i = 0; i < fullIds.length; i++)
                    {
                        fullText = fullText + lookupString(fullIds[i]) + "\n\n";
                    }
                    labels = new String[]
                    {
                        backLabel, footerText, retryText2, helpText2
                    };
                    initialized = true;
                }
                break;
            case -2000000005:
                if (!initialized)
                {
                    pushPending(621478411);
                    pushPending(621478414);
                    pushPending(0);
                    pushPending(621478450);
                    pushPending(0);
                }
                break;
            case -2000000004:
                handled = true;
                eventStack = new Stack();
                cursorStack = new Stack();
                if (pooledInts == null)
                {
                    pooledInts = new Integer[30];
                    for (int i = 0; i < pooledInts.length; i++)
                    {
                        pooledInts[i] = new Integer(i);
                    }
                }
                break;
            default:
                break;
        }
        return handled;
    }

    private static void setScreenState(int nextScreen)
    {
        int savedChoice = 0;
        int menuFlags = 0;
        dirty = true;

        if ((nextScreen != -1) && (nextScreen != 0))
        {
            if (nextScreen == 8)
            {
                nextScreen = ((Integer) eventStack.pop()).intValue();
                savedChoice = ((Integer) cursorStack.pop()).intValue();
            }
        }
        else
        {
            eventStack.removeAllElements();
            cursorStack.removeAllElements();
        }

        switch (nextScreen)
        {
            case 0:
                mode2 = -3;
                finished = false;

                showMessage(menuItems2, canvas, null, null);

                setBounds(screenWidth >> 1, softKeyOffset + titleSprite.height + canvas.lineHeight, screenWidth, screenHeight, 404);
                menuFlags = 17;
                setLayer(251658772);
                break;

            case 2:
            {
                int[] total = new int[1];
                for (int i = 0; i < 15; i++)
                {
                    total[0] += levelSizes[i];
                }
                StringBuffer results = new StringBuffer(100);
                results.append('\u000b').append(total[0]);

                showTextDialog(results.toString(), canvas, statsLabel, null);
                break;
            }

            case 5:
                showDialogOfType(1, levelLabel, null);
                menuFlags = 4;
                break;

            case 6:
                showDialogOfType(0, soundLabel, null);
                menuFlags = 1;
                break;

            case 7:
                showTextDialog(titleLine + "\nv" + versionCode + versionSuffix, canvas, aboutLabel, null);
                break;

            case 13:
            case 14:
                savedChoice = showLevelPage();
                menuFlags = 1;
                break;

            case 15:
                showTextDialog(failText, canvas, backLabel, null);
                menuFlags = 1;
                break;

            case 16:
                showTextDialog((String) null, canvas, "ENDLESS SHIFT", "DEMO");
                setBounds(screenWidth / 2, screenHeight / 2, (screenWidth << 1) / 3, 0, 176);
                menuFlags = 0;
                break;

            case 17:
                showTextDialog("\n" + victoryLabel, canvas, victoryDetail, null);
                setBounds(screenWidth / 2, screenHeight / 2, (screenWidth << 1) / 3, 0, 176);
                if ((currentMode == bestScoreTarget) && (continueLabel != null))
                {
                    menuFlags = 3;
                }
                else
                {
                    menuFlags = 2;
                }
                break;

            case 19:
                showTextDialog("\n" + bonusText, canvas, bonusDetail, null);
                setBounds(screenWidth / 2, screenHeight / 2, (screenWidth << 1) / 3, 0, 176);
                menuFlags = 3;
                break;

            case 20:
                showTextDialog("\n" + gameOverLabel, canvas, lookupString(570360202), null);
                setBounds(screenWidth / 2, screenHeight / 2, (screenWidth << 1) / 3, 0, 176);
                break;

            case 21:
                showTextDialog("\n" + victoryLabel, canvas, victoryDetail, null);
                setBounds(screenWidth / 2, screenHeight / 2, (screenWidth << 1) / 3, 0, 176);
                menuFlags = 2;
                break;

            case 22:
                showTextDialog("\n" + victoryLabel, canvas, victoryDetail, null);
                setBounds(screenWidth / 2, screenHeight / 2, (screenWidth << 1) / 3, 0, 176);
                if ((currentMode == bestScoreTarget) && (continueLabel != null))
                {
                    menuFlags = 3;
                }
                else
                {
                    menuFlags = 2;
                }
                break;

            case 23:
                if ((currentLevel2 != totalLevels) && (currentLevel2 != bestScoreTarget))
                {
                    break;
                }
                showTextDialog(unescape((String) null), canvas, null, null);
                setBounds(screenWidth / 2, screenHeight / 2, (screenWidth << 1) / 3, 0, 176);
                menuFlags = 2;
                break;

            default:
                break;
        }

        scrollTo(savedChoice);

        if ((!eventStack.empty()) && (nextScreen != 0))
        {
            menuFlags |= 2;
        }

        if (nextScreen != 2000000001)
        {
            setMenuFlags(menuFlags);
        }

        phase2 = nextScreen;

        inputTick = 0;
        frameDone = true;
    }

    private static void paintScreen(Graphics g)
    {
        if (phase2 == 0)
        {
            titleSprite.drawAnchored(g, screenWidth >> 1, softKeyOffset + 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (phase2 == 13 || phase2 == 14)
        {
            int h = canvas.lineHeight * 3 + 1;
            int y = screenHeight - softKeyOffset;
            int w = screenWidth - (softKeyOffset << 1);

            g.setColor(16770766);
            g.fillRect(softKeyOffset, y - h - 2, w, h + 2);
            canvas.drawText(g, pageChars, screenWidth >> 1, y - h + canvas.lineHeight + 2, Graphics.TOP | Graphics.HCENTER);
            if (levelPage < bestLevel / 5)
            {
                cursorIcon.drawAnchored(g, screenWidth - softKeyOffset - 5, canvas.lineHeight + 2, Graphics.LEFT | Graphics.VCENTER);
            }
            if (levelPage > 0)
            {
                prevArrow2.drawAnchored(g, softKeyOffset + 5, canvas.lineHeight + 2, Graphics.RIGHT | Graphics.VCENTER);
            }
        }
        if (mode2 == 2 && phase2 == 5)
        {
            int y = clipBottom - (canvas.lineHeight * scrollText[1].length);
            for (int i = 0; i < scrollText[1].length; i++)
            {
                canvas.drawTextAt(g, scrollText[0], scrollText[1][i], scrollText[2][i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += canvas.lineHeight;
            }
        }
    }

    private static void pushState(int state, int returnTo)
    {
        eventStack.push(pooledInts[state]);
        cursorStack.push(pooledInts[returnTo]);
    }

    private static int showLevelPage()
    {
        int pageTotal = levelSizes[currentLevel];
        pageChars = pageTotal == 0 ? blankPageText.toCharArray() : fillArgs(indexFormat, new String[]
        {
            String.valueOf(pageTotal)
        }).toCharArray();
        int firstLevel = levelPage * 5;
        int end = Math.min(((levelPage + 1) * 5), bestLevel + 1);
        int activeLevel = currentLevel % 5;
        String[] items = new String[end - firstLevel];
        for (int levelIndex = firstLevel; levelIndex < end; levelIndex++)
        {
            items[levelIndex - firstLevel] = fillArgs(pageNumberFormat, new String[]
            {
                String.valueOf(levelIndex - firstLevel + 1)
            });
        }

        showMessage(items, canvas, pageTitles[levelPage], null);

        setBounds(screenWidth >> 1, softKeyOffset + canvas.lineHeight + 4, screenWidth, screenHeight * 2 / 3, 276);

        return activeLevel;
    }
}
