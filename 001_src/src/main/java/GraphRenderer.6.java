/*
 * Draws a 3D graph's vertices, their attached vectors, overlay field arrows and labels onto an AWT
 * Graphics, and clips segments and polygons against a depth range before they are drawn. Each
 * vertex's screen position comes from pointList, where x and y are pixels and z is depth;
 * updatePointFlags and updateEdgeFlags fill endPoints and edgeStates with the projected tips of
 * vectors and polygon normals, and drawPoint reads those arrays. ensureNodeStates and
 * ensureEdgeStates must size those arrays before the update methods run. Colors are picked by
 * priority: selection and label states first, then the configured per-vertex, per-polygon or
 * uniform colors. setDeferred and setDirty manage extra per-vertex buffers for the depth-range
 * mode, and flag setters mirror each change into the backing Canvas2.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * Almost all state is public and shared with the base class; temporary vectors such as tmpPt1,
 * tmpPt3, tmpPt4 and lightD are reused across calls, so none of these methods can run concurrently
 * on one instance.
 */
public final class GraphRenderer extends Base {
  public ViewMapper canvas;
  public Base backing;
  /**
   * Multiplies the vector and field-arrow stroke widths in drawPoint.
   */
  public int scale = 1;
  public boolean ready = false;
  public Color lineColor;
  public boolean forceRefresh;
  public int dimension;
  /**
   * When true, points are drawn through drawCircle instead of Graphics and are rejected when they
   * fall entirely outside the grid of cellIndex.length rows by cellIndex[0].length columns.
   */
  public boolean clipToGrid = false;
  public Face scratch;
  public int count;
  public int alphaMask;
  public float alpha2;
  public boolean hasOverlays;
  public boolean selectedChanged;
  public boolean antiAlias;
  public boolean dashed;
  /**
   * Per-vertex projected coordinates: values[0] and values[1] are pixel x and y, values[2] is
   * depth; every clipping test in this class compares values[2] with clipMin and clipMax.
   */
  public Face[] pointList;
  /**
   * Projected tip of each vertex's vector, written by updatePointFlags and drawn from pointList to
   * here by drawPoint.
   */
  public Face[] endPoints;
  /**
   * Projected tip of each polygon's normal, written by updateEdgeFlags; flag 15 on an entry marks
   * that polygon as facing away.
   */
  public Face[] edgeStates;
  /**
   * Indexed first by overlay field and then by vertex; each entry is the projected end of that
   * field's arrow at that vertex.
   */
  public Face[][] cellGrid;
  public Color[] colorPalette;
  /**
   * bounds[0] is the minimum corner and bounds[1] the maximum corner, compared per axis with a
   * 1e-10 tolerance in drawPoint.
   */
  public PdVector[] bounds;
  public PdVector[] clipVerts;
  public PdVector[] layers;
  public int[][] colorRows;
  public int[][] colorsAlt;
  public float[][] shadingAlt;
  public int[] faceIndex;
  public int[] sortIdx;
  public PdVector[] texCoords;
  public PdVector[] edgeTo;
  public float[] colorStep = new float[3];
  public boolean applyShade = false;
  public boolean altColors;
  public boolean clipped;
  public boolean dimmed;
  public boolean drawEnabled;
  public boolean clampToBounds;
  public boolean hasDepthBuffer;
  public boolean active;
  public boolean dirty;
  /**
   * clipMin and clipMax bound the accepted depth; a value equal to either bound still counts as
   * inside.
   */
  public double clipMin;
  public double clipMax;
  public float alpha;
  public PdVector tmpPt5;
  public PdVector tmpPt1;
  public PdVector tmpPt3;
  public PdVector tmpPt4;
  public PdVector lightC;
  public PdVector lightB;
  public PdVector normalVec;
  public PdVector lightD;
  public Face workPoint;
  public int[][] cellIndex;
  public boolean fadeIn;
  public boolean depthCueing;
  public boolean[] flags;
  public boolean clipped2;
  public Face tmpI1;
  public int faceCount;
  public Face tmpI2;
  public Face tmpI3;
  public boolean perspective;
  public PdVector viewOrigin;
  public PdVector viewTarget;
  public Matrix perspectiveMatrix;
  public boolean transformEndPoints;
  public int[] colorIdx;
  public int minZ;
  public int maxZ;
  public float[] startRgb;
  public float[] endRgb;
  public int edgeColor;
  public static final int WHITE_RGB = Color.white.getRGB();
  public Font[] fonts;
  public transient Image buffer;
  public int baseWidth;
  public int baseHeight;
  public int bufferWidth;
  public int bufferHeight;
  public transient PixelGrabber grabber;
  public int[] triX;
  public int[] triY;
  public int[] triZ;
  public int[][] triColors;
  public float[][] triShading;
  public PdVector[] triTexCoords;
  public int[][] edgeTable;
  public int[] nextIndex;
  public PdVector[] deltaList;
  public double[] areas;
  public boolean hasEdge;
  public boolean smoothEdges;
  public boolean fillFaces;
  public boolean outlineFaces;
  public boolean sortFaces;
  public PdVector[] texVerts;
  public boolean hasNormals;
  public boolean depthLimited;
  public int depthLimit;
  public boolean hidden;
  public boolean hiddenCache;
  public boolean blendColors;
  public Gradient[] clipPlanes;
  public TrackballView axes;
  public float[] baseColor;
  public int[] tintIn;
  public int[] tintOut;
  public float[] ambientScale;
  public float[] ambientOffset;
  public PdVector viewVector;
  public PdVector tintVec2;
  public int colorA;
  public int colorB;
  public static int MODE_DEFAULT = 1;
  public int[][] edgeIdx;
  public int[] edgeFlags;
  public int activeMode;
  public int defaultMode;
  public int depthOffset;
  public int[] tmpCounts;
  public int[] octant;
  public int[] polyX;
  public int[] polyY;
  public int[] colors;
  public PdVector currentPoint;
  public PdVector tmpPick;
  public PdVector hoverPoint;
  public PdVector pickedPoint;
  public PdVector tmpTrans;
  public int centerX;
  public int centerY;
  public float focal;

