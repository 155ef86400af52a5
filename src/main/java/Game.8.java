/*
 * Runs one game screen from static state. init loads sprite sheets and builds the buttons and unit
 * icons, raising mode as a progress value. tick advances everything by the elapsed ticks: it walks
 * a cursor along the cell steps queued in moveQueue and performs the action of the cell it stops
 * on, then runs per-cell timers, the six slot units, floating-text timers, the release of queued
 * entries and enemy damage and removal. drawScene paints the same shared fields, so it shows
 * whatever the last tick left. loadSound and stopMusic handle audio.
 */
import com.nokia.mid.sound.Sound;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game {
	private Font font;
	private static String titleText;
	private static String bodyText;
	private static String footerText;
	private static String[] labels;
	private static String[] helpLines;
	/**
	 * Loading progress: init adds to it while sheets load and then sets it to 100.
	 */
	public static int mode = 0;
	private static boolean introShown;
	private static int clipBottom;
	private static int levelTimer;
	private static int cursorX;
	private static int cursorY;
	private static int rowCount;
	private static char[][] menuItems;
	private static int curSheet;
	private static int activeSlot;
	private static byte[][] fontData;
	static short[][] groupY;
	static int[][][] frameTable;
	private static boolean[][] animDone;
	private static int[][][] animMasks;
	public static int[] activeKinds;
	private static int[] activeParams;
	private static int mapX;
	private static int mapY;
	/**
	 * Cursor direction: 0 idle, 1 and 2 for negative and positive x movement, 3 and 4 for negative
	 * and positive y movement.
	 */
	private static int facing;
	private static int barWidth;
	private static int walked;
	/**
	 * Entries between pathHead and pathTail: -2 is a pause, -1 means "act on the current cell",
	 * values below gridLayout.length are target cells, and larger values index arrowXs.
	 */
	private static int[] moveQueue;
	private static int pathHead;
	private static int pathTail;
	private static int cursorCell;
	/**
	 * Circular queue with its write position at orderTail and its read position at orderHead; it
	 * is full when advancing orderTail would reach orderHead.
	 */
	private static int[] orderQueue;
	private static int orderTail;
	private static int orderHead;
	private static boolean waveStarted;
	private static boolean flagO;
	private static boolean flagP;
	private static int delayTicks;
	private static Sprite cursorSprite;
	public static final int[] cooldowns;
	/**
	 * Read in triples per animStep: active duration, waiting time, upgrade level.
	 */
	private static int[] waveTable;
	public static int[][] gridLayout;
	private static int[] arrowXs;
	private static int[][] panelPositions;
	private static int labelOffset;
	private static int barOffset;
	private static int barOffset2;
	private static int scaledScore;
	private static int bannerX;
	private static int bannerY;
	public static int loadedLevel;
	public static int currentSet;
	private static int animStep;
	/**
	 * Becomes 5 once every entry is released and at most five enemies remain; tick sets it to 3
	 * when the level ends.
	 */
	private static int phase;
	private static int enemyFreeTicks;
	private static int currentScore;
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
	private static int waveTime;
	private static int waveWait;
	/**
	 * Floating-text timers: -1 is hidden and a positive value counts down. Indices below 6 belong
	 * to slots and the rest belong to enemy panels.
	 */
	private static int[] buttonStates;
	private static char[][][] glyphCache;
	private static SpriteFrame bannerImage;
	private static SpriteFrame bannerFrame;
	private static SpriteFrame[] arrowFrames;
	private static Sprite buttonA;
	private static Sprite buttonB;
	private static Sprite buttonD;
	private static Sprite bombPanel;
	private static Sprite buttonF;
	private static Sprite[] flagButtons;
	private static Sprite buttonG;
	private static Sprite buttonH;
	private static SpriteFrame gameOverImage;
	private static SpriteFrame pauseFrame;
	private static SpriteFrame soundFrame;
	private static SpriteFrame backFrame;
	private static SpriteFrame homeFrame;
	private static SpriteFrame helpFrame;
	private static int bannerCenter;
	public static SpriteFrame[] digitFonts;
	private static int labelY;
	private static int digitWidth;
	private static int digitHeight;
	public static SpriteFrame hpFont;
	public static int hpColor;
	private static Sound music;
	private static int screenHeight;
	private static int screenWidth;

	private static void tick(int ticks) {
		// Phase 5 checks for the end of the level before anything else is simulated.
		if (phase == 5) {
			// the level ends once nothing is left to do, or after a grace period without enemies
			boolean allClear = activeKinds[0] == 0 && activeKinds[1] == 0 && activeEnemies.size() == 0;
			boolean noEnemies = activeEnemies.size() == 0;
			if (allClear || noEnemies) {
				// A slot that still holds a troop cancels both end conditions, while a slot with a
				// nonzero state only blocks the immediate clear.
				for (int i = 0; i < 6; i++) {
					if (slots[i].troop != null) {
						allClear = noEnemies = false;
						break;
					}
					if (slots[i].state != 0) {
						allClear = false;
					}
				}
			}
			if (noEnemies) {
				enemyFreeTicks += ticks;
			}
			// With 50-tick frames and no enemies, 200 frames reach the 10000 grace limit.
			if (allClear || (noEnemies && enemyFreeTicks >= 10000)) {
				phase = 3;
				return;
			}
		}
		int elapsed = ticks;
		// The old facing is saved so the cursor animation is restarted only when the direction
		// actually changes.
		int prevFacing = facing;
		if (pathHead != pathTail) {
			// dist is the movement budget for this tick, for example barWidth 40 and 50 ticks give
			// 20 units, and the loop spends it across as many queued steps as it covers.
			int dist = barWidth * elapsed / 100;
			do {
				int step;
				// A pause marker stops the cursor, refreshes the states, pops itself and pulls the
				// next order.
				if ((step = moveQueue[pathHead]) == -2) {
					facing = walked = 0;
					updateStates();
					dequeueMove();
					advanceOrders();
				} else if (step == -1) {
					// arrived: perform the action of the current cell
					facing = walked = 0;
					boolean acted = false;
					// Only the cell under the cursor acts; normalizeType chooses what that cell
					// does.
					for (int i = 0; i < gridLayout.length; i++) {
						if (i == cursorCell) {
							boolean succeeded = false;
							switch (normalizeType(i)) {
							case 0:
								// This clears every kind-1 effect in either of the two effect
								// slots.
								for (int j = 0; j < 2; j++) {
									if (activeKinds[j] == 1) {
										clearSlot(activeParams[j]);
										stopEffect(j);
										succeeded = true;
									}
								}
								break;
							case 1: {
								int unitCell;
								// A flag cell holds a unit cell in flagCounts, and it is consumed
								// only if effect 3 starts for it.
								if ((unitCell = flagCounts[i - 1]) != 0 && startEffect((byte) 3, unitCell)) {
									flagCounts[i - 1] = 0;
									slots[slotIndex(unitCell)].selected = false;
									succeeded = true;
								}
								break;
							}
							case 5:
								succeeded = startEffect((byte) 2, -1);
								break;
							case 6:
								// The special works only with its cooldown at zero and no kind-5
								// effect running; the cooldown comes from cooldowns[currentSet*2],
								// so set 1 reads cooldowns[2].
								if (specialTimer == 0
										&& activeKinds[0] != 5
										&& activeKinds[1] != 5
										&& startEffect((byte) 5, -1)) {
									specialTimer = cooldowns[currentSet << 1];
									succeeded = true;
								}
								break;
							case 7:
								if (currentSet == 0) {
									updateStates();
								}
								succeeded = true;
								break;
							case 8:
								succeeded = slots[slotIndex(i)].performAction();
								break;
							case 14:
								waveStarted = true;
								// Starting the waves arms the wait only if no active phase is
								// already running.
								if (waveTime == 0) {
									waveWait = waveTable[animStep * 3 + 1];
								}
								succeeded = true;
								break;
							case 15:
								if (freezeCount > 0 && startEffect((byte) 6, -1)) {
									--freezeCount;
								}
								succeeded = true;
								break;
							case 16:
								if (downgradeCount > 0 && startEffect((byte) 7, -1)) {
									downgradeCount--;
									succeeded = true;
								}
								break;
							default:
								break;
							}
							// On failure the delay is cleared, dist drops to zero so the loop
							// ends, and both queues are emptied.
							if (!succeeded) {
								// the action failed: drop the rest of the path and the queued orders
								delayTicks = 0;
								dist = 0;
								pathHead = pathTail;
								orderTail = orderHead;
							} else {
								acted = true;
							}
							break;
						}
					}
					// On success the -1 marker is popped and the loop exits, so any movement
					// budget left this tick is dropped.
					if (acted) {
						dequeueMove();
						advanceOrders();
						break;
					}
				} else {
					int deltaX;
					int deltaY;
					// Arrow targets move only horizontally, for example with 12 cells step 13
					// targets arrowXs[1].
					if (step >= gridLayout.length) {
						deltaY = 0;
						deltaX = arrowXs[step - gridLayout.length] - mapX;
					} else {
						deltaX = gridLayout[step][0] - mapX;
						deltaY = gridLayout[step][1] - mapY;
						// For a diagonal target the vertical leg goes first; the horizontal leg
						// follows in a later pass, so the path is L-shaped.
						if (deltaX != 0 && deltaY != 0) {
							deltaX = 0;
						}
					}
					if (deltaX > 0) {
						facing = 2;
						walked += dist;
					} else if (deltaX < 0) {
						facing = 1;
						walked += dist;
					} else if (deltaY > 0) {
						facing = 4;
						walked += dist;
					} else if (deltaY < 0) {
						facing = 3;
						walked += dist;
					}
					// If the budget covers the remaining distance, the cursor snaps to the target
					// and keeps the rest, for example dist 20 against a delta of (0,-12) arrives
					// with 8 left. A grid step is popped only once x also matches, so a diagonal
					// target stays at the head for its horizontal leg.
					if (dist >= Math.abs(deltaX) + Math.abs(deltaY)) {
						mapX += deltaX;
						mapY += deltaY;
						cursorCell = moveQueue[pathHead];
						dist -= Math.abs(deltaX) + Math.abs(deltaY);
						if (step >= gridLayout.length || gridLayout[step][0] - mapX == 0) {
							dequeueMove();
						}
					} else {
						// Only one axis is nonzero here, so the cursor moves along it by the whole
						// budget.
						if (deltaX < 0) {
							mapX -= dist;
						} else if (deltaX > 0) {
							mapX += dist;
						}
						if (deltaY < 0) {
							mapY -= dist;
						} else if (deltaY > 0) {
							mapY += dist;
						}
						dist = 0;
					}
				}
			} while (dist > 0 && pathHead != pathTail);
		} else {
			advanceOrders();
		}
		// walked accumulates the distance moved; zero means no movement happened this tick, so
		// facing resets to idle.
		if (walked == 0) {
			facing = 0;
		}
		// When the delay expires, a -2 pause is appended to orderQueue. If the queue is full, the
		// append is retried after 5 more ticks.
		if (delayTicks != 0) {
			if (elapsed >= delayTicks) {
				delayTicks = 0;
				int next;
				if ((next = orderTail + 1) >= orderQueue.length) {
					next = 0;
				}
				if (next == orderHead) {
					delayTicks = 5;
				} else {
					orderQueue[orderTail] = -2;
					orderTail = next;
				}
			} else {
				delayTicks -= elapsed;
			}
		}
		if (prevFacing != facing) {
			int animation = 0;
			int transform = 0;
			// The positive-x walk uses animation 3, and the negative-x walk reuses animation 3
			// with transform 2.
			switch (facing) {
			case 1:
				animation = 3;
				transform = 2;
				break;
			case 2:
				animation = 3;
				break;
			case 3:
				animation = 2;
				break;
			case 4:
				animation = 1;
				break;
			default:
				break;
			}
			cursorSprite.setAnimation(animation, transform, true, 0, 16);
			onDirectionChanged();
		}
		cursorSprite.posX = mapX;
		cursorSprite.posY = mapY;
		cursorSprite.advance(elapsed);

		// Per-cell timers run every tick, whatever the cursor did.
		for (int i = 0; i < gridLayout.length; i++) {
			switch (normalizeType(i)) {
			case 1:
				// Flag cells are stored from grid index 1 on, hence the i - 1 offset into
				// flagCounts and flagButtons.
				if (flagCounts[i - 1] == 0) {
					// refill an empty flag cell from the history queue
					if (cursorCell != i && history.size() > 0) {
						flagCounts[i - 1] = ((Integer) history.firstElement()).intValue();
						history.removeElementAt(0);
						flagButtons[i - 1].setAnimation(8, 0, false, 0, 16);
					}
					break;
				}
				// A filled flag cell only advances its button animation.
				flagButtons[i - 1].advance(ticks);
				break;
			case 6:
				// The special cooldown counts down and stops at zero.
				specialTimer = Math.max(specialTimer - ticks, 0);
				break;
			case 8: {
				int slot;
				if ((slot = slotIndex(i)) != -1 && slots[slot].index != -1) {
					slots[slot].advance(ticks);
				}
				break;
			}
			case 14:
				// Each wave cycle has three waveTable entries per animStep: active duration,
				// waiting time, and upgrade level. The wait counts down only after waveStarted is set,
				// then the active phase runs for its duration before the wait restarts.
				if (waveStarted && waveTime == 0 && (waveWait -= ticks) <= 0) {
					waveWait = 0;
					waveTime = waveTable[animStep * 3];
					int level = waveTable[animStep * 3 + 2];
					boolean upgraded = false;
					// Only the first five active enemies are upgraded, and spawnEnemy runs if any
					// of them accepted the level.
					for (int j = 0; j < activeEnemies.size() && j < 5; j++) {
						if (((Tower) activeEnemies.elementAt(j)).upgrade(level)) {
							upgraded = true;
						}
					}
					if (upgraded) {
						spawnEnemy(251658771);
					}
				}
				// When the active phase ends, the wait restarts from the table value for the
				// current animStep.
				if (waveTime != 0 && (waveTime -= ticks) <= 0) {
					waveTime = 0;
					waveWait = waveTable[animStep * 3 + 1];
				}
				break;
			default:
				break;
			}
		}

		// When a refill timer expires, the slot's index goes to history, which later fills empty
		// flag cells; resolvePending runs for all six slots every tick.
		for (int i = 0; i < 6; i++) {
			if (refillTimers[i] > 0) {
				if (ticks >= refillTimers[i]) {
					refillTimers[i] = 0;
					history.addElement(new Integer(slots[i].index));
				} else {
					refillTimers[i] -= ticks;
				}
			}
			slots[i].resolvePending();
		}
		// An expired timer becomes -1, which drawScene skips.
		for (int i = 0; i < buttonStates.length; i++) {
			if (buttonStates[i] > 0) {
				if (ticks >= buttonStates[i]) {
					buttonStates[i] = -1;
				} else {
					buttonStates[i] -= ticks;
				}
			}
		}
		// Entries are released one at a time as itemCounts[pendingFlag] runs out; type-6 entries
		// are skipped without joining activeEnemies, and only enemies that join within the first
		// five are advanced once.
		if (pendingFlag < entryCount) {
			itemCounts[pendingFlag] -= ticks;
			if (itemCounts[pendingFlag] <= 0) {
				if (enemies[pendingFlag].type == 6) {
					++pendingFlag;
				} else {
					activeEnemies.addElement(enemies[pendingFlag]);
					if (activeEnemies.size() <= 5) {
						enemies[pendingFlag].advance(1);
					}
					++pendingFlag;
					if (focusSlot == -1) {
						focusSlot = 0;
					}
				}
			}
		} else if (activeEnemies.size() <= 5) {
			phase = 5;
		}

		// After its delay, the slot in releaseSlot is released and the field is cleared.
		if (releaseDelay > 0) {
			if (ticks >= releaseDelay) {
				releaseDelay = 0;
				slots[releaseSlot].release();
				releaseSlot = -1;
			} else {
				releaseDelay -= ticks;
			}
		}

		// The step is at least 1, so a zero-tick update still runs the enemy effect timers down.
		int step = ticks;
		if (ticks == 0) {
			step = 1;
		}
		for (int i = 0; i < activeEnemies.size() && i < 5; i++) {
			Tower enemy;
			// Reaching exactly 0 becomes -1 so the check below fires. Overshooting also fires it:
			// effectY 30 with step 50 gives -20, which costs 1 health, reloads the timer from
			// getStat(8) and plays animation 13.
			if ((enemy = (Tower) activeEnemies.elementAt(i)).effectY != 0) {
				enemy.effectY -= step;
				if (enemy.effectY == 0) {
					enemy.effectY = -1;
				}
			}
			if (enemy.effectY < 0) {
				enemy.decrease(1);
				enemy.effectY = enemy.getStat(8);
				enemy.setAnimation(13, 0, false, 0, 0);
			}
			if (enemy.health <= 0) {
				int score;
				addScore(score = rowOffset(loadedLevel));
				// Focus moves back when an earlier enemy is removed, so it stays on the same
				// enemy.
				if (focusSlot > i) {
					--focusSlot;
				}
				((Tower) activeEnemies.elementAt(i)).dispose();
				removeEntry(i);
				if (activeEnemies.size() == 0) {
					gameOver = false;
					focusSlot = -1;
				} else if (focusSlot >= activeEnemies.size()) {
					focusSlot = 0;
				}
				setLabel(0, i, score, null);
				// Stepping i back keeps the element that shifted into this index from being
				// skipped.
				--i;
				continue;
			}
			enemy.update(ticks);
		}
	}

	public static void init() {
		// Sheet 2 is loaded first and adds 10 to the progress value.
		sleepMillis(100L);
		loadSheet(2, 0);
        mode += 10;

		buttonA = new Sprite();
		buttonB = new Sprite();
		buttonG = new Sprite();
		buttonD = new Sprite();
		bombPanel = new Sprite();
		buttonH = new Sprite();
		buttonF = new Sprite();
		flagButtons = new Sprite[4];
		buttonA.setState(2, 0);
		buttonB.setState(2, 0);
		buttonG.setState(2, 0);
		buttonD.setState(2, 0);
		bombPanel.setState(2, 0);
		buttonH.setState(2, 0);
		buttonF.setState(2, 0);
		buttonA.setAnimation(5, 0, false, 0, 16);
		buttonB.setAnimation(0, 0, false, 0, 16);
		buttonG.setAnimation(2, 0, false, 0, 0);
		buttonD.setAnimation(3, 0, false, 0, 16);
		bombPanel.setAnimation(6, 0, false, 0, 16);
		buttonF.setAnimation(7, 0, false, 0, 16);
		buttonH.setAnimation(10, 0, false, 0, 16);
		for (int i = 0; i < 4; i++) {
			flagButtons[i] = new Sprite();
			flagButtons[i].setState(2, 0);
		}
		bombPanel.reset();
		BattleUnit.boostIcon = new Sprite();
		BattleUnit.boostIcon.setState(2, 0);
		BattleUnit.boostIcon.setAnimation(4, 0, false, 0, 0);
		BattleUnit.attackIcon = new Sprite();
		BattleUnit.attackIcon.setState(2, 0);
		BattleUnit.attackIcon.setAnimation(7, 0, false, 0, 0);
		BattleUnit.idleIcon = new Sprite();
		BattleUnit.idleIcon.setState(2, 0);
		BattleUnit.idleIcon.setAnimation(11, 0, false, 0, 0);

		// Each frameOffsets entry loads three consecutive sheets; entries up to index 8 use type 5
		// and later ones use frameIndices[i]. Each entry adds 50/(frameIndices.length-1) to mode,
		// so a length of 11 adds 5 per entry.
		for (int i = 0; i < Tower.frameOffsets.length; i++) {
			mode += 50 / (Tower.frameIndices.length - 1);
			int type;
			if (i > 8) {
				type = Tower.frameIndices[i];
			} else {
				type = 5;
			}
			for (int j = 0; j < 3; j++) {
				loadSheet(type, Tower.frameOffsets[i] + j);
			}
		}

		bannerImage = loadSprite(570884369);

		new Sprite();

		// Progress is forced to 100 whatever the loop added.
		mode = 100;

		loadSheet(1, 0);

		BattleUnit.frames = new SpriteFrame[4];
		BattleUnit.frames[0] = loadSprite(570884387);
		byte[] ref = loadBytes(570884387);
		// the other frames are built from the first one with a patch each
		for (int i = 0; i < 3; i++) {
			// Patch ids are consecutive, one for each of the three derived frames.
			byte[] patch = loadBytes(i + 604438820);
			BattleUnit.frames[i + 1] = newSpriteWithPatch(ref, patch);
		}
	}

	private static void drawScene(Graphics g) {
		// Light fill below labelY, a coloured bar above it, and the banner centred on that
		// boundary.
		g.setColor(0xCEDFDE);
		g.fillRect(0, labelY, screenWidth, screenHeight - labelY);
		int bannerLeft = screenWidth - bannerImage.width >> 1;
		g.setColor(0x01B359);
		g.fillRect(0, 0, screenWidth, labelY);
		drawRepeated(g, bannerFrame, bannerImage.width, bannerLeft, labelY, false, 0);
		bannerImage.drawAnchored(g, screenWidth >> 1, labelY, Graphics.HCENTER | Graphics.BOTTOM);

		g.setColor(0x80C2E1);
		// The score is right-aligned 2 pixels left of bannerX and centred vertically in the top
		// box.
		drawFilledBox(g, 0x80C2E1, 0, 0, 0, bannerX + 4, bannerY);
		drawNumber(g, digitFonts, currentScore, bannerX - 2, bannerY >> 1, Graphics.RIGHT | Graphics.VCENTER, false);
		// A vertical gauge of height labelOffset: homeFrame fills the top part and helpFrame the
		// scaledScore part at the bottom, so labelOffset 100 with scaledScore 30 gives 70 and 30.
		// Caps are drawn at both ends.
		int x = bannerCenter - (backFrame.width >> 1);
		int y = backFrame.height + labelOffset - scaledScore;
		drawRepeated(g, helpFrame, scaledScore, x, y, true, 0);
		drawRepeated(g, homeFrame, labelOffset - scaledScore, x, backFrame.height, true, 0);
		int bottom = backFrame.height + labelOffset;
		backFrame.drawAnchored(g, bannerCenter, 0, Graphics.HCENTER | Graphics.TOP);
		// The bottom cap uses transform 1 and is reset to 0 right after, so later draws of
		// backFrame are unaffected.
		backFrame.setTransform(1);
		backFrame.drawAnchored(g, bannerCenter, bottom, Graphics.HCENTER | Graphics.TOP);
		backFrame.setTransform(0);
		pauseFrame.drawAnchored(g, bannerCenter, bottom - barOffset, Graphics.HCENTER | Graphics.VCENTER);
		soundFrame.drawAnchored(g, bannerCenter, bottom - barOffset2, Graphics.HCENTER | Graphics.VCENTER);

		buttonA.paint(g);
		if (flagP) {
			drawNumber(g, digitFonts, 1, buttonA.posX, labelY - digitWidth, Graphics.HCENTER | Graphics.TOP, true);
		}
		buttonB.paint(g);
		if (flagO) {
			drawNumber(g, digitFonts, 3, buttonB.posX + digitFonts[0].height, labelY - digitWidth, Graphics.HCENTER | Graphics.TOP, true);
		}
		// The badge shows only if bombs exceed the kind-2 effects already running, so 1 bomb with
		// one such effect shows none.
		if (bombCount > 0) {
			buttonF.paint(g);
			if (bombs > 0) {
				int count = 0;
				if (activeKinds[0] == 2) {
					++count;
				}
				if (activeKinds[1] == 2) {
					++count;
				}
				if (bombs - count > 0) {
					drawNumber(g, digitFonts, 2, buttonF.posX, labelY - digitWidth, Graphics.HCENTER | Graphics.TOP, true);
				}
			}
		}
		if (currentSet > 0) {
			buttonH.paint(g);
			if (specialTimer == 0) {
				drawNumber(g, digitFonts, 33, buttonH.posX, labelY - digitWidth, Graphics.TOP | Graphics.LEFT, true);
			}
		}
		for (int i = 0; i < flagCounts.length; i++) {
			if (flagCounts[i] != 0) {
				// activeSlot and curSheet are set to the index just before each paint call.
				activeSlot = i;
				flagButtons[i].paint(g);
			}
		}
		// the cursor is painted between the slot rows according to its height
		if (mapY <= gridLayout[0][1] || mapY <= gridLayout[8][1]) {
			cursorSprite.paint(g);
		}
		for (int i = 0; i < 3; i++) {
			if (slots[i].index != -1) {
				curSheet = i;
				slots[i].paint(g);
			}
		}
		// The cursor is drawn between the two rows of slot units when its y lies between the rows
		// at cells 0/8 and 11, and after both rows below that.
		if (mapY > gridLayout[0][1] && mapY > gridLayout[8][1] && mapY <= gridLayout[11][1]) {
			cursorSprite.paint(g);
		}
		for (int i = 3; i < 6; i++) {
			if (slots[i].index != -1) {
				curSheet = i;
				slots[i].paint(g);
			}
		}
		if (mapY > gridLayout[11][1]) {
			cursorSprite.paint(g);
		}
		if (animStep > 0) {
			buttonG.paint(g);
			// A full wait shows arrow frame 3; otherwise the index is waveWait*4/wait, so wait
			// 5000 with waveWait 2600 gives 10400/5000 = 2.
			if (waveWait > 0) {
				int index;
				if (waveWait == waveTable[animStep * 3 + 1]) {
					index = 3;
				} else {
					index = (waveWait << 2) / waveTable[animStep * 3 + 1];
				}
				arrowFrames[index].drawAnchored(g, buttonG.posX, buttonG.posY, Graphics.HCENTER | Graphics.BOTTOM);
			}
			drawNumber(g, digitFonts, 0, buttonG.posX, buttonG.posY, Graphics.HCENTER | Graphics.TOP, true);
		}
		// A negative count hides the panel, and zero shows it without a badge.
		if (freezeCount >= 0) {
			bombPanel.paint(g);
			if (freezeCount > 0) {
				drawNumber(g, digitFonts, -1, bombPanel.posX + digitHeight, bombPanel.posY, Graphics.HCENTER | Graphics.TOP, true);
			}
		}
		if (downgradeCount >= 0) {
			buttonD.paint(g);
			if (downgradeCount > 0) {
				drawNumber(g, digitFonts, -2, buttonD.posX + digitHeight, buttonD.posY, Graphics.HCENTER | Graphics.TOP, true);
			}
		}
		for (int i = 0; i < activeEnemies.size() && i < 5; i++) {
			((Tower) activeEnemies.elementAt(i)).drawSlots(g, panelPositions[i][0], panelPositions[i][1], focusSlot == i);
		}
		// floating texts rise while their timer runs down
		for (int i = 0; i < buttonStates.length; i++) {
			if (buttonStates[i] != -1) {
				// The text rises from 0 to 20 pixels as its timer runs from 1000 to 0; with 250
				// left it rises 15. Slot texts anchor on the slot's cell, with an optional second
				// line below, and the others anchor on enemy panel i-6.
				int rise = (1000 - buttonStates[i]) * 20 / 1000;
				if (i < 6) {
					drawText(g, glyphCache[i][0], hpFont, hpColor, gridLayout[slots[i].index][0], gridLayout[slots[i].index][1] - rise, true, false);
					if (glyphCache[i][1] != null) {
						drawText(g, glyphCache[i][1], hpFont, hpColor, gridLayout[slots[i].index][0], gridLayout[slots[i].index][1] - rise + hpFont.height, true, false);
					}
				} else {
					drawText(g, glyphCache[i][0], hpFont, hpColor, panelPositions[i - 6][0], panelPositions[i - 6][1] - rise, true, false);
				}
			}
		}
		// The overlay is drawn only in the final phase.
		if (phase == 5) {
			gameOverImage.drawAt(g, 1, bannerY + 2);
		}
	}

	private static Sound loadSound(int id) {
		Sound sound = null;
		int format;
		// Ids whose masked bits match this pattern use format 5, and all others use format 1.
		if ((id & 0x1f000000) == 0x0D000000) {
			format = 5;
		} else {
			format = 1;
		}
		try {
			// Any failure while building the sound is swallowed, and null is returned.
			sound = new Sound(loadBytes(id), format);
		} catch (Exception e) {
		}
		return sound;
	}

	public static void stopMusic() {
		if (music != null) {
			music.stop();
			// Clearing the field makes repeated calls do nothing.
			music = null;
		}
	}
}
