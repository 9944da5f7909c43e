/*
 * Game is the canvas and the shared static state of the program: the tile flags, the handle tables
 * of actors, the route slots, the order queue, the items and the counters. The loop thread
 * repeatedly drains the keys queued from the UI thread, steps the world and repaints. init builds
 * the unit types, placeholder sprites and map, loads the saved progress, then places structures,
 * the main character, the settlers and the animals. Actors take a handle through register so that
 * tick updates them and paint draws them. A route search leaves its path in pathQueue, and
 * nextRouteId copies it into a slot that a unit keeps until it releases it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * All state except the display and the loop thread is static, so the other classes reach the world
 * directly through Game.
 */
final class Game extends Canvas implements Runnable {
    /**
     * Pixels per tile. Every grid conversion below divides or multiplies by it.
     */
    static final int TILE = 16;
    // The counters line above the map.
    static final int TOP = 12;
    // Indexes of counters[]: coins, experience, settlers sent out, trades, what animals yielded.
    static final int COINS = 0;
    static final int XP = 1;
    static final int OUT = 2;
    static final int TRADES = 3;
    static final int YIELD = 4;
    /**
     * The name of the record store that holds the single record written by saveProgress and read
     * by load.
     */
    static final String STORE = "GloftOTSP";

    static Graphics gfx;
    static Image[] sprites;
    static int screen;
    static int nextScreen;
    static int viewMode;
    static int phase;
    static int unlockStage;
    static boolean upgradesOn;
    static boolean silent;
    /**
     * Also the type code of the second destination type that init builds.
     */
    static int upgradeFlag = 0x502;
    static int[] goldTypes = {0x401, 0x402};
    static int[] silverTypes = {0x403, 0x404};
    static Actor selected;
    static Unit mainCharacter;
    static Unit lastDropper;
    /**
     * In stage 1, slots 2 and 3 hold the two founders. tick raises unlockStage to 2 once both
     * slots are null.
     */
    static Unit[] playerSlots = new Unit[4];
    static Structure buildSite;
    /**
     * The four arrays share one index, the handle. register fills all four at the same slot, so
     * structures[h] is non-null only when actors[h] is a structure, and likewise for units and
     * vehicles.
     */
    static Actor[] actors;
    static Structure[] structures;
    static Unit[] units;
    static Vehicle[] vehicles;
    static int mapWidth;
    static int mapHeight;
    /**
     * The last path found by canPlace, as short[]{col, row} steps. Each search overwrites it, so
     * nextRouteId must copy it before the next search runs.
     */
    static Vector pathQueue = new Vector();
    /**
     * Actors whose marker paint draws. paint also drops the entries whose handle has gone below 0.
     */
    static Queue actionQueue = new Queue();
    static int targetX;
    static int targetY;
    static int tradeX;
    static int tradeY;
    static int[] counters = new int[5];

    private static int[] tiles;
    /**
     * Sixteen slots of copied paths. A route id is the slot index, and a null slot is free.
     */
    private static short[][][] routes;
    /**
     * Orders are int[14]: [0] unit handle, [1] action, [2] and [3] target tile, [5] actor kind,
     * [6] actor handle. tick hands out only the head, so orders go out one at a time in queue
     * order.
     */
    private static Vector orderQueue = new Vector();
    /**
     * Each entry is {group, code, count}. setItem merges entries by code, so every code appears at
     * most once.
     */
    private static Vector items = new Vector();
    /**
     * One counter per action, indexed by action & 127.
     */
    private static int[] actionCounts = new int[128];
    private static UnitType[] types;
    private static Random random = new Random();
    /**
     * 0 is the home village and 1 a visit. Key 7 toggles it, and the HUD marks a visit.
     */
    private static int mode;
    private static int cursorX;
    private static int cursorY;
    private static Vector herd = new Vector();
    private static Vehicle pendingVehicle;
    private static int[] pendingCell;
    private static Vehicle lastTapped;
    private static Actor effect;
    private static int overlay;
    private static long overlayUntil;
    private static String popText;
    private static int popX;
    private static int popY;
    private static long popUntil;
    private static long nextVisit;
    private static long nextWander;
    /**
     * keyPressed runs on the UI thread and only appends here. run drains the queue on the loop
     * thread, so a key is handled between steps and never during one.
     */
    private static Vector keys = new Vector();

    private final Display display;
    /**
     * run keeps going only while its own thread is this one. Setting it to null in pause or
     * shutdown ends the loop at its next check.
     */
    private Thread loop;

    // The actors that wait for the player, each drawn with a marker.
    static final class Queue extends Vector {
        /**
         * An actor is queued at most once, placed at index at.
         */
        void add(Actor actor, int at) {
            if (!contains(actor)) {
                insertElementAt(actor, at);
            }
        }
    }

    Game(GloftOTSP midlet, Display display) {
        this.display = display;
        setFullScreenMode(true);
    }

