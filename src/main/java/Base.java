import java.awt.Color;
import java.util.Arrays;
import java.util.BitSet;

/**
 * A geometry: points of a given dimension, faces (polygons) and curves (links, polylines) as
 * index lists, colours, display settings and optional view and local transforms. The type tells
 * what the geometry is: 30 a point set, 31 a polygon, 32 a polygon set (curves), 33 an element
 * set (faces). Changes arrive through propagate, as in every PsObject; init is the setup
 * hook that subclasses extend. The renderer, a Base itself, reads most display fields directly.
 */
public class Base extends PsObject {
	/** Type of the geometry: 30 point set, 31 polygon, 32 polygon set, 33 element set. */
	public int type;
	/** Number of coordinates of each point. */
	public int dim;
	/** The points; the first pointCount are in use, vertexCapacity are allocated. */
	public PdVector[] vertices = new PdVector[0];
	public int pointCount, vertexCapacity;
	/** Per point: normal (three coordinates, see ensureVertexNormals), second normal, vector, texture coordinate. */
	public PdVector[] vertexNormals, altNormals, vectors, vertexTex;
	/** Per point and per face an alternative position. */
	public PdVector[] altPoints, altNodes;
	/** Texture coordinate per corner of each face. */
	public PdVector[][] cornerTex;
	/** The faces; the first faceCount are in use, polygonCapacity are allocated. */
	public Face[] polygons = new Face[0];
	public int faceCount, polygonCapacity;
	/** Number of indices of each face, -1 when it varies. */
	public int sides = -1;
	/** Per face its normal, and its neighbouring faces, -1 where there is none (see buildFaces). */
	public PdVector[] faceNormals;
	public Face[] faceNeighbors = new Face[0];
	/** The curves (links); the first linkCount are in use. The edges of a polygon. */
	public Face[] links = new Face[0];
	public int linkCount;
	/** Number of indices of each curve, -1 when it varies. */
	public int curveSides = -1;
	/** Largest number of corners of one face the renderer's scratch arrays hold, and their size. */
	public int maxVertices = 16, capacity = 16;
	/** Current layer. */
	public int layer;
	public PdVector basePoint;
	/** The view transform and the local transform (4x4, column vectors), null when not applied. */
	public Matrix viewMatrix, worldMatrix;
	public int viewMode, coordSystem, projectionMode, lockFlags, pointLimit, renderMode;
	public double normalScale, vectorScale, pointScale;
	/** Data the geometry carries for its display. */
	public Object data;
	public String caption;
	public boolean active;

	/** Colours per point, face, curve and edge; null when not used. */
	public Color[] vertexColors, faceColors, linkColors, edgeColors, polygonColorArray, colorCache;
	/** Colours of all points, faces, curves, edges, lines and the back side. */
	public Color vertexColor, pointColor, faceColor, polygonColor, edgeColor, lineColor, backColor;
	/** Base colour and the display's default, highlight and selection colours. */
	public Color foreground, defaultColor, defaultPointColor, defaultPolygonColor, boundaryColor, highlightColor,
		selectColor, selectionColor, pointSelectionColor, uniformColor, vectorColor;
	/** Further colours by slot; a text sets slots 0 and 5 to its colour. */
	public Color[] colors = new Color[6];
	public boolean useNodeColors, useFaceColors, useLinkColors, useEdgeColors, usePolygonColors,
		usePolygonColorArray, useUniformColor, useSelectColor, colorByItem, colorPerNode, colorPointsByVertex,
		perItemColor, faceVertexColors, mixColors, noFade;
	public boolean vertexColorsUsed, vertexShading, polygonShading, curveShading, shaded, lit;
	/** Opacity, 1 opaque. */
	public double alpha = 1.0;
	public boolean transparent;

	/** Widths and sizes; widthScale gives a factor per element where variableWidth or hasWidthScale is set. */
	public double pointSize = 1.0, thickness = 1.0, lineWidth = 1.0, edgeWidth = 1.0, strokeWidth = 1.0,
		faceLineWidth = 1.0, boundaryLineWidth = 1.0, vectorWidth = 1.0, radius = 1.0;
	public PdVector widthScale;
	public boolean variableWidth, hasWidthScale, vectorArrowheads;

