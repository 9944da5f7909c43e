/*
 * Drives the main character through work on structures: an order on the barn runs to completion
 * and sets it producing, a ready product is collected for coins, a deposit is collected without
 * walking, an unbuilt house needs two build orders before its send action, and cancelling stops
 * the work.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorkTest {
    @Test
    public void orderOnAStructureRunsToCompletion() throws Exception {
        Phone.fresh(12);
        Unit hero = Game.mainCharacter;
        Structure barn = (Structure) Game.actorAt(1, 1);
        assertEquals(6, barn.actionType());
        hero.assignOrder(barn, 0);
        assertTrue(barn.isSelected());
        // Waits until the order is taken up, then checks that the character stands beside the barn
        // at (2, 3) before the work has changed its status.
        assertTrue(Phone.run(2000, hero::hasOrder));
        // Beside the barn, facing it.
        assertEquals(2, Game.gridX(hero.posX, hero.posY));
        assertEquals(3, Game.gridY(hero.posX, hero.posY));
        assertEquals(0, barn.status);
        assertTrue(Phone.run(3000, () -> !hero.hasOrder()));
        assertFalse(barn.isSelected());
        assertEquals(2, barn.status);
        assertEquals(1, Game.actionCount(6));
        // Producing, it asks for nothing: no order.
        assertEquals(0, barn.actionType());
        hero.assignOrder(barn, 0);
        assertNull(barn.pendingOrder);
    }

    @Test
    public void readyProductIsCollectedAndTheYieldStartsAgain() throws Exception {
        Phone.fresh(12);
        Unit hero = Game.mainCharacter;
        Structure barn = (Structure) Game.actorAt(1, 1);
        // Status is forced to 1 so the barn has a product ready, and collectAction then reports
        // 11.
        barn.status = 1;
        assertEquals(11, barn.collectAction());
        hero.assignMoveOrder(barn);
        assertTrue(Phone.run(5000, () -> Game.counters[Game.COINS] > 0));
        assertEquals(15, Game.counters[Game.COINS]);
        assertEquals(2, barn.status);
        assertEquals(0, barn.collectAction());
    }

    @Test
    public void depositIsCollectedAtOnceAndItsValueOnlyOnce() throws Exception {
        Phone.fresh(12);
        Structure deposit = Structure.create(0, Game.centerX(9, 1), Game.centerY(9, 1), 3, 1293, 0, false);
        deposit.setValues(14640, 0, 0, 2160);
        Phone.run(40, () -> false);
        // Unlike the barn's 11, the deposit reports -100, and the move order collects it at once,
        // with no run in between.
        assertEquals(-100, deposit.collectAction());
        Game.mainCharacter.assignMoveOrder(deposit);
        assertEquals(25, Game.counters[Game.COINS]);
        assertEquals(1, Game.countItem(1293));
        Phone.run(40, () -> false);
        Game.mainCharacter.assignMoveOrder(deposit);
        // Each move order adds 25 coins, while the item count stays at 1.
        assertEquals(50, Game.counters[Game.COINS]);
        assertEquals(1, Game.countItem(1293));
        assertFalse(Game.mainCharacter.hasOrder());
    }

    @Test
    public void unbuiltBuildingTakesItsStepsThenAsksItsWork() throws Exception {
        Phone.fresh(12);
        Structure house = Structure.create(0, Game.centerX(7, 8), Game.centerY(7, 8), 4, 0x77, 1, false);
        // Two build orders, each with action type 7, each waited out until neither the house nor
        // the character holds an order.
        for (int step = 0; step < 2; step++) {
            assertEquals(7, house.actionType());
            Game.mainCharacter.assignOrder(house, 0);
            assertTrue(Phone.run(20000, () -> house.pendingOrder == null && !Game.mainCharacter.hasOrder()));
        }
        assertEquals(Structure.SEND_ACTION, house.actionType());
    }

    @Test
    public void cancelStopsTheActionAndFreesTheCharacter() throws Exception {
        Phone.fresh(12);
        Unit hero = Game.mainCharacter;
        Structure barn = (Structure) Game.actorAt(1, 1);
        hero.assignOrder(barn, 0);
        assertTrue(Phone.run(2000, hero::hasOrder));
        hero.cancelCurrentOrder();
        assertFalse(hero.hasOrder());
        // The barn's status is still 0 after the run, so the cancelled work had no effect, and the
        // character is free to move again.
        Phone.run(3000, () -> false);
        assertEquals(0, barn.status);
        assertTrue(hero.tryMoveTo(3, 5));
    }
}
