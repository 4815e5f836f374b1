/*
 * Projects a node, link and face model to screen coordinates and draws it with AWT, including
 * clipping, depth cueing, lighting tints, arrowheads, labels and per-vertex color interpolation.
 * attachModel must run first: it binds the backing model and derives the cached flags (marks,
 * visibility, color options, crease flags) that the draw methods test. computeDepthRange then
 * fills pointList with projected node coordinates, which drawLink, drawSegments and selectInRect
 * read. The draw methods share scratch state through fields such as px, py, depth, colorRows and
 * clippedSegment, so they assume one draw at a time, and the temporary mode changes they make are
 * always restored before they return.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Extends Plot3DBase, whose node, link and face arrays, counts, option flags and transform helpers
 * are used throughout.
 */
public final class GraphRenderer extends Base {
    /* rendering surface and backing model */
    public ViewMapper canvas;
    public Base backing;
    /**
     * Multiplier applied to every line width and minimum width in pixels, e.g. outlines are at
     * least 4*scale for links and 2*scale for faces.
     */
    public int scale = 1;
    public Color lineColor;
    public boolean forceRefresh;
    /**
     * Two-point copy of the untransformed base bounds, rewritten by every computeBounds call that
     * has nodes.
     */
    public PdVector[] lastBounds;
    public Face[] labelPoints;
    public Face tmpVec;
    public int dimension;
    public int[] pixelColors;
    public boolean clipToGrid = false;
    public Face scratchPoint;
    public int auxIndex;
    public boolean hasOverlays;
    public boolean selectedChanged;   /* some node is labeled/hilited */
    public int labelHeight;
    public boolean linksMarked;       /* some link is labeled/hilited */
    public boolean hasExtra;
    public boolean markSelection;       /* some face is labeled/hilited */
    public boolean drawEnabled;
    /**
     * Each row holds at least x, y and depth, filled by computeDepthRange and resized by
     * setNodeCount.
     */
    public Face[] pointList;     /* projected screen coords per node */
    public boolean hideAll;
    public boolean useAltWidth;
    public boolean reverse;
    public boolean hasPrimary;
    public Color[] colorPalette;
    public int[] px = new int[maxVertices];     /* projected screen x */
    public int[] py = new int[maxVertices];     /* projected screen y */
    public int[] depth = new int[maxVertices];  /* projected screen z */
    public PdVector[] bounds;          /* clip box [min, max] */
    public PdVector[] layers;          /* segment end points in model space */
    /**
     * drawLink and drawFace write four rows here: rows 0 and 1 for the two end points, rows 2 and
     * 3 mirroring them in reverse order.
     */
    public int[][] colorRows;         /* per-vertex color rows for gradients */
    public int[] faceIndex;
    public double[] cachedValues;     /* clip interval scratch */
    public float[] colorStart = new float[6];
    public boolean interpolateIndex;
    public boolean applyShade = false;
    public boolean flatShading;
    public boolean drawOutline;
    public boolean altColors;
    /**
     * Used by drawFace as fadeDistance*(1-alpha) when boundary edges fade without fill, e.g.
     * 200*(1-0.25) = 150.
     */
    public double fadeDistance = 200.0;
    public boolean clipped;    /* the current segment was clipped */
    public boolean dimmed;
    public boolean edgeCulling;
    public boolean clampToBounds;
    public boolean hasDepthBuffer;
    public boolean extraOption;
    public boolean secondaryOption;
    /**
     * Provides per-face values that drawSegments compares against threshold.
     */
    public MathUtil range;
    public float alpha;
    public float threshold;
    public PdVector origin;
    public PdVector tmpPt1;
    public PdVector tmpPt3;
    public PdVector head;
    public PdVector centerPoint;
    public boolean fadeIn;
    public boolean depthCueing;       /* scale line widths by depth */
    public boolean[] flags;           /* marks nodes bounding a crease edge */
    public boolean clipped2;          /* some node is marked in [flags] */
    public int count;
    /**
     * For segment i, segmentLinks gives its link index and segmentOffsets the distance back to the
     * link's first segment; e.g. offset 5 at i = 7 means segment 2 of that link.
     */
    public Face tmpI2;
    public Face tmpI3;
    public boolean showLines;
    /**
     * Screen depth range of the projected nodes, written by computeDepthRange.
     */
    public int minZ;
    public int maxZ;
    public float[] shadeBuffer;
    public int auxCount;
    public int pendingCount;
    public int[] colorIndices;
    public boolean strokeEnabled;
    public boolean edgeFading;
    public PdVector[] auxPoints;
    public boolean hasNormals;
    public boolean depthLimited;
    public int depthLimit;
    public boolean cullFlagged;
    public boolean hasSpecialLight;
    /**
     * Despite the name, the array holds light sources passed to accumulateLighting.
     */
    public Gradient[] clipPlanes;  /* current light sources */
    public float[] ambientScale;
    public float[] ambientOffset;
    public PdVector lightPoint;