	/** What is drawn. */
	public boolean facesVisible, gridVisible, pointsVisible, outlineVisible, doubleSided = true, filled, antialias,
		buffered = true, customName, boxTransformable;
	public boolean showPoints, showHidden, showVectors, showNormals, showLabels, showNames, showCaption, showName,
		showBackFaces, cullBackFaces, fillPolygons, drawOutlines, outlineSelected, forceStroke, strokeColors,
		drawFaceEdges, drawBoundaryEdges, drawFaceIds, drawFaceLabels, faceGroupsEnabled, linksVisible,
		arrowAtStart, arrowAtEnd, outlinePoints, hasArrowHead, hideNonSelected, normalsMissing, alphaEnabled,
		segmentsAll, segmentsSelected, segmentsPicked, markPolygons, labelsAll, labelsPolygons, labelIndices,
		labelByIndex, autoLabels, linkLabelsShown, linkLabelsEnabled, linkIdsShown, segmentIdsShown,
		linkMarksEnabled, nodeMarksEnabled, highlightEnabled;
	/** Faces meeting at a sharper angle (radians) than this show their crease. */
	public double creaseAngle;
	public int alphaCount;
	public boolean[] alphaFlags;
	/** Switches of the attribute table. */
	public boolean useDepth, showFaces, smoothShading, showGrid, showAxes, showLegend, showTitle, invertY, invertX,
		showVertices, lightEnabled, shadowEnabled, wireframe, useStencil, useTransparency, labelsOnTop,
		labelsBold, labelItalic, showTicks, showMinor, alignLeft, alignRight, alignTop, alignBottom, hoverEnabled,
		selectEnabled, dragEnabled, zoomEnabled, panEnabled, rotateEnabled, lighted, autoScale, autoRange,
		logScale;
	/** State of the display between frames. */
	public boolean dirtyB, dirtyC, dirtyD, dirtyE, hasBounds, needsBounds, depthDirty, hasDepthRange, hasLabels,
		pointsShown, selectionShown;
	public Object labelTexts;

	/**
	 * Overlay layers, polyCount of them (segmentCapacity allocated): per layer whether it is
	 * shown, whether it hangs on faces (else on points), its vectors per point or face, scale,
	 * colour or colours, width and arrow head.
	 */
	public int polyCount, segmentCapacity;
	public boolean[] polyVisible = new boolean[0], polyFill = new boolean[0], polyColorOverride = new boolean[0],
		polyDashed = new boolean[0];
	public PdVector[][] polyVerts = new PdVector[0][];
	public double[] polyScale = new double[0], polyWidth = new double[0];
	public Color[] polyColor = new Color[0];
	public Color[][] polyColors = new Color[0][];

	/** Shading, texture and labels. */
	public double shadeLow, shadeMid, shadeHigh, shadeEdge, shadeBias, shadeLevel;
	public int textureMode, textureBlend, sampleCount, sampleMode, sampleStride, labelInset, reverseInset;
	public boolean texPerVertex, texPerCorner, useNodeTextures, useFaceTextures;
	public Object nodeTextures, faceTextures;
	/** Per label slot (0 points, 2 curves, 3 faces, 5 name, 6 caption) colour and placement. */
	public Color[] labelColors;
	public Face[] labelOffsets;
	/** Placement of the point names as given to setTextAlign. */
	public int[] textAlign;

	/** Constructs a three-dimensional geometry without points. */
	public Base() {
		this(3);
	}