  /**
   * capacity goes to the base class, which supplies maxVertices, spaceDimension and the other
   * sizes read below.
   */
  public GraphRenderer(int capacity) {
    super(capacity);
    int[] screenMin = new int[2];
    int[] screenMax = new int[2];
    cellIndex = null;
    fadeIn = false;
    depthCueing = false;
    clipped2 = false;
    tmpI1 = new Face();
    faceCount = 0;
    tmpI2 = new Face();
    tmpI3 = new Face();
    perspective = false;
    viewOrigin = new PdVector(3);
    viewTarget = new PdVector(3);
    colorIdx = null;
    // Sentinels chosen so that the first real depth compared against them replaces both.
    minZ = Integer.MAX_VALUE;
    maxZ = Integer.MIN_VALUE;
    startRgb = new float[3];
    endRgb = new float[3];
    edgeColor = Color.black.getRGB();
    fonts = null;
    baseWidth = 50;
    baseHeight = 20;
    bufferWidth = baseWidth;
    bufferHeight = baseHeight;
    triX = new int[3];
    triY = new int[3];
    triZ = new int[3];
    triColors = new int[3][];
    triShading = new float[6][];
    triTexCoords = new PdVector[3];
    edgeTable = new int[maxVertices][3];
    nextIndex = new int[maxVertices];
    deltaList = null;
    areas = new double[maxVertices];
    hasEdge = false;
    smoothEdges = false;
    fillFaces = false;
    outlineFaces = false;
    sortFaces = false;
    texVerts = null;
    hasNormals = false;
    depthLimited = true;
    depthLimit = 0;
    double[] rangeA = new double[3];
    double[] rangeB = new double[3];
    hidden = false;
    hiddenCache = true;
    blendColors = false;
    clipPlanes = null;
    axes = null;
    baseColor = new float[3];
    tintIn = new int[3];
    tintOut = new int[3];
    ambientScale = new float[3];
    ambientOffset = new float[3];
    viewVector = new PdVector(3);
    tintVec2 = new PdVector(3);
    colorA = 0xFF000000;
    colorB = 0xFF000000;
    edgeIdx = new int[maxVertices][];
    edgeFlags = new int[3];
    activeMode = 5 * TrackballView.BASE_SIZE;
    defaultMode = -30 * TrackballView.BASE_SIZE;
    depthOffset = -60 * TrackballView.BASE_SIZE;
    tmpCounts = new int[3];
    octant = new int[8];
    polyX = new int[4];
    polyY = new int[4];
    colors = new int[4];
    currentPoint = null;
    tmpPick = new PdVector(3);
    hoverPoint = null;
    pickedPoint = null;
    tmpTrans = new PdVector(3);
    centerX = 0;
    centerY = 0;
    focal = 1.0F;
    dimension = 3;
    lightB = new PdVector(dim + 1);
    normalVec = new PdVector(dim);
    lightC = new PdVector(dimension + 1);
    tmpPt1 = new PdVector(dim);
    tmpPt3 = new PdVector(dimension);
    tmpPt4 = new PdVector(dimension);
    tmpPt5 = new PdVector(dimension + 1);
    cullBackFaces = true;
    dimmed = true;
    drawEnabled = true;
    clampToBounds = true;
    hasDepthBuffer = false;
    active = false;
    dirty = false;
    // With these defaults no finite depth is ever outside the range, so clipping does nothing
    // until the bounds are set.
    clipMin = Double.NEGATIVE_INFINITY;
    clipMax = Double.MAX_VALUE;
    clipVerts = PdVector.resize(null, maxVertices, dimension);
    colorRows = new int[maxVertices][3];
    faceIndex = new int[maxVertices];
    texCoords = PdVector.resize(null, maxVertices, 2);
    reset();
  }

