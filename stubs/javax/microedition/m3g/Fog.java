/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the values it is given.
 */
package javax.microedition.m3g;

/** Distance fog settings. */
public class Fog extends Object3D {

    public static final int EXPONENTIAL = 80;
    public static final int LINEAR = 81;

    private int color;
    private int mode = EXPONENTIAL;
    private float nearDistance = 0.0f;
    private float farDistance = 1.0f;

    public Fog() {
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public int getColor() {
        return color;
    }

    /**
     * Any mode is kept here; M3G rejects modes other than LINEAR and EXPONENTIAL.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setLinear(float near, float far) {
        nearDistance = near;
        farDistance = far;
    }

    public float getNearDistance() {
        return nearDistance;
    }

    public float getFarDistance() {
        return farDistance;
    }
}
