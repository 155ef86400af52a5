// Central game class.
public final class Game {

    // ---- Instance layout (font metrics) ----
    private Font font;
    private int spacing;
    private int lineHeight;

    // ---- Menu texts ----
    private static String creditsText;
    private static String helpText;
    private static String backLabel;
    private static String footerText;
    private static String retryText2;
    private static String helpText2;
    private static String failText;
    private static String okText;
    private static String fullText;
    private static String footerText2;
    private static int mode2;
    private static String pendingCommandText;
    private static int lastKey;
    private static SpriteFrame[] menuFrames;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static boolean active;
    private static int rowCount;
    private static int menuScroll;
    private static int menuSelection;
    private static boolean needsFullRepaint = true;
    private static SpriteFrame titleFrame;
    private static int border;

    // ---- Resource tables ----
    static short[] shortData;
    static byte[] byteData;
    private static byte[] byteBuffer;
    static SpriteFrame[] frames;
    static short[][] shortTables;
    private static boolean[] loadedFlags;
    static byte[][] resources;
    private static short[] shortValues;
    private static String levelLabel;
    private static String soundLabel;
    private static int[] sceneIds;
    private static Object[] buttonFrames;
    private static int langIndex;
    private static boolean paused;
    private static boolean verbose;
    private static int[] currentLevel;
    private static boolean[] levelFlags;
    private static Sprite sprite;
    public static int[][] gridLayout;
    private static Slot[] slots;

    // Audio
    private static boolean soundOn;
    private static Sound music;
    private static Hashtable soundTable;  // loaded sounds by id

    // ---- App / canvas ----
    private static GameCanvas gameCanvas;      // main canvas instance
    private static int transitionFlag;
    public static GameMIDlet midlet;
    private static int idleThreshold;
    private static int phase2;
    public static int connectState;
    private static boolean needsPaint;
    private static boolean gamePaused;
    private static int screenHeight;
    private static int screenWidth;
    private static Image offscreenImage; // double buffer
    private static String menuLabel;
    private static Game self;

    // ---- Main loop timing ----
    private static long lastTickTime;
    private static boolean loading;
    private static int pauseFrame;
    public static int sleepMode;
    private static Thread gameThread;
    private static Thread loopThread;

    // ---- Application properties ----
    private static String demoUrl;
    private static String titleLabel;
    private static int demoDuration;
    private static int flags;
    private static int demoMode;
    private static boolean demoActive;
    private static int upSell;
    private static boolean noSettings;
    private static boolean useDoubleBuffer;
    private static boolean doubleBuffer;
    private static int canvasVariance;
    private static String version;

    // ---- Input ----
    private static int pendingFlags;
    private static int pendingFlagsAlt;
    private static Command plusCommand;
    private static Command minusCommand;

    // Soft key imagery
    private static char[] leftKeyImage;
    private static char[] rightKeyImage;
    private static int leftKeyPriority;
    private static int rightKeyPriority;
    private static SpriteFrame leftKeyFrame;
    private static SpriteFrame rightKeyFrame;
    private static final char[] emptyKeyImage;
    private static String okText2;
    private static char[] leftKeyImageB;
    private static char[] rightKeyImageA;
    private static char[] rightKeyImageB;
    private static char[] rightKeyImageC;
    private static char[] leftKeyImageA;
    private static int[] loadedAssetIds;
    private static char[] rightKeyImageD;
    private static int softKeyBarHeight;
    private static boolean needsRedraw;
    public static boolean ignoreNotify;
    private static int leftKeyCode;
    private static int rightKeyCode;
    public static int backKeyCode;
    private static int demoLevels;

