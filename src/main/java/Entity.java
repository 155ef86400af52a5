/*
 * One restaurant table: its seats with their colours, the group seated there and the service
 * cycle the waitress works through. A group reads the menu, orders, waits for its dish, eats,
 * waits to pay and walks out, leaving its dishes behind. The waitress takes the order ticket
 * to the kitchen (hand kind 1), brings the dish back from the counter (kind 3), collects the bill
 * and carries the dishes away (kind 4). Waiting costs the group patience; when it runs out the
 * group walks out unserved. GameScreen keeps six tables, one per anchor 8..13.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity
{
	// Stages. The numbers follow the group's per-stage columns in Bubble.typeTable:
	// getDuration(1) and (5) time the menu and the meal, setPatienceTimes(2), (3) and (6) pace the
	// patience of the three waits. 4 has no column and is not used.
	static final int IDLE = 0;		// free and clean
	static final int READ = 1;		// seated, reading the menu
	static final int ORDER = 2;		// waiting to order
	static final int FOOD = 3;		// waiting for the dish (ticket, kitchen, counter, carried)
	static final int EAT = 5;		// eating
	static final int PAY = 6;		// waiting to pay
	static final int LEAVE = 7;		// walking out, until the leave clip has played
	static final int DIRTY = 8;		// gone, dishes left on the table

	public static Sprite[] patienceSprites, progressSprites, chairSprites;
	public static Sprite orderSprite, billSprite;
	public static int iconCellWidth, iconCellHeight;
	public static GameEvent helperBadge, fitBadge, loudBadge, dirtyBadge;

	public int position = -1;	// anchor id 8..13, -1 = not in this level
	public Bubble seatedGroup;		// the seated group, null = free
	public int stage;
	public int timeLeft;			// countdown of the current stage
	// dishMatched: its dish is matched on the counter (GameScreen). ready: the group may order; a
	// family (type 5) first needs its high chair (kind 6). disturbed: a loud neighbour disturbed
	// it. secondPass: second paint pass (see paint). loud: the group is loud.
	public boolean dishMatched, ready, disturbed, secondPass = true, loud;
	public GameEvent toyActor = new GameEvent(), tableActor = new GameEvent();

	private int[] colours, flags;
	private int seats, rotation, noiseTimer;
	private boolean seating, ate, helper;

	public void clear()
	{
		position = -1;
		seatedGroup = null;
		stage = IDLE;
		seating = false;
	}

	// seatColours: 0 = plain, 1..5 = colour; seatFlags: 1 where the seat is coloured.
	public void setup(int anchor, int[] seatColours, int[] seatFlags)
	{
		clear();
		position = anchor;
		colours = seatColours;
		flags = seatFlags;
		seats = seatColours.length;
		dishMatched = disturbed = loud = helper = false;
		// the table itself, one clip per table size
		tableActor.load(1, 0);
		tableActor.setAnimation(seats, 0, true, 0, 16);
		// the anchor-16 item (kind 7), drawn at a family's child while the group is quiet
		toyActor.load(2, 0);
		toyActor.setAnimation(4, 0, false, 0, 0);
	}

	// Seats the selected queue group if it fits; it starts on the menu at once. Members sit
	// from seat 0 on until cycle moves them; reset closes that window.
	public boolean place(Bubble group)
	{
		if (group.guestCount > seats)
			return false;
		seatedGroup = group;
		rotation = 0;
		seating = true;
		ready = group.groupType != 5;
		noiseTimer = group.getAttribute(5);
		group.setState(Bubble.STATE_SITTING);
		enter(READ);
		return true;
	}

	// Another press within the window moves every member one seat on.
	public void cycle()
	{
		if (seating)
			rotation = (rotation + 1) % seats;
	}

	// The window is over: each member on a seat of its own colour pays its share (Bubble
	// column 2) once more.
	public void reset()
	{
		if (!seating)
			return;
		seating = false;
		int bonus = 0;
		for (int i = 0; i < seatedGroup.guestCount; ++i)
		{
			int seat = (i + rotation) % seats;
			if (flags[seat] != 0 && colours[seat] == seatedGroup.guestColours[i])
				bonus += seatedGroup.getAttribute(2);
		}
		if (bonus > 0)
		{
			GameScreen.addScore(bonus);
			GameScreen.setSlotLabel(1, position, bonus, null);
		}
	}

	// The waitress stands at the table: she hands over what the group waits for and does its
	// service step. False when there was nothing to do, which cancels her queued path.
	public boolean activate()
	{
		if (seatedGroup == null || stage == LEAVE)
			return false;
		if (stage == DIRTY)
		{
			// the dishes go into a free hand, to be dropped at anchor 7
			if (!GameScreen.holdItem((byte) 4, position))
				return false;
			GameScreen.addBonus(2);
			reportStep(11);
			free();
			return true;
		}
		boolean done = false;
		if (!ready && GameScreen.dropMatchingItem(6, -1))
			done = ready = true;
		// kind 7 quiets a loud group for another interval
		if (loud && GameScreen.dropMatchingItem(7, -1))
		{
			loud = false;
			noiseTimer = seatedGroup.getAttribute(5);
			done = true;
		}
		// the helper (kind 2) stays with the group and spares it every patience loss
		if (!helper && GameScreen.dropMatchingItem(2, -1))
			done = helper = true;
		// a drink (kind 5) gives patience back
		if (seatedGroup.patience < 10 && GameScreen.dropMatchingItem(5, -1))
		{
			seatedGroup.restorePatience(GameScreen.levelCosts[GameScreen.attackPoints * 2 + 1]);
			done = true;
		}
		if (stage == ORDER && ready && GameScreen.holdItem((byte) 1, position))
		{
			// the ticket goes to the kitchen (anchor 0), the dish comes back on the counter
			GameScreen.addBonus(0);
			enter(FOOD);
			done = true;
		}
		else if (stage == FOOD)
		{
			// Without the dish, the next press on the table sends her to the counter again
			// (GameScreen.tableRouteTarget).
			dishMatched = false;
			if (GameScreen.dropMatchingItem(3, position))
			{
				GameScreen.addBonus(1);
				reportStep(8);
				enter(EAT);
				done = true;
			}
		}
		else if (stage == PAY)
		{
			int points = seatedGroup.computeScore();
			GameScreen.addScore(points);
			GameScreen.setSlotLabel(1, position, points, null);
			GameScreen.playSound(184550248);
			reportStep(10);
			walkOut();
			done = true;
		}
		return done;
	}

	public void advance(int dt)
	{
		tableActor.update(dt);
		if (seatedGroup == null)
			return;
		seatedGroup.advance(dt);
		if (stage == DIRTY)
			return;
		if (stage == LEAVE)
		{
			if (GameScreen.canStopAt(seatedGroup.mainActor))
			{
				if (!ate)
					free();
				else
				{	// the main actor turns into the dishes left behind
					seatedGroup.sendAction(-1, 0, true, 0, 0);
					stage = DIRTY;
				}
			}
			return;
		}
		// A group with its own noise interval (Bubble column 5) turns loud when it runs out and
		// asks for kind 7 where the level has it; while loud it disturbs its row neighbours.
		int interval = seatedGroup.getAttribute(5);
		if (interval > 0 && (noiseTimer -= dt) <= 0)
		{
			noiseTimer = interval;
			if (loud)
				GameScreen.markNeighbours(position);
			else
			{
				loud = true;
				if (GameScreen.bonusPending >= 0)
					++GameScreen.bonusPending;
			}
		}
		if ((timeLeft -= dt) > 0)
			return;
		if (stage == READ)
			enter(ORDER);
		else if (stage == EAT)
		{
			reportStep(9);
			enter(PAY);
		}
		else
		{	// a wait: after its first delay one patience point per interval (none for 0, as in
			// the queue)
			timeLeft = seatedGroup.patienceInterval;
			if (!helper && timeLeft > 0)
				losePatience();
		}
	}

	// A loud neighbour costs a waiting group one patience point.
	public void tick()
	{
		if (!disturbed)
			return;
		disturbed = false;
		if (seatedGroup != null && !helper && (stage == ORDER || stage == FOOD || stage == PAY))
			losePatience();
	}

	public void paint(Graphics g)
	{
		int x = GameScreen.anchorPoints[position][0];
		int y = GameScreen.anchorPoints[position][1];
		tableActor.x = x;
		tableActor.y = y;
		// Two passes through handleEvent: first the chairs and what isTileBlocked shows of the
		// group while the table is not active (its modules flagged 1, behind the table top),
		// then the table and the rest of the group.
		secondPass = false;
		tableActor.paint(g);
		secondPass = true;
		tableActor.paint(g);
		y -= iconCellHeight;
		if (seatedGroup == null)
		{	// a free table that fits the group being seated
			if (GameScreen.menuOpen && GameScreen.selectedGroupSize() <= seats)
				draw(g, fitBadge, x, y);
			return;
		}
		if (stage == DIRTY)
			draw(g, dirtyBadge, x, y);
		if (stage >= LEAVE)
			return;
		if (helper)
			draw(g, helperBadge, x - iconCellWidth, y);
		if (loud)
			draw(g, loudBadge, x + iconCellWidth, y);
		int anchor = Graphics.BOTTOM | Graphics.HCENTER;
		if (stage == READ || stage == EAT)
		{	// how much of the menu or the meal is left
			int total = seatedGroup.getDuration((byte) stage);
			progressSprites[GameScreen.computeRemaining(progressSprites.length, total - timeLeft, total)].draw(g, x, y, anchor);
		}
		else if (stage == ORDER)
			orderSprite.draw(g, x, y, anchor);
		else if (stage == PAY)
			billSprite.draw(g, x, y, anchor);
		patienceSprites[GameScreen.computeRemaining(patienceSprites.length, 10 - seatedGroup.patience, 10)].draw(g, x, y - iconCellHeight, anchor);
	}

	// Hook for every module of the table actor while it is painted (GameScreen.isTileBlocked);
	// true hides the module. A seat module is flagged 16 plus a nibble that flagSeatPlace turns
	// into the seat's place in the row, as seatPlace numbers the seats. On it the chair is
	// drawn in its colour (first pass) and the member sitting there (both passes).
	public boolean handleEvent(Graphics g, int tile, int x, int y, byte flag)
	{
		int seat = -1;
		if ((flag & 0xF0) == 0x10)
			for (int s = 0; s < seats; ++s)
				if (GameScreen.seatPlace(s, seats) == GameScreen.flagSeatPlace(seats, flag))
					seat = s;
		if (seat < 0)
			return !secondPass;
		if (!secondPass)
			chairSprites[colours[seat]].draw(g, x, y);
		if (seatedGroup != null)
		{
			int i = (seat + seats - rotation) % seats;
			if (i < seatedGroup.guestCount && seatedGroup.guestColours[i] != 0)
				seatedGroup.drawActor(g, seatedGroup.guestColours[i], x, y, y, i);
		}
		return true;
	}

	// Starts a stage: the group plays the clip of that number, and the countdown is the
	// stage's duration, or for a wait the delay before its first patience loss.
	private void enter(int next)
	{
		stage = next;
		seatedGroup.sendAction(next, 0, true, 0, 0);
		if (next == READ || next == EAT)
			timeLeft = seatedGroup.getDuration((byte) next);
		else
		{
			seatedGroup.setPatienceTimes((byte) next);
			timeLeft = seatedGroup.patienceTimer;
		}
	}

	// Out of patience, the group walks out unserved: the level charges for it, as for a group
	// lost from the queue, and whatever was under way for it is dropped.
	private void losePatience()
	{
		seatedGroup.reducePatience(1);
		if (seatedGroup.patience > 0)
			return;
		int cost = GameScreen.levelCostFor(GameScreen.currentLevel);
		GameScreen.addScore(cost);
		GameScreen.setSlotLabel(1, position, cost, null);
		if (GameScreen.arcadeMode)
			GameScreen.decayCooldown();
		GameScreen.dishTimers[position - 8] = 0;
		GameScreen.readyDishes.removeElement(new Integer(position));
		for (int i = 0; i < GameScreen.cursorIndices.length; ++i)
			if (GameScreen.cursorIndices[i] == position)
				GameScreen.cursorIndices[i] = 0;
		GameScreen.dropMatchingItem(1, position);
		GameScreen.dropMatchingItem(3, position);
		walkOut();
	}

	private void walkOut()
	{
		// A station request still open is withdrawn, or the item already carried handed back.
		if (!ready)
			GameScreen.comboPending = withdraw(GameScreen.comboPending, 6);
		if (loud && GameScreen.bonusPending >= 0)
			GameScreen.bonusPending = withdraw(GameScreen.bonusPending, 7);
		ate = stage >= EAT;
		stage = LEAVE;
		dishMatched = loud = helper = false;
		seatedGroup.sendAction(-2, 0, false, 0, 0);
	}

	private static int withdraw(int pending, int kind)
	{
		if (pending > 0)
			return pending - 1;
		GameScreen.dropMatchingItem(kind, -1);
		return pending;
	}

	private void free()
	{
		seatedGroup.finish();
		seatedGroup = null;
		stage = IDLE;
	}

	// Tutorial groups (Bubble.tutorialStage != 0) report their steps to the tutorial.
	private void reportStep(int type)
	{
		if (seatedGroup.tutorialStage != 0)
			GameScreen.triggerEvent(type);
	}

	private static void draw(Graphics g, GameEvent layer, int x, int y)
	{
		layer.x = x;
		layer.y = y;
		layer.paint(g);
	}
}
