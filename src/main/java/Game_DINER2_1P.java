/*
 * Bridges the MIDlet lifecycle to GameCore: the constructor registers the MIDlet and builds the
 * main screen, startApp binds the display and shows that screen, and pause, resume and destroy
 * forward to GameCore. run is the body for worker threads and picks its job from
 * GameCore.threadTask, so that field must be set before a thread starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point class for the game.
 * This is the main MIDlet that initializes the game and delegates
 * to GameCore for all game operations.
 */
public class Game_DINER2_1P extends MIDlet implements Runnable {
    private static MainScreen mainScreen;
    private static Displayable currentScreen;

    public Game_DINER2_1P() {
        // Assigned before createScreen runs; startApp later reads it back through GameCore.midlet.
        GameCore.midlet = this;
        mainScreen = GameCore.createScreen();
    }

    public void destroyApp(boolean unconditional) {
        GameCore.shutdown();
    }

    public void pauseApp() {
        GameCore.onPause();
    }

    public void startApp() {
        // A null display marks the first start; later starts only reselect the remembered screen.
        if (GameCore.display == null) {
            GameCore.display = Display.getDisplay(this);
            MainScreen screen = mainScreen;
            if (GameCore.display == null && screen != null) {
                final Display display = Display.getDisplay(GameCore.midlet);
                display.setCurrent(screen);
            } else if (screen != null) {
                // Remembered so a later startApp can bring this screen back if another displayable
                // became current.
                currentScreen = screen;
                GameCore.display.setCurrent(screen);
            }
        } else if (currentScreen != null && GameCore.display.getCurrent() != currentScreen) {
            GameCore.display.setCurrent(currentScreen);
        }

        GameCore.onResume();

    }

    public void run() {
        // The count is raised before the task and lowered after it, so it is nonzero while any run
        // body executes.
        GameCore.activeThreads++;
        switch (GameCore.threadTask) {
            case 0:
                // Initial loading sequence, advancing the progress in steps of 10
                GameCore.initCore();
                GameCore.loadBaseData();
                // Progress is set rather than added here, then rises by 10 after graphics, sounds
                // and levels, reaching 40 before finishLoading.
                GameCore.loadingProgress = 10;
                GameCore.prepareLoading();
                GameCore.sleep(300L);
                GameCore.loadGraphics();
                GameCore.loadingProgress += 10;
                GameCore.loadSounds();
                GameCore.loadingProgress += 10;
                GameCore.loadLevels();
                GameCore.loadingProgress += 10;
                GameCore.finishLoading();
                break;
            case 2:
                GameCore.processTask(false);
                break;
            case 3:
                GameCore.processSecondaryTask();
                break;
            // Task 1 and any other value do nothing beyond changing the counter.
            default:
                break;
        }
        GameCore.activeThreads--;
    }

}
