/*
 * Runs the per-tick behaviour of a pooled track item: coloured sparks, boost shots, heading-driven
 * seekers, fused bombs that blast nearby actors, short-lived debris and a screen-flash beacon. The
 * type value doubles as a bit set of FLAG_ constants plus an index in its low byte, and update
 * branches on whole types first and then on the individual flag bits. setActive starts or stops an
 * item and sets its timers, update moves it, keeps it on the current track segment and pushes it
 * out of the floor and walls, and onContact or explode end it. Explosions and seeker hits reuse
 * free debris items from GameScene.findFree, and the static axisA and axisB vectors are shared
 * scratch space for every item.
 */
import javax.microedition.m3g.Transform;

public class ActorItem extends Actor
{
    /**
     * Actor the item ignores: it is never chased, never hit by this item's explosion, and the
     * trigger check measures distance from it; cleared on deactivation.
     */
    public AiKart target;
    /**
     * Actor a seeker or tier-3 bomb steers toward; picked from the first four GameScene.sprites
     * entries and reset when a seeker is activated.
     */
    public Actor chaseTarget;
    /**
     * While armed and not yet triggered, update waits for the item to get far enough from target
     * before restoring marked.
     */
    public boolean armed;
    public boolean triggered;
    /**
     * Flag bits combined into type; the TYPE_ constants below are sums of them plus an index in
     * the low byte, e.g. TYPE_SEEKER 58627 is AVOID, ACTIVE, SEEK, SPIN and SOLID plus index 3,
     * and TYPE_BEACON is INERT plus index 8.
     */
    public static final int FLAG_SOLID = 256;
    public static final int FLAG_BOUNCE = 512;
    public static final int FLAG_SPIN = 1024;
    public static final int FLAG_PUSH = 2048;
    public static final int FLAG_ROTATE_ON_HIT = 4096;
    public static final int FLAG_SEEK = 8192;
    public static final int FLAG_ACTIVE = 16384;
    public static final int FLAG_AVOID = 32768;
    public static final int FLAG_SEEK_PLAYER = 65536;
    public static final int FLAG_INERT = 131072;
    public static final int NO_FLAGS = 0;
    public static final int TYPE_SPARK = 513;
    public static final int TYPE_SHOT = 2;
    public static final int TYPE_SEEKER = 58627;
    public static final int TYPE_BOMB = 30980;
    public static final int TYPE_FUSE = 30726;
    public static final int TYPE_SPARKLET = 71687;
    public static final int TYPE_BEACON = 131080;
    public static final int TIER_1 = 1;
    public static final int TIER_2 = 2;
    public static final int TIER_3 = 3;
    public static final int TIER_4 = 4;
    public static final int TIER_5 = 5;
    public static final int TIER_6 = 6;
    public static final int TIER_7 = 7;
    public static final int COLOR_BLUE = 6579455;
    public static final int COLOR_GREEN = 6684005;
    public static final int COLOR_RED = 16734810;
    public static final int COLOR_YELLOW = 16777008;
    public static final int COLOR_PURPLE = 3407869;
    public static final int COLOR_GREY = 2105376;
    public static final int ALPHA_HALF = 128;
    public static final int ALPHA_NONE = 0;
    public static final int LIFETIME_SHORT = 80;
    public static final int LIFETIME_MEDIUM = 90;
    public static final int LIFETIME_LONG = 100;
    public static final int STEP_SIZE;
    public static final float TURN_STEP = 4.0f;
    public static final int AIM_THRESHOLD;
    public static final int RADIUS_SMALL = 5;
    public static final int TIMER_SHORT = 15;
    public static final int TIMER_LONG = 40;
    public static final int PUSH_FACTOR;
    public static final int BLAST_RADIUS;
    public static final long BLAST_RADIUS_SQUARED;
    public static final int SWAY_FACTOR;
    public static final int SPREAD;
    public static final int BLEND;
    /**
     * The three tables are indexed by typeIndex; only indices below eight exist, so GLOW_TABLE
     * reads are bounds-checked and DAMPING_TABLE or SPIN_TABLE are read only for types carrying
     * the flags that reach them.
     */
    public static final int[] GLOW_TABLE;
    public static final int[] DAMPING_TABLE;
    public static final int[] SPIN_TABLE;
    public int type;
    public int typeIndex;
    public int tier;
    /**
     * Pulse phase for the blend colour; it counts down and wraps to 256 once negative.
     */
    public int colorPhase;
    public int timer;
    /**
     * Bomb phase: 0 while counting the short arming delay, 1 while the fuse runs to the explosion.
     */
    public int stage;
    public Transform rotation;
    /**
     * Degrees of rolling rotation per unit travelled, 360 over the circumference; for radius 5
     * that is 360 / 31.4 or about 11.5 degrees per unit.
     */
    public float turnScale;
    /**
     * Axis for the rolling spin, written by setSpinAxis or by a wall bounce in update.
     */
    public float[] hitNormal;
    public float spinSpeed;
    public static final float SPIN_DECAY = 0.95f;
    /**
     * Static scratch for the floor normal and floor foot point, written by intersectSegment and
     * read later in the same update, so their contents hold only within one item's call.
     */
    public static int[] axisA;
    public static int[] axisB;
    public int spareCounter;

