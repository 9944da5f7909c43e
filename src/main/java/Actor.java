import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class Actor {
    // kind: 0 structure, 1 unit, 7 vehicle; markers keep their marker kind (29, 72) and bars 2.
    int kind;
    int ownerId;
    int id;
    int solid;
    int moveSpeed;
    int state;
    int handle;
    int listIndex;
    int posX;
    int posY;
    // The position in 1/256 pixel, as setPosition takes it.
    int subX;
    int subY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    int spriteIndex;
    int animId;
    int animSub;
    int spriteFrame;
    int[] pendingOrder;
    int[] actorSteps;
    Animator animator;

    // Lists of the markers that stand on a cell the player picked; a list lives until released.
    static Actor[][] actorLists = new Actor[16][];

    boolean active;
    private Actor owner;
    private int offsetX;
    private int offsetY;
    private int barMax;
    private int barValue;

    /**
     * A handle and list index of -1 mean the actor is not registered and holds no selection list.
     */
    final void resetActor() {
        handle = -1;
        listIndex = -1;
        state = 0;
        velX = velY = 0;
        spriteIndex = animId = animSub = -1;
        pendingOrder = null;
        actorSteps = new int[1];
        animator = null;
    }

    /**
     * x and y are in 1/256 pixel, so 0x1000 puts the actor on pixel 16. The screen position
     * follows at once.
     */
    final void setPosition(int x, int y) {
        subX = x;
        subY = y;
        posX = x >> 8;
        posY = y >> 8;
        refresh();
    }

    final void setSprite(int sprite, int anim, int mode, boolean loop) {
        animator = new Animator();
        if (sprite >= 0) {
            animator.setSprite(Game.sprites[sprite]);
        }
        // Only a looping start plays the anim now; the others wait for their first update.
        if (loop) {
            animator.setAnim(anim, mode);
        }
    }

    final void setSpriteFrame(int frame) {
        spriteFrame = frame;
    }

    final void setActive(boolean on) {
        active = on;
    }

    final void refresh() {
        screenX = screenXOf(posX);
        screenY = screenYOf(posY);
    }

    /**
     * Each part is reset after it is freed, so a second call does nothing more.
     */
    final void detach() {
        if (listIndex > -1) {
            releaseList(listIndex);
            listIndex = -1;
        }
        if (pendingOrder != null) {
            Game.removeOrderFromQueue(pendingOrder);
            pendingOrder = null;
        }
    }

    // Markers and bars: a marker follows its owner and goes when its owner has gone.
    void update(int ms) {
        // A handle below 0 means the owner was unregistered. hide then unregisters the marker as
        // well.
        if (owner != null && owner.handle < 0) {
            hide();
            return;
        }
        // The marker moves onto its owner before the anim advances, so it is drawn where the owner
        // now is.
        open();
        if (animator != null) {
            animator.update(ms);
        }
    }

    void render() {
        if (barMax > 0) {
            Graphics g = Game.gfx;
            g.setColor(0);
            g.fillRect(screenX - 9, screenY - 1, 18, 4);
            g.setColor(0xff3030);
            // The frame is 18 by 4 and the fill at most 16 by 2 inside it. A value of 3 with a max
            // of 4 fills 12 pixels, and updateBar keeps the width within 0..16.
            g.fillRect(screenX - 8, screenY, 16 * barValue / barMax, 2);
        } else if (animator != null) {
            animator.x = screenX;
            // Placeholder sprites are 16 pixels tall, so a marker stands over its owner's head.
            animator.y = owner != null ? screenY - 16 : screenY;
            animator.render();
        }
    }

    // A released slot may be taken by another cell's list, which is not this actor's.
    final boolean isSelected() {
        return listIndex > -1 && actorLists[listIndex] != null && actorLists[listIndex][0].cellIndex() == cellIndex();
    }

    /**
     * Only for an actor whose listIndex is set; with -1 the list read throws.
     */
    final void drawSelection(int w, int h) {
        Game.gfx.setColor(0xffff00);
        Game.drawRect(posX, posY, w, h, 0, 0);
        Actor[] list = actorLists[listIndex];
        for (int i = 0; i < list.length; i++) {
            list[i].render();
        }
    }

    final int cellIndex() {
        return Game.tileIndex(posX, posY);
    }

    // Only a structure shows the result of an action done on it.
    void setAnimation(int action) {
    }

    void dropOrder(int[] order) {
        pendingOrder = null;
    }

    /**
     * Registers once. With every slot taken the handle stays -1, and the actor is neither ticked
     * nor drawn.
     */
    final void show() {
        if (handle < 0) {
            handle = Game.register(this);
        }
    }

    final void hide() {
        Game.unregister(handle);
    }

    // Puts a marker back over its owner.
    final void open() {
        if (owner != null) {
            // + binds before <<, so the offset is added in pixels and the sum is then moved to
            // 1/256 pixel.
            setPosition(owner.posX + offsetX << 8, owner.posY + offsetY << 8);
        }
    }

    final void dispose() {
        hide();
        owner = null;
    }

    final void setAction(int anim, int mode) {
        if (animator != null) {
            animator.setAnim(anim, mode);
        }
    }

    // The offset is how high over its owner a marker floats.
    final void setLayer(int offset) {
        // Screen y grows downward, so a positive offset lifts the marker.
        offsetY = -offset;
    }

    final void updateBar(int value) {
        barValue = value < 0 ? 0 : value > barMax ? barMax : value;
    }

    static Actor create(int kind, int dx, int dy, Actor owner) {
        // Actor is abstract, so a marker is an empty subclass with the base update and render.
        Actor marker = new Actor() {
        };
        marker.resetActor();
        marker.kind = kind;
        marker.owner = owner;
        marker.offsetX = dx;
        marker.offsetY = dy;
        // The sprite index is the kind, so a kind must be below 128, the size of Game.sprites. No
        // anim plays until setAction.
        marker.setSprite(kind, -1, -1, false);
        marker.setActive(true);
        marker.open();
        return marker;
    }

    static Actor createBar(int x, int y, int max, int kind) {
        // A bar has no owner, so open leaves it alone and its place is set here. A barMax above 0
        // makes render draw the bar in place of the sprite.
        Actor bar = create(kind, 0, 0, null);
        bar.barMax = max;
        bar.barValue = max;
        bar.setPosition(x << 8, y << 8);
        bar.show();
        return bar;
    }

    // One placeholder image stands for every frame, so frame picks nothing.
    static void drawSprite(Image sprite, int frame, int x, int y, int anchor) {
        Game.gfx.drawImage(sprite, x, y, anchor == 0 ? Graphics.BOTTOM | Graphics.HCENTER : anchor);
    }

    static int screenXOf(int x) {
        return x;
    }

    // The map is drawn under the counters line at the top of the screen.
    static int screenYOf(int y) {
        return y + Game.TOP;
    }

    static int listIndexOf(int cell) {
        int free = -1;
        // The whole array is scanned before a free slot is used, as the cell's list may sit after
        // a free one.
        for (int i = 0; i < actorLists.length; i++) {
            if (actorLists[i] == null) {
                if (free < 0) {
                    free = i;
                }
            } else if (actorLists[i][0].cellIndex() == cell) {
                return i;
            }
        }
        // The new list starts with a cell marker that is not registered, and drawSelection draws
        // it. With all 16 slots taken, -1 comes back.
        if (free >= 0) {
            Actor marker = create(29, 0, 0, null);
            // With a mapWidth of 11, cell 25 is col 3, row 2.
            int col = cell % Game.mapWidth;
            int row = cell / Game.mapWidth;
            marker.setPosition(Game.centerX(col, row) << 8, Game.centerY(col, row) << 8);
            marker.setAction(29, -1);
            actorLists[free] = new Actor[]{marker};
        }
        return free;
    }

    static void releaseList(int index) {
        if (index > -1) {
            actorLists[index] = null;
        }
    }

    // rewards[i] is {what, amount}: 3 coins, 2 experience. They are paid to the player and, with
    // show, written over the actor for a moment; sound plays the reward tone.
    static void giveRewards(Actor actor, int[][] rewards, boolean show, boolean sound) {
        // Only coins and experience are paid; other kinds are skipped and add no text. {{3, 10},
        // {2, 1}} gives "+$10 +xp1 ".
        String text = "";
        for (int i = 0; i < rewards.length; i++) {
            int what = rewards[i][0];
            if (what == 3 || what == 2) {
                Game.counters[what == 3 ? Game.COINS : Game.XP] += rewards[i][1];
                text += (what == 3 ? "+$" : "+xp") + rewards[i][1] + " ";
            }
        }
        if (show) {
            // If nothing was paid, the popup shows an empty line.
            Game.popup(text, actor.screenX, actor.screenY - 20);
        }
        if (sound) {
            Game.playSound(3, false);
        }
    }
}
