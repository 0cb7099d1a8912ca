/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing.
 */
package javax.microedition.m3g;

/** Something that can be rendered or placed in the scene. */
public abstract class Node extends Transformable {

    protected Node() {
    }
}
