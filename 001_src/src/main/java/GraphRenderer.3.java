/*
 * Draws the polygon faces of a 3D model with optional clipping, lighting, texturing, outlines,
 * labels and markers, and mirrors selection and state edits into a backing Canvas2. drawPolygon is
 * the core: it checks visibility, gets screen coordinates either from the per-vertex projected
 * cache or by clipping view-space points against the bounds box or in depth, fills the per-corner
 * color, shading and texture arrays, then fills and strokes. Filling goes either through the AWT
 * Graphics or, when zBuffered, into the pixels array with depthBuffer testing. The screen, color,
 * shading and triangle arrays are fields reused by every call, so each drawPolygon overwrites what
 * the previous one left.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

public final class GraphRenderer extends Base
{
    /**
     * Supplies projection transform 1 for clipped points; ensureBuffer casts it to DrawingCanvas,
     * so it must be one whenever labels are drawn z-buffered.
     */
    public ViewMapper canvas;
    /**
     * Model that receives every vertex and polygon state edit made here; set by setModel and
     * needed before any edit method runs.
     */
    public Base backing;
    /**
     * Shared divisor for the font scale in drawLabel and multiplier for measured text width and
     * height.
     */
    public static int scale2 = 1;
    /**
     * Multiplies the label style offsets value[0] and value[1] in drawLabel.
     */
    public int scale = 1;
    public Color drawColor;
    public int drawMode = 0;
    public PdVector[] values;
    public Face tmpVec;
    /**
     * Index of the vertex found by selectAt, or -1 when none.
     */
    public int hoverIndex;
    public int gridWidth;
    public int gridHeight;
    // Draw into the software pixel buffer with depth testing instead of through Graphics
    public boolean clipToGrid = false;
    public Face pickPoint;
    /**
     * ORed into edgeRgb when a thin z-buffered edge color is chosen.
     */
    public int alphaMask;
    public boolean showBars;
    public boolean selectedChanged;
    public boolean showOutline;
    public boolean markSelection;
    /**
     * Screen position of each vertex, indexed by vertex number, as x, y and depth; used directly
     * whenever a polygon is not clipped.
     */
    public Face[] pointList;
    /**
     * Optional per-face state; when null no face is treated as hidden.
     */
    public Face[] edgeStates;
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
    // Lower and upper clipping corners
    public PdVector[] bounds;
    /**
     * View-space corner positions of the current polygon, rewritten by transformPoint and then by
     * clipToRange.
     */
    public PdVector[] clipVerts;
    // Per-vertex RGB components
    public int[][] colorRows;
    /**
     * Corner colors filled on the depth-clipping path and passed to clipDepth together with
     * vertexColors.
     */
    public int[][] colorsAlt;
    // Per-vertex lighting: three scale factors followed by three offsets
    public float[][] shading;
    /**
     * Exists only while shading is on and hasDepthBuffer is true; see setFilled.
     */
    public float[][] shadingAlt;
    /**
     * Original vertex index of each corner of the current polygon, carried through clipping and
     * handed to drawSegments and drawBars.
     */
    public int[] faceIndex;
    public int[] indexBuffer;
    public PdVector[] texCoords;
    public boolean interpolateIndex;
    public boolean applyShade = false;
    public boolean perVertexShade;
    public boolean altColors;
    public boolean clipped;
    /**
     * Canvas pixels in row-major order, index y * canvasSize.width + x.
     */
    public int[] pixels;
    public boolean dimmed;
    public boolean clampToBounds;
    public boolean hasDepthBuffer;
    public boolean overlayEnabled;
    /**
     * Depth range whose low and high map polygon depth into the third texture component.
     */
    public MathUtil range;
    public Dimension canvasSize;
    public float alpha;
    public PdVector head;
    public PdVector lightB;
    public PdVector lightC;
    public PdVector lightD;
    /**
     * Depth per pixel as [y][x]; a label pixel is written only when its depth minus depthOffset is
     * greater than the stored value, and it then replaces the stored value.
     */
    public int[][] cellIndex;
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
    /**
     * Background color of the offscreen label image; label pixels not equal to it are copied.
     */
    public static final int WHITE_RGB = Color.white.getRGB();
    /**
     * Label fonts, indexed by value[4] of a label style.
     */
    public Font[] fonts;
    public transient Image buffer;
    public transient Graphics bufferGraphics;
    /**
     * Offscreen label image size; grown in drawLabel when the text does not fit.
     */
    public int bufferLeft;
    public int bufferTop;
    public int bufferWidth;
    public int bufferHeight;
    public transient PixelGrabber grabber;
    /**
     * Pixels grabbed from buffer, bufferWidth * bufferHeight long, row-major.
     */
    public transient int[] labelPixels;
    /**
     * One triangle at a time when a large polygon is split; only the first three slots are used.
     */
    public int[] triX;
    public int[] triY;
    public int[] triZ;
    public int[][] triColors;
    public float[][] triShading;
    public PdVector[] triTexCoords;
    /**
     * Corner triples from triangulate, one row per triangle.
     */
    public int[][] triangles;
    /**
     * Stage flags set by drawPolygon: one combination before the fill and another before the
     * stroke.
     */
    public boolean fillPass;
    public boolean outlinePass;
    public boolean strokePass;
    public boolean tintStroke;
    public PdVector[] texVerts;
    public boolean hasNormals;
    public boolean depthLimited;
    /**
     * With depthLimited set, an unclipped polygon is dropped as soon as any corner's depth exceeds
     * this value.
     */
    public int depthLimit;
    public boolean highlighted;
    public boolean hidden;
    public boolean batchMode;
    public Gradient[] clipPlanes;
    public SceneData scene;
    public float[] lightScratch;
    /**
     * Scratch channels for tintColor; need at least three slots.
     */
    public int[] tintOut;
    public int[] tintIn;
    /**
     * Per-channel scale and offset read right after accumulateLighting and copied into the shading
     * rows.
     */
    public float[] ambientScale;
    public float[] ambientOffset;
    public PdVector anchorStart;
    public PdVector anchorEnd;
    public int fillRgb;
    public int edgeRgb;
    public static int ALPHA_BITS = -33554432;
    public static int MODE_DEFAULT = 1;
    public static int MODE_DOUBLE = 2;
    public static int MODE_POINT = 4;
    public int[] paletteIndex;
    /**
     * Subtracted from a label's depth before the depth test and the depth write.
     */
    public int depthOffset;
    public PdVector extremeVec;

    /**
     * Returns early when the layer is unchanged; calls super first so layer already holds the new
     * value when values and the optional lights select theirs, with lightB taking layer + 1.
     */
    public void setLayer(int _level)
    {
        if (layer == _level)
            return;
        super.setLayer(_level);
        values = PdVector.forLayer(values, 2, layer);
        if (lightD != null)
            lightD.selectLayer(layer);
        if (lightB != null)
            lightB.selectLayer(layer + 1);
        if (lightC != null)
            lightC.selectLayer(layer);
        if (head != null)
            head.selectLayer(layer);
    }

    /**
     * Draws one label at an anchor: value[0] and value[1] are offsets scaled by scale, value[2]
     * picks horizontal alignment (0 starts pad to the right, 1 centers, 2 ends pad to the left),
     * value[3] picks vertical placement, and value[4] is the font index. For example, a text width
     * of 60 with scale2 1 and value[2] 1 gives dx = -30. Empty or null text draws nothing.
     */
    private void drawLabel(Graphics graphics, String text, int baseX, int baseY, int depth, int pad, int[] value)
    {
        if (text == null || text.equals("")) return;
        // Fonts are created on first use from the integer quotient scale / scale2, so scale 3 with
        // scale2 2 gives 1.
        if (fonts == null)
            scaleFonts(scale / scale2);
        if (graphics.getFont() != fonts[value[4]])
            graphics.setFont(fonts[value[4]]);
        int dx = 0, dy = 0;
        FontMetrics fontmetrics = graphics.getFontMetrics();
        if (value[2] == 0)
            dx = pad;
        else if (value[2] == 1)
            dx = (-fontmetrics.stringWidth(text) * scale2) / 2;
        else if (value[2] == 2)
            dx = -fontmetrics.stringWidth(text) * scale2 - pad;
        // Vertical placement: 2 moves down by two thirds of the line height plus pad, 1 moves down
        // by a third, and 0 moves up by pad.
        if (value[3] == 2)
            dy = (2 * fontmetrics.getHeight() * scale2) / 3 + pad;
        else if (value[3] == 1)
            dy = (fontmetrics.getHeight() * scale2) / 3;
        else if (value[3] == 0)
            dy = -pad;
        if (clipToGrid)
        {
            // Render the text offscreen, then copy its non-white pixels into the depth-tested buffer
            boolean flag = fontmetrics.stringWidth(text) > bufferWidth || fontmetrics.getHeight() > bufferHeight;
            if (flag)
            {
                bufferWidth = (int)((double)fontmetrics.stringWidth(text) * 1.2D);
                bufferHeight = (int)((double)(fontmetrics.getHeight() << 1) * 1.1D);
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
                if (l1 >= 0 && l1 <= j)
                    for (int i2 = 0; i2 < bufferWidth; i2++)
                    {
                        k1++;
                        // Columns outside the canvas, pixels failing the depth test and white
                        // background pixels are skipped.
                        if (k1 > 0 && k1 < canvasSize.width && depth - depthOffset > cellIndex[j1][k1] && labelPixels[i] != WHITE_RGB)
                        {
                            pixels[l1] = rgb;
                            cellIndex[j1][k1] = depth - depthOffset;
                        }
                        l1++;
                        i++;
                    }
            }
            if (flag)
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
        // Indices outside 0..polygonCount-1 are ignored.
        if (polyIdx < 0 || faceCount <= polyIdx)
            return;
        int i;
        // i holds the corner count and is later replaced by the count left after clipping.
        if ((i = polygons[polyIdx].coords.length) == 0)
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
        boolean isSelected = polygons[polyIdx].getAttachment() != null;
        clipped = false;
        if (clampToBounds && bounds != null)
        {
            // Count the vertices that lie outside the clipping box
            int outside = 0;
            for (int j = 0; j < i; j++)
            {
                // The 1e-10 tolerance counts a corner lying exactly on a box face as inside; one
                // axis out is enough for the corner to count.
                buildModelMatrix(clipVerts[j], vertices[polygons[polyIdx].coords[j]], viewMatrix, worldMatrix);
                for (int k = 0; k < 3; k++)
                    if (clipVerts[j].coords[k] < bounds[0].coords[k] - 1e-10 || clipVerts[j].coords[k] > bounds[1].coords[k] + 1e-10)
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
                        int i2 = polygons[polyIdx].coords[l];
                        if (vertexNormals != null && (!useOverride || !vertexOverride[i2]))
                            accumulateLighting(vertices[i2], vertexNormals[i2], clipPlanes);
                        else
                            accumulateLighting(vertices[i2], faceNormals[polyIdx], clipPlanes);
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
                            texCoords[j1].copyFrom(vertexTex[polygons[polyIdx].coords[j1]]);
                        else
                        if (texPerCorner)
                            texCoords[j1].copyFrom(cornerTex[polyIdx][j1]);

                // Clipping rewrites faceIndex together with the other corner arrays, so it must
                // start as the original vertex numbers.
                for (int k1 = 0; k1 < i; k1++)
                    faceIndex[k1] = polygons[polyIdx].coords[k1];

                // Clip against each axis whose range is not empty
                clipped = false;
                for (int l1 = 0; l1 < 3; l1++)
                {
                    if (bounds[0].coords[l1] > bounds[1].coords[l1])
                        continue;
                    clipped = true;
                    PdVector[] a1 = null;
                    if (hasNormals)
                        a1 = texCoords;
                    // clipToRange returns the new corner count and rewrites clipVerts, faceIndex,
                    // texture coordinates, colors and shading in step.
                    i = clipToRange(i, clipVerts, faceIndex, a1, colorRows, shading, l1, bounds[0].coords[l1], bounds[1].coords[l1]);
                }

                for (int i2 = 0; i2 < i; i2++)
                {
                    transformVertex(tmpVec, clipVerts[i2], canvas.getMatrix(1));
                    screenX[i2] = tmpVec.coords[0];
                    screenY[i2] = tmpVec.coords[1];
                    screenZ[i2] = tmpVec.coords[2];
                }
                if (hasNormals)
                {
                    for (int j2 = 0; j2 < i; j2++)
                    {
                        // Converts unit texture coordinates to texel positions; u = 0.5 with width
                        // 256 gives 127.5.
                        texVerts[j2].coords[0] = texCoords[j2].coords[0] * ((double)gridWidth - 1.0D);
                        texVerts[j2].coords[1] = texCoords[j2].coords[1] * ((double)gridHeight - 1.0D);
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
                    int l2 = polygons[polyIdx].coords[i2];
                    screenX[i2] = pointList[l2].coords[0];
                    screenY[i2] = pointList[l2].coords[1];
                    screenZ[i2] = pointList[l2].coords[2];
                    // One corner past depthLimit drops the whole polygon.
                    if (depthLimited && screenZ[i2] > depthLimit)
                        return;
                    faceIndex[i2] = l2;
                }

                if (applyShade && perVertexShade && (vertexNormals != null || faceNormals != null))
                    for (int j3 = 0; j3 < i; j3++)
                    {
                        int i4 = polygons[polyIdx].coords[j3];
                        if (vertexNormals != null && (!useOverride || !vertexOverride[i4]))
                            accumulateLighting(vertices[i4], vertexNormals[i4], clipPlanes);
                        else
                            accumulateLighting(vertices[i4], faceNormals[polyIdx], clipPlanes);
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
                                texVerts[k4].copyFrom(vertexTex[polygons[polyIdx].coords[k4]]);
                            else
                            if (texPerCorner)
                                texVerts[k4].copyFrom(cornerTex[polyIdx][k4]);

                    }
                    else
                    {
                        for (int l4 = 0; l4 < i; l4++)
                        {
                            if (texPerVertex)
                                texVerts[l4].copyFrom(vertexTex[polygons[polyIdx].coords[l4]]);
                            else
                            if (texPerCorner)
                                texVerts[l4].copyFrom(cornerTex[polyIdx][l4]);
                            texVerts[l4].coords[0] *= (double)gridWidth - 1.0D;
                            texVerts[l4].coords[1] *= (double)gridHeight - 1.0D;
                        }
                    }
            }
            else
            {
                // The depth-clipping path writes its shading and colors into the Alt arrays, and
                // clipDepth then computes the screen arrays and returns the surviving corner
                // count.
                if (applyShade && perVertexShade && (vertexNormals != null || faceNormals != null))
                    for (int j1 = 0; j1 < i; j1++)
                    {
                        int j2 = polygons[polyIdx].coords[j1];
                        if (vertexNormals != null && (!useOverride || !vertexOverride[j2]))
                            accumulateLighting(vertices[j2], vertexNormals[j2], clipPlanes);
                        else
                            accumulateLighting(vertices[j2], faceNormals[polyIdx], clipPlanes);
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
                            texCoords[l2].copyFrom(vertexTex[polygons[polyIdx].coords[l2]]);
                    }
                    else
                    if (texPerCorner)
                    {
                        for (int i3 = 0; i3 < i; i3++)
                            texCoords[i3].copyFrom(cornerTex[polyIdx][i3]);
                    }
                clipped = false;
                i = clipPolygon(polyIdx, i, screenX, screenY, screenZ, faceIndex, texVerts, texCoords, colorRows, colorsAlt, shading, shadingAlt);
                // Texel scaling happens only after clipping, so clipDepth interpolates unit
                // coordinates.
                if (hasNormals)
                {
                    for (int i3 = 0; i3 < i; i3++)
                    {
                        texVerts[i3].coords[0] *= (double)gridWidth - 1.0D;
                        texVerts[i3].coords[1] *= (double)gridHeight - 1.0D;
                    }
                }
                if (i == 0)
                    return;
            }
        }
        if (hasNormals)
        {
            // Depth normalized into the value range, stored as the third texture component
            double low = range.low;
            double high = range.high;
            double span = 1.0D;
            // Maps low to 0.2 and high to 1.0; with low 0, high 1000 and depth 500 the value is
            // 0.6. A zero span is replaced by 1 so the division stays finite.
            if (high - low != 0.0D)
                span = high - low;
            for (int l3 = 0; l3 < i; l3++)
                texVerts[l3].coords[2] = 0.2D + (0.8D * ((double)screenZ[l3] - low)) / span;
        }

        fillPass = fillPolygons || marked;
        outlinePass = drawOutlines || outlineSelected && showOutline;
        strokePass = false;
        tintStroke = false;
        // Corner index -1 asks vertexColor for the whole face's color.
        Color base = vertexColor(polyIdx, -1, selected3, selected2, marked, isSelected);
        // Flat shading lights the first corner with the face normal; only the Graphics path tints
        // base here, while fillShaded receives base untinted.
        if (applyShade && !perVertexShade && faceNormals != null)
        {
            accumulateLighting(vertices[polygons[polyIdx].coords[0]], faceNormals[polyIdx], clipPlanes);
            if (!clipToGrid)
                base = tintColor(base, ambientScale, ambientOffset);
        }
        if (fillPolygons || marked)
        {
            // The outline pass stays on only when filling z-buffered with a line width under 2 and
            // no forced stroke.
            if (!clipToGrid || !(lineWidth < 2.0D) || !fillPolygons || forceStroke)
                outlinePass = false;
            if (clipToGrid)
            {
                if (lineWidth < 2.0D)
                    edgeRgb = alphaMask | pickColor(polyIdx, -1).getRGB();
                int gouraudShadeColor = base.getRGB();
                // More than six corners are split into i - 2 triangles; 8 corners give 6. The tri
                // arrays reference rows of vertexColors, shading and texVerts rather than copying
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
        outlinePass = false;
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
            String text = polygons[polyIdx].getLabel();
            // Without a label of its own, the polygon index is used when labelIndices is set;
            // style and color slot 3 belong to polygon labels.
            if (text == null && labelIndices)
                text = String.valueOf(polyIdx);
            if (text != null)
            {
                graphics.setColor(labelColors[3]);
                int k2[] = labelOffsets[3].coords;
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
        backing.setPolygonState(index, value);
    }

    public boolean replaceItem(int index, PdVector newVector)
    {
        // Sets the local vertex, then overwrites the backing model's vertex in place with the new
        // values and stores it back, returning the backing model's result.
        setVertex(index, newVector);
        PdVector oldBase = backing.getVertex(index);
        oldBase.copyFrom(newVector);
        return backing.setVertex(index, oldBase);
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
            if (selectionRect.contains(pointList[i].coords[0], pointList[i].coords[1]))
            {
                vertices[i].markState(index);
                backing.markVertex(i, index);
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
        setName(canvas2.getName() + "_" + ResourceStrings.getString2(15024));
        attach(backing);
    }

    public Base getModel() { return backing; }

    /**
     * Marks every polygon that has a projected vertex inside the rectangle.
     */
    public void selectInRect(Rectangle selectionRect)
    {
        int polyCount = getPolygonCount();
        if (polyCount == 0)
            return;
        for (int i = 0; i < polyCount; i++)
        {
            int count = polygons[i].size();
            for (int j = 0; j < count; j++)
            {
                int nodeIdx = polygons[i].coords[j];
                if (selectionRect.contains(pointList[nodeIdx].coords[0], pointList[nodeIdx].coords[1]))
                {
                    polygons[i].markState(1);
                    backing.markPolygon(i, 1);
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
                d += av[anIndex[i1]].coords[i];

            v.setComponent(i, d / (double)count);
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
                d += (double)av[anIndex[i1]].coords[i];

            v.setComponent(i, (int)(d / (double)count));
        }
    }

    private boolean isNodeFlagged(int i)
    {
        if (edgeStates == null)
            return false;
        return edgeStates[i].hasFlag(15);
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
}
