import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen {
    private Font font;
    private Sprite glyphSheet;
    private int lineHeight;
    private int[] lineStarts;
    private int[] lineWidths;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphWidths;
    private byte[] glyphHeights;
    private byte[] glyphOffsets;
    public static String titleText;
    public static String versionText;
    public static String platformName;
    private static Vector queue = new Vector<>(3);
    public static int dialogResult = -3;
    public static boolean paused;
    public static int pointerX = -1;
    public static int pointerY = -1;
    private static int[] resourceTable;
    public static int screenStatus;
    public static boolean menuVisible;
    public static boolean overlayVisible;
    private static int[] position = new int[2];
    public static boolean needsRepaint = true;
    public static Sprite titleSprite;
    public static Sprite promoSprite;
    public static int margin;
    public static boolean waitingForInput = false;
    public static int offsetX;
    public static int offsetY;
    public static byte[] data;
    public static short[] shortData;
    public static short[][][] frameTable;
    public static boolean[][] flags;
    public static String infoText;
    public static String aboutText;
    public static String helpText;
    private static boolean started = false;
    public static String bonusText;
    private static int countdownTimer;
    private static String exitQuestion;
    private static int returnState = 2000000000;
    private static String[] menuItems;
    private static String menuTitle;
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
    public static String scoreFormat;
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
    private static Thread loaderThread;
    public static String loadingText;
    private static int slideIndex;
    private static int[] slideIds;
    private static Sprite[] slides;
    public static final int[] defaultSequence = {2, -2000000000};
    public static final Object[] defaultParams = {null, null, new Integer(570360369)};
    /**
     * A static field accessed through a null-typed expression is resolved at compile time. It
     * never dereferences the null, so no NullPointerException occurs.
     */
    private static int[] sequence = ((GameScreen) null).defaultSequence;
    private static Object[] params;
    private static int sequenceIndex;
    public static int unsentScores;
    public static Actor loadingActor;
    public static int variantCount;
    public static final int companionCount = ((GameScreen) null).companionData.length / 2 - 1;
    public static final int alternateCount = ((GameScreen) null).alternateData.length - 1;
    public static final int optionCount = ((GameScreen) null).optionData.length - 1;
    public static final int heroCount = ((GameScreen) null).heroData.length / 3 - 2;
    public static int lives;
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
    public static int score;
    public static Entity[] entities;
    public static byte[] choiceTypes;
    public static Actor hero;
    public static Actor companion;
    public static Sprite[] variantSprites;
    public static int promoState;
    public static int state;
    public static int screenHeight;
    public static int screenWidth;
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
                    loadStrings();
                    exitQuestion = getText(570360355);
                    menuTitle = getText(570360356);
                    playText = getText(570360353);
                    restartText = getText(570360352);
                    helpItemText = getText(570360278);
                    soundItemText = getText(570360279);
                    // With promo enabled, the exit item launches the promo instead of asking to
                    // quit.
                    if (!promoEnabled) {
                        exitItemText = getText(570360354);
                    } else {
                        exitItemText = getText(570360281);
                    }
                    // Menu items are matched by text in updateMenu, so these strings must be
                    // distinct. Restart is omitted with promo enabled, and Sound is omitted when
                    // unsupported.
                    Vector vector;
                    (vector = new Vector<>(5)).addElement(playText);
                    if (!promoEnabled) {
                        vector.addElement(restartText);
                    }
                    if (!soundUnsupported) {
                        vector.addElement(soundItemText);
                    }
                    vector.addElement(helpItemText);
                    vector.addElement(exitItemText);
                    menuItems = toArray(vector);
                    levelTitleFormat = getText(570360357);
                    goalFormat = getText(570360358);
                    nextText = getText(570360360);
                    retryText = getText(570360361);
                    passedTitle = getText(570360362);
                    failedTitle = getText(570360363);
                    lastLevelTitle = getText(570360364);
                    scoreFormat = getText(570360359);
                    bonusMessage = bonusText;
                    // There are three equal cells across the width inside the margins. Screen 240
                    // with margin 10 gives cellSize 73 and cellPadding 7.
                    cellSize = (screenWidth - (margin << 1)) / 3;
                    cellPadding = cellSize / 10;
                    startTask(3, null);
                }
                break;
            case -2000000005:
                loadGroup(622723931);
                break;
            case -2000000001:
                // pausing during play opens the menu
                if (state == 0) {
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
        // Every state except play closes the overlay first. Play instead just clears
        // overlayVisible.
        if (newState != 0) {
            closeOverlay();
        }
        switch (newState) {
            case 0:
                returnState = 2000000000;
                overlayVisible = false;
                margin = 0;
                startGame();
                softkeys = 8;
                break;
            case 1:
                returnState = 2000000000;
                loadLevel(level);
                showLevelResult(true);
                resetClock();
                softkeys = 1;
                break;
            case 2:
                showLevelResult(false);
                // Progress is only made on a non-endless pass. The score is saved against the
                // level just played, and then level is advanced so saveProgress stores the next
                // one.
                if (!endless && score >= targetScore) {
                    // Level 49 is the last level, so it gets its own sound.
                    if (level == 49) {
                        playSound(184550252);
                    } else {
                        playSound(184550253);
                    }
                    saveScore(0, level, score);
                    if (unsentScores > 0) {
                        flushScores();
                    }
                    level++;
                    saveProgress();
                }
                softkeys = 1;
                break;
            case 3:
                returnState = 0;
                showMenu(menuItems, textRenderer, menuTitle, null);
                layoutText(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                menuVisible = true;
                softkeys = 1;
                break;
            case 4:
                returnState = 3;
                showDialog(0, helpItemText, null);
                softkeys = 1;
                break;
            case 5:
                returnState = 3;
                showDialog(1, soundItemText, null);
                softkeys = 4;
                break;
            case 6:
                returnState = 3;
                if (confirmState == 1) {
                    showDialog(2, new StringBuffer().append(restartText).append("?").toString(), null);
                } else {
                    showDialog(2, exitQuestion, null);
                }
                softkeys = 1;
                break;
            case 7:
                returnState = 2000000000;
                prepareSelection();
                choiceCount = 0;
                selectedChoice = 0;
                // Entries of type 6 are not counted as selectable choices.
                for (int i = 0; i < choiceTypes.length; i++) {
                    if (choiceTypes[i] != 6) {
                        choiceCount++;
                    }
                }
                showChoiceInfo();
                // Drawing the choice grid moves hero and companion into the cells, so the
                // companion's real position is kept here. It is restored once a choice is
                // confirmed.
                savedX = companion.x;
                savedY = companion.y;
                softkeys = 1;
                break;
            case 8:
                returnState = 2000000000;
                overlayVisible = false;
                startLoading();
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
            setSoftkeys(softkeys);
        }
        state = newState;
        clearInput();
    }

    private static void updateMenu(int delta) {
        int confirmed = 0;
        animating = true;
        // Back goes to returnState unless dialogResult is 3 or 4.
        if (returnState != 2000000000 && dialogResult != 3 && dialogResult != 4 && isKeyPressed(2097152)) {
            setMenuState(returnState);
        }
        if (returnState != 3 && state != 0) {
            // The confirm keys are ignored during play and in the dialogs whose return target is
            // the menu. Those dialogs react only to dialogResult or back.
            confirmed = !isKeyPressed(4194304) && !isKeyPressed(16) ? 0 : 1;
        }
        switch (state) {
            case 0:
                // During play with promo bit 2 set, a promo fires every promoInterval ms. The
                // timer restarts at 0, discarding any overshoot.
                if (promoEnabled && (promoFlags & 2) != 0) {
                    promoTimer += delta;
                    if (promoTimer >= promoInterval) {
                        promoTimer = 0;
                        // promoMode is only read when promoDirect is off, and it must then be
                        // non-null.
                        if (promoEnabled && promoDirect) {
                            launchPromo(22);
                        } else if (promoMode.equals("push")) {
                            launchPromo(22);
                        } else {
                            launchPromo(21);
                        }
                        promoState = 1;
                    }
                }
                if (isKeyPressed(2097152)) {
                    setMenuState(3);
                    return;
                }
                if (countdown > 0) {
                    // Subtracting 500 keeps the leftover time instead of dropping it: 480 + 40
                    // leaves 20 and one tick. At most one tick is taken per update, even when
                    // delta exceeds 1000.
                    countdownTimer += delta;
                    if (countdownTimer > 500) {
                        countdownTimer -= 500;
                        countdown--;
                    }
                }
                updateGame(delta);
                if (gameState == 3) {
                    setMenuState(2);
                    return;
                }
                if (gameState == 4) {
                    setMenuState(7);
                    return;
                }
                animating = false;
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
                if (promoEnabled && (promoFlags & 1) != 0 && level >= promoLevel) {
                    if (promoEnabled && promoDirect) {
                        launchPromo(22);
                    } else if (promoMode.equals("push")) {
                        launchPromo(22);
                    } else {
                        launchPromo(21);
                    }
                    promoState = 1;
                    return;
                }
                // Passing level 49 makes level 50. Progress wraps to 0 and the module exits
                // instead of starting another level.
                if (level == 50) {
                    level = 0;
                    setMenuState(-2000000000);
                    return;
                }
                // level has already been incremented at this point. A multiple of 10 here means a
                // block of ten levels was just passed, and that triggers the reward before leaving
                // the module.
                if (!endless && score >= targetScore && level % 10 == 0) {
                    unlockReward();
                    setMenuState(-2000000000);
                    return;
                }
                setMenuState(1);
                return;
            case 3:
                if (confirmed != 0) {
                    String item = selectedItem();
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
                        if (promoEnabled) {
                            if (promoEnabled && promoDirect) {
                                launchPromo(22);
                            } else if (promoMode.equals("push")) {
                                launchPromo(22);
                            } else {
                                launchPromo(21);
                            }
                            promoState = 1;
                            return;
                        }
                        next = 6;
                        // On yes, confirmState -2000000000 leaves the module.
                        confirmState = -2000000000;
                    }
                    setMenuState(next);
                    // The menu is closed after switching state, once the new dialog is already set
                    // up.
                    closeMenu();
                    return;
                }
                break;
            case 6:
                switch (dialogResult) {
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
                    int top = margin + textRenderer.lineHeight;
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
                                applyChoice(selectedChoice);
                                // The hero is reset to startPositions[14] because the grid
                                // painting overwrote its coordinates.
                                hero.x = startPositions[14][0];
                                hero.y = startPositions[14][1];
                                companion.x = savedX;
                                companion.y = savedY;
                                setMenuState(0);
                                return;
                            }
                            selectedChoice = choice;
                            showChoiceInfo();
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
                loadingActor.update(100);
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
        if (endless) {
            if (starting) {
                showText(endlessIntro, textRenderer, endlessSoftkey, null);
                layoutText(screenWidth >> 1, screenHeight >> 1, 0, 0, 432);
                return;
            }
            String text = format(scoreFormat, new String[]{String.valueOf(score)});
            showMessage(endlessTitle, text, textRenderer, endlessHeader, null);
            return;
        }
        // Levels are numbered within blocks of ten, so level 23 is shown as "4".
        String header = format(levelTitleFormat, new String[]{String.valueOf(level % 10 + 1)});
        String softkey = null;
        String title;
        String text;
        if (starting) {
            title = levelMessage;
            text = format(goalFormat, new String[]{String.valueOf(targetScore), String.valueOf(bonusScore)});
        } else {
            if (score >= targetScore) {
                softkey = nextText;
                title = level == 49 ? lastLevelTitle : passedTitle;
            } else {
                softkey = retryText;
                title = failedTitle;
            }
            text = format(scoreFormat, new String[]{String.valueOf(score)});
            // The bonus line is added whenever bonusScore is reached, even on a failed level.
            if (score >= bonusScore) {
                text = new StringBuffer().append(text).append("\n").append(bonusMessage).toString();
            }
        }
        showMessage(title, text, textRenderer, header, softkey);
    }

    private static void showChoiceInfo() {
        String text = null;
        switch (choiceTypes[selectedChoice]) {
            case 0:
                text = optionNames[optionIndex];
                break;
            case 1:
                text = alternateNames[alternateIndex];
                break;
            case 2:
                text = variantNames[variantIndex];
                break;
            case 3:
                text = heroNames[heroIndex];
                break;
            case 4:
                text = companionNames[companionIndex];
                break;
            case 5:
                text = specialText;
                break;
            default:
                break;
        }
        showText(text, textRenderer, null, null);
        int top = margin + textRenderer.lineHeight + cellSize;
        layoutText(margin, top, screenWidth - (margin << 1), screenHeight, 389);
    }

    public static void initialize() {
        loadConfig();
        loadImages();
        endlessIntro = format(getText(570360303), titleArgs);
        endlessTitle = getText(570360304);
        endlessSoftkey = getText(570360305);
        endlessHeader = format(getText(570360306), titleArgs);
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
        companionNames = textList(570360311, companionCount, (String[]) null);
        optionNames = textList(570360321, optionCount, (String[]) null);
        alternateNames = textList(570360318, alternateCount, (String[]) null);
        variantNames = textList(570360324, variantCount, (String[]) null);
        heroNames = textList(570360314, heroCount, (String[]) null);
        releaseResource(0);
        loadSettings();
        initialized = true;
    }

    private static void paintMenu(Graphics graphics) {
        if (state == 0) {
            drawGame(graphics);
            return;
        }
        if (state == 8) {
            drawBackground(graphics);
            textRenderer.drawText(graphics, loadingText, screenWidth >> 1, screenHeight - screenHeight / 3, 17);
            return;
        }
        if (state == 7) {
            int top = margin;
            textRenderer.drawText(graphics, selectTitle, screenWidth >> 1, top, 17);
            // Icons are anchored bottom-centre (Graphics BOTTOM | HCENTER = 33) on this baseline,
            // below the title drawn top-centre (17).
            int baseline = top + (textRenderer.lineHeight + cellSize - (cellPadding << 1));
            for (int i = 0; i < choiceCount; i++) {
                if (i == selectedChoice) {
                    graphics.setColor(15906560);
                    graphics.drawRect(cellCenters[i] - (cellSize - cellPadding >> 1), baseline + cellPadding * 3 - cellSize + 3, cellSize - (cellPadding << 1), cellSize - (cellPadding << 1));
                }
                switch (choiceTypes[i]) {
                    case 0:
                        optionIcon.draw(graphics, cellCenters[i], baseline, 33);
                        break;
                    case 1:
                        alternateIcon.draw(graphics, cellCenters[i], baseline, 33);
                        break;
                    case 2:
                        variantSprites[variantIndex].draw(graphics, cellCenters[i], baseline, 33);
                        break;
                    case 3:
                        hero.x = cellCenters[i];
                        hero.y = baseline;
                        hero.paint(graphics);
                        break;
                    case 4:
                        companion.x = cellCenters[i];
                        companion.y = baseline;
                        companion.paint(graphics);
                        break;
                    case 5:
                        specialIcon.draw(graphics, cellCenters[i], baseline, 33);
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
                    releaseResource(slideIds[i]);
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
        needsRepaint = true;
        int softkeys = 0;
        switch (newState) {
            case 3:
                showDialog(2, soundQuestion, null);
                waitingForInput = true;
                softkeys = 1;
                break;
            case 4:
                {
                    overlayVisible = false;
                    waitingForInput = false;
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
                    stopSounds();
                    playSound(184550241);
                    break;
                }
            case 5:
                introTimer = 0;
                drawX = introX;
                drawY = introY;
                startRepeatingTimer(1, 250);
                break;
            case 6:
                startTimer(1, 800);
                currentFrame = introSprite;
                break;
            case 7:
                showStatus(loadingText, null, new GameScreen(Font.getDefaultFont(), 16777215, 0));
                layoutText(screenWidth / 2, introY + introSprite.height + textRenderer.lineHeight + 10, introSprite.width, 10, 16);
                loaderThread = startTask(0, null);
                break;
            case 8:
                introTimer = 0;
                overlayVisible = false;
                startTimer(1, 1000);
                break;
            case 9:
                animating = true;
                showImage(slides[slideIndex], 3000);
                layoutText(screenWidth / 2, screenHeight / 2, 0, 0, 240);
                break;
            default:
                break;
        }
        if (newState != 2000000001) {
            setSoftkeys(softkeys);
        }
        state = newState;
        clearInput();
    }

    private static void updateIntro(int delta) {
        int pressed = pressedKey != 0 ? 1 : 0;
        int status = screenStatus;
        drawX = introX;
        drawY = introY;
        switch (state) {
            case 1:
                initIntro();
                setIntroState(2);
                return;
            case 2:
                if (!soundUnsupported) {
                    setIntroState(3);
                    return;
                }
                setSound(false);
                setIntroState(4);
                return;
            case 3:
                {
                    int result;
                    // A negative result means the dialog was answered. -1 turns sound on, and any
                    // other answer turns it off.
                    if ((result = dialogResult) < 0) {
                        setSound(result == -1);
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
                if (timerExpired(1, delta)) {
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
                if (pressed == 0 && !timerExpired(1, delta)) {
                    break;
                }
                setIntroState(7);
                return;
            case 7:
                // This stays in the loading state until the loader thread has started and
                // finished. Only then are the slide images loaded.
                if (loaderThread != null && !loaderThread.isAlive()) {
                    loadGroup(622723928);
                    flushLoading();
                    slideIds = groupIds(622723928);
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
                if (pressed == 0 && !timerExpired(1, delta)) {
                    introTimer += delta;
                    return;
                }
                resetClock();
                setIntroState(9);
                return;
            case 9:
                // Each time the shown slide finishes, the next one is shown. After the last slide
                // the module ends.
                if (status == -2000000000) {
                    slideIndex++;
                    if (slideIndex < slideIds.length) {
                        setIntroState(9);
                        // This slide waits for input instead of advancing on its own.
                        if (slideIds[slideIndex] == 33555295) {
                            waitingForInput = true;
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
                if (promoEnabled) {
                    startPromo();
                }
                setIntroState(1);
                return;
            default:
                break;
        }
    }

    private static void paintIntro(Graphics graphics) {
        switch (state) {
            case 0:
            case 3:
                animating = true;
                return;
            case 4:
            case 5:
            case 6:
                animating = true;
                if (currentFrame != null) {
                    currentFrame.draw(graphics, drawX, drawY);
                    drawOverlay(graphics);
                    return;
                }
                break;
            case 7:
                animating = true;
                introSprite.draw(graphics, introX, introY, 0);
                return;
            case 8:
                {
                    animating = true;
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
                tickSequence();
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
                        params[i] = loadResource((Integer) params[i]);
                    }
                }
                break;
            case -2000000005:
                for (int i = 0; i < params.length; i++) {
                    if (params[i] instanceof Integer) {
                        loadGroup(((Integer) params[i]).intValue());
                    }
                }
                loadGroup(622723932);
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
        needsRepaint = true;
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
                showText((String) params[1], textRenderer, null, null);
                layoutText(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                break;
            case 2:
                showDialog(2, (String) params[2], null);
                break;
            default:
                break;
        }
        if (newState != 2000000001) {
            setSoftkeys(softkeys);
        }
        state = newState;
    }
}
