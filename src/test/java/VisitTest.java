/*
 * Covers a visit, entered and left with key 7: the helper's finished order on an animal gives item
 * 1049 and opens screen 17, a second animal tended while that item is held is taken off, and on a
 * visit an animal lasts a fixed time.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class VisitTest {
    /**
     * Fires at the vehicle's grid tile; the order this sets shows up in the vehicle's pending
     * order.
     */
    static void fireOn(Vehicle v) {
        Game.fire(Game.gridX(v.posX, v.posY), Game.gridY(v.posX, v.posY));
    }

    @Test
    public void helpersFinishedOrderOnAnAnimalGivesThePassAndTheItemsScreen() throws Exception {
        Game game = Phone.fresh(12);
        Vehicle home = AnimalTest.animal();
        game.handleKey(Canvas.KEY_NUM7);
        assertFalse(Game.isMode(0));
        assertEquals(-1, home.handle);
        assertNull("none on the rock at (9, 10)", Game.actorAt(9, 10));
        Vehicle v = AnimalTest.animal();
        assertNotNull(v);
        assertEquals(2, v.state);
        fireOn(v);
        assertEquals(19, v.pendingOrder[1]);
        assertTrue(Phone.run(20000, () -> Game.nextScreen == 17));
        assertEquals(1, Game.countItem(1049));
        assertTrue(v.handle >= 0);
        Phone.run(40, () -> false);
        assertEquals(17, Game.screen);
        game.handleKey(Canvas.KEY_NUM5);
        Phone.run(40, () -> false);
        assertEquals(16, Game.screen);

        // With the pass held, the next animal tended is taken off.
        Vehicle w = null;
        // Keeps the last vehicle other than v, so the one picked follows the array order.
        for (int h = 0; h < Game.vehicles.length; h++) {
            if (Game.vehicles[h] != null && Game.vehicles[h] != v) {
                w = Game.vehicles[h];
            }
        }
        // w is reassigned in the loop, so the lambda below needs this final copy.
        Vehicle next = w;
        fireOn(next);
        assertTrue(Phone.run(20000, () -> next.handle < 0));
        assertEquals(16, Game.nextScreen);
        assertEquals(1, Game.countItem(1049));

        game.handleKey(Canvas.KEY_NUM7);
        assertTrue(Game.isMode(0));
        assertEquals(-1, v.handle);
        assertEquals(2, AnimalTest.animal().state);
    }

    @Test
    public void onAVisitLifeRunsOutWithTime() throws Exception {
        Game game = Phone.fresh(12);
        game.handleKey(Canvas.KEY_NUM7);
        Vehicle v = AnimalTest.animal();
        // An item works only with the pass held.
        Game.setItem(Game.makeItem(12, 1051));
        v.onItemUse(1051);
        assertEquals(1, Game.countItem(1051));
        // The animal is still there after 299,000 ms and gone once the total reaches 300,000 ms.
        v.update(299000);
        assertTrue(v.handle >= 0);
        v.update(1000);
        assertEquals(-1, v.handle);
    }
}
