/*
 * Draws 3D plot geometry onto an AWT Graphics and into the int pixel array `pixels`: wide lines
 * with optional round caps, arrow heads, filled polygons, offset outlines and polygons clipped to
 * a coordinate range. A polygon fill runs clipPolygon, then buildOutline, which calls traceLine
 * once per edge to gather outline points in lineBuffers and then rasterizeSpan once per row. After
 * the fill, buildOutline sets the alpha of every pixel recorded in indexStack. Changes to
 * matrices, points and point flags are applied here and also forwarded to `backing`, so the two
 * stay in step. The shade setters share one rule that folds values above 1 back into range.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

public final class GraphRenderer extends Base {
  public ViewMapper host;
  public Base backing;
  public static int scale2 = 1;
  public int scale = 1;
  public boolean ready = false;
  public Color lineColor;
  public boolean hasHue;
  public int style = 0;
  public PdVector[] values;
  public Face[] labelPoints;
  public Face tmpI;
  public int dimension;
  public int hoverIndex;
  public int hoverX;
  public int hoverY;
  public int[] pixelColors;
  public int gridWidth;
  public int gridHeight;
  public boolean dirty = false;
  public PdVector[] workPts;
  public Face[] lineBuffers;
  public float[][] floatRowsA;
  public float[][] floatRowsB;
  public Face indexStack;
  public int rowWidth;
  public int height;
  public int alphaMask;
  public float threshold;
  public boolean showLines;
  public boolean perspective;
  public boolean active;
  public int count;
  public boolean dirty2;
  public boolean dimmed;
  public boolean hidden;
  public boolean hidden2;
  public Face[] pointList;
  public Face[] endPoints;
  public Face[] edgeStates;
  public Face[][] cellGrid;
  public boolean hiddenCache;
  public boolean flagB;
  public boolean fadeIn;
  public boolean selectedChanged;
  public Color[] palette;
  /**
   * The three index arrays are sized from the inherited pointCapacity when the object is built, so
   * a capacity set later does not resize them.
   */
  public int[] triX = new int[pointCapacity];
  public int[] triY = new int[pointCapacity];
  public int[] triZ = new int[pointCapacity];
  public PdVector[] texCoords;
  public PdVector[] bounds;
  public PdVector[] tmpVerts;
  public int[][] edgeTable;
  public int[][] colorsAlt;
  public float[][] floatRows;
  public float[][] shadingAlt;
  public int[] tmpCounts;
  public int[] sortIdx;
  public PdVector[] texVerts;
  public PdVector[] edgeTo;
  public double[] areas;
  public float[] startRgb = new float[3];
  public float[] endRgb = new float[3];
  public float[] gradientFrom = new float[6];
  public float[] gradientTo = new float[6];
  public boolean hasColors;
  public boolean flatShading = false;
  public boolean dashed2;
  public boolean applyShade;
  public boolean clipToGrid;
  public double focal = 200.0;
  public boolean clipped;
  public int[] pixels;
  public boolean flagJ;
  public boolean hasPrimary;
  public boolean forceRefresh;
  public boolean hasOverlays;
  public boolean reverse;
  public boolean active2;
  public double depthMin;
  public double depthMax;
  public AxisInfo axisInfo;
  public Dimension canvasSize;
  public float alpha;
  public float alpha2;
  public PdVector center;
  public PdVector tmpt2;
  public PdVector tmpt3;
  public PdVector tmpt4;
  public PdVector head;
  public PdVector tmpPt1;
  public PdVector tmpPt3;
  public PdVector minBound;
  public Face tmpI2;
  public int[][] cellIndex;
  public boolean hasHue2;
  public boolean hasHueMask;
  public boolean[] marks;
  public boolean hasPcts;
  public Face tmpI3;
  public int localIndex;
  public Face scratch;
  public Face tmpVec;
  public boolean hasValues;
  public PdVector normalVec;
  public PdVector tmpTrans;
  public Matrix perspectiveMatrix;
  public boolean dashed;
  public int[] colorIdx;
  public int centerX;
  public int centerY;
  public float[] planeX;
  public float[] planeY;
  public int startPoint;
  public static final int WHITE_RGB = Color.white.getRGB();
  public Font[] fonts;
  public transient Image offscreenImage;
  public transient Graphics offscreenGraphics;
  public int imageWidth;
  public int imageHeight;
  public int intensity;
  public int currentPixelIndex;
  public transient PixelGrabber pixelGrabber;
  public transient int[] grabbedPixels;
  public int[] nextIndex;
  public int[] faceIndex;
  public int[] colorIndex;
  public int[][] colorRows;
  public float[][] shading;
  public PdVector[] tmpv;
  public int[][] intervalNodes;
  public int[] flags;
  public PdVector[] clipVerts;
  public double[] cachedValues;
  public boolean hasPcts2;
  public boolean hasEdge;
  public boolean hasValues2;
  public boolean hasHue3;
  public boolean hasPcts3;
  public PdVector[] headPts;
  public boolean hasNormals;
  public boolean hasHueMask2;
  public int textIncreasor;
  public boolean hasPcts4;
  public boolean hasValues4;
  public boolean hasHue4;
  public ClipPlane[] clipPlanes;
  public MathUtil range;
  public float[] planeZ;
  public int[] pyA;
  public int[] pyB;
  public float[] planeExtra;
  public float[] weights;
  public PdVector workVec;
  public PdVector gradientNormal;
  public int colorA;
  public int count2;
  // marks pixels written while an outline is being filled
  public static int ALPHA_MASK = 0xfe000000;
  /**
   * Edge classes chosen in buildOutline from whether an edge is steeper than 45 degrees and from
   * the signs of its dx and dy, read against the polygon's winding.
   */
  public static int MODE_DEFAULT = 1;
  public static int MODE_DOUBLE = 2;
  public static int MODE_TRIPLE = 3;
  public static int MODE_POINT = 4;
  public static int MODE_SPACED_PLUS = 5;
  public static int MODE_ZERO_A = 6;
  public static int MODE_ZERO_B = 7;
  public static int MODE_EIGHT = 8;
  public int[][] edgeTable2;
  public int[] localMark;
  public int maxZ;
  public int minZ;
  public int depthRange;
  public int[] outlineX;
  public int[] outlineY;
  public int[] polyX;
  public int[] polyY;
  public int[] polyZ;
  public PdVector lightSource;
  public PdVector lightB;
  public PdVector lightC;
  public PdVector lightD;
  public PdVector hoverPoint;
  public int pickX;
  public int pickY;
  public float focalScale;

  /**
   * Clears the raster size and drops the pixel array, so `pixels` must be assigned again before
   * any fill.
   */
  public void resetRaster() {
    rowWidth = 0;
    height = 0;
    pixels = null;
  }

  /**
   * Fills a quadrilateral of thickness `width` around the segment. With roundCaps it also fills a
   * disc at each end. For (0,0) to (10,0) with width 4: dx is 10 and dy is 0, so offsetX is 0 and
   * offsetY is -2, and the polygon spans y from -2 to 2.
   */
  public void drawWideLine(Graphics graphics, int width, int x1, int y1, int x2, int y2, boolean roundCaps) {
    float dx = x2 - x1;
    float dy = y1 - y2;
    float length = (float) Math.sqrt(dx * dx + dy * dy);
    // A zero-length segment would divide by zero below. Forcing length to 1 gives zero offsets, so
    // only the caps show.
    if (length < 1e-10) {
      length = 1.0F;
    }
    // half-width offset perpendicular to the segment
    float offsetX = width / 2.0F * dy / length;
    float offsetY = width / 2.0F * -dx / length;
    polyX[0] = (int) (x1 + offsetX);
    polyX[1] = (int) (x2 + offsetX);
    polyX[2] = (int) (x2 - offsetX);
    polyX[3] = (int) (x1 - offsetX);
    polyY[0] = (int) (y1 - offsetY);
    polyY[1] = (int) (y2 - offsetY);
    polyY[2] = (int) (y2 + offsetY);
    polyY[3] = (int) (y1 + offsetY);
    graphics.fillPolygon(polyX, polyY, 4);
    if (roundCaps) {
      int radius = (int) (width / 2.0F);
      // The cap diameter is shrunk by the static scale2, which is 1 unless changed, so the disc
      // does not stick out past the quad edges.
      graphics.fillOval(x1 - radius, y1 - radius, width - scale2, width - scale2);
      graphics.fillOval(x2 - radius, y2 - radius, width - scale2, width - scale2);
    }
  }

  /**
   * colorA keeps the alpha byte of alphaMask and the RGB of color, e.g. 0xff000000 with 0x123456
   * gives 0xff123456. A null colour or gradient array turns off hasColors or dashed2 just for this
   * call, so buildOutline never indexes it. Both flags are restored afterwards. The method always
   * returns true.
   */
  private boolean clipPolygon(int[] ix, int[] iy, int[] iz, int n, int[][] ic2, int color, float[][] gradientA, PdVector[] gradientB) {
    colorA = alphaMask | color & 0xffffff;
    boolean savedHasColors = this.hasColors;
    if (ic2 == null)
      this.hasColors = false;
    boolean savedDashed2 = this.dashed2;
    if (gradientA == null)
      this.dashed2 = false;
    this.buildOutline(ix, iy, iz, n, ic2, gradientA, gradientB);
    this.dashed2 = savedDashed2;
    this.hasColors = savedHasColors;
    return true;
  }

  private void drawArrowHead(Graphics graphics, int width, int px0, int py, int pz, int px1, int py1, int pz2,
                             boolean dashDivisor, Color color) {
    // Only x and y go into the squared length, so a segment that is long in depth but short on
    // screen draws no head.
    double dx = px1 - px0;
    double dy = py1 - py;
    double dz = pz2 - pz;
    double length = dx * dx + dy * dy;
    if (length < 1.0D) {
      return;
    }
    // cm sets the barb size. With width 2 at scale 1 it is 6, and wide lines at scale above 1 take
    // only 0.8 of the 4*scale part.
    double cm = width + 4.0D * scale;
    if (width > 3 && scale > 1)
      cm = width + 4.0D * scale * 0.8D;
    double scaleD = scale;
    double scaleSq = scaleD * scaleD;
    double som;
    // som is chosen so that (dm, ym, zm) has screen length 2*cm/pi*atan(t) whatever the segment
    // length. With dashDivisor, t grows with the squared length, so short segments get short barbs
    // and long ones approach cm. Otherwise t is 8, giving about 0.92*cm, roughly 5.5 px for cm 6.
    if (dashDivisor) {
      som = 2.0D * cm / 3.141592653589793D / Math.sqrt(length) * Math.atan(length / 50.0D / scaleSq);
    } else {
      som = 2.0D * cm / 3.141592653589793D / Math.sqrt(length) * Math.atan(8.0D);
    }
    double dm = (int) (dx * som);
    double ym = (int) (dy * som);
    double zm = (int) (dz * som);
    // the two barbs start at the (px1, py1, pz2) end
    int xi0 = px1 + (int) (-dm + ym);
    int yi0 = py1 + (int) (-dm - ym);
    int zi0 = pz2 - (int) zm;
    drawLineSegment(graphics, width, px1, py1, pz2, xi0, yi0, zi0, color, width > 3 * scale);
    drawLineSegment(graphics, width, px1, py1, pz2, px1 + (int) (-dm - ym), py1 + (int) (dm - ym), zi0, color, width > 3 * scale);
  }

  /**
   * Marks each op with flag 1, here and in backing, as soon as any of its point indices falls
   * inside the rectangle. The break stops after the first hit, so each op is flagged at most once
   * per call. pointList coords 0 and 1 are used as the screen position.
   */
  public void markInRect(Rectangle rectangle) {
    int count = countLinks();
    if (count == 0) return;
    for (int opIndex = 0; opIndex < count; opIndex++) {
      int size = links[opIndex].size();
      for (int r = 0; r < size; r++) {
        int point2 = links[opIndex].coords[r];
        if (rectangle.contains(pointList[point2].coords[0], pointList[point2].coords[1])) {
          links[opIndex].setFlag(1);
          backing.setOpFlag(opIndex, 1);
          break;
        }
      }
    }
  }

  /**
   * Values above 1 are mapped by 2v-1, so 1.5 becomes 2.0. Values of 1 or less are stored
   * unchanged, and the same rule applies to shadeMid, shadeHigh and shadeEdge.
   */
  public void setShadeLow(double shadeLow) {
    this.shadeLow = shadeLow;
    if (this.shadeLow > 1.0D) this.shadeLow = 2.0D * shadeLow - 1.0D;
  }

  public void setShadeBias(double shadeBias) {
    this.shadeBias = shadeBias;
  }

  /**
   * The edge segment count is rebuilt after every item change, so it always matches the items just
   * stored.
   */
  public void setItems(Face[] p) {
    super.setItems(p);
    this.countEdgeSegments();
  }

  /**
   * backing may be null here; the matrices are then only applied to this renderer.
   */
  public void updateMatrices(Matrix m, Matrix tm2) {
    super.updateMatrices(m, tm2);
    if (backing != null)
      backing.updateMatrices(m, tm2);
  }

  public void updateMatrix(Matrix m) {
    super.updateMatrix(m);
    if (backing != null)
      backing.updateMatrix(m);
  }

  /**
   * There is no null check, so backing must be set before points are added. The returned index is
   * backing's, not the one from this renderer's registerPoint.
   */
  public int addPoint(PdVector measurement) {
    registerPoint(measurement);
    return backing.registerPoint(measurement);
  }

  public void setPointFlag2(int i, int flagMask) {
    vertices[i].setFlag(flagMask);
    backing.setPointFlag2(i, flagMask);
  }

  public void setShadeMid(double shadeMid) {
    this.shadeMid = shadeMid;
    if (this.shadeMid > 1.0D) this.shadeMid = 2.0D * shadeMid - 1.0D;
  }

  public void setShadeHigh(double shadeHigh) {
    this.shadeHigh = shadeHigh;
    if (this.shadeHigh > 1.0D) this.shadeHigh = 2.0D * shadeHigh - 1.0D;
  }

  public void setShadeEdge(double shadeEdge) {
    this.shadeEdge = shadeEdge;
    if (this.shadeEdge > 1.0D) this.shadeEdge = 2.0D * shadeEdge - 1.0D;
  }

  /**
   * Arrays shorter than seven, or null, are ignored and the previous colorCache stays in place.
   * Accepted arrays are stored as a clone, so later edits by the caller do not reach the cache.
   */
  public void setColors(Color[] colors_) {                // needs at least 7 colors
    if (colors_ != null && colors_.length >= 7)
      colorCache = colors_.clone();
  }

  /**
   * Writes an outline parallel to the polyline (xi, yi), at distance radius, into zi and zi2;
   * `variable` picks the side. label treats the points as a closed loop. The method returns false,
   * leaving the outputs partly written, when an edge is shorter than radius in |dx|+|dy| or a
   * corner is within 0.2 rad of straight or folded back.
   */
  public boolean computeOffsetPoints(int[] zi, int[] zi2, int[] xi, int[] yi, int nPoints, double radius, boolean label, boolean variable) {
    int n_ = nPoints - 1;
    if (label) n_++;
    double[] angle1 = new double[n_];
    double[] angle2 = new double[nPoints];
    double pi = Math.PI;
    double hpi = pi / 2;
    for (int i = 0; i < n_; i++) {
      double x = xi[(i + 1) % nPoints] - xi[i];
      // y is flipped because screen y grows downward, so angles run counter-clockwise as seen. An
      // edge from (0,0) to (0,-10) gets y = 10 and angle pi/2.
      double y = yi[i] - yi[(i + 1) % nPoints];
      if (Math.abs(x) + Math.abs(y) < Math.abs(radius)) {
        // too short an edge to offset
        return false;
      }
      double angle;
      if (xi[(i + 1) % nPoints] == xi[i]) {
        if (y > 0)
          angle = hpi;
        else
          angle = -hpi;
      } else {
        angle = Math.atan(y / x);
        if (xi[(i + 1) % nPoints] < xi[i]) {
          if (y > 0)
            angle += pi;
          else angle -= pi;
        }
      }
      // Angles are normalised into [0, 2pi) so that the corner differences below can be compared
      // against multiples of pi.
      if (angle >= 0)
        angle1[i] = angle;
      else angle1[i] = 2 * pi + angle;
    }
    double angle4 = .2;
    if (label && nPoints > 2) {
      for (int i = 0; i < nPoints; i++) {
        // Each vertex offsets along the bisector of its two edges' normals. When the edge
        // directions differ by pi or more, the bisector points the wrong way and is turned by pi.
        angle2[i] = (angle1[(i - 1 + nPoints) % nPoints] + angle1[i] - pi) / 2;
        double angle5 = Math.abs(angle1[(i - 1 + nPoints) % nPoints] - angle1[i]);
        if (angle5 < angle4 || Math.abs(angle5 - pi) < angle4 ||
         Math.abs(angle5 - 2 * pi) < angle4 || Math.abs(angle5 - 3 * pi) < angle4) {
          // too sharp or too flat a corner to offset
          return false;
        }
        if (Math.abs(angle5) >= pi) {
          angle2[i] += pi;
        }
      }
    } else {
      for (int i = 1; i < nPoints - 1; i++) {
        angle2[i] = (angle1[i - 1] + angle1[i] - pi) / 2;
        double angle5 = Math.abs(angle1[i - 1] - angle1[i]);
        if (angle5 < angle4 || Math.abs(angle5 - pi) < angle4 ||
         Math.abs(angle5 - 2 * pi) < angle4 || Math.abs(angle5 - 3 * pi) < angle4) {
          // too sharp or too flat a corner to offset
          return false;
        }
        if (angle5 >= pi) {
          angle2[i] += pi;
        }
      }
      // Open ends have only one edge, so they offset along that edge's normal.
      angle2[0] = angle1[0] - hpi;
      angle2[nPoints - 1] = angle1[nPoints - 1] - hpi;
    }

    for (int i = 0; i < nPoints; i++) {
      double sin = Math.sin(angle2[i]);
      double cos = Math.cos(angle2[i]);
      double r0 = radius;
      double angle5 = (angle1[(i - 1 + nPoints) % nPoints] - angle1[i]) / 2;
      // At a right angle (edges at 0 and pi/2), angle5 is -pi/4 and cosVal is sin(pi/4), about
      // 0.707, so r0 becomes radius*1.414. Both edges then sit exactly radius away. Below 0.2 the
      // widening is skipped to avoid huge spikes.
      double cosVal = Math.sin(Math.min(hpi - angle5, hpi + angle5));
      // widen the offset at corners so edges stay at the same distance
      if (Math.abs(cosVal) > 0.2) r0 /= Math.abs(cosVal);
      if (variable) {
        zi[i] = (int) (xi[i] - r0 * cos);
        zi2[i] = (int) (yi[i] + r0 * sin);
      } else {
        zi[i] = (int) (xi[i] + r0 * cos);
        zi2[i] = (int) (yi[i] - r0 * sin);
      }
    }
    return true;
  }

  /**
   * Fills one polygon into `pixels`. Tracing starts at the topmost vertex; on ties it takes the
   * vertex whose next neighbour lies lower, so the walk begins at the start of a top edge.
   */
  private void buildOutline(int[] ix, int[] iy, int[] iz, int n, int[][] col5, float[][] gradientA2, PdVector[] gradientB2) {
    int minY_i = 0;
    int minY = iy[0];
    for (int i = 1; i < n; i++) {
      if (iy[i] < minY) {
        minY = iy[i];
        minY_i = i;
      } else
        if (iy[i] == minY && iy[(i + 1) % n] > iy[i]) {
          minY = iy[i];
          minY_i = i;
        }
    }

    int ax = ix[minY_i];
    int ay = iy[minY_i];
    int bx = ix[(minY_i + 1) % n];
    int by = iy[(minY_i + 1) % n];
    int cx = ix[(minY_i - 1 + n) % n];
    int cy = iy[(minY_i - 1 + n) % n];
    int[] dx1 = null, dx2 = null;
    float[] dx3 = null, dx4 = null;
    // winding direction at the topmost vertex
    boolean neg = bx * (cy - ay) + cx * (ay - by) - (cy - by) * ax < 0;
    int ret;
    int validCount = 0;
    // Slot 0 of indexStack is reset here. The pixel indices written during this fill are read back
    // from it at the end.
    indexStack.setEntry(0, 0);
    for (int i = 0; i < n; i++) {
      int j = (minY_i + i) % n;
      int j2 = (j + 1) % n;
      boolean left;
      boolean right;
      if (neg) {
        left = ix[j2] < ix[j];
        right = ix[j2] > ix[j];
      } else {
        left = ix[j2] > ix[j];
        right = ix[j2] < ix[j];
      }
      int ddx = ix[j2] - ix[j];
      int ddy = iy[j2] - iy[j];
      int mode;
      if (Math.abs(ddx) < Math.abs(ddy)) {
        if ((neg && ddx < 0) || (!neg && ddx > 0)) {
          if ((neg && ddy < 0) || (!neg && ddy > 0)) {
            mode = MODE_ZERO_B;
          } else {
            mode = MODE_DOUBLE;
          }
        } else if ((neg && ddy > 0) || (!neg && ddy < 0)) {
          mode = MODE_TRIPLE;
        } else {
          mode = MODE_ZERO_A;
        }
      } else if ((neg && ddx < 0) || (!neg && ddx > 0)) {
        if ((neg && ddy < 0) || (!neg && ddy > 0)) {
          mode = MODE_EIGHT;
        } else {
          mode = MODE_DEFAULT;
        }
      } else if ((neg && ddy > 0) || (!neg && ddy < 0)) {
        mode = MODE_POINT;
      } else {
        mode = MODE_SPACED_PLUS;
      }
      if (hasColors) {
        dx1 = col5[j];
        dx2 = col5[j2];
      }
      if (dashed2) {
        dx3 = gradientA2[j];
        dx4 = gradientA2[j2];
      }
      PdVector va = null, vb = null;
      if (hasNormals) {
        va = gradientB2[j];
        vb = gradientB2[j2];
      }
      // traceLine gets the running point count and returns the new count, or -1, which abandons
      // the fill before any span is drawn.
      ret = traceLine(ix[j], iy[j], iz[j], ix[j2], iy[j2], iz[j2], dx1, dx2, floatRowsA, dx3, dx4, floatRowsB, va, vb, workPts, lineBuffers, validCount, hasEdge, left, right, neg, mode);
      if (ret == -1) return; // early escape
      else validCount = ret;
    }
    if (validCount == 0) return;
    // The outline is walked from both ends at once, so about half the points bound the loop. For
    // validCount 10 it runs 6 times.
    int targetCount = (int) ((float) (validCount + 2) / 2.0);
    int currentY = -1;
    int leftOffset = 0;
    int rightOffset = 0;
    // Drops a final point that lies on the first row and is no farther from point 0 than the point
    // before it, so the first row is not spanned twice.
    boolean removeLastOne =
     lineBuffers[validCount - 1].coords[1] == lineBuffers[0].coords[1] &&
     lineBuffers[validCount - 1].coords[1] == lineBuffers[validCount - 2].coords[1] &&
      Math.abs(lineBuffers[validCount - 1].coords[0] - lineBuffers[0].coords[0]) <= Math.abs(lineBuffers[validCount - 2].coords[0] - lineBuffers[0].coords[0]);
    if (removeLastOne) {
      validCount--;
    }
    if (lineBuffers[validCount - 1].coords[1] == lineBuffers[0].coords[1]) rightOffset = validCount - 1;
    // When the first two points share a row, the left walk starts at point 1 unless the last point
    // on that row lies farther from point 0 than from point 1.
    if (lineBuffers[0].coords[1] == lineBuffers[1].coords[1]) {
      if (lineBuffers[validCount - 1].coords[1] == lineBuffers[0].coords[1]) {
        if (Math.abs(lineBuffers[validCount - 1].coords[0] - lineBuffers[0].coords[0]) <= Math.abs(lineBuffers[validCount - 1].coords[0] - lineBuffers[1].coords[0])) {
          leftOffset = 1;
        }
      } else {
        leftOffset = 1;
      }
    }
    // fill one span per row between the left and the right side of the outline
    for (int i = 0; i < targetCount; i++) {
      int z2 = 0;
      int z0 = 0;
      int x1 = lineBuffers[leftOffset].coords[0];
      if (!hasEdge)
        z0 = lineBuffers[leftOffset].coords[3];
      // Points on a row already filled, or above row 0, only advance leftOffset. Each row gets at
      // most one span, and a row outside [0, height) ends the fill.
      boolean node2 = (lineBuffers[leftOffset].coords[1] > currentY && lineBuffers[leftOffset].coords[1] >= 0);
      if (node2) {
        currentY = lineBuffers[leftOffset].coords[1];
        if (currentY < 0 || currentY >= height) break;
        int z1 = lineBuffers[leftOffset].coords[2];
        while (lineBuffers[rightOffset].coords[1] < currentY && rightOffset > 0) rightOffset--;
        if (rightOffset < 0) break;
        int x2 = lineBuffers[rightOffset].coords[0];
        if (!hasEdge)
          z2 = lineBuffers[rightOffset].coords[3];
        int y2 = currentY;
        int yf = lineBuffers[rightOffset].coords[1];
        int zf = lineBuffers[rightOffset].coords[2];
        // A right-side row outside the raster or the canvas falls back to the current row, so the
        // span stays horizontal.
        if (yf < 0 || yf >= height) yf = currentY;
        if (yf < 0 || yf >= canvasSize.height) yf = currentY;

        if (hasNormals) {
          rasterizeSpan(x1, currentY, z1, x2, yf, zf, floatRowsA[leftOffset],
           floatRowsA[rightOffset], floatRowsB[leftOffset],
           floatRowsB[rightOffset], workPts[leftOffset].coords, workPts[rightOffset].coords,
           z0, z2);
        } else {
          rasterizeSpan(x1, currentY, z1, x2, yf, zf, floatRowsA[leftOffset],
           floatRowsA[rightOffset], floatRowsB[leftOffset],
           floatRowsB[rightOffset], null,
           null,
           z0, z2);
        }
        leftOffset++;
        // The right index wraps from 0 to the last point, because the right side is walked
        // backward around the closed outline.
        if (rightOffset == 0) {
          rightOffset = validCount - 1;
        } else rightOffset--;
      } else leftOffset++;
    }
    int cnt = indexStack.entryCount(0);
    // give pixels still carrying ALPHA_MASK the current alpha
    for (int i = 1; i < cnt; i++) {
      int rgb = indexStack.coords[i];
      // Only pixels whose top byte still equals ALPHA_MASK exactly are changed; they take the
      // alpha of alphaMask and keep their RGB.
      if ((pixels[rgb] & ~0xffffff) == ALPHA_MASK) {
        pixels[rgb] = alphaMask | (pixels[rgb] & 0xffffff);
      }
    }
  }

  public boolean isFilled() {
    return ready;
  }

  /**
   * Clips the polygon del against min..max on coordinate `bound`, updating del, pointCount and any
   * of v, dc11 and gradientB2 in place. It returns the new vertex count, which may be 0. Each
   * input edge adds at most two vertices, so the scratch arrays need room for 2*nBefore. clipped
   * is set to true when any vertex lies outside and is never cleared here.
   */
  private int clipToRange(int nBefore, PdVector[] del, int[] pointCount, PdVector[] v, int[][] dc11, float[][] gradientB2, int bound, double min, double max) {
    PdVector[] verts = tmpVerts;
    int[] origP = sortIdx;
    PdVector[] delOrig = edgeTo;
    int[][] dc = colorsAlt;
    float[][] gradientA = shadingAlt;
    int BELOW = -2;
    int ABOVE = -1;
    int INSIDE = 1;
    double[] PCTS = null;
    int nValid = 0;
    for (int i = 0; i < nBefore; i++) {

      int i2 = i;
      int i3 = (i + 1) % nBefore;
      int iv1 = pointCount[i2];

      double d1 = del[i2].coords[bound];
      double d2 = del[i3].coords[bound];
      int f1 = INSIDE;
      int f2 = INSIDE;
      if (d1 < min) {
        f1 = BELOW;
      }
      if (d1 > max) {
        f1 = ABOVE;
      }
      if (d2 < min) {
        f2 = BELOW;
      }
      if (d2 > max) {
        f2 = ABOVE;
      }

      if (f1 != INSIDE || f2 != INSIDE) {
        clipped = true;
      }
      // An edge with both ends outside on the same side adds nothing, because its part of the
      // boundary lies wholly outside.
      if ((f1 == ABOVE && f2 == ABOVE) || (f1 == BELOW && f2 == BELOW)) {
        continue;
      }
      // A start vertex inside the range is kept as it is. If the end is also inside, the next edge
      // will keep it, so nothing more is added here.
      if (f1 == INSIDE) {
        if (i < nBefore) {
          verts[nValid].copyFrom(del[i2]);
          if (v != null) delOrig[nValid].copyFrom(v[i]);
          if (dc11 != null && dc != null) {
            for (int j = 0; j < 3; j++) dc[nValid][j] = dc11[i][j];
          }
          if (gradientB2 != null && gradientA != null) {
            for (int j = 0; j < 6; j++) gradientA[nValid][j] = gradientB2[i][j];
          }
          origP[nValid] = iv1;
          nValid++;
        }
        if (f2 == INSIDE) {
          continue;
        }
      }
      if (PCTS == null) PCTS = new double[2];
      PdVector vc1 = null, vc2 = null;
      if (v != null) {
        vc1 = v[i2];
        vc2 = v[i3];
      }
      int[] c21 = null, c22 = null;
      if (dc11 != null) {
        c21 = dc11[i2];
        c22 = dc11[i3];
      }

      float[] _n1 = null, _n2 = null;
      if (gradientB2 != null) {
        _n1 = gradientB2[i2];
        _n2 = gradientB2[i3];
      }
      // Each crossing fraction is measured from the start point along the edge. With min 2, max 8,
      // d1 0 and d2 10, the edge crosses both bounds, at 0.2 and 0.8, giving two new vertices.
      int nIntersections = 1;
      if ((f1 == INSIDE && f2 == BELOW) || (f1 == BELOW && f2 == INSIDE)) {
        PCTS[0] = (d1 - min) / (d1 - d2);
      } else if ((f1 == INSIDE && f2 == ABOVE) || (f1 == ABOVE && f2 == INSIDE)) {
        PCTS[0] = (d1 - max) / (d1 - d2);
      } else if (f1 == BELOW && f2 == ABOVE) {
        PCTS[0] = (d1 - min) / (d1 - d2);
        PCTS[1] = (d1 - max) / (d1 - d2);
        nIntersections = 2;
      } else if (f1 == ABOVE && f2 == BELOW) {
        PCTS[0] = (d1 - max) / (d1 - d2);
        PCTS[1] = (d1 - min) / (d1 - d2);
        nIntersections = 2;
      }
      for (int f = 0; f < nIntersections; f++) {
        verts[nValid].lerpFrom((1 - PCTS[f]), del[i2], PCTS[f], del[i3]);
        if (v != null) delOrig[nValid].lerpFrom((1 - PCTS[f]), vc1, PCTS[f], vc2);
        // Colours, 3 ints per vertex, and gradients, 6 values per vertex, are only carried when
        // both the caller's array and the scratch array exist.
        if (dc11 != null && dc != null) {
          for (int j = 0; j < 3; j++)
            dc[nValid][j] = (int) ((1 - PCTS[f]) * c21[j] + PCTS[f] * c22[j]);
        }
        if (gradientB2 != null && gradientA != null) {
          for (int j = 0; j < 6; j++)
            gradientA[nValid][j] = (int) ((1 - PCTS[f]) * _n1[j] + PCTS[f] * _n2[j]);
        }
        origP[nValid] = -1; // new vertex, not one of the original points
        nValid++;
      }
    }
    // The result is built in scratch arrays first, because copying into del while reading it would
    // overwrite vertices not yet clipped.
    int n_ = nValid;
    for (int i = 0; i < n_; i++) {
      del[i].copyFrom(verts[i]);
      pointCount[i] = origP[i];
      if (v != null) {
        v[i].copyFrom(delOrig[i]);
      }
      if (dc11 != null && dc != null) {
        for (int j = 0; j < 3; j++)
          dc11[i][j] = dc[i][j];
      }
      if (gradientB2 != null && gradientA != null) {
        for (int j = 0; j < 6; j++)
          gradientB2[i][j] = gradientA[i][j];
      }
    }
    return n_;
  }
}
