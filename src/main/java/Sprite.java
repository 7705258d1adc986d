/**
 *  A moving game object. Positions are fixed point with 9 fractional bits and give the centre,
 *  with y growing upwards. Velocities are position units per second, accelerations velocity units
 *  per millisecond.
 */
public class Sprite {

    public int type;
    public int state;
    public int layer;

    // milliseconds this sprite has been updated
    public int time;

    public int width;
    public int height;

    public int posX;
    public int posY;
    public int vx;
    public int vy;
    public int ax;
    public int ay;

    public boolean active = true;

    /**
     *  Constructor.
     */
    public Sprite(int type) {
        this.type = type;
    }

    public int getX() {
        return posX >> 9;
    }

    public int getY() {
        return posY >> 9;
    }

    public int getCenterX() {
        return posX >> 9;
    }

    public int getCenterY() {
        return posY >> 9;
    }

    /**
     *  Places the sprite at a pixel position.
     */
    public void setPosition(int x, int y) {
        posX = x << 9;
        posY = y << 9;
    }

    /**
     *  Places the centre of the sprite at a pixel position.
     */
    public void setCenter(int x, int y) {
        setPosition(x, y);
    }

    /**
     *  Moves the sprite on by the given milliseconds. The camera scroll is not applied, since no
     *  sprite follows the camera.
     */
    public void update(int time, int scroll) {
        this.time += time;
        vx += ax * time;
        vy += ay * time;
        posX += (int) ((long) vx * time / 1000L);
        posY += (int) ((long) vy * time / 1000L);
    }
}