    // Builds the world: types, map, structures, the main character, settlers and animals.
    void init() {
        // findType returns the first type that matches both group and code, so a repeated pair
        // would hide the later entry.
        types = new UnitType[]{
            // Settlers: [0] flag, [2] sprite, [3] ms per frame, [5]-[8] idle, walk, wait, leave anims.
            new UnitType(9, 0x401, new int[]{2, 10, 5, 0, 6, 4, 7, 8, 8, 12}),
            new UnitType(9, 0x402, new int[]{2, 11, 5, 0, 6, 4, 7, 8, 8, 12}),
            new UnitType(9, 0x403, new int[]{2, 12, 5, 0, 6, 4, 7, 8, 8, 12}),
            new UnitType(9, 0x404, new int[]{2, 13, 5, 0, 6, 4, 7, 8, 8, 12}),
            new UnitType(9, 0x405, new int[]{0, 995, 2, 14, 5, 0, 6, 4, 7, 8, 8, 12}),
            new UnitType(9, 0x406, new int[]{2, 15, 5, 0, 6, 4}),
            new UnitType(9, 0x407, new int[]{2, 16, 5, 0, 6, 4}),
            new UnitType(9, 0x408, new int[]{2, 3}),
            // Destinations: [12] minutes away, [5] seconds the deposit takes to yield.
            new UnitType(14, 0x501, new int[]{12, 1, 5, 20}),
            new UnitType(14, upgradeFlag, new int[]{12, 2, 5, 15}),
            // Structures: [1] category, [2] sprite, [6] work action, [7] seconds to yield, [8] build
            // steps, [9] coins, [10] experience, [12] x [13] tiles, [14] work ms, [15] destination.
            new UnitType(4, 0x77, new int[]{1, 0, 2, 40, 6, Structure.SEND_ACTION, 8, 2, 10, 3, 12, 2, 13, 2, 14, 1500, 15, 0x501}),
            new UnitType(4, 0x70, new int[]{1, 0, 2, 41, 6, 6, 7, 25, 9, 15, 10, 2, 12, 2, 13, 2, 14, 1500}),
            new UnitType(3, 0x6c, new int[]{1, 3, 2, 42, 6, 5, 7, 15, 9, 10, 10, 1, 12, 2, 13, 2, 14, 1200}),
            new UnitType(3, 1293, new int[]{1, 2, 2, 43, 9, 25, 10, 3, 12, 1, 13, 1}),
            // Items.
            new UnitType(12, 1049, new int[]{}),
            new UnitType(12, 1051, new int[]{}),
            new UnitType(12, 1054, new int[]{}),
            // Animals: [3] sprite, [5] anim, [6] ms per frame, [22] taps of life, [23] walk and [24]
            // run speed, [28]-[29] idle range in 4 s, [30] hit cost, [31] stamina, [33] marker height.
            new UnitType(20, 0x601, new int[]{3, 60, 5, 0, 6, 200, 22, 3, 23, 4, 24, 8, 28, 1, 29, 2, 30, 2, 31, 20, 33, 0}),
            new UnitType(20, 0x602, new int[]{3, 61, 5, 0, 6, 200, 22, 4, 23, 3, 24, 7, 28, 1, 29, 3, 30, 3, 31, 30, 33, 0}),
        };
        // The sprites survive later init calls because of the null check. Each of the 128 is a
        // flat 16x16 square whose colour comes from its index; the mask and the OR keep every
        // channel between 0x30 and 0xbf. For example, i = 1 gives 0x3f9a5b & 0xbfbfbf = 0x3f9a1b,
        // and OR 0x303030 gives 0x3fba3b.
        if (sprites == null) {
            sprites = new Image[128];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = Image.createImage(16, 16);
                Graphics g = sprites[i].getGraphics();
                g.setColor((i * 0x3f9a5b & 0xbfbfbf) | 0x303030);
                g.fillRect(0, 0, 16, 16);
                g.setColor(0);
                g.drawRect(0, 0, 15, 15);
            }
        }
        // The map fills the canvas below the counters line. A 176x208 canvas gives 11 columns and
        // (208 - 12) / 16 = 12 rows.
        mapWidth = getWidth() / TILE;
        mapHeight = (getHeight() - TOP) / TILE;
        tiles = new int[mapWidth * mapHeight];
        // 96 handles. register returns -1 once all of them are taken.
        actors = new Actor[96];
        structures = new Structure[96];
        units = new Unit[96];
        vehicles = new Vehicle[96];
        routes = new short[16][][];
        // The marker lists are reset with the other tables, so a new game keeps no list from the
        // old one.
        Actor.actorLists = new Actor[16][];
        orderQueue.removeAllElements();
        actionQueue.removeAllElements();
        herd.removeAllElements();
        items.removeAllElements();
        counters = new int[5];
        actionCounts = new int[128];
        playerSlots = new Unit[4];
        unlockStage = 1;
        upgradesOn = false;
        mode = 0;
        phase = 0;
        viewMode = 0;
        effect = null;
        pendingCell = null;
        lastTapped = null;
        // load runs after the resets, so saved counters and items replace the zeroed ones, and the
        // saved unlockStage decides which structures are built below.
        load();