  /**
   * Rejection tests run cheapest first: hidden flag, index range, depth limit, depth range, then
   * model-space bounds; only a point that passes them all draws its vector, overlay arrows, marker
   * and label, in that order, so later items paint over earlier ones.
   */
  private void drawPoint(Graphics g, int index) {
    if (vertices[index].hasFlag(2)) {
      return;
    }
    if (index < 0 || pointCount <= index) {
      return;
    }
    // With the default depthLimit of 0, any point whose depth is positive is skipped, e.g. depth 5
    // is dropped and depth -3 is drawn.
    if (depthLimited && pointList[index].values[2] > depthLimit) {
      return;
    }
    if (clampToBounds) {
      // The depth-range test only applies when the depth-buffer mode set by setDeferred is on.
      if (hasDepthBuffer) {
        if (pointList[index].values[2] < clipMin || pointList[index].values[2] > clipMax) {
          return;
        }
      }
      if (bounds != null) {
        // The vertex is mapped through sceneTransform and baseTransform into tmpPt3 so that it is
        // compared with bounds in the same space they are stored in.
        buildModelMatrix(tmpPt3, vertices[index], viewMatrix, worldMatrix);
        for (int d = 0; d < 3; d++) {
          if (tmpPt3.values[d] < (bounds[0].values[d] - 1e-10)) {
            return;
          }
          if (tmpPt3.values[d] > (bounds[1].values[d] + 1e-10)) {
            return;
          }
        }
      }
    }
    if (fadeIn) {
      currentPoint = vertices[index];
    }
    // The vector runs from the point's projected position to its projected tip in endPoints, so
    // updatePointFlags must have run for this frame.
    if (showVectors) {
      Color lineCol = vectorColor;
      if (dimmed) {
        lineCol = ColorControl.fade(lineCol, alpha);
      }
      drawOutlinedPolygon(g, (int) vectorWidth * scale, pointList[index].values[0], pointList[index].values[1],
        pointList[index].values[2], endPoints[index].values[0], endPoints[index].values[1],
        endPoints[index].values[2], vectorArrowheads, lineCol, true);
    }
    if (hasOverlays) {
      for (int p = 0; p < polyCount; p++) {
        if (polyVisible[p] && !polyFill[p]) {
          Color lineCol = pointSelectionColor;
          // A field vector with flag 1 is drawn in the selection color; otherwise the field's own
          // color is used, or the per-vertex color when that field is set to use vertex colors.
          if (!polyVerts[p][index].hasFlag(1)) {
            lineCol = polyColor[p];
            if (polyColorOverride[p]) {
              lineCol = polyColors[p][index];
            }
          }
          drawOutlinedPolygon(g, (int) polyWidth[p] * scale, pointList[index].values[0], pointList[index]
            .values[1], pointList[index].values[2], cellGrid[p][index].values[0], cellGrid[p][index]
            .values[1], cellGrid[p][index].values[2], polyDashed[p], lineCol, false);
        }
      }
    }
    // Hover, pick and mark only count while selection is both enabled and active, whereas a marker
    // makes a label regardless of selection.
    boolean hover = nodeMarksEnabled && selectedChanged && vertices[index].hasFlag(12);
    boolean pick = nodeMarksEnabled && selectedChanged && vertices[index].hasFlag(11);
    boolean mark = nodeMarksEnabled && selectedChanged && vertices[index].hasFlag(1);
    boolean label = vertices[index].getMarker() != null;
    if (!showPoints && !hover && !pick && !mark && !label) {
      return;
    }
    // i is the radius rounded to whole pixels and j the rounded diameter, e.g. s = 2.6 gives i = 3
    // and j = (int) 5.7 = 5.
    double s = computeStrokeWeight(index, hover, pick, mark, label);
    if (depthCueing) {
      s *= depthScale(pointList[index].values[2]);
    }
    int i = (int) (s + 0.5);
    int j = (int) ((2.0 * s) + 0.5);
    // The arguments land on pointColor's parameters by position, so pick is passed as mark, mark
    // as select and label as f.
    Color aColour = pointColor(index, hover, pick, mark, label);
    // Lighting tints only unselected points, and not those matching the combined grid, lights,
    // fade-in, large-radius and picked-point case.
    if (applyShade && vectors != null && !hover && !pick && !mark
      && !(clipToGrid && (clipPlanes != null) && fadeIn && s > 2.0 && pickedPoint != null)) {
      accumulateLighting(vertices[index], vectors[index], clipPlanes);
      aColour = tintColor(aColour, ambientScale, ambientOffset);
    }
    int px = 0;
    int py = 0;
    int pz = 0;
    px = pointList[index].values[0];
    py = pointList[index].values[1];
    pz = pointList[index].values[2];
    // A circle is rejected only when it lies fully outside the grid, e.g. with i = 3 a point at py
    // = -3 is dropped but py = -2 is kept because its edge still reaches row 0.
    if (clipToGrid && ((py <= -i) || (py >= (cellIndex.length + i))
      || (px <= -i) || (px >= (cellIndex[0].length + i)))) {
      return;
    }
    // A radius under 0.5 rounds to i = 0, so no marker is drawn, but the label below can still
    // appear.
    if (i > 0) {
      if (clipToGrid) {
        // edgeColor is a field, so it is set before every drawCircle call and keeps the last value
        // afterwards.
        if (label) {
          edgeColor = Color.cyan.getRGB();
        } else {
          edgeColor = Color.black.getRGB();
        }
        drawCircle(px, py, s, aColour.getRGB(), pz);
      } else {
        g.setColor(aColour);
        g.fillOval(px - i, py - i, j, j);
        if (outlinePoints) {
          if (label) {
            g.setColor(Color.cyan);
          } else {
            g.setColor(Color.black);
          }
          g.drawOval(px - i, py - i, j, j);
        }
      }
    }
    if (hover || label || showLabels || showNames) {
      String lab = vertices[index].getLabel();
      // Unlabelled points show their index only while hovered or when labelByIndex is set.
      if (lab == null && (hover || labelByIndex)) {
        lab = String.valueOf(index);
      }
      if (lab != null) {
        g.setColor(labelColors[0]);
        // The label offset grows with the marker size, e.g. i = 3 gives 1 + (int) 2.4 = 3.
        drawLabel(g, lab, px, py, pz, 1 + (int) (0.8 * i), labelOffsets[0].values);
      }
    }
  }

