/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the values it is given.
 */
package javax.microedition.m3g;

/** Culling, shading and perspective-correction settings. */
public class PolygonMode extends Object3D {

    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;

    private int culling = CULL_BACK;
    private int shading = SHADE_SMOOTH;
    private boolean perspectiveCorrection;

    public PolygonMode() {
    }

    /**
     * Any value is kept; M3G rejects unknown culling modes.
     */
    public void setCulling(int mode) {
        culling = mode;
    }

    public int getCulling() {
        return culling;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public int getShading() {
        return shading;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    public boolean isPerspectiveCorrectionEnabled() {
        return perspectiveCorrection;
    }
}