    /**
     * Stores radius and mass both as floats and in fixed point, splits typeIndex off the low byte,
     * and starts marked from the FLAG_ACTIVE bit of the type.
     */
    public ActorItem(final int type, final float n, final float n2) {
        super(2);
        this.hitNormal = new float[3];
        System.out.println(new StringBuffer().append("ActorItem(").append(type).append(": ").append(n).toString());
        this.radiusValue = n;
        this.radius = GameUtil.toFixed(n);
        this.massValue = n2;
        this.mass = GameUtil.toFixed(n2);
        this.type = type;
        this.typeIndex = (type & 0xFF);
        this.marked = ((type & 0x4000) != 0x0);
        this.turnScale = 360.0f / (n * 2.0f * 3.1415927f);
        this.rotation = new Transform();
    }

    @Override
    public void dispose() {
        super.dispose();
        this.hitNormal = null;
        this.rotation = null;
        this.chaseTarget = null;
        this.target = null;
    }

    @Override
    public void advance() {
        // Forces enabled on so the update body runs even for a disabled item, then puts the saved
        // flag back, overwriting any change update made.
        final boolean enabled = this.enabled;
        this.enabled = true;
        this.update();
        this.enabled = enabled;
    }

    public void setActive(final boolean enabled) {
        this.enabled = enabled;
        this.sceneMesh.active = enabled;
        // Activation resets per-type state: sparks get a tier colour and a 240-tick life, seekers
        // lose their chase target and turn rate, fuses and debris get their lifetimes, bombs
        // restart at stage 0 with a 5-tick arming delay.
        if (enabled) {
            switch (this.type) {
                case 513: {
                    switch (this.tier) {
                        case 1: {
                            this.sceneMesh.materials[0].setColor(3072, 6579455);
                            this.sceneMesh.materials[0].setColor(4096, GameUtil.blendColor(0, 6579455, 128));
                            break;
                        }
                        case 2:
                        case 3: {
                            this.sceneMesh.materials[0].setColor(3072, 6684005);
                            this.sceneMesh.materials[0].setColor(4096, GameUtil.blendColor(0, 6684005, 128));
                            break;
                        }
                        case 4: {
                            this.sceneMesh.materials[0].setColor(3072, 16734810);
                            this.sceneMesh.materials[0].setColor(4096, GameUtil.blendColor(0, 16734810, 128));
                            break;
                        }
                        case 5: {
                            this.sceneMesh.materials[0].setColor(3072, 16777008);
                            this.sceneMesh.materials[0].setColor(4096, GameUtil.blendColor(0, 16777008, 128));
                            break;
                        }
                        case 6: {
                            this.sceneMesh.materials[0].setColor(3072, 3407869);
                            this.sceneMesh.materials[0].setColor(4096, GameUtil.blendColor(0, 3407869, 16777008));
                            break;
                        }
                        case 7: {
                            this.sceneMesh.materials[0].setColor(3072, 2105376);
                            this.sceneMesh.materials[0].setColor(4096, 0);
                            break;
                        }
                    }
                    this.timer = 240;
                    break;
                }
                case 58627: {
                    this.chaseTarget = null;
                    this.turnRate = 0.0f;
                    this.timer = 100;
                    this.stage = 0;
                    break;
                }
                case 30726: {
                    this.timer = 90;
                    break;
                }
                case 71687: {
                    this.timer = 80;
                    break;
                }
                case 30980: {
                    this.timer = 5;
                    this.stage = 0;
                    if (this.tier == 2) {
                        this.sceneMesh.materials[0].setColor(3072, 16728128);
                        break;
                    }
                    this.sceneMesh.materials[0].setColor(3072, 4259648);
                    break;
                }
            }
        }
        else {
            // Deactivation drops the ignored actor and the glow and arming state so a reused item
            // starts clean.
            this.target = null;
            this.marked = false;
            this.armed = false;
        }
    }

