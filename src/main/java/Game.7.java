/*
 * Holds the static state of one level screen and the helpers that draw it. resetLevel(int) is the
 * entry point: it clears per-level counters and rebuilds the button and grid layout when the group
 * of five levels changes. It then parses the level stream into six unit slots and up to 35 enemy
 * entries, and finishes with the no-argument resetLevel, which derives the two key values. Scoring
 * flows from awardCombo into setLabel and addScore, which share currentScore, lastAction and
 * repeatCount. Grid indexes 8 to 13 stand for the six unit slots and are mapped by slotIndex,
 * groupOf, hasSlot and linkNeighbors.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game {
  private Font font;
  private static String creditsText;
  private static String helpText;
  private static String footerText;
  private static int mode2;
  private static String[] labels2;
  private static int levelTimer;
  private static int cursorX;
  private static int cursorY;
  private static SpriteFrame bigSprite;
  private static SpriteFrame prevArrow;

  private static byte[][] fontData;
  static int[] frameOffsets;
  private static byte[] bitmapData;
  static byte[] byteTable;
  static short[][] groupY;
  static byte[][] groupRepeat;
  static short[][][] cellY;
  private static short[][] cellWeights;
  static int[][][] frameTable;
  private static boolean[][] animDone;
  private static int[][][] animMasks;

  private static String levelKey;
  private static Object[] sceneArgs;
  private static int savedClipX;
  private static int savedClipY;
  private static int savedClipW;
  private static int savedClipH;
  private static Random random;

  public static int[] activeKinds;
  private static int[] activeParams;
  private static int mapX;
  private static int mapY;
  private static int facing;
  private static int barWidth;
  private static int walked;
  private static int currentNode;
  private static int pathHead;
  private static int pathTail;
  private static int cursorCell;
  private static int orderTail;
  private static int orderHead;
  private static boolean waveStarted;
  private static boolean flagO;
  private static boolean flagP;
  private static byte keyLeft;
  private static byte keyRight;
  private static byte keyLeftFlags;
  private static byte keyRightFlags;
  private static Sprite cursorSprite;
  public static final int[] scoreTable;
  private static int[] negTable;
  public static final int[] cooldowns;
  private static int[] gaugeTable;
  private static int[] slotTable;
  private static int slotCursor;
  /**
   * Rows 0 to 7 hold top-bar positions, rows 8 to 13 hold the two rows of three unit slots, and
   * rows 14 to 16 hold the bottom controls; each row is {x, y}.
   */
  public static int[][] gridLayout;
  private static int[] arrowXs;
  private static int labelOffset;
  private static int barOffset;
  private static int barOffset2;
  private static int scaledScore;
  public static int loadedLevel;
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
  public static boolean flagB;
  private static int waveTime;
  private static int waveWait;
  private static int holdSlot;
  private static int holdTicks;
  /**
   * Entries hold -1 when idle and are set to 1000 by setLabel; indexes 0 to 5 belong to unit slots
   * and higher indexes to other labels.
   */
  private static int[] buttonStates;
  /**
   * For each label slot, [0] holds the signed value text and [1] an optional suffix or null.
   */
  private static char[][][] glyphCache;
  private static int[] slotLevels;
  private static SpriteFrame bannerImage;
  private static SpriteFrame bannerFrame;
  private static Sprite buttonA;
  private static Sprite buttonB;
  private static Sprite buttonD;
  private static Sprite bombPanel;
  private static Sprite buttonF;
  private static Sprite[] flagButtons;
  private static Sprite buttonG;
  private static Sprite buttonH;
  private static int labelY;
  private static int digitHeight;
  public static char separatorChar;
  private static int screenHeight;
  private static int screenWidth;

  /**
   * Derives keyLeft and keyRight plus their flag bytes from the active kind of each side, the
   * other side's kind and facing. It is run last in resetLevel(int), after activeKinds and facing
   * have been zeroed.
   */
  private static void resetLevel() {
    byte other;
    // Both sides start from base key values, with 16 ORed into their flags.
    keyLeftFlags = other = 1;
    keyLeft = other;
    keyRightFlags = other = 3;
    keyRight = other;
    keyLeftFlags |= 16;
    keyRightFlags |= 16;

    // other starts at 0 and is toggled before use, so it is 1 for side 0 and 0 for side 1, which
    // is always the opposite side.
    for(int side = other = 0; side < 2; ++side) {
      other ^= 1;
      byte key = side == 0 ? keyLeft : keyRight;
      byte keyFlags = side == 0 ? keyLeftFlags : keyRightFlags;
      if (activeKinds[side] == 0) {
        // When both sides are idle and facing is 1 or 2, the key is replaced outright by 9 instead
        // of having bits ORed in.
        if (activeKinds[other] == 0 && (facing == 1 || facing == 2)) {
          key = 9;
        } else {
          key |= 4;
          if (activeKinds[other] != 0 || cursorSprite.slot == 0) {
            key |= 8;
          }
        }
      } else {
        // An active kind is shifted into the bits above bit 4, so it never overlaps the 16 set
        // earlier.
        keyFlags |= activeKinds[side] << 5;
      }

      if (side == 0) {
        keyLeft = key;
        keyLeftFlags = keyFlags;
      } else {
        keyRight = key;
        keyRightFlags = keyFlags;
      }
    }

  }

  /**
   * Five consecutive indexes share one table entry; for example, index 7 reads negTable[1] and
   * returns its negation.
   */
  public static int rowOffset(int index) {
    return -negTable[index / 5];
  }

  /**
   * Returns the offset of position pos from the centre of a row of count items; for example, count
   * 4 and pos 3 gives 1. The initial 0 or -1 survives only when count is outside 1 to 6.
   */
  public static int pairOffset(int pos, int count) {
    int result = 0;
    if (pos < count) {
      result = -1;
    }

    switch(count) {
      case 1:
        result = 0;
        break;
      case 2:
      case 3:
        result = pos - 1;
        break;
      case 4:
      case 5:
        result = pos - 2;
        break;
      case 6:
        result = pos - 3;
    }

    return result;
  }

  /**
   * Keeps the low four bits and shifts them down by 8, 7 or 6 for kinds 2, 4 and 6; for example,
   * value 0x1F with kind 2 gives 15 - 8 = 7. Other kinds return the raw nibble.
   */
  public static int adjustNibble(int kind, int value) {
    int nibble = value & 15;
    switch(kind) {
      case 2:
        nibble -= 8;
        break;
      case 4:
        nibble -= 7;
        break;
      case 6:
        nibble -= 6;
    }

    return nibble;
  }

  /**
   * Computes 2 - dist*3/range with integer division, so dist 0 gives 2, dist 5 of range 10 gives
   * 1, and dist equal to range gives -1. range must be nonzero when dist is not negative.
   */
  public static int calcSpeed(int kind, int dist, int range) {
    if (dist < 0) {
      return 2;
    } else {
      return 3 - dist * 3 / range - 1;
    }
  }

  public static boolean canMerge(Sprite sprite) {
    // All three conditions must hold: column 8 is one below column 7, columns 10 and 9 match, and
    // the weight for this kind and slot exceeds 1.
    if (sprite.frameData[0][8] == sprite.frameData[0][7] - 1 && sprite.frameData[0][10] == sprite.frameData[0][9] && cellWeights[sprite.kind][sprite.slot] > 1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tiles frame along one axis until length is covered; a zero length draws nothing, and the
   * frame's step size must be positive for the loop to end.
   */
  private static void drawRepeated(Graphics g, SpriteFrame frame, int length, int x, int y, boolean vertical, int unused) {
    frame.setTransform(0);
    int shift = 0;
    int step = vertical ? frame.height : frame.width;

    for(int pos = 0; pos < length; pos += step) {
      // the last tile is pulled back so it ends exactly at the given length
      if (pos + step > length) {
        // For example, with length 50 and step 16, tiles go at 0, 16 and 32, and the fourth, at
        // 48, gets a shift of -14 so that it is drawn at 34 and ends at 50.
        shift = length - (pos + step);
      }

      if (vertical) {
        frame.drawAt(g, x, y + pos + shift);
      } else {
        frame.drawAt(g, x + pos + shift, y);
      }
    }

    frame.setTransform(0);
  }

  /**
   * Draws value right-aligned at x, one digit sprite at a time. Entries 10 and 11 of digits stand
   * in for the codes -1 and -2, and any other negative value draws nothing.
   */
  public static void drawNumber(Graphics g, SpriteFrame[] digits, int value, int x, int y, int anchor, boolean boxed) {
    if (boxed) {
      // The box is twice the digit height on each side, starts one digit height left of x, and the
      // digits are then lowered by half a height.
      drawFilledBox(g, 15906560, 0, x - digits[0].height, y, digits[0].height << 1, digits[0].height << 1);
      y += digits[0].height >> 1;
    }

    if (value >= 0) {
      // digits are drawn right to left
      do {
        int digit = value % 10;
        value /= 10;
        digits[digit].drawAnchored(g, x, y, anchor);
        x -= digits[digit].width;
      } while(value > 0);
    } else if (value == -1) {
      digits[10].drawAnchored(g, x, y, anchor);
    } else if (value == -2) {
      digits[11].drawAnchored(g, x, y, anchor);
    }

  }

  /**
   * Outlines in colour 0 and then fills one pixel inside the outline; the extra argument is not
   * read.
   */
  public static void drawFilledBox(Graphics graphics, int fill, int extra, int x, int y, int w, int h) {
    graphics.setColor(0);
    graphics.drawRect(x, y, w, h);
    graphics.setColor(fill);
    graphics.fillRect(x + 1, y + 1, w - 1, h - 1);
  }

  /**
   * Loads count frames with consecutive ids starting at first.
   */
  private static SpriteFrame[] loadSprites(int first, int count) {
    SpriteFrame[] frames = new SpriteFrame[count];

    for(int i = 0; i < count; ++i) {
      frames[i] = loadSprite(first + i);
    }

    return frames;
  }

  /**
   * Always returns three strings with consecutive ids; the second argument is ignored.
   */
  private static String[] loadLabels(int first, int unused) {
    String[] labels = new String[3];

    for(int i = 0; i < 3; ++i) {
      labels[i] = lookupString(first + i);
    }

    return labels;
  }

  /**
   * Draws each character by clipping to one cell of a glyph strip and offsetting the strip so that
   * the wanted glyph lands in the cell. The caller's clip is saved and restored around the loop.
   */
  public static void drawText(Graphics g, char[] text, SpriteFrame sprite, int cellW, int x, int y, boolean unused, boolean centerY) {
    int len = text.length;
    // Centres the text on x; for example, three glyphs with cellW 8 start 8 pixels left of x.
    int startX = x - len / 2 * cellW;
    if (centerY) {
      y -= sprite.height >> 1;
    }

    savedClipX = g.getClipX();
    savedClipY = g.getClipY();
    savedClipW = g.getClipWidth();
    savedClipH = g.getClipHeight();

    for(int i = 0; i < len; ++i) {
      g.setClip(startX, y, cellW, sprite.height);
      // glyph strip order: '*', '+', '-', then the digits
      int cellOffset;
      switch (text[i]) {
        case '*':
          cellOffset = 0;
          break;
        case '+':
          cellOffset = cellW;
          break;
        case '-':
          cellOffset = cellW << 1;
          break;
        default:
          // Subtracting '0' and adding 3 places digit '0' in the fourth cell, right after the
          // three symbols; other characters index the strip by their code point.
          cellOffset = cellW * (text[i] - 0x30 + 3);
      }

      sprite.drawAt(g, startX - cellOffset, y);
      startX += cellW;
    }

    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
  }

  /**
   * Sets up the given level. Per-level state is reset first because the stream parsing below
   * relies on it, for example refillTimers and the freeze and downgrade counters.
   */
  private static void resetLevel(int level) {
    phase = 1;
    activeEnemies.removeAllElements();
    history.removeAllElements();
    refillTimers = new int[6];
    releaseDelay = 0;
    releaseSlot = -1;
    enemyFreeTicks = 0;
    pendingFlag = 0;
    focusSlot = -1;
    gameOver = false;
    specialTimer = 0;
    freezeCount = -1;
    downgradeCount = -1;
    holdSlot = -1;
    holdTicks = 0;
    lastAction = -1;
    repeatCount = 0;
    for(int i = 0; i < 4; ++i) {
      flagCounts[i] = 0;
    }

    flagO = false;
    flagP = false;
    currentScore = 0;
    scaledScore = 0;

    for(int i = 0; i < buttonStates.length; ++i) {
      buttonStates[i] = -1;
    }

    slotCursor = 0;
    buttonB.slot = 0;
    buttonA.setAnimation(5, 0, false, 0, 16);
    int levelGroup;
    // the layout only changes when the level group (five levels each) changes
    if ((levelGroup = level / 5) != loadedLevelGroup) {
      loadedLevelGroup = levelGroup;
      bannerFrame = loadSprite(levelGroup + 570884370);
      labelY = screenHeight / 9 + bannerImage.height;
      int stepX = bannerImage.width / 7;
      int cellX = (screenWidth - bannerImage.width >> 1) + (stepX >> 1);
      int rowY = labelY + bannerFrame.height + 4;

      // Seven cells are spaced evenly across the banner; after cells 1, 2 and 3 the spacing
      // shrinks by 3 pixels, since normalizeType gives 1 for 1 to 4 and k == 4 is excluded.
      for(int k = 0; k < 7; ++k) {
        gridLayout[k][0] = cellX;
        gridLayout[k][1] = rowY;
        cellX += stepX;
        if (normalizeType(k) == 1 && k != 4) {
          cellX -= 3;
        }
      }

      gridLayout[6][0] += 6;
      gridLayout[7][0] = (screenWidth >> 1) + (bannerImage.width >> 1);
      gridLayout[7][1] = rowY;
      gridLayout[14][0] = screenWidth / 4;
      gridLayout[14][1] = screenHeight - screenHeight / 10;
      // The bottom panel width is the larger of twice the digit height and the panel sprite's
      // bounds width.
      gridLayout[15][0] = Math.max(digitHeight << 1, bombPanel.bounds[2] - bombPanel.bounds[0]);
      gridLayout[15][1] = screenHeight - screenHeight / 7;
      gridLayout[16][0] = gridLayout[15][0];
      gridLayout[16][1] = gridLayout[15][1];
      int buttonY = labelY - (bannerImage.height >> 1);
      buttonA.posX = gridLayout[0][0];
      buttonA.posY = buttonY;

      for(int k = 0; k < 4; ++k) {
        flagButtons[k].posX = gridLayout[k + 1][0];
        flagButtons[k].posY = buttonY;
      }

      buttonF.posX = gridLayout[5][0];
      buttonF.posY = buttonY;
      buttonH.posX = gridLayout[6][0];
      buttonH.posY = buttonY;
      buttonB.posX = gridLayout[7][0];
      buttonB.posY = gridLayout[7][1];
      // Row 6 is overwritten with row 7 only after buttonH has taken the old row 6 position, so
      // moving these lines changes where buttonH is placed.
      gridLayout[6][0] = gridLayout[7][0];
      gridLayout[6][1] = gridLayout[7][1];
      buttonG.posX = gridLayout[14][0];
      buttonG.posY = gridLayout[14][1];
      bombPanel.posX = 0;
      bombPanel.posY = gridLayout[15][1];
      buttonD.posX = gridLayout[16][0];
      buttonD.posY = gridLayout[14][1];
    }

    // A negative loadedLevel means no level is loaded yet, so there is nothing to clear.
    if (loadedLevel != level && loadedLevel >= 0) {
      clearLevel();
      System.gc();
    }

    loadedLevel = level;
    levelKey = lookupString(level + 570360104);
    DataInputStream stream = new DataInputStream(openLevel(level + 587596034));

    try {
      if ((currentSet = stream.readInt()) > 0) {
        // A positive set selects its timer from cooldowns at index currentSet * 2.
        specialTimer = cooldowns[currentSet << 1];
      }

      animStep = stream.readInt();
      stageIndex = stream.readInt();
      // barWidth is a percentage of one twelfth of the screen width; for example, with width 240
      // and an entry of 50, the result is 50 * 20 / 100 = 10.
      barWidth = gaugeTable[stageIndex] * (screenWidth / 12) / 100;
      selectedIndex = stream.readInt();
      // This int is read and discarded to keep the stream aligned.
      stream.readInt();
      flagB = stream.readInt() == 1;
      bombCount = stream.readInt();
      layoutSlots(isWide = stream.readInt() == 1);
      gaugeMax = stream.readInt();
      // gaugeScale is gaugeBase scaled by 10/9, so a base of 900 gives 1000. It must be set before
      // the offsets below, and addScore divides by it.
      gaugeScale = (gaugeBase = stream.readInt()) * 10 / 9;
      barOffset = gaugeMax * labelOffset / gaugeScale;
      barOffset2 = gaugeBase * labelOffset / gaugeScale;
      waveTime = 0;

      // Each of the six slots stores a count followed by exactly six ints. Levels above 3 are
      // replaced by a random value from 0 to 3, and a level of 0 marks that entry inactive.
      for(int slot = 0; slot < 6; ++slot) {
        int count = stream.readInt();
        int[] levels = new int[count];
        int[] active = new int[count];

        // six values are always stored, only the first count of them are used
        for(int k = 0; k < 6; ++k) {
          int value = stream.readInt();
          if (k < count && value != -1) {
            levels[k] = value;
            if (levels[k] > 3) {
              levels[k] = randomBelow(4);
            }

            if (levels[k] == 0) {
              active[k] = 0;
            } else {
              active[k] = 1;
            }
          }
        }

        slots[slot].reset();
        // Only counts from 1 to 4 set up a unit; any other count leaves the slot in its reset
        // state. The grid index passed is slot + 8.
        if (count > 0 && count <= 4) {
          slots[slot].initUnit(slot + 8, levels, active);
        }

        refillTimers[slot] = 0;
      }

      entryCount = stream.readInt();

      for(int entry = 0; entry < entryCount; ++entry) {
        short itemCount = stream.readShort();
        byte entryKind = stream.readByte();
        byte entryLevel = stream.readByte();
        byte entrySlotCount = stream.readByte();

        for(int k = 0; k < 6; ++k) {
          slotLevels[k] = stream.readByte();
          // Slot levels from 4 to 6 are folded down to 1 to 3.
          if (slotLevels[k] > 3) {
            slotLevels[k] -= 3;
          }
        }

        // Entries past 35 are still read in full so that the stream stays aligned, but they are
        // not stored. Existing Tower objects are reused through setup.
        if (entry < 35) {
          itemCounts[entry] = itemCount;
          if (enemies[entry] == null) {
            enemies[entry] = new Tower(entryKind, entrySlotCount, entryLevel, slotLevels);
          } else {
            enemies[entry].setup(entryKind, entrySlotCount, slotLevels);
          }

          enemies[entry].setMode((byte) 0);
          // Any entry of kind 5 enables the freeze counter, and also the downgrade counter when
          // flagB is set.
          if (entryKind == 5) {
            freezeCount = 0;
            if (flagB) {
              downgradeCount = 0;
            }
          }
        }
      }
    } catch (IOException e) {
      // truncated level data: keep what was read
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
      }
    }

    // The cursor starts at grid cell 0, and the walk and order counters restart from zero.
    mapX = gridLayout[0][0];
    mapY = gridLayout[0][1];
    cursorSprite.posX = mapX;
    cursorSprite.posY = mapY;
    cursorSprite.setAnimation(0, 0, true, 0, 16);
    walked = 0;
    facing = 0;
    currentNode = 0;
    pathHead = 0;
    pathTail = 0;
    orderTail = 0;
    orderHead = 0;
    cursorCell = 0;
    waveStarted = false;
    activeKinds[0] = 0;
    activeKinds[1] = 0;
    // Must run after activeKinds and facing are zeroed, so that with both sides idle each key gets
    // bit 4 and, when cursorSprite.slot is 0, bit 8.
    resetLevel();
    Tower.resetPools();
    waveWait = 0;
    bombs = 0;
  }

  /**
   * Places the two rows of three slot cells, with the second row one quarter of the screen lower.
   * With width 240, a narrow layout puts columns at 40, 120 and 200, and a wide one at 80, 160 and
   * 240.
   */
  private static void layoutSlots(boolean wide) {
    int step = screenWidth / 3;
    int x;
    if (wide) {
      x = screenWidth / 3;
    } else {
      x = screenWidth / 6;
    }

    int y = screenHeight / 3;

    for(int k = 0; k < 3; ++k) {
      gridLayout[k + 8][0] = x;
      gridLayout[k + 3 + 8][0] = x;
      gridLayout[k + 8][1] = y;
      gridLayout[k + 3 + 8][1] = y + screenHeight / 4;
      x += step;
    }

    if (wide) {
      // The arrows sit half a column between columns; with width 240 and wide set, they fall at
      // 40, 120 and 200, while a narrow layout gets two arrows, at 80 and 160.
      arrowXs = new int[]{gridLayout[8][0] - (step >> 1), gridLayout[8][0] + (step >> 1), gridLayout[9][0] + (step >> 1)};
    } else {
      arrowXs = new int[]{gridLayout[8][0] + (step >> 1), gridLayout[9][0] + (step >> 1)};
    }

  }

  /**
   * After removing, the first five remaining entries, or all of them if fewer, are set to state 1.
   */
  private static void removeEntry(int index) {
    activeEnemies.removeElementAt(index);

    for(int i = 0; i < activeEnemies.size() && i < 5; ++i) {
      ((Tower)activeEnemies.elementAt(i)).setState(1);
    }

  }

  /**
   * index must be a grid index from 8 to 13, since slotIndex returns -1 otherwise. The refill
   * delay comes from slotTable at the level's selectedIndex.
   */
  private static void clearSlot(int index) {
    int slot = slotIndex(index);
    refillTimers[slot] = slotTable[selectedIndex];
  }

  private static void updateStates() {
    for (int slot = 0; slot < 2; ++slot) {
      // Kinds 0, 1, 6 and 7 are left running; any other kind is stopped, kind 3 also starts a
      // refill for the slot held in activeParams, and buttonB.slot becomes 1.
      if (activeKinds[slot] != 1 && activeKinds[slot] != 6 && activeKinds[slot] != 0 && activeKinds[slot] != 7) {
        if (activeKinds[slot] == 3) {
          clearSlot(activeParams[slot]);
        }

        stopEffect(slot);
        buttonB.slot = 1;
      }
    }

  }

  /**
   * offset picks the row: for example, index 2 with offset 1 checks grid index 13, which is slot
   * 5.
   */
  private static boolean hasSlot(int index, int offset) {
    if (index == -1) {
      return false;
    } else {
      if (slotIndex(index + 8 + offset * 3) != -1) {
          return true;
      } else {
          return false;
      }
    }
  }

  /**
   * Kind 1 maps a grid index to slot 0 to 5, and other kinds use index + 6. Positive values get an
   * explicit '+', negatives already carry '-', and both match the symbols that drawText supports.
   */
  public static void setLabel(int kind, int index, int value, String text) {
    int slot;
    if (kind == 1) {
      slot = slotIndex(index);
    } else {
      slot = index + 6;
    }

    buttonStates[slot] = 1000;
    StringBuffer buffer = new StringBuffer();
    if (value > 0) {
        buffer.append('+');
    }

    buffer.append(value);
    glyphCache[slot][0] = buffer.toString().toCharArray();
    if (text != null) {
      glyphCache[slot][1] = text.toCharArray();
    } else {
      glyphCache[slot][1] = null;
    }

  }

  /**
   * Clamps the total to 0 through 999999 and rescales it for the gauge. A level must be loaded
   * with a nonzero gaugeScale before this is called.
   */
  public static void addScore(int points) {
    currentScore = Math.max(0, currentScore += points);
    currentScore = Math.min(currentScore, 999999);
    scaledScore = currentScore * labelOffset / gaugeScale;
  }

  /**
   * Repeating the same action raises repeatCount, and the award becomes points * (repeatCount +
   * 1). For example, the third 50-point action in a row gives 150 with the suffix separatorChar
   * followed by 3. Actions worth 0 still update the tracking but show no label.
   */
  public static void awardCombo(int action) {
    if (lastAction == action) {
      ++repeatCount;
    } else {
      lastAction = action;
      repeatCount = 0;
    }

    int points;
    if ((points = scoreTable[action]) != 0) {
      String multiplier = null;
      if (repeatCount > 0) {
        multiplier = new StringBuffer().append(String.valueOf(separatorChar)).append(String.valueOf(repeatCount + 1)).toString();
      }

      setLabel(1, cursorCell, points + repeatCount * points, multiplier);
      addScore(points + repeatCount * points);
    }

  }

  /**
   * Flags only horizontal neighbours in the same row group; for example, index 10 flags 9 but not
   * 11, because 11 starts the second row.
   */
  public static void linkNeighbors(int index) {
    int group = groupOf(index);
    int slot;
    if ((slot = slotIndex(index - 1)) != -1 && groupOf(index - 1) == group) {
      slots[slot].pendingAction = true;
    }

    if ((slot = slotIndex(index + 1)) != -1 && groupOf(index + 1) == group) {
      slots[slot].pendingAction = true;
    }

  }

  public static int slotIndex(int index) {
    int slot = -1;
    if (index >= 8 && index < 14) {
      slot = index - 8;
    }

    return slot;
  }

  /**
   * Collapses 8 to 13 into 8 and 1 to 4 into 1; other values pass through unchanged.
   */
  private static int normalizeType(int type) {
    int result = type;
    if (type >= 8 && type < 14) {
      result = 8;
    } else if (type >= 1 && type < 5) {
      result = 1;
    }

    return result;
  }

  /**
   * Groups are 0 for the top bar, 1 and 2 for the two slot rows, and 3 for everything from 14 up.
   */
  private static int groupOf(int index) {
    int group;
    if (index < 8) {
      group = 0;
    } else if (index < 11) {
      group = 1;
    } else if (index < 14) {
      group = 2;
    } else {
      group = 3;
    }

    return group;
  }

  /**
   * focusSlot must be a valid index into activeEnemies, and resetLevel(int) sets it to -1.
   */
  public static int getCurrentCount() {
    return ((Tower)activeEnemies.elementAt(focusSlot)).slotCount;
  }

  /**
   * True while holdSlot matches and holdTicks is at most 1000; resetLevel(int) sets holdSlot to
   * -1, so no slot from 0 to 5 is pending afterwards.
   */
  private static boolean isPending(int slot) {
    if (holdSlot == slot && holdTicks <= 1000) {
      return true;
    } else {
      return false;
    }
  }
}
