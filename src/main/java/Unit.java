/**
 * A map unit that walks tile routes, carries out timed orders against structures, other units and
 * vehicles, and turns into a structure once a timed destination runs out. Each tick, update
 * branches on mode. Mode 0 runs an animation state machine keyed on Game.phase at night, and by
 * day it moves and advances orders. The other modes first check the conversion timer that
 * setDestination armed, and otherwise move, work an order or idle. Movement flows through
 * requestRoute, stepRoute, moveBy and finishRoute, which share routeId, routeStep, waypoint and
 * the velocity fields, and the unit's own tile bit is cleared while it travels and set again when
 * it stops. Order arrays come from Game.newOrder and are filled by the assign methods and stored
 * on the target's pendingOrder; advanceOrder then counts slot 7 up to slot 8 before running the
 * completion steps.
 */
final class Unit extends Actor {
    /**
     * Selects the behaviour branch. Mode 0 takes the night and phase paths, owns tile bit 64 and
     * recreates sharedAnimator. Modes 1 and 2 get an indicator actor. Mode 3 is sent home or
     * removed when idle and is animated by updateAnimation. canMove is false for modes 0 and 3.
     */
    int mode;
    /**
     * Angle in the range 0 to 255. (facing << 2) / 256 turns it into a direction offset of 0 to 3
     * that is added to base animation ids; for example, 96 gives 384 / 256 = 1 and 200 gives 800 /
     * 256 = 3.
     */
    private int facing;
    /**
     * Changes only inside setFacing, so the facing != prevFacing test in update stays true until
     * setFacing is called twice in a row with the same value.
     */
    private int prevFacing;
    long lastTime;
    /**
     * Game time at which update converts the unit. Zero means no timer; setDestination(null)
     * zeroes both time fields.
     */
    long nextActionTime;
    /**
     * Type record looked up from data[4] in group 9, or null when data is null or data[4] is
     * negative. Where one of its stats is non-negative, it overrides the matching raw data entry.
     */
    UnitType typeData;
    /**
     * While non-null, update shows the indicator with action 8, checkIdleAction queues the unit,
     * and dropOrder hands the item back to Game.
     */
    UnitType heldItem;
    /**
     * Non-null while the unit waits to convert. setDestination puts the unit in state 3 and arms
     * nextActionTime, and update turns the unit into a structure once that time has passed.
     */
    UnitType destination;
    /**
     * Structure tied to the pending conversion. It is cancelled when the unit converts, and
     * released and unlinked when the destination is cleared.
     */
    Structure pendingOwner;
    /**
     * Starts at 5. For an idle mode 3 unit, a positive value sends it home through Game.sendHome,
     * and zero or less removes it from the map.
     */
    int waitTicks;
    int spawnTick;
    /**
     * Helper actor created only for modes 1 and 2. A handle >= 0 means it is currently shown.
     */
    private Actor indicator;
    /**
     * Set when a route cannot be placed with blocking bits 94, so later route placement uses no
     * blocking bits and approach searches use only bit 4.
     */
    private boolean useAltRoute;
    /**
     * Set only when requestRoute runs while useAltRoute is already true. The route that first
     * switches to the fallback leaves it false, so finishRoute clears the fallback only after a
     * later route has also used it.
     */
    private boolean altRouteTried;
    boolean moved;
    /**
     * Route handle from Game.nextRouteId; -1 means not routing. routeStep is pre-incremented in
     * stepRoute, so the first step fetched is index 0.
     */
    private int routeId;
    private int routeStep;
    /**
     * Pixel target of the current leg as {x, y}. -1 on an axis means no target, and any
     * non-negative coordinate that differs from the position keeps update calling moveBy.
     */
    private int[] waypoint;
    /**
     * Current order, or null. Slot layout as used here: 1 action code, 2 and 3 approach tile, 4
     * facing (128 or 0), 5 target kind, 6 target handle, 7 elapsed time, 8 duration, 9 flags, 10
     * and 11 type group and code, 12 and 13 effect offset and effect animation.
     */
    int[] order = null;

    /**
     * Static, so every unit shares one instance. Each mode 0 construction replaces it, and
     * requestRoute and mode 0 animation use it.
     */
    static Animator sharedAnimator;

    /**
     * Builds the unit at tile (px, py) from an optional raw data array, registers it, occupies its
     * tile and may start an upgrade conversion right away. data[4] selects the type, and data[0],
     * data[2] and data[3] supply the sprite and animation values when the type lacks them.
     */
    public Unit(int ownerId, int mode, int px, int py, int[] data) {
        resetActor();
        kind = 1;
        this.mode = mode;
        this.ownerId = ownerId;
        moveSpeed = 1;
        // Pixel coordinates are shifted left 8 bits into the sub-pixel position that moveBy and
        // finishRoute also use.
        setPosition(Game.pixelX(px, py) << 8, Game.pixelY(px, py) << 8);
        state = 0;
        routeId = -1;
        routeStep = -1;
        waypoint = new int[]{-1, -1};
        // When data is null, typeData is null and each of the next three expressions falls back to
        // -1.
        typeData = data != null && data[4] > -1 ? Game.findType(9, data[4]) : null;
        // Each value is taken from typeData stats (2, 5 or 3) when present and non-negative,
        // otherwise from data, otherwise -1.
        spriteIndex = typeData != null && typeData.stats[2] > -1 ? typeData.stats[2] : (data == null ? -1 : data[0]);
        animId = typeData != null && typeData.stats[5] > -1 ? typeData.stats[5] : (data == null ? -1 : data[2]);
        animSub = typeData != null && typeData.stats[3] > -1 ? typeData.stats[3] : (data == null ? -1 : data[3]);
        setSprite(spriteIndex, animId, -1, false);
        setSpriteFrame(2);
        setActive(true);
        handle = Game.register(this);
        // Mode 0 starts facing 96, which is direction offset 1. setFacing stores the old facing in
        // prevFacing, and the next line overwrites that with -1.
        setFacing(this.mode == 0 ? 96 : 0);
        prevFacing = -1;
        nextActionTime = 0L;
        lastTime = 0L;
        useAltRoute = false;
        altRouteTried = false;
        moved = false;
        refresh();
        heldItem = null;
        // With upgrades on and flag 995 on the type, the unit starts already holding a
        // destination. update skips the conversion timer for such units while the same condition
        // holds.
        if (Game.upgradesOn && typeData != null && typeData.hasFlag(995)) {
            UnitType upgrade = Game.findType(14, Game.upgradeFlag);
            setDestination(upgrade, null);
        } else {
            destination = null;
        }
        // Marks the unit's tile with its own bit (64 for mode 0, 8 otherwise). isTileClear and the
        // route searches then ignore or strip that bit.
        setTileFlag(true);
        // Only modes 1 and 2 get an indicator; update shows or hides it each tick.
        if (this.mode == 1 || this.mode == 2) {
            if (indicator == null) {
                indicator = Actor.create(72, 0, 0, this);
            }
        }
        waitTicks = 5;
        spawnTick = -1;
        // Every mode 0 construction replaces the static shared animator, including its sprite and
        // any animation in progress.
        if (this.mode == 0) {
            sharedAnimator = new Animator();
        }
    }

