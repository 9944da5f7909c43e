/*
 * Checks that a second startApp after pauseApp keeps the same engine and main character, and that
 * the live loop still moves units.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MidletTest {
    @Test
    public void startedTwiceBuildsOneEngineAndKeepsItRunning() throws Exception {
        Game game = Phone.fresh(12);
        Unit hero = Game.mainCharacter;
        GloftOTSP.instance.startApp();
        GloftOTSP.instance.pauseApp();
        GloftOTSP.instance.startApp();
        assertSame(game, GloftOTSP.engine);
        assertSame(hero, Game.mainCharacter);
        // The running loop walks the main character to the tile it is sent to.
        assertTrue(hero.tryMoveTo(3, 2));
        // Polls real time, up to 100 × 50 ms, since the running loop, not Phone.run, walks the
        // hero.
        for (int i = 0; i < 100 && Game.gridY(hero.posX, hero.posY) != 2; i++) {
            Thread.sleep(50);
        }
        game.pause();
        assertEquals(2, Game.gridY(hero.posX, hero.posY));
    }
}
