/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; the game only uses it as a type.
 */
package javax.microedition.m3g;

/** A texture (type only in this stand-in). */
public class Texture2D extends Transformable {

    protected Texture2D() {
    }
}
