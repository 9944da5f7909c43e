/*
 * Acts as the MIDlet entry point. It builds one shared Game engine on the first start and forwards
 * pause and resume to it. On destroy it shuts the engine down, saves progress on screen 16, and
 * sets the next screen to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftOTSP extends MIDlet {

    public static Game engine;
    public static GloftOTSP instance;

    public GloftOTSP() {
        instance = this;
    }

    public final void startApp() {
        // A later startApp, such as one after a pause, reuses the existing engine, so init runs
        // only once.
        boolean firstStart = engine == null;
        if (firstStart) {
            engine = new Game(this, Display.getDisplay(this));
            engine.init();
        }
        engine.resume();
    }

    public final void pauseApp() {
        engine.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            Game.shutdown();
            if (Game.screen == 16) {
                Game.saveProgress();
            }
            Game.nextScreen = -1;
        }
    }
}