    /**
     * Reverses what the constructor set up: it detaches the unit, clears its tile bit, hides and
     * drops the indicator if it is shown, and unregisters the handle.
     */
    private void removeFromMap(boolean clearIndicator, boolean clearRoute) {
        detach();
        setTileFlag(false);
        if (indicator != null) {
            if (indicator.handle >= 0) {
                indicator.hide();
            }
            indicator.setAction(-1, -1);
        }
        indicator = null;
        Game.unregister(handle);
    }

    /**
     * Stores the state and applies its animation. States 0, 2, 3, 4 and 7 use the base id with no
     * direction offset. State 50 first forces facing 0, so its offset is 0. State 2 also restarts
     * the animation from scratch.
     */
    public final void setState(int newState) {
        boolean directional = true;
        boolean restart = false;
        switch (newState) {
            case 0:  directional = false; break;
            case 50: setFacing(0); break;
            case 4:  directional = false; break;
            case 2:  directional = false; restart = true; break;
            case 3:  directional = false; break;
            case 7:  directional = false; break;
            default: break;
        }
        this.state = newState;
        applyStateAnimation(this.state, directional, restart);
    }

    /**
     * Maps a state to a base animation id and a mode. States with no entry leave the current
     * animation untouched.
     */
    private void applyStateAnimation(int state, boolean directional, boolean restart) {
        int animId = -1;
        int animMode = -1;

        switch (state) {
            case 0:  animId = 2; animMode = -1; break;
            case 2:  animId = 2; animMode = -1; break;
            case 7:  animId = 2; animMode = -1; break;
            case 1:  animId = 16; animMode = -1; break;
            case 3:  animId = 0; animMode = 1; break;
            case 4:  animId = 1; animMode = 1; break;
            case 50: animId = 28; animMode = -1; break;
            case 52: animId = 60; animMode = -1; break;
            case 100: animId = 0; animMode = -1; break;
            case 101: animId = 104; animMode = 1; break;
            case 102: animId = 108; animMode = 1; break;
            case 51: animId = 32; animMode = 1; break;
            case 53: animId = 36; animMode = 1; break;
            case 103: animId = 84; animMode = -1; break;
        }
        if (animId <= -1) return;
        if (directional) {
            // For example, state 1 has base 16, and with facing 128 the offset is 512 / 256 = 2,
            // giving id 18.
            animId += (facing << 2) / 256;
        }
        // Clearing to -1 first forces setAnim to restart even when the same id is already playing.
        if (restart) {
            animator.setAnim(-1, -1);
        }
        animator.setAnim(animId, animMode);
    }

