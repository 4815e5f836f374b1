import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

/** GraphRenderer draws and selects a model built here, projected to a 100x100 image. */
class RendererTest {
	private final GraphRenderer r = new GraphRenderer(3);
	private final Base model = new Base(3);
	private final Matrix projection = new Matrix(4);

	/** A triangle (points 0-2) and three more points; screen x = 10x + 50, y = 50 - 10y, depth -100z. */
	RendererTest() {
		r.setModel(model);
		r.setHost(new ViewMapper());
		r.setPointCount(6);
		model.setPointCount(6);
		double[][] p = {{-3, -3, 0}, {3, -3, 0}, {0, 3, 0}, {-4, 4, 1}, {4, 4, 1}, {4, -4, 1}};
		for (int i = 0; i < 6; i++)
			r.vertices[i].set(p[i][0], p[i][1], p[i][2]);
		Face t = new Face(3);
		t.values[1] = 1;
		t.values[2] = 2;
		r.addTriangle(t);
		model.addTriangle(t);
		r.setSides(3);
		r.buildFaces();
		Matrix m = projection;
		m.setIdentity();
		m.data[0][0] = 10;
		m.data[0][3] = 50;
		m.data[1][1] = -10;
		m.data[1][3] = 50;
		m.data[2][2] = -100;
		r.computeDepthRange(m, null, null, null);
	}

