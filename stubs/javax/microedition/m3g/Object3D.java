/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only lets the game compile and keeps state.
 */
package javax.microedition.m3g;

/** Common base of every scene object in this stand-in. */
public abstract class Object3D {

    protected Object3D() {
    }
}
