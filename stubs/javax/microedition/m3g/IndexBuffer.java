/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing.
 */
package javax.microedition.m3g;

/** Base of the primitive index lists of a submesh. */
public abstract class IndexBuffer extends Object3D {

    protected IndexBuffer() {
    }
}
