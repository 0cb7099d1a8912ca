/*
 * Keeps static scene state shared across frames: a singly linked list of SceneMesh objects headed
 * by firstMesh, the camera, one light, linear fog and a set of 2D background layers. init creates
 * the fog, transforms and background, and must run before setLight, updateCulling or renderScene.
 * updateCulling marks each active mesh as culled or visible from the camera position and
 * direction. drawBackground paints the backdrop with 2D Graphics, and renderScene draws every
 * active, unculled mesh. release destroys every listed mesh and drops the shared objects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

public class SceneRenderer
{
  public static Camera camera;
  public static Texture[] layers;
  public static int styleIndex;
  public static int wrapWidth;
  public static int layerColorTop;
  public static int layerColorBottom;
  public static float cullRadius;
  public static int[] cameraDirectionFixed = { 0, 0, 0 };
  public static float[] cameraDirection = { 0.0F, 0.0F, 0.0F };
  public static int[] layerOffsets = { 0, 0, 0 };
  public static int visibleMeshCount = 0;
  public static Light light;
  public static int backgroundColor;
  public static Transform cameraTransform;
  public static Transform lightTransform;
  public static float[] cameraPosition = { 0.0F, 0.0F, 0.0F };
  public static Fog fog;
  // Per style: x and y position pairs of the background layers after the first
  public static int[][] layerPositions = { { 24, -104, 120, 34, 280, -8 }, { 24, -94, 0, -40, 440, 0 }, { 24, -48, 220, 2, 60, 0 }, { 248, -64, 320, 48, 80, 44 } };
  public static int baseFogColor;
  // Head of the linked list of meshes to render
  public static SceneMesh firstMesh = null;
  public static Background background = null;
  public static float[] tmpMatrix = new float[16];

  /**
   * Fog runs linearly from a near distance of 50 plus 20 per step of settingsInts[2] out to
   * GameScene.farClip; setting 2, for example, gives a near distance of 90. The culling radius
   * also equals farClip.
   */
  public static void init(int fogColor)
  {
    baseFogColor = fogColor;
    fog = new Fog();
    fog.setColor(fogColor);
    fog.setMode(Fog.LINEAR);
    fog.setLinear(50.0F + 20.0F * Setup.settingsInts[2], GameScene.farClip);
    cameraTransform = new Transform();
    lightTransform = new Transform();
    background = new Background();
    // With colour clearing off, g3d.clear resets only depth, so whatever drawBackground painted
    // stays behind the 3D scene.
    background.setColorClearEnable(false);
    if (Setup.settingsBools[0])
      backgroundColor = 0x0;
    else
      backgroundColor = GameUtil.blendColor(0, fogColor, 192);
    cullRadius = GameScene.farClip;
  }

  /**
   * Each head is unlinked before destroy so that destroy finds next already null; the loop ends
   * when the list is empty.
   */
  public static void release()
  {
    while (firstMesh != null)
    {
      SceneMesh head = firstMesh;
      removeMesh(head);
      head.destroy();
    }
    fog = null;
    camera = null;
    light = null;
    cameraTransform = null;
    lightTransform = null;
    background = null;
    layers = null;
  }

  /**
   * Appends at the tail and returns false if the same object is already listed. The mesh's own
   * next is not reset, so any chain already hanging off it joins the list.
   */
  public static boolean addMesh(SceneMesh mesh)
  {
    if (firstMesh == null)
    {
      firstMesh = mesh;
      return true;
    }
    SceneMesh tmpMesh = firstMesh;
    while (tmpMesh != null)
    {
      if (tmpMesh == mesh)
        return false;
      tmpMesh = tmpMesh.next;
    }
    tmpMesh = firstMesh;
    while (tmpMesh.next != null)
      tmpMesh = tmpMesh.next;
    tmpMesh.next = mesh;
    return true;
  }

  /**
   * Unlinks the mesh and clears its next; returns false when the list is empty or does not contain
   * it.
   */
  public static boolean removeMesh(SceneMesh mesh)
  {
    if (firstMesh == null)
      return false;
    if (firstMesh == mesh)
    {
      firstMesh = mesh.next;
      mesh.next = null;
      return true;
    }
    SceneMesh tmpMesh = firstMesh;
    while (tmpMesh.next != null)
    {
      if (tmpMesh.next == mesh)
      {
        tmpMesh.next = mesh.next;
        mesh.next = null;
        return true;
      }
      tmpMesh = tmpMesh.next;
    }
    return false;
  }

  public static void setCamera(Camera cameraObj)
  {
    camera = cameraObj;
  }

  public static Camera getCamera()
  {
    return camera;
  }

  public static void clearCamera()
  {
    camera = null;
  }

  /**
   * wrapWidth is three screen widths. layerOffsets[1] is -2 or 0 layer widths depending on bit 0
   * of styleIdx, layerOffsets[2] is styleIdx widths minus 3 pixels, and layerOffsets[0] stays 0.
   * Example: with a 100-pixel first layer and styleIdx 1, layerOffsets[1] is 0 and layerOffsets[2]
   * is 97. layers[0] must not be null when layers is set.
   */
  public static void setBackgroundLayers(Texture[] layerTextures, int topColor, int bottomColor, int styleIdx)
  {
    layers = layerTextures;
    layerColorTop = topColor;
    layerColorBottom = bottomColor;
    if (layers != null)
    {
      wrapWidth = (MainCanvas.screenWidth * 3);
      styleIndex = styleIdx;
      layerOffsets[1] = ((-2 + (styleIdx << 1 & 0x3)) * layers[0].getWidth2());
      layerOffsets[2] = (-3 + styleIdx * layers[0].getWidth2());
    }
  }

  /**
   * The light is placed by a pure rotation of angle degrees about the given axis; a null light
   * leaves the previous transform as it was.
   */
  public static void setLight(Light lightObj, float angle, float axisX, float axisY, float axisZ)
  {
    light = lightObj;
    if (lightObj != null)
    {
      lightTransform.setIdentity();
      lightTransform.postRotate(angle, axisX, axisY, axisZ);
    }
  }

  public static Light getLight()
  {
    return light;
  }

  public static Fog getFog()
  {
    return fog;
  }

  public static void clearMeshFog()
  {
    if (firstMesh != null)
    {
      SceneMesh tmpMesh = firstMesh;
      while (tmpMesh != null)
      {
        tmpMesh.setFog2(null);
        tmpMesh = tmpMesh.next;
      }
    }
  }

  /**
   * Requires a camera. Inactive meshes are skipped and keep their last culled value, and
   * visibleMeshCount counts only meshes found visible in this pass.
   */
  public static void updateCulling()
  {
    if (firstMesh == null)
      return;
    SceneMesh tmpMesh = firstMesh;
    camera.getTranslation(cameraPosition);
    float[] diffVec = { 0.0F, 0.0F, 0.0F };
    float[] adjustedCamPos = { 0.0F, 0.0F, 0.0F };
    GameUtil.fixedToFloatVector(cameraDirectionFixed, cameraDirection);
    // The test sphere is centred half the culling radius ahead of the camera along
    // cameraDirection, which is converted from the fixed-point cameraDirectionFixed.
    GameUtil.addScaledFloat(cameraPosition, cameraDirection, cullRadius * 0.5F, adjustedCamPos);
    visibleMeshCount = 0;
    while (tmpMesh != null)
    {
      if (tmpMesh.active)
      {
        // A mesh is visible when it lies within range and not too far behind the view direction
        float totalRadius = cullRadius + tmpMesh.boundingRadius;
        float radiusSq = totalRadius * totalRadius;
        float distSq = 0.0F;
        GameUtil.subtractFloat(adjustedCamPos, tmpMesh.offset, diffVec);
        distSq = GameUtil.lengthSquaredFloat(diffVec);
        // Example: cullRadius 100 and boundingRadius 10 give 110, so a mesh centre up to 110 units
        // from the shifted point passes this first test.
        if (distSq < radiusSq)
        {
          float dot = 0.0F;
          dot = GameUtil.dotDifferenceFloat(tmpMesh.offset, cameraDirection, cameraPosition);
          if (dot < tmpMesh.boundingRadius)
          {
            tmpMesh.culled = false;
            visibleMeshCount += 1;
          }
          else
          {
            tmpMesh.culled = true;
          }
        }
        else
        {
          tmpMesh.culled = true;
        }
      }
      tmpMesh = tmpMesh.next;
    }
  }

  /**
   * When GameScene.flashTimer is non-zero, the whole screen and the fog take one of two flash
   * colours. Otherwise the fog returns to its base colour and either the layers or a flat
   * backgroundColor are painted.
   */
  public static void drawBackground(Graphics g)
  {
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    if (GameScene.flashTimer == 0)
    {
      if (fog != null)
        fog.setColor(baseFogColor);
      if (layers != null)
      {
        // The horizon moves with the view pitch, the layers scroll with the heading
        long dirX = GameUtil.tmpIntVecD[0];
        long dirY = GameUtil.tmpIntVecD[1];
        long dirZ = GameUtil.tmpIntVecD[2];
        // dirMag is the horizontal length of the direction vector, so dirY / dirMag acts as the
        // vertical slope that shifts the horizon.
        int dirMag = GameUtil.sqrtLongToFixed(dirX * dirX + dirZ * dirZ);
        // Subtraction binds before the shift, so this is half of the screen height minus the layer
        // height, which centres the first layer vertically.
        int newY = MainCanvas.screenHeight - layers[0].getHeight2() >> 1;
        int layerWidth = layers[0].getWidth2();
        // Each unit of heading moves the layers by a sixtieth of the screen width; for example,
        // heading 30 on a 240-pixel screen gives 120.
        int xOffset = (int)(GameScene.cameraHeading * MainCanvas.screenWidth / 60.0F);
        int offset2 = xOffset % layerWidth;
        newY += (int)(MainCanvas.screenHeight * dirY / dirMag);
        g.setColor(layerColorTop);
        g.fillRect(0, 0, MainCanvas.screenWidth, newY);
        g.setColor(layerColorBottom);
        g.fillRect(0, newY + layers[0].getHeight2(), MainCanvas.screenWidth, MainCanvas.screenHeight - newY + layers[0].getHeight2());
        // The first layer is painted twice, one layer width apart, so the scrolled strip covers
        // the gap left by the modulo.
        layers[0].setPosition(offset2, newY);
        layers[0].paint(g);
        layers[0].setPosition(offset2 - layerWidth, newY);
        layers[0].paint(g);
        for (int i = 0; i < layers.length - 1; i++)
        {
          int j = i << 1;
          if (layers[(i + 1)] != null)
          {
            // Layer i+1 uses layerOffsets[i], so layers[1] always has offset 0 and layers[2] uses
            // layerOffsets[1]. Positions beyond plus or minus wrapWidth move by twice wrapWidth so
            // the layer reappears on the other side.
            int xPos = xOffset + layerPositions[styleIndex][j] + layerOffsets[i];
            if (xPos > wrapWidth)
              xPos -= (wrapWidth << 1);
            if (xPos < -wrapWidth)
              xPos += (wrapWidth << 1);
            layers[(i + 1)].setPosition(xPos, newY + layerPositions[styleIndex][(j + 1)]);
            layers[(i + 1)].paint(g);
          }
        }
      }
      else
      {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }
    }
    else
    {
      if (!GameScene.lightFlashRed)
      {
        if (fog != null)
          fog.setColor(263200);
        g.setColor(263200);
      }
      else
      {
        if (fog != null)
          fog.setColor(3148812);
        g.setColor(3148812);
      }
      g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
  }

  /**
   * getTransform returns only the camera's generic matrix, so the translation is copied into its
   * last column before the camera is set. Lights are reset before and after so the light does not
   * stay on g3d for other rendering. Culled meshes are skipped because render is called without
   * forcing.
   */
  public static void renderScene(Graphics3D g3d)
  {
    camera.getTransform(cameraTransform);
    camera.getTranslation(cameraPosition);
    cameraTransform.get(tmpMatrix);
    tmpMatrix[3] = cameraPosition[0];
    tmpMatrix[7] = cameraPosition[1];
    tmpMatrix[11] = cameraPosition[2];
    cameraTransform.set(tmpMatrix);
    g3d.clear(background);
    g3d.setCamera(camera, cameraTransform);
    g3d.resetLights();
    if (light != null)
      g3d.addLight(light, lightTransform);
    SceneMesh m = firstMesh;
    while (m != null)
    {
      if (m.active)
        m.render(g3d, false);
      m = m.next;
    }
    g3d.resetLights();
  }
}
