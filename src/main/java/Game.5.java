/*
 * Runs a startup sequence in two parts and loads the resources it needs. handleTick with
 * enterPhase steps through a splash and loading flow. handleEvent with enterState walks a list of
 * screens. Both are driven by event codes and share stateArg, dirty and the soft-key timer. Each
 * resource is an int id whose bits 24 to 28 give its kind; it is read from a packed block or a
 * standalone file. Loaded resources sit in a sorted, resizable cache keyed by the low 15 bits, and
 * id lists are expanded recursively. Loading reports weighted progress over three slots through
 * dispatch.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game
{

	/**
	 * Bits 24 to 28 of an id give its kind; the loaders switch on id & RC_MASK to choose string,
	 * sprite, list or raw bytes.
	 */
	private static final int RC_MASK = 0x1F000000;

	/**
	 * Number of progress slots summed by addSlotProgress; slotCounts, slotFlags and slotWeights
	 * need at least this length.
	 */
	private static final int MAX_ITEMS = 3;

	/**
	 * Initial cache capacity, and the floor below which shrinkCache never halves.
	 */
	private static final int CACHE_SIZE = 8;

	private Font font;

	private int lineHeight;

	private int rowGap;

	private static String helpText;

	private static String helpText2;

	private static String footerText;

	private static int mode2;

	private static int timeLimit;

	private static SpriteFrame[] frameSet;

	private static Game instance;

	private static int[] selection;

	private static int lastCommand;

	private static char[] charBuffer;

	private static int charCount;

	private static boolean active;

	private static char[][] menuItems;

	private static int footerGap;

	private static boolean dirty = true;

	private static SpriteFrame cursorSprite2;

	private static SpriteFrame cursorIcon;

	private static int keyLeft;

	private static boolean framed = false;

	static int[] intTable;

	static short[] shortTable;

	static byte[] byteTable;

	static int[][][] intGrid;

	private static SpriteFrame titleSprite;

	private static String introText;

	private static SpriteFrame loadingSprite;

	private static int offsetX;

	private static int offsetY;

	private static SpriteFrame currentSprite;

	private static Thread gameThread;

	private static String messageText;

	private static int statusIndex;

	private static int[] checks;

	private static SpriteFrame[] sprites;

	private static int[] sceneIds;

	private static Object[] sceneArgs;

	private static int[] stateIds;

	private static Object[] stateArgs;

	private static int stateCursor;

	private static int langIndex;

	/**
	 * Kept sorted by the low 15 bits so binarySearchId can find entries; cacheValues is moved in
	 * step with it.
	 */
	private static int[] cacheKeys;

	private static Object[] cacheValues;

	/**
	 * Number of live entries; after each put it stays below the array length because shrinkCache
	 * doubles the arrays when they are full.
	 */
	private static int cacheSize;

	private static int[] slotCounts;

	private static int[] slotFlags;

	private static int[] slotWeights;

	/**
	 * Reused two-element array {done, totalWeight} handed to dispatch on each progress change.
	 */
	private static int[] progress;

	/**
	 * Recursion depth of flattenIds; only the outermost call reports progress.
	 */
	private static int nesting;

	private static ScreenView view;

	private static boolean soundOn;

	/**
	 * Maps Integer sound ids to loaded Sound objects, so re-entering phase 6 loads each sound
	 * once.
	 */
	private static Hashtable soundTable;

	private static int stateArg;

	private static int screenHeight;

	private static int screenWidth;

	private static Game canvas;

	private static boolean fullVersion;

	private static boolean demoMode;

	private static int inputTick;

	private static SpriteFrame backLabelFrame;

	private static SpriteFrame okLabelFrame;

	private static String backText;

	private static String okText;

	private static char[] leftKeyImageAlt;

	private static char[] rightKeyImageA;

	private static char[] rightKeyImageB;

	private static char[] rightKeyImageC;

	private static char[] leftKeyImageB;

	private static int[] loadedAssetIds;

	private static boolean needsRedraw;

	/**
	 * Handles events for the splash flow. Paint draws according to stateArg. Update moves through
	 * the phases 2000000001, 1, then 3 or 6, 7, 9 and finally -2000000000. Other codes load or
	 * free the loading sprite. Returns true only for -2000000004.
	 */
	private static boolean handleTick(int event, int delta, Object data)
	{
		boolean res = false;

		switch(event)
		{
			case -2000000004:
			{
				res = true;
				break;
			}
			case -2000000010:
			{
				Graphics g = (Graphics) data;

				switch(stateArg)
				{
					case 0:
					{
						needsRedraw = true;
						break;
					}
					case 3:
					{
						needsRedraw = true;
						break;
					}
					case 4:
					case 5:
					case 6:
					{
						needsRedraw = true;

						if(demoMode)
						{
							paint(g, true);
							needsRedraw = false;
						}

						if(currentSprite != null)
							currentSprite.draw(g, offsetX, offsetY);
						break;
					}
					case 7:
					{
						needsRedraw = true;

						loadingSprite.draw(g, offsetX, offsetY, 0);
						break;
					}
				}

				break;
			}
			// The press flag and lastCommand are read once, so every branch sees the same input.
			case -2000000009:
			{

				boolean pressed = inputTick != 0;
				int action = lastCommand;

				switch(stateArg)
				{
					case 1:
					{
						// Queues three ids and loads them together before the strings and sprites
						// below are read.
						pushPending(621478144);
						pushPending(621478410);
						pushPending(0);
						flushPending();

						backText = getString(570360159);

						okText = getString(570360161);

						leftKeyImageB = getString(570360160).toCharArray();
						leftKeyImageAlt = getString(570360127).toCharArray();

						rightKeyImageA = getString(570360162).toCharArray();
						rightKeyImageC = getString(570360126).toCharArray();
						rightKeyImageB = getString(570360163).toCharArray();

						getString(570360164).equals("1");

						loadedAssetIds = loadIntArray(0);

						introText = getString(570360157);
						messageText = getString(570360158);

						if(backLabelFrame == null) backLabelFrame = loadSprite(571015721);

						if(okLabelFrame == null) okLabelFrame = loadSprite(571015722);

						// The footer height follows the taller of the two soft-key label sprites,
						// so layoutFooter must run after both are loaded.
						keyLeft = Math.max(backLabelFrame.height, okLabelFrame.height);

						layoutFooter();

						cursorSprite2 = newSprite(loadResource(571015728));

						// Shared text style; its lineHeight spaces the status line in phase 7, and
						// state 1 of handleEvent draws text with it.
						canvas = new Game(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x963232, 0);

						freeSlots();

						if(!demoMode)
							enterPhase(3);
						else enterPhase(6);

						break;
					}
					case 6:
					{
						// Leaves the splash on a press or when timer 1 expires; enterPhase(6)
						// started that timer with 2000.
						if(pressed || tickTimer(1, delta))
							enterPhase(7);
						break;
					}
					case 2:
					{
						if(demoMode)
						{
							boolean soundFlag = false;
							soundOn = false;

							enterPhase(6);
						}
						else enterPhase(3);

						break;
					}
					case 3:
					{
						int result;

						// Phase 3 waits until the dialog result in mode2 turns negative; -1 turns
						// sound on and any other negative value turns it off.
						if((result = mode2) < 0)
						{
							soundOn = result == -1;

							enterPhase(6);
						}

						break;
					}
					case 7:
					{
						// Waits for the thread started in enterPhase(7) to end, then loads one
						// sprite per id in checks.
						if(gameThread != null && !gameThread.isAlive())
						{
							pushPending(621478409);
							flushPending();

							sprites = new SpriteFrame[(checks = loadIntArray(621478409)).length];

							for(int k = 0; k < checks.length; ++k)
							{
								sprites[k] = loadSprite(checks[k]);

								// The title image is kept separately; reaching it in phase 9 sets
								// framed.
								if(checks[k] == 571015696)
									titleSprite = sprites[k];
							}

							stopMusic();

							enterPhase(9);
						}
						break;
					}
					case 9:
					{
						// Each confirm command moves to the next image, and the last one ends the
						// flow. With 3 images, statusIndex goes 0, 1, 2 and re-enters phase 9 each
						// time; the next confirm makes it 3 and exits.
						if(action == -2000000000)
						{
							if(++statusIndex < checks.length)
							{
								enterPhase(9);

								if(checks[statusIndex] == 571015696)
									framed = true;
							}
							else enterPhase(-2000000000);
						}
						break;
					}
					case 2000000001:
					{
						if(fullVersion)
						{
						}

						enterPhase(1);

						break;
					}
				}
				break;
			}
			case -2000000008:
			{
				// Teardown releases every id in checks from the cache, so checks and sprites must
				// still hold the lists built in phase 7.
				loadingSprite = null;

				for(int i = 0; i < sprites.length; ++i)
					releaseKey(checks[i]);
				sprites = null;

				currentSprite = null;
				break;
			}
			case -2000000007:
			{
				statusIndex = 0;

				enterPhase(2000000001);
				break;
			}
			case -2000000006:
			{
				loadingSprite = loadSprite(33554961);

				break;
			}
		}

		return res;
	}

	/**
	 * Prepares the screen of a phase, then stores it in stateArg and clears inputTick so a press
	 * from the old phase does not carry over. Phase 6 needs loadingSprite, which the -2000000006
	 * event loads.
	 */
	private static void enterPhase(int phase)
	{
		dirty = true;

		int softKeys = 0;

		switch(phase)
		{
			case 3:
			{
				// Shows the intro dialog; its result arrives in mode2, which the phase 3 update
				// polls.
				showDialogOfType(2, introText, null);

				framed = true;

				softKeys = 1;

				break;
			}
			case 6:
			{
				framed = false;

				// Centers the loading sprite; phase 7 reuses offsetY to place the status line
				// below it.
				offsetX = (screenWidth - loadingSprite.getWidth()) / 2;

				offsetY = (screenHeight - loadingSprite.height) / 2;

				active = false;

				// preload every sound of the splash list once
				for(int value : loadIntArray(621478422))
				{
					if(value != 0)
					{
						if(soundTable == null) soundTable = new Hashtable();

						Object key = new Integer(value);

						if(soundTable.get(key) == null)
						{
							Sound sound = loadSound(value);
							soundTable.put(key, sound);
							// Once the Sound is built, its raw bytes are dropped from the cache;
							// the Hashtable entry keeps the sound.
							releaseKey(value);
						}
					}
				}

				playMusic(251658770);

				startTimer(1, 2000);

				currentSprite = loadingSprite;

				break;
			}
			case 7:
			{
				String text = messageText;

				Game textStyle = new Game(Font.getDefaultFont(), 0xFFFFFF, 0);

				resetLayout(2);
				instance = textStyle;

				selection = new int[] { 0, 1 };

				setTexts(text, null);

				resetMenu();

				// Places the status text one canvas line plus 10 below the loading sprite.
				setBounds(screenWidth / 2, offsetY + loadingSprite.getHeight() + canvas.lineHeight + 10, loadingSprite.getWidth(), 10, 16);
				// The phase 7 update polls this thread; when it ends, the image sequence starts.
				gameThread = startThread(0, null);

				break;
			}
			case 9:
			{
				needsRedraw = true;

				showTimedImage(sprites[statusIndex], 3000);

				setBounds(screenWidth / 2, screenHeight / 2, 0, 0, 240);
				break;
			}
		}

		// The 2000000001 phase starts the sequence and leaves the soft keys (setTimer) as they are.
		if(phase != 2000000001)
			setTimer(softKeys);

		stateArg = phase;

		inputTick = 0;
	}

	/**
	 * Assigns the references only; callers decide whether stateArgs is sceneArgs itself or a copy.
	 */
	private static void setStateArgs(int[] id, Object[] args)
	{
		stateIds = id;
		stateArgs = args;
	}

	/**
	 * Handles events for the screen list. stateIds lists states in order and ends with -1;
	 * stateArgs holds each state's content; stateCursor walks the list. Returns true only for
	 * -2000000004.
	 */
	private static boolean handleEvent(int eventType, int delta, Object data)
	{
		boolean handled = false;

		switch(eventType)
		{
			case -2000000010:
			{
				Graphics g = (Graphics) data;

				paint(g, true);
				break;
			}
			case -2000000009:
			{
				switch(stateArg)
				{
					case 0:
					case 1:
					{
						// States 0 and 1 advance only while key 4194304 or key 16 is held.
						if(!keyHeld(4194304) && !keyHeld(16))
							break;

						enterState(stateIds[stateCursor++]);
						break;
					}
					case 2:
					{
						// In the dialog state, -2 ends the list with -1 and -1 leaves with
						// -2000000000.
						switch(mode2)
						{
							case -2:
							{
								enterState(-1);
								break;
							}
							case -1:
							{
								enterState(-2000000000);
								break;
							}
						}
						break;
					}
					case 2000000001:
					{
						enterState(stateIds[stateCursor++]);
						break;
					}
				}

				// Key 2097152 ends the sequence from any state.
				if(keyHeld(2097152))
					enterState(-1);

				break;
			}
			case -2000000008:
			{
				// The copy makes the in-place replacement done by the -2000000006 event write into
				// stateArgs, not sceneArgs.
				Object[] args = new Object[sceneArgs.length];

				for(int i = 0; i < args.length; ++i)
				{
					args[i] = sceneArgs[i];
				}

				setStateArgs(sceneIds, args);

				break;
			}
			case -2000000007:
			{
				stateCursor = 0;

				enterState(2000000001);
				break;
			}
			case -2000000006:
			{
				// Replaces each Integer id with the object it names, chosen by kind: a string, a
				// sprite for the two sprite kinds, raw bytes otherwise. Entries that are already
				// objects stay as they are.
				for(int j = 0; j < stateArgs.length; ++j)
				{
					if(!(stateArgs[j] instanceof Integer)) continue;

					int id = ((Integer) stateArgs[j]).intValue();

					Object value;

					switch(id & RC_MASK)
					{
						case 16777216:
							value = getString(id);
							break;
						case 33554432:
						case 100663296:
							value = loadSprite(id);
							break;
						default:
							value = loadResource(id);
							break;
					}

					stateArgs[j] = value;
				}
				break;
			}
			case -2000000005:
			{
				// Queues every id not yet replaced, plus one fixed id, for a batch load.
				for(int j = 0; j < stateArgs.length; ++j)
				{
					if(!(stateArgs[j] instanceof Integer)) continue;

					pushPending(((Integer) stateArgs[j]).intValue());
				}

				pushPending(621478413);

				break;
			}
			case -2000000004:
			{
				setStateArgs(sceneIds, sceneArgs);

				handled = true;

				break;
			}
		}

		return handled;
	}

	/**
	 * State N reads stateArgs[N] as its content, so the -2000000006 event must already have
	 * replaced those ids with objects.
	 */
	private static void enterState(int state)
	{
		dirty = true;

		int softKeys = 2;

		// The soft-key value depends on whether another state follows in stateIds; -1 marks the end.
		if(stateIds[stateCursor] != -1) softKeys = 3;

		switch(state)
		{
			case 0:
			{
				showTimedImage((SpriteFrame) stateArgs[0], -1);
				break;
			}
			case 1:
			{
				showTextDialog((String) stateArgs[1], canvas, null, null);

				setBounds(screenWidth / 2, screenHeight / 2, 0, 0, 432);
				break;
			}
			case 2:
			{
				showDialogOfType(2, (String) stateArgs[2], null);
				break;
			}
		}

		if(state != 2000000001) setTimer(softKeys);

		stateArg = state;
	}

	private static void setSlotTotal(int slot, int total)
	{
		slotCounts[slot] = total;
		slotFlags[slot] = 0;
	}

	/**
	 * Recomputes total progress as the sum, over slots, of done divided by total times the slot
	 * weight, with integer division per slot. Counts {10,0,4}, flags {5,0,1} and weights
	 * {50,20,30} give 25 + 0 + 7 = 32 of 100. A slot with count 0 adds nothing to done, but its
	 * weight still counts.
	 */
	private static void addSlotProgress(int slot, int delta)
	{
		slotFlags[slot] += delta;

		int done = 0;
		int totalWeight = 0;

		for(int k = 0; k < MAX_ITEMS; ++k)
		{
			if(slotCounts[k] > 0)
				done += slotFlags[k] * slotWeights[k] / slotCounts[k];
			totalWeight += slotWeights[k];
		}

		progress[0] = done;
		progress[1] = totalWeight;

		dispatch(-2000000003, -1, progress);
	}

	private static void completeSlot(int slot)
	{
		// Adds whatever remains so the slot reads as full; count 10 with flags 6 adds 4.
		addSlotProgress(slot, slotCounts[slot] - slotFlags[slot]);
	}

	private static void initCache()
	{
		cacheKeys = new int[CACHE_SIZE];
		cacheValues = new Object[CACHE_SIZE];
		cacheSize = 0;
	}

	/**
	 * Removes key from the cache. For a list key, each entry of the cached int[] is then released
	 * in turn, recursively. Keys not in the cache are ignored.
	 */
	private static void releaseKey(int key)
	{
		if((key & RC_MASK) == 83886080)
		{
			// Loads the list first so it is in the cache and its entries can be released below.
			loadIntArray(key);
		}

		int index;

		if((index = binarySearchId(cacheKeys, key, 32767, cacheSize)) >= 0)
		{
			Object old = cacheValues[index];
			cacheValues[index] = null;

			// moves the freed slot to the end before the size shrinks
			cacheKeys[index] = Integer.MAX_VALUE;
			sortCache(cacheKeys, cacheValues, 32767, index, cacheSize);

			--cacheSize;

			shrinkCache();

			switch(key & RC_MASK)
			{
				case 83886080:
				{
					int[] ids = (int[]) old;

					for(int i = 0; i < ids.length; ++i)
					{
						releaseKey(ids[i]);
					}

					break;
				}
			}
		}
	}

	/**
	 * Returns null when the key is absent; the search compares only the low 15 bits.
	 */
	private static Object cacheGet(int key)
	{
		int index;

		if((index = binarySearchId(cacheKeys, key, 32767, cacheSize)) < 0)
			return null;

		return cacheValues[index];
	}

	/**
	 * A new key is appended at cacheSize and moved into sorted place by one insertion step. An
	 * existing key has its value replaced in place.
	 */
	private static void cachePut(int key, Object value)
	{
		int index;

		if((index = binarySearchId(cacheKeys, key, 32767, cacheSize)) < 0)
		{
			cacheValues[cacheSize] = value;

			cacheKeys[cacheSize] = (short) (key & 0x7FFF);
			sortCache(cacheKeys, cacheValues, 32767, cacheSize, ++cacheSize);

			shrinkCache();
		}
		else cacheValues[index] = value;
	}

	/**
	 * Resizes both arrays together: doubles them when cacheSize reaches capacity and halves them
	 * when it drops below half, never below CACHE_SIZE. Capacity 8 with 8 entries grows to 16, and
	 * capacity 16 with 7 entries halves to 8. Capacity 8 with 3 entries stays at 8, because 4 is
	 * below the floor.
	 */
	private static void shrinkCache()
	{
		int oldSize;
		int newSize = oldSize = cacheValues.length;

		if(cacheSize >= oldSize)
			newSize = (oldSize << 1);
		else if(cacheSize < (oldSize >> 1))
			newSize = (oldSize >> 1);

		if(newSize == oldSize || newSize < CACHE_SIZE) return;

		int[] newKeys = new int[newSize];
		System.arraycopy(cacheKeys, 0, newKeys, 0, cacheSize);
		cacheKeys = newKeys;

		Object[] newValues = new Object[newSize];
		System.arraycopy(cacheValues, 0, newValues, 0, cacheSize);
		cacheValues = newValues;
	}

	/**
	 * Insertion sort of keys and values together over [start, end), comparing key & mask. The
	 * range before start must already be sorted. Equal keys keep their order.
	 */
	private static void sortCache(int[] keys, Object[] values, int mask, int start, int end)
	{
		int i = start; // index of the first element to insert

		for(; i < end; ++i)
		{
			int key = keys[i];
			Object value = values[i];
			int maskedKey = (key & mask);

			int j = i; // variable used to store
			// the location of the element to be
			// inserted
			for(; j > 0 && (keys[j - 1] & mask) > maskedKey; --j)
			{
				keys[j] = keys[j - 1];
				values[j] = values[j - 1];
			}
			keys[j] = key; // insert the current element
			values[j] = value;
		}
	}

	private static byte[] loadResource(int uid)
	{
		new StringBuffer().append("getResource: ").append(String.valueOf(uid)).toString();

		return readResource(uid, true);
	}

	/**
	 * Tries the cache, then a pack (only for ids with bit 0x20000000), then a standalone file read
	 * in 512-byte chunks. Ids 0 and 32767 give null. Bytes read from a file are not cached here,
	 * and an IOException becomes a RuntimeException.
	 */
	private static byte[] readResource(int uid, boolean useCache)
	{
		if(uid == 32767 || uid == 0) return null;

		byte[] data = null;
		Object cached = useCache ? cacheGet(uid) : null;

		if(cached != null)
			data = (byte[]) cached;
		else
			if((data = loadFromPack(uid)) == null)
			{

				waitUnpaused();

				byte[] chunk = new byte[512];

				InputStream stream = openStream(uid);

				ByteArrayOutputStream bos = new ByteArrayOutputStream(256);

				int count = 0;

				try
				{
					while((count = stream.read(chunk)) > 0) bos.write(chunk, 0, count);

					stream.close();
					bos.close();

					data = bos.toByteArray();
				}
				catch(IOException e)
				{
					throw new RuntimeException();
				}
			}

		return data;
	}

	/**
	 * Uses the same lookup order as readResource but returns a stream. Cached or packed bytes are
	 * wrapped in a ByteArrayInputStream; otherwise the file stream is opened directly.
	 */
	private static InputStream openResource(int uid)
	{
		new StringBuffer().append("streamResource: ").append(String.valueOf(uid)).toString();

		if(uid == 32767 || uid == 0) return null;

		byte[] data = null;

		Object cached = null;

		if((cached = cacheGet(uid)) != null)
			data = (byte[]) cached;
		else data = loadFromPack(uid);

		InputStream stream;

		if(data == null)
			stream = openStream(uid);
		else stream = new ByteArrayInputStream(data);

		return stream;
	}

	private static InputStream openStream(int uid)
	{
		waitUnpaused();

		// The file name is the low 15 bits in lower-case hex at the jar root; id 0x2100020F opens
		// "/20f".
		return "/"
				.getClass()
				.getResourceAsStream("/" + Integer.toHexString(uid & 0x7FFF));
	}

	private static byte[] loadFromPack(int uid)
	{
		byte[] data = null;

		// Only ids with bit 0x20000000 live in packs; loadBlock caches the entry, which is then
		// read back. Other ids give null.
		if((uid & 0x20000000) != 0)
		{
			loadBlock(new int[] { uid }, 0);

			data = (byte[]) cacheGet(uid);
		}

		return data;
	}

	private static int[] loadIntArray(int key)
	{
		// Reads an unsigned 16-bit count and then that many entries. The raw list is cached, and
		// the list expanded by flattenIds is returned.
		if(key == 32767 || key == 0) return null;

		Object cachedIds = cacheGet(key);

		if(cachedIds != null) return flattenIds((int[]) cachedIds, 0, ((int[]) cachedIds).length);

		int size;

		int[] data;

		try
		{
			DataInputStream dis = new DataInputStream(openResource(key));

			size = dis.readUnsignedShort();

			data = readIntArray(dis, size);

			dis.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException();
		}

		cachePut(key, data);

		// The raw list goes into the cache while the flattened copy is returned, so a later cache
		// hit flattens the cached list again.
		return flattenIds(data, 0, size);
	}

	// expands nested id lists and drops empty ids
	private static int[] flattenIds(int[] source, int offset, int length)
	{
		// Nested lists are loaded recursively and placed before the top-level entries. For {A, L,
		// B}, where list L expands to {C, D}, the vector holds [{C, D}], tmp is {A, 0, B}, total
		// is 4 and the result is {C, D, A, B}. The loop runs from offset up to length, so length
		// acts as an end index.
		int i;

		int[] tmp;

		int added = 0;

		int total = length;

		++nesting;

		tmp = new int[length];

		Vector vector = new Vector(length);

		for(; offset < length; ++offset)
		{
			int id = source[offset];

			switch(id & RC_MASK)
			{
				case 83886080:
				{
					int[] nested = loadIntArray(id);
					vector.addElement(nested);
					// Each nested list replaces one entry, so total grows by the list's length
					// minus one.
					total += nested.length - 1;
				}
				// The list case falls through here, so nested lists and ids of kind 100663296 both
				// leave a 0 in tmp, which the copy below skips.
				case 100663296:
				{
					id = 0;
					break;
				}
			}

			tmp[added] = id;

			// Only the outermost call moves progress slot 0, by one per top-level entry.
			if(nesting == 1)
			{
				addSlotProgress(0, 1);
			}

			++added;
		}

		vector.addElement(tmp);

		tmp = new int[total];

		// Copies only nonzero ids. Dropped ids and zeros are not subtracted from total, so those
		// positions stay 0 at the end.
		for(i = 0, added = 0; i < vector.size(); ++i)
		{
			int[] part = (int[]) vector.elementAt(i);

			for(int j = 0; j < part.length; ++j)
				if(part[j] != 0)
					tmp[added++] = part[j];
		}

		nesting--;

		return tmp;
	}

	/**
	 * Loads from one pack every wanted id it finds, starting at ids[offset], and returns the index
	 * just past the last id loaded. Bits 16 to 23 of ids[offset] name the pack; 255 means
	 * langIndex. ids must follow the pack's table order, because the table is walked once and each
	 * entry is compared only with the next wanted id.
	 */
	private static int loadBlock(int[] ids, int offset)
	{
		int startIndex = offset;
		int endIndex = ids.length;

		int packIndex;

		if((packIndex = (ids[offset] >> 16) & 0xFF) == 255)
			packIndex = langIndex;

		DataInputStream dis = new DataInputStream(openStream(packIndex));

		int resPos = offset;

		try
		{
			int header = dis.readUnsignedShort();

			// Header bit 0x8000 marks consecutive slot numbers: only a base is stored and entry i
			// gets base + i. Otherwise each slot number is read.
			boolean consecutiveSlots = ((header & 0x8000) != 0);

			int count = dis.readUnsignedShort();

			int[] slots = new int[count];
			int[] offsets = new int[count + 1];

			int base = 0;

			if(consecutiveSlots)
				base = dis.readUnsignedShort();

			for(int i = 0; i < count; ++i)
			{
				if(consecutiveSlots)
					slots[i] = base + i;
				else slots[i] = dis.readUnsignedShort();

				offsets[i] = dis.readInt();
			}

			// One extra offset closes the last entry, so each entry's size is the difference of
			// neighbouring offsets; {0, 10, 25, 30} give sizes 10, 15 and 5.
			offsets[count] = dis.readInt();

			// Data starts right after the table. Entries that do not match are not read; their
			// sizes add up in skip, which is jumped over just before the next match.
			int skip = 0;

			for(int entry = 0; entry < count && resPos < endIndex; ++entry)
			{
				waitUnpaused();

				int entrySize = offsets[entry + 1] - offsets[entry];

				if(slots[entry] == (ids[resPos] & 0x7FFF))
				{
					if(skip > 0)
					{
						dis.skipBytes(skip);
						skip = 0;
					}

					Object resource;

					// readUTF uses its own length prefix; other kinds take exactly entrySize
					// bytes.
					if((ids[resPos] & RC_MASK) == 16777216) resource = dis.readUTF();
					else
					{
						byte[] bytes = new byte[entrySize];
						dis.readFully(bytes);

						resource = bytes;
					}

					cachePut(ids[resPos], resource);

					resPos++;

					// Only requests for more than one id move progress slot 2, so single loads
					// from loadFromPack leave it unchanged.
					if(endIndex > 1)
						addSlotProgress(2, 1);
				}
				else skip += entrySize;
			}

			dis.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException();
		}

		// Finding none of the wanted ids is an error.
		if(resPos == startIndex) throw new RuntimeException();

		return resPos;
	}

}