    /**
     * Per-tick driver. elapsed is passed through to animators, to moveBy's velocity scaling and to
     * advanceOrder's timer.
     */
    public final void update(int elapsed) {
        boolean converted = false;

        // Mode 0 runs only the night state machine at night; by day it moves, works orders and
        // animates through updateAnimation.
        if (mode == 0) {
            if (Game.isNight()) {
                if (Game.phase == 0) {
                    animator.update(elapsed);
                    switch (state) {
                        // State 1 keeps walking (with blocked-step retry on) until routing ends
                        // and the waypoint is reached, then drops to idle. The animation is
                        // reapplied without direction offset each tick.
                        case 1:
                            if (isRouting() || (waypoint[0] >= 0 && posX != waypoint[0]) ||
                                    (waypoint[1] >= 0 && posY != waypoint[1])) {
                                moveBy(true, elapsed);
                                applyStateAnimation(state, false, false);
                                sharedAnimator.update(elapsed);
                            } else {
                                setState(0);
                            }
                            break;
                        // State 3 waits for its animation to allow movement, then goes to 4 if
                        // Game.canReturnHome() is true or straight to 0 otherwise; state 4 then
                        // returns to 0 the same way.
                        case 3:
                            if (animator.canMove()) {
                                if (Game.canReturnHome()) {
                                    setState(4);
                                } else {
                                    setState(0);
                                }
                            }
                            break;
                        case 4:
                            if (animator.canMove()) setState(0);
                            break;
                    }
                } else if (Game.phase == 1) {
                    animator.update(elapsed);
                    switch (state) {
                        // When animation 32 (state 51) finishes, the unit settles into state 50
                        // and records a trade at Game.tradeX and Game.tradeY.
                        case 51:
                            if (animator.canMove()) {
                                setState(50);
                                Game.recordTrade(Game.tradeX, Game.tradeY);
                            }
                            break;
                        case 53:
                            if (animator.canMove()) setState(50);
                            break;
                    }
                } else if (Game.phase == 2) {
                    animator.update(elapsed);
                    switch (state) {
                        // Phase 2 chains state 101 to 102 to 100, each step moving on when the
                        // current animation allows it.
                        case 101:
                            if (animator.canMove()) setState(102);
                            break;
                        case 102:
                            if (animator.canMove()) setState(100);
                            break;
                    }
                }
            } else {
                // Movement takes priority over the order: an order advances only once there is no
                // route and the waypoint has been reached on both axes.
                if (isRouting() || (waypoint[0] >= 0 && posX != waypoint[0]) ||
                        (waypoint[1] >= 0 && posY != waypoint[1])) {
                    moveBy(false, elapsed);
                } else if (hasOrder()) {
                    advanceOrder(elapsed);
                }
                updateAnimation(elapsed);
            }
        } else {
            // Conversion check for modes other than 0. It runs only when a destination is set and
            // the upgrade exemption from the constructor does not apply.
            if (destination != null) {
                if (!Game.upgradesOn || typeData == null || !typeData.hasFlag(995)) {
                    lastTime = Game.now();
                    // Game.now() is compared with the deadline set through Game.timeAfter; before
                    // the deadline the unit just keeps moving or working below.
                    if (lastTime >= nextActionTime) {
                        if (pendingOwner != null) {
                            pendingOwner.cancel();
                        }
                        int value = -1;
                        int idx;
                        // The value comes from one of two random ranges depending on whether the
                        // type code is in the gold list or the silver list. A type in neither list
                        // keeps -1.
                        for (idx = 0; idx < Game.goldTypes.length; idx++) {
                            if (typeData.typeCode == Game.goldTypes[idx]) {
                                value = Game.randomInt(14633, 14648);
                                break;
                            }
                        }
                        if (value == -1) {
                            for (idx = 0; idx < Game.silverTypes.length; idx++) {
                                if (typeData.typeCode == Game.silverTypes[idx]) {
                                    value = Game.randomInt(14648, 14663);
                                    break;
                                }
                            }
                        }
                        // Whole days of game time; for example, 172,800,000 ms gives 2.
                        int day = (int) (Game.gameMillis() / 86400000L);
                        int rate = destination.stats[5];
                        int quantity = Game.randomInt(2157, 2166);
                        // removeFromMap unregisters the handle before the structure is placed, so
                        // the unit's own tile flag no longer counts as blocking.
                        removeFromMap(true, true);
                        // The structure goes on the unit's own position unless that tile has any
                        // of the blocking bits 95. In that case it goes on the centre of a free
                        // tile from Game.findFreeTile, or nowhere if none is found.
                        int siteX = posX;
                        int siteY = posY;
                        if (Game.isBlocked(Game.gridX(posX, posY), Game.gridY(posX, posY), 95)) {
                            int[] freeTile = Game.findFreeTile(getTileIndex(), 95);
                            if (freeTile != null) {
                                siteX = Game.centerX(freeTile[0], freeTile[1]);
                                siteY = Game.centerY(freeTile[0], freeTile[1]);
                            } else {
                                siteX = -1;
                                siteY = -1;
                            }
                        }
                        // With no free site, no structure is made, but the unit is still released
                        // and the sound still plays. The > 0 test also rejects a site at
                        // coordinate 0.
                        if (siteX > 0 && siteY > 0) {
                            Structure st = Structure.create(ownerId, siteX, siteY, 3, 1293, 0, false);
                            st.setValues(value, day, rate, quantity);
                        }
                        Game.releaseUnit(this);
                        Game.playSound(35, false);
                        // Set so the movement, idle and animation code below is skipped on the
                        // tick the unit converts.
                        converted = true;
                    }
                }
            }
            if (!converted) {
                if (routeId >= 0 || (waypoint[0] >= 0 && posX != waypoint[0]) ||
                        (waypoint[1] >= 0 && posY != waypoint[1])) {
                    // State is assigned directly, not through setState, because the animation
                    // below is chosen from state and typeData instead.
                    state = 1;
                    moveBy(false, elapsed);
                } else if (hasOrder()) {
                    state = 2;
                    advanceOrder(elapsed);
                } else if (mode == 3) {
                    if (waitTicks > 0) {
                        Game.sendHome(this);
                    } else {
                        removeFromMap(true, true);
                    }
                }
                if (mode == 3) {
                    updateAnimation(elapsed);
                } else {
                    int animId = -1;
                    int animMode = -1;
                    // Indicator action: 8 while holding an item, replaced by 7 or 16 in state 3.
                    // -1 hides the indicator.
                    int flag = heldItem != null ? 8 : -1;
                    if (animator != null) {
                        animator.update(elapsed);
                        // State 4 falls back to idle once its animation can move, or immediately
                        // when Game.canRoute() is false.
                        if (state == 4 && (animator.canMove() || !Game.canRoute())) {
                            state = 0;
                        }
                        if (typeData == null) {
                            switch (state) {
                                case 0: animId = 0; break;
                                case 1: animId = 4; break;
                            }
                        } else {
                            // The animation id comes from typeData stats, 5 to 8, for states 0, 1,
                            // 3 and 4. Without typeData only states 0 and 1 animate, with fixed
                            // ids 0 and 4.
                            switch (state) {
                                case 0: animId = typeData.stats[5]; break;
                                case 1: animId = typeData.stats[6]; break;
                                case 3:
                                    animId = typeData.stats[7];
                                    // In state 3 the indicator shows 7 when the unit is safe or
                                    // the destination carries the upgrade flag, and 16 otherwise.
                                    flag = (Game.isSafe(this) || destination.hasFlag(Game.upgradeFlag)) ? 7 : 16;
                                    break;
                                case 4:
                                    animId = typeData.stats[8];
                                    // Animation mode 2 is used for state 4 only while upgrades are
                                    // off; otherwise the mode stays -1.
                                    if (!Game.upgradesOn) animMode = 2;
                                    break;
                            }
                        }
                        if (animId > -1) {
                            // The anim is reset when the base id differs from the current anim or
                            // when facing changed. The comparison uses the base id without the
                            // direction offset.
                            if (animId != animator.anim || facing != prevFacing) {
                                animator.setAnim(animId + (facing << 2) / 256, animMode);
                            }
                        }
                        // A hidden indicator (handle < 0) is shown before opening, and a shown one
                        // is hidden when there is no flag, so show and hide calls stay paired.
                        if (indicator != null) {
                            if (flag > -1) {
                                if (indicator.handle < 0) indicator.show();
                                indicator.open();
                                indicator.setAction(flag, -1);
                            } else if (indicator.handle >= 0) {
                                indicator.hide();
                            }
                        }
                    }
                }
                // While the unit is selected, the actors in its listIndex list are ticked along
                // with it.
                if (isSelected()) {
                    for (int i = 0; i < Actor.actorLists[listIndex].length; i++) {
                        if (Actor.actorLists[listIndex] != null) {
                            Actor.actorLists[listIndex][i].update(elapsed);
                        }
                    }
                }
            }
        }
        // After a conversion, removeFromMap has already nulled the indicator, so this is skipped.
        if (indicator != null) {
            indicator.open();
        }
    }

    /**
     * True for every mode except 0 and 3.
     */
    public final boolean canMove() {
        return mode != 0 && mode != 3;
    }

    public final boolean isTileClear() {
        // The tile must be in bounds, with none of the blocking bits 0x5e set but the unit's own.
        return Game.isInBounds(posX, posY) && (Game.tileFlags(Game.gridX(posX, posY), Game.gridY(posX, posY)) & 0x5e & ~(mode == 0 ? 64 : 8)) == 0;
    }

    /**
     * Draws the shadow, an optional tile marker, then the body through the animator, the sprite or
     * a placeholder box, and finally the selection outline.
     */
    public final void render() {
        // Sprite index 127 draws with no shadow ellipse; any other sprite gets a 20 by 10 ellipse
        // just below and left of the position.
        if (spriteIndex != 127) {
            Game.gfx.setColor(5663244);
            int x = Actor.screenXOf(posX - 12);
            Game.fillShadow(Game.gfx, x, Actor.screenYOf(posY + 4), 20, 10, 0, 360);
        }

        int col;

        // In view mode 2 the selected unit's tile is filled green when isTileClear holds and red
        // otherwise.
        if (Game.viewMode == 2 && Game.selected == this) {
            col = isTileClear() ? 0xff00 : 0xff0000;
            Game.drawRectFilled(posX, posY, 1, 1, 0, 0, 5, col);
            Game.drawRect(posX, posY, 1, 1, 0, 0);
        }

        // The animator is used only when animId is set. animSub is passed in as its speed.
        if (animator != null && animId > -1) {
            animator.x = screenX;
            animator.y = screenY;
            animator.speed = animSub;
            animator.render();
        } else if (spriteIndex >= 0) {
            Actor.drawSprite(Game.sprites[spriteIndex], spriteFrame, screenX, screenY, 0);
        } else {
            Game.gfx.setColor(12648430);
            Game.fillRect(Game.gfx, screenX - 32, screenY - 96, 64, 96);
        }
        if (isSelected()) {
            drawSelection(1, 1);
        }
    }

    /**
     * Keeps the old value in prevFacing so update can tell that the direction changed.
     */
    public final void setFacing(int newFacing) {
        prevFacing = facing;
        facing = newFacing;
    }

