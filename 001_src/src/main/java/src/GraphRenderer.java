/*
 * Rasterizes a graph of points, links (polylines) and nodes into a pixel grid and a Graphics
 * context, building on the shared state of Plot3DBase. computeDepthRange prepares a frame: it
 * stores the perspective matrix, decides whether vertices pass through buildModelMatrix, projects
 * the two unit corners, refreshes point and edge flags and, when overlays are on, fills cellGrid
 * through renderLights. paint is then called once per drawable index, and that index is split in
 * order across points, nodes and the edge segments that countEdgeSegments enumerates. Every
 * selection flag change is mirrored into the backing Canvas2. Many Vector3 and IntList fields are
 * scratch buffers reused by each call, so calls must not overlap.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

public final class GraphRenderer extends Base {
   public ViewMapper canvas;
   public Base backing;
   public int scale = 1;
   public boolean dirtyA;
   /**
    * Two corner vectors that reset fills with -1 and 1 in every component; computeDepthRange
    * projects them into projectedCorners.
    */
   public PdVector[] unitCorners;
   public Face[] projectedCorners;
   public Face indexBuffer;
   public int dimension;
   /**
    * Last link touched by setEdgeFlag, or -1 after setLinkValue.
    */
   public int selectedLink;
   /**
    * Last node touched by setVertexFlag, or -1 after unsetVertexFlag.
    */
   public int selectedNode;
   /**
    * ARGB samples given to setGrid; smoothPixel addresses them row-major with rows flipped, as
    * (gridHeight - y - 1) * gridWidth + x.
    */
   public int[] pixelColors;
   public int gridWidth;
   public int gridHeight;
   public PdVector[] edgeVectors;
   public float[][] coefficients;
   public int rowWidth;
   public int height;
   public int fadeMask;
   public float alpha2;
   public boolean blendEnabled;
   public boolean hasOverlays;
   public boolean selectedChanged;
   public int segmentCount;
   public boolean reversed;
   public boolean hasExtra;
   public boolean antiAlias;
   public boolean dimmed;
   public Face[] pointList;
   public Face[] endPoints;
   public Face[] edgeStates;
   /**
    * Per layer, then per point or node, the projected glyph anchor that renderLights writes and
    * drawBars reads.
    */
   public Face[][] cellGrid;
   public boolean showAllPoints;
   public boolean showVisiblePoints;
   public boolean showNodes;
   public boolean showEdges;
   public Color[] colorPalette;
   public PdVector[] bounds;
   public PdVector[] extraVectors;
   public float[][] shadeValues;
   /**
    * Two point indices drawn after an edge in paint; -1 marks an empty slot.
    */
   public int[] highlightedPoints;
   public boolean clampToBounds;
   public boolean forceRefresh = false;
   public boolean hasZComp;
   public boolean hideAll;
   public boolean drawEnabled;
   public double fadeDistance = 200.0;
   public boolean active;
   public int[] sizes;
   public boolean hasEdge;
   public boolean clampToBounds;
   public boolean applyShade;
   public boolean hasDepthBuffer;
   public boolean mirror;
   public boolean hasEntryColor;
   public double depthNear;
   public double depthFar;
   public Quadrilateral quadrilateral;
   public Dimension canvasSize;
   public float alpha;
   public float threshold;
   public PdVector cornerTmp;
   public PdVector tmpPt1;
   public PdVector tmpPt3;
   public PdVector tmpPt4;
   public PdVector auxVector;
   public PdVector tmpPt;
   public PdVector tmpPt2;
   public PdVector lightD;
   public Face currentPoly;
   /**
    * fillRowSpan and drawCircle treat cellIndex.length - 1 as the exclusive limit on row numbers.
    */
   public int[][] cellIndex;
   public boolean depthCueing;
   public boolean[] pointMask;
   public Face visiblePoints;
   public int visiblePointCount;
   /**
    * Filled by countEdgeSegments with the owning link of each segment.
    */
   public Face tmpI2;
   /**
    * Filled by countEdgeSegments with the running start offset of the link that owns each segment.
    */
   public Face tmpI3;
   public PdVector origin;
   public Matrix perspectiveMatrix;
   public boolean useTransform;
   public float[] depthValues;
   public int edgeColor;
   public int fillColor;
   public transient PixelGrabber grabber;
   public boolean alternate;
   public boolean path;
   public boolean edgeMode;
   public PdVector[] cornerPoints;
   public boolean hasNormals;
   public boolean sortDepth;
   public boolean specularEnabled;
   public float[] specularColor;
   public float[] ambientScale;
   public float[] ambientOffset;
   public PdVector normalVec;
   public PdVector tmpPt5;
   public int colorB;
   public static int MODE_SPACED_PLUS = 5;
   /**
    * Per-channel running sums used by smoothPixel.
    */
   public int[] tmpCounts;
   /**
    * Neighbour pixel indices used by smoothPixel: four in 2x2 mode, eight in 3x3 mode.
    */
   public int[] octant;
   /**
    * centerX, centerY and focal record the centre and rounded radius of the last circle drawn by
    * drawCircle.
    */
   public int centerX;
   public int centerY;
   public float focal;

   /**
    * Plots the inclusive span fromX..toX on row y. A row outside 0 to cellIndex.length - 2 is
    * skipped as a whole, columns go to plotPixel as given, and fromX > toX draws nothing.
    */
   private void fillRowSpan(int fromX, int toX, int y, int depth, int color) {
      if (y >= 0 && y < this.cellIndex.length - 1) {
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
      int count = this.countLinks();
      if (count != 0) {
         for(int link = 0; link < count; ++link) {
            if (this.links[link].hasFlag(1)) {
               int size = this.links[link].size();

               for(int n = 0; n < size; ++n) {
                  int point = this.links[link].data[n];
                  if (rectangle.contains(this.pointList[point].data[0], this.pointList[point].data[1])) {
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
    * Starts from baseWidth, scaled per index when hasWidthScale is set, then widens emphasised
    * lines. Without flat shading, widths under 1 are replaced by fixed values and other widths get
    * offsets: base 0.5 with only first set gives 1.0, base 2 with both set gives 5, and base 2
    * when selected gives 6. With flat shading the width is multiplied instead: 2 with both set
    * gives 2.6, and selected gives 2.8. The result is finally multiplied by scale.
    */
   private double computeLineWidth(int index, boolean selected, boolean highlighted, boolean first, boolean second) {
      double width = this.edgeWidth;
      if (this.hasWidthScale) {
         width = this.edgeWidth * this.widthScale.get(index);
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
            if (x >= -r && x < this.rowWidth + r && y >= -r && y < this.cellIndex.length - 1 + r) {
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
         this.cornerPoints = PdVector.grow(this.cornerPoints, this.sampleCount, 3);
         if (this.canvasSize != null) {
            int size = (this.canvasSize.height + this.canvasSize.width) * 2;
            this.edgeVectors = PdVector.grow(this.edgeVectors, size, 3);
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
    * scaled by polyScale, may pass through buildModelMatrix when useTransform is set, and is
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
                        this.tmpPt1.scaleAdd(this.vertices[point], this.polyScale[layer] * this.polyVerts[layer][point].data[0], this.altPoints[point]);
                     } else if (type == this.dim) {
                        this.tmpPt1.scaleAdd(this.vertices[point], this.polyScale[layer], this.polyVerts[layer][point]);
                     } else {
                        this.tmpPt1.copy(this.polyVerts[layer][point]);
                        this.tmpPt1.scaleAdd(this.vertices[point], this.polyScale[layer], this.tmpPt1);
                     }

                     if (this.useTransform) {
                        this.buildModelMatrix(this.tmpPt3, this.tmpPt1, transform, this.worldMatrix);
                     } else {
                        this.tmpPt3.copy(this.tmpPt1);
                     }

                     this.transformVertex(this.cellGrid[layer][point], this.tmpPt3, model);
                  }
               } else {
                  for(int node = 0; node < this.faceCount; ++node) {
                     // A node's position is the average of the offsets of its member points, held
                     // in lightD.
                     this.averageInto(this.lightD, this.polygons[node].data, this.vertices, this.dim);
                     this.tmpPt1.scaleAdd(this.lightD, this.polyScale[layer], this.polyVerts[layer][node]);
                     if (type == 1 && this.altNodes != null) {
                        this.tmpPt1.scaleAdd(this.lightD, this.polyScale[layer] * this.polyVerts[layer][node].data[0], this.altNodes[node]);
                     } else if (type == this.dim) {
                        this.tmpPt1.scaleAdd(this.lightD, this.polyScale[layer], this.polyVerts[layer][node]);
                     } else {
                        this.tmpPt1.copy(this.polyVerts[layer][node]);
                        this.tmpPt1.scaleAdd(this.lightD, this.polyScale[layer], this.tmpPt1);
                     }

                     if (this.useTransform) {
                        this.buildModelMatrix(this.tmpPt3, this.tmpPt1, transform, this.worldMatrix);
                     } else {
                        this.tmpPt3.copy(this.tmpPt1);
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

            this.averageInto(this.currentPoly, this.polygons[node].data, this.pointList, this.dimension);
            this.drawOutlinedPolygon(graphics, this.polyWidth[layer] * this.scale, this.currentPoly.data[0], this.currentPoly.data[1], this.currentPoly.data[2], this.cellGrid[layer][node].data[0], this.cellGrid[layer][node].data[1], this.cellGrid[layer][node].data[2], this.polyDashed[layer], color, false);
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
    * are rebuilt. Buffers are sized from dim and screenDim, so those must already be set. fadeMask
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
      this.edgeStates = null;
      this.cellGrid = null;
      Color magenta = Color.magenta;
      this.unitCorners = PdVector.grow(this.unitCorners, 2, this.dim);
      this.unitCorners[0].fill(-1.0D);
      this.unitCorners[1].fill(1.0D);
      this.projectedCorners = Face.grow(this.projectedCorners, 2, this.dimension);
      this.basePoint = this.allocVector();
      this.basePoint.fill(0.0D);
      this.indexBuffer = new Face(this.dimension);
      this.lightD = new PdVector(this.dim);
      this.currentPoly = new Face(this.dimension);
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
                  int point = groups[group].data[n];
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
         this.buildModelMatrix(this.tmpPt3, position, this.viewMatrix, this.worldMatrix);
      } else if (this.specularEnabled) {
         this.tmpPt3.copy(position);
      }

      if (this.specularEnabled) {
         // normalVec becomes the unit direction from the transformed position toward origin, and
         // is computed only when specular is enabled.
         this.normalVec.subtract(this.origin, this.tmpPt3);
         this.normalVec.normalize();
      }

      if (this.useTransform) {
         // With a transform in use, the normal is carried through the same matrix by transforming
         // position + pointScale * normal, subtracting the transformed position and renormalising.
         this.tmpPt1.scaleAdd(position, this.pointScale, normal);
         this.buildModelMatrix(this.tmpPt4, this.tmpPt1, this.viewMatrix, this.worldMatrix);
         this.tmpPt4.subtract(this.tmpPt3);
         this.tmpPt4.normalize();
         this.tmpPt3.copy(this.tmpPt4);
      } else {
         this.tmpPt3.copy(normal);
      }

      if (this.dim < 3) {
         // In 2D the z component of the normal is forced to 1.
         this.tmpPt3.data[2] = 1.0D;
      }

      for(int light = 0; light < lights.length; ++light) {
         if (lights[light].enabled) {
            float[] rgb = lights[light].getColorArray();
            float intensity = (float)lights[light].getIntensity();
            if (lights[light].index == 0) {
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

               if (lights[light].index == 6) {
                  diffuse = (diffuse + 1.0F) / 2.0F;
               }

               float weighted = diffuse * intensity;
               channel = 0;

               do {
                  this.ambientScale[channel] += weighted * rgb[channel] * 0.85F;
               } while(++channel < 3);

               boolean hasSpecular = false;
               if (lights[light].index == 2 || lights[light].index == 3) {
                  hasSpecular = true;
               }

               if (hasSpecular) {
                  this.tmpPt5.subtract(this.normalVec, lights[light].direction);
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
    * transform, world matrix or lock flag is present. Then come paintPass1, the corner projection,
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
            this.cornerTmp.copy(this.unitCorners[corner]);
            this.transformVertex(this.projectedCorners[corner], this.cornerTmp, model);
         } while(++corner < 2);

         this.lockFlags = savedLock;
      }

      // Labels are switched off when no label texts exist.
      if (this.hasLabels && this.labelTexts == null) {
         this.hasLabels = false;
      }

      if (this.needsBounds || this.dirtyA || this.dirtyB || !this.hasBounds || this.dirtyC) {
         this.updatePointFlags(model, transform);
      }

      if (this.dirtyD || this.dirtyA || this.dirtyB || !this.hasBounds || this.dirtyC || this.dirtyE) {
         this.updateEdgeFlags(model, transform);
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
    * rowWidth of 0 makes drawCircle draw nothing.
    */
   public void setSize(int width, int height, int[] sizes) {
      this.rowWidth = width;
      this.height = height;
      this.sizes = sizes;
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
    * contribute none. For links of 3 and 4 points the count is 5, tmpI2 becomes 0,0,1,1,1 and
    * tmpI3 becomes 0,0,2,2,2. Must run before paint, whose edge range is bounded by segmentCount.
    */
   public int countEdgeSegments() {
      this.segmentCount = 0;

      for(int link = 0; link < this.linkCount; ++link) {
         if (this.links[link] != null) {
            this.segmentCount += Math.max(this.links[link].size() - 1, 0);
         }
      }

      this.tmpI3.resize(this.segmentCount);
      this.tmpI2.resize(this.segmentCount);
      int segment = 0;
      int start = 0;

      for(int link = 0; link < this.linkCount; ++link) {
         if (this.links[link] != null) {
            int count = Math.max(this.links[link].size() - 1, 0);

            for(int n = 0; n < count; ++n) {
               this.tmpI2.data[segment] = link;
               this.tmpI3.data[segment] = start;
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
      return this.visiblePoints.data;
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
         if (rectangle.contains(this.pointList[point].data[0], this.pointList[point].data[1])) {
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
               selected.put(next++, point);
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
