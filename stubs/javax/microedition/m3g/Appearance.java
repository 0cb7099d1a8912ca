/*
 * Stand-in for JSR-184 (M3G), used because no registry serves the API.
 * It renders nothing; it only keeps the components it is given.
 */
package javax.microedition.m3g;

/** Groups the rendering attributes of a submesh. */
public class Appearance extends Object3D {

    /** Number of texture units this stand-in offers. */
    private static final int TEXTURE_UNITS = 2;

    private Material material;
    private Fog fog;
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;
    private final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance() {
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public Fog getFog() {
        return fog;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setTexture(int unit, Texture2D texture) {
        checkUnit(unit);
        textures[unit] = texture;
    }

    public Texture2D getTexture(int unit) {
        checkUnit(unit);
        return textures[unit];
    }

    private static void checkUnit(int unit) {
        if (unit < 0 || unit >= TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException("texture unit " + unit);
        }
    }
}
