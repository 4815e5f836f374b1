/*
 * JUnit checks for the plot-text parser, which turns a PLOT3D or PLOT command into one geometry
 * per primitive and fills a scene from its options, and for the plane grid, the light gradient and
 * loading a model at start-up. parse() makes a new parser for each text and keeps it in a static
 * field, so getScene reads the last parse; ParserSlipsTest uses this field too. Malformed text
 * gives null for the whole result.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeometryTest {
	/**
	 * One primitive of each kind, in the order the counts table below follows.
	 */
	static final String PRIMITIVES = "PLOT3D(POLYGONS([[0,0,0],[1,0,0],[1,1,0]],[[0,0,1],[1,0,1],[1,1,1],[0,1,1]]),\n"
		+ " CURVES([[0,0,0],[1,1,1],[2,0,1]],[[0,0,2],[1,0,2]]),\n"
		+ " POINTS([0,0,0],[1,2,3]),\n"
		+ " TEXT([1,1,1], \"peak\", ALIGNABOVE),\n"
		+ " GRID(0..1, 0..2, [[0,1,2],[1,2,3]]),\n"
		+ " MESH([[[0,0,0],[1,0,0]],[[0,1,0],[1,1,1]]]))";

	/**
	 * Holds the parser of the latest parse() call.
	 */
	static GraphicsParser parser;

	static Base[] parse(String text) {
		parser = new GraphicsParser();
		return parser.parseScene(new BufferedReader(new StringReader(text)));
	}

	static void assertPoint(double x, double y, double z, PdVector p) {
		assertArrayEquals(new double[] {x, y, z}, p.data, 1e-12);
	}

	@Test
	void eachPrimitiveKindGivesItsPointsFacesAndCurves() {
		Base[] g = parse(PRIMITIVES);
		assertEquals(6, g.length);
		// Worked counts: the polygons have 3+4 = 7 points and 2 faces, the curves 3+2 = 5 points,
		// and the 2 by 3 grid has 6 points and 2 quads.
		int[][] typePointsFacesCurves = {{33, 7, 2, 0}, {32, 5, 0, 2}, {30, 2, 0, 0}, {30, 1, 0, 0}, {33, 6, 2, 0}, {33, 4, 1, 0}};
		for (int i = 0; i < g.length; i++) {
			assertArrayEquals(typePointsFacesCurves[i], new int[] {g[i].getType(), g[i].getVertexCount(), g[i].getFaceCount(), g[i].getCurveCount()});
			assertEquals(3, g[i].getDimension());
		}
		// Point numbers go on across polygons, so the second one starts at 3.
		assertArrayEquals(new int[] {3, 4, 5, 6}, g[0].polygons[1].values);
		assertArrayEquals(new int[] {3, 4}, g[1].links[1].values);
		assertPoint(1, 2, 3, g[2].vertices[1]);
		assertEquals("peak", g[3].vertices[0].getName());
		assertArrayEquals(new int[] {0, 4, 4, 1, 0, 3}, g[3].textAlign);
		// the grid's heights over x in 0..1 and y in 0..2, with quads and their neighbours
		assertPoint(1, 2, 3, g[4].vertices[5]);
		// Quad 1 spans columns 1 to 2: points 1, 4, 5, 2.
		assertArrayEquals(new int[] {1, 4, 5, 2}, g[4].polygons[1].values);
		// -1 marks edges with no neighbour; only the last edge borders quad 0.
		assertArrayEquals(new int[] {-1, -1, -1, 0}, g[4].getFaceNeighbors()[1].values);
		assertArrayEquals(new int[] {0, 2, 3, 1}, g[5].polygons[0].values);
		assertEquals("Grid[4]", g[4].getName());
		// PLOT with two coordinates per point gives dimension 2.
		assertEquals(2, parse("PLOT(CURVES([[0,0],[1,1]]))")[0].getDimension());
	}

	@Test
	void optionsSetColoursStylesAndTheScene() {
		Base[] g = parse("PLOT3D(POLYGONS([[0,0,0],[1,0,0],[1,1,0]], COLOR(RGB, 0.2, 0.4, 0.6), STYLE(LINE), TITLE(\"tri\")),"
			+ " CURVES([[0,0,0],[1,1,1]], COLOR(HUE, 0), THICKNESS(3), STYLE(POINT)), POINTS([0,0,0],[0,0,2]),"
			+ " AXESLABELS(\"a\", \"b\", \"c\"), AXESSTYLE(NORMAL), LIGHT(90, 0, 1, 0, 0), LIGHTMODEL(LIGHT_4),"
			+ " ORIENTATION(30, 0), PROJECTION(NORMAL), SHADING(Z), VIEW(-1 .. 1, DEFAULT, 0.5 .. 1), SCALING(UNCONSTRAINED))");
		assertEquals("tri", g[0].getName());
		// RGB parts scale by 255: 0.2, 0.4 and 0.6 give 51, 102 and 153.
		assertEquals(new Color(51, 102, 153), g[0].faceColor);
		assertFalse(g[0].facesVisible);
		assertEquals(Color.red, g[1].polygonColor);
		assertEquals(3.0, g[1].lineWidth);
		// STYLE(POINT) shows the points and hides the outline, while STYLE(LINE) above hides the
		// faces.
		assertTrue(g[1].pointsVisible && !g[1].outlineVisible);
		assertArrayEquals(new Color[] {Color.blue, Color.red}, g[2].vertexColors);
		Scene s = parser.getScene();
		assertArrayEquals(new String[] {"a", "b", "c"}, s.axisLabel);
		assertEquals(0, s.axesStyle);
		assertEquals(3, s.axisCount);
		// The LIGHT option adds a third light, named from its index and its RGB.
		assertArrayEquals(new String[] {"Ambient", "Light-Grey", "Light[2] (255,0,0)"}, s.lightName);
		assertEquals(Color.red, s.lightColor[2]);
		assertPoint(0, 0, 1, s.lightDirection[2]);
		assertEquals(120.0, s.axisAngle[0]);
		assertEquals(1.0, s.axisBend[0]);
		assertArrayEquals(new double[] {0, 1}, s.viewBounds[0]);
		assertArrayEquals(new double[] {0.5, 1}, s.viewBounds[2]);
		assertTrue(s.options.get(36));
		assertArrayEquals(new double[] {1, 2, 4}, s.aspect.data);
	}

	@Test
	void colourListsGoToFacesOrPoints() {
		Base[] g = parse("PLOT3D(POLYGONS([[0,0,0],[1,0,0],[1,1,0]],[[0,0,1],[1,0,1],[1,1,1]], COLOR(RGB, 1, 0, 0, 0, 0, 1)),"
			+ " POINTS([0,0,0],[1,1,1], COLOR(RGB, 0, 1, 0, 1, 1, 1)), CURVES([[0,0,0],[1,1,1]], COLOR(HUE, 0.5)))");
		// Two polygons with six RGB parts get one colour per face, and the points get one per
		// point.
		assertArrayEquals(new Color[] {Color.red, Color.blue}, g[0].faceColors);
		assertArrayEquals(new Color[] {Color.green, Color.white}, g[1].vertexColors);
		assertEquals(Color.getHSBColor(127 / 255F, 1, 1), g[2].polygonColor);
	}

	@Test
	void numbersTakeExponentsAndRangesSetTheGrid() {
		// Exponents work with e or E and with a sign: 1.5e-3, 2E+2 and -1e1 become 0.0015, 200 and
		// -10.
		Base[] g = parse("PLOT3D(POINTS([1.5e-3, 2E+2, -1e1]), GRID(-2..2, 0 .. 3, [[0,0],[0,0]]))");
		assertPoint(0.0015, 200, -10, g[0].vertices[0]);
		// The 2x2 grid spans x -2..2 and y 0..3, so point 3 is the corner (2,3).
		assertPoint(2, 3, 0, g[1].vertices[3]);
		assertPoint(-2, 0, 0, g[1].vertices[0]);
	}

	@Test
	void malformedTextGivesNull() {
		// Stray bracket, cut-off list, bare number argument, exponent without digits, mesh rows of
		// unequal length, empty plot and text with no PLOT all yield null.
		for (String text : new String[] {"PLOT3D(POINTS([0,0,0]))]", "PLOT3D(POINTS([0,0,0],[1,1", "PLOT3D(POINTS([0,0,0]), 5)",
				"PLOT3D(POINTS([0,1e+,0]))", "PLOT3D(MESH([[[0,0,0]],[[0,1,0],[1,1,1]]]))", "PLOT3D()", "[1, 2]"}) {
			assertNull(parse(text), text);
		}
	}

	@Test
	void gridLiesOnTheChosenPlaneWithItsNormal() {
		PvGrid grid = new PvGrid(3);
		assertEquals(Color.blue, grid.vertexColor);
		grid.buildGrid();
		// The default grid is 21 by 21 points, giving 20 by 20 quads.
		assertEquals(441, grid.getVertexCount());
		assertEquals(400, grid.getFaceCount());
		grid.minX = 0;
		grid.maxX = 4;
		grid.minY = 1;
		grid.maxY = 5;
		// With x 0..4 and y 1..5 in 3 by 3 points, plane 1 puts the first grid coordinate on y and
		// the second on z: point 5 (row 1, column 2) is (0,2,5), and the normal is +x.
		grid.setPlane(1);
		grid.buildGrid();
		assertEquals(9, grid.getVertexCount());
		assertPoint(0, 2, 5, grid.vertices[5]);
		assertArrayEquals(new int[] {4, 7, 8, 5}, grid.polygons[3].values);
		assertPoint(1, 0, 0, grid.vertexNormals[8]);
		// Plane 2 puts them on x and z: point 6 (row 2, column 0) is (4,0,1), and the normal is
		// -y.
		grid.setPlane(2);
		grid.buildGrid();
		assertPoint(4, 0, 1, grid.vertices[6]);
		assertPoint(0, -1, 0, grid.vertexNormals[0]);
	}

	@Test
	void gradientKeepsPositionTargetAndDirectionInStep() {
		Gradient g = new Gradient(null);
		// Point 0 is the position and point 1 the target.
		assertPoint(0, -5, 5, g.vertices[0]);
		assertEquals(20.0, g.getAngle());
		assertEquals(10.0, g.getFalloff());
		assertEquals(ColorControl.fade(Color.white, 0.8), g.vertexColor);
		g.setTarget(0, 3, 5);
		assertPoint(0, 3, 5, g.vertices[1]);
		assertEquals(2, g.getVertexCount());
		// The direction is the target minus the position, normalized: (0,8,0) gives (0,1,0).
		assertPoint(0, 1, 0, g.direction);
		g.vertices[0].set(0, 3, 1);
		// After moving point 0 by hand, updatePosition recomputes the direction: (0,0,4) gives
		// (0,0,1).
		g.updatePosition();
		assertPoint(0, 3, 1, g.getPosition());
		assertPoint(0, 0, 1, g.direction);
		g.worldMatrix = new Matrix(4);
		g.worldMatrix.setIdentity();
		g.worldMatrix.data[0][3] = 2;
		// The target is reported through the world matrix, so its x shifts by 2, while the
		// position point keeps the given values.
		g.setPosition(1, 1, 1);
		assertPoint(2, 3, 5, g.getTarget());
		assertPoint(1, 1, 1, g.vertices[0]);

		g.setIntensity(0.5);
		g.setColor(new Color(200, 100, 0));
		// Intensity 0.5 halves each channel: (200,100,0) becomes (100,50,0).
		assertEquals(new Color(100, 50, 0), g.vertexColor);
		assertEquals(g.vertexColor, g.edgeColor);
		g.body.setColor(Color.green);
		assertEquals(Color.green, g.vertexColor);
		// Unshaded, the edge turns black.
		g.setShaded(false);
		assertEquals(Color.black, g.edgeColor);
		g.setAngle(45);
		g.setCone(120);
		assertEquals(120.0, g.coneSlider.upperBound);
		assertEquals(5.0, g.getSize());

		// The clone's position and sliders are its own: changing it leaves the original as it was,
		// and its slider points back to the clone.
		Gradient c = (Gradient)g.clone();
		c.setPosition(7, 7, 7);
		c.setAngle(10);
		assertPoint(1, 1, 1, g.vertices[0]);
		assertEquals(45.0, g.getAngle());
		assertSame(c, c.angleSlider.parent);
		c.setMode(5);
		assertPoint(0, 0, 10, c.vertices[0]);
		assertEquals(1, c.getDisplayMode());
		assertEquals(1, c.getViewType());
	}

	@Test
	void startReadsTheModelFile(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("plot.txt");
		Files.write(file, PRIMITIVES.getBytes());
		System.clearProperty("applet");
		try {
			// A bare file path as argument loads the model, one object per primitive.
			AppFrame.main(new String[] {file.toString()});
			assertEquals(6, AppFrame.model.length);
			// Cut-off text in the file leaves the model null.
			Files.write(file, "PLOT3D(POINTS([0,0,0]".getBytes());
			AppFrame.main(new String[] {"model=" + file});
			assertNull(AppFrame.model);
		} finally {
			// Clears the property that the model= argument is expected to set, so other starts do
			// not reload the file.
			System.clearProperty("model");
		}
	}
}
