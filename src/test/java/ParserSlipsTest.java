/*
 * Checks a grid whose step leaves a remainder, ranges written without blanks, and texts, titles
 * and axis labels kept as written, using the parse helpers and shared parser of GeometryTest.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Plain slips of issue 9 in the plot parser and the grid that gave wrong results. */
class ParserSlipsTest {
	@Test
	void gridEndsAtItsUpperBoundsWhenTheStepDoesNotDivideTheRange() {
		PvGrid grid = new PvGrid(3);
		// Step 3 over the default -20..20 gives -20, -17, ..., 19 and then 20, so 15 points per
		// axis and 225 in all.
		grid.step = new PdVector(3.0, 3.0);
		grid.buildGrid();
		assertEquals(225, grid.getVertexCount());
		// Row 13 reaches -20 + 13*3 = 19, and column 14 is the closing 20.
		GeometryTest.assertPoint(19, 20, 0, grid.vertices[13 * 15 + 14]);
		GeometryTest.assertPoint(20, 20, 0, grid.vertices[224]);
	}

	@Test
	void rangesWithoutBlanksKeepAllTheirDigits() {
		// Written as 0..10 and -1..12.5, the bounds still read as 10 and 12.5.
		Base[] g = GeometryTest.parse("PLOT3D(POINTS([0,0,0],[20,20,20]), GRID(0..10, -1..12.5, [[0,0],[0,0]]),"
			+ " VIEW(0..10, 0 ..12, DEFAULT))");
		GeometryTest.assertPoint(10, 12.5, 0, g[1].vertices[3]);
		Scene s = GeometryTest.parser.getScene();
		assertArrayEquals(new double[] {0, 10}, s.viewBounds[0]);
		assertArrayEquals(new double[] {0, 12}, s.viewBounds[1]);
	}

	@Test
	void textsTitlesAndAxesLabelsKeepWhatTheFileSays() {
		// An unquoted title is kept as written.
		Base[] g = GeometryTest.parse("PLOT3D(TEXT([1,1,1], \"peak\"), POINTS([0,0,0]), TITLE(x^2.5), AXESLABELS(\"a\", \"b\"))");
		assertEquals("peak", g[0].getName());
		assertEquals("PointSet[1]", g[1].getName());
		Scene s = GeometryTest.parser.getScene();
		assertEquals("x^2.5", s.title);
		// With two labels given, the third stays null and its axis stays hidden.
		assertArrayEquals(new String[] {"a", "b", null}, s.axisLabel);
		assertArrayEquals(new boolean[] {true, true, false}, s.axisShown);
	}
}