    /* -------------------------------------------------------------------
     * Builds and returns the main GameCanvas. Reads app properties,
     * creates canvas commands, creates offscreen image, and restores saved
     * state from the record store. */
    public static GameCanvas initGame() {
        if ((version = getAppProp(midlet, "MIDlet-Version")) == null) {
            version = "0.0.0";
        }
        String prop;
        if ((prop = getAppProp(midlet, "ms-skPos")) != null) {
            GameCanvas.setSoftKeysSwapped(parseBool(prop));
        }
        if ((prop = getAppProp(midlet, "ms-demoMode")) != null) {
            demoMode = Integer.parseInt(prop);
        }
        if (demoMode != 0) {
            demoActive = true;
        } else {
            demoActive = false;
        }
        if (demoActive) {
            demoUrl = getAppProp(midlet, "ms-demoUrl");
            String durationProp;
            if ((durationProp = getAppProp(midlet, "ms-demoDuration")) != null) {
                flags |= 0x02;
                if ((demoDuration = Integer.parseInt(durationProp)) <= 0) {
                    demoDuration = 60;
                }
            } else {
                String levelsProp = getAppProp(midlet, "ms-demoLevels");
                flags |= 0x01;
                if ((demoLevels = (levelsProp == null ? 3 : Integer.parseInt(levelsProp))) <= 0) {
                    demoLevels = 3;
                }
            }
        }
        if ((prop = getAppProp(midlet, "Glu-Canvas-Variance")) == null) {
            canvasVariance = 0;
        } else {
            canvasVariance = Integer.parseInt(prop);
        }
        ignoreNotify = parseBool(getAppProp(midlet, "Glu-Ignore-Notify"));
        if ((prop = getAppProp(midlet, "ms-upSell")) != null) {
            upSell = Integer.parseInt(prop);
        }
        noSettings = parseBool(getAppProp(midlet, "Glu-No-Settings"));
        useDoubleBuffer = parseBool(getAppProp(midlet, "Glu-Use-Double-Buffer"));
        verbose = parseBool(getAppProp(midlet, "Glu-Test-Localisation"));
        if ((prop = getAppProp(midlet, "Glu-Idle-Threshold")) != null) {
            idleThreshold = Integer.parseInt(prop);
        }
        getAppProp(midlet, "Glu-Sound-Type");
        String langProp = getAppProp(midlet, "ms-multiLang");
        if (!"1".equals(langProp) && !"multi".equals(langProp)) {
            // find the requested language in the NUL-separated list
            int langIdx = 0;
            int cursor = 0;
            int nextNul;
            while ((nextNul = "en\0".indexOf(0, cursor)) != -1
                    && !"en\0".substring(cursor, nextNul).equals(langProp)) {
                cursor = nextNul + 1;
                langIdx++;
            }
            if (nextNul == -1) {
                langIdx = 0;
            }
            langIndex = readIntAt("\u0800\n", langIdx);
            readIntAt("\0\u0001", langIdx);
        }
        leftKeyCode = (prop = getAppProp(midlet, "Glu-Left-Key-Code")) == null
                ? -6 : Integer.parseInt(prop);
        rightKeyCode = (prop = getAppProp(midlet, "Glu-Right-Key-Code")) == null
                ? -7 : Integer.parseInt(prop);
        backKeyCode = (prop = getAppProp(midlet, "Glu-Back-Key-Code")) == null
                ? 255 : Integer.parseInt(prop);
        if (GameCanvas.softKeysSwapped) {
            leftKeyPriority = 2;
            rightKeyPriority = 1;
        } else {
            leftKeyPriority = 1;
            rightKeyPriority = 2;
        }
        plusCommand = new Command("+", Command.SCREEN, leftKeyPriority);
        minusCommand = new Command("-", Command.SCREEN, rightKeyPriority);
        gameCanvas = new GameCanvas();
        transitionFlag = -2;
        gamePaused = true;
        doubleBuffer = useDoubleBuffer;
        int canvasWidth = ((Canvas) gameCanvas).getWidth();
        int canvasHeight = ((Canvas) gameCanvas).getHeight() + canvasVariance;
        if (doubleBuffer && (canvasHeight != screenHeight || canvasWidth != screenWidth)) {
            offscreenImage = Image.createImage(canvasWidth, canvasHeight);
        }
        screenWidth = canvasWidth;
        screenHeight = canvasHeight;
        handleInput(-2000000004, 0, null);
        handleCommand(-2000000004, 0, null);
        handleMessage2(-2000000004, 0, null);
        handleSlot(-2000000004, 0, null);
        saveSlots(2);
        currentLevel = new int[15];
        levelFlags = new boolean[15];
        boolean restored = false;
        if (hasStoreData(0)) {
            try {
                DataInputStream di = new DataInputStream(new ByteArrayInputStream(
                        loadStoreData(0, 1)));
                readState(di);
                di.close();
                restored = true;
            } catch (IOException e) {
                resetStore(0);
            }
        }
        if (!restored) {
            resetState();
        }
        changeState(0);
        return gameCanvas;
    }

    /* -------------------------------------------------------------------
     * Persistence
     * ------------------------------------------------------------------- */

