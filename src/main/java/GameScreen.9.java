import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

public class GameScreen {
    private Font font;
    private short[] glyphWidths;
    private short[] glyphOffsets;
    private byte[] glyphData;
    public static String headerText;
    public static String subtitleText;
    public static String detailText;
    public static String promptText;
    public static String statusText;
    public static String footerText;
    public static int lastKey;
    public static boolean isPaused;
    public static boolean isSoundOn;
    public static int dragStartY;
    private static Sprite[] slotArray;
    public static char[] charBuffer;
    public static boolean paused;
    public static boolean soundOn;
    public static Sprite defaultSprite;
    public static Sprite activeSprite;
    public static boolean drawOverlay;
    private static char[][] cellChars;
    public static String labelZ;
    public static String cancelText;
    public static String labelG;
    public static String labelJ;
    public static String labelK;
    public static String endText;
    public static String labelPause;
    public static int[] hintStates;
    public static int[] inputArgs;
    public static int dropSpeed;
    public static int currentNode;
    public static boolean canAttack;
    public static byte colorIndex;
    public static int lastThreshold;
    public static final int[] levelCosts;
    public static final int maxUpgradeX;
    public static final int[] incomeRates;
    public static final int maxIncomeIndex;
    public static final int maxPosAA;
    public static final int[] tileTable;
    public static final int maxUpgradeY;
    public static int[][][] levelData;
    public static int[][][] levelCounts;
    public static int combo;
    public static int comboTimer;
    public static String currentText;
    public static int lineCount;
    public static int textIndex;
    public static int activeSide;
    public static int lastAction;
    public static boolean queued;
    public static boolean turnLocked;
    public static int[][] anchorPoints;
    public static int[] extraNodes;
    public static int cellUnit;
    public static int currentLevel;
    public static int activeEffect;
    public static int attackPoints;
    public static int cursorMaxX;
    public static int cursorMaxY;
    public static int cursorIndexA;
    public static int cursorIndexB;
    public static int moveWarning;
    public static boolean hardMode;
    public static int menuChoice;
    public static boolean arcadeMode;
    public static int idleTime;
    public static boolean hasMoving;
    public static int baseY2;
    public static int levelIndex;
    public static Entity[] sprites;
    public static int levelPieceCount;
    private static Effect[] effects;
    public static Vector activeList;
    private static int[] pieceX;
    private static int spawnIndex;
    private static int heldSlot;
    private static int holdTimer;
    public static int selectedIndex;
    public static boolean menuOpen;
    public static int[] delayTimers;
    public static int[] cursorIndices;
    public static Vector pendingPieces;
    public static int barState;
    public static int comboPending;
    public static int bonusPending;
    public static int noviceFlag;
    public static int chargeLevel;
    public static int bonusCounter;
    public static int laneCount;
    public static int barCount;
    public static int patternIndex;
    public static int actionsLeft;
    private static boolean fastMode;
    private static boolean[] laneActive;
    public static byte[] cellTypes;
    public static int lastHeldKey;
    public static int heldTime;
    private static int[] slotTimers;
    private static int[] pieceTypes;
    private static GameEvent[] effectLayers;
    private static GameEvent holdSprite;
    private static boolean holdActive;
    private static GameEvent hudLayer;
    private static String[] keyLabels;
    private static Player currentPlayer;
    public static int screenWidth;
    public static GameScreen instance;
    public static boolean cheatsEnabled;

