/*
 * Models one group of guests: a patience meter, up to six guests with their colours, a state,
 * and the animated actors drawn for it. Actor cameras come from static pools that initPools must
 * fill before any instance is used. setState claims a main camera when waiting, and a left/right
 * pair for a sitting type-5 group; finish returns them. Scores, durations and patience timings
 * are read from typeTable by groupType, while advance steps the actors and drawCounter renders
 * bar and items.
 */
import javax.microedition.lcdui.Graphics;

public final class Bubble
{
	/**
	 * One row per group type, so groupType must be 0 to 7. Columns 2 and 3 feed scoring, 9 and 14
	 * give durations, and 8, 10 to 13, 15 and 16 give patience timings.
	 */
	public static final short[][] typeTable = {
		{3, 1, 10, 10, 0, 0, 0, 1,
			0, 5000, 0, 0, 0,
			0, 5000, 0, 0, 0, 0},
		{3, 1, 10, 10, 0, 0, 0, 1,
			10000, 14000, 4000, 12000, 6000,
			13000, 14000, 4000, 12000, 8000, 12000},
		{3, 1, 5, 10, 0, 0, 0, 1,
			15000, 21000, 4000, 17000, 6000,
			17000, 21000, 4000, 17000, 8000, 17000},
			
			{3, 1, 20, 10, 0, 0, 0, 1,
				7000, 10000, 4000, 9000, 6000,
				10000, 9500, 4000, 10000, 8000, 10000},
				{3, 1, 20, 10, 0, 7000, 10, 0, 
					7000, 10000, 4000, 9000, 6000, 
					10000, 9500, 4000, 10000, 8000, 10000},
					{3, 1, 15, 10, 70, 7000, 0, 0, 
						10000, 14000, 4000, 12000, 6000, 
						13000, 14000, 4000, 12000, 8000, 12000},
						{3, 1, 10, 10, 0, 0, 0, 2, 
							15000, 21000, 4000, 17000, 6000, 
							17000, 21000, 4000, 17000, 8000, 17000},
							{3, 1, 10, 10, 0, 0, 0, 0, 
								10000, 14000, 4000, 12000, 6000, 
								13000, 14000, 4000, 12000, 8000, 12000}
		};

	static final byte STATE_INACTIVE = 0;
	static final byte STATE_WAITING = 1;
	static final byte STATE_SITTING = 2;
	static final byte STATE_FINISH = 3;

	/**
	 * Indexed by bubble type: setAnimation(camera, 8, 1) calls camera.setAnimation(12, 0), and a
	 * type 0 main actor gets animation 4.
	 */
	public static final int[] typeBanks = {4, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};	//map to animation states

	public static GameEvent[] slotPool;
	public static GameEvent[] leftPool, rightPool;
	public static boolean[] slotUsed, secondSlotUsed;
	private int slotIndex, secondSlotIndex;
	public static int iconHeight, trayWidth, trayHeight;
	public static Sprite panelSprite, leftBarSprite, rightBarSprite, seatedCapSprite;
	public static Sprite[] itemSprites;
	public static int[] colors = {0x00ff0000, 0x00ffff00, 0x0000ff00, 0x000000ff, 0x00ce34d6};

	//fills the camera pools
	public static void initPools()
	{
		// Eleven main cameras and six left/right pairs cap how many groups can hold actors at
		// once.
		slotPool = new GameEvent[11];
		slotUsed = new boolean[11];
		for (int i = 0; i < slotPool.length; ++i)
			slotPool[i] = new GameEvent();
		leftPool = new GameEvent[6];
		rightPool = new GameEvent[6];
		secondSlotUsed = new boolean[6];
		for (int i = 0; i < 6; ++i)
		{
			leftPool[i] = new GameEvent();
			rightPool[i] = new GameEvent();
		}
	}

	//resets all the pools to unused
	public static void resetPools()
	{
		for (int i = 0; i < slotUsed.length; ++i)
			slotUsed[i] = false;
		for (int i = 0; i < secondSlotUsed.length; ++i)
			secondSlotUsed[i] = false;
	}

	public int patience;
	public GameEvent mainActor, leftActor, rightActor;
	public int groupType, tutorialStage, patienceInterval, patienceTimer;
	public int[] guestColours = new int[6];
	public int guestCount;
	public int state;

	public Bubble(int groupType, int itemCount, int tutorialStage, int[] itemIds)
	{
		setup(groupType, itemCount, tutorialStage, itemIds);
	}

	public final void setup(int groupType, int itemCount, int tutorialStage, int[] itemIds)
	{
		guestCount = itemCount;
		this.groupType = groupType;
		this.tutorialStage = tutorialStage;
		// Exactly six ids are copied, so itemIds needs at least six entries even when itemCount is
		// smaller.
		System.arraycopy(itemIds, 0, guestColours, 0, 6);
		patience = 6;
		setState(STATE_INACTIVE);
		mainActor = null;
	}

