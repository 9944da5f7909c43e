/**
 * Models a unit on the tile map that moves between grid cells and reacts to hits through a small
 * state machine. The constructor snaps it to a tile and registers it with Game. In mode 0 it
 * starts in state 0 with a health bar; otherwise it starts idle in state 2 with an indicator and a
 * lifetime that runs down. Each update runs the current state: idle waits, then picks a random
 * nearby cell; the moving states follow a Game route through advancePath and tryStep; state 7
 * waits for its hit animation; state 8 counts down to removal. The target waypoint, the route
 * indices and tile flag 16 on the occupied cell are shared by these steps, and movement clears and
 * resets that flag so it follows the unit.
 */
final class Vehicle extends Actor {

    UnitType type;
    /**
     * Direction on a 0–255 scale; updateAnimation divides it by 64 to pick one of four directional
     * animations.
     */
    private int heading;
    /**
     * Route id from Game.nextRouteId, or -1 when there is no route; pathStep is the index of the
     * last route step read, and -1 before the first.
     */
    private int pathIndex;
    private int pathStep;
    /**
     * Pixel position of the current waypoint as {x, y}; a -1 coordinate means unset, and the
     * arrival checks in update treat that axis as already matched.
     */
    private int[] target;
    /**
     * Milliseconds left in the current state; update lowers it every call, and states 2, 4 and 6
     * act when it reaches zero.
     */
    private int stateTimer;
    /**
     * In mode 0 this is the remaining health, starting at stat 22 and lowered by applyDamage; in
     * other modes it is a 300000 ms lifetime that update counts down before removing the unit.
     */
    private int lifeTimer;
    /**
     * Starts at stat 31; applyDamage subtracts each cost but keeps it at 1 or more.
     */
    private int stamina;
    private int speed;
    /**
     * Milliseconds spent in state 8; at 2000 the unit moves to state 9.
     */
    private int idleTicks;
    private Actor indicator;
    private Actor healthBar;

    public Vehicle(int id, int px, int py, UnitType type) {
        resetActor();
        kind = 7;
        this.id = id;
        solid = 1;
        // Outside mode 0, a spawn on a non-walkable tile returns here, leaving type null and the
        // actor unregistered.
        if (!Game.isMode(0) && !Game.isWalkable(Game.tileIndex(Game.pixelX(px, py),
                Game.pixelY(px, py)))) {
            return;
        }
        // setPosition takes coordinates with 8 fractional bits, hence the shift; posX and posY are
        // later compared with whole-pixel waypoints.
        setPosition(Game.pixelX(px, py) << 8, Game.pixelY(px, py) << 8);
        this.type = type;
        spriteIndex = type.stats[3];
        animId = type.stats[5];
        animSub = type.stats[6];
        setSprite(spriteIndex, animId, -1, true);
        setSpriteFrame(2);
        handle = Game.register(this);
        setActive(true);
        refresh();
        setTileFlag(true);
        heading = 0;
        idleTicks = 0;
        pathIndex = -1;
        pathStep = -1;
        target = new int[]{-1, -1};
        indicator = null;
        stamina = type.stats[31];
        // Mode 0 tracks health with a bar and starts in state 0; other modes use an indicator of
        // kind 72 and start idle.
        if (Game.isMode(0)) {
            lifeTimer = type.stats[22];
            healthBar = Actor.createBar(posX, posY, lifeTimer, 2);
            setState(0);
        } else {
            indicator = Actor.create(72, 0, 0, this);
            updateIndicator(22, type.stats[33]);
            lifeTimer = 300000;
            healthBar = null;
            setState(2);
        }
    }

    /**
     * Undoes the constructor's map presence: it frees the route, clears the waypoint and the tile
     * flag, unregisters, hides the indicator and disposes the bar. Nulling indicator after hiding
     * it makes later updateIndicator calls return at once.
     */
    private void removeFromMap() {
        cancelMove();
        clearTarget();
        setTileFlag(false);
        Game.unregister(handle);
        updateIndicator(-1, 0);
        indicator = null;
        if (healthBar != null) {
            healthBar.dispose();
            healthBar = null;
        }
    }

