/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; the matrix math here is real because the game reads it back.
 */
package javax.microedition.m3g;

/**
 * A 4x4 float matrix stored row by row (element [row * 4 + col]).
 * Points are column vectors, so the translation sits at [3], [7] and [11].
 */
public class Transform {

    private final float[] m = new float[16];

    /** Creates an identity matrix. */
    public Transform() {
        setIdentity();
    }

    /** Creates a copy of another transform. */
    public Transform(Transform other) {
        set(other);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = 0.0f;
        }
        m[0] = 1.0f;
        m[5] = 1.0f;
        m[10] = 1.0f;
        m[15] = 1.0f;
    }

    /** Copies the other transform into this one. */
    public void set(Transform other) {
        if (other == null) {
            throw new NullPointerException("transform is null");
        }
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    /** Loads 16 row-major values. */
    public void set(float[] matrix) {
        checkMatrixArray(matrix);
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** Writes the 16 row-major values into the given array. */
    public void get(float[] matrix) {
        checkMatrixArray(matrix);
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * other */
    public void postMultiply(Transform other) {
        if (other == null) {
            throw new NullPointerException("transform is null");
        }
        multiplyRight(other.m);
    }

    /**
     * this = this * R, where R turns by angleDegrees (counter-clockwise when
     * looking down the axis towards the origin) around the axis (ax, ay, az).
     * The axis does not have to be unit length. A zero angle, or a zero axis,
     * leaves the matrix unchanged.
     */
    public void postRotate(float angleDegrees, float ax, float ay, float az) {
        // A zero axis with a non-zero angle returns here silently; M3G throws
        // IllegalArgumentException instead.
        if (angleDegrees == 0.0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0f) {
            return;
        }
        float x = ax / len;
        float y = ay / len;
        float z = az / len;

        double radians = angleDegrees * (Math.PI / 180.0);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1.0f - c;

        float[] r = new float[16];
        r[0] = t * x * x + c;
        r[1] = t * x * y - s * z;
        r[2] = t * x * z + s * y;
        r[4] = t * x * y + s * z;
        r[5] = t * y * y + c;
        r[6] = t * y * z - s * x;
        r[8] = t * x * z - s * y;
        r[9] = t * y * z + s * x;
        r[10] = t * z * z + c;
        r[15] = 1.0f;

        multiplyRight(r);
    }

    /** this = this * b, with b given as 16 row-major values. */
    private void multiplyRight(float[] b) {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                result[row * 4 + col] = sum;
            }
        }
        System.arraycopy(result, 0, m, 0, 16);
    }

    private static void checkMatrixArray(float[] matrix) {
        if (matrix == null) {
            throw new NullPointerException("matrix is null");
        }
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix needs 16 elements");
        }
    }
}
