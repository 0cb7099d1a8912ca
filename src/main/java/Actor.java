// base of everything that moves on the track: the karts (AiKart) and the items (ActorItem)
public class Actor {
    // 1 = AiKart, 2 = ActorItem
    public int actorType;

    public String name;

    public boolean enabled;

    // takes part in pushes and may deal damage
    public boolean marked;

    // collision radius and mass: 16.16 fixed and float
    public int radius;

    public float radiusValue;

    public int mass;

    public float massValue;

    // heading in degrees and its change per frame
    public float heading;

    public float turnRate;

    public int energy;

    public int[] position = new int[3];

    public int[] previousPosition = new int[3];

    public int[] velocity = new int[3];

    // unit forward vector (sin heading, 0, cos heading)
    public int[] facing = new int[3];

    // track segment, the one ahead and the one behind
    public int segment;

    public int segmentAhead;

    public int previousSegment;

    // bits of segment and segmentAhead
    public long segmentMask;

    public SceneMesh sceneMesh;

    public Actor(int actorType) {
        this.actorType = actorType;
    }

    public void update() {
        // Copied before any move of this frame, so previousPosition keeps where the actor stood at
        // the start of the step.
        previousPosition[0] = position[0];
        previousPosition[1] = position[1];
        previousPosition[2] = position[2];
    }

    // one update even while disabled
    public void advance() {
        // An update() that checks enabled still runs once, and the caller's flag is put back
        // afterwards, so a disabled actor stays disabled.
        boolean wasEnabled = enabled;
        enabled = true;
        update();
        enabled = wasEnabled;
    }

    public void setSegment(int seg) {
        segment = seg;
        // Neighbours wrap around the track: with 10 segments, segment 9 has 0 ahead and segment 0
        // has 9 behind.
        segmentAhead = seg + 1;
        if (segmentAhead >= LevelLoader.segments.length)
            segmentAhead = 0;
        previousSegment = seg - 1;
        if (previousSegment < 0)
            previousSegment = LevelLoader.segments.length - 1;
        // Java takes a long shift count mod 64, so these bits are distinct only for segments 0 to
        // 63; segment 65 would set bit 1.
        segmentMask = 1L << segment | 1L << segmentAhead;
    }

    public void dispose() {
        sceneMesh = null;
        name = null;
    }

    public void setModel(SceneMesh mesh) {
        sceneMesh = mesh;
    }

    public void attach() {
        SceneRenderer.addMesh(sceneMesh);
    }

    public void detach() {
        SceneRenderer.removeMesh(sceneMesh);
    }
}
