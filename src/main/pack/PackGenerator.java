import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resource pack from the texts, images, lists and levels in the
 * source directory: java PackGenerator.java <srcdir> <outdir>. Every file is named by its index
 * in hex; the formats are those that GameScreen's loaders read (loadChunk, loadLevel, the font).
 */
public class PackGenerator
{
	interface Body
	{
		void write( DataOutputStream d ) throws IOException;
	}

	// Chunk number -> index -> entry; the TreeMaps keep chunk tables ascending as loadChunk needs.
	static final Map<Integer, TreeMap<Integer, byte[]>> chunks = new TreeMap<>();
	// The cache keys on the index alone, so no index may appear twice in the whole pack.
	static final Set<Integer> used = new HashSet<>();
	static Path src, out;

	public static void main( String[] args ) throws IOException
	{
		src = Paths.get( args[0] );
		out = Files.createDirectories( Paths.get( args[1] ) );

		// Chunk 29 is the default layer, which holds every text.
		for( String[] f : lines( "texts.txt", 2 ) )
			put( 29, Integer.parseInt( f[0] ), bytes( d -> d.writeUTF( f[1].replace( "\\n", "\n" ) ) ) );

		for( String[] f : lines( "images.txt", 0 ) )
		{
			byte[] png = png( Integer.parseInt( f[2] ), Integer.parseInt( f[3] ), Integer.parseInt( f[4], 16 ) );
			for( int i : range( f[1] ) )
			{
				if( f[0].equals( "-" ) )
					file( i, png );
				else
					put( Integer.parseInt( f[0] ), i, png );
			}
		}

		// Costumes 1-5 patch bytes 41.. of costume 0 (its palette and the CRC after it): copies of
		// its own bytes keep the image valid.
		byte[] costume = chunks.get( 23 ).get( 338 );
		byte[] palette = Arrays.copyOfRange( costume, 41, 41 + ByteBuffer.wrap( costume, 33, 4 ).getInt() + 4 );
		for( int i = 339; i <= 343; i++ )
			put( 23, i, palette );

		font( 903, 904, 0x202020 );
		font( 905, 906, 0xf0f0f0 );

		for( String[] f : lines( "lists.txt", 0 ) )
		{
			byte[] list = bytes( d -> {
				d.writeShort( f.length - 1 );
				for( int i = 1; i < f.length; i++ )
					d.writeInt( Integer.parseUnsignedInt( f[i], 16 ) );
			} );
			for( int i : range( f[0] ) )
				put( 30, i, list );
		}

		for( String[] f : lines( "levels.txt", 1 ) )
		{
			String[] p = f[0].split( "\\|" );
			byte[] level = bytes( d -> level( d, p ) );
			for( int i : range( p[0].trim() ) )
				put( 18, 258 + i, level );
		}

		file( 0x232, bytes( PackGenerator::tileTable ) );
		for( int i = 0; i < 15; i++ )
		{
			int bank = i;
			file( 0x233 + i, bytes( d -> bank( d, bank ) ) );
		}

		// One beat of silence: a single track holding only its end event.
		byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte)0xff, 0x2f, 0 };
		for( int i : new int[]{ 0x361, 0x362, 0x364, 0x365, 0x368, 0x369, 0x36a, 0x36c, 0x36d } )
			file( i, midi );

		for( Map.Entry<Integer, TreeMap<Integer, byte[]>> c : chunks.entrySet() )
			file( c.getKey(), bytes( d -> chunk( d, c.getValue() ) ) );
	}

	// Header 0 (each entry names its index), count, then index and start per entry, the end, the data.
	static void chunk( DataOutputStream d, TreeMap<Integer, byte[]> entries ) throws IOException
	{
		d.writeShort( 0 );
		d.writeShort( entries.size() );
		int start = 0;
		for( Map.Entry<Integer, byte[]> e : entries.entrySet() )
		{
			d.writeShort( e.getKey() );
			d.writeInt( start );
			start += e.getValue().length;
		}
		d.writeInt( start );
		for( byte[] b : entries.values() )
			d.write( b );
	}

	// A plain block per glyph, ASCII 33-126 in rows of 16 on a one-colour sheet, and a blank space.
	static void font( int metrics, int sheet, int rgb ) throws IOException
	{
		put( 28, sheet, png( 16 * 5, 6 * 7, rgb ) );
		put( 28, metrics, bytes( d -> {
			d.write( new byte[5] );
			d.writeByte( 9 );	// line height
			d.writeByte( 1 );	// letter spacing
			d.writeByte( 0 );
			d.writeShort( 126 - 33 + 1 );
			d.writeShort( 1 );
			for( int c = 33; c <= 126; c++ )
			{
				d.writeChar( c );
				d.writeShort( ( c - 33 ) % 16 * 5 );
				d.writeShort( ( c - 33 ) / 16 * 7 );
				d.write( new byte[]{ 5, 7, 0, 1, 5, 0 } );	// w, h, offset x, offset y, advance
			}
			d.writeChar( ' ' );
			d.writeByte( 0 );
			d.writeByte( 6 );
		} ) );
	}

	// Read order of loadLevel(int): header ints, six tables of seats and six colours, the groups.
	static void level( DataOutputStream d, String[] p ) throws IOException
	{
		for( String v : words( p[1] + " " + p[2] ) )
			d.writeInt( Integer.parseInt( v ) );
		for( String t : words( p[3] ) )
		{
			int seats = t.equals( "-" ) ? 0 : t.length();
			d.writeInt( seats );
			for( int k = 0; k < 6; k++ )
				d.writeInt( k < seats ? t.charAt( k ) - '0' : -1 );
		}
		String[] groups = words( p[4] );
		d.writeInt( groups.length );
		for( String g : groups )
		{
			String[] f = g.split( "/" );
			d.writeShort( Integer.parseInt( f[0] ) );
			d.writeByte( Integer.parseInt( f[1] ) );
			d.writeByte( Integer.parseInt( f[2] ) );
			d.writeByte( f[3].length() );
			for( int k = 0; k < 6; k++ )
				d.writeByte( k < f[3].length() ? f[3].charAt( k ) - '0' : 0 );
		}
	}

	// No palette blocks. Image tiles 0-8 are images 1024-1032 (base list 0 plus the tile number):
	// waitress, table, layers, HUD, guests of colour 1-5; the other image tiles repeat image 1024.
	// Each is plain and alone in its group. Of the 37 16x16 non-image modules, 833-841 are seat
	// markers flagged 16 plus nibble 0-8 (Entity.handleEvent), 842 and 843 the waitress's hands,
	// flagged -127 and -125 (GameScreen.isTileBlocked). 8 one-step sequences, unused by the visible
	// code.
	static void tileTable( DataOutputStream d ) throws IOException
	{
		for( int i = 0; i < 4; i++ )
			d.writeShort( 0 );
		for( int i = 0; i < 833; i++ )
			d.write( new byte[]{ 0, 0, (byte)( i < 9 ? i : 0 ), -1, 0, 0x10 } );
		for( int i = 0; i < 37; i++ )
		{
			d.writeByte( i < 9 ? 0x10 | i : i == 9 ? -127 : i == 10 ? -125 : 0 );
			d.writeInt( 0 );
			d.writeShort( 16 );
			d.writeShort( 16 );
		}
		for( int i = 0; i < 8; i++ )
		{
			d.writeShort( 1 );
			d.writeShort( 0 );	// frame
			d.writeShort( 10 );	// duration
			d.write( new byte[5] );
		}
	}

	// Modules are x, y, tile id (GameEvent.module). Banks 0, 2 and 3 draw their own tile at the
	// origin in one frame; the waitress's (bank 0) also has her two hands beside it. The customer
	// banks 4-14 put the five guest tiles there; variant v keeps only colour v % 5 + 1. The table
	// bank 1 has a frame per seat count s, played as clip s: the table top, and a marker per
	// seat, left and right of it from the top down; seat k of s is marker 833 + k + 9 - s (one
	// seat: 833), as flagSeatPlace and seatPlace number the seats.
	// 32 animations of two 100 ms steps of frame 0, or of frame i in animation i; 8 variants.
	static void bank( DataOutputStream d, int bank ) throws IOException
	{
		int frames = bank == 1 ? 7 : 1;
		d.writeShort( frames );
		for( int f = 0; f < frames; f++ )
		{
			int modules = bank == 1 ? 1 + f : bank == 0 ? 3 : bank < 4 ? 1 : 5;
			d.writeByte( modules );
			for( int k = 0; k < modules; k++ )
			{
				if( bank == 0 && k > 0 )
					module( d, k == 1 ? -10 : 22, 4, 841 + k );
				else if( bank != 1 )
					module( d, 0, 0, bank < 4 ? bank : 4 + k );
				else if( k == 0 )
					module( d, -12, 8, 1 );
				else
					module( d, k % 2 == 1 ? -28 : 12, 12 + ( k - 1 ) / 2 * 16 - ( f - 1 ) / 2 * 8, f == 1 ? 833 : 833 + k + 8 - f );
			}
		}
		d.writeShort( 32 );
		for( int i = 0; i < 32; i++ )
		{
			d.writeByte( 2 );
			for( int k = 0; k < 2; k++ )
			{
				d.writeShort( i < frames ? i : 0 );
				d.writeShort( 10 );
			}
		}
		d.writeByte( 8 );
		for( int v = 0; v < 8; v++ )
		{
			d.writeInt( 1 << ( bank < 4 ? bank : 4 + v % 5 ) );
			d.write( new byte[26 * 4] );
			d.writeByte( 1 );
		}
	}

	static void module( DataOutputStream d, int x, int y, int tile ) throws IOException
	{
		d.writeShort( x );
		d.writeShort( y );
		d.writeShort( tile );
	}

	// A one-colour palette PNG; its PLTE chunk comes right after IHDR, at byte 33.
	static byte[] png( int w, int h, int rgb ) throws IOException
	{
		IndexColorModel cm = new IndexColorModel( 1, 1, new byte[]{ (byte)( rgb >> 16 ) },
				new byte[]{ (byte)( rgb >> 8 ) }, new byte[]{ (byte)rgb } );
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write( new BufferedImage( w, h, BufferedImage.TYPE_BYTE_BINARY, cm ), "png", b );
		return b.toByteArray();
	}

	static void put( int chunk, int index, byte[] entry )
	{
		claim( index );
		chunks.computeIfAbsent( chunk, c -> new TreeMap<>() ).put( index, entry );
	}

	static void file( int index, byte[] data ) throws IOException
	{
		claim( index );
		Files.write( out.resolve( Integer.toHexString( index ) ), data );
	}

	static void claim( int index )
	{
		if( !used.add( index ) )
			throw new IllegalStateException( "index " + index + " used twice" );
	}

	static byte[] bytes( Body body ) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		body.write( new DataOutputStream( b ) );
		return b.toByteArray();
	}

	// The lines of a source file without comments and blanks, split into at most limit fields (0 = all).
	static List<String[]> lines( String name, int limit ) throws IOException
	{
		List<String[]> r = new ArrayList<>();
		for( String l : Files.readAllLines( src.resolve( name ), StandardCharsets.UTF_8 ) )
			if( !l.isBlank() && !l.startsWith( "#" ) )
				r.add( limit == 0 ? words( l ) : l.split( " ", limit ) );
		return r;
	}

	static String[] words( String s )
	{
		return s.trim().split( "\\s+" );
	}

	// "7" or "3-9"
	static int[] range( String s )
	{
		String[] f = s.split( "-" );
		int first = Integer.parseInt( f[0] );
		int last = Integer.parseInt( f[f.length - 1] );
		int[] r = new int[last - first + 1];
		for( int i = 0; i < r.length; i++ )
			r[i] = first + i;
		return r;
	}
}
