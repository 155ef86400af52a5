/*
 * Models a game piece with a type, a health value from 0 to 10 and six slot types, drawn with
 * sprites borrowed from static pools shared by all instances. initPools must run before any
 * instance enters state 1 or 2. setState(1) claims a main sprite, and setState(2) on type 5 also
 * claims a left and right pair; release frees them and sets state 3. Costs and effect values come
 * from statTable by type and column. update advances the held sprites each tick, and drawSprite,
 * drawSlots and drawHealthBar paint them.
 */
import javax.microedition.lcdui.Graphics;

public final class Tower {

    // Per-type stat rows, indexed by tower type
    private static short[][] statTable = {
            {3, 1, 10, 10, 0,     0,     0,     1, 0,     5000, 0,     0,     0,     0,     5000, 0,     0,     0,     0},
            {3, 1, 10, 10, 0,     0,     0,     1, 10000, 14000, 4000,  12000, 6000,  13000, 14000, 4000,  12000, 8000,  12000},
            {3, 1, 5,  10, 0,     0,     0,     1, 15000, 21000, 4000,  17000, 6000,  17000, 21000, 4000,  17000, 8000,  17000},
            {3, 1, 20, 10, 0,     0,     0,     1, 7000,  10000, 4000,  9000,  6000,  10000, 9500,  4000,  10000, 8000,  10000},
            {3, 1, 20, 10, 0,     7000,  10,    0, 7000,  10000, 4000,  9000,  6000,  10000, 9500,  4000,  10000, 8000,  10000},
            {3, 1, 15, 10, 70,    7000,  0,     0, 10000, 14000, 4000,  12000, 6000,  13000, 14000, 4000,  12000, 8000,  12000},
            {3, 1, 10, 10, 0,     0,     0,     2, 15000, 21000, 4000,  17000, 6000,  17000, 21000, 4000,  17000, 8000,  17000},
            {3, 1, 10, 10, 0,     0,     0,     0, 10000, 14000, 4000,  12000, 6000,  13000, 14000, 4000,  12000, 8000,  12000},
    };
    /**
     * Read by setFrame only for sprite types above 8; type 9 maps to sheet 4 and type 10 to sheet
     * 3.
     */
    public static final int[] frameIndices = {-1, -1, -1, -1, -1, -1, -1, -1, -1, 4, 3, -1};
    /**
     * First frame of each sprite type 0 to 8; frameFor adds the 1-based offset minus one, so type
     * 2 with offset 1 gives frame 9.
     */
    public static final int[] frameOffsets = {0, 0, 9, 0, 3, 6, 9, 0, 12, 0, 0, -1};
    /**
     * Layout sizes read by drawSlots; they are 0 until assigned.
     */
    public static int labelHeight, barWidth, barHeight;
    /**
     * Indexed by slot type minus one, so slot types 1 to 5 pick a color and slot type 0 is skipped
     * as empty.
     */
    public static int[] levelColors = {0xFF0000, 0xFFFF00, 0x00FF00, 0x0000FF, 0xCE34D6};
    private static int backColor = 0xffffff, fillColor = 0xFE308C, emptyColor = 0x63466A;
    private static Sprite[] mainPool, leftPool, rightPool;
    /**
     * mainInUse[i] flags mainPool[i]; sideInUse[i] covers leftPool[i] and rightPool[i] together,
     * so side sprites are claimed and freed as a pair.
     */
    private static boolean[] mainInUse, sideInUse;
    public int slotCount, type, health, effectX, effectY;
    public int[] slotTypes = new int[6];
    public Sprite activeSprite;
    private Sprite leftSprite, rightSprite;
    private int mainIndex, sideIndex, state;

    public static void initPools() {
        // With 11 entries, at most 11 instances hold a main sprite at once; when all are taken
        // setState(1) leaves activeSprite null.
        mainPool = new Sprite[11];
        mainInUse = new boolean[11];
        for (int i = 0; i < mainPool.length; i++) {
            mainPool[i] = new Sprite();
        }
        leftPool = new Sprite[6];
        rightPool = new Sprite[6];
        sideInUse = new boolean[6];
        for (int i = 0; i < 6; i++) {
            leftPool[i] = new Sprite();
            rightPool[i] = new Sprite();
        }
    }

    /**
     * Only the flags are cleared; an instance still holding a sprite keeps its reference, so a
     * later claim can hand the same Sprite to a second instance.
     */
    public static void resetPools() {
        for (int i = 0; i < mainInUse.length; i++) {
            mainInUse[i] = false;
        }
        for (int i = 0; i < sideInUse.length; i++) {
            sideInUse[i] = false;
        }
    }

    public Tower(int type, int slotCount, int level, int[] slotTypes) {
        setup(type, slotCount, slotTypes);
    }

    public final void setup(int type, int slotCount, int[] slotTypes) {
        this.slotCount = slotCount;
        this.type = type;
        // Exactly six entries are copied, so a shorter array throws IndexOutOfBoundsException.
        System.arraycopy(slotTypes, 0, this.slotTypes, 0, 6);
        // The level argument passed to the constructor is not used; every tower starts at health 6
        // of a maximum of 10.
        health = 6;
        setState(0);
        // Dropping the reference does not clear mainInUse, so a held sprite stays claimed unless
        // release runs before setup.
        activeSprite = null;
        leftSprite = null;
    }