    /**
     * Runs the entry actions for newState before storing it, then refreshes the animation so the
     * new state shows at once.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 2: {
                clearTarget();
                cancelMove();
                // Idle time is drawn from stat 28 × 4000 up to stat 29 × 4000 + 1 ms, since the
                // multiply binds before the shift; for example, stats 1 and 2 give 4000 to 8001.
                int low = type.stats[28] * 1000 << 2;
                stateTimer = Game.randomInt(low, (type.stats[29] * 1000 << 2) + 1);
                break;
            }
            case 3: {
                speed = type.stats[23];
                break;
            }
            // State 4 moves at the faster stat-24 speed for at most 3000 ms before update returns
            // it to idle.
            case 4: {
                stateTimer = 3000;
                speed = type.stats[24];
                break;
            }
            // The kind-29 indicator is created here only if none exists, so a unit built in mode 0
            // gets one on first entering state 6.
            case 6: {
                if (indicator == null) {
                    indicator = Actor.create(29, 0, 0, this);
                }
                updateIndicator(3, type.stats[33]);
                clearTarget();
                cancelMove();
                stateTimer = 2000;
                speed = type.stats[24];
                break;
            }
            case 7:
                clearTarget();
                cancelMove();
                break;
            case 8:
                clearTarget();
                cancelMove();
                break;
            // State 9 removes the unit from the map and reports the loss to Game.
            case 9:
                removeFromMap();
                Game.onVehicleDied();
                break;
            default:
                break;
        }
        state = newState;
        updateAnimation();
    }

    /**
     * Maps the state to an offset from stat 5: 0 for states 0 and 2, +4 for 3, +8 for 4, +12 for 6
     * and 8, and +20 for 7. It then adds heading / 64. For example, with stat 5 at 40, state 4 and
     * heading 192, the result is 48 + 3 = 51.
     */
    private void updateAnimation() {
        int anim = -1;
        int animMode = -1;
        boolean restart = false;
        switch (state) {
            case 0: {
                anim = type.stats[5];
                break;
            }
            case 2: {
                anim = type.stats[5];
                break;
            }
            case 3: {
                anim = type.stats[5] + 4;
                break;
            }
            case 4: {
                anim = type.stats[5] + 8;
                break;
            }
            case 6: {
                anim = type.stats[5] + 12;
                break;
            }
            case 7: {
                anim = type.stats[5] + 20;
                animMode = 1;
                restart = true;
                break;
            }
            case 8: {
                anim = type.stats[5] + 12;
                animMode = -1;
                restart = true;
                break;
            }
            default:
                break;
        }
        if (anim > -1) {
            // Heading selects one of the directional frames
            int facingAnim = anim + (heading << 2) / 256;
            // States 7 and 8 set restart, so their animation is cleared through -1 and set again
            // even when it is unchanged; other states switch only on a change.
            if (animator != null && (animator.anim != facingAnim || restart)) {
                animator.setAnim(-1, -1);
                animator.setAnim(facingAnim, animMode);
            }
        }
    }

    /**
     * An action of -1 hides the indicator and clears its action. Any other action shows the
     * indicator if its handle is negative, sets the layer, and plays with mode 1 for kind 29 or -1
     * otherwise.
     */
    private void updateIndicator(int action, int layer) {
        if (indicator == null) {
            return;
        }
        if (action > -1) {
            if (indicator.handle < 0) {
                indicator.show();
            }
            indicator.setLayer(layer);
            int animMode = (indicator.kind == 29) ? 1 : -1;
            indicator.setAction(action, animMode);
        } else {
            if (indicator.handle >= 0) {
                indicator.hide();
            }
            indicator.setAction(-1, -1);
        }
    }

