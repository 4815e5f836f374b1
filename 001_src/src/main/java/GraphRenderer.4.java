/*
 * Rasterizes plot lines into an integer pixel buffer and maps 3D points to screen positions for a
 * renderer built on Plot3DBase. drawLineSegment chooses between AWT Graphics calls and the class's
 * own path. On that path, drawThickSegment turns a wide line into a four-corner polygon with a
 * depth at each corner, hands it to clipPolygon and can cap the ends with circles. traceLine walks
 * a polygon edge with a Bresenham stepper, writing records into caller buffers while marking
 * crossed pixels and pushing their offsets on indexStack. buildModelMatrix and transformVertex map
 * points through view, model and projection matrices into integer screen coordinates; the shared
 * scratch fields they use mean calls must not overlap.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public final class GraphRenderer extends Base {
    public Base backing;
    /**
     * Shared by every instance: it is the minimum width in drawThickSegment, the one-pixel width
     * test in drawLineSegment, a multiplier on projected x and y in transformVertex and a factor
     * in its canvas offsets.
     */
    public static int scale2 = 1;
    public int scale = 1;
    public int dimension;
    public int gridWidth;
    public int gridHeight;
    public boolean clipToGrid = false;
    /**
     * data[0] holds the index of the last filled slot; traceLine pushes pixel offsets from data[1]
     * onward and writes the new top back into data[0].
     */
    public Face indexStack;
    /**
     * Row stride of pixels: traceLine addresses a pixel at y * rowWidth + x and only when 0 <= x <
     * rowWidth.
     */
    public int rowWidth;
    public int height;
    public boolean blendEnabled;
    public int baseHeight;
    /**
     * One buffer per segment. setSegmentCount reallocates the outer array and setSegmentIndex
     * resizes single entries.
     */
    public Face[][] cellGrid;
    public PdVector[] bounds;
    public PdVector[] deltaList;
    public int[][] colorRows;
    public float[][] shading;
    public PdVector[] auxVectors;
    public PdVector[] tmpVectors;
    /**
     * Running colour state for traceLine: colorStepA holds the current value of each of three
     * channels, and colorStepB first holds the total change and then the change per step.
     */
    public float[] colorStepA = new float[3];
    public float[] colorStepB = new float[3];
    /**
     * Six-weight counterparts of colorStepA and colorStepB, used only when dashed2 is set.
     */
    public float[] colorStart = new float[6];
    public float[] colorStep = new float[6];
    public boolean interpolateIndex;
    public boolean applyShade = false;
    public boolean dashed2;
    public int[] pixels;
    public boolean dimmed;
    public boolean clampToBounds;
    public MathUtil range;
    public Dimension canvasSize;
    public PdVector normalVec;
    public PdVector tmpPt5;
    public PdVector lightB;
    public PdVector lightC;
    public boolean fadeIn;
    public boolean depthCueing;
    public boolean perspective;
    public Matrix perspectiveMatrix;
    public int[] colorIdx;
    public int labelHeight;
    public int[] indexList;
    public PdVector[] pointList;
    public double[] areas;
    public boolean drawMarkers;
    public boolean hasEdge;
    public boolean drawLabels;
    public boolean drawAxes;
    public boolean drawGrid;
    /**
     * When non-null, drawThickSegment overwrites its first four entries, one per quad corner.
     */
    public PdVector[] texVerts;
    public boolean hasNormals;
    public float[] baseColor;
    public float[] ambientScale;
    public float[] ambientOffset;
    public PdVector workVec;
    /**
     * traceLine ORs this onto a pixel's low 24 bits, replacing the high byte and keeping the
     * colour, to mark each traced pixel.
     */
    public static int ALPHA_MASK = -33554432;
    /**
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
    /**
     * drawThickSegment forces activeMode to defaultMode around its clipPolygon call and then
     * restores the caller's value.
     */
    public int activeMode;
    public int defaultMode;
    /**
     * Four-slot scratch arrays for drawThickSegment's quad corners; colors holds corner depths,
     * not RGB values.
     */
    public int[] polyX;
    public int[] polyY;
    public int[] colors;
    public PdVector tmpTrans;
    public PdVector tmpVec;

    /**
     * Draws a wide segment as a filled quad whose corners carry the endpoint depths, then
     * optionally adds round end caps.
     */
    private void drawThickSegment(int width, int x1, int y1, int depth1, int x2,
        int y2, int depth2, int rgb, boolean roundCaps) {
        // Widths below scale2 draw nothing.
        if (width < scale2) {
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
        colors[0] = depth1;
        colors[1] = depth2;
        colors[2] = depth2;
        colors[3] = depth1;

        // The bounds from range normalise corner depths into extraPts. span falls back to 1 when
        // they are equal, so the division stays defined. For example, low 100, high 300 and depth
        // 200 give 0.5.
        int low = range.count2;
        int high = range.maxZ;
        float span = 1.0f;
        if (high - low != 0) {
            span = high - low;
        }

        int cornerCount = 4;

        // Only the third coordinate varies per corner; x and y are fixed at maxX - 1 and maxY - 1.
        if (texVerts != null) {
            for (int corner = 0; corner < cornerCount; corner++) {
                texVerts[corner].coords[0] = gridWidth - 1;
                texVerts[corner].coords[1] = gridHeight - 1;
                texVerts[corner].coords[2] = (colors[corner] - low) / span;
            }
        }

        // clipPolygon gets the colour rows and edge weights only when their interpolation flags
        // are on, and null otherwise.
        int[][] rows = null;

        if (interpolateIndex) {
            rows = colorRows;
        }

        float[][] weights = null;

        if (dashed2) {
            weights = shading;
        }

        int savedMode = activeMode;

        activeMode = defaultMode;
        clipPolygon(polyX, polyY, colors, cornerCount, rows, rgb, weights, texVerts);
        activeMode = savedMode;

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

            // In AWT mode, a width equal to scale2 also counts as a one-pixel line.
            if ((width < 2) || (width == scale2)) {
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
            vertices[index].applyFlag(1);
            backing.setPointFlag(index, 1);
            vertices[index].applyFlag(12);
            backing.setPointFlag(index, 12);
            vertices[index].applyFlag(11);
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

        if (dashed2) {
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
            u = ((float) startTex.coords[0]) + 0.5F;
            v = ((float) startTex.coords[1]) + 0.5F;
            w = ((float) startTex.coords[2]);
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
        int stackTop = indexStack.data[0];
        int rgbMask = 0xffffff;

        if (dx > dy) {
            int steps = dx;

            // With hasNormals, texOut must have room for the whole run before any record is
            // written.
            if (hasNormals && ((index + steps) >= texOut.length)) {
                return -1;
            }

            if (steps == 0) {
                indexStack.data[0] = stackTop;

                return index;
            }

            if (hasTexture != 0) {
                du = (float) (endTex.coords[0] - startTex.coords[0]) / steps;
                dv = (float) (endTex.coords[1] - startTex.coords[1]) / steps;
                dw = (float) (endTex.coords[2] - startTex.coords[2]) / steps;
            }

            if (interpolateIndex) {
                int channel = 0;

                do {
                    colorStepB[channel] /= steps;
                } while (++channel < 3);
            }

            if (dashed2) {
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
                texOut[index].coords[0] = u;
                texOut[index].coords[1] = v;
                texOut[index].coords[2] = w;
            }

            points[index].data[0] = x;
            points[index].data[1] = y;
            points[index].data[2] = (int) z;

            if (interpolateIndex) {
                int channel = 0;

                do {
                    colorOut[index][channel] = colorStepA[channel];
                } while (++channel < 3);
            }

            if (dashed2) {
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
                    indexStack.data[++stackTop] = offset;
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

                    if (dashed2) {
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

                    if (dashed2) {
                        int channel = 0;

                        do {
                            colorStart[channel] += colorStep[channel];
                        } while (++channel < 6);
                    }

                    // The pixel reached on the final column is not stored.
                    if (x != x2) {
                        if (hasTexture != 0) {
                            texOut[index].coords[0] = u;
                            texOut[index].coords[1] = v;
                            texOut[index].coords[2] = w;
                        }

                        points[index].data[0] = x;
                        points[index].data[1] = y;
                        points[index].data[2] = (int) z;

                        if (interpolateIndex) {
                            int channel = 0;

                            do {
                                colorOut[index][channel] = colorStepA[channel];
                            } while (++channel < 3);
                        }

                        if (dashed2) {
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
                        texOut[index].coords[0] = u;
                        texOut[index].coords[1] = v;
                        texOut[index].coords[2] = w;
                    }

                    points[index].data[0] = x;
                    points[index].data[1] = y;
                    points[index].data[2] = (int) z;

                    if (interpolateIndex) {
                        int channel = 0;

                        do {
                            colorOut[index][channel] = colorStepA[channel];
                        } while (++channel < 3);
                    }

                    if (dashed2) {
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

                    if (dashed2) {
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
                        indexStack.data[++stackTop] = offset;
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
                indexStack.data[0] = stackTop;

                return index;
            }

            if (hasTexture != 0) {
                du = (float) (endTex.coords[0] - startTex.coords[0]) / steps;
                dv = (float) (endTex.coords[1] - startTex.coords[1]) / steps;
                dw = (float) (endTex.coords[2] - startTex.coords[2]) / steps;
            }

            if (interpolateIndex) {
                int channel = 0;

                do {
                    colorStepB[channel] /= steps;
                } while (++channel < 3);
            }

            if (dashed2) {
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
                    texOut[index].coords[0] = u;
                    texOut[index].coords[1] = v;
                    texOut[index].coords[2] = w;
                }

                points[index].data[0] = x;
                points[index].data[1] = y;
                points[index].data[2] = (int) z;

                if (interpolateIndex) {
                    int channel = 0;

                    do {
                        colorOut[index][channel] = colorStepA[channel];
                    } while (++channel < 3);
                }

                if (dashed2) {
                    int channel = 0;

                    do {
                        weightOut[index][channel] = colorStart[channel];
                    } while (++channel < 6);
                }

                if (hasEdge && (x >= 0) && (x < rowWidth)) {
                    int offset = (y * rowWidth) + x;

                    if ((offset >= 0) && (offset < length)) {
                        pixels[offset] = ALPHA_MASK | (pixels[offset] & rgbMask);
                        indexStack.data[++stackTop] = offset;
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

                if (dashed2) {
                    int channel = 0;

                    do {
                        colorStart[channel] += colorStep[channel];
                    } while (++channel < 6);
                }
            } while (y != y2);
        }

        indexStack.data[0] = stackTop;

        // With keepSpans, data[3] keeps whatever the caller left there. Each record needs at least
        // four ints.
        if (!keepSpans) {
            if ((spanMode == MODE_DEFAULT) || (spanMode == MODE_DOUBLE) ||
                    (spanMode == MODE_TRIPLE) || (spanMode == MODE_EIGHT)) {
                for (int point = firstIndex; point < index; point++) {
                    points[point].data[3] = 0;
                }

                return index;
            } else if ((spanMode == MODE_ZERO_A) || (spanMode == MODE_ZERO_B)) {
                for (int point = firstIndex; point < index; point++) {
                    points[point].data[3] = 0;
                }

                return index;
            } else if (spanMode == MODE_SPACED_PLUS) {
                if (stepY < 0) {
                    points[firstIndex].data[3] = 0;

                    for (int point = firstIndex + 1; point < index; point++) {
                        points[point].data[3] = (points[point - 1].data[0] -
                            points[point].data[0]) + 1;
                    }
                } else {
                    for (int point = firstIndex; point < (index - 1); point++) {
                        points[point].data[3] = (points[point + 1].data[0] -
                            points[point].data[0]) + 1;
                    }

                    if ((index - 2) >= firstIndex) {
                        points[index - 1].data[3] = points[index - 2].data[3];
                    } else {
                        points[index - 1].data[3] = 0;
                    }
                }

                return index;
            } else if (spanMode == MODE_POINT) {
                if (stepY < 0) {
                    points[firstIndex].data[3] = 0;

                    for (int point = firstIndex + 1; point < index; point++) {
                        points[point].data[3] = (points[point - 1].data[0] -
                            points[point].data[0]) - 1;
                    }
                } else {
                    for (int point = firstIndex; point < (index - 1); point++) {
                        points[point].data[3] = (points[point + 1].data[0] -
                            points[point].data[0]) - 1;
                    }

                    if ((index - 2) >= firstIndex) {
                        points[index - 1].data[3] = points[index - 2].data[3];
                    } else {
                        points[index - 1].data[3] = 0;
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
    private void buildModelMatrix(PdVector result, PdVector source, Matrix model, Matrix view) {
        if (view != null) {
            lightB.set(source);

            if (colorIdx == null) {
                lightB.coords[dim] = 1.0;
                lightB.transform(view);
            } else {
                if (lightB.getDimension() != view.getDimension()) {
                    lightB.setDimension(view.getDimension());
                }

                // Dividing by the length of the view's first row over spaceDim components cancels
                // a uniform scale. For example, a view scaled by 2 makes a unit direction 2 long
                // and the division returns it to 1.
                double norm = PdVector.norm(dim, view.rows[0]);

                lightB.coords[dim] = 0.0;
                lightB.transform(view);
                lightB.scale(1.0 / norm);
            }

            lightB.coords[dim] = 0.0;
        }

        // Only positions are projected, and only when projectionMode is nonzero. The coordSystem
        // group decides which projections apply: the first group accepts only mode 1, the second
        // modes 1, 2 and 3, and any other pair leaves the point unchanged.
        if ((colorIdx == null) && (projectionMode != 0)) {
            if (view != null) {
                lightC.set(lightB);
            } else {
                lightC.set(source);
            }

            if ((coordSystem == 9) || (coordSystem == 6) || (coordSystem == 3) ||
                    (coordSystem == 1) || (coordSystem == 2) || (coordSystem == 4) ||
                    (coordSystem == 7) || (coordSystem == 10)) {
                if (projectionMode == 1) {
                    MathUtil.projectPlanar(lightC, lightC);
                }
            } else if ((coordSystem == 5) || (coordSystem == 8) || (coordSystem == 11)) {
                if (projectionMode == 2) {
                    MathUtil.projectSecond(lightC, lightC);
                } else if (projectionMode == 1) {
                    MathUtil.projectFirst(lightC, lightC);
                } else if (projectionMode == 3) {
                    MathUtil.projectThird(lightC, lightC);
                }
            }

            tmpPt5.set(lightC);

            // After projection, the coordinates from spaceDim - 1 up to dimension - 1 are zeroed.
            for (int axis = dim - 1; axis < dimension; axis++) {
                tmpPt5.coords[axis] = 0.0;
            }
        } else if (view != null) {
            tmpPt5.set(lightB);
        } else {
            tmpPt5.set(source);
        }

        // Same scheme as the view step, but the homogeneous slot is at dimension and the norm
        // comes from row dimension - 1.
        if (model != null) {
            tmpPt5.coords[dimension] = 1.0;

            if (colorIdx == null) {
                tmpPt5.transform(model);
            } else {
                double norm = PdVector.norm(dimension, model.rows[dimension - 1]);

                tmpPt5.coords[dimension] = 0.0;
                tmpPt5.transform(model);
                tmpPt5.scale(1.0 / norm);
            }
        }

        result.set(tmpPt5);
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
                    if (point.coords[axis] < bounds[0].coords[axis]) {
                        point.coords[axis] = bounds[0].coords[axis];
                    }

                    if (point.coords[axis] > bounds[1].coords[axis]) {
                        point.coords[axis] = bounds[1].coords[axis];
                    }
                } while (++axis < 3);
            }

            if (perspective) {
                // homogeneous divide for x and y when w is not close to zero
                double homogeneous = matrix.rows[3][3];
                int axis = 0;

                do {
                    homogeneous += matrix.rows[3][axis] * point.coords[axis];
                } while (++axis < 3);

                // When w is near zero, x and y are kept undivided and are not multiplied by
                // scale2.
                int divide = (Math.abs(homogeneous) > 1.0E-8) ? 1 : 0;
                int row = 0;

                do {
                    double value = matrix.rows[row][3];
                    int column = 0;

                    do {
                        value += matrix.rows[row][column] * point.coords[column];
                    } while (++column < 3);

                    if ((row < 2) && (divide != 0)) {
                        if (scale2 != 1) {
                            value *= scale2;
                        }

                        // Adding 0.3 before truncation rounds up only fractions of 0.7 or more:
                        // 4.75 becomes 5 and 4.6 becomes 4. Depth in row 2 is never divided.
                        target.data[row] = (int) ((value / homogeneous) + 0.3);
                    } else {
                        target.data[row] = (int) (value + 0.3);
                    }
                } while (++row < 3);
            } else {
                int row = 0;

                do {
                    double value = matrix.rows[row][3];
                    int column = 0;

                    do {
                        value += matrix.rows[row][column] * point.coords[column];
                    } while (++column < 3);

                    target.data[row] = (int) (value + 0.3);
                } while (++row < 3);
            }
        } else {
            // x and y start from the translation and then subtract the same value, so only the
            // linear part, divided by the norm of perspectiveMatrix row 2, moves the point from a
            // fixed anchor. With a 400x300 canvas and scale2 1, offsetX is 40 and offsetY 260, so
            // a point whose linear part is zero lands at (40, 260).
            double norm = PdVector.norm(3, perspectiveMatrix.rows[2]);
            int offsetX = (scale2 * canvasSize.width) / 10;
            int offsetY = (scale2 * canvasSize.height) - offsetX;
            double originX = matrix.rows[0][3];
            double originY = matrix.rows[1][3];
            double valueX = matrix.rows[0][3];
            int xColumn = 0;

            do {
                valueX += (matrix.rows[0][xColumn] * point.coords[xColumn]) / norm;
            } while (++xColumn < 3);

            target.data[0] = (int) ((valueX + offsetX) - originX + 0.3);

            double valueY = matrix.rows[1][3];
            int yColumn = 0;

            do {
                valueY += (matrix.rows[1][yColumn] * point.coords[yColumn]) / norm;
            } while (++yColumn < 3);

            target.data[1] = (int) ((valueY + offsetY) - originY + 0.3);

            // Depth keeps its translation term, unlike x and y.
            double valueZ = matrix.rows[2][3];
            int zColumn = 0;

            do {
                valueZ += (matrix.rows[2][zColumn] * point.coords[zColumn]) / norm;
            } while (++zColumn < 3);

            target.data[2] = (int) (valueZ + 0.3);
        }
    }
}