    /**
     * Uses the tile delta shifted left 8 bits and adds 32 before masking to 0 to 255. For example,
     * an angle of 230 gives 262 & 255 = 6, which is direction offset 0.
     */
    public final void faceToward(int mapX, int mapY) {
        setFacing(32 + Game.angleOf(mapX - Game.gridX(posX, posY) << 8, mapY - Game.gridY(posX, posY) << 8) & 0xFF);
    }

    /**
     * Issues a type 1 order to the tile only when it has none of the 0x5e bits. Unlike
     * isTileClear, the unit's own bit is not excused here.
     */
    public final boolean tryMoveTo(int tx, int ty) {
        if ((Game.tileFlags(tx, ty) & 0x5e) == 0) {
            int[] order = Game.newOrder(this, 1);
            order[2] = tx;
            order[3] = ty;
            return true;
        }
        return false;
    }

    /**
     * Picks the tile the unit should stand on to work on a target. It tries the row below and the
     * column to the right of the footprint, first with the current blocking mode and then with the
     * fallback, then the row above. The result is always a two-element array, with the unit's own
     * tile as the last resort.
     */
    public final int[] findApproachTile(Actor target) {
        boolean vertical = false;
        int tx = -1;
        int ty = -1;
        int width = -1;
        int height = -1;

        // Structures use stats[13] as width and stats[12] as height. Units (kind 1) and kind 7
        // targets are 1 by 1.
        switch (target.kind) {
            case 0:
                tx = Game.gridX(target.posX, target.posY);
                ty = Game.gridY(target.posX, target.posY);
                width = ((Structure) target).type.stats[13];
                height = ((Structure) target).type.stats[12];
                vertical = true;
                // Only action types 5, 10, 53 and 59 keep direct mode, which aims at the origin
                // tile instead of the middle of the footprint edge.
                switch (((Structure) target).actionType()) {
                    case 5:
                    case 10:
                    case 53:
                    case 59:
                        break;
                    default:
                        vertical = false;
                        break;
                }
                break;
            case 1:
            case 7:
                tx = Game.gridX(target.posX, target.posY);
                ty = Game.gridY(target.posX, target.posY);
                width = 1;
                height = 1;
                break;
        }

        // The size of Game.pathQueue after each search is taken as that candidate's cost; a side
        // with no result keeps Integer.MAX_VALUE.
        int hdistances = Integer.MAX_VALUE;
        int vdistances = Integer.MAX_VALUE;
        int[] hRes = null;
        int[] vRes = null;
        int[] result = null;

        // Exceptions from the first two searches are swallowed and count as no result. The
        // fallback pair below runs without that guard.
        try {
            hRes = searchHorizontal(tx, ty, width, height, vertical, useAltRoute);
        } catch (Exception e) {
        }
        if (hRes != null) {
            hdistances = Game.pathQueue.size();
        }

        try {
            vRes = searchVertical(tx, ty, width, height, vertical, useAltRoute);
        } catch (Exception e) {
        }
        if (vRes != null) {
            vdistances = Game.pathQueue.size();
        }

        // Only when both sides fail with the current mode are they retried with the fallback
        // blocking mode.
        if (hRes == null && vRes == null) {
            hRes = searchHorizontal(tx, ty, width, height, vertical, true);
            if (hRes != null) {
                hdistances = Game.pathQueue.size();
            }
            vRes = searchVertical(tx, ty, width, height, vertical, true);
            if (vRes != null) {
                vdistances = Game.pathQueue.size();
            }
        }

        // On equal cost, the tile below the footprint wins over the tile to the right.
        result = hdistances <= vdistances ? hRes : vRes;

        if (result == null) {
            result = searchAboveRow(tx, ty, width, height, useAltRoute);
        }
        // Falls back to the unit's current tile, so callers always receive a usable array.
        if (result == null) {
            result = new int[2];
            result[0] = Game.gridX(posX, posY);
            result[1] = Game.gridY(posX, posY);
        }
        return result;
    }

    /**
     * Finds a free, reachable tile in the row just below a width by height footprint. blockFlags
     * decides which tile bits block it, and canPlaceAt checks reachability from the unit's tile.
     * Returns null when nothing qualifies.
     */
    private int[] searchHorizontal(int originX, int originY, int width, int height, boolean direct, boolean alt) {
        // Search half-width, at least 1. For example, width 4 at originX 10 gives range 2 and midX
        // 12.
        int range = width / 2 == 0 ? 1 : width / 2;
        int midX = originX + (width >> 1);
        int[] result = new int[2];
        boolean found = false;

        // Direct mode checks originX and then its neighbours on each side, and those neighbours
        // may lie outside the footprint.
        if (direct) {
            range = 1;
            midX = originX;
        }

        // Fallback mode blocks only on bit 4. Otherwise bits 94 block, and mode 0 drops its own
        // bit 64, leaving 30.
        int blockFlags = alt ? 4 : 94;
        if (!alt && mode == 0) {
            blockFlags &= ~64;
        }

        if (!direct) {
            int edgeY = originY + height;
            boolean[] free = new boolean[width];
            for (int i = 0; i < width; i++) {
                free[i] = !Game.isBlocked(originX + i, edgeY, blockFlags);
            }
            // Scans outward from the middle, right first. With width 4 at originX 10 it tries 12,
            // 12, 13, 11, skips 14 as outside the footprint, then tries 10.
            for (int c = 0; c < range + 1; c++) {
                if (midX + c >= originX &&
                        midX + c < originX + width && free[midX + c - originX] &&
                        canPlaceAt(midX + c, edgeY, blockFlags)) {
                    result[0] = midX + c;
                    result[1] = edgeY;
                    found = true;
                    break;
                }
                if (midX - c >= originX &&
                        midX - c < originX + width && free[midX - c - originX] &&
                        canPlaceAt(midX - c, edgeY, blockFlags)) {
                    result[0] = midX - c;
                    result[1] = edgeY;
                    found = true;
                    break;
                }
            }
        } else if (Game.isBlocked(midX, originY + height, blockFlags) ||
                !canPlaceAt(midX, originY + height, blockFlags)) {
            for (int c = 1; c <= range; c++) {
                if (!Game.isBlocked(midX - c, originY + height, blockFlags) &&
                        canPlaceAt(midX - c, originY + height, blockFlags)) {
                    result[0] = midX - c;
                    result[1] = originY + height;
                    found = true;
                    break;
                }
                if (!Game.isBlocked(midX + c, originY + height, blockFlags) &&
                        canPlaceAt(midX + c, originY + height, blockFlags)) {
                    result[0] = midX + c;
                    result[1] = originY + height;
                    found = true;
                    break;
                }
            }
        } else {
            result[0] = midX;
            result[1] = originY + height;
            found = true;
        }
        return found ? result : null;
    }