        // Pairs of (col, row), each marked with flag 4 as rock. paint draws rock grey and
        // isWalkable refuses it. markTiles skips any pair that falls off a smaller map.
        int[] rocks = {5, 3, 5, 4, 5, 5, 5, 6, 9, 10, 2, 11, 8, 4};
        for (int i = 0; i < rocks.length; i += 2) {
            setTile(rocks[i], rocks[i + 1], 1, 1, 4);
        }
        Structure.create(0, centerX(1, 1), centerY(1, 1), 4, 0x70, 0, true);
        Structure.create(0, centerX(1, 7), centerY(1, 7), 3, 0x6c, 0, true);
        // The second pair of structures exists only once the founders have finished, that is, from
        // stage 2 on.
        if (unlockStage > 1) {
            Structure.create(0, centerX(7, 8), centerY(7, 8), 4, 0x77, 1, true);
            Structure.create(0, centerX(7, 1), centerY(7, 1), 3, 0x6c, 0, true);
        }
        mainCharacter = new Unit(0, 0, centerX(3, 4), centerY(3, 4), new int[]{8, 0, 0, 200, -1});
        // Triples of (col, row, type code), one for each settler.
        int[] settlers = {3, 9, 0x401, 4, 11, 0x403, 9, 6, 0x405};
        for (int i = 0; i < settlers.length; i += 3) {
            new Unit(0, 1, centerX(settlers[i], settlers[i + 1]), centerY(settlers[i], settlers[i + 1]),
                    new int[]{2, 0, 0, 200, settlers[i + 2]});
        }
        if (unlockStage == 1) {
            // The founders walk to their sites, where finishRoute turns them into the first
            // structures.
            playerSlots[2] = new Unit(0, 2, centerX(3, 12), centerY(3, 12), new int[]{2, 0, 0, 200, 0x406});
            playerSlots[2].requestRoute(7, 8);
            playerSlots[3] = new Unit(0, 2, centerX(4, 0), centerY(4, 0), new int[]{2, 0, 0, 200, 0x407});
            playerSlots[3].requestRoute(7, 1);
        }
        // makeHerd reads mode, which was reset to 0 above, so a new game starts with the home
        // herd.
        makeHerd();
        // The cursor starts on the main character's tile.
        setCursor(gridX(mainCharacter.posX, mainCharacter.posY), gridY(mainCharacter.posX, mainCharacter.posY));
        // The first visitor comes no sooner than 10 s after the start.
        nextVisit = now() + 10000;
        // 16 is the play screen that step ticks. 17 is the items list that paint and handleKey
        // treat apart.
        screen = nextScreen = 16;
    }

    /**
     * The thread is started only while loop is null, so calling resume again while the game runs
     * only brings the canvas back.
     */
    void resume() {
        display.setCurrent(this);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * The running thread ends after its current pass, and the next resume starts a new one.
     */
    void pause() {
        loop = null;
    }

    // Stops the loop and leaves screen as it is, so the exit can still tell which screen showed.
    static void shutdown() {
        GloftOTSP.engine.loop = null;
    }

    /**
     * One pass for each loop: keys, then step, then a paint, then a sleep. Setting nextScreen to
     * -1 also ends the loop.
     */
    public final void run() {
        long last = now();
        while (Thread.currentThread() == loop && nextScreen != -1) {
            long t = now();
            // The step is capped at 100 ms, so a stall such as a pause moves the world at most 100
            // ms. A 2 s gap still gives ms = 100.
            int ms = (int) Math.min(100, t - last);
            last = t;
            while (keys.size() > 0) {
                int key = ((Integer) keys.elementAt(0)).intValue();
                keys.removeElementAt(0);
                handleKey(key);
            }
            step(ms);
            // serviceRepaints waits for paint to finish, so every frame shows the state right
            // after the step, before the sleep.
            repaint();
            serviceRepaints();
            try {
                // The 40 ms sleep comes on top of the work, so there are at most about 25 passes a
                // second.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // One pass of the loop: the screen asked for shows, and on the play screen the world moves.
    static void step(int ms) {
        // The screen changes only here, so setScreen takes effect at the next pass. While screen
        // 17 shows, the world does not move.
        screen = nextScreen;
        if (screen == 16) {
            tick(ms);
        }
    }

    // One step of the world: every registered actor, the order queue and the settlers' own walks.
    private static void tick(int ms) {
        // Actors are updated in handle order. An actor that unregisters during its update only
        // leaves its slot null for the rest of the loop.
        for (int h = 0; h < actors.length; h++) {
            if (actors[h] != null) {
                actors[h].update(ms);
            }
        }
        // The effect ends when it has been unregistered or when its one-shot anim has played; with
        // the default frame time that is 4 x 200 = 800 ms.
        if (effect != null && (effect.handle < 0 || effect.animator.canMove())) {
            effect.hide();
            effect = null;
        }
        // At night the order queue waits. Only the head is looked at, so a busy unit holds back
        // every later order.
        if (orderQueue.size() > 0 && !isNight()) {
            int[] o = (int[]) orderQueue.elementAt(0);
            Unit u = units[o[0]];
            // The unit's slot is empty, so the order is dropped.
            if (u == null) {
                orderQueue.removeElementAt(0);
            } else if (!u.hasOrder() && !u.isRouting()) {
                // When the unit already stands on the target tile, the order is given straight
                // away with no route.
                if (gridX(u.posX, u.posY) == o[2] && gridY(u.posX, u.posY) == o[3]) {
                    orderQueue.removeElementAt(0);
                    u.order = o;
                } else if (!u.requestRoute(o[2], o[3])) {
                    orderQueue.removeElementAt(0);
                }
            }
        }
        // Records whether any unit has mode 3. While one does, no new visitor is spawned.
        boolean visitor = false;
        for (int h = 0; h < units.length; h++) {
            Unit u = units[h];
            if (u != null && u.mode != 0) {
                u.checkIdleAction();
                visitor |= u.mode == 3;
            }
        }
        // At most one walk every 1.5 s.
        if (now() >= nextWander) {
            nextWander = now() + 1500;
            // From a random slot on, the first settler that can move and stands idle takes a walk.
            for (int i = 0, first = randomInt(0, units.length); i < units.length; i++) {
                Unit u = units[(first + i) % units.length];
                if (u != null && u.canMove() && u.destination == null && u.state == 0 && !u.isRouting() && !u.hasOrder()) {
                    int[] cell = randomCell(u.posX, u.posY);
                    if (cell != null) {
                        u.requestRoute(cell[0], cell[1]);
                    }
                    break;
                }
            }
        }
        // Visitors come only at home, at most one each minute, and only when none is on the map.
        if (mode == 0 && !visitor && now() >= nextVisit) {
            nextVisit = now() + 60000;
            spawnVisitor();
        }
        if (unlockStage == 1 && playerSlots[2] == null && playerSlots[3] == null) {
            unlockStage = 2;
        }
    }

    // A visitor comes in at the far corner from its home, holding an item for the player.
    static Unit spawnVisitor() {
        // A visitor enters at tile (0, 0), the corner opposite its home, which sendHome places at
        // the lower right. The item is 1051 or 1054 with equal odds.
        Unit v = new Unit(0, 3, centerX(0, 0), centerY(0, 0), new int[]{3, 0, 0, 200, 0x408});
        v.heldItem = findType(12, randomInt(0, 2) == 0 ? 1051 : 1054);
        return v;
    }

    /**
     * Up to eight tries within the 5x5 square around the unit (offsets -2 to 2), blocked by the
     * same flags that hasPath uses. After eight misses it returns null.
     */
    private static int[] randomCell(int px, int py) {
        for (int i = 0; i < 8; i++) {
            int col = gridX(px, py) + randomInt(-2, 3);
            int row = gridY(px, py) + randomInt(-2, 3);
            if (!isBlocked(col, row, 94)) {
                return new int[]{col, row};
            }
        }
        return null;
    }

    // Remakes the animals for the mode, as the Vehicle constructor builds them differently there; on
    // a visit it makes none on rock.
    private static void makeHerd() {
        // Animals of the old herd that are still registered are put into state 9. The herd list
        // itself is emptied either way.
        while (herd.size() > 0) {
            Vehicle v = (Vehicle) herd.elementAt(0);
            herd.removeElementAt(0);
            if (v.handle >= 0) {
                v.setState(9);
            }
        }
        // Triples of (col, row, type code). A visit adds two more animals to the two at home.
        int[] spots = mode == 0 ? new int[]{8, 6, 0x601, 3, 10, 0x602} : new int[]{8, 6, 0x601, 3, 10, 0x602, 9, 2, 0x601, 9, 10, 0x602};
        for (int i = 0; i < spots.length; i += 3) {
            // i / 3 is the animal's place in the spots list. An animal that did not get a handle
            // is not kept in the herd.
            Vehicle v = new Vehicle(i / 3, centerX(spots[i], spots[i + 1]), centerY(spots[i], spots[i + 1]), findType(20, spots[i + 2]));
            if (v.handle >= 0) {
                herd.addElement(v);
                // An animal wakes from its first state when the world starts.
                if (v.state == 0) {
                    v.setState(2);
                }
            }
        }
    }

    protected final void keyPressed(int key) {
        keys.addElement(new Integer(key));
    }

    final void handleKey(int key) {
        // On the items screen any key only returns to play.
        if (screen == 17) {
            setScreen(16);
            return;
        }
        int col = cursorX;
        int row = cursorY;
        switch (key) {
            // Number keys are checked before getGameAction, so a key handled here never moves the
            // cursor.
            case KEY_NUM1:
                mainCharacter.cancelCurrentOrder();
                return;
            case KEY_NUM3:
                // Toggles the view between modes 0 and 2 and selects the main character.
                viewMode = viewMode == 2 ? 0 : 2;
                selected = mainCharacter;
                return;
            case KEY_NUM7:
                // Switching between home and visit rebuilds the herd for the new mode and sends
                // the cursor to the top-left tile.
                mode = 1 - mode;
                makeHerd();
                setCursor(0, 0);
                return;
            case KEY_NUM9:
                // Only at night: the phase cycles 0, 1, 2 and sets the main character to state 0,
                // 50 or 100.
                if (isNight()) {
                    phase = (phase + 1) % 3;
                    mainCharacter.setState(phase == 0 ? 0 : phase == 1 ? 50 : 100);
                }
                return;
            case KEY_NUM0:
                // Remembers the last tapped animal and the cursor cell. hasPendingTarget and
                // takePendingCell hand them out later.
                if (lastTapped != null && lastTapped.handle >= 0) {
                    pendingVehicle = lastTapped;
                    pendingCell = new int[]{col, row};
                }
                return;
            case KEY_STAR:
                Actor a = actorAt(col, row);
                // Acts only when the cursor is on an animal. Items are tried from the newest, and
                // the first whose code is not 1049 is used on that animal; with no such item
                // nothing happens.
                for (int i = items.size() - 1; a != null && a.kind == 7 && i >= 0; i--) {
                    int code = ((int[]) items.elementAt(i))[1];
                    if (code != 1049) {
                        lastTapped = (Vehicle) a;
                        lastTapped.onItemUse(code);
                        return;
                    }
                }
                return;
        }
        switch (getGameAction(key)) {
            // Cursor moves are clamped to the map.
            case UP: setCursor(col, Math.max(0, row - 1)); break;
            case DOWN: setCursor(col, Math.min(mapHeight - 1, row + 1)); break;
            case LEFT: setCursor(Math.max(0, col - 1), row); break;
            case RIGHT: setCursor(Math.min(mapWidth - 1, col + 1), row); break;
            case FIRE: fire(col, row); break;
        }
    }

    // Fire acts on what stands under the cursor; at night it runs the night state of the phase.
    static void fire(int col, int row) {
        Unit u = mainCharacter;
        // Whether the cursor is on the main character's own tile.
        boolean here = col == gridX(u.posX, u.posY) && row == gridY(u.posX, u.posY);
        Actor a = actorAt(col, row);
        if (isNight()) {
            // Night phases: in 0 the character works in place or walks to the cursor; in 1 a tap
            // on another actor remembers its tile for a trade; in 2 the state is 101 wherever the
            // cursor is.
            if (phase == 0) {
                if (here) {
                    u.setState(3);
                } else if (u.requestRoute(col, row)) {
                    u.setState(1);
                }
            } else if (phase == 1) {
                if (a != null && a != u) {
                    tradeX = col;
                    tradeY = row;
                    u.setState(51);
                } else {
                    u.setState(53);
                }
            } else {
                u.setState(101);
            }
        } else if (a != null && a.kind == 0) {
            Structure st = (Structure) a;
            if (st.collectAction() != 0) {
                u.assignMoveOrder(st);
            } else {
                u.assignOrder(st, 0);
            }
        } else if (a != null && a.kind == 7) {
            // A tapped animal is hit at home, while on a visit it is given as a target.
            if (isMode(0)) {
                ((Vehicle) a).onTap();
            } else {
                ((Vehicle) a).assignTarget();
            }
        } else if (a != null && a != u && (((Unit) a).destination != null || ((Unit) a).heldItem != null)) {
            u.assignTargetOrder((Unit) a, 0);
        } else {
            // An empty tile, the main character itself, or a plain unit: the main character walks
            // there.
            u.tryMoveTo(col, row);
        }
    }

    // Animals first, as they stand on fields, then units, then the structure whose footprint holds
    // the tile.
    static Actor actorAt(int col, int row) {
        // The larger kind wins, 7 over 1 over 0. On equal kinds the comparison is strict, so the
        // lowest handle stays.
        Actor found = null;
        for (int h = 0; h < actors.length; h++) {
            Actor a = actors[h];
            if (a != null && (a.kind == 0 || a.kind == 1 || a.kind == 7) && covers(a, col, row)
                    && (found == null || a.kind > found.kind)) {
                found = a;
            }
        }
        return found;
    }

    // Whether the tile is under the actor: a structure's whole footprint, another actor's own tile.
    private static boolean covers(Actor a, int col, int row) {
        int x = gridX(a.posX, a.posY);
        int y = gridY(a.posX, a.posY);
        // The footprint runs from the structure's own tile, [13] wide and [12] tall. A 2x2
        // structure at (1, 1) covers columns 1 to 2 and rows 1 to 2.
        int w = a.kind == 0 ? ((Structure) a).type.stats[13] : 1;
        int h = a.kind == 0 ? ((Structure) a).type.stats[12] : 1;
        return col >= x && col < x + w && row >= y && row < y + h;
    }

    protected final void paint(Graphics g) {
        gfx = g;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (screen == 17) {
            g.setColor(0xffffff);
            g.drawString("Items", getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < items.size(); i++) {
                int[] item = (int[]) items.elementAt(i);
                g.drawString("item " + item[1] + " x" + item[2], 8, 24 + i * 14, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("any key", getWidth() / 2, getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        boolean night = isNight();
        for (int i = 0; i < tiles.length; i++) {
            // Rock is grey. Other tiles are dark by night, with a different green for home and for
            // a visit.
            g.setColor((tiles[i] & 4) != 0 ? 0x808080 : night ? 0x1c3c28 : mode == 0 ? 0x4c9a48 : 0x6a8a3a);
            g.fillRect(i % mapWidth * TILE, TOP + i / mapWidth * TILE, TILE, TILE);
        }
        // Pass 0 draws structures and pass 1 everything else, so units and markers show over
        // buildings. Inactive actors are not drawn.
        for (int pass = 0; pass < 2; pass++) {
            for (int h = 0; h < actors.length; h++) {
                Actor a = actors[h];
                if (a != null && a.active && (a.kind == 0) == (pass == 0)) {
                    a.render();
                }
            }
        }
        // Walks backwards so that removing an entry does not skip the next one.
        for (int i = actionQueue.size() - 1; i >= 0; i--) {
            Actor a = (Actor) actionQueue.elementAt(i);
            if (a.handle < 0) {
                actionQueue.removeElementAt(i);
            } else {
                g.setColor(0xffff00);
                g.drawString("!", a.screenX + 8, a.screenY - 28, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0xffffff);
        g.drawRect(cursorX * TILE, TOP + cursorY * TILE, TILE - 1, TILE - 1);
        // Minutes into the local day. At 13:05 that gives 785, shown as 13:05, with a leading zero
        // padding single-digit minutes.
        long minutes = gameMillis() / 60000 % 1440;
        String hud = "$" + counters[COINS] + " xp" + counters[XP] + " i" + items.size() + " out" + counters[OUT]
                + " " + minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60
                + (mode == 0 ? "" : " visit") + (night ? " n" + phase + " t" + counters[TRADES] : "")
                + (viewMode == 2 ? " P" : "");
        g.drawString(hud, 1, 0, Graphics.TOP | Graphics.LEFT);
        if (now() < overlayUntil) {
            g.setColor(0x202060);
            g.fillRect(20, getHeight() / 2 - 10, getWidth() - 40, 20);
            g.setColor(0xffffff);
            g.drawString("overlay " + overlay, getWidth() / 2, getHeight() / 2 - 7, Graphics.TOP | Graphics.HCENTER);
        }
        if (now() < popUntil) {
            g.setColor(0xffff80);
            g.drawString(popText, popX, popY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * One popup at a time for 1.2 s. A new call replaces the text and restarts the time.
     */
    static void popup(String text, int x, int y) {
        popText = text;
        popX = x;
        popY = y;
        popUntil = now() + 1200;
    }

    // Handles: a registered actor is ticked and drawn by the loop, and the typed views find it.
    static int register(Actor a) {
        // The first free slot becomes the handle; -1 means the table is full.
        for (int h = 0; h < actors.length; h++) {
            if (actors[h] == null) {
                actors[h] = a;
                // All three typed views are written, so no stale entry from a slot's former
                // occupant survives.
                structures[h] = a.kind == 0 ? (Structure) a : null;
                units[h] = a.kind == 1 ? (Unit) a : null;
                vehicles[h] = a.kind == 7 ? (Vehicle) a : null;
                return h;
            }
        }
        return -1;
    }

    /**
     * A negative handle is ignored. The handle is set to -1 before the slot is cleared, so the
     * actor and anything that holds it can see it has gone.
     */
    static void unregister(int h) {
        if (h < 0) {
            return;
        }
        if (actors[h] != null) {
            actors[h].handle = -1;
        }
        actors[h] = null;
        structures[h] = null;
        units[h] = null;
        vehicles[h] = null;
    }

    /**
     * A linear search. It returns null when no type matches.
     */
    static UnitType findType(int group, int code) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].group == group && types[i].typeCode == code) {
                return types[i];
            }
        }
        return null;
    }

    static boolean isMode(int m) {
        return mode == m;
    }

    // Tiles: gridX/gridY take a pixel, centerX/centerY a tile, pixelX/pixelY snap a pixel.
    static int gridX(int px, int py) {
        // The pixel pairs keep one signature even where only one coordinate is read. Integer
        // division truncates, so a pixel from -15 to -1 falls in column 0; isInBounds checks for
        // negatives first.
        return px / TILE;
    }

    static int gridY(int px, int py) {
        return py / TILE;
    }

    static int centerX(int col, int row) {
        // Column 3 gives 3 * 16 + 8 = 56.
        return col * TILE + TILE / 2;
    }

    static int centerY(int col, int row) {
        return row * TILE + TILE / 2;
    }

    static int pixelX(int px, int py) {
        // Snaps a pixel to its tile centre: px 37 is column 2, which gives 40.
        return centerX(gridX(px, py), gridY(px, py));
    }

    static int pixelY(int px, int py) {
        return centerY(gridX(px, py), gridY(px, py));
    }

    static int tileIndex(int px, int py) {
        // Row-major index.
        return gridY(px, py) * mapWidth + gridX(px, py);
    }

    static boolean isInBounds(int px, int py) {
        return px >= 0 && py >= 0 && gridX(px, py) < mapWidth && gridY(px, py) < mapHeight;
    }

    static boolean isBlocked(int x, int y, int flags) {
        // Off-map counts as blocked whatever the flags, even 0. canPlace relies on that to check
        // that the start lies on the map.
        return x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || (tiles[y * mapWidth + x] & flags) != 0;
    }

    static boolean isBlockedArea(int x, int y, int w, int h, int flags) {
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (isBlocked(x + i, y + j, flags)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void setTile(int x, int y, int w, int h, int flags) {
        markTiles(x, y, w, h, flags, true);
    }

    static void clearTile(int x, int y, int w, int h, int flags) {
        markTiles(x, y, w, h, flags, false);
    }

    /**
     * Off-map cells are skipped. on ORs the flags in, off clears them.
     */
    private static void markTiles(int x, int y, int w, int h, int flags, boolean on) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (i >= 0 && j >= 0 && i < mapWidth && j < mapHeight) {
                    tiles[j * mapWidth + i] = on ? tiles[j * mapWidth + i] | flags : tiles[j * mapWidth + i] & ~flags;
                }
            }
        }
    }

    // Off the map reads as rock, so nothing is sent there.
    static int tileFlags(int x, int y) {
        return x < 0 || y < 0 || x >= mapWidth || y >= mapHeight ? 4 : tiles[y * mapWidth + x];
    }

    static boolean isWalkable(int index) {
        return index >= 0 && index < tiles.length && (tiles[index] & 4) == 0;
    }

    /**
     * The nearest tile with none of the flags, by Manhattan distance over the whole map. Ties go
     * to the lowest index because the comparison is strict. It returns null when every tile has a
     * flag.
     */
    static int[] findFreeTile(int index, int flags) {
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < tiles.length; i++) {
            int dist = Math.abs(i % mapWidth - index % mapWidth) + Math.abs(i / mapWidth - index / mapWidth);
            if ((tiles[i] & flags) == 0 && dist < bestDist) {
                best = new int[]{i % mapWidth, i / mapWidth};
                bestDist = dist;
            }
        }
        return best;
    }

    // The route search: breadth first over tiles from (x0, y0) to (x1, y1), blocked by flags. The
    // steps after the start are left in pathQueue. The other arguments are not read: every search
    // here is over the whole map, four ways.
    static boolean canPlace(int x0, int y0, int x1, int y1, int a, int b, int c, int flags) {
        // The queue is cleared first, so a failed search leaves it empty.
        pathQueue.removeAllElements();
        // The goal must be free of the flags, while the start only has to be on the map, so a unit
        // standing on a blocked tile can still leave it.
        if (isBlocked(x1, y1, flags) || isBlocked(x0, y0, 0)) {
            return false;
        }
        // from[i] is the tile reached before tile i, or -1. The start points to itself.
        int[] from = new int[tiles.length];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        int start = y0 * mapWidth + x0;
        int goal = y1 * mapWidth + x1;
        // Each tile enters the open list at most once, because it is marked in from when queued,
        // so the map's size is enough.
        int[] open = new int[tiles.length];
        int head = 0;
        int tail = 0;
        open[tail++] = start;
        from[start] = start;
        // The search stops as soon as the goal has a predecessor.
        while (head < tail && from[goal] < 0) {
            int cur = open[head++];
            for (int d = 0; d < 4; d++) {
                // d = 0 is right, 1 left, 2 down and 3 up. isBlocked rejects off-map neighbours
                // before from is indexed.
                int nx = cur % mapWidth + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int ny = cur / mapWidth + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (!isBlocked(nx, ny, flags) && from[ny * mapWidth + nx] < 0) {
                    from[ny * mapWidth + nx] = cur;
                    open[tail++] = ny * mapWidth + nx;
                }
            }
        }
        if (from[goal] < 0) {
            return false;
        }
        // Walking back from the goal and inserting at the front gives the steps in order from
        // start to goal, without the start. From (0, 0) to (2, 0) on an open row this gives [(1,
        // 0), (2, 0)]. When start equals goal the result is true with an empty queue.
        for (int cur = goal; cur != start; cur = from[cur]) {
            pathQueue.insertElementAt(new short[]{(short) (cur % mapWidth), (short) (cur / mapWidth)}, 0);
        }
        return true;
    }

    // An animal's route search, with its flags.
    static boolean hasPath(int x0, int y0, int x1, int y1) {
        return canPlace(x0, y0, x1, y1, -1, -1, 3, 94);
    }

    // Copies pathQueue into a free route slot; -1 when all are taken.
    static int nextRouteId() {
        // The caller owns the slot until it passes the id to releaseRoute.
        for (int id = 0; id < routes.length; id++) {
            if (routes[id] == null) {
                routes[id] = new short[pathQueue.size()][];
                pathQueue.copyInto(routes[id]);
                return id;
            }
        }
        return -1;
    }

    static short[] routeStep(int id, int i) {
        // null past the last step means the route is done. An unknown or released id also gives
        // null.
        return id < 0 || routes[id] == null || i >= routes[id].length ? null : routes[id][i];
    }

    static void releaseRoute(int id) {
        if (id >= 0) {
            routes[id] = null;
        }
    }

    /**
     * Lets a caller check for a free slot before it searches.
     */
    static boolean canRoute() {
        for (int id = 0; id < routes.length; id++) {
            if (routes[id] == null) {
                return true;
            }
        }
        return false;
    }

    // The integer square root of v, which holds at most `bits` bits.
    static int sqrtFixed(int v, int bits) {
        int root = 0;
        // Digit-by-digit square root. Subtraction binds tighter than &, so the start bit is 1 <<
        // ((bits - 1) rounded down to even). For v = 10 and bits = 8, the start is 64; 64 and 16
        // do not fit; at 4, v becomes 6 and root 4; at 1, 6 >= 5, so v becomes 1 and root (4 >> 1)
        // + 1 = 3.
        for (int bit = 1 << (bits - 1 & ~1); bit > 0; bit >>= 2) {
            if (v >= root + bit) {
                v -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    static int divFixed(int a, int b) {
        // Truncates toward zero, and throws ArithmeticException when b is 0.
        return a / b;
    }

    // The direction of (dx, dy) in 0..255: 0 is +x and 64 is +y (down the screen). CLDC has no
    // atan2, so each eighth of the turn is taken as linear.
    static int angleOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // dx = 10 and dy = 5 give 32 * 5 / 10 = 16. With dx = -10 that becomes 128 - 16 = 112, and
        // with dy also negative, 256 - 112 = 144. dx = 0 and dy = 5 give 64.
        int a = ax >= ay ? 32 * ay / ax : 64 - 32 * ax / ay;
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        // The mask folds 256 back to 0. For example, dx = 100 and dy = -1 give a = 0, then 256,
        // then 0.
        return a & 0xFF;
    }

    // The move of velocity v over ms: a velocity of 256 is one pixel each 200 ms.
    static int scale(int v, int ms) {
        // v = 512 over 100 ms gives 256, one pixel in the 1/256 units that setPosition takes.
        return v * ms / 200;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // The game clock is the local time of the phone's clock.
    static long gameMillis() {
        // getRawOffset leaves daylight saving out, so in summer the clock can read an hour behind
        // the phone.
        return now() + TimeZone.getDefault().getRawOffset();
    }

    static long timeAfter(long ms) {
        return now() + ms;
    }

    static boolean isNight() {
        // Night runs from 20:00 to 05:59.
        long hour = gameMillis() / 3600000L % 24;
        return hour >= 20 || hour < 6;
    }

    static int randomInt(int a, int b) {
        // a is included and b excluded, so randomInt(-2, 3) gives -2 to 2. b must be greater than
        // a or nextInt throws.
        return a + random.nextInt(b - a);
    }

    // A new order for the unit, queued; [5] and [6] -1, so a plain walk acts on nothing.
    static int[] newOrder(Unit unit, int action) {
        // The other fields start at 0. The caller fills the target tile in [2] and [3], which tick
        // reads.
        int[] o = new int[14];
        o[0] = unit.handle;
        o[1] = action;
        o[5] = -1;
        o[6] = -1;
        orderQueue.addElement(o);
        return o;
    }

    static void removeOrderFromQueue(int[] o) {
        // Arrays use identity for equals, so only this very order is removed.
        orderQueue.removeElement(o);
    }

    // Drops the queued orders of the action; the second argument is not read.
    static void cancelOrder(int action, boolean notify) {
        // Walks backwards so that removals do not skip entries.
        for (int i = orderQueue.size() - 1; i >= 0; i--) {
            if (((int[]) orderQueue.elementAt(i))[1] == action) {
                orderQueue.removeElementAt(i);
            }
        }
    }

    static int actionTime(int action) {
        return 1000;
    }

    static Actor actorFor(int[] o) {
        if (o[6] < 0) {
            return null;
        }
        // [5] picks the typed view by kind. If the handle's slot now holds another kind, that view
        // gives null.
        return o[5] == 0 ? structures[o[6]] : o[5] == 1 ? (Actor) units[o[6]] : o[5] == 7 ? vehicles[o[6]] : null;
    }

    static void notifyAction(int action) {
        // & 127 keeps the index in range, so actions 2 and 130 share a counter.
        actionCounts[action & 127]++;
    }

    static int actionCount(int action) {
        return actionCounts[action & 127];
    }

    static void clearAction(int action) {
        actionCounts[action & 127] = 0;
    }

    // The reason (23 a unit served, 10 a product collected) is not needed to find the actor.
    static void removeFromQueue(int reason, Actor actor) {
        actionQueue.removeElement(actor);
    }

    static void fillShadow(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.fillArc(x, y, w, h, start, arc);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    // The w x h tiles from the tile of map pixel (x, y), moved by (dx, dy) and shrunk by inset.
    static void drawRectFilled(int x, int y, int w, int h, int dx, int dy, int inset, int color) {
        gfx.setColor(color);
        // For x = 37, y = 20, one tile and inset 2: the tile is (2, 1), so the rect starts at (34,
        // 30) and is 12x12.
        gfx.fillRect(gridX(x, y) * TILE + dx + inset, TOP + gridY(x, y) * TILE + dy + inset, w * TILE - 2 * inset, h * TILE - 2 * inset);
    }

    static void drawRect(int x, int y, int w, int h, int dx, int dy) {
        // The - 1 keeps the outline inside the tiles it frames.
        gfx.drawRect(gridX(x, y) * TILE + dx, TOP + gridY(x, y) * TILE + dy, w * TILE - 1, h * TILE - 1);
    }

    // Hints guide a new village.
    static boolean hintsEnabled() {
        return unlockStage < 3;
    }

    // There is no sound data, so a sound is a short tone of its own pitch.
    static void playSound(int id, boolean loop) {
        if (!silent) {
            try {
                // The note is 60 (middle C) plus id % 24, a two-octave range. It lasts 600 ms when
                // looping and 120 ms otherwise. A tone that fails makes the game silent for the
                // rest of the run.
                Manager.playTone(60 + id % 24, loop ? 600 : 120, 40);
            } catch (Exception e) {
                silent = true;
            }
        }
    }

    // Tones end by themselves, so there is no music left to stop.
    static void stopMusic(int channel) {
    }

    // An effect over the main character, the one who works; it goes when it has played once.
    static int startEffect(int anim, boolean reverse) {
        // Only one effect at a time: a new one hides the old one.
        if (effect != null) {
            effect.hide();
        }
        effect = Actor.create(29, 0, 0, mainCharacter);
        effect.setAction(anim, 1);
        effect.show();
        return effect.handle;
    }

    static void recordTrade(int x, int y) {
        counters[TRADES]++;
        // The popup sits at the top of the traded tile, at its centre.
        popup("trade", x * TILE + TILE / 2, TOP + y * TILE);
    }

    // Home is the house the first settler built.
    static boolean canReturnHome() {
        for (int h = 0; h < structures.length; h++) {
            if (structures[h] != null && structures[h].type.typeCode == 0x77) {
                return true;
            }
        }
        return false;
    }

    // A visitor spends one wait on each call, walking to its home at the map's lower right corner.
    static void sendHome(Unit unit) {
        unit.waitTicks--;
        // Every call asks for the route again, so a visitor that failed to route tries again on
        // its next call.
        unit.requestRoute(mapWidth - 1, mapHeight - 1);
    }

    // A settler waiting outside is safe by day.
    static boolean isSafe(Unit unit) {
        return !isNight();
    }

    static void releaseUnit(Unit unit) {
        // A settler called back while still on the map frees the structure that sent it; clearing
        // its destination comes back here to take it off.
        if (unit.handle >= 0 && unit.destination != null) {
            unit.setDestination(null, null);
            return;
        }
        if (unit.handle >= 0) {
            // The tile flag is cleared and the route released before unregister sets the handle to
            // -1, since both need the unit as it still stands.
            unit.setTileFlag(false);
            unit.cancelRoute();
            unregister(unit.handle);
        }
        // Taken off the action queue in every case, even when already unregistered.
        actionQueue.removeElement(unit);
    }

    static void addPending(Unit unit) {
        counters[OUT]++;
    }

    static void resetCounter(int i) {
        counters[i] = 0;
    }

    static void setOverlay(int id) {
        overlay = id;
        overlayUntil = now() + 2000;
    }

    static void dropItem(UnitType type) {
        setItem(makeItem(type.group, type.typeCode));
    }

    // A type's product: its coins and experience.
    static void releaseStructure(UnitType type) {
        // Negative stats are paid as 0. Rewards go to the main character, with the text shown and
        // no tone.
        int[][] product = {{3, Math.max(0, type.stats[9])}, {2, Math.max(0, type.stats[10])}};
        Actor.giveRewards(mainCharacter, product, true, false);
    }

    // n of the type itself, as items.
    static void releaseOnce(UnitType type, int n) {
        for (int i = 0; i < n; i++) {
            dropItem(type);
        }
    }

    static void releaseType(UnitType type) {
        releaseStructure(type);
    }

    static boolean isIdleCandidate(Unit unit) {
        return unit.handle >= 0 && !unit.isRouting() && !actionQueue.contains(unit);
    }

    static void onTapVehicle(Vehicle v) {
        // The hit lands only when the animal can take one, and only then does it become the last
        // tapped.
        if (v.canTakeHit()) {
            lastTapped = v;
            v.applyDamage(1, -1);
        }
    }

    // Forgets the animals that have gone.
    static void onVehicleDied() {
        // Walks backwards so that removals do not skip entries.
        for (int i = herd.size() - 1; i >= 0; i--) {
            if (((Vehicle) herd.elementAt(i)).handle < 0) {
                herd.removeElementAt(i);
            }
        }
    }

    // The field whose footprint holds the animal's tile, or -1.
    static int findTarget(Vehicle v) {
        for (int h = 0; h < structures.length; h++) {
            Structure st = structures[h];
            // Only category 3 structures count as fields.
            if (st != null && st.category == 3 && covers(st, gridX(v.posX, v.posY), gridY(v.posX, v.posY))) {
                return h;
            }
        }
        return -1;
    }

    static boolean canAttack(int i, Vehicle v) {
        return structures[i] != null && structures[i].category == 3 && structures[i].status != 4;
    }

    static void commitAttack(int i, Vehicle v) {
        // Status 4 marks the field as taken, so canAttack refuses it to every later animal.
        structures[i].status = 4;
        v.setState(6);
    }

    static boolean hasPendingTarget(Vehicle v) {
        return v == pendingVehicle && pendingCell != null;
    }

    static void clearPending(Vehicle v) {
        // Only the vehicle is forgotten. The cell stays until takePendingCell clears it.
        pendingVehicle = null;
    }

    static int[] takePendingCell() {
        int[] cell = pendingCell;
        pendingCell = null;
        return cell;
    }

    static int multiplier(int i) {
        return upgradesOn ? 2 : 1;
    }

    // What the animals have yielded, kept with the counters.
    static void applyDamageCost(UnitType type, int cost) {
        counters[YIELD] += cost;
    }

    // One item is spent on the animal last picked, when the item is held and fits its type.
    static void useItem(int item, UnitType type, Actor target) {
        // countItem gives -1 when the item is not held, so > 0 covers both a missing entry and a
        // zero count.
        if (countItem(item) > 0 && lastTapped != null && lastTapped.type == type) {
            int[] held = heldItem(item);
            // Spends one item and drops the entry when none are left.
            if (--held[2] == 0) {
                items.removeElement(held);
            }
            lastTapped.applyDamage(1, item);
        }
    }

    private static int[] heldItem(int code) {
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            if (item[1] == code) {
                return item;
            }
        }
        return null;
    }

    // How many of the item the player holds, -1 when none.
    static int countItem(int code) {
        int[] item = heldItem(code);
        return item == null ? -1 : item[2];
    }

    static int[] makeItem(int group, int code) {
        return new int[]{group, code, 1};
    }

    static void setItem(int[] item) {
        // Merges by code alone. When the code is already held, the new entry's group is not kept.
        int[] held = heldItem(item[1]);
        if (held != null) {
            held[2] += item[2];
        } else {
            items.addElement(item);
        }
    }

    static void clearItems() {
        items.removeAllElements();
    }

    static void setCursor(int col, int row) {
        cursorX = col;
        cursorY = row;
    }

    static void setScreen(int s) {
        nextScreen = s;
    }

    // What the player owns: unlockStage, upgradesOn, the counters and the items.
    static void saveProgress() {
        // Layout: the stage int, the upgrades boolean, five counter ints, the item count, then
        // three ints per item. load reads in the same order, so a change to one needs the same
        // change to the other.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(unlockStage);
            out.writeBoolean(upgradesOn);
            for (int i = 0; i < counters.length; i++) {
                out.writeInt(counters[i]);
            }
            out.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                int[] item = (int[]) items.elementAt(i);
                out.writeInt(item[0]);
                out.writeInt(item[1]);
                out.writeInt(item[2]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The store keeps one record. RMS gives the first record id 1, which is the id
            // setRecord and load use.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A phone without room keeps playing; the progress is lost.
        }
    }

    private static void load() {
        try {
            // false makes the open throw when there is no store yet. The catch then leaves the
            // new-game defaults.
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            // The record is already copied into memory, so the store can close before parsing.
            rs.closeRecordStore();
            unlockStage = in.readInt();
            upgradesOn = in.readBoolean();
            for (int i = 0; i < counters.length; i++) {
                counters[i] = in.readInt();
            }
            // Items are appended to the list that init has just emptied.
            for (int n = in.readInt(); n > 0; n--) {
                items.addElement(new int[]{in.readInt(), in.readInt(), in.readInt()});
            }
        } catch (Exception e) {
            // No save: a new game.
        }
    }
}
