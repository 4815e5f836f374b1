import java.awt.Color;
import java.util.BitSet;

/**
 * A geometry: points of a given dimension, faces (elements) and curves (polylines) as index
 * lists, colours, display flags and an optional local transform. The type tells what the
 * geometry is: 30 a point set, 31 a polygon, 32 a polygon set (curves), 33 an element set (faces).
 * Changes arrive through propagate, as in every PsObject; ensureName is the init hook that
 * subclasses extend.
 */
public class Base extends PsObject {
	/** Type of the geometry: 30 point set, 31 polygon, 32 polygon set, 33 element set. */
	public int type;
	/** Number of coordinates of each point. */
	public int dimension;
	/** The points. */
	public PdVector[] points = new PdVector[0];
	/** Per point normals, three coordinates each, allocated by updateEndPoints. */
	public PdVector[] transforms;
	/** Local transform (4x4, column vectors) applied to the points, null when there is none. */
	public Matrix projection;
	/** Number of indices of each face, -1 when it varies. */
	public int sides = -1;
	/** The faces. */
	public Face[] faces = new Face[0];
	/** Per face the numbers of its neighbouring faces, -1 where there is none; see buildFaces. */
	public Face[] neighbours = new Face[0];
	/** Number of indices of each curve, -1 when it varies. */
	public int curveSides = -1;
	/** The curves (polylines); the edges of a polygon. */
	public Face[] curves = new Face[0];
	/** Colours per point, face and curve; null when not used. */
	public Color[] vertexColors, faceColors, lineColors;
	/** Colours of all points, faces, curves, edges, the fill, the lines and the back side. */
	public Color pointColor, faceColor, polygonColor, edgeColor, fillColor, lineColor, backColor;
	/** Further colours by slot; a text sets slots 0 and 5 to its colour. */
	public Color[] colors = new Color[6];
	public boolean vertexColorsUsed, vertexShading, polygonShading, curveShading, shaded, lit;
	public boolean edgesVisible, gridVisible, pointsVisible, outlineVisible, namesVisible;
	public boolean doubleSided = true, filled, antialias, buffered = true, selectEnabled, customName;
	public boolean transparent, boxTransformable;
	/** Opacity, 1 opaque. */
	public double alpha = 1.0;
	public double pointSize = 1.0, thickness = 1.0, lineWidth = 1.0, edgeWidth = 1.0;
	public int renderMode, pointLimit;
	/** Placement of the point names: offsets and alignments as given to setTextAlign. */
	public int[] textAlign;

	/** Constructs a three-dimensional geometry without points. */
	public Base() {
		this(3);
	}