    public final void setState(int state) {
        this.state = state;
        // Only state 1 claims a main sprite, and only when none is held yet, so repeated calls do
        // not use up the pool.
        if (this.state == 1) {
            if (activeSprite == null) {
                // Take the first free sprite from the pool
                for (int i = 0; i < mainInUse.length; i++) {
                    if (!mainInUse[i]) {
                        mainIndex = i;
                        mainInUse[i] = true;
                        activeSprite = mainPool[i];
                        // The third argument of setFrame is not read; only the sheet is set, and
                        // types 0 to 8 all select sheet 5.
                        setFrame(activeSprite, type + 0, 1);
                        setAnimation(10, 0, false, 0, 0);
                        break;
                    }
                }
            }
        } else if (this.state == 2 && type == 5 && leftSprite == null) {
            for (int i = 0; i < sideInUse.length; i++) {
                if (!sideInUse[i]) {
                    sideIndex = i;
                    sideInUse[i] = true;
                    leftSprite = leftPool[i];
                    rightSprite = rightPool[i];
                    setFrame(leftSprite, 8, 1);
                    setFrame(rightSprite, 9, 1);
                    break;
                }
            }
        }
    }

    public final void release() {
        // Frees the side slot by the index stored when it was claimed.
        if (type == 5 && state == 2) {
            sideInUse[sideIndex] = false;
        }
        // mainIndex is freed only if this tower claimed it, so the slot of another tower stays
        // in use.
        if (activeSprite != null) {
            mainInUse[mainIndex] = false;
        }
        // Sprite references are kept, and update still advances them because state 3 is nonzero.
        state = 3;
    }

    public final boolean upgrade(int amount) {
        // Set before the check, so even a refused upgrade overwrites effectY with column 8.
        effectY = statTable[type][8];
        // Returns false when health is already at the maximum of 10 or the amount is 0;
        // for example, health 8 plus 5 is capped at 10.
        if (health != 10 && amount != 0) {
            health = Math.min(health + amount, 10);
            if (state == 1) {
                setAnimation(11, 0, false, 0, 0);
            } else {
                setAnimation(7, 0, false, 0, 16);
            }
            if (state == 2) {
                // Fires only for state 2, after the animation starts.
                Game.triggerEvent(0xF000213);
            }
            return true;
        }
        return false;
    }

    public final boolean decrease(int amount) {
        // Health never drops below 0; true means the tower is still above 0 after a positive
        // decrease.
        health = Math.max(0, health - amount);
        // Example: health 3 decreased by 5 becomes 0 and returns false; a negative amount raises
        // health with no cap at 10.
        return health != 0 && amount > 0;
    }

    public final void setEffect(byte effectType) {
        // Zeroing first leaves both values at 0 for effect types without a case, such as 1, 4 and
        // 5.
        effectX = 0;
        effectY = 0;
        switch (effectType) {
            case 0:
                effectX = 0;
                effectY = statTable[type][8];
                break;
            case 2:
                effectX = statTable[type][10];
                effectY = statTable[type][11];
                break;
            case 3:
                effectX = statTable[type][12];
                effectY = statTable[type][13];
                break;
            case 6:
                effectX = statTable[type][15];
                effectY = statTable[type][16];
                break;
        }
    }

    public final int getEffectValue(byte effectType) {
        // Only effect types 1 and 5 give a nonzero value.
        int value = 0;
        switch (effectType) {
            case 1:
                value = statTable[type][9];
                break;
            case 5:
                value = statTable[type][14];
        }
        return value;
    }

    public final int getStat(int index) {
        return statTable[type][index];
    }

    public final int getCost() {
        // Example for type 1 at health 6 with 2 slots: 10 + 6*10 + 2*10 = 90.
        return getStat(2) + health * getStat(3) + slotCount * getStat(2);
    }

    public static void setFrame(Sprite sprite, int spriteType, int frame) {
        // Example: sprite type 4 calls setSheet(5, 3), while type 9 calls setSheet(4, 0).
        if (spriteType > 8) {
            sprite.setSheet(frameIndices[spriteType], 0);
        } else {
            sprite.setSheet(5, (frameOffsets[spriteType] + 1 - 1));
        }
    }

    private static int frameFor(int spriteType, int frameOffset) {
        int result = 0;
        if (spriteType > 8) {
            // For types above 8 the offset is only shifted from 1-based to 0-based, so offset 1
            // gives frame 0.
            result = frameOffset - 1;
        } else {
            result = (frameOffsets[spriteType] + frameOffset - 1);
        }
        return result;
    }

    public static boolean isLargeSprite(Sprite sprite) {
        // Frames 12 to 14 are the three frames starting at frameOffsets[8], the left side sprite
        // of type 5.
        return sprite.frame >= 12 && sprite.frame < 15;
    }

