/*
 * Holds one renderable M3G mesh: its vertex arrays, one appearance and material per submesh, a
 * world offset and a culling state, and builds it from a binary stream in load. load reads
 * positions, then optional normals and texture coordinates, then one triangle-strip index buffer,
 * material and appearance per submesh, and wraps them in a VertexBuffer and Mesh. Instances are
 * chained through next into a list that a renderer walks; the renderer writes culled and render
 * reads it. The static polygonModes cache must be created with initPolygonModes before
 * applyPolygonMode is called, and every instance shares the tmpMatrix scratch matrix.
 */
import java.io.DataInputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class SceneMesh
{
  /**
   * Bits that combine into an index into polygonModes; three bits give indexes 0 to 7, matching
   * polygonModeCount.
   */
  public static final int SHADING_FLAG = 1;
  public static final int PERSPECTIVE_FLAG = 2;
  public static final int CULLING_FLAG = 4;
  public static int polygonModeCount = 8;
  public Mesh mesh;
  /**
   * Written by the renderer's culling pass; it starts true so a new mesh is not drawn before it
   * has been tested.
   */
  public boolean culled;
  public boolean active;
  /**
   * Largest vertex distance from the model origin, multiplied by scale; see computeBoundingRadius.
   */
  public float boundingRadius;
  /**
   * World position that updateTransform writes into the translation of transform and that
   * SceneRenderer.updateCulling uses as the mesh centre.
   */
  public float[] offset = { 0.0F, 0.0F, 0.0F };
  public Transform transform;
  /**
   * Link to the following mesh in the renderer's list; null at the end of the list and after
   * removal.
   */
  public SceneMesh next;
  public VertexArray positionArray = null;
  public VertexArray normalArray = null;
  public VertexArray texCoordArray = null;
  public VertexBuffer vertexBuffer;
  public IndexBuffer[] indexBuffers;
  public Appearance[] appearances;
  public Material[] materials;
  // Shared polygon modes, indexed by a combination of the *_FLAG bits
  public static PolygonMode[] polygonModes = null;
  public boolean destroyed;
  /**
   * Scratch matrix reused by every instance so updates do not allocate; it is null after
   * releasePolygonModes.
   */
  public static float[] tmpMatrix = new float[16];
  /**
   * Count of constructed meshes minus destroyed ones; initPolygonModes resets it to zero.
   */
  public static int liveCount = 0;
  public float scale;

  /**
   * Must run before any applyPolygonMode call; it allocates an empty cache of polygonModeCount
   * slots that applyPolygonMode fills on demand.
   */
  public static void initPolygonModes()
  {
    polygonModes = new PolygonMode[polygonModeCount];
    tmpMatrix = new float[16];
    liveCount = 0;
  }

  /**
   * Drops the shared cache and scratch matrix; after this, updateTransform and applyPolygonMode
   * need initPolygonModes to run again.
   */
  public static void releasePolygonModes()
  {
    if (polygonModes != null)
    {
      for (int m = 0; m < polygonModes.length; m++)
        polygonModes[m] = null;
      polygonModes = null;
    }
    tmpMatrix = null;
  }

  /**
   * New meshes start active and unlinked, with an identity transform, and culled stays set so they
   * are hidden until a culling pass clears it.
   */
  public SceneMesh()
  {
    liveCount += 1;
    this.destroyed = false;
    this.transform = new Transform();
    this.culled = true;
    this.active = true;
    this.next = null;
  }

  /**
   * Allocates empty slots for one appearance, material and index buffer per submesh; the caller
   * fills them.
   */
  public SceneMesh(int numAppearances)
  {
    this();
    this.appearances = new Appearance[numAppearances];
    this.materials = new Material[numAppearances];
    this.indexBuffers = new IndexBuffer[numAppearances];
  }

  /**
   * With deepCopy the copy shares this mesh's vertex buffer and index buffers but gets new
   * appearances and materials with the same colours and shininess, so its materials can change
   * without affecting this mesh; compositing mode, fog and polygon mode objects are still shared.
   * Without it the same Mesh object is reused. Either way the copy has its own identity transform
   * and zero offset, and culled is false so it draws until the next culling pass. Deep copy needs
   * appearances and materials set and of equal length.
   */
  public SceneMesh copy(boolean deepCopy)
  {
    SceneMesh result = new SceneMesh();
    if (deepCopy)
    {
      result.appearances = new Appearance[this.appearances.length];
      result.materials = new Material[this.materials.length];
      for (int m = 0; m < this.appearances.length; m++)
      {
        result.appearances[m] = new Appearance();
        result.appearances[m].setCompositingMode(this.appearances[m].getCompositingMode());
        result.appearances[m].setFog(this.appearances[m].getFog());
        result.appearances[m].setPolygonMode(this.appearances[m].getPolygonMode());
        result.materials[m] = new Material();
        result.materials[m].setShininess(this.materials[m].getShininess());
        result.materials[m].setColor(Material.AMBIENT, this.materials[m].getColor(Material.AMBIENT));
        result.materials[m].setColor(Material.DIFFUSE, this.materials[m].getColor(Material.DIFFUSE));
        result.materials[m].setColor(Material.EMISSIVE, this.materials[m].getColor(Material.EMISSIVE));
        result.materials[m].setColor(Material.SPECULAR, this.materials[m].getColor(Material.SPECULAR));
        result.appearances[m].setMaterial(result.materials[m]);
      }
      result.mesh = new Mesh(this.vertexBuffer, this.indexBuffers, result.appearances);
    }
    else
    {
      result.mesh = this.mesh;
    }
    result.boundingRadius = this.boundingRadius;
    result.active = this.active;
    result.culled = false;
    return result;
  }

  /**
   * Clears every reference the mesh holds and decrements liveCount once; a second call only prints
   * a message. The mesh should be unlinked from the renderer's list first, so a non-null next is
   * reported and cut.
   */
  public void destroy()
  {
    if (!this.destroyed)
    {
      if (this.next != null)
      {
        System.out.println("KWorld remove inconsistancy");
        this.next = null;
      }
      this.destroyed = true;
      liveCount -= 1;
      this.mesh = null;
      this.vertexBuffer = null;
      if (this.appearances != null)
      {
        for (int m = 0; m < this.appearances.length; m++)
        {
          if (this.appearances[m] != null)
          {
            // Detaching fog and material from each appearance also removes them from any Mesh that
            // still holds this appearance, such as one shared by a shallow copy.
            this.appearances[m].setFog(null);
            this.appearances[m].setMaterial(null);
          }
          this.appearances[m] = null;
        }
        this.appearances = null;
      }
      if (this.indexBuffers != null)
      {
        for (int m = 0; m < this.indexBuffers.length; m++)
          this.indexBuffers[m] = null;
        this.indexBuffers = null;
      }
      if (this.materials != null)
      {
        for (int m = 0; m < this.materials.length; m++)
          this.materials[m] = null;
        this.materials = null;
      }
      this.positionArray = null;
      this.normalArray = null;
      this.texCoordArray = null;
      this.transform = null;
    }
    else
    {
      System.out.println("KMesh already destroyed!");
    }
  }

  /**
   * Gives one appearance the shared PolygonMode for a flag combination, creating and caching that
   * mode on first use. Example: flags 5 (SHADING_FLAG with CULLING_FLAG) gives smooth shading, no
   * perspective correction and no face culling. An appIndex or flags value at or beyond the array
   * lengths is ignored.
   */
  public void applyPolygonMode(int appIndex, int flags)
  {
    if ((appIndex < this.appearances.length) && (flags < polygonModes.length))
    {
      if (polygonModes[flags] == null)
      {
        polygonModes[flags] = new PolygonMode();
        if ((flags & SHADING_FLAG) != 0)
          polygonModes[flags].setShading(PolygonMode.SHADE_SMOOTH);
        else
          polygonModes[flags].setShading(PolygonMode.SHADE_FLAT);
        if ((flags & PERSPECTIVE_FLAG) != 0)
          polygonModes[flags].setPerspectiveCorrectionEnable(true);
        else
          polygonModes[flags].setPerspectiveCorrectionEnable(false);
        // A set CULLING_FLAG draws both faces; a clear one culls back faces.
        if ((flags & CULLING_FLAG) != 0)
          polygonModes[flags].setCulling(PolygonMode.CULL_NONE);
        else
          polygonModes[flags].setCulling(PolygonMode.CULL_BACK);
      }
      this.appearances[appIndex].setPolygonMode(polygonModes[flags]);
    }
  }

  /**
   * Sets the same Fog on every existing appearance; passing null removes fog from all of them.
   */
  public void setFog2(Fog fogObj)
  {
    if (this.appearances != null)
    {
      for (int m = 0; m < this.appearances.length; m++)
        if (this.appearances[m] != null)
          this.appearances[m].setFog(fogObj);
    }
  }

  public int getAppearanceCount()
  {
    if (this.appearances != null)
      return this.appearances.length;
    return 0;
  }

  /**
   * Finds the largest squared length among the first numVerts xyz triples, takes its square root
   * and multiplies by scale, so the radius matches the scaled positions. Example: vertices (3,4,0)
   * and (1,1,1) give 25 and 3, so with scale 0.5 the radius is 2.5. With numVerts 0 the radius is
   * 0; scale must be set first.
   */
  public void computeBoundingRadius(short[] verts, int numVerts)
  {
    float f1 = 0.0F;
    for (int m = 0; m < numVerts * 3; m += 3)
    {
      // Each product is computed in float, so large coordinates cannot overflow int arithmetic.
      float f2 = (float)verts[m] * verts[m] + (float)verts[(m + 1)] * verts[(m + 1)] + (float)verts[(m + 2)] * verts[(m + 2)];
      if (f2 > f1)
        f1 = f2;
    }
    this.boundingRadius = ((float)Math.sqrt(f1) * this.scale);
  }

  /**
   * Only the translation is replaced; rotation and scale already in the transform are kept, and
   * inactive meshes keep their previous transform.
   */
  public void updateTransform()
  {
    if (this.active)
    {
      // Overwrite the translation column with the current offset
      this.transform.get(tmpMatrix);
      tmpMatrix[3] = this.offset[0];
      tmpMatrix[7] = this.offset[1];
      tmpMatrix[11] = this.offset[2];
      this.transform.set(tmpMatrix);
    }
  }

  /**
   * Draws only when the mesh is active and is either unculled or forced. Each successful draw
   * increments MainCanvas.meshDrawCount; an exception from rendering is swallowed, so that mesh is
   * simply not counted.
   */
  public void render(Graphics3D target, boolean forceRender)
  {
    if (!this.culled || forceRender)
    {
      if (this.active)
      {
        try
        {
          target.render(this.mesh, this.transform);
          MainCanvas.meshDrawCount += 1;
        }
        catch (Exception localException)
        {
        }
      }
    }
  }

  /**
   * Returns null when the header size is not 24 or the vertex or submesh count is not positive,
   * and also after any read or construction exception, which is passed to Main.reportError.
   * Progress is reported at the start and after positions, normals and texture coordinates, and
   * advanceStep runs once on success.
   */
  public static SceneMesh load(DataInputStream input, float scale)
  {
    Resources.setProgress(0, false);
    try
    {
      // Header: size, vertex count, two unused ints, submesh count, feature flags
      int[] meshHeader = { 0, 0, 0, 0, 0, 0 };
      for (int m = 0; m < meshHeader.length; m++)
        meshHeader[m] = input.readInt();
      // The first int must equal the header length in bytes: 6 ints of 4 bytes each, so 24.
      if (meshHeader[0] == meshHeader.length << 2)
      {
        int vertexCount = meshHeader[1];
        int submeshCount = meshHeader[4];
        if ((vertexCount > 0) && (submeshCount > 0))
        {
          SceneMesh resultMesh = new SceneMesh();
          resultMesh.scale = scale;
          int hasNormals = (meshHeader[5] & 0x1) != 0 ? 1 : 0;
          int hasTexCoords = (meshHeader[5] & 0x2) != 0 ? 1 : 0;
          Resources.setProgress(0, true);
          short[] vertices = new short[vertexCount * 3];
          for (int t = 0; t < vertices.length; t++)
            vertices[t] = input.readShort();
          // Three components of 2 bytes each, matching the short positions read above.
          resultMesh.positionArray = new VertexArray(vertexCount, 3, 2);
          resultMesh.positionArray.set(0, vertexCount, vertices);
          // The radius comes from the raw positions, and the scale set above is applied to it.
          resultMesh.computeBoundingRadius(vertices, vertexCount);
          vertices = null;
          Resources.setProgress(64, true);
          byte[] normals;
          if (hasNormals != 0)
          {
            normals = new byte[vertexCount * 3];
            for (int m = 0; m < normals.length; m++)
              normals[m] = input.readByte();
            // Normals are stored as one signed byte per component.
            resultMesh.normalArray = new VertexArray(vertexCount, 3, 1);
            resultMesh.normalArray.set(0, vertexCount, normals);
            normals = null;
          }
          Resources.setProgress(128, true);
          if (hasTexCoords != 0)
          {
            short[] texCoords = new short[vertexCount * 2];
            for (int t = 0; t < texCoords.length; t++)
              texCoords[t] = input.readShort();
            resultMesh.texCoordArray = new VertexArray(vertexCount, 2, 2);
            resultMesh.texCoordArray.set(0, vertexCount, texCoords);
            texCoords = null;
          }
          int[] submeshHeader = new int[2];
          int[] materialData = new int[5];
          resultMesh.appearances = new Appearance[submeshCount];
          resultMesh.materials = new Material[submeshCount];
          resultMesh.indexBuffers = new IndexBuffer[submeshCount];
          Resources.setProgress(192, true);
          for (int m = 0; m < submeshCount; m++)
          {
            // Each submesh record holds two ints (strip count, index count), five material ints
            // (diffuse, ambient, emissive and specular colours, then shininess), the strip lengths
            // as ints and the indices as shorts.
            for (int k = 0; k < submeshHeader.length; k++)
              submeshHeader[k] = input.readInt();
            for (int k = 0; k < materialData.length; k++)
              materialData[k] = input.readInt();
            int[] stripLengths = new int[submeshHeader[0]];
            int[] indices = new int[submeshHeader[1]];
            for (int k = 0; k < submeshHeader[0]; k++)
              stripLengths[k] = input.readInt();
            for (int k = 0; k < submeshHeader[1]; k++)
              indices[k] = (input.readShort() & 0x7FFF);
            resultMesh.indexBuffers[m] = new TriangleStripArray(indices, stripLengths);
            resultMesh.materials[m] = new Material();
            resultMesh.materials[m].setColor(Material.DIFFUSE, materialData[0]);
            resultMesh.materials[m].setColor(Material.AMBIENT, materialData[1]);
            resultMesh.materials[m].setColor(Material.EMISSIVE, materialData[2]);
            resultMesh.materials[m].setColor(Material.SPECULAR, materialData[3]);
            resultMesh.materials[m].setShininess(materialData[4]);
            resultMesh.appearances[m] = new Appearance();
            resultMesh.appearances[m].setMaterial(resultMesh.materials[m]);
            resultMesh.appearances[m].setTexture(0, null);
            indices = null;
            stripLengths = null;
          }
          materialData = null;
          submeshHeader = null;
          resultMesh.vertexBuffer = new VertexBuffer();
          // scale is the position scale with no bias, so the stored shorts are multiplied by scale
          // when rendered, matching the scaled boundingRadius.
          resultMesh.vertexBuffer.setPositions(resultMesh.positionArray, scale, null);
          resultMesh.vertexBuffer.setNormals(resultMesh.normalArray);
          // Texture coordinates are also scaled by a fixed factor; a null normal or texture array
          // leaves that attribute unset.
          resultMesh.vertexBuffer.setTexCoords(0, resultMesh.texCoordArray, 30 * 1 / 7680.0F, null);
          resultMesh.mesh = new Mesh(resultMesh.vertexBuffer, resultMesh.indexBuffers, resultMesh.appearances);
          Resources.advanceStep();
          return resultMesh;
        }
      }
      return null;
    }
    catch (Exception error)
    {
      Main.reportError(error.toString());
    }
    return null;
  }
}
