/*
 * Rasterizes a 3D plot in software by writing ARGB ints into the shared pixels array, with a
 * per-pixel depth grid (cellIndex) deciding which fragment wins. rasterizeSpan fills one scanline
 * and interpolates depth, brightness, texture coordinates, color and per-channel scale/offset
 * along it; plotPixel and plotDepthPixel write single depth-tested pixels; drawEdges, drawSelected
 * and drawOutlinedPolygon send line work through the inherited drawLineSegment. The many boolean
 * fields are mode switches read on every pixel, so they must be set before a draw call. The
 * editing methods addPrimitive, propagateFlag and selectInRect2 copy each change into the backing
 * PlotModel.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

public final class GraphRenderer extends Base
{
    /**
     * plotPixel casts this to Canvas to read its pixel width and height.
     */
    public ViewMapper      canvas;
    /**
     * Mirror store: selection flags, Boolean attributes and added primitives are written here as
     * well as locally.
     */
    public Base    backing;

    /**
     * Static multiplier shared by every instance; setScale stores the requested scale times this
     * value in scale.
     */
    public static int scale2 = 1;

    /**
     * Effective scale (requested scale times scale2), used to size line widths and the threshold
     * for thick lines.
     */
    public int      scale       = 1;
    public Color    lineColor;
    public int      dimension;
    public int[]    pixelColors;
    public int      gridWidth;
    public int      gridHeight;
    public boolean  clipToGrid = false;
    /**
     * Row stride of pixels, so a pixel's index is y * rowWidth + x.
     */
    public int      rowWidth;
    /**
     * rasterizeSpan drops any row outside 0..height-1.
     */
    public int      height;
    /**
     * ORed into every pixel written by plotDepthPixel and passed to blendColors as the alpha to
     * keep.
     */
    public int      alphaMask;
    public float    alpha2;
    public boolean  blendEnabled;
    public boolean  hasExtra;
    public boolean  drawEnabled;
    /**
     * Point coordinates by point index; values[0] and values[1] are the screen x and y tested in
     * selectInRect2.
     */
    public Face[]    pointList;
    public Face[]    endPoints;
    /**
     * Per node set end point; drawSelected draws from the set's centre to this point.
     */
    public Face[]    edgeStates;
    public Face[][]  cellGrid;
    public PdVector[]      bounds;
    public PdVector[]      layers;
    /**
     * Per-row color arrays; drawEdges overwrites the first four entries and restores them
     * afterwards.
     */
    public int[][]  colorRows;
    public float[][] shading;
    public float[][] shadingAlt;
    public double[]        cachedValues;
    /**
     * Current RGB while walking a span, advanced by colorStepA's increment array colorStepB.
     */
    public float[]  colorStepA = new float[3];
    public float[]  colorStepB = new float[3];
    /**
     * Current per-channel scale (entries 0-2) and offset (entries 3-5) while walking a span;
     * colorStep holds the per-pixel increments.
     */
    public float[]  colorStart = new float[6];
    public float[]  colorStep  = new float[6];
    public boolean      interpolateIndex;
    public boolean      applyShade  = false;
    public boolean      dashed2;
    /**
     * Used both as a blend amount in ColorParam.blend and as the largest brightness added by fog.
     */
    public double       fadeDistance = 200.0;
    public boolean      clipped;
    /**
     * Target ARGB pixels, row-major with stride rowWidth.
     */
    public int[]    pixels;
    public boolean      dimmed;
    public boolean      hasDepthBuffer;
    public boolean      active;
    public boolean      dirty2;
    /**
     * Depth range; its min and max turn a depth into a brightness or fog factor.
     */
    public MathUtil range;
    public float    alpha;
    public PdVector  lightC;
    public Face currentPoly;
    /**
     * Depth per pixel, indexed [y][x]; a fragment replaces the pixel only when its depth, less the
     * tolerance, is above the stored value.
     */
    public int[][]  cellIndex;
    public boolean      fadeIn;
    public boolean      depthCueing;
    /**
     * Scratch array reused by compactVisible as marker table and output list.
     */
    public Face     scratch;
    /**
     * Number of unused points found by the last compactVisible call.
     */
    public int      count;
    public int      count2;

    public Font[]           fonts;

    public transient Image          buffer;      // off-screen image buffer
    public transient Graphics       bufferGraphics; // off-screen graphics
    public int              baseWidth;       // unscaled image buffer width
    public int              baseHeight;     // unscaled image buffer height
    public int              bufferWidth; // actual image buffer width
    public int              bufferHeight; // actual image buffer height
    public transient PixelGrabber   grabber;     // used to grab pixels from buffer
    public transient int[]          pixels3D;    // grabbed pixels

    public int[]    triX;
    public int[]    triY;
    public int[]    triZ;
    public int[][]  triColors;

    public float[][] triShading;
    public PdVector[] clipVerts;
    public int[][]  edgeTable;
    public boolean      dashed;
    public boolean      hasEdge;
    public boolean      antiAlias;
    public boolean      fogEnabled;
    public boolean      dirty;
    public PdVector[]    texVerts;
    public boolean      hasNormals;
    public int      depthLimit;
    public boolean      hidden;
    public boolean      hiddenCache;
    public Gradient[]      clipPlanes;
    public float[]  ambientScale;
    public float[]  ambientOffset;
    public PdVector      normalVec;
    public int      colorA;
    public int      colorB;

    /**
     * Pixels whose top byte equals this pattern are treated as marked: rasterizeSpan recolors them
     * with colorB or replaces only their alpha byte.
     */
    public static int ALPHA_MASK = 0xFE000000;

    public int[][]  edgeIdx;
    public int[]    edgeFlags;
    /**
     * Depth tolerance subtracted in depth tests and stored with the depth in plotDepthPixel.
     */
    public int      activeMode;
    /**
     * Temporarily multiplied by 3 or -3 in drawOutlinedPolygon and put back afterwards.
     */
    public int      defaultMode;
    /**
     * Depth bias subtracted in plotPixel both when testing and when storing depth.
     */
    public int      depthOffset;

    /**
     * pickedPoint, tmpPick, hoverPoint, workVec and tmpTrans feed the sphere lighting in
     * plotPixel; tmpPick is overwritten on each pixel.
     */
    public PdVector       pickedPoint;
    public PdVector       tmpPick;
    public PdVector       hoverPoint;
    public PdVector       workVec;
    public PdVector       tmpTrans;
    public int       centerX;
    public int       centerY;
    public float                focal;


