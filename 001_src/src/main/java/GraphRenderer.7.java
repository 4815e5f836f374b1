/*
 * Renders plot geometry on top of the drawing state inherited from Plot3DBase. chooseItemColor
 * resolves an item point's color from highlight flags, palettes and dimming. drawThickPolygon
 * widens outlines into quads, and drawCurvedEdge builds a wide edge from parallel depth-tested
 * lines drawn by the two Bresenham routines. triangulate cuts polygons into index triples, and the
 * attribute methods map numeric indices onto boolean flags. The buffers polyX, polyY, colors,
 * startRgb, endRgb, colorStepB, colorRows, nextIndex, areas and edgeTable must be allocated large
 * enough before these methods run, and activeMode, depthOffset, lighted and hasNormals are changed
 * only for the length of a call and then restored.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public final class GraphRenderer extends Base {
   /**
    * drawCurvedEdge casts this to PlotCanvas to read plotWidth and plotHeight, so it must hold a
    * PlotCanvas whenever curved edges are drawn.
    */
   public ViewMapper canvas;
   /**
    * Width at which drawThickPolygon falls back to a plain Graphics.drawPolygon; drawCurvedEdge
    * draws nothing for widths below it.
    */
   public static int scale2 = 1;

   public Color lineColor;
   /**
    * When true, drawThickPolygon sends its quads through clipPolygon instead of
    * Graphics.fillPolygon, and chooseItemColor skips dimming.
    */
   public boolean clipToGrid = false;
   public boolean blendEnabled;
   public int labelHeight;
   public boolean reversed;
   public boolean hasExtra;
   public boolean drawEnabled;
   public Face[] endPoints;
   public boolean hideAll;
   public boolean useAltWidth;
   public boolean reverse;
   public boolean hasPrimary;
   public Color[] colorPalette;         // per-index colors used when no palette blending applies
   /**
    * Rows 0 and 1 hold the R, G and B values (0-255) of the two end colors that drawCurvedEdge
    * packs into opaque ARGB when interpolateIndex is set.
    */
   public int[][] colorRows;
   public float[][] shading;
   public float[][] shadingAlt;
   public int[] faceIndex;
   public int[] sortIdx;
   public PdVector[] texCoords;
   public PdVector[] edgeTo;
   public double[] cachedValues;
   public float colorStepA[] = new float[3];
   public float colorStepB[] = new float[3]; // per-pixel RGB step along a shaded line
   public float colorStart[] = new float[6];
   public float colorStep[]  = new float[6];
   /**
    * Turns on per-pixel blending from color1 to color2 in the line drawers; in chooseItemColor it
    * also decides between mixing two palette entries and using one directly.
    */
   public boolean interpolateIndex;
   public boolean dashed2;
   public boolean drawOutline;

   public boolean altColors;

   /**
    * Passed to ColorParam.blendColor scaled by (1 - alpha) when fading out, so alpha 0.25 gives
    * 200 * 0.75 = 150.
    */
   public double fadeDistance = 200.0;
   public boolean dimmed;
   public float alpha;

   public PdVector workVector;

   public boolean fadeIn;
   /**
    * Added by computeInset only when useAltWidth is set and hideAll is not.
    */
   public int count;

   // RGB values of the line end colors, in 0-255 range; startRgb advances along the line
   public float startRgb[];
   public float endRgb[];

   public Font[] fonts;
   public int fontScale;

   public int[][] edgeTable; // vertex index triples produced by triangulate
   public int[] nextIndex;  // linked list for polygon traversal
   public PdVector[] deltaList; // polygon vertices passed to Vector3.computeAreas
   public double[] areas; // values from Vector3.computeAreas
   public boolean hasNormals;
   /**
    * Both line drawers swap activeMode to defaultMode while plotting and put the old value back
    * when they finish.
    */
   public int activeMode;
   public int defaultMode;
   /**
    * drawCurvedEdge sets this to 2 * |defaultMode| while drawing the end caps, then restores it.
    */
   public int depthOffset;

   // reused quad buffers for thick polygon outlines
   public int[] polyX;   // screen x coords
   public int[] polyY;   // screen y coords
   /**
    * In the clipToGrid path of drawThickPolygon these slots receive the z values of the quad
    * corners.
    */
   public int[] colors;  // per-vertex color values

   public PdVector screenPoint;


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
      // and the choice falls through to itemColors or defaultColor.
      int idx = links[item].colorIndex[pt];
      if (perItemColor && altColors) {
         if (idx == -1 || !interpolateIndex) {
            // mix the palette color with the next one
            idleColor = ColorControl.blend(0.5, palette[idx], 0.5, palette[idx+1]);
         } else {
            idleColor = palette[idx];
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
         rgb = palette[index[i]].getRGB();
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
      if (width == scale2) {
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
            colors[0] = zarray[i];   colors[1] = zarray[i];   colors[2] = zarray[i+1];   colors[3] = zarray[i+1];
            // hasNormals is forced false for the clipPolygon call, which gets null for its
            // remaining array arguments, and is restored afterward so later drawing sees the
            // caller's setting.
            boolean hadNormals = hasNormals;
            hasNormals = false;
            clipPolygon(polyX, polyY, colors,               4,            null,          item,          null,          null);        // clip and draw the quad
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
            colors[0] = zarray[n];   colors[1] = zarray[n];   colors[2] = zarray[0];   colors[3] = zarray[0];
            boolean hadNormals = hasNormals;
            hasNormals = false;
            clipPolygon(polyX, polyY, colors,               4,            null,          item,          null,          null);        // clip and draw the quad
            hasNormals = hadNormals;
         }
      }
   }

   // Bresenham line with depth, three pixels wide across the minor axis.
   private void drawShadedLine(int x1, int y1, int z1, int x2, int y2, int z2, int color1, int color2, int start) {
      int lineColor = color1;
      // The mode swap is undone only at the end of the method, so every return path must pass
      // through the restore.
      int oldMode = activeMode;
      activeMode = defaultMode;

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
      activeMode = oldMode;
   }

   // Bresenham line with depth, one pixel wide.
   private void drawShadedLineFast(int x1, int y1, int z1, int x2, int y2, int z2, int color1, int color2) {
      int lineColor = color1;
      int oldMode = activeMode;
      activeMode = defaultMode;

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
      activeMode = oldMode;
   }

   private void drawCurvedEdge(int edgewidth,int x1, int y1, int z1, int x2, int y2, int z2, int color,boolean drawCaps) {
      // Widths below scale2 draw nothing, and the end caps are skipped too.
      if (edgewidth < scale2)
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
            // ColorParam.scaleColor with the line's height, and color2 follows color1 unless it is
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
         depthOffset = 2*Math.abs(defaultMode);
        drawCircle(x1, y1, 1 + (edgewidth >> 1),color, z1);
        drawCircle(x2, y2, 1 + (edgewidth >> 1),color, z2);
         depthOffset = oldOffset;
         lighted = wasLighted;
      }
   }

   /**
    * Splits a polygon into triangles by repeatedly cutting off the vertex with the
    * largest value from {@link Vector3#computeAreas}.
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
         deltaList = PdVector.resize(deltaList,nVerts*2,3);
      // Each pass unlinks one vertex, so n vertices yield n - 3 triangles here plus the final one:
      // a pentagon gives rows 0 and 1 in the loop and row 2 after it.
      while (j < nVerts - 3) {
        h = nVerts - j;
        runner = head;
          for (i = 0; i < h; i++) {
             // The h remaining vertices are copied in list order, starting at head, with z set to
             // 0.
             deltaList[i].setPoint(px[runner], py[runner], 0.0);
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
         case 101: return dashed2;
         default: return super.getBooleanAttribute(index);
      }
   }

   public void setBooleanAttribute(int index, boolean f) {
      // Indices without a case here, such as 66, 67, 75-79, 92 and 98, are passed to the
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
         case 99: autoScale = f; break;
         case 100: autoRange = f; break;
         case 101: dashed2 = f; break;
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
         // Name and style are copied from StringTable.fontAt(k) and only the size is multiplied,
         // so size 12 with mul 2 becomes 24.
         fonts[k] = new Font(f.getName(), f.getStyle(), f.getSize() * mul);
      }
   }
}
