import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen {
	private Font font;
	private short[] glyphOffsets;
	private short[] glyphWidths;
	public static String[] messages;
	public static String titleText;
	public static String menuText;
	public static String promptText;
	public static String statusText;
	private static boolean ready;
	public static int currentState = -1;
	public static int dragStartX = -1;
	public static String[] lines;
	private static Sprite[] slotArray;
	private static GameScreen backupInstance;
	public static char[] charMap;
	public static boolean paused;
	public static short[][] animationFrames;
	public static byte[][] byteTables;
	public static short[][][] animFrames;
	public static short[][] bonusTable;
	public static int[][][] levelSpawns;
	private static boolean initialized2 = false;
	private static Stack primaryStack;
	private static Stack secondaryStack;
	public static String labelZ;
	public static String cancelText;
	public static String footerText;
	public static String caption;
	public static String backText;
	public static String labelF;
	public static String labelG;
	public static int[] hintStates;
	public static int[] inputArgs;
	public static int mapX;
	public static int cameraY;
	public static int moveDir;
	public static int dropSpeed;
	public static int stepAccum;
	public static int targetIndex;
	public static int[] pathQueue;
	public static int queueHead;
	public static int queueTail;
	public static int currentNode;
	public static int[] commandQueue;
	public static int commandTail;
	public static int commandHead;
	public static int[] directPath;
	public static int[] detourPath;
	public static boolean canAttack;
	public static boolean canInteract;
	public static boolean canSkip;
	public static byte colorIndex;
	public static byte colorIndex2;
	public static byte altColorIndex2;
	public static byte altColorIndex;
	private static int waitTicks;
	public static GameEvent player;
	public static final int[] costTable = new int[] { 500, 500, 750, 1000, 1000, };
	public static int[] stageSizes;
	public static int lastThreshold;
	public static int[][][] levelData;
	public static int[][][] levelCounts;
	public static String currentText;
	public static int[][] anchorPoints;
	public static int[] extraNodes;
	public static int attackPoints;
	public static boolean hardMode;
	public static Entity[] sprites;
	private static Effect[] effects;
	public static Vector activeList;
	public static int extraTimer;
	public static int chargeLevel;
	private static char[][][] charGrids;
	private static GameEvent[] effectLayers;
	public static Sprite numberFont;
	public static GameScreen gameInstance;
	public static char maskChar = '*';
	public static int screenHeight;
	public static int screenWidth;

	// Temporarily patches the header bytes at offset 41, decodes, then restores them.
	private static Sprite loadSpriteWithHeader(byte[] data, byte[] header) {
		byte[] save = new byte[header.length];
		// data must hold at least 41 + header.length bytes; restoring them lets the same buffer be
		// decoded again.
		System.arraycopy(data, 41, save, 0, save.length);
		System.arraycopy(header, 0, data, 41, header.length);
		Sprite result = newBlock(data);
		System.arraycopy(save, 0, data, 41, save.length);
		return result;
	}

	private static Sprite loadSprite(int index) {
		if (changeScreen(index) == 100663296) {
			// For this tag two resource indices are read at base and base + 1: the first is the
			// data, the second the header patched into it.
			int base = getIndex(index);
			return loadSpritePair(readIntAt("\0\0",
					base), readIntAt("\0\0", base + 1));
		} else {
			return newBlock(loadResource(index));
		}
	}

	private static Sprite loadSpritePair(int codeIndex, int fileIndex) {
		return loadSpriteWithHeader(loadResource(codeIndex), loadResource(
				fileIndex));
	}

	// Combines the requested orientation with the sprite's own one for this paint only.
	public static void drawTransformed(Graphics g, Sprite sprite, int x, int y,
			int orientation) {
		// Bit 4 swaps axes; when the sprite already has it, the requested flip bits 1 and 2 trade
		// places. E.g. oldFrame 4 and orientation 2 give frame 5.
		int oldFrame = sprite.frame;
		if (oldFrame == 0) {
			sprite.frame = orientation;
		} else {
			sprite.frame = oldFrame
					^ (orientation & 4 | orientation << (oldFrame >> 2) & 2
							| orientation >> (oldFrame >> 2) & 1);
		}
		sprite.paint(g, x, y);
		// Restored so later paints of the shared sprite are unaffected.
		sprite.frame = oldFrame;
	}

	public static void initGameState() {
		// These arrays must exist before updateSlotIcons or advancePath run; player must exist
		// before resetCamera or resetLevel, which read it.
		hintStates = new int[2];
		inputArgs = new int[2];
		pathQueue = new int[50];
		commandQueue = new int[20];
		directPath = new int[2];
		detourPath = new int[3];
		loadLevel(0, 0);
		player = new GameEvent();
		player.init(0, 0);
	}

	private static void resetCamera() {
		player.setAnimation(3, 0, true, 0, 16);
		// Halving centres the player on the screen.
		player.x = screenWidth >> 1;
		player.y = screenHeight >> 1;
		moveDir = 2;
		hintStates[0] = 0;
		hintStates[1] = 0;
		updateSlotIcons();
	}

	private static void resetLevel() {
		// Anchor 0 is the start point; both queues are emptied so no old route resumes.
		mapX = anchorPoints[0][0];
		cameraY = anchorPoints[0][1];
		player.x = mapX;
		player.y = cameraY;
		player.setAnimation(0, 0, true, 0, 16);
		stepAccum = 0;
		moveDir = 0;
		targetIndex = 0;
		queueHead = 0;
		queueTail = 0;
		commandTail = 0;
		commandHead = 0;
		currentNode = 0;
		canAttack = false;
		hintStates[0] = 0;
		hintStates[1] = 0;
		updateSlotIcons();
	}

	public static boolean pressInput(byte key, int arg) {
		int slot;
		// A slot is free when its state is 0; at most two inputs are held at once.
		if ((slot = findInputSlot(0)) != -1) {
			switch (key) {
			case 1: {
				canSkip = true;
				break;
			}
			case 4: {
				canInteract = true;
				break;
			}
			default: {
				break;
			}
			}
			hintStates[slot] = key;
			inputArgs[slot] = arg;
			updateSlotIcons();
			return true;
		}
		return false;
	}

	public static void releaseInput(int slot) {
		switch (hintStates[slot]) {
		case 1: {
			canSkip = false;
			break;
		}
		case 4: {
			canInteract = false;
			break;
		}
		default: {
			break;
		}
		}
		hintStates[slot] = 0;
		inputArgs[slot] = -1;
		updateSlotIcons();
	}

	private static int findInputSlot(int key) {
		int found = -1;
		for (int s = 0; s < 2; s++) {
			if (hintStates[s] == key) {
				found = s;
				break;
			}
		}
		return found;
	}

	public static int findInputSlotWithArg(int key, int arg) {
		int found = -1;
		for (int s = 0; s < 2; s++) {
			if (hintStates[s] == key && inputArgs[s] == arg) {
				found = s;
				break;
			}
		}
		return found;
	}

	public static boolean releaseInputMatching(int key, int arg) {
		int slot;
		if ((slot = findInputSlotWithArg(key, arg)) != -1) {
			releaseInput(slot);
		}
		// True only if a slot with this key and argument was found and released.
		if (slot != -1) {
			return true;
		}
		return false;
	}

	// Path entries: -2 is a pause marker, -1 triggers the action at the current node,
	// other values are anchor indices (or extra nodes past the anchor table).
	private static void advancePath(int delta) {
		int oldDir = moveDir;
		if (queueHead != queueTail) {
			// Pixels this tick; e.g. dropSpeed 20 and delta 50 give 10. Leftover budget carries
			// into the next queued node in the same tick.
			int moveBudget = dropSpeed * delta / 100;
			do {
				int node = pathQueue[queueHead];
				if (node == -2) {
					moveDir = 0;
					stepAccum = 0;
					processPending();
					popPathNode();
					dequeueCommand();
				} else if (node == -1) {
					moveDir = 0;
					stepAccum = 0;
					int handledNode = 0;
					for (int i = 0; i < anchorPoints.length; i++) {
						if (i == currentNode) {
							// A refused action drops every queued path node and command, and
							// cancels any pending pause.
							if (!handleAction(i)) {
								waitTicks = 0;
								moveBudget = 0;
								queueHead = queueTail;
								commandTail = commandHead;
							} else {
								handledNode = 1;
							}
							break;
						}
					}
					if (handledNode != 0) {
						popPathNode();
						dequeueCommand();
						// After a handled action the tick ends even if budget remains.
						break;
					}
				}

				else {
					int dx, dy;
					if (node >= anchorPoints.length) {
						dx = extraNodes[node - anchorPoints.length] - mapX;
						dy = 0;
					} else {
						dx = anchorPoints[node][0] - mapX;
						dy = anchorPoints[node][1] - cameraY;
						// For a diagonal anchor only the vertical leg is taken first; the node
						// stays queued until x also matches, so the next pass walks the horizontal
						// leg.
						if (dx != 0 && dy != 0) {
							dx = 0;
						}
					}
					if (dx > 0) {
						moveDir = 2;
						stepAccum += moveBudget;
					} else if (dx < 0) {
						moveDir = 1;
						stepAccum += moveBudget;
					} else if (dy > 0) {
						moveDir = 4;
						stepAccum += moveBudget;
					} else if (dy < 0) {
						moveDir = 3;
						stepAccum += moveBudget;
					}
					if (moveBudget >= Math.abs(dx) + Math.abs(dy)) {
						mapX += dx;
						cameraY += dy;
						currentNode = pathQueue[queueHead];
						moveBudget -= Math.abs(dx) + Math.abs(dy);
						// Extra nodes are horizontal only, so arrival is complete at once.
						if (node >= anchorPoints.length) {
							popPathNode();
						} else if (anchorPoints[node][0] - mapX == 0) {
							popPathNode();
						}
					} else {
						if (dx < 0) {
							mapX -= moveBudget;
						} else if (dx > 0) {
							mapX += moveBudget;
						}
						if (dy < 0) {
							cameraY -= moveBudget;
						} else if (dy > 0) {
							cameraY += moveBudget;
						}
						moveBudget = 0;
					}
				}
			} while (moveBudget > 0 && queueHead != queueTail);
		} else {
			dequeueCommand();
		}
		if (stepAccum == 0) {
			moveDir = 0;
		}
		if (waitTicks != 0) {
			// When the wait runs out a pause command is appended; if the command ring is full it
			// retries 5 ticks later.
			if (delta >= waitTicks) {
				waitTicks = 0;
				int i;
				if ((i = commandTail + 1) >= commandQueue.length) {
					i = 0;
				}
				if (i == commandHead) {
					waitTicks = 5;
				} else {
					commandQueue[commandTail] = -2;
					commandTail = i;
				}
			} else {
				waitTicks -= delta;
			}
		}
		drawAnimatedPlayer(delta, oldDir != moveDir);
	}

	private static void queueCommand(int cmd) {
		int i;
		if ((i = commandTail + 1) >= commandQueue.length) {
			i = 0;
		}
		if (i == commandHead) {
			return;
		}
		// A pending wait becomes a pause marker before any command except 6 and 7, and that marker
		// takes a slot of its own, so room is checked again.
		if (waitTicks != 0 && cmd != 7 && cmd != 6) {
			commandQueue[commandTail] = -2;
			commandTail = i;
			if ((i = commandTail + 1) >= commandQueue.length) {
				i = 0;
			}
		}
		// The wait is cancelled even when the command is dropped below.
		waitTicks = 0;
		if (i == commandHead) {
			return;
		}
		int lane = toSlot(cmd);
		int value = -2;
		switch (cmd) {
		case 0: {
			value = 0;
			break;
		}
		case 5: {
			if (extraTimer > 0) {
				value = 5;
			}
			break;
		}
		case 6: {
			if (attackPoints > 0) {
				value = 6;
			}
			break;
		}
		case 7: {
			value = 7;
			if (attackPoints != 0) {
				// Starts the countdown that later appends a pause.
				waitTicks = 1000;
			}
			break;
		}
		case 14: {
			value = 14;
			break;
		}
		case 15: {
			value = 15;
			break;
		}
		case 16: {
			value = 16;
			break;
		}
		default: {
			break;
		}
		}
		// A lane match overrides the per-command value; -2 means nothing is queued.
		if (lane != -1) {
			value = getLane(lane);
		}
		if (value != -2) {
			commandQueue[commandTail] = value;
			commandTail = i;
		}
	}

	private static void dequeueCommand() {
		// An empty queue stops movement.
		if (commandHead == commandTail) {
			moveDir = 0;
			stepAccum = 0;
			return;
		}
		canAttack = false;
		chargeLevel = 0;
		planRoute(commandQueue[commandHead]);
		if (++commandHead >= commandQueue.length) {
			commandHead = 0;
		}
	}

	private static void planRoute(int target) {
		if (target == -2) {
			// A pause is a walk to anchor 7 followed by the -2 marker.
			directPath[0] = 7;
			directPath[1] = -2;
			enqueuePath(directPath);
			return;
		}
		// Both paths end in -1 so the action at the target runs on arrival; the arrays are
		// rewritten on every call.
		detourPath[1] = target;
		directPath[0] = target;
		directPath[1] = -1;
		detourPath[2] = -1;
		int currentRegion = getRegion(targetIndex);
		int targetRegion = getRegion(target);
		// Regions 0 and 1 count as one region.
		if (currentRegion <= 1 && targetRegion <= 1 || currentRegion == targetRegion) {
			enqueuePath(directPath);
			return;
		} else {
			// Pick the extra node giving the shortest horizontal detour.
			int bestPath = screenWidth, bestNode = 0, d;
			for (int n = 0; n < extraNodes.length; n++) {
				d = Math.abs(anchorPoints[targetIndex][0] - extraNodes[n])
						+ Math.abs(extraNodes[n] - anchorPoints[target][0]);
				if (d < bestPath) {
					bestPath = d;
					bestNode = n;
				}
			}
			int pathNode = bestNode + anchorPoints.length;
			int targetLane = getColumn(targetIndex);
			detourPath[0] = pathNode;
			if (currentRegion == 3) {
				// In hard mode the route from region 3 falls through to the direct path.
				if (!hardMode) {
					if (getRegion(target) <= 2) {
						if (!hasLaneCell(0, 0)) {
							if (!hasLaneCell(0, 1)) {
								enqueuePath(directPath);
								return;
							} else {
								enqueuePath(detourPath);
								return;
							}
						} else {
							enqueuePath(detourPath);
							return;
						}
					} else {
						if (hasLaneCell(0, 1)) {
							enqueuePath(detourPath);
							return;

						} else {
							enqueuePath(directPath);
							return;
						}
					}
				}
			} else {
				if (targetRegion == 3) {
					if (!hasLaneCell(targetLane, 0)) {
						if (!hasLaneCell(targetLane, 1)) {
							enqueuePath(directPath);
							return;
						} else {
							enqueuePath(detourPath);
							return;
						}
					} else {
						enqueuePath(detourPath);
						return;
					}
				} else {
					if (hasLaneCell(targetLane, 0)) {
						enqueuePath(detourPath);
						return;
					}
				}
			}
			enqueuePath(directPath);
		}
	}

	// Adds the whole path only if the ring buffer has room for all of it.
	private static void enqueuePath(int[] path) {
		// Needs one free slot per entry plus the one the ring always keeps empty; if any is
		// missing, nothing is added.
		int idx = queueTail;
		for (int k = 0; k < path.length; k++) {
			if (++idx >= pathQueue.length) {
				idx = 0;
			}
			if (idx == queueHead) {
				return;
			}
		}
		// The entry before the trailing marker is the destination: target for {target, -1} and
		// {node, target, -1}, anchor 7 for the pause path {7, -2}.
		targetIndex = path[path.length - 2];
		for (int k = 0; k < path.length; k++) {
			enqueueNode(path[k]);
		}
	}

	private static void enqueueNode(int node) {
		int i = queueTail + 1;
		if (i == pathQueue.length) {
			i = 0;
		}
		if (i != queueHead) {
			// Values are stored truncated to a byte, so path entries must lie in -128..127.
			pathQueue[queueTail] = (byte) node;
			queueTail = (byte) i;
		}
	}

	private static int popPathNode() {
		int node = pathQueue[queueHead];
		if (++queueHead == pathQueue.length) {
			queueHead = 0;
		}
		return node;
	}

	private static void drawAnimatedPlayer(int delta, boolean dirChanged) {
		if (dirChanged) {
			int dir = 0, trans = 0;
			switch (moveDir) {
			case 1: {
				dir = 3;
				trans = 2;
				break;
			}
			case 2: {
				dir = 3;
				break;
			}
			case 3: {
				dir = 2;
				break;
			}
			case 4: {
				dir = 1;
				break;
			}
			}
			player.setAnimation(dir, trans, true, 0, 16);
			updateSlotIcons();
		}
		player.x = mapX;
		player.y = cameraY;
		player.update(delta);
	}

	private static void updateSlotIcons() {
		// Base value 1 for slot 0 and 3 for slot 1; off values also carry bit 16, and a held key
		// is shifted into bit 5 upward.
		colorIndex = 1;
		colorIndex2 = 1;
		altColorIndex = 3;
		altColorIndex2 = 3;
		colorIndex |= 16;
		altColorIndex |= 16;
		int other = 0;
		for (int slot = 0; slot < 2; slot++) {
			// Toggles before use, so other is always the opposite slot: 1 for slot 0, 0 for slot
			// 1.
			other ^= 1;
			byte on = slot == 0 ? colorIndex2 : altColorIndex2;
			byte off = slot == 0 ? colorIndex : altColorIndex;
			if (hintStates[slot] == 0) {
				if (hintStates[other] == 0 && (moveDir == 1 || moveDir == 2)) {
					on = 9;
				} else {
					on |= 4;
					if (hintStates[other] != 0 || player.animation == 0) {
						on |= 8;
					}
				}
			} else {
				off |= hintStates[slot] << 5;
			}
			if (slot == 0) {
				colorIndex2 = on;
				colorIndex = off;
			} else {
				altColorIndex2 = on;
				altColorIndex = off;
			}
		}
	}

	private static void drawCanvas(Graphics g) {
		player.paint(g);
	}

	private static void initTables() {
	    stageSizes = new int[]{100, 91, 83, 77};
	    // Index of the last stage size, 3.
	    lastThreshold = stageSizes.length - 1;
	    levelData = new int[][][]{
		        {{1000, 15000, 70, 0, 30, 0, 0, 0, 0}, {1500, 13000, 50, 0, 20, 0, 30, 20, 0},
		                {2500, 12000, 40, 0, 0, 20, 20, 20, 0}, {3500, 11000, 40, 0, 0, 0, 0, 30, 30},
		                {5500, 10000, 30, 0, 30, 30, 10, 0, 0}, {7500, 9500, 30, 0, 30, 20, 0, 0, 20},
		                {10000, 9000, 30, 0, 0, 20, 20, 30, 0}, {12500, 8500, 40, 0, 20, 0, 20, 0, 20},
		                {15000, 7500, 30, 0, 0, 30, 20, 0, 20}},
		        {{2000, 9500, 70, 0, 30, 0, 0, 0, 0}, {3000, 10000, 50, 0, 0, 0, 30, 20, 0},
		                {5000, 10000, 40, 0, 0, 20, 20, 20, 0}, {7500, 9000, 40, 0, 0, 0, 0, 30, 30},
		                {10000, 9000, 30, 0, 30, 30, 10, 0, 0}, {13000, 8500, 30, 0, 30, 20, 0, 0, 20},
		                {16000, 7500, 30, 0, 0, 20, 20, 0, 0}, {19500, 7000, 40, 0, 20, 0, 20, 0, 20},
		                {23000, 6500, 30, 0, 0, 30, 20, 0, 20}},
		        {{3000, 8000, 70, 0, 30, 0, 0, 0, 0}, {5000, 8500, 50, 0, 0, 0, 30, 20, 0},
		                {7000, 8000, 40, 0, 0, 20, 20, 20, 0}, {10000, 7500, 40, 0, 0, 0, 0, 30, 30},
		                {13000, 7000, 30, 0, 30, 30, 10, 0, 0}, {16000, 6000, 30, 0, 30, 20, 0, 0, 20},
		                {19000, 5000, 30, 0, 0, 20, 20, 30, 0}, {23000, 4000, 40, 0, 20, 0, 20, 0, 20},
		                {27000, 4000, 30, 0, 0, 30, 20, 0, 20}}};
	    levelCounts = new int[][][]{
	        {{0,4,0,4,0,4,3,0,2,4,-1,-1,4,4,4,-1,-1},
	         {4,0,0,4,4,4,2,2,1,-1,-1,-1,4,4,-1,-1,-1},
	         {4,0,4,0,4,0,3,1,3,5,-1,-1,4,4,4,-1,-1}},

	        {{0,4,4,0,4,4,2,0,3,-1,-1,-1,4,4,-1,-1,-1},
	         {0,4,4,0,4,4,2,0,3,-1,-1,-1,4,4,-1,-1,-1},
	         {4,0,0,4,4,4,2,2,1,-1,-1,-1,4,4,-1,-1,-1}},

	        {{4,0,4,4,0,4,2,1,4,-1,-1,-1,4,4,-1,-1,-1},
	         {4,0,4,4,0,4,2,4,1,-1,-1,-1,4,4,-1,-1,-1},
	         {4,0,4,0,4,0,3,1,3,5,-1,-1,4,4,4,-1,-1}},

	        {{4,0,4,4,0,0,3,5,1,4,-1,-1,4,4,4,-1,-1},
	         {4,0,0,4,0,4,3,2,1,4,-1,-1,4,4,4,-1,-1},
	         {0,4,0,4,4,0,3,0,2,5,-1,-1,4,4,4,-1,-1}},

	        {{0,4,4,0,4,4,2,0,3,-1,-1,-1,4,4,-1,-1,-1},
	         {0,4,4,0,4,4,2,0,3,-1,-1,-1,4,4,-1,-1,-1},
	         {0,0,0,0,4,4,4,1,2,3,0,-1,4,4,4,4,-1}}};
	  }

	public static int levelCostFor(int level) {
		// Ten levels share an entry, so levels 0 to 49 are valid; level 23 gives -750.
		return -costTable[level / 10];
	}

	public static int computeSkip(int position, int mode) {
		int skip = 0;
		if (position < mode) {
			// Modes 1 to 6 overwrite this, so -1 survives only for other modes. E.g. mode 4 at
			// position 7 gives 5.
			skip = -1;
		}
		switch (mode) {
		case 1: {
			skip = 0;
			break;
		}
		case 2:
		case 3: {
			skip = position - 1;
			break;
		}
		case 4:
		case 5: {
			skip = position - 2;
			break;
		}
		case 6: {
			skip = position - 3;
			break;
		}
		}
		return skip;
	}

	public static int adjustedNibble(int mode, int value) {
		// Low four bits minus a mode offset; e.g. 0x1A in mode 2 gives 2. The result can be
		// negative.
		int nibble = value & 0xF;
		switch (mode) {
		case 2: {
			nibble -= 8;
			break;
		}
		case 4: {
			nibble -= 7;
			break;
		}
		case 6: {
			nibble -= 6;
			break;
		}
		}
		return nibble;
	}

	public static int computeRemaining(int total, int used, int divisor) {
		if (used < 0) {
			return total - 1;
		}
		// E.g. total 10, used 3, divisor 4: 10 - 7 - 1 = 2. A negative used gives total - 1;
		// divisor must not be 0.
		return total - total * used / divisor - 1;
	}

	private static int clampSubtract(int total, int amount) {
		return Math.max(total - amount, 0);
	}

	public static boolean canStopAtBonus(GameEvent event) {
		if (event.animState[0][8] == event.animState[0][7] - 1
				&& event.animState[0][10] == event.animState[0][9]) {
			// Same condition as canStopAt, plus a bonus table entry above 1 for this type and
			// animation.
			if (bonusTable[event.type][event.animation] > 1) {
				return true;
			}
		}
		return false;
	}

	public static boolean canStopAt(GameEvent event) {
		if (event.animState[0][8] == event.animState[0][7] - 1
				&& event.animState[0][10] == event.animState[0][9]) {
			return true;
		}
		return false;
	}

	// Tiles the sprite along one axis; the last tile is shifted back to end exactly at length.
	public static void drawRepeatedSprite(Graphics g, Sprite sprite, int length,
			int x, int y, boolean vertical, int newFrame) {
		int offset = 0, tileSize;
		if (newFrame != 0) {
			sprite.frame = newFrame;
		}
		tileSize = vertical ? sprite.height : sprite.width;
		for (int i = 0; i < length; i += tileSize) {
			// E.g. length 50 and tile 16 paint at 0, 16, 32 and then 34 instead of 48, so the row
			// ends at 50. A length of 0 or less paints nothing.
			if (i + tileSize > length) {
				offset = length - (i + tileSize);
			}
			if (vertical) {
				sprite.paint(g, x, y + i + offset);
			} else {
				sprite.paint(g, x + i + offset, y);
			}
		}
		if (newFrame != 0) {
			sprite.frame = 0;
		}
	}

	private static void fillSpriteGrid(Graphics g, Sprite sprite, int x,
			int y, int voiderWidth, int voiderHeight) {
		int dy = 0;
		// Whole tiles are painted, so the last row and column may extend past the given area.
		for (int dx = x; dx < x + voiderWidth; dx += sprite.width) {
			for (int ldy = y; ldy < y + voiderHeight; ldy += sprite.height) {
				sprite.paint(g, dx, ldy);
			}
		}
	}

	// Draws the digits right to left; -1 and -2 pick the special glyphs at 10 and 11.
	public static void drawNumber(Graphics g, Sprite[] sprites, int value,
			int x, int y, int anchor, boolean drawStage) {
		if (drawStage) {
			if (value > 10) {
				numberFont.paintAnchored(g, x, y, 17);
			} else {
				numberFont.paintAnchored(g, x, y, anchor);
			}
			// Centres the digits on the stage glyph; e.g. heights 20 and 12 move y down by 4.
			y += numberFont.height - sprites[0].height >> 1;
		}
		if (value >= 0) {
			int digit;
			// Runs at least once, so 0 draws a single zero; 305 paints 5, 0, 3, stepping left.
			// Other negative values draw only the stage glyph.
			do {
				digit = value % 10;
				value /= 10;
				sprites[digit].paintAnchored(g, x, y, anchor);
				x -= sprites[digit].width;
			} while (value > 0);
		} else if (value == -1) {
			sprites[10].paintAnchored(g, x, y, anchor);
		} else if (value == -2) {
			sprites[11].paintAnchored(g, x, y, anchor);
		}
	}

	public static void drawFramedRect(Graphics g, int borderColor,
			int fillColor, int x, int y, int width, int height) {
		g.setColor(fillColor);
		// The outline spans width + 1 pixels, so the inset fill covers exactly its interior.
		g.drawRect(x, y, width, height);
		g.setColor(borderColor);
		g.fillRect(x + 1, y + 1, width - 1, height - 1);
	}

	// Vertical gradient, one line per step, interpolating each RGB channel.
	private static void drawGradient(Graphics g, int x, int y, int length,
			int steps, int startRGB, int endRGB) {
		// Shifting left then unsigned right isolates one 8-bit channel: red, green, blue.
		int sr = startRGB << 8 >>> 24, sg = startRGB << 16 >>> 24, sb = startRGB << 24 >>> 24, er = endRGB << 8 >>> 24, eg = endRGB << 16 >>> 24, eb = endRGB << 24 >>> 24;
		int r, gc, b;
		for (int i = 0; i < steps; i++) {
			r = sr;
			gc = sg;
			b = sb;
			// With one step there is nothing to interpolate and steps - 1 would divide by zero.
			if (steps != 1) {
				// The last line gets exactly the end colour; e.g. 5 steps from red 0 to 100 give
				// 0, 25, 50, 75, 100.
				r += i * (er - sr) / (steps - 1);
				gc += i * (eg - sg) / (steps - 1);
				b += i * (eb - sb) / (steps - 1);
			}
			g.setColor(r << 16 | gc << 8 | b);
			g.fillRect(x, y + i, length, 1);
		}
	}

	private static Sprite[] loadSprites(int startIndex, int count) {
		Sprite[] sprites = new Sprite[count];
		for (int i = 0; i < count; i++) {
			sprites[i] = loadSprite(startIndex + i);
		}
		return sprites;
	}

}
