/*
 * Plain data record for one game object: public fields for position, velocity, animation, turn
 * flags and money amounts, read and written directly by other classes, with no logic beyond its
 * two constructors.
 */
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
    /**
     * Each instance gets its own empty Vector, so card lists are never shared between sprites.
     */
    public Vector cards = new Vector();
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int[] values;
    public int[] buffer = new int[4];
    public int layer;
    /**
     * Copies buffer[0] once at construction, so state starts at 0 and does not follow later writes
     * to buffer.
     */
    public int state = buffer[0];
    public boolean paused;
    public boolean locked;
    public int priority;
    public int type = 2;
    public int cash;
    public int bank;
    public int direction;
    public int action;
    public int lastX;
    public int lastY;
    public int stepsLeft;
    public int speed;
    public int slowTurns;
    public int actionOffset;
    public int current = -1;
    public boolean moving;
    public boolean reversed;
    public boolean turnDone;
    public boolean cardUsed;
    public boolean bankrupt;
    public boolean animationEnded;

    public Sprite() {
    }

    /**
     * Stores the caller's array reference, so later writes through either reference are seen by
     * both.
     */
    public Sprite(int[] items) {
        values = items;
    }
}