/** Draws the edges of the polygon whose entries in polys[index] are -1. */

    private void drawEdges(Graphics g2, int index, int n, int[] x, int[] y, int[] z)
    {
        // Does nothing when drawing is off, when the polygon's entry list is shorter than n, or
        // when both depth buffering and clipping are on.
        if ((!drawEnabled) || (faceNeighbors[index].values.length < n) || (hasDepthBuffer && clipped)) return;
        // The edge loop points the first four colorRows entries at a single solid-color array, so
        // the original rows are saved by reference here and put back at the end; edgeIdx and
        // colorRows must both hold at least n entries.
        if (interpolateIndex)
        {
            for (int i=0; i<n; i++)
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
                // flatShading, then rounded: 2.6 becomes 3.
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
            for (int i=0; i<n; i++)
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
            wL = 0.2f + 0.8f * (zl - range.min) / (range.max - range.min);
            wR = 0.2f + 0.8f * (zr - range.min) / (range.max - range.min);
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
            if (dashed2)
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
            if (dashed2)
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
            if (dashed2)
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
            if (dashed2)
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
                if (dashed2)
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
                // Occluded fragment: only marked pixels change; inside the activeMode window with
                // hasEdge and blending on they mix with colorB, otherwise only their alpha byte
                // becomes alphaMask.
                if ((cellIndex != null) && (cellIndex[y][colorIdx] >= ((int) frm) - this.activeMode))
                {
                    if ((this.pixels[index] & 0xFF000000) == this.ALPHA_MASK)
                    {
                        if (hasEdge && this.blendEnabled && (cellIndex[y][colorIdx] < ((int) frm) + this.activeMode))
                            this.pixels[index] = this.blendColors(this.pixels[index], this.colorB, this.alpha2, this.alphaMask);
                        else
                            this.pixels[index] = this.alphaMask | (this.pixels[index] & 0x00FFFFFF);
                    }
                }
                else
                {
                    // Visible fragment: the depth is stored even if the color below is not opaque
                    // and is not written.
                    if (cellIndex != null)
                        cellIndex[y][colorIdx] = (int) frm;
                    // A marked pixel under an edge-mode span takes colorB, blended when blending
                    // is on.
                    if (hasEdge && ((this.pixels[index] & 0xFF000000) == this.ALPHA_MASK))
                    {
                        if (this.blendEnabled)
                            this.pixels[index] = this.blendColors(this.pixels[index], this.colorB, this.alpha2, this.alphaMask);
                        else
                            this.pixels[index] = this.colorB;
                    }
                    else if (dashed)
                    {
                        if (hidden)
                        {
                            rgb = colorA;
                        }
                        else if (hasNormals && !antiAlias)
                        {
                            // Wraps texture coordinates into 0..maxX-1 and 0..maxY-1; with
                            // maxX=64, -10 becomes 54 and 130 becomes 2.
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
                            // maxX=64, maxY=32, fx=5, fy=0 gives 31*64+5 = 1989.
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
                        if (dashed2)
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
            if (dashed2)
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
            bounds = PdVector.create(null,2,dimension);
            cachedValues = new double[2];
        }
    }

/** Adds a polygon and returns the index of the last polygon set. */

    public int addPolygon(Face p)
    {
        // Edge segments are counted again after each addition; the return value is opSetCount - 1,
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
        int n = getPolygonCount();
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
            // Per-node color, then per-face color when faceColors exists and oIndex is not -1,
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
        // The comparison uses the product, so with scale2=2 a request of 3 stores 6 and a second
        // request of 3 returns here.
        if (this.scale == scale * scale2) return;
        this.scale = scale * scale2;
        // With no fonts the method stops before the buffer is resized, even though scale has
        // changed.
        if (fonts == null) return;
        // Fonts and buffer size use the requested scale, not the product with scale2.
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
        // Under flatShading only the start depth z0 scales the width.
        if (depthCueing)
            s *= (double) depthScale(z0); 
        int size = (int) (s + 0.5);
        // Thick when wider than three times scale, but never when fadeIn is on and an arrow head
        // is drawn.
        boolean temp = (size > 3 * scale);
        if (fadeIn && solid)
            temp = false;
        int oldMode = defaultMode;
        // defaultMode is tripled for the call and negated when smooth; 2 becomes -6 or 6, and is
        // put back after drawing.
        if (smooth)
            defaultMode = -3 * defaultMode;
        else
            defaultMode = 3 * defaultMode;
        this.drawLineSegment(g, size, x0, y0, z0, x1, y1, z1, color, temp);
        // The arrow head uses the same rounded width and color as the line.
        if (solid)
            this.drawArrowHead(g, size, x0, y0, z0, x1, y1, z1, true, color);
        defaultMode = oldMode;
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
        if ((y < 0) || (y >= cellIndex.length - 1)) return;
        if ((x < 0)  || (x >= cellIndex[0].length)) return;
        // Rejected when its depth less activeMode is below the stored depth; equal depth passes.
        if (((int) zNoise - activeMode) < cellIndex[y][x]) return;
        int pixel = rgb;
        // Shade is alpha when dirty, otherwise the depth normalized over range (0..100 with depth
        // 25 gives 0.25); a zero span leaves the depth difference unscaled.
        if (dimmed && fogEnabled)
        {
            float shade = this.alpha;
            if (!dirty)
            {
                shade = (zNoise) - this.range.min;
                int span = this.range.max - this.range.min;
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
        // Stores the depth less activeMode, the same value the test above compares against.
        cellIndex[y][x] = (int) zNoise - this.activeMode;
    }

/** Clears the off-screen buffer to white and sets the drawing color. */

    public void clearBuffer(Color background)
    {
        // Before the off-screen buffer exists there is nothing to clear.
        if (bufferGraphics == null) return;
        bufferGraphics.setColor(Color.white);
        // Fills the whole real buffer size, not the unscaled width and height2.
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
            currentPoly.values[2], edgeStates[n].values[0], edgeStates[n].values[1], 
            edgeStates[n].values[2], hasArrowHead, color, true);
    }

/** Plots a depth-tested pixel; with fadeIn and a focal radius it is shaded as a point on a sphere. */

    private void plotPixel(int x, int y, int noise, int rgb)
    {
        // The last grid row is excluded, as in plotDepthPixel.
        if ((x < 0)  || (x >= rowWidth)) return;
        if ((y < 0) || (y >= cellIndex.length - 1)) return;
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
            if (clipPlanes != null && pickedPoint != null)
            {
                for (int i=0; i<3; i++)
                    tmpPick.values[i] = fx * tmpTrans.values[i] + fy * workVec.values[i] - fz * hoverPoint.values[i];
                this.accumulateLighting(pickedPoint, tmpPick, clipPlanes);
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
        if (cellIndex[y][x] > noise - depthOffset)
        {
            if (this.blendEnabled)
                pixels[index] = this.blendColors(pixels[index], rgb, this.alpha2, this.alphaMask);
            return;
        }
        if (this.blendEnabled)
                rgb = this.blendColors(pixels[index], rgb, this.alpha2, this.alphaMask);
        pixels[index] = rgb;
        cellIndex[y][x] = noise - depthOffset;
    }

/** Adds a primitive here and in the backing store; returns the backing store's result. */

    public int addPrimitive(Face p)
    {
        int size = p.size();
        int count = -1;
        // Mode 32 adds polygons of at least two points and mode 33 triangles of at least three;
        // other modes add nothing and return -1.
        switch (getMode())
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

}
