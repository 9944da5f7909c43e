final class Vehicle extends Actor {

    UnitType level;
    private int heading;
    private int pathIndex;
    private int pathStep;
    private int[] target;
    private int health;
    private int lifeTimer;
    private int stamina;
    private int speed;
    private int idleTicks;
    private Actor sprite;
    private Actor healthBar;

    public Vehicle(int id, int col, int row, UnitType type) {
        resetActor();
        kind = 7;
        this.id = id;
        solid = 1;
        if (!Game.isMode(0) && !Game.isWalkable(Game.tileIndex(Game.pixelX(col, row),
                Game.pixelY(col, row)))) {
            return;
        }
        setPosition(Game.pixelX(col, row) << 8, Game.pixelY(col, row) << 8);
        level = type;
        spriteIndex = level.stats[3];
        animId = level.stats[5];
        animSub = level.stats[6];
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
        sprite = null;
        stamina = level.stats[31];
        if (Game.isMode(0)) {
            lifeTimer = level.stats[22];
            healthBar = Actor.createBar(posX, posY, lifeTimer, 2);
            setState(0);
        } else {
            sprite = Actor.create(72, 0, 0, this);
            updateSprite(22, level.stats[33]);
            lifeTimer = 300000;
            healthBar = null;
            setState(2);
        }
    }

    private void resetUnit() {
        cancelMove();
        clearTarget();
        setTileFlag(false);
        Game.unregister(handle);
        updateSprite(-1, 0);
        sprite = null;
        if (healthBar != null) {
            healthBar.dispose();
            healthBar = null;
        }
    }

    public final void setState(int newState) {
        switch (newState) {
            case 2: {
                clearTarget();
                cancelMove();
                // Both bounds are stats times 4000, and the upper bound gets one more added so the
                // second stat value itself can be drawn.
                int i2 = level.stats[28] * 1000 << 2;
                health = Game.randomInt(i2, (level.stats[29] * 1000 << 2) + 1);
                break;
            }
            case 3: {
                speed = level.stats[23];
                break;
            }
            case 4: {
                health = 3000;
                speed = level.stats[24];
                break;
            }
            case 6: {
                if (sprite == null) {
                    sprite = Actor.create(29, 0, 0, this);
                }
                updateSprite(3, level.stats[33]);
                clearTarget();
                cancelMove();
                health = 2000;
                speed = level.stats[24];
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
            case 9:
                resetUnit();
                Game.onVehicleDied();
                break;
            default:
                break;
        }
        state = newState;
        updateMarker();
    }

    private void updateMarker() {
        int i1 = -1;
        int i2 = -1;
        int i3 = 0;
        switch (state) {
            case 0: {
                i1 = level.stats[5];
                break;
            }
            case 2: {
                i1 = level.stats[5];
                break;
            }
            case 3: {
                i1 = level.stats[5] + 4;
                break;
            }
            case 4: {
                i1 = level.stats[5] + 8;
                break;
            }
            case 6: {
                i1 = level.stats[5] + 12;
                break;
            }
            case 7: {
                i1 = level.stats[5] + 20;
                i2 = 1;
                i3 = 1;
                break;
            }
            case 8: {
                i1 = level.stats[5] + 12;
                i2 = -1;
                i3 = 1;
                break;
            }
            default:
                break;
        }
        if (i1 > -1) {
            // Heading selects one of the directional frames
            int i4 = i1 + (heading << 2) / 256;
            if (animator != null && (animator.frame != i4 || i3 != 0)) {
                // Clearing first makes setAnim restart the animation instead of carrying on from
                // the current one.
                animator.setAnim(-1, -1);
                animator.setAnim(i4, i2);
            }
        }
    }

    private void updateSprite(int i1, int i2) {
        if (sprite == null) {
            return;
        }
        if (i1 > -1) {
            if (sprite.handle < 0) {
                sprite.show();
            }
            sprite.setLayer(i2);
            // Sprite kind 29 is played with argument 1 and every other kind with -1.
            int i3 = (sprite.kind == 29) ? 1 : -1;
            sprite.setAction(i1, i3);
        } else {
            if (sprite.handle >= 0) {
                sprite.hide();
            }
            sprite.setAction(-1, -1);
        }
    }

    public final void update(int i1) {
        animator.update(i1);
        if (isSelected()) {
            // The bar in the grid is updated with the same elapsed time as this actor.
            Actor.actorLists[listIndex][0].update(i1);
        }
        health -= i1;
        switch (state) {
            case 2:
                if (health <= 0 && (Game.isMode(0) || pendingOrder == null)) {
                    findNewTarget(1, 3, 3, 2);
                }
                break;
            case 3: {
                // Nothing is left to do only when there is no route and any pending waypoint is
                // already reached.
                if (!hasTarget() && (target[0] < 0 || posX == target[0])
                        && (target[1] < 0 || posY == target[1])) {
                    break;
                }
                boolean stepped = tryStep(i1);
                updateMarker();
                int i3;
                // Only mode 0 looks for an attack target, so in other modes a step is never turned
                // into an attack.
                if ((i3 = Game.isMode(0) ? Game.findTarget(this) : -1) > -1
                        && Game.canAttack(i3, this)) {
                    Game.commitAttack(i3, this);
                } else if (stepped) {
                    setState(2);
                } else if (pendingOrder != null) {
                    stopAtTile();
                    cancelMove();
                    setState(2);
                }
                if (!Game.isMode(0)) {
                    sprite.setLayer(level.stats[33]);
                }
                break;
            }
            case 4: {
                if (health <= 0) {
                    clearTarget();
                    cancelMove();
                    setState(2);
                    break;
                }
                int i3 = 0;
                if (!hasTarget() && (target[0] < 0 || posX == target[0])
                        && (target[1] < 0 || posY == target[1])) {
                    i3 = 1;
                } else {
                    boolean stepped = tryStep(i1);
                    updateMarker();
                    int b1;
                    if ((b1 = Game.findTarget(this)) > -1 && Game.canAttack(b1,
                            this)) {
                        Game.commitAttack(b1, this);
                    } else if (stepped) {
                        i3 = 1;
                    }
                }
                if (i3 != 0) {
                    findNewTarget(1, 3, -1, 2);
                }
                break;
            }
            case 6:
                if (health <= 0) {
                    updateSprite(-1, 0);
                    findNewTarget(1, 3, 4, 2);
                }
                break;
            case 7:
                if (animator.canMove()) {
                    clearTarget();
                    cancelMove();
                    findNewTarget(1, 3, 4, 2);
                }
                break;
            case 8:
                // After state 8 has lasted 2000 time units in total, the unit moves to state 9 and
                // is removed.
                idleTicks += i1;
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
            // Outside mode 0 the life timer, set to 300000 in the constructor, runs out over time
            // and then frees the unit.
            lifeTimer -= i1;
            if (lifeTimer <= 0) {
                resetUnit();
            }
        }
        if (healthBar != null) {
            healthBar.updateBar(lifeTimer);
            healthBar.setPosition(posX << 8, posY + 12 << 8);
        }
    }

    // Picks a free nearby cell (pending one first, else random) and starts a route to it
    private void findNewTarget(int i1, int i2, int i3, int i4) {
        int[] cell;
        int i5 = 3;
        int i6 = 1;
        // Offsets are drawn in -2..2 and pushed one further from zero, giving -3..-1 or 1..3; 0
        // becomes -1, so the unit's own cell is never picked at random.
        int i7 = i5 - i6;
        // The loop tries 11 times (10 down to 0); if none is free and in bounds, it falls back to
        // state 2.
        int i8 = 10;
        while (true) {
            if (i8 < 0) {
                cell = null;
                break;
            }
            int b1 = Game.gridX(posX, posY);
            int c1 = Game.gridY(posX, posY);
            int i9;
            int i10;
            int[] pending;
            if (Game.hasPendingTarget(this)) {
                Game.clearPending(this);
                pending = Game.takePendingCell();
                i9 = pending[0];
                i10 = pending[1];
            } else {
                int rx = Game.randomInt(-i7, i7 + 1);
                int ry = Game.randomInt(-i7, i7 + 1);
                int i11 = rx > 0 ? rx + i6 : rx - i6;
                int i12 = ry > 0 ? ry + i6 : ry - i6;
                i9 = b1 + i11;
                i10 = c1 + i12;
            }
            if (i9 >= 0 && i9 < Game.mapWidth && i10 >= 0 && i10 < Game.mapHeight &&
                    !Game.isBlockedArea(i9, i10, 1, 1, 94)) {
                cell = new int[]{i9, i10};
                break;
            }
            --i8;
        }
        if (cell != null) {
            int i9 = cell[0];
            int i10 = cell[1];
            int i12;
            // A target equal to the current cell needs no route, so the search counts as failed
            // and the unit goes back to state 2.
            if (i9 == Game.gridX(posX, posY) && i10 == Game.gridY(posX, posY)) {
                cancelMove();
                i12 = 0;
            } else {
                if (Game.hasPath(Game.gridX(posX, posY), Game.gridY(posX, posY), i9, i10)) {
                    // The tile flag is cleared before the route starts so the cell the unit leaves
                    // is freed.
                    setTileFlag(false);
                    Game.releaseRoute(pathIndex);
                    // The waypoint is set to the current tile first, so advancePath measures the
                    // first leg from here.
                    target[0] = posX;
                    target[1] = posY;
                    pathIndex = Game.nextRouteId();
                    pathStep = -1;
                    advancePath();
                    i12 = 1;
                } else {
                    i12 = 0;
                }
            }
            if (i12 != 0) {
                // When i3 is -1 the unit keeps its current state while it follows the new route.
                if (i3 != -1) {
                    setState(i3);
                }
                return;
            }
        }
        setState(2);
    }

    private void setTileFlag(boolean on) {
        if (on) {
            Game.setTile(Game.gridX(posX, posY),
                    Game.gridY(posX, posY), 1, 1, 16);
        } else {
            Game.clearTile(Game.gridX(posX, posY),
                    Game.gridY(posX, posY), 1, 1, 16);
        }
    }

    public final boolean isMoving() {
        return state != 7 && state != 8;
    }

    public final void onTap() {
        if (Game.isMode(0)) {
            Game.onTapVehicle(this);
        }
    }

    public final void assignTarget() {
        if (!Game.isMode(0)) {
            Unit pool = Game.unitPool;
            int[] pos;
            if ((pos = pool.findApproachTile(this)) != null) {
                int i2;
                // Outside mode 0 the order type is always 19, so the check against -100 and 0
                // always passes here.
                if ((i2 = Game.isMode(0) ? 39 : 19) != -100 && i2 != 0) {
                    int[] order = Game.newOrder(pool, i2);
                    order[2] = pos[0];
                    order[3] = pos[1];
                    // 128 is stored when the unit is left of or on the target column, and 0
                    // otherwise.
                    order[4] = posX <= Game.centerX(pos[0], pos[1])
                            ? 128 : 0;
                    order[5] = kind;
                    order[6] = handle;
                    order[7] = 0;
                    order[8] = 0;
                    order[9] = 0;
                    order[10] = level.iconX;
                    order[11] = level.typeCode;
                    pendingOrder = order;
                    listIndex = Actor.listIndexOf(cellIndex());
                }
                Game.startEffect(25, false);
            }
        }
    }

    public final void dropOrder(int[] is) {
        if (Game.countItem(1049) == -1) {
            Game.clearItems();
            Game.setItem(Game.makeItem(12, 1049));
            Game.setScreen(17);
            pendingOrder = null;
        } else {
            resetUnit();
            Game.setCursor(0, 0);
        }
    }

    public final void applyDamage(int i1, int i2) {
        // The life timer is lowered but never goes below zero.
        lifeTimer = lifeTimer - i1 > 0 ? lifeTimer - i1 : 0;
        int i4 = level.stats[30];
        int[][] is = new int[2][2];
        int i5;
        if (lifeTimer <= 0) {
            setState(8);
            i5 = stamina;
            switch (i2) {
                case 1051:
                    // When the timer runs out, the cost is the unit's stamina, doubled for item
                    // 1051 and tripled for item 1054.
                    i5 <<= 1;
                    break;
                case 1054:
                    i5 *= 3;
                    break;
                default:
                    break;
            }
            is[1][0] = 2;
            is[1][1] = 1;
        } else {
            setState(7);
            if (i2 >= 0) {
                // A hit that is not lethal costs stat 30 times 4 when i2 is zero or more, and stat
                // 30 times the game multiplier otherwise.
                i5 = i4 << 2;
            } else {
                i5 = i4 * Game.multiplier(0);
            }
        }
        // Stamina never drops below 1.
        stamina = 1 > stamina - i5 ? 1 : stamina - i5;
        is[0][0] = 3;
        is[0][1] = i5;
        Game.applyDamageCost(level, is[0][1]);
        Actor.sendOrders(this, is, true, false);
    }

    public final void onItemUse(int i1) {
        if (Game.isMode(0) || Game.countItem(1049) > -1) {
            Game.useItem(i1, level, null);
        }
    }

    private boolean hasTarget() {
        return pathIndex >= 0;
    }

    public final void cancelMove() {
        Game.releaseRoute(pathIndex);
        pathIndex = -1;
        pathStep = -1;
    }

    private void clearTarget() {
        target[1] = -1;
        target[0] = -1;
    }

    private void stopAtTile() {
        setPosition(target[0] << 8, target[1] << 8);
        velY = 0;
        velX = 0;
        clearTarget();
        setTileFlag(true);
    }

    private boolean advancePath() {
        short[] step;
        // A null step means the route is finished, and true tells the caller to stop.
        if ((step = Game.routeStep(pathIndex, ++pathStep)) == null) {
            return true;
        }
        int i1 = target[0];
        int i2 = target[1];
        target[0] = Game.centerX(step[0], step[1]);
        target[1] = Game.centerY(step[0], step[1]);
        int b1 = Game.gridX(target[0], target[1]);
        int c1 = Game.gridY(target[0], target[1]);
        int b2 = Game.gridX(posX, posY);
        int c2 = Game.gridY(posX, posY);
        // A waypoint in the unit's own cell is skipped by taking the next step at once.
        if (b1 == b2 && c1 == c2) {
            if ((step = Game.routeStep(pathIndex, ++pathStep)) == null) {
                return true;
            }
            target[0] = Game.centerX(step[0], step[1]);
            target[1] = Game.centerY(step[0], step[1]);
        }
        // Velocity is speed times the unit direction in 8-bit fixed point; dist 0 gives zero
        // velocity instead of dividing by zero.
        int dist = Game.sqrtFixed((target[0] - i1) * (target[0] - i1)
                + (target[1] - i2) * (target[1] - i2), 24);
        int i3 = speed * (dist == 0 ? 0 : Game.divFixed(target[0] - i1 << 8,
                dist));
        int i4 = speed * (dist == 0 ? 0 : Game.divFixed(target[1] - i2 << 8,
                dist));
        // Heading and position are only updated on later legs whose direction changed, so the
        // first leg keeps its facing.
        if (pathStep > 0 && (velX != i3 || velY != i4)) {
            posX = i1;
            posY = i2;
            if (i3 != 0 || i4 != 0) {
                // Adding 32 moves the angle by an eighth of a turn so the result falls into the
                // right quarter; & 0xFF keeps it in 0..255.
                heading = 32 + Game.angleOf(step[0] - Game.gridX(posX, posY) << 8,
                        step[1] - Game.gridY(posX, posY) << 8) & 0xFF;
            }
        }
        velX = i3;
        velY = i4;
        return false;
    }

    // Moves by the elapsed time, snapping to the waypoint once it is reached or passed
    private boolean tryStep(int elapsed) {
        // The tile flag is lifted while moving and set again at the new cell, so the unit only
        // ever marks one cell.
        setTileFlag(false);
        setPosition(subX + Game.scale(velX, elapsed), subY + Game.scale(velY, elapsed));
        boolean[] zs = new boolean[]{false, false};
        // An axis counts as reached once it is on the target or has passed it, so a large elapsed
        // time cannot overshoot.
        if (posX > target[0] && velX > 0 || posX < target[0] && velX < 0
                || posX == target[0]) {
            zs[0] = true;
        }
        if (posY > target[1] && velY > 0 || posY < target[1] && velY < 0
                || posY == target[1]) {
            zs[1] = true;
        }
        int px = subX;
        int py = subY;
        if (zs[0]) {
            px = target[0] << 8;
        }
        if (zs[1]) {
            py = target[1] << 8;
        }
        setPosition(px, py);
        setTileFlag(true);
        if (zs[0] && zs[1]) {
            if (!hasTarget()) {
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
