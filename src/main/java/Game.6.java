/*
 * Keeps the game's shared state in static fields and provides the helpers that act on it. A cache
 * of id-keyed entries is filled in batches: ids collect in a growable pending buffer, and
 * flushPending compacts, sorts, dedupes and resolves them through sortUnique, keeping the ids that
 * were still missing in sortedRecords for freeSlots to discard later. Player progress is read and
 * written in a fixed binary layout and stored as record 1 of a named RMS record store. Agent
 * movement is driven by two ring buffers: enqueueOrder turns actions into order entries,
 * advanceMove turns each order into a one- or two-node route, and enqueueMoves and dequeueMove
 * queue and read the nodes. Effects use two shared slots that also toggle the dead and
 * input-locked flags.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game {
    private Font font;
    private static String titleText;
    private static String summaryText;
    private static String helpText;
    private static String[] helpLines;
    private static int pageCount;
    private static boolean muted;
    private static int selection;
    /**
     * Public game state shared with other classes; it starts at 0.
     */
    public static int gameState = 0;
    private static SpriteFrame[] frames;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int lineHeight;
    private static char[][] menuItems;
    private static SpriteFrame cursorSprite;
    private static SpriteFrame overlaySprite;
    private static byte[][] fontData;
    private static byte[] byteTable;
    static short[] frameOffsets;
    static byte[] frameTypes;
    static SpriteFrame[] sprites;
    static short[][] frameParts;
    private static boolean[] loaded;
    static byte[][] groupRepeat;
    static short[][][] animFrames;
    static int[][][] animTimings;
    private static boolean[][] flipFlags;
    private static Stack screenStack;
    private static Integer[] integerCache;
    private static Thread gameThread;
    private static int[] slotCounts;
    private static int[] slotFlags;
    private static int[] pendingRecords;
    private static int[] sortedRecords;
    private static int pendingCount;
    private static boolean suspended;
    private static boolean verbose;
    private static boolean[] pressed;
    private static int initialCursor;
    private static int[] levelScores;
    private static boolean[] levelUnlocked;
    private static Random random;
    private static int delayTicks;
    private static Agent agent;
    public static int[][] gridLayout;
    private static int[] sectionX;
    public static int carriedCount;
    private static boolean multimonLayout;
    private static Customer[] customers;
    public static int[] tableTargets;
    public static int readyCount;
    private static int elapsedTicks;
    private static int screenHeight;
    private static int screenWidth;

    /**
     * Resolves a batch of ids and returns those that had no entry when the batch arrived, or null
     * if every one had an entry. An empty array is returned unchanged. The array passed in is
     * sorted and overwritten in place.
     */
    private static int[] sortUnique(int[] ids) {
        int i = 0;
        if (ids.length > 0) {
            beginPhase(1, 2);
            // Sorting on the masked bits (0xFF7FFF) puts equal ids next to each other so the pass
            // below can drop duplicates. Bit 15 and the bits above 23 are ignored for ordering.
            quickSortMasked(ids, 0, ids.length - 1, 16744447);
            int last = 0;
            // last indexes the most recent kept value. For example, [3, 3, 5] becomes [3, 5, 5]
            // with last = 1, and only the first two entries are copied.
            for (i = 1; i < ids.length; i++) {
                if (ids[i] != ids[last]) {
                    ids[++last] = ids[i];
                }
            }
            int unique[] = new int[last+1];
            System.arraycopy(ids, 0, unique, 0, unique.length);
            ids = unique;
            stepPhase(1, 1);
            // ids that already have an entry are cleared to 0 and dropped below
            int remaining = ids.length;
            for (i = 0; i < ids.length; i++) {
                if (findEntry(ids[i]) != null) {
                    ids[i] = 0;
                    --remaining;
                }
            }
            // There are three cases: nothing was cleared, so the array is reused; everything was
            // cleared, giving null; or some ids were cleared, and the nonzero ids are copied out.
            // Zero works as the cleared marker because pushPending never accepts id 0.
            int[] missing;
            if (remaining == ids.length) {
                missing = ids;
            } else if (remaining == 0) {
                missing = null;
            } else {
                int[] compacted = new int[remaining];
                int k = -1;
                for (int j = 0; j < ids.length; j++) {
                    if (ids[j] != 0) {
                        compacted[++k] = ids[j];
                    }
                }
                missing = compacted;
            }
            ids = missing;
            endPhase(1);
            if (ids != null) {
                // Ids with bit 0x20000000 are handed to skipBlock, which returns the next index to
                // process. Every other id is resolved and stored one at a time.
                beginPhase(2, ids.length);
                i = 0;
                while (i < ids.length) {
                    int entry;
                    if (((entry = ids[i]) & 0x20000000) != 0) {
                        i = skipBlock(ids, i);
                        continue;
                    }
                    storeEntry(entry, resolveEntry(entry, false));
                    i++;
                    stepPhase(2, 1);
                }
                endPhase(2);
            }
        }
        return ids;
    }

    /**
     * Returns the string for an id, or null for 0 and 32767. In verbose mode, ids with bit 29 set
     * and bits 16 to 23 all set come back as their decimal text. On a cache miss the id is
     * resolved alone through sortUnique and looked up again, and the entry is cast to String.
     */
    private static String lookupString(int id) {
        if (verbose && (id & 0x20000000) != 0 && (id & 0xFF0000) == 0xFF0000) {
            return String.valueOf(id);
        }
        if (id == 32767 || id == 0) {
            return null;
        }
        Object entry;
        if ((entry = findEntry(id)) == null) {
            int request[] = new int[1];
            request[0] = id;
            sortUnique(request);
            entry = findEntry(id);
        }
        return (String)entry;
    }

    /**
     * Adds an id to the pending buffer, ignoring 0 and 32767. The buffer doubles as soon as it
     * fills, so the next push always has room. For example, the eighth push into a length-8 buffer
     * grows it to 16.
     */
    private static void pushPending(int id) {
        if (id == 32767 || id == 0) {
            return;
        }
        if (pendingRecords == null) {
            pendingRecords = new int[Math.max(8, pendingCount >> 1)];
            pendingCount = 0;
        }
        pendingRecords[pendingCount] = id;
        if (++pendingCount >= pendingRecords.length) {
            int[] tmp = new int[pendingRecords.length << 1];
            System.arraycopy(pendingRecords, 0, tmp, 0, pendingRecords.length);
            pendingRecords = tmp;
        }
    }

    /**
     * Clears the three slot counters, then compacts, sorts and resolves the pending ids. The ids
     * still missing are kept in sortedRecords for freeSlots. The pending array itself is kept for
     * reuse, with its count reset to zero.
     */
    public static void flushPending() {
        int i = 3;
        while (--i >= 0) {
            slotCounts[i] = 0;
            slotFlags[i] = 0;
        }
        stepPhase(0, 0);
        if (pendingRecords == null) {
            return;
        }
        beginPhase(0, pendingCount);
        int[] compacted = compactPending(pendingRecords, 0, pendingCount);
        endPhase(0);
        pendingCount = 0;
        sortedRecords = sortUnique(compacted);
    }

    /**
     * Discards every id left by the last flush except those with bit 0x40000000 set. The list is
     * then dropped, so a second call does nothing until the next flush.
     */
    private static void freeSlots() {
        if (sortedRecords == null) {
            return;
        }
        for (int i = sortedRecords.length; --i >= 0;) {
            int key;
            if (((key = sortedRecords[i]) & 0x40000000) != 0) {
                continue;
            }
            discardPending(key);
        }
        sortedRecords = null;
    }

    /**
     * Blocks the calling thread, checking twice a second until suspended is cleared. Interrupts
     * are swallowed and the loop keeps polling.
     */
    private static void waitUnpaused() {
        while (suspended) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Fills the whole screen with color 0, which is black.
     */
    private static void clearScreen(Graphics g, int color) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Per-slot countdown timers. timerRemaining is the time left, timerRepeat the reload period (0
     * means one-shot), and pressed marks a slot as running.
     */
    private static int[] timerRemaining;
    private static int[] timerRepeat;
    /**
     * Starts a one-shot timer: the repeat period is cleared and the slot is marked running.
     */
    private static void startTimer(int slot, int duration) {
        timerRepeat[slot] = 0;
        timerRemaining[slot] = duration;
        pressed[slot] = true;
    }

    /**
     * Counts a running slot down by elapsed and reports true when it reaches zero. A repeating
     * timer adds its period, so overshoot carries over. For example, remaining 30, repeat 100 and
     * elapsed 50 gives -20, then 80. A one-shot timer stops instead.
     */
    private static boolean tickTimer(int slot, int elapsed) {
        boolean fired = false;
        if (pressed[slot]) {
            timerRemaining[slot] -= elapsed;
            if (timerRemaining[slot] <= 0) {
                if (timerRepeat[slot] > 0) {
                    timerRemaining[slot] += timerRepeat[slot];
                } else {
                    pressed[slot] = false;
                }
                fired = true;
            }
        }
        return fired;
    }

    /**
     * Replaces the placeholders %0s, %1s and so on with the matching argument, then turns any
     * leftover %s into a plain s. For example, "Level %0s of %1s" with ["2", "5"] gives "Level 2
     * of 5".
     */
    private static String fillArgs(String fmt, String[] args) {
        String result = fmt;
        for (int i = 0; i < args.length; i++) {
            result = replaceAll(result, "%" + i + "s", args[i]);
        }
        result = replaceAll(result, "%s", "s");
        return result;
    }

    /**
     * Each pass searches again from the start of the string, so text that repl inserts is itself
     * searched in later passes.
     */
    private static String replaceAll(String src, String search, String repl) {
        int idx;
        while ((idx = src.indexOf(search)) != -1) {
            src = src.substring(0, idx) + repl + src.substring(idx + search.length());
        }
        return src;
    }

    // two chars of the string form one int: high half first
    private static int readInt(String data, int index) {
        return data.charAt(index << 1) << 16 | data.charAt((index << 1) + 1);
    }

    /**
     * Every element of the Vector must be a String, or copyInto throws ArrayStoreException.
     */
    private static String[] vectorToArray(Vector vector) {
        String[] stringsArray = new String[vector.size()];
        vector.copyInto(stringsArray);
        return stringsArray;
    }

    /**
     * Matches "true" in any letter case. Null and surrounding spaces give false because the value
     * is not trimmed.
     */
    private static boolean parseBool(String value) {
        if (value != null && value.toLowerCase().equals("true")) {
            return true;
        }

        return false;
    }

    /**
     * The layout is the cursor int followed by 15 pairs of an int score and a boolean unlock flag,
     * 79 bytes in all. It must stay in step with writeState.
     */
    private static void readState(DataInputStream data) throws IOException {
        initialCursor = data.readInt();

        for (int i = 0; i < 15; ++i) {
            levelScores[i] = data.readInt();
            levelUnlocked[i] = data.readBoolean();
        }

    }

    private static void writeState(DataOutputStream data) throws IOException {
        data.writeInt(initialCursor);

        for (int i = 0; i < 15; ++i) {
            data.writeInt(levelScores[i]);
            data.writeBoolean(levelUnlocked[i]);
        }

    }

    /**
     * Restores the defaults that a missing or empty save would need: cursor 0, and every level
     * with score 0 and locked.
     */
    private static void resetState() {
        initialCursor = 0;

        for (int i = 0; i < 15; ++i) {
            levelScores[i] = 0;
            levelUnlocked[i] = false;
        }

    }

    private static final String storeName_ = "diner2.1p";
    /**
     * Makes sure stores _1 and _0 exist, creating any that cannot be opened.
     */
    private static void saveSlots(int mode) {
        int count = 2;
        while (--count >= 0) {
            initRecord(storeName(count), false);
        }
    }

    /**
     * Opens the store only to close it again. If opening without create fails, it retries once
     * with create set; that retry cannot recurse again because its flag is true.
     */
    private static void initRecord(String recordStoreName, boolean createIfNecessary) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, createIfNecessary);
            closeStore(rs);
        } catch (RecordStoreException rse) {
            closeStore(rs);
            if (!createIfNecessary) {
                initRecord(recordStoreName, true);
            }
        }
    }

    private static String storeName(int index) {
        return storeName_ + "_" + index;
    }

    /**
     * Deletes store _0 if it exists, ignoring any error, then creates it empty.
     */
    private static void resetStore(int index) {
        String name = storeName(0);
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
        initRecord(name, true);
    }

    /**
     * Returns false when the store is missing, cannot be opened, or holds no records.
     */
    private static boolean hasStoreData(int index) {
        RecordStore rs = null;
        int nrecords = 0;
        try {
            rs = RecordStore.openRecordStore(storeName(index), false);
            nrecords = rs.getNumRecords();
        } catch (RecordStoreException rse) {
        }
        closeStore(rs);
        return nrecords != 0;
    }

    /**
     * Reads record 1, or returns null if the store or the record is missing.
     */
    private static byte[] loadStoreData(int index, int flags) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(storeName(index), false);
            data = rs.getRecord(1);
        } catch (RecordStoreException rse) {
        }
        closeStore(rs);
        return data;
    }

    /**
     * Overwrites record 1. If that record does not exist, the data is appended instead; in a store
     * that has never held a record, MIDP gives the first added record id 1. Returns whether a
     * write succeeded.
     */
    private static boolean saveStoreData(int index, int type, byte[] data) {
        boolean ok = false;
        RecordStore rs = null;
        String name = storeName(index);
        try {
            rs = RecordStore.openRecordStore(name, false);
            rs.setRecord(1, data, 0, data.length);
            ok = true;
        } catch (InvalidRecordIDException e) {
            try {
                rs.addRecord(data, 0, data.length);
                ok = true;
            } catch (RecordStoreException rse) {
            }
        } catch (RecordStoreException e) {
        }
        closeStore(rs);
        return ok;
    }

    /**
     * Accepts null and swallows close errors, so it can be called on every exit path.
     */
    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Takes the remainder of the absolute value of a random int. A modulo of 0 throws
     * ArithmeticException.
     */
    public static int randomBelow(int modulo) {
        return Math.abs(random.nextInt()) % modulo;
    }

    /**
     * Returns the index whose low 15 bits equal the key's, or -1. For example, with ids [0x10003,
     * 5, 9] and key 5, the search checks index 1 first and returns 1.
     */
    private static int binarySearchId(int[] ids, int key, int mask, int ceil) {
        if (ceil < 0) {
            ceil = ids.length - 1;
        }
        int floor = 0;
        key &= 0x7FFF;
        // floor + ceil >> 1 parses as (floor + ceil) >> 1, because + binds tighter than a shift.
        while (floor <= ceil) {
            int pivot;
            int value;
            // Only the low 15 bits are compared; the array must be sorted by those bits. The mask
            // parameter is unused, and a negative ceil searches the whole array.
            if ((value = ids[pivot = floor + ceil >> 1] & 0x7FFF) == key) {
                return pivot;
            }
            if (key < value) {
                ceil = pivot - 1;
                continue;
            }
            if (key > value) {
                floor = pivot + 1;
                continue;
            }
        }
        return -1;
    }

    /**
     * Returns the trimmed application property, or null if it is not defined.
     */
    private static String getAppProp(MIDlet midlet, String key) {
        String prop;
        if ((prop = midlet.getAppProperty(key)) != null) {
            prop = prop.trim();
        }
        return prop;
    }

    public static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * An in-place quicksort that orders values by value & mask and swaps whole values. For
     * example, with [5, 2, 7] and pivot 5, i stops at index 2 and j at index 1; they have crossed,
     * so 5 is swapped into index 1, giving [2, 5, 7].
     */
    private static void quickSortMasked(int[] values, int low, int high, int mask) {
        int i = low;
        int j = high;
        if (high - low >= 1) {
            int pivot = values[low] & mask;
            while (j > i) {
                // i moves right over values whose masked part is no greater than the pivot.
                for (;
                     (values[i] & mask) <= pivot && i <= high && j > i;
                     i++) {
                }
                // j moves left over values whose masked part is greater than the pivot.
                for (;
                     (values[j] & mask) > pivot && j >= low && j >= i;
                     j--) {
                }
                if (j > i) {
                    int t = values[i];
                    values[i] = values[j];
                    values[j] = t;
                }
            }
            // Moves the pivot from low into index j, its final place, before sorting each side.
            int t = values[low];
            values[low] = values[j];
            values[j] = t;
            quickSortMasked(values, low, j - 1, mask);
            quickSortMasked(values, j + 1, high, mask);
        }
    }

    /**
     * Reads count big-endian ints, in order.
     */
    private static int[] readIntArray(DataInput in, int count) throws IOException {
        int[] result = new int[count];
        for (int i = 0; i < count; ++i) {
            result[i] = in.readInt();
        }
        return result;
    }

    private static SpriteFrame newSprite(byte[] data) {
        return new SpriteFrame(data);
    }

    // builds a sprite from base with patch copied in at offset 41, then restores base
    private static SpriteFrame newSpriteWithPatch(byte[] base, byte[] patch) {
        int size = patch.length;
        byte[] backup = new byte[size];
        // base must be at least 41 + patch.length bytes long. The saved bytes let the caller's
        // base array come back unchanged after the sprite is built.
        System.arraycopy(base, 41, backup, 0, size);
        System.arraycopy(patch, 0, base, 41, size);
        SpriteFrame sprite = newSprite(base);
        System.arraycopy(backup, 0, base, 41, size);
        return sprite;
    }

    /**
     * Ids whose bits 24 to 28 equal 6 name a composite sprite. Two frame ids are read with readInt
     * from a packed string table at index and index + 1, and the second frame's bytes are patched
     * onto the first. All other ids load their frame bytes directly.
     */
    private static SpriteFrame loadSprite(int id) {
        if ((id & 0x1F000000) == 0x06000000) {
            int index = id & 0x7FFF;
            int low = readInt("\0\0", index);
            int high = readInt("\0\0", index + 1);
            return newSpriteWithPatch(readFrameBytes(low), readFrameBytes(high));
        } else {
            return newSprite(readFrameBytes(id));
        }
    }

    // combines the sprite's own transform with the requested one for this draw only
    public static void drawSprite(Graphics g, SpriteFrame sf, int x, int y, int transform) {
        // Example: with an own transform of 4 and a request of 1, prev >> 2 is 1, so bit 0 moves
        // to bit 1, giving 2; then 4 ^ 2 = 6 is used for this draw.
        int prev = sf.transformIndex;
        // A zero transformIndex means no own transform, so the requested one is used directly;
        // otherwise bit 2 is kept and bits 0 and 1 are swapped when the sprite's bit 2 is set,
        // before XOR with the sprite's own value. The previous value is restored after drawing.
        sf.setTransform(prev == 0 ? transform : (prev ^ ((transform & 4) | (transform << (prev >> 2) & 2) | (transform >> (prev >> 2) & 1))));
        sf.drawAt(g, x, y);
        sf.setTransform(prev);
    }

    /**
     * Must run before orders, moves or effects are used. It creates two effect slots, a 50-entry
     * move ring, a 20-entry order ring, and route buffers of two and three nodes whose last entry
     * is a terminator. Effect kinds start at 0, which marks a slot free.
     */
    public static void initQueues() {
        activeKinds = new int[2];
        activeParams = new int[2];
        moveQueue = new int[50];
        orderQueue = new int[20];
        singleRoute = new int[2];
        doubleRoute = new int[3];
        resetPositions(0, 0);
        (agent = new Agent()).init(0, 0);
    }

    /**
     * Returns the first slot holding kind, or -1 if none does. Kind 0 finds a free slot.
     */
    private static int findEffectSlot(int kind) {
        int slot = -1;
        for (int i = 0; i < 2; i++) {
            if (activeKinds[i] == kind) {
                slot = i;
                break;
            }
        }
        return slot;
    }

    public static int findEffectSlotWith(int kind, int param) {
        int slot = -1;
        for (int i = 0; i < 2; i++) {
            if (activeKinds[i] == kind && activeParams[i] == param) {
                slot = i;
                break;
            }
        }
        return slot;
    }

    public static int[] activeKinds;
    private static int[] activeParams;
    /**
     * Claims the first free slot. Kind 1 also sets isDead and kind 4 sets inputLocked, and
     * resetLevel runs. Returns false and changes nothing when both slots are taken.
     */
    public static boolean startEffect(byte kind, int param) {
        int slot;
        if ((slot = findEffectSlot(0)) != -1) {
            switch (kind) {
                case 1:
                    isDead = true;
                    break;
                case 4:
                    inputLocked = true;
                    break;
                default:
                    break;
            }
            activeKinds[slot] = kind;
            activeParams[slot] = param;
            resetLevel();
            return true;
        }
        return false;
    }

    /**
     * Clears whichever flag the slot's kind set and marks the slot free with param -1. resetLevel
     * then runs.
     */
    public static void stopEffect(int slot) {
        switch (activeKinds[slot]) {
            case 1:
                isDead = false;
                break;
            case 4:
                inputLocked = false;
                break;
            default:
                break;
        }
        activeKinds[slot] = 0;
        activeParams[slot] = -1;
        resetLevel();
    }

    public static boolean stopEffectMatching(int kind, int param) {
        int slot;
        if ((slot = findEffectSlotWith(kind, param)) != -1) {
            stopEffect(slot);
        }
        return slot != -1;
    }

    private static int facing;
    private static int walked;
    private static int currentNode;
    private static int[] moveQueue;
    private static int pathHead;
    private static int pathTail;
    private static int[] orderQueue;
    private static int orderTail;
    private static int orderHead;
    private static int[] singleRoute;
    private static int[] doubleRoute;
    private static boolean orderFlag;
    private static boolean inputLocked;
    private static boolean isDead;

    /**
     * Adds one entry to the order ring, where -2 in entry means nothing is queued. One slot always
     * stays empty, so head == tail means empty and the 20-slot ring holds at most 19 orders.
     */
    private static void enqueueOrder(int action) {
        int next;
        if ((next = orderTail + 1) >= orderQueue.length) {
            next = 0;
        }
        int entry = -2;
        if (next != orderHead) {
            // a running delay is queued first as a -2 marker
            if (delayTicks != 0 && action != 7 && action != 6) {
                orderQueue[orderTail] = -2;
                orderTail = next;
                next++;
                if (next >= orderQueue.length) {
                    next = 0;
                }
            }
            // The delay is always cleared here. Only action 7 with carried items sets it again, to
            // 1000.
            delayTicks = 0;
            // The delay marker may have used the last free slot, and then the action is dropped.
            if (next == orderHead) {
                return;
            }
            // A customer found for the action overrides any entry chosen by the switch below.
            int customer = customerAt(action);
            switch (action) {
                case 0:
                    entry = 0;
                    break;
                case 5:
                    if (readyCount > 0) {
                        entry = 5;
                    }
                    break;
                case 6:
                    if (carriedCount > 0) {
                        entry = 6;
                    }
                    break;
                case 7:
                    entry = 7;
                    if (carriedCount != 0) {
                        delayTicks = 1000;
                    }
                    break;
                case 14:
                    entry = 14;
                    break;
                case 15:
                    entry = 15;
                    break;
                case 16:
                    entry = 16;
                    break;
                default:
                    break;
            }
            if (customer != -1) {
                int target;
                // A customer in state 3, not yet handled, and either urgent or with no kind-6
                // effect running, is sent to the table whose tableTargets entry matches its
                // target. That customer is marked handled, and the entry is the table number 1 to
                // 4. Otherwise the customer's own target is queued.
                found: {
                    if (customers[customer].state == 3 && !customers[customer].handled
                            && (customers[customer].urgent || findEffectSlot(6) == -1)) {
                        for (int k = 0; k < 4; k++) {
                            if (customers[customer].target == tableTargets[k]) {
                                customers[customer].handled = true;
                                target = k + 1;
                                break found;
                            }
                        }
                    }
                    target = customers[customer].target;
                }
                entry = target;
            }
            if (entry != -2) {
                orderQueue[orderTail] = entry;
                orderTail = next;
            }
        }
    }

    private static void advanceMove() {
        // An empty order queue resets facing and walked to 0 and changes nothing else.
        if (orderHead == orderTail) {
            facing = 0;
            walked = 0;
            return;
        }
        orderFlag = false;
        elapsedTicks = 0;
        int node;
        // A -2 delay marker becomes a route to node 7 ended by -2.
        if ((node = orderQueue[orderHead]) == -2) {
            singleRoute[0] = 7;
            singleRoute[1] = -2;
            enqueueMoves(singleRoute);
        } else {
            // singleRoute is [node, -1] and doubleRoute is [crossing, node, -1]; the final entry
            // is the terminator.
            doubleRoute[1] = node;
            singleRoute[0] = node;
            singleRoute[1] = -1;
            doubleRoute[2] = -1;
            int fromGroup = groupOf(currentNode);
            int toGroup = groupOf(node);
            // Nodes in the same group, or both in groups 0 and 1, are walked to directly, with no
            // crossing.
            if (fromGroup <= 1 && toGroup <= 1 || fromGroup == toGroup) {
                enqueueMoves(singleRoute);
            } else {
                // pick the section crossing with the shortest horizontal walk
                int bestDist = screenWidth;
                int bestCrossing = 0;
                for (int k = 0; k < sectionX.length; k++) {
                    // Example: agent at x 20, target at x 100 and crossing at 60 gives 40 + 40 =
                    // 80. Because bestDist starts at screenWidth, crossing 0 is used when every
                    // distance is at least that wide.
                    int dist = Math.abs(gridLayout[currentNode][0] - sectionX[k]) + Math.abs(sectionX[k] - gridLayout[node][0]);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestCrossing = k;
                    }
                }
                // Crossing nodes are numbered after the grid nodes, so crossing k is node
                // gridLayout.length + k.
                bestCrossing += gridLayout.length;
                int fromNode = currentNode;
                int col;
                // col is the column that holds the agent's current x, which is checked for
                // occupancy. In the multimon layout it stays -1 when x is outside the checked
                // ranges.
                if (multimonLayout) {
                    col = -1;

                    if (gridLayout[fromNode][0] > sectionX[0] && gridLayout[fromNode][0] < sectionX[1]) {
                        col = 0;
                    } else if (gridLayout[fromNode][0] < sectionX[2]) {
                        col = 1;
                    }
                } else {
                    col = 2;
                    if (gridLayout[fromNode][0] < sectionX[0]) {
                        col = 0;
                    } else if (gridLayout[fromNode][0] < sectionX[1]) {
                        col = 1;
                    }
                }
                doubleRoute[0] = bestCrossing;
                // The detour through the crossing is taken only when the spots checked for that
                // pair of groups are occupied; otherwise the agent walks directly.
                if (fromGroup == 3) {
                    if (!multimonLayout) {
                        if (groupOf(node) <= 2) {
                            if (isOccupied(0, 0) || isOccupied(0, 1)) {
                                enqueueMoves(doubleRoute);
                            } else {
                                enqueueMoves(singleRoute);
                            }
                        } else {
                            if (isOccupied(0, 1)) {
                                enqueueMoves(doubleRoute);
                            } else {
                                enqueueMoves(singleRoute);
                            }
                        }
                    } else {
                        enqueueMoves(singleRoute);
                    }
                } else if (toGroup == 3) {
                    if (isOccupied(col, 0) || isOccupied(col, 1)) {
                        enqueueMoves(doubleRoute);
                    } else {
                        enqueueMoves(singleRoute);
                    }
                } else if (isOccupied(col, 0)) {
                    enqueueMoves(doubleRoute);
                } else {
                    enqueueMoves(singleRoute);
                }
            }
        }
        // The head advances even if enqueueMoves dropped the route for lack of room, so that order
        // is consumed.
        if (++orderHead >= orderQueue.length) {
            orderHead = 0;
        }
    }

    private static void enqueueMoves(int[] routeNodes) {
        // only queue the route if all of it fits
        int nextTail = pathTail;
        for (int i = 0; i < routeNodes.length; i++) {
            if (++nextTail >= moveQueue.length) {
                nextTail = 0;
            }
            if (nextTail == pathHead) {
                return;
            }
        }
        // currentNode becomes the entry just before the terminator, which is the route's
        // destination. For the delay route this is node 7.
        currentNode = routeNodes[routeNodes.length - 2];
        for (int i = 0; i < routeNodes.length; i++) {
            int node = routeNodes[i];
            int next;
            if ((next = pathTail + 1) == moveQueue.length) {
                next = 0;
            }
            if (next == pathHead) {
                return;
            }
            // Entries are stored through a byte cast, so node numbers must stay within -128 to
            // 127. The -1 and -2 terminators keep their values.
            moveQueue[pathTail] = (byte)node;
            pathTail = (byte)next;
        }
    }

    /**
     * There is no empty check, so callers must make sure pathHead differs from pathTail before
     * reading.
     */
    private static int dequeueMove() {
        int node = moveQueue[pathHead];
        if (++pathHead == moveQueue.length) {
            pathHead = 0;
        }
        return node;
    }
}
