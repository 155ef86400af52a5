import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameScreen
{
	private Font font;
	private Sprite headerSprite;
	private int[] glyphChars;
	private int[] cellSizes;
	private short[] charWidths;
	private short[] charOffsets;
	private byte[]  byteTableB;

	public static String caption;
	public static String capFirst;
	public static String messageText;
	private static Vector queuedItems = new Vector( 3 );
	public static int lastKey = -3;
	public static int cursor = -1;
	private static int[] choiceValues;
	private static int[] pairBuffer = new int[2];
	public static int[] intValues;
	public static short[] shapeData;
	public static short[] shortValues;
	public static byte[] byteValues;
	public static Sprite[] items;
	public static short[][] animationDurations;
	public static short[][] animationFrames;
	public static boolean[] visibleFlags;
	public static short[][][] animTable;
	public static int[][][] intCube;
	public static boolean[][] boolGrid;
	public static String aboutTitle;
	public static String appUrl;
	public static String labelText;
	private static Stack commandStack;
	private static Integer[] boxedInts;
	public static String labelOptionsTwo;
	public static String deviceName;
	public static String bodyText;
	public static String cancelText;
	public static String footerText;
	public static final Object[] defaultObjects = { null, null,
new Integer( 570360369 ) };
	private static int[] activeInts = GameScreen.defaultInts;
	private static int activeIndex;
	private static int defaultLayer;
	private static int[] sortKeys = new int[8];
	private static Object[] sortValues = new Object[8];
	private static int size = 0;
	private static int[] limits = new int[3];
	private static int[] progress = new int[3];
	private static int[] weights = new int[]{ 20,10,70 };
	private static int[] totals = new int[2];
	private static int[] pendingIds;
	private static int[] loadedIds;
	private static int pendingCount = 0;
	private static boolean loading = false;
	public static boolean localisationTest;
	private static int expandDepth = 0;
	private static boolean[] timerOn = new boolean[5];
	private static int[] timers = new int[5], reloadValues = new int[5];
	public static int highWater;
	public static int[] costs;
	public static boolean[] buttonState;
	public static int[] bestTimes;
	public static Random random = new Random( System.currentTimeMillis() );
	public static byte animPending;
	public static GameEvent currentEvent;
	public static int moveWarning;
	public static Entity[] entities;
	public static String debugInfo;
	public static int currentScreen;
	public static int screenHeight;
	public static int screenWidth;

/**
 * Moves to another screen depending on the current screen, the last key and pending flags.
 */
	private static void advancePhase()
	{
		switch ( currentScreen )
		{
		case 0:
		case 1:
			if ( takeFlag( 4194304 ) || takeFlag( 16 ) )
				enterScreen( activeInts[ activeIndex++ ] );
			break;
		case 2:
			switch ( lastKey ) 
			{
				case -2:
					enterScreen( -1 );
					break;
				case -1:
					enterScreen( -2000000000 );
					break;
			}
			break;
		case 2000000001:
			enterScreen( activeInts[ activeIndex++ ] );
			break;
		}
		// Checked for every screen after the switch, so it can replace the transition made above.
		if ( takeFlag( 2097152 ) )
			enterScreen( -1 );
	}
	
	private static void paintHolding( Graphics g )
	{
		paintFrame( g, true );
	}

/**
 * Sets the default layer.
 * @param layer The layer assigned to <code>defaultLayer</code>.
 */
	private static void setDefaultLayer( int layer )
	{
		defaultLayer = layer;
	}

/**
 * Resets the three progress counters to zero.
 */
	private static void resetCounters()
	{
		for( int i = 0; i < 3; ++i )
			limits[i] = progress[i] = 0;
		// Sends a zero-progress event right after the reset.
		addProgress( 0, 0 );
	}

/**
 * Sets the limit for one progress counter and clears its progress.
 * @param i The progress slot to configure.
 * @param limit The total amount for that slot.
 */
	private static void setLimit( int i, int limit )
	{
		limits[i] = limit;
		progress[i] = 0;
	}

/**
 * Adds progress to one slot and dispatches an updated progress event.
 * @param i The progress slot.
 * @param p The amount added.
 */
	private static void addProgress( int i, int p )
	{
		progress[i] += p;
		int p3 = 0;
		int t = 0;
		for( int j = 0; j < 3; ++j )
		{
			if( limits[j] > 0 )
				p3 += progress[j] * weights[j] / limits[j];
			t += weights[j];
		}
		totals[0] = p3;
		totals[1] = t;
		// totals is one shared array reused by every event.
		dispatchEvent3( -2000000003, -1, totals );
	}

/**
 * Completes one progress slot by adding the remaining amount.
 * @param i The progress slot to complete.
 */
	private static void completeProgress( int i )
	{
		addProgress( i, limits[i] - progress[i] );
	}

/**
 * Clears all cached resource entries.
 */
	private static void clearCache()
	{
		// Returns to the initial capacity of 8.
		sortKeys = new int[8];
		sortValues = new Object[8];
		size = 0;
	}

/**
 * Releases a cached entry unless bit 30 of its id is set.
 * @param id The resource id to release.
 */
	private static void releaseHandle( int id )
	{
		// Ids with bit 30 set stay in the cache, and unloadPending never releases them.
		if( ( id & 0x40000000 ) != 0 )
			return;
		releaseEntry( id );
	}

/**
 * Releases a cached resource entry and any children stored beneath it.
 * @param id The resource id to release.
 */
	private static void releaseEntry( int id )
	{
		// An id-list entry is loaded first so that its children are known and can be released with
		// it.
		if( typeMask( id ) == 83886080 )
			loadIntArray( id );
		int i = binarySearchMasked( sortKeys, id, 0x7FFF, size );
		if( i >= 0 )
		{
			Object og = sortValues[i];
			sortValues[i] = null;
			// Integer.MAX_VALUE masked with 0x7FFF gives 0x7FFF, which is above every cached
			// index. The insertion sort below therefore carries this slot to the end, where size--
			// drops it.
			sortKeys[i] = Integer.MAX_VALUE;
			sortByMask( sortKeys, sortValues, 0x7FFF, i, size );
			size--;
			resizeCache();
			switch( typeMask( id ) )
			{
			case 83886080:
				int[] g = ( int[] )og;
				for( int h = 0; h < g.length; ++h )
					releaseEntry( g[h] );
				break;
			}
		}
	}

/**
 * Returns the cached value for a resource id.
 * @param id The resource id.
 * @return The cached value, or {@code null} when it is not loaded.
 */
	private static Object getCached( int id )
	{
		int i = binarySearchMasked( sortKeys, id, 0x7FFF, size );
		if( i < 0 )
			return null;

		return sortValues[i];
	}

/**
 * Stores a resource object in the cache.
 * @param id The resource id.
 * @param value The object to cache.
 */
	private static void putCached( int id, Object value )
	{
		int i = binarySearchMasked( sortKeys, id, 0x7FFF, size );
		if( i < 0 )
		{
			sortValues[size] = value;
			// Keys hold only the low 15 bits, so ids that differ only in their type or layer bits
			// share one cache slot.
			sortKeys[size] = ( short )getIndex( id );
			// Only the new last element is sorted into place. This relies on entries 0 to size-1
			// already being in order.
			sortByMask( sortKeys, sortValues, 0x7FFF, size, ++size );
			// Growing as soon as size reaches the capacity keeps sortValues[size] in range for the
			// next insert.
			resizeCache();
		}
		else
			sortValues[i] = value;
	}

/**
 * Grows or shrinks the cache arrays to match the current size.
 */
	private static void resizeCache()
	{
		int old = sortValues.length;
		int half = old >> 1;
		// Capacity doubles when full and halves when fewer than half the slots are used, but never
		// drops below 8. For example, length 16 with size 7 becomes 8.
		int new_l = old;
		if( size >= old )
			new_l <<= 1;
		else if( size < half )
			new_l = half;
		if( new_l != old && new_l >= 8 )
		{
			int[] na = new int[new_l];
			System.arraycopy( sortKeys, 0, na, 0, size );
			sortKeys = na;
			Object[] o = new Object[new_l];
			System.arraycopy( sortValues, 0, o, 0, size );
			sortValues = o;
		}
	}

/**
 * Sorts parallel cache arrays by a masked key using insertion sort.
 * @param b Keys to sort.
 * @param o Values matching {@code b}.
 * @param mask Mask applied to each key.
 * @param lo First index included.
 * @param hi End index, exclusive.
 */
	private static void sortByMask( int[] b, Object[] o, int mask, int lo, int hi )
	{
		for( int i = lo; i < hi; ++i )
		{
			int v = b[i];
			Object vo = o[i];
			int sv = v & mask;
			int j = i;
			for( ; j > 0 && ( b[j - 1] & mask ) > sv; --j )
			{
				b[j] = b[j - 1];
				o[j] = o[j - 1];
			}

			b[j] = v;
			o[j] = vo;
		}
	}

/**
 * Sorts ids by a masked key and removes duplicate ids.
 * @param z Resource ids to sort.
 * @param mask Mask applied to ids before sorting.
 * @return A new array containing the unique sorted ids.
 */
	private static int[] uniqueSorted( int[] z, int mask )
	{
		// Callers must pass a non-empty array, and preloadAll checks this.
		quicksort( z, 0, z.length - 1, mask );
		int l = z.length;
		int i = 0;
		for( int j = 1; j < l; ++j )
		{
			// Duplicates are compared by full value, not by the masked key.
			if( z[j] != z[i] )
				z[++i] = z[j];
		}

		++i;
		int[] o = new int[i];
		System.arraycopy( z, 0, o, 0, i );
		return o;
	}

/**
 * Removes ids that are already present in the cache.
 * @param z Resource ids to filter.
 * @return The input array when all ids are needed, a new array for partial use, or {@code null} when all ids are cached.
 */
	private static int[] dropCached( int[] z )
	{
		int l = z.length, k = l;
		for( int i = 0; i < l; ++i )
		{
			if( getCached( z[i] ) != null )
			{
				// 0 marks a cached entry. It is also a null id, so it never appears as a real
				// request.
				z[i] = 0;
				k--;
			}
		}

		// When no id is cached, the input array is returned unchanged.
		if( k == l )
			return z;
		if( k == 0 )
			return null;
		int[] o = new int[k];
		int j = -1;
		for( int i = 0; i < l; ++i )
		{
			if( z[i] != 0 )
				o[++j] = z[i];
		}

		return o;
	}

/**
 * Loads raw resource bytes for an index.
 * @param index The resource index.
 * @return The resource bytes.
 */
	private static byte[] getResource( int index )
	{
		debugInfo = "getResource: " + index;
		return loadBytes( index, true );
	}

/**
 * Loads raw resource bytes, optionally checking the cache first.
 * @param index The resource index.
 * @param cached Whether the cache should be checked before reading the resource.
 * @return The resource bytes, or {@code null} for null ids.
 */
	private static byte[] loadBytes( int index, boolean cached )
	{
		// 0 and 32767 are the null ids and load nothing.
		if( index == 32767 || index == 0 )
			return null;
		byte[] data = ( cached ? ( byte[] )getCached( index ) : null );
		if( data == null )
		{
			// Ids with bit 29 set are read from a chunk file rather than a file of their own.
			if( ( data = loadPacked( index ) ) != null )
				return data;
			waitWhileLoading();
			byte[] buf = new byte[512];
			InputStream in = openRawStream( index );
			ByteArrayOutputStream o = new ByteArrayOutputStream( 256 );
			try
			{
				int l;
				// Reads 512-byte blocks until read returns 0 or -1.
				while( ( l = in.read( buf ) ) > 0 )
					o.write( buf, 0, l );

				in.close();
				o.close();
				data = o.toByteArray();
			}
			catch( IOException e )
			{
				throw new RuntimeException();
			}
		}

		return data;
	}

/**
 * Opens a stream for a raw or packed resource.
 * @param index The resource index.
 * @return An input stream for the resource, or {@code null} for null ids.
 */
	private static InputStream streamResource( int index )
	{
		debugInfo = "streamResource: " + index;
		if( index == 32767 || index == 0 )
			return null;
		byte[] data = ( byte[] )getCached( index );
		if( data == null )
		{
			data = loadPacked( index );
		}

		InputStream in = ( ( data == null ) ? openRawStream( index ) : new ByteArrayInputStream( data ) );
		return in;
	}

/**
 * Opens a raw resource stream from the application resources.
 * @param index The resource index.
 * @return A resource input stream.
 */
	private static InputStream openRawStream( int index )
	{
		waitWhileLoading();
		// The file name is the index in lower-case hex, taken from the archive root. Index 42
		// opens "/2a".
		String s = "/" + Integer.toHexString( getIndex( index ) );
		// "/".getClass() is String.class, and the leading slash makes the path absolute.
		return "/".getClass().getResourceAsStream( s );
	}

/**
 * Loads a packed resource block and returns the requested entry.
 * @param index The resource index.
 * @return The packed resource bytes, or {@code null} if unavailable.
 */
	private static byte[] loadPacked( int index )
	{
		byte[] data = null;
		if( ( index & 0x20000000 ) != 0 )
		{
			loadChunk( new int[]{ index }, 0 );
			data = ( byte[] )getCached( index );
		}

		return data;
	}

/**
 * Loads an integer array resource and expands contained resource ids.
 * @param index The resource index.
 * @return The loaded integer array, or {@code null} for null ids.
 */
	private static int[] loadIntArray( int index )
	{
		if( index == 32767 || index == 0 )
			return null;
		int[] d = ( int[] )getCached( index );
		if( d == null )
		{
			int l = -1;
			try
			{
				DataInputStream in = new DataInputStream( streamResource( index ) );
				// The layout is an unsigned 16-bit count followed by that many ints.
				l = in.readUnsignedShort();
				d = readIntArray( in, l );
				in.close();
			}
			catch( IOException e )
			{
				throw new RuntimeException();
			}

			// The cache holds the array as read, before expansion.
			putCached( index, d );
			d = expandIds( d, 0, l );
		}

		return d;
	}

/**
 * Expands resource id arrays stored inside another resource id array.
 * @param a Source resource ids.
 * @param from First source index to expand.
 * @param to End source index, exclusive.
 * @return The expanded resource id array.
 */
	private static int[] expandIds( int[] a, int from, int to )
	{
		int count = to - from;
		int n = 0;
		// Only the outermost call advances progress slot 0. Nested calls arrive through
		// loadIntArray.
		boolean isSub = expandDepth++ != 0;
		int[] ret = new int[count];
		Vector v = new Vector( count );
		for( int j = from; j < to; ++j, ++n )
		{
			int o = a[j];
			switch( typeMask( a[j] ) )
			{
			// This case falls through on purpose. The list id itself becomes 0 and its expanded
			// contents are appended instead, so count grows by s.length - 1.
			case 83886080:
				int[] s = loadIntArray( o );
				v.addElement( s );
				count += s.length - 1;
			// Ids of this type are dropped from the result without being loaded.
			case 100663296:
				o = 0;
				break;
			}

			ret[n] = o;
			if( !isSub )
				addProgress( 0, 1 );
		}

		// The result lists the contents of nested lists first, then the remaining direct ids, with
		// zeros removed.
		v.addElement( ret );
		int k = 0;
		ret = new int[count];
		for( int j = 0; j < v.size(); ++j )
		{
			int[] u = ( int[] )v.elementAt( j );
			for( n = 0; n < u.length; ++n )
				if( u[n] != 0 )
					ret[k++] = u[n];
		}

		--expandDepth;
		return ret;
	}

/**
 * Loads the entries of one packed resource chunk, starting at the given id.
 * @param ids Sorted resource ids to load.
 * @param j Index of the first id expected in this chunk.
 * @return The next unloaded id index.
 */
	private static int loadChunk( int[] ids, int j )
	{
		int last = ids.length;
		int st = j;
		// Bits 16-23 of the id name the chunk file, and 0xFF selects the default layer.
		int i1 = ( ids[j] & 0xFF0000 ) >> 16;
		if( i1 == 0xFF )
			i1 = defaultLayer;
		DataInputStream in = new DataInputStream( openRawStream( i1 ) );
		try
		{
			int header = in.readUnsignedShort();
			// with the high bit set the chunk holds consecutive indices starting at a stored base
			boolean sequential = ( ( header & 0x8000 ) != 0 );
			// After the header comes the count, then a base only when sequential. Each entry then
			// has an id (non-sequential only) and a start int. One closing int follows, so every
			// entry length is starts[i + 1] - starts[i].
			int count = in.readUnsignedShort();
			int[] entryIds = new int[count];
			int[] starts = new int[count + 1];
			int base = 0;
			if( sequential )
				base = in.readUnsignedShort();
			for( int i = 0; i < count; ++i )
			{
				if( sequential )
					entryIds[i] = base + i;
				else
					entryIds[i] = in.readUnsignedShort();
				starts[i] = in.readInt();
			}

			starts[count] = in.readInt();
			int skip = 0;
			for( int i = 0; i < count && j < last; ++i )
			{
				waitWhileLoading();
				int jLen = starts[i + 1] - starts[i];
				// Matching walks the chunk table in order, so ids for one chunk must be sorted by
				// index in the same order as the table. A wanted id passed over here is not looked
				// for again in this call.
				if( entryIds[i] == getIndex( ids[j] ) )
				{
					// Bytes of unwanted entries are skipped in one step, just before the next
					// wanted entry.
					if( skip > 0 )
					{
						in.skip( skip );
						skip = 0;
					}

					Object obj;
					if( typeMask( ids[j] ) == 16777216 )// is it a text?
					{
						// readUTF reads its own two-byte length prefix, so jLen is not used for
						// text.
						obj = in.readUTF();
					}
					else
					{
						byte[] b = new byte[jLen];
						in.readFully( b );
						obj = b;
					}

					putCached( ids[j++],  obj );
					// A single-id load coming from loadPacked does not report progress.
					if( last > 1 )
						addProgress( 2, 1 );
				}
				else
					skip += jLen;
			}

			in.close();
		}
		catch( IOException e )
		{
			throw new RuntimeException();
		}

		// Throwing when nothing matched keeps the preloadAll loop from retrying the same index
		// forever.
		if( j == st )
			throw new RuntimeException();
		// The returned index is the first id not found in this chunk, and preloadAll continues
		// from there.
		return j;
	}

/**
 * Loads all needed resources from a list of ids.
 * @param needed Resource ids requested by the caller.
 * @return The ids that were not cached yet, or {@code null} when all were cached.
 */
	private static int[] preloadAll( int[] needed )
	{
		if( needed.length > 0 )
		{
			// Slot 1 counts two steps: sorting, and filtering out cached ids.
			setLimit( 1, 2 );
			// Masking with 0xFF7FFF groups ids by chunk (bits 16-23) and then by index, which is
			// the order loadChunk needs. The array passed in is reordered in place.
			int[] last = uniqueSorted( needed, 0xFF7FFF );
			addProgress( 1, 1 );
			needed = dropCached( last );
			completeProgress( 1 );
			if( needed != null )
			{
				setLimit( 2, needed.length );
				for( int j = 0; j < needed.length; )
				{
					int o = needed[j];
					if( ( o & 0x20000000 ) != 0 )
						j = loadChunk( needed, j );
					else
					{
						// dropCached has already checked the cache, so loadBytes skips it.
						putCached( o, loadBytes( o, false ) );
						++j;
						addProgress( 2, 1 );
					}
				}

				completeProgress( 2 );
			}
		}

		return needed;
	}

/**
 * Returns text for an id, loading it on demand when needed.
 * @param index The resource id.
 * @return The text stored for the id, or {@code null} for null ids.
 */
	private static String getText( int index )
	{
		// In localisation test mode, packed ids in the default layer (0xFF) return the id number
		// instead of the text.
		if( localisationTest && ( index & 0x20000000 ) != 0 && ( index & 0xFF0000 ) == 0xFF0000 )
			return index + "";
		if( index == 32767 || index == 0 )
			return null;
		String s = ( String )getCached( index );
		if( s == null )
		{
			preloadAll( new int[]{ index } );
			s = ( String )getCached( index );
		}

		return s;
	}

	private static void queueLoad( int index )
	{
		if( index != 32767 && index != 0 )
		{
			if( pendingIds == null )
			{
				pendingIds = new int[Math.max( 8, pendingCount >> 1 )];
				pendingCount = 0;
			}

			pendingIds[pendingCount] = index;
			++pendingCount;
			int l = pendingIds.length;
			// Doubling once the array is full keeps pendingIds[pendingCount] in range for the next
			// call.
			if( pendingCount >= l )
			{
				int[] g = new int[l << 1];
				System.arraycopy( pendingIds, 0, g, 0, l );
				pendingIds = g;
			}
		}
	}

/**
 * Loads resources queued with {@code queueLoad}.
 */
	public static void preloadQueued()
	{
		// The reset runs before the null check, so a zero-progress event is sent even when nothing
		// was queued.
		resetCounters();
		if( pendingIds == null )
			return;
		setLimit( 0, pendingCount );
		int[] last = expandIds( pendingIds, 0, pendingCount );
		completeProgress( 0 );
		// pendingIds is kept and reused by later queueLoad calls.
		pendingCount = 0;
		loadedIds = preloadAll( last );
	}

/**
 * Releases resources loaded by the most recent preload operation.
 */
	private static void unloadPending()
	{
		if( loadedIds != null )
		{
			// Releases in reverse order of loading.
			for( int i = loadedIds.length - 1; i >= 0; i-- )
				releaseHandle( loadedIds[i] );

			loadedIds = null;
		}
	}

/**
 * Waits while the loading flag is set.
 */
	private static void waitWhileLoading()
	{
		while( loading )
		{
			try
			{
				// Polls every 500 ms. Interruption is ignored and the wait continues.
				Thread.sleep( 500 );
			}
			catch( InterruptedException e )
			{
			}
		}

	}

/**
 * Sets the loading flag observed by loading threads.
 * @param value New loading state.
 */
	private static void setLoading( boolean value )
	{
		loading = value;
	}

	private static int typeMask( int id )
	{
		// Bits 24-28 hold the type.
		return id & 0x1F000000;
	}

/**
 * Gets the resource index stored in an id.
 * @param id The resource id.
 * @return The index portion of the id.
 */
	private static int getIndex( int id )
	{
		// 15 bits give indices 0 to 32767, and 32767 is used as a null id.
		return id & 0x7FFF;
	}

/**
 * Loads the resource value that matches an id type.
 * @param index The resource id.
 * @return The loaded text, sprite or byte array.
 */
	private static Object getByType( int index )
	{
		switch( typeMask( index ) )
		{
			case 16777216:
				return getText( index );
			case 33554432:
			case 100663296:
				return loadSprite( index );
		}

		return getResource( index );
	}

/**
 * Copies payload bytes into a target array at offset 41.
 * @param a Target array receiving the payload.
 * @param b Payload bytes to copy.
 */
	private static void patchPayload( byte[] a, byte[] b )
	{
		// a must hold at least 41 + b.length bytes.
		System.arraycopy( b, 0, a, 41, b.length );
	}

/**
 * Fills the whole screen with one color.
 * @param g Graphics used for drawing.
 * @param col Color to fill.
 */
	private static void fillScreen( Graphics g, int col )
	{
		g.setColor( col );
		g.fillRect( 0, 0, screenWidth, screenHeight );
	}

/**
 * Resets clipping to cover the whole screen.
 * @param g Graphics to update.
 */
	private static void clipToScreen( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
	}

/**
 * Tests whether a timer slot is running.
 * @param i Timer slot.
 * @return {@code true} when the timer is active.
 */
	private static boolean isTimerActive( int i )
	{
		return timerOn[i];
	}

/**
 * Starts a one-shot timer.
 * @param i Timer slot.
 * @param ms Duration in milliseconds.
 */
	private static void startTimer( int i, int ms )
	{
		reloadValues[i] = 0;
		timers[i] = ms;
		timerOn[i] = true;
	}

/**
 * Starts a repeating timer.
 * @param i Timer slot.
 * @param ms Repeat interval in milliseconds.
 */
	private static void startReloadingTimer( int i, int ms )
	{
		startTimer( i, ms );
		reloadValues[i] = ms;
	}

/**
 * Advances one timer and reports whether it fired.
 * @param i Timer slot.
 * @param ms Elapsed time in milliseconds.
 * @return {@code true} when the timer fired during this update.
 */
	private static boolean tickTimer( int i, int ms )
	{
		boolean fired = false;
		if( timerOn[i] )
		{
			timers[i] -= ms;
			if( timers[i] <= 0 )
			{
				if( reloadValues[i] > 0 )
				{
					// A repeating timer adds only one interval per tick, so a long tick leaves it
					// overdue. With interval 100, 30 left and 250 elapsed, the timer reaches -120
					// and fires again on the next tick.
					timers[i] += reloadValues[i];
				}
				else
				{
					timerOn[i] = false;
				}
				fired = true;
			}
		}
		return fired;
	}

/**
 * Applies numbered and format placeholders to a message.
 * @param msg Message pattern.
 * @param args Values replacing {@code %0s}, {@code %1s}, and similar placeholders.
 * @return The formatted message.
 */
	private static String formatMessage( String msg, String[] args )
	{
		String s;
		for( int i = 0; i < args.length; ++i )
			msg = replaceAll( msg, "%" + i + "s", args[i] );
		s = "s";
		// Any "%s" left over becomes "s".
		msg = replaceAll( msg, "%" + s, "s" );
		return msg;
	}

/**
 * Replaces all occurrences of a string inside a string.
 * @param in Source string.
 * @param c Search string.
 * @param r Replacement string.
 * @return The source string with replacements applied.
 */
	private static String replaceAll( String in, String c, String r )
	{
		int j;
		String out;
		// The search restarts at the beginning each time. r must not contain c, and c must not be
		// empty, or the loop never ends.
		while( ( j = in.indexOf( c ) ) != -1 )
			in = in.substring( 0, j ) + r + in.substring( j + c.length() );
		out = in;
		return out;
	}

/**
 * Reads one packed integer from a string.
 * @param in String containing packed character pairs.
 * @param i Integer index inside the packed string.
 * @return The unpacked integer.
 */
	private static int readIntAt( String in, int i )
	{
		// Each int takes two chars, high half first. Chars 0x0001 and 0x0002 give 0x00010002 =
		// 65538.
		return ( in.charAt( i << 1 ) << 16 ) | in.charAt( ( i << 1 ) + 1 );
	}

/**
 * Converts a vector of strings into a string array.
 * @param items Items to copy.
 * @return A new string array containing the vector elements.
 */
	private static String[] toStringArray( Vector items )
	{
		String[] ret = new String[items.size()];
		items.copyInto( ret );
		return ret;
	}

/**
 * Returns whether a string equals {@code true}, ignoring case.
 * @param s String to inspect.
 * @return {@code true} when the string equals {@code true} ignoring case.
 */
	private static boolean parseBoolean( String s )
	{
		// null gives false.
		return ( s != null && s.toLowerCase().equals( "true" ) );
	}

/**
 * Allocates score and time arrays with their fixed sizes.
 */
	private static void allocateScores()
	{
		costs = new int[50];
		buttonState = new boolean[50];
		bestTimes = new int[15];
	}

/**
 * Reads saved score data from an input stream.
 * @param in Input stream in the save file format.
 */
	private static void readScores( DataInputStream in ) throws IOException
	{
		// Order and count must match writeScores: 4 + 50 × (4 + 1) + 15 × 4 = 314 bytes.
		highWater = in.readInt();
		for( int i = 0; i < 50; ++i )
		{
			costs[i] = in.readInt();
			buttonState[i] = in.readBoolean();
		}

		for( int i = 0; i < 15; ++i )
			bestTimes[i] = in.readInt();
	}

/**
 * Writes score data to an output stream.
 * @param out Output stream in the save file format.
 */
	private static void writeScores( DataOutputStream out ) throws IOException
	{
		out.writeInt( highWater );
		for( int i = 0; i < 50; ++i )
		{
			out.writeInt( costs[i] );
			out.writeBoolean( buttonState[i] );
		}

		for( int i = 0; i < 15; ++i )
			out.writeInt( bestTimes[i] );
	}

/**
 * Clears all score and time values to their initial state.
 */
	private static void resetScores()
	{
		highWater = 0;
		for( int i = 0; i < 50; ++i )
			costs[i] = 0;
		for( int i = 0; i < 50; ++i )
			buttonState[i] = false;
		for( int i = 0; i < 15; ++i )
			bestTimes[i] = 0;
	}

/**
 * Updates a score or best-time value and derived unlock state.
 * @param mode Score mode where {@code 1} stores the best time and other values store the highest score.
 * @param i Item index.
 * @param s New score or time.
 */
	private static void updateScore( int mode, int i, int s )
	{
		if( mode == 1 )
		{
			bestTimes[i] = Math.max( s, bestTimes[i] );
		}
		else
		{
			highWater = Math.max( i + 1, highWater );
			// Capped at 49, the last valid index of the 50 slots.
			highWater = Math.min( highWater, 49 );
			costs[i] = Math.max( s, costs[i] );
			// Recomputed on every update from the best score and moveWarning.
			buttonState[i] = costs[i] >= moveWarning;
		}

	}

/**
 * Computes summary values used by the score screens.
 * @return Array holding the sum of all scores followed by the highest time of each of the three categories.
 */
	private static int[] computeTotals()
	{
		int[] r = new int[4];
		for( int i = 0; i < 50; ++i )
			r[0] += costs[i];
		// Times are stored as 5 rows of 3 categories, so category i uses indices i, i + 3, ..., i
		// + 12.
		for( int i = 0; i < 3; ++i )
			for( int j = 0; j < 5; ++j )
				r[i + 1] = Math.max( bestTimes[i + j * 3], r[i + 1] );
		return r;
	}

/**
 * Gets the record store name for a save slot.
 * @param i Save slot index.
 * @return Record store name.
 */
	private static String recordStoreName( int i )
	{
		// The slot number follows an underscore, so slot 2 gives "diner2.1p_2".
		return "diner2.1p" + "_" + i;
	}

/**
 * Deletes a save slot record store.
 * @param i Save slot index.
 */
	private static void deleteRecordStore( int i )
	{
		try
		{
			RecordStore.deleteRecordStore( recordStoreName( i ) );
		}
		catch( Exception e )
		{
		}
	}

/**
 * Checks whether a save slot has saved records.
 * @param i Save slot index.
 * @return {@code true} when the slot record store contains records.
 */
	public static boolean hasRecordStore( int i )
	{
		RecordStore rs = null;
		int k = 0;
		try
		{
			rs = RecordStore.openRecordStore( recordStoreName( i ), false );
			k = rs.getNumRecords();
		}
		catch( Exception e )
		{
		}

		closeStore( rs );
		// A missing store counts as empty.
		return ( k != 0 );
	}

/**
 * Reads one record from a save slot.
 * @param i Save slot index.
 * @param j Record index to read.
 * @return Record bytes, or {@code null} when unavailable.
 */
	public static byte[] readRecord( int i, int j )
	{
		RecordStore rs = null;
		byte[] b = null;
		try
		{
			rs = RecordStore.openRecordStore( recordStoreName( i ), false );
			b = rs.getRecord( j );
		}
		catch( Exception e )
		{
		}

		closeStore( rs );
		return b;
	}

/**
 * Writes one record to a save slot.
 * @param i Save slot index.
 * @param j Record index to update.
 * @param b Record data to write.
 * @return {@code true} when the record was written or added.
 */
	public static boolean writeRecord( int i, int j, byte[] b )
	{
		boolean success = false;
		RecordStore rs = null;
		String s = recordStoreName( i );
		try
		{
			try
			{
				rs = RecordStore.openRecordStore( s, false );
			}
			catch( Exception e )
			{
				closeStore( (RecordStore)null );
				// The store is created only when opening an existing one fails.
				rs = RecordStore.openRecordStore( s, true );
			}

			rs.setRecord( j, b, 0, b.length );
			success = true;
		}
		catch( InvalidRecordIDException e )
		{
			try
			{
				// setRecord throws InvalidRecordIDException when record j does not exist. The data
				// is then appended and receives the store's next record id, which may differ from
				// j.
				rs.addRecord( b, 0, b.length );
				success = true;
			}
			catch( Exception e2 )
			{
			}
		}
		catch( Exception e )
		{
		}

		// closeStore ignores null, so this runs on every path.
		closeStore( rs );
		return success;
	}

/**
 * Closes a record store while ignoring errors.
 * @param rs Record store to close.
 */
	private static void closeStore( RecordStore rs )
	{
		if( rs != null )
		{
			try
			{
				rs.closeRecordStore();
			}
			catch( Exception e )
			{
			}
		}
	}

/**
 * Returns a non-negative random integer limited by a maximum.
 * @param max Exclusive maximum range.
 * @return A random value in the range zero to {@code max - 1}.
 */
	public static int nextRandom( int max )
	{
		// max must be positive, because zero throws ArithmeticException.
		return Math.abs( random.nextInt() ) % max;
	}

/**
 * Searches a sorted array using masked values.
 * @param b Keys sorted with the same mask.
 * @param key Key to find.
 * @param mask Mask applied before comparison.
 * @param length Last index searched, or negative to use the full length.
 * @return Matching index, or -1 when no masked key matches.
 */
	private static int binarySearchMasked( int[] b, int key, int mask, int length )
	{
		// A negative mask compares the full values.
		if( mask < 0 )
			mask = -1;
		// length is the last index searched, inclusive.
		if( length < 0 )
			length = b.length;
		int i = 0, m;
		key = key & mask;
		while( i <= length )
		{
			m = ( i + length ) >> 1;
			int h;
			if( ( h = ( b[m] & mask ) ) == key )
				return m;
			if( key < h )
				length = m - 1;
			else if( key > h )
				i = m + 1;
		}

		return -1;
	}

/**
 * Reads a trimmed application property.
 * @param midlet MIDlet owning the property set.
 * @param key Property key.
 * @return Trimmed property value, or {@code null} when the key is absent.
 */
	public static String getAppProperty( MIDlet midlet, String key )
	{
		String prop;
		if( ( prop = midlet.getAppProperty( key ) ) != null )
			prop = prop.trim();

		return prop;
	}

/**
 * Sleeps the current thread, ignoring interruption.
 * @param ms Duration in milliseconds.
 */
	public static void sleepMillis( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch( InterruptedException i )
		{
		}
	}

/**
 * Sorts an integer slice with array elements masked before comparison.
 * @param b Values to sort in place.
 * @param i Left index.
 * @param j Right index.
 * @param mask Mask applied before comparison.
 */
	private static void quicksort( int[] b, int i, int j, int mask )
	{
		int left = i;
		int right = j;
		// j is inclusive, and slices of zero or one element are already sorted.
		if( j - i < 1 )
			return;
		int pivot = b[i];
		pivot &= mask;
		while( right > left )
		{
			while( ( b[left] & mask ) <= pivot && left <= j && right > left )
				left++;
			while( ( b[right] & mask ) > pivot && right >= i && right >= left )
				right--;
			if( right > left )
			{
				int temp = b[left];
				b[left] = b[right];
				b[right] = temp;
			}
		}

		int temp = b[i];
		b[i] = b[right];
		b[right] = temp;
		quicksort( b, i, right - 1, mask );
		quicksort( b, right + 1, j, mask );
	}

/**
 * Reads a fixed number of integers from a data input.
 * @param in Input source.
 * @param length Number of integers to read.
 * @return Array containing the integers read from {@code in}.
 */
	private static int[] readIntArray( DataInput in, int length ) throws IOException
	{
		int[] b = new int[length];
		for( int i = 0; i < length; ++i )
			b[i] = in.readInt();
		return b;
	}

/**
 * Creates a sprite from raw resource bytes.
 * @param data Resource bytes.
 * @return The new sprite.
 */
	private static Sprite newBlock( byte[] data )
	{
		return new Sprite( data );
	}
}
