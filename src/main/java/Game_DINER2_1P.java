/*
 * Bridges the MIDlet lifecycle to GameScreen: the constructor registers the MIDlet and builds the
 * main screen, the first startApp shows the licence gate (GameSession), whose Start calls
 * initDisplay to bind the display and show that screen, and pause, resume and destroy
 * forward to GameScreen. run is the body for worker threads and picks its job from
 * GameScreen.connectState, so that field must be set before a thread starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point class for the game.
 * This is the main MIDlet that initializes the game and delegates
 * to GameScreen for all game operations.
 */
public class Game_DINER2_1P extends MIDlet implements Runnable {
    public static Game_DINER2_1P instance;
    private static GameCanvas mainScreen;
    private static Displayable currentScreen;
    private static GameSession session;

    public Game_DINER2_1P() {
        // Assigned before createGameCanvas runs; startApp later reads it back through GameScreen.midlet.
        GameScreen.midlet = this;
        instance = this;
        mainScreen = GameScreen.createGameCanvas();
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
    }

    public void pauseApp() {
        GameScreen.pauseGame();
    }

    public void startApp() {
        // The licence gate comes first: GameSession shows the trial form and calls initDisplay once
        // Start is chosen, so a later startApp resumes the game only after that.
        if (session == null) {
            session = new GameSession();
        } else if (GameScreen.display != null) {
            initDisplay();
        }
    }

    public void initDisplay() {
        // A null display marks the first start; later starts only reselect the remembered screen.
        if (GameScreen.display == null) {
            GameScreen.display = Display.getDisplay(this);
            GameCanvas screen = mainScreen;
            if (GameScreen.display == null && screen != null) {
                Display.getDisplay(GameScreen.midlet).setCurrent(screen);
            } else if (screen != null) {
                // Remembered so a later startApp can bring this screen back if another displayable
                // became current.
                currentScreen = screen;
                GameScreen.display.setCurrent(screen);
            }
        } else if (currentScreen != null && GameScreen.display.getCurrent() != currentScreen) {
            GameScreen.display.setCurrent(currentScreen);
        }

        GameScreen.resumeGame();

    }

    public void run() {
        // The count is raised before the task and lowered after it, so it is nonzero while any run
        // body executes.
        GameScreen.activeThreads++;
        switch (GameScreen.connectState) {
            case 0:
                // Initial loading sequence, advancing the progress in steps of 10
                GameScreen.initTables();
                GameScreen.ensureDefaultStrings();
                // Progress is set rather than added here, then rises by 10 after graphics, sounds
                // and levels, reaching 40 before finishLoading.
                GameScreen.loadProgress = 10;
                GameScreen.releaseResources();
                GameScreen.sleepMillis(300L);
                GameScreen.loadLevelOffsets();
                GameScreen.loadProgress += 10;
                GameScreen.cacheSounds();
                GameScreen.loadProgress += 10;
                GameScreen.initGameState();
                GameScreen.loadProgress += 10;
                GameScreen.initGameLayers();
                break;
            case 2:
                GameScreen.enterMenu(false);
                break;
            case 3:
                GameScreen.initialize();
                break;
            // Task 1 and any other value do nothing beyond changing the counter.
            default:
                break;
        }
        GameScreen.activeThreads--;
    }

}