	public final void setState(int newState)
	{
		state = newState;
		if (state == STATE_WAITING)
		{
			// If all eleven slots are taken, mainActor stays null.
			if (mainActor == null)
			{	//allocate an unused camera to be the main actor
				for (int i = 0; i < slotUsed.length; ++i)
				{
					if (!slotUsed[i])
					{
						slotIndex = i;
						slotUsed[i] = true;
						mainActor = slotPool[i];
						setAnimation(mainActor, groupType, 1);
						sendAction(10, 0, false, 0, 0);
						break;
					}
				}
			}
		}
		else if (state == STATE_SITTING && groupType == 5)
		{
			// Only type-5 groups get the extra pair, taken from the first free index of the six.
			for (int i = 0; i < secondSlotUsed.length; ++i)
			{
				if (!secondSlotUsed[i])
				{	//allocates an unused set of the left and right actor camera
					secondSlotIndex = i;
					secondSlotUsed[i] = true;
					leftActor = leftPool[i];
					rightActor = rightPool[i];
					setAnimation(leftActor, 8, 1);
					setAnimation(rightActor, 9, 1);
					break;
				}
			}
		}
	}

	public final void finish()
	{	//releases the cameras
		// This check runs before state becomes STATE_FINISH, because the type-5 pair is held only
		// while sitting.
		if (groupType == 5 && state == STATE_SITTING)
			secondSlotUsed[secondSlotIndex] = false;
		slotUsed[slotIndex] = false;
		state = STATE_FINISH;
	}

	public final boolean restorePatience(int patienceUnit)
	{
		patienceTimer = typeTable[groupType][8];
		if (patience != 10 && patienceUnit != 0)
		{
			// Capped at 10, so 8 plus 5 gives 10. The false path covers a full meter or zero
			// units.
			patience = Math.min(patience + patienceUnit, 10);
			if (state == STATE_WAITING)
				sendAction(11, 0, false, 0, 0);
			else
				sendAction(7, 0, false, 0, 16);
			if (state == STATE_SITTING)
			{
				GameScreen.playSound(184550248);
			}
			return true;
		}
		return false;
	}

	//returns true if the patience was reduced and is not yet exhausted, else false
	public final boolean reducePatience(int patienceUnit)
	{
		// A tutorial group or the family tutorial leaves patience untouched.
		if (tutorialStage != 0 || GameScreen.familyTutorial)
			return false;
		// Clamped at 0: patience 6 with 2 units gives 4 and true, while 8 units gives 0 and false.
		patience = Math.max(0, patience - patienceUnit);
		if (patience == 0 || patienceUnit <= 0)
			return false;
		return true;
	}

	public final void setPatienceTimes(byte offsetType)
	{
		patienceInterval = 0;
		patienceTimer = 0;
		switch (offsetType)
		{
			case 0:
				patienceInterval = 0;
				patienceTimer = typeTable[groupType][8];
				break;

			case 2:
				patienceInterval = typeTable[groupType][10];
				patienceTimer = typeTable[groupType][11];
				break;

			case 3:
				patienceInterval = typeTable[groupType][12];
				patienceTimer = typeTable[groupType][13];
				break;

			case 6:
				patienceInterval = typeTable[groupType][15];
				patienceTimer = typeTable[groupType][16];
				break;
		}
	}

	//returns the duration stored in the type table for the given stage
	public final int getDuration(byte durationType)
	{
		switch (durationType)
		{
			case 1:
				int duration = typeTable[groupType][9];
				// Type 1 waits 14000, halved to 7000 in the family tutorial.
				if (GameScreen.familyTutorial)
					duration >>= 1;
				return duration;

			case 5:
				return typeTable[groupType][14];
		}
		return 0;
	}

	public final int getAttribute( int type)
	{
		return typeTable[groupType][type];
	}

	public final int computeScore()
	{	//returns the score from the patience and the slot count
		// Column 2 counts once, plus once per item, and column 3 counts once per patience point:
		// type 0 with patience 6 and two guests gives 10 + 60 + 20 = 90.
		return getAttribute(2)
			+ patience * getAttribute(3)
				+ guestCount * getAttribute(2);
	}

	public static void setAnimation(GameEvent camera, int bubbleType, int state)
	{
		camera.load(typeBanks[bubbleType], state - 1);
	}

	public static boolean isServing(GameEvent camera)
	{
		return camera.bank == 11;
	}

	public static boolean isWaiting(GameEvent camera)
	{
		return camera.bank == 7;
	}

	public static boolean isCustomer(GameEvent camera)
	{
		boolean found = false;
		for (int i = 0; i < typeBanks.length - 1; ++i)
		{	//compare the camera's animation id with the mapped animation states
			if (camera.bank == typeBanks[i])
			{	//found it
				found = true;
				break;
			}
		}
		return found;
	}

	//-2 queues the leave animation, -1 restarts the main actor's animation
	public final void sendAction( int action, int transform, boolean loop, int start, int unused)
	{
		if (action == -2)
		{
			mainActor.setAnimation(14, transform, loop, start, unused);
			if (groupType == 5 && state == STATE_SITTING)
			{
				leftActor.setAnimation( 10, transform, loop, start, unused);
				rightActor.setAnimation(10, transform, loop, start, unused);
			}
		}
		else if (action == -1)
		{
			// Jumps straight to animation 14, then queues action 0 with the last argument forced
			// to 0.
			mainActor.load(14, 0);
			mainActor.setAnimation(0, transform, loop, start, 0);
		}
		else
		{
			// Other codes are forwarded unchanged, and also go to the side pair for a sitting
			// type-5 group.
			mainActor.setAnimation(action, transform, loop, start, unused);
			if (groupType == 5 && state == STATE_SITTING)
			{
				leftActor.setAnimation(action, transform, loop, start, unused);
				rightActor.setAnimation(action, transform, loop, start, unused);
			}
		}
	}