    public boolean snapToWaypoint(final int segment, final int[] pos) {
        // Only the upper bound is checked; on success the position becomes the segment base plus
        // the given offset, and false leaves position and segment untouched.
        if (segment < LevelLoader.segments.length) {
            this.setSegment(segment);
            GameUtil.addFixed(LevelLoader.segments[segment].base, pos, this.position);
            return true;
        }
        return false;
    }

    public int getGlow() {
        // Glows only while marked; a bomb still in stage 0 stays dark, and the beacon's index 8 is
        // past the table so it returns 0. A marked seeker, index 3, returns 192.
        if (this.typeIndex < ActorItem.GLOW_TABLE.length && this.marked) {
            if (this.type == 30980 && this.stage == 0) {
                return 0;
            }
            return ActorItem.GLOW_TABLE[this.typeIndex];
        }
        return 0;
    }

    public void onContact(final Actor actor) {
        // Shots boost a kart they touch, bombs move from stage 0 to the fuse stage or explode when
        // hit again by a real actor, seekers burst into debris and make a non-spinning kart slide
        // for 15 ticks, and sparks simply vanish.
        switch (this.type) {
            case 2: {
                if (actor != null && actor.actorType == 1) {
                    ((AiKart)actor).startBoost();
                    break;
                }
                break;
            }
            case 30980: {
                // A null actor, as sent by explode, can start a bomb's fuse but never detonates a
                // bomb already in stage 1, so blasts chain only through the fuse timer.
                if (this.stage == 0) {
                    ++this.stage;
                    if (this.tier == 2) {
                        this.timer = 15;
                        break;
                    }
                    this.timer = 40;
                    break;
                }
                else if (actor != null) {
                    this.explode();
                    break;
                }
                break;
            }
            case 58627: {
                this.spawnSparks();
                if (actor.actorType == 1 && ((AiKart)actor).spinTimer == 0) {
                    ((AiKart)actor).slideTimer = 15;
                    break;
                }
                break;
            }
            case 513: {
                this.setActive(false);
                break;
            }
        }
    }

    public boolean setSpinAxis(final float spinSpeed, final float n, final float n2, final float n3) {
        // Accepts the axis only for types carrying FLAG_ROTATE_ON_HIT; the caller learns from the
        // return value whether it was taken.
        if ((this.type & 0x1000) != 0x0) {
            this.spinSpeed = spinSpeed;
            this.hitNormal[0] = n;
            this.hitNormal[1] = n2;
            this.hitNormal[2] = n3;
            return true;
        }
        return false;
    }

