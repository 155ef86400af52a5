import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds the shared game state as statics; instances, such as labelFont and messageFont, serve as
 * bitmap fonts.
 */
public class GameScreen
{
	// BITMAP FONT DATA
	private Font font;
	private int lineHeight;
	private int[] cellSizes;
	private short[] charWidths;
	private short[] charOffsets;
	private byte[] glyphData;
	private byte[] glyphIndex;
	private byte[] alphaData;
	private byte[] glyphFlags;

	public static String[] textTable;
	public static String message;
	public static String title;
	public static String subtitle;
	public static String[] menuItems;

	private static Vector pendingEvents = new Vector(3);
	public static int lastKey = -3;	// STORES LAST KEY PRESSED
	public static boolean keyHeld;
	public static int pendingCommand = -1;
	public static String[] menuLabels;
	private static GameScreen mainRenderer;

	public static char[] inputBuffer = new char[10]; // A BUFFER TO STORE THE CODE
	private static char lastChar;
	public static int loadProgress = 0;
	private static GameScreen altRenderer;
	public static char[] textBuffer;
	public static boolean inputActive;
	private static char[][] wrappedLines;
	public static boolean firstRun = true;

	public static int activeIndex2;
	public static int effectIndex;
	public static byte[] saveData;
	public static short[][] comboId;
	public static boolean[] unlockedFlags;
	public static String statusText;
	public static char[] messageText;
	public static int[] hintStates;
	public static int cameraY;
	public static boolean bonusActive;
	public static boolean canSkip;
	public static int[] stageIds;
	/**
	 * Rows of three values, selected by cursorMaxX (row n starts at n * 3); paintGame reads the
	 * second value of a row as the full charge level. Row 0 is all zero.
	 */
	public static final int[] tileTable = {0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};
	public static int gameTime;
	public static int[][] anchorPoints;
	public static int[][] queueSlots;
	public static int barHeight;
	public static int topMarkerOffset;
	public static int bottomMarkerOffset;
	public static int barLevel;
	public static int columnWidth;
	public static int gridX;
	public static int totalStages;
	public static int activeEffect;
	public static int attackPoints;
	public static int cursorMaxX;
	public static int menuChoice;
	public static boolean arcadeMode = false;
	public static boolean hasMoving;
	public static int scoreValue;
	public static int levelIndex;
	public static Entity[] entities;
	public static Vector activeList;
	public static int selectedIndex;
	public static int[] comboActive;
	public static int bonusTimer;
	public static int extraTimer;
	public static int barState;
	public static int comboPending;
	public static int bonusPending;
	public static int chargeLevel;
	public static int barCount;
	public static int mojoCombo;

	// COUNTDOWN
	private static int slotTimers[];
	private static char[][][] labelLines;

	// BACKGROUND
	private static Sprite menuIcon;
	public static Sprite hudPanel;
	private static Sprite groundSprite;
	private static Sprite skySprite;
	private static Sprite foregroundSprite;

	private static Sprite digitSprites[];

	// GAME LAYERS
	private static GameEvent playerLayer;
	private static GameEvent enemyLayer;
	private static GameEvent itemLayer;
	private static GameEvent gaugeLayer;
	private static GameEvent heartLayer;
	private static GameEvent effectLayers[];

	public static GameEvent bulletLayer;
	public static GameEvent cursorSprite;

	// BUTTON HOLD
	private static GameEvent holdSprite;
	private static boolean holdActive;

	// HUD LAYER
	private static GameEvent hudLayer;

	// HUD
	private static Sprite phaseIcon;
	private static Sprite leftMarker;
	private static Sprite rightMarker;
	private static Sprite buttonSprite;
	private static Sprite leftIcon;
	private static Sprite rightIcon;
	private static int centerX2;
	private static Sprite lifeBar;
	private static Sprite ammoIcon;
	public static Sprite messageBox;
	private static Sprite coinIcon;
	public static Sprite blockSprites[];
	private static int coinSpacing;
	public static Sprite actionPanels[];
	public static Sprite numberFont;
	public static int baseY;
	private static int iconHalfHeight;
	private static int iconHalfWidth;

	public static GameScreen labelFont;
	public static char maskChar = '*';
	private static String[] keyLabels;
	public static String[] help;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SOUND MANAGER
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean soundOn;
	private static Player currentPlayer;
	private static Hashtable playerCache;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// DEBUG TRICKS
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static Font debugFont;
	public static String languageCode;
	private static String[] debugLines;
	private static int debugLineIndex;

