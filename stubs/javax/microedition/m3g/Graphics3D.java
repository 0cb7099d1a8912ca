/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing: every call returns without drawing.
 */
package javax.microedition.m3g;

/** The 3D rendering context; a single shared instance that draws nothing. */
public class Graphics3D {

    public static final int TRUE_COLOR = 8;

    private static Graphics3D instance;

    private int lightCount;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
    }

    public void releaseTarget() {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void resetLights() {
        lightCount = 0;
    }

    /** Registers the light and returns the index it was given; a null light is refused, as the API does. */
    public int addLight(Light light, Transform transform) {
        // Unlike M3G, render here draws nothing and needs no bound target.
        if (light == null) {
            throw new NullPointerException("light");
        }
        int index = lightCount;
        lightCount++;
        return index;
    }

    public void render(Node node, Transform transform) {
    }
}