  /**
   * Narrows the parameter interval t[0]..t[1] of the segment line[0]->line[1] to where coordinate
   * dim lies in lo..hi; t0 and t1 are where the line meets lo and hi, e.g. coordinates 0 to 10
   * with lo 2 and hi 8 give t0 = 0.2 and t1 = 0.8. A segment that is nearly constant along dim
   * leaves t untouched and returns false. Otherwise it returns the clipped field, which this
   * method only ever sets to true, so a true left from an earlier call is returned as well.
   */
  private boolean clipEdge(PdVector[] line, double[] t, int dim, double lo, double hi) {
    double div = line[0].values[dim] - line[1].values[dim];
    if (Math.abs(div) < 1.0E-10) {
      return false;
    }
    double t0 = (line[0].values[dim] - lo) / div;
    double t1 = (line[0].values[dim] - hi) / div;
    if (t0 > t1) {
      double swap = t0;
      t0 = t1;
      t1 = swap;
    }
    if (t0 > t[0]) {
      clipped = true;
      t[0] = t0;
    }
    if (t1 < t[1]) {
      clipped = true;
      t[1] = t1;
    }
    return clipped;
  }

  /**
   * Clips segment p against the depth range by walking its endpoints, whose vertex indices start
   * at offset facetSize in segments[p].values, and writes the surviving points to the output
   * arrays, returning how many were written.
   */
  private int clipFace(int p, int facetSize, int[] xOut, int[] yOut, int[] zOut, int[] facetOut) {
    double px = 0.0;
    double py = 0.0;
    double pz = 0.0;
    double x = 0.0;
    double y = 0.0;
    double z = 0.0;
    // 0 means no point seen yet, 1 that the previous point was inside the range, -1 that it was
    // outside; an interpolated point is emitted only on a change between 1 and -1.
    int state = 0;
    double u = 0;
    int j = 0;
    int out0 = 0;
    do {
      int out = links[p].values[(facetSize + j)];
      if (pointList[out].values[2] < clipMin || pointList[out].values[2] > clipMax) {
        clipped = true;
        px = pointList[out].values[0];
        py = pointList[out].values[1];
        pz = pointList[out].values[2];
        if (state == 1) {
          if (pz < clipMin) {
            // u is the fraction from the inside point toward the outside one, e.g. inside depth
            // 10, outside depth -10 and clipMin 0 give u = 10 / 20 = 0.5, the midpoint.
            u = ((z - clipMin) / (z - pz));
          } else {
            u = ((z - clipMax) / (z - pz));
          }
          xOut[out0] = (int) ((1.0 - u) * x + u * px);
          yOut[out0] = (int) ((1.0 - u) * y + u * py);
          zOut[out0] = (int) ((1.0 - u) * z + u * pz);
          // -1 in facetOut marks a synthesized crossing point, while a kept endpoint stores its
          // vertex index.
          facetOut[out0] = -1;
          out0++;
        }
        state = -1;
      } else {
        x = pointList[out].values[0];
        y = pointList[out].values[1];
        z = pointList[out].values[2];
        if (state == -1) {
          if (pz < clipMin) {
            u = ((z - clipMin) / (z - pz));
          } else {
            u = ((z - clipMax) / (z - pz));
          }
          xOut[out0] = (int) ((1.0 - u) * x + u * px);
          yOut[out0] = (int) ((1.0 - u) * y + u * py);
          zOut[out0] = (int) ((1.0 - u) * z + u * pz);
          facetOut[out0] = -1;
          out0++;
        }
        xOut[out0] = pointList[out].values[0];
        yOut[out0] = pointList[out].values[1];
        zOut[out0] = pointList[out].values[2];
        facetOut[out0] = out;
        state = 1;
        out0++;
      }
      j++;
    } while (j < 2);
    return out0;
  }