	public static GameCanvas canvas;
	public static int pendingState;
	public static boolean canvasReady;		// THE CANVAS IS UP

	// SCREEN SIZE
	public static int			screenHeight;
	public static int			screenWidth;

	public static Image backBuffer;
	public static GameScreen messageFont;
	public static long lastTickTime;
	public static Thread taskThread;

	// BACKBUFFER STUFF
	public static boolean bufferRequested;
	public static boolean bufferEnabled;
	public static int canvasVariance;

	// COMMANDS
	private static Command leftCommand;			// "+"
	private static Command minusCommand;		// "-"

	public static int leftPriority;
	public static int minusPriority;

	public static String[] fallbackLabels;


	// LOADS THE HUD, FONT AND EFFECT SPRITES AND THE LABEL TEXTS
	private static void loadSprites() 
	{
		delay(100L);
		phaseIcon = loadSprite( 571998562 );
		leftMarker = loadSprite( 571868015 );
		rightMarker = loadSprite( 571868016 );
		buttonSprite = loadSprite( 571868018 );
		leftIcon = loadSprite( 571868019 );
		rightIcon = loadSprite( 571868020 );
		// Centre x of the right hand control column, kept 2 px off the screen edge; a 20 px button
		// gives screenWidth - 12.
		centerX2 = screenWidth - 2 - (buttonSprite.width >> 1);
		delay(100L);

		// ACTION PANEL
		actionPanels = new Sprite[12];
		int maxPanelWidth = 0;
		for( int i = 0; i < actionPanels.length; i++ )
		{
			actionPanels[i] = loadSprite( 571801926 + i);
			maxPanelWidth = Math.max( maxPanelWidth, actionPanels[ i ].width );
		}
		// Room for eight of the widest panel glyphs, e.g. 7 px wide gives 56 px.
		columnWidth = maxPanelWidth << 3;
		gridX = actionPanels[0].height;
			numberFont = loadSprite( 571998566 );
			iconHalfHeight = numberFont.height >> 1;
			iconHalfWidth = numberFont.width >> 1;
		coinIcon = loadSprite( 571868026 );
		// The arcade frame is five coin widths wide.
		coinSpacing = coinIcon.width * 5;
		gridX = Math.max( coinIcon.height, gridX );
		
		
		blockSprites = loadSprites( 572195190, stageIds.length - 1 );
		messageBox = loadSprite( 572195189 );
		gridX += 4;
		
		gridX += 0 ;
		
		// LIFE BAR		
		lifeBar = loadSprite( 571868021 );
		ammoIcon = loadSprite( 571868022 );
		gridX = lifeBar.height;
		
		// EFFECT SHEETS
		Effect.slotBackSprite = loadSprite( 571868023 );
		Effect.slotFrontSprite = loadSprite( 571868024 );
		Effect.slotOverlaySprite = loadSprite( 571868025 );
		Effect.slotBadgeSprite = loadSprite( 571868032 );

		Effect.slotPointerSprites = loadSprites( 571868027, 5 );
		
		// NUMERIC FONT
		digitSprites = loadSprites( 571998558, 4 );

		Entity.shotSprites = loadSprites( 571998552, 5 );
		Entity.itemSprite = loadSprite( 571998557 );
		Entity.fallSprite = loadSprite( 571998567 );
		labelFont = new GameScreen( 572261258, 589038473 );

		Entity.splashSprites = loadSprites( 571998563, 3 );
		Entity.splashWidth = Entity.splashSprites[0].width + 2;
		Entity.splashHeight = Entity.splashSprites[0].height + 2;
		delay(100L);

		// Missing key labels fall back to fallbackLabels; help texts have no fallback.
		keyLabels = loadStrings( 570360188, 28, fallbackLabels );
		help = loadStrings( 570360216, 8, (String[]) null );
	}

