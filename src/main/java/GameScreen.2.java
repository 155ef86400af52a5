import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen {
    private Font font;
    private Sprite glyphSprite;
    private int lineHeight;
    private short[] glyphOffsets;
    private short[] glyphWidths;
    private byte[] glyphRows;
    private byte[] glyphColumns;
    private byte[] glyphHeights;
    private byte[] glyphAdvances;
    private byte[] glyphShiftX;
    private byte[] glyphShiftY;
    public static String helpText;
    public static String messageText;
    public static String startLabel2;
    public static String appUrl;
    public static String firstOption;
    public static String languageCode;
    public static String bonusText;
    public static String fourthOption;
    public static String fifthOption;
    public static String continueLabel2;
    public static String resumeLabel2;
    public static String retryLabel2;
    public static String optionsLabel2;
    public static String aboutText;
    public static String creditsText;
    public static String[] menuItems;
    private static String[] commandNames;
    private static Vector itemList = new Vector<>(3);
    public static int lastKey = -3;
    private static boolean initialized;
    private static String pendingScreen;
    private static int selectedIndex2;
    public static boolean isPaused;
    public static boolean isSoundOn;
    public static int currentState = -1;
    public static int cursor = -1;
    public static int dragStartX = -1;
    public static int dragStartY = -1;
    public static String[] entryTexts;
    private static GameScreen inputFont;
    public static char[] inputBuffer = new char[10];
    public static int keyIndex = -1;
    private static char inputChar;
    public static int loadProgress = 0;
    private static Sprite[] slotArray;
    private static GameScreen backObject;
    private static String[] lineTexts;
    private static int[] choiceValues;
    public static int mode;
    public static char[] glyphBuffer;
    public static char[] charBuffer;
    private static int titleWidth;
    public static boolean underlineTitle;
    public static int contentX;
    public static int contentY;
    public static int contentWidth;
    public static int contentHeight;
    public static int layoutFlags;
    public static boolean active;
    private static int selectedLine;
    private static int selectionOffset;
    private static char[][] layoutData;
    private static int visibleLines;
    private static int maxScroll;
    private static int scrollTop;
    private static int extraSpacing;
    public static boolean redrawNeeded = true;
    public static Sprite borderTile;
    public static Sprite cornerSprite;
    public static Sprite background;
    public static Sprite scrollDownSprite;
    public static Sprite scrollUpSprite;
    public static int margin;
    public static int bottomReserve;
    public static boolean drawOverlay = false;
    public static boolean borderEnabled = false;
    public static int pendingCode;
    public static int queuedCode;
    public static int[] valueTable;
    public static String optionsTitle;
    public static String aboutTitle;
    public static String extraText;
    public static int highWater;
    public static int softKeyState;
    public static int saveSlot;
    public static int flagState;
    public static boolean soundOn2;
    public static boolean vibrationOnSetting;
    public static int gameMode;
    public static int currentScreen;
    public static int screenHeight;
    public static int screenWidth;
    public static GameScreen instance;
    public static String demoSubscribe;
    public static String demoUnlimited;
    public static int inputFlags;
    public static int eventFlags;
    public static char[] inputText;
    public static String langCode;
    public static String confirmLabel;
    public static boolean dirty;

    private static void showScreen(int screenType, String title1, String title2) {
        if (!initialized) {
            commandNames = new String[]{confirmLabel, langCode};
            initialized = true;
        }

        switch (screenType) {
            case 0:
                showList(menuItems, instance, title1, title2);
                layoutBoth(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                underlineTitle = true;
                selectLine(selectedIndex2);
                setSoftKeys(3);
                break;

            case 1:
                showList(buildTitleMenu(), instance, title1, title2);
                layoutBoth(screenWidth / 2, screenHeight / 2, 
                          screenWidth * 3 / 4, 0, 176);
                break;

            case 2:
                showList(commandNames, instance, title1, title2);
                layoutBoth(screenWidth / 2, screenHeight / 2, 
                          screenWidth / 3, 0, 176);
                break;

            case 3:
                showList(new String[]{new StringBuffer()
                            .append(startLabel2)
                            .append(" ")
                            .append(soundOn2 ? helpText : messageText)
                            .toString()}, 
                        instance, title1, title2);
                layoutBoth(screenWidth / 2, screenHeight / 2, 
                          screenWidth * 3 / 4, 0, 176);
                break;

            case 4:
                showMessage(pendingScreen, instance, title1, title2);
                setSoftKeys(2);
                break;

            case 5:
                showList(buildHelpMenu(), instance, title1, title2);
                layoutBoth(screenWidth / 2, screenHeight / 2, 
                          screenWidth * 3 / 4, 0, 176);
                break;

            default:
                break;
        }
        dirty = true;
        lastKey = screenType;
    }
    
    private static boolean handleCommand(int commandId, int screenType) {
        if (!active) {
            return false;
        }
        if (lastKey < 0) {
            return false;
        }

        switch (commandId) {
            case -2000000009:
                handleSelection();
                break;
            default:
                break;
        }
        return false;
    }
    
    private static void handleSelection() {
        int itemCount = (takeFlag(0x400000) || takeFlag(0x10)) ? 1 : 0;
        boolean hasLeftRight = takeFlag(0x200000);

        if (itemCount != 0) {
            String selectedText = getSelectedText();
            if (selectedText == null) {
                return;
            }

            switch (lastKey) {
                case 0:
                    selectedIndex2 = getSelectedIndex();

                    if (selectedText.equals(bonusText)) {
                        pendingScreen = retryLabel2;
                        pendingScreen = new StringBuffer()
                                .append(pendingScreen)
                                .append(optionsLabel2)
                                .toString();
                    } else if (selectedText.equals(firstOption)) {
                        pendingScreen = continueLabel2;
                    } else if (selectedText.equals(languageCode)) {
                        pendingScreen = resumeLabel2;
                    } else if (selectedText.equals(fifthOption)) {
                        pendingScreen = creditsText;
                    } else if (selectedText.equals(fourthOption)) {
                        pendingScreen = aboutText;
                    } else {
                        return;
                    }

                    showScreen(4, selectedText, null);
                    break;

                case 1:
                    if (selectedText.startsWith(startLabel2)) {
                        isPaused = soundOn2;
                        isSoundOn = vibrationOnSetting;

                        showScreen(3, startLabel2, null);
                        return;
                    }

                    if (selectedText.startsWith(appUrl)) {
                        showScreen(2, null, null);
                        return;
                    }
                    break;

                case 2:
                    lastKey = confirmLabel.equals(selectedText) ? -2 : -1;

                    if (gameMode == 1 && currentScreen == 5) {
                        if (lastKey == -1) {
                            resetScores();
                            writeSaveData();
                        }
                        showScreen(1, optionsTitle, null);
                        return;
                    }
                    break;

                case 3:
                    toggleSound(true);
                    showScreen(3, startLabel2, null);
                    return;

                default:
                    break;
            }
            return;
        }

        if (!hasLeftRight) {
            return;
        }

        if ((lastKey == 2 && gameMode != 0
                && currentScreen != 0x77359401)
                || lastKey == 3) {

            if (lastKey == 3) {
                writeSaveData();
            }

            showScreen(1, optionsTitle, null);
            return;
        }

        if (lastKey == 4) {
            showScreen(0, aboutTitle, null);
        }
    }

    private static void toggleSound(boolean toggle) {
        if (toggle) {
            setSoundOn(!soundOn2);
        } else {
            setSoundOn(false);
        }

        if (soundOn2) {
            scheduleEvent(184550248);
        } else if (!soundOn2) {
            stopMusic();
        }
    }

    private static String[] buildTitleMenu() {
        itemList.removeAllElements();
        
        itemList.addElement(startLabel2);
        
        if (gameMode == 1 && highWater > 0) {
            itemList.addElement(appUrl);
        }
        
        return toStringArray(itemList);
    }
    
    private static String[] buildHelpMenu() {
        itemList.removeAllElements();
        
        itemList.addElement(demoSubscribe);
        itemList.addElement(demoUnlimited);
        
        return toStringArray(itemList);
    }

    private static char charForKeyBit(int keyBitmap) {
        if ((keyBitmap & 0x100000) != 0) {
            return '0';
        }
        if ((keyBitmap & 0x80000) != 0) {
            return '1';
        }
        if ((keyBitmap & 0x40000) != 0) {
            return '2';
        }
        if ((keyBitmap & 0x20000) != 0) {
            return '3';
        }
        if ((keyBitmap & 0x10000) != 0) {
            return '4';
        }
        if ((keyBitmap & 0x8000) != 0) {
            return '5';
        }
        if ((keyBitmap & 0x4000) != 0) {
            return '6';
        }
        if ((keyBitmap & 0x2000) != 0) {
            return '7';
        }
        if ((keyBitmap & 0x1000) != 0) {
            return '8';
        }
        return (keyBitmap & 0x800) != 0 ? '9' : ' ';
    }

    private static void updateBorderWidth() {
        margin = borderTile.height;
    }

    private static void initLayout(int screenType) {
        mode = screenType;
        contentX = margin;
        contentY = margin;
        contentWidth = screenWidth - (margin << 1);
        contentHeight = screenHeight - (margin << 1) - bottomReserve;
        layoutFlags = margin;
        active = true;
        slotArray = null;
        lineTexts = null;
        layoutData = (char[][]) null;
        extraSpacing = 0;
        setTitleText((String) null, (String) null);
    }
    
    private static void showMenu(String[] options, GameScreen callbacks, 
                                        String title1, String title2) {
        initLayout(5);
        if (entryTexts == null) {
            entryTexts = new String[options.length];
            selectedLine = 0;
        }
        lineTexts = options;
        setTitleText(title1, title2);
        backObject = callbacks;
        inputFont = backObject;
        extraSpacing = 0;
        buildText();
    }

    private static void updateInputState() {
        if (keyIndex < 0) {
            setSoftKeys(3);
        } else {
            setSoftKeys(33);
        }
    }

    private static void showList(String[] items, GameScreen handler, 
                                 String title1, String title2) {
        initLayout(0);
        lineTexts = items;
        selectedLine = 0;
        selectionOffset = 0;
        backObject = handler;
        setTitleText(title1, title2);
        buildText();
    }
    
    private static void setTitleText(String headerTitle, String footerTitle) {
        glyphBuffer = null;
        charBuffer = null;
        underlineTitle = false;

        if (headerTitle != null) {
            glyphBuffer = headerTitle.toCharArray();
            titleWidth = backObject.widthOf(headerTitle);
        }

        if (footerTitle != null) {
            charBuffer = footerTitle.toCharArray();
        }
    }
    
    private static void showMessage(String message, GameScreen handler, 
                                           String title1, String title2) {
        initLayout(1);
        lineTexts = new String[]{message};
        backObject = handler;
        setTitleText(title1, title2);
        buildText();
        contentY += contentHeight - getTextAreaHeight();
        contentHeight = getTextAreaHeight();
    }
    
    private static void showSpacedMessage(String topText, String bottomText, 
                                                 GameScreen handler, 
                                                 String title1, String title2) {
        initLayout(1);
        backObject = handler;
        setTitleText(title1, title2);

        // Blank lines that push the bottom text towards the end of the text area
        int totalTextHeight = (backObject.wrapText(topText, getItemTextWidth())[1].length
                + backObject.wrapText(bottomText, getItemTextWidth())[1].length)
                * getLineHeight();
        
        int spacingLines = Math.max(2, 
                (getTextAreaHeight() - totalTextHeight) / getLineHeight());
        
        StringBuffer textBuilder = new StringBuffer(topText);
        for (int i = 0; i < spacingLines; i++) {
            textBuilder.append('\n');
        }
        textBuilder.append(bottomText);
        
        lineTexts = new String[]{textBuilder.toString()};
        buildText();
        contentY += contentHeight - getTextAreaHeight();
        contentHeight = getTextAreaHeight();
    }

    private static void showPair(String prompt1, String prompt2, 
                                        GameScreen handler) {
        initLayout(2);
        backObject = handler;
        choiceValues = new int[]{0, 1};
        setTitleText(prompt1, prompt2);
        buildText();
    }
    
    private static void showItem(Sprite sprite, int itemId) {
        initLayout(3);
        slotArray = new Sprite[]{sprite};
        
        if (itemId < 0) {
            itemId = Integer.MAX_VALUE;
        }
        
        choiceValues = new int[]{itemId};
        lastKey = -3;
        clearFlags();
        eventFlags = 0;
        buildText();
    }
    
    private static void buildText() {
        String textToLayout = null;
        
        switch (mode) {
            case 0:
                textToLayout = joinLines();
                break;
                
            case 1:
                textToLayout = lineTexts[0];
                break;
                
            case 2:
                layoutFrame(contentWidth, contentHeight);
                break;
                
            case 3:
                layoutFrame(slotArray[0].width, slotArray[0].height);
                break;
                
            default:
                break;
        }
        
        if (textToLayout != null) {
            layoutText(textToLayout);
        }
    }
    
    private static String joinLines() {
        StringBuffer textBuilder = new StringBuffer(500);
        for (int i = 0; i < lineTexts.length; i++) {
            textBuilder.append('\u000b')
                       .append(lineTexts[i])
                       .append('\n');
        }
        return textBuilder.toString();
    }

    private static void layoutText(String text) {
        if (text != null) {
            layoutData = backObject.wrapText(text, getItemTextWidth());
            
            int totalLines = (layoutData[1]).length;
            visibleLines = 
                    Math.min(totalLines, getTextAreaHeight() / getLineHeight());
            
            maxScroll = totalLines - visibleLines + 1;
            scrollTop = 0;

            int maxWidth = 0;
            if ((layoutFlags & 0x40) != 0) {
                for (int i = 0; i < (layoutData[3]).length; i++) {
                    maxWidth = Math.max((layoutData[3])[i], maxWidth);
                }
            } else {
                maxWidth = contentWidth;
            }

            layoutFrame(maxWidth + 4 + 0, visibleLines * getLineHeight() + 4);
        }
    }
    
    private static int getSelectedIndex() {
        return selectedLine;
    }
    
    private static String getSelectedText() {
        String selectedText = null;
        if (mode == 0) {
            selectedText = lineTexts[selectedLine];
        }
        return selectedText;
    }

    private static void selectLine(int lineIndex) {
        if (mode == 0) {
            selectedLine = (lineIndex + lineTexts.length) % lineTexts.length;
            
            if (selectedLine >= visibleLines) {
                scrollTop = selectedLine - visibleLines + 1;
            } else if (selectedLine == 0) {
                scrollTop = 0;
            }
            
            selectionOffset = selectedLine - scrollTop;
        }
    }

    private static void moveSelection(int delta) {
        selectLine(selectedLine + delta);
    }

    private static boolean handleInput(int inputType, int value, Object data) {
        if (!active) {
            return false;
        }
        
        boolean handled = false;
        switch (inputType) {
            case -2000000013:
                buildText();
                handled = true;
                break;
                
            case -2000000003:
                if (mode == 2) {
                    choiceValues = (int[]) data;
                    handled = true;
                }
                break;
                
            case -2000000008:
            case -2000000007:
                initLayout(0x77359400); 
                break;
                
            case -2000000009:
                processKeys(value);
                break;
                
            case -2000000010:
                paint((Graphics) data);
                break;

            default:
                break;
        }
        return handled;
    }

    private static void processKeys(int keyCode) {
        int currentInput = inputFlags;
        boolean keyUp = takeFlag(0x100);
        boolean keyDown = takeFlag(0x80);

        switch (mode) {
            case 0:
                if (keyUp) {
                    moveSelection(-1);
                } else if (keyDown) {
                    moveSelection(1);
                }
                break;

            case 1:
            case 4:
                if (keyUp) {
                    scrollTop = Math.max(0, scrollTop - 1);
                } else if (keyDown) {
                    scrollTop = Math.min(scrollTop + 1, maxScroll - 1);
                }
                break;

            case 3:
                if (!isTimerActive(0)) {
                    startTimer(0, choiceValues[0]);
                } else if (tickTimer(0, keyCode) || currentInput != 0
                        || currentState != -1) {
                    currentState = -1;
                    cursor = -1;
                    mode = -2000000000;
                }
                break;

            case 5: {
                int keyBitmap = eventFlags;
                boolean deletedChar = false;
                
                updateInputState();
                
                if (keyBitmap != 0) {
                    eventFlags = 0;
                    inputChar = charForKeyBit(keyBitmap);

                    if (inputChar != ' ') {
                        ++keyIndex;
                        
                        if (keyIndex > 9) {
                            keyIndex = 9;
                        }
                        
                        inputBuffer[keyIndex] = inputChar;
                    }
                    
                    deletedChar = true;
                }

                if (isLoaded()) {
                    String tempString = String.valueOf(inputText);
                    
                    if (tempString.trim().equals("DELETE".trim()) 
                            && keyIndex >= 0) {
                        inputBuffer[keyIndex] = ' ';
                        --keyIndex;
                        updateInputState();
                    } else {
                        fireCommand(8);
                    }
                }

                if (deletedChar) {
                    updateInputState();
                }
                break;
            }

            default:
                break;
        }

        try {
            if (currentState == -1 || cursor == -1) {
                return;
            }
            if ((scrollTop > 0
                    || (mode == 0 && visibleLines < (layoutData[1]).length)
                    || scrollTop + visibleLines < (layoutData[1]).length
                    || (mode == 0 && visibleLines < (layoutData[1]).length))
                    && dragStartX != -1 && dragStartY != -1) {
                // Dragging scrolls the text
                int tempY = cursor - dragStartY;
                cursor = dragStartY;
                
                int scrollDirection = tempY / 10;
                scrollTop += scrollDirection;

                if (scrollTop < 0) {
                    scrollTop = 0;
                }
                if (scrollTop > maxScroll - 1) {
                    scrollTop = maxScroll - 1;
                }
                return;
            }

            // A tap selects the line under the pointer
            int adjustedX = currentState - contentX;
            int adjustedY = cursor - contentY;

            if (adjustedX < 0 || adjustedY < 0 
                    || adjustedX >= contentWidth 
                    || adjustedY >= contentHeight) {
                return;
            }

            int tappedLine;
            if ((tappedLine = adjustedY / getLineHeight()) 
                    < lineTexts.length) {
                currentState = -1;
                cursor = -1;
                selectLine(tappedLine);
                addFlag(0x400000);
            }
        } catch (Exception ex) {
            return;
        }
    }

    private static void paint(Graphics g) {
        if (!redrawNeeded) {
            sleepMillis(85L);
            return;
        }

        int startX = contentX;
        int startY = contentY;
        int width = contentWidth;
        int height = contentHeight;

        int titleY = startY;
        int subTitleY = startY;
        int titleHeight = backObject.lineHeight + 2;
        int maxWidth = width;
        
        if (charBuffer != null) {
            subTitleY -= titleHeight;
            maxWidth = Math.max(maxWidth, backObject.widthOf(charBuffer));
        }
        
        if (glyphBuffer != null) {
            titleY = subTitleY - titleHeight;
            maxWidth = Math.max(maxWidth, backObject.widthOf(glyphBuffer));
        }

        int horizontalExpansion = maxWidth - width;
        if (drawOverlay) {
            g.setColor(16770766);
            g.fillRect(startX - horizontalExpansion / 2, titleY, 
                             width + horizontalExpansion, height + (startY - titleY));
        }

        paintTitle(g, titleY, subTitleY);

        switch (mode) {
            case 0:
                paintSelection(g, startX, startY, width, height);
                break;

            case 1:
            case 4:
                break;

            case 2:
                g.setColor(15906560);
                g.drawRect(startX, startY, width - 1, height - 1);

                g.fillRect(startX + 2, startY + 2, 
                           (width - 4) * loadProgress / 100, height - 4);
                redrawNeeded = true;
                return;

            case 3:
                slotArray[0].paintAnchored(g, startX, startY, 
                        Graphics.TOP | Graphics.LEFT);
                clipToScreen(g);
                return;

            case 5:
                paintInputLine(g, startX, startY);
                return;

            default:
                return;
        }

        paintLines(g, startX, startY, width, height);
    }

    private static void paintTitle(Graphics g, int mainTitleY, int subTitleY) {
        if (glyphBuffer != null) {
            backObject.drawText(g, glyphBuffer, screenWidth / 2, 
                    mainTitleY, Graphics.TOP | Graphics.HCENTER);

            if (underlineTitle) {
                g.setColor(9843250);
                g.fillRect(screenWidth - titleWidth >> 1, 
                                 mainTitleY + backObject.lineHeight - 2, titleWidth, 2);
            }
        }

        if (charBuffer != null) {
            backObject.drawText(g, charBuffer, screenWidth / 2, 
                    subTitleY, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    private static void paintSelection(Graphics g, int startX, int startY, 
                                       int width, int height) {
        if (maxScroll <= 1) {
            startX += 0;
        }
        startX += 2;

        int selectionY = startY + (extraSpacing / 2 + selectionOffset * getLineHeight());
        selectionY += 0;

        int itemWidth = getItemTextWidth();
        int selectionHeight = getLineHeight();

        if (background != null) {
            int adjustedSelY = selectionY - ((background.height - backObject.lineHeight >> 1) 
                    + 0);
            int centeredY = adjustedSelY + (selectionHeight >> 1)
                    - (background.height >> 1);

            drawTransformed(g, background, startX, centeredY, 2);

            background.paintAnchored(g, startX + itemWidth, centeredY, 
                    Graphics.TOP | Graphics.RIGHT);

            g.setColor(30371);
            g.drawLine(startX + background.width, adjustedSelY, 
                    startX + itemWidth - background.width, adjustedSelY);
            
            int bottomY = adjustedSelY + selectionHeight;
            g.drawLine(startX + background.width, bottomY, 
                    startX + itemWidth - background.width, bottomY);
            return;
        }

        selectionY += 2;
        g.setColor(15906560);
        g.fillRect(startX, selectionY, itemWidth, selectionHeight);
    }

    private static void paintInputLine(Graphics g, int x, int y) {
        g.setColor(180, 0, 0);

        inputFont.drawText(g, lineTexts[0], x + 25, y);

        int inputY = y + (inputFont.lineHeight + 5);

        if (inputBuffer.length > 0) {
            inputFont.drawText(g, String.valueOf(inputBuffer), x + 25, 
                    inputY, Graphics.TOP | Graphics.LEFT);
        }

        int cursorX;
        if (keyIndex >= 0) {
            String typed = String.valueOf(inputBuffer).trim();
            cursorX = inputFont.widthOf(typed) + 2 + x + 25;
        } else {
            cursorX = x + 25 + 2;
        }

        g.setColor(0);
        g.drawLine(cursorX, inputY, cursorX, inputY + inputFont.lineHeight);
    }
    
    private static void paintLines(Graphics g, int startX, int startY, 
                                   int width, int height) {
        if (layoutData == null) {
            return;
        }
        
        int lineY = startY + 2;

        for (int lineIndex = scrollTop; lineIndex < scrollTop + visibleLines; 
                lineIndex++) {
            
            int alignment = Graphics.TOP | Graphics.LEFT;
            int xOffset = 0;

            int xPos = startX + 2;

            // A leading marker character selects centred or right-aligned text
            switch ((layoutData[0])[(layoutData[1])[lineIndex]]) {
                case '\u000b':
                    alignment = Graphics.TOP | Graphics.HCENTER;
                    xPos = startX + width / 2 - 2 * (width % 2);
                    xOffset = 1;
                    break;

                case '\f':
                    alignment = Graphics.TOP | Graphics.RIGHT;
                    xPos += getItemTextWidth();
                    xOffset = 1;
                    break;

                default:
                    break;
            }

            backObject.drawTextClipped(g, layoutData[0], 
                            (layoutData[1])[lineIndex] + xOffset, 
                            (layoutData[2])[lineIndex] - xOffset, 
                            xPos, lineY + extraSpacing / 2, 
                            startX, startY, width, height, alignment);

            lineY += getLineHeight();
        }

        clipToScreen(g);

        if (scrollTop > 0 
                || (mode == 0 && visibleLines < (layoutData[1]).length)) {
            scrollUpSprite.paintAnchored(g, screenWidth >> 1, 
                    screenHeight - margin - 1, 
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (scrollTop + visibleLines < (layoutData[1]).length 
                || (mode == 0 && visibleLines < (layoutData[1]).length)) {
            scrollDownSprite.paintAnchored(g, screenWidth >> 1, 
                    screenHeight - margin - 1, 
                    Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private static void paintFrame(Graphics g, boolean fillInside) {
        if (borderEnabled) {
            drawRepeatedSprite(g, borderTile, screenWidth, 0, 0, false, 0);
            
            drawRepeatedSprite(g, borderTile, screenWidth, 0, 
                    screenHeight - margin, false, 1);
            
            drawRepeatedSprite(g, borderTile, screenHeight, 0, margin, 
                    true, 6);
            
            drawRepeatedSprite(g, borderTile, screenHeight, 
                    screenWidth - margin, margin, true, 5);

            if (fillInside) {
                g.setColor(16770766);
                g.fillRect(margin, margin, screenWidth - (margin << 1), 
                                 screenHeight - (margin << 1));
            }

            cornerSprite.frame = 0;
            cornerSprite.paint(g, 0, 0);

            cornerSprite.frame = 2;
            cornerSprite.paintAnchored(g, screenWidth, 0, 
                    Graphics.TOP | Graphics.RIGHT);

            cornerSprite.frame = 3;
            cornerSprite.paintAnchored(g, screenWidth, screenHeight, 
                    Graphics.BOTTOM | Graphics.RIGHT);

            cornerSprite.frame = 1;
            cornerSprite.paintAnchored(g, 0, screenHeight, 
                    Graphics.BOTTOM | Graphics.LEFT);
        } else {
            clipToScreen(g);
            fillScreen(g, 0);
        }
    }

    private static int getItemTextWidth() {
        return contentWidth - 4 - 0;
    }
    
    private static int getTextAreaHeight() {
        int textHeight = contentHeight - 4;

        if (glyphBuffer != null) {
            textHeight -= backObject.lineHeight + 2;
        }

        if (charBuffer != null) {
            textHeight -= backObject.lineHeight + 2;
        }

        return textHeight;
    }

    private static int getLineHeight() {
        int height = (background != null && mode == 0) 
                ? Math.max(background.height, backObject.lineHeight) 
                : backObject.lineHeight;
        
        return height + extraSpacing;
    }

    private static void layoutBoth(int x, int y, int width, int height, 
                                   int flags) {
        contentX = Math.max(contentX, x);
        contentY = Math.max(contentY, y);
        contentWidth = width;
        contentHeight = height;
        layoutFlags = flags;

        // Layout horizontal bounds
        computeAxis(contentX, contentWidth, screenWidth - (margin << 1),
                (layoutFlags & 0x10) != 0, 
                (layoutFlags & 2) != 0, 
                (layoutFlags & 0x100) != 0, 
                (layoutFlags & 0x40) != 0);
        
        contentX = (axisResult[0]);
        contentWidth = (axisResult[1]);

        // Layout vertical bounds
        computeAxis(contentY, contentHeight, 
                screenHeight - (margin << 1) - bottomReserve,
                (layoutFlags & 0x20) != 0, 
                (layoutFlags & 8) != 0, 
                (layoutFlags & 0x200) != 0, 
                (layoutFlags & 0x80) != 0);
        
        contentY = (axisResult[0]);
        contentHeight = (axisResult[1]);

        handleInput(-2000000013, 0, (Object) null);
    }

    private static void layoutFrame(int width, int height) {
        computeAxisSimple(contentX, contentWidth, width,
                (layoutFlags & 0x10) != 0, 
                (layoutFlags & 2) != 0, 
                (layoutFlags & 0x40) != 0);
        
        contentX = (axisResult[0]);
        contentWidth = (axisResult[1]);

        computeAxisSimple(contentY, contentHeight, height,
                (layoutFlags & 0x20) != 0, 
                (layoutFlags & 8) != 0, 
                (layoutFlags & 0x80) != 0);
        
        contentY = (axisResult[0]);
        contentHeight = (axisResult[1]);

        layoutFlags = 0;
    }

    private static int[] axisResult = new int[2];

    private static void computeAxis(int start, int size, int maxSize, 
                                    boolean centered, boolean anchorEnd,
                                    boolean fillAxis, boolean fitAxis) {
        int itemSize = size;
        
        if (fillAxis || fitAxis) {
            if (centered) {
                itemSize = maxSize;
            } else if (anchorEnd) {
                itemSize = start;
            } else {
                itemSize = maxSize - start;
            }
        }

        if (centered) {
            start -= itemSize / 2;
        } else if (anchorEnd) {
            start -= itemSize;
        }

        axisResult[0] = start;
        axisResult[1] = itemSize;
    }

    private static void computeAxisSimple(int start, int size, int maxSize, 
                                         boolean centered, boolean anchorEnd,
                                         boolean fitAxis) {
        int itemSize;
        
        if (fitAxis) {
            if (centered) {
                start += (size - maxSize) / 2;
            } else if (anchorEnd) {
                start = size - maxSize;
            }
            itemSize = maxSize;
        } else {
            itemSize = size;
        }

        axisResult[0] = start;
        axisResult[1] = itemSize;
    }
}
