/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the parts it is built from.
 */
package javax.microedition.m3g;

/** Vertices plus one index buffer and one appearance per submesh. */
public class Mesh extends Node {

    private final VertexBuffer vertexBuffer;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    /** The arrays are copied, so later changes to them do not affect the mesh. */
    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null || submeshes == null || appearances == null) {
            throw new NullPointerException("mesh part is null");
        }
        // Empty or unequal-length arrays are accepted here; M3G rejects them.
        this.vertexBuffer = vertices;
        this.submeshes = new IndexBuffer[submeshes.length];
        System.arraycopy(submeshes, 0, this.submeshes, 0, submeshes.length);
        this.appearances = new Appearance[appearances.length];
        System.arraycopy(appearances, 0, this.appearances, 0, appearances.length);
    }
}