    /**
     * Called with elapsed milliseconds. It advances the animation, and the selection marker when
     * the unit is selected, then runs the current state. Outside mode 0 it also counts down the
     * lifetime, and it keeps any health bar 12 pixels below the unit.
     */
    public final void update(int elapsed) {
        animator.update(elapsed);
        if (isSelected()) {
            Actor.actorLists[listIndex][0].update(elapsed);
        }
        stateTimer -= elapsed;
        switch (state) {
            case 2:
                // Outside mode 0, an idle unit keeps waiting while it holds a pending order.
                if (stateTimer <= 0 && (Game.isMode(0) || pendingOrder == null)) {
                    findNewTarget(1, 3, 3, 2);
                }
                break;
            case 3: {
                // There is nothing to do when no route exists and each waypoint axis is reached or
                // unset.
                if (!hasRoute() && (target[0] < 0 || posX == target[0])
                        && (target[1] < 0 || posY == target[1])) {
                    break;
                }
                boolean stepped = tryStep(elapsed);
                updateAnimation();
                int field;
                // In mode 0, an attackable target that Game finds takes priority over finishing
                // the step.
                if ((field = Game.isMode(0) ? Game.findTarget(this) : -1) > -1
                        && Game.canAttack(field, this)) {
                    Game.commitAttack(field, this);
                } else if (stepped) {
                    setState(2);
                } else if (pendingOrder != null) {
                    stopAtTile();
                    cancelMove();
                    setState(2);
                }
                if (!Game.isMode(0)) {
                    indicator.setLayer(type.stats[33]);
                }
                break;
            }
            case 4: {
                // When the 3000 ms run of state 4 ends, the unit drops its route and goes idle.
                if (stateTimer <= 0) {
                    clearTarget();
                    cancelMove();
                    setState(2);
                    break;
                }
                boolean arrived = false;
                if (!hasRoute() && (target[0] < 0 || posX == target[0])
                        && (target[1] < 0 || posY == target[1])) {
                    arrived = true;
                } else {
                    boolean stepped = tryStep(elapsed);
                    updateAnimation();
                    int field;
                    if ((field = Game.findTarget(this)) > -1 && Game.canAttack(field, this)) {
                        Game.commitAttack(field, this);
                    } else if (stepped) {
                        arrived = true;
                    }
                }
                // On arrival the unit picks a new cell and passes -1, so it stays in state 4 until
                // the timer runs out.
                if (arrived) {
                    findNewTarget(1, 3, -1, 2);
                }
                break;
            }
            case 6:
                if (stateTimer <= 0) {
                    updateIndicator(-1, 0);
                    findNewTarget(1, 3, 4, 2);
                }
                break;
            case 7:
                // The hit state ends once the animator allows movement; the unit then picks a cell
                // and moves in state 4.
                if (animator.canMove()) {
                    clearTarget();
                    cancelMove();
                    findNewTarget(1, 3, 4, 2);
                }
                break;
            case 8:
                idleTicks += elapsed;
                if (idleTicks >= 2000) {
                    setState(9);
                }
                break;
            case 9:
                idleTicks = 0;
                break;
            default:
                break;
        }
        if (!Game.isMode(0)) {
            lifeTimer -= elapsed;
            if (lifeTimer <= 0) {
                removeFromMap();
            }
        }
        if (healthBar != null) {
            healthBar.updateBar(lifeTimer);
            // posY + 12 << 8 evaluates as (posY + 12) << 8, which places the bar 12 pixels lower.
            healthBar.setPosition(posX << 8, posY + 12 << 8);
        }
    }

    // Picks a free nearby cell (pending one first, else random) and starts a route to it
    private void findNewTarget(int minStep, int maxStep, int nextState, int fallbackState) {
        int[] cell;
        // spread is the random range on top of minStep.
        int spread = maxStep - minStep;
        // The loop tries 11 times (10 down to 0); if none is free and in bounds, it falls back to
        // the fallback state.
        int tries = 10;
        while (true) {
            if (tries < 0) {
                cell = null;
                break;
            }
            int col = Game.gridX(posX, posY);
            int row = Game.gridY(posX, posY);
            int cellX;
            int cellY;
            int[] pending;
            // A pending cell from Game is cleared and taken in place of a random one; if it fails
            // the checks below, the loop tries again.
            if (Game.hasPendingTarget(this)) {
                Game.clearPending(this);
                pending = Game.takePendingCell();
                cellX = pending[0];
                cellY = pending[1];
            } else {
                int rx = Game.randomInt(-spread, spread + 1);
                int ry = Game.randomInt(-spread, spread + 1);
                // Zero is pushed to the negative side, so with minStep 1 and maxStep 3, rx values
                // -2..2 give dx values -3, -2, -1, 2 and 3; the offset is never 0 or +1.
                int dx = rx > 0 ? rx + minStep : rx - minStep;
                int dy = ry > 0 ? ry + minStep : ry - minStep;
                cellX = col + dx;
                cellY = row + dy;
            }
            // Cells outside the map, and cells that Game.isBlockedArea reports for flag 94, are
            // rejected.
            if (cellX >= 0 && cellX < Game.mapWidth && cellY >= 0 && cellY < Game.mapHeight &&
                    !Game.isBlockedArea(cellX, cellY, 1, 1, 94)) {
                cell = new int[]{cellX, cellY};
                break;
            }
            --tries;
        }
        if (cell != null) {
            int cellX = cell[0];
            int cellY = cell[1];
            boolean routed;
            // A target equal to the current cell needs no route, so the search counts as failed
            // and the unit goes to the fallback state.
            if (cellX == Game.gridX(posX, posY) && cellY == Game.gridY(posX, posY)) {
                cancelMove();
                routed = false;
            } else if (Game.hasPath(Game.gridX(posX, posY), Game.gridY(posX, posY), cellX, cellY)) {
                // Clears the flag on the start tile, frees any old route, and seeds target with
                // the current position so advancePath measures the first leg from here.
                setTileFlag(false);
                Game.releaseRoute(pathIndex);
                target[0] = posX;
                target[1] = posY;
                pathIndex = Game.nextRouteId();
                pathStep = -1;
                advancePath();
                routed = true;
            } else {
                routed = false;
            }
            if (routed) {
                // When nextState is -1 the unit keeps its current state while it follows the new
                // route.
                if (nextState != -1) {
                    setState(nextState);
                }
                return;
            }
        }
        setState(fallbackState);
    }