    @Override
    public void update() {
        super.update();
        // super.update runs first, so shared actor state is refreshed even for a disabled item.
        if (!this.enabled) {
            return;
        }
        switch (this.type) {
            case 513:
            case 30726: {
                // Sparks and fuses count down and deactivate once the timer goes negative, so a
                // fuse set to 90 lasts 91 updates.
                --this.timer;
                if (this.timer < 0) {
                    this.setActive(false);
                    break;
                }
                break;
            }
            case 30980: {
                --this.timer;
                // Stage 0 pulses slowly, 16 per tick, a cycle of 17 ticks from 256 down to 0;
                // stage 1 pulses at 64 per tick, a five-tick cycle, as the fuse runs out.
                if (this.stage == 0) {
                    if (this.timer < 0) {
                        if (this.tier == 2) {
                            this.timer = 15;
                        }
                        else {
                            this.timer = 40;
                        }
                        ++this.stage;
                    }
                    this.colorPhase -= 16;
                }
                else {
                    if (this.timer < 0) {
                        this.explode();
                        // explode deactivates the item, so the return skips the movement and mesh
                        // placement below.
                        return;
                    }
                    this.colorPhase -= 64;
                }
                if (this.colorPhase < 0) {
                    this.colorPhase = 256;
                }
                if (this.tier == 2) {
                    this.sceneMesh.materials[0].setColor(4096, GameUtil.blendColor(0, 16728128, this.colorPhase));
                    break;
                }
                if (this.tier == 3) {
                    this.sceneMesh.materials[0].setColor(4096, GameUtil.blendColor(0, 4259648, this.colorPhase));
                    if (this.chaseTarget == null) {
                        // The tier-3 bomb picks the first of the four sprites sharing a track
                        // segment with it whose dotDifference against its velocity is positive,
                        // then nudges its velocity toward that target each tick by SWAY_FACTOR.
                        for (int i = 0; i < 4; ++i) {
                            if (GameScene.sprites[i] != null && GameScene.sprites[i] != this.target && (GameScene.sprites[i].segmentMask & this.segmentMask) != 0x0L && GameUtil.dotDifference(GameScene.sprites[i].position, this.velocity, this.position) > 0) {
                                this.chaseTarget = GameScene.sprites[i];
                                break;
                            }
                        }
                        break;
                    }
                    // steer towards the chased actor
                    final int[] array = { 0, 0, 0 };
                    GameUtil.subtractFixed(this.chaseTarget.position, this.position, array);
                    GameUtil.normalizeFixed(array);
                    GameUtil.addScaledFixed(this.velocity, array, ActorItem.SWAY_FACTOR, this.velocity);
                    break;
                }
                break;
            }
            case 2: {
                this.colorPhase -= 16;
                if (this.colorPhase < 0) {
                    this.colorPhase = 256;
                }
                this.sceneMesh.materials[0].setColor(4096, GameUtil.blendColor(0, 16761024, this.colorPhase));
                break;
            }
            case 71687: {
                --this.timer;
                if (this.timer < 0) {
                    this.setActive(false);
                    break;
                }
                break;
            }
            case 131080: {
                // The beacon fades GameScene.flashAlpha by 32 per tick; from 128 that takes four
                // ticks, then the value is set to -1 so the fade stays idle until something sets
                // it non-negative again.
                if (GameScene.flashAlpha >= 0) {
                    GameScene.flashAlpha -= 32;
                    if (GameScene.flashAlpha < 0) {
                        GameScene.flashAlpha = 0;
                    }
                    this.sceneMesh.materials[1].setColor(4096, GameUtil.blendColor(0, GameScene.flashColor, GameScene.flashAlpha));
                    if (GameScene.flashAlpha == 0) {
                        --GameScene.flashAlpha;
                        break;
                    }
                    break;
                }
                break;
            }
            case 58627: {
                if (this.chaseTarget == null) {
                    // A seeker takes the first of the four sprites that shares a segment with it,
                    // is not target, and has a negative dotDifference against its facing.
                    for (int j = 0; j < 4; ++j) {
                        if (GameScene.sprites[j] != null && GameScene.sprites[j] != this.target && (GameScene.sprites[j].segmentMask & this.segmentMask) != 0x0L && GameUtil.dotDifference(GameScene.sprites[j].position, this.facing, this.position) < 0) {
                            this.chaseTarget = GameScene.sprites[j];
                            break;
                        }
                    }
                }
                else {
                    final int[] array2 = { 0, 0, 0 };
                    // Crossing facing with the up axis gives a sideways vector, so the sign of the
                    // dot tells which side the target is on; outside the AIM_THRESHOLD dead band
                    // the turn rate grows by 4 degrees per tick.
                    GameUtil.crossFixed(this.facing, GameUtil.FIXED_UNIT_Y, array2);
                    final int dotDifference = GameUtil.dotDifference(this.chaseTarget.position, array2, this.position);
                    if (dotDifference > ActorItem.AIM_THRESHOLD) {
                        this.turnRate += 4.0f;
                    }
                    if (dotDifference < -ActorItem.AIM_THRESHOLD) {
                        this.turnRate -= 4.0f;
                    }
                }
                if (this.chaseTarget == GameScene.sprites[0]) {
                    GameScene.missileIncoming = true;
                }
                // Turn rate also decays by 0.9 per tick further down, since seekers carry
                // FLAG_SPIN, so a steady turn tends to 36 plus 4, about 40 degrees per tick.
                this.heading += this.turnRate;
                final float n = this.heading * 3.1415927f / 180.0f;
                this.facing[0] = GameUtil.toFixed((float)Math.sin(n));
                this.facing[2] = GameUtil.toFixed((float)Math.cos(n));
                // Thrust adds STEP_SIZE along facing each tick; with the 0.985 damping of index 3
                // horizontal speed settles where v = 0.985 (v + 0.3), about 19.7 units per tick.
                this.velocity[0] += GameUtil.mulFixed(this.facing[0], ActorItem.STEP_SIZE);
                this.velocity[2] += GameUtil.mulFixed(this.facing[2], ActorItem.STEP_SIZE);
                break;
            }
        }
        // Inert items such as the beacon skip arming, physics, collision and mesh placement
        // entirely.
        if ((this.type & 0x20000) != 0x0) {
            return;
        }
        if (this.armed && !this.triggered && this.target != null) {
            // The shift binds after the addition, so the release distance is twice the summed
            // radii: radii 5 and 5 release once the squared distance exceeds 20 squared.
            final long n2 = (long)this.radius + this.target.radius << 1;
            if (GameUtil.distanceSquaredFixed(this.position, this.target.position) > n2 * n2) {
                this.triggered = true;
                this.marked = ((this.type & 0x4000) != 0x0);
            }
        }
        // Position before this tick's movement, used below to measure how far the item rolled.
        final int[] array3 = { this.position[0], this.position[1], this.position[2] };
        if ((this.type & 0x800) != 0x0) {
            this.spinSpeed *= 0.95f;
        }
        // Gravity, integration and damping apply to items with FLAG_SPIN or FLAG_PUSH; velocity is
        // damped after the position step, so this tick's move uses the undamped value.
        if ((this.type & 0xC00) != 0x0) {
            final int[] velocity = this.velocity;
            final int n3 = 1;
            velocity[n3] -= GameScene.gravityFixed;
            if ((this.type & 0x400) != 0x0) {
                this.turnRate *= 0.9f;
            }
            GameUtil.addFixed(this.position, this.velocity, this.position);
            GameUtil.scaleFixed(this.velocity, ActorItem.DAMPING_TABLE[this.typeIndex], this.velocity);
        }
        final int[] axisA = { 0, 0, 0 };
        int n4 = 0;
        final int[] array4 = { 0, 0, 0 };
        // Track collision runs for seekers and, when the settings switch at index 12 is set, for
        // FLAG_SEEK_PLAYER types.
        if ((this.type & 0x2000) != 0x0 || ((this.type & 0x10000) != 0x0 && Setup.settingsBools[12])) {
            // track the current and next track segment
            if (GameUtil.dotDifference(this.position, LevelLoader.segments[this.segmentAhead].direction, LevelLoader.segments[this.segmentAhead].base) <= 0) {
                // Moving forward wraps past the last segment to 0, and moving back wraps below 0
                // to the last; with ten segments, segment 9 has segment 0 ahead.
                this.previousSegment = this.segment;
                ++this.segment;
                if (this.segment >= LevelLoader.segments.length) {
                    this.segment = 0;
                }
                this.segmentAhead = this.segment + 1;
                if (this.segmentAhead >= LevelLoader.segments.length) {
                    this.segmentAhead = 0;
                }
            }
            if (GameUtil.dotDifference(this.position, LevelLoader.segments[this.segment].direction, LevelLoader.segments[this.segment].base) > 0) {
                this.segmentAhead = this.segment;
                --this.segment;
                if (this.segment < 0) {
                    this.segment = LevelLoader.segments.length - 1;
                }
                this.previousSegment = this.segment - 1;
                if (this.previousSegment < 0) {
                    this.previousSegment = LevelLoader.segments.length - 1;
                }
            }
            // push out of the floor and the side walls
            final int n5 = (int)(GameUtil.intersectSegment(this.position, LevelLoader.segments[this.segment].toNext, LevelLoader.segments[this.segment].left, LevelLoader.segments[this.segmentAhead].left, LevelLoader.segments[this.segment].right, LevelLoader.segments[this.segmentAhead].right, ActorItem.axisA) >> 16);
            GameUtil.addScaledFixed(this.position, ActorItem.axisA, -n5, ActorItem.axisB);
            if (n5 < this.radius) {
                // Corrections from the floor and at most one side wall are summed into array4 and
                // counted in n4, then applied together after all tests.
                GameUtil.addScaledFixed(array4, ActorItem.axisA, this.radius - n5, array4);
                ++n4;
            }
            final int dotDifference2 = GameUtil.dotDifference(this.position, LevelLoader.segments[this.segment].horizontal, LevelLoader.segments[this.segment].base);
            // A side wall is tested only when the lateral offset comes within one radius of the
            // track edge on that side.
            if (dotDifference2 > LevelLoader.segments[this.segment].width - this.radius) {
                final int n6 = (int)(GameUtil.intersectSegment(this.position, LevelLoader.segments[this.segment].toNext, LevelLoader.segments[this.segment].leftOuter, LevelLoader.segments[this.segmentAhead].leftOuter, LevelLoader.segments[this.segment].left, LevelLoader.segments[this.segmentAhead].left, axisA) >> 16);
                if (n6 < this.radius) {
                    GameUtil.addScaledFixed(array4, axisA, this.radius - n6, array4);
                    ++n4;
                }
            }
            else if (dotDifference2 < -(LevelLoader.segments[this.segment].width - this.radius)) {
                final int n7 = (int)(GameUtil.intersectSegment(this.position, LevelLoader.segments[this.segment].toNext, LevelLoader.segments[this.segment].right, LevelLoader.segments[this.segmentAhead].right, LevelLoader.segments[this.segment].rightOuter, LevelLoader.segments[this.segmentAhead].rightOuter, axisA) >> 16);
                if (n7 < this.radius) {
                    GameUtil.addScaledFixed(array4, axisA, this.radius - n7, array4);
                    ++n4;
                }
            }
            if (n4 > 0) {
                final int[] array5 = { 0, 0, 0 };
                final float[] array6 = { 0.0f, 0.0f, 0.0f };
                GameUtil.addFixed(this.position, array4, this.position);
                if (this.type == 58627) {
                    final int[] array7 = { 0, 0, 0 };
                    GameUtil.normalizeFixed(array4);
                    GameUtil.normalizeFixedInto(this.velocity, array7);
                    // A seeker striking a surface at more than about 0.7 of head-on, measured by
                    // the normal against its travel direction, bursts into debris.
                    if (Math.abs(GameUtil.dotFixed(array7, array4)) > GameUtil.toFixed(0.7f)) {
                        this.spawnSparks();
                    }
                }
                if ((this.type & 0x800) != 0x0) {
                    GameUtil.normalizeFixed(array4);
                    // The normal part of the speed is added back along the surface normal times
                    // SPIN_TABLE, near 2, so it reflects with slight loss: at 1.95 an inward
                    // normal speed of 10 leaves at 9.5.
                    final long n8 = (long)GameUtil.normalizeFixedInto(this.velocity, array5) * Math.abs(GameUtil.dotFixed(array4, array5)) >> 16;
                    final int n9 = (int)(n8 * ActorItem.SPIN_TABLE[this.typeIndex] >> 16);
                    GameUtil.addScaledFixed(this.velocity, array4, n9, this.velocity);
                    if ((this.type & 0x1000) != 0x0) {
                        final int[] array8 = { this.position[0] - array3[0], this.position[1] - array3[1], this.position[2] - array3[2] };
                        // Rolling spin equals distance travelled this tick times turnScale, about
                        // the axis across the surface normal and the motion; a zero axis stops the
                        // spin.
                        this.spinSpeed = GameUtil.fixedToFloat(GameUtil.normalizeFixedInto(array8, array8)) * this.turnScale;
                        final float[] array9 = { 0.0f, 0.0f, 0.0f };
                        GameUtil.fixedVectorToFloat(array8, array9);
                        GameUtil.fixedVectorToFloat(array4, array6);
                        GameUtil.crossFloat(array6, array9, this.hitNormal);
                        if (this.hitNormal[0] == 0.0f && this.hitNormal[1] == 0.0f && this.hitNormal[2] == 0.0f) {
                            this.spinSpeed = 0.0f;
                        }
                    }
                }
            }
            if ((this.type & 0x8000) != 0x0) {
                final int[] array10 = { 0, 0, 0 };
                // The reference plane sits SPREAD out from the floor foot point along the floor
                // normal; any overshoot past it is split, the complement of BLEND going into
                // position and BLEND into velocity.
                GameUtil.addScaledFixed(ActorItem.axisB, ActorItem.axisA, ActorItem.SPREAD, array10);
                final int dotDifference3 = GameUtil.dotDifference(this.position, ActorItem.axisA, array10);
                float n10 = 0.0f;
                if (dotDifference3 > 0) {
                    GameUtil.addScaledFixed(this.position, ActorItem.axisA, GameUtil.mulFixed(65536 - ActorItem.BLEND, dotDifference3), this.position);
                    GameUtil.addScaledFixed(this.velocity, ActorItem.axisA, GameUtil.mulFixed(ActorItem.BLEND, dotDifference3), this.velocity);
                }
            }
        }
        // Prepending the spin to the mesh's current transform makes rolling accumulate frame after
        // frame; spinSpeed is damped by SPIN_DECAY only for FLAG_PUSH types.
        if ((this.type & 0x1000) != 0x0 && this.spinSpeed > 0.0f) {
            this.rotation.setIdentity();
            this.rotation.postRotate(this.spinSpeed, this.hitNormal[0], this.hitNormal[1], this.hitNormal[2]);
            this.rotation.postMultiply(this.sceneMesh.transform);
            this.sceneMesh.transform.set(this.rotation);
        }
        // FLAG_SPIN types rebuild their mesh orientation from heading about the vertical axis
        // alone each tick.
        if ((this.type & 0x400) != 0x0) {
            this.sceneMesh.transform.setIdentity();
            this.sceneMesh.transform.postRotate(this.heading, 0.0f, 1.0f, 0.0f);
        }
        this.sceneMesh.offset[0] = GameUtil.fixedToFloat(this.position[0]);
        this.sceneMesh.offset[1] = GameUtil.fixedToFloat(this.position[1]);
        this.sceneMesh.offset[2] = GameUtil.fixedToFloat(this.position[2]);
        this.sceneMesh.updateTransform();
        // Records the current and next segment as bits for the same-segment tests in target
        // picking and for the sector test before spawning debris.
        this.segmentMask = (1L << this.segment | 1L << this.segmentAhead);
    }

