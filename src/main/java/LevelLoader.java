/*
 * Turns level data read from a stream into renderable track geometry. readLevel fills the shared
 * static segments array from fixed 32-byte records. buildLevel derives each segment's vectors and
 * edge points from its neighbours, treating the array as a closed loop, and packs consecutive
 * segments into SceneMesh batches using the static vertex, normal and index buffers that writeQuad
 * fills. attach and detach pass those batches to SceneRenderer, and setFadeColor changes two of
 * the shared materials, so both need buildLevel to have run first. release drops all of it, and
 * readPreview reads the same record layout but keeps only scaled x and z points.
 */
import java.io.DataInputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class LevelLoader {
    /**
     * Filled by readLevel. buildLevel reads segments[1] before any index wraps, so it needs at
     * least two entries.
     */
    public static Segment[] segments = null; // all level segments

    public static SceneMesh[] groups;
    /**
     * Number of segments packed into one SceneMesh, taken from Setup.settingsInts[1] on each
     * buildLevel call.
     */
    public static int batchSize;
    public static final float defaultScale = 2.0f;
    /**
     * Scratch buffer for the batch being built, reallocated per batch: 12 shorts per quad, holding
     * coordinates multiplied by 10 and truncated to short.
     */
    public static short[] vertexData;
    /**
     * Per-vertex normals in the same layout as vertexData, each component multiplied by 127 so a
     * unit vector fits in a byte.
     */
    public static byte[] normalData;
    /**
     * Strip lengths, one array per material block, indexed by quad number within that block.
     * writeQuad sets every entry it touches to 4.
     */
    public static int[][] indexData = new int[5][];
    public static int batchCount;
    public static int materialCount;
    /**
     * One Material and Appearance per block. Slot 4 is filled only when materialCount is 5.
     */
    public static Material[] materials = {null, null, null, null, null};
    public static Appearance[] appearances = {null, null, null, null, null};
    
    // start of each material's block, in quads per segment
    public static final int[] sideOffsets = {0,1,2,4,6};
        
    public static void init() {
    
    }
    
    /*
     * Compute segment geometry and build the level meshes in batches.
     */
    public static void buildLevel(int[] materialColors)
    {
    	int
    		i,
    		j,
    		p1,
    		p2;
    	
    	// Blocks 0 to 3 are always built. Block 4 is filled by the extra quads written inside the
    	// settingsBools[3] branch below, so the count must agree with that branch.
    	if(Setup.settingsBools[3])
    		materialCount = 5;
    	else
    		materialCount = 4;
    	
    	Resources.setProgress(0, true);
    	    	
    	batchSize = Setup.settingsInts[1];
    	
    	int[] tmpVec = {0,0,0};
    	
    	// p1 is the previous index and p2 the next, both wrapping. With 4 segments, segment 0 uses
    	// 3 and 1, and segment 3 uses 2 and 0.
    	p1 = (segments.length-1);
    	p2 = 1;
    	for (i = 0; i < segments.length; i++)
    	{
    		// to-next vector: next segment - base
    		GameUtil.subtractFixed(segments[p2].base, segments[i].base, segments[i].toNext);
    		GameUtil.normalizeFixed(segments[i].toNext);
    		// direction vector: next segment - prev base
    		GameUtil.subtractFixed(segments[p2].base, segments[p1].base, segments[i].direction);	// direction vector
    		GameUtil.normalizeFixed(segments[i].direction);
    		// normal vector: cross lateral, direction
    		GameUtil.crossFixed(segments[i].lateral, segments[i].direction, segments[i].normal);
    		// Horizontal is direction crossed with the fixed Y unit vector, so it stays in the
    		// ground plane whatever the segment's tilt.
    		GameUtil.crossFixed(segments[i].direction, GameUtil.FIXED_UNIT_Y, segments[i].horizontal);
    		// store quad/strip edges
    		GameUtil.addScaledFixed(segments[i].base, segments[i].lateral, segments[i].width, segments[i].right); 			// r0
    		GameUtil.addScaledFixed(segments[i].base, segments[i].lateral, -segments[i].width, segments[i].left);    		// l0
    		// The outer edge points sit a further defaultScale along lateral beyond the road edge
    		// and are then raised defaultScale along the normal, forming a raised lip on each
    		// side.
    		GameUtil.addScaledFixed(segments[i].right, segments[i].lateral, GameUtil.toFixed(defaultScale), segments[i].rightOuter);	// r1
    		GameUtil.addScaledFixed(segments[i].rightOuter, segments[i].normal, GameUtil.toFixed(defaultScale), segments[i].rightOuter);	// r1b
    		GameUtil.addScaledFixed(segments[i].left, segments[i].lateral, GameUtil.toFixed(-defaultScale), segments[i].leftOuter);   // l1
    		GameUtil.addScaledFixed(segments[i].leftOuter, segments[i].normal, GameUtil.toFixed(defaultScale), segments[i].leftOuter);   // l1b
    		// store side face normals
    		GameUtil.addScaledFixed(segments[i].normal, segments[i].lateral, GameUtil.toFixed(-1.0f), segments[i].rightSideNormal);			// right side
    		GameUtil.normalizeFixed(segments[i].rightSideNormal);
    		GameUtil.addFixed(segments[i].normal, segments[i].lateral, segments[i].leftSideNormal);											// left side
    		GameUtil.normalizeFixed(segments[i].leftSideNormal);			
    		// store light line
    		GameUtil.addScaledFixed(segments[i].base, segments[i].lateral, segments[i].width >> 1, segments[i].lightRight);
    		GameUtil.addScaledFixed(segments[i].base, segments[i].lateral, -segments[i].width >> 1, segments[i].lightLeft);
    		
    		p1++;
    		p2++;
    		if (p2 >= segments.length)
    			p2 = 0;
    		if (p1 >= segments.length)
    			p1 = 0;  
    	}

    	// calculate side angle
    	p2 = 1;
    	int[] tmpVec1 = {0,0,0};
    	int[] tmpVec2 = {0,0,0};
    	
    	for (i = 0; i < segments.length; i++)
    	{
    		// sideAngle is the dot product of this segment's heading flattened to the ground plane
    		// with the next segment's lateral flattened the same way.
    		GameUtil.crossFixed(segments[i].direction, GameUtil.FIXED_UNIT_Y, tmpVec1);
    		GameUtil.crossFixed(segments[p2].lateral, GameUtil.FIXED_UNIT_Y, tmpVec2);
    		segments[i].sideAngle = GameUtil.dotFixed(tmpVec1, tmpVec2);	

    		p2++;
    		if (p2 >= segments.length) p2 = 0; 
    	}
	    	
    	// calculate mid points and averaged normals towards the next segment
    	p2 = 1;
    	// Each mid point averages a segment's edge point with the same point on the next segment,
    	// wrapping at the end. This halves every segment into two quads along its length.
    	for (i = 0; i < segments.length; i++)
    	{        		
    		// MID points
    		GameUtil.addFixed(segments[i].right, segments[p2].right, segments[i].rightMid);
    		GameUtil.scaleFixed(segments[i].rightMid, GameUtil.toFixed(0.5f), segments[i].rightMid);
    		GameUtil.addFixed(segments[i].left, segments[p2].left, segments[i].leftMid);
    		GameUtil.scaleFixed(segments[i].leftMid, GameUtil.toFixed(0.5f), segments[i].leftMid);
    		GameUtil.addFixed(segments[i].rightOuter, segments[p2].rightOuter, segments[i].rightOuterMid);
    		GameUtil.scaleFixed(segments[i].rightOuterMid, GameUtil.toFixed(0.5f), segments[i].rightOuterMid);
    		GameUtil.addFixed(segments[i].leftOuter, segments[p2].leftOuter, segments[i].leftOuterMid);
    		GameUtil.scaleFixed(segments[i].leftOuterMid, GameUtil.toFixed(0.5f), segments[i].leftOuterMid);
    		
    		// NORMALS
    		// top
    		GameUtil.addFixed(segments[i].normal, segments[p2].normal, segments[i].midNormal);
    		GameUtil.normalizeFixed(segments[i].midNormal);        	        	
    		// bottom
    		GameUtil.addFixed(segments[i].base, segments[p2].base, tmpVec1);
    		GameUtil.scaleFixed(tmpVec1, GameUtil.toFixed(0.5f), tmpVec1);
    		GameUtil.subtractFixed(segments[i].rightMid, tmpVec1, segments[i].bottomNormal);
    		GameUtil.normalizeFixed(segments[i].bottomNormal);
    		// right side
    		GameUtil.addFixed(segments[i].rightSideNormal, segments[p2].rightSideNormal, segments[i].rightSideMidNormal);
    		GameUtil.normalizeFixed(segments[i].rightSideMidNormal);
    		// left side
    		GameUtil.addFixed(segments[i].leftSideNormal, segments[p2].leftSideNormal, segments[i].leftSideMidNormal);
    		GameUtil.normalizeFixed(segments[i].leftSideMidNormal);
    		
    		p1++;
    		p2++;
    		if (p2 >= segments.length) p2 = 0;              
       	}
    	
    	// BUILD MESH
    	groups = new SceneMesh[(segments.length + batchSize - 1) / batchSize];

    	// groups uses ceiling division, so 25 segments with batchSize 10 give 3 groups, the last
    	// one holding 5. p walks segments across all batches and q is always p's successor,
    	// wrapping to 0.
    	int p = 0, q = 1;
    	for (i = 0; i < materialCount; i++)
    	{
    		// Ambient and diffuse both take the caller's colour for that block, so materialColors
    		// needs at least materialCount entries.
    		materials[i] = new Material();
    		materials[i].setColor(Material.AMBIENT, materialColors[i]);
    		materials[i].setColor(Material.DIFFUSE, materialColors[i]);
    		materials[i].setColor(Material.SPECULAR, 0xFFFFFFFF);
    		materials[i].setShininess(100.0f);
    		
    		appearances[i] = new Appearance();
    		appearances[i].setTexture(0, null);
    		// Fog is attached only when settingsBools[7] is set and is taken from SceneRenderer at
    		// build time.
    		if (Setup.settingsBools[7])
    			appearances[i].setFog(SceneRenderer.getFog());
    		appearances[i].setMaterial(materials[i]);
    	}
    		
    	for (j = 0; j < groups.length; j++)
    	{    		
    		// The final batch is clamped to the segments left. With 25 segments, batchSize 10 and
    		// p = 20, batchCount becomes 5.
    		batchCount = batchSize;
    		if (batchCount >= segments.length - p)
    			batchCount = (segments.length - p);
    		
    		// vertex data
    		// each quad is a strip of 4 vertices
    		vertexData = new short[batchCount * 4 * 3 * 9]; // 9 quads * 4 vertices * 3 coordinates per segment
    		// Each segment contributes 9 quads in total: 1 in block 0, 1 in block 1, 2 in block 2,
    		// 2 in block 3 and 3 in block 4. This matches the gaps in sideOffsets and the index
    		// array sizes below.
    		normalData = new byte[batchCount * 4 * 3 * 9]; 
    		indexData[0] = new int[batchCount];	// road, first half
    		indexData[1] = new int[batchCount];	// road, second half
    		indexData[2] = new int[batchCount * 2];	// sides, first half
    		indexData[3] = new int[batchCount * 2];	// sides, second half
    		indexData[4] = new int[batchCount * 3];	// light
	    	
	    	groups[j] = new SceneMesh(materialCount);
	    	
	    	int iter;
	    	// create segments
	    	for (iter = 0; iter < batchSize; iter++)
	    	{    		
	    		// Road quads use slot iter in blocks 0 and 1. Side quads use slot 2*iter for the
	    		// right side and 2*iter+1 for the left in blocks 2 and 3. Extra quads use 3*iter
	    		// to 3*iter+2 in block 4.
	    		int coord_index = iter;
	    		// road, first half
    		writeQuad(coord_index, 0, segments[p].right, segments[p].left, segments[p].rightMid, segments[p].leftMid, segments[p].normal, segments[p].midNormal);
    		// road, second half
    		writeQuad(coord_index, 1, segments[p].rightMid, segments[p].leftMid, segments[q].right, segments[q].left, segments[p].midNormal, segments[q].normal);
    		// right side
    		coord_index += iter; // next tile
    		writeQuad(coord_index, 2, segments[p].rightOuter, segments[p].right, segments[p].rightOuterMid, segments[p].rightMid, segments[p].rightSideNormal, segments[p].rightSideMidNormal);
    		writeQuad(coord_index, 3, segments[p].rightOuterMid, segments[p].rightMid, segments[q].rightOuter, segments[q].right, segments[p].rightSideMidNormal, segments[q].rightSideNormal);
	    		// left side
    		coord_index++; // next strip
    		writeQuad(coord_index, 2, segments[p].left, segments[p].leftOuter, segments[p].leftMid, segments[p].leftOuterMid, segments[p].leftSideNormal, segments[p].leftSideMidNormal);
    		writeQuad(coord_index, 3, segments[p].leftMid, segments[p].leftOuterMid, segments[q].left, segments[q].leftOuter, segments[p].leftSideMidNormal, segments[q].leftSideNormal);
	    			    		
	    		// Three extra quads enclose the space below the track: a left wall dropping 4.4
	    		// along -normal from leftOuter, a bottom joining the two lowered points, and a
	    		// right wall rising back to rightOuter. Each uses outward or downward normals.
	    		if(Setup.settingsBools[3]) {
	    			int[] loc1 = {0,0,0};
			    	int[] loc1b = {0,0,0};
	    			int[] loc2 = {0,0,0};
	    			int[] loc2b = {0,0,0};
	    			int[] neg_up1 = {0,0,0};
	    			int[] neg_up2 = {0,0,0};
	    			int[] neg_dn1 = {0,0,0};
	    			int[] neg_dn2 = {0,0,0};
	    			
	    			GameUtil.addScaledFixed(segments[p].rightOuter, segments[p].normal, GameUtil.toFixed(-4.4f), loc1b);
		    		GameUtil.addScaledFixed(segments[p].leftOuter, segments[p].normal, GameUtil.toFixed(-4.4f), loc1);
		    		GameUtil.addScaledFixed(segments[q].rightOuter, segments[q].normal, GameUtil.toFixed(-4.4f), loc2b);
		    		GameUtil.addScaledFixed(segments[q].leftOuter, segments[q].normal, GameUtil.toFixed(-4.4f), loc2);
	    			
	    			GameUtil.scaleFixed(segments[p].lateral, GameUtil.toFixed(-1.0f), neg_up1);
	    			GameUtil.scaleFixed(segments[q].lateral, GameUtil.toFixed(-1.0f), neg_up2);
	    			
	    			GameUtil.scaleFixed(segments[p].normal, GameUtil.toFixed(-1.0f), neg_dn1);
	    			GameUtil.scaleFixed(segments[q].normal, GameUtil.toFixed(-1.0f), neg_dn2);
	    			
	    			writeQuad(iter * 3, 4, segments[p].leftOuter, loc1, segments[q].leftOuter, loc2, neg_up1, neg_up2);
	    			writeQuad(iter * 3 + 1, 4, loc1, loc1b, loc2, loc2b, neg_dn1, neg_dn2);
	    			writeQuad(iter * 3 + 2, 4, loc1b, segments[p].rightOuter, loc2b, segments[q].rightOuter, segments[p].lateral, segments[q].lateral);
	    		}
	    		// update progress
	    	    Resources.setProgress((256 * p) / (segments.length + 1), true);
	    		// The loop stops when p reaches the last segment, which ends a short final batch
	    		// early. Because q has wrapped, the last segment's second half joins segment 0.
	    		p++;
	    		q++;
	    		if(q >= segments.length)
	    			q = 0;
	    		if(p == segments.length)
	    			break;
	    	}
	    	
	    	// center vertex data around middle of the selection cube
	    	float[] min = {vertexData[0], vertexData[1], vertexData[2]};
	    	// The bounding box is taken over the already quantised shorts, across the whole
	    	// buffer.
	    	float[] max = {vertexData[0], vertexData[1], vertexData[2]};
	    	
	    	for (i = 0; i < vertexData.length / 3; i++)
	    	{
	    		if (vertexData[i * 3] > max[0]) max[0] = vertexData[i * 3];
	    		if (vertexData[i * 3 + 1] > max[1]) max[1] = vertexData[i * 3 + 1];
	    		if (vertexData[i * 3 + 2] > max[2]) max[2] = vertexData[i * 3 + 2];
	    		if (vertexData[i * 3] < min[0]) min[0] = vertexData[i * 3];
	    		if (vertexData[i * 3 + 1] < min[1]) min[1] = vertexData[i * 3 + 1];
	    		if (vertexData[i * 3 + 2] < min[2]) min[2] = vertexData[i * 3 + 2];
	    	}
	    	
	    	float[] offset = {0.0f, 0.0f, 0.0f};
	    	float[] size = {0.0f, 0.0f, 0.0f};
	    	    	
	    	// offset is the box centre. Subtracting it from every vertex centres the batch on the
	    	// origin before it is stored as shorts.
	    	GameUtil.addFloat(max,min,offset);
	    	GameUtil.scaleFloat(offset,0.5f,offset);
	    	GameUtil.subtractFloat(max,min,size);
	    		    	
	    	for (i = 0; i < vertexData.length / 3; i++)
	    	{
	    		// Compound assignment casts back to short, so each centred coordinate is
	    		// truncated.
	    		vertexData[i * 3] -= offset[0];
	    		vertexData[i * 3 + 1] -= offset[1];
	    		vertexData[i * 3 + 2] -= offset[2];
	    	}        	
	    	
	    	if(batchCount > 0) {
	    		// A scale of 0.1 undoes the factor of 10 applied in writeQuad. The offset is
	    		// converted into the same world units so the group can be placed back where it
	    		// was.
	    		groups[j].scale = 0.1f;
	    		groups[j].offset[0] = offset[0] * groups[j].scale;
	    		groups[j].offset[1] = offset[1] * groups[j].scale;
	    		groups[j].offset[2] = offset[2] * groups[j].scale;

	    		// Component size 2 matches the short positions and 1 matches the byte normals.
	    		// Each has length/3 vertices.
	    		groups[j].positionArray = new VertexArray(vertexData.length / 3, 3, 2);
	    		groups[j].positionArray.set(0, vertexData.length / 3, vertexData);			
	    		groups[j].normalArray = new VertexArray(normalData.length / 3, 3, 1);
	    		groups[j].normalArray.set(0,normalData.length / 3, normalData);

	    		groups[j].vertexBuffer = new VertexBuffer();
	    		groups[j].vertexBuffer.setPositions(groups[j].positionArray, groups[j].scale, null);
	    		groups[j].vertexBuffer.setNormals(groups[j].normalArray);

	    		for (i = 0; i < materialCount; i++)
	    		{
	    			// This uses implicit indices: the first argument is the block's starting
	    			// vertex. For example, with batchCount 10 and block 2, that is 10*2*4 = 80.
	    			// Each strip length comes from indexData[i] and is always 4.
	    			groups[j].indexBuffers[i] = new TriangleStripArray(batchCount * sideOffsets[i] * 4, indexData[i]);
	    			groups[j].materials[i] = materials[i];
	    			groups[j].appearances[i] = appearances[i];
	    			// The polygon mode code passed to applyPolygonMode depends on the combination
	    			// of settingsBools[5] and settingsBools[3].
	    			if (Setup.settingsBools[5])
	    			{
	    				if (Setup.settingsBools[3]) {
	    					groups[j].applyPolygonMode(i, 1);
	    				} else {
	    					groups[j].applyPolygonMode(i, 5);
	    				}

	    			}
	    			else
	    			{
	    				if (Setup.settingsBools[3]) {
	    					groups[j].applyPolygonMode(i, 0);
	    				} else {
	    					groups[j].applyPolygonMode(i, 4);
	    				}

	    			}
	    		}

	    		groups[j].mesh = new Mesh(groups[j].vertexBuffer, groups[j].indexBuffers, groups[j].appearances);
	    		// The bounding radius is computed on the centred quantised coordinates, before any
	    		// scaling.
	    		groups[j].computeBoundingRadius(vertexData, vertexData.length / 3);

	    		groups[j].transform.setIdentity();
	    		groups[j].mesh.scale(1f, 1f, 1f);
	    		groups[j].updateTransform();
	    	}
	    	// Both scratch buffers are dropped after every batch, but indexData arrays stay
	    	// referenced until release.
	    	vertexData = null;
	    	normalData = null;
    	}
    	// update progress
    	Resources.advanceStep();
    }
	
    /**
     * Writes one quad as a 4-vertex strip. The vertex pointer is the quad slot plus the block
     * start. For example, with batchCount 10, tri_index 2 and coord_index 5: 5*12 + 2*12*10 = 300.
     * Vertices are stored in the order b, a, d, c; the first pair gets up1 and the second pair
     * gets up2.
     */
    private static void writeQuad(int coord_index, int tri_index, int[] a, int[] b, int[] c, int[] d, int[] up1, int[] up2)
    {
    	int vptr = (coord_index * 3 * 4) + (sideOffsets[tri_index] * 3 * 4 * batchCount); // quad offset + material block offset
    	
    	// vertices
    	vertexData[vptr + 0] = (short)(GameUtil.fixedToFloat(b[0]) * 10.0f);
    	vertexData[vptr + 1] = (short)(GameUtil.fixedToFloat(b[1]) * 10.0f);
    	vertexData[vptr + 2] = (short)(GameUtil.fixedToFloat(b[2]) * 10.0f);
		
    	vertexData[vptr + 3] = (short)(GameUtil.fixedToFloat(a[0]) * 10.0f);
    	vertexData[vptr + 4] = (short)(GameUtil.fixedToFloat(a[1]) * 10.0f);
    	vertexData[vptr + 5] = (short)(GameUtil.fixedToFloat(a[2]) * 10.0f);

    	vertexData[vptr + 6] = (short)(GameUtil.fixedToFloat(d[0]) * 10.0f);
    	vertexData[vptr + 7] = (short)(GameUtil.fixedToFloat(d[1]) * 10.0f);
    	vertexData[vptr + 8] = (short)(GameUtil.fixedToFloat(d[2]) * 10.0f);

    	vertexData[vptr + 9] = (short)(GameUtil.fixedToFloat(c[0]) * 10.0f);
    	vertexData[vptr + 10] = (short)(GameUtil.fixedToFloat(c[1]) * 10.0f);
    	vertexData[vptr + 11] = (short)(GameUtil.fixedToFloat(c[2]) * 10.0f);        	
    	// normals
    	normalData[vptr + 0] = normalData[vptr + 3] = (byte)(GameUtil.fixedToFloat(up1[0]) * 127.0f);
    	normalData[vptr + 1] = normalData[vptr + 4] = (byte)(GameUtil.fixedToFloat(up1[1]) * 127.0f);
    	normalData[vptr + 2] = normalData[vptr + 5] = (byte)(GameUtil.fixedToFloat(up1[2]) * 127.0f);
    	
    	normalData[vptr + 6] = normalData[vptr + 9] = (byte)(GameUtil.fixedToFloat(up2[0]) * 127.0f);
    	normalData[vptr + 7] = normalData[vptr + 10] = (byte)(GameUtil.fixedToFloat(up2[1]) * 127.0f);
    	normalData[vptr + 8] = normalData[vptr + 11] = (byte)(GameUtil.fixedToFloat(up2[2]) * 127.0f);
    	
       	// The strip length of 4 is recorded at the same slot index, which the TriangleStripArray
       	// later reads.
       	indexData[tri_index][coord_index] = 4;
    }
	
    public static void release()
    {
    	int i;
    	
    	// Each segment is released before its slot is cleared, and the same is done for groups via
    	// destroy.
    	if (segments != null)
    	{
    		for (i = 0; i < segments.length; i++)
    		{
    			segments[i].release();
    			segments[i] = null;
    		}
    		
    		segments = null;
    	}
    	
    	if (groups != null)
    	{
    		for (i = 0; i < groups.length; i++)
    		{
    			groups[i].destroy();
    			groups[i] = null;
    		}
    		
    		groups = null;
    	}
    	
    	if (indexData != null)
    	{
    		for (i = 0; i < indexData.length; i++)
    			indexData[i] = null;
    	}
    	
    	// Fog and material are unhooked from each Appearance before it is dropped. Slots that were
    	// never built are simply set to null.
    	for (i = 0; i < appearances.length; i++)
    	{
    		if (appearances[i] != null)
    		{
    			appearances[i].setFog(null);
    			appearances[i].setMaterial(null);
    		}
    		appearances[i] = null;    		
    	}
    	
    	for (i = 0; i < materials.length; i++)
    		materials[i] = null;
    	
    	vertexData = null;
    	normalData = null;
    }
    
    /**
     * Stops at the first null group or group without a mesh and returns false. Groups already
     * added before that point stay in SceneRenderer.
     */
    public static boolean attach() {
    	if (groups != null)
    	{
    		for (int i = 0; i < groups.length; i++)
    		{
    			if (groups[i] == null) return false;
    			if (groups[i].mesh == null) return false;
    			SceneRenderer.addMesh(groups[i]);
    		}
    	}
    	else return false;
    
    	return true;
    }
    
    /**
     * Mirrors attach. A false result can leave earlier groups removed and later ones still
     * attached.
     */
    public static boolean detach() {
    	if (groups != null)
    	{
    		for (int i = 0; i < groups.length; i++)
    		{
    			if (groups[i] == null) return false;
    			if (groups[i].mesh == null) return false;
    			SceneRenderer.removeMesh(groups[i]);
    		}
    	}
    	else return false;
    
    	return true;
    }
        
    /**
     * Requires buildLevel to have created materials 2 and 3. alpha is turned into a 0 to 256
     * weight for blendColor against 0, once for each of two base colours. redFlash only selects
     * the other pair of base colours.
     */
    public static void setFadeColor(float alpha, boolean redFlash) {
    	int d1;
    	int d2;
    	
		if(!redFlash) {
	    	d1 = GameUtil.blendColor(0x0040A0A0, 0, (int)(alpha * 256.0f));
	    	d2 = GameUtil.blendColor(0x00306060, 0, (int)(alpha * 256.0f));
		}
		else {
	    	d1 = GameUtil.blendColor(0x00E08040, 0, (int)(alpha * 256.0f));
	    	d2 = GameUtil.blendColor(0x00C06028, 0, (int)(alpha * 256.0f));		
		}
		
    	LevelLoader.materials[2].setColor(Material.EMISSIVE, d1);
    	LevelLoader.materials[3].setColor(Material.EMISSIVE, d2);
    }
    
    // read points from stream for preview image
    public static int[] readPreview(DataInputStream data, int previewSize)
    {
    	int
    		count,
    		i,
    		x, y,
    		minX = 0,
    		minY = 0,
    		maxX = 0,
    		maxY = 0,
    		width,
    		height,
    		size,
    		offsetX,
    		offsetY;
    	
    	int[] pntData = null;
    	
    	try
    	{
    		// Records follow the readLevel layout: 3 floats for base, 3 for lateral, then width
    		// and scale, 32 bytes in total. Only base x and z are kept.
    		count = data.readShort();

    		pntData = new int[count * 2];
   		
    		for (i = 0; i < count; i++)
    		{
    			// read base x
    			pntData[i * 2] = GameUtil.toFixed(data.readFloat() / 2.0f);
    			// skip base y
    			data.skipBytes(4);
    			// read base z
    			pntData[i * 2 + 1] = GameUtil.toFixed(data.readFloat() / 2.0f);
    			// skip lateral vector, width and scale
    			data.skipBytes(20);
    		
    			x = pntData[i * 2];
    			y = pntData[i * 2 + 1];

    			if (i == 0)
    			{
    				minX = maxX = x;
    				minY = maxY = y;
    			}
    			else
    			{
    				if (x < minX) minX = x;
    				if (x > maxX) maxX = x;
    				if (y < minY) minY = y;
    				if (y > maxY) maxY = y;
    			}
    		}
        	    
        	// The points are centred so the box middle lands on 0, then scaled by previewSize over
        	// the larger extent. For example, x from 10 to 30 gives width 20 and offsetX -20, so
        	// x=10 becomes -10. With previewSize 64 and size 20 that becomes -32, and x=30 becomes
        	// 32.
        	width = maxX - minX;
        	height = maxY - minY;
        	offsetX = -(width >> 1) - minX;
        	offsetY = -(height >> 1) - minY;
        	
        	size = ((width > height) ? width : height);
        	
        	// If every point is the same, size is 0 and the points are left unscaled to avoid
        	// dividing by zero.
        	if (size != 0)
        	{
        		for (i = 0; i < count; i++)
        		{
        			pntData[i * 2] = ((pntData[i * 2] + offsetX) * previewSize) / size;
        			pntData[i * 2 + 1] = ((pntData[i * 2 + 1] + offsetY) * previewSize) / size;
        		}
        	}
    	}
    	catch (Exception e)
    	{
    		// On a read error, the array built so far (or null if the count failed) is still
    		// returned.
    		Main.log("readFromStreamForPreview exception: " + e.toString());
    	}
    	
    	return pntData;
    }
    
	
    /*
     * read level segments from level file
     */
    public static boolean readLevel(DataInputStream levelData)
    {
    	int 
    		count = 0,
    		i;
    	float 
    		fx = 0.0f, 
    		fy = 0.0f, 
    		fz = 0.0f, 
    		fw = 0.0f, 
    		fh = 0.0f;
    	
    	Resources.setProgress(0, true);  
    	
    	try
    	{    		
    		// The count is read as a signed short. On any read failure, segments keeps the partly
    		// filled array and false is returned without advancing the load step.
    		count = levelData.readShort();
    		segments = new Segment[count];
    		
    		for (i = 0; i < count; i++)
    		{
    			segments[i] = new Segment();
    			// read base coordinates, lateral vector, width and scale
                fx = levelData.readFloat();  
                segments[i].base[0] = GameUtil.toFixed(fx);
    			fy = levelData.readFloat();  
                segments[i].base[1] = GameUtil.toFixed(fy);
    			fz = levelData.readFloat();  
                segments[i].base[2] = GameUtil.toFixed(fz);
                fx = levelData.readFloat(); 
                segments[i].lateral[0] = GameUtil.toFixed(fx);
                fy = levelData.readFloat();  
                segments[i].lateral[1] = GameUtil.toFixed(fy);
                fz = levelData.readFloat();  
                segments[i].lateral[2] = GameUtil.toFixed(fz);
                fw = levelData.readFloat();
                segments[i].width = GameUtil.toFixed(fw);
                fh = levelData.readFloat();
                segments[i].scale = GameUtil.toFixed(fh);
                
                // update progress
                Resources.setProgress((256 * (i+1)) / count, true);               
           }
    	}
    	catch (Exception e)
    	{
    		Main.log("Level read exception: " + e.toString());
    		return false;
    	}
    	
    	Resources.advanceStep();
    	
    	return true;
    }
}