    /**
     * Mirror of searchHorizontal for the column just right of the footprint, scanning rows outward
     * from the middle.
     */
    private int[] searchVertical(int originX, int originY, int width, int height, boolean direct, boolean alt) {
        int range = height / 2 == 0 ? 1 : height / 2;
        int midY = originY + (height >> 1);
        int[] result = new int[2];
        boolean found = false;

        if (direct) {
            range = 1;
            midY = originY;
        }

        int blockFlags = alt ? 4 : 94;
        if (!alt && mode == 0) {
            blockFlags &= ~64;
        }

        if (!direct) {
            int edgeX = originX + width;
            boolean[] free = new boolean[height];
            for (int i = 0; i < height; i++) {
                free[i] = !Game.isBlocked(edgeX, originY + i, blockFlags);
            }
            for (int c = 0; c < range + 1; c++) {
                if (midY + c >= originY &&
                        midY + c < originY + height && free[midY + c - originY] &&
                        canPlaceAt(edgeX, midY + c, blockFlags)) {
                    result[0] = edgeX;
                    result[1] = midY + c;
                    found = true;
                    break;
                }
                if (midY - c >= originY &&
                        midY - c < originY + height && free[midY - c - originY] &&
                        canPlaceAt(edgeX, midY - c, blockFlags)) {
                    result[0] = edgeX;
                    result[1] = midY - c;
                    found = true;
                    break;
                }
            }
        } else if (Game.isBlocked(originX + width, midY, blockFlags) ||
                !canPlaceAt(originX + width, midY, blockFlags)) {
            // In direct mode the row above is checked before the row below, the opposite of the
            // non-direct scan, which tries +c first.
            for (int c = 1; c <= range; c++) {
                if (!Game.isBlocked(originX + width, midY - c, blockFlags) &&
                        canPlaceAt(originX + width, midY - c, blockFlags)) {
                    result[0] = originX + width;
                    result[1] = midY - c;
                    found = true;
                    break;
                }
                if (!Game.isBlocked(originX + width, midY + c, blockFlags) &&
                        canPlaceAt(originX + width, midY + c, blockFlags)) {
                    result[0] = originX + width;
                    result[1] = midY + c;
                    found = true;
                    break;
                }
            }
        } else {
            result[0] = originX + width;
            result[1] = midY;
            found = true;
        }
        return found ? result : null;
    }

    /**
     * Scans the row just above the footprint the same way as the non-direct horizontal search. If
     * the first pass fails without the fallback, the loop runs once more with the fallback.
     */
    private int[] searchAboveRow(int originX, int originY, int width, int height, boolean alt) {
        while (true) {
            int range = width / 2 == 0 ? 1 : width / 2;
            int midX = originX + (width >> 1);
            int[] result = new int[2];
            boolean found = false;
            int blockFlags = alt ? 4 : 94;
            if (!alt && mode == 0) {
                blockFlags &= ~64;
            }
            int edgeY = originY - 1;
            boolean[] free = new boolean[width];
            for (int i = 0; i < width; i++) {
                free[i] = !Game.isBlocked(originX + i, edgeY, blockFlags);
            }
            for (int c = 0; c < range + 1; c++) {
                if (midX + c >= originX &&
                        midX + c < originX + width && free[midX + c - originX] &&
                        canPlaceAt(midX + c, edgeY, blockFlags)) {
                    result[0] = midX + c;
                    result[1] = edgeY;
                    found = true;
                    break;
                }
                if (midX - c >= originX &&
                        midX - c < originX + width && free[midX - c - originX] &&
                        canPlaceAt(midX - c, edgeY, blockFlags)) {
                    result[0] = midX - c;
                    result[1] = edgeY;
                    found = true;
                    break;
                }
            }
            if (found) {
                return result;
            }
            // A pass that already used the fallback ends the search with null.
            if (alt) {
                return null;
            }
            alt = true;
        }
    }

    /**
     * Gives the unit a collect order on a structure, unless the structure's collect action is
     * -100.
     */
    public final void assignMoveOrder(Structure st) {
        int actionType = st.collectAction();
        // A collectAction of -100 finishes the structure immediately and no walking order is
        // created.
        if (actionType == -100) {
            // Flag 1024, when set, is consumed instead of releasing the structure's type; flag
            // 2048 triggers an extra one-time release.
            if (st.hasFlag(1024)) {
                st.toggleFlag(1024);
            } else {
                Game.releaseStructure(st.type);
            }
            if (st.hasFlag(2048)) {
                st.toggleFlag(2048);
                Game.releaseOnce(st.type, 1);
            }
            st.setAnimation(11);
        } else {
            // The order slots follow the layout on the order field; slot 5 is written as 0, so
            // advanceOrder treats the target as a structure.
            int[] approach = findApproachTile(st);
            int[] order = Game.newOrder(this, actionType);
            order[2] = approach[0];
            order[3] = approach[1];
            // 128 when the structure is at or left of the approach tile centre, otherwise 0;
            // advanceOrder copies this into facing.
            order[4] = st.posX <= Game.centerX(approach[0], approach[1]) ? 128 : 0;
            order[5] = 0;
            order[6] = st.handle;
            order[7] = 0;
            order[8] = st.actionDuration(actionType);
            order[10] = st.type.group;
            order[11] = st.type.typeCode;
            // The order is stored on the structure's pendingOrder, and the structure's list is set
            // from its cell.
            st.pendingOrder = order;
            st.listIndex = Actor.listIndexOf(st.cellIndex());
        }
    }

    /**
     * Builds an order against a structure with the given flags, rewriting the action unless flag
     * bit 2 is set.
     */
    public final void assignOrder(Structure st, int flags) {
        int[] approach = findApproachTile(st);
        // findApproachTile always returns an array, so this return is reached only if it is
        // changed.
        if (approach == null) {
            return;
        }
        int action = st.actionType();
        // Action -100 or 0 means the structure offers nothing to do, so no order is made and
        // Game.targetX and Game.targetY are left unchanged.
        if (action == -100 || action == 0) {
            return;
        }
        Game.targetX = st.posX;
        Game.targetY = st.posY;
        // Without flag 2, action 7 becomes -6 when the structure already has an order, and actions
        // 60, 87, -10 and -9 all become -8.
        if ((flags & 2) == 0) {
            if (action == 7) {
                if (st.hasOrder()) {
                    action = -6;
                }
            } else if (action == 60 || action == 87 || action == -10 || action == -9) {
                action = -8;
            }
        }
        int[] order = Game.newOrder(this, action);
        order[2] = approach[0];
        order[3] = approach[1];
        order[4] = st.posX <= Game.centerX(approach[0], approach[1]) ? 128 : 0;
        order[5] = 0;
        order[6] = st.handle;
        order[7] = 0;
        // The duration is looked up for the rewritten action, not the structure's raw action type.
        order[8] = st.actionDuration(action);
        order[9] = flags;
        // For action type 28, the type group and code come from Game.buildSite instead of the
        // target structure.
        if (st.actionType() == 28) {
            order[10] = Game.buildSite.type.group;
            order[11] = Game.buildSite.type.typeCode;
        } else {
            order[10] = st.type.group;
            order[11] = st.type.typeCode;
        }
        st.pendingOrder = order;
        st.listIndex = Actor.listIndexOf(st.cellIndex());
        // The effect starts only if the approach search left entries in Game.pathQueue.
        if (Game.pathQueue.size() > 0) {
            Game.startEffect(25, false);
        }
    }