  /**
   * Clips polygon p against the depth planes clipMin and clipMax edge by edge, for each edge
   * emitting its start vertex when that is in range and then any plane crossings, so each edge
   * adds at most two entries and the output arrays need room for 2 * facetSize. Normals, index
   * triples and 6-float point data travel with each vertex and are interpolated with the same
   * parameter; facesIn, indexIn and pointsIn are indexed by position in the polygon, not by vertex
   * id.
   */
  private int clipPolygon(int p, int facetSize, int[] xOut, int[] yOut, int[] zOut,
    int[] facetOut, PdVector[] normalsOut, PdVector[] facesIn, int[][] indexOut, int[][] indexIn,
    float[][] pointsOut, float[][] pointsIn) {
    // These are tags for below clipMin, above clipMax and inside, not coordinates.
    float z1 = -2;
    float z2 = -1;
    float z3 = 1;
    float[] t = null;
    int out0 = 0;
    for (int k = 0; k < facetSize; k++) {
      int j = k % facetSize;
      // The modulo wraps the last vertex back to the first, closing the polygon.
      int k2 = (k + 1) % facetSize;
      int out = polygons[p].values[j];
      int out2 = polygons[p].values[k2];
      int[] coords = pointList[out].values;
      int[] coords2 = pointList[out2].values;
      float z01 = z3;
      float z02 = z3;
      if (coords[2] < clipMin) {
        z01 = z1;
      }
      if (coords[2] > clipMax) {
        z01 = z2;
      }
      if (coords2[2] < clipMin) {
        z02 = z1;
      }
      if (coords2[2] > clipMax) {
        z02 = z2;
      }
      if ((z01 != z3) || (z02 != z3)) {
        clipped = true;
      }
      // An edge wholly below or wholly above the range contributes nothing.
      if ((z01 == z1) && (z02 == z1)) {
        continue;
      }
      if ((z01 == z2) && (z02 == z2)) {
        continue;
      }
      // Despite the name, this is true when the edge's start vertex is inside the depth range.
      boolean backFacing = z01 == z3;
      if (backFacing) {
        if (j < facetSize) {
          xOut[out0] = coords[0];
          yOut[out0] = coords[1];
          zOut[out0] = coords[2];
          if (hasNormals) {
            normalsOut[out0].set(facesIn[j]);
          }
          if ((indexIn != null) && (indexOut != null)) {
            for (int m = 0; m < 3; m++) {
              indexOut[out0][m] = indexIn[j][m];
            }
          }
          if ((pointsIn != null) && (pointsOut != null)) {
            for (int m = 0; m < 6; m++) {
              pointsOut[out0][m] = pointsIn[j][m];
            }
          }
          facetOut[out0] = out;
          out0++;
        }
        // A fully inside edge only needs its start vertex, since its end is emitted as the next
        // edge's start.
        if ((z02 == z3)) {
          continue;
        }
      }
      if (t == null) {
        t = new float[2];
      }
      // determine intersection with the clipping planes
      float fx0 = coords[0];
      float fy0 = coords[1];
      float fz0 = coords[2];
      float fx2 = coords2[0];
      float fy2 = coords2[1];
      float fz2 = coords2[2];
      PdVector norm = null;
      PdVector norm2 = null;
      if (hasNormals) {
        norm = facesIn[j];
        norm2 = facesIn[k2];
      }
      int[] index = null;
      int[] index2 = null;
      if (indexIn != null) {
        index = indexIn[j];
        index2 = indexIn[k2];
      }
      float[] cols = null;
      float[] cols2 = null;
      if (pointsIn != null) {
        cols = pointsIn[j];
        cols2 = pointsIn[k2];
      }
      int no = 1;
      // One crossing when exactly one end is outside, two when the edge spans both planes; in that
      // case t[0] and t[1] are ordered along the edge, e.g. depth -5 to 15 with range 0..10 gives
      // t = 0.25 at clipMin, then 0.75 at clipMax.
      if (((z01 == z3) && (z02 == z1)) || ((z01 == z1) && (z02 == z3))) {
        t[0] = (float) ((fz0 - clipMin) / (fz0 - fz2));
      } else if (((z01 == z3) && (z02 == z2)) || ((z01 == z2) && (z02 == z3))) {
        t[0] = (float) ((fz0 - clipMax) / (fz0 - fz2));
      } else if (((z01 == z1) && (z02 == z2))) {
        t[0] = (float) ((fz0 - clipMin) / (fz0 - fz2));
        t[1] = (float) ((fz0 - clipMax) / (fz0 - fz2));
        no = 2;
      } else if (((z01 == z2) && (z02 == z1))) {
        t[0] = (float) ((fz0 - clipMax) / (fz0 - fz2));
        t[1] = (float) ((fz0 - clipMin) / (fz0 - fz2));
        no = 2;
      }
      for (int m = 0; m < no; m++) {
        xOut[out0] = (int) (((1.0F - t[m]) * fx0) + (t[m] * fx2));
        yOut[out0] = (int) (((1.0F - t[m]) * fy0) + (t[m] * fy2));
        zOut[out0] = (int) (((1.0F - t[m]) * fz0) + (t[m] * fz2));
        if (hasNormals) {
          normalsOut[out0].values[0] = ((1.f - t[m]) * norm.values[0])
            + (t[m] * norm2.values[0]);
          normalsOut[out0].values[1] = ((1.f - t[m]) * norm.values[1])
            + (t[m] * norm2.values[1]);
          // Normals may have two or three components, so the third is interpolated only when
          // present.
          if (norm.values.length > 2) {
            normalsOut[out0].values[2] = ((1.f - t[m]) * norm.values[2])
              + (t[m] * norm2.values[2]);
          }
        }
        if ((indexIn != null) && (indexOut != null)) {
          for (int b = 0; b < 3; b++) {
            // Interpolated indices are truncated toward zero by the int cast.
            indexOut[out0][b] = (int) (((1.0F - t[m]) * index[b]) + (t[m] * index2[b]));
          }
        }
        if ((pointsIn != null) && (pointsOut != null)) {
          for (int b = 0; b < 6; b++) {
            pointsOut[out0][b] = ((1 - t[m]) * cols[b]) + (t[m] * cols2[b]);
          }
        }
        facetOut[out0] = -1;
        out0++;
      }
    }
    return out0;
  }

