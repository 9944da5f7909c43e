import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animator {
    // The art is missing, so every anim is four frames of the same placeholder image, standing on
    // the anchor; the anim id is written over it and a bar shows the frame, so a change of anim or
    // facing can be seen.
    static final int FRAMES = 4;
    static final int FRAME_MS = 200;

    int anim = -1;
    int x;
    int y;
    int speed;
    private int mode;
    private int time;
    private Image sprite;

    public final void setSprite(Image sprite) {
        this.sprite = sprite;
    }

    public final void setAnim(int id, int mode) {
        playAnim(id, mode, false);
    }

    /**
     * restart starts the anim over even when it already runs; the mode is taken either way.
     */
    public final void playAnim(int id, int mode, boolean restart) {
        // Asking again for the anim that runs carries it on, so callers may ask every tick.
        if (restart || id != anim) {
            anim = id;
            time = 0;
        }
        this.mode = mode;
    }

    public final void update(int ms) {
        time += ms;
    }

    /**
     * With the default 200 ms per frame, a once anim ends 800 ms after it started.
     */
    public final boolean canMove() {
        // Mode -1 loops and never ends; modes 1 (once) and 2 (hold the last frame) end after one
        // play.
        return mode != -1 && time >= FRAMES * frameMs();
    }

    private int frameMs() {
        // speed is the ms per frame that the owner asks for; 0 or less keeps the default.
        return speed > 0 ? speed : FRAME_MS;
    }

    public final void render() {
        Graphics g = Game.gfx;
        if (sprite != null) {
            g.drawImage(sprite, x, y + 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (anim > -1) {
            // A looping anim wraps: 900 ms at 200 ms per frame is step 4 % 4 = 0. Past its end, a
            // once anim holds step 3.
            int step = mode == -1 || time < FRAMES * frameMs() ? time / frameMs() % FRAMES : FRAMES - 1;
            g.setColor(0);
            // The bar is 4 to 16 pixels wide, growing by 4 for each frame.
            g.fillRect(x - 8, y + 2, 4 * (step + 1), 2);
            g.drawString(String.valueOf(anim), x, y - 11, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
