/*
 * Models one battle unit with a stats row picked by its type, health from 0 to 10, a hand of up to
 * six cards, and sprites borrowed from shared static pools. initSpritePools must run before any
 * unit enters state 1, because setState claims a free main sprite then; a type 5 unit in state 2
 * also claims a paired sub and extra sprite. release frees those claims and moves to state 3,
 * while resetSlots clears every claim at once. Animation commands go through sendAction and
 * advanceAnimation and are mirrored to the paired sprites, and drawing uses static layout fields
 * and icons set elsewhere.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit
{
	/**
	 * One row per type, indexed by totalPower, so only types 0 to 7 are valid and any other value
	 * throws ArrayIndexOutOfBoundsException. getStatValue, setHitbox, getEffectValue and heal read
	 * fixed columns from these rows.
	 */
	private static short[][] battleStatsTable =
	{
		{3, 1, 10, 10, 0, 0, 0, 1, 0, 5000, 0, 0, 0, 0, 5000, 0, 0, 0, 0},
		{3, 1, 10, 10, 0, 0, 0, 1, 10000, 14000, 4000, 12000, 6000, 13000, 14000, 4000, 12000, 8000, 12000},
		{3, 1, 5, 10, 0, 0, 0, 1, 15000, 21000, 4000, 17000, 6000, 17000, 21000, 4000, 17000, 8000, 17000},
		{3, 1, 20, 10, 0, 0, 0, 1, 7000, 10000, 4000, 9000, 6000, 10000, 9500, 4000, 10000, 8000, 10000},
		{3, 1, 20, 10, 0, 7000, 10, 0, 7000, 10000, 4000, 9000, 6000, 10000, 9500, 4000, 10000, 8000, 10000},
		{3, 1, 15, 10, 70, 7000, 0, 0, 10000, 14000, 4000, 12000, 6000, 13000, 14000, 4000, 12000, 8000, 12000},
		{3, 1, 10, 10, 0, 0, 0, 2, 15000, 21000, 4000, 17000, 6000, 17000, 21000, 4000, 17000, 8000, 17000},
		{3, 1, 10, 10, 0, 0, 0, 0, 10000, 14000, 4000, 12000, 6000, 13000, 14000, 4000, 12000, 8000, 12000}
	};
	/**
	 * Indexed by totalPower in playFrame, so types 0 and 1 share animation 4; the paired sprites
	 * use entries 8 and 9.
	 */
	public static final int[] frameIds =
	{
		4, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14
	};
	public static int rowPadding;
	public static int cellWidth;
	public static int rowHeight;
	public static Icon iconSprite;
	public static Icon frontBar;
	public static Icon backBar;
	public static Icon portraitSprite;
	public static Icon[] cardSprites;
	public static int[] pointerColors;
	private static Sprite[] mainSprites;
	private static Sprite[] subSprites;
	private static Sprite[] extraSprites;
	private static boolean[] mainUsed;
	private static boolean[] subUsed;
	public int cardCount;
	public int totalPower;
	public int lockState;
	public int health;
	public int hitX;
	public int hitY;
	/**
	 * Each nonzero entry n selects cardSprites[n - 1] in drawHand, and a zero entry is skipped.
	 */
	public int[] cardSet = new int[6];
	public Sprite currentSprite;
	private Sprite subSprite;
	private Sprite extraSprite;
	/**
	 * mainSlot and subSlot record which pool indices this unit claimed, so release can hand them
	 * back.
	 */
	private int mainSlot;
	private int subSlot;
	/**
	 * In state 0 advanceAnimation does nothing, state 1 claims a main sprite, state 2 claims
	 * paired sprites for type 5, and release sets state 3.
	 */
	public int state;

	static
	{
		// defaults is never read
		int[] defaults =
		{
			-1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0
		};
		pointerColors = new int[]
		{
			0xff0000, 0xffff00, 0x00ff00, 0x0000ff, 0xce34d6
		};
	}

	/**
	 * Eleven main sprites cap how many units can hold a sprite at once. The sub and extra pools
	 * run in parallel, and subUsed guards both.
	 */
	public static void initSpritePools()
	{
		mainSprites = new Sprite[11];
		mainUsed = new boolean[mainSprites.length];
		for (int i = 0; i < mainSprites.length; ++i)
			mainSprites[i] = new Sprite();
		subSprites = new Sprite[6];
		extraSprites = new Sprite[6];
		subUsed = new boolean[subSprites.length];
		for (int i = 0; i < subSprites.length; ++i)
		{
			subSprites[i] = new Sprite();
			extraSprites[i] = new Sprite();
		}
	}

	/**
	 * Drops every claim without touching the units, so a unit still holding a sprite keeps drawing
	 * it while another unit may claim the same one.
	 */
	public static void resetSlots()
	{
		for (int i = 0; i < mainUsed.length; i++)
			mainUsed[i] = false;
		for (int i = 0; i < subUsed.length; i++)
			subUsed[i] = false;
	}

	public BattleUnit(int type, int cardCount, int lockState, int[] cardSet)
	{
		setup(type, cardCount, lockState, cardSet);
	}

	/**
	 * The type is stored in totalPower and health starts at 6. cardSet needs at least six entries,
	 * or arraycopy throws. setup claims no sprite; a later setState(1) does.
	 */
	public final void setup(int type, int cardCount, int lockState, int[] cardSet)
	{
		this.cardCount = cardCount;
		this.totalPower = type;
		this.lockState = lockState;
		System.arraycopy(cardSet, 0, this.cardSet, 0, 6);
		health = 6;
		setState(0);
		currentSprite = null;
	}

	public final void setState(int state)
	{
		this.state = state;
		// The early return stops repeated calls from claiming a second slot. If all slots are
		// taken, currentSprite stays null.
		if (this.state == 1)
		{
			if (currentSprite != null)
				return;
			for (int i = 0; i < mainUsed.length; i++)
				if (!mainUsed[i])
				{
					this.mainSlot = i;
					mainUsed[i] = true;
					this.currentSprite = mainSprites[i];
					playFrame(currentSprite, totalPower, 1);
					sendAction(10, 0, false, 0, 0);
					return;
				}
			return;
		}
		// State 2 keeps whichever main sprite was claimed in state 1 and adds the pair only for
		// type 5.
		if (this.state == 2 && totalPower == 5)
			for (int i = 0; i < subUsed.length; i++)
				if (!subUsed[i])
				{
					this.subSlot = i;
					subUsed[i] = true;
					this.subSprite = subSprites[i];
					this.extraSprite = extraSprites[i];
					playFrame(subSprite, 8, 1);
					playFrame(extraSprite, 9, 1);
					return;
				}
	}

	/**
	 * Reads state before overwriting it with 3, so a type 5 unit frees its sub slot only if
	 * release is called while it is still in state 2.
	 */
	public final void release()
	{
		if (totalPower == 5 && state == 2)
			subUsed[subSlot] = false;
		mainUsed[mainSlot] = false;
		state = 3;
	}

	/**
	 * Sets hitY from column 8 even when no healing happens. For example, health 8 with amount 5
	 * gives min(13, 10) = 10 and returns true, while health already at 10 returns false.
	 */
	public final boolean heal(int amount)
	{
		hitY = battleStatsTable[totalPower][8];
		if (health != 10 && amount != 0)
		{
			health = Math.min(health + amount, 10);
			if (state == 1)
				sendAction(11, 0, false, 0, 0);
			else
				sendAction(7, 0, false, 0, 16);
			if (state == 2)
				Game.playSound(184550267);
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the unit survives a positive hit. Health 6 with amount 2 leaves 4 and
	 * returns true, and health 3 with amount 5 clamps to 0 and returns false.
	 */
	public final boolean takeDamage(int amount)
	{
		if (lockState != 0 || Game.reducedAttackPower)
			return false;
		health = Math.max(0, health - amount);
		return health != 0 && amount > 0;
	}

	/**
	 * Any type other than 0, 2, 3 or 6 leaves both coordinates at 0.
	 */
	public final void setHitbox(byte type)
	{
		hitX = 0;
		hitY = 0;
		switch (type)
		{
			case 0:
				hitX = 0;
				hitY = battleStatsTable[totalPower][8];
				break;
			case 2:
				hitX = battleStatsTable[totalPower][10];
				hitY = battleStatsTable[totalPower][11];
				break;
			case 3:
				hitX = battleStatsTable[totalPower][12];
				hitY = battleStatsTable[totalPower][13];
				break;
			case 6:
				hitX = battleStatsTable[totalPower][15];
				hitY = battleStatsTable[totalPower][16];
				break;
		}
	}

	public final int getEffectValue(byte type)
	{
		switch (type)
		{
			case 1:
				int defaultSpd = battleStatsTable[totalPower][9];
				// For type 1, column 9 holds 14000, which the shift halves to 7000.
				return Game.reducedAttackPower ? (defaultSpd >> 1) : defaultSpd;
			case 5:
				return battleStatsTable[totalPower][14];
		}
		return 0;
	}

	public final int getStatValue(int index)
	{
		return battleStatsTable[totalPower][index];
	}

	/**
	 * For type 0 (column 2 = 10, column 3 = 10) with health 6 and 2 cards, the result is 10 + 60 +
	 * 20 = 90.
	 */
	public final int getTotalWidth()
	{
		return getStatValue(2) + health * getStatValue(3) + cardCount * getStatValue(2);
	}

	public static void playFrame(Sprite sprite, int type, int unused)
	{
		sprite.setAnimation(frameIds[type], 0);
	}

	public static boolean isAttacking(Sprite sprite)
	{
		return sprite.animId == 11;
	}

	public static boolean isHurt(Sprite sprite)
	{
		return sprite.animId == 7;
	}

	public final void sendAction(int action, int param, boolean loop, int unused, int speed)
	{
		// Action -2 plays animation 14 on the main sprite and any paired sprites. Action -1 sets
		// animation 14 and then plays 0 at speed 0 on the main sprite only.
		if (action == -2)
		{
			currentSprite.play(14, 0, loop, 0, speed);
			if (totalPower == 5 && state == 2)
			{
				subSprite.play(10, 0, loop, 0, speed);
				extraSprite.play(10, 0, loop, 0, speed);
			}
			return;
		}
		if (action == -1)
		{
			currentSprite.setAnimation(14, 0);
			currentSprite.play(0, 0, loop, 0, 0);
			return;
		}
		currentSprite.play(action, 0, loop, 0, speed);
		if (totalPower == 5 && state == 2)
		{
			subSprite.play(action, 0, loop, 0, speed);
			extraSprite.play(action, 0, loop, 0, speed);
		}
	}

	public final void advanceAnimation(int ticks)
	{
		if (state == 0)
			return;
		currentSprite.advance(ticks);
		if (totalPower == 5 && state == 2)
		{
			subSprite.advance(ticks);
			extraSprite.advance(ticks);
		}
		// When Game.isAttacking reports true for the main sprite in state 1, the idle loop
		// restarts with action 12 at health 2 or less, otherwise with action 10.
		if (state == 1 && Game.isAttacking(currentSprite))
		{
			if (health <= 2)
				sendAction(12, 0, false, 0, 0);
			else
				sendAction(10, 0, false, 0, 0);
		}
	}

	public final void drawSprite(Graphics g, int frameNumber, int x, int y, int alpha, int index)
	{
		Sprite spriteToDraw = currentSprite;
		// For type 5, index 0 or 2 draws a paired sprite unless the main sprite shows animation
		// 14. frameNumber is 1-based because frameIndex is frameNumber - 1.
		if (currentSprite.animId != 14 && totalPower == 5)
			if (index == 0)
				spriteToDraw = subSprite;
			else if (index == 2)
				spriteToDraw = extraSprite;
		spriteToDraw.frameIndex = frameNumber - 1;
		spriteToDraw.x = x;
		spriteToDraw.y = y;
		spriteToDraw.alpha = alpha;
		spriteToDraw.draw(g);
	}

	public final void drawHand(Graphics g, int x, int y, boolean highlighted)
	{
		if (highlighted)
		{
			g.setColor(Game.redHighlight ? 15906560 : 16777215);
			g.fillRect(x, y, cellWidth, rowHeight);
		}

		int statusPaddingX = iconSprite.padding;
		// The status bar is inset by the icon padding on both sides.
		int statusAreaWidth = cellWidth - (statusPaddingX << 1);
		drawStatus(g, x + statusPaddingX, y + rowHeight, statusAreaWidth);

		int centerX = x + (cellWidth >> 1);
		int baseY = y + (rowHeight - rowPadding);
		int mainCardIndex = cardSet[0] - 1;

		currentSprite.frameIndex = mainCardIndex;
		currentSprite.x = centerX;
		currentSprite.y = baseY + (rowPadding >> 1);
		currentSprite.draw(g);

		int cardsToDraw = cardCount;
		int stackStart = baseY - 3;
		// offset moves each card's height: the first half of the hand steps down toward stackStart
		// and the second half steps back up. With 4 cards, offset runs 1, 0, 0, 1 across the
		// cards. A zero entry is skipped and leaves offset unchanged.
		int offset = Math.max(0, (cardCount >> 1) - 1);

		for (int i = 0; i < cardsToDraw; i++)
		{
			if (cardSet[i] == 0)
				continue;

			int cardY = stackStart - offset * (cardSprites[0].height + 1);
			if (i + 1 > cardsToDraw >> 1)
			{
				cardSprites[cardSet[i] - 1].draw(g, centerX - 1, cardY, Graphics.RIGHT | Graphics.BOTTOM);
				offset++;
			} else
			{
				cardSprites[cardSet[i] - 1].draw(g, centerX + 1, cardY, Graphics.LEFT | Graphics.BOTTOM);
				offset--;
			}
			offset = Math.max(0, offset);
		}
	}

	public final void drawStatus(Graphics g, int x, int y, int width)
	{
		// With health 6 and width 50, the front bar takes 30 pixels and the back bar the remaining
		// 20.
		int currentBarWidth = health * width / 10;

		if (state == 2)
			portraitSprite.draw(g, x, y, Graphics.TOP | Graphics.RIGHT);
		else
			iconSprite.draw(g, x, y, Graphics.TOP | Graphics.RIGHT);

		Game.drawBar(g, frontBar, currentBarWidth, x, y, false, 0);
		Game.drawBar(g, backBar, width - currentBarWidth, x + currentBarWidth, y, false, 0);

		// Alignment is switched to 2 only for the right-edge draw and reset to 0, because the
		// other iconSprite draws expect 0.
		iconSprite.alignment = 2;
		iconSprite.draw(g, x + width, y);
		iconSprite.alignment = 0;
	}

	public static boolean isInFrameList(Sprite sprite)
	{
		boolean found = false;
		int i = 0;
		// Checks frameIds entries from index 0 to length - 2; for example, animId 4 matches at
		// index 0.
		while (i < frameIds.length - 1)
		{
			if (sprite.animId == frameIds[i])
			{
				found = true;
				break;
			}
			i++;
		}
		return found;
	}

}
