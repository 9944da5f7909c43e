/*
 * Tests routing on a grid with a rock at (5, 4): the main character walks around it, refuses moves
 * onto rock, onto its own tile or off the grid, and the route search and fixed-point helpers give
 * known results.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {
    @Test
    public void walksAroundTheRockToThePickedTile() throws Exception {
        Phone.fresh(12);
        Unit hero = Game.mainCharacter;
        assertTrue(Game.isBlocked(5, 4, 4));
        assertTrue(hero.tryMoveTo(6, 4));
        assertTrue(Phone.run(20000, () -> {
            // Rock flag 4 must be clear wherever the condition is checked, not only on the last
            // tile.
            assertEquals("never on rock", 0, Game.tileFlags(Game.gridX(hero.posX, hero.posY), Game.gridY(hero.posX, hero.posY)) & 4);
            return !hero.isRouting() && !hero.hasOrder() && Game.gridX(hero.posX, hero.posY) == 6;
        }));
        assertEquals(Game.centerX(6, 4), hero.posX);
        assertEquals(Game.centerY(6, 4), hero.posY);
    }

    @Test
    public void noOrderForRockOrItsOwnTile() throws Exception {
        Phone.fresh(12);
        Unit hero = Game.mainCharacter;
        assertFalse(hero.tryMoveTo(5, 4));
        assertFalse(hero.tryMoveTo(3, 4));
        assertFalse(hero.tryMoveTo(-1, 4));
        // The placement view: its own tile is clear of all but itself, until an animal steps on.
        assertTrue(hero.isTileClear());
        Game.setTile(3, 4, 1, 1, 16);
        assertFalse(hero.isTileClear());
    }

    @Test
    public void routeSearchAndFixedPoint() throws Exception {
        Phone.fresh(12);
        assertTrue(Game.canPlace(4, 4, 6, 4, -1, -1, 3, 94));
        // Around the wall of rock from row 3 to row 6: up to row 2, across, and down.
        assertEquals(6, Game.pathQueue.size());
        assertFalse(Game.canPlace(4, 4, 5, 4, -1, -1, 3, 94));
        assertEquals(0, Game.pathQueue.size());
        assertEquals(5, Game.sqrtFixed(25, 24));
        // 4095² + 100 is 16,769,125, still below 4096² = 16,777,216, so the root rounds down to
        // 4095.
        assertEquals(4095, Game.sqrtFixed(4095 * 4095 + 100, 24));
        // A full turn is 256 here, so a quarter turn is 64: (0, 256) gives 64, (-256, 0) gives
        // 128, (0, -256) gives 192 and the diagonal (256, 256) gives 32.
        assertEquals(0, Game.angleOf(256, 0));
        assertEquals(64, Game.angleOf(0, 256));
        assertEquals(128, Game.angleOf(-256, 0));
        assertEquals(192, Game.angleOf(0, -256));
        assertEquals(32, Game.angleOf(256, 256));
    }
}
