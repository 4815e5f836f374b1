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
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

/**
 * Extends Base, whose node, link and face arrays, counts, option flags and transform helpers
 * are used throughout.
 * Almost all state is public and shared with the base class; temporary vectors such as tmpPt1,
 * tmpPt3, tmpPt4 and faceCenter are reused across calls, so none of these methods can run concurrently
 * on one instance.
 */
public final class GraphRenderer extends Base {
  /**
   * Model that receives every vertex and polygon state edit made here; set by setModel and
   * needed before any edit method runs.
   * Mirror store: selection flags, Boolean attributes and added primitives are written here as
   * well as locally.
   */
  public Base backing;
  /**
   * Shared divisor for the font scale in drawLabel and multiplier for measured text width and
   * height.
   * Shared by every instance: it is the minimum width in drawThickSegment, the one-pixel width
   * test in drawLineSegment, a multiplier on projected x and y in transformVertex and a factor
   * in its canvas offsets.
   * Static multiplier shared by every instance; setScale stores the requested scale times this
   * value in scale.
   * Width at which drawThickPolygon falls back to a plain Graphics.drawPolygon; drawCurvedEdge
   * draws nothing for widths below it.
   */
  public static int pixelScale = 1;
  /**
   * Multiplier applied to every line width and minimum width in pixels, e.g. outlines are at
   * least 4*scale for links and 2*scale for faces.
   * Multiplies the label style offsets value[0] and value[1] in drawLabel.
   * Effective scale (requested scale times pixelScale), used to size line widths and the threshold
   * for thick lines.
   * Multiplies the vector and field-arrow stroke widths in drawPoint.
   */
  public int scale = 1;
  public boolean ready = false;
  public Color lineColor;
  public boolean hasHue;
  public int style = 0;
  public PdVector[] values;
  public Face[] labelPoints;
  public Face tmpI;
  public int dimension;
  /**
   * Index of the vertex found by selectAt, or -1 when none.
   */
  public int hoverIndex;
  public int hoverX;
  public int hoverY;
  /**
   * ARGB samples given to setGrid; smoothPixel addresses them row-major with rows flipped, as
   * (gridHeight - y - 1) * gridWidth + x.
   */
  public int[] pixelColors;
  public int gridWidth;
  public int gridHeight;
  public boolean dirty = false;
  public PdVector[] workPts;
  public Face[] lineBuffers;
  public float[][] floatRowsA;
  public float[][] floatRowsB;
  /**
   * data[0] holds the index of the last filled slot; traceLine pushes pixel offsets from data[1]
   * onward and writes the new top back into data[0].
   */
  public Face indexStack;
  /**
   * Row stride of pixels: traceLine addresses a pixel at y * rowWidth + x and only when 0 <= x <
   * rowWidth.
   * Row stride of pixels, so a pixel's index is y * rowWidth + x.
   */
  public int rowWidth;
  /**
   * rasterizeSpan drops any row outside 0..height-1.
   */
  public int height;
  /**
   * ORed into colorB when a thin z-buffered edge color is chosen.
   * ORed into every pixel written by plotDepthPixel and passed to blendColors as the alpha to
   * keep.
   */
  public int alphaMask;
  public float threshold;
  public boolean showLines;
  public boolean perspective;
  public boolean active;
  /**
   * Number of unused points found by the last compactVisible call.
   * Added by computeInset only when useAltWidth is set and hideAll is not.
   */
  public int count;
  public boolean dirty2;
  public boolean dimmed;
  public boolean hidden;
  public boolean hidden2;
  /**
   * Each row holds at least x, y and depth, filled by computeDepthRange and resized by
   * setPointCount.
   * Screen position of each vertex, indexed by vertex number, as x, y and depth; used directly
   * whenever a polygon is not clipped.
   * Point coordinates by point index; values[0] and values[1] are the screen x and y tested in
   * selectInRect2.
   * Per-vertex projected coordinates: values[0] and values[1] are pixel x and y, values[2] is
   * depth; every clipping test in this class compares values[2] with clipMin and clipMax.
   */
  public Face[] pointList;     /* projected screen coords per node */
  /**
   * Projected tip of each vertex's vector, written by updatePointFlags and drawn from pointList to
   * here by drawPoint.
   */
  public Face[] endPoints;
  /**
   * Optional per-face state; when null no face is treated as hidden.
   * Per node set end point; drawSelected draws from the set's centre to this point.
   * Projected tip of each polygon's normal, written by updateEdgeFlags; flag 15 on an entry marks
   * that polygon as facing away.
   */
  public Face[] faceNormalTips;
  /**
   * One buffer per segment. setSegmentCount reallocates the outer array and setSegmentIndex
   * resizes single entries.
   * Indexed first by overlay field and then by vertex; each entry is the projected end of that
   * field's arrow at that vertex.
   * Per layer, then per point or node, the projected glyph anchor that renderLights writes and
   * drawBars reads.
   */
  public Face[][] cellGrid;
  public boolean hiddenCache;
  public boolean flagB;
  public boolean fadeIn;
  public boolean selectedChanged;   /* some node is labeled/hilited */
  public Color[] palette;
  /**
   * One triangle at a time when a large polygon is split; only the first three slots are used.
   */
  public int[] triX;
  public int[] triY;
  public int[] triZ;
  public PdVector[] texCoords;
  // Lower and upper clipping corners
  /**
   * bounds[0] is the minimum corner and bounds[1] the maximum corner, compared per axis with a
   * 1e-10 tolerance in drawPoint.
   */
  public PdVector[] bounds;          /* clip box [min, max] */
  public PdVector[] tmpVerts;
  public int[][] edgeTable; // vertex index triples produced by triangulate
  /**
   * Corner colors filled on the depth-clipping path and passed to clipPolygon together with
   * colorRows.
   */
  public int[][] colorsAlt;
  public float[][] floatRows;
  /**
   * Exists only while shading is on and hasDepthBuffer is true; see setFilled.
   */
  public float[][] shadingAlt;
  /**
   * Per-channel running sums used by smoothPixel.
   */
  public int[] tmpCounts;
  public int[] sortIdx;
  /**
   * When non-null, drawThickSegment overwrites its first four entries, one per quad corner.
   */
  public PdVector[] texVerts;
  public PdVector[] edgeTo;
  public double[] areas; // values from PdVector.computeAreas
  // RGB values of the line end colors, in 0-255 range; startRgb advances along the line
  public float[] startRgb = new float[3];
  public float[] endRgb = new float[3];
  public float[] gradientFrom = new float[6];
  public float[] gradientTo = new float[6];
  public boolean hasColors;
  public boolean interpolateShading;
  public boolean applyShade;
  // Draw into the software pixel buffer with depth testing instead of through Graphics
  /**
   * When true, points are drawn through drawCircle instead of Graphics and are rejected when they
   * fall entirely outside the grid of depthGrid.length rows by depthGrid[0].length columns.
   * When true, drawThickPolygon sends its quads through clipPolygon instead of
   * Graphics.fillPolygon, and chooseItemColor skips dimming.
   */
  public boolean clipToGrid;
  public float focal;
  public boolean clipped;    /* the current segment was clipped */
  /**
   * Canvas pixels in row-major order, index y * canvasSize.width + x.
   * Target ARGB pixels, row-major with stride rowWidth.
   */
  public int[] pixels;
  public boolean flagJ;
  public boolean hasPrimary;
  public boolean forceRefresh;
  public boolean hasOverlays;
  public boolean reverse;
  public boolean active2;
  public double depthMin;
  public double depthMax;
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
  /**
   * For segment i, segmentLinks gives its link index and segmentLinkStarts the distance back to the
   * link's first segment; e.g. offset 5 at i = 7 means segment 2 of that link.
   * Filled by countEdgeSegments with the owning link of each segment.
   */
  public Face segmentLinks;
  /**
   * Depth per pixel as [y][x]; a label pixel is written only when its depth minus depthOffset is
   * greater than the stored value, and it then replaces the stored value.
   * Depth per pixel, indexed [y][x]; a fragment replaces the pixel only when its depth, less the
   * tolerance, is above the stored value.
   * fillRowSpan and drawCircle treat depthGrid.length - 1 as the exclusive limit on row numbers.
   */
  public int[][] depthGrid;
  public boolean hasHue2;
  public boolean hasHueMask;
  public boolean[] marks;
  public boolean hasPcts;
  /**
   * Filled by countEdgeSegments with the running start offset of the link that owns each segment.
   */
  public Face segmentLinkStarts;
  public int localIndex;
  /**
   * Scratch array reused by compactVisible as marker table and output list.
   */
  public Face scratch;
  public Face tmpVec;
  public boolean hasValues;
  public PdVector normalVec;
  public PdVector tmpTrans;
  public Matrix perspectiveMatrix;
  public boolean dashed;
  public int[] colorIdx;
  /**
   * centerX, centerY and focal record the centre and rounded radius of the last circle drawn by
   * drawCircle.
   */
  public int centerX;
  public int centerY;
  public float[] planeX;
  public float[] planeY;
  public int startPoint;
  /**
   * Background color of the offscreen label image; label pixels not equal to it are copied.
   */
  public static final int WHITE_RGB = Color.white.getRGB();
  /**
   * Label fonts, indexed by value[4] of a label style.
   */
  public Font[] fonts;
  public int intensity;
  public int currentPixelIndex;
  public int[] nextIndex;  // linked list for polygon traversal
  /**
   * Original vertex index of each corner of the current polygon, carried through clipping and
   * handed to drawSegments and drawBars.
   */
  public int[] faceIndex;
  public int[] colorIndex;
  // Per-vertex RGB components
  /**
   * drawLink and drawFace write four rows here: rows 0 and 1 for the two end points, rows 2 and
   * 3 mirroring them in reverse order.
   * Per-row color arrays; drawEdges overwrites the first four entries and restores them
   * afterwards.
   * Rows 0 and 1 hold the R, G and B values (0-255) of the two end colors that drawCurvedEdge
   * packs into opaque ARGB when interpolateIndex is set.
   */
  public int[][] colorRows;         /* per-vertex color rows for gradients */
  // Per-vertex lighting: three scale factors followed by three offsets
  public float[][] shading;
  public PdVector[] tmpv;
  public int[][] intervalNodes;
  public boolean[] flags;           /* marks nodes bounding a crease edge */
  /**
   * View-space corner positions of the current polygon, rewritten by transformPoint and then by
   * clipToRange.
   */
  public PdVector[] clipVerts;
  public double[] cachedValues;     /* clip interval scratch */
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
  /**
   * The array holds the light sources passed to accumulateLighting.
   */
  public Gradient[] lights;  /* current light sources */
  /**
   * Provides per-face values that drawSegments compares against threshold.
   */
  public MathUtil faceValues;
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
  /**
   * traceLine ORs this onto a pixel's low 24 bits, replacing the high byte and keeping the
   * colour, to mark each traced pixel.
   * Pixels whose top byte equals this pattern are treated as marked: rasterizeSpan recolors them
   * with colorB or replaces only their alpha byte.
   */
  public static int ALPHA_MASK = 0xfe000000;
  /**
   * Edge classes chosen in buildOutline from whether an edge is steeper than 45 degrees and from
   * the signs of its dx and dy, read against the polygon's winding.
   * Span modes for traceLine's last pass over data[3]: MODE_SPACED_PLUS and MODE_POINT store x
   * gaps to neighbours, and the other named modes store zero.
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
  /**
   * Screen depth range of the projected nodes, written by computeDepthRange.
   * Depth range whose low and high map polygon depth into the third texture component.
   * Depth range; its min and max turn a depth into a brightness or fog factor.
   */
  public int minZ;
  public int depthRange;
  public int[] outlineX;
  public int[] outlineY;
  // reused quad buffers for thick polygon outlines
  /**
   * Four-slot scratch arrays for drawThickSegment's quad corners; polyDepth holds corner depths,
   * not RGB values.
   */
  public int[] polyX;   // screen x coords
  public int[] polyY;   // screen y coords
  public int[] polyZ;
  public PdVector lightSource;
  public PdVector viewPoint;
  public PdVector projectedPoint;
  public PdVector faceCenter;
  public PdVector hoverPoint;
  public int pickX;
  public int pickY;
  public float focalScale;
  /* rendering surface and backing model */
  /**
   * Supplies projection transform 1 for clipped points and creates the image of ensureBuffer
   * whenever labels are drawn z-buffered.
   * plotPixel reads its pixel width and height.
   * drawCurvedEdge reads its pixel width and height, so it must be set
   * whenever curved edges are drawn.
   */
  public ViewMapper canvas;
  /**
   * Two-point copy of the untransformed base bounds, rewritten by every computeBounds call that
   * has nodes.
   */
  public PdVector[] lastBounds;
  public Face scratchPoint;
  public int auxIndex;
  public int labelHeight;
  public boolean linksMarked;       /* some link is labeled/hilited */
  public boolean hasExtra;
  public boolean markSelection;       /* some face is labeled/hilited */
  public boolean drawEnabled;
  public boolean hideAll;
  public boolean useAltWidth;
  public Color[] colorPalette;         // per-index colors used when no palette blending applies
  public int[] px = new int[maxVertices];     /* projected screen x */
  public int[] py = new int[maxVertices];     /* projected screen y */
  public int[] depth = new int[maxVertices];  /* projected screen z */
  public PdVector[] segmentEnds;          /* segment end points in model space */
  /**
   * Six-weight counterparts of colorStepA and colorStepB, used only when interpolateShading is set.
   * Current per-channel scale (entries 0-2) and offset (entries 3-5) while walking a span;
   * colorStep holds the per-pixel increments.
   */
  public float[] colorStart = new float[6];
  /**
   * Turns on per-pixel blending from color1 to color2 in the line drawers; in chooseItemColor it
   * also decides between mixing two palette entries and using one directly.
   */
  public boolean interpolateIndex;
  public boolean drawOutline;
  public boolean altColors;
  /**
   * Used by drawFace as fadeDistance*(1-alpha) when boundary edges fade without fill, e.g.
   * 200*(1-0.25) = 150.
   * Used both as a blend amount in ColorControl.fade and as the largest brightness added by fog.
   * Passed to ColorControl.fade scaled by (1 - alpha) when fading out, so alpha 0.25 gives
   * 200 * 0.75 = 150.
   */
  public double fadeDistance = 200.0;
  public boolean edgeCulling;
  public boolean clampToBounds;
  public boolean hasDepthBuffer;
  public boolean extraOption;
  public boolean secondaryOption;
  public PdVector origin;
  public PdVector centerPoint;
  public boolean depthCueing;       /* scale line widths by depth */
  public boolean clipped2;          /* some node is marked in [flags] */
  public float[] shadeBuffer;
  public int auxCount;
  public int pendingCount;
  public int[] colorIndices;
  public boolean strokeEnabled;
  public boolean edgeFading;
  public PdVector[] auxPoints;
  public boolean depthLimited;
  /**
   * With depthLimited set, an unclipped polygon is dropped as soon as any corner's depth exceeds
   * this value.
   */
  public int depthLimit;
  public boolean cullFlagged;
  public boolean hasSpecialLight;
  /**
   * Per-channel scale and offset read right after accumulateLighting and copied into the shading
   * rows.
   */
  public float[] ambientScale;
  public float[] ambientOffset;
  public PdVector lightPoint;

  public int[][] edgeIdx;     /* saved color rows while iterating edges */
  public int[] edgeFlags;     /* reusable color-row components */
  public int[] startFlags;    /* the same for the first end of an edge whose two ends differ */
  public Color drawColor;
  public int drawMode = 0;
  public Face pickPoint;
  public boolean showBars;
  public boolean showOutline;
  public boolean hideSegments;
  public boolean useFaceNormals;
  public boolean useVertexNormals;
  /**
   * Scratch screen coordinates for the corners of the polygon being drawn, each sized capacity,
   * so capacity must cover every polygon's corner count.
   */
  public int[] screenX = new int[capacity];
  public int[] screenY = new int[capacity];
  public int[] screenZ = new int[capacity];
  public Face indexBuffer;
  public boolean perVertexShade;
  public boolean overlayEnabled;
  public boolean outlineWide;
  public boolean alwaysOutline;
  /**
   * With useOverride set, a true entry makes that vertex lit with the face normal instead of its
   * own normal.
   */
  public boolean[] vertexOverride;
  public boolean useOverride;
  public int activeCount;
  public int[] offset;
  public transient Image          buffer;      // off-screen image buffer
  public transient Graphics       bufferGraphics; // off-screen graphics
  public int bufferLeft;
  public int bufferTop;
  /**
   * Offscreen label image size; grown in drawLabel when the text does not fit.
   */
  public int              bufferWidth; // actual image buffer width
  public int              bufferHeight; // actual image buffer height
  public transient PixelGrabber   grabber;     // used to grab pixels from buffer
  /**
   * Pixels grabbed from buffer, bufferWidth * bufferHeight long, row-major.
   */
  public transient int[] labelPixels;
  public int[][] triColors;
  public float[][] triShading;
  public PdVector[] triTexCoords;
  /**
   * Corner triples from triangulate, one row per triangle.
   */
  public int[][] triangles;
  /**
   * Stage flags set by drawPolygon: one combination before the fill and another before the
   * stroke. fillPass starts as the stroke stage leaves it, so links and points drawn before or
   * without a face write their colour.
   */
  public boolean fillPass = true;
  public boolean outlinePass;
  public boolean strokePass;
  public boolean tintStroke;
  public boolean highlighted;
  public boolean batchMode;
  public float[] lightScratch;
  /**
   * Scratch channels for tintColor; need at least three slots.
   */
  public int[] tintOut;
  public int[] tintIn;
  public PdVector anchorStart;
  public PdVector anchorEnd;
  public int fillRgb;
  public int edgeRgb;
  public int[] paletteIndex;
  /**
   * Subtracted from a label's depth before the depth test and the depth write.
   * Depth bias subtracted in plotPixel both when testing and when storing depth.
   * drawCurvedEdge sets this to 2 * |lineDepthTolerance| while drawing the end caps, then restores it.
   */
  public int depthOffset;
  public PdVector extremeVec;
  public boolean blendEnabled;
  public int              baseHeight;     // unscaled image buffer height
  public PdVector[] deltaList; // polygon vertices passed to PdVector.computeAreas
  public PdVector[] auxVectors;
  public PdVector[] tmpVectors;
  /**
   * Running colour state for traceLine: colorStepA holds the current value of each of three
   * channels, and colorStepB first holds the total change and then the change per step.
   * Current RGB while walking a span, advanced by colorStepA's increment array colorStepB.
   */
  public float[] colorStepA = new float[3];
  public float colorStepB[] = new float[3]; // per-pixel RGB step along a shaded line
  public float[] colorStep = new float[6];
  public PdVector tmpPt5;
  public int[] indexList;
  public boolean drawMarkers;
  public boolean drawLabels;
  public boolean drawAxes;
  public boolean drawGrid;
  public float[] baseColor;
  /**
   * drawThickSegment forces depthTolerance to lineDepthTolerance around its clipPolygon call and then
   * restores the caller's value.
   * Depth tolerance subtracted in depth tests and stored with the depth in plotDepthPixel.
   * Both line drawers swap depthTolerance to lineDepthTolerance while plotting and put the old value back
   * when they finish.
   */
  public int depthTolerance;
  /**
   * Temporarily multiplied by 3 or -3 in drawOutlinedPolygon and put back afterwards.
   */
  public int lineDepthTolerance;
  /**
   * In the clipToGrid path of drawThickPolygon these slots receive the z values of the quad
   * corners.
   */
  public int[] polyDepth;  // quad corner depths
  public Face currentPoly;
  public int              baseWidth;       // unscaled image buffer width
  public boolean antiAlias;
  public boolean      fogEnabled;
  public int colorB;

  /**
   * pickedPoint, tmpPick, hoverPoint, workVec and tmpTrans feed the sphere lighting in
   * plotPixel; tmpPick is overwritten on each pixel.
   */
  public PdVector pickedPoint;
  public PdVector tmpPick;
  /**
   * clipMin and clipMax bound the accepted depth; a value equal to either bound still counts as
   * inside.
   */
  public double clipMin;
  public double clipMax;
  public PdVector tmpPt4;
  public Face workPoint;
  public Face tmpI1;
  public PdVector viewOrigin;
  public PdVector viewTarget;
  public boolean transformEndPoints;
  public int edgeColor;
  public boolean smoothEdges;
  public boolean fillFaces;
  public boolean outlineFaces;
  public boolean sortFaces;
  public boolean blendColors;
  public TrackballView axes;
  public PdVector viewVector;
  public PdVector tintVec2;
  /**
   * Neighbour pixel indices used by smoothPixel: four in 2x2 mode, eight in 3x3 mode.
   */
  public int[] octant;
  public PdVector currentPoint;
  public boolean reversed;

  public PdVector workVector;
  public int fontScale;

  public PdVector screenPoint;
  public boolean dirtyA;
  /**
   * Two corner vectors that reset fills with -1 and 1 in every component; computeDepthRange
   * projects them into projectedCorners.
   */
  public PdVector[] unitCorners;
  public Face[] projectedCorners;
  /**
   * Last link touched by setEdgeFlag, or -1 after setLinkValue.
   */
  public int selectedLink;
  /**
   * Last node touched by setVertexFlag, or -1 after unsetVertexFlag.
   */
  public int selectedNode;
  public PdVector[] edgeVectors;
  public float[][] coefficients;
  public int fadeMask;
  public int segmentCount;
  public boolean showAllPoints;
  public boolean showVisiblePoints;
  public boolean showNodes;
  public boolean showEdges;
  public PdVector[] extraVectors;
  public float[][] shadeValues;
  /**
   * Two point indices drawn after an edge in paint; -1 marks an empty slot.
   */
  public int[] highlightedPoints;
  public boolean hasZComp;
  public int[] sizes;
  public boolean mirror;
  public boolean hasEntryColor;
  public double depthNear;
  public double depthFar;
  public PdVector cornerTmp;
  public PdVector auxVector;
  public PdVector tmpPt;
  public PdVector tmpPt2;
  public boolean[] pointMask;
  public Face visiblePoints;
  public int visiblePointCount;
  public boolean useTransform;
  public float[] depthValues;
  public int fillColor;
  public boolean alternate;
  public boolean path;
  public boolean edgeMode;
  public PdVector[] cornerPoints;
  public boolean sortDepth;
  public boolean specularEnabled;
  public float[] specularColor;

