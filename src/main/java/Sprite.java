import java.util.Vector;

public final class Sprite {

    public int x;
    public int y;
    public int speedX;
    public int speedY;
    public boolean visible;
    public boolean active;
    public boolean flipped;
    public int frame;
    public int frameCount;
    public int animTime;
    public int animSpeed;
    public boolean dead;
    public boolean collided = false;
    public Vector events = new Vector();
    public int x1;
    public int y1;
    public int dx;
    public int dy;
    public int[] values;
    public int[] params = new int[4];
    public int layer;
    /**
     * Copies params[0] once at construction, so state starts at 0 and does not follow later writes
     * to params.
     */
    public int state = params[0];
    public boolean paused;
    public boolean locked;
    public int priority;
    public int type = 2;

    public Sprite() {
    }

    /**
     * Keeps the caller's array itself, so changes through either reference are shared.
     */
    public Sprite(int[] items) {
        values = items;
    }
}
