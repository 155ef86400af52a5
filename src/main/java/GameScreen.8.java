import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;

public class GameScreen {
	private Font font;
	private int[] charCodes;
	private short[] glyphX;
	private short[] glyphY;
	private byte[] glyphWidths;
	private byte[] glyphHeights;
	private byte[] glyphOffsets;
	public static String[] menuItems;
	public static String titleText;
	public static String statusText;
	private static boolean initialized;
	private static GameScreen smallFont;
	private static GameScreen largeFont;
	public static int lastSound;
	public static char[] textChars;
	public static boolean paused;
	public static boolean soundEnabled = true;
	public static Sprite hudPanel;
	public static boolean drawOverlay = false;
	public static boolean[] optionFlags;
	public static boolean[][] levelUnlocked;
	public static int[][][] scoreTables;
	private static boolean dataLoaded = false;
	private static char[][] charRows;
	public static String currentLabel;
	public static String labelThrowBomb;
	public static String labelLoad;
	public static String labelConfirm;
	public static String labelBack;
	public static String labelIcon;
	public static String labelHint;
	public static String labelLastWord;
	public static String labelExit;
	public static int[] hintStates;
	public static int[] inputArgs;
	public static int dropSpeed;
	public static int currentNode;
	public static boolean boostActive;
	public static boolean showMenu;
	public static boolean showHelp;
	public static byte difficulty;
	public static final int[] bonusValues = {20, 40, 30, 50, 100, 30};
	public static final int[] levelCosts = {0, 0, 10000, 3, 5000, 3, 5000, 5};
	public static final int[] incomeRates = {100, 111, 133, 167};
	public static final int[] dropDelays = {5000, 4000, 3000, 2000};
	public static final int[] tileTable = {0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};
	public static int[][][] levelData;
	public static int[][][] levelCounts;
	public static int combo;
	public static int comboTimer;
	public static String currentText;
	public static int lineCount;
	public static int textIndex;
	public static int activeSide;
	public static int messageIndex;
	public static boolean queued;
	public static boolean turnLocked = false;
	public static int[][] anchorPoints;
	public static int[] extraNodes;
	public static int[][] queueSlots;
	public static int cellUnit;
	public static int cellHeight;
	public static int goalHeight;
	public static int gridHeight;
	public static int columnWidth;
	public static int gridX;
	public static int currentLevel;
	public static int activeEffect;
	public static int attackPoints;
	public static int cursorMaxX;
	public static int cursorMaxY;
	public static int cursorIndexA;
	public static int cursorIndexB;
	public static int moveWarning;
	public static int goalStep;
	public static boolean hardMode;
	public static boolean isArcadeMode = false;
	public static int idleTime;
	public static int lastBonus;
	public static int bonusStreak;
	public static int score;
	public static int levelIndex;
	public static Entity[] spritesA;
	public static int levelPieceCount;
	private static Effect[] arrPaintableContainer;
	public static Vector frameImages;
	private static int[] pieceLabelOffset;
	private static int spawnIndex;
	private static int heldTileIndex;
	private static int heldTileTimer;
	public static int selectedIndex;
	public static boolean menuOpen;
	public static int[] delayTimers;
	public static int[] cursorIndices;
	public static Vector pendingPieces;
	public static int tickCount;
	public static int extraTimer;
	public static int barState;
	public static int comboPending;
	public static int bonusPending;
	public static boolean timerEnabled;
	public static int noviceFlag;
	public static int chargeLevel;
	public static int levelCounter;
	public static int bonusCounter;
	public static int laneCount;
	public static int lifeCount;
	public static int barCount;
	public static int patternIndex;
	public static int actionsLeft;
	private static boolean fastMode;
	private static boolean[] laneActive;
	public static byte[] bonusFlags;
	public static int heldTime;
	public static int lastHeldKey;
	private static int[] slotTimers;
	private static char[][][] labelLines;
	private static int[] pieceTypes;
	public static Sprite cellSprite;
	private static Sprite labelSprite;
	private static GameEvent playerLayer;
	private static GameEvent enemyLayer;
	private static GameEvent itemLayer;
	private static GameEvent gaugeLayer;
	private static GameEvent lifePreview;
	private static GameEvent[] effectLayers;
	public static GameEvent bulletLayer;
	public static GameEvent cursorSprite;
	private static GameEvent holdSprite;
	private static boolean holdActive;
	private static Sprite leftMarker;
	private static int centerX2;
	public static int baseY;
	private static int iconHalfWidth;
	public static char maskChar = '*';
	public static String[] helpLines;
	public static int screenHeight;
	public static int screenWidth;

