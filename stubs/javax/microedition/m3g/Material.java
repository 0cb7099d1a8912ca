/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the colours and shininess it is given.
 */
package javax.microedition.m3g;

/** Surface colours and shininess. */
public class Material extends Object3D {

    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private static final int ALL_TARGETS = AMBIENT | DIFFUSE | EMISSIVE | SPECULAR;

    /**
     * All colours start at 0 here; M3G starts ambient at 0x00333333 and diffuse at 0xFFCCCCCC.
     */
    private int ambient;
    private int diffuse;
    private int emissive;
    private int specular;
    private float shininess;

    public Material() {
    }

    /**
     * Sets the colour of every target whose bit is set; targets may be OR'd
     * together (for example AMBIENT | DIFFUSE).
     */
    public void setColor(int targets, int argb) {
        if (targets == 0 || (targets & ~ALL_TARGETS) != 0) {
            throw new IllegalArgumentException("bad colour target: " + targets);
        }
        if ((targets & AMBIENT) != 0) {
            ambient = argb;
        }
        if ((targets & DIFFUSE) != 0) {
            diffuse = argb;
        }
        if ((targets & EMISSIVE) != 0) {
            emissive = argb;
        }
        if ((targets & SPECULAR) != 0) {
            specular = argb;
        }
    }

    /** Returns the colour of exactly one target. */
    public int getColor(int target) {
        switch (target) {
            case AMBIENT:
                return ambient;
            case DIFFUSE:
                return diffuse;
            case EMISSIVE:
                return emissive;
            case SPECULAR:
                return specular;
            default:
                throw new IllegalArgumentException("bad colour target: " + target);
        }
    }

    /**
     * No range check here; M3G rejects shininess outside 0 to 128.
     */
    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    public float getShininess() {
        return shininess;
    }
}