    /**
     * Builds an order against another unit: action 61 if it holds a destination, -4 if it holds an
     * item, and no order otherwise. The target's typeData must be non-null because its group and
     * code are read.
     */
    final void assignTargetOrder(Unit target, int flags) {
        int[] approach = findApproachTile(target);
        if (approach == null) {
            return;
        }
        int action = 0;
        if (target.destination != null) {
            action = 61;
        } else if (target.heldItem != null) {
            action = -4;
        }
        if (action == -100 || action == 0) {
            return;
        }
        int[] order = Game.newOrder(this, action);
        order[2] = approach[0];
        order[3] = approach[1];
        order[4] = target.posX <= Game.centerX(approach[0], approach[1]) ? 128 : 0;
        // Slot 5 holds the target's kind, so advanceOrder looks the handle up in Game.units for
        // kind 1.
        order[5] = target.kind;
        order[6] = target.handle;
        order[7] = 0;
        order[8] = Game.actionTime(action);
        order[9] = 0;
        order[10] = target.typeData.group;
        order[11] = target.typeData.typeCode;
        target.pendingOrder = order;
        target.listIndex = Actor.listIndexOf(target.cellIndex());
        if (Game.pathQueue.size() > 0) {
            Game.startEffect(25, false);
        }
    }

    /**
     * Queues the unit with priority 0 when Game says it is an idle candidate, it has no pending
     * order and it holds a destination or an item.
     */
    public final void checkIdleAction() {
        if (Game.isIdleCandidate(this)) {
            if (pendingOrder == null) {
                if (destination != null) {
                    Game.actionQueue.add(this, 0);
                } else if (heldItem != null) {
                    Game.actionQueue.add(this, 0);
                }
            }
        }
    }

    /**
     * Runs when another unit's order on this one completes. A held destination records this unit
     * as the last dropper and releases it; otherwise a held item is dropped. pendingOrder is
     * always cleared.
     */
    public final void dropOrder(int[] order) {
        Game.removeFromQueue(23, this);
        if (destination != null) {
            Game.lastDropper = this;
            Game.resetCounter(2);
            Game.setOverlay(6);
            Game.releaseUnit(this);
        } else if (heldItem != null) {
            Game.dropItem(heldItem);
            heldItem = null;
        }
        pendingOrder = null;
    }

    /**
     * null cancels a pending conversion: state 4, timers zeroed and the owning structure released.
     * Passing null with no destination does nothing. A non-null target starts or restarts the
     * timer in state 3.
     */
    public final void setDestination(UnitType target, Structure pending) {
        if (target == null) {
            if (destination != null) {
                state = 4;
                destination = null;
                nextActionTime = 0L;
                lastTime = 0L;
                if (pendingOwner != null) {
                    pendingOwner.release(1);
                    pendingOwner.assignHolder(null);
                    pendingOwner = null;
                }
                Game.releaseUnit(this);
            }
        } else {
            state = 3;
            destination = target;
            lastTime = Game.gameMillis();
            // The delay comes from stats[12] in minutes, times 60,000 milliseconds. For example, 3
            // becomes 180,000 ms, which timeAfter counts from now.
            nextActionTime = Game.timeAfter(destination.stats[12] * 60000);
            pendingOwner = pending;
            // Targets that carry the upgrade flag are not added to Game's pending list.
            if (!target.hasFlag(Game.upgradeFlag)) {
                Game.addPending(this);
            }
        }
    }

    /**
     * Sets or clears the unit's own bit on its 1 by 1 tile. Callers clear it before a route starts
     * and set it again when movement finishes.
     */
    public final void setTileFlag(boolean occupy) {
        int flags = mode == 0 ? 64 : 8;
        if (occupy) {
            Game.setTile(Game.gridX(posX, posY), Game.gridY(posX, posY), 1, 1, flags);
        } else {
            Game.clearTile(Game.gridX(posX, posY), Game.gridY(posX, posY), 1, 1, flags);
        }
    }

    public final int getTileIndex() {
        return Game.tileIndex(posX, posY);
    }

    /**
     * Chooses a base animation from routing and the current order's action, adds the direction
     * offset and ticks the animators. Mode 3 and the other modes use separate tables.
     */
    private void updateAnimation(int elapsed) {
        int animId = 0;
        // Routing always shows the walking id 4, whatever order is pending.
        if (routeId >= 0) {
            animId = 4;
        } else if (hasOrder()) {
            if (mode == 3) {
                switch (order[1]) {
                    case 1:
                        animId = 4;
                        break;
                    case 5:
                        animId = 20;
                        break;
                    case 6:
                        animId = 12;
                        break;
                    case 8:
                        animId = 28;
                        break;
                    case 9:
                        animId = 28;
                        break;
                    case 10:
                        animId = 16;
                        break;
                    case Structure.SEND_ACTION:
                        animId = 32;
                        break;
                    default:
                        animId = -1;
                        break;
                }
            } else {
                switch (order[1]) {
                    case -10: animId = 116; break;
                    // Progress-dependent: before the halfway point id 120, after it 124. With
                    // duration 1000 and elapsed 400, 800 < 1000 gives 120; at 600, 1200 gives 124.
                    case -9: animId = order[7] << 1 < order[8] ? 120 : 124; break;
                    case -4:
                    case 61:
                    case 62:
                    case 63: animId = 0; break;
                    case 1: animId = 4; break;
                    case 3: animId = 68; break;
                    case 5: animId = 44; break;
                    // 12 for a structure whose side is not 2, and 48 for side 2 or a missing
                    // structure.
                    case 6: {
                        Structure st = Game.structures[order[6]];
                        animId = st != null && st.side != 2 ? 12 : 48;
                        break;
                    }
                    case 7: animId = 8; break;
                    case 8: animId = 76; break;
                    // 72 when upgrades are on or it is night, 76 otherwise.
                    case 9: animId = (Game.upgradesOn || Game.isNight()) ? 72 : 76; break;
                    case 10: animId = 40; break;
                    case 11: {
                        Structure st = Game.structures[order[6]];
                        if (st.category == 3) {
                            animId = 8;
                        } else if (st.category == 0) {
                            animId = 48;
                        } else {
                            animId = -1;
                        }
                        break;
                    }
                    case 28: animId = 64; break;
                    case Structure.SEND_ACTION: animId = 80; break;
                    case 39: animId = 24; break;
                    case 46: animId = 16; break;
                    case 56: animId = 8; break;
                    case 59: animId = 88; break;
                    case 60: animId = 96; break;
                    case 87: animId = 112; break;
                    default: animId = -1;
                }
            }
        }
        // The direction offset is added to every id, including -1 for unmapped actions.
        animator.setAnim(animId + (facing << 2) / 256, -1);
        animator.update(elapsed);
        if (mode == 0) {
            sharedAnimator.update(elapsed);
        }
    }

    public final boolean isRouting() {
        return routeId >= 0;
    }