	private static String[] loadStrings(int first, int count, String[] arguments) {
		String[] lines = new String[count];
		for (int i = 0; i < count; i++) {
			String s = getText(first + i);
			// A null arguments skips formatting. Ids are read consecutively from first.
			if (arguments != null) {
				s = formatMessage(s, arguments);
			}
			lines[i] = s;
		}
		return lines;
	}

	private static void initLayout() {
		new GameEvent();
		GameEvent layout;
		Effect.bindAnimation(layout = new GameEvent(), 7, 1);
		layout.start(10, 0, false, 0, 0);
		layout.update();
		// The width is measured from the animation's bounds plus a frame border on each side. The
		// slot height adds three digit rows and 8 pixels.
		Effect.width = layout.bounds[2] - layout.bounds[0] + (Effect.frameSprite.width << 1);
		Effect.height = layout.bounds[3] - layout.bounds[1];
		Effect.slotHeight = Effect.height + Effect.digitSprites[0].height * 3 + 8;
		currentLevel = -1;
		levelIndex = -1;
		frameImages = new Vector();
		arrPaintableContainer = new Effect[35];
		pieceLabelOffset = new int[35];
		pieceTypes = new int[6];
		spritesA = new Entity[6];
		for (int i = 0; i < 6; i++) {
			spritesA[i] = new Entity();
		}
		pendingPieces = new Vector();
		cursorIndices = new int[4];
		anchorPoints = new int[17][2];
		slotTimers = new int[11];
		labelLines = new char[11][2][];
		queueSlots = new int[5][2];
		for (int i = 0; i < 5; i++) {
			// Slots are right-aligned, with slot 4 nearest the edge. For width 30 and frame 4,
			// slot 4 is at screenWidth - 32 and slot 0 at screenWidth - 168.
			queueSlots[i][0] = screenWidth - (1 + Effect.width * (5 - i) + (Effect.frameSprite.width * (5 - i - 1) + 1));
			queueSlots[i][1] = screenHeight - 3 - Effect.frameSprite.height - Effect.slotHeight;
		}
		bonusFlags = new byte[3];
		cellUnit = screenHeight / 5;
		Effect.loadSprites();
	}

