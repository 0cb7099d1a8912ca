/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the projection it is given.
 */
package javax.microedition.m3g;

/** A viewpoint; only the perspective parameters are kept. */
public class Camera extends Node {

    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public Camera() {
    }

    /**
     * No range checks here, unlike M3G.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
