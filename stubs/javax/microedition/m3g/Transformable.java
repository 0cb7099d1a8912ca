/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the transform components it is given.
 */
package javax.microedition.m3g;

/**
 * An object placed by a translation, a scale and a general 4x4 matrix
 * component. (The orientation component is not modelled: the game never
 * sets it.)
 */
public abstract class Transformable extends Object3D {

    private float tx;
    private float ty;
    private float tz;

    private float sx = 1.0f;
    private float sy = 1.0f;
    private float sz = 1.0f;

    private final Transform matrix = new Transform();

    protected Transformable() {
    }

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    /** Adds to the current translation. */
    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    /** Writes x, y, z of the translation into the first three elements. */
    public void getTranslation(float[] xyz) {
        checkVector(xyz);
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    /** Multiplies the current scale factors. */
    public void scale(float x, float y, float z) {
        sx *= x;
        sy *= y;
        sz *= z;
    }

    /** Writes x, y, z of the scale into the first three elements. */
    public void getScale(float[] xyz) {
        checkVector(xyz);
        xyz[0] = sx;
        xyz[1] = sy;
        xyz[2] = sz;
    }

    /** Copies the given matrix into the general component; null means identity. */
    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    /** Copies the general matrix component into the given transform. */
    public void getTransform(Transform transform) {
        if (transform == null) {
            throw new NullPointerException("transform is null");
        }
        transform.set(matrix);
    }

    private static void checkVector(float[] xyz) {
        if (xyz == null) {
            throw new NullPointerException("array is null");
        }
        if (xyz.length < 3) {
            throw new IllegalArgumentException("array needs 3 elements");
        }
    }
}