  /**
   * Resolves a polygon color by priority: f gives cyan, hover, mark or select give the selection
   * color, and only otherwise the configured colors apply. edgeOrder -1 means no particular
   * corner, so paramCol stays -1 and the branches needing a vertex index are skipped.
   */
  private Color vertexColor(int edge, int edgeOrder,
      boolean hover, boolean mark, boolean select, boolean f) {
    Color lineCol = null;
    if (f) {
      lineCol = Color.cyan;
    } else if (hover || mark) {
      lineCol = selectionColor;
    } else if (select) {
      lineCol = selectionColor;
    }
    if (lineCol != null) {
      return lineCol;
    }
    int paramCol = -1;
    if (edgeOrder != -1) {
      paramCol = polygons[edge].values[edgeOrder];
    }
    // Uniform or per-polygon array colors win only while hiddenCache is set; the cascade then
    // tries averaged or per-vertex colors, the palette entry (unless clipped2 and the vertex is
    // flagged), polygon colors, and finally the default.
    if (hiddenCache && (useUniformColor || usePolygonColorArray)) {
      if (usePolygonColorArray) {
        lineCol = polygonColorArray[edge];
      } else {
        lineCol = uniformColor;
      }
    } else if (usePolygonColors && altColors) {
      if (paramCol == -1) {
        lineCol = averageColor(polygons[edge].values);
      } else {
        lineCol = vertexColors[paramCol];
      }
    } else if ((colorPalette != null) && (paramCol != -1)
        && (!clipped2 || !flags[paramCol])) {
      lineCol = colorPalette[paramCol];
    } else if (usePolygonColors) {
      lineCol = faceColors[edge];
    } else {
      lineCol = defaultPolygonColor;
    }
    return lineCol;
  }

