/*
 * Runs a level-based game that places queued towers onto battle units, by reacting to
 * integer-coded messages and keeping all of its state in static fields. handleMessage2 draws the
 * current scene when given a Graphics, builds the menu and result strings once, and on each update
 * turns key bits into numbered actions, places or upgrades towers, advances the game and changes
 * scenes. setScene records the new state, prepares the matching dialog or level, and stores a
 * return scene in nextScene. initResources loads sprites and derives the layout sizes, and sets
 * fullInit only at its end; the loading scene waits for that flag before starting the first level.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game {

    private Font font;
    private int ascent;
    private int lineHeight;
    private static String textTitle;
    private static String textVersion;
    private static String textVendor;
    private static String textLocale;
    private static String[] stringTable;
    private static String[] stringKeys;
    /**
     * Created with room for three entries; it grows as pushPending adds more.
     */
    private static Vector pendingEvents = new Vector(3);
    private static int dialogResult;
    private static int keyCode;
    private static int bleftInit;
    private static boolean menuVisible;
    private static int btopInit;
    private static int labelLen;
    private static int cursorX;
    private static int cursorY;
    private static boolean showPopup;
    private static int objs;
    private static int blevel;
    private static SpriteFrame cursorFrame;
    private static int margin;
    private static byte[][] resourceData;
    private static byte[] resourceBuffer;
    /**
     * Shared with other classes at package level, like frameData below.
     */
    static byte[] stringData;
    static int[][][] frameData;
    /**
     * Set to 2 when a group of five levels is finished with a winning score; nothing in the code
     * shown here sets any other value.
     */
    private static int gameResult = 0;
    private static int highestLevel;
    private static String bonusText;
    private static int roundsCompleted;
    private static int lifeTimer;
    private static String retryText;
    private static int nextScene;
    private static String[] menuItems;
    private static String continueText;
    private static String resumeLabel;
    private static String newGameLabel;
    private static String optionsLabel;
    private static String helpLabel;
    private static String exitLabel;
    private static boolean fullInit;
    private static String levelHint;
    private static String levelKey;
    private static String scoreKey;
    private static String winText;
    private static String loseText;
    private static String winPrompt;
    private static String losePrompt;
    private static String finalPrompt;
    private static String scoreLabel;
    private static String lineBreak;
    private static int columnWidth;
    /**
     * Milliseconds counted toward the demoDuration limit in the play scene; it is reset to 0 each
     * time the limit triggers a screen change.
     */
    private static int time;
    private static int level;
    private static int dialogScene;
    private static String loadingText;
    private static Object[] messageArgs;
    /**
     * Highest level index unlocked, capped at 14 in setScene.
     */
    private static int maxLevel;
    private static int[] levelScores;
    private static boolean[] levelLoaded;
    public static int[] cursorOffset;
    /**
     * Set to 2 when the loading scene starts.
     */
    private static int cursorStep;
    private static boolean inputLocked;
    private static Sprite cursor;
    public static int[][] effectPositions;
    private static int[][] slotPositions;
    private static int rowHeight;
    private static int digitsWidth;
    private static int digitRowHeight;
    public static int selectedTower;
    private static int groupNum;
    private static int maxScore;
    private static int minScore;
    private static int phase;
    private static int idleTime;
    private static int score;
    private static int hoverTower;
    private static BattleUnit[] units;
    private static Tower[] towers;
    private static Vector towerQueue;
    private static int[] towerTimers;
    private static int activeUnit;
    /**
     * Milliseconds left in the window after a placement, during which a held action key upgrades
     * the tower on activeUnit; it is set to 1000 only while activeUnit holds a unit index.
     */
    private static int placeTimer;
    private static int selectedSlot;
    public static boolean placing;
    /**
     * Four counters; none of the methods shown reads or writes them.
     */
    public static int[] counters;
    public static Vector effects;
    /**
     * Stays at -1 to turn off action 15 and rises by one for each type-5 tower placed;
     * specialCount turns off action 16 in the same way.
     */
    public static int freezeCount;
    public static int specialCount;
    private static int lastKey;
    private static int tapTimer;
    private static int[] textLengths;
    private static char[][][] textLines;
    private static int[] slotTimers;
    private static SpriteFrame[] iconFrames;
    private static SpriteFrame nMode;
    private static SpriteFrame nMap;
    private static SpriteFrame nScore;
    private static SpriteFrame nStatus;
    private static SpriteFrame nMeal;
    private static SpriteFrame nMonster;
    private static int nBelow;
    public static SpriteFrame[] bCache;
    private static int digitHeight;
    private static int numberHeight;
    public static SpriteFrame mCell;
    public static int charWidth;
    private static int recoverParam;
    /**
     * Current scene number. setScene assigns it only after its switch has run, so the helpers
     * called there still see the previous scene.
     */
    private static int state;
    private static int HEIGHT;
    private static int WIDTH;
    private static Game canvas;
    private static int modeDemo;
    private static String title2;
    private static int demoDuration;
    private static int nagMask;
    private static int mode;
    private static boolean fullVersion;
    private static boolean demoFlag;
    private static int holdTime;
    private static int menuOffset;
    private static int life;
    private static boolean updating;
    private static int levelCeiling;

    /**
     * Handles a message sent to the game.
     * @param id the message identifier
     * @param extra the message argument, the elapsed milliseconds for an update
     * @param data the message payload
     * @return always false
     */
    private static boolean handleMessage2(int id, int extra, Object data) {
        // Each message id selects one case; ids with no case are ignored, and every path returns
        // false.
        switch (id) {
            case -2000000010: {
                Graphics g = (Graphics) data;
                if (state == 0) {
                    drawScene(g);
                    break;
                }
                if (state == 8) {
                    cursor.draw(g);
                    canvas.drawChars(g, loadingText.toCharArray(), WIDTH >> 1, HEIGHT - HEIGHT / 3, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }
            // Update step: extra is the elapsed time in milliseconds since the last update, and it
            // drives the life, tap and demo timers.
            case -2000000009: {
                boolean keyClick = false;
                updating = true;
                // 2000000000 in nextScene means "no return scene", so this key press leaves the
                // current scene only when a return target exists and the dialog result is not 3 or
                // 4.
                if (nextScene != 2000000000 && dialogResult != 3 && dialogResult != 4
                        && anyKeyPressedOnce(2097152)) {
                    if (state == 5) {
                        refreshView();
                    }
                    setScene(nextScene);
                }
                // keyClick uses either of two confirm keys and is skipped in the play scene, which
                // reads its keys one by one below.
                if (nextScene != 3 && state != 0) {
                    keyClick = anyKeyPressedOnce(4194304) || anyKeyPressedOnce(16);
                }
                switch (state) {
                    case 0: {
                        // The time counter grows only while the full-version flag and nag bit 2
                        // are both set. Once it reaches demoDuration seconds, it resets and the
                        // screen switches to state 22 if mode equals modeDemo and title2 is
                        // present, or to state 21 otherwise.
                        if (fullVersion && (nagMask & 2) != 0
                                && (time += extra) >= demoDuration * 1000) {
                            time = 0;
                            if (mode == modeDemo && title2 != null) {
                                setScreenState(22);
                            } else {
                                setScreenState(21);
                            }
                            recoverParam = 1;
                        }
                        if (anyKeyPressedOnce(2097152)) {
                            setScene(3);
                            break;
                        }
                        // Life drops by one for every 500 ms, and the remainder is kept. For
                        // example, lifeTimer 450 plus 120 ms gives 570, which becomes 70 while
                        // life falls by 1. No more than one point is lost per update, even when
                        // extra is larger than 1000.
                        if (life > 0 && (lifeTimer += extra) > 500) {
                            lifeTimer -= 500;
                            life--;
                        }
                        int frameTime = extra;
                        tapTimer += frameTime;
                        boolean held = false;
                        int pressed = 1;
                        int keyMask = -1;
                        int action = -1;
                        // The else-if chain handles at most one key per update, so the earlier
                        // checks take priority. Each key either maps to an action number, moves
                        // the queue selection, or toggles placing mode.
                        if (anyKeyPressedOnce(1048576)) {
                            if (groupNum != 0 && !inputLocked) {
                                action = 14;
                            }
                        } else if (anyKeyPressedOnce(524288)) {
                            action = 0;
                        } else if (anyKeyPressedOnce(262144)) {
                            action = 5;
                        } else if (anyKeyPressedOnce(131072)) {
                            // The assignment inside the condition records whether the key is still
                            // held. A held key gives action 6 and a single tap gives action 7.
                            if (held = anyKeyPressed(131072)) {
                                action = 6;
                            } else {
                                action = 7;
                            }
                            keyMask = 131072;
                        } else if (anyKeyPressedOnce(65536)) {
                            action = 8;
                            keyMask = 65536;
                        } else if (anyKeyPressedOnce(32768)) {
                            action = 9;
                            keyMask = 32768;
                        } else if (anyKeyPressedOnce(16384)) {
                            action = 10;
                            keyMask = 16384;
                        } else if (anyKeyPressedOnce(8192)) {
                            action = 11;
                            keyMask = 8192;
                        } else if (anyKeyPressedOnce(4096)) {
                            action = 12;
                            keyMask = 4096;
                        } else if (anyKeyPressedOnce(2048)) {
                            action = 13;
                            keyMask = 2048;
                        } else if (anyKeyPressedOnce(64)) {
                            selectedSlot = Math.max(0, selectedSlot - 1);
                        } else if (anyKeyPressedOnce(32)) {
                            // The selection is capped at the last queued tower and at slot index
                            // 4, because only five slots are shown. With an empty queue the cap is
                            // -1, so selectedSlot becomes -1.
                            selectedSlot = Math.min(selectedSlot + 1, Math.min(towerQueue.size() - 1, 4));
                        } else if (anyKeyPressedOnce(16)) {
                            if (towerQueue.size() > 0) {
                                placing = !placing;
                            }
                        } else if (anyKeyPressedOnce(512)) {
                            // Actions 15 and 16 are produced only when their counters are not -1.
                            // The key mask is recorded either way, so the tap bookkeeping still
                            // sees the press.
                            if (freezeCount != -1) {
                                action = 15;
                            }
                            keyMask = 512;
                        } else if (anyKeyPressedOnce(1024)) {
                            if (specialCount != -1) {
                                action = 16;
                            }
                            keyMask = 1024;
                        } else {
                            // When no key was handled, holdTime is cleared and the idle timer is
                            // not reset.
                            pressed = 0;
                            holdTime = 0;
                        }
                        if (pressed != 0) {
                            if (!held) {
                                held = anyKeyPressed(keyMask);
                            }
                            idleTime = 0;
                        }
                        // A new press that is not a hold ends the upgrade window opened by the
                        // last placement and releases that unit.
                        if (!held && pressed != 0 && placeTimer > 0) {
                            placeTimer = 0;
                            units[activeUnit].release();
                            activeUnit = -1;
                        }
                        if (action != -1) {
                            int unitIndex;
                            // unitForAction maps an action to a unit index, or to -1. A unit on
                            // the field performs the action only when the game is neither placing
                            // nor inside the upgrade window. Otherwise an empty unit receives the
                            // selected queued tower, and a unit that already has a tower is
                            // upgraded by a held key during the window.
                            if ((unitIndex = unitForAction(action)) != -1) {
                                if (units[unitIndex].position != -1) {
                                    if (!placing && placeTimer <= 0) {
                                        if (unitIndex != -1) {
                                            performAction(action);
                                        }
                                    } else {
                                        if (units[unitIndex].tower == null) {
                                            if (units[unitIndex].placeTower((Tower) towerQueue.elementAt(selectedSlot))) {
                                                if (units[unitIndex].tower.type == 5) {
                                                    freezeCount++;
                                                }
                                                removeFromQueue(selectedSlot);
                                                // Removing the tower shortens the queue, so the
                                                // selection is clamped to the new last index. For
                                                // example, with three towers and slot 2 selected,
                                                // two remain and the selection becomes 1. An emptied
                                                // queue leaves the selection at -1.
                                                if (selectedSlot >= towerQueue.size()) {
                                                    selectedSlot = towerQueue.size() - 1;
                                                }
                                                placing = false;
                                                placeTimer = 1000;
                                                activeUnit = unitIndex;
                                            }
                                        } else if (placeTimer > 0 && held) {
                                            units[unitIndex].upgrade();
                                            placeTimer = 1000;
                                        }
                                    }
                                }
                            } else if (!placing) {
                                performAction(action);
                            }
                        }
                        // key repeat bookkeeping
                        if (held) {
                            tapTimer = 0;
                            if (lastKey == 131072) {
                                lastKey = -1;
                            }
                        } else if (keyMask != -1) {
                            // A fresh press of the same key within 1000 ms keeps the running
                            // timer, so tapTimer measures the gap between repeated taps of one key.
                            if (lastKey != keyMask || tapTimer > 1000) {
                                tapTimer = 0;
                            }
                            lastKey = keyMask;
                        } else if (pressed != 0) {
                            tapTimer = 0;
                            lastKey = -1;
                        }
                        // The game advances only until phase reaches 3. A phase of 3, including
                        // one set during this tick, moves play to the result scene in the same
                        // update.
                        if (phase != 3) {
                            tick(frameTime);
                        }
                        if (phase == 3) {
                            setScene(2);
                            break;
                        }
                        updating = false;
                        break;
                    }
                    case 1:
                        if (keyClick) {
                            levelHint = null;
                            setScene(0);
                        }
                        break;
                    case 2:
                        if (keyClick) {
                            // setScene(2) has already added one to level after a win, so level % 5
                            // == 0 here means a group of five was just finished. For example,
                            // winning level 4 leaves level at 5 and takes this branch. Winning
                            // level 14 leaves level at 15, which the earlier branch catches first.
                            if (fullVersion && (nagMask & 1) != 0 && level >= levelCeiling) {
                                if (mode == modeDemo) {
                                    setScreenState(22);
                                } else {
                                    setScreenState(21);
                                }
                                recoverParam = 1;
                            } else if (level == 15) {
                                level = 0;
                                setScene(-2000000000);
                            } else if (score >= maxScore && level % 5 == 0) {
                                gameResult = 2;
                                highestLevel = Math.max(highestLevel, level);
                                roundsCompleted++;
                                setScene(-2000000000);
                            } else {
                                setScene(1);
                            }
                        }
                        break;
                    case 3: {
                        if (keyClick) {
                            // The chosen entry is identified by comparing its text with the stored
                            // labels. The resume label matches none of them and keeps targetScene
                            // 0, which returns to play.
                            String title = getSelectedOption();
                            int targetScene = 0;
                            if (title.equals(newGameLabel)) {
                                targetScene = 6;
                                dialogScene = 1;
                            } else if (title.equals(optionsLabel)) {
                                targetScene = 4;
                            } else if (title.equals(helpLabel)) {
                                targetScene = 5;
                            } else if (title.equals(exitLabel)) {
                                // In the full version, exit switches the screen state directly.
                                // Otherwise it opens the confirm dialog with -2000000000 as the
                                // scene that follows a confirm.
                                if (fullVersion) {
                                    if (mode == modeDemo) {
                                        setScreenState(22);
                                    } else {
                                        setScreenState(21);
                                    }
                                    recoverParam = 1;
                                    break;
                                }
                                targetScene = 6;
                                dialogScene = -2000000000;
                            }
                            setScene(targetScene);
                            menuOffset = 0;
                        }
                        break;
                    }
                    case 6:
                        // A dialog result of -2 goes back to the return scene, and -1 goes to
                        // dialogScene, which the menu set to 1 for a new game or to -2000000000
                        // for exit.
                        switch (dialogResult) {
                            case -2:
                                setScene(nextScene);
                                break;
                            case -1:
                                setScene(dialogScene);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        // The loading scene polls fullInit, which initResources sets as its last
                        // step, and animates the cursor in 100 ms steps until then.
                        if (fullInit) {
                            setScene(1);
                            break;
                        }
                        cursor.update(100);
                        break;
                    case 2000000001:
                        setScene(8);
                        break;
                    default:
                        break;
                }
                break;
            }
            case -2000000007:
                setScene(2000000001);
                break;
            case -2000000006:
                // Guarded by fullInit so the strings and the menu are built only before
                // initialisation has finished.
                if (!fullInit) {
                    retryText = lookupString(570360168);
                    continueText = lookupString(570360169);
                    resumeLabel = lookupString(570360166);
                    newGameLabel = lookupString(570360165);
                    optionsLabel = lookupString(570360123);
                    helpLabel = lookupString(570360124);
                    if (!fullVersion) {
                        exitLabel = lookupString(570360167);
                    } else {
                        exitLabel = lookupString(570360201);
                    }
                    // Menu order is resume, then new game (left out in the full version), then
                    // help (left out when demoFlag is set), then options and exit.
                    Vector names = new Vector(5);
                    names.addElement(resumeLabel);
                    if (!fullVersion) {
                        names.addElement(newGameLabel);
                    }
                    if (!demoFlag) {
                        names.addElement(helpLabel);
                    }
                    names.addElement(optionsLabel);
                    names.addElement(exitLabel);
                    menuItems = vectorToArray(names);
                    levelKey = lookupString(570360170);
                    scoreKey = lookupString(570360171);
                    winText = lookupString(570360173);
                    loseText = lookupString(570360174);
                    winPrompt = lookupString(570360175);
                    losePrompt = lookupString(570360176);
                    finalPrompt = lookupString(570360177);
                    scoreLabel = lookupString(570360172);
                    lineBreak = bonusText;
                    // The usable width is divided into three columns. For example, WIDTH 240 and
                    // margin 10 give (240 - 20) / 3 = 73.
                    columnWidth = (WIDTH - (margin << 1)) / 3;
                    sendMessage(3, null);
                }
                break;
            case -2000000005:
                pushPending(621478412);
                break;
            case -2000000001:
                if (state == 0) {
                    setScene(3);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Switches the game to another scene.
     * @param newScene the target scene
     */
    private static void setScene(int newScene) {
        int flags = 0;

        // Every scene except play gets a computed margin, and play then sets its margin back to 0.
        if (newScene != 0) {
            computeMargin();
        }
        switch (newScene) {
            case 0:
                nextScene = 2000000000;
                showPopup = false;
                margin = 0;
                flags = 8;
                break;
            case 1:
                nextScene = 2000000000;
                resetLevel(level);
                showStatus(true);
                stopMusic();
                flags = 1;
                break;
            case 2:
                showStatus(false);
                if (score >= maxScore) {
                    if (level == 14) {
                        playSound(251658773);
                    }
                    int wonLevel = level;
                    // The next level is unlocked, capped at 14. For example, winning level 3 while
                    // maxLevel is 2 gives 4, and winning level 14 gives min(15, 14) = 14.
                    maxLevel = Math.min(maxLevel = Math.max(wonLevel + 1, maxLevel), 14);
                    levelScores[wonLevel] = Math.max(score, levelScores[wonLevel]);
                    // A level counts as loaded once its best score reaches minScore.
                    levelLoaded[wonLevel] = levelScores[wonLevel] >= minScore;
                    // level is increased only after showStatus(false) above, so the result dialog
                    // still shows the level that was just played.
                    level++;
                    refreshView();
                }
                flags = 1;
                break;
            case 3:
                nextScene = 0;
                showMessage(menuItems, canvas, continueText, null);
                placeDialog(WIDTH / 2, HEIGHT / 2, 0, 0, 432);
                menuVisible = true;
                flags = 1;
                break;
            case 4:
                nextScene = 3;
                showDialogOfType(0, optionsLabel, null);
                flags = 1;
                break;
            case 5:
                nextScene = 3;
                showDialogOfType(1, helpLabel, null);
                flags = 4;
                break;
            case 6:
                nextScene = 3;
                if (dialogScene == 1) {
                    showDialogOfType(2, new StringBuffer().append(newGameLabel).append("?").toString(), null);
                } else {
                    showDialogOfType(2, retryText, null);
                }
                flags = 1;
                break;
            case 8: {
                nextScene = 2000000000;
                showPopup = false;
                cursor.setAnimation(3, 0, true, 0, 16);
                cursor.x = WIDTH >> 1;
                cursor.y = HEIGHT >> 1;
                cursorStep = 2;
                cursorOffset[0] = 0;
                cursorOffset[1] = 0;
                startLoading();
                break;
            }
            default:
                break;
        }
        // Flag bit 2 is added whenever the scene has a return target, and the flags are not
        // applied for scene 2000000001.
        if (nextScene != 2000000000) {
            flags |= 2;
        }
        if (newScene != 2000000001) {
            applyFlags(flags);
        }
        state = newScene;
        holdTime = 0;
    }

    /**
     * Shows the level status dialog.
     * @param isLevelStart true before the level is played, false once it is over
     */
    private static void showStatus(boolean isLevelStart) {
        // level % 5 + 1 numbers levels from 1 within each group of five. For example, level 7 is
        // shown as 3.
        String levelText = fillArgs(levelKey, new String[]{String.valueOf(level % 5 + 1)});
        String header = null;
        String title;
        String text;
        if (isLevelStart) {
            title = levelHint;
            text = fillArgs(scoreKey, new String[]{String.valueOf(maxScore), String.valueOf(minScore)});
        } else {
            if (score >= maxScore) {
                header = winText;
                title = (level == 14) ? finalPrompt : winPrompt;
            } else {
                header = loseText;
                title = losePrompt;
            }
            text = fillArgs(scoreLabel, new String[]{String.valueOf(score)});
            // When the score reaches minScore, a second line with the bonus text is appended.
            if (score >= minScore) {
                text = new StringBuffer().append(text).append("\n").append(lineBreak).toString();
            }
        }
        showTwoPartDialog(title, text, canvas, levelText, header);
    }

    /**
     * Loads the images and sets up the game data.
     */
    public static void initResources() {
        // Short pauses are placed between the loading batches.
        sleepMillis(100L);
        nMode = loadSprite(570950181);
        nMap = loadSprite(570950167);
        nScore = loadSprite(570950168);
        nStatus = loadSprite(570950170);
        nMeal = loadSprite(570950171);
        nMonster = loadSprite(570950172);
        // This is the x position that keeps the status sprite 2 px from the right edge when drawn
        // around its centre. For example, WIDTH 240 and a sprite 20 px wide give 240 - 2 - 10 =
        // 228.
        nBelow = WIDTH - 2 - (nStatus.width >> 1);
        sleepMillis(100L);
        bCache = new SpriteFrame[12];
        int width = 0;
        for (int i = 0; i < 12; i++) {
            bCache[i] = loadSprite(i + 570949911);
            width = Math.max(width, bCache[i].width);
        }
        // digitsWidth is room for eight of the widest of the twelve cached frames. The row height
        // is the height of the first frame plus 4.
        digitsWidth = width * 8;
        digitRowHeight = bCache[0].height;
        digitHeight = bCache[0].height;
        numberHeight = bCache[0].height;
        digitRowHeight += 4;
        iconFrames = loadSprites(570950177, 4);
        BattleUnit.gfxAtk = loadSprites(570950173, 3);
        BattleUnit.gfxSelect = loadSprite(570950176);
        // The cell sheet is split into 13 equal characters, and a cell is two characters wide plus
        // 2. For example, a sheet 130 px wide gives charWidth 10 and cellWidth 22.
        BattleUnit.cellWidth = ((charWidth = (mCell = loadSprite(571015729)).width / 13) << 1) + 2;
        BattleUnit.cellHeight = mCell.height + 2;
        sleepMillis(100L);
        new Sprite();
        Sprite sprite;
        Tower.setFrame(sprite = new Sprite(), 7, 1);
        sprite.setAnimation(10, 0, false, 0, 0);
        sprite.updateBounds();
        Tower.slotWidth = sprite.bounds[2] - sprite.bounds[0] + 4;
        // A slot is 6 + 8 = 14 px taller than the icon bounds, and 4 px wider.
        Tower.slotHeight = (Tower.iconHeight = sprite.bounds[3] - sprite.bounds[1]) + 6 + 8;
        selectedTower = -1;
        hoverTower = -1;
        towerQueue = new Vector();
        towers = new Tower[35];
        towerTimers = new int[35];
        slotTimers = new int[6];
        units = new BattleUnit[6];
        for (int i = 0; i < 6; i++) {
            units[i] = new BattleUnit();
        }
        effects = new Vector();
        counters = new int[4];
        effectPositions = new int[17][2];
        textLengths = new int[11];
        textLines = new char[11][2][];
        slotPositions = new int[5][2];
        // slots are laid out right to left along the bottom edge
        for (int i = 0; i < 5; i++) {
            // Each slot sits 2 px from the next. For example, WIDTH 240 and slotWidth 30 put slot
            // 4 at 240 - 32 = 208 and slot 0 at 240 - 160 = 80.
            slotPositions[i][0] = WIDTH - (1 + Tower.slotWidth * (5 - i) + (2 * (5 - i - 1) + 1));
            slotPositions[i][1] = HEIGHT - 8 - Tower.slotHeight;
        }
        rowHeight = HEIGHT / 5;
        Tower.initPools();
        // loadState(0) runs before loadLevel.
        loadState(0);
        loadLevel();
        // This is set last because the loading scene moves on to level 1 as soon as it sees this
        // flag.
        fullInit = true;
    }

}
