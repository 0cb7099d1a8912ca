import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;

import org.junit.Test;

// the 3D view's resources: texture packs unloaded, the shared mesh state built again for a level, the scene drawn
public class SceneResourcesTest {
    // a pack entry whose header named no texture leaves its slot empty; unloading passes over it
    @Test
    public void unloadingATexturePackPassesOverEmptySlots() {
        Texture kept = new Texture();
        kept.allocate(1);
        int count = Texture.textureCount;
        // The empty slot comes first, so the unload loop has to pass over a null before it reaches
        // the allocated texture.
        Texture[] pack = {null, kept};
        Resources.unloadTextures(pack);
        // Only the allocated texture is counted off, so the count drops by one.
        assertEquals(count - 1, Texture.textureCount);
        // The unloaded slot is cleared as well as released.
        assertNull(pack[1]);
    }

    // the shared modes released after one level and built for the next: a mesh still takes its offset
    @Test
    public void aMeshTakesItsOffsetAfterTheSharedStateIsBuiltAgain() {
        SceneMesh.releasePolygonModes();
        SceneMesh.initPolygonModes();
        SceneMesh mesh = new SceneMesh();
        mesh.offset[0] = 3f;
        mesh.updateTransform();
        float[] matrix = new float[16];
        mesh.transform.get(matrix);
        // The matrix is row-major, so element 3 is the x translation.
        assertEquals(3f, matrix[3], 0f);
    }

    // with the light taken away (as a race is left) the scene still renders
    @Test
    public void aSceneWithoutALightRenders() {
        Setup.resetSettings();
        SceneRenderer.init(0x404040);
        SceneRenderer.setCamera(new Camera());
        // A null light stands for the state after a race, when the light is taken away.
        SceneRenderer.setLight(null, 0f, 0f, 0f, 0f);
        // With no meshes, only the light and camera handling is exercised.
        SceneRenderer.firstMesh = null;
        SceneRenderer.renderScene(Graphics3D.getInstance());
    }
}
