final class Structure extends Actor {
    static final int SEND_ACTION = 31;

    UnitType type;
    // Categories, from type stats[1]: 0 building, 2 deposit, 3 field.
    int category;
    int side;
    // 0 asks for its work action, 1 its product is ready, 2 producing, 4 eaten by an animal.
    int status;
    Actor indicator;
    private int flags;
    private int units;
    private long readyAt;
    int[] values;

    static Structure create(int owner, int x, int y, int group, int code, int side, boolean built) {
        Structure st = new Structure();
        st.resetActor();
        st.kind = 0;
        st.ownerId = owner;
        st.type = Game.findType(group, code);
        st.category = st.type.stats[1];
        st.side = side;
        // Positions keep tile coordinates shifted left 8 bits: tile 3 is 768.
        st.setPosition(x << 8, y << 8);
        st.setSprite(st.type.stats[2], -1, -1, false);
        st.setActive(true);
        // Build steps left: zero when built or when the type has none (stats[8] below zero). While
        // any remain the structure asks for action 7 and is outlined in white.
        st.actorSteps[0] = built || st.type.stats[8] < 0 ? 0 : st.type.stats[8];
        st.handle = Game.register(st);
        // Buildings block the way; fields and deposits can be walked on, so animals reach fields.
        Game.setTile(Game.gridX(x, y), Game.gridY(x, y), st.type.stats[13], st.type.stats[12], group == 4 ? 2 : 1);
        st.indicator = Actor.create(72, 0, 0, st);
        st.indicator.setAction(72, -1);
        return st;
    }

    // Marks every structure that asks for the action, as a hint to the player.
    static void spawnSignal(int action) {
        for (int h = 0; h < Game.structures.length; h++) {
            Structure st = Game.structures[h];
            // Selected structures are skipped, as update reads their selection list through
            // listIndex.
            if (st != null && st.actionType() == action && !st.isSelected()) {
                st.listIndex = Actor.listIndexOf(st.cellIndex());
            }
        }
    }

    /**
     * A deposit answers -100, one being built 7, and otherwise the type's work action while it
     * asks or has been eaten, else 0.
     */
    final int actionType() {
        if (category == 2) {
            return -100;
        }
        if (actorSteps[0] > 0) {
            return 7;
        }
        return status == 0 || status == 4 ? type.stats[6] : 0;
    }

    // The collect action for a ready product: a deposit is collected at once, -100.
    final int collectAction() {
        if (status != 1) {
            return 0;
        }
        return category == 2 ? -100 : 11;
    }

    final int actionDuration(int action) {
        return action == 11 ? 800 : type.stats[14];
    }

    final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    final void toggleFlag(int flag) {
        flags ^= flag;
    }

    final boolean hasOrder() {
        return pendingOrder != null;
    }

    final void clearOrder() {
        detach();
    }

    final int orderState() {
        return handle >= 0 ? -1 : 0;
    }

    final void rebuild() {
        if (status == 4) {
            status = 0;
        }
    }

    // A deposit's value: the gold or silver it holds, the day it was made, the seconds it takes to
    // yield (the rate) and its quantity. Its value pays out once, as an item (flag 2048).
    final void setValues(int value, int day, int rate, int quantity) {
        values = new int[]{value, day, rate, quantity};
        // Set with an OR, so a later toggleFlag(2048) clears it.
        flags |= 2048;
        start();
    }

    final int countUnits() {
        return units;
    }

    final void playSound(int action) {
        Game.playSound(action, false);
    }

    // The settler it sent out has turned into a deposit: it may send another.
    final void cancel() {
        units--;
        status = 0;
    }

    final void release(int n) {
        units -= n;
        status = 0;
    }

    final void assignHolder(Unit unit) {
        if (unit != null) {
            units++;
        }
    }

    public final void dropOrder(int[] order) {
        pendingOrder = null;
        // The order is cleared first. A work action counts only while the structure asks for it,
        // so a repeat during a yield does nothing.
        if (order[1] == 7 && actorSteps[0] > 0) {
            actorSteps[0]--;
        } else if (order[1] == type.stats[6] && status == 0) {
            if (order[1] == SEND_ACTION) {
                sendSettler();
            } else {
                start();
            }
        }
    }

    private void sendSettler() {
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int h = 0; h < Game.units.length; h++) {
            Unit u = Game.units[h];
            // Picks the nearest free unit by distance along the axes; on a tie the first one found
            // stays. With none, status stays 0 and the action is asked for again.
            if (u != null && u.canMove() && u.destination == null && !u.isRouting() && u.typeData != null) {
                int dist = Math.abs(u.posX - posX) + Math.abs(u.posY - posY);
                if (dist < bestDist) {
                    best = u;
                    bestDist = dist;
                }
            }
        }
        if (best != null) {
            assignHolder(best);
            best.setDestination(Game.findType(14, type.stats[15]), this);
            status = 2;
        }
    }

    // Starts a yield: ready after the deposit's rate or the type's seconds; none asks nothing more.
    private void start() {
        status = 2;
        int seconds = values != null ? values[2] : type.stats[7];
        // A negative time sets readyAt to -1, which update never treats as ready. 30 seconds gives
        // now plus 30000 ms; the long multiply keeps large values from overflowing int.
        readyAt = seconds < 0 ? -1 : Game.now() + seconds * 1000L;
    }

    final void setAnimation(int action) {
        // Collecting takes the product, so the yield starts again.
        if (action == 11) {
            start();
        }
        if (animator != null) {
            animator.playAnim(action, 1, true);
        }
    }

    public final void update(int ms) {
        // Only a pending yield with a real time turns ready.
        if (status == 2 && readyAt > 0 && Game.now() >= readyAt) {
            status = 1;
        }
        if (status == 1) {
            indicator.show();
        } else if (indicator.handle >= 0) {
            indicator.hide();
        }
        if (animator != null) {
            animator.update(ms);
        }
        if (isSelected()) {
            actorLists[listIndex][0].update(ms);
        }
    }

    public final void render() {
        int w = type.stats[13];
        int h = type.stats[12];
        int col = category == 0 ? 0xa0522d : category == 2 ? 0xc0c0c0 : status == 1 ? 0xe0d040 : 0x70b040;
        Game.drawRectFilled(posX, posY, w, h, 0, 0, 1, status == 4 ? 0x604020 : col);
        Game.gfx.setColor(actorSteps[0] > 0 ? 0xffffff : 0);
        Game.drawRect(posX, posY, w, h, 0, 0);
        if (animator != null) {
            // The animator stands at the middle of the footprint's bottom edge.
            animator.x = Actor.screenXOf(Game.gridX(posX, posY) * Game.TILE + w * Game.TILE / 2);
            animator.y = Actor.screenYOf(Game.gridY(posX, posY) * Game.TILE + h * Game.TILE);
            animator.render();
        }
        if (isSelected()) {
            drawSelection(w, h);
        }
    }
}