    private void explode() {
        GameScene.playEvent(32776, this.position);
        for (int i = 0; i < GameScene.sprites.length; ++i) {
            // Hits each enabled sprite other than itself and target within BLAST_RADIUS, skipping
            // zero distance, with a push that shrinks linearly to zero at the edge.
            if (GameScene.sprites[i] != null && GameScene.sprites[i] != this && GameScene.sprites[i] != this.target && GameScene.sprites[i].enabled) {
                final int[] array = { GameScene.sprites[i].position[0] - this.position[0], GameScene.sprites[i].position[1] - this.position[1], GameScene.sprites[i].position[2] - this.position[2] };
                final long n = GameUtil.lengthSquaredFixed(array);
                if (n < ActorItem.BLAST_RADIUS_SQUARED && n > 0L) {
                    // The value returned here is used as the distance; at distance 30, the push is
                    // 0.08 times 20, or 1.6 units along the direction away from the blast.
                    final int normalizeFixed = GameUtil.normalizeFixed(array);
                    if (normalizeFixed <= 0) {
                        continue;
                    }
                    if (GameScene.sprites[i].actorType == 2) {
                        final ActorItem actorItem = (ActorItem)GameScene.sprites[i];
                        // Items are pushed only when they carry FLAG_PUSH, and are then poked
                        // through onContact with no actor, which starts a waiting bomb's fuse.
                        if ((actorItem.type & 0x800) == 0x0) {
                            continue;
                        }
                        final Actor actor = actorItem;
                        GameUtil.addScaledFixed(actor.velocity, array, (int)((long)ActorItem.PUSH_FACTOR * (ActorItem.BLAST_RADIUS - normalizeFixed) >> 16), actor.velocity);
                        actorItem.onContact(null);
                    }
                    else {
                        if (GameScene.sprites[i].actorType != 1) {
                            continue;
                        }
                        GameUtil.addScaledFixed(GameScene.sprites[i].velocity, array, (int)((long)ActorItem.PUSH_FACTOR * (ActorItem.BLAST_RADIUS - normalizeFixed) >> 16), GameScene.sprites[i].velocity);
                        // Only karts not already spinning take the hit and slide for 10 ticks; a
                        // kart whose kind is 1 additionally sets the screen flash colour and a
                        // 16-tick flash timer.
                        if (((AiKart)GameScene.sprites[i]).spinTimer == 0) {
                            ((AiKart)GameScene.sprites[i]).applyHit(this, ActorItem.BLAST_RADIUS, normalizeFixed);
                            ((AiKart)GameScene.sprites[i]).slideTimer = 10;
                        }
                        if (((AiKart)GameScene.sprites[i]).kind != 1) {
                            continue;
                        }
                        GameScene.flashColor = 16758800;
                        GameScene.flashTimer = 16;
                    }
                }
            }
        }
        this.setActive(false);
        // Debris spawns only when the blast's segments overlap GameScene.sectorMask; up to three
        // pieces, each skipped when no free item is available.
        if ((this.segmentMask & GameScene.sectorMask) != 0x0L) {
            for (int j = 0; j < 3; ++j) {
                final ActorItem acquireSprite = GameScene.findFree(71687);
                if (acquireSprite != null) {
                    acquireSprite.target = null;
                    acquireSprite.armed = false;
                    // Each piece inherits the bomb's velocity plus a random spread with an upward
                    // bias, and starts one velocity step away from the blast centre.
                    acquireSprite.velocity[0] = GameUtil.toFixed(GameUtil.randomSignedFloat() * 3.0f) + this.velocity[0];
                    acquireSprite.velocity[1] = GameUtil.toFixed(0.7f + GameUtil.randomUnitFloat() * 2.0f) + this.velocity[1];
                    acquireSprite.velocity[2] = GameUtil.toFixed(GameUtil.randomSignedFloat() * 3.0f) + this.velocity[2];
                    acquireSprite.position[0] = this.position[0] + acquireSprite.velocity[0];
                    acquireSprite.position[1] = this.position[1] + acquireSprite.velocity[1];
                    acquireSprite.position[2] = this.position[2] + acquireSprite.velocity[2];
                    acquireSprite.setSegment(this.segment);
                    acquireSprite.setActive(true);
                }
                GameUtil.randomizeFixedVector(new int[] { 0, 0, 0 }, 2.0f);
            }
        }
    }