	public final void advance(int interval)
	{	//advances the cameras
		if (state == STATE_INACTIVE)
			return;
		mainActor.update(interval);
		if (groupType == 5 && state == STATE_SITTING)
		{	//update the left and right actor for sitting actor
			leftActor.update(interval);
			rightActor.update(interval);
		}
		if (state == STATE_WAITING)
		{
			// At that point the waiting actor is queued action 12 when patience is 2 or lower,
			// else action 10.
			if (GameScreen.canStopAtBonus(mainActor))
			{
				if (patience <= 2)
					sendAction(12, 0, false, 0, 0);
				else
					sendAction(10, 0, false, 0, 0);
			}
		}
	}

	public final void drawCounter(Graphics g, int x, int y, boolean selected)
	{
		int anchor;
		if (selected)
		{
			g.setColor(GameScreen.menuOpen? 0x00f2b700: 0x00ffffff);
			g.fillRect(x, y + 0, Bubble.trayWidth, Bubble.trayHeight);
		}
		drawBar(g, x + Bubble.panelSprite.width, y + Bubble.trayHeight, Bubble.trayWidth - (Bubble.panelSprite.width << 1));

		x += Bubble.trayWidth >> 1;
		y += Bubble.trayHeight - Bubble.iconHeight;

		//the main actor shows the first slot item
		mainActor.variant = decrementIndex(guestColours[0]);
		mainActor.x = x;
		mainActor.y = y + (Bubble.iconHeight >> 1);
		mainActor.paint(g);

		//stack the slot items in two columns beside the centre
		y -= 3;
		// With four items the offset starts at 1. Items 0 and 1 stack left-anchored at rows 1 and
		// 0, and items 2 and 3 stack right-anchored at rows 0 and 1. Items with id 0 are skipped
		// without moving the offset.
		int rowOffset = Math.max(0, (guestCount >> 1) - 1);
		int drawX;
		int gap;
		for (int i = 0; i < guestCount; ++i)
		{
			if (guestColours[i] != 0)
			{
				gap = 1;
				// The later half of the items sits left of centre, and the first half sits right
				// of it.
				if (i + 1 > guestCount >> 1)
				{
					drawX = x - gap;
					anchor = Graphics.BOTTOM | Graphics.RIGHT;
					Bubble.itemSprites[guestColours[i] - 1].draw(g, drawX, y - rowOffset * (Bubble.itemSprites[0].height + 1), anchor);
					++rowOffset;
				}
				else
				{
					drawX = x + gap;
					anchor = Graphics.BOTTOM | Graphics.LEFT;
					Bubble.itemSprites[guestColours[i] - 1].draw(g, drawX, y - rowOffset * (Bubble.itemSprites[0].height + 1), anchor);
					--rowOffset;
				}
				rowOffset = Math.max(0, rowOffset);
			}
		}
	}

	public final void drawBar(Graphics g, int x, int y, int barWidth)
	{
		// Filled width scales with patience out of 10: patience 6 on 50 pixels fills 30 and leaves
		// 20.
		int filledWidth = patience * barWidth / 10;
		if (state == Bubble.STATE_SITTING)
			Bubble.seatedCapSprite.draw(g, x, y, Graphics.TOP | Graphics.RIGHT);
		else
			Bubble.panelSprite.draw(g, x, y, Graphics.TOP | Graphics.RIGHT);
		GameScreen.drawRepeatedSprite(g, Bubble.leftBarSprite, filledWidth, x, y, false, 0);
		GameScreen.drawRepeatedSprite(g, Bubble.rightBarSprite, barWidth - filledWidth, x + filledWidth, y, false, 0);
		// panelSprite is static and shared, so the mirror is undone right after the right cap is
		// drawn.
		Bubble.panelSprite.transform = Sprite.TRANS_MIRROR;
		Bubble.panelSprite.draw(g, x + barWidth, y);
		Bubble.panelSprite.transform = Sprite.TRANS_NONE;
	}

	public final void drawActor(Graphics g, int colour, int x, int y, int yOffset, int member)
	{
		GameEvent actor = mainActor;
		// Side actors are drawn for members 0 and 2 only for type 5 and outside animation 14; any
		// other member draws the main actor.
		if (actor.bank != 14 && groupType == 5)
		{	//select which actor should we draw
			if (member == 0)
				actor = leftActor;
			else if (member == 2)
				actor = rightActor;
		}
		actor.variant = decrementIndex(colour);
		actor.x = x;
		actor.y = y;
		actor.hookY = yOffset;
		actor.paint(g);
	}

	private static int decrementIndex(int i)
	{
		return i - 1;
	}
}
