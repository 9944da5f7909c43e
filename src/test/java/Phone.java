import java.util.TimeZone;
import javax.microedition.rms.RecordStore;

// Runs GloftOTSP in MicroEmulator without a window, once for all the tests, and stops its loop so
// a test steps the world itself, as the loop does.
final class Phone {
    static Game start() throws Exception {
        // Locked so tests running together boot the emulator once.
        synchronized (Phone.class) {
            if (GloftOTSP.engine == null) {
                Thread boot = new Thread(() -> org.microemu.app.Headless.main(
                        new String[]{"--usesystemclassloader", "--rms", "memory", "GloftOTSP"}));
                // A daemon thread so the JVM can exit with the emulator still up.
                boot.setDaemon(true);
                boot.start();
                // Up when the engine is built and its canvas shows, as resume starts the loop then.
                for (int i = 0; i < 200 && (GloftOTSP.engine == null
                        || javax.microedition.lcdui.Display.getDisplay(GloftOTSP.instance).getCurrent() != GloftOTSP.engine); i++) {
                    Thread.sleep(50);
                }
                Thread.sleep(200);
            }
        }
        return GloftOTSP.engine;
    }

    // A new world with no save, the loop stopped, at the given hour of the phone's clock.
    static Game fresh(int hour) throws Exception {
        Game game = start();
        // With the loop stopped, only run steps the world.
        game.pause();
        Thread.sleep(100);
        setHour(hour);
        try {
            RecordStore.deleteRecordStore(Game.STORE);
        } catch (Exception e) {
            // No save yet.
        }
        game.init();
        return game;
    }

    // The game clock is local time, so a time zone picks the hour.
    static void setHour(int hour) {
        int utc = (int) (System.currentTimeMillis() / 3600000L % 24);
        // Signed offset in -11..12 that makes local time the wanted hour: hour 22 at 5 UTC gives
        // GMT-7.
        int offset = ((hour - utc) % 24 + 24 + 11) % 24 - 11;
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "-" : "+") + Math.abs(offset) + ":00"));
    }

    // Steps the world until done() holds or the time runs out.
    static boolean run(int ms, java.util.function.BooleanSupplier done) {
        // The check follows each 40 ms step, so ms rounds up to a multiple of 40.
        for (int t = 0; t < ms; t += 40) {
            Game.step(40);
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