  /**
   * Cyan is used when f is combined with hover or mark; with neither, a selected point gets the
   * selection color and a plain visible point gets its vertex color (if enabled) faded by alpha
   * when dimmed; hover or mark without f gives the selection color.
   */
  private Color pointColor(int node,
      boolean hover, boolean mark, boolean select, boolean f) {
    Color lineCol = defaultPointColor;
    if (f && (hover || mark)) {
      lineCol = Color.cyan;
    } else if (!hover && !mark) {
      if (select) {
        lineCol = pointSelectionColor;
      } else if (showPoints) {
        if (colorPointsByVertex && (vertexColors != null)) {
          lineCol = vertexColors[node];
        }
        if (dimmed) {
          lineCol = ColorControl.fade(lineCol, alpha);
        }
      } else {
        lineCol = defaultPointColor;
      }
    } else {
      lineCol = pointSelectionColor;
    }
    return lineCol;
  }

  @Override
  public void setActive(boolean b) {
    super.setActive(b);
    // The backing canvas is only toggled when its state differs, so repeated calls do no extra
    // work.
    if ((backing != null) && (backing.isActive() != b)) {
      backing.setActive(b);
    }
  }

  public void setAlpha(double alphaParam) {
    // Arguments within 0.02 of 1 or of 0 snap to the extremes; otherwise the top byte is 255 minus
    // the scaled alpha, e.g. 0.5 gives 255 - 127 = 128 shifted into bits 24 to 31.
    if (Math.abs(1.0 - alphaParam) < 0.02) {
      alphaMask = 0;
    } else if (Math.abs(alphaParam) < 0.02) {
      alphaMask = -16777216;
    } else {
      alphaMask = (255 - (int) (255.0 * alphaParam)) & 0xFF;
      alphaMask = alphaMask << 24;
    }
    alpha2 = (float) alphaParam;
    alphaMask = -16777216;
  }

  /**
   * Each flag setter also forwards to backing, which must be non-null when it is called.
   */
  public void setNodeFlag(int n, int mask) {
    polygons[n].setFlag(mask);
    backing.setNodeFlag(n, mask);
  }

  public void setOpFlag(int o, int mask) {
    links[o].setFlag(mask);
    backing.setOpFlag(o, mask);
  }

  public void setPointFlag(int p, int mask) {
    vertices[p].clearFlag(mask);
    backing.setPointFlag(p, mask);
  }

  /**
   * Returning early on an unchanged value avoids calling setDeferred, which reallocates buffers;
   * deferred mode stays on while either the active field or dirty is true.
   */
  public void setDirty(boolean b) {
    if (dirty == b) {
      return;
    }
    dirty = b;
    setDeferred(active || dirty);
  }

  @Override
  public void ensureEdgeStates() {
    super.ensureEdgeStates();
    // Resized only when the length differs from polygonCapacity, with dimension components per
    // entry.
    if ((edgeStates == null) || (edgeStates.length != polygonCapacity)) {
      edgeStates = Face.resize(edgeStates, polygonCapacity, dimension);
    }
  }

  @Override
  public void ensureNodeStates() {
    super.ensureNodeStates();
    if ((endPoints == null) || (endPoints.length != vertexCapacity)) {
      endPoints = Face.resize(endPoints, vertexCapacity, dimension);
    }
  }