    /**
     * Plays the same event and deactivation as explode but harms nothing, and its debris ignores
     * the item's own velocity, with a smaller spread of 2 sideways and up to 1.7 upward.
     */
    public void spawnSparks() {
        GameScene.playEvent(32776, this.position);
        this.setActive(false);
        if ((this.segmentMask & GameScene.sectorMask) != 0x0L) {
            for (int i = 0; i < 3; ++i) {
                final ActorItem acquireSprite = GameScene.findFree(71687);
                if (acquireSprite != null) {
                    acquireSprite.target = null;
                    acquireSprite.armed = false;
                    acquireSprite.velocity[0] = GameUtil.toFixed(GameUtil.randomSignedFloat() * 2.0f);
                    acquireSprite.velocity[1] = GameUtil.toFixed(0.7f + GameUtil.randomUnitFloat() * 1.0f);
                    acquireSprite.velocity[2] = GameUtil.toFixed(GameUtil.randomSignedFloat() * 2.0f);
                    acquireSprite.position[0] = this.position[0] + acquireSprite.velocity[0];
                    acquireSprite.position[1] = this.position[1] + acquireSprite.velocity[1];
                    acquireSprite.position[2] = this.position[2] + acquireSprite.velocity[2];
                    acquireSprite.setSegment(this.segment);
                    acquireSprite.setActive(true);
                }
                GameUtil.randomizeFixedVector(new int[] { 0, 0, 0 }, 2.0f);
            }
        }
    }

