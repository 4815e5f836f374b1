import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The display in which geometries are shown. It maps screen pixels to the unit coordinates of
 * the cameras, tells the cameras on which side to apply their increments, and holds what the
 * axes box reads from it: the geometries shown, the box colour and the aspect of the axes.
 */
public class ViewMapper extends Panel implements Notifiable {
	/** The geometries shown, each with the side of the box it is drawn on (an Integer). */
	public Hashtable geometries = new Hashtable();
	/** Flag whether the cameras apply their increments from the right, in model coordinates. */
	public boolean leftHanded;
	/** Display mode of the model camera: 0 three-dimensional, 1 to 11 the modes of the plane rotations. */
	public int displayMode;
	/** Flag whether the axes are scaled by the aspect. */
	public boolean aspectEnabled;
	/** Scale factor of each axis. */
	public PdVector aspect = new PdVector(1.0, 1.0, 1.0);
	/** Colour of the bounding box. */
	public Color boxColor = Color.black;
	/** Flag whether drawing is suspended. */
	public boolean suspended;
	/** The transforms of the display by kind; kind 1 maps view coordinates to screen x, y and depth. */
	public Matrix[] matrices = new Matrix[4];

	/** Maps a pixel of a view of the given size to unit coordinates: the centre of the view to 0,
	 * y upwards, the shorter side of the view to [-1, 1].
	 * @param out double[2], receives the unit coordinates
	 * @param x int, pixel column
	 * @param y int, pixel row
	 * @param width int, view width in pixels
	 * @param height int, view height in pixels
	 */
	public static void toUnitCoordinates(double[] out, int x, int y, int width, int height) {
		double unit = Math.min(width, height);
		out[0] = (2.0 * x - (width - 1)) / unit;
		out[1] = ((height - 1) - 2.0 * y) / unit;
	}

	/** The transform of the given kind; 1 maps view coordinates to screen x, y and depth. */
	public Matrix getMatrix(int kind) {
		return matrices[kind];
	}

	/** Whether the cameras apply their increments from the right, in model coordinates. */
	public boolean isLeftHanded() {
		return leftHanded;
	}

	/** Display mode of the model camera. */
	public int getDisplayMode() {
		return displayMode;
	}

	/** Whether the geometry is shown in this display.
	 * @param geometry Object
	 * @return boolean
	 */
	public boolean hasGeometry(Object geometry) {
		return geometries.containsKey(geometry);
	}

	/** Sets the side of the box on which the geometry is drawn.
	 * @param side int
	 * @param geometry Object
	 */
	public void setSide(int side, Object geometry) {
		geometries.put(geometry, Integer.valueOf(side));
	}

	public boolean isAspectEnabled() {
		return aspectEnabled;
	}

	public PdVector getAspect() {
		return aspect;
	}

	public Color getBoxColor() {
		return boxColor;
	}

	public void setBoxColor(Color color) {
		boxColor = color;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean flag) {
		suspended = flag;
	}

	/** A change arrived from the source: the display is drawn again unless drawing is suspended.
	 * @param source Object
	 * @return boolean
	 */
	public boolean propagate(Object source) {
		if (!suspended)
			repaint();
		return true;
	}

	// ---- The viewer: a plot's geometries drawn through GraphRenderer, with cameras, mouse, axes box and lights ----

	/** Settings of the plot shown. */
	public Scene scene = new Scene();
	/** The cameras of the 3-D view and of the X-Y, X-Z and Y-Z views, and the one in use. */
	public TrackballView[] cameras = {new TrackballView(this, 0), new TrackballView(this, 1),
		new TrackballView(this, 2), new TrackballView(this, 3)};
	public TrackballView camera = cameras[0];
	/** Turns the geometries within the axes box on a drag with the control key. */
	public ModelCamera modelCamera = new ModelCamera(this);
	/** The axes box, null without axes; its view modes per projection, normal or framed. */
	public Plot3D axesBox;
	public int[] boxModes;
	/** The lights of the scene. */
	public Gradient[] lights;
	/** {min, max} of the view. */
	public PdVector[] bounds = {new PdVector(-1.0, -1.0, -1.0), new PdVector(1.0, 1.0, 1.0)};
	/** The renderer of each geometry, and the mouse button of the drag. */
	public Hashtable renderers = new Hashtable();
	public int button;
	/** The image each frame is drawn into, made anew when the size changes; its pixels and the depth grid
	 * that all renderers share. */
	public BufferedImage buffer;
	public int[] pixels;
	public int[][] depths;

