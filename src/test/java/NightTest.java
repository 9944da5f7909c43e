/*
 * Fires orders at cursor cells at hours 22 and 23 and checks, for each Game.phase, the main
 * character's state sequence, the trade counter and the recorded trade cell.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NightTest {
    @Test
    public void tradeAtNightRuns51Then50AndRecordsTheTradeAtTheCursor() throws Exception {
        Phone.fresh(22);
        assertTrue(Game.isNight());
        Unit hero = Game.mainCharacter;
        Game.phase = 1;
        Game.fire(1, 1);
        assertEquals(51, hero.state);
        // The trade is counted only once state 50 is reached, not on entering 51.
        assertEquals(0, Game.counters[Game.TRADES]);
        assertTrue(Phone.run(2000, () -> hero.state == 50));
        assertEquals(1, Game.counters[Game.TRADES]);
        // tradeX and tradeY hold the cell passed to fire, here (1, 1).
        assertEquals(1, Game.tradeX);
        assertEquals(1, Game.tradeY);
        // Nothing at the cursor: state 53, then 50, and no trade.
        Game.fire(4, 2);
        assertEquals(53, hero.state);
        assertTrue(Phone.run(2000, () -> hero.state == 50));
        assertEquals(1, Game.counters[Game.TRADES]);
    }

    @Test
    public void otherPhasesAndNoOrdersAtNight() throws Exception {
        Phone.fresh(23);
        Unit hero = Game.mainCharacter;
        Game.phase = 2;
        Game.fire(3, 4);
        assertEquals(101, hero.state);
        assertTrue(Phone.run(2000, () -> hero.state == 102));
        assertTrue(Phone.run(2000, () -> hero.state == 100));
        Game.phase = 0;
        Game.fire(3, 4);
        assertEquals(3, hero.state);
        // No house stands yet, so home cannot be reached: back to 0.
        assertTrue(Phone.run(2000, () -> hero.state == 0));
        Game.fire(3, 2);
        // State 1 walks the hero to the fired cell; it settles at 0 on row 2.
        assertEquals(1, hero.state);
        assertTrue(Phone.run(5000, () -> hero.state == 0));
        assertEquals(2, Game.gridY(hero.posX, hero.posY));
        // Orders wait for the day.
        assertTrue(hero.tryMoveTo(3, 4));
        // Two stepped seconds pass with the order pending, and the hero stays on row 2.
        Phone.run(2000, () -> false);
        assertEquals(2, Game.gridY(hero.posX, hero.posY));
    }
}