  /**
   * For each polygon, the tip of its scaled normal is projected into edgeStates[n], and flag 15 is
   * set when the polygon faces away from the viewer. pointList and edgeStates must already be
   * filled and sized for polygonCount.
   */
  public void updateEdgeFlags(Matrix vp, Matrix viewTrans) {
    if ((faceCount == 0) || (faceNormals == null) || (faceNormals.length < faceCount)) {
      showNormals = false;
      return;
    }
    // The depth-range mode and bounds are saved, cleared for the loop and restored afterwards, so
    // nothing reached from the transforms applies either kind of clipping.
    boolean tmpBool = hasDepthBuffer;
    hasDepthBuffer = false;
    PdVector[] boundsTmp = bounds;
    bounds = null;
    for (int n = 0; n < faceCount; n++) {
      averageInto(lightD, polygons[n].values, vertices, dim);
      tmpPt1.setScaledSum(lightD, normalScale, faceNormals[n]);
      buildModelMatrix(tmpPt4, tmpPt1, vp, worldMatrix);
      transformVertex(edgeStates[n], tmpPt4, viewTrans);
      // When back faces are culled with no overriding color mode, the loop moves on before the
      // facing test and leaves that polygon's flag 15 unchanged.
      if (!showBackFaces && cullBackFaces && !useUniformColor && !usePolygonColorArray && !forceRefresh
          && (dim >= 3)) {
        continue;
      }
      boolean hidden2 = false;
      if (!perspective) {
        int len = polygons[n].values.length;
        double mid = pointList[polygons[n].values[0]].values[2];
        for (int p = 1; p < len; p++) {
          mid += pointList[polygons[n].values[p]].values[2];
        }
        // Orthographic case: the polygon counts as hidden when its normal tip is shallower than
        // the mean depth of its vertices, e.g. vertex depths 10, 20, 30 average 20, so a tip at 15
        // sets the flag.
        if (((edgeStates[n].values[2]) - (int) (mid / len)) < 0) {
          hidden2 = true;
        }
      } else {
        buildModelMatrix(tmpPt3, lightD, vp, worldMatrix);
        tmpPt4.subtract(tmpPt3);
        viewVector.setDifference(tmpPt3, viewOrigin);
        // Perspective case: a positive dot product between the projected normal and the ray from
        // viewOrigin to the centroid means the normal points away from the viewer.
        if (PdVector.dot(tmpPt4, viewVector) > 0.0) {
          hidden2 = true;
        }
      }
      if (hidden2) {
        edgeStates[n].setFlag(15);
      } else {
        edgeStates[n].clearFlag(15);
      }
    }
    hasDepthBuffer = tmpBool;
    bounds = boundsTmp;
  }

  public void updatePointFlags(Matrix vp, Matrix viewTrans) {
    if ((pointCount == 0) || (vectors == null) || (vectors.length < pointCount)) {
      showVectors = false;
      return;
    }
    boolean tmpDeferred = hasDepthBuffer;
    hasDepthBuffer = false;
    PdVector[] boundsTmp = bounds;
    bounds = null;
    for (int n = 0; n < pointCount; n++) {
      // The tip is vertex + vectorScale * vector; transformEndPoints decides whether it first goes
      // through the model transform or is used as already transformed.
      tmpPt1.setScaledSum(vertices[n], vectorScale, vectors[n]);
      if (transformEndPoints) {
        buildModelMatrix(tmpPt3, tmpPt1, vp, worldMatrix);
      } else {
        tmpPt3.set(tmpPt1);
      }
      transformVertex(endPoints[n], tmpPt3, viewTrans);
    }
    hasDepthBuffer = tmpDeferred;
    bounds = boundsTmp;
  }

  public int getMaxZ() {
    return maxZ;
  }

  @Override
  public void setEdgeData(PdVector[] result) {
    super.setEdgeData(result);
    // Clearing the data also drops the projected tips, so the next ensure call must reallocate
    // them.
    if (result == null) {
      edgeStates = null;
    }
  }

  @Override
  public void setPointData(PdVector[] result) {
    super.setPointData(result);
    if (result == null) {
      endPoints = null;
    }
  }

  public void setDeferred(boolean b) {
    if (hasDepthBuffer == b) {
      return;
    }
    hasDepthBuffer = b;
    // Turning the mode off frees the depth buffers; turning it on allocates them fresh at
    // maxVertices, discarding any earlier contents.
    if (!b) {
      layers = null;
      colorsAlt = null;
      sortIdx = null;
      edgeTo = null;
    } else {
      layers = PdVector.resize(null, maxVertices, dimension);
      colorsAlt = new int[maxVertices][3];
      sortIdx = new int[maxVertices];
      edgeTo = PdVector.resize(null, maxVertices, 2);
    }
    // pointsY is decided only here, so applyShade must already be set before deferred mode is
    // turned on.
    if (hasDepthBuffer && applyShade) {
      shadingAlt = new float[maxVertices][6];
    } else {
      shadingAlt = null;
    }
  }

  /**
   * Converts a depth into a marker scale factor using the axes' view distance and perspective; the
   * base scale is the smaller view dimension over the distance, divided by 20, e.g. a 400 by 300
   * view at distance 10 gives 30 / 20 = 1.5 at depth 0. It requires canvas to be a Canvas and axes
   * to be set.
   */
  private float depthScale(float f) {
    float viewLength = (float) axes.getDistance();
    float off = (float) axes.getPerspective();
    float scale = Math.min(canvas.getWidth(), canvas.getHeight()) / viewLength;
    float r = 1.f * viewLength / (viewLength - (float) ((viewLength / TrackballView.UNIT_SIZE) * f
        / TrackballView.DEPTH_SCALE) * off) * scale;
    r = r / 20f;
    return r;
  }

  public void setReady(boolean b) {
    ready = b;
  }
}