	public static void initGameLayers() 
	{
		delay(100L);
		loadLevel( 2, 0 );
		loadProgress += 10;
		
		playerLayer = new GameEvent();
		enemyLayer = new GameEvent();
		bulletLayer = new GameEvent();
		itemLayer = new GameEvent();
		gaugeLayer = new GameEvent();
		cursorSprite = new GameEvent();
		heartLayer = new GameEvent();

		// EFFECT LAYERS
		effectLayers = new GameEvent[ 4 ];
			
		playerLayer.load( 2, 0 );
		enemyLayer.load( 2, 0 );
		bulletLayer.load( 2, 0 );
		itemLayer.load( 2, 0 );
		gaugeLayer.load( 2, 0 );
		cursorSprite.load( 2, 0 );
		heartLayer.load( 2, 0 );
		playerLayer.setAnimation( 9, 0, false, 0, 16 );
		enemyLayer.setAnimation( 1, 0, false, 0, 16 );
		bulletLayer.setAnimation( 3, 0, false, 0, 0 );
		itemLayer.setAnimation( 4, 0, false, 0, 16 );
		gaugeLayer.setAnimation( 10, 0, false, 0, 16 );
		heartLayer.setAnimation( 11, 0, false, 0, 16 );
		
		// SET UP THE ENERGY CURSORS
		holdSprite = new GameEvent();
		holdSprite.load( 2, 0 );

		for ( int i = 0; i < effectLayers.length; i++ )
		{
			effectLayers[ i ] = new GameEvent();
			effectLayers[ i ].load( 2, 0 );
		}
			
		gaugeLayer.reset(); 
		
		// INITIALIZE EFFECT LAYERS OF THE BONUS
		Entity.helperLayer = new GameEvent();
		Entity.helperLayer.load( 2, 0 );
		Entity.helperLayer.setAnimation( 11, 0, false, 0, 0 );

		Entity.starLayer = new GameEvent();
		Entity.starLayer.load( 2, 0 );
		Entity.starLayer.setAnimation( 23, 0, false, 0, 0 );

		Entity.punchLayer = new GameEvent();
		Entity.punchLayer.load( 2, 0 );
		Entity.punchLayer.setAnimation( 16, 0, false, 0, 0 );

		Entity.sparkLayer = new GameEvent();
		Entity.sparkLayer.load( 2, 0 );
		Entity.sparkLayer.setAnimation( 8, 0, false, 0, 0 );

		for( int i = 0; i < Effect.resourceGroups.length; i++ )
		{
			delay(100L);
			// Integer division may leave the total short of 50, e.g. three groups add 16 each; the
			// bar is set to 100 once loading ends.
			loadProgress += 50 / Effect.resourceGroups.length;
			int group = Effect.resourceGroups[ i ];
			for( int j = 0; j < 5; j++ )
				loadLevel( group, j );
		}
		hudPanel = loadSprite( 571736383 );
		menuIcon = loadSprite( 571670836 );
		hudLayer = new GameEvent();
		loadProgress = 100;
		loadLevel( 1, 0 );
		
		// THE COSTUMES SHARE THE HEADER OF THE FIRST ONE
		Entity.costumeSprites = new Sprite[ 6 ];
		Entity.costumeSprites[0] = loadSprite( 571933010 );
		byte[] tableData = loadResource( 571933010 );
		for( int i = 0; i < 5; i++ )
		{
			byte[] animData = loadResource( 605487443 + i );
			Entity.costumeSprites[ 1+i ] = loadSpriteWithHeader( tableData, animData );
		}
	}

	/**
	 * IN: INDEX OF THE STAGE
	 */
	private static void setupStage( int idx ) 
	{
		// SET UP STAGE ATTRIBUTES
		skySprite = loadSprite( 571670842 + idx );
		foregroundSprite = loadSprite( 571736385 + idx );
		groundSprite = loadSprite( 571670837 + idx );
		baseY = groundSprite.height;
		cursorSprite.setAnimation( 18 + idx, 0, false, 0, 16 );

		// SET LAYER ANIMATION OF THE TRAILING ROBOT
		int anim = 11;
		// levelIndex 3 uses animation 12, levelIndex 4 uses 13, every other level uses 11.
		if( 5 - levelIndex == 2 )
			anim = 12;
		else if( 5 - levelIndex == 1 )
			anim = 13;
		heartLayer.setAnimation( anim, 0, false, 0, 16 );
		
		Entity.helperLayer.setAnimation( anim, 0, false, 0, 0 );
		
		// SHOW CORRESPONDING HUD LEVEL		
		loadLevel( 3, 0 + idx );		
		hudLayer.load( 3, 0 + idx );
		hudLayer.setAnimation( 0, 0, true, 0, 0 );
		hudLayer.x = (screenWidth >> 1) + 0;
		// Puts the layer at the top of the HUD panel, which is painted with its bottom at baseY.
		hudLayer.y = baseY - hudPanel.height;
	}