    /**
     * Asks Game whether a path can be placed from the unit's current tile to (tx, ty), with flags
     * naming the blocking tile bits.
     */
    private boolean canPlaceAt(int tx, int ty, int flags) {
        return Game.canPlace(Game.gridX(posX, posY), Game.gridY(posX, posY), tx, ty, -1, -1, 3, flags);
    }

    /**
     * Starts a route to tile (tx, ty) and returns true, or returns false. Asking for the current
     * tile cancels any route and also returns false.
     */
    public final boolean requestRoute(int tx, int ty) {
        boolean canPlace = false;
        if (tx == Game.gridX(posX, posY) && ty == Game.gridY(posX, posY)) {
            cancelRoute();
        } else {
            // Blocking bits 94 are tried first. If that fails, the fallback is switched on and
            // placement is retried with no blocking bits.
            if (useAltRoute) {
                altRouteTried = true;
                canPlace = canPlaceAt(tx, ty, 0);
            } else {
                canPlace = canPlaceAt(tx, ty, 94);
                if (!canPlace) {
                    useAltRoute = true;
                    canPlace = canPlaceAt(tx, ty, 0);
                }
            }
            if (canPlace) {
                // The unit's tile bit is cleared for the whole trip and set again in finishRoute.
                setTileFlag(false);
                Game.releaseRoute(routeId);
                // waypoint takes the current pixel position, so the first stepRoute call
                // measures its first leg from where the unit is now standing.
                waypoint[0] = Game.pixelX(posX, posY);
                waypoint[1] = Game.pixelY(posX, posY);
                // routeStep goes back to -1 so that stepRoute's pre-increment fetches step 0.
                routeId = Game.nextRouteId();
                routeStep = -1;
                stepRoute(false);
                // Needs sharedAnimator, which exists only after some mode 0 unit has been
                // constructed.
                sharedAnimator.setSprite(Game.sprites[94]);
                sharedAnimator.playAnim(88, -1, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the route but leaves waypoint alone, so moveBy still finishes the current leg and then
     * calls finishRoute.
     */
    public final void cancelRoute() {
        Game.releaseRoute(routeId);
        routeId = -1;
        routeStep = -1;
    }

    /**
     * Snaps to the last waypoint, stops the unit, clears the waypoint and re-occupies the tile,
     * then runs the end-of-move effects for each mode.
     */
    private void finishRoute() {
        setPosition(waypoint[0] << 8, waypoint[1] << 8);
        velY = 0;
        velX = 0;
        waypoint[0] = waypoint[1] = -1;
        setTileFlag(true);
        // The fallback is cleared only after a route that was requested while it was already on.
        if (altRouteTried) {
            useAltRoute = false;
            altRouteTried = false;
        }
        if (mode == 1) {
            state = 0;
        }
        if (mode == 0) {
            Game.stopMusic(0);
        } else if (Game.unlockStage == 1 && typeData != null) {
            switch (typeData.typeCode) {
                case 0x406:
                    Structure st = Structure.create(ownerId, posX, posY, 4, 0x77, 1, false);
                    st.setAction(1, -1);
                    Game.unregister(handle);
                    Game.playerSlots[2] = null;
                    break;
                case 0x407:
                    Structure.create(ownerId, posX, posY, 3, 0x6c, 0, false);
                    Game.unregister(handle);
                    Game.playerSlots[3] = null;
                    break;
            }
        }
    }

    /**
     * Fetches the next route tile and makes its centre the new waypoint, with a velocity of 6
     * times the unit vector from the previous waypoint. A missing step ends the route.
     */
    private void stepRoute(boolean retry) {
        short[] nextTile = Game.routeStep(routeId, ++routeStep);
        // In retry mode a next tile blocked by bits 94 is treated as the end of the route.
        if (nextTile != null && retry && Game.isBlockedArea(nextTile[0], nextTile[1], 1, 1, 94)) {
            nextTile = null;
        }
        // The route is cancelled first, so finishRoute snaps to the waypoint already reached.
        if (nextTile == null) {
            cancelRoute();
            finishRoute();
            return;
        }
        int oldX = waypoint[0];
        int oldY = waypoint[1];
        waypoint[0] = Game.centerX(nextTile[0], nextTile[1]);
        waypoint[1] = Game.centerY(nextTile[0], nextTile[1]);
        // Leg length from the squared pixel deltas. A zero length gives zero velocity, which
        // avoids dividing by zero.
        int dist = Game.sqrtFixed((waypoint[0] - oldX) * (waypoint[0] - oldX) + (waypoint[1] - oldY) * (waypoint[1] - oldY), 24);
        int nx = dist == 0 ? 0 : Game.divFixed(waypoint[0] - oldX << 8, dist);
        int ny = dist == 0 ? 0 : Game.divFixed(waypoint[1] - oldY << 8, dist);
        int vx = 6 * nx;
        int vy = 6 * ny;
        // From the second step on, a change of velocity snaps the unit back onto the previous
        // waypoint to drop any overshoot, and turns it toward the new tile when it is moving.
        if (routeStep > 0 && (velX != vx || velY != vy)) {
            setPosition(oldX << 8, oldY << 8);
            if (vx != 0 || vy != 0) {
                faceToward(nextTile[0], nextTile[1]);
            }
        }
        velX = vx;
        velY = vy;
    }

    /**
     * Advances the sub-pixel position by velocity scaled by elapsed. When both axes have reached
     * or passed the waypoint, it starts the next step or finishes the move.
     */
    private void moveBy(boolean retry, int elapsed) {
        setPosition(subX + Game.scale(velX, elapsed), subY + Game.scale(velY, elapsed));
        boolean[] dirsDone = {false, false};
        // An axis counts as done when the position equals the target or has passed it in the
        // direction of travel. For example, heading right to x 100, 98 is not done and 101 is.
        if (posX > waypoint[0] && velX > 0 || posX < waypoint[0] && velX < 0 || posX == waypoint[0]) {
            dirsDone[0] = true;
        }
        if (posY > waypoint[1] && velY > 0 || posY < waypoint[1] && velY < 0 || posY == waypoint[1]) {
            dirsDone[1] = true;
        }
        if (dirsDone[0] && dirsDone[1]) {
            if (isRouting()) {
                stepRoute(retry);
            } else {
                finishRoute();
            }
        }
    }

    public final boolean hasOrder() {
        return order != null;
    }

    /**
     * Advances the current order by elapsed. It starts effects on the first tick, and once the
     * elapsed time reaches the duration it applies the result to the target and clears the order.
     */
    private void advanceOrder(int elapsed) {
        Actor target = null;

        // The target is found from slot 5 (0 structures, 1 units, 7 vehicles) and slot 6. A
        // structure whose orderState is neither -1 nor -4 counts as missing.
        switch (order[5]) {
            case 0:
                target = Game.structures[order[6]];
                if (target == null || ((Structure) target).orderState() != -1
                        && ((Structure) target).orderState() != -4) {
                    target = null;
                    // A missing target fills the timer, so the order ends this tick without
                    // touching any target.
                    order[7] = order[8];
                }
                break;
            case 1:
                target = Game.units[order[6]];
                if (target == null) {
                    order[7] = order[8];
                }
                break;
            case 7:
                target = Game.vehicles[order[6]];
                if (target == null) {
                    order[7] = order[8];
                }
                break;
        }

        // Facing comes from slot 4, 128 or 0, so the unit faces the target while working.
        if (target != null) {
            setFacing(order[4]);
        }

        // The first-tick setup runs only while slot 7 is still 0. It runs before elapsed is added,
        // so with positive elapsed it happens exactly once.
        if (order[7] == 0) {
            int spriteAnim = -1;
            boolean reverse = true;

            switch (order[1]) {
                case 5:
                    spriteAnim = 6;
                    reverse = false;
                    break;
                case 6:
                    spriteAnim = 18;
                    reverse = false;
                    break;
                case 7: {
                    Structure st = Game.structures[order[6]];
                    if (st != null && st.category == 3) {
                        spriteAnim = 4;
                        reverse = false;
                    }
                    break;
                }
                case 8:
                    spriteAnim = 21;
                    reverse = false;
                    break;
                case 9:
                    spriteAnim = 20;
                    reverse = false;
                    break;
                case 10:
                    spriteAnim = 5;
                    reverse = false;
                    break;
                case 11: {
                    Structure st = Game.structures[order[6]];
                    if (st != null && st.category == 3) {
                        spriteAnim = 4;
                        reverse = false;
                    } else if (st != null && st.category == 0) {
                        spriteAnim = 6;
                        reverse = false;
                    }
                    break;
                }
                case 28:
                    spriteAnim = 49;
                    reverse = false;
                    break;
                case Structure.SEND_ACTION:
                    spriteAnim = 24;
                    reverse = false;
                    break;
                case 56: {
                    Structure st = Game.structures[order[6]];
                    if (st != null && st.category == 3) {
                        spriteAnim = 4;
                        reverse = false;
                    }
                    break;
                }
                case 59:
                    spriteAnim = 13;
                    reverse = false;
                    break;
            }

            // The effect's offset and animation are stored in slots 12 and 13 only when
            // startEffect returns a valid offset.
            if (spriteAnim > -1) {
                int offset = Game.startEffect(spriteAnim, reverse);
                if (offset > -1) {
                    order[12] = offset;
                    order[13] = spriteAnim;
                }
            }

            // Frees the display list of the actor that Game.actorFor returns for this order, if it
            // has one.
            Actor list = Game.actorFor(order);
            if (list != null && list.listIndex > -1) {
                Actor.releaseList(list.listIndex);
            }

            // For actions 5, 10 and 59, a structure with status 4 is rebuilt when work starts.
            switch (order[1]) {
                case 5:
                case 10:
                case 59:
                    Structure st = Game.structures[order[6]];
                    if (st != null && st.status == 4) {
                        st.rebuild();
                    }
                    break;
            }
        }

        // The timer accumulates elapsed time; for example, a duration of 3000 at 50 per tick
        // completes on the 60th tick.
        order[7] += elapsed;

        if (order[7] >= order[8]) {
            if (target != null) {
                UnitType heldType = Game.findType(order[10], order[11]);
                boolean doEffect = true;
                int merge = 0;
                // actions 11 and 28 complete here and skip the common completion steps
                boolean handled = false;

                switch (order[1]) {
                    // Action 7 with flag bit 1 releases the structure's type; otherwise any
                    // existing order on the structure is cleared. It then continues into the
                    // common completion steps.
                    case 7: {
                        Structure st = (Structure) target;
                        if ((order[9] & 1) != 0) {
                            Game.releaseType(st.type);
                        } else if (st.hasOrder()) {
                            st.clearOrder();
                        }
                        break;
                    }
                    // Action 11 consumes or releases flags 1024 and 2048 like assignMoveOrder
                    // does, removes the target from queue 10 and toggles its flag 16.
                    case 11: {
                        Structure st = (Structure) target;
                        if (st.hasFlag(1024)) {
                            st.toggleFlag(1024);
                        } else {
                            Game.releaseStructure(heldType);
                        }
                        if (st.hasFlag(2048)) {
                            st.toggleFlag(2048);
                            Game.releaseOnce(heldType, 1);
                        }
                        Game.removeFromQueue(10, target);
                        target.pendingOrder = null;
                        target.setAnimation(order[1]);
                        st.toggleFlag(16);
                        handled = true;
                        break;
                    }
                    // Action 28 drops the target's order, then consumes flag 1024 or releases the
                    // held type, and animates the structure's indicator if it has one.
                    case 28:
                        target.dropOrder(order);
                        if (!((Structure) target).hasFlag(1024)) {
                            Game.releaseStructure(heldType);
                        } else {
                            ((Structure) target).toggleFlag(1024);
                        }
                        if (target.kind == 0 && ((Structure) target).indicator != null) {
                            ((Structure) target).indicator.setAnimation(order[1]);
                        }
                        handled = true;
                        break;
                }

                // Common completion: count the structure's units, drop its order, animate it only
                // for mode 0, and play its sound unless this is mode 0 at night.
                if (!handled) {
                    if (order[1] == 5 || order[1] == 7) {
                        Structure st = (Structure) target;
                        // For action 5 or 7 on a group 4 structure, doEffect depends on the
                        // target's remaining steps (see below).
                        if (st.type.group == 4) {
                            // For structures of group 4, the completion animation runs only
                            // if the target has at most 1 step left.
                            doEffect = target.actorSteps[0] <= 1;
                        }
                    }
                    if (target.kind == 0) {
                        merge = ((Structure) target).countUnits();
                    }
                    target.dropOrder(order);
                    if (mode == 0 && doEffect) {
                        target.setAnimation(order[1]);
                    }
                    if (target.kind == 0 && (mode != 0 || !Game.isNight())) {
                        ((Structure) target).playSound(order[1]);
                    }
                }
                Game.notifyAction(order[1]);

                // The hint spawns only with hints on, for a structure target in daytime that had
                // units counted, and only while action 7's count is zero or less.
                if (Game.hintsEnabled() && target.kind == 0 && !Game.isNight() && merge > 0
                        && Game.actionCount(7) <= 0) {
                    Structure.spawnSignal(7);
                }
            }

            // The order is cleared once its time is up, whether or not a target was found.
            clearCurrentOrder();
        }
    }

    /**
     * Removes the current order from Game's queue and clears it.
     */
    public final void cancelCurrentOrder() {
        removeOrder(order);
    }

    /**
     * Removes an order from Game's queue; the current order is cleared only when it is the same
     * array instance, not merely equal content.
     */
    public final void removeOrder(int[] target) {
        Game.removeOrderFromQueue(target);
        if (target == order) {
            clearCurrentOrder();
        }
    }

    /**
     * Drops the current order, clears action 10, and outside view mode 9 cancels order 8, plus
     * order 9 unless Game is silent.
     */
    private void clearCurrentOrder() {
        order = null;
        Game.clearAction(10);
        if (Game.viewMode != 9) {
            Game.cancelOrder(8, false);
            if (!Game.silent) {
                Game.cancelOrder(9, false);
            }
        }
    }
}
