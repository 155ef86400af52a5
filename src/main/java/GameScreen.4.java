import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameScreen {
    private Font font;
    private int lineHeight;
    private short[] glyphOffsets;
    private short[] glyphWidths;
    private byte[] glyphData;
    private byte[] glyphIndex;
    private byte[] glyphMask;
    public static String title;
    public static String vendor;
    public static String version;
    public static String noticeText;
    public static String[] texts;
    private static String[] messages;
    public static int appState = -3;
    public static boolean soundEnabled;
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static char[] inputDigits = new char[10];
    public static int inputLength = -1;
    public static int dialogType;
    public static char[] inputBuffer;
    public static int textY;
    public static Sprite borderSprite;
    public static Sprite iconSprite;
    public static int margin;
    public static boolean leaving = false;
    public static byte[][] resourceData;
    public static boolean mrcEnabled = false;
    public static String menuPlay;
    public static String menuMode;
    public static String menuScores;
    public static String menuOptions;
    public static String menuHelp;
    public static String menuAbout;
    public static String menuExit;
    public static String menuMoreGames;
    private static int pendingAction = 0;
    private static Stack stateStack;
    private static Stack paramStack;
    private static Integer[] integerCache;
    private static String[] menuItems;
    private static int maxLevel;
    private static String[] levelTitleFormats;
    private static String[] modeTitles;
    private static String[] modeNames;
    private static String scoreFormat;
    private static String noScoreText;
    public static String completedText;
    private static final char[] EMPTY_CHARS = "".toCharArray();
    private static Sprite[] worldSprites;
    public static Sprite logoSprite;
    private static Sprite tileSprite;
    private static Sprite slotSprite;
    private static Sprite playedSlotSprite;
    private static Sprite selectedSlotSprite;
    private static Sprite completedSlotSprite;
    private static char[][] infoLines;
    private static int currentPage;
    private static int previousPage;
    private static int scrollOffset;
    private static char[][] textLayout;
    public static boolean dialogDismissed = false;
    public static int selectedLevel;
    public static int unlockedLevel;
    public static int[] levelScores;
    public static boolean[] levelCompleted;
    public static int[] modeScores;
    public static int frameCount;
    public static boolean challengeMode = false;
    public static Game_DINER2_1P midlet;
    public static int screen;
    public static int screenHeight;
    public static int screenWidth;
    public static GameScreen textFont;
    public static String buyUrl;
    public static int demoFlags;
    public static boolean demoVersion;
    public static String menuBuy;
    public static String subscribeOption;
    public static String oneTimeOption;
    public static String billingUrl;
    public static String purchaseMode;
    public static String moreGamesUrl;
    public static boolean billingEnabled;
    public static boolean allUnlocked;
    public static boolean hideOptions;
    public static int gameId;
    public static boolean inMenu;
    public static int trialPlays;
    public static int trialLevelLimit;

    // 2000000000 means "stay on the current screen"
    private static void updateMenu(int elapsed) {
        int current = screen;
        int next = 2000000000;
        inMenu = true;
        boolean back = isKeyPressed(2097152);
        if (back && screen == 2000000001) {
            consumeKey(2097152);
            back = false;
        }
        if (back) {
            if (dialogType == 5) {
                dialogDismissed = true;
                return;
            }
            if (appState == -3 || appState == 1 || appState == 0 || appState == 5) {
                if (current == -2000000003) {
                    next = 0;
                } else if (current == 0) {
                    next = -2000000000;
                } else if (!stateStack.empty()) {
                    next = 8;
                }
                consumeKey(2097152);
            }
            if (current == 21 || current == 22 || current == 27 || current == 28) {
                shutdown();
                ((MIDlet) midlet).notifyDestroyed();
            }
        } else {
            dialogDismissed = false;
            switch (current) {
                case 0:
                case 15:
                case 17:
                case 18:
                case 19:
                case 22:
                case 24:
                case 25:
                case 27:
                case 28: {
                    boolean select = consumeKey(16) || consumeKey(4194304);
                    if (select) {
                        pushState(current, currentSelection());
                        String item = selectedItem();
                        // set when the entered phone number has to be checked with the billing server
                        boolean checkPhone = false;
                        switch (current) {
                            case 0:
                                if (item.equals(menuMode)) {
                                    if (demoVersion) {
                                        next = 16;
                                    } else {
                                        challengeMode = true;
                                        if (allUnlocked) {
                                            maxLevel = 14;
                                            selectedLevel = unlockedLevel / 10 * 3;
                                        } else {
                                            maxLevel = (unlockedLevel / 10 + 1) * 3 - 1;
                                            selectedLevel = unlockedLevel / 10 * 3;
                                        }
                                        currentPage = selectedLevel / 3;
                                        next = 14;
                                        previousPage = currentPage;
                                    }
                                } else if (item.equals(menuPlay)) {
                                    challengeMode = false;
                                    if (allUnlocked) {
                                        maxLevel = 49;
                                        selectedLevel = unlockedLevel;
                                    } else {
                                        maxLevel = unlockedLevel;
                                        selectedLevel = maxLevel;
                                        if (demoVersion && (demoFlags & 1) != 0 && selectedLevel >= trialLevelLimit) {
                                            maxLevel = trialLevelLimit - 1;
                                            selectedLevel = maxLevel;
                                        }
                                    }
                                    currentPage = selectedLevel / 10;
                                    next = 13;
                                    previousPage = currentPage;
                                    if (demoVersion) {
                                        if ((demoFlags & 4) != 0) {
                                            if (trialPlays > 0) {
                                                next = 19;
                                            } else {
                                                next = 17;
                                            }
                                        } else {
                                            next = 19;
                                        }
                                    }
                                } else if (item.equals(menuScores)) {
                                    next = 2;
                                } else if (item.equals(menuOptions)) {
                                    next = 5;
                                } else if (item.equals(menuHelp)) {
                                    next = 6;
                                } else if (item.equals(menuAbout)) {
                                    next = 7;
                                } else if (item.equals(menuMoreGames)) {
                                    leaving = true;
                                    next = 23;
                                } else if (item.equals(menuBuy)) {
                                    if (demoVersion && billingEnabled) {
                                        next = 18;
                                    } else if (purchaseMode.equals("push")) {
                                        next = 18;
                                    } else {
                                        next = 20;
                                    }
                                } else {
                                    next = -2000000000;
                                }
                                break;
                            case 17:
                                if (demoVersion && billingEnabled) {
                                    next = 24;
                                } else if (purchaseMode.equals("push")) {
                                    Browser.requestUrl(midlet, buyUrl);
                                } else {
                                    next = 20;
                                }
                                break;
                            case 18:
                            case 22:
                                if (demoVersion && billingEnabled) {
                                    next = 24;
                                } else if (purchaseMode.equals("push")) {
                                    Browser.requestUrl(midlet, buyUrl);
                                } else {
                                    next = 20;
                                }
                                break;
                            case 19:
                                next = 13;
                                break;
                            case 24:
                                if (demoVersion && billingEnabled) {
                                    if (item.equals(subscribeOption)) {
                                        mrcEnabled = true;
                                    } else if (item.equals(oneTimeOption)) {
                                        mrcEnabled = false;
                                    }
                                    if (purchaseMode.equals("push")) {
                                        Browser.requestUrl(midlet, buildBillingUrl(""));
                                        checkPhone = true;
                                    } else {
                                        next = 25;
                                    }
                                } else {
                                    checkPhone = true;
                                }
                                break;
                            case 25:
                                checkPhone = true;
                                break;
                            default:
                                break;
                        }
                        if (checkPhone) {
                            if (inputLength < 9) {
                                next = 26;
                            } else if (checkPurchase(buildBillingUrl(String.valueOf(inputDigits).trim()))) {
                                next = 27;
                            } else {
                                next = 28;
                            }
                        }
                    }
                    break;
                }
                case 13:
                case 14: {
                    inMenu = false;
                    int delta = 0;
                    boolean select = consumeKey(16) || consumeKey(4194304);
                    int left = (screenWidth >> 1) - (worldSprites[0].width >> 1);
                    int top = (screenHeight >> 1) - (worldSprites[0].height >> 1);
                    int right = (screenWidth >> 1) + (worldSprites[0].width >> 1);
                    int bottom = (screenHeight >> 1) + (worldSprites[0].height >> 1);
                    int y = pointerY;
                    int x = pointerX;
                    pointerX = -1;
                    pointerY = -1;
                    if (x != -1 || y != -1) {
                        if (x > left && x < right && y > top && y < bottom) {
                            select = true;
                        } else {
                            int infoHeight = textFont.lineHeight * 3 + 1;
                            int bottomY = screenHeight - margin;
                            int slotsY = bottomY - (slotSprite.height << 1) - infoHeight;
                            if (y < slotsY || y > slotsY + (slotSprite.height << 1)) {
                                return;
                            }
                            if (false == challengeMode) {
                                int column = (x - borderSprite.height) / 20;
                                if (x < borderSprite.height) {
                                    if (selectedLevel > 9) {
                                        delta = -10;
                                    } else {
                                        delta = -selectedLevel;
                                    }
                                } else {
                                    delta = column + selectedLevel / 10 * 10 - selectedLevel;
                                }
                            } else {
                                int columnWidth = (screenWidth - 2 * borderSprite.height) / 3;
                                int column = (x - borderSprite.height) / columnWidth;
                                if (x < borderSprite.height) {
                                    if (selectedLevel > 9) {
                                        delta = -10;
                                    } else {
                                        delta = -selectedLevel;
                                    }
                                } else {
                                    delta = column + selectedLevel / 3 * 3 - selectedLevel;
                                }
                            }
                        }
                    }
                    if (select) {
                        next = -1;
                        if (demoVersion && (demoFlags & 4) != 0) {
                            countTrialPlay();
                        }
                    } else if (consumeKey(32)) {
                        delta = 1;
                    } else if (consumeKey(64)) {
                        delta = -1;
                    }
                    if (consumeKey(256)) {
                        delta = challengeMode ? 3 : 10;
                    } else if (consumeKey(128)) {
                        delta = challengeMode ? -3 : -10;
                    }
                    if (delta != 0) {
                        int step = Math.min(delta, maxLevel - selectedLevel);
                        if (selectedLevel + step <= maxLevel && selectedLevel + step >= 0) {
                            selectedLevel += step;
                        }
                        int page;
                        if (challengeMode) {
                            page = selectedLevel / 3;
                        } else {
                            page = selectedLevel / 10;
                        }
                        if (page != currentPage) {
                            previousPage = currentPage;
                            currentPage = page;
                        }
                        updateLevelInfo();
                    }
                    // slide the world pictures towards the current page
                    if (previousPage != currentPage) {
                        scrollOffset += elapsed * screenWidth * (currentPage - previousPage) / 1000;
                        if (currentPage > previousPage && scrollOffset > screenWidth * currentPage
                                || currentPage < previousPage && scrollOffset < screenWidth * currentPage) {
                            scrollOffset = screenWidth * currentPage;
                            previousPage = currentPage;
                        }
                    }
                    break;
                }
                case 23: {
                    boolean select = consumeKey(16) || consumeKey(4194304);
                    if (pointerX != -1) {
                        select = true;
                        pointerX = -1;
                        pointerY = -1;
                    }
                    if (select && purchaseMode.equals("push")) {
                        Browser.requestUrl(midlet, moreGamesUrl);
                    }
                    break;
                }
                case 2000000001:
                    switch (pendingAction) {
                        case 1:
                            pushState(0, 0);
                            next = 2;
                            break;
                        case 2:
                            pushState(0, 0);
                            next = 13;
                            break;
                        default:
                            next = 0;
                            break;
                    }
                    pendingAction = 0;
                    break;
                default:
                    break;
            }
        }
        if (next != 2000000000) {
            setScreen(next);
        }
        if (next == -2000000000) {
            leaving = true;
        }
    }

    private static void paintMenu(Graphics graphics) {
        if (screen == 0) {
            logoSprite.paintAnchored(graphics, screenWidth >> 1, margin + 2, 17);
        }
        if (screen == 13 || screen == 14) {
            int infoHeight = textFont.lineHeight * 3 + 1;
            int bottomY = screenHeight - margin;
            int innerWidth = screenWidth - (margin << 1);
            graphics.setColor(16770766);
            graphics.fillRect(margin, bottomY - infoHeight, innerWidth, infoHeight);
            for (int line = 0; line < infoLines.length; line++) {
                textFont.drawChars(graphics, infoLines[line], screenWidth >> 1,
                        bottomY - infoHeight + line * textFont.lineHeight + 2, 17);
            }
            int slotsY = bottomY - (slotSprite.height << 1) - infoHeight;
            int tileY = tileSprite.height + margin + 0;
            int skyBottom = tileY + tileSprite.height;
            graphics.setColor(6605055);
            graphics.fillRect(margin, margin, innerWidth, skyBottom - margin);
            fillGradient(graphics, margin, skyBottom, innerWidth, slotsY - skyBottom, 15124, 104485);
            graphics.setColor(2634098);
            graphics.fillRect(margin, slotsY, innerWidth, slotSprite.height << 1);
            if (screen == 13) {
                int firstLevel = selectedLevel / 10 * 10;
                int slotX = margin + (innerWidth >> 1) / 10;
                for (int slot = 0; slot < 10; slot++) {
                    if (slot + firstLevel == selectedLevel) {
                        selectedSlotSprite.paintAnchored(graphics, slotX, slotsY + slotSprite.height, 3);
                    } else if (levelScores[slot + firstLevel] == 0) {
                        slotSprite.paintAnchored(graphics, slotX, slotsY + slotSprite.height, 3);
                    } else if (levelCompleted[slot + firstLevel]) {
                        completedSlotSprite.paintAnchored(graphics, slotX, slotsY + slotSprite.height, 3);
                    } else {
                        playedSlotSprite.paintAnchored(graphics, slotX, slotsY + slotSprite.height, 3);
                    }
                    slotX += innerWidth / 10;
                }
            } else if (screen == 14) {
                int firstMode = selectedLevel / 3 * 3;
                int slotX = margin + (innerWidth >> 1) / 3;
                for (int slot = 0; slot < 3; slot++) {
                    if (slot + firstMode == selectedLevel) {
                        graphics.setColor(16770766);
                        graphics.fillRect(margin + 3 + slot * innerWidth / 3,
                                slotsY + slotSprite.height - (textFont.lineHeight >> 1) - 1, innerWidth / 3 - 6,
                                textFont.lineHeight + 2);
                    }
                    textFont.drawString(graphics, modeNames[slot], slotX,
                            slotsY + slotSprite.height - (textFont.lineHeight >> 1), 17);
                    slotX += innerWidth / 3;
                }
            }
            for (int x = -(scrollOffset >> 2) % tileSprite.width; x < screenWidth; x += tileSprite.width) {
                tileSprite.paint(graphics, x, tileY);
            }
            int worldX = 0;
            for (int world = 0; world < 5; world++) {
                if (worldX <= scrollOffset && worldX + screenWidth > scrollOffset
                        || worldX >= scrollOffset && worldX < scrollOffset + screenWidth) {
                    worldSprites[world].paintAnchored(graphics, worldX - scrollOffset + (screenWidth >> 1),
                            0 + (margin + slotsY >> 1), 3);
                }
                worldX += screenWidth;
            }
            paintSoftKeys(graphics, false);
            if (selectedLevel < maxLevel) {
                iconSprite.frame = 5;
                iconSprite.paintAnchored(graphics, screenWidth - margin, slotsY + slotSprite.height, 6);
                iconSprite.frame = 0;
            }
            if (selectedLevel > 0) {
                iconSprite.frame = 6;
                iconSprite.paintAnchored(graphics, margin, slotsY + slotSprite.height, 10);
                iconSprite.frame = 0;
            }
        }
        if (appState == 2 && screen == 5) {
            int y = textY - textFont.lineHeight * textLayout[1].length;
            for (int line = 0; line < textLayout[1].length; line++) {
                textFont.drawCharsClipped(graphics, textLayout[0], textLayout[1][line], textLayout[2][line],
                        screenWidth >> 1, y, margin, y, screenWidth, screenHeight, 17);
                y += textFont.lineHeight;
            }
        }
    }

    private static void showScores(int[] scores) {
        StringBuffer stringBuffer = new StringBuffer(100);
        stringBuffer.append((char) 11).append(menuPlay).append('\n');
        stringBuffer.append((char) 11).append(scores[0]);
        stringBuffer.append("\n\n").append((char) 11).append(menuMode).append('\n');
        for (int i = 1; i < scores.length; i++) {
            stringBuffer.append((char) 11).append(modeNames[i - 1]).append('\n');
            stringBuffer.append((char) 11).append(scores[i]).append('\n');
            stringBuffer.append('\n');
        }
        showTextScreen(stringBuffer.toString(), textFont, menuScores, null);
    }

    private static void pushState(int state, int param) {
        stateStack.push(integerCache[state]);
        paramStack.push(integerCache[param]);
    }

    private static int popState() {
        return ((Integer) stateStack.pop()).intValue();
    }

    private static int popParam() {
        return ((Integer) paramStack.pop()).intValue();
    }

    private static void clearStates() {
        stateStack.removeAllElements();
        paramStack.removeAllElements();
    }

    private static boolean hasStates() {
        return !stateStack.empty();
    }

    private static void buildMenu() {
        Vector vector = new Vector(10);
        vector.addElement(menuPlay);
        if (unlockedLevel > 0) {
            vector.addElement(menuMode);
        }
        vector.addElement(menuScores);
        if (!hideOptions) {
            vector.addElement(menuOptions);
        }
        vector.addElement(menuHelp);
        vector.addElement(menuAbout);
        if (menuMoreGames != null) {
            vector.addElement(menuMoreGames);
        }
        if (demoVersion) {
            vector.addElement(menuBuy);
        }
        vector.addElement(menuExit);
        menuItems = toArray(vector);
    }

    private static void updateLevelInfo() {
        String str;
        int i;
        if (challengeMode) {
            str = modeTitles[currentPage];
            i = modeScores[selectedLevel];
        } else {
            str = format(levelTitleFormats[currentPage], new String[]{String.valueOf(selectedLevel % 10 + 1)});
            i = levelScores[selectedLevel];
        }
        infoLines[0] = str.toCharArray();
        infoLines[1] = i == 0 ? noScoreText.toCharArray()
                : format(scoreFormat, new String[]{String.valueOf(i)}).toCharArray();
        if (!challengeMode && levelCompleted[selectedLevel]) {
            infoLines[2] = completedText.toCharArray();
            return;
        }
        infoLines[2] = EMPTY_CHARS;
    }

    private static void completeLevel() {
        pendingAction = 2;
        maxLevel = Math.max(maxLevel, selectedLevel);
        previousPage = currentPage;
        currentPage++;
    }

    private static String buildBillingUrl(String str) {
        String str2;
        if (mrcEnabled) {
            str2 = new StringBuffer().append(billingUrl).append("type=").append("mrc").append("&gid=")
                    .append(String.valueOf(gameId)).toString();
        } else {
            str2 = new StringBuffer().append(billingUrl).append("type=").append("non_mrc").append("&gid=")
                    .append(String.valueOf(gameId)).toString();
        }
        if (str != "") {
            str2 = new StringBuffer().append(str2).append("&phNo=").append(str).toString();
        }
        if (!purchaseMode.equals("push")) {
            str2 = new StringBuffer().append(str2).append("&placeHolder=null").toString();
        }
        return str2;
    }

    // asks the billing server; up to three attempts, reply starting with '0' means purchased
    private static boolean checkPurchase(String url) {
        HttpConnection connection = null;
        InputStream stream = null;
        int attempts = 0;
        while (true) {
            boolean purchased = false;
            boolean retry = false;
            try {
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Connection", "close");
                if (connection.getResponseCode() != 200) {
                    retry = ++attempts <= 2;
                } else {
                    stream = ((InputConnection) connection).openInputStream();
                    byte[] reply = new byte[6];
                    stream.read(reply);
                    switch (reply[0]) {
                        case 48:
                            purchased = true;
                            break;
                        case 49:
                            break;
                        default:
                            retry = ++attempts <= 2;
                            break;
                    }
                }
            } catch (Exception e) {
                retry = ++attempts <= 2;
            } catch (Throwable e) {
                try {
                    if (connection != null) {
                        ((Connection) connection).close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e2) {
                    return false;
                }
                throw e;
            }
            try {
                if (connection != null) {
                    ((Connection) connection).close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                return false;
            }
            if (!retry) {
                return purchased;
            }
        }
    }
}