    public static int MODE_DEFAULT = 1;
    public static int MODE_TRIPLE = 3;
    public static int MODE_POINT = 4;
    public static int MODE_SPACED_PLUS = 5;
    public static int MODE_ZERO_A = 6;
    public static int MODE_ZERO_B = 7;
    public static int MODE_EIGHT = 8;

    public int[][] edgeIdx;     /* saved color rows while iterating edges */
    public int[] edgeFlags;     /* reusable color-row components */

    /** Computes the bounds of the nodes, transformed if a view or model transform applies. */
    public PdVector[] computeBounds(boolean refresh) {
        // With no nodes there are no bounds, and callers receive null.
        if (pointCount == 0) {
            return null;
        }
        PdVector[] box = super.computeBaseBounds();
        this.lastBounds[0].set(box[0]);
        this.lastBounds[1].set(box[1]);
        boolean viewTransform = hasViewTransform();
        boolean modelTransform = hasModelTransform();
        // Transformation is skipped only when neither transform applies and viewMode is 3 or 1;
        // the base box is then returned as is.
        int transformed = !viewTransform && !modelTransform && (viewMode == 3 || viewMode == 1) ? 0 : 1;
        if (transformed == 0) {
            return box;
        }
        // The base box is cloned so that resetting min and max does not alter the array returned
        // by computeBaseBounds.
        PdVector min = (PdVector) box[0].clone();
        PdVector max = (PdVector) box[1].clone();
        // Starting at the extreme values makes the first node set both corners, after which each
        // coordinate only widens the box.
        min.fill(Double.MAX_VALUE);
        max.fill(Double.NEGATIVE_INFINITY);
        this.origin.fill(0.0);
        for (int i = 0; i < pointCount; ++i) {
            if (transformed != 0) {
                this.tmpPt1.set(vertices[i]);
                // Each node is mapped through the rotation and offset matrices into tmpPt3 before
                // being compared, so the box covers the transformed positions.
                buildModelMatrix(this.tmpPt3, this.tmpPt1, viewMatrix, worldMatrix);
            } else {
                this.tmpPt3.set(vertices[i]);
            }
            for (int d = 0; d < dimension; ++d) {
                if (min.coords[d] > this.tmpPt3.coords[d]) {
                    min.coords[d] = this.tmpPt3.coords[d];
                }
                if (max.coords[d] < this.tmpPt3.coords[d]) {
                    max.coords[d] = this.tmpPt3.coords[d];
                }
            }
        }
        // Coordinates from spatialDims up to dimension-1 of the stored base bounds are zeroed,
        // walking down from the highest dimension.
        for (int d = dimension - 1; d >= dim; --d) {
            this.lastBounds[0].setCoord(d, 0.0);
            this.lastBounds[1].setCoord(d, 0.0);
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
        int l = this.tmpI2.get(i);
        int i0 = i - this.tmpI3.get(i);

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
                this.buildModelMatrix(this.layers[i1], vertices[links[l].values[i0+i1]], this.viewMatrix, this.worldMatrix);
                /* test if [i1]-th end point lies inside the clip box */
                for (i2 = 0; i2 < 3; ++i2) {
                    if ( this.layers[i1].coords[i2] < this.bounds[0].coords[i2] - 1e-10
                      || this.layers[i1].coords[i2] > this.bounds[1].coords[i2] + 1e-10)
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
                if (!(this.bounds[0].coords[i2] > this.bounds[1].coords[i2])) {
                    this.clipEdge(this.layers, this.cachedValues, i2, this.bounds[0].coords[i2], this.bounds[1].coords[i2]);
                }
                clipped = true;
                /* construct the (clipped) screen coordinates: */
                for (int i2 = 0; i2 < numVertices; ++i2) {
                    // A parameter that moved away from its end value means that end was cut; the
                    // new point is the blend, e.g. t = 0.25 gives 0.75*p0 + 0.25*p1, projected
                    // again with the canvas matrix.
                    if (this.cachedValues[i2] != i2) {
                        this.tmpPt3.combine(1.0 - this.cachedValues[i2], this.layers[0]
                                     , this.cachedValues[i2], this.layers[1]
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

        boolean labels = links[l].getMarker() != null;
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
                accumulateLighting(vertices[i1], vertexNormals[i1], this.clipPlanes);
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
                        if ((arrowAtStart && i1 == 0) || (arrowAtEnd && i1 == 1))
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
                String s = links[l].getLabel();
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

    /** Sets the value of a link and updates the backing model.
     * @param l0	index in the link list
     * @param v0	new value
     */
    public void setLinkValue( int l0, int v0) {
        // The link and the backing model are updated together so both hold the same value.
        links[l0].setValue(v0);
        this.backing.setLinkValue( l0, v0);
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
            int y0 = this.labelPoints[1].values[1];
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
            ||   vertices[i].getMarker() != null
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
            || links[i].getMarker() != null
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
            || polygons[i].getMarker() != null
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
        // crease angle of at most pi.
        if ((this.interpolateIndex || !perVertexShade) && creaseAngle <= Math.PI && faceCount > 0 && faceNormals != null) {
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
    public void setNodeCount( int n) {
        // Capacity changes only when it actually differs, leaving existing projected points alone
        // otherwise.
        if (this.vertexCapacity == n) return;
        super.setNodeCount( n);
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
                this.buildModelMatrix( this.tmpPt3, vertices[i], rotation, worldMatrix);
            else
                this.tmpPt3.set( vertices[i]);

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
                // A point is skipped when an adjacent face's range value exceeds the threshold; a
                // -1 neighbor never causes a skip.
                if ((i0 != -1 && this.threshold < this.range.valueAt(i0))
                || (i1 != -1 && this.threshold < this.range.valueAt(i1))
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
            accumulateLighting( this.vertices[this.polygons[f].values[0]], faceNormals[f], this.clipPlanes);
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
            for (int l = 0; l < nFaceEdges; ++l)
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
                            accumulateLighting( this.vertices[i2], this.vertexNormals[i2], this.clipPlanes);
                            c1 = tintColor(c1, this.ambientScale, this.ambientOffset);
                        }
                        int rgb = c1.getRGB();
                        this.edgeFlags[0] = (rgb >> 16)&0xff;
                        this.edgeFlags[1] = (rgb >> 8)&0xff;
                        this.edgeFlags[2] = rgb&0xff;
                        this.colorRows[0] = this.edgeFlags;
                        int i3 = this.polygons[f].values[i1];
                        c = this.pickColor( f, i3);
                        if (applyShade && this.vertexNormals != null) {
                            accumulateLighting( this.vertices[i3], this.vertexNormals[i3], this.clipPlanes);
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
                        accumulateLighting( this.vertices[i2], this.vertexNormals[i2], this.clipPlanes);
                        c = tintColor(c, this.ambientScale, this.ambientOffset);
                    } else if (this.applyShade && faceNormals != null) {
                        accumulateLighting( centerPoint, faceNormals[f], this.clipPlanes);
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
            for (int l = 0; l < nFaceEdges; ++l)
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
    public void setLabelStyles( Gradient[] l0) {

        // The array is kept as given; a null or empty array leaves hasSpecialLight false.
        this.clipPlanes = l0;
        this.hasSpecialLight = false;

        if (this.clipPlanes == null || this.clipPlanes.length == 0) {
        } else {
            for (int i = 0; i < this.clipPlanes.length; ++i) {
                // The scan stops at the first enabled source whose index is 2 or 3; disabled
                // sources never set the flag.
                if (this.clipPlanes[i].enabled) {
                    if (l0[i].index == 2 || l0[i].index == 3) {
                        this.hasSpecialLight = true;
                        break;
                    }
                }
            }
        }
    }
}