	/** Shows the geometries with the settings of the scene: view bounds, aspect, orientation, projection,
	 * axes and lights. Either may be null.
	 * @param model Base[]
	 * @param scene Scene
	 */
	public void show(Base[] model, Scene scene) {
		if (scene != null)
			this.scene = scene;
		scene = this.scene;
		enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK | java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK | java.awt.AWTEvent.KEY_EVENT_MASK);
		setBackground(scene.background != null ? scene.background : Color.white);
		for (int i = 0; model != null && i < model.length; i++) {
			setSide(0, model[i]);
			PdVector[] b = model[i].getBounds();
			for (int k = 0; b != null && k < 3; k++) {
				double lo = k < b[0].size() ? b[0].valueAt(k) : 0.0, hi = k < b[1].size() ? b[1].valueAt(k) : 0.0;
				bounds[0].setAt(k, renderers.isEmpty() ? lo : Math.min(lo, bounds[0].valueAt(k)));
				bounds[1].setAt(k, renderers.isEmpty() ? hi : Math.max(hi, bounds[1].valueAt(k)));
			}
			if (b != null)
				renderers.put(model[i], new GraphRenderer(model[i].getDimension()));
			// faces are shaded by the lights through their normals
			PdVector[] normals = new PdVector[model[i].faceCount];
			for (int f = 0; f < normals.length && model[i].polygons[f].values.length > 2; f++) {
				int[] v = model[i].polygons[f].values;
				(normals[f] = new PdVector(3)).computeNormal(model[i].vertices[v[0]], model[i].vertices[v[1]], model[i].vertices[v[2]]);
			}
			if (normals.length > 0 && normals[normals.length - 1] != null)
				model[i].setEdgeData(normals);
		}
		for (int k = 0; k < 3; k++)
			if (scene.viewBounds[k] != null) {
				bounds[0].setAt(k, scene.viewBounds[k][0]);
				bounds[1].setAt(k, scene.viewBounds[k][1]);
			}
		aspectEnabled = scene.aspect != null;
		if (aspectEnabled)
			aspect = scene.aspect;
		// the cameras look at the centre, the bounds filling four fifths of the view
		PdVector centre = new PdVector(3), half = new PdVector(3);
		for (int k = 0; k < 3; k++) {
			centre.setAt(k, (bounds[0].valueAt(k) + bounds[1].valueAt(k)) / 2.0);
			half.setAt(k, (bounds[1].valueAt(k) - bounds[0].valueAt(k)) / 2.0 * (aspectEnabled ? aspect.valueAt(k) : 1.0));
		}
		for (int i = 0; i < 4; i++) {
			cameras[i].setScale(aspect);
			cameras[i].setScaled(aspectEnabled);
			cameras[i].setTarget(centre);
			cameras[i].setDistance(2.5 * Math.max(half.length(), 1.0E-6));
		}
		if (scene.axisDirection[0] != null) {
			PdVector direction = (PdVector)scene.axisDirection[0].clone();
			direction.scale(-1.0);
			cameras[0].setViewNormal(direction);
			cameras[0].setAngle(scene.axisAngle[0]);
		}
		cameras[0].setZoom(scene.axisBend[0] / 2.0);
		modelCamera.setInteraction(1);
		modelCamera.rotationCenter.copyFrom(centre);
		if (scene.axesStyle != -1) {
			axesBox = new Plot3D(3);
			axesBox.setCanvas(this);
			setSide(0, axesBox);
			for (int k = 0; k < 3; k++) {
				setSide(0, axesBox.getAxes()[k]);
				renderers.put(axesBox.getAxes()[k], new GraphRenderer(3));
			}
			axesBox.setBounds(bounds);
			axesBox.setLabels(scene.axesLabels);
			boxModes = scene.axesStyle % 3 == 0 ? new int[] {0, 3, 5, 4} : new int[] {2, 6, 8, 7};
		}
		lights = new Gradient[scene.lightingMode == 0 ? 0 : scene.lightName.length];
		for (int i = 0; i < lights.length; i++) {
			lights[i] = new Gradient(this, scene.lightType[i] == 0 ? 0 : 1 + scene.lightSpecular[i]);
			lights[i].setColor(scene.lightColor[i]);
			lights[i].setIntensity(scene.lightIntensity[i]);
			lights[i].setPosition(scene.lightDirection[i]);
			lights[i].setTarget(0.0, 0.0, 0.0);
			lights[i].setShaded(scene.lightEnabled[i] != 0);
		}
		setProjection(scene.axisStyleId == 1 ? 1 : 0);
	}

	/** Shows through the camera of the given index: 0 the 3-D view, 1 to 3 the X-Y, X-Z and Y-Z views.
	 * The axes box takes the matching orientation.
	 * @param index int
	 */
	public void setProjection(int index) {
		camera = cameras[index];
		if (axesBox != null) {
			axesBox.setOrientation(index);
			axesBox.setViewMode(boxModes[index]);
			axesBox.applyDrag(bounds, camera.getNormal());
			axesBox.propagate(axesBox);
		}
		repaint();
	}

	/** A press starts a drag: with the shift key it zooms, with the right button it pans, else it rotates
	 * the view (a projection view pans); with the control key it turns the geometries.
	 */
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			requestFocus();
			button = e.getButton();
			camera.setMode(e.isShiftDown() ? 1 : button == MouseEvent.BUTTON3 ? 3 : 0);
			camera.beginDrag(e.getX(), e.getY());
			modelCamera.setTargets(camera.view, camera.viewInv);
			modelCamera.onPress(e.getX(), e.getY());
		}
		super.processMouseEvent(e);
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
			if (e.isControlDown())
				modelCamera.onDrag(e.getX(), e.getY(), false, 1);
			else
				camera.dragTo(e.getX(), e.getY(), false, button);
			if (axesBox != null)
				axesBox.onInput(new DragEvent(this, camera.getNormal()));
			repaint();
		}
		super.processMouseMotionEvent(e);
	}

	/** The keys 0 to 3 choose the 3-D, X-Y, X-Z or Y-Z view. */
	protected void processKeyEvent(KeyEvent e) {
		int index = e.getKeyChar() - '0';
		if (e.getID() == KeyEvent.KEY_TYPED && index >= 0 && index < 4)
			setProjection(index);
		super.processKeyEvent(e);
	}

	public void update(Graphics g) {
		paint(g);
	}

	/** Draws every geometry through its renderer into one pixel array with one depth grid, so that the nearer
	 * fragment wins whichever geometry it belongs to; the geometries turned by the model camera, the axes not. */
	public void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		if (buffer == null || w != camera.width || h != camera.height) {
			for (int i = 0; i < 4; i++) {
				cameras[i].setViewExtent(w, h);
				cameras[i].setPixelSize(w, h);
			}
			modelCamera.setViewport(w, h);
			modelCamera.offsetX = w / 2;
			modelCamera.offsetY = h / 2;
			buffer = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
			pixels = ((DataBufferInt)buffer.getRaster().getDataBuffer()).getData();
			depths = new int[h + 1][w];
		}
		Graphics ig = buffer.getGraphics();
		Arrays.fill(pixels, getBackground().getRGB());
		for (int[] row : depths)
			Arrays.fill(row, Integer.MIN_VALUE);
		Matrix turned = new Matrix(4);
		turned.multiplyInto(camera.viewProj, modelCamera.getPendingMatrix());
		for (Enumeration en = renderers.keys(); en.hasMoreElements(); ) {
			Base geometry = (Base)en.nextElement();
			GraphRenderer renderer = (GraphRenderer)renderers.get(geometry);
			load(renderer, geometry);
			if (renderer.pixels != pixels)
				renderer.setSize(w, h, pixels);
			renderer.depthGrid = depths;
			renderer.computeDepthRange(geometry instanceof Axis3D ? camera.viewProj : turned, camera.view, camera.projection, null);
			int n = renderer.pointCount + renderer.faceCount + renderer.countEdgeSegments();
			for (int i = 0; i < n; i++)
				renderer.paint(ig, i, 1.0, 0.0);
			renderer.drawLabels(ig);
		}
		ig.dispose();
		g.drawImage(buffer, 0, 0, null);
	}

	/** Hands the geometry's data and settings to its renderer, with the display and the lights.
	 * The renderer is a geometry that keeps its own copy of the data (its edits are mirrored to the
	 * model), and no method copies a geometry, so its fields are copied; what the model leaves null
	 * keeps the renderer's default colours.
	 */
	public void load(GraphRenderer renderer, Base geometry) {
		for (Field field : Base.class.getDeclaredFields())
			if (!Modifier.isStatic(field.getModifiers()))
				try {
					if (field.get(geometry) != null)
						field.set(renderer, field.get(geometry));
				} catch (IllegalAccessException e) {
				}
		// the file's colours, under the names the parser sets, go to those the renderer reads
		if (geometry.pointColor != null)
			renderer.defaultPointColor = geometry.pointColor;
		if (geometry.faceColor != null)
			renderer.defaultPolygonColor = geometry.faceColor;
		Color line = geometry.polygonColor != null ? geometry.polygonColor : geometry.edgeColor != null ? geometry.edgeColor : geometry.lineColor;
		if (line != null)
			renderer.defaultColor = line;
		renderer.colorPointsByVertex = geometry.vertexColorsUsed;
		renderer.usePolygonColors = geometry.faceColors != null || geometry.vertexColorsUsed && geometry.getType() == 33;
		renderer.altColors = geometry.vertexColorsUsed && geometry.getType() == 33;
		renderer.perItemColor = geometry.linkColors != null;
		renderer.vertexCapacity = -1;
		renderer.setPointCount(geometry.pointCount);
		renderer.ensureNodeStates();
		renderer.ensureEdgeStates();
		renderer.setModel(geometry);
		// the file's styles: points, faces (of a polygon set), curves; the near limit at the eye
		renderer.showPoints = geometry.pointsVisible || geometry.showNames;
		renderer.fillPolygons = geometry.facesVisible;
		renderer.showEdges = renderer.linksVisible = geometry.getType() != 32 || geometry.outlineVisible;
		renderer.drawOutlines = geometry.gridVisible;
		renderer.edgeWidth = geometry.getType() == 32 ? geometry.lineWidth : geometry.thickness;
		renderer.perspective = true;
		renderer.clampToBounds = false;
		// drawn opaque into the display's pixels, depth-tested against every geometry
		renderer.clipToGrid = true;
		renderer.setAlpha(0.0);
		// hidden points of a geometry that shows its names (an axis) keep their names
		renderer.strokeWidth = geometry.pointsVisible ? geometry.pointSize : 0.0;
		// the colours of the labels by slot, as the file set them (a text its colour), else black
		renderer.labelColors = java.util.Arrays.copyOf(geometry.colors, 7);
		// and their placement by slot: offsets, alignments and font, a text's as the file set it
		int[] align = geometry.textAlign != null ? geometry.textAlign : new int[] {0, 4, 4, 0, 0, 0};
		renderer.labelOffsets = new Face[7];
		for (int i = 0; i < 7; i++) {
			if (renderer.labelColors[i] == null)
				renderer.labelColors[i] = Color.black;
			renderer.labelOffsets[i] = new Face(5);
			System.arraycopy(align, 1, renderer.labelOffsets[i].values, 0, 5);
		}
		renderer.depthLimited = camera.getZoom() > 0.0;
		renderer.depthLimit = (int)(TrackballView.DEPTH_SCALE * TrackballView.UNIT_SIZE / camera.getZoom());
		renderer.setHost(this);
		renderer.setLights(lights);
		renderer.useFaceNormals = true;
		renderer.specularColor = new float[] {1.0F, 1.0F, 1.0F};
		renderer.setFilled(lights.length > 0);
	}
}