    /**
     * Sets or clears flag 16 on the one grid cell under the unit's current position.
     */
    private void setTileFlag(boolean on) {
        if (on) {
            Game.setTile(Game.gridX(posX, posY),
                    Game.gridY(posX, posY), 1, 1, 16);
        } else {
            Game.clearTile(Game.gridX(posX, posY),
                    Game.gridY(posX, posY), 1, 1, 16);
        }
    }

    /**
     * Returns false while the unit is in the hit state 7 or the dying state 8.
     */
    public final boolean canTakeHit() {
        return state != 7 && state != 8;
    }

    public final void onTap() {
        if (Game.isMode(0)) {
            Game.onTapVehicle(this);
        }
    }

    /**
     * Only outside mode 0, builds an order for the main character to walk to a tile next to this
     * unit. The action is therefore 19. Slot 4 is 128 when the unit lies at or left of that tile's
     * centre, and 0 otherwise. Slots 5 to 11 hold this unit's kind, handle and type codes.
     */
    public final void assignTarget() {
        if (!Game.isMode(0)) {
            Unit character = Game.mainCharacter;
            int[] pos;
            if ((pos = character.findApproachTile(this)) != null) {
                int action;
                if ((action = Game.isMode(0) ? 39 : 19) != -100 && action != 0) {
                    int[] order = Game.newOrder(character, action);
                    order[2] = pos[0];
                    order[3] = pos[1];
                    order[4] = posX <= Game.centerX(pos[0], pos[1])
                            ? 128 : 0;
                    order[5] = kind;
                    order[6] = handle;
                    order[7] = 0;
                    order[8] = 0;
                    order[9] = 0;
                    order[10] = type.group;
                    order[11] = type.typeCode;
                    pendingOrder = order;
                    listIndex = Actor.listIndexOf(cellIndex());
                }
                Game.startEffect(25, false);
            }
        }
    }

    /**
     * When countItem(1049) is -1, it replaces the items with one made from 12 and 1049, opens
     * screen 17 and drops the pending order; otherwise the unit leaves the map and the cursor
     * resets.
     */
    public final void dropOrder(int[] order) {
        if (Game.countItem(1049) == -1) {
            Game.clearItems();
            Game.setItem(Game.makeItem(12, 1049));
            Game.setScreen(17);
            pendingOrder = null;
        } else {
            removeFromMap();
            Game.setCursor(0, 0);
        }
    }

    /**
     * A hit that empties lifeTimer enters state 8. Its cost is the remaining stamina, doubled for
     * item 1051 and tripled for 1054, and a second reward pair {2, 1} is added. A lesser hit
     * enters state 7. For example, stamina 50 with item 1054 costs 150 and leaves stamina at 1.
     * Reward pair {3, cost} is always given.
     */
    public final void applyDamage(int damage, int item) {
        lifeTimer = lifeTimer - damage > 0 ? lifeTimer - damage : 0;
        int hitValue = type.stats[30];
        int[][] rewards = new int[2][2];
        int cost;
        if (lifeTimer <= 0) {
            setState(8);
            cost = stamina;
            switch (item) {
                case 1051:
                    cost <<= 1;
                    break;
                case 1054:
                    cost *= 3;
                    break;
                default:
                    break;
            }
            rewards[1][0] = 2;
            rewards[1][1] = 1;
        } else {
            setState(7);
            if (item >= 0) {
                // A hit that is not lethal costs stat 30 times 4 when item is zero or more, and
                // stat 30 times the game multiplier otherwise.
                cost = hitValue << 2;
            } else {
                cost = hitValue * Game.multiplier(0);
            }
        }
        stamina = 1 > stamina - cost ? 1 : stamina - cost;
        rewards[0][0] = 3;
        rewards[0][1] = cost;
        Game.applyDamageCost(type, rewards[0][1]);
        Actor.giveRewards(this, rewards, true, false);
    }

