/*
 * Exercises the animals in Game.vehicles: tapping them through hits for coins and XP, an item that
 * doubles the last payout, and an animal led onto a field that work later restores. Each test
 * builds a fresh world at hour 12 and advances it in 40 ms steps with Phone.run, polling a
 * condition instead of waiting on the loop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class AnimalTest {
    /**
     * Picks the first occupied vehicle slot; null when the world holds none.
     */
    static Vehicle animal() {
        for (int h = 0; h < Game.vehicles.length; h++) {
            if (Game.vehicles[h] != null) {
                return Game.vehicles[h];
            }
        }
        return null;
    }

    // Taps whenever the animal will take one, until it leaves.
    static void tapDown(Vehicle v) {
        // State 8 ends the loop; each pass waits up to three stepped seconds for canTakeHit, then
        // taps even if it never held.
        while (v.state != 8) {
            Phone.run(3000, v::canTakeHit);
            v.onTap();
        }
    }

    @Test
    public void tappedUntilItsLifeIsGoneItPaysItsStaminaAndGoesAfterTwoSeconds() throws Exception {
        Phone.fresh(12);
        Vehicle v = animal();
        int stamina = v.type.stats[31];
        v.onTap();
        assertEquals(7, v.state);
        assertEquals(2, Game.counters[Game.COINS]);
        v.onTap();
        assertEquals("no tap while hit", 2, Game.counters[Game.COINS]);
        tapDown(v);
        assertEquals(stamina, Game.counters[Game.COINS]);
        assertEquals(1, Game.counters[Game.XP]);
        // Still registered after 1900 ms but gone within 200 ms more, so removal comes about two
        // seconds after the last hit.
        Phone.run(1900, () -> false);
        assertTrue(v.handle >= 0);
        assertTrue(Phone.run(200, () -> v.handle < 0));
        assertEquals(9, v.state);
        assertNotSame(v, animal());
    }

    @Test
    public void itemOnTheLastHitDoublesThePayout() throws Exception {
        Phone.fresh(12);
        Vehicle v = animal();
        Game.setItem(Game.makeItem(12, 1051));
        v.onTap();
        Phone.run(3000, v::canTakeHit);
        v.onTap();
        Phone.run(3000, v::canTakeHit);
        int coins = Game.counters[Game.COINS];
        Game.setCursor(Game.gridX(v.posX, v.posY), Game.gridY(v.posX, v.posY));
        GloftOTSP.engine.handleKey(Canvas.KEY_STAR);
        assertEquals(8, v.state);
        assertEquals(-1, Game.countItem(1051));
        // The coins still owed, stats[31] minus what was paid, arrive doubled: with 10 in
        // stats[31] and 4 paid, the last hit adds 12.
        assertEquals(2 * (v.type.stats[31] - coins), Game.counters[Game.COINS] - coins);
    }

    @Test
    public void ledOntoAFieldItEatsItAndWorkRebuildsIt() throws Exception {
        Phone.fresh(12);
        Vehicle v = animal();
        for (int h = 0; h < Game.vehicles.length; h++) {
            if (Game.vehicles[h] != null && Game.vehicles[h] != v) {
                // State 9 takes the other animals out, so only v can reach the field.
                Game.vehicles[h].setState(9);
            }
        }
        Structure field = (Structure) Game.actorAt(1, 7);
        assertEquals(3, field.category);
        // Led once it idles, it walks there, as running after a hit stops after three seconds.
        v.onTap();
        assertTrue(Phone.run(10000, () -> v.state == 2));
        Game.setCursor(1, 7);
        GloftOTSP.engine.handleKey(Canvas.KEY_NUM0);
        assertTrue(Phone.run(20000, () -> field.status == 4));
        assertEquals(6, v.state);
        // Once eaten, status 4 makes actionType return the type's work action, here 5.
        assertEquals(5, field.actionType());
        // Work once it has gone, as it would eat the field again.
        assertTrue(Phone.run(10000, () -> Game.findTarget(v) < 0));
        v.setState(9);
        Game.mainCharacter.assignOrder(field, 0);
        assertTrue(Phone.run(20000, () -> field.status == 2));
    }
}
