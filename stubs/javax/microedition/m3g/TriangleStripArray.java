/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the strips it is given.
 */
package javax.microedition.m3g;

/** Triangle strips, given either as explicit indices or as a run of consecutive ones. */
public class TriangleStripArray extends IndexBuffer {

    private final int[] indices;
    private final int firstIndex;
    private final int[] stripLengths;

    /** Strips whose vertex indices are listed one after another in indices. */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        if (indices == null || stripLengths == null) {
            throw new NullPointerException("array is null");
        }
        // Accepts empty stripLengths and strips shorter than 3; M3G throws
        // IllegalArgumentException.
        this.indices = copy(indices);
        this.firstIndex = 0;
        this.stripLengths = copy(stripLengths);
    }

    /** Strips that use consecutive vertex indices starting at firstIndex. */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        if (stripLengths == null) {
            throw new NullPointerException("array is null");
        }
        this.indices = null;
        this.firstIndex = firstIndex;
        this.stripLengths = copy(stripLengths);
    }

    private static int[] copy(int[] source) {
        int[] result = new int[source.length];
        System.arraycopy(source, 0, result, 0, source.length);
        return result;
    }
}
