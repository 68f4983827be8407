/*
 * MIDlet lifecycle wrapper that opens the game store on construction, starts the maze canvas in
 * menu mode whenever the platform starts the app, and closes the store on exit.
 */
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends MIDlet {
    static AppMidlet instance;
    static MazeCanvas engine;

    public AppMidlet() {
        instance = this;
        GameStore.open();
        engine = new MazeCanvas();
    }

    public void destroyApp(boolean unconditional) {
        GameStore.close();
        notifyDestroyed();
    }

    public void pauseApp() {
        notifyPaused();
    }

    // Closes the store and terminates the MIDlet.
    public static void shutdown() {
        GameStore.close();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // A second shutdown call would fail on null.
        instance = null;
    }

    public void startApp() {
        // Set before start, so each start or resume opens on the menu.
        MazeCanvas.inMenu = true;
        engine.start();
    }
}
