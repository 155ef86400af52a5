/*
 * An animated actor: the waitress, customers, tables, HUD and scenery layers, the loading cursor.
 * Its data is a sprite bank read by GameScreen.loadSheet: frames made of modules (tile id and
 * offset), clips (frame steps with durations) and variants (the set of tiles each one uses).
 * Timing runs on GameScreen's sequence engine; while painting, GameScreen.isTileBlocked may draw
 * something in place of a module or hide it.
 */
import javax.microedition.lcdui.Graphics;

public class GameEvent {
	public int x, y;		// origin on screen
	public int bank;		// bank index
	public int animation;	// clip index
	// Only tiles of this variant are drawn, as only they are decoded for it: the same frame shows
	// another colour or stage per variant. Outside the bank's variants (Bubble's -1) nothing is
	// filtered.
	public int variant;
	// Extra y value (0 = unused) handed over by the hooks (the toy actor's hook y, Bubble's yOffset).
	// Nothing on screen depends on it, so drawing ignores it.
	public int hookY;
	public int transform;	// MIDP transform of the whole actor
	public int[][] animState;
	public int[] bounds = new int[4];	// left, top, right, bottom of the frame, relative to x, y
	public Graphics graphics;	// the Graphics while painting, read by isTileBlocked

	// The module last placed by module(): top-left relative to x, y, drawn size, tile id.
	private int mx, my, mw, mh, tile;

	public void load(int bank, int variant) {
		this.bank = bank;
		this.variant = variant;
		GameScreen.loadSheet(bank, variant);
		// The clip of the previous bank may not exist in this one.
		setAnimation(0, 0, true, 0, 0);
	}

	// start is the sequence's start index (0 at every call); unused (0 or 16) has no visible use
	// and is ignored. The sequence always runs forward at multiplier 1.
	public void setAnimation(int clip, int transform, boolean loop, int start, int unused) {
		animation = clip;
		this.transform = transform;
		if (animState == null)
			animState = GameScreen.newState();
		GameScreen.initSequence(animState, GameScreen.clipDurations[bank][clip], 1, 1, loop, start);
	}

	public void update(int dt) {
		GameScreen.moveSequence(animState, dt);
	}

	// Bounds of the current frame over all its modules, for the layout code.
	public void updateBounds() {
		int f = frame();
		for (int m = 0; m < GameScreen.byteTables[bank][f]; m++) {
			module(f, m);
			if (m == 0 || mx < bounds[0]) bounds[0] = mx;
			if (m == 0 || my < bounds[1]) bounds[1] = my;
			if (m == 0 || mx + mw > bounds[2]) bounds[2] = mx + mw;
			if (m == 0 || my + mh > bounds[3]) bounds[3] = my + mh;
		}
	}

	public void paint(Graphics g) {
		graphics = g;
		int f = frame();
		int[] tiles = variant >= 0 && variant < GameScreen.levelSequenceCounts[bank]
				? GameScreen.variantTileBits[bank][variant] : null;
		for (int m = 0; m < GameScreen.byteTables[bank][f]; m++) {
			module(f, m);
			if (GameScreen.isTileBlocked(this, tile, x + mx, y + my))
				continue;
			// Tiles 833 and up have no image; they only mark points for the hooks.
			Sprite s = tile < GameScreen.items.length ? GameScreen.items[tile] : null;
			if (s != null && (tiles == null || (tiles[tile >> 5] & 1 << (tile & 31)) != 0)) {
				// Group members share one image, so the tile's own transform is set per draw;
				// drawTransformed combines it with the actor's.
				s.transform = GameScreen.tileSubtypes[tile];
				GameScreen.drawTransformed(g, s, x + mx, y + my, transform);
			}
		}
	}

	private int frame() {
		return GameScreen.spriteFrames[bank][animation][animState[0][8]];
	}

	/*
	 * The three shorts of a module, in file order, are x offset, y offset and tile id (loadSheet
	 * keeps them in animTable, animFrames and levelRectsC). The offset is the tile's top-left
	 * as drawn. The actor's transform moves it as MIDP does: bit 2 mirrors x, bit 1 flips y, then
	 * bit 4 swaps the axes, the same order drawTransformed uses to combine the tile's transform.
	 */
	private void module(int f, int m) {
		tile = GameScreen.levelRectsC[bank][f][m];
		mx = GameScreen.animTable[bank][f][m];
		my = GameScreen.animFrames[bank][f][m];
		mw = GameScreen.tileWidths[tile];
		mh = GameScreen.tileHeights[tile];
		if ((transform & 2) != 0)
			mx = -mx - mw;
		if ((transform & 1) != 0)
			my = -my - mh;
		if ((transform & 4) != 0) {
			int t = mx; mx = my; my = t;
			t = mw; mw = mh; mh = t;
		}
	}
}