	@Test
	void paintsTriangleAndPoints() {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 100, 100);
		r.showPoints = r.fillPolygons = true;
		for (int i = 0; i < 7; i++)
			r.paint(g, i, 1.0, 0.0);
		assertNotEquals(-1, img.getRGB(50, 60), "inside the triangle");
		assertEquals(-1, img.getRGB(50, 85), "below the triangle");
		assertEquals(-1, img.getRGB(25, 30), "left of the apex");
		assertNotEquals(-1, img.getRGB(10, 10), "point 3");
		assertEquals(-99, r.pointList[3].values[2]);
	}

	/** Paints the items from..to-1 on a white 100x100 image. */
	private BufferedImage paint(int from, int to) {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 100, 100);
		for (int i = from; i < to; i++)
			r.paint(g, i, 1.0, 0.0);
		return img;
	}

	/** The polyline 3-4-5 (top edge, right edge): one colour per link, then per segment the mean of its points' colours, with attribute 98 (interpolation) its first point's. */
	@Test
	void drawsLinksInTheirColours() {
		Face p = new Face(3);
		p.values = new int[] {3, 4, 5};
		r.addPolygon(p);
		model.addPolygon(p);
		r.showEdges = r.linksVisible = r.perItemColor = true;
		r.linkColors = new Color[] {Color.red};
		BufferedImage img = paint(7, 9);
		assertEquals(Color.red.getRGB(), img.getRGB(50, 10));
		assertEquals(Color.red.getRGB(), img.getRGB(90, 50));
		assertEquals(-1, img.getRGB(50, 50));
		r.altColors = true;
		r.vertexColors = new Color[] {null, null, null, Color.red, Color.blue, Color.blue};
		img = paint(7, 9);
		assertEquals(Color.blue.getRGB(), img.getRGB(90, 50));
		int mid = img.getRGB(50, 10);
		assertTrue((mid >> 16 & 255) > 90 && (mid & 255) > 90, Integer.toHexString(mid));
		r.setBooleanAttribute(98, true);
		assertTrue(r.getBooleanAttribute(98));
		assertEquals(Color.red.getRGB(), paint(7, 9).getRGB(50, 10), "interpolated: the segment starts in its first point's colour");
	}

	/** Paints the items from..to-1 into a cleared pixel array with its depth grid. */
	private int[] paintPixels(int from, int to) {
		int[] pixels = new int[100 * 100];
		java.util.Arrays.fill(pixels, -1);
		r.clipToGrid = true;
		r.setAlpha(0);
		r.setSize(100, 100, pixels);
		Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
		for (int[] row : r.depthGrid)
			java.util.Arrays.fill(row, Integer.MIN_VALUE);
		for (int i = from; i < to; i++)
			r.paint(g, i, 1.0, 0.0);
		return pixels;
	}

	@Test
	void fillsPixelBuffer() {
		r.showPoints = r.fillPolygons = true;
		int[] px = paintPixels(0, 7);
		assertNotEquals(-1, px[60 * 100 + 50], "inside the triangle");
		assertEquals(-1, px[85 * 100 + 50], "below the triangle");
		assertEquals(-1, px[30 * 100 + 25], "left of the apex");
		assertNotEquals(-1, px[10 * 100 + 10], "point 3");
	}

	/** Face edges with interpolated colours run from one corner's colour to the other's, also on a face cut by the clip box. */
	@Test
	void drawsFaceEdgesInCornerColours() {
		r.drawOutlines = r.drawFaceEdges = r.strokeColors = r.interpolateIndex = r.colorByItem = true;
		r.faceLineWidth = 3;
		r.vertexColors = new Color[] {Color.red, Color.blue, Color.blue, null, null, null};
		int[] px = paintPixels(6, 7);
		assertTrue(reddish(px[80 * 100 + 25]) && !reddish(px[80 * 100 + 75]), "bottom edge from corner 0 to 1");
		clipAtX(1);
		px = paintPixels(6, 7);
		assertTrue(reddish(px[80 * 100 + 25]) && reddish(px[80 * 100 + 55]), "the cut face's edges take corner 0's colour");
		assertEquals(-1, px[80 * 100 + 70], "cut away");
	}

	private static boolean reddish(int rgb) {
		return (rgb >> 16 & 255) > 200 && (rgb & 255) < 55;
	}

	/** Clips the model at x = xMax (screen x 10 xMax + 50), projecting the cut corners as computeDepthRange does. */
	private void clipAtX(double xMax) {
		ViewMapper host = new ViewMapper();
		host.matrices[1] = projection;
		r.setHost(host);
		r.setActive2(true);
		r.bounds[0].set(-10, -10, -10);
		r.bounds[1].set(xMax, 10, 10);
	}

	/** A face lit through its corner normals (all alike) and cut by the clip box keeps one shade up to the cut. */
	@Test
	void clipsLitFaceWithItsShade() {
		r.fillPolygons = r.usePolygonColors = r.interpolateShading = true;
		r.faceColors = new Color[] {new Color(200, 100, 40)};
		r.setLights(new Gradient[] {new Gradient(null, 1)});
		r.vertexNormals = new PdVector[6];
		for (int i = 0; i < 6; i++)
			r.vertexNormals[i] = new PdVector(0, 0, 1);
		r.setFilled(true);
		r.perVertexShade = true;
		clipAtX(1);
		int[] px = paintPixels(6, 7);
		for (int shift = 0; shift <= 16; shift += 8)
			assertEquals(px[70 * 100 + 25] >> shift & 255, px[70 * 100 + 58] >> shift & 255, 2, "shade at the cut");
	}

	/** A white light at (0,-5,5) aimed at the origin lights the face (normal z) at 0.15 + 0.85 cos 45 of its 0.8. */
	@Test
	void lightsFaceFromLights() {
		r.fillPolygons = true;
		r.defaultPolygonColor = new Color(200, 100, 40);
		int plain = paint(6, 7).getRGB(50, 60);
		r.setLights(new Gradient[] {new Gradient(null, 1)});
		r.applyShade = true;
		r.faceNormals = new PdVector[] {new PdVector(0, 0, 1)};
		int lit = paint(6, 7).getRGB(50, 60);
		double f = 0.8 * (0.15 + 0.85 * Math.sqrt(0.5));
		for (int shift = 0; shift <= 16; shift += 8)
			assertEquals((plain >> shift & 255) * f, lit >> shift & 255, 1.5, Integer.toHexString(plain) + " " + Integer.toHexString(lit));
	}

	/** A copied light keeps its own colour, and a colour set through the colour control reaches the colour array and the edge. */
	@Test
	void keepsLightColourPerLight() {
		LightSource light = new LightSource(null, 0);
		((LightSource)light.clone()).setColor(Color.red);
		assertArrayEquals(new float[] {1, 1, 1}, light.getColorArray());
		light.colorParam.setColor(Color.blue);
		assertArrayEquals(new float[] {0, 0, 1}, light.getColorArray());
		assertEquals(Color.blue, light.edgeColor);
	}

	/** The link 3-4 drawn 7 pixels wide with an arrow head at its end. */
	@Test
	void drawsWideLinkWithArrow() {
		Face p = new Face(2);
		p.values = new int[] {3, 4};
		r.addPolygon(p);
		r.showEdges = r.linksVisible = r.perItemColor = r.arrowAtEnd = true;
		r.linkColors = new Color[] {Color.red};
		r.edgeWidth = 7;
		BufferedImage img = paint(7, 8);
		int red = Color.red.getRGB();
		assertEquals(red, img.getRGB(50, 12), "2 pixels below the line's middle");
		assertEquals(-1, img.getRGB(50, 15));
		assertEquals(red, img.getRGB(76, 18), "the arrow head's wing");
		assertEquals(-1, img.getRGB(60, 18));
	}

	/** An open polyline is offset along its end edges' normals at its ends and along the bisector at its corner. */
	@Test
	void offsetsOpenPolyline() {
		int[] x = new int[3], y = new int[3];
		assertTrue(r.computeOffsetPoints(x, y, new int[] {0, 50, 50}, new int[] {0, 0, 50}, 3, 5, false, false));
		assertArrayEquals(new int[] {0, 45, 45}, x);
		assertArrayEquals(new int[] {5, 5, 50}, y);
	}

	/** Issue 9: the caption stands at label point 0 (its y was taken from point 1). */
	@Test
	void drawsCaptionAtLabelPoint() {
		model.caption = "WWW";
		r.showCaption = true;
		r.labelColors = new Color[] {null, null, null, null, null, null, Color.black};
		r.labelOffsets = Face.resize(null, 7, 5);
		r.labelPoints[0].values = new int[] {20, 30};
		r.labelPoints[1].values = new int[] {70, 80};
		BufferedImage img = paint(0, 0);
		r.drawLabels(img.getGraphics());
		assertTrue(ink(img, 20, 15, 40, 31) > 0);
		assertEquals(0, ink(img, 0, 60, 100, 100));
	}

	/** Hosts the renderer in a display and shows point 3's name "W" as z-buffered text; returns the display's frame. */
	java.awt.Frame showLabelW() {
		java.awt.Frame f = new java.awt.Frame();
		ViewMapper host = new ViewMapper();
		f.add(host);
		f.addNotify();
		r.setHost(host);
		r.showPoints = true;
		r.vertices[3].setName("W");
		r.showLabels = true;
		r.labelColors = new Color[] {Color.black};
		r.labelOffsets = Face.resize(null, 1, 5);
		return f;
	}

	/** Issue 9: z-buffered text sets the depth of the very pixels it writes (it set the next column's). */
	@Test
	void depthTestsLabelPixelsInTheirColumn() {
		java.awt.Frame f = showLabelW();
		int[] px = paintPixels(3, 4);
		f.dispose();
		int n = 0;
		for (int i = 0; i < px.length; i++)
			if (px[i] == Color.black.getRGB()) {
				n++;
				assertNotEquals(Integer.MIN_VALUE, r.depthGrid[i / 100][i % 100], "pixel " + i);
			}
		assertTrue(n > 0);
	}

	/** Z-buffered text whose buffer reaches above the canvas keeps its shape: it is the same text drawn 40 rows lower. */
	@Test
	void drawsLabelNearTopEdgeWhole() {
		java.awt.Frame f = showLabelW();
		int[] top = paintPixels(3, 4);
		r.vertices[3].set(-4, 0, 1);
		r.computeDepthRange(projection, null, null, null);
		int[] low = paintPixels(3, 4);
		f.dispose();
		int black = Color.black.getRGB(), n = 0;
		for (int i = 40 * 100; i < low.length; i++) {
			assertEquals(low[i] == black, top[i - 40 * 100] == black, "pixel " + i);
			n += low[i] == black ? 1 : 0;
		}
		assertTrue(n > 0);
	}

	@Test
	void setAlphaKeepsItsMask() {
		r.setAlpha(0.5);
		assertEquals(128 << 24, r.alphaMask);
	}

	private static int ink(BufferedImage img, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				n += img.getRGB(x, y) == -1 ? 0 : 1;
		return n;
	}

	/** A farther face drawn after the triangle stays behind it where they overlap. */
	@Test
	void keepsNearerOfTwoFaces() {
		r.vertices[3].set(-4, 0, 1);
		r.vertices[4].set(4, 0, 1);
		r.vertices[5].set(0, -4, 1);
		Face t = new Face(3);
		t.values = new int[] {3, 4, 5};
		r.addTriangle(t);
		model.addTriangle(t);
		r.buildFaces();
		r.computeDepthRange(projection, null, null, null);
		r.fillPolygons = r.usePolygonColors = true;
		r.faceColors = new Color[] {Color.red, Color.blue};
		int[] px = paintPixels(6, 8);
		assertEquals(Color.red.getRGB(), px[60 * 100 + 50], "the triangle in front");
		assertEquals(Color.blue.getRGB(), px[52 * 100 + 20], "the farther face alone");
	}

	/** A face reaching past the left, top and bottom edges is filled inside only: nothing wraps into the right columns. */
	@Test
	void clipsFaceAtBufferBounds() {
		r.vertices[3].set(-8, -8, 0);
		r.vertices[4].set(2, 0, 0);
		r.vertices[5].set(-8, 8, 0);
		Face t = new Face(3);
		t.values = new int[] {3, 4, 5};
		r.addTriangle(t);
		r.buildFaces();
		r.computeDepthRange(projection, null, null, null);
		r.fillPolygons = true;
		int[] px = paintPixels(7, 8);
		for (int i : new int[] {0, 99 * 100, 50 * 100 + 60})
			assertNotEquals(-1, px[i], "pixel " + i);
		for (int y = 0; y < 100; y++)
			for (int x = 75; x < 100; x++)
				assertEquals(-1, px[y * 100 + x], x + "," + y);
	}

	/** An octagon goes through triangulate, and its triangles cover it whole and nothing around it. */
	@Test
	void fillsOctagonThroughItsTriangles() {
		r.setPointCount(8);
		Face o = new Face(8);
		for (int i = 0; i < 8; i++) {
			r.vertices[i].set(4 * Math.cos(i * Math.PI / 4), 4 * Math.sin(i * Math.PI / 4), 0);
			o.values[i] = i;
		}
		r.addTriangle(o);
		r.buildFaces();
		r.computeDepthRange(projection, null, null, null);
		r.fillPolygons = true;
		int[] px = paintPixels(9, 10);
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 100; x++) {
				double d = Math.hypot(x - 50, y - 50);
				if (d < 35 || d > 42)
					assertEquals(d > 42, px[y * 100 + x] == -1, x + "," + y);
			}
	}

	/** setPointFlag sets the flag on the point and on the model alike. */
	@Test
	void setsPointFlagHereAndInModel() {
		r.setPointFlag(4, 1);
		assertTrue(r.vertices[4].hasFlag(1));
		assertTrue(model.vertices[4].hasFlag(1));
	}

	/** compactVisible lists the points no face or link uses, afresh on each call. */
	@Test
	void listsUnusedPointsAfresh() {
		r.polygons[0].values = new int[] {3, 4, 5};
		assertEquals(3, r.compactVisible());
		r.polygons[0].values = new int[] {0, 1, 2};
		assertEquals(3, r.compactVisible());
		assertArrayEquals(new int[] {3, 4, 5}, java.util.Arrays.copyOf(r.scratch.values, 3));
	}

	/** attachModel takes faces with normals but no neighbour table under flat shading. */
	@Test
	void attachesFacesWithoutNeighbourTable() {
		r.faceNormals = new PdVector[] {new PdVector(0, 0, 1)};
		r.faceNeighbors = null;
		assertTrue(r.attachModel(model));
	}

	@Test
	void selectsInRectangle() {
		r.selectInRect(new Rectangle(45, 15, 10, 10));
		assertTrue(r.polygons[0].hasFlag(1));
		assertTrue(model.polygons[0].hasFlag(1));
		assertEquals(2, r.selectAt(new Rectangle(45, 15, 10, 10), 1));
		assertTrue(r.vertices[2].hasFlag(1) && !r.vertices[0].hasFlag(1));
	}
}
