/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the vertex data it is given.
 */
package javax.microedition.m3g;

/** Per-vertex data: numComponents values of componentSize bytes (1 or 2) each. */
public class VertexArray extends Object3D {

    private final int vertexCount;
    private final int componentCount;
    private final byte[] byteData;
    private final short[] shortData;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        // No upper limit on numVertices here, unlike M3G, which throws IllegalArgumentException
        // above 65535.
        if (numVertices < 1 || numComponents < 2 || numComponents > 4
                || (componentSize != 1 && componentSize != 2)) {
            throw new IllegalArgumentException("bad vertex array format");
        }
        vertexCount = numVertices;
        componentCount = numComponents;
        if (componentSize == 1) {
            byteData = new byte[numVertices * numComponents];
            shortData = null;
        } else {
            byteData = null;
            shortData = new short[numVertices * numComponents];
        }
    }

    /** Stores numVertices vertices from values, starting at vertex firstVertex. */
    public void set(int firstVertex, int numVertices, short[] values) {
        if (shortData == null) {
            throw new IllegalStateException("array holds 8-bit components");
        }
        int offset = checkRange(firstVertex, numVertices, values == null ? -1 : values.length);
        System.arraycopy(values, 0, shortData, offset, numVertices * componentCount);
    }

    /** Stores numVertices vertices from values, starting at vertex firstVertex. */
    public void set(int firstVertex, int numVertices, byte[] values) {
        if (byteData == null) {
            throw new IllegalStateException("array holds 16-bit components");
        }
        int offset = checkRange(firstVertex, numVertices, values == null ? -1 : values.length);
        System.arraycopy(values, 0, byteData, offset, numVertices * componentCount);
    }

    /** Checks the request and returns the element offset of firstVertex. */
    private int checkRange(int firstVertex, int numVertices, int valuesLength) {
        if (valuesLength < 0) {
            throw new NullPointerException("values is null");
        }
        if (numVertices < 0 || firstVertex < 0 || firstVertex + numVertices > vertexCount) {
            throw new IndexOutOfBoundsException("vertex range out of bounds");
        }
        if (valuesLength < numVertices * componentCount) {
            throw new IllegalArgumentException("values array too short");
        }
        return firstVertex * componentCount;
    }
}