	/**
	 * Only the previous level's resource is released, and only when the level actually changes.
	 * currentLevel is -1 before the first load (initLayout), so nothing is released then.
	 */
	private static void loadLevel(int level) {
		if (currentLevel != level && currentLevel >= 0) {
			releaseEntry(588382466 + currentLevel);
		}
		currentLevel = level;
		currentLabel = getText(570360224 + level);
		DataInputStream din = new DataInputStream(openResourceStream(588382466 + level));
		int i, j;

		try {
			attackPoints = din.readInt();
			if (attackPoints > 0) {
				// levelCosts holds pairs, and attackPoints picks a pair, so it must be 0..3.
				barState = levelCosts[attackPoints * 2];
			}

			cursorMaxX = din.readInt();
			cursorMaxY = din.readInt();
			// cursorMaxY must be 0..3. For a 240-pixel screen with rate 133: 133 * 20 / 100 = 26.
			dropSpeed = incomeRates[cursorMaxY] * (screenWidth / 12) / 100;
			cursorIndexA = din.readInt();
			activeEffect = din.readInt();
			timerEnabled = din.readInt() == 1;
			extraTimer = din.readInt();
			hardMode = din.readInt() == 1;

			layoutPreviews(hardMode);
			cursorIndexB = din.readInt();
			moveWarning = din.readInt();
			// goalStep sits 10/9 above moveWarning, so the warning mark lands at 90% of cellUnit.
			// For example, 900 gives 1000. moveWarning must be at least 1 or the next two
			// divisions fail.
			goalStep = moveWarning * 10 / 9;
			cellHeight = cursorIndexB * cellUnit / goalStep;
			goalHeight = moveWarning * cellUnit / goalStep;
			noviceFlag = 0;
			for (j = 0; j < 6; j++) {
				int n = din.readInt();
				int[] colors = new int[n];
				int[] cnt = new int[n];
				// Each lane record always has six ints whatever n is, which keeps the stream
				// aligned. Only the first n are kept, and -1 entries are skipped.
				for (i = 0; i < 6; i++) {
					int c = din.readInt();
					if (i < n && c != -1) {
						colors[i] = c;
						// colours above 5 are picked at random
						if (colors[i] > 5) {
							colors[i] = nextRandom(6);
						}
						if (colors[i] == 0) {
							cnt[i] = 0;
						} else {
							cnt[i] = 1;
						}
					}
				}

				spritesA[j].clear();
				if (n > 0) {
					spritesA[j].setup(j + 8, colors, cnt);
				}
				delayTimers[j] = 0;
			}

			levelPieceCount = din.readInt();

			// Every piece is read so the stream stays in step, but only the first 35 fit in the
			// slot arrays.
			for (i = 0; i < levelPieceCount; i++) {
				int delay = din.readShort();
				int type = din.readByte();
				int x = din.readByte();
				int y = din.readByte();
				for (j = 0; j < 6; j++) {
					pieceTypes[j] = din.readByte();
					if (pieceTypes[j] > 5) {
						pieceTypes[j] -= 5;
					}
				}
				if (i < 35) {
					pieceLabelOffset[i] = delay;
					setSprite(i, type, y, x, pieceTypes);

					// Type 5 pieces enable comboPending (and bonusPending when timed). startLevel
					// leaves both at -1 otherwise.
					if (type == 5) {
						comboPending = 0;
						if (timerEnabled) {
							bonusPending = 0;
						}
						if (i == 0 && levelIndex == 0) {
							turnLocked = true;
						}
					}
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				din.close();
			} catch (Exception e) {
			}
		}
	}

	private static void loadRandomLevel(int group) {
		currentLevel = 0;
		levelCounter = currentLevel;
		fastMode = false;
		bonusCounter = 0;
		attackPoints = 0;
		cursorMaxX = 0;
		cursorMaxY = 0;
		dropSpeed = screenWidth / 12 * incomeRates[cursorMaxY] / 100;

		cursorIndexA = 0;

		activeEffect = 0;
		extraTimer = 0;
		hardMode = false;
		layoutPreviews(hardMode);
		// In arcade mode, goalStep equals the first score threshold so the gauge fills exactly at
		// it. moveWarning and goalHeight are -1, which disables the second mark.
		cursorIndexB = levelData[patternIndex][currentLevel][0];
		moveWarning = -1;
		goalStep = cursorIndexB;
		cellHeight = cellUnit;
		goalHeight = -1;
		lifeCount = 5 - patternIndex;

		barCount = lifeCount;
		laneCount = 0;

		laneActive = new boolean[5];

		timerEnabled = true;
		comboPending = 0;
		bonusPending = 0;

		for (int j = 0; j < 6; j++) {
			int n = levelCounts[group][patternIndex][0 + j];
			int[] colors = new int[n];
			int[] cnt = new int[n];
			for (int k = 0; k < n; k++) {
				colors[k] = 0;
				cnt[k] = 0;
			}

			if (n <= 0) {
				spritesA[j].clear();
			} else {
				spritesA[j].setup(j + 8, colors, cnt);
				laneCount++;
			}
			delayTimers[j] = 0;
		}
		for (int j = 0; j < 35; j++) {
			if (arrPaintableContainer[j] != null) {
				// State 3 marks a slot as free for spawnPiece to reuse.
				arrPaintableContainer[j].state = 3;
			}
		}
	}

	private static void startLevel(int i) {
		setGameState(1);
		frameImages.removeAllElements();
		pendingPieces.removeAllElements();
		// This must be allocated before loadLevel or loadRandomLevel, which write into it.
		delayTimers = new int[6];
		heldTileTimer = 0;
		heldTileIndex = -1;
		idleTime = 0;
		spawnIndex = 0;
		selectedIndex = -1;
		menuOpen = false;
		barState = 0;
		// -1 means the level has no type 5 piece. Loading sets 0 when one exists.
		comboPending = -1;
		bonusPending = -1;
		heldTime = -1;
		lastHeldKey = 0;
		lastBonus = -1;
		bonusStreak = 0;
		actionsLeft = 0;
		for (int k = 0; k < 4; k++) {
			cursorIndices[k] = 0;
		}
		showMenu = false;
		showHelp = false;
		score = 0;
		gridHeight = 0;
		holdActive = false;
		for (int k = 0; k < slotTimers.length; k++) {
			slotTimers[k] = -1;
		}
		combo = 0;
		comboTimer = 0;
		textIndex = 0;
		activeSide = 0;
		queued = false;
		lineCount = 0;
		currentText = null;
		turnLocked = false;
		enemyLayer.state = 1;
		playerLayer.start(9, 0, false, 0, 16);
		int group;
		// In arcade mode the index packs group * 3 + pattern, matching the score slot used in
		// restartLevel. Otherwise each group spans ten levels.
		if (isArcadeMode) {
			group = i / 3;
			patternIndex = i % 3;
		} else {
			group = i / 10;
		}
		// The stage and buttons are rebuilt only on a group change. levelIndex starts at -1 so the
		// first start always builds them.
		if (group != levelIndex) {
			levelIndex = group;
			setupStage(levelIndex);
			layoutButtons();
		}

		if (isArcadeMode) {
			loadRandomLevel(levelIndex);
		} else {
			loadLevel(i);
		}
		refreshLayout();
		Effect.resetAll();
		chargeLevel = 0;
		tickCount = 0;
	}

	private static void restartLevel() {
		setGameState(3);
		drawOverlay = false;

		if (isArcadeMode) {
			updateScore(1, levelIndex * 3 + patternIndex, score);
			updateEffects();
		}
	}

	private static void layoutButtons() {
		int step = cellSprite.width / 7;
		int startX = (screenWidth - cellSprite.width >> 1) + (step >> 1);
		int y = baseY + labelSprite.height + 4;
		for (int i = 0; i < 7; i++) {
			anchorPoints[i][0] = startX;
			anchorPoints[i][1] = y;
			startX += step;
			// Group 1 buttons other than 4 pull the next button 3 pixels closer.
			if (toGroup(i) == 1 && i != 4) {
				startX -= 3;
			}
		}
		anchorPoints[6][0] += 6;
		anchorPoints[7][0] = (screenWidth >> 1) + (cellSprite.width >> 1);
		anchorPoints[7][1] = y;

		anchorPoints[14][0] = screenWidth / 4 + 0;
		anchorPoints[14][1] = screenHeight - screenHeight / 10 + 0;

		anchorPoints[15][0] = Math.max(iconHalfWidth << 1, gaugeLayer.bounds[2] - gaugeLayer.bounds[0]);
		anchorPoints[15][1] = screenHeight - screenHeight / 7;
		anchorPoints[16][0] = anchorPoints[15][0];
		anchorPoints[16][1] = anchorPoints[15][1];
		anchorPoints[15][0] += 5;
		anchorPoints[16][1] += 30;
		int top = baseY - (cellSprite.height >> 1);
		playerLayer.x = anchorPoints[0][0];
		playerLayer.y = top;
		for (int i = 0; i < 4; i++) {
			effectLayers[i].x = anchorPoints[1 + i][0];
			effectLayers[i].y = top + 0;
		}
		lifePreview.x = anchorPoints[5][0];
		lifePreview.y = top;
		// The cursor takes slot 6's shifted position before slot 6 is overwritten with slot 7's
		// below. Swapping these steps moves the cursor.
		cursorSprite.x = anchorPoints[6][0];
		cursorSprite.y = top;
		enemyLayer.x = anchorPoints[7][0];
		enemyLayer.y = anchorPoints[7][1];
		anchorPoints[6][0] = anchorPoints[7][0];
		anchorPoints[6][1] = anchorPoints[7][1];
		bulletLayer.x = anchorPoints[14][0];
		bulletLayer.y = anchorPoints[14][1];
		gaugeLayer.x = anchorPoints[15][0];
		gaugeLayer.y = anchorPoints[15][1];
		itemLayer.x = anchorPoints[16][0];
		itemLayer.y = anchorPoints[16][1];
	}

	private static void layoutPreviews(boolean isHardMode) {
		int spacing = screenWidth / 3;
		int startX;
		if (isHardMode) {
			startX = screenWidth / 3;
		} else {
			startX = screenWidth / 6;
		}
		int y = screenHeight / 3;
		// two rows of three cells, starting at slot 8
		for (int i = 0; i < 3; i++) {
			anchorPoints[i + 8][0] = startX;
			anchorPoints[i + 3 + 8][0] = startX;
			anchorPoints[i + 8][1] = y;
			anchorPoints[i + 3 + 8][1] = y + screenHeight / 4 + 0;
			startX += spacing;
		}
		if (isHardMode) {
			extraNodes = new int[] {
					anchorPoints[8][0] - (spacing >> 1),
					anchorPoints[8][0] + (spacing >> 1),
					anchorPoints[9][0] + (spacing >> 1) };
			return;
		}
		extraNodes = new int[] {
				anchorPoints[8][0] + (spacing >> 1),
				anchorPoints[9][0] + (spacing >> 1) };
	}

	private static void spawnPiece() {
		if (isArcadeMode) {
			// The arcade queue holds at most six pieces.
			if (frameImages.size() > 5) {
				return;
			}

			int totalWeight = 0;
			int kind = 0;
			for (int i = 0; i < 7; i++) {
				// Weights sit at indices 2..8 of the level row. Index 0 is the score threshold.
				totalWeight += levelData[patternIndex][currentLevel][2 + i];
			}
			int roll = nextRandom(totalWeight);
			for (int i = 0; i < 7; i++) {
				if ((roll -= levelData[patternIndex][currentLevel][2 + i]) < 0) {
					kind = i;
					break;
				}
			}
			// roll goes negative only when a weight matched. The chosen kind is shifted to 1..7,
			// and kind 5 always carries three colours.
			if (roll < 0) {
				kind++;
				int count = 3;
				if (kind != 5) {
					count = nextRandom(4) + 1;
				}
				for (int i = 0; i < count; i++) {
					pieceTypes[i] = nextRandom(5) + 1;
				}
				setSprite(spawnIndex, kind, count, 0, pieceTypes);
				arrPaintableContainer[spawnIndex].setState(1);
				frameImages.addElement(arrPaintableContainer[spawnIndex]);
				// move on to the next free slot
				for (int i = 0; i < 35; i++) {
					spawnIndex++;
					if (spawnIndex >= 35) {
						spawnIndex = 0;
					}
					if (arrPaintableContainer[spawnIndex] == null || arrPaintableContainer[spawnIndex].state == 3) {
						break;
					}
				}
				if (frameImages.size() == 1 && selectedIndex == -1) {
					selectedIndex = 0;
				}
				if (((Effect) frameImages.elementAt(frameImages.size() - 1)).flags != 0) {
					frameImages.size();
					frameImages.elementAt(frameImages.size() - 1);
					playEvent(0);
				}
			}
			return;
		}
		frameImages.addElement(arrPaintableContainer[spawnIndex]);

		// Only the first five queued pieces are made active. The rest wait until removeQueueEntry
		// moves them up.
		if (frameImages.size() <= 5) {
			arrPaintableContainer[spawnIndex].setState(1);
		}
		spawnIndex++;
		if (selectedIndex == -1) {
			selectedIndex = 0;
		}

		if (((Effect) frameImages.elementAt(frameImages.size() - 1)).flags != 0) {
			frameImages.size();
			frameImages.elementAt(frameImages.size() - 1);
			playEvent(0);
		}
		if (turnLocked && ((Effect) frameImages.elementAt(frameImages.size() - 1)).type == 5) {
			advanceWave(true);
		}
	}

	private static void tryPlacePiece(int index, boolean bySelectAction) {
		if (spritesA[index].piece == null) {
			/* play the piece at the current index */
			if (spritesA[index].place((Effect) frameImages.elementAt(selectedIndex))) {
				if (spritesA[index].piece.type == 5) {
					comboPending++;
				}

				removeQueueEntry(selectedIndex);

				// Removing the placed piece can leave the selection one past the end, so it is
				// clamped to the last piece.
				if (selectedIndex >= frameImages.size()) {
					selectedIndex = frameImages.size() - 1;
				}
				menuOpen = false;
				heldTileTimer = 1000;
				heldTileIndex = index;
				if (combo != 0) {
					playEvent(13);
					return;
				}
			}
		} else if (heldTileTimer > 0 && bySelectAction) {
			spritesA[index].cycle();
			heldTileTimer = 1000;
		}
	}

	private static void removePieceAt(int index) {
		int v;
		addScore(v = levelCostFor(currentLevel));

		if (isArcadeMode) {
			decayCooldown();
		}

		// The selection is shifted before removal so it keeps pointing at the same piece. If the
		// selected piece itself went, it falls back to 0 past the end.
		if (selectedIndex > index) {
			selectedIndex--;
		}

		((Effect) frameImages.elementAt(index)).release();

		removeQueueEntry(index);

		if (frameImages.size() == 0) {
			menuOpen = false;
			selectedIndex = -1;
		} else if (selectedIndex >= frameImages.size()) {
			selectedIndex = 0;
		}
		setSlotLabel(0, index, v, null);
	}

	private static void removeQueueEntry(int index) {
		frameImages.removeElementAt(index);
		// Pieces that move up into the first five become active.
		for (int i = 0; i < frameImages.size() && i < 5; i++) {
			((Effect) frameImages.elementAt(i)).setState(1);
		}
	}

	private static void clearLaneCell(int side) {
		int slot = toSlot(side);
		// cursorIndexA must be 0..3. For example, 3 gives a 2000 delay.
		delayTimers[slot] = dropDelays[cursorIndexA];

		if (spritesA[slot].piece.flags != 0) {
			playEvent(5);
		}
	}

	private static void processPending() {
		for (int i = 0; i < 2; i++) {
			// States 0, 1, 6 and 7 are not handled here. State 3 is blocked while turnLocked or
			// during a combo, but the event is still scheduled.
			if ((hintStates[i] == 1) || (hintStates[i] == 6)
					|| (hintStates[i] == 0) || (hintStates[i] == 7)) {
				continue;
			}
			boolean allowed = true;
			if (turnLocked && (hintStates[i] == 3)) {
				allowed = false;
			}
			if (combo != 0 && (hintStates[i] == 3)) {
				allowed = false;
			}

			if (allowed) {
				if (hintStates[i] == 3) {
					clearLaneCell(inputArgs[i]);
				}
				releaseInput(i);
				enemyLayer.state = 2;

				if (combo != 0) {
					playEvent(12);
				}
			}
			scheduleEvent(184550245);
		}
	}

	private static boolean hasLaneCell(int lane, int row) {
		if (lane == -1) {
			return false;
		}
		int side;
		if ((side = toSlot(8 + lane + 3 * row)) != -1) {
			return true;
		}
		return false;
	}

	private static int resolveLaneState(int lane) {
		if ((spritesA[lane].mode == 3)
				&& !spritesA[lane].locked
				&& (spritesA[lane].ready || findInputSlot(6) == -1)) {
			// A ready lane whose value matches a cursor entry is locked and reported as its
			// position 1..4. Otherwise the raw value is returned.
			for (int i = 0; i < 4; i++) {
				if (spritesA[lane].value == cursorIndices[i]) {
					spritesA[lane].locked = true;
					return i + 1;
				}
			}
		}
		return spritesA[lane].value;
	}

	private static boolean handleAction(int target) {
		boolean result = false;
		int actions = toGroup(target);
		switch (actions) {
		case 0:
			for (int i = 0; i < 2; i++) {
				if (hintStates[i] == 1) {
					clearLaneCell(inputArgs[i]);
					releaseInput(i);
					result = true;
				}
			}
			if (result) {
				scheduleEvent(184550249);
				if (turnLocked) {
					paused = false;
					currentText = null;
					queued = false;
				}
			}
			break;

		case 1: {
			int lane;
			// Targets in group 1 map to cursorIndices[target - 1]. A 0 entry means that slot is
			// empty.
			if ((lane = cursorIndices[target - 1]) != 0 && pressInput((byte) 3, lane)) {
				cursorIndices[target - 1] = 0;
				spritesA[toSlot(lane)].locked = false;
				if (spritesA[toSlot(lane)].piece.flags != 0) {
					playEvent(7);
				}
				scheduleEvent(184550244);
				result = true;
			}
			break;
		}
		case 5:
			result = pressInput((byte) 2, -1);
			break;
		case 6:
			// This works only when the bar is empty and neither input slot is already in state 5.
			if (barState == 0 && hintStates[0] != 5 && hintStates[1] != 5 && pressInput((byte) 5, -1)) {
				barState = levelCosts[attackPoints * 2];
				scheduleEvent(184550250);
				result = true;
			}
			break;
		case 7:
			if (attackPoints == 0) {
				processPending();
			}
			result = true;
			break;
		case 8:
			result = spritesA[toSlot(target)].activate();
			break;
		case 14:
			boostActive = true;
			if (noviceFlag == 0) {
				// tileTable holds triples per cursorMaxX, 0..5. For example, cursorMaxX 2 reads
				// index 7 and gives 5500.
				chargeLevel = tileTable[cursorMaxX * 3 + 1];
			}
			result = true;
			break;
		case 15:
			// This reports handled even when nothing is pending, unlike case 16.
			if (comboPending > 0 && pressInput((byte) 6, -1)) {
				comboPending--;
			}
			result = true;
			break;
		case 16:
			if (bonusPending > 0 && pressInput((byte) 7, -1)) {
				bonusPending--;
				result = true;
			}
			break;
		default:
			break;
		}
		return result;
	}

	private static void signalQueue(int key) {
		boolean handled = false;
		for (int i = 0; i < frameImages.size() && i < 5; i++) {
			if (((Effect) frameImages.elementAt(i)).handleInput(key)) {
				handled = true;
			}
		}
		if (handled) {
			scheduleEvent(184550248);
		}
	}

	public static void setSlotLabel(int type, int index, int value, String label) {
		int slot;
		if (type == 1) {
			slot = toSlot(index);
		} else {
			// Queue labels use slots 6..10, so index must be 0..4. Lane labels use the slots from
			// toSlot.
			slot = 6 + index;
		}
		slotTimers[slot] = 1000;
		StringBuffer strbuf = new StringBuffer();
		// Negative values already carry '-'. Zero shows as "0".
		if (value > 0) {
			strbuf.append('+');
		}
		strbuf.append(value);
		labelLines[slot][0] = strbuf.toString().toCharArray();

		if (label != null) {
			labelLines[slot][1] = label.toCharArray();
		} else {
			labelLines[slot][1] = null;
		}
	}

	public static void addScore(int amount) {
		// Score is kept within 0..999999.
		score = Math.max(0, score + amount);
		score = Math.min(score, 999999);

		if (isArcadeMode) {
			// At most one threshold is passed per call, however large amount is. currentLevel
			// stops at 8, so levelData needs nine rows per pattern.
			if (score >= cursorIndexB) {
				currentLevel = Math.min(currentLevel + 1, 8);
				levelCounter++;
				cursorIndexB += levelData[patternIndex][currentLevel][0];
				goalStep = cursorIndexB;
				if (!fastMode) {
					actionsLeft++;
				}
			}
		} else if (!holdActive && score >= cursorIndexB && score - amount < cursorIndexB
				|| score >= moveWarning && score - amount < moveWarning) {
			holdActive = true;
			holdSprite.start(24, 0, false, 0, 0);
			holdSprite.x = centerX2 - (leftMarker.width >> 1) - columnWidth;
			holdSprite.y = gridX >> 1;
		}
		// With cellUnit 64, goalStep 1000 and score 500, the height is 32.
		gridHeight = score * cellUnit / goalStep;
	}

	public static void addBonus(int i) {
		// Repeating the same bonus scales it. A third 20 in a row gives streak 2, adds 60 and
		// shows "*3".
		if (lastBonus == i) {
			bonusStreak++;
		} else {
			lastBonus = i;
			bonusStreak = 0;
		}
		int v = bonusValues[i];
		if (v != 0) {
			String s = null;
			if (bonusStreak > 0) {
				StringBuffer buf = new StringBuffer();
				buf.append(maskChar).append(bonusStreak + 1);
				s = buf.toString();
			}
			setSlotLabel(1, currentNode, v + bonusStreak * v, s);
			addScore(v + bonusStreak * v);
		}
	}

	public static void advanceWave(boolean d) {
		queued = d;
		// textIndex must stay below helpLines.length.
		currentText = helpLines[textIndex];
		textIndex++;
		drawText();
	}
}