  /**
   * capacity goes to the base class, which supplies maxVertices, dim and the other
   * sizes read below.
   */
  public GraphRenderer(int capacity) {
    super(capacity);
    int[] screenMin = new int[2];
    int[] screenMax = new int[2];
    depthGrid = null;
    fadeIn = false;
    depthCueing = false;
    clipped2 = false;
    tmpI1 = new Face();
    faceCount = 0;
    segmentLinks = new Face();
    segmentLinkStarts = new Face();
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
    lights = null;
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
    startFlags = new int[3];
    depthTolerance = 5 * TrackballView.BASE_SIZE;
    lineDepthTolerance = -30 * TrackballView.BASE_SIZE;
    depthOffset = -60 * TrackballView.BASE_SIZE;
    tmpCounts = new int[3];
    octant = new int[8];
    polyX = new int[4];
    polyY = new int[4];
    polyDepth = new int[4];
    currentPoint = null;
    tmpPick = new PdVector(3);
    hoverPoint = null;
    pickedPoint = null;
    tmpTrans = new PdVector(3);
    centerX = 0;
    centerY = 0;
    focal = 1.0F;
    dimension = 3;
    viewPoint = new PdVector(dim + 1);
    normalVec = new PdVector(dim);
    projectedPoint = new PdVector(dimension + 1);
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
    clipVerts = PdVector.ensureArray(null, maxVertices, dimension);
    colorRows = new int[maxVertices][3];
    faceIndex = new int[maxVertices];
    texCoords = PdVector.ensureArray(null, maxVertices, 2);
    // Scratch that the drawing and picking paths read and no setter allocates.
    tmpVec = new Face(dimension);
    scratch = new Face();
    visiblePoints = new Face();
    labelPoints = Face.resize(null, 2, 2);
    highlightedPoints = new int[] {-1, -1};
    faceValues = new MathUtil();
    reset();
  }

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
      // The cap diameter is shrunk by the static pixelScale, which is 1 unless changed, so the disc
      // does not stick out past the quad edges.
      graphics.fillOval(x1 - radius, y1 - radius, width - pixelScale, width - pixelScale);
      graphics.fillOval(x2 - radius, y2 - radius, width - pixelScale, width - pixelScale);
    }
  }

  /**
   * colorA keeps the alpha byte of alphaMask and the RGB of color, e.g. 0xff000000 with 0x123456
   * gives 0xff123456. A null colour or gradient array turns off interpolateIndex or interpolateShading just for this
   * call, so buildOutline never indexes it. Both flags are restored afterwards. The method always
   * returns true.
   */
  private boolean clipPolygon(int[] ix, int[] iy, int[] iz, int n, int[][] ic2, int color, float[][] gradientA, PdVector[] gradientB) {
    colorA = alphaMask | color & 0xffffff;
    boolean savedInterpolate = this.interpolateIndex;
    if (ic2 == null)
      this.interpolateIndex = false;
    boolean savedInterpolateShading = this.interpolateShading;
    if (gradientA == null)
      this.interpolateShading = false;
    this.buildOutline(ix, iy, iz, n, ic2, gradientA, gradientB);
    this.interpolateShading = savedInterpolateShading;
    this.interpolateIndex = savedInterpolate;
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
    int count = getCurveCount();
    if (count == 0) return;
    for (int opIndex = 0; opIndex < count; opIndex++) {
      int size = links[opIndex].size();
      for (int r = 0; r < size; r++) {
        int point2 = links[opIndex].values[r];
        if (rectangle.contains(pointList[point2].values[0], pointList[point2].values[1])) {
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
      angle2[nPoints - 1] = angle1[nPoints - 2] - hpi;
    }

    for (int i = 0; i < nPoints; i++) {
      double sin = Math.sin(angle2[i]);
      double cos = Math.cos(angle2[i]);
      double r0 = radius;
      double angle5 = label || (i > 0 && i < nPoints - 1) ? (angle1[(i - 1 + nPoints) % nPoints] - angle1[i]) / 2 : 0;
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
    indexStack.setAt(0, 0);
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
      if (interpolateIndex) {
        dx1 = col5[j];
        dx2 = col5[j2];
      }
      if (interpolateShading) {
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
      ret = traceLine(ix[j], iy[j], iz[j], ix[j2], iy[j2], iz[j2], dx1, dx2, floatRowsA, dx3, dx4, floatRowsB, va, vb, edgeVectors, lineBuffers, validCount, hasEdge, left, right, neg, mode);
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
     lineBuffers[validCount - 1].values[1] == lineBuffers[0].values[1] &&
     lineBuffers[validCount - 1].values[1] == lineBuffers[validCount - 2].values[1] &&
      Math.abs(lineBuffers[validCount - 1].values[0] - lineBuffers[0].values[0]) <= Math.abs(lineBuffers[validCount - 2].values[0] - lineBuffers[0].values[0]);
    if (removeLastOne) {
      validCount--;
    }
    if (lineBuffers[validCount - 1].values[1] == lineBuffers[0].values[1]) rightOffset = validCount - 1;
    // When the first two points share a row, the left walk starts at point 1 unless the last point
    // on that row lies farther from point 0 than from point 1.
    if (lineBuffers[0].values[1] == lineBuffers[1].values[1]) {
      if (lineBuffers[validCount - 1].values[1] == lineBuffers[0].values[1]) {
        if (Math.abs(lineBuffers[validCount - 1].values[0] - lineBuffers[0].values[0]) <= Math.abs(lineBuffers[validCount - 1].values[0] - lineBuffers[1].values[0])) {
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
      int x1 = lineBuffers[leftOffset].values[0];
      if (!hasEdge)
        z0 = lineBuffers[leftOffset].values[3];
      // Points on a row already filled, or above row 0, only advance leftOffset. Each row gets at
      // most one span, and a row outside [0, height) ends the fill.
      boolean node2 = (lineBuffers[leftOffset].values[1] > currentY && lineBuffers[leftOffset].values[1] >= 0);
      if (node2) {
        currentY = lineBuffers[leftOffset].values[1];
        if (currentY < 0 || currentY >= height) break;
        int z1 = lineBuffers[leftOffset].values[2];
        // Above the first row (a top vertex outside the raster) the right walk wraps to the end.
        if (rightOffset == 0 && lineBuffers[0].values[1] < currentY) rightOffset = validCount - 1;
        while (lineBuffers[rightOffset].values[1] < currentY && rightOffset > 0) rightOffset--;
        if (rightOffset < 0) break;
        int x2 = lineBuffers[rightOffset].values[0];
        if (!hasEdge)
          z2 = lineBuffers[rightOffset].values[3];
        int y2 = currentY;
        int yf = lineBuffers[rightOffset].values[1];
        int zf = lineBuffers[rightOffset].values[2];
        // A right-side row outside the raster or the canvas falls back to the current row, so the
        // span stays horizontal.
        if (yf < 0 || yf >= height) yf = currentY;
        if (yf < 0 || yf >= canvasSize.height) yf = currentY;

        if (hasNormals) {
          rasterizeSpan(x1, currentY, z1, x2, yf, zf, floatRowsA[leftOffset],
           floatRowsA[rightOffset], floatRowsB[leftOffset],
           floatRowsB[rightOffset], edgeVectors[leftOffset].data, edgeVectors[rightOffset].data,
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
      int rgb = indexStack.values[i];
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

      double d1 = del[i2].data[bound];
      double d2 = del[i3].data[bound];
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
        verts[nValid].combine((1 - PCTS[f]), del[i2], PCTS[f], del[i3]);
        if (v != null) delOrig[nValid].combine((1 - PCTS[f]), vc1, PCTS[f], vc2);
        // Colours, 3 ints per vertex, and gradients, 6 values per vertex, are only carried when
        // both the caller's array and the scratch array exist.
        if (dc11 != null && dc != null) {
          for (int j = 0; j < 3; j++)
            dc[nValid][j] = (int) ((1 - PCTS[f]) * c21[j] + PCTS[f] * c22[j]);
        }
        if (gradientB2 != null && gradientA != null) {
          for (int j = 0; j < 6; j++)
            gradientA[nValid][j] = (float) ((1 - PCTS[f]) * _n1[j] + PCTS[f] * _n2[j]);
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

/*
 * Projects a node, link and face model to screen coordinates and draws it with AWT, including
 * clipping, depth cueing, lighting tints, arrowheads, labels and per-vertex color interpolation.
 * attachModel must run first: it binds the backing model and derives the cached flags (marks,
 * visibility, color options, crease flags) that the draw methods test. computeDepthRange then
 * fills pointList with projected node coordinates, which drawLink, drawSegments and selectInRect
 * read. The draw methods share scratch state through fields such as px, py, depth, colorRows and
 * clipped, so they assume one draw at a time, and the temporary mode changes they make are
 * always restored before they return.
 */

    /** Computes the bounds of the nodes, transformed if a view or model transform applies. */
    public PdVector[] computeBounds(boolean refresh) {
        // With no nodes there are no bounds, and callers receive null.
        if (pointCount == 0) {
            return null;
        }
        PdVector[] box = super.getBounds();
        this.lastBounds[0].copyFrom(box[0]);
        this.lastBounds[1].copyFrom(box[1]);
        boolean viewTransform = hasViewTransform();
        boolean modelTransform = hasLocalTransform();
        // Transformation is skipped only when neither transform applies and viewMode is 3 or 1;
        // the base box is then returned as is.
        int transformed = !viewTransform && !modelTransform && (viewMode == 3 || viewMode == 1) ? 0 : 1;
        if (transformed == 0) {
            return box;
        }
        // The base box is cloned so that resetting min and max does not alter the array returned
        // by super.getBounds.
        PdVector min = (PdVector) box[0].clone();
        PdVector max = (PdVector) box[1].clone();
        // Starting at the extreme values makes the first node set both corners, after which each
        // coordinate only widens the box.
        min.fill(Double.MAX_VALUE);
        max.fill(Double.NEGATIVE_INFINITY);
        this.origin.fill(0.0);
        for (int i = 0; i < pointCount; ++i) {
            if (transformed != 0) {
                this.tmpPt1.copyFrom(vertices[i]);
                // Each node is mapped through the rotation and offset matrices into tmpPt3 before
                // being compared, so the box covers the transformed positions.
                transformPoint(this.tmpPt3, this.tmpPt1, viewMatrix, worldMatrix);
            } else {
                this.tmpPt3.copyFrom(vertices[i]);
            }
            for (int d = 0; d < dimension; ++d) {
                if (min.data[d] > this.tmpPt3.data[d]) {
                    min.data[d] = this.tmpPt3.data[d];
                }
                if (max.data[d] < this.tmpPt3.data[d]) {
                    max.data[d] = this.tmpPt3.data[d];
                }
            }
        }
        // Coordinates from dim up to dimension-1 of the stored base bounds are zeroed,
        // walking down from the highest dimension.
        for (int d = dimension - 1; d >= dim; --d) {
            this.lastBounds[0].setAt(d, 0.0);
            this.lastBounds[1].setAt(d, 0.0);
        }
        return new PdVector[]{min, max};
    }

    /** Copies the label offsets into the given array. */
    public boolean getLabelOffsets(Face[] out) {
        Face.copy(labelOffsets, 0, out, 0, out.length);
        return true;
    }

    /** Draws one segment of a link, clipped to [bounds] if clipping is enabled. */
    private void drawLink(Graphics g, int i) {
        // Resolves which link segment i belongs to and its position within that link, using the
        // per-segment tables.
        int l = this.segmentLinks.get(i);
        int i0 = i - this.segmentLinkStarts.get(i);

        // A segment whose link index equals linkCount is drawn nowhere.
        if (l == linkCount) return;

        /* arrowheads only at the first and last segment of a link */
        int numVertices;
        // A link with 4 vertices has segments 0, 1 and 2: segment 0 gets the start arrowhead and
        // segment 2 (4-2) the end arrowhead, so inner segments get none.
        boolean arrowhead2 = (i0 == 0);
        boolean arrowhead1 = (i0 == links[l].size() - 2);

        numVertices = 2;
        clipped = false;
        // Both end points are transformed to model space and tested against the clip box with a
        // 1e-10 tolerance; a coordinate outside on any of the three axes counts that end as
        // outside.
        if (clampToBounds && this.bounds != null) {
            int numOutside = 0;
            for (int i1 = 0, i2; i1 < numVertices; ++i1) {
                this.transformPoint(this.segmentEnds[i1], vertices[links[l].values[i0+i1]], this.viewMatrix, this.worldMatrix);
                /* test if [i1]-th end point lies inside the clip box */
                for (i2 = 0; i2 < 3; ++i2) {
                    if ( this.segmentEnds[i1].data[i2] < this.bounds[0].data[i2] - 1e-10
                      || this.segmentEnds[i1].data[i2] > this.bounds[1].data[i2] + 1e-10)
                        break;
                }
                if (i2 < 3)    /* point found outside the box */
                    ++numOutside;
            }
            clipped = false;
            if (numOutside == 0) {}
            else {
                // The segment is treated parametrically: 0 is the first end point and 1 the
                // second, and clipEdge narrows this interval axis by axis.
                this.cachedValues[0] = 0;	/* begin of line interval */
                this.cachedValues[1] = 1;	/* end of line interval */
                for (int i2 = 0; i2 < 3; ++i2)
                if (!(this.bounds[0].data[i2] > this.bounds[1].data[i2])) {
                    this.clipEdge(this.segmentEnds, this.cachedValues, i2, this.bounds[0].data[i2], this.bounds[1].data[i2]);
                }
                clipped = true;
                /* construct the (clipped) screen coordinates: */
                for (int i2 = 0; i2 < numVertices; ++i2) {
                    // A parameter that moved away from its end value means that end was cut; the
                    // new point is the blend, e.g. t = 0.25 gives 0.75*p0 + 0.25*p1, projected
                    // again with the canvas matrix.
                    if (this.cachedValues[i2] != i2) {
                        this.tmpPt3.combine(1.0 - this.cachedValues[i2], this.segmentEnds[0]
                                     , this.cachedValues[i2], this.segmentEnds[1]
                                     );
                        transformVertex(tmpVec, this.tmpPt3, canvas.getMatrix(1));
                        px[i2] = tmpVec.values[0];
                        py[i2] = tmpVec.values[1];
                        depth[i2] = tmpVec.values[2];
                    } else {    /* end point not clipped, use exact values */
                        int i3 = links[l].values[i0+i2];
                        px[i2] = pointList[i3].values[0];
                        py[i2] = pointList[i3].values[1];
                        depth[i2] = pointList[i3].values[2];
                    }
                    // faceIndex keeps the node index of each end even when the screen position
                    // came from a clipped point.
                    faceIndex[i2] = links[l].values[i0+i2];
                }
            }
        }

        if (!clipped) {
            if (clampToBounds && hasDepthBuffer) {
            clipped = false;
            // Polygon clipping may reduce the segment to nothing, in which case no vertices remain
            // and nothing is drawn.
            numVertices = this.clipFace(l, i0, px, py, depth, faceIndex);
            if (numVertices == 0) return;
            } else {
            for (int i1 = 0; i1 < numVertices; ++i1) {
                int n = links[l].values[i0+i1];
                px[i1] = pointList[n].values[0];
                py[i1] = pointList[n].values[1];
                depth[i1] = pointList[n].values[2];
                // With depthLimited set, a segment is skipped entirely as soon as either end lies
                // deeper than depthLimit.
                if (depthLimited && depth[i1] > depthLimit) return;
                faceIndex[i1] = n;
            }
            }
        }

        boolean labeled;    /* whether the link is labeled/hilited */
        // Flags 12, 11 and 1 mean labeled, hilited and invisible; they count only when link marks
        // are enabled and attachModel found a marked link.
        labeled = linkMarksEnabled && linksMarked && links[l].hasFlag(12);
        boolean hilited = linkMarksEnabled && linksMarked && links[l].hasFlag(11);
        boolean invisible = linkMarksEnabled && linksMarked && links[l].hasFlag(1);

        boolean labels = links[l].getDetail() != null;
        // Hidden links are still drawn when they are marked or carry a marker.
        if (linksVisible || labeled || hilited || invisible || labels) {
            double thickness = this.computeLineWidth(l, labeled, hilited, invisible, labels);
            if (depthCueing) {
                int i1 = links[l].values[i0];
                // Depth cueing scales the width by the depth of the segment's first node only.
                thickness *= (double) this.depthScale(pointList[i1].values[2]);
            }
            // Widths round to the nearest pixel, e.g. thickness 1.4 gives k = 1 and the outline
            // width k2 = (int)(3.3) = 3.
            int k = (int)(thickness+0.5);
            int k2 = (int)(2.0*thickness+0.5);

            // Thin lines such as thickness 0.3 would round to 0, so the width is forced to one
            // pixel with a two-pixel outline.
            if (k < 1) {    /* draw at least something */
                k = 1; k2 = 2;
            }
            Color c = this.chooseItemColor(l, i0, labeled, hilited,
                                     invisible, labels);
            int i1;

            // Lighting uses the first node's position and normal, so the whole segment gets one
            // tint unless colors are interpolated.
            if (this.applyShade && perVertexShade && vertexNormals != null) {
                i1 = links[l].values[i0];
                accumulateLighting(vertices[i1], vertexNormals[i1], this.lights);
                c = tintColor(c, this.ambientScale, this.ambientOffset);
            }

            if (k > 0) {

            if (this.interpolateIndex) {
                /* compute the color at both ends */
                for (i1 = 0; i1 < numVertices; ++i1) {
                    int rgb = this.chooseItemColor(l, i0+i1, labeled, hilited, invisible, labels).getRGB();
                    // Each end's RGB is split into red, green and blue bytes; end 0 fills rows 0
                    // and 3 and end 1 fills rows 1 and 2.
                    this.colorRows[i1][0] = this.colorRows[3-i1][0] = (rgb >> 16) & 0xff;
                    this.colorRows[i1][1] = this.colorRows[3-i1][1] = (rgb >> 8) & 0xff;
                    this.colorRows[i1][2] = this.colorRows[3-i1][2] = rgb & 0xff;
                }
            }

            if (this.forceRefresh) {        /* draw a wider outline behind the link */
                this.edgeFading = false;
                // Interpolation, fade and shading are switched off so the outline is drawn in
                // plain lineColor, and they are restored right after so the link itself still uses
                // them.
                boolean interpolateIndex = this.interpolateIndex;
                boolean fadeIn = this.fadeIn;
                boolean applyShade = this.applyShade;
                this.interpolateIndex = false;
                this.fadeIn = false;
                this.applyShade = false;
                // The outline is at least 4*scale wide, and its depth is shifted by 30 so it does
                // not coincide with the link drawn over it.
                this.drawLineSegment(g, Math.max( 4*scale, k2)
                                               , px[0], py[0], depth[0]-30
                                               , px[1], py[1], depth[1]-30
                                               , this.lineColor, false
                                               );
                this.applyShade = applyShade;
                this.fadeIn = fadeIn;
                this.interpolateIndex = interpolateIndex;
            }

            this.edgeFading = true;

            /* correct the end points for arrowheads at the nodes: */
            if (arrowAtStart || arrowAtEnd) {
                // End points are pulled inward along the segment by the node's stroke weight plus
                // half the line width minus one, so the line ends at the node's rim; e.g. dx = 30,
                // dy = 40, dr = 50 and t = 5 move the start by (3, 4).
                int dx = px[1] - px[0];
                int dy = py[1] - py[0];
                double dr = Math.sqrt( dx*dx + dy*dy);

                // Zero-length segments have no direction and keep their end points.
                if (dr > 1e-10)
                    for (i1 = 0; i1 < 2; ++i1) {
                        if ((arrowAtStart && arrowhead2 && i1 == 0) || (arrowAtEnd && arrowhead1 && i1 == 1))
                        {
                            int n = links[l].values[i0+i1];
                            double t = computeStrokeWeight(n
                                , nodeMarksEnabled && selectedChanged && vertices[n].hasFlag(12)
                                , nodeMarksEnabled && selectedChanged && vertices[n].hasFlag(11)
                                , nodeMarksEnabled && selectedChanged && vertices[n].hasFlag(1)
                                , false
                            );
                            if (depthCueing) {
                                t *= (double) this.depthScale(pointList[n].values[2]);
                            }
                            t += k/2.0 - 1.0;
                            // The far end moves backwards, toward the start point.
                            if (i1 == 1) t = -t;
                            if (t == 0) continue;
                            px[i1] += t*dx/dr;
                            py[i1] += t*dy/dr;
                        }
                    }
            }
            // The final flag is true only for lines wider than three times the scale.
            this.drawLineSegment(g, k, px[0], py[0], depth[0]
                                            , px[1], py[1], depth[1]
                                            , c, k > 3*this.scale
                                            );

            // The head at the second end point is drawn on the last segment, pointing from px[0]
            // toward px[1].
            if (arrowAtEnd && arrowhead1)
                drawArrowHead(g, k, px[0], py[0], depth[0]
                                       , px[1], py[1], depth[1]
                                       , false, c
                             );
            if (arrowAtStart && arrowhead2)
                drawArrowHead(g, k, px[1], py[1], depth[1]
                                    , px[0], py[0], depth[0]
                                    , false, c
                             );
            }

            /* label the link: */
            if (linkLabelsShown || linkIdsShown || segmentIdsShown)
            if (linksVisible || (linkMarksEnabled && linksMarked)) {
                String s = links[l].getName();
                // Without an explicit label, autoLabels builds one from the link and segment ids,
                // e.g. link 7, segment 2 with both ids shown gives "7,2", and segment alone gives
                // "2".
                if (s == null && autoLabels) {
                    if (linkIdsShown) s = String.valueOf(l);
                    else s = "";

                    if (segmentIdsShown) {
                        if (linkIdsShown) s += ",";
                        s += String.valueOf(i0);
                    }
                }
                if (s != null) {
                    g.setColor(labelColors[2]);
                    int foffset[] = labelOffsets[2].values;
                    // The label sits at the segment midpoint, offset by half the line width (k >>
                    // 1).
                    drawLabel(g, s
                                , (px[0]+px[1])/2, (py[0]+py[1])/2
                                , (depth[0]+depth[1])/2
                                , k >> 1    /* half-linewidth */
                                , foffset
                                );
                }
            }
        }
    }

    /** Draws the caption and the name of the backing model if enabled. */
    public void drawLabels( Graphics g) {
        if (!showName && !showCaption)
            return;

        // Caption and name use separate label slots, 6 and 5, for color and offset, and are drawn
        // at depth 0 with no width offset.
        if (showCaption && this.backing.getCaption() != null) {
            String axis = this.backing.getCaption();
            g.setColor( this.labelColors[6]);
            int[] offset = this.labelOffsets[6].values;
            int x0 = this.labelPoints[0].values[0];
            int y0 = this.labelPoints[0].values[1];
            drawLabel( g, axis, x0, y0, 0, 0, offset);
        }

        if (showName && this.backing.getName() != null) {
            String name = this.backing.getName();
            g.setColor( this.labelColors[5]);
            int[] offset = this.labelOffsets[5].values;
            int x = this.labelPoints[1].values[0];
            int y = this.labelPoints[1].values[1];
            drawLabel( g, name, x, y, 0, 0, offset);
        }
    }

    /** Attaches this plot to the given backing model and derives the cached rendering flags. */
    public boolean attachModel( Object model) {

        // Only the already assigned backing model can be attached; any other object, or no
        // backing, gives false and leaves the cached flags unchanged.
        if (model != this.backing) return false;
        if (this.backing == null) return false;
        this.backing.attach( this);

        // The suffix is added only when the current name does not already start with the model
        // name, so attaching again does not lengthen it.
        if (!getName().startsWith( this.backing.getName())) {
            setName( this.backing.getName()+"_Container");
        }
        computeBounds( true);
        /* label checks: */
        if (nodeMarksEnabled) {
            // Each scan stops at the first item that is invisible, hilited, labeled or has a
            // marker; the result lets drawLink and drawFace skip flag tests when nothing is
            // marked.
            this.selectedChanged = false;
            for (int i = 0; i < pointCount; ++i)
            if ( vertices[i].hasFlag(1)
            ||   vertices[i].hasFlag(11)
            ||   vertices[i].hasFlag(12)
            ||   vertices[i].getDetail() != null
            ) {
                this.selectedChanged = true;
                break;
            }
        }

        if (linkMarksEnabled) {
            this.linksMarked = false;
            for (int i=0; i < linkCount; ++i)
            if (links[i].hasFlag(1)
            || links[i].hasFlag(11)
            || links[i].hasFlag(12)
            || links[i].getDetail() != null
            ) {
                this.linksMarked = true;
                break;
            }
        }

        if (highlightEnabled) {
            this.markSelection = false;
            for (int i=0; i < faceCount; ++i)
            if (polygons[i].hasFlag(1)
            || polygons[i].hasFlag(11)
            || polygons[i].hasFlag(12)
            || polygons[i].getDetail() != null
            ) {
                this.markSelection = true;
                break;
            }
        }

        // count is reset here and read again below, after compactVisible may have changed it.
        this.count = 0;

        if (this.pointCount > 0 && hideNonSelected && (faceCount > 0 || labelHeight > 0))
            compactVisible();

        this.hideAll = false;
        this.useAltWidth = false;

        this.reverse = false;
        this.hasPrimary = false;

        this.hasOverlays = false;
        if (alphaEnabled) {
            for (int i = 0; i < alphaCount; ++i)
            if (this.alphaFlags[i])
            {
                this.hasOverlays = true;
                break;
            }
        }

        // hideAll is set when there are no faces or label height while node-related display is
        // requested, or when no face or link drawing option is enabled at all.
        if (   (faceCount == 0 && labelHeight == 0
        && (hideNonSelected || nodeMarksEnabled || showPoints || hasOverlays))
        ||  (!fillFaces && !drawFaceEdges && !drawFaceIds && !drawFaceLabels
        && !hasOverlays && !linksVisible)
        ) this.hideAll = true;
        else if (hideNonSelected && (count > 0) && (faceCount > 0 || labelHeight > 0))
            this.useAltWidth = true;

        // hasPrimary selects links as the source of interpolated colors, reverse selects faces.
        if (labelHeight > 0 && (linksVisible || linkMarksEnabled || linkLabelsEnabled))
            this.hasPrimary = true;

        if (faceCount > 0
        && (fillFaces || drawFaceEdges || drawBoundaryEdges || drawFaceIds || drawFaceLabels
        || hasOverlays || highlightEnabled && this.markSelection
        || faceGroupsEnabled && this.hasExtra)
        ) {
            this.reverse = true;
            /* the face adjacency must match the faces */
            if (this.faceNeighbors != null && this.faceNeighbors.length >= faceCount && this.faceNeighbors[0] != null
            && this.faceNeighbors[0].size() == polygons[0].size() ) {
            } else {
                this.drawEnabled = false;
            }
        }

        /* drop options whose data is missing: */
        if (useNodeColors && this.vertexColors == null)
            useNodeColors = false;
        if (this.altColors && this.vertexColors == null)
            this.altColors = false;
        if (useLinkColors && this.linkColors == null && !this.altColors)
            useLinkColors = false;
        if (this.useFaceColors && this.faceColors == null && !this.altColors)
            this.useFaceColors = false;
        if (this.useEdgeColors && this.edgeColors == null)
            this.useEdgeColors = false;
        if (mixColors && this.faceColors == null && this.vertexColors == null)
            mixColors = false;
        if (faceVertexColors && this.faceColors == null)
            faceVertexColors = false;
        if (useNodeTextures && this.nodeTextures == null)
            useNodeTextures = false;
        if (useFaceTextures && this.faceTextures == null)
            useFaceTextures = false;

        this.hasNormals = ((useNodeTextures||useFaceTextures) && this.pixelColors != null);
        setBuffersEnabled( this.hasNormals);

        if (!normalsMissing && (faceNormals == null || faceNormals.length < faceCount))
            normalsMissing = true;

        if (this.hasPrimary) {
            this.interpolateIndex = this.drawOutline && (useLinkColors || this.altColors);
        } else if (this.reverse) {
            this.interpolateIndex = this.drawOutline && (this.useFaceColors || this.altColors);
        } else this.interpolateIndex = false;

        if (this.interpolateIndex && !this.altColors){
            if (this.hasPrimary) {
                averageColors( linkCount, links, this.linkColors);
            } else if (this.reverse) {
                averageColors( faceCount, polygons, this.faceColors);
            } else {
                this.colorPalette = null;
            }
        } else {
            this.colorPalette = null;
        }

        this.clipped2 = false;
        // Crease marking runs only for interpolated or flat shading with faces, face normals and a
        // crease angle of at most pi, and only when the face neighbor table exists.
        if ((this.interpolateIndex || !perVertexShade) && creaseAngle <= Math.PI && faceCount > 0 && faceNormals != null && this.faceNeighbors != null) {
            if (this.flags == null || this.flags.length != pointCount)
                this.flags = new boolean[pointCount];
            for (int i = 0; i < pointCount; ++i)
                this.flags[i] = false;
            // Two faces meet sharply when the dot product of their normals is at most
            // cos(creaseAngle); e.g. creaseAngle pi/3 gives 0.5, so with unit normals any bend of
            // 60 degrees or more counts.
            double min_dot = Math.cos( creaseAngle);
            /* mark the nodes of edges between faces meeting at a sharp angle */
            for (int i = 0, i2, nb, n; i < faceCount; ++i) {
                n = this.polygons[i].size();
                for (i2 = 0; i2 < n; ++i2) {
                    nb = this.faceNeighbors[i].values[i2];
                    // Skipping lower-index neighbors handles each shared edge once, from its
                    // lower-index face, and also skips -1 entries that mark edges with no
                    // neighbor.
                    if (nb < i) continue;   /* compute dot product only once */
                    boolean sharp = PdVector
                                .dot(this.faceNormals[i], this.faceNormals[nb]) <= min_dot;
                    if (sharp) {
                        // Neighbor entry i2 belongs to the edge between vertices i2+1 and i2+2
                        // (modulo n), the same convention drawFace uses, so both nodes of that
                        // edge are flagged.
                        this.flags[this.polygons[i].values[(i2 + 1) % n]] = true;
                        this.flags[this.polygons[i].values[(i2 + 2) % n]] = true;
                    }
                }
            }
            for (int i = 0; i < pointCount; ++i)
                if (this.flags[i]) {
                    this.clipped2 = true;
                    break;
                }
            return true;
        } else this.flags = null;
        return true;
    }

    /** Resizes the projected point list when the node capacity changes. */
    public void setPointCount( int n) {
        // Capacity changes only when it actually differs, leaving existing projected points alone
        // otherwise.
        if (this.vertexCapacity == n) return;
        super.setPointCount( n);
        this.pointList = Face.resize( this.pointList, n, this.dimension);
    }

    /** Projects all nodes and records the minimum and maximum screen depth. */
    public void computeDepthRange( Matrix projection, Matrix rotation) {
        // With no nodes the previous minZ and maxZ are kept.
        if (pointCount == 0) return;

        this.minZ = Integer.MAX_VALUE;
        this.maxZ = Integer.MIN_VALUE;

        for (int i = 0; i < pointCount; ++i) {
            // When showLines is set, nodes pass through the rotation and offset matrices before
            // projection; otherwise raw model coordinates are projected.
            if (this.showLines)
                this.transformPoint( this.tmpPt3, vertices[i], rotation, worldMatrix);
            else
                this.tmpPt3.copyFrom( vertices[i]);

            // The result is written into pointList, the projected coordinates that drawing and
            // rectangle selection read later.
            this.transformVertex( pointList[i], this.tmpPt3, projection);

            if (pointList[i].values[2] < this.minZ) {
                this.minZ = pointList[i].values[2];
            }

            if (pointList[i].values[2] > this.maxZ) {
                this.maxZ = pointList[i].values[2];
            }
        }
    }

    /** Draws the points of a face, skipping those next to faces below the threshold. */
    private void drawSegments( Graphics g, int l, int n, int[] is) {
        // Entries equal to -1 are skipped and draw nothing.
        for (int i = 0; i < n; ++i)
        if (is[i] != -1) {
            // The threshold test applies only when face normals are missing, culling is on,
            // adjacency is valid, the segment was not clipped and count is 0.
            if (normalsMissing && edgeCulling && drawEnabled && !clipped && this.count == 0) {
                // Point i is checked against the faces on the edges before it, at neighbor
                // positions i-2 and i-1 modulo n; e.g. n = 4 and i = 0 check entries 2 and 3.
                int i0 = this.faceNeighbors[l].values[(i-2+n)%n];
                int i1 = this.faceNeighbors[l].values[(i-1+n)%n];
                // A neighbor index beyond faceCount ends the whole call, so the remaining points
                // are not drawn.
                if (i0 >= faceCount || i1 >= faceCount) return;
                // A point is skipped when an adjacent face's value in faceValues exceeds the threshold; a
                // -1 neighbor never causes a skip.
                if ((i0 != -1 && this.threshold < this.faceValues.valueAt(i0))
                || (i1 != -1 && this.threshold < this.faceValues.valueAt(i1))
                ) continue;
            }
            drawPoint(g, is[i]);
        }
    }

    /** Draws the outline and the edges of a face. */
    private void drawFace( Graphics g, int f, int nFaceEdges
                    , int[] px, int[] py, int[] pz, PdVector[] normals
                    ) {
        // At least two projected vertices are needed to form an edge.
        if (nFaceEdges < 2) return;

        double lineWidth = this.faceLineWidth*this.scale;
        int k = (int)lineWidth;
        int k2;

        // The thick outline behind an unfilled face is drawn in lineColor with interpolation, fade
        // and shading temporarily off, and they are restored afterwards.
        if (this.forceRefresh && !fillFaces) {
            g.setColor( this.lineColor);
            int outlineColor = this.lineColor.getRGB();
            boolean interpolateIndex = this.interpolateIndex;
            boolean fadeIn = this.fadeIn;
            boolean applyShade = this.applyShade;
            this.interpolateIndex = false;
            this.fadeIn = false;
            this.applyShade = false;

            if (this.clipToGrid) {
                boolean dimmed = this.dimmed;
                // On the grid path, dimming is also suspended for the outline and then restored.
                this.dimmed = false;

                if (depthCueing && nFaceEdges >= 3) {
                    // Depth cueing uses the mean depth of the first three vertices, e.g. depths
                    // 10, 20 and 30 give 20.
                    k2 = (int)(lineWidth * this.depthScale((pz[0] + pz[1] + pz[2]) / 3.0F) + 0.5);
                } else k2 = (int)lineWidth;

                drawThickPolygon( g, Math.max( 2*scale, k2)
                               , px, py, pz, nFaceEdges, !this.isNodeFlagged(f), outlineColor
                               );

                this.dimmed = dimmed;
            } else {
                if (depthCueing && nFaceEdges >= 3) {
                    k2 = (int)(lineWidth * this.depthScale((pz[0] + pz[1] + pz[2]) / 3.0F) + 0.5);
                } else k2 = (int)lineWidth;

                drawThickPolygon( g, Math.max( 2*scale, k2)
                               , px, py, pz, nFaceEdges, !this.isNodeFlagged(f), outlineColor
                               );
            }
            this.applyShade = applyShade;
            this.fadeIn = fadeIn;
            this.interpolateIndex = interpolateIndex;
        }

        // The face color with vertex -1 is the base color, tinted once by the face normal when
        // shading is on.
        Color c = this.pickColor( f, -1);
        if (this.applyShade && faceNormals != null) {
            accumulateLighting( this.vertices[this.polygons[f].values[0]], faceNormals[f], this.lights);
            c = tintColor(c, this.ambientScale, this.ambientOffset);
        }
        /* draw edges between flagged and unflagged faces */
        boolean li = (drawBoundaryEdges && drawEnabled && faceNormals != null
                   && !(hasDepthBuffer && clipped)
                   );
        /* save the color rows, they are overwritten per edge */
        if (this.interpolateIndex) {
            // Per-edge drawing replaces entries of colorRows, so the face's vertex rows are saved
            // in edgeIdx and put back at the end.
            for (int l = 0; l < Math.max(nFaceEdges, 4); ++l)
                this.edgeIdx[l] = this.colorRows[l];
        }

        for( int l = 0; l < nFaceEdges; ++l) {
            int i = -1;
            if (!clipped) {
                // Neighbor indices are only meaningful for unclipped faces, whose vertices still
                // match the face's own vertices; clipped faces keep i = -1.
                i = this.faceNeighbors[f].values[l];
                // With this culling active, a shared edge is skipped from the lower-index face and
                // drawn only by the higher-index one.
                if (edgeCulling && clipToGrid && this.fadeIn && i > f) continue;
            }
            // Edge l runs between vertices (l+1) and (l+2) modulo the vertex count, e.g. with 3
            // vertices edge 2 joins vertices 0 and 1.
            int i0 = (l+1)%nFaceEdges;
            int i1 = (l+2)%nFaceEdges;

            if (li && i != -1
                   && isNodeFlagged( f) != isNodeFlagged( i)
                   ) {
                // A neighbor index beyond faceCount draws nothing, but the edge is still treated
                // as a boundary and skips the normal face edge.
                if (i >= faceCount) { }
                else {
                    Color nx = this.boundaryColor;
                    if (edgeFading) {
                        if (!this.fadeIn && !fillFaces) {
                            // Fading takes alpha plus a second value: fadeDistance*(1-alpha) for
                            // unfilled, non-fading drawing, or alpha again otherwise.
                            nx = ColorControl.fade( nx, this.alpha, this.fadeDistance*(1.0-alpha));
                        } else {
                            nx = ColorControl.fade( nx, this.alpha, this.alpha);
                        }
                    }
                    /* constant color over the segment */
                    if (this.interpolateIndex) {
                        // All four color rows point at one array, so the boundary line is a single
                        // color even while interpolation is on.
                        int rgb = nx.getRGB();
                        this.edgeFlags[0] = (rgb >> 16)&0xff;
                        this.edgeFlags[1] = (rgb >> 8)&0xff;
                        this.edgeFlags[2] = rgb&0xff;
                        this.colorRows[0] = this.edgeFlags;
                        this.colorRows[1] = this.edgeFlags;
                        this.colorRows[2] = this.edgeFlags;
                        this.colorRows[3] = this.edgeFlags;
                    }

                    double boundaryWidth = this.boundaryLineWidth*this.scale;
                    if (depthCueing) {
                        boundaryWidth *= (double) this.depthScale( (pz[i0] + pz[i1]) / 2.0F);
                    }
                    // The boundary width is depth-cued by the mean depth of the edge's two ends
                    // and rounded to the nearest pixel.
                    int kb = (int)(boundaryWidth + 0.5);

                    this.drawLineSegment(g, kb
                            , px[i0], py[i0], pz[i0]
                            , px[i1], py[i1], pz[i1]
                            , nx, kb > 3*this.scale);
                }
                // Once an edge is handled as a boundary, the regular face edge is not drawn over
                // it.
                continue;
            }
            if (drawFaceEdges) {
                int i2 = this.polygons[f].values[0];
                // A clipped face no longer maps its vertices to face entries, so its color falls
                // back to the face's first vertex.
                if (!clipped) i2 = this.polygons[f].values[i0];
                if (this.interpolateIndex) {
                    // With per-vertex face colors, the saved rows of the two end vertices are used
                    // directly.
                    if (faceVertexColors) {
                        this.colorRows[0] = this.edgeIdx[i0];
                        this.colorRows[1] = this.edgeIdx[i1];
                    } else {
                        Color c1 = this.pickColor( f, i2);
                        if (this.applyShade && this.vertexNormals != null) {
                            accumulateLighting( this.vertices[i2], this.vertexNormals[i2], this.lights);
                            c1 = tintColor(c1, this.ambientScale, this.ambientOffset);
                        }
                        int rgb = c1.getRGB();
                        this.startFlags[0] = (rgb >> 16)&0xff;
                        this.startFlags[1] = (rgb >> 8)&0xff;
                        this.startFlags[2] = rgb&0xff;
                        this.colorRows[0] = this.startFlags;
                        int i3 = clipped ? i2 : this.polygons[f].values[i1];
                        c = this.pickColor( f, i3);
                        if (applyShade && this.vertexNormals != null) {
                            accumulateLighting( this.vertices[i3], this.vertexNormals[i3], this.lights);
                            c = tintColor(c, this.ambientScale, this.ambientOffset);
                        }
                        int rgb1 = c.getRGB();
                        this.edgeFlags[0] = (rgb1 >> 16)&0xff;
                        this.edgeFlags[1] = (rgb1 >> 8)&0xff;
                        this.edgeFlags[2] = rgb1&0xff;
                        this.colorRows[1] = this.edgeFlags;
                    }
                    // Rows 2 and 3 mirror rows 1 and 0, the same layout drawLink builds for a
                    // segment.
                    this.colorRows[2] = this.colorRows[1];
                    this.colorRows[3] = this.colorRows[0];
                } else {
                    // Without interpolation the edge takes one color from its first vertex, shaded
                    // by that node's normal, or by the face normal at centerPoint when node
                    // normals are absent.
                    c = this.pickColor( f, i2);
                    if (this.applyShade && this.vertexNormals != null) {
                        accumulateLighting( this.vertices[i2], this.vertexNormals[i2], this.lights);
                        c = tintColor(c, this.ambientScale, this.ambientOffset);
                    } else if (this.applyShade && faceNormals != null) {
                        accumulateLighting( centerPoint, faceNormals[f], this.lights);
                        c = tintColor(c, this.ambientScale, this.ambientOffset);
                    }
                }
                if (depthCueing) {
                    // The edge width is depth-cued by the mean depth of its two ends.
                    k2 = (int)(lineWidth * this.depthScale((pz[i0] + pz[i1]) / 2.0F) + 0.5);
                } else k2 = (int)lineWidth;

                this.drawLineSegment(g, k2
                             , px[i0], py[i0], pz[i0]
                             , px[i1], py[i1], pz[i1]
                             , c, k2 > 3*this.scale);
            }
        }

        /* restore the saved color rows */
        if (this.interpolateIndex) {
            // The rows saved before the loop are put back so later drawing sees the face's vertex
            // colors again.
            for (int l = 0; l < Math.max(nFaceEdges, 4); ++l)
                this.colorRows[l] = this.edgeIdx[l];
        }
    }

    /** Sets the selection of all nodes projected into the rectangle
       * and updates the backing model accordingly.
       */
    public boolean selectInRect( Rectangle a, int broken) {

        // The test uses the x and y last projected into pointList, so it reflects the latest
        // computeDepthRange call.
        for (int i = 0; i < this.pointCount; ++i) {
            if (a.contains( this.pointList[i].values[0]
                          , this.pointList[i].values[1]
                          )) {
                // Each node inside the rectangle gets the same selection value locally and in the
                // backing model; nodes outside are left as they were, and the result is always
                // true.
                vertices[i].setSelection(broken);
                this.backing.setNodeSelection( i, broken);
            }
        }
        return true;
    }

    /** Sets the light sources and notes whether an enabled one is of type 2 or 3.
       * @param l0 current light sources
       */
    public void setLights( Gradient[] l0) {

        // The array is kept as given; a null or empty array leaves hasSpecialLight false.
        this.lights = l0;
        this.hasSpecialLight = false;

        if (this.lights == null || this.lights.length == 0) {
        } else {
            for (int i = 0; i < this.lights.length; ++i) {
                // The scan stops at the first enabled source whose index is 2 or 3; disabled
                // sources never set the flag.
                if (this.lights[i].shaded) {
                    if (l0[i].mode == 2 || l0[i].mode == 3) {
                        this.hasSpecialLight = true;
                        break;
                    }
                }
            }
        }
    }

/*
 * Draws the polygon faces of a 3D model with optional clipping, lighting, texturing, outlines,
 * labels and markers, and mirrors selection and state edits into a backing Base. drawPolygon is
 * the core: it checks visibility, gets screen coordinates either from the per-vertex projected
 * cache or by clipping view-space points against the bounds box or in depth, fills the per-corner
 * color, shading and texture arrays, then fills and strokes. Filling goes either through the AWT
 * Graphics or, when clipToGrid, into the pixels array with depthGrid testing. The screen, color,
 * shading and triangle arrays are fields reused by every call, so each drawPolygon overwrites what
 * the previous one left.
 */

    /**
     * Returns early when the layer is unchanged; calls super first so layer already holds the new
     * value when values and the optional scratch points select theirs, with viewPoint taking layer + 1.
     */
    public void setLayer(int _level)
    {
        if (layer == _level)
            return;
        super.setLayer(_level);
        values = PdVector.forLayer(values, 2, layer);
        if (faceCenter != null)
            faceCenter.selectLayer(layer);
        if (viewPoint != null)
            viewPoint.selectLayer(layer + 1);
        if (projectedPoint != null)
            projectedPoint.selectLayer(layer);
        if (head != null)
            head.selectLayer(layer);
    }

    /**
     * Draws one label at an anchor: value[0] and value[1] are offsets scaled by scale, value[2]
     * picks horizontal alignment (0 starts pad to the right, 1 centers, 2 ends pad to the left),
     * value[3] picks vertical placement, and value[4] is the font index. For example, a text width
     * of 60 with pixelScale 1 and value[2] 1 gives dx = -30. Empty or null text draws nothing.
     */
    private void drawLabel(Graphics graphics, String text, int baseX, int baseY, int depth, int pad, int[] value)
    {
        if (text == null || text.equals("")) return;
        // Fonts are created on first use from the integer quotient scale / pixelScale, so scale 3 with
        // pixelScale 2 gives 1.
        if (fonts == null)
            scaleFonts(scale / pixelScale);
        if (graphics.getFont() != fonts[value[4]])
            graphics.setFont(fonts[value[4]]);
        int dx = 0, dy = 0;
        FontMetrics fontmetrics = graphics.getFontMetrics();
        if (value[2] == 0)
            dx = pad;
        else if (value[2] == 1)
            dx = (-fontmetrics.stringWidth(text) * pixelScale) / 2;
        else if (value[2] == 2)
            dx = -fontmetrics.stringWidth(text) * pixelScale - pad;
        // Vertical placement: 2 moves down by two thirds of the line height plus pad, 1 moves down
        // by a third, and 0 moves up by pad.
        if (value[3] == 2)
            dy = (2 * fontmetrics.getHeight() * pixelScale) / 3 + pad;
        else if (value[3] == 1)
            dy = (fontmetrics.getHeight() * pixelScale) / 3;
        else if (value[3] == 0)
            dy = -pad;
        if (clipToGrid)
        {
            // Render the text offscreen, then copy its non-white pixels into the depth-tested buffer
            boolean bufferTooSmall = fontmetrics.stringWidth(text) > bufferWidth || fontmetrics.getHeight() > bufferHeight;
            if (bufferTooSmall)
            {
                bufferWidth = (int)(fontmetrics.stringWidth(text) * 1.2D);
                bufferHeight = (int)((fontmetrics.getHeight() << 1) * 1.1D);
                ensureBuffer();
            }
            // Also covers first use, when no buffer exists yet.
            if (buffer == null)
                ensureBuffer();
            clearBuffer(graphics.getColor());
            // Every copied label pixel gets this single color, so no antialiasing shade is kept.
            int rgb = graphics.getColor().getRGB();
            if (bufferGraphics.getFont() != fonts[value[4]])
                bufferGraphics.setFont(fonts[value[4]]);
            // The baseline sits at half height so that ascenders fit above it and descenders below
            // it.
            bufferGraphics.drawString(text, 0, bufferHeight >> 1);
            try
            {
                grabber = new PixelGrabber(buffer, 0, 0, bufferWidth, bufferHeight, labelPixels, 0, bufferWidth);
                grabber.grabPixels();
            }
            catch (InterruptedException interruptedexception)
            {
                // If the grab is interrupted, the label is dropped with no retry.
                return;
            }
            // i walks labelPixels in the same row-major order as the copy loop.
            int i = 0;
            // A row start is accepted only if it is not negative and at least two buffer widths
            // before the end of pixels, which keeps the row's bufferWidth writes inside the array;
            // with 640 by 480 pixels and bufferWidth 120 the limit is 306960.
            int j = pixels.length - 2 * bufferWidth;
            int k = baseX + value[0] * scale + dx;
            // Buffer row bufferHeight / 2, which holds the drawn baseline, lands on canvas row
            // baseY + value[1] * scale + dy.
            int l = baseY + value[1] * scale + dy + (bufferHeight >> 1);
            for (int i1 = 0; i1 < bufferHeight; i1++)
            {
                int j1 = l - (bufferHeight - i1);
                int k1 = k;
                int l1 = j1 * canvasSize.width + k1;
                i = i1 * bufferWidth;
                if (l1 >= 0 && l1 <= j)
                    for (int i2 = 0; i2 < bufferWidth; i2++)
                    {
                        // Columns outside the canvas, pixels failing the depth test and white
                        // background pixels are skipped.
                        if (k1 >= 0 && k1 < canvasSize.width && depth - depthOffset > depthGrid[j1][k1] && labelPixels[i] != WHITE_RGB)
                        {
                            pixels[l1] = rgb;
                            depthGrid[j1][k1] = depth - depthOffset;
                        }
                        l1++;
                        k1++;
                        i++;
                    }
            }
            if (bufferTooSmall)
                setScale(scale);
        }
        else
            graphics.drawString(text, baseX + value[0] * scale + dx, baseY + value[1] * scale + dy);
    }

    /**
     * Turns shading on or off and allocates six floats per corner, three scales then three
     * offsets. The arrays are allocated from the requested value, but applyShade is then lowered
     * when the needed normals are missing, so a later setFilled(true) allocates again.
     * perVertexShade can only be lowered here.
     */
    public void setFilled(boolean _filled)
    {
        if (applyShade == _filled)
            return;
        applyShade = _filled;
        if (_filled)
            shading = new float[capacity][6];
        else
            shading = null;
        if (hasDepthBuffer && applyShade)
            shadingAlt = new float[capacity][6];
        else
            shadingAlt = null;
        if (useVertexNormals)
        {
            // Vertex-normal mode accepts either altNormals or vertexNormals.
            applyShade = applyShade && (altNormals != null || vertexNormals != null);
            perVertexShade = perVertexShade && (altNormals != null || vertexNormals != null);
        }
        else
        if (useFaceNormals)
        {
            applyShade = applyShade && (faceNormals != null || vertexNormals != null);
            perVertexShade = perVertexShade && (faceNormals != null || vertexNormals != null);
        } else
        {
            // With neither normal mode, only vertexNormals enable shading and per-vertex shading
            // is always turned off.
            applyShade = applyShade && vertexNormals != null;
            perVertexShade = false;
        }
    }

    /**
     * Renders a single polygon face with clipping, shading, and labeling.
     *
     * @param graphics   Graphics context
     * @param polyIdx Polygon index to render
     */
    private void drawPolygon(Graphics graphics, int polyIdx)
    {
        // Indices outside 0..faceCount-1 are ignored.
        if (polyIdx < 0 || faceCount <= polyIdx)
            return;
        int i;
        // i holds the corner count and is later replaced by the count left after clipping.
        if ((i = polygons[polyIdx].values.length) == 0)
            return;
        hidden = isNodeFlagged(polyIdx);
        if (!showHidden && hidden)
            return;
        // The three highlight flags can be true only when both highlightEnabled and markSelection
        // are set; isSelected just means the polygon carries an attachment.
        boolean selected3 = highlightEnabled && markSelection && polygons[polyIdx].hasFlag(12);
        boolean selected2 = highlightEnabled && markSelection && polygons[polyIdx].hasFlag(11);
        boolean marked = highlightEnabled && markSelection && polygons[polyIdx].hasFlag(1);
        highlighted = marked;
        boolean isSelected = polygons[polyIdx].getUrl() != null;
        clipped = false;
        if (clampToBounds && bounds != null)
        {
            // Count the vertices that lie outside the clipping box
            int outside = 0;
            for (int j = 0; j < i; j++)
            {
                // The 1e-10 tolerance counts a corner lying exactly on a box face as inside; one
                // axis out is enough for the corner to count.
                transformPoint(clipVerts[j], vertices[polygons[polyIdx].values[j]], viewMatrix, worldMatrix);
                for (int k = 0; k < 3; k++)
                    if (clipVerts[j].data[k] < bounds[0].data[k] - 1e-10 || clipVerts[j].data[k] > bounds[1].data[k] + 1e-10)
                    {
                        outside++;
                        break;
                    }

            }
            // When every corner is inside, clipped stays false and the polygon takes the unclipped
            // path below.
            if (outside != 0)
            {
                clipped = true;
                // Shading rows are indexed by corner position, not vertex number; each corner is
                // lit with its vertex normal unless vertexOverride sends it to the face normal.
                if (applyShade && perVertexShade && (vertexNormals != null || faceNormals != null))
                    for (int l = 0; l < i; l++)
                    {
                        int i2 = polygons[polyIdx].values[l];
                        if (vertexNormals != null && (!useOverride || !vertexOverride[i2]))
                            accumulateLighting(vertices[i2], vertexNormals[i2], lights);
                        else
                            accumulateLighting(vertices[i2], faceNormals[polyIdx], lights);
                        for (int j1 = 0; j1 < 3; j1++)
                        {
                            shading[l][j1] = ambientScale[j1];
                            shading[l][j1 + 3] = ambientOffset[j1];
                        }
                    }
                if (interpolateIndex)
                {
                    for (int i1 = 0; i1 < i; i1++)
                    {
                        // Unpacks the corner color; 0x336699 gives 51, 102 and 153.
                        int j2 = vertexColor(polyIdx, i1, selected3, selected2, marked, isSelected).getRGB();
                        colorRows[i1][0] = j2 >> 16 & 0xff;
                        colorRows[i1][1] = j2 >> 8 & 0xff;
                        colorRows[i1][2] = j2 & 0xff;
                    }
                }
                if (hasNormals)
                    for (int j1 = 0; j1 < i; j1++)
                        if (texPerVertex)
                            texCoords[j1].copyFrom(vertexTex[polygons[polyIdx].values[j1]]);
                        else
                        if (texPerCorner)
                            texCoords[j1].copyFrom(cornerTex[polyIdx][j1]);

                // Clipping rewrites faceIndex together with the other corner arrays, so it must
                // start as the original vertex numbers.
                for (int k1 = 0; k1 < i; k1++)
                    faceIndex[k1] = polygons[polyIdx].values[k1];

                // Clip against each axis whose range is not empty
                clipped = false;
                for (int l1 = 0; l1 < 3; l1++)
                {
                    if (bounds[0].data[l1] > bounds[1].data[l1])
                        continue;
                    clipped = true;
                    PdVector[] a1 = null;
                    if (hasNormals)
                        a1 = texCoords;
                    // clipToRange returns the new corner count and rewrites clipVerts, faceIndex,
                    // texture coordinates, colors and shading in step.
                    i = clipToRange(i, clipVerts, faceIndex, a1, colorRows, shading, l1, bounds[0].data[l1], bounds[1].data[l1]);
                }

                for (int i2 = 0; i2 < i; i2++)
                {
                    transformVertex(tmpVec, clipVerts[i2], canvas.getMatrix(1));
                    screenX[i2] = tmpVec.values[0];
                    screenY[i2] = tmpVec.values[1];
                    screenZ[i2] = tmpVec.values[2];
                }
                if (hasNormals)
                {
                    for (int j2 = 0; j2 < i; j2++)
                    {
                        // Converts unit texture coordinates to texel positions; u = 0.5 with width
                        // 256 gives 127.5.
                        texVerts[j2].data[0] = texCoords[j2].data[0] * ((double)gridWidth - 1.0D);
                        texVerts[j2].data[1] = texCoords[j2].data[1] * ((double)gridHeight - 1.0D);
                    }
                }
                // A polygon clipped away entirely draws nothing.
                if (i == 0)
                    return;
            }
        }
        if (!clipped)
        {
            // The projected cache is used unless both bounds clamping and the depth buffer are on.
            if (!clampToBounds || !hasDepthBuffer)
            {
                for (int i2 = 0; i2 < i; i2++)
                {
                    int l2 = polygons[polyIdx].values[i2];
                    screenX[i2] = pointList[l2].values[0];
                    screenY[i2] = pointList[l2].values[1];
                    screenZ[i2] = pointList[l2].values[2];
                    // One corner past depthLimit drops the whole polygon.
                    if (depthLimited && screenZ[i2] > depthLimit)
                        return;
                    faceIndex[i2] = l2;
                }

                if (applyShade && perVertexShade && (vertexNormals != null || faceNormals != null))
                    for (int j3 = 0; j3 < i; j3++)
                    {
                        int i4 = polygons[polyIdx].values[j3];
                        if (vertexNormals != null && (!useOverride || !vertexOverride[i4]))
                            accumulateLighting(vertices[i4], vertexNormals[i4], lights);
                        else
                            accumulateLighting(vertices[i4], faceNormals[polyIdx], lights);
                        for (int k3 = 0; k3 < 3; k3++)
                        {
                            shading[j3][k3] = ambientScale[k3];
                            shading[j3][k3 + 3] = ambientOffset[k3];
                        }
                    }
                if (interpolateIndex)
                {
                    for (int k3 = 0; k3 < i; k3++)
                    {
                        int j4 = vertexColor(polyIdx, k3, selected3, selected2, marked, isSelected).getRGB();
                        colorRows[k3][0] = j4 >> 16 & 0xff;
                        colorRows[k3][1] = j4 >> 8 & 0xff;
                        colorRows[k3][2] = j4 & 0xff;
                    }
                }
                if (hasNormals)
                    if (textureMode == 3)
                    {
                        for (int k4 = 0; k4 < i; k4++)
                            if (texPerVertex)
                                texVerts[k4].copyFrom(vertexTex[polygons[polyIdx].values[k4]]);
                            else
                            if (texPerCorner)
                                texVerts[k4].copyFrom(cornerTex[polyIdx][k4]);

                    }
                    else
                    {
                        for (int l4 = 0; l4 < i; l4++)
                        {
                            if (texPerVertex)
                                texVerts[l4].copyFrom(vertexTex[polygons[polyIdx].values[l4]]);
                            else
                            if (texPerCorner)
                                texVerts[l4].copyFrom(cornerTex[polyIdx][l4]);
                            texVerts[l4].data[0] *= (double)gridWidth - 1.0D;
                            texVerts[l4].data[1] *= (double)gridHeight - 1.0D;
                        }
                    }
            }
            else
            {
                // The depth-clipping path writes its shading and colors into the Alt arrays, and
                // clipPolygon then computes the screen arrays and returns the surviving corner
                // count.
                if (applyShade && perVertexShade && (vertexNormals != null || faceNormals != null))
                    for (int j1 = 0; j1 < i; j1++)
                    {
                        int j2 = polygons[polyIdx].values[j1];
                        if (vertexNormals != null && (!useOverride || !vertexOverride[j2]))
                            accumulateLighting(vertices[j2], vertexNormals[j2], lights);
                        else
                            accumulateLighting(vertices[j2], faceNormals[polyIdx], lights);
                        for (int k1 = 0; k1 < 3; k1++)
                        {
                            shadingAlt[j1][k1] = ambientScale[k1];
                            shadingAlt[j1][k1 + 3] = ambientOffset[k1];
                        }
                    }
                if (interpolateIndex || altColors)
                {
                    for (int k1 = 0; k1 < i; k1++)
                    {
                        int k2 = vertexColor(polyIdx, k1, selected3, selected2, marked, isSelected).getRGB();
                        colorsAlt[k1][0] = k2 >> 16 & 0xff;
                        colorsAlt[k1][1] = k2 >> 8 & 0xff;
                        colorsAlt[k1][2] = k2 & 0xff;
                    }
                }
                if (hasNormals)
                    if (texPerVertex)
                    {
                        for (int l2 = 0; l2 < i; l2++)
                            texCoords[l2].copyFrom(vertexTex[polygons[polyIdx].values[l2]]);
                    }
                    else
                    if (texPerCorner)
                    {
                        for (int i3 = 0; i3 < i; i3++)
                            texCoords[i3].copyFrom(cornerTex[polyIdx][i3]);
                    }
                clipped = false;
                i = clipPolygon(polyIdx, i, screenX, screenY, screenZ, faceIndex, texVerts, texCoords, colorRows, colorsAlt, shading, shadingAlt);
                // Texel scaling happens only after clipping, so clipPolygon interpolates unit
                // coordinates.
                if (hasNormals)
                {
                    for (int i3 = 0; i3 < i; i3++)
                    {
                        texVerts[i3].data[0] *= (double)gridWidth - 1.0D;
                        texVerts[i3].data[1] *= (double)gridHeight - 1.0D;
                    }
                }
                if (i == 0)
                    return;
            }
        }
        if (hasNormals)
        {
            // Depth normalized into the value range, stored as the third texture component
            double low = minZ;
            double high = maxZ;
            double span = 1.0D;
            // Maps low to 0.2 and high to 1.0; with low 0, high 1000 and depth 500 the value is
            // 0.6. A zero span is replaced by 1 so the division stays finite.
            if (high - low != 0.0D)
                span = high - low;
            for (int l3 = 0; l3 < i; l3++)
                texVerts[l3].data[2] = 0.2D + (0.8D * ((double)screenZ[l3] - low)) / span;
        }

        fillPass = fillPolygons || marked;
        hasEdge = drawOutlines || outlineSelected && showOutline;
        strokePass = false;
        tintStroke = false;
        // Corner index -1 asks vertexColor for the whole face's color.
        Color base = vertexColor(polyIdx, -1, selected3, selected2, marked, isSelected);
        // Flat shading lights the first corner with the face normal; only the Graphics path tints
        // base here, while clipPolygon receives base untinted.
        if (applyShade && !perVertexShade && faceNormals != null)
        {
            accumulateLighting(vertices[polygons[polyIdx].values[0]], faceNormals[polyIdx], lights);
            if (!clipToGrid)
                base = tintColor(base, ambientScale, ambientOffset);
        }
        if (fillPolygons || marked)
        {
            // The outline pass stays on only when filling z-buffered with a line width under 2 and
            // no forced stroke.
            if (!clipToGrid || !(lineWidth < 2.0D) || !fillPolygons || forceStroke)
                hasEdge = false;
            if (clipToGrid)
            {
                if (lineWidth < 2.0D)
                    colorB = alphaMask | pickColor(polyIdx, -1).getRGB();
                int gouraudShadeColor = base.getRGB();
                // More than six corners are split into i - 2 triangles; 8 corners give 6. The tri
                // arrays reference rows of colorRows, shading and texVerts rather than copying
                // them.
                if (i > 6)
                {
                    // Larger polygons are split into triangles first
                    triangles = triangulate(screenX, screenY, screenZ, i);
                    for (int l5 = 0; l5 < i - 2; l5++)
                    {
                        int k5 = 0;
                        do
                        {
                            triX[k5] = screenX[triangles[l5][k5]];
                            triY[k5] = screenY[triangles[l5][k5]];
                            triZ[k5] = screenZ[triangles[l5][k5]];
                            triColors[k5] = colorRows[triangles[l5][k5]];
                            if (applyShade)
                                triShading[k5] = shading[triangles[l5][k5]];
                            if (hasNormals)
                                triTexCoords[k5] = texVerts[triangles[l5][k5]];
                        } while (++k5 < 3);
                        clipPolygon(triX, triY, triZ, 3, triColors, gouraudShadeColor, triShading, triTexCoords);
                    }
                }
                else
                {
                    clipPolygon(screenX, screenY, screenZ, i, colorRows, gouraudShadeColor, shading, texVerts);
                }
            }
            else
            {
                // Fading applies only to the Graphics fill.
                if (dimmed)
                {
                    base = ColorControl.fade(base, alpha);
                }
                graphics.setColor(base);
                graphics.fillPolygon(screenX, screenY, i);
            }
        }
        // Flags for the stroke stage; tintStroke is set only for unfilled, faded drawing.
        fillPass = true;
        hasEdge = false;
        strokePass = true;
        tintStroke = !fillPolygons && dimmed;
        if (drawOutlines || outlineSelected && showOutline)
        {
            // Strokes unless the z-buffered thin-line fill case already handled the outline, which
            // alwaysOutline or a wide outline overrides.
            if (alwaysOutline || (outlineWide && lineWidth > 1.0D) || !clipToGrid || !(lineWidth < 2.0D) || !fillPolygons || forceStroke)
            {
                boolean flag2 = interpolateIndex;
                // Per-corner colors are limited to strokeColors during the stroke and restored
                // afterwards.
                interpolateIndex = interpolateIndex && strokeColors;
                drawFace(graphics, polyIdx, i, screenX, screenY, screenZ, texVerts);
                interpolateIndex = flag2;
            }
        } else
        if (forceStroke)
            drawFace(graphics, polyIdx, i, screenX, screenY, screenZ, texVerts);
        // With a depth buffer, edges are skipped for a polygon that was clipped.
        if (showEdges && (!hasDepthBuffer || !clipped))
        {
            drawEdges(graphics, polyIdx, i, screenX, screenY, screenZ);
        }
        if (!hideSegments && (segmentsAll || segmentsSelected && selectedChanged || segmentsPicked || showBars))
            drawSegments(graphics, polyIdx, i, faceIndex);
        if ((labelsAll || labelsPolygons) && (fillPolygons || highlightEnabled && markSelection))
        {
            // Label at the centroid, using the nearest depth
            int x = 0;
            int y = 0;
            int z = 0x80000000;
            for (int j5 = i - 1; j5 >= 0; j5--)
            {
                x += screenX[j5];
                y += screenY[j5];
                if (z < screenZ[j5])
                    z = screenZ[j5];
            }
            String text = polygons[polyIdx].getName();
            // Without a label of its own, the polygon index is used when labelIndices is set;
            // style and color slot 3 belong to polygon labels.
            if (text == null && labelIndices)
                text = String.valueOf(polyIdx);
            if (text != null)
            {
                graphics.setColor(labelColors[3]);
                int k2[] = labelOffsets[3].values;
                drawLabel(graphics, text, x / i, y / i, z, 0, k2);
            }
        }
        if (markPolygons)
        {
            drawSelected(graphics, polyIdx, i, screenX, screenY, screenZ);
        }
        if (showBars)
        {
            drawBars(graphics, polyIdx, i, screenX, screenY, screenZ, faceIndex);
        }
    }

    public void setValue(int index, int value)
    {
        // Changes the local polygon and the backing model together so the two stay in step.
        polygons[index].setState(value);
        backing.setValue(index, value);
    }

    public boolean replaceItem(int index, PdVector newVector)
    {
        // Sets the local vertex, then overwrites the backing model's vertex in place with the new
        // values and stores it back, returning the backing model's result.
        setPoint(index, newVector);
        PdVector oldBase = backing.getPoint(index);
        oldBase.copyFrom(newVector);
        return backing.setPoint(index, oldBase);
    }

    /**
     * Scales and offsets each RGB channel of a packed color, keeping its alpha.
     *
     * @return packed ARGB color
     */
    private int shadeColor(int i, float af[], float af1[])
    {
        int i2 = i >> 24 & 0xff;
        int j2 = (int)((float)(i >> 16 & 0xff) * af[0] + af1[0]);
        int k2 = (int)((float)(i >> 8 & 0xff) * af[1] + af1[1]);
        int l2 = (int)((float)(i & 0xff) * af[2] + af1[2]);
        if (j2 > 255)
            j2 = 255;
        if (k2 > 255)
            k2 = 255;
        if (l2 > 255)
            l2 = 255;
        return i2 << 24 | j2 << 16 | k2 << 8 | l2;
    }

    public int setItemState(int index, int state)
    {
        // Out-of-range indices change nothing; hoverIndex is reset and -1 returned in every case.
        if (index >= 0 && index < pointCount)
        {
            vertices[index].setState(state);
            backing.setVertexState(index, state);
        }
        hoverIndex = -1;
        return hoverIndex;
    }

    /**
     * Marks only the first vertex whose projected position lies in the rectangle and returns its
     * index, or -1 when none does.
     */
    public int selectAt(Rectangle selectionRect, int index)
    {
        hoverIndex = -1;
        for (int i = 0; i < pointCount; i++)
            if (selectionRect.contains(pointList[i].values[0], pointList[i].values[1]))
            {
                vertices[i].setFlag(index);
                backing.setPointFlag2(i, index);
                selectedChanged = true;
                hoverIndex = i;
                return hoverIndex;
            }

        return hoverIndex;
    }

    /**
     * Scales and offsets each RGB channel of a color, clamped to 0..255.
     */
    private Color tintColor(Color clrin, float af[], float af1[])
    {
        int i = clrin.getRGB();
        tintIn[0] = i >> 16 & 0xff;
        tintIn[1] = i >> 8 & 0xff;
        tintIn[2] = i & 0xff;
        int k = 0;
        do
        {
            tintOut[k] = (int)(af[k] * (float)tintIn[k] + af1[k]);
            if (tintOut[k] > 255)
                tintOut[k] = 255;
            else
            if (tintOut[k] < 0)
                tintOut[k] = 0;
        } while (++k < 3);
        return new Color(tintOut[0], tintOut[1], tintOut[2]);
    }

    public void setDrawMode(int drawMode)
    {
        this.drawMode = drawMode;
    }

    public int getDrawMode()
    {
        return drawMode;
    }

    public void setOffset(int _offsetX, int _offsetY)
    {
        // The offset array is created on first use.
        if (offset == null)
            offset = new int[2];
        offset[0] = _offsetX;
        offset[1] = _offsetY;
    }

    public void setModel(Base canvas2)
    {
        // A null model is ignored and the current one is kept.
        if (canvas2 == null)
            return;
        backing = canvas2;
        // Data comes from the model, and the title is the model name joined with a string-table
        // entry.
        setData(backing.getData());
        setName(canvas2.getName() + "_" + ResourceStrings.getString(15024));
        attach(backing);
    }

    public Base getModel() { return backing; }

    /**
     * Marks every polygon that has a projected vertex inside the rectangle.
     */
    public void selectInRect(Rectangle selectionRect)
    {
        int polyCount = getFaceCount();
        if (polyCount == 0)
            return;
        for (int i = 0; i < polyCount; i++)
        {
            int count = polygons[i].size();
            for (int j = 0; j < count; j++)
            {
                int nodeIdx = polygons[i].values[j];
                if (selectionRect.contains(pointList[nodeIdx].values[0], pointList[nodeIdx].values[1]))
                {
                    polygons[i].setFlag(1);
                    backing.setNodeFlag(i, 1);
                    break;
                }
            }
        }
    }

    /**
     * Stores in v the average of the first comp components of the indexed vectors.
     */
    private void averageInto(PdVector v, int anIndex[], PdVector av[], int comp)
    {
        int count = anIndex.length;
        for (int i = 0; i < comp; i++)
        {
            double d = 0.0D;
            for (int i1 = 0; i1 < count; i1++)
                d += av[anIndex[i1]].data[i];

            v.setAt(i, d / (double)count);
        }
    }

    /**
     * Stores in v the average of the first comp components of the indexed vectors.
     */
    private void averageInto(Face v, int anIndex[], Face av[], int comp)
    {
        // The average is truncated to int, so values 1 and 2 give 1.
        int count = anIndex.length;
        for (int i = 0; i < comp; i++)
        {
            double d = 0.0D;
            for (int i1 = 0; i1 < count; i1++)
                d += (double)av[anIndex[i1]].values[i];

            v.setAt(i, (int)(d / (double)count));
        }
    }

    private boolean isNodeFlagged(int i)
    {
        if (faceNormalTips == null)
            return false;
        return faceNormalTips[i].hasFlag(15);
    }

    private void ensureBuffer()
    {
        // An existing image of the right size is reused; otherwise a new image, its graphics, the
        // pixel array and a grabber are all created so their sizes match.
        if (buffer != null && buffer.getWidth(null) == bufferWidth && buffer.getHeight(null) == bufferHeight)
        {
            return;
        } else
        {
            buffer = canvas.createImage(bufferWidth, bufferHeight);
            if (bufferGraphics != null)
                bufferGraphics.dispose();
            bufferGraphics = buffer.getGraphics();
            labelPixels = new int[bufferWidth * bufferHeight];
            grabber = new PixelGrabber(buffer, 0, 0, bufferWidth, bufferHeight, labelPixels, 0, bufferWidth);
            return;
        }
    }

    public int getActiveCount()
    {
        return activeCount;
    }

/*
 * Rasterizes plot lines into an integer pixel buffer and maps 3D points to screen positions for a
 * renderer built on Base. drawLineSegment chooses between AWT Graphics calls and the class's
 * own path. On that path, drawThickSegment turns a wide line into a four-corner polygon with a
 * depth at each corner, hands it to clipPolygon and can cap the ends with circles. traceLine walks
 * a polygon edge with a Bresenham stepper, writing records into caller buffers while marking
 * crossed pixels and pushing their offsets on indexStack. transformPoint and transformVertex map
 * points through view, model and projection matrices into integer screen coordinates; the shared
 * scratch fields they use mean calls must not overlap.
 */

    /**
     * Draws a wide segment as a filled quad whose corners carry the endpoint depths, then
     * optionally adds round end caps.
     */
    private void drawThickSegment(int width, int x1, int y1, int depth1, int x2,
        int y2, int depth2, int rgb, boolean roundCaps) {
        // Widths below pixelScale draw nothing.
        if (width < pixelScale) {
            return;
        }

        float dx = x2 - x1;
        float dy = y1 - y2;
        float length = (float) Math.sqrt((dx * dx) + (dy * dy));

        // A zero-length segment would divide by zero. With length 1 both offsets are 0 and the
        // quad collapses to a point.
        if (length < 1.0e-10) {
            length = 1.0f;
        }

        // The half-width offset is perpendicular to the segment. For width 4 from (0,0) to (10,0):
        // dx = 10, dy = 0, offsetX = 0 and offsetY = -2, so polyY becomes 2, 2, -2, -2 and the
        // quad spans y from -2 to 2.
        float offsetX = ((width / 2.0f) * dy) / length;
        float offsetY = ((width / 2.0f) * (-dx)) / length;
        polyX[0] = (int) (x1 + offsetX);
        polyX[1] = (int) (x2 + offsetX);
        polyX[2] = (int) (x2 - offsetX);
        polyX[3] = (int) (x1 - offsetX);
        polyY[0] = (int) (y1 - offsetY);
        polyY[1] = (int) (y2 - offsetY);
        polyY[2] = (int) (y2 + offsetY);
        polyY[3] = (int) (y1 + offsetY);
        // Corners 0 and 3 sit at the first endpoint and corners 1 and 2 at the second, so depths
        // follow the same order.
        polyDepth[0] = depth1;
        polyDepth[1] = depth2;
        polyDepth[2] = depth2;
        polyDepth[3] = depth1;

        // The bounds from range normalise corner depths into texVerts. span falls back to 1 when
        // they are equal, so the division stays defined. For example, low 100, high 300 and depth
        // 200 give 0.5.
        int low = minZ;
        int high = maxZ;
        float span = 1.0f;
        if (high - low != 0) {
            span = high - low;
        }

        int cornerCount = 4;

        // Only the third coordinate varies per corner; x and y are fixed at gridWidth - 1 and gridHeight - 1.
        if (texVerts != null) {
            for (int corner = 0; corner < cornerCount; corner++) {
                texVerts[corner].data[0] = gridWidth - 1;
                texVerts[corner].data[1] = gridHeight - 1;
                texVerts[corner].data[2] = (polyDepth[corner] - low) / span;
            }
        }

        // clipPolygon gets the colour rows and edge weights only when their interpolation flags
        // are on, and null otherwise.
        int[][] rows = null;

        if (interpolateIndex) {
            rows = colorRows;
        }

        float[][] weights = null;

        if (interpolateShading) {
            weights = shading;
        }

        int savedMode = depthTolerance;

        depthTolerance = lineDepthTolerance;
        clipPolygon(polyX, polyY, polyDepth, cornerCount, rows, rgb, weights, texVerts);
        depthTolerance = savedMode;

        // Caps are circles of radius width / 2 at both ends. They are drawn with lighting off, so
        // any shading comes from shadeColor when applyShade is set; lighted is restored
        // afterwards.
        if (roundCaps) {
            boolean wasLighted = lighted;

            lighted = false;

            if (applyShade) {
                rgb = shadeColor(rgb, ambientScale, ambientOffset);
            }

            drawCircle(x1, y1, width >> 1, rgb, depth1);
            drawCircle(x2, y2, width >> 1, rgb, depth2);
            lighted = wasLighted;
        }
    }

    /**
     * Draws one segment through the internal rasterizer when clipToGrid is set, otherwise through
     * the AWT Graphics. A width of 0 draws nothing.
     */
    private void drawLineSegment(Graphics graphics, int width, int x1, int y1,
        int depth1, int x2, int y2, int depth2, Color color, boolean roundCaps) {
        if (width == 0) {
            return;
        }

        if (clipToGrid) {
            int rgb = color.getRGB();

            // Below 2 pixels, both ends get the same colour on the fast shaded path.
            if (width < 2) {
                drawShadedLineFast(x1, y1, depth1, x2, y2, depth2, rgb, rgb);
            } else if (!fadeIn) {
                // Round caps are suppressed while dimmed is set.
                drawThickSegment(width, x1, y1, depth1, x2, y2, depth2, rgb,
                    (roundCaps && !dimmed));
            } else {
                // The curved edge is drawn with blending off, and the caller's blendEnabled value
                // is restored afterwards.
                boolean savedBlend = blendEnabled;

                blendEnabled = false;
                drawCurvedEdge(width, x1, y1, depth1, x2, y2, depth2, rgb,
                    (roundCaps && !dimmed));
                blendEnabled = savedBlend;
            }
        } else {
            graphics.setColor(color);

            // In AWT mode, a width equal to pixelScale also counts as a one-pixel line.
            if ((width < 2) || (width == pixelScale)) {
                graphics.drawLine(x1, y1, x2, y2);
            } else {
                drawWideLine(graphics, width, x1, y1, x2, y2, roundCaps);
            }
        }
    }

    /**
     * On each of the first pointCount segments, sets flags 1, 12 and 11 in that order and mirrors
     * each one on backing. Always returns true.
     */
    public boolean resetSegments() {
        for (int index = 0; index < pointCount; index++) {
            vertices[index].setFlag(1);
            backing.setPointFlag(index, 1);
            vertices[index].setFlag(12);
            backing.setPointFlag(index, 12);
            vertices[index].setFlag(11);
            backing.setPointFlag(index, 11);
        }

        return true;
    }

    /**
     * Keeps existing buffers up to the smaller of the old and new sizes; new slots start null and
     * shrinking drops the tail. The copy reads segmentCapacity before super.setSegmentCount runs.
     * An unchanged count returns at once.
     */
    public void setSegmentCount(int count) {
        if (count == segmentCapacity) {
            return;
        }

        Face[][] grid = new Face[count][];

        for (int index = 0; index < Math.min(count, segmentCapacity); index++) {
            grid[index] = cellGrid[index];
        }

        cellGrid = grid;
        super.setSegmentCount(count);
    }

    /**
     * Counts the first pointCount segments with flag 1, the flag resetSegments sets, so right
     * after that call it returns pointCount.
     */
    public int countActiveSegments() {
        int count = 0;

        for (int index = 0; index < pointCount; index++) {
            if (vertices[index].hasFlag(1)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Starts from strokeWidth, optionally scales it by widthScale at index, boosts it by the
     * emphasis flags and finally multiplies by scale. With flat shading the boosts are factors;
     * otherwise they are fixed additions with a floor for thin lines.
     */
    private double computeStrokeWeight(int index, boolean emphasized, boolean selected,
        boolean markedStart, boolean markedEnd) {
        double weight = this.strokeWidth;

        if (variableWidth) {
            weight *= widthScale.valueAt(index);
        }

        if (depthCueing) {
            if (emphasized || selected) {
                weight *= 1.4;
            } else if (markedEnd && markedStart) {
                weight *= 1.3;
            } else if (markedStart || markedEnd) {
                weight *= 1.2;
            }
        } else if (emphasized || selected) {
            if (weight < 1.0) {
                weight = 3.0;
            } else {
                weight += 4.0;
            }
        } else if (markedEnd && markedStart) {
            if (weight < 1.0) {
                weight = 2.0;
            } else {
                weight += 3.0;
            }
        } else if (markedStart || markedEnd) {
            if (weight < 1.0) {
                weight = 1.0;
            } else {
                weight += 2.0;
            }
        }

        return weight * scale;
    }

    /**
     * Levels above 1 are stretched by 2 * level - 1, so 1.5 becomes 2.0 and the mapping meets the
     * identity at 1; levels at or below 1 are stored unchanged.
     */
    public void setShadeLevel(double level) {
        this.shadeLevel = level;

        if (this.shadeLevel > 1.0) {
            this.shadeLevel = (2.0 * level) - 1.0;
        }
    }

    /**
     * Splits foreground, read after the superclass call, into three 0..1 floats in baseColor,
     * which must already have three slots. For example, 0xFF8000 gives 1.0, about 0.502 and 0.0;
     * alpha is ignored.
     */
    public void setBaseColor(Color color) {
        super.setBaseColor(color);

        int rgb = foreground.getRGB();
        baseColor[0] = ((rgb >> 16) & 0xff) / 255.0f;
        baseColor[1] = ((rgb >> 8) & 0xff) / 255.0f;
        baseColor[2] = (rgb & 0xff) / 255.0f;
    }

    /**
     * segment must be below the count last passed to setSegmentCount, or cellGrid has no slot for
     * it.
     */
    public void setSegmentIndex(int segment, int index, int value) {
        super.setSegmentIndex(segment, index, value);
        cellGrid[segment] = Face.resize(cellGrid[segment], index, dimension);
    }

    // Steps along the line from (x1, y1) to (x2, y2), storing each pixel with its
    // interpolated depth, colour, weights and texture coordinates. Returns the next
    // free index, or -1 when the output buffers are full.
    private int traceLine(int x1, int y1, int depth1, int x2, int y2, int depth2,
        int[] startColor, int[] endColor, float[][] colorOut, float[] startWeights,
        float[] endWeights, float[][] weightOut, PdVector startTex, PdVector endTex,
        PdVector[] texOut, Face[] points, int index, boolean keepSpans,
        boolean stepUp, boolean stepDown, boolean stepFlat, int spanMode) {
        // firstIndex marks where this edge's records begin, for the span pass at the end. With no
        // free slot, nothing is written.
        int firstIndex = index;

        if (index >= points.length) {
            return -1;
        }

        // The 0.5 bias lets later truncation round. colorStepB holds the total change until it is
        // divided by the step count.
        if (interpolateIndex) {
            int channel = 0;

            do {
                colorStepA[channel] = startColor[channel] + 0.5F;
                colorStepB[channel] = endColor[channel] - startColor[channel];
            } while (++channel < 3);
        }

        if (interpolateShading) {
            int channel = 0;

            do {
                colorStart[channel] = startWeights[channel];
                colorStep[channel] = endWeights[channel] - startWeights[channel];
            } while (++channel < 6);
        }

        int dx = x2 - x1;
        int dy = y2 - y1;
        float dz = (depth2 - depth1);
        int x = x1;
        int y = y1;
        float z = depth1;
        float u = 0.0F;
        float v = 0.0F;
        float w = 0.0F;
        float du = 0.0F;
        float dv = 0.0F;
        float dw = 0.0F;
        // u and v get a 0.5 bias but w does not. endTex must be non-null whenever startTex is.
        int hasTexture = (startTex == null) ? 0 : 1;

        if (hasTexture != 0) {
            u = ((float) startTex.data[0]) + 0.5F;
            v = ((float) startTex.data[1]) + 0.5F;
            w = ((float) startTex.data[2]);
        }

        // The Bresenham stepper runs on absolute deltas with the direction kept in stepX and
        // stepY; a horizontal line counts as stepY = +1 in the span pass.
        int stepX = 1;
        int stepY = 1;

        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        }

        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        }

        int twoDx = dx + dx;
        int twoDy = dy + dy;
        int length = pixels.length;
        // Pixel offsets are pushed on a local copy of the stack top, which is written back into
        // data[0] on the normal and zero-step returns.
        int stackTop = indexStack.values[0];
        int rgbMask = 0xffffff;

        if (dx > dy) {
            int steps = dx;

            // With hasNormals, texOut must have room for the whole run before any record is
            // written.
            if (hasNormals && ((index + steps) >= texOut.length)) {
                return -1;
            }

            if (steps == 0) {
                indexStack.values[0] = stackTop;

                return index;
            }

            if (hasTexture != 0) {
                du = (float) (endTex.data[0] - startTex.data[0]) / steps;
                dv = (float) (endTex.data[1] - startTex.data[1]) / steps;
                dw = (float) (endTex.data[2] - startTex.data[2]) / steps;
            }

            if (interpolateIndex) {
                int channel = 0;

                do {
                    colorStepB[channel] /= steps;
                } while (++channel < 3);
            }

            if (interpolateShading) {
                int channel = 0;

                do {
                    colorStep[channel] /= steps;
                } while (++channel < 6);
            }

            // error is the Bresenham decision value 2dy - dx: at or below 0 only x advances, above
            // 0 the step is diagonal.
            float dzStep = dz / dx;
            int error = twoDy - dx;
            int straightStep = twoDy;
            int diagonalStep = twoDy - twoDx;

            if (hasTexture != 0) {
                texOut[index].data[0] = u;
                texOut[index].data[1] = v;
                texOut[index].data[2] = w;
            }

            points[index].values[0] = x;
            points[index].values[1] = y;
            points[index].values[2] = (int) z;

            if (interpolateIndex) {
                int channel = 0;

                do {
                    colorOut[index][channel] = colorStepA[channel];
                } while (++channel < 3);
            }

            if (interpolateShading) {
                int channel = 0;

                do {
                    weightOut[index][channel] = colorStart[channel];
                } while (++channel < 6);
            }

            // mark the pixel and remember its offset
            if (hasEdge && (x >= 0) && (x < rowWidth)) {
                // Pixels outside the row or the buffer are skipped, but the record is still
                // stored; a negative y gives a negative offset and is dropped.
                int offset = (y * rowWidth) + x;

                if ((offset >= 0) && (offset < length)) {
                    pixels[offset] = ALPHA_MASK | (pixels[offset] & rgbMask);
                    indexStack.values[++stackTop] = offset;
                }
            }

            index++;

            // The x-major branch stores one record per row, not per pixel. With diagonalJoin the
            // record is the first pixel after a row change; otherwise it is the last pixel before
            // it.
            boolean diagonalJoin = (stepUp && (stepY < 0)) || (stepDown && (stepY > 0));

            // Example (0,0) to (4,1): error -2, straight step 2, diagonal step -6. Without
            // diagonalJoin the records are (0,0) and (2,0); with it they are (0,0) and (3,1). The
            // end point is never recorded here.
            while (x != x2) {
                // Stops one slot early, so the buffer always keeps a spare entry.
                if (index >= (points.length - 1)) {
                    return -1;
                }

                // A horizontal step stores nothing, but the interpolants still advance, so the
                // next record gets values for its own x.
                if (error <= 0) {
                    if (hasTexture != 0) {
                        u += du;
                        v += dv;
                        w += dw;
                    }

                    error += straightStep;
                    x += stepX;
                    z += dzStep;

                    if (interpolateIndex) {
                        int channel = 0;

                        do {
                            colorStepA[channel] += colorStepB[channel];
                        } while (++channel < 3);
                    }

                    if (interpolateShading) {
                        int channel = 0;

                        do {
                            colorStart[channel] += colorStep[channel];
                        } while (++channel < 6);
                    }
                } else if (diagonalJoin) {
                    if (hasTexture != 0) {
                        u += du;
                        v += dv;
                        w += dw;
                    }

                    error += diagonalStep;
                    x += stepX;
                    y += stepY;
                    z += dzStep;

                    if (interpolateIndex) {
                        int channel = 0;

                        do {
                            colorStepA[channel] += colorStepB[channel];
                        } while (++channel < 3);
                    }

                    if (interpolateShading) {
                        int channel = 0;

                        do {
                            colorStart[channel] += colorStep[channel];
                        } while (++channel < 6);
                    }

                    // The pixel reached on the final column is not stored.
                    if (x != x2) {
                        if (hasTexture != 0) {
                            texOut[index].data[0] = u;
                            texOut[index].data[1] = v;
                            texOut[index].data[2] = w;
                        }

                        points[index].values[0] = x;
                        points[index].values[1] = y;
                        points[index].values[2] = (int) z;

                        if (interpolateIndex) {
                            int channel = 0;

                            do {
                                colorOut[index][channel] = colorStepA[channel];
                            } while (++channel < 3);
                        }

                        if (interpolateShading) {
                            int channel = 0;

                            do {
                                weightOut[index][channel] = colorStart[channel];
                            } while (++channel < 6);
                        }

                        index++;
                    }
                } else {
                    // The current pixel is recorded before the diagonal move, since it is the last
                    // one on its row.
                    if (hasTexture != 0) {
                        texOut[index].data[0] = u;
                        texOut[index].data[1] = v;
                        texOut[index].data[2] = w;
                    }

                    points[index].values[0] = x;
                    points[index].values[1] = y;
                    points[index].values[2] = (int) z;

                    if (interpolateIndex) {
                        int channel = 0;

                        do {
                            colorOut[index][channel] = colorStepA[channel];
                        } while (++channel < 3);
                    }

                    if (interpolateShading) {
                        int channel = 0;

                        do {
                            weightOut[index][channel] = colorStart[channel];
                        } while (++channel < 6);
                    }

                    index++;

                    if (hasTexture != 0) {
                        u += du;
                        v += dv;
                        w += dw;
                    }

                    error += diagonalStep;
                    x += stepX;
                    y += stepY;
                    z += dzStep;

                    if (interpolateIndex) {
                        int channel = 0;

                        do {
                            colorStepA[channel] += colorStepB[channel];
                        } while (++channel < 3);
                    }

                    if (interpolateShading) {
                        int channel = 0;

                        do {
                            colorStart[channel] += colorStep[channel];
                        } while (++channel < 6);
                    }
                }

                // Every step, horizontal ones included, marks the pixel it reaches.
                if (hasEdge && (x >= 0) && (x < rowWidth)) {
                    int offset = (y * rowWidth) + x;

                    if ((offset >= 0) && (offset < length)) {
                        pixels[offset] = ALPHA_MASK | (pixels[offset] & rgbMask);
                        indexStack.values[++stackTop] = offset;
                    }
                }
            }
        } else {
            // y-major case: steps is 0 only when both deltas are 0; then nothing is stored or
            // marked and index comes back unchanged.
            int steps = dy;

            if (hasNormals && ((index + steps) >= texOut.length)) {
                return -1;
            }

            if (steps == 0) {
                indexStack.values[0] = stackTop;

                return index;
            }

            if (hasTexture != 0) {
                du = (float) (endTex.data[0] - startTex.data[0]) / steps;
                dv = (float) (endTex.data[1] - startTex.data[1]) / steps;
                dw = (float) (endTex.data[2] - startTex.data[2]) / steps;
            }

            if (interpolateIndex) {
                int channel = 0;

                do {
                    colorStepB[channel] /= steps;
                } while (++channel < 3);
            }

            if (interpolateShading) {
                int channel = 0;

                do {
                    colorStep[channel] /= steps;
                } while (++channel < 6);
            }

            float dzStep = dz / dy;
            int error = twoDx - dy;
            int straightStep = twoDx;
            int diagonalStep = twoDx - twoDy;

            // One record per row, from y1 up to but not including y2. Example (0,0) to (1,3):
            // error -1, straight step 2, diagonal step -4, giving records (0,0), (0,1) and (1,2).
            // The last row's pixel is neither stored nor marked.
            do {
                if (hasTexture != 0) {
                    texOut[index].data[0] = u;
                    texOut[index].data[1] = v;
                    texOut[index].data[2] = w;
                }

                points[index].values[0] = x;
                points[index].values[1] = y;
                points[index].values[2] = (int) z;

                if (interpolateIndex) {
                    int channel = 0;

                    do {
                        colorOut[index][channel] = colorStepA[channel];
                    } while (++channel < 3);
                }

                if (interpolateShading) {
                    int channel = 0;

                    do {
                        weightOut[index][channel] = colorStart[channel];
                    } while (++channel < 6);
                }

                if (hasEdge && (x >= 0) && (x < rowWidth)) {
                    int offset = (y * rowWidth) + x;

                    if ((offset >= 0) && (offset < length)) {
                        pixels[offset] = ALPHA_MASK | (pixels[offset] & rgbMask);
                        indexStack.values[++stackTop] = offset;
                    }
                }

                index++;

                // Returns -1 as soon as the buffer is full, even when the row just stored was the
                // last one.
                if (index >= points.length) {
                    return -1;
                }

                if (hasTexture != 0) {
                    u += du;
                    v += dv;
                    w += dw;
                }

                y += stepY;
                z += dzStep;

                if (error <= 0) {
                    error += straightStep;
                } else {
                    error += diagonalStep;
                    x += stepX;
                }

                if (interpolateIndex) {
                    int channel = 0;

                    do {
                        colorStepA[channel] += colorStepB[channel];
                    } while (++channel < 3);
                }

                if (interpolateShading) {
                    int channel = 0;

                    do {
                        colorStart[channel] += colorStep[channel];
                    } while (++channel < 6);
                }
            } while (y != y2);
        }

        indexStack.values[0] = stackTop;

        // With keepSpans, data[3] keeps whatever the caller left there. Each record needs at least
        // four ints.
        if (!keepSpans) {
            if ((spanMode == MODE_DEFAULT) || (spanMode == MODE_DOUBLE) ||
                    (spanMode == MODE_TRIPLE) || (spanMode == MODE_EIGHT)) {
                for (int point = firstIndex; point < index; point++) {
                    points[point].values[3] = 0;
                }

                return index;
            } else if ((spanMode == MODE_ZERO_A) || (spanMode == MODE_ZERO_B)) {
                for (int point = firstIndex; point < index; point++) {
                    points[point].values[3] = 0;
                }

                return index;
            } else if (spanMode == MODE_SPACED_PLUS) {
                if (stepY < 0) {
                    points[firstIndex].values[3] = 0;

                    for (int point = firstIndex + 1; point < index; point++) {
                        points[point].values[3] = (points[point - 1].values[0] -
                            points[point].values[0]) + 1;
                    }
                } else {
                    for (int point = firstIndex; point < (index - 1); point++) {
                        points[point].values[3] = (points[point + 1].values[0] -
                            points[point].values[0]) + 1;
                    }

                    if ((index - 2) >= firstIndex) {
                        points[index - 1].values[3] = points[index - 2].values[3];
                    } else {
                        points[index - 1].values[3] = 0;
                    }
                }

                return index;
            } else if (spanMode == MODE_POINT) {
                if (stepY < 0) {
                    points[firstIndex].values[3] = 0;

                    for (int point = firstIndex + 1; point < index; point++) {
                        points[point].values[3] = (points[point - 1].values[0] -
                            points[point].values[0]) - 1;
                    }
                } else {
                    for (int point = firstIndex; point < (index - 1); point++) {
                        points[point].values[3] = (points[point + 1].values[0] -
                            points[point].values[0]) - 1;
                    }

                    if ((index - 2) >= firstIndex) {
                        points[index - 1].values[3] = points[index - 2].values[3];
                    } else {
                        points[index - 1].values[3] = 0;
                    }
                }

                return index;
            }
        }

        // Any other spanMode value leaves data[3] untouched.
        return index;
    }

    /**
     * Maps source into result through an optional view, an optional projection and an optional
     * model matrix. Without colorIdx, source is a position: the homogeneous slot is 1, so
     * translations apply. With colorIdx it is a direction: the slot is 0 and the result is divided
     * by a row norm. source is fully read before result is written.
     */
    private void transformPoint(PdVector result, PdVector source, Matrix model, Matrix view) {
        if (view != null) {
            viewPoint.copyFrom(source);

            if (colorIdx == null) {
                viewPoint.data[dim] = 1.0;
                viewPoint.transform(view);
            } else {
                if (viewPoint.size() != view.squareSize()) {
                    viewPoint.resize(view.squareSize());
                }

                // Dividing by the length of the view's first row over dim components cancels
                // a uniform scale. For example, a view scaled by 2 makes a unit direction 2 long
                // and the division returns it to 1.
                double norm = PdVector.arrayLength(dim, view.data[0]);

                viewPoint.data[dim] = 0.0;
                viewPoint.transform(view);
                viewPoint.scale(1.0 / norm);
            }

            viewPoint.data[dim] = 0.0;
        }

        // Only positions are projected, and only when projectionMode is nonzero. The coordSystem
        // group decides which projections apply: the first group accepts only mode 1, the second
        // modes 1, 2 and 3, and any other pair leaves the point unchanged.
        if ((colorIdx == null) && (projectionMode != 0)) {
            if (view != null) {
                projectedPoint.copyFrom(viewPoint);
            } else {
                projectedPoint.copyFrom(source);
            }

            if ((coordSystem == 9) || (coordSystem == 6) || (coordSystem == 3) ||
                    (coordSystem == 1) || (coordSystem == 2) || (coordSystem == 4) ||
                    (coordSystem == 7) || (coordSystem == 10)) {
                if (projectionMode == 1) {
                    MathUtil.projectPlanar(projectedPoint, projectedPoint);
                }
            } else if ((coordSystem == 5) || (coordSystem == 8) || (coordSystem == 11)) {
                if (projectionMode == 2) {
                    MathUtil.projectSecond(projectedPoint, projectedPoint);
                } else if (projectionMode == 1) {
                    MathUtil.projectFirst(projectedPoint, projectedPoint);
                } else if (projectionMode == 3) {
                    MathUtil.projectThird(projectedPoint, projectedPoint);
                }
            }

            tmpPt5.copyFrom(projectedPoint);

            // After projection, the coordinates from dim - 1 up to dimension - 1 are zeroed.
            for (int axis = dim - 1; axis < dimension; axis++) {
                tmpPt5.data[axis] = 0.0;
            }
        } else if (view != null) {
            tmpPt5.copyFrom(viewPoint);
        } else {
            tmpPt5.copyFrom(source);
        }

        // Same scheme as the view step, but the homogeneous slot is at dimension and the norm
        // comes from row dimension - 1.
        if (model != null) {
            tmpPt5.data[dimension] = 1.0;

            if (colorIdx == null) {
                tmpPt5.transform(model);
            } else {
                double norm = PdVector.arrayLength(dimension, model.data[dimension - 1]);

                tmpPt5.data[dimension] = 0.0;
                tmpPt5.transform(model);
                tmpPt5.scale(1.0 / norm);
            }
        }

        result.copyFrom(tmpPt5);
    }

    /**
     * Writes the integer screen x, y and depth of point into target.data[0..2] using one of three
     * paths: perspective, affine, or the colorIdx path anchored to the canvas.
     */
    private void transformVertex(Face target, PdVector point, Matrix matrix) {
        if (colorIdx == null) {
            // Clamping changes the caller's point in place, per axis, to the box from bounds[0] to
            // bounds[1].
            if (clampToBounds && (bounds != null)) {
                int axis = 0;

                do {
                    if (point.data[axis] < bounds[0].data[axis]) {
                        point.data[axis] = bounds[0].data[axis];
                    }

                    if (point.data[axis] > bounds[1].data[axis]) {
                        point.data[axis] = bounds[1].data[axis];
                    }
                } while (++axis < 3);
            }

            if (perspective) {
                // homogeneous divide for x and y when w is not close to zero
                double homogeneous = matrix.data[3][3];
                int axis = 0;

                do {
                    homogeneous += matrix.data[3][axis] * point.data[axis];
                } while (++axis < 3);

                // When w is near zero, x and y are kept undivided and are not multiplied by
                // pixelScale.
                int divide = (Math.abs(homogeneous) > 1.0E-8) ? 1 : 0;
                int row = 0;

                do {
                    double value = matrix.data[row][3];
                    int column = 0;

                    do {
                        value += matrix.data[row][column] * point.data[column];
                    } while (++column < 3);

                    if ((row < 2) && (divide != 0)) {
                        if (pixelScale != 1) {
                            value *= pixelScale;
                        }

                        // Adding 0.3 before truncation rounds up only fractions of 0.7 or more:
                        // 4.75 becomes 5 and 4.6 becomes 4. Depth in row 2 is never divided.
                        target.values[row] = (int) ((value / homogeneous) + 0.3);
                    } else {
                        target.values[row] = (int) (value + 0.3);
                    }
                } while (++row < 3);
            } else {
                int row = 0;

                do {
                    double value = matrix.data[row][3];
                    int column = 0;

                    do {
                        value += matrix.data[row][column] * point.data[column];
                    } while (++column < 3);

                    target.values[row] = (int) (value + 0.3);
                } while (++row < 3);
            }
        } else {
            // x and y start from the translation and then subtract the same value, so only the
            // linear part, divided by the norm of perspectiveMatrix row 2, moves the point from a
            // fixed anchor. With a 400x300 canvas and pixelScale 1, offsetX is 40 and offsetY 260, so
            // a point whose linear part is zero lands at (40, 260).
            double norm = PdVector.arrayLength(3, perspectiveMatrix.data[2]);
            int offsetX = (pixelScale * canvasSize.width) / 10;
            int offsetY = (pixelScale * canvasSize.height) - offsetX;
            double originX = matrix.data[0][3];
            double originY = matrix.data[1][3];
            double valueX = matrix.data[0][3];
            int xColumn = 0;

            do {
                valueX += (matrix.data[0][xColumn] * point.data[xColumn]) / norm;
            } while (++xColumn < 3);

            target.values[0] = (int) ((valueX + offsetX) - originX + 0.3);

            double valueY = matrix.data[1][3];
            int yColumn = 0;

            do {
                valueY += (matrix.data[1][yColumn] * point.data[yColumn]) / norm;
            } while (++yColumn < 3);

            target.values[1] = (int) ((valueY + offsetY) - originY + 0.3);

            // Depth keeps its translation term, unlike x and y.
            double valueZ = matrix.data[2][3];
            int zColumn = 0;

            do {
                valueZ += (matrix.data[2][zColumn] * point.data[zColumn]) / norm;
            } while (++zColumn < 3);

            target.values[2] = (int) (valueZ + 0.3);
        }
    }

/*
 * Rasterizes a 3D plot in software by writing ARGB ints into the shared pixels array, with a
 * per-pixel depth grid (depthGrid) deciding which fragment wins. rasterizeSpan fills one scanline
 * and interpolates depth, brightness, texture coordinates, color and per-channel scale/offset
 * along it; plotPixel and plotDepthPixel write single depth-tested pixels; drawEdges, drawSelected
 * and drawOutlinedPolygon send line work through the inherited drawLineSegment. The many boolean
 * fields are mode switches read on every pixel, so they must be set before a draw call. The
 * editing methods addPrimitive, propagateFlag and selectInRect2 copy each change into the backing
 * Base.
 */


/** Draws the edges of the polygon whose entries in faceNeighbors[index] are -1. */

    private void drawEdges(Graphics g2, int index, int n, int[] x, int[] y, int[] z)
    {
        // Does nothing when drawing is off, when the polygon's entry list is shorter than n, or
        // when both depth buffering and clipping are on.
        if ((!drawEnabled) || (faceNeighbors[index].values.length < n) || (hasDepthBuffer && clipped)) return;
        // The edge loop points the first four colorRows entries at a single solid-color array, so
        // the original rows are saved by reference here and put back at the end; edgeIdx and
        // colorRows must both hold at least n and at least four entries.
        if (interpolateIndex)
        {
            for (int i=0; i<Math.max(n, 4); i++)
                edgeIdx[i] = colorRows[i];
        }
        boolean draw;
        int v1,v2,rgb;
        double s;
        for (int i=0; i<n; i++)
        {
            // Entry i marks the edge between vertices (i+1)%n and (i+2)%n; for n=4 and i=3 that is
            // vertex 0 to vertex 1.
            draw = (faceNeighbors[index].values[i] == -1);
            if (draw)
            {
                v1 = (i + 1) % n;
                v2 = (i + 2) % n;
                Color color = foreground;
                // Fog fades the base color: fadeIn passes alpha twice, otherwise the amount is
                // fadeDistance * (1 - alpha).
                if (fogEnabled)
                {
                    if (fadeIn)
                        color = ColorControl.fade(color, alpha, alpha);
                    else
                        color = ColorControl.fade(color, alpha, fadeDistance * (1 - alpha));
                }
                if (interpolateIndex)
                {
                    // All four color rows share one array holding the edge color's channels, so
                    // interpolation along the edge gives a flat color.
                    rgb = color.getRGB();
                    edgeFlags[0] = (rgb >> 16) & 255;
                    edgeFlags[1] = (rgb >> 8) & 255;
                    edgeFlags[2] = rgb & 255;
                    colorRows[0] = edgeFlags;
                    colorRows[1] = edgeFlags;
                    colorRows[2] = edgeFlags;
                    colorRows[3] = edgeFlags;
                }
                // Width is lineWidth * scale, scaled by depthScale at the edge's mid depth under
                // depthCueing, then rounded: 2.6 becomes 3.
                s = (double) (lineWidth * this.scale);
                if (depthCueing)
                    s *= (double) depthScale((z[v1] + z[v2]) / 2f); 
                int size = (int) (s + 0.5);
                // The last argument asks for a thick line when the width is more than three times
                // scale.
                this.drawLineSegment(g2, size, x[v1], y[v1], z[v1], x[v2], y[v2], z[v2], 
                    color, (size > 3 * scale));
            }
        }
        // Puts back the rows saved before the loop so later polygons see their own colors.
        if (interpolateIndex)
        {
            for (int i=0; i<Math.max(n, 4); i++)
                colorRows[i] = edgeIdx[i];
        }
    }

    public int getCount2()
    {
        return count2;
    }

    /** 
    *    Renders a single horizontal scanline between x0 and x1 on the given row, whichever
    *    of the two is further left. The first scnt pixels are skipped and ecnt extra pixels
    *    are drawn at the end.
    */

    private void rasterizeSpan(int x0, int row, int zl, int x1, int yr, int zr,
        float[] rgbL, float[] rgbR, float[] attrL, float[] attrR,
        double[] normL, double[] normR, int scnt, int ecnt)
    {
        float fxL = 0f, fyL = 0f, wL;
        float wR;
        float lxL = 0f, lyL = 0f, lwL = 0f;
        float hxL = 0f, hyL = 0f, hwL = 0f;
        float frmDelta = 0f;

        // Brightness at each end: without normals depth maps linearly into 0.2..1.0, so with range
        // 0..100 a depth of 50 gives 0.6; with normals the third component is the brightness and
        // the first two are texture coordinates.
        if (!hasNormals)
        {
            wL = 0.2f + 0.8f * (zl - minZ) / (maxZ - minZ);
            wR = 0.2f + 0.8f * (zr - minZ) / (maxZ - minZ);
        }
        else
        {
            wL = (float) normL[2];
            wR = (float) normR[2];
        }

        int dx = x1 - x0;

        int y = row;
        // A row outside the buffer skips the whole span before any state is touched.
        if ((y < 0) || (y >= height))
            return;
        int index = y * rowWidth;
        int colorIdx;
        float w, frm;
        // The walk always starts at the left end; when x1 < x0 it starts from the right-end values
        // and swaps scnt and ecnt so each skip count stays with its own end.
        if (dx >= 0)
        {
            index += x0;
            if (hasNormals)
            {
                fxL = (float) normL[0];
                fyL = (float) normL[1];
            }
            w = wL;
            // Adding 0.5 makes the later int casts round the depth rather than truncate it.
            frm = zl + 0.5f;
            colorIdx = x0;
            if (interpolateIndex)
            {
                for (int i=0; i<3; i++)
                    this.colorStepA[i] = rgbL[i];
            }
            if (interpolateShading)
            {
                for (int i=0; i<6; i++)
                    colorStart[i] = attrL[i];
            }
        }
        else
        {
            index += x1;
            if (hasNormals)
            {
                fxL = (float) normR[0];
                fyL = (float) normR[1];
            }
            w = wR;
            frm = zr + 0.5f;
            colorIdx = x1;
            int temp = scnt;
            scnt = ecnt;
            ecnt = temp;
            if (interpolateIndex)
            {
                for (int i=0; i<3; i++)
                    colorStepA[i] = rgbR[i];
            }
            if (interpolateShading)
            {
                for (int i=0; i<6; i++)
                    colorStart[i] = attrR[i];
            }
        }
        // Increments are (right - left) / signed dx, which also holds when the walk starts at x1:
        // for x0=10, x1=6, zl=20, zr=12, dx=-4 and frmDelta=2, going from 12.5 at x=6 to 20.5 at
        // x=10.
        if (dx != 0)
        {
            if (hasNormals)
            {
                lxL = (float) (normR[0] - normL[0]) / dx;
                lyL = (float) (normR[1] - normL[1]) / dx;
            }
            lwL = (wR - wL) / dx;
            frmDelta = (float) (zr - zl) / dx;
            if (interpolateIndex)
            {
                for (int i=0; i<3; i++)
                    colorStepB[i] = (rgbR[i] - rgbL[i]) / dx;
            }
            if (interpolateShading)
            {
                for (int i=0; i<6; i++)
                    colorStep[i] = (attrR[i] - attrL[i]) / dx;
            }
            // From here dx is a pixel count, so the main loop draws dx+1 pixels.
            if (dx < 0)
                dx = -dx;
        }
        else
        {
            // A zero-width span draws one pixel, so every increment is zeroed.
            if (interpolateIndex)
            {
                for (int i=0; i<3; i++)
                    colorStepB[i] = 0;
            }
            if (interpolateShading)
            {
                for (int i=0; i<6; i++)
                    colorStep[i] = 0;
            }
        }
        // Half steps for smoothed texture sampling.
        if (this.hasNormals && (this.textureMode != 0))
        {
            hxL = lxL / 2f;
            hyL = lyL / 2f;
            hwL = lwL / 2f;
        }
        // ecnt extra pixels lengthen the run; each skipped start pixel advances every interpolant
        // and takes one from the count, so a run from 6 to 10 with scnt=1 draws x=7..10.
        dx += ecnt;
        if (scnt > 0)
        {
            for (int s=0; s<scnt; s++)
            {
                index++; colorIdx++;
                if (hasNormals)
                {
                    fxL += lxL;
                    fyL += lyL;
                }
                w += lwL;
                frm += frmDelta;
                if (interpolateIndex)
                {
                    for (int i=0; i<3; i++)
                        colorStepA[i] += colorStepB[i];
                }
                if (interpolateShading)
                {
                    for (int i=0; i<6; i++)
                        colorStart[i] += colorStep[i];
                }
                dx--;
            }
        }
        int rgb;
        for (; dx>=0; dx--)
        {
            // Columns outside the row write nothing, but the interpolants below still advance so
            // later pixels stay aligned.
            if ((colorIdx >= 0) && (colorIdx < rowWidth))
            {
                // Occluded fragment: only marked pixels change; inside the depthTolerance window with
                // hasEdge and blending on they mix with colorB, otherwise only their alpha byte
                // becomes alphaMask.
                if ((depthGrid != null) && (depthGrid[y][colorIdx] >= ((int) frm) - this.depthTolerance))
                {
                    if ((this.pixels[index] & 0xFF000000) == this.ALPHA_MASK)
                    {
                        if (hasEdge && this.blendEnabled && (depthGrid[y][colorIdx] < ((int) frm) + this.depthTolerance))
                            this.pixels[index] = this.blendColors(this.pixels[index], this.colorB, this.alpha2, this.alphaMask);
                        else
                            this.pixels[index] = this.alphaMask | (this.pixels[index] & 0x00FFFFFF);
                    }
                }
                else
                {
                    // Visible fragment: the depth is stored even if the color below is not opaque
                    // and is not written.
                    if (depthGrid != null)
                        depthGrid[y][colorIdx] = (int) frm;
                    // A marked pixel under an edge-mode span takes colorB, blended when blending
                    // is on.
                    if (hasEdge && ((this.pixels[index] & 0xFF000000) == this.ALPHA_MASK))
                    {
                        if (this.blendEnabled)
                            this.pixels[index] = this.blendColors(this.pixels[index], this.colorB, this.alpha2, this.alphaMask);
                        else
                            this.pixels[index] = this.colorB;
                    }
                    else if (fillPass)
                    {
                        if (hidden)
                        {
                            rgb = colorA;
                        }
                        else if (hasNormals && !antiAlias)
                        {
                            // Wraps texture coordinates into 0..gridWidth-1 and 0..gridHeight-1; with
                            // gridWidth=64, -10 becomes 54 and 130 becomes 2.
                            if ((fxL < 0) && (gridWidth > 0))
                            {
                                while (fxL < 0)
                                    fxL += (float) gridWidth;
                            }
                            if (fxL >= gridWidth)
                                fxL %= (float) gridWidth;
                            if ((fyL < 0) && (gridHeight > 0))
                            {
                                while (fyL < 0)
                                    fyL += (float) gridHeight;
                            }
                            if (fyL >= gridHeight)
                                fyL %= (float) gridHeight;
                            // Texture rows are stored top-down, so fyL=0 reads the last row:
                            // gridWidth=64, gridHeight=32, fx=5, fy=0 gives 31*64+5 = 1989.
                            int surfIndex = (gridHeight - (int) fyL - 1) * gridWidth + (int) fxL;
                            if ((surfIndex >= 0) && (surfIndex < pixelColors.length))
                            {
                                if (this.textureMode != 0)
                                    rgb = smoothPixel(pixelColors, surfIndex, fxL, fyL, w, hxL, hyL, hwL);
                                else
                                    rgb = pixelColors[surfIndex];
                                // Under textureBlend 1 a texel that is not fully opaque is mixed
                                // with the span color (interpolated, or colorA) using weight (255
                                // - alpha)/255, about 0.498 for alpha 128.
                                if (this.textureBlend == 1)
                                {
                                    int alpha = rgb >> 24;
                                    alpha &= 255;
                                    if (alpha != 255) 
                                    {
                                        int c0;
                                        if (interpolateIndex)
                                            c0 = (((int) colorStepA[0]) << 16) | (((int) colorStepA[1]) << 8) |
                                                ((int) colorStepA[2]);
                                        else
                                            c0 = colorA;
                                        rgb = this.blendColors(c0, rgb, (255f - alpha) / 255f, this.alphaMask);
                                    }
                                }
                            }
                            else
                                rgb = colorA;
                        }
                        else
                        {
                            // The interpolated color is forced opaque; colorA keeps its own alpha.
                            if (interpolateIndex)
                                rgb = (0xFF000000) | (((int) colorStepA[0]) << 16) | (((int) colorStepA[1]) << 8) | ((int) colorStepA[2]);
                            else
                                rgb = colorA;
                        }
                        // The alpha byte is kept aside so channel rewrites keep it; only an opaque
                        // result is written further down.
                        int alpha = rgb & 0xFF000000;
                        // Channel = channel * scale + offset with the interpolated pair, clamped
                        // only at 255: r=100, scale 1.5, offset 20 gives 170.
                        if (interpolateShading)
                        {
                            // Scale and offset each channel.
                             int r = rgb & 0x00FF0000; 
                             int g = rgb & 0x0000FF00; 
                             int b = rgb & 0x000000FF;
                            r = (r >> 16) & 255;
                            g = (g >> 8) & 255;
                            b = b & 255;
                            r = (int) (r * colorStart[0] + colorStart[3]);
                            g = (int) (g * colorStart[1] + colorStart[4]);
                            b = (int) (b * colorStart[2] + colorStart[5]);
                            if (r > 255) r = 255;
                            if (g > 255) g = 255;
                            if (b > 255) b = 255;
                            rgb = (alpha | (r << 16) | (g << 8) | b);
                        }
                        else if (this.applyShade)
                        {
                            // Scale and offset each channel.
                             int r = rgb & 0x00FF0000; 
                             int g = rgb & 0x0000FF00; 
                             int b = rgb & 0x000000FF;
                            r = (r >> 16) & 255;
                            g = (g >> 8) & 255;
                            b = b & 255;
                            r = (int) (r * this.ambientScale[0] + this.ambientOffset[0]);
                            g = (int) (g * this.ambientScale[1] + this.ambientOffset[1]);
                            b = (int) (b * this.ambientScale[2] + this.ambientOffset[2]);
                            if (r > 255) r = 255;
                            if (g > 255) g = 255;
                            if (b > 255) b = 255;
                            rgb = (alpha | (r << 16) | (g << 8) | b);
                        }
                        // Shades by the interpolated brightness clamped to 0..1; with antiAlias
                        // and fog, fadeDistance * (1 - shade) is added, so r=200 at shade 0.5 and
                        // fadeDistance 200 gives 100 + 100 = 200.
                        if (this.dimmed && (!antiAlias || fogEnabled))
                        {
                            float shade = w;
                            if (shade < 0f)
                                shade = 0f;
                            else if (shade > 1)
                                shade = 1f;
                             int r = rgb & 0x00FF0000; 
                             int g = rgb & 0x0000FF00; 
                             int b = rgb & 0x000000FF;
                            r = (r >> 16) & 255;
                            g = (g >> 8) & 255;
                            b = b & 255;
                            r = (int) (r * shade);
                            g = (int) (g * shade);
                            b = (int) (b * shade);
                            if (antiAlias && fogEnabled)
                            {
                                int fog = (int) (this.fadeDistance * (1.0f - shade));
                                r += fog;
                                g += fog;
                                b += fog;
                            }
                            rgb = (alpha | (r << 16) | (g << 8) | b);
                        }
                        if (alpha == 0xFF000000)
                        {
                            if (this.blendEnabled)
                                rgb = this.blendColors(this.pixels[index], rgb, this.alpha2, this.alphaMask);
                            this.pixels[index] = rgb;
                        }
                    }
                    else if ((this.pixels[index] & 0xFF000000) == this.ALPHA_MASK)
                    {
                        this.pixels[index] = this.alphaMask | (this.pixels[index] & 0x00FFFFFF);
                    }
                }
            }
            // Every interpolant advances once per pixel, including pixels skipped by the column
            // check.
            index++; colorIdx++;
            if (hasNormals)
            {
                fxL += lxL;
                fyL += lyL;
            }
            w += lwL;
            frm += frmDelta;
            if (interpolateIndex)
            {
                for (int i=0; i<3; i++)
                    colorStepA[i] += colorStepB[i];
            }
            if (interpolateShading)
            {
                for (int i=0; i<6; i++)
                    colorStart[i] += colorStep[i];
            }
        }
    }

/** Sets whether the component is active or not. */

    public void setActive2(boolean active)
    {
        // Repeating the current state returns early, so the arrays below are not reallocated.
        if (this.active == active) return;
        this.active = active;
        // Deferred mode stays on while either active or dirty2 is set.
        setDeferred(this.active || dirty2);
        if (!active)
        {
            // Going inactive drops the bounds and cached values, so code using them must check
            // active first.
            this.bounds = null;
            cachedValues = null;
        }
        else
        {
            // Going active allocates two vectors of the current dimension and two cached doubles,
            // so the dimension must be set before this call.
            bounds = PdVector.ensureArray(null,2,dimension);
            cachedValues = new double[2];
        }
    }

/** Adds a polygon and returns the index of the last polygon set. */

    public int addPolygon(Face p)
    {
        // Edge segments are counted again after each addition; the return value is linkCount - 1,
        // so with five sets it is 4.
        super.addPolygon(p);
        countEdgeSegments();
        return linkCount - 1;
    }

/** Updates flags 1, 12 and 11 of every node with flag 1 that has a point inside the rectangle. */

    public void selectInRect2(Rectangle r)
    {
        // Only node sets already carrying flag 1 are tested, and a set is updated at its first
        // point inside the rectangle.
        int n = getFaceCount();
        if (n == 0) return;
        int p;
        for (int i=0; i<n; i++)
        {
            if (polygons[i].hasFlag(1))
            {
                int size = polygons[i].size();
                for (int j=0; j<size; j++)
                {
                    p = polygons[i].values[j];
                    // Uses the first two values of each point as screen x and y.
                    if (r.contains(pointList[p].values[0], pointList[p].values[1]))
                    {
                        // Each flag is set both locally and in the backing store for the same node
                        // set index.
                        polygons[i].setFlag(1);
                        backing.setValue(i,1);
                        polygons[i].setFlag(12);
                        backing.setValue(i,12);
                        polygons[i].setFlag(11);
                        backing.setValue(i,11);
                        break;
                    }
                }
            }
        }
    }

/** Chooses the color for node set nIndex, or face oIndex. */

    private Color pickColor(int nIndex, int oIndex)
    {
        Color color = null;
        // The selection color wins over every other choice when selection coloring and hasExtra
        // are on.
        if (useSelectColor && hasExtra && (polygons[nIndex].hasFlag(1)))
        {
            color = selectColor;
        }
        else
        {
            // Per-polygon color, then per-vertex color when vertexColors exists and oIndex is not -1,
            // then defaultColor.
            if (colorByItem && colorPerNode)
                color = faceColors[nIndex];
            else if (colorByItem && (!colorPerNode) && (vertexColors != null) && (oIndex != -1))
                color = vertexColors[oIndex];
            else
                color = defaultColor;
        }
        // Fading applies only when dimmed and coloring by item; clipToGrid returns the color
        // unfaded.
        if (dimmed && colorByItem)
        {
            if (clipToGrid) return color;
            if (fadeIn || noFade)
                color = ColorControl.fade(color, alpha, alpha);
            else
                color = ColorControl.fade(color, alpha, fadeDistance * (1 - alpha));
        }
        return color;
    }

/** Sets a Boolean flag here and in the backing store. */

    public void propagateFlag(int flag, boolean value)
    {
        // With no backing store nothing changes, not even the local attribute.
        if (backing == null) return;
        setBooleanAttribute(flag,value);
        backing.setBooleanAttribute(flag,value);
    }

/** Sets the scale factor of the container component. */

    public void setScale(int scale)
    {
        // The comparison uses the product, so with pixelScale=2 a request of 3 stores 6 and a second
        // request of 3 returns here.
        if (this.scale == scale * pixelScale) return;
        this.scale = scale * pixelScale;
        // With no fonts the method stops before the buffer is resized, even though scale has
        // changed.
        if (fonts == null) return;
        // Fonts and buffer size use the requested scale, not the product with pixelScale.
        scaleFonts(scale);
        if (buffer == null) return;
        // The real buffer is the unscaled size times scale: width 300 at scale 2 gives 600.
        bufferWidth = scale * baseWidth;
        bufferHeight = scale * baseHeight;
        ensureBuffer();
    }

/** Draws a single line segment, optionally with an arrow head, without interpolated color or dimming. */

    private void drawOutlinedPolygon(Graphics g, double s, int x0, int y0, int z0, 
        int x1, int y1, int z1, boolean solid, Color color, boolean smooth)
    {
        // Interpolated color and dimming are turned off so the line takes one plain color; both
        // are restored after drawing.
        boolean oldLighting = this.interpolateIndex;
        boolean oldDimmed = this.dimmed;
        this.interpolateIndex = false;
        this.dimmed = false;
        // Under depthCueing only the start depth z0 scales the width.
        if (depthCueing)
            s *= (double) depthScale(z0); 
        int size = (int) (s + 0.5);
        // Thick when wider than three times scale, but never when fadeIn is on and an arrow head
        // is drawn.
        boolean temp = (size > 3 * scale);
        if (fadeIn && solid)
            temp = false;
        int oldMode = lineDepthTolerance;
        // lineDepthTolerance is tripled for the call and negated when smooth; 2 becomes -6 or 6, and is
        // put back after drawing.
        if (smooth)
            lineDepthTolerance = -3 * lineDepthTolerance;
        else
            lineDepthTolerance = 3 * lineDepthTolerance;
        this.drawLineSegment(g, size, x0, y0, z0, x1, y1, z1, color, temp);
        // The arrow head uses the same rounded width and color as the line.
        if (solid)
            this.drawArrowHead(g, size, x0, y0, z0, x1, y1, z1, true, color);
        lineDepthTolerance = oldMode;
        this.dimmed = oldDimmed;
        this.interpolateIndex = oldLighting;
    }

/** Collects the indices of the points used by no node set or polygon set and returns how many there are. */

    public int compactVisible()
    {
        // scratch serves first as a marker table indexed by point and then as the output list.
        scratch.ensureCapacity(pointCount);
        scratch.setLength(0);
        int[] temp = scratch.values;
        java.util.Arrays.fill(temp, 0, pointCount, 0);
        // Every point used by a node set or polygon set is marked with -1.
        int n = -1;
        for (int i=0; i<faceCount; i++)
        {
            for (int j=polygons[i].values.length-1; j>= 0; j--)
                temp[polygons[i].values[j]] = n;
        }
        for (int i=0; i<linkCount; i++)
        {
            for (int j=links[i].values.length-1; j>= 0; j--)
                temp[links[i].values[j]] = n;
        }
        int pointer = 0;
        // Unmarked indices are moved forward in place; pointer never passes i, so unread entries
        // are never overwritten: with four points of which 1 and 3 are used, the list starts 0, 2
        // and 2 is returned.
        for (int i=0; i<pointCount; i++)
        {
            if (temp[i] != n)
                temp[pointer++] = i;
        }
        return count = pointer;
    }

/** Plots a depth-tested pixel, fogged by depth when dimmed. */

    private void plotDepthPixel(int x, int y, int rgb, float zNoise)
    {
        // The last grid row is excluded, as in plotPixel.
        if ((y < 0) || (y >= depthGrid.length - 1)) return;
        if ((x < 0)  || (x >= depthGrid[0].length)) return;
        // Rejected when its depth less depthTolerance is below the stored depth; equal depth passes.
        if (((int) zNoise - depthTolerance) < depthGrid[y][x]) return;
        int pixel = rgb;
        // Shade is alpha when dirty, otherwise the depth normalized over range (0..100 with depth
        // 25 gives 0.25); a zero span leaves the depth difference unscaled.
        if (dimmed && fogEnabled)
        {
            float shade = this.alpha;
            if (!dirty)
            {
                shade = (zNoise) - this.minZ;
                int span = this.maxZ - this.minZ;
                if (span != 0) shade /= span;
                if (shade < 0f)
                    shade = 0f;
                else if (shade > 1)
                    shade = 1f;
            }
            int r = rgb & 0x00FF0000; 
            int g = rgb & 0x0000FF00; 
            int b = rgb & 0x000000FF;
            r = (r >> 16) & 255;
            g = (g >> 8) & 255;
            b = b & 255;
            r = (int) (r * shade);
            g = (int) (g * shade);
            b = (int) (b * shade);
            // Fog lifts dark channels: r=200, shade 0.25, fadeDistance 200 gives 50 + 150 = 200.
            r += (int) (this.fadeDistance * (1.0 - shade));
            g += (int) (this.fadeDistance * (1.0 - shade));
            b += (int) (this.fadeDistance * (1.0 - shade));
            // Drops the input alpha; alphaMask is ORed in next.
            pixel = (r << 16) | (g << 8) | b;
        }
        pixel = this.alphaMask | pixel;
        if (this.blendEnabled)
            pixel = this.blendColors(this.pixels[y * rowWidth + x], pixel, this.alpha2, this.alphaMask);
        this.pixels[y * rowWidth + x] = pixel;
        // Stores the depth less depthTolerance, the same value the test above compares against.
        depthGrid[y][x] = (int) zNoise - this.depthTolerance;
    }

/** Clears the off-screen buffer to white and sets the drawing color. */

    public void clearBuffer(Color background)
    {
        // Before the off-screen buffer exists there is nothing to clear.
        if (bufferGraphics == null) return;
        bufferGraphics.setColor(Color.white);
        // Fills the whole real buffer size, not the unscaled baseWidth and baseHeight.
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        // The background color only becomes the current drawing color; it is not used for the
        // fill.
        bufferGraphics.setColor(background);
    }

/** Draws a highlight line from the centre of node set n to its end point. */

    private void drawSelected(Graphics g, int n, int count, int[] x, int[] y, int[] z)
    {
        // currentPoly receives the average of the node set's points, which is the line's start
        // point.
        averageInto(currentPoly, polygons[n].values, pointList, dimension);
        Color color;
        if (dimmed)
            color = ColorControl.fade(highlightColor, alpha);
        else
            color = highlightColor;
        // Width radius * scale, drawn with smooth set, with an arrow head when hasArrowHead is
        // set.
        drawOutlinedPolygon(g, radius * scale, currentPoly.values[0], currentPoly.values[1],
            currentPoly.values[2], faceNormalTips[n].values[0], faceNormalTips[n].values[1], 
            faceNormalTips[n].values[2], hasArrowHead, color, true);
    }

/** Plots a depth-tested pixel; with fadeIn and a focal radius it is shaded as a point on a sphere. */

    private void plotPixel(int x, int y, int noise, int rgb)
    {
        // The last grid row is excluded, as in plotDepthPixel.
        if ((x < 0)  || (x >= rowWidth)) return;
        if ((y < 0) || (y >= depthGrid.length - 1)) return;
        int index = y * rowWidth + x;
        // Treats the pixel as a point on a sphere of radius focal around centerX, centerY: an
        // offset of 6 with focal 10 gives fx 0.6 and fz 0.8.
        if (fadeIn && (focal > 2) && workVec != null)
        {
            float fx = (x - centerX) / focal;
            float fy = - (float) (y - centerY) / focal;
            float fz = (float) Math.sqrt(1f - fx * fx - fy * fy);
            // With clip planes and a picked point the surface direction is built from three basis
            // vectors and lit; otherwise the color is blended by fz.
            if (lights != null && pickedPoint != null)
            {
                for (int i=0; i<3; i++)
                    tmpPick.data[i] = fx * tmpTrans.data[i] + fy * workVec.data[i] - fz * hoverPoint.data[i];
                this.accumulateLighting(pickedPoint, tmpPick, lights);
                rgb = this.shadeColor(rgb, ambientScale, ambientOffset);
            }
            else
                rgb = ColorControl.scaleColor(rgb, fz);
            // Raises the depth by focal * fz * cs2 so the sphere's middle is nearer than its rim.
            double cs2 = TrackballView.UNIT_SIZE * TrackballView.DEPTH_SCALE / Math.min(canvas.getWidth(), canvas.getHeight());
            noise += (int) (focal * fz * cs2);
        }
        // An occluded pixel is blended over only when blending is on, and its depth is left
        // unchanged.
        if (depthGrid[y][x] > noise - depthOffset)
        {
            if (this.blendEnabled)
                pixels[index] = this.blendColors(pixels[index], rgb, this.alpha2, this.alphaMask);
            return;
        }
        if (this.blendEnabled)
                rgb = this.blendColors(pixels[index], rgb, this.alpha2, this.alphaMask);
        pixels[index] = rgb;
        depthGrid[y][x] = noise - depthOffset;
    }

/** Adds a primitive here and in the backing store; returns the backing store's result. */

    public int addPrimitive(Face p)
    {
        int size = p.size();
        int count = -1;
        // Mode 32 adds polygons of at least two points and mode 33 triangles of at least three;
        // other modes add nothing and return -1.
        switch (getType())
        {
            case 32:
                if (size >= 2)
                {
                    this.addPolygon(p);
                    count = this.backing.addPolygon(p);
                }
                break;
            case 33:
                if (size >= 3)
                {
                    this.addTriangle(p);
                    count = this.backing.addTriangle(p);
                }
                break;
        }
        // Runs in every mode, even when nothing was added.
        this.attachModel(backing);
        return count;
    }


/*
 * Draws a 3D graph's vertices, their attached vectors, overlay field arrows and labels onto an AWT
 * Graphics, and clips segments and polygons against a depth range before they are drawn. Each
 * vertex's screen position comes from pointList, where x and y are pixels and z is depth;
 * updatePointFlags and updateEdgeFlags fill endPoints and faceNormalTips with the projected tips of
 * vectors and polygon normals, and drawPoint reads those arrays. ensureNodeStates and
 * ensureEdgeStates must size those arrays before the update methods run. Colors are picked by
 * priority: selection and label states first, then the configured per-vertex, per-polygon or
 * uniform colors. setDeferred and setDirty manage extra per-vertex buffers for the depth-range
 * mode, and flag setters mirror each change into the backing Base.
 */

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
        // The vertex is mapped through viewMatrix and worldMatrix into tmpPt3 so that it is
        // compared with bounds in the same space they are stored in.
        transformPoint(tmpPt3, vertices[index], viewMatrix, worldMatrix);
        for (int d = 0; d < 3; d++) {
          if (tmpPt3.data[d] < (bounds[0].data[d] - 1e-10)) {
            return;
          }
          if (tmpPt3.data[d] > (bounds[1].data[d] + 1e-10)) {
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
    boolean label = vertices[index].getDetail() != null;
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
      && !(clipToGrid && (lights != null) && fadeIn && s > 2.0 && pickedPoint != null)) {
      accumulateLighting(vertices[index], vectors[index], lights);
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
    if (clipToGrid && ((py <= -i) || (py >= (depthGrid.length + i))
      || (px <= -i) || (px >= (depthGrid[0].length + i)))) {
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
      String lab = vertices[index].getName();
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
    double div = line[0].data[dim] - line[1].data[dim];
    if (Math.abs(div) < 1.0E-10) {
      return false;
    }
    double t0 = (line[0].data[dim] - lo) / div;
    double t1 = (line[0].data[dim] - hi) / div;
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
      // The edge's start vertex is inside the depth range.
      if (z01 == z3) {
        if (j < facetSize) {
          xOut[out0] = coords[0];
          yOut[out0] = coords[1];
          zOut[out0] = coords[2];
          if (hasNormals) {
            normalsOut[out0].copyFrom(facesIn[j]);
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
          normalsOut[out0].data[0] = ((1.f - t[m]) * norm.data[0])
            + (t[m] * norm2.data[0]);
          normalsOut[out0].data[1] = ((1.f - t[m]) * norm.data[1])
            + (t[m] * norm2.data[1]);
          // Normals may have two or three components, so the third is interpolated only when
          // present.
          if (norm.data.length > 2) {
            normalsOut[out0].data[2] = ((1.f - t[m]) * norm.data[2])
              + (t[m] * norm2.data[2]);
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
    vertices[p].setFlag(mask);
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
    if ((faceNormalTips == null) || (faceNormalTips.length != polygonCapacity)) {
      faceNormalTips = Face.resize(faceNormalTips, polygonCapacity, dimension);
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
   * For each polygon, the tip of its scaled normal is projected into faceNormalTips[n], and flag 15 is
   * set when the polygon faces away from the viewer. pointList and faceNormalTips must already be
   * filled and sized for faceCount.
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
      averageInto(faceCenter, polygons[n].values, vertices, dim);
      tmpPt1.setAddScaled(faceCenter, normalScale, faceNormals[n]);
      transformPoint(tmpPt4, tmpPt1, vp, worldMatrix);
      transformVertex(faceNormalTips[n], tmpPt4, viewTrans);
      // When back faces are culled with no overriding color mode, the loop moves on before the
      // facing test and leaves that polygon's flag 15 unchanged.
      if (!showBackFaces && cullBackFaces && !useUniformColor && !usePolygonColorArray && !forceRefresh
          && (dim >= 3)) {
        continue;
      }
      boolean facesAway = false;
      if (!perspective) {
        int len = polygons[n].values.length;
        double mid = pointList[polygons[n].values[0]].values[2];
        for (int p = 1; p < len; p++) {
          mid += pointList[polygons[n].values[p]].values[2];
        }
        // Orthographic case: the polygon counts as hidden when its normal tip is shallower than
        // the mean depth of its vertices, e.g. vertex depths 10, 20, 30 average 20, so a tip at 15
        // sets the flag.
        if (((faceNormalTips[n].values[2]) - (int) (mid / len)) < 0) {
          facesAway = true;
        }
      } else {
        transformPoint(tmpPt3, faceCenter, vp, worldMatrix);
        tmpPt4.subtract(tmpPt3);
        viewVector.setDifference(tmpPt3, viewOrigin);
        // Perspective case: a positive dot product between the projected normal and the ray from
        // viewOrigin to the centroid means the normal points away from the viewer.
        if (PdVector.dot(tmpPt4, viewVector) > 0.0) {
          facesAway = true;
        }
      }
      if (facesAway) {
        faceNormalTips[n].setFlag(15);
      } else {
        faceNormalTips[n].clearFlag(15);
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
      tmpPt1.setAddScaled(vertices[n], vectorScale, vectors[n]);
      if (transformEndPoints) {
        transformPoint(tmpPt3, tmpPt1, vp, worldMatrix);
      } else {
        tmpPt3.copyFrom(tmpPt1);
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
      faceNormalTips = null;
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
      segmentEnds = null;
      tmpVerts = null;
      colorsAlt = null;
      sortIdx = null;
      edgeTo = null;
    } else {
      segmentEnds = PdVector.ensureArray(null, maxVertices, dimension);
      tmpVerts = PdVector.ensureArray(null, maxVertices, dimension);
      colorsAlt = new int[maxVertices][3];
      sortIdx = new int[maxVertices];
      edgeTo = PdVector.ensureArray(null, maxVertices, 2);
    }
    // shadingAlt is decided only here, so applyShade must already be set before deferred mode is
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
   * view at distance 10 gives 30 / 20 = 1.5 at depth 0. It requires canvas and axes
   * to be set.
   */
  private float depthScale(float f) {
    float viewLength = (float) axes.getDistance();
    float off = (float) axes.getZoom();
    float scale = Math.min(canvas.getWidth(), canvas.getHeight()) / viewLength;
    float r = 1.f * viewLength / (viewLength - (float) ((viewLength / TrackballView.UNIT_SIZE) * f
        / TrackballView.DEPTH_SCALE) * off) * scale;
    r = r / 20f;
    return r;
  }

  public void setReady(boolean b) {
    ready = b;
  }

/*
 * Renders plot geometry on top of the drawing state inherited from Base. chooseItemColor
 * resolves an item point's color from highlight flags, palettes and dimming. drawThickPolygon
 * widens outlines into quads, and drawCurvedEdge builds a wide edge from parallel depth-tested
 * lines drawn by the two Bresenham routines. triangulate cuts polygons into index triples, and the
 * attribute methods map numeric indices onto boolean flags. The buffers polyX, polyY, polyDepth,
 * startRgb, endRgb, colorStepB, colorRows, nextIndex, areas and edgeTable must be allocated large
 * enough before these methods run, and depthTolerance, depthOffset, lighted and hasNormals are changed
 * only for the length of a call and then restored.
 */


   public boolean isItemVisible(int i, int j) {
      return links[i].isVisible(j);
   }

   /**
    * Checks are ordered so a readout highlight (cyan) wins over a selected-index or selected-id
    * highlight, which wins over surfaceMode; only when none applies is a base color looked up and
    * possibly dimmed.
    */
   private Color chooseItemColor(int item, int pt, boolean hl_selectedIndex, boolean hl_selectedId, boolean surfaceMode, boolean hl_readout) {
      Color color = null;
      if (hl_readout) {
         color = Color.cyan;
      } else if (hl_selectedIndex || hl_selectedId) {
         color = highlightColor;
      } else if (surfaceMode) {
         color = highlightColor;
      }
      if (color != null) return color;
      Color baseColor;
      Color idleColor;
      // An index of -1 means the point has no palette index, so the colorPalette branch is skipped
      // and the choice falls through to linkColors or defaultColor.
      int idx = links[item].values[pt];
      if (perItemColor && altColors && idx != -1) {
         if (!interpolateIndex) {
            // mix the palette color with the next one
            idleColor = ColorControl.blend(0.5, vertexColors[idx], 0.5, vertexColors[idx+1]);
         } else {
            idleColor = vertexColors[idx];
         }
      } else if (colorPalette != null && idx != -1) {
         idleColor = colorPalette[idx];
      } else if (perItemColor) {
         idleColor = linkColors[item];
      } else {
         idleColor = defaultColor;
      }
      // With fadeIn, alpha goes in as both blend arguments; otherwise the second argument shrinks
      // as alpha grows, e.g. alpha 0.5 gives fadeDistance 100.
      if (dimmed && !clipToGrid) {
         if (fadeIn) {
            baseColor = ColorControl.fade(idleColor, alpha, alpha);
         } else {
            baseColor = ColorControl.fade(idleColor, alpha, fadeDistance * (1.0 - alpha));
         }
      } else baseColor = idleColor;
      return baseColor;
   }

   // Average the RGB channels of the supplied palette colors, ignoring alpha.
   private Color averageColor(int[] index) {
      int size, i;
      int rgb;
      float r=0, g=0, b=0;
      // An empty index array returns black at once, which also avoids dividing by a size of zero.
      size = index.length;
      if (size == 0)
         return Color.black;
      for (i=0; i<size; i++) {
         rgb = vertexColors[index[i]].getRGB();
         r += (float) ((rgb >> 16) & 0xFF);
         g += (float) ((rgb >> 8) & 0xFF);
         b += (float) (rgb & 0xFF);
      }
      // The int casts truncate, so red values 255 and 0 average to 127, not 128.
      return new Color((int) (r/size), (int) (g/size), (int) (b/size));
   }

   public int computeInset() {
      // hideAll and useAltWidth are exclusive: hideAll adds labelInset and suppresses count. For
      // example, useAltWidth with count 10, reverse with reverseInset 5 and hasPrimary with
      // labelHeight 12 gives 27.
      int inset = 0;
      if (hideAll)
         inset += labelInset;
      else if (useAltWidth) {
         inset += count;
      }
      if (reverse)
         inset += reverseInset;
      if (hasPrimary)
         inset += labelHeight;
      return inset;
   }

   // Draws a polygon outline of the given width. Wider outlines are filled as quads
   // between each edge and the matching edge of the offset outline; with clipToGrid
   // the quads go through clipPolygon instead.
   public void drawThickPolygon(Graphics g, int width, int[] xarray, int[] yarray, int[] zarray, int n, boolean surfaceMode, int item) {
      if (width == pixelScale) {
         g.drawPolygon(xarray, yarray, n);
         return;
      }
      int[] x2 = new int[n];
      int[] y2 = new int[n];
      // computeOffsetPoints fills x2 and y2 with the offset outline; if it returns false nothing
      // at all is drawn for this polygon.
      if (!computeOffsetPoints(x2, y2, xarray, yarray, n, width, true, surfaceMode)) return;
      // draw expanded quads along edges
      --n;
      // After the decrement n is the index of the last vertex, so this loop covers the edges from
      // i to i+1, and the closing edge from n back to 0 is drawn separately below.
      for (int i = 0; i < n; i++) {
         polyX[0] = xarray[i];   polyX[1] = x2[i];   polyX[2] = x2[i+1];   polyX[3] = xarray[i+1];
         polyY[0] = yarray[i];   polyY[1] = y2[i];   polyY[2] = y2[i+1];   polyY[3] = yarray[i+1];
         if (!clipToGrid)
            g.fillPolygon(polyX, polyY, 4);
         else {
            // Both corners at vertex i take zarray[i] and both at vertex i+1 take zarray[i+1], so
            // each quad has the depth of the inner edge it widens.
            polyDepth[0] = zarray[i];   polyDepth[1] = zarray[i];   polyDepth[2] = zarray[i+1];   polyDepth[3] = zarray[i+1];
            // hasNormals is forced false for the clipPolygon call, which gets null for its
            // remaining array arguments, and is restored afterward so later drawing sees the
            // caller's setting.
            boolean hadNormals = hasNormals;
            hasNormals = false;
            clipPolygon(polyX, polyY, polyDepth,            4,            null,          item,          null,          null);        // clip and draw the quad
            hasNormals = hadNormals;
         }
      }
      // connect the last vertex back to the first
      if (n > 0) {
         // The closing quad joins the last vertex to vertex 0; it is skipped for a one-vertex
         // polygon, where n is 0 after the decrement.
         polyX[0] = xarray[n];   polyX[1] = x2[n];   polyX[2] = x2[0];   polyX[3] = xarray[0];
         polyY[0] = yarray[n];   polyY[1] = y2[n];   polyY[2] = y2[0];   polyY[3] = yarray[0];
         if (!clipToGrid)
            g.fillPolygon(polyX, polyY, 4);
         else {
            polyDepth[0] = zarray[n];   polyDepth[1] = zarray[n];   polyDepth[2] = zarray[0];   polyDepth[3] = zarray[0];
            boolean hadNormals = hasNormals;
            hasNormals = false;
            clipPolygon(polyX, polyY, polyDepth,            4,            null,          item,          null,          null);        // clip and draw the quad
            hasNormals = hadNormals;
         }
      }
   }

   // Bresenham line with depth, three pixels wide across the minor axis.
   private void drawShadedLine(int x1, int y1, int z1, int x2, int y2, int z2, int color1, int color2, int start) {
      int lineColor = color1;
      // The mode swap is undone only at the end of the method, so every return path must pass
      // through the restore.
      int oldMode = depthTolerance;
      depthTolerance = lineDepthTolerance;

      int dx = x2 - x1;
      int dy = y2 - y1;
      float dz = z2 - z1;
      int x  = x1;
      int y  = y1;
      float z  = z1;
      int xInc = 1;
      int yInc = 1;

      // Taking absolute deltas and keeping the signs in xInc and yInc lets one loop per major axis
      // cover all eight octants.
      if (dx < 0) {
         dx = -dx;
         xInc = -1;
      }
      if (dy < 0) {
         dy = -dy;
         yInc = -1;
      }
      // color interpolation setup
      if (interpolateIndex) {
         startRgb[0] = (color1 >> 16) & 0xFF;
         startRgb[1] = (color1 >> 8) & 0xFF;
         startRgb[2] = color1 & 0xFF;
         endRgb[0] = (color2 >> 16) & 0xFF;
         endRgb[1] = (color2 >> 8) & 0xFF;
         endRgb[2] = color2 & 0xFF;
         // steps is the major-axis length, which equals the number of loop iterations. For
         // example, dx 10 with red going from 0 to 200 gives a step of 20 per pixel. The loop
         // stops at x2 or y2, so that last pixel is never plotted.
         float steps = (dx >= dy) ? (float)dx : (float)dy;
         for (int i = 0; i < 3; i++)
            colorStepB[i] = (endRgb[i] - startRgb[i]) / steps;    // per-pixel
      }
      // alternate between x and y directions depending on the slope of the line
      if (dx >= dy) {
         float zInc = dz / dx;
         // Standard Bresenham error term: while err stays at or below zero the minor coordinate
         // holds, otherwise it steps. With dx 4 and dy 2, err runs 0, 4, 0, 4, so y steps on every
         // second pixel.
         int err = 2 * dy - dx;
         int errInc = 2 * dy;
         int errDec = 2 * (dy - dx);
         // bresenham algorithm
         while (x != x2) {
            // update color
            if (interpolateIndex) {
               // The float channels are truncated to ints and packed with a fully opaque alpha
               // byte.
               lineColor = (255 << 24) | ((int) startRgb[0] << 16) | ((int) startRgb[1] << 8) | (int) startRgb[2];
               for (int i = 0; i < 3; i++) {
                  startRgb[i] += colorStepB[i];
               }
            }
            // Three pixels are stacked along y, the minor axis here, to give the line its width.
            plotDepthPixel(x, y, lineColor, z);
            plotDepthPixel(x, y + 1, lineColor, z);
            plotDepthPixel(x, y - 1, lineColor, z);
            x += xInc;
            z += zInc;
            if (err <= 0) {
               err += errInc;
            } else {
               err += errDec;
               y += yInc;
            }
         }
      } else {
         float zInc = dz / dy;
         int err = 2 * dx - dy;
         int errInc = 2 * dx;
         int errDec = 2 * (dx - dy);
         while (y != y2) {
            if (interpolateIndex) {
               lineColor = (255 << 24) | ((int) startRgb[0] << 16) | ((int) startRgb[1] << 8) | (int) startRgb[2];
               for (int i = 0; i < 3; i++) {
                  startRgb[i] += colorStepB[i];
               }
            }
            // In the y-major case the thickness goes along x, so the three pixels sit side by
            // side.
            plotDepthPixel(x, y, lineColor, z);
            plotDepthPixel(x - 1, y, lineColor, z);
            plotDepthPixel(x + 1, y, lineColor, z);
            y += yInc;
            z += zInc;
            if (err <= 0) {
               err += errInc;
            } else {
               err += errDec;
               x += xInc;
            }
         }
      }
      depthTolerance = oldMode;
   }

   // Bresenham line with depth, one pixel wide.
   private void drawShadedLineFast(int x1, int y1, int z1, int x2, int y2, int z2, int color1, int color2) {
      int lineColor = color1;
      int oldMode = depthTolerance;
      depthTolerance = lineDepthTolerance;

      int dx = x2 - x1;
      int dy = y2 - y1;
      float dz = z2 - z1;
      int x  = x1;
      int y  = y1;
      float z  = z1;

      int xInc = 1;
      int yInc = 1;

      if (dx < 0) {
         dx = -dx;
         xInc = -1;
      }
      if (dy < 0) {
         dy = -dy;
         yInc = -1;
      }
      // color interpolation setup
      if (interpolateIndex) {
         startRgb[0] = (color1 >> 16) & 0xFF;
         startRgb[1] = (color1 >> 8) & 0xFF;
         startRgb[2] = color1 & 0xFF;
         endRgb[0] = (color2 >> 16) & 0xFF;
         endRgb[1] = (color2 >> 8) & 0xFF;
         endRgb[2] = color2 & 0xFF;
         float steps = (dx >= dy) ? (float)dx : (float)dy;
         for (int i = 0; i < 3; i++)
            colorStepB[i] = (endRgb[i] - startRgb[i]) / steps;    // per-pixel
      }

      // Opaque alpha byte ORed into each interpolated color.
      int alphaMask = (255 << 24);

      // alternate between x and y directions depending on the slope of the line
      if (dx >= dy) {
         float zInc = dz / dx;
         int err = 2 * dy - dx;
         int errInc = 2 * dy;
         int errDec = 2 * (dy - dx);
         // bresenham algorithm
         while (x != x2) {
            // update color
            if (interpolateIndex) {
               lineColor = alphaMask | ((int) startRgb[0] << 16) | ((int) startRgb[1] << 8) | (int) startRgb[2];
               for (int i = 0; i < 3; i++) {
                  startRgb[i] += colorStepB[i];
               }
            }
            // Only one pixel per step; drawCurvedEdge uses this for the outermost lines of a
            // bundle.
            plotDepthPixel(x, y, lineColor, z);
            x += xInc;
            z += zInc;
            if (err <= 0) {
               err += errInc;
            } else {
               err += errDec;
               y += yInc;
            }
         }
      } else {
         float zInc = dz / dy;
         int err = 2 * dx - dy;
         int errInc = 2 * dx;
         int errDec = 2 * (dx - dy);
         while (y != y2) {
            // Update color
            if (interpolateIndex) {
               lineColor = alphaMask | ((int) startRgb[0] << 16) | ((int) startRgb[1] << 8) | (int) startRgb[2];
               for (int i = 0; i < 3; i++) {
                  startRgb[i] += colorStepB[i];
               }
            }
            plotDepthPixel(x, y, lineColor, z);
            y += yInc;
            z += zInc;
            if (err <= 0) {
               err += errInc;
            } else {
               err += errDec;
               x += xInc;
            }
         }
      }
      depthTolerance = oldMode;
   }

   private void drawCurvedEdge(int edgewidth,int x1, int y1, int z1, int x2, int y2, int z2, int color,boolean drawCaps) {
      // Widths below pixelScale draw nothing, and the end caps are skipped too.
      if (edgewidth < pixelScale)
         return;
      // Compute length of line segment
      float dx = (float) (x2 - x1);
      float dy = (float) (y2 - y1);
      float len = (float) Math.sqrt(dx * dx + dy * dy);
      if (len < 1e-10) len = 1.0f;   // guard against zero-length edges

      // component perpendicular to the line direction, with the length of the line width
      float perpX = (edgewidth * (float) dy / len);
      float perpY = (edgewidth * -(float) dx / len);

      // depth amplitude of the half-circle cross-section
      float height = ((float) (TrackballView.UNIT_SIZE * TrackballView.DEPTH_SCALE / Math.min(canvas.getWidth(), canvas.getHeight()))) * edgewidth / 2.0f;

      // The dominant component is made positive because the loops below step the dominant
      // coordinate with ++; in the example above perpY -4 becomes 4.
      if (Math.abs(perpX) < Math.abs(perpY)) {
         if (perpY < 0) {
            perpX = -perpX;
            perpY = -perpY;
         }
      } else {
         if (perpX < 0) {
            perpX = -perpX;
            perpY = -perpY;
         }
      }
      // Shift the line segment so it's centered
      int iStartX = Math.round(x1 - perpX / 2);
      int iStartY = Math.round(y1 - perpY / 2);
      int zStart = z1;
      int iEndX = Math.round(x2 - perpX / 2);
      int iEndY = Math.round(y2 - perpY / 2);

      int zEnd = z2;

      // draw the edge as parallel lines raised along a half-circle profile
      if (Math.abs(perpX) >= Math.abs(perpY)) {
         // number of lines to draw
         int nlines = Math.round(perpX + 0.5f);

         // nlines is the dominant component rounded after adding 0.5, so perpX 4 gives
         // Math.round(4.5) = 5 lines.
         float zOffset;

         // current y positions
         float currStartY = iStartY;
         float currEndY = iEndY;

         // change of y position between lines
         float dy0 = perpY / (nlines - 1);

         // angle across the cross-section
         float sinT = -(float) (Math.PI / 2.);

         // change of the angle between lines
         float dsinT = (float) (Math.PI / (nlines - 1));

         // *** main drawing loop ***
         for (int i = 0; i < nlines; i++) {
            // calculate the height of the current cross-section
            float t = ((2 * i) - (nlines - 1)) / (float) (nlines - 1);
            // t runs from -1 to 1 across the lines, and sqrt(1 - t*t) traces a half circle; with 5
            // lines the heights are 0, 0.866, 1, 0.866, 0.
            float currHeight = (float) (Math.sqrt(1 - t * t));

            int color1 = color;
            int color2 = color;
            // With interpolation the color argument is replaced by the two end colors stored in
            // colorRows.
            if (interpolateIndex) {
               color1 = 0xFF000000 | (colorRows[0][0] << 16) | (colorRows[0][1] << 8) | colorRows[0][2];
               color2 = 0xFF000000 | (colorRows[1][0] << 16) | (colorRows[1][1] << 8) | colorRows[1][2];
            }
            // Only edges wider than 2 are shaded: each color is passed through
            // ColorControl.scaleColor with the line's height, and color2 follows color1 unless it is
            // interpolated.
            if (edgewidth > 2) {
               // give the line shading depending on height
               color1 = ColorControl.scaleColor(color1, currHeight);
               color2 = interpolateIndex ? ColorControl.scaleColor(color2,     currHeight) : color1;
            }
            // The outermost lines use the one-pixel drawer and inner lines the three-pixel one, so
            // the bundle's overlap stays inside its width.
            if (i == 0)
               drawShadedLineFast(iStartX, iStartY, zStart, iEndX, iEndY, zEnd, color1, color2);
            else if (i == nlines - 1)
               drawShadedLineFast(iStartX, iStartY, zStart, iEndX, iEndY, zEnd, color1, color2);
            else
               drawShadedLine(iStartX, iStartY, zStart, iEndX, iEndY, zEnd, color1, color2, 0);

            // increment the x-position
            iStartX++;
            // The dominant coordinate advances one pixel per line, while the other accumulates the
            // fractional dy0 and is rounded each time, so rounding error does not pile up.
            iEndX++;

            currStartY += dy0;
            iStartY = Math.round(currStartY);

            currEndY += dy0;
            iEndY = Math.round(currEndY);

            sinT += dsinT;

            // raise the depth along the half-circle profile
            zOffset = currHeight * height;
            // Depth for the next line rises by currHeight * height above the segment's original
            // end depths z1 and z2.
            zStart = Math.round(z1 + zOffset);
            zEnd = Math.round(z2 + zOffset);

         }
      } else {
         // Same construction with y as the dominant axis; the lines step by one in y and spread in
         // x by dx0.
         int nlines = Math.round(perpY + 0.5f);
         float zOffset;
         float currStartX = iStartX;
         float currEndX = iEndX;
         float dx0 = perpX / (nlines - 1);
         float sinT = -(float) (Math.PI / 2.);
         float dsinT = (float) (Math.PI / (nlines - 1));

         for (int i = 0; i < nlines; i++) {
            float t = ((2 * i) - (nlines - 1)) / (float) (nlines - 1);
            float currHeight = (float) (Math.sqrt(1 - t * t));

            int color1 = color;
            int color2 = color;
            if (interpolateIndex) {
               color1 = 0xFF000000 | (colorRows[0][0] << 16) | (colorRows[0][1] << 8) | colorRows[0][2];
               color2 = 0xFF000000 | (colorRows[1][0] << 16) | (colorRows[1][1] << 8) | colorRows[1][2];
            }
            if (edgewidth > 2) {
               // give the line shading depending on height
               color1 = ColorControl.scaleColor(color1, currHeight);
               color2 = interpolateIndex ? ColorControl.scaleColor(color2,     currHeight) : color1;
            }
            if (i == 0)
               drawShadedLineFast(iStartX, iStartY, zStart, iEndX, iEndY, zEnd, color1, color2);
            else if (i == nlines - 1)
               drawShadedLineFast(iStartX, iStartY, zStart, iEndX, iEndY, zEnd, color1, color2);
            else
               drawShadedLine(iStartX, iStartY, zStart, iEndX, iEndY, zEnd, color1, color2, 1);

            currStartX += dx0;
            iStartX = Math.round(currStartX);

            currEndX += dx0;
            iEndX = Math.round(currEndX);

            iStartY++;
            iEndY++;

            sinT += dsinT;

            zOffset = currHeight * height;
            zStart = Math.round(z1 + zOffset);
            zEnd = Math.round(z2 + zOffset);
         }
      }
      // Caps are circles at the original endpoints, with radius 1 + edgewidth/2 (width 6 gives 4),
      // drawn with lighting off and a raised depthOffset; both are restored afterward.
      if (drawCaps) {
         boolean wasLighted = lighted;
         lighted = false;
         int oldOffset = depthOffset;
         depthOffset = 2*Math.abs(lineDepthTolerance);
        drawCircle(x1, y1, 1 + (edgewidth >> 1),color, z1);
        drawCircle(x2, y2, 1 + (edgewidth >> 1),color, z2);
         depthOffset = oldOffset;
         lighted = wasLighted;
      }
   }

   /**
    * Splits a polygon into triangles by repeatedly cutting off the vertex with the
    * largest value from {@link PdVector#computeAreas}.
    *
    * @param px  x screen coordinates of the polygon vertices
    * @param py  y screen coordinates of the polygon vertices
    * @param pz  z depth values of the polygon vertices (not used)
    * @param n   Number of vertices in the polygon
    * @return    vertex index triples of the triangles, or null if no vertex could be cut off
    */
   private int[][] triangulate(int[] px, int[] py, int[] pz, int n) {
      int i;
      int j, h, s;
      int head, runner, skip, wrap;
      int nVerts = n;

      // set the next pointers in the linked list (wrapping at the end)
      for (i = 0; i < nVerts; i++)
         nextIndex[i] = (i + 1) % nVerts;

      // peel triangles until only one remains
      s = -1;
      // wrap follows the predecessor of runner; it starts at the last vertex because the list is
      // circular.
      wrap = nVerts - 1;
      head = 0;
      j = 0;
      // deltaList is regrown to twice the vertex count only when it is missing or too short, so it
      // is reused across calls.
      if (deltaList == null || deltaList.length < nVerts)
         deltaList = PdVector.ensureArray(deltaList,nVerts*2,3);
      // Each pass unlinks one vertex, so n vertices yield n - 3 triangles here plus the final one:
      // a pentagon gives rows 0 and 1 in the loop and row 2 after it.
      while (j < nVerts - 3) {
        h = nVerts - j;
        runner = head;
          for (i = 0; i < h; i++) {
             // The h remaining vertices are copied in list order, starting at head, with z set to
             // 0.
             deltaList[i].set(px[runner], py[runner], 0.0);
           runner = nextIndex[runner];
            }
         PdVector.computeAreas(areas, deltaList, h);
         double maxArea = Double.NEGATIVE_INFINITY;
         skip = -1;
         runner = head;
         // The vertex with the largest area is chosen, and s keeps its predecessor; on a tie the
         // first one found in list order stays.
         for (i = 0; i < h;  i++) {
            if (areas[i] > maxArea) {
                maxArea = areas[i];
                skip   = runner;
                s    = wrap;
            }
            wrap = runner;
            runner = nextIndex[runner];
         }
         int t = skip;
         // skip stays -1 only if no area compares greater than negative infinity, for instance
         // when every value is NaN.
         if (t == -1)
            return null;

         // Records the triangle (predecessor, vertex, successor) and then unlinks the vertex by
         // pointing its predecessor at its successor.
         edgeTable[j][0] = s;
         edgeTable[j][1] = t;
         edgeTable[j][2] = nextIndex[t];
         nextIndex[s] = nextIndex[t];
         // The next scan starts at the successor of the removed vertex, whose predecessor is now
         // s.
         wrap = s;
         head = nextIndex[t];
        j++;
      }
      // constructs the final triangle: head is the head of the linked list
      edgeTable[j][0]    = head;
      // The three vertices still linked form the last triangle in row n - 3; for n = 3 the loop is
      // skipped and row 0 becomes (0, 1, 2). The shared edgeTable itself is returned, so rows past
      // n - 3 keep whatever earlier calls left there.
      edgeTable[j][1] = nextIndex[head];
      edgeTable[j][2] = nextIndex[nextIndex[head]];
      return edgeTable;
   }

   public boolean getBooleanAttribute(int index) {
      // Only five indices are answered here and every other index goes to the superclass, even
      // ones that setBooleanAttribute stores in this class.
      switch (index) {
         case 50: return useDepth;
         case 69: return showHidden;
         case 73: return blendEnabled;
         case 98: return interpolateIndex;
         case 101: return interpolateShading;
         default: return super.getBooleanAttribute(index);
      }
   }

   public void setBooleanAttribute(int index, boolean f) {
      // Indices without a case here, such as 66, 67, 75-79 and 92, are passed to the
      // superclass setter.
      switch (index) {
         case 50: useDepth = f; break;
         case 51: showPoints = f; break;
         case 52: showLines = f; break;
         case 53: showFaces = f; break;
         case 54: smoothShading = f; break;
         case 55: perVertexShade = !f; break;
         case 56: showGrid = f; break;
         case 57: showAxes = f; break;
         case 58: showLegend = f; break;
         case 59: showTitle = f; break;
         case 60: invertY = f; break;
         case 61: invertX = f; break;
         case 62: showEdges = f; break;
         case 63: showVertices = f; break;
         case 64: lightEnabled = f; break;
         case 65: shadowEnabled = f; break;
         case 68: wireframe = f; break;
         case 69: showHidden = f; break;
         case 70: useStencil = f; break;
         case 71: useTransparency = f; break;
         case 72: clampToBounds = f; break;
         case 73: blendEnabled = f; break;
         case 74: smoothEdges = f; break;
         case 80: labelsOnTop = f; break;
         case 81: labelsBold = f; break;
         case 82: labelItalic = f; break;
         case 83: showTicks = f; break;
         case 84: showMinor = f; break;
         case 85: alignLeft = f; break;
         case 86: alignRight = f; break;
         case 87: alignTop = f; break;
         case 88: alignBottom = f; break;
         case 89: hoverEnabled = f; break;
         case 90: selectEnabled = f; break;
         case 91: dragEnabled = f; break;
         case 93: perItemColor = f; break;
         case 94: zoomEnabled = f; break;
         case 95: panEnabled = f; break;
         case 96: rotateEnabled = f; break;
         case 97: lighted = f; break;
         case 98: interpolateIndex = f; break;
         case 99: autoScale = f; break;
         case 100: autoRange = f; break;
         case 101: interpolateShading = f; break;
         case 102: drawOutline = f; break;
         case 103: altColors = f; break;
         case 104: drawEnabled = f; break;
         case 105: logScale = f; break;
         default:
            super.setBooleanAttribute(index,f);break;
      }
   }

   /**
    * The font array is created once, on the first call, and its five entries are replaced on every
    * call.
    */
   private void scaleFonts(int mul) {
      if (fonts == null)
         fonts = new Font[5];
      for (int k=0; k<5; k++) {
         Font f = ResourceStrings.getFont(k);
         // Name and style are copied from ResourceStrings.getFont(k) and only the size is multiplied,
         // so size 12 with mul 2 becomes 24.
         fonts[k] = new Font(f.getName(), f.getStyle(), f.getSize() * mul);
      }
   }

/*
 * Rasterizes a graph of points, links (polylines) and nodes into a pixel grid and a Graphics
 * context, building on the shared state of Base. computeDepthRange prepares a frame: it
 * stores the perspective matrix, decides whether vertices pass through transformPoint, projects
 * the two unit corners, refreshes point and edge flags and, when overlays are on, fills cellGrid
 * through renderLights. paint is then called once per drawable index, and that index is split in
 * order across points, nodes and the edge segments that countEdgeSegments enumerates. Every
 * selection flag change is mirrored into the backing Base. Many PdVector and Face fields are
 * scratch buffers reused by each call, so calls must not overlap.
 */

   /**
    * Plots the inclusive span fromX..toX on row y. A row outside 0 to depthGrid.length - 2 is
    * skipped as a whole, columns go to plotPixel as given, and fromX > toX draws nothing.
    */
   private void fillRowSpan(int fromX, int toX, int y, int depth, int color) {
      if (y >= 0 && y < this.depthGrid.length - 1) {
         for(int x = fromX; x <= toX; ++x) {
            this.plotPixel(x, y, depth, color);
         }
      }
   }

   /**
    * Only links already carrying flag 1 are considered. A link is cleared once any one of its
    * points projects inside the rectangle, and the break stops checking that link's remaining
    * points.
    */
   public void clearHighlightsIn(Rectangle rectangle) {
      int count = this.getCurveCount();
      if (count != 0) {
         for(int link = 0; link < count; ++link) {
            if (this.links[link].hasFlag(1)) {
               int size = this.links[link].size();

               for(int n = 0; n < size; ++n) {
                  int point = this.links[link].values[n];
                  if (rectangle.contains(this.pointList[point].values[0], this.pointList[point].values[1])) {
                     this.links[link].clearFlag(1);
                     // Each cleared flag is passed to the backing canvas right after it is
                     // cleared, so both copies agree on flags 1, 12 and 11.
                     this.backing.setLinkValue(link, 1);
                     this.links[link].clearFlag(12);
                     this.backing.setLinkValue(link, 12);
                     this.links[link].clearFlag(11);
                     this.backing.setLinkValue(link, 11);
                     break;
                  }
               }
            }
         }

      }
   }

   /**
    * Starts from edgeWidth, scaled per index when hasWidthScale is set, then widens emphasised
    * lines. Without flat shading, widths under 1 are replaced by fixed values and other widths get
    * offsets: base 0.5 with only first set gives 1.0, base 2 with both set gives 5, and base 2
    * when selected gives 6. With flat shading the width is multiplied instead: 2 with both set
    * gives 2.6, and selected gives 2.8. The result is finally multiplied by scale.
    */
   private double computeLineWidth(int index, boolean selected, boolean highlighted, boolean first, boolean second) {
      double width = this.edgeWidth;
      if (this.hasWidthScale) {
         width = this.edgeWidth * this.widthScale.valueAt(index);
      }

      if (!this.depthCueing) {
         if (!selected && !highlighted) {
            if (second && first) {
               if (width < 1.0D) {
                  width = 2.0D;
               } else {
                  width += 3.0D;
               }
            } else if (first || second) {
               if (width < 1.0D) {
                  width = 1.0D;
               } else {
                  width += 2.0D;
               }
            }
         } else if (width < 1.0D) {
            width = 3.0D;
         } else {
            width += 4.0D;
         }
      } else if (!selected && !highlighted) {
         if (second && first) {
            width *= 1.3D;
         } else if (first || second) {
            width *= 1.2D;
         }
      } else {
         width *= 1.4D;
      }

      width *= (double)this.scale;
      return width;
   }

   /**
    * Rounds the radius to the nearest integer r and picks a raster by size. Radii in (0, 1) plot a
    * single pixel. r == 1 plots a plus-shaped edge around the centre. r == 2 plots a 3x3 block,
    * framed by three edge pixels on each side when lighted. Larger r uses the midpoint fill.
    * Nothing is drawn while rowWidth is 0. A radius of 0 reaches the midpoint branch with an empty
    * span and plots only the edge points at the centre.
    */
   private void drawCircle(int x, int y, double radius, int color, int depth) {
      if (this.rowWidth != 0) {
         int r = (int)(radius + 0.5D);
         this.focal = (float)r;
         if (radius > 0.0D && radius < 1.0D) {
            this.plotPixel(x, y, depth, color);
         } else if (r == 1) {
            if (this.lighted) {
               this.plotPixel(x - 1, y, depth, this.edgeColor);
               this.plotPixel(x + 1, y, depth, this.edgeColor);
               this.plotPixel(x, y - 1, depth, this.edgeColor);
               this.plotPixel(x, y + 1, depth, this.edgeColor);
            }

            this.plotPixel(x, y, depth, color);
         } else if (r == 2) {
            int half = r - 1;
            for(int dy = -half; dy <= half; ++dy) {
               int row = y + dy;
               if (this.lighted) {
                  this.plotPixel(x - r, row, depth, this.edgeColor);
                  this.plotPixel(x + r, row, depth, this.edgeColor);
                  this.plotPixel(x + dy, y - half - 1, depth, this.edgeColor);
                  this.plotPixel(x + dy, y + half + 1, depth, this.edgeColor);
               }

               for(int dx = -half; dx <= half; ++dx) {
                  this.plotPixel(x + dx, row, depth, color);
               }
            }

         } else {
            // Skips a circle that lies wholly off the grid, keeping an r-pixel margin so partly
            // visible circles still draw.
            if (x >= -r && x < this.rowWidth + r && y >= -r && y < this.depthGrid.length - 1 + r) {
               this.centerX = x;
               this.centerY = y;
               this.focal = (float)r;
               int outer = r;
               int inner = 0;
               // The midpoint decision starts at 1 - r and walks one octant. Tracing r = 3:
               // decision -2 fills row y over x-2..x+2; the first step adds 3 (decision 1) and
               // fills rows y±1 over x-2..x+2; the second step adds 2*(1-3)+5, moves to inner =
               // outer = 2 and fills rows y±2 over x-1..x+1; the loop then ends.
               int decision = 1 - outer;
               int cx = x;
               int cy = y;
               if (this.lighted) {
                  this.plotCirclePoints(x, y, inner, outer, depth, this.edgeColor);
               }

               // Spans stop at outer - 1 so the filled interior stays inside the edge ring that
               // plotCirclePoints draws at distance outer.
               this.fillRowSpan(cx - outer + 1, cx + outer - 1, cy, depth, color);

               // midpoint circle: fill the spans of each octant pair as the radius is walked
               while(outer > inner + 1) {
                  if (decision < 0) {
                     decision += 2 * inner + 3;
                     ++inner;
                     this.fillRowSpan(cx - outer + 1, cx + outer - 1, cy + inner, depth, color);
                     this.fillRowSpan(cx - outer + 1, cx + outer - 1, cy - inner, depth, color);
                  } else {
                     decision += 2 * (inner - outer) + 5;
                     ++inner;
                     --outer;
                     this.fillRowSpan(cx - outer + 1, cx + outer - 1, cy + inner, depth, color);
                     this.fillRowSpan(cx - outer + 1, cx + outer - 1, cy - inner, depth, color);
                     // The mirrored rows at ±outer are filled only while inner < outer, so the
                     // rows of the diagonal step are not filled twice.
                     if (inner < outer) {
                        this.fillRowSpan(cx - inner + 1, cx + inner - 1, cy + outer, depth, color);
                        this.fillRowSpan(cx - inner + 1, cx + inner - 1, cy - outer, depth, color);
                     }
                  }

                  if (this.lighted) {
                     this.plotCirclePoints(x, y, inner, outer, depth, this.edgeColor);
                  }
               }

            }
         }
      }
   }

   /**
    * Disabling drops both arrays. Enabling grows cornerPoints to sampleCount 3-vectors and
    * edgeVectors to twice the perimeter of dimension, for example 2240 for 640x480. edgeVectors is
    * left unchanged when dimension is null.
    */
   public void setBuffersEnabled(boolean enabled) {
      if (!enabled) {
         this.cornerPoints = null;
         this.edgeVectors = null;
      } else {
         this.cornerPoints = PdVector.ensureArray(this.cornerPoints, this.sampleCount, 3);
         if (this.canvasSize != null) {
            int size = (this.canvasSize.height + this.canvasSize.width) * 2;
            this.edgeVectors = PdVector.ensureArray(this.edgeVectors, size, 3);
         }

      }
   }

   /**
    * Stores the sample grid together with its stride and mode; mode 1 selects the 2x2 average in
    * smoothPixel. A null pixel array also turns off boolean attributes 71 and 72 and hasNormals.
    */
   public void setGrid(int[] pixels, int width, int height, int stride, int mode) {
      this.pixelColors = pixels;
      this.gridWidth = width;
      this.gridHeight = height;
      if (pixels == null) {
         this.setBooleanAttribute(71, false);
         this.setBooleanAttribute(72, false);
         this.hasNormals = false;
      }

      this.sampleStride = stride;
      this.sampleMode = mode;
   }

   /**
    * For each visible layer, computes an anchor for every point (unfilled layers) or every node
    * (filled layers). The anchor combines the point or node position with that layer's vertex
    * scaled by polyScale, may pass through transformPoint when useTransform is set, and is
    * projected into cellGrid[layer][i]. deferred and entries are cleared for the duration and then
    * restored. With no points or no polygons, hasOverlays is switched off instead, which stops
    * computeDepthRange from calling this again.
    */
   public void renderLights(Matrix model, Matrix transform) {
      if (this.pointCount != 0 && this.polyCount != 0) {
         boolean savedDeferred = this.hasDepthBuffer;
         this.hasDepthBuffer = false;
         PdVector[] savedEntries = this.bounds;
         this.bounds = null;

         for(int layer = 0; layer < this.polyCount; ++layer) {
            if (this.polyVisible[layer]) {
               int type = this.getPolyType(layer);
               this.tmpPt1.fill(0.0D);
               if (!this.polyFill[layer]) {
                  for(int point = 0; point < this.pointCount; ++point) {
                     // Layer type 1 with altPoints present scales the alternate point by polyScale
                     // times the first component of the layer vertex. A type equal to dim uses the
                     // vertex directly. Any other type first copies the vertex into tmpPt1, which
                     // then serves as both source and target.
                     if (type == 1 && this.altPoints != null) {
                        this.tmpPt1.setAddScaled(this.vertices[point], this.polyScale[layer] * this.polyVerts[layer][point].data[0], this.altPoints[point]);
                     } else if (type == this.dim) {
                        this.tmpPt1.setAddScaled(this.vertices[point], this.polyScale[layer], this.polyVerts[layer][point]);
                     } else {
                        this.tmpPt1.copyFrom(this.polyVerts[layer][point]);
                        this.tmpPt1.setAddScaled(this.vertices[point], this.polyScale[layer], this.tmpPt1);
                     }

                     if (this.useTransform) {
                        this.transformPoint(this.tmpPt3, this.tmpPt1, transform, this.worldMatrix);
                     } else {
                        this.tmpPt3.copyFrom(this.tmpPt1);
                     }

                     this.transformVertex(this.cellGrid[layer][point], this.tmpPt3, model);
                  }
               } else {
                  for(int node = 0; node < this.faceCount; ++node) {
                     // A node's position is the average of the offsets of its member points, held
                     // in faceCenter.
                     this.averageInto(this.faceCenter, this.polygons[node].values, this.vertices, this.dim);
                     this.tmpPt1.setAddScaled(this.faceCenter, this.polyScale[layer], this.polyVerts[layer][node]);
                     if (type == 1 && this.altNodes != null) {
                        this.tmpPt1.setAddScaled(this.faceCenter, this.polyScale[layer] * this.polyVerts[layer][node].data[0], this.altNodes[node]);
                     } else if (type == this.dim) {
                        this.tmpPt1.setAddScaled(this.faceCenter, this.polyScale[layer], this.polyVerts[layer][node]);
                     } else {
                        this.tmpPt1.copyFrom(this.polyVerts[layer][node]);
                        this.tmpPt1.setAddScaled(this.faceCenter, this.polyScale[layer], this.tmpPt1);
                     }

                     if (this.useTransform) {
                        this.transformPoint(this.tmpPt3, this.tmpPt1, transform, this.worldMatrix);
                     } else {
                        this.tmpPt3.copyFrom(this.tmpPt1);
                     }

                     this.transformVertex(this.cellGrid[layer][node], this.tmpPt3, model);
                  }
               }
            }
         }

         this.hasDepthBuffer = savedDeferred;
         this.bounds = savedEntries;
      } else {
         this.hasOverlays = false;
      }
   }

   /**
    * For each visible filled layer, draws an outlined shape from the node's averaged screen
    * position to its cellGrid anchor. The width is the layer width times scale. The colour is
    * highlightColor when the layer vertex carries flag 1, otherwise the layer colour or, when the
    * layer overrides it, the per-node colour.
    */
   private void drawBars(Graphics graphics, int node, int unusedIndex, int[] xs, int[] ys, int[] xs2, int[] ys2) {
      for(int layer = 0; layer < this.polyCount; ++layer) {
         if (this.polyVisible[layer] && this.polyFill[layer]) {
            Color color;
            if (this.polyVerts[layer][node].hasFlag(1)) {
               color = this.highlightColor;
            } else {
               color = this.polyColor[layer];
               if (this.polyColorOverride[layer]) {
                  color = this.polyColors[layer][node];
               }
            }

            this.averageInto(this.currentPoly, this.polygons[node].values, this.pointList, this.dimension);
            this.drawOutlinedPolygon(graphics, this.polyWidth[layer] * this.scale, this.currentPoly.values[0], this.currentPoly.values[1], this.currentPoly.values[2], this.cellGrid[layer][node].values[0], this.cellGrid[layer][node].values[1], this.cellGrid[layer][node].values[2], this.polyDashed[layer], color, false);
         }
      }

   }

   /**
    * Out-of-range nodes are ignored, but selectedNode is still reset to -1, and -1 is returned.
    */
   public int unsetVertexFlag(int node, int flag) {
      if (node >= 0 && node < this.faceCount) {
         this.polygons[node].clearFlag(flag);
         this.backing.setValue(node, flag);
      }

      return this.selectedNode = -1;
   }

   /**
    * Sets the flag on the node and on the backing canvas. selectedNode takes the given index,
    * which is returned even when it is out of range and nothing was changed.
    */
   public int setVertexFlag(int node, int flag) {
      if (node >= 0 && node < this.faceCount) {
         this.polygons[node].setFlag(flag);
         this.backing.setNodeFlag(node, flag);
      }

      return this.selectedNode = node;
   }

   /**
    * Restores display defaults after the base reset and drops per-frame projection arrays so they
    * are rebuilt. Buffers are sized from dim and dimension, so those must already be set. fadeMask
    * -16777216 equals 0xFF000000, the alpha byte alone.
    */
   public void reset() {
      super.reset();
      this.showAllPoints = true;
      this.showNodes = true;
      this.dimmed = false;
      this.blendEnabled = false;
      this.fadeMask = -16777216;
      this.alpha2 = 0.0F;
      this.selectedChanged = false;
      this.reversed = false;
      this.hasExtra = false;
      this.antiAlias = false;
      this.pointList = null;
      this.endPoints = null;
      this.faceNormalTips = null;
      this.cellGrid = null;
      Color magenta = Color.magenta;
      this.unitCorners = PdVector.ensureArray(this.unitCorners, 2, this.dim);
      this.unitCorners[0].fill(-1.0D);
      this.unitCorners[1].fill(1.0D);
      this.projectedCorners = Face.resize(this.projectedCorners, 2, this.dimension);
      this.basePoint = this.allocVector();
      this.basePoint.fill(0.0D);
      this.indexBuffer = new Face(this.dimension);
      this.faceCenter = new PdVector(this.dim);
      this.currentPoly = new Face(this.dimension);
      this.tmpPt = new PdVector(this.dim + 1);
      this.tmpPt2 = new PdVector(this.dim);
      this.cornerTmp = new PdVector(this.dim);
      this.origin = new PdVector(this.dim);
      this.lastBounds = PdVector.ensureArray(null, 2, this.dim);
   }

   /**
    * Gives each point the mean colour of the groups that contain it. A point in a (255,0,0) group
    * and a (0,0,255) group gets (127,0,127) after truncation, and a point in no group gets black.
    * A point listed twice in one group counts twice. Point indices must be below pointCount.
    * Returns false only when groups or colors is null; a zero count still returns true, with a
    * null palette.
    */
   private boolean averageColors(int count, Face[] groups, Color[] colors) {
      if (groups != null && colors != null) {
         if (this.pointCount != 0 && count != 0) {
            int[][] sums = new int[this.pointCount][3];
            int[] hits = new int[this.pointCount];

            for(int group = 0; group < count; ++group) {
               int size = groups[group].size();
               int rgb = colors[group].getRGB();

               for(int n = 0; n < size; ++n) {
                  int point = groups[group].values[n];
                  sums[point][0] += rgb >> 16 & 255;
                  sums[point][1] += rgb >> 8 & 255;
                  sums[point][2] += rgb & 255;
                  ++hits[point];
               }
            }

            this.colorPalette = ColorControl.grow(this.colorPalette, this.pointCount);

            for(int point = 0; point < this.pointCount; ++point) {
               if (hits[point] > 0) {
                  this.colorPalette[point] = new Color((int)((float)sums[point][0] / (float)hits[point]), (int)((float)sums[point][1] / (float)hits[point]), (int)((float)sums[point][2] / (float)hits[point]));
               } else {
                  this.colorPalette[point] = Color.black;
               }
            }

            return true;
         } else {
            this.colorPalette = null;
            return true;
         }
      } else {
         this.colorPalette = null;
         return false;
      }
   }

   /**
    * Fills ambientScale with multiplicative RGB factors and ambientOffset with additive specular
    * terms, starting each from zero. A light with index 0 adds its full colour times intensity.
    * Any other light adds 15% of that as ambient plus 85% weighted by |normal·direction|; for
    * intensity 1, white light and a cosine of 0.6, each channel becomes 0.15 + 0.51 = 0.66. Index
    * 6 remaps the cosine to (c + 1) / 2, which is 0.5 to 1. Indices 2 and 3 also add specular.
    */
   private void accumulateLighting(PdVector position, PdVector normal, Gradient[] lights) {
      int channel = 0;

      do {
         this.ambientScale[channel] = 0.0F;
         this.ambientOffset[channel] = 0.0F;
      } while(++channel < 3);

      if (this.useTransform) {
         // tmpPt3 first holds the transformed position; the steps below overwrite it with the
         // normal.
         this.transformPoint(this.tmpPt3, position, this.viewMatrix, this.worldMatrix);
      } else if (this.specularEnabled) {
         this.tmpPt3.copyFrom(position);
      }

      if (this.specularEnabled) {
         // normalVec becomes the unit direction from the transformed position toward origin, and
         // is computed only when specular is enabled.
         this.normalVec.setDifference(this.origin, this.tmpPt3);
         this.normalVec.normalize();
      }

      if (this.useTransform) {
         // With a transform in use, the normal is carried through the same matrix by transforming
         // position + pointScale * normal, subtracting the transformed position and renormalising.
         this.tmpPt1.setAddScaled(position, this.pointScale, normal);
         this.transformPoint(this.tmpPt4, this.tmpPt1, this.viewMatrix, this.worldMatrix);
         this.tmpPt4.subtract(this.tmpPt3);
         this.tmpPt4.normalize();
         this.tmpPt3.copyFrom(this.tmpPt4);
      } else {
         this.tmpPt3.copyFrom(normal);
      }

      if (this.dim < 3) {
         // In 2D the z component of the normal is forced to 1.
         this.tmpPt3.data[2] = 1.0D;
      }

      for(int light = 0; light < lights.length; ++light) {
         if (lights[light].shaded) {
            float[] rgb = lights[light].getRgb();
            float intensity = (float)lights[light].getIntensity();
            if (lights[light].mode == 0) {
               channel = 0;

               do {
                  this.ambientScale[channel] += intensity * rgb[channel];
               } while(++channel < 3);
            } else {
               channel = 0;

               do {
                  this.ambientScale[channel] += intensity * rgb[channel] * 0.15F;
               } while(++channel < 3);

               float diffuse = -(float)PdVector.dot(this.tmpPt3, lights[light].direction);
               if (diffuse < 0.0F) {
                  diffuse = -diffuse;
               }

               if (lights[light].mode == 6) {
                  diffuse = (diffuse + 1.0F) / 2.0F;
               }

               float weighted = diffuse * intensity;
               channel = 0;

               do {
                  this.ambientScale[channel] += weighted * rgb[channel] * 0.85F;
               } while(++channel < 3);

               boolean hasSpecular = false;
               if (lights[light].mode == 2 || lights[light].mode == 3) {
                  hasSpecular = true;
               }

               if (hasSpecular) {
                  this.tmpPt5.setDifference(this.normalVec, lights[light].direction);
                  float length = (float)this.tmpPt5.length();
                  // A near-zero half vector would divide by zero below, so this light's specular
                  // term is skipped and the loop moves on to the next light.
                  if (length < 1.0E-10D || length < 1.0E-10D) {
                     continue;
                  }

                  // Specular is 255 * intensity * |n·h / |h||^shininess, where h is normalVec
                  // minus the light direction and n is the normal in tmpPt3.
                  float specular = 255.0F * intensity * (float)Math.pow((double)(float)Math.abs(PdVector.dot(this.tmpPt3, this.tmpPt5) / (double)length), (double)lights[light].getShininess());
                  channel = 0;

                  do {
                     this.ambientOffset[channel] += specular * this.specularColor[channel];
                  } while(++channel < 3);
               }
            }
         }
      }

   }

   /**
    * Per-frame preparation that must run before paint. Scratch vectors are resized when dim
    * changes, with tmpPt one larger for homogeneous coordinates. useTransform is set when a
    * transform, world matrix or lock flag is present. Then come computeDepthRange(Matrix, Matrix), the corner projection,
    * point and edge flag updates, and finally overlay anchors.
    */
   public void computeDepthRange(Matrix model, Matrix view, Matrix perspective, Matrix transform) {
      if (this.dim != this.tmpPt2.size()) {
         this.tmpPt2.resize(this.dim);
         this.tmpPt.resize(this.dim + 1);
      }

      this.perspectiveMatrix = perspective;
      this.useTransform = transform != null || this.worldMatrix != null || this.lockFlags != 0;
      this.computeDepthRange(model, transform);
      if (this.hasDepthRange || this.depthDirty) {
         // lockFlags is zeroed only while the two unit corners are projected, then restored.
         int savedLock = this.lockFlags;
         this.lockFlags = 0;

         int corner = 0;
         do {
            this.cornerTmp.copyFrom(this.unitCorners[corner]);
            this.transformVertex(this.projectedCorners[corner], this.cornerTmp, model);
         } while(++corner < 2);

         this.lockFlags = savedLock;
      }

      // Labels are switched off when no label texts exist.
      if (this.hasLabels && this.labelTexts == null) {
         this.hasLabels = false;
      }

      if (this.needsBounds || this.dirtyA || this.dirtyB || !this.hasBounds || this.dirtyC) {
         this.updatePointFlags(transform, model);
      }

      if (this.dirtyD || this.dirtyA || this.dirtyB || !this.hasBounds || this.dirtyC || this.dirtyE) {
         this.updateEdgeFlags(transform, model);
      }

      if (this.hasOverlays) {
         this.renderLights(model, transform);
      }

   }

   /**
    * Despite its name, this clears the flag on the link and on the backing canvas, then resets
    * selectedLink to -1 and returns it. Out-of-range links are ignored.
    */
   public int setLinkValue(int link, int flag) {
      if (link >= 0 && link < this.linkCount) {
         this.links[link].clearFlag(flag);
         this.backing.setLinkValue(link, flag);
      }

      return this.selectedLink = -1;
   }

   /**
    * Sets the flag on the link and on the backing canvas. selectedLink takes the given index,
    * which is returned even when it is out of range.
    */
   public int setEdgeFlag(int link, int flag) {
      if (link >= 0 && link < this.linkCount) {
         this.links[link].setFlag(flag);
         this.backing.setEdgeFlag(link, flag);
      }

      return this.selectedLink = link;
   }

   /**
    * Takes the width x height pixel array and allocates the depth grid depthGrid and the fill
    * scratch to match; a frame starts with depthGrid at Integer.MIN_VALUE (nearer is larger).
    * rowWidth of 0 makes drawCircle draw nothing.
    */
   public void setSize(int width, int height, int[] pixels) {
      this.rowWidth = width;
      this.height = height;
      this.pixels = pixels;
      this.canvasSize = new Dimension(width, height);
      this.depthGrid = new int[height + 1][width];
      // The fill traces at most the perimeter, as setBuffersEnabled sizes edgeVectors.
      int size = (height + width) * 2;
      this.lineBuffers = Face.resize(null, size, 4);
      this.floatRowsA = new float[size][3];
      this.floatRowsB = new float[size][6];
      this.indexStack = new Face(size + 1);
   }

   // averages the pixel with its neighbours: 2x2 box when sampleMode is 1, weighted 3x3 otherwise
   private int smoothPixel(int[] pixels, int index, float x, float y, float depth, float u, float v, float shade) {
      // The centre counts once in 2x2 mode. In 3x3 mode the weights are 4 for the centre, 2 for
      // each edge neighbour (octant 4..7) and 1 for each diagonal (octant 0..3), which total 16,
      // hence the final shift by 4. A lone 255 red pixel among black neighbours gives 63. A
      // neighbour index outside the array is replaced by the centre pixel.
      int center = this.pixelColors[index];
      int alphaSum = center >> 24 & 255;
      this.tmpCounts[0] = center >> 16 & 255;
      this.tmpCounts[1] = center >> 8 & 255;
      this.tmpCounts[2] = center & 255;
      float stepX = 1.0F;
      float stepY = 1.0F;
      int resultAlpha;
      if (this.sampleMode == 1) {
         this.octant[0] = index;
         this.octant[1] = (this.gridHeight - (int)y - 1) * this.gridWidth + (int)(x + stepX);
         this.octant[2] = (this.gridHeight - (int)(y + stepY) - 1) * this.gridWidth + (int)x;
         this.octant[3] = (this.gridHeight - (int)(y + stepY) - 1) * this.gridWidth + (int)(x + stepX);
         int n = 1;

         do {
            int sample;
            if (this.octant[n] >= 0 && this.octant[n] < this.pixelColors.length) {
               sample = this.pixelColors[this.octant[n]];
            } else {
               sample = this.pixelColors[index];
            }

            alphaSum += sample >> 24 & 255;
            this.tmpCounts[0] += sample >> 16 & 255;
            this.tmpCounts[1] += sample >> 8 & 255;
            this.tmpCounts[2] += sample & 255;
         } while(++n < 4);

         resultAlpha = alphaSum >> 2;

         int c = 0;
         do {
            this.tmpCounts[c] >>= 2;
         } while(++c < 3);
      } else {
         // Doubling before adding the edge neighbours, then doubling again before adding the
         // diagonals, produces the 4/2/1 weighting without multiplying inside the loops.
         int weighted = alphaSum << 1;

         int c = 0;
         do {
            this.tmpCounts[c] <<= 1;
         } while(++c < 3);

         this.octant[0] = (this.gridHeight - (int)(y - stepY) - 1) * this.gridWidth + (int)(x - stepX);
         this.octant[1] = (this.gridHeight - (int)(y - stepY) - 1) * this.gridWidth + (int)(x + stepX);
         this.octant[2] = (this.gridHeight - (int)(y + stepY) - 1) * this.gridWidth + (int)(x - stepX);
         this.octant[3] = (this.gridHeight - (int)(y + stepY) - 1) * this.gridWidth + (int)(x + stepX);
         this.octant[4] = (this.gridHeight - (int)(y - stepY) - 1) * this.gridWidth + (int)x;
         this.octant[5] = (this.gridHeight - (int)y - 1) * this.gridWidth + (int)(x + stepX);
         this.octant[6] = (this.gridHeight - (int)y - 1) * this.gridWidth + (int)(x - stepX);
         this.octant[7] = (this.gridHeight - (int)(y + stepY) - 1) * this.gridWidth + (int)x;
         int n = 4;

         do {
            int sample;
            if (this.octant[n] >= 0 && this.octant[n] < this.pixelColors.length) {
               sample = this.pixelColors[this.octant[n]];
            } else {
               sample = this.pixelColors[index];
            }

            weighted += sample >> 24 & 255;
            this.tmpCounts[0] += sample >> 16 & 255;
            this.tmpCounts[1] += sample >> 8 & 255;
            this.tmpCounts[2] += sample & 255;
         } while(++n < 8);

         int total = weighted << 1;

         c = 0;
         do {
            this.tmpCounts[c] <<= 1;
         } while(++c < 3);

         n = 0;

         do {
            int sample;
            if (this.octant[n] >= 0 && this.octant[n] < this.pixelColors.length) {
               sample = this.pixelColors[this.octant[n]];
            } else {
               sample = this.pixelColors[index];
            }

            total += sample >> 24 & 255;
            this.tmpCounts[0] += sample >> 16 & 255;
            this.tmpCounts[1] += sample >> 8 & 255;
            this.tmpCounts[2] += sample & 255;
         } while(++n < 4);

         resultAlpha = total >> 4;

         c = 0;
         do {
            this.tmpCounts[c] >>= 4;
         } while(++c < 3);
      }

      return resultAlpha << 24 | this.tmpCounts[0] << 16 | this.tmpCounts[1] << 8 | this.tmpCounts[2];
   }

   /**
    * Maps brightness 0..1 to alpha 0.2..1, so 0.5 gives 0.6. The index is split in order over
    * points, nodes and edge segments: with 10 points shown and 3 nodes, 0-9 are points, 10-12 are
    * nodes and 13 onward are segments. With showVisiblePoints, indices go through visiblePoints
    * instead. An index beyond every range draws nothing.
    */
   public void paint(Graphics graphics, int index, double brightness, double limit) {
      this.alpha = 0.2F + 0.8F * (float)brightness;
      this.threshold = (float)limit;
      int offset = 0;
      if (this.showAllPoints) {
         if (index < this.pointCount) {
            this.alternate = true;
            this.drawPoint(graphics, index);
            return;
         }

         offset = this.pointCount;
      } else if (this.showVisiblePoints) {
         if (index < this.visiblePointCount) {
            this.alternate = true;
            this.drawPoint(graphics, this.visiblePoints.get(index));
            return;
         }

         offset = this.visiblePointCount;
      }

      if (this.showNodes) {
         if (index - offset < this.faceCount) {
            this.drawPolygon(graphics, index - offset);
            return;
         }

         offset += this.faceCount;
      }

      if (this.showEdges && index - offset < this.segmentCount) {
         this.path = false;
         this.alternate = true;
         this.edgeMode = true;
         this.drawLink(graphics, index - offset);
         // When not every point is drawn on its own, the two highlighted points are drawn after
         // the edge under any of these conditions.
         if (!this.showAllPoints && (this.pointsShown || this.selectionShown && this.selectedChanged || this.needsBounds || this.hasOverlays)) {
            int n = 0;
            do {
               if (this.highlightedPoints[n] != -1) {
                  this.drawPoint(graphics, this.highlightedPoints[n]);
               }
            } while(++n < 2);
         }

      }
   }

   /**
    * A link with n points contributes n - 1 segments; empty, single-point and null links
    * contribute none. For links of 3 and 4 points the count is 5, segmentLinks becomes 0,0,1,1,1 and
    * segmentLinkStarts becomes 0,0,2,2,2. Must run before paint, whose edge range is bounded by segmentCount.
    */
   public int countEdgeSegments() {
      this.segmentCount = 0;

      for(int link = 0; link < this.linkCount; ++link) {
         if (this.links[link] != null) {
            this.segmentCount += Math.max(this.links[link].size() - 1, 0);
         }
      }

      this.segmentLinkStarts.resize(this.segmentCount);
      this.segmentLinks.resize(this.segmentCount);
      int segment = 0;
      int start = 0;

      for(int link = 0; link < this.linkCount; ++link) {
         if (this.links[link] != null) {
            int count = Math.max(this.links[link].size() - 1, 0);

            for(int n = 0; n < count; ++n) {
               this.segmentLinks.values[segment] = link;
               this.segmentLinkStarts.values[segment] = start;
               ++segment;
            }

            start += count;
         }
      }

      return this.segmentCount;
   }

   /**
    * Returns the backing array of visiblePoints itself, whose length can exceed visiblePointCount.
    */
   public int[] getSegmentIndex() {
      return this.visiblePoints.values;
   }

   public void setHost(ViewMapper host) {
      this.canvas = host;
   }

   /**
    * Every point whose screen position lies inside the rectangle has flags 1, 12 and 11 cleared,
    * each mirrored to the backing canvas. Always returns true.
    */
   public boolean selectInRect3(Rectangle rectangle) {
      for(int point = 0; point < this.pointCount; ++point) {
         if (rectangle.contains(this.pointList[point].values[0], this.pointList[point].values[1])) {
            this.vertices[point].clearFlag(1);
            this.backing.setPointFlag(point, 1);
            this.vertices[point].clearFlag(12);
            this.backing.setPointFlag(point, 12);
            this.vertices[point].clearFlag(11);
            this.backing.setPointFlag(point, 11);
         }
      }

      return true;
   }

   /**
    * Collects the points carrying flag 1 in ascending order, in a list sized by
    * countActiveSegments. Each flagged point takes the next slot, so that count must cover them.
    * Returns null when the count is zero.
    */
   public Face getSelectedIndices() {
      int count = this.countActiveSegments();
      if (count == 0) {
         return null;
      } else {
         Face selected = new Face(count);
         int next = 0;

         for(int point = 0; point < this.pointCount; ++point) {
            if (this.vertices[point].hasFlag(1)) {
               selected.setAt(next++, point);
            }
         }

         return selected;
      }
   }

   /**
    * Mixes each channel as weight * first + (1 - weight) * second, truncating each term, and ORs
    * in base for the remaining bits. For a red channel of 200 and 100 with weight 0.25 this gives
    * 50 + 75 = 125. Weights outside 0..1 can push a channel outside 0..255 and into neighbouring
    * bytes.
    */
   public static int blendColors(int first, int second, float weight, int base) {
      return base
            | ((int)((float)(first >> 16 & 255) * weight) + (int)((float)(second >> 16 & 255) * (1.0F - weight))) << 16
            | ((int)((float)(first >> 8 & 255) * weight) + (int)((float)(second >> 8 & 255) * (1.0F - weight))) << 8
            | ((int)((float)(first & 255) * weight) + (int)((float)(second & 255) * (1.0F - weight)));
   }

   /**
    * Plots the eight symmetric points (±dx, ±dy) and (±dy, ±dx) around the centre. When dx is 0 or
    * equals dy, some coincide and are plotted twice.
    */
   private void plotCirclePoints(int cx, int cy, int dx, int dy, int depth, int color) {
      this.plotPixel(cx + dx, cy + dy, depth, color);
      this.plotPixel(cx + dx, cy - dy, depth, color);
      this.plotPixel(cx - dx, cy - dy, depth, color);
      this.plotPixel(cx - dx, cy + dy, depth, color);
      this.plotPixel(cx + dy, cy + dx, depth, color);
      this.plotPixel(cx + dy, cy - dx, depth, color);
      this.plotPixel(cx - dy, cy - dx, depth, color);
      this.plotPixel(cx - dy, cy + dx, depth, color);
   }
}