	////////////////////////////////////////////////
	// PAINTING
	////////////////////////////////////////////////
	private static void paintGame( Graphics graphics ) 
	{
		paintBackground( graphics );
		// A value of 0 means no block; value n paints blockSprites[n - 1].
		if( activeEffect > 0 )
			blockSprites[ activeEffect - 1 ].paintAnchored( graphics, ( screenWidth - hudPanel.width ) >> 2, anchorPoints[0][1], Graphics.HCENTER | Graphics.BOTTOM );

		// SCREEN HUD
		paintHud ( graphics );
		
		if(hasMoving)
			hudLayer.paint( graphics );

		playerLayer.paint(graphics);
		if (canSkip)
			drawNumber( graphics, actionPanels, 1, playerLayer.x, baseY - iconHalfHeight + 0 , Graphics.HCENTER | Graphics.TOP, true);

		enemyLayer.paint( graphics );
		
		if (bonusActive)
			drawNumber( graphics, actionPanels, 3, enemyLayer.x + actionPanels[0].height, baseY - iconHalfHeight + 0 , Graphics.HCENTER | Graphics.TOP, true);
		
		// PAINT HEALTH OF THE TRAILING ROBOT
		if ( extraTimer > 0 )
		{
			heartLayer.paint( graphics );
			if ( bonusTimer > 0 )
			{
				// Hints in state 2 are taken off the bonus timer; the number is drawn only while
				// something is left.
				int spent = 0;
				if ( hintStates[ 0 ] == 2 ) spent++;
				if ( hintStates[ 1 ] == 2 ) spent++;
				if ( bonusTimer - spent > 0 )
					drawNumber( graphics, actionPanels, 2, heartLayer.x, baseY - iconHalfHeight + 0 , Graphics.HCENTER | Graphics.TOP, true );
			}
		}

		// DRAW ENERGY FIELD	
		if (attackPoints > 0)
		{
			cursorSprite.paint( graphics );
			if ( barState ==0 )
					drawNumber( graphics, actionPanels, 33, cursorSprite.x + 0, baseY - iconHalfHeight, Graphics.TOP | Graphics.LEFT, true );
		}
		
		for ( int i = 0; i < comboActive.length; i++ )
			if ( comboActive[i] != 0 )
			{
				// effectIndex holds the slot of the effect layer being painted while its paint
				// runs.
				effectIndex = i;
				effectLayers[i].paint( graphics );
			}		
		
		// THE CANVAS IS PAINTED BETWEEN THE ENTITY ROWS DEPENDING ON ITS DEPTH
		if( cameraY <= anchorPoints[0][1] || cameraY <= anchorPoints[8][1] )
			drawCanvas( graphics );
		for ( int i = 0; i < 3; i++ )
			if ( entities[ i ].position != -1 )
			{
				activeIndex2 = i;
				entities[ i ].paint( graphics );
			}
		if( cameraY > anchorPoints[0][1] && cameraY > anchorPoints[8][1] && cameraY <= anchorPoints[11][1])
			drawCanvas( graphics );
		for ( int i = 3; i < 6; i++ )
			if ( entities[ i ].position != -1 )
			{
				activeIndex2 = i;
				entities[ i ].paint( graphics );
			}
		
		if( cameraY > anchorPoints[11][1] )
			drawCanvas( graphics );

		// PUNCH ATTACK
		if( cursorMaxX > 0 )
		{
			bulletLayer.paint( graphics );
			if( chargeLevel > 0 )
			{
				int spriteIdx = 0;
				// The second value of each tileTable row is the full charge. A full charge is
				// mapped to sprite 3 because chargeLevel * 4 / full would give 4; below full, 2000
				// of 8000 gives sprite 1 and 7999 of 8000 gives sprite 3.
				if( chargeLevel == tileTable[ cursorMaxX * 3 + 1 ] )
					spriteIdx = 3;
				else
					spriteIdx = chargeLevel * 4 / tileTable[ cursorMaxX * 3 + 1 ];	
				digitSprites[ spriteIdx ].paintAnchored( graphics, bulletLayer.x, bulletLayer.y, Graphics.HCENTER | Graphics.BOTTOM );
			}
		}
		
		// COMBO BAR
		if( comboPending >= 0 )
		{
			gaugeLayer.paint( graphics );
		}

		if( bonusPending >= 0 )
		{
			itemLayer.paint( graphics );
		}
		
		// At most five queued effects are shown, one per queueSlots row.
		for ( int i = 0; i < activeList.size() &&  i < 5; i++ )
		{
			((Effect)activeList.elementAt( i )).paint( graphics, queueSlots[i][0], queueSlots[i][1], selectedIndex == i );
		}
		
		// COUNT DOWN STRINGS
		for (int i = 0; i < slotTimers.length; i++ )
		{
			if ( slotTimers[i] != -1 )
			{
				// Timers run down from 1000 to 0 and -1 marks a free slot; the label rises up to
				// 20 px as the timer drops, e.g. a timer of 750 lifts it 5 px.
				int yOffset = (1000 - slotTimers[i]) * 20 / 1000;
				// Slots 0 to 5 follow the entity of the same index and may have a second line;
				// higher slots sit on queue slot i - 6 and show only one line.
				if ( i < 6 )							
				{
					labelFont.drawText( graphics,  labelLines[i][0], anchorPoints[ entities[i].position ][0], anchorPoints[ entities[i].position ][1] - yOffset, Graphics.TOP | Graphics.HCENTER );
					if ( labelLines[i][1] != null )  labelFont.drawText( graphics, labelLines[i][1], anchorPoints[ entities[i].position ][0], anchorPoints[ entities[i].position ][1] - yOffset + labelFont.lineHeight, Graphics.TOP | Graphics.HCENTER );
				}
				else								labelFont.drawText( graphics,  labelLines[i][0], queueSlots[ i - 6 ][0], queueSlots[ i - 6 ][1] - yOffset, Graphics.TOP | Graphics.HCENTER);
			}
		}
		
		// MOJO MODE MESSAGE
		if( arcadeMode  &&  mojoCombo > 0)
		{
			messageBox.paintAnchored( graphics, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM );
			// The + binds tighter than >>, so the offset is (box height + line height) / 2; a 40
			// px box and a 12 px line put the text top 26 px above the screen bottom, centring the
			// line in the box.
			messageFont.drawText( graphics, messageText, screenWidth >> 1, screenHeight - (messageBox.height + messageFont.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER );
		}
		
		// HIDDEN PHASE INDICATOR
		if ( menuChoice == 5 )	phaseIcon.paint( graphics, 1, 1 );
	}
		
	
	private static void paintBackground( Graphics graphics ) 
	{
		// SKYGROUND
		paintBackgroundTile( graphics, 0,   baseY, screenWidth, screenHeight - baseY );

		int xPos = (screenWidth - hudPanel.width) >> 1;
		int repeatFlags = 0;
		drawRepeatedSprite( graphics, groundSprite, screenWidth, 0, 0, false, repeatFlags );
		// The frame is set back to 0 so later paints of this shared sprite start from the first
		// frame.
		if ( levelIndex == 0 ) {		menuIcon.paint( graphics, 0, 0 );
			menuIcon.frame = 2;			menuIcon.paintAnchored( graphics, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
			menuIcon.frame = 0;			
		}
		drawRepeatedSprite( graphics, foregroundSprite, hudPanel.width, xPos, baseY, false, repeatFlags );
		hudPanel.paintAnchored( graphics, screenWidth >> 1, baseY, Graphics.HCENTER | Graphics.BOTTOM);

	}

	private static void paintHud( Graphics graphics ) 
	{
		int xPos = centerX2 - (leftMarker.width >> 1);		
		lifeBar.frame = 2;
		lifeBar.paintAnchored( graphics, xPos - 1 , 0 , Graphics.RIGHT | Graphics.TOP );	  
		xPos = xPos - lifeBar.width ;
		// The score field is columnWidth px wide, ending at xPos, with the number right-aligned at
		// xPos.
		drawRepeatedSprite(graphics, ammoIcon, columnWidth, xPos - columnWidth, 0, false, 0);
		drawNumber( graphics, actionPanels, scoreValue, xPos , lifeBar.height >> 1 , Graphics.VCENTER | Graphics.RIGHT, false );		
		xPos -= columnWidth;
		lifeBar.frame = 0;
		lifeBar.paintAnchored( graphics, xPos , 0 , Graphics.RIGHT | Graphics.TOP );
		
		// VERTICAL BAR
		int controlX = centerX2 - (buttonSprite.width >> 1);
		// The bar fills from the bottom: the filled part is barLevel px tall and ends at
		// buttonSprite.height + barHeight, and the empty part fills the rest above it. With
		// barHeight 60, barLevel 20 and a 10 px cap, the filled part spans y 50 to 70.
		int controlY = buttonSprite.height + barHeight - barLevel + 0;
		drawRepeatedSprite( graphics, rightIcon, barLevel, controlX, controlY, true, 0 );
		controlY = buttonSprite.height + 0;
		drawRepeatedSprite(graphics, leftIcon, barHeight - barLevel, controlX, controlY, true, 0);
		// Bottom cap position; both markers are placed by their offsets up from here.
		controlY = buttonSprite.height + barHeight + 0;
		buttonSprite.paintAnchored(graphics, centerX2, 0, Graphics.TOP | Graphics.HCENTER);
		// Sprites are shared, so a changed frame is set back to 0 after painting.
		buttonSprite.frame = 1;
		buttonSprite.paintAnchored(graphics, centerX2, controlY, Graphics.TOP | Graphics.HCENTER);
		buttonSprite.frame = 0;
		leftMarker.paintAnchored(graphics, centerX2, controlY - topMarkerOffset, Graphics.HCENTER | Graphics.VCENTER);
		rightMarker.paintAnchored(graphics, centerX2, controlY - bottomMarkerOffset, Graphics.HCENTER | Graphics.VCENTER);

		if( holdActive )
				holdSprite.paint( graphics );

		if (arcadeMode)
		{
			lifeBar.frame = 0;
			lifeBar.paint( graphics, 0, 0 );	  
			xPos = lifeBar.width + 0;
			int startY = ammoIcon.height >> 1;
			drawRepeatedSprite( graphics, ammoIcon, coinSpacing, xPos, 0, false, 0 );
			lifeBar.frame = 2;
			lifeBar.paint( graphics, xPos + coinSpacing, 0 );
			for ( int i = 0; i < barCount; i++ )
			{
				coinIcon.paintAnchored( graphics, xPos, startY, Graphics.VCENTER | Graphics.LEFT );
				xPos += coinIcon.width;
			}
		}	
	}

	private static void paintBackgroundTile( Graphics graphics, int x, int y, int w, int h )
	{
		fillSpriteGrid( graphics, skySprite, x, y, w, h );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SOUND MANAGER
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void cachePlayer( int fileOffset ) 
	{
		// An offset of 0 means no sound.
		if( fileOffset == 0 ) 
			return;
		if( playerCache == null ) 
			playerCache = new Hashtable();
		Integer key = new Integer( fileOffset );
		// Each sound is created once and kept until releasePlayer.
		if( playerCache.get( key ) == null ) 
		{
			Player player = createPlayer( fileOffset );
			if( player != null )
				playerCache.put( key,  player );
			releaseEntry( fileOffset );
		}
	}

	private static Player createPlayer( int fileOffset )
	{
		Player player = null;
		int type;
		String contentType;
		// Any resource type other than these two is handed over as WAV.
		if (( type = getResourceType( fileOffset )) == 184549376)
			contentType = "audio/midi";
		else if (type == 167772160)
			contentType = "audio/mpeg";
		else
			contentType = "audio/x-wav";
		// Any failure leaves the player null, and the caller gets null back.
		try 
		{
			InputStream is = openResourceStream( fileOffset );
			player = Manager.createPlayer( is, contentType );
		} 
		catch( Exception e ) 
		{
		}
		return player;
	}

	private static void playSoundEffect( int fileOffset, int loopCount ) 
	{
		if( !soundOn || fileOffset == 0 )
			return;
		playLooped( fileOffset, loopCount );
	}

	private static void playLooped( int fileOffset, int loopCount ) 
	{
		if( !soundOn || fileOffset == 0 )
			return;
		// Only one sound plays at a time; starting one stops and deallocates the current one.
		stopMusic();
		Player player = null;
		if( playerCache != null ) 
		{
			Integer key = new Integer( fileOffset );
			player = ( Player )playerCache.get( key );
		}
		if( player == null ) 
		{
			player = createPlayer( fileOffset );
		}
		currentPlayer = player;
		try 
		{
			// A count of 1 keeps the default single play. MMAPI rejects a loop count of 0 and
			// takes -1 as endless, hence the mapping.
			if( loopCount != 1 ) 
			{
				// 0 MEANS LOOP FOREVER
				if( loopCount == 0 )
					loopCount = -1;
				player.setLoopCount( loopCount );
			}
			player.start();
		} 
		catch( Exception e ) 
		{
		}
	}

	public static void stopMusic() 
	{
		if( currentPlayer != null ) 
		{
			try 
			{
				currentPlayer.stop();
				currentPlayer.deallocate();
			} 
			catch( Exception e ) 
			{
			}
			// Cleared even when stopping fails, so no dead player is stopped again.
			currentPlayer = null;
		}
	}

	private static void releasePlayer( int fileOffset ) 
	{
		if( fileOffset == 0 || playerCache == null ) 
		{
			return;
		}
		Integer key = new Integer( fileOffset );
		// Removed as well as closed, because a closed player cannot be started again.
		Player player = ( Player )playerCache.remove( key );
		if( player != null ) 
			player.close();
	}

	private static void setSoundEnabled( boolean enabled )
	{
		soundOn = enabled;
	}

	private static String getExtraInfo()
	{
		return "";
	}

	private static String getLanguageCode()
	{
		return languageCode;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// DEBUG TRICKS
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void debugPrint( String text, boolean setColor )
	{
		if ( text == null ) text = "(null)";
			System.out.println("DEBUG> " + text);
			
			// Made once, with as many lines as fit the screen height at the first call, each line
			// font height plus 2 px.
			if ( debugLines == null )  debugLines = new String[ screenHeight / (debugFont.getHeight() + 2) ];
			// WRAP THE TEXT INTO THE RING OF DEBUG LINES
			while ( text.length() > 0 )
			{
				int chars = 0;
				// Takes the longest prefix that stays under the screen width less a 2 px margin on
				// each side.
				while ( chars < text.length() && debugFont.stringWidth( text.substring(0, chars+1) ) < screenWidth - 4)
					chars++;
				  debugLines[ debugLineIndex ] = text.substring( 0, chars );
				// A ring buffer: once full, the oldest line is overwritten.
				debugLineIndex = ( debugLineIndex + 1) % debugLines.length;
				text = text.substring( chars );
			}
			// When setColor is true, a repaint is asked for so the new lines show.
			if ( setColor ) requestRepaint();
	}

	public static GameCanvas createGameCanvas() 
	{
		loadAppProperties();
		initCommands();

		canvas = new GameCanvas();
		pendingState = -2;

		canvasReady = true;

		// Must be set before setScreenSize, which creates the back buffer only when buffering is
		// on.
		bufferEnabled = bufferRequested;
		// canvasVariance is added to the height the canvas reports.
		setScreenSize( canvas.getWidth(), canvas.getHeight() + canvasVariance );
		
		dispatchEvent2( -2000000004, 0, null );
		handleCommand( -2000000004, 0, null );
		handleMessage( -2000000004, 0, null );
		handleEvent( -2000000004, 0, null );
		allocateScores();
		
		// Save data is read after scores are allocated and before the first state is entered.
		readSaveData();
		
		changeState(0);

		return canvas;
	}

	private static void setScreenSize( int width, int height )
	{
		// A new back buffer is made only when the size really changes.
		if ( bufferEnabled && (height != screenHeight || width != screenWidth) )
				backBuffer = Image.createImage( width, height );

		screenWidth = width;
		screenHeight = height;
	}

	private static void startThread()
	{
		lastTickTime = System.currentTimeMillis();
		taskThread = new Thread( canvas );
		taskThread.start();
	}

	private static void initCommands()
	{
		// In MIDP, a lower priority value marks the more important command, so altLabels swaps
		// which of "+" and "-" comes first.
		if ( GameCanvas.altLabels )
		{
			leftPriority = 2;
			minusPriority = 1;
		}
		else
		{
			leftPriority = 1;
			minusPriority = 2;
		}
		leftCommand = new Command("+",	Command.SCREEN,	leftPriority);
		minusCommand = new Command("-",	Command.SCREEN,	minusPriority);
	}
}
