/*
 * Checks that leaving the app from the play screen saves the coins, items and unlock stage, that
 * the next start restores them, and that leaving from the items screen saves nothing new.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
    @Test
    public void exitOnThePlayScreenSavesAndTheNextStartRestores() throws Exception {
        Game game = Phone.fresh(12);
        Game.counters[Game.COINS] = 42;
        Game.setItem(Game.makeItem(12, 1051));
        Game.unlockStage = 2;
        Phone.run(40, () -> false);
        // The game is still on screen 16, the play screen, so this exit is the one that writes the
        // save.
        GloftOTSP.instance.destroyApp(true);
        assertEquals(16, Game.screen);
        assertEquals(-1, Game.nextScreen);
        game.init();
        assertEquals(42, Game.counters[Game.COINS]);
        assertEquals(1, Game.countItem(1051));
        assertEquals(2, Game.unlockStage);
        // From stage 2 the first structures stand from the start.
        assertNotNull(SettlerTest.structure(0x77));
        assertNull(Game.playerSlots[2]);

        // Exit from the items screen writes nothing new.
        Game.counters[Game.COINS] = 99;
        // The 99 coins set above are never written, so the restore below still finds the 42 from
        // the first save.
        Game.setScreen(17);
        Phone.run(40, () -> false);
        GloftOTSP.instance.destroyApp(true);
        game.init();
        assertEquals(42, Game.counters[Game.COINS]);
    }
}
