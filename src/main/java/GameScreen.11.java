import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen {
	private Font font;

	private Sprite sprite;

	private int lineHeight;

	private short[] charWidths;

	private short[] charOffsets;

	private byte[] byteTableA;

	private byte[] byteTableB;

	private byte[] alphaData;

	private byte[] byteTableD;

	private byte[] byteTableE;

	private byte[] byteTableC;

	public static String[] labels;

	public static String messageText;

	public static String appUrl;

	public static String bonusText;

	public static String fourthOption;

	private static String[] commandNames;

	private static Vector pendingEvents = new Vector<>(3);

	public static int inputLength = -1;

	public static int loadProgress = 0;

	private static int[] choiceValues;

	public static int delayMs;

	public static boolean debugEnabled;

	private static int[] counters = new int[2];

	public static boolean soundOn = true;

	public static Sprite borderTile;

	public static Sprite cornerSprite;

	public static Sprite background;

	public static int margin;

	public static int bottomReserve;

	public static byte[] dataBlobA;

	public static byte[] byteValues;

	public static byte[] archiveBytes;

	public static short[][] animationFrames;

	public static short[][][] animTable;

	public static boolean[][] boolGrid;

	public static String bodyText;

	private static Stack commandStack;

	public static String cancelText;

	public static String aboutTitle;

	public static String endText;

	public static String labelPause;

	public static final int[] defaultInts = { 2, -2000000000 };

	public static final Object[] defaultObjects = { null, null, new Integer(570360369) };

	private static Object[] activeObjects;

	public static boolean localisationTest;

	public static boolean[] buttonState;

	public static Random random = new Random(System.currentTimeMillis());

	public static byte colorIndex;

	public static byte colorIndex2;

	public static int cellUnit;

	public static int cellHeight;

	public static int cellWidth;

	public static int gridHeight;

	public static int columnWidth;

	public static int gridX;

	public static int currentLevel;

	public static int activeEffect;

	public static int attackPoints;

	public static int cursorMaxX;

	public static int cursorMaxY;

	public static int cursorIndexA;

	public static int cursorIndexB;

	public static Entity[] sprites;

	public static String deviceName;

	public static String carrierDeviceId;

	public static String carrierId;

	public static String mrcServer;

	public static GameCanvas canvas2;

	public static int gameMode;

	public static Game_DINER2_1P midlet;

	public static int idleThreshold;

	public static int currentScreen;

	public static int connectState;

	private static boolean repaintPending;

	public static boolean canvasReady;

	public static Display display;

	public static int screenHeight;

	public static int screenWidth;

	public static Image backBuffer;

	private static String pushedScreen;

	public static GameScreen instance;

	public static long lastTickTime;

	private static boolean busy;

	public static int busyDrawn;

	public static int idleMode;

	public static Thread gameThread;

	public static Thread loopOwner;

	public static String demoUrl;

	public static String demoPlayExpiredText;

	public static String demoFailText;

	public static String demoCompleteText;

	public static String demoPurchaseText;

	public static String demoActivationCountText;

	public static String demoTimeLimitText;

	public static int demoTimeLimit;

	public static int demoFlags;

	public static boolean demoEnabled;

	public static String demoUpgrade;

	public static String demoUpgradeUrlText;

	public static String demoDenyAccessText;

	public static String demoSubscribe;

	public static String demoUnlimited;

	public static String demoPurchaseUrl;

	public static String demoPhoneError;

	public static String demoPhoneFail;

	public static String demoPhoneSucceed;

	public static String pendingAction;

	public static String titleName;

	public static String footerText2;

	public static String phoneText;

	public static String wapConfirm;

	public static boolean bigDisplay;

	public static boolean cheatsEnabled;

	public static boolean hideSound;

	public static boolean doubleBuffer;

	public static int canvasVariance;

	public static String midletVersion;

	public static int gameId;

	public static int inputFlags;

	public static int eventFlags;

	private static Command leftCommand;

	private static Command minusCommand;

	public static char[] leftSoftChars;

	public static char[] inputText;

	public static int leftPriority;

	public static int minusPriority;

	public static Sprite leftButton;

	public static Sprite rightButton;

	public static Sprite deleteButton;

	// Sentinel for an empty soft-key label; compared by identity
	private static final char[] emptyChars2;

	public static String langCode;

	public static String confirmLabel;

	public static char[] softCharsA;

	public static char[] softCharsB;

	public static char[] softCharsC;

	public static char[] softCharsD;

	public static char[] softCharsE;

	private static int[] resourceIds;

	public static char[] softCharsF;

	public static String[] formatArgs;

	public static int lives;

	public static boolean dirty;

	public static boolean ignoreNotify;

	public static int leftKeyCode;

	public static int rightKeyCode;

	public static int backKeyCode;

	public static int lastPress;

	public static int demoPlayLimit;

	public static int demoGameLimit;

	private static void loadAppProperties() {
		midletVersion = getAppProperty(midlet, "MIDlet-Version");
		if (midletVersion == null) {
			midletVersion = "0.0.0";
		}

		String softkey2 = getAppProperty(midlet, "Glu-Softkey-Reverse");
		boolean reverse = parseBoolean(softkey2);
		GameCanvas.setAltLabels(reverse);
		demoEnabled = parseBoolean(getAppProperty(midlet, "Glu-Demo-Enabled"));
		if (demoEnabled) {
			demoUrl = getAppProperty(midlet, "Glu-Demo-URL");
			demoPlayExpiredText = getAppProperty(midlet, "Glu-Demo-Play-Expired-Text");
			demoCompleteText = getAppProperty(midlet, "Glu-Demo-Time-Expired-URL-Text");
			demoCompleteText = formatMessage(demoCompleteText, new String[] { demoUrl });
			demoPurchaseText = getAppProperty(midlet, "Glu-Demo-Time-Expired-Prompt-Text");
			demoFailText = getAppProperty(midlet, "Glu-Demo-Upgrade-Prompt-Text");
			demoUpgradeUrlText = getAppProperty(midlet, "Glu-Demo-Upgrade-URL-Text");
			demoUpgradeUrlText = formatMessage(demoUpgradeUrlText, new String[] { demoUrl });
			demoActivationCountText = getAppProperty(midlet, "Glu-Demo-Info-Activation-Count-Text");
			demoTimeLimitText = getAppProperty(midlet, "Glu-Demo-Info-Time-Limit-Text");
			demoUpgrade = getAppProperty(midlet, "Glu-Demo-Upgrade");
			demoDenyAccessText = getAppProperty(midlet, "Glu-Demo-Deny-Access-Text");
			String timeLimitVal = getAppProperty(midlet, "Glu-Demo-Time-Limit");
			if (timeLimitVal != null) {
				demoFlags |= 2;
				demoTimeLimit = Integer.parseInt(timeLimitVal);
			}

			String playLimitVal = getAppProperty(midlet, "Glu-Demo-Play-Limit");
			if (playLimitVal != null) {
				demoFlags |= 4;
				demoPlayLimit = Integer.parseInt(playLimitVal);
			}

			String gameLimitVal = getAppProperty(midlet, "Glu-Demo-Game-Limit");
			if (gameLimitVal != null) {
				demoFlags |= 1;
				demoGameLimit = gameLimitVal == null ? 5 : Integer.parseInt(gameLimitVal);
			}

			demoSubscribe = getAppProperty(midlet, "Glu-Demo-Activation-Purchase-Subscribe");
			demoUnlimited = getAppProperty(midlet, "Glu-Demo-Activation-Purchase-Unlimited");
			demoPurchaseUrl = getAppProperty(midlet, "Glu-Demo-Activation-Purchase-URL");
			demoPhoneError = getAppProperty(midlet, "Glu-Demo-Upgrade-Phone-Number-Error");
			demoPhoneSucceed = getAppProperty(midlet, "Glu-Demo-Upgrade-Phone-Number-Succeed");
			demoPhoneFail = getAppProperty(midlet, "Glu-Demo-Upgrade-Phone-Number-Fail");
		}

		String variance = getAppProperty(midlet, "Glu-Canvas-Variance");
		canvasVariance = variance == null ? 0 : Integer.parseInt(variance);
		ignoreNotify = parseBoolean(getAppProperty(midlet, "Glu-Ignore-Notify"));
		pendingAction = getAppProperty(midlet, "Glu-Wap-Type");
		titleName = getAppProperty(midlet, "Glu-Wap-Menu");
		footerText2 = getAppProperty(midlet, "Glu-Wap-URL");
		phoneText = getAppProperty(midlet, "Glu-Wap-Text");
		wapConfirm = getAppProperty(midlet, "Glu-Wap-Confirm");
		hideSound = parseBoolean(getAppProperty(midlet, "Glu-No-Settings"));
		doubleBuffer = parseBoolean(getAppProperty(midlet, "Glu-Use-Double-Buffer"));
		cheatsEnabled = parseBoolean(getAppProperty(midlet, "Glu-Cheats-Enable"));
		localisationTest = parseBoolean(getAppProperty(midlet, "Glu-Test-Localisation"));
		String idleStr = getAppProperty(midlet, "Glu-Idle-Threshold");
		if (idleStr != null) {
			idleThreshold = Integer.parseInt(idleStr);
		}

		if (bigDisplay) {
			bigDisplay = parseBoolean(getAppProperty(midlet, "Glu-Mrc-Enabled"));
		}

		boolean mrcEnabled = parseBoolean(getAppProperty(midlet, "Glu-Mrc-Enabled"));
		bigDisplay = mrcEnabled;
		carrierDeviceId = getAppProperty(midlet, "CarrierDeviceId");
		carrierId = getAppProperty(midlet, "CarrierId");
		mrcServer = getAppProperty(midlet, "MRC-Server");
		String gameIdStr = getAppProperty(midlet, "Glu-Mrc-Game-Id");
		gameId = gameIdStr == null ? 0 : Integer.parseInt(gameIdStr);
		getAppProperty(midlet, "Glu-Sound-Type");
		setLocale(getAppProperty(midlet, "Glu-Locale"));

		String leftKeyStr = getAppProperty(midlet, "Glu-Left-Key-Code");
		leftKeyCode = leftKeyStr == null ? -6 : Integer.parseInt(leftKeyStr);
		String rightKeyStr = getAppProperty(midlet, "Glu-Right-Key-Code");
		rightKeyCode = rightKeyStr == null ? -7 : Integer.parseInt(rightKeyStr);
		String backKeyStr = getAppProperty(midlet, "Glu-Back-Key-Code");
		backKeyCode = backKeyStr == null ? -8 : Integer.parseInt(backKeyStr);
	}

	private static void initResources() {
		queueLoad(622723328);
		queueLoad(622723929);
		queueLoad(0);
		queueLoad(0);
		queueLoad(0);
		preloadQueued();
		langCode = getText(570360347);
		confirmLabel = getText(570360349);
		String okText = getText(570360348);
		formatArgs[0] = okText;
		softCharsE = okText.toCharArray();
		String deleteText = getText(570360282);
		softCharsA = deleteText.toCharArray();
		String cancelText = getText(570360350);
		softCharsB = cancelText.toCharArray();
		String clearText = getText(570360281);
		softCharsD = clearText.toCharArray();
		String canText = getText(570360351);
		softCharsC = canText.toCharArray();
		resourceIds = loadIntArray(0);
		endText = getText(570360345);
		labelPause = getText(570360346);
		leftButton = loadSprite(572130180);
		rightButton = loadSprite(572130181);
		deleteButton = loadSprite(572130182);
		int buttonHeight = leftButton.height;
		bottomReserve = Math.max(buttonHeight, rightButton.height);
		borderTile = loadSprite(572130177);
		updateBorderWidth();
		cornerSprite = loadSprite(572130178);
		byte[] backgroundBlob = loadResource(572130179);
		background = newBlock(backgroundBlob);
		instance = new GameScreen(572261256, 589038471);
		unloadPending();
	}

	private static void readSaveData() {
		boolean loaded = false;
		if (hasRecordStore(0)) {
			try {
				byte[] rec = readRecord(0, 1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
				readScores(in);
				in.close();
				loaded = true;
			} catch (IOException e) {
				deleteRecordStore(0);
			}
		}

		if (!loaded) {
			resetScores();
		}
	}

	private static void writeSaveData() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
			DataOutputStream out = new DataOutputStream(buffer);
			writeScores(out);
			int padding = 512 - buffer.size();
			while (padding-- > 0) {
				buffer.write(0);
			}

			out.close();
			writeRecord(0, 1, buffer.toByteArray());
		} catch (IOException e) {
		}
	}

	// Finds the locale's index in a NUL-separated list; unknown locales fall back to 0
	private static void setLocale(String locale) {
		if ("multi".equals(locale)) {
			return;
		}

		String values = "en\u0000";
		int idx = 0;
		int start = 0;
		int end;
		while (((end = values.indexOf(0, start)) != -1) && (!"en\u0000".substring(start, end).equals(locale))) {
			start = end + 1;
			++idx;
		}

		if (end == -1) {
			idx = 0;
		}

		setDefaultLayer(readIntAt("\u0800\u001d", idx));
		readIntAt("\u0000\u0001", idx);
	}

	public static void runLoop() {
		Thread thread = Thread.currentThread();
		while (loopOwner != null) {
			sleepMillis(50L);
			if (gameThread != thread) {
				return;
			}
		}

		loopOwner = thread;
		while (gameThread == loopOwner) {
			try {
				long now = System.currentTimeMillis();
				long dt = now - lastTickTime + 1L;
				lastTickTime = now;
				if (idleThreshold > 0 && dt > idleThreshold) {
					pauseGame();
					resumeGame();
				}

				if (canvasReady || busy) {
					sleepMillis(50L);
				} else {
					dispatchEvent3(-2000000009, (int) dt, null);
					if (currentScreen < 0) {
						handleState(currentScreen);
					}
				}

				((Canvas) canvas2).repaint();
				repaintPending = true;
				((Canvas) canvas2).serviceRepaints();
				long sleep = 100L;
				if (idleMode == 0) {
					sleep = Math.max(0L - (System.currentTimeMillis() - now), 5L);
				}

				if (sleep > 0L) {
					sleepMillis(sleep);
				}
			} catch (Exception e) {
				if (cheatsEnabled) {
					e.printStackTrace();
					debugPrint("Ex in Control.run() (trace=\"" + deviceName + "\"): " + e.toString(), true);
					gameThread = null;
				}
			}
		}

		loopOwner = null;
	}

	private static synchronized boolean dispatchEvent3(int msgId, int arg1, Object arg2) {
		boolean result = false;
		try {
			switch (gameMode) {
			case 0:
				result = dispatchEvent2(msgId, arg1, arg2);
				break;
			case 1:
				result = handleMenuEvent(msgId, arg1, arg2);
				break;
			case 2:
				result = handleMessage(msgId, arg1, arg2);
				break;
			case 3:
				result = processEvent(msgId, arg1, arg2);
			}

			if (!result) {
				boolean commandResult = handleSystemEvent(msgId, arg1);
				result = commandResult | dispatchEvent(msgId, arg1, arg2);
			}
		} catch (Exception e) {
			if (cheatsEnabled) {
				e.printStackTrace();
				debugPrint("Ex in Control.event() [" + blankText() + "] (trace=\"" + getDeviceName() + "\"): " + e.toString(), true);
				gameThread = null;
			}
		}

		return result;
	}

	private static void handleState(int state) {
		int next = -1;
		switch (gameMode) {
		case -2:
			next = 0;
			break;
		case 0:
			next = 1;
			break;
		case 1:
			if (state == -1) {
				clearFlags();
				eventFlags = 0;
				stopMusic();
				releasePlayer(184550241);
				next = 2;
				break;
			}

			if (state == -2) {
				showScreen(pendingAction, footerText2, 0, phoneText, wapConfirm);
			} else {
				Object[] objs = defaultObjects;
				int[] ints = defaultInts;
				setData(ints, objs);
			}

			next = 3;
			break;
		case 2:
			switch (state) {
			case -2000000000:
				next = 1;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (state) {
			case -1:
				pushedScreen = null;
				next = 1;
				break;
			default:
				next = -3;
			}
			break;
		}

		if (next == -3) {
			gameThread = null;
			quit();
		} else if (next != -1) {
			dispatchEvent3(-2000000008, 0, null);
			System.gc();
			gameMode = next;
			clearFlags();
			eventFlags = 0;
			enterMenu(false);
		}
	}

	private static void showScreen(String pushPopArg, String script, int countID, String resText, String bonus2) {
		if (pushPopArg != null && pushPopArg.equals("push")) {
			pushedScreen = script;
		}

		int[] types = new int[10];
		Object[] data = cloneDefaults();
		if (pushedScreen != null) {
			types[1] = 2;
			types[2] = -2000000000;
		} else {
			types[1] = -1;
		}

		if (countID != 0) {
			types[0] = 0;
			data[0] = new Integer(countID);
		} else if (resText != null) {
			types[0] = 1;
			String bonus = unescape(resText);
			data[1] = replaceAll(bonus, "%U", script == null ? "" : script);
		} else {
			types = defaultInts;
		}

		if (bonus2 != null) {
			data[2] = bonus2;
		}

		setData(types, data);
	}

	public static void enterMenu(boolean login) {
		if (login) {
			setIdle(true);
			startThread(2, null);
		} else {
			dispatchEvent3(-2000000005, 0, null);
			preloadQueued();
			dispatchEvent3(-2000000006, 0, null);
			unloadPending();
			dispatchEvent3(-2000000007, 0, null);
			setIdle(false);
		}
	}

	public static void releaseResources() {
		handleMenuEvent(-2000000005, 0, null);
		if (resourceIds != null) {
			for (int i = 0; i < resourceIds.length; ++i) {
				queueLoad(resourceIds[i]);
			}
		}

		queueLoad(0);
		queueLoad(0);
		resourceIds = null;
	}

	public static void ensureDefaultStrings() {
		handleMenuEvent(-2000000006, 0, null);
		if (demoPlayExpiredText == null) {
			demoPlayExpiredText = getText(0);
		}

		if (phoneText == null) {
			phoneText = getText(0);
		}

	}

	private static void quit() {
		if (pushedScreen != null) {
			GameCanvas.requestUrl(midlet, pushedScreen);
		}

		stopMusic();
		((MIDlet) midlet).notifyDestroyed();
	}

	public static boolean handleSoftKey(int keyCode) {
		return processKey(keyCode, true);
	}

	private static boolean processKey(int keyCode, boolean isKeyCode) {
		Command cmd = null;
		char[] chars = null;
		int base = keyCode;
		if ((base == leftKeyCode || base == -leftKeyCode)) {
			cmd = (GameCanvas.altLabels) ? minusCommand : leftCommand;
		} else if (base != rightKeyCode && base != -rightKeyCode) {
			if (base == backKeyCode) {
				cmd = minusCommand;
			} else {
				return false;
			}
		} else {
			cmd = (GameCanvas.altLabels) ? leftCommand : minusCommand;
		}

		if (isKeyCode) {
			chars = (cmd.equals(leftCommand)) ? leftSoftChars : inputText;
			if (chars != emptyChars2) {
				handleCommand(cmd);
			}
		}

		return true;
	}

	public static void paint(Graphics g) {
		if (!repaintPending) {
			return;
		}

		try {
			Graphics targetGraphics = backBuffer != null ? backBuffer.getGraphics() : g;
			String text;
			int baseY;
			if (canvasReady) {
				fillScreen(targetGraphics, 0);
				targetGraphics.setColor(16777215);
				targetGraphics.drawString("PAUSED", screenWidth / 2, 0, 17);
			} else if (busy) {
				switch (connectState) {
				case 1:
					text = "Connecting";
					break;
				case 2:
					text = getText(570360346);
					break;
				default:
					text = "Processing";
				}

				int boxW = 100;
				int boxH = 30;
				int boxX = (screenWidth - boxW) / 2;
				int boxY = (screenHeight - boxH) / 2;
				if (busyDrawn == 0) {
					targetGraphics.setColor(0);
					targetGraphics.fillRoundRect(boxX, boxY, boxW, boxH, 5, 5);
					targetGraphics.setColor(15906560);
					targetGraphics.drawRoundRect(boxX, boxY, boxW, boxH, 5, 5);
					targetGraphics.drawRoundRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2, 5, 5);
					++busyDrawn;
				}

				targetGraphics.setColor(nextRandom(16777215));
				int textWidth = Font.getDefaultFont().stringWidth(text);
				int textX = boxX + (boxW - textWidth) / 2;
				baseY = boxY + (boxH - Font.getDefaultFont().getHeight()) / 2;
				targetGraphics.drawString(text, textX, baseY, 0);
			} else {
				if (dirty) {
					paintFrame(targetGraphics, true);
					dirty = false;
				}

				dispatchEvent3(-2000000010, 0, targetGraphics);
				if (lives > 0) {
					clipToScreen(targetGraphics);
					drawSoftKeys(targetGraphics, instance.lineHeight - lives);
				}
			}

			if (backBuffer != null) {
				g.drawImage(backBuffer, 0, 0, 0);
			}

			repaintPending = false;
		} catch (Exception e) {
			if (cheatsEnabled) {
				e.printStackTrace();
				debugPrint("Ex in Control.paint() (trace=\"" + getDeviceName() + "\"): " + e.toString(), true);
				gameThread = null;
			}
		}
	}

	private static void requestRepaint() {
		repaintPending = true;
		((Canvas) canvas2).repaint();
		((Canvas) canvas2).serviceRepaints();
	}

	private static void setIdle(boolean on) {
		busy = on;
		busyDrawn = 0;
	}

	public static void pauseGame() {
		if (!canvasReady) {
			stopMusic();
			dispatchEvent3(-2000000001, 0, null);
			clearEventFlags();
			clearFlags();
			gameThread = null;
			canvasReady = true;
			setLoading(true);
		}
	}

	public static void resumeGame() {
		soundOn = true;
		dirty = true;
		if (canvasReady) {
			canvasReady = false;
			setLoading(false);
			clearEventFlags();
			clearFlags();
			dispatchEvent3(-2000000002, 0, null);
			resetState();
		}
	}

	private static boolean hasFlag(int mask) {
		if ((inputFlags & mask) == mask) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean takeFlag(int mask) {
		boolean result = hasFlag(mask);
		inputFlags &= ~mask;
		return result;
	}

	public static void addFlag(int mask) {
		if (gameMode != 2 || currentScreen != 0) {
			if (currentScreen != 25) {
				if (mask == 32768) {
					mask = 16;
				} else if (mask == 65536) {
					mask = 64;
				} else if (mask == 16384) {
					mask = 32;
				}
			}
		}

		inputFlags |= mask;
	}

	private static void clearFlags() {
		inputFlags = 0;
	}

	public static void addEventFlag(int eventFlag) {
		if (eventFlag != 4194304) {
			if (eventFlag != 2097152) {
				eventFlags |= eventFlag;
			}
		}
	}

	public static void clearEventFlags() {
		eventFlags = 0;
	}

	public static void handleCommand(Command cmd) {
		if (cmd != null) {
			int priority;
			if ((priority = cmd.getPriority()) == leftPriority) {
				addFlag(4194304);
			} else if (priority == minusPriority) {
				addFlag(2097152);
			}

		}
	}

	private static void drawSoftKeys(Graphics g, int offset) {
		int margin = (gameMode == 2 && currentScreen == 0) ? 0 : GameScreen.margin;
		Sprite leftSprite = leftButton;
		Sprite rightSprite = rightButton;
		char[] leftText = (GameCanvas.altLabels) ? inputText : leftSoftChars;
		Sprite leftSoftSprite = (GameCanvas.altLabels) ? rightSprite : leftSprite;
		if (leftText != emptyChars2) {
			if (String.valueOf(leftText).trim().equals("DELETE".trim())) {
				leftSoftSprite = deleteButton;
			}

			leftSoftSprite.paintAnchored(g, margin + 1, screenHeight + offset - margin, 36);
		}

		char[] rightText = (GameCanvas.altLabels) ? leftSoftChars : inputText;
		Sprite rightSoftSprite = (GameCanvas.altLabels) ? leftSprite : rightSprite;
		if (rightText != emptyChars2) {
			if (String.valueOf(rightText).trim().equals("DELETE".trim())) {
				rightSoftSprite = deleteButton;
			}

			rightSoftSprite.paintAnchored(g, screenWidth - margin - 1 + 0, screenHeight + offset - margin, 40);
		}

	}

	private static void setSoftKeys(int flags) {
		switch (flags & 5) {
		case 1:
			leftSoftChars = softCharsE;
			break;
		case 4:
			leftSoftChars = softCharsA;
			break;
		default:
			leftSoftChars = emptyChars2;
			break;
		}

		switch (flags & 58) {
		case 2:
			inputText = softCharsB;
			break;
		case 8:
			inputText = softCharsC;
			break;
		case 16:
			inputText = softCharsD;
			break;
		case 32:
			inputText = softCharsF;
			break;
		default:
			inputText = emptyChars2;
		}

		lives = instance.lineHeight;
	}

	private static Thread startThread(int eventId, Object[] args) {
		connectState = eventId;
		Thread t = new Thread(midlet);
		t.start();
		return t;
	}

	private static boolean checkPlayLimit() {
		if (demoPlayLimit <= 0) {
			return true;
		} else {
			if (hasRecordStore(1)) {
				byte[] rec = readRecord(1, 1);
				lastPress = rec[0];
			} else {
				lastPress = demoPlayLimit;
			}

			if (lastPress > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	private static void consumePlay() {
		if (!(demoPlayLimit <= 0)) {
			--lastPress;
			writeRecord(1, 1, new byte[] { (byte) lastPress });
		}
	}

	private static void resetPending() {
		int[] keys = loadIntArray(622723950);

		for (int i = 0; i < keys.length; i++) {
			int key = keys[i];
			cachePlayer(key);
		}
	}

	public static void scheduleEvent(int event) {
		if (event > 0) {
			stopMusic();
			playSoundEffect(event, 1);
		}
	}

	private static int[] newBitSet(int bits) {
		return new int[(bits + 31) / 32];
	}

	private static boolean testBit(int[] bits, int n) {
		if ((bits[n / 32] & (1 << n % 32)) != 0) {
			return true;
		} else {
			return false;
		}
	}
}