    // Writes the persistent state, then pads it to 512 bytes.
    private static void saveSettings() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(0x200);
            DataOutputStream dos = new DataOutputStream(bos);
            writeState(dos);
            while (bos.size() < 512) {
                bos.write(0);
            }
            saveStoreData(0, 1, bos.toByteArray());
            bos.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }

    /* -------------------------------------------------------------------
     * Main loop
     * ------------------------------------------------------------------- */

    // Main loop body: measure elapsed time, idle-kick, tick, repaint, sleep.
    public static void runLoop() {
        Thread thread = Thread.currentThread();
        while (loopThread != null) {
            sleepMillis(50L);
            if (gameThread != thread) {
                return;
            }
        }
        loopThread = thread;
        while (gameThread == loopThread) {
            long start = System.currentTimeMillis();
            try {
                long delta = (start - lastTickTime) + 1;
                lastTickTime = start;
                if (idleThreshold > 0 && delta > idleThreshold) {
                    pauseGame();
                    resumeGame();
                }
                if (!gamePaused && !loading) {
                    dispatch(-2000000009, (int) delta, null);
                    if (phase2 < 0) {
                        changeState(phase2);
                    }
                } else {
                    sleepMillis(50L);
                }

                ((Canvas) gameCanvas).repaint();
                needsPaint = true;
                ((Canvas) gameCanvas).serviceRepaints();
                long frameMs = 100L;
                if (sleepMode == 0) {
                    long elapsed = System.currentTimeMillis() - start;
                    frameMs = Math.max(0L - elapsed, 5L);
                }
                if (frameMs > 0) {
                    sleepMillis(frameMs);
                }
            } catch (Exception ignored) {
            }
        }
        loopThread = null;
    }

    /* -------------------------------------------------------------------
     * Message dispatch
     * ------------------------------------------------------------------- */

    private static synchronized boolean dispatch(int msg, int arg, Object data) {
        boolean consumed = false;
        try {
            switch (transitionFlag) {
            case 0:
                consumed = handleInput(msg, arg, data);
                break;
            case 1:
                consumed = handleCommand(msg, arg, data);
                break;
            case 2:
                consumed = handleMessage2(msg, arg, data);
                break;
            case 3:
                consumed = handleSlot(msg, arg, data);
                break;
            }
            if (!consumed) {
                if (active && mode2 >= 0) {
                    switch (msg) {
                    case -2000000009: {
                        boolean confirmed = takeFlag(4194304) || takeFlag(16);
                        if (!confirmed) {
                            if (takeFlag(2097152)) {
                                if ((mode2 == 2 && transitionFlag != 0 && phase2 != 2000000001)
                                        || mode2 == 3) {
                                    showDialogOfType(1, levelLabel, null);
                                } else if (mode2 == 4) {
                                    lastKey = 0;
                                    showDialogOfType(0, soundLabel, null);
                                }
                            }
                            break;
                        }

                        String cmd = stopMusicLabel();
                        if (cmd == null) {
                            break;
                        }
                        switch (mode2) {
                        case 0:
                            lastKey = rowCount;
                            if (cmd.equals(backLabel)) {
                                pendingCommandText = failText;
                            } else if (cmd.equals(footerText)) {
                                pendingCommandText = okText;
                            } else if (cmd.equals(helpText2)) {
                                pendingCommandText = footerText2;
                            } else if (cmd.equals(retryText2)) {
                                pendingCommandText = fullText;
                            } else {
                                break;
                            }
                            showDialogOfType(4, cmd, null);
                            break;
                        case 1:
                            if (cmd.startsWith(creditsText)) {
                                showDialogOfType(3, creditsText, null);
                            } else if (cmd.startsWith(helpText)) {
                                showDialogOfType(2, null, null);
                            }
                            break;
                        case 2:
                            mode2 = okText2.equals(cmd) ? -2 : -1;
                            if (transitionFlag == 1 && phase2 == 5) {
                                if (mode2 == -1) {
                                    resetState();
                                }
                                showDialogOfType(1, levelLabel, null);
                            }
                            break;
                        case 3: {
                            soundOn = !soundOn;
                            if (soundOn) {
                                playSound(251658771);
                            } else if (!soundOn) {
                                stopMusic();
                            }
                            showDialogOfType(3, creditsText, null);
                            break;
                        }
                        }
                        break;
                    }
                    }
                }
                consumed = false | handleMessage(msg, arg, data);
            }
        } catch (Exception ignored) {
        }
        return consumed;
    }

    private static void changeState(int code) {
        int next = -1;
        switch (transitionFlag) {
        case -2:
            next = 0;
            break;
        case 0:
            next = 1;
            break;
        case 1:
            if (code == -1) {
                pendingFlags = 0;
                pendingFlagsAlt = 0;
                stopMusic();
                if (soundTable != null) {
                    Sound sound = (Sound) soundTable.remove(new Integer(251658770));
                    if (sound != null) {
                        sound.release();
                    }
                }
                next = 2;
            } else {
                applyScene(sceneIds, buttonFrames);
                next = 3;
            }
            break;
        case 2:
            if (code == -2000000000) {
                next = 1;
            }
            break;
        case 3:
            if (code == -1) {
                menuLabel = null;
                next = 1;
            } else {
                next = -3;
            }
            break;
        }
        if (next == -3) {
            gameThread = null;
            ((MIDlet) midlet).notifyDestroyed();
            return;
        }
        if (next != -1) {
            dispatch(-2000000008, 0, null);
            System.gc();
            transitionFlag = next;
            pendingFlags = 0;
            pendingFlagsAlt = 0;
            finishTransition(false);
        }
    }

    public static void finishTransition(boolean flag) {
        dispatch(-2000000005, 0, null);
        flushPending();
        dispatch(-2000000006, 0, null);
        freeSlots();
        dispatch(-2000000007, 0, null);
        boolean dispatchExtra = false;
        loading = false;
        pauseFrame = 0;
    }

    public static void unloadAll() {
        handleCommand(-2000000005, 0, null);
        if (loadedAssetIds != null) {
            for (int i = 0; i < loadedAssetIds.length; i++) {
                pushPending(loadedAssetIds[i]);
            }
        }
        pushPending(0);
        pushPending(0);
        loadedAssetIds = null;
    }

    public static void loadAssets() {
        handleCommand(-2000000006, 0, null);
        if (titleLabel == null) {
            titleLabel = lookupString(0);
        }
    }

    /* -------------------------------------------------------------------
     * Input
     * ------------------------------------------------------------------- */

    protected static boolean handleKey(int keyCode) {
        Command cmd = null;
        if (keyCode == leftKeyCode || keyCode == -leftKeyCode) {
            cmd = GameCanvas.softKeysSwapped ? minusCommand : plusCommand;
        } else if (keyCode == rightKeyCode || keyCode == -rightKeyCode) {
            cmd = GameCanvas.softKeysSwapped ? plusCommand : minusCommand;
        } else if (keyCode == backKeyCode) {
            cmd = minusCommand;
        } else {
            return false;
        }
        char[] image = cmd.equals(plusCommand) ? leftKeyImage : rightKeyImage;
        if (image != emptyKeyImage) {
            onCommand(cmd);
        }
        return true;
    }

    /* -------------------------------------------------------------------
     * Paint
     * ------------------------------------------------------------------- */

    public static void paint(Graphics g) {
        if (!needsPaint) {
            return;
        }
        try {
            Graphics target;
            if (offscreenImage != null) {
                target = offscreenImage.getGraphics();
            } else {
                target = g;
            }
            if (gamePaused) {
                clearScreen(target, 0);
                target.setColor(0xFFFFFF);
                target.drawString("PAUSED", screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            } else if (loading) {
                String text;
                switch (connectState) {
                case 1:
                    text = "Connecting";
                    break;
                case 2:
                    text = lookupString(570360158);
                    break;
                default:
                    text = "Processing";
                    break;
                }
                int cx = (screenWidth - 100) / 2;
                int cy = (screenHeight - 30) / 2;
                if (pauseFrame == 0) {
                    target.setColor(0);
                    target.fillRoundRect(cx, cy, 100, 30, 5, 5);
                    target.setColor(0xF2B700);
                    target.drawRoundRect(cx, cy, 100, 30, 5, 5);
                    target.drawRoundRect(cx + 1, cy + 1, 98, 28, 5, 5);
                    pauseFrame++;
                }
                target.setColor(randomBelow(0xFFFFFF));
                target.drawString(text,
                        cx + (100 - Font.getDefaultFont().stringWidth(text)) / 2,
                        cy + (30 - Font.getDefaultFont().getHeight()) / 2, 0);
            } else {
                if (needsRedraw) {
                    paintFrame(target, true);
                    needsRedraw = false;
                }
                dispatch(-2000000010, 0, target);
                if (softKeyBarHeight > 0) {
                    resetClip(target);
                    int reservedH = self.lineHeight - softKeyBarHeight;
                    int y = screenHeight + reservedH;
                    int margin = (phase2 == 0 && transitionFlag == 2) ? 0 : border;
                    char[] leftImg = GameCanvas.softKeysSwapped ? rightKeyImage : leftKeyImage;
                    SpriteFrame leftIcon = GameCanvas.softKeysSwapped ? rightKeyFrame : leftKeyFrame;
                    if (leftImg != emptyKeyImage) {
                        leftIcon.drawAnchored(target, margin, y - margin, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    char[] rightImg = GameCanvas.softKeysSwapped ? leftKeyImage : rightKeyImage;
                    SpriteFrame rightIcon = GameCanvas.softKeysSwapped ? leftKeyFrame : rightKeyFrame;
                    if (rightImg != emptyKeyImage) {
                        rightIcon.drawAnchored(target, screenWidth - margin, y - margin, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                }
            }
            if (offscreenImage != null) {
                g.drawImage(offscreenImage, 0, 0, 0);
            }
            needsPaint = false;
        } catch (Exception ignored) {
        }
    }

    protected static void pauseGame() {
        if (!gamePaused) {
            stopMusic();
            dispatch(-2000000001, 0, null);
            paused = true;
            pendingFlagsAlt = 0;
            gameThread = null;
            gamePaused = true;
        }
    }

    protected static void resumeGame() {
        needsFullRepaint = true;
        needsRedraw = true;
        if (gamePaused) {
            gamePaused = false;
            paused = false;
            dispatch(-2000000002, 0, null);
            lastTickTime = System.currentTimeMillis();
            (gameThread = new Thread(gameCanvas)).start();
        }
    }

    /* -------------------------------------------------------------------
     * Key flags
     * ------------------------------------------------------------------- */

    private static boolean isFlagSet(int mask) {
        if ((pendingFlags & mask) == mask) {
            return true;
        }
        return false;
    }

    // Tests the given key flags and clears them.
    private static boolean takeFlag(int mask) {
        boolean set = isFlagSet(mask);
        pendingFlags &= ~mask;
        return set;
    }

    public static synchronized void keyPressed(int key) {
        if (transitionFlag != 2 || phase2 != 0) {
            if (key == 32768) {
                key = 16;
            } else if (key == 65536) {
                key = 64;
            } else if (key == 16384) {
                key = 32;
            }
        }
        pendingFlags |= key;
    }

    public static void keyHeld(int key) {
        if (key != 4194304 && key != 2097152) {
            pendingFlagsAlt |= key;
        }
    }

    public static void clearHeldKeys() {
        pendingFlagsAlt = 0;
    }

    public static void onCommand(Command command) {
        if (command != null) {
            int priority;
            if ((priority = command.getPriority()) == leftKeyPriority) {
                keyPressed(4194304);
                return;
            }
            if (priority == rightKeyPriority) {
                keyPressed(2097152);
            }
        }
    }

    /* -------------------------------------------------------------------
     * Key image update helpers
     * ------------------------------------------------------------------- */

    private static void setSoftKeys(int mask) {
        switch (mask & 5) {
        case 1:
            leftKeyImage = leftKeyImageA;
            break;
        case 4:
            leftKeyImage = leftKeyImageB;
            break;
        default:
            leftKeyImage = emptyKeyImage;
            break;
        }
        switch (mask & 0x3a) {
        case 2:
            rightKeyImage = rightKeyImageA;
            break;
        case 8:
            rightKeyImage = rightKeyImageB;
            break;
        case 16:
            rightKeyImage = rightKeyImageC;
            break;
        case 32:
            rightKeyImage = rightKeyImageD;
            break;
        default:
            rightKeyImage = emptyKeyImage;
            break;
        }
        softKeyBarHeight = self.lineHeight;
    }

    // Starts the MIDlet's worker thread for the given connection state.
    private static Thread startThread(int state, Object[] args) {
        connectState = state;
        Thread thread;
        (thread = new Thread(midlet)).start();
        return thread;
    }

    public static void playSound(int soundId) {
        if (soundId > 0) {
            stopMusic();
            if (soundOn && soundId != 0) {
                Sound sound = null;
                if (soundTable != null) {
                    sound = (Sound) soundTable.get(new Integer(soundId));
                }
                if (sound == null) {
                    sound = loadSound(soundId);
                }
                if (music != null) {
                    music.stop();
                }
                try {
                    sound.play(1);
                    music = sound;
                } catch (Exception ignored) {
                }
            }
        }
    }
}