    public static boolean isMediumSprite(Sprite sprite) {
        // Frames 3 to 5 are the range starting at frameOffsets[4].
        return sprite.frame >= 3 && sprite.frame < 6;
    }

    /**
     * loopCount and param4 are not used; zero is passed in their places.
     */
    public final void setAnimation(int frame, int loopCount, boolean loop, int param4, int speed) {
        activeSprite.playAnimation(frame, 0, loop, 0, speed);
        if (type == 5 && state == 2) {
            leftSprite.playAnimation(frame, 0, loop, 0, speed);
            rightSprite.playAnimation(frame, 0, loop, 0, speed);
        }
    }

    public final void update(int delta) {
        if (state != 0) {
            // Runs for every nonzero state, so activeSprite must be held by then.
            activeSprite.update(delta);
            if (type == 5 && state == 2) {
                leftSprite.update(delta);
                rightSprite.update(delta);
            }
            // While in state 1, the frame is reset whenever Game.canMerge allows it; health 2 and
            // below uses animation 12.
            if (state == 1 && Game.canMerge(activeSprite)) {
                if (health <= 2) {
                    setAnimation(12, 0, false, 0, 0);
                } else {
                    setAnimation(10, 0, false, 0, 0);
                }
            }
        }
    }

    public final void drawSprite(Graphics g, int frameOffset, int x, int y, int anchorFlags, int position) {
        Sprite sprite = activeSprite;
        int spriteType = type;
        // A sheet of -1 switches to sprite type 11, so frameFor treats the offset as a plain
        // 1-based frame on the main sprite.
        if (activeSprite.sheet != -1) {
            if (type == 5) {
                // For type 5, position 0 draws the left sprite and position 2 the right; any other
                // position keeps the main sprite.
                if (position == 0) {
                    sprite = leftSprite;
                    spriteType = 8;
                } else if (position == 2) {
                    sprite = rightSprite;
                    spriteType = 9;
                }
            }
        } else {
            spriteType = 11;
        }
        sprite.frame = frameFor(spriteType, frameOffset);
        sprite.x = x;
        sprite.y = y;
        sprite.anchor = anchorFlags;
        sprite.paint(g);
    }

    public final void drawSlots(Graphics g, int x, int y, boolean drawBackground) {
        int slotX = x;
        int slotY = y;
        if (drawBackground) {
            // The background color depends on Game.gameOver.
            g.setColor(Game.gameOver ? 0xF2B700 : 0xffffff);
            g.fillRect(slotX, slotY, barWidth, barHeight);
        }
        // The bar sits just below the box and is inset 2 pixels on each side.
        drawHealthBar(g, slotX + 2, slotY + barHeight, barWidth - 4, 8);
        int centerX = slotX + (barWidth >> 1);
        int baseY = slotY + (barHeight - labelHeight);
        // The main sprite's frame is chosen by the first slot type.
        activeSprite.frame = frameFor(type, slotTypes[0]);
        activeSprite.x = centerX;
        activeSprite.y = baseY + (labelHeight >> 1);
        activeSprite.paint(g);

        int stackY = baseY - 3;
        // Example with 4 filled slots: row starts at 1; slots 0 and 1 go right of center at rows 1
        // then 0, and slots 2 and 3 go left at rows 0 then 1, so each side stacks upward 4 pixels
        // per row.
        int row = Math.max(0, (slotCount >> 1) - 1);
        // Stack slot markers on the left and right of the center
        for (int i = 0; i < slotCount; i++) {
            if (slotTypes[i] != 0) {
                if (i + 1 > (slotCount >> 1)) {
                    g.setColor(levelColors[slotTypes[i] - 1]);
                    // The 3-pixel square ends at centerX - 1, and the right-hand squares start at
                    // centerX + 1, leaving a gap at the center column.
                    g.fillRect((centerX - 1) - 3, stackY - (row << 2) - 3, 3, 3);
                    row++;
                } else {
                    g.setColor(levelColors[slotTypes[i] - 1]);
                    g.fillRect(centerX + 1, stackY - (row << 2) - 3, 3, 3);
                    row--;
                }
                row = Math.max(0, row);
            }
        }
    }

    public final void drawHealthBar(Graphics g, int x, int y, int width, int height) {
        // Example: health 6 on a 40-pixel bar fills 6*40/10 + 1 = 25 pixels; the extra pixel keeps
        // a sliver visible at health 0.
        int barFill = health * width / 10;
        barFill++;
        // The frame is 4 pixels wider than the bar, so it spans from x - 2 to x + width + 2.
        Game.drawFilledBox(g, backColor, 0, x - 2, y, width + 4, 8);
        g.setColor(emptyColor);
        // The empty part starts where the fill ends; together the two parts cover width + 1
        // pixels.
        g.fillRect(x + barFill, y + 2, (width - barFill + 1), 5);
        g.setColor(fillColor);
        g.fillRect(x, y + 2, barFill, 5);
    }

    public static boolean isHeavySprite(Sprite sprite) {
        // Sheet 5 is set for every sprite type from 0 to 8, and sheets 4 and 3 for types 9 and 10.
        return sprite.sheet == 4 || sprite.sheet == 3 || sprite.sheet == 5;
    }
}