	/** Constructs a geometry without points whose points have the given dimension. */
	public Base(int dimension) {
		this.dimension = dimension;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDimension() {
		return dimension;
	}

	/** Sets the dimension of the points, resizing those there are. */
	public void setDimension(int dimension) {
		this.dimension = dimension;
		points = PdVector.ensureArray(points, points.length, dimension);
	}

	/** Sets the number of points; the first ones are kept, new ones are 0. */
	public void setPointCount(int n) {
		points = PdVector.ensureArray(points, n, dimension);
	}

	public void setPointLimit(int limit) {
		pointLimit = limit;
	}

	public int getVertexCount() {
		return points.length;
	}

	public PdVector[] getVertices() {
		return points;
	}

	public PdVector getPoint(int i) {
		return points[i];
	}

	/** Copies the coordinates, name and flags of point into point i. */
	public void setPoint(int i, PdVector point) {
		points[i].copyFrom(point);
	}

	/** Returns the index of point among the points, adding it as the last one if it is not there. */
	public int linkPoint(PdVector point) {
		for (int i = 0; i < points.length; i++)
			if (points[i] == point)
				return i;
		points = PdVector.ensureArray(points, points.length + 1, dimension);
		points[points.length - 1] = point;
		return points.length - 1;
	}

	/** Returns {min, max} of the points per coordinate, null without points. */
	public PdVector[] getBounds() {
		if (points.length == 0)
			return null;
		PdVector[] bounds = {new PdVector(dimension), new PdVector(dimension)};
		PdVector.minOf(bounds[0], points, points.length);
		PdVector.maxOf(bounds[1], points, points.length);
		return bounds;
	}

	/** Whether a local transform is set. */
	public boolean isPerspective() {
		return projection != null;
	}

	/** Sets the number of indices of each face, -1 when it varies. */
	public void setSides(int sides) {
		this.sides = sides;
	}

	/** Sets the number of faces; the first ones are kept, new ones are null until buildFaces. */
	public void setFaceCount(int n) {
		faces = java.util.Arrays.copyOf(faces, n);
	}

	public int getFaceCount() {
		return faces.length;
	}

	/** Sets face i, extending the faces to i + 1 if there are fewer. */
	public void setFace(int i, Face face) {
		if (i >= faces.length)
			setFaceCount(i + 1);
		faces[i] = face;
	}

	public Face getFace(int i) {
		return faces[i];
	}

	public Face[] getElements() {
		return faces;
	}

	/** The table of neighbouring faces, built by buildFaces. */
	public Face[] getFaces() {
		return neighbours;
	}

	/**
	 * Gives each missing face sides indices, and each face a row of its neighbours table with
	 * one entry per index, -1 for no neighbour. Faces and rows already there are kept.
	 */
	public void buildFaces() {
		neighbours = java.util.Arrays.copyOf(neighbours, faces.length);
		for (int i = 0; i < faces.length; i++) {
			if (faces[i] == null)
				faces[i] = new Face(Math.max(sides, 0));
			if (neighbours[i] == null || neighbours[i].indices.length != faces[i].indices.length) {
				neighbours[i] = new Face(faces[i].indices.length);
				java.util.Arrays.fill(neighbours[i].indices, -1);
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
		faces = new Face[Math.max(cu, 0) * Math.max(cv, 0)];
		int f = 0;
		for (int i = 0; i < cu; i++) {
			for (int k = 0; k < cv; k++) {
				int a = i * nv + k, b = (i + 1) % nu * nv + k;
				faces[f] = new Face(4);
				faces[f++].set(a, b, b - k + (k + 1) % nv, a - k + (k + 1) % nv);
			}
		}
	}

	/** Makes sure there is a normal for each point. */
	public void updateEndPoints() {
		transforms = PdVector.ensureArray(transforms, points.length, 3);
	}

	public void setCurveSides(int sides) {
		curveSides = sides;
	}

	/** Sets the number of curves; the first ones are kept. */
	public void setCurveCount(int n) {
		curves = java.util.Arrays.copyOf(curves, n);
	}

	public int getCurveCount() {
		return curves.length;
	}

	public void setCurve(int i, Face curve) {
		curves[i] = curve;
	}

	public Face[] getLines() {
		return curves;
	}

	/** Allocates a colour per point, unless there is one. */
	public void prepareVertexColors() {
		if (vertexColors == null || vertexColors.length != points.length)
			vertexColors = new Color[points.length];
	}

	public Color[] getVertexColors() {
		return vertexColors;
	}

	public void setVertexColors(Color[] colors) {
		vertexColors = colors;
	}

	/** Allocates a colour per face, unless there is one. */
	public void prepareFaceColors() {
		if (faceColors == null || faceColors.length != faces.length)
			faceColors = new Color[faces.length];
	}

	public Color[] getFaceColors() {
		return faceColors;
	}

	public void setFaceColors(Color[] colors) {
		faceColors = colors;
	}

	/** Allocates a colour per curve, unless there is one. */
	public void prepareLineColors() {
		if (lineColors == null || lineColors.length != curves.length)
			lineColors = new Color[curves.length];
	}

	public Color[] getLineColors() {
		return lineColors;
	}

	/** Sets the colours of the curves. */
	public void setPolygonColors(Color[] colors) {
		lineColors = colors;
	}

	public void setColorAt(int slot, Color color) {
		colors[slot] = color;
	}

	public void setPointColor(Color color) { pointColor = color; }
	public void setFaceColor(Color color) { faceColor = color; }
	public void setPolygonColor(Color color) { polygonColor = color; }
	public void setEdgeColor(Color color) { edgeColor = color; }
	public void setFillColor(Color color) { fillColor = color; }
	public void setLineColor(Color color) { lineColor = color; }
	public void setBackColor(Color color) { backColor = color; }
	public void setVertexColorsUsed(boolean on) { vertexColorsUsed = on; }
	public void setVertexShading(boolean on) { vertexShading = on; }
	public void setPolygonShading(boolean on) { polygonShading = on; }
	public void setCurveShading(boolean on) { curveShading = on; }
	public void setShadedFlag(boolean on) { shaded = on; }
	public void setLit(boolean on) { lit = on; }
	public void setTransparent(boolean on) { transparent = on; }
	public void setAlpha(double alpha) { this.alpha = alpha; }
	public void setEdgesVisible(boolean on) { edgesVisible = on; }
	public void setGridVisible(boolean on) { gridVisible = on; }
	public void setPointsVisible(boolean on) { pointsVisible = on; }
	public void setOutlineVisible(boolean on) { outlineVisible = on; }
	public void showNames(boolean on) { namesVisible = on; }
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

	/** Sets the placement of the point names. */
	public void setTextAlign(int a, int b, int c, int horizontal, int vertical, int d) {
		textAlign = new int[] {a, b, c, horizontal, vertical, d};
	}

	/** Sets or clears flag i. */
	public void setFlag(int i, boolean on) {
		if (tags == null)
			tags = new BitSet();
		tags.set(i, on);
	}

	/** A copy with its own points, faces, curves, colours and transform. */
	public Object clone() {
		Base copy = (Base)super.clone();
		if (copy == null)
			return null;
		copy.points = (PdVector[])VectorBase.cloneArray(points);
		copy.transforms = (PdVector[])VectorBase.cloneArray(transforms);
		if (projection != null)
			copy.projection = Matrix.copyOf(projection);
		copy.faces = copyOf(faces);
		copy.neighbours = copyOf(neighbours);
		copy.curves = copyOf(curves);
		copy.colors = (Color[])colors.clone();
		if (vertexColors != null)
			copy.vertexColors = (Color[])vertexColors.clone();
		if (faceColors != null)
			copy.faceColors = (Color[])faceColors.clone();
		if (lineColors != null)
			copy.lineColors = (Color[])lineColors.clone();
		return copy;
	}

	private static Face[] copyOf(Face[] list) {
		Face[] copy = new Face[list.length];
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				copy[i] = new Face(0);
				copy[i].indices = (int[])list[i].indices.clone();
			}
		}
		return copy;
	}
}