    /**
     * Item use is passed to Game in mode 0, or when countItem(1049) is not -1.
     */
    public final void onItemUse(int item) {
        if (Game.isMode(0) || Game.countItem(1049) > -1) {
            Game.useItem(item, type, null);
        }
    }

    private boolean hasRoute() {
        return pathIndex >= 0;
    }

    /**
     * Frees the route in Game and resets both indices; it is also called when no route is held.
     */
    public final void cancelMove() {
        Game.releaseRoute(pathIndex);
        pathIndex = -1;
        pathStep = -1;
    }

    private void clearTarget() {
        target[1] = -1;
        target[0] = -1;
    }

    /**
     * Snaps to the waypoint pixel, stops all velocity, clears the waypoint and flags the tile
     * again; target must be set beforehand.
     */
    private void stopAtTile() {
        setPosition(target[0] << 8, target[1] << 8);
        velY = 0;
        velX = 0;
        clearTarget();
        setTileFlag(true);
    }

    /**
     * Reads the next route step and makes its cell centre the new waypoint, skipping one step if
     * that cell is the one already occupied. It returns true when the route has no more steps. The
     * velocity points from the old waypoint to the new one with magnitude speed, normalised by
     * sqrtFixed and divFixed.
     */
    private boolean advancePath() {
        short[] step;
        if ((step = Game.routeStep(pathIndex, ++pathStep)) == null) {
            return true;
        }
        int fromX = target[0];
        int fromY = target[1];
        target[0] = Game.centerX(step[0], step[1]);
        target[1] = Game.centerY(step[0], step[1]);
        int stepCol = Game.gridX(target[0], target[1]);
        int stepRow = Game.gridY(target[0], target[1]);
        int col = Game.gridX(posX, posY);
        int row = Game.gridY(posX, posY);
        if (stepCol == col && stepRow == row) {
            if ((step = Game.routeStep(pathIndex, ++pathStep)) == null) {
                return true;
            }
            target[0] = Game.centerX(step[0], step[1]);
            target[1] = Game.centerY(step[0], step[1]);
        }
        int dist = Game.sqrtFixed((target[0] - fromX) * (target[0] - fromX)
                + (target[1] - fromY) * (target[1] - fromY), 24);
        int vx = speed * (dist == 0 ? 0 : Game.divFixed(target[0] - fromX << 8,
                dist));
        int vy = speed * (dist == 0 ? 0 : Game.divFixed(target[1] - fromY << 8,
                dist));
        // After the first step, a change of direction puts the unit back on the previous waypoint
        // and recomputes heading. The angle plus 32 is masked with & 0xFF, since + binds before &,
        // which keeps the result in 0–255.
        if (pathStep > 0 && (velX != vx || velY != vy)) {
            posX = fromX;
            posY = fromY;
            if (vx != 0 || vy != 0) {
                heading = 32 + Game.angleOf(step[0] - Game.gridX(posX, posY) << 8,
                        step[1] - Game.gridY(posX, posY) << 8) & 0xFF;
            }
        }
        velX = vx;
        velY = vy;
        return false;
    }

    // Moves by the elapsed time, snapping to the waypoint once it is reached or passed
    private boolean tryStep(int elapsed) {
        setTileFlag(false);
        setPosition(subX + Game.scale(velX, elapsed), subY + Game.scale(velY, elapsed));
        boolean[] reached = new boolean[]{false, false};
        // An axis counts as reached when the unit has passed the waypoint in its direction of
        // travel or sits exactly on it; with zero velocity, only an exact match counts.
        if (posX > target[0] && velX > 0 || posX < target[0] && velX < 0
                || posX == target[0]) {
            reached[0] = true;
        }
        if (posY > target[1] && velY > 0 || posY < target[1] && velY < 0
                || posY == target[1]) {
            reached[1] = true;
        }
        int px = subX;
        int py = subY;
        if (reached[0]) {
            px = target[0] << 8;
        }
        if (reached[1]) {
            py = target[1] << 8;
        }
        setPosition(px, py);
        setTileFlag(true);
        // With both axes reached, the move ends only when there is no route or the route is used
        // up; otherwise advancePath has already set the next waypoint and the walk goes on.
        if (reached[0] && reached[1]) {
            if (!hasRoute()) {
                stopAtTile();
                cancelMove();
                return true;
            }
            if (advancePath()) {
                stopAtTile();
                cancelMove();
                return true;
            }
        }
        return false;
    }
}
