/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the arrays, scales and biases it is given.
 */
package javax.microedition.m3g;

/** Binds vertex arrays (positions, normals, texture coordinates) together. */
public class VertexBuffer extends Object3D {

    /** Number of texture coordinate sets this stand-in offers. */
    private static final int TEXTURE_UNITS = 2;

    private VertexArray positions;
    private float positionScale = 1.0f;
    private final float[] positionBias = new float[3];

    private VertexArray normals;

    /**
     * Fixed at 2 here; in M3G the count depends on the implementation.
     */
    private final VertexArray[] texCoords = new VertexArray[TEXTURE_UNITS];
    private final float[] texCoordScale = new float[TEXTURE_UNITS];
    private final float[][] texCoordBias = new float[TEXTURE_UNITS][3];

    public VertexBuffer() {
    }

    /** bias may be null (no offset); otherwise its first three values are used. */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        // A bias shorter than 3 is padded with zeros, unlike M3G, which throws
        // IllegalArgumentException.
        copyBias(bias, positionBias, 3);
    }

    /**
     * Returns the position array; if scaleBias is not null it receives the
     * scale followed by the three bias values.
     */
    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null) {
            scaleBias[0] = positionScale;
            scaleBias[1] = positionBias[0];
            scaleBias[2] = positionBias[1];
            scaleBias[3] = positionBias[2];
        }
        return positions;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public VertexArray getNormals() {
        return normals;
    }

    /** bias may be null (no offset); otherwise its first values are used. */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        checkUnit(index);
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
        copyBias(bias, texCoordBias[index], 3);
    }

    /**
     * Returns texture coordinate set index; if scaleBias is not null it
     * receives the scale followed by the bias values.
     */
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        checkUnit(index);
        if (scaleBias != null) {
            scaleBias[0] = texCoordScale[index];
            for (int i = 0; i < 3 && i + 1 < scaleBias.length; i++) {
                scaleBias[i + 1] = texCoordBias[index][i];
            }
        }
        return texCoords[index];
    }

    private static void copyBias(float[] source, float[] target, int count) {
        for (int i = 0; i < count; i++) {
            target[i] = (source != null && i < source.length) ? source[i] : 0.0f;
        }
    }

    private static void checkUnit(int index) {
        if (index < 0 || index >= TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException("texture coordinate set " + index);
        }
    }
}
