// one track segment: the points, axes and normals that LevelLoader reads and derives (16.16 fixed point)
public class Segment {
    /**
     * Every vector field is a three-element int array made with the object, so code can fill a
     * Segment in place; there are 22 of them.
     */
    public int[] base = new int[3];
    public int[] lateral = new int[3];
    /**
     * width, scale and sideAngle are plain ints, so release() leaves them as they are.
     */
    public int width;
    public int scale;
    public int[] toNext = new int[3];
    public int[] direction = new int[3];
    public int[] normal = new int[3];
    public int[] horizontal = new int[3];
    public int[] right = new int[3];
    public int[] left = new int[3];
    public int[] rightOuter = new int[3];
    public int[] leftOuter = new int[3];
    public int[] rightSideNormal = new int[3];
    public int[] leftSideNormal = new int[3];
    public int[] lightRight = new int[3];
    public int[] lightLeft = new int[3];
    public int sideAngle;
    public int[] rightMid = new int[3];
    public int[] leftMid = new int[3];
    public int[] rightOuterMid = new int[3];
    public int[] leftOuterMid = new int[3];
    public int[] midNormal = new int[3];
    public int[] bottomNormal = new int[3];
    public int[] rightSideMidNormal = new int[3];
    public int[] leftSideMidNormal = new int[3];

    /**
     * Nulls all 22 vector arrays at once; afterwards any read of a vector field throws
     * NullPointerException, so call it only when the segment is no longer used.
     */
    public void release() {
        base = null;
        lateral = null;
        toNext = null;
        direction = null;
        normal = null;
        horizontal = null;
        right = null;
        left = null;
        rightOuter = null;
        leftOuter = null;
        rightSideNormal = null;
        leftSideNormal = null;
        lightRight = null;
        lightLeft = null;
        rightMid = null;
        leftMid = null;
        rightOuterMid = null;
        leftOuterMid = null;
        midNormal = null;
        bottomNormal = null;
        rightSideMidNormal = null;
        leftSideMidNormal = null;
    }
}
