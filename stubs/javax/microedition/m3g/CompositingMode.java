/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; the game only passes it around as a type.
 */
package javax.microedition.m3g;

/** Blending settings (type only in this stand-in). */
public class CompositingMode extends Object3D {

    public CompositingMode() {
    }
}