	/** Constructs a geometry without points whose points have the given dimension. */
	public Base(int dimension) {
		dim = dimension;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDimension() {
		return dim;
	}

	/** Sets the dimension of the points, resizing those there are. */
	public void setDimension(int dimension) {
		dim = dimension;
		vertices = PdVector.ensureArray(vertices, vertices.length, dimension);
	}

	/** Sets the number of points and the capacity to n; the first ones are kept, new ones are 0. */
	public void setPointCount(int n) {
		vertices = PdVector.ensureArray(vertices, n, dim);
		pointCount = vertexCapacity = n;
	}

	public void setPointLimit(int limit) {
		pointLimit = limit;
	}

	public int getVertexCount() {
		return pointCount;
	}

	public PdVector[] getVertices() {
		return vertices;
	}

	public PdVector getPoint(int i) {
		return vertices[i];
	}

	/** Copies the coordinates, name and flags of point into point i; false if there is no point i. */
	public boolean setPoint(int i, PdVector point) {
		if (i < 0 || i >= pointCount)
			return false;
		vertices[i].copyFrom(point);
		return true;
	}

	/** Returns the index of point among the points, adding it as the last one if it is not there. */
	public int registerPoint(PdVector point) {
		for (int i = 0; i < pointCount; i++)
			if (vertices[i] == point)
				return i;
		if (pointCount == vertexCapacity) {
			vertexCapacity = Math.max(2 * vertexCapacity, 4);
			vertices = PdVector.ensureArray(vertices, vertexCapacity, dim);
		}
		vertices[pointCount] = point;
		return pointCount++;
	}

	/** A new vector of dim coordinates. */
	public PdVector allocVector() {
		return new PdVector(dim);
	}

	/** Returns {min, max} of the points per coordinate, null without points. */
	public PdVector[] getBounds() {
		if (pointCount == 0)
			return null;
		PdVector[] bounds = {new PdVector(dim), new PdVector(dim)};
		PdVector.minOf(bounds[0], vertices, pointCount);
		PdVector.maxOf(bounds[1], vertices, pointCount);
		return bounds;
	}

	/** Whether a view transform is set. */
	public boolean hasViewTransform() {
		return viewMatrix != null;
	}

	/** Whether a local transform is set. */
	public boolean hasLocalTransform() {
		return worldMatrix != null;
	}

	/** Sets the view transform and the local transform. */
	public void updateMatrices(Matrix view, Matrix world) {
		viewMatrix = view;
		worldMatrix = world;
	}

	/** Sets the local transform. */
	public void updateMatrix(Matrix world) {
		worldMatrix = world;
	}

	/** Sets the number of indices of each face, -1 when it varies. */
	public void setSides(int sides) {
		this.sides = sides;
	}

	/** Sets the number of faces and the capacity to n; the first ones are kept, new ones are null until buildFaces. */
	public void setFaceCount(int n) {
		polygons = Arrays.copyOf(polygons, n);
		faceCount = polygonCapacity = n;
	}

	public int getFaceCount() {
		return faceCount;
	}

	/** Sets face i, extending the faces to i + 1 if there are fewer. */
	public void setFace(int i, Face face) {
		if (i >= faceCount)
			setFaceCount(i + 1);
		polygons[i] = face;
	}

	/** Adds a face and returns its index. */
	public int addTriangle(Face face) {
		if (faceCount == polygonCapacity)
			polygons = Arrays.copyOf(polygons, polygonCapacity = Math.max(2 * polygonCapacity, 4));
		polygons[faceCount] = face;
		return faceCount++;
	}

	public Face getFace(int i) {
		return polygons[i];
	}

	public Face[] getElements() {
		return polygons;
	}

	/** The table of neighbouring faces, built by buildFaces. */
	public Face[] getFaceNeighbors() {
		return faceNeighbors;
	}

	/**
	 * Gives each missing face sides indices, and each face a row of the neighbours table with one
	 * entry per index, -1 for no neighbour. Faces and rows already there are kept.
	 */
	public void buildFaces() {
		faceNeighbors = Arrays.copyOf(faceNeighbors, faceCount);
		for (int i = 0; i < faceCount; i++) {
			if (polygons[i] == null)
				polygons[i] = new Face(Math.max(sides, 0));
			if (faceNeighbors[i] == null || faceNeighbors[i].size() != polygons[i].size()) {
				faceNeighbors[i] = new Face(polygons[i].size());
				Arrays.fill(faceNeighbors[i].values, -1);
			}
		}
	}

	/**
	 * Connects nu by nv points, point (i, k) at index i*nv + k, into quadrilaterals; closedU and
	 * closedV also connect the last row or column with the first.
	 */
	public void setGridSize(int nu, int nv, boolean closedU, boolean closedV) {
		int cu = closedU ? nu : nu - 1;
		int cv = closedV ? nv : nv - 1;
		setSides(4);
		setFaceCount(Math.max(cu, 0) * Math.max(cv, 0));
		int f = 0;
		for (int i = 0; i < cu; i++) {
			for (int k = 0; k < cv; k++) {
				int a = i * nv + k, b = (i + 1) % nu * nv + k;
				polygons[f] = new Face(4);
				polygons[f++].set(a, b, b - k + (k + 1) % nv, a - k + (k + 1) % nv);
			}
		}
	}

	/** Makes sure there is a normal for each point. */
	public void ensureVertexNormals() {
		vertexNormals = PdVector.ensureArray(vertexNormals, vertexCapacity, 3);
	}

	/** Sets the per-face vectors (normals); null clears them. */
	public void setEdgeData(PdVector[] normals) {
		faceNormals = normals;
	}

	/** Sets the per-point vectors; null clears them. */
	public void setPointData(PdVector[] vectors) {
		this.vectors = vectors;
	}

	/** Gives the per-face vectors, where there are any, one vector for each allocated face. */
	public void ensureEdgeStates() {
		if (faceNormals != null)
			faceNormals = PdVector.ensureArray(faceNormals, polygonCapacity, dim);
	}

	/** Gives the per-point vectors, where there are any, one vector for each allocated point. */
	public void ensureNodeStates() {
		if (vectors != null)
			vectors = PdVector.ensureArray(vectors, vertexCapacity, dim);
	}

	public void setCurveSides(int sides) {
		curveSides = sides;
	}

	/** Sets the number of curves; the first ones are kept. */
	public void setCurveCount(int n) {
		links = Arrays.copyOf(links, n);
		linkCount = n;
	}

	public int getCurveCount() {
		return linkCount;
	}

	public void setCurve(int i, Face curve) {
		links[i] = curve;
	}

	/** Sets the curves. */
	public void setItems(Face[] curves) {
		links = curves == null ? new Face[0] : curves;
		linkCount = links.length;
	}

	/** Adds a curve and returns its index. */
	public int addPolygon(Face curve) {
		if (linkCount == links.length)
			links = Arrays.copyOf(links, Math.max(2 * linkCount, 4));
		links[linkCount] = curve;
		return linkCount++;
	}

	public Face[] getLines() {
		return links;
	}

	/** Sets flag on curve o. */
	public void setOpFlag(int o, int flag) {
		links[o].setFlag(flag);
	}

	/** Sets flag on curve i and returns i. */
	public int setEdgeFlag(int i, int flag) {
		links[i].setFlag(flag);
		return i;
	}

	/** Clears flag on curve i and returns -1. */
	public int setLinkValue(int i, int flag) {
		links[i].clearFlag(flag);
		return -1;
	}

	/** Sets flag on face n. */
	public void setNodeFlag(int n, int flag) {
		polygons[n].setFlag(flag);
	}

	/** Sets the state of face n. */
	public void setValue(int n, int state) {
		polygons[n].setState(state);
	}

	/** Links another geometry to this one: it hears of this one's changes (a renderer and its model). */
	public void attach(Base other) {
		addListener(other);
	}

	/** Sets the state of point p. */
	public void setVertexState(int p, int state) {
		vertices[p].setState(state);
	}

	/** Sets the selection value of point p. */
	public void setNodeSelection(int p, int selection) {
		vertices[p].setSelection(selection);
	}

	/** Sets flag on point p. */
	public void setPointFlag(int p, int flag) {
		vertices[p].setFlag(flag);
	}

	/** Sets flag on point p. */
	public void setPointFlag2(int p, int flag) {
		vertices[p].setFlag(flag);
	}

	/** Allocates a colour per point, unless there is one. */
	public void prepareVertexColors() {
		if (vertexColors == null || vertexColors.length != pointCount)
			vertexColors = new Color[pointCount];
	}

	public Color[] getVertexColors() {
		return vertexColors;
	}

	public void setVertexColors(Color[] colors) {
		vertexColors = colors;
	}

	/** Allocates a colour per face, unless there is one. */
	public void prepareFaceColors() {
		if (faceColors == null || faceColors.length != faceCount)
			faceColors = new Color[faceCount];
	}

	public Color[] getFaceColors() {
		return faceColors;
	}

	public void setFaceColors(Color[] colors) {
		faceColors = colors;
	}

	/** Allocates a colour per curve, unless there is one. */
	public void prepareLineColors() {
		if (linkColors == null || linkColors.length != linkCount)
			linkColors = new Color[linkCount];
	}

	public Color[] getLineColors() {
		return linkColors;
	}

	/** Sets the colours of the curves. */
	public void setLineColors(Color[] colors) {
		linkColors = colors;
	}

	public void setColorAt(int slot, Color color) {
		colors[slot] = color;
	}

	public void setVertexColor(Color color) { vertexColor = color; }
	public void setPointColor(Color color) { pointColor = color; }
	public void setFaceColor(Color color) { faceColor = color; }
	public void setPolygonColor(Color color) { polygonColor = color; }
	public void setEdgeColor(Color color) { edgeColor = color; }
	public void setLineColor(Color color) { lineColor = color; }
	public void setBackColor(Color color) { backColor = color; }
	public void setBaseColor(Color color) { foreground = color; }
	public void setVertexColorsUsed(boolean on) { vertexColorsUsed = on; }
	public void setVertexShading(boolean on) { vertexShading = on; }
	public void setPolygonShading(boolean on) { polygonShading = on; }
	public void setCurveShading(boolean on) { curveShading = on; }
	public void setShadedFlag(boolean on) { shaded = on; }
	public void setLit(boolean on) { lit = on; }
	public void setTransparent(boolean on) { transparent = on; }
	public void setAlpha(double alpha) { this.alpha = alpha; }
	public void setFacesVisible(boolean on) { facesVisible = on; }
	public void setGridVisible(boolean on) { gridVisible = on; }
	public void setPointsVisible(boolean on) { pointsVisible = on; }
	public void setOutlineVisible(boolean on) { outlineVisible = on; }
	public void showNames(boolean on) { showNames = on; }
	public void setDoubleSided(boolean on) { doubleSided = on; }
	public void setFilled(boolean on) { filled = on; }
	public void setAntialias(boolean on) { antialias = on; }
	public void setBuffered(boolean on) { buffered = on; }
	public void setSelectEnabled(boolean on) { selectEnabled = on; }
	public void setCustomName(boolean on) { customName = on; }
	public void setBoxTransformable(boolean on) { boxTransformable = on; }
	public void setPointSize(double size) { pointSize = size; }
	public void setThickness(double thickness) { this.thickness = thickness; }
	public void setLineWidth(double width) { lineWidth = width; }
	public void setEdgeWidth(double width) { edgeWidth = width; }
	public void setRenderMode(int mode) { renderMode = mode; }
	public void setLayer(int layer) { this.layer = layer; }
	public void setData(Object data) { this.data = data; }
	public Object getData() { return data; }
	public String getCaption() { return caption; }
	public void setActive(boolean on) { active = on; }
	public boolean isActive() { return active; }

	/** Sets the placement of the point names. */
	public void setTextAlign(int a, int b, int c, int horizontal, int vertical, int d) {
		textAlign = new int[] {a, b, c, horizontal, vertical, d};
	}

	/** Restores the default colours of points, faces, curves, selections and overlays. */
	public void reset() {
		foreground = defaultColor = defaultPolygonColor = uniformColor = Color.black;
		defaultPointColor = vectorColor = Color.blue;
		boundaryColor = Color.darkGray;
		highlightColor = selectionColor = Color.red;
		selectColor = pointSelectionColor = Color.magenta;
	}

	/** Sets or clears attribute i. */
	public void setBooleanAttribute(int i, boolean on) {
		if (tags == null)
			tags = new BitSet();
		tags.set(i, on);
	}

	public boolean getBooleanAttribute(int i) {
		return tags != null && tags.get(i);
	}

	/** Sets the number of overlay layers; the first ones are kept. */
	public void setSegmentCount(int n) {
		polyVisible = Arrays.copyOf(polyVisible, n);
		polyFill = Arrays.copyOf(polyFill, n);
		polyColorOverride = Arrays.copyOf(polyColorOverride, n);
		polyDashed = Arrays.copyOf(polyDashed, n);
		polyVerts = Arrays.copyOf(polyVerts, n);
		polyScale = Arrays.copyOf(polyScale, n);
		polyWidth = Arrays.copyOf(polyWidth, n);
		polyColor = Arrays.copyOf(polyColor, n);
		polyColors = Arrays.copyOf(polyColors, n);
		polyCount = segmentCapacity = n;
	}

	/** Gives overlay layer i count vectors of the given number of coordinates, its type. */
	public void setSegmentIndex(int i, int count, int coordinates) {
		polyVerts[i] = PdVector.ensureArray(polyVerts[i], count, coordinates);
	}

	/** The type of overlay layer i: the number of coordinates of its vectors (1 a scale, dim a vector). */
	public int getPolyType(int i) {
		return polyVerts[i] == null || polyVerts[i].length == 0 ? 0 : polyVerts[i][0].size();
	}

	/** A copy with its own points, faces, curves, colours and transforms. */
	public Object clone() {
		Base copy = (Base)super.clone();
		if (copy == null)
			return null;
		copy.vertices = (PdVector[])VectorBase.cloneArray(vertices);
		copy.vertexNormals = (PdVector[])VectorBase.cloneArray(vertexNormals);
		copy.faceNormals = (PdVector[])VectorBase.cloneArray(faceNormals);
		copy.vectors = (PdVector[])VectorBase.cloneArray(vectors);
		if (viewMatrix != null)
			copy.viewMatrix = Matrix.copyOf(viewMatrix);
		if (worldMatrix != null)
			copy.worldMatrix = Matrix.copyOf(worldMatrix);
		Face.copy(polygons, 0, copy.polygons = new Face[polygons.length], 0, polygons.length);
		Face.copy(faceNeighbors, 0, copy.faceNeighbors = new Face[faceNeighbors.length], 0, faceNeighbors.length);
		Face.copy(links, 0, copy.links = new Face[links.length], 0, links.length);
		copy.colors = colors.clone();
		if (vertexColors != null)
			copy.vertexColors = vertexColors.clone();
		if (faceColors != null)
			copy.faceColors = faceColors.clone();
		if (linkColors != null)
			copy.linkColors = linkColors.clone();
		return copy;
	}
}
