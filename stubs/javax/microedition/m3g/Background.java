/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the flags it is given.
 */
package javax.microedition.m3g;

/** What to clear before rendering. */
public class Background extends Object3D {

    private boolean colorClear = true;
    private boolean depthClear = true;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public boolean isColorClearEnabled() {
        return colorClear;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    public boolean isDepthClearEnabled() {
        return depthClear;
    }
}