    static {
        STEP_SIZE = GameUtil.toFixed(0.3f);
        AIM_THRESHOLD = GameUtil.toFixed(2.5f);
        PUSH_FACTOR = GameUtil.toFixed(0.08f);
        BLAST_RADIUS = GameUtil.toFixed(50.0f);
        // Squared in long so the blast range comparison cannot overflow int for a fixed-point
        // radius of 50.
        BLAST_RADIUS_SQUARED = (long)ActorItem.BLAST_RADIUS * ActorItem.BLAST_RADIUS;
        SWAY_FACTOR = GameUtil.toFixed(0.4f);
        SPREAD = GameUtil.toFixed(3.5f);
        BLEND = GameUtil.toFixed(0.75f);
        GLOW_TABLE = new int[] { 0, 0, 0, 192, 128, 128, 16, 0 };
        // Per-tick velocity keep factors for indices 3 to 7; the zero entries leave indices below
        // 3 stopped dead if ever reached.
        DAMPING_TABLE = new int[] { 0, 0, 0, GameUtil.toFixed(0.985f), GameUtil.toFixed(0.965f), GameUtil.toFixed(0.965f), GameUtil.toFixed(0.985f), GameUtil.toFixed(0.96f) };
        SPIN_TABLE = new int[] { 0, 0, 0, 0, GameUtil.toFixed(1.95f), GameUtil.toFixed(1.95f), GameUtil.toFixed(1.97f), GameUtil.toFixed(1.99f) };
        ActorItem.axisA = new int[] { 0, 0, 0 };
        ActorItem.axisB = new int[] { 0, 0, 0 };
    }
}
