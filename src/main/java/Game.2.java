/*
 * Lays out, scrolls and paints a bordered message box that has optional title rows and one of
 * several body states, and loads the frame and animation tables that back sprite drawing. All
 * state is held in static fields, and the box geometry lives in clipRight, clipBottom, levelTimer
 * and cursorX. setBounds places the box, handleMessage takes input ticks and paint requests, and
 * canStep decides for each frame type whether a sprite part is drawn, painting digit overlays
 * itself. loadTables must run before loadSheet, because loadSheet indexes the arrays and frame
 * records it allocates and fills.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game {
	/**
	 * Read as a percentage by the progress bar in body state 2: a value of 50 fills half of the
	 * bar's inner width.
	 */
	public static int mode = 0;
	private static Game instance;
	public static SpriteFrame[] digitFonts;
	private Font font;
	private int lineHeight;
	private int rowGap;
	private static SpriteFrame[] iconSprites;
	private static char[][] menuItems;
	private static int border;
	private static int screenWidth;
	private static int screenHeight;
	private static int itemCount;
	private static int cursorX;
	private static int cursorY;
	private static int levelTimer;
	private static int clipLeft;
	private static int clipRight;
	private static int clipBottom;
	private static int[] selection;

	private static boolean introShown;
	private static boolean framed;
	/**
	 * Starts true so the first paint request draws. While it is false, a paint request only sleeps
	 * for 85 ms. In the shown code only body state 2 sets it back to true.
	 */
	private static boolean dirty = true;

	private static int timeLimit;
	private static int firstVisible;
	private static int activeSlot;
	private static int statusIndex;

	static int[] frameOffsets;
	static short[] frameW;
	static short[] frameH;

	private static byte[] frameExtra;
	static SpriteFrame[] frames;

	public static int[] activeKinds;
	private static int[] activeParams;
	private static int phase2;

	private static SpriteFrame cursorSprite2;

	public static int[] flagCounts;

	private static int[] checks;
	private static boolean active;
	private static boolean pressed[];
	private static int inputTick;
	private static int mode2;

	private static int[] sizes;
	private static boolean loaded[];

	private static short[] subCount;
	static short[][][] subCells;
	static int [][][] frameTable;

	static byte[] byteTable;

	private static BattleUnit[] slots;

	private static String helpText2;
	private static String okText;
	private static String footerText;
	private static String helpText;
	private static String creditsText;
	private static String upperTitle;

	private static boolean fullVersion;

	private static String[] textTable;
	private static char[] textBuffer;
	private static char[] bottomLabel;
	private static int barWidth2;
	private static int layoutFlags;
	/**
	 * Shared two-slot result of layoutAxis and layoutSize: slot 0 holds the origin and slot 1 the
	 * size. Each caller copies both slots out at once, because the next call overwrites them.
	 */
	private static int[] layoutOut = new int[2];
	private static SpriteFrame bigSprite;
	private static SpriteFrame prevArrow;
	private static SpriteFrame spareSprite;
	private static int footerGap;
	private static boolean finished = false;
	private static int currentUnit;
	private static char[][] scrollText;

	private static byte[][] fontData;
	private static byte[] frameTypes;
	private static byte[] bitmapData;

	private static short[] groupCounts;
	static short[][] groupX;
	static short[][] groupY;

	private static short[] groupTotal;
	static byte[][] groupRepeat;
	static short[][][] cellX;
	static short[][][] cellY;
	static short[][][] cellFrame;
	private static short[][] cellWeights;
	private static byte[] animCount;
	private static boolean[][] animDone;
	private static int[][][] animMasks;
	static byte[][] animLength;

	private static byte keyLeft;
	private static byte keyRight;
	private static byte keyLeftFlags;
	private static byte keyRightFlags;

	/**
	 * Returns false without touching any state while active is false. clipLeft acts as the body
	 * state: 0 is a list with a cursor row, 1 and 4 are scrolled lists, 2 is a progress bar and 3
	 * is an icon with a timer. The result is true only for the reset message and for selection
	 * data accepted in state 2.
	 */
	private static boolean handleMessage(int msg, int arg, Object data) {
		if (!active)
			return false;
		boolean handled = false;
		switch (msg) {
		case -2000000003:
			// Selection data is taken only in the progress state. Otherwise it is ignored and the
			// result stays false.
			if (clipLeft == 2) {
				selection = (int[]) data;
				handled = true;
			}
			break;
		case -2000000007:
		case -2000000008:
			resetLayout(2000000000);
			break;
		case -2000000013:
			resetMenu();
			handled = true;
			break;
		case -2000000009: {
			int tick = inputTick;
			boolean leftHeld = isKeyDown(256);
			boolean rightHeld = isKeyDown(128);
			switch (clipLeft) {
			case 0:
				if (leftHeld)
					scrollBy(-1);
				else if (rightHeld) {
					scrollBy(1);
				}
				break;
			case 1:
			case 4:
				// Scrolls by one row, clamped to the range 0 to itemCount-1. With 5 items and
				// firstVisible at 4, pressing right leaves it at 4.
				if (leftHeld)
					firstVisible = Math.max(0, firstVisible - 1);
				else if (rightHeld)
					firstVisible = Math.min(firstVisible + 1, itemCount - 1);
				break;
			case 3:
				// While pressed[0] is false the timer is started from selection[0]. After that,
				// the state ends when the timer reports or when inputTick was non-zero at the
				// start of this tick.
				if (!pressed[0]) {
					startTimer(0, selection[0]);
				} else if (tickTimer(0, arg) || tick != 0)
					clipLeft = -2000000000;
				break;
			}
			break;
		}
		case -2000000010: {
			Graphics g = (Graphics) data;
			// A clean box is not redrawn. The 85 ms sleep throttles the loop instead.
			if (!dirty) {
				sleepMillis(85L);
				break;
			}
			int left = clipRight;
			int boxTop = clipBottom;
			int boxW = levelTimer;
			int boxH = cursorX;
			// Title rows stack upward from the box top, each rowHeight()+2 tall. With boxTop 100
			// and a row of 14, the subtitle starts at 86 and the title at 72.
			int top = boxTop;
			int subtitleTop = boxTop;
			int rowH = rowHeight() + 2;
			int bodyW = boxW;
			if (bottomLabel != null) {
				subtitleTop -= rowH;
				bodyW = Math.max(bodyW, instance.measureText(bottomLabel));
			}
			if (textBuffer != null) {
				top = subtitleTop - rowH;
				bodyW = Math.max(bodyW, instance.measureText(textBuffer));
			}
			// Widens the background to the widest of the box and the two titles, shifting it left
			// by half the extra width so it stays centred.
			int padW = bodyW - boxW;
			if (finished) {
				g.setColor(0xffe6ce);
				// The background height covers the title rows as well as the box.
				g.fillRect(left - padW / 2, top, boxW + padW, boxH + (boxTop - top));
			}
			if (textBuffer != null) {
				instance.drawText(g, textBuffer, screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
				if (introShown) {
					g.setColor(0x963232);
					// A 2 px underline of width barWidth2, centred under the title and drawn only
					// when introShown is set.
					g.fillRect((screenWidth - barWidth2) >> 1, top + instance.lineHeight, barWidth2, 2);
				}
			}
			if (bottomLabel != null) {
				instance.drawText(g, bottomLabel, screenWidth / 2, subtitleTop, Graphics.TOP | Graphics.HCENTER);
			}
			// the box contents move down by one line per scrolling text entry
			if (mode2 == 2 && phase2 == 5) {
				for (int k = 0; k < scrollText[1].length; k++) {
					boxTop += instance.lineHeight;
				}
			}
			boolean drawList = false;
			switch (clipLeft) {
			case 0: {
				int rowX = left + 2;
				// The highlighted row sits cursorY rows below the box top.
				int rowY = boxTop + (0 + cursorY * rowHeight());
				int totalW = levelTimer - 4;
				int lineH = rowHeight();
				if (cursorSprite2 != null) {
					// Centres the icons on the row. One icon goes at each end of the row, with
					// lines drawn between them along the row's top and bottom edges.
					int iconY = rowY - ((cursorSprite2.height - instance.lineHeight >> 1) + 2);
					drawSprite(g, cursorSprite2, rowX, iconY + (lineH >> 1) - (cursorSprite2.height >> 1), 2);
					cursorSprite2.drawAnchored(g, rowX + totalW, iconY + (lineH >> 1) - (cursorSprite2.height >> 1),
							Graphics.RIGHT | Graphics.TOP);
					g.setColor(0x76a3);
					g.drawLine(rowX + cursorSprite2.width, iconY, rowX + totalW - cursorSprite2.width, iconY);
					g.drawLine(rowX + cursorSprite2.width, iconY + lineH, rowX + totalW - cursorSprite2.width,
							iconY + lineH);
				} else {
					// Without a cursor sprite, a plain filled bar marks the row instead.
					rowY += 2;
					g.setColor(0xf2b700);
					g.fillRect(rowX - 2, rowY - 2, totalW, lineH);
				}
				drawList = true;
				break;
			}
			case 1:
			case 4:
				drawList = true;
				break;
			case 2:
				g.setColor(0xf2b700);
				g.drawRect(left, boxTop, boxW - 1, boxH - 1);
				// The fill sits 2 px inside the outline. Setting dirty keeps the bar repainting as
				// mode changes.
				g.fillRect(left + 2, boxTop + 2, (boxW - 4) * mode / 100, boxH - 4);
				dirty = true;
				break;
			case 3:
				iconSprites[0].drawAnchored(g, left, boxTop, Graphics.LEFT | Graphics.TOP);
				if (fullVersion) {
					if (upperTitle == null) {
						// Looked up once and cached in upper case for later paints.
						upperTitle = lookupString(570360194);
						upperTitle = upperTitle.toUpperCase();
					}
					// The title is drawn at two thirds of the screen height, and only when the
					// current check entry equals this constant.
					if (checks[statusIndex] == 571015696) {
						// outlined title: black copies around a white one
						g.setColor(0x000000);
						g.drawString(upperTitle, screenWidth / 2, (screenHeight << 1) / 3 - 1,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString(upperTitle, screenWidth / 2 - 1, (screenHeight << 1) / 3,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString(upperTitle, screenWidth / 2 + 1, (screenHeight << 1) / 3,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString(upperTitle, screenWidth / 2, (screenHeight << 1) / 3 + 1,
								Graphics.TOP | Graphics.HCENTER);
						g.setColor(0xffffff);
						g.drawString(upperTitle, screenWidth / 2, (screenHeight << 1) / 3, Graphics.TOP | Graphics.HCENTER);
					}
				}
				break;
			}
			if (drawList && menuItems != null) {
				int drawY = boxTop + 2;
				// menuItems[0] is the character pool, and menuItems[1] and menuItems[2] hold each
				// row's start offset and length. Rows firstVisible through
				// firstVisible+timeLimit-1 are drawn, so that range must lie within menuItems[1].
				for (int i = firstVisible; i < firstVisible + timeLimit; i++) {
					int lineAnchor = Graphics.LEFT | Graphics.TOP;
					int startX = left + 2;
					int adjust = 0;
					// a leading control char 11 centres the line, 12 right-aligns it
					switch (menuItems[0][menuItems[1][i]]) {
					case 11:
						lineAnchor = Graphics.TOP | Graphics.HCENTER;
						// With boxW 101 this gives left+50-2, so left+48. Setting adjust to 1
						// skips the control character and shortens the drawn length by one.
						startX = left + boxW / 2 - 2 * (boxW % 2);
						adjust = 1;
						break;
					case 12:
						lineAnchor = Graphics.RIGHT | Graphics.TOP;
						startX += levelTimer - 4;
						adjust = 1;
						break;
					}
					instance.drawTextAt(g, menuItems[0], menuItems[1][i] + adjust, menuItems[2][i] - adjust, startX,
							drawY, lineAnchor);
					drawY += rowHeight();
				}
				resetClip(g);
				// Both arrows sit against the screen centre. The right-anchored one shows when
				// rows are hidden above and the left-anchored one when rows are hidden below. In
				// state 0 both show whenever the list is longer than the visible rows.
				if (firstVisible > 0 || (clipLeft == 0 && timeLimit < menuItems[1].length))
					prevArrow.drawAnchored(g, screenWidth >> 1, screenHeight - border - 1, Graphics.RIGHT | Graphics.BOTTOM);
				if (firstVisible + timeLimit < menuItems[1].length || (clipLeft == 0 && timeLimit < menuItems[1].length))
					bigSprite.drawAnchored(g, screenWidth >> 1, screenHeight - border - 1, Graphics.LEFT | Graphics.BOTTOM);
			}
			break;
		}
		}
		return handled;
	}

	/**
	 * In framed mode it paints four border bands, an outline 3 px inside the border, and then the
	 * interior. Otherwise it just clears the screen. The boolean parameter is not read.
	 */
	private static void paintFrame(Graphics g, boolean bgUnused) {
		if (framed) {
			g.setColor(0x283172);
			g.fillRect(0, 0, screenWidth, border);
			g.fillRect(0, 0, border, screenHeight);
			g.fillRect(screenWidth - border, 0, border, screenHeight);
			g.fillRect(0, screenHeight - border, screenWidth, border);
			g.setColor(0xf2b700);
			g.drawRect(border - 3, border - 3, screenWidth - ((border - 3) << 1) - 1, screenHeight - ((border - 3) << 1)
					- 1);
			g.setColor(0xffe6ce);
			g.fillRect(border, border, screenWidth - (border << 1), screenHeight - (border << 1));
		} else {
			resetClip(g);
			clearScreen(g, 0);
		}
	}

	/**
	 * Box height minus 4 px of padding and lineHeight+2 for each title row present. With height
	 * 120, lineHeight 12 and both titles, it returns 120-4-14-14=88.
	 */
	private static int availableHeight() {
		int top = cursorX - 4;
		if (textBuffer != null)
			top -= instance.lineHeight + 2;
		if (bottomLabel != null)
			top -= instance.lineHeight + 2;
		return top;
	}

	/**
	 * In list state 0 with a cursor sprite, a row is as tall as the taller of the sprite and a
	 * text line.
	 */
	private static int rowHeight() {
		int max;
		if (cursorSprite2 != null && clipLeft == 0) {
			max = Math.max(cursorSprite2.height, instance.lineHeight);
		} else {
			max = instance.lineHeight;
		}
		return max;
	}

	/**
	 * x and y only grow, being the maximum of the old and new values. The width axis reads flag
	 * bits 4, 1, 8 and 6, and the height axis reads bits 5, 3, 9 and 7 against a space that also
	 * excludes footerGap. The call ends with the reset message, which takes effect only while
	 * active.
	 */
	private static void setBounds(int x, int y, int w, int h, int anchor) {
		clipRight = Math.max(clipRight, x);
		clipBottom = Math.max(clipBottom, y);
		levelTimer = w;
		cursorX = h;
		layoutFlags = anchor;
		layoutAxis(clipRight, levelTimer, screenWidth - (border << 1), (layoutFlags & (1 << 4)) != 0,
				(layoutFlags & (1 << 1)) != 0, (layoutFlags & (1 << 8)) != 0, (layoutFlags & (1 << 6)) != 0);
		clipRight = layoutOut[0];
		levelTimer = layoutOut[1];
		layoutAxis(clipBottom, cursorX, screenHeight - (border << 1) - footerGap, (layoutFlags & (1 << 5)) != 0,
				(layoutFlags & (1 << 3)) != 0, (layoutFlags & (1 << 9)) != 0, (layoutFlags & (1 << 7)) != 0);
		clipBottom = layoutOut[0];
		cursorX = layoutOut[1];
		handleMessage(-2000000013, 0, null);
	}

	/**
	 * Fits content of size w by h inside the current span using the same centre and end bits. It
	 * then clears layoutFlags, so a second call leaves the box unchanged.
	 */
	private static void layoutSpan(int w, int h) {
		layoutSize(clipRight, levelTimer, w, (layoutFlags & (1 << 4)) != 0, (layoutFlags & (1 << 1)) != 0,
				(layoutFlags & (1 << 6)) != 0);
		clipRight = layoutOut[0];
		levelTimer = layoutOut[1];
		layoutSize(clipBottom, cursorX, h, (layoutFlags & (1 << 5)) != 0, (layoutFlags & (1 << 3)) != 0,
				(layoutFlags & (1 << 7)) != 0);
		clipBottom = layoutOut[0];
		cursorX = layoutOut[1];
		layoutFlags = 0;
	}

	// Places one axis of the box by its anchor flags; the result goes to layoutOut.
	private static void layoutAxis(int origin, int size, int max, boolean center, boolean end, boolean fillCenter,
			boolean fillEnd) {
		if (fillCenter || fillEnd) {
			if (center)
				size = max;
			else if (end)
				size = origin;
			else
				size = max - origin;
		}
		if (center)
			origin -= size / 2;
		else if (end)
			origin -= size;
		layoutOut[0] = origin;
		layoutOut[1] = size;
	}

	/**
	 * With fill set, it places the content inside the span. Origin 10, span 100 and size 60
	 * centred give origin 30 and size 60. Without fill the span comes back unchanged.
	 */
	private static void layoutSize(int origin, int max, int size, boolean center, boolean end, boolean fill) {
		if (fill) {
			if (center)
				origin += (max - size) / 2;
			else if (end)
				origin += max - size;
			max = size;
		}
		layoutOut[0] = origin;
		layoutOut[1] = max;
	}

	/**
	 * Returns a per-frame-type flag and, for some types, draws a digit overlay itself. The digit
	 * font index is a parameter minus 4, so those parameters must be at least 4.
	 */
	public static boolean canStep(Sprite sprite, int frame, int x, int y) {
		boolean result = false;
		byte frameType = frameTypes[frame];
		if (sprite.kind == 0) {
			if ((frameType == -127)) {
				if (activeKinds[0] == 3)
					digitFonts[activeParams[0] - 4].drawAnchored(sprite.graphics, x, y + 1, Graphics.HCENTER | Graphics.VCENTER);
				result = true;
			} else if ((frameType == -125)) {
				if (activeKinds[1] == 3)
					digitFonts[activeParams[1] - 4].drawAnchored(sprite.graphics, x, y + 1, Graphics.HCENTER | Graphics.VCENTER);
				result = true;
			} else if ((frameType & 1) != 0) {
				// For kind 0, every odd frame type gives true except the four stored key bytes.
				result = frameType != keyLeft && frameType != keyRight && frameType != keyLeftFlags && frameType != keyRightFlags;
			}
		} else if (sprite.kind == 1) {
			// Kind 1 sprites leave the decision, and any drawing, to the current unit.
			result = slots[currentUnit].paintCommand(sprite.graphics, frame, x, y, frameType);
		} else if (Tower.isHeavySprite(sprite)) {
			if (slots[currentUnit].facingLeft) {
				if ((frameType == 1)) {
					result = true;
				} else if ((frameType == 2)) {
					if (Tower.isLargeSprite(sprite)) {
						// Type 2 on a large sprite repositions the unit's status sprite onto this
						// sprite, raised by a frame offset, and paints it. This happens only when
						// the unit is not idle.
						if (!slots[currentUnit].idle) {
							slots[currentUnit].statusSprite.x = sprite.x;
							slots[currentUnit].statusSprite.y = sprite.y - Tower.frameOffsets[8];
							slots[currentUnit].statusSprite.phase = 0;
							slots[currentUnit].statusSprite.startY = y;
							slots[currentUnit].statusSprite.paint(sprite.graphics);
							result = true;
						}
					}
				} else if ((frameType == 3)) {
					if (!Tower.isMediumSprite(sprite))
						result = true;
				}
			} else {
				// When the unit is not facing left, every type except 1 gives true.
				result = frameType != 1;
			}
		} else if (sprite.kind == 2) {
			if ((frameType != 1) && (frameType == -127)) {
				digitFonts[flagCounts[activeSlot] - 4].drawAnchored(sprite.graphics, x, y + 1, Graphics.HCENTER | Graphics.VCENTER);
				result = true;
			}
		}
		return result;
	}

	/**
	 * The reads must follow the resource layout exactly. An exception stops loading silently,
	 * leaving the arrays that come after it unset. The six-entry arrays that loadSheet fills are
	 * allocated here.
	 */
	public static void loadTables() {
		try {
			DataInputStream din = new DataInputStream(openResource(50332045));
			sizes = new int[5];
			for (int i = 0; i < 5; i++) {
				int[] table = loadIntTable(621478403 + i);
				// Only the first entry of each of the five int tables is kept, as a base offset.
				sizes[i] = table[0];
			}
			loaded = new boolean[6];
			groupTotal = new short[6];
			groupRepeat = new byte[6][];
			cellX = new short[6][][];
			cellY = new short[6][][];
			cellFrame = new short[6][][];
			subCount = new short[6];
			cellWeights = new short[6][];
			subCells = new short[6][][];
			frameTable = new int[6][][];
			animCount = new byte[6];
			animDone = new boolean[6][];
			animMasks = new int[6][][];
			animLength = new byte[6][];
			fontData = new byte[2][];
			for (int i = 0; i < 2; i++) {
				// Two shared byte blocks, each prefixed by its short length.
				fontData[i] = new byte[din.readShort()];
				din.readFully(fontData[i]);
			}
			frameTypes = new byte[230];
			frameOffsets = new int[230];
			frameW = new short[230];
			frameH = new short[230];
			bitmapData = new byte[209];
			byteTable = new byte[209];
			frameExtra = new byte[209];
			frames = new SpriteFrame[209];
			for (short i = 0; i < 209; i++) {
				frameTypes[i] = din.readByte();
				// Offset of frames 0-208: a base from sizes chosen by one byte, plus a signed byte
				// delta. Their widths and heights are filled later by loadSheet.
				frameOffsets[i] = sizes[din.readByte()] + din.readByte();
				bitmapData[i] = din.readByte();
				byteTable[i] = din.readByte();
				frameExtra[i] = din.readByte();
			}
			for (short i = 209; i < 230; i++) {
				frameTypes[i] = din.readByte();
				// Frames 209-229 carry a full int offset and an explicit size.
				frameOffsets[i] = din.readInt();
				frameW[i] = din.readShort();
				frameH[i] = din.readShort();
			}
			groupCounts = new short[16];
			groupX = new short[16][];
			groupY = new short[16][];
			for (short subGroup = 0; subGroup < 16; subGroup++) {
				short count = din.readShort();
				groupCounts[subGroup] = count;
				groupX[subGroup] = new short[count];
				groupY[subGroup] = new short[count];
				for (int i = 0; i < count; i++) {
					groupX[subGroup][i] = din.readShort();
					groupY[subGroup][i] = din.readShort();
					// Each point record is 9 bytes, but only its two coordinates are kept.
					din.readByte();
					din.readShort();
					din.readShort();
				}
			}
			din.close();
		} catch (Throwable e) {
		}
	}

	private static void loadSheet(int type, int anim) {
		// A type or animation of -1 means nothing to load.
		if (type == -1 || anim == -1)
			return;
		try {
			// The flag is set before reading, so a failed read is not retried for that type.
			if (!loaded[type]) {
				loaded[type] = true;
				DataInputStream din = new DataInputStream(openResource(type + 50332046));
				short count = din.readShort();
				groupTotal[type] = count;
				groupRepeat[type] = new byte[count];
				cellX[type] = new short[count][];
				cellY[type] = new short[count][];
				cellFrame[type] = new short[count][];
				for (int subGroup = 0; subGroup < count; subGroup++) {
					byte cellCount = din.readByte();
					groupRepeat[type][subGroup] = cellCount;
					cellX[type][subGroup] = new short[cellCount];
					cellY[type][subGroup] = new short[cellCount];
					cellFrame[type][subGroup] = new short[cellCount];
					for (int j = 0; j < cellCount; j++) {
						cellX[type][subGroup][j] = din.readShort();
						cellY[type][subGroup][j] = din.readShort();
						cellFrame[type][subGroup][j] = din.readShort();
					}
				}
				count = din.readShort();
				subCount[type] = count;
				cellWeights[type] = new short[count];
				subCells[type] = new short[count][];
				frameTable[type] = new int[count][];
				for (int subGroup = 0; subGroup < count; subGroup++) {
					byte cellCount = din.readByte();
					cellWeights[type][subGroup] = cellCount;
					subCells[type][subGroup] = new short[cellCount];
					frameTable[type][subGroup] = new int[cellCount];
					for (int j = 0; j < cellCount; j++) {
						subCells[type][subGroup][j] = din.readShort();
						// Stored values are scaled by ten.
						frameTable[type][subGroup][j] = din.readShort() * 10;
					}
				}
				byte animTotal = din.readByte();
				animCount[type] = animTotal;
				animDone[type] = new boolean[animTotal];
				animMasks[type] = new int[animTotal][];
				animLength[type] = new byte[animTotal];
				for (int i = 0; i < animTotal; i++) {
					// bit mask over the 209 frames used by this animation
					int[] mask = new int[7];
					for (int j = 0; j < 7; j++)
						mask[j] = din.readInt();
					animMasks[type][i] = mask;
					animLength[type][i] = din.readByte();
				}
				din.close();
			}
			if (!animDone[type][anim]) {
				animDone[type][anim] = true;
				// the first pass queues missing frames, the second one builds them
				for (int pass = 0; pass < 2; pass++) {
					for (int k = 0; k < 209; k++) {
						// Frame k uses bit k%32 of word k/32. For example, frame 40 is bit 8 of
						// word 1.
						if ((animMasks[type][anim][k / 32] & (1 << k % 32)) != 0) {
							if (frames[k] == null) {
								SpriteFrame frame;
								// An existing sprite found by findSpriteAt is reused. Otherwise
								// pass 0 only queues the offset, and pass 1 loads the bytes and
								// builds the frame.
								if ((frame = findSpriteAt(k, -1)) == null) {
									int offset = frameOffsets[k];
									if (pass == 0)
										pushPending(offset);
									else {
										byte[] bytes = loadSpriteBytes(offset);
										if (bitmapData[k] != -1) {
											byte[] sharedBlock = fontData[bitmapData[k]];
											// The shared block is written into the sprite bytes
											// starting at offset 41.
											System.arraycopy(sharedBlock, 0, bytes, 41, sharedBlock.length);
										}
										frame = new SpriteFrame(bytes);
									}
								}
								if (frame != null) {
									frames[k] = frame;
									// When bit value 4 is set in byteTable, the stored width and
									// height are swapped.
									frameW[k] = (short) ((byteTable[k] & 4) == 0 ? frame.width : frame.height);
									frameH[k] = (short) ((byteTable[k] & 4) == 0 ? frame.height : frame.width);
								}
							}
						}
					}
					// The queue is flushed between the passes, and slots are freed after the
					// build.
					if (pass == 0)
						flushPending();
					else
						freeSlots();
				}
			}
		} catch (Throwable e) {
		}
	}

}
