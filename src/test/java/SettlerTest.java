/*
 * Follows settlers from the house: one sent off turns into a deposit on its own tile once its time
 * is up, the founders become the first structures and raise the unlock stage, and the main
 * character can call back a sent settler or take a visitor's item. The static finders scan the
 * global arrays, and SaveTest uses the structure finder too.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettlerTest {
    /**
     * Returns the first unit whose type has this code, skipping empty slots and units without type
     * data, or null when none matches.
     */
    static Unit settler(int code) {
        for (int h = 0; h < Game.units.length; h++) {
            if (Game.units[h] != null && Game.units[h].typeData != null && Game.units[h].typeData.typeCode == code) {
                return Game.units[h];
            }
        }
        return null;
    }

    /**
     * Returns the first unit with a destination set, which is how the settler sent by the house is
     * found.
     */
    static Unit sent() {
        for (int h = 0; h < Game.units.length; h++) {
            if (Game.units[h] != null && Game.units[h].destination != null) {
                return Game.units[h];
            }
        }
        return null;
    }

    /**
     * Returns the first structure of this type code, or null when none stands.
     */
    static Structure structure(int code) {
        for (int h = 0; h < Game.structures.length; h++) {
            if (Game.structures[h] != null && Game.structures[h].type.typeCode == code) {
                return Game.structures[h];
            }
        }
        return null;
    }

    @Test
    public void settlerWithADestinationTurnsIntoADepositWhenItsTimeIsUp() throws Exception {
        Phone.fresh(12);
        Structure house = Structure.create(0, Game.centerX(7, 8), Game.centerY(7, 8), 4, 0x77, 1, true);
        // As the house's send action does, to the gold settler.
        Unit gold = settler(0x401);
        house.assignHolder(gold);
        gold.setDestination(Game.findType(14, 0x501), house);
        assertSame(house, gold.pendingOwner);
        assertEquals(1, house.countUnits());
        assertEquals(1, Game.counters[Game.OUT]);
        // The grid tile is recorded before the run because the deposit must appear on this same
        // tile.
        int col = Game.gridX(gold.posX, gold.posY);
        int row = Game.gridY(gold.posX, gold.posY);
        Phone.run(400, () -> false);
        assertNull("not before its time", structure(1293));
        // Moving the settler's due time to now makes its time up at once, so the next short run
        // turns it into the deposit.
        gold.nextActionTime = Game.now();
        Phone.run(40, () -> false);
        Structure deposit = structure(1293);
        assertEquals(col, Game.gridX(deposit.posX, deposit.posY));
        assertEquals(row, Game.gridY(deposit.posX, deposit.posY));
        assertTrue(deposit.values[0] >= 14633 && deposit.values[0] < 14648);
        // values[1] is the game clock in whole days, at 86,400,000 ms per day, so 172,800,000 ms
        // gives 2.
        assertEquals(Game.gameMillis() / 86400000L, deposit.values[1]);
        assertEquals(20, deposit.values[2]);
        assertTrue(deposit.values[3] >= 2157 && deposit.values[3] < 2166);
        assertEquals(-1, gold.handle);
        assertEquals(0, house.countUnits());
        assertEquals(Structure.SEND_ACTION, house.actionType());
    }

    @Test
    public void foundersBecomeTheFirstStructures() throws Exception {
        Phone.fresh(12);
        assertEquals(1, Game.unlockStage);
        // Waits up to 30,000 for both founder slots, 2 and 3, to be emptied.
        assertTrue(Phone.run(30000, () -> Game.playerSlots[2] == null && Game.playerSlots[3] == null));
        Structure house = structure(0x77);
        assertEquals(7, Game.gridX(house.posX, house.posY));
        assertEquals(8, Game.gridY(house.posX, house.posY));
        assertEquals(7, house.actionType());
        assertNotNull(structure(0x6c));
        Phone.run(40, () -> false);
        assertEquals(2, Game.unlockStage);
    }

    @Test
    public void fetchingFromASettlerCallsItBackOrTakesItsItem() throws Exception {
        Phone.fresh(12);
        Unit hero = Game.mainCharacter;
        Structure house = Structure.create(0, Game.centerX(7, 8), Game.centerY(7, 8), 4, 0x77, 1, true);
        house.dropOrder(new int[]{0, Structure.SEND_ACTION});
        Unit sent = sent();
        // After one short run the sent settler is in the action queue, and fetching it must take
        // it out again.
        Phone.run(40, () -> false);
        assertTrue(Game.actionQueue.contains(sent));
        hero.assignTargetOrder(sent, 0);
        assertTrue(Phone.run(20000, () -> sent.handle < 0));
        // Once the settler is called back and gone, the out counter and the house's unit count are
        // back to 0 and the house offers its send action again.
        assertSame(sent, Game.lastDropper);
        assertEquals(0, Game.counters[Game.OUT]);
        assertEquals(0, house.countUnits());
        assertEquals(Structure.SEND_ACTION, house.actionType());
        assertFalse(Game.actionQueue.contains(sent));
        assertTrue(Phone.run(200, () -> !hero.hasOrder()));

        Unit holder = Game.spawnVisitor();
        int item = holder.heldItem.typeCode;
        hero.assignTargetOrder(holder, 0);
        // For a visitor holding an item, the pending order's second entry is -4; when the order is
        // done the item has left its hand and is counted once.
        assertEquals(-4, holder.pendingOrder[1]);
        assertTrue(Phone.run(20000, () -> holder.heldItem == null));
        assertEquals(1, Game.countItem(item));
        assertTrue(Phone.run(200, () -> !hero.hasOrder()));
        // A settler with neither gets no order.
        hero.assignTargetOrder(holder, 0);
        assertNull(holder.pendingOrder);
    }
}
