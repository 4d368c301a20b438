/*
 * The MIDlet. startApp shows the splash (a MainCanvas, which makes itself current and runs its
 * own thread). When the splash has run, MainCanvas.quit calls stopAll and then exitApp, and
 * exitApp starts the game: Platform's screen becomes current and its frame loop drives the same
 * MainCanvas instance. The loop destroys the MIDlet when the game sets Platform.running to false.
 */
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
    /** The splash, which is also the game's BaseCanvas; made on the first startApp only. */
    private MainCanvas splash;

    protected void startApp() {
        if (splash == null) {
            splash = new MainCanvas(this);
            splash.start2();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        stopAll();
    }

    /** Stops the game's frame loop, if one runs, without destroying the MIDlet. */
    public void stopAll() {
        Platform.stop();
    }

    /** Starts the game once the splash has run: Platform shows it and runs its frames. */
    public void exitApp() {
        Platform.start(this, splash);
    }
}