    /**
     * combo is -1 after every event, so any countdown stops until a case sets it again. Each shown
     * text moves textIndex on to the next label. In stage 1, lineCount counts repeats of one event
     * type until its threshold is reached.
     */
    public static void triggerEvent(int type) {
        combo = -1;
        if (comboTimer == 0) {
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
                    if (lastAction == 1 || lineCount != 0 || holdTimer > 0) break;
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    break;
                }
                case 12: {
                    currentText = keyLabels[textIndex];
                    ++textIndex;
                    combo = 3000;
                    break;
                }
                case 13: {
                    activeSide = heldSlot;
                }
            }
        } else if (comboTimer == 1) {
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
                        combo = 2500;
                        break;
                    }
                    if (lineCount != 3) break;
                    sprites[activeSide].state = 0;
                    lineCount = 0;
                    sprites[activeSide].advance(1);
                    break;
                }
                case 5: {
                    ++lineCount;
                    if (lineCount == 1) {
                        sprites[activeSide ^ 1].state = 0;
                        sprites[activeSide ^ 1].advance(1);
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
                    combo = 3000;
                    break;
                }
                case 13: {
                    if (lineCount >= 1) {
                        currentText = keyLabels[textIndex];
                        ++textIndex;
                    }
                    if (lineCount != 2) break;
                    // updateAll only ever subtracts elapsed time from holdTimer, so
                    // Integer.MAX_VALUE keeps the hold in force for as long as the game will
                    // practically run.
                    holdTimer = Integer.MAX_VALUE;
                }
            }
        } else {
            combo = 3000;
        }
        lastAction = type;
        GameScreen.drawText();
    }

    private static void drawText() {
        if (currentText != null) {
            paused = true;
            drawOverlay = true;
            showMessage(currentText, instance, null, null);
            layoutBoth(screenWidth >> 1, GameScreen.anchorPoints[11][1], 0, 0, 432);
        }
    }

    /**
     * Neighbours are marked only within the same region. For example, n 10 marks slot 1 (anchor 9)
     * but not anchor 11, which is in region 2.
     */
    public static void markNeighbours(int n) {
        int n2 = GameScreen.getRegion(n);
        int n3 = GameScreen.toSlot(n - 1);
        int n4 = GameScreen.getRegion(n - 1);
        if (n3 != -1 && n4 == n2) {
            sprites[n3].marked = true;
        }
        int n5 = GameScreen.toSlot(n + 1);
        int n6 = GameScreen.getRegion(n + 1);
        if (n5 != -1 && n6 == n2) {
            sprites[n5].marked = true;
        }
    }

    /**
     * Anchors 8..13 map to slots 0..5, and every other anchor gives -1.
     */
    public static int toSlot(int n) {
        int n2 = -1;
        if (n >= 8 && n < 14) {
            n2 = n - 8;
        }
        return n2;
    }

    /**
     * All slot anchors fold into group 8 and anchors 1..4 into group 1, so that updateSlot can
     * switch on them.
     */
    private static int toGroup(int n) {
        int n2 = n;
        if (n >= 8 && n < 14) {
            n2 = 8;
        } else if (n >= 1 && n < 5) {
            n2 = 1;
        }
        return n2;
    }

    /**
     * In hardMode the result is -1 when no band matches. Otherwise it is always 0, 1 or 2.
     */
    private static int getLane(int n) {
        int n2;
        if (hardMode) {
            n2 = -1;
            if (anchorPoints[n][0] > extraNodes[0] && anchorPoints[n][0] < extraNodes[1]) {
                n2 = 0;
            } else if (anchorPoints[n][0] < extraNodes[2]) {
                n2 = 1;
            }
        } else {
            n2 = 2;
            if (anchorPoints[n][0] < extraNodes[0]) {
                n2 = 0;
            } else if (anchorPoints[n][0] < extraNodes[1]) {
                n2 = 1;
            }
        }
        return n2;
    }

    private static int getRegion(int n) {
        int n2;
        if (n < 8) {
            n2 = 0;
        } else if (n < 11) {
            n2 = 1;
        } else if (n < 14) {
            n2 = 2;
        } else {
            n2 = 3;
        }
        return n2;
    }

    /**
     * selectedIndex must be a valid index into activeList.
     */
    public static int getCurrentLevel() {
        return ((Effect)activeList.elementAt(selectedIndex)).value;
    }

    private static void planWave() {
        int n;
        int n2;
        int n3;
        for (n3 = 0; n3 < 5; ++n3) {
            GameScreen.laneActive[n3] = false;
        }
        n3 = 0;
        int n4 = 0;
        for (int i = 0; i < 5; ++i) {
            n2 = GameScreen.levelCounts[levelIndex][GameScreen.patternIndex][7 + i];
            if (n2 == -1) {
                break;
            }
            if (sprites[n2].pieceType != -1) continue;
            GameScreen.cellTypes[0] = 5;
            // Offer slot 0 is reserved for the unlock offer (type 5), so the random upgrades start
            // filling from index 1.
            n4 = 1;
            // This is how many of the pattern's listed piece slots come after the first free one.
            n3 = GameScreen.levelCounts[levelIndex][GameScreen.patternIndex][6] - (i + 1);
            break;
        }
        int n5 = 0;
        n2 = 0;
        if (GameScreen.cursorIndexA < maxPosAA) {
            GameScreen.laneActive[0] = true;
            ++n5;
            n2 += GameScreen.maxPosAA - GameScreen.cursorIndexA;
        }
        if (GameScreen.cursorMaxY < maxIncomeIndex) {
            GameScreen.laneActive[1] = true;
            ++n5;
            n2 += GameScreen.maxIncomeIndex - GameScreen.cursorMaxY;
        }
        if (activeEffect < GameScreen.lastThreshold) {
            GameScreen.laneActive[2] = true;
            ++n5;
            n2 += GameScreen.lastThreshold - activeEffect;
        }
        if (GameScreen.cursorMaxX < maxUpgradeY) {
            GameScreen.laneActive[3] = true;
            ++n5;
            n2 += maxUpgradeY - GameScreen.cursorMaxX;
        }
        if (attackPoints < maxUpgradeX) {
            GameScreen.laneActive[4] = true;
            ++n5;
            n2 += maxUpgradeX - attackPoints;
        }
        // Fill the offer slots with the still available upgrades in random order
        n = n4;
        // This loop ends only if nextRandom(5) eventually returns every index still flagged in
        // laneActive. n5 counts exactly those flags, and each pick clears one.
        while (n5 > 0 && n < GameScreen.cellTypes.length) {
            int n6 = GameScreen.nextRandom(5);
            if (!GameScreen.laneActive[n6]) continue;
            GameScreen.cellTypes[n] = (byte)n6;
            GameScreen.laneActive[n6] = false;
            ++n;
            --n5;
        }
        // The last remaining upgrade level, counting both the upgrade caps and the free piece
        // slots, switches to fastMode and caps actionsLeft at 1. For example, with only
        // cursorIndexA one below maxPosAA and n3 = 0, the sum is 1.
        if (n2 + n3 == 1) {
            GameScreen.fastMode = true;
            if (actionsLeft > 1) {
                actionsLeft = 1;
            }
        }
        // Offer slots that get no upgrade are filled with type 6, which applyTile handles only by
        // spending an action.
        while (n < GameScreen.cellTypes.length) {
            GameScreen.cellTypes[n] = 6;
            ++n;
        }
    }

    /**
     * Cases 0 to 2 have no cap check. They rely on planWave offering a type only while its counter
     * is below its cap. Otherwise incomeRates[cursorMaxY] would go out of range.
     */
    private static void applyTile(int n) {
        switch (GameScreen.cellTypes[n]) {
            case 0: {
                ++GameScreen.cursorIndexA;
                break;
            }
            case 1: {
                ++GameScreen.cursorMaxY;
                // The drop speed is a percentage of one twelfth of the screen width. For example,
                // width 240 at cursorMaxY 2 gives 240 / 12 * 133 / 100 = 26, using integer
                // division.
                GameScreen.dropSpeed = screenWidth / 12 * incomeRates[GameScreen.cursorMaxY] / 100;
                break;
            }
            case 2: {
                ++activeEffect;
                break;
            }
            case 3: {
                if (GameScreen.cursorMaxX < maxUpgradeY) {
                    ++GameScreen.cursorMaxX;
                    // After the increment cursorMaxX is at least 1, so the divisor never comes
                    // from the all-zero first triple of tileTable.
                    GameScreen.chargeLevel = 4 / tileTable[GameScreen.cursorMaxX * 3 + 1];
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
                int n2;
                int[] array;
                int n3;
                n3 = -1;
                for (int i = 0; i < 5; ++i) {
                    n2 = GameScreen.levelCounts[levelIndex][GameScreen.patternIndex][7 + i];
                    if (n2 == -1 || sprites[n2].pieceType != -1) continue;
                    n3 = i;
                    break;
                }
                if (n3 == -1) break;
                n2 = GameScreen.levelCounts[levelIndex][GameScreen.patternIndex][12 + n3];
                array = new int[n2];
                int[] array2 = new int[n2];
                for (int i = 0; i < 6; ++i) {
                    if (i >= n2) continue;
                    array[i] = 0;
                    array2[i] = 0;
                }
                n2 = GameScreen.levelCounts[levelIndex][GameScreen.patternIndex][7 + n3];
                // A piece slot index plus 8 gives its anchor id, the inverse of toSlot.
                sprites[n2].spawn(n2 + 8, array, array2);
                ++GameScreen.laneCount;
            }
        }
        // Every offer taken costs one action and returns menuChoice to 1, whatever the tile type.
        --GameScreen.actionsLeft;
        GameScreen.menuChoice = 1;
    }

    public static void decayCooldown() {
        barCount = Math.max(0, barCount - 1);
    }

    private static void setSprite(int n, int n2, int n3, int n4, int[] nArray) {
        // Indices of 35 or more are ignored. An existing Effect is reconfigured rather than
        // replaced, and its mode is reset to 0.
        if (n < 35) {
            if (effects[n] == null) {
                effects[n] = new Effect(n2, n3, n4, nArray);
            } else {
                effects[n].configure(n2, n3, n4, nArray);
            }
            effects[n].setMode((byte)0);
        }
    }

    private static boolean isHeld(int n) {
        // A press counts as a repeat only for the same key within 1000 of accumulated heldTime.
        if (lastHeldKey == n && heldTime <= 1000) {
            return true;
        }
        return false;
    }

    private static void handleInput(int n) {
        heldTime += n;
        boolean bl2 = false;
        int n2 = 1;
        int n3 = -1;
        int n4 = -1;
        // Only the highest-priority flag is taken each call. n4 is the command and n3 is the key
        // used for repeat detection.
        if (takeFlag(1048576)) {
            if (cursorMaxX != 0 && !canAttack) {
                n4 = 14;
            }
        } else if (takeFlag(524288)) {
            n4 = 0;
        } else if (takeFlag(262144)) {
            n4 = 5;
        } else if (takeFlag(131072)) {
            // Key 131072 sends command 6 on a quick second press and command 7 otherwise.
            if (bl2 = isHeld(131072)) {
                n4 = 6;
            } else {
                n4 = 7;
            }
            n3 = 131072;
        } else if (takeFlag(65536)) {
            n4 = 8;
            n3 = 65536;
        } else if (takeFlag(32768)) {
            n4 = 9;
            n3 = 32768;
        } else if (takeFlag(16384)) {
            n4 = 10;
            n3 = 16384;
        } else if (takeFlag(8192)) {
            n4 = 11;
            n3 = 8192;
        } else if (takeFlag(4096)) {
            n4 = 12;
            n3 = 4096;
        } else if (takeFlag(2048)) {
            n4 = 13;
            n3 = 2048;
        } else if (takeFlag(64)) {
            selectedIndex = Math.max(0, selectedIndex - 1);
        } else if (takeFlag(32)) {
            selectedIndex = Math.min(selectedIndex + 1, Math.min(activeList.size() - 1, 4));
        } else if (takeFlag(16)) {
            if (arcadeMode && actionsLeft > 0) {
                GameScreen.setPhase(4);
            } else if (combo <= 0) {
                if (activeList.size() > 0) {
                    menuOpen = !menuOpen;
                }
                if (menuOpen && combo != 0) {
                    GameScreen.triggerEvent(1);
                }
            }
        } else if (takeFlag(512)) {
            if (comboPending != -1) {
                n4 = 15;
            }
            n3 = 512;
            if (cheatsEnabled && (bl2 = isHeld(512))) {
                GameScreen.addScore(GameScreen.cursorIndexB - baseY2);
            }
        } else if (takeFlag(1024)) {
            if (bonusPending != -1) {
                n4 = 16;
            }
            n3 = 1024;
            if (cheatsEnabled && (bl2 = isHeld(1024)) && !arcadeMode) {
                GameScreen.addScore(moveWarning - baseY2);
                GameScreen.restartLevel();
            }
        } else {
            n2 = 0;
            GameScreen.clearFlags();
        }
        if (n2 != 0) {
            if (!bl2) {
                bl2 = GameScreen.isHeld(n3);
            }
            idleTime = 0;
            // A holdTimer above 1000, including the Integer.MAX_VALUE that triggerEvent(13) sets,
            // counts every key as a repeat and drops any command not aimed at heldSlot.
            if (holdTimer > 1000) {
                bl2 = true;
                if (GameScreen.toSlot(n4) != heldSlot) {
                    n4 = -1;
                }
            }
        }
        // A fresh key press cancels a pending hold. holdTimer and heldSlot are cleared together,
        // as they are when the hold expires in updateAll.
        if (!bl2 && n2 != 0 && holdTimer > 0) {
            holdTimer = 0;
            sprites[heldSlot].reset();
            heldSlot = -1;
        }
        if (combo > 0) {
            n4 = -1;
        }
        // During comboTimer stage 1, right after action 1 with no lines counted, only one key gets
        // through: 65536 when activeSide is 0, or 32768 when it is 1. Every other command is
        // dropped.
        if (comboTimer == 1 && lastAction == 1 && lineCount == 0 && (activeSide == 0 && n3 != 65536 || activeSide == 1 && n3 != 32768)) {
            n4 = -1;
        }
        // While a message is pending, key 131072 is blocked if findInputSlot(3) finds an entry.
        if (combo != 0 && n3 == 131072 && GameScreen.findInputSlot(3) != -1) {
            n4 = -1;
        }
        if (n4 != -1) {
            int n5;
            if ((n5 = GameScreen.toSlot(n4)) != -1) {
                // Slot commands act only on occupied slots. With the menu open or a hold active,
                // they go to placement instead of the queue.
                if (sprites[n5].pieceType != -1) {
                    if (menuOpen || holdTimer > 0) {
                        GameScreen.tryPlacePiece(n5, bl2);
                    } else {
                        if (comboTimer == 1 && lineCount == 1) {
                            if (lastAction == 7 && n4 == inputArgs[0]) {
                                n5 = -1;
                            } else if (lastAction == 10 && sprites[n5].stage != 6) {
                                n5 = -1;
                            }
                        }
                        if (n5 != -1) {
                            GameScreen.queueCommand(n4);
                        }
                    }
                }
            } else if (!menuOpen) {
                GameScreen.queueCommand(n4);
            }
        }
        if (bl2) {
            heldTime = 0;
            // Forgetting key 131072 after a repeat means a third quick press counts as a single
            // press again.
            if (lastHeldKey == 131072) {
                lastHeldKey = -1;
            }
        } else if (n3 != -1) {
            if (lastHeldKey != n3 || heldTime > 1000) {
                heldTime = 0;
            }
            lastHeldKey = n3;
        } else if (n2 != 0) {
            heldTime = 0;
            lastHeldKey = -1;
        }
        // menuChoice 3 stops the world update.
        if (menuChoice != 3) {
            GameScreen.updateAll(n);
        }
    }

    private static void updateAll(int n) {
        int n2;
        if (arcadeMode) {
            if (barCount == 0) {
                GameScreen.restartLevel();
                return;
            }
        } else if (menuChoice == 5) {
            n2 = 0;
            int n3 = 0;
            // n2 means everything is finished and n3 means the list is empty. Any sprite with an
            // action clears both flags, and a sprite with a non-zero stage clears only n2.
            if (hintStates[0] == 0 && hintStates[1] == 0 && activeList.size() == 0) {
                n2 = n3 = 1;
            }
            if (activeList.size() == 0) {
                n3 = 1;
            }
            if (n2 != 0 || n3 != 0) {
                for (int i = 0; i < 6; ++i) {
                    if (sprites[i].action != null) {
                        n2 = n3 = 0;
                        break;
                    }
                    if (sprites[i].stage == 0) continue;
                    n2 = 0;
                }
            }
            if (n3 != 0) {
                idleTime += n;
            }
            // A finished board restarts as soon as no message is showing. An empty list restarts
            // only after 10000 of idle time, which handleInput resets on every key press.
            if (n2 != 0 && combo == 0 || n3 != 0 && idleTime >= 10000 && combo == 0) {
                GameScreen.restartLevel();
                return;
            }
        }
        if (combo > 0) {
            combo -= n;
            // When a message timer runs out, the tutorial moves on. Stage 0 creates the first two
            // list entries and moves to stage 1. Stage 1 either raises event 2 or moves to stage
            // 2. Later stages simply go idle.
            if (combo <= 0) {
                if (comboTimer == 0) {
                    comboTimer = 1;
                    for (n2 = 0; n2 < 2; ++n2) {
                        pieceTypes[n2] = 1 + n2;
                        GameScreen.setSprite(n2, 0, n2 + 1, n2 + 1, pieceTypes);
                        effects[n2].advance(1);
                        activeList.addElement(effects[n2]);
                    }
                    selectedIndex = 0;
                    GameScreen.triggerEvent(0);
                    combo = -1;
                } else if (comboTimer == 1) {
                    if (lineCount == 1) {
                        GameScreen.triggerEvent(2);
                        combo = -1;
                    } else {
                        comboTimer = 2;
                        GameScreen.triggerEvent(0);
                    }
                } else {
                    combo = 0;
                }
            }
        }
        GameScreen.advancePath(n);
        if (!queued) {
            for (n2 = 0; n2 < anchorPoints.length; ++n2) {
                GameScreen.updateSlot(n, n2);
            }
        } else {
            // While queued, the slots are frozen and only the opposite side's sprite moves on.
            sprites[activeSide ^ 1].trailer.advance(n);
            if (sprites[activeSide ^ 1].action == null) {
                sprites[activeSide ^ 1].advance(n);
            }
        }
        hasMoving = false;
        for (n2 = 0; n2 < 6; ++n2) {
            if (delayTimers[n2] > 0) {
                // A delay timer that a frame overshoots fires even while queued. Only the partial
                // countdown is frozen by queued.
                if (n >= delayTimers[n2]) {
                    delayTimers[n2] = 0;
                    pendingPieces.addElement(new Integer(sprites[n2].pieceType));
                } else {
                    hasMoving = true;
                    if (!queued) {
                        delayTimers[n2] -= n;
                    }
                }
            }
            sprites[n2].tick();
        }
        if (hasMoving) {
            hudLayer.advance(n);
        }
        if (holdActive) {
            holdSprite.advance(n);
            if (GameScreen.canStopAtBonus(holdSprite)) {
                holdActive = false;
            }
        }
        for (n2 = 0; n2 < slotTimers.length; ++n2) {
            if (slotTimers[n2] > 0) {
                if (n >= slotTimers[n2]) {
                    // An expired slot timer is marked -1, which keeps it apart from 0, meaning not
                    // running.
                    slotTimers[n2] = -1;
                } else {
                    slotTimers[n2] -= n;
                }
            }
        }
        if (arcadeMode) {
            if (bonusCounter <= 0) {
                bonusCounter = levelData[patternIndex][currentLevel][1];
                GameScreen.spawnPiece();
            } else {
                bonusCounter -= n;
            }
        } else if (spawnIndex < levelPieceCount) {
            // With turnLocked set, only the first spawn is timed here.
            if (turnLocked && spawnIndex == 0 || !turnLocked) {
                pieceX[spawnIndex] -= n;
                if (pieceX[spawnIndex] <= 0) {
                    GameScreen.spawnPiece();
                }
            }
        } else if (combo == 0 && activeList.size() <= 5) {
            GameScreen.setPhase(5);
        }
        if (holdTimer > 0) {
            if (n >= holdTimer) {
                holdTimer = 0;
                sprites[heldSlot].reset();
                heldSlot = -1;
            } else {
                holdTimer -= n;
            }
        }
        int n7 = n;
        // A zero-length frame still moves effect timers by 1, so a timer sitting at 0 is never
        // left stuck.
        if (n == 0) {
            n7 = 1;
        }
        // Only the first five entries are updated, matching the cap of 4 that handleInput puts on
        // selectedIndex.
        for (n2 = 0; n2 < activeList.size() && n2 < 5; ++n2) {
            Effect effect;
            if ((effect = (Effect)activeList.elementAt(n2)).timer != 0) {
                effect.timer -= n7;
                // Landing exactly on 0 is turned into -1, so both an exact hit and an overshoot
                // fire the restart below.
                if (effect.timer == 0) {
                    effect.timer = -1;
                }
            }
            if (effect.timer < 0) {
                effect.pause(1);
                effect.timer = effect.randomRange(8);
                effect.setAnim(13, 0, false, 0, 0);
            }
            if (effect.lives <= 0) {
                GameScreen.removePieceAt(n2);
            }
            effect.step(n);
        }
    }

    private static void updateSlot(int n, int n2) {
        int n3;
        switch (n3 = GameScreen.toGroup(n2)) {
            case 0: {
                return;
            }
            case 1: {
                int n4;
                if ((n4 = cursorIndices[n2 - 1]) == 0) {
                    // An empty group-1 anchor (cursorIndices 0) takes the oldest pending piece,
                    // unless it is the currentNode.
                    if (currentNode == n2 || pendingPieces.size() <= 0) break;
                    // The queued value is passed to toSlot as an anchor id, so it must lie in
                    // 8..13. Otherwise the sprites index below is -1.
                    cursorIndices[n2 - 1] = (Integer)pendingPieces.firstElement();
                    int n5 = cursorIndices[n2 - 1];
                    pendingPieces.removeElementAt(0);
                    effectLayers[n2 - 1].setAnim(14, 0, false, 0, 16);
                    if (sprites[GameScreen.toSlot(n5)].action.kind != 0) {
                        GameScreen.triggerEvent(6);
                    }
                    if (!turnLocked) break;
                    advanceWave(false);
                    return;
                }
                effectLayers[n2 - 1].advance(n);
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                barState = clampSubtract(barState, n);
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                int n6;
                if ((n6 = GameScreen.toSlot(n2)) == -1) break;
                if (sprites[n6].pieceType == -1) break;
                sprites[n6].advance(n);
                return;
            }
            // This is a charge cycle driven by the triple of tileTable at cursorMaxX. chargeLevel
            // counts down, then noviceFlag holds the active time from [0] while pieces are
            // notified with [2], and then chargeLevel is reloaded from [1]. For example,
            // cursorMaxX 1 gives 7000 active, notify 2, then 8000 to recharge.
            case 14: {
                if (canAttack && noviceFlag == 0) {
                    chargeLevel -= n;
                    if (chargeLevel <= 0) {
                        chargeLevel = 0;
                        noviceFlag = tileTable[cursorMaxX * 3 + 0];
                        GameScreen.notifyPieces(tileTable[cursorMaxX * 3 + 2]);
                    }
                }
                if (noviceFlag == 0) break;
                noviceFlag -= n;
                if (noviceFlag > 0) break;
                noviceFlag = 0;
                chargeLevel = tileTable[cursorMaxX * 3 + 1];
            }
        }
    }

    private static void setPhase(int n) {
        menuChoice = n;
    }

    static {
        GameScreen.lastKey = -3;
        GameScreen.dragStartY = -1;
        GameScreen.soundOn = true;
        GameScreen.drawOverlay = false;
        levelCosts = new int[]{0, 0, 10000, 3, 5000, 3, 5000, 5};
        // There are four pairs in levelCosts, so the cap is 8 / 2 - 1 = 3.
        maxUpgradeX = GameScreen.levelCosts.length / 2 - 1;
        incomeRates = new int[]{100, 111, 133, 167};
        maxIncomeIndex = GameScreen.incomeRates.length - 1;
        maxPosAA = GameScreen.dropDelays.length - 1;
        tileTable = new int[]{0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};
        // There are six triples, so the cap is 18 / 3 - 2 = 4, and applyTile never raises
        // cursorMaxX to the last triple.
        maxUpgradeY = GameScreen.tileTable.length / 3 - 2;
        GameScreen.turnLocked = false;
        GameScreen.arcadeMode = false;
    }
}
